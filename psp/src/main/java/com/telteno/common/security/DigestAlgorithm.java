package com.telteno.common.security;

/**
 * Message digest algorithms by their standard JCA names.
 */
public enum DigestAlgorithm {
    /**
     * The names passed to MessageDigest.getInstance must stay spelled exactly like this.
     */
    MD5("MD5"),
    SHA1("SHA-1");

    private final String algorithmName;

    DigestAlgorithm(String algorithmName) {
        this.algorithmName = algorithmName;
    }

    public String getAlgorithmName() {
        return algorithmName;
    }
}

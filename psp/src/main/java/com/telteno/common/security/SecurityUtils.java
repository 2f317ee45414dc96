/*
 * Gives a new MessageDigest for a DigestAlgorithm and turns the checked lookup failure into an
 * unchecked one.
 */
package com.telteno.common.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SecurityUtils {

    private SecurityUtils() {
    }

    /**
     * A new MessageDigest; every Java runtime has the standard algorithms.
     */
    public static MessageDigest getStandardMessageDigest(DigestAlgorithm algorithm) {
        try {
            return MessageDigest.getInstance(algorithm.getAlgorithmName());
        } catch (NoSuchAlgorithmException e) {
            // Callers need no try block; a missing algorithm surfaces as IllegalStateException
            // with its cause kept.
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Maps update severities between an internal `id` and a `clientId`, with lookups that throw on
 * unknown values. It also supplies the message key and the bare suffix that
 * `Category.SECURITY_UPDATE` appends.
 */
package com.telteno.psp.service.su;

public enum Severity {
    CRITICAL(1, 1, "critical"),
    IMPORTANT(2, 2, "important"),
    UNCLASSIFIED(3, 0, "unclassified"),
    MODERATE(4, 3, "moderate"),
    LOW(5, 4, "low");

    private final int id;
    private final int clientId;
    private final String resourceKeySuffix;

    private Severity(int id, int clientId, String key) {
        this.id = id;
        this.clientId = clientId;
        this.resourceKeySuffix = key;
    }

    public int getId() {
        return id;
    }

    public int getClientId() {
        return clientId;
    }

    /**
     * For example, `MODERATE` gives `su.severity.moderate`.
     */
    public String getResourceKey() {
        return "su.severity." + resourceKeySuffix;
    }

    public String getResourceKeySuffix() {
        return resourceKeySuffix;
    }

    /**
     * Internal ids run 1 to 5. For example, 3 returns `UNCLASSIFIED`, and 0 or 6 throws
     * `IllegalArgumentException`.
     */
    public static Severity resolveSeverityById(int id) {
        for (final Severity severity : Severity.values()) {
            if (severity.id == id) {
                return severity;
            }
        }
        throw new IllegalArgumentException("Unknown severity ID: " + id);
    }

    /**
     * Client ids run 0 to 4 in a different order. For example, client id 0 returns `UNCLASSIFIED`
     * and 3 returns `MODERATE`.
     */
    public static Severity resolveSeverityByClientId(int clientId) {
        for (final Severity severity : Severity.values()) {
            if (severity.clientId == clientId) {
                return severity;
            }
        }
        throw new IllegalArgumentException("Unknown severity client ID: " + clientId);
    }
}

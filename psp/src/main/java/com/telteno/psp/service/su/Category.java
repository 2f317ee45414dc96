/*
 * Maps software update categories between two numbering schemes: an internal `id` and a
 * `clientId`. Each scheme has a lookup that throws on unknown values. Each category also has a
 * message resource key, which for security updates depends on severity.
 */
package com.telteno.psp.service.su;

public enum Category {
    /**
     * Only security updates append the severity suffix. For example, `SECURITY_UPDATE` with
     * `CRITICAL` gives `su.category.security.critical`.
     */
    SECURITY_UPDATE(0, 1, "su.category.security") {
        @Override
        public String getResourceKey(Severity severity) {
            return super.getResourceKey(severity) + "." + severity.getResourceKeySuffix();
        }
    },
    NON_SECURITY_UPDATE(1, 8, "su.category.nonSecurity"),
    SERVICE_PACK(2, 0, "su.category.servicePack"),
    SECURITY_TOOL(3, 4, "su.category.securityTool"),
    SOFTWARE_DISTRIBUTION(4, 2, "su.category.softwareDistribution");

    private final int id;
    private final int clientId;
    private final String resourceKey;

    private Category(int id, int clientId, String resourceKey) {
        this.id = id;
        this.clientId = clientId;
        this.resourceKey = resourceKey;
    }

    public int getId() {
        return id;
    }

    public int getClientId() {
        return clientId;
    }

    /**
     * Every constant except `SECURITY_UPDATE` ignores `severity`, so `null` is accepted there.
     */
    public String getResourceKey(Severity severity) {
        return resourceKey;
    }

    /**
     * This is a linear scan over five constants. For example, `id` 2 returns `SERVICE_PACK`, and 5
     * throws `IllegalArgumentException`.
     */
    public static Category resolveCategoryById(int id) {
        for (final Category category : Category.values()) {
            if (category.id == id) {
                return category;
            }
        }
        throw new IllegalArgumentException("Unknown category ID: " + id);
    }

    /**
     * Client ids follow a different scheme from `id`. For example, client id 8 returns
     * `NON_SECURITY_UPDATE` and client id 0 returns `SERVICE_PACK`.
     */
    public static Category resolveCategoryByClientId(int clientId) {
        for (final Category category : Category.values()) {
            if (category.clientId == clientId) {
                return category;
            }
        }
        throw new IllegalArgumentException("Unknown category client ID: " + clientId);
    }

}

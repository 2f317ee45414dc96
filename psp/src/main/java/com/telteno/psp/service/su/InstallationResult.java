/*
 * Lists the outcomes of a software update installation. Each outcome has a numeric id exposed
 * through `Entity`, a message resource key, and a JSON form taken from `key()`.
 */
package com.telteno.psp.service.su;

import com.fasterxml.jackson.annotation.JsonValue;
import com.telteno.common.lang.Entity;
import com.telteno.common.lang.StringUtils;

public enum InstallationResult implements Entity<Integer> {
    INSTALLATION_NOT_STARTED(1, "installationNotStarted"),
    DOWNLOAD_SUCCESSFUL(2, "downloadSuccessful"),
    DOWNLOAD_ERROR(3, "downloadError"),
    INSTALLATION_SUCCESSFUL(4, "installationSuccessful"),
    INSTALLATION_ERROR(5, "installError"),
    INSTALLATION_STATUS_UNKNOWN(6, "installationStatusUnknown"),
    SIGNATURE_VERIFICATION_ERROR(7, "signatureVerificationError"),
    NO_SIGNATURE(8, "noSignature"),
    INSTALLATION_HUNG(9, "installationHung"),
    EXCLUDED(10, "excluded"),
    MANUAL_DOWNLOAD_REQUIRED(11, "manualDownloadRequired"),
    /**
     * This is the only negative id. It is the negation of `MANUAL_DOWNLOAD_REQUIRED`'s 11, so a
     * new constant must not reuse either 11 or -11.
     */
    MANUAL_DOWNLOAD_DONE(-11, "manualDownloadDone"),
    INSTALLATION_SUCCESSFUL_PENDING_REBOOT(12, "installationSuccessfulPendingReboot"),
    INSTALLATION_CANCELLED(13, "installationCancelled"),
    CONTINUE_AFTER_REBOOT(14, "continueAfterReboot"),
    PENDING_USER_ACTION(15, "pendingUserAction");

    private final int id;
    private final String resourceKey;

    private InstallationResult(int id, String resourceKey) {
        this.id = id;
        this.resourceKey = resourceKey;
    }

    @Override
    public Integer getId() {
        return id;
    }

    /**
     * Resource keys don't follow the constant names exactly. For example, `INSTALLATION_ERROR`
     * maps to `installError`.
     */
    public String getResourceKey() {
        return resourceKey;
    }

    /**
     * Jackson serializes constants as this value rather than their id or resource key. For
     * example, `INSTALLATION_HUNG` is written as `installation_hung`.
     */
    @JsonValue
    public String key() {
        return StringUtils.toLowerCase(name());
    }
}

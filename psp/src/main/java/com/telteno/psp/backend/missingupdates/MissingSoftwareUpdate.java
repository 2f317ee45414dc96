/*
 * Serializable holder for one update a host is missing, its installation result and the time an
 * operation on it started. The result and start time are mutable and start as null. Equality and
 * hashing use only the update and the result; the start time is ignored by equals, hashCode and
 * toString.
 */
package com.telteno.psp.backend.missingupdates;

import com.telteno.common.lang.ObjectUtils;
import com.telteno.psp.service.su.InstallationResult;
import com.telteno.psp.service.su.SoftwareUpdate;

import java.io.Serializable;

/**
 * Service bean that contains information about the missing update for particular host.
 */
public class MissingSoftwareUpdate implements Serializable {
    private static final long serialVersionUID = -8450205279190829047L;

    private final SoftwareUpdate softwareUpdate;
    private InstallationResult installationResult;
    private Long operationStartTime;

    public MissingSoftwareUpdate(SoftwareUpdate softwareUpdate) {
        this.softwareUpdate = softwareUpdate;
    }

    public SoftwareUpdate getSoftwareUpdate() {
        return softwareUpdate;
    }

    public InstallationResult getInstallationResult() {
        return installationResult;
    }

    public void setInstallationResult(InstallationResult installationResult) {
        this.installationResult = installationResult;
    }

    public Long getOperationStartTime() {
        return operationStartTime;
    }

    public void setOperationStartTime(Long operationStartTime) {
        this.operationStartTime = operationStartTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MissingSoftwareUpdate)) return false;
        MissingSoftwareUpdate that = (MissingSoftwareUpdate) o;
        // The installation result is compared by reference with ==, and the update through
        // ObjectUtils.equal, so two null updates count as equal.
        return installationResult == that.installationResult &&
                ObjectUtils.equal(softwareUpdate, that.softwareUpdate);
    }

    @Override
    public int hashCode() {
        // Mixes the same two fields that equals compares, with a null field counting as 0, which
        // keeps hashCode consistent with equals.
        int result = softwareUpdate != null ? softwareUpdate.hashCode() : 0;
        result = 31 * result + (installationResult != null ? installationResult.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() +
                " [softwareUpdate=" +
                softwareUpdate +
                ", installationResult=" +
                installationResult +
                "]";
    }
}

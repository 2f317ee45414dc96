package com.telteno.common.status;

import com.telteno.common.lang.ClassExtensionsKt;

import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataIntegrityViolationException;

/**
 * Takes the status reports of devices one by one, then writes what they changed in one go.
 */
public abstract class AbstractStatusUpdater {
    /**
     * Named after AbstractStatusUpdater for every subclass, because thisClass() runs in this
     * class.
     */
    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

    /**
     * Collects what the device's status reports.
     */
    public abstract void doUpdateStatus(Device device, StatusData statusData);

    /**
     * Writes the changes collected since the last call.
     */
    public abstract void applyChanges();

    /**
     * The OIDs of the tables that this updater reads.
     */
    public abstract Set<String> getTableOidsForUpdate();

    /**
     * The table's rows, or null where the status has no such table.
     */
    protected List<String[]> getTableFromStatus(StatusData statusData, String tableOid) {
        // The stored list itself is returned, not a copy.
        return statusData.getTables().get(tableOid);
    }

    /**
     * The row's value at the index, or null for a row that is shorter.
     */
    protected static String safeGet(String[] row, int index) {
        // Only an index past the end gives null; the row itself must not be null.
        return index < row.length ? row[index] : null;
    }

    /**
     * The row's value at the index, or the fallback's value for a row that is shorter.
     */
    protected static String safeGet(String[] row, int index, Supplier<String> fallback) {
        // The fallback is called only for a row that is too short.
        return index < row.length ? row[index] : fallback.get();
    }

    /**
     * Runs the action; when the database rejects rows because their computer was deleted
     * meanwhile, logs it rather than failing.
     */
    protected void doIgnoringDeletedComputer(Runnable action) {
        // Only DataIntegrityViolationException is caught; any other exception still reaches the
        // caller.
        try {
            action.run();
        } catch (DataIntegrityViolationException e) {
            logger.warn("Rows of a deleted computer were not stored: {}", e.getMessage());
        }
    }
}

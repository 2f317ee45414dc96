/*
 * Turns per-device installation log tables from status data into rows of an installation log table
 * and keeps that table in step with each device's latest report. doUpdateStatus parses one
 * device's table into entries keyed by update digest and buffers them per host. applyChanges later
 * lets subclasses drop irrelevant data, then compares the buffer with the stored rows and deletes,
 * inserts and updates through subclass hooks. It ends by publishing an
 * UpdateInstallationStatusEvent. The per-host buffer is the state shared between the two calls and
 * is cleared once updateInstallationLog returns.
 */
package com.telteno.psp.backend.missingupdates;

import com.telteno.common.db.splitter.NamedParameterQuerySplitter;
import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.lang.LongUtils;
import com.telteno.common.lang.ObjectUtils;
import com.telteno.common.lang.StringUtils;
import com.telteno.common.status.AbstractStatusUpdater;
import com.telteno.common.status.Device;
import com.telteno.common.status.StatusData;
import com.telteno.common.util.FCollections;
import com.telteno.common.util.IntList;
import com.telteno.psp.service.su.CommonSoftwareUpdateService;
import com.telteno.psp.service.su.InstallationResult;
import com.telteno.psp.service.su.SoftwareUpdate;
import com.google.common.annotations.VisibleForTesting;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.collections4.BidiMap;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations;

import static com.telteno.common.util.FCollections.entry;
import static com.telteno.common.util.FCollections.mapToNonNullableList;
import static com.telteno.common.util.FCollections.mapValues;
import static com.telteno.common.util.FCollections.normalizeNullOrEmptyToNull;

public abstract class AbstractInstallationLogUpdater extends AbstractStatusUpdater {
    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

    /**
     * Column positions within each row of the status table. Columns from STATUS_INDEX on may be
     * absent from a row, so they are read with a length check or safeGet rather than by direct
     * indexing.
     */
    public static final int TIMESTAMP_INDEX= 0;
    public static final int BULLETIN_ID_INDEX= 1;
    public static final int PRODUCT_NAME_INDEX= 2;
    public static final int SERVICE_PACK_INDEX= 3;
    public static final int PATCH_NAME_INDEX= 4;
    public static final int EVENT_TYPE_INDEX = 5;
    public static final int STATUS_INDEX = 6;

    public static final int EXTENDED_STATUS_INDEX = 7;
    public static final int DIGEST_INDEX = 8;

    /**
     * Maps the raw status or event-type text to a result. Both numeric codes and text names are
     * accepted, and several values share one result: code 3, download_curl_error and
     * download_win_error all give DOWNLOAD_ERROR. Any value not listed falls back to
     * INSTALLATION_STATUS_UNKNOWN in getInstallationResult.
     */
    private static final Map<String, InstallationResult> INSTALLATION_RESULT_MAP = FCollections.asMap(
            entry("0", InstallationResult.INSTALLATION_NOT_STARTED),
            entry("1", InstallationResult.DOWNLOAD_SUCCESSFUL),
            entry("2", InstallationResult.DOWNLOAD_ERROR),
            entry("3", InstallationResult.DOWNLOAD_ERROR),
            entry("4", InstallationResult.DOWNLOAD_ERROR),
            entry("5", InstallationResult.DOWNLOAD_ERROR),
            entry("6", InstallationResult.INSTALLATION_SUCCESSFUL),
            entry("7", InstallationResult.INSTALLATION_ERROR),
            entry("8", InstallationResult.INSTALLATION_STATUS_UNKNOWN),
            entry("9", InstallationResult.SIGNATURE_VERIFICATION_ERROR),
            entry("10", InstallationResult.NO_SIGNATURE),
            entry("11", InstallationResult.INSTALLATION_HUNG),
            entry("12", InstallationResult.EXCLUDED),
            entry("installation_not_started", InstallationResult.INSTALLATION_NOT_STARTED),
            entry("download_success", InstallationResult.DOWNLOAD_SUCCESSFUL),
            entry("download_curl_error", InstallationResult.DOWNLOAD_ERROR),
            entry("download_win_error", InstallationResult.DOWNLOAD_ERROR),
            entry("download_com_error", InstallationResult.DOWNLOAD_ERROR),
            entry("download_error", InstallationResult.DOWNLOAD_ERROR),
            entry("installation_success", InstallationResult.INSTALLATION_SUCCESSFUL),
            entry("installation_error", InstallationResult.INSTALLATION_ERROR),
            entry("installation_unknown", InstallationResult.INSTALLATION_STATUS_UNKNOWN),
            entry("installation_hung_up", InstallationResult.INSTALLATION_HUNG),
            entry("signature_verification_error", InstallationResult.SIGNATURE_VERIFICATION_ERROR),
            entry("no_signature", InstallationResult.NO_SIGNATURE),
            entry("excluded", InstallationResult.EXCLUDED),

            entry("installation_requested", InstallationResult.INSTALLATION_NOT_STARTED),
            entry("installation_failed", InstallationResult.INSTALLATION_ERROR),
            entry("installation_executing", InstallationResult.DOWNLOAD_SUCCESSFUL),
            entry("installation_completed_pending_reboot", InstallationResult.INSTALLATION_SUCCESSFUL_PENDING_REBOOT),
            entry("installation_canceled", InstallationResult.INSTALLATION_CANCELLED),

            entry("file_downloading", InstallationResult.INSTALLATION_NOT_STARTED),
            entry("file_download_failed", InstallationResult.DOWNLOAD_ERROR),
            entry("file_download_completed", InstallationResult.DOWNLOAD_SUCCESSFUL),
            entry("file_manual_download_required", InstallationResult.MANUAL_DOWNLOAD_REQUIRED),
            entry("installation_completed", InstallationResult.INSTALLATION_SUCCESSFUL),
            entry("installation_will_continue_after_reboot", InstallationResult.CONTINUE_AFTER_REBOOT),
            entry("file_validation_failed", InstallationResult.SIGNATURE_VERIFICATION_ERROR),
            entry("file_is_missing", InstallationResult.INSTALLATION_ERROR),
            entry("installation_hung_up", InstallationResult.INSTALLATION_HUNG),
            entry("installation_excluded", InstallationResult.EXCLUDED),
            entry("pending_user_action", InstallationResult.PENDING_USER_ACTION)
    );

    /**
     * Product name marking a row that doUpdateStatus skips entirely.
     */
    private static final String FATAL_INSTALLATION_ERROR = "Fatal installation error";
    private final NamedParameterQuerySplitter querySplitter;
    protected final CommonSoftwareUpdateService softwareUpdateService;
    protected final BidiMap<Integer, SoftwareUpdate> softwareUpdateDictionary;
    /**
     * Both dictionaries are fetched once at construction. This one is read from id to digest when
     * matching stored rows, and from digest to id when building event statuses.
     */
    protected final BidiMap<Integer, String> softwareUpdateDigestDictionary;
    /**
     * Reported entries per host id, keyed by digest, gathered by doUpdateStatus until
     * applyChanges. A later report for the same host replaces the earlier one. calculateChangeMaps
     * removes every entry that already has a stored row, so afterwards this holds only entries to
     * insert.
     */
    private final Map<Long, Map<String, InstallationLogEntry>> hostIdToUpdatesMap = new LinkedHashMap<>();

    private final ApplicationEventPublisher eventPublisher;

    public AbstractInstallationLogUpdater(Supplier<NamedParameterJdbcOperations> namedParameterJdbcOperations,
                                          CommonSoftwareUpdateService softwareUpdateService, ApplicationEventPublisher eventPublisher) {
        querySplitter = new NamedParameterQuerySplitter(namedParameterJdbcOperations);
        this.softwareUpdateService = Objects.requireNonNull(softwareUpdateService);
        softwareUpdateDictionary = softwareUpdateService.getSoftwareUpdateDictionary();
        softwareUpdateDigestDictionary = softwareUpdateService.getSoftwareUpdateDigestDictionary();
        this.eventPublisher = eventPublisher;
    }

    protected abstract String getInstallationLogTableName();

    /**
     * Receives host id to stored update ids that were not reported again or whose id has no known
     * digest.
     */
    protected abstract void deleteOldLogEntries(Map<Long, IntList> logEntriesToDelete);

    /**
     * Receives only entries whose stored time or result differs from the new report.
     */
    protected abstract void updateExistingLogEntries(Map<Long, Map<String, InstallationLogEntry>> logEntriesToUpdate);

    /**
     * Receives entries that have no stored row yet; it is called wrapped in
     * doIgnoringDeletedComputer.
     */
    protected abstract void insertNewLogEntries(Map<Long, Map<String, InstallationLogEntry>> logEntriesToInsert);

    /**
     * Called once per parsed device with the set of digests that device reported in this call.
     */
    protected abstract void checkStartedOperations(long hostId, Set<String> digests);

    @Override
    public void doUpdateStatus(Device device, StatusData statusData) {
        // With no table in the status data nothing is buffered, and any earlier buffer for this
        // host stays as it was.
        List<String[]> data = getTableFromStatus(statusData, "1.3.6.1.4.1.2213.59.2.30.20");
        if (data == null) {
            return;
        }

        Map<String, InstallationLogEntry> updates = new HashMap<>();

        for (String[] datum : data) {
            String bulletinId = datum[BULLETIN_ID_INDEX];
            String productName = datum[PRODUCT_NAME_INDEX];
            String servicePackName = datum[SERVICE_PACK_INDEX];
            String patchName = datum[PATCH_NAME_INDEX];
            // Rows without a digest column get one computed from the four name columns. The digest
            // is the key used later to match stored rows.
            String digest = safeGet(datum, DIGEST_INDEX,
                    () -> SoftwareUpdate.computeDigest(bulletinId, productName, servicePackName, patchName));

            // A skipped row adds nothing to updates. A stored row with the same digest is then
            // treated as unreported and is deleted in applyChanges.
            if (productName.equals(FATAL_INSTALLATION_ERROR)) {
                continue;
            }

            // the timestamp column is in seconds, so the fallback must be too
            InstallationLogEntry installationLogEntry = new InstallationLogEntry(
                    getInstallationResult(datum),
                    LongUtils.parseLongIfValid(datum[TIMESTAMP_INDEX], () -> System.currentTimeMillis() / 1000L),
                    StringUtils.normalizeEmptyToNull(safeGet(datum, EXTENDED_STATUS_INDEX)
                    ));
            // A later row with the same digest overwrites the earlier one.
            updates.put(digest, installationLogEntry);

            softwareUpdateDictionary.getKey(new SoftwareUpdate(
                                            -1, digest, bulletinId, productName, servicePackName, patchName,
                                            null, null, null, null, null, null, null));
        }
        hostIdToUpdatesMap.put(device.getId(), updates);
        // Runs after the buffer is stored, and gets only digests from rows that were not skipped.
        checkStartedOperations(device.getId(), updates.keySet());
    }

    @Override
    public final void applyChanges() {
        // Removals for irrelevant hosts are published as their own event, with empty insert and
        // update maps, before the log is reconciled.
        Map<Long, List<Integer>> removedUpdates = dropAllHostUpdatesIfIrrelevant();

        if (!removedUpdates.isEmpty()) {
            eventPublisher.publishEvent(new UpdateInstallationStatusEvent(
                    Collections.emptyMap(), Collections.emptyMap(), removedUpdates));
        }

        dropAllHostOperationsIfIrrelevant();
        // With no buffered hosts, no query, write or update event happens in this pass.
        if (!hostIdToUpdatesMap.isEmpty()) {
            updateInstallationLog(hostIdToUpdatesMap);
            hostIdToUpdatesMap.clear();
        }
    }

    /**
     * Drop all irrelevant host updates. Return map from computerId to removed updateIds.
     *
     * @return computer to updates map
     */
    protected abstract Map<Long, List<Integer>> dropAllHostUpdatesIfIrrelevant();

    protected abstract void dropAllHostOperationsIfIrrelevant();

    /**
     * Deletes run first, then the remaining new entries are inserted, then changed entries are
     * updated, and one event reports all three sets.
     */
    private void updateInstallationLog(final Map<Long, Map<String, InstallationLogEntry>> hostIdToUpdatesMap) {
        final Map<Long, IntList> computerLogEntriesToDelete = new LinkedHashMap<>(512);
        final Map<Long, Map<String, InstallationLogEntry>> hostLogEntriesToUpdate = new LinkedHashMap<>(512);
        // This call empties hostIdToUpdatesMap of every entry that already has a stored row, so
        // the same map can serve as the insert set below.
        calculateChangeMaps(hostIdToUpdatesMap, hostLogEntriesToUpdate, computerLogEntriesToDelete);

        deleteOldLogEntries(computerLogEntriesToDelete);
        doIgnoringDeletedComputer(() -> insertNewLogEntries(hostIdToUpdatesMap));
        updateExistingLogEntries(hostLogEntriesToUpdate);

        publishUpdateEvent(hostIdToUpdatesMap, hostLogEntriesToUpdate, computerLogEntriesToDelete);
    }

    /**
     * Reconciles stored rows against reported entries with one query over the buffered hosts.
     * Example: host 5 reports digests A and B, and the stored rows hold A with the same time and
     * result plus C. A is removed from the insert map and needs no update, C's update id joins the
     * delete list, and only B stays to be inserted. Had A's stored time or result differed, A
     * would go to the update map instead.
     */
    private void calculateChangeMaps(
            final Map<Long, Map<String, InstallationLogEntry>> hostLogEntriesToInsert,
            final Map<Long, Map<String, InstallationLogEntry>> hostLogEntriesToUpdate,
            final Map<Long, IntList> hostLogEntriesToDelete) {

        String sql = "SELECT computer_id, software_update_id, installation_time, installation_result FROM " +
                getInstallationLogTableName() + " WHERE computer_id IN (:computerIds)";
        querySplitter.<Long>query(sql, "computerIds",
                normalizeNullOrEmptyToNull(hostLogEntriesToInsert.keySet()),
                new RowCallbackHandler() {
            @Override
            public void processRow(@NotNull ResultSet rs) throws SQLException {
                long hostId = rs.getLong(1);
                int updateId = rs.getInt(2);
                // Never null here, since the query is restricted to the buffered host ids.
                Map<String, InstallationLogEntry> logEntries = hostLogEntriesToInsert.get(hostId);
                String digest = softwareUpdateDigestDictionary.get(updateId);
                // A stored update id with no digest in the dictionary cannot be matched, so it is
                // deleted.
                if (digest == null) {
                    addLogEntryToDelete(hostId, updateId);
                    return;
                }

                // Removing the entry is what takes it out of the insert set.
                InstallationLogEntry logEntry = logEntries.remove(digest);
                if (logEntry != null) {
                    long installationTime = rs.getLong(3);
                    int installationResult = rs.getInt(4);
                    // Stored times are compared in milliseconds, so the entry's seconds are
                    // scaled. A report of 1200 s matches a stored 1200000. Results are compared by
                    // their ids.
                    boolean differentTimestamps = installationTime != logEntry.getTimestampMillis();
                    boolean differentInstallationResults = installationResult != logEntry.getInstallationResult().getId();
                    if (differentTimestamps || differentInstallationResults) {
                        hostLogEntriesToUpdate.computeIfAbsent(hostId, id -> new HashMap<>())
                                .put(digest, logEntry);
                    }
                } else {
                    // A stored row that the host did not report this time is deleted.
                    addLogEntryToDelete(hostId, updateId);
                }
            }

            private void addLogEntryToDelete(long computerId, int updateId) {
                hostLogEntriesToDelete
                        .computeIfAbsent(computerId, id -> new IntList(100))
                        .add(updateId);
            }
        });
    }

    /**
     * Turns each map into per-host lists. Inserted and updated entries become
     * UpdateInstallationStatus values, and each removed id list is copied into an ArrayList.
     */
    private void publishUpdateEvent(Map<Long, Map<String, InstallationLogEntry>> inserted,
                                    Map<Long, Map<String, InstallationLogEntry>> updated,
                                    Map<Long, IntList> removed) {
        Map<Long, List<UpdateInstallationStatus>> insertedStatuses = mapValues(inserted, this::toInstallationStatuses);
        Map<Long, List<UpdateInstallationStatus>> updatedStatuses = mapValues(updated, this::toInstallationStatuses);
        Map<Long, List<Integer>> removedStatuses = mapValues(removed, ArrayList::new);

        eventPublisher.publishEvent(new UpdateInstallationStatusEvent(insertedStatuses, updatedStatuses, removedStatuses));
    }

    /**
     * Builds one status per entry from the update id, the time in milliseconds and the result.
     */
    private List<UpdateInstallationStatus> toInstallationStatuses(Map<String, InstallationLogEntry> installationLogEntries) {
        return mapToNonNullableList(installationLogEntries, entry -> {
            String digest = entry.getKey();
            InstallationLogEntry logEntry = entry.getValue();
            // The update id comes from the digest dictionary; a digest the dictionary does not
            // contain was not stored and is left out.
            Integer updateId = softwareUpdateDigestDictionary.getKey(digest);
            return updateId == null ? null : new UpdateInstallationStatus(updateId,
                    logEntry.getTimestampMillis(), logEntry.installationResult);
        });
    }

    /**
     * Prefers the status column when the row has one that is not blank, even if it holds only
     * whitespace; otherwise it uses the event type column. For example, status "" with event type
     * "download_win_error" gives DOWNLOAD_ERROR. Status "7" gives INSTALLATION_ERROR whatever the
     * event type. Status "abc" is logged as a warning and gives INSTALLATION_STATUS_UNKNOWN.
     */
    @VisibleForTesting
    public InstallationResult getInstallationResult(String[] installationRow) {
        String installationResultValue = installationRow.length > STATUS_INDEX ? installationRow[STATUS_INDEX] : null;

        if (org.apache.commons.lang3.StringUtils.isBlank(installationResultValue)) {
            installationResultValue = installationRow[EVENT_TYPE_INDEX];
        }

        InstallationResult installationResult = INSTALLATION_RESULT_MAP.get(installationResultValue);
        if (installationResult == null) {
            logger.warn("Unknown installation result: {}", installationResultValue);
            return InstallationResult.INSTALLATION_STATUS_UNKNOWN;
        } else {
            return installationResult;
        }
    }

    /**
     * One reported row: the result, the time in seconds, and the extended status with empty text
     * turned into null.
     */
    protected static final class InstallationLogEntry {
        private final InstallationResult installationResult;
        private final long timestampSeconds;
        private final String extendedInstallationResult;

        /*package*/ InstallationLogEntry(InstallationResult installationResult, long timestamp, String extendedInstallationResult) {
            this.installationResult = installationResult;
            this.timestampSeconds = timestamp;
            this.extendedInstallationResult = extendedInstallationResult;
        }

        public InstallationResult getInstallationResult() {
            return installationResult;
        }

        /**
         * Converts the stored seconds to milliseconds, so 1200 becomes 1200000. Milliseconds are
         * the unit used when comparing with installation_time in calculateChangeMaps.
         */
        public long getTimestampMillis() {
            return timestampSeconds * 1000L;
        }

        public String getExtendedInstallationResult() {
            return extendedInstallationResult;
        }

        @Override
        public String toString() {
            return ObjectUtils.reflectionToString(this);
        }
    }

    /**
     * Names the same table OID that doUpdateStatus reads, so status data for this updater carries
     * the table it parses.
     */
    @Override
    public Set<String> getTableOidsForUpdate() {
        return Collections.singleton("1.3.6.1.4.1.2213.59.2.30.20");
    }
}

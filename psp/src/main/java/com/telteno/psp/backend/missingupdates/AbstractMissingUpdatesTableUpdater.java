/*
 * Turns the missing-update table each host reports in its status data into rows of the
 * missing_software_updates table, and announces the changes as a MissingUpdateChangedEvent.
 * doUpdateStatus only parses and buffers each device's rows in reportedHostIdToUpdates.
 * applyChanges later purges irrelevant hosts, loads the stored rows of the buffered hosts, sorts
 * them into rows to delete and rows already present, deletes, batch-inserts what is new and
 * publishes one event. Stored ids and parsed updates are matched through the shared
 * softwareUpdateDictionary, so updates absent from it are never inserted. Subclasses supply the
 * batch inserter, the delete statement and the purge of irrelevant hosts.
 */
package com.telteno.psp.backend.missingupdates;

import com.telteno.common.db.batch.JdbcBatchUpdater;
import com.telteno.common.db.splitter.NamedParameterQuerySplitter;
import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.lang.IntegerUtils;
import com.telteno.common.status.AbstractStatusUpdater;
import com.telteno.common.status.Device;
import com.telteno.common.status.StatusData;
import com.telteno.common.util.FCollections;
import com.telteno.common.util.IntList;
import com.telteno.psp.service.su.Category;
import com.telteno.psp.service.su.CommonSoftwareUpdateService;
import com.telteno.psp.service.su.Severity;
import com.telteno.psp.service.su.SoftwareUpdate;
import com.telteno.psp.service.su.Vendor;

import java.time.Clock;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kotlin.Pair;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations;

/**
 * Abstract implementation of update handler that populates &quot;missing_software_updates&quot;
 * DB table with the data fetched from host.
 */
public abstract class AbstractMissingUpdatesTableUpdater extends AbstractStatusUpdater {
    protected static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

    /**
     * Column positions within one row of the reported table. doUpdateStatus reads columns 0 to 4
     * by direct indexing, so a row with fewer than five columns throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int DIGEST_INDEX = 0;
    public static final int BULLETIN_ID_INDEX = 1;
    public static final int PRODUCT_NAME_INDEX = 2;
    public static final int SERVICE_PACK_INDEX = 3;
    public static final int PATCH_NAME_INDEX = 4;
    public static final int TIMESTAMP_INDEX = 5;
    public static final int CATEGORY_INDEX = 6;
    public static final int SEVERITY_INDEX = 7;
    public static final int VENDOR_INDEX = 8;
    public static final int UPDATE_NAME_INDEX = 9;
    public static final int DESCRIPTION_URL_INDEX = 10;
    public static final int CVE_ID_INDEX = 11;
    public static final int KB_INDEX = 12;

    /**
     * OID for timestamp as number of seconds passed since 1970-01-01 of
     * last successful software update scan.<br>
     * Contains empty string if there were no successful scans.
     */
    public static final String SU_LAST_SCAN_OID = "1.3.6.1.4.1.2213.59.2.20.10";
    public static final String LAST_INSTALLATION_TIME_OID = "1.3.6.1.4.1.2213.59.2.30.10";

    protected final JdbcOperations jdbcOperations;

    /**
     * Two-way map between database ids and updates: getRemovalCandidates looks up an update by its
     * stored id, while getNewUpdates, addInsertArgs and toUpdateIdWithTimestamp look up an id by a
     * parsed update's equality.
     */
    private final BidiMap<Integer, SoftwareUpdate> softwareUpdateDictionary;
    private final Map<String, Vendor> vendorDictionary;
    private final JdbcBatchUpdater inserter;
    /**
     * Buffer filled by doUpdateStatus and emptied by updateMissingUpdates. Keyed by device id, so
     * a second report from the same device in one cycle replaces the first; the LinkedHashMap
     * keeps hosts in the order they reported.
     */
    private final Map<Long, Set<SoftwareUpdateAndTimestamp>> reportedHostIdToUpdates = new LinkedHashMap<>();

    private final NamedParameterQuerySplitter querySplitter;
    private final Clock clock;
    private final ApplicationEventPublisher eventPublisher;

    public AbstractMissingUpdatesTableUpdater(JdbcOperations jdbcOperations, Supplier<NamedParameterJdbcOperations> namedParameterJdbcOperationsSupplier,
                                              CommonSoftwareUpdateService softwareUpdateService, Clock clock, ApplicationEventPublisher eventPublisher) {
        this.jdbcOperations = jdbcOperations;

        // Both dictionaries are fetched once here, so entries added to the service later are not
        // seen by this instance.
        this.softwareUpdateDictionary = Objects.requireNonNull(softwareUpdateService).getSoftwareUpdateDictionary();
        this.vendorDictionary = Objects.requireNonNull(softwareUpdateService).getVendorDictionary();
        // Called from the constructor, so a subclass implementation runs before that subclass's
        // own fields are initialized and must not rely on them.
        this.inserter = createInserter(jdbcOperations);
        this.querySplitter = new NamedParameterQuerySplitter(namedParameterJdbcOperationsSupplier);
        this.clock = clock;
        this.eventPublisher = eventPublisher;
    }

    /**
     * Creates JdbcBatchUpdater for given JdbcOperations.
     */
    protected abstract JdbcBatchUpdater createInserter(JdbcOperations jdbcOperations);

    /**
     * Removes updates for specified hosts.
     * Concrete implementation should select DB-specific syntax here.
     *
     * @param updatesForRemoval hosts with updates for removal.
     */
    protected abstract void deleteMissingUpdateRows(SoftwareUpdateRemovalCandidates updatesForRemoval);

    /**
     * Reads every stored row of the buffered hosts and classifies it. Rows whose id is not in the
     * dictionary, or whose update the host no longer reports, become removal candidates. Rows
     * still reported are marked as stored, and if their timestamp is 0 they are also deleted and
     * flagged for reinsertion. Must run before reportedHostIdToUpdates is cleared.
     */
    private SoftwareUpdateRemovalCandidates getRemovalCandidates() {
        SoftwareUpdateRemovalCandidates removalCandidates = new SoftwareUpdateRemovalCandidates();

        // The IN list is exactly the buffered host ids, so each computerId read back has an entry
        // in reportedHostIdToUpdates.
        querySplitter.query(
                "SELECT computer_id, software_update_id, timestamp" +
                        " FROM missing_software_updates" +
                        " WHERE computer_id IN (:domains)",
                "domains", FCollections.normalizeNullOrEmptyToNull(reportedHostIdToUpdates.keySet()),
                rs -> {
                    Long computerId = rs.getLong("computer_id");
                    Integer softwareUpdateId = rs.getInt("software_update_id");
                    long timestamp = rs.getLong("timestamp");

                    // Looks up the stored row's id to get the update that is compared with the
                    // parsed rows.
                    SoftwareUpdate su = softwareUpdateDictionary.get(softwareUpdateId);
                    if (su == null) {
                        // An update not in current dictionary.
                        removalCandidates.addRemovalCandidate(computerId, softwareUpdateId);
                        return;
                    }

                    Set<SoftwareUpdateAndTimestamp> missingUpdatesFromStatus = reportedHostIdToUpdates.get(computerId);

                    // Compares the dictionary entry with parsed updates built with id -1, so the
                    // match depends on SoftwareUpdate equality, not on ids.
                    boolean updateIsAlreadyReportedAsMissing = missingUpdatesFromStatus.stream()
                            .anyMatch(updateAndTimestamp -> updateAndTimestamp.softwareUpdate.equals(su));
                    if (updateIsAlreadyReportedAsMissing) {
                        removalCandidates.storedInDB(computerId, softwareUpdateId);
                        // Example: host 42 still reports update 7, but its stored row has
                        // timestamp 0; the row is deleted and, because it is flagged as undefined,
                        // getNewUpdates reinserts it with the newly parsed timestamp.
                        if (timestamp == 0) {
                            // Relative time mode: there is already such update in DB but we don't have resolve able timestamp. We have to remove & reinsert entry.
                            removalCandidates.addRemovalCandidate(computerId, softwareUpdateId);
                            removalCandidates.undefinedTimestamp(computerId, softwareUpdateId);
                        }
                    } else {
                        // Update is no longer reported as missing & got to be removed.
                        removalCandidates.addRemovalCandidate(computerId, softwareUpdateId);
                    }
                });
        return removalCandidates;
    }

    @Override
    public void doUpdateStatus(Device device, StatusData statusData) {
        // A status without this table leaves the buffer untouched for the device, so its stored
        // rows are neither compared nor changed in this cycle.
        List<String[]> missingUpdatesTable = getTableFromStatus(statusData, "1.3.6.1.4.1.2213.59.2.20.20");
        if (missingUpdatesTable != null) {
            Set<SoftwareUpdateAndTimestamp> updates = missingUpdatesTable.stream().map(u -> {
                // Each row gets its own discovery time in milliseconds; see getMillisTimestamp for
                // the fallback order.
                long timestamp = getMillisTimestamp(u, statusData);

                String vendorName = safeGet(u, VENDOR_INDEX);
                if (StringUtils.isNotBlank(vendorName)) {
                    Vendor vendor = vendorDictionary.get(vendorName);
                }

                // The id is not known at parse time; later code finds it by looking the whole
                // update up in the dictionary. The category and severity columns fall back to the
                // security-update and unclassified client ids passed as defaults.
                return new SoftwareUpdateAndTimestamp(new SoftwareUpdate(
                        -1, // id is not available here.
                        u[DIGEST_INDEX],
                        u[BULLETIN_ID_INDEX],
                        u[PRODUCT_NAME_INDEX],
                        u[SERVICE_PACK_INDEX],
                        u[PATCH_NAME_INDEX],
                        Category.resolveCategoryByClientId(IntegerUtils.parsePositiveIntIfValid(safeGet(u, CATEGORY_INDEX), Category.SECURITY_UPDATE.getClientId())),
                        Severity.resolveSeverityByClientId(IntegerUtils.parsePositiveIntIfValid(safeGet(u, SEVERITY_INDEX), Severity.UNCLASSIFIED.getClientId())),
                        vendorName,
                        safeGet(u, UPDATE_NAME_INDEX),
                        safeGet(u, DESCRIPTION_URL_INDEX),
                        safeGet(u, CVE_ID_INDEX),
                        safeGet(u, KB_INDEX)), timestamp);
            }).collect(Collectors.toSet());

            // Collecting to a set merges rows that build equal updates for the same host.
            reportedHostIdToUpdates.put(device.getId(), updates);
        }
    }

    /**
     * Picks the discovery time in three steps: the row's own timestamp column, then the
     * status-wide last-scan time, then the server clock. Both string values are seconds; for
     * example "1700000000" becomes 1700000000000 ms. A non-numeric value makes Long.parseLong
     * throw NumberFormatException.
     */
    private long getMillisTimestamp(String[] u, StatusData statusData) {
        // if timestamp is present in row, use it
        if (u.length > TIMESTAMP_INDEX) {
            String secondsTimestampRow = u[TIMESTAMP_INDEX];
            if (!secondsTimestampRow.isEmpty()) {
                return Long.parseLong(secondsTimestampRow) * 1000L;
            }
        }

        // otherwise, try to find last scan time in status
        Map<String, String> oidToValueMap = statusData.getOidToValueMap();
        // An absent last-scan value and an empty one are treated alike, because both reach the
        // clock fallback below.
        String lastScanTime = oidToValueMap.getOrDefault(SU_LAST_SCAN_OID, "");
        if (!lastScanTime.isEmpty()) {
            return Long.parseLong(lastScanTime) * 1000L;
        }

        // at last, use server time if both of above failed
        return clock.millis();
    }

    /**
     * Final so the order stays fixed: first the subclass purge and its removal-only event, then
     * reconciliation of the buffered reports. The second step is skipped when no device reported
     * the table.
     */
    @Override
    public final void applyChanges() {
        Map<Long, List<Integer>> removedUpdates = dropAllHostUpdatesIfIrrelevant();
        if (!removedUpdates.isEmpty()) {
            eventPublisher.publishEvent(new MissingUpdateChangedEvent(Collections.emptyMap(), removedUpdates));
        }
        if (!reportedHostIdToUpdates.isEmpty()) {
            updateMissingUpdates();
        }
    }

    /**
     * The order matters: removal candidates must be computed against the stored rows before the
     * delete; new updates must be computed before the buffer is cleared; and the event is built
     * from the same candidates used for the delete.
     */
    private void updateMissingUpdates() {
        SoftwareUpdateRemovalCandidates removalCandidates = getRemovalCandidates();

        deleteMissingUpdateRows(removalCandidates);

        // calculate only new updates (event data)
        List<Map.Entry<Long, Set<SoftwareUpdateAndTimestamp>>> added = getNewUpdates(removalCandidates);
        // Clearing here keeps the next cycle from re-processing these hosts; added still holds the
        // entries needed below.
        reportedHostIdToUpdates.clear();

        // insert all new updates
        added.forEach(e -> addInsertArgs(e.getKey(), e.getValue()));
        doIgnoringDeletedComputer(inserter::batchUpdate);

        // fire data change event
        publishUpdateEvent(added, removalCandidates);
    }

    /**
     * Removes all updates of hosts whose update reports are no longer relevant.
     *
     * @return removed update ids per host.
     */
    protected abstract Map<Long, List<Integer>> dropAllHostUpdatesIfIrrelevant();

    /**
     * Keeps an update when it is not already stored for the host, or when its stored row was
     * deleted because its timestamp was 0. Updates missing from the dictionary get a null id,
     * never match a stored key, and so pass through; addInsertArgs and publishUpdateEvent drop
     * them later. Hosts left with nothing to insert are omitted.
     */
    private List<Map.Entry<Long, Set<SoftwareUpdateAndTimestamp>>> getNewUpdates(SoftwareUpdateRemovalCandidates removalCandidates) {
        return reportedHostIdToUpdates
                .entrySet()
                .stream()
                .map(hostUpdates -> {
                    Long hostId = hostUpdates.getKey();

                    Set<SoftwareUpdateAndTimestamp> updatesToInsert = hostUpdates.getValue()
                            .stream()
                            .filter(update -> {
                                Integer updateId = softwareUpdateDictionary.getKey(update.softwareUpdate);
                                if (removalCandidates.hasUndefinedTimestamp(hostId, updateId)) {
                                    return true;
                                } else {
                                    return !removalCandidates.isStoredInDB(hostId, updateId);
                                }
                            })
                            .collect(Collectors.toSet());

                    return FCollections.entry(hostId, updatesToInsert);
                })
                .filter(entry -> !entry.getValue().isEmpty())
                .collect(Collectors.toList());
    }

    /**
     * Builds one event from the inserted and deleted rows. It is published only when at least one
     * side has an entry.
     */
    private void publishUpdateEvent(List<Map.Entry<Long, Set<SoftwareUpdateAndTimestamp>>> addedUpdates, SoftwareUpdateRemovalCandidates removedUpdates) {
        Map<Long, List<Pair<Integer, Long>>> added = addedUpdates.stream().collect(FCollections.toMapWithValues(
                updates -> updates.stream()
                        .filter(u -> softwareUpdateDictionary.containsValue(u.softwareUpdate))
                        .map(this::toUpdateIdWithTimestamp).collect(Collectors.toList())
        ));
        // Unknown updates were not stored, so they are left out of the event.
        added.values().removeIf(List::isEmpty);

        // Rows deleted only to be reinserted with a new timestamp are left out of the removed
        // side, because they also appear on the added side.
        Map<Long, List<Integer>> removed = removedUpdates.hostToUpdates.entrySet().stream()
                .map(e -> {
                    Long hostId = e.getKey();

                    List<Integer> updates = e.getValue().stream()
                            .filter(updateId -> !removedUpdates.hasUndefinedTimestamp(hostId, updateId))
                            .collect(Collectors.toList());

                    // Hosts whose every candidate was a reinsertion become null and are filtered
                    // out.
                    return !updates.isEmpty() ? FCollections.entry(hostId, updates) : null;
                })
                .filter(Objects::nonNull)
                .collect(FCollections.toMap());

        if (!added.isEmpty() || !removed.isEmpty()) {
            eventPublisher.publishEvent(new MissingUpdateChangedEvent(added, removed));
        }
    }

    private Pair<Integer, Long> toUpdateIdWithTimestamp(SoftwareUpdateAndTimestamp u) {
        Integer updateId = softwareUpdateDictionary.getKey(u.softwareUpdate);
        long timestamp = u.discoveryTimestamp;
        return MissingUpdateChangedEventKt.getUpdateIdWithTimestamp(updateId, timestamp);
    }

    /**
     * Queues one batch row per known update. Unknown updates are logged at info level and skipped,
     * so they never reach the table.
     */
    private void addInsertArgs(Long computerId, Set<SoftwareUpdateAndTimestamp> updates) {
        for (SoftwareUpdateAndTimestamp u : updates) {
            Integer updateId = softwareUpdateDictionary.getKey(u.softwareUpdate);
            if (updateId == null) {
                logger.info("Missing software updates of computerId={} contain an unknown update=\"{}\".", computerId, u);
            } else {
                // The argument order (update id, computer id, timestamp) must match the parameter
                // order of the statement built by createInserter.
                inserter.addArgs(new Object[]{updateId, computerId, u.discoveryTimestamp});
            }
        }
    }

    @Override
    public Set<String> getTableOidsForUpdate() {
        return Collections.singleton("1.3.6.1.4.1.2213.59.2.20.20");
    }

    /**
     * A parsed update paired with the millisecond time it was first seen missing; equality is
     * identity, since equals is not overridden.
     */
    private static final class SoftwareUpdateAndTimestamp {
        public final SoftwareUpdate softwareUpdate;
        public final long discoveryTimestamp;

        SoftwareUpdateAndTimestamp(SoftwareUpdate softwareUpdate, long discoveryTimestamp) {
            this.softwareUpdate = softwareUpdate;
            this.discoveryTimestamp = discoveryTimestamp;
        }
    }

    /**
     * Collection of host to software update map entries, plus some util methods.
     */
    protected static final class SoftwareUpdateRemovalCandidates {
        /**
         * Candidate update ids per host, in the form deleteMissingUpdateRows and the removal event
         * read them through getHostToUpdates or the field directly.
         */
        private final Map<Long, IntList> hostToUpdates = new HashMap<>(512);
        /**
         * Both sets hold composite keys from getKey, so one lookup checks a host and update pair.
         */
        private final Set<String> storedInDB = new HashSet<>();
        private final Set<String> undefinedTimestamps = new HashSet<>();

        public void addRemovalCandidate(Long hostId, Integer updateId) {
            hostToUpdates.computeIfAbsent(hostId, id -> new IntList(100)).add(updateId);
        }

        public Set<Map.Entry<Long, IntList>> getHostToUpdates() {
            return hostToUpdates.entrySet();
        }

        public void undefinedTimestamp(Long computerId, Integer softwareUpdateId) {
            undefinedTimestamps.add(getKey(computerId, softwareUpdateId));
        }

        public void storedInDB(Long computerId, Integer softwareUpdateId) {
            storedInDB.add(getKey(computerId, softwareUpdateId));
        }

        public boolean hasUndefinedTimestamp(Long computerId, Integer softwareUpdateId) {
            return undefinedTimestamps.contains(getKey(computerId, softwareUpdateId));
        }

        public boolean isStoredInDB(Long computerId, Integer softwareUpdateId) {
            return storedInDB.contains(getKey(computerId, softwareUpdateId));
        }

        /**
         * Joins the pair with a dash: host 42 and update 7 give "42-7". A null update id formats
         * as "null", so such a key never matches a stored row.
         */
        private String getKey(Long computerId, Integer softwareUpdateId) {
            return String.format("%d-%d", computerId, softwareUpdateId);
        }
    }
}

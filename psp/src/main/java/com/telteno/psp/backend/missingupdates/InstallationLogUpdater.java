/*
 * Implements the storage hooks of AbstractInstallationLogUpdater with SQL over two tables, the
 * installation log and the started operations. Update digests are turned into numeric update ids
 * through the inherited softwareUpdateDigestDictionary before rows are written or deleted. Updates
 * and inserts each run as a single JDBC batch across all hosts. Deletions go through static
 * helpers of MissingUpdatesTableUpdater. The named-parameter template is fetched from the supplier
 * on each use.
 */
package com.telteno.psp.backend.missingupdates;

import com.telteno.common.db.batch.JdbcBatchUpdater;
import com.telteno.common.lang.ClassExtensionsKt;
import com.telteno.common.util.IntList;
import com.telteno.psp.service.su.CommonSoftwareUpdateService;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations;

import static com.telteno.psp.backend.missingupdates.MissingUpdatesTableUpdater.deleteRowsOfUnknownUpdates;
import static com.telteno.psp.backend.missingupdates.MissingUpdatesTableUpdater.deleteUpdateRows;

/**
 * Keeps the installation log and the started install operations in PostgreSQL.
 */
public class InstallationLogUpdater extends AbstractInstallationLogUpdater {
    /**
     * thisClass names this logger after InstallationLogUpdater.
     */
    private static final Logger logger = LoggerFactory.getLogger(ClassExtensionsKt.thisClass());

    private static final String OPERATIONS_TABLE_NAME = "software_update_operations";

    private final Supplier<NamedParameterJdbcOperations> namedParameterJdbcOperations;

    public InstallationLogUpdater(Supplier<NamedParameterJdbcOperations> namedParameterJdbcOperations,
                                  CommonSoftwareUpdateService softwareUpdateService, ApplicationEventPublisher eventPublisher) {
        super(namedParameterJdbcOperations, softwareUpdateService, eventPublisher);
        this.namedParameterJdbcOperations = namedParameterJdbcOperations;
    }

    /**
     * Statements with ? placeholders and the shared delete helpers need plain JdbcOperations,
     * which this takes from the named template on each call.
     */
    private JdbcOperations jdbcOperations() {
        return namedParameterJdbcOperations.get().getJdbcOperations();
    }

    @Override
    protected String getInstallationLogTableName() {
        // Concatenated into every statement's SQL and passed to the helpers, so it has to stay a
        // plain table name.
        return "software_update_installation_log";
    }

    @Override
    protected void deleteOldLogEntries(Map<Long, IntList> logEntriesToDelete) {
        // Each map entry, a host id paired with an IntList of ids, goes to the shared helper as it
        // is.
        deleteUpdateRows(jdbcOperations(), getInstallationLogTableName(), logEntriesToDelete.entrySet());
    }

    @Override
    protected void updateExistingLogEntries(Map<Long, Map<String, InstallationLogEntry>> logEntriesToUpdate) {
        // One statement covers all hosts. The argument arrays list the SET values first, then
        // computer_id and software_update_id, matching the placeholder order.
        JdbcBatchUpdater updater = new JdbcBatchUpdater(jdbcOperations(), "UPDATE " + getInstallationLogTableName() +
                " SET installation_time = ?, installation_result = ?, extended_installation_result = ?" +
                " WHERE computer_id = ? AND software_update_id = ?");
        logEntriesToUpdate.forEach((hostId, entries) -> entries.forEach((digest, entry) ->
                updater.addArgs(new Object[]{entry.getTimestampMillis(), entry.getInstallationResult().getId(),
                        entry.getExtendedInstallationResult(), hostId, softwareUpdateDigestDictionary.getKey(digest)})));
        // With no entries, no statement runs.
        updater.batchUpdate();
    }

    @Override
    protected void insertNewLogEntries(Map<Long, Map<String, InstallationLogEntry>> logEntriesToInsert) {
        // The VALUES column order matches the argument arrays built below: host, update id, time,
        // result id and extended result.
        JdbcBatchUpdater inserter = new JdbcBatchUpdater(jdbcOperations(), "INSERT INTO " + getInstallationLogTableName() +
                " (computer_id, software_update_id, installation_time, installation_result, extended_installation_result)" +
                " VALUES (?, ?, ?, ?, ?)");
        logEntriesToInsert.forEach((hostId, entries) -> entries.forEach((digest, entry) -> {
            // The table keys on the update id, so an update that the dictionary lacks can't be stored.
            Integer updateId = softwareUpdateDigestDictionary.getKey(digest);
            if (updateId == null) {
                // Logging instead of throwing keeps one unknown digest from stopping the rows of
                // other hosts.
                logger.info("Installation log of computerId={} contains an unknown update digest=\"{}\".", hostId, digest);
            } else {
                inserter.addArgs(new Object[]{hostId, updateId, entry.getTimestampMillis(),
                        entry.getInstallationResult().getId(), entry.getExtendedInstallationResult()});
            }
        }));
        // Runs once, after every host and digest has been visited.
        inserter.batchUpdate();
    }

    /**
     * A started operation has ended once the device reports its update in the installation log.
     */
    @Override
    protected void checkStartedOperations(long hostId, Set<String> digests) {
        // Digests the dictionary doesn't know are dropped. For digests {a, b} with only a known,
        // the IN list holds one id.
        List<Integer> updateIds = digests.stream()
                .map(softwareUpdateDigestDictionary::getKey)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        // With no ids left, no statement runs; an empty IN list would not make valid SQL.
        if (!updateIds.isEmpty()) {
            // Spring expands the updateIds list into one placeholder per id.
            namedParameterJdbcOperations.get().update("DELETE FROM " + OPERATIONS_TABLE_NAME +
                            " WHERE computer_id = :computerId AND software_update_id IN (:updateIds)",
                    Map.of("computerId", hostId, "updateIds", updateIds));
        }
    }

    @Override
    protected Map<Long, List<Integer>> dropAllHostUpdatesIfIrrelevant() {
        // Passes on the map that the shared helper returns for the installation log table.
        return deleteRowsOfUnknownUpdates(jdbcOperations(), getInstallationLogTableName());
    }

    @Override
    protected void dropAllHostOperationsIfIrrelevant() {
        // Runs the same helper on the operations table; its result is not needed here.
        deleteRowsOfUnknownUpdates(jdbcOperations(), OPERATIONS_TABLE_NAME);
    }
}

/*
 * Stores missing software updates as update id, computer id and timestamp rows in
 * missing_software_updates, and supplies the table-specific SQL for the base updater's insert,
 * targeted delete and orphan-cleanup steps. The two static helpers take the table name as an
 * argument, so they work on any table with computer_id and software_update_id columns. Inserts are
 * batched through the returned JdbcBatchUpdater. Deletes are batched per computer and update pair.
 * Orphaned rows go in one statement that also reports what it removed.
 */
package com.telteno.psp.backend.missingupdates;

import com.telteno.common.db.batch.JdbcBatchUpdater;
import com.telteno.common.util.IntList;
import com.telteno.psp.service.su.CommonSoftwareUpdateService;

import java.time.Clock;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations;

/**
 * Keeps &quot;missing_software_updates&quot; in PostgreSQL.
 */
public class MissingUpdatesTableUpdater extends AbstractMissingUpdatesTableUpdater {

    public MissingUpdatesTableUpdater(JdbcOperations jdbcOperations, Supplier<NamedParameterJdbcOperations> namedParameterJdbcOperationsSupplier,
                                      CommonSoftwareUpdateService softwareUpdateService, Clock clock, ApplicationEventPublisher eventPublisher) {
        super(jdbcOperations, namedParameterJdbcOperationsSupplier, softwareUpdateService, clock, eventPublisher);
    }

    @Override
    protected JdbcBatchUpdater createInserter(JdbcOperations jdbcOperations) {
        // The columns in the order of addInsertArgs: update id, computer id, timestamp.
        return new JdbcBatchUpdater(jdbcOperations,
                "INSERT INTO missing_software_updates (software_update_id, computer_id, timestamp) VALUES (?, ?, ?)");
    }

    @Override
    protected void deleteMissingUpdateRows(SoftwareUpdateRemovalCandidates updatesForRemoval) {
        // Removes exactly the computer and update pairs collected in the removal candidates, and
        // no other rows.
        deleteUpdateRows(jdbcOperations, "missing_software_updates", updatesForRemoval.getHostToUpdates());
    }

    @Override
    protected Map<Long, List<Integer>> dropAllHostUpdatesIfIrrelevant() {
        // Returns the rows dropped because their update is gone from software_updates, keyed by
        // computer id; for example, {42=[99]} when update 99 has left the catalog.
        return deleteRowsOfUnknownUpdates(jdbcOperations, "missing_software_updates");
    }

    /**
     * Deletes the rows of the table that have the computer id and one of its update ids.
     */
    static void deleteUpdateRows(JdbcOperations jdbcOperations, String tableName,
                                 Collection<Map.Entry<Long, IntList>> hostToUpdates) {
        // One statement is reused for every pair. The table name is concatenated rather than
        // bound, because a placeholder cannot stand for a table name.
        JdbcBatchUpdater deleter = new JdbcBatchUpdater(jdbcOperations,
                "DELETE FROM " + tableName + " WHERE computer_id = ? AND software_update_id = ?");
        for (Map.Entry<Long, IntList> hostUpdates : hostToUpdates) {
            for (Integer updateId : hostUpdates.getValue()) {
                // Arguments follow the WHERE clause order, computer id first and then update id. A
                // host with an empty IntList adds nothing.
                deleter.addArgs(new Object[]{hostUpdates.getKey(), updateId});
            }
        }
        // The deletes collected above are executed by this call.
        deleter.batchUpdate();
    }

    /**
     * Deletes the rows of the table whose update is no longer in software_updates.
     *
     * @return the deleted update ids per computer id.
     */
    static Map<Long, List<Integer>> deleteRowsOfUnknownUpdates(JdbcOperations jdbcOperations, String tableName) {
        // LinkedHashMap keeps computer ids in the order the RETURNING rows are read.
        Map<Long, List<Integer>> removed = new LinkedHashMap<>();
        // DELETE with RETURNING lets query read the removed rows as a result set, so one statement
        // both deletes the orphans and reports them. For example, removed rows (42, 99) and (43,
        // 99) give {42=[99], 43=[99]}.
        jdbcOperations.query("DELETE FROM " + tableName + " t WHERE NOT EXISTS" +
                " (SELECT 1 FROM software_updates s WHERE s.id = t.software_update_id)" +
                " RETURNING t.computer_id, t.software_update_id", rs -> {
            removed.computeIfAbsent(rs.getLong(1), id -> new ArrayList<>()).add(rs.getInt(2));
        });
        // Stays empty when no row pointed at an unknown update.
        return removed;
    }
}

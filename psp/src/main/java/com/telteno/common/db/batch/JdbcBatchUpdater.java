package com.telteno.common.db.batch;

import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.JdbcOperations;

/**
 * Collects the arguments of one SQL statement and runs them as one JDBC batch.
 */
public class JdbcBatchUpdater {
    private final JdbcOperations jdbcOperations;
    private final String sql;
    /**
     * Holds the callers' arrays themselves, not copies, so an array must not change after addArgs.
     */
    private final List<Object[]> batchArgs = new ArrayList<>();

    public JdbcBatchUpdater(JdbcOperations jdbcOperations, String sql) {
        this.jdbcOperations = jdbcOperations;
        this.sql = sql;
    }

    public void addArgs(Object[] args) {
        batchArgs.add(args);
    }

    /**
     * Runs the collected rows and forgets them, also when the batch fails.
     */
    public void batchUpdate() {
        // An empty batch makes no database call at all.
        if (batchArgs.isEmpty()) {
            return;
        }
        try {
            jdbcOperations.batchUpdate(sql, batchArgs);
        } finally {
            // Cleared even when the batch throws, so a failed batch is never sent again by the
            // next call.
            batchArgs.clear();
        }
    }
}

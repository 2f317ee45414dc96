package com.telteno.common.db.splitter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations;

/**
 * Runs a query with an "IN (:param)" list in chunks, so that a large list stays within the
 * database's limit on parameters.
 */
public class NamedParameterQuerySplitter {
    /**
     * 2500 values run as three queries of 1000, 1000 and 500 values.
     */
    private static final int CHUNK_SIZE = 1000;

    private final Supplier<NamedParameterJdbcOperations> jdbcOperations;

    public NamedParameterQuerySplitter(Supplier<NamedParameterJdbcOperations> jdbcOperations) {
        this.jdbcOperations = jdbcOperations;
    }

    /**
     * Runs the query once per chunk of the values, each row to the handler; nothing runs for null
     * values.
     */
    public <T> void query(String sql, String paramName, Collection<T> values, RowCallbackHandler rowCallbackHandler) {
        // An empty collection runs no query either, because the loop never starts.
        if (values == null) {
            return;
        }
        // Copied so that any collection can be cut into sublists, in its iteration order.
        List<T> list = new ArrayList<>(values);
        for (int from = 0; from < list.size(); from += CHUNK_SIZE) {
            List<T> chunk = list.subList(from, Math.min(from + CHUNK_SIZE, list.size()));
            // The supplier is asked once per chunk.
            jdbcOperations.get().query(sql, Map.of(paramName, chunk), rowCallbackHandler);
        }
    }
}

package com.telteno.common.lang;

/**
 * Something identified by an id.
 */
public interface Entity<ID> {
    /**
     * The id type is left open, for example Long or String.
     */
    ID getId();
}

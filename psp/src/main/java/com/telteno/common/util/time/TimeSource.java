package com.telteno.common.util.time;

/**
 * A clock, in milliseconds since 1970-01-01.
 */
public interface TimeSource {
    /**
     * In milliseconds, as System.currentTimeMillis returns them.
     */
    long getTime();
}

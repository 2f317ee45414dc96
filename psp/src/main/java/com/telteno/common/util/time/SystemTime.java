/*
 * One shared instance, reached through systemTime(), reads System.currentTimeMillis on each call.
 */
package com.telteno.common.util.time;

/**
 * The system clock as a TimeSource.
 */
public final class SystemTime implements TimeSource {
    private static final SystemTime INSTANCE = new SystemTime();

    private SystemTime() {
    }

    public static TimeSource systemTime() {
        return INSTANCE;
    }

    @Override
    public long getTime() {
        return System.currentTimeMillis();
    }
}

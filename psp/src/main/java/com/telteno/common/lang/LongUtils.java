package com.telteno.common.lang;

import java.util.function.LongSupplier;

public final class LongUtils {

    private LongUtils() {
    }

    /**
     * The value parsed as a long, or the fallback's value when it is null or not a number.
     */
    public static long parseLongIfValid(String value, LongSupplier fallback) {
        try {
            // Null, " 12" with spaces, or a value beyond the long range give the fallback, which
            // is called only then.
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return fallback.getAsLong();
        }
    }
}

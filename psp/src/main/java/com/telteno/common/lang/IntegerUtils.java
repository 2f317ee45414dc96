package com.telteno.common.lang;

public final class IntegerUtils {

    private IntegerUtils() {
    }

    /**
     * The value parsed as an int of zero or more, or the fallback when it is null, not a number or
     * negative.
     */
    public static int parsePositiveIntIfValid(String value, int fallback) {
        try {
            // Null and values beyond the int range throw here and give the fallback; "0" gives 0,
            // "-3" the fallback.
            int parsed = Integer.parseInt(value);
            return parsed >= 0 ? parsed : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}

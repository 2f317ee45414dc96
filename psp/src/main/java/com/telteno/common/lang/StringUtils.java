package com.telteno.common.lang;

import java.util.Collection;
import java.util.Locale;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Null for a null or empty string, the string itself otherwise.
     */
    public static String normalizeEmptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    /**
     * Lower case independent of the default locale.
     */
    public static String toLowerCase(String value) {
        // Locale.ROOT keeps "I" lowering to "i" even under a Turkish default locale.
        return value == null ? null : value.toLowerCase(Locale.ROOT);
    }

    /**
     * Upper case independent of the default locale.
     */
    public static String toUpperCase(String value) {
        return value == null ? null : value.toUpperCase(Locale.ROOT);
    }

    public static boolean isBlank(String value) {
        // True for null, empty and whitespace-only strings.
        return org.apache.commons.lang3.StringUtils.isBlank(value);
    }

    /**
     * The values joined by the separator; an empty string for no values.
     */
    public static String composeSeparatedString(Collection<String> values, String separator) {
        // A null element appears as "null"; a single element gives no separator.
        return String.join(separator, values);
    }
}

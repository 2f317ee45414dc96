package com.telteno.common.lang;

import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * True when both are null or equal.
     */
    public static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean notEqual(Object a, Object b) {
        // Two nulls count as equal, so notEqual(null, null) is false.
        return !equal(a, b);
    }

    /**
     * The class name and every field, read by reflection.
     */
    public static String reflectionToString(Object object) {
        // Private fields are included as well.
        return ToStringBuilder.reflectionToString(object);
    }
}

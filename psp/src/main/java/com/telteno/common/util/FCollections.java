package com.telteno.common.util;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;

/**
 * Helpers for building and transforming collections.
 */
public final class FCollections {

    private FCollections() {
    }

    public static <K, V> Map.Entry<K, V> entry(K key, V value) {
        // setValue on this entry throws UnsupportedOperationException; a null key or value is
        // allowed.
        return new AbstractMap.SimpleImmutableEntry<>(key, value);
    }

    /**
     * A map of the entries in their order; a key listed again takes the later value.
     */
    @SafeVarargs
    public static <K, V> Map<K, V> asMap(Map.Entry<? extends K, ? extends V>... entries) {
        // A repeated key keeps its first position: ("a",1),("b",2),("a",3) gives {a=3, b=2}.
        Map<K, V> map = new LinkedHashMap<>();
        for (Map.Entry<? extends K, ? extends V> e : entries) {
            map.put(e.getKey(), e.getValue());
        }
        return map;
    }

    /**
     * A map with the same keys, in the same order, and each value transformed.
     */
    public static <K, V, R> Map<K, R> mapValues(Map<K, V> map, Function<? super V, ? extends R> mapper) {
        Map<K, R> result = new LinkedHashMap<>();
        // The mapper runs once per entry, in the map's order.
        map.forEach((key, value) -> result.put(key, mapper.apply(value)));
        return result;
    }

    /**
     * The entries transformed, leaving out the null results.
     */
    public static <K, V, R> List<R> mapToNonNullableList(Map<K, V> map, Function<Map.Entry<K, V>, R> mapper) {
        // The result keeps the map's iteration order.
        List<R> result = new ArrayList<>(map.size());
        for (Map.Entry<K, V> e : map.entrySet()) {
            R value = mapper.apply(e);
            if (value != null) {
                result.add(value);
            }
        }
        return result;
    }

    /**
     * Null for a null or empty collection, the collection itself otherwise.
     */
    public static <C extends Collection<?>> C normalizeNullOrEmptyToNull(C collection) {
        return collection == null || collection.isEmpty() ? null : collection;
    }

    /**
     * Collects entries into a map that keeps their order.
     */
    public static <K, V> Collector<Map.Entry<K, V>, ?, Map<K, V>> toMap() {
        return toMapWithValues(Function.identity());
    }

    /**
     * Collects entries into a map that keeps their order, each value transformed.
     */
    public static <K, V, R> Collector<Map.Entry<K, V>, ?, Map<K, R>> toMapWithValues(Function<? super V, ? extends R> mapper) {
        // Of two equal keys the later one wins, as in asMap; a null mapped value throws
        // NullPointerException.
        return Collectors.toMap(Map.Entry::getKey, e -> mapper.apply(e.getValue()),
                (a, b) -> b, LinkedHashMap::new);
    }
}

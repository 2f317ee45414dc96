/*
 * Stores ints in an array that doubles when it is full. The boxed add and get let it serve as a
 * List<Integer>.
 */
package com.telteno.common.util;

import java.util.AbstractList;
import java.util.Arrays;

/**
 * A growable list of ints, kept unboxed.
 */
public class IntList extends AbstractList<Integer> {
    private int[] values;
    private int size;

    public IntList(int capacity) {
        // Keeps at least one slot, so doubling in add can grow the array; starting from 0 slots it
        // would stay at 0.
        values = new int[Math.max(capacity, 1)];
    }

    public void add(int value) {
        if (size == values.length) {
            // A full array doubles: with 3 slots, the fourth add copies the values into 6.
            values = Arrays.copyOf(values, size * 2);
        }
        values[size++] = value;
    }

    @Override
    public boolean add(Integer value) {
        add(value.intValue());
        return true;
    }

    @Override
    public Integer get(int index) {
        if (index >= size) {
            throw new IndexOutOfBoundsException(index);
        }
        return values[index];
    }

    @Override
    public int size() {
        return size;
    }
}

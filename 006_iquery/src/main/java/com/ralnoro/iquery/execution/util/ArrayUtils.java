package com.ralnoro.iquery.execution.util;

import java.util.List;

/**
 * Utilities for int arrays.
 */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    /** @return a new array with the elements of the first array followed by those of the second. */
    public static int[] concatenate(int[] first, int[] second) {
        int[] result = new int[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /** @return the values of the list as an int array, in list order. */
    public static int[] makeIntArray(List<Integer> values) {
        int[] result = new int[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        return result;
    }
}

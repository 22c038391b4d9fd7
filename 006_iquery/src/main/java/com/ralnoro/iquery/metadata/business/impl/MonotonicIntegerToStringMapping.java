package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.IQueryServicesIllegalArgumentException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;

/**
 * Persists int constants as strings: position i of the strings stands for position i of the
 * ints, which ascend (so an int is found by binary search).
 */
public final class MonotonicIntegerToStringMapping {

    private final String[] _strings;
    private final int[] _ints;

    /**
     * @param strings the persisted forms.
     * @param ints the int values, in ascending order, one per string.
     */
    public MonotonicIntegerToStringMapping(String[] strings, int[] ints) {
        if (strings.length != ints.length) {
            throw new IllegalArgumentException("strings and ints differ in length"); //$NON-NLS-1$
        }
        for (int i = 1; i < ints.length; i++) {
            if (ints[i] <= ints[i - 1]) {
                throw new IllegalArgumentException("ints not ascending at " + i); //$NON-NLS-1$
            }
        }
        _strings = strings.clone();
        _ints = ints.clone();
    }

    /** @return the persisted form of the value. */
    public String stringValue(int value) {
        int i = java.util.Arrays.binarySearch(_ints, value);
        if (i < 0) {
            throw new IQueryServicesIllegalArgumentException(IQModelImplUtilities.getMessageFormatter(
                "MonotonicIntegerToStringMapping.UnknownValue.fmt.txt", Integer.valueOf(value))); //$NON-NLS-1$
        }
        return _strings[i];
    }

    /**
     * @return the value of the persisted form; defaultValue if it is null.
     * @throws MetadataException if the persisted form is unknown.
     */
    public int intValue(String persisted, int defaultValue) throws MetadataException {
        if (persisted == null) {
            return defaultValue;
        }
        for (int i = 0; i < _strings.length; i++) {
            if (_strings[i].equals(persisted)) {
                return _ints[i];
            }
        }
        throw new MetadataException(IQModelImplUtilities.getMessageFormatter(
            "MonotonicIntegerToStringMapping.UnknownString.fmt.txt", persisted)); //$NON-NLS-1$
    }

    /** Same as {@link #intValue(String, int)}, but an unknown form throws an unchecked exception. */
    public int intValueNoCheckedException(String persisted, int defaultValue) {
        try {
            return intValue(persisted, defaultValue);
        } catch (MetadataException e) {
            throw new IQueryServicesIllegalArgumentException(e.getMessageFormatter());
        }
    }
}

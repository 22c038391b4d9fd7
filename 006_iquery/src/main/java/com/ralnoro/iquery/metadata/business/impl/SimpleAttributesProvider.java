package com.ralnoro.iquery.metadata.business.impl;

import org.xml.sax.Attributes;

/**
 * The attributes of the element being read, each consumed at most once by the object read from
 * the element. After consumption the reader asks which attributes no one consumed, to report
 * them. The instance is reused for every element of a document.
 */
public class SimpleAttributesProvider {

    private String[] _names;
    private String[] _values;
    private boolean[] _consumed;
    private int _count;
    private boolean _parserIsInterningStrings;

    public SimpleAttributesProvider(int initialCapacity) {
        _names = new String[initialCapacity];
        _values = new String[initialCapacity];
        _consumed = new boolean[initialCapacity];
    }

    /** Takes the attributes of a new element; none of them is consumed yet. */
    public void reinitializeForConsumptionOfAttributes(Attributes atts) {
        int n = atts == null ? 0 : atts.getLength();
        if (n > _names.length) {
            _names = new String[n];
            _values = new String[n];
            _consumed = new boolean[n];
        }
        for (int i = 0; i < n; i++) {
            String name = atts.getQName(i);
            if (name == null || name.length() == 0) {
                name = atts.getLocalName(i);
            }
            _names[i] = name;
            _values[i] = atts.getValue(i);
            _consumed[i] = false;
        }
        for (int i = n; i < _count; i++) {
            _names[i] = null;
            _values[i] = null;
        }
        _count = n;
    }

    /** Tells whether the parser hands over interned names, so names can be compared with ==. */
    public void setParserIsInterningStrings(boolean interning) {
        _parserIsInterningStrings = interning;
    }

    private int indexOf(String attrName) {
        for (int i = 0; i < _count; i++) {
            String name = _names[i];
            if (name == attrName || !_parserIsInterningStrings && name.equals(attrName)) {
                return i;
            }
        }
        if (_parserIsInterningStrings) {
            // the name asked for may not be interned
            for (int i = 0; i < _count; i++) {
                if (_names[i].equals(attrName)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * @return the value of the attribute, which is marked consumed, or defaultValue if the
     *         element has no such attribute or it was consumed already.
     */
    public String consumeAttr(String attrName, String defaultValue) {
        int i = indexOf(attrName);
        if (i < 0 || _consumed[i]) {
            return defaultValue;
        }
        _consumed[i] = true;
        return _values[i];
    }

    /** Marks a consumed attribute unconsumed again. */
    public void replenishAttr(String attrName) {
        int i = indexOf(attrName);
        if (i >= 0) {
            _consumed[i] = false;
        }
    }

    public boolean hasAttrsRemainingToBeConsumed() {
        return getFirstUnconsumedAttrName() != null;
    }

    /** @return the name of the first attribute not consumed, or null. */
    public String getFirstUnconsumedAttrName() {
        for (int i = 0; i < _count; i++) {
            if (!_consumed[i]) {
                return _names[i];
            }
        }
        return null;
    }

    /**
     * Consumes the attributes named prefix1, prefix2, ... in whatever order they appear.
     *
     * @return their values: element n-1 holds the value of prefixN (null where there is none); as
     *         long as the highest N found.
     */
    public String[] consumeUnorderedPrefixNAttrs(String prefix) {
        int max = 0;
        for (int i = 0; i < _count; i++) {
            int n = suffixNumber(_names[i], prefix);
            if (n > max && !_consumed[i]) {
                max = n;
            }
        }
        String[] out = new String[max];
        for (int i = 0; i < _count; i++) {
            int n = suffixNumber(_names[i], prefix);
            if (n > 0 && !_consumed[i]) {
                out[n - 1] = _values[i];
                _consumed[i] = true;
            }
        }
        return out;
    }

    /**
     * Consumes the attributes named prefix1, prefix2, ... up to the first number missing.
     *
     * @return their values in number order.
     */
    public String[] consumeOrderedPrefixNAttrs(String prefix) {
        java.util.List<String> out = new java.util.ArrayList<String>();
        for (int n = 1;; n++) {
            String value = consumeAttr(prefix + n, null);
            if (value == null) {
                break;
            }
            out.add(value);
        }
        return out.toArray(new String[out.size()]);
    }

    /**
     * Finds, without consuming them, the unconsumed attributes named prefix1, prefix2, ...
     *
     * @return the attribute names keyed by their number (an Integer), in number order.
     */
    public java.util.SortedMap<Integer, String> getOrderedPrefixNAttrNames(String prefix) {
        java.util.SortedMap<Integer, String> out = new java.util.TreeMap<Integer, String>();
        for (int i = 0; i < _count; i++) {
            int n = suffixNumber(_names[i], prefix);
            if (n > 0 && !_consumed[i]) {
                out.put(Integer.valueOf(n), _names[i]);
            }
        }
        return out;
    }

    private static int suffixNumber(String name, String prefix) {
        if (!name.startsWith(prefix) || name.length() == prefix.length()) {
            return 0;
        }
        int n = 0;
        for (int i = prefix.length(); i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < '0' || c > '9' || n > 100000) {
                return 0;
            }
            n = n * 10 + (c - '0');
        }
        return n;
    }
}

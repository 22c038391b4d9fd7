package com.ralnoro.iquery.dataretrieval.convenience;

/**
 * One row of by-group data: for each by-group column, the value and its label.
 */
public class ByGroupRowData {

    private final String[] _values;
    private final String[] _labels;

    public ByGroupRowData(int numberOfColumns) {
        _values = new String[numberOfColumns];
        _labels = new String[numberOfColumns];
    }

    public void setValue(String value, int column) {
        _values[column] = value;
    }

    public void setLabel(String label, int column) {
        _labels[column] = label;
    }

    public String getValue(int column) {
        return _values[column];
    }

    public String getLabel(int column) {
        return _labels[column];
    }
}

/*
 * Holds one measure's unique name, name and label, set once by the constructor and returned by the
 * MeasureInterface getters. The factory builds these for measure columns, and the MDX-style filter
 * compares a filter's unique member name against getUniqueName.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata;

import com.ralnoro.storage.olap.MeasureInterface;
import com.ralnoro.storage.olap.MetadataInterface;

import java.util.Date;

/**
 * A measure of a ROLAP result: a column of its summary table.
 */
public class Measure implements MeasureInterface {

    /**
     * Unique name, made by the factory from the formatted Measures dimension name and the column
     * name; tuple elements for measures carry the same name.
     */
    private final String _uniqueName;
    private final String _name;
    private final String _label;

    /**
     * Only the three name arguments are kept, so two measures built from the same names answer
     * identically.
     */
    public Measure(MetadataInterface metadata, String catalogName, String schemaName, String cubeName,
        String measureUniqueName, String measureName, String measureLabel, String measureDescription,
        Integer aggregator, Class dataType, String unit, int scale, int precision, String format, Date mintDate) {
        _uniqueName = measureUniqueName;
        _name = measureName;
        _label = measureLabel;
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public String getUniqueName() {
        return _uniqueName;
    }

    @Override
    public String getLabel() {
        return _label;
    }
}

package com.ralnoro.iquery.execution.util;

/**
 * What the result of a summary query says about one of its columns: label, description, Java
 * type, format, unit, precision, scale and expression type.
 */
public class ResultColumnDef {

    private final String _label;
    private final String _description;
    private final Class<?> _dataType;
    private final String _format;
    private final String _unit;
    private final int _precision;
    private final int _scale;
    private final int _iqType;

    public ResultColumnDef(String label, String description, Class<?> dataType, String format, String unit,
            int precision, int scale, int iqType) {
        _label = label;
        _description = description;
        _dataType = dataType;
        _format = format;
        _unit = unit;
        _precision = precision;
        _scale = scale;
        _iqType = iqType;
    }

    public String getLabel() {
        return _label;
    }
}

package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.execution2.IQResultSetMetaData;

/**
 * Options for writing a query; each option takes a value of its associated class.
 */
public enum QueryWriteOption
{
    /** Save the drill order of the result items, read from the result set's metadata. */
    SAVE_DRILLORDER(IQResultSetMetaData.class);

    private final Class<?> _associatedClass;

    private QueryWriteOption(Class<?> associatedClass)
    {
        _associatedClass = associatedClass;
    }

    /**
     * @return the class that a value of this option must be an instance of
     */
    public Class<?> getAssociatedClass()
    {
        return _associatedClass;
    }
}

package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.AbstractSASStatement;

import java.util.Collection;

/**
 * This class is a wrapper around AbstractSASStatement and just adds some convenience methods for
 * generating SQL at the summary level (as opposed to the detail level). 
 */
public abstract class AbstractROLAPSASStatement extends AbstractSASStatement{
    /**
     * Every accessor below reads through this field, so a null value passed to the constructor
     * surfaces only when getMeasureItems or getCategoryItems is first called.
     */
    protected ROLAPBuilderInformation _rolapInfo;

    /**
     * Class constructor.
     * @param dataSelection
     * @param tableName
     * @param rolapInfo
     */
    public AbstractROLAPSASStatement(DataSelection dataSelection, String tableName, ROLAPBuilderInformation rolapInfo) {
        super(dataSelection, tableName);
        _rolapInfo = rolapInfo;
    }

    /**
     * Gets the measure items.
     */
    protected Collection getMeasureItems() {
        return _rolapInfo.getMeasureItems();
    }

    /**
     * Gets the category items.
     */
    protected Collection getCategoryItems() {
        return _rolapInfo.getCategoryItems();
    }

}

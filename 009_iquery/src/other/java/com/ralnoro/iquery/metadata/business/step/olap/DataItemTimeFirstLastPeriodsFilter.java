package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceList;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;
import com.ralnoro.iquery.util.Logger;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * DataItemTimeFirstLastPeriodsFilter represents a filter 
 * on a time based data item.
 *
 */
public class DataItemTimeFirstLastPeriodsFilter extends DataItemTimeFilter
{
    /** Event for the time level name for time based filter */
    public static final String EVENT_TIME_LEVEL_NAME_CHANGED =
        "The level name attribute has changed";
    
    /** XML element */
    public static final String ELEMENT_DATA_ITEM_TIME_FIRST_LAST_PERIODS_FILTER =
        "DataItemTimeFirstLastPeriodsFilter";
        
    /** XML attribute for the time level name in a time based filter */
    private static final String ATTR_LEVEL_NAME = "levelName";

    /** The time level name for a time based filter */
    private String _levelName = null;

    /** Constructor */
    public DataItemTimeFirstLastPeriodsFilter()
    {
    }

    /** 
     * Constructor 
     * @param nPeriods Number of periods
     * @param searchDirection Search Direction of filter
     * @param levelName Time level name
     * @exception IllegalArgumentException when <code>searchDirection or
     * levelName</code> is null or invalid
     */
    public DataItemTimeFirstLastPeriodsFilter(int nPeriods,
        String searchDirection, String levelName)
        throws IllegalArgumentException
    {
        // Order matters: if the direction is rejected, nPeriods is already stored and its event
        // fired, and setLevelName is never reached.
        super.setnPeriods(nPeriods);
        super.setSearchDirection(searchDirection);
        setLevelName(levelName);
    }

    /**
     * Sets the time level name
     * @param levelName Time level name
     * @exception IllegalArgumentException when <code>levelName</code> is 
     * null
     */
    public void setLevelName(String levelName)
        throws IllegalArgumentException
    {
        // Only null is rejected; an empty level name is accepted.
        if (levelName != null)
        {
            _levelName = levelName;
            fireChangeEvent(EVENT_TIME_LEVEL_NAME_CHANGED);
        }
        else
        {
            // On rejection the previous level name is kept and no change event fires.
            String errMsg = IQMetadataResourceBundle.getStringResource(
                "DataItemTimeFilterNullLevelName.txt");
            Logger.error(errMsg, this);
            throw new IllegalArgumentException(errMsg);
        }
    }

    /**
     * Returns the time level name
     * @return the time level name
     */
    public String getLevelName()
    {
        return _levelName;
    }

    /**
     * Returns the XML tag that this step uses.
     * @return the default XML tag <code>DataItemTimeFirstLastPeriodsFilter</code>
     */
    protected String getWriteElementName()
    {
        return ELEMENT_DATA_ITEM_TIME_FIRST_LAST_PERIODS_FILTER;
    }

    /**
     * Populate the time  filter
     * step node with its data
     *
     * @param parent The parent element node
     * @param resources The collection of resources
     * @exception MetadataException if this method attempts to store data
     *                invalid to the underlying Business Model.
     */
    public Element write(Element parent, BusinessModelResourceList resources)
    throws MetadataException
    {
        Element node = super.write(parent, resources);
        // The level name goes on the node built by the base write, next to nPeriods and
        // searchDirection.
        IQObjectConvenience.setAttr(node, ATTR_LEVEL_NAME, _levelName);
        return node;
    }

    /**
     * Populate a <code>DataItemTimeFirstLastPeriodsFilter</code>
     * from the time filter XML node.
     *
     * @param element The XML element node
     * @param resources Resource cache.
     * @exception MetadataException
     */
    protected void readIt(Element element, Map resources)
    throws MetadataException
    {
        // Base fields are restored before the level name, mirroring the order in write.
        super.readIt(element, resources);
        // Reading bypasses setLevelName, so there is no null check here and no change event.
        _levelName = IQObjectConvenience.getAttr(element, ATTR_LEVEL_NAME);
    }

    /**
     * Populate a <code>DataItemTimeFirstLastPeriodsFilter</code>
     * from the time filter XML node.
     *
     * @param element The XML element node
     * @param resources Resource cache.
     * @exception MetadataException
     */
    public static DataItemTimeFirstLastPeriodsFilter read(Element element,
        Map resources)
        throws MetadataException
    {
        // The no-argument constructor is used because the validating one would reject null
        // arguments; readIt then fills every field from the element.
        DataItemTimeFirstLastPeriodsFilter filter =
            new DataItemTimeFirstLastPeriodsFilter();
        filter.readIt(element, resources);
        return filter;
    }
}

package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceList;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;
import com.ralnoro.iquery.util.Logger;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * The base timeseries filter step class. This is a base class that 
 * timeseries filters are derived from.
 *
 */
public abstract class DataItemTimeFilter extends BaseFilter
{
    /** Event for the search direction for the time based filter */
    public static final String EVENT_SEARCH_DIRECTION_CHANGED =
        "Search direction changed";
        
    /** Event for the number of periods for the time based filter */
    public static final String EVENT_NPERIODS_CHANGED =
        "Number of periods changed";
        
    /** XML element */
    public static final String ELEMENT_DATA_ITEM_TIME_FILTER
        = "DataItemTimeFilter";

    /** XML attribute for the number of periods */
    private static final String ATTR_NPERIODS = "nPeriods";
    
    /** XML attribute for the search direction */
    private static final String ATTR_SEARCH_DIRECTION = "searchDirection";

    /** BACKWARD indicates that the time filter works backward */
    public static final String BACKWARD = "BACKWARD";
    
    /** FORWARD indicates that the time filter works forward */
    public static final String FORWARD = "FORWARD";

    /** The search direction for a time based filter */
    private String _searchDirection = null;

    /** The number of periods for a time based filter */
    private int _nPeriods = 0;

    /**
     * Sets number of periods
     * @param nPeriods Number of periods
     */
    public void setnPeriods(int nPeriods)
    {
        // No range check is made, so zero or a negative count is stored as given, and the event
        // fires even when the value is unchanged.
        _nPeriods = nPeriods;
        fireChangeEvent(EVENT_NPERIODS_CHANGED);
    }

    /**
     * Set search direction
     * @param searchDirection Search direction
     */
    public void setSearchDirection(String searchDirection)
    throws IllegalArgumentException
    {
        // Only the exact, case-sensitive BACKWARD or FORWARD strings pass. The null test comes
        // first, so equals is never called on null.
        if ((searchDirection == null)
        || ((!searchDirection.equals(BACKWARD))
        && (!searchDirection.equals(FORWARD))))
        {
            // On rejection the previous direction is kept and no change event fires.
            String errMsg = IQMetadataResourceBundle.getStringResource(
                "DataItemTimeFilterBadSearchDirection.txt");
            Logger.error(errMsg, this);
            throw new IllegalArgumentException(errMsg);
        }
        // Stored before the event so listeners read the new direction.
        _searchDirection = searchDirection;
        fireChangeEvent(EVENT_SEARCH_DIRECTION_CHANGED);
    }
    
    /**
     * Returns the number of periods
     * @return the number of period
     */
    public int getnPeriods()
    {
        return _nPeriods;
    }
    
    /**
     * Returns the search direction
     * @return the search direction
     */
    public String getSearchDirection()
    {
        return _searchDirection;
    }
    
    /**
     * Returns the XML tag that this step uses.
     * @return the default XML tag <code>DataItemTimeFilter</code>
     */
    protected String getWriteElementName()
    {
        return ELEMENT_DATA_ITEM_TIME_FILTER;
    }

    /**
     * This method is used by subclasses to populate the time based filter 
     * step node with the data item data
     *
     * @param parent The parent element node
     * @param resources The collection of resources
     * @exception MetadataException if this method attempts to store data
     *                invalid to the underlying Business Model.
     */
    public Element write(Element parent, BusinessModelResourceList resources)
    throws MetadataException
    {
        // The base class creates the element, and the attributes below are added to the node it
        // returns.
        Element node = super.write(parent, resources);
        IQObjectConvenience.setIntAttr(node, ATTR_NPERIODS, _nPeriods);
        IQObjectConvenience.setAttr(node, ATTR_SEARCH_DIRECTION, _searchDirection);

        // this is a 9.1.3 feature
        resources.adjustModelVersion(ModelVersion.VERSION_913_2);

        return node;
    }

    /**
     * This method is used by subclasses to populate a <code>DataItemTimeFilter</code>
     * from the XML node.
     *
     * @param element The XML element node
     * @param resources Resource cache.
     */
    protected void readIt(Element element, Map resources)
    throws MetadataException
    {
        super.readIt(element, resources);
        // Reading bypasses setSearchDirection, so the stored value is not checked against BACKWARD
        // or FORWARD and no change events fire.
        _searchDirection = IQObjectConvenience.getAttr(element, ATTR_SEARCH_DIRECTION);
        // A missing nPeriods attribute reads as 0, the same as the field's initial value.
        _nPeriods = IQObjectConvenience.getIntAttr(element, ATTR_NPERIODS, 0);
    }
}

package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceList;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;
import com.ralnoro.iquery.util.Logger;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * DataItemTimeNPeriodsFilter represents a filter
 * on a time based data item.
 *
 */
public class DataItemTimeNPeriodsFilter extends DataItemTimeFilter
{
    /** Event for the date member for the time based filter */
    public static final String EVENT_DATE_CHANGED =
        "The date attribute has changed";

    /** XML element */
    public static final String ELEMENT_DATA_ITEM_TIME_NPERIODS_FILTER
        = "DataItemTimeNPeriodsFilter";

    /** XML attribute for the date member */
    private static final String ATTR_DATE = "dateMember";

    /** The date member for a time based filter */
    private String _dateMember = null;

    /** Constructor */
    public DataItemTimeNPeriodsFilter()
    {
    }

    /**
     * Constructor
     * @param nPeriods Number of periods
     * @param searchDirection Search Direction of filter
     * @param dateMember The date member
     * @exception IllegalArgumentException when <code>searchDirection or
     * dateMember</code> is null or invalid
     */
    public DataItemTimeNPeriodsFilter(int nPeriods,
        String searchDirection, String dateMember)
        throws IllegalArgumentException
    {
        // Direction is validated before the date member, so a bad direction leaves the date unset;
        // nPeriods is already stored by then.
        super.setnPeriods(nPeriods);
        super.setSearchDirection(searchDirection);
        setDateMember(dateMember);
    }

    /**
     * Sets the date member
     * @param dateMember The date member
     * @exception IllegalArgumentException when <code>dateMember</code> is
     * null
     */
    public void setDateMember(String dateMember)
        throws IllegalArgumentException
    {
        // Only null is rejected; an empty date member is accepted.
        if (dateMember != null)
        {
            // Stored before the event so listeners see the new date member.
            _dateMember = dateMember;
            fireChangeEvent(EVENT_DATE_CHANGED);
        }
        else
        {
            // The previous date member is kept and no change event fires.
            String errMsg = IQMetadataResourceBundle.getStringResource(
                "DataItemTimeFilterNullDateMember.txt");
            Logger.error(errMsg, this);
            throw new IllegalArgumentException(errMsg);
        }
    }

    /**
     * Returns the date member
     * @return the date member
     */
    public String getDateMember()
    {
        return _dateMember;
    }

    /**
     * Returns the XML tag that this step uses.
     * @return the default XML tag <code>DataItemTimeNPeriodsFilter</code>
     */
    protected String getWriteElementName()
    {
        return ELEMENT_DATA_ITEM_TIME_NPERIODS_FILTER;
    }

    /**
     * Populate the time  filter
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
        // The base write adds nPeriods, searchDirection and the model version; only dateMember is
        // appended here.
        Element node = super.write(parent, resources);
        IQObjectConvenience.setAttr(node, ATTR_DATE, _dateMember);
        return node;
    }

    /**
     * Populate a <code>DataItemTimeNPeriodsFilter</code>
     * from the time filter XML node.
     *
     * @param element The XML element node
     * @param resources Resource cache.
     * @exception MetadataException
     */
    protected void readIt(Element element, Map resources)
    throws MetadataException
    {
        super.readIt(element, resources);
        // Reading bypasses setDateMember, so there is no null check and no change event.
        _dateMember = IQObjectConvenience.getAttr(element, ATTR_DATE);
    }

    /**
     * Populate a <code>DataItemTimeNPeriodsFilter</code>
     * from the time filter XML node.
     *
     * @param element The XML element node
     * @param resources Resource cache.
     * @exception MetadataException
     */
    public static DataItemTimeNPeriodsFilter read(Element element,
        Map resources)
        throws MetadataException
    {
        // The no-argument constructor avoids argument validation; readIt supplies all fields.
        DataItemTimeNPeriodsFilter filter =
            new DataItemTimeNPeriodsFilter();
        filter.readIt(element, resources);
        return filter;
    }
}

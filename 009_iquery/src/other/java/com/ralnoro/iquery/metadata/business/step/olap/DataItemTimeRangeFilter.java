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
 * DataItemTimeRangeFilter defines a filter on a time based data item.
 *
 */
public class DataItemTimeRangeFilter extends BaseFilter
{
    /** Event for the start date member for the time based filter */
    public static final String EVENT_START_DATE_MEMBER_CHANGED =
        "The Start Date attribute has changed";

    /** Event for the end date member for the time based filter */
    public static final String EVENT_END_DATE_MEMBER_CHANGED =
        "The End Date attribute has changed";

    /** XML element */
    public static final String ELEMENT_DATA_ITEM_TIME_RANGE_FILTER
        = "DataItemTimeRangeFilter";

    /** XML attribute for the start date member */
    private static final String ATTR_START_DATE_MEMBER = "startDateMember";
    /** XML attribute for the end date member */
    private static final String ATTR_END_DATE_MEMBER = "endDateMember";

    /** The start date member for a time based filter */
    private String _startDateMember = null;

    /** The end date member for a time based filter */
    private String _endDateMember = null;


    /** Constructor */
    public DataItemTimeRangeFilter()
    {
    }

    /**
     * Constructor
     * @param startDateMember Start date member
     * @param endDateMember End date member
     * @exception IllegalArgumentException when <code> startDateMember or
     * endDateMember</code> is null
     */
    public DataItemTimeRangeFilter(String startDateMember, String endDateMember)
        throws IllegalArgumentException
    {
        // Start is checked first. If both are null, the start failure is thrown and the end is
        // never set.
        setStartDateMember(startDateMember);
        setEndDateMember(endDateMember);
    }

    /**
     * Sets the start date member
     * @param startDateMember Start date member
     * @exception IllegalArgumentException when <code>startDateMember</code> is
     * null
     */
    public void setStartDateMember(String startDateMember)
        throws IllegalArgumentException
    {
        // Only null is rejected. Nothing compares start with end, so an end before the start is
        // stored as given.
        if (startDateMember != null)
        {
            _startDateMember = startDateMember;
            fireChangeEvent(EVENT_START_DATE_MEMBER_CHANGED);
        }
        else
        {
            // Both setters use the same message key, so the message does not say which member was
            // null. The previous value is kept.
            String errMsg = IQMetadataResourceBundle.getStringResource(
                "DataItemTimeFilterNullDateMember.txt");
            Logger.error(errMsg, this);
            throw new IllegalArgumentException(errMsg);
        }
    }

    /**
     * Sets the end date member
     * @param endDateMember End date member
     * @exception IllegalArgumentException when <code>endDateMember</code> is
     * null
     */
    public void setEndDateMember(String endDateMember)
        throws IllegalArgumentException
    {
        if (endDateMember != null)
        {
            // Stored before the event so listeners see the new end member.
            _endDateMember = endDateMember;
            fireChangeEvent(EVENT_END_DATE_MEMBER_CHANGED);
        }
        else
        {
            String errMsg = IQMetadataResourceBundle.getStringResource(
                "DataItemTimeFilterNullDateMember.txt");
            Logger.error(errMsg, this);
            throw new IllegalArgumentException(errMsg);
        }
    }

    /**
     * Returns the start date member
     * @return the start date member
     */
    public String getStartDateMember()
    {
        return _startDateMember;
    }

    /**
     * Returns the end date member
     * @return the end date member
     */
    public String getEndDateMember()
    {
        return _endDateMember;
    }

    /**
     * Returns the XML tag that this step uses.
     * @return the default XML tag <code>DataItemTimeRangeFilter</code>
     */
    protected String getWriteElementName()
    {
        return ELEMENT_DATA_ITEM_TIME_RANGE_FILTER;
    }

    /**
     * Populate the time based filter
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
        // This class extends BaseFilter directly, not DataItemTimeFilter, so it writes no nPeriods
        // or searchDirection and must adjust the model version itself.
        Element node = super.write(parent, resources);
        IQObjectConvenience.setAttr(node, ATTR_START_DATE_MEMBER, _startDateMember);
        IQObjectConvenience.setAttr(node, ATTR_END_DATE_MEMBER, _endDateMember);

        // this is a 9.1.3 feature
        resources.adjustModelVersion(ModelVersion.VERSION_913_2);

        return node;
    }

    /**
     * Populate a <code>DataItemTimeRangeFilter</code>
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
        // Reading bypasses both setters, so there are no null checks and no change events.
        _startDateMember = IQObjectConvenience.getAttr(element, ATTR_START_DATE_MEMBER);
        _endDateMember = IQObjectConvenience.getAttr(element, ATTR_END_DATE_MEMBER);
    }

    /**
     * Populate a <code>DataItemTimeRangeFilter</code>
     * from the time filter XML node.
     *
     * @param element The XML element node
     * @param resources Resource cache.
     * @exception MetadataException
     */
    public static DataItemTimeRangeFilter read(Element element,
        Map resources)
        throws MetadataException
    {
        // The no-argument constructor avoids the null checks of the two-argument one; readIt then
        // fills both members.
        DataItemTimeRangeFilter filter =
            new DataItemTimeRangeFilter();
        filter.readIt(element, resources);
        return filter;
    }
}

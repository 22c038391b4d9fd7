package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceList;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;
import com.ralnoro.iquery.util.Logger;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * DataItemTimeNParallelPeriodsFilter represents a filter
 * on a time based data item.
 *
 */
public class DataItemTimeNParallelPeriodsFilter extends DataItemTimeFilter
{
    /** Event for the date member for the time based filter */
    public static final String EVENT_DATE_CHANGED =
        "The Date attribute has changed";

    /** Event for the time level name for the time based filter */
    public static final String EVENT_TIME_LEVEL_NAME_CHANGED =
        "The level name attribute has changed";

    /** XML element */
    public static final String ELEMENT_DATA_ITEM_TIME_NPARALLEL_PERIODS_FILTER =
        "DataItemTimeNParallelPeriodsFilter";

    /** XML attribute for the date member */
    private static final String ATTR_DATE = "dateMember";

    /** XML attribute for the time level name */
    private static final String ATTR_LEVEL_NAME = "levelName";

    /** The date member for a time based filter */
    private String _dateMember = null;

    /** The time level name for a time based filter */
    private String _levelName = null;


    /** Constructor */
    public DataItemTimeNParallelPeriodsFilter()
    {
    }

    /**
     * Constructor
     * @param nPeriods Number of periods
     * @param searchDirection Search Direction of filter
     * @param levelName Time level name
     * @param dateMember The date member
     * @exception IllegalArgumentException when <code>searchDirection,
     * levelName or dateMember</code> is null or invalid
     */
    public DataItemTimeNParallelPeriodsFilter(int nPeriods,
        String searchDirection, String levelName, String dateMember)
        throws IllegalArgumentException
    {
        // Setters run in this order and stop at the first failure. A bad direction leaves level
        // and date unset, and a null level leaves the date unset.
        super.setnPeriods(nPeriods);
        super.setSearchDirection(searchDirection);
        // When both levelName and dateMember are null, only the level-name message is reported.
        setLevelName(levelName);
        setDateMember(dateMember);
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
            // The previous level name is kept and no change event fires.
            String errMsg = IQMetadataResourceBundle.getStringResource(
                "DataItemTimeFilterNullLevelName.txt");
            Logger.error(errMsg, this);
            throw new IllegalArgumentException(errMsg);
        }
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
     * Returns the time level name
     * @return the time level name
     */
    public String getLevelName()
    {
        return _levelName;
    }

    /**
     * Returns the XML tag that this step uses.
     * @return the default XML tag <code>DataItemTimeNParallelPeriodsFilter</code>
     */
    protected String getWriteElementName()
    {
        return ELEMENT_DATA_ITEM_TIME_NPARALLEL_PERIODS_FILTER;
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
        // The base write adds nPeriods, searchDirection and the model version adjustment; this
        // class only appends its two attributes.
        Element node = super.write(parent, resources);
        IQObjectConvenience.setAttr(node, ATTR_DATE, _dateMember);
        IQObjectConvenience.setAttr(node, ATTR_LEVEL_NAME, _levelName);
        return node;
    }

    /**
     * Populate a <code>DataItemTimeNParallelPeriodsFilter</code>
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
        // Reading bypasses both setters, so neither field is null-checked and no change events
        // fire.
        _dateMember = IQObjectConvenience.getAttr(element, ATTR_DATE);
        _levelName = IQObjectConvenience.getAttr(element, ATTR_LEVEL_NAME);
    }

    /**
     * Populate a <code>DataItemTimeNParallelPeriodsFilter</code>
     * from the time filter XML node.
     *
     * @param element The XML element node
     * @param resources Resource cache.
     * @exception MetadataException
     */
    public static DataItemTimeNParallelPeriodsFilter read(Element element,
        Map resources)
        throws MetadataException
    {
        // Built with the no-argument constructor, since the validating one would throw on null
        // arguments; readIt supplies the state.
        DataItemTimeNParallelPeriodsFilter filter =
            new DataItemTimeNParallelPeriodsFilter();
        filter.readIt(element, resources);
        return filter;
    }
}

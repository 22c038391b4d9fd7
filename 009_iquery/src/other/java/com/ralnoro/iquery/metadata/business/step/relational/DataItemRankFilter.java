package com.ralnoro.iquery.metadata.business.step.relational;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceList;
import com.ralnoro.iquery.metadata.business.step.olap.BaseFilter;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;
import com.ralnoro.iquery.util.Logger;

import java.util.Map;

import org.w3c.dom.Element;

public class DataItemRankFilter extends BaseFilter {
	
	/**
	 * Fired from setRankOrder method
	 * event object: null
	 */
	public static final String EVENT_BY_RANK_ORDER_CHANGED = "By rank order changed";

	/**
	 * Fired from setRankType method
	 * event object: null
	 */
	public static final String EVENT_BY_RANK_TYPE_CHANGED = "By rank type changed";

	/**
	 * Fired from setValue method
	 * event object: null
	 */
	public static final String EVENT_VALUE_CHANGED = "Value changed";

	private int rankOrder;
	private int rankType;
	private int value;
	private boolean includeTies = false;
    
	public static final int TOP = 0;
	public static final int BOTTOM = 1;
	
	public static final int COUNT = 0;
	public static final int PERCENT = 1;
	public static final int SUM = 2;
	
	private final static String TOP_STR = "TOP";
	private final static String BOTTOM_STR = "BOTTOM";
	
	private final static String COUNT_STR = "COUNT";
	/**
	 * Element name used for writing the filter.
	 */
	public static final String ELEMENT_REL_DATA_ITEM_RANK_FILTER = "DataItemRelationalRankFilter";
	/**
	 * Element name used for writing the filter.
	 */
	public static final String ELEMENT_DATA_ITEM_RANK_FILTER = "DataItemRankFilter";

	private static final String ATTR_RANK_ORDER = "rankOrder";
	private static final String ATTR_RANK_TYPE = "rankType";
	private static final String ATTR_RANK_VALUE = "rankValue";
	private static final String ATTR_RANK_INCLUDE_TIES = "rankIncludeTies";
	
	/**
	 * Both public constructors go through the setters, so each fires its change events. The rank
	 * type is always forced to COUNT.
	 */
	public DataItemRankFilter(int rankOrder, int value) {
		this.setRankType(COUNT);// only type supported
		this.setRankOrder(rankOrder);
		this.setValue(value);
	}
	
	private DataItemRankFilter() {}

    /**
     * Get whether to include ties.
     * @return true if ties should be included.
     */
    public boolean isIncludeTies() {
        return this.includeTies;
    }
	
	/**
	 * Set the type of rank
	 * @param argRankType type of rank
	 */
	public void setRankType(int argRankType) {
		// Any type other than COUNT is logged and replaced by COUNT rather than rejected. The
		// change event fires either way.
		switch(argRankType) {
		case COUNT :
            this.rankType = argRankType;
            break;
        default :
            Logger.error(
                IQMetadataResourceBundle.getStringResource("DataItemRankFilterNoSetRankType.txt"),
                this);
            this.rankType = COUNT;
		}
		this.fireChangeEvent(EVENT_BY_RANK_TYPE_CHANGED);
	}
	
	/**
	 * includeTies is assigned directly, so unlike the other properties it raises no change event.
	 */
	public DataItemRankFilter(int rankOrder, int value, boolean includeTies) {
		this.setRankType(COUNT); // only type supported
		this.includeTies = includeTies;
		this.setRankOrder(rankOrder);
		this.setValue(value);
	}

	/**
	 * Set the rank order of the filter.
	 * @param rankOrder one of TOP or BOTTOM
	 */
	public void setRankOrder(int rankOrder) {
		// Unlike setRankType, an unknown order is logged and thrown. The previous order is kept
		// and no event fires.
		switch(rankOrder) {
		case TOP :
			this.rankOrder = rankOrder;
			break;
		case BOTTOM :
			this.rankOrder = rankOrder;
			break;
		default:
			Logger.error(IQMetadataResourceBundle.getStringResource("DataItemRankBadRankOrder.txt"), this);
        	throw new IllegalArgumentException();
		}
		this.fireChangeEvent(EVENT_BY_RANK_ORDER_CHANGED);
	}

	/**
	 * Get the rank order of the filter
	 * @return rank order; one of TOP or BOTTOM
	 */
	public int getRankOrder() {
		return rankOrder;
	}
	
	/**
	 * Get the rank type of the filter
	 * @return rank type
	 */
	public int getRankType() {
		// Returns the constant, not the field. COUNT is the only type that setRankType and readIt
		// will keep.
		return COUNT;
	}

	/**
	 * Set the value.
	 * @param value
	 */
	public void setValue(int value) {
		// There is no range check, so zero or negative values are stored and written as given.
		this.value = value;
		fireChangeEvent(EVENT_VALUE_CHANGED);
	}
	
	/**
	 * Get the value
	 * @return value
	 */
	public int getValue() {
		return this.value;
	}

	/**
	 * Returns the text used for the first tag in a written filter.
	 */
	protected String getWriteElementName() {
		return ELEMENT_REL_DATA_ITEM_RANK_FILTER;
	}
	
	/**
	 * Writes this object to xml.
	 */
	public org.w3c.dom.Element write(org.w3c.dom.Element callerElement, BusinessModelResourceList resourceList)
		throws MetadataException {
		org.w3c.dom.Element myElement = super.write(callerElement, resourceList);
		// The int constants map to fixed strings that readIt must match exactly; for example
		// BOTTOM is written as rankOrder="BOTTOM".
		switch (rankOrder) {
			case TOP:
				IQObjectConvenience.setAttr(myElement, ATTR_RANK_ORDER, TOP_STR);
				break;
			case BOTTOM:
				IQObjectConvenience.setAttr(myElement, ATTR_RANK_ORDER, BOTTOM_STR);
				break;
			default:
				Logger.error(IQMetadataResourceBundle.getStringResource("DataItemRankFilterWrite.txt"), this);
				throw new MetadataException(IQMetadataResourceBundle.getStringResource("DataItemRankFilterWrite.txt"));
			}

		// rankValue and rankIncludeTies are written only in the COUNT branch, the only type that
		// reaches here.
		switch(rankType) {
			case COUNT :
				IQObjectConvenience.setAttr(myElement, ATTR_RANK_TYPE, COUNT_STR);
				IQObjectConvenience.setIntAttr(myElement, ATTR_RANK_VALUE, value);
				IQObjectConvenience.setBooleanAttr(myElement, ATTR_RANK_INCLUDE_TIES, includeTies);
				break;
			default :
				Logger.error(IQMetadataResourceBundle.getStringResource("DataItemRankFilterTypeWrite.txt"), this);
				throw new MetadataException(IQMetadataResourceBundle.getStringResource("DataItemRankFilterTypeWrite.txt"));
		}
		return myElement;
	}

	/**
	 * Read this object with the given element and bmObjectMap
	 * @param element
	 * @param bmObjectMap
	 * @throws MetadataException
	 */	
	protected void readIt(Element element, Map bmObjectMap) throws MetadataException {
		super.readIt(element, bmObjectMap);
		String rankOrderString = IQObjectConvenience.getAttr(element, ATTR_RANK_ORDER);		
		String rankTypeString = IQObjectConvenience.getAttr(element, ATTR_RANK_TYPE);	
		// Matching is exact and case-sensitive, so "top" is rejected with a MetadataException.
		if (rankOrderString.equals(TOP_STR))	
			this.rankOrder = TOP;
		else if (rankOrderString.equals(BOTTOM_STR))
			this.rankOrder = BOTTOM;
		else {
			Logger.error(IQMetadataResourceBundle.getStringResource("DataItemRankFilterRead.txt"), this);
			throw new MetadataException(IQMetadataResourceBundle.getStringResource("DataItemRankFilterRead.txt"));
		}
		
		if (rankTypeString.equals(COUNT_STR)) {
			this.rankType = COUNT;
			// A missing value reads as 0 and a missing ties flag reads as false.
			this.value = IQObjectConvenience.getIntAttr(element, ATTR_RANK_VALUE, 0);			
			this.includeTies = IQObjectConvenience.getBooleanAttr(element, ATTR_RANK_INCLUDE_TIES, false);
		} else {
			Logger.error(IQMetadataResourceBundle.getStringResource("DataItemRankFilterTypeRead.txt"), this);
			throw new MetadataException(IQMetadataResourceBundle.getStringResource("DataItemRankFilterTypeRead.txt"));
		}
	}
	/**
	 * Reads a DataItemRankFilter object from xml.
	 * @param elem The element that contains the filter.
	 * @return The new DataItemRankFilter object.
	 * @throws MetadataException
	 */
	public static DataItemRankFilter read(org.w3c.dom.Element elem, Map bmObjectMap) throws MetadataException {
		// The private constructor bypasses the setters, so reading fires no change events and logs
		// nothing. Fields keep their defaults (0, i.e. TOP and COUNT) until readIt sets them.
		DataItemRankFilter newFilter = new DataItemRankFilter();
		newFilter.readIt(elem, bmObjectMap);
		return newFilter;
	}
}

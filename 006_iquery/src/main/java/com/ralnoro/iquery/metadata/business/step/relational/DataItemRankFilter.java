/*
 * Holds a rank filter that keeps data rows by where a data item falls in rank order: a rank order
 * (TOP or BOTTOM), an integer value, a rank type fixed at COUNT, and a flag for including ties.
 * The setters validate input, call changeableCheck, and fire change events. The same four fields
 * are written as XML attributes by writeDefinition, and read back either through consumeAttributes
 * or through readDefinitionV1 for the older format. Both read paths assign the fields directly, so
 * they skip validation, changeableCheck and events.
 */
package com.ralnoro.iquery.metadata.business.step.relational;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.IQueryServicesIllegalArgumentException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.MonotonicIntegerToStringMapping;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.business.step.olap.BaseFilter;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * <p>
 * An extension of BaseFilter that restricts the set of data rows retrieved
 * according to the rank ordering of a data item.
 * </p>
 */
@SASScope("ALL")
@SubjectToChange
public class DataItemRankFilter extends BaseFilter {

	public static final String EVENT_BY_RANK_ORDER_CHANGED = "By rank order changed"; //$NON-NLS-1$
	public static final String EVENT_BY_RANK_TYPE_CHANGED = "By rank type changed"; //$NON-NLS-1$
	public static final String EVENT_VALUE_CHANGED = "Value changed"; //$NON-NLS-1$
	
	/**
	 * Holds TOP or BOTTOM; setRankOrder only accepts indexes of RANK_ORDER_PERSISTENCE_VALUES,
	 * which are 0 and 1.
	 */
	private int _rankOrder;
	private int _rankType;
	private int _value;
    /**
     * There is no setter, so this flag changes only through the three-argument constructor or
     * deserialization.
     */
    private boolean _includeTies = false;
	
	public static final int TOP = 0;
	public static final int BOTTOM = 1;
	
	/**
	 * Only COUNT is kept; PERCENT and SUM are logged and replaced by COUNT in setRankType.
	 */
	public static final int COUNT = 0;
	public static final int PERCENT = 1; 
	public static final int SUM = 2;
	
	/**
	 * Each setter fires its own change event. The value event fires only when value differs from
	 * the default 0, so new DataItemRankFilter(TOP, 0) fires no value event.
	 */
	public DataItemRankFilter(int rankOrder, int value) {
		setRankType(COUNT);
		setRankOrder(rankOrder);
		setValue(value);
	}

    public DataItemRankFilter(int rankOrder, int value, boolean includeTies) {
        setRankType(COUNT);
        _includeTies = includeTies;
        setRankOrder(rankOrder);
        setValue(value);
    }

	/** Needed for serialization/deserialization.  Should not be called by users. */
	@SASScope
	public DataItemRankFilter() {
	}

    public boolean isIncludeTies() {
        return _includeTies;
    }
	
	public void setRankOrder(int rankOrder) {
		changeableCheck();
		// The array length is 2, so 0 and 1 pass. For example, 2 or -1 is logged and throws before
		// the field changes.
		if (rankOrder < 0 || rankOrder >= RANK_ORDER_PERSISTENCE_VALUES.length) {
		        MessageFormatter msg = IQModelImplUtilities.getMessageFormatter("DataItemRankBadRankOrder.txt"); //$NON-NLS-1$
			_logger.error(msg);
			throw new IQueryServicesIllegalArgumentException(msg);
		}
		_rankOrder = rankOrder;
		// Fires even when the new order equals the old one, unlike setValue.
		fireChangeEvent(EVENT_BY_RANK_ORDER_CHANGED);
	}
    public int getRankOrder() {
            return _rankOrder;
    }

	public void setRankType(final int rankType) {
		changeableCheck();
		// Any other rank type is only logged, not rejected. COUNT is stored either way and the
		// event still fires.
		if((rankType != COUNT) && _logger.isEnabled(Level.ERROR)) {
			_logger.error(IQModelImplUtilities.getMessage("DataItemRankFilterNoSetRankType.txt")); //$NON-NLS-1$
		}
		
		_rankType = COUNT;
                fireChangeEvent(EVENT_BY_RANK_TYPE_CHANGED);
	}	
        public int getRankType() {
            // Returns the constant rather than _rankType, so a different value read from persisted
            // data is not reported here.
            return COUNT;
        }
 
	public void setValue(int value) {
		changeableCheck();
		// Skips the event when the value is unchanged. Any int is accepted, including zero and
		// negatives.
		if (_value != value) {
			_value = value;
			fireChangeEvent(EVENT_VALUE_CHANGED);
		}
	}
	
        public int getValue() {
            return _value;
        }
	
	/**
	 * These two arrays are parallel: the string at index i persists the model int at index i, so
	 * "TOP" maps to TOP (0).
	 */
	private static final String[] RANK_ORDER_PERSISTENCE_VALUES = new String[] {"TOP", "BOTTOM"}; //$NON-NLS-1$ //$NON-NLS-2$
	private static final int[] RANK_ORDER_MODEL_INT_VALUES = new int[] {TOP, BOTTOM};
	private static final MonotonicIntegerToStringMapping rankOrderPersistor =
		new MonotonicIntegerToStringMapping(RANK_ORDER_PERSISTENCE_VALUES, RANK_ORDER_MODEL_INT_VALUES);
	
	/**
	 * Only COUNT has a persisted form, matching the single rank type that setRankType stores.
	 */
	private static final String[] RANK_TYPE_PERSISTENCE_VALUES = new String[] {"COUNT"}; //$NON-NLS-1$
	private static final int[] RANK_TYPE_MODEL_INT_VALUES = new int[] {COUNT};
	private static final MonotonicIntegerToStringMapping rankTypePersistor =
		new MonotonicIntegerToStringMapping(RANK_TYPE_PERSISTENCE_VALUES, RANK_TYPE_MODEL_INT_VALUES);

	private static final Logger _logger = LogManager.getLogger(DataItemRankFilter.class);



    @Override
    @SASScope
    protected String getDefinitionElementName() {
        // This is the XML element name for the persisted definition, which differs from the class
        // name.
        return "DataItemRelationalRankFilter";
    }
    
    @Override
	@SASScope
	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
		super.writeDefinition(thisElement, writingContext);
		IQModelImplUtilities.setAttr(thisElement, "rankOrder", rankOrderPersistor.stringValue(_rankOrder)); //$NON-NLS-1$
		IQModelImplUtilities.setAttr(thisElement, "rankType", rankTypePersistor.stringValue(_rankType)); //$NON-NLS-1$
		IQModelImplUtilities.setIntAttr(thisElement, "rankValue", _value);		 //$NON-NLS-1$
		// The last argument is the default for this boolean attribute, the same false that both
		// read paths fall back to.
		IQModelImplUtilities.setBooleanAttr(thisElement, "rankIncludeTies", _includeTies, false); //$NON-NLS-1$
	}
	
    @Override
	@SASScope
	public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
		super.consumeAttributes(attrsProvider);
		// A missing or unmapped attribute falls back to TOP, and the same happens for COUNT, 0 and
		// false below.
		_rankOrder = attrsProvider.consumeIntWrittenAsString("rankOrder", rankOrderPersistor, TOP); //$NON-NLS-1$
		_value = attrsProvider.consumeIntAttr("rankValue", 0); //$NON-NLS-1$
		_rankType = attrsProvider.consumeIntWrittenAsString("rankType", rankTypePersistor, COUNT); //$NON-NLS-1$
		_includeTies = attrsProvider.consumeBooleanAttr("rankIncludeTies", false); //$NON-NLS-1$
	}	
	
    @Override
    @SASScope
	protected void readDefinitionV1(Element thisElement, ReadingContext readingContext)
			throws MetadataException {
		super.readDefinitionV1(thisElement, readingContext);
		String rankOrderStr = IQModelImplUtilities.getAttr(thisElement, "rankOrder"); //$NON-NLS-1$
		// The V1 path maps the same attribute strings through the same persistors as
		// consumeAttributes.
		_rankOrder = rankOrderPersistor.intValue(rankOrderStr, TOP);
		String rankTypeStr = IQModelImplUtilities.getAttr(thisElement, "rankType"); //$NON-NLS-1$
		_rankType = rankTypePersistor.intValue(rankTypeStr, COUNT);
		_value = IQModelImplUtilities.getIntAttr(thisElement, "rankValue", 0); //$NON-NLS-1$
		_includeTies = IQModelImplUtilities.getBooleanAttr(thisElement, "rankIncludeTies", false); //$NON-NLS-1$
    }
	
    /**
     * The filter holds only ints and a boolean, so it has no referenced objects to collect or
     * replace.
     */
    @Override
    @SASScope
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
	}

    @Override
    @SASScope
	protected void replaceDirectReferences(Object oldObject, Object newObject) {
	}
	
    /**
     * Generate a string that describes this DataItemRankFilter. 
     * 
     * String includes the definition of this object.
     */
    @Override
    @SASScope
    public String toString(final Locale locale) {
        MessageFormatter message = IQModelImplUtilities.getMessageFormatter(
                "DataItemRankFilterRelational.toString.fmt.txt", //$NON-NLS-1$
                actionTypeMessageFormatter(), 
                _rankOrder, _value, _rankType, _includeTies ? 1 : 0);
        return message.getMessage(locale);
    }

}

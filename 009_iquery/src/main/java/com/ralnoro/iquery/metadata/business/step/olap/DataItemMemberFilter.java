package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ConstantExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A data item member filter describes how to obtain the filtered member values from a user specified list.
 * <p>
 * The member filter type is either LIST or RANGE.
 *
 * @see com.ralnoro.iquery.metadata.business.BusinessModelStep
 * @see com.ralnoro.iquery.metadata.business.ModelVersion
 */
public class DataItemMemberFilter extends BaseFilter implements BusinessModelResourceReferencer
{
	/**
	 * The event names are passed to fireChangeEvent by the setters below. Changing this text
	 * changes the value that listeners receive.
	 */
	public static final String EVENT_MEMBER_FILTER_TYPE_CHANGED = "Member filter type changed";

	public static final String EVENT_MEMBER_NAMES_CHANGED = "Member names changed";

	public static final String EVENT_NEGATION_CHANGED = "The negation attribute has changed";

	// Whether this filter is negated
	private boolean negateThisExpression = false;

	// Holds StringExpressions, ConstantExpressionInterfaces or Prompts
	private List memberNames;

	/**
	 * This is always LIST_MEMBER_FILTER_TYPE or RANGE_MEMBER_FILTER_TYPE. The setter rejects any
	 * other value, and readDefinitionV1 assigns only these two.
	 */
	private int memberFilterType;

	/**
	 * These int values exist only in memory. writeDefinition stores the matching *_STR text instead, so
	 * renumbering them does not change saved XML.
	 */
	public static final int LIST_MEMBER_FILTER_TYPE = 0;
	public static final int RANGE_MEMBER_FILTER_TYPE = 1;

	// Symbolic names for the attribute values.
	private static final String LIST_MEMBER_FILTER_STR = "LIST_MEMBER_FILTER";
	/**
	 * Both strings are persisted in the filterMemberType attribute, and readDefinitionV1 matches them
	 * exactly. Changing either one makes filters saved earlier fail to read.
	 */
	private static final String RANGE_MEMBER_FILTER_STR = "RANGE_MEMBER_FILTER";

	// XML element name
	public static final String ELEMENT_DATA_ITEM_MEMBER_FILTER = "DataItemMemberFilter";

	private static final String ATTR_MEMBER_FILTER_TYPE = "filterMemberType";
	/**
	 * Despite its ATTR prefix, this names the child element that holds the member expressions, not
	 * an attribute.
	 */
	private static final String ATTR_MEMBER_FILTER_LIST = "memberFilterList";
	/**
	 * readDefinitionV1 reads this with a default of false, so a document without the attribute loads as not
	 * negated.
	 */
	private static final String ATTR_NEGATE = "NegativeCompoundStep";

	/**
	 * Default constructor. The member filter type is set to
	 * {@link #LIST_MEMBER_FILTER_TYPE}. The member names are set to an
	 * empty list.
	 */
	public DataItemMemberFilter() {
		// A null array leads to an empty member list. getReasonsUnusable reports that as unusable
		// until names are set.
		this(null, LIST_MEMBER_FILTER_TYPE);
	}


	/**
	 * Constructs a data item member filter and initializes it with
	 * the specified data. Each string is wrapped in a StringExpression.
	 * Use the setMemberNames(List) method to set other kinds of
	 * member expressions.
	 *
	 * @param memberNames An array of strings specifying the
	 * name of the members (either the bounds or discrete values
	 * depending on the member filter type)
	 * @param memberFilterType a constant specifying the filter type. Choose from
	 * LIST_MEMBER_FILTER_TYPE or RANGE_MEMBER_FILTER_TYPE
	 * @exception IllegalArgumentException thrown if member filter type is not one
	 * of LIST_MEMBER_FILTER_TYPE or RANGE_MEMBER_FILTER_TYPE.
	 */
	public DataItemMemberFilter(String[] memberNames, int memberFilterType)
	{
		// The type is validated first, so a bad type throws IllegalArgumentException before any
		// member list is built.
		setMemberFilterType(memberFilterType);


		List memberNameList = new ArrayList();

		// A null array gives an empty list rather than an error. Entries keep the array order,
		// which for RANGE means the bounds stay in the given order.
		if (memberNames != null) {
			for (int idx = 0; idx < memberNames.length; idx++) {
				StringExpression se = new StringExpression();
				se.setText(memberNames[idx]);
				se.setExpressionType(3);
				memberNameList.add(se);
			}
		}
		setMemberNames(memberNameList);
	}


	/**
	 * Sets the member filter type. This value may be any one of the values
	 * defined by the symbolic constants LIST_MEMBER_FILTER_TYPE or RANGE_MEMBER_FILTER_TYPE.
	 * otherwise an IllegalArgumentException is thrown.
	 *
	 * @param memberFilterType a symbolic constant specifying the member filter type as
	 * one of the constants LIST_MEMBER_FILTER_TYPE or RANGE_MEMBER_FILTER_TYPE
	 * @exception IllegalArgumentException thrown if memberFilterType is not one of
	 * LIST_MEMBER_FILTER_TYPE or RANGE_MEMBER_FILTER_TYPE.
	 */
	public void setMemberFilterType(int memberFilterType) {
		// Any other value logs an error and throws, leaving the current type unchanged and firing
		// no event.
		switch (memberFilterType) {
			case LIST_MEMBER_FILTER_TYPE:
			case RANGE_MEMBER_FILTER_TYPE:
				this.memberFilterType = memberFilterType;
				break;
			default:
				Logger.error(IQMetadataResourceBundle.getStringResource("DataItemMemberFilterBadFilter.txt"), this);
				throw new IllegalArgumentException();
		}

		// Fire change event
		fireChangeEvent(EVENT_MEMBER_FILTER_TYPE_CHANGED);
	}


	/**
	 * Returns the member filter type.  This method returns one of the
	 * symbolic constants LIST_MEMBER_FILTER_TYPE or RANGE_MEMBER_FILTER_TYPE.
	 *
	 * @return the member filter type as one of the constants LIST_MEMBER_FILTER_TYPE, or RANGE_MEMBER_FILTER_TYPE
	 */
	public int getMemberFilterType()
	{
		return memberFilterType;
	}

	/**
	 * Returns true if this member filter represents the negation of
	 * the defined filter.
	 * 
	 * @return true if this member filter is negated; false otherwise.
	 */
	public boolean isNegated()
	{
		return negateThisExpression;
	}

	/**
	 * Sets the <code>isNegated</code> attribute on/off. The default is false.
	 * If set to true then this filter represents the <i>negation</i> of the member filter.
	 **/
	public void setIsNegated(boolean isNegated)
	{
		negateThisExpression = isNegated;

		// This fires even when the value is unchanged. readDefinitionV1 also calls this setter, so reading a
		// filter fires the event.
		fireChangeEvent(EVENT_NEGATION_CHANGED);
	}

	/**
	 * Sets the List of StringExpressions, ConstantExpressionInterfaces or Prompts which specify the member names for this filter.
	 *
	 * @param memberNames the list of StringExpressions/ConstantExpressionInterface/Prompt which specify the member names
	 */
	public void setMemberNames(List memberNames) {
		// Every element must be one of these three types. Each Class is loaded on first use and
		// cached in a static field.
		Utils.ensureProperArgumentTypes(memberNames, new Class[]{
			stringExpressionClass != null ? stringExpressionClass : (stringExpressionClass = loadClass("com.ralnoro.iquery.metadata.expr.StringExpression")),
			constantExpressionInterfaceClass != null ? constantExpressionInterfaceClass : (constantExpressionInterfaceClass = loadClass("com.ralnoro.iquery.metadata.expr.ConstantExpressionInterface")),
			promptClass != null ? promptClass : (promptClass = loadClass("com.ralnoro.iquery.metadata.business.Prompt"))
		});
	    // replaceResource and readDefinitionV1 later modify the stored list in place, so the stored list
	    // must be mutable.
	    memberNames = Utils.getGoodInputList(memberNames);

		this.memberNames = memberNames;

		// Fire change event
		fireChangeEvent(EVENT_MEMBER_NAMES_CHANGED);
	}


	/**
	 * Returns a copy of the List of StringExpressions, ConstantExpressionInterfaces or Prompts which specify the member names for this filter.
	 *
	 * @return the List of StringExpressions/ConstantExpressionInterfaces/Prompts which specify the member names for this filter
	 */
	public List getMemberNames() {
		// A copy is returned, so changing it does not alter the filter or fire an event. Changes
		// must go through setMemberNames.
		return new ArrayList(memberNames);
	}


	/**
	 * Adds the member expressions referenced by this filter, in member order.
	 *
	 * @param intoList the list the referenced items are added to
	 */
	@Override
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList)
	{
		// Look for business model resources in each member expression
		Utils.accumulate(intoList, memberNames);
	}

	@Override
	protected void replaceDirectReferences(Object oldObject, Object newObject)
	{
		replaceInList(memberNames, oldObject, newObject);
	}


	/**
	 * Substitutes newResource for oldResource in the member expressions.
	 *
	 * @param oldResource the old business model resource being replaced
	 * @param newResource the new business model resource being used as a replacement
	 * @param businessModel the business model in which the resources reside
	 */
	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel businessModel) throws MetadataException
	{
		// This delegates with isFirstLevel set to true.
		replaceResource(oldResource, newResource, businessModel, true);
	}

	/**
	 * Substitutes newResource for oldResource in the member expressions.
	 *
	 * @param oldResource the old business model resource being replaced
	 * @param newResource the new business model resource being used as a replacement
	 * @param businessModel the business model in which the resources reside
	 * @param isFirstLevel passed on to each single replacement
	 */
	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel businessModel, boolean isFirstLevel)
		throws MetadataException
	{
		// Entries are overwritten in place, so the list size and order are kept. No change event
		// is fired.
		if (memberNames != null) {
			// Handle each resource independently
			for (int idx = 0; idx < memberNames.size(); idx++) {
				// Each entry is cast to ExpressionInterface here, so every stored entry must
				// implement it.
				ExpressionInterface newExpression = (ExpressionInterface) Utils.replaceResource((ExpressionInterface) memberNames.get(idx), oldResource, newResource, businessModel, isFirstLevel);
				memberNames.set(idx, newExpression);
			}
		}
	}

	/**
	 * Returns the reasons why this object is not usable.
	 *
	 * @return a non-null List of Reasons
	 */
	@Override
	protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons) {
		// Reasons from the base class come first. Only an empty member list adds a reason here;
		// the entries themselves are not examined.
		super.accumulateReasonsItemItselfIsUnusable(reasons);

		// If the size of the value list is zero, generate a reason
		if (memberNames.size() == 0) {
			reasons.add(new Reason( 	this,
										2, 63,
										"DataItemMemberFilterEmptyMemberNames.txt", new String[0]));
		}
	}


	@Override
	protected String getDefinitionElementName() {
		return ELEMENT_DATA_ITEM_MEMBER_FILTER;
	}

    /**
     * Adds this DataItemMemberFilter to the input Element.
     *
     * @param dataItemMemberFilter the "DataItemMemberFilter" Element representing this DataItemMemberFilter
     * @param writingContext the context of the model being written
     */
    @Override
    protected void writeDefinition(Element dataItemMemberFilter, WritingContext writingContext)
    	throws MetadataException
    {
    	// Write the base filter element
    	super.writeDefinition(dataItemMemberFilter, writingContext);

		IQModelImplUtilities.setBooleanAttr(dataItemMemberFilter, ATTR_NEGATE, isNegated());

		// Write the filter type attribute
		switch (memberFilterType) {
		case LIST_MEMBER_FILTER_TYPE:
			IQModelImplUtilities.setAttr(dataItemMemberFilter, ATTR_MEMBER_FILTER_TYPE, LIST_MEMBER_FILTER_STR);
			break;
		case RANGE_MEMBER_FILTER_TYPE:
			IQModelImplUtilities.setAttr(dataItemMemberFilter, ATTR_MEMBER_FILTER_TYPE, RANGE_MEMBER_FILTER_STR);
			break;
		default:
			// This is reached only if memberFilterType holds a value that neither the setter nor
			// readDefinitionV1 would store. The write then fails with MetadataException.
			Logger.error(IQMetadataResourceBundle.getStringResource("DataItemMemberFilterBadFilterWrite.txt"), this);
			throw new MetadataException(IQMetadataResourceBundle.getStringResource("DataItemMemberFilterBadFilterWrite.txt"));
		}

		// Write the member names as child expressions
		if (memberNames != null && memberNames.size() > 0) {
			// When the member list is empty, this child element is omitted entirely.
			for (int idx = 0; idx < memberNames.size(); idx++) {
				Object aStringExprOrConstantExpressionInterfaceOrPromptObj = memberNames.get(idx);


				// Only these three kinds are written, as related objects below.
				if (!(aStringExprOrConstantExpressionInterfaceOrPromptObj instanceof StringExpression)
					&& !(aStringExprOrConstantExpressionInterfaceOrPromptObj instanceof ConstantExpressionInterface)
					&& !(aStringExprOrConstantExpressionInterfaceOrPromptObj instanceof Prompt)) {
					// An entry of any other type aborts the whole write with MetadataException.
					Logger.error(IQMetadataResourceBundle.getStringResource("DataItemMemberFilterBadFilter.txt"), this);
					throw new MetadataException(IQMetadataResourceBundle.getStringResource("DataItemMemberFilterBadFilter.txt"));
				}
			}
			writeRelatedObjects(memberNames, dataItemMemberFilter, writingContext, ATTR_MEMBER_FILTER_LIST);
		}
    }

	@Override
	public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException
	{
		super.consumeAttributes(attrsProvider);
		negateThisExpression = attrsProvider.consumeBooleanAttr(ATTR_NEGATE, false);
		String filterAttr = attrsProvider.consumeAttr(ATTR_MEMBER_FILTER_TYPE);
		if (RANGE_MEMBER_FILTER_STR.equals(filterAttr)) {
			memberFilterType = RANGE_MEMBER_FILTER_TYPE;
		} else
		if (LIST_MEMBER_FILTER_STR.equals(filterAttr)) {
			memberFilterType = LIST_MEMBER_FILTER_TYPE;
		} else {
			throw new SAXException(IQMetadataResourceBundle.getStringResource("DataItemMemberFilterBadFilterRead.txt"));
		}
	}

	@Override
	public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException
	{
		super.consumeRelatedObjects(riHolder);
		memberNames = riHolder.consumeObjects(ATTR_MEMBER_FILTER_LIST, ExpressionInterface.class);
		listenTo(memberNames);
	}


    /**
     * Fills this object with the information given in the DataItemMemberFilter Element.
     *
     * @param dataItemMemberFilter the Element which contains this DataItemMemberFilter
     * @param readingContext the context of the model being read
     */
	@Override
	protected void readDefinitionV1(Element dataItemMemberFilter, ReadingContext readingContext)
		throws MetadataException
	{
    	super.readDefinitionV1(dataItemMemberFilter, readingContext);

		// Read the filter type attribute
		String filterAttr = IQModelImplUtilities.getAttr(dataItemMemberFilter, ATTR_MEMBER_FILTER_TYPE);

		// Read the negation attribute
		setIsNegated( IQModelImplUtilities.getBooleanAttr(dataItemMemberFilter, ATTR_NEGATE, false));

		// Negation is applied before the type is checked. On an unknown type, the filter keeps the
		// new negation but its old type and names.
		if (filterAttr.equals(RANGE_MEMBER_FILTER_STR)) {
			// The field is assigned directly, not through setMemberFilterType, so no type-changed
			// event fires while reading.
			memberFilterType = RANGE_MEMBER_FILTER_TYPE;
		} else
		if (filterAttr.equals(LIST_MEMBER_FILTER_STR)) {
			memberFilterType = LIST_MEMBER_FILTER_TYPE;
		} else {
			Logger.error(IQMetadataResourceBundle.getStringResource("DataItemMemberFilterBadFilterRead.txt"), this);
			throw new MetadataException(IQMetadataResourceBundle.getStringResource("DataItemMemberFilterBadFilterRead.txt"));
		}


		// Now grab all the member expressions and add them to the list

		if (memberNames != null) {
			// The list is cleared in place rather than replaced, so the existing list object stays
			// in use.
			memberNames.clear();
		} else {
			memberNames = new ArrayList();
		}

	    List newMemberNamesList = v1_readItemListUnderSubelement(dataItemMemberFilter, readingContext, ATTR_MEMBER_FILTER_LIST, VALID_TYPES_NONCALCULATED_VALUE);

		memberNames.addAll(newMemberNamesList);
		listenTo(memberNames);
	}


	/**
	 * Clones this filter; the member expressions are cloned, resources are shared.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		DataItemMemberFilter clone = (DataItemMemberFilter) super.clone();
		clone.memberNames = cloneReferencedExpressionList(memberNames);
		return clone;
	}

	/**
	 * Returns the string representation of this filter: action type, negation, member filter
	 * type and member names.
	 */
	@Override
	public String toString(Locale locale)
	{
		return IQModelImplUtilities.getMessageFormatter("DataItemMemberFilter.toString.fmt.txt",
		                                                actionTypeMessageFormatter(),
		                                                negateThisExpression ? 1 : 0,
		                                                memberFilterType,
		                                                memberNames).getMessage(locale);
	}

    /**
     * This resolves a class by name. A ClassNotFoundException becomes NoClassDefFoundError, which
     * is unchecked, so the setters that call it need no catch.
     */
    static Class loadClass(String requestedClass) {
        try {
            return Class.forName(requestedClass);
        } catch (ClassNotFoundException e){
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * These caches stay null until a setter first needs them. Access is unsynchronized, so two
     * threads may both load a class; each gets the same Class object.
     */
    static Class stringExpressionClass;

    static Class constantExpressionInterfaceClass;

    static Class promptClass;
}

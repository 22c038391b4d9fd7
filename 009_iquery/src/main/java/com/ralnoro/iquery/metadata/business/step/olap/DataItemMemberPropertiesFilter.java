package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.iquery.util.impl.ListUtils;

import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A data item member property filter compares a member property against right-hand expressions.
 * 
 * @see com.ralnoro.iquery.metadata.business.BusinessModelStep
 * @see com.ralnoro.iquery.metadata.business.ModelVersion
 */
public class DataItemMemberPropertiesFilter extends BaseFilter implements BusinessModelResourceReferencer
{
	public static final String EVENT_MEMBER_PROPERTY_NAME_CHANGED = "Member property name changed";

	public static final String EVENT_RIGHT_EXPRESSION_CHANGED = "Right expression changed";

	public static final String EVENT_COMPARISON_OPERATOR_CHANGED = "Comparison operator changed";

	/**
	 * This is stored as plain text in the memberPropertyName attribute, not as an expression
	 * object.
	 */
	private String memberPropertyNameExpression;
	
	/**
	 * Only setOperator rejects null. readDefinitionV1 assigns this field directly from the persisted form.
	 */
	private ComparisonOperator operator;

	/**
	 * This holds StringExpressions, ConstantExpressionInterfaces or Prompts. The default
	 * constructor leaves it null until setRightExpression or readDefinitionV1 runs.
	 */
	private List rightExpression;

	public static final String ELEMENT_DATA_ITEM_MEMBER_PROPERTIES_FILTER = "DataItemMemberPropertiesFilter";

	/**
	 * The operator and the property name are stored as attributes; the right expressions go in the
	 * child element named below.
	 */
	private static final String ATTR_MEMBER_NAME = "memberPropertyName";
	private static final String ELEMENT_RIGHT_FILTER_EXPRESSION_LIST = "RightFilterExprList";
	private static final String ATTR_FILTER_OPERATOR = "operator";


	/**
	 * Default constructor. No fields are initialized.
	 */
	public DataItemMemberPropertiesFilter() {
	}


	/**
	 * Constructs a data item member property filter and initializes it with the specified data. 
	 * The right expression is wrapped in a StringExpression holding its toString() text.
	 * Use the setRightExpression(List) method to set other kinds of expressions.
	 *
	 * @param memberPropertyNameExpression The expression specifying the name of the member property
	 * @param operator The comparison operator for this filter
	 * @param rightExpression Value to be used in the comparison, or null for none
	 */
	public DataItemMemberPropertiesFilter(String memberPropertyNameExpression, ComparisonOperator operator, Object rightExpression)
	{
		// The setters run in the constructor too, so a null operator throws
		// IllegalArgumentException here.
		setMemberPropertyNameExpression(memberPropertyNameExpression);
		setOperator(operator);

		List memberPropertiesRightList = ListUtils.newList();
		// A null value gives an empty list, which getReasonsUnusable reports. Any other object is
		// kept as its toString text; for example, Integer.valueOf(5) becomes a StringExpression
		// with text "5".
		if (rightExpression != null) {
			StringExpression se = new StringExpression();
			se.setText(rightExpression.toString());
			se.setExpressionType(3);
			memberPropertiesRightList.add(se);
		}

		setRightExpression(memberPropertiesRightList);
	}


	/**
	 * Sets the expression for the name of the member property and generates an event.
	 *
	 * @param memberPropertyNameExpression the expression for the name of the member property
	 */
	public void setMemberPropertyNameExpression(String memberPropertyNameExpression) {
		// There is no validation: any string, null included, is stored and the event fires.
		this.memberPropertyNameExpression = memberPropertyNameExpression;

		// Fire change event
		fireChangeEvent(EVENT_MEMBER_PROPERTY_NAME_CHANGED);
	}


	/**
	 * Returns the name of the member property expression. 
	 *
	 * @return the name of the member property expression
	 */
	public String getmemberPropertyNameExpression() {
		return memberPropertyNameExpression;
	}

	/**
	 * @return the name of the member property the filter compares
	 */
	public String getMemberPropertyName() {
		return memberPropertyNameExpression;
	}
	
	
	/**
	 * Sets the comparison operator.
	 * 
	 * @param operator the comparison operator
	 * 
	 * @exception IllegalArgumentException if the operator is null
	 */
	public void setOperator(ComparisonOperator operator) {
		// The check comes before the assignment, so a rejected call leaves the old operator in
		// place and fires no event.
		if (operator == null) {
			// Get the localized error message string
			String errorMessage = IQMetadataResourceBundle.getStringResource("DataItemMemberPropertiesFilterBadOperator.txt");

			Logger.error(errorMessage, this);
			throw new IllegalArgumentException(errorMessage);
		}

		this.operator = operator;

		// Fire change event
		fireChangeEvent(EVENT_COMPARISON_OPERATOR_CHANGED);
	}


	/**
	 * Returns the comparison operator.
	 * 
	 * @return a ComparisonOperator
	 */
	public ComparisonOperator getOperator() {
		return operator;
	}

	/**
	 * Sets the List of StringExpressions/ConstantExpressionInterface/Prompt objects giving the right parameter expressions for this filter.
	 *
	 * @param rightExpression the List of StringExpressions/ConstantExpressionInterface/Prompt
	 */
	public void setRightExpression(List rightExpression) {
		// The list is normalized first, so the type check runs on the same list that gets stored.
		rightExpression = Utils.getGoodInputList(rightExpression);
		Utils.ensureProperArgumentTypes(rightExpression, new Class[]{
			stringExpressionClass != null ? stringExpressionClass : (stringExpressionClass = loadClass("com.ralnoro.iquery.metadata.expr.StringExpression")),
			constantExpressionInterfaceClass != null ? constantExpressionInterfaceClass : (constantExpressionInterfaceClass = loadClass("com.ralnoro.iquery.metadata.expr.ConstantExpressionInterface")),
			promptClass != null ? promptClass : (promptClass = loadClass("com.ralnoro.iquery.metadata.business.Prompt"))
		});

		this.rightExpression = rightExpression;

		// Fire change event
		fireChangeEvent(EVENT_RIGHT_EXPRESSION_CHANGED);
	}


	/**
	 * Returns a copy of the List of StringExpressions/ConstantExpressionInterface/Prompt objects giving the right parameter expressions for this filter.
	 *
	 * @return the List of StringExpressions/ConstantExpressionInterface/Prompt objects giving the right parameter
	 * expressions for this filter
	 */
	public List getRightExpression() {
		return ListUtils.newList(rightExpression);
	}


	/**
	 * Adds the right expressions referenced by this filter, in list order.
	 *
	 * @param intoList the list the referenced items are added to
	 */
	@Override
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList)
	{
		// Look for resources in each right expression
		Utils.accumulate(intoList, rightExpression);
	}

	@Override
	protected void replaceDirectReferences(Object oldObject, Object newObject)
	{
		replaceInList(rightExpression, oldObject, newObject);
	}


	/**
	 * Substitutes newResource for oldResource in the right expressions.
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
	 * Substitutes newResource for oldResource in the right expressions.
	 *
	 * @param oldResource the old business model resource being replaced
	 * @param newResource the new business model resource being used as a replacement
	 * @param businessModel the business model in which the resources reside
	 * @param isFirstLevel passed on to each single replacement
	 */
	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel businessModel, boolean isFirstLevel)
		throws MetadataException
	{
		if (rightExpression != null) {

			// Entries are overwritten in place, so the list size and order are kept. No change
			// event is fired.
			for (int idx = 0; idx < rightExpression.size(); idx++) {
				ExpressionInterface newExpression = this.singleReplaceResources((ExpressionInterface) rightExpression.get(idx), oldResource, newResource, businessModel, isFirstLevel);
				rightExpression.set(idx, newExpression);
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
		super.accumulateReasonsItemItselfIsUnusable(reasons);

		// The reasons of each right expression are added for every referenced item by the base
		// class, so only the empty list is checked here.
		if (rightExpression == null || rightExpression.size() == 0) {
			reasons.add(new Reason(this, 2, 95, "DataItemMemberPropertiesFilterEmptyRight.txt", new String[0]));
		}
	}


	@Override
	protected String getDefinitionElementName() {
		return ELEMENT_DATA_ITEM_MEMBER_PROPERTIES_FILTER;
	}

    /**
     * Adds this DataItemMemberPropertiesFilter to the input Element.
     *
     * @param dataItemMemberPropertiesFilter the "DataItemMemberPropertiesFilter" Element representing this DataItemMemberPropertiesFilter
     * @param writingContext the context of the model being written
     */
    @Override
    protected void writeDefinition(Element dataItemMemberPropertiesFilter, WritingContext writingContext)
    	throws MetadataException
    {
    	// Write the base filter element
		super.writeDefinition(dataItemMemberPropertiesFilter, writingContext);

		// consumeAttributes passes this persisted text back to ComparisonOperator.consumeValue, so
		// the two must stay in step.
		IQModelImplUtilities.setEnumAttr(dataItemMemberPropertiesFilter, ATTR_FILTER_OPERATOR, operator);

		IQModelImplUtilities.setAttr(dataItemMemberPropertiesFilter, ATTR_MEMBER_NAME, memberPropertyNameExpression);

		// Write the right expressions as child elements if there are any
		if (rightExpression != null && rightExpression.size() > 0) {
			// With no right expressions, this child element is omitted entirely.
			List written = ListUtils.newList();

			for (int idx = 0; idx < rightExpression.size(); idx++) {
				Object aStringExprOrConstantExpressionInterfaceOrPromptObj = rightExpression.get(idx);

				// Entries that are null or not ExpressionInterface are skipped without error. The
				// member filter's writeDefinition throws in the same case instead.
				if (aStringExprOrConstantExpressionInterfaceOrPromptObj != null && (aStringExprOrConstantExpressionInterfaceOrPromptObj instanceof ExpressionInterface)) {
					written.add(aStringExprOrConstantExpressionInterfaceOrPromptObj);
				}
			}
			writeRelatedObjects(written, dataItemMemberPropertiesFilter, writingContext, ELEMENT_RIGHT_FILTER_EXPRESSION_LIST);
		}


    	// This runs on every write, whether or not any right expressions were written.
    	writingContext.adjustModelVersion(ModelVersion.VERSION_913_2);
    }

	@Override
	public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException
	{
		super.consumeAttributes(attrsProvider);
		operator = ComparisonOperator.consumeValue(attrsProvider, ATTR_FILTER_OPERATOR, null);
		memberPropertyNameExpression = attrsProvider.consumeAttr(ATTR_MEMBER_NAME);
	}

	/**
	 * The expression lists are set by consumeRelatedObjects, so it must run even when a side
	 * was written empty.
	 */
	@Override
	protected boolean mustCallConsumeRelatedObjects() {
		return true;
	}

	@Override
	public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException
	{
		super.consumeRelatedObjects(riHolder);
		rightExpression = riHolder.consumeObjects(ELEMENT_RIGHT_FILTER_EXPRESSION_LIST, ExpressionInterface.class);
		listenTo(rightExpression);
	}


    /**
     * Fills this object with the information given in the DataItemMemberPropertiesFilter Element.
     *
     * @param dataItemMemberPropertiesFilter the Element which contains this DataItemMemberPropertiesFilter
     * @param readingContext the context of the model being read
     */
	@Override
	protected void readDefinitionV1(Element dataItemMemberPropertiesFilter, ReadingContext readingContext)
		throws MetadataException
	{
    	super.readDefinitionV1(dataItemMemberPropertiesFilter, readingContext);
    	
    	// The field is assigned directly, bypassing setOperator, so no operator-changed event
    	// fires and there is no null check here.
    	operator = ComparisonOperator.fromPersistentForm(IQModelImplUtilities.getAttr(dataItemMemberPropertiesFilter, ATTR_FILTER_OPERATOR));

		// This goes through the setter, so reading fires the name-changed event.
		this.setMemberPropertyNameExpression(IQModelImplUtilities.getAttr(dataItemMemberPropertiesFilter, ATTR_MEMBER_NAME) );
		
		// Now grab the right expressions and add them to the list

		if (rightExpression != null) {
			// The list is cleared in place when one already exists; otherwise a new list is
			// created.
			rightExpression.clear();
		} else {
			rightExpression = ListUtils.newList();
		}

		List memberPropertyRightExprList = v1_readItemListUnderSubelement(dataItemMemberPropertiesFilter, readingContext, ELEMENT_RIGHT_FILTER_EXPRESSION_LIST, VALID_TYPES_ANY_EXPRESSION);
		
		rightExpression.addAll(memberPropertyRightExprList);
		listenTo(rightExpression);
	}


	/**
	 * Clones this filter; the right expressions are cloned, resources are shared.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		DataItemMemberPropertiesFilter clone = (DataItemMemberPropertiesFilter) super.clone();
		clone.rightExpression = cloneReferencedExpressionList(rightExpression);
		return clone;
	}

	/**
	 * Returns the string representation of this filter: action type, member property name,
	 * operator and right expressions.
	 */
	@Override
	public String toString(Locale locale)
	{
		return IQModelImplUtilities.getMessageFormatter("DataItemMemberPropertiesFilter.toString.fmt.txt",
		                                                actionTypeMessageFormatter(),
		                                                memberPropertyNameExpression,
		                                                operator == null ? null : operator.toString(),
		                                                rightExpression).getMessage(locale);
	}

    /**
     * This resolves a class by name. A ClassNotFoundException becomes NoClassDefFoundError, which
     * is unchecked, so setRightExpression needs no catch.
     */
    static Class loadClass(String requestedClass) {
        try {
            return Class.forName(requestedClass);
        } catch (ClassNotFoundException e){
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * These caches stay null until setRightExpression first needs them. They are separate from the
     * caches in DataItemMemberFilter but resolve the same classes.
     */
    static Class stringExpressionClass;

    static Class constantExpressionInterfaceClass;

    static Class promptClass;

}

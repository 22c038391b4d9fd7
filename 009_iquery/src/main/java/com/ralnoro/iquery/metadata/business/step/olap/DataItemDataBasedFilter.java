/*
 * Holds a comparison filter for an OLAP query step, made of left expressions, an operator and
 * right values, and acts as a business model resource referencer. The left side holds
 * ExpressionInterface entries, the right side StringExpression, ConstantExpressionInterface or
 * Prompt entries, and the operator is limited to six comparisons. The setters validate and fire
 * change events, while the loaders consumeAttributes, consumeRelatedObjects and readDefinitionV1
 * assign the fields directly. writeDefinition stores the operator as an attribute and each
 * non-empty side as a named related-object list, which consumeRelatedObjects reads back under the
 * same names. accumulateReasonsItemItselfIsUnusable flags a filter whose left or right side is
 * empty.
 */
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
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.ConstantExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class DataItemDataBasedFilter
	extends BaseFilter
	implements BusinessModelResourceReferencer {

	public static final String EVENT_LEFT_EXPRESSION_CHANGED =
		"Left expression changed";
	public static final String EVENT_RIGHT_EXPRESSION_CHANGED =
		"Right expression changed";
	public static final String EVENT_COMPARISON_OPERATOR_CHANGED =
		"Comparison operator changed";

	/**
	 * Left side of the comparison; setLeftExpression only accepts ExpressionInterface entries.
	 */
	private List leftExpression;
	private ComparisonOperator operator;
	/**
	 * Right side of the comparison; setRightExpression only accepts StringExpression,
	 * ConstantExpressionInterface or Prompt entries.
	 */
	private List rightExpression;

	public static final String ELEMENT_DATA_ITEM_DATA_BASED_FILTER =
		"DataItemDataBasedFilter";

	private static final String ATTR_LEFT_FILTER_EXPRESSION_LIST =
		"leftFilterExprList";
	/**
	 * This exact string is the persisted element name used by both writeDefinition and readDefinitionV1; altering it
	 * stops earlier written elements from being read.
	 */
	private static final String ATTR_RIGHT_FILTER_EXPRESSION_LIST =
		"rightFitlerExprList";
	private static final String ATTR_FILTER_OPERATOR = "operator";
	
	protected static final String ELEMENT_RESULT_ITEMS = "DataItems";

	public DataItemDataBasedFilter() {
		super();
	}


	/**
	 * Constuctor
	 * @param leftItems - List of metadata item names 
	 * @param op - Comparison Operator
	 * @param value - Right Value (String)
	 */

	public DataItemDataBasedFilter(String[] leftItems, ComparisonOperator op,
		Object value) {
		super();
		leftExpression = new ArrayList();
		
		StringExpression expr;

		// Each name becomes its own StringExpression with that text and expression type 3, in
		// array order; for {"Sales","Cost"} the left side holds two expressions. A null array
		// leaves the left side empty.
		if (leftItems!=null)
		{
			for (int i=0; i<leftItems.length; i++)
			{
				expr = new StringExpression();
				expr.setText(leftItems[i]);
				expr.setExpressionType(3);
				leftExpression.add(expr);	
			}
		}
		
		setLeftExpression(leftExpression);
		setOperator(op);


		List rightEx = new ArrayList();
		// A non-null value becomes one StringExpression holding value.toString(), so the Integer
		// 100 gives text "100". A null value leaves the right side empty, which
		// accumulateReasonsItemItselfIsUnusable later reports.
		if (value != null)
		{
			expr = new StringExpression();
			expr.setText(value.toString());
			expr.setExpressionType(3);
			rightEx.add(expr);
		}
		setRightExpression(rightEx);
	}

	public DataItemDataBasedFilter(List leftList, ComparisonOperator op,
		Object value) {
		super();
		// This empty list is replaced at once by setLeftExpression, which stores the normalised
		// form of leftList.
		leftExpression = new ArrayList();
		setLeftExpression(leftList);
		setOperator(op);

		List rightEx = new ArrayList();
		if (value != null)
		{
			StringExpression expr = new StringExpression();
			expr.setText(value.toString());
			expr.setExpressionType(3);
			rightEx.add(expr);
		}
		setRightExpression(rightEx);
	}
	
	/**
	 * Class objects are resolved by name on first use in the setters and cached in these static
	 * fields for later calls.
	 */
	static Class expressionInterfaceClass,
		stringExpressionClass,
		constantExpressionInterfaceClass,
		promptClass;

	public void setLeftExpression(List leftExpr) {
		// The input is normalised and type-checked before the field is replaced, so the field is
		// assigned and the event fired only after the check returns.
		List leftExpressionNew = Utils.getGoodInputList(leftExpr);
		Class[] legalClasses =
			new Class[] {
				expressionInterfaceClass == null
					? (expressionInterfaceClass =
						classForName("com.ralnoro.iquery.metadata.expr.ExpressionInterface"))
					: expressionInterfaceClass, };
		Utils.ensureProperArgumentTypes(leftExpressionNew, legalClasses);

		this.leftExpression = leftExpressionNew;
		this.fireChangeEvent(EVENT_LEFT_EXPRESSION_CHANGED);
	}

	public List getLeftExpression() {
		// Returns a copy, so edits by the caller neither reach the filter nor fire events; changes
		// must go through setLeftExpression.
		return new ArrayList(leftExpression);
	}

	public void setOperator(ComparisonOperator operator) {
		// Identity checks accept only the six listed operators. Null or any other operator is
		// logged and rejected with IllegalArgumentException, the old operator stays, and no event
		// fires.
		if ((operator != ComparisonOperator.COMPARE_EQ &&
			operator != ComparisonOperator.COMPARE_GE &&
			operator != ComparisonOperator.COMPARE_GT &&
			operator != ComparisonOperator.COMPARE_LE &&
			operator != ComparisonOperator.COMPARE_LT &&
			operator != ComparisonOperator.COMPARE_NEQ)) {
					Logger.error(
				IQMetadataResourceBundle.getStringResource("DataItemDataBasedFilterBadOperator.txt"),this);
				throw new IllegalArgumentException();

		}
		this.operator = operator;
		this.fireChangeEvent(EVENT_COMPARISON_OPERATOR_CHANGED);

	}

	public ComparisonOperator getOperator() {
		return operator;
	}

	/**
	 * The right side may hold StringExpression, ConstantExpressionInterface or Prompt entries;
	 * writeDefinition persists exactly these three kinds.
	 */
	public void setRightExpression(List rightExpr) {
		List rightExpressionNew = Utils.getGoodInputList(rightExpr);
		Class[] legalClasses =
			new Class[] {
				stringExpressionClass == null
					? (stringExpressionClass =
						classForName("com.ralnoro.iquery.metadata.expr.StringExpression"))
					: stringExpressionClass,
				constantExpressionInterfaceClass == null
					? (constantExpressionInterfaceClass =
						classForName("com.ralnoro.iquery.metadata.expr.ConstantExpressionInterface"))
					: constantExpressionInterfaceClass,
				promptClass == null
					? (promptClass =
						classForName("com.ralnoro.iquery.metadata.business.Prompt"))
						: promptClass, };
		// Same ordering as the left side: the type check comes before the assignment and the
		// change event.
		Utils.ensureProperArgumentTypes(rightExpressionNew, legalClasses);
		this.rightExpression = rightExpressionNew;
		this.fireChangeEvent(EVENT_RIGHT_EXPRESSION_CHANGED);
	}

	public List getRightExpression() {
		return new ArrayList(rightExpression);
	}

	@Override
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
		// Left references are accumulated before right ones, so intoList keeps that order.
		Utils.accumulate(intoList, leftExpression);
		Utils.accumulate(intoList, rightExpression);
	}

	@Override
	protected void replaceDirectReferences(Object oldObject, Object newObject) {
		// Both sides are searched, so an object used on either side is replaced.
		replaceInList(leftExpression, oldObject, newObject);
		replaceInList(rightExpression, oldObject, newObject);
	}

	public void replaceResource(
		BusinessModelResource oldResource,
		BusinessModelResource newResource,
		BusinessModel businessModel)
		throws MetadataException
	{
		replaceResource(oldResource, newResource, businessModel, true);
	}

	public void replaceResource(
		BusinessModelResource oldResource,
		BusinessModelResource newResource,
		BusinessModel businessModel,
		boolean fullCheck)
		throws MetadataException
	{
		if (leftExpression != null) {
			Iterator it;
			it = leftExpression.iterator();
			// The index moves in step with the iterator, so each result is set back into its own
			// slot. Set does not change the list's size, so the iteration carries on.
			for (int leftIndex = 0; it.hasNext(); leftIndex++) {
				Object eice = it.next();
				if (eice instanceof ExpressionInterface) {
					ExpressionInterface ei = (ExpressionInterface) eice;
					ei =
						singleReplaceResources(
							ei,
							oldResource,
							newResource,
							businessModel,
							fullCheck);
					leftExpression.set(leftIndex, ei);
				}
			}
		}

		if (rightExpression != null)
		{
			// Right entries are walked by index and each is passed on as an ExpressionInterface;
			// the result is stored at the same position.
			for (int rightIndex = 0; rightIndex < rightExpression.size(); rightIndex++) {
				ExpressionInterface ei = (ExpressionInterface) rightExpression.get(rightIndex);
				ei =
					singleReplaceResources(
						ei,
						oldResource,
						newResource,
						businessModel,
						fullCheck);
				rightExpression.set(rightIndex, ei);
			}
		}
	}

	@Override
	protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons) {
		super.accumulateReasonsItemItselfIsUnusable(reasons);
		List result = reasons;

		// The reasons of the expressions themselves are added for every referenced item by the
		// base class, so only the empty sides are checked here.
		// An empty left side yields its own Reason here; an empty right side yields a separate one
		// below.
		if (leftExpression == null || leftExpression.size() == 0)
			result.add(
				new Reason(
					this,
					2, 61,
					"DataItemDataBasedFilterEmptyLeft.txt",
					new String[0]));

		if (rightExpression == null || rightExpression.size() == 0)
			result.add(
				new Reason(
					this,
					2, 62,
					"DataItemDataBasedFilterEmptyRight.txt",
					new String[0]));
	}

	@Override
	protected String getDefinitionElementName() {
		return ELEMENT_DATA_ITEM_DATA_BASED_FILTER;
	}

	@Override
	protected void writeDefinition(Element intoElement, WritingContext writingContext)
		throws MetadataException {
		super.writeDefinition(intoElement, writingContext);

		// The operator must be set before writing. Its persistent form is the text
		// consumeAttributes later passes to consumeValue.
		IQModelImplUtilities.setEnumAttr(intoElement, ATTR_FILTER_OPERATOR,
			this.operator);

		// Only ExpressionInterface entries of a non-empty left side are written. An empty side
		// writes no list at all, which is why mustCallConsumeRelatedObjects returns true.
		if (leftExpression != null && leftExpression.size() > 0) {
			List written = new ArrayList();
			Iterator it = leftExpression.iterator();
			while (it.hasNext()) {
				Object eice = it.next();
				if (eice instanceof ExpressionInterface) {
					written.add(eice);
				}
			}
			writeRelatedObjects(written, intoElement, writingContext, ATTR_LEFT_FILTER_EXPRESSION_LIST);
		}

		if (rightExpression != null && rightExpression.size() > 0) {
			Iterator it2 = rightExpression.iterator();
			while (it2.hasNext()) {
				Object eice = it2.next();
				// Each entry must be one of the three accepted kinds. Any other entry is logged
				// and throws IllegalArgumentException before the side is written.
				if (!(eice instanceof StringExpression)
					&& !(eice instanceof ConstantExpressionInterface)
					&& !(eice instanceof Prompt))
				{
					Logger.error(
				IQMetadataResourceBundle.getStringResource("DataItemDataBasedFilterBadLeft.txt"),this);
					throw new IllegalArgumentException();
				}
			}
			// Unlike the left side, the right list is written whole, once every entry has passed
			// the check above.
			writeRelatedObjects(rightExpression, intoElement, writingContext, ATTR_RIGHT_FILTER_EXPRESSION_LIST);
		}
	}

	@Override
	public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException {
		super.consumeAttributes(attrsProvider);
		// Assigned directly, so setOperator's six-operator check and its change event do not run
		// on load.
		this.operator = ComparisonOperator.consumeValue(attrsProvider, ATTR_FILTER_OPERATOR, null);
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
	public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
		super.consumeRelatedObjects(riHolder);
		// Both sides are read with ExpressionInterface as the expected class. Listening starts
		// only after both lists are assigned.
		leftExpression = riHolder.consumeObjects(ATTR_LEFT_FILTER_EXPRESSION_LIST, ExpressionInterface.class);
		rightExpression = riHolder.consumeObjects(ATTR_RIGHT_FILTER_EXPRESSION_LIST, ExpressionInterface.class);
		listenTo(leftExpression);
		listenTo(rightExpression);
	}

	@Override
	protected void readDefinitionV1(Element fromElement, ReadingContext readingContext)
		throws MetadataException {

		super.readDefinitionV1(fromElement, readingContext);

		// The older format keeps the operator as a plain attribute text, which fromPersistentForm
		// converts back.
		this.operator =
			ComparisonOperator.fromPersistentForm(
				IQModelImplUtilities.getAttr(fromElement, ATTR_FILTER_OPERATOR));

		// An existing list object is cleared and reused, so a filter read again holds only the
		// items of the latest read.
		if (leftExpression != null)
			leftExpression.clear();
		else
			leftExpression = new ArrayList();
		List kids = v1_readItemListUnderSubelement(fromElement, readingContext, ATTR_LEFT_FILTER_EXPRESSION_LIST, VALID_TYPES_ANY_EXPRESSION);
		leftExpression.addAll(kids);

		if (rightExpression != null)
			rightExpression.clear();
		else
			rightExpression = new ArrayList();
		// The right side is read with VALID_TYPES_NONCALCULATED_VALUE, while the left side uses
		// VALID_TYPES_ANY_EXPRESSION.
		kids = v1_readItemListUnderSubelement(fromElement, readingContext, ATTR_RIGHT_FILTER_EXPRESSION_LIST, VALID_TYPES_NONCALCULATED_VALUE);
		rightExpression.addAll(kids);
		listenTo(leftExpression);
		listenTo(rightExpression);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		DataItemDataBasedFilter clone = (DataItemDataBasedFilter) super.clone();
		// The clone gets its own lists from cloneReferencedExpressionList, so replacing entries in
		// the clone does not change the original's lists.
		clone.leftExpression = cloneReferencedExpressionList(leftExpression);
		clone.rightExpression = cloneReferencedExpressionList(rightExpression);
		return clone;
	}

	/**
	 * Returns the string representation of this filter: action type, left expressions, operator
	 * and right expressions.
	 */
	@Override
	public String toString(Locale locale) {
		// A null operator is passed through as null instead of calling toString on it.
		return IQModelImplUtilities.getMessageFormatter("DataItemDataBasedFilter.toString.fmt.txt",
			actionTypeMessageFormatter(),
			leftExpression,
			operator == null ? null : operator.toString(),
			rightExpression).getMessage(locale);
	}

	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the
	 * setters' class lookups need no try block.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
}

/*
 * Holds a top or bottom rank filter for an OLAP query step: a rank order, a numeric value, a rank
 * type, a tie flag and an optional list of qualifiers the ranking is taken by. The public setters
 * check or normalise their input and fire a change event, and the constructors go through those
 * same setters. Persisting runs through writeDefinition. Loading runs through either
 * consumeAttributes then consumeRelatedObjects, or readDefinitionV1. Those loading paths assign
 * the fields directly, so they skip the setters' checks and events. Resource replacement,
 * reference accumulation and cloning all walk the qualifier list.
 */
package com.ralnoro.iquery.metadata.business.step.olap;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class BusinessQueryRankFilter
	extends BaseFilter {

	public static final String EVENT_BY_RANK_NAMES_CHANGED =
		"By rank names changed";
	public static final String EVENT_BY_RANK_ORDER_CHANGED =
		"By rank order changed";
	public static final String EVENT_BY_RANK_TYPE_CHANGED =
		"By rank type changed";
	public static final String EVENT_VALUE_CHANGED = "Value changed";

	/**
	 * Qualifiers the rank is taken by; setRankQualifiers only accepts ExpressionInterface or
	 * DataItem entries. It stays null when no qualifiers are given, so most methods here check it
	 * for null before use.
	 */
	private List byRankQualifiers;
	/**
	 * Rank threshold; no range is checked anywhere, so zero or negative values are stored as
	 * given.
	 */
	private int value;
	/**
	 * Defaults to false, so constructors that take no tie flag leave ties excluded.
	 */
	private boolean includeTies = false;
	private String rankOrder;
	private String rankType;

	public static final java.lang.String TOP = "Top";
	public static final java.lang.String BOTTOM = "Bottom";
	public static final java.lang.String COUNT = "Count";
	public static final java.lang.String PERCENT = "Percent";
	public static final java.lang.String SUM = "Sum";

	public static final String ELEMENT_BUSINESS_QUERY_RANK_FILTER =
		"BusinessQueryRankFilter";

	private static final String ATTR_RANK_ORDER = "rankOrder";
	private static final String ATTR_RANK_TYPE = "rankType";
	private static final String ATTR_RANK_VALUE = "rankValue";
	private static final String ATTR_RANK_INCLUDE_TIES = "rankIncludeTies";
	private static final String ATTR_RANK_QUALIFIER_BY = "rankQualBy";

	public BusinessQueryRankFilter(
		String rankOrder,
		int value,
		List byRankQualifiers,
		String rankType,
		boolean includeTies)
		{
		// A null list skips the setter and leaves the qualifiers null. The type is set before the
		// order, so an invalid order throws after the type event has already fired.
		if (null != byRankQualifiers)
			setRankQualifiers(byRankQualifiers);

		this.includeTies = includeTies;
		setRankType(rankType);
		setRankOrder(rankOrder);
		setValue(value);
	}

	public BusinessQueryRankFilter() {
		super();
	}

	public BusinessQueryRankFilter(
		String rankOrder,
		int value,
		List byRankQualifiers,
		String rankType)
	{
		if (null != byRankQualifiers)
			setRankQualifiers(byRankQualifiers);
		setRankType(rankType);
		setRankOrder(rankOrder);
		setValue(value);
	}

	public boolean isIncludeTies() {
		return this.includeTies;
	}

	public BusinessQueryRankFilter(String rankOrder, int value) {
		super();
		// Rank type is always COUNT here, and there are no qualifiers; the order keeps its case,
		// so "top" is stored as "top".
		setRankType(COUNT);
		setRankOrder(rankOrder);
		setValue(value);
	}

	public BusinessQueryRankFilter(String rankOrder, int value, boolean includeTies) {
		super();
		setRankType(COUNT);
		this.includeTies = includeTies;
		setRankOrder(rankOrder);
		setValue(value);
	}

	/**
	 * Class objects are resolved by name on first use and cached for later calls; classForName
	 * reports a missing class as NoClassDefFoundError.
	 */
	static Class expressionInterfaceClass,
		dataItemClass;

	public void setRankQualifiers(List rankQualifiers) {
		List byRankQualifiersNew = Utils.getGoodInputList(rankQualifiers);
		Class[] legalClasses =
			new Class[] {
				expressionInterfaceClass == null
					? (expressionInterfaceClass =
						classForName("com.ralnoro.iquery.metadata.expr.ExpressionInterface"))
					: expressionInterfaceClass,
				dataItemClass == null
					? (dataItemClass = classForName("com.ralnoro.iquery.metadata.business.DataItem"))
					: dataItemClass };
		// The type check runs before the field is replaced and before the event fires, so both
		// happen only after it returns.
		Utils.ensureProperArgumentTypes(byRankQualifiersNew, legalClasses);

		this.byRankQualifiers = byRankQualifiersNew;
		this.fireChangeEvent(EVENT_BY_RANK_NAMES_CHANGED);
	}

	@Override
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
		if (byRankQualifiers != null) {
			Utils.accumulate(intoList, byRankQualifiers);
		}
	}

	@Override
	protected void replaceDirectReferences(Object oldObject, Object newObject) {
		replaceInList(byRankQualifiers, oldObject, newObject);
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
		// With no qualifiers there is nothing to replace.
		if (byRankQualifiers == null)
			return;
		Iterator it;
		it = byRankQualifiers.iterator();
		// The index advances with the iterator, so each replaced expression is written back to its
		// own slot. List.set is not a structural change, so the iterator stays usable. Entries
		// that are not expressions are left as they are.
		for (int qualifierIndex = 0; it.hasNext(); qualifierIndex++) {
			Object qualifierObj = it.next();
			if (qualifierObj instanceof ExpressionInterface) {
				ExpressionInterface qualifier = (ExpressionInterface) qualifierObj;
				qualifier =
					singleReplaceResources(
						qualifier,
						oldResource,
						newResource,
						businessModel,
						fullCheck);
				byRankQualifiers.set(qualifierIndex, qualifier);
			}
		}
	}

	public List getRankQualifiers() {
		return byRankQualifiers;
	}

	public void setRankOrder(String rankOrder) {
		// The match is case-insensitive and the string is stored as passed. A null order throws
		// NullPointerException here; any other string is logged and rejected with
		// IllegalArgumentException, and no event fires.
		if (rankOrder.equalsIgnoreCase(BOTTOM) || rankOrder.equalsIgnoreCase(TOP)) {		
			this.rankOrder = rankOrder;
			fireChangeEvent(EVENT_BY_RANK_ORDER_CHANGED);
		} else {
			Logger.error(
				IQMetadataResourceBundle.getStringResource("BusinessQueryBadRankOrder.txt"),this);
			throw new IllegalArgumentException();
		}
	}
	public String getRankOrder() {
		return rankOrder;
	}

	public void setRankType(String rankType) {
		// Unknown types fall back to COUNT instead of failing: "percent" is stored as "percent",
		// while "Avg" is stored as "Count". A null type throws NullPointerException at the first
		// comparison.
		if (!rankType.equalsIgnoreCase(COUNT) &&
			!rankType.equalsIgnoreCase(PERCENT) &&
			!rankType.equalsIgnoreCase(SUM)) {
				rankType = COUNT;
		}
		this.rankType = rankType;
		fireChangeEvent(EVENT_BY_RANK_TYPE_CHANGED);
	}
	public String getRankType() {
		return rankType;
	}

	public void setValue(int value) {
		// No range check; the event fires even when the value is unchanged.
		this.value = value;
		fireChangeEvent(EVENT_VALUE_CHANGED);
	}
	public int getValue() {
		return value;
	}

	@Override
	protected String getDefinitionElementName() {
		return ELEMENT_BUSINESS_QUERY_RANK_FILTER;
	}

	@Override
	protected void writeDefinition(Element intoElement, WritingContext writingContext)
		throws MetadataException
	{
		super.writeDefinition(intoElement, writingContext);

		IQModelImplUtilities.setAttr(
			intoElement,
			ATTR_RANK_ORDER,
			this.rankOrder);
		IQModelImplUtilities.setAttr(
			intoElement,
			ATTR_RANK_TYPE,
			this.rankType);
		IQModelImplUtilities.setIntAttr(
			intoElement,
			ATTR_RANK_VALUE,
			this.value);
		IQModelImplUtilities.setBooleanAttr(
			intoElement,
			ATTR_RANK_INCLUDE_TIES,
			this.includeTies);

		// Only ExpressionInterface entries are written, and an empty or null list writes no
		// sub-element; reading such a filter back yields null qualifiers.
		if (null != byRankQualifiers) {
			if (byRankQualifiers.size() > 0) {
				List written = new ArrayList();
				Iterator it = byRankQualifiers.iterator();
				while (it.hasNext()) {
					Object epxrObj = it.next();
					if (epxrObj instanceof ExpressionInterface) {
						written.add(epxrObj);
					}
				}
				writeRelatedObjects(written, intoElement, writingContext, ATTR_RANK_QUALIFIER_BY);
			}
		}
	}

	@Override
	public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException
	{
		super.consumeAttributes(attrsProvider);
		// Direct assignments skip the setters' checks and events; a missing rankValue reads as 0
		// and a missing tie flag as false.
		this.rankOrder = attrsProvider.consumeAttr(ATTR_RANK_ORDER);
		this.rankType = attrsProvider.consumeAttr(ATTR_RANK_TYPE);
		this.value = attrsProvider.consumeIntAttr(ATTR_RANK_VALUE, 0);
		this.includeTies = attrsProvider.consumeBooleanAttr(ATTR_RANK_INCLUDE_TIES, false);
	}

	@Override
	public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException
	{
		super.consumeRelatedObjects(riHolder);
		List kids = riHolder.consumeObjects(ATTR_RANK_QUALIFIER_BY, ExpressionInterface.class);
		// No rankQualBy sub-element leaves the qualifiers null, as in readDefinitionV1.
		this.byRankQualifiers = kids.isEmpty() ? null : kids;
		listenTo(this.byRankQualifiers);
	}

	@Override
	protected void readDefinitionV1(Element fromElement, ReadingContext readingContext)
		throws MetadataException
	{
		super.readDefinitionV1(fromElement, readingContext);

		// As in consumeAttributes, values are taken as stored, without validation or change
		// events.
		this.rankOrder =
			IQModelImplUtilities.getAttr(
				fromElement,
				ATTR_RANK_ORDER);
		this.rankType =
			IQModelImplUtilities.getAttr(
				fromElement,
				ATTR_RANK_TYPE);
		this.value =
			IQModelImplUtilities.getIntAttr(
				fromElement,
				ATTR_RANK_VALUE,
				0);
		this.includeTies =
			IQModelImplUtilities.getBooleanAttr(
				fromElement,
				ATTR_RANK_INCLUDE_TIES,
				false);

		Element byElem;
		byElem = IQModelImplUtilities.getFirstSubelementNamed(fromElement, ATTR_RANK_QUALIFIER_BY);
		// Without the sub-element the current qualifiers stay untouched. Otherwise an existing
		// list is cleared and reused before the items read are added.
		if (null != byElem) {
			if (null != byRankQualifiers)
				byRankQualifiers.clear();
			else
				byRankQualifiers = new ArrayList();
			List kids = v1_readItemListUnderSubelement(fromElement, readingContext, ATTR_RANK_QUALIFIER_BY, VALID_TYPES_ANY_EXPRESSION);
			byRankQualifiers.addAll(kids);
			listenTo(byRankQualifiers);
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		BusinessQueryRankFilter clone = (BusinessQueryRankFilter) super.clone();
		if (byRankQualifiers != null) {
			// DataItem qualifiers are shared, expressions are cloned.
			List qualifiers = new ArrayList();
			for (int i = 0; i < byRankQualifiers.size(); i++) {
				Object item = byRankQualifiers.get(i);
				qualifiers.add(item instanceof ExpressionInterface ? cloneReferencedExpression((ExpressionInterface) item) : item);
			}
			clone.byRankQualifiers = qualifiers;
		}
		return clone;
	}

	/**
	 * Returns the string representation of this filter: action type, rank order, value, rank
	 * type, qualifiers and whether ties are included.
	 */
	@Override
	public String toString(Locale locale)
	{
		// The tie flag is passed to the formatter as 1 or 0 rather than as a boolean.
		return IQModelImplUtilities.getMessageFormatter("BusinessQueryRankFilter.toString.fmt.txt",
		                                                actionTypeMessageFormatter(),
		                                                rankOrder,
		                                                value,
		                                                rankType,
		                                                byRankQualifiers,
		                                                includeTies ? 1 : 0).getMessage(locale);
	}

	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so it can
	 * be called inside the field initialiser expressions.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
}

package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.CopyFromInterface;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.FolderItem;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/** Implements a FilterItem
  *
  * @see com.ralnoro.iquery.metadata.business.FilterItem
  */

public class FilterItemImpl extends AbstractLocalizableBusinessModelObject implements FilterItem, FolderItem, CopyFromInterface
{
	/**
	 * For the reader, which fills the item from its element.
	 */
	FilterItemImpl()
	{
	}

	FilterItemImpl(AbstractBusinessModel model) throws MetadataException
	{
		super(model);
	}

	protected String getDefaultIDPrefix() { return "FII_"; }
	
	/**
	 * Unresolved items skip these checks. A resolved item with no expression gets its own reason;
	 * otherwise the reasons come from the expression.
	 */
	@Override
	protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons)
	{
		super.accumulateReasonsItemItselfIsUnusable(reasons);

		if (!isUnresolved()) {
			if (condExpr == null) {
				reasons.add
					( new Reason
					( this
					, 2
					, 16
					, "FilterItemNoExpression.fmt.txt"
					, getIdentityString()));
			} else {
				addReasonsForReferencedObject(reasons, condExpr);
			}
		}
	}

	public void replaceResource(	BusinessModelResource curObject, 
									BusinessModelResource replObject,
									BusinessModel bm ) throws MetadataException {
	  replaceResource(curObject, replObject, bm, true);
	}	

	/**
	 * The listener moves and the change event fires only when the replacement returns a different
	 * expression object.
	 */
	public void replaceResource(	BusinessModelResource curObject, 
									BusinessModelResource replObject,
									BusinessModel bm,
									boolean retainColumns ) throws MetadataException {
		readOnlyCheck();
		ExpressionInterface oldCond = condExpr;
		condExpr = (ExpressionInterface)Utils.replaceResource
			(oldCond, curObject, replObject, bm, retainColumns);
		if (oldCond != condExpr) {
			oldCond.removeListener(this);
			condExpr.addListener(this);
			fireChangeEvent("The filters's expression changed.");
		}
	}

	/**
	 * Return the expression for this filter item, if any
	 * @return	An expression for this item, or null. */
	public ExpressionInterface getExpression()
	{
		return condExpr;
	}

	/** Set an expression for this filter item.
	  * @param expr The expression to use
	*/
	public void setExpression(ExpressionInterface expr) throws MetadataException
	{
		readOnlyCheck();
		changeableCheck();
		ExpressionInterface oldCond = condExpr;
		condExpr = expr;
		if (oldCond != null) { oldCond.removeListener(this); }
		if (expr != null) { expr.addListener(this); }
		fireChangeEvent("The filters's expression changed.");
	}

	/**
	  *  The expression is the only item the filter references directly.
	*/
	@Override
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList)
	{
		if (condExpr != null) {
			intoList.add(condExpr);
		}
	}

	@Override
	protected void replaceDirectReferences(Object oldObject, Object newObject)
	{
		condExpr = replace(condExpr, (ExpressionInterface) oldObject, (ExpressionInterface) newObject);
	}

	/**
	 * Get the list of Prompts used by this filter item's expression.
	 * @param options	One or more of the option flags.
	 * @see com.ralnoro.iquery.metadata.business.IQElementInfo
	 * @return The list of Prompts that this filter item uses. */
	public List getPrompts(int options)
	{
		List prompts = new ArrayList();
		ExpressionInterface f = getExpression();
		if (f != null) {
			prompts.addAll(f.getResources
						   (promptClass==null?(promptClass=loadClass("com.ralnoro.iquery.metadata.business.Prompt")):promptClass, options)); }
		return prompts;
	}
	static Class promptClass;

	/**
	 * Get the list of DataItems used by this filter item's expression.
	 * @param options	One or more of the option flags.
	 * @see com.ralnoro.iquery.metadata.business.IQElementInfo
	 * @return The list of DataItems that this filter item uses. */
	public List getDataItems(int options)
	{
		List items = new ArrayList();
		ExpressionInterface f = getExpression();
		if (f != null) {
			items.addAll(f.getResources(dataItemClass==null?
										(dataItemClass=loadClass("com.ralnoro.iquery.metadata.business.DataItem")):dataItemClass, options)); }	
		return items;
	}
	static Class dataItemClass;

	/**
	 * @return the queries that this filter's expression compares with (item IN (subquery) and the
	 *         like), each once.
	 */
	public List getImmediateSubqueries()
	{
		return CompoundFilterImpl.getSubqueriesOfExpressions(this);
	}

	// Localization Interface
	@Override
	public PropertyList getLocalizableProperties(Locale locale) throws MetadataException
	{
		return newLocalizableProperties(locale, this);
	}

	@Override
	public void setLocalizableProperties(Locale locale, PropertyMap map) throws MetadataException
	{
		setLocalizableProperties(locale, this, map);
	}

	/** The stored keys are read back under "FilterItems", e.g. "FilterItems.East.Label". */
	@Override
	public String getLocalizationPrependKey()
	{
		return AbstractBusinessModel.LOCALIZATION_KEY_NESTED_FILTER_ITEMS;
	}

	@Override
	protected String getDefinitionElementName() { return ELEMENT_FILTER_ITEM; }

	@Override
	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException
	{
		super.writeDefinition(thisElement, writingContext);
		writeRelatedObject(condExpr, thisElement, writingContext, ELEMENT_EXPR);
	}

	@Override
	public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException
	{
		super.consumeRelatedObjects(riHolder);
		condExpr = (ExpressionInterface) riHolder.consumeObject(ELEMENT_EXPR);
	}

	@Override
	protected void readDefinitionV1(Element xmlNode, ReadingContext readingContext) throws MetadataException
	{
		super.readDefinitionV1(xmlNode, readingContext);
		condExpr = (ExpressionInterface) v1_readItemUnderSubelement(xmlNode, readingContext, ELEMENT_EXPR,
				VALID_TYPES_ANY_EXPRESSION);
	}

	public Object clone() throws CloneNotSupportedException
	{
		FilterItemImpl cl = (FilterItemImpl)super.clone();
		if ( (condExpr != null) && !(condExpr instanceof BusinessModelResource) ) {
			ExpressionInterface condClone = (ExpressionInterface)condExpr.clone();
			try {
				cl.setExpression(condClone);
			} catch (MetadataException me) {
				String cause = me.getCause()==null?
					me.getMessage()==null?me.toString():me.getMessage() :
					me.getCause().getMessage()==null?me.getCause().toString():me.getCause().getMessage();	            
				CloneNotSupportedException ce = new CloneNotSupportedException(cause);
				ce.initCause(me);
				throw ce;
			}
		}
		return cl;
	}

	public void copyFrom(Object obj) throws MetadataException
	{
		_copyFrom(obj);
	}

	private static final String	ELEMENT_EXPR		= "Expr";
	public static final String	ELEMENT_FILTER_ITEM		= "Filter";
	public static final String	ELEMENT_FILTER_ITEM_USE = "FilterUse";

	private ExpressionInterface condExpr;

	/**
	 * A missing class becomes an Error, so callers declare no checked exception.
	 */
	static Class loadClass(String name)
	{
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException cnf) {
			throw new NoClassDefFoundError(cnf.getMessage());
		}
	}
}

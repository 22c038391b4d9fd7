package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceList;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.FolderItem;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.impl.ExpressionPersistence03;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;
import com.ralnoro.iquery.metadata.impl.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/** Implements a FilterItem
  *
  * @see com.ralnoro.iquery.metadata.business.FilterItem
  */

public class FilterItemImpl extends BusinessModelObjectImpl implements FilterItem, FolderItem
{
	FilterItemImpl(BusinessModelImpl model) throws MetadataException
	{
		super(model);
	}

	FilterItemImpl(BusinessModelImpl model, String name, String description, String id)
	{
		super(model, name, description, id);
	}

	protected String getDefaultIDPrefix() { return "FII_"; }
	
	/**
	 * Unresolved items skip these checks. A resolved item with no expression gets its own reason;
	 * otherwise the reasons come from the expression.
	 */
	public List getReasonsUnusable()
	{
		List reasons = super.getReasonsUnusable();

		if (!isUnresolved()) {
			if (condExpr == null) {
				reasons.add
					( new Reason
					( this
					, 2
					, 16
					, "FilterItemNoExpression.fmt.txt"
					, new String[] { getIdentityString() }));
			} else {
				addReasonsForReferencedObject(reasons, condExpr);
			}
		}

		return reasons;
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
		// Remove must come before add: when expr is the current expression, the reverse order
		// would leave this item unregistered. The event fires even if the same expression is set
		// again, and null clears the expression.
		readOnlyCheck();
		ExpressionInterface oldCond = condExpr;
		condExpr = expr;

		if (oldCond != null) { oldCond.removeListener(this); }
		if (expr != null) { expr.addListener(this); }
		fireChangeEvent("The filters's expression changed.");
	}



	public List getResources(Class category, int flags)
	{
		category = Utils.verifyResourceClass(category);
		List resList = new ArrayList();
		Utils.addResource(resList, condExpr, category, flags);
		return resList;
	}


	/**
	  *  Returns a list containing all of the Business Model Resources directly
	  *  referenced by the receiver.
	*/
	public List getDirectlyReferencedItems()
	{
		List result = IQObjectConvenience.newList();
		Utils.accumulate(result, condExpr);
		return result;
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
			// The Prompt class is loaded by name on first use and cached in the static field.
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
			// The DataItem class is loaded by name on first use and cached, as for prompts.
			items.addAll(f.getResources(dataItemClass==null?
										(dataItemClass=loadClass("com.ralnoro.iquery.metadata.business.DataItem")):dataItemClass, options)); }	
		return items;
	}
	static Class dataItemClass;



	protected String getWriteElementName() { return ELEMENT_FILTER_ITEM; }

	protected String getWriteUseElementName() { return ELEMENT_FILTER_ITEM_USE; }

	public Element write(	Element xmlNode, 
							BusinessModelResourceList bmList ) throws MetadataException
	{
		// Common attributes are written first. The Expr subelement is always appended, even when
		// there is no expression.
		xmlNode = super.write(xmlNode, bmList);  
		BusinessModelImpl bm = getModel();
		Element curEl = IQObjectConvenience.newSubelement(xmlNode, ELEMENT_EXPR);
		new ExpressionPersistence03(bm).writeExpr(condExpr, curEl, bmList);
		return xmlNode;
	}


	public void read(	Element xmlNode, 
						Map idMap ) throws MetadataException
	{
		// Clears earlier state before reading, so nothing from a previous read survives.
		reinit();
		super.read(xmlNode, idMap);

		BusinessModelImpl bm = getModel();
		Element condEl = IQObjectConvenience.getFirstSubelementNamed(xmlNode, ELEMENT_EXPR);
		List condEls = IQObjectConvenience.getSubelements(condEl);
		
		// Only exactly one child under Expr yields an expression. None or several leave the item
		// without one.
		if (condEls.size() == 1) {
			condExpr = new ExpressionPersistence03(bm).read((Element)condEls.get(0), idMap);
			condExpr.addListener(this);
		} else {
			condExpr = null;
		}
	}



	public Object clone() throws CloneNotSupportedException
	{
		FilterItemImpl cl = (FilterItemImpl)super.clone();
	
		// Expressions that are themselves model resources stay shared with the original. Others
		// are deep-copied so the clone registers its own listener on its own copy.
		if ( (condExpr != null) && !(condExpr instanceof BusinessModelResource) ) {
			ExpressionInterface condClone = (ExpressionInterface)condExpr.clone();
			try {
				cl.setExpression(condClone);
			} catch (MetadataException me) {
				// The message is taken from the cause if there is one, then from this exception.
				// Each falls back to toString when its message is null. The original stays
				// attached as the cause.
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

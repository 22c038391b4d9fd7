package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;

import java.util.List;

/**
 * Abstract class to capture some of the common threads between business tables
 * and business model folders so we don't need to have repeat code.
 */
public abstract class AbstractBusinessModelItem extends IQObjectConvenience {

/**
	 * Returns a list of BusinessModel objects consisting of all directly
	 * referenced items, referenced by the implementer. These additional items
	 * are considered to be part of the implementer, when the implementer is
	 * repackaged or otherwise copied. If the implementer only makes use of
	 * standard metadata objects, then an empty list would be returned, as all
	 * of the items referenced by the querySubject would be considered stand
	 * alone objects, which might remain behind when the business model is
	 * repackaged.
	 * 
	 * @return A list containing any items directly referenced by this item.
	 */
	abstract public List getDirectlyReferencedItems();
}

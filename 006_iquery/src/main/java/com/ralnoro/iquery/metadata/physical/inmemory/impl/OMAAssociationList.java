package com.ralnoro.iquery.metadata.physical.inmemory.impl;

import com.ralnoro.metadata.remote.AssociationList;

/**
 * An association list made in memory, held by no repository object.
 */
public class OMAAssociationList extends AssociationList
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param associationName the name of the association the list fills, e.g. "ServiceTypes"
	 */
	public OMAAssociationList(String associationName)
	{
		super(null, associationName, false, 0, null);
	}
}

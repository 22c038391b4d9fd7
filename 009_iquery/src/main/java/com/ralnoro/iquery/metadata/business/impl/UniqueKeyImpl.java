package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.UniqueKey;

import java.util.List;

/**
 * A unique key, possibly primary, together with the foreign keys that refer to it.
 *
 */
public class UniqueKeyImpl extends KeyImpl implements UniqueKey {

	/**
	 * The physical key this business key wraps.
	 */
	private com.ralnoro.iquery.metadata.physical.UniqueKey uniqueKey;
	
	/**
	 * Stored and returned as the same list the constructor received.
	 */
	private List foreignKeys;

	// isPrimary is for the unique key, not for its foreign keys.
	
	private boolean isPrimary;
	
	/**
	 * Leaves the underlying key and the foreign keys null and isPrimary false.
	 */
	public UniqueKeyImpl()	{
		super();
	}
	
	public UniqueKeyImpl( com.ralnoro.iquery.metadata.physical.UniqueKey uniqueKey,
						  DataSourceTable dst,
						  List columns,
						  List foreignKeys,
						  boolean isPrimary)	{
		super( dst, columns);
		this.uniqueKey = uniqueKey;
		this.foreignKeys = foreignKeys;
		this.isPrimary = isPrimary;
	}
	
	public List getForeignKeys() {
		
		return foreignKeys;
	}
	
	public boolean isPrimary() {
	
		return isPrimary;
	}
	
	public com.ralnoro.iquery.metadata.physical.UniqueKey getUnderlyingKey() {
		
		return uniqueKey;
	}
}

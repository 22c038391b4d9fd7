package com.ralnoro.iquery.metadata.business;

import com.ralnoro.codepolicy.SASScope;

import java.util.List;

/**
 * This represents a business key in the Model.
 * 
 */
@SASScope
public interface Key {
	/**
	 * Get the data source table associated with this business key.
	 * @return The {@link DataSourceTable} associated with this business key.
	 */
	public DataSourceTable getTable();
	/**
	 * Gets the qualified columns associated with this business key.
	 * 
	 * @return List of qualified columns.
	 */
	public List<QualifiedColumn> getQualifiedColumns();
	
}

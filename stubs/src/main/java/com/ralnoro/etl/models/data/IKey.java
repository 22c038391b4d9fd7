/* Stand-in for the ETL model layer's IKey: a unique or primary key of a table (see README, "Stand-ins"). */
package com.ralnoro.etl.models.data;

import com.ralnoro.etl.models.IComplexPersistableObject;

import java.util.List;

/**
 * A key: its columns and whether it is the primary key.
 */
public interface IKey extends IComplexPersistableObject
{
	void setPrimary(boolean b);

	/** @return the key's columns (IColumn), a live list. */
	List getColumnsList();
}

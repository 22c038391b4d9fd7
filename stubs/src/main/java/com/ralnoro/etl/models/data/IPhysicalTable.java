/* Stand-in for the ETL model layer's IPhysicalTable: a physical table with its columns, keys and library (see README, "Stand-ins"). */
package com.ralnoro.etl.models.data;

import com.ralnoro.etl.models.IComplexPersistableObject;

import java.util.List;

/**
 * A physical table.
 */
public interface IPhysicalTable extends IComplexPersistableObject
{
	void setSASTableName(String name);

	void setView(boolean b);

	void setCaseSensitive(boolean b);

	void setSpecialCharacters(boolean b);

	void setLibrary(ILibrary library);

	/** @return the keys (IKey), a live list. */
	List getKeysList();
}

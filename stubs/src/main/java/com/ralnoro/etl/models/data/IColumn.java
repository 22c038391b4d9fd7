/* Stand-in for the ETL model layer's IColumn: a column of a table (see README, "Stand-ins"). */
package com.ralnoro.etl.models.data;

import com.ralnoro.etl.models.IComplexPersistableObject;

/**
 * A column. Type 0 is character, 1 numeric.
 */
public interface IColumn extends IComplexPersistableObject
{
	void setLength(int length);

	void setType(int type);

	void setNullable(boolean b);

	void setFormat(String format);

	void setInformat(String informat);

	/** Links the column to the metadata object of the id (a PropertySet), under the name. */
	void setUserProperty(String name, String id);

	/** Makes the column one of the table's columns (and no longer one of its former table's). */
	void setTable(IPhysicalTable table);
}

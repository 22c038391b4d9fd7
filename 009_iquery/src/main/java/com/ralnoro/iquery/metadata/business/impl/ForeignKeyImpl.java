package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.ForeignKey;
import com.ralnoro.iquery.metadata.business.UniqueKey;

import java.util.List;

/**
 * Represents one of the foreign keys tied to a datasource table.  This foreign key is 
 * just a subclass of {@link KeyImpl} with some additional attributes.
 */
public class ForeignKeyImpl extends KeyImpl 
                         implements  ForeignKey 
{
	
	/**
	 * fk and columnPairs are set only by the four-argument constructor. uk stays null until
	 * setUniqueKey is called.
	 */
	private com.ralnoro.iquery.metadata.physical.ForeignKey fk;
	private UniqueKey uk;
	private List columnPairs;
	
	
	
	/**
	 * Leaves fk, uk and columnPairs null.
	 */
	ForeignKeyImpl() 
		{			
			super();
		}
	
	
	/**
	 * Creates a foreign key from a foreignKey instance.
	 * @param foreignKey the underlying foreign key from where the new UI 
	 *                   foreign key will be generated.
	 * @param dst the data source table to where the new foreign key will belong to.
	 * @param columns the columns to where the new foreign key will link to.
	 * @param columnPairs the list of column pairs making up this foreign key.  Column
	 *                    pairs contains a referencing column and the referenced column 
	 *                    making up the foreign key mapping to a referenced table. 
	 */
	public ForeignKeyImpl( com.ralnoro.iquery.metadata.physical.ForeignKey foreignKey, DataSourceTable dst, List columns, List columnPairs ) 
		{
			super(dst, columns);
			fk = foreignKey;
			// The list is stored as passed, and getColumnPairs returns that same list.
			this.columnPairs = columnPairs;
		}
	
	
	public void setUniqueKey(UniqueKey key) {
		uk = key;
	}
	

	public UniqueKey getUniqueKey() {
		return uk;
	}

	
	/**
	 * @return the fk
	 */
	public com.ralnoro.iquery.metadata.physical.ForeignKey getUnderlyingKey() {
		return fk;
	}


	/**
	 * @return the columnPairs
	 */
	public List getColumnPairs() {
		return columnPairs;
	}

}

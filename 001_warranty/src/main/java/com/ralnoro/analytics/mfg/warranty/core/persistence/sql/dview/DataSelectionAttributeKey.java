/*
 * Identifies a data selection by data type, the data type's data source and three option flags, so
 * that it can serve as a lookup key. equals and hashCode compare the data type id and data source
 * id rather than the DataType object, so keys built from different DataType instances with the
 * same ids match. There are no setters, so a key's fields stay as constructed.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataType;

import java.io.Serializable;

public class DataSelectionAttributeKey implements Serializable {
	private static final long serialVersionUID = 16576L;
	private DataType _dataType;	
	private boolean _onlyThoseWithLookupTable;
	private boolean _includeDefaultValues;
	private boolean _forAdminWorkspace;
	
	public DataSelectionAttributeKey(DataType dType, boolean onlyThoseLookupTable, boolean includeDefaultValues,
			boolean forAdminWorkspace) {
		_dataType = dType;
		_onlyThoseWithLookupTable = onlyThoseLookupTable;
		_includeDefaultValues = includeDefaultValues;
		_forAdminWorkspace = forAdminWorkspace;
	}
	
	public DataSelectionAttributeKey(DataType dType) {
		// Builds a key with all three flags false.
		this(dType, false, false, false);
	}	
	
	public DataType getDataType() {
		return _dataType;
	}
	
	public ID getDataTypeId() {
		return _dataType.getId();
	}
	
	public ID getDataSourceId() {
		// Resolves the data source through the data type on each call; the data type and its data
		// source must be non-null, as hashCode and equals also require.
		return _dataType.getDataSource().getId();
	}
	
	public boolean onlyThoseWithLookupTable() {
		return _onlyThoseWithLookupTable;
	}
	
	public boolean includeDefaultValues() {
		return _includeDefaultValues;
	}
	
	public boolean forAdminWorkspace() {
		return _forAdminWorkspace;
	}
	
	/**
     * 
     * @return hash code of keyed object.
     */
    @Override
    public int hashCode() {  	
    	ID dataTypeId = _dataType.getId();
    	ID dsId = _dataType.getDataSource().getId();
    	// Each flag adds 0 or 1 to the sum, so keys that differ only in which single flag is set,
    	// such as lookup-only versus admin-only, share a hash; equals still tells them apart.
    	int hash = _onlyThoseWithLookupTable ? 1: 0;
    	int hash2 = _includeDefaultValues ? 1: 0;
    	int hash3 = _forAdminWorkspace ? 1: 0;
    	int hashCode = dataTypeId.hashCode() + dsId.hashCode() + hash + hash2 + hash3;
    	return hashCode;
    }
    
  
    @Override
    public boolean equals(Object another) {   	    	    	
    	boolean result = false;
    	
    	if( another instanceof DataSelectionAttributeKey ) {
    		// Note that if same keyed object, all fields should be same
    		DataSelectionAttributeKey otherOne = (DataSelectionAttributeKey)another;
    		
    		ID dataTypeId = _dataType.getId();
    		boolean areDataTypeIdsEqual = dataTypeId.equals(otherOne._dataType.getId());
    		ID dsId = _dataType.getDataSource().getId();
    		boolean areDatasourceIdsEqual = dsId.equals(otherOne._dataType.getDataSource().getId());    	
    		
    		result = (areDataTypeIdsEqual && 
    				areDatasourceIdsEqual &&
    				(_onlyThoseWithLookupTable == otherOne._onlyThoseWithLookupTable) && 
    				(_includeDefaultValues == otherOne._includeDefaultValues) && 
    				(_forAdminWorkspace == otherOne._forAdminWorkspace) );
                    
    	}
    	
    	return result;
    }

}

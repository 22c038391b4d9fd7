/*
 * Describes one column of a table built in memory, carrying DBMS and SAS name, type, length and
 * format values plus key flags. writeDefinition adds the column to a BusinessModelResourceList and
 * writes its attributes under an "IR"-prefixed id. writeUse then writes only a reference that
 * repeats that id, so the definition must be written before any use. read restores the attributes
 * that writeDefinition writes, and getExpressionType turns the stored types into an expression
 * type.
 */
package com.ralnoro.iquery.metadata.physical.inmemory;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceList;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class InMemoryColumn extends InMemoryResourceImpl implements Column {

    /**
     * Set only by setOwningTable; neither writeDefinition nor read touches it.
     */
    private Table _owningTable = null;
    private String _dbmsString = null;
    private int _dbmsType = 0;
    private int _dbmsLength = 0;
    private String _sasName = null;
    private String _sasType = null;
    private int _sasLength = 0;
    private String _sasFormat = null;
    /**
     * The four key flags start false and change only through their setters; writeDefinition and
     * read leave them out.
     */
    private boolean _isPrimaryKey;
    private boolean _isUniqueKey;
    private boolean _isForeignKey;
    private boolean _isIndex;

    /*package*/ InMemoryColumn() throws MetadataException {
        super();
    }

    /**
     * Returns the same instance, like the superclass, so a caller that changes its "copy" changes
     * the original.
     */
    public Object clone() throws CloneNotSupportedException {
        return this;
    }
    public static final String ELEMENT_WRITE = "InMemoryColumn";	
    protected String getWriteElementName() {return ELEMENT_WRITE; }

    public boolean isUnresolved() { return false; }

    //////////////////////////////////////////////////////////////////////////

    public static final String ATTR_PRID = "prid";
    public static final String ATTR_TABLE_ID = "tableId";
    public static final String ATTR_DBMS_NAME = "dbmsName";
    public static final String ATTR_DBMS_TYPE = "dbmsType";
	public static final String ATTR_DBMS_LENGTH = "dbmsLength";
	public static final String ATTR_SAS_TYPE = "sasType";	
	public static final String ATTR_SAS_NAME = "sasName";
	public static final String ATTR_SAS_LENGTH = "sasLength";	
	public static final String ATTR_SAS_FORMAT = "sasFormat";
	public static final String INMEMORY_RESOURCE_ID_PREFIX = "IR";
	public static final String ELEMENT_REPOS_OBJECT_USE = "ReposObjUse";

	/**
	 * The index that resources.add returns becomes the id, so a column stored at index 4 is
	 * written with prid "IR4". DBMS and SAS lengths and the DBMS type are written as integers, the
	 * rest as strings.
	 */
	public Element writeDefinition(Element parentElement, BusinessModelResourceList resources) throws MetadataException {
		Element columnElement = IQObjectConvenience.newSubelement(parentElement, ELEMENT_WRITE);
		int ix = resources.add(this);
		IQObjectConvenience.setAttr(columnElement, ATTR_PRID, INMEMORY_RESOURCE_ID_PREFIX+ix);
		IQObjectConvenience.setAttr(columnElement, ATTR_LABEL, getLabel());
		IQObjectConvenience.setAttr(columnElement, ATTR_DESCRIPTION, getDescription());
		IQObjectConvenience.setAttr(columnElement, ATTR_DBMS_NAME, getDbmsName());
		IQObjectConvenience.setIntAttr(columnElement, ATTR_DBMS_TYPE, getDbmsType());
		IQObjectConvenience.setIntAttr(columnElement, ATTR_DBMS_LENGTH, getDbmsLength());
		IQObjectConvenience.setAttr(columnElement, ATTR_SAS_NAME, getSasName());
		IQObjectConvenience.setAttr(columnElement, ATTR_SAS_TYPE, getSasType());
		IQObjectConvenience.setIntAttr(columnElement, ATTR_SAS_LENGTH, getSasLength());
		IQObjectConvenience.setAttr(columnElement, ATTR_SAS_FORMAT, getSasFormat());
		// Passes VERSION_913_2 to the resource list after each column definition, so a model
		// holding such a column is adjusted to that version.
		resources.adjustModelVersion(ModelVersion.VERSION_913_2);
		return columnElement;
	}
	
	public Element writeUse(Element parentElement, BusinessModelResourceList resources) throws MetadataException {
		Element resourceUse = IQObjectConvenience.newSubelement(parentElement, ELEMENT_REPOS_OBJECT_USE);
		// Looks the column up instead of adding it, so the id matches the one writeDefinition gave
		// only if the definition went into the same list first.
		int ix = resources.indexOf(this);
		IQObjectConvenience.setAttr(resourceUse, ATTR_PRID, INMEMORY_RESOURCE_ID_PREFIX+ix);
		return resourceUse;
	}
	
        
	/**
	 * Writes no element and returns null, so callers get no external reference element for a
	 * column.
	 */
	public Element writeExternalReference(Element parentElement, BusinessModelResourceList resources) throws MetadataException {
	    return null;
	}

	/**
	 * Runs the superclass read first, then reads the column's own attributes. A missing integer
	 * attribute falls back to 0, the same value a fresh column holds.
	 */
	public void read(Element columnElement, Map resourceMap) throws MetadataException {
		super.read(columnElement, resourceMap);
        _dbmsString = IQObjectConvenience.getAttr(columnElement, ATTR_DBMS_NAME);
        _dbmsType = IQObjectConvenience.getIntAttr(columnElement, ATTR_DBMS_TYPE, 0);
		_dbmsLength = IQObjectConvenience.getIntAttr(columnElement, ATTR_DBMS_LENGTH, 0);
		_sasName = IQObjectConvenience.getAttr(columnElement, ATTR_SAS_NAME);
		_sasType = IQObjectConvenience.getAttr(columnElement, ATTR_SAS_TYPE);
		_sasLength = IQObjectConvenience.getIntAttr(columnElement, ATTR_SAS_LENGTH, 0);
		_sasFormat = IQObjectConvenience.getAttr(columnElement, ATTR_SAS_FORMAT);
	}
	
//	 getters ...
	public Table getOwningTable() throws MetadataException{
		return _owningTable;
	}
	public String getDbmsName() throws MetadataException {
		return _dbmsString;
	}
	public int getDbmsType() throws MetadataException {
		return _dbmsType;
	}
	public int getDbmsLength() throws MetadataException {
		return _dbmsLength;
	}
	public String getSasName() throws MetadataException {
		return _sasName;
	}
	public String getSasType() throws MetadataException {
		return _sasType;
	}
	public int getSasLength() throws MetadataException {
		return _sasLength;
	}
	public String getSasFormat() throws MetadataException {
		return _sasFormat;
	}
	/**
	 * Prefers the DBMS type: any nonzero value goes through ExpressionUtil.getExprType. Only when
	 * the DBMS type is 0 does the SAS type decide, with "C" giving 3 and "N" giving 2, while a
	 * null or other SAS type leaves 0. For example, dbmsType 0 with sasType "N" returns 2.
	 */
	public int getExpressionType() {
		int exprType = 0;
		try {
			int dbmsType = getDbmsType();
			if (dbmsType == 0) {
				// no DBMS type: derive the expression type from the SAS type
				String sasType = getSasType();
				if (sasType != null) {
					if (sasType.equals("C")) {
						exprType = 3;
					} else if (sasType.equals("N")) {
						exprType = 2;
					}
				}
			}
			else {
				exprType = ExpressionUtil.getExprType(dbmsType);
			}
		}
		catch (MetadataException e) {
			// A MetadataException is only logged at debug level, so the method returns 0 instead
			// of failing.
			Logger.debug(e.getMessage(), this);
		}
		return exprType;
	}
	
	/**
	 * Ignores both arguments and returns a new empty list on every call.
	 */
	public List getResources(Class filterClass, int searchFlags) {
		return new ArrayList();
	}

	/**
	 * Both getKeys forms always throw UnsupportedOperationException with a message from the
	 * resource bundle, never a MetadataException.
	 */
	public List getKeys() throws MetadataException {
		String message = IQObjectConvenience.getMessage("BusinessModelImplUnsupportedMethod.txt");
        throw new UnsupportedOperationException(message);		
	}
	public List getKeys(Class filterClass) throws MetadataException {
		String message = IQObjectConvenience.getMessage("BusinessModelImplUnsupportedMethod.txt");
        throw new UnsupportedOperationException(message);		
	}

	
	public boolean isUniqueKey() throws MetadataException {
		return _isUniqueKey;
	}
	public boolean isPrimaryKey() throws MetadataException {
		return _isPrimaryKey;
	}
	public boolean isForeignKey() throws MetadataException {
		return _isForeignKey;
	}
	public boolean isIndex() throws MetadataException {
		return _isIndex;
	}
	
	/**
	 * Defaults firePropertyChange to true and delegates to the four-argument form.
	 */
	public void replaceResource(BusinessModelResource oldRef, BusinessModelResource newRef, BusinessModel businessModel) throws MetadataException {
		replaceResource(oldRef, newRef, businessModel, true);
	}
	
	/**
	 * Has an empty body, so the column keeps its references whatever is passed.
	 */
	public void replaceResource(BusinessModelResource oldRef, BusinessModelResource newRef, BusinessModel businessModel, boolean firePropertyChange) throws MetadataException {
	}
	
	
	// setters ...
	
	public void setOwningTable(Table table) throws MetadataException {
		_owningTable = table;
	}
	public void setDbmsName(String name) throws MetadataException {
		_dbmsString = name;
	}
	/**
	 * A nonzero DBMS type makes getExpressionType ignore the SAS type.
	 */
	public void setDbmsType(int type) throws MetadataException {
		_dbmsType = type;
	}
	public void setDbmsLength(int length) throws MetadataException {
		_dbmsLength = length;
	}
	public void setSasName(String name) throws MetadataException {
		_sasName = name;
	}
	/**
	 * The SAS type matters to getExpressionType only when the DBMS type is 0, and it is compared
	 * case-sensitively with "C" and "N".
	 */
	public void setSasType(String type) throws MetadataException {
		_sasType = type;
	}
	public void setSasLength(int length) throws MetadataException {
		_sasLength = length;
	}
	public void setSasFormat(String format) throws MetadataException {
		_sasFormat = format;
	}

	public void setPrimaryKey(boolean isPrimaryKey) throws MetadataException {
		_isPrimaryKey = isPrimaryKey;
	}
	public void setUniqueKey(boolean isUniqueKey) throws MetadataException {
		_isUniqueKey = isUniqueKey;
	}
	public void setForeignKey(boolean isForeignKey) throws MetadataException {
		_isForeignKey = isForeignKey;
	}
	public void setIndex(boolean isIndex) throws MetadataException {
		_isIndex = isIndex;
	}
	
	
}

/*
 * Represents a column as it is used through one data source table, pairing an upward reference to
 * that table with the physical column and passing most column questions on to it. The pair is set
 * by the checked constructor, by the version-1 reader (table from the "dsid" attribute, column
 * from the single sub-element), or by the related-object reader keyed "Column". When the item is
 * not live, the SAS name and type read from its external reference answer for name, label, type
 * and expression type, while the other getters call unresolvedCheck first. Equality and hashing
 * use the table and column pair, and the physical-resource methods describe a leaf column whose
 * parent is its table.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.IQueryServicesIllegalArgumentException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Key;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;

import java.util.List;

import javax.annotation.Nonnull;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Holds two references: the upward table is not written into the definition, and the downward
 * column is.
 */
public class QualifiedColumnImpl extends AbstractModelItem implements QualifiedColumn, SecuredObjectInterface, 
	ResourceRelationshipInterface, LazyWrittenInterface, IntermediateSource {
	
	private DataSourceTable _upwardReferenceToDataSourceTable;
	private Column _column;
	
	// sas name and sas type read from the external reference, used while the column isn't resolved
	private String _sasColumnNameWhenUnresolved;
	private String _sasColumnTypeWhenUnresolved;
	
	public QualifiedColumnImpl() { 
	}
	
	/**
	 * Rejects a null table, a null column, or a column that is itself a QualifiedColumnImpl, so
	 * the wrapped column is never another qualified column built by this class.
	 */
	public QualifiedColumnImpl(DataSourceTable table, Column col) {
		String error = null;
		if (table == null) {
			throw new IQueryServicesIllegalArgumentException(IQMetadataResourceBundle.getMessageFormatter("QualifiedColumnImpl.NullTable.txt"));
		}
		if (col == null) {
			throw new IQueryServicesIllegalArgumentException(IQMetadataResourceBundle.getMessageFormatter("QualifiedColumnImpl.NullColumn.txt"));
		} else if (col instanceof QualifiedColumnImpl) {
			throw new IQueryServicesIllegalArgumentException(IQMetadataResourceBundle.getMessageFormatter("QualifiedColumnImpl.InvalidColumnType.txt"));
		}
		_upwardReferenceToDataSourceTable = table;
		_column = col;
	}

	@Override
	protected String getDefinitionElementName() {
		return "DSColumn";
	}
	
	@Override
	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
		super.writeDefinition(thisElement, writingContext);
		// the DataSourceTable is a "special" relationship and is not listed here.
		writeRelatedObject(_column, thisElement, writingContext, "Column"); 
	}
	
	@Override
	public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
		super.consumeRelatedObjects(riHolder);
		// Reads back the object that writeDefinition stored under the same "Column" key.
		_column = (Column) riHolder.consumeObject("Column");
	}
	
	@Override
	protected void readDefinitionV1(Element thisElement,
			ReadingContext readingContext) throws MetadataException {
		// The table arrives as a reference held in an attribute, and the column is read from the
		// element's only child.
		_upwardReferenceToDataSourceTable = (DataSourceTable) v1_readItemUseFromAttribute(thisElement, "dsid", readingContext);
		_column = (Column) pre92_readItemDirectlyUnderElement(thisElement, readingContext, new Class[]{Column.class});
		// Registers this column with its table only when the table is a DataSourceTableImpl2. Any
		// other table type is left unaware of it.
		if (_upwardReferenceToDataSourceTable instanceof DataSourceTableImpl2) {
			((DataSourceTableImpl2)_upwardReferenceToDataSourceTable).addQualifiedColumn(this);
		}
	}
	
	/**
	 * Returns null when the element has no sub-element or when reading that sub-element gives
	 * null. Type validation runs only on a non-null result.
	 */
	private static AbstractModelItem pre92_readItemDirectlyUnderElement(Element parentElement,
			ReadingContext readingContext, Class<?>[] allowedTypes) throws MetadataException {
		//returns null if the specified element has no sub-element
		AbstractModelItem out = null;
		Element subelement = IQModelImplUtilities.getOnlySubelement(parentElement);
		if (subelement != null) {
			out = readingContext.readModelElement(subelement);
			if (out != null) {
				v1_validateItemTypeDuringReading(out, allowedTypes);
			}
		}
		return out;
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean rc = false;
		if (obj instanceof QualifiedColumnImpl) {
			QualifiedColumnImpl qcol2 = (QualifiedColumnImpl)obj;
			// Compares the table and then the column, using the IQModelImplUtilities.same helper
			// for each reference.
			rc = IQModelImplUtilities.same(qcol2._upwardReferenceToDataSourceTable, _upwardReferenceToDataSourceTable) &&
				 IQModelImplUtilities.same(qcol2._column, _column);
		}
		return rc;
	}

	@Override
	public int hashCode() {
		// Combines the column hash and then the table hash with multiplier 3, using 0 for a null
		// reference. When both are null the result is (17*3)*3 = 153.
		int hashCode = 17;
		hashCode = hashCode * 3 + (_column == null ? 0 : _column.hashCode());
		hashCode = hashCode * 3 + (_upwardReferenceToDataSourceTable == null ? 0 : _upwardReferenceToDataSourceTable.hashCode());
		return hashCode;
	}
	
	@Override
	public int getExpressionType() {
		int out;
		if (isLive()) {
			out = _column.getExpressionType();
		} else {
			// Applies only when the item is not live. "N" maps to 2 and "C" maps to 3, in either
			// case. A null or any other stored type maps to 0, because equalsIgnoreCase returns
			// false for null.
			if ("N".equalsIgnoreCase(_sasColumnTypeWhenUnresolved)) {
				out = 2;
			} else if ("C".equalsIgnoreCase(_sasColumnTypeWhenUnresolved)) {
				out = 3;
			} else {
				out = 0;
			}
		}
		return out;
	}
	
	@Override
	public DataSourceTable getDataSource() throws MetadataException {
		return _upwardReferenceToDataSourceTable;
	}
	
	/**
	 * Returns the same object as getDataSource, because the data source table serves as the owning
	 * Table.
	 */
	@Override
	public Table getOwningTable() throws MetadataException {
		return _upwardReferenceToDataSourceTable;
	}

	@Override
	public String getDbmsName() throws MetadataException {
		unresolvedCheck();
		return _column.getDbmsName();
	}

	@Override
	public int getDbmsType() throws MetadataException {
		unresolvedCheck();
		return _column.getDbmsType();
	}		

	@Override
	public int getDbmsLength() throws MetadataException {
		unresolvedCheck();
		return _column.getDbmsLength();
	}

	@Override
	public String getSasName() throws MetadataException {
		// Starts from the name recorded in the external reference and replaces it with the live
		// column's name once the item is live.
		String out = _sasColumnNameWhenUnresolved;
		if (isLive()) {
			out = _column.getSasName();			
		}
		return out;
	}

	@Override
	public String getSasType() throws MetadataException {
		String out = _sasColumnTypeWhenUnresolved;
		if (isLive()) {
			out = _column.getSasType();
		}
		return out;
	}

	@Override
	public int getSasLength() throws MetadataException {
		unresolvedCheck();
		return _column.getSasLength();
	}

	@Override
	public String getSasFormat() throws MetadataException {
		unresolvedCheck();
		return _column.getSasFormat();
	}

	/**
	 * Unlike getLabel, this does not fall back to the external-reference values. It relies on
	 * unresolvedCheck before using the column.
	 */
	@Override
	public String getDescription() {
		unresolvedCheck();
		return _column.getDescription();
	}

	@Override
	public String getLabel() {
		String out;
		// When not live, the label is the recorded SAS name, so it can be null if no "sasName"
		// attribute was consumed.
		if (isLive()) {
			out = _column.getLabel();
		} else {
			out = _sasColumnNameWhenUnresolved;
		}
		return out;
	}
	
	@Override
	public String toString() {
		// Can return null for an unresolved column that has no recorded name.
		return getLabel();
	}

	@Override
	public String getIdentityString() {
		// Fills the three-argument identity format with the fixed kind "DSColumn", the current
		// label and "-".
		String msg = IQMetadataResourceBundle.getMessageString("IdentityStringThreeArgs.fmt.txt", "DSColumn", 
				getLabel(), "-");
		return msg;
	}
	
	@Override
	public void replaceResource(BusinessModelResource oldResource,
			BusinessModelResource newResource, BusinessModel model)
			throws MetadataException {
		replaceResource(oldResource, newResource, model, true);
	}
	
	@Override
	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model, boolean recursive) throws MetadataException {
		replaceDirectReferences(oldResource, newResource);
	}
	
  @Override
  protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons) {
	super.accumulateReasonsItemItselfIsUnusable(reasons);
	Reason reason;
	// Each missing reference adds its own Reason, so an item lacking both the table and the column
	// reports two reasons.
	if (_upwardReferenceToDataSourceTable == null) {
		reason = new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_NO_TABLE_DATA_SOURCE_DEFINED_FOR_QUALIFIED_COLUMN, 
				"QualifiedColumnImpl.NoTableDataSourceDefinedForQualifiedColumn.fmt.txt", getIdentityString());
		reasons.add(reason);
	}
	if (_column == null) {
		reason = new Reason(this, Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_NO_COLUMN_DEFINED_FOR_COLUMN, 
				"QualifiedColumnImpl.NoColumnDefinedForQualifiedColumn.fmt.txt", getIdentityString());
		reasons.add(reason);
	}
  }
	
	@Override
	public Column getColumn() {
		return _column;
	}
	
	@Override
	public List<Key> getKeys() throws MetadataException {
		String errorMsg = IQMetadataResourceBundle.getStringResource("BusinessModelImplUnsupportedMethod.txt");
		throw new UnsupportedOperationException(errorMsg);
	}
	
	@Override
	public <T extends Key> List<T> getKeys(@Nonnull Class<T> type)
			throws MetadataException {
		String errorMsg = IQMetadataResourceBundle.getStringResource("BusinessModelImplUnsupportedMethod.txt");
		throw new UnsupportedOperationException(errorMsg);
	}
	
	@Override
	public boolean isUniqueKey() throws MetadataException {
		unresolvedCheck();
		return _column.isUniqueKey();
	}
	
	@Override
	public boolean isPrimaryKey() throws MetadataException {
		unresolvedCheck();
		return _column.isPrimaryKey();
	}
	
	@Override
	public boolean isForeignKey() throws MetadataException {
		unresolvedCheck();
		return _column.isForeignKey();
	}
	
	@Override
	public boolean isIndex() throws MetadataException {
		unresolvedCheck();
		return _column.isIndex();
	}
	
	@Override
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(
			List<? super ModelItem> intoList) {
		// The column is the downward, owned reference, matching writeDefinition, which writes only
		// the column.
		intoList.add(_column);
	}

	@Override
	protected void accumulateDirectlyReferencedItemsInNonDownwardDefinition(
			List<? super ModelItem> intoList) {
		// The table is the upward reference. It is tracked here but not written as part of the
		// definition.
		intoList.add(_upwardReferenceToDataSourceTable);
	}
	
	@Override
	protected void replaceDirectReferences(Object oldObject, Object newObject) {
		// Each field is passed through replace independently, so one call can update the column,
		// the table, both, or neither.
		_column = (Column) replace(_column, oldObject, newObject);
		_upwardReferenceToDataSourceTable = (DataSourceTable) replace(_upwardReferenceToDataSourceTable, oldObject, newObject);
	}
	
	/**
	 * These package-level setters assign without the null and type checks that the public
	 * constructor applies.
	 */
	void setOwningTable(DataSourceTable table) {
		_upwardReferenceToDataSourceTable = table;
	}
	
	void setPhysicalColumn(Column column) {
		_column = column;
	}

	@Override
	boolean isLocatedExternalToGivenModel(AbstractModel model) {
		// Whether the column is external to a model is decided entirely by its table. The table
		// must be an AbstractModelItem for this cast to succeed.
		return ((AbstractModelItem)_upwardReferenceToDataSourceTable).isLocatedExternalToGivenModel(model);
	}

	@Override
	boolean isReachableViaPersistenceFromGivenModel(AbstractModel model) {
		// As with the method above, persistence reachability follows the owning table.
		return ((AbstractModelItem)_upwardReferenceToDataSourceTable).isReachableViaPersistenceFromGivenModel(model);
	}
	
	@Override
	protected void writeExternalReference(Element thisElement, WritingContext writingContext)
			throws MetadataException {
		
		// record the sas name and sas type, which are referenceable even when the object isn't resolved
		IQModelImplUtilities.setAttr(thisElement, "sasName", getSasName());
		// getSasName and getSasType return live values when resolved and the recorded ones
		// otherwise. Writing an unresolved reference therefore carries forward the attributes it
		// was read with.
		IQModelImplUtilities.setAttr(thisElement, "sasType", getSasType());
	}
	
	@Override
	public void consumeExternalReferenceAttributes(AttributesProvider attrsProvider) throws SAXException {
		super.consumeExternalReferenceAttributes(attrsProvider);
		// Missing attributes leave these fields as whatever consumeAttr returns, and the getters
		// above then return that value while the item is not live.
		_sasColumnNameWhenUnresolved = attrsProvider.consumeAttr("sasName");
		_sasColumnTypeWhenUnresolved = attrsProvider.consumeAttr("sasType");
	}

	@Override
	public void addUnresolvedChildResource(PhysicalResource childResource)
			throws MetadataException {
		// by definition
	}

	@Override
	public List<PhysicalResource> getChildResources(ExternalResourceType type)
			throws MetadataException {
		// Has no children of any type. It returns null rather than an empty list, which matches
		// hasChildResources returning false.
		return null;
	}

	@Override
	public PhysicalResource getParentResource() throws MetadataException {
		// The parent resource is the owning data source table, which can be null when no table has
		// been set.
		return this.getOwningTable();
	}

	@Override
	public ExternalResourceType getResourceType() {
		return ExternalResourceType.Column;
	}

	@Override
	public String getSearchString() throws MetadataException {
		return null;
	}

	@Override
	public String getUsedBySearchString(ExternalResourceType usingType)
			throws MetadataException {
		return null;
	}

	@Override
	public boolean hasChildResources() {
		return false;
	}

	@Override
	public boolean hasParentResource() {
		// every qualified column is by definition parented to a table, even if the table isn't very informative.
		// The return of this method does not indicate whether the parent is a real table that has been resolved.
		return true;
	}

	@Override
	public boolean isPhysicallyEquivalent(PhysicalResource res)
			throws MetadataException {
		// we may be looking at possible equivalence between a resolved physical column and a qualified shell column
		// or between two shell columns
		boolean equivalent = equals(res);
		// When not equal, any Column with the same SAS type and SAS name, ignoring case, still
		// counts as equivalent. For example, type "N" with name "AGE" matches a column of type "n"
		// with name "age", but it does not match one of type "C" with that name.
		if (!equivalent && res instanceof Column) {
			Column oColumn = (Column)res;
			if (IQModelImplUtilities.sameIgnoreCase(getSasType(), oColumn.getSasType())) {
				String tName = getSasName();
				String oName = oColumn.getSasName();
				equivalent = IQModelImplUtilities.sameIgnoreCase(tName, oName);
			}
		}
		return equivalent;
	}

	@Override
	public void setUnresolvedParentResource(PhysicalResource parentResource)
			throws MetadataException {
		// by definition
	}

	@Override
	public void setUnresolvedProperties(PhysicalResource sourceResource)
			throws MetadataException {
		// by definition
	}

}

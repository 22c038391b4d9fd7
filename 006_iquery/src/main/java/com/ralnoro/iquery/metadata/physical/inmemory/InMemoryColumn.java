/*
 * Holds one table column's DBMS and SAS attributes in memory and writes them to, and reads them
 * from, XML element attributes. Several getters first call checkAndRefresh. When the owning
 * table's first access path leads to an InMemorySASLibrary that uses platform services,
 * checkAndRefresh runs unresolvedCheck and reloads the table's columns if the table's metadata is
 * not current. Refresh errors are logged at debug level and the stored value is returned anyway.
 * updatePfsMetadata copies values from another column. The owning table serves as the parent, the
 * constraining resource and the only non-downward reference.
 */
package com.ralnoro.iquery.metadata.physical.inmemory;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.MetadataRepositoryResource;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.physical.AccessPath;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Key;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.Schema;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Purpose: in-memory Column object alternative to type-backed Column
 */
public class InMemoryColumn extends InMemoryResourceImpl implements
		Column {

	/**
	 * Set through setOwningTable or setUnresolvedParentResource; may stay null, and every refresh
	 * helper checks for that.
	 */
	private Table _owningTable = null;
	private String _dbmsString = null;
	/**
	 * Zero means "not set": getExpressionType falls back to the SAS type when this is 0, and 0 is
	 * the default on both write and read.
	 */
	private int _dbmsType = 0;
	private int _dbmsLength = 0;
	private String _sasName = null;
	/**
	 * getExpressionType recognises only "C" and "N" here, case-sensitively.
	 */
	private String _sasType = null;
	private int _sasLength = 0;
	private String _sasFormat = null;
	/**
	 * These four key flags change only through their setters; they are neither serialized nor
	 * refreshed.
	 */
	private boolean _isPrimaryKey;
	private boolean _isUniqueKey;
	private boolean _isForeignKey;
	private boolean _isIndex;

	private static final Logger _logger = LogManager
			.getLogger(InMemoryColumn.class);

	public InMemoryColumn() {
		super();
	}

	/**
	 * Read-only clones are a no-op
	 */
	@Override
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "CN_IDIOM_NO_SUPER_CALL", justification = "Per Alex, read only clone does not require call to super")
	public Object clone() throws CloneNotSupportedException {
		// The "clone" is this same instance, so setters called on it change the original as well.
		return this; // read only clone does not require call to super
	}

	@Override
	protected String getDefinitionElementName() {
		return "InMemoryColumn";
	}

	@Override
	protected void writeExternalReference(final Element thisElement,
			final WritingContext writingContext) throws MetadataException {

		super.writeExternalReference(thisElement, writingContext);

		// Attribute names must match those read in consumeExternalReferenceAttributes, or values
		// will not survive a round trip; 0 is passed as the default for the int attributes.
		IQModelImplUtilities.setAttr(thisElement, "dbmsName", this._dbmsString);
		IQModelImplUtilities
				.setIntAttr(thisElement, "dbmsType", this._dbmsType, 0);
		IQModelImplUtilities.setIntAttr(thisElement, "dbmsLength",
				this._dbmsLength, 0);

		IQModelImplUtilities.setAttr(thisElement, "sasName", this._sasName);
		IQModelImplUtilities.setAttr(thisElement, "sasType", this._sasType);
		IQModelImplUtilities.setIntAttr(thisElement, "sasLength",
				this._sasLength, 0);
		IQModelImplUtilities.setAttr(thisElement, "sasFormat", this._sasFormat);
	}

	@Override
	public void consumeExternalReferenceAttributes(
			final AttributesProvider attrsProvider) throws SAXException {
		// Base attributes are consumed first; an absent int attribute reads back as 0.
		super.consumeExternalReferenceAttributes(attrsProvider);

		this._dbmsString = attrsProvider.consumeAttr("dbmsName");
		this._dbmsType = attrsProvider.consumeIntAttr("dbmsType", 0);
		this._dbmsLength = attrsProvider.consumeIntAttr("dbmsLength", 0);
		this._sasName = attrsProvider.consumeAttr("sasName");
		// Interned, so equal type strings share one instance.
		this._sasType = attrsProvider.consumeAttrAndInternResult("sasType");
		this._sasLength = attrsProvider.consumeIntAttr("sasLength", 0);
		this._sasFormat = attrsProvider.consumeAttr("sasFormat");
	}

	@Override
	public String getDescription() {

		try {
			// A failed refresh is only logged; the inherited description is still returned,
			// possibly stale.
			checkAndRefresh();
		} catch (MetadataException e) {
			if (_logger.isDebugEnabled()) {
				_logger.debug(e.getMessage());
			}
		}

		String description = super.getDescription();
		return description;
	}

	@Override
	public String getLabel() {

		try {
			checkAndRefresh();
		} catch (MetadataException e) {
			if (_logger.isDebugEnabled()) {
				_logger.debug(e.getMessage());
			}
		}

		String outLabel = super.getLabel();

		return outLabel;
	}

	@Override
	public Table getOwningTable() throws MetadataException {
		// Unlike getDbmsName, this and the getDbmsType, getSasName and getSasType getters return
		// stored fields without refreshing.
		return this._owningTable;
	}

	@Override
	public String getDbmsName() throws MetadataException {
		try {
			checkAndRefresh();
		} catch (MetadataException e) {
			if (_logger.isDebugEnabled()) {
				_logger.debug(e.getMessage());
			}
		}

		return this._dbmsString;
	}

	@Override
	public int getDbmsType() throws MetadataException {
		return this._dbmsType;
	}

	@Override
	public int getDbmsLength() throws MetadataException {
		try {
			checkAndRefresh();
		} catch (MetadataException e) {
			if (_logger.isDebugEnabled()) {
				_logger.debug(e.getMessage());
			}
		}
		return this._dbmsLength;
	}

	@Override
	public String getSasName() throws MetadataException {
		return this._sasName;
	}

	@Override
	public String getSasType() throws MetadataException {
		return this._sasType;
	}

	@Override
	public int getSasLength() throws MetadataException {
		try {
			checkAndRefresh();
		} catch (MetadataException e) {
			if (_logger.isDebugEnabled()) {
				_logger.debug(e.getMessage());
			}
		}
		return this._sasLength;
	}

	@Override
	public String getSasFormat() throws MetadataException {
		try {
			checkAndRefresh();
		} catch (MetadataException e) {
			if (_logger.isDebugEnabled()) {
				_logger.debug(e.getMessage());
			}
		}
		return this._sasFormat;
	}

	@Override
	public int getExpressionType() {
		// Example: dbmsType 0 and sasType "N" give 2; dbmsType 12 ignores the SAS type and returns
		// ExpressionUtil.getExprType(12).
		int outExprType = 0;

		try {
			int columnType = getDbmsType();
			if (columnType == 0) {
				// dbms type has not been initialized. use sas type
				String sasType = getSasType();
				if (sasType != null) {
					// Any SAS type other than "C" or "N", including null or lowercase, leaves the
					// result at 0.
					if (sasType.equals("C")) {
						outExprType = 3;
					} else if (sasType.equals("N")) {
						outExprType = 2;
					}
				}
			} else {
				outExprType = ExpressionUtil.getExprType(columnType);
			}
		} catch (MetadataException e) {
			if (_logger.isDebugEnabled()) {
				_logger.debug(e.getMessage());
			}
		}

		return outExprType;
	}

	@Override
	public List<Key> getKeys() throws MetadataException {
		// Always throws UnsupportedOperationException, with message text loaded by
		// IQModelImplUtilities; the typed overload behaves the same way.
		String errorMsg = IQModelImplUtilities
				.getMessage("BusinessModelImplUnsupportedMethod.txt");
		throw new UnsupportedOperationException(errorMsg);
	}

	@Override
	public <T extends Key> List<T> getKeys(@Nonnull Class<T> type)
			throws MetadataException {
		String errorMsg = IQModelImplUtilities
				.getMessage("BusinessModelImplUnsupportedMethod.txt");
		throw new UnsupportedOperationException(errorMsg);
	}

	@Override
	public boolean isUniqueKey() throws MetadataException {
		return _isUniqueKey;
	}

	@Override
	public boolean isPrimaryKey() throws MetadataException {
		return _isPrimaryKey;
	}

	@Override
	public boolean isForeignKey() throws MetadataException {
		return _isForeignKey;
	}

	@Override
	public boolean isIndex() throws MetadataException {
		return _isIndex;
	}

	@Override
	public void replaceResource(final BusinessModelResource oldResource,
			final BusinessModelResource newResource, final BusinessModel model)
			throws MetadataException {
		// Delegates with recursive set to true; the four-argument overload does nothing, so
		// neither overload changes this column.
		replaceResource(oldResource, newResource, model, true);
	}

	@Override
	public void replaceResource(final BusinessModelResource oldResource,
			final BusinessModelResource newResource, final BusinessModel model,
			final boolean recursive) throws MetadataException {
		// nop for now
	}

	public void setOwningTable(Table table) {
		this._owningTable = table;
		// Only moves the column from unresolved to resolved, and only for a non-null, resolved
		// table; passing null clears the table but keeps the current resolution state.
		if (_owningTable != null && !_owningTable.isUnresolved()
				&& this.isUnresolved()) {
			this.setIsUnresolved(false);
		}
	}

	public void setDbmsName(String name) {
		this._dbmsString = name;
	}

	public void setDbmsType(int type) {
		this._dbmsType = type;
	}

	public void setDbmsLength(int length) {
		this._dbmsLength = length;
	}

	public void setSasName(String name) {
		this._sasName = name;
	}

	public void setSasType(String type) {
		this._sasType = type;
	}

	public void setSasLength(int length) {
		this._sasLength = length;
	}

	public void setSasFormat(String format) {
		this._sasFormat = format;
	}

	public void setPrimaryKey(boolean isPrimaryKey) {
		_isPrimaryKey = isPrimaryKey;
	}

	public void setUniqueKey(boolean isUniqueKey) {
		_isUniqueKey = isUniqueKey;
	}

	public void setForeignKey(boolean isForeignKey) {
		_isForeignKey = isForeignKey;
	}

	public void setIndex(boolean isIndex) {
		_isIndex = isIndex;
	}

	@Override
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(
			List<? super ModelItem> intoList) {
		// nop
	}

	@Override
	protected void accumulateDirectlyReferencedItemsInNonDownwardDefinition(
			List<? super ModelItem> intoList) {
		// The owning table is added even when it is null.
		intoList.add(this._owningTable);
	}

	@Override
	protected void replaceDirectReferences(Object oldObject, Object newObject) {
		// The result is cast to Table, so the replacement for the owning table must be a Table.
		this._owningTable = (Table) replace(this._owningTable, oldObject, newObject);
	}

	@Override
	public String getType() {
		return IQModelImplUtilities.getMessage("Type.Column.txt");
	}

	@Override
	public void addUnresolvedChildResource(PhysicalResource childResource)
			throws MetadataException {
		// nop for now
	}

	@Override
	public List<PhysicalResource> getChildResources(
			ExternalResourceType resourceType) throws MetadataException {
		// Columns have no child resources; the list returned is Collections.emptyList, which
		// cannot be modified.
		return Collections.emptyList();
	}

	@Override
	public PhysicalResource getParentResource() throws MetadataException {
		return getOwningTable();
	}

	@Override
	public String getSearchString() throws MetadataException {
		return null;
	}

	@Override
	public void setUnresolvedParentResource(PhysicalResource parentResource)
			throws MetadataException {
		// Parents that are not an InMemoryTable are ignored without error.
		if (parentResource != null && parentResource instanceof InMemoryTable) {
			InMemoryTable parent = (InMemoryTable) parentResource;
			this.setOwningTable(parent);
		}
	}

	@Override
	public void setUnresolvedProperties(PhysicalResource sourceResource)
			throws MetadataException {

	}

	@Override
	public MetadataRepositoryResource getConstrainingResource()
			throws MetadataException {
		// The cast requires the owning table to be a MetadataRepositoryResource, otherwise
		// ClassCastException is thrown; a null table yields null.
		return (MetadataRepositoryResource) _owningTable;
	}

	@Override
	public String getRelationshipNameFromKnownConstrainer() {
		return "Columns";
	}

	@Override
	public ExternalResourceType getResourceType() {
		return ExternalResourceType.Column;
	}

	@Override
	public boolean isPhysicallyEquivalent(PhysicalResource res)
			throws MetadataException {
		// Equivalent means the same instance, or another InMemoryColumn whose SAS type and SAS
		// name match ignoring case. DBMS fields and owning tables are not compared. For example,
		// "c"/"Name" matches "C"/"NAME".
		boolean returnValue = false;

		if (this == res) {
			returnValue = true;
		} else if (res instanceof InMemoryColumn) {
			InMemoryColumn oColumn = (InMemoryColumn) res;

			if (IQModelImplUtilities.sameIgnoreCase(getSasType(),
					oColumn.getSasType())) {
				String tName = getSasName();
				String oName = oColumn.getSasName();

				returnValue = IQModelImplUtilities.sameIgnoreCase(tName, oName);
			}
		}

		return returnValue;
	}

	/**
	 * Only the first access path is consulted; the result is false with no table, no access paths,
	 * or a schema that is not an InMemorySASLibrary.
	 */
	private boolean usePlatformServices() throws MetadataException {
		boolean usePlatformServices = false;
		if (_owningTable != null) {
			List<AccessPath> aps = _owningTable.getAccessPaths();
			if (aps != null && !aps.isEmpty()) {
				AccessPath ap = aps.get(0);
				Schema schema = ap.getSchema();
				if (schema instanceof InMemorySASLibrary) {
					InMemorySASLibrary library = (InMemorySASLibrary) schema;
					usePlatformServices = library.usePlatformServices();
				}
			}
		}
		return usePlatformServices;
	}

	private boolean tableHasCurrentPfsMetadata() throws MetadataException {
		boolean hasCurrentPfsMetadata = false;
		if (_owningTable != null) {
			// Assumes the owning table is an InMemoryTable; any other Table causes
			// ClassCastException.
			InMemoryTable table = (InMemoryTable) _owningTable;
			if (table.hasCurrentPfsMetadata()) {
				hasCurrentPfsMetadata = true;
			}
		}
		return hasCurrentPfsMetadata;
	}

	private void checkAndRefresh() throws MetadataException {
		// With platform services off, nothing is refreshed and stored values are used as they are.
		boolean usePlatformServices = usePlatformServices();
		if (usePlatformServices) {
			// unresolvedCheck runs before any reload; a MetadataException from it skips the reload
			// and reaches the calling getter, which logs it.
			unresolvedCheck();
			if (!tableHasCurrentPfsMetadata()) {
				// reloading the table's columns refreshes this column's metadata
				InMemoryTable table = (InMemoryTable) _owningTable;
				table.getColumns();
			}
		}
	}

	/**
	 * Package-private; copies nine values through pfsColumn's getters, and some of those getters
	 * may refresh pfsColumn first. Key flags and the owning table are not copied.
	 */
	void updatePfsMetadata(InMemoryColumn pfsColumn) throws MetadataException {
		this.setSasFormat(pfsColumn.getSasFormat());
		this.setSasLength(pfsColumn.getSasLength());
		this.setSasName(pfsColumn.getSasName());
		this.setSasType(pfsColumn.getSasType());
		this.setDescription(pfsColumn.getDescription());
		this.setLabel(pfsColumn.getLabel());
		this.setDbmsLength(pfsColumn.getDbmsLength());
		this.setDbmsName(pfsColumn.getDbmsName());
		this.setDbmsType(pfsColumn.getDbmsType());
	}
}

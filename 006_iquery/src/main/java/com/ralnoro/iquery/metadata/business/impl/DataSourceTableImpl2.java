/*
 * Binds one physical table, reached through one access path, into a business model as a data
 * source whose columns are qualified columns wrapping the table's physical columns. The qualified
 * column list starts with one entry per physical column. It is then kept in step either directly
 * with the table or, when column management is on, with the kept and omitted lists of an attached
 * column manager. Callers fetch that manager as a copy with getColumnMgr and apply it with
 * setColumnMgr. A relational access path is persisted as a separate server and library; the
 * reading methods rebuild the same fields and then reattach every qualified column and the manager
 * to this data source. Dataset options handed out for queries carry a row-level security filter
 * merged into any WHERE= option, and two nested classes report which columns were added or
 * removed.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.IQueryServicesIllegalArgumentException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.ColumnManager;
import com.ralnoro.iquery.metadata.business.CopyFromInterface;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.FilterSetMember;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.security.DataSecurityFactory;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.AccessPath;
import com.ralnoro.iquery.metadata.physical.AccessPathToRelationalData;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Key;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.Schema;
import com.ralnoro.iquery.metadata.physical.Server;
import com.ralnoro.iquery.metadata.physical.StructuredData;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryTable;
import com.ralnoro.iquery.metadata.physical.oma.OMAColumn;
import com.ralnoro.iquery.metadata.physical.oma.OMATable;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.PhysicalTable;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Represents a datasource that links an {@link AccessPath} to a {@link Table}. 
 * Columns may be added to the column manager which
 * have not been selected for use in the datasource.  These are the 'kept' columns.
 * <p>
 * The list of columns of this data source holds qualified columns,
 * not physical columns, and is not kept in the order of the table's columns.
 */
public class DataSourceTableImpl2 extends DataSourceImpl implements DataSourceTable,
		SecuredObjectInterface,ResourceRelationshipInterface,
		FilterSetMember,CopyFromInterface {

	/**
	 * Relational paths are AccessPathToRelationalData, whose server and schema are written, listed
	 * as references and replaced one by one rather than as a single object.
	 */
	private AccessPath _accessPath;
	/**
	 * Both getSasName and getDbmsName throw when this table is unresolved, and liveTableCheck
	 * refuses column management for it.
	 */
	private Table _table;
	/**
	 * The {@link QualifiedColumn}s of this data source, such as
	 * {@link QualifiedColumnImpl}s.
	 */
	private List<QualifiedColumn> _columns = new ArrayList<QualifiedColumn>();
	/**
	 * Also the fallback when the columnsAreManaged attribute is absent on read.
	 */
	private static final boolean DEFAULTVALUE_COLUMNS_ARE_MANAGED = false;
	/** Whether the columns of this table are managed by the column manager. */
	private boolean _columnsAreManaged = DEFAULTVALUE_COLUMNS_ARE_MANAGED;
	/** The attached column manager. */
	private ColumnManagerImpl2 _columnManager = new ColumnManagerImpl2(this);
	/**
	 * If the table is an IMLE table, whether
	 * to return aggregated data. 
	 */
	private final static IMLETableAggregation DEFAULTVALUE_AGGREGATE_IMLE_DATA = 
			IMLETableAggregation.USE_METADATA_SETTING;
	/**
	 * Only written out when it differs from the default setting, which is also what reading falls
	 * back to.
	 */
	private IMLETableAggregation _aggregateIMLEData = DEFAULTVALUE_AGGREGATE_IMLE_DATA;
	private static final Logger _logger = LogManager.getLogger(DataSourceTableImpl2.class);

	/**
	 * Order matters here: the access path must be set before isIMLETable reads its schema, and the
	 * columns are loaded before management is switched on, so the manager starts from a full
	 * column list. Both arguments are required; a null one raises
	 * IQueryServicesIllegalArgumentException before any field is set.
	 */
	DataSourceTableImpl2(
			AbstractBusinessModel businessModel,
			AccessPath inputAccessPath,
			Table inputTable) throws MetadataException{
		super(businessModel);
		if (inputAccessPath == null)
			throw new IQueryServicesIllegalArgumentException(
				IQMetadataResourceBundle.getMessageFormatter("DataSourceTableImpl2.AccessPathArgument.txt"));
		if (inputTable == null)
			throw new IQueryServicesIllegalArgumentException(
				IQMetadataResourceBundle.getMessageFormatter("DataSourceTableImplTableArgument.txt"));

		setAccessPath(inputAccessPath);
		_table = inputTable;
		// Label and description are taken from the table once, at construction; later table
		// changes do not flow through here.
		setLabel(_table.getLabel());
		setDescription(_table.getDescription());
		loadColumns();
		// IMLE tables get column management, without
		// automatically keeping new columns.
		if (!_table.isUnresolved() && isIMLETable()) { 
			// Since _columnsAreManaged is still false at this point, the switch really happens:
			// the manager is initialized and, because management is being turned on,
			// addUnusedColumns is not run.
			setColumnsAreManaged(true);
			_columnManager.setAutoKeepNewColumns(false);
		}
	}

	/**
	 * Leaves access path and table null; consumeRelatedObjects, consumeAttributes and
	 * readDefinitionV1 are the methods that fill them from a stored definition.
	 */
	public DataSourceTableImpl2(){
		super();
	}

	/**
	 * Prefix for identifiers generated for data sources of this kind.
	 */
	protected String getDefaultIDPrefix() {
		return "DST_"; //$NON-NLS-1$
	} 

	/**
	 * Convenience form that always replaces recursively.
	 */
	public void replaceResource(
			BusinessModelResource oldResource,
			BusinessModelResource newResource,
			BusinessModel model) throws MetadataException {
		replaceResource(oldResource, newResource, model, true);
	}
	
	public void replaceResource(
			BusinessModelResource oldResource, 
			BusinessModelResource newResource, 
			BusinessModel model, 
			boolean recursive) throws MetadataException {
		// The superclass pass runs first, then the access path, the table and each qualified
		// column get the same replacement.
		changeableCheck();
		
		super.replaceResource(oldResource, newResource, model, recursive);
		
		_accessPath = (AccessPath)Utils.replaceResource(_accessPath, oldResource, newResource,model, recursive);
		_table = (Table)Utils.replaceResource(_table, oldResource, newResource,model, recursive);
		// Walks the list from the end so that removing an entry by index does not shift entries
		// still to be visited.
		for (int i=_columns.size()-1; i>=0; --i) {
			Column col = (Column) _columns.get(i);
			col.replaceResource(oldResource, newResource,model, recursive);
			// Only a qualified column of this same data source may take the old column's place;
			// any other replacement leaves the list entry as it is.
			if (
				(col == oldResource) &&
				(newResource instanceof QualifiedColumn) &&
				(((QualifiedColumn)newResource).getOwningTable() == this)){
				// When the new column is already in the list, the old entry is dropped so the list
				// never holds it twice; otherwise it takes the old entry's position. Example: list
				// [X, Y, Z], Y replaced by Z gives [X, Z].
				if (_columns.contains(newResource)) {
					_columns.remove(i);
				} else {
					_columns.set(i,(QualifiedColumn)newResource);
				}
			}
		}
	}

	public Object clone() throws CloneNotSupportedException{
		DataSourceTableImpl2 dst = (DataSourceTableImpl2)super.clone();
		// The clone gets its own access path, so replacing resources in it leaves this one alone.
		if (_accessPath != null)
			dst._accessPath = _accessPath.copy();
		// An unresolved clone keeps the column list and manager that super.clone gave it.
		if (!dst.isUnresolved()) {
			//
			// The clone needs its own qualified columns,
			// owned by the new table.
			dst._columns = new ArrayList(_columns.size());
			if (_columns!= null) {
				for (QualifiedColumn qc : _columns) {
					// Each copy wraps the same physical column but names the clone as its owning
					// table, so ownership checks such as getOwningTable() == this hold for the
					// clone.
					QualifiedColumnImpl newQCol = new QualifiedColumnImpl(dst,qc.getColumn());
					dst._columns.add(newQCol);
				}
			}
			if (_columnManager!= null) {
				dst._columnManager = (ColumnManagerImpl2)_columnManager.clone();
				// The cloned manager is pointed back at the clone so it does not report or manage
				// this data source.
				dst._columnManager.setOwningTable(dst);
			}
		}
		return dst;
	}

	public void setAccessPath(AccessPath path) throws MetadataException{
		if (path==null)
			throw new IQueryServicesIllegalArgumentException(
				IQMetadataResourceBundle.getMessageFormatter("DataSourceTableImpl2.AccessPathArgument.txt"));
		// Store a copy of the path.
		_accessPath = path.copy();
	}

	@Nullable
	public AccessPath getAccessPath(){
		// Return a copy of the path.
		return _accessPath.copy();
	}
	
	@Nonnull
	public List<AccessPath> getAccessPaths() {
		// getAccessPath returns the copy made from the field; the singleton list cannot be
		// modified by callers.
		AccessPath path = getAccessPath();
		assert path != null;
		return Collections.singletonList(path);
	}
	
	/**
	 * For a table data source the abstract and the concrete access path are the same object
	 * returned by getAccessPath.
	 */
	public AccessPath getAbstractAccessPath() {
		return getAccessPath();
	}

	public Table getTable(){
		return _table;
	}

	/**
	 * Qualified columns are Columns themselves, so the copied list can be handed out as a Column
	 * list; the list is new but its elements are the live qualified columns.
	 */
	public List<Column> getColumns() throws MetadataException{
		// Returns a copy of the column list.
		return new ArrayList<Column>(_columns);
	}

	public List<QualifiedColumn> getQualifiedColumns() throws MetadataException {
		return new ArrayList<QualifiedColumn>(_columns);
	}

	/**
	 * Keys are never available here; both forms always throw UnsupportedOperationException with a
	 * bundled message.
	 */
	public List<Key> getKeys() throws MetadataException {
		String errorMsg = IQMetadataResourceBundle.getStringResource("BusinessModelImplUnsupportedMethod.txt");
		throw new UnsupportedOperationException(errorMsg);
	}

	public <T extends Key> List<T> getKeys(@Nonnull Class<T> type) throws MetadataException {
		String errorMsg = IQMetadataResourceBundle.getStringResource("BusinessModelImplUnsupportedMethod.txt");
		throw new UnsupportedOperationException(errorMsg);
	}

	/**
	 * Returns the actual SAS name of underlying table.
	 */
	public String getSasName() throws MetadataException{
		String name = null;
		if (_table.isUnresolved()){
			MessageFormatter error=
				IQMetadataResourceBundle.getMessageFormatter("RepositoryObject.IsUnresolved.fmt.txt",_table.getIdentityString());
			throw new MetadataException(error);
		} else {
			name = _table.getSasName();
		}
		return name;
	}

	/**
	 * Returns the Dbms name of underlying table.
	 */
	public String getDbmsName() throws MetadataException {
		String name= null;
		if (_table.isUnresolved()){
			MessageFormatter error=
				IQMetadataResourceBundle.getMessageFormatter("RepositoryObject.IsUnresolved.fmt.txt",_table.getIdentityString());
			throw new MetadataException(error);
		} else {
			name = _table.getDbmsName();
		}
		return name;
	}

	public RelationalSchema getRelationalSchema() throws MetadataException {
		return _table.getRelationalSchema();
	}

	/**
	 * Linear search by equals on the wrapped physical column; the first match wins and null is
	 * returned when no qualified column wraps the given column.
	 */
	public QualifiedColumnImpl getQualifiedColumn(Column column) {
		QualifiedColumnImpl qColumn = null;
		for (QualifiedColumn qc : _columns) {
			Column qciColumn = qc.getColumn();
			if (qciColumn.equals(column)) {
				qColumn = (QualifiedColumnImpl) qc;
				break;
			}
		}
		return qColumn;
	}

	/**
	 * Appends without a duplicate check; the caller must make sure the physical column is not
	 * already wrapped.
	 */
	void addQualifiedColumn(QualifiedColumnImpl col) {
		_columns.add(col);
	}

	public StructureOfData getStructure() {
		StructureOfData sod;
		if (_table instanceof StructuredData) {
			sod = ((StructuredData)_table).getStructure();
		} else {
			// Tables without a structure are treated as relational.
			sod = StructureOfData.RELATIONAL;
		}
		return sod;
	}

	protected String getDefinitionElementName() {
		return "DataSourceTable"; //$NON-NLS-1$
	}

	/**
	 * The relational branch writes the same two related objects, Server and SASLibrary, that
	 * consumeRelatedObjects looks for to rebuild the path, so the two methods must stay in
	 * agreement.
	 */
	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
		super.writeDefinition(thisElement, writingContext);
		IQModelImplUtilities.setBooleanAttr(thisElement, "columnsAreManaged", _columnsAreManaged, DEFAULTVALUE_COLUMNS_ARE_MANAGED); //$NON-NLS-1$

		if (_accessPath instanceof AccessPathToRelationalData){
			//
			// A relational access path is written as
			// its server and library.
			Server server = _accessPath.getServer();
			Schema schema = _accessPath.getSchema();
			writeRelatedObject(server, thisElement, writingContext, "Server"); //$NON-NLS-1$
			writeRelatedObject(schema, thisElement, writingContext, "SASLibrary"); //$NON-NLS-1$
		} else {
			writeRelatedObject(_accessPath, thisElement, writingContext, "AccessPath"); //$NON-NLS-1$
		}
		writeRelatedObject(_table, thisElement, writingContext, "Table"); //$NON-NLS-1$
		writingContext.queueToWriteRelatedItemsOnlyIfUsedWithinModel(_columns, thisElement, "Columns"); //$NON-NLS-1$
		// The manager is only stored while columns are managed; reading a definition without it
		// passes the current manager into consumeObject.
		if (_columnsAreManaged) {
			writeRelatedObject(_columnManager,thisElement,writingContext,"ColumnManagementInfo"); //$NON-NLS-1$
		}
		IQModelImplUtilities.setEnumAttr(thisElement, "aggrIMLEData", _aggregateIMLEData,DEFAULTVALUE_AGGREGATE_IMLE_DATA); //$NON-NLS-1$
	}

	/**
	 * When the dataSourceColumnMappings attribute is present, it replaces _columns entirely and
	 * the new columns are then attached to this data source.
	 */
	public void consumeAttributes(AttributesProvider attrsProvider)	throws SAXException {
		super.consumeAttributes(attrsProvider);
		_columnsAreManaged = attrsProvider.consumeBooleanAttr("columnsAreManaged", DEFAULTVALUE_COLUMNS_ARE_MANAGED); //$NON-NLS-1$
		String columnMappingsAttr = attrsProvider.consumeAttr("dataSourceColumnMappings"); //$NON-NLS-1$
		if (columnMappingsAttr!=null){
			ReadingContextV2 readingContext = attrsProvider.getReadingContext();
			_columns = processColumnMappingsAttr(columnMappingsAttr,readingContext);
			setOwningTable();
		}
		_aggregateIMLEData = IMLETableAggregation.consumeValue(attrsProvider,"aggrIMLEData",DEFAULTVALUE_AGGREGATE_IMLE_DATA); //$NON-NLS-1$
	}

	public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
		super.consumeRelatedObjects(riHolder);
		//
		// The access path is stored either as a server and
		// library, or as an access path object.
		Server server = (Server)riHolder.consumeObject("Server",null); //$NON-NLS-1$
		Schema schema = (Schema)riHolder.consumeObject("SASLibrary",null); //$NON-NLS-1$
		AccessPath accessPath = (AccessPath)riHolder.consumeObject("AccessPath",null); //$NON-NLS-1$
		// Both server and library must be present to rebuild a relational path; otherwise whatever
		// was stored under AccessPath is used, which may be null.
		if ((server!=null) && (schema!=null)) {
			_accessPath = new AccessPathToRelationalData(server,schema);
		} else {
			_accessPath = accessPath;
		}
		_table = (Table)riHolder.consumeObject("Table"); //$NON-NLS-1$
		List<QualifiedColumn> cols = riHolder.consumeObjects("Columns",QualifiedColumn.class); //$NON-NLS-1$
		// Appends rather than replaces, so columns already built from the mapping attribute in
		// consumeAttributes are kept alongside these.
		_columns.addAll(cols);
		_columnManager = (ColumnManagerImpl2)riHolder.consumeObject("ColumnManagementInfo", _columnManager); //$NON-NLS-1$
		// Reattaches every qualified column and the manager to this instance, which later
		// ownership checks compare by identity.
		setOwningTable();
	}

	/**
	 * Parses pairs of persistence ids in the form "q1,p1;q2,p2": the part before the first comma
	 * names a new qualified column element, the part after it a repository column. That example
	 * yields two qualified columns; a token with no comma, such as "q3", is skipped.
	 */
	private List processColumnMappingsAttr(String attr, ReadingContextV2 readingContext) throws SAXException{
		ArrayList cols =new ArrayList();
		StringTokenizer st = new StringTokenizer(attr,";");//$NON-NLS-1$
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			int iComma = token.indexOf(',');
			if (iComma>=0) {
				// begin of token: persistence id of a new qualified column.
				// latter part of token: persistence id of a physical column.
				String dsColumnPersistenceID = token.substring(0,iComma);
				String physColPersistenceID = token.substring(iComma+1);
				QualifiedColumnImpl newColumn =
					(QualifiedColumnImpl)readingContext.getObjectForNewObjectElement(dsColumnPersistenceID,"DSColumn");//$NON-NLS-1$
				Column omaColumn =
					(Column)readingContext.getObjectForUsedObjectElement("ReposColumn",physColPersistenceID,false);//$NON-NLS-1$
				// The qualified column comes from the reading context already created; here it is
				// only given its physical column.
				newColumn.setPhysicalColumn(omaColumn);
				cols.add(newColumn);
			}
		}
		return cols;
	}

	/**
	 * Every entry must be a QualifiedColumnImpl, since each is cast before its owner is set.
	 */
	private void setOwningTable(){
		int size = _columns.size();
		for (int i=0; i<size; i++) {
			QualifiedColumnImpl qci = (QualifiedColumnImpl)_columns.get(i);
			qci.setOwningTable(this);
		}
		_columnManager.setOwningTable(this);
	}

	/**
	 * Reads the version 1 form of the definition.
	 */
	protected void readDefinitionV1(
			Element thisElement,
			ReadingContext readingContext)	throws MetadataException{
		// Definitions in this form always describe relational data, so the access path is always
		// built from the Server and Schema sub-elements.
		super.readDefinitionV1(thisElement, readingContext);
		Server server = (Server)v1_readItemUnderSubelement(thisElement,readingContext,"Server", new Class[] { Server.class}); //$NON-NLS-1$
		Schema schema = (Schema)v1_readItemUnderSubelement(thisElement,readingContext,"Schema", new Class[] { Schema.class}); //$NON-NLS-1$
		_table = (Table)v1_readItemUnderSubelement(thisElement,readingContext,"Table", new Class[] { Table.class}); //$NON-NLS-1$
		_accessPath = new AccessPathToRelationalData(server,schema);
	}

	/**
	 * Returns null when there is no table or it is unresolved; otherwise the table's options with
	 * a row-level security condition merged in as a WHERE= option.
	 */
	public String getDataSetOptionsAsString() throws MetadataException {
		String options = null;
		if ((_table!=null) && (_table.isUnresolved() == false)){
			options = _table.getDataSetOptionsAsString();

			String filter = null;
			try {
				// The broker is created for the current session and asked for the filter that
				// applies to this data source.
				SessionContextInterface session = getBusinessModel().getSession();
				DataSecurityFactoryInterface factory = DataSecurityFactory.getInstance();
				DataSecurityInterface broker = factory.newBroker(session);
				filter = broker.getDataFilter(this);
			} catch (MetadataException e) {
				MessageFormatter error = 
					IQMetadataResourceBundle.getMessageFormatter("DataSourceTableImpl2.ErrorGettingRowLevelSecurity.fmt.txt", //$NON-NLS-1$
																 _table.getIdentityString(),
																 e);
				// The failure is logged and rethrown wrapped, so no options are ever returned
				// without a security filter having been looked up.
				if (_logger.isEnabled(Level.ERROR))
					_logger.error(error.toString(),e);
				throw new MetadataException(error, e);
			}
			if (filter == null) {
				if (_logger.isEnabled(Level.WARN)) {
					String warn = IQMetadataResourceBundle.getMessageString
								  ("DataSourceTableImpl2.WarnGettingRowLevelSecurity.fmt.txt", _table.getIdentityString()); //$NON-NLS-1$
					_logger.warn(warn);
				}
				// Without a filter, no rows are returned.
				filter =  "1=0"; //$NON-NLS-1$
			}
			// A filter that is empty or only blanks leaves the options as the table gave them.
			if (filter!=null && filter.trim().length()>0){
				// Three cases: no options gives just the WHERE= option, options without WHERE= get
				// it appended after a space, and an existing WHERE= is rewritten.
				if (options==null || options.trim().length()==0){
					options = "WHERE=("+filter+")"; //$NON-NLS-1$ //$NON-NLS-2$
				} else if (options.toUpperCase().indexOf("WHERE=") < 0) { //$NON-NLS-1$
					options = options+" WHERE=("+filter+")"; //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					// Combine the filter with the existing WHERE= option.
					int filterLoc = options.toUpperCase().indexOf("WHERE="); //$NON-NLS-1$
					int parensOpen = 0;
					boolean inQuote = false;
					char quoteChar=' ';
					// "WHERE=" is six characters, so the scan starts at the character after
					// it. For "WHERE=(a=1)" at position 0, the scan starts at position 6, on the
					// opening parenthesis.
					int valueLoc = filterLoc+6;
					int valueEnd = options.length();
					// Finds where the existing WHERE= value ends: at the first blank outside any
					// parentheses and outside single or double quotes, or at the end of the
					// string. Parentheses and blanks inside quotes are ignored, so a value like
					// (n='a b') stays whole.
					for (int i=valueLoc; i<options.length(); i++){
						char ch = options.charAt(i);
						if (ch=='('){
							if (!inQuote){
								++parensOpen;
							}
						} else if (ch==')'){
							if (!inQuote){
								--parensOpen;
							}
						} else if (ch=='\'' || ch=='\"'){
							if (inQuote && ch==quoteChar){
								inQuote=false;
							} else if (!inQuote){
								inQuote=true;
								quoteChar=ch;
							}
						} else if (ch==' '){
							if (parensOpen==0 && !inQuote){
								valueEnd=i;
								break;
							}
						}
					}
					// Worked example: for "OBS=10 WHERE=(a=1) KEEP=x", WHERE= starts at 7, the
					// scan starts at 13 and stops at the blank at 18, giving left "OBS=10 WHERE=",
					// value "(a=1)" and right " KEEP=x".
					String left = options.substring(0,valueLoc);
					String value = options.substring(valueLoc,valueEnd).trim();
					String right = options.substring(valueEnd,options.length());
					// The existing condition is ANDed after the security filter. With filter "x>1"
					// and existing value "(a=1)", the filter becomes "x>1 AND ((a=1))". An empty
					// existing value leaves the filter alone.
					if (value.length()!=0){
						filter += " AND ("+value+")"; //$NON-NLS-1$ //$NON-NLS-2$
					}
					// Continuing that example with filter "x>1", the result is "OBS=10 WHERE=(x>1
					// AND ((a=1))) KEEP=x"; the text after the value is kept unchanged.
					options = left+"("+filter+")"+right; //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		return options;
	}

	/**
	 * Returns whether the underlying OMA table is case enabled;
	 * false for other tables.
	 */
	public boolean isCaseEnabled() throws MetadataException{
		boolean caseEnabled = false;
		if (_table instanceof OMATable) {
			caseEnabled = ((OMATable)_table).isCaseEnabled();
		}
		return caseEnabled;
	}

	/**
	 * Returns whether the underlying OMA table allows special characters;
	 * false for other tables.
	 */
	public boolean isSpecialCharEnabled() throws MetadataException{
		boolean specialCharEnabled = false;
		if (_table instanceof OMATable) {
			specialCharEnabled = ((OMATable)_table).isSpecialCharEnabled();
		}
		return specialCharEnabled;
	}

	/**
	 * Creates a qualified column for each physical column of the table.
	 */
	private void loadColumns() throws MetadataException{
		// Clears first, so calling it again rebuilds the list instead of adding duplicates; the
		// qualified columns follow the order in which the table returns its columns.
		_columns.clear();
		for (Column col : getColumnsUsingJomaCache(_table)) {
			QualifiedColumnImpl qCol = new QualifiedColumnImpl(this, col);
			_columns.add(qCol);
		}
	}
	
	/**
	 * Ensures that this data source has a qualified column for each
	 * column that should have one. When columns are managed, the column
	 * manager may first auto add new physical columns, and the kept columns
	 * are checked; otherwise all physical columns of the table are checked.
	 * The returned summary tells which columns were added.
	 */
	public ReadModification addUnusedColumns() throws MetadataException {
		ReadModification readMod = new ReadModification(this);
		List ensureColumns;
		if (_columnsAreManaged) {
			// The columns the manager added this way are recorded as kept or omitted, matching
			// whether the manager auto-keeps new columns.
			List physCols = _columnManager.autoAddNewPhysicalColumns();
			if (_columnManager.getAutoKeepNewColumns())
				readMod._keptPhysColsAutoAdded = physCols;
			else
				readMod._omittedPhysColsAutoAdded = physCols;
			ensureColumns = _columnManager.getKeptColumns();
		} else {
			ensureColumns = getColumnsUsingJomaCache(_table);
		}
		if (!ensureColumns.isEmpty()) {
			boolean changed = false;
			// Identity-based set of the physical columns already wrapped; its add result is the
			// test for whether a qualified column is missing. Example: table columns A, B, C with
			// only A wrapped adds qualified columns for B and C and records both in the summary.
			IdentityList qcPhysicalColumns = getPhysicalColumnsForQualifiedColumns();
			for (Iterator it = ensureColumns.iterator(); it.hasNext();) {
				Column col = (Column) it.next();
				//  Answer is whether item was added
				boolean qcDoesNotExist = qcPhysicalColumns.add(col);
				if (qcDoesNotExist) {
					QualifiedColumnImpl qCol = new QualifiedColumnImpl(this, col);
					_columns.add(qCol);
					readMod.qualifiedColumnAdded(qCol);
					changed = true;
				}
			}
		}
		return readMod;
	}

	/**
	 * Removes unresolved columns that are not being used.
	 */
	public void removedUnusedUnresolvedColumns() throws MetadataException {
		// Only unresolved columns are candidates; a resolved qualified column is never removed
		// here.
		boolean changed = false;
		// The used columns are gathered once before the loop; removals in the loop do not change
		// this list.
		List usedColumns = getUsedPhysicalColumns();
		for (Iterator iterator = _columns.iterator(); iterator.hasNext();) {
			QualifiedColumn qc = (QualifiedColumn) iterator.next();
			boolean unresolved = qc.isUnresolved();
			Column phyColumn = qc.getColumn();
			// A column counts as unresolved when either the qualified column or its physical
			// column is unresolved.
			if (!unresolved && phyColumn!=null)
				unresolved = phyColumn.isUnresolved();
			if (unresolved)  {
				// An unresolved column is kept only while some object in the model still uses its
				// physical column.
				if ((phyColumn == null) || !usedColumns.contains(phyColumn)) {
					// Removal goes through the iterator so the loop over _columns stays valid.
					iterator.remove();
					changed=true;
				}
			}
		}
	}

	/**
	 * Lets the column manager resolve its omitted columns against the table.
	 * @throws MetadataException
	 */
	void resolveColumnManagerOmittedColumns() throws MetadataException{
		_columnManager.resolveOmittedColumns(_table);
	}

	/**
	 * Physical columns are compared by identity, so two distinct objects that are equal by equals
	 * are both kept.
	 */
	IdentityList getPhysicalColumnsForQualifiedColumns() {
		int usedSize = _columns.size();
		IdentityList physicalColumnsUsed = new IdentityList(usedSize*5);
		for (int i=0; i<usedSize; i++) {
			QualifiedColumn qc = _columns.get(i);
			physicalColumnsUsed.add(qc.getColumn());
		}
		return physicalColumnsUsed;
	}

	/**
	 * Gets the columns of the table, passing false to OMA and
	 * in-memory tables so that their cached columns are used.
	 */
	static List<Column> getColumnsUsingJomaCache(Table table) throws MetadataException {
		List<Column> out;
		if (table instanceof OMATable)
			out = ((OMATable) table).getColumns(false);
		else if (table instanceof InMemoryTable)
			out = ((InMemoryTable) table).getColumns(false);
		else
			out = table.getColumns();
		return out;
	}

	/**
	 * The DataSourceTableImpl2 itself cannot be used when no
	 * table is defined for it.
	 */
	protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons) {
		super.accumulateReasonsItemItselfIsUnusable(reasons);
		if (_table == null)
			reasons.add(new Reason(this,
					Reason.REASON_NOT_USABLE_IN_QUERY, Reason.SUBREASON_NO_TABLE_DEFINED_FOR_DATA_SOURCE,
					"DataSourceTableImpl2.NoTableDefinedForDataSource.fmt.txt", //$NON-NLS-1$
					getIdentityString()));
	}

	/**
	 * Lists what the definition refers to in the same shape writeDefinition uses: server and
	 * schema for a relational path, the path itself otherwise, then the table and the column
	 * manager. Qualified columns are not listed here.
	 */
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList) {
		if (_accessPath instanceof AccessPathToRelationalData){
			intoList.add(_accessPath.getServer());
			intoList.add(_accessPath.getSchema());
		} else {
			intoList.add(_accessPath);
		}
		intoList.add(_table);
		intoList.add(_columnManager);
	}

	/**
	 * A relational path is changed in place through setServer and setSchema, and only when replace
	 * returned a different object; other paths are swapped as a whole. Qualified columns are left
	 * to replaceResource.
	 */
	protected void replaceDirectReferences(Object oldObject, Object newObject) {
		if (_accessPath instanceof AccessPathToRelationalData){
			Server oldServer = _accessPath.getServer();
			Server newServer = (Server)replace(oldServer,oldObject, newObject);
			if (oldServer != newServer)
				_accessPath.setServer(newServer);
			Schema oldSchema = _accessPath.getSchema();
			Schema newSchema = (Schema)replace(oldSchema,oldObject,newObject);
			if (oldSchema != newSchema)
				_accessPath.setSchema(newSchema);
		} else {
			_accessPath = (AccessPath)replace(_accessPath,oldObject,newObject);
		}
		_table = (Table)replace(_table,oldObject, newObject);
		_columnManager = (ColumnManagerImpl2) replace(_columnManager, oldObject, newObject);
	}

	/**
	 * The source must be a DataSourceTableImpl2, as it is cast; its access path must be equal and
	 * its table must be the very same object, else a MetadataException is thrown.
	 */
	protected void checksForCopyingFromObject(Object obj)
			throws MetadataException {
		super.checksForCopyingFromObject(obj);
		// Do not accept copying if the columns are different from
		// the columns in this table.
		DataSourceTableImpl2 fromTable = (DataSourceTableImpl2)obj;
		AccessPath fromAccessPath = fromTable.getAccessPath();
		if (_accessPath.equals(fromAccessPath)==false || _table!=fromTable._table){
			MessageFormatter formatter = IQMetadataResourceBundle
			.getMessageFormatter("DataSourceTableImpl2.CannotCopyBetweenDataSourceTableHavingDifferentServerLibOrTable.txt");//$NON-NLS-1$
			throw new MetadataException(formatter);
		} else {
			// The two column lists must match in size and then pairwise, in order, by the identity
			// of the wrapped physical column. Example: this data source with [qc(A), qc(B)]
			// rejects a source with [qc(B), qc(A)]. Pairs where either side is not a
			// QualifiedColumn are not compared.
			List<Column> fromColumns = getColumnsUsingJomaCache(fromTable);
			if ((_columns!=null && fromColumns==null) ||
					(_columns==null && fromColumns!=null) || 
					(_columns!=null && fromColumns!=null && _columns.size()!=fromColumns.size())){
				MessageFormatter formatter = IQMetadataResourceBundle
				.getMessageFormatter("DataSourceTableImpl2.CannotCopyBetweenDataSourceTableHavingDifferentColumnsDefined.txt");//$NON-NLS-1$
				throw new MetadataException(formatter);
			} else {
				Iterator fromIterator = fromColumns.iterator();
				Iterator thisIterator = _columns.iterator();
				while (fromIterator.hasNext()){
					Object fromObj = fromIterator.next();
					Object thisObj = thisIterator.next();
					if (fromObj instanceof QualifiedColumn && thisObj instanceof QualifiedColumn){
						QualifiedColumn fromQC = (QualifiedColumn)fromObj;
						QualifiedColumn thisQC = (QualifiedColumn)thisObj;
						if (fromQC.getColumn()!=thisQC.getColumn()){
							MessageFormatter formatter = IQMetadataResourceBundle
							.getMessageFormatter("DataSourceTableImpl2.CannotCopyBetweenDataSourceTableHavingDifferentColumnsDefined.txt");//$NON-NLS-1$
							throw new MetadataException(formatter);
						}
					}
				}
			}
		}
	}

	/**
	 * Only narrows the superclass's decision: a value that is this data source's own column list
	 * or column manager, compared by identity, is not copied.
	 */
	protected boolean shouldCopyFieldValue(Object fromObjectFieldValue) {
		boolean rc = super.shouldCopyFieldValue(fromObjectFieldValue);
		if (rc){
			if (_columns==fromObjectFieldValue || _columnManager==fromObjectFieldValue){
				rc=false;
			}
		}
		return rc;
	}

	public void copyFrom(Object obj)throws MetadataException {
		_copyFrom(obj);
	}

	/**
	 * Unlike consumeRelatedObjects, this replaces _columns with the consumed list before
	 * reattaching the owner.
	 */
	public void consumeExternalReferenceRelatedItems(
			RelatedObjectListsHolder rilsHolder) throws SAXException {
		super.consumeExternalReferenceRelatedItems(rilsHolder);
		_columns = rilsHolder.consumeObjects("Columns",QualifiedColumn.class);

		setOwningTable();
	}
	
	/**
	 * Requires a resolved data source that is in its model. The snapshot is taken first, and the
	 * caller receives a copy, so edits only take effect when the copy is passed back to
	 * setColumnMgr.
	 */
	public ColumnManager getColumnMgr() throws MetadataException {
		unresolvedCheck();
		inModelCheck();
		snapshotPhysicalTable();
		return copy (_columnManager);
	}

	/**
	 * For a live OMA table, reads the columns of the repository
	 * table so that a current snapshot of them exists. Failures
	 * are only logged.
	 */
	private void snapshotPhysicalTable() {
		if ((_table instanceof OMATable) == false)
			return;
		OMATable omaTable = (OMATable)_table;
		if (omaTable.isLive() == false)
			return;
		PhysicalTable omrTable = (PhysicalTable) omaTable.getOMAObject();
		if (omrTable == null)
			return;
		try {
			omrTable.getColumns(true);
		} catch (RemoteException e) {
			_logger.debug(
				"Failure during snapshotting table metadata", e
			);
		} catch (MdException e) {
			_logger.debug(
				"Failure during snapshotting table metadata", e
			);
		}
	}

	/**
	 * A clone failure surfaces as a MetadataException, so callers only deal with one exception
	 * type.
	 */
	private static ColumnManagerImpl2 copy (
			ColumnManagerImpl2 mgmt) throws MetadataException {
		ColumnManagerImpl2 out = null;
		try {
			out = (ColumnManagerImpl2) mgmt.clone();
		} catch (CloneNotSupportedException e) {
			throw new MetadataException(e);
		}
		return out;
	}

	/**
	 * @param mgr The modified column manager to apply.
	 */
	public synchronized ColumnManager.ColumnManagerResults setColumnMgr(ColumnManager mgr) throws MetadataException {
		// Checks run in this order: changeable, in its model, a ColumnManagerImpl2, built for this
		// exact data source, and columns managed. A manager taken from another data source is
		// refused even when its table is the same.
		changeableCheck();
		inModelCheck();
		if ((mgr instanceof ColumnManagerImpl2)==false) {
			MessageFormatter error=
				IQMetadataResourceBundle.getMessageFormatter("DataSourceTableImpl2.UnsupportedColumnMgmtType.fmt.txt",mgr==null?"null":mgr.getClass().toString());//$NON-NLS-1$ //$NON-NLS-2$
			throw new IQueryServicesIllegalArgumentException(error);
		}
		DataSourceTable mgmtDataSource = mgr.getDataSource();
		if (mgmtDataSource != this) {
			MessageFormatter error=
				IQMetadataResourceBundle.getMessageFormatter("DataSourceTableImpl2.ColumnManagementNotForDataSource.fmt.txt",mgmtDataSource==null?"null":mgmtDataSource.getIdentityString(),this.getIdentityString());//$NON-NLS-1$ //$NON-NLS-2$
			throw new MetadataException(error);
		}
		columnsNotManagedCheck();
		// Works on a copy, so the caller's object is never stored and later changes to it have no
		// effect here.
		ColumnManagerImpl2 colMgr = copy((ColumnManagerImpl2)mgr);
		colMgr.validateToSetOnDST();
		// The field is replaced only after validation and application succeed, so an exception
		// leaves the previous manager in place.
		ColumnManager.ColumnManagerResults results = performColumnManagement(colMgr);
		_columnManager = colMgr;
		return results;
	}

	/**
	 * Package-private guard that throws when column management is off for this data source.
	 */
	void columnsNotManagedCheck() throws MetadataException {
		if (_columnsAreManaged ==false) {
			MessageFormatter formatter = IQMetadataResourceBundle
			.getMessageFormatter("ColumnManagerImpl2.ColumnsAreNotManagedForDataSource.fmt.txt", this);//$NON-NLS-1$
			throw new MetadataException(formatter);
		}
	}

	/**
	 * Two passes over _columns. First, qualified columns whose physical column is in the omitted
	 * set are removed. Then a qualified column is created for each kept column that none wraps by
	 * identity. Example: [qc(A), qc(B)] with omitted {B} and kept {A, C} leaves [qc(A), qc(C)] and
	 * reports C added and B removed. When columns are not managed, both reported lists are empty.
	 */
	private ColumnManager.ColumnManagerResults performColumnManagement(ColumnManager mgmt) throws MetadataException{
		ArrayList<Column> physColsAdded = new ArrayList<Column>();
		ArrayList<Column> physColsRemoved = new ArrayList<Column>();
		if (_columnsAreManaged == false) {
			return new ColumnManagerResultsImpl(physColsAdded, physColsRemoved);
		}
		Collection omittedCols = mgmt.getOmittedColumns();
		ListIterator it = _columns.listIterator();
		while(it.hasNext()) {
			QualifiedColumn qc = (QualifiedColumn)it.next();
			Column physCol = qc.getColumn();
			if (omittedCols.contains(physCol)) {
				it.remove();
				physColsRemoved.add(physCol);
			}
		}
		Collection keptCols = mgmt.getKeptColumns();
		for (Iterator it1 = keptCols.iterator(); it1.hasNext();) {
			Column keptPhysColumn = (Column) it1.next();
			boolean found = false;
			ListIterator qcIter = _columns.listIterator();
			QualifiedColumn qc = null;
			while (found == false && qcIter.hasNext()) {
				qc = (QualifiedColumn)qcIter.next();
				found = keptPhysColumn == qc.getColumn();
			}
			if (found == false) {
				QualifiedColumnImpl qCol = new QualifiedColumnImpl(this, keptPhysColumn);
				_columns.add(qCol);
				physColsAdded.add(keptPhysColumn);
			}
		}
		return new ColumnManagerResultsImpl(physColsAdded, physColsRemoved);
	}	

	/**
	 * Scans every object in the model that references resources, collecting the physical columns
	 * of qualified columns that belong to this data source and are still in _columns; the
	 * identity-based list holds each column once.
	 */
	public List<Column> getUsedPhysicalColumns() throws MetadataException {
		unresolvedCheck();
		IdentityList physicalColumnsUsed = new IdentityList();
		AbstractModel model = getModel();
		List<BusinessModelObject> contents = model.getAllContainedObjects();
		for (BusinessModelObject bmo : contents) {
			if (bmo instanceof BusinessModelResourceReferencer){
				BusinessModelResourceReferencer bmrr = (BusinessModelResourceReferencer)bmo;
				List<QualifiedColumn> qualCols = bmrr.getResources(QualifiedColumn.class, BusinessModel.SEARCH_THRU_ALL);
				for (QualifiedColumn qc : qualCols){
					if (qc != null && qc.getDataSource() == this && _columns.contains(qc)) {
						Column physColumn = qc.getColumn(); 
						if (physColumn != null)
							physicalColumnsUsed.add(physColumn);
					}
				}
			}
		}
		return physicalColumnsUsed.toList();
	}

	/**
	 * Requires a resolved data source and a resolved table.
	 */
	public List<Column> getUnusedPhysicalColumns() throws MetadataException {
		unresolvedCheck();
		liveTableCheck();
		List<Column> physColumns = getColumnsUsingJomaCache(_table);
		// Add the unresolved physical columns that qualified columns still reference.
		for (QualifiedColumn qc : _columns) {
			Column physColumn = qc.getColumn();
			if (physColumn != null && physColumn.isUnresolved())
				physColumns.add(physColumn);
		}
		// The result is the table's columns plus unresolved columns still wrapped, minus those in
		// use. Example: table columns A, B, C, with A used, gives B and C.
		List<Column> usedColumns = getUsedPhysicalColumns();
		physColumns.removeAll(usedColumns);
		return physColumns;
	}

	/**
	 * True only for a resolved SASLibrary schema whose engine matches "SASIOIME" ignoring case;
	 * any other schema type, an unresolved library or a null engine gives false.
	 */
	public boolean isIMLETable() throws MetadataException {
		unresolvedCheck();
		boolean out = false;
		Schema schema = _accessPath.getSchema();
		if (schema instanceof SASLibrary) {
			SASLibrary lib = (SASLibrary)schema;
			if (lib.isUnresolved() == false) {
				String engine = lib.getEngine();
				out = "SASIOIME".equalsIgnoreCase(engine);
			}
		}
		return out;
	}

	/**
	 * A change event fires only when the value actually changes.
	 */
	public void setAggregateIMLEData(IMLETableAggregation aggregate) throws MetadataException {
		changeableCheck();
		if (_aggregateIMLEData!=aggregate){
			_aggregateIMLEData=aggregate;
			fireChangeEvent("Return aggregated data when table is IMLE data"); //$NON-NLS-1$
		}
	}

	public IMLETableAggregation getAggregateIMLEData() {
		unresolvedCheck();
		return _aggregateIMLEData;
	}

	/**
	 * Passes only for a non-null, resolved table; otherwise throws, naming the table's identity or
	 * "null".
	 */
	void liveTableCheck() throws MetadataException{
		if (_table!=null && _table.isUnresolved()==false) {
		} else {
			MessageFormatter error=
				IQMetadataResourceBundle.getMessageFormatter("DataSourceTableImpl2.ColumnManagementNotAvailableWhenUnderlyingTableIsUnresolved.fmt.txt",_table==null?"null":_table.getIdentityString());//$NON-NLS-1$ //$NON-NLS-2$
			throw new MetadataException(error);
		}
	}
	
	/**
	 * Throws when the model returned by getModel does not contain this data source.
	 */
	private void inModelCheck() throws MetadataException {
		AbstractModel model = getModel();
		if (model.contains(this) == false) {
			MessageFormatter error=
				IQMetadataResourceBundle.getMessageFormatter("DataSourceTableImpl2.DataSourceNotContainedInItsModel.fmt.txt",getIdentityString());//$NON-NLS-1$
			throw new MetadataException(error);
		}
	}

	/**
	 * Returns whether columns are managed within this table.
	 */
	public boolean getColumnsAreManaged() {
		return _columnsAreManaged;
	}

	/**
	 * Column management can be enabled. Also, it can be disabled.
	 */
	public void setColumnsAreManaged(boolean managed) throws MetadataException {
		changeableCheck();
		liveTableCheck();
		if(_columnsAreManaged !=managed){
			_columnManager.init(); 
			if (!managed) {
				// Without management, every physical column
				// gets a qualified column.
				addUnusedColumns();
			}
			_columnsAreManaged =managed;
			fireChangeEvent("The switch that controls whether columns are managed or not has changed."); //$NON-NLS-1$
		}
	}


	/**
	 * Replaces the columns referenced by the column manager with
	 * physically equivalent columns of this table. Columns of another
	 * table that have no equivalent are replaced by new unresolved columns.
	 * @param logger
	 * @throws MetadataException
	 */
	public void resyncColumnManagerColumnsWithPhysColumns(Logger logger) throws MetadataException {
		if (_columnsAreManaged) {
			// The available columns include unresolved
			// columns of the same table.
			List availCols = getAvailableReplacementColumns();
			List refdCols = _columnManager.getKeptColumns();
			refdCols.addAll(_columnManager.getOmittedColumns());
			for (Iterator it = refdCols.iterator(); it.hasNext();) {
				Object obj = it.next();
				if (obj instanceof OMAColumn) {
					OMAColumn col = (OMAColumn)obj;
					resynchColumnMgrColumn(
						_columnManager, col, availCols, logger, 
						col.getOwningTable() != _table);
				}
			}
		}
	}

	/**
	 * Combines the table's columns with the wrapped physical columns, keeps only those owned by
	 * this table, and puts resolved columns before unresolved ones, so a replacement search finds
	 * a resolved match first. Returns an empty list when there is no table.
	 */
	private List getAvailableReplacementColumns() throws MetadataException {
		List out = new ArrayList();
		List unresolvedCols = new ArrayList();
		// Columns of the table and of the qualified columns that
		// belong to the table; resolved ones first, then unresolved ones.
		if (_table != null) {
			IdentityList availablePhysCols = new IdentityList();
			availablePhysCols.addAll(_table.getColumns());
			IdentityList qcPhysCols = getPhysicalColumnsForQualifiedColumns();
			availablePhysCols.addAll(qcPhysCols.toList());
			for (int i = 0, size = availablePhysCols.size(); i < size; i++) {
				Column availColumn = (Column)availablePhysCols.get(i);
				if (_table == availColumn.getOwningTable()) {
					if (availColumn.isUnresolved())
						unresolvedCols.add(availColumn);
					else
						out.add(availColumn);
				}
			}
		}
		out.addAll(unresolvedCols);
		return out;
	}

	private void resynchColumnMgrColumn(
			ColumnManagerImpl2 colMgr, OMAColumn col, List availablePhysCols, 
			Logger logger, boolean differentTable) 
	throws MetadataException {
		Column replacementColumn = null;
		// The first physically equivalent column other than the column itself wins, scanning in
		// the order prepared by getAvailableReplacementColumns.
		for (int i=0, size = availablePhysCols.size(); i<size && replacementColumn==null; i++){
			Column availColumn = (Column) availablePhysCols.get(i);
			if (col == availColumn)
				continue;
			if (col.isPhysicallyEquivalent(availColumn))
				replacementColumn = availColumn;
		}
		if (differentTable && replacementColumn==null){
			// Create an unresolved equivalent column in this table.
			SessionContextInterface session = getBusinessModel().getSession();
			// The new column is owned by this table, so the table must be an OMATable here. It
			// carries the old column's SAS name and a flag that is true when its SAS type is "N".
			OMAColumn unresolvedCol = new OMAColumn(null, session, null);
			unresolvedCol.setUnresolved();
			unresolvedCol.setOwningTable((OMATable)_table);
			String sasName = col.getSasName();
			String sasType = col.getSasType();
			unresolvedCol.setExternalReferenceInfo(sasName, "N".equalsIgnoreCase(sasType));//$NON-NLS-1$
			replacementColumn = unresolvedCol;
			if (logger != null && logger.isDebugEnabled())
				logger.debug("An unresolved column is used in column management: \""//$NON-NLS-1$
						+ sasName + "\" in table \"" + _table.getLabel()+ "\"");//$NON-NLS-1$//$NON-NLS-2$
		}
		// A column of this same table with no equivalent is left as it is in the manager.
		if (replacementColumn != null){
			colMgr.replaceDirectReferences(col,replacementColumn);
		}
	}

	/**
	 * Holds the lists of physical columns added to and removed from _columns by
	 * performColumnManagement.
	 */
	static class ColumnManagerResultsImpl implements ColumnManager.ColumnManagerResults {
		private List _physColsAdded;
		private List _physColsOmitted;

		/**
		 * Constructs the results of column management from the
		 * columns that were added and removed.
		 */
		ColumnManagerResultsImpl (List physColsAdded, List physColsOmitted){
			_physColsAdded = physColsAdded;
			_physColsOmitted = physColsOmitted;
		}

		public Collection getRemovedColumns() {
			return ListUtils.newList(_physColsOmitted);
		}

		public Collection getAddedColumns() {
			return ListUtils.newList(_physColsAdded);
		}

	}


	/**
	 * Summary returned by addUnusedColumns. A list stays null when nothing of that kind happened,
	 * which toString uses to skip the section.
	 */
	static class ReadModification implements DataSourceTable.ReadModification {

		/** Columns added to the kept column list of the column manager by adding unused columns. */
		List _keptPhysColsAutoAdded; // Column

		/** Columns added to the omitted column list of the column manager by adding unused columns. */
		List _omittedPhysColsAutoAdded; // Column
		ArrayList<QualifiedColumn> _qualifiedColumnsCreated;
		DataSourceTableImpl2 _dst;

		ReadModification (DataSourceTableImpl2 dsti){
			_dst = dsti;
		}

		public DataSourceTable getDataSource(){
			return _dst;
		}

		/**
		 * Only kept columns auto added count; omitted columns and created qualified columns do
		 * not.
		 */
		boolean hasModsToTellAPIUser() {
			return _keptPhysColsAutoAdded!=null &&
							_keptPhysColsAutoAdded.size()>0;
		}

		public List getKeptColumnsAutoAddedToColumnManager() {
			return ListUtils.newList(_keptPhysColsAutoAdded);
		}

		/**
		 * The list is created on the first call, so null means no qualified column was created.
		 */
		void qualifiedColumnAdded(QualifiedColumnImpl qci) {
			if (_qualifiedColumnsCreated==null)
				_qualifiedColumnsCreated = new ArrayList<QualifiedColumn>();
			_qualifiedColumnsCreated.add(qci);
		}

		public String toString() {
			StringBuffer buf = new StringBuffer();
			if (_keptPhysColsAutoAdded!=null) {
				buf.append("Kept columns auto added: "); //$NON-NLS-1$
				colsIntoBuffer(_keptPhysColsAutoAdded,buf);
				buf.append('\n');
			}
			if (_omittedPhysColsAutoAdded!=null) {
				buf.append("Omitted columns auto added: "); //$NON-NLS-1$
				colsIntoBuffer(_omittedPhysColsAutoAdded,buf);
				buf.append('\n');
			}
			if (_qualifiedColumnsCreated!=null) {
				buf.append("Qualfied columns auto added: "); //$NON-NLS-1$
				colsIntoBuffer(_qualifiedColumnsCreated,buf);
				buf.append('\n');
			}
			return buf.toString();
		}

		/**
		 * Writes SAS names separated by commas; a column whose name cannot be read appears as an
		 * empty entry.
		 */
		private void colsIntoBuffer(List<? extends Column> cols, StringBuffer buf) {
			for (Iterator<? extends Column> it=cols.iterator(); it.hasNext();) {
				Column col = it.next();
				String sasName = ""; //$NON-NLS-1$
				try {
					sasName = col.getSasName();
				} catch (MetadataException e) {
				}
				buf.append(sasName);
				if (it.hasNext())
					buf.append(','); 
			}
		}
	}


	/**
	 * Intentionally no-op for this data source: unresolved child resources are not added here.
	 */
	public void addUnresolvedChildResource(PhysicalResource childResource) throws MetadataException {
		
	}

	/**
	 * The qualified columns serve as the child resources for every requested type.
	 */
	public List<PhysicalResource> getChildResources(ExternalResourceType type) throws MetadataException {
		return new ArrayList<PhysicalResource>(getColumns());
	}

	/**
	 * The parent is the schema of the access path.
	 */
	public PhysicalResource getParentResource() throws MetadataException {
		return _accessPath.getSchema();
	}

	public ExternalResourceType getResourceType() {
		return ExternalResourceType.Table;
	}

	/**
	 * Both search strings are always empty.
	 */
	public String getSearchString() throws MetadataException {
		return "";
	}
	
	public String getUsedBySearchString(ExternalResourceType usingType) throws MetadataException {
		return "";
	}

	/**
	 * Both hasChildResources and hasParentResource always answer true, whatever the columns or
	 * schema.
	 */
	public boolean hasChildResources() {
		return true;
	}
	
	public boolean hasParentResource() {
		return true;
	}
	
	// This data source is physically equivalent to its own table
	// and to tables with the same label.
	public boolean isPhysicallyEquivalent(PhysicalResource res) throws MetadataException {
		boolean returnValue = false;
		if (this == res) {
			returnValue = true;
		}
		else if (_table == res) {
			returnValue = true;
		}
		else if (res instanceof OMATable){
			// OMA tables are checked before other tables, so their labels compare ignoring case,
			// against the table's label or this data source's own label when there is no table.
			String label = (_table != null)?_table.getLabel():getLabel(); 
			if (label.equalsIgnoreCase(((OMATable)res).getLabel())){
				returnValue = true;
			}
		}
		else if (res instanceof Table){
			// Other tables compare case-sensitively against this data source's own label, not the
			// table's.
			String label = getLabel();
			if (label.equals(res.getLabel())) {
				returnValue = true;
			}
		}

		return returnValue;
	}

	/**
	 * Both setters are no-ops for this data source.
	 */
	public void setUnresolvedParentResource(PhysicalResource parentResource) throws MetadataException {
	}

	public void setUnresolvedProperties(PhysicalResource sourceResource) throws MetadataException {
	}
	
}

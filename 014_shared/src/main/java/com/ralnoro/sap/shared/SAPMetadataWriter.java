package com.ralnoro.sap.shared;

import com.ralnoro.etl.models.IComplexPersistableObject;
import com.ralnoro.etl.models.IModel;
import com.ralnoro.etl.models.data.IColumn;
import com.ralnoro.etl.models.data.IFolder;
import com.ralnoro.etl.models.data.IKey;
import com.ralnoro.etl.models.data.ILibrary;
import com.ralnoro.etl.models.data.IPhysicalTable;
import com.ralnoro.etl.models.impl.BaseModel;
import com.ralnoro.etl.models.impl.OMRAdapter;
import com.ralnoro.etl.models.other.IExtendedAttribute;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.PhysicalTable;
import com.ralnoro.metadata.remote.Property;
import com.ralnoro.metadata.remote.PropertySet;
import com.ralnoro.metadata.remote.PropertyType;
import com.ralnoro.metadata.remote.SASLibrary;
import com.ralnoro.metadata.remote.Tree;
import com.ralnoro.sap.shared.descriptor.TableDescriptor;
import com.ralnoro.sap.shared.util.resource.IPropertyBundle;
import com.ralnoro.sap.shared.util.resource.PropertyBundleFactory;
import com.ralnoro.workspace.Workspace;
import com.ralnoro.workspace.WsAppServer;
import com.ralnoro.workspace.WsAppServerCodeException;
import com.ralnoro.workspace.WsAppServerFailException;
import com.ralnoro.workspace.WsAppServerLibraryException;
import com.ralnoro.workspace.metadata.WsMetadataNameUtil;
import com.ralnoro.workspace.metadata.WsMetadataUtil;

import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Writes physical table metadata for selected SAP tables into a
 * metadata folder.
 */
public class SAPMetadataWriter {
	protected final String g_on = "1";
	protected final String g_off = "0";
	
	protected IPropertyBundle m_bundle;	
	protected WsAppServer m_appServer;
	protected SAPWizardContext m_ctx;	
	protected MdObjectStore m_store;	
	protected String m_reposID;
	protected Tree m_treeGroup = null;
	/**
	 * Maps table name to a List of column names to leave out. It is never null after construction,
	 * but a table may have no entry.
	 */
	protected HashMap m_unselCols;
	protected TableDescriptor[] m_tabs;
	/**
	 * Maps each selected table name to its key field names, with '/' replaced by '_'. It is filled
	 * by initializePrimaryKeyMap.
	 */
	protected HashMap m_pkMap;
	/**
	 * Stays null until the first warning, so getWarnings returns null when nothing failed.
	 */
	private List m_warnings;
	
	protected IModel m_model;
	/**
	 * Set only while writeMetadata runs. The helpers that call m_omr must not be used outside that
	 * call.
	 */
	protected OMRAdapter m_omr;

	/**
	 * New instance of the metadata writer which will be used to write the
	 * table metadata associated with the selected descriptors. Note, this
	 * object should NOT be reused for multiple writes as it makes no attempt 
	 * to determine which tables have already been processed through each 
	 * writeMetadata call. Create a new instance if you want to process
	 * a different set of tables.
	 * @param server The connected AppServer instance.
	 * @param store The Metadata ObjectStore keeping track of the current server.
	 * @param ctx The context information.
	 * @param repository The Metadata repository to which the metadata should be written.
	 * @param treeGroup the table folder to be written to.
	 * @param selTabs The SAP tables that are to be surfaced.
	 * @param unselColMap A map keyed off of table names. Each entry value is
	 * a List of the columns that are to be left out for that table.
	 */
	public SAPMetadataWriter(WsAppServer server, MdObjectStore store, SAPWizardContext ctx, CMetadata repository, Tree treeGroup, TableDescriptor[] selTabs, HashMap unselColMap) throws RemoteException {
		m_bundle = PropertyBundleFactory.getPropertyBundle(SAPMetadataWriter.class);
		m_appServer = server;
		m_store = store;
		m_ctx = ctx;		
		// The repository ID is taken from characters 9 to 16 of the
		// repository's fully qualified ID.
		m_reposID = repository.getFQID().substring(9,17);
		m_treeGroup = treeGroup;
		m_tabs = selTabs;
		m_unselCols = unselColMap;		
		m_model = new BaseModel();
		// An empty map lets later lookups return null per table, which isExcludeColumn treats as
		// "exclude nothing".
		if (m_unselCols == null) {
			m_unselCols = new HashMap();		
		}
	}

	/**
	 * Creates the SAS Table objects in the table group specified by the folder 
	 * attribute.
	 * @throws WsAppServerFailException
	 * @throws WsAppServerCodeException
	 * @throws WsAppServerLibraryException
	 * @throws MdException
	 * @throws RemoteException
	 * @throws SQLException
	 */
	public void writeMetadata() throws WsAppServerFailException, WsAppServerCodeException, WsAppServerLibraryException,
		MdException, RemoteException, SQLException {
		boolean bUndoSupported = true;
		boolean bModelEventsEnabled = true;
		
		// Not implemented for BW
		if (m_ctx.isBWWizard()) {
			// Thrown before any library, model or OMR state is touched.
			throw new IllegalStateException("method non-BW metadata writer is invoked for BW extraction");
		}
		try {
			// The caller's undo and event settings are saved so the finally block can restore them
			// even when a table fails.
			bUndoSupported = m_model.isUndoSupported();
			bModelEventsEnabled = m_model.isModelEventsEnabled();				
			m_model.setUndoSupported(false);
			m_model.setModelEventsEnabled(false);	
			// A fresh adapter is used for each call and disposed in the finally block.
			m_omr = new OMRAdapter(m_model, Workspace.getMdFactory(), "Save Table Metadata"); //$NON-NLS-1$
			// Libraries must be assigned first, because the key query and proc contents both read
			// through these librefs.
			assignSAPLibraries();

			// Get the primary keys for the selected tables.
			// This will be used to assign key status to the appropriate columns later on.
			initializePrimaryKeyMap();
	
			// Create the table information.  This will consist of the table 
			// metadata object which will hold references to the columns.
			// The columns will hold references to the table object, so both
			// are created before writing out to the OMR.
			for (int i = m_tabs.length - 1; i >= 0; i--) {
				Workspace.getDefaultLogger().debug("Working on Table = "+m_tabs[i]);
				// The folder is looked up again for each table and used as the folder of the new
				// table.
				Tree mdoFolder = (Tree)m_omr.acquireOMRObject(m_treeGroup.getId(), "Tree");
				IPhysicalTable sourceTable = createISAPSourceTable(m_tabs[i], (IFolder)m_omr.acquireObjectUsingTemplate(mdoFolder));
				// A null result means the table's proc contents failed and was recorded as a
				// warning. That table is skipped and the others continue.
				if (sourceTable != null) {
					Workspace.getDefaultLogger().debug("Done with table "+m_tabs[i]);
					sourceTable.saveToOMR(m_omr);
					WsMetadataUtil.updateModifiedByFor(m_omr.acquireOMRObject(sourceTable));
				}
			}
			// A single save after the loop persists every table built above.
			m_omr.save();
		} finally {
			m_model.setUndoSupported(bUndoSupported);
			m_model.setModelEventsEnabled(bModelEventsEnabled);
			if (m_omr != null) {
				m_omr.dispose();
				m_omr = null;
			}
		}
		
	}
	
	/**
	 * Allows this instance to be properly terminated, removing any references
	 * to related objects.
	 */
	public void cleanup() {
		m_bundle = null;
		m_appServer = null;	
		m_ctx = null;
		m_reposID = null;
		m_treeGroup = null;			
		m_unselCols = null;		
		m_tabs = null;
		try {
			// Remote failures are handed to Workspace rather than rethrown, so cleanup always
			// finishes clearing fields.
			m_store.dispose();
		} catch (RemoteException re) {
			Workspace.handleRemoteException(re);
		}
		m_store = null;
	}
	
	/**
	 * Adds a warning to the list of warnings produced by this writer. 
	 * Warnings are errors that were encountered during write operations that
	 * did not stop the whole write but prevented a particular object from
	 * being written to the repository.
	 * 
	 * An example scenario is that a WsAppServerCodeException is encountered
	 * while sending a proc contents request to the app server. This only
	 * means that a particular object could not be done and does not
	 * prevent another object from being written out.
	 * @param e the exception encountered while trying to write the object 
	 * metadata.
	 */
	protected void addWarning(Exception e) {
		// The list is created lazily on the first warning.
		if (m_warnings == null) {
			m_warnings = new ArrayList();
		}
		m_warnings.add(e);
	}
	
	/**
	 * Provides the exceptions that were encountered during metadata 
	 * instantiation that would prevent the SAS Table metadata for a particular
	 * SAP extract from getting into the repository.
	 * @return the exceptions that were encountered in the creation of metadata
	 * for the metadata wizard; otherwise returns null.
	 */
	public List getWarnings() {
		return m_warnings;
	}
	
	///////////////////////////////////////////////////////////////////////////////
	//
	// D A T A   A C C E S S   M E T H O D S
	//
	///////////////////////////////////////////////////////////////////////////////	

	protected void assignSAPLibraries() 
		throws WsAppServerFailException, WsAppServerCodeException, WsAppServerLibraryException, MdException, RemoteException {
		
		// Clear and reassign the library that holds the SAP tables
		m_appServer.clearLibref(m_ctx.getSAPEngineLibrary().getLibref());				
		// The libref is cleared before it is assigned, so an earlier assignment under the same
		// libref is replaced.
		m_appServer.assignLibref(m_ctx.getSAPEngineLibrary());
	
		// Clear and reassign the SAP metadata library
		m_appServer.clearLibref(m_ctx.getSAPMetaLibrary().getLibref());
		// The metadata library is assigned even when it isn't available, because
		// initializePrimaryKeyMap picks the source later.
		m_appServer.assignLibref(m_ctx.getSAPMetaLibrary());
	}

	protected void initializePrimaryKeyMap() throws WsAppServerFailException, SQLException, RemoteException {
		// m_tabs must hold at least one table, since m_tabs[0] is read without a check. Each table
		// gets an empty list, so tables without keys map to an empty list.
		m_pkMap = new HashMap(m_tabs.length);
		
		StringBuffer stmt = new StringBuffer();		
		// Key fields come from the metadata library's fields table when available, otherwise from
		// dd03l in the engine library.
		if (m_ctx.isMetadataAvailable()) {
			stmt.append("Select tabname, fldname as fieldName ");
			stmt.append("from ").append(m_ctx.getSAPMetaLibref()).append(".fields as p ");
			stmt.append("where p.fldname ne '.INCLUDE' ");			
		}
		else {
			stmt.append("Select p.tabname, p.fieldname ");
			stmt.append("from ").append(m_ctx.getSAPEngineLibref()).append(".dd03l as P ");
			// Only dd03l rows with as4local 'A' and a non-blank ROLLNAME are used. Both branches
			// skip .INCLUDE rows.
			stmt.append("where p.as4local = 'A' and P.ROLLNAME ne ''  ");
			stmt.append("and p.fieldname ne '.INCLUDE' ");
		}		
		// Both branches end inside a where clause, so this condition can be joined with "and".
		stmt.append("and keyflag = 'X' ");		
		stmt.append("and p.tabname in (");	
		
		// Quotes inside a table name are doubled to keep the literal intact
		stmt.append('\'').append(m_tabs[0].getName().replace("'", "''")).append('\'');
		// The map key is the unescaped name, matching names as the query returns them after
		// trimming.
		m_pkMap.put(m_tabs[0].getName(), new ArrayList());

		// For tables A and O'B the list becomes ('A','O''B').
		for (int i = 1; i < m_tabs.length; ++i) {
			stmt.append(',');
			stmt.append('\'').append(m_tabs[i].getName().replace("'", "''")).append('\'');
			m_pkMap.put(m_tabs[i].getName(), new ArrayList()); 
		}
		stmt.append(") order by p.tabname;");
		
		ResultSet rs = null;
		try {					
			rs = m_appServer.submitSQLStatement(stmt.toString());
			while (rs.next()) {
				// Character values come back padded, so they are trimmed before the map lookup.
				String tabname = rs.getString(1).trim();
				((List)m_pkMap.get(tabname)).add(rs.getString(2).trim().replace('/','_'));
			}
		}
		finally {
			// Closed in finally so a failing read doesn't leave the result set open.
			R3SDUtil.closeResultSet(rs);
		}
	}	
	
	///////////////////////////////////////////////////////////////////////////////
	//
	// M E T A D A T A   M O D E L   C R E A T I O N   M E T H O D S
	//
	///////////////////////////////////////////////////////////////////////////////
	
	protected void setTreeGroup(IComplexPersistableObject complexObject) throws MdException, RemoteException {
		// Call the function that uses a Tree object instead of a IFolder.
		setTreeGroup(complexObject, m_treeGroup);
	}	
	
	protected void setTreeGroup(IComplexPersistableObject complexObject, Tree group) throws RemoteException, MdException  {
		if (group != null) {
			// A folder already in the model is reused. Otherwise it is fetched from the OMR once.
			Object object = m_model.getObject(group.getFQID());
			if (object == null) {
				Tree mdoFolder = (Tree)m_omr.acquireOMRObject(group.getId(), "Tree");
				object = (IFolder)m_omr.acquireObjectUsingTemplate(mdoFolder);
			}
			complexObject.setFolder((IFolder)object);
		}
	}
	
	/**
	 * A null group leaves the object's current folder unchanged.
	 */
	protected void setTreeGroup(IComplexPersistableObject complexObject, IFolder group) throws RemoteException, MdException  {
		if (group != null) {
			complexObject.setFolder(group);
		}
	}
	
	protected IPhysicalTable createISAPSourceTable(TableDescriptor tab, IFolder folder) throws MdException, RemoteException, SQLException {
		// Tracks whether all column names are valid standard SAS names.
		boolean colWithinAtoZ = true;
		ArrayList keyColumns = new ArrayList();
		IPhysicalTable table;		
		List unselCols = null;		
		
		// Null when no columns were excluded for this table.
		unselCols = (List)m_unselCols.get(tab.getName());

		// The object name comes from tab.toString(), while the SAS table name and description come
		// from the descriptor.
		table = createIPhysicalTable(tab.toString(), tab.getName(), tab.getName(), tab.getDescription(), "SAP","DATA", folder); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Assign a library to this table.
		ILibrary library = (ILibrary)m_model.getObject(m_ctx.getSAPEngineLibrary().getFQID());
		// The engine library is reused if the model already holds it, so all tables share one
		// library object.
		if (library == null) {
			SASLibrary mdoLibrary = (SASLibrary)m_omr.acquireOMRObject(m_ctx.getSAPEngineLibrary().getFQID(), "SASLibrary");
			library = (ILibrary)m_omr.acquireObjectUsingTemplate(mdoLibrary);		
		}
		table.setLibrary(library);
		// Create the metadata entries.  These are the procedure contents
		// from the selected columns.  We will be checking for the primary keys
		// at the same time.
		String tmp = m_bundle.formatString("R3SDWriteMetadata.md.primaryKeyPlusTableName.fmt.txt", tab.getName()); //$NON-NLS-1$
		// Only app-server failures are turned into a warning plus null. SQL, metadata and remote
		// exceptions propagate and abort writeMetadata.
		try {
			// Create the column information.  Key columns are collected
			// in the list passed to "addColumnMetadata".  
			colWithinAtoZ = addColumnMetadata(tab, table, keyColumns, unselCols);											
			// Create primary keys if they exist.
			if (keyColumns.size() > 0) {
				// A primary key is created only when at least one column matched the key map.
				IKey key = m_model.getObjectFactory().createNewKey(table.getID());
				key.setName(tmp);
				key.setDescription(""); //$NON-NLS-1$
				key.setPrimary(true);
				for (int i = 0; i < keyColumns.size(); i++) {
					key.getColumnsList().add(keyColumns.get(i));
				}								
				table.getKeysList().add(key);
			}
		} catch (WsAppServerFailException ase) {
			Workspace.getDefaultLogger().debug("Error during proc contents for "+tab.getName()); //$NON-NLS-1$
			Workspace.getDefaultLogger().debug(ase.toString());
			addWarning(ase);
			return null;
		} catch (WsAppServerCodeException ase) {
			Workspace.getDefaultLogger().debug("Error during proc contents for "+tab.getName()); //$NON-NLS-1$
			Workspace.getDefaultLogger().debug(ase.toString());
			addWarning(ase);
			return null;
		}
		// Set special cases.  SAP table names may not be valid SAS names,
		// so the table is marked case sensitive in that case.  The second
		// check is whether any of the column names are not valid SAS names.
		table.setCaseSensitive(!R3SDUtil.isValidSASName(tab.getName()));
		table.setSpecialCharacters(!colWithinAtoZ);
		PhysicalTable mdoTable = (PhysicalTable)m_omr.acquireOMRObject(table);
		mdoTable.setDBMSType("SAP"); //$NON-NLS-1$
		return table;
	}

	protected IPhysicalTable createIPhysicalTable(String objName, String tabName, String sasTabName, String desc, String dbmsType, String memberType, IFolder folder) throws RemoteException, MdException {
				
		IPhysicalTable table = m_model.getObjectFactory().createNewPhysicalTable(m_reposID);
		// objName is the requested physical table name
		// tabName is the actual table name used to refer to the table in SAP
		// sasTabName is the translated table name the user might want to use to reference the table
		// Make the requested name valid within the folder; fall back to a
		// generated unique name if that is not possible.
		objName = WsMetadataNameUtil.getValidName(objName, (Tree)m_omr.acquireOMRObject(folder), "PhysicalTable"); //$NON-NLS-1$
		// getValidName returns null when no valid name can be made in the folder.
		if (objName == null) {
			objName = WsMetadataNameUtil.getUniqueNameForType("PhysicalTable"); //$NON-NLS-1$
		}
		table.setName(objName);
		
		table.setDescription(desc);		
		table.setSASTableName(sasTabName);
		// Only the member type "VIEW" marks a view. Callers here pass "DATA".
		table.setView(memberType.equals("VIEW")); //$NON-NLS-1$
		table.setFolder(folder);
		return table;
	}
	
	protected IColumn createIColumn(String sasColName, String desc, int colLength, int sasColLength, int sqlType, String sasType, String formatType, int formatLength, int formatDecs, String inFormat) throws RemoteException {
		IColumn col = m_model.getObjectFactory().createNewColumn(m_reposID);
		
		col.setName(sasColName);
		col.setDescription(desc);
		col.setLength(colLength);

		// 0 for character columns, 1 for numeric columns
		col.setType((sasType.equals("C")) ? 0 : 1); //$NON-NLS-1$		
		// All columns are created as nullable.
		col.setNullable(true);		
		
		// Formats are built as type, length, "." and optional decimals, e.g. "COMMA", 12, 2 gives
		// "COMMA12.2" and "$CHAR", 10, 0 gives "$CHAR10.".
		if (formatType.length() == 0 && formatLength == 0) {
			col.setFormat(""); //$NON-NLS-1$
		} else if (formatDecs == 0) {
			col.setFormat(formatType+formatLength+"."); //$NON-NLS-1$
		} else {
			col.setFormat(formatType+formatLength+"."+formatDecs); //$NON-NLS-1$
		}
		col.setInformat(inFormat);
		return col;
	}
		
    /**
     * Creates a metadata representation for each column of the table that
     * is not in the list of excluded columns.
     * @param tab the selected table whose column are to be represented
     * @param ptab the table which the columns will be associated with
     * @param keyColumns the list that receives the columns that are primary keys
     * @param exclCols the columns to leave out; may be null
     * @return true if all of the column names match the standard SAS format. 
     * False otherwise
     * @throws WsAppServerFailException
     * @throws WsAppServerCodeException
     * @throws SQLException
     */
	protected boolean addColumnMetadata(TableDescriptor tab, IPhysicalTable ptab, List keyColumns, List exclCols) throws WsAppServerFailException, WsAppServerCodeException, SQLException, RemoteException {
		boolean rc = true;
		String name;
		String tableName = tab.getName();
		// If there is a slash in the name, it has to be written as a
		// SAS name literal.
		tableName = (tableName.indexOf('/') >= 0) ? ("'"+tableName+"'n") : tableName; //$NON-NLS-1$ //$NON-NLS-2$	
		// Submit the proc contents to get all the details		
		StringBuffer stmtbuf = new StringBuffer(200);
		// proc contents must run before the select below, because it writes the column details
		// into work.outCont. A name such as A/B is written as 'A/B'n.
		stmtbuf.append("proc contents data=").append(m_ctx.getSAPEngineLibref()).append('.').append(tableName).append(" out=work.outCont noprint nodetails;\n").append("run;\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String stmt = stmtbuf.toString();
		
		Workspace.getDefaultLogger().debug(" Submitting Source: "+stmt); //$NON-NLS-1$
		m_appServer.submitSASCode(stmt);
		stmtbuf = new StringBuffer(200);
		stmtbuf.append("select name, type, length, label, format, formatl, formatd, informat"); //$NON-NLS-1$
		// Ordering by varnum keeps the table's own column order.
		stmtbuf.append(" from work.outCont order by varnum"); //$NON-NLS-1$
		ResultSet rs = null;
		try {			
			rs = m_appServer.submitSQLStatement(stmtbuf.toString());
			while (rs.next()) {
				name = rs.getString("NAME").trim(); //$NON-NLS-1$
				// Excluded columns get no IColumn, no key check and no table link.
				if (isExcludeColumn(exclCols, name)) {
					continue;
				}				
				IColumn col = createIColumn(
					name,
					rs.getString("LABEL").trim(), //$NON-NLS-1$
					rs.getInt("LENGTH"), //$NON-NLS-1$
					rs.getInt("LENGTH"), //$NON-NLS-1$
					Types.VARCHAR,
					(rs.getInt("TYPE") == 1) ? "N" : "C", //$NON-NLS-1$ //$NON-NLS-2$
					rs.getString("FORMAT").trim(), //$NON-NLS-1$
					rs.getInt("FORMATL"), //$NON-NLS-1$
					rs.getInt("FORMATD"), //$NON-NLS-1$
					rs.getString("INFORMAT").trim() //$NON-NLS-1$
				);
				// Remember whether any column name is not a valid standard SAS name.
				if (rc) {
					// Once a column fails, rc stays false and later names are not checked.
					rc = R3SDUtil.isValidSASName(name);
				}
				// The column joins keyColumns before its key property is written, so if the
				// property fails the column stays in the primary key and only a warning is added.
				try {
					// Assign the column as a primary key, if it is.
					if (((List)m_pkMap.get(tab.getName())).contains(name.replace('/','_'))) {
						keyColumns.add(col);
						setSAPKeyProperty(col);
					}
				}
				catch (MdException mdoe) {
					Workspace.getDefaultLogger().debug("Error during primary key creation for "+tab.getName()); //$NON-NLS-1$
					Workspace.getDefaultLogger().debug(mdoe.toString());
					addWarning(mdoe);
				}
				catch (RemoteException re) {
					Workspace.handleRemoteException(re);
				}
				col.setTable(ptab);
			}
			
		} finally {			
			R3SDUtil.closeResultSet(rs);		
		}		
		return rc;
	}	
	
	protected boolean isExcludeColumn(List exclCols, String colName) {
		if (exclCols == null) {
			return false;
		}
		boolean rc = false;
		
		colName = colName.replace('/','_');
		// The loop stops at the first match. The comparison ignores case and treats '/' and '_' as
		// equal, so "A/B" matches "a_b".
		for (int i = exclCols.size() - 1; (i >= 0) && !rc; i--) {
			String name = ((String)exclCols.get(i)).replace('/','_');
			rc = name.equalsIgnoreCase(colName);
		}
		return rc;
	}

	private void setSAPKeyProperty(IColumn aColumn) throws MdException, RemoteException {
		// Builds the SAP attribute property set that marks the column as a key field.
		PropertySet propertySet  = (PropertySet)Workspace.getMdFactory().createComplexMetadataObject(m_store, "SAP", "PropertySet", m_reposID);			
		propertySet.setSetRole("ATTRIBUTES"); //$NON-NLS-1$
		propertySet.setDesc(m_bundle.getString("R3SDWriteMetadata.SAPPropertySet.Desc.txt")); //$NON-NLS-1$
		String name = "KEYFIELD"; //$NON-NLS-1$
		Property property = (Property)Workspace.getMdFactory().createComplexMetadataObject(m_store, name, "Property", m_reposID);
		property.setName(name);
		property.setPropertyName(name);
		property.setPropertyRole("INPUT"); //$NON-NLS-1$
		property.setDefaultValue("1"); //$NON-NLS-1$
		property.setUseValueOnly("1"); //$NON-NLS-1$
		property.setIsExpert("1");	 //$NON-NLS-1$
		property.setIsLinked("0"); //$NON-NLS-1$
		property.setIsUpdateable("0"); //$NON-NLS-1$
		// double-quotes on both sides.
		property.setDelimiter("\"\""); //$NON-NLS-1$
		property.setDesc(m_bundle.getString("R3SDWriteMetadata.SAPColumnProperty.Key.Desc.txt")); //$NON-NLS-1$
		PropertyType propertyType = (PropertyType)Workspace.getMdFactory().createComplexMetadataObject(m_store, m_bundle.getString("R3SDWriteMetadata.PropertyTypeNameString.txt"), "PropertyType", m_reposID); //$NON-NLS-1$ //$NON-NLS-2$
		propertyType.setSQLType(Types.VARCHAR);
		property.getOwningTypes().add(propertyType);
		propertySet.getProperties().add(property);
		// The column is linked to the property set only by the set's name and id.
		aColumn.setUserProperty(propertySet.getName(), propertySet.getId());
	}

	protected void addExtension(String name, String value, String desc, IComplexPersistableObject complexObject) throws RemoteException {
		// The attribute is created under the owner's ID and then appended to that owner's list.
		IExtendedAttribute extAttr = m_model.getObjectFactory().createNewExtendedAttribute(complexObject.getID());
		extAttr.setName(name);
		extAttr.setValue(value);
		extAttr.setDescription(desc);
		complexObject.getExtendedAttributesList().add(extAttr);
	}	
}

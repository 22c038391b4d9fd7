/*
 * Wraps a remote physical table metadata object and exposes its schema, columns, keys, access
 * paths, dataset options and name-quoting flags through the model interfaces, converting remote
 * objects to model objects with getReposObject(s). A table may be unresolved, meaning it was read
 * from an external reference and has no server object behind it. In that case its columns and
 * parent come from local fields. Those fields are filled by consumeExternalReferenceAttributes,
 * readExternalReferenceV1 and the resolution hooks addUnresolvedChildResource and
 * setUnresolvedParentResource. writeReposColumns encodes columns as semicolon-separated id,name
 * pairs and parseAndAddColumns decodes the same format. The quoting flags are read once, in the
 * wrapping constructor.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.IQueryServicesIllegalArgumentException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.MetadataUnresolvedException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.MetadataRepositoryResource;
import com.ralnoro.iquery.metadata.business.impl.OMRTemplates;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.ReadingContextV2;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.physical.AccessPath;
import com.ralnoro.iquery.metadata.physical.AccessPathToRelationalData;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.ForeignKey;
import com.ralnoro.iquery.metadata.physical.Index;
import com.ralnoro.iquery.metadata.physical.IndexKey;
import com.ralnoro.iquery.metadata.physical.Key;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.PrimaryKey;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.SASWorkspaceServer;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.physical.StructuredData;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.physical.TableRelationshipKey;
import com.ralnoro.iquery.metadata.physical.TableResource;
import com.ralnoro.iquery.metadata.physical.UniqueKey;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.iquery.util.AssociationListUtil;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.DatabaseSchema;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdOMIUtil;
import com.ralnoro.metadata.remote.PhysicalTable;
import com.ralnoro.metadata.remote.Property;
import com.ralnoro.metadata.remote.PropertySet;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * IQMService implementation of Table. Translates calls into OMI calls and
 * returns IQMService model objects.
 */
public class OMATable extends OMAResourceImpl implements Table, TableResource, StructuredData {

	private static final long serialVersionUID = 1L;
	/**
	 * Remote table this object wraps; stays null when the no-argument constructor is used.
	 */
	private PhysicalTable omrTable;
	/**
	 * Parent schema for an unresolved table when the V2 resolution rules do not apply;
	 * getRelationalSchema and getParentAssociation return it in that case.
	 */
	private OMARelationalSchema relationalSchemaWhenV1Unresolved = null;
	/**
	 * Parent library for an unresolved table under the V2 resolution rules; getParentResource
	 * prefers it over the resource container.
	 */
	private OMASASLibrary _accessingSASLibraryWhenV2Unresolved = null;
	/**
	 * Columns of an unresolved table, filled while reading external references or through
	 * addUnresolvedChildResource; getColumns returns a copy of it when the table is unresolved.
	 */
	private List<OMAColumn> unresolvedColumnsWhenUnresolved = new ArrayList<OMAColumn>();
	/**
	 * Both flags are true only when the matching DBMSNames property value is "Y" in any letter
	 * case, and otherwise stay false.
	 */
	private boolean caseEnabled, specialCharEnabled;

	private static final Logger _logger = LogManager.getLogger(OMATable.class);
	private static final Logger _OMALogger = LogManager.getLogger("com.ralnoro.iquery.metadata.physical.oma");

	/**
	 * Member type compared case-insensitively in getColumns to decide whether duplicate column
	 * names are dropped.
	 */
	private static final String MEMBER_TYPE_VIEW = "View";

	/**
	 * For use by serialization framework.
	 */
	public OMATable(){
		
	}
	
	/**
	 * Constructor
	 * 
	 * @param omrTable
	 *            OMR Table object that this object wraps
	 * @param session
	 *            session object for this object
	 * @param metadataServer
	 *            Metadata server object for this object
	 * @throws MetadataException
	 */
	public OMATable(PhysicalTable omrTable, SessionContextInterface session, MetadataServerInterface metadataServer)
		throws MetadataException {
		super(omrTable, session, metadataServer);
		// The field must be assigned before loadQuotingProperties runs, because that method reads
		// the property sets from omrTable.
		this.omrTable = omrTable;
		loadQuotingProperties();
	}


	protected String getDefinitionElementName() {
		return "ReposTable";
	}


	protected void addRelationshipsToUnresolvedResources(IdentityHashMap mapping) 
	{
		// Registers the unresolved columns with the mapping under the "Columns" relationship.
		noteRelationshipsWithOtherUnresolvedResources(mapping,
		   "Columns",
		   unresolvedColumnsWhenUnresolved);
	}



	public OMASASLibrary getAccessingSASLibraryWhenUnresolved() {
		return _accessingSASLibraryWhenV2Unresolved;
	}
	
	
	public void setAccessingSASLibraryWhenUnresolved(SASLibrary lib) {
		// The cast throws ClassCastException for a SASLibrary that is not an OMASASLibrary.
		_accessingSASLibraryWhenV2Unresolved = (OMASASLibrary) lib;
	}

	

	public String getSasName() throws MetadataException {
		String name = null;
		try {
	    // An unresolved table throws before any remote call. If error(e) returns after a
	    // RemoteException, the method returns null.
	    if (isUnresolved())
		    throw new MetadataUnresolvedException(this, this.getLabel());
			name = omrTable.getSASTableName();
		} catch (RemoteException e) {
			error(e);
		}
		return name;

	}

	
	public String getDbmsName() throws MetadataException {
		String name = null;
		try {
	    if (isUnresolved())
		    throw new MetadataUnresolvedException(this, this.getLabel());
			name = omrTable.getTableName();
		} catch (RemoteException e) {
			error(e);
		}

		return name;

	}

	public OMAResourceImpl getResourceContainer() throws MetadataException {
		// The schema is cast to OMAResourceImpl, so it must come from this package's
		// implementations.
		return (OMAResourceImpl) this.getRelationalSchema();
	}

	public String getRelationshipNameFromKnownConstrainer() {
		return "Tables";
	}

	public MetadataRepositoryResource getConstrainingResource()
			throws MetadataException {
		return null;
	}
	
	/**
	 * @see com.ralnoro.iquery.metadata.physical.Table#getRelationalSchema()
	 */
	public RelationalSchema getRelationalSchema() throws MetadataException {
		RelationalSchema outSchema = null;

    // Unresolved V2 tables go through unresolvedCheck and leave outSchema null if it returns;
    // unresolved V1 tables return the schema stored by setOwningRelationalSchema, which may be
    // null.
    if (isUnresolved()) {
    	if (getV2ResourceResolutionRelationshipsApply() )
    	  unresolvedCheck();
    	else
    	  outSchema = relationalSchemaWhenV1Unresolved;
    }
    else {		
			try {
				// retrieve data using getTablePackage method.
				com.ralnoro.metadata.remote.RelationalSchema schema = omrTable
						.getTablePackage();

				// The remote table package is mapped to its model object.
				outSchema = (RelationalSchema) getReposObject(schema);

			} catch (MdException e) {
				throw new MetadataException(e);
			} catch (RemoteException e) {
				throw new MetadataException(e);
			}
		}
		return outSchema;
	}

	/**
	 * Setter for relationalSchemaWhenV1Unresolved. 
	 */

	public void setOwningRelationalSchema(OMARelationalSchema inputRelationalSchema) {
		relationalSchemaWhenV1Unresolved = inputRelationalSchema;
	}

	/**
	 * @see com.ralnoro.iquery.metadata.physical.StructuredData#getColumns()
	 */
	public List<Column> getColumns() throws MetadataException {
		return this.getColumns(true);
	}

	/**
	 * When forceQueryToOMR is false, the column objects already loaded on omrTable are wrapped
	 * with no server round trip; getChildResources relies on this.
	 */
	public List<Column> getColumns(boolean forceQueryToOMR) throws MetadataException {
		_OMALogger.debug(">> getColumns"); //$NON-NLS-1$
		List<Column> columns;
		try {
	    if (!isUnresolved()) {
				// Optionally load the columns from the server first.
			  if (forceQueryToOMR)
			    fetchColumns();
				columns = getReposObjects(omrTable.getColumns(), Column.class);
	
				/*
				 * Views can have duplicate column names; only the first column
				 * of each name is kept.
				 */
				if (MEMBER_TYPE_VIEW.equalsIgnoreCase(omrTable.getMemberType())) {
					
					// Map values mean seen once (FALSE) or duplicate already logged (TRUE), so
					// each duplicated name is logged only once. Names are upper-cased, so for SAS
					// names A, a, A the list keeps only the first A and logs once.
					HashMap<String, Boolean> map = new HashMap<String, Boolean>(
							columns.size() * 2);
					Iterator<Column> iter = columns.iterator();
					while (iter.hasNext()) {
						Column column = iter.next();
						String columnName = column.getSasName().toUpperCase();
		
						if (!map.containsKey(columnName)) {
							map.put(columnName, Boolean.FALSE);
						} 
						else {
							// report the first duplicate of each name
							if (Boolean.FALSE.equals(map.get(columnName))) {
								if (_logger.isDebugEnabled())
									_logger.debug("Column named " + columnName + //$NON-NLS-1$
										" is duplicated in the table " + getLabel() + //$NON-NLS-1$
										". Explicit references to it will be to the first one."); //$NON-NLS-1$
								map.put(columnName, Boolean.TRUE);
							}
							iter.remove();
						}
					}
				}
	    } 
	    else {
				// A copy is returned, so callers cannot change the internal unresolved column
				// list.
				columns = new ArrayList<Column>(unresolvedColumnsWhenUnresolved);
	    }
	} catch (MdException e) {
		_logger.error("",e);
		throw new MetadataException(e);
	} catch (RemoteException e) {
		_logger.error("",e);
		throw new MetadataException(e);
	}
	if (_OMALogger.isDebugEnabled())
    _OMALogger.debug("<< getColumns returning: " + columns);
	return columns;
	}



	private void fetchColumns() throws RemoteException, MdException 
	{
	 // Load the table's columns from the server using the columns template.
	  String template = OMRTemplates.getColumnsInTableTemplate();
    // Loads the table's columns into the remote object store using the columns template, so the
    // later omrTable.getColumns() sees them.
    MdOMIUtil omiUtil = omrTable.getObjectStore().getFactory().getOMIUtil();
    omiUtil.getMetadataAllDepths(omrTable, null, null, template, 260);
	}

	/**
	 * @see com.ralnoro.iquery.metadata.physical.StructuredData#getKeys()
	 */
	public List<Key> getKeys() throws MetadataException {
		_OMALogger.debug(">> getKeys");
		List<Key> results = this.getKeys(Key.class);
		if (_OMALogger.isDebugEnabled())
	    _OMALogger.debug("<< getKeys returning: " + results);
		return results;
	}

	/**
	 * @see com.ralnoro.iquery.metadata.physical.StructuredData#getKeys(java.lang.Class)
	 */
	public <T extends Key> List<T> getKeys(@Nonnull Class<T> type) throws MetadataException {
		_OMALogger.debug(">> getKeys");

    // Runs before the type is checked, so an unresolved table is checked before a bad argument is
    // reported.
    unresolvedCheck();
		
		if (type == null) {
			throw new IllegalArgumentException("");
		}

		// Rejects classes outside the Key hierarchy before any remote call.
		if (!Key.class.isAssignableFrom(type)) {
			throw new IQueryServicesIllegalArgumentException(IQMetadataResourceBundle.getMessageFormatter("OMAColumn.illegalType.fmt.txt", "com.ralnoro.iquery.metadata.physical.Key")); //$NON-NLS-1$
		}

		// Raw list; the elements are returned unchecked as List<T>.
		List results = new ArrayList();
		try {
			/*
			 * Primary keys are taken from the unique keys. If a particular
			 * table has more than one primary key, all of them are returned.
			 */
			if (PrimaryKey.class.isAssignableFrom(type)) {
				List keys = getReposObjects(omrTable.getUniqueKeys());
				Iterator it = keys.iterator();
				while (it.hasNext()) {
					Object object = it.next();
					// Only unique keys whose model object is an OMAPrimaryKey count as primary
					// keys.
					if (object instanceof OMAPrimaryKey) {
						results.add(object);
					}
				}
			} else if (UniqueKey.class.isAssignableFrom(type)) {
				results.addAll(getReposObjects(omrTable.getUniqueKeys()));
			} else if (ForeignKey.class.isAssignableFrom(type)) {
				results.addAll(getReposObjects(omrTable.getForeignKeys()));
			} else if (TableRelationshipKey.class.isAssignableFrom(type)) {
				// Recursive calls repeat unresolvedCheck and the debug logging; the result is
				// unique keys followed by foreign keys.
				results.addAll(getKeys(UniqueKey.class));
				results.addAll(getKeys(ForeignKey.class));
			} else if (IndexKey.class.isAssignableFrom(type)) {
				// Index keys are extracted from the table's indexes.
				List indexes = getReposObjects(omrTable.getIndexes());
				Iterator it = indexes.iterator();
				while (it.hasNext()) {
					Index index = (Index) it.next();
					// One key is added per index, in index order.
					IndexKey indexKey = index.getKey();
					results.add(indexKey);
				}
			} else if (Key.class.isAssignableFrom(type)) {
				results.addAll(getKeys(TableRelationshipKey.class));
				results.addAll(getKeys(IndexKey.class));
			} else {
				// the "type" isn't a valid argument for this method.
				throw new IQueryServicesIllegalArgumentException(IQMetadataResourceBundle.getMessageFormatter("OMAColumn.illegalType.fmt.txt", "com.ralnoro.iquery.metadata.physical.Key")); //$NON-NLS-1$
			}
		} catch (MdException e) {
			error(e);
		} catch (RemoteException e) {
			error(e);
		}
		if (_OMALogger.isDebugEnabled())
	    _OMALogger.debug("<< getKeys returning: " + results);
		return results;
	}

	public void consumeExternalReferenceAttributes(AttributesProvider attrsProvider)
			throws SAXException {
		// The superclass consumes its attributes first. Character columns are added before numeric
		// ones, which sets their order in the unresolved column list.
		super.consumeExternalReferenceAttributes(attrsProvider);

		ReadingContextV2 readingContext = attrsProvider.getReadingContext();
		String attr = attrsProvider.consumeAttr("charCols");
		if (attr != null)
			parseAndAddColumns(attr, readingContext, false);
		attr = attrsProvider.consumeAttr("numCols");
		if (attr != null)
			parseAndAddColumns(attr, readingContext, true);

		// Back-links every unresolved column, including any added before this call.
		setColumnToTableLink();
	}

	/**
	 * Worked example: "g1,a;g2,b;;c" yields "g1,a" at the first single ';', then the pair ";;"
	 * sets the flag, and the rest "g2,b;;c" is processed at the end and unescaped to name "b;c". A
	 * name ending in ';' is written as "a;;" and then the separator, giving "g1,a;;;g2,b", which
	 * parses as "g1,a;" and "g2,b".
	 */
	private void parseAndAddColumns(String attr, ReadingContextV2 readingContext, boolean colTypeIsNumeric) throws SAXException {
		// The string is a bunch of GUID,Name pairs ("Name" is the SAS
		// name)separated by semi-colons.
		// Since semicolons are also in names, they need to be duplicated inside
		// names.
		// If we run across a single semi-colon then we end a Column
		boolean done = false;
		int semiColon = -1;
		int columnTextStart = 0;
		boolean columnHasDoubledSemicolons = false;
		while (!done) {
			semiColon = attr.indexOf(';', semiColon + 1);
			// No further semicolon, so the remaining text is the last column. An empty attribute
			// reaches here as "" and adds nothing, because it has no comma.
			if (semiColon == -1) {
				String text = attr.substring(columnTextStart);
				processColumnText(text, readingContext, colTypeIsNumeric,
						columnHasDoubledSemicolons);
				done = true;
			} else if (semiColon + 1 < attr.length()) {
				// This may be end of text or 2nd semicolon.
				char nextChar = attr.charAt(semiColon + 1);
				if (nextChar == ';') {
					// skip over 2nd semi-colon
					semiColon++;
					columnHasDoubledSemicolons = true;
				} else {
					String text = attr.substring(columnTextStart, semiColon);
					processColumnText(text, readingContext, colTypeIsNumeric,
							columnHasDoubledSemicolons);
					columnTextStart = semiColon + 1;
					columnHasDoubledSemicolons = false;
				}
			}
		}
	}

	/**
	 * Splits at the first comma, so the id must not contain a comma while the name may. Text with
	 * no comma is skipped silently.
	 */
	private void processColumnText(String columnText, ReadingContextV2 readingContext,
			boolean colTypeIsNumeric, boolean hasSemi) throws SAXException {
		if (hasSemi) {
			columnText = unDoubleSemicolons(columnText);
		}
		// columnText has a GUID followed by a comma followed by the "Name"
		int iComma = columnText.indexOf(',');
		if (iComma >= 0) {
			String columnPersistenceID = columnText.substring(0, iComma);
			String sasName = columnText.substring(iComma + 1);
			// Gets the column object registered for this persistence id as a ReposColumn element.
			OMAColumn omaColumn = (OMAColumn) readingContext.getObjectForNewObjectElement(columnPersistenceID, "ReposColumn");
			// Stores the SAS name and the numeric or character kind for use until the column is
			// resolved.
			omaColumn.setExternalReferenceInfo(sasName, colTypeIsNumeric);
			unresolvedColumnsWhenUnresolved.add(omaColumn);
		}
	}

	/**
	 * Collapses each ";;" to a single ';' and keeps a lone ';' unchanged.
	 */
	private static String unDoubleSemicolons(String text) {
		StringBuffer buf = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			buf.append(c);
			if (c == ';' && i + 1 < text.length() && text.charAt(i + 1) == ';')
				i++;
		}
		return buf.toString();
	}

	
	protected void readExternalReferenceV1(Element thisElement,
		ReadingContext readingContext) throws MetadataException {
	
	  super.readExternalReferenceV1(thisElement, readingContext);
	  
	  // Replaces, rather than extends, the unresolved column list.
	  unresolvedColumnsWhenUnresolved = pre92_readExternalReferenceListDirectlyUnderElement(
	  	thisElement,
	  	readingContext,
	  	"ReposColumn",
	  	new Class[] {OMAColumn.class});
	  setColumnToTableLink();
	}

	private void setColumnToTableLink() {
		// Set the link from each column back to this table.
		int size = unresolvedColumnsWhenUnresolved.size();
		for (int i = 0; i < size; i++) {
			OMAColumn unresolvedColumn = unresolvedColumnsWhenUnresolved
					.get(i);
			unresolvedColumn.setOwningTable(this);
		}
	}

	@Nonnull
	public List<AccessPath> getAccessPaths() throws MetadataException {
    // Produces one access path per pair of client library and workspace server; other software
    // server types are skipped.
    unresolvedCheck();

    try {
			List<SASLibrary> ourLibs = this.getClientSASLibrariesThatCanAccessThisTable();
			List<AccessPath> outPaths = new ArrayList<AccessPath>(ourLibs.size());
			Iterator<SASLibrary> itLibs = ourLibs.iterator();
			while (itLibs.hasNext()) {
				SASLibrary ourLib = itLibs.next();
				List<SoftwareServer> ourServers = ourLib.getSoftwareServers();
				Iterator<SoftwareServer> itServers = ourServers.iterator();
				while (itServers.hasNext()) {
					SoftwareServer ourServer = itServers.next();
					if (ourServer instanceof SASWorkspaceServer) { // Force server to be SASWorkspaceServer
						SASWorkspaceServer sasWorkspaceServer = (SASWorkspaceServer) ourServer;
						AccessPath path = new AccessPathToRelationalData(sasWorkspaceServer, ourLib);	
						outPaths.add(path);
					}
				}
			}
			return outPaths;
		} catch (MdException e) {
			throw new MetadataException(e);
		} catch (RemoteException e) {
			throw new MetadataException(e);
		}
	}

	/**
	 * Helper function to get list of SASLibrary objects that can access this
	 * table (don't count DBMS libraries).
	 * 
	 * A library returned here may have no workspace server associated with it.
	 * 
	 * @return list of SASLibrary objects that can access this table
	 * @throws MdException
	 * @throws RemoteException
	 */
	private List<SASLibrary> getClientSASLibrariesThatCanAccessThisTable()
			throws MdException, RemoteException, MetadataException {
		List<com.ralnoro.metadata.remote.SASLibrary> tempLibList;
		List<SASLibrary> libs = new ArrayList<SASLibrary>();
		com.ralnoro.metadata.remote.RelationalSchema tablePackage = omrTable.getTablePackage();
		if (tablePackage instanceof DatabaseSchema) {
			tempLibList = AssociationListUtil.filteredSnapshot( tablePackage.getUsedByPackages(),
					com.ralnoro.metadata.remote.SASLibrary.class);
		} else {
			tempLibList = new ArrayList<com.ralnoro.metadata.remote.SASLibrary>();
			if (tablePackage instanceof com.ralnoro.metadata.remote.SASLibrary)
				tempLibList.add((com.ralnoro.metadata.remote.SASLibrary)tablePackage);
		}
		
		int size = tempLibList.size();
		while (size > 0) {
			// Walks down from the end, so libraries appended in this pass sit beyond index i and
			// are handled in the next pass. Example: schema S used by L1, L1 used by L2, L2 used
			// by none: pass 1 turns [L1] into [L2], and pass 2 adds L2.
			for (int i = size - 1; i >= 0; i--) {
				com.ralnoro.metadata.remote.SASLibrary omrLib = tempLibList.get(i);
				// A library that no other SAS library uses is a top-level client and is kept.
				// Otherwise its users replace it in the work list.
				List<com.ralnoro.metadata.remote.SASLibrary> omrSasLibraries = AssociationListUtil.filteredSnapshot( omrLib.getUsedByPackages(true), com.ralnoro.metadata.remote.SASLibrary.class);
				if (omrSasLibraries.isEmpty()) {
					SASLibrary ourLib = (SASLibrary) getReposObject(omrLib);
					if (ourLib != null) {
						// There is no duplicate check, so a library reached along two chains is
						// added once per chain.
						libs.add(ourLib);
					}
				} else {
					// "replace" the original rule 
					tempLibList.addAll(omrSasLibraries);
				}
				// we are always moving "up", so always remove the rule that is being processed.
				tempLibList.remove(i);
			}
			size = tempLibList.size();
		}
		return libs;
	}

	/**
	 * Each option adds a leading space. Value-only options add just the value; the others add
	 * name, delimiter and value, with a blank delimiter becoming "=", so OBS with delimiter " "
	 * and value 10 gives " OBS=10".
	 */
	public String getDataSetOptionsAsString() {
		String options = "";
		try {
			CMetadata metadata = this.getOMAObject();
			if (metadata instanceof PhysicalTable) {
				List<Property> datasetOptions = AssociationListUtil.<Property>filteredSnapshot(((PhysicalTable) metadata).getProperties(true), Property.class);
				
				StringBuffer optionsBuf = new StringBuffer();
				for (Property datasetOption : datasetOptions) {
					if (datasetOption.getUseValueOnly() != 0) {
						optionsBuf.append(" ").
						    append(datasetOption.getDefaultValue());
					} 
					else {
						String delim = datasetOption.getDelimiter();
						if (delim.trim().length() == 0) {
							delim = "="; //$NON-NLS-1$
						}
						optionsBuf.append(" ");
						optionsBuf.append(datasetOption.getPropertyName());
						optionsBuf.append(delim).append(
								datasetOption.getDefaultValue());

					}
				}
				// Assigned only after the loop completes, so a remote failure during it returns ""
				// rather than a partial string, with a warning logged.
				options = optionsBuf.toString();
			}
		} 
		catch (MdException e) {
			if (_logger.isEnabled(Level.WARN)) {
				String msg = IQMetadataResourceBundle.getMessageString("DataSourceTableImpl.DatasetoptionsError.fmt.txt", this.getLabel()); //$NON-NLS-1$
				_logger.warn(msg, e);
			}
		}
		catch (RemoteException e) {
			if (_logger.isEnabled(Level.WARN)) {
				String msg = IQMetadataResourceBundle.getMessageString("DataSourceTableImpl.DatasetoptionsError.fmt.txt", this.getLabel()); //$NON-NLS-1$
				_logger.warn(msg, e);
			}
		}
		return options;
	}
	public boolean isCaseEnabled() {
		return caseEnabled;
	}
	public boolean isSpecialCharEnabled() {
		return specialCharEnabled;
	}
	/**
	 * Only property sets whose role is DBMSNames are read, and a later matching property
	 * overwrites an earlier one. A remote failure is logged as a warning and leaves the flags as
	 * set so far, without failing construction.
	 */
	private void loadQuotingProperties() throws MetadataException {
			try {
				List propertySets = Collections.unmodifiableList(omrTable.getPropertySets());
				Iterator iter = propertySets.iterator();
				while (iter.hasNext()) {
					PropertySet propertySet = (PropertySet)iter.next();
					if (propertySet.getSetRole().equals("DBMSNames")) {
						List<Property> properties = AssociationListUtil.<Property>filteredSnapshot(propertySet.getProperties(),Property.class);
						for (Property property : properties) {
							if (property.getName().equals("Case")) {
								caseEnabled = "Y".equalsIgnoreCase(property.getDefaultValue());
							}
							if (property.getName().equals("SpecChar")) {
								specialCharEnabled = "Y".equalsIgnoreCase(property.getDefaultValue());
							}
						}
					} 
				}
			}catch (MdException e) {
				if (_logger.isEnabled(Level.WARN)) {
					String msg = IQMetadataResourceBundle.getMessageString("OMATable.QuotingError.fmt.txt", this.getLabel()); //$NON-NLS-1$
					_logger.warn(msg, e);
				}
			} catch (RemoteException e) {
				if (_logger.isEnabled(Level.WARN)) {
					String msg = IQMetadataResourceBundle.getMessageString("OMATable.QuotingError.fmt.txt", this.getLabel()); //$NON-NLS-1$
					_logger.warn(msg, e);
				}
			}
	}
	
  public String getType()
  {
    return IQModelImplUtilities.getMessage("Type.Table.txt");
  }

  public ExternalResourceType getResourceType() { return ExternalResourceType.Table;}


	/**
	 * Columns of SAS type "C" in any letter case go to charCols and all others go to numCols, each
	 * as persistenceID,name joined by ';'. Every column is marked as written. A null list writes
	 * nothing, and an empty group omits its attribute.
	 */
	public static void writeReposColumns(Element reposTableElement, List<MetadataRepositoryResource> columns,
			WritingContext writingContext)
			throws MetadataException {
		if (columns != null) {
			int size = columns.size();
			// The capacity is only a sizing hint; the buffers grow as needed.
			StringBuffer numColBuf = new StringBuffer(size * 20);
			StringBuffer charColBuf = new StringBuffer(size * 20);
			for (int i = 0; i < size; i++) {
				MetadataRepositoryResource col = columns.get(i);
				String persistenceID = writingContext
						.getExternalPersistenceIDFor(col);
				writingContext.markObjAsWritten(col);

				// The cast requires every resource in the list to be a Column.
				if ("C".equalsIgnoreCase(((Column)col).getSasType())) { //$NON-NLS-1$
					if (charColBuf.length() != 0)
						charColBuf.append(';');
					charColBuf.append(persistenceID);
					charColBuf.append(',');
					// Semicolons in names are doubled so parseAndAddColumns can tell them apart
					// from separators.
					String sasName = getSASColumnNameToWrite(((Column)col).getSasName());
					charColBuf.append(sasName);
				} 
				else {
					if (numColBuf.length() != 0)
						numColBuf.append(';');
					numColBuf.append(persistenceID);
					numColBuf.append(',');
					String sasName = getSASColumnNameToWrite(((Column)col).getSasName());
					numColBuf.append(sasName);
				}
			}
			if (numColBuf.length() > 0) {
				IQModelImplUtilities.setAttr(reposTableElement, "numCols",
						numColBuf.toString());
			}
			if (charColBuf.length() > 0) {
				IQModelImplUtilities.setAttr(reposTableElement, "charCols",
						charColBuf.toString());
			}
		}
	}

	
	/**
	 * Doubles each ';', so "a;b" becomes "a;;b"; a name without ';' is returned unchanged.
	 */
	private static String getSASColumnNameToWrite(String sasColumnName) {
		String out = sasColumnName;
		if (sasColumnName != null) {
			int iSemi = sasColumnName.indexOf(';');
			if (iSemi != -1) {
				// double up the semicolons
				StringBuffer buf = new StringBuffer(sasColumnName.length() + 2);
				for (int i = 0; i < sasColumnName.length(); i++) {
					char c = sasColumnName.charAt(i);
					buf.append(c);
					if (c == ';')
						buf.append(';');
				}
				out = buf.toString();
			}
		}
		return out;
	}
	
	
  /**
   * Convenience method to return the children of this resource of a given
   * resource type.
   * 
   * @param type
   *          ExternalResourceType returned child resources must match
   * @return List of PhysicalResource objects that match type
   * @throws MetadataException
   */
  public List getChildResources(ExternalResourceType type) throws MetadataException {
    // The type argument is ignored; the table's columns are returned without querying the server
    // again.
    return this.getColumns(false);
  }
	
	
	/**
	 * For a resolved table in a non-DBMS library, the first relational schema that uses that
	 * library is examined. If it is a SASLibrary, that library becomes the parent; otherwise the
	 * container stays. Containers that are not libraries delegate to their own getParentResource.
	 */
	public PhysicalResource getParentResource() throws MetadataException {
	   PhysicalResource returnValue = null;
   
	   if (this.isUnresolved())
	   {
	     returnValue = this.getAccessingSASLibraryWhenUnresolved();
       if (returnValue == null)
         returnValue = this.getResourceContainer();
	   }
	   else
	   {  
	      returnValue = this.getResourceContainer();
	      if (returnValue instanceof OMASASLibrary)
	      {
	        // For a non-DBMS library, step up to a using SASLibrary if there is one.
	        if ( !((OMASASLibrary)returnValue).isDBMSLibname() )
	        {
	          com.ralnoro.metadata.remote.SASLibrary omrLib = (com.ralnoro.metadata.remote.SASLibrary)((OMAResourceImpl)returnValue).getOMAObject();
	          List<com.ralnoro.metadata.remote.RelationalSchema> relationalSchemas = null;
 	          try {
							relationalSchemas = AssociationListUtil.filteredSnapshot(omrLib.getUsedByPackages(true), 
							    com.ralnoro.metadata.remote.RelationalSchema.class);
       		} 
 	          catch (RemoteException e1) {
	            error(e1);
	          } 
 	          catch (MdException e1) {
	            error(e1);
	          } 
	          
	          if (!relationalSchemas.isEmpty())
	          {
		          com.ralnoro.metadata.remote.RelationalSchema assocMetadata = relationalSchemas.get(0); // DatabaseSchema or SASLibrary
							if ( assocMetadata instanceof com.ralnoro.metadata.remote.SASLibrary)
							{
							  returnValue = (PhysicalResource) getReposObject(assocMetadata);
							}
						}
	        }
	      }
	      else
	        returnValue = ((OMAResourceImpl)returnValue).getParentResource();
	   }
	   
	   return returnValue;
	}
	
	private PhysicalResource getParentAssociation() throws MetadataException {
     PhysicalResource parent = null;
     // Mirrors the V1/V2 split in getRelationalSchema, but under V2 the parent is the accessing
     // library rather than a schema.
     if (this.isUnresolved()){
    	 if (getV2ResourceResolutionRelationshipsApply())
    	  parent = this.getAccessingSASLibraryWhenUnresolved();
    	 else
    	  parent = this.relationalSchemaWhenV1Unresolved;
     }
     else{
        parent = this.getResourceContainer();
    }
    return parent;
    
  }
  
  // Hook used by OMAResourceImpl.resolveUnresolved.
  public void addUnresolvedChildResource(PhysicalResource childResource) throws MetadataException {
       // Duplicates are detected with contains, but the back-link to this table is set whether or
       // not the column was already listed.
       if (childResource!=null && childResource instanceof OMAColumn){
           OMAColumn col = (OMAColumn)childResource;
           if (!unresolvedColumnsWhenUnresolved.contains(childResource))
               unresolvedColumnsWhenUnresolved.add(col);
           col.setOwningTable(this);
       }
  }
  
  
  public void setUnresolvedParentResource(PhysicalResource parentResource)
			throws MetadataException {

		// A null parent, or any type other than a library or relational schema, is ignored.
		if (parentResource != null) {
			if (parentResource instanceof OMASASLibrary)
				this
						.setAccessingSASLibraryWhenUnresolved((OMASASLibrary) parentResource);
			else if (parentResource instanceof OMARelationalSchema)
				this
						.setOwningRelationalSchema((OMARelationalSchema) parentResource);
		}
	}


@Override
public void setUnresolvedProperties(PhysicalResource sourceResource)
		throws MetadataException {
	super.setUnresolvedProperties(sourceResource);
	// Copies the quoting flags from a source OMATable; any other source type leaves them
	// unchanged.
	if (sourceResource != null && sourceResource instanceof OMATable){
		OMATable sourceTable = (OMATable) sourceResource;
		this.caseEnabled = sourceTable.caseEnabled;
		this.specialCharEnabled = sourceTable.specialCharEnabled;
	}
}
  
  
  /**
   * Builds "*" plus this table's name predicate, then a bracketed filter with the parent's used-by
   * search for the Table type.
   */
  public String getSearchString() throws MetadataException {
    StringBuffer search = new StringBuffer("*");
    search.append(IQModelImplUtilities.namePredicate(getLabel())).append("[");
    OMAResourceImpl parent = (OMAResourceImpl)this.getParentAssociation();
    ExternalResourceType ctype = getResourceType();
    search.append(parent.getUsedBySearchString(ctype)).append("]");
    return search.toString();
  }

  /**
   * Starts from the association name linking usingType to a table, adds this table's name step and
   * '/', and then appends the parent's used-by string, so the path climbs recursively through each
   * ancestor.
   */
  public String getUsedBySearchString(ExternalResourceType usingType) throws MetadataException {
    OMAResourceImpl parent = (OMAResourceImpl)this.getParentAssociation();
    ExternalResourceType type = getResourceType();
    String associationName = usingType.getAssociationToTypeName(type);
    StringBuffer search = new StringBuffer(associationName);
    search.append(IQModelImplUtilities.nameSearchStep(getLabel())).append('/').append(parent.getUsedBySearchString(type));
    return search.toString();
  }

  public StructureOfData getStructure() {
    return StructureOfData.RELATIONAL;
  }
  
  
}

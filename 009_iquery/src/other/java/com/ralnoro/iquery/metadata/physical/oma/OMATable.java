/*
 * Wraps a remote physical table for the query metadata layer in two modes. In resolved mode,
 * names, columns, keys and schema are read from the wrapped PhysicalTable and turned into wrappers
 * through getReposObject or getReposObjects. In unresolved mode the object is made by the no-arg
 * constructor and filled from XML elements through readContainedObjectsAsUnresolved and
 * setOwningRelationalSchema. The resolved constructor reads the DBMSNames quoting flags once, so
 * the two flag getters report state fixed at construction. getKeys dispatches on the requested key
 * interface and recurses to combine categories. getAccessPaths walks library usage chains to pair
 * relational servers with the libraries that reach this table.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.MetadataUnresolvedException;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;
import com.ralnoro.iquery.metadata.impl.ListUtilities;
import com.ralnoro.iquery.metadata.physical.AccessPathToRelationalData;
import com.ralnoro.iquery.metadata.physical.Index;
import com.ralnoro.iquery.metadata.physical.OMAWrapper;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.RelationalServer;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.DatabaseSchema;
import com.ralnoro.metadata.remote.LogicalServer;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.PhysicalTable;
import com.ralnoro.metadata.remote.Property;
import com.ralnoro.metadata.remote.PropertySet;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.util.ListFactory;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * <p>OMA impl for <code>Table</code>.</p>
 * @see com.ralnoro.metadata.remote.PhysicalTable
 * @see com.ralnoro.metadata.remote.Table
 * @see com.ralnoro.iquery.metadata.physical.Table
 */
public class OMATable extends OMAResourceImpl implements Table {
    
    /**
     * <p>The physical table delegate wrapped by this object.</p> 
     */
    private PhysicalTable omrTable;
    
    /**
     * <p>The relational schema which contains this table if this object is unresolved.</p>
     */
    private OMARelationalSchema relationalSchemaWhenUnresolved = null;

    /**
     * <p>The columns of this table if this object is unresolved.</p>
     */
    private List unresolvedColumnsWhenUnresolved = new ArrayList();
    
    /**
     * Set only by loadQuotingProperties, to true when the DBMSNames property "Case" has the value
     * "Y" in any letter case. It stays false for unresolved instances and when reading fails.
     */
    private boolean caseEnabled;

    /**
     * Same rule as caseEnabled, but read from the DBMSNames property "SpecChar".
     */
    private boolean specialCharEnabled;


    /**
     * Element name returned by getWriteElementName.
     */
    public static final String ELEMENT_WRITE = "ReposTable";
    
    /**
     * Each of these static Class fields is filled lazily on first use by the inline "field == null
     * ? field = classForName(...) : field" pattern, so each name is loaded through Class.forName
     * only on the first call that needs it.
     */
    static Class keyClass;
    
    static Class primaryKeyClass;
    
    static Class uniqueKeyClass;
    
    static Class foreignKeyClass;
    
    static Class tableRelationshipKeyClass;
    
    static Class indexKeyClass;
    
    static Class sasLibraryClass;
    
    /**
     * <p>Creates an unresolved instance of <code>OMATable</code>.</p>
     */
    public OMATable() {}

    /**
     * <p>Creates an instance of <code>OMATable</code>.</p>
     * @param physicalTable The physical table delegate which is wrapped by this object.
     * @param session The SessionContext which identifies the session context in which this object is
     * to be instantiated.
     * @throws MetadataException If anything goes wrong.
     */
    public OMATable(PhysicalTable physicalTable, SessionContextInterface session) throws MetadataException {
        super(physicalTable, session);
        this.omrTable = physicalTable;
        // Runs after the delegate is stored, because loadQuotingProperties reads it back through
        // getOMAObject.
        loadQuotingProperties();

    }



    /**
     * Supplies ELEMENT_WRITE as this type's element name.
     */
    protected String getWriteElementName() {
        return ELEMENT_WRITE;
    }

    
    public String getSasName() throws MetadataException {
        String sasName = null;
        try {
            // Unresolved tables have no delegate, so asking for a name raises
            // MetadataUnresolvedException that carries the label instead of reaching omrTable.
            if (isUnresolved()) {
                throw new MetadataUnresolvedException(this, getLabel());
            }
            sasName = omrTable.getSASTableName();
        }
        catch (RemoteException e) {
            error(e);
        }
        return sasName;
    }

    
    /**
     * Same unresolved guard as getSasName, but returns the DBMS-side table name rather than the
     * SAS name.
     */
    public String getDbmsName() throws MetadataException {
        String dbmsName = null;
        try {
            if (isUnresolved()) {
                throw new MetadataUnresolvedException(this, getLabel());
            }
            dbmsName = omrTable.getTableName();
        }
        catch (RemoteException e) {
            error(e);
        }
        return dbmsName;
    }


    /**
     * Uses the relational schema as the container, cast to OMAResourceImpl; a null schema gives a
     * null container.
     */
    public OMAResourceImpl getContainer() throws MetadataException {
        return (OMAResourceImpl)getRelationalSchema();
    }
    
    public RelationalSchema getRelationalSchema() throws MetadataException {
        // Unresolved tables return whatever setOwningRelationalSchema stored, which is null if it
        // was never called. Resolved tables replace it with the wrapped table package, and remote
        // failures become MetadataException.
        RelationalSchema schema = relationalSchemaWhenUnresolved;
        if (!isUnresolved()) {
            try {
                schema = (RelationalSchema) getReposObject(omrTable.getTablePackage());
            }
            catch (MdException e) {
                throw new MetadataException(e, null);
            }
            catch (RemoteException e) {
                throw new MetadataException(e, null);
            }
        }
        return schema;
    }
    
    /**
     * Only getRelationalSchema of an unresolved table reads this value back.
     */
    public void setOwningRelationalSchema(OMARelationalSchema relationalSchema) {
        this.relationalSchemaWhenUnresolved = relationalSchema;
    }

    
    /**
     * Resolved tables wrap the delegate's remote columns. Unresolved tables return a list built
     * from the columns that readContainedObjectsAsUnresolved read from XML.
     */
    public List getColumns() throws MetadataException {
        if (debug) {
            debug(">> getColumns");
        }
        List columns = null;
        try {
            if (!isUnresolved()) {
                columns = getReposObjects(omrTable.getColumns());
            }
            else {
                columns = ListFactory.newList(unresolvedColumnsWhenUnresolved);
            }
        }
        catch (MdException e) {
            error(e);
        }
        catch (RemoteException e) {
            error(e);
        }
        if (debug) {
            debug("<< getColumns returning: " + columns);
        }
        return columns;
    }

    
    /**
     * Asks for the most general key type, so the result is the union that the Key branch of
     * getKeys(Class) builds.
     */
    public List getKeys() throws MetadataException {
        if (debug) {
            debug(">> getKeys");
        }
        List keys = getKeys(keyClass == null ? keyClass=classForName("com.ralnoro.iquery.metadata.physical.Key") : keyClass);
        if (debug) {
            debug("<< getKeys returning: " + keys);
        }
        return keys;
    }


    /**
     * Returns the table's keys of the given interface type. The branches test whether keyType is
     * assignable to each interface in turn and the first match wins. For example, PrimaryKey gives
     * only the OMAPrimaryKey wrappers among the unique keys, and Key gives unique, foreign and
     * index keys through two levels of recursion.
     */
    public List getKeys(Class keyType) throws MetadataException {
        if (debug) {
            debug(">> getKeys");
        }
        // Runs before the argument checks, so an unresolved table fails here even for a null or
        // wrong keyType, and again on each recursive call.
        unresolvedCheck();

        if (keyType == null) {
            throw new IllegalArgumentException("");
        }
        // keyType must be Key or a subtype; anything else is rejected before any remote call.
        if (!(keyClass == null ? keyClass=classForName("com.ralnoro.iquery.metadata.physical.Key") : keyClass).isAssignableFrom(keyType)) {
            String msg = IQMetadataResourceBundle.getMessageString("OMAColumn.illegalType.fmt.txt",
                new String[] {
                    "com.ralnoro.iquery.metadata.physical.Key"
                }
            );
            throw new IllegalArgumentException(msg);
        }

        // Starts empty, so branches append to it and the recursive branches can add the lists from
        // two sub-calls.
        List keys = newList();
        try {

            // Tested before UniqueKey because primary keys come from the same getUniqueKeys call
            // and must be picked out by their wrapper class.
            if ((primaryKeyClass == null ? primaryKeyClass=classForName("com.ralnoro.iquery.metadata.physical.PrimaryKey") : primaryKeyClass).isAssignableFrom(keyType)) {
                List OMAKeys = getReposObjects(omrTable.getUniqueKeys());
                for (Iterator it = OMAKeys.iterator(); it.hasNext(); ) {
                    Object ok = it.next();
                    // Only wrappers that are OMAPrimaryKey are kept; other unique keys are
                    // dropped.
                    if (ok instanceof OMAPrimaryKey) {
                        keys.add(ok);
                    }
                }
            }

            else if ((uniqueKeyClass == null ? uniqueKeyClass=classForName("com.ralnoro.iquery.metadata.physical.UniqueKey") : uniqueKeyClass).isAssignableFrom(keyType)) {
                // Keeps every unique-key wrapper unfiltered, primary keys included.
                keys.addAll(getReposObjects(omrTable.getUniqueKeys()));
            }

            else if ((foreignKeyClass == null ? foreignKeyClass=classForName("com.ralnoro.iquery.metadata.physical.ForeignKey") : foreignKeyClass).isAssignableFrom(keyType)) {
                keys.addAll(getReposObjects(omrTable.getForeignKeys()));
            }

            else if ((tableRelationshipKeyClass == null ? tableRelationshipKeyClass=classForName("com.ralnoro.iquery.metadata.physical.TableRelationshipKey") : tableRelationshipKeyClass).isAssignableFrom(keyType)) {
                // TableRelationshipKey is served as the unique keys followed by the foreign keys,
                // each fetched through a recursive call.
                keys.addAll(getKeys(uniqueKeyClass == null ? uniqueKeyClass=classForName("com.ralnoro.iquery.metadata.physical.UniqueKey") : uniqueKeyClass));
                keys.addAll(getKeys(foreignKeyClass == null ? foreignKeyClass=classForName("com.ralnoro.iquery.metadata.physical.ForeignKey") : foreignKeyClass));
            }

            else if ((indexKeyClass == null ? indexKeyClass=classForName("com.ralnoro.iquery.metadata.physical.IndexKey") : indexKeyClass).isAssignableFrom(keyType)) {
                // Index keys are not listed directly but are taken from each wrapped index's
                // getKey, one per index, in index order.
                List indexes = getReposObjects(omrTable.getIndexes());
                for (Iterator it = indexes.iterator(); it.hasNext(); ) {
                    Index i = (Index) it.next();
                    keys.add(i.getKey());
                }
            }

            else if ((keyClass == null ? keyClass=classForName("com.ralnoro.iquery.metadata.physical.Key") : keyClass).isAssignableFrom(keyType)) {
                // The general Key case is table-relationship keys followed by index keys, which in
                // turn expand to unique, foreign and index keys.
                keys.addAll(getKeys(tableRelationshipKeyClass == null ? tableRelationshipKeyClass=classForName("com.ralnoro.iquery.metadata.physical.TableRelationshipKey") : tableRelationshipKeyClass));
                keys.addAll(getKeys(indexKeyClass == null ? indexKeyClass=classForName("com.ralnoro.iquery.metadata.physical.IndexKey") : indexKeyClass));
            }

            else {
                // Reached only by a subtype of Key that matches none of the branches above, since
                // the Key branch covers the rest.
                String msg = IQMetadataResourceBundle.getMessageString("OMAColumn.illegalType.fmt.txt",
                    new String[] {
                        "com.ralnoro.iquery.metadata.physical.Key"
                    }
                );
                throw new IllegalArgumentException(msg);
            }
        }
        catch (MdException e) {
            error(e);
        }
        catch (RemoteException e) {
            error(e);
        }
        if (debug) {
            debug("<< getKeys returning: " + keys);
        }
        return keys;
    }
    
    
    /**
     * Lists every pair of a relational server and a SAS library through which this table can be
     * read. For example, if library A is reached from servers S1 and S2 and library B from S1, and
     * both servers wrap as RelationalServer, there are three paths: (S1,A), (S1,B) and (S2,A).
     */
    public List getAccessPaths() throws MetadataException {
        unresolvedCheck();
        
        // Order follows the HashMap key set, so the order of the paths is not fixed between runs.
        List accessPaths = new ArrayList();
        
        try {
            // make a map which associates logical servers with libraries which
            // use this table, that is, libraries which permit the table to be read. 
            Map logicalServer2Library = new HashMap();
            // Only the end libraries from the usage chain are mapped, not the table's own package,
            // unless that package is used by no other library.
            List libraries = getClientSASLibrariesThatCanAccessThisTable();
            for (Iterator it = libraries.iterator(); it.hasNext(); ) {
                OMASASLibrary library = (OMASASLibrary)it.next();
                List logicalServers = library.getLogicalServersCapableOfAccessingThisSchema();
                for (Iterator it2 = logicalServers.iterator(); it2.hasNext(); ) {
                    LogicalServer logicalServer = (LogicalServer)it2.next();
                    List tmp = (List)logicalServer2Library.get(logicalServer);
                    if (tmp == null) {
                        tmp = new ArrayList();
                        logicalServer2Library.put(logicalServer, tmp);
                    }
                    tmp.add(library);
                }
            }

            // using the map computed above, find relational servers which point to
            // the logical servers
            Set keys = logicalServer2Library.keySet();
            // Each logical server becomes a wrapper, and only those that wrap as RelationalServer
            // yield paths; the libraries under any other server are skipped.
            for (Iterator it = keys.iterator(); it.hasNext(); ) {
                LogicalServer logicalServer = (LogicalServer)it.next();
                OMAWrapper wrapper = getReposObject(logicalServer);
                if (wrapper instanceof RelationalServer) {
                    RelationalServer server = (RelationalServer) wrapper;
                    List libs = (List)logicalServer2Library.get(logicalServer);
                    for (Iterator it2 = libs.iterator(); it2.hasNext(); ) {
                        SASLibrary library = (SASLibrary)it2.next();
                        accessPaths.add(new AccessPathToRelationalData(server, library));
                    }
                }
            }
        }
        catch (MdException e) {
            throw new MetadataException(e, null);
        }
        catch (RemoteException e) {
            throw new MetadataException(e, null);
        }

        return accessPaths;
    }
    
    
    /**
     * <p>Gets the SasLibraries which can be used to access this table (ObjectsOMA).</p>
     * @throws MdException
     * @throws RemoteException
     * @throws MetadataException
     */
    private List getClientSASLibrariesThatCanAccessThisTable() throws MdException, RemoteException, MetadataException {

        // The package decides where the library search starts: a DatabaseSchema starts from the
        // SAS libraries that use it, and a SAS library starts from itself.
        com.ralnoro.metadata.remote.RelationalSchema tablePackage = omrTable.getTablePackage();

        // if the table is contained by a DBMS package, fetch the SASLibraries which use the package
        List packages = null;
        // Only the SAS libraries among the schema's users are kept as starting points.
        if (tablePackage instanceof DatabaseSchema) {
            packages = new ArrayList(tablePackage.getUsedByPackages());
            packages = ListUtilities.filterList(packages, sasLibraryClass == null ? sasLibraryClass=classForName("com.ralnoro.metadata.remote.SASLibrary") : sasLibraryClass);
        }

        // else, the table must be contained by a SASLibrary
        else {
            // A package that is neither a DatabaseSchema nor a SASLibrary leaves the start list
            // empty, so the method returns an empty list.
            packages = new ArrayList();
            if (tablePackage instanceof com.ralnoro.metadata.remote.SASLibrary) {
                packages.add(tablePackage);
            }
        }
        
        // Collects wrapped libraries that no other package uses, which are the ends of each usage
        // chain.
        List retVal = new ArrayList();
        
        int size = packages.size();
        // Processes the list one layer at a time. Each pass handles the current size entries and
        // appends the next layer, so the loop ends when a pass adds nothing.
        while (size > 0) {
            // Walking down from size-1 lets packages.remove(i) shift only appended entries and
            // entries already handled, so indices below i stay valid for the rest of the pass.
            for (int i=size-1; i>=0; i--) {
                com.ralnoro.metadata.remote.SASLibrary lib = (com.ralnoro.metadata.remote.SASLibrary) packages.get(i);
                // Copied into an ArrayList so it can be filtered and appended without touching the
                // list the remote call returned.
                List adjacents = new ArrayList(lib.getUsedByPackages(true));
                // The size is checked before filtering. A library used only by packages that are
                // not SAS libraries counts as having users, yet after filtering it adds nothing,
                // so it is dropped rather than returned. Example: D is used by L1, L1 by L2 and L2
                // by none, which returns only L2.
                if (adjacents.size() == 0) {
                    SASLibrary useable = (SASLibrary) getReposObject(lib);
                    if (useable != null) {
                        retVal.add(useable);
                    }
                }
                else {
                // Only SAS-library users are queued for the next pass, and users of any other type
                // are ignored.
                adjacents = ListUtilities.filterList(adjacents, sasLibraryClass == null ? sasLibraryClass=classForName("com.ralnoro.metadata.remote.SASLibrary") : sasLibraryClass);
                    packages.addAll(adjacents);
                }
                // Each handled library is removed whether it was returned or expanded.
                packages.remove(i);
            }
            // After the pass only the newly queued libraries remain, so this is the size of the
            // next layer.
            size = packages.size();
        }

        return retVal;
    }
    
    /**
     * Builds the table's dataset options as one string in which each option has a leading space.
     * It returns the empty string when the wrapped object is not a PhysicalTable, including when
     * it is null, and when a remote call fails, in which case a warning is logged.
     */
    public String getDataSetOptionsAsString() {
        String dataSetOptionsAsString = "";
        try {
            Object omaObj = getOMAObject();

        	// Checked so that unresolved or foreign delegates give "" instead of a
        	// ClassCastException.
        	if (!(omaObj instanceof PhysicalTable)) {
                return dataSetOptionsAsString;
            }

            PhysicalTable o = (PhysicalTable)getOMAObject();            
        	List properties = new ArrayList(o.getProperties(true));

            StringBuffer queryOptions = new StringBuffer();
            Iterator iter = properties.iterator();
            while (iter.hasNext()) {
                Property p = (Property)iter.next();
                // A nonzero use-value-only flag writes just the value; otherwise the option is
                // written as name, delimiter, value.
                if (p.getUseValueOnly() != 0) {
                    queryOptions.append(" ").append(p.getDefaultValue());                    
                }
                else {
                    // A delimiter that is blank after trimming falls back to "=". For example,
                    // name "n", delimiter "" and value "v" give " n=v".
                    String delim = p.getDelimiter();
                    if (delim.trim().length() == 0) {
                        delim = "=";
                    }
                    queryOptions.append(" ")
                                .append(p.getPropertyName())
                                .append(delim)
                                .append(p.getDefaultValue());
                }                       
            }
            // Assigned only after every property has been appended, so a failure part-way leaves
            // the result as "".
            dataSetOptionsAsString = queryOptions.toString();
            
        }
        catch (MdException e) {
            Logger.warn(IQMetadataResourceBundle.getMessageString("DataSourceTableImpl.DatasetoptionsError.fmt.txt", new Object[] {getLabel()}), this, e);
        }
        catch (RemoteException e) {
            Logger.warn(IQMetadataResourceBundle.getMessageString("DataSourceTableImpl.DatasetoptionsError.fmt.txt", new Object[] {getLabel()}), this, e);
        }

        return dataSetOptionsAsString;
    }

    /**
     * Value fixed by loadQuotingProperties at construction.
     */
    public boolean isCaseEnabled() {
        return caseEnabled;
    }
    
    public boolean isSpecialCharEnabled() {
        return specialCharEnabled;
    }
    
    /**
     * Scans the table's property sets for the role "DBMSNames" and sets the two quoting flags from
     * its "Case" and "SpecChar" properties. A remote failure only logs a warning and leaves the
     * flags as they were, so construction still succeeds.
     */
    private void loadQuotingProperties() throws MetadataException {
        try {
            Object omaObj = getOMAObject();
            PhysicalTable pt = (PhysicalTable) omaObj;
            // Reads the property sets through getPropertySets(true).
            List propertySets = new ArrayList(pt.getPropertySets(true));
            Iterator psIter = propertySets.iterator();
            while(psIter.hasNext()) {
                PropertySet ps = (PropertySet)psIter.next();
                String role = ps.getSetRole();
                // Role and property names are matched exactly, with case, while the flag values
                // are compared with "Y" ignoring case.
                if (role.equals("DBMSNames")) {
                    List properties = new ArrayList(ps.getProperties(true));
                    Iterator propIter = properties.iterator(); 
                    while (propIter.hasNext()) {
                        Property p = (Property)propIter.next();
                        String n = p.getName();
                        if (n.equals("Case")) {
                          // Any value other than "Y" or "y", null included, sets the flag to
                          // false. If several matching properties exist, the last one read wins.
                          caseEnabled = "Y".equalsIgnoreCase(p.getDefaultValue());
                        } else if (n.equals("SpecChar")) {
                          specialCharEnabled = "Y".equalsIgnoreCase(p.getDefaultValue());
                        }
                    }
                }
            }
        }
        catch (MdException e) {
            Logger.warn(
                IQMetadataResourceBundle.getMessageString("OMATable.QuotingError.fmt.txt",
                    new Object[] {
                        getLabel()
                    }),
                this,
                e
            );
        }
        catch (RemoteException e) {
            Logger.warn(
                IQMetadataResourceBundle.getMessageString("OMATable.QuotingError.fmt.txt",
                    new Object[] {
                        getLabel()
                    }),
                this,
                e
            );
        }
   }
    
    /**
     * First pass of reading a saved table. It builds unresolved OMAColumn objects from the
     * ReposColumn subelements and registers each under its prid attribute, so a later
     * readAndResolveContainedObjects call can find them.
     */
    protected void readContainedObjectsAsUnresolved(Element parentElement, Map externalReferences) throws MetadataException {
        // This pass is meant only for unresolved tables; a resolved one is reported through
        // unexpectedConditionFound.
        if (!isUnresolved()) {
            unexpectedConditionFound();
        }
        
        // read colummns
        unresolvedColumnsWhenUnresolved = new ArrayList();
        // Subelements with any other tag are ignored, so only columns are restored here.
        List subels = getSubelements(parentElement);
        for (Iterator it = subels.iterator(); it.hasNext(); ) {
            Element subel = (Element)it.next();
            if (subel.getTagName().equals("ReposColumn")) {
                OMAColumn col = new OMAColumn();
                col.readUnresolvedInfo(subel);
                // Each column points back to this table, so its owner is known before resolution.
                col.setOwningTable(this);
                unresolvedColumnsWhenUnresolved.add(col);
                // A column without a prid is still kept in the column list but cannot be reached
                // through externalReferences.
                String id = getAttr(subel, "prid");
                if (id != null) {
                    externalReferences.put(id, col);
                }
            }
        }
    }
    
    /**
     * Second pass: each ReposColumn subelement is resolved through
     * readAndResolveExternalReference2, and its result is then fetched from resolvedObjects by the
     * same prid. This depends on that call having put an entry under the prid.
     */
    protected void readAndResolveContainedObjects(Element parentElement, Map externalReferences, Map resolvedObjects) throws MetadataException {
        List subels = getSubelements(parentElement);
        for (Iterator it = subels.iterator(); it.hasNext(); ) {
            Element subel = (Element)it.next();
            if (subel.getTagName().equals("ReposColumn")) {
                readAndResolveExternalReference2(subel, externalReferences, resolvedObjects);
                OMAColumn col = (OMAColumn) resolvedObjects.get(getAttr(subel, "prid"));
                // Only columns that stayed unresolved get this table as owner; resolved columns
                // keep the owner they carry.
                if (col.isUnresolved()) {
                    col.setOwningTable(this);                
                }
            }
        }
    }
    
    /**
     * Loads a class by name for the lazy Class caches, turning ClassNotFoundException into
     * NoClassDefFoundError so callers need no checked-exception handling.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}

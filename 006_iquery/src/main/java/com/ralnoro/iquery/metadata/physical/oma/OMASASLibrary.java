package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.MetadataUnresolvedException;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.MetadataRepositoryResource;
import com.ralnoro.iquery.metadata.business.impl.OMRTemplates;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.physical.LibraryResource;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.SASWorkspaceServer;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.physical.TableResource;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.iquery.util.AssociationListUtil;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdLibGenInterface;
import com.ralnoro.metadata.remote.MdModelUtil;
import com.ralnoro.metadata.remote.MdOMIUtil;
import com.ralnoro.metadata.remote.PhysicalTable;
import com.ralnoro.metadata.remote.Property;
import com.ralnoro.metadata.remote.RelationalSchema;
import com.ralnoro.metadata.remote.SASClientConnection;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import javax.annotation.CheckForNull;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A library whose resolution failed can still answer for its tables, its server and its schema
 * through the _unresolved* fields, but only while getV2ResourceResolutionRelationshipsApply() is
 * true; otherwise those paths throw or return nothing.
 */
public class OMASASLibrary extends OMARelationalSchema implements SASLibrary, LibraryResource {
  private static final long serialVersionUID = 1L;
  /**
   * The same object passed to the superclass constructor. It stays null when the no-arg
   * constructor is used, so every method that reads it needs an instance built with the
   * three-argument constructor.
   */
  private com.ralnoro.metadata.remote.SASLibrary omrLib;

  private OMASASWorkspaceServer _serverWhenV2Unresolved;
  //These 2 are retained to determine the relationship to the schema when this is a dbms libname.
  private String _unresolvedSchemaName = null;
  private String _unresolvedOMASchemaType = null;

  /**
   * Filled by consumeExternalReferenceRelatedItems and addUnresolvedChildResource, and read only
   * while this library is unresolved. Callers receive copies of it, never this list.
   */
  private List _unresolvedAccessibleTablesWhenV2Unresolved = new ArrayList();

  public OMASASLibrary() {
    super();
  }

  public OMASASLibrary(com.ralnoro.metadata.remote.SASLibrary omrLib, SessionContextInterface se, MetadataServerInterface ms) throws MetadataException {
    super(omrLib, se, ms);
    this.omrLib = omrLib;
  }

  @Override
  protected String getDefinitionElementName() {
    return "ReposSASLibrary";
  }

  @Override
  protected Class getServerType() {
    return OMASASWorkspaceServer.class;
  }

  @Override
  public String getLibref() throws MetadataException {
    unresolvedCheck();
    String libref = null;
    try {
      libref = omrLib.getLibref();
    } catch (RemoteException e) {
      // error() always throws, so the null initial value is never returned after a remote failure.
      error(e);
    }
    return libref;
  }

  @Override
  public String getEngine() throws MetadataException {
    unresolvedCheck();
    String engine = null;
    try {
      engine = omrLib.getEngine();
    } catch (RemoteException e) {
      error(e);
    }
    return engine;
  }

  /**
   * This API fetches the "preassigned" attribute of the SASLibrary.
   * @return boolean
   * @throws MetadataException
   */
  @Override
  public boolean isPreassigned() throws MetadataException {
    unresolvedCheck();
    // Any value other than 0 counts as true; only an explicit 0 gives false.
    boolean result = true;
    try {
      // API returns:  1 = true
      //               0 = false
      int preassigned = omrLib.getIsPreassigned();
      if (preassigned == 0) {
        result = false;
      }
    } catch (RemoteException e) {
      error(e);
    }
    return result;
  }

  boolean isDBMSLibname() throws MetadataException {
    unresolvedCheck();
    // Same rule as isPreassigned: only 0 is false.
    boolean result = true;
    try {
      // API returns:  1 = true
      //               0 = false
      int isDBMSLibname = omrLib.getIsDBMSLibname();
      if (isDBMSLibname == 0) {
        result = false;
      }
    } catch (RemoteException e) {
      error(e);
    }
    return result;
  }

  /**
   * This API calls the "genLibname" method.
   * @return String
   * @throws MetadataException
   */
  @Override
  public String getLibnameStatement() throws MetadataException {
    // Defaults to honouring the preassigned flag and to a statement that is not read-only.
    return getLibnameStatement(false, false);
  }

  /**
   * This API calls the "genLibname" method.
   * @param ignorePreassigned
   * @return String
   * @throws MetadataException
   */
  @Override
  public String getLibnameStatement(boolean ignorePreassigned) throws MetadataException {
    return getLibnameStatement(ignorePreassigned, false);
  }

  /**
   * The API calls the "genLibname" method.
   * @param ignorePreassigned
   * @param createAsReadonly
   * @return String
   * @throws MetadataException
   */
  @Override
  public String getLibnameStatement(boolean ignorePreassigned, boolean createAsReadonly) throws MetadataException {
    _logger.debug(">> getLibnameStatement");
    unresolvedCheck();
    String stmt = null;
    try {
      // Passwords in the generated statement are encoded, not written as plain text.
      boolean encodePasswords = true;
      boolean genFileNameForXMLLibs = true;
      UserContextInterface userContext = getSession().getUserContext();
      MdLibGenInterface generator =
      MdModelUtil.getInstance(userContext, null, encodePasswords, genFileNameForXMLLibs, ignorePreassigned, createAsReadonly);
      stmt = generator.genLibname(omrLib);
      if (_logger.isDebugEnabled()) {
        _logger.debug("<< getLibnameStatement returning: " + stmt);
      }
    } catch (MdException e) {
      error(e);
    } catch (RemoteException e) {
      error(e);
    }
    return stmt;
  }

  /**
   * The API generates the Explicit Pass-through connect statement for the library.
   * @param connectionName
   * @return String
   * @throws MetadataException
   */
  @Override
  public String getConnectStatementForExplicitPassThru(String connectionName) throws MetadataException {
    _logger.debug(">> getConnectStatementForExplicitPassThru");
    unresolvedCheck();
    StringBuffer connectStmt = new StringBuffer();
    try {
      boolean encodePasswords = true;
      boolean genFileNameForXMLLibs = true;
      UserContextInterface userContext = getSession().getUserContext();
      MdLibGenInterface generator = MdModelUtil.getInstance(userContext, null, encodePasswords, genFileNameForXMLLibs);
      String dbmsOptions = generator.genConnectionOptions(omrLib);
      String dbms = omrLib.getEngine();//should be MYSQL, for example

      // For engine "ORACLE", connectionName "c1" and options "X", the buffer ends up as "  connect
      // to ORACLE as c1  ( X  ); ".
      connectStmt.append("  connect to " + dbms);
      // A null, empty or all-blank connection name leaves out the "as" clause.
      if (connectionName != null && connectionName.trim().length() > 0) {
        connectStmt.append(" as " + connectionName + "  ");
      }
      connectStmt.append("( " + dbmsOptions + " ");
      connectStmt.append(" ); ");
    } catch (MdException e) {
      error(e);
    } catch (RemoteException e) {
      error(e);
    }
    if (_logger.isDebugEnabled()) {
      _logger.debug("<< getConnectStatementForExplicitPassThru returning: " + connectStmt);
    }
    return connectStmt.toString();
  }

  /*
   * Gets the list of accessible tables (OMAResourceImpl objects) associated with the library.  If this is not a DBMS library,
   * then the accessible tables from the PhysicalTable objects directly are returned. If this is a DBMS library, then the
   * accessible tables from the table schemas(s) are returned.
   */
  @Override
  public List<Table> getAccessibleTables() throws MetadataException {
    _logger.debug(">> getAccessibleTables");
    List<Table> tables;
    // An unresolved library answers from the list restored from the reference, never from the
    // server.
    if (isUnresolved()) {
      if (!getV2ResourceResolutionRelationshipsApply()) {
        throw new MetadataUnresolvedException(this, IQModelImplUtilities.getMessageFormatter("BusinessModelUnresolvedCheck.txt"));
      }
      // A copy, so callers cannot change the stored unresolved list.
      tables = new ArrayList<>(_unresolvedAccessibleTablesWhenV2Unresolved);
    } else {
      try {
        //The tables are retrieved with a direct batch fetch.
        fetchAccessibleTables();
        //The tables will be attached to the library if not a DBMS library.
        List<PhysicalTable> omrTables;
        // Reads the flag directly instead of calling isDBMSLibname(), because this branch already
        // knows the library is resolved.
        if (omrLib.getIsDBMSLibname() == 0) {
          omrTables = AssociationListUtil.filteredSnapshot(omrLib.getTables(), PhysicalTable.class);
        } else {
          _logger.debug("  Tables are not hung off the library since this is a DBMS libname.");
          if (_logger.isDebugEnabled()) {
            _logger.debug("  Libname engine name:" + omrLib.getEngine());
          }
          // this is a dbms libname.  The tables should be obtained from a schema reference:
          RelationalSchema relationalSchemaToUse = getRelationalSchema();

          if (relationalSchemaToUse != null) {
            _logger.debug("  Getting tables from OMR RelationalSchema object.");
            omrTables = AssociationListUtil.filteredSnapshot(relationalSchemaToUse.getTables(), PhysicalTable.class);
          } else {
            // A DBMS libname without a using RelationalSchema passes null on to getReposObjects.
            omrTables = null;
          }
        }
        tables = getReposObjects(omrTables, Table.class);
        if (_logger.isDebugEnabled()) {
          _logger.debug("<< getAccessibleTables returning: " + tables);
        }
      } catch (MdException e) {
        _logger.error("", e);
        throw new MetadataException(e);
      } catch (RemoteException e) {
        _logger.error("", e);
        throw new MetadataException(e);
      }
    }
    return tables;
  }

  /**
   * This API returns the first OMR RelationalSchema used by this library, or null if there is none.
   * @return RelationalSchema
   * @throws MetadataException
   */
  public RelationalSchema getRelationalSchema() throws MetadataException {
    RelationalSchema schema = null;
    // An unresolved library never contacts the server here and always returns null.
    if (!isUnresolved()) {
      try {
        List<RelationalSchema> relationalSchemas =
        AssociationListUtil.filteredSnapshot(omrLib.getUsingPackages(), RelationalSchema.class);
        if (!relationalSchemas.isEmpty()) {
          // When several schemas are used, only the first one counts.
          schema = relationalSchemas.get(0);
        }
        if (_logger.isDebugEnabled() && schema != null) {
          _logger.debug("  Found an OMR " + schema.getCMetadataType() + " object to use to get the tables.");
        }
      } catch (MdException e) {
        error(e);
      } catch (RemoteException e) {
        error(e);
      }
    }
    return schema;
  }

  /**
   * Returns OMR Tables used by the Libary(alias to getAccessibleTables)
   */
  public List<Table> getTables() throws MetadataException {
    return getAccessibleTables();
  }

  @Override
  public String getType() {
    return (IQModelImplUtilities.getMessage("Type.SASLibrary.txt"));
  }

  @Override
  public ExternalResourceType getResourceType() {
    return ExternalResourceType.Library;
  }

  @Override
  protected void addRelationshipsToUnresolvedResources(IdentityHashMap mapping) {
    noteRelationshipsWithOtherUnresolvedResources(mapping, "Tables", _unresolvedAccessibleTablesWhenV2Unresolved);
  }

  @Override
  public MetadataRepositoryResource getConstrainingResource() throws MetadataException {
    // A library never has a constraining resource.
    return null;
  }

  @Override
  protected void writeExternalReference(Element thisElement, WritingContext writingContext) throws MetadataException {
    super.writeExternalReference(thisElement, writingContext);
    // A resolved schema takes precedence. The values saved from an earlier read are written only
    // when the schema cannot be looked up because this library is unresolved. If neither applies,
    // no schema attributes are written.
    RelationalSchema schema = getRelationalSchema();
    if (schema != null) {
      OMAResourceImpl omaSchema = (OMAResourceImpl)getReposObject(schema);
      IQModelImplUtilities.setAttr(thisElement, "schemaName", omaSchema.getLabel());
      IQModelImplUtilities.setAttr(thisElement, "schemaType", omaSchema.getResourceType().getOMRType());
    } else if (isUnresolved()) {
      IQModelImplUtilities.setAttr(thisElement, "schemaName", _unresolvedSchemaName);
      IQModelImplUtilities.setAttr(thisElement, "schemaType", _unresolvedOMASchemaType);
    }
  }

  @Override
  public void consumeExternalReferenceAttributes(AttributesProvider attrsProvider) throws SAXException {
    super.consumeExternalReferenceAttributes(attrsProvider);
    // These two values let an unresolved DBMS libname still route its search string through its
    // schema and write the schema back out on the next save.
    _unresolvedSchemaName = attrsProvider.consumeAttr("schemaName");
    _unresolvedOMASchemaType = attrsProvider.consumeAttr("schemaType");
  }

  @Override
  public void consumeExternalReferenceRelatedItems(RelatedObjectListsHolder rilsHolder) throws SAXException {
    super.consumeExternalReferenceRelatedItems(rilsHolder);
    // This replaces the whole list rather than merging into it; every table is then linked back to
    // this library.
    _unresolvedAccessibleTablesWhenV2Unresolved = rilsHolder.consumeObjects("Tables", Table.class);
    setTableToAccessingLibraryLink();
  }

  private void setTableToAccessingLibraryLink() {
    int size = _unresolvedAccessibleTablesWhenV2Unresolved.size();
    for (int i = 0; i < size; i++) {
      Table unresolvedTable = (Table)_unresolvedAccessibleTablesWhenV2Unresolved.get(i);
      // Entries that are not TableResource are kept in the list but get no back-link.
      if (unresolvedTable instanceof TableResource) {
        ((TableResource)unresolvedTable).setAccessingSASLibraryWhenUnresolved(this);
      }
    }
  }

  @Override
  public List<SoftwareServer> getSoftwareServers() throws MetadataException {
    List out = null;
    if (isUnresolved()) {
      // Gives an empty list or a single server, depending on whether setUnresolvedParentResource
      // supplied one.
      if (getV2ResourceResolutionRelationshipsApply()) {
        out = new ArrayList<>();
        if (_serverWhenV2Unresolved != null) {
          out.add(_serverWhenV2Unresolved);
        }
      } else {
        // If unresolvedCheck returns normally, null is returned.
        unresolvedCheck();
      }
    } else {
      out = super.getSoftwareServers();
    }
    return out;
  }

  @Override
  public void setAccessingServerWhenUnresolved(SASWorkspaceServer server) {
    _serverWhenV2Unresolved = (OMASASWorkspaceServer)server;
  }

  @Override
  public SASWorkspaceServer getAccessingServerWhenUnresolved() {
    return _serverWhenV2Unresolved;
  }

  private void fetchAccessibleTables() throws RemoteException, MdException {
    String template = OMRTemplates.getTablesInLibraryTemplate();
    MdOMIUtil omiUtil = omrLib.getObjectStore().getFactory().getOMIUtil();
    // 260 is the combined flag value for the fetch
    omiUtil.getMetadataAllDepths(omrLib, null, null, template, 260);
  }

  @Override
  @CheckForNull
  public Table getTableWithLabel(String tableLabel) throws MetadataException {
    List<Table> tables = getAccessibleTables();
    return getTableWithLabel(tableLabel, tables);
  }

  @Override
  public PhysicalResource getParentResource() throws MetadataException {
    PhysicalResource returnValue = null;
    if (isUnresolved()) {
      // Order of lookup: the superclass parent, then the server recorded for the unresolved case,
      // then, for a non-DBMS library only, the first SASLibrary that uses this one. The result can
      // still be null.
      returnValue = getAccessingServerWhenUnresolved();
    } else {
      returnValue = super.getParentResource();
      if (returnValue == null) {
        returnValue = getAccessingServerWhenUnresolved();
      }
      try {
        if (returnValue == null && omrLib.getIsDBMSLibname() == 0) {
          List<com.ralnoro.metadata.remote.SASLibrary> sasLibraries =
          AssociationListUtil.filteredSnapshot(omrLib.getUsedByPackages(true), com.ralnoro.metadata.remote.SASLibrary.class);
          if (!sasLibraries.isEmpty()) {
            com.ralnoro.metadata.remote.SASLibrary assocMetadata = sasLibraries.get(0);
            returnValue = (PhysicalResource)getReposObject(assocMetadata);
          }
        }
      } catch (RemoteException e) {
        error(e);
      } catch (MdException e) {
        error(e);
      }
    }
    return returnValue;
  }

  /**
   * @return the parent resource
   * @throws MetadataUnresolvedException when there is no parent resource
   */
  private OMAResourceImpl requireParentResource() throws MetadataException {
    OMAResourceImpl parent = (OMAResourceImpl)getParentResource();
    if (parent == null) {
      throw new MetadataUnresolvedException(this, IQModelImplUtilities.getMessageFormatter("BusinessModelUnresolvedCheck.txt"));
    }
    return parent;
  }

  @Override
  public List getChildResources(ExternalResourceType type) throws MetadataException {
    // The type argument is ignored; the children are always the accessible tables.
    return getAccessibleTables();
  }

  @Override
  public String getSearchString() throws MetadataException {
    // *[@Name='DURLIB'][Machines/*/Libraries/SASLibrary]
    // *[@Name='DURLIB'][Schemas/DatabaseSchema]
    // *[@Name='DURLIB'][Databases/RelationalDatabase]
    // *[@Name='DURLIB'][Schemas/RelationalSchema]
    StringBuffer search = new StringBuffer("*");
    String name = getLabel();
    // Without a parent resource there is no search path, so the unresolved exception is thrown.
    OMAResourceImpl parent = requireParentResource();
    String parentSearchStr = parent.getUsedBySearchString(getResourceType());
    // For label "L1" and parent string "P", this gives "*[@Name='L1'][P]".
    search.append(IQModelImplUtilities.namePredicate(name)).append("[").append(parentSearchStr).append("]");
    return search.toString();
  }

  /**
   * The usingType is a using resource type in this context.
   *
   * example:
   * usingType = library
   * Datasource
   * @configuration:DataSource@Name:"DURLIB"
   * @configuration:Library@Libref:"DURLIB"
   * @library:Table
   * is the string returned.  This string could then be used to prefix a search string for deeper contexts etc.
   * <p></p>
   * usingType = Table:
   * @library:Table
   * is the string returned.  This string could then be used to prefix a search string for deeper contexts etc.
   * <p></p>
   * usingType = DatabaseSchema:
   * @library/DatabaseSchema[@Name="CUSTOMER_SUPPORT"]/Databases/RelationalDatabase[@Name="Sample DBMSSERVER"]/@configuration:DataSource[@SASLibrary="#idref:a0000008.A6HI1G6A"]
   * @CustomAccess:DataGrouping[@Source="#idref:a0000008.A6HI1G6A"]
   * @StoredProcess[@Library="#idref:a0000008.A6HI1G6A"]/@MetadataFolder:SubTreeLink
   * @DataConnect:Connection[@Library="#idref:a0000008.A6HI1G6A"]
   * @library/DatabaseSchema[@Name="CUSTOMER_SUPPORT"]/Databases/RelationalDatabase[@Name="Sample DBMSSERVER"]/@configuration:DataSource[@DatabaseSchema="#idref:a0000008.A50B8ASH"]
   * @CustomAccess:DataGrouping[@Source="#idref:a0000008.A50B8ASH"]
   * @StoredProcess[@Library="#idref:a0000008.A50B8ASH"]/@MetadataFolder:SubTreeLink
   * @DataConnect:Connection[@Library="#idref:a0000008.A50B8ASH"]
   * <p></p>
   * usingType = RelationalSchema:
   * @library/SASLibrary[@Name="CUST_POPULAR"]/Databases/RelationalDatabase[@Name="Sample DBMSSERVER"]/@configuration:DataSource[@SASLibrary="#idref:a0000008.A50B8ASG"]
   * @document(Repository:Data)/RelationalDatabase[@Name="Sample DBMSSERVER"]/@configuration:DataSource[@RelationalSchema="#idref:a0000008.A50B8ASG"]
   * <p></p>
   * usingType = SASLibrary:
   * @library/SASLibrary[@Name="CUST_POPULAR"]/*
   * @library/SASLibrary[@Name="CUST_POPULAR"]/DefaultLibraryForSchemas
   * @library/SASLibrary[@Name="CUST_POPULAR"]/Databases/RelationalDatabase[@Name="Sample DBMSSERVER"]/@configuration:DataSource[@SASLibrary="#idref:a0000008.A50B8ASG"]
   * @document(Repository:Data)/RelationalDatabase[@Name="Sample DBMSSERVER"]/@configuration:DataSource[@SASLibrary="#idref:a0000008.A50B8ASG"]
   * <p></p>
   * usingType = something else:
   * <something 'else' association name constraint>/SASLibrary[parentSearch]/<childstep based on child type>
   * @param usingType {@link ExternalResourceType} type the search will begin with.
   * @return search string that can be used for at least one more step iteration towards the child resource type.
   * @see com.ralnoro.iquery.metadata.physical.oma.OMAResourceImpl#getSearchString()
   * @see #getOMALibraryUsedBySearchString(ExternalResourceType)
   */
  @Override
  public String getUsedBySearchString(ExternalResourceType usingType) throws MetadataException {
    String search = null;
    // The stored schema name exists only when a schema was read from a reference or copied in
    // setUnresolvedProperties.
    boolean isUnresolvedSchema = isUnresolved() && _unresolvedSchemaName != null;
    if (isUnresolvedSchema) {
      //This library is a database/schema library and must go through the database/schema resource to get to the software server.
      //@library/DatabaseSchema[@Name="CUSTOMER_SUPPORT"]/
      //    Databases/RelationalDatabase[@Name="Sample DBMSSERVER"]/
      //        @configuration:DataSource[@DatabaseSchema="#idref:a0000008.A50B8ASH"]
      //  CustomAccess:DataGrouping[@Source="#idref:a0000008.A50B8ASH"]
      //  StoredProcess[@Library="#idref:a0000008.A50B8ASH"]/@MetadataFolder:SubTreeLink
      //  DataConnect:Connection[@Library="#idref:a0000008.A50B8ASH"]
      ExternalResourceType schemaType = ExternalResourceType.getExternalResourceTypeForMetadataType(_unresolvedOMASchemaType);
      String associationName = usingType.getAssociationToTypeName(schemaType);
      StringBuffer buf = new StringBuffer(associationName);
      buf.append(IQModelImplUtilities.nameSearchStep(_unresolvedSchemaName)).append('/').append(getOMALibraryUsedBySearchString(schemaType));
      search = buf.toString();
    } else {
      search = getOMALibraryUsedBySearchString(usingType);
    }
    return search;
  }

  /**
   * OMR specific implementation.
   * @param usingType
   * @return String search string
   * @throws MetadataException
   */
  private String getOMALibraryUsedBySearchString(ExternalResourceType usingType) throws MetadataException {
    //Spec provided cases:
    //@library/SASLibrary[@Name="ABCD"]/*
    //@library/SASLibrary[@Name="ABCD"]/DefaultLibraryForSchemas
    //@library/SASLibrary[@Name="ABCD"]/Databases/RelationalDatabase[@Name="Xyz"]/@configuration:DataSource[@SASLibrary="#idref:a0000008.A50B8ASG"]

    OMAResourceImpl parent = requireParentResource();
    ExternalResourceType type = getResourceType();
    String associationName = usingType.getAssociationToTypeName(type);
    StringBuffer search = new StringBuffer(associationName);

    // For these using types the step names SASLibrary explicitly; for all others it matches any
    // type with "*".
    if (usingType == ExternalResourceType.DatabaseSchema ||
        usingType == ExternalResourceType.RelationalSchema ||
        usingType == ExternalResourceType.Library) {
      //@library/DatabaseSchema
      //@library/RelationalSchema
      search.append("/SASLibrary");
    } else {
      //@library/SASLibrary
      search.append("/*");
    }

    // For association "A", label "L1" and parent string "P" with a schema using type, this gives
    // "A/SASLibrary[@Name='L1']/P".
    search.append(IQModelImplUtilities.namePredicate(getLabel())).append("/")
      .append(parent.getUsedBySearchString(type));

    return search.toString();
  }

  @Override
  public void addUnresolvedChildResource(PhysicalResource childResource) throws MetadataException {
    // Anything other than an OMATable is silently ignored, and so is a table already in the list
    // (contains uses equals), so no duplicate entries are added.
    if (childResource != null && childResource instanceof OMATable
        && !_unresolvedAccessibleTablesWhenV2Unresolved.contains(childResource)) {
      _unresolvedAccessibleTablesWhenV2Unresolved.add(childResource);
      ((OMATable)childResource).setAccessingSASLibraryWhenUnresolved(this);
    }
  }

  @Override
  public void setUnresolvedParentResource(PhysicalResource parentResource) throws MetadataException {
    // A parent that is not an OMASASWorkspaceServer is ignored and leaves the current server
    // unchanged.
    if (parentResource != null && parentResource instanceof OMASASWorkspaceServer) {
      OMASASWorkspaceServer server = (OMASASWorkspaceServer)parentResource;
      setAccessingServerWhenUnresolved(server);
    }
  }

  @Override
  public void setUnresolvedProperties(PhysicalResource sourceResource) throws MetadataException {
    super.setUnresolvedProperties(sourceResource);
    if (sourceResource != null && sourceResource instanceof OMASASLibrary) {
      OMASASLibrary sourceLibrary = (OMASASLibrary)sourceResource;
      RelationalSchema schema = sourceLibrary.getRelationalSchema();
      // A resolved schema on the source wins. Otherwise the source's own stored copy is used. When
      // the source has neither, this library's existing values stay as they are.
      if (schema != null) {
        OMAResourceImpl omaSchema = (OMAResourceImpl)getReposObject(schema);
        _unresolvedSchemaName = omaSchema.getLabel();
        _unresolvedOMASchemaType = omaSchema.getResourceType().getOMRType();
      } else if (sourceLibrary.isUnresolved() && sourceLibrary._unresolvedSchemaName != null) {
        //The library may not be resolved, but may nonetheless contain the schema information needed, if it was unresolved with the schema at creation.
        _unresolvedSchemaName = sourceLibrary._unresolvedSchemaName;
        _unresolvedOMASchemaType = sourceLibrary._unresolvedOMASchemaType;
      }
    }
  }

  /**
   * The API gets the Host property to be used for the libname statement.
   * @return String
   * @throws MetadataException
   */
  @Override
  public String getDBMSHost() throws MetadataException {
    String host = null;
    try {
      SASClientConnection connection = omrLib.getLibraryConnection();
      if (connection != null) {
        List<Property> props = AssociationListUtil.filteredSnapshot(connection.getProperties(true), Property.class);
        for (Property prop : props) {
          String propName = prop.getPropertyName();
          // The first property whose name matches "Host", ignoring case, supplies its default
          // value. The result is null when there is no connection or no such property.
          if (propName.equalsIgnoreCase("Host")) {
            host = prop.getDefaultValue();
            break;
          }
        }
      }
    } catch (RemoteException e) {
      error(e);
    } catch (MdException e) {
      error(e);
    }
    return host;
  }

  /**
   * The API gets the Port property to be used for the libname statement.
   * @return String
   * @throws MetadataException
   */
  @Override
  public String getDBMSPort() throws MetadataException {
    String port = null;
    try {
      SASClientConnection connection = omrLib.getLibraryConnection();
      if (connection != null) {
        List<Property> props = AssociationListUtil.filteredSnapshot(connection.getProperties(true), Property.class);
        for (Property prop : props) {
          String propName = prop.getPropertyName();
          // The port is read from a property named "Serv", matched ignoring case, the first match
          // winning.
          if (propName.equalsIgnoreCase("Serv")) {
            port = prop.getDefaultValue();
            break;
          }
        }
      }
    } catch (RemoteException e) {
      error(e);
    } catch (MdException e) {
      error(e);
    }
    return port;
  }

  /**
   * The API gets the list of Table names accessible by the library.
   * @return List
   * @throws MetadataException
   */
  @Override
  public List<String> getTableLabels() throws MetadataException {
    List<Table> tables = getAccessibleTables();
    // The labels come in the same order as getAccessibleTables returns the tables.
    List<String> labels = new ArrayList<>(tables.size());
    for (Table table : tables) {
      labels.add(table.getLabel());
    }
    return labels;
  }
}

package com.ralnoro.iquery.baseinteg;
import com.ralnoro.entities.AttributeDescriptor;
import com.ralnoro.entities.AttributeGroupInterface;
import com.ralnoro.entities.AttributeType;
import com.ralnoro.entities.Entity;
import com.ralnoro.iom.SASIOMDefs.VariableArray2dOfAnyHolder;
import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataservices.DataServicesException;
import com.ralnoro.iquery.dataservices.IQDataServices;
import com.ralnoro.iquery.dataservices.IQDataServicesFactory;
import com.ralnoro.iquery.metadata.Cardinality;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.AssociationMatrix;
import com.ralnoro.iquery.metadata.business.AssociationRule;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessRule;
import com.ralnoro.iquery.metadata.business.CopyFromInterface;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.FilterSet;
import com.ralnoro.iquery.metadata.business.FilterSetMember;
import com.ralnoro.iquery.metadata.business.FilterSetRuleItems;
import com.ralnoro.iquery.metadata.business.FilterSetRulesContainer;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.InformationMapFactory;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.JoinType;
import com.ralnoro.iquery.metadata.business.JoinTypeList;
import com.ralnoro.iquery.metadata.business.Lookup;
import com.ralnoro.iquery.metadata.business.LookupByDataItem;
import com.ralnoro.iquery.metadata.business.LookupList;
import com.ralnoro.iquery.metadata.business.LookupNotAllowed;
import com.ralnoro.iquery.metadata.business.LookupValue;
import com.ralnoro.iquery.metadata.business.MapFolder;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.RequiredDataSources;
import com.ralnoro.iquery.metadata.business.RootDataItem;
import com.ralnoro.iquery.metadata.business.RunStoredProcess;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.expr.OLAPStringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.parser.ExpressionIdentifier;
import com.ralnoro.iquery.metadata.expr.relational.ConditionalExpressionAdapter;
import com.ralnoro.iquery.metadata.impl.OMRBriefInformationMap;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.CalculatedMember;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.JFSResourceFactory;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.NamedSet;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.SASOlapServer;
import com.ralnoro.iquery.metadata.physical.StoredProcess;
import com.ralnoro.iquery.metadata.physical.oma.OMAMeasure;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatAttributes;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatCategory;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatDescription;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatDescriptionUtil;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatException;
import com.ralnoro.iquery.util.PersistenceUtilities;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.meta.SASOMI.IOMI;
import com.ralnoro.meta.SASOMI.ISecurityAdmin;
import com.ralnoro.meta.SASOMI.ISecurityAdminHelper;
import com.ralnoro.metadata.promotion.BatchExporter;
import com.ralnoro.metadata.promotion.BatchImporter;
import com.ralnoro.metadata.remote.AccessControlEntry;
import com.ralnoro.metadata.remote.AccessControlTemplate;
import com.ralnoro.metadata.remote.AssociationList;
import com.ralnoro.metadata.remote.Identity;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.Permission;
import com.ralnoro.metadata.remote.PermissionCondition;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.metadata.remote.Transformation;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.report.config.MetadataSourceDef;
import com.ralnoro.report.config.StartPFS;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.information.search.PublicTypeFilter;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;
import com.ralnoro.storage.editableproperties.SectionedPropertyList;
import com.ralnoro.storage.editableproperties.SectionedPropertyMap;
import com.ralnoro.storage.iquery.IQUeryUtil;
import com.ralnoro.util.BaseStringComparator;
import com.ralnoro.util.log.LoggerFactoryInterface;
import com.ralnoro.util.log.fs.ServicesLogFactory;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.omg.CORBA.Any;

/**
 * Builds and edits an InformationMap from flat argument arrays. Every public entry point throws
 * MetadataException when no map is set. Warnings are returned as strings in the result array, and
 * errors are thrown.
 *
 * Applies changes from the flat string and integer argument arrays to the data sources and data
 * items of the information map held in _map. Both public update methods throw when no map is set.
 *
 * Holds the state for one open information map at a time: the map, its folder and path, options,
 * and the cube that data items are built from. Provides export, import, and editing of required
 * tables, custom attributes and lookup values.
 *
 * Edits one information map held in _map. The public move and identity methods throw
 * MetadataException when no map is set, and return a one-element array whose entry holds the
 * joined warning text, or null when there is none.
 */
public class ProcInfoMaps {

    /**
     * Metadata session context
     */
    private SessionContextInterface _session;
    
    /**
     * Metadata service interface
     */
    private IntelligentQueryMetadataServiceInterface _service;
    
    /**
     * The name of the map
     */
	// name of Map.
	// Information Map options
	// information map name
    private String _mapName;
    
    /**
     * Metadata service description (metadata server and repository)
     */
	// metadata server on which the map folder resides
    private String _serverDef;
    
    /**
     * The repository path to the folder containing the map
     */
	// used when getting folders & creating
	/**
	 * Starts at the root path until a folder is chosen.
	 */
	// metadata path to the folder containing information map
    private String _mapPath = "/";
    
    /**
     * Folder containing the map
     */
									// folders
	// folder object containing information map
    private FolderInterface _folder;
    
    /**
     * The information map
     */
	/**
	 * Null whenever no map is open; closeCurrentMap sets it back to null.
	 */
	// the current open information map
    // BI map being manipulated
    private InformationMap _map = null;
    
    /**
     * Indicates if the map is a relational map
     */
	// true if relational. false if olap.
    private boolean _isRelational;

    /**
     * Options used when creating data items
     */
	// options indicating various set-ups.
    // Properties used to store the data passed in by the KEYWORD options.
    private Properties _options;

    /**
     * Create target folder
     */
    // Indicates whether a target folder is to be created
    private boolean _createTargetFolder = false;
    
    private boolean _MLS_Id = false;
    
    /**
     * Indicates if the map has a data source
     */
	// Map has at least a DataSource
    private boolean _hasDataSource;
    
	// set in importInformationMap()
    // Indicates whether verification is skipped
    private boolean _noVerify = false;
    
    /**
     * Indicates if an existing information map is being updated
     */
    private boolean _updateMap = false;
    
    /**
     * Replace an information map
     */
	// flag indicating if the existing information map should be replaced
    private boolean _autoReplaceMap = false;
    
    /**
     * An object that contains information about the keys and aggregation
     * functions that can be used with a given data source
     */
    private ServerProperties _serverProperties = null;
    
    /**
     * Data services interface
     */
    private IQDataServices _dataServices = null;
    
    private MetadataSourceDef _srcDef = null;
    
    /**
     * Locale
     */
	// locale used for custom attribute descriptions
    private Locale _locale = null;
    
    /**
     * Cube
     */
	// cube from which data items are created
    private DataSourceCube _cube = null;
    
    /**
     * Map used for aggregate function overrides
     */
	/**
	 * Keys are looked up upper-cased.
	 */
	// Map of function name (String) vs ID
    private Map _AggFunctionsMap = null;
    
    /**
     * Prefix of a full repository path; paths already starting with it are used as given by newMap
     * and openMap.
     */
    private static final String SBIP = "SBIP://";
    
    /**
     * Resource keys and item type names
     */
    private static final String _mapNotExistMsg = "ProcInfoMaps.MapNotExist.txt";
    private static final String _invalidFolderMsg = "ProcInfoMaps.InvalidFolder.fmt.txt";
    private static final String _briefIMapText = "BriefInformationMap";
    private static final String _folderType = "(Folder)";
    
    /**
     * MVA format codes
     */
    private static final String _MVA_WarningFormatCode = "%2z";
    private static final String _MVA_NoteFormatCode = "%3z";
    private static final String _MVA_NewLineFormatCode = "%n";
    
    /**
     * Custom property file extension
     */
    private static final String LOCALIZABLE_FILE_EXTENSION = ".locprop";
    
    /**
     * Indexed by the JOIN_TYPE_* codes 0 to 4, so JOIN_TYPES[JOIN_TYPE_LEFT] is "LEFT";
     * JOIN_TYPE_CROSS (5) has no entry here.
     */
											// (String)
    private static final String[] JOIN_TYPES = {"NONE", "INNER", "LEFT", "RIGHT", "FULL"};
    /**
     * Indexed by the cardinality codes NOT_SET to UNKNOWN, so NOT_SET maps to the empty string and
     * MANY_TO_ONE (3) to "MANY_TO_ONE".
     */
	/**
	 * Index 0 is the result for a cardinality not listed.
	 */
    private static final String[] CARDINALITY = {"", "ONE_TO_ONE", "ONE_TO_MANY", "MANY_TO_ONE", "MANY_TO_MANY", "UNKNOWN"};
    
  /**
   * Static, so the definitions loaded through the first instance's session are reused by every
   * later instance.
   */
    private static List _SASIdentityPromptDefs = null;
    
    private static final String YES_VAL = "YES";             
    private static final String NO_VAL = "NO";
    
    private static final String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";
    
    /**
     * Comparator for sorting BriefInformationMap objects by name, ignoring case
     */
    static final Comparator MAPNAME_COMPARATOR = new Comparator()
    {
        // Nulls sort before non-null maps and two nulls are equal. Any exception while reading a
        // name is only logged at debug level and leaves the pair equal, so sorting carries on.
        public int compare(Object o1, Object o2) 
        {
            int result = 0;
            
            // Deal with null objects so comparison does not throw exception
            if (o1 == null)
                if (o2 == null)
                    result = 0;
                else
                    result = -1;
            else 
                if (o2 == null)
                    result = 1;
                else
                {
                    try {
                        String o1string = ((BriefInformationMap)o1).getName();
                        String o2string = ((BriefInformationMap)o2).getName();
                        // Names are compared ignoring case, so "Sales" and "sales" sort as equal.
                        result = o1string.compareToIgnoreCase(o2string);
                    }
                    catch (Exception e) {
                        _logger.debug("RemoteException from ProcInfoMaps:Comparator:Compare:getName");
                    }
                }
            return result;
        }
    };
    
    public static final int JOIN_TYPE_NONE  = 0;
    public static final int JOIN_TYPE_INNER = 1;
    public static final int JOIN_TYPE_LEFT  = 2;
    public static final int JOIN_TYPE_RIGHT = 3;
    public static final int JOIN_TYPE_FULL  = 4;
    public static final int JOIN_TYPE_CROSS = 5;
    
    public static final int RELATION_TYPE_NONE = 0;
    public static final int RELATION_TYPE_AND  = 1;
    public static final int RELATION_TYPE_OR   = 2;
    
    public static final int DEFAULT_PROPERTY = 0;
    public static final int SET_PROPERTY     = 1;
    public static final int RESET_PROPERTY   = 2;
    
    public static final int LIST_DEFAULT       = 0;
    public static final int LIST_DATAITEMS     = 1;
    public static final int LIST_FILTERS       = 2;
    public static final int LIST_DATASOURCES   = 4;
    public static final int LIST_RELATIONSHIPS = 5;
    
    public static final int NOT_SET       = 0;
    public static final int ONE_TO_ONE    = 1;
    public static final int ONE_TO_MANY   = 2;
    public static final int MANY_TO_ONE   = 3;
    public static final int MANY_TO_MANY  = 4;
    public static final int UNKNOWN       = 5;
    
    public static final int SELECT_ALL_FUNCTIONS    = 1;
    public static final int REPLACE_FUNCTIONS       = 2;
    public static final int ADD_FUNCTIONS           = 4;
    public static final int REMOVE_FUNCTIONS        = 8;
    
    public static final int CLEAR_LIST       = 1;
    public static final int REPLACE_LIST     = 2;
    public static final int ADD_TO_LIST      = 4;
    public static final int REMOVE_LIST      = 8;
    public static final int SELECT_ALL_TABLES = 16;
    
    public static final int GRANT        = 1;
    public static final int DENY         = 2;
    public static final int REMOVE       = 3;
    
    public static final int READMETADATA   = 0;
    public static final int WRITEMETADATA  = 1;
    public static final int READ           = 2;
    
    /**
     * This is a double-quote character, so NA holds the seven characters "N/A" including both
     * quotes.
     */
    public static final String SQ = "\"";
    public static final String NA   = SQ + "N/A" + SQ;
    
    public static final String LOGON  = "Logon";
    public static final String LOGOFF = "Logoff";
    public static final String SUCCESS = "Success";
    public static final String FAILED = "Failed";
     
    private static final Logger _logger = Logger.getLogger(ProcInfoMaps.class);
    
    /**
     * Logger for our audit.
     */
    private static final Logger _auditLogger = Logger.getLogger("com.ralnoro.iquery.audit");
    
    /**
     * Values written to the "actionID" MDC key of audit records; logon success is 0 and logon
     * failure is 1.
     */
    private static final int KEYACTIONS_DELETE_ID = 5;
    private static final int KEYACTIONS_LOGONSUCCESS_ID = 0;
    private static final int KEYACTIONS_LOGONFAILED_ID = 1;
    private static final int KEYACTIONS_LOGOFF_ID =2;
    private static final int KEYACTIONS_CLOSE_ID = 14;
    
/**
 * Creates an instance that uses an existing session.
 * @param session
 * @throws Exception
 */
    public ProcInfoMaps(SessionContextInterface session, String reposName) throws Exception
    {
        _session = session;
        _service = IntelligentQueryMetadataServiceFactory.newService();
        _locale = Locale.US;
        _dataServices = IQDataServicesFactory.newService();
        UserContextInterface userContext = session.getUserContext();
        _serverDef = userContext.getAuthServerName();
        

    }
    
    /**
     * Creates an instance from an array of connection parameters.
     */
    public ProcInfoMaps(String[] stringParams, boolean sspiEnabled)
        throws Exception
    {
        // The array must hold at least ten entries, read in order as host, port, repository, user,
        // password, auth domain, SAS locale, security package, security package list and SPN.
        this(stringParams[0], stringParams[1], stringParams[2], stringParams[3], stringParams[4],
                stringParams[5], stringParams[6], stringParams[7], stringParams[8], stringParams[9], sspiEnabled);
    }
        
    /**
     * Opens a connection to the metadata server.
     * 
     * @param host name of metadata server
     * @param port port number of metadata server
     * @param reposName metadata repository
     * @param user user name to use for authentication
     * @param pwd password for authentication
     * @param authDomain authentication domain (DefaultAuth if not set)
     * @param SasLocale SAS locale of the client
     * @throws Exception
     */
    private ProcInfoMaps(String host, String port, String reposName, String user, String pwd, String authDomain, String SasLocale,
                        String securityPackage, String securityPackageList, String spn, boolean sspiEnabled)
    throws Exception
{
        // Without a SAS locale the JVM default locale is used.
        if (SasLocale==null) _locale = Locale.getDefault();
        else _locale = convertSASLocaleToJavaLocale(SasLocale);
    
        String component = StartPFS.getDefaultSoftwareComponentName();
    
        if (authDomain == null) {
            authDomain = "DefaultAuth";
        }
    
        // Only the system property value "YES", in any case, turns this on; absent or any other
        // value leaves it off.
        String MLS_IdOption = System.getProperty("ProcInfoMaps.MLS_ID");
        if (MLS_IdOption != null && MLS_IdOption.equalsIgnoreCase(YES_VAL))
            _MLS_Id = true;
        
        
        _srcDef = StartPFS.getMetadataSourceDef(host, port, null, authDomain);
    
        Map<String,String> properties = new HashMap<String, String>();
        
        // create a persistent connection.
        properties.put("holdopenconnection", "true");
        
        // SSPI settings are sent only when SSPI is enabled, and each optional one only when it is
        // non-null.
        if (sspiEnabled)
        {
            properties.put("idpropagation", "sspi");
            if (securityPackage != null)
            {
                properties.put("securityPackage", securityPackage);
            }
            if (securityPackageList != null)
            {
                properties.put("securityPackageList", securityPackageList);
            }
            if (spn != null)
            {
                properties.put("sspispn", spn); 
            }
        }

        // These MDC keys are set before connecting so that both the failure and the success audit
        // record below carry them.
        MDC.put("action", LOGON);
        MDC.put("transID", NA);
        MDC.put("folder", NA);
        MDC.put("map", NA);
        
        _session = StartPFS.openConnection(_srcDef, component, user, pwd, properties);
    
        // On a failed logon the audit record holds the user name as passed in, because there is no
        // session to resolve a user id from; then the failure is raised naming the host.
        if (_session == null) {
               MDC.put("actionID", KEYACTIONS_LOGONFAILED_ID);
               MDC.put("actionType", FAILED);
               MDC.put("sessionID", NA);
               MDC.put("user", user);
               _auditLogger.info("");
               
               Object[] args = {host};
               MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.Connect.Exception.fmt.txt", args);
               throw new MetadataException(errorMsg);
        }
        
        MDC.put("actionID", KEYACTIONS_LOGONSUCCESS_ID);
        MDC.put("actionType", SUCCESS);
        MDC.put("sessionID",_session.getEntityKey());
        // On success the audit record holds the user id resolved by the server, not the name
        // passed in.
        MDC.put("user",_session.getUserContext().getResolvedUserId());
        _auditLogger.info("");
        
        _service = IntelligentQueryMetadataServiceFactory.newService();
        
        _serverDef = _srcDef.getRepositoryDefName();
        if (reposName != null && reposName.trim().length() != 0) {
            _serverDef += "/" + reposName;
        }
        _dataServices = IQDataServicesFactory.newService();
    }

    /**
     * Get the InformationMap instance
     * 
     * @return the information map that this adapter operates on
     */
    public InformationMap getMap() 
    {
        return _map;
    }
    
    // Mapping Functions

    /**
     * Create a map in the metadata repository with the properties specified.
     * 
     * @param mapPath repository folder path of map to create
     * @param mapName information map name
     * @param description map description
     * @param customProperties custom properties to set, or null
     * @param booleanParms map options (index 5: create folder, 6: replace map, 7: add association rule)
     * @return message
     * @throws Exception
     */

    public Object[] newMap(String mapPath,
                           String mapName,
                           String description,
                           String[] customProperties,
                           boolean[] booleanParms)
        throws Exception
    {
        // booleanParms needs at least eight entries; indexes 5 to 7 are read here and the whole
        // array is passed on to setMap.
        boolean create_folder = booleanParms[5];
        boolean autoReplace   = booleanParms[6];
        boolean MFT           = booleanParms[7];
        
        _mapName = mapName;
        _autoReplaceMap = autoReplace;

        // After trimming and dropping one trailing slash the path must not be empty, because
        // charAt(0) below reads its first character.
        mapPath = mapPath.trim();

        // Get rid of a trailing slash
        int index = mapPath.lastIndexOf("/");
        if (index == mapPath.length() - 1)
            mapPath = mapPath.substring(0, index);
        
        // Should we put a slash in front of the path name?
        if (mapPath.charAt(0) != '/' && 
            !mapPath.startsWith(SBIP)) {
            mapPath = "/" + mapPath;
        }
        
        // The path as the user wrote it is kept for error messages before it is turned into a full
        // SBIP path.
        String savedMapPath = mapPath;

        if (mapPath.charAt(0) == '/') {
            mapPath = SBIP + _serverDef + mapPath;
        }
        
        _mapPath = mapPath;
        
        // Does the folder already exist?
        _folder = getMetadataInterface(mapPath, create_folder);
        
        // Does the map already exist?
        BriefInformationMap briefMap = (BriefInformationMap)
                                       _folder.getItemByType(mapName, _briefIMapText);
        // An existing map is an error unless replacement was requested; with replacement a fresh
        // map is built and the existing one is not opened.
        if (briefMap != null && autoReplace == false) {
            String[] args = {mapName, savedMapPath};
            MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.MapExistsError.fmt.txt", args);
            throw new MetadataException(errorMsg);
        }

        // Create a new map
        _locale = Locale.getDefault();
        // The map gets the JVM default locale set just above, not the SAS locale chosen by the
        // constructor.
        _map = _service.newInformationMap(_session, _locale);
        _map.setLabel(mapName);
        _map.setID("root");
        // A new map starts with no data source; these flags become true when a table is added.
        _isRelational = false;
        _hasDataSource = false;
        
        // Define a root folder
        MapFolder rootFolder = _map.getRootMapFolder();
        rootFolder.setLabel(mapName);
        String rootFolderDesc = getMessage("ProcInfoMaps.RootFolderDescription.txt");
        rootFolder.setDescription(rootFolderDesc);
        
        _updateMap = false;
        
        // Custom properties, when given, replace the map's properties; with none the defaults are
        // kept.
        int action = (customProperties==null)?DEFAULT_PROPERTY:RESET_PROPERTY;
        
        Object[] retInfo = setMap(mapName, description, booleanParms,
                                  action, customProperties, null);
        
        // Index 7 adds a default association rule; its message is appended to any message from
        // setMap.
        if (MFT) {
            String[] retInfo2 = addAssociationRule(null, null, null, null);
            if (retInfo2[0] != null) {
                retInfo[0] = (retInfo[0] == null)?
                             retInfo2[0]:
                             ((String)retInfo[0]) + retInfo2[0];
            }
        }
        
        return retInfo;            
    }
    
    /**
     * Open a map in the metadata repository.
     * 
     * @param stringParams
     *            folder path, map name and description
     * @param booleanParms
     *            map options
     * @param intParms
     *            actions on custom properties and required tables, and the join model
     * @param stringArrays
     *            custom properties, properties to delete, required tables to add and to remove
     * @return message
     * @throws Exception
     */

    public Object[] openMap(String[] stringParams,
                            boolean[] booleanParms,
                            int[] intParms,
                            String[][] stringArrays)
        throws Exception
    {
        // stringParams needs at least three entries, intParms three and stringArrays four.
        String mapPath           = stringParams[0];
        String mapName           = stringParams[1];
        String description       = stringParams[2];          // description added if not null
        
        int actionOnCustomProperties = intParms[0];
        int actionOnRequiredTables   = intParms[1];
        int joinModel                = intParms[2];
        
        String[] customProperties = stringArrays[0];
        String[] propertiesToDelete= stringArrays[1];
        String[] requiredTablesToAdd = stringArrays[2];
        String[] requiredTablesToRemove= stringArrays[3];
        
        return this.openMap(mapPath, mapName, description, booleanParms,
                joinModel, 
                actionOnCustomProperties, customProperties, propertiesToDelete,
                actionOnRequiredTables, requiredTablesToAdd, requiredTablesToRemove); 
    }
    
    public Object[] openMap(String mapPath,
                            String mapName,
                            String description,
                            boolean[] booleanParms,
                            int joinModel,
                            int actionOnCustomProperties, String[] customProperties,
                            String[] propertiesToDelete,
                            int actionsOnRequiredTables,
                            String[] requiredTablesToAdd, String[] requiredTablesToRemove)
            throws Exception
    {
        _mapName = mapName;

        boolean create_folder = booleanParms[5];
        // In openMap index 6 means "update only": the map must already exist. In newMap the same
        // index means "replace".
        boolean isUpdate      = booleanParms[6];
        this._updateMap = isUpdate;

        mapPath = mapPath.trim();

        // Get rid of a trailing slash
        int index = mapPath.lastIndexOf("/");
        if (index == mapPath.length() - 1)
            mapPath = mapPath.substring(0, index);
        
        // Should we put a slash in front of the path name?
        if (mapPath.charAt(0) != '/' &&
            !mapPath.startsWith(SBIP)) {
            mapPath = "/" + mapPath;
        }
        
        // Save the unedited mapPath
        String savedMapPath = mapPath;

        if (mapPath.charAt(0) == '/') {
            mapPath = SBIP + _serverDef + mapPath;
        }
        
        _mapPath = mapPath;

        // Does the folder already exist?
        _folder = getMetadataInterface(mapPath, create_folder);
        
        // Does the map already exist?
        BriefInformationMap briefMap = (BriefInformationMap)
                                           _folder.getItemByType(mapName, _briefIMapText);
        if (briefMap != null) {
            // Open an existing map
            _map = InformationMapFactory.getInstance().newInformationMap(_session, _service, briefMap);            
            // Determine the type of map
            checkDataSource();
        } else {
            // In update mode a missing map is an error instead of being created.
            if (isUpdate) {
                String[] args = {mapName, savedMapPath};
                MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.MapNotExistsError.fmt.txt", args);
                throw new MetadataException(errorMsg);
            }
            else {
                // Create a new map
                _locale = Locale.getDefault();
                _map = _service.newInformationMap(_session, _locale);
                _map.setLabel(mapName);
                _map.setID("root");
                _isRelational = false;
                _hasDataSource = false;
                
                // Define a root folder
                MapFolder rootFolder = _map.getRootMapFolder();
                rootFolder.setLabel(mapName);
                String rootFolderDesc = getMessage("ProcInfoMaps.RootFolderDescription.txt");
                rootFolder.setDescription(rootFolderDesc);
            }
        }

        Object[] retInfo = setMap(mapName, description, booleanParms,
                                  actionOnCustomProperties, customProperties, propertiesToDelete);
        
        // Only positive action codes edit the required tables; DEFAULT_PROPERTY leaves them as
        // they are.
        if (actionsOnRequiredTables > DEFAULT_PROPERTY) {
            String message = editRequiredTables(actionsOnRequiredTables, requiredTablesToAdd, requiredTablesToRemove);
            if (message != null)
                retInfo[0] = (retInfo[0]==null)?message:((String)retInfo[0]) + message;
        }
        
        // Manage the AssociationRule objects
        List<AssociationRule> associationRules = (List<AssociationRule>) _map.getObjects(false,AssociationRule.class);
        
        // SET_PROPERTY removes only the first association rule found. RESET_PROPERTY adds one only
        // when the map has none. Any other value leaves the rules alone.
        if (joinModel == SET_PROPERTY) {
            if (associationRules.size() != 0) {
                AssociationRule associationRule = associationRules.get(0);
                _map.removeBusinessRule(associationRule);
            }
        } else if (joinModel == RESET_PROPERTY) {
            if (associationRules == null || associationRules.size() == 0) {
                String[] retInfo2 = addAssociationRule(null, null, null, null);
                if (retInfo2[0] != null) {
                    retInfo[0] = (retInfo[0] == null)?
                                 retInfo2[0]:
                                 ((String)retInfo[0]) + retInfo2[0];
                }
            }
        }
        
        return retInfo;            
    }

    /**
     * Open or create a map in the metadata repository with default properties
     * @param mapPath repository folder path
     * @param mapName information map name
     * @param initCap initCap option
     * @param replaceUnderscores replace underscores option
     * @param useLabels use labels option
     * @param createTargetFolder create target folder option
     * @return the information map object
     * @throws Exception
     */
    
    public InformationMap openMap(String mapPath,
                                  String mapName,                                
                                  boolean initCap,
                                  boolean replaceUnderscores,
                                  boolean useLabels,
                                  boolean createTargetFolder)
    throws Exception
    {
        // Seven flags: index 3 carries createTargetFolder, and indexes 5 and 6 are false, so a
        // missing map is created rather than rejected.
        boolean[] booleanParms = {initCap, replaceUnderscores, useLabels, createTargetFolder,
                                  false, false, false};
        
        Object [] retInfo = openMap(mapPath,
                                mapName,
                                null,
                                booleanParms,
                                DEFAULT_PROPERTY,
                                DEFAULT_PROPERTY, null, null,
                                DEFAULT_PROPERTY, null, null);
        
        // The second element of the result from setMap is taken as the map.
        return (InformationMap)retInfo[1];
    }
    /**
     * Add a DataSource table to the map.
     * 
     * @param relationalServerName server name
     * @param libraryName library name
     * @param tableName table name
     * @param addAll convert all columns to dataItems
     * @return messages
     * @throws MetadataException
     */

    public String addDataSourceTable(String relationalServerName,
                                     String libraryName,
                                     String tableName,
                                     boolean addAll)
            throws MetadataException
    {
        // Uses no internal id, label or description, and the table is not marked required.
        String [] retInfo = addDataSourceTable(relationalServerName,
                                               libraryName, tableName, null,
                                               addAll,
                                               null, null,
                                               DEFAULT_PROPERTY);
        return retInfo[0];
    }
    /**
     * Add a DataSource table to the map.
     * 
     * @param relationalServerName server name
     * @param libraryName library name
     * @param tableName table name
     * @param imid internal map id
     * @param addAll convert all columns to dataItems
     * @param label label of the data source
     * @param description description of the data source
     * @param requiredTable 1 to add the table to the required tables
     * @return messages
     * @throws MetadataException
     */

    public String[] addDataSourceTable(String relationalServerName,
                                       String libraryName, String tableName,
                                       String imid,
                                       boolean addAll,
                                       String label, String description,
                                       int requiredTable) 
            throws MetadataException
    {
        // A map must have been opened or created first.
        if (_map == null) {
            MessageFormatter errorMsg = getMessageFormatter(_mapNotExistMsg);
            throw new MetadataException(errorMsg);
        }
        
        // Check if there are any characters that will have to be converted
        String imid2 = imid;
        // A supplied id is validated; otherwise the table name is used as the requested id.
        if (imid != null)
            validateImid(imid);
        else
            imid2 = tableName; // Default to the table name
        
        DataSourceTable dsTable = _map.newDataSourceTable(relationalServerName, libraryName, tableName);                       
        // addDataSource returns the id actually used, which can differ from the requested one.
        imid2 = addDataSource(dsTable, imid2, label, description);
        
        _isRelational = true;
        _hasDataSource = true;
        
        // Only the value 1 adds the table to the required tables; other values leave the list
        // unchanged.
        if (requiredTable == 1) {
            List<DataSourceTable> dsTableList = new ArrayList<DataSourceTable>();
            dsTableList.add(dsTable);
            setRequiredTables(dsTableList, ADD_TO_LIST);
        }

        String[] retInfo = {null};
        
        // Add a DataSource note?
        if (imid == null || !imid.equalsIgnoreCase(imid2)) {
            // A note is produced when the id was defaulted or changed. The comparison ignores
            // case, so a change of case alone gives no note.
            String args[] = {libraryName + "." + tableName, imid2};
            String message = _MVA_NoteFormatCode +
                             getMessage("ProcInfoMaps.DataSourceInserted.fmt.txt", args) +
                             _MVA_NewLineFormatCode;
            retInfo[0] = message;
        }
        
        // Add all of the dataItems to the map?
        if (addAll) {
            // Column messages are appended after the data source note.
            String messages = addAllColumnsToMap(dsTable);
            if (messages != null)
                retInfo[0] = ((retInfo[0]==null)?messages:(retInfo[0]+messages));
        }
        
        return retInfo;
    }
    
    /**
     * Add individual dataItems to the map.
     * 
     * @param serverName server name
     * @param libraryName library name
     * @param tableName table name
     * @param columnArray column array
     * @return message
     * @throws MetadataException
     */

    public String[] addDataSourceTable(String serverName,
                                       String libraryName,
                                       String tableName,
                                       String[] columnArray)
            throws MetadataException
    {
        return addDataSourceTable(serverName, libraryName, tableName, columnArray, null, null, null, DEFAULT_PROPERTY);
    }

    /**
     * Add individual dataItems chosen from a table to the map.
     * 
     * @param serverName server name
     * @param libraryName library name
     * @param tableName table name
     * @param columnArray column array
     * @param imid internal map id
     * @param label label of the data source
     * @param description description of the data source
     * @param requiredTable 1 to add the table to the required tables
     * @return message 
     * @throws MetadataException
     */
    public String[] addDataSourceTable(String serverName,
                                       String libraryName, String tableName,
                                       String[] columnArray,
                                       String imid,
                                       String label, String description, int requiredTable)
            throws MetadataException
    {
        // retInfo[0] stays null when there is nothing to report.
        String[] retInfo = {null};
        
        if (_map == null) {
            MessageFormatter errorMsg = getMessageFormatter(_mapNotExistMsg);
            throw new MetadataException(errorMsg);
        }
        
        String imid2;
        if (imid != null) {
            validateImid(imid);
            imid2 = imid;
        } else {
            imid2 = tableName;
        }
        
        // Add the DataSource
        DataSourceTable dsTable = _map.newDataSourceTable(serverName, libraryName, tableName);
        _hasDataSource = true;
        imid2 = addDataSource(dsTable, imid2, label, description);
        _isRelational = true;
        
        StringBuffer buf = null;
        
        if (imid == null || !imid.equalsIgnoreCase(imid2)) {
            String[] args = {libraryName + "." + tableName, imid2};
            String message = getMessage("ProcInfoMaps.DataSourceInserted.fmt.txt", args);
            buf = new StringBuffer(_MVA_NoteFormatCode);
            buf.append(message).append(_MVA_NewLineFormatCode);
        }
        
        if (requiredTable == 1) {
            List<DataSourceTable> dsTableList = new ArrayList<DataSourceTable>();
            dsTableList.add(dsTable);
            setRequiredTables(dsTableList, ADD_TO_LIST);
        }
        
        // Get a list of the columns in the table
        List columns = dsTable.getColumns();
        
        // columnArray must be non-null.
        int ncols = columnArray.length;
        MapFolder mapFolder = _map.getRootMapFolder();

        // Verify validity of all columns before adding any dataItems
        QualifiedColumn[] columnList = new QualifiedColumn[ncols];
        // Every name is checked before any data item is made. A missing column removes the data
        // source again and throws, so no data items are added for this call.
        for (int i = 0; i < ncols; i++) {
            String name = columnArray[i];
            boolean found = false;
            Iterator itColumns = columns.iterator();
            while (itColumns.hasNext()) {
                QualifiedColumn thisColumn  = (QualifiedColumn)itColumns.next();
                String column = thisColumn.getSasName();
                // Columns match on SAS name ignoring case, and the first match wins. A name listed
                // twice yields two data items.
                if (name.equalsIgnoreCase(column)) {
                    columnList[i] = thisColumn;
                    found = true;
                    break;
                }
            }
            if (!found) {
                _map.removeDataSource(dsTable);
                Object[] args = {name, libraryName, tableName};
                MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.ColumnNotExist.fmt.txt", args);
                throw new MetadataException(errorMsg);
            }
        }

        for (int i = 0; i < ncols; i++) {
            DataItem di = null;
            di = _map.newDataItem(columnList[i], _options);
            _map.addBusinessItem(di);
            mapFolder.addBusinessItem(di);
            
            String name = dsTable.getLabel() + "." + columnList[i].getSasName();
            // Arguments for the note are count 1, the label-qualified column name and the new
            // item's id.
            Object[] args = {1, name, di.getIntraModelID()};
            String message = BaseIntegResourceBundle.getMessageString("ProcInfoMaps.DataItemInsertedNote.fmt.txt", args);
            // Each note line is prefixed with the note code and ended with the newline code.
            if (buf == null)
                buf = new StringBuffer(_MVA_NoteFormatCode);
            else buf.append(_MVA_NoteFormatCode);
            buf.append(message).append(_MVA_NewLineFormatCode);
            
            // Are there any dataItems of the same name as this datitem?
            String warning = checkDuplicateName(di.getIntraModelID(), di.getLabel(), RootDataItem.class, mapFolder);
            // A duplicate-name warning is appended directly after the note for the item that
            // caused it.
            if (warning != null)
               buf.append(warning); 
        }
        
        retInfo[0] = (buf == null) ? null : buf.toString();
        return retInfo; 
    }
    /**
     * Create and add a basic dataItem to the map.
     * 
     * @param name name of new dataItem
     * @param exprType expression type
     * @param expressionText expression text
     * @param folderName folder for the new dataItem
     * @param desc description for the new dataItem
     * @param format SAS format
     * @param isAggregate set dataItem as an aggregate
     * @param aggregation the aggregation function
     * @param aggregationsToDrop aggregations to drop
     * @return 0
     * @throws MetadataException
     * @throws DataServicesException
     * @throws SASFormatException
     */
    
    public int addDataItem(String name, int exprType,
                           String expressionText,
                           String folderName,
                           String desc, String format,
                           boolean isAggregate, String aggregation,
                           String[] aggregationsToDrop)
        throws MetadataException, DataServicesException, SASFormatException
    {
        // Packs the arguments into the nine-slot arrays of the general addDataItem. Slots 0 to 5
        // hold name, expression, folder, description, format and aggregation, and exprType goes in
        // intValues[0]; aggregationsToDrop is not passed on.
        String[]  stringValues = {name, expressionText, folderName, desc, format, aggregation,
                                  null, null, null};
        int[]     intValues    = {exprType, 0, 0, 0, 0, 0, 0, 0, 0};
        String[][] objectValues= {null, null, null};
        
        addDataItem(stringValues, intValues, objectValues);
        // Always returns 0; failures surface as exceptions.
        return 0;
    }

    /**
     * stringArray needs at least 9 elements, intArray at least 9 and objectArray at least 3.
     * retInfo[0] collects concatenated warnings and retInfo[1] holds an ID when one was generated
     * or looked up. A non-null expression defines a new root item, and a null expression edits an
     * item found by data source and column.
     */
    public String[] addDataItem(String[] stringArray, int[] intArray, String[][] objectArray) throws MetadataException, DataServicesException, SASFormatException {
        RootDataItem dataItem = null;

        // unpack the string, int and string-array arguments
        String itemName = stringArray[0];
        String expression = stringArray[1];
        String folderFullPath = stringArray[2];
        String description = stringArray[3];
        String format = stringArray[4];
        String aggregation = stringArray[5];
        String dataSourceName = stringArray[6];
        String columnName = stringArray[7];
        String imid = stringArray[8];
        String[] aggFunctionsList = objectArray[0];
        String[] valuesList = objectArray[1];
        String[] customProperties = objectArray[2];
        int exprType = intArray[0];
        int usageType = intArray[1];
        int rank = intArray[2];
        int sort = intArray[3];
        int navigate = intArray[4];
        int filter = intArray[5];
        boolean toDropAggregations = intArray[6] == 1;
        int lookupType = intArray[7];
        boolean create_folder = intArray[8] == 1;

        DataItemActionType actionType = null;

        // this will return information if need to
        String retInfo[]= {null, null};

        // check information map
        if (_map == null) {
            MessageFormatter message = getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
            throw new MetadataException(message);
        }

        // check id
        if (imid != null) validateImid(imid);

        // check exprType value for a non-relational data source
        if (_hasDataSource && !_isRelational && expression != null && exprType != 2 && exprType != 3) {
            MessageFormatter message = getMessageFormatter("ProcInfoMaps.InvalidExprType.txt");
            throw new MetadataException(message);
        }

        // set data item usage
        if (usageType != 0) {
            actionType = (usageType == 1? DataItemActionType.USAGE_AGGREGATE :
                         (usageType == 2? DataItemActionType.USAGE_CATEGORY : null));
        }

        if (expression != null) {   // a new root data item is defined
            dataItem = _map.newDataItem();

            String dItemName = itemName;

            // if no item name, give it a default name
            if (dItemName == null || dItemName.length() == 0) {
                @SuppressWarnings("unchecked")
                List<DataItem> itemList = _map.getObjects(false, DataItem.class);
                // The default name is based on the count of data items already in the map. For
                // example, 4 existing items give "DataItem5".
                dItemName = "DataItem" + (itemList.size() + 1);
            }

            // if no id, generate one
            if (imid == null) {
                imid = _map.generateIntraModelID(dItemName);
                retInfo[1] = imid;
            }

            // set id
            if (imid != null) dataItem.setIntraModelID(imid);

            // set text for an expression
            String warning = setDataItemExpression(dataItem, expression, exprType);
            // Warnings from several steps are appended to each other rather than replaced.
            if (warning != null) retInfo[0] = (retInfo[0] == null ? warning : retInfo[0] + warning);

            dataItem.setLabel(dItemName);

            // set action support for detailed data item
            if (dataItem.getUsage() == DataItemActionType.USAGE_DETAIL)
                setDefaultActionsSupported(dataItem);

            // set default lookup for relational tables
            if (_isRelational && lookupType == 0) { 
                Lookup lookup = new LookupNotAllowed();
                dataItem.setLookupType(lookup);
            }

            // Any nonzero usageType other than 1 or 2 maps actionType to null, and that null is
            // what gets passed here.
            if (usageType != 0 && dataItem.getUsage() != actionType)
                dataItem.setUsage(actionType);
        }
        else {   
            DataItem foundDataItem = null;

            // relational data items are found by data source and column
            if (_isRelational)
                foundDataItem = getDataItemFromColumn(dataSourceName, columnName);
            else {
                // for multi-dimension data item, only columnName needed
                if (dataSourceName == null)
                    foundDataItem = getDataItemFromMeasure(columnName);
                else
                    foundDataItem = getDataItemFromHierarchy(dataSourceName, columnName);
            }

            dataItem = (RootDataItem)foundDataItem;  // retrieved from map, must be root data item

            // set new name
            if (itemName != null && itemName.trim().length() != 0) {
                dataItem.setLabel(itemName);

                // if no id, generate one
                if (imid == null) {
                    imid = _map.generateIntraModelID(itemName);
                    retInfo[1] = imid;
                }
            }

            // if new id is specified
            if (imid != null) dataItem.setIntraModelID(imid);
            else retInfo[1] = dataItem.getIntraModelID();

            // set new expression type
            ExpressionInterface expr = dataItem.getExpression();
            // Only relational items can change expression type. The current expression text is
            // parsed again under the new type, so the text itself is kept.
            if (exprType != 0 && exprType != expr.getExpressionType()) {
                if (!this._isRelational) {  // only allow expression type change for relational table
                    MessageFormatter message = getMessageFormatter("ProcInfoMaps.IncompatibleExprType.txt");
                    throw new MetadataException(message);
                }

                StringExpressionUtil exprUtil = StringExpressionUtil.getInstance();
                String warning = setDataItemExpression(dataItem, exprUtil.getText(expr), exprType);
                if (warning != null) retInfo[0] = (retInfo[0] == null ? warning : retInfo[0] + warning);
            }

            // With no usage requested, an existing detail item is promoted to category. Other
            // usages are left unchanged.
            if (usageType == 0 && dataItem.getUsage() == DataItemActionType.USAGE_DETAIL)
                dataItem.setUsage(DataItemActionType.USAGE_CATEGORY);

            if (usageType != 0 && dataItem.getUsage() != actionType)
                dataItem.setUsage(actionType);
        }

        // set description
        if (description != null) dataItem.setDescription(description);

        // set lookup list values
        if (lookupType > 0) {
            Object lookupObj = null;

            // lookupType 1 means not allowed, 2 means by data item and 3 means an explicit value
            // list. Any other positive value leaves the current lookup unchanged.
            switch (lookupType) {
            case 1: 
                lookupObj = new LookupNotAllowed();
                break;
            case 2:
                lookupObj = new LookupByDataItem();
                break;
            case 3:
                // values come in pairs: unformatted value, then formatted value
                int nPair = valuesList.length / 2;
                List<LookupValue> lookupValues = new ArrayList<LookupValue>(nPair);

                for (int i=0; i<nPair; i++) {
                    String unformatted = valuesList[i*2];
                    LookupValue lookupValue = new LookupValue(valuesList[i*2+1], unformatted, true);
                    lookupValues.add(lookupValue);
                }

                LookupList lookupList = new LookupList();
                lookupList.setValuesList(lookupValues);
                lookupObj = lookupList;
                break;
            default: 
            }

            if (lookupObj != null)
                dataItem.setLookupType((Lookup)lookupObj);
        }

        // set aggregate
        int nFunctions = (aggFunctionsList == null? 0 : aggFunctionsList.length);
        // This runs after usage is final for both new and existing items. Aggregation functions or
        // a default aggregation are rejected unless usage is aggregate, and the check throws
        // before setAggregateForInsert changes anything.
        if (dataItem.getUsage() != DataItemActionType.USAGE_AGGREGATE && (nFunctions != 0 || aggregation != null)) {
            Object[] args = { dataItem.getIntraModelID() };
            MessageFormatter message = getMessageFormatter("ProcInfoMaps.NoAggregation.fmt.txt", args);
            throw new MetadataException(message);
        }
        setAggregateForInsert(dataItem, aggregation, aggFunctionsList, toDropAggregations);

        // set format
        if (format != null && format.length() > 0) {
            boolean validFormat = isValidFormat(dataItem, format, true);
            if (!validFormat) {
                Object[] args = { format, dataItem.getIntraModelID()};
                MessageFormatter message = getMessageFormatter("ProcInfoMaps.InvalidFormat.fmt.txt", args);
                throw new MetadataException(message);
            }
            dataItem.setFormat(format);
        } 
        else
            setFormatValue(dataItem);
       
        // set permissions
        setPermissions(dataItem, rank, sort, filter, navigate);

        // set custom attributes
        if (customProperties != null) {
            Entity entityAttr = newEntity(customProperties);
            dataItem.setExtendedAttributes(entityAttr);
        }

        // create map folder
        MapFolder mapFolder = getMapFolder(folderFullPath, create_folder);
        mapFolder.addBusinessItem(dataItem);
        _map.addBusinessItem(dataItem);

        // check duplicated data items
        itemName = dataItem.getLabel();

        String warning = checkDuplicateName(dataItem.getIntraModelID(), itemName, RootDataItem.class, mapFolder);
        if (warning != null) retInfo[0] = (retInfo[0] == null ? warning : retInfo[0] + warning);

        return retInfo;
    }

    public String[] addDataSourceCube(String serverName, String schemaName, String cubeName, String imid, boolean addAll, String label, String description) throws MetadataException {
        // check information map
        if (_map == null) {
            MessageFormatter message = getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
            throw new MetadataException(message);
        }

        // check id if needed
        if (imid != null) validateImid(imid);

        // cannot add more than one cube to map
        List cubeList = _map.getObjects(false, DataSourceCube.class);
        // A map holds at most one cube, so a second call always throws here.
        if (cubeList.size() != 0) {
            MessageFormatter message = getMessageFormatter("ProcInfoMaps.MultiCubeError.txt");
            throw new MetadataException(message);
        }

        DataSourceCube cube = null;

        // An empty or null schema goes through the local two-argument helper instead of the map's
        // three-argument factory.
        if (schemaName == null || schemaName.length() == 0)
            cube = newDataSourceCube(serverName, cubeName);
        else
            cube = _map.newDataSourceCube(serverName, schemaName, cubeName);

        // add cube to map
        addDataSource(cube, imid == null ? cubeName : imid, label, description);

        // Setting this turns on the exprType check in addDataItem for later items, since a cube is
        // non-relational.
        this._hasDataSource = true;
        this._cube = cube;

        String [] retInfo = { null };

        // add all columns of the cube
        if (addAll) {
            String messages = addAllColumnsToMap(cube);
            if (messages != null) retInfo[0] = (retInfo[0] == null ? messages : retInfo[0] + messages);
        }

        // add drill through
        if (cube.isDrillThroughEnabled()) {
            BusinessRule rule = _map.newDrillThroughToDetail();
            _map.addBusinessRule(rule);
        }

        return retInfo;
    }

    private String addDataSource(DataSource dSource, String name, String label, String description) throws MetadataException {
        BusinessModel bModel = dSource.getBusinessModel();

        // The name is a seed only. The stored ID is whatever the business model generates from it,
        // so it can differ from an imid the caller passed.
        String imid = bModel.generateIntraModelID(name);
        dSource.setIntraModelID(imid);

        if (label != null) dSource.setLabel(label);
        if (description != null) dSource.setDescription(description);

        _map.addDataSource(dSource);

        return imid;
    }

    /**
     * Returns 0 when a new join was created and 1 when an existing join between the same two
     * tables was redefined.
     */
    public int addRelationship(String table1, String table2, int joinType1, String joinCondition, String descr, String[] customProperties) throws MetadataException, DataServicesException, DataRetrievalException {
        if (_map == null) {
            MessageFormatter message = getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
            throw new MetadataException(message);
        }

        // return code for join
        int rc = 0;

        // check if join tables exist and if table types operable
        DataSourceTable leftDS = null, rightDS = null;

        @SuppressWarnings("unchecked")
        List<DataSourceTable> tableList = _map.getObjects(false, DataSourceTable.class);

        for (Iterator it=tableList.iterator(); it.hasNext(); ) {
            DataSourceTable ds = (DataSourceTable)it.next();

            String imid = ds.getIntraModelID();
            // Table IDs match ignoring case. Because of the else-if, a self-join where table1 and
            // table2 name the same ID only ever sets leftDS, so the call ends in the
            // right-table-not-exist error.
            if (imid.equalsIgnoreCase(table1))
                leftDS = ds;
            else if (imid.equalsIgnoreCase(table2))
                rightDS = ds;

            if (leftDS != null && rightDS != null) break;
        }

        if (rightDS != null && leftDS != null) {
            JoinType joinType = JoinType.NONE;

            // Types 1 to 4 map to inner, left, right and full joins, and 5 (cross) is rejected.
            // Any other value, including 0, becomes INNER, so the initial NONE is never used.
            switch (joinType1) {
            case 1:
                joinType = JoinType.INNER;
                break;
            case 2:
                joinType = JoinType.LEFT;
                break;
            case 3:
                joinType = JoinType.RIGHT;
                break;
            case 4:
                joinType = JoinType.FULL;
                break;
            case 5:
                Object[] args = { "JOIN TYPE CROSS" };
                MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.UnsupportedOperationException.fmt.txt", args);
                throw new MetadataException(errorMsg);
            default:
                joinType = JoinType.INNER;
            }

            List joinList = _map.getObjects(0, Join.class);

            Join join = null;
            if (joinList.size() != 0 ) {
                for (Iterator it=joinList.iterator(); it.hasNext();) {
                    Join tjoin = (Join) it.next();
                    DataSource leftDataSource = tjoin.getLeftDataSource();
                    DataSource rightDataSource = tjoin.getRightDataSource();

                    // different join
                    if (leftDS != leftDataSource || rightDS != rightDataSource) {
                        // switch tables and try again
                        if (leftDS == rightDataSource && rightDS == leftDataSource) {
                            // When an existing join links the same two tables in reverse order, it
                            // is flipped to the requested left/right order here, before the loop
                            // stops on it. The flip happens even if later steps throw, so the
                            // stored join keeps the new orientation.
                            tjoin.setLeftDataSource(leftDS);
                            tjoin.setRightDataSource(rightDS);
                        }
                        else continue;
                    }

                    join = tjoin;
                    break;
                }
            }

            if (join != null)    // found an existed join
                rc = 1;
            else {
                join = _map.newJoin();

                // join on predefined order
                join.setLeftDataSource(leftDS);
                join.setRightDataSource(rightDS);
            }

            join.setType(joinType);

            // set description
            if (descr != null && descr.length() != 0) join.setDescription(descr);

            // set join types
            JoinTypeList joinTypeList = new JoinTypeList();
            // Every join type is allowed on the join, whatever type was chosen above.
            joinTypeList.addAll(JoinTypeList.ALL_JOIN_TYPES);
            join.setAllowedTypes(joinTypeList);

            // set join condition
            ExpressionInterface expression = StringExpressionUtil.getInstance().newExpression(_map, joinCondition, 9, ResourceScope.PHYSICAL_SCOPE);
            ConditionalExpressionAdapter jce = new ConditionalExpressionAdapter();
            jce.setExpression(expression);
            join.setJoinCondition(jce);

            // verify tables used in expression
            List tablesInExpr = ExpressionUtil.getTables(jce);

            List tablesToJoin = new ArrayList();
            tablesToJoin.add(leftDS);
            tablesToJoin.add(rightDS);

            // The tables referenced in the condition are checked against the two joined tables
            // before the join is added to the map.
            verifyTables(tablesToJoin, tablesInExpr);

            // set custom attributes
            if (customProperties != null) {
                Entity entityAttr = newEntity(customProperties);
                join.setExtendedAttributes(entityAttr);
            }

            // add this join to information map
            _map.addBusinessRule(join);

            // With _noVerify set, the join stays in the map without the data services check.
            if (_noVerify) return rc;

            // verify the join; remove it from the map again if verification fails
            try {
                _dataServices.verify(join);
            }
            catch (MetadataException me) {
                // Verification failure removes the join from the map and rethrows the same
                // exception. This also applies to a reused existing join, which is removed rather
                // than restored; its type, condition and description were already overwritten
                // above.
                _map.removeBusinessRule(join);
                throw me;
            }
            catch (DataServicesException dse) {
                _map.removeBusinessRule(join);
                throw dse;
            }
            catch (DataRetrievalException dre) {
                _map.removeBusinessRule(join);
                throw dre;
            }
        }
        else {
            MessageFormatter errorMsg;
            if (leftDS == null) {
                Object[] args = { table1 };
                errorMsg = getMessageFormatter("ProcInfoMaps.LeftTableNotExist.fmt.txt", args);
            }
            else {
                Object[] args = { table2 };
                errorMsg = getMessageFormatter("ProcInfoMaps.RightTableNotExist.fmt.txt", args);
            }
            throw new MetadataException(errorMsg);
        }

        return rc;
    }

    /**
     * retInfo[0] is the redefinition warning and retInfo[1] is the generated join ID. retInfo[1]
     * stays null when jid was given or an existing join was redefined.
     */
    public String[] addRelationship(String table1, String table2, int joinType1, String joinCondition, String descr, String jid, int cardinalityValue, String[] customProperties) throws MetadataException, DataServicesException, DataRetrievalException {
        if (_map == null) {
            MessageFormatter message = getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
            throw new MetadataException(message);
        }

        String []retInfo = { null, null};

        // check if join tables exist and if table types operable
        DataSourceTable leftDS = null, rightDS = null;

        // The ID is validated before any lookup, so a bad jid fails with the map unchanged.
        if (jid != null)
            validateImid(jid);
        
        @SuppressWarnings("unchecked")
        List<DataSourceTable> tableList = _map.getObjects(false, DataSourceTable.class);

        for (Iterator it=tableList.iterator(); it.hasNext(); ) {
            DataSourceTable ds = (DataSourceTable)it.next();

            String imid = ds.getIntraModelID();
            if (imid.equalsIgnoreCase(table1))
                leftDS = ds;
            else if (imid.equalsIgnoreCase(table2))
                rightDS = ds;

            if (leftDS != null && rightDS != null) break;
        }

        if (rightDS != null && leftDS != null) {
            JoinType joinType = JoinType.NONE;
            boolean redefine = false;

            switch (joinType1) {
            case 1:
                joinType = JoinType.INNER;
                break;
            case 2:
                joinType = JoinType.LEFT;
                break;
            case 3:
                joinType = JoinType.RIGHT;
                break;
            case 4:
                joinType = JoinType.FULL;
                break;
            case 5:
                Object[] args = { "JOIN TYPE CROSS" };
                MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.UnsupportedOperationException.fmt.txt", args);
                throw new MetadataException(errorMsg);
            default:
                joinType = JoinType.INNER;
            }

            List joinList = _map.getObjects(0, Join.class);

            Join join = null;
            if (joinList.size() != 0 ) {
                for (Iterator it=joinList.iterator(); it.hasNext();) {
                    Join tjoin = (Join) it.next();
                    DataSource leftDataSource = tjoin.getLeftDataSource();
                    DataSource rightDataSource = tjoin.getRightDataSource();

                    // different join
                    if (leftDS != leftDataSource || rightDS != rightDataSource) {
                        // switch tables and try again
                        if (leftDS == rightDataSource && rightDS == leftDataSource) {
                            tjoin.setLeftDataSource(leftDS);
                            tjoin.setRightDataSource(rightDS);
                        }
                        else continue;
                    }

                    join = tjoin;
                    break;
                }
            }

            if (join != null) {    // found an existed join
                Object[] args = {table1, table2};
                // An explicit jid never redefines an existing join; it throws instead. Without
                // jid, the existing join is reused and a warning is returned.
                if (jid != null) {
                    MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.DuplicateJoin.fmt.txt", args);
                    throw new MetadataException(errorMsg);
                }

                redefine = true;
                retInfo[0] = "%2z" + getMessage("ProcInfoMaps.RedefinedJoin.fmt.txt", args) + "%n";
            }
            else {
                join = _map.newJoin();
    
                // join on predefined order
                join.setLeftDataSource(leftDS);
                join.setRightDataSource(rightDS);
            }

            join.setType(joinType);

            // set description
            if (descr != null && descr.length() != 0) join.setDescription(descr);

            // set join types
            JoinTypeList joinTypeList = new JoinTypeList();
            joinTypeList.addAll(JoinTypeList.ALL_JOIN_TYPES);
            join.setAllowedTypes(joinTypeList);

            // set join condition
            ExpressionInterface expression = StringExpressionUtil.getInstance().newExpression(_map, joinCondition, 9, ResourceScope.PHYSICAL_SCOPE);
            ConditionalExpressionAdapter jce = new ConditionalExpressionAdapter();
            jce.setExpression(expression);
            join.setJoinCondition(jce);

            // verify tables used in expression
            List tablesInExpr = ExpressionUtil.getTables(jce);

            List tablesToJoin = new ArrayList();
            tablesToJoin.add(leftDS);
            tablesToJoin.add(rightDS);

            verifyTables(tablesToJoin, tablesInExpr);

            // set custom attributes
            if (customProperties != null) {
                Entity entityAttr = newEntity(customProperties);
                join.setExtendedAttributes(entityAttr);
            }

            // set join cardinality
            Cardinality cardinality;
            // Values 1 to 4 map to the named cardinalities, and anything else becomes UNKNOWN.
            switch (cardinalityValue) {
            case 1:
                cardinality = Cardinality.ONE_TO_ONE;
                break;
            case 2:
                cardinality = Cardinality.ONE_TO_MANY;
                break;
            case 3:
                cardinality = Cardinality.MANY_TO_ONE;
                break;
            case 4:
                cardinality = Cardinality.MANY_TO_MANY;
                break;
            default:
                cardinality = Cardinality.UNKNOWN;
                break;
            }
            join.setCardinality(cardinality);

            // set an intra model ID
            if (jid != null)
                join.setIntraModelID(jid);
            else if (!redefine)
                retInfo[1] = join.getIntraModelID();

            // add this join to information map
            _map.addBusinessRule(join);

            if (_noVerify) return retInfo;

            // verify the join; remove it from the map again if verification fails
            try {
                _dataServices.verify(join);
            }
            catch (MetadataException me) {
                _map.removeBusinessRule(join);
                throw me;
            }
            catch (DataServicesException dse) {
                _map.removeBusinessRule(join);
                throw dse;
            }
            catch (DataRetrievalException dre) {
                _map.removeBusinessRule(join);
                throw dre;
            }
        }
        else {
            MessageFormatter errorMsg;
            if (leftDS == null) {
                Object[] args = { table1 };
                errorMsg = getMessageFormatter("ProcInfoMaps.LeftTableNotExist.fmt.txt", args);
            }
            else {
                Object[] args = { table2 };
                errorMsg = getMessageFormatter("ProcInfoMaps.RightTableNotExist.fmt.txt", args);
            }
            throw new MetadataException(errorMsg);
        }

        return retInfo;
    }

    public String[] addAssociationRule(String jid, String name, String associationMatrixId, String desc) throws Exception {
        String []retInfo = { null };

        // check information map
        if (_map == null) {
            MessageFormatter message = getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
            throw new MetadataException(message);
        }

        // create an association rule
        AssociationRule associationRule = _map.newAssociationRule();

        // set association matrix if specified
        if (associationMatrixId != null) {
            BusinessRule brule = _map.getBusinessRuleByID(associationMatrixId);
            // The ID must name an existing rule that is an AssociationMatrix; otherwise the call
            // throws before the new rule is added to the map.
            if (brule == null || !(brule instanceof AssociationMatrix))
                throw new MetadataException("Cannot locate the matrix " + associationMatrixId);

            AssociationMatrix matrix = (AssociationMatrix)brule;
            associationRule.setAssociationMatrix(matrix);
        }

        // set an id for this model
        if (jid == null)
            associationRule.setIntraModelID(_map.generateIntraModelID("_JOIN_MODEL"));
        else {
            validateImid(jid);
            associationRule.setIntraModelID(jid);
        }

        associationRule.setLabel(name == null ? associationRule.getIntraModelID() : name);
        if (desc != null) associationRule.setDescription(desc);

        // add this rule to the information map
        _map.addBusinessRule(associationRule);

        // add a warning if a new id is generated
        if (jid == null) {
            String []args = { associationRule.getIntraModelID() };
            retInfo[0] = "%3z" + getMessage("ProcInfoMaps.NewJoinModel.fmt.txt", args) + "%n";
        }

        return retInfo;
    }

	/**
	 * Checks if the join expressions have referenced all the tables involved.
	 * 
	 * @param tablesToJoin tables that have to be joined
	 * @param tablesInExpr tables referenced in the join expression
	 * @throws MetadataException thrown if the tables in join expressions do
	 *             not match with all the tables involved
	 */
	private void verifyTables(List tablesToJoin, List tablesInExpr)
			throws MetadataException {
		// This passes only when both lists have the same size and every table to join appears in
		// tablesInExpr. Too few expression tables and an equal-size mismatch share one message;
		// too many get another.
		int joinTablesSize = tablesToJoin.size();
		int tablesInExprSize = tablesInExpr.size();
		if (joinTablesSize > tablesInExprSize) {
			MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.AllTablesNotJoinedByCondition.txt");
			throw new MetadataException(errorMsg);
		}
		if (joinTablesSize < tablesInExprSize) {
			MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.NotAllTablesInJoinReferenced.txt");
			throw new MetadataException(errorMsg);
		}

		if (joinTablesSize == tablesInExprSize) {
			if (!tablesInExpr.containsAll(tablesToJoin)) {
				MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.AllTablesNotJoinedByCondition.txt");
				throw new MetadataException(errorMsg);
			}
		}
	}

	/**
	 * Add a new filter item to the map.
	 * 
	 * @param filterName name of the new filter (null: a name is generated)
	 * @param condition filter expression
	 * @param folderName target folder in map
	 * @param desc description of the filter
	 * @throws MetadataException error while accessing metadata
	 * @throws DataServicesException error while verifying filter item
	 * @return Return code:<ul>
	 *         <li>0 = normal return
	 *         <li>1 = an item with the filter name as ID already exists
	 *         </ul>
	 */
	public int addFilter(String filterName, String condition, String folderName,
			String desc) throws MetadataException, DataServicesException {
		FilterItem filterItem = null;
		int rc = 0;

		if (_map == null) {
			MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
			throw new MetadataException(errorMsg);
		}

		filterItem = _map.newFilterItem();

		// The generated name counts existing filters: with 3 filters the new one is "Filter4".
		if (filterName == null) {
			List filterList = _map.getObjects(false, FilterItem.class);
			filterName = "Filter" + (filterList.size() + 1);
		}

		filterItem.setLabel(filterName);
		filterItem.setDescription(desc);

		if (_isRelational) {
			// expression type 9
			ExpressionInterface expression = StringExpressionUtil.getInstance()
					.newExpression(_map, condition,
							9,
							ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE);
			filterItem.setExpression(expression);
		} else {
			ResourceAwareStringExpression rase = (ResourceAwareStringExpression) StringExpressionUtil
					.getInstance().newExpression(_map, condition);
			MemberFilterExpression filterExpression = parseForMemberFilterExpression(rase);
			filterItem.setExpression(filterExpression);
		}

		// rc 1 reports an existing item whose ID equals the name. The filter is still added, with
		// an ID generated from that name.
		if (filterName != null && _map.getBusinessItemByID(filterName) != null)
			rc = 1;
		String imid = _map.generateIntraModelID(filterName);
		filterItem.setIntraModelID(imid);

		// Verification runs before the item is added to the folder or map, so a failing verify
		// adds it to neither.
		if (!_noVerify)
			_dataServices.verify(filterItem);

		// The target folder is never created here.
		MapFolder mapFolder = this.getMapFolder(folderName, false);

		mapFolder.addBusinessItem(filterItem);
		_map.addBusinessItem(filterItem);

		return rc;
	}

	/**
	 * Add a new filter item to the map.
	 * 
	 * @param filterName name of the new filter (null: a name is generated)
	 * @param condition filter expression
	 * @param folderPath target folder in map
	 * @param desc description of the filter
	 * @param imid intramodel ID of the filter (null: an ID is generated)
	 * @param customProperties custom properties of the filter
	 * @param createMapFolder create the target folder if it does not exist
	 * @param hidden whether the filter is hidden
	 * @throws MetadataException error while accessing metadata
	 * @throws DataServicesException error while verifying filter item
	 * @return warnings (index 0) and the generated ID (index 1)
	 */
	public String[] addFilter(String filterName, String condition,
			String folderPath, String desc, String imid,
			String[] customProperties, boolean createMapFolder, boolean hidden)
			throws MetadataException, DataServicesException {
		FilterItem filterItem = null;
		String[] retInfo = { null, null };

		if (_map == null) {
			MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
			throw new MetadataException(errorMsg);
		}

		// A caller-supplied ID is validated before any item is created.
		if (imid != null)
			validateImid(imid);

		filterItem = _map.newFilterItem();

		if (filterName == null) {
			List filterList = _map.getObjects(false, FilterItem.class);
			filterName = "Filter" + (filterList.size() + 1);
		}

		filterItem.setLabel(filterName);
		filterItem.setDescription(desc);
		filterItem.setIsHidden(hidden);

		if (_isRelational) {
			// expression type 9
			ExpressionInterface expression = StringExpressionUtil.getInstance()
					.newExpression(_map, condition,
							9,
							ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE);
			filterItem.setExpression(expression);
		} else {
			ResourceAwareStringExpression rase = (ResourceAwareStringExpression) StringExpressionUtil
					.getInstance().newExpression(_map, condition);
			MemberFilterExpression filterExpression = parseForMemberFilterExpression(rase);
			filterItem.setExpression(filterExpression);
		}

		// retInfo[1] stays null when the caller supplied the ID.
		if (imid == null)
			retInfo[1] = imid = _map.generateIntraModelID(filterName);
		filterItem.setIntraModelID(imid);

		if (customProperties != null) {
			Entity entityAttr = newEntity(customProperties);
			filterItem.setExtendedAttributes(entityAttr);
		}

		if (!_noVerify)
			_dataServices.verify(filterItem);

		MapFolder mapFolder = this.getMapFolder(folderPath, createMapFolder);

		mapFolder.addBusinessItem(filterItem);
		_map.addBusinessItem(filterItem);

		filterName = filterItem.getLabel();
		// The duplicate-name check uses the label as read back after the add and looks only in the
		// target folder. Warnings are appended to retInfo[0].
		String warning = checkDuplicateName(filterItem.getIntraModelID(),
				filterName, FilterItem.class, mapFolder);
		if (warning != null)
			retInfo[0] = retInfo[0] == null ? warning : retInfo[0] + warning;

		return retInfo;
	}

	/**
	 * Add values to a lookup list.
	 * 
	 * @param lookupList the lookup list to fill
	 * @param valuesList pairs of unformatted and formatted values
	 * @param replace clear existing values first
	 * @throws MetadataException error while accessing metadata
	 */
	private void addLookupValues(LookupList lookupList, String[] valuesList,
			boolean replace) throws MetadataException {
		// Entries are read as (unformatted, formatted) pairs. Integer division drops an odd
		// trailing entry, so 5 strings give 2 values. Existing values are kept unless replace is
		// set.
		int nPair = valuesList.length / 2;
		List lookupValues = lookupList.getValuesList();
		if (lookupValues == null) {
			lookupValues = new ArrayList();
		} else if (replace) {
			lookupValues.clear();
		}
		for (int i = 0; i < nPair; i++) {
			String unformatted = valuesList[i * 2];
			// LookupValue takes the formatted value first.
			LookupValue lookupValue = new LookupValue(valuesList[i * 2 + 1],
					unformatted, true);
			lookupValues.add(lookupValue);
		}
		lookupList.setValuesList(lookupValues);
	}

	/**
	 * Creates a new folder under the parent folder.
	 * 
	 * @param folderName the new folder's name
	 * @param parentFolder the folder to create into
	 * @param description the new folder's description
	 * @param customProperties the custom properties of the folder
	 * @param createMapFolder create the parent folder if it does not exist
	 * @throws MetadataException error while accessing metadata
	 */
	public String[] addNewFolder(String folderName,
			String parentFolder, String description,
			String[] customProperties, boolean createMapFolder)
			throws MetadataException {
		String[] retInfo = { null };
		if (_map == null) {
			MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
			throw new MetadataException(errorMsg);
		}
		MapFolder parentMapFolder = getMapFolder(parentFolder, createMapFolder);
		MapFolder newFolder = parentMapFolder.getSubfolder(folderName);
		if (newFolder != null) {
			Object[] args = { folderName };
			MessageFormatter message = getMessageFormatter(
					"ProcInfoMaps.DuplicateFolderName.fmt.txt", args);
			throw new MetadataException(message);
		} else {
			// The entity is built before the subfolder exists, so a failure here leaves nothing to
			// undo.
			Entity entityAttr = null;
			if (customProperties != null)
				entityAttr = newEntity(customProperties);
			newFolder = parentMapFolder.newSubfolder();
			try {
				newFolder.setLabel(folderName);
				if (description != null)
					newFolder.setDescription(description);
				if (customProperties != null)
					newFolder.setExtendedAttributes(entityAttr);
			} catch (MetadataException e) {
				// Removes the half-initialised subfolder so a failed label or attribute leaves the
				// parent unchanged.
				parentMapFolder.deleteSubfolder(newFolder);
				throw e;
			}
		}
		// This returns a warning, not an error, when more than one subfolder carries this name
		// after the add. "%2z" and "%n" frame the message as in the other returns.
		if (countOfFolderName(parentMapFolder, folderName) > 1) {
			String[] args = { folderName, parentMapFolder.getDisplayPath() };
			retInfo[0] = "%2z"
					+ BaseIntegResourceBundle.getMessageString(
							"ProcInfoMaps.DupFolderName.fmt.txt", args)
					+ "%n";
		}
		return retInfo;
	}

	/**
	 * Create a new folder under specified parent folder.
	 * 
	 * @param folderName the new folder's name
	 * @param parentFolder the folder to create into
	 * @param description the new folder's description
	 * @param customProperties the custom properties of the folder
	 * @param createMapFolder create the parent folder if it does not exist
	 * @throws MetadataException error while accessing metadata
	 * @return code of action of creating folder:<ul>
	 *         <li>0 = normal completion<br>
	 *         </ul>
	 */
	public int addFolder(String folderName, String parentFolder,
			String description, String[] customProperties, boolean createMapFolder)
			throws MetadataException {
		// The duplicate-folder warning from addNewFolder is discarded; the return is always 0.
		addNewFolder(folderName, parentFolder, description, customProperties,
				createMapFolder);
		return 0;
	}

	/**
	 * Save (in-memory) map to metadata (folder).
	 * 
	 * @param mapName name of map to save -> null/"": keep the old name<br>
	 *            Note: if the name is already used in the target folder, a
	 *            warning will be added to the return-code (no error is
	 *            returned).
	 * @param mapPath full path to the metadata folder used to save the map ->
	 *            null/"": keep the old path
	 * @param changeHistoryNote Version control change history for the save
	 *            action.
	 * @param create_folder create the target folder if it does not exist
	 * @param allowMajorVersionIncrease retry the save allowing a major version
	 *            increase
	 * @param allowMinorVersionIncrease retry the save allowing a minor version
	 *            increase
	 * @throws Exception error while accessing metadata
	 * @return Return code:<ul>
	 *         <li>0 = normal return
	 *         <li>1 = empty map was saved
	 *         <li>2 = warning - name already used in this folder (new one
	 *         added)
	 *         </ul>
	 */
	public int saveMapToFolder(String mapName, String mapPath,
			String changeHistoryNote, boolean create_folder,
			boolean allowMajorVersionIncrease, boolean allowMinorVersionIncrease)
			throws Exception {
		FolderInterface folder = this._folder;
		int rc = 0;

		if (_map == null) {
			return 0;
		}

		boolean saveAs = false; /* check if a save-as action has been specified */

		if (mapPath != null && mapPath.length() != 0) {
			mapPath = mapPath.trim();

			int index = mapPath.lastIndexOf("/");
			if (index == mapPath.length() - 1) {
				mapPath = mapPath.substring(0, index);
			}

			// fix mapPath formatting
			if (mapPath.charAt(0) != '/'
					&& !mapPath.startsWith("SBIP://")) {
				mapPath = "/" + mapPath;
			}

			// if relative path: prepend default server definition
			if (mapPath.charAt(0) == '/') {
				mapPath = "SBIP://" + _serverDef + mapPath;
			}

			// only retrieve a new folder object if the path has changed or if
			// no folder has been set yet
			if (!mapPath.equals(_mapPath) || _folder == null) {
				folder = getMetadataInterface(mapPath, create_folder);
			}

			// This compares object identity. When the path matches _mapPath and a folder is
			// cached, the cached folder is reused and this stays false.
			if (folder != _folder) {
				saveAs = true;
			}

		}

		// check for map name duplication
		String currentMapName = _map.getLabel();

		if (mapName != null && mapName.length() > 0) {
			// A rename that differs only in case does not count as save-as, though the new label
			// is still set.
			if (!mapName.equalsIgnoreCase(currentMapName)) {
				saveAs = true;
			}

			_map.setLabel(mapName);

			// Save-as & Non-Update or non-AutoReplace mode,
			// check whether the map is already exists in RE or not
			if (saveAs || !_updateMap && !_autoReplaceMap) {
				BriefInformationMap briefMap = (BriefInformationMap) folder
						.getItemByType(mapName, "BriefInformationMap");
				if (briefMap != null) {
					rc = 2;
				}
			}

			// keep the root data item folder label updated
			MapFolder root = _map.getRootMapFolder();
			root.setLabel(mapName);

		}

		// make sure we respect the AutoReplace option
		BriefInformationMap briefMap = (BriefInformationMap) folder
				.getItemByType(_map.getLabel(), "BriefInformationMap");
		// Auto-replace deletes the map with the same label from the target folder before the save.
		if (_autoReplaceMap && briefMap != null) {
			folder.deleteItem(briefMap);
		}

		// dereference the brief-map if there is none in the target folder
		BriefInformationMap origBriefMap = _map.getBriefMap();
		// After an auto-replace delete, briefMap still holds the deleted item, so the map keeps
		// its own brief map in that case. It is detached only when the target folder held no map
		// under this label.
		if (briefMap == null && origBriefMap != null) {
			_map.setBriefMap(null);
		}

		// save the map itself
		try {
			_map.save(folder, changeHistoryNote);
		} catch (MetadataException e) {

			// Detect if there is a case of model change
			if ((allowMajorVersionIncrease || allowMinorVersionIncrease)
					&& (e.hasReasonWithCodes(1, 234) || e.hasReasonWithCodes(1, 235))) {
				// Re-save the metadata with options
				Map saveOptions = new HashMap();
				if (allowMajorVersionIncrease) {
					saveOptions.put("AllowMajorVersionIncrease", "true");
				}
				if (allowMinorVersionIncrease) {
					saveOptions.put("AllowMinorVersionIncrease", "true");
				}
				_map.save(folder, changeHistoryNote, saveOptions);
			} else {
				String exceptionMsg = e.getDetailMessage();

				// restore the model's label and re-throw the exception (in
				// SaveAs)
				if (briefMap == null && origBriefMap != null) {
					_map.setBriefMap(origBriefMap);
				}

				// A save-as failure throws a new exception built from the detail message only.
				// Otherwise the original exception is rethrown, and a name given without save-as
				// stays set on the map.
				if (saveAs && mapName != null) {
					_map.setLabel(currentMapName);

					// restore the root data item folder's label
					MapFolder root = _map.getRootMapFolder();
					root.setLabel(currentMapName);

					throw new MetadataException(exceptionMsg);
				} else {
					throw e;
				}
			}
		}

		// make sure that the folder and map paths have been updated to the
		// correct value
		this._folder = folder;
		this._mapPath = mapPath;

		// on save-as, copy the explicit permissions of the original map
		if (saveAs && origBriefMap != null && origBriefMap.isObjectAlive()) {
			BriefInformationMap toBriefMap = _map.getBriefMap();
			try {
				copyAllExplicitPermissions(origBriefMap, toBriefMap);
			} catch (Exception e) {
				// Delete the newly saved toBriefMap.
				folder.deleteItem(toBriefMap);

				// Throw the specific error msg to the client
				String[] args = { mapName };
				MessageFormatter message = getMessageFormatter(
						"ProcInfoMaps.ErrorOnSaveRLP.fmt.txt", args);
				throw new MetadataException(message, e);
			}
		}

		// check for empty map
		List list = _map.getObjects(true, BusinessItem.class);
		if (list.size() == 0) {
			// The bits combine: an empty map saved under a name already used in the folder returns
			// 3.
			rc |= 1;
		}

		// re-set the map's auto-replace/update flags (for next
		// non-explicit save)
		_autoReplaceMap = false;
		_updateMap = true;

		return rc;
	}

	/**
	 * Save map under new name and/or at new location.
	 * 
	 * @param mapName name of map to save -> null/"": keep the old name
	 * @param mapPath full path to the metadata folder used to save the map ->
	 *            null/"": keep the old path
	 * @param changeHistoryNote Version control change history for the save
	 *            action
	 * @param create_folder create the target folder if it does not exist
	 *            already
	 * @throws Exception error while accessing metadata
	 * @return Return code:<ul>
	 *         <li>0 = normal return
	 *         <li>1 = empty map was saved
	 *         <li>2 = warning - name already used in this folder (new one
	 *         added)
	 *         </ul>
	 */
	public int saveMapToFolder(String mapName, String mapPath,
			String changeHistoryNote, boolean create_folder) throws Exception {
		return saveMapToFolder(mapName, mapPath, changeHistoryNote,
				create_folder, false, false);
	}

	/**
	 * Delete a map's briefmap from the specified folder.
	 * 
	 * @param mapName name of map to delete
	 * @param mapPath full path to the metadata folder containing the map
	 * @throws Exception error while accessing metadata
	 * @return Return/Error code:<ul>
	 *         <li>0 = normal return
	 *         <li>1 = map <code>mapName</code> does not exist in the specified
	 *         location
	 *         </ul>
	 */
	public int delMapFromFolder(String mapName, String mapPath)
			throws Exception {
		FolderInterface folder = this._folder;

		// Unlike saveMapToFolder, no leading "/" is added, so only paths starting with "/" get the
		// server prefix.
		if (mapPath != null && mapPath.length() != 0) {
			mapPath = mapPath.trim();

			int index = mapPath.lastIndexOf("/");
			if (index == mapPath.length() - 1) {
				mapPath = mapPath.substring(0, index);
			}

			// if relative path: prepend default server definition
			if (mapPath.charAt(0) == '/') {
				mapPath = "SBIP://" + _serverDef + mapPath;
			}

			// only retrieve a new folder object if the path has changed or if
			// no folder has been set yet
			if (!mapPath.equals(_mapPath) || _folder == null) {
				folder = getMetadataInterface(mapPath, false);
			}
		}

		BriefInformationMap briefMap = (BriefInformationMap) folder
				.getItemByType(mapName, "BriefInformationMap");
		// A missing map returns 1 before anything is deleted or audited.
		if (briefMap == null) {
			return 1;
		}

		folder.deleteItem(briefMap);

		/* Audit logging */
		String folderPath = null;
		folderPath = folder.getPath();
		// The folder path in the audit record is quoted and begins with "/". It is "N/A" when the
		// folder reports no path.
		if (folderPath != null) {
			if (folderPath.indexOf("/") != 0)
				folderPath = "/" + folderPath;
			folderPath = '"' + folderPath + '"';
		} else {
			// Path is null
			folderPath = '"' + "N/A" + '"';
		}
		// The audit record is written only after a successful deletion. Its fields travel in the
		// log4j MDC with an empty message.
		MDC.put("actionID", Integer.valueOf(0x5));
		MDC.put("action", "Delete");
		MDC.put("actionType", "Persisted");
		MDC.put("sessionID", _session.getEntityKey());
		MDC.put("user", _session.getUserContext().getResolvedUserId());
		MDC.put("transID", briefMap.getReposId());
		MDC.put("folder", folderPath);
		MDC.put("map", '"' + mapName + '"');
		_auditLogger.info("");

		return 0;
	}

	/**
	 * Delete BusinessMapObject (filter, measure, ...)
	 * 
	 * @param imid ID reference to BMO. Can be null to delete all BMO of that
	 *            type (types 1 to 4)
	 * @param type type of BMO to delete<ul>
	 *            <li>1 = DataItem<br>
	 *            <li>2 = FilterItem<br>
	 *            <li>3 = Prompt<br>
	 *            <li>4 = Property-based prompts<br>
	 *            <li>6 = Join<br>
	 *            <li>7 = AssociationRule<br>
	 *            <li>9 = DataSource<br>
	 *            </ul>
	 * @param cascadeDelete passed on when deleting each business item
	 * @throws MetadataException error while accessing metadata
	 */
	public String[] deleteBMO(String imid, int type, boolean cascadeDelete)
			throws MetadataException {

		if (_map == null) {
			MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
			throw new MetadataException(errorMsg);
		}

		String[] retInfo = { null };
		Object[] args = { type, imid };
		String message = null;

		switch (type) {
		case 1:
		case 2:
		case 3:
		case 4: {
			// A null ID with types 1 to 4 deletes every item of that type. Type 4 draws from the
			// identity-driven property prompts instead of getObjects. Warnings from each deletion
			// are concatenated.
			if (imid == null) {
				Class objectType = type == 1 ? DataItem.class
						: type == 2 ? FilterItem.class
								: Prompt.class;
				List itemsList = type == 4 ? _map
						.getIdentityDrivenPropertyPrompts() : _map.getObjects(
						0, objectType);
				for (Iterator iter = itemsList.iterator(); iter.hasNext();) {
					BusinessItem item = (BusinessItem) iter.next();
					message = deleteOneBItem(item, type, cascadeDelete);
					if (message != null)
						retInfo[0] = retInfo[0] == null ? message : retInfo[0]
								+ message;
				}
				break;
			}
			BusinessItem item = _map.getBusinessItemByID(imid);
			// Types 3 and 4 both check against Prompt.
			Class itemClass = type == 1 ? DataItem.class
					: type == 2 ? FilterItem.class
							: Prompt.class;
			// A missing or mistyped ID gives a warning in retInfo[0], not an exception.
			if (item == null || !itemClass.isInstance(item)) {
				retInfo[0] = "%2z"
						+ BaseIntegResourceBundle.getMessageString(
								"ProcInfoMaps.NoBMO.fmt.txt", args) + "%n";
				break;
			}
			retInfo[0] = deleteOneBItem(item, type, cascadeDelete);
			break;
		}
		case 6:
		case 7: {
			BusinessRule rule = _map.getBusinessRuleByID(imid);
			Class ruleClass = type == 6 ? Join.class
					: AssociationRule.class;
			if (rule == null || !ruleClass.isInstance(rule)) {
				retInfo[0] = "%2z"
						+ BaseIntegResourceBundle.getMessageString(
								"ProcInfoMaps.NoBMO.fmt.txt", args) + "%n";
				break;
			}
			_map.removeBusinessRule(rule);
			break;
		}
		case 9:
			// Data sources are removed only from relational maps; other maps get a warning.
			if (!_isRelational) {
				retInfo[0] = "%2z"
						+ BaseIntegResourceBundle
								.getStringResource("ProcInfoMaps.NoDataSourceDelete.txt")
						+ "%n";
				break;
			}
			DataSource ds = _map.getDataSourceByID(imid);
			if (ds == null) {
				retInfo[0] = "%2z"
						+ BaseIntegResourceBundle.getMessageString(
								"ProcInfoMaps.NoBMO.fmt.txt", args) + "%n";
				break;
			}
			_map.removeDataSource(ds);
			break;

		// Other type codes do nothing and return a null warning.
		default:
			break;
		}

		return retInfo;
	}

	/**
	 * Folder deletion request; only checks that a map is open.
	 * 
	 * @param folder the folder
	 * @param mapPath the map path
	 * @throws MetadataException if no map is open
	 * @return method return code 0
	 */
	public int delFolder(String folder, String mapPath)
			throws MetadataException {
		// This checks only that a map is open. No folder is deleted and the arguments are unused.
		if (_map == null) {
			MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
			throw new MetadataException(errorMsg);
		}

		return 0;
	}

	/**
	 * Add data-items from data source or a table to map
	 * 
	 * @param dataSource data source to add
	 * @throws MetadataException on metadata errors
	 * @return notes on the inserted data items
	 */
	private String addAllColumnsToMap(DataSource dataSource)
			throws MetadataException {
		List itemList;
		itemList = _map.newDataItems(dataSource, _options);

		MapFolder mapFolder = _map.getRootMapFolder();
		MapFolder subFolder = null;
		if (_createTargetFolder) {

			// identify target folder label
			String imid = dataSource.getIntraModelID();
			// The subfolder is labelled with the data source ID. If that label is taken, an ID
			// generated from it is used instead.
			if (mapFolder.getSubfolder(imid) != null) {
				imid = _map.generateIntraModelID(imid);
			}
			subFolder = mapFolder.newSubfolder();
			subFolder.setLabel(imid);
		}
		mapFolder = subFolder == null ? mapFolder : subFolder;

		// Only table items are sorted, with BaseStringComparator. Other sources keep the order
		// from newDataItems.
		if (dataSource instanceof DataSourceTable) {
			BaseStringComparator comparator = new BaseStringComparator(true,
					true);
			Collections.sort(itemList, comparator);
		}

		Iterator iterator = itemList.iterator();
		StringBuffer messages = new StringBuffer();
		while (iterator.hasNext()) {
			DataItem di = (DataItem) iterator.next();

			// Structure codes 1 to 5 go into the inserted-item note. Unknown structures keep 1 and
			// get a "source.label" name.
			int structureType = 1; /* STRUCTURE_COLUMN */
			String name = null;
			StructureOfDataItem itemStruct = di.getStructure();
			ExpressionInterface expr = di.getExpression();
			if (itemStruct == StructureOfDataItem.STRUCTURE_COLUMN) {
				structureType = 1; /* STRUCTURE_COLUMN */
				if (expr instanceof QualifiedColumn) {
					QualifiedColumn column = (QualifiedColumn) expr;
					name = dataSource.getLabel() + "." + column.getSasName();
				} else if (expr instanceof ResourceAwareStringExpression) {
					ResourceAwareStringExpression rase = (ResourceAwareStringExpression) expr;
					List resources = rase.getResources(QualifiedColumn.class,
							0);
					// name stays null unless the expression references exactly one column.
					if (resources.size() == 1) {
						QualifiedColumn column = (QualifiedColumn) resources
								.get(0);
						name = dataSource.getLabel() + "." + column.getSasName();
					}
				} else {
					_logger.debug("Unexpected class of data item expressionInterface from ProcInfoMaps.addAllColumnsToMap");
					name = dataSource.getLabel() + "." + di.getLabel();
				}
			} else if (itemStruct == StructureOfDataItem.STRUCTURE_HIERARCHY) {
				structureType = 2; /* STRUCTURE_HIERARCHY */
				List resources = di.getResources(Hierarchy.class,
						0);
				// name stays null unless exactly one hierarchy resource is found. The name itself
				// comes from the expression cast to Hierarchy.
				if (resources.size() == 1) {
					Hierarchy hierarchy = (Hierarchy) expr;
					name = hierarchy.getDimensionName() + "."
							+ hierarchy.getHierarchyName();
				}
			} else if (itemStruct == StructureOfDataItem.STRUCTURE_MEASURE) {
				structureType = 3; /* STRUCTURE_MEASURE */
				List resources = di.getResources(Measure.class,
						0);
				// name stays null unless exactly one measure resource is found.
				if (resources.size() == 1) {
					Measure measure = (Measure) expr;
					name = measure.getMeasureName();
				}
			} else if (itemStruct == StructureOfDataItem.STRUCTURE_NAMED_SET) {
				structureType = 4; /* STRUCTURE_NAMED_SET */
				NamedSet namedSet = (NamedSet) expr;
				name = namedSet.getDimensionName() + "." + namedSet.getLabel();
			} else if (itemStruct == StructureOfDataItem.STRUCTURE_CALCULATED_MEMBER) {
				structureType = 5; /* STRUCTURE_CALCULATED_MEMBER */
				CalculatedMember calculatedMember = (CalculatedMember) expr;
				name = calculatedMember.getDimensionName() + "."
						+ calculatedMember.getLabel();
			} else {
				if (_logger.isDebugEnabled()) {
					_logger.debug("Unexpected data item struct from ProcInfoMaps.addAllColumnsToMap: "
							+ itemStruct);
				}
				name = dataSource.getLabel() + "." + di.getLabel();
			}

			_map.addBusinessItem(di);
			mapFolder.addBusinessItem(di);

			/* Note the inserted data item */
			Object[] args = { structureType, name,
					percentSignHandling(di.getIntraModelID()) };
			messages.append("%3z")
					.append(BaseIntegResourceBundle.getMessageString(
							"ProcInfoMaps.DataItemInsertedNote.fmt.txt", args))
					.append("%n");

			// Duplicate labels are checked among root data items of the target folder, and any
			// warning follows the note.
			String warning = checkDuplicateName(di.getIntraModelID(),
					di.getLabel(), RootDataItem.class, mapFolder);
			if (warning != null) {
				messages.append(warning);
			}
		}

		return messages.toString();
	}

	public String exportInformationMap(String mapName, String mapPath)
			throws Exception {
		FolderInterface folder = _folder;
		InformationMap map = null;

		// With neither name nor path, the map currently held is exported.
		if ((mapPath == null) && (mapName == null)) {
			return PersistenceUtilities.getMapText(_map, 4);
		} else if (mapPath == null) {
			// With a name but no path, the last used folder is required.
			if (_folder == null) {
				MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.MapPathMissing.txt");
				throw new MetadataException(errorMsg);
			}

			folder = _folder;
		} else {
			if (mapName == null) {
				mapName = _mapName;
			}
			// check if the path valid
			if ((mapPath != null) && (mapPath.length() != 0)) {
				mapPath = mapPath.trim();
				int index = mapPath.lastIndexOf("/");

				// Drops one trailing slash, e.g. "Sales/Maps/" becomes "Sales/Maps".
				if (index == (mapPath.length() - 1)) {
					mapPath = mapPath.substring(0, index); // Remove trailing
															// '/'
				}
				if ((mapPath.charAt(0) != '/')
						&& !mapPath.startsWith("SBIP://")) {
					mapPath = '/' + mapPath;
				}
				if (mapPath.charAt(0) == '/') {
					mapPath = "SBIP://" + _serverDef + mapPath;
				}
				// The folder is looked up only when the path differs from the cached _mapPath or
				// no folder is cached. Otherwise _folder is reused.
				if (!mapPath.equals(_mapPath) || (_folder == null)) {
					folder = getMetadataInterface(mapPath, false);
				}
			}
		}

		// A name not found in the folder is reported as an error, not returned as null.
		BriefInformationMap briefMap = (BriefInformationMap) folder
				.getItemByType(mapName, "BriefInformationMap");

		if (briefMap != null) {
			map = InformationMapFactory.getInstance().newInformationMap(_session,
					_service, briefMap);
		} else {
			Object[] args = { mapName };
			MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.MapNotExist2.fmt.txt", args);
			throw new MetadataException(errorMsg);				
		}

		return PersistenceUtilities.getMapText(map, 4);
	}

	public Object[] importInformationMap(String mapName, String mapPath,
			String filename, boolean noVerify) throws Exception {

		String XML = importXML(filename);

		InformationMap imap = PersistenceUtilities.importMap(XML, _session,
				_service, null);

		if (imap == null) {
			Object[] args = { XML };
			MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.import.failure.fmt.txt", args);
			throw new MetadataException(errorMsg);				
		}

		_map = imap;
		if (_options == null)
			_options = new Properties();
		// Must run before any aggregation change, because addRemoveAggregations resolves names
		// through _AggFunctionsMap.
		setAggFunctionsMap(); // Need to resolve function refs

		_mapName = _map.getLabel();
		checkDataSource(); // Need to check for DataSources
		_noVerify = noVerify;
		
		// Slots: [0] duplicate-name warnings or null, [1] the imported map, [2] its label, [3]
		// "TABLE" or "CUBE", left null when the map has no data source.
		Object[] retInfo = { null, null, null, null };
		StringBuffer warnings = null;		
		warnings = checkDupNamesInFolders(_map.getRootMapFolder(), warnings);
		
		retInfo[0] = (warnings == null)?null:warnings.toString();
		retInfo[1] = imap;
		retInfo[2] = _mapName;
		if (_hasDataSource) {
			retInfo[3] = _isRelational ? "TABLE" : "CUBE";
		}

		return retInfo;
	}
	
	
	
	// Walks a '/'-separated path below root and returns the folder it
	// names, creating missing levels if create_folder is set.
	private MapFolder getNestedMapFolder(MapFolder root, String folderName,
			boolean create_folder) throws MetadataException {
		MapFolder mapFolder = root;
		// E.g. "Sales/East" gives ["Sales", "East"], walked one level at a time from root.
		String[] folderNames = folderName.split("/");
		int levels = folderNames.length;

		for (int i = 0; i < levels; i++) {
			mapFolder = getMapFolderByName(mapFolder, folderNames[i],
					create_folder);
		}

		return mapFolder;
	}

	// Checks the path and returns the folder it names.
	// Name of nested folder must start with the deliminator '/';
	private MapFolder getMapFolder(String folderName, boolean create_folder)
			throws MetadataException {
		MapFolder root = _map.getRootMapFolder();

		if ((folderName == null) || (folderName.trim().length() == 0)
				|| folderName.equals("/")) {
			return root;
		} else if (folderName.charAt(0) == '/') {
			return getNestedMapFolder(root, folderName.substring(1),
					create_folder);
		} else {
			return getMapFolderByName(root, folderName, create_folder);
		}
	}

	/*
	 * Returns the subfolder of parent with the given name. If it does not
	 * exist it is created when create_folder is set, otherwise an exception
	 * is thrown.
	 */

	private MapFolder getMapFolderByName(MapFolder parent, String folderName,
			boolean create_folder) throws MetadataException {
		MapFolder mapFolder = parent.getSubfolder(folderName);

		if (mapFolder == null) {
			// Builds the full path for the message. Under the root this gives "/x"; under "/a" it
			// gives "/a/x".
			String path = parent.getDisplayPath();

			if (!path.equals("/")) {
				path = path + "/";
			}

			if (!create_folder) {
				Object[] args = { path + folderName };
				MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.InvalidFolder.fmt.txt", args);
				throw new MetadataException(errorMsg);					
				
			} else {
				// The subfolder is created before its label can be checked. An invalid name
				// deletes it again so no unlabeled folder is left behind.
				mapFolder = parent.newSubfolder();

				if (!mapFolder.isValidLabel(folderName)) {
					parent.deleteSubfolder(mapFolder);

					Object[] args = { folderName };
					MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.InvalidFolderName.fmt.txt", args);
					throw new MetadataException(errorMsg);						
				}

				mapFolder.setLabel(folderName);
			}
		}

		return mapFolder;
	}

	private int countOfFolderName(MapFolder parent, String folderName) {
		List folderList = parent.getSubfolders();
		Iterator iterator = folderList.iterator();

		int count = 0;

		while (iterator.hasNext()) {
			MapFolder folder = (MapFolder) iterator.next();

			// Labels are compared without regard to case, so "Sales" and "SALES" count as the same
			// name.
			if (folder.getLabel().equalsIgnoreCase(folderName)) {
				count++;
			}
		}

		return count;
	}

	public String[][] getDataInfo(int what) throws MetadataException {
		// what: 1 = DataItems, 2 = Filters, 4 = DataSources, otherwise Joins
		BusinessItem item;
		DataItem dataItem;
		FilterItem filter;
		DataSource dataSource;
		Join join;
		// Columns per row: 9 for data items, 6 when joins are requested with 5, and 5 otherwise.
		int totalAttributes = (what == 1) ? 9 : ((what == 5) ? 6 : 5);
		String[][] contentsInfo = (String[][]) null;
		List dataList = new ArrayList();

		StringExpressionUtil exprUtil = StringExpressionUtil.getInstance();

		if (what == 1) {
			dataList = _map.getObjects(false, DataItem.class); // DataItems
		} else if (what == 4) {
			dataList = _map.getObjects(false, DataSource.class); // DataSource
		} else if (what == 2) {
			dataList = _map.getObjects(2, FilterItem.class);
		} else {
			dataList = _map.getObjects(false, Join.class);
		}

		BaseStringComparator comparator = new BaseStringComparator(true, true);

		// Rows are returned in comparator order, not in the map's own order.
		Collections.sort(dataList, comparator);

		int totalItems = dataList.size();

		contentsInfo = new String[totalItems][totalAttributes];

		for (int i = 0; i < totalItems; i++) {
			item = null;

			if (what == 4) // DataSource
			{
				dataSource = (DataSource) dataList.get(i);
				// Data source columns: 0 library or schema qualified name, 1 ID, 2 label, 3
				// description, 4 required flag. OLAP rows leave column 4 null.
				contentsInfo[i][1] = dataSource.getIntraModelID();
				contentsInfo[i][3] = dataSource.getDescription();

				if (_isRelational) {
					DataSourceTable table = (DataSourceTable) dataSource;
					SASLibrary sasLibrary = (SASLibrary) table.getAccessPath()
							.getRelationalSchema();
					String lib = sasLibrary.getLabel();

					contentsInfo[i][0] = lib + "." + table.getSasName();
					contentsInfo[i][2] = table.getLabel();

					List rdsList = _map.getObjects(false,
							RequiredDataSources.class);
					// "YES" only when the first RequiredDataSources object lists this table.
					contentsInfo[i][4] = "NO";

					if ((rdsList != null) && (rdsList.size() > 0)) {
						RequiredDataSources requiredDS = (RequiredDataSources) rdsList
								.get(0);
						List dataSources = requiredDS.getDataSources();

						if (dataSources.contains(table)) {
							contentsInfo[i][4] = "YES";
						}
					}
				} else {
					DataSourceCube cube = (DataSourceCube) dataSource;
					OlapSchema olapSchema = cube.getAccessPath()
							.getOlapSchema();
					String schema = olapSchema.getLabel();

					contentsInfo[i][0] = schema + "." + cube.getCubeName();
					contentsInfo[i][2] = cube.getLabel();
				}
			} else if (what == 5) // Join Information
			{
				join = (Join) dataList.get(i);
				// Join columns: 0 ID, 1 left table, 2 right table, 3 cardinality, 4 join type, 5
				// condition text.
				contentsInfo[i][0] = join.getIntraModelID();

				DataSourceTable table = join.getLeftDataSource();
				SASLibrary sasLibrary = (SASLibrary) table.getAccessPath()
						.getRelationalSchema();

				String lib = sasLibrary.getLabel();
				contentsInfo[i][1] = lib + "." + table.getSasName();
				
				table = join.getRightDataSource();
				sasLibrary = (SASLibrary) table.getAccessPath()
						.getRelationalSchema();
				lib = sasLibrary.getLabel();
				contentsInfo[i][2] = lib + "." + table.getSasName();

				ConditionalExpression condition = join.getJoinCondition();
				Cardinality cardinality = join.getCardinality();

				// An unmatched cardinality maps to index 0.
				contentsInfo[i][3] = (cardinality == Cardinality.ONE_TO_ONE) ? CARDINALITY[1]
						: (cardinality == Cardinality.ONE_TO_MANY) ? CARDINALITY[2]
								: (cardinality == Cardinality.MANY_TO_ONE) ? CARDINALITY[3]
										: (cardinality == Cardinality.MANY_TO_MANY) ? CARDINALITY[4]
												: (cardinality == Cardinality.UNKNOWN) ? CARDINALITY[5]
														: CARDINALITY[0];

				JoinType joinType = join.getType();
				// An unmatched join type maps to "NONE".
				contentsInfo[i][4] = (joinType == JoinType.INNER) ? JOIN_TYPES[1]
						: (joinType == JoinType.LEFT) ? JOIN_TYPES[2]
								: (joinType == JoinType.RIGHT) ? JOIN_TYPES[3]
										: (joinType == JoinType.FULL) ? JOIN_TYPES[4]
												: JOIN_TYPES[0];

				// A condition of any other kind leaves column 5 null.
				if (condition instanceof ConditionalExpressionAdapter) {
					ConditionalExpressionAdapter jce = (ConditionalExpressionAdapter) condition;
					contentsInfo[i][5] = exprUtil.getReadableText(jce
							.getExpression());
				} else if ((Object) condition instanceof CompoundConditionalExpression) {
					CompoundConditionalExpression compound = (CompoundConditionalExpression) (Object) condition;
					contentsInfo[i][5] = exprUtil.getReadableText(compound
							.getExpression());
				}
			} else {
				if (what == 1) {
					item = (DataItem) dataList.get(i);
				} else {
					item = (FilterItem) dataList.get(i);
				}

				// Item columns: 0 label, 1 ID, 2 folder path, 3 description, 4 expression text.
				// Data items add 5 type, 6 usage, 7 format and 8 aggregation.
				contentsInfo[i][0] = item.getLabel();
				contentsInfo[i][1] = item.getIntraModelID();

				MapFolder mapFolder = _map.getMapFolderContaining(item);
				contentsInfo[i][2] = mapFolder.getDisplayPath();

				contentsInfo[i][3] = item.getDescription();

				if (what == 1) {
					dataItem = (DataItem) item;
					int type;
					String typeString;
					ExpressionInterface expr = dataItem.getExpression();

					if (_isRelational) {
						contentsInfo[i][4] = exprUtil.getReadableText(expr);
					} else {
						contentsInfo[i][4] = OLAPStringExpressionUtil
								.getReadableText(expr);
					}

					type = expr.getExpressionType();

					// Only expression types 2 to 6 have names; every other value shows "Not Set".
					switch (type) {
					case 2:
						typeString = "NUMERIC";
						break;

					case 3:
						typeString = "CHARACTER";
						break;

					case 4:
						typeString = "DATE";
						break;

					case 5:
						typeString = "TIME";
						break;

					case 6:
						typeString = "TIMESTAMP";
						break;

					default:
						typeString = "Not Set";
					}

					contentsInfo[i][5] = typeString;
					contentsInfo[i][6] = (dataItem.getUsage() == DataItemActionType.USAGE_CATEGORY) ? "CATEGORY"
							: "MEASURE";
					contentsInfo[i][7] = dataItem.getFormat();
					// Aggregation is reported only for relational maps and is null for OLAP.
					contentsInfo[i][8] = (_isRelational) ? dataItem
							.getAggregationType().getNameID() : null;
				} else {
					filter = (FilterItem) item;
					ExpressionInterface expr = filter.getExpression();
					contentsInfo[i][4] = exprUtil.getReadableText(expr);
				}
			}
		}

		return contentsInfo;
	}

	// Writes the logoff audit entry and destroys the session.
	public void destroySession() throws Exception {

		// MDC values must be in place before the audit entry is logged, since the entry itself
		// carries an empty message.
		MDC.put("action", "Logoff");
		MDC.put("transID", "\"N/A\"");
		MDC.put("folder", "\"N/A\"");
		MDC.put("map", "\"N/A\"");
		MDC.put("actionID", 2);
		MDC.put("actionType", "Success");
		// The session key and user are read before destroy, which must come last.
		MDC.put("sessionID", _session.getEntityKey());
		MDC.put("user", _session.getUserContext().getResolvedUserId());

		_auditLogger.info("");

		_session.destroy();
		// Any later use of the session on this object needs a new one.
		_session = null;
	}

	// -------------PRIVATE ROUTINES -------------------------------------------

	private void setAggregateForInsert(DataItem dataItem,
			String aggregation, String[] aggregationsList, boolean toDrop)
			throws MetadataException {

		Function aggFunction = null;
		MessageFormatter errorMsg;
		Function savedAggregationType = null;

		// Only column data items carry aggregations.

		StructureOfDataItem itemStruct = dataItem.getStructure();

		// Only column data items carry aggregations.
		if (itemStruct != StructureOfDataItem.STRUCTURE_COLUMN) {
			return;
		}
		
		// 1) First get all the values if the new DataItem
		if (aggregationsList != null) {
			
			// Get the current DataItem Aggregation
			savedAggregationType = dataItem.getAggregationType();
			
			// Remove it each time with each DataItem
			if(savedAggregationType != null){
				// The current aggregation is cleared before the supported set changes. At the end
				// it is put back only if it is still supported.
				dataItem.setAggregationType(null);
			}
				
					
			// Unless dropping functions, clear all the DataItem functions first
			if(!toDrop) {
				List<Function> functions = dataItem.getValidAggregationTypes();
				Iterator iterator = functions.iterator();
			
				while (iterator.hasNext()) {
					Function function = (Function) iterator.next();
					dataItem.setAggregationTypeSupported(function, false);
				}
				
			}
			addRemoveAggregations(dataItem, aggregationsList, false, toDrop);
		}

		// An explicit aggregation must be among the supported functions. Its name ID is matched
		// without regard to case.
		if ((aggregation != null) && (aggregation.length() != 0)) {
			List<Function> functions = dataItem.getSupportedAggregationTypesList();

			if (functions.size() == 0) {
				Object[] args = { dataItem.getIntraModelID(), "" };

				args[1] = aggregation;
				errorMsg = getMessageFormatter("ProcInfoMaps.AggregationNotSupported.fmt.txt", args);
				throw new MetadataException(errorMsg);
			}

			aggFunction = null;

			Iterator i = functions.iterator();

			while ((aggFunction == null) && i.hasNext()) {
				Function function = (Function) i.next();

				if (function.getNameID().equalsIgnoreCase(aggregation)) {
					aggFunction = function;
				}
			}

			if (aggFunction == null) {
				Object[] args = { dataItem.getIntraModelID(), aggregation };
				errorMsg = getMessageFormatter("ProcInfoMaps.AggregationNotSupported.fmt.txt", args);
				throw new MetadataException(errorMsg);
			}

			Function defFunction = dataItem.getAggregationType();

			if (!aggFunction.equals(defFunction)) { // ignore if the same.
				dataItem.setAggregationType(aggFunction);
			}
		} else if (savedAggregationType == null) {
			configureAggFunctions(dataItem);
		} else if (!dataItem.isAggregationTypeSupported(savedAggregationType)) {
			configureAggFunctions(dataItem);
		} else {
			dataItem.setAggregationType(savedAggregationType);
		}
	}

	private void setAggregateForUpdate(DataItem dataItem,
			String aggregation, String[] functionsToAdd, String[] functionsToRemove,int actions) throws MetadataException {
		
		List functions = dataItem.getValidAggregationTypes();
		Function aggFunction = null;
		MessageFormatter errorMsg;

		Function defaultAggregation = dataItem.getAggregationType();
		StructureOfDataItem itemStruct = dataItem.getStructure();

		if (itemStruct != StructureOfDataItem.STRUCTURE_COLUMN) {
			return;
		}

		// RESET ALL FIRST!
		if (actions == 2) {
			dataItem.setAggregationType(null);
			
			Iterator iterator = functions.iterator();

			while (iterator.hasNext()) {
				Function function = (Function) iterator.next();
				dataItem.setAggregationTypeSupported(function, false);
			}

			
			// Add the valid functions
			addRemoveAggregations(dataItem, functionsToAdd, true, false);
			
			
		} else {
			// Otherwise actions is a bitmask: 1 = all, 8 = remove, 4 = add
			if ((actions & 1) == 1) {
				
				// Set all functions in the list true.
				Iterator iterator = functions.iterator();
				
				while (iterator.hasNext()) {
					Function function = (Function) iterator.next();
					dataItem.setAggregationTypeSupported(function, true);
				}
				
			}
			if ((actions & 8) == 8) {
				
				addRemoveAggregations(dataItem, functionsToRemove, true, true);
				
			}
			// Add runs after remove, so a function named in both lists ends up supported. With
			// actions 13 (1+4+8), every valid function is enabled, the removals are dropped, then
			// the additions are enabled again.
			if ((actions & 4) == 4) {
			
				// Add the functionsToAdd.
				
				addRemoveAggregations(dataItem, functionsToAdd, true, false);
			}
			
		}
		
		// This will set the aggregationFunction
		if ((aggregation != null) && (aggregation.length() != 0)) {
			functions = dataItem.getSupportedAggregationTypesList();

			if (functions.size() == 0) {
				Object[] args = { dataItem.getIntraModelID(), "" };

				args[1] = aggregation;
				errorMsg = getMessageFormatter("ProcInfoMaps.AggregationNotSupported.fmt.txt", args);
				throw new MetadataException(errorMsg);
			}

			aggFunction = null;

			Iterator i = functions.iterator();

			while ((aggFunction == null) && i.hasNext()) {
				Function function = (Function) i.next();

				if (function.getNameID().equalsIgnoreCase(aggregation)) {
					aggFunction = function;
				}
			}

			if (aggFunction == null) {
				Object[] args = { dataItem.getIntraModelID(), aggregation };
				errorMsg = getMessageFormatter("ProcInfoMaps.AggregationNotSupported.fmt.txt", args);
				throw new MetadataException(errorMsg);
			}

			dataItem.setAggregationType(aggFunction);
		} else if (!dataItem.isAggregationTypeSupported(defaultAggregation)) {
			Object[] args = { defaultAggregation, dataItem.getIntraModelID() };
			errorMsg = getMessageFormatter("ProcInfoMaps.FunctionInUse.fmt.txt", args);
			throw new MetadataException(errorMsg);
		} else {
			dataItem.setAggregationType(defaultAggregation);
		}
	}

	private void addRemoveAggregations(DataItem dataItem,
			String[] aggregationsList, boolean update, boolean toRemove) throws MetadataException {
		if (aggregationsList == null) {
			return;
		}

		MessageFormatter errorMsg;
		int nFunctions = aggregationsList.length;
		int nError = 0;
		List invalidFunctionIds = null;
		
		List validAggregations = dataItem.getValidAggregationTypes();

		// The server properties are fetched once and then reused.
		if (_serverProperties == null) {
			// Fetched once and reused for later calls on this object.
			_serverProperties = _map.getServerProperties();
		}

		if (nFunctions > 0) {
			invalidFunctionIds = new ArrayList();
			boolean selected = !toRemove;

			for (int i = 0; i < nFunctions; i++) {
				String functionName = aggregationsList[i];
				// The lookup uses the upper-cased name, so "sum" and "Sum" find the same ID.
				// _AggFunctionsMap must be filled before this runs; importInformationMap does
				// that.
				String functionID = (String) _AggFunctionsMap
						.get(functionName.toUpperCase());
				Function function = null;

				if (functionID != null) {
					function = _serverProperties
							.getFunctionByID(functionID);

					// Only functions valid for this DataItem can be changed.
					if (validAggregations.contains(function)) {
						dataItem.setAggregationTypeSupported(function, selected);
					} else {
						function = null;
					}
				}

				// An unknown name and a name not valid for this item are both collected. The loop
				// finishes first, so functions already toggled stay changed when the exception is
				// thrown.
				if (function == null) {
					invalidFunctionIds.add(functionName);
					nError++;
				}
			}
		}

		if (nError > 0) {
			String msgID = (update) ? "ProcInfoMaps.InvalidFunctionsForUpdate.fmt.txt"
					: "ProcInfoMaps.InvalidFunctionsForInsert.fmt.txt";
			errorMsg = getMessageFormatter(msgID, new Object[] {
														dataItem.getIntraModelID(),
														new ArrayMessageFormatter( 1, invalidFunctionIds
																				.toArray()) });
			throw new MetadataException(errorMsg);
		}

	}

	/**
	 * Only column-structured items get an aggregation. Server properties are fetched once and
	 * cached; without them the item is left unchanged.
	 */
	private void configureAggFunctions(DataItem item) throws com.ralnoro.iquery.metadata.MetadataException 
	{
		if (_serverProperties == null)
			_serverProperties = _map.getServerProperties();

		if (_serverProperties != null)
		{
			int type = item.getExpressionType();

			StructureOfDataItem itemStruct = item.getStructure();
			if (itemStruct == StructureOfDataItem.STRUCTURE_COLUMN) {

				// Aggregation functions the item supports
				List supportedFunctions = item.getSupportedAggregationTypesList();
				Function newAggFunction;


				// An explicit aggregation type is kept if supported and otherwise replaced by the
				// first supported one. The defaults below apply only when no type is set.
				if ((newAggFunction = item.getAggregationType()) != null) {
					// Just make sure the function is one of the supported functions.
					if (!item.isAggregationTypeSupported(newAggFunction)) {
						newAggFunction = (Function) supportedFunctions.get(0);
						item.setAggregationType(newAggFunction);
					}
					return;
				}
		
				// count, sum functions aggregation type depending upon its datatype
				Function countFunction = _serverProperties.getFunctionByNameID(FunctionNameID.COUNT);
				Function sumFunction = _serverProperties.getFunctionByNameID(FunctionNameID.SUM);
		
				// The default is COUNT. Expression type 2, which setFormatValue maps to numeric
				// formats, gets SUM, except a qualified column of type 3, which keeps COUNT.
				newAggFunction = countFunction;
		
				if (type == 2) {
					newAggFunction = sumFunction;
		
					ExpressionInterface expr = item.getExpression();
					if (expr instanceof QualifiedColumn) {
						QualifiedColumn column = (QualifiedColumn) expr;
						if (column.getExpressionType() == 3)
							newAggFunction = countFunction;
					}
				}

				// Make sure that the function is one of the supported functions.
				if (!item.isAggregationTypeSupported(newAggFunction)) {
					// An unsupported default falls back to the first supported function. An item
					// supporting none is an error naming its intra-model ID.
					if (supportedFunctions.size() == 0) {
						Object [] args = {item.getIntraModelID()};
						MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.EmptyAggregationsList.fmt.txt", args);
						throw new com.ralnoro.iquery.metadata.MetadataException(errorMsg);
					}
					newAggFunction = (Function) supportedFunctions.get(0);
				}
				item.setAggregationType(newAggFunction);
			}
		}
	}

	/**
	 * Column, dimension, hierarchy and level items get all usages and plain sorts, defaulting to
	 * category usage and no sort; only the last three also get hierarchical sorts. Measures cannot
	 * be categories, default to aggregate usage and keep their sort actions. Other structures are
	 * unchanged.
	 */
	private void setDefaultActionsSupported(DataItem  item) throws com.ralnoro.iquery.metadata.MetadataException
	{
		StructureOfDataItem struct = item.getStructure();

		if (struct == StructureOfDataItem.STRUCTURE_COLUMN) {
			item.setActionSupported(DataItemActionType.USAGE_DETAIL, true);
			item.setActionSupported(DataItemActionType.USAGE_CATEGORY, true);
			item.setActionSupported(DataItemActionType.USAGE_AGGREGATE, true);

			item.setActionSupported(DataItemActionType.SORT_NONE, true);
			item.setActionSupported(DataItemActionType.SORT_DESCENDING, true);
			item.setActionSupported(DataItemActionType.SORT_ASCENDING , true);
			item.setUsage(DataItemActionType.USAGE_CATEGORY);
			item.setSortDirection(DataItemActionType.SORT_NONE);
		}
		else if (struct == StructureOfDataItem.STRUCTURE_DIMENSION || 
				 struct == StructureOfDataItem.STRUCTURE_HIERARCHY  ||
				 struct == StructureOfDataItem.STRUCTURE_LEVEL		
				)
		{
			item.setActionSupported(DataItemActionType.SORT_HIERARCHICAL_ASCENDING, true);
			item.setActionSupported(DataItemActionType.SORT_HIERARCHICAL_DESCENDING, true);
			item.setActionSupported(DataItemActionType.USAGE_DETAIL, true);
			item.setActionSupported(DataItemActionType.USAGE_CATEGORY, true);
			item.setActionSupported(DataItemActionType.USAGE_AGGREGATE, true);

			item.setActionSupported(DataItemActionType.SORT_NONE, true);
			item.setActionSupported(DataItemActionType.SORT_DESCENDING, true);
			item.setActionSupported(DataItemActionType.SORT_ASCENDING , true);
			item.setUsage(DataItemActionType.USAGE_CATEGORY);
			item.setSortDirection(DataItemActionType.SORT_NONE);
		}
		else if (struct == StructureOfDataItem.STRUCTURE_MEASURE) {
			item.setActionSupported(DataItemActionType.USAGE_DETAIL, true);
			item.setActionSupported(DataItemActionType.USAGE_CATEGORY, false);
			item.setActionSupported(DataItemActionType.USAGE_AGGREGATE, true);
			item.setUsage(DataItemActionType.USAGE_AGGREGATE);
		}
	}

	/**
	 * Sets the display format of column and measure items, from a business resource first and then
	 * from physical resources. Other structures are left alone.
	 */
	private void setFormatValue(DataItem dataItem) throws com.ralnoro.iquery.metadata.MetadataException, SASFormatException
	{
		int actualDataItemType = dataItem.getExpressionType();
		ExpressionInterface expr = dataItem.getExpression();
		StructureOfDataItem itemStruct = dataItem.getStructure();

		if (itemStruct != StructureOfDataItem.STRUCTURE_COLUMN && 
			itemStruct != StructureOfDataItem.STRUCTURE_MEASURE) 
		{
			return;
		}

		SASFormatCategory formatType;
		List formatsList = null;

		// Decide the Format type, used to get the first format from the list
		if (_serverProperties == null)
			_serverProperties = _map.getServerProperties();

		// Type 2 uses numeric formats, 3 uses character formats, and every other type uses
		// date/time formats.
		formatType = (actualDataItemType == 2) ? SASFormatCategory.NUMERIC_CATEGORY :
					 (actualDataItemType == 3) ? SASFormatCategory.CHARACTER_CATEGORY :
                      SASFormatCategory.DATE_TIME_CATEGORY;

		formatsList = _serverProperties.getSASFormatDescriptions(formatType);

		String firstValidFormat = null;

		// assign it to the first available SAS format (format + width).
		Iterator iter = formatsList.iterator();
		if (iter.hasNext()) {
			SASFormatDescription fmtDescription = (SASFormatDescription) iter.next();

			// The text is base name, width, a dot, and the decimal width when it is 0 or more.
			// Base "F", width 8 and decimals 2 give "F8.2"; decimals -1 gives "F8.". With an empty
			// list this stays null, so every fallback below sets no format.
			firstValidFormat = fmtDescription.getBaseFormatName() + fmtDescription.getDefaultWidth() + ".";
			int d = fmtDescription.getDefaultDecimalWidth();
			if (d > -1)
				firstValidFormat += d;
		}

		DataItemActionType usageType = dataItem.getUsage();

		// Expression Resources of the dataitem
		Class expressionClass = (itemStruct == StructureOfDataItem.STRUCTURE_MEASURE) ? Measure.class : Column.class;
		List exprResources = dataItem.getResources(expressionClass, 0);

		// Business Resources of the data item
		List businessResources = dataItem.getResources(DataItem.class, 0);

		// If the number of businessResources is greater than 1,  set format to null.
		if (businessResources.size() > 1) {
			dataItem.setFormat(null);
			return;
		}

		if (businessResources.size() == 1) {

			// Without expression resources and with the same type, inherit the format of the business resource.
			if ((exprResources.size() == 0) &&
				(dataItem.getExpressionType() == ((DataItem) businessResources.get (0)).getExpressionType())) {
				dataItem.setFormat(((DataItem) businessResources.get(0)).getFormat());
				return;
			}else{
				// Otherwise no format is inherited.
				dataItem.setFormat(null);
				return;
			}
		}

		if (businessResources.size() == 0) {
			// get default format from the physical resource,
			// if the structure of dataItem is STRUCTURE_COLUMN.
			if (itemStruct == StructureOfDataItem.STRUCTURE_COLUMN){

				List columns = exprResources;

				if ( columns.size() > 1) {

					// This reads the expression's own type, not the item's. Only types 3 to 6 in
					// aggregate usage get the default format.
					int type = dataItem.getExpression().getExpressionType();

					switch (type) {

					 case 3:
					 case 4:
					 case 5:
					 case 6:
							if (usageType == DataItemActionType.USAGE_AGGREGATE)
								dataItem.setFormat(firstValidFormat);
							else
								dataItem.setFormat(null);

							break;

					 default:
					 	 	dataItem.setFormat(null);
							break;
					}
					return;
				}

				// The column is the single column resource or, when there are none, the expression
				// itself. A column item with no column resources and a non-column expression falls
				// through and keeps its current format.
				if ((columns.size() == 1) || (expr instanceof QualifiedColumn)){

					QualifiedColumn thisColumn;

					if ((columns.size()) == 0) {
						thisColumn = (QualifiedColumn) expr;
					}
					else {
						thisColumn = (QualifiedColumn) columns.get(0);
					}

					String SASFormat = thisColumn.getSasFormat();
					if (SASFormat != null && SASFormat.length() > 0){
						if (isValidFormat(dataItem, SASFormat, false))
							dataItem.setFormat(SASFormat);
						else
							dataItem.setFormat(firstValidFormat);
					}
					else {
						// Without a column format, types 2 and 3 get no format and other types get
						// the default.
						if (actualDataItemType == 3 ||
								actualDataItemType == 2) {
							dataItem.setFormat(null);
						}
						else
							dataItem.setFormat(firstValidFormat);
					}

					return;
				 }

			}

			if (itemStruct == StructureOfDataItem.STRUCTURE_MEASURE){

				List measures = exprResources;
				// Needs exactly one measure resource, or an OMAMeasure expression when there are
				// none. An invalid measure format gives no format rather than the default.
				if ((measures.size() == 1) || (expr instanceof OMAMeasure)){

					OMAMeasure measure;
					if ((measures.size()) == 0)
						measure = (OMAMeasure) expr;
					else
						measure = (OMAMeasure) measures.get (0);

					String SASFormat = measure.getSasFormat();
					if (SASFormat != null && SASFormat.length() > 0) {
						if (isValidFormat(dataItem, SASFormat, false))
							dataItem.setFormat (SASFormat);
						else
							dataItem.setFormat (null);
					}
					else
						dataItem.setFormat(null);

					return;
				}else{
					//Without a single measure resource there is no
					//reasonable default format.
					dataItem.setFormat(null);
					return;
				}
			}
		}
	}

	private DataSourceCube newDataSourceCube(String serverName, String cubeName) throws com.ralnoro.iquery.metadata.MetadataException
	{
		DataSourceCube dataSourceCube = null;
		String schemaName = null;
		List serverTypes = new ArrayList();
		serverTypes.add(SASOlapServer.class);

		List servers = _service.getSoftwareServers(_session, serverTypes);
		SASOlapServer server = null;
		Cube thisCube;
		OlapSchema schema = null;
		Iterator itServers = servers.iterator();
		while (itServers.hasNext())
		{
			SASOlapServer thisServer = (SASOlapServer)itServers.next();
			// Server labels and cube names match case-sensitively. Only the first schema of the
			// first matching server is searched, and the loop stops at that server even when the
			// cube is absent, which then raises CubeNotFound.
			if (thisServer.getLabel().equals(serverName))
			{
				server = thisServer;
				List schemas = thisServer.getOlapSchemas();
				Iterator itSchemas = schemas.iterator();
				schema = (OlapSchema)itSchemas.next();
				schemaName = schema.getLabel();
				List cubes = schema.getCubes();
				Iterator itCubes = cubes.iterator();
				while (itCubes.hasNext())
				{
					thisCube = (Cube)itCubes.next();
					if (thisCube.getCubeName().equals(cubeName))
					{
						dataSourceCube = _map.newDataSourceCube(server, schema, thisCube);
						dataSourceCube.setLabel(cubeName);
						break;
					}
				}
				break;
			}
		}
		if (server==null)
		{
			// Message - Server not found
			String[] msgArgs = {serverName};
			MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.ServerNotFound.fmt.txt", msgArgs);
			throw new MetadataException(message);
		}

		if (dataSourceCube==null)
		{
			// Message - Cube not found
			String[] msgArgs = {cubeName,  schemaName, serverName};
			MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.CubeNotFound.fmt.txt", msgArgs);
			throw new MetadataException(message);
		}

		return dataSourceCube;
	}


	private void checkDataSource()
	{
		// Only the first data source decides whether the map is relational; a non-relational one
		// is kept as the cube. With no data source the flags keep their previous values.
		List dsList = _map.getObjects(false, DataSource.class);
		if (dsList != null && dsList.size() != 0)
		{
			_hasDataSource = true;
			DataSource dataSource = (DataSource)dsList.get(0);
			StructureOfData dataSourceStruct = dataSource.getStructure();
			_isRelational = dataSourceStruct.isRelational();
			if (!_isRelational)
				_cube = (DataSourceCube)dataSource;
		}
	}

	// Limited parser for member filter expressions.
	private MemberFilterExpression parseForMemberFilterExpression(ResourceAwareStringExpression rase)
		throws com.ralnoro.iquery.metadata.MetadataException
	{
		List idents = rase.getExpressionIdentifiers();

		boolean isNegated = false;  // true means NOT IN
		int indexOfCond = -1;

		for (int i = 0; i < idents.size(); i++)
		{
			ExpressionIdentifier ei = (ExpressionIdentifier)idents.get(i);
			String value = ei.getStringValue();

			if (ei.isString() && value != null)
			{
				// NOT IN, <> and != are tested before IN and = because each negated operator
				// contains a positive one as a substring. All tests are case-insensitive substring
				// matches, and the first string token holding any of them marks the operator.
				if (value.trim().toUpperCase().indexOf("NOT IN") != -1 ||
						value.trim().toUpperCase().indexOf("<>") != -1 ||
						value.trim().toUpperCase().indexOf("!=") != -1)
				{
					indexOfCond = i;
					isNegated = true;
					break;
				}else
				if (value.trim().toUpperCase().indexOf("IN") != -1 ||
						value.trim().toUpperCase().indexOf("=") != -1)
				{
					indexOfCond = i;
					break;
				}
			}
		}

		if (indexOfCond ==  -1)
		{
			MessageFormatter message = getMessageFormatter("ProcInfoMaps.InvalidOlapOperator.txt");
			throw new MetadataException(message);
		}

		// LHS
		DataItem dataItem = null;
		// Left of the operator exactly one resource is allowed, and it must be a data item. Plain
		// strings are skipped and any other token is rejected.
		for (int i = 0; i < indexOfCond; i++)
		{
			ExpressionIdentifier ei = (ExpressionIdentifier)idents.get(i);

			if (ei.isResource() == true)
			{
				BusinessModelResource bmo = ei.getBusinessModelResource();

				if (dataItem != null)
				{
					Object[] args = {dataItem.getIdentityString(), bmo.getIdentityString()};
					MessageFormatter message = getMessageFormatter("ProcInfoMaps.NoExpressionsOnLHS.fmt.txt", args);
					throw new MetadataException(message);
				}

				if ((bmo instanceof DataItem))
				{
					dataItem = (DataItem)bmo;
				}
				else
				{
					Object[] args = {bmo.getIdentityString()};
					MessageFormatter message = getMessageFormatter("ProcInfoMaps.DataItemExpectedOnLHS.fmt.txt", args);
					throw new MetadataException(message);
				}
			}else if(ei.isString() == false){
				Object[] args = {ei.getStringValue()};
				MessageFormatter message = getMessageFormatter("ProcInfoMaps.DataItemExpectedOnLHS.fmt.txt", args);
				throw new MetadataException(message);
			}
		}

		if (dataItem == null)
		{
			MessageFormatter message = getMessageFormatter("ProcInfoMaps.NoDataItemInFilter.txt");
			throw new MetadataException(message);
		}
		int type = dataItem.getExpressionType();

		List members = new ArrayList();
		for (int i = indexOfCond+1  ; i < idents.size(); i++)
		{
			ExpressionIdentifier ei = (ExpressionIdentifier)idents.get(i);

			if (ei.isOlapMember()){
				String value = ei.getStringValue();
				// Wrapping and then collapsing bracket runs leaves exactly one bracket on each
				// side. "A" becomes "[A]", and "[A]" becomes "[[A]]" and then "[A]".
				String value1 = "["+value+"]";
				String value2 = value1.replaceAll("^[\\[]*","[");
				String value3 = value2.replaceAll("[\\]]+$","]");

				StringExpression memberExpression  = new StringExpression();
				memberExpression.setText(value3);
				// Each member takes the left-hand data item's expression type. Strings on the
				// right are skipped and other non-member tokens are rejected.
				memberExpression.setExpressionType(type);
				members.add(memberExpression);
			}else if(ei.isString() == false){
				Object[] args = {ei.getStringValue()};
				MessageFormatter message = getMessageFormatter("ProcInfoMaps.OlapMemberExpectedOnRHS.fmt.txt", args);
				throw new MetadataException(message);
			}
		}

		MemberFilterExpression mfe = new MemberFilterExpression();

		mfe.setWhatToCompare(dataItem);
		mfe.setIsNegated(isNegated);
		mfe.setMemberNames( members );

		return mfe;
	}

	/**
	 * Splits at the first underscore only: "en_US" gives language "en" and country "US", while
	 * "a_b_c" gives country "b_c". The variant is always empty, and null or blank input gives the
	 * JVM default locale.
	 */
	static Locale convertSASLocaleToJavaLocale(String sasLocale)
	{
		if (sasLocale == null || sasLocale.trim().length() == 0)
		{
			return Locale.getDefault();
		}
		sasLocale = sasLocale.trim();
		String language = "";
		String country = "";
		String variant = "";
		int sep = sasLocale.indexOf('_');
		if (sep != -1)
		{
			language = sasLocale.substring(0, sep);
			country = sasLocale.substring(sep+1);
		}
		else
		{
			language = sasLocale;
		}
		Locale javaLocale = new Locale(language, country, variant);

		return javaLocale;
	}

	/**
	 * Returns 1 when there is no data source, and 2 when no stored process matches the name and,
	 * if given, the location. Returns 0 after replacing the stored process.
	 */
	public int setStoredProcess(String storedProcess, String storedProcessLoc)
		throws Exception
	{
		// Cannot set a stored process if there is no active data source
		if (!_hasDataSource)
			return 1;

		StoredProcessInterface spi = null;
		storedProcessLoc = (storedProcessLoc == null) ? null : storedProcessLoc.trim();
		List spList = _map.getAvailableStoredProcesses(true);
		boolean found = false;
		boolean hasLocation = (storedProcessLoc != null) && storedProcessLoc.trim().length() > 0;
		storedProcess = storedProcess.trim();
		if (storedProcess.length() == 0)
		{
			// A blank name counts as found without searching. The existing RunStoredProcess is
			// then removed and spi stays null, so the map is left with no stored process.
			found = true;
		}
		if (hasLocation && !storedProcessLoc.endsWith("/"))
		{
			storedProcessLoc = storedProcessLoc + '/';
		}

		Iterator it = spList.iterator();
		while (found == false && it.hasNext())
		{
			spi = (StoredProcessInterface)it.next();
			// Names match ignoring case, and the first match in the list wins.
			if (spi.getName().equalsIgnoreCase(storedProcess) == false)
				continue;
			if (hasLocation == false)
			{
				// No location was specified, and this SP has the correct name
				found = true;
				break;
			}

			// Check SP location
			PathUrl url = spi.getPathUrl();
			// Built to compare case-insensitively with the slash-terminated location. Root tree
			// "R" and path "P" give "/R/P/"; with no path the result is "/R/".
			String sbipPath = "/" + url.getRootTree() + '/';
			if (url.getPath() != null)
			{
				sbipPath = sbipPath + url.getPath();
				if (!sbipPath.endsWith("/"))
					sbipPath = sbipPath + "/";
			}
			if (sbipPath.equalsIgnoreCase(storedProcessLoc))
			{
				found = true;
				break;
			}
		}
		if (!found)
			return 2;

		// remove the existing stored process, if any
		List<BusinessRule> rules = _map.getObjects(false, BusinessRule.class);
		// Only the first RunStoredProcess rule is removed.
		for (BusinessRule rule : rules)
		{
			if (rule instanceof RunStoredProcess)
			{
				_map.removeBusinessRule(rule);
				break;
			}
		}

		if (spi != null)
		{	
			// set the new stored process
			StoredProcess spr = (StoredProcess)(Object)JFSResourceFactory.newJFSResource(spi);
			RunStoredProcess rsp = _map.newRunStoredProcess();
			rsp.setStoredProcess(spr);
			rsp.setLabel(spi.getName());
			_map.addBusinessRule(rsp);
		}
		return 0;
	}

	/**
	 * Returns null when the expression was built and, unless _noVerify is set, verified without
	 * complaint.
	 */
	private String setDataItemExpression(RootDataItem dItem, String expressionText, int exprType)
		throws com.ralnoro.iquery.metadata.MetadataException, DataServicesException
	{
		ExpressionInterface expression = null;
		String warning = null;
		try
		{
			expression = StringExpressionUtil.getInstance().newExpression(_map, 
												expressionText, exprType, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE);

			if (!_noVerify)
				_dataServices.verify(_map, expression);
		}
		catch (DataServicesException e)
		{
			// if verification fails with reason code -2,
			// still set the expression and return a warning
			if (e.getReasonCode() != -2) 
				throw e;
			// Reason code -2 still sets the expression and returns the message wrapped in "%2z"
			// and "%n". Any other code propagates before setExpression, so the item keeps its old
			// expression.
			warning = "%2z" + e.getMessage() + "%n";
		}
		dItem.setExpression(expression);
		return warning;
	}


	private DataItem getDataItemFromColumn(String dsName, String columnName)
		throws com.ralnoro.iquery.metadata.MetadataException
	{
		DataItem dItem = null;
		// The name is looked up as a data source ID, and the result is treated as a table.
		DataSourceTable dsTable = (DataSourceTable)_map.getDataSourceByID(dsName);
		if ( dsTable == null)
		{
			Object[] args = { dsName };
			MessageFormatter message = getMessageFormatter("ProcInfoMaps.InvalidDataSource.fmt.txt", args);
			throw new MetadataException(message);
		}
		List columns = dsTable.getColumns();
		Iterator itColumns = columns.iterator();
		while (itColumns.hasNext())
		{
			QualifiedColumn thisColumn = (QualifiedColumn)itColumns.next();
			String column = thisColumn.getSasName();
			// Column SAS names match ignoring case, and the first match becomes a new data item
			// built with _options.
			if (columnName.equalsIgnoreCase(column))
			{
				dItem = _map.newDataItem(thisColumn, _options);
				break;
			}
		}
		if (dItem == null)
		{
			Object[] args = { columnName ,  dsName }; 
			MessageFormatter message = getMessageFormatter("ProcInfoMaps.InvalidColumn.fmt.txt", args);
			throw new MetadataException(message);
		}
		return dItem;
	}

	/**
	 * Sets the Rank, Sort, Filter and Navigate permissions of a data item.
	 * Columns accept Rank and Sort only. Dimensions, hierarchies and levels
	 * accept all four. Measures accept none; other items are left unchanged.
	 * <p>
	 * A value of 0 leaves the permission unchanged, 1 allows it and any other
	 * value prevents it. Setting the Sort permission to 1 (Allow) does not
	 * cause the Data Item to be sorted.
	 *
	 * @param item      DataItem whose permissions are to be set.
	 * @param rank      For columns, dimensions, hierarchies and levels.
	 * @param sort      For columns, dimensions, hierarchies and levels.
	 * @param filter    For dimensions, hierarchies and levels only.
	 * @param navigate  For dimensions, hierarchies and levels only.
	 */
	private void setPermissions(DataItem item, int rank, int sort, int filter,
			int navigate) throws MetadataException {
		StructureOfDataItem struct = item.getStructure();
		
		Object[] args = { item.getIntraModelID() };
		
		if (struct == StructureOfDataItem.STRUCTURE_COLUMN ||
				struct == StructureOfDataItem.STRUCTURE_DIMENSION || 
				struct == StructureOfDataItem.STRUCTURE_HIERARCHY ||
				struct == StructureOfDataItem.STRUCTURE_LEVEL) {
			if (rank != 0) {
				// Only 1 allows. Any other non-zero value, such as 2 or -1, prevents.
				boolean supported = rank == 1 ? true : false;
				boolean current_status = item.isActionSupported(DataItemActionType.STEP_RANK);
				if (supported != current_status)
				    item.setActionSupported(DataItemActionType.STEP_RANK, supported);
			}
	
			if (sort != 0) {
				boolean supported = sort == 1 ? true : false;
				// getAllowedSortTypes always adds SORT_NONE for non-measures, so a size above 1
				// means at least one real sort type is enabled. For example, [SORT_NONE] alone
				// means sorting is currently prevented.
				boolean current_status = getAllowedSortTypes(item).size() > 1;
				if (supported != current_status) {
					item.setActionSupported(DataItemActionType.SORT_ASCENDING, supported);
					item.setActionSupported(DataItemActionType.SORT_DESCENDING, supported);
					item.setActionSupported(DataItemActionType.SORT_NONE, supported);
					if (struct != StructureOfDataItem.STRUCTURE_COLUMN) {
						item.setActionSupported(DataItemActionType.SORT_CRITERIA, supported);
						item.setActionSupported(DataItemActionType.SORT_HIERARCHICAL_ASCENDING, supported);
						item.setActionSupported(DataItemActionType.SORT_HIERARCHICAL_DESCENDING, supported);
					}
					
					// Disabling also turned SORT_NONE off above, so it is turned back on here. An
					// item left without SORT_NONE would have no permitted sort state. This must
					// stay after the loop of disables.
					if (!supported)
						item.setActionSupported(DataItemActionType.SORT_NONE, true);
				}
			}
	
			// This check runs after rank and sort have already been set on the item. In
			// updDataItem the item is a clone, so the map's item is untouched when this throws.
			if (struct == StructureOfDataItem.STRUCTURE_COLUMN) {
				// Columns do not support filter and navigate.
				if (filter != 0 || navigate != 0) {
					MessageFormatter message = getMessageFormatter(
							"ProcInfoMaps.Permissions.RankAndSortOnly.fmt.txt", args);
					throw new MetadataException(message);
				}
			}
	
			if (navigate != 0) {
				boolean supported = navigate == 1 ? true : false;
				boolean current_status = item.isActionSupported(DataItemActionType.STEP_NAVIGATE);
				if (supported != current_status)
					item.setActionSupported(DataItemActionType.STEP_NAVIGATE, supported);
			}
	
			if (filter != 0) {
				boolean supported = filter == 1 ? true : false;
				// Only STEP_MEMBER_FILTER is read, but all four filter actions are switched
				// together when it differs from the request.
				boolean current_status = item.isActionSupported(DataItemActionType.STEP_MEMBER_FILTER);
				if (supported != current_status) {
					item.setActionSupported(DataItemActionType.STEP_DATABASED_FILTER, supported);
					item.setActionSupported(DataItemActionType.STEP_DATE_FILTER, supported);
					item.setActionSupported(DataItemActionType.STEP_MEMBER_FILTER, supported);
					item.setActionSupported(DataItemActionType.STEP_MEMBER_PROPERTY_FILTER, supported);
				}
			}
		} else if (struct == StructureOfDataItem.STRUCTURE_MEASURE) {
			// Any non-zero permission on a measure is an error. Structures other than these five
			// are left unchanged without an error.
			if (rank != 0 || sort != 0 || filter != 0 || navigate != 0) {
				MessageFormatter message = getMessageFormatter(
						"ProcInfoMaps.Permissions.NotApplied.fmt.txt", args);
				throw new MetadataException(message);
			}
		}
	}

	/**
	 * Returns the set of allowed sort types for the given data item.
	 *
	 * @param item  Data Item to get sort types from.
	 *
	 * @return List  A List of DataItemActionType objects.
	 */
	private List getAllowedSortTypes(DataItem item) {
		List validActions = item.getSupportedActionsList();
		List allowedSorts = new ArrayList();
		DataItemActionType sortType;
		Iterator actionIterator = validActions.iterator();
		StructureOfDataItem struct = item.getStructure();

		while (actionIterator.hasNext()) {
			sortType = (DataItemActionType) actionIterator.next();

			// Only the four ascending and descending types are collected. SORT_NONE and
			// SORT_CRITERIA from the supported list are skipped, so SORT_NONE appears at most
			// once.
			if (sortType.equals(DataItemActionType.SORT_ASCENDING))
				allowedSorts.add(DataItemActionType.SORT_ASCENDING);
			else if (sortType.equals(DataItemActionType.SORT_DESCENDING))
				allowedSorts.add(DataItemActionType.SORT_DESCENDING);
			else if (sortType.equals(DataItemActionType.SORT_HIERARCHICAL_ASCENDING))
				allowedSorts.add(DataItemActionType.SORT_HIERARCHICAL_ASCENDING);
			else if (sortType.equals(DataItemActionType.SORT_HIERARCHICAL_DESCENDING))
				allowedSorts.add(DataItemActionType.SORT_HIERARCHICAL_DESCENDING);
		}
		// Measures never get SORT_NONE, so a measure's list can be empty.
		if (struct != StructureOfDataItem.STRUCTURE_MEASURE)
			allowedSorts.add(DataItemActionType.SORT_NONE); // adds Sort None for every structure except measures

		return allowedSorts;
	}

	/**
	 * Creates an entity that contains a list of attribute descriptors.
	 * 
	 * @param customProperties An array of {property name, property default value, property description} host object entries.
	 * 
	 * @return com.ralnoro.entities.Entity  A custom property object.
	 */
	private Entity newEntity(String[] customProperties) throws MetadataException {
		AttributeDescriptor attrDesc;
		int i, nAttr;

		// Entries come in triples of name, default and description. Integer division drops a
		// trailing partial triple: a length of 7 gives 2 properties.
		nAttr = customProperties.length /3;

		Entity entity = new Entity();

		AttributeGroupInterface attGroup = entity.getAttributeGroup();

		for (i = 0; i < nAttr; i++) {
			attrDesc = new AttributeDescriptor();
			attrDesc.setVisible(true);
			String name = customProperties[i * 3];
			// A name repeated within the array throws, because earlier triples are already in the
			// group.
			if (attGroup.containsAttributeDescriptorNamed(name, false)) {
				Object[] args = {name};
				MessageFormatter message = getMessageFormatter(
						"ProcInfoMaps.NameNotUnique.fmt.txt", args);
				throw new MetadataException(message);
			}
			attrDesc.setName(customProperties[i * 3]);
			attrDesc.setType(new AttributeType("String", Types.VARCHAR));
			attrDesc.setDefault(customProperties[i * 3 + 1]);

			// A null description is stored as an empty string. The default is passed as given.
			String description = customProperties[i * 3 + 2] == null ? "" : customProperties[i * 3 + 2];
			attrDesc.setDescription(_locale, description);

			// The position i keeps the descriptors in input order.
			attGroup.addAttributeDescriptor(attrDesc, i);
		}

		return entity;
	}

	/**
	 * Validates the ImID if it supplied for changes.
	 *
	 * @param imid  ImID to validate.
	 */
	private void validateImid(String imid)
	throws MetadataException {
		// The ID is rejected as non-unique when the map's generated ID differs from it, ignoring
		// case.
		String imid2 = _map.generateIntraModelID(imid);
		if (!imid.equalsIgnoreCase(imid2)) {
			Object[] args = { imid };
			MessageFormatter errorMsg =
				getMessageFormatter("ProcInfoMaps.NonUniqueID.fmt.txt", args);
			MetadataException e = new MetadataException(errorMsg);
			throw e;
		}
	}

	/**
	 * Update Data Source. Name, ImID and/or description are allowed.
	 *
	 * @param identifier        Identifier for DataSource to update.
	 * @param imid              New ImID. Set to null if not changing.
	 * @param label             New label. Set to null if not changing.
	 * @param description       New description. Set to null if not changing.
	 * @param requiredTable     0 leaves RequiredTable unchanged, 1 sets it to
	 *                          true and any other value sets it to false.
	 *                          Applies to tables only.
	 *
	 * @return String[] array with one element reserved for a warning message;
	 *         it is null here.
	 */
	public String[] updDataSource(String identifier, String imid,
            String label, String description, int requiredTable)
	throws MetadataException, DataServicesException, CloneNotSupportedException {
		DataSource oldDS = null;
		DataSource newDS;
		// The single warning slot is never filled by this method.
		String[] retInfo = { null };

		if (_map == null) {
			MessageFormatter errorMsg =
				getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
			throw new MetadataException(errorMsg);
		}

		oldDS = _map.getDataSourceByID(identifier);
		
		if (oldDS == null) {
			Object[] args = {identifier};
			MessageFormatter message = getMessageFormatter(
					"ProcInfoMaps.InvalidDataSourceId.fmt.txt", args);
			throw new MetadataException(message);
		}

		// Edits go to a clone and are copied back in one step. A validation failure before the
		// copy leaves the map's data source unchanged.
		newDS = (DataSource)oldDS.clone();

		if (imid != null) {
			// An ID equal to the current identifier, ignoring case, skips validation, so a change
			// of case alone is accepted.
			if (!imid.equalsIgnoreCase(identifier))
				validateImid(imid);
			newDS.setIntraModelID(imid);
		}

		if (label != null)
			newDS.setLabel(label);

		if (description != null) {
			newDS.setDescription(description);
		}

		((CopyFromInterface)oldDS).copyFrom(newDS);

		// RequiredTable is applied to oldDS after the copy, and only to tables. Other data sources
		// ignore the value.
		if (requiredTable != 0 && newDS instanceof DataSourceTable) {
			List dsTableList = new ArrayList();
			dsTableList.add(oldDS);
			// 4 marks the table as required, 8 clears the flag
			this.setRequiredTables(dsTableList, requiredTable == 1 ? 4 : 8);
		}
		return retInfo;
	}
	
	/**
	 * Update Data Item.
	 *
	 * @param stringArray  A set of Strings.
	 * <p>
	 * The elements in the array are:
	 * <pre>
	 * [0] Name               - New name for data item.
	 * [1] Expression         - Change the expression for the data item.  Should match the expression
	 *                          type provided or the current expression type.  If an invalid type is supplied
	 *                          an exception will be thrown.
	 * [2] not used
	 * [3] Description        - New description of data item.
	 * [4] Format             - A new format for the data item if applicable. Value must be a valid SAS format.
	 * [5] Aggregation        - Replace the aggregation with a different type for this data item.
	 * [6] not used           - Can have any user defined data
	 * [7] Identifier         - Identifier of the DataItem to update.
	 * [8] Intra-Model ID     - New intra-model id to help identify this element.
	 * </pre>
	 *
	 * @param intArray  A set of integer values.
	 * <p>
	 * The values in the array are:
	 * <pre>
	 * [0] Expression Type - Set the expression type for the data item.  If 0 then do not change the current
	 *                       expression type.  If not 0 then this value must match the type of expression
	 *                       passed in the second element of String array (see [1] above).
	 * <p>
	 * [1] Usage Type - Set a new usage.
	 * <blockquote>
	 * Usage Types:
	 * 0 - do not change the current usage
	 * 1 - Aggregate Data value
	 * 2 - Category
	 * </blockquote>
	 * <p>
	 * [2] Rank                - For columns, dimensions, hierarchies and levels.
	 * [3] Sort                - For columns, dimensions, hierarchies and levels.
	 * [4] Navigate            - For dimensions, hierarchies and levels only.
	 * [5] Filter              - For dimensions, hierarchies and levels only.
	 * <p>
	 * Permissions:
	 * [2]-[5]  Permissions must be set to 0, 1, or 2.
	 * <blockquote>
	 * Values:
	 * 0 - do not change the current values
	 * 1 - Enable or allow the associated function
	 * 2 - Disable or prevent usage of the associated function
	 * </blockquote>
	 * <p>
	 * [6] Add, Update or Delete values for a list of aggregation functions.
	 * <blockquote>
	 * Values:
	 * 0 - do not change the current values
	 * 1 - Add new types to an existing list
	 * 2 - Update current list with these new types (types not listed will be removed)
	 * 3 - Delete the types listed
	 * </blockquote>
	 * [7] Set lookup type.
	 * <blockquote>
	 * Values:
	 * 0 - do not change the current values
	 * 1 - Not Allowed is set as the lookup
	 * 2 - Data Item Lookup is set as the lookup
	 * 3 - A List of Values will be set as lookup possibility.  If the
	 * 		current lookup type is not LOOKUP_BY_LIST_VALUES
	 * 		then you should also supply a new list of values.  Otherwise you only
	 * 		need to supply add/update/delete values for elements in the list.
	 * </blockquote>
	 * [8] Add, Update or Delete values for a lookup list.
	 * <blockquote>
	 * Values:
	 * 0 - do not change the current values
	 * 2 - Add the supplied values, replacing the current ones
	 * 4 - Add the supplied values, keeping the current ones
	 * 8 - Delete the values listed
	 * </blockquote>
	 * [9] Add, Update or Delete values for the custom properties.
	 * <blockquote>
	 * Values:
	 * 0 - do not change the current values
	 * 1 - Clear current list
	 * 2 - Replace the current list with the supplied properties
	 * 4 - Add the supplied properties to the current list
	 * 8 - Delete the values listed
	 * </blockquote>
	 * </pre>
	 *
	 * @param objectArray  A set of String arrays.
	 * <p>
     * The elements in the array are:
	 * <pre>
	 * [0] Aggregation types to add.  If not set then null.
	 * [1] Lookup Values to add, update or delete.  According to action set
	 *     for Element [8] of intArray, this list could be null.
	 * [2] Custom properties to add, update or delete.  According to action set
	 *     for Element [9] of intArray, this list could be null.
	 * [3] Lookup Values to delete.  According to action set for Element [8]
	 *     of intArray, this list could be null.
	 * [4] Custom properties to delete.  According to action set for Elemement
	 *     [9] of intArray, this list could be null.
	 * [5] Aggregation functions to remove.  This list is used only when action
	 *     3 is set for Element [6] in intArray.
	 * </pre>
	 *
	 * @return String[] whose first element holds any warning messages, or null.
	 */
	public String[] updDataItem(String[] stringArray,
            int[] intArray, String[][] objectArray)
	throws MetadataException, DataServicesException, SASFormatException, CloneNotSupportedException {

		// Extract the data item information from the string array.
		RootDataItem dataItem = null;

		// Value of the first element in the String array
		String name = stringArray[0];
		// Value of the second element for the new expression description.
		String expressionText = stringArray[1];
		// Value of the fourth element of the String array
		String desc = stringArray[3];
		// Value of the fifth element of the String array
		String format = stringArray[4];
		// Value of the sixth element of the String array
		String aggregation = stringArray[5];
		// Value of the eighth element of the String array
		String identifier = stringArray[7];
		// Value for ImId attribute set.
		String imid = stringArray[8];

		// Value of the first element in objectArray
		String[] aggregationsToAdd = objectArray[0];
		String[] valuesList = objectArray[1];
		String[] customProperties = objectArray[2];
		String[] valuesToDelete = objectArray[3];
		String[] propertiesToDelete = objectArray[4];
		String[] aggregationsToRemove = objectArray[5];
		
		// Value of the first element in the int array
		int exprType = intArray[0];
		int usageType = intArray[1];
		// Permission values from the int array
		int rank = intArray[2];
		int sort = intArray[3];
		int navigate = intArray[4];
		int filter = intArray[5];
		// Values used for adding, updating or deleting information.
		int actionsOnAggregations = intArray[6];
		int lookupType = intArray[7];
		int actionsOnLookupList = intArray[8];
		int actionsOnCustomProperties = intArray[9];
		
		DataItemActionType actionType = null; // For changing usage type
		
		// Only element 0 is written. Warnings are appended to it, each wrapped in the same "%2z"
		// and "%n" markers.
		String[] retInfo = {null, null};

		if (_map == null) {
			MessageFormatter errorMsg =
				getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
			throw new MetadataException(errorMsg);
		}

		BusinessItem bItem = _map.getBusinessItemByID(identifier);

		if (bItem == null || !(bItem instanceof DataItem)) {
			Object[] args = {identifier};
			MessageFormatter message = getMessageFormatter(
					"ProcInfoMaps.InvalidDataItemId.fmt.txt", args);
			throw new MetadataException(message);
		} else {
			// The new expression is parsed against the map and rejected if it references this item
			// itself. This happens before any change is made.
			if (expressionText != null) {
				StringExpressionUtil stringExpressionUtil = 
					StringExpressionUtil.getInstance();

				((RootDataItem)bItem).getExpression().getExpressionType();
				ExpressionInterface inputExpr = stringExpressionUtil.newExpression(_map, expressionText, exprType, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE);

				List resources = inputExpr.getResources(DataItem.class, 65535);
				if (resources.contains(bItem)) {
					throw new MetadataException(getMessageFormatter(
							"ProcInfoMaps.DataItemExpressionCyclicReference.fmt.txt",
							new Object[] { bItem, inputExpr } ));
				}
			}

			// All edits go to this clone. The map's item changes only at copyFrom near the end, so
			// any exception before then leaves it untouched.
			dataItem = (RootDataItem) bItem.clone();
	
			if (imid != null)
			{
				if (!imid.equalsIgnoreCase(identifier))
					validateImid(imid);
				dataItem.setIntraModelID(imid);
			}
	
			// Kept to detect a type change later, when deciding whether the format must be
			// recomputed.
			int savedDataItemType = dataItem.getExpressionType();
	
			// non-relational maps accept only expression types 0, 2 and 3
			if (_hasDataSource && !_isRelational) {
				// The check uses exprType as passed, before 0 is replaced with the current type
				// below.
				if (exprType != 0 &&
						exprType != 2 &&
						exprType != 3) {
	
					MessageFormatter errorMsg =
						getMessageFormatter("ProcInfoMaps.InvalidExprType.txt");
					throw new MetadataException(errorMsg);
				}
			}
	
			if (name != null) {
				dataItem.setLabel(name);			
			}
			
			boolean actionTypeChanged = false;
	
			// attempt to reset the action usage for the dataItem
			actionType = dataItem.getUsage();
			// Any usage code other than the current one flips between aggregate and category. For
			// example, an aggregate item with usageType 2 or 5 becomes a category. Items with
			// other usages are not changed.
			if (usageType != 0) {
				if (actionType == DataItemActionType.USAGE_AGGREGATE) {
	
					if (usageType != 1) {
						actionTypeChanged = true;
						actionType = DataItemActionType.USAGE_CATEGORY;
					}
				} else if (actionType == DataItemActionType.USAGE_CATEGORY) {
	
					if (usageType != 2) {
						actionTypeChanged = true;
						actionType = DataItemActionType.USAGE_AGGREGATE;
					}
				}
			}
	
			if (actionTypeChanged)
				dataItem.setUsage(actionType);
	
			String savedFormat = dataItem.getFormat();
			boolean newType = false;
			
			// Either input alone triggers a rebuild. A missing text is taken from the current
			// expression, and a type of 0 means the current type.
			if (expressionText != null || exprType != 0) {
				ExpressionInterface currentExpression = dataItem.getExpression();
			
				int type = currentExpression.getExpressionType();
				if (expressionText == null) 
					expressionText = StringExpressionUtil.getInstance().getText(currentExpression);
					
				if (exprType == 0) {
					exprType = type;
				}
				else if (exprType != type)
					newType = true;
				
				StructureOfDataItem struct = dataItem.getStructure();
				if (struct == StructureOfDataItem.STRUCTURE_COLUMN ||
						struct == StructureOfDataItem.STRUCTURE_DIMENSION ||
						struct == StructureOfDataItem.STRUCTURE_HIERARCHY ||
						struct == StructureOfDataItem.STRUCTURE_LEVEL) {
					// Unset permissions are filled from the item's current state. The permission
					// step after the expression change then reapplies them. Sort status is read
					// from SORT_ASCENDING only.
					if (rank == 0)
						rank = dataItem.isActionSupported(DataItemActionType.STEP_RANK) ? 1 : 2;
					if (sort == 0)
						sort = dataItem.isActionSupported(DataItemActionType.SORT_ASCENDING) ? 1 : 2;
					if (struct != StructureOfDataItem.STRUCTURE_COLUMN) {
						if (filter == 0)
							filter = dataItem.isActionSupported(DataItemActionType.STEP_MEMBER_FILTER) ? 1 : 2;
						if (navigate == 0)
							navigate = dataItem.isActionSupported(DataItemActionType.STEP_NAVIGATE) ? 1 : 2;
					}
				}
	
				// Save aggregation information
				Function savedAggregation = dataItem.getAggregationType();
				List supportedAggregations = dataItem.getSupportedAggregationTypesList();
				List oldValidAggregations = dataItem.getValidAggregationTypes();

				String warning = setDataItemExpression(dataItem, expressionText, exprType);
				if (warning != null)
					retInfo[0] = retInfo[0] == null ? warning : retInfo[0] + warning;

				// Reset original data item format.
				dataItem.setFormat(savedFormat);
	
				// Reset the action usage if necessary.
				if (dataItem.getUsage() == DataItemActionType.USAGE_DETAIL)
					dataItem.setUsage(actionType);

				List validAggregations = dataItem.getValidAggregationTypes();
				// When the set of valid functions is unchanged, the old per-function support is
				// kept. Otherwise every valid function is enabled.
				boolean retainAggregations = validAggregations.equals(oldValidAggregations);				

				// Keep the original list of supported aggregation functions, if possible
				for (int i = 0; i < validAggregations.size(); i++) {
					Function function = (Function)validAggregations.get(i);
				
					if (retainAggregations) {
						if (supportedAggregations.contains(function))
							dataItem.setAggregationTypeSupported(function, true);
						else
							dataItem.setAggregationTypeSupported(function, false);
					} else {
						/* Initialize and guarantee something that works. */
						dataItem.setAggregationTypeSupported(function, true);
					}

					// Comparison is by identity. Setting savedAggregation to null records that the
					// old aggregation is still valid and has been restored.
					if (function == savedAggregation) {
						dataItem.setAggregationType(savedAggregation);
						savedAggregation = null;
					}
				}
				
				// The old aggregation is no longer valid and none was supplied, so
				// configureAggFunctions sets one.
				if (savedAggregation != null && aggregation == null)
					configureAggFunctions(dataItem);
			}
			
			if (newType) {
				String[] args = {dataItem.getIntraModelID()};
            	String warning = "%2z" +
            	    getMessage("ProcInfoMaps.SettingsChanged.fmt.txt", args) +
            	    "%n";
        	    retInfo[0] = retInfo[0] == null ? warning : retInfo[0] + warning;
            }
	
			if (desc != null)
				dataItem.setDescription(desc);
	
			// set the lookup type  on the dataItem
			// If the lookup is a list then either in the dataItem, or the list,
			// empty the element(s) which have been deleted.  Then add the new values or update
			// existing elements.  Finally set the lookup type on the dataItem to be the
			// new list
			if (lookupType > 0) {
				Lookup oldLookup = dataItem.getLookupType();
				Object newLookup = null;
				
	             // Values above 3 match no case and leave the lookup unchanged.
	             switch (lookupType) {
	                 case 1:
	                     // Already this kind of lookup, so the current one is kept and newLookup
	                     // stays null.
	                     if (oldLookup instanceof LookupNotAllowed)
	                         break;
	                     newLookup = new LookupNotAllowed();
	                     break;
	                 case 2:
        	             if ((Object) oldLookup instanceof LookupByDataItem)
        	                 break;
        	             newLookup = new LookupByDataItem();
        	             break;
        	         case 3: // List
        	             LookupList oldLookupList = null;
        	             LookupList lookupList;
        	             if ((Object) oldLookup instanceof LookupList) {
        	                 lookupList = oldLookupList = (LookupList) (Object) oldLookup;
        	             } else {
        	                 lookupList = new LookupList();
        	             }
        	             
        	             newLookup = lookupList;
        	             
        	             // Deletes run before adds, so a value both deleted and supplied ends up
        	             // present. Deleting from a list that did not exist only adds a warning.
        	             if ((actionsOnLookupList & 8) == 8 && valuesToDelete != null) {
                             if (oldLookupList == null) {
                                 Object[] args = {identifier};
                                 String warning = "%2z" +
                                     getMessage("ProcInfoMaps.NoDataItemCustomValues.fmt.txt", args) +
                                     "%n";
                                 retInfo[0] = retInfo[0] == null ? warning : retInfo[0] + warning;
                             } else {
                                 deleteLookupValues(lookupList, valuesToDelete);
                             }
        	             }
        	             
        	             // Flags are tested as bits, so 6 runs both the replace and the keep
        	             // branch.
        	             if ((actionsOnLookupList & 2) == 2)
        	                 addLookupValues(lookupList, valuesList, true);
        	             if ((actionsOnLookupList & 4) == 4 && valuesList != null)
        	                 addLookupValues(lookupList, valuesList, false);
        	                 
        	             // An empty list, new or emptied by deletes, is replaced by
        	             // LookupNotAllowed for relational maps and LookupByDataItem otherwise.
        	             if (lookupList.getValuesList().size() == 0) {
        	                 if (_isRelational) {
        	                     newLookup = new LookupNotAllowed();
        	                 } else {
        	                     newLookup = new LookupByDataItem();
        	                 }
        	             }
        	             break;
	             }
	
	             if (newLookup != null)
	                 dataItem.setLookupType((Lookup) newLookup);
			}
	
			// add/update or delete aggregate functions
			if (dataItem.getUsage() != DataItemActionType.USAGE_AGGREGATE) {
				if ((actionsOnAggregations != 0 || aggregation != null)) {
					Object[] args = {dataItem.getIntraModelID()};
					MessageFormatter errorMsg =
						getMessageFormatter("ProcInfoMaps.NoAggregation.fmt.txt", args);
					throw new MetadataException(errorMsg);
				}
			}
		
			if (aggregation != null || actionsOnAggregations != 0) {
				setAggregateForUpdate(dataItem, aggregation, aggregationsToAdd,
						aggregationsToRemove, actionsOnAggregations);
			}
	
			// An empty format string is treated like null.
			if (format != null && format.length() > 0) {
				boolean validFormat = isValidFormat(dataItem, format, true);
				if(!validFormat) {
					Object[] args = {format, dataItem.getIntraModelID()};
					MessageFormatter message = getMessageFormatter(
							"ProcInfoMaps.InvalidFormat.fmt.txt", args);
					throw new MetadataException(message);
				}
				dataItem.setFormat(format);
			}
			else {
				// With no format given, the current format survives a type change only while it is
				// still valid for the new type.
				if ((dataItem.getExpressionType() != savedDataItemType) || newType) {              
					String currentFormat = dataItem.getFormat();
					if (currentFormat == null || !isValidFormat(dataItem, currentFormat, false))
						setFormatValue(dataItem);
				}
			}
				
			// When all four are 0, permissions are left alone.
			if (rank != 0 || sort != 0 || filter != 0 || navigate != 0)
				setPermissions(dataItem, rank, sort, filter, navigate);
	
			Entity entity = (Entity) dataItem.getExtendedAttributes();
			boolean emptyList = entity == null;
			
			// Flag order is clear (1), delete (8), replace (2), then add (4). Clearing first makes
			// a delete in the same call produce a warning.
			if ((actionsOnCustomProperties & 1) == 1) {
                dataItem.setExtendedAttributes(null);
                emptyList = true;
			}
			
			if ((actionsOnCustomProperties & 8) == 8 && propertiesToDelete != null) {
				if (!emptyList) {	
					deleteCustomAttributes(entity, propertiesToDelete);
				} else {
					Object[] args = {identifier};
					String warning = "%2z" +
					    getMessage("ProcInfoMaps.NoDataItemCustomAttributes.fmt.txt", args) +
					    "%n";
					retInfo[0] = retInfo[0] == null ? warning : retInfo[0] + warning;
				}
			}
			
			// Replace builds a fresh entity from customProperties and ignores any earlier clear or
			// delete.
			if ((actionsOnCustomProperties & 2) == 2) {
                Entity entityAttr = newEntity(customProperties);
                dataItem.setExtendedAttributes(entityAttr);
			}
			
			if ((actionsOnCustomProperties & 4) == 4 && customProperties != null) {
                Entity entity2 = addCustomAttributes(entity, customProperties);
                // Extended attributes are reset only when addCustomAttributes returns a different
                // entity than it was given.
                if (entity2 != entity) {
                    dataItem.setExtendedAttributes(entity2);
                }
			}
	
			((CopyFromInterface)bItem).copyFrom(dataItem);

			// The name is checked after the copy back. A duplicate only adds a warning and never
			// throws.
			if (name != null) {
				MapFolder mapFolder = _map.getMapFolderContaining(bItem);
				String warning = checkDuplicateName(dataItem.getIntraModelID(), name,
                        RootDataItem.class, mapFolder);
                if (warning != null)
				    retInfo[0] = retInfo[0] == null ? warning : retInfo[0] + warning;
			}

			return retInfo;
		}
	}

    public String [] updFilter(String identifier, String filterName, String condition,
            String description, String imid, int actionOnCustomProperties,
            String [] customProperties, String [] propertiesToDelete, boolean hidden)
    throws MetadataException, DataServicesException, CloneNotSupportedException {

        FilterItem filterItem = null;
        // retInfo has one element, which holds the collected warning text or stays null when there
        // is none.
        String [] retInfo = {null};
        if (_map == null) {
            MessageFormatter errorMsg = getMessageFormatter(
                "ProcInfoMaps.MapNotExist.txt");
            throw new MetadataException(errorMsg);
        }
        BusinessItem bItem = _map.getBusinessItemByID(identifier);
        if (bItem != null && bItem instanceof FilterItem) {
            // work on a copy; the original is updated only after verification
            filterItem = (FilterItem) bItem.clone();
            if (imid != null) {
                if (!imid.equalsIgnoreCase(identifier)) {
                    validateImid(imid);
                }
                filterItem.setIntraModelID(imid);
            }
            if (filterName != null) {
                filterItem.setLabel(filterName);
            }
            if (description != null) {
                filterItem.setDescription(description);
            }
            boolean isHidden = filterItem.isHidden();
            if (isHidden != hidden) {
                filterItem.setIsHidden(hidden);
            }
            if (condition != null) {
                if (_isRelational) {
                    ExpressionInterface expression = StringExpressionUtil.getInstance()
                        .newExpression(_map, condition, 9, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE);
                    filterItem.setExpression(expression);
                } else {
                    ResourceAwareStringExpression rase = (ResourceAwareStringExpression)
                        StringExpressionUtil.getInstance().newExpression(_map, condition);
                    MemberFilterExpression filterExpression = parseForMemberFilterExpression(rase);
                    filterItem.setExpression(filterExpression);
                }
            }

            // action bits: 1 clears, 8 deletes, 2 replaces, 4 adds custom properties
            Entity entity = (Entity) filterItem.getExtendedAttributes();
            boolean emptyList = entity == null;
            // Clearing sets emptyList, so a delete requested in the same call finds nothing and
            // produces the warning instead.
            if ((actionOnCustomProperties & 1) == 1) {
                filterItem.setExtendedAttributes(null);
                emptyList = true;
            }
            if ((actionOnCustomProperties & 8) == 8 && propertiesToDelete != null) {
                if (!emptyList) {
                    deleteCustomAttributes(entity, propertiesToDelete);
                } else {
                    Object[] args = { identifier };
                    // Warnings carry a "%2z" prefix and a "%n" suffix so that several can be
                    // joined into retInfo[0].
                    retInfo[0] = "%2z" + getMessage(
                        "ProcInfoMaps.NoFilterCustomAttributes.fmt.txt", args) + "%n";
                }
            }
            if ((actionOnCustomProperties & 2) == 2) {
                Entity entityAttr = newEntity(customProperties);
                filterItem.setExtendedAttributes(entityAttr);
            }
            // A new entity is stored only when addCustomAttributes returns a different object from
            // the one it was given.
            if ((actionOnCustomProperties & 4) == 4 && customProperties != null) {
                Entity entity2 = addCustomAttributes(entity, customProperties);
                if (entity2 != entity) {
                    filterItem.setExtendedAttributes(entity2);
                }
            }
            // Verification runs on the copy. If it throws, the copy is never written back and the
            // filter in the map keeps its previous state.
            if (!_noVerify) {
                _dataServices.verify(filterItem);
            }
            ((CopyFromInterface) bItem).copyFrom(filterItem);
            // The duplicate-name check runs after the copy has been written back, so it sees the
            // new label. A duplicate only adds a warning.
            if (filterName != null) {
                MapFolder mapFolder = _map.getMapFolderContaining(bItem);
                String warning = checkDuplicateName(
                    filterItem.getIntraModelID(), filterName, FilterItem.class, mapFolder);
                if (warning != null) {
                    retInfo[0] = retInfo[0] == null ? warning : retInfo[0] + warning;
                }
            }
            return retInfo;
        }
        String[] args = { identifier };
        MessageFormatter message = getMessageFormatter(
            "ProcInfoMaps.InvalidFilterId.fmt.txt", args);
        throw new MetadataException(message);
    }

    public String [] updFolder(String identifier, String location, String newFolderName,
            String description, int actionOnCustomProperties, String [] customProperties,
            String [] propertiesToDelete)
    throws MetadataException {

        if (_map == null) {
            MessageFormatter errorMsg = getMessageFormatter(
                "ProcInfoMaps.MapNotExist.txt");
            throw new MetadataException(errorMsg);
        }
        String [] retInfo = {null};
        MapFolder parentFolder = getMapFolder(location, false);
        MapFolder folder = parentFolder.getSubfolder(identifier);
        if (folder == null) {
            Object[] args = { identifier };
            MessageFormatter message = getMessageFormatter(
                "ProcInfoMaps.InvalidFolderId.fmt.txt", args);
            throw new MetadataException(message);
        }
        if (newFolderName != null) {
            // Renaming to a name the parent already holds is rejected before anything on the
            // folder changes.
            if (parentFolder.getSubfolder(newFolderName) != null) {
                Object[] args = { newFolderName };
                MessageFormatter message = getMessageFormatter(
                    "ProcInfoMaps.DuplicateFolderName.fmt.txt", args);
                throw new MetadataException(message);
            }
            folder.setLabel(newFolderName);
        }
        String oldDescription = null;
        if (description != null) {
            oldDescription = folder.getDescription();
            folder.setDescription(description);
        }

        Entity oldEntity = (Entity) folder.getExtendedAttributes();
        Entity entity = null;
        boolean emptyList = oldEntity == null;
        try {
            if ((actionOnCustomProperties & 1) == 1) {
                folder.setExtendedAttributes(null);
                emptyList = true;
            }
            if (!emptyList) {
                // Deletions act on a copy of the attributes and reach the folder only through
                // setExtendedAttributes. A failure in deleteCustomAttributes therefore leaves the
                // folder's attributes as they were.
                entity = (Entity) Utils.copy(oldEntity);
            }
            if ((actionOnCustomProperties & 8) == 8 && propertiesToDelete != null) {
                if (!emptyList) {
                    deleteCustomAttributes(entity, propertiesToDelete);
                    folder.setExtendedAttributes(entity);
                } else {
                    Object[] args = { identifier };
                    String warning = "%2z" + getMessage(
                        "ProcInfoMaps.NoFolderCustomAttributes.fmt.txt", args) + "%n";
                    retInfo[0] = retInfo[0] == null ? warning : retInfo[0] + warning;
                }
            }
            if ((actionOnCustomProperties & 2) == 2) {
                Entity entityAttr = newEntity(customProperties);
                folder.setExtendedAttributes(entityAttr);
            }
            if ((actionOnCustomProperties & 4) == 4 && customProperties != null) {
                Entity entity2 = addCustomAttributes(entity, customProperties);
                folder.setExtendedAttributes(entity2);
            }
        } catch (MetadataException e) {
            // restore label and description changed above
            if (newFolderName != null) {
                // The label is reset to identifier, the name the folder was looked up by. The
                // description gets back the value saved before the change.
                folder.setLabel(identifier);
            }
            if (description != null) {
                folder.setDescription(oldDescription);
            }
            throw e;
        }
        // A second folder with the new name in the parent only produces a warning, unlike the
        // check above, which throws.
        if (countOfFolderName(parentFolder, newFolderName) > 1) {
            String[] args = { newFolderName, parentFolder.getDisplayPath() };
            String warning = "%2z" +
                BaseIntegResourceBundle.getMessageString(
                  "ProcInfoMaps.DupFolderName.fmt.txt", args) + "%n";
            retInfo[0] = retInfo[0] == null ? warning : retInfo[0] + warning;
        }
        return retInfo;
    }

    public String [] updRelationship(String identifier, int type, String conditions,
            String description, String imid, int cardinalityType, int actionOnCustomProperties,
            String [] customProperties, String [] propertiesToDelete)
    throws MetadataException, DataServicesException, DataRetrievalException, CloneNotSupportedException {

        if (_map == null) {
            MessageFormatter errorMsg = getMessageFormatter(
                "ProcInfoMaps.MapNotExist.txt");
            throw new MetadataException(errorMsg);
        }
        Join join = null;
        String [] retInfo = {null};
        BusinessRule bRule = _map.getBusinessRuleByID(identifier);
        if (bRule != null && bRule instanceof Join) {
            join = (Join) bRule;
            // kept to roll the join back on failure
            Join clonedJoin = (Join) join.clone();
            try {
            if (imid != null) {
                if (!imid.equalsIgnoreCase(identifier)) {
                    validateImid(imid);
                }
                join.setIntraModelID(imid);
            }
            // 0 leaves the join type unchanged. 1 to 4 select inner, left, right and full. 5
            // (cross) is rejected. Other values are ignored.
            if (type != 0) {
                switch (type) {
                    case 1:
                        join.setType(JoinType.INNER);
                        break;
                    case 2:
                        join.setType(JoinType.LEFT);
                        break;
                    case 3:
                        join.setType(JoinType.RIGHT);
                        break;
                    case 4:
                        join.setType(JoinType.FULL);
                        break;
                    case 5:
                        {
                            Object[] args = { "JOIN TYPE CROSS" };
                            MessageFormatter errorMsg = getMessageFormatter(
                                "ProcInfoMaps.UnsupportedOperationException.fmt.txt", args);
                            throw new MetadataException(errorMsg);
                        }
                    default:
                        break;
                }
            }
            // An empty description is ignored, so a join description cannot be cleared here.
            if (description != null && description.length() != 0) {
                join.setDescription(description);
            }
            if (conditions != null) {
                ExpressionInterface expression = StringExpressionUtil.getInstance()
                    .newExpression(_map, conditions, 9, ResourceScope.PHYSICAL_SCOPE);
                ConditionalExpressionAdapter jce = new ConditionalExpressionAdapter();
                jce.setExpression(expression);
                join.setJoinCondition(jce);
            }
            // 0, or a code outside 1 to 5, leaves the cardinality unchanged.
            if (cardinalityType != 0) {
                switch (cardinalityType) {
                    case 1:
                        join.setCardinality(Cardinality.ONE_TO_ONE);
                        break;
                    case 2:
                        join.setCardinality(Cardinality.ONE_TO_MANY);
                        break;
                    case 3:
                        join.setCardinality(Cardinality.MANY_TO_ONE);
                        break;
                    case 4:
                        join.setCardinality(Cardinality.MANY_TO_MANY);
                        break;
                    case 5:
                        join.setCardinality(Cardinality.UNKNOWN);
                        break;
                    default:
                        break;
                }
            }

            Entity entity = (Entity) join.getExtendedAttributes();
            boolean emptyList = entity == null;
                if ((actionOnCustomProperties & 1) == 1) {
                    join.setExtendedAttributes(null);
                    emptyList = true;
                }
                if ((actionOnCustomProperties & 8) == 8 && propertiesToDelete != null) {
                    if (!emptyList) {
                        deleteCustomAttributes(entity, propertiesToDelete);
                    } else {
                        Object[] args = { identifier };
                        retInfo[0] = "%2z" + getMessage(
                            "ProcInfoMaps.NoJoinCustomAttributes.fmt.txt", args) + "%n";
                    }
                }
                if ((actionOnCustomProperties & 2) == 2) {
                    Entity entityAttr = newEntity(customProperties);
                    join.setExtendedAttributes(entityAttr);
                }
                if ((actionOnCustomProperties & 4) == 4 && customProperties != null) {
                    Entity entity2 = addCustomAttributes(entity, customProperties);
                    if (entity2 != entity) {
                        join.setExtendedAttributes(entity2);
                    }
                }
            } catch (MetadataException mde) {
                ((CopyFromInterface) join).copyFrom(clonedJoin);
                throw mde;
            }
            if (_noVerify) {
                return retInfo;
            }
            boolean ok = false;
            // The catch clauses only rethrow; the rollback happens in finally.
            try {
                _dataServices.verify(join);
                ok = true;
            } catch (DataServicesException dse) {
                throw dse;
            } catch (DataRetrievalException dre) {
                throw dre;
            } catch (MetadataException mde) {
                throw mde;
            } finally {
                // Any exception from verify, checked or not, leaves ok false, so the join is
                // restored from the clone before the exception propagates.
                if (!ok) {
                    ((CopyFromInterface) join).copyFrom(clonedJoin);
                }
            }
            return retInfo;
        }
        String[] args = { identifier };
        MessageFormatter message = getMessageFormatter(
            "ProcInfoMaps.InvalidJoinId.fmt.txt", args);
        throw new MetadataException(message);
    }

    @SuppressWarnings("unchecked")
    public String [] editCurrentMap(String description, boolean [] booleanParms,
            int joinModel, int actionsOnCustomProperties, String [] customProperties,
            String [] customPropertiesToRemove, int requiredTable, String [] requiredTableListAdd,
            String [] requiredTableListRemove ) throws Exception {

        if (_map == null) {
            MessageFormatter errorMsg = getMessageFormatter(
                "ProcInfoMaps.MapNotExist.txt");
            throw new MetadataException(errorMsg);

        }
        String [] retInfo = {null};
        if (description != null) {
            _map.setDescription(description);
        }

        if (actionsOnCustomProperties > 0) {
            retInfo[0] = editCustomProperties(
               actionsOnCustomProperties, customProperties, customPropertiesToRemove);
        }

        if (requiredTable > 0) {
            String warning = editRequiredTables(
              requiredTable, requiredTableListAdd, requiredTableListRemove);
            if (warning != null) {
                retInfo[0] = retInfo[0] == null ? warning : retInfo[0] + warning;
            }
        }

        // booleanParms must hold at least five entries, in the order initCap, replaceUnderscores,
        // useLabels, createTargetFolder, noVerify. _MLS_Id is passed on as it stands.
        boolean initCap = booleanParms[0];
        boolean replaceUnderscores = booleanParms[1];
        boolean useLabels = booleanParms[2];
        boolean createTargetFolder = booleanParms[3];
        boolean noVerify = booleanParms[4];
        setBooleanOptions(
           initCap, replaceUnderscores, useLabels, createTargetFolder, noVerify, _MLS_Id);

        List associationRules = _map.getObjects(false, AssociationRule.class);
        // joinModel 1 removes every association rule. joinModel 2 adds one only when the map has
        // none, so repeated calls never stack rules.
        if (joinModel == 1 && associationRules.size() > 0) {
            for (Iterator iterator = associationRules.iterator(); iterator.hasNext();) {
                AssociationRule associationRule = (AssociationRule) iterator.next();
                _map.removeBusinessRule(associationRule);
            }
        } else if (joinModel == 2 && (associationRules == null || associationRules.size() == 0)) {

            String [] associationRuleRetArr = addAssociationRule(null, null, null, null);
            if (associationRuleRetArr[0] != null) {
                retInfo[0] = retInfo[0] == null
                ? associationRuleRetArr[0]
                : retInfo[0] + associationRuleRetArr[0];
            }
        }
        return retInfo;
    }

    public String [] setGeneralFilterSet(String [][] filters, String imid)
    throws MetadataException, DataServicesException, CloneNotSupportedException {

        String [] retInfo = {null};
        FilterSetRulesContainer fsrContainer = (FilterSetRulesContainer)_map;
        FilterSet currentFilterSet = fsrContainer.getGeneralFilterSet();
        if (currentFilterSet != null) {
            // Without an explicit imid, the replacement keeps the ID of the filter set it
            // replaces.
            if (imid == null) {
                imid = currentFilterSet.getIntraModelID();
            }
            _map.removeBusinessRule(currentFilterSet);
        }
        // Null filters leave the map with no general filter set, since the old one has already
        // been removed.
        if (filters == null) {
            fsrContainer.setGeneralFilterSet(null);
            return retInfo;
        }
        FilterSet filterSet = newFilterSet(filters, imid);
        fsrContainer.setGeneralFilterSet(filterSet);
        _map.addBusinessRule(filterSet);

        return retInfo;
    }

    public String[] updateRLP (int [] perms, int type, String identityName, String [][] filters)
    throws Exception {
        String [] retInfo = {null};
        BriefInformationMap briefMap = _map.getBriefMap();
        // Row-level permissions are set on the map's repository entity, which is reached only
        // through the brief map.
        if (briefMap == null) {
            MessageFormatter message = getMessageFormatter(
                "ProcInfoMaps.NoSaveNoRLP.txt");
            throw new MetadataException(message);
        }
        Transformation newMapTrans = (Transformation)briefMap.getRepositoryEntity();
        MdFactory mdFactory = ((Root)newMapTrans).getObjectStore().getFactory();
        IOMI OMRConnection = mdFactory.getConnection().getCMRHandle();
        ISecurityAdmin iSecAdmin = null;
        if (OMRConnection != null) {
            // narrow works on a duplicate of the connection reference, which is released once the
            // authorizations have been read back.
            org.omg.CORBA.Object obj = OMRConnection._duplicate();
            iSecAdmin = ISecurityAdminHelper.narrow(obj);
        }
        if (iSecAdmin == null) {
            throw new MdException("Unable to connect to ISecurityAdmin server");
        }
        try {

        // type 1 selects a group; any other value is treated as a person.
        String identityType = (type == 1) ? "IdentityGroup" : "Person";
        String[] []identities = { {identityType, identityName}};
        VariableArray2dOfAnyHolder currentAuthorizations
         = new VariableArray2dOfAnyHolder();
        String OMR_URI_TRANSFORMATION_PREFIX = "OMSOBJ:Transformation/";
        String reposId = briefMap.getReposId();
        String resourceURI = OMR_URI_TRANSFORMATION_PREFIX + reposId;

        // Permissions are requested in the order ReadMetadata, WriteMetadata, Read. The loops
        // below depend on that order, because perms[i] and authorizations[i] are both indexed 0,
        // 1, 2 in it.
        iSecAdmin.GetAuthorizationsOnObj("", resourceURI, 0,
            identities, "ReadMetadata, WriteMetadata, Read", currentAuthorizations);

        FilterSet filterSet = null;
        String oldCondition = "";
        BusinessModelResource oldResource = null;
        Any [][]authorizations = null;
        authorizations = currentAuthorizations.value;
        oldCondition =  getPermCondition(iSecAdmin,authorizations);
        String condition = "";
        if (filters != null) {
            // The new filter set is created with the ID of the condition currently attached to the
            // Read permission. A later match against the re-read condition therefore means the
            // same rule, which can be replaced in place instead of added again.
            filterSet = newFilterSet(filters, oldCondition);
            condition = filterSet.getIntraModelID();

        }

        int nAuths = 0;
        // Counting first sizes auths exactly. When every entry is 0 the method returns without
        // sending anything to the security server.
        for (int i = 0; i < perms.length; i++) {
            if (perms[i] == 0) {
                continue;
            }
            ++nAuths;

        }

        if (nAuths == 0) {
            return retInfo;
        }
        String [][] auths = new String[0][];
        auths = new String[nAuths][5];
        int n = 0;
        for (int i = 0; i < perms.length; i++) {
            if (perms[i] == 0) {
                continue;
            }

            // 1 grants, 2 denies, anything else removes the permission
            String permDirective =
              (perms[i] == 1) ? "G" : (perms[i] == 2) ? "D" : "R";
            String permName =
              (i == 0) ? "ReadMetadata" : (i == 1) ? "WriteMetadata" : "Read";
            // permDirective always holds one of the three literals above, so == matches the
            // literal "R".
            if (permDirective == "R") {
                int permVal = authorizations[i][2].extract_long();
                ISecurityAdmin admin = iSecAdmin;
                // A remove is reported as a no-op when neither of the two low bits is set in the
                // current value for this permission. The request is still sent.
                if ((permVal & 3) <= 0) {
                    Object[] args = { permName, _map.getLabel(), identityName };
                    String warning = "%2z" +
                        BaseIntegResourceBundle.getMessageString(
                          "ProcInfoMaps.NoOpForRemove.fmt.txt", args) + "%n";
                    retInfo[0] = retInfo[0] == null ? warning : retInfo[0] + warning;
                }
            }
            auths[n][0] = identityType;
            auths[n][1] = identityName;
            auths[n][2] = permDirective;
            auths[n][3] = permName;
            // Only the Read permission carries the filter set ID as its condition; the metadata
            // permissions get an empty condition.
            if (permName.equals("Read")) {
                auths[n][4] = condition;
            }else {
                auths[n][4] = "";
            }
            ++n;

        }
        iSecAdmin.SetAuthorizationsOnObj("", resourceURI, 0, auths);
        // The Read authorization is read again after the update. The condition the server now
        // holds, not the one requested, decides how the map's filter sets are reconciled below.
        iSecAdmin.GetAuthorizationsOnObj("", resourceURI, 0, identities,
            "Read", currentAuthorizations);
        authorizations = currentAuthorizations.value;
        condition = getPermCondition(iSecAdmin, authorizations);
        iSecAdmin._release();
        iSecAdmin = null;
        if (oldCondition.length() != 0) {
            oldResource = _map.getBusinessRuleByID(oldCondition);
        }
        // If a condition remains and equals the old one, the new set replaces the old filter set.
        // Any other condition adds the new set, if one was given. No condition removes the old set from the map.
        if (condition.length() != 0) {
            if (filterSet == null) {
                // no new filter set was given; the current one is kept
            } else if (oldResource != null && oldCondition.equalsIgnoreCase(condition)) {
                _map.replaceResource(oldResource, filterSet);

            }else {
                _map.addBusinessRule(filterSet);
            }
        }else {
            if (oldResource != null) {
                _map.removeBusinessRule((BusinessRule)oldResource);
            }
        }
        return retInfo;
        } finally {
            if (iSecAdmin != null) {
                iSecAdmin._release();
            }
        }
    }

    public Object[] importLocProperties(String[] SASlocales, String locPropFileName)
			throws Exception
	{
		if ((locPropFileName == null) || (locPropFileName.trim().length() == 0))
		{
			MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.InvalidFileName.txt");
			throw new MetadataException(errorMsg);
		}

		if ((SASlocales == null) || (SASlocales.length == 0)) 
		{
			MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.LocaleMissing.txt");
			throw new MetadataException(errorMsg);
		}
	   
		// The single slot accumulates warning text. It stays null when there is nothing to report.
		Object[] retInfo = {null};

		File localizablePropertiesFile = getLocPropFile(locPropFileName, false);
		File parentDir = localizablePropertiesFile.getParentFile();
		String baseName = localizablePropertiesFile.getName();
		// The extension is removed so loadLocalizedProperties gets the base name. For example,
		// "maps.locprop" becomes "maps".
		if (baseName.endsWith(".locprop")) {
			baseName = baseName.substring(0, baseName.length() - ".locprop".length());
		}

		// A LinkedHashMap is used so that locales are applied later in the order they were given.
		// If two SAS locales convert to the same Locale, the later one replaces the earlier one's
		// sections but keeps the first position.
		LinkedHashMap localeSectionsMap = new LinkedHashMap();
		Set mapsForImport = new HashSet();
		for (int j = 0; j < SASlocales.length; j++)
		{
			Locale locale = convertSASLocaleToJavaLocale(SASlocales[j]);

			SectionedPropertyMap sections = loadLocalizedProperties(locale, parentDir, baseName);
			localeSectionsMap.put(locale, sections);
			// mapsForImport collects every map section found in any of the locale files. A map
			// present in only one locale is still imported for that locale.
			mapsForImport = getMapsForImport(sections, mapsForImport);
		}

		Collection locales = localeSectionsMap.keySet();

		// When a map is open, only that map is updated and other sections in the file are ignored.
		// An unsaved map has no absolute path to match against a section, so the import is
		// refused.
		if (_map != null)
		{
			BriefInformationMap briefMap = _map.getBriefMap();
			if (briefMap == null)
			{
    			Object[] args = {_map.getLabel()};
    			MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.NoSaveNoImport.fmt.txt", args);
				throw new MetadataException(errorMsg);
			}

			String mapAbsoluteName = getMapAbsolutePathName(briefMap);
			if (mapsForImport.contains(mapAbsoluteName)) {
				setLocalizedProperties(_map, mapAbsoluteName, localeSectionsMap, locales);
			}
			else
			{
				Object[] args = {mapAbsoluteName};
				String warning = "%2z" + BaseIntegResourceBundle.getMessageString("ProcInfoMaps.NoMapEntry.fmt.txt", args) + "%n";
				retInfo[0] = (retInfo[0] == null) ? warning: (String)retInfo[0] + warning; 
			}
		}
		else
		{
			for (Iterator iter = mapsForImport.iterator(); iter.hasNext(); )
			{
				String mapAbsoluteName = (String) iter.next();
				
				String path = "SBIP://" + _serverDef + mapAbsoluteName;
	
				PathUrl pathUrl = new PathUrl(path);
	
				InformationMap iqMap = null;
	
				try
				{
					// A map that cannot be opened becomes a warning, and the remaining maps are
					// still processed.
					iqMap = InformationMapFactory.getInstance().newInformationMap(_session, _service, pathUrl);
				}
				catch (Exception e)
				{
	    			Object[] args = {mapAbsoluteName};
	    			String warning = "%2z" + BaseIntegResourceBundle.getMessageString("ProcInfoMaps.NoMapEntry.fmt.txt", args) + "%n";
					retInfo[0] = (retInfo[0] == null) ? warning: (String)retInfo[0] + warning; 
					continue;
				}
	
				((InformationMapImpl)iqMap).beginLocalization();
				setLocalizedProperties(iqMap, mapAbsoluteName, localeSectionsMap, locales);
				((InformationMapImpl)iqMap).endLocalization();
				iqMap.dispose();
			}
		}
		return retInfo;
	}

	public Object[] exportLocProperties(String[][] mapLocations, boolean[] drops, String locPropFileName, boolean isRecursive)
			throws Exception
	{
		if ((locPropFileName == null) || (locPropFileName.trim().length() == 0))
		{
			MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.InvalidFileName.txt");
			throw new MetadataException(errorMsg);
		}

		FolderInterface folder = _folder;
		InformationMap map = null;
		Object[] retInfo = {null};
		String comment;
		String warning;

		comment = BaseIntegResourceBundle.getStringResource("ProcInfoMaps.LocPropFileComment.txt");
		SectionedPropertyList sections = new SectionedPropertyList(comment);

		// If no locations and no drops are given and a map is open, only the open map is exported.
		// An unsaved map has no path, so its label is used as the section name and a comment marks
		// it as not persisted.
		if ((mapLocations == null) && (drops == null) && (_map != null))
		{
			writeLocPropHeader(sections);

			PropertyList locProperties = ((InformationMapImpl)_map).getLocalizableProperties((Locale)null);
			
			String absoluteName;
			BriefInformationMap briefMap = _map.getBriefMap();
			if (briefMap == null) {
				absoluteName = _map.getLabel();
				String[] args = new String[] { absoluteName };
				comment = BaseIntegResourceBundle.getMessageString("ProcInfoMaps.MapNotPersisted.fmt.txt", args);
				locProperties.addComment(comment);
			}
			else {
				absoluteName = getMapAbsolutePathName(briefMap);
			}
			
			sections.addSection(absoluteName, locProperties);
			writeToLocPropFile(sections, locPropFileName);
			return retInfo;
		}

		// Exporting by location is refused while a map is open, so the two modes never mix.
		if ((mapLocations != null) && (_map != null))
		{
			MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.AnotherMapOpen.txt");
			throw new MetadataException(errorMsg);
		}

    	boolean firstSection = true;
    	
 		// The loop stops at the first null entry, so trailing nulls in mapLocations are ignored.
 		// drops must have an element for every location that is processed.
 		for (int i = 0; ((mapLocations != null) && (i < mapLocations.length) && (mapLocations[i] != null)); i++)
		{
			String[] mapArray = mapLocations[i];
			// Element 0 of each location row is the folder path. Any further elements are map
			// names inside that folder.
			String mapPath = mapArray[0];

			try
			{
   				folder = getMetadataInterface(mapPath, false);
			}
			catch (Exception e)
			{
	   			Object[] args = {mapPath};
	   			warning = "%2z" + BaseIntegResourceBundle.getMessageString("ProcInfoMaps.InvalidFolder.fmt.txt", args) + "%n";
				retInfo[0] = (retInfo[0] == null) ? warning: (String)retInfo[0] + warning; 
				continue;
			}

			// Slot 0 of the result holds the warnings and slot 1 holds the list of maps to export.
			// Warnings are appended even when the list is empty.
			Object[] retInfo2 = getMapsForExport(mapArray, drops[i], folder);
			if (retInfo2[0] != null)
			{
				warning = (String)retInfo2[0];
				retInfo[0] = (retInfo[0] == null) ? warning: (String)retInfo[0] + warning;
			}

			List exportList = (List)retInfo2[1];
			if ((exportList == null) || (exportList.size() == 0))
			{
	   			Object[] args = {mapPath};
	   			warning = "%2z" + BaseIntegResourceBundle.getMessageString("ProcInfoMaps.MapMissing.fmt.txt", args) + "%n";
				retInfo[0] = (retInfo[0] == null) ? warning: (String)retInfo[0] + warning; 
				continue;
			}

			// The header section is written only once, before the first folder that yields maps.
			// If no folder yields any, the file is still written but has no header.
			if (firstSection)
			{
				writeLocPropHeader(sections);
				firstSection = false;
			}

			for (Iterator iter = exportList.iterator(); iter.hasNext(); )
			{
		    	OMRBriefInformationMap briefInfoMap = (OMRBriefInformationMap) iter.next();

				PropertyList locProperties = briefInfoMap.getLocalizableProperties();
				String absoluteName = getMapAbsolutePathName(briefInfoMap);
				sections.addSection(absoluteName, locProperties);
			}
		}

		writeToLocPropFile(sections, locPropFileName);

		return retInfo;
	}

	private void setLocalizedProperties(InformationMap imap, String mapAbsoluteName, LinkedHashMap localeSections, Collection locales)
			throws Exception
	{
		for (Iterator iter = locales.iterator(); iter.hasNext(); )
		{
			Locale locale = (Locale)iter.next();
			SectionedPropertyMap sections = (SectionedPropertyMap)localeSections.get(locale);
			PropertyMap locPropertyMap = sections.getSection(mapAbsoluteName);
			// Locales whose file has no section for this map are skipped, so that map keeps its
			// existing values for those locales.
			if (locPropertyMap == null) continue;

			((InformationMapImpl)imap).setLocalizableProperties(locale, (PropertyMap) locPropertyMap);
		}
	}

	private void writeLocPropHeader(SectionedPropertyList sections)
	{
		PropertyList locProperties = new PropertyList();

		Calendar cal = Calendar.getInstance();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		locProperties.addProperty("ExportTime", sdf.format(cal.getTime()));

		// The header uses an empty section name. It does not end in "(InformationMap)", so
		// getMapsForImport never treats it as a map.
		sections.addSection("", locProperties);
	}

	private Set getMapsForImport(SectionedPropertyMap propertyMap, Set mapsForImport)
	{
		Collection sectionList = propertyMap.getSections();
		Iterator iterator = sectionList.iterator();

		List sectionsToRemove = new ArrayList();
		while (iterator.hasNext())
		{
			String key = (String)iterator.next();
			// Only sections named with the "(InformationMap)" suffix count as maps. The header and
			// any other sections are dropped.
			if (!key.endsWith("(InformationMap)")) {
				sectionsToRemove.add(key);
			}
		}

		if (!sectionsToRemove.isEmpty()) {
			sectionList.removeAll(sectionsToRemove);
		}

		// The caller's set is filled in place and then returned, which gives a union across
		// locales with no duplicates.
		mapsForImport.addAll(sectionList);
		return mapsForImport;
	}

	private Object[] getMapsForExport(String[] mapArray, boolean toDrop, FolderInterface folder)
			throws Exception
	{
		List<OMRBriefInformationMap> completeList = (List<OMRBriefInformationMap>)folder.getItemsByType("InformationMap");
		Collections.sort(completeList, MAPNAME_COMPARATOR);

		Object[] retInfo = {null, null};

		// A row holding only a folder path selects every map in that folder, and null is returned
		// if the folder is empty.
		if (mapArray.length == 1)
		{
			retInfo[1] = (completeList.size() == 0) ? null: completeList;
			return retInfo;
		}

		List selectedMaps;
		// Without drop, the named maps are collected in the order given. With drop, the sorted
		// folder list is the starting point and the named maps are removed from it.
		if (toDrop == false) {
			selectedMaps = new ArrayList();
		}
		else {
			selectedMaps = completeList; 
		}
		
		for (int i = 1; i < mapArray.length; i++)
		{
			OMRBriefInformationMap briefMap = (OMRBriefInformationMap) folder.getItemByType(mapArray[i], "InformationMap");
			// An unknown name only adds a warning. A null brief map is then not found in
			// completeList, so nothing else changes.
			if (briefMap == null)
			{
    			Object[] args = {mapArray[i], folder.getPath()};
    			String warning = "%2z" + BaseIntegResourceBundle.getMessageString("ProcInfoMaps.MapNotExistsError.fmt.txt", args) + "%n";
				retInfo[0] = (retInfo[0] == null) ? warning: (String)retInfo[0] + warning; 
			}

    		if (completeList.contains(briefMap))
    		{
   				if (toDrop == false) {
   					selectedMaps.add(briefMap);
   				}
   				else {
   					selectedMaps.remove(briefMap);
   				}
    		}
   		}

		// An empty selection is reported as null, and the caller treats null the same as empty.
		retInfo[1] = (selectedMaps.size() == 0) ? null: selectedMaps;

    	return retInfo;
	}

	private FilterSet newFilterSet(String[][] filtersArray, String imid)
			throws MetadataException
	{ 
		FilterSet filterSet = null;
		// A non-empty imid reuses the filter set with that ID, and the existing set is removed
		// from the map before its members are rebuilt. A new set gets the imid only after
		// validateImid accepts it.
		if (imid != null && imid.length() != 0) {
			filterSet = (FilterSet)_map.getBusinessRuleByID(imid);
		}
		FilterSetRulesContainer fsrContainer = (FilterSetRulesContainer)_map;
		if (filterSet == null) {
			filterSet = (FilterSet)fsrContainer.newFilterSet();
			if (imid != null && imid.length() != 0) {
				validateImid(imid);
				filterSet.setIntraModelID(imid);
			}
		}
		else {
			_map.removeBusinessRule(filterSet);
		}
		for (int i = 0; i < filtersArray.length; i++) {
			// Element 0 of each row is a data source ID and the remaining elements are filter IDs.
			// Only table data sources can be filtered.
			String[] dsFilters = filtersArray[i];
			DataSource ds = _map.getDataSourceByID(dsFilters[0]);
			if (ds == null || !(ds instanceof DataSourceTable)) {
				Object[] args = {dsFilters[0]};
				String errorCode = (ds == null) ? "ProcInfoMaps.InvalidDataSourceId.fmt.txt" :
					"FilterSetQueryGeneration._generateFilteredDataSelection.CannotFilterNonRelationalTables.fmt.txt";
				MessageFormatter errorMsg = getMessageFormatter(errorCode, args);
				throw new MetadataException(errorMsg);
			}
			FilterSetMember filterSetMember = (FilterSetMember)ds;
			// Filters after the "..." marker go into the post-filter list
			List preFilterList = new ArrayList();
			List postFilterList = null;
			String startOfPostFilters = "...";
			List filterList = preFilterList;
			for (int j = 1; j < dsFilters.length; j++) {
				String filterName = dsFilters[j];
				if (startOfPostFilters.equals(filterName)) {
					postFilterList = new ArrayList();
					filterList = postFilterList;
				}
				else {
					FilterItem filter = (FilterItem)_map.getBusinessItemByID(filterName);
					if (filter == null) {
						Object[] args = {dsFilters[j]};
						MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.InvalidFilterId.fmt.txt", args);
						throw new MetadataException(errorMsg);
					}
					//filter can not be dynamic and based on a DataItem
					List prompts = filter.getPrompts(-1);
					for (Iterator itPrompts = prompts.iterator(); itPrompts.hasNext(); ) {
						Prompt prompt = (Prompt)itPrompts.next();
						PromptDefinitionInterface pd = prompt.getPromptDefinition(); 
						List di = pd.getReferencedResources(DataItem.class, true);
						if (di != null && !di.isEmpty()) {
							throw new MetadataException(
								BaseIntegResourceBundle.getMessageFormatter(
								"FilterSetQueryGeneration._generateFilteredDataSelection." +
					            "DynamicPromptCannotBaseOnDateItem.txt"));
						}
					}
					// Repeating a filter within the same list has no effect.
					if (!filterList.contains(filter)) {
						filterList.add(filter);
					}
				}
			}
			FilterSetRuleItems combinedRuleItems = createRuleItems(fsrContainer, 
					preFilterList, postFilterList);
			filterSet.setFilterSetRuleItems(filterSetMember, combinedRuleItems);
		}
		return filterSet;
	}
	
	/**
	 * Creates a combined FilterSetRuleItems for a filter set member.
	 * 
	 * @param fsrContainer
	 * @param preFilterList
	 * @param postFilterList
	 * @return the combined rule items, or null if both lists are empty
	 * @throws MetadataException
	 */
	FilterSetRuleItems createRuleItems(FilterSetRulesContainer fsrContainer, List preFilterList,
			List postFilterList)
			throws MetadataException {

		FilterSetRuleItems ruleItems = null;

		// pre list
		FilterSetRuleItems preRuleItems = null;
		if (preFilterList != null && preFilterList.size() > 0) {
			preRuleItems = fsrContainer.newFilterSetRuleItems(preFilterList, 
															  false);
		}

		// post list
		FilterSetRuleItems postRuleItems = null;
		if (postFilterList != null && postFilterList.size() > 0) {
			postRuleItems = fsrContainer.newFilterSetRuleItems(postFilterList, 
					false);
			// This flag is what separates the post-filter group from the pre-filter group once
			// both are nested in one combined item.
			postRuleItems.setPostFilters(true);
		}

		if (preRuleItems != null && postRuleItems != null) {
			// we have a pre and post list so combine those lists
			List allList = new ArrayList();
			allList.add(preRuleItems);
			allList.add(postRuleItems);
			ruleItems = fsrContainer.newFilterSetRuleItems(allList, 
														   false);
		}
		else if (preRuleItems != null) {
			// No post list so just use pre list
			ruleItems = preRuleItems;
		}
		else if (postRuleItems != null) {
			// No pre list so just use post list 
			ruleItems = postRuleItems;
		}
		return ruleItems;
		
	}

	private String getPermCondition(ISecurityAdmin iSecAdmin, Any[][] authorizations)
	{
		String pc = "";
		// This returns the column 4 condition of the first row whose column 3 name is "Read",
		// ignoring case, and whose column 2 type is 2. It returns an empty string when no row
		// matches.
		for (int i = 0; i < authorizations.length; i++)
		{
			String permName = authorizations[i][3].extract_string();

			if (permName.equalsIgnoreCase("Read"))
			{
				int permType = authorizations[i][2].extract_long();
				if (permType == 2)
				{
					pc = authorizations[i][4].extract_string();
					return pc;
				}
			}
		}

		return pc;
	}

	// Writes the combined FilterSetRuleItems of a filter set member as text.
	private String printRuleItems(FilterSetRulesContainer fsrContainer, FilterSetMember filterSetMember)
			throws MetadataException
	{
		StringBuilder sBuilder = new StringBuilder("[FSM: ");
		sBuilder.append(filterSetMember.toString()).append("]\n[FSRC: ");
			sBuilder.append(fsrContainer.toString()).append("]\n");

		FilterSetRuleItems combined = fsrContainer.getCombinedFilterSetRuleList(filterSetMember);
		printFilterSetRuleItems((FilterSetRuleItems)combined, "  ", sBuilder);
		
		
		return sBuilder.append("\n").toString();
	}
	
	// Writes a FilterSetRuleItems and its nested items as text.
	@SuppressWarnings("unchecked")
	private void printFilterSetRuleItems(FilterSetRuleItems fsri, 
			String indent, StringBuilder sBuilder) throws MetadataException {

		sBuilder.append(indent).append("[FSRI: ").append(fsri.isPostFilters() ? 
				"isPostList=True,\n": "\n");
		sBuilder.append(indent).append("  items={\n");
		List items = (List)fsri.getList();
		for (Iterator iter = items.iterator(); iter.hasNext(); ) {
			Object item = iter.next();
			if (item instanceof FilterSetRuleItems) {
				// Nested rule items are printed recursively, indented four spaces deeper than
				// their parent.
				printFilterSetRuleItems((FilterSetRuleItems)item, indent + "    ", 
						sBuilder);
			}
			else {
				sBuilder.append(indent).append("    ").append(item != null ? "(" + item.getClass().
						getSimpleName() + ") " : "").append(item);
				sBuilder.append(item instanceof BusinessModelObject ? 
						(" [" + ((BusinessModelObject)item).getID() + "]\n"): "\n");
			}
		}
		sBuilder.append(indent).append("  }").
			append(fsri.isUnionList() ? ", isUnion=True\n" : "\n");
		sBuilder.append(indent).append("]\n");
	}

	private String editCustomProperties(int actions, String[] listToAdd, String[] listToRemove)
			throws MetadataException
	{
		if (_map == null)
		{
			MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
			throw new MetadataException(errorMsg);
		}

		String msgText = null;

		Entity entity = (Entity) _map.getExtendedAttributes();
		boolean emptyList = (entity == null);

		// actions is a bit mask applied in a fixed order: 1 clears, 8 deletes the names in
		// listToRemove, 2 replaces with a new entity built from listToAdd, and 4 adds listToAdd.
		if ((!emptyList) && ((actions & 1) == 1))
		{
			_map.setExtendedAttributes(null);
			emptyList = true;
		}

		if ((actions & 0x8) == 8)
		{
			if (!emptyList) {
				deleteCustomAttributes(entity, listToRemove);
			}
			else {
				// Deleting when there are no attributes, including right after bit 1 has cleared
				// them, only returns a message.
				msgText = "%2z" + getMessage("ProcInfoMaps.NoMapCustomAttributes.txt") + "%n";
			}
		}

		if ((actions & 0x2) == 2)
		{
			Entity entityAttr = newEntity(listToAdd);
			_map.setExtendedAttributes(entityAttr);
		}

		if ((actions & 0x4) == 4)
		{
			Entity entity2 = addCustomAttributes(entity, listToAdd);
			// The map is updated only when addCustomAttributes returns a different entity.
			if (entity2 != entity) {
				_map.setExtendedAttributes(entity2);
			}
		}

		return msgText;
	}

	/**
	 * Adds tables to or removes tables from the required table list of the
	 * current information map.
	 * 
	 * @param actions
	 *            Bit flags determining what to do with the required table
	 *            list: 1 clears the list, 16 uses all tables of the map,
	 *            8 passes the tables to remove to setRequiredTables,
	 *            2 replaces the list with the tables to add, and
	 *            4 passes the tables to add to setRequiredTables.
	 * @param listToAdd
	 *            Data source IDs of the tables to be added.
	 * @param listToRemove
	 *            Data source IDs of the tables to be removed.
	 * 
	 * @return String text that contains warning messages generated, or null.
	 * 
	 * @throws MetadataException
	 *             Thrown when no map is open or a data source ID is invalid.
	 */
	private String editRequiredTables(int actions, String[] listToAdd,
			String[] listToRemove) throws MetadataException {

		// No map been created
		if (_map == null) {
			// Information Map does not exist
			MessageFormatter errorMsg = getMessageFormatter(
					"ProcInfoMaps.MapNotExist.txt");
			throw new MetadataException(errorMsg);
		}

		// Gets the following "add" tables based on the DataSourceID
		ArrayList dsTablesToAdd = null;
		if (listToAdd != null && listToAdd.length > 0) {
			dsTablesToAdd = new ArrayList(listToAdd.length);
			for (int i = 0; i < listToAdd.length; i++) {
				DataSource dsTable = _map.getDataSourceByID(listToAdd[i]);
				// Invalid table ID does not exist in the map
				if (dsTable == null) {
					String[] args = { listToAdd[i] };
					// Table ID does not exist in DataSource
					MessageFormatter message = getMessageFormatter(
							"ProcInfoMaps.InvalidDataSourceId.fmt.txt", args);
					throw new MetadataException(message);
				}
				// Repeated IDs are kept once, so "a,a,b" yields two tables. Every ID is checked
				// before the map is touched, so an unknown ID throws with the map unchanged.
				if (!dsTablesToAdd.contains(dsTable)) {
					dsTablesToAdd.add(dsTable);
				}
			} // end for-loop
		} // end listToAdd if block

		// Gets the following "remove" tables based on the DataSourceID
		ArrayList dsTablesToRemove = null;
		if (listToRemove != null && listToRemove.length > 0) {
			dsTablesToRemove = new ArrayList(listToRemove.length);
			for (int i = 0; i < listToRemove.length; i++) {
				DataSource dsTable = _map.getDataSourceByID(listToRemove[i]);
				if (dsTable == null) {
					String[] args = { listToRemove[i] };
					// Table ID does not exist in DataSource
					MessageFormatter message = getMessageFormatter(
							"ProcInfoMaps.InvalidDataSourceId.fmt.txt", args);
					throw new MetadataException(message);
				}
				if (!dsTablesToRemove.contains(dsTable)) {
					dsTablesToRemove.add(dsTable);
				}
			}
		}

		// Gets the latest RequiredDataSource object. null if it does not exist.
		// The map may hold several RequiredDataSources objects.
		List dataSources = null; // the current required table list

		// gets the last RequiredDataSource
		List rdsList = _map.getObjects(false, RequiredDataSources.class);
		RequiredDataSources requiredDS = null;
		String message = null;

		if (rdsList != null && rdsList.size() > 0) {
			// Only the last RequiredDataSources object is read and updated; any earlier ones are
			// left as they are.
			requiredDS = (RequiredDataSources) rdsList.get(rdsList.size() - 1);
			dataSources = requiredDS.getDataSources();
		}

		// Determines what to do on the existing required list
		if ((actions & 1) == 1) { // remove all tables
			dataSources = null;
		}

		// The steps run in a fixed order: clear (1), all map tables (16), remove (8), replace (2),
		// add (4). Each step sees the result of the steps before it. So 1|16 = 17 ends with every
		// table, and 16|8 = 24 takes the removals out of all tables.
		if ((actions & 0x10) == 16) { // use all tables of the map
			dataSources = _map.getObjects(false, DataSourceTable.class);
		}

		// Only remove listed tables from the original list.
		// If the original is empty, ignore the removing.
		if ((actions & 8) == 8 && dsTablesToRemove != null) {
			// Removal needs an existing list. When there is none, a warning is returned and this
			// step changes nothing.
			if (dataSources == null) {
				Object[] args = { _map.getLabel() };
				
				// Information Map does not contain any RequiredDataSource object
				String warning = "%2z" + BaseIntegResourceBundle
						.getMessageString("ProcInfoMaps.NoRequiredDataSources.fmt.txt",
						args) + "%n";
				message = warning;
			} else {
				dataSources = setRequiredTables(dataSources,
						dsTablesToRemove, 8);
			}
		}

		// Bit 2 overwrites whatever steps 1, 16 and 8 produced. With no tables to add, the list
		// becomes null and the existing rule is removed below.
		if ((actions & 2) == 2) { // add the "add" tables only		
			dataSources = dsTablesToAdd;
		}

		// Add "Add" Tables to the list. The original list can be null.
		if ((actions & 4) == 4 && dsTablesToAdd != null) {
			dataSources = setRequiredTables(dataSources, dsTablesToAdd, 4);
		}

		// Updates or creates new required list. At this point, the latest
		// required list replaces all old ones.
		if (requiredDS == null) {
			// When no rule exists yet, an empty result creates nothing.
			if (dataSources != null && dataSources.size() > 0) {
				// No require list exists
				requiredDS = _map.newRequiredDataSources();
				requiredDS.setDataSources(dataSources);
				_map.addBusinessRule(requiredDS);
			}
		} else {
			// A null or empty result removes the rule instead of storing an empty list.
			if (dataSources != null && dataSources.size() > 0) {
				// updates the required list
				requiredDS.setDataSources(dataSources);
			} else if (dataSources == null || dataSources.size() == 0) {
				// removes the object for an empty list
				_map.removeBusinessRule(requiredDS);
			}
		}

		return message;
	}

	/**
	 * Adds custom attributes to InformationMap, DataItem or Lookup.
	 * 
	 * @param entity
	 *            Entity object to which a new attribute is added. When null, it
	 *            uses a default Entity object.
	 * @param customProperties
	 *            A String array holding the name, data and description of the
	 *            new custom properties. The method operates on every three
	 *            elements as follows:
	 * 
	 *            <ul>
	 *            <li><b><i>Element 1</i></b> Name of the attribute</li>
	 *            <li><b><i>Element 2</i></b> Data of the attribute</li>
	 *            <li><b><i>Element 3</i></b> Description of the attribute</li>
	 *            <li>Every set of three elements is used to construct a new
	 *            attribute.</li>
	 *            </ul>
	 * <p>
	 * <i>Note</i>: If an attribute already exists in the entity, an exception
	 * will be thrown.
	 * 
	 * @return Entity an entity that has new AttributeDescriptors.
	 * 
	 * 	@see com.ralnoro.entities.Entity
	 * 	@see com.ralnoro.entities.AttributeDescriptor
	 */
	private Entity addCustomAttributes(Entity entity, String[] customProperties)
			throws MetadataException {
		// Only complete triples are used: 7 elements give 2 attributes and the seventh is ignored.
		int nAttr = customProperties.length / 3;
		AttributeDescriptor[] attrDesc = new AttributeDescriptor[nAttr];

		// A default one if no data is passed in.
		if (entity == null) {
			entity = new Entity();
		}

		AttributeGroupInterface attGroup = entity.getAttributeGroup();
		// New descriptors are appended after the existing ones, in array order.
		int index = attGroup.count(false);
		for (int i = 0; i < nAttr; i++) {
			// Check if name already exist
			String name = customProperties[i * 3];
			// Attributes added earlier in this call are already in the group when later names are
			// checked. Any that were added before a duplicate is found stay in the group after the
			// exception.
			if (attGroup.containsAttributeDescriptorNamed(name, false)) {
				String[] args = { name };

				// Duplicate custom property name
				MessageFormatter message = getMessageFormatter(
						"ProcInfoMaps.NameNotUnique.fmt.txt", args);
				throw new MetadataException(message);
			}

			attrDesc[i] = new AttributeDescriptor();
			attrDesc[i].setVisible(true);
			attrDesc[i].setType(new AttributeType("String", 12));
			attrDesc[i].setName(customProperties[i * 3]);
			attrDesc[i].setDefault(customProperties[i * 3 + 1]);

			// A null description is stored as an empty string, under _locale.
			String description = customProperties[i * 3 + 2] == null ? "" : customProperties[i * 3 + 2];
			attrDesc[i].setDescription(_locale, description);
			attGroup.addAttributeDescriptor(attrDesc[i], index++);
		}
		return entity;
	}

	/**
	 * Deletes custom attributes from InformationMap, DataItem, or Lookup.
	 * 
	 * @param entity
	 *            Entity object or extended map object for which the custom
	 *            property is to be deleted.
	 * @param customProperties
	 *            A String array holding the name of custom properties to be
	 *            deleted.
	 * 
	 * @throws MetadataException
	 *             Thrown when one or more custom property names are invalid.
	 */
	private void deleteCustomAttributes(Entity entity, String[] customProperties)
			throws MetadataException {

		AttributeGroupInterface attrGroup = entity.getAttributeGroup(); 
		// Removal happens before any check, so names that were found stay removed even when an
		// exception follows.
		String[] deletedProperties = attrGroup.removeAttributeDescriptors(customProperties,true);
		MessageFormatter message = null;
		List undeleted = new ArrayList();
		if (deletedProperties.length == customProperties.length) {
			// all property names deleted
			return;
		}
		// When nothing was removed, one general error is thrown without listing the names.
		if (deletedProperties.length == 0) {
			// no deleted property names
			message = getMessageFormatter(
					"ProcInfoMaps.UndefinedPropertyNames.txt");
			throw new MetadataException(message);
		}

		for (int i=0; i<customProperties.length; i++) {
			String name = customProperties[i];
			// Empty names are never reported as missing.
			if (name.length() == 0) {
				// that's not an error
				continue;
			}
			// linear search of the deleted names
			int j=0;
			for (;j < deletedProperties.length; j++) {
				// The comparison ignores case, so a name removed under different case is not
				// reported.
				if (deletedProperties[j].equalsIgnoreCase(name))
					break;
			}
			if (j == deletedProperties.length) {
				undeleted.add(name);
			}
		}
		// All missing names are reported together in one message, joined by ", ", for example "a,
		// b".
		if (undeleted.size() != 0) {
			String argVal = (String) undeleted.get(0);
			StringBuffer buf = new StringBuffer(argVal);
			for (int i=1; i<undeleted.size(); i++) {				
				buf.append(", ").append(undeleted.get(i));
			}
			String[] args = { buf.toString() };

			// One or more of them are invalid
			message = getMessageFormatter(
					"ProcInfoMaps.PropertyNamesNotFound.fmt.txt", args);
			throw new MetadataException(message);
		}
	}

	/**
	 * Delete one or more lookup matching lookupValues.
	 * 
	 * @param lookupList The lookup list to be modified.
	 * @param valuesList The array of strings representing the values to be deleted.
	 * 
	 * @throws MetadataException
	 *             Thrown when one or more of the values are not in the list.
	 */
	private void deleteLookupValues(LookupList lookupList, String[] valuesList) throws MetadataException {
		List lookupValues = lookupList.getValuesList();
		List undeletedList = new ArrayList();
		// Loops through each specified lookup value
		for (int i=0; i<valuesList.length; i++) {
			String valueToDelete = valuesList[i];
			boolean deleted = false;
			// Loops through each lookup value in the list looking for a matching value
			for (int j=0; j<lookupValues.size(); j++) {
				LookupValue lookupValue = (LookupValue)lookupValues.get(j);
				String unformattedValue = lookupValue.getUnformattedValue();
				// Removes it from list and breaks out of current loop if a match is found
				if (unformattedValue.equals(valueToDelete)) {
					lookupValues.remove(lookupValue);
					deleted = true;
					break;
				}
			}
			// Add to the undeleted lookups list if a matching lookup value is not found in the list
			if (!deleted) {
				undeletedList.add(valueToDelete);
			}
		}
		// setValuesList is reached only when every requested value matched.
		if (undeletedList.size() != 0) {
			String argVal = (String) undeletedList.get(0);
			StringBuffer buf = new StringBuffer(argVal);
			for (int i=1; i<undeletedList.size(); i++) {				
				buf.append(", ").append(undeletedList.get(i));
			}
			String[] args = { buf.toString() };

			// Some of the specified lookup values were not found in the lookups list.
			MessageFormatter message = getMessageFormatter(
					"ProcInfoMaps.LookUpNamesNotFound.fmt.txt", args);
			throw new MetadataException(message);
		}
		lookupList.setValuesList(lookupValues);
	}

	/**
	 * Retrieves the metadata pertaining to given folder path.
	 * 
	 * @param mapPath
	 *            Information Map folder path, with or without the server definition.
	 * 
	 * @param autoCreate
	 *            Flag indicating whether the folder may be created in absence
	 * 
	 * @return FolderInterface which is the metadata corresponding to given folder path.
	 * 
	 * @throws Exception
	 *             Thrown when the path cannot be resolved as a valid folder in
	 *             metadata and cannot be created.
	 * 	@see com.ralnoro.iquery.metadata.MetadataException
     * 
     */
	private FolderInterface getMetadataInterface(String mapPath,
			boolean autoCreate) throws Exception {
		FolderInterface folder = null;

		// Each component in the metadata path begins with a "/"
		mapPath = mapPath.trim();
		int index = mapPath.lastIndexOf("/");
		if (index == mapPath.length() - 1) {
			mapPath = mapPath.substring(0, index); // remove trailing "/"
		}
		
		// If have not been added yet, add the preceding "/"
		if (mapPath.charAt(0) != '/' && !mapPath.startsWith("SBIP://"))
			mapPath = "/" + mapPath;
		
		if (mapPath.charAt(0) == '/')
			mapPath = "SBIP://" + _serverDef + mapPath;
		
		// The "(Folder)" suffix limits the lookup to the Folder public type.
		PathUrl pathUrl = new PathUrl(mapPath + "(Folder)"); // ends with PublicType Folder
		try {
			folder = (FolderInterface) _service.getMetadataInterface(_session, pathUrl);
		} catch (MetadataException me) {
			// check if it is the specific type of error
			if (!autoCreate)
				throw me;
			List reasons = me.getReasons();
			if (reasons.size() <= 0)
				throw me;
			Reason first = (Reason) reasons.get(0);
			// A folder is created only when the first reason has subreason 216 or reason 9. Any
			// other failure, an empty reason list, or autoCreate false rethrows the original
			// exception.
			if (first.getSubReason() != 216 &&
				first.getReason() != 9)
				throw me;
			
			// create the path
			index = mapPath.lastIndexOf("/");
			String folderName = null;
			String subPath = mapPath.substring(0, index);
			folderName = mapPath.substring(index + 1);
			folder = getMetadataInterface(subPath, autoCreate);
			FolderInterface subFolder = folder.makeSubfolder(folderName);
			// Updates the parent so the new subfolder persists before it is returned.
			folder.update();
			return subFolder;
		}
		return folder;
	}

	/**
	 * Retrieves DataItem using a Hierarchy object
	 * 
	 * @param dimensionName name of the Hierarchy's parent dimension (case insensitive).
	 * @param hierarchyName name of the Hierarchy (case insensitive).
	 * @return DataItem using a Hierarchy object.
	 * @throws MetadataException Thrown when dimension or hierarchy does not exist.
	 */
	private DataItem getDataItemFromHierarchy(String dimensionName, String hierarchyName) 
			throws MetadataException {

		DataItem dItem = null;

		// Get cube dimensions
		List dimensions = _cube.getDimensions();

		Dimension thisDimension = null;
		Iterator itDimension = dimensions.iterator();
		while(itDimension.hasNext()) {
			Dimension candidate = (Dimension)itDimension.next();
			String name = candidate.getLabel();
			// The first dimension whose label matches, ignoring case, is used. Later dimensions
			// with the same label are never searched.
			if (dimensionName.equalsIgnoreCase(name)) {
				thisDimension = candidate;
				break;
			}
		}

		// Raise an error if dimension does not exist in cube
		if (thisDimension == null) {

			Object[] args = { dimensionName };

			// s is an invalid dimension name
			MessageFormatter message = getMessageFormatter(
					"ProcInfoMaps.InvalidDimension.fmt.txt", args);
			throw new MetadataException(message);

		}

		// Get list of hierarchies in thisDimension
		List hierarchies = thisDimension.getHierarchies();
		Iterator itHierarchy = hierarchies.iterator();
		while (itHierarchy.hasNext()) {
			Hierarchy thisHierarchy = (Hierarchy)itHierarchy.next();
			String name = thisHierarchy.getLabel();
			// Only hierarchies of the matched dimension are searched. _cube and _map must both be
			// set before this is called.
			if (hierarchyName.equalsIgnoreCase(name)) {

				// Create a DataItem from the matching hierarchy
				dItem = _map.newDataItem(thisHierarchy, _options);
				break;

			}

		}

		// Raise an error if hierarchy does not exist in the given dimension
		if (dItem == null) {

			Object[] args = { dimensionName, hierarchyName };

			// s.s is an invalid hierarchy in dimension s
			MessageFormatter message = getMessageFormatter(
					"ProcInfoMaps.InvalidHierarchy.fmt.txt", args);
			throw new MetadataException(message);

		}

		return dItem;

	}

	/**
	 * Retrieves DataItem using a Measure object
	 * 
	 * @param measureName name of the Measure (case insensitive).
	 * @return DataItem using a Measure object.
	 * @throws MetadataException Thrown when the measure does not exist.
	 */
	private DataItem getDataItemFromMeasure(String measureName) 
			throws MetadataException {

		DataItem dItem = null;

		// Get cube measures
		List measures = _cube.getMeasures();

		Iterator itMeasure = measures.iterator();
		while(itMeasure.hasNext()) {

			Measure thisMeasure = (Measure)itMeasure.next();
			String name = thisMeasure.getLabel();
			// The first measure whose label matches, ignoring case, is used.
			if (measureName.equalsIgnoreCase(name)) {

				// Found a match
				dItem = _map.newDataItem(thisMeasure, _options);
				break;

			}

		}

		// Raise an error if measure does not exist in cube
		if (dItem == null) {

			Object[] args = { measureName };

			// s is an invalid measure name
			MessageFormatter message = getMessageFormatter(
					"ProcInfoMaps.InvalidMeasure.fmt.txt", args);
			throw new MetadataException(message);

		}

		return dItem;		

	}

	/**
	 * Exports the current information map or the named map to a file.
     * 
	 * @param mapName
	 *            The name of the information map to be exported. If it and
	 *            mapPath are null, the current information map is exported.
	 *            If only it is null, the current map name is used.
	 *            
	 * @param mapPath
	 *            The metadata path to an information map. If the
	 *            metadata server definition is omitted, the default server
	 *            definition will be used. If null, the current folder
	 *            will be used.
	 * @param fileName
	 *            The XML file name to store the information map's XML text.
	 * 
	 * 
	 * @throws Exception
	 *             Thrown when the folder path is missing, the map does not
	 *             exist, or the XML text cannot be written.
	 * 
	 * 	@see com.ralnoro.iquery.metadata.MetadataException
	 * 
	 */
	public void exportInformationMap(String mapName, String mapPath, String fileName) 
			throws Exception {

		FolderInterface folder = _folder; // the current folder path
		InformationMap map = null;

		// Export the current information map if the map name and path are null
		if (mapPath == null && mapName == null) {
			// get text of map 
			String XML = PersistenceUtilities.getMapText(_map, 4);

			// write text to file
			exportXML(XML, fileName);
			return;
		}

		// If mapPath is null, then use the current folder.
		// Otherwise, check if the folder path is (or may be pointing to) a different location from
		// the existing one; if so, a connection to that new location needs to be established
		// before retrieving the map. Otherwise, _folder is used.
		if (mapPath == null) {

			// A name without a path is looked up in the current folder, which must exist.
			if (_folder == null) {
				// Information Map path is missing
				MessageFormatter errorMsg = getMessageFormatter(
						"ProcInfoMaps.MapPathMissing.txt");
				throw new MetadataException(errorMsg);
			} else {
				// Retrieves the map at given path
				folder = _folder;
			}

		} else { // mapPath is not null

			// If the map name is null, then use _mapName; otherwise, the passed mapName
			// is used to retrieve an existing map.
			if (mapName == null) {
				// With a path but no name, the current map's name is looked up in that folder.
				mapName = _mapName; // the current map name
			}
			// An empty mapPath keeps the current folder.
			if (mapPath == null || mapPath.length() == 0) {
				;
			} else {
				// Same normalization as getMetadataInterface. Keep both in step so equal paths
				// compare equal with _mapPath.
				mapPath = mapPath.trim();
				int index = mapPath.lastIndexOf("/");
				if (index == mapPath.length() - 1) {
					mapPath = mapPath.substring(0, index); // remove trailing "/"
				}

				// If have not been added yet, add the preceding "/"
				if (mapPath.charAt(0) != '/' && !mapPath.startsWith("SBIP://"))
					mapPath = "/" + mapPath;

				if (mapPath.charAt(0) == '/')
					mapPath = "SBIP://" + _serverDef + mapPath;

				// Retrieves the folder metadata interface
				if (!mapPath.equals(_mapPath) || _folder == null) {
					folder = getMetadataInterface(mapPath, false);
				}
			}
		}

		// Retrieves the existing map
		BriefInformationMap briefMap = (BriefInformationMap) 
		folder.getItemByType(mapName, "BriefInformationMap");

		// Check if information map exists
		if (briefMap != null) {
			// Retrieve extended map object
			map = InformationMapFactory.getInstance()
	        								.newInformationMap(_session, _service, briefMap);

			// Get text of map
			String XML = PersistenceUtilities.getMapText(map, 4);

			// write text to file
			exportXML(XML, fileName);

		} else {

			Object[] args = { mapName };

			//  No information map exists with the name ...
			MessageFormatter errorMsg = getMessageFormatter(
					"ProcInfoMaps.MapNotExist2.fmt.txt", args);
			throw new MetadataException(errorMsg);
		}
	}

	/**
	 * This method exports one or more information maps to an SPK file.
	 * 
	 * @param mapLocations
	 *            An array of information map locations or null. The first
	 *            string of an element is the metadata path of the location.
	 *            If there is only one string specified for an element, then
	 *            this is treated as the path of the single map to export.
	 *            Otherwise the element is passed to getMapsForExport to
	 *            select the maps in that folder. Invalid locations produce
	 *            warnings and are skipped.
	 *            If null, the current map is exported.
	 * @param drops
	 *            Per-location flags passed to getMapsForExport.
	 *            If null, then the current map is exported.
	 * @param spkFileName
	 *            Name of the SAS Package file to be created and into which the information
	 *            maps are written.
	 * @param generateLocalizableProperties
	 *            If true, localizable properties are written for objects that contain
	 *            them.
	 * @param includeDependencies
	 *            If true, objects that the exported maps depend on are included.
	 * @param externalSubstitutionPropFile
	 *            If true, external substitution properties are generated.
	 * @return An array of <code>Object</code> objects containing information on the export:
	 *         <li>[0] is a <code>String</code> object that contains warning
	 *             messages related to export. <code>null</code> if there are no warnings.
	 * @throws Exception
	 *             Thrown when the current map has not been saved, another
	 *             information map is open, or the export fails.
	 * 
	 */
	public Object[] exportToPackage(String[][] mapLocations,
			boolean[] drops, String spkFileName,
			boolean generateLocalizableProperties,
			boolean includeDependencies,
			boolean externalSubstitutionPropFile) 
	throws Exception {

		// Slot 0 accumulates warning text; each new warning is appended to what is already there.
		Object[] retInfo = new Object[1];
		retInfo[0] = null;

		// Creates a promotion service for export
		BatchExporter exporter = new BatchExporter(_session);   		

		// Batch initialization
		exporter.initialize();

		// Sets options			
		exporter.setPackageFileName(spkFileName);
		exporter.setGenerateLocalizableProperties(generateLocalizableProperties);
		exporter.setIncludeDependencies(includeDependencies);
		exporter.setGenerateExternalSubstitutionProperties(externalSubstitutionPropFile);

		// Restrict the search to information map types
		List<String> types = new ArrayList<String>();
		types.add("InformationMap");
		types.add("InformationMap.OLAP");
		types.add("InformationMap.Relational");
		PublicTypeFilter filter = new PublicTypeFilter(types);
		exporter.addSearchFilter(filter);

		int rc = 0;

		// The caller chose to export current map
		if (mapLocations == null && drops == null && _map != null) {
			BriefInformationMap briefMap = _map.getBriefMap();
			String mapName = _map.getLabel();
			if (briefMap == null) {
				// Information map must be saved before performing export
				String[] args = { mapName };
				MessageFormatter errorMsg = getMessageFormatter(
						"ProcInfoMaps.NotSavedForExport.fmt.txt", args);
				throw new MetadataException(errorMsg);
			}	
			// Retrieves the absolute path name of the map
			String absoluteName = getMapAbsolutePathName(briefMap);
			// Set the data path: the map's name
			exporter.setObjectPath(absoluteName);
			rc = exporter.exportPackage();
			// A positive return code becomes a warning, not an exception.
			if (rc > 0) {
				String[] args = {String.valueOf(rc)};
				
				// Failed to export Information Map: rc 
				String warning = "%2z" + BaseIntegResourceBundle
				.getMessageString("ProcInfoMaps.FailedToExport.fmt.txt", args)
				+ "%n";
				retInfo[0] = retInfo[0] == null ? warning
						: (String) retInfo[0] + warning;
			}
			return retInfo;
		}

		// Exporting other locations while a map is open is refused. With both arrays null and no
		// open map, the loop does nothing and no package is written.
		if (mapLocations != null && _map != null) {
			// Another information map is being opened:
			MessageFormatter errorMsg = getMessageFormatter(
					"ProcInfoMaps.AnotherMapOpen.txt");
			throw new MetadataException(errorMsg);
		}

		// A list of information map names(string) to be exported
		List<String> exportList = new ArrayList<String>();

		// Loops through each information map locations
		for (int i = 0; mapLocations != null && i < mapLocations.length; i++) {

			// A null entry ends the scan, so every later location is ignored as well.
			if(mapLocations[i] == null) 
				break;

			String[] mapArray = mapLocations[i];
			String mapPath = mapArray[0];   

			FolderInterface folder = null;

			// Retrieves the folder metadata interface
			try {
				// Each location must resolve as an existing folder. A bad path only adds a warning
				// and moves to the next location.
				folder = getMetadataInterface(mapPath, false);
			} catch (Exception e) {

				String[] args = { mapPath };

				// Information Map Folder path is invalid
				String warning = "%2z" + BaseIntegResourceBundle
				.getMessageString("ProcInfoMaps.InvalidFolder.fmt.txt",
						args)
						+ "%n";
				retInfo[0] = retInfo[0] == null ? warning
						: (String) retInfo[0] + warning;
				continue; // cannot proceed without a folder
			}
			// A one-string entry is added exactly as given, without the normalization applied for
			// the folder lookup above.
			if (mapArray.length == 1) { // a single path names the map itself

				// add the path to exportList as given
				exportList.add(mapArray[0]);
			} else {
				// drops is indexed in step with mapLocations, so it needs an entry for every
				// multi-string location.
				Object[] retInfo2 = getMapsForExport(mapArray, drops[i], folder);
				if (retInfo2[0] != null) {
					String warning = (String) retInfo2[0];
					retInfo[0] = retInfo[0] == null ? warning
							: (String) retInfo[0] + warning;
				}
				List mapList = (List) retInfo2[1];
				// A null map list adds its own warning. Warnings already returned by the same call
				// are kept as well.
				if (mapList == null) {
					String[] args = { mapPath };
					// no maps associated with the folder path
					String warning = "%2z"
						+ BaseIntegResourceBundle
						.getMessageString(
								"ProcInfoMaps.MapMissing.fmt.txt",
								args) + "%n";
					retInfo[0] = retInfo[0] == null ? warning
							: (String) retInfo[0] + warning;
				} else {
					Iterator iterator = mapList.iterator();
					while (iterator.hasNext()) {
						OMRBriefInformationMap briefInfoMap = 
							(OMRBriefInformationMap)iterator.next();

						// Retrieves the absolute path name of the map
						String absoluteName = getMapAbsolutePathName(briefInfoMap);

						// Add the map name to the list
						exportList.add(absoluteName);
					}
				}
			}
		}

		// When no map was collected, nothing is exported, but the warnings gathered so far are
		// still returned.
		if (exportList == null || exportList.size() == 0) {
			return retInfo;
		}
		else {
			String[] objectPaths = (String[])((List)exportList).toArray(new String[exportList.size()]);   
			// Set the data path: an array of information map names
			exporter.setObjectPaths(objectPaths);
			rc = exporter.exportPackage();
			if (rc > 0) {
				String[] args = {String.valueOf(rc)};

				// Failed to export Information Map: rc 
				String warning = "%2z" + BaseIntegResourceBundle
				.getMessageString("ProcInfoMaps.FailedToExport.fmt.txt", args)
				+ "%n";
				retInfo[0] = retInfo[0] == null ? warning
						: (String) retInfo[0] + warning;
			}
			return retInfo;
		}    				
	}

	/**
	 * This method imports one or more information maps from an SPK file into a given folder. 
	 * 
	 * @param stringParms
	 *            Input string parameters. 
	 *            <li>[0] The name of the SAS Package file containing the information maps to be imported.
	 *            <li>[1] The target folder into which the information maps are to be imported.
	 *            <li>[2] The property file for external substitutions.
	 *            <li>[3] The directory for the localizable properties, or null.
	 * @param booleanParms
	 *            Input boolean parameters. 
	 *            <li>[0] <code>true</code> to apply substitutions; <code>false</code> otherwise.
	 *            <li>[1] <code>true</code> to localize; <code>false</code> otherwise.
	 *            <li>[2] <code>true</code> to include security; <code>false</code> otherwise.
	 *            <li>[3] <code>true</code> to localize for all locales; <code>false</code> otherwise.
	 *            <li>[4] Preserve paths; currently not used.
	 * @param importType
	 *            The import type. 0 creates only; any other value replaces.
	 * 
	 * @return An array of <code>Object</code> objects containing information on the import:
	 *         <br>[0] is a <code>String</code> object that contains warning
	 *             messages related to import. <code>null</code> if there are no warnings.
	 * 
	 * @throws Exception
	 *             Thrown when the import cannot be performed.
	 * 
	 */
	public Object[] importFromPackage(String[] stringParms, boolean[] booleanParms, int importType) 
							throws Exception {

		// stringParms needs at least four entries and booleanParms five. Fewer entries throw
		// ArrayIndexOutOfBoundsException before any import work starts.
		String spkFileName = stringParms[0];
		String targetFolder = stringParms[1];
		String subPropFileName = stringParms[2];
		String directory = stringParms[3];

		boolean setApplySubs = booleanParms[0];
		boolean setLocalize = booleanParms[1];
		boolean includeSecurity = booleanParms[2];
		boolean multiLocale = booleanParms[3];
		boolean preservePaths = booleanParms[4];

		Object[] retInfo = new Object[1];
		retInfo[0] = null;

		int rc=0;

		// Creates a promotion service for import
		BatchImporter importer = new BatchImporter(_session);
		importer.initialize();
		importer.setTargetFolder(targetFolder);
		importer.setPackageFileName(spkFileName);
		importer.setApplySubstitutions(setApplySubs, subPropFileName);		
		// Security is set only when requested; otherwise the importer keeps its own setting.
		if (includeSecurity) {
			importer.setIncludeSecurity(includeSecurity);
		}

		// Restrict the import to information map types
		List<String> types = new ArrayList<String>();
		types.add("InformationMap");
		types.add("InformationMap.OLAP");
		types.add("InformationMap.Relational");
		importer.setFilteredTypes(types);

		// Any nonzero importType is passed on as 1; zero leaves the importer's type as it is.
		if (importType != 0) {
			importer.setImportType(1);
		}

		// If the localize boolean is set, then checks against non-null directory
		if (setLocalize) {
			// A null directory falls back to the localize call without a directory.
			if(directory != null) {
				importer.setLocalize(setLocalize, directory);
			} else {
				importer.setLocalize(setLocalize);
			}
		}

		// If true, localize for all locales                
		if (multiLocale) { 
			importer.setLocalizeForAllLocales(setLocalize);
		}

		rc = importer.importPackage();
		// A positive return code is reported in the returned warning text, not thrown.
		if (rc > 0) {
			String[] args = {String.valueOf(rc)};
			// Failed to export Information Map: rc 
			String warning = "%2z" + BaseIntegResourceBundle
			.getMessageString("ProcInfoMaps.FailedToExport.fmt.txt", args)
			+ "%n";
			retInfo[0] = retInfo[0] == null ? warning
					: (String) retInfo[0] + warning;
		}
		return retInfo;   			
	}

	/**
	 * Closes the current InformationMap object before a new InformationMap is opened or created.
	 * An audit record is logged when the map exists in the current folder.
	 */
	public void closeCurrentMap() {

		if (_map != null) {	
			// --- perform logging ---
			try {
				String mapName = _map.getLabel();
				String folderPath = "\"N/A\"";
				String objID = null;
				boolean logRecord = false;
				// An audit record is written only when a map with this label exists in the current
				// folder. An unsaved map is closed without one.
				if (mapName != null && _folder != null
						&& "BriefInformationMap" != null) {
					BriefInformationMap briefMap = (BriefInformationMap) 
							_folder.getItemByType(mapName, "BriefInformationMap");
					if(briefMap != null) {
						folderPath = _folder.getPath();
						if (folderPath != null)	{
							// The path is quoted and given a leading "/" when it lacks one:
							// Maps/Sales becomes "/Maps/Sales" with the quotes.
							folderPath = "\"" + (folderPath.indexOf("/") == 0 ? 
									folderPath : ("/" + folderPath)) + "\"";
						}
						objID = briefMap.getReposId();
						if (objID == null) { 
							objID = "\"N/A\"";
						}
						mapName = "\"" + mapName + "\"";
						logRecord = true;
					}
				} 
				if (logRecord) {
					// Save MDC entries
					MDC.put("actionID", 14);
					MDC.put("action", "Close"); 
					MDC.put("actionType", "Map");
					MDC.put("sessionID", _session.getEntityKey());
					MDC.put("user", _session.getUserContext().getResolvedUserId()); 					
					MDC.put("transID", objID); 
					MDC.put("folder", folderPath);
					MDC.put("map", mapName); 				
					// The record's content is carried by the MDC values set above; the message
					// itself is empty.
					_auditLogger.info("");
				}
			} catch (RemoteException e) {
				// ignore exceptions encountered when trying to do logging
			} catch (ServiceException e) {
				// ignore exceptions encountered when trying to do logging
			} 
			// Only RemoteException and ServiceException from logging are swallowed, so disposal
			// still follows them.
			_map.dispose();
			_map = null;
			// The replace flag is reset so it does not carry over to the next map.
			_autoReplaceMap = false;
		}
	}

  // ================================================================================
  // XML export and import helpers
  // ================================================================================
  private void exportXML(String xml, String file) throws Exception
  {
    // Writes UTF-8 and overwrites any existing file of that name.
    FileOutputStream fos = new FileOutputStream(file);
    Writer out = 
      new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
    out.write(xml);
    out.close();
  }
  
  private String importXML(String file) throws Exception
  {
    String input;
    StringBuffer xmlBuf = null;
    
    // Reads UTF-8. readLine drops the line terminators, so the lines are joined with a line
    // feed between them.
    FileInputStream fis = new FileInputStream(file);
    BufferedReader in = 
      new BufferedReader (new InputStreamReader(fis, "UTF-8"));
    
    input = in.readLine();
    while (input != null) {
      if (xmlBuf == null) 
        xmlBuf = new StringBuffer(input);
      else
        xmlBuf.append('\n').append(input);
      input = in.readLine();
    }
    in.close();
    return (xmlBuf == null) ? "" : xmlBuf.toString();
  }
  
  // ================================================================================
  // Moving business items and folders
  // ================================================================================
  public String[] moveBusinessItems(String[] idList, String newLocation, boolean isFilter,
                                    boolean createMapFolder) 
    throws MetadataException
  {
    if (_map == null) {
      MessageFormatter errorMsg = 
        getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
      throw new MetadataException(errorMsg);
    }
    
    String[] retInfo = new String[] {null};
    Class itemClass = isFilter ? FilterItem.class : DataItem.class;
    
    // Every identifier is checked before anything moves, so one bad identifier moves no items at
    // all. The error lists all the bad identifiers, not just the first.
    List invalidIDs = validateIdentifiers(idList, itemClass);
    if (invalidIDs != null) {
      String messageID = isFilter ? "ProcInfoMaps.InvalidFilterIds.fmt.txt" : 
                                    "ProcInfoMaps.InvalidDataItemIds.fmt.txt";
      MessageFormatter errorMsg = 
        getMessageFormatter(messageID, 
                            new Object[] {new ArrayMessageFormatter(1, invalidIDs.toArray())});
      throw new MetadataException(errorMsg);
    }
    
    // Each move can add its own duplicate-name warning. The warnings are appended in input order.
    for (int i=0; i<idList.length; i++) {
       String identifier = idList[i];
       BusinessItem bItem = _map.getBusinessItemByID(identifier);
       String warning = moveBItem(identifier, bItem, newLocation, itemClass, createMapFolder);
       if (warning != null) {
         if (retInfo[0] == null) 
           retInfo[0] = warning;
         else
           retInfo[0] += warning;
       }
    }
    return retInfo;
  }
  
  public String[] moveBusinessItem(String identifier, String newLocation, boolean isFilter,
                                   boolean createMapFolder) 
    throws MetadataException
  {
    if (_map == null) {
      MessageFormatter errorMsg = 
        getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
      throw new MetadataException(errorMsg);
    }
    Class itemClass = isFilter ? FilterItem.class : DataItem.class;
    BusinessItem bItem = _map.getBusinessItemByID(identifier);
    // The item must exist and must also be the requested kind. A data item identifier passed with
    // isFilter set is rejected.
    if (bItem == null || !itemClass.isInstance(bItem)) {
      String[] args = new String[] {identifier};
      String messageID = isFilter ? "ProcInfoMaps.InvalidFilterId.fmt.txt" : 
                                    "ProcInfoMaps.InvalidDataItemId.fmt.txt";
      MessageFormatter message = getMessageFormatter(messageID, args);
      throw new MetadataException(message);
    }
      
    String[] retInfo = new String[] {null};
    retInfo[0] = moveBItem(identifier, bItem, newLocation, itemClass, createMapFolder);
    return retInfo;
  }
  
  public String[] moveFolder(String identifier, String location, String newLocation, 
                             boolean createMapFolder)
    throws MetadataException
  {
    if (_map == null) {
      MessageFormatter errorMsg = 
        getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
      throw new MetadataException(errorMsg);
    }
    String[] retInfo = new String[] {null};
    MapFolder parentFolder = getMapFolder(location, false);
    MapFolder folder = parentFolder.getSubfolder(identifier);
    if (folder == null) {
      Object[] args = new Object[] {identifier};
      MessageFormatter message = getMessageFormatter("ProcInfoMaps.InvalidFolderId.fmt.txt", args);
      throw new MetadataException(message);
    }
    // A null newLocation leaves the folder where it is, and no warning is produced.
    if (newLocation != null) {
      MapFolder newParent = getMapFolder(newLocation, createMapFolder);
      // Moving into the folder's current parent is a no-op. The label clash check below would
      // otherwise always find the folder itself.
      if (newParent != parentFolder) {
        String folderName = folder.getLabel();
        // Folder labels must be unique within the target parent, so the move is refused rather
        // than creating a clash.
        if (newParent.getSubfolder(folderName) != null) {
          Object[] args = new Object[] {folderName};
          MessageFormatter message = getMessageFormatter("ProcInfoMaps.DuplicateFolderName.fmt.txt", args);
          throw new MetadataException(message);
        }
        folder.moveTo(newParent);
      }
      if (countOfFolderName(newParent, identifier) > 1) {
      }
      // Warns, without failing, when the original parent still holds more than one subfolder named
      // identifier.
      if (countOfFolderName(parentFolder, identifier) > 1) {
        String[] args = new String[] {identifier, parentFolder.getDisplayPath()};        
        retInfo[0] = "%2z" + 
          BaseIntegResourceBundle.getMessageString("ProcInfoMaps.DupFolderName.fmt.txt", args) +
          "%n";
      }
    }
    return retInfo;
  }
  
  private String moveBItem(String identifier, BusinessItem bItem, String newLocation, 
                           Class itemClass, boolean createMapFolder) 
    throws MetadataException
  {
    String warning = null;
    if (newLocation != null) {
      MapFolder mapFolder = getMapFolder(newLocation, createMapFolder);
      MapFolder oldMapFolder = _map.getMapFolderContaining(bItem);
      // Same folder means nothing to move and no warning.
      if (mapFolder == oldMapFolder) return warning;
      // The item is detached before it is added, so it is never in two folders at once.
      oldMapFolder.removeBusinessItem(bItem);
      mapFolder.addBusinessItem(bItem);
      String name = bItem.getLabel();
      // Runs after the move, so the moved item is itself among the matches. This is why
      // checkDuplicateName treats only a count above one as a duplicate.
      warning = checkDuplicateName(identifier, name, itemClass, mapFolder);
    }
    return warning;
  }

  // ================================================================================
  // Adding identity properties
  // ================================================================================
  public String[] addIdentityProperty(String identityType, String imid) 
    throws Exception
  {
    String[] retInfo = new String[] {null};
    int rc = 0;
    if (_map == null) {
      MessageFormatter errorMsg = 
        getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
      throw new MetadataException(errorMsg);
    }
    
    // valueOf is case-sensitive and throws IllegalArgumentException for any name that is not a
    // constant.
    SASIdentityProperty identityEnum = SASIdentityProperty.toEnum(identityType);
    String key = null;
    // _ALL_ has no case, so key stays null. A null key makes addIdentityPropertiesBasedOnKey
    // handle every identity-driven prompt definition.
    switch (identityEnum) {
    case EXTERNAL_IDENTITY :
      key = "SAS.ExternalIdentity";
      break;
    case IDENTITY_GROUP_NAME :
      key = "SAS.IdentityGroupName";
      break;
    case IDENTITY_GROUPS :
      key = "SAS.IdentityGroups";
      break;
    case IDENTITY_NAME :
      key = "SAS.IdentityName";
      break;
    case PERSON_NAME :
      key = "SAS.PersonName";
      break;
    case USERID :
      key = "SAS.Userid";
      break;
    }
    
    String message = addIdentityPropertiesBasedOnKey(key, imid);
    // retInfo[0] is always null at this point, so this stores message as it is.
    retInfo[0] = ((retInfo[0] == null) ? message : retInfo[0] + message);
    return retInfo;
  }
  
  private enum SASIdentityProperty {
    _ALL_,
    EXTERNAL_IDENTITY,
    IDENTITY_GROUP_NAME,
    IDENTITY_GROUPS,
    IDENTITY_NAME,
    PERSON_NAME,
    USERID
    ;
    private static SASIdentityProperty toEnum(String str) {
      return SASIdentityProperty.valueOf(str);
    }
  }
  private List getSASIdentityDrivenPrompts() throws Exception
  {
    if (_SASIdentityPromptDefs == null) {
      ServerInterface serverInt = null;
      List allServers = _session.getUserContext().getServers();
      // With no servers, a null server is passed on to the lookup.
      if (allServers.size() > 0) {
        serverInt = (ServerInterface)allServers.get(0);
      }
      LoggerFactoryInterface factory = new ServicesLogFactory();
      _SASIdentityPromptDefs = IQUeryUtil.getIdentityDrivenPrompts((MetadataServerInterface)serverInt,
                                                                   factory);
    }
    return _SASIdentityPromptDefs;
  }

  private String addIdentityPropertiesBasedOnKey(String key, String imid) throws Exception
  {
    String warning = null;
    Map identityPromptsMap = null;
    // Existing identity prompts are keyed by their definition. A definition already used in the
    // map is reported as a duplicate, not added again.
    List identityPromptList = _map.getIdentityDrivenPropertyPrompts();
    if (identityPromptList.size() != 0) {
      identityPromptsMap = new HashMap();
      Iterator iter = identityPromptList.iterator();
      while (iter.hasNext()) {
        Prompt prompt = (Prompt)iter.next();
        PromptDefinitionInterface pd = prompt.getPromptDefinition();
        identityPromptsMap.put(pd, prompt.getIntraModelID());
      }
    }
    
    List promptDefinitions = getSASIdentityDrivenPrompts();
    Iterator promptIter = promptDefinitions.iterator();
    while (promptIter.hasNext()) {
      PromptDefinitionInterface pd = 
        (PromptDefinitionInterface)promptIter.next();
      // A null key matches every definition. Otherwise the prompt name is compared ignoring case.
      if (key == null || pd.getPromptName().equalsIgnoreCase(key)) {
        if ((identityPromptsMap == null) || 
            (identityPromptsMap.size() == 0) ||
            (!identityPromptsMap.containsKey(pd))) {
          // create a new prompt based on the prompt definition
          Prompt newPrompt = _map.newPrompt();
          newPrompt.setPromptDefinition(pd);
          newPrompt.setLabel(pd.getPromptName());
          if (imid != null) {
            // With a key, the given imid is used exactly as supplied. The method returns right
            // after adding the first matching prompt, with no message.
            if (key != null){
              validateImid(imid);
              newPrompt.setIntraModelID(imid);
              _map.addBusinessItem(newPrompt);
              return warning;
            } else {
              // With no key, several prompts may be created, so each gets a generated ID based on
              // imid instead of imid itself.
              String imid2 = _map.generateIntraModelID(imid);
              newPrompt.setIntraModelID(imid2);
            }
          }
          String[] args = new String[] {pd.getPromptName(),
                                        newPrompt.getIntraModelID()};
          String message = "%3z" + 
            BaseIntegResourceBundle.getMessageString("ProcInfoMaps.NewIdentityProperty.fmt.txt",
                                                     args) + "%n";
          warning = ((warning == null) ? message : warning + message);
          _map.addBusinessItem(newPrompt);
        } else {
          String[] args = new String[] {pd.getPromptName(),
                                        (String)identityPromptsMap.get(pd)};
          String message = "%2z" + 
            BaseIntegResourceBundle.getMessageString("ProcInfoMaps.DupIdentityProperty.fmt.txt",
                                                     args) + "%n";
          warning = ((warning == null) ? message : warning + message);
        }
      }
    }
    return warning;
  }
  
  // ================================================================================
  // General purpose methods
  // ================================================================================
  private String deleteOneBItem(BusinessItem item, int objectType, boolean cascadeDelete) 
    throws MetadataException
  {
    String message = null;
    List<BusinessItem> dependentItems = _map.getObjectsBasedOn(item, BusinessItem.class);
    // Without cascade, an item that others are based on is left in place, and only a warning comes
    // back. With cascade, the item is removed anyway, and this method does not touch the
    // dependents.
    if (!cascadeDelete && dependentItems.size() > 0) {
      Object[] args = new Object[] {objectType, item.getIntraModelID()};
      message = "%2z" + 
        BaseIntegResourceBundle.getMessageString("ProcInfoMaps.BMOinUse.fmt.txt", args) + "%n";
      return message;
    }
    // If it is part of a map folder, remove from the map folder.
    MapFolder folder = _map.getMapFolderContaining(item);
    // Taken out of its folder before it is removed from the map.
    if (folder != null) 
      folder.removeBusinessItem(item);
    _map.removeBusinessItem(item);
    return message;
  }
  
  private List validateIdentifiers(String[] idList, Class itemClass) 
    throws MetadataException
  {
    // Returns null, not an empty list, when every identifier is valid. Callers test for null.
    List invalidIdList = null;
    
    for (int i=0; i<idList.length; i++) {
      String identifier = idList[i];
      BusinessItem bItem = _map.getBusinessItemByID(identifier);
      if (bItem == null || !itemClass.isInstance(bItem)) {
        if (invalidIdList == null) {
          invalidIdList = new ArrayList();
        }
        // Quoted so that the message shows each identifier inside double quotes.
        invalidIdList.add("\"" + identifier + "\"");
      }
    }
    return invalidIdList;
  }
  
  /**
   * Label match ignores case. Returns null when no item matches.
   */
  private List getSameNameItems(String name, Class itemClass, MapFolder mapFolder)
  {
    List result = null;
    List items = mapFolder.getItems(itemClass);
    Iterator iterator = items.iterator();
    while (iterator.hasNext()) {
      BusinessItem item = (BusinessItem)iterator.next();
      if (name.equalsIgnoreCase(item.getLabel())) {
        if ( result == null) result = new ArrayList();
        result.add(item);
      }
    }
    return result;
  }
  
  private String checkDuplicateName(String imid, String name, Class itemClass, MapFolder mapFolder) 
  {
    String warning = null;
    List items = getSameNameItems(name, itemClass, mapFolder);
    if (items.size() > 1) {
      String folderPath = mapFolder.getDisplayPath();
      String[] args = new String[] {imid, name, folderPath};
      String msgId = (itemClass == FilterItem.class) ?
                     "ProcInfoMaps.DupFilterName.fmt.txt" : 
                     "ProcInfoMaps.DupDataItemName.fmt.txt";
      warning = "%2z" + BaseIntegResourceBundle.getMessageString(msgId, args) + "%n";
    }
    return warning;
  }
  
  private StringBuffer checkDupNamesInFolders(MapFolder folder, StringBuffer warnings)
  {
    // Post-order: subfolder warnings come before the warnings of their parent folder.
    List subFolderList = folder.getSubfolders();
    Iterator iterator = subFolderList.iterator();
    while (iterator.hasNext()) {
      MapFolder subFolder = (MapFolder)iterator.next();
      warnings = checkDupNamesInFolders(subFolder, warnings);
    }
    warnings = getDupNamesInFolder(folder, warnings);
    return warnings;
  }
  
  private StringBuffer getDupNamesInFolder(MapFolder folder, StringBuffer warnings)
  {
    Map itemMap = new HashMap();
    List itemsList = folder.getItems(RootDataItem.class);
    String folderPath = folder.getDisplayPath();
    Iterator iterator = itemsList.iterator();
    while (iterator.hasNext()) {
      BusinessItem item = (BusinessItem)iterator.next();
      String name = item.getLabel();
      // Names are upper-cased, so "Sales" and "SALES" clash. The warning names the second and any
      // later item, not the first one seen.
      if (itemMap.put(name.toUpperCase(), name) != null) { 
        // the item with the same name already exists in the folder
        String[] args = new String[] {item.getIntraModelID(), name, folderPath};
        String message = "%2z" + 
          BaseIntegResourceBundle.getMessageString("ProcInfoMaps.DupDataItemName.fmt.txt", args) +
          "%n";
        if (warnings == null)
          warnings = new StringBuffer(message);
        else 
          warnings.append(message);
      }
    }
    // Data items and filters are checked separately, so a data item and a filter may share a name
    // without a warning.
    itemMap.clear();
    itemsList = folder.getItems(FilterItem.class);
    iterator = itemsList.iterator();
    while (iterator.hasNext()) {
      BusinessItem item = (BusinessItem)iterator.next();
      String name = item.getLabel();
      if (itemMap.put(name.toUpperCase(), name) != null) { 
        // the item with the same name already exists in the folder
        String[] args = new String[] {item.getIntraModelID(), name, folderPath};
        String message = "%2z" + 
          BaseIntegResourceBundle.getMessageString("ProcInfoMaps.DupFilterName.fmt.txt", args) +
          "%n";
        if (warnings == null)
          warnings = new StringBuffer(message);
        else 
          warnings.append(message);
      }
    }
    itemMap.clear();
    List foldersList = folder.getSubfolders();
    // A folder with exactly one subfolder cannot have a clash, so that case is skipped.
    if (foldersList != null && foldersList.size() != 1) {
      iterator = foldersList.iterator();
      while (iterator.hasNext()) {
        MapFolder subfolder = (MapFolder)iterator.next();
        String name = subfolder.getLabel();
        if (itemMap.put(name.toUpperCase(), name) != null) {
          String[] args = new String[] {name, folderPath};
          String message = "%2z" + 
            BaseIntegResourceBundle.getMessageString("ProcInfoMaps.DupFolderName.fmt.txt", args) +
            "%n";
          if (warnings == null)
            warnings = new StringBuffer(message);
          else
            warnings.append(message);
        }
      }
    }
    return warnings;
  }
  private void setAggFunctionsMap()
  {
    // Built once per instance. Keys are upper-case and values hold the canonical spelling, so a
    // lookup of "countdistinct" after upper-casing gives "CountDistinct".
    if (_AggFunctionsMap != null) return;
    
    _AggFunctionsMap = new HashMap();
    _AggFunctionsMap.put("Avg".toUpperCase(), "Avg");
    _AggFunctionsMap.put("AvgDistinct".toUpperCase(), "AvgDistinct");
    _AggFunctionsMap.put("Count".toUpperCase(), "Count");
    _AggFunctionsMap.put("CountDistinct".toUpperCase(), "CountDistinct");
    _AggFunctionsMap.put("CountPlusNMISS".toUpperCase(), "CountPlusNMISS");
    _AggFunctionsMap.put("CountPlusNMISSDistinct".toUpperCase(), "CountPlusNMISSDistinct");
    _AggFunctionsMap.put("CSS".toUpperCase(), "CSS");
    _AggFunctionsMap.put("CSSDistinct".toUpperCase(), "CSSDistinct");
    _AggFunctionsMap.put("CV".toUpperCase(), "CV");
    _AggFunctionsMap.put("CVDistinct".toUpperCase(), "CVDistinct");
    _AggFunctionsMap.put("Freq".toUpperCase(), "Freq");
    _AggFunctionsMap.put("FreqDistinct".toUpperCase(), "FreqDistinct");
    _AggFunctionsMap.put("InternalAggregation".toUpperCase(), "InternalAggregation");
    _AggFunctionsMap.put("InternalAggregationAdditive".toUpperCase(), "InternalAggregationAdditive");
    _AggFunctionsMap.put("Max".toUpperCase(), "Max");
    _AggFunctionsMap.put("MaxDistinct".toUpperCase(), "MaxDistinct");
    _AggFunctionsMap.put("Mean".toUpperCase(), "Mean");
    _AggFunctionsMap.put("MeanDistinct".toUpperCase(), "MeanDistinct");
    _AggFunctionsMap.put("Min".toUpperCase(), "Min");
    _AggFunctionsMap.put("MinDistinct".toUpperCase(), "MinDistinct");
    _AggFunctionsMap.put("N".toUpperCase(), "N");
    _AggFunctionsMap.put("NDistinct".toUpperCase(), "NDistinct");
    _AggFunctionsMap.put("NMISS".toUpperCase(), "NMISS");
    _AggFunctionsMap.put("NMISSDistinct".toUpperCase(), "NMISSDistinct");
    _AggFunctionsMap.put("PRT".toUpperCase(), "PRT");
    _AggFunctionsMap.put("PRTDistinct".toUpperCase(), "PRTDistinct");
    _AggFunctionsMap.put("Range".toUpperCase(), "Range");
    _AggFunctionsMap.put("RangeDistinct".toUpperCase(), "RangeDistinct");
    _AggFunctionsMap.put("STD".toUpperCase(), "STD");
    _AggFunctionsMap.put("STDDistinct".toUpperCase(), "STDDistinct");
    _AggFunctionsMap.put("STDERR".toUpperCase(), "STDERR");
    _AggFunctionsMap.put("STDERRDistinct".toUpperCase(), "STDERRDistinct");
    _AggFunctionsMap.put("Sum".toUpperCase(), "Sum");
    _AggFunctionsMap.put("SumDistinct".toUpperCase(), "SumDistinct");
    _AggFunctionsMap.put("T".toUpperCase(), "T");
    _AggFunctionsMap.put("TDistinct".toUpperCase(), "TDistinct");
    _AggFunctionsMap.put("USS".toUpperCase(), "USS");
    _AggFunctionsMap.put("USSDistinct".toUpperCase(), "USSDistinct");
    // The key comes from "VAR", but the value is spelled "Var".
    _AggFunctionsMap.put("VAR".toUpperCase(), "Var");
    _AggFunctionsMap.put("VarDistinct".toUpperCase(), "VarDistinct");
  }

  private Object[] setMap(String mapName, String description,
                          boolean[] booleanParms, int actionOnCustomProperties, 
                          String[] customProperties, String[] propertiesToDelete) 
    throws Exception
  {
    // booleanParms must hold at least five entries, in this order.
    boolean initCap = booleanParms[0];
    boolean replaceUnderscores = booleanParms[1];
    boolean useLabels = booleanParms[2];
    boolean createTargetFolder = booleanParms[3];
    boolean noVerify = booleanParms[4];
    if (description != null) _map.setDescription(description);
    MapFolder rootFolder = _map.getRootMapFolder();
    rootFolder.setLabel(mapName);
    setAggFunctionsMap();
    // Replaced on each call, so options from an earlier call do not carry over.
    _options = new Properties();
    setBooleanOptions(initCap, replaceUnderscores, useLabels, createTargetFolder, noVerify, _MLS_Id);
    Object[] retInfo = new Object[] {null, null, null};
    StringBuffer warnings = null;
    // Duplicate-name warnings are gathered before custom properties change, so they come first in
    // retInfo[0].
    warnings = checkDupNamesInFolders(_map.getRootMapFolder(), warnings);
    retInfo[0] = (warnings == null) ? null : warnings.toString(); 
    
    Entity entity = (Entity)_map.getExtendedAttributes();
    boolean emptyList = (entity == null);
    // actionOnCustomProperties is a bit set. 1 deletes all, 8 deletes named ones, 2 replaces with
    // a new set, and 4 adds. They are applied in the order 1, 8, 2, 4.
    if (!emptyList && ((actionOnCustomProperties & 1) == 1)) { // delete all CP
      _map.setExtendedAttributes(null);
      emptyList = true;
    }
    // After bit 1, emptyList is true, so bit 8 reports that there are no custom attributes instead
    // of deleting.
    if (((actionOnCustomProperties & 8) == 8)) {  // delete specific CP
      if (!emptyList) {
        deleteCustomAttributes(entity, propertiesToDelete);
      } else {
        String message = "%2z" + 
          getMessage("ProcInfoMaps.NoMapCustomAttributes.txt") + "%n";
        retInfo[0] = ((retInfo[0] == null) ? message : retInfo[0] + message);
      }
    }
    if (((actionOnCustomProperties & 2) == 2)) { // new
      Entity entityAttr = newEntity(customProperties);
      _map.setExtendedAttributes(entityAttr);
    }
    // Works on the entity read at the start, not on one set by bit 2. The result is stored only
    // when it is a different object.
    if (((actionOnCustomProperties & 4) == 4)) { // add
      Entity entity2 = addCustomAttributes(entity, customProperties);
      if (entity2 != entity) _map.setExtendedAttributes(entity2);
    }
    // retInfo holds warnings, the map, then "TABLE" or "CUBE". The last entry stays null when
    // there is no data source.
    retInfo[1] = _map;
    if (_hasDataSource) {
      if (_isRelational)
        retInfo[2] =  "TABLE";
      else
        retInfo[2] = "CUBE";
    }
    
    return retInfo;
  }

    ////////////////////////////////////////////////////////////////////////
    /**
     * Checks for valid or usable format. Makes sure that both the format
     * and the data type are correct when seen together.
     * @param dataItem  the dataItem object being checked
     * @param format    the format to be applied to the dataItem
     * @param isUserSpecifiedFormat if true, then the user specified the format;
     * if false, then we generated it on the fly (using the user-specified format
     * for the rounding rule).
     * @return boolean  true if the format is valid, false if it's not
     */
    private boolean isValidFormat(DataItem dataItem, String format,
                                  boolean isUserSpecifiedFormat) {

        // The data item's own check must pass first. A format that cannot be parsed is also
        // rejected.
        if (!dataItem.isValidFormat(format)) {
            return false;
        }

        SASFormatAttributes formatAttr;

        try {
            formatAttr = SASFormatDescriptionUtil.getFormatAttributes(format);
        }
        catch (SASFormatException e) {
            return false;
        }

        SASFormatCategory formatCategory = formatAttr.getType();
        int exprType = dataItem.getExpressionType();

        // This check comes before the switch, so user-defined formats are accepted for every
        // expression type, including types the switch rejects.
        if (formatCategory == SASFormatCategory.USER_DEFINED_CATEGORY) {
            return true; // everything works with "user defined" formats
        }
        switch(exprType) {
        case 3:     // -> character formats only
            if (formatCategory != SASFormatCategory.CHARACTER_CATEGORY) {
                return false;
            }
            break;
        case 2:     // -> numeric, currency conversion or date/datetime formats;
            // A user-specified format may be date/time, numeric or currency conversion. A
            // generated format must be numeric.
            if (isUserSpecifiedFormat) {    // user-specified format
                if (formatCategory != SASFormatCategory.DATE_TIME_CATEGORY &&
                    formatCategory != SASFormatCategory.NUMERIC_CATEGORY &&
                    formatCategory != SASFormatCategory.CURRENCY_CONVERSION_CATEGORY) {
                    return false;
                }
            }
            else if (formatCategory != SASFormatCategory.NUMERIC_CATEGORY) {
                return false;
            }
            break;
        case 4:
        case 5:
        case 6:     // -> date/datetime/numeric or currency conversion formats;
            // A user-specified format may be date/time, numeric or currency conversion. A
            // generated format must be date/time.
            if (isUserSpecifiedFormat) {    // user-specified format
                if (formatCategory != SASFormatCategory.DATE_TIME_CATEGORY &&
                    formatCategory != SASFormatCategory.NUMERIC_CATEGORY &&
                    formatCategory != SASFormatCategory.CURRENCY_CONVERSION_CATEGORY) {
                    return false;
                }
            }
            else if (formatCategory != SASFormatCategory.DATE_TIME_CATEGORY) {
                return false;
            }
            break;
        // Any other expression type rejects every format that is not user-defined.
        default:
            return false;
        }
        return true;
    }

    ////////////////////////////////////////////////////////////////////////
    /**
     * Copies all of the explicit permissions from one object to another.
     * Nothing is copied when both objects are equal or share the same
     * repository id. Existing explicit permissions on the target are
     * cleared first.
     *
     * This method Updates all changes into the metadata repository
     * (by calling updateMetadataAll on the tarObj)
     *
     * @param srcObj        the MetadataInterface object containing explicit
     *                      permissions to copy from.
     * @param tarObj        the MetadataInterface object to copy explicit
     *                      permissions to.
     * @return true if the target's permissions were changed
     */
    private boolean copyAllExplicitPermissions(MetadataInterface srcObj,
                                               MetadataInterface tarObj) throws Exception {
        // The same object, or an object with the same repository id, returns before anything is
        // cleared, so an object is never stripped of its own permissions by copying onto itself.
        if (srcObj.equals(tarObj)) {
            return false;
        }
        if (srcObj.getReposId().equalsIgnoreCase(tarObj.getReposId())) {
            return false;
        }

        // Clearing is written to the repository on its own, before the source and target checks
        // below run. If a check throws, the target stays cleared. From here on, the result is true
        // if anything was cleared, even if nothing is copied.
        boolean bChanged = clearExplicitPermissions(tarObj);

        Random aceRand = new Random();

        Object srcJomaObj = srcObj.getRepositoryEntity();
        if (!(srcJomaObj instanceof Root)) {
            throw new IllegalArgumentException();
        }
        Root srcRoot = (Root) srcJomaObj;

        Object tarJomaObj = tarObj.getRepositoryEntity();
        if (!(tarJomaObj instanceof Root)) {
            throw new IllegalArgumentException();
        }
        Root tarRoot = (Root) tarJomaObj;

        MdObjectStore jomaStore = (MdObjectStore) tarRoot.getObjectStore();
        String repositoryID = tarRoot.getRepositoryID();
        MdFactory factory = jomaStore.getFactory();

        AssociationList srcACList = srcRoot.getAccessControls(true);
        int numSrcAC = srcACList.size();
        // With no source access controls, the target is left cleared, and the result reflects only
        // the clearing.
        if (numSrcAC == 0) {
            return bChanged;
        }

        AssociationList tarACList = tarRoot.getAccessControls(true);
        int numTarAC = tarACList.size();
        // Clearing removes only entries and templates, so any other access control left on the
        // target makes this throw.
        if (numTarAC != 0) {
            throw new IllegalArgumentException();
        }

        boolean bCopied = false;

        // Copy entries from the source to the target
        Iterator srcACIter = srcACList.iterator();
        while (srcACIter.hasNext()) {
            Object aclObj = srcACIter.next();
            if (aclObj instanceof AccessControlEntry) {
                AccessControlEntry srcACEObj = (AccessControlEntry) aclObj;
                AssociationList srcIdList = srcACEObj.getIdentities(true);
                AssociationList srcPermList = srcACEObj.getPermissions(true);
                PermissionCondition srcPermCond = null;
                AssociationList srcPermCondList = srcACEObj.getAssociatedConditions(true);
                // Only the first associated condition is copied; any further conditions on the
                // source entry are not carried over.
                if (srcPermCondList.size() > 0) {
                    srcPermCond = (PermissionCondition) srcPermCondList.get(0);
                }
                // Entries with no identities or no permissions are not copied at all.
                if ((srcIdList.size() == 0) || (srcPermList.size() == 0)) {
                    continue;
                }
                // Each copied entry gets a new name made of the prefix and a random 64-bit value
                // in hex. For example, nextLong() returning 255 gives "ProcINFOMAPS-ff", and a
                // negative value gives 16 hex digits.
                String suffix = Long.toHexString(aceRand.nextLong());
                AccessControlEntry tarACEObj =
                      (AccessControlEntry) factory.createComplexMetadataObject(
                          jomaStore, "ProcINFOMAPS-" + suffix,
                          "AccessControlEntry", repositoryID);
                // The description records the origin as "<-name[desc]" of the source object.
                tarACEObj.setDesc("<-" + srcACEObj.getName() + "[" + srcACEObj.getDesc() + "]");
                // Copy the Identities and Permissions
                Iterator srcIdsIter = srcIdList.iterator();
                while (srcIdsIter.hasNext()) {
                    Identity identity = (Identity) srcIdsIter.next();
                    // The identities and permissions are the source's own objects, linked to the
                    // new entry rather than recreated.
                    tarACEObj.getIdentities().add(identity);
                }
                Iterator srcPermsIterator = srcPermList.iterator();
                while (srcPermsIterator.hasNext()) {
                    Permission permission = (Permission) srcPermsIterator.next();
                    tarACEObj.getPermissions().add(permission);
                }
                if (srcPermCond != null) {
                    // The new condition shares its entry's name suffix, and only its text is
                    // carried over.
                    PermissionCondition tarPermCond =
                            (PermissionCondition) factory.createComplexMetadataObject(
                                jomaStore, "ProcINFOMAPS-" + suffix,
                                "PermissionCondition", repositoryID);
                    tarPermCond.setDesc("<-" + srcPermCond.getName() + "[" + srcPermCond.getDesc() + "]");
                    tarPermCond.setText(srcPermCond.getText());
                    tarACEObj.setAssociatedCondition(tarPermCond);
                }
                tarACList.add(tarACEObj);
                bCopied = true;
                continue;
            } // instanceof AccessControlEntry

            if (aclObj instanceof AccessControlTemplate) {
                AccessControlTemplate srcACTObj = (AccessControlTemplate) aclObj;
                // Templates are shared objects, so the same template is linked to the target
                // rather than duplicated.
                tarACList.add(srcACTObj); // add to list, but do not make a copy
                bCopied = true;
                continue;
            } // instanceof AccessControlTemplate
        } // for each srcACEObj
        // Update a properly formed metadata object list to the metadata repository
        if (bCopied) {
            tarRoot.updateMetadataAll();
            bChanged = true;
        }
        return bChanged;
    }

    /**
     * Clears all of the explicit permissions from one object.
     * Access control entries are deleted; access control templates are
     * only removed from the object's list.
     *
     * This method Updates all changes into the metadata repository
     * (by calling updateMetadataAll on the tarObj)
     *
     * @param tarObj        the MetadataInterface object whose explicit
     *                      permissions are cleared.
     * @return true if the permissions were cleared, false if none were found.
     * @exception Exception if any problem occurs.
     */
    private boolean clearExplicitPermissions(MetadataInterface tarObj)
            throws Exception {
        Object jomaObjx = tarObj.getRepositoryEntity();
        if (!(jomaObjx instanceof Root)) {
            throw new IllegalArgumentException();
        }
        Root jomaObj = (Root) jomaObjx;

        // With no access controls, nothing is updated and false is returned.
        AssociationList acList = jomaObj.getAccessControls(true);
        int numAC = acList.size();

        if (numAC == 0) {
            return false;
        }

        boolean bChanged = false;

        Iterator acIter = acList.iterator();
        while (acIter.hasNext()) {
            Object acObj = acIter.next();
            if (acObj instanceof AccessControlEntry) {
                AccessControlEntry aclObj = (AccessControlEntry) acObj;
                // Removal goes through the iterator so the list can change while it is being
                // walked. The entry is then deleted from the repository.
                acIter.remove();
                aclObj.delete();;
                bChanged = true;
                continue;
            } // instanceof AccessControlEntry

            if (acObj instanceof AccessControlTemplate) {
                // Templates may be used by other objects, so they are only detached here, never
                // deleted.
                acIter.remove(); // removed from the list only, not deleted
                bChanged = true;
                continue;
            } // instanceof AccessControlTemplate
        } // for each acObj

        // Updates all changes into the metadata repository
        if (bChanged) {
            jomaObj.updateMetadataAll();
        }
        return bChanged;
    }


    ///////////////////////////////////////////////////////////////////////////////////
    /** This method sets the current required tables on the information map.
     * The last RequiredDataSources rule of the map is updated with the
     * tables in dsTableList according to the actionID (8 removes the tables,
     * 4 adds the tables that are not yet present). If the resulting list
     * is empty, the RequiredDataSources rule is removed from the map.
     */
    private void setRequiredTables(List dsTableList, int actionID)
            throws MetadataException {

        List rdsList = _map.getObjects(false, RequiredDataSources.class);
        List dataSources = null;
        RequiredDataSources requiredDS = null;
        // Only the last rule is read and updated; earlier rules in the list are ignored.
        if (rdsList != null && rdsList.size() > 0) {
             // get the last one in the list, all others should have been removed
            requiredDS = (RequiredDataSources) rdsList.get(rdsList.size() - 1);
            dataSources = requiredDS.getDataSources();
        }

        // A null result leaves the map untouched. This happens when removing from a map without a
        // rule, or for an action other than 8 or 4 with no rule.
        dataSources = setRequiredTables(dataSources, dsTableList, actionID);

        if (dataSources != null) {
            // When no tables remain, the existing rule is removed and no new rule is created.
            if (dataSources.size() == 0) {
                if (requiredDS != null) {
                    // remove the rule from the map
                    _map.removeBusinessRule(requiredDS);
                }
            } else {
                if (null == requiredDS) {
                    // A rule is created only when at least one table remains.
                    requiredDS = _map.newRequiredDataSources();
                }
                requiredDS.setDataSources(dataSources);
                // register the object (or in this case, verify and refresh)
                 _map.addBusinessRule(requiredDS);
            }
        }
    }

    private List setRequiredTables(List dataSources, List dsTableList, int action)
            throws MetadataException {

        // Any action other than 8 or 4 returns the list unchanged.
        if (action == 8) {          // remove the given tables
            if (dataSources != null && dataSources.size() > 0) {
                dataSources.removeAll(dsTableList);
            }
        } else if (action == 4) {   // add the given tables not yet present
            if (dataSources != null && dataSources.size() > 0) {
                if (dsTableList.size() > 0) {
                    Iterator it = dsTableList.iterator();
                    while (it.hasNext()) {
                        Object obj = it.next();
                        // Tables already present are skipped, so adding the same table twice keeps
                        // one entry.
                        if (!dataSources.contains(obj)) {
                            dataSources.add(obj);
                        }
                    }
                }
            } else {
                // With no existing tables, the caller's list object itself is returned, not a
                // copy. An empty caller list therefore leads to the rule being removed.
                dataSources = dsTableList;
            }
        }

        return dataSources;
    }

    ///////////////////////////////////////////////////////////////////////////////
    /** Set the value of boolean options.
     *
     * @param initCap whether the first letter of each word is changed to
     *               uppercase
     * @param replaceUnderscores  whether the underscore character is replaced
     *                                     with the space character
     * @param useLabels whether the table and column labels are used when
     *            metadata objects are created
     * @param createNew       whether the target folder is to be created
     * @param noVerify        whether verification is skipped
     * @param MLS_Id     value of the MLS_ID option
     */
    private void setBooleanOptions(boolean initCap,
                                   boolean replaceUnderscores,
                                   boolean useLabels,
                                   boolean createNew,
                                   boolean noVerify,
                                   boolean MLS_Id) {

        // Every option key is always written, as the strings "1" or "0".
        String trueVal = "1";
        String falseVal = "0";

        if (initCap) {
            _options.setProperty("INIT_CAP", trueVal);
        } else {
            _options.setProperty("INIT_CAP", falseVal);
        }
        if (replaceUnderscores) {
            _options.setProperty("REPLACE_UNDERSCORES", trueVal);
        } else {
            _options.setProperty("REPLACE_UNDERSCORES", falseVal);
        }
        if (useLabels) {
            _options.setProperty("USE_LABELS", trueVal);
        } else {
            _options.setProperty("USE_LABELS", falseVal);
        }
        if (MLS_Id) {
            _options.setProperty("MLS_ID", trueVal);
        } else {
            _options.setProperty("MLS_ID", falseVal);
        }

        // These two flags are kept in fields and are not stored in the options.
        _createTargetFolder = createNew;
        _noVerify = noVerify;
    }

    private String getMapAbsolutePathName(BriefInformationMap briefMap)
            throws Exception { // NOSONAR: Exception type

        // A null map gives a null path rather than an exception.
        if (briefMap == null) {
            return null;
        }

        PathUrl url = briefMap.getPathUrl();
        String absoluteName = url.getAbsolutePath();
        return absoluteName;
    }

    // -------- Methods for Import
    // -------- and Export of Language Specific Properties


    /**
     * Attempts to load the localized property file, using the given Locale,
     * searching for:
     *    for incoming locale['xx', 'YY']
     *        "prefix_xx_YY.locprop" file else
     *        "prefix_xx.locprop" file
     *    for a locale without language
     *        "prefix.locprop" file
     * then throws a MetadataException if no localized properties file
     * could be found.
     *
     * @param locale  the Locale object to be searched for.
     * @param parentDirectory the File object of the directory to search
     *                for locprop files.
     * @param prefix  the String prefix to be searched for.
     */
    private
    SectionedPropertyMap loadLocalizedProperties(Locale locale,
                                    File parentDirectory,
                                    String prefix
                                    ) throws MetadataException {

        List propFiles = new ArrayList();
        String propFilename;
        File propFile;
        // For prefix "map" and locale fr_CA, "map_fr_CA.locprop" is tried and then
        // "map_fr.locprop". A locale with a language never falls back to "map.locprop". A locale
        // without a language tries only "map.locprop", even if it has a country.
        if (locale.getLanguage().length() > 0) {
            if (locale.getCountry().length() > 0) {
                propFilename = prefix + "_" +
                           locale.getLanguage() + "_" +
                           locale.getCountry() +
                           ".locprop";
                File propFile1 = new File(parentDirectory, propFilename);
                propFiles.add(propFile1);
            }
            propFilename = prefix + "_" +
                            locale.getLanguage() +
                            ".locprop";
            File propFile1 = new File(parentDirectory, propFilename);
            propFiles.add(propFile1);
        } else {
            propFilename = prefix + ".locprop";
            propFile = new File(parentDirectory, propFilename);
            propFiles.add(propFile);
        }

        Reader rdr = null;
        SectionedPropertyMap localizedPropertyMap = null;
        Iterator iter = propFiles.iterator();
        // Candidates are tried from most to least specific, and the first that opens and loads
        // wins. Any failure, missing or unreadable, moves on to the next candidate.
        while (iter.hasNext()) {
            propFile = (File) iter.next();
            try {
              rdr = new InputStreamReader(
                    new FileInputStream(propFile),
                    Charset.forName("US-ASCII"));
              localizedPropertyMap = new SectionedPropertyMap();
              localizedPropertyMap.load(rdr);
              rdr.close();
              break;
            } catch (Exception e) {
              localizedPropertyMap = null;
              if (rdr != null) {
                try {
                  rdr.close();
                } catch (Exception ce) {
                  // nothing more to release
                }
                rdr = null;
              }
              continue;
            }
        } // while (iter.hasNext());

        // The error names the last candidate tried: the language-only name, or the prefix-only
        // name.
        if (localizedPropertyMap == null) {
            String[] args = new String[2];
            args[0] = propFilename;    // <Property File Name>
            args[1] = parentDirectory.getAbsolutePath(); // <Directory Path>
            MessageFormatter message =
                getMessageFormatter("ProcInfoMaps.NoImportFile.fmt.txt", args);

            throw new MetadataException(message);
        }

        return localizedPropertyMap;
    }

    /**
     * Gets the local properties file to write or read the localized properties.
     * A relative name is taken from the working directory, and
     * ".locprop" is appended unless the name already ends with it.
     *
     * @param locPropFileName the file name or the name including the path
     *                        where the localized properties file is to be
     *                        written.
     * @param toExport       not used.
     */
    private File getLocPropFile(String locPropFileName, boolean toExport) {

        StringBuilder sb = new StringBuilder();

        sb.append(locPropFileName);
        // Only ".locprop" and ".LOCPROP" count as the extension. A mixed-case ".LocProp" gets
        // ".locprop" appended again.
        if (!locPropFileName.endsWith(".locprop") //$NON-NLS-1$
                               && !locPropFileName.endsWith(".locprop".toUpperCase()) //$NON-NLS-1$
                        ) {
            sb.append(".locprop"); //$NON-NLS-1$
        }

        return new File(sb.toString()).getAbsoluteFile();
    }

    /**
     * Writes the sections to the local properties file.
     *
     * @param sections   the sections that contain the localized text
     * @param locPropFileName the name of the localized properties file to be
     *                   written.
     */
    private void writeToLocPropFile(SectionedPropertyList sections,
                                    String locPropFileName)
                                     throws Exception { // NOSONAR: Exception type

        File locPropFile = getLocPropFile(locPropFileName, true);
        // An existing file at this path is overwritten.
        OutputStream os = new FileOutputStream(locPropFile);
        // Written as US-ASCII so loadLocalizedProperties reads it back with the same charset.
        sections.save(os, Charset.forName("US-ASCII"));
        os.close();

    }


    // -------- Utility Methods --------
    /**
     * This function is used to handle the '%' special scenario in properties format.
     *
     * @param s the string with % to be handled
     */
    private String percentSignHandling(String s) {
        char percentSign = '%';
        // Each '%' is doubled. "a%b" becomes "a%%b", and "%%" becomes "%%%%".
        int index = s.indexOf(percentSign, 0);

        // If string contains no %, get original string
        if (index == -1) {
            return s;
        }

        StringBuffer printableString = new StringBuffer();
        int beginIndex = 0;
        // Double the % signs if any by using the StringBuffer
        while (index > -1 && index < s.length()) {
            // The index moves past the '%' so that the copied slice ends with it and the next
            // search starts after it.
            index++;
            printableString.append(s.substring(beginIndex, index));
            printableString.append(percentSign);
            beginIndex = index;
            index = s.indexOf(percentSign, beginIndex);
        }
        printableString.append(s.substring(beginIndex));

        return printableString.toString();
    }


    ///////////////////////////////////////////////////////////////////////////
    // Get messages with no arguments from the resource bundle.
    protected static String getMessage(String key) {
        return (BaseIntegResourceBundle.getStringResource(key));
    }

    // Get messages with arguments from the resource bundle.
    protected static String getMessage(String key, Object[] args) {
        return (BaseIntegResourceBundle.getMessageString(key, args));
    }

    // Get messages with no arguments from the resource bundle.
    protected static MessageFormatter getMessageFormatter(String key) {
        return (BaseIntegResourceBundle.getMessageFormatter(key));
    }

    // Get messages with arguments from the resource bundle.
    protected static MessageFormatter getMessageFormatter(String key,
            Object[] args) {
        return (BaseIntegResourceBundle.getMessageFormatter(key, args));
    }
}

package com.ralnoro.iquery.baseinteg;
import com.ralnoro.iquery.dataservices.DataServicesException;
import com.ralnoro.iquery.dataservices.IQDataServices;
import com.ralnoro.iquery.dataservices.IQDataServicesFactory;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.AssociationRule;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.InformationMapFactory;
import com.ralnoro.iquery.metadata.business.MapFolder;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.RootDataItem;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatException;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.report.config.MetadataSourceDef;
import com.ralnoro.report.config.StartPFS;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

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
    private String _mapName;
    
    /**
     * Metadata service description (metadata server and repository)
     */
    private String _serverDef;
    
    /**
     * The repository path to the folder containing the map
     */
    private String _mapPath = "/";
    
    /**
     * Folder containing the map
     */
    private FolderInterface _folder;
    
    /**
     * The information map
     */
    private InformationMap _map = null;
    
    /**
     * Indicates if the map is a relational map
     */
    private boolean _isRelational;

    /**
     * Options used when creating data items
     */
    private Properties _options;

    /**
     * Create target folder
     */
    private boolean _createTargetFolder = false;
    
    private boolean _MLS_Id = false;
    
    /**
     * Indicates if the map has a data source
     */
    private boolean _hasDataSource;
    
    private boolean _noVerify = false;
    
    /**
     * Indicates if an existing information map is being updated
     */
    private boolean _updateMap = false;
    
    /**
     * Replace an information map
     */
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
    private Locale _locale = null;
    
    /**
     * Cube
     */
    private DataSourceCube _cube = null;
    
    /**
     * Map used for aggregate function overrides
     */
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
    private static final String[] JOIN_TYPES = {"NONE", "INNER", "LEFT", "RIGHT", "FULL"};
    /**
     * Indexed by the cardinality codes NOT_SET to UNKNOWN, so NOT_SET maps to the empty string and
     * MANY_TO_ONE (3) to "MANY_TO_ONE".
     */
    private static final String[] CARDINALITY = {"", "ONE_TO_ONE", "ONE_TO_MANY", "MANY_TO_ONE", "MANY_TO_MANY", "UNKNOWN"};
    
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
}

package com.ralnoro.iquery.baseinteg;
import com.ralnoro.iquery.dataservices.IQDataServices;
import com.ralnoro.iquery.dataservices.IQDataServicesFactory;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.AssociationRule;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.InformationMapFactory;
import com.ralnoro.iquery.metadata.business.MapFolder;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.util.IOMServerUtils;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.report.config.MetadataSourceDef;
import com.ralnoro.report.config.StartPFS;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.session.SessionContextInterface;
import java.rmi.RemoteException;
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

	private SessionContextInterface _session;
	private IntelligentQueryMetadataServiceInterface _service;
	private String  _mapName; //The name of the IMap
	/**
	 * Set only by the constructor that takes connection parameters, to the repository name with a
	 * leading slash.
	 */
	private String  _customRepos = null;
	private ServerInterface _server;

	/**
	 * This is the repository root until a map path is set.
	 */
	private String _mapPath = SLASH; //The location of the IMap in the repository
	private FolderInterface _folder; //The folder in the repository where the IMap resides
	private InformationMap _map = null; //This is the Java InformationMap Object
	private boolean _isRelational; //indicates map contains relational data sources only
	private Properties _options; //To input the optional parameters
	private boolean _createTargetFolder = false;
	private boolean _MLS_Id = false; // use MLS_Id and MLS priority attributes if true
	private boolean _hasDataSource;
	private boolean _noVerify = false;
	private boolean _updateMap = false; // true if CHANGEMAP is used
	private boolean _autoReplaceMap = false; // true if REPLACE is specified in NEWMAP
	private boolean _drillThrough = true ;
	private ServerProperties _serverProperties = null;
	private IQDataServices _dataServices = null;
	private MetadataSourceDef _srcDef = null;
	private DataSourceCube _cube = null;
	private Map<String, String> _AggFunctionsMap = null;

	private static final String SBIP = "SBIP://";
	public  static final String SLASH = "/";	
	private static final String _mapNotExistMsg = "ProcInfoMaps.MapNotExist.txt"; //Error messages
	private static final String _invalidFolderMsg = "ProcInfoMaps.InvalidFolder.fmt.txt";
	private static final String _briefIMapText = "BriefInformationMap";
	static private final String _folderType = "(Folder)";

	// Format codes for MVA message
	private static final String _MVA_WarningFormatCode = "%2z";
	/**
	 * Warning text is framed as _MVA_WarningFormatCode + message + _MVA_NewLineFormatCode, so
	 * several messages can be joined into one returned string.
	 */
	private static final String _MVA_NoteFormatCode = "%3z";
	private static final String _MVA_NewLineFormatCode = "%n";

	private static final String LOCALIZABLE_FILE_EXTENSION = ".locprop";

	/**
	 * Names by position for JOIN_TYPE_NONE through JOIN_TYPE_FULL (0 to 4).
	 */
	private static final String[] JOIN_TYPES = { "NONE" , "INNER" , "LEFT" , "RIGHT" , "FULL" };
	/**
	 * Names by position for the participation constants NOT_SET through UNKNOWN (0 to 5). NOT_SET
	 * maps to an empty string.
	 */
	private static final String[] CARDINALITY = { "" , "ONE_TO_ONE" , "ONE_TO_MANY" , "MANY_TO_ONE" , "MANY_TO_MANY" , "UNKNOWN" };
	private static List<?> _SASIdentityPromptDefs = null;

	private static final String YES_VAL = "YES";
	private static final String NO_VAL = "NO";
	private static final String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss" ;

	/**
	 * Orders BriefInformationMap objects by name, ignoring case. A null sorts before any non-null
	 * value, and two nulls compare equal. If getName or the cast throws, the exception is only
	 * logged and the pair counts as equal (0), so a sort carries on rather than failing.
	 */
	static final Comparator MAPNAME_COMPARATOR =
		new Comparator() {
		public int compare(Object o1, Object o2)
		{
			int result = 0;
			if (o1 == null){
				if (o2 == null){
					result = 0;
				}
				else {
					result = -1;
				}
			}
			else {
				if (o2 == null){
					result =1;
				}
				else {
					try {
						String o1string = ((BriefInformationMap)o1).getName();
						String o2string = ((BriefInformationMap)o2).getName();
						result = o1string.compareToIgnoreCase(o2string);
					} catch (Exception e) {
						_infoLogger.info("RemoteException from ProcInfoMaps:Comparator:Compare:getName");
					}

				}
			}
			return result;
		}
	};

	// Constants for JOIN types
	public static final int JOIN_TYPE_NONE       = 0;
	public static final int JOIN_TYPE_INNER      = 1;
	public static final int JOIN_TYPE_LEFT       = 2;
	public static final int JOIN_TYPE_RIGHT      = 3;
	public static final int JOIN_TYPE_FULL       = 4;
	public static final int JOIN_TYPE_CROSS      = 5;

	// Constants for Relation types
	public static final int RELATION_TYPE_NONE   = 0;
	public static final int RELATION_TYPE_AND	 = 1;
	public static final int RELATION_TYPE_OR     = 2;

	// Constants for Custom Property actions
	public static final int DEFAULT_PROPERTY     = 0;
	public static final int SET_PROPERTY         = 1;
	public static final int RESET_PROPERTY       = 2;

	// Constants for object types to list
	public static final int LIST_DEFAULT		 = 0;
	public static final int LIST_DATAITEMS       = 1;
	public static final int LIST_FILTERS		 = 2;
	public static final int LIST_DATASOURCES	 = 4;
	public static final int LIST_RELATIONSHIPS	 = 5;

	// Constants for participation
	public static final int NOT_SET              = 0;
	public static final int ONE_TO_ONE           = 1;
	public static final int ONE_TO_MANY          = 2;
	public static final int MANY_TO_ONE          = 3;
	public static final int MANY_TO_MANY		 = 4;
	public static final int UNKNOWN              = 5;

	// Constants for function and list actions
	public static final int SELECT_ALL_FUNCTIONS = 1;
	public static final int REPLACE_FUNCTIONS    = 2;
	public static final int ADD_FUNCTIONS        = 4;
	public static final int REMOVE_FUNCTIONS     = 8;
	public static final int CLEAR_LIST           = 1;
	public static final int REPLACE_LIST         = 2;
	public static final int ADD_TO_LIST          = 4;
	public static final int REMOVE_LIST          = 8;
	public static final int SELECT_ALL_TABLES    = 16;

	// constants to indicate ACL type
	public static final int GRANT                = 1;
	public static final int DENY                 = 2;
	public static final int REMOVE               = 3;

	// constants to indicate permissions
	public static final int READMETADATA         = 0;
	public static final int WRITEMETADATA        = 1;
	public static final int READ                 = 2;

	public static final String SQ = "\"";
	/**
	 * NA carries its own quotes. It fills audit MDC fields whose value is not known yet.
	 */
	public static final String NA = "\"N/A\"";
	public static final String LOGON = "Logon";
	public static final String LOGOFF = "Logoff";
	public static final String SUCCESS = "Success";
	public static final String FAILED  = "Failed";

	private static final Logger _infoLogger = Logger.getLogger(ProcInfoMaps.class);
	private static final Logger _auditLogger = Logger.getLogger("com.ralnoro.iquery.audit");

	/**
	 * These IDs are written to the MDC "actionID" key of audit entries.
	 */
	private static final int KEYACTIONS_DELETE_ID = 5;
	private static final int KEYACTIONS_LOGONSUCCESS_ID = 0;
	private static final int KEYACTIONS_LOGONFAILED_ID = 1;
	private static final int KEYACTIONS_LOGOFF_ID = 2;
	private static final int KEYACTIONS_CLOSE_ID = 14;

	private static final int SINGLE_SELECTION = 1;
	private static final int MULTIPLE_SELECTION = 2;
	private static final int MULTIPLE_ORDERED_SELECTION = 3;

	private Locale _computationalLocale = null;

	/**
	* Returns an instance of ProcInfoMaps with a session context object.
	* @param session which is a SessionContextInterface object
	* @param reposName which is the SAS metadata repository name
	* @throws Exception
	*/

	public ProcInfoMaps(SessionContextInterface session, String reposName) throws Exception {
	
		_session = session;
		// Reuses the caller's session and the authentication server of its user context. No
		// connection is opened and no audit entry is written.
		_service =  IntelligentQueryMetadataServiceFactory.newService();
		_dataServices = IQDataServicesFactory.newService();
		_server = session.getUserContext().getAuthServer();
	}
	
	
	/**
	 * Returns an instance of ProcInfoMaps with array of strings containing the connection information: .
	 * 
	 * @param stringParms [0] - host
	 *             [1] - port
	 *             [2] - reposName
	 *             [3] - user
	 *             [4] - password
	 *             [5] - authDomain
	 *             [6] - sasLocale
	 *             [7] - securityPackage
	 *             [8] - securityPackageList
	 *             [9] - spn
	 * @param sspiEnabled - flag to indicate whether this is an SSPI connection.
	 * @throws Exception
	 */
	public ProcInfoMaps(String[] stringParms, boolean sspiEnabled) throws Exception {
		// The array must hold at least ten entries in the order listed above. A shorter array
		// throws ArrayIndexOutOfBoundsException before any connection is tried. Null is allowed
		// for the SSPI entries.
		this(stringParms[0],stringParms[1],stringParms[2],stringParms[3],stringParms[4],
			 stringParms[5],stringParms[6],stringParms[7],stringParms[8],stringParms[9],
			 sspiEnabled);
	}
	
	/**
	 * (Private) Helper constructor to create ProcInfoMaps with connection parms..
	 * 
	 * @param host           - name of the metadata server to connect to
	 * @param port           - port number on which the metadata server is listening
	 * @param reposName      - name of the metadata repository to connect to
	 * @param user           - user to connect to the server as
	 * @param pwd            - password of the user
	 * @param authDomain     - authentication domain associated with user and pwd
	 * @param SasLocale      - which is the SAS locale code. 
	 * @param securityPackage - security package to use for an SSPI connection, or null
	 * @param securityPackageList - list of security packages for an SSPI connection, or null
	 * @param spn - which is the service principal name for an SSPI connection, or null
	 * @param sspiEnabled - flag to indicate whether this is an SSPI connection.
	 * @throws Exception
	 */
	private ProcInfoMaps(String host, String port,
			String reposName, String user, String pwd, String authDomain,
			String SasLocale, String securityPackage, String securityPackageList, String spn, boolean sspiEnabled)
			throws Exception {

		_infoLogger.info("ProcInfoMaps beings to make a connection.");

		// Convert Locale from SAS code to java code
		Locale locale = IOMServerUtils.ConvertSASLocaleToJavaLocale(SasLocale);
		// If the SAS locale code does not convert (null), the computational locale is left as it
		// was.
		if (locale != null) {
			setComputationalLocale(locale);
		}

		String component = StartPFS.getDefaultSoftwareComponentName();
		// Only null falls back to "DefaultAuth". An empty string is passed on as it is.
		if (authDomain == null)
			authDomain = "DefaultAuth";

		// Set MLS_Id flag based on the setting of the property
		String MLS_IdOption = System.getProperty("ProcInfoMaps.MLS_ID");
		if (MLS_IdOption != null && MLS_IdOption.equalsIgnoreCase("YES")) {
			_MLS_Id = true;
		}

		// Set up Metadata Source with connection info
		_srcDef = StartPFS.getMetadataSourceDef(host, port, null, authDomain);

		// The connection is always asked to be held open. The SSPI entries are added only for an
		// SSPI connection, and each one only when its value is non-null.
		Map<String, String> properties = new HashMap<String, String>();
		String key = "holdopenconnection";
		String value = "true";
		properties.put(key, value);

		if (sspiEnabled) {
			properties.put("idpropagation", "sspi");
			if (securityPackage != null) 
				properties.put("securityPackage", securityPackage);
			if (securityPackageList != null)
				properties.put("securityPackageList", securityPackageList);
			if (spn != null)
				properties.put("sspispn", spn);		
		}
		
		// Open the connection
		MDC.put("action", LOGON);
		MDC.put("transID", NA);
		MDC.put("folder", NA);
		MDC.put("map", NA);
		// The MDC values set just above must be in place before this call, so the audit entry
		// written for either outcome carries the action, transaction, folder and map fields. NA
		// fills the fields not known at logon.
		_session = StartPFS.openConnection(_srcDef, component, user, pwd,
		    properties);
		// A null session means the logon failed. The audit entry gets the failure ID and the user
		// name as passed in, because no resolved user ID exists yet. The error message names the
		// host.
		if (_session == null) {
			// Connection failed
			MDC.put("actionID", KEYACTIONS_LOGONFAILED_ID);
			MDC.put("actionType", FAILED );
			MDC.put("sessionID", NA );
			MDC.put("user", user );
			_auditLogger.info("");

			// Prepare message for a messageCTE exception
			MessageFormatter errorMsg = BaseIntegResourceBundle
					.getMessageFormatter("ProcInfoMaps.Connect.Exception.fmt.txt",
							host);
			throw new MetadataException(errorMsg);
		}
		// Connection success
		MDC.put("actionID", KEYACTIONS_LOGONSUCCESS_ID);
		MDC.put("actionType", SUCCESS );
		MDC.put("sessionID", _session.getEntityKey() );
		MDC.put("user", _session.getUserContext().getResolvedUserId() );

		// Set a locale so that warning messages from the IOM server will be
		// returned in the correct language.
		if (locale != null) {
			// This step needs the open session, so it can only come after the connection. The
			// computational locale alone was already set before connecting.
			LocaleUtilities.SetDefaultViewerLocale(_session, locale);
		}

		_infoLogger
				.info("ProcInfoMaps on return from making a connection.");
		_auditLogger.info("");

		// Now that the metadata session has been established, complete the setup
		_service = IntelligentQueryMetadataServiceFactory.newService();
		// A null or blank repository name leaves _customRepos null. Otherwise the untrimmed name
		// gets a leading slash, e.g. "Repo1" becomes "/Repo1".
		if (reposName != null && reposName.trim().length() != 0)
			_customRepos = SLASH + reposName;

		_dataServices = IQDataServicesFactory.newService();
		_server = _session.getUserContext().getAuthServer();
		MDC.put("Host name: ", _server.getHost());
	}

	/**
	 * Returns the InformationMap to the caller.
	 * 
	 * @return an InformationMap object
	 */
	public InformationMap getMap() {
		return _map;
	}
	/**
	 * Returns the host name of the server this connection is authenticated against.
	 * 
	 * @return the host name
	 */
	public String getConnectionServerName() throws ServiceException,RemoteException {
		return _server.getHost();
	}

	//***************Information Map Level Methods Section******************//

	/**
	 * Create a new information map object.
	 * 
	 * @param stringParms
	 *            <br>

	 *            <ul> <li><strong>[0]</strong> - <em>mapPath</em> -- The path in the repository where the new information map object will be created. </li>
     *
	 *            <li><strong>[1]</strong> - <em>mapName</em> -- Name of the information map object you want to create. </li>
     *
	 *            <li><strong>[2]</strong> - <em>description</em> -- Optional. Description of the information map object. </li>
     *
     * <li><strong>[3]</strong> - <em>dataLocale</em> -- Optional. SAS data locale of the map. If not specified, the current computational locale is used. </li></ul><p>

     * @param customProperties - An array of custom properties specified as key/value pairs,
     *                         or null.
     * @param booleanParms
     *            <br> - an array of the following boolean parameters: <br>
     *                 <br>
     *
     * <ul> <li><strong>[0]</strong> - <em>initCap</em> -- Specifies whether initial capitalization processing is performed on column names. </li>
     *
     * <li><strong>[1]</strong> - <em>replaceUnderscores</em> -- Specifies whether underscores are replaced with spaces in column names. </li>
     *
     * <li><strong>[2]</strong> - <em>useLabels</em> -- Specifies whether labels are used to construct the names of new items. </li>
     *
     * <li><strong>[3]</strong> - <em>createTargetFolder</em> -- Specifies to create target folders if necessary. </li>
     *
     * <li><strong>[5]</strong> - <em>create_folder</em> -- If {@code true}, the folder given by mapPath is created if it does not exist. </li>
     *
     * <li><strong>[6]</strong> - <em>autoReplace</em> -- Specify {@code true} to replace an existing information map. If {@code false}, an existing map causes an error. </li>
     *
     * <li><strong>[7]</strong> - <em>MFT</em> -- If {@code true}, an association rule is added to the new information map. </li>
     *
     * <li><strong>[8]</strong> - <em>drillThrough</em> -- Specifies whether row-level drill-through is enabled for this information map. </li></ul>
     *
     * @return (array)
     * [0] - null, or the warning messages that were posted.
     * [1] - An InformationMap object
     * @throws Exception
     */
	public Object[] newMap(String[] stringParms,
			String[] customProperties, boolean[] booleanParms)
			throws Exception {

		// Check the contents of the string array.
		checkStringArraySize(stringParms, 4);
		checkBooleanArraySize(booleanParms, 9);

		// Assign variables
		String mapPath = stringParms[0];
		String mapName = stringParms[1];
		String description = stringParms[2];
		String dataLocale = stringParms[3];
		_infoLogger.info("In newMap() method.");

		boolean create_folder = booleanParms[5];
		boolean autoReplace   = booleanParms[6];
		boolean MFT           = booleanParms[7];
		_drillThrough         = booleanParms[8];

		_mapName = mapName;
		_autoReplaceMap = autoReplace;

		// Check if the folder exists or create the folder based on the create_folder flag
		mapPath = getRelativePath(mapPath);
		_mapPath = mapPath;
		_folder = getMetadataInterface(mapPath, create_folder);

		// Check if the map already exists
		BriefInformationMap briefMap =
			(BriefInformationMap)
				_folder.getItemByType(mapName, _briefIMapText);
		// An existing map is an error unless autoReplace is set. With autoReplace the existing
		// entry is not removed here; a new map object is built below under the same name.
		if (briefMap != null && !autoReplace){

			//The map already existed. Complain and stop if the replace flag is set to NO
	          MessageFormatter errorMsg =
		       BaseIntegResourceBundle.getMessageFormatter(
		                "ProcInfoMaps.MapExistsError.fmt.txt", mapName, mapPath);
			  throw new MetadataException(errorMsg);
		}

		// Allows user to specify different computational locale for an IMap object
		Locale computationalLocale = null;
		// Both null and "" select the current computational locale.
		if (dataLocale == null || dataLocale.isEmpty()){
			// using the current computational locale
			computationalLocale = getComputationalLocale();
		} else{
			computationalLocale = IOMServerUtils.ConvertSASLocaleToJavaLocale(dataLocale);
		}

		// The locale is stored in the field directly after the map is built, not through
		// setComputationalLocale.
		_map = _service.newInformationMap(_session, computationalLocale);
		_computationalLocale = computationalLocale;

		_map.setLabel(mapName);
		_map.setID("root");			
		// These flags describe the map being built. They are reset so that state from a map
		// handled earlier on this instance does not carry over.
		_isRelational = false;
		_hasDataSource = false;
		MapFolder rootFolder = _map.getRootMapFolder();
		rootFolder.setLabel(mapName);
    	MessageFormatter rootFolderDesc = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.RootFolderDescription.txt");
		rootFolder.setDescription(rootFolderDesc.toString());
		_updateMap = false;
		// Without custom properties the action is DEFAULT_PROPERTY (0, properties untouched). With
		// them it is RESET_PROPERTY (2), so the given set replaces all properties.
		int action = (customProperties == null) ? DEFAULT_PROPERTY : RESET_PROPERTY ;
    	Object[] retInfo = setMap(mapName, description, booleanParms,
    	                          action, customProperties, null);

    	// Warnings from adding the association rule are appended to those from setMap. retInfo[0]
    	// stays null only if neither step produced one.
    	if (MFT) {
    		String[] retInfo2 = addAssociationRule (null, null, null, null);

    		// Add any warning to return value
    		if (retInfo2[0] != null) retInfo[0] =
    			retInfo[0] == null ? retInfo2[0] : (String)retInfo[0]+retInfo2[0];
    	}

    	_infoLogger.info("On return from newMap() method.");
    	return retInfo;
	}

	/**
	 * Open an InformationMap object existing in the repository, or create it if it does not exist
	 * and no update was requested.
	 * 
	 * @param stringArray
	 *            <br>
	 *            <ul>
     *            <li><strong>[0]</strong> - <em>mapPath</em> -- The repository path to the information map object. </li>
     *
     *            <li><strong>[1]</strong> - <em>mapName</em> -- Name of the information map object you want to open for editing. </li>
     *
     *            <li><strong>[2]</strong> - <em>description</em> -- Optional. New description of the information map object. </li>
     *            
     *            <li><strong>[3]</strong> - <em>dataLocale</em> -- Optional. SAS data locale to set on the map. If it differs from the locale of the opened map, a warning is returned. </li></ul><p>
	 *
	 * @param booleanArray
	 *            <br> - an array of the following boolean parameters: <br>
	 *
	 *            <ul>
	 *            <li><strong>[0]</strong> - <em>initCap</em> -- Specifies whether initial capitalization processing is performed on column names. </li>
     *
     * <li><strong>[1]</strong> - <em>replaceUnderscores</em> -- Specifies whether underscores are replaced with spaces in column names. </li>
     *
     * <li><strong>[2]</strong> - <em>useLabels</em> -- Specifies whether labels are used to construct the names of new items. </li>
     *
     * <li><strong>[3]</strong> - <em>createTargetFolder</em> -- Specifies to create target folders if necessary. </li>
     *
     * <li><strong>[4]</strong> - <em>noVerify</em> -- if {@code true}, the changes are not verified. </li>
     *
     * <li><strong>[5]</strong> - <em>create_folder</em> -- If {@code true}, the folder given by mapPath is created if it does not exist. </li>
     *
     * <li><strong>[6]</strong> - <em>isUpdate</em> -- if {@code true}, the map must already exist; otherwise an error is thrown. If {@code false}, a new map is created when it does not exist. </li></ul><p>
	 *
	 * @param intArray
	 *            <br> - an array of the following Integer parameters: <br>
	 *
	 *            <ul>
	 *            <li><strong>[0]</strong> - <em>actionOnCustomProperties</em> -- specifies the action for the custom properties in the customProperties array. <br>
     *<br>             Value  Action <br>
     *                     <br>             0 = The properties in the customProperties array have no effect on the current properties. <br>
     *                     <br>             1 = The properties in the customProperties array replace any properties with the same key or are added if they don't exist. <br>
     *                     <br>             2 = The properties in the customProperties array replace the current set of properties in the information map. <br></li>
     *
     *            <li><strong>[1]</strong> - <em>actionOnRequiredTables</em> -- specifies the action for the required tables. <br> <br> Value   Action <br> <br> 0 = Do not change the current set of required tables in the information map. <br> <br> 1 = Clear the current set of required tables. <br> <br> 2 = Replace the current set of required tables with the tables in the requiredTablesToAdd array. <br> <br> 4 = Add the tables in the requiredTablesToAdd array to the current set of required tables. <br> <br> 8 = Remove the tables specified in the requiredTablesToRemove array from the current set of required tables.</li>
     *
     *            <li><strong>[2]</strong> - <em>actionOnjoinModels</em> -- specifies the action for the join model. <br> <br> Value Action <br> <br> 0 = No action on join models. <br> <br> 1 = Remove the association rule from the information map. <br> <br> 2 = Add an association rule to the information map if none already exists. </li>
     *
     *            <li><strong>[3]</strong> - <em>actionOnDrillThrough</em> -- specifies the action for the drillThrough option <br> <br> Value Action <br> <br> 0 = No action on drillThrough option. <br> <br> 1 = Set drillThrough option to true. <br> <br> 2 = Set drillThrough option to false. </li></ul><p>
	 *
	 * @param objectArray           <br> - an array of the following string arrays. All arrays must exist, but can be null. <br>
     *                            <br> <strong>[0]</strong> - customProperties -- An array of custom properties specified as key/value pairs. <br>
     *                            <br> <strong>[1]</strong> - propertiesToDelete -- An array of keys of custom properties to be deleted from the map's PropertySet. <br>
	 *                            <br> <strong>[2]</strong> - requiredTablesToAdd -- The required tables to add. <br>
     *                            <br> <strong>[3]</strong> - requiredTablesToRemove -- The required tables to remove. <br>
	 * @return (array)
	 *         [0] - null, or the warning messages that were posted. <br>
	 *         [1] - An InformationMap object <br>
	 * @throws Exception
	 */
	public Object[] openMap(String[] stringArray,
			boolean[] booleanArray,	int[] intArray, String[][] objectArray)
			throws Exception {

		// Check the contents of the array parameters.
		checkStringArraySize(stringArray, 4);
		checkBooleanArraySize(booleanArray, 7);
		checkIntArraySize(intArray, 4);
		checkObjectArraySize(objectArray, 4);

		// Assign variables
		String mapPath = stringArray[0];
		String mapName = stringArray[1];
		String description = stringArray[2];
		String dataLocale = stringArray[3];
		int actionOnCustomProperties = intArray[0];
		int actionsOnRequiredTables = intArray[1];
		int joinModel = intArray[2];
		int drillThroughOpt = intArray[3];
		String[] customProperties = objectArray[0];
		String[] propertiesToDelete = objectArray[1];
		String[] requiredTablesToAdd = objectArray[2];
		String[] requiredTablesToRemove = objectArray[3];

		_infoLogger.info("In openMap() method.");

		_mapName = mapName;
		boolean create_folder = booleanArray[5];
		boolean isUpdate      = booleanArray[6];
		_updateMap = isUpdate;

		// Check if the folder exists or create the folder based on the create_folder flag
		mapPath = getRelativePath(mapPath);
		_mapPath = mapPath;

		_folder = getMetadataInterface(mapPath, create_folder);

		// Allows user to specify different computational locale from the current locale in an IMap object
		Locale newLocale = null;

		if (dataLocale != null && !dataLocale.isEmpty()){
			newLocale = IOMServerUtils.ConvertSASLocaleToJavaLocale(dataLocale);
		}

		// Check if a map with mapName exists; if not and isUpdate is true, post an error, otherwise create a new map
		BriefInformationMap briefMap =
			(BriefInformationMap)
				_folder.getItemByType(mapName, _briefIMapText);

		// A locale warning is built only when an existing map is opened. A newly created map never
		// gets one.
		String localeWarning = null;

		if (briefMap != null){
			// The map exists so use it instead of creating a new one
			_map = InformationMapFactory.getInstance().newInformationMap
				(_session, _service,
				 briefMap
				);
    		// For an existing map the locale comes from the stored map. A data locale passed in
    		// replaces it only in the step below.
    		_computationalLocale = _map.getComputationalLocale();

			checkDataSource();

			// Check whether the computationalLocale of the map opened are different from the input one or not
			if (newLocale != null && newLocale != _computationalLocale) {
				// Post a warning that the computational locale is changing.
				MessageFormatter messageString = BaseIntegResourceBundle.getMessageFormatter(
					"ProcInfoMaps.changeComputationalLocale.fmt.txt", newLocale, _computationalLocale);

				localeWarning = _MVA_WarningFormatCode + messageString + _MVA_NewLineFormatCode;
			}
		} else {
			// With isUpdate (CHANGEMAP) a missing map is an error. Otherwise a new, empty map is
			// created under the requested name.
			if (isUpdate == true){
				// The map does not exist and CHANGEMAP was used, so post an error
				MessageFormatter errorMsg =
					BaseIntegResourceBundle.getMessageFormatter(
					"ProcInfoMaps.MapNotExistsError.fmt.txt", mapName, mapPath);
				throw new MetadataException(errorMsg);
			} else {
				// isUpdate is false so a new map should be created
				// Creates a computational locale from the SAS locale specified or from
				// the current locale if null
				_map = _service.newInformationMap(_session,
					newLocale != null ? newLocale : getComputationalLocale());
				_map.setLabel(mapName);

				_map.setID("root");
				_isRelational = false; //Indicate if the map only contain relational data sources
				_hasDataSource = false;
				MapFolder rootFolder = _map.getRootMapFolder();
				rootFolder.setLabel(mapName); // Label set
				MessageFormatter rootFolderDesc = BaseIntegResourceBundle.getMessageFormatter(
					"ProcInfoMaps.RootFolderDescription.txt");
				rootFolder.setDescription(rootFolderDesc.toString());
			}
		}

		// Apply the requested computational locale
		if (newLocale != null) {
			setComputationalLocale(newLocale);
		}

		// Set up this newly created or opened map
        Object[] retInfo = setMap(mapName, description, booleanArray,actionOnCustomProperties,customProperties,propertiesToDelete);

		// Add localeWarning to the warnings returned by setMap() if opening an existing map
		if (localeWarning != null){
			retInfo[0] = retInfo[0] ==null ? localeWarning: ((String)retInfo[0]).concat(localeWarning);
		}

		// An action of 0 or below leaves the required tables untouched.
		if (actionsOnRequiredTables > 0) {
	        String message = editRequiredTables(actionsOnRequiredTables, requiredTablesToAdd, requiredTablesToRemove);
	        if (message != null) retInfo[0] = retInfo[0]==null ? message : ((String)retInfo[0]).concat(message);
		}

       	List<AssociationRule> associationRules = _map.getObjects(false, AssociationRule.class);
    	// Only the first association rule in the list is removed here.
    	if (joinModel == 1) {
    		if (associationRules.size() != 0) {
             	AssociationRule associationRule = (AssociationRule)associationRules.get(0);
    			_map.removeBusinessRule(associationRule);
    		}
    	} else if (joinModel == 2) {
    		// One join model is allowed. Add one if not exist.
    		if (associationRules == null || associationRules.size() == 0) {
    			String[] retInfo2 = addAssociationRule (null, null, null, null);

    			// Add any warning to return value
    			if (retInfo2[0] != null) retInfo[0] =
    				retInfo[0] == null ? retInfo2[0] : ((String)retInfo[0]).concat(retInfo2[0]);
    		}
    	}

		// 1 turns drill-through on and 2 turns it off. Any other non-zero value is still passed to
		// setDrillThrough.
		if (drillThroughOpt != 0)	setDrillThrough(drillThroughOpt);

		_infoLogger.info("On return from openMap() method.");
		return retInfo;
	}

	/**
	 *
	 * Open an InformationMap for inquiry. This indicates which mapPath is the InformationMap, and the function <em>getMap()</em> will return that map.
	 * This method simply calls {@link #openMap(String[], boolean[], int[], String[][]) openMap(String[], boolean[], int[], String[][])}.
	 * @param mapPath Repository location of map ID/filename
	 * @param mapName Name of the map
	 * @param initCap Specifies to initcapitalize the column names
	 * @param replaceUnderscores Specifies to replace underscores with blanks
	 * @param useLabels Specifies to use labels instead of names for new items
	 * @param createTargetFolder Specifies to create target folders if necessary
	 * @return an InformationMap object. Or exception will be thrown if the invocation fails.
	 * @throws Exception
	 */
	public InformationMap openMap (
			String mapPath, String mapName,
			boolean initCap, boolean replaceUnderscores,
			boolean useLabels, boolean createTargetFolder)
			throws Exception {		
		// Description and data locale are null, every action is 0, and noVerify, create_folder and
		// isUpdate are false. So the folder must already exist, and a missing map is created
		// rather than reported. Only the map is returned; any warnings in element 0 are dropped.
		String[] stringArray = {mapPath,mapName,null,null};
		boolean[] booleanArray = {initCap,replaceUnderscores,useLabels,
				createTargetFolder,false,false,false};
		int[] intArray = {0,0,0,0};
		String[][] objectArray = {null,null,null,null};
		Object[] retInfo = openMap(stringArray,booleanArray,intArray,objectArray);
		return (InformationMap)retInfo[1];
	}

	/**
	 * Edit the currently open InformationMap object.
	 * @param stringArray
	 *            <ul>
	 *            <li><strong>[0]</strong> - <em>description</em> -- New description of the information map object. Specify a value only if you want to change the current description. </li>
     *
     * <li><strong>[1]</strong> - <em>dataLocale</em> -- Optional. SAS data locale to set on the map. If it differs from the current one, it is updated and a warning is returned.</li></ul><p>

     * @param booleanArray             - an array of the following boolean parameters: <br>
     *            <br>
     *
     *            <ul>
     *
     * <li><strong>[0]</strong> - <em>initCap</em> -- Specifies whether initial capitalization processing is performed on column names. </li>
     *
     * <li><strong>[1]</strong> - <em>replaceUnderscores</em> -- Specifies whether underscores are replaced with spaces in column names. </li>
     *
     * <li><strong>[2]</strong> - <em>useLabels</em> -- Specifies whether labels are used to construct the names of new items. </li>
     *
     * <li><strong>[3]</strong> - <em>createTargetFolder</em> -- Specifies to create target folders if necessary. </li>
     *
     * <li><strong>[4]</strong> - <em>noVerify</em> -- if {@code true}, the changes are not verified. </li></ul><p>

     * @param intArray           <br> - an array of the following Integer parameters: <br>
     *                            <br> <strong>[0]</strong> - <em>actionOnCustomProperties</em> -- specifies the action for the custom properties in the customProperties array; 0 means no action. <br>
     * <br> <strong>[1]</strong> - <em>actionOnRequiredTables</em> -- specifies the action for the required tables. <br> <br> Value Action <br>
     *                     <br> 0 = Do not change the current set of required tables in the information map. <br>
     *                     <br> 1 = Clear the current set of required tables. <br> <br> 2 = Replace the current set of required tables with the items in the requiredTablesToAdd array. <br> <br> 4 = Add the items in the requiredTablesToAdd array to the current set of required tables. <br> <br> 8 = Remove the tables specified in the requiredTablesToRemove array from the current set of required tables.
     *
     *            <br> <strong>[2]</strong> - <em>actionOnjoinModels</em> -- specifies the action for the join models. <br> <br> Value Action <br> <br> 0 = No action on join models. <br> <br> 1 = Remove the association rules from the information map. <br> <br> 2 = Add an association rule to the information map if none already exists.
     *
     *            <br> <strong>[3]</strong> - <em>actionOnDrillThrough</em> -- specifies the action for the drillThrough option <br> <br> Value Action <br> <br> 0 = No action on drillThrough option. <br> <br> 1 = Set drillThrough option to true. <br> <br> 2 = Set drillThrough option to false.
     *
	 * @param objectArray           <br> - an array of the following string arrays. All arrays must exist, but can be null. <br>
     *                            <br> <strong>[0]</strong> - customProperties -- An array of custom properties specified as key/value pairs. <br>
     *                            <br> <strong>[1]</strong> - propertiesToDelete -- An array of keys of custom properties to be deleted from the map's PropertySet. <br>
	 *                            <br> <strong>[2]</strong> - requiredTablesToAdd -- The required tables to add. <br>
     *                            <br> <strong>[3]</strong> - requiredTablesToRemove -- The required tables to remove. <br>
     * @return (array)
     *         [0] - null, or the warning messages that were posted. <br>
	 * @throws Exception
	 */
	public String[] editCurrentMap(String[] stringArray,
		boolean[] booleanArray, int[] intArray, Object[] objectArray) throws Exception {

		// Check the contents of the array parameters.
		checkStringArraySize(stringArray, 2);
		checkBooleanArraySize(booleanArray, 5);
		checkIntArraySize(intArray, 4);
		checkObjectArraySize(objectArray, 4);

		// Assign variables
		String description = stringArray[0];
		String dataLocale = stringArray[1];
		int actionsOnCustomProperties = intArray[0];
		int actionsOnRequiredTables = intArray[1];
		int joinModel = intArray[2];
		int drillThroughOpt = intArray[3];
		// Each element must be a String[] or null. Any other type throws ClassCastException here.
		String[] customProperties = (String[]) ((String[]) objectArray[0]);
		String[] propertiesToDelete = (String[]) ((String[]) objectArray[1]);
		String[] requiredTablesToAdd = (String[]) ((String[]) objectArray[2]);
		String[] requiredTablesToRemove = (String[]) ((String[]) objectArray[3]);

		_infoLogger.info("In editCurrentMap() method.");

		// Requires a map that was opened or created earlier on this instance.
		if (_map == null) {
			MessageFormatter errorMsg =
				BaseIntegResourceBundle.getMessageFormatter(_mapNotExistMsg);
			throw new MetadataException(errorMsg);
		}
		String retInfo[] = { null };

		// A null description leaves the current one in place.
		if (description != null) {
			_map.setDescription(description);
		}

		// Change the computational locale if a data locale is given
		if (dataLocale != null && !dataLocale.isEmpty()) {
			Locale newLocale = null;
			newLocale = IOMServerUtils.ConvertSASLocaleToJavaLocale(dataLocale);

			Locale oldLocale = getComputationalLocale();

			// If the new locale is different with the old one, prepare the warning message about this change.
			if (newLocale != oldLocale) {
				MessageFormatter messageFormatter = BaseIntegResourceBundle.getMessageFormatter(
					"ProcInfoMaps.changeComputationalLocale.fmt.txt", newLocale, oldLocale);

				String warning = _MVA_WarningFormatCode + messageFormatter + _MVA_NewLineFormatCode;
				retInfo[0] = retInfo[0] == null ? warning : retInfo[0].concat(warning);

				// Replace the old locale with the new one.
				setComputationalLocale(newLocale);
			}
		}

		// Custom properties are edited only for a positive action; 0 leaves them as they are.
		if (actionsOnCustomProperties > 0) {
			String propertiesWarning =
				editCustomProperties(actionsOnCustomProperties, customProperties, propertiesToDelete);
			if (propertiesWarning != null)
				retInfo[0] = (retInfo[0] == null ? propertiesWarning : retInfo[0] + propertiesWarning);
		}

		// Update the required tables
		if (actionsOnRequiredTables > 0) {
			String warning =
				editRequiredTables(actionsOnRequiredTables, requiredTablesToAdd,
						requiredTablesToRemove);

			// Add any warning to return value
			if (warning != null)
				retInfo[0] = (retInfo[0] == null ? warning : retInfo[0] + warning);
		}

		// Update map options
		boolean initCap = booleanArray[0];
		boolean replaceUnderscores = booleanArray[1];
		boolean useLabels = booleanArray[2];
		boolean createTargetFolder = booleanArray[3];
		boolean noVerify = booleanArray[4];
		// These options are applied on every call, so all five values must be passed even when
		// unchanged. MLS_Id comes from the instance flag, not from the arguments.
		setBooleanOptions(initCap, replaceUnderscores, useLabels, createTargetFolder, noVerify, _MLS_Id);

		List associationRules = _map.getObjects(false, AssociationRule.class);

		// Unlike openMap, every association rule on the map is removed.
		if (joinModel == 1 && associationRules.size() > 0) {
			Iterator iterator = associationRules.iterator();
			while (iterator.hasNext()) {
				AssociationRule associationRule = (AssociationRule) iterator.next();
				_map.removeBusinessRule(associationRule);
			}
		} else if (joinModel == 2) {
			// One join model is allowed. Add one if not exist.
			if (associationRules == null || associationRules.size() == 0) {
				String[] retInfo2 = addAssociationRule(null, null, null, null);

				// Add any warning to return value
				if (retInfo2[0] != null)
					retInfo[0] = (retInfo[0] == null ? retInfo2[0] : retInfo[0] + retInfo2[0]);
			}
		} 
		
		if (drillThroughOpt != 0)	setDrillThrough(drillThroughOpt);
		
		_infoLogger.info("On return from editCurrentMap() method.");
		return retInfo;
	}

	/**
	 * Used when the relational IMap is created using the datasource
	 * @param relationalServerName is the relational server name
	 * @param libraryName is SASLibrary name
	 * @param tableName is DataSource name
	 * @param addAll indicates to add all data items for columns in the table
	 * @return: warning message
	 * @throws MetadataException
	 */
	public String addDataSourceTable(String relationalServerName,
		String libraryName, String tableName, boolean addAll)
		throws MetadataException {
		
		// Delegates with no ID, label or description and requiredTable 0. Only the warning element
		// is returned, null when there is none.
		String[] retInfo = {null};
		
		retInfo = addDataSourceTable (
			relationalServerName, libraryName, tableName,
			null /* imid */, addAll, null /* label */,
			null /* description */, 0 /* requiredTable */);

		return retInfo[0];

	}

}

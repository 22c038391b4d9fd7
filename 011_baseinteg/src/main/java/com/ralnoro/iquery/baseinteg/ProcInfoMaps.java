package com.ralnoro.iquery.baseinteg;
import com.ralnoro.MissingValues;
import com.ralnoro.SpecialValues;
import com.ralnoro.datatypes.DataTypeInterface;
import com.ralnoro.datatypes.DateType;
import com.ralnoro.datatypes.DoubleType;
import com.ralnoro.datatypes.IntegerType;
import com.ralnoro.datatypes.MonthType;
import com.ralnoro.datatypes.QuarterType;
import com.ralnoro.datatypes.StringType;
import com.ralnoro.datatypes.WeekType;
import com.ralnoro.datatypes.YearType;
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
import com.ralnoro.iquery.metadata.business.DrillThroughToDetail;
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
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl2;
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
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.OMRBriefInformationMap;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.CalculatedMember;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.JFSResourceFactory;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.Member;
import com.ralnoro.iquery.metadata.physical.NamedSet;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.iquery.metadata.physical.SASOlapServer;
import com.ralnoro.iquery.metadata.physical.Schema;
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
import com.ralnoro.iquery.util.AssociationListUtil;
import com.ralnoro.iquery.util.IOMServerUtils;
import com.ralnoro.iquery.util.LocaleUtilities;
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
import com.ralnoro.models.OLAPMemberName;
import com.ralnoro.prompts.definitions.DateDefinition;
import com.ralnoro.prompts.definitions.DoubleDefinition;
import com.ralnoro.prompts.definitions.IntegerDefinition;
import com.ralnoro.prompts.definitions.PromptDefinition;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.definitions.TextDefinition;
import com.ralnoro.prompts.definitions.remote.OLAPMemberNameDefinition;
import com.ralnoro.prompts.valueprovider.dynamic.iq.RelationalDataItemValueProvider;
import com.ralnoro.prompts.valueprovider.dynamic.workspace.PromptColumnValueProvider;
import com.ralnoro.report.config.MetadataSourceDef;
import com.ralnoro.report.config.StartPFS;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.OMRColumn;
import com.ralnoro.services.information.metadata.OMRPhysicalTable;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.information.search.PublicTypeFilter;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;
import com.ralnoro.storage.editableproperties.SectionedPropertyList;
import com.ralnoro.storage.editableproperties.SectionedPropertyMap;
import com.ralnoro.storage.iquery.IQUeryUtil;
import com.ralnoro.storage.simplesqlmodel.ColumnInfo;
import com.ralnoro.storage.valueprovider.StaticValueProvider;
import com.ralnoro.storage.valueprovider.ValueProviderInterface;
import com.ralnoro.util.BaseStringComparator;
import com.ralnoro.util.DatePeriod;
import com.ralnoro.util.DateTypes;
import com.ralnoro.util.SupportedSpecialValues;
import com.ralnoro.util.ValueItem;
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
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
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
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.omg.CORBA.Any;

/**
 * Adds tables, cubes, data items and joins to one information map held in _map; every public
 * method throws MetadataException while _map is null. _hasDataSource with _isRelational false
 * means the map's data source is a cube, which limits the expression types addDataItem accepts.
 *
 * Holds the information map being edited and the folder it was last saved to. Each edit method
 * throws while no map is loaded; saveMapToFolder returns 0 instead.
 *
 * Reads an information map's data items, data sources, filters and joins as string tables, and
 * edits the aggregation settings of its data items.
 *
 * Works on the single information map in _map. checkDataSource() sets _hasDataSource,
 * _isRelational and _cube, and setStoredProcess() does nothing until it has found a data source.
 *
 * Proc methods for information maps.
 *
 * Edits an open information map (filter sets, custom properties, required tables) and exports
 * localization properties for maps in folders.
 *
 * This class holds the state of one open information map: its session, service, server, current
 * folder and path, options and cube.
 *
 * Every public method here requires _map to be set and throws MetadataException when it is null,
 * before touching any value.
 *
 * Builds prompts into the information map held in _map, one prompt per call. Every add method
 * rejects a null _map before it builds anything.
 *
 * Builds prompt value providers and applies default values to prompt definitions.
 *
 * Builds or updates an information map: identity prompts, deletions, duplicate-name checks, custom
 * properties and format checks. Warnings are returned as one string of messages, each with a
 * prefix and ending in %n, or null when there are none.
 *
 * Methods that touch the information map assume _map is already set; only setComputationalLocale
 * checks it for null.
 */
public class ProcInfoMaps {

	// Member variables
    //
    // Commonly used Objects.
    //
    // Class variables
    /*
     ****************************
     * Private data
     ****************************
     */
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
  // current information map folder; default is root "/"
	/**
	 * This is compared with the relative form of a requested path to decide whether the held
	 * folder can be reused.
	 */
	private String _mapPath = SLASH; //The location of the IMap in the repository
  // current information map folder
	/** Metadata folder where the information map is stored */
	private FolderInterface _folder; //The folder in the repository where the IMap resides
  // handle to the information map
    // Information map that the edit operations act on.
    /**
     * Must be set before getDataItemValueProvider is called, since business item ids are resolved
     * through it.
     */
  /* Information map being built or updated. */
	private InformationMap _map = null; //This is the Java InformationMap Object
  // true for relational information map
	private boolean _isRelational; //indicates map contains relational data sources only
	private Properties _options = new Properties(); //To input the optional parameters
	private boolean _createTargetFolder = false;
	private boolean _MLS_Id = false; // use MLS_Id and MLS priority attributes if true
    /**
     * Only checkDataSource() sets this, and only to true. If the map has no data source, it keeps
     * its current value.
     */
	private boolean _hasDataSource;
    /**
     * When true, addRelationship adds the join without verifying it through _dataServices.
     */
    /**
     * When true, setDataItemExpression() builds the expression without calling
     * _dataServices.verify().
     */
	private boolean _noVerify = false;
	private boolean _updateMap = false; // true if CHANGEMAP is used
	private boolean _autoReplaceMap = false; // true if REPLACE is specified in NEWMAP
    /**
     * Defaults to true, so a cube that enables drill-through gets a drill-through rule unless this
     * is turned off.
     */
	private boolean _drillThrough = true ;
    /**
     * Filled in from _map the first time setFormatValue() needs it, then reused.
     */
	private ServerProperties _serverProperties = null;
	private IQDataServices _dataServices = null;
	private MetadataSourceDef _srcDef = null;
    /**
     * Set only when the first data source is not relational, so it stays null for table-based
     * maps.
     */
	/**
	 * This is used by the data item lookups and must be set before they run.
	 */
	private DataSourceCube _cube = null;
	/**
	 * Maps upper-case aggregation names to server function IDs.
	 */
  /**
   * Map of aggregation function names: upper-cased name (key) to
   * its proper name.
   */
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
	/**
	 * Index 0 is the fallback for unmatched join types. The other entries are picked by position
	 * in getDataInfo.
	 */
	private static final String[] JOIN_TYPES = { "NONE" , "INNER" , "LEFT" , "RIGHT" , "FULL" };
	/**
	 * Names by position for the participation constants NOT_SET through UNKNOWN (0 to 5). NOT_SET
	 * maps to an empty string.
	 */
	/**
	 * Index 0 is the fallback for unmatched cardinalities. The other entries are picked by
	 * position in getDataInfo.
	 */
	private static final String[] CARDINALITY = { "" , "ONE_TO_ONE" , "ONE_TO_MANY" , "MANY_TO_ONE" , "MANY_TO_MANY" , "UNKNOWN" };
  /**
   * Static, so shared by all instances once loaded.
   */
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

    //
    // Logging uses log4j.
    //
	private static final Logger _infoLogger = Logger.getLogger(ProcInfoMaps.class);
	/** Audit logger */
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

	/**
	 * Locale passed with prompt labels and descriptions. It may stay null.
	 */
    /**
     * a helper object representing the locale to perform data computations under.
     */
    /**
     * Passed to setValues by both static providers.
     */
  /**
   * Locale used for member labels when default prompt values are set.
   */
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
             	AssociationRule associationRule = associationRules.get(0);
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
		String[] customProperties = (String[]) objectArray[0];
		String[] propertiesToDelete = (String[]) objectArray[1];
		String[] requiredTablesToAdd = (String[]) objectArray[2];
		String[] requiredTablesToRemove = (String[]) objectArray[3];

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

    /**
     *  This method is used to add a relational table, and optionally all of its columns, to the information map.
     * <p>Syntax:
     * <pre class="fragment">
     *    server*='server-name' | schema*='library-name' |  table*='table-name' |
     *    imid='intramodel-ID' |  label='business-term' |   description='table-description' |
     *    required_table=YES|NO | add_all=YES|NO
     * <p><i> * can be used to indicate a name pattern</i>
     * <p> <i>@param  relationalServerName  Server name of relational table</i>
     * <p> <i>@param  libraryName  Library name of relational table</i>
     * <p> <i>@param  tableName    Table name of relational table</i>
     * <p> <i>@param  imid         ID of table</i>
     * <p> <i>@param  addAll       true if add all columns in the table. </i>
     * <p> <i>@param  label        Label of table</i>
     * <p> <i>@param  description  Full description of table</i>
     * <p> <i>@param  requiredTable  1 if the table is to be marked as required</i>
     * @return  notes about the inserted table and columns, or null in the single element if there are none.
     * <p> <i>If the map does not exist, a MetadataException is thrown. </i>
     */
        public String[] addDataSourceTable(String relationalServerName,
            String libraryName, 
            String tableName, 
            String imid,
            boolean addAll, 
            String label,
            String description,
            int requiredTable)
            throws MetadataException
        {
            _infoLogger.info("In addDataSourceTable() method.");
            
            if (_map == null)
            {
                MessageFormatter errorMsg =
                    BaseIntegResourceBundle
                                           .getMessageFormatter("ProcInfoMaps.MapNotExist.txt");

                throw new MetadataException(errorMsg);
            }

            // The caller's ID, or the table name when none is given, only seeds addDataSource; the
            // ID actually stored may differ and is returned into imid2.
            String imid2 = imid;
            
            if (imid != null)
                validateImid(imid);
            else 
                imid2 = tableName;

            DataSourceTable dsTable =
                _map.newDataSourceTable(relationalServerName, libraryName, tableName);
            imid2 = addDataSource(dsTable, imid2, label, description);            
            
            _isRelational = true;
            _hasDataSource = true;

            // Only the value 1 marks the table required; any other value leaves it as is.
            if (requiredTable == 1)
            {
                List<DataSourceTable> dsTableList = new ArrayList<DataSourceTable>();
                dsTableList.add(dsTable);
                setRequiredTables(dsTableList, 4);
            }
            
            String[] retInfo = new String[1];
            retInfo[0] = null;
            // A note is produced when no ID was given or the stored ID differs from the requested
            // one ignoring case, so the caller learns the ID it did not choose.
            if (imid == null || !imid.equalsIgnoreCase(imid2))
            {
                MessageFormatter messageFormatter =
                    BaseIntegResourceBundle
                        .getMessageFormatter("ProcInfoMaps.DataSourceInserted.fmt.txt",
                            libraryName + "." + tableName, imid2);
                // Every note is framed as "%3z" + text + "%n" so several notes can be joined into
                // one string.
                String message = "%3z" + messageFormatter + "%n";
                retInfo[0] = message;
            }    
            
            // Column notes are appended after the table note; retInfo always has one element, null
            // when neither produced text.
            if (addAll)
            {
                String messages = addAllColumnsToMap(dsTable);
                if (messages != null)
                    retInfo[0] = (retInfo[0] == null ? messages :
                        retInfo[0] + messages);
            }
            
            _infoLogger.info("On return from addDataSourceTable() method.");
            
            return retInfo;
        }

    
        /**
         *  This method is used to add a relational table and the listed columns to the information map.
         * <p>Syntax:
         * <pre class="fragment">
         *    server*='server-name' | library*='library-name' |  table*='table-name' |  columns='column-list'
         *    imid='intramodel-ID' |  label='business-term' |   description='table-description' |
         *    required_table=YES|NO
         * <p><i> * can be used to indicate a name pattern</i>
         * <p> <i>@param  serverName   Server name of relational table</i>
         * <p> <i>@param  libraryName  Library name of relational table</i>
         * <p> <i>@param  tableName    Table name of relational table</i>
         * <p> <i>@param  columnArray  Names of the columns to add</i>
         * @return  notes about the inserted table and columns.
         * <p> <i>If a listed column does not exist, a MetadataException is thrown. </i>
         */
        
         public String[]  addDataSourceTable(String serverName, String libraryName,
             String tableName, String[] columnArray) 
             throws MetadataException
         {
             // No ID, label or description is passed, and 0 keeps the table not required.
             return addDataSourceTable(serverName, libraryName, tableName, columnArray,
                     null, null, null, 0);
         }
         
        public String[] addDataSourceTable(String serverName, String libraryName,
            String tableName,  String[] columnArray,
            String imid, String label, String description, int requiredTable)
            throws MetadataException
        {
            String [] retInfo = new String[1];
            retInfo[0] = null;
            _infoLogger.info("In addDataSourceTable() method.");
            
            if (_map == null)
            {
                MessageFormatter errorMsg =
                    BaseIntegResourceBundle
                                           .getMessageFormatter("ProcInfoMaps.MapNotExist.txt");

                throw new MetadataException(errorMsg);
            }

            String imid2;
            if (imid != null) {
                validateImid(imid);
                imid2 = imid;
            } else {
                imid2 = tableName;
            }
            
            DataSourceTable dsTable =
                _map.newDataSourceTable(serverName, libraryName, tableName);
            // Unlike the overload without a column list, this sets _hasDataSource before the data
            // source is added, so it stays set if addDataSource throws.
            _hasDataSource = true;
            
            imid2 = addDataSource(dsTable, imid2, label, description);            
            _isRelational = true;

            StringBuffer buf = null;
            
            if (imid == null || !imid.equalsIgnoreCase(imid2))
            {
                MessageFormatter message =
                    BaseIntegResourceBundle
                        .getMessageFormatter("ProcInfoMaps.DataSourceInserted.fmt.txt",
                            libraryName + "." + tableName, imid2);
                buf = new StringBuffer("%3z");
                buf.append(message).append("%n"); 
            }            
            
            
            if (requiredTable == 1)
            {
                List <DataSourceTable> dsTableList = new ArrayList<DataSourceTable>();
                dsTableList.add(dsTable);
                setRequiredTables(dsTableList, 4);               
            }
        

            
            // columnArray must be non-null; it is read only after the data source has already been
            // added to the map.
            List<QualifiedColumn> columns = dsTable.getQualifiedColumns();
            int ncols = columnArray.length;
            MapFolder mapFolder = _map.getRootMapFolder();
            QualifiedColumn [] columnList = new QualifiedColumn[ncols];

            // All names are resolved before any data item is created, so a missing column removes
            // the new data source and throws without leaving partial items in the map. Names match
            // getSasName ignoring case, and the first match wins.
            for (int i=0; i<ncols; i++) {
                String name = columnArray[i];                
                boolean found = false;
                
                for (QualifiedColumn thisColumn : columns) {
                    String column = thisColumn.getSasName();
                    if (name.equalsIgnoreCase(column)) {
                        columnList[i] = thisColumn;
                        found = true;
                        break;
                    }
                }
                
                if (!found) {
                    _map.removeDataSource(dsTable);
                    
                    MessageFormatter errorMsg =
                        BaseIntegResourceBundle
                                               .getMessageFormatter("ProcInfoMaps.ColumnNotExist.fmt.txt",
                                                name, libraryName, tableName);

                    throw new MetadataException(errorMsg);
                    
                }
            }
            
            // Each listed column becomes its own data item in the root folder, so a column named
            // twice yields two items.
            for (int i=0; i<ncols; i++)
            {
                DataItem di = null;
                di = _map.newDataItem(columnList[i], _options);
                _map.addBusinessItem(di);
                mapFolder.addBusinessItem(di);
                
                String name = dsTable.getLabel() + "." + columnList[i].getSasName();
                
                MessageFormatter message =
                    BaseIntegResourceBundle.getMessageFormatter(
                        "ProcInfoMaps.DataItemInsertedNote.fmt.txt", 1, 
                        name, di.getIntraModelID());
                
                // The first note may start the buffer here when no table note was written; each
                // later note adds its own "%3z" prefix.
                if (buf == null)
                    buf = new StringBuffer("%3z");
                else
                    buf.append("%3z");
                
                buf.append(message).append("%n"); 
                
                //Check for duplicate name          

                String warning =
                    checkDuplicateName(di.getIntraModelID(), di.getLabel(),
                                                   RootDataItem.class, mapFolder);

                // Duplicate-name warnings are appended to the notes rather than thrown, so the
                // item stays in the map.
                if (warning != null)
                    buf.append(warning);
 
            }
            
            retInfo[0] = (buf == null ? null : buf.toString());
            
            
            
            _infoLogger.info("On return from addDataSourceTable() method.");
            
            return retInfo;
        }

        public int addDataItem(String name, int exprType, String expressionText, String folderName,
            String desc, String format, boolean isAggregate, String aggregation,
            String[] aggregationsToDrop)
            throws MetadataException, DataServicesException, SASFormatException
        {
            // Packs the arguments into the 9/9/3 layout of the array overload; data source, column
            // and ID are null and all other int options are 0. The returned array is discarded and
            // the result is always 0, so isAggregate and aggregationsToDrop have no effect.
            String[] stringArray = {name, expressionText, folderName, desc, format, aggregation,
                null, null, null};
            int[] intArray = {exprType, 0, 0, 0, 0, 0, 0, 0, 0};
            String[][] objectArray = {null, null, null};
            addDataItem(stringArray, intArray, objectArray);
            return 0;
        }

        /**
         *  This method is used to add a data item to the information map.
         * <p> <i>stringArray: name, expression, folder, description, format, aggregation,
         *        data source, column, imid</i>
         * <p> <i>intArray: expression type, usage, rank, sort, navigate, filter,
         *        drop aggregations (1), lookup type, create folder (1)</i>
         * <p> <i>objectArray: aggregation functions, lookup values, custom properties</i>
         * @return  warnings in the first element and the generated ID in the second, or null.
         */
        public String[] addDataItem(String[] stringArray, int[] intArray, String[][] objectArray)
            throws MetadataException, DataServicesException, SASFormatException
        {
            // Callers must pass at least these lengths, since the fields are read by fixed index
            // below.
            checkStringArraySize(stringArray, 9);
            checkIntArraySize(intArray, 9);
            checkObjectArraySize(objectArray, 3);

            RootDataItem dataItem = null;
            String name = stringArray[0];
            String expressionText = stringArray[1];
            String folderPath = stringArray[2];
            String desc = stringArray[3];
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
            // Only the value 1 turns on dropping aggregations or folder creation; any other value
            // means off.
            boolean toDropAggregations = intArray[6] == 1;
            int lookupType = intArray[7];
            boolean create_folder = intArray[8] == 1;
            DataItemActionType actionType = null;
            String[] retInfo = {null, null};

            _infoLogger.info("In addDataItem() method.");

            if (_map == null)
            {
                MessageFormatter errorMsg =
                    BaseIntegResourceBundle
                                           .getMessageFormatter("ProcInfoMaps.MapNotExist.txt");

                throw new MetadataException(errorMsg);
            }

            if (imid != null)
                validateImid(imid);

            // only expression types 2 and 3 are allowed on a cube
            if (_hasDataSource && !_isRelational && expressionText != null
                && exprType != 2 && exprType != 3)
            {
                MessageFormatter errorMsg =
                    BaseIntegResourceBundle
                                           .getMessageFormatter("ProcInfoMaps.InvalidExprType.txt");

                throw new MetadataException(errorMsg);
            }

            // Usage 1 maps to aggregate and 2 to category; 0 keeps whatever usage the item ends up
            // with.
            if (usageType != 0)
                actionType = (usageType == 1 ? DataItemActionType.USAGE_AGGREGATE :
                    usageType == 2 ? DataItemActionType.USAGE_CATEGORY : null);

            // With expression text a new data item is built; without it the item comes from an
            // existing column, measure or hierarchy.
            if (expressionText != null)
            {
                dataItem = _map.newDataItem();
                String dItemName = name;
                // With no name, the label is "DataItem" plus one more than the number of data
                // items already in the map, e.g. "DataItem4" when three exist; this does not
                // guarantee a unique label.
                if (dItemName == null || dItemName.length() == 0)
                {
                    List itemList = _map.getObjects(false, DataItem.class);
                    dItemName = "DataItem" + (itemList.size() + 1);
                }

                // A generated ID is reported in retInfo[1] only when the caller gave none.
                if (imid == null)
                {
                    imid = _map.generateIntraModelID(dItemName);
                    retInfo[1] = imid;
                }
                if (imid != null)
                    dataItem.setIntraModelID(imid);

                String warning = setDataItemExpression(dataItem, expressionText, exprType);
                if (warning != null)
                    retInfo[0] = (retInfo[0] == null ? warning : retInfo[0] + warning);

                dataItem.setLabel(dItemName);

                // Detail items get default supported actions here, before any usage requested by
                // the caller is applied below.
                if (dataItem.getUsage() == DataItemActionType.USAGE_DETAIL)
                    setDefaultActionsSupported(dataItem);

                // On a relational map an expression item defaults to no lookup unless a lookup
                // type is given.
                if (_isRelational && lookupType == 0)
                {
                    Lookup lookup = new LookupNotAllowed();
                    dataItem.setLookupType(lookup);
                }

                if (usageType != 0 && dataItem.getUsage() != actionType)
                    dataItem.setUsage(actionType);
            }
            else
            {
                // On a cube a null data source name selects a measure; otherwise the name selects
                // a hierarchy.
                if (_isRelational)
                    dataItem = (RootDataItem) getDataItemFromColumn(dataSourceName, columnName);
                else if (dataSourceName == null)
                    dataItem = (RootDataItem) getDataItemFromMeasure(columnName);
                else
                    dataItem = (RootDataItem) getDataItemFromHierarchy(dataSourceName, columnName);

                // A non-blank name relabels the item and, if no ID was given, seeds a new ID from
                // that name.
                if (name != null && name.trim().length() != 0)
                {
                    dataItem.setLabel(name);
                    if (imid == null)
                    {
                        imid = _map.generateIntraModelID(name);
                        retInfo[1] = imid;
                    }
                }

                // Without a new ID the item's existing ID is still reported in retInfo[1].
                if (imid != null)
                    dataItem.setIntraModelID(imid);
                else
                    retInfo[1] = dataItem.getIntraModelID();

                ExpressionInterface expression = dataItem.getExpression();
                // A requested expression type differing from the item's type is an error on a
                // cube; on a relational map the current expression text is re-parsed under the new
                // type.
                if (exprType != 0 && exprType != expression.getExpressionType())
                {
                    if (!_isRelational)
                    {
                        MessageFormatter errorMsg =
                            BaseIntegResourceBundle
                                                   .getMessageFormatter("ProcInfoMaps.IncompatibleExprType.txt");

                        throw new MetadataException(errorMsg);
                    }
                    StringExpressionUtil exprUtil = StringExpressionUtil.getInstance();
                    String warning = setDataItemExpression(dataItem, exprUtil.getText(expression), exprType);
                    if (warning != null)
                        retInfo[0] = (retInfo[0] == null ? warning : retInfo[0] + warning);
                }

                // A column-based item left at detail usage is turned into a category when the
                // caller asked for no usage.
                if (usageType == 0 && dataItem.getUsage() == DataItemActionType.USAGE_DETAIL)
                    dataItem.setUsage(DataItemActionType.USAGE_CATEGORY);

                if (usageType != 0 && dataItem.getUsage() != actionType)
                    dataItem.setUsage(actionType);
            }

            if (desc != null)
                dataItem.setDescription(desc);

            // lookup types: 1 not allowed, 2 by data item, 3 list of (unformatted, formatted) pairs
            if (lookupType > 0)
            {
                Lookup newLookup = null;
                switch (lookupType)
                {
                    case 1:
                        newLookup = new LookupNotAllowed();
                        break;
                    case 2:
                        newLookup = new LookupByDataItem();
                        break;
                    case 3:
                    {
                        // valuesList holds (unformatted, formatted) pairs and must be non-null for
                        // type 3; an odd trailing element is ignored, e.g. five strings give two
                        // lookup values.
                        int nPair = valuesList.length / 2;
                        List lookupValues = new ArrayList(nPair);
                        for (int i = 0; i < nPair; i++)
                        {
                            String unformatted = valuesList[i * 2];
                            LookupValue lookupValue =
                                new LookupValue(valuesList[i * 2 + 1], unformatted, true);
                            lookupValues.add(lookupValue);
                        }
                        LookupList lookupList = new LookupList();
                        lookupList.setValuesList(lookupValues);
                        newLookup = lookupList;
                        break;
                    }
                    // Lookup types above 3 leave the item's current lookup unchanged.
                    default:
                        break;
                }
                if (newLookup != null)
                    dataItem.setLookupType(newLookup);
            }

            // This runs after usage is final, so aggregation functions or a default aggregation
            // require an aggregate item whatever its usage was before.
            int nFunctions = (aggFunctionsList == null ? 0 : aggFunctionsList.length);
            if (dataItem.getUsage() != DataItemActionType.USAGE_AGGREGATE
                && (nFunctions != 0 || aggregation != null))
            {
                MessageFormatter errorMsg =
                    BaseIntegResourceBundle
                                           .getMessageFormatter("ProcInfoMaps.NoAggregation.fmt.txt",
                                            dataItem.getIntraModelID());

                throw new MetadataException(errorMsg);
            }
            setAggregateForInsert(dataItem, aggregation, aggFunctionsList, toDropAggregations);

            if (format != null && format.length() > 0)
            {
                // An invalid format throws instead of being stored; with no format, setFormatValue
                // supplies one.
                boolean validFormat = isValidFormat(dataItem, format, true);
                if (!validFormat)
                {
                    MessageFormatter message =
                        BaseIntegResourceBundle
                                               .getMessageFormatter("ProcInfoMaps.InvalidFormat.fmt.txt",
                                                format, dataItem.getIntraModelID());

                    throw new MetadataException(message);
                }
                dataItem.setFormat(format);
            }
            else
            {
                setFormatValue(dataItem);
            }

            setPermissions(dataItem, rank, sort, filter, navigate);

            // set extended attributes
            if (customProperties != null)
            {
                Entity entityAttr = newEntity(customProperties);
                dataItem.setExtendedAttributes(entityAttr);
            }

            // The item goes into the folder before the duplicate check, so the check sees it in
            // place.
            MapFolder mapFolder = getMapFolder(folderPath, create_folder);
            mapFolder.addBusinessItem(dataItem);
            _map.addBusinessItem(dataItem);

            //Check for duplicate name
            name = dataItem.getLabel();
            String warning =
                checkDuplicateName(dataItem.getIntraModelID(), name, RootDataItem.class, mapFolder);
            if (warning != null)
                retInfo[0] = (retInfo[0] == null ? warning : retInfo[0] + warning);

            _infoLogger.info("On return from addDataItem() method.");
            return retInfo;
        }
    
        /**
         *  This method is used to add a cube to the information map.
         * <p>Syntax:
         * <pre class="fragment">
         *    server='server-name' | libref='library-name' |  cube*='cube-name' | add_all=YES | NO |
         *    imid='intramodel-ID' |  label='business-term' |   description='table-description'
         * <p><i> * can be used to indicate a name pattern</i>
         * <p> <i>@param  serverName  the server of the cube</i>
         * <p> <i>@param  schemaName  The assigned library reference name for a namespace</i>
         * <p> <i>@param  cubeName    Name of cube to be inserted</i>
         * <p> <i>@param  imid        ID of cube</i>
         * <p> <i>@param  addAll      true if add all columns always. </i>
         * @return notes about the inserted columns, or null in the single element if there are none
         * <p> <i>If the map already has a cube, a MetadataException is thrown. </i>
         */
        public String[] addDataSourceCube(String serverName, String schemaName, String cubeName, 
                String imid, boolean addAll, String label, String description) 
        	throws MetadataException 
        {
            _infoLogger.info("In addDataSourceCube method.");
            if (_map == null)
            {
                MessageFormatter errorMsg =
                    BaseIntegResourceBundle
                                           .getMessageFormatter("ProcInfoMaps.MapNotExist.txt");

                throw new MetadataException(errorMsg);
            }

                        
            if (imid != null)
                validateImid(imid);
            
            // A map holds at most one cube, so a second insertion throws before anything is
            // created.
            List cubeList = _map.getObjects(false, DataSourceCube.class);
            if ( cubeList.size() != 0) 
            {
                MessageFormatter errorMsg =
                    BaseIntegResourceBundle
                                           .getMessageFormatter("ProcInfoMaps.MultiCubeError.txt");

                throw new MetadataException(errorMsg);
            }
            
            DataSourceCube cube;
            
            // A non-empty library name builds the cube through the map; otherwise the local helper
            // builds it from server and cube name only.
            if (schemaName != null && schemaName.length() != 0) 
            {
            	//Create a Cube on physical associated with libref
            	cube = _map.newDataSourceCube(serverName, schemaName, cubeName);
            } 
            else 
            {
            	//Create a Cube on Multidimensional server
            	cube = newDataSourceCube(serverName, cubeName);
            }
            
            // The ID actually stored is not reported back and no insertion note is written, so
            // retInfo holds only column notes.
            addDataSource(cube, 
            		imid == null ? cubeName : imid, 
            		label, 
            		description);
            _hasDataSource = true;
            _cube = cube;
            
            String[] retInfo = new String[1];
            retInfo[0] = null;
            
            if (addAll) 
            {
                String messages = addAllColumnsToMap(cube);
                if (messages != null)
                	retInfo[0] = (retInfo[0] == null ? messages :
                		retInfo[0] + messages);
            }
            
            // The drill-through rule is added only when the cube enables it and _drillThrough is
            // on, and after the columns have been added.
            if (cube.isDrillThroughEnabled() && _drillThrough) 
            {
                DrillThroughToDetail drillThrough = _map.newDrillThroughToDetail();
                drillThrough.setIsDrillThroughAllowed(true);
                _map.addBusinessRule(drillThrough);
            }
           _infoLogger.info("On return from addDataSourceCube method.");
            return retInfo;
        }
    
    /** 
     * Add data source to the map under a generated intra model ID.
     *
     * @return the generated intra model ID
     */
    private String addDataSource(DataSource dSource, String name, String label, 
        String description) throws MetadataException
    {
        // The ID comes from the data source's own business model and may differ from name, which
        // is only its seed.
        BusinessModel bModel = dSource.getBusinessModel();
        String imid = bModel.generateIntraModelID(name);
        dSource.setIntraModelID(imid);
        // A null label or description leaves the data source's own value in place.
        if (label != null) 
            dSource.setLabel(label);
        
        if (description != null)
            dSource.setDescription(description);
        
        // The map receives the source only after its ID, label and description are set.
        _map.addDataSource(dSource);
        
        return imid;
    }
    
        /**
        *  This method is used to add a relationship between tables.
        * <p>Syntax:
        * <pre class="fragment">
        *    table_1(intra MODEL ID) | table_2(intra MODEL ID)
        *    type (inner, left, right, full, cross) | conditions
        * <p> <i>@param  table1 Intra MODEL ID of table1</i>
        * <p> <i>@param  table2 Intra MODEL ID of the table table1 is related to</i>
        * <p> <i>@param  type</i>
        * <p> <i>@param  conditions</i>
        * <p> <i>@param  description</i>
        * <p> <i>@param  customProperties</i>
        * @return rc returns 1 if the join already exists, otherwise 0 
        * @exception  MetadataException, DataServicesException, DataRetrievalException 
        * <p> <i>If the relationship cannot be added or verified, an exception is thrown. </i>
        */
       public int addRelationship(String table1, String table2, int type, String conditions, 
           String description, String[] customProperties ) throws MetadataException,
           DataServicesException, DataRetrievalException
       {
           _infoLogger.info("In addDRelationship() method.");
           
           if (_map == null)
           {
               MessageFormatter errorMsg =
                   BaseIntegResourceBundle
                                          .getMessageFormatter("ProcInfoMaps.MapNotExist.txt");

               throw new MetadataException(errorMsg);
           }

           int rc = 0;

           // Get table objects           
           DataSourceTable leftDS = null;
           DataSourceTable rightDS = null;
           
           List tableList = _map.getObjects(false, DataSourceTable.class);
           Iterator it = tableList.iterator();
           while (it.hasNext()) 
           {
               DataSourceTable ds = (DataSourceTable) it.next();
               String imid = ds.getIntraModelID();

               // IDs match ignoring case. Because of the else-if, table1 equal to table2 never
               // fills rightDS, so joining a table to itself reports the right table missing.
               if (imid.equalsIgnoreCase(table1))
                  leftDS = ds;
               else if (imid.equalsIgnoreCase(table2))
                  rightDS = ds;
               
               if (leftDS != null && rightDS != null)
                  break;
           }
           
           if (rightDS != null && leftDS != null)
           {           
           // join type: 1 inner, 2 left, 3 right, 4 full, 5 cross
              JoinType joinType = JoinType.NONE;
              // Type 5 (cross) throws; any value outside 1 to 5 falls back to an inner join.
              switch (type)
              {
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
                 {
                    // unsupported
                    MessageFormatter errorMsg =
                        BaseIntegResourceBundle
                                               .getMessageFormatter("ProcInfoMaps.UnsupportedOperationException.fmt.txt",
                                                "JOIN TYPE CROSS");

                    throw new MetadataException(errorMsg);
                 }
                 default:
                    joinType = JoinType.INNER;
                    break;
              }

              // try to find join to edit
              List joinList = _map.getObjects(BusinessModel.GETOBJECTS_DEFAULT_SEARCH_CRITERIA, Join.class);
              Join join = null;
              if (joinList.size() != 0) 
              {
                  it = joinList.iterator();
                  Join tjoin = null;
                  while (it.hasNext()) 
                  {
                      tjoin = (Join)it.next();           
                      DataSource leftDataSource = tjoin.getLeftDataSource();
                      DataSource rightDataSource = tjoin.getRightDataSource();
                      // Data sources are compared by identity. A join found in the reverse
                      // direction is flipped in place to match the requested order and is reused.
                      if (leftDS == leftDataSource && rightDS == rightDataSource) {
                          // match found, use it
                          join = tjoin;
                          break;
                      } else if (leftDS == rightDataSource && rightDS == leftDataSource) {

                          // match found, faulty direction                                          
                          tjoin.setLeftDataSource(leftDS);
                          tjoin.setRightDataSource(rightDS);
                          join = tjoin;
                          break;
                      }
                  }
              }
              
              // rc 1 means an existing join was reused and its type, description, allowed types
              // and condition are overwritten below.
              if (join != null) {
                  rc = 1;
              }
              else {
                  join = _map.newJoin();
                  join.setLeftDataSource(leftDS);
                  join.setRightDataSource(rightDS);
              }
              // set or change properties
              join.setType(joinType);

              // set description
              if (description != null && description.length() != 0)
              	  join.setDescription(description);
              
              JoinTypeList joinTypeList = new JoinTypeList();
              joinTypeList.addAll(JoinTypeList.ALL_JOIN_TYPES);
              join.setAllowedTypes(joinTypeList);
              
              // The condition text is parsed in physical scope, so it refers to physical tables
              // rather than business items.
              ExpressionInterface expression = StringExpressionUtil.getInstance().newExpression(_map,
                  conditions, 9, ResourceScope.PHYSICAL_SCOPE);
              ConditionalExpressionAdapter jce = new ConditionalExpressionAdapter();
              jce.setExpression(expression);
              join.setJoinCondition(jce);
              
              // The tables named in the condition are checked against the two tables being joined.
              List tablesInExpr = ExpressionUtil.getTables(jce);
              List tablesToJoin = new ArrayList();
              tablesToJoin.add(leftDS);
              tablesToJoin.add(rightDS);
              verifyTables(tablesToJoin, tablesInExpr);
              
              // set extended attributes
              if (customProperties != null)
              {
                  Entity entityAttr = newEntity(customProperties);
                  join.setExtendedAttributes(entityAttr);
              }
              
              // add and/or commit
              _map.addBusinessRule(join);  
              
              // With verification off the join stays in the map unchecked.
              if ( _noVerify )
              {
                  _infoLogger.info("On return from addDRelationship() method.");
                  return rc;
              }

              try 
              {
                  _infoLogger.info("In verifying a relationship() method.");
                  _dataServices.verify(join);
                  _infoLogger.info("On return from verifying a relationship() method.");
              } 
              catch(MetadataException me) 
              {
                  _map.removeBusinessRule(join);
                  throw me;
              } 
              catch(DataServicesException dse) 
              {
                  _map.removeBusinessRule(join);
                  throw dse;
              } 
              catch(DataRetrievalException dre) 
              {
                  _map.removeBusinessRule(join);
                  throw dre;
              }
              _infoLogger.info("On return from addDRelationship() method.");
              return rc;
           }
           else
           {
              MessageFormatter errorMsg;
              
              // When both tables are missing, only the left one is reported.
              if (leftDS == null) 
              {
                  errorMsg = BaseIntegResourceBundle
                  .getMessageFormatter("ProcInfoMaps.LeftTableNotExist.fmt.txt", table1);
              } 
              else 
              {
                  errorMsg = BaseIntegResourceBundle
                  .getMessageFormatter("ProcInfoMaps.RightTableNotExist.fmt.txt", table2);                  
              }
           
              throw new MetadataException(errorMsg);              
           }
    }    

  public String[] addRelationship(String table1, String table2, int type, String conditions, String description,
          String imid, int cardinalityType, String[] customProperties)
          throws MetadataException, DataServicesException, DataRetrievalException {
    _infoLogger.info("In addDRelationship() method.");

    if (_map == null) {
      MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
      throw new MetadataException(errorMsg);
    }

    // retInfo[0] carries a warning line and retInfo[1] a generated ID. Either may stay null.
    String[] retInfo = { null, null };
    DataSourceTable leftDS = null;
    DataSourceTable rightDS = null;
    if (imid != null) {
      validateImid(imid);
    }

    // first pass to find two DataSourceTables (virtual views) for this join
    List tableList = _map.getObjects(false, DataSourceTable.class);
    Iterator it = tableList.iterator();
    while (it.hasNext()) {
      DataSourceTable ds = (DataSourceTable) it.next();
      String dsid = ds.getIntraModelID();

      // Matching is case-insensitive and uses else-if. When table1 and table2 name the same table,
      // only leftDS is set, so the call fails with the right-table error and a table cannot be
      // joined to itself here.
      if (dsid.equalsIgnoreCase(table1)) {
        leftDS = ds;
      } else if (dsid.equalsIgnoreCase(table2)) {
        rightDS = ds;
      }

      if (leftDS != null && rightDS != null)
        break;
    }

    // check if all the datasource tables in this join exist
    if (rightDS == null || leftDS == null) {
      MessageFormatter errorMsg;
      if (leftDS == null) {
        errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.LeftTableNotExist.fmt.txt", table1);
      } else {
        errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.RightTableNotExist.fmt.txt", table2);
      }
      throw new MetadataException(errorMsg);
    } // end all the datasource tables in this join exist

    // set join type
    JoinType joinType = JoinType.NONE;
    boolean redefine = false;
    // Codes 1 to 4 pick the type and 5 is rejected. Any other value, including 0 or a negative
    // one, falls back to INNER, so the initial NONE never reaches setType.
    switch (type) {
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
      case 5: {
        MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.UnsupportedOperationException.fmt.txt", "JOIN TYPE CROSS");
        throw new MetadataException(errorMsg);
      }
      default:
        joinType = JoinType.INNER;
        break;
    }

    // check duplicate joins
    List joinList = _map.getObjects(BusinessModel.GETOBJECTS_DEFAULT_SEARCH_CRITERIA, Join.class);
    Join join = null;
    find: if (joinList.size() != 0) {
      it = joinList.iterator();
      Join tjoin = null;
      while (it.hasNext()) {
        tjoin = (Join) it.next();
        DataSource leftDataSource = tjoin.getLeftDataSource();
        DataSource rightDataSource = tjoin.getRightDataSource();
        // Sides are matched by object identity. A join already stored in the opposite order is
        // swapped in place so that its left and right follow table1 and table2, and it is then
        // treated as the same join.
        if (leftDS == leftDataSource && rightDS == rightDataSource) {
          join = tjoin;
          break find;
        } else if (leftDS == rightDataSource && rightDS == leftDataSource) {
          tjoin.setLeftDataSource(leftDS);
          tjoin.setRightDataSource(rightDS);
          join = tjoin;
          break find;
        }
      } // end while
    } // end find:

    // redefine an existing join, or add a new one
    if (join != null) {
      // An explicit ID on a pair that is already joined is an error. Without an ID the existing
      // join is redefined in place, with a warning in retInfo[0] and no ID in retInfo[1].
      if (imid != null) {
        MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.DuplicateJoin.fmt.txt", table1, table2);
        throw new MetadataException(errorMsg);
      }
      MessageFormatter messageFormatter = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.RedefinedJoin.fmt.txt", table1, table2);
      retInfo[0] = "%2z" + messageFormatter + "%n";
      redefine = true;
    } else {
      join = _map.newJoin();
      join.setLeftDataSource(leftDS);
      join.setRightDataSource(rightDS);
    }

    // This also applies to a redefined join and overwrites its previous type, as do the settings
    // below.
    join.setType(joinType);

    // set description
    if (description != null && description.length() != 0) {
      join.setDescription(description);
    }

    // allow all join types on this join
    JoinTypeList joinTypeList = new JoinTypeList();
    joinTypeList.addAll(JoinTypeList.ALL_JOIN_TYPES);
    join.setAllowedTypes(joinTypeList);

    // get the conditional expression
    ExpressionInterface expression = StringExpressionUtil.getInstance().newExpression(_map,
        conditions,
        9,
        ResourceScope.PHYSICAL_SCOPE);

    ConditionalExpressionAdapter jce = new ConditionalExpressionAdapter();
    jce.setExpression(expression);
    join.setJoinCondition(jce);

    // check if all tables in this join are referenced in conditions
    List tablesInExpr = ExpressionUtil.getTables(jce);
    List tablesToJoin = new ArrayList();
    tablesToJoin.add(leftDS);
    tablesToJoin.add(rightDS);
    // The condition must reference exactly the two joined tables, no more and no fewer.
    verifyTables(tablesToJoin, tablesInExpr);

    // set custom properties, if any
    if (customProperties != null) {
      Entity entityAttr = newEntity(customProperties);
      join.setExtendedAttributes(entityAttr);
    }

    // set Cardinality type
    Cardinality cardinality;
    // Codes 1 to 4 map in order. Any other value gives UNKNOWN rather than an error.
    switch (cardinalityType) {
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

    // set the given intra-model ID, or report the generated one for a new join
    if (imid != null) {
      // retInfo[1] reports an ID only for a newly created join with no caller-supplied ID.
      join.setIntraModelID(imid);
    } else if (!redefine) {
      retInfo[1] = join.getIntraModelID();
    }

    // add business rule to information map
    _map.addBusinessRule(join);

    // The join is already in the map here, so with verification off it stays unverified, and the
    // closing log line is skipped.
    if (_noVerify)
      return retInfo;

    // do verify
    try {
      // Verification runs only after the join is added to the map, and any failure removes it
      // again before rethrowing.
      _dataServices.verify(join);
    } catch (MetadataException me) {
      _map.removeBusinessRule(join);
      throw me;
    } catch (DataServicesException dse) {
      _map.removeBusinessRule(join);
      throw dse;
    } catch (DataRetrievalException dre) {
      _map.removeBusinessRule(join);
      throw dre;
    }

    _infoLogger.info("On return from addDRelationship() method.");
    return retInfo;
  } // end addDRelationship()

  public String[] addAssociationRule(String imid, String name, String matrixId, String description) throws Exception {
    String[] retInfo = new String[] { null };

    _infoLogger.info("In addAssociationRule() method.");

    if (_map == null) {
      MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
      throw new MetadataException(errorMsg);
    }

    AssociationRule associationRule = _map.newAssociationRule();

    if (matrixId != null) {
      BusinessRule brule = _map.getBusinessRuleByID(matrixId);
      // instanceof is false for null, so both a missing ID and a rule of another kind end in the
      // error.
      if (brule != null && brule instanceof AssociationMatrix) {
        AssociationMatrix matrix = (AssociationMatrix) brule;
        associationRule.setAssociationMatrix(matrix);
      } else {
        throw new MetadataException("Cannot locate the matrix " + matrixId);
      }
    }

    if (imid == null) {
      // A generated ID is reported as a warning line in retInfo[0]. A supplied ID is not reported.
      associationRule.setIntraModelID(_map.generateIntraModelID("_JOIN_MODEL"));
    } else {
      validateImid(imid);
      associationRule.setIntraModelID(imid);
    }

    // The label falls back to the intra-model ID.
    associationRule.setLabel(name == null ? associationRule.getIntraModelID() : name);

    if (description != null) {
      associationRule.setDescription(description);
    }

    _map.addBusinessRule(associationRule);
    if (imid == null) {
      MessageFormatter messageFormatter = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.NewJoinModel.fmt.txt", associationRule.getIntraModelID());
      retInfo[0] = "%3z" + messageFormatter + "%n";
    }

    _infoLogger.info("On return from addAssociationRule() method.");
    return retInfo;
  } // end addAssociationRule

  private void verifyTables(List tablesToJoin, List tablesInExpr) throws MetadataException {
    int joinTablesSize = tablesToJoin.size();
    int tablesInExprSize = tablesInExpr.size();

    // Counts are compared first to pick the message. Joining A and B with a condition on A only
    // gives 2 > 1. A condition on A, B and C gives 2 < 3. A condition on A and C gives 2 == 2 but
    // fails containsAll.
    if (joinTablesSize > tablesInExprSize) {
      MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.AllTablesNotJoinedByCondition.txt");
      throw new MetadataException(errorMsg);
    } else if (joinTablesSize < tablesInExprSize) {
      MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.NotAllTablesInJoinReferenced.txt");
      throw new MetadataException(errorMsg);
    } else if (joinTablesSize == tablesInExprSize) {
      if (!tablesInExpr.containsAll(tablesToJoin)) {
        MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.AllTablesNotJoinedByCondition.txt");
        throw new MetadataException(errorMsg);
      }
    }
  }

  public int addFilter(String filterName, String condition, String folderName, String desc) throws MetadataException, DataServicesException {
    FilterItem filterItem = null;
    int rc = 0;

    if (_map == null) {
      MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
      throw new MetadataException(errorMsg);
    }

    filterItem = _map.newFilterItem();

    if (filterName == null) {
      List filterList = _map.getObjects(false, FilterItem.class);
      // The default name is one past the current filter count, so three filters give "Filter4". It
      // is not checked against existing names here.
      filterName = "Filter" + (filterList.size()+1);
    }

    filterItem.setLabel(filterName);
    filterItem.setDescription(desc);

    if (_isRelational) {
      ExpressionInterface expression = IQModelImplUtilities.newPredicate(_map, condition,
          ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE);

      filterItem.setExpression(expression);
    } else {
      ResourceAwareStringExpression rase = (ResourceAwareStringExpression) StringExpressionUtil.getInstance().newExpression(_map, condition);

      MemberFilterExpression filterExpression = parseForMemberFilterExpression(rase);
      filterItem.setExpression(filterExpression);
    }

    // filterName is never null here because it was defaulted above. A name that is already an item
    // ID only sets rc to 1, and the filter is still added.
    if (filterName != null) {
      if (_map.getBusinessItemByID(filterName) != null)
        rc = 1;
    }

    String imid = _map.generateIntraModelID(filterName);
    filterItem.setIntraModelID(imid);

    // verify the filter
    if (!_noVerify)
      _dataServices.verify(filterItem);

    // get foldername where we want to keep the filter
    MapFolder mapFolder = getMapFolder(folderName, false);
    // This is reached only when verification passed or is off, so a failing filter is never added
    // to the folder or the map.
    mapFolder.addBusinessItem(filterItem);
    _map.addBusinessItem(filterItem);

    return rc;
  }

  public String[] addFilter(String filterName, String condition, String folderPath,
      String desc, String imid, String[] customProperties, boolean createMapFolder, boolean hidden)
      throws MetadataException, DataServicesException {
    FilterItem filterItem = null;
    boolean notOlapPromptedFilter = true;
    String[] retInfo = { null, null };

    _infoLogger.info("In addFilter() method.");

    if (_map == null) {
      MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
      throw new MetadataException(errorMsg);
    }

    if (imid != null) {
      validateImid(imid);
    }

    filterItem = _map.newFilterItem();

    if (filterName == null) {
      List filterList = _map.getObjects(false, FilterItem.class);
      filterName = "Filter" + (filterList.size()+1);
    }

    filterItem.setLabel(filterName);
    filterItem.setDescription(desc);
    filterItem.setIsHidden(hidden);

    if (!_isRelational) {
      ResourceAwareStringExpression rase = (ResourceAwareStringExpression) StringExpressionUtil.getInstance().newExpression(_map, condition);

      MemberFilterExpression filterExpression = parseForMemberFilterExpression(rase);
      filterItem.setExpression(filterExpression);

      List members = filterExpression.getMemberNames();
      Iterator memberIt = members.iterator();
      while (memberIt.hasNext()) {
        Object member = memberIt.next();
        // A prompt among the member names marks the filter as prompted, and such OLAP filters skip
        // verification below.
        if (member instanceof Prompt) {
          notOlapPromptedFilter = false;
          break;
        }
      }
    } else {
      ExpressionInterface expression = IQModelImplUtilities.newPredicate(_map, condition,
          ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE);

      filterItem.setExpression(expression);
    }

    if (imid == null) {
      imid = _map.generateIntraModelID(filterName);
      retInfo[1] = imid;
    }
    filterItem.setIntraModelID(imid);

    // set extended properties for this filterItem
    if (customProperties != null) {
      Entity entityAttr = newEntity(customProperties);
      filterItem.setExtendedAttributes(entityAttr);
    }

    if (!_noVerify && notOlapPromptedFilter) {
      _infoLogger.info("In verifying a filter");

      // verify filter before going to save
      _dataServices.verify(filterItem);

      _infoLogger.info("return from verifying a filter");
    }

    // get foldername where we want to keep the filter
    MapFolder mapFolder = getMapFolder(folderPath, createMapFolder);
    mapFolder.addBusinessItem(filterItem);
    _map.addBusinessItem(filterItem);

    // check for duplicate name and return warning if it exists
    filterName = filterItem.getLabel();
    // The duplicate check runs after the filter is added, so a name clash yields a warning in
    // retInfo[0] rather than an error.
    String warning = checkDuplicateName(filterItem.getIntraModelID(), filterName, FilterItem.class, mapFolder);
    if (warning != null) {
      retInfo[0] = (retInfo[0] == null) ? warning : retInfo[0] + warning;
    }

    _infoLogger.info("On return from addFilter() method.");
    return retInfo;
  }

  private void addLookupValues(LookupList lookupList, String[] valuesList, boolean replace) throws MetadataException {
    // valuesList holds pairs. The even index is the unformatted value and the odd index is the
    // value passed first to LookupValue. An odd length drops the last element, so length 5 gives
    // two pairs.
    int nPair = valuesList.length / 2;
    List lookupValues = lookupList.getValuesList();
    // Without replace, new values are appended to the existing list.
    if (lookupValues == null) {
      lookupValues = new ArrayList();
    } else if (replace) {
      lookupValues.clear();
    }
    for (int i = 0; i < nPair; i++) {
      String unformatted = valuesList[i * 2];
      LookupValue lookupValue = new LookupValue(valuesList[i * 2 + 1],unformatted,true);
      lookupValues.add(lookupValue);
    }

    lookupList.setValuesList(lookupValues);
  }

  public String[] addNewFolder(String folderName, String parentFolder, String description,
      String[] customProperties, boolean createMapFolder) throws MetadataException {
    String[] retInfo = { null };

    _infoLogger.info("In addNewFolder() method.");

    if (_map == null) {
      MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
      throw new MetadataException(errorMsg);
    }

    // get the parent folder, or create a parent folder
    MapFolder parentMapFolder = getMapFolder(parentFolder, createMapFolder);

    // see if the folder with the name already exists?
    MapFolder newFolder = parentMapFolder.getSubfolder(folderName);
    if (newFolder != null) {
      MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.DuplicateFolderName.fmt.txt", folderName);
      throw new MetadataException(message);
    }

    // The entity is built before the subfolder exists, so a failure here leaves nothing to remove.
    Entity entityAttr = null;
    if (customProperties != null) {
      entityAttr = newEntity(customProperties);
    }

    newFolder = parentMapFolder.newSubfolder();
    try {
      newFolder.setLabel(folderName);

      // set description of folder
      if (description != null) {
        newFolder.setDescription(description);
      }

      // set entity attributes
      if (customProperties != null) {
        newFolder.setExtendedAttributes(entityAttr);
      }
    } catch (MetadataException e) {
      // This removes the half-built subfolder, so a failed call leaves the parent folder
      // unchanged.
      parentMapFolder.deleteSubfolder(newFolder);

      // throw exception
      throw e;
    }

    // check duplicate folder name
    if (countOfFolderName(parentMapFolder, folderName) > 1) {

      // warning mesage => folderName, fullPath
      MessageFormatter messageFormatter = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.DupFolderName.fmt.txt", folderName, parentMapFolder.getDisplayPath());
      // A count above one only adds a warning, and the folder stays created.
      retInfo[0] = "%2z" + messageFormatter + "%n";
    }

    _infoLogger.info("On return from  addNewFolder() method.");
    return retInfo;
  }

  public int addFolder(String folderName, String parentFolder, String description,
      String[] customProperties, boolean createMapFolder) throws MetadataException {
    // Any warning from addNewFolder is dropped, and the result is always 0.
    addNewFolder(folderName, parentFolder, description, customProperties, createMapFolder);
    return 0;
  }

  /**
   * Return bits: 2 when a map with the target name already exists in the folder, and 1 when the
   * saved map has no business items. Both together give 3. A duplicate name does not stop the
   * save.
   */
  public int saveMapToFolder(String mapName, String mapPath, String changeHistoryNote, boolean create_folder,
      boolean allowMajorVersionIncrease, boolean allowMinorVersionIncrease) throws Exception {
    _infoLogger.info("In saveMapToFolder() method.");
    FolderInterface folder = _folder;
    int rc = 0;

    // Without a map nothing is saved and 0 is returned, the same as a clean save.
    if (_map == null)
      return 0;

    boolean saveAs = false;
    if (mapPath != null && mapPath.length() != 0) {
      // make it standardized to a relative path of root
      mapPath = getRelativePath(mapPath);

      // new folderPath
      if (!mapPath.equals(_mapPath) || _folder == null) {
        // The folder is looked up only when the path changes or none is cached. A different folder
        // makes this a save-as.
        folder = getMetadataInterface(mapPath, create_folder);
      }

      if (folder != _folder) {
        saveAs = true;
      }
    }

    String currentMapName = _map.getLabel();
    if (mapName != null && mapName.length() > 0) {
      if (!mapName.equalsIgnoreCase(currentMapName)) {
        saveAs = true;
      }

      _map.setLabel(mapName);

      // check for the map with the name already exists
      if (saveAs || !_updateMap && !_autoReplaceMap) {
        // used getItemByType, not getItem. Otherwise we may get the
        // information map we are currently working on.
        BriefInformationMap briefMap = (BriefInformationMap) folder.getItemByType(mapName, "BriefInformationMap");
        // A duplicate is checked on a save-as, or on a first save when auto-replace is off. It is
        // only flagged in rc, and the save still proceeds.
        if (briefMap != null) {
          // duplicate information map name
          rc = 2;
        }
      }
      // set root folder label to map name
      MapFolder root = _map.getRootMapFolder();
      root.setLabel(mapName);
    }

    // delete existing map in all cases if autoReplaceMap is on
    BriefInformationMap briefMap = (BriefInformationMap) folder.getItemByType(_map.getLabel(), "BriefInformationMap");
    // This uses the label just set, so with auto-replace the map of the new name in the target
    // folder is deleted before saving.
    if (_autoReplaceMap && briefMap != null) {
      folder.deleteItem(briefMap);
    }

    // save Map
    BriefInformationMap origBriefMap = _map.getBriefMap();
    // With no map of this name in the target folder, a new object is saved. The old brief map is
    // cleared to get a fresh GUID and is restored if the save fails.
    if (briefMap == null && origBriefMap != null) {
      // set to null, so to generate a new GUID for a map
      _map.setBriefMap(null);
    }

    try {
      _map.save(folder, changeHistoryNote);
    } catch (MetadataException e) {
      // The save is retried once with version-increase options, only for these two reason codes
      // and only when at least one increase is allowed. A failing retry propagates without the
      // state restore below.
      if ((allowMajorVersionIncrease || allowMinorVersionIncrease)
          && (e.hasReasonWithCodes(1, 234) || e.hasReasonWithCodes(1, 235))) {
        Map saveOptions = new HashMap();
        if (allowMajorVersionIncrease) {
          // allow majorVersion increased
          saveOptions.put("AllowMajorVersionIncrease", "true");
        }
        if (allowMinorVersionIncrease) {
          // allow minorVersion increased
          saveOptions.put("AllowMinorVersionIncrease", "true");
        }
        _map.save(folder, changeHistoryNote, saveOptions);
      } else {
        if (briefMap == null && origBriefMap != null) {
          // Recover to previous state
          _map.setBriefMap(origBriefMap);
        }
        // The label and root folder label are rolled back, so a failed save-as leaves the map
        // under its old name. Only this path wraps the exception.
        if (saveAs && mapName != null) {
          // Recover to previous state
          _map.setLabel(currentMapName);
          // set root folder label to map name
          MapFolder root = _map.getRootMapFolder();
          root.setLabel(currentMapName);

          // save as a new map caused exception, return e
          throw new MetadataException(e);
        } else {
          // save a map caused exception, return it
          throw e;
        }
      }
    }

    // updated current folder name
    _folder = folder;
    // updated mapPath
    _mapPath = mapPath;

    // copy/merge security permission list from old map to new map
    BriefInformationMap toBriefMap = _map.getBriefMap();
    // This is reached only after a successful save, so _folder and _mapPath change only then.
    // _mapPath takes mapPath even when it is null or empty. Permissions are copied only on a
    // save-as from an old map that still exists. If copying fails, the new copy is deleted again.
    if (saveAs && origBriefMap != null && origBriefMap.isObjectAlive()) {
      try {
        copyAllExplicitPermissions(origBriefMap, toBriefMap);
      } catch (Exception e) {
        // failed to fork Row Level Permission
        folder.deleteItem(toBriefMap);

        // Throw an exception
        MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.ErrorOnSaveRLP.fmt.txt", mapName);
        throw new MetadataException(message, e);
      }
    }

    List list = _map.getObjects(true, BusinessItem.class);
    if (list.size() == 0) {
      rc |= 1; // map with no item is saved
    }

    // Later saves are treated as updates, so the same name is not flagged as a duplicate.
    // Auto-replace must be set again before each save.
    _autoReplaceMap = false;
    // set to true to avoid dup information maps error
    _updateMap = true;

    _infoLogger.info("On return from saveMapToFolder() method.");
    return rc;
  }

  // Assumed allowMajorVersionIncrease and allowMinorVersionIncrease are false
  public int saveMapToFolder(String mapName, String mapPath, String changeHistoryNote, boolean create_folder) throws Exception {
    return saveMapToFolder(mapName, mapPath, changeHistoryNote, create_folder, false, false);
  }

    public int delMapFromFolder(String mapName, String mapPath)  
    throws Exception
	{
    	FolderInterface folder = _folder;
    	_infoLogger.info("In deleteMapFromFolder() method.");

    	// A null or empty path keeps the current folder; a path equal to the current one reuses it
    	// only while a folder is held.
    	if( mapPath != null && mapPath.length() != 0 )
    	{
    		mapPath = getRelativePath(mapPath);
    		if ( !mapPath.equals(_mapPath) || _folder == null)
    			folder = getMetadataInterface( mapPath, false);
    	}

    	BriefInformationMap briefMap = (BriefInformationMap)folder.getItemByType(mapName, "BriefInformationMap");
    	// Returns 1 when the map is not in the folder, 0 after a deletion.
    	if( briefMap == null )
    		return 1;
    	folder.deleteItem(briefMap);

    	String folderPath = null;
		folderPath  = folder.getPath();
		// Adds the leading slash and the quotes, so "Shared/Maps" is logged as "\"/Shared/Maps\"".
		if ( folderPath != null)
			folderPath = "\"" + ( folderPath.indexOf("/") == 0 ? folderPath : "/"+folderPath ) + "\"" ;
		else
			folderPath = "\"N/A\"";

		// These MDC keys must be set before the audit call below, which carries its data only
		// through the MDC and logs an empty message.
		MDC.put("actionID", 5 );
		MDC.put("action","Delete");
		MDC.put("actionType","Persisted");
		MDC.put("sessionID", _session.getEntityKey());
		MDC.put("user", _session.getUserContext().getResolvedUserId());
		MDC.put("transID", briefMap.getReposId());
		MDC.put("folder", folderPath);
		MDC.put("map", "\"" + mapName  + "\"");
		_auditLogger.info("");

    	_infoLogger.info("On return from deleteMapFromFolder() method.");
		return 0;
	}
    
    /**
     * Delete Information Map Objects
     * type: 1, "DataItem", 2, "FilterItem", 3, "Prompt"
     * 6, "Join", 7, "Association Rule" 
     * 9, "DataSource", 4, "identity-driven prompt"
     */
    public String[] deleteBMO (String imid, int type, boolean cascadeDelete)
    throws MetadataException
    {
    	_infoLogger.info("In deleteBMO() method.");
    	
    	if (_map == null) 
        {
            MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
            throw new MetadataException(errorMsg); 
        }

    	// The returned array always has one entry: the concatenated messages, or null when nothing
    	// was reported.
    	String[] retInfo = { null };
    	String message = null;
    	
    	switch(type)
    	{
	       case 1 :
	       case 2 :
	       case 3 :
	       case 4 :
	           if(imid == null)
	           {
	        	   Class objectType = 
		    			type == 1? DataItem.class:
		    				(type == 2? FilterItem.class: Prompt.class);
		       	   // Type 4 takes the identity-driven prompts rather than a query by class; types
		       	   // 1 to 3 fetch every item of the class chosen above.
		       	   List<BusinessItem> itemsList = (type == 4)?
		    			(List) _map.getIdentityDrivenPropertyPrompts():
		        		_map.getObjects(BusinessModel.GETOBJECTS_DEFAULT_SEARCH_CRITERIA, objectType);
		           for(BusinessItem item : itemsList)
		           {
	            	   message = deleteOneBItem(item, type, cascadeDelete);
		    	       if (message != null)
		    	    	   retInfo[0] = (retInfo[0] == null)? message: retInfo[0] + message;
		           }
		           return retInfo;
	           }
	           
	           BusinessItem item = _map.getBusinessItemByID(imid);
	    	   // For type 4 with an ID the item is checked against Prompt, so any prompt ID is
	    	   // accepted here, not only identity-driven ones.
	    	   Class itemClass = type == 1 ? DataItem.class : type == 2 ? 
	    			   					FilterItem.class : Prompt.class ;
	    	   if(item == null || !itemClass.isInstance(item) )
	    	   {
	    		    MessageFormatter noItemMessage = 
	    		    	BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.NoBMO.fmt.txt",
	    				type, imid);
	    		    // A missing ID, or an ID whose object is of the wrong kind, is reported as a
	    		    // message rather than thrown.
	    		    retInfo[0] = "%2z" + noItemMessage + "%n";
	    		    return retInfo;
	    	   }
	    	   
	    	   retInfo[0] = deleteOneBItem(item, type, cascadeDelete);
	    	   break;
	       
	       case 6 :
	       case 7 :
	 
	    	   Class ruleClass = type == 6 ? Join.class : AssociationRule.class;

	    	   // Deleting all joins or association rules gives no per-rule messages, so the
	    	   // returned entry stays null.
	    	   if(imid == null)
	    	   {
	    		   List<BusinessRule> rulesList = _map.getObjects(BusinessModel.GETOBJECTS_DEFAULT_SEARCH_CRITERIA, ruleClass);
		           for(BusinessRule rule : rulesList)
		           {
		        	   _map.removeBusinessRule(rule);
		           }
		           return retInfo;
	    	   }
	    	   
	           BusinessRule rule = _map.getBusinessRuleByID(imid);
	    	   if(rule == null || !ruleClass.isInstance(rule) )
	    	   {
	    		    MessageFormatter noRuleMessage =
	    		    	BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.NoBMO.fmt.txt",
	    		    	type, imid);
	    		    retInfo[0] = "%2z" + noRuleMessage + "%n";
	    		    return retInfo;
	    	   }
	    	   
	    	   _map.removeBusinessRule(rule);
	    	   break;
	    	   
	       case 9 :    		
	           
	    	   if(imid == null)
	           {
		           List<DataSource> itemsList = _map.getObjects(BusinessModel.GETOBJECTS_DEFAULT_SEARCH_CRITERIA, DataSource.class);
		           for(DataSource ds : itemsList)
		           {
            		   message = deleteOneDataSource(ds, type, cascadeDelete);
	    	           if(message != null)
	    	    	       retInfo[0] = (retInfo[0] == null)? message: retInfo[0] + message;
		           }
		           return retInfo;
	           }
	           
	    	   DataSource ds = _map.getDataSourceByID(imid);
	    	   if(ds == null)
	    	   {
        		   MessageFormatter noDataSourceMessage = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.NoBMO.fmt.txt",
        				type, imid);
        		   retInfo[0] = "%2z" + noDataSourceMessage + "%n";
        		   return retInfo;
	    	   }
	    	   
	    	   retInfo[0] = deleteOneDataSource(ds, type, cascadeDelete);
	    	   break;           

	       // An unknown type deletes nothing and returns the array with a null entry.
	       default :
	    	   break;
    	}
    	
        _infoLogger.info("On return from deleteBMO() method.");
    	return retInfo;
    }
    
    /**
     * Only checks that a map is open; returns 0.
     * @throws MetadataException if no map is open
     */
    public int delFolder(String folder, String mapPath)
    throws MetadataException
    {
    	if (_map == null) 
        {
            MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
            throw new MetadataException(errorMsg); 
        }
    	return 0;
    }

    /*
     * Helper method to add all the columns related to a data source to an information 
     * map. The data items go into a new subfolder when _createTargetFolder is set, 
     * else into the root folder. Returns notes for the inserted items, plus the warnings 
     * from checkDuplicateName() about name duplication in the folder.  
     */
    private String addAllColumnsToMap (DataSource dataSource )
    throws MetadataException
    {
        _infoLogger.info("In addAllColumnsToMap() method.");
        
    	List itemList = _map.newDataItems(dataSource,  _options);
    	MapFolder mapFolder = _map.getRootMapFolder();
    	MapFolder subFolder = null;
    	if(_createTargetFolder)
    	{
    		String imid = dataSource.getIntraModelID();
    		// When a subfolder already has this data source's ID as its name, a generated ID
    		// becomes the label instead.
    		if(mapFolder.getSubfolder(imid) != null)
    		    imid = _map.generateIntraModelID(imid);
    		subFolder = mapFolder.newSubfolder();
    		subFolder.setLabel(imid);
    	}
    	mapFolder = subFolder == null ? mapFolder : subFolder;
    	
    	// Only table sources are sorted by full name; items from other sources keep the order in
    	// which newDataItems returned them.
    	if(dataSource instanceof DataSourceTable)
    	{
	    	// Sort on the complete name
	    	BaseStringComparator comparator = new BaseStringComparator(true, true);
	    	Collections.sort(itemList, comparator);    	
    	}
    	
    	Iterator iterator = itemList.iterator();
    	StringBuffer messages = new StringBuffer();
    	while (iterator.hasNext())
    	{
    		DataItem di = (DataItem)iterator.next();
    		// 1 column, 2 hierarchy, 3 measure, 4 named set, 5 calculated member
    		int structureType = 1;
    		String name = null;
    		StructureOfDataItem itemStruct = di.getStructure();
    		ExpressionInterface expr = di.getExpression();
    		if(itemStruct == StructureOfDataItem.STRUCTURE_COLUMN)
    		{
    			// try to construct a complete name from the expression.... scalar DI can be created 
    			// from OLAP sources in which case the expr is unlikely to be a qualified column.
    		    structureType = 1;
    			if(expr instanceof QualifiedColumn)
    			{
    				QualifiedColumn column = (QualifiedColumn)expr;
    				// With data source label "Sales" and SAS name "Amount" the note shows
    				// "Sales.Amount".
    				name = dataSource.getLabel() + "." + column.getSasName();
    			}
    			else if (expr instanceof ResourceAwareStringExpression)
    			{
    			    ResourceAwareStringExpression rase = (ResourceAwareStringExpression)expr;
    			    List resources = rase.getResources(QualifiedColumn.class, BusinessModel.SEARCH_NONRECURSIVELY);
    			    // When the expression refers to no column or to several, no name is built and
    			    // the note carries a null name.
    			    if(resources.size() == 1)
    			    {
		    		    // do not attempt to construct an expression.  
    			    	QualifiedColumn column  = (QualifiedColumn)resources.get(0);
		    			name = dataSource.getLabel() + "." + column.getSasName();
    			    }
    			}
    			else
    			{
    			    _infoLogger.info("Unexpected class of data item expressionInterface from ProcInfoMaps.addAllColumnsToMap");
                    name = dataSource.getLabel() + "." + di.getLabel();
    			}
    		}
    		else if (itemStruct == StructureOfDataItem.STRUCTURE_HIERARCHY)
    		{
    			structureType = 2;
    			List resources = di.getResources(Hierarchy.class, BusinessModel.SEARCH_NONRECURSIVELY);
    			// The name is taken only when exactly one hierarchy resource is found; otherwise
    			// it stays null.
    			if(resources.size() == 1)
    			{
		    	    Hierarchy hierarchy = (Hierarchy)expr;
		   		    name = hierarchy.getDimensionName() + "." + hierarchy.getHierarchyName();
    			} 	
    		}
    		else if (itemStruct == StructureOfDataItem.STRUCTURE_MEASURE)    			
    		{
    			structureType = 3;
    			List resources = di.getResources(Measure.class, BusinessModel.SEARCH_NONRECURSIVELY);
    			if(resources.size() == 1)
    			{
		    	    Measure measure = (Measure)expr;
		   		    name = measure.getMeasureName();
    			} 	
    		}
    		else if (itemStruct == StructureOfDataItem.STRUCTURE_NAMED_SET)
    		{
    			structureType = 4;
    			NamedSet namedSet = (NamedSet)expr;
		   		name = namedSet.getDimensionName() + "." + namedSet.getLabel();
    		}
    		else if (itemStruct == StructureOfDataItem.STRUCTURE_CALCULATED_MEMBER)
    		{
    			structureType = 5;
    			CalculatedMember calculatedMember = (CalculatedMember)expr;
		   		name = calculatedMember.getDimensionName() + "." + calculatedMember.getLabel();
    		}
    		else
    		{
    			if(_infoLogger.isDebugEnabled())
    				_infoLogger.info("Unexpected data item struct from ProcInfoMaps.addAllColumnsToMap: " + itemStruct);
	            name = dataSource.getLabel() + "." + di.getLabel();
    		}
    		// The item is added to the map first and then placed in the target folder, so the
    		// duplicate check below already sees it in the folder.
    		_map.addBusinessItem(di);
    		mapFolder.addBusinessItem(di);
    		MessageFormatter messageFormatter = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.DataItemInsertedNote.fmt.txt", 
    				structureType, name, percentSignHandling( di.getIntraModelID() ) ) ;
    		messages.append("%3z").append(messageFormatter).append("%n");
    		
    		// Any warning about a name clash in the folder is appended after the item's insertion
    		// note.
    		String warning = checkDuplicateName(di.getIntraModelID(), di.getLabel(), RootDataItem.class, mapFolder);
    		if(warning != null)
    			messages.append(warning);  		
    	}
    	
        _infoLogger.info("On return from addAllColumnsToMap() method.");
    	return messages.toString();
    }
    
    /**
     * export an information map as an XML String.
     * @param mapName, name of information map
     * @param mapPath, path of the information map in the folder tree 
     * any null value, means to use default value: 
     * mapName = current map name
     * mapPath = current mapPath.
     * If both are null, the current map is exported.
     * @return string of XML format of the information map object
     * @throws Exception
     */
    public String exportInformationMap(String mapName, String mapPath)
    throws Exception
    {
		FolderInterface folder = _folder;
		InformationMap map = null;
    	_infoLogger.info("In exportInformationMap() method.");

		// With no name and no path the open map is exported without looking anything up in a
		// folder.
		if(mapPath == null && mapName == null)
		{
			return PersistenceUtilities.getMapText(_map, 4);
		}
		else if(mapPath == null)
		{
			// A name without a path needs the current folder; when none is held an exception is
			// thrown.
			if(_folder == null)
			{
				MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MapPathMissing.txt");
				throw new MetadataException(errorMsg);
			}
			folder = _folder;
		}
		else 
		{
			// A path without a name exports the map of the current name from that folder.
			if (mapName == null)
				mapName = _mapName;

			// An empty path keeps the current folder.
			if( mapPath != null && mapPath.length() != 0 )
			{
				mapPath = getRelativePath(mapPath);
				if ( !mapPath.equals(_mapPath) || _folder == null)
					folder = getMetadataInterface( mapPath, false);
			}
		}
		BriefInformationMap briefMap = (BriefInformationMap)folder.getItemByType(mapName, "BriefInformationMap");
		if( briefMap != null ){
			map = InformationMapFactory.getInstance().newInformationMap(_session, _service, briefMap);
		}
		else
		{
			MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MapNotExist2.fmt.txt",mapName);
			throw new MetadataException(errorMsg);
		}
		
    	_infoLogger.info("On return from exportInformationMap() method.");
		return PersistenceUtilities.getMapText(map, 4);
    }
    
	/**
	 * import an information map from an XML file and make it the current map.
     * Warning messages will be returned if duplicate names are found in the folders.    
	 * @param filename, an xml file to be imported
	 * @return an array containing the warning messages (or null), the infomap object, 
	 * the map name and, if the map has a data source, "TABLE" or "CUBE".
	 * @throws Exception
	 */
    public Object[] importInformationMap(String mapName, String mapPath,  String filename, boolean noVerify)
            throws Exception {
        _infoLogger.info("In importInformationMap() method.");
		String XML = importXML(filename);
		InformationMap imap = PersistenceUtilities.importMap(XML, _session, _service, null);
    	if( imap == null)
		{
            MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.FailToImport.txt");
			throw new MetadataException(errorMsg);
		}

		_map = imap;
        // The computational locale is read from the imported map before setAggFunctionsMap runs.
        _computationalLocale = _map.getComputationalLocale();
        setAggFunctionsMap();
        
        _mapName = _map.getLabel();
        // checkDataSource sets the data source flags that decide the fourth entry of the result.
        checkDataSource();
 
		_noVerify = noVerify;
        Object[] retInfo = { null, null, null, null };
		StringBuffer warnings = null;
		
		warnings = checkDupNamesInFolders(_map.getRootMapFolder(),  warnings);
		retInfo[0] = warnings == null ? null : warnings.toString();
		retInfo[1] = imap;
		retInfo[2] = _mapName;
		// The fourth entry stays null when the map has no data source.
		if (_hasDataSource) {
			retInfo[3] = _isRelational ? "TABLE" : "CUBE";
		}
        _infoLogger.info("On return from importInformationMap() method.");

		return retInfo;
    }
    
    private MapFolder getNestedMapFolder(MapFolder root, String folderName, boolean create_folder) 
    throws MetadataException
    {
    	MapFolder mapFolder = root;
    	// Each segment is one folder level: "a/b" resolves "a" under the root, then "b" under "a".
    	// Trailing empty segments are dropped by split, but "a//b" yields an empty name in the
    	// middle.
    	String[] folderNames = folderName.split("/");
    	int  levels = folderNames.length;
    	for(int i = 0; i < levels; i++)
    	{	
    		mapFolder = getMapFolderByName(mapFolder, folderNames[i], create_folder);
    	}
    	return mapFolder;
    }
    
    private MapFolder getMapFolder(String folderName, boolean create_folder)
    throws MetadataException
    {
    	_infoLogger.info("In getMapFolder() method.");

    	MapFolder root = _map.getRootMapFolder();
    	if(folderName == null || folderName.trim().length() == 0 || folderName.equals("/"))
    		return root;

    	// A leading slash marks a path from the root, which is split into nested levels.
    	if(folderName.charAt(0) == '/')
    	{
    		return getNestedMapFolder(root, folderName.substring(1), create_folder);
    	}
    	else
    	{
        	_infoLogger.info("On return from getMapFolder() method.");

    		// A name without a leading slash is looked up as a single subfolder of the root and is
    		// not split, so "a/b" is searched for as one folder named "a/b".
    		return getMapFolderByName(root, folderName, create_folder);
    	}
    }
    
    private MapFolder getMapFolderByName(MapFolder parent, String folderName, boolean create_folder)
    throws MetadataException
    {
    	_infoLogger.info("In getMapFolderByName() method.");

    	MapFolder mapFolder = parent.getSubfolder(folderName);	
    	if(mapFolder == null)
    	{
    		String path = parent.getDisplayPath();
    		// The root display path is "/", so no second slash is added before the missing name in
    		// the message.
    		if(!path.equals("/"))
    		    path+="/";
    		
            if(!create_folder)
            {
                MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.InvalidFolder.fmt.txt",
                		path + folderName);
            	throw new MetadataException(errorMsg);            	
            }
    			
    		mapFolder = parent.newSubfolder();
    		// The new subfolder is deleted again when the label is rejected, so a failed call
    		// never leaves an unlabeled subfolder behind under the parent.
    		if(!mapFolder.isValidLabel(folderName))
    		{
    			parent.deleteSubfolder(mapFolder);
                MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.InvalidFolderName.fmt.txt",
                		folderName);
            	throw new MetadataException(errorMsg);            	
    		}
            mapFolder.setLabel(folderName);
    	}
    	
    	_infoLogger.info("On return from getMapFolderByName() method.");

    	return mapFolder;
    }
    
    private int countOfFolderName(MapFolder parent, String folderName)
    {	
    	List folderList = parent.getSubfolders();
    	Iterator iterator = folderList.iterator();
    	int count = 0;
       
        while(iterator.hasNext() )
        {
        	MapFolder folder = (MapFolder)iterator.next();
    		// Labels are compared ignoring case, so "Sales" and "SALES" both count.
    		if(folder.getLabel().equalsIgnoreCase(folderName) )
    			count++;
        }
    	
    	return count;
    }

	//
	// Get the data for the requested kind of items
	// (1 = data items, 4 = data sources, 2 = filters, otherwise joins).
	// The return value is a 2-D array of Strings.
	//
	public String[][] getDataInfo(int what) throws MetadataException
	{
		// Column count per kind: data items 9, data sources 5, filters and joins 6. Cells left
		// unset stay null, e.g. column 4 for cube sources and column 8 for OLAP data items.
		int totalAttributes = what == 1 ? 9 : what == 4 ? 5 : 6;
		String[][] contentsInfo = (String[][]) null;
		List dataList = new ArrayList();
		StringExpressionUtil exprUtil = StringExpressionUtil.getInstance();

		_infoLogger.info("In getDataInfo() method.");

		if (what == 1)
			dataList = _map.getObjects(false, DataItem.class);
		else if (what == 4)
			dataList = _map.getObjects(false, DataSource.class);
		else if (what == 2)
			dataList = _map.getObjects(BusinessModel.GETOBJECTS_INCLUDE_HIDDEN,
					FilterItem.class);
		else
			dataList = _map.getObjects(false, Join.class);

		// Rows come back in comparator order, not in the map's own order.
		BaseStringComparator comparator = new BaseStringComparator(true, true);
		Collections.sort(dataList, comparator);

		int totalItems = dataList.size();
		contentsInfo = new String[totalItems][totalAttributes];

		for (int i = 0; i < totalItems; i++)
		{
			BusinessItem item = null;
			if (what == 4)
			{
				DataSource dataSource = (DataSource) dataList.get(i);
				contentsInfo[i][1] = dataSource
						.getIntraModelID();
				contentsInfo[i][3] = dataSource.getDescription();

				if (_isRelational)
				{
					// Relational maps are read as tables and other maps as cubes; the casts rely
					// on that split.
					DataSourceTable table = (DataSourceTable) dataSource;
					SASLibrary sasLibrary = (SASLibrary) table
							.getAccessPath().getSchema();
					String lib = sasLibrary.getLabel();
					contentsInfo[i][0] = lib + "." + table.getSasName();
					contentsInfo[i][2] = table.getLabel();
					// Only the first RequiredDataSources object is consulted. A table is "YES"
					// only when it is listed there.
					List rdsList = _map.getObjects(false,
							RequiredDataSources.class);
					contentsInfo[i][4] = "NO";

					if (rdsList != null && rdsList.size() > 0)
					{
						RequiredDataSources requiredDS = (RequiredDataSources) rdsList
								.get(0);
						List dataSources = requiredDS.getDataSources();
						if (dataSources.contains(table))
							contentsInfo[i][4] = "YES";
					}
				}
				else
				{
					DataSourceCube cube = (DataSourceCube) dataSource;
					Schema schema = cube.getAccessPath()
							.getSchema();
					String schemaName = schema.getLabel();
					contentsInfo[i][0] = schemaName + "."
							+ cube.getCubeName();
					contentsInfo[i][2] = cube.getLabel();
				}
			}
			else if (what == 5)
			{
				Join join = (Join) dataList.get(i);
				contentsInfo[i][0] = join.getIntraModelID();

				DataSourceTable table = join.getLeftDataSource();
				SASLibrary sasLibrary = (SASLibrary) table.getAccessPath()
						.getSchema();
				String lib = sasLibrary.getLabel();
				contentsInfo[i][1] = lib + "." + table.getSasName();

				table = join.getRightDataSource();
				sasLibrary = (SASLibrary) table.getAccessPath().getSchema();
				lib = sasLibrary.getLabel();
				contentsInfo[i][2] = lib + "." + table.getSasName();

				ConditionalExpression condition = join.getJoinCondition();
				Cardinality cardinality = join.getCardinality();
				// Any cardinality not listed maps to the empty string in CARDINALITY[0].
				contentsInfo[i][3] = cardinality == Cardinality.ONE_TO_ONE ? CARDINALITY[1]
						: cardinality == Cardinality.ONE_TO_MANY ? CARDINALITY[2]
								: cardinality == Cardinality.MANY_TO_ONE ? CARDINALITY[3]
										: cardinality == Cardinality.MANY_TO_MANY ? CARDINALITY[4]
												: cardinality == Cardinality.UNKNOWN ? CARDINALITY[5]
														: CARDINALITY[0];

				JoinType joinType = join.getType();
				// Any other join type is reported as "NONE".
				contentsInfo[i][4] = joinType == JoinType.INNER ? JOIN_TYPES[1]
						: joinType == JoinType.LEFT ? JOIN_TYPES[2]
								: joinType == JoinType.RIGHT ? JOIN_TYPES[3]
										: joinType == JoinType.FULL ? JOIN_TYPES[4]
												: JOIN_TYPES[0];

				if (condition instanceof ConditionalExpressionAdapter)
				{
					ConditionalExpressionAdapter jce = (ConditionalExpressionAdapter) condition;
					contentsInfo[i][5] = exprUtil
							.getReadableText(jce.getExpression());
				}
				else if ((Object) condition instanceof CompoundConditionalExpression)
				{
					CompoundConditionalExpression compound = (CompoundConditionalExpression) (Object) condition;
					contentsInfo[i][5] = exprUtil
							.getReadableText(compound.getExpression());
				}
			}
			else
			{
				if (what == 1)
					item = (DataItem) dataList.get(i);
				else
					item = (FilterItem) dataList.get(i);

				contentsInfo[i][0] = item.getLabel();
				contentsInfo[i][1] = item.getIntraModelID();

				MapFolder mapFolder = _map.getMapFolderContaining(item);
				contentsInfo[i][2] = mapFolder.getDisplayPath();
				contentsInfo[i][3] = item.getDescription();

				if (what == 1)
				{
					DataItem di = (DataItem) item;
					ExpressionInterface expr = di.getExpression();
					if (_isRelational)
						contentsInfo[i][4] = exprUtil.getReadableText(expr);
					else
						contentsInfo[i][4] = OLAPStringExpressionUtil
								.getReadableText(expr);

					// Codes 2 to 6 map to type names; anything else is reported as "Not Set".
					int type = expr.getExpressionType();
					String typeString;
					switch (type)
					{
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
						break;
					}
					contentsInfo[i][5] = typeString;
					// Any usage other than category is reported as MEASURE.
					contentsInfo[i][6] = di
							.getUsage() == DataItemActionType.USAGE_CATEGORY ? "CATEGORY"
									: "MEASURE";
					contentsInfo[i][7] = di.getFormat();
					// Aggregation is given only for relational maps, and is null when none is set.
					contentsInfo[i][8] = _isRelational ? di
							.getAggregationType() != null ? di
									.getAggregationType().getNameID()
									: null : null;
				}
				else
				{
					FilterItem filter = (FilterItem) item;
					ExpressionInterface expr = filter.getExpression();
					contentsInfo[i][4] = exprUtil.getReadableText(expr);
					contentsInfo[i][5] = "NO";

					if (filter.isHidden())
						contentsInfo[i][5] = "YES";
				}
			}
		}

		_infoLogger.info("On return from getDataInfo() method.");
		return contentsInfo;
	}

	/**
	 * Destroy the session.
	 */
	public void destroySession() throws Exception
	{
		MDC.put("action", "Logoff");
		MDC.put("transID", "\"N/A\"");
		MDC.put("folder", "\"N/A\"");
		MDC.put("map", "\"N/A\"");
		MDC.put("actionID", new Integer(2));
		MDC.put("actionType", "Success");
		MDC.put("sessionID", _session.getEntityKey());
		MDC.put("user", _session.getUserContext()
				.getResolvedUserId());
		// The audit event carries its data in the MDC values above. It must be logged while the
		// session key and user can still be read.
		_auditLogger.info("");

		_session.destroy();
		// After this, a second call fails when it reads the session key.
		_session = null;
	}

	private void setAggregateForInsert(DataItem dataItem, String aggregation,
			String[] aggregationsList, boolean toDrop)
					throws MetadataException
	{

		Function aggFunction = null;
		Function savedAggregationType = null;
		StructureOfDataItem itemStruct = dataItem.getStructure();

		// Only column-structured items carry aggregation settings here; others are left as they
		// are.
		if (itemStruct != StructureOfDataItem.STRUCTURE_COLUMN)
			return; // no op if item structure is not STRUCTURE_COLUMN

		// Aggregation functions substitution/removals.

		// Remove the existing aggregation function (if any) before
		// changing the support settings.
		if (aggregationsList != null)
		{
			savedAggregationType = dataItem.getAggregationType();
			if (savedAggregationType != null)
				dataItem.setAggregationType(null);

			// Insert replaces the set: every valid function is switched off, and only the listed
			// ones are switched back on. With toDrop the listed ones are instead switched off from
			// the current set.
			if (!toDrop)
			{
				List<Function> functions = dataItem
						.getValidAggregationTypes();
				Iterator iterator = functions.iterator();
				while (iterator.hasNext())
				{
					Function function = (Function) iterator.next();
					dataItem.setAggregationTypeSupported(function,
							false);
				}
			}
			addRemoveAggregations(dataItem, aggregationsList, false, toDrop);
		}

		// Check the aggregation with the new supported aggregations list.
		if (aggregation == null || aggregation.length() == 0)
		{
			// When aggregationsList is null nothing was saved, so this path runs.
			// configureAggFunctions then keeps the current aggregation if it is still supported.
			if (savedAggregationType == null)
				// No aggregation was saved, set the default one.
				configureAggFunctions(dataItem);
			else
			{
				if (!dataItem.isAggregationTypeSupported(savedAggregationType))
				{
					// Set default if user has previously set one
					// but now it's not in the supported functions.
					configureAggFunctions(dataItem);
				}
				else
					// User has set default to the one that exists
					// in the supported functions list.
					dataItem.setAggregationType(savedAggregationType);
			}
			return;
		}

		// User specified the aggregation that he wants to set
		// on the dataItem. Make sure its supported.

		List<Function> functions = dataItem.getSupportedAggregationTypesList();
		if (functions.size() == 0)
		{
			MessageFormatter errorMsg = BaseIntegResourceBundle
					.getMessageFormatter(
							"ProcInfoMaps.AggregationNotSupported.fmt.txt",
							dataItem.getIntraModelID(), aggregation);
			throw new MetadataException(errorMsg);
		}

		// Check if aggregation specified exists in the supported list.
		aggFunction = null;
		Iterator i = functions.iterator();
		// Name IDs are matched ignoring case, and the first match wins.
		while (aggFunction == null && i.hasNext())
		{
			Function function = (Function) i.next();
			if (function.getNameID().equalsIgnoreCase(aggregation))
				aggFunction = function;
		}

		if (aggFunction == null)
		{
			MessageFormatter errorMsg = BaseIntegResourceBundle
					.getMessageFormatter(
							"ProcInfoMaps.AggregationNotSupported.fmt.txt",
							dataItem.getIntraModelID(), aggregation);
			throw new MetadataException(errorMsg);
		}

		// OK to set, if the current one (in the dataItem) is not the same
		// as the one specified by user as the new aggregation function.
		Function defFunction = dataItem.getAggregationType();
		// Set only when it differs from the current aggregation.
		if (!aggFunction.equals(defFunction))
			dataItem.setAggregationType(aggFunction);
	}

	private void setAggregateForUpdate(DataItem dataItem, String aggregation,
			String[] functionsToAdd, String[] functionsToRemove, int actions)
					throws MetadataException
	{
		List functions = dataItem.getValidAggregationTypes();
		Function aggFunction = null;
		// Captured before any support change, because the replace path clears the aggregation. It
		// is checked and put back below when no new aggregation is named.
		Function defaultAggregation = dataItem.getAggregationType();
		Iterator iterator;
		// Aggregation functions substitution/removals
		StructureOfDataItem itemStruct = dataItem.getStructure();

		if (itemStruct != StructureOfDataItem.STRUCTURE_COLUMN)
			return; // no op if item structure is not STRUCTURE_COLUMN

		// Bit tests: 2 on its own replaces the supported set. Otherwise 1 enables every valid
		// function, then 8 removes the listed names and 4 adds them back. Because removal runs
		// before addition, a name in both lists ends up supported. A value of 2 combined with
		// other bits takes the second path, where bit 2 is never tested.
		if (actions == 2)
		{
			// Replace the supported set with the given functions.
			dataItem.setAggregationType(null);

			iterator = functions.iterator();
			while (iterator.hasNext())
			{
				Function function = (Function) iterator.next();
				dataItem.setAggregationTypeSupported(function, false);
			}
			addRemoveAggregations(dataItem, functionsToAdd, true, false);
		}
		else
		{
			if ((actions & 1) == 1)
			{
				iterator = functions.iterator();
				while (iterator.hasNext())
				{
					Function function = (Function) iterator.next();
					dataItem.setAggregationTypeSupported(function, true);
				}
			}

			if ((actions & 8) == 8)
				addRemoveAggregations(dataItem, functionsToRemove, true, true);

			if ((actions & 4) == 4)
				addRemoveAggregations(dataItem, functionsToAdd, true, false);
		}

		// Special handling needed for AggregationType.
		if (aggregation == null || aggregation.length() == 0)
		{
			// If the current aggregation is no longer in the supported list,
			// report that it is still in use.
			if (!dataItem.isAggregationTypeSupported(defaultAggregation))
			{
				MessageFormatter errorMsg = BaseIntegResourceBundle
						.getMessageFormatter(
								"ProcInfoMaps.FunctionInUse.fmt.txt",
								defaultAggregation,
								dataItem.getIntraModelID());
				throw new MetadataException(errorMsg);
			}

			// Restores the captured aggregation, which the replace path cleared.
			dataItem.setAggregationType(defaultAggregation);
		}
		else
		{
			// Check the aggregation with the new supported aggregations list.
			List functionsList = dataItem.getSupportedAggregationTypesList();

			if (functionsList.size() == 0)
			{
				MessageFormatter errorMsg = BaseIntegResourceBundle
						.getMessageFormatter(
								"ProcInfoMaps.AggregationNotSupported.fmt.txt",
								dataItem.getIntraModelID(), aggregation);
				throw new MetadataException(errorMsg);
			}

			// Check if aggregation specified exists in the supported list.
			aggFunction = null;
			Iterator i = functionsList.iterator();
			while (aggFunction == null && i.hasNext())
			{
				Function function = (Function) i.next();
				if (function.getNameID().equalsIgnoreCase(aggregation))
					aggFunction = function;
			}

			if (aggFunction == null)
			{
				MessageFormatter errorMsg = BaseIntegResourceBundle
						.getMessageFormatter(
								"ProcInfoMaps.AggregationNotSupported.fmt.txt",
								dataItem.getIntraModelID(), aggregation);
				throw new MetadataException(errorMsg);
			}

			// Set the aggregation function specified by the user.
			dataItem.setAggregationType(aggFunction);
		}
	}

	private void addRemoveAggregations(DataItem dataItem,
			String[] aggregationsList, boolean update, boolean toRemove)
					throws MetadataException
	{

		// A null or empty list changes nothing and raises no error.
		if (aggregationsList == null)
			return;

		int nFunctions = aggregationsList.length;
		int nError = 0;
		List invalidFunctionIds = null;
		List validAggregations = dataItem.getValidAggregationTypes();

		// Server properties are fetched from the map once and then cached.
		if (_serverProperties == null)
			_serverProperties = _map.getServerProperties();

		if (nFunctions > 0)
		{
			invalidFunctionIds = new ArrayList();
			boolean selected = !toRemove;
			// Each valid name is applied as soon as it is met. When the invalid ones cause an
			// exception, the valid changes already made stay on the item.
			for (int i = 0; i < nFunctions; i++)
			{
				String functionName = aggregationsList[i];
				// The lookup uses the upper-cased name, so keys of _AggFunctionsMap must be upper
				// case, and the map must be set before this runs. A name is invalid if it has no
				// key or if its function is not among the item's valid aggregation types.
				String functionID = _AggFunctionsMap
						.get(functionName.toUpperCase());

				Function function = null;
				if (functionID != null)
				{
					function = _serverProperties
							.getFunctionByID(functionID);
					if (validAggregations.contains(function))
						dataItem.setAggregationTypeSupported(function,
								selected);
					else
						function = null;
				}

				if (function == null)
				{
					invalidFunctionIds.add(functionName);
					nError++;
				}
			}
		}

		// Throw an exception if any of the functions was invalid
		if (nError > 0)
		{
			// update only selects which message text is used.
			String msgID = update ? "ProcInfoMaps.InvalidFunctionsForUpdate.fmt.txt"
					: "ProcInfoMaps.InvalidFunctionsForInsert.fmt.txt";
			MessageFormatter errorMsg = BaseIntegResourceBundle
					.getMessageFormatter(msgID, dataItem.getIntraModelID(),
							new ArrayMessageFormatter(
									ArrayMessageFormatter.LISTSTYLE_LONG,
									invalidFunctionIds.toArray()));
			throw new MetadataException(errorMsg);
		}
	}

	// This will set the default aggregation function,
	// if none has already been set for the specified DataItem
	private void configureAggFunctions(DataItem item)
			throws MetadataException
	{
		// Without server properties no default is set.
		if (_serverProperties == null)
			_serverProperties = _map.getServerProperties();

		if (_serverProperties != null)
		{
			int type = item.getExpressionType();
			StructureOfDataItem itemStruct = item.getStructure();

			if (itemStruct == StructureOfDataItem.STRUCTURE_COLUMN)
			{
				List supportedFunctions = item
						.getSupportedAggregationTypesList();
				Function newAggFunction;
				// An aggregation that is already set is kept while it is supported; otherwise it
				// is replaced by the first supported function.
				if ((newAggFunction = item.getAggregationType()) != null)
				{
					if (!item.isAggregationTypeSupported(newAggFunction))
					{
						newAggFunction = (Function) supportedFunctions
								.get(0);
						item.setAggregationType(newAggFunction);
					}
					return;
				}

				Function countFunction = _serverProperties
						.getFunctionByNameID(FunctionNameID.COUNT);

				Function sumFunction = _serverProperties
						.getFunctionByNameID(FunctionNameID.SUM);

				// The default is COUNT. Expression type 2 (reported as NUMERIC by getDataInfo)
				// gets SUM instead. A QualifiedColumn whose own type is 3 (CHARACTER) still keeps
				// COUNT.
				newAggFunction = countFunction;
				if (type == 2)
				{
					newAggFunction = sumFunction;
					ExpressionInterface expr = item.getExpression();
					if (expr instanceof QualifiedColumn)
					{
						QualifiedColumn column = (QualifiedColumn) expr;
						if (column
								.getExpressionType() == 3)
							newAggFunction = countFunction;
					}
				}

				// If the preferred default is not supported, the first supported function is
				// taken. An empty supported list is an error.
				if (!item.isAggregationTypeSupported(newAggFunction))
				{
					if (supportedFunctions.size() == 0)
					{
						MessageFormatter errorMsg = BaseIntegResourceBundle
								.getMessageFormatter(
										"ProcInfoMaps.EmptyAggregationsList.fmt.txt",
										item.getIntraModelID());
						throw new MetadataException(errorMsg);
					}

					newAggFunction = (Function) supportedFunctions.get(0);
				}

				item.setAggregationType(newAggFunction);
			}
		}
	}

	/**
	 * Column items support all plain usages and sorts and start as category, unsorted. Dimension,
	 * hierarchy and level items also get hierarchical sorts. Measures cannot be categories, start
	 * as aggregates and keep their sort direction. Other structures are unchanged.
	 */
	private void setDefaultActionsSupported(DataItem item)
			throws MetadataException
	{
		StructureOfDataItem struct = item.getStructure();
		_infoLogger.info("In setDefaultActionsSupported() method.");

		if (struct == StructureOfDataItem.STRUCTURE_COLUMN)
		{
			item.setActionSupported(DataItemActionType.USAGE_DETAIL,
					true);
			item.setActionSupported(DataItemActionType.USAGE_CATEGORY,
					true);
			item.setActionSupported(DataItemActionType.USAGE_AGGREGATE,
					true);
			item.setActionSupported(DataItemActionType.SORT_NONE, true);
			item.setActionSupported(DataItemActionType.SORT_DESCENDING,
					true);
			item.setActionSupported(DataItemActionType.SORT_ASCENDING,
					true);

			// Set default usage and sort.
			item.setUsage(DataItemActionType.USAGE_CATEGORY);
			item.setSortDirection(DataItemActionType.SORT_NONE);
		}
		else if (struct == StructureOfDataItem.STRUCTURE_DIMENSION
				|| struct == StructureOfDataItem.STRUCTURE_HIERARCHY
				|| struct == StructureOfDataItem.STRUCTURE_LEVEL)
		{
			item.setActionSupported(
					DataItemActionType.SORT_HIERARCHICAL_ASCENDING, true);
			item.setActionSupported(
					DataItemActionType.SORT_HIERARCHICAL_DESCENDING, true);
			item.setActionSupported(DataItemActionType.USAGE_DETAIL,
					true);
			item.setActionSupported(DataItemActionType.USAGE_CATEGORY,
					true);
			item.setActionSupported(DataItemActionType.USAGE_AGGREGATE,
					true);
			item.setActionSupported(DataItemActionType.SORT_NONE, true);
			item.setActionSupported(DataItemActionType.SORT_DESCENDING,
					true);
			item.setActionSupported(DataItemActionType.SORT_ASCENDING,
					true);
			item.setUsage(DataItemActionType.USAGE_CATEGORY);
			item.setSortDirection(DataItemActionType.SORT_NONE);
		}
		else if (struct == StructureOfDataItem.STRUCTURE_MEASURE)
		{
			item.setActionSupported(DataItemActionType.USAGE_DETAIL, true);
			item.setActionSupported(DataItemActionType.USAGE_CATEGORY,
					false);
			item.setActionSupported(DataItemActionType.USAGE_AGGREGATE,
					true);

			// Set default usage to AGGREGATE.
			item.setUsage(DataItemActionType.USAGE_AGGREGATE);
		}
	}

    /**
     * Sets a default format value from server properties.
     *
     * @param dataItem the detailed DataItem to have its format set
     */
    private void setFormatValue(DataItem dataItem)
        throws MetadataException, SASFormatException {
        // Derives a default format for a column or measure item. An item built on other data items
        // inherits or drops a format. An item built on physical resources takes the column or
        // measure SAS format when the server accepts it, and otherwise a default from the server's
        // list.
        int actualDataItemType = dataItem.getExpressionType();
        ExpressionInterface expr = dataItem.getExpression();
        StructureOfDataItem itemStruct = dataItem.getStructure();

        if (itemStruct != StructureOfDataItem.STRUCTURE_COLUMN &&
            itemStruct != StructureOfDataItem.STRUCTURE_MEASURE) {
            return; // we only care for Columns and Measures
        }

        List formatsList = null;

        if (_serverProperties == null) {
            _serverProperties = _map.getServerProperties();
        }
        SASFormatCategory formatType;

        // Type 2 picks the numeric category and type 3 the character category. Every other type
        // falls to date/time, so the default format below is a date/time one in that case.
        if (actualDataItemType == 2) {
            formatType = SASFormatCategory.NUMERIC_CATEGORY;
        } else if (actualDataItemType == 3) {
            formatType = SASFormatCategory.CHARACTER_CATEGORY;
        } else {
            formatType = SASFormatCategory.DATE_TIME_CATEGORY;
        }
        formatsList = _serverProperties.getSASFormatDescriptions(formatType);

        /* The getSASFormatDescriptions() method is used to retrieve a list
         * of SASFormatDescription objects corresponding to the given SAS
         * format category.
         */

        String firstValidFormat = null;

        // Only the first description in the category is used. If the list is empty,
        // firstValidFormat stays null, so every branch that uses it clears the format.
        Iterator iter = formatsList.iterator();
        if (iter.hasNext()) {
            SASFormatDescription fmtDescription =
                (SASFormatDescription) iter.next();
            // The default is base name, width, a dot, then decimals if any. Base COMMA, width 12,
            // decimals 2 gives "COMMA12.2". Decimals -1 gives "COMMA12.".
            firstValidFormat = fmtDescription.getBaseFormatName() +
                               fmtDescription.getDefaultWidth() + ".";
            int d = fmtDescription.getDefaultDecimalWidth();
            if (d > -1) {
                firstValidFormat += d;
            }
        }

        DataItemActionType usageType = dataItem.getUsage();
        Class expressionClass =
                (itemStruct == StructureOfDataItem.STRUCTURE_MEASURE) ?
                    Measure.class : Column.class;
        List exprResources = dataItem.getResources(expressionClass, BusinessModel.SEARCH_NONRECURSIVELY);
        List businessResources = dataItem.getResources(DataItem.class, BusinessModel.SEARCH_NONRECURSIVELY);

        // With several data items in the expression, no single format applies, so the format is
        // cleared.
        if (businessResources.size() > 1) {
            dataItem.setFormat(null);
        } else if (businessResources.size() == 1) {
            // A lone data item passes its format on only when no physical resource is mixed in and
            // both items have the same expression type. Otherwise the format is cleared.
            if (exprResources.size() == 0 &&
                dataItem.getExpressionType() ==
                ((DataItem) businessResources.get(0)).getExpressionType()) {
                dataItem.setFormat(
                        ((DataItem) businessResources.get(0)).getFormat());
            } else {
                dataItem.setFormat(null);
            }
        } else {
            // We need to start handling the formats for the actual DataItems
            // based on 4 things. Data Item type, Format being used, the Usage
            // type for that DataItem and the number of DataItems in the DataItem's
            // Expression.
            if (itemStruct == StructureOfDataItem.STRUCTURE_COLUMN) {
                List columns = exprResources;
                if (columns.size() > 1) {
                    // With several columns, only expression types 3 to 6 with aggregate usage get
                    // the default format. Every other combination falls through to a cleared
                    // format.
                    int type = dataItem.getExpression().getExpressionType();

                    switch (type) {
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            if (usageType == DataItemActionType.USAGE_AGGREGATE) {
                                dataItem.setFormat(firstValidFormat);
                                break;
                            }
                            // fall through

                        default:
                            dataItem.setFormat(null);
                    }
                } else if (columns.size() == 1 ||
                           expr instanceof QualifiedColumn) {
                    QualifiedColumn thisColumn;
                    if (columns.size() == 0) {
                        thisColumn = (QualifiedColumn) expr;
                    } else {
                        thisColumn = (QualifiedColumn) columns.get(0);
                    }
                    String SASFormat = thisColumn.getSasFormat();
                    if ((SASFormat == null) || (SASFormat.length() <= 0)) {

                        // A column with no SAS format gets no format when numeric or character,
                        // but gets the date/time default otherwise.
                        if ((actualDataItemType == 2) ||
                            (actualDataItemType == 3)) {
                            dataItem.setFormat(null);
                        } else {
                            // put in a default format -- DATE, TIME or DATE_TIME
                            dataItem.setFormat(firstValidFormat);
                        }
                    } else { // SASFormat need to check its valid
                        // check the format against server
                        if (isValidFormat(dataItem, SASFormat, false)) {
                            dataItem.setFormat(SASFormat);
                        } else {
                            dataItem.setFormat(firstValidFormat);
                        }
                    }
                }
            }

            if (itemStruct == StructureOfDataItem.STRUCTURE_MEASURE) {
                List measures = exprResources;

                // Unlike the column branch, an invalid or empty measure format is cleared rather
                // than replaced with the default.
                if (measures.size() == 1 || expr instanceof OMAMeasure) {
                    OMAMeasure measure;

                    if (measures.size() == 0) {
                        measure = (OMAMeasure) expr;
                    } else {
                        measure = (OMAMeasure) measures.get(0);
                    }
                    String SASFormat = measure.getSasFormat();

                    if ((SASFormat != null) && (SASFormat.length() > 0)
                        && isValidFormat(dataItem, SASFormat, false)) {
                        dataItem.setFormat(SASFormat);
                    } else {
                        dataItem.setFormat(null);
                    }
                } else {
                    dataItem.setFormat(null);
                }
            }
        }

    }

    /**
     * Creates a new DataSourceCube reference with the given name in the cube.
     *
     * @param serverName the name of the cube server
     * @param cubeName   the name of the cube
     * @return a new DataSourceCube reference to the named cube
     */
    private DataSourceCube newDataSourceCube(String serverName, String cubeName)
        throws MetadataException {
        DataSourceCube dataSourceCube = null;
        String schemaName = null;
        _infoLogger.info("In newDataSourceCube() method.");

        // Get the list of OLAP servers.
        List serverTypes = new ArrayList();
        serverTypes.add(SASOlapServer.class);
        // Asks only for SAS OLAP servers. Matching is by label, and only the first server with
        // that label is searched, because the outer loop always breaks after it.
        List servers = _service.getSoftwareServers(_session, serverTypes);
        SASOlapServer server = null;
        OlapSchema schema = null;

        // hunt down our specified server name
        Iterator itServers = servers.iterator();

        // Outside loop looks through the servers
        while (itServers.hasNext()) {
            SASOlapServer thisServer = (SASOlapServer) itServers.next();

            if ((thisServer.getLabel()).equals(serverName)) {
                server = thisServer;
                List schemas = thisServer.getOlapSchemas();
                Iterator itSchemas = schemas.iterator();

                // Only the first schema of the server is used
                schema = (OlapSchema) itSchemas.next();
                schemaName = schema.getLabel();
                List cubes = schema.getCubes();
                Iterator itCubes = cubes.iterator();

                // Nested loop finds our specified cube and creates the
                // corresponding new, empty DataSourceCube
                while (itCubes.hasNext()) {
                    Cube thisCube = (Cube) itCubes.next();
                    // The cube name comparison is case-sensitive. The first cube with that name
                    // wins.
                    if ((thisCube.getCubeName()).equals(cubeName)) {
                        dataSourceCube = _map.newDataSourceCube(server, schema,
                                                                thisCube);
                        dataSourceCube.setLabel(cubeName);
                        break;
                    }
                }
                break;
            }
        }
        // The server check comes first, so the cube message is built only when schemaName has been
        // set from a found server.
        if (server == null) {
            String[] msgArgs = new String[] {serverName};
            MessageFormatter message =
                    BaseIntegResourceBundle.getMessageFormatter(
                            "ProcInfoMaps.ServerNotFound.fmt.txt", msgArgs);
            throw new MetadataException(message);
        }
        if (dataSourceCube == null) {
            String[] msgArgs = new String[] {cubeName, schemaName, serverName};
            MessageFormatter message =
                    BaseIntegResourceBundle.getMessageFormatter(
                            "ProcInfoMaps.CubeNotFound.fmt.txt", msgArgs);
            throw new MetadataException(message);
        }
        _infoLogger.info("On return from newDataSourceCube() method.");
        return dataSourceCube;
    }

    /**
     * This method checks to make sure that the active information map
     * has an associated DataSource.
     */
    private void checkDataSource() {
        // Only the first data source decides whether the map is relational. A non-relational first
        // source must be a DataSourceCube, or the cast fails.
        List dsList = _map.getObjects(false, DataSource.class);
        if ((dsList == null) || (dsList.size() == 0)) {
            // _hasDataSource defaults to false
            return;
        }


        _hasDataSource = true;
        DataSource dataSource = (DataSource) dsList.get(0);
        StructureOfData dataSourceStruct = dataSource.getStructure();
        _isRelational = dataSourceStruct.isRelational();
        if (!_isRelational) {
            _cube = (DataSourceCube) dataSource;
        }
    }

    /**
     * Takes the string in a ResourceAwareStringExpression and parses it for a
     * MemberFilterExpression.
     *
     * @param rase  the ResourceAwareStringExpression to convert
     */
    private MemberFilterExpression parseForMemberFilterExpression(ResourceAwareStringExpression rase)
        throws MetadataException {
        _infoLogger.info("In parseForMemberFilterExpression() method.");

        // Create a list of ExpressionIdentifiers.
        List idents = rase.getExpressionIdentifiers();
        int i, indexOfCond;
        String value;
        boolean isNegated = false;

        // Find the index where the Comparison Operator is located in idents
        indexOfCond = -1;
        // Looks only at string tokens. Negated operators are tested first because "NOT IN"
        // contains "IN" and "!=" contains "=", so the plain test would otherwise match them. Any
        // string holding "IN" or "=" counts, for example "JOIN".
        for (i = 0; i < idents.size(); i++) {
            ExpressionIdentifier ei = (ExpressionIdentifier) idents.get(i);
            value = ei.getStringValue();
            if (ei.isString() && (value != null)) {
                if ((value.trim().toUpperCase().indexOf("NOT IN") != -1) ||
                    (value.trim().toUpperCase().indexOf("<>") != -1) ||
                    (value.trim().toUpperCase().indexOf("!=") != -1)) {
                    indexOfCond = i;
                    isNegated = true;
                    break;
                } else if ((value.trim().toUpperCase().indexOf("IN") != -1) ||
                           (value.trim().toUpperCase().indexOf("=") != -1)) {
                    indexOfCond = i;
                    break;
                }
            }
        }
        if (indexOfCond == -1) {
            MessageFormatter message =
                    BaseIntegResourceBundle.getMessageFormatter(
                            "ProcInfoMaps.InvalidOlapOperator.txt");
            throw new MetadataException(message);
        }

        // Get the data item for the member filter expression
        DataItem dataItem = null;
        // The left side may hold string tokens and at most one resource, and that resource must be
        // a DataItem. A second resource or any other token kind fails.
        for (i = 0; i < indexOfCond; i++) {
            ExpressionIdentifier ei = (ExpressionIdentifier) idents.get(i);
            if (ei.isResource()) {
                BusinessModelResource bmo = ei.getBusinessModelResource();
                if (dataItem != null) {
                    MessageFormatter message =
                            BaseIntegResourceBundle.getMessageFormatter(
                                    "ProcInfoMaps.NoExpressionsOnLHS.fmt.txt",
                                    dataItem.getIdentityString(),
                                    bmo.getIdentityString());
                    throw new MetadataException(message);
                }
                if (!(bmo instanceof DataItem)) {
                    MessageFormatter message =
                            BaseIntegResourceBundle.getMessageFormatter(
                                    "ProcInfoMaps.DataItemExpectedOnLHS.fmt.txt",
                                    bmo.getIdentityString());
                    throw new MetadataException(message);
                }
                dataItem = (DataItem) bmo;
            } else if (!ei.isString()) {
                MessageFormatter message =
                        BaseIntegResourceBundle.getMessageFormatter(
                                "ProcInfoMaps.DataItemExpectedOnLHS.fmt.txt",
                                ei.getStringValue());
                throw new MetadataException(message);
            }
        }
        // Did we actually find a Data Item?
        if (dataItem == null) {
            MessageFormatter message =
                    BaseIntegResourceBundle.getMessageFormatter(
                            "ProcInfoMaps.NoDataItemInFilter.txt");
            throw new MetadataException(message);
        }

        // At this point we have a Data Item with information
        // to be used in a Member Filter Expression.

        // This needs to set to the Expression Type of the Data Item
        // so that brackets or quotation marks will be placed around
        // each of the Member Names according to the type of the DataItem.
        int type = dataItem.getExpressionType();

        List members = new ArrayList();

        // Process the right hand side of the filter.
        for (i = indexOfCond + 1; i < idents.size(); i++) {
            ExpressionIdentifier ei = (ExpressionIdentifier) idents.get(i);
            value = ei.getStringValue();
            if (ei.isOlapMember()) {
                // Wrap the member name in exactly one pair of brackets
                String value1 = "[" + value + "]";
                String value2 = value1.replaceAll("^[\\[]*", "[");
                String value3 = value2.replaceAll("[\\]]+$", "]");
                StringExpression memberExpression = new StringExpression();
                memberExpression.setText(value3);
                memberExpression.setExpressionType(type);
                members.add(memberExpression);
            } else if (ei.isResource()) {
                BusinessModelResource bmo = ei.getBusinessModelResource();
                if (!(bmo instanceof Prompt)) {
                    MessageFormatter message =
                            BaseIntegResourceBundle.getMessageFormatter(
                                    "ProcInfoMaps.OlapMemberExpectedOnRHS.fmt.txt",
                                    value);
                    throw new MetadataException(message);
                }
                Prompt prompt = (Prompt) bmo;
                members.add(prompt);
            } else if (!ei.isString()) {
                MessageFormatter message =
                        BaseIntegResourceBundle.getMessageFormatter(
                                "ProcInfoMaps.OlapMemberExpectedOnRHS.fmt.txt",
                                value);
                throw new MetadataException(message);
            }
        }

        MemberFilterExpression mfe = new MemberFilterExpression();
        mfe.setWhatToCompare(dataItem);
        mfe.setIsNegated(isNegated);
        mfe.setMemberNames(members);

        _infoLogger.info("On return from parseForMemberFilterExpression() method.");

        return mfe;
    }

    /**
     * Adds a RunStoredProcess rule to the actual mapping.
     *
     * @param storedProcess    the name of the stored process
     * @param storedProcessLoc the SBIP location of the stored process
     * @return 0 -- successful
     * 1 -- no data source
     *             2 -- stored process or its location not found
     * @exception Exception    any error occurs
     */
    public int setStoredProcess(String storedProcess, String storedProcessLoc)
        throws Exception {
        // Returns 1 for no data source, 2 when no stored process matches, and 0 on success.
        // storedProcess must not be null, since it is trimmed without a check.
        if (!_hasDataSource) {
            return 1; // We can only associate stored processes with data mapping
        }

        _infoLogger.info("In setStoredProcess() method.");

        // Get the list of available stored processes
        StoredProcessInterface spi = null;
        storedProcessLoc = (storedProcessLoc == null) ? null : storedProcessLoc.trim();
        List<StoredProcessInterface> spList = _map.getAvailableStoredProcesses(true);
        boolean found = false;
        boolean hasLocation =
            (storedProcessLoc != null) && (storedProcessLoc.trim().length() > 0);
        storedProcess = storedProcess.trim();
        // An empty name counts as found without searching. spi stays null, so any existing
        // RunStoredProcess rule is removed and none is added, which clears the association.
        if (storedProcess.length() == 0) {
            found = true;
        }

        // The location gets a trailing slash so it can match the path built below.
        // "/Shared/Reports" becomes "/Shared/Reports/".
        if (hasLocation && !storedProcessLoc.endsWith("/")) {
            storedProcessLoc += "/";
        }

        // Look for the stored process specified.
        Iterator<StoredProcessInterface> it = spList.iterator();
        while (!found && it.hasNext()) {
            spi = it.next();
            // Names are matched case-insensitively. Without a location, the first stored process
            // with that name is taken.
            if (!spi.getName().equalsIgnoreCase(storedProcess)) {
                continue;
            }

            // Did the user specify a location along with the name?
            if (!hasLocation) {
                found = true;
                break;
            }

            PathUrl url = spi.getPathUrl();
            // Builds "/root/path/" to compare with the location, case-insensitively. Root "Shared"
            // with path "Reports/Sales" gives "/Shared/Reports/Sales/". A null path gives
            // "/Shared/".
            String sbipPath = "/" + url.getRootTree() + "/";
            if (url.getPath() != null) {
                sbipPath += url.getPath();
                if (!sbipPath.endsWith("/")) {
                    sbipPath += "/";
                }
            }
            if (sbipPath.equalsIgnoreCase(storedProcessLoc)) {
                found = true;
                break;
            }
        }
        if (!found) {
            return 2;
        }

        // We have a stored process.  Remove existing stored process
        // rule, if any, and add the new one.
        List<BusinessRule> rules = _map.getObjects(false, BusinessRule.class);

        // Removes at most one RunStoredProcess rule. The loop stops right after the first match.
        for (BusinessRule rule : rules) {
            if (rule instanceof RunStoredProcess) {
                _map.removeBusinessRule(rule);
                break;
            }
        }

        if (spi != null) {
            StoredProcess spr =
                (StoredProcess) (Object) JFSResourceFactory.newJFSResource(spi);
            RunStoredProcess rsp = _map.newRunStoredProcess();
            rsp.setStoredProcess(spr);
            rsp.setLabel(spi.getName());
            _map.addBusinessRule(rsp);
        }
        _infoLogger.info("On return from setStoredProcess() method.");
        return 0;
    }

    /**
     * Creates and sets the expression object in a RootDataItem in the metamodel.
     *
     * @param dItem          DataItem to set expression
     * @param expressionText the text of the expression
     * @param exprType       the type of this expression
     * @return message string
     * @exception MetadataException        on unexpected error
     * @exception DataServicesException   if Data Services was unable to verify
     *                                    your expression
     */
    private String setDataItemExpression(RootDataItem dItem,
                                         String expressionText, int exprType)
        throws MetadataException, DataServicesException {
        _infoLogger.info("In setDataItemExpression() method.");

        ExpressionInterface expression = null;
        String warning = null; // Warning message to return

        try {
            expression =
                    StringExpressionUtil.getInstance().newExpression(_map,
                            expressionText, exprType,
                            ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE);
            if (!_noVerify) {
                _dataServices.verify(_map, expression);
            }
        } catch (DataServicesException e) {
            // Reason code -2 is turned into a returned warning instead of an exception, and the
            // expression is still stored. Any other code is rethrown before the item is changed.
            // The method returns null when there is no warning.
            if (e.getReasonCode() != -2) {
                throw e;
            } else {
                warning = "%2z" + e.getMessage() + "%n"; // not an error
            }
        }

        dItem.setExpression(expression);
        _infoLogger.info("On return from setDataItemExpression() method.");
        return warning;
    }

    /**
     * This method finds data item from column name and data source.
     *
     * @param dsName     data source name
     * @param columnName column name
     * @return DataItem
     * @exception MetadataException failed to find data item
     */
    private DataItem getDataItemFromColumn(String dsName, String columnName)
        throws MetadataException {
        _infoLogger.info("In getDataItemFromColumn() method.");

        DataItem dItem = null;
        // dsName is looked up as an ID and must name a table data source, or the cast fails.
        DataSourceTable dsTable =
            (DataSourceTable) _map.getDataSourceByID(dsName);
        if (dsTable == null) {
            MessageFormatter message =
                    BaseIntegResourceBundle.getMessageFormatter(
                            "ProcInfoMaps.InvalidDataSource.fmt.txt", dsName);
            throw new MetadataException(message);
        }
        // get list of columns
        List columns = dsTable.getColumns();
        Iterator itColumns = columns.iterator();
        while (itColumns.hasNext()) {
            QualifiedColumn thisColumn = (QualifiedColumn) itColumns.next();
            String column = thisColumn.getSasName();
            // Compares column SAS names case-insensitively. The first match is used to create a
            // new data item with _options.
            if (columnName.equalsIgnoreCase(column)) {
                dItem = _map.newDataItem(thisColumn, _options);
                break;
            }
        }
        if (dItem == null) {
            MessageFormatter message =
                    BaseIntegResourceBundle.getMessageFormatter(
                            "ProcInfoMaps.InvalidColumn.fmt.txt", columnName,
                            dsName);
            throw new MetadataException(message);
        }
        _infoLogger.info("On return from getDataItemFromColumn() method.");
        return dItem;
    }

    /**
     * Assigns effective permissions to the item, based on the rank, sort,
     * filter and navigate settings.
     *
     * @param item       the item to be updated
     * @param rank       rank permissions
     * @param sort       sort permissions
     * @param filter     filter permissions
     * @param navigate   navigate permissions
     * @exception MetadataException   if some of the permissions could not be
     *                                applied to the given item.
     */
    private void setPermissions(DataItem item, int rank, int sort, int filter,
                                int navigate)
        throws MetadataException {
        StructureOfDataItem struct = item.getStructure();

        _infoLogger.info("In setPermissions() method.");

        // Column, dimension, hierarchy, or level: apply rank...navigate.
        // Measure: no permission can be applied, so any non-zero setting fails.

        if ((struct == StructureOfDataItem.STRUCTURE_COLUMN) ||
            (struct == StructureOfDataItem.STRUCTURE_DIMENSION) ||
            (struct == StructureOfDataItem.STRUCTURE_HIERARCHY) ||
            (struct == StructureOfDataItem.STRUCTURE_LEVEL)) {
            // For rank, sort, filter and navigate, 0 leaves the setting alone, 1 enables it, and
            // any other value disables it. Each is written only when it differs from the current
            // state.
            if (rank != 0) {
                boolean supported = (rank == 1);
                boolean current_status =
                    item.isActionSupported(DataItemActionType.STEP_RANK);

                if (supported != current_status) {
                    item.setActionSupported(DataItemActionType.STEP_RANK,
                                            supported);
                }
            }
            if (sort != 0) {
                boolean supported = (sort == 1);
                List allowedSorts = getAllowedSortTypes(item);
                // getAllowedSortTypes() always adds SORT_NONE for non-measures. So a size above 1
                // means at least one real sort is enabled, and a size of 1 means sorting is off.
                boolean current_status =
                        (allowedSorts.size() > 1 ? true : false);

                if (supported != current_status) {
                    // Toggle base sort options.
                    item.setActionSupported(DataItemActionType.SORT_ASCENDING,
                                            supported);
                    item.setActionSupported(DataItemActionType.SORT_DESCENDING,
                                            supported);
                    item.setActionSupported(DataItemActionType.SORT_NONE,
                                            supported);
                    // Except for the Column type, toggle others.
                    if (struct != StructureOfDataItem.STRUCTURE_COLUMN) {
                        item.setActionSupported(DataItemActionType.SORT_CRITERIA,
                                                supported);
                        item.setActionSupported(DataItemActionType.SORT_HIERARCHICAL_ASCENDING,
                                                supported);
                        item.setActionSupported(DataItemActionType.SORT_HIERARCHICAL_DESCENDING,
                                                supported);
                    }
                    // SORT_NONE was just switched off with the others. It is turned back on so a
                    // disabled item can still be unsorted.
                    if (!supported) {
                        // Always leave SORT_NONE enabled.
                        item.setActionSupported(DataItemActionType.SORT_NONE,
                                                true);

                    }
                }
            }
            if (struct == StructureOfDataItem.STRUCTURE_COLUMN) {
                // column cannot accept filter or navigate changes
                if ((filter != 0) || (navigate != 0)) {
                    MessageFormatter message =
                            BaseIntegResourceBundle.getMessageFormatter(
                                    "ProcInfoMaps.Permissions.RankAndSortOnly.fmt.txt",
                                    item.getIntraModelID());
                    throw new MetadataException(message);
                }
            }
            if (navigate != 0) {
                boolean supported = (navigate == 1);
                boolean current_status =
                    item.isActionSupported(DataItemActionType.STEP_NAVIGATE);

                if (supported != current_status) {
                    item.setActionSupported(DataItemActionType.STEP_NAVIGATE,
                                            supported);
                }
            }
            if (filter != 0) {
                boolean supported = (filter == 1);
                boolean current_status =
                    item.isActionSupported(DataItemActionType.STEP_MEMBER_FILTER);

                // Only the member filter state is checked, but all four filter actions are set
                // together so they stay in step.
                if (supported != current_status) {
                    item.setActionSupported(DataItemActionType.STEP_DATABASED_FILTER,
                                            supported);
                    item.setActionSupported(DataItemActionType.STEP_DATE_FILTER,
                                            supported);
                    item.setActionSupported(DataItemActionType.STEP_MEMBER_FILTER,
                                            supported);
                    item.setActionSupported(DataItemActionType.STEP_MEMBER_PROPERTY_FILTER,
                                            supported);
                }
            }
        } else if ((struct == StructureOfDataItem.STRUCTURE_MEASURE) &&
                   ((rank != 0) || (sort != 0) || (filter != 0) ||
                    (navigate != 0))) {
            // Permissions cannot be applied to a measure.
            MessageFormatter message =
                    BaseIntegResourceBundle.getMessageFormatter(
                            "ProcInfoMaps.Permissions.NotApplied.fmt.txt",
                            item.getIntraModelID());
            throw new MetadataException(message);
        }
        _infoLogger.info("On return from setPermissions() method.");
    }

    /**
     * Given a DataItem, this method returns a list of the allowed sort types
     * that are associated with the item.
     *
     * @param item The item we care about.
     */
    private List getAllowedSortTypes(DataItem item) {
        // Keeps only the four sort actions from the supported list and ignores everything else.
        List validActions = item.getSupportedActionsList();
        List allowedSorts = new ArrayList();
        Iterator actionIterator = validActions.iterator();
        StructureOfDataItem struct = item.getStructure();
        while (actionIterator.hasNext()) {
            DataItemActionType sortType =
                (DataItemActionType) actionIterator.next();
            if (sortType.equals(DataItemActionType.SORT_ASCENDING)) {
                allowedSorts.add(DataItemActionType.SORT_ASCENDING);
            } else if (sortType.equals(DataItemActionType.SORT_DESCENDING)) {
                allowedSorts.add(DataItemActionType.SORT_DESCENDING);
            } else if (sortType.equals(DataItemActionType.SORT_HIERARCHICAL_ASCENDING)) {
                allowedSorts.add(DataItemActionType.SORT_HIERARCHICAL_ASCENDING);
            } else if (sortType.equals(DataItemActionType.SORT_HIERARCHICAL_DESCENDING)) {
                allowedSorts.add(DataItemActionType.SORT_HIERARCHICAL_DESCENDING);
            }
        }
        // SORT_NONE is added whether or not it is in the supported list, except for measures.
        if (struct != StructureOfDataItem.STRUCTURE_MEASURE) {
            // Always support the ability to add SORT_NONE to a non-measure
            // DataItem object.
            allowedSorts.add(DataItemActionType.SORT_NONE);
        }

        return allowedSorts;
    }

	/**
	 * Given custom properties descriptions, set up an empty entity with the
	 * custom properties set to the specified default values.
	 * 
	 * @param customProperties
	 *            array in the form {name1, default1, description1, name2,
	 *            default2, ....}. A null description is equivalent
	 *            to "".
	 * @return the new entity
	 */
	private Entity newEntity(String[] customProperties)
			throws MetadataException {
		// Properties come in triples, so a trailing partial triple is ignored; for example, a
		// length of 7 gives 2 attributes and the last element is never read.
		int nAttr = customProperties.length / 3;
		Entity entity = new Entity();

		AttributeGroupInterface attGroup = entity.getAttributeGroup();
		for (int i = 0; i < nAttr; i++) {
			AttributeDescriptor attrDesc = new AttributeDescriptor();

			// default setting
			attrDesc.setVisible(true);

			String name = customProperties[i * 3];
			// A name repeated within the array throws, so no partly built entity is returned.
			if (attGroup.containsAttributeDescriptorNamed(name, false)) {
				MessageFormatter message = BaseIntegResourceBundle
						.getMessageFormatter(
								"ProcInfoMaps.NameNotUnique.fmt.txt", name);
				throw new MetadataException(message);
			}
			attrDesc.setName(customProperties[i * 3]);

			attrDesc.setType(new AttributeType("String", Types.VARCHAR));
			attrDesc.setDefault(customProperties[i * 3 + 1]);

			String description = customProperties[i * 3 + 2] == null ? ""
					: customProperties[i * 3 + 2];
			Locale viewerLocale = LocaleUtilities
					.getDefaultViewerLocale(_session);
			attrDesc.setDescription(viewerLocale, description);

			Locale computationalLocale = getComputationalLocale();
			// The description is stored once when both locales are equal, and under each locale
			// otherwise.
			if (!viewerLocale.equals(computationalLocale)) {
				attrDesc.setDescription(computationalLocale, description);
			}

			// Index i keeps the attributes in input order.
			attGroup.addAttributeDescriptor(attrDesc, i);
		}
		return entity;
	}

	/**
	 * Validate that the specified imid is unique.
	 * 
	 * @param imid
	 * @throws MetadataException
	 */
	private void validateImid(String imid) throws MetadataException {
		// An ID counts as unique only when generateIntraModelID returns it unchanged, ignoring
		// case. Any altered result is treated as already taken.
		String imid2 = _map.generateIntraModelID(imid);
		if (!imid.equalsIgnoreCase(imid2)) {
			// says it is not unique ?
			MessageFormatter errorMsg = BaseIntegResourceBundle
					.getMessageFormatter("ProcInfoMaps.NonUniqueID.fmt.txt",
							imid);
			MetadataException e = new MetadataException(errorMsg);
			throw e;
		}
	}

	/**
	 * This proc method allows the user to modify (update) a data source in the
	 * information map.
	 * 
	 * @param identifier
	 *            The IntraModelID of the DataSource being modified.
	 * @param imid
	 *            The new IntraModelID
	 * @param label
	 *            The new name
	 * @param description
	 *            The new description
	 * @param requiredTable
	 *            1 = false, 2 = true, 0 = don't change
	 * @return Information, can be null
	 * @throws MetadataException
	 * @throws DataServicesException
	 */
	public String[] updDataSource(String identifier, String imid,
			String label, String description, int requiredTable)
			throws MetadataException, DataServicesException,
			CloneNotSupportedException {

		// No information is produced, so the single slot is always returned as null.
		String[] retInfo = { null };

		_infoLogger.info("In updDataSource() method.");

		if (_map == null) {
			MessageFormatter errorMsg = BaseIntegResourceBundle
					.getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
			throw new MetadataException(errorMsg);
		}

		DataSource oldDS = _map.getDataSourceByID(identifier);
		if (oldDS == null) {
			MessageFormatter message = BaseIntegResourceBundle
					.getMessageFormatter(
							"ProcInfoMaps.InvalidDataSourceId.fmt.txt",
							identifier);
			throw new MetadataException(message);
		}

		// Work on a clone, then copy the changes back to the original.
		DataSource newDS = (DataSource) oldDS.clone();
		if(imid!=null) {
			// The uniqueness check is skipped when the new ID matches the current one ignoring
			// case, so a change of case alone is allowed.
			if (!imid.equalsIgnoreCase(identifier)) {
				validateImid(imid);
			}
			newDS.setIntraModelID(imid);
		}
		if(label!=null)
			newDS.setLabel(label);
		if(description!=null)
			newDS.setDescription(description);
		
		// copy back to original.
		((CopyFromInterface) oldDS).copyFrom(newDS);

		// A value of 0 leaves the required state unchanged; 1 is passed on as 4 and 2 as 8. The
		// list holds the map's own source, which copyFrom has already updated.
		if (requiredTable != 0
				&& (newDS instanceof DataSourceTable)) {
			List dsTableList = new ArrayList();
			dsTableList.add(oldDS);
			setRequiredTables(dsTableList,
					requiredTable == 1 ? 4 : 8);
		}

		_infoLogger.info("On return from updDataSource() method.");

		return retInfo;
	}

	/**
	 * Updates the data item whose IntraModelID is given in stringArray[7].
	 * 
	 * @param stringArray
	 *            name, expression text, (unused), description, format,
	 *            aggregation, (unused), identifier, new imid
	 * @param intArray
	 *            expression type, usage type, rank, sort, navigate, filter,
	 *            actions on aggregations, lookup type, actions on lookup list,
	 *            actions on custom properties
	 * @param objectArray
	 *            aggregations to add, lookup values, custom properties,
	 *            lookup values to delete, custom properties to delete,
	 *            aggregations to remove
	 * @return warnings, can be null
	 */
	public String[] updDataItem(String[] stringArray, int[] intArray,
			String[][] objectArray) throws MetadataException,
			DataServicesException, SASFormatException,
			CloneNotSupportedException {
		// Indexes 2 and 6 of stringArray are never read.
		checkStringArraySize(stringArray, 9);
		checkIntArraySize(intArray, 10);
		checkObjectArraySize(objectArray, 6);

		RootDataItem dataItem = null;

		// Pull out of the arrays
		String name = stringArray[0];
		String expressionText = stringArray[1];
		String desc = stringArray[3];
		String format = stringArray[4];
		String aggregation = stringArray[5];
		String identifier = stringArray[7];
		String imid = stringArray[8];

		String[] aggregationsToAdd = objectArray[0];
		String[] valuesList = objectArray[1];
		String[] customProperties = objectArray[2];
		String[] valuesToDelete = objectArray[3];
		String[] propertiesToDelete = objectArray[4];
		String[] aggregationsToRemove = objectArray[5];

		int exprType = intArray[0];
		int usageType = intArray[1];

		int rank = intArray[2];
		int sort = intArray[3];
		int navigate = intArray[4];
		int filter = intArray[5];

		int actionsOnAggregations = intArray[6];
		int lookupType = intArray[7];

		int actionsOnLookupList = intArray[8];
		int actionsOnCustomProperties = intArray[9];

		DataItemActionType actionType = null;

		String[] retInfo = { null, null };
		String warning;

		_infoLogger.info("In updDataItem() method.");

		if (_map == null) {
			MessageFormatter errorMsg = BaseIntegResourceBundle
					.getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
			throw new MetadataException(errorMsg);
		}

		BusinessItem bItem = _map.getBusinessItemByID(identifier);
		if ((bItem != null) && (bItem instanceof DataItem)) {
			// The cycle check parses the text against the map's item before cloning, so a
			// self-reference fails before any change is made.
			if (expressionText != null) {
				((RootDataItem) bItem).getExpression()
						.getExpressionType();
				int inputExpressionType = exprType;
				ExpressionInterface inputExpr;
				inputExpr = StringExpressionUtil.getInstance().newExpression(
						_map, expressionText, inputExpressionType,
						ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE);
				// the new expression must not refer to the data item itself
				List resources = inputExpr.getResources(DataItem.class,
						BusinessModel.SEARCH_THRU_ALL);
				if (resources.contains(bItem)) {
					throw new MetadataException(BaseIntegResourceBundle
							.getMessageFormatter(
									"ProcInfoMaps.DataItemExpressionCyclicReference.fmt.txt",
									bItem, inputExpr));
				}
			}

			dataItem = (RootDataItem)bItem.clone();
			
			if(imid!=null) {
				if (!imid.equalsIgnoreCase(identifier)) {
					validateImid(imid);
				}
				dataItem.setIntraModelID(imid);
			}			

			int savedDataItemType = dataItem.getExpressionType();

			// determine if changing expression type is valid or not
			if (_hasDataSource && !_isRelational && exprType != 0
					&& exprType != 2
					&& exprType != 3) {
				MessageFormatter errorMsg = BaseIntegResourceBundle
						.getMessageFormatter("ProcInfoMaps.InvalidExprType.txt");
				throw new MetadataException(errorMsg);
			}

			if (name != null)
				dataItem.setLabel(name);

			boolean actionTypeChanged = false;
			actionType = dataItem.getUsage();
			// A usageType of 0 keeps the usage. Any nonzero value other than 1 turns an aggregate
			// item into a category, and any value other than 2 turns a category into an aggregate.
			// Other usages are left as they are.
			if (usageType != 0) {
				if (actionType == DataItemActionType.USAGE_AGGREGATE) {
					if (usageType != 1) { // not a = aggregate
						actionTypeChanged = true;
						actionType = DataItemActionType.USAGE_CATEGORY;
					}
				} else if (actionType == DataItemActionType.USAGE_CATEGORY) {
					if (usageType != 2) { // not t = category
						actionTypeChanged = true;
						actionType = DataItemActionType.USAGE_AGGREGATE;
					}
				}
			}

			if (actionTypeChanged)
				dataItem.setUsage(actionType);

			String savedFormat = dataItem.getFormat();
			boolean newType = false;
			if (expressionText != null || exprType != 0) {
				ExpressionInterface currentExpression = dataItem
						.getExpression();
				int type = currentExpression.getExpressionType();
				// When only the type is given, the current text is reused under the new type.
				if (expressionText == null) {
					// invoke getText on the Expression to get the text
					expressionText = StringExpressionUtil.getInstance()
							.getText(currentExpression);
				}
				// A type of 0 keeps the current type. A different type sets newType, which later
				// adds a warning and rechecks the format.
				if (exprType == 0) {
					exprType = type;
				} else if (exprType != type) {
					newType = true;
				}

				StructureOfDataItem struct = dataItem.getStructure();
				if (struct == StructureOfDataItem.STRUCTURE_COLUMN
						|| struct == StructureOfDataItem.STRUCTURE_DIMENSION
						|| struct == StructureOfDataItem.STRUCTURE_HIERARCHY
						|| struct == StructureOfDataItem.STRUCTURE_LEVEL) {

					// A zero permission is filled with the item's current state, 1 if supported
					// and 2 if not, so setPermissions re-applies it after the expression change.
					// Filter and navigate are filled only for dimension, hierarchy and level
					// structures.
					if (rank == 0) {
						rank = dataItem
								.isActionSupported(DataItemActionType.STEP_RANK) ? 1
								: 2;
					}
					if (sort == 0) {
						sort = dataItem
								.isActionSupported(DataItemActionType.SORT_ASCENDING) ? 1
								: 2;
					}
					if (struct != StructureOfDataItem.STRUCTURE_COLUMN) {
						if (filter == 0) {
							filter = dataItem
									.isActionSupported(DataItemActionType.STEP_MEMBER_FILTER) ? 1
									: 2;
						}
						if (navigate == 0) {
							navigate = dataItem
									.isActionSupported(DataItemActionType.STEP_NAVIGATE) ? 1
									: 2;
						}
					}
				}

				// Read before setDataItemExpression, because setting the expression may change the
				// current aggregation.
				Function savedAggregation = dataItem.getAggregationType();
				// save supported agg types list AFTER clone
				List supportedAggregations = dataItem
						.getSupportedAggregationTypesList();
				// list of valid aggregation types before expr change
				List oldValidAggregations = dataItem.getValidAggregationTypes();

				String warning1 = setDataItemExpression(dataItem, expressionText,
						exprType);
				if (warning1 != null) {
					retInfo[0] = retInfo[0] == null ? warning1 : retInfo[0]
							+ warning1;
				}

				dataItem.setFormat(savedFormat); // expression changed, restore
													// it
				// for updDataItem, need to change the usage type because the
				// expression types may have changed
				if (dataItem.getUsage() == DataItemActionType.USAGE_DETAIL) {
					dataItem.setUsage(actionType);
				}

				// Now that we have the expression set, the aggregation types
				// may have rules based on it. Therefore we must get the new
				// validAggregations and reconcile with the old aggregations
				// list.
				List validAggregations = dataItem
						.getValidAggregationTypes();
				// Now reconcile our new aggregations with our old
				// aggregations, if we're simply turning on/off existing
				// aggregations preserve that list. If the set of valid
				// aggregations has changed (i.e. .equals() returns false)
				// then set all valid aggregations "on".
				boolean retainAggregations = true;
				// The new valid list is compared with the one taken before the expression change.
				// If they are equal, each function keeps its previous on/off state; otherwise
				// every valid function is switched on.
				retainAggregations = validAggregations.equals(oldValidAggregations);
				for (int i = 0; i < validAggregations.size(); i++) {
					Function function = (Function) validAggregations.get(i);
					if (retainAggregations) {
						if (supportedAggregations.contains(function))
							dataItem.setAggregationTypeSupported(function, true);
						else
							dataItem.setAggregationTypeSupported(function,
									false);
					} else
						dataItem.setAggregationTypeSupported(function, true);

					// Now that it's supported, can set current.
					if (function == savedAggregation) {
						dataItem.setAggregationType(savedAggregation);
						// Cleared once it has been re-applied, so a non-null value after the loop
						// means the old aggregation is no longer valid.
						savedAggregation = null;
					}
				}

				// If we have an existing aggregation not in the new list of
				// available aggregations, and no aggregation was specified,
				// pick something arbitrary for aggregation.
				if ((savedAggregation != null) && (aggregation == null)) {
					configureAggFunctions(dataItem);
				}

			} // end of if(expressionText ...)

			// warn that the settings changed with the new expression type
			if (newType) {
				MessageFormatter message = BaseIntegResourceBundle
						.getMessageFormatter("ProcInfoMaps.SettingsChanged.fmt.txt",
										dataItem.getIntraModelID());
				// Warnings are wrapped as "%2z" + text + "%n" and appended to slot 0; slot 1 is
				// never filled.
				warning = "%2z" + message + "%n";
				if (retInfo[0] == null) {
					retInfo[0] = warning;
				} else {
					retInfo[0] = retInfo[0] + warning;
				}
			}

			if (desc != null) {
				dataItem.setDescription(desc);
			}

			// Values below 1 leave the lookup unchanged. Values 1 and 2 replace it only when its
			// kind differs, and 3 edits an existing list in place or starts a new one.
			if (lookupType > 0) {
				Lookup oldLookup = dataItem.getLookupType();
				Object lookupType_clazz = null;
				switch (lookupType) {
				case 1:
					if (!(oldLookup instanceof LookupNotAllowed))
						lookupType_clazz = new LookupNotAllowed();
					break;
				case 2:
					if (!((Object) oldLookup instanceof LookupByDataItem))
						lookupType_clazz = new LookupByDataItem();
					break;
				case 3:
					LookupList oldLookupList = null;
					LookupList lookupList;
					if ((Object) oldLookup instanceof LookupList) {
						lookupList = oldLookupList = (LookupList) (Object) oldLookup;
					} else {
						lookupList = new LookupList();
					}

					lookupType_clazz = lookupList;

					// Deletion runs before both additions, so a value that is both deleted and
					// added in one call ends up present.
					if ((actionsOnLookupList & 8) == 8
							&& valuesToDelete != null) {
						// Deleting from an item without a value list produces a warning, not an
						// error.
						if (oldLookupList == null) {
							MessageFormatter message = BaseIntegResourceBundle
									.getMessageFormatter(
											"ProcInfoMaps.NoDataItemCustomValues.fmt.txt",
											identifier);
							warning = "%2z" + message + "%n";
							if (retInfo[0] == null) {
								retInfo[0] = warning;
							} else {
								retInfo[0] = retInfo[0] + warning;
							}
						} else {
							deleteLookupValues(lookupList, valuesToDelete);
						}
					}

					if ((actionsOnLookupList & 2) == 2) {
						addLookupValues(lookupList, valuesList, true);
					}

					if ((actionsOnLookupList & 4) == 4 && valuesList != null) {
						addLookupValues(lookupList, valuesList, false);
					}

					// An empty value list after the edits disables lookup: LookupNotAllowed for
					// relational maps and LookupByDataItem otherwise.
					if (lookupList.getValuesList().size() == 0) {
						// lookup is disabled
						if (_isRelational)
							lookupType_clazz = new LookupNotAllowed();
						else
							lookupType_clazz = new LookupByDataItem();
					}
					break;
				default:
					break;
				}
				if (lookupType_clazz != null)
					dataItem.setLookupType((Lookup) lookupType_clazz);
			}

			// Checked after the usage and expression changes, so a usage switched in this same
			// call counts. Aggregation settings on a non-aggregate item are an error rather than
			// being ignored.
			if (dataItem.getUsage() != DataItemActionType.USAGE_AGGREGATE) {
				if (actionsOnAggregations != 0 || aggregation != null) {
					MessageFormatter errorMsg = BaseIntegResourceBundle
							.getMessageFormatter(
									"ProcInfoMaps.NoAggregation.fmt.txt",
									dataItem.getIntraModelID());
					throw new MetadataException(errorMsg);
				}
			}

			if (aggregation != null || actionsOnAggregations != 0) {
				setAggregateForUpdate(dataItem, aggregation, aggregationsToAdd,
						aggregationsToRemove, actionsOnAggregations);
			}

			boolean validFormat;
			// An empty format resets the format to null, and a non-empty one must be valid or the
			// call throws.
			if (format != null ) {
				if (!format.isEmpty()) {
					validFormat = isValidFormat(dataItem, format, true );
					if (!validFormat) {
						MessageFormatter message = BaseIntegResourceBundle
								.getMessageFormatter(
										"ProcInfoMaps.InvalidFormat.fmt.txt",
										format,
										dataItem.getIntraModelID());
							throw new MetadataException(message);
					}
					dataItem.setFormat(format);
				} else {
					// the format needs to be reset.
					dataItem.setFormat(null);
				}

			} else if(dataItem.getExpressionType() != savedDataItemType || newType) {
				// The expression type changed: keep the current format only
				// if it is still valid.
				String currentFormat = dataItem.getFormat();
				if (currentFormat == null
						|| !isValidFormat(dataItem, currentFormat, false)) {
					setFormatValue(dataItem);
				}
			}
			if (rank != 0 || sort != 0 || filter != 0 || navigate != 0) {
				setPermissions(dataItem, rank, sort, filter, navigate);
			}

			Entity entity = (Entity) dataItem.getExtendedAttributes();
			boolean emptyList = entity == null;

			// Custom property flags run in this order: 1 clears, 8 deletes, 2 replaces with a new
			// entity, 4 adds. After flag 1, a delete only produces a warning.
			if ((actionsOnCustomProperties & 1) == 1) {
				dataItem.setExtendedAttributes(null);
				emptyList = true;
			}

			if ((actionsOnCustomProperties & 8) == 8
					&& propertiesToDelete != null) {
				if (emptyList) {
					MessageFormatter message = BaseIntegResourceBundle
							.getMessageFormatter("ProcInfoMaps.NoDataItemCustomAttributes.fmt.txt",
									identifier);

					warning = "%2z" + message + "%n";
					if (retInfo[0] == null) {
						retInfo[0] = warning;
					} else {
						retInfo[0] = retInfo[0] + warning;
					}

				} else {
					deleteCustomAttributes(entity, propertiesToDelete);
				}
			}

			if ((actionsOnCustomProperties & 2) == 2) {
				Entity entityAttr = newEntity(customProperties);
				dataItem.setExtendedAttributes(entityAttr);
			}

			if ((actionsOnCustomProperties & 4) == 4 && customProperties != null) {
				// addCustomAttributes
				Entity entity2 = addCustomAttributes(entity, customProperties);
				if (entity2 != entity) // a new entity may have been created
					dataItem.setExtendedAttributes(entity2);
			}
		
			
			((CopyFromInterface) bItem).copyFrom(dataItem);
			

			
			// The duplicate-name check runs after copying back and looks up the folder of the
			// map's own item; a clash only yields a warning.
			if (name != null) {
				MapFolder mapFolder = _map.getMapFolderContaining(bItem);
				String warning1 = checkDuplicateName(dataItem.getIntraModelID(), name, RootDataItem.class, mapFolder);
				if (warning1 != null) {
					retInfo[0] = retInfo[0] == null ? warning1
							: retInfo[0] + warning1;
				}
			}

			_infoLogger.info("On return from updDataItem() method.");
			return retInfo;
		} else {
			// Unknown IDs and IDs of items other than data items both end here.
			MessageFormatter message = BaseIntegResourceBundle
					.getMessageFormatter(
							"ProcInfoMaps.InvalidDataItemId.fmt.txt",
							identifier);
			throw new MetadataException(message);
		}

	}

	/**
	 * Update the filter data in the map.
	 * 
	 * @param filterName
	 *            filter name
	 * @param condition
	 *            filter condition
	 * @param description
	 *            filter description
	 * @param imid
	 *            filter IMID
	 * @param actionOnCustomProperties
	 *            filter custom attribute handling
	 * @param customProperties
	 *            filter custom attributes
	 * @param propertiesToDelete
	 *            names of properties to be deleted
	 * @param hidden
	 *            whether the filter is hidden
	 * @throws MetadataException
	 *             if thrown by the DS classes
	 */
	public String[] updFilter(String identifier, String filterName,
			String condition, String description, String imid,
			int actionOnCustomProperties, String[] customProperties,
			String[] propertiesToDelete, boolean hidden)
			throws MetadataException, DataServicesException,
			CloneNotSupportedException {

		FilterItem filterItem = null;
		String[] retInfo = { null };

		_infoLogger.info("In updFilter() method.");
		if (_map == null) {
			MessageFormatter errorMsg = BaseIntegResourceBundle
					.getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
			throw new MetadataException(errorMsg);
		}

		BusinessItem bItem = _map.getBusinessItemByID(identifier);
		
		if ((bItem != null) && (bItem instanceof FilterItem)) {
			filterItem = (FilterItem)bItem.clone();
			
			if (imid != null) {
				if (!imid.equalsIgnoreCase(identifier)) {
					validateImid(imid);
				}
				filterItem.setIntraModelID(imid);
			}

			if (filterName != null)
				filterItem.setLabel(filterName);

			if (description != null)
				filterItem.setDescription(description);

			boolean isHidden = filterItem.isHidden();
			// Hidden has no "no change" value, so every call applies it.
			if (isHidden != hidden) {
				filterItem.setIsHidden(hidden);
			}

			if (condition != null) {
				// Relational maps parse the condition as a predicate; others parse it into a
				// member filter expression.
				if (_isRelational) {
					ExpressionInterface expression = IQModelImplUtilities
							.newPredicate(_map, condition,
									ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE);
					filterItem.setExpression(expression);
				} else {
					ResourceAwareStringExpression rase = (ResourceAwareStringExpression) StringExpressionUtil
							.getInstance().newExpression(_map, condition);
					MemberFilterExpression filterExpression = parseForMemberFilterExpression(rase);
					filterItem.setExpression(filterExpression);
				}
			}
			 
			Entity entity = (Entity) filterItem.getExtendedAttributes();
			boolean emptyList = entity == null;
			// Same flag order as in updDataItem: 1 clears, 8 deletes, 2 replaces, 4 adds.
			if ((actionOnCustomProperties & 1) == 1) {
				filterItem.setExtendedAttributes(null);
				emptyList = true;
			}

			if ((actionOnCustomProperties & 8) == 8
					&& propertiesToDelete != null) {
				if (emptyList) {
					MessageFormatter message = BaseIntegResourceBundle
							.getMessageFormatter(
									"ProcInfoMaps.NoFilterCustomAttributes.fmt.txt",
									identifier);

					// Assigned directly, since no earlier warning is possible in this method.
					retInfo[0] = "%2z" + message + "%n";
				} else {
					deleteCustomAttributes(entity, propertiesToDelete);
				}
			}

			if ((actionOnCustomProperties & 2) == 2) {
				Entity entityAttr = newEntity(customProperties);
				filterItem.setExtendedAttributes(entityAttr);
			}

			if ((actionOnCustomProperties & 4) == 4 && customProperties != null) {
				Entity entity2 =  addCustomAttributes(entity, customProperties);
				if (entity2 != entity)
					filterItem.setExtendedAttributes(entity2);
			}

			// verify the updated filter
			if (!_noVerify) {
				_infoLogger.info("In verifying a FilterItem.");
				_dataServices.verify(filterItem);
				_infoLogger.info("On return from verifying a FilterItem.");
			}
			
			((CopyFromInterface)bItem).copyFrom(filterItem);
			
			if (filterName != null) {
				MapFolder mapFolder = _map.getMapFolderContaining(bItem);
					String warning = checkDuplicateName(
							filterItem.getIntraModelID(), filterName, FilterItem.class, mapFolder);
					if (warning != null) {
						retInfo[0] = retInfo[0] == null ? warning : retInfo[0]
								+ warning;
					}
			}

			_infoLogger.info("On return from  updFilter() method.");
			return retInfo;
		} else {
			MessageFormatter message = BaseIntegResourceBundle
					.getMessageFormatter(
							"ProcInfoMaps.InvalidFilterId.fmt.txt", identifier);
			throw new MetadataException(message);
		}

	}

public String[] updFolder(String identifier, String location,
							String newFolderName , String description,
							int actionOnCustomProperties, String [] customProperties, 
							String [] propertiesToDelete) 
	throws com.ralnoro.iquery.metadata.MetadataException {
		
		if (_map == null) {
			MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter
				("ProcInfoMaps.MapNotExist.txt");
				throw new com.ralnoro.iquery.metadata.MetadataException(errorMsg);
		}

		String[] retInfo = {null};

		_infoLogger.info("In updFolder() method.");

		MapFolder parentFolder = getMapFolder(location, false );
		MapFolder folder = parentFolder.getSubfolder(identifier);
		if ( folder == null ) {
			MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter
			("ProcInfoMaps.InvalidFolderId.fmt.txt", identifier );
			throw new com.ralnoro.iquery.metadata.MetadataException(message);
		}

		if (newFolderName != null) {
			if (parentFolder.getSubfolder(newFolderName) != null) {
				MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter
					("ProcInfoMaps.DuplicateFolderName.fmt.txt", newFolderName );
				throw new com.ralnoro.iquery.metadata.MetadataException(message);
			}
		
			folder.setLabel(newFolderName);
		}

		String  oldDescription = null;
		if (description != null) {
			oldDescription = folder.getDescription();		
			folder.setDescription(description);
		}

		Entity oldEntity = (Entity) folder.getExtendedAttributes();
		Entity entity = null;
		boolean emptyList = (oldEntity == null);

		/* If an exception is raised while the custom properties are modified,
			the label and description are reset to their original values */
		try  {
			// The flag bits are applied in a fixed order: 0x01 clears, 0x08 deletes the named
			// properties, 0x02 replaces the set with a new one, and 0x04 adds properties. Because
			// clearing runs first, flags 0x09 always reach the delete branch with an empty list
			// and give a warning instead of deleting.
			if ((actionOnCustomProperties & 0x01) == 0x01) {
		
				folder.setExtendedAttributes ( null );
				emptyList = true;
			}

			// Deletions and additions work on a copy, so the folder's current attribute object is
			// not changed in place before it is set again.
			if (emptyList == false) { /* Work on a copy of the existing custom properties */
				entity = (Entity) Utils.copy(oldEntity);

			}
	
			if ((actionOnCustomProperties & 0x08) == 0x08 ) { 
				if ( propertiesToDelete != null) {
					if (emptyList == false) {
						deleteCustomAttributes(entity, propertiesToDelete);	
						folder.setExtendedAttributes ( entity );

					} else {
						MessageFormatter messageFormatter = BaseIntegResourceBundle.getMessageFormatter
						("ProcInfoMaps.NoFolderCustomAttributes.fmt.txt", identifier );

						// Warnings are appended to retInfo[0], each between the "%2z" prefix and
						// the "%n" suffix. The null test keeps the first one from starting with
						// "null".
						String warning = "%2z" + messageFormatter + "%n";
						retInfo[0] = (retInfo[0] == null) ? warning : retInfo[0] + warning;
				}
				}

   
			}
	
			if ((actionOnCustomProperties & 0x02) == 0x02 ) {
				Entity entityAttr = newEntity(customProperties);
				folder.setExtendedAttributes ( entityAttr );
			}
	
		
			// Additions start from the copy taken before any replacement, or from null when
			// cleared or empty, not from the 0x02 result. With flags 0x06 the replacement is
			// overwritten by the old properties plus the added ones.
			if ((actionOnCustomProperties & 0x04) == 0x04 && customProperties != null) {	
				Entity entity2 = addCustomAttributes(entity, customProperties);
				folder.setExtendedAttributes ( entity2 );
			}
		} catch (com.ralnoro.iquery.metadata.MetadataException mde) {
			// The label is reset to identifier, the name under which the folder was found.
			if (newFolderName != null) {
				folder.setLabel(identifier);
			}
			if (description != null) {
				folder.setDescription(oldDescription);
			}

			throw mde;
		}
			
		/* check whether the new folder's name is a duplicate */

		if (countOfFolderName(parentFolder, newFolderName ) > 1) {			
			// The rename has already been applied, so a duplicate found here only adds a warning.
			MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter
				("ProcInfoMaps.DupFolderName.fmt.txt", newFolderName, parentFolder.getDisplayPath() );
			String warning = "%2z" + message + "%n";
			retInfo[0] = (retInfo[0] == null) ? warning : retInfo[0] + warning;
		}

		_infoLogger.info("On return from updFolder() method.");
		return retInfo;
}

public String[] updRelationship(String identifier, int type, String conditions, 
					String description, String imid, int cardinalityType,
					int actionOnCustomProperties, String [] customProperties, 
					String [] propertiesToDelete)
		throws com.ralnoro.iquery.metadata.MetadataException,
		com.ralnoro.iquery.dataservices.DataServicesException,
		com.ralnoro.iquery.dataretrieval.DataRetrievalException, CloneNotSupportedException {


		_infoLogger.info("In updRelationship() method.");

		if (_map == null) {
			MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter
				("ProcInfoMaps.MapNotExist.txt");
				throw new com.ralnoro.iquery.metadata.MetadataException(errorMsg);
		}
		Join join = null;

		String[] retInfo = {null};	

		BusinessRule bRule = _map.getBusinessRuleByID(identifier);
		if (bRule == null || !(bRule instanceof Join)) {
		
			MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter
                    ("ProcInfoMaps.InvalidJoinId.fmt.txt", identifier );
            throw new com.ralnoro.iquery.metadata.MetadataException(message);
		} else  {

			join = (Join)bRule;
		}

		// make a clone so we can always copy back original setting if an exception occurs
		Join clonedJoin = (Join)join.clone();
	
		try { 
		// If IMID changed, need to validate it							
		if (imid != null) {
			// if new IMID attribute is different than the old one..
			if (!imid.equalsIgnoreCase(identifier)){				
				// Validation runs only when the new id differs from identifier, ignoring case. The
				// id is set in either case.
				validateImid (imid);
			}
			
			join.setIntraModelID(imid);
		}

	// Codes 1 to 4 select a join type, and 5 (cross) is rejected. Zero or any other value leaves
	// the type unchanged.
	if (type != 0 ) {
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
				MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter
				("ProcInfoMaps.UnsupportedOperationException.fmt.txt", "JOIN TYPE CROSS");
				throw new com.ralnoro.iquery.metadata.MetadataException(errorMsg);
			}

			default:
			}
	}
		
	if (description != null) {
		// An empty description is ignored, so it cannot clear the existing one.
		if ( description.length() != 0)
			join.setDescription(description);
	}

	if (conditions != null) {
		ExpressionInterface expression = StringExpressionUtil.getInstance().newExpression( _map,
									  conditions,
									  9,
									  ResourceScope.PHYSICAL_SCOPE
									  );
		ConditionalExpressionAdapter jce = new ConditionalExpressionAdapter();
		jce.setExpression(expression);
		join.setJoinCondition(jce);
	}

	// Codes 1 to 5 select a cardinality. Zero or any other value leaves it unchanged.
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
			
		}
	}

		Entity entity = (Entity) join.getExtendedAttributes();
		boolean emptyList = (entity == null);

			// Same flag order as in updFolder. Here deletions act on the join's own attribute
			// object, with no copy, and the catch below restores the whole join from the clone.
			if ((actionOnCustomProperties & 0x01) == 0x01) {
		
					join.setExtendedAttributes ( null );
					emptyList = true;
			}

			if ((actionOnCustomProperties & 0x08) == 0x08) { 
				if ( propertiesToDelete != null) {
					if (emptyList == false) {
						deleteCustomAttributes(entity, propertiesToDelete);	

					} else {
						MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter
							("ProcInfoMaps.NoJoinCustomAttributes.fmt.txt", identifier );
						// This assignment overwrites retInfo[0] rather than appending, since no
						// earlier warning can exist at this point.
						retInfo[0] = "%2z" + message + "%n";
					}					
				}
			}
	
			if ((actionOnCustomProperties & 0x02) == 0x02) {
				Entity entityAttr = newEntity(customProperties);
				join.setExtendedAttributes ( entityAttr );
			}
	
			if ((actionOnCustomProperties & 0x04) == 0x04 && customProperties != null) {
				Entity entity2 = addCustomAttributes (entity, customProperties);
				// The join's attributes are set again only when the add returned a different
				// object.
				if (entity2 != entity)
					join.setExtendedAttributes ( entity2 );
			}
		}	
		catch ( MetadataException mde ) {
			((CopyFromInterface)join).copyFrom(clonedJoin);
			throw mde;
		}
		

		// With _noVerify the changes stay on the join without a data services check.
		if (_noVerify) {
			
			_infoLogger.info("On return from updRelationship() method.");
			return retInfo;
		}
		
		// The ok flag makes the finally block restore the join from the clone on any failed
		// verification, including unchecked exceptions, which the catches above do not cover.
		boolean ok = false;
		try {
			_infoLogger.info("In verifying a relationship.");
			_dataServices.verify(join);
			_infoLogger.info("Return from verifying a relationship.");

			ok = true;
	
		} catch (DataServicesException dse) {
		
			throw dse;
		} catch (DataRetrievalException dre) {
		
			throw dre;
		} catch (MetadataException mde) {
		
			throw mde;
		} finally {
			if (ok == false) {
				((CopyFromInterface)join).copyFrom(clonedJoin);
			}
		}
		
		_infoLogger.info("On return from updRelationship() method.");
	
		return retInfo;
}


public String[] setGeneralFilterSet(String[][] filters, String imid) 
	throws com.ralnoro.iquery.metadata.MetadataException,
		com.ralnoro.iquery.dataservices.DataServicesException, 
		CloneNotSupportedException {

	String[] retInfo = {null};	

	_infoLogger.info("In setGeneralFilterSet() method.");

	FilterSetRulesContainer fsrContainer = (FilterSetRulesContainer)_map;
	FilterSet currentFilterSet = fsrContainer.getGeneralFilterSet();
        
    // General filter set exist if and only if currentFilterSet is not null
    if(currentFilterSet != null) {
    	// Without a given id, the new filter set keeps the id of the one it replaces.
    	if (imid == null)
        	imid = currentFilterSet.getIntraModelID();
        // The old general filter set is always removed. With null filters nothing replaces it.
        _map.removeBusinessRule(currentFilterSet);
    }
        
    if (filters == null) {
    	fsrContainer.setGeneralFilterSet(null);
    	return retInfo;
    }

    FilterSet filterSet = newFilterSet(filters, imid);
    
	fsrContainer.setGeneralFilterSet(filterSet);
            
    _map.addBusinessRule(filterSet);

	_infoLogger.info("On return from setGeneralFilterSet() method.");

    return retInfo;
}

public String[] updateRLP(int[] perms, int type, String identityName,
      String[][] filters) throws Exception
  {
    String[] retInfo = { null };

    _infoLogger.info("In updateRLP() method.");

    BriefInformationMap briefMap = _map.getBriefMap();
    if (briefMap == null) {
      MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter
      	("ProcInfoMaps.NoSaveNoRLP.txt");
    	throw new MetadataException(message);
    }

    // The row level permissions are stored on the saved map's repository object, so an unsaved map
    // is rejected above.
    Transformation newMapTrans = (Transformation) briefMap.getRepositoryEntity();
    MdFactory mdFactory = ((Root)newMapTrans).getObjectStore().getFactory();

    IOMI OMRConnection = mdFactory.getConnection().getCMRHandle();
    ISecurityAdmin iSecAdmin = null;
    if (OMRConnection != null)
    {
      org.omg.CORBA.Object obj = OMRConnection._duplicate();
      iSecAdmin = ISecurityAdminHelper.narrow(obj);
    }
    if (iSecAdmin == null)
      throw new MdException("Unable to connect to ISecurityAdmin server");
    try {

    // Type 1 means a group. Every other value is treated as a person.
    String identityType = (type == 1) ? "IdentityGroup" : "Person";
    String[][] identities = { { identityType, identityName } };
    VariableArray2dOfAnyHolder currentAuthorizations = new VariableArray2dOfAnyHolder();

    String OMR_URI_TRANSFORMATION_PREFIX = "OMSOBJ:Transformation/";
    String reposId = briefMap.getReposId();
    String resourceURI = OMR_URI_TRANSFORMATION_PREFIX + reposId;

    // The permission names are queried in the same order as the perms indexes.
    iSecAdmin.GetAuthorizationsOnObj("", resourceURI, 0, identities, "ReadMetadata, WriteMetadata, Read",
        currentAuthorizations);

    FilterSet filterSet = null;
    String oldCondition = "";
    BusinessRule rule = null;
    Any[][] authorizations = currentAuthorizations.value;

    // Parse earlier results for that identity
    oldCondition = getPermCondition(iSecAdmin, authorizations);

    // Create the FilterSet object with the new Condition
    String condition = "";
    if(filters != null) {
    	filterSet = newFilterSet(filters, oldCondition);
    	condition = filterSet.getIntraModelID();
    }

    int nAuths = 0;
    // Each perms entry is 0 for no change, 1 for grant (G), 2 for deny (D), and any other value
    // for remove (R). Its index picks the permission: 0 ReadMetadata, 1 WriteMetadata, and 2 or
    // more Read. For example, {1, 0, 3} gives two rows: G ReadMetadata and R Read.
    for( int i = 0; i < perms.length; i++ )
      if( perms[i] != 0 ) 
        nAuths++;

	// Nothing to do
    if( nAuths == 0 )
      return retInfo;

    String[][] auths = new String[0][];
    auths = new String[nAuths][5];

    int n = 0;
    for (int i = 0; i < perms.length; i++)
    {
      if (perms[i] == 0) /* means no change needed */
        continue;
      String permDirective = (perms[i] == 1) ? "G" : ((perms[i] == 2) ? "D" : "R");
      String permName = (i == 0) ? "ReadMetadata" : ((i == 1) ? "WriteMetadata" : "Read");

      // Make sure permission that is to be removed exists.
      if (permDirective == "R") /* R */
      {
        // The third column of row i holds the current value for that permission. When its low two
        // bits are zero there is nothing to remove, so only a warning is added, and the R row is
        // still sent.
        int permVal = authorizations[i][2].extract_long();
        ISecurityAdmin admin = iSecAdmin;
        if ((permVal & 3) <= 0)
        {
          MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter
          	("ProcInfoMaps.NoOpForRemove.fmt.txt", permName, _map, identityName);
          	String warning = "%2z" + message + "%n";
          	retInfo[0] = (retInfo[0] == null) ? warning : retInfo[0] + warning;
        }

      }
      auths[n][0] = identityType;
      auths[n][1] = identityName;
      auths[n][2] = permDirective;
      auths[n][3] = permName;

      if (permName.equals("Read"))
      {
        // Only the Read permission carries the filter condition. It is empty when no filters were
        // given.
        auths[n][4] = condition;
      } else {
        auths[n][4] = "";
      }

      n++;

    }

	// Set the new permissions
    iSecAdmin.SetAuthorizationsOnObj("", resourceURI, 0, auths);

	// Query the metadata layer again to get exactly what is set
	iSecAdmin.GetAuthorizationsOnObj("", resourceURI, 0, identities, "Read",
				currentAuthorizations);

	authorizations = currentAuthorizations.value;

	condition = getPermCondition(iSecAdmin, authorizations);

    iSecAdmin._release();
    iSecAdmin = null;

	// The map is reconciled with the stored condition. Without new filters the current rule stays.
	// When the old rule exists and its id matches the stored condition, it is replaced. Otherwise
	// the new filter set is added. When no condition remains, the old rule is removed.
	if(oldCondition.length() != 0) {
		rule = _map.getBusinessRuleByID(oldCondition);
	}
        
	if(condition.length() != 0) {
		if(filterSet == null) {
			// no new filter set was given
		} else if((rule != null) && oldCondition.equalsIgnoreCase(condition))
			_map.replaceResource((BusinessModelResource) rule, filterSet);
		else
			_map.addBusinessRule(filterSet);
	}
	else if(rule != null) {
		_map.removeBusinessRule(rule);
	}

    _infoLogger.info("On return from updateRLP() method.");    
    return retInfo;
    } finally {
      if (iSecAdmin != null)
        iSecAdmin._release();
    }
  }


public Object [] importLocProperties (String [] SasLocales, String locPropFileName ) throws Exception {
	
	
	Object[] retInfo = {null};		

	_infoLogger.info("In importLocProperties() method.");

	if (locPropFileName == null || locPropFileName.trim().length() == 0) {
		MessageFormatter errorMsg =  BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.InvalidFileName.txt");
		throw new MetadataException(errorMsg);
	}
	
	if (SasLocales == null || SasLocales.length == 0) {
		MessageFormatter errorMsg =  BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.LocaleMissing.txt");
		throw new MetadataException(errorMsg);
	}


	File localizablePropertiesFile =	getLocPropFile(locPropFileName, false);
	File parentDir = localizablePropertiesFile.getParentFile();
	String baseName = localizablePropertiesFile.getName();
	// The extension is stripped so the locale files can be looked up by base name.
	if (baseName.endsWith(".locprop")) {
		baseName = baseName.substring(0, baseName.length() - ".locprop".length());
	}

	LinkedHashMap sectionMaps = new LinkedHashMap();
	Set mapsForImport = new HashSet();
	// Locales that do not convert to a Java locale are skipped without a warning. The
	// LinkedHashMap keeps the order in which the locales were given.
	for (int j = 0; j < SasLocales.length; j++) {
		// only support Java locale searches, convert sas locale to java locale
		Locale locale = IOMServerUtils.ConvertSASLocaleToJavaLocale (SasLocales[j]);

		if ( locale != null) {
			SectionedPropertyMap spm = loadLocalizedProperties(locale,	parentDir, baseName );
			sectionMaps.put(locale, spm);
			// The set collects the names of all maps mentioned in any locale file.
			mapsForImport = getMapsForImport(spm, mapsForImport);
		}
		} /* end of locales loop */

	Collection locales = sectionMaps.keySet();

	// With a current map, only that map is imported, and it must already be saved so that it has a
	// brief map.
	if (_map != null) {
		BriefInformationMap briefMap = _map.getBriefMap();
		if (briefMap == null) {
			MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter
					("ProcInfoMaps.NoSaveNoImport.fmt.txt", _map);
			throw new MetadataException(errorMsg);
		}

		String mapAbsoluteName = getMapAbsolutePathName(briefMap);
		if (mapsForImport.contains(mapAbsoluteName)) {
						setLocalizedProperties(_map, mapAbsoluteName, sectionMaps, locales);
		} else {
			MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter
					("ProcInfoMaps.NoMapEntry.fmt.txt", mapAbsoluteName);
			String warning = "%2z" + message + "%n";
			retInfo[0] = (retInfo[0] == null) ? warning : retInfo[0] + warning;
		}
		return retInfo;
	} else { /* map == null, no map was passed in */

		// Without a current map, every map named in the files is opened. A map that fails to open
		// adds a warning and the loop moves on.
		Iterator iterator = mapsForImport.iterator();
		while (iterator.hasNext()) {
			String mapAbsoluteName = (String) iterator.next();
			PathUrl pathUrl = PathUrl.newPathUrlFromAbsolutePath(_server,mapAbsoluteName);
					
			InformationMap iqMap;
			try {
				iqMap = InformationMapFactory.getInstance().newInformationMap(_session, _service, pathUrl);
				} catch (Exception e) {
					MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter
					("ProcInfoMaps.NoMapEntry.fmt.txt", mapAbsoluteName);
				String warning = "%2z" + message + "%n";
				retInfo[0] = (retInfo[0] == null) ? warning : retInfo[0] + warning;
				continue;
			}

			((InformationMapImpl2)iqMap).beginLocalization();
						// The properties are set between beginLocalization and endLocalization.
						setLocalizedProperties(iqMap, mapAbsoluteName, sectionMaps, locales);
			((InformationMapImpl2)iqMap).endLocalization();
			// Each map opened here is disposed after use.
			iqMap.dispose();
		}

	}

	_infoLogger.info("On return from importLocProperties() method.");

	return retInfo;
	
}

    /**
     *  Export map localization properties.
     * 
     * @param mapLocations  - String[][] in which a row specifies 
     *                        an array of one or more infomaps whose localization  
     *                        properties are to be exported. For each row, the 
     *                        0-th entry is a folder name and the rest of the  
     *                        entries are map names in that folder.
     * @param drops         - boolean[] which specifies the pattern in 
     *                        which infomaps named in mapLocations are to be 
     *                        exported/dropped. If map is to be exported, then  
     *                        the drops value in that position is 'false'; 
     *                        otherwise the value is 'true'. (see @param 
     *                        mapLocations)
     * 
     * @param locPropFileName - name of local file where export is to occur
     *   
     * @return Object[]     - A single element array wrapping a String
                              describing any errors that occurred or null.
     */
    public Object[] exportLocProperties(String[][] mapLocations, boolean[] drops,
            String locPropFileName, boolean recursive) throws Exception {
        
        FolderInterface folder = _folder;
        InformationMap map = null;
        List exportList = null;
        Object[] retInfo = new Object[1];
        retInfo[0] = null;
        _infoLogger.info("In iexortLocProperties() method.");

        if (locPropFileName == null || locPropFileName
                .trim().length() == 0) {
            MessageFormatter errorMsg = BaseIntegResourceBundle
                    .getMessageFormatter("ProcInfoMaps.InvalidFileName.txt");
            throw new MetadataException(errorMsg);
        }

        MessageFormatter comment = BaseIntegResourceBundle
                    .getMessageFormatter("ProcInfoMaps.LocPropFileComment.txt");
       
        SectionedPropertyList sections = new SectionedPropertyList(
                    comment.toString());
        
        // If no maps are designated but a map is open, export this map.
        if (mapLocations == null && drops == null && _map != null) {
            // The header section is added before the map section, so it comes first in the file.
            writeLocPropHeader(sections);
            PropertyList locProperties =
                    ((InformationMapImpl2) _map).getLocalizableProperties(null);
            BriefInformationMap mapSwitch = _map.getBriefMap();
            String absoluteName;
            // A map that has not been saved has no brief map. Its label is used as the section
            // name, and a note is added to its properties.
            if (mapSwitch == null) {
                absoluteName = _map.getLabel();
                comment = BaseIntegResourceBundle
                    .getMessageFormatter("ProcInfoMaps.MapNotPersisted.fmt.txt",
                         absoluteName);
                locProperties.addComment(comment.toString());
            } else {
                absoluteName = getMapAbsolutePathName(mapSwitch);
            }
            sections.addSection(absoluteName, locProperties);
            writeToLocPropFile(sections,locPropFileName);
            return retInfo;
        } else if (mapLocations != null && _map != null) {
            // Naming maps to export while a map is open is rejected.
            MessageFormatter errorMsg = BaseIntegResourceBundle
                    .getMessageFormatter("ProcInfoMaps.AnotherMapOpen.txt");
            throw new MetadataException(errorMsg);
        }
        // The ExportTime header is written once, only when the first non-empty export list
        // appears. A run that exports nothing writes a file holding only the comment.
        boolean firstSection = true;
        // Rows after the first null row are ignored. drops must have an entry for every row that
        // is processed.
        for (int i = 0; mapLocations != null && i < mapLocations.length
                && mapLocations[i] != null; i++) {

            String[] mapArray = mapLocations[i];
            String mapPath = mapArray[0];

            try {
                // A folder that cannot be resolved adds a warning and skips its row, and the
                // export continues.
                folder = getMetadataInterface(mapPath, false);
            } catch (Exception e) {
                MessageFormatter message = BaseIntegResourceBundle
                        .getMessageFormatter("ProcInfoMaps.InvalidFolder.fmt.txt", 
                        mapPath);
                // Warnings from every row are wrapped in the same markers and concatenated into
                // retInfo[0]. The file is still written.
                String warning = "%2z" + message + "%n";
                retInfo[0] = retInfo[0] == null ? warning : (retInfo[0] + warning);
                continue;
            }
            
            Object[] retInfo2 = getMapsForExport(mapArray, drops[i], folder);
            if (retInfo2[0] != null) {
                String warning = (String)retInfo2[0];
                retInfo[0] = retInfo[0] == null ? warning : (retInfo[0] + warning);
            }
            // getMapsForExport returns null here when nothing was selected, so the else branch
            // reports the folder.
            exportList = (List) retInfo2[1];
            if (exportList != null && exportList.size() != 0) {
                if (firstSection) {
                    writeLocPropHeader(sections);
                    firstSection = false;
                }
                Iterator iterator = exportList.iterator();
                while (iterator.hasNext()) {
                    OMRBriefInformationMap briefInfoMap = 
                        (OMRBriefInformationMap)iterator.next();

                    PropertyList locProperties = 
                            briefInfoMap.getLocalizableProperties();
                    
                    String absoluteName =
                            getMapAbsolutePathName(briefInfoMap); 
                    sections.addSection(absoluteName,locProperties);

                } // while(iterator.hasNext()
            } else {
                MessageFormatter message = BaseIntegResourceBundle
                        .getMessageFormatter("ProcInfoMaps.MapMissing.fmt.txt", 
                        mapPath);
                String warning = "%2z" + message + "%n";
                retInfo[0] = retInfo[0] == null ? warning : (retInfo[0] + warning);
            }            
        }
        writeToLocPropFile(sections,locPropFileName);
        _infoLogger.info("On return from iexortLocProperties() method.");
        return retInfo;        
    }
    
    private void setLocalizedProperties(InformationMap imap, 
            String mapAbsoluteName, LinkedHashMap localeSections,
            Collection locales)
                throws Exception {
        
        // localeSections must hold an entry for every locale given. A locale whose entry has no
        // section for this map is skipped.
        Iterator iterator = locales.iterator();
        while (iterator.hasNext()) {
            Locale locale = (Locale) iterator.next();
            SectionedPropertyMap sections = 
                    (SectionedPropertyMap)localeSections.get(locale);
            PropertyMap locPropertyMap = 
                    sections.getSection(mapAbsoluteName);
            if (locPropertyMap == null) {
                continue;
            }
            ((InformationMapImpl2)imap).
                       setLocalizableProperties(locale,locPropertyMap);
        }
    }
    
    /**
     * Adds a section named "" holding the export time, formatted as yyyy-MM-dd HH:mm:ss.
     */
    private void writeLocPropHeader(SectionedPropertyList sections) {
        PropertyList locProperties = new PropertyList();
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = 
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        locProperties.addProperty("ExportTime", 
                sdf.format(cal.getTime()));
        sections.addSection("", locProperties);  
    }
    
    /**
     * Keeps only section names ending in "(InformationMap)", so the "" header section is dropped.
     * Names are removed from the collection returned by getSections, and the remaining names are
     * added to mapsForImport.
     */
    private Set getMapsForImport(SectionedPropertyMap propertyMap,
            Set mapsForImport) {
        Collection sectionList = propertyMap.getSections();
        // Remove sections which are not maps.
        Iterator iterator = sectionList.iterator();
        List sectionsToRemove = new ArrayList();
        while (iterator.hasNext()) {
            String key = (String)iterator.next();
            if (!key.endsWith("(InformationMap)")) {
                sectionsToRemove.add(key);
            }
        }
        if (!sectionsToRemove.isEmpty()) {
            sectionList.removeAll(sectionsToRemove);
        }

        mapsForImport.addAll(sectionList);     

        return mapsForImport;
    }

    // Get list of maps for export from 'mapArray' which lists a folder followed by
    // zero or more maps. 'toDrop' specifies whether the listed maps are to be
    // exported ('false') or dropped ('true').
    private Object[] getMapsForExport(String[] mapArray, boolean toDrop, 
            FolderInterface folder) 
       throws Exception {
        
        List<OMRBriefInformationMap> completeList = folder.getItemsByType("InformationMap");

        Collections.sort(completeList,MAPNAME_COMPARATOR); 
        Object[] retInfo = new Object[2];
        retInfo[0] = null;
        retInfo[1] = null; // List of maps for export
        // A row holding only a folder exports every map in it, or null if the folder has no maps.
        if (mapArray.length == 1) {
            retInfo[1] = completeList.size() == 0 ? null : completeList;
            return retInfo;
        }
        
        // Create a list ('selectedMaps') of maps to be exported and start with
        // either an empty list ('toDrop' is false) or with the complete 
        // list ('toDrop' is true).
        List selectedMaps;
        // In drop mode, selectedMaps is the sorted complete list itself, and listed maps are
        // removed from it.
        if (!toDrop) {
            selectedMaps = new ArrayList();
        } else {  // start with all maps
            selectedMaps = completeList;            
        }

        for (int i=1; i<mapArray.length; ++i) {
            // Each name is looked up in the folder and then matched by repository id, so the
            // instance from completeList is the one added or removed.
            OMRBriefInformationMap briefMap =  (OMRBriefInformationMap)
                    folder.getItemByType(mapArray[i],"InformationMap");
            if (briefMap != null) {
                String reposIdFind = briefMap.getReposId();
                Iterator mapIterator = completeList.iterator();
                OMRBriefInformationMap bmap;
                String reposIdTest;
                while (mapIterator.hasNext()) {
                    bmap = (OMRBriefInformationMap)mapIterator.next();
                    reposIdTest = bmap.getReposId();
                    if (reposIdFind.equals(reposIdTest)) {
                        if (!toDrop) {
                            selectedMaps.add(bmap);
                        } else {
                            selectedMaps.remove(bmap);
                        }
                        break;
                    }
                }  
            } else {
                MessageFormatter message = BaseIntegResourceBundle
                                .getMessageFormatter("ProcInfoMaps.MapNotExistsError.fmt.txt", 
                                mapArray[i],folder.getPath());
                String warning = "%2z" + message + "%n";
                retInfo[0] = retInfo[0] == null ? warning : (retInfo[0] + warning); 
            }
        }    
        // An empty selection is returned as null, not as an empty list.
        retInfo[1] = selectedMaps.size() == 0 ? null : selectedMaps;
        return retInfo;
    }        

    private FilterSet newFilterSet(String[][] filtersArray, String imid)
            throws MetadataException {
        
        _infoLogger.info("In newFilterSet() method.");
        
        FilterSet filterSet = null;
              
        if (imid != null && imid.length() != 0) {
            filterSet = (FilterSet) _map.getBusinessRuleByID(imid);
        }

        FilterSetRulesContainer fsrContainer =
                (FilterSetRulesContainer) _map;
        if (filterSet == null) {
            // No filter set exists; create a new one
            filterSet = fsrContainer.newFilterSet();

            // Only a newly created set gets the imid, and only after validation.
            if (imid != null && imid.length() != 0) {
                validateImid(imid);               
                filterSet.setIntraModelID(imid);
            }
        } else {
            // A filter set matched by imid is taken out of the map's business rules and reused.
            // This method does not add it back.
            _map.removeBusinessRule(filterSet);
        }
        
        // In each row, entry 0 is a data source id and the rest are filter ids. Ids after this
        // marker are post filters. For example, {"ds1","f1","...","f2"} gives pre filters [f1] and
        // post filters [f2].
        String startOfPostFilters = "...";

        for (int i = 0; i < filtersArray.length; i++) {
            String[] dsFilters = filtersArray[i];
            DataSource ds = _map.getDataSourceByID(dsFilters[0]);
            // Only relational tables can be filtered. A missing id and a non-table source raise
            // different errors.
            if ((ds != null) && (ds instanceof DataSourceTable)) {
                FilterSetMember filterSetMember = (FilterSetMember)ds;
                List preFilterList = new ArrayList();
                List postFilterList = null;
                List filterList = preFilterList;
                for (int j = 1; j < dsFilters.length; j++) {
                    String filterName = dsFilters[j];
                    if (startOfPostFilters.equals(filterName)) {
                        // Filters after the '...' marker are post filters
                        postFilterList = new ArrayList();
                        filterList = postFilterList;
                    } else {
                        FilterItem filter = 
                                (FilterItem) _map.getBusinessItemByID(filterName);             
                        if (filter == null) {
                            MessageFormatter errorMsg = BaseIntegResourceBundle
                                    .getMessageFormatter("ProcInfoMaps.InvalidFilterId.fmt.txt", dsFilters[j]); 
                            throw new MetadataException(errorMsg);
                        }
                        // A filter whose prompt definitions reference data items is rejected, so
                        // the whole call fails.
                        List prompts = filter.getPrompts(-1);
                        Iterator it = prompts.iterator();
                        while (it.hasNext()) {
                            Prompt prompt = (Prompt)it.next();
                            PromptDefinitionInterface pd = prompt.getPromptDefinition();
                            List di = pd.getReferencedResources(DataItem.class, true);
                            if (di != null && !di.isEmpty()) {
                                throw new MetadataException(BaseIntegResourceBundle.getMessageFormatter(
                                        "FilterSetQueryGeneration._generateFilteredDataSelection.DynamicPromptCannotBaseOnDateItem.txt"));
                            }                           
                        }                       
                        
                        // Skip duplicate filters
                        if (!filterList.contains(filter)) {
                            filterList.add(filter);
                        }
                    }
                }
                // If a row lists no filters, createRuleItems returns null and null is set for that
                // member.
                FilterSetRuleItems combinedRuleItems = createRuleItems(fsrContainer, preFilterList, postFilterList);
                filterSet.setFilterSetRuleItems(filterSetMember, combinedRuleItems);
            } else {
                MessageFormatter errorMsg;
                if (ds == null) {
                    errorMsg = BaseIntegResourceBundle
                            .getMessageFormatter("ProcInfoMaps.InvalidDataSourceId.fmt.txt", dsFilters[0]);
                } else {
                    errorMsg = BaseIntegResourceBundle
                            .getMessageFormatter("FilterSetQueryGeneration._generateFilteredDataSelection.CannotFilterNonRelationalTables.fmt.txt",
                                    dsFilters[0]);
                }
                throw new MetadataException(errorMsg);
            }             
        }

        _infoLogger.info("On return from newFilterSet() method.");

        return filterSet;
    }
    
    /**
     * Pre filters and post filters each become one rule-items list, and the post list is flagged
     * as post filters. When both exist, they are nested in one outer list, pre first. The result
     * is null when both are empty.
     */
    FilterSetRuleItems createRuleItems(FilterSetRulesContainer fsrContainer,
            List preFilterList, List postFilterList) throws MetadataException {
        FilterSetRuleItems ruleItems = null;
        FilterSetRuleItems preRuleItems = null;
        if (preFilterList != null && preFilterList.size() > 0) {
            preRuleItems =  fsrContainer
                    .newFilterSetRuleItems(preFilterList, false);
        }
        FilterSetRuleItems postRuleItems = null;
        if (postFilterList != null && postFilterList.size() > 0) {
            postRuleItems = fsrContainer
                    .newFilterSetRuleItems(postFilterList, false);
            postRuleItems.setPostFilters(true);
        }
        if ((preRuleItems != null) && (postRuleItems != null)) {
            List allList = new ArrayList();
            allList.add(preRuleItems);
            allList.add(postRuleItems);
            ruleItems = fsrContainer. 
                    newFilterSetRuleItems(allList, false);      
        } else if (preRuleItems != null) {
            ruleItems = preRuleItems;
        } else if (postRuleItems != null) {
            ruleItems = postRuleItems;
        }

        return ruleItems;        
    }

    /**
     * Each authorization row is read as: index 2 the type, index 3 the permission name, index 4
     * the condition. Returns the condition of the first Read row of type 2, or "" if there is
     * none.
     */
    private String getPermCondition(ISecurityAdmin iSecAdmin, Any[][] authorizations) {
        String pc = "";

        for (int i=0; i<authorizations.length; ++i) {
            String permName = authorizations[i][3].extract_string();
            if (permName.equalsIgnoreCase("Read")) {
                int permType = authorizations[i][2].extract_long();
                if (permType == 2) { // Denial on a metadata object
                    pc = authorizations[i][4].extract_string();
                    break;
                }
            }
        }
        return pc;
    }
    
    /**
     * Builds a readable dump of a member's combined rule items.
     */
    private String printRuleItems(FilterSetRulesContainer fsrContainer,
            FilterSetMember filterSetMember) throws MetadataException {
        StringBuilder sBuilder = new StringBuilder("[FSM: ");
        sBuilder.append(filterSetMember.toString()).append("]\n[FSRC: ");
        sBuilder.append(fsrContainer.toString()).append("]\n");
        FilterSetRuleItems combined = fsrContainer
                .getCombinedFilterSetRuleList(filterSetMember);
        printFilterSetRuleItems(combined, "  ", sBuilder);
        return sBuilder.append("\n").toString();
    }
    
    private void printFilterSetRuleItems(FilterSetRuleItems fsri, 
            String indent, StringBuilder sBuilder)
            throws MetadataException {
        sBuilder.append(indent).append("[FSRI: ")
                .append(fsri.isPostFilters() ? "isPostList=True,\n" : "\n");
        sBuilder.append(indent).append("  items={\n");
        List items = fsri.getList();
        Iterator iterator = items.iterator();
        while (iterator.hasNext()) {
            Object item = iterator.next();
            if (item instanceof FilterSetRuleItems) {
                // Nested lists are printed recursively, indented four more spaces per level.
                printFilterSetRuleItems((FilterSetRuleItems)item, 
                        indent + "    ", sBuilder);
            } else {
                sBuilder.append(indent).append("    ")
                        .append(item != null ? 
                        "(" + item.getClass().getSimpleName() + ") " : "")
                        .append(item);
                sBuilder.append(item instanceof BusinessModelObject ? 
                        " [" + ((BusinessModelObject)item).getID() + "]\n" : "\n");
            }
        }
        sBuilder.append(indent).append("  }")
                .append(fsri.isUnionList() ? ", isUnion=True\n" : "\n");
        sBuilder.append(indent).append("]\n");
    }
    
    private String editCustomProperties(int actions, 
            String[] listToAdd, String[] listToRemove) 
                                throws MetadataException {
        if (_map == null) {
            MessageFormatter errorMsg = BaseIntegResourceBundle
                    .getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
            throw new MetadataException(errorMsg);
        }
        Entity entity = (Entity) _map.getExtendedAttributes();
        boolean emptyList = entity == null ? true : false;

        // Custom property flags: 1 clears the map's attributes, 8 deletes the listed names, 2
        // replaces them with a new entity built from listToAdd, and 4 appends listToAdd. They run
        // in that order.
        if (!emptyList && ((actions & 1) == 1)) {
            _map.setExtendedAttributes(null);
            emptyList = true;
        }

        String msgText = null; 
        
        if (((actions & 8) == 8)) {
            if (!emptyList) {
                deleteCustomAttributes(entity, listToRemove);
            } else {
                MessageFormatter message = BaseIntegResourceBundle
                        .getMessageFormatter(
                        "ProcInfoMaps.NoMapCustomAttributes.txt");
                // Deleting when the map has no custom attributes is not an error. A warning is
                // returned instead.
                msgText = "%2z" + message + "%n";
            }
        }

        if (((actions & 2) == 2)) {
            Entity entityAttr = newEntity(listToAdd);
            _map.setExtendedAttributes(entityAttr);
        }

        if (((actions & 4) == 4)) {
            Entity entity2 = addCustomAttributes(entity, listToAdd);            
            // addCustomAttributes returns a new Entity only when it was given null. Only in that
            // case does the map need the new entity set.
            if (entity2 != entity) {
                _map.setExtendedAttributes(entity2);                
            }
        }
        
        return msgText;
    }
        
    private String editRequiredTables(int actions,
            String[] listToAdd, String[] listToRemove) 
                                throws MetadataException {
        if (_map == null) {
            MessageFormatter errorMsg = BaseIntegResourceBundle
                    .getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
            throw new MetadataException(errorMsg);
        }
        // Every id in both lists is resolved before the map is touched, so one unknown id throws
        // and leaves the required tables unchanged. Repeated ids are collapsed.
        ArrayList dsTablesToAdd = null;
        if (listToAdd != null && listToAdd.length > 0) {
            dsTablesToAdd = new ArrayList(listToAdd.length);
            for (int i = 0; i < listToAdd.length; i++) {
                DataSource dsTable = _map
                        .getDataSourceByID(listToAdd[i]);
                if (dsTable == null) {
                    MessageFormatter message = BaseIntegResourceBundle
                            .getMessageFormatter(
                            "ProcInfoMaps.InvalidDataSourceId.fmt.txt", listToAdd[i]);
                    throw new MetadataException(message);
                }
                if (!dsTablesToAdd.contains(dsTable)) {
                    dsTablesToAdd.add(dsTable);
                }
            }
        }
        ArrayList dsTablesToRemove = null;
        if (listToRemove != null && listToRemove.length > 0) {
            dsTablesToRemove = new ArrayList(listToRemove.length);
            for (int i = 0; i < listToRemove.length; i++) {
                DataSource dsTable = _map
                        .getDataSourceByID(listToRemove[i]);
                if (dsTable == null) {
                    MessageFormatter message = BaseIntegResourceBundle
                            .getMessageFormatter(
                            "ProcInfoMaps.InvalidDataSourceId.fmt.txt", listToRemove[i]);
                    throw new MetadataException(message);
                }
                if (!dsTablesToRemove.contains(dsTable)) {
                    dsTablesToRemove.add(dsTable);
                }
            }
        }
        List dataSources = null;
        List rdsList =
                _map.getObjects(false, RequiredDataSources.class);
        RequiredDataSources requiredDS = null;
        String message = null;
        if (rdsList != null && rdsList.size() > 0) {
            // When the map holds several RequiredDataSources objects, only the last one is read
            // and updated.
            requiredDS = (RequiredDataSources) rdsList.get(rdsList.size() - 1);
            dataSources = requiredDS.getDataSources();
        }
        // The flags are applied in a fixed order: 1 clears, 16 takes every table, 8 unchecks the
        // listed tables, 2 replaces with the listed tables, 4 adds them. For example, 16|8 selects
        // all tables and then removes the listed ones.
        if ((actions & 1) == 1) {
            // uncheckRequiredTables
            dataSources = null;
        }
        if ((actions & 16) == 16) {
            // checkAllTables
            dataSources = _map.getObjects(false,
                    DataSourceTable.class);
        }
        if (((actions & 8) == 8) && dsTablesToRemove != null) {
            // uncheckTables
            if (dataSources == null) {
                MessageFormatter message1 = BaseIntegResourceBundle
                        .getMessageFormatter(
                        "ProcInfoMaps.NoRequiredDataSources.fmt.txt",
                        _map);
                String warning = "%2z" + message1 + "%n";
                message = warning;
            } else {
                dataSources = setRequiredTables(dataSources, dsTablesToRemove, 8);
            }
        }
        // With flag 2 and no ids to add, dataSources becomes null, which removes the existing rule
        // below.
        if (((actions & 2) == 2)) {
            // checkTables
            dataSources = dsTablesToAdd;
        }
        if (((actions & 4) == 4) && dsTablesToAdd != null) {
            // addTables
            dataSources = setRequiredTables(dataSources, dsTablesToAdd, 4);
        }
        // A rule is created only for a non-empty result. An existing rule whose result is empty or
        // null is removed from the map instead of being kept empty.
        if (requiredDS == null) {
            if (dataSources != null && dataSources.size() > 0) {
                requiredDS = _map.newRequiredDataSources();
                requiredDS.setDataSources(dataSources);
                _map.addBusinessRule(requiredDS);
            }
        } else {
            if (dataSources != null && dataSources.size() > 0) {
                requiredDS.setDataSources(dataSources);
            } else if (dataSources == null || dataSources.size() == 0) {
                _map.removeBusinessRule(requiredDS);
            }
        }

        return message;
    }
       
    private Entity addCustomAttributes(Entity entity, String[] customProperties) 
            throws MetadataException {
        
        // customProperties is read as triples: name, default, description. Seven entries give two
        // attributes, and the seventh entry is ignored.
        int nAttr = customProperties.length / 3;
        AttributeDescriptor[] attrDesc = new AttributeDescriptor[nAttr];
        if (entity == null) {
            entity = new Entity();
        }
        AttributeGroupInterface attGroup = entity.getAttributeGroup();
        // New descriptors are inserted after the existing ones, in argument order.
        int index = attGroup.count(false);
        
        for (int i = 0; i < nAttr; i++) {
            String name = customProperties[i * 3];
            // A name already in the group throws. Attributes added earlier in the same call stay
            // in the group.
            if (attGroup.containsAttributeDescriptorNamed(name, false)) {
                MessageFormatter message = BaseIntegResourceBundle
                        .getMessageFormatter("ProcInfoMaps.NameNotUnique.fmt.txt",name);
                throw new MetadataException(message);
            }
            attrDesc[i] = new AttributeDescriptor();
            attrDesc[i].setVisible(true);
            attrDesc[i].setType(new AttributeType("String", 12));
            attrDesc[i].setName(name);
            attrDesc[i].setDefault(customProperties[i * 3 + 1]);
            // A null description is stored as an empty string.
            String description = customProperties[i * 3 + 2] == null ? 
                    "" : customProperties[i * 3 + 2];
            Locale viewerLocale =
                    LocaleUtilities.getDefaultViewerLocale(_session);
            attrDesc[i].setDescription(viewerLocale, description);
            Locale computationalLocale = getComputationalLocale();
            // The description is stored under the viewer locale, and also under the computational
            // locale when that locale differs.
            if (!viewerLocale.equals(computationalLocale)) {
                attrDesc[i].setDescription(computationalLocale, 
                        description);
            }
            attGroup.addAttributeDescriptor(attrDesc[i], index++);
        }

        return entity;
    }

	private void deleteCustomAttributes(Entity entity, String[] customProperties) throws MetadataException {
		AttributeGroupInterface attrGroup = entity.getAttributeGroup();
		//Remove the custom attributes.
		String[] deletedProperties = attrGroup.removeAttributeDescriptors(customProperties, true);

		MessageFormatter message = null;
		List undeleted = new ArrayList();

		// Only the counts are compared. If every requested name was removed, there is nothing to
		// report.
		if (deletedProperties.length == customProperties.length)
			return;

		// When nothing at all was removed, one general error is raised instead of listing every
		// name.
		if (deletedProperties.length == 0) {
			message = BaseIntegResourceBundle.getMessageFormatter ("ProcInfoMaps.UndefinedPropertyNames.txt");
			throw new MetadataException(message);
		}

		for (int i=0; i<customProperties.length; i++) {
			String name = customProperties[i];
			// Empty names are skipped, so they are never reported as not found. Matching is
			// case-insensitive.
			if (name.length() != 0) {

				int j;
				for (j=0; j<deletedProperties.length; j++)
					if (deletedProperties[j].equalsIgnoreCase(name))
						break;

				if (j == deletedProperties.length)
					undeleted.add(name);
			}
		}

		if (undeleted.size() != 0) {
			ArrayMessageFormatter formatter = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_LONG, ArrayMessageFormatter.QUOTESTYLE_TEXT, (String[])(undeleted.toArray(new String[undeleted.size()])));
			message = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.PropertyNamesNotFound.fmt.txt", formatter);
			throw new MetadataException(message);
		}
	}


	private void deleteLookupValues(LookupList lookupList, String[] valuesList) throws MetadataException {
		List lookupValues = lookupList.getValuesList();
		List undeletedList = new ArrayList();
		
		// Each requested value removes at most one entry, the first whose unformatted value is
		// exactly equal, case included. A value listed twice removes two matching entries.
		for(int i=0; i< valuesList.length; i++) {
			String valueToDelete = valuesList[i];
			boolean deleted = false;

			for(int j=0; j<lookupValues.size(); j++) {
				LookupValue lookupValue = (LookupValue)lookupValues.get(j);
				String unformattedValue = lookupValue.getUnformattedValue();
				
				if(unformattedValue.equals(valueToDelete)) {
					// The inner loop breaks right after the removal, so the shifted indexes are
					// never reused.
					lookupValues.remove(lookupValue);
					deleted = true;
					break;
				}
			}

			if(!deleted)
				undeletedList.add(valueToDelete);
		}//End of for-loop

		// Removals made before this throw were applied to lookupValues. setValuesList is reached
		// only when every value was found.
		if(undeletedList.size() != 0) {
			ArrayMessageFormatter formatter = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_LONG, ArrayMessageFormatter.QUOTESTYLE_TEXT, (String[])(undeletedList.toArray(new String[undeletedList.size()])));
			MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.LookUpNamesNotFound.fmt.txt", formatter);
			throw new MetadataException(message);
		}

		lookupList.setValuesList(lookupValues);
				
		return;

	}

	/**
	 * Gets the metadata interface for a metadata folder instance,
	 * either the map folder, or a supporting folder for items.
	 * 
	 * @param mapPath name of the map path
	 * @param autoCreate create the folder if it does not exist?
	 * @return a FolderInterface instance
	 * @throws Exception on failure
	 */
	private FolderInterface getMetadataInterface(String mapPath, boolean autoCreate) throws Exception {
		FolderInterface folder = null;

		PathUrl pathUrl = PathUrl.newPathUrlFromAbsolutePath( _server, mapPath+"(Folder)");

		try {
			folder = (FolderInterface)_service.getMetadataInterface( _session, pathUrl);
			return folder;
		} catch (MetadataException me) {
			if (!autoCreate)
				throw me;
			List reasons = me.getReasons();
			if (reasons.size() > 0) {
				Reason first = (Reason) reasons.get(0);
				// Only the first reason is examined. Its two codes are treated as
				// folder-not-found; any other failure is rethrown unchanged.
				if (first.getSubReason() == 216 || 
					first.getReason() == Reason.REASON_NOT_READABLE) {
					// folder not found: create it, creating its parents as needed
					int index = mapPath.lastIndexOf("/");
					String folderName = null;
					String subPath = mapPath.substring(0, index);					
					folderName = mapPath.substring(index+1);
					folder = getMetadataInterface( subPath, autoCreate); 
					FolderInterface subFolder = folder.makeSubfolder( folderName);
					// The parent is updated after the subfolder is added, and the new subfolder is
					// returned, not the parent.
					folder.update();
					return subFolder;						
				}					
			}				
			throw me;
		}
	}

	/**
	 * Retrieves a dataItem instance based on the dimension and 
	 * hierarchy names.  If it does not exist, it creates it.
	 * 
	 * @param dimensionName name of the dimension folder
	 * @param hierarchyName name of the hierarchy
	 * @return a DataItem instance
	 * @throws MetadataException on failure
	 */
	private DataItem getDataItemFromHierarchy( String dimensionName, String hierarchyName) throws MetadataException {
		// Dimension and hierarchy labels match case-insensitively, and the first match wins. _cube
		// and _map must be set before this is called.
		DataItem dItem = null;
		
		List dimensions = _cube.getDimensions();
    	
    	Dimension thisDimension = null;
    	Iterator itDimension = dimensions.iterator();
    	while (itDimension.hasNext()) {
    		Dimension candidate = (Dimension)itDimension.next();
    		String name = candidate.getLabel();
    		if (dimensionName.equalsIgnoreCase(name)) {
    			thisDimension = candidate;
    			break;
    		}
    	}
		
    	if (thisDimension == null) {
			MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.InvalidDimension.fmt.txt",dimensionName);
    		throw new MetadataException(message);
    	}
    	
    	// Get the hierarchies associated with the dimension
    	
    	List hierarchies = thisDimension.getHierarchies();
    	
    	// Process each hierarchy in the dimension
    	
    	Iterator itHierarchy = hierarchies.iterator();
    	while (itHierarchy.hasNext()) {
    		Hierarchy thisHierarchy = (Hierarchy)itHierarchy.next();
    		String name = thisHierarchy.getLabel();
    		if (hierarchyName.equalsIgnoreCase(name)) {
    			// Get (or create) the Information Map data item that corresponds to the
    			//   hierarchy
    			dItem = _map.newDataItem(thisHierarchy, _options);
    			break;
    		}
    	}
    	
    	if (dItem == null) {
			MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.InvalidHierarchy.fmt.txt",
																				   dimensionName, hierarchyName);
    		throw new MetadataException(message);
    	}

    	return dItem;
	}

	/**
	 * Retrieves a dataItem instance based on the measure name.  If the
	 * instance does not exist, creates it.
	 * 
	 * @param measureName measure name
	 * @return a DataItem instance
	 * @throws MetadataException on failure
	 */
	private DataItem getDataItemFromMeasure( String measureName) throws MetadataException {
		DataItem dItem = null;
		
		// The first measure whose label matches case-insensitively is used, and _cube and _map
		// must be set.
		List measures = _cube.getMeasures();
    	
    	Measure thisMeasure = null;
    	Iterator itMeasure = measures.iterator();
    	while (itMeasure.hasNext()) {
    		thisMeasure = (Measure)itMeasure.next();
    		String name = thisMeasure.getLabel();
    		if (measureName.equalsIgnoreCase(name)) {
    			// Get (or create) the Information Map data item that corresponds to the
    			//   measure
    			dItem = _map.newDataItem(thisMeasure, _options);
    			break;
    		}
    	}
    	
    	if (dItem == null) {
			MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.InvalidMeasure.fmt.txt",
																				   measureName);
    		throw new MetadataException(message);
    	}

    	return dItem;
	}

	/**
	 * Exports the map from a metadata folder to a file in XML format
	 * @param mapName   name of the map.  
	 *                  If null, the current map name is used; if both mapName and
	 *                  mapPath are null, the map held in memory is exported.
	 * @param mapPath   full metadata folder path to the map file.
	 *                  If null, then the current folder will be selected.
	 * @param fileName  name of file to export
	 * @throws Exception on failure
	 */
	public void exportInformationMap(String mapName
									,String mapPath
									,String fileName
								) throws Exception
	{
		FolderInterface folder = _folder;
		InformationMap map = null;

		// With no name and no path, the map held in memory is exported, whether or not it was
		// saved.
		if ((mapPath == null) && (mapName == null)) {
			// Export the map currently in memory
			String XML;
			XML = PersistenceUtilities.getMapText(_map, 4);
			
			exportXML(XML, fileName);
			return;
		}

		// Without a path, the current folder is used. The given mapName is kept, so it must be
		// non-null for the lookup below.
		if (mapPath == null) {
			// Get current folder instance
			if (_folder == null) {
				MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MapPathMissing.txt");
				throw new MetadataException(errorMsg);
			}
			folder = _folder;
		} else {
			// The current map name is used only when a path is given without a name.
			if (mapName == null) {
				// get current map name
				mapName = _mapName;
			}

			// An empty path leaves the current folder selected.
			if (mapPath != null && mapPath.length() != 0) {

				mapPath = getRelativePath(mapPath);

				// The folder is looked up again only when the path differs from the current one or
				// no folder is held. autoCreate is false here, so a missing folder throws.
				if ((!mapPath.equals(_mapPath)) ||
					(_folder == null)) {
					// Get folder interface object
					folder = getMetadataInterface(mapPath, false);
				}
			}
		}

		// Re-created the map from the BriefInformationMap interface
		//   to force a reload of the map
		BriefInformationMap briefMap = (BriefInformationMap)folder.getItemByType(mapName, "BriefInformationMap");
		// A map not found in the folder is an error rather than an empty export.
		if (briefMap != null) {
			map = InformationMapFactory.getInstance().newInformationMap( _session, _service, briefMap);
			String XML;
			XML = PersistenceUtilities.getMapText(map, 4);
			
			exportXML(XML, fileName);
			return;
		}
		// we didn't find that item, so exit with an error
		MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MapNotExist2.fmt.txt",mapName);        
		throw new MetadataException(errorMsg);
	}

	/**
	 * Exports the specified maps into a package file.
	 * 
	 * @param mapLocations    If null, then the map stored in the InfoMap object will be exported.
	 *                              Otherwise a 2-dimensional array of Strings:
	 *                              mapLocations[i][0] is the path to a metadata folder.
	 *              When mapLocations[i].length == 1 the folder path itself is exported;
	 *              otherwise the remaining entries select the maps in that folder.
	 *  The list ends at the first null entry of mapLocations.
	 * @param drops            per entry of mapLocations, passed on when selecting its maps
	 * @param spkFileName      file to which map package is written
	 * @param generateLocalizableProperties   true to create a localizable 
	 * properties file for each map
	 * @param includeDependencies   true to include dependencies 
	 * @param externalSubstitutionPropFile true to create properties file for external substitution
	 * @return an array of objects. The first element of the array is a String
	 * with the warnings that resulted from the execution, or null if there were none.
	 * @throws Exception on failure
	 *
     */ 
	public Object[] exportToPackage(String[][] mapLocations
									,boolean[]   drops
									,String spkFileName
									,boolean generateLocalizableProperties
									,boolean includeDependencies
									,boolean externalSubstitutionPropFile
								) throws Exception 
	{
		Object []  retInfo = {
			null
		}; // first element of returned array

		int rc;
		BatchExporter exporter = new BatchExporter(_session);

		exporter.initialize();  
		exporter.setPackageFileName(spkFileName);

		exporter.setGenerateLocalizableProperties(generateLocalizableProperties);
		exporter.setIncludeDependencies(includeDependencies);
		exporter.setGenerateExternalSubstitutionProperties(externalSubstitutionPropFile);

		List<String> types = new ArrayList<String> ();
		types.add("InformationMap");
		types.add("InformationMap.OLAP");
		types.add("InformationMap.Relational");
		PublicTypeFilter filter = new PublicTypeFilter(types);
		exporter.addSearchFilter( filter );
		
		rc = 0;
		
		// The open map is exported only when both mapLocations and drops are null. With no open
		// map and no locations, the loop below is skipped and the method returns without exporting
		// anything.
		if (mapLocations == null && drops == null && _map != null) {
			// no map locations specified, so just export the current map;
			//   check that the map exists in the metadata
			BriefInformationMap briefMap = _map.getBriefMap(); 
			String mapName = _map.getLabel();

			if (briefMap == null)  {
				MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.NotSavedForExport.fmt.txt", mapName);        
				throw new MetadataException(errorMsg);
			}

			String absoluteName = getMapAbsolutePathName(briefMap);
			exporter.setObjectPath(absoluteName);

			rc = exporter.exportPackage();
			// A positive return code becomes a warning rather than an exception. Each warning is
			// wrapped as "%2z" + text + "%n" and appended to any warnings already collected.
			if (rc > 0) {
				MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.FailedToExport.fmt.txt", rc);
				String warning = "%2z"+ message + "%n";
				retInfo[0] = (retInfo[0] == null) ? warning : retInfo[0] + warning;
			} 

			return retInfo;
		} else if (mapLocations != null && _map != null) {
			// map locations cannot be given while a map is open
			MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.AnotherMapOpen.txt" );        
			throw new MetadataException(errorMsg);
		}

		List<String> exportList = new ArrayList<String> ();
		// The list ends at its first null entry, so any entries after it are ignored.
		for (int i=0; (mapLocations != null && i<mapLocations.length && mapLocations[i] != null); i++) {

			String [] mapArray = mapLocations[i];
			String mapPath = mapArray[0];
			FolderInterface folder;
			try
			{
				folder = getMetadataInterface(mapPath, false);
			} catch ( Exception e) {
				MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.InvalidFolder.fmt.txt",mapPath);
				String warning = "%2z"+ message + "%n";
				retInfo[0] = (retInfo[0] == null) ? warning : retInfo[0] + warning;
				continue;
			}
	
			if (mapArray.length == 1) {
				// export the folder path itself
				exportList.add(mapArray[0]);
			} else {
				// drops is indexed in step with mapLocations, so it needs an entry for every
				// location that names maps. The returned array holds the warnings first and the
				// map list second.
				Object [] retInfo2 = getMapsForExport(mapArray, drops[i], folder);
				if (retInfo2[0] != null) {
					String warning = (String)retInfo2[0];
					retInfo[0] = (retInfo[0] == null) ? warning : retInfo[0] + warning;
				}
				
				List mapList = (List)retInfo2[1];
				if (mapList == null) {
					MessageFormatter messageFormatter = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MapMissing.fmt.txt",mapPath);
					String warning = "%2z" + messageFormatter + "%n";
					retInfo[0] = (retInfo[0] == null) ? warning : retInfo[0] + warning;
				} else {
					for (Iterator iterator = mapList.iterator(); iterator.hasNext();) {
						OMRBriefInformationMap briefInfoMap = (OMRBriefInformationMap)iterator.next();
						String absoluteName = getMapAbsolutePathName(briefInfoMap);
						exportList.add(absoluteName);
					}				
				} // non-null map list

			} // if array is length 1
		} // for each element in mapLocations

		// exportList is never null here. When it is empty, only the warnings are returned and no
		// package is written.
		if (exportList == null || exportList.size() == 0) {
			return retInfo;
		}

		String mapFiles[] = exportList.toArray(new String[exportList.size()]);
		exporter.setObjectPaths(mapFiles);

		rc = exporter.exportPackage();
		if (rc > 0) {
			MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.FailedToExport.fmt.txt", rc);
			String warning = "%2z"+ message + "%n";
			retInfo[0] = (retInfo[0] == null) ? warning : retInfo[0] + warning;
		} 

		return retInfo;
	}

	/**
	 * Imports the information maps from a package into a metadata folder.
	 * 
	 * @param stringParms a String array containing the following:
	 *   [0] file name of the package
	 *   [1] target folder for the import
	 *   [2] substitution properties file
	 *   [3] localization directory, or null to localize without one
	 *    
	 * @param booleanParms a boolean array containing the following:
	 *   [0] true to apply the substitutions
	 *   [1] true to localize
	 *   [2] true to include security
	 *   [3] true to localize for all locales
	 *   [4] true to preserve relative paths
	 *     
	 * @param importType 0 for the default import type; any other value
	 * selects the replacing import type.
	 * @return an array of objects. The first element of the array is a String
	 * with the warnings that resulted from the execution, or null if there were none.
	 * @throws Exception on failure
	 */
	public Object[] importFromPackage( String[] stringParms
								,boolean[]booleanParms
								,int importType
								) throws Exception
	{
		// Both arrays are checked before they are indexed below.
		checkStringArraySize(stringParms, 4);
		checkBooleanArraySize(booleanParms, 5);
		String spkFileName = stringParms[0];
		String targetFolder = stringParms[1] ;
		String subPropFileName = stringParms[2];
		String directory = stringParms[3];

		boolean setApplySubs = booleanParms[0];
		boolean setLocalize = booleanParms[1];
		boolean includeSecurity = booleanParms[2]; 
		boolean multiLocale = booleanParms[3];
		boolean preservePaths = booleanParms[4];

		Object []  retInfo = {
			null
		}; // first element of returned array

		int rc = 0;

		BatchImporter importer = new BatchImporter(_session);

		importer.initialize();
		importer.setTargetFolder(targetFolder);
		importer.setPackageFileName(spkFileName);
		importer.setApplySubstitutions(setApplySubs, subPropFileName);
		// Security is set only when requested; otherwise the importer keeps its initial setting.
		if (includeSecurity) {
			importer.setIncludeSecurity(includeSecurity);
		}
		List<String> types = new ArrayList<String> ();
		types.add("InformationMap");
		types.add("InformationMap.OLAP");
		types.add("InformationMap.Relational");
		importer.setFilteredTypes(types);

		// Any non-zero importType selects import type 1.
		if (importType != 0) {
			importer.setImportType(1);
		}	
		
		if (setLocalize) {
			if (directory != null) {
				importer.setLocalize(setLocalize, directory);
			} else {
				importer.setLocalize(setLocalize);
			} 
		} 
		// This is called only when multiLocale is set, and the value passed is the localize flag.
		if (multiLocale) {
			importer.setLocalizeForAllLocales(setLocalize);
		}

		rc = importer.importPackage();
		if (rc > 0) {
			MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.FailedToExport.fmt.txt", rc);
			String warning = "%2z"+ message + "%n";
			retInfo[0] = (retInfo[0] == null) ? warning : retInfo[0] + warning;
		}

		return retInfo;
	}



	/**
	 * Closes the current map (and all of its components)
	 */
	public void closeCurrentMap() {
		if (_map != null) {
			
			try {
				// audit log the close of a saved map
				String mapName = _map.getLabel();
				String folderPath = "\"N/A\""; 
				String objID = null;
				boolean logRecord = false;
				
				// An audit record is written only when the map has a label, a current folder is
				// held, and the map is found in that folder. The logged values are wrapped in
				// double quotes.
				if (mapName != null) {
					if (_folder != null && "BriefInformationMap" != null) {
						BriefInformationMap briefMap = (BriefInformationMap)_folder.getItemByType(mapName, "BriefInformationMap");
						if (briefMap != null) {
							folderPath = _folder.getPath();
							if (folderPath != null) {
								// A leading "/" is added when missing, so "A/B" is logged as
								// "/A/B".
								folderPath = "\"" + (folderPath.indexOf("/")==0 ? folderPath : "/" + folderPath) + "\"";
							}
							objID = briefMap.getReposId();
							if (objID == null) {
								objID = "\"N/A\"";
							}
							mapName = "\"" + mapName + "\"";
							logRecord = true;
						} 
					} 
				}
				if (logRecord) {
						MDC.put("actionID", 14);
						MDC.put("action", "Close");
						MDC.put("actionType", "Map");
						MDC.put("sessionID", _session.getEntityKey());
						MDC.put("user", _session.getUserContext().getResolvedUserId());
						MDC.put("transID", objID);
						MDC.put("folder", folderPath);
						MDC.put("map", mapName);
						_auditLogger.info("");
				}
			} catch (RemoteException e) {		
			} catch (ServiceException e) {
			}

			// Disposing the map and clearing the reference also resets the auto-replace flag, so
			// the next map starts without it.
			_map.dispose();
			_map = null;
			_autoReplaceMap = false;
		}
	}

	private void exportXML(String xml, String file) throws Exception{
		FileOutputStream fileOutputStream = new FileOutputStream(file);
		// The text is written as UTF-8, and closing the writer flushes the buffer.
		Writer out = new BufferedWriter( new OutputStreamWriter(fileOutputStream,"UTF-8"));
		out.write(xml);
		out.close();
	}
	        
	private String importXML(String file) throws Exception{

		FileInputStream fileInputStream = new FileInputStream(file);
		BufferedReader in = new BufferedReader( new InputStreamReader(fileInputStream,"UTF-8"));
		// readLine strips line terminators, and the lines are joined with a line feed between them.
		String input = in.readLine();

		// An empty file is an error rather than an empty string.
		if (input == null) {
			MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.NoInputForImport.fmt.txt",file);
			throw new MetadataException(errorMsg);  
		}            

		StringBuffer xmlBuf = null;
		while (input != null) {
			if (xmlBuf == null) {
				xmlBuf = new StringBuffer(input);
			}
			else {
				xmlBuf.append('\n').append(input);
			}
			input = in.readLine();            
		}        

		in.close();        

		if (xmlBuf == null) {
			return null;
		}
		else {
			return xmlBuf.toString();
		}
	}

    /**
     * Move data items or filter items to a new location.
	 * @param idList   Unique identifiers of the items to be moved
     * @param newLocation new location, full path to another folder where
	 *  the items are moved.
	 * @param isFilter     true when filter items are to be moved, false 
	 *  when data items are to be moved
	 * @param createMapFolder 	true when the folders are to be created if specified
								folders do not exist.
	 * @return an array whose first element holds the warning messages (null if no warnings)
     * @throws MetadataException on failure
     */
    public String[] moveBusinessItems(String[] idList
									,String newLocation
									,boolean isFilter
									,boolean createMapFolder
                                ) throws MetadataException
         
    {
		if (_map == null) {
			MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
			throw new MetadataException(errorMsg);
		}

		String [] retInfo = {
			null
		}; // first element of returned array

		Class itemClass = isFilter ? FilterItem.class : DataItem.class;

		// All identifiers are validated before anything moves, so one invalid identifier stops the
		// whole request.
		List invalidIDs = validateIdentifiers(idList, itemClass);

		if (invalidIDs != null) {
			String messageID = isFilter ? "ProcInfoMaps.InvalidFilterIds.fmt.txt" : "ProcInfoMaps.InvalidDataItemIds.fmt.txt";
			MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter(messageID,
				new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_LONG, invalidIDs.toArray()));
			throw new MetadataException(errorMsg);
		}
		// move each item to its new location
		for (int i = 0; i<idList.length; i++) {
			String identifier = idList[i];
			BusinessItem bItem = _map.getBusinessItemByID(identifier);

			// Warnings from each move are appended in the order of idList.
			String warning = moveBItem(identifier, bItem, newLocation, itemClass, createMapFolder);
			if (warning != null) {
				if (retInfo[0] == null)
					retInfo[0] = warning;
				else 
					retInfo[0] = retInfo[0] + warning;
			}
		} // for each item

		return retInfo;
	}


	/**
	 * Move a data item to a new location.
	 * 
	 * @param identifier reference item unique id
	 * @param newLocation new location folder
	 * @param isFilter true for a filter item
	 * @param createMapFolder true to create a map folder if it does not exist
	 * @return the warning message
	 * @throws MetadataException on failure
	 */
	public String[] moveBusinessItem(String identifier
									,String newLocation
									,boolean isFilter
									,boolean createMapFolder
                                ) throws MetadataException     
    {
		if (_map == null) {
			MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
			throw new MetadataException(errorMsg);
		}

		Class itemClass = isFilter ? FilterItem.class : DataItem.class;

		// Get the Information Map business item object
		BusinessItem bItem = _map.getBusinessItemByID(identifier);

		// An item that exists but has the other type is rejected in the same way as an unknown
		// identifier.
		if (bItem == null || !itemClass.isInstance(bItem)) {
			String messageID = isFilter ? "ProcInfoMaps.InvalidFilterId.fmt.txt" : "ProcInfoMaps.InvalidDataItemId.fmt.txt";
			MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter(messageID, identifier);
			throw new MetadataException(message);
		}

		String [] retInfo = {
			null
		}; // first element of returned array			
		retInfo[0] = moveBItem(identifier, bItem, newLocation, itemClass, createMapFolder);

		return retInfo;
	}

	/**
	 * Move a map folder to a new location.
	 * 
	 * @param identifier name of the folder to move
	 * @param location current parent folder
	 * @param newLocation new location folder
	 * @param createMapFolder true to create a map folder if it does not exist
	 * @return the warning message
	 * @throws MetadataException on failure
	 */
	public String[] moveFolder(String identifier
									,String location
									,String newLocation
									,boolean createMapFolder
                                ) throws MetadataException
    {
		if (_map == null) {
			MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
			throw new MetadataException(errorMsg);
		}

		String [] retInfo = {
			null
		}; // first element of returned array			

		// Find the folder
		MapFolder parentFolder = getMapFolder(location, false);
		MapFolder folder = parentFolder.getSubfolder( identifier);
		
		if (folder == null) {
			MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.InvalidFolderId.fmt.txt",identifier);
			throw new MetadataException(message);
		}
		// A null newLocation moves nothing. It only checks that the folder exists under location.
		if (newLocation != null) {
			// Move the Folder
			MapFolder newParent = getMapFolder(newLocation, createMapFolder);			
			// The parents are compared by reference. When they are the same, no move and no
			// duplicate check take place.
			if (newParent != parentFolder) {				
				
				// Make sure we don't have a duplicate folder name in the new parent
				String folderName = folder.getLabel();
				// A folder with the same label already in the target parent is an error, so a move
				// never creates a duplicate there.
				if (newParent.getSubfolder( folderName) != null) {
					MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.DuplicateFolderName.fmt.txt",folderName);		
					throw new MetadataException(message);
				}

				folder.moveTo( newParent);
			}
			
			// message if folder exists in the new location (note count should be 1) 
			int numNewPathMoves = countOfFolderName(newParent, identifier);
			if (numNewPathMoves > 1) {
				// add warning. This should not happen
			}
			// Only a duplicate left in the old parent produces a warning, and it replaces
			// retInfo[0].
			int numOldPathMoves = countOfFolderName(parentFolder, identifier);
			if (numOldPathMoves > 1) {
				// message - this could happen. 
				MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.DupFolderName.fmt.txt"
																					   ,identifier
																					   ,parentFolder.getDisplayPath());		
				retInfo[0] = "%2z" + message + "%n";																				   
			}
		}


		return retInfo;
	}

	/**
   * Represents the identity property type of a SAS identity.
   */
  private static enum SASIdentityProperty
  {
 
    /**
     * No switch case in addIdentityProperty matches this constant, so it reaches
     * addIdentityPropertiesBasedOnKey with a null key.
     */
    _ALL_,
    /**
     *  The external identity ID
     */
    EXTERNAL_IDENTITY,
    /**
     * The identity group name
     */
    IDENTITY_GROUP_NAME,
    /**
     * A list of identity groups
     */
    IDENTITY_GROUPS,
    /**
     * The identity name
     */
    IDENTITY_NAME,
    /**
     * The person name value
     */
    PERSON_NAME,
    /**
     * The SAS User ID
     */
    USERID;

    /**
     * valueOf is case-sensitive and throws IllegalArgumentException for a name that is not one of
     * the constants.
     */
    private static SASIdentityProperty toEnum(String str)
    {
      return Enum.valueOf(SASIdentityProperty.class, str);
    }
  }
	
	/**
	 * Returns null when no target folder is given or the item is already in it. Otherwise it moves
	 * the item and returns the duplicate-label warning for the new folder.
	 */
	private String moveBItem(String imid,BusinessItem bItem,String fqnameFolder, Class itemClass, boolean createMapFolder)
			throws MetadataException {
		String warningMessage = null;
		if (fqnameFolder != null) {
			MapFolder mapFolder = getMapFolder(fqnameFolder, createMapFolder);
			MapFolder oldMapFolder = _map.getMapFolderContaining(bItem);
			// Folders are compared by identity. The same folder yields no move and no duplicate
			// check.
			if (mapFolder == oldMapFolder) {
				return warningMessage; // item is already in the folder; just
										// return
			}
			// The item leaves its old folder before joining the new one, so it is never held by
			// two folders at once.
			oldMapFolder.removeBusinessItem(bItem);
			mapFolder.addBusinessItem(bItem);
			String biName = bItem.getLabel();
			// The label is checked only against the destination folder, after the item has been
			// added there.
			warningMessage = checkDuplicateName(imid, biName, itemClass, mapFolder);
		}
		return warningMessage;
	}
	/**
   * Adds an identity property to an information map
   * based on the value of the identityType parameter.
	 * @param identityType Name of the identity property type.
	 * @param imid IntraModelID of the identity property.
	 * @return Array holding the message returned when the property was added.
   * @throws Exception Thrown when no map exists or the property cannot be added.
   */
  public String [] addIdentityProperty(String identityType, String imid) throws Exception
  {
    String [] retInfo = {null};	//Holds the returned message.
		int rc = 0;
    
		if (_map == null) {
			MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MapNotExist" + ".txt");
			throw new MetadataException(errorMsg);
		}
    
		// Enum.valueOf needs an exact, case-sensitive constant name. An unknown name throws
		// IllegalArgumentException and null throws NullPointerException.
		SASIdentityProperty identityEnum = SASIdentityProperty.toEnum(identityType);
		String key = null;
    
		switch(identityEnum)
    {
		case EXTERNAL_IDENTITY:
			key = "SAS.ExternalIdentity";
    break;
		case IDENTITY_GROUP_NAME:
			key = "SAS.IdentityGroupName";
    break;
		case IDENTITY_GROUPS:
			key = "SAS.IdentityGroups";
    break;
		case IDENTITY_NAME:
			key = "SAS.IdentityName";
    break;
		case PERSON_NAME:
			key = "SAS.PersonName";
    break;
		case USERID:
			key = "SAS.Userid";
    break;
    }
    
		String message = addIdentityPropertiesBasedOnKey(key, imid);
		retInfo[0] = (retInfo[0] == null) ? message : retInfo[0] + message;
    return retInfo;
  }
	/**
   * Adds a text prompt to an information map.
	 * @param stringArray	The string array.
					(0) label string value.
					(1) imid string value.
					(2) description string value.
					(3) prompt name string value.
					(4) value source string value.
					(5) label value source string value.
					(6) format string value.
					(7) tableUrl string value.
				intArray	The int array.
					(0) page size value.
					(1) selectionType value.
					(2) minValueCount value.
					(3) maxValueCount value.
					(4) minLength value.
					(5) maxLength value.
					(6) sortOptions.
					(7) value provider type.
				booleanArray	The boolean array.
					(0) isHidden boolean value.
					(1) isReadOnly boolean value.
					(2) isValueDisplayed boolean value.
					(3) allowMissingValues boolean value.
					(4) allowAllValues boolean value.
					(5) isAllowUserValues boolean value.
					(6) isDistinct boolean value.
					(7) defaultToAll boolean value.
				objectArray	The object array.
					(0) Default values.
					(1) Static values array.
	 * @return Array whose second element holds the generated IntraModelID, if one was generated.
   * @throws MetadataException Thrown when an error occurs when adding the prompt
   * to the map.
   */
  public String [] addTextPrompt(String [] stringArray, int [] intArray, boolean[] booleanArray, String [] [] objectArray) throws MetadataException
  {
  	//Check for Array sizes.
    checkStringArraySize(stringArray,8);
    // Every slot listed in the javadoc is read unconditionally, so the size checks must pass
    // before any index is used.
    checkIntArraySize(intArray,8);
    checkBooleanArraySize(booleanArray,8);
    checkObjectArraySize(objectArray,2);
  	//Array Assignments.
  	String prompt_text = stringArray[0];
  	String imid = stringArray[1];
  	String description = stringArray[2];
  	String prompt_name = stringArray[3];
  	String valueSource = stringArray[4];
  	String labelValueSource = stringArray[5];
  	String prompt_format = stringArray[6];
  	String tableUrl = stringArray[7];
  	String [] defaultValues = objectArray[0];
  	String [] valueArray = objectArray[1];
  	
    int pageSize = intArray[0];
    int selectionType = intArray[1];
    int minValueCount = intArray[2];
    int maxValueCount = intArray[3];
    int minLength = intArray[4];
    int maxLength = intArray[5];
    int providerType = intArray[7];
    
    boolean isHidden = booleanArray[0];
    boolean isReadOnly = booleanArray[1];
    boolean isValueDisplayed = booleanArray[2];
    boolean allowMissingValues = booleanArray[3];
    boolean allowAllValues = booleanArray[4];
    boolean isAllowUserValues = booleanArray[5];
    boolean isDistinct = booleanArray[6];
    boolean defaultToAll = booleanArray[7];
    
    Object retValue = null;
    // Slot 0 is never filled here. Slot 1 holds the generated IntraModelID, or null.
    String [] retInfo = {null,null};	//Holds the generated IntraModelID.
    _infoLogger.info("In addTextPrompt() method.");
    if(_map == null)
    {
      MessageFormatter errorMsg =
        BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MapNotExist"+".txt");
    	throw new MetadataException(errorMsg);
    }

		if (imid != null) {
			// The IntraModelID is validated before anything is added to the map, so a bad ID
			// throws with the map unchanged.
			validateImid(imid);
		}
		TextDefinition tp = new TextDefinition();

		if (selectionType == 0) // user did not specify selection style. Figure
								// it out based on other args
		{
			// With no selection style given, the counts and defaults pick one. Min 0, max 0 and at
			// most one default gives single select (1) with max 1 and min 1. Min 0, max 5 gives
			// multi select (2) with max 5 and min 1. Min 2, max 0 gives multi select with max
			// Integer.MAX_VALUE and min 2.
			selectionType = (minValueCount <= 1 && maxValueCount <= 1
					&& !defaultToAll && (defaultValues == null || defaultValues.length <= 1)) ? 1 : 2;
      
			maxValueCount = (selectionType == 1) ? 1
					: (maxValueCount > 1) ? maxValueCount : Integer.MAX_VALUE;
			minValueCount = (minValueCount > 1) ? minValueCount : 1;

		}
		
		// seMinMaxCount may change the counts on the definition. They are read back so that later
		// default-value checks use the adjusted limits.
		seMinMaxCount(tp, maxValueCount, minValueCount, selectionType,
				1,
				 defaultValues, defaultToAll);
		maxValueCount = tp.getMaximumValueCount();
		minValueCount = tp.getMinimumValueCount();

		// -1 means no maximum length. For example, min 5 and max 3 throws, but max -1 passes. Only
		// positive lengths are set below, so 0 and -1 leave the definition's defaults.
		if (maxLength < minLength && maxLength != -1) {
			MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.InvalidMaxLength" + ".fmt.txt",maxLength);
			throw new MetadataException(errorMsg);
		}
   if(maxLength > 0)
	   tp.setMaximumLength(maxLength);
   if(minLength > 0)
	   tp.setMinimumLength(minLength);
		if (pageSize > 0) {
			tp.setPageSize(pageSize);
		}

		// A blank name falls back to the imid, or else to "Prompt" plus one more than the number
		// of prompts in the map. With 3 prompts that gives "Prompt4".
		if(prompt_name == null || prompt_name.trim().length()==0)
		{
			if (imid != null) {
				prompt_name = imid;
			} else {
				List l = _map.getObjects(false, Prompt.class);
				prompt_name = "Prompt" + (l.size() + 1); // make up a default
															// prompt name
			}
		}
		tp.setPromptName(prompt_name);
		tp.setPromptLabel(prompt_text, _computationalLocale);
		tp.setAllowUserValues(isAllowUserValues);
		tp.setHidden(isHidden);
		tp.setFixed(isReadOnly);
		// Selection type 3 is the only one that makes the selection ordered.
		tp.setSelectionOrdered(selectionType == 3);
    
		if (description!= null && !description.isEmpty()) {
			tp.setPromptDescription(description, _computationalLocale);
		}

		Object vp = null;

		// Provider types 0 and 1, and type 2 with an empty or null static array, leave vp null.
		// The prompt then gets no value provider.
		switch (providerType) {
		case 2: // static values
			if (valueArray != null && valueArray.length != 0) {
				vp = getStaticTextValueProvider(tp, valueArray,
						isValueDisplayed, allowMissingValues);
    }
    break;
		case 3: // data item values
			vp = getDataItemValueProvider(tp,
					3,
					valueSource, labelValueSource, prompt_format,
					intArray[6],
					isValueDisplayed, isDistinct);
    break;
		case 4: // table column values
			vp = getColumnValueProvider(tp,
					3,
					valueSource, labelValueSource,
					tableUrl, prompt_format, intArray[6],
					isValueDisplayed, isDistinct);
    break;
    }

		// vp may be null here, which leaves the prompt without a value provider.
		tp.setValueProvider((ValueProviderInterface) vp);

		// "All values" is accepted only for multi-select prompts whose provider type is 2, 3 or 4.
		// Single select, or provider type 0 or 1, throws. "Other" is always switched off.
		if (allowMissingValues || allowAllValues) {
			SupportedSpecialValues ssv = new SupportedSpecialValues();
			if (allowMissingValues)
				ssv.setMissingValuesSupported(true);
			if (allowAllValues) {
				if (selectionType == 1 // single select
						|| providerType == 0
						|| providerType == 1) {

					allowAllValues = false;

					MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.NoAllValues" + ".txt");
					throw new MetadataException(errorMsg);

			} else
				ssv.setAllSupported(true);
		}

			ssv.setOtherSupported(false);
			tp.setSupportedSpecialValues(ssv);
		}

		// Defaulting to ALL applies only when "All values" is allowed; otherwise the explicit
		// defaults are used. A hidden or read-only prompt with neither throws, since no value
		// could ever be supplied for it.
		if (defaultToAll && allowAllValues) {
			Object t[] = new Object[1];
			t[0] = SpecialValues.ALL;
			setDefaultTextPromptValues(tp, t, allowMissingValues, maxValueCount,
					minValueCount);
		} else if (defaultValues != null && defaultValues.length > 0) {
			setDefaultTextPromptValues(tp, defaultValues, allowMissingValues,
					maxValueCount, minValueCount);
		} else if (isReadOnly || isHidden) {
			MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.PromptNeedsDefaultValue" + ".txt");
			throw new MetadataException(message);
		}

		Prompt prompt = _map.newPrompt();
		prompt.setLabel(prompt_name);
		// An IntraModelID is generated only when the caller passed none. It is derived from the
		// prompt name, so the name must be settled first. It is returned in retInfo[1] so the
		// caller learns it; retInfo[1] stays null when an ID was given.
		if(imid == null)
		{
			imid = _map.generateIntraModelID(prompt_name);	//Set the default IntraModelID.
			retInfo[1] = imid;
		}
		prompt.setIntraModelID(imid);
		prompt.setIsHidden(isHidden);
		prompt.setPromptDefinition(tp);
		_map.addBusinessItem(prompt);

		_infoLogger.info("On return from addTextPrompt() method.");

		return (retInfo);
	}
	
	/**
	 * Adds a numeric prompt to an information map.
	 * @param stringArray	The string array.
					(0) label string value.
					(1) imid string value.
					(2) description string value.
					(3) prompt name string value.
					(4) value source string value.
					(5) label value source string value.
					(6) format string value.
					(7) tableUrl string value.
				intArray	The int array.
					(0) page size value.
					(1) selectionType value.
					(2) minValueCount value.
					(3) maxValueCount value.
					(4) minDecimal value.
					(5) maxDecimal value.
					(6) sortOptions.
					(7) value provider type.
				booleanArray	The boolean array.
					(0) isHidden boolean value.
					(1) isReadOnly boolean value.
					(2) isValueDisplayed boolean value.
					(3) allowMissingValues boolean value.
					(4) allowAllValues boolean value.
					(5) isAllowUserValues boolean value.
					(6) isDistinct boolean value.
					(7) is Integer Only boolean value.
					(10) defaultToAll boolean value.
				objectArray	The object array.
					(0) Default values.
					(1) Static values array.
					(2) Min max values array.
	 * @return Array whose second element holds the generated IntraModelID, if one was generated.
	 */
	public String[] addNumericPrompt(String[] stringArray, int[] intArray,
			boolean[] booleanArray, Object[][] objectArray) throws MetadataException {
		// Check for Array sizes.
		checkStringArraySize(stringArray, 8);
		checkIntArraySize(intArray, 8);
		// Eleven booleans are required because defaultToAll is read from index 10. Indexes 8 and 9
		// are not read here.
		checkBooleanArraySize(booleanArray, 11);
		checkObjectArraySize(objectArray, 3);
		_infoLogger.info("In addNumericPrompt() method.");
		// Array Assignments.
		String prompt_text = stringArray[0];
		String imid = stringArray[1];
		String description = stringArray[2];
		String prompt_name = stringArray[3];
		String valueSource = stringArray[4];
		String labelValueSource = stringArray[5];
		String prompt_format = stringArray[6];
		String tableUrl = stringArray[7];
		// Min/max entries are cast to Double at line 441, so any other non-null type throws
		// ClassCastException.
		Object[] defaultValues = objectArray[0]; //objectArray[0] => default value
		Object[] staticValuesArray = objectArray[1]; //objectArray[1] => staticValuesArray
		Object[] minMaxValuesArray = objectArray[2]; //objectArray[2] => minMaxValuesArray

		int pageSize = intArray[0];
		int selectionType = intArray[1];
		int minValueCount = intArray[2];
		int maxValueCount = intArray[3];
		int minDecimal = intArray[4];
		int maxDecimal = intArray[5];
		int providerType = intArray[7]; //intArray[7] => providerType

		// Double.MIN_VALUE is the smallest positive double, not the most negative one. It serves
		// only as the "no minimum given" marker: line 557 skips setMinimum while minValue still
		// equals it.
		double minValue = Double.MIN_VALUE;
		double maxValue = Double.MAX_VALUE;

		boolean isHidden = booleanArray[0];
		boolean isReadOnly = booleanArray[1];
		boolean isValueDisplayed = booleanArray[2];
		boolean allowMissingValues = booleanArray[3];
		boolean allowAllValues = booleanArray[4];
		boolean isAllowUserValues = booleanArray[5];
		boolean isDistinct = booleanArray[6];
		boolean isIntegerOnly = booleanArray[7];
		boolean defaultToAll = booleanArray[10];

		Object retValue = null;
		String[] retInfo = { null, null }; // Holds the generated IntraModelID.

		if (_map == null) {
			MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MapNotExist" + ".txt");
			throw new MetadataException(errorMsg);
		}

		if(imid != null) // if there is one then it must be ok.  if not display an error
		{
			validateImid(imid);
		}

		if (minMaxValuesArray != null && minMaxValuesArray.length > 0) {
			Object obj = minMaxValuesArray[0];
			Double doubleObj = null;
			if (obj != null) {
				doubleObj = (Double) obj;
				validateNumber(doubleObj, maxDecimal, isIntegerOnly);
				minValue = doubleObj.doubleValue();
			} else if (isIntegerOnly) {
				// An integer prompt with no minimum takes Integer.MIN_VALUE as its marker instead,
				// so line 516 leaves the IntegerDefinition minimum unset.
				minValue = Integer.MIN_VALUE;
			}

			// Once the array is non-empty, both index 0 and index 1 are read, so it needs at least
			// two entries. Each entry must be a Double or null.
			obj = minMaxValuesArray[1];
			if (obj != null) {
				doubleObj = (Double) obj;
				validateNumber(doubleObj, maxDecimal, isIntegerOnly);
				maxValue = doubleObj.doubleValue();
			} else if (isIntegerOnly) {
				maxValue = Integer.MAX_VALUE;
			}

			// The check runs after the defaults are filled in. For example, min 10 and max 5
			// throws, while a null max on an integer prompt becomes Integer.MAX_VALUE and passes.
			if (maxValue < minValue) {
				MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.InvalidMinMAxValues"
								+ ".fmt.txt",minValue,maxValue);						
				throw new MetadataException(errorMsg);
			}
		}

		if (selectionType == 0) // user did not specify selection style. Figure
								// it out based on other args
		{
			selectionType = (minValueCount <= 1 && maxValueCount <= 1
					&& !defaultToAll && (defaultValues == null || defaultValues.length <= 1)) ? 1 : 2;
			maxValueCount = (selectionType == 1) ? 1
					: (maxValueCount > 1) ? maxValueCount : Integer.MAX_VALUE;
			minValueCount = (minValueCount > 1) ? minValueCount : 1;
		}
		
		SupportedSpecialValues ssv = null;
		if (allowMissingValues || allowAllValues) {
			ssv = new SupportedSpecialValues();
			if (allowMissingValues) {
				ssv.setMissingValuesSupported(true);
			}
			if (allowAllValues) {
				if (selectionType == 1 // single select
						|| providerType == 0
						|| providerType == 1) {
					allowAllValues = false;
					MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.NoAllValues" + ".txt");
					throw new MetadataException(errorMsg);
				} else
					ssv.setAllSupported(true);
			}
			
			ssv.setOtherSupported(false);
			}
  
		PromptDefinition pd = null;

		if (isIntegerOnly) {
			IntegerDefinition id = new IntegerDefinition();
			pd = id;

			seMinMaxCount(id, maxValueCount, minValueCount, selectionType,
					2,
					defaultValues, defaultToAll);
			maxValueCount = id.getMaximumValueCount();
			minValueCount = id.getMinimumValueCount();

			id.setSelectionOrdered(selectionType == 3);

			// Unlike the text prompt, which sets only a positive page size, here every value
			// except -1 is passed on, including 0.
			if (pageSize != -1) {
				id.setPageSize(pageSize);
			}

			// Bounds are narrowed with intValue, which truncates toward zero. For example, 3.7
			// becomes 3 and -3.7 becomes -3.
			if (maxValue != Integer.MAX_VALUE) {
				id.setMaximum(new Double(maxValue).intValue());
			}

			if (minValue != Integer.MIN_VALUE) {
				id.setMinimum(new Double(minValue).intValue());
			}

			id.setAllowUserValues(isAllowUserValues);

			if (ssv != null) {
				id.setSupportedSpecialValues(ssv);
			}
		} else {
			DoubleDefinition dd = new DoubleDefinition();
			pd = dd;
			
			seMinMaxCount(dd, maxValueCount, minValueCount, selectionType,
					3,
					defaultValues, defaultToAll);
			maxValueCount = dd.getMaximumValueCount();
			minValueCount = dd.getMinimumValueCount();

			// -1 means any number of decimal places. For example, min 3 and max 2 throws, but max
			// -1 accepts any min.
			if (minDecimal > maxDecimal && maxDecimal != -1) { // -1
																// means "any"
				MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.InvalidMinMAxDecimalPlaces"
								+ ".fmt.txt",minDecimal,maxDecimal);
        	throw new MetadataException(errorMsg);
			}

			if (pageSize != -1) {
				dd.setPageSize(pageSize);
			}

			if (maxDecimal != -1) {
				dd.setMaximumDecimalPlaces(maxDecimal);
			}
			if (minDecimal != -1) {
				dd.setMinimumDecimalPlaces(minDecimal);
			}

			if (maxValue != Double.MAX_VALUE) {
				dd.setMaximum(maxValue);
			}

			if (minValue != Double.MIN_VALUE) {
				dd.setMinimum(minValue);
			}

			dd.setSelectionOrdered(selectionType == 3);
			dd.setAllowUserValues(isAllowUserValues);

			if (ssv != null) {
				dd.setSupportedSpecialValues(ssv);
			}
		}

		Object vp = null;

		switch (providerType) {
		case 2: // static values
			if (staticValuesArray != null && staticValuesArray.length != 0) {
				vp = getStaticNumericValueProvider(pd, staticValuesArray,
						maxDecimal, maxValue, minValue, isValueDisplayed,
						isIntegerOnly, allowMissingValues);
			}
			break;
		case 3: // data item values
			vp = getDataItemValueProvider(pd,
					2,
					valueSource, labelValueSource, prompt_format,
					intArray[6],
					isValueDisplayed, isDistinct);
			break;
		case 4: // table column values
			vp = getColumnValueProvider(pd,
					2,
					valueSource, labelValueSource, tableUrl,
					prompt_format, intArray[6], isValueDisplayed, isDistinct);
			break;
		}
		
		// The cast follows the same isIntegerOnly test that chose the concrete definition type
		// above, so it always matches pd.
		if(isIntegerOnly){
			((IntegerDefinition)pd).setValueProvider((ValueProviderInterface) vp);
		}
		else {
			((DoubleDefinition)pd).setValueProvider((ValueProviderInterface) vp);
		}
		
		if (prompt_name == null || prompt_name.trim().length() == 0) {
			if (imid != null) {
				prompt_name = imid;
			} else {
				List l = _map.getObjects(false, Prompt.class);
				prompt_name = "Prompt" + (l.size() + 1); // make up a default
															// prompt name
			}
		}

		pd.setPromptName(prompt_name);
		pd.setPromptLabel(prompt_text, _computationalLocale);
		pd.setHidden(isHidden);
		pd.setFixed(isReadOnly);
    
		if (description!= null && !description.isEmpty()) {
			pd.setPromptDescription(description, _computationalLocale);
		}

		if (defaultToAll && allowAllValues) {
			Object t[] = new Object[1];
			t[0] = SpecialValues.ALL;
			setDefaultNumericPromptValues(pd, t, allowMissingValues, maxValueCount,
					minValueCount, maxValue, minValue);
		} else if (defaultValues != null && defaultValues.length > 0) {
			setDefaultNumericPromptValues(pd, defaultValues, allowMissingValues,
					maxValueCount, minValueCount, maxValue, minValue);
		} else if (isReadOnly || isHidden) {
			MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.PromptNeedsDefaultValue" + ".txt");
          throw new MetadataException(message);

		}

		Prompt prompt = _map.newPrompt();
		prompt.setLabel(prompt_name);
		
		if(imid == null)
		{
			imid = _map.generateIntraModelID(prompt_name);	//Set the default IntraModelID.
			retInfo[1] = imid;
		}
		prompt.setIntraModelID(imid);
    
		prompt.setIsHidden(isHidden);
		prompt.setPromptDefinition(pd);
		_map.addBusinessItem(prompt);
		_infoLogger.info("On return from addNumericPrompt() method.");
		return (retInfo);
	}

    /**
     * Adds a simple date prompt into information map.
     * The values of the prompt come from static values, a data item or a table column,
     * depending on the value provider type.
     *
     * @param stringArray       array representing set of String parameters
     * @param intArray          array representing set of int parameters
     * @param booleanArray      array representing set of boolean parameters
     * @param objectArray       array representing set of Object parameters
     *                          stringArray[0] the displayed Text
     *                          stringArray[1] the intra model id (can be NULL)
     *                          stringArray[2] the description of the prompt (can be NULL)
     *                          stringArray[3] the prompt name (can be NULL)
     *                          stringArray[4] the data item id or column name of the values
     *                          stringArray[5] the data item id or column name of the formatted values
     *                          stringArray[6] the format
     *                          stringArray[7] the tableURL for a column value provider
     *                          stringArray[8] the time zone id (ignored, GMT is used)
     *   intArray[0] the pageSize, specifying -1 means the default page size
     *   intArray[1] the selectionType, 3 means ordered multiple selection
     *   intArray[2] the sort options for a data item or column value provider
     *   intArray[3] value provider type: <br>
     *               2 = static values <br>
     *               3 = data item <br>
     *               4 = table column <br>
     *   intArray[4] dateType: <br>
     *               0 = DATE <br>
     *               3 = WEEK <br>
     *               5 = MONTH <br>
     *               6 = QUARTER <br>
     *               any other value = YEAR <br>
     *   intArray[5] timezone offset in seconds (ignored, 0 is used)
     *   intArray[6] the data type of the static values: <br>
     *               0 = date, 3 = week, 5 = month, 6 = quarter, 7 = year <br>
     *   booleanArray[0] isHidden
     *   booleanArray[1] isReadOnly
     *   booleanArray[2] isValueDisplayed
     *   booleanArray[3] allowMissingValues
     *   booleanArray[4] isAllowUserValues
     *   booleanArray[5] isDistinct
     *   objectArray[0] an array defined the default values
     *   objectArray[1] an array defined the static value provider values
     *   objectArray[2] an array defined the min value and max value of the prompt,
     *                  with first item specifying the min value and second specifying the max value
     * @throws MetadataException error when adding the prompt into information map
     * @return an array whose second element holds the generated intra model id when none was given
     */

    public String[] addDatePrompt(String[] stringArray, int[] intArray, boolean[] booleanArray, String[][] objectArray) throws MetadataException {

        checkStringArraySize(stringArray, 9);
        checkIntArraySize(intArray, 6);
        checkBooleanArraySize(booleanArray, 8);
        checkObjectArraySize(objectArray, 3);
        _infoLogger.info("In addDatePrompt() method.");

        // declarations
        RootDataItem dataItem = null;

        // declare/get initial info
        String displayedText = stringArray[0];
        String imid = stringArray[1];
        String desc = stringArray[2];
        String promptName = stringArray[3];

        String valueSource = stringArray[4];
        String formattedValueSource = stringArray[5];
        String format = stringArray[6];
        String tableUrl = stringArray[7];
        String tzname = stringArray[8];

        Object[] defaultValuesArray = objectArray[0];
        Object[] staticValuesArray = objectArray[1];
        Object[] minMaxValuesArray = objectArray[2];

        int pageSize = intArray[0];
        int selectionType = intArray[1];
        // A date prompt always takes exactly one value, so both counts stay 1.
        int minValueCount = 1;
        int maxValueCount = 1;

        int valueProviderType = intArray[3];
        int dateTypeN = intArray[4];
        // Converts seconds to milliseconds, for example 3600 to 3600000.
        int tzoff = intArray[5] * 1000;

        boolean isHidden = booleanArray[0];
        boolean isReadOnly = booleanArray[1];
        boolean isValueDisplayed = booleanArray[2];
        boolean allowMissingValues = booleanArray[3];
        boolean isAllowUserValues = booleanArray[4];
        boolean isDistinct = booleanArray[5];

        Object defaultValue = null;
        String[] retInfo = { null, null }; //second element is the imid which is generated when null value passed in.

        // Checked first, so nothing is built when no map is open.
        if (_map == null) {
            MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
            throw new MetadataException(errorMsg);
        }

        // A given id is validated before use. A null id is generated after the prompt name is
        // settled.
        if (imid != null) {
            validateImid(imid);
        }

        // valdiate min/max values
        DatePeriod minValue = null, maxValue = null;
        // The time zone arguments are replaced here. Every period in this call is built in GMT
        // with a zero offset, so stringArray[8] and intArray[5] have no effect.
        tzname = "GMT";
        tzoff = 0;
        TimeZone timezone = new SimpleTimeZone(tzoff, tzname);
        // Only 0, 3, 5 and 6 select a specific type. Every other code, such as 1, 2 or 7, falls
        // through to YEAR.
        DateTypes dateType = (dateTypeN == 0) ? DateTypes.DATE : 
             (dateTypeN == 3) ? DateTypes.WEEK : 
             (dateTypeN == 5) ? DateTypes.MONTH : 
             (dateTypeN == 6) ? DateTypes.QUARTER : DateTypes.YEAR;
        
        // Index 0 is the minimum and index 1 the maximum. A null entry leaves that bound unset. A
        // non-empty array must hold at least two entries, because index 1 is always read.
        if (minMaxValuesArray != null && minMaxValuesArray.length > 0) {
            Object obj = minMaxValuesArray[0];
            if (obj != null) {
                minValue = (DatePeriod) getDateObject(obj, dateType, timezone);
            }
            obj = minMaxValuesArray[1];
            if (obj != null) {
                maxValue = (DatePeriod) getDateObject(obj, dateType, timezone);
            }

            // Equal bounds are accepted; only a maximum strictly before the minimum is rejected.
            // This happens before the definition exists, so a failure leaves the map unchanged.
            if (minValue != null && maxValue != null && maxValue.before(minValue)) {
                MessageFormatter errorMsg =
                         BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.InvalidMinMAxValues.fmt.txt", minValue, maxValue);
                throw new MetadataException(errorMsg);
            }
        }

        // create a date prompt definition
        DateDefinition dateDefinition = new DateDefinition();

        // set min value cont
        dateDefinition.setMinimumValueCount(1);

        // set values (when selection is odered)
        dateDefinition.setSelectionOrdered(selectionType == 3);

        // set missing values
        if (allowMissingValues) {
            SupportedSpecialValues specialValues = new SupportedSpecialValues();
            if (allowMissingValues) {
                specialValues.setMissingValuesSupported(true);
            }

            // other is never needed
            specialValues.setOtherSupported(false);
            dateDefinition.setSupportedSpecialValues(specialValues);
        }

        // set page size needed
        if (pageSize != -1) {
            dateDefinition.setPageSize(pageSize);
        }

        // set min and max
        if (maxValue != null) {
            dateDefinition.setMaximum(maxValue);
        }
        if (minValue != null) {
            dateDefinition.setMinimum(minValue);
        }

        // set selection order
        dateDefinition.setSelectionOrdered(selectionType == 3);

        // set allow user values
        dateDefinition.setAllowUserValues(isAllowUserValues);

        // create correct value provider
        ValueProviderInterface vp = null;
        switch (valueProviderType) {

        case 2: {
            // create date value provider
            if (staticValuesArray != null && staticValuesArray.length != 0) {
                vp = getStaticDateValueProvider(dateDefinition, staticValuesArray, maxValue, minValue, isValueDisplayed,
                         allowMissingValues, dateType, timezone);
                // set the data type that matches the given type of the static values
                DataTypeInterface dataType;
                // intArray[6] is read only for static providers. A code outside 0, 3, 5, 6 and 7
                // sets a null data type.
                switch (intArray[6]) {
                    case 0:
                        dataType = new DateType();
                        break;
                    case 3:
                        dataType = new WeekType();
                        break;
                    case 5: 
                        dataType = new MonthType();
                        break;
                    case 6: 
                        dataType = new QuarterType();
                        break;
                    case 7: 
                        dataType = new YearType();
                        break;
                    default:
                        dataType = null;
                        
                }
                ((StaticValueProvider) vp).setDataType(dataType);
            }
        }
        break;

        case 3: {
            // create DataItem value provider
            vp = getDataItemValueProvider(dateDefinition, 4,
                     valueSource, formattedValueSource, format, intArray[2], isValueDisplayed, isDistinct);
        }
        break;

        case 4: {
            // create table/column value provider
            vp = getColumnValueProvider(dateDefinition, 4, valueSource,
                     formattedValueSource, tableUrl, format, intArray[2], isValueDisplayed, isDistinct);
        }
        break;

        // Any other provider type leaves vp null.
        default:
            break;
        }
        dateDefinition.setValueProvider(vp);

        // set prompt name if provided
        if (promptName == null || promptName.trim().length() == 0) {
            if (imid != null) {
                promptName = imid;
            } else {
                List prompts = _map.getObjects(false, Prompt.class);
                promptName = "Prompt" + (prompts.size() + 1);
            }
        }

        dateDefinition.setPromptName(promptName);

        // set properties based on input args
        dateDefinition.setPromptLabel(displayedText, _computationalLocale);
        dateDefinition.setHidden(isHidden);
        dateDefinition.setFixed(isReadOnly);
        dateDefinition.setDateType(dateType);

        if (desc != null && !desc.isEmpty()) {
            dateDefinition.setPromptDescription(desc, _computationalLocale);
        }

        // set default values as provided in the input args
        if (defaultValuesArray != null && defaultValuesArray.length > 0) {
            setDefaultDatePromptValues(dateDefinition, defaultValuesArray, allowMissingValues, maxValueCount, minValueCount,
                     dateType, timezone);
        } else if (isReadOnly || isHidden) {
            MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.PromptNeedsDefaultValue.txt");
            throw new MetadataException(message);
        }

        // build prompt in info map
        Prompt prompt = _map.newPrompt();
        prompt.setLabel(promptName);
        if (imid == null) {
            // generate imid
            imid = _map.generateIntraModelID(promptName);
            retInfo[1] = imid;
        }
        prompt.setIntraModelID(imid);
        prompt.setIsHidden(isHidden);
        prompt.setPromptDefinition(dateDefinition);
        // Added last, so an exception at any earlier step leaves the map without a partial prompt.
        _map.addBusinessItem(prompt);

        _infoLogger.info("On return from addDatePrompt() method.");

        return retInfo;
    }

    /**
     * Adds a simple time/timestamp prompt into information map.
     * The promptType should be TIME or TIMESTAMP.
     *
     * @param stringArray       array representing set of String parameters
     * @param intArray          array representing set of int parameters
     * @param booleanArray      array representing set of boolean parameters
     * @param objectArray       array representing set of Object parameters
     *                          stringArray[0] the displayed Text
     *                          stringArray[1] the intra model id (can be NULL)
     *                          stringArray[2] the description of the prompt (can be NULL)
     *                          stringArray[3] the prompt name (can be NULL)
     *                          stringArray[4] the time zone id (ignored, GMT is used)
     *   intArray[0] the prompt type: 2 = TIME, any other value = TIMESTAMP <br>
     *   intArray[1] timezone offset in seconds (ignored, 0 is used)
     *   booleanArray[0] isHidden
     *   booleanArray[1] isReadOnly
     *   booleanArray[2] allowMissingValues
     *   objectArray[0] an array defined the default values
     *   objectArray[1] an array defined the min value and max value of the prompt,
     *                  with first item specifying the min value and second specifying the max value
     * @throws MetadataException error when adding the prompt into information map
     * @return an array whose second element holds the generated intra model id when none was given
     */

    public String[] addTimePrompt(String[] stringArray, int[] intArray, boolean[] booleanArray, String[][] objectArray) throws MetadataException {

        checkStringArraySize(stringArray, 5);
        checkIntArraySize(intArray, 3);
        checkBooleanArraySize(booleanArray, 5);
        checkObjectArraySize(objectArray, 2);
        _infoLogger.info("In addTimePrompt() method.");

        // declare/get initial info
        String displayedText = stringArray[0];
        String imid = stringArray[1];
        String desc = stringArray[2];
        String promptName = stringArray[3];
        String tzname = stringArray[4];
        Object[] defaultValuesArray = objectArray[0];
        Object[] minMaxValuesArray = objectArray[1];

        int promptType = intArray[0];
        int tzoff = intArray[1] * 1000;

        boolean isHidden = booleanArray[0];
        boolean isReadOnly = booleanArray[1];
        boolean allowMissingValues = booleanArray[2];

        Object defaultValue = null;
        String[] retInfo = { null, null }; //second element is the imid which is generated when null value passed in.

        if (_map == null) {
            MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
            throw new MetadataException(errorMsg);
        }

        if (imid != null) {
            validateImid(imid);
        }

        // Code 2 gives TIME; every other value gives TIMESTAMP.
        DateTypes dateType = (promptType == 2) ? DateTypes.TIME : DateTypes.TIMESTAMP;
        // validate min/max values
        DatePeriod minValue = null, maxValue = null;
        tzname = "GMT";
        tzoff = 0;
        TimeZone timezone = new SimpleTimeZone(tzoff, tzname);

        // Index 0 is the minimum and index 1 the maximum. A non-empty array must hold both
        // entries.
        if (minMaxValuesArray != null && minMaxValuesArray.length > 0) {
            Object obj = minMaxValuesArray[0];
            if (obj != null) {
                minValue = (DatePeriod) getDateObject(obj, dateType, timezone);
            }
            obj = minMaxValuesArray[1];
            if (obj != null) {
                maxValue = (DatePeriod) getDateObject(obj, dateType, timezone);
            }

            if (minValue != null && maxValue != null && maxValue.before(minValue)) {
                MessageFormatter errorMsg =
                         BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.InvalidMinMAxValues.fmt.txt", minValue, maxValue);
                throw new MetadataException(errorMsg);
            }
        }

        // create a date prompt definition
        DateDefinition dateDefinition = new DateDefinition();

        // set missing values
        if (allowMissingValues) {
            SupportedSpecialValues specialValues = new SupportedSpecialValues();
            if (allowMissingValues) {
                specialValues.setMissingValuesSupported(true);
            }

            // other is never needed
            specialValues.setOtherSupported(false);
            dateDefinition.setSupportedSpecialValues(specialValues);
        }

        // set min value counts, by default always 1
        dateDefinition.setMinimumValueCount(1);

        // set min and max
        if (maxValue != null) {
            dateDefinition.setMaximum(maxValue);
        }
        if (minValue != null) {
            dateDefinition.setMinimum(minValue);
        }

        // set prompt name if provided
        if (promptName == null || promptName.trim().length() == 0) {
            if (imid != null) {
                promptName = imid;
            } else {
                List prompts = _map.getObjects(false, Prompt.class);
                promptName = "Prompt" + (prompts.size() + 1);
            }
        }

        dateDefinition.setPromptName(promptName);

        // set properties based on input args
        dateDefinition.setPromptLabel(displayedText, _computationalLocale);
        dateDefinition.setHidden(isHidden);
        dateDefinition.setFixed(isReadOnly);
        dateDefinition.setDateType(dateType);

        if (desc != null && !desc.isEmpty()) {
            dateDefinition.setPromptDescription(desc, _computationalLocale);
        }

        // set default values as provided in the input args
        if (defaultValuesArray != null && defaultValuesArray.length > 0) {
            setDefaultDatePromptValues(dateDefinition, defaultValuesArray, allowMissingValues, 1, 1, dateType, timezone);
        } else if (isReadOnly || isHidden) {
            MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.PromptNeedsDefaultValue.txt");
            throw new MetadataException(message);
        }

        // build prompt in info map
        Prompt prompt = _map.newPrompt();
        prompt.setLabel(promptName);
        // Generated from the final prompt name; retInfo[1] is set only in this case.
        if (imid == null) {
            // generate imid
            imid = _map.generateIntraModelID(promptName);
            retInfo[1] = imid;
        }
        prompt.setIntraModelID(imid);
        prompt.setIsHidden(isHidden);
        prompt.setPromptDefinition(dateDefinition);
        _map.addBusinessItem(prompt);

        _infoLogger.info("On return from addTimePrompt() method.");

        return retInfo;
    }

    /**
     * helper method to get DatePeriod object
     *
     * @param dateObject single value object, a Double or a String
     * @param dateType the date type of the period
     * @param timezone the time zone of the period
     * @throws MetadataException write error on errors
     * @return the DatePeriod, or the given object when it is neither a Double nor a String
     */
    private Object getDateObject(Object dateObject, DateTypes dateType, TimeZone timezone) throws MetadataException {

        DatePeriod datePeriod = null;

        // A Double is read as milliseconds since the epoch, and the cast drops any fraction. For
        // example, 86400000.0 gives 1970-01-02 in GMT, and 1.9 gives 1 ms.
        if (dateObject instanceof Double) {
            double dateValue = ((Double) dateObject).doubleValue();

            Date date = new Date((long) dateValue);

            datePeriod = new DatePeriod(date, dateType, timezone, _computationalLocale);
        } else if (dateObject instanceof String) {
            try {
                String relativeDT = (String) dateObject;

                // parse with the requested date type only
                DateTypes[] dateTypes = { dateType };
                // Parsing accepts only the requested date type. Any parse failure is rethrown as a
                // MetadataException.
                datePeriod = DatePeriod.parseDatePeriod(relativeDT, dateTypes, timezone, _computationalLocale);
            } catch (Exception e) {
                throw new MetadataException(e);
            }
            
            // a period parsed as DATE is switched to the requested date type
            DateTypes type = datePeriod.getPeriodType();
            // A period parsed as a plain DATE is retyped to the requested type, for example DATE
            // to WEEK. Any other parsed type is kept.
            if (type == DateTypes.DATE) {   
                if (type != dateType) {
                    datePeriod.setPeriodType(dateType);
                }
            }
        } else {
            // other objects are returned as they are
            return dateObject;
        }

        return datePeriod;
    }

    /**
     * Add an olap member prompt into information map based on the given dataitem.
     * A prompt is composed of the display Text, the intramodelId as well as a list of values.
     *
     * @param stringArray       array representing set of String parameters
     * @param intArray          array representing set of int parameters
     * @param booleanArray      array representing set of boolean parameters
     * @param objectArray       array representing set of Object parameters
     *                          stringArray[0] the displayed Text
     *                          stringArray[1] the intra model id, which can be NULL
     *                          stringArray[2] the description of the prompt, which can be NULL
     *                          stringArray[3] the prompt name, which can be NULL
     *                          stringArray[4] the unique id for data item
     *   intArray[0] selectionType
     *   intArray[1] minvaluecount
     *   intArray[2] maxvaluecount
     *   booleanArray[0] isHidden
     *   booleanArray[1] isReadOnly
     *   booleanArray[2] allowMissingValues
     *   objectArray[0] an array defined the default values
     * @throws MetadataException errors when adding a prompt into information map
     * @return an array whose second element holds the generated intra model id when none was given
     */
    public String[] addOlapMemberPrompt(String[] stringArray, int[] intArray, boolean[] booleanArray, String[][] objectArray) throws MetadataException {

        checkStringArraySize(stringArray, 5);
        checkIntArraySize(intArray, 3);
        checkBooleanArraySize(booleanArray, 3);
        checkObjectArraySize(objectArray, 1);

        _infoLogger.info("In addOlapMemberPrompt() method.");

        // declare/get initial info
        String displayedText = stringArray[0];
        String imid = stringArray[1];
        String desc = stringArray[2];
        String promptName = stringArray[3];
        String dItemId = stringArray[4];
        Object[] defaultValues = objectArray[0];

        int selectionType = intArray[0];
        int minValueCount = intArray[1];
        int maxValueCount = intArray[2];

        boolean isHidden = booleanArray[0];
        boolean isReadOnly = booleanArray[1];
        boolean allowMissing = booleanArray[2];

        Object defaultValue = null;
        String[] retInfo = { null, null }; //second element is the imid which is generated when null value passed in.

        if (_map == null) {
            MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
            throw new MetadataException(errorMsg);
        }

        if (imid != null) {
            validateImid(imid);
        }

        if (_map == null) {
            MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
            throw new MetadataException(errorMsg);
        }

        if (imid != null) {
            validateImid(imid);
        }

        OLAPMemberNameDefinition definition = new OLAPMemberNameDefinition();

        // validate selection
        if (selectionType == 0) {
            // Selection type 0 is resolved from the counts and defaults: any count above 1, or
            // more than one default, means 2, otherwise 1. For example, min 1, max 1 and one
            // default give 1; min 0, max 5 give 2.
            selectionType = ((minValueCount > 1) || (maxValueCount > 1) || (defaultValues != null && defaultValues.length > 1)) ? 2 : 1;
            // A single selection is held to one value. A multiple selection with max 0 or 1
            // becomes unbounded. For example, min 2 and max 0 give type 2 with max
            // Integer.MAX_VALUE.
            maxValueCount = (selectionType == 1) ? 1 : (maxValueCount > 1 ? maxValueCount : Integer.MAX_VALUE);
            // The minimum is raised to at least 1, so min 0 becomes 1.
            minValueCount = ((minValueCount > 1) ? minValueCount : 1);
        }

        // validate counts
        seMinMaxCount(definition, maxValueCount, minValueCount, selectionType, 4, defaultValues, false);
        // The counts are read back from the definition, so the default-value check below uses the
        // limits stored on the definition.
        maxValueCount = definition.getMaximumValueCount();
        minValueCount = definition.getMinimumValueCount();

        // set prompt name if provided
        if (promptName == null || promptName.trim().length() == 0) {
            if (imid != null) {
                promptName = imid;
            } else {
                List prompts = _map.getObjects(false, Prompt.class);
                promptName = "Prompt" + (prompts.size() + 1);
            }
        }

        // set properties of the definition based on input args
        definition.setPromptName(promptName);
        definition.setPromptLabel(displayedText, _computationalLocale);
        definition.setHidden(isHidden);
        definition.setFixed(isReadOnly);
        // Only selection type 3 is ordered. A type 0 input has already become 1 or 2 above, so it
        // is never ordered.
        definition.setSelectionOrdered(selectionType == 3);

        if (desc != null && !desc.isEmpty()) {
            definition.setPromptDescription(desc, _computationalLocale);
        }

        // associate dataitem
        BusinessItem bItem = _map.getBusinessItemByID(dItemId);

        // The id must name a DataItem. A null result or any other business item type is rejected,
        // and the message carries the id.
        if (bItem != null && bItem instanceof DataItem) {
            definition.setDataItem(bItem);
        } else {
            MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.InvalidDataItemId.fmt.txt", dItemId);
            throw new MetadataException(message);
        }

        // set default values as provided in the input args
        definition.setDefaultValue(null);
        if (defaultValues != null && defaultValues.length > 0) {
            setDefaultOlapMemberPromptValues(definition, defaultValues, allowMissing, maxValueCount, minValueCount);
        } else if (isReadOnly || isHidden) {
            MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.PromptNeedsDefaultValue.txt");
            throw new MetadataException(message);
        }

        // build up prompt in info map
        Prompt prompt = _map.newPrompt();
        prompt.setLabel(promptName);
        if (imid == null) {
            // generate imid
            imid = _map.generateIntraModelID(promptName);
            retInfo[1] = imid;
        }
        prompt.setIntraModelID(imid);
        prompt.setIsHidden(isHidden);
        prompt.setPromptDefinition(definition);
        _map.addBusinessItem(prompt);

        _infoLogger.info("On return from addOlapMemberPrompt() method.");

        return retInfo;
    }

    /**
     * Gets the OLAP Server member by the member unique name.
     * first find out the dataSourceCube, then iterate the members under this cube to find out
     * the member with the member unique name, ignoring case
     *
     * @param uniqueName the unique name of the member
     * @return member with the member unique name, or null if there is none
     * @throws MetadataException write error on errors
     */
    private Member getOlapServerMember(String uniqueName) throws MetadataException {
        // The map must hold at least one DataSourceCube; only the first one is searched.
        List<DataSourceCube> dsList = _map.getObjects(BusinessModel.GETOBJECTS_DEFAULT_SEARCH_CRITERIA, DataSourceCube.class);
        DataSourceCube cube = dsList.get(0);

        List<Dimension> dimensions = cube.getDimensions();

        for (Dimension dimension : dimensions) {
            List<Hierarchy> hierarchies = dimension.getHierarchies();

            for (Hierarchy hierarchy : hierarchies) {
                List<Level> levels = hierarchy.getLevels(true);

                for (Level level : levels) {
                    List<Member> members = level.getMembers();

                    for (Member member : members) {
                        String name = member.getMemberUniqueName();

                        // The match ignores case, and the first match across dimensions,
                        // hierarchies and levels wins.
                        if (name.equalsIgnoreCase(uniqueName)) {
                            return member;
                        }
                    }

                }
            }
        }

        // Reached only when no member in the first cube matches.
        return null;

    }

    /**
     * Gets the prompt value provider for the static list of text values. The value items
     * are created from pairs of value and label.
     *
     * @param definition the PromptDefinition object
     * @param staticValuesArray an array defined the static value provider values:
     *                  each value is followed by its label.
     * @param isValueDisplayed displays the value in the prompt if true, displays only the label if false
     * @param allowMissing true if missing values are allowed
     * @return value provider for static values
     * @throws MetadataException error thrown when
     * adding value provider of static linked to the given prompt definition
     */
    private StaticValueProvider getStaticTextValueProvider(PromptDefinition definition, String[] staticValuesArray, boolean isValueDisplayed, boolean allowMissing) throws MetadataException {

        ValueProviderInterface provider = null;
        StaticValueProvider staticValues = new StaticValueProvider();
        staticValues.setValueDisplayed(isValueDisplayed);
        staticValues.setDataType(StringType.DEFAULT_INSTANCE);

        // Entries are read as value-then-label pairs. An odd-length array drops its last entry;
        // for example, 5 entries give 2 pairs and entry 4 is ignored.
        int nPair = staticValuesArray.length / 2;
        List<ValueItem> valueItemList = new ArrayList<ValueItem>(nPair);

        String warnings = null;
        // The definition must be a TextDefinition for these casts.
        int maxLength = ((TextDefinition) definition).getMaximumLength();
        int minLength = ((TextDefinition) definition).getMinimumLength();

        for (int i = 0; i < nPair; i++) {
            String valueObject = staticValuesArray[i * 2];

            if (valueObject != null) {
                // validate string lengths
                validateStringLength(valueObject, maxLength, minLength, false);

                // skip missing values
                if (valueObject.equalsIgnoreCase("_BLANK_") && allowMissing) {
                    continue;
                }
            }

            String labelObject = staticValuesArray[i * 2 + 1];
            ValueItem valueItem = new ValueItem(labelObject, valueObject);
            valueItemList.add(valueItem);
        }
        // An empty result is rejected. For example, only "_BLANK_" pairs with missing values
        // allowed leave no items.
        if (valueItemList.size() > 0) {
            staticValues.setValues(valueItemList, _computationalLocale);
        } else {
            MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.NoValidValues.txt");
            throw new MetadataException(errorMsg);
        }

        return staticValues;
    }

    /**
     * Builds a static provider for a numeric prompt from value/label pairs. It checks each value
     * against the missing-value rule, the decimal limit and the inclusive range, and throws on the
     * first bad entry or when no value remains.
     */
    private StaticValueProvider getStaticNumericValueProvider(  PromptDefinition definition, // the prompt definition we are adding values to
                                                                        Object[] staticValuesArray, // the array of values
                                                                        int maxDecimal, double maxValue, double minValue, // min and max values (only valid for numerics)
                                                                        boolean isValueDisplayed, // what goes into the label
                                                                        boolean integerOnly,
                                                                        boolean allowMissing ) throws MetadataException
    {
        ValueProviderInterface provider = null;
        StaticValueProvider staticValues = new StaticValueProvider();
        staticValues.setValueDisplayed(isValueDisplayed);
        if ( integerOnly )
            staticValues.setDataType(IntegerType.DEFAULT_INSTANCE);
        else
            staticValues.setDataType(DoubleType.DEFAULT_INSTANCE);

        // staticValuesArray holds value/label pairs. Each even index carries a value and the next
        // odd index carries its label. A trailing unpaired entry is ignored, so five entries give
        // two pairs.
        int nPair = staticValuesArray.length / 2;
        List<ValueItem> valueItemList = new ArrayList<ValueItem>(nPair); // longer than needs to be, but that's ok
        for ( int i = 0; i<nPair;i++)
        {
                Object unformatted = staticValuesArray[i * 2];

                if ( unformatted instanceof MissingValues )
                {
                    MissingValues missing = (MissingValues) unformatted;
                    if ( !allowMissing )
                    {
                        MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MissingNotSupported.fmt.txt", missing);
                        throw new MetadataException(errorMsg);
                    }
                    // A Dot missing value is dropped from the list entirely. Any other allowed
                    // missing value is kept as the value of its pair. Entries that are not missing
                    // values must be Double, or the cast below fails.
                    if ( missing == MissingValues.Dot )
                        continue;
                }
                else
                {
                    Double dblValue = (Double) unformatted;
                    validateNumber( dblValue, maxDecimal, integerOnly );
                    double dbl = dblValue.doubleValue();
                    // Both bounds are inclusive, so a value equal to maxValue or minValue is
                    // accepted.
                    if ( dbl > maxValue)
                    {
                        MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.ValueTooBig.fmt.txt", unformatted, maxValue);
                        throw new MetadataException(errorMsg);
                    }
                    if ( dbl < minValue)
                    {
                        MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.ValueTooSmall.fmt.txt", unformatted, minValue);
                        throw new MetadataException(errorMsg);
                    }
                    if ( integerOnly )
                        unformatted = Integer.valueOf(dblValue.intValue());
                }
            ValueItem valueItem = new ValueItem( staticValuesArray[i * 2 + 1] , unformatted);
            valueItemList.add(valueItem);

        }

            // Zero pairs, or pairs holding only Dot values, leave the list empty. That case raises
            // NoValidValues instead of returning an empty provider.
            if(valueItemList.size()>0 )
            {
                 staticValues.setValues(valueItemList, _computationalLocale );
                 return staticValues;
            }
            else
            {
                MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.NoValidValues.txt");
                throw new MetadataException(errorMsg);
            }
       }


    /**
     * Date counterpart of the numeric static provider. A null bound means that side has no limit.
     */
    private  StaticValueProvider getStaticDateValueProvider(    PromptDefinition definition, // the prompt definition we are adding values to
                                                                            Object[] staticValuesArray, // the array of values
                                                                            DatePeriod maxValue, DatePeriod minValue, // min and max values, null if unconstrained
                                                                            boolean isValueDisplayed, // what goes into the label
                                                                            boolean allowMissing,
                                                                            DateTypes dateType,
                                                                            TimeZone tzone
                                                                          ) throws MetadataException
    {
        ValueProviderInterface provider = null;
        StaticValueProvider staticValues = new StaticValueProvider();
        staticValues.setValueDisplayed(isValueDisplayed);

        int nPair = staticValuesArray.length / 2;
        List<ValueItem> valueItemList = new ArrayList<ValueItem>(nPair); // longer than needs to be, but that's ok
        for ( int i = 0; i<nPair;i++)
        {
                Object unformatted = staticValuesArray[i * 2];

                if ( unformatted instanceof MissingValues )
                {
                    MissingValues missing = (MissingValues) unformatted;
                    if ( !allowMissing )
                    {
                        MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MissingNotSupported.fmt.txt", missing);
                        throw new MetadataException(errorMsg);
                    }
                    if ( missing == MissingValues.Dot )
                        continue;
                }
                else
                {
                     // Every entry that is not a missing value goes through getDateObject and must
                     // come back as a DatePeriod, otherwise the cast fails.
                     DatePeriod datePeriod = (DatePeriod) getDateObject( unformatted, dateType, tzone);
                    // after and before are strict, so a date equal to either bound is accepted.
                    if ( (maxValue!=null) && datePeriod.after(maxValue))  // null if unconstrained
                    {
                        MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.ValueTooBig.fmt.txt", datePeriod.toString(), maxValue.toString());
                        throw new MetadataException(errorMsg);
                    }
                    if ( (minValue!=null) && (datePeriod.before(minValue) )) // null if unconstrained
                    {
                        MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.ValueTooSmall.fmt.txt", datePeriod.toString(), minValue.toString());
                        throw new MetadataException(errorMsg);
                    }
                    unformatted = datePeriod;

                }
             ValueItem valueItem = new ValueItem( staticValuesArray[i * 2 + 1] , unformatted);
             valueItemList.add(valueItem);
        }

            if(valueItemList.size()>0 )
            {
                 staticValues.setValues(valueItemList, _computationalLocale );
                 return staticValues;
            }
            else
            {
                MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.NoValidValues.txt");
                throw new MetadataException(errorMsg);
            }
    }

    /*
     * A provider to get values from a business item.
     */
    private RelationalDataItemValueProvider getDataItemValueProvider(   PromptDefinition definition, // the prompt definition we are adding values to
                                                                                int promptType, //must conform to this type
                                                                                String dataItemId, // value data item id
                                                                                String labelDataItemId, // null if no associated label
                                                                                String format, // of the label column
                                                                                int sortOptions, // None if not provided
                                                                                boolean isValueDisplayed, // what goes into the label
                                                                                boolean isDistinct ) throws MetadataException
    {
        // check the item exists
        BusinessItem bItem = _map.getBusinessItemByID(dataItemId);

        // The id must resolve to a DataItem, otherwise ValueColumnNotFound is raised at the end.
        if ( (bItem!=null) && (bItem instanceof DataItem) )
        {
            RootDataItem dataItem = (RootDataItem) bItem;

            int type = dataItem.getExpressionType();

            if (type!= promptType)
            {
                 // The message follows promptType: 3 is character, 2 numeric, 4 date, and any
                 // other value gets the OLAP member message.
                 String msgId = (promptType==3) ? "ProcInfoMaps.ExpectingCharacterType.fmt.txt" :
                                    (promptType==2) ? "ProcInfoMaps.ExpectingNumericType.fmt.txt" :
                                        (promptType==4) ? "ProcInfoMaps.ExpectingDateType.fmt.txt" :
                                                "ProcInfoMaps.ExpectingOlapMemberType.fmt.txt" ;
                MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter(msgId, dataItemId);
                throw new MetadataException(errorMsg);
            }

            // We're ok
            RelationalDataItemValueProvider rdProvider= new RelationalDataItemValueProvider();
            rdProvider.setDataItem(dataItem);
            // An empty label id is treated like null: no label item is set and no label format is
            // applied.
            if ( (labelDataItemId!=null) && (!labelDataItemId.isEmpty()) )
            {
                // try to find the column
                bItem = _map.getBusinessItemByID(labelDataItemId);
                // A label id that does not resolve to a DataItem fails instead of being ignored.
                if (( bItem==null) || (!( bItem instanceof  DataItem)) )
                {
                    MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.LabelColumnNotFound.fmt.txt", labelDataItemId);
                    throw new MetadataException(errorMsg);
                }
                rdProvider.setLabelDataItem((DataItem) bItem);
                if ( (format!=null) && (!format.isEmpty()))
                    rdProvider.setLabelFormatString(format);
            }
            // This runs even when no label item was given, so a null or empty id is stored as
            // passed.
            rdProvider.setLabelDataItemId(labelDataItemId);
            // did the caller specify sort info?
            String sortFirst, sortOrder;
            // sortOptions below 2 means no sorting, 2 and 3 sort label first, and 4 and above sort
            // value first. Order is ascending for 2 and 4 and descending for every other value
            // from 2 up, so 3 is label-first descending and 5 is value-first descending.
            sortFirst = (sortOptions<2)? "Sort_First_None" :
                ((sortOptions<4)? "Label_Value" : "Value_Label" );
            sortOrder = (sortOptions<2)? "None" :
                (((sortOptions==2)||(sortOptions==4)) ? "Ascending" : "Descending" );
            rdProvider.setSortFirst(sortFirst);
            rdProvider.setSortOrder(sortOrder);

            rdProvider.setDistinct( isDistinct);
            rdProvider.setValueDisplayed(isValueDisplayed);
            // Labels are always formatted, whatever the caller passed.
            rdProvider.setFormattedLabels(true);
            return rdProvider;
        }
        else
        {   // not found
            MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.ValueColumnNotFound.fmt.txt", dataItemId);
            throw new MetadataException(errorMsg);
        }
    }

    /*
     * A provider to get values from a metadata table.
    */
    private  PromptColumnValueProvider getColumnValueProvider ( PromptDefinition definition, // the prompt definition we are adding values to
                                                                                int promptType, //must conform to this type
                                                                                String columnName, // value column
                                                                                String labelColumnName, // null if no associated label
                                                                                String tableUrl,
                                                                                String format, // of the label column
                                                                                int sortOptions, // None if not provided
                                                                                boolean isValueDisplayed, // what goes into the label
                                                                                boolean isDistinct
                                                                            ) throws MetadataException
    {
        // The metadata lookup needs the "(Table)" suffix. It is appended only when missing, so
        // "Lib/Cars" and "Lib/Cars(Table)" resolve to the same object. The provider is later given
        // the trimmed URL without the added suffix.
        final String fileType = "(Table)";
        tableUrl= tableUrl.trim();
        String objectPath = tableUrl;
        if ( !tableUrl.endsWith(fileType))
            objectPath +=fileType;

        // Try to get the column
        PathUrl pathUrl = null;
        try
        {
             pathUrl = PathUrl.newPathUrlFromAbsolutePath(_server, objectPath);
        }
        catch( Exception e )
        {
            // A failure while building the path keeps the underlying message instead of using
            // TableNotFound.
            throw new MetadataException( e.getLocalizedMessage());
        }
        MetadataInterface mi = null;
        try
        {
             mi = _service.getMetadataInterface(_session, pathUrl);
        }
        catch ( Exception e )
        {
            String[] args = { tableUrl } ;
            MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.TableNotFound.fmt.txt", (Object[]) args);
            throw new MetadataException(errorMsg);
        }
        // A lookup that returns nothing, or an object that is not a physical table, gets the same
        // TableNotFound message as a lookup that throws.
        if ( (mi==null) || (! (mi instanceof OMRPhysicalTable)) )
        {
            String[] args = { tableUrl } ;
            MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.TableNotFound.fmt.txt", (Object[]) args);
            throw new MetadataException(errorMsg);
        }

        // Find the column, check its type
        OMRPhysicalTable physicalTable = (OMRPhysicalTable) mi;
        List<OMRColumn> columns = null ;
        try
        {
            columns = physicalTable.getColumns();
            boolean found= false;
            for( OMRColumn col : columns )
            {
                // Column names match case-insensitively, and the first match wins.
                if ( !col.getName().equalsIgnoreCase(columnName) )
                    continue;
                com.ralnoro.metadata.remote.Column column = (com.ralnoro.metadata.remote.Column) col.getRepositoryEntity();
                String sasType = column.getSASColumnType(); // returns "C" or "N" ;
                // Type 3 needs a character column. Types 2 and 4 both need a numeric column, since
                // SAS dates are stored as numbers. Any other prompt type accepts the column
                // without a type check.
                if ( promptType==3)
                {
                    if (!sasType.equalsIgnoreCase("C"))
                     {
                         MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.ExpectingCharacterType.fmt.txt", columnName);
                         throw new MetadataException(errorMsg);
                     }
                } else if ( promptType==2)
                {
                    if (!sasType.equalsIgnoreCase("N"))
                     {
                         MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.ExpectingNumericType.fmt.txt", columnName);
                         throw new MetadataException(errorMsg);
                     }
                }
                else if ( promptType==4)
                {
                    if (!sasType.equalsIgnoreCase("N"))
                     {
                         MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.ExpectingDateType.fmt.txt", columnName);
                         throw new MetadataException(errorMsg);
                     }
                }
                found=true;
                break;
            }
            if (!found)
            {   // not found
                String[] args = { columnName };
                MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.ValueColumnNotFound.fmt.txt", (Object[]) args);
                throw new MetadataException(errorMsg);
            }
        }
        catch( MetadataException e )
        {   // keep the type mismatch message
            throw e;
        }
        catch( Exception e )
        {   // not found
                // Any other failure while reading the columns, such as getColumns throwing, is
                // reported as the value column not being found.
                String[] args = { columnName };
                MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.ValueColumnNotFound.fmt.txt", (Object[]) args);
                throw new MetadataException(errorMsg);
        }
        // We are OK
        PromptColumnValueProvider pcProvider = new PromptColumnValueProvider();
        pcProvider.setTableUrl(tableUrl);
        ColumnInfo valueColumn = new ColumnInfo(columnName);
        pcProvider.setValueColumn(valueColumn);

        pcProvider.setDistinct(isDistinct);
        // check the sort order
        String sortFirst = (sortOptions<2)? "SortNone" :
            ((sortOptions<4)? "SortLabel" : "SortValue");
        // These sort names differ from the ones the data item provider uses. When no sort is
        // requested the order is an empty string.
        pcProvider.setValueDisplayed(isValueDisplayed);
        pcProvider.setSortFirst(sortFirst);
        String sortOrder = (sortOptions<2)? "": // no sort
            (((sortOptions==2)||(sortOptions==4))? "ASCENDING" : "DESCENDING" );
        // The identity comparison holds because sortFirst is always one of the string literals
        // above, which Java interns. The value column carries the order only when sorting by
        // value.
        if ( sortFirst=="SortValue" )
            valueColumn.setSortOrder(sortOrder);

        // Only null skips the label column. An empty name is still searched for, is not found, and
        // raises LabelColumnNotFound.
        if (labelColumnName!=null)
        {
         // find it , verify its OK
         String[] args = { labelColumnName, columnName };
         try
         {
             boolean found = false;
             for( OMRColumn col : columns )
             {
                if (col.getName().equalsIgnoreCase(labelColumnName) )
                {
                    found = true;
                    break;
                }
            }
            // The exception thrown here is caught just below and replaced by one with the same
            // message.
            if (!found)
                {
                        MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.LabelColumnNotFound.fmt.txt", (Object[]) args);
                        throw new MetadataException(errorMsg);
                }
            }
            catch( Exception e )
            {
                        MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.LabelColumnNotFound.fmt.txt", (Object[]) args);
                        throw new MetadataException(errorMsg);
            }
            // add the label column
            if ( (format==null) ||(format.isEmpty()) )
                format = ColumnInfo.DEFAULT_FORMAT; // like strings
            // when sorting by value, the value column carries the sort order

            if ( sortFirst ==  "SortValue")
                sortOrder = "";

            // When sorting by value the label column gets an empty order, because the value column
            // already carries it. Otherwise the label column carries the order, which is empty
            // when no sort was requested.
            ColumnInfo labelColumn = new ColumnInfo(labelColumnName, sortOrder, format);
            pcProvider.setLabelColumn(labelColumn);
        }
        return pcProvider;
    }

    /*
     * Set the default values for a Text prompt. 'MissingValues' of _BLANK_ if allowed.
     */
    private void setDefaultTextPromptValues(    TextDefinition textPrompt,
                                                        Object[] defaultValues, // may container one of more:  SpecialValue.All, MissingValues.Dot, _BLANK_, or actual values
                                                        boolean allowMissingValues, // dot or _BLANK_
                                                        int maxValueCount, // -1 == unlimited
                                                        int minValueCount // non negative == required
                                                    ) throws MetadataException
    {

        List<Object> newCollection = new ArrayList<Object>();
        boolean defaultToAll = false;
        Object valueObj;
        int minLength = textPrompt.getMinimumLength();
        int maxLength = textPrompt.getMaximumLength();
                for ( int i =0; i < defaultValues.length; i++ )  // for each default value
                {
                     valueObj =  defaultValues[i];
                     if (valueObj instanceof String )
                     {
                         String value = (String) valueObj;
                         // _BLANK_ matches in any case. It becomes MissingValues.get(0) only when
                         // missing values are allowed. Otherwise it stays a plain string and skips
                         // the length check.
                         if (value.equalsIgnoreCase("_BLANK_"))
                         {
                             if (allowMissingValues)
                                 valueObj = MissingValues.get(0);
                         }
                         else
                         {
                             validateStringLength( value, maxLength, minLength, false);
                         }
                     }
                     // A SpecialValues entry is kept in the list and ends the loop. Values after
                     // it are dropped, and the count limits below are not applied.
                     newCollection.add(valueObj);
                     // "_ALL_?"
                     if (valueObj instanceof SpecialValues)
                     {
                         defaultToAll = true;
                         break;
                     }
                }
                // With no default values nothing is set and minValueCount is not enforced, so
                // minValueCount 1 with an empty array raises no error.
                if ( newCollection.size()>0) // just a sanity check
                {
                    // A maxValueCount of -1 means no upper limit. minValueCount is compared as
                    // given, so 0 or below never fails.
                    int nValues = newCollection.size();

                    if ( !defaultToAll) // i.e  "_ALL_
                    {
                           // check prompt specifications
                           if ( ( nValues > maxValueCount) && (maxValueCount!=-1) )
                           {
                                 MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.TooManyDefaultValues.fmt.txt", maxValueCount);
                                throw new MetadataException(errorMsg);
                           }
                           if ( ( nValues < minValueCount) )
                           {
                                 MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.NeedMoreDefaultValues.fmt.txt", minValueCount);
                                throw new MetadataException(errorMsg);
                           }
                    }
                    textPrompt.setDefaultValue(newCollection);
                }
    }

    /*
     * Set the default values for a numeric prompt. 'MissingValues' of Dot are allowed.
     */
    private void setDefaultNumericPromptValues(     PromptDefinition definition,
                                                            Object[] defaultValues,
                                                            boolean allowMissingValues,
                                                            int maxValueCount, // -1 == unlimited
                                                            int minValueCount, // non negative == required
                                                            double maxValue, double minValue
                                                         ) throws MetadataException
    {
        List<Object> newCollection = new ArrayList<Object>(defaultValues.length);
        Object valueObj;
        boolean defaultToAll = false;
                int minDecimal=-1, maxDecimal=-1;
                boolean integerOnly = false;
                // IntegerDefinition forces whole numbers with no decimal limit, and
                // DoubleDefinition supplies the decimal limit. Any other definition gets neither,
                // so integerOnly stays false and maxDecimal stays -1.
                if ( definition instanceof  IntegerDefinition )
                {
                    IntegerDefinition intDefinition =  ( IntegerDefinition) definition;
                    integerOnly = true;
                }
                else if ( definition instanceof  DoubleDefinition  )
                {
                    DoubleDefinition dblDefinition =  ( DoubleDefinition) definition;
                    minDecimal = dblDefinition.getMinimumDecimalPlaces();
                    maxDecimal = dblDefinition.getMaximumDecimalPlaces();
                }

        for ( int i =0; i < defaultValues.length; i++ )  // for each default value
        {
            valueObj =  defaultValues[i];

            // Unlike the static numeric provider, every allowed missing value is kept as a
            // default, Dot included.
            if ( valueObj instanceof  MissingValues)
            {
                if ( !allowMissingValues)
                {
                    MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MissingNotSupported.fmt.txt", valueObj);
                    throw new MetadataException(errorMsg);
                }
            }
            else if ( valueObj instanceof Double)
            {
                Double dblValue = (Double) valueObj;
                validateNumber( dblValue, maxDecimal, integerOnly );
                double dbl = dblValue.doubleValue();
                if ( dbl > maxValue)
                {
                    MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.ValueTooBig.fmt.txt", dbl, maxValue);
                    throw new MetadataException(errorMsg);
                }
                if ( dbl < minValue)
                {
                    MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.ValueTooSmall.fmt.txt", dbl, minValue);
                    throw new MetadataException(errorMsg);
                }
                // Conversion happens after the range check and truncates toward zero, so -2.9
                // becomes -2.
                if ( integerOnly)
                    valueObj  = Integer.valueOf(dblValue.intValue());
            }
            // Entries that are neither missing values nor Double, such as SpecialValues, are added
            // without any check.
            newCollection.add(valueObj);
            // "_ALL_?"
            if (valueObj instanceof SpecialValues)
            {
                defaultToAll = true;
                break;
            }
        }
        // As with text prompts, an empty array sets nothing and skips the count limits.
        if ( newCollection.size()>0) // just a sanity check
        {
            int nValues = newCollection.size();
            if ( !defaultToAll) // i.e  "_ALL_
            {
              // check prompt specifications
              if ( ( nValues > maxValueCount) && ( maxValueCount!=-1 ) )
              {
                     MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.TooManyDefaultValues.fmt.txt", maxValueCount);
                     throw new MetadataException(errorMsg);
              }
              if ( ( nValues < minValueCount) )
              {
                     MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.NeedMoreDefaultValues.fmt.txt", minValueCount);
                    throw new MetadataException(errorMsg);
              }
            }
            definition.setDefaultValue( newCollection );
        }
    }



    /*
     * Set the default values for a date prompt. 'MissingValues' of Dot are allowed.
     */
   private void setDefaultDatePromptValues(     DateDefinition  dateDefinition,
                                                        Object[] defaultValues, // may container one of more:  SpecialValue.All, MissingValues.Dot, or actual values
                                                        boolean allowMissingValues,
                                                        int maxValueCount, // -1 == unlimited
                                                        int minValueCount, // non negative == required
                                                        DateTypes  dateType,
                                                        TimeZone   timezone

                                                    ) throws MetadataException
    {
        List<Object> newCollection = new ArrayList<Object>();
        Object valueObj;
        Date minValue = dateDefinition.getMinimum();
        Date maxValue = dateDefinition.getMaximum();

                for ( int i =0; i < defaultValues.length; i++ )  // for each default value
                {
                     valueObj =  defaultValues[i];
                     // Conversion comes first, so the missing-value test below sees the result of
                     // getDateObject instead of the raw entry.
                     valueObj = getDateObject( valueObj, dateType, timezone);
                     if (valueObj instanceof MissingValues)
                     {
                         if ( !allowMissingValues)
                         {
                             MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MissingNotSupported.fmt.txt", valueObj);
                             throw new MetadataException(errorMsg);
                         }
                     }
                     else if ( valueObj instanceof DatePeriod)
                    {
                        DatePeriod  dp = (DatePeriod) valueObj;
                        // Both bounds come from the definition. Because after and before are
                        // strict, a date equal to a bound is accepted.
                        if ( dp.after(maxValue))
                            {
                                 MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.ValueTooBig.fmt.txt", dp, maxValue);
                                 throw new MetadataException(errorMsg);
                        }
                        if ( dp.before(minValue))
                        {
                            MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.ValueTooSmall.fmt.txt", dp, minValue);
                            throw new MetadataException(errorMsg);
                        }
                    }
                     // Dates have no SpecialValues handling: every entry, including missing
                     // values, is counted against the limits below.
                     newCollection.add(valueObj);
                 }
                if ( newCollection.size()>0) // just a sanity check
                {
                        int nValues = newCollection.size();
                           // check prompt specifications
                           if ( ( nValues > maxValueCount) && (maxValueCount!=-1) )
                           {
                                 MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.TooManyDefaultValues.fmt.txt", maxValueCount);
                                throw new MetadataException(errorMsg);
                           }
                           if ( ( nValues < minValueCount) )
                           {
                                 MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.NeedMoreDefaultValues.fmt.txt", minValueCount);
                                throw new MetadataException(errorMsg);
                           }

                    dateDefinition.setDefaultValue(newCollection);
                }
    }

  /* Define the default value for an OLAPMemberNamePromptDefinition,
     checking the count of values against the allowed minimum and maximum. */
  private void setDefaultOlapMemberPromptValues(OLAPMemberNameDefinition df,
      Object[] defaultValues, boolean allowMissingValues, int maxValueCount, int minValueCount)
      throws MetadataException
  {
    List<Object>        newCollection = new ArrayList<Object>();

    // defaultValues must not be null.
    for ( int i=0; i < defaultValues.length; i++ )
    {
      Object valueObj = defaultValues[i];

      // Only String values are used; any other object is skipped without a warning.
      if ( valueObj instanceof String )
      {
        String value = (String)valueObj;

        // _BLANK_ matches in any case. When missing values are not allowed it is dropped silently
        // rather than reported.
        if ( value.equalsIgnoreCase("_BLANK_") )
        {
          if ( allowMissingValues )
          {
            valueObj = MissingValues.get(0);
            newCollection.add(valueObj);
          }
        }
        else
        {
          /*
           * defaultValue is specified as a string, and appears to be an MDX unique
           * member name. In theory it could be a LABEL but we will not interpret
           * it as such.
           */
          Member member = getOlapServerMember(value);

          // The first unknown name aborts the whole call, so no default is set from a partly valid
          // list.
          if ( member == null )
          {
            // Member was not found in the MDDB
                MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter(
                    "ProcInfoMaps.InvalidDefaultOlapMemberName.fmt.txt", value);
                throw new MetadataException(errorMsg);
          }

          OLAPMemberName memberName = new OLAPMemberName();
          memberName.setUniqueName(value);
          // The unique name is kept as given; the label comes from the server member, set for the
          // computational locale.
          memberName.setLabel(member.getLabel(), _computationalLocale);
          newCollection.add(memberName);

        }
      }
    } //end loop across values

    // If every value was dropped (an empty array, or only _BLANK_ with missing values disallowed),
    // neither count is checked and the existing default stays. For example, minValueCount 1 with
    // {"_BLANK_"} and allowMissingValues false raises no error.
    if ( newCollection.size() > 0)
    {
      // A maxValueCount of -1 turns off the upper bound: three values pass with -1 but fail with
      // 2. The minimum is checked only after the maximum passes.
      int nValues = newCollection.size();

      // Check the values against the (maximum) number of values allowed
      // and the minimum number required:
      if ( (nValues > maxValueCount) && (maxValueCount != -1) ) // -1 implies no maximum (collection)
      {
        // too many default values:
      MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter(
          "ProcInfoMaps.TooManyDefaultValues.fmt.txt", maxValueCount);
      throw new MetadataException(errorMsg);
      }
      else if ( nValues < minValueCount )
      {
        // not enough default values:
        MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter(
            "ProcInfoMaps.NeedMoreDefaultValues.fmt.txt", minValueCount);
        throw new MetadataException(errorMsg);
      }

      // it is OK, set default (collection) to the new values:
      df.setDefaultValue(newCollection);
    }
  }

  @SuppressWarnings("unchecked")
  private List getSASIdentityDrivenPrompts() throws Exception
  {
    // The cache is static, so prompt definitions fetched through the first caller's server are
    // reused by every instance afterwards.
    if( _SASIdentityPromptDefs == null ) {
      ServerInterface serverInt = null;
      List allServers = _session.getUserContext().getServers();
      // With no servers, serverInt stays null and is passed on as null.
      if(allServers.size() > 0)
        serverInt = (ServerInterface)allServers.get(0);
      LoggerFactoryInterface factory = new ServicesLogFactory();
      _SASIdentityPromptDefs =
        IQUeryUtil.getIdentityDrivenPrompts((MetadataServerInterface)serverInt,factory);
    }
    return _SASIdentityPromptDefs;
  }

  /*
   * Add a PropertyPrompt based on the corresponding key.
   */
  @SuppressWarnings("unchecked")
  private String addIdentityPropertiesBasedOnKey(String key, String imid) throws Exception
  {
    String warning = null;
    Map identityPromptsMap = null;

    // Existing identity prompts are mapped from their definition to their ID, so a definition
    // already in the map is reported with that ID instead of being added twice.
    List identityPromptList = _map.getIdentityDrivenPropertyPrompts();
    if ( identityPromptList.size() != 0)
    {
      identityPromptsMap = new HashMap();
      Iterator iter = identityPromptList.iterator();
      while (iter.hasNext())
      {
        Prompt prompt = (Prompt)iter.next();
        PromptDefinitionInterface pd = prompt.getPromptDefinition();
        identityPromptsMap.put(pd, prompt.getIntraModelID());
      }
    }
    List promptDefinitions = getSASIdentityDrivenPrompts();

    Iterator promptIter = promptDefinitions.iterator();
    while (promptIter.hasNext())
    {
      PromptDefinitionInterface pd = (PromptDefinitionInterface)promptIter.next();
      // A null key adds every identity-driven prompt; otherwise the prompt name is matched
      // ignoring case. A key that matches nothing adds nothing and returns null.
      if (key == null || pd.getPromptName().equalsIgnoreCase(key))
      {
        /*
         * If the identityPromptsMap is not empty, and it contains the prompt, then the prompt already exist.
         * Print the warning message and continue.
         */
        if(identityPromptsMap != null && identityPromptsMap.size() != 0 && identityPromptsMap.containsKey(pd))
        {
          MessageFormatter message2 =
              BaseIntegResourceBundle.getMessageFormatter(
                  "ProcInfoMaps.DupIdentityProperty.fmt.txt", pd.getPromptName(), (String)identityPromptsMap.get((Object)pd));
          String message = "%2z" + message2 + "%n";
          warning = (warning == null)? message : warning + message;
          continue;
        }
        Prompt newPrompt = _map.newPrompt();
        newPrompt.setPromptDefinition(pd);
        newPrompt.setLabel(pd.getPromptName());
        // Without imid, the prompt keeps whatever ID it already has, and that ID is what the note
        // below reports.
        if (imid != null)
        {
          // With a key, the first match is added under the given ID unchanged, and the method
          // returns without adding the new-property note.
          if (key != null)
          {
            // A single prompt: the given ID must be valid and is used as is.
            validateImid(imid);
            newPrompt.setIntraModelID(imid);
            _map.addBusinessItem(newPrompt);
            return warning;
          }
          // here, the id just needs to be unique:
          String imid2 = _map.generateIntraModelID(imid);
          newPrompt.setIntraModelID(imid2);

        }
        MessageFormatter messageFormatter =
            BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.NewIdentityProperty.fmt.txt",
                pd.getPromptName(), newPrompt.getIntraModelID());
        // Notes for new prompts carry a different prefix than the duplicate warnings; all are
        // concatenated into one string, each ending in %n.
        String message = "%3z" + messageFormatter + "%n";
        warning = (warning == null)? message : warning + message;
        _map.addBusinessItem(newPrompt);
      }
    }
    return warning;
  }

  /*
   * Delete a single business item. If cascadeDelete is false and
   * the item is in use, return a warning and keep the item;
   * otherwise remove it from its folder and from the map.
   */
  @SuppressWarnings("unchecked")
  private String deleteOneBItem(BusinessItem item, int objectType, boolean cascadeDelete) throws MetadataException
  {
    // Stays null when the item is removed. With cascadeDelete true the item is removed even when
    // others depend on it, and the dependents themselves are left as they are.
    String message = null;
    // See what basic business items depend on this:
    List<BusinessItem> dependentItems = _map.getObjectsBasedOn(item, BusinessItem.class);

    // Item is not to be deleted if it is used by any other item:
    if ( !cascadeDelete && dependentItems.size() > 0 )
    {
      MessageFormatter message2 = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.BMOinUse.fmt.txt", objectType, item.getIntraModelID() );
      message = "%2z" + message2 + "%n";
      return message;
    }

    // Delete the data item
    MapFolder folder = _map.getMapFolderContaining(item);
    // An item outside any folder is only removed from the map.
    if (folder != null )
    {
      folder.removeBusinessItem(item);
    }
    _map.removeBusinessItem(item);

    return message;
  }

  /*
   * Delete a single data source. If cascadeDelete is false and
   * the data source is in use, return a warning and keep it;
   * otherwise remove it from the map.
   */
  @SuppressWarnings("unchecked")
  private String deleteOneDataSource(DataSource ds, int objectType, boolean cascadeDelete) throws MetadataException
  {
    String message = null;
    // See what objects depend on this:

    List<BusinessModelObject> dependentObjects = new ArrayList<BusinessModelObject>();

    // Both business items and business rules count as users of a data source.
    dependentObjects.addAll(_map.getObjectsBasedOn(ds, BusinessItem.class));
    dependentObjects.addAll(_map.getObjectsBasedOn(ds, BusinessRule.class));

    // Data source is not to be deleted if it is used by any other object:
    if ( !cascadeDelete && dependentObjects.size() > 0 )
    {
    MessageFormatter message2 = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.BMOinUse.fmt.txt", objectType, ds.getIntraModelID() );
      message = "%2z" + message2 + "%n";
      return message;
    }

    // Delete the data source
    _map.removeDataSource(ds);

    return message;
  }

  /*
   * Given a list of IDs, return the quoted IDs that are not found in the map
   * or whose item is not of the given class; null if all are valid.
   */
  @SuppressWarnings("unchecked")
  private List validateIdentifiers(String[] idList, Class itemClass) throws MetadataException
  {
    // Stays null, not an empty list, when every ID is valid or idList is empty.
    List invalidIdList = null;

    for (int i = 0; i < idList.length; i++)
    {
      String identifier = idList[i];
      BusinessItem bItem = _map.getBusinessItemByID(identifier);

      // isInstance also accepts subclasses of itemClass. IDs are stored in quotes for use in a
      // message.
      if (bItem == null || !(itemClass.isInstance(bItem)))
      {
        if (invalidIdList == null)
          invalidIdList = new ArrayList();
        invalidIdList.add("\"" + identifier + "\"");
      }
    }
    return invalidIdList;
  }


  /*
   * Return the items of the given class in the folder whose label matches
   * the name (ignoring case); null if there are none.
   */
  @SuppressWarnings("unchecked")
  private List getSameNameItems(String name, Class itemClass, MapFolder mapFolder)
  {
    // Stays null rather than empty when no label matches.
    List result = null;
    List items = mapFolder.getItems(itemClass);
    Iterator iterator = items.iterator();

    while( iterator.hasNext() )
    {
      BusinessItem item = (BusinessItem)iterator.next();

      if( name.equalsIgnoreCase(item.getLabel())) {
        if( result == null )
          result = new ArrayList();
        result.add(item);
      }

    }
    return result;
  }

  /*
   * Warn if a map folder contains more than one
   * item of the same class (filter or data item)
   * with the same name.
   */

  @SuppressWarnings("unchecked")
  private String checkDuplicateName(
      String imid, String name, Class itemClass, MapFolder mapFolder)
  {
    String warning = null;
    List items = getSameNameItems(name, itemClass, mapFolder);

    // The item being checked is itself in the folder, so one match is normal and only more than
    // one is a duplicate.
    if (items != null && items.size() > 1) {
      String folderPath = mapFolder.getDisplayPath();
      // Any class other than FilterItem gets the data-item message.
      String msgId = (itemClass == FilterItem.class)?
          "ProcInfoMaps.DupFilterName.fmt.txt" :
          "ProcInfoMaps.DupDataItemName.fmt.txt";
      MessageFormatter messageFormatter =
          BaseIntegResourceBundle.getMessageFormatter(
              msgId, imid, name, folderPath );
      warning = "%2z" + messageFormatter + "%n";
    }
    return warning;
  }

  /**
   * Recursively walks the folder and its subfolders and appends a
   * warning for each duplicate name found.
   *
   * @param folder the folder to check
   * @param warnings the warnings collected so far, or null
   * @return the collected warnings, or null if there are none
   */
  @SuppressWarnings("unchecked")
  private StringBuffer checkDupNamesInFolders(MapFolder folder, StringBuffer warnings)
  {
    List subFolderList = folder.getSubfolders();

    Iterator iterator = subFolderList.iterator();
    while ( iterator.hasNext() )
    {
      MapFolder subFolder = (MapFolder)iterator.next();
      // Subfolders are walked before the folder itself, so warnings from deeper folders come first
      // in the buffer.
      warnings = checkDupNamesInFolders(subFolder, warnings);
    }

    warnings = getDupNamesInFolder(folder, warnings);

    return warnings;
  }

  @SuppressWarnings("unchecked")
  private StringBuffer getDupNamesInFolder(MapFolder folder, StringBuffer warnings)
  {
    // Map used to detect dup names in folder.
    Map itemMap = new HashMap();

    // Check folder for duplicate item or filter names:
    List itemsList = folder.getItems(RootDataItem.class);
    String folderPath = folder.getDisplayPath();

    Iterator iterator = itemsList.iterator();
    while ( iterator.hasNext() )
    {
      BusinessItem item = (BusinessItem)iterator.next();
      String name = item.getLabel();
      // put returns the previous value under the upper-cased key, so the first spelling is silent
      // and each later one warns: "Sales", "SALES" and "sales" give two warnings, carrying the IDs
      // of the second and third items.
      if (itemMap.put(name.toUpperCase(), name) != null)
      {
        // Another item in this folder has same name
        MessageFormatter messageFormatter =
            BaseIntegResourceBundle.getMessageFormatter(
                "ProcInfoMaps.DupDataItemName.fmt.txt", item.getIntraModelID(), name, folderPath );
        String message = "%2z" + messageFormatter + "%n";
        if ( warnings == null )
          warnings = new StringBuffer(message);
        else
          warnings.append(message);
      }
    }

    // Cleared between passes so data items and filters are checked separately; a data item and a
    // filter may share a name.
    itemMap.clear();

    itemsList = folder.getItems(FilterItem.class);

    iterator = itemsList.iterator();
    while ( iterator.hasNext() )
    {
      BusinessItem item = (BusinessItem)iterator.next();
      String name = item.getLabel();
      if ( itemMap.put(name.toUpperCase(), name) != null )
      {
        // Another filter in this folder has same name
        MessageFormatter messageFormatter =
            BaseIntegResourceBundle.getMessageFormatter(
                "ProcInfoMaps.DupFilterName.fmt.txt", item.getIntraModelID(), name, folderPath );
        String message = "%2z" + messageFormatter + "%n";
        if ( warnings == null )
          warnings = new StringBuffer(message);
        else
          warnings.append(message);
      }
    }

    itemMap.clear();

    List foldersList = folder.getSubfolders();

    // A single subfolder cannot clash with another, so the method returns early; zero subfolders
    // just run an empty loop.
    if (foldersList == null || foldersList.size()==1 )
      return warnings;

    iterator = foldersList.iterator();
    while ( iterator.hasNext() )
    {
      MapFolder subfolder = (MapFolder)iterator.next();
      String name = subfolder.getLabel();
      if (itemMap.put(name.toUpperCase(), name) != null)
      {
        // Another subfolder in this folder has same name
        MessageFormatter messageFormatter =
            BaseIntegResourceBundle.getMessageFormatter(
                "ProcInfoMaps.DupFolderName.fmt.txt", name, folderPath );
        String message = "%2z" + messageFormatter + "%n";
        if ( warnings == null )
          warnings = new StringBuffer(message);
        else
          warnings.append(message);
      }
    }

    return warnings;
    }

  /**
   * Built once per instance. Keys are upper-cased so a name in any case can be upper-cased and
   * mapped to its proper spelling: "countdistinct" becomes "COUNTDISTINCT", which maps to
   * "CountDistinct".
   */
  private void setAggFunctionsMap()
  {
    // If the map was already set, skip this.
    if (_AggFunctionsMap != null ) return;

    // Initialize to empty hash map:
    _AggFunctionsMap = new HashMap<String, String>();

    _AggFunctionsMap.put("Avg".toUpperCase(),     "Avg");
    _AggFunctionsMap.put("AvgDistinct".toUpperCase(),     "AvgDistinct");
    _AggFunctionsMap.put("Count".toUpperCase(),     "Count");
    _AggFunctionsMap.put("CountDistinct".toUpperCase(),     "CountDistinct");
    _AggFunctionsMap.put("CountPlusNMISS".toUpperCase(),     "CountPlusNMISS");
    _AggFunctionsMap.put("CountPlusNMISSDistinct".toUpperCase(),     "CountPlusNMISSDistinct");
    _AggFunctionsMap.put("CSS".toUpperCase(),     "CSS");
    _AggFunctionsMap.put("CSSDistinct".toUpperCase(),     "CSSDistinct");
    _AggFunctionsMap.put("CV".toUpperCase(),     "CV");
    _AggFunctionsMap.put("CVDistinct".toUpperCase(),     "CVDistinct");
    _AggFunctionsMap.put("Freq".toUpperCase(),     "Freq");
    _AggFunctionsMap.put("FreqDistinct".toUpperCase(),     "FreqDistinct");
    _AggFunctionsMap.put("InternalAggregation".toUpperCase(),     "InternalAggregation");
    _AggFunctionsMap.put("InternalAggregationAdditive".toUpperCase(),     "InternalAggregationAdditive");
    _AggFunctionsMap.put("Max".toUpperCase(),     "Max");
    _AggFunctionsMap.put("MaxDistinct".toUpperCase(),     "MaxDistinct");
    _AggFunctionsMap.put("Mean".toUpperCase(),     "Mean");
    _AggFunctionsMap.put("MeanDistinct".toUpperCase(),     "MeanDistinct");
    _AggFunctionsMap.put("Min".toUpperCase(),     "Min");
    _AggFunctionsMap.put("MinDistinct".toUpperCase(),     "MinDistinct");
    _AggFunctionsMap.put("N".toUpperCase(),     "N");
    _AggFunctionsMap.put("NDistinct".toUpperCase(),     "NDistinct");
    _AggFunctionsMap.put("NMISS".toUpperCase(),     "NMISS");
    _AggFunctionsMap.put("NMISSDistinct".toUpperCase(),     "NMISSDistinct");
    _AggFunctionsMap.put("PRT".toUpperCase(),     "PRT");
    _AggFunctionsMap.put("PRTDistinct".toUpperCase(),     "PRTDistinct");
    _AggFunctionsMap.put("Range".toUpperCase(),     "Range");
    _AggFunctionsMap.put("RangeDistinct".toUpperCase(),     "RangeDistinct");
    _AggFunctionsMap.put("STD".toUpperCase(),     "STD");
    _AggFunctionsMap.put("STDDistinct".toUpperCase(),     "STDDistinct");
    _AggFunctionsMap.put("STDERR".toUpperCase(),     "STDERR");
    _AggFunctionsMap.put("STDERRDistinct".toUpperCase(),     "STDERRDistinct");
    _AggFunctionsMap.put("Sum".toUpperCase(),     "Sum");
    _AggFunctionsMap.put("SumDistinct".toUpperCase(),     "SumDistinct");
    _AggFunctionsMap.put("T".toUpperCase(),     "T");
    _AggFunctionsMap.put("TDistinct".toUpperCase(),     "TDistinct");
    _AggFunctionsMap.put("USS".toUpperCase(),     "USS");
    _AggFunctionsMap.put("USSDistinct".toUpperCase(),     "USSDistinct");
    // The proper spelling stored here is "Var", matching "VarDistinct".
    _AggFunctionsMap.put("VAR".toUpperCase(),     "Var");
    _AggFunctionsMap.put("VarDistinct".toUpperCase(),     "VarDistinct");

  }

  private Object[] setMap(String mapName,
      String description,
      boolean[] booleanParms,
      int actionOnCustomProperties,
      String[] customProperties,
      String[] propertiesToDelete) throws Exception
  {
    // booleanParms needs at least five entries in this order.
    boolean initCap = booleanParms[0];
    boolean replaceUnderscores = booleanParms[1];
    boolean useLabels= booleanParms[2];
    boolean createTargetFolder = booleanParms[3];
    boolean noVerify= booleanParms[4];

    if ( description != null )
    {
      _map.setDescription(description);
    }
    MapFolder rootFolder = _map.getRootMapFolder();
    rootFolder.setLabel(mapName);

    // Set the internal AggregationFunctions Map.
    setAggFunctionsMap();

    // Set the internal Boolean options
    _options = new Properties();
    // _options is replaced on every call, so options from an earlier call do not carry over.
    setBooleanOptions(initCap, replaceUnderscores, useLabels, createTargetFolder,
        noVerify, _MLS_Id);

    // Slot 0 holds warnings or null, slot 1 the map, slot 2 "TABLE", "CUBE", or null when there is
    // no data source.
    Object[] retInfo = {null, null, null};

    // report any duplicate names found in the folders
    StringBuffer warnings = null;
    warnings = checkDupNamesInFolders(_map.getRootMapFolder(), warnings);
    retInfo[0] = (warnings == null)? null : warnings.toString();

    boolean emptyList = false;

    // Get the Entity object containing any list of properties:
    Entity entity = (Entity)_map.getExtendedAttributes();
    // A null entity means the map has no custom properties.
    emptyList = (entity == null);
    // The action is a bit set handled in the fixed order 1 (delete all), 8 (delete named), 2
    // (replace), 4 (add). With 9 (1 and 8), everything is deleted first, so the named delete then
    // finds nothing and only adds a warning.
    if ( !(emptyList) && ((actionOnCustomProperties & 1) == 1) )
    {
      // Delete all custom properties:
      _map.setExtendedAttributes(null);
      emptyList = true;
    }
    if ((actionOnCustomProperties & 8) == 8)
    {
      // Delete the named properties; warn if the map has none.
      if ( !(emptyList) )
      {
        deleteCustomAttributes(entity, propertiesToDelete);
      }
      else
      {
        MessageFormatter messageFormatter =
            BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.NoMapCustomAttributes.txt");
        String message = "%2z" + messageFormatter + "%n";
        retInfo[0] = (retInfo[0] == null)? message : retInfo[0] + message;
      }
    }
    if ((actionOnCustomProperties & 2) == 2)
    {// Replace the custom properties with a new set.
      Entity entityAttr = newEntity(customProperties);
      _map.setExtendedAttributes(entityAttr);
    }
    if ((actionOnCustomProperties & 4) == 4)
    {
      /* Add the entries in customProperties to any existing
       * properties. The returned entity may be new or preexisting.
       */
      Entity entity2 = addCustomAttributes(entity, customProperties);

      // setExtendedAttributes is called only when addCustomAttributes returns a different object
      // than the entity read before any delete or replace step.
      if (entity2 != entity )
        _map.setExtendedAttributes(entity2);

    } // end of section to set custom properties:

    retInfo[1] = _map;

    // Set table/cube kind if there is a data source:
    if (_hasDataSource)
    {
      if ( _isRelational )
        retInfo[2] = "TABLE";
      else
        retInfo[2] = "CUBE";
    }
    return retInfo;
  }

  private boolean isValidFormat( DataItem dataItem, String format,
      boolean isUserSpecifiedFormat)
  {
    // The item's own check comes first. The category check below needs the format attributes, so a
    // format whose attributes cannot be read is rejected.
    if (!dataItem.isValidFormat(format))
      return false;
    SASFormatAttributes formatAttr;
    try
    {
      formatAttr = SASFormatDescriptionUtil.getFormatAttributes(format);
    } catch (SASFormatException e)
    {
      // Format not valid if we can't get its attributes.
      return false;
    }
    SASFormatCategory formatCategory = formatAttr.getType();

    // Expression types 2 to 6 each allow certain format categories; any other type rejects
    // everything except user-defined formats.
    int exprType = dataItem.getExpressionType();
    // User-defined formats are accepted for any expression type.
    if(formatCategory == SASFormatCategory.USER_DEFINED_CATEGORY)
      return true;

    // Check that the format category matches the expression type:
    switch (exprType) {
    // Numeric only, unless the format is user-specified, which also allows date/time and currency
    // conversion.
    case 2:
      // A user-specified format may also be a date/time or
      // currency conversion format:
      if ( isUserSpecifiedFormat )
      {
        if ( !((formatCategory == SASFormatCategory.DATE_TIME_CATEGORY) ||
            (formatCategory == SASFormatCategory.NUMERIC_CATEGORY) ||
            (formatCategory == SASFormatCategory.CURRENCY_CONVERSION_CATEGORY)) )
        {
          return false;
        }
      }
      else if ( formatCategory != SASFormatCategory.NUMERIC_CATEGORY )
        return false;
      break;
    case 3:
      if ( formatCategory != SASFormatCategory.CHARACTER_CATEGORY )
        return false;
      break;
    // Date/time only, unless the format is user-specified, which also allows numeric and currency
    // conversion.
    case 4:
    case 5:
    case 6:
      if ( isUserSpecifiedFormat )
      {
        if ( !((formatCategory == SASFormatCategory.DATE_TIME_CATEGORY) ||
            (formatCategory == SASFormatCategory.NUMERIC_CATEGORY) ||
            (formatCategory == SASFormatCategory.CURRENCY_CONVERSION_CATEGORY)) )
        {
          return false;
        }
      }
      else if ( formatCategory != SASFormatCategory.DATE_TIME_CATEGORY )
        return false;
      break;
    default:
      return false;
    }
    return true;
  }

    /*
     ******************************
     * Private methods
     ******************************
     */

    // This method should be called to create explicit permissions on any
    // information map after it has been created.
    private boolean copyAllExplicitPermissions(MetadataInterface fromObject, MetadataInterface toObject) throws Exception {
        _infoLogger.info("In copyAllExplicitPermissions() method.");
        if (fromObject.equals(toObject)) {
            return false;
        }
        // Source and target in the same repository are left alone and nothing is cleared; only a
        // copy across repositories goes on.
        if (fromObject.getReposId().equalsIgnoreCase(toObject.getReposId())) {
            return false;
        }

        // The target's own entries are dropped before copying, so its controls end up as a copy of
        // the source's. The result stays true when this clearing changed something, even if the
        // source has no controls to copy.
        boolean bChanged = clearExplicitPermissions(toObject); // joma wrapper clearExplicit...

        Random aceRand = new Random();

        Object fromJomaObj = fromObject.getRepositoryEntity(); // (joma)WB
        if (!(fromJomaObj instanceof Root)) {
            throw new IllegalArgumentException();
        }
        Root fromRoot = (Root) fromJomaObj;
        Object toJomaObj = toObject.getRepositoryEntity(); // (joma)IMap
        if (!(toJomaObj instanceof Root)) {
            throw new IllegalArgumentException();
        }
        Root toRoot = (Root) toJomaObj;
        MdObjectStore jomaStore = (MdObjectStore)toRoot.getObjectStore();
        String repositoryID = toRoot.getRepositoryID();
        MdFactory factory = jomaStore.getFactory();

        List<Object> fromACList = AssociationListUtil.get(fromRoot.getAccessControls(true));
        int numFromAC = fromACList.size();
        if (numFromAC == 0) {
            return bChanged;
        }

        AssociationList toACList = toRoot.getAccessControls(true);
        int numToAC = toACList.size();
        // clearExplicitPermissions above removes only entries and templates, so any other kind of
        // access control left on the target ends the copy here with IllegalArgumentException.
        if (numToAC != 0) {
            throw new IllegalArgumentException();
        }

        boolean bCopied = false;
        Iterator fromACIter = fromACList.iterator();
        while (fromACIter.hasNext()) {
            Object ac = fromACIter.next();
            if (ac instanceof AccessControlEntry) {
                AccessControlEntry ace = (AccessControlEntry) ac;

                List<Object> idList = AssociationListUtil.get(ace.getIdentities(true));
                List<Object> permList = AssociationListUtil.get(ace.getPermissions(true));
                PermissionCondition permCond = null;
                List<Object> permCondList = AssociationListUtil.get(ace.getAssociatedConditions(true));
                // Only the first associated condition is carried over; any others on the source
                // entry are not copied.
                if (permCondList.size() > 0) {
                    permCond = (PermissionCondition) permCondList.get(0);
                }

                // An entry lacking identities or permissions is skipped and not recreated on the
                // target.
                if ((idList.size() != 0) && (permList.size() != 0)) {
                    // NOTE1: DO NOT COPY ACE TEMPLATE ASSOCIATIONS
                    // NOTE2: DO NOT COPY PERM FACTS
                    String suffix = Long.toHexString(aceRand.nextLong());

                    AccessControlEntry dupACE = (AccessControlEntry) factory.createComplexMetadataObject(
                            jomaStore,
                            "ProcINFOMAPS-" + suffix,
                            "AccessControlEntry",
                            repositoryID);
                    dupACE.setDesc("<-" + ace.getName() + "[" + ace.getDesc() + "]");

                    Iterator idIter = idList.iterator();
                    while (idIter.hasNext()) {
                        Identity id = (Identity) idIter.next();
                        dupACE.getIdentities().add(id);
                    }

                    Iterator permIter = permList.iterator();
                    while (permIter.hasNext()) {
                        Permission perm = (Permission) permIter.next();
                        dupACE.getPermissions().add(perm);
                    }

                    if (permCond != null) {
                        PermissionCondition dupPermCond = (PermissionCondition) factory.createComplexMetadataObject(
                                jomaStore,
                                "ProcINFOMAPS-" + suffix,
                                "PermissionCondition",
                                repositoryID);
                        dupPermCond.setDesc("<-" + permCond.getName() + "[" + permCond.getDesc() + "]");
                        dupPermCond.setText(permCond.getText());
                        dupACE.setAssociatedCondition(dupPermCond);
                    }
                    toACList.add(dupACE);
                    bCopied = true;
                }
            } else if (ac instanceof AccessControlTemplate) {
                 AccessControlTemplate act = (AccessControlTemplate)ac;
                 // Templates are linked to the target as they are, not duplicated, unlike entries,
                 // which get new objects.
                 toACList.add(act);
                 bCopied = true;
            }
        }
        if (bCopied) {
            // Changes are written to the repository once, after the loop, and only if something
            // was added.
            toRoot.updateMetadataAll();
            bChanged = true;
        }

        _infoLogger.info("on return from copyAllExplicitPermissions() method.");
        return bChanged;
    }

    // Removes all explicit access control entries and templates from the
    // given object.
    private boolean clearExplicitPermissions(MetadataInterface targetObj) throws Exception {
        _infoLogger.info("In clearExplicitPermissions() method.");

        Object jomaObj = targetObj.getRepositoryEntity(); // (joma) IMap
        if (!(jomaObj instanceof Root)) {
            throw new IllegalArgumentException();
        }
        Root root = (Root) jomaObj;

        AssociationList acList = root.getAccessControls(true);
        int numAC = acList.size();
        if (numAC == 0) {
            return false;
        }

        boolean bChanged = false;
        Iterator acIter = acList.iterator();
        while (acIter.hasNext()) {
            Object ac = acIter.next();
            if (ac instanceof AccessControlEntry) {
                AccessControlEntry ace = (AccessControlEntry) ac;
                // The entry is unlinked through the iterator so the walk is not disturbed, then
                // deleted.
                acIter.remove();
                ace.delete();
                bChanged = true;
            } else if (ac instanceof AccessControlTemplate) {
                // A template is only unlinked, not deleted, matching the copy, which links
                // templates rather than duplicating them.
                acIter.remove();
                bChanged = true;
           }
        }
        if (bChanged) {
            root.updateMetadataAll();
        }

        _infoLogger.info("On return from clearExplicitPermissions() method.");
        return bChanged;
    }

     private void setRequiredTables(List dsTableList, int actions) throws MetadataException {
        _infoLogger.info("In setRequiredTables() method.");


        RequiredDataSources requiredDS;
        List rdsList = _map.getObjects(false, RequiredDataSources.class);
        List dataSources = null;
        requiredDS = null;
        if (rdsList != null && rdsList.size() > 0) {
            // Only the last RequiredDataSources rule on the map is read and updated; earlier ones
            // are left as they are.
            requiredDS = (RequiredDataSources) rdsList.get(rdsList.size() - 1);
            dataSources = requiredDS.getDataSources();
        }
        dataSources = setRequiredTables(dataSources, dsTableList,
                actions);
        // A null result means no rule existed and nothing was appended, so nothing changes; an
        // empty list removes the rule.
        if (dataSources != null) {
            if (dataSources.size() == 0) {
                if (requiredDS != null)
                    _map.removeBusinessRule(requiredDS);
            } else {
                if (requiredDS == null)
                    requiredDS = _map.newRequiredDataSources();
                // The rule is added back even when it already existed.
                requiredDS.setDataSources(dataSources); // overwrites
                // previous
                _map.addBusinessRule(requiredDS);
            }
        }

        _infoLogger.info("On return from setRequiredTables() method.");
    }

    /**
     * Computes the new list of required data sources.
     * 
     * @param dataSources
     *            The current required data sources, or null.
     * @param dsTableList
     *            The tables to remove or append.
     * @param action
     *            8 removes the tables, 4 appends them; any other value keeps
     *            the current list.
     * @return the resulting list of required data sources.
     */
        private List setRequiredTables(List dataSources, List dsTableList, int action) throws MetadataException {

        if (action == 8) {
            // remove tables from required list
            if (dataSources != null && dataSources.size() > 0)
               dataSources.removeAll(dsTableList);
            // what is left in dataSources is to be REPLACED
        } else if (action == 4) {
            // append to required list
            if ((dataSources != null) && (dataSources.size() > 0)) {
                if (dsTableList.size() > 0) {
                     Iterator it = dsTableList.iterator();
                     while (it.hasNext()) {
                         Object obj = it.next();
                         // Tables already listed are skipped, so [A,B] plus [B,C] gives [A,B,C].
                         if (!dataSources.contains(obj)) {
                             dataSources.add(obj);
                         }
                     }
                }
            } else {
                // With no current list the given list itself is returned, not a copy, so later
                // changes to one show in the other.
                dataSources = dsTableList;
            }
        }
        return dataSources;
    }

    private void setDrillThrough(int drillThroughOpt) throws MetadataException {

        boolean allowDrillThrough = (drillThroughOpt != 2);
        // _drillThrough starts true, so a request to allow drill-through does nothing until a
        // disable has been recorded; only a change of state touches the map.
        if (allowDrillThrough != _drillThrough) {
            List<DrillThroughToDetail> drillThroughRules;
            // Get all drill-through business rules from map
            drillThroughRules = _map.getResources(DrillThroughToDetail.class);
            DrillThroughToDetail drillThrough;
            // Only 2 disables; every other option value allows drill-through.
            if (drillThroughOpt == 2) {
                // Disable drillthrough ==> delete all drill through rules we find
                for (BusinessRule rule : drillThroughRules) {
                    drillThrough = (DrillThroughToDetail) rule;
                    _map.removeBusinessRule(drillThrough);
                }
            } else { // always enable drill through
                if ((drillThroughRules == null)
                        || (drillThroughRules.size() == 0)) {
                     // Add one if not already there
                     if (_cube.isDrillThroughEnabled()) {
                         BusinessRule rule = _map.newDrillThroughToDetail();
                         _map.addBusinessRule(rule);
                     }
                } else {
                   // Enable existing rule
                    drillThrough = drillThroughRules.get(0);
                    // Only the first existing rule is switched on; the others keep their setting.
                    drillThrough.setIsDrillThroughAllowed(true);
                 }
            }
            _drillThrough = allowDrillThrough;
        }
    }


    private void setBooleanOptions(boolean initCap, boolean replaceUnderscores, boolean useLabels, boolean createTargetFolder, boolean noVerify,
            boolean MLS_Id) {
        // Flags go into the options as the strings "1" and "0"; createTargetFolder and noVerify
        // are kept in fields instead.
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
        
        _createTargetFolder = createTargetFolder;
        _noVerify = noVerify;
    }

    private String getMapAbsolutePathName(BriefInformationMap briefMap) throws Exception {
        // No map yields null rather than an exception.
        if (briefMap == null) {
            return null;
        }
        PathUrl url = briefMap.getPathUrl();
        String absoluteName = url.getAbsolutePath();
        return absoluteName;
    }

    /**
     * Private method to handle the localized prop file.
     * 
     * @param locale
     * @param parentDir
     * @param baseName
     * @return the properties loaded from the first readable file.
     * @throws MetadataException
     */
    private SectionedPropertyMap loadLocalizedProperties(Locale locale, File parentDir, String baseName) throws MetadataException {
        _infoLogger.info("In loadLocalizedProperties method.");
        List propFiles = new ArrayList();
        File propFile;
        String propFilename;
        // Candidates are tried from most to least specific, e.g. base "sales" with locale fr_CA
        // gives sales_fr_CA.locprop, then sales_fr.locprop. The plain sales.locprop is tried only
        // for a locale without a language.
        if (locale.getLanguage().length() > 0) {
            // look for the most specific file, the one with the locale
            // in the name
            if (locale.getCountry().length() > 0) {
                String propFilename1 = baseName + "_" + locale.getLanguage() + "_" + locale.getCountry() + ".locprop";
                File propFile1 = new File(parentDir, propFilename1);
                propFiles.add(propFile1);
            }
            // add less specific language file
            propFilename = baseName + "_" + locale.getLanguage() + ".locprop";
            File propFile1 = new File(parentDir, propFilename);
            propFiles.add(propFile1);
        } else {
            // we are using the default locale, get base prop file
            propFilename = baseName + ".locprop";
            propFile = new File(parentDir, propFilename);
            propFiles.add(propFile);
        }
        Reader rdr = null;
        SectionedPropertyMap localizedPropertyMap = null;
        for (Iterator iter = propFiles.iterator(); iter.hasNext();) {
            propFile = (File) iter.next();
            try {
                // Any failure to open or parse moves on to the next candidate. Files are read as
                // US-ASCII, the charset the writer uses.
                rdr = new InputStreamReader(new FileInputStream(propFile), Charset.forName("US-ASCII"));
                localizedPropertyMap = new SectionedPropertyMap();
                localizedPropertyMap.load(rdr);
                rdr.close();
                break;
            } catch (Exception e) {
                // keep going through files
                localizedPropertyMap = null;
                if (rdr != null) {
                    try {
                        rdr.close();
                    } catch (Exception ce) {
                        // nothing more to release
                    }
                    rdr = null;
                }
            }
        }
        // The error names propFilename, which is the last candidate tried, not the most specific
        // one.
        if (localizedPropertyMap == null) {
            // unable to find an appropriate import file, throw an exception
            MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.NoImportFile.fmt.txt", propFilename,
                    parentDir.getAbsolutePath());
            throw new MetadataException(message);
        }
        _infoLogger.info("On return from loadLocalizedProperties method.");
        return localizedPropertyMap;
    }

    private File getLocPropFile(String locPropFileName, boolean toExport) {

        /** Check to see if the *.locProp is appended into the file name? */
        StringBuilder sb = new StringBuilder();

        sb.append(locPropFileName);

        // Only an all-lower or all-upper ".locprop" counts as the extension, so "out.LocProp"
        // becomes "out.LocProp.locprop".
        if (!(locPropFileName.endsWith(".locprop") || locPropFileName.endsWith(".locprop".toUpperCase()))) {
            sb.append(".locprop");
        }

        return new File(sb.toString()).getAbsoluteFile();
    }

    private void checkStringArraySize(String[] array, int expectedSize) throws MetadataException {
        // Only a shorter array is an error; extra elements are accepted.
        if (array.length < expectedSize) {
            MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.IncorrectArraySize.fmt.txt",
                    "String", expectedSize, array.length);
            throw new MetadataException(errorMsg);
        }
    }

    private void checkIntArraySize(int[] array, int expectedSize) throws MetadataException {
        if (array.length < expectedSize) {
            MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.IncorrectArraySize.fmt.txt", "int", expectedSize, array.length);
            throw new MetadataException(errorMsg);
        }
    }

    private void checkObjectArraySize(Object[] array, int expectedSize) throws MetadataException {
        if (array.length < expectedSize) {
            MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.IncorrectArraySize.fmt.txt",
                    "Object", expectedSize, array.length);
            throw new MetadataException(errorMsg);
        }
    }

    private void checkBooleanArraySize(boolean[] array, int expectedSize) throws MetadataException {
        if (array.length < expectedSize) {
            MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.IncorrectArraySize.fmt.txt", "boolean", expectedSize, array.length);
            throw new MetadataException(errorMsg);
        }
    }

    private void writeToLocPropFile(SectionedPropertyList sections, String locPropFileName) throws Exception {
        File locPropFile = getLocPropFile(locPropFileName, true);
        OutputStream os = new FileOutputStream(locPropFile);
        // US-ASCII, matching the charset used when these files are loaded.
        sections.save(os, Charset.forName("US-ASCII"));
        os.close();
    }

    private String percentSignHandling(String s) {
        /**
         * iMap must also double each % that appears in any message (i.e.
         * META.VALUE) that it writes to the SAS log. The APIs use the standard
         * printf rules to format severity and error text that it writes to the
         * SAS log. Therefore, a % char is a special char meaning that a format
         * specifier follows, so we must store %% in the log so it shows a
         * single % char.
         */
        char percentSign = '%';
        // Each % becomes %%, e.g. "50% off" gives "50%% off" and "%%" gives "%%%%".
        int index = s.indexOf(percentSign, 0);

        if (index == -1) {
            return s;
        }

        StringBuffer printableString = new StringBuffer();
        int beginIndex = 0;

        while (index > -1 && index < s.length()) {
            // Steps past the % so the substring includes it; the second one is appended right
            // after.
            index++;
            printableString.append(s.substring(beginIndex, index));
            printableString.append(percentSign);
            beginIndex = index;
            index = s.indexOf(percentSign, beginIndex);
        }

        printableString.append(s.substring(beginIndex));
        return printableString.toString();
    }

    /**
     * This function takes in the new locale for the map and sets it as the
     * target of the map (any translation later on gets converted to this
     * locale). NULL keeps the current computational locale.
     * 
     * @param newLocale
     * @return the previous computational locale; when none was set, the
     *         session's default computational locale.
     */
    private Locale setComputationalLocale(Locale newLocale) {
        // Read through the getter, so with nothing set the session default comes back and is then
        // stored below, pinning it.
        Locale oldLocale = getComputationalLocale();
        if (newLocale == null) {
            newLocale = oldLocale;
        }
        _computationalLocale = newLocale;
        // References are compared, not values, so an equal but distinct Locale object is still
        // passed on to the map.
        if ((_map != null) && (oldLocale != newLocale)) {
            _map.setComputationalLocale(newLocale);
        }
        return oldLocale;
    }

    private Locale getComputationalLocale() {
        if (_computationalLocale == null) {
            // Not cached; each call asks the session again until a locale is set.
            return LocaleUtilities.getDefaultComputationalLocale(_session);
        }
        return _computationalLocale;
    }

    /**
     * Sets the session viewer locale from a SAS locale string and returns the
     * previous viewer locale.
     * 
     * @param sasLocale
     *            A valid SAS locale string
     * @return the previous viewer locale as Java object
     * @exception MetadataException
     *                when the locale string cannot be converted
     */

    public Locale setViewerLocale(String sasLocale) throws MetadataException {
        Locale javaLocale = IOMServerUtils.ConvertSASLocaleToJavaLocale(sasLocale);
        /**
         * Set the viewer locale
         */
        Locale oldLocale = LocaleUtilities.SetDefaultViewerLocale(_session, javaLocale);
        return oldLocale;
    }

    private void validateStringLength(String value, int maxLength, int minLength, boolean defaultValue)
            throws MetadataException {
        // A limit of zero or less switches that bound off; e.g. a max of 8 rejects "abcdefghi",
        // and a min of 0 allows "".
        if ((maxLength > 0) && (value.length() > maxLength) || ((minLength > 0) && (value.length() < minLength))) {
            String msgId = defaultValue ? "ProcInfoMaps.InvalidLengthOfDefaultValue.fmt.txt" : 
                "ProcInfoMaps.InvalidLengthOfValue.fmt.txt";
            MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter(msgId, value);
            throw new MetadataException(errorMsg);
        }
    }

    /**
     * Validates the minimum and maximum value counts and sets them on the
     * prompt definition.
     * 
     * @param definition
     * @param maxValueCount
     *            -1 means unlimited
     * @param minValueCount
     * @param promptControllerType
     *            the selection type; only 2 and 3 allow more than one value.
     * @param promptType
     *            1 text, 2 integer, 3 double, 4 OLAP member name
     * @param defaultValues
     * @param defaultToAll
     * @throws MetadataException
     */
    private void seMinMaxCount(PromptDefinition definition, int maxValueCount, int minValueCount,
            int promptControllerType, int promptType, Object[] defaultValues,
            boolean defaultToAll) throws MetadataException {

        // Only controller types 2 and 3 accept several values. For the others any count above 1 is
        // an error, and both counts become 1, so 0 or -1 are taken as 1.
        if ((promptControllerType != 2)
                && (promptControllerType != 3)) {
            if (maxValueCount > 1 || minValueCount > 1) {
                MessageFormatter errorMsg = BaseIntegResourceBundle
                        .getMessageFormatter("ProcInfoMaps.MinMaxValueNotApply.txt");
                throw new MetadataException(errorMsg);
            } else {
                maxValueCount = 1;
                minValueCount = 1;
            }
        } else {
            // E.g. type 2 with max -1 and min 0 gives min 1 and max Integer.MAX_VALUE; a max of 0
            // or 1 is rejected, as is any max below min.
            minValueCount = minValueCount > 1 ? minValueCount : 1;
            maxValueCount = (maxValueCount > 1) ? maxValueCount : ((maxValueCount == -1) ? Integer.MAX_VALUE
                            : maxValueCount); // -1:means unlimited
            if (maxValueCount < 2 || maxValueCount < minValueCount) {
                MessageFormatter errorMsg = BaseIntegResourceBundle
                        .getMessageFormatter("ProcInfoMaps.InvalidMaxValueCount.fmt.txt", maxValueCount);
                throw new MetadataException(errorMsg);
            }
        }
        if (maxValueCount != -1) {
            // max != unlimited, valid max Vs min ?
            if (maxValueCount < minValueCount) {
                MessageFormatter errorMsg = BaseIntegResourceBundle
                        .getMessageFormatter("ProcInfoMaps.InvalidMinMaxValueCount.txt");
                // the maximum number is less than the minimum number of value
                // count
                throw new MetadataException(errorMsg);
            }
        }
        // promptType must match the definition's class or the cast fails; values outside 1 to 4
        // set nothing.
        switch (promptType) {
        case 1: {
            TextDefinition textDefinition = (TextDefinition) definition;
            textDefinition.setMinimumValueCount(minValueCount);
            if (maxValueCount != -1) {
                textDefinition.setMaximumValueCount(maxValueCount);
            }
            break;
        }
        case 2: {
            IntegerDefinition integerDefinition = (IntegerDefinition) definition;
            integerDefinition.setMinimumValueCount(minValueCount);
            if (maxValueCount != -1) {
                integerDefinition.setMaximumValueCount(maxValueCount);
            }
            break;
        }
        case 3: {
            DoubleDefinition dblDefinition = (DoubleDefinition) definition;
            dblDefinition.setMinimumValueCount(minValueCount);
            if (maxValueCount != -1) {
                dblDefinition.setMaximumValueCount(maxValueCount);
            }
            break;
        }
        case 4: {
            OLAPMemberNameDefinition olapMemberNameDefinition = (OLAPMemberNameDefinition) definition;
            olapMemberNameDefinition.setMinimumValueCount(minValueCount);
            if (maxValueCount != -1) {
                olapMemberNameDefinition.setMaximumValueCount(maxValueCount);
            }
            break;
        }
        }
    }

    private void validateNumber(Double doubleObj, int maxDecimal, boolean integerOnly) throws MetadataException {
        double dblValue = doubleObj.doubleValue();
        if (integerOnly) {
            // The tolerance is one-sided: 3.00000000001 passes as an integer, but 2.99999999999
            // does not, since its floor is 2.
            boolean isInteger = (Math.abs(dblValue - Math.floor(dblValue)) < 0.0000000001);
            if (!isInteger || Double.isInfinite(dblValue)) {
                MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.InvalidInteger.fmt.txt", doubleObj);
                throw new MetadataException(errorMsg);
            }
        } else {
            // Scale comes from Double.toString, so 1.25 has scale 2 and fails a max of 1, and 1.0
            // has scale 1 and fails a max of 0. NaN or infinity make valueOf throw
            // NumberFormatException.
            BigDecimal big = BigDecimal.valueOf(doubleObj);
            int scale = big.scale();
            // A maxDecimal of -1 means no limit on decimals.
            if (scale > maxDecimal && maxDecimal != -1) {
                MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter(
                        "ProcInfoMaps.ValueExceedsMaxDecimals.fmt.txt", dblValue, maxDecimal);
                throw new MetadataException(errorMsg);
            }
        }
    }

    private String getRelativePath(String mapPath) {
        mapPath = mapPath.trim();
        if ((mapPath.toUpperCase()).startsWith("SBIP://")) {
             int relPathIndex = mapPath.indexOf("/", "SBIP://".length());
             // no path after the repository name means the repository root
             mapPath = relPathIndex != -1 ? mapPath.substring(relPathIndex) : ""; //relative to iquery custom repos
        }
        // Only one trailing slash is removed.
        int index = mapPath.lastIndexOf("/"); //remove trailing delimiter
        if (((index != -1) && (index == (mapPath.length() - 1)))) {
           mapPath = mapPath.substring(0, index);
        }
        if (mapPath.length() == 0) {  // boundary case
            mapPath = "/";
        } else if (mapPath.charAt(0) != '/') {
            mapPath = "/" + mapPath; // insert leading delimiter
        }
        // With a custom repository set, its name is put in front, e.g. _customRepos followed by
        // "/Reports".
        if (_customRepos != null) {
            mapPath = _customRepos.concat(mapPath);
        }
        return mapPath;
    }

    public SessionContextInterface getSessionContext() {
        return _session;
    }

  // end ProcInfoMaps.java
}

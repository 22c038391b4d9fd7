package com.ralnoro.iquery.metadata.serverprop;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.IQueryServicesIllegalArgumentException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParseError;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParsedNode;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParsedNodeUtil;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParserUtil;
import com.ralnoro.iquery.metadata.expr.iqtextparser.TokenError;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatCategory;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatDescription;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatDescriptions;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatDescriptionsFactory;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatException;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.iquery.util.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * ServerProperties objects contain server-specific information.
 */
@SASScope("ALL")
@SubjectToChange
public class ServerProperties {
	/**
	 * Compared ignoring case in validateByRules.
	 */
	@SASScope
	public final static String VALIDATE_RULE_NO_SQUARE_BRACKETS = "Rule_NoSquareBrackets";

	/**
	 * Used both to split rule lists and as the default parameter separator.
	 */
	private static final String COMMA_SEPARATOR = ",";

	/**
	 * Held weakly so the parsed list can be reclaimed when no caller holds it. The next
	 * readServerProperties call then parses the resource again. Access is guarded by the
	 * synchronized readServerProperties.
	 */
	private static WeakReference <List <ServerProperties>>serverPropRef;

	/**
	 * Keyed by nameId and shared by all ServerProperties.
	 */
	private static final Map<String, Function> internalFunctions;	//where key is the function nameId and value is the definition.

    private final String _name;//the name of server. This value corresponds to "name" attribute in the .xml file
    private final String _id;//the id of server. This value corresponds to "nameId" attribute in the .xml file
    private final String _description;
    private final String _baseServerProperties;

    private final List<Operator> _operatorDefinitions;
    private final List<Function> _functionDefinitions;
    // server attribute values keyed by attribute name
    private final Map <String, String> _serverAttributes;
    /*
     * The map is organized by ConnectionType.
     * The map's key is the Server Attribute name.
     * The map's value is the String value.
     */
    private final Map <ConnectionType, Map<String, String>> _connectionTypeSpecificAttributeMaps;
    // caches to improve performance of getFunctions, getFunctionByID, and getOperators.
    private final Map <Category, ArrayList<Function>> _fctnByCat;
    /**
     * Keyed by operator category and also searched by getFunctions(Category).
     */
    private final Map <Category, ArrayList<Operator>> _opsByCat;
    /**
     * Holds operators and functions from the XML and any base, but no internal functions.
     */
    private final Map <String, Function> _fctnById;
    // server identification element of a service
    private final ServerIdentification _serverIdentification;
    /**
     * Lazily filled by getAggregationFunctions and kept sorted by label.
     */
    private List<Function> _numericAggregateFunctions;
    private List<Function> _charAggregateFunctions;

    private static final Logger _logger = LogManager.getLogger(ServerProperties.class);//Logger for ServerProperties


    private static final String SERVER_PROPERTIES_RESOURCE = "IQServerProperties.xml";

    // tag and attribute constants
    private static final String ATTR_NAME = "name";
    private static final String ATTR_NAME_ID = "nameId";
    private static final String ATTR_DESCRIPTION = "description";
    private static final String ATTR_BASE = "baseServerProperties";
    private static final String ATTR_VISUAL_PROP_FILE = "visualPropertiesFile";
    private static final String ATTR_CONNECTION_TYPE = "connectionType";
    private static final String TAG_OPERATOR = "Operator";
    private static final String TAG_FUNCTION = "Function";
    private static final String TAG_SERVER_ATTRS = "ServerAttributes";
    private static final String TAG_SERVER_IDS = "MatchingServerIdentification";
    private static final String TAG_SERVER_PROP_LIST = "ServerPropertiesList";
    private static final String TAG_SERVER_PROPERTIES = "ServerProperties";
    private static final String TAG_PARAMETER_TYPE_LIST = "ParmTypeList";
    private static final String TAG_CATEGORY_GROUP = "CategoryGroup";
    private static final String TAG_CONNECTION_TYPE_SPECIFIC_SERVER_ATTRS = "ServerConnectionTypeSpecificAttributes";

    private static final String ATTR_CLASS_IDENTIFIER = "classIdentifier";
    private static final String ATTR_VERSION = "version";
    private static final String TAG_SIGNATURE = "Signature";
    private static final String ATTR_TYPE = "type";
    private static final String ATTR_CANPARENWRAP = "canParenWrap";
    private static final String ATTR_RETURN_TYPE = "returnType";
    private static final String ATTR_SYNTAX_TOKEN = "syntaxToken";
    private static final String ATTR_SYNTAX_TEMPLATE = "syntaxTemplate";
    private static final String ATTR_PRECEDENCE = "precedence";
    private static final String DOT = ".";
    private static final String ATTR_CATEGORY = "category";
    private static final String ATTR_DISTINCT = "distinct";
    private static final String ATTR_VALUE = "value";
    private static final String ATTR_ENUMERATION_LIST = "enumList";
    private static final String ATTR_IS_VARYING = "isVarying";
    private static final String ATTR_SEPARATOR = "separator";
    private static final String ATTR_INDEPENDENT_EVAL = "independentEval";

    /**
     * Builds the internal aggregation functions that lookups by id find before any server-defined
     * function. Both share one signature list.
     */
    static
    {
    	internalFunctions = new HashMap<String, Function>();
    	/*
    	 * Some Functions should not appear/added in server properties
    	 * but should be added programmatically.
    	 */
    	List <FunctionSignature> tmp = new ArrayList <FunctionSignature>();
        // Each signature takes one parameter and returns that same type, passing the argument
        // through unchanged.
        String sig = "{0}";
        //parameter types

        _addSignature(tmp, ParameterType.PARM_BITSTRING, sig);
        _addSignature(tmp, ParameterType.PARM_CHAR, sig);
        _addSignature(tmp, ParameterType.PARM_DATE, sig);
        _addSignature(tmp, ParameterType.PARM_NUMERIC, sig);
        _addSignature(tmp, ParameterType.PARM_TIME, sig);
        _addSignature(tmp, ParameterType.PARM_TIMESTAMP, sig);
        _addSignature(tmp, ParameterType.PARM_INTERVAL_YM, sig);
        _addSignature(tmp, ParameterType.PARM_TIMESTAMP, sig);
        _addSignature(tmp, ParameterType.PARM_INTERVAL_DT, sig);
        _addSignature(tmp, ParameterType.PARM_UNQUOTED_CHAR, sig);


       // Server id used for the internal functions.
       String id = "InternalFunction";


       Function f1 = new Function(id, FunctionNameID.INTERNAL_AGGREGATION.getID(),
                     "", false, Category.CAT_AGGREGATE, tmp, IQMetadataResourceBundle.defaultBundle, false);
       Function f2 = new Function(id, FunctionNameID.INTERNAL_AGGREGATION_ADDITIVE.getID(),
                     "", false, Category.CAT_AGGREGATE, tmp, IQMetadataResourceBundle.defaultBundle, false);
       internalFunctions.put(f1.getNameID(), f1);
       internalFunctions.put(f2.getNameID(), f2);
    }

    /**
     * Private constructor for ServerProperties objects.
     */
    private ServerProperties(String name, String id, String description, String base,
            List<Operator> op, List<Function> fct, Map<String, String> prop,
            Map <Category, ArrayList<Function>> fctnByCat,
            Map <Category, ArrayList<Operator>> opsByCat,
            Map <String, Function> fctnById,
            Map <ConnectionType, Map<String, String>> connSpecificMaps,
            ServerIdentification si)
    {
        this._name = name;
        this._id = id;
        this._description = description;
        this._baseServerProperties = base;
        this._operatorDefinitions = op;
        this._functionDefinitions = fct;
        this._serverAttributes = prop;
        this._fctnByCat = fctnByCat;
        this._opsByCat = opsByCat;
        this._fctnById = fctnById;
        this._connectionTypeSpecificAttributeMaps = 	connSpecificMaps;
        this._serverIdentification = si;
        // Checked after assignment, so a ServerProperties element without a
        // MatchingServerIdentification child, or with an empty nameId, makes the whole file read
        // fail. Name, description and the attribute maps are not checked.
        if ((id == null) || (id.length() == 0) || (op == null) ||
        		(fct == null) || (si == null))
        {
            throw new IQueryServicesIllegalArgumentException(IQMetadataResourceBundle.getMessageFormatter("ServerProperties.NotFullyDefined.txt"));
        }
    }


    /**
     * Add a one-parameter signature of the given ParameterType to the list.
     *
     * @param tmp the list receiving the signature
     * @param pt the parameter and return type
     * @param sig the syntax template
     */
   private static void _addSignature(List <FunctionSignature> tmp,
    		ParameterType pt, String sig) {
	   final boolean isVarying = false;
	   final String separator = null;
	   ArrayList <ExpressionInterface> enumList = null;
	   Parameter p1 = new Parameter(pt, isVarying, separator, enumList);
       // Arrays.asList gives a fixed-size list.
       List <Parameter> l = Arrays.asList(p1);
       boolean canParenWrap = true;
       FunctionSignature s1 = new FunctionSignature(sig, canParenWrap, pt, l);
	   tmp.add(s1);
   }

    @SASScope
    public boolean isPropertiesFor(SoftwareServer softwareService)
    		throws MetadataException
    {
    	return _serverIdentification.isPropertiesFor(softwareService);
    }


    /**
     * To get the operators.
     *
     * @return List the Operators.
     */
    @SASScope("ALL")
    @SubjectToChange
    public List<Operator> getOperators()
    {
        // Returns the stored list itself, not a copy.
        return _operatorDefinitions;
    }

    /**
     * To get the Functions.
     *
     * @return List the functions.
     */
    @SASScope("ALL")
    @SubjectToChange
    public List<Function> getFunctions()
    {
        // Returns the stored list itself, not a copy. merge reads it when building derived
        // properties.
        return _functionDefinitions;
    }

    /**
     * @return a copy of the server attributes
     */
    @SASScope("ALL")
    @SubjectToChange
    public Map<String, String> getServerAttributes()
    {
        // A copy, so merge and other callers cannot change this object's attributes.
        return new HashMap<String, String>(_serverAttributes);
    }

    /**
     * Return the String for a ServerAttribute.
     *
     * @param serverAttr ServerAttribute
     * @return The String for the ServerAttribute.
     */
    @SASScope("ALL")
    @SubjectToChange
    public String getServerAttributeValue(ServerAttribute serverAttr)
    {
        Object result = null;
        if (serverAttr != null) {
            result = _serverAttributes.get(serverAttr.getID());
        }
        // Null when the argument is null or the attribute is absent.
        return (String)result;
    }

    /**
     * Get the ServerConnectionTypeSpecific value for a ServerAttribute and a
     * ConnectionType.
     *
     * @param type ConnectionType
     * @param serverAttr ServerAttribute
     * @return String the value of the ServerAttribute
     */
    @SASScope("ALL")
    @SubjectToChange
    public String getServerAttributeValue(ConnectionType type, ServerAttribute serverAttr)
    {
        String result = null;

        // Null if either argument is null or no map exists for the connection type.
        if ((type != null) && (serverAttr != null)) {
            Map <String, String> map = _connectionTypeSpecificAttributeMaps.get(type);
            if (map != null) {
                result = map.get(serverAttr.getID());
            }
        }
        return result;
    }

    @SASScope
    public ServerIdentification getServerIdentification()
    {
    	return _serverIdentification;
    }

    /**
     * Get the Name.
     *
     * @return String the Name.
     */
    @SASScope("ALL")
    @SubjectToChange
    public String getName()
    {
        return _name;
    }

    /**
     * Get the Description.
     *
     * @return String the Description.
     */
    @SASScope("ALL")
    @SubjectToChange
    public String getDescription()
    {
        return _description;
    }

    @SASScope
    public String getID()
    {
    	return _id;
    }

    @SASScope("ALL")
    @SubjectToChange
    /**
     * Get Functions for a given Category.
     *
     * @param category the category of the function.
     *
     * @return List Functions for the given Category.
     */
    public List<Function> getFunctions(Category category)
    {
        // Includes operators as well as functions, and recurses into child categories. The
        // category must be non-null.
        List<Function> results = new ArrayList<Function>();
        getFunctions(category, _fctnByCat, results);
        getFunctions(category, _opsByCat, results);
        if (results.isEmpty() && _logger.isDebugEnabled()) {
           _logger.debug(IQMetadataResourceBundle.getMessageString("ServerProperties.NoFunctions.fmt.txt",
                                                                   category.getLabel()));
        }
        return results;
    }

   /**
    * Return a list of functions with signatures that only involves
    * one parameter with type passed in.
    *
    * @param category The category of the functions
    * @param type The type of the function parameter
    *
    * @return the functions matching the criteria. If no matching functions
    *         were found, return an empty list
    */
    @SASScope("ALL")
	@SubjectToChange
	public List <Function> getFunctions(Category category,
			ParameterType type)
    {
	    // Keeps only functions with at least one single-parameter signature whose type is the
	    // requested type or PARM_ANY. Setting found stops the signature scan, so each function is
	    // added at most once.
	    List <Function> results = getFunctions(category);
	    if (results.isEmpty() == false) {
	    	List <Function> tmp = new ArrayList <Function>();
	    	for (int i = 0; i < results.size(); i++) {
	    		final Function fnt = results.get(i);
	    		final List <FunctionSignature> fntSigList = fnt.trustedGetSignatures();
	    		boolean found = false;
	    		for (int y = 0; (y < fntSigList.size()) && (found == false); y++) {
	    			final FunctionSignature fntSig = fntSigList.get(y);
	    			List <Parameter> params = fntSig.getParameters();
	    			if (params.size() == 1) {
	    				final Parameter param = params.get(0);
	    				final ParameterType paramType = param.getType();
	    				/*
	    				 * Functions whose parameter is PARM_ANY accept any type
	    				 * and are included as well.
	    				 */
	    				if ((paramType == type) ||
	    					(paramType == ParameterType.PARM_ANY)) {
	    					tmp.add(fnt);
	    					found = true;
	    				}
	    			}
	    		}
	    	} // for each function.
	    	results = tmp;
	    }
		return results;
	}



    /**
     * Get all categories.
     *
     * @return List all of categories.
     */
    @SASScope("ALL")
    @SubjectToChange
    public List<Category> getCategories()
    {
        // Lists only categories that hold functions. A category that holds only operators is left
        // out.
        List<Category> categories = new ArrayList<Category>(_fctnByCat.keySet());
        Collections.sort(categories);
        return categories;
    }

    /**
     * Get the operators for a Category.
     *
     * @param category the category
     *
     * @return List the operators.
     */
    @SASScope("ALL")
    @SubjectToChange
    public List<Operator> getOperators(Category category)
    {
        List<Operator> results = new ArrayList<Operator>();
        getFunctions(category, _opsByCat, results);
        if (results.isEmpty() && _logger.isEnabled(Level.WARN)) {
            _logger.warn(IQMetadataResourceBundle.getMessageString("ServerProperties.NoOps.fmt.txt",
                                                                   category.getLabel()));
        }
        return results;
    }

    /**
     * returns the requested Function.
     *
     * @param id uniquely identifies the Function.
     *
     * @return Function corresponds to id.
     * @throws MetadataException
     */
    @SASScope
    static public Function getFunctionByFullID(String id) throws MetadataException
    {
    	Function out = null;
    	String left = IQModelImplUtilities.leftOfDot(id);
    	String right = IQModelImplUtilities.rightOfDot(id);
    	if (right != null)
    	{
    		// Internal functions are matched by the part after the dot, whatever server id is on
    		// the left. A server-specific function with the same nameId is never reached through
    		// this method.
    		out = internalFunctions.get(right);
    	}
    	if ((out == null) && (left != null))
    	{
    		// May trigger a full parse of the server properties resource if the weakly held cache
    		// has been cleared.
    		ServerProperties sp = getServerPropertiesWithID(left);
    		if (sp != null)
    			out = sp.getFunctionByID(id);
    		else if (_logger.isEnabled(Level.WARN))
    		{
    			String msg = IQMetadataResourceBundle.getMessageString(
    				"ServerProperties.NoFunctionForID.fmt.txt", id);
    			_logger.warn(msg);
    		}
    	}
        return out;
    }

	/**
	 * Linear scan in which the first matching id wins. spid must be non-null.
	 */
	static private ServerProperties getServerPropertiesWithID(String spid)
	throws MetadataException
	{
    	ServerProperties out = null;
		List <ServerProperties> props = readServerProperties();
		final int size = props.size();
		for (int i = 0; (i < size) && (out == null); i++)
		{
			ServerProperties sp = props.get(i);
			if (spid.equals(sp.getID()))
			{
				out = sp;
			}
		}
		return out;
	}

    /**
     * Returns the requested Function.
     *
     * @param id uniquely identifies the Function.
     *
     * @return Function corresponds to id.
     */
    @SASScope
  	public Function getFunctionByID(String id)
  	{
    	String nameId = getNameID(id);
      	// Internal functions are looked up before this server's functions, so an internal nameId
      	// hides a server function with the same name.
      	Function fctn = internalFunctions.get(nameId);
      	if (fctn == null)
      	{
      		fctn = _fctnById.get(nameId);
      	}
      	// The instanceof test is false only for null, so this warns when no function was found.
      	if (!(fctn instanceof Function) && _logger.isEnabled(Level.WARN))
      	{
      		String msg = IQMetadataResourceBundle.getMessageString(
      			"ServerProperties.InvalidFunctionId.fmt.txt", id);
      		_logger.warn(msg);
      	}
      	return fctn;
    }

    /**
     * Returns the requested operator.
     *
     * @param id uniquely identifies the operator.
     *
     * @return operator corresponds to id.
     */
    @SASScope
  	public Operator getOperatorByID(String id)
  	{
    	String nameId = getNameID(id);
      	// _fctnById holds operators as well as plain functions, so a hit may not be an Operator.
      	// Internal functions are not consulted here.
      	Object op = _fctnById.get(nameId);
      	if ((op != null) && (op instanceof Operator == false))
      	{
      		/*
      		 * The id names a function that is not an operator.
      		 */
      		op = null;
      	}
      	if ((op == null) && _logger.isEnabled(Level.WARN))
      	{
      		String msg = IQMetadataResourceBundle.getMessageString(
      			"ServerProperties.InvalidOperatorId.fmt.txt", id);
      		_logger.warn(msg);
      	}
      	return (Operator)op;
    }

    /**
     * Returns the requested Function.
     *
     * @param fntID uniquely identifies the Function.
     *
     * @return Function corresponds to id.
     */
    @SASScope("ALL")
    @SubjectToChange
  	public Function getFunctionByNameID(FunctionNameID fntID)
  	{
        String functionID = fntID.getID();
        Function function = getFunctionByID(functionID);
        return function;
  	}


    /**
     * Keeps everything after the first dot, so "a.b" gives "b" and "a.b.c" gives "b.c". An id
     * without a dot is returned unchanged. Throws on a null id.
     */
    private String getNameID(String id)
    {
        Preconditions.ensureNonNull(id, "ID");
        String result = id;
        int indexOfDot = id.indexOf(DOT);
        if (indexOfDot != -1)
        {
        	result = id.substring(indexOfDot + 1);
        }
        return result;
    }


    /**
     * Raw types let this serve both the function map and the operator map. Results from child
     * categories are appended after the parent's.
     */
    private void getFunctions(Category category, Map map, List results)
    {
        if (map.containsKey(category))
        {
            results.addAll((Collection) map.get(category));
        }
        if (category.hasChildren())
        {
            List<Category> children = category.getChildren();
            for (int index = 0 ; index < children.size(); index++)
            {
                getFunctions(children.get(index), map, results);
            }
        }
    }

    /**
     * Return all of the descriptions of formatdef that are
     * valid within this ServerProperties object.
     * The viewer's locale is used to determine
     * what country to use to determine the descriptions.
     *
     * @return List This is a list of objects of type SASFormatDescription .
     *
     * @throws SASFormatException
     */
    @SASScope("ALL")
    @SubjectToChange
    public List <SASFormatDescription> getSASFormatDescriptions() throws SASFormatException
    {
        // Uses the default viewer locale.
        Locale locale = LocaleUtilities.getDefaultViewerLocale();
        return getSASFormatDescriptions(locale);
    }

    /**
     * Return all of the descriptions of formatdef that are
     * valid within this ServerProperties object.
     * The viewer's locale is used to determine
     * what country to use to determine the descriptions.
     *
     * @param type FormatdefType type of formats desired
     * @return List This is a list of objects of type SASFormatDescription.
     *
     * @throws SASFormatException
     */
    @SASScope("ALL")
    @SubjectToChange
    public List <SASFormatDescription> getSASFormatDescriptions(SASFormatCategory type)
                                                       throws SASFormatException
    {
        Locale locale = LocaleUtilities.getDefaultViewerLocale();

        return getSASFormatDescriptions(type, locale);
    }

    /**
     * Return all of the descriptions of formatdef that are
     * valid within this ServerProperties object.
     * Display the format descriptions according to the 'custom' locale
	 * provided.
     *
     * @param locale The display Locale desired.
     *
     * @return List This is a list of objects of type SASFormatDescription.
     *
     * @throws SASFormatException
     */
    @SASScope("ALL")
    @SubjectToChange
    public List <SASFormatDescription> getSASFormatDescriptions(Locale locale)
                                                       throws SASFormatException
    {
        SASFormatDescriptions formatDescs =
            SASFormatDescriptionsFactory.getSASFormatDescriptions(locale);
        List <SASFormatDescription> result = formatDescs.getAllSASFormatDescriptions();
        // if OLAP server properties then filter out unsupported formats
        if (isOlapServerProperties())
        {
            result = getOnlyOlapFormatsFrom(result);
        }
        return result;
    }

    /**
     * Return all of the descriptions of formatdef that are
     * valid within this ServerProperties object.
     * Display the format descriptions according to the 'custom' locale
	 * provided.
     *
     * @param type FormatdefType type of formats desired
     * @param locale The display Locale desired.
     *
     * @return List of only formats that match the passed type.
     * @throws SASFormatException
     */
    @SASScope("ALL")
    @SubjectToChange
    public List <SASFormatDescription> getSASFormatDescriptions(SASFormatCategory type,
                                                       Locale locale)
                                              throws SASFormatException
    {
        SASFormatDescriptions formatDescs =
            SASFormatDescriptionsFactory.getSASFormatDescriptions(locale);
        List <SASFormatDescription> result = formatDescs.getSASFormatDescriptions(type);
        // if OLAP server properties then filter out unsupported formats
        if (isOlapServerProperties())
        {
        	result = getOnlyOlapFormatsFrom(result);
        }
        return result;
    }

    /**
     * @return true if the id of these properties starts with "sasolaps"
     */
    private boolean isOlapServerProperties()
    {
    	// Pattern.matches must match the whole id, so this is a case-sensitive prefix test on
    	// "sasolaps". _id is never null after construction.
    	boolean isOlap = Pattern.matches("^sasolaps.*", _id);
        return isOlap;
    }

    /**
     * @param formats the formats to filter
     * @return the formats that are supported by OLAP
     */
    private List <SASFormatDescription> getOnlyOlapFormatsFrom(List <SASFormatDescription> formats)
    {
        // Returns a new list and leaves the input unchanged.
        ArrayList <SASFormatDescription> olapFormats = new ArrayList <SASFormatDescription>();

        for (SASFormatDescription f: formats)
        {
            if (f.isSupportedByOlap())
            {
                olapFormats.add(f);
            }
        }
        return olapFormats;
    }

    /**
     * If the server properties have not been read before they are
     * read from the IQServerProperties.xml resource.
     *
     * @return List This is a list of objects of type ServerProperties .
     * @throws MetadataException
     */
    @SASScope
    static public synchronized List<ServerProperties> readServerProperties()
    throws MetadataException
    {
        List<ServerProperties> result = null;
        if (serverPropRef != null)
        {
        	result = serverPropRef.get();
        }
    	if (result == null)
    	{
        	long startTime = time();

        	/*
	         * read operators from properties file
	         */
	        InputStream dataStream = getServerPropertiesFile(SERVER_PROPERTIES_RESOURCE);
	        result = readServerProperties(dataStream);

	        if (_logger.isDebugEnabled()) {
	            double secondsElapsed = elapsedTimeInSeconds(startTime);
	            _logger.debug(new Date().getTime() + ": *** Parsed Server Properties: took " + secondsElapsed + " seconds");
	            Exception e = new Exception();
	            e.printStackTrace();
	        }
	        // Only the weak reference is kept. A later reparse also calls ParameterType.read and
	        // Category.read again, because those run as part of every
	        // readServerProperties(InputStream).
	        serverPropRef = new WeakReference <List <ServerProperties>>(result);
    	}
        return result;
    }


    private static long time() {
        return System.currentTimeMillis();
    }

    /**
     * For example, 1500 ms gives 1.5 seconds.
     */
    private static double elapsedTimeInSeconds(long startTime) {
        long elapsedTimeMillis = time() - startTime;
        double seconds = elapsedTimeMillis;
        seconds /= 1000.0;
        return seconds;
    }


    /**
     * Build a list of server properties from the dataStream
     *
     * @param dataStream This is the input stream from which Server Properties can be read
     * @return List This is a list of objects of type ServerProperties .
     * @throws MetadataException
     */
    @SASScope
    static public List<ServerProperties> readServerProperties(InputStream dataStream)
    throws MetadataException
    {
        try {
            Document doc = Utils.loadXmlFile(dataStream);
            List<ServerProperties> outputList = new ArrayList<ServerProperties>();
            HashMap<String, ServerProperties> _serverPropertiesMap = new HashMap<String, ServerProperties>();

            Element topElement = doc.getDocumentElement();
            String elementTagName = topElement.getTagName();
            if (!elementTagName.equals(TAG_SERVER_PROP_LIST))
            {
                throw new MetadataException(IQModelImplUtilities.getMessageFormatter("ServerProperties.InvalidElementName.fmt.txt",elementTagName));
            }

            List<Element> kidElements = IQModelImplUtilities.getKidElements(topElement);
            for (Element kidElement : kidElements)
            {
                String elementName = kidElement.getTagName();
                if (elementName.equals(TAG_SERVER_PROPERTIES))
                {
                    ServerProperties sp = read(kidElement, _serverPropertiesMap);
                    if (sp != null)
                    {
                        // The map feeds base lookups for later elements. A repeated id replaces
                        // the map entry, but both objects stay in the output list, and
                        // getServerPropertiesWithID returns the first.
                        _serverPropertiesMap.put(sp.getID(), sp);
                        outputList.add(sp);
                    }
                }
                else if (elementName.equals(TAG_PARAMETER_TYPE_LIST))
                {
                    ParameterType.read(kidElement);
                }
                else if (elementName.equals(TAG_CATEGORY_GROUP ))
                {
                    Category.read(kidElement);
                }
                else
                {
                    if (_logger.isEnabled(Level.ERROR))
                    {
                        _logger.error(IQMetadataResourceBundle.getMessageString("ServerProperties.InvalidElementName.fmt.txt",elementName));
                    }
                }
            }
            // Called only after all top-level children are handled, so categories count as read
            // only once the whole document has been processed.
            Category.categoriesHaveBeenRead();//record that categories have been read.
            // The id map is needed only to resolve bases during this parse.
            _serverPropertiesMap.clear();
            return outputList;
        } catch (IOException e) {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("ServerProperties.CouldNotOpen.txt"), e);
        }
    }

    /**
     * Read a ServerProperties object from the element.
     *
     * @param serverPropertiesElement This is the Element in the DOM structure from which serverProperties object will be built.
     * @param previouslyReadServerProperties The already read ServerProperties by id, used to resolve the base properties.
     * @return ServerProperties The input serverProperties element will be translated into serverProperties object.
     * @throws MetadataException
     */
    private static ServerProperties read(Element serverPropertiesElement,
    		Map<String, ServerProperties> previouslyReadServerProperties)
    throws MetadataException
    {
        ServerProperties outProperties = null;
        ServerIdentification sId = null;
        // arrays to hold the Operators and Functions
        ArrayList<Operator> operators = new ArrayList<Operator>();
        ArrayList<Function> functions = new ArrayList<Function>();
        // map to hold the ServerAttributes
        HashMap<String, String> attribMap = new HashMap<String, String>();
        // support for look up of functions by category
        HashMap <Category, ArrayList<Function>> fctnByCat =
            new HashMap <Category, ArrayList<Function>>();
        HashMap <Category, ArrayList<Operator>> opsByCat =
            new HashMap <Category, ArrayList<Operator>>();
        // support for look up of functions by id
        HashMap <String, Function> fctnById = new HashMap <String, Function>();
        HashMap <ConnectionType, Map<String, String>> connectSpecificAttribMaps
        	= new HashMap <ConnectionType, Map<String, String>>();
        // get the "regular" attributes
        String name = serverPropertiesElement.getAttribute(ATTR_NAME);
        String id = serverPropertiesElement.getAttribute(ATTR_NAME_ID);
        String description = serverPropertiesElement.getAttribute(ATTR_DESCRIPTION);
        String baseServerPropID = serverPropertiesElement.getAttribute(ATTR_BASE);
        String propFile = serverPropertiesElement.getAttribute(ATTR_VISUAL_PROP_FILE);
        // Each ServerProperties element gets its own bundle, named by its visualPropertiesFile
        // attribute.
        IQMetadataResourceBundle resource = new IQMetadataResourceBundle(propFile);

        // grab sub-elements
        List<Element> elements = IQModelImplUtilities.getKidElements(serverPropertiesElement);
        for (Element e: elements)
        {
            String tagName = e.getTagName();
            Function function = null;
            if (tagName.equals(TAG_OPERATOR))
            {
                Operator bop = readOperators(e, resource, id);
                if (bop != null)
                {
                    operators.add(bop);
                    // maintain 'category specific' arrays
                    Category category = bop.getCategory();
                    if (opsByCat.containsKey(category))
                    {
                        ArrayList<Operator> opList = opsByCat.get(category);
                        opList.add(bop);
                    }
                    else
                    {
                        // need to create the ArrayList
                        ArrayList<Operator> opList = new ArrayList<Operator>();
                        opList.add(bop);
                        opsByCat.put(category, opList);
                    }
                    function = bop;
                }
            }
            else if (tagName.equals(TAG_FUNCTION))
            {
                Function fctn = readFunctions(e, resource, id);
                functions.add(fctn);
                // maintain 'category specific' arrays
                Category category = fctn.getCategory();
                if (fctnByCat.containsKey(category))
                {
                    ArrayList<Function> catList = fctnByCat.get(category);
                    catList.add(fctn);
                }
                else
                {
                    // need to create the ArrayList
                    ArrayList<Function> catList = new ArrayList<Function>();
                    catList.add(fctn);
                    fctnByCat.put(category, catList);
                }
                function = fctn;
            }
            else if (tagName.equals(TAG_SERVER_ATTRS))
            {
                // Several ServerAttributes elements all feed one map, and a later name overwrites
                // an earlier one.
                readAttributes(e, attribMap);
            }
            else if (tagName.equals(TAG_CONNECTION_TYPE_SPECIFIC_SERVER_ATTRS))
            {
                HashMap<String, String> newMap = new HashMap<String, String>();
                readAttributes(e, newMap);
                String connectionTypeAttr = e.getAttribute(ATTR_CONNECTION_TYPE);
                ConnectionType connectionType =
                	ConnectionType.fromPersistentForm(connectionTypeAttr);
                // A later element with the same connection type replaces the earlier map.
                connectSpecificAttribMaps.put(connectionType, newMap);
            }
            else if (tagName.equals(TAG_SERVER_IDS))
            {
                // If several MatchingServerIdentification children are present, the last one wins.
                sId = readServerId(e);
            }
            if (function != null)
            {
            	String fctnId = function.getNameID();
            	// Operators and functions share one id namespace per element. A second Operator or
            	// Function with the same nameId fails the whole read rather than replacing the
            	// first.
            	if (fctnById.containsKey(fctnId))
            	{
                    throw new MetadataException(IQModelImplUtilities.getMessageFormatter(
                    	"ServerProperties.AmbiguousId.fmt.txt", fctnId));
            	}
            	fctnById.put(fctnId, function);
            }
            function = null;
        }

        // need to merge in functions, operators and server attributes from base
        if (baseServerPropID.length() > 0)
        {
            // The base is looked up only among elements read earlier in the same file. A base must
            // therefore appear before every ServerProperties element that names it. A base that
            // was itself derived is already merged, so chains of bases resolve fully.
            ServerProperties baseServerProp = previouslyReadServerProperties.get(baseServerPropID);
            if (baseServerProp == null)
            {
                throw new MetadataException(IQModelImplUtilities.getMessageFormatter("ServerProperties.NotFullyDefined.txt"));
            }
            merge(baseServerProp, functions, operators, fctnByCat, opsByCat,
                fctnById, attribMap, connectSpecificAttribMaps);
        }
        // all done.  Trim the arrays so no space wasted
        operators.trimToSize();
        // Lists are trimmed only after merge, so inherited entries are included.
        functions.trimToSize();
        // also trim the per category arrays
        for (Iterator<ArrayList<Operator>> it = opsByCat.values().iterator(); it.hasNext(); )
        {
            ArrayList<Operator> listOfOps = it.next();
            listOfOps.trimToSize();
        }
        for (Iterator<ArrayList<Function>> it = fctnByCat.values().iterator(); it.hasNext(); )
        {
            ArrayList<Function> listOfFunctions = it.next();
            listOfFunctions.trimToSize();
        }

        outProperties = new ServerProperties(name, id, description, baseServerPropID, operators,
            functions, attribMap, fctnByCat, opsByCat, fctnById, connectSpecificAttribMaps, sId);

        return outProperties;
    }

    /**
     * Merge the operators, functions and attributes of the passed base properties
     * into the destination collections, keeping entries already present there.
     */
    private static final void merge(ServerProperties src,
        final List <Function> fctnDest,
        final List <Operator> opsDest,
        final Map <Category, ArrayList<Function>> fctnByCatDest,
        final Map <Category, ArrayList<Operator>> opsByCatDest,
        final Map <String, Function> fctnByIdDest,
        final Map <String, String> attribDest,
        final Map <ConnectionType, Map<String, String>> connectSpecificAttribMapsDest)

    {
        // Base operators and functions are added only when their nameId is not already in the
        // destination, and are appended after the element's own entries. The same Operator and
        // Function instances are shared with the base, while the per-category lists are the
        // destination's own.
        for (Operator op : src.getOperators())
        {
        	if (!fctnByIdDest.containsKey(op.getNameID()))
        	{
        		opsDest.add(op);
        		fctnByIdDest.put(op.getNameID(), op);
        		Category category = op.getCategory();
        		if (opsByCatDest.containsKey(category))
        		{
        			final ArrayList <Operator> catList = opsByCatDest.get(category);
        			catList.add(op);
        		}
        		else
        		{
        			final ArrayList <Operator> catList = new ArrayList <Operator> ();
        			catList.add(op);
        			opsByCatDest.put(category, catList);
        		}
        	}
       }
       for (Function fctn : src.getFunctions())
       {
    	   if (!fctnByIdDest.containsKey(fctn.getNameID()))
    	   {
    		   fctnDest.add(fctn);
    		   fctnByIdDest.put(fctn.getNameID(), fctn);
    		   Category category = fctn.getCategory();
    		   if (fctnByCatDest.containsKey(category))
    		   {
    			   final ArrayList <Function> catList = fctnByCatDest.get(category);
    			   catList.add(fctn);
    		   }
    		   else
    		   {
    			   final ArrayList <Function> catList = new ArrayList <Function>();
    			   catList.add(fctn);
    			   fctnByCatDest.put(category, catList);
    		   }
    	   }
      }
      // A copy of the base's attributes. Names already set on this element are kept.
      final Map <String, String> srcAttribs = src.getServerAttributes();
      for (Map.Entry <String, String> e : srcAttribs.entrySet())
      {
    	  if (attribDest.containsKey(e.getKey()) == false)
    	  {
    		  attribDest.put(e.getKey(), e.getValue());
    	  }
      }
      final Map <ConnectionType, Map<String, String>> srcConnectSpecificAttribMaps =
    	  src._connectionTypeSpecificAttributeMaps;
      for (Map.Entry <ConnectionType, Map<String, String>> e :
    	  srcConnectSpecificAttribMaps.entrySet())
      {
    	  // Connection-type maps are inherited as whole maps, not key by key. If this element
    	  // defines any attributes for a connection type, none of the base's attributes for that
    	  // type are added. An inherited map is the same Map instance the base holds, not a copy.
    	  if (connectSpecificAttribMapsDest.containsKey(e.getKey()) == false)
    	  {
    		  connectSpecificAttribMapsDest.put(e.getKey(), e.getValue());
    	  }
      }
    }
    /**
    * Read a server identification
    */
    private static ServerIdentification readServerId(Element element)
    {
        String classIdentifier = element.getAttribute(ATTR_CLASS_IDENTIFIER);
        String srvVersion = element.getAttribute(ATTR_VERSION);
        ServerIdentification serverId = null;
        // Version and class identifier come straight from the attributes, empty when absent.
        serverId = new ServerIdentification(classIdentifier, srvVersion);
        return serverId;
    }

    /**
     * Read an Operator object from an Operator element.
     *
     * @param element This is the Element in the DOM structure from which Operator object will be built.
     * @return Operator The input Operator element will be translated into Operator object.
     * @throws MetadataException
     */
    private static Operator readOperators(Element element, IQMetadataResourceBundle resource, String serverId)
    throws  MetadataException
    {
        Operator result = null;
        String nameId = IQModelImplUtilities.getAttr(element, ATTR_NAME_ID);

        try {
          String syntaxToken = IQModelImplUtilities.getAttr(element, ATTR_SYNTAX_TOKEN);
          // Precedence defaults to 0. A NumberFormatException anywhere in this block is reported
          // as an invalid precedence for this operator.
          int precedence = IQModelImplUtilities.getIntAttr(element, ATTR_PRECEDENCE, 0);
          String strCategory = IQModelImplUtilities.getAttr(element, ATTR_CATEGORY);
          Category category = Category.fromPersistentForm(strCategory);
          ArrayList<FunctionSignature> signatures = new ArrayList<FunctionSignature>();
          List<Element> elements = IQModelImplUtilities.getKidElements(element);
          int numOfElmts = elements.size();
          for(int index = 0; index < numOfElmts; index++)
          {
              Element signatureElement = elements.get(index);
              String tagName = signatureElement.getTagName();
              // Child elements other than Signature are ignored.
              if (tagName.equals(TAG_SIGNATURE))
              {
                  FunctionSignature signature = readFunctionSignature(signatureElement);
                  signatures.add(signature);
              }
          }
          signatures.trimToSize();
          result = new Operator(serverId, nameId, precedence, syntaxToken, category, signatures, resource, false);
        } catch (NumberFormatException nfe)
        {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("ServerProperties.InvalidPrecedenceValue.fmt.txt", nameId), nfe);
        }
        return result;
    }

    /**
     * Read a Functions object from a Functions element.
     *
     * @param element This is the Element in the DOM structure from which Function object will be built.
     * @return Function The input Function element will be translated into Function object.
     * @throws MetadataException
     */
    private static Function readFunctions(Element element, IQMetadataResourceBundle resource, String serverId)
    throws MetadataException
    {
        String nameId = element.getAttribute(ATTR_NAME_ID);
        // getAttribute returns an empty string for an absent attribute.
        String syntaxToken = element.getAttribute(ATTR_SYNTAX_TOKEN );
        String category = element.getAttribute(ATTR_CATEGORY );
        boolean isDistinct = IQModelImplUtilities.getBooleanAttr(element, ATTR_DISTINCT, false);
        boolean isIndependentEval = IQModelImplUtilities.getBooleanAttr(element, ATTR_INDEPENDENT_EVAL, false);

        ArrayList<FunctionSignature> signatures = new ArrayList<FunctionSignature>();
        List<Element> elements = IQModelImplUtilities.getKidElements(element);
        for (Element signatureElement: elements)
        {
            String tagName = signatureElement.getTagName();
            if (tagName.equals(TAG_SIGNATURE))
            {
                FunctionSignature signature = readFunctionSignature(signatureElement);
                signatures.add(signature);
            }
        }
        // An unknown category is rejected with an error naming serverId.nameId, for example
        // "srv.FN".
        Category categoryType = Category.fromPersistentForm(category);
        if (categoryType == null)
        {
        	throw new MetadataException(IQModelImplUtilities.getMessageFormatter("ServerProperties.InvalidCategory.fmt.txt", category, serverId + "." + nameId));
        }
        signatures.trimToSize();
        return new Function(serverId, nameId, syntaxToken, isDistinct, Category.fromPersistentForm(category), signatures, resource, isIndependentEval);
    }

    /**
     * Read a FunctionSignature object from a Function signature element.
     *
     * @param element This is the Element in the DOM structure from which Signature object will be built.
     * @return FunctionSignature The input Signature element will be translated into signature object.
     * @throws MetadataException
     */
    private static FunctionSignature readFunctionSignature(Element element)
    throws MetadataException
    {
        String syntaxTemplate = IQModelImplUtilities.getAttr(element, ATTR_SYNTAX_TEMPLATE);
        String strReturnType = IQModelImplUtilities.getAttr(element, ATTR_RETURN_TYPE);
        ParameterType rType = ParameterType.fromPersistentForm(strReturnType);
        // canParenWrap defaults to true when the attribute is absent.
        boolean canParenWrap = IQModelImplUtilities.getBooleanAttr(element, ATTR_CANPARENWRAP, true);
        List<Element> parms = IQModelImplUtilities.getKidElements(element);
        ArrayList<Parameter> parmList = new ArrayList<Parameter>();
        // Every child element is read as a Parameter, and document order gives parameter order.
        for(Element pe : parms)
        {
            Parameter parm = readParameter(pe);
            parmList.add(parm);
        }
        parmList.trimToSize();
        return new FunctionSignature(syntaxTemplate, canParenWrap, rType, parmList);
    }

    /**
     * Read a Parameter object from a Parameter element.
     *
     * @param element This is the Element in the DOM structure from which Parameter object will be built.
     * @return Parameter The input Parameter element will be translated into Parameter object.
     * @throws MetadataException
     */
    private static Parameter readParameter(Element element)
    throws MetadataException
    {
        String strParmType = IQModelImplUtilities.getAttr(element, ATTR_TYPE);
        boolean isVarying = IQModelImplUtilities.getBooleanAttr(element, ATTR_IS_VARYING, false);
        String strSeparator = IQModelImplUtilities.getAttr(element, ATTR_SEPARATOR);
        // Only PARM_ENUMERATION parameters get a value list, split at every comma with no
        // trimming. For example, "A,B,C" gives three constants, "A,,B" gives an empty middle
        // value, and "A" gives one value.
        ArrayList <ExpressionInterface> enumList = null;
        ParameterType parmType = ParameterType.fromPersistentForm(strParmType);
        //only returns value for enumeration parameter types
        if(parmType == ParameterType.PARM_ENUMERATION)
        {
            enumList = new ArrayList<ExpressionInterface>();
            String strValueList = IQModelImplUtilities.getAttr(element, ATTR_ENUMERATION_LIST);
            int startIndex = 0;
            int endIndex = strValueList.indexOf(',');
            while(endIndex != -1)
            {
                ConstantExpression value = new ConstantExpression();
                value.setExpressionType(11);
                value.setValue(strValueList.substring(startIndex,endIndex));
                enumList.add(value);
                startIndex = endIndex + 1;
                endIndex = strValueList.indexOf(',',startIndex);
            }

            // The text after the last comma, or the whole text if there is none, is always added
            // as the final value.
            ConstantExpression value = new ConstantExpression();
            value.setExpressionType(11);
            value.setValue(strValueList.substring(startIndex));
            enumList.add(value);
            enumList.trimToSize();
          }
        // A null separator defaults to a comma.
        return Parameter.getParameter(parmType, isVarying, strSeparator==null?COMMA_SEPARATOR : strSeparator, enumList);
    }

    /**
     * read the attributes from the Element and insert them into the map.
     *
     * @param element This is the Element whose child elements hold the attributes to read.
     * @param attribMap The attribute name-value pairs are inserted into this map.
     */
    private static void readAttributes(Element element, Map<String, String> attribMap)
    {
        List<Element> elements = IQModelImplUtilities.getKidElements(element);
        for (Element e : elements)
        {
            String name = IQModelImplUtilities.getAttr(e, ATTR_NAME);
            String value = IQModelImplUtilities.getAttr(e, ATTR_VALUE);
            // A later child with the same name overwrites an earlier one.
            attribMap.put(name, value);
        }
    }

    /**
     * This method checks to see if there is a resource with the resourceName.
     * It returns the InputStream to that property.
     *
     * @param resourceName This is the name of resource which needs to be looked for.
     * @return InputStream This is the input stream of the properties file.
     * @throws MetadataException
     */
    private static InputStream getServerPropertiesFile(String resourceName)
    		throws MetadataException {

        InputStream dataStream = null;
        try {
            final String resource = resourceName;
            // The lookup runs with this class's own permissions. The name has no leading slash, so
            // it resolves relative to this class's package.
            dataStream =
            AccessController.doPrivileged(new PrivilegedExceptionAction<InputStream>()
            	{
                    public InputStream run() {
                        return ServerProperties.class.getResourceAsStream(resource);
                    }
                }
            );
        }
        catch (PrivilegedActionException e)
        {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("ServerProperties.ErrorLoadingRes.fmt.txt", resourceName), e);
        }
        // getResourceAsStream returns null for a missing resource rather than throwing, so the
        // missing case is reported here.
        if (dataStream == null)
        {
        	throw new MetadataException(IQModelImplUtilities.getMessageFormatter("ServerProperties.ErrorLoadingRes.fmt.txt", resourceName));
        }
		return dataStream;
	} // end of method getServerPropertiesFile


	/**
     * Validate a string against a comma delimited rules
     * @param value
     * @param rules
     * @return a Reason describing the failure, or null for no problems
     */
    @SASScope
    public Reason validateByRules(String value, String rules)
    {

    	// A null value or null rules count as passing.
    	if(value==null)
    	{
    		return null;
    	}

    	if (rules==null)
    	{
    		return null;
    	}

    	List <String> subRules = new ArrayList <String>();
        // StringTokenizer skips empty tokens, so "R1,,R2" yields just R1 and R2.
        StringTokenizer tokenizer = new StringTokenizer(rules, COMMA_SEPARATOR);
        while (tokenizer.hasMoreTokens())
        {
            subRules.add(tokenizer.nextToken());
        } // end of while loop
        return validateByRules(value, subRules);
    }


    /**
     * Validate a string against a list of rules
     * @param value
     * @param rules
     * @return a Reason describing the failure, or null for no problems
     */
    public Reason validateByRules(String value, List <String> rules)
    {
    	if(value==null)
    	{
    		return null;
    	}
    	if (rules==null)
    	{
    		return null;
    	}

    	Iterator <String> iterRules = rules.iterator();

    	while (iterRules.hasNext())
    	{

	    	// get the rule from the list
    		String rule = iterRules.next();

    		// ignore empty rules
    	    if((rule == null) || (rule.length() <= 0))
	    	{
	    		continue;
	    	}

    	    // check for comma separated rules in this one rule
	    	// and recurse if there are
	    	if(rule.indexOf(COMMA_SEPARATOR) != -1)
	    	{
    			Reason reason = validateByRules(value, rule);
    			if (reason!=null)
    			{
    				return reason;
    			}
    		}
    		else

    		// must be a non-recursive, single string rule, look it up, and validate
    	    if (rule.compareToIgnoreCase(VALIDATE_RULE_NO_SQUARE_BRACKETS) == 0)
    	    {
    	        // '[' is checked before ']', so for "a]b[" the reported character is '[' at
    	        // position 3.
    	        char[] chars = { '[', ']' };

    	        for (int i = 0; i < chars.length; i++)
    	        {

    	            int pos = value.indexOf(chars[i]);
    	            if (pos != -1)
    	            {
    	            	Reason reason = new Reason(value, Reason.REASON_VALIDATE_RULE_FAILED, 251,
                        "ServerProperties.StringFailedRuleAtChar.fmt.txt",
                        String.valueOf(chars[i]),
                        Integer.valueOf(pos));
    	            	return reason;
    	            } // end of if character found
    	        } // end of for loop over bad characters
    	    } // end of if rule is forbid square brackets
    	} //end of while loop going through rules
    	return null;
    }


    /**
     * Determines if the given expression text contains a reference to an  aggregate function.
     *
     * @param expressionText
     * 		the expression text to check
     * @return
     * 		true if the expression contains a reference to an aggregate function, false otherwise
     * @throws MetadataException
     */
    @SASScope("ALL")
    @SubjectToChange
    public boolean containsAggregateFunction(String expressionText)
    throws MetadataException {

    	boolean foundAgg = false;
    	// verify that the expression text is not null or empty
    	if ((expressionText != null) && (expressionText.trim().length() > 0)) {
    		ParsedNode node = parse(expressionText);

    		if (node == null) {
    			_logger.debug("Could not parse expression text, evaluate it to not having an aggregation.");
    		} else {
    			// The top node is tested first, then its descendants.
    			foundAgg = ParsedNodeUtil.isAggFunction(node);
    			if (!foundAgg) {
    				foundAgg = ParsedNodeUtil.containsAggFunction(node);
    			}
    		}
    	}
    	return foundAgg;
    }


    /**
     * Parse the expression, first as a predicate and then as a SAS format.
     * Returns null if it cannot be parsed.
     */
    private ParsedNode parse(final String expressionText) {
    	/*
    	 *  There is no expectation to receive comments in the expression text.
    	 */
		final boolean keepComments = false;
		// Tuples are always enabled for both parse attempts.
		final boolean enableTuples = true;
		/*
		 * Sets and object references are only enabled for OLAP server properties.
		 */
		final boolean enableSets = isOlapServerProperties();
		// Sets and object references are enabled only when the id starts with "sasolaps".
		final boolean enableObjRefs = isOlapServerProperties();
    	ParsedNode node = null;
        try {
        	// Parses the text as a predicate first and falls back to a SAS format only on
        	// ParseError. A TokenError from either attempt skips the fallback and ends in the
        	// outer catch. In every failure case the method returns null, and never throws.
        	try {
        		node = ParserUtil.parsePredicate(expressionText,
        				keepComments, enableTuples, enableSets, enableObjRefs);

        	}
        	catch (ParseError e)
        	{
        		_logger.debug("Expression was not a valid SQL expression, attempting "
        				+ "to parse it as a SAS Format.");
        		try {
        			node = ParserUtil.parseFormat(expressionText,
        					keepComments, enableTuples, enableSets, enableObjRefs);
                } catch (ParseError e2) {
                	if (_logger.isDebugEnabled()) {
                		_logger.debug("Could not parse as format: " + e2.getMessage());
                	}
    				// Rethrows the ParseError from the predicate attempt, not the one from the
    				// format attempt. The outer catch logs it and returns null, so the logged
    				// message describes the predicate failure.
    				throw e;
                }
        	}
        }
        catch (TokenError e)
        {
        	if (_logger.isDebugEnabled()) {
        		_logger.debug("Could not parse as expression: " + e.getMessage());
        		_logger.debug("Parsing Options = {"
        				+ (keepComments ? "keep comments" : "ignore comments") + ","
        				+ (enableTuples ? "enable tuples" : "disabled tuples") + ","
        				+ (enableSets ? "enable sets" : "disable sets") + ","
        				+ (enableObjRefs ? "enable object references" : "disable object references")
        				+ "}");
        		_logger.debug(
        			"Could not parse [" + expressionText + "] for embedded aggregation detection.", e);
        	}
        }
        catch (ParseError e)
        {
        	if (_logger.isDebugEnabled()) {
        		_logger.debug("Could not parse as expression: " + e.getMessage());
        		_logger.debug("Parsing Options = {"
        				+ (keepComments ? "keep comments" : "ignore comments") + ","
        				+ (enableTuples ? "enable tuples" : "disabled tuples") + ","
        				+ (enableSets ? "enable sets" : "disable sets") + ","
        				+ (enableObjRefs ? "enable object references" : "disable object references")
        				+ "}");
        		_logger.debug(
        			"Could not parse [" + expressionText + "] for embedded aggregation detection.", e);
        	}
        }
		return node;
	}


	/**
     * Return the aggregate functions taking a single parameter of the given type,
     * sorted by label.
     *
     * @param type
     * 		the ParameterType to return aggregation functions for
     * @return
     * 		a list of Function objects, empty for types other than numeric and character
     */
    @SASScope("ALL")
    @SubjectToChange
    public synchronized List<Function> getAggregationFunctions(ParameterType type)
    {
    	List<Function> returnList;

    	if(type == ParameterType.PARM_NUMERIC) {
    		if(_numericAggregateFunctions == null) {
    			// Built on first request and then reused. Internal functions are not in
    			// _fctnByCat, so they never appear here.
    			_numericAggregateFunctions = getFunctions(Category.CAT_AGGREGATE, ParameterType.PARM_NUMERIC);
    			Collections.sort(_numericAggregateFunctions, FunctionLabelComparator.getInstance());
    		}

    		// The caller gets a copy, so changing it leaves the cached sorted list intact.
    		returnList = new ArrayList<Function>(_numericAggregateFunctions);
    	} else if (type == ParameterType.PARM_CHAR) {
    		if(_charAggregateFunctions == null) {
    			_charAggregateFunctions = getFunctions(Category.CAT_AGGREGATE, ParameterType.PARM_CHAR);
    			Collections.sort(_charAggregateFunctions, FunctionLabelComparator.getInstance());
    		}

    		returnList = new ArrayList<Function>(_charAggregateFunctions);
    	} else {
    		// Types other than numeric and character get a new empty list.
    		returnList = new ArrayList<Function>();
    	}

    	return returnList;
    }


    /**
     * Sorts the passed in list of Function objects using their labels.
     *
     * @deprecated replaced by sorting functions with the FunctionLabelComparator and a collection.
     * @see FunctionLabelComparator
     *
     * @param functions the List (containing Function objects) to sort.
     * @return an array of Function objects
     */
    @Deprecated
    @SASScope("ALL")
    @SubjectToChange
    public static Function[] sortFunctionsListByLabel(List functions)
    {
    	// A new array is returned and the list is left unchanged. A non-Function element makes
    	// toArray throw ArrayStoreException.
    	Function[] funcsToSort = (Function[])functions.toArray(new Function[functions.size()]);
    	Arrays.sort(funcsToSort, FunctionLabelComparator.getInstance());

		return funcsToSort;
    }

}

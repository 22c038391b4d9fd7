package com.ralnoro.iquery.metadata.serverprop;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.impl.DOMUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatCategory;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatDescriptionImpl;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatDescriptionsFactory;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatException;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.util.ListFactory;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.MessageFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A class that represents IQ4J metadata with regard to the server functions that defined on it.
 */
public class ServerProperties {

	/**
	 * A weak reference to the cached list of ServerProperties.
	 */
	private static WeakReference serverPropRef;

	private String name;
	private String id;

	private String description;
	private String baseServerProperties;
	private List operatorDefinitions;
	private List functionDefinitions;
	private Map serverAttributes;
	private Map connectionTypeSpecificAttributeMaps;
	private Map fctnByCat;
	private Map opsByCat;
	private Map fctnById;
	private ServerIdentification serverIdentification;

	/**
	 * A constant that represents the name of the ServerProperties resource.
	 */
	private static final String SERVER_PROPERTIES_RESOURCE = "IQServerProperties.xml";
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
	private static final String TAG_PARM = "Parm";
	private static final String TAG_SIGNATURE = "Signature";
	private static final String ATTR_TYPE = "type";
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

	/**
	 * Name of the validation rule that forbids square brackets.
	 */
	public static final String VALIDATE_RULE_NO_SQUARE_BRACKETS = "Rule_NoSquareBrackets";

	/**
	 * The set of aggregate formats as message formats.  It is initialized
	 * when -containsAggregateFunction- is invoked.  This cache assumes that FunctionSignatures
	 * are immutable and their states are set at construction time.
	 */
	protected List aggregateFormats = null;

	/**
	 * The substring, as chars, of characters preceding an aggregate function
	 * name.
	 */
	protected static String VALID_PREFIXES_TO_AGGS = "\b\t\n\f\r'\"\\<=>*/+-%&^,()| !";

	/**
	 * The additive form of the internal aggregation placeholder function.
	 */
	private static Function internalAggregationAdditive;

	/**
	 * The internal aggregation placeholder function.
	 */
	private static Function internalAggregation;

	static {
		List tmpLst = new ArrayList();
		String format = "{0}";
		_addSignature(tmpLst, ParameterType.PARM_BITSTRING, format);
		_addSignature(tmpLst, ParameterType.PARM_CHAR, format);
		_addSignature(tmpLst, ParameterType.PARM_DATE, format);
		_addSignature(tmpLst, ParameterType.PARM_NUMERIC, format);
		_addSignature(tmpLst, ParameterType.PARM_TIME, format);
		_addSignature(tmpLst, ParameterType.PARM_TIMESTAMP, format);
		_addSignature(tmpLst, ParameterType.PARM_INTERVAL_YM, format);
		_addSignature(tmpLst, ParameterType.PARM_TIMESTAMP, format);
		_addSignature(tmpLst, ParameterType.PARM_INTERVAL_DT, format);
		_addSignature(tmpLst, ParameterType.PARM_UNQUOTED_CHAR, format);

		// Placeholder functions for internal aggregation; they have an empty
		// syntax token and are shared by all server properties.
		String serverName = "InternalFunction";
		internalAggregation =
			new Function(serverName,
				FunctionNameID.INTERNAL_AGGREGATION.getID(),
				new String(),
				false,
				Category.CAT_AGGREGATE,
				tmpLst,
				IQMetadataResourceBundle.defaultBundle);
			
		internalAggregationAdditive =
			new Function(serverName,
				FunctionNameID.INTERNAL_AGGREGATION_ADDITIVE.getID(),
				new String(),
				false,
				Category.CAT_AGGREGATE,
				tmpLst,
				IQMetadataResourceBundle.defaultBundle);
	
	}

	private ServerProperties(
		String p_name,
		String p_id,
		String p_desc,
		String p_baseServerProperties,
		List p_listOperators,
		List p_listFunctions,
		Map p_serverAttrs,
		Map p_functionsByCategory,
		Map p_operatorsByCategory,
		Map p_functionsByName,
		Map p_connectionTypeSpecificAttrs,
		ServerIdentification p_serverIdentification) {

		name = p_name;
		id = p_id;
		description = p_desc;
		baseServerProperties = p_baseServerProperties;
		operatorDefinitions = p_listOperators;
		functionDefinitions = p_listFunctions;
		serverAttributes = p_serverAttrs;
		fctnByCat = p_functionsByCategory;
		opsByCat = p_operatorsByCategory;
		fctnById = p_functionsByName;
		connectionTypeSpecificAttributeMaps = p_connectionTypeSpecificAttrs;
		serverIdentification = p_serverIdentification;

		// The fields are assigned before this check. Because merge never copies the
		// identification, every ServerProperties element needs its own
		// MatchingServerIdentification child even when it names a base.
		if (p_id == null
			|| p_id.length() == 0
			|| operatorDefinitions == null
			|| functionDefinitions == null
			|| serverIdentification == null)
			throw new IllegalArgumentException(IQMetadataResourceBundle
					.getStringResource("ServerProperties.NotFullyDefined.txt"));
	}

	protected static void _addSignature(
		List p_list,
		ParameterType p_paramType,
		String p_syntTemplate) {

		Parameter parms = new Parameter(p_paramType, false, null);
		List tmp = new ArrayList();
		tmp.add(parms);
		
		p_list.add(
			new FunctionSignature(
				p_syntTemplate,
				p_paramType,
				tmp));

	}

	/**
	 * Returns true if these ServerProperties describe functions for the given SoftwareServer.
	 * @param p_softwareServer the SoftwareServer to query
	 * @return true if these ServerProperties describe functions for the given SoftwareServer; false
	 * otherwise.
	 */
	public boolean isPropertiesFor(SoftwareServer p_softwareServer) throws MetadataException {
		return serverIdentification.isPropertiesFor(p_softwareServer);
	}

	/**
	 * Returns a List of all Operators.  This list is a Vector (maybe empty)
	 * of Operator objects.
	 * @return a list of all Operators.
	 */
	public List getOperators() {
		// The stored list itself is returned, not a copy.
		return operatorDefinitions;
	}

	/**
	 * Returns a List of all Functions.  This list is a vector (maybe empty)
	 * of Function objects.
	 * @return a list of all Functions.
	 */
	public List getFunctions() {
		return functionDefinitions;
	}

	/**
	 * Returns all Server Attributes. A Map is returned containing the
	 * Attribute names as keys and the Attribute values as values.
	 * @return a Map of the Server Attributes.
	 */
	public Map getServerAttributes() {
		// A copy is returned, so callers cannot change the stored attributes through it.
		return new HashMap(serverAttributes);
	}

	/**
	 * Returns the value of the requested Server Attribute.
	 * @return Server Attribute value, or null if attribute does not exist
	 */
	public String getServerAttributeValue(ServerAttribute p_attribute) {
		Object result = null;
		if(p_attribute != null)
			result = serverAttributes.get(p_attribute.getID());

		return (String)result;
	}

	/**
	 * Returns the value of the requested connection type specific Server Attribute.
	 * @param p_connectionType The connection type for which a specific Server       Attribute is requested.
	 * @param p_attribute The attribute which value is requested.
	 * @return Server Attribute value, or null if attribute does not exist
	 * for the connection type specified.
	 */
	public String getServerAttributeValue(
		ConnectionType p_connectionType, ServerAttribute p_attribute) {

		Object result = null;
		if (p_connectionType != null && p_attribute != null) {
			Map attributeMap =
				(Map) connectionTypeSpecificAttributeMaps.get(p_connectionType);
			if (attributeMap != null)
				result = attributeMap.get(p_attribute.getID());
		}

		return (String)result;
	}

	/**
	 * Returns a Server Identification used to identify the Server the
	 * ServerProperties correspond to.
	 * @return a Server Identification used to identify the Server the
	 * ServerProperties correspond to.
	 */
	public ServerIdentification getServerIdentification() {
		return serverIdentification;
	}

	public String getName() {
		return name;
	}

	/**
	 * Return a server description for this set of Server Properties.
	 * The description may be null.
	 * @return The description for this set of ServerProperties.
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * Return a server ID for this set of Server Properties.
	 * The ID may not be null.
	 * @return A server ID for this set of Server Properties.
	 */
	public String getID() {
		return id;
	}

	/**
	 * Returns a List of all functions of the specified Category.
	 * @param p_category the Category whose Functions are requested
	 * @return an List of Function objects.
	 * A maybe empty List is returned.
	 */
	public List getFunctions(Category p_category) {
		// Operators count as functions here. The category's children are searched recursively, so
		// a parent category also returns the functions of its subcategories.
		List functions = new ArrayList();
		getFunctions(p_category, fctnByCat, functions);
		getFunctions(p_category, opsByCat, functions);

		if (functions.isEmpty()) {
			Object[] x = new Object[] { p_category.getLabel()};
			if (Logger.isDebugEnabled(this))
				Logger.debug(
					IQMetadataResourceBundle.getMessageString(
						"ServerProperties.NoFunctions.fmt.txt",
						x),
					this);
		}

		return functions;
	}

	/**
	 * Returns a List of all functions of the specified Category and 
	 * ParameterType - either returning a uni-parameter function with the
	 * specified parameter type, or a uni-parameter function with a parameter
	 * that uses ParmType of ANY.
	 * @param p_category The Category whose Functions are requested
	 * @param p_parmType The ParameterType of the signature for uni-parameter ParmType ANY, if any
	 * @return an List of Function objects.<b/> A maybe
	 * empty List is returned.
	 */
	public List getFunctions(Category p_category, ParameterType p_parmType) {
		List result = getFunctions(p_category);

		if (!result.isEmpty()) {
			List filteredResult = new ArrayList();

			// Only single-parameter signatures are considered. A function is kept once, as soon as
			// one such signature takes the requested type or PARM_ANY.
			for (int functionNdx = 0; functionNdx < result.size(); functionNdx++) {
				Function function = (Function) result.get(functionNdx);
				List signatures = function.trustedGetSignatures();

				boolean parmFound = false;
				for (int sigNdx = 0;
					sigNdx < signatures.size() && !parmFound;
					sigNdx++) {

					List parms =
						((FunctionSignature) signatures.get(sigNdx))
							.trustedGetParameters();
					if (parms.size() == 1) {
						ParameterType curParmType =
							((Parameter) parms.get(0)).getType();
						if (curParmType == p_parmType
							|| curParmType == ParameterType.PARM_ANY) {
							filteredResult.add(function);
							parmFound = true;
						}
					}
				}
			}

			return filteredResult;
		}
		else
			return result;
	}

	/**
	 * Returns a List of all Categories (List of Category objects)
	 * used by the Functions in these ServerProperties.
	 * If no Functions are defined in these ServerProperties, an empty
	 * List is returned.
	 * @return a List of Categories.
	 */
	public List getCategories() {
		// Only categories used by functions are listed, not those used only by operators. The sort
		// relies on the natural ordering of Category.
		List ret = ListFactory.newList(this.fctnByCat.keySet());
		Collections.sort(ret);
		return ret;
	}

	/**
	 * Returns all Operators of the specified Category.
	 * A List of Operator objects is returned.
	 * <br/> A maybe empty List is returned.
	 */
	public List getOperators(Category p_category) {
		List operators = new ArrayList();
		getFunctions(p_category, opsByCat, operators);

		// An empty operator result is logged as a warning, while an empty function result is
		// logged only at debug level.
		if (operators.isEmpty())
			Logger.warn(IQMetadataResourceBundle.getMessageString(
					"ServerProperties.NoOps.fmt.txt",
					new Object[] { p_category.getLabel()}),
				this);

		return operators;
	}

	/**
	 * Returns a Function for the specified Function ID,
	 * or null if no such Function.
	 * @param p_functionId An ID representing a Function.
	 * Note that the specified ID (name) can be an ID containing
	 * server name component. For example, in order to identify a Function whose 
	 * ID is LENGTH, following Strings can
	 * be used: <b>LENGTH</b> or <b>MYSERVER.LENGTH</b>
	 * @return a Function object reflecting the properties for that Function,
	 * or null if no function exists for the specified ID
	 * @throws IllegalArgumentException if the specified ID is null
	 */
	public Function getFunctionByID(String p_functionId) {
		String nameID = getNameID(p_functionId);
		Object obj = null;
		// The internal aggregation placeholders are absent from fctnById, so they are checked
		// first and resolve for every server.
		if (nameID.equals(ServerProperties.internalAggregation.getNameID()))
			obj = ServerProperties.internalAggregation;
		else if (nameID.equals(internalAggregationAdditive.getNameID()))
			obj = internalAggregationAdditive;
		else
			obj = this.fctnById.get(nameID);

		if (obj != null && !(obj instanceof Function)) obj = null;

		if (obj == null)
			Logger.warn(IQMetadataResourceBundle.getMessageString(
					"ServerProperties.InvalidFunctionId.fmt.txt",
					new Object[] { p_functionId }),
				this);

		return (Function) obj;
	}

	/**
	 * Returns an Operator for the specified Operator ID,
	 * or null if no such Operator.
	 * Note that the specified ID (name) can be an ID containing
	 * server name component; for example, in order to identify an Operator whose 
	 * ID is LT, following Strings can    
	 * be used: <b>LT</b> or <b>MYSERVER.LT</b> 
	 *
	 * @throws IllegalArgumentException if the specified ID is null
	 *
	 */
	public Operator getOperatorByID(String p_operatorId) {
		String nameID = getNameID(p_operatorId);
		Object obj = this.fctnById.get(nameID);
		if (obj != null && !(obj instanceof Operator)) obj = null;

		if (obj == null)
			Logger.warn(IQMetadataResourceBundle.getMessageString(
					"ServerProperties.InvalidOperatorId.fmt.txt",
					new Object[] { p_operatorId }),
				this);

		return (Operator) obj;
	}

	public Function getFunctionByNameID(FunctionNameID p_ID) {
		return getFunctionByID(p_ID.getID());
	}

	/**
	 * Everything up to and including the first dot is stripped. "MYSERVER.LENGTH" becomes
	 * "LENGTH", and "A.B.C" becomes "B.C". A null ID throws IllegalArgumentException.
	 */
	private String getNameID(String p_id) {
		if (p_id == null)
			throw new IllegalArgumentException(IQMetadataResourceBundle
					.getStringResource("ServerProperties.NullId.txt"));

		String nameID = p_id;
		int pos = p_id.indexOf(DOT);
		if (pos != -1) nameID = p_id.substring(pos + 1);

		return nameID;
	}

	private void getFunctions(
		Category p_category,
		Map p_functions,
		List p_vec) {
		if (p_functions.containsKey(p_category)) {
			p_vec.addAll((Collection) p_functions.get(p_category));
		}

		if (p_category.hasChildren()) {
			List children = p_category.getChildren();
			for (int i = 0; i < children.size(); i++)
				getFunctions(
					(Category) children.get(i),
					p_functions,
					p_vec);
		}
	}

	/**
	 * Returns all SAS format descriptions.
	 * @return a List of all SAS format descriptions.
	 */
	public List getSASFormatDescriptions() throws SASFormatException {
		List result =
			SASFormatDescriptionsFactory
				.getInstance()
				.getSASFormatDescriptions()
				.getAllSASFormatDescriptions();
				
		// Pattern.matches must match the whole id, so "^sasolaps.*" acts as a case-sensitive
		// prefix test. Only those ids are limited to OLAP-capable formats.
		if (Pattern.matches("^sasolaps.*", id)) //$NON-NLS-1$
			result = this.getOnlyOlapFormatsFrom(result);
			
		return result;
	}

	/**
	 * Returns all SAS format descriptions of the specified category.
	 *
	 * @param p_category The category whose SAS format descriptions are
	 * requested.
	 * @return a List of all SAS format descriptions of the specified
	 * category.
	 */
	public List getSASFormatDescriptions(SASFormatCategory p_category)
		throws SASFormatException {

		List result =
			SASFormatDescriptionsFactory
				.getInstance()
				.getSASFormatDescriptions()
				.getSASFormatDescriptions(p_category);
				
		if (Pattern.matches("^sasolaps.*", id)) //$NON-NLS-1$
			result = this.getOnlyOlapFormatsFrom(result);
			
		return result;
	}

	private List getOnlyOlapFormatsFrom(List p_listToCheck) {
		ArrayList result = new ArrayList();
		Iterator i = p_listToCheck.iterator();
		while (i.hasNext()) {
			// Every element must be a SASFormatDescriptionImpl, or the cast throws
			// ClassCastException.
			SASFormatDescriptionImpl formatDesc = (SASFormatDescriptionImpl) i.next();
			if (formatDesc.isSupportedByOlap())
				result.add(formatDesc);	
		}
		return result;		
	}

	/**
	 * Returns the list of ServerProperties read from the default
	 * ServerProperties resource. The list is cached through a weak reference.
	 * If the resource can't be found or an error occurs reading it,
	 * a MetadataException is thrown.
	 * @return the list of ServerProperties.
	 */
	public static synchronized List readServerProperties()
		throws MetadataException {

		// The list is cached through a weak reference. Once no caller holds it, the garbage
		// collector may clear it, and the next call reads the resource again. All callers in
		// between share one list instance.
		List result = null;
		if (serverPropRef != null) {
			result = (List) serverPropRef.get();
		}

		if (result == null) {
			result =
				readServerProperties(
					getServerPropertiesFile(SERVER_PROPERTIES_RESOURCE));

			serverPropRef = new WeakReference(result);
		}

		return result;
	}

	/**
	 * Returns the ServerProperties list read from the stream.
	 * @return the serverProperties list read from the stream
	 */
	public static List readServerProperties(InputStream p_stream)
		throws MetadataException {

		try {
			Document doc = Utils.loadXmlFile(p_stream);

			List result = new ArrayList();
			Map map = new HashMap();

			Element root = doc.getDocumentElement();
			String tagName = root.getTagName();
			if (tagName.equals(TAG_SERVER_PROP_LIST)) {

				List children = Utils.getKidElements(root);
				for (Iterator scan = children.iterator(); scan.hasNext();) {
					Element kid = (Element) scan.next();
					tagName = kid.getTagName();
					ServerProperties prop = null;
					if (tagName.equals(TAG_SERVER_PROPERTIES)) {
						// Each ServerProperties is keyed by its nameId attribute. This is the
						// value a later element's baseServerProperties must name.
						prop = read(kid, map);
						if (prop != null) {
							map.put(prop.getID(), prop);
							result.add(prop);
						}
					}
					else if(tagName.equals(TAG_PARAMETER_TYPE_LIST)) {
						ParameterType.read(kid);
					}
					else if(tagName.equals(TAG_CATEGORY_GROUP)) {
						Category.read(kid);
					}
					else {
						// An unknown child element is logged and skipped. Only an unknown root
						// element is fatal.
						Logger.error(IQMetadataResourceBundle
							.getMessageString(
								"ServerProperties.InvalidElementName.fmt.txt",
								new Object[] { tagName }),
								serverPropertiesClass == null ? 
									serverPropertiesClass = 
										loadClass(
									"com.ralnoro.iquery.metadata.serverprop.ServerProperties") :	
							serverPropertiesClass);
	
					}
				}
			}
			else {
				throw new MetadataException(IQMetadataResourceBundle
					.getMessageString(
						"ServerProperties.InvalidElementName.fmt.txt",
						new Object[] { tagName }));
			}

			// The nameId map is needed only to resolve bases during this parse.
			map.clear();
			return result;
		}
		catch (IOException ex) {
			throw new MetadataException(
				ex,
				IQMetadataResourceBundle.getStringResource(
					"ServerProperties.CouldNotOpen.txt"));
		}
	}

	private static ServerProperties read(Element p_element, Map p_map)
		throws MetadataException {

		ServerProperties result;
		String name = p_element.getAttribute(ATTR_NAME);
		String id = p_element.getAttribute(ATTR_NAME_ID);
		String descriptionKey = p_element.getAttribute(ATTR_DESCRIPTION);
		String propsBase = p_element.getAttribute(ATTR_BASE);
		String vpFileName = p_element.getAttribute(ATTR_VISUAL_PROP_FILE);
		IQMetadataResourceBundle resources;
		// Labels for this element's operators and functions come from the bundle named by its
		// visualPropertiesFile attribute.
		resources = new IQMetadataResourceBundle(vpFileName);
		Vector operatorDefinitions = new Vector();
		Vector functionDefinitions = new Vector();
		Map categoryToFunctionsMap = new HashMap();
		Map categoryToOperatorsMap = new HashMap();
		Map serverAttributes = new HashMap();
		Map functionByNameIDMap = new HashMap();
		Map connectionTypeSpecificAttrsMap = new HashMap();
		ServerIdentification serverid = null;
		Function lastFunction = null;

		List children = Utils.getKidElements(p_element);
		for (int i = 0, n = children.size(); i < n; i++) {
			Element kid = (Element) children.get(i);
			String tagName = kid.getTagName();
			if (tagName.equals(TAG_OPERATOR)) {
				Operator operator = readOperators(kid, resources, id);
				if (operator != null) {
					operatorDefinitions.add(operator);
					Category cat = operator.getCategory();
					if (categoryToOperatorsMap.containsKey(cat)) {
						((ArrayList) categoryToOperatorsMap.get(cat)).add(operator);
					}
					else {
						ArrayList lst = new ArrayList();
						lst.add(operator);
						categoryToOperatorsMap.put(cat, lst);
					}
					lastFunction = operator;
				}
			}
			else if (tagName.equals(TAG_FUNCTION)) {
				Function function = readFunctions(kid, resources, id);
				functionDefinitions.add(function);

				Category cat = function.getCategory();
				if (categoryToFunctionsMap.containsKey(cat)) {
					((ArrayList) categoryToFunctionsMap.get(cat)).add(function);
				}
				else {
					ArrayList lst = new ArrayList();
					lst.add(function);
					categoryToFunctionsMap.put(cat, lst);
				}
				lastFunction = function;
			}
			else if (tagName.equals(TAG_SERVER_ATTRS)) {
				readAttributes(kid, serverAttributes);
			}
			else if (tagName.equals(
				TAG_CONNECTION_TYPE_SPECIFIC_SERVER_ATTRS)) {

				Map connectionTypeSpecificAttrMap = new HashMap();
				readAttributes(kid, connectionTypeSpecificAttrMap);
				ConnectionType connectionType =
					ConnectionType.fromPersistentForm(kid.getAttribute(
						ATTR_CONNECTION_TYPE));
				connectionTypeSpecificAttrsMap.put(
					connectionType,
					connectionTypeSpecificAttrMap);
			}
			else if (tagName.equals(TAG_SERVER_IDS)) {
				serverid = readServerId(kid);
			}

			// lastFunction is set only when this child was an Operator or Function. The definition
			// is then registered by nameId, and a second definition with the same nameId in the
			// same element is rejected.
			if (lastFunction != null) {
				String nameId = lastFunction.getNameID();
				if (functionByNameIDMap.containsKey(nameId)) {
					throw new MetadataException(IQMetadataResourceBundle
						.getMessageString(
							"ServerProperties.AmbiguousId.fmt.txt",
							new Object[] { nameId }));
				}
				else {
					functionByNameIDMap.put(nameId, lastFunction);
				}
			}
			// The reset stops attribute and identification children from registering the previous
			// definition a second time.
			lastFunction = null;
		}

		// Inheritance runs only after all of this element's own children are read. Local
		// operators, functions and attributes therefore win over the base's entries with the same
		// nameId or key. DOM returns an empty string for a missing attribute, so an empty value
		// means no base.
		if (propsBase.length() > 0) {
			// The base is looked up among ServerProperties already read from the same list. A base
			// must therefore appear earlier in the document than the element that names it.
			ServerProperties parent = (ServerProperties)p_map.get(propsBase);
			if (parent == null)
				throw new MetadataException(IQMetadataResourceBundle
					.getStringResource("ServerProperties.NotFullyDefined.txt"));
			merge(parent,operatorDefinitions,functionDefinitions,
				categoryToFunctionsMap,categoryToOperatorsMap,
				functionByNameIDMap,serverAttributes,
				connectionTypeSpecificAttrsMap);
		}

		// The vectors are trimmed only after inheritance, because merge may still add entries to
		// them.
		operatorDefinitions.trimToSize();
		functionDefinitions.trimToSize();

		result = new ServerProperties(
				name,
				id,
				descriptionKey,
				propsBase,
				operatorDefinitions,
				functionDefinitions,
				serverAttributes,
				categoryToFunctionsMap,
				categoryToOperatorsMap,
				functionByNameIDMap,
				connectionTypeSpecificAttrsMap,
				serverid);

		return result;
	}

	private static final void merge(ServerProperties parent, List operatorDefinitions,
			List functionDefinitions, Map categoryToFunctionsMap,
			Map categoryToOperatorsMap, Map functionByNameIDMap,
			Map serverAttributes, Map connectionTypeSpecificAttrsMap) {

		List parentOperators = parent.getOperators();

		for (Iterator itar = parentOperators.iterator(); itar.hasNext(); ) {

			Operator operator = (Operator)itar.next();
			// One nameId map covers both operators and functions. A base function is skipped if a
			// local operator already uses its nameId, and the reverse also holds.
			if ( ! functionByNameIDMap.containsKey(operator.getNameID()) ) {

				operatorDefinitions.add(operator);
				functionByNameIDMap.put(operator.getNameID(),operator);
			
				Category cat = operator.getCategory();
				if (categoryToOperatorsMap.containsKey(cat)) {
					((ArrayList)categoryToOperatorsMap.get(cat)).add(operator);
				}
				else {
					ArrayList lst = new ArrayList();
					lst.add(operator);
					categoryToOperatorsMap.put(cat,lst);
				}	
			}
		}

		List parentFunctions = parent.getFunctions();
		for (Iterator itar = parentFunctions.iterator(); itar.hasNext();) {
			Function function = (Function)itar.next();
			if ( ! functionByNameIDMap.containsKey(function.getNameID()) ) {
				functionDefinitions.add(function);
				functionByNameIDMap.put(function.getNameID(),function);
			
				Category cat = function.getCategory();
				if (categoryToFunctionsMap.containsKey(cat)) {
					((ArrayList)categoryToFunctionsMap.get(cat)).add(function);
				}
				else {
					ArrayList lst = new ArrayList();
					lst.add(function);
					categoryToFunctionsMap.put(cat,lst);
				}
			}	
		}

		Map ParentServerAttrs= parent.getServerAttributes();
		Set keys = ParentServerAttrs.keySet();
		for (Iterator itar = keys.iterator(); itar.hasNext();){
			Object key = itar.next();
			if ( ! serverAttributes.containsKey(key)) {
				serverAttributes.put(key,ParentServerAttrs.get(key));
			}
		}
		
		// Connection-type maps are inherited whole. If this element defines any attributes for a
		// connection type, none of the base's attributes for that type are added.
		Map ParentConnectionTypeSpecificAttrsMap = 
								parent.connectionTypeSpecificAttributeMaps;
		keys = ParentConnectionTypeSpecificAttrsMap.keySet();
		for (Iterator itar = keys.iterator(); itar.hasNext();){
			Object key = itar.next();
			if ( ! connectionTypeSpecificAttrsMap.containsKey(key)) {
				connectionTypeSpecificAttrsMap.put(key,
							ParentConnectionTypeSpecificAttrsMap.get(key));
			}
		}
	}

	private static ServerIdentification readServerId(Element p_serverid) {
		ServerIdentification result;
		String serverClass = p_serverid.getAttribute(ATTR_CLASS_IDENTIFIER);
		String serverVersion = p_serverid.getAttribute(ATTR_VERSION);
		result = null;
		result = new ServerIdentification(serverClass, serverVersion);

		return result;
	}

	private static Operator readOperators(
		Element p_operator,
		IQMetadataResourceBundle p_resources,
		String p_serverID)
		throws MetadataException {

		Operator result = null;
		String functionNameID =
			DOMUtilities.getAttr(p_operator, ATTR_NAME_ID);
		try {
			String operatorSyntax =
				DOMUtilities.getAttr(p_operator, ATTR_SYNTAX_TOKEN);

			// Precedence defaults to 0 when the attribute is absent. A non-numeric value is
			// reported as a MetadataException that names the operator.
			int precedence =
				DOMUtilities.getIntAttr(p_operator, ATTR_PRECEDENCE, 0);

			String category = DOMUtilities.getAttr(p_operator, ATTR_CATEGORY);
			Vector functionSignatures = new Vector();
			List children = Utils.getKidElements(p_operator);
			for (int i = 0, n = children.size(); i < n; i++) {
				Element kid = (Element) children.get(i);
				if (kid.getTagName().equals(TAG_SIGNATURE))
					functionSignatures.add(readFunctionSignature(kid));
			}
			functionSignatures.trimToSize();

			result =
				new Operator(
					p_serverID,
					functionNameID,
					precedence,
					operatorSyntax,
					Category.fromPersistentForm(category),
					functionSignatures,
					p_resources);
		}
		catch (NumberFormatException ex) {
			throw new MetadataException(ex, IQMetadataResourceBundle
					.getMessageString(
						"ServerProperties."
							+ "InvalidPrecedenceValue.fmt.txt",
						new Object[] { functionNameID }));
		}

		return result;
	}

	private static Function readFunctions(
		Element p_function,
		IQMetadataResourceBundle p_resources,
		String p_serverID)
		throws MetadataException {

		Function result;
		String functionNameID =
			p_function.getAttribute(ATTR_NAME_ID);
		String functionSyntax =
			p_function.getAttribute(ATTR_SYNTAX_TOKEN);
		String category =
			p_function.getAttribute(ATTR_CATEGORY);
		boolean distinct =
				DOMUtilities.getBooleanAttr(
					p_function,
					ATTR_DISTINCT,
					false);

		Vector functionSignatures = new Vector();
		List children = Utils.getKidElements(p_function);
		for (int i = 0, n = children.size(); i < n; i++) {
			Element kid = (Element) children.get(i);
			if (kid.getTagName().equals(TAG_SIGNATURE))
				functionSignatures.add(readFunctionSignature(kid));
		}

		// The category is checked before the Function is built. The error names the function as
		// serverID.nameID.
		if (Category.fromPersistentForm(category) == null) {
			String errMsg =
				IQMetadataResourceBundle.getMessageString(
					"ServerProperties.InvalidCategory.fmt.txt",
					new Object[] {
						category,
						p_serverID
							+ ServerProperties.DOT
							+ functionNameID });

			throw new MetadataException(errMsg);
		}

		functionSignatures.trimToSize();
		result =
			new Function(
				p_serverID,
				functionNameID,
				functionSyntax,
				distinct,
				Category.fromPersistentForm(category),
				functionSignatures,
				p_resources);

		return result;
	}

	private static FunctionSignature readFunctionSignature(Element p_signature)
		throws MetadataException {

		FunctionSignature result;
		String syntaxTemplate =
			DOMUtilities.getAttr(p_signature, ATTR_SYNTAX_TEMPLATE);
		ParameterType returnType =
			ParameterType.fromPersistentForm(DOMUtilities.getAttr(
				p_signature,
				ATTR_RETURN_TYPE));
		// Every child element is read as a parameter, whatever its tag. Document order gives the
		// parameter position.
		List children = Utils.getKidElements(p_signature);
		Vector parms = new Vector();
		for (int i = 0; i < children.size(); i++) {
			Element kid = (Element) children.get(i);
			parms.add(readParameter(kid));
		}
		parms.trimToSize();
		result = new FunctionSignature(syntaxTemplate, returnType, parms);

		return result;
	}

	private static Parameter readParameter(Element p_parm)
		throws MetadataException {

		Parameter result;
		String parmTypeStr = DOMUtilities.getAttr(p_parm, ATTR_TYPE);
		boolean varying = DOMUtilities.getBooleanAttr(p_parm, ATTR_IS_VARYING, false);
		ArrayList enumerations = new ArrayList();
		ParameterType type = ParameterType.fromPersistentForm(parmTypeStr);
		
		// The enumList attribute is split on every comma without trimming, and empty entries are
		// kept. "A,,B" gives "A", "", "B", and "A, B" gives "A", " B". For any other parameter
		// type the enumeration list is empty rather than null.
		if (type == ParameterType.PARM_ENUMERATION) {
			String enumList = DOMUtilities.getAttr(p_parm, ATTR_ENUMERATION_LIST);
			
			int startIdx = 0;
			int commaIdx = enumList.indexOf(',');
			
			while (commaIdx != -1) {
				ConstantExpression constEx = new ConstantExpression();
				constEx.setExpressionType(3);
				constEx.setValue(enumList.substring(startIdx, commaIdx));
				enumerations.add(constEx);
				
				startIdx = commaIdx + 1;
				commaIdx = enumList.indexOf(',', startIdx);
			}
			
			ConstantExpression constEx2 = new ConstantExpression();
			constEx2.setExpressionType(3);
			constEx2.setValue(enumList.substring(startIdx));
			enumerations.add(constEx2);
			enumerations.trimToSize();
		}				
		result = new Parameter(type, varying, enumerations);

		return result;
	}

	/**
	 * Every child element becomes a name/value pair. A name that repeats keeps its last value.
	 */
	private static void readAttributes(Element p_map, Map p_attributes) {
		List children = Utils.getKidElements(p_map);
		for (int i = 0, n = children.size(); i < n; i++) {
			Element kid = (Element) children.get(i);
			p_attributes.put(
				DOMUtilities.getAttr(kid, ATTR_NAME),
				DOMUtilities.getAttr(kid, ATTR_VALUE));
		}
	}
	/**
	 * Returns an input stream for the specified resource file.
	 * @throws MetadataException if the resource file can't be accessed
	 */
	private static InputStream getServerPropertiesFile(final String p_resource)
		throws MetadataException {

		// The lookup runs privileged, so only this class's own permissions apply to reading the
		// resource. The relative name resolves against this class's package.
		InputStream result = null;
		Object[] args = new Object[] { p_resource };
		try {
			PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
				public Object run() {
					Class requestor =
						serverPropertiesClass == null
							? serverPropertiesClass =
								loadClass(
					"com.ralnoro.iquery.metadata.serverprop.ServerProperties")
							: serverPropertiesClass;
					return (InputStream) (requestor.getResourceAsStream(p_resource));
				}
			};

			result = (InputStream) AccessController.doPrivileged(action);
		}
		catch (PrivilegedActionException ex) {
			throw new MetadataException(ex.getException(),
				IQMetadataResourceBundle.getMessageString(
					"ServerProperties.ErrorLoadingRes.fmt.txt",
					args));
		}

		// getResourceAsStream returns null for a resource that does not exist, so a null stream is
		// reported as a loading error.
		if (result == null)
			throw new MetadataException(
				IQMetadataResourceBundle.getMessageString(
					"ServerProperties.ErrorLoadingRes.fmt.txt",
					args));

		return result;
	}
	
	/**
	 * Validates the given program text against the given rules,
	 * passed as one comma separated string.
	 * @param p_text the text to inspect.
	 * @param p_rules the string of rules separated by a comma.
	 * @return the Reason for the first failed rule, or null if all rules pass
	 * or either argument is null.
	 */
	public Reason validateByRules(String p_text, String p_rules) {
		
		if(p_text == null)
			return null;
		if(p_rules == null)
			return null;
		
		List rules = new ArrayList();
		// StringTokenizer drops empty tokens, so "a,,b" yields only "a" and "b".
		StringTokenizer tokenizer =
			new StringTokenizer(p_rules,",");
		while(tokenizer.hasMoreTokens()) {
			rules.add(tokenizer.nextToken());
		}
		
		return validateByRules(p_text, rules);
	}
	
	/**
	 * Validates the given program text against the given rules.
	 * A rule containing commas is treated as a list of rules.
	 * @param p_text the text to inspect.
	 * @param p_rules the list of rules to check.
	 * @return the Reason for the first failed rule, or null if all rules pass
	 * or either argument is null.
	 */
	public Reason validateByRules(String p_text, List p_rules) {
		
		if(p_text == null)
			return null;
		
		if(p_rules == null)
			return null;
		
		Iterator i = p_rules.iterator();
		while(i.hasNext()) {
			String rule = (String) i.next();
			
			if(rule == null || rule.length() == 0) // no rule;
				continue;
			
			// A list entry that contains commas is split and checked as its own rule list. The
			// first failure found there is returned.
			if(rule.indexOf(',')!= -1) {
				Reason result=  validateByRules(p_text, rule);
				if(result != null)
					return result;
				continue;
			}
				
			// Rule names are compared without regard to case. Names that are not recognized are
			// ignored and never fail.
			if(rule.compareToIgnoreCase(VALIDATE_RULE_NO_SQUARE_BRACKETS)==0) {
				char[] forbiden = new char[] {'[',']'};
				// '[' is checked before ']'. For "a]b[" the reported character is '[' at index 3,
				// not the earlier ']'.
				for(int c = 0; c < forbiden.length; c++) {
					int pos = p_text.indexOf(forbiden[c]);
					if(pos != -1) {
						String str = new StringBuffer("").append(forbiden[c]).toString();
						Object[] args = new Object[] {str, new Integer(pos)};
						return new Reason(
							p_text,
							5,
							0,
							"ServerProperties.StringFailedRuleAtChar.fmt.txt",
							args);
					}
				}	
			}				
		}
		
		return null; // everything was ok.
	}
	
	/**
	 * Creates the aggregate cache if it has not already been built.
	 * The syntax templates of the aggregate function signatures are
	 * converted to upper case.
	 */
	synchronized protected void buildAggregateFormatsCache() {
		// The cache is built at most once per instance. If there are no aggregate functions, the
		// field stays null and the build is attempted again on every call.
		if(this.aggregateFormats != null)
			return;
		
		List results = new ArrayList();
		List aggrFunctions = getFunctions(Category.CAT_AGGREGATE);
			if(aggrFunctions == null || aggrFunctions.size()==0) {
				return;
		} else {
			Iterator it = null;
			it = aggrFunctions.iterator();
			Function nextFunction = null;
			while (it.hasNext()) {
				nextFunction = (Function) it.next();
				FunctionSignature fSig = null;
				List sigs = nextFunction.trustedGetSignatures();
				Iterator sit = sigs.iterator();
				while (sit.hasNext()) {
					fSig = (FunctionSignature) sit.next();
					String sigDecl = fSig.getDefaultSyntaxTemplate();
					// {1} and {2} capture the text before and after
					// the aggregate function template
					String mxedString = 
						new StringBuffer("{1}")
							.append(sigDecl)
							.append("{2}")
							.toString().toUpperCase();
					// MessageFormat applies its own pattern syntax to the template, including
					// quote handling. This is why quoted literals are removed from the text before
					// matching.
					MessageFormat mTempFormat = new MessageFormat(mxedString);
					
					results.add(mTempFormat);
				}
			}
		}
		
		this.aggregateFormats = results;
	}

	/**
	 * Determine whether an aggregate form is included with the given program text.
	 * <br>Quoted strings are removed from the text before matching, since
	 * MessageFormat does not support them. A match is accepted when the text
	 * before the aggregate function is empty or ends with one of
	 * VALID_PREFIXES_TO_AGGS.
	 */
	public boolean containsAggregateFunction(String p_programText)
		throws MetadataException {

		if(this.aggregateFormats == null)
			this.buildAggregateFormatsCache();
			
	 	if(this.aggregateFormats == null || this.aggregateFormats.size()==0)
	 		return false;
	 	
	 	// Whitespace before an opening parenthesis is collapsed so that "SUM (X)" and "SUM(X)"
	 	// both match a template written as "SUM(...)". The text must not be null.
	 	String ptext= p_programText.replaceAll("[\\s]+\\(","(");
	 	
	 	StringBuffer sbText = new StringBuffer(ptext.toUpperCase());
	 	int strBegin = -1;
	 	char strBegin_v = ' ';
	 	// Quoted literals are cut out so that a quote or an aggregate name inside a string never
	 	// matches. For "A 'X' B" the opening quote and X are deleted, the closing quote becomes a
	 	// space, and the result is "A   B". An unterminated literal is left as it is.
	 	for(int c = 0; c < sbText.length(); c++) {
	 		char current = sbText.charAt(c);
	 		
	 		// string values are not supported by MessageFormat
	 		if(current == '"' || current == '\'') {
	 			if(strBegin >= 0) { // end string
	 				// A quote of the other kind inside a literal, such as the apostrophe in "it's"
	 				// within double quotes, neither ends the literal nor starts a new one.
	 				if(strBegin_v != current)
	 					continue;
	 				sbText.setCharAt(c,' '); // replace closing quote with a space
	 				sbText.delete(strBegin,c);
	 				// Scanning resumes at the space that replaced the closing quote, because the
	 				// deletion shifted every later character left.
	 				c = strBegin;
	 				strBegin = -1;
	 			} else {
	 				strBegin = c;
	 				strBegin_v = current;
	 			}
	 		}
	 	}
	 		
	 	String txtToMatch = sbText.toString();
	 	Iterator it = this.aggregateFormats.iterator();
	 	while(it.hasNext()) {
	 		MessageFormat mFormat = (MessageFormat) it.next();
	 		
	 		// Each format is tried from the start of the text. The first one whose prefix check
	 		// passes ends the search.
	 		Object[] parm = mFormat.parse(txtToMatch , new ParsePosition(0) );
	 		
	 		if(parm != null) {
	 			boolean okPreBeginning = false;
		 		if(parm.length== 0) // unlikely since one parm must match
		 			return true;
		 		
				if(parm.length> 0) {
					// The {1} placeholder is the text before the aggregate template, so the parse
					// result holds that prefix at index 1.
					String parm0 = (String) parm[1];
					int len = parm0.length();
					if(len ==0)
						okPreBeginning = true;
					if(len >0) {
						char lst0 = parm0.charAt(len-1);
						// The prefix must be empty or end in a delimiter, so a longer identifier
						// is not taken for an aggregate. "MYSUM(A)" leaves prefix "MY" and is
						// rejected; "1+SUM(A)" leaves prefix "1+" and is accepted.
						if(VALID_PREFIXES_TO_AGGS.indexOf(lst0) != -1)
							okPreBeginning = true;
					}
				}
				
				if(okPreBeginning == true) {
					return true;
				}
	 		}
	 	}
	 	return false;
	}
	
	public static Function[] sortFunctionsListByLabel(List p_functions) {
		Function[] functions = 
			(Function[])(p_functions.toArray(new Function[p_functions.size()]));
		// A new array is sorted and the input list is left unchanged. Null entries sort first, and
		// labels are compared case-sensitively.
		Arrays.sort(functions, new Comparator() {
			
			public boolean equals(Object o) {
				return this == o;
			}
			
			public int compare(Object f1, Object f2) {
				int result = 0;
				if (f1 == null) {
					if (f2 == null)
						result = 0;
					else
						result = -1;
				}
				else {
					if (f2 == null)
						result = 1;
					else
						result = 
							((Function) f1).getLabel().compareTo(
								((Function) f2).getLabel()
							);
				}
				return result; 
				
			}}	
		);
		return functions;
	}
	
	/**
	 * The Class object for this class is stored here on first use by the resource lookup and the
	 * error logging.
	 */
	static Class serverPropertiesClass;
	
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			// A missing class is turned into an unchecked error, so callers need not declare
			// ClassNotFoundException.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}	
}

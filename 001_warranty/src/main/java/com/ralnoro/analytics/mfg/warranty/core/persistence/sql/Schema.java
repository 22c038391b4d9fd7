package com.ralnoro.analytics.mfg.warranty.core.persistence.sql;

import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * This class provides a convenience for managing (supporting) multiple schemas (libraries).  The string values of 
 * the various schema names are configurable. SQL statements refer to schema names generically, and those semantic
 * tokens are mapped to the actual schema names in the SQL property files at runtime. For example:
 * <code>
 * 	select DV_DISPLAY_STRING, DV_ACTUAL_STRING from %EIOUT%.DIMENSION_VALUES where DV_NAME = 'report'
 * </code>
 * becomes
 * <code>
 * 	select DV_DISPLAY_STRING, DV_ACTUAL_STRING from WTYEIOUT.DIMENSION_VALUES where DV_NAME = 'report'
 * </code>
 * if 'WTYEIOUT' is the name of your EIOUT schema.
 *
 * There is a unique prefix associated with each Schema object.  This prefix is contained in the names of the 
 * resources in the SQL property files.  The named property value is the SQL string.
 * <p>
 * For example, in the EIOUT SQL file, there is an entry like:
 * <code>
 * 	eiout.select.when.dvBy.Calendar=select DV_DISPLAY_STRING, DV_ACTUAL_STRING from %EIOUT%.DIMENSION_VALUES where DV_NAME = 'report'
 * </code>
 * where "eiout" is the prefix, and "select.when.dvBy.Calendar" is the SQL key name.
 * </p><p>
 * Various DAOs usually call the static getSqlString method in this class passing two arguments.  The first 
 * argument is the whole property name for the resource, and the second is the <code>SessionInfo</code>
 * being handled. When the call takes place, the prefix of the key selects the target
 * <code>Schema</code> object. SQL resources of all schemas are loaded when this class is initialized.
 * </p><p>
 * When library overrides are allowed, the schema tokens are replaced each time a SQL string is requested;
 * otherwise they are replaced once when the SQL file is loaded.
 * </p><p>
 * Note that prefixes should be unique, as the schemas are kept in a map keyed by prefix.
 * </p>
 *
 */
public class Schema {
	
	//Pre-initialize the static tokens and their replacements...
	private static String[] _userdlTokens = null;
	private static String[] _userdlReplacements = null;
	private static String[] _eioutTokens = null;
	private static String[] _eioutReplacements = null;
	private static String[] _parmslTokens = null;
	private static String[] _parmslReplacements = null;
	private static String[] _secmapTokens = null;
	private static String[] _secmapReplacements = null;
	private static String[] _userrlTokens = null;
	private static String[] _userrlReplacements = null;
	private static String[] _sashelpTokens = null;
	private static String[] _sashelpReplacements = null;
	private static String[] _teradataTokens = null;
	private static String[] _teradataReplacements = null;
	private static String[] _lookupTokens = null;
	private static String[] _lookupReplacements = null;
	/**
	 * This initializer must stay above the static block. The constructor reads this flag while the
	 * block runs, and a static field declared below it would still be false at that point.
	 */
	private static final boolean ALLOW_LIB_OVERRIDES = Configuration.ALLOW_LIB_OVERRIDES.getBooleanValue();
	
	/*****************************************************
	 * Publicly available static Schema references
	 ****************************************************/
	/**
	 * USERDL Schema
	 */
	public static Schema USERDL = null;
	
	/**
	 * EIOUT Schema
	 */
	public static Schema EIOUT = null;
	
	/**
	 * PARMSL Schema
	 */
	public static Schema PARMSL = null;
	
	/**
	 * SECMAP Schema
	 */
	public static Schema SECMAP = null;
	
	/**
	 * USERRL Schema
	 */
	public static Schema USERRL = null;
	
	/**
	 * SASHELP Schema
	 */
	public static Schema SASHELP = null;
	
	/**
	 * Teradata database (if in use)
	 */
	public static Schema TERADATA = null;
	
	/**
	 * LOOKUP Schema
	 */
	public static Schema LOOKUP = null;
	
	/**
	 * Generic access to all schemas aggregated here. Note that prefixes should be unique. 
	 */
	private static HashMap _schemas = new HashMap(6);
	
	/**
	 * The prefix delimiter. Note: a delimiter is required 
	 */
	private static final String SQL_KEY_DELIM = ".";
	
	/** 
	 * The schema (library) name
	 */
	private String _name;

	/**
	 * The regular expressions used for finding <em>tokens</em> in the SQL statements representing
	 * those that should be replaced by the corresponding value in _replacements.
	 */
	private String[] _tokens;
	
	/**
	 * An array used for replacing values found by matching regular expressions in _tokens
	 */
	private String[] _replacements;
	
	/** 
	 * The value associated with this key is used as a prefix for all SQL key names to select
	 * property names from this particular Schema
	 */
	private String _sqlKeyPrefix;
	
	/**
	 * The map of sql properties
	 */
	private Map _sql;

	static {
		//Initialize the tokens and their replacements...
		initTokensAndReplacements();
		
		//Create the static schema members - at this point, we can't use the SessionInfo
		initSchemas();
		
		//Keep track of em
		_schemas.put(USERDL.getSQLKeyPrefix(), USERDL);
		// The map is keyed by the lower-case prefix, because getSqlString lower-cases the key
		// prefix before the lookup. Two schemas with the same prefix would leave only the last one
		// reachable.
		_schemas.put(EIOUT.getSQLKeyPrefix(), EIOUT);
		_schemas.put(PARMSL.getSQLKeyPrefix(), PARMSL);
		_schemas.put(SECMAP.getSQLKeyPrefix(), SECMAP);
		_schemas.put(SASHELP.getSQLKeyPrefix(), SASHELP);
		_schemas.put(USERRL.getSQLKeyPrefix(), USERRL);
		_schemas.put(TERADATA.getSQLKeyPrefix(), TERADATA);
		_schemas.put(LOOKUP.getSQLKeyPrefix(), LOOKUP);
	}
	
	/**
	 * Each token is a regular expression with the percent signs escaped. It is paired by index
	 * with the replacement at the same position.
	 */
	private static void initTokensAndReplacements() {
		_userdlTokens = new String[]{"\\%USERDL\\%"};
		_userdlReplacements = new String[]{Configuration.USERDL_SCHEMA.getValue()};

		_eioutTokens = new String[]{"\\%EIOUT\\%"};
		_eioutReplacements = new String[]{Configuration.EIOUT_SCHEMA.getValue()};

		// PARMSL SQL also resolves %SECMAP%. By default it points at the PARMSL schema, the same
		// as %PARMSL%.
		_parmslTokens = new String[]{"\\%PARMSL\\%","\\%SECMAP\\%"};
		_parmslReplacements = new String[]{Configuration.PARMSL_SCHEMA.getValue(),Configuration.PARMSL_SCHEMA.getValue()};

		// The SECMAP token also resolves to the PARMSL schema unless info-map security is enabled.
		_secmapTokens = new String[]{"\\%SECMAP\\%"};
		_secmapReplacements = new String[]{Configuration.PARMSL_SCHEMA.getValue()};

		_userrlTokens = new String[]{"\\%USERRL\\%"};
		_userrlReplacements = new String[]{Configuration.USERRL_SCHEMA.getValue()};

		_sashelpTokens = new String[]{"\\%SASHELP\\%"};
		_sashelpReplacements = new String[]{Configuration.SASHELP_SCHEMA.getValue()};
		
		_teradataTokens = new String[]{"\\%TERADATA\\%"};
		_teradataReplacements = new String[]{Configuration.TERADATA_SCHEMA.getValue()};
		
		_lookupTokens = new String[]{"\\%LOOKUP\\%"};
		_lookupReplacements = new String[]{Configuration.LOOKUP_SCHEMA.getValue()};
		
		// This must run before initSchemas, because each Schema keeps these arrays. Without
		// overrides, it also writes them into its SQL at load time.
		if(AppCon.getQueueConfig().isInfoMapSecurityEnabled()){
			_parmslReplacements = new String[]{Configuration.PARMSL_SCHEMA.getValue(), Configuration.SECMAP_SCHEMA.getValue()};
			_secmapReplacements = new String[]{Configuration.SECMAP_SCHEMA.getValue()};
		}
	}
	
	/**
	 * Each constructor loads its SQL file. A missing or unreadable file throws
	 * IllegalStateException during static initialization, and the class then fails to load.
	 */
	private static void initSchemas() {
		USERDL = new Schema(Configuration.USERDL_SCHEMA.getValue(), _userdlTokens, _userdlReplacements, Configuration.USERDL_SQL_FILE.getValue(), "userdl");
		EIOUT = new Schema(Configuration.EIOUT_SCHEMA.getValue(), _eioutTokens, _eioutReplacements, Configuration.EIOUT_SQL_FILE.getValue(), "eiout");
		PARMSL = new Schema(Configuration.PARMSL_SCHEMA.getValue(), _parmslTokens, _parmslReplacements, Configuration.PARMSL_SQL_FILE.getValue(), "parmsl");
		SECMAP = new Schema(Configuration.SECMAP_SCHEMA.getValue(), _secmapTokens, _secmapReplacements, Configuration.SECMAP_SQL_FILE.getValue(), "secmap");
		USERRL = new Schema(Configuration.USERRL_SCHEMA.getValue(), _userrlTokens, _userrlReplacements, Configuration.USERRL_SQL_FILE.getValue(), "userrl");
		SASHELP = new Schema(Configuration.SASHELP_SCHEMA.getValue(), _sashelpTokens, _sashelpReplacements, Configuration.SASHELP_SQL_FILE.getValue(), "sashelp");
		TERADATA = new Schema(Configuration.TERADATA_SCHEMA.getValue(), _teradataTokens, _teradataReplacements, Configuration.TERADATA_SQL_FILE.getValue(), "teradata");
		LOOKUP = new Schema(Configuration.LOOKUP_SCHEMA.getValue(), _lookupTokens, _lookupReplacements, Configuration.LOOKUP_SQL_FILE.getValue(), "lookup");
	}

	/*****************************************************************************
	 * Public static helper methods (to keep the rest out of clients and dao's)
	 ****************************************************************************/
	/**
	 * Resolve the named resource and return the SQL string from the appropriate SQL property file.
	 * The prefix of the key selects the schema. When library overrides are allowed, the schema
	 * tokens are replaced here; otherwise they were already replaced when the file was loaded.
	 * Keys without a known prefix are returned unchanged.
	 * 
	 * @param <code>sqlKey</code> is a String representing the SQL resource name - prefixed
	 * by an associated schema's key name prefix (e.g., "userrl")
	 * @param <code>si</code> the session being handled
	 */
	public static String getSqlString(String sqlKey, SessionInfo si) {
		Schema schema = null;
		
		if (sqlKey != null) {
			// The prefix is everything before the first dot. For example, "EIOUT.select.x" gives
			// "eiout" after lower-casing.
			int idx = sqlKey.indexOf(SQL_KEY_DELIM);
			if (idx > -1) {
				String schemaKey = sqlKey.substring(0, idx).toLowerCase();
				schema = (Schema)_schemas.get(schemaKey);
				if (schema != null) {
					// A key missing from the file comes back as the key text itself. With
					// overrides allowed, token replacement then runs on that text.
					String sql = schema.getSQLResource(sqlKey);
					// With overrides allowed, tokens are replaced on every call. Otherwise the
					// constructor has already replaced them.
					if(ALLOW_LIB_OVERRIDES){
						sql = getSqlString(schema, sql, si);
					}
					return sql;
				}
			}
		}
		// A null key, a key without a dot or an unknown prefix is returned unchanged.
		return sqlKey;
	}

	/**
	 * Replaces the schema's tokens in the given SQL with their replacements.
	 * 
	 * @param schema
	 * @param sql
	 * @return the SQL with the tokens replaced
	 */
	private static String getSqlString(Schema schema, String sql)
	{
		// Without a session every token gets its configured replacement.
		return getSqlString(schema, sql, null);
	}
	
	/**
	 * Replaces the schema's tokens in the given SQL, using the session's name for this schema
	 * wherever the configured name of this schema would be used.
	 */
	private static String getSqlString(Schema schema, String sql, SessionInfo si)
	{
		// Tokens are applied in index order. The replacements array must be at least as long as
		// the tokens array, and a null sql throws NullPointerException.
		String[] tokens = schema.getSQLFileTokenRegex();
		String[] replacements = schema.getSQLFileTokenReplacements();
		String name = schema.getName(si);
		for(int tIndex = 0; tIndex < tokens.length; tIndex++){
			String replacement = replacements[tIndex].equals(schema._name) ? name : replacements[tIndex];
			sql = sql.replaceAll(tokens[tIndex], replacement);
		}
		return sql;
	}
	
	/**
	 * This is a convenience method when a particular command requires the Schema NAME and
	 * only has the associated SQL key prefix. Unknown prefixes are returned unchanged.
	 * @param <code>SessionInfo si</code>
	 * @param <code>String schemaSqlKeyPrefix</code>
	 * @return the schema name, or its session override
	 */
	public static String getSchemaName(SessionInfo si, String schemaSqlKeyPrefix) {
			// Prefixes match without regard to case. "sashelp", "teradata" and any other prefix
			// fall through and are returned as given.
			if ("parmsl".equalsIgnoreCase(schemaSqlKeyPrefix)) {
				return getSchemaName(si, PARMSL);
			} else { 
				if ("secmap".equalsIgnoreCase(schemaSqlKeyPrefix)) {
					return getSchemaName(si, SECMAP);
				} else { 
					if ("userdl".equalsIgnoreCase(schemaSqlKeyPrefix)) {
						return getSchemaName(si, USERDL);
					} else { 
						if ("userrl".equalsIgnoreCase(schemaSqlKeyPrefix)) {
							return getSchemaName(si, USERRL);
						} else { 
							if ("eiout".equalsIgnoreCase(schemaSqlKeyPrefix)) {
								 return getSchemaName(si, EIOUT);
							} else { 
								if ("lookup".equalsIgnoreCase(schemaSqlKeyPrefix)) {
									 return getSchemaName(si, LOOKUP);
								}
							}
						}
					}
				}
			}
		return schemaSqlKeyPrefix;
	}

	/**
	 * This will return the library name or override name used internally by the SessionInfo
	 * for the requested Schema.
	 */
	public static String getSchemaName(SessionInfo si, Schema schema) {
		if(ALLOW_LIB_OVERRIDES){
			// For example, the EIOUT key is "wrtyanl.lib.override.eiout", and the configured name
			// is the default. si must not be null here, unlike in getName.
			StringBuffer propertyKey = new StringBuffer("wrtyanl.lib.override.");
			propertyKey.append(schema.getSQLKeyPrefix());
			String schemaNameOverride = (String)si.getSessionProperty(propertyKey.toString(), schema._name);
			return schemaNameOverride;
		} else {
			return schema._name;
		}
	}
	
	/*****************************************************************************
	 * Implementation components - not accessible by clients.
	 ****************************************************************************/
	
	/**
	 * Sets up private members and loads the SQL Resources for the Schema. When library
	 * overrides are not allowed, the schema tokens are replaced once here.
	 */
	private Schema(String name, String[] tokens, String[] replacements, String sqlFileName, String sqlKeyPrefix) {
		// The tokens and replacements are set before the file is loaded, since the load may
		// already apply them through getSqlString.
		_name = name;
		_tokens = tokens;
		_replacements = replacements;
		
		// With a null prefix, no SQL is loaded, _sql stays null, and getSQLResource returns every
		// key unchanged.
		if (sqlKeyPrefix != null) {
			_sqlKeyPrefix = sqlKeyPrefix;
			//Load the SQL properties for the Class...
			InputStream is = null;
			Properties p = new Properties();
			try {
				is = this.getClass().getResourceAsStream(sqlFileName);
				// getResourceAsStream resolves a name without a leading slash relative to this
				// class's package.
				if (is == null) {
					throw new IllegalStateException("Can't load SQL resource file: " + sqlFileName);
				}
				p.load(is);
				// The loop only replaces values of existing keys. That is no structural change, so
				// the keySet iterator stays valid.
				if(!ALLOW_LIB_OVERRIDES){
					Iterator itr = p.keySet().iterator();
					while(itr.hasNext()){
						String key = (String)itr.next();
						String sql = p.getProperty(key);
						sql = getSqlString(this, sql);
						p.put(key, sql);
					}
				}
				// Only this copy is kept, so the Properties object can be dropped once loading
				// ends.
				_sql = new HashMap(p);
			} catch (IOException e) {
				e.printStackTrace();
				// Wrapping as an unchecked exception lets it leave the constructor, and so the
				// static initializer as well.
				throw new IllegalStateException("Problem loading SQL resource file: " + e.getMessage());
			} finally {					
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}


	/*** INSTANCE METHODS ***/
	/**
	 * Obtains the full Schema name for this library - this isn't as static as the prefix
	 * 
	 * @return the schema name, or its session override
	 * @see Configuration
	 */
	public String getName(SessionInfo si) {
		// A null session, or overrides not being allowed, gives the configured name.
		if (si != null && ALLOW_LIB_OVERRIDES) {
			StringBuffer propertyKey = new StringBuffer("wrtyanl.lib.override.");
			propertyKey.append(this.getSQLKeyPrefix());
			String overrideName = (String)si.getSessionProperty(propertyKey.toString(), _name);
			return overrideName;
		}
		return _name;
	}
	
	/**
	 * Gets the regular expressions used for matching the tokens.  These should be considered
	 * and treated as the regular expression structures (e.g. \%SECMAP\%)
	 * It is assumed that is a 1-to-1 relationship between SQL file tokens and token replacements - index order
	 * 
	 * @return
	 */
	public String[] getSQLFileTokenRegex() {
		// This returns the internal array, not a copy. Changing it changes the replacement for
		// every later request.
		return _tokens;
	}

	/**
	 * Gets the token replacement names and direct matches to the supporting regular expressions - index matters
	 * 
	 * @return
	 */
	public String[] getSQLFileTokenReplacements() {
		return _replacements;
	}

	/**
	 * Gets the prefix for the SQL keys associated with this schema
	 * 
	 * @return
	 */
	public String getSQLKeyPrefix() {
		return _sqlKeyPrefix;
	}
	
	/** 
	 * Get the SQL for a specified SQL key
	 * 
	 * @param key is unique to this class (more specifically, unique to every 
	 * Schema and properties file)
	 * @return the SQL for the SQL key, or the key itself if there is none
	 */
	public String getSQLResource(String key) {
		if (_sql != null) {
			String sql = (String)_sql.get(key);
			if (sql != null) {
				return sql;
			}
		}
		// A typo in a key therefore yields the key text as the SQL string, not an error.
		return key;
	}

	/****************************************
	 * From Object
	 ****************************************/
	@Override
	public String toString() {
		return _name;
	}
	
}

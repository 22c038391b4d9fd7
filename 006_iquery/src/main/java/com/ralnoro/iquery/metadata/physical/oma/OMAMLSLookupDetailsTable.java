/*
 * Builds SAS SQL queries against one localization detail table, which holds translated values per
 * key and locale, for a DataLocalizationModel. The static buildMLSLookup methods create or reuse
 * one instance per detail table and model type through a caller-supplied cache, then register each
 * base-table column that refers to it. Each public SQL method resolves the services-layer table
 * and columns to their repository objects and reduces them to libref, table and column names. It
 * hands these down a chain of getLookupSql overloads that writes the query text. While the query
 * is built, non-preassigned SAS libraries holding the detail table are gathered into a set, and
 * that set is then turned into LIBNAME statements, so it must be filled first.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.execution2.MLSValueInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.physical.MLSLookup;
import com.ralnoro.iquery.metadata.physical.MLSLookupDetailsTable;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.metadata.remote.Column;
import com.ralnoro.metadata.remote.CredentialResolver;
import com.ralnoro.metadata.remote.DataTable;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdLibGenInterface;
import com.ralnoro.metadata.remote.MdModelUtil;
import com.ralnoro.metadata.remote.RelationalSchema;
import com.ralnoro.metadata.remote.SASLibrary;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.ColumnInterface;
import com.ralnoro.services.information.metadata.DataTableInterface;
import com.ralnoro.services.information.metadata.RelationalSchemaInterface;
import com.ralnoro.services.information.metadata.SASLibraryInterface;
import com.ralnoro.services.information.metadata.datalocalization.DataLocalizationModel;
import com.ralnoro.services.information.metadata.datalocalization.InvalidModelOperationException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Instances change after creation: foreign key registrations and needed libraries pile up across
 * buildMLSLookup calls that share the cached instance.
 */
public class OMAMLSLookupDetailsTable implements MLSLookupDetailsTable {
	private static final Logger _logger = LogManager.getLogger(OMAMLSLookupDetailsTable.class);
	
	/**
	 * Cache key from generateLookupDefKey, the detail table's repository key joined to the model
	 * type name.
	 */
	private final String lookupQueryDefKey;
	private final DataTableInterface detailDataTable;	
	private final DataLocalizationModel.Type modelType;
	
	private final ColumnInterface keyColumn;
	private final ColumnInterface localeColumn;
	/**
	 * Keeps the model's order; the first entry serves as the default value column when no foreign
	 * key name picks another.
	 */
	private final Set<ColumnInterface> valueColumns = new LinkedHashSet<ColumnInterface>();
	/**
	 * Maps each registered base-table column to the name callers later pass in to pick it; names
	 * are compared ignoring case, and a column registered again replaces its earlier name.
	 */
	private final Map<ColumnInterface,String> foreignKeyColumns = new LinkedHashMap<ColumnInterface, String>();

	/**
	 * Libraries of the tables that reference this lookup, added by buildMLSLookup when they are
	 * not preassigned; the getter hands out this set itself so it can be added to.
	 */
	private final Set<SASLibraryInterface> _neededLibrefAssignments = new LinkedHashSet<SASLibraryInterface>();

	/**
	 * 
	 * @param detailDataTable 
	 * @return
	 */
	public static String generateLookupDefKey(DataTableInterface detailDataTable, DataLocalizationModel.Type modelType) throws MetadataException {
		// Joins the repository key and the enum constant name with a colon, so a table with key R1
		// under DETAIL_TABLES yields "R1:DETAIL_TABLES"; both remote-call exceptions are wrapped
		// in MetadataException.
		try {
			final String reposKey = detailDataTable.getReposKey();
			final String name = modelType.name();
			final String lookupDefKey = reposKey + ":" + name;
			return lookupDefKey;
		}
		catch (ServiceException se) {
			throw new MetadataException(se);
		} catch (RemoteException re) {
			throw new MetadataException(re);
		}
	}
	
	/**
	 * Creates a new MLS detail lookup query.
	 * @param model
	 * @param detailDataTable
	 * @return
	 */
	public static OMAMLSLookupDetailsTable newDetailLookupDef(String lookupQueryDefKey, DataLocalizationModel model, DataTableInterface detailDataTable) throws MetadataException {
		// Reads the type, key, locale and value columns for the detail table from the model and
		// copies them into a new instance; foreign key columns start empty and are registered
		// later.
		try {
			DataLocalizationModel.Type modelType = model.getModelType(detailDataTable);
			ColumnInterface keyColumn = model.getKeyColumn(detailDataTable);
			ColumnInterface localeColumn = model.getLocaleColumn(detailDataTable);
			List<ColumnInterface> valueColumns = model.getValueColumns(detailDataTable);
			OMAMLSLookupDetailsTable lookupQueryDef = new OMAMLSLookupDetailsTable(lookupQueryDefKey, detailDataTable, modelType, keyColumn, localeColumn, valueColumns);
			return lookupQueryDef;
		}
		catch (ServiceException se) {
			throw new MetadataException(se);
		} catch (RemoteException re) {
			throw new MetadataException(re);
		}
	}
	
	/**
	 * valueColumns is copied into the field's set, so duplicates in the model's list collapse and
	 * later changes to the list are not seen.
	 */
	private OMAMLSLookupDetailsTable(String lookupQueryDefKey, DataTableInterface detailDataTable, DataLocalizationModel.Type modelType, ColumnInterface keyColumn, ColumnInterface localeColumn, List<ColumnInterface> valueColumns) {
		super();
		this.lookupQueryDefKey = lookupQueryDefKey;
		this.detailDataTable = detailDataTable;
		this.modelType = modelType;
		this.keyColumn = keyColumn;
		this.localeColumn = localeColumn;
		this.valueColumns.addAll(valueColumns);
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.physical.MLSLookupDetailsTable#getLookupQueryDefKey()
	 */
	@Override
	public String getLookupQueryDefKey() {
		return lookupQueryDefKey;
	}

	/**
	 * @return the modelType
	 */
	public DataLocalizationModel.Type getModelType() {
		return modelType;
	}

	/**
	 * @return the _neededLibrefAssignments
	 */
	@Override
	public Set<SASLibraryInterface> getNeededLibrefAssignments() {
		return _neededLibrefAssignments;
	}

	/**
	 * @return the detailDataTable
	 */
	public DataTableInterface getDetailDataTable() {
		return detailDataTable;
	}

	/**
	 * @return the keyColumn
	 */
	public ColumnInterface getKeyColumn() {
		return keyColumn;
	}

	/**
	 * @return the localeColumn
	 */
	public ColumnInterface getLocaleColumn() {
		return localeColumn;
	}

	/**
	 * @param foreignKeyColumn
	 * @param columnName
	 */
	public void addForeignKeyColumn(ColumnInterface foreignKeyColumn, String columnName) {		
		// Called by buildMLSLookup once per referencing column; the name given here is what the
		// resolver-taking getLookupValuesSql and getValueColumnName search for.
		foreignKeyColumns.put(foreignKeyColumn, columnName);
	}
	
	/**
	 * @return the foreignKeyColumns
	 */
	public Map<ColumnInterface,String> getForeignKeyColumns() {
		return foreignKeyColumns;
	}
	
	/**
	 * @return the valueColumns
	 */
	public Set<ColumnInterface> getValueColumns() {
		return valueColumns;
	}
	
	/**
	 * Each constant fixes which parts of the select list the last getLookupSql writes: KEYS only
	 * the key, LOCALES only the locale, MATCHING_VALUE key, locale and one value column,
	 * MATCHING_WITH_EXTRA_VALUES those plus every value column by name. Filtering on keys or
	 * locale is decided by separate arguments, not by the type.
	 */
	protected static enum LookupQueryType {
		KEYS(true, false, false, false),
		LOCALES(false, true, false, false),
		MATCHING_VALUE(true, true, true, false),
		MATCHING_WITH_EXTRA_VALUES(true, true, true, true);
		
		public boolean returnKeyColumn;
		public boolean returnLocaleColumn;
		public boolean returnValueColumn;
		public boolean returnExtraColumns;
		
		private LookupQueryType(boolean returnKeyColumn, boolean returnLocaleColumn, boolean returnValueColumns, boolean returnExtraColumns) {
			this.returnKeyColumn = returnKeyColumn;
			this.returnLocaleColumn = returnLocaleColumn;
			this.returnValueColumn = returnValueColumns;
			this.returnExtraColumns = returnExtraColumns;
		}
		
	}
	
	/**
	 * @param requiredLibrefs
	 * @param baseTableColumn
	 * @param includeExtraColumns
	 * @param lookupLocaleValue 
	 * @param lookupKeyValues
	 * @return
	 * @throws MetadataException 
	 */
	public String getLookupValuesSql(Set<SASLibrary> requiredLibrefs, ColumnInterface baseTableColumn, boolean includeExtraColumns, Locale lookupLocaleValue, Object...lookupKeyValues) throws MetadataException {
		// Both choices return key, locale and value; the extra flag only adds the full list of
		// value columns after _value_. Libraries that need assigning are added to requiredLibrefs
		// as a side effect.
		LookupQueryType lookupType = includeExtraColumns ? LookupQueryType.MATCHING_WITH_EXTRA_VALUES : LookupQueryType.MATCHING_VALUE;
		try {
			String sql = getLookupSql(requiredLibrefs, lookupType, baseTableColumn, lookupLocaleValue, lookupKeyValues);
			return sql;
		} catch (ServiceException se) {
			throw new MetadataException(se);
		} catch (RemoteException re) {
			throw new MetadataException(re);
		}
		catch (MdException re) {
			throw new MetadataException(re);
		}
	}
	
	/**
	 * Passing only two nulls leaves the key varargs as an empty array, so neither a key filter nor
	 * a locale filter is written and every row comes back with all columns.
	 */
	public String servicesEverythingSql(Set<SASLibrary> needLibrefAssignments) throws MetadataException {
		try {
			String sql = getLookupSql(needLibrefAssignments, LookupQueryType.MATCHING_WITH_EXTRA_VALUES, null, null);
			return sql;
		}
		catch (ServiceException se) {
			throw new MetadataException(se);
		} catch (RemoteException re) {
			throw new MetadataException(re);
		}
		catch (MdException re) {
			throw new MetadataException(re);
		}
	}

	/**
	 * Returns the distinct locale column values over the whole table, ordered by locale.
	 */
	public String servicesLookupLocalesSql(Set<SASLibrary> needLibrefAssignments) throws MetadataException {
		try {
			String sql = getLookupSql(needLibrefAssignments, LookupQueryType.LOCALES, null, null);
			return sql;
		}
		catch (ServiceException se) {
			throw new MetadataException(se);
		} catch (RemoteException re) {
			throw new MetadataException(re);
		}
		catch (MdException re) {
			throw new MetadataException(re);
		}
	}
	
	/**
	 * Returns the distinct key values over the whole table, ordered by key.
	 */
	public String servicesLookupKeysSql(Set<SASLibrary> needLibrefAssignments) throws MetadataException {
		try {
			String sql = getLookupSql(needLibrefAssignments, LookupQueryType.KEYS, null, null);
			return sql;
		}
		catch (ServiceException se) {
			throw new MetadataException(se);
		} catch (RemoteException re) {
			throw new MetadataException(re);
		}
		catch (MdException re) {
			throw new MetadataException(re);
		}
	}

	/**
	 * @param requiredLibrefs
	 * @param lookupType
	 * @param baseTableColumn
	 * @param lookupLocaleValue
	 * @param lookupKeyValues
	 * @return
	 * @throws RemoteException
	 * @throws ServiceException
	 * @throws MdException
	 * @throws MetadataException
	 */
	private String getLookupSql(final Set<SASLibrary> requiredLibrefs, LookupQueryType lookupType, final ColumnInterface baseTableColumn, final Locale lookupLocaleValue, final Object... lookupKeyValues) throws RemoteException, ServiceException, MdException, MetadataException {
		// An empty key array counts as no key filter, the same as null.
		final boolean matchLocale = lookupLocaleValue != null;
		final boolean matchKeyValue = lookupKeyValues != null && lookupKeyValues.length != 0;
		
		final DataTableInterface detailDataTable = getDetailDataTable();
		// Names, SAS types and the table package are read from these repository entities, not from
		// the services objects.
		final DataTable omrDetailDataTable = getRemoteDataTable(detailDataTable);
		final ColumnInterface keyColumn = getKeyColumn();
		final Column omrKeyColumn  = getRemoteColumn(keyColumn);
		final ColumnInterface localeColumn = getLocaleColumn();
		final Set<ColumnInterface> valueColumns = getValueColumns();
		final Set<Column> omrValueColumns = new LinkedHashSet<Column>();
		
		// The LinkedHashSet drops a remote column met twice while keeping the model's order.
		if (valueColumns != null && valueColumns.size() != 0) {
			for (ColumnInterface valueColumn : valueColumns) {
				Column omrValueColumn = getRemoteColumn(valueColumn);
				omrValueColumns.add(omrValueColumn);
			}
		}
		
		// The base column is needed only to choose which value column becomes _value_; without one
		// the first value column is used.
		final Column omrForeignKeyColumn = baseTableColumn == null ? null : getRemoteColumn(baseTableColumn);
		final Column omrLocaleColumn = getRemoteColumn(localeColumn);
		
		return getLookupSql(requiredLibrefs, lookupType, omrForeignKeyColumn, omrDetailDataTable, 
				omrKeyColumn, omrLocaleColumn, omrValueColumns, matchLocale, lookupLocaleValue, matchKeyValue, lookupKeyValues);
	}

	/**
	 * @param requiredLibrefs
	 * @param lookupType
	 * @param omrForeignKeyColumn
	 * @param omrDetailDataTable
	 * @param omrKeyColumn
	 * @param omrLocaleColumn
	 * @param omrValueColumns
	 * @param matchLocale
	 * @param lookupLocaleValue
	 * @param matchKeyValue
	 * @param lookupKeyValues
	 * @return
	 * @throws RemoteException
	 * @throws MdException
	 * @throws MetadataException
	 */
	private String getLookupSql(final Set<SASLibrary> requiredLibrefs, final LookupQueryType lookupType, final Column omrForeignKeyColumn, final DataTable omrDetailDataTable, final Column omrKeyColumn, final Column omrLocaleColumn, final Set<Column> omrValueColumns, final boolean matchLocale, final Locale lookupLocaleValue, final boolean matchKeyValue, final Object... lookupKeyValues) throws RemoteException,
			MdException, MetadataException {
		// The detail table's package gives the library whose libref qualifies the table in the
		// from clause.
		final RelationalSchema omrDetailDataSchema = omrDetailDataTable.getTablePackage();
		final String detailTableLibref = OMAMLSLookupDetailsTable.getLibrefAssignment(requiredLibrefs, omrDetailDataSchema);
		// Only SAS libraries yield a libref, so a table in any other schema type stops query
		// generation here.
		if (detailTableLibref == null) {
			throw new MetadataException("The libref of the detail table \"" + omrDetailDataTable.getName() + "\" could not be found. " + omrDetailDataSchema.getName());
		}
		// Each name falls back to the SAS column name when the column name is blank; the set
		// removes names repeated by different columns, keeping first-seen order.
		final Set<String> omrValueColumnNames = new LinkedHashSet<String>();
		for (Column omrValueColumn : omrValueColumns) {
			String omrValueColumnName = omrValueColumn.getColumnName();
			if (omrValueColumnName == null || omrValueColumnName.trim().isEmpty()) {
				omrValueColumnName = omrValueColumn.getSASColumnName();
			}
			omrValueColumnNames.add(omrValueColumnName);
		}
		final String detailDataTableName = omrDetailDataTable.getTableName();
		String detailKeyColumnName = omrKeyColumn.getColumnName();
		if (detailKeyColumnName == null || detailKeyColumnName.trim().isEmpty()) {
			detailKeyColumnName = omrKeyColumn.getSASColumnName();
		}
		// A SAS column type of C marks a character key, whose values are written as quoted
		// literals and compared after trimming.
		final String columnType = omrKeyColumn.getSASColumnType();
		final boolean quoteKeyColumnValue = columnType != null && columnType.equalsIgnoreCase("C");
		String detailLocaleColumnName = omrLocaleColumn.getColumnName();
		if (detailLocaleColumnName == null || detailLocaleColumnName.trim().isEmpty()) {
			detailLocaleColumnName = omrLocaleColumn.getSASColumnName();
		}
		
		// This base-table column name is matched against the value column names further down to
		// pick _value_.
		String baseForeignKeyColumnName = null;
		if (omrForeignKeyColumn != null) {
			baseForeignKeyColumnName = omrForeignKeyColumn.getColumnName();
			if (baseForeignKeyColumnName == null || baseForeignKeyColumnName.trim().isEmpty()) {
				baseForeignKeyColumnName = omrForeignKeyColumn.getSASColumnName();
			}
		}
		
		return getLookupSql(lookupType, baseForeignKeyColumnName, detailTableLibref, 
				detailDataTableName, detailKeyColumnName, detailLocaleColumnName, omrValueColumnNames, matchLocale, lookupLocaleValue, matchKeyValue, quoteKeyColumnValue, lookupKeyValues);
	}

	/**
	 * @param baseSASLibrary
	 * @return
	 * @throws RemoteException
	 */
	public static boolean isPreassigned(SASLibrary baseSASLibrary)
			throws RemoteException {
		// Any nonzero flag counts as preassigned, and such a libref needs no LIBNAME statement.
		int isPreassigned = baseSASLibrary.getIsPreassigned();
		if (isPreassigned != 0) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * @param needLibrefAssignments
	 * @param omrDetailDataSchema
	 * @return
	 * @throws RemoteException 
	 */
	public static String getLibrefAssignment(Set<SASLibrary> needLibrefAssignments, RelationalSchema omrDetailDataSchema) throws RemoteException {
		// Returns null and adds nothing for schemas that are not SAS libraries. A SAS library that
		// is not preassigned is added to needLibrefAssignments unless a library with the same
		// libref, ignoring case, is already there; the libref is returned either way.
		String locTableLibref = null;
		if (omrDetailDataSchema instanceof SASLibrary) {
			final SASLibrary omrDetailSASLibrary = (SASLibrary) omrDetailDataSchema;
			locTableLibref = omrDetailSASLibrary.getLibref();
			if (isPreassigned(omrDetailSASLibrary)) {
				return locTableLibref;
			}
			else {
				boolean found = false;
				// Duplicates are judged by libref, not by object, so two metadata objects for one
				// libref produce one entry.
				for (SASLibrary library : needLibrefAssignments) {
					if (library.getLibref().equalsIgnoreCase(locTableLibref)) {
						found = true;
						break;
					}
				}
				
				if (!found) {
					needLibrefAssignments.add(omrDetailSASLibrary);
				}
			}
		}
		return locTableLibref;
	}

	/**
	 * @param resolver
	 * @param neededLibrefs
	 * @param requiredLibrefs
	 * @throws MetadataException 
	 */
	private void loadLibrefs(CredentialResolver resolver, Set<String> neededLibrefs, Set<SASLibrary> requiredLibrefs) throws MetadataException {
		// Turns every non-preassigned library in requiredLibrefs into a LIBNAME statement and adds
		// it to neededLibrefs; since that is a set of strings, a statement already present is not
		// repeated. Remote and metadata failures become MetadataException, and statements already
		// added stay in the set.
		try {
			try {
				for (SASLibrary library : requiredLibrefs) {
					boolean isPreassigned = isPreassigned(library);
					if (!isPreassigned) {
			
						String libnameStatement = getLibnameStatement(resolver, library);
						neededLibrefs.add(libnameStatement);
					}
				}
			}
			catch (RemoteException re) {
				throw new MetadataException(re);
			} catch (MdException re) {
				throw new MetadataException(re);
			}
		}
		finally {
		}
		
	}

	/**
	 * @param resolver
	 * @param library
	 * @return
	 * @throws RemoteException
	 * @throws MdException
	 */
	private String getLibnameStatement(CredentialResolver resolver,
			SASLibrary library) throws RemoteException, MdException {
		// A new generator is built for each library, using the resolver for credentials; the fixed
		// flags are passed as named at their declarations.
		final String prompt = null;
		final boolean encodePasswords = true;
		final boolean genFileNameForXMLLibs = true;
		final boolean ignorePreassigned = false;
		final boolean readonlyLibname = false;
		final MdLibGenInterface generator = MdModelUtil.getInstance(resolver, prompt, encodePasswords, genFileNameForXMLLibs, ignorePreassigned, readonlyLibname);
		final String libnameStatement = generator.genLibname(library);
		return libnameStatement;
	}
	
	/**
	 * @param lookupType
	 * @param foreignKeyColumnName
	 * @param tableLibrefName
	 * @param tableName
	 * @param keyColumnName
	 * @param localeColumnName
	 * @param extraColumnNames
	 * @param matchLocale
	 * @param lookupLocaleValue
	 * @param matchKeyValue
	 * @param quoteKeyColumnValue
	 * @param lookupKeyValues
	 * @return
	 * @throws MetadataException 
	 */
	private String getLookupSql(final LookupQueryType lookupType, final String foreignKeyColumnName, final String tableLibrefName, final String tableName, final String keyColumnName, final String localeColumnName, final Set<String> extraColumnNames, 
			final boolean matchLocale, final Locale lookupLocaleValue, 
			final boolean matchKeyValue, 
			final boolean quoteKeyColumnValue, final Object... lookupKeyValues) throws MetadataException {		

		// Chooses the column written as _value_: the key column when there are no value columns,
		// the base column's own name when it is one of the value column names, and otherwise the
		// first value column. With value columns LABEL and DESC, base column DESC gives DESC, and
		// base column CODE gives LABEL.
		String valueColumnName;
		if (extraColumnNames == null || extraColumnNames.size() == 0) {
			valueColumnName = keyColumnName;
		}
		else if (foreignKeyColumnName == null) {
			final String firstValueColumnName = extraColumnNames.iterator().next();
			valueColumnName = firstValueColumnName;
		}
		else {
			if (extraColumnNames.contains(foreignKeyColumnName)) {
				valueColumnName = foreignKeyColumnName;
			}
			else {
				final String firstValueColumnName = extraColumnNames.iterator().next();
				valueColumnName = firstValueColumnName;
			}
		}
		
		// Builds the locale strings from most to least specific; their iteration order becomes the
		// level numbers 1, 2, 3 and so on in the case expression.
		final Set<String> localeStrings = new LinkedHashSet<String>();
		
		if (matchLocale) {
			final String language = lookupLocaleValue.getLanguage();
			final String country = lookupLocaleValue.getCountry();
			final String variant = lookupLocaleValue.getVariant();
			
			// fr_CA gives fr_CA, then fr, then the root locale's string; a locale with a variant
			// first adds its language-and-country form. Each less specific form is added only when
			// the part it drops is present, and the set removes repeats.
			localeStrings.add(lookupLocaleValue.toString());
			
			if (variant != null && !variant.trim().isEmpty()) {
				localeStrings.add(new Locale(language, country, "").toString());
			}
			if (country != null && !country.trim().isEmpty()) {
				localeStrings.add(new Locale(language, "", "").toString());
			}
			if (language != null && !language.trim().isEmpty()) {
				localeStrings.add(new Locale("", "", "").toString());
			}						
		}
		
		return getLookupSql(lookupType, tableLibrefName, tableName, keyColumnName, localeColumnName, 
				valueColumnName, extraColumnNames, 
				matchLocale, localeStrings, 
				matchKeyValue, quoteKeyColumnValue, 
				lookupKeyValues);
	}
	
	

	/**
	 * @param lookupType
	 * @param tableLibrefName
	 * @param tableName
	 * @param keyColumnName
	 * @param localeColumnName
	 * @param valueColumnName
	 * @param extraColumnNames
	 * @param matchLocale
	 * @param localeStrings
	 * @param matchKeyValue
	 * @param quoteKeyColumnValue
	 * @param lookupKeyValues
	 * @return
	 * @throws MetadataException 
	 */
	private String getLookupSql(final LookupQueryType lookupType, final String tableLibrefName, final String tableName, final String keyColumnName, final String localeColumnName, final String valueColumnName, 
								final Collection<String> extraColumnNames, 
								final boolean matchLocale, final Collection<String> localeStrings, 
								final boolean matchKeyValue, 								
								final boolean quoteKeyColumnValue, final Object... lookupKeyValues) throws MetadataException {
		boolean returnKeyColumn = lookupType.returnKeyColumn;
		boolean returnLocaleColumn = lookupType.returnLocaleColumn;
		boolean returnValueColumn = lookupType.returnValueColumn;
		boolean returnExtraColumns = lookupType.returnExtraColumns;

		String keySourceColumn = null;
		String localeSourceColumn = null;
		
		// Every column reference is qualified with this alias, which the from clause gives to the
		// detail table.
		String tableAlias = "lookup";
		
		StringBuffer sbQuery = new StringBuffer();
		sbQuery.append("Select distinct ");
		
		// The first column is preceded by a newline only; once a column is written the separator
		// gains a comma, so later columns are listed correctly.
		String colSep = "\n    ";
		if (returnKeyColumn) {
			// Output columns get fixed aliases such as _key_, _locale_ and _value_, so the result
			// has the same names whatever the physical columns are called.
			keySourceColumn = GenerationUtil.generateFullyQualifiedIdentifier(tableAlias, keyColumnName);
			sbQuery.append(colSep)
					.append(keySourceColumn)
					.append("  as _key_");
			
			colSep = ",\n    ";
		}
		
		if (returnLocaleColumn) {
			localeSourceColumn = GenerationUtil.generateFullyQualifiedIdentifier(tableAlias, localeColumnName);
			sbQuery.append(colSep)
					.append(localeSourceColumn)
					.append(" as _locale_");
			colSep = ",\n    ";
			
			// The case expression scores each row by its trimmed locale: the first locale string
			// scores 1, the next 2, and one not in the list scores 0, which the where clause then
			// excludes. With fr_CA requested, a row in fr scores 2 and a row in de scores 0.
			if (matchLocale) {
				sbQuery	.append(colSep);
				int j = 0;
					
				sbQuery	.append("(case trim(")
							.append(localeSourceColumn)
						.append(")");
					
				for (String localeString : localeStrings) {
						j++;
					sbQuery		.append("\n      when '")
									.append(localeString)
								.append("' then " + j);
				}
				sbQuery				.append("\n      else 0 end) as _localeLevel_");
			}
		}
		else {
			localeSourceColumn = null;
		}
		
		String valueSourceColumn = null;
		// When no value column name was resolved, _value_ is left out and the separator stays as
		// it was.
		if (returnValueColumn && valueColumnName != null) {
			valueSourceColumn = GenerationUtil.generateFullyQualifiedIdentifier(tableAlias, valueColumnName);
			sbQuery.append(colSep)
					.append(valueSourceColumn)
					.append(" as _value_");
			colSep = ",\n    ";
		}
		
		// Extra columns keep their own names instead of an alias, in the same order
		// getExtraColumnNames reports them, since both drop repeated value columns first by object
		// and then by name.
		if (returnExtraColumns && extraColumnNames != null && extraColumnNames.size() > 0) {
			for (String omrValueColumnName : extraColumnNames) {
				String extraValueSourceColumn = GenerationUtil.generateFullyQualifiedIdentifier(tableAlias, omrValueColumnName);
				sbQuery	.append(colSep)
						.append(extraValueSourceColumn);
				colSep = ",\n    ";
			}
		}
		
		// The detail table is named through its libref, so the library assigned by the generated
		// LIBNAME statements is the one read.
		final String fromTable = GenerationUtil.generateFullyQualifiedIdentifier(tableLibrefName, tableName);
		sbQuery.append("\n  from ")
				.append(fromTable)
				.append(" ")
				.append(tableAlias);
		
		// A where clause is written only for a key filter, or for a locale match with the locale
		// column selected; otherwise the query covers the whole table. len marks where the current
		// line begins, for wrapping the in list.
		if (matchKeyValue || (matchLocale && returnLocaleColumn)) {
			int len = sbQuery.length();
			sbQuery.append("\n  where ");
			
			if (matchKeyValue) {
				if (quoteKeyColumnValue) {
					sbQuery.append("trim(")
							.append(keySourceColumn)
							.append(")");
				}
				else {
					sbQuery.append(keySourceColumn);
				}
				// One key is compared with =, more than one builds an in list. keySourceColumn is
				// set at this point because the MATCHING types, the only ones called with keys,
				// select the key column.
				if (lookupKeyValues.length == 1) {
					Object object = lookupKeyValues[0];
					String text = getText(object, quoteKeyColumnValue);
					sbQuery.append(" = ")
							.append(text);
				}
				else {
					sbQuery.append(" in (");
					String valSep = "";
					for (Object lookupKeyValue : lookupKeyValues) {
						sbQuery.append(valSep);
						// Starts a new indented line before a value once more than 50 characters
						// were written since the last break, so long key lists wrap with the comma
						// left at the end of the previous line.
						if (sbQuery.length() - len > 50) {
							len = sbQuery.length();
							sbQuery.append("\n      ");
						}
						String text = getText(lookupKeyValue, quoteKeyColumnValue);
						sbQuery	.append(text);
						
						valSep = ",";
					}
					sbQuery.append(")");
				}
			}
			// Both filters are joined with and; the locale test uses calculated because
			// _localeLevel_ is a select-list alias, which SAS PROC SQL lets a where clause use
			// only through that keyword.
			if (matchKeyValue && matchLocale && returnLocaleColumn) {
				sbQuery.append("\n   and ");
			}
			if (matchLocale && returnLocaleColumn) {
				sbQuery.append("calculated _localeLevel_ > 0");
			}
		}
		
		// ORDER BY uses select-list positions, so it must follow the order in which columns were
		// appended: key first if present, then locale, then the locale level. For a key and locale
		// with a locale match, 1, 3, 2 sorts by key, then level, then locale.
		if (returnKeyColumn) {
			if (returnLocaleColumn) {
				if (matchLocale) {
					sbQuery.append("\n  order by 1, 3, 2");
				}
				else {
					sbQuery.append("\n  order by 1, 2");
				}
			}
			else {
				sbQuery.append("\n  order by 1");
			}
		}
		else if (returnLocaleColumn) {
			if (matchLocale) {
				sbQuery.append("\n  order by 1, 2");
			}
			else {
				sbQuery.append("\n  order by 1");
			}
		}
		
		// The query ends with a semicolon, ready to run as a statement.
		sbQuery.append(";");
		
		return sbQuery.toString();
	}

	/**
	 * @param object
	 * @param quoteKeyColumnValue
	 * @return
	 * @throws MetadataException
	 */
	private String getText(Object object, boolean quoteKeyColumnValue)
			throws MetadataException {
		// Renders one key value as SQL literal text. Quoting applies only to character keys, and
		// quoted values are trimmed first so they can equal the trimmed stored key.
		String text = null;
		// For an MLS value wrapper its inner value is rendered, and trimmed whether quoted or not.
		if (object instanceof MLSValueInterface) {
			MLSValueInterface valueDef = (MLSValueInterface) object;
			Object value = valueDef.getValue();
			
			text = String.valueOf(value);
			
			if (quoteKeyColumnValue) {
				String val = text.trim();
				text = GenerationUtil.generateQuotedLiteral(val);
			}
			else {
				text = text.trim();
			}																	
		}
		else if (object instanceof ExpressionInterface) {
			// Expressions that reference business model resources are rejected, because their
			// value is only known at query time; the text is read first so the error message can
			// show it.
			ExpressionInterface expr = (ExpressionInterface) object;
			List<BusinessModelResource> resources = expr.getResources(BusinessModelResource.class, BusinessModel.SEARCH_THRU_ALL);
			text = StringExpressionUtil.getInstance().getText(expr);
			if (resources != null && resources.size() > 0) {
				throw new MetadataException(
						"The localization query does not support dynamically calculated key values.  The following value cannot be used: " + text + ".");
			}
			
			// StringExpressionUtil may already have quoted the text, so for those cases quoting is
			// not repeated; a StringExpression that is not resource-aware is treated as unquoted.
			final boolean utilDidNotQuote;
			if (object instanceof StringExpression && !(expr instanceof ResourceAwareStringExpression)) {
				utilDidNotQuote = true;
			}
			else {
				// expression type 3 is already rendered as a quoted string
				utilDidNotQuote = expr.getExpressionType() != 3;
			}
			
			if (quoteKeyColumnValue && utilDidNotQuote) {
				String val = text.trim();
				text = GenerationUtil.generateQuotedLiteral(val);
			}
		}
		else {
			// Other objects use their string form, trimmed only when quoted; a null value yields
			// null text.
			if (object == null) {
				text = null;
			}
			else {
				text = String.valueOf(object);
				if (quoteKeyColumnValue) {
					String val = text.trim();
					text = GenerationUtil.generateQuotedLiteral(val);
				}											
			}
		}
		return text;
	}

	/**
	 * @param dataTable
	 * @return
	 * @throws RemoteException
	 */
	public static DataTable getRemoteDataTable(DataTableInterface dataTable) throws RemoteException {
		// Casts the services object's repository entity to the remote DataTable; any other entity
		// type fails with ClassCastException.
		return (DataTable) dataTable.getRepositoryEntity();
	}
	
	/**
	 * @param servicesTable
	 * @return
	 * @throws MetadataException
	 */
	public static String getTableName(DataTableInterface servicesTable) throws MetadataException {
		String tableName = null;
		try {
			final DataTable remoteDataTable = getRemoteDataTable(servicesTable);
			tableName = remoteDataTable.getTableName();
			return tableName;
		} catch (RemoteException re) {
			throw new MetadataException(re);
		}
	}

	/**
	 * @param column
	 * @return
	 * @throws RemoteException
	 */
	public static Column getRemoteColumn(ColumnInterface column) throws RemoteException {
		return (Column) column.getRepositoryEntity();
	}
	
	/**
	 * @param servicesColumn
	 * @return
	 * @throws MetadataException
	 */
	public static String getColumnName(ColumnInterface servicesColumn) throws MetadataException {
		String columnName = null;
		try {
			final Column remoteColumn = getRemoteColumn(servicesColumn);
			columnName = remoteColumn.getColumnName();
			// Blank column names fall back to the SAS column name, the same rule the SQL builders
			// use, so names returned here match the query.
			if (columnName == null || columnName.trim().isEmpty()) {
				columnName = remoteColumn.getSASColumnName();
			}
			return columnName;
		} catch (RemoteException re) {
			throw new MetadataException(re);
		}
	}

	/**
	 * @param cls 
	 * @return
	 * @throws RemoteException 
	 */
	public <T> List<T> getExtraColumns(Class<T> cls) throws RemoteException {
		// cls picks the element type: ColumnInterface-compatible types get the services columns,
		// Column-compatible types the remote ones, and any other class gets
		// IllegalArgumentException.
		List<T> list = new ArrayList<T>();
		boolean useRemoteObject;
		if (ColumnInterface.class.isAssignableFrom(cls)) {
			useRemoteObject = false;
		}
		else if (Column.class.isAssignableFrom(cls)) {
			useRemoteObject = true;
		}
		else {
			throw new IllegalArgumentException("Invalid class parameter " + cls.getName() + " to getExtraColumns(...). Only " +
					ColumnInterface.class.getName() + " and " + Column.class.getName() + " are valid.");
		}
			
		final Set<ColumnInterface> valueColumns = getValueColumns();
		final Set<String> omrValueColumnNames = new LinkedHashSet<String>();
		final Set<Column> omrValueColumns = new LinkedHashSet<Column>();
		if (valueColumns != null && valueColumns.size() != 0) {
			for (ColumnInterface valueColumn : valueColumns) {
				Column omrValueColumn = getRemoteColumn(valueColumn);
				// A column is listed only if its remote object and then its resolved name are both
				// new, so two columns with the same name appear once, under the first.
				if (omrValueColumns.add(omrValueColumn)) {
					String omrValueColumnName = omrValueColumn.getColumnName();
					if (omrValueColumnName == null || omrValueColumnName.trim().isEmpty()) {
						omrValueColumnName = omrValueColumn.getSASColumnName();
					}
					if (omrValueColumnNames.add(omrValueColumnName)) {
						if (useRemoteObject) {
							list.add(cls.cast(omrValueColumn));
						}
						else {
							list.add(cls.cast(valueColumn));
						}
					}
				}
			}
		}
		return list;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.physical.MLSLookupDetailsTable#getEverythingSql(com.ralnoro.metadata.remote.CredentialResolver, java.util.Set)
	 */
	@Override
	public String getEverythingSql(CredentialResolver resolver, Set<String> neededLibrefs)
			throws MetadataException {
		// The library set must be filled by SQL generation before loadLibrefs runs, as it only
		// converts libraries already collected; a fresh set per call keeps libraries from other
		// queries out.
		Set<SASLibrary> requiredLibrefs = new LinkedHashSet<SASLibrary>();
		String sql = servicesEverythingSql(requiredLibrefs);
		loadLibrefs(resolver, neededLibrefs, requiredLibrefs);
		return sql;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.physical.MLSLookupDetailsTable#getLookupKeysSql(com.ralnoro.metadata.remote.CredentialResolver, java.util.Set)
	 */
	@Override
	public String getLookupKeysSql(CredentialResolver resolver, Set<String> neededLibrefs)
			throws MetadataException {
		Set<SASLibrary> requiredLibrefs = new LinkedHashSet<SASLibrary>();
		String sql = servicesLookupKeysSql(requiredLibrefs);
		loadLibrefs(resolver, neededLibrefs, requiredLibrefs);
		return sql;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.physical.MLSLookupDetailsTable#getLookupLocalesSql(com.ralnoro.metadata.remote.CredentialResolver, java.util.Set)
	 */
	@Override
	public String getLookupLocalesSql(CredentialResolver resolver, Set<String> neededLibrefs)
			throws MetadataException {
		Set<SASLibrary> requiredLibrefs = new LinkedHashSet<SASLibrary>();
		String sql = servicesLookupLocalesSql(requiredLibrefs);
		loadLibrefs(resolver, neededLibrefs, requiredLibrefs);
		return sql;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.physical.MLSLookupDetailsTable#getLookupValuesSql(com.ralnoro.metadata.remote.CredentialResolver, java.util.Set, java.lang.String, boolean, java.util.Locale, java.lang.Object[])
	 */
	@Override
	public String getLookupValuesSql(CredentialResolver resolver, Set<String> neededLibrefs,
			String baseTableColumnName, boolean includeExtraColumns,
			Locale lookupLocaleValue, Object... lookupKeyValues)
			throws MetadataException {
		// Finds the base column registered under the requested name, ignoring case; with no match
		// baseColumn stays null and _value_ falls back to the first value column.
		ColumnInterface baseColumn = null;
		for (Map.Entry<ColumnInterface,String> entry : foreignKeyColumns.entrySet()) {
			if (entry.getValue().equalsIgnoreCase(baseTableColumnName)) {
				baseColumn = entry.getKey();
				break;
			}
		}
		
		Set<SASLibrary> requiredLibrefs = new LinkedHashSet<SASLibrary>();
		String sql = getLookupValuesSql(requiredLibrefs, baseColumn, includeExtraColumns, lookupLocaleValue, lookupKeyValues);
		// Libraries are converted only after the SQL is built, because building it is what
		// collects them.
		loadLibrefs(resolver, neededLibrefs, requiredLibrefs);
		return sql;

	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.physical.MLSLookupDetailsTable#getModelTypeName()
	 */
	@Override
	public String getModelTypeName() throws MetadataException {
		DataLocalizationModel.Type modelType = getModelType();				
		return modelType == null ? null : modelType.toString();
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.physical.MLSLookupDetailsTable#getSchemaName()
	 */
	@Override
	public String getSchemaName() throws MetadataException {
		String schemaName = null;
		DataTableInterface dataTable = getDetailDataTable();
		// Yields null when there is no detail table; SAS libraries report their libref, other
		// schemas their name.
		if (detailDataTable != null) {
			try {
				final DataTable remoteDataTable = getRemoteDataTable(dataTable);
				final RelationalSchema remoteSchema = remoteDataTable.getTablePackage();
				if (remoteSchema instanceof SASLibrary) {
					final SASLibrary omrDetailSASLibrary = (SASLibrary) remoteSchema;
					schemaName = omrDetailSASLibrary.getLibref();
				}
				else {
					
					schemaName = remoteSchema.getName();
				}
			} catch (RemoteException re) {
				throw new MetadataException(re);
			} catch (MdException re) {
				throw new MetadataException(re);
			}
		}
		return schemaName;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.physical.MLSLookupDetailsTable#getTableName()
	 */
	@Override
	public String getTableName() throws MetadataException {
		DataTableInterface servicesTable = getDetailDataTable();
		return getTableName(servicesTable);
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.physical.MLSLookupDetailsTable#getKeyColumnName()
	 */
	@Override
	public String getKeyColumnName() throws MetadataException {
		ColumnInterface servicesColumn = getKeyColumn();
		return getColumnName(servicesColumn);
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.physical.MLSLookupDetailsTable#getLocaleColumnName()
	 */
	@Override
	public String getLocaleColumnName() throws MetadataException {
		ColumnInterface servicesColumn = getLocaleColumn();
		return getColumnName(servicesColumn);
	}

	
	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.physical.MLSLookupDetailsTable#getValueColumnName(java.lang.String)
	 */
	@Override
	public String getValueColumnName(String foreignKeyColumnName) throws MetadataException {
		Map<ColumnInterface, String> foreignKeyColumns = getForeignKeyColumns();
		ColumnInterface valueColumn = null;
		for (Map.Entry<ColumnInterface,String> entry : foreignKeyColumns.entrySet()) {
			if (entry.getValue().equalsIgnoreCase(foreignKeyColumnName)) {
				valueColumn = entry.getKey();
				break;
			}
		}
		
		// When no registered column has that name, the first value column is used instead.
		if (valueColumn == null) {
			valueColumn = getValueColumns().iterator().next();
		}
		
		String valueColumnName = getColumnName(valueColumn);
		return valueColumnName;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.physical.MLSLookupDetailsTable#getExtraColumnNames()
	 */
	@Override
	public String[] getExtraColumnNames() throws MetadataException {
		try {
			// Names come from the deduplicated list, so they follow the order and naming rule used
			// for the extra columns in the SQL.
			List<Column> extraColumns = getExtraColumns(Column.class);
			String[] extraColumnNames = new String[extraColumns.size()];
			if (extraColumns != null && extraColumns.size() > 0) {
				for (int i = 0; i < extraColumns.size(); i++) {
					Column column = extraColumns.get(i);
					String columnName = column.getColumnName();
					
					if (columnName == null || columnName.trim().isEmpty()) {				
						columnName = column.getSASColumnName();
					}
					
					extraColumnNames[i] = columnName;
				}
			}

			return extraColumnNames;
		} catch (RemoteException re) {
			throw new MetadataException(re);
		}
	}
	
	/**
	 * @param miTable
	 * @param miColumn
	 * @param foreignKeyColumnName
	 * @param model
	 * @param modelType
	 * @param lookupsCache
	 * @return
	 * @throws InvalidModelOperationException
	 * @throws ServiceException
	 * @throws RemoteException
	 * @throws MetadataException
	 */
	public static MLSLookup buildMLSLookup(DataTableInterface miTable,
			ColumnInterface miColumn, String foreignKeyColumnName,
			DataLocalizationModel model, DataLocalizationModel.Type modelType,
			Map<String, MLSLookup> lookupsCache)
			throws InvalidModelOperationException, ServiceException,
			RemoteException, MetadataException {
		// Returns null when the model gives no detail table for the column.
		MLSLookup mlsLookup = null;
		DataTableInterface detailDataTable = model.getDetailTable(miColumn);
		if (detailDataTable != null) {
			String mlsLookupKey = OMAMLSLookupDetailsTable
					.generateLookupDefKey(detailDataTable, modelType);

			// One instance is shared by every column whose detail table and model type give the
			// same key; the first request creates and caches it.
			mlsLookup = lookupsCache.get(mlsLookupKey);

			if (mlsLookup == null) {
				mlsLookup = OMAMLSLookupDetailsTable.newDetailLookupDef(
						mlsLookupKey, model, detailDataTable);
				lookupsCache.put(mlsLookupKey, mlsLookup);
			}
		}

		// Every call, whether the instance was cached or new, registers the column under
		// foreignKeyColumnName.
		if (mlsLookup instanceof OMAMLSLookupDetailsTable) {
			((OMAMLSLookupDetailsTable) mlsLookup).addForeignKeyColumn(
					miColumn, foreignKeyColumnName);
		}

		// The referencing table's library, if not preassigned, is recorded on the shared lookup;
		// the set drops repeats by the library's own equality.
		RelationalSchemaInterface schema = miTable.getSchema();
		if (mlsLookup != null && schema instanceof SASLibraryInterface) {
			Set<SASLibraryInterface> needLibrefAssignments = mlsLookup
					.getNeededLibrefAssignments();
			SASLibraryInterface library = (SASLibraryInterface) schema;
			boolean isPreassigned = library.isPreassigned();
			if (!isPreassigned) {
				needLibrefAssignments.add(library);
			}
		}
		return mlsLookup;
	}

	/**
	 * @param model
	 * @param miColumn
	 * @param foreignKeyColumnName
	 * @param lookupsCache
	 * @return
	 * @throws MetadataException 
	 */
	public static MLSLookup buildMLSLookup(DataLocalizationModel model,
			ColumnInterface miColumn, String foreignKeyColumnName,
			Map<String, MLSLookup> lookupsCache) throws MetadataException {
		MLSLookup mlsLookup = null;
		try {
			DataTableInterface miTable = miColumn.getTable();
			DataLocalizationModel.Type modelType = model.getModelType(miTable);
			// Tables without a model type yield null; only DETAIL_TABLES builds a lookup, and
			// other types are logged and also give null.
			if (modelType != null) {
				switch (modelType) {
				case DETAIL_TABLES:
					mlsLookup = buildMLSLookup(miTable, miColumn,
							foreignKeyColumnName, model, modelType,
							lookupsCache);
					break;
				default:
					_logger.warn("Localization model for table '"
							+ miTable.getTableName()
							+ "' was of unknown type: '" + modelType + "'");
					break;
				}
			}
			return mlsLookup;
		}
		catch (ServiceException se) {
			throw new MetadataException(se);
		} catch (RemoteException re) {
			throw new MetadataException(re);
		}
	}
}

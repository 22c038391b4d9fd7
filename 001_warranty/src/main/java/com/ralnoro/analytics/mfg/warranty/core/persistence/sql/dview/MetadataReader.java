/*
 * Reads warranty-analysis metadata from SQL tables through SQLUtil and turns it into client
 * objects: input fields with validators and lookup tables, analysis types, data source groups,
 * data sources, data types, EI status types, refresh dates, run-group variable ids and lookup
 * column labels. The main path is newInputField. It checks that the lookup table is present and
 * large enough, verifies type, range and value counts, and builds a validator. It then chooses a
 * lookup table or a value macro, decides on paging, loads possible values when not paging, builds
 * the concrete field class and applies default values. Analysis types and data source groups are
 * cached per instance in collections that are filled on first use under their own lock and handed
 * out as shallow clones. Some reads go through MetadataCache when caching is active. Most queries
 * close their statement in a finally block and wrap SQLException in a WarrantyException with
 * SQL_ERROR.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview;

import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.RB;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.DomainObjectHandler;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.Schema;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.security.SystemValueInMemoryCache;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisOption;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.ReportGroupType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SearchOption;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.CurrencyInputFieldValidator;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.DateInputFieldValidator;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.DecimalInputFieldValidator;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.FreeTextInputFieldValidator;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputField;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldGroup;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldGroupChildType;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldType;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldValidator;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldValue;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldValueMacro;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.IntegerInputFieldValidator;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.LookupTableMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.NumericInputFieldValidator;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.PercentInputFieldValidator;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.RangeType;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.WarrantyType;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertStatusType;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertSubscriptionComponentAttribute;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSelectionAttribute;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSelectionType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSource;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSourceGroup;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataTypeLevel;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataTypeRecord;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultLibraryDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultPagination;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultTableColumnMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.DefaultTableDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.CollectionsUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.NaturalOrderComparator;
import com.ralnoro.text.Message;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class MetadataReader extends DomainObjectHandler {

  /**
   * Every lookup table Input Field in the UI is given a paged view. This configuration parameter
   * is the default number of items to show per page for all Input Fields.
   */
  protected int _recordsPerPage = Configuration.LOOKUP_TABLE_PAGE_SIZE.getNumericValue();

  /**
   * Cache of DataSourceGroup objects, filled by the first getDataSourceGroups call that finds it
   * empty. The list itself is the lock, and callers only ever receive a clone of it.
   */
  private ArrayList _dataSourceGroups = new ArrayList(2);

  /** Maps AnalysisType ids to AnalysisType objects. */
  private LinkedHashMap _analysisTypes = new LinkedHashMap(15);


  /**
   * Sign column text that getSignColumnValue maps to 1; NEGATIVE_SIGN maps to -1.
   */
  private static final String POSITIVE_SIGN = "+";

  private static final String NEGATIVE_SIGN = "-";

  /**
   * Shared id of every root group made by createRootInputFieldGroup, also exposed through
   * getRootInputFieldGroupID.
   */
  private static final ID ROOT_INPUT_FIELD_GROUP_ID = new ID("-1");

  private static final String ROOT_INPUT_FIELD_GROUP_NAME = "ROOT";
  
  /**
   * Compared case-insensitively against a variable's sub type in isOfTypeCurrency.
   */
  private static final String CURRENCY_VARIABLE_SUBTYPE = "currency";
  
  /**
   * Matched case-insensitively at the end of a variable name by isOfTypeBaseReferenceCurrency; for
   * example "AMOUNT_ref" matches.
   */
  private static final String BASE_REF_CURRENCY_VARIABLE_SUFFIX = "REF";
  
  /**
   * Matched case-insensitively at the end of a variable name by isOfTypeLocalCurrency.
   */
  private static final String LOCAL_USER_CURRENCY_VARIABLE_SUFFIX = "LOC"; 

  /**
   * Upper bound for the number of current values of a range input field.
   */
  private static final int HALF_MAX_INT = Integer.MAX_VALUE / 2;

  /**
   * Maximum length of the stored values of an input field.
   */
  public static final int INPUT_FIELD_STORED_VALUES_LENGTH = 32000;

  public static final String INPUT_FIELD_STORED_VALUES_SEPARATOR = ",";

  /**
   * Represents the length of the prefix field and not the actual data field.
   */
  public static final int INPUT_FIELD_STORED_VALUES_PREFIX_LENGTH = 500;

  /**
   * @param sqlUtil SQL helper.
   * @param dbx The connection to the SQL server.
   */
  public MetadataReader(SQLUtil sqlUtil, Connection dbx) {

    // The helper and connection are kept by DomainObjectHandler and read back through getSQLUtil
    // and getSqlConnection.
    super(sqlUtil, dbx);

  }

  protected short getSignColumnValue(ResultSet rs, int columnIdx) throws SQLException {

    // Null-tolerant because the constants are the receivers of equals. So "+" gives 1, "-" gives
    // -1, and null, empty or any other text gives 0, which matches the sign argument of
    // createValidator.
    String sign = getSQLUtil().getStringColumnValue(rs, columnIdx);

    if (POSITIVE_SIGN.equals(sign)) {
      return (short) 1;

    } else if (NEGATIVE_SIGN.equals(sign)) {
      return (short) -1;

    } else { // no sign
      return (short) 0;
    }
  }

  /**
   * @param inputFieldInformation A single input field definition.
   * @param isCachingActive true to use local cache rather than db query, if possible.
   */
  protected InputField newInputField(InputFieldInformation inputFieldInformation, boolean isCachingActive)
		  throws WarrantyException {

	  InputField inputField = null;
	  // With no lookup library or table, the field is dropped only if the information asks for a
	  // table to be present; otherwise it is built without a lookup table.
	  if (getSQLUtil().isNullOrEmpty(inputFieldInformation.getInputFieldTableLibrary())
			  || getSQLUtil().isNullOrEmpty(inputFieldInformation.getInputFieldTableName())) {
		  if (inputFieldInformation.getOnlyIfInputFieldTablePresent())
			  return null;
	  } else {
		  // A stored row count below 1 means it is unknown, so the library is resolved to a schema
		  // name for this session and the rows are counted live. The resolved name is kept only in
		  // this local variable.
		  int inputFieldTableSize = inputFieldInformation.getInputFieldTableNumRows();

		  String inputFieldTableLibrary = inputFieldInformation.getInputFieldTableLibrary();
		  if (inputFieldTableSize < 1) {
			  inputFieldTableLibrary = Schema.getSchemaName(getSessionInfo(), inputFieldTableLibrary);
			  inputFieldTableSize = getCount(inputFieldTableLibrary, inputFieldInformation.getInputFieldTableName(),
					  inputFieldInformation.getInputFieldTableWhere());
		  }
		  // The field is suppressed when the whole table fits on one page and a table is required.
		  // For example, 20 records per page and 15 rows gives null, while 25 rows keeps the
		  // field.
		  if (_recordsPerPage >= inputFieldTableSize && inputFieldInformation.getOnlyIfInputFieldTablePresent())
			  return null;
	  }

	  // The raw type may be unrecognised; it is narrowed later by getVerifiedType.
	  InputFieldType type = InputFieldType.fromMetaName(inputFieldInformation.getInputFieldType());
	  // Only numeric and DATE_TIME types can become FROM_TO; the raw isRange flag is used here.
	  RangeType rangeType = getRangeType(inputFieldInformation.isRange(), type);

	  LookupTableMetadata lookupTable = null;
	  InputFieldValueMacro valueMacro = null;

	  getVerifiedRange(inputFieldInformation.getInputFieldId(), type, inputFieldInformation.isRange());

	  int minCurrentValues = getVerifiedMinCurrentValues(inputFieldInformation.getInputFieldId(), type,
			  inputFieldInformation.isRequiredField(), inputFieldInformation.getMinCurrentValues());
	  int maxCurrentValues = getVerifiedMaxCurrentValues(inputFieldInformation.getInputFieldId(), type,
			  inputFieldInformation.getMaxCurrentValues());
	  // The validator is built from the unverified type, so a DATE_TIME field gets a date
	  // validator shaped by dateType, and any unrecognised type gets a free-text validator.
	  InputFieldValidator validator = createValidator(type, inputFieldInformation.getDateStylePattern(),
			  inputFieldInformation.getDateType(),
			  inputFieldInformation.isAllowZero(), inputFieldInformation.getSign(),
			  inputFieldInformation.getPrecision(), inputFieldInformation.getFormatRegex(),
			  getSessionInfo().getLocale());
	  // Only numeric validators accept bounds; date and free-text validators ignore the stored min
	  // and max.
	  if (validator instanceof NumericInputFieldValidator) {
		  ((NumericInputFieldValidator) validator).setMinMaxValues(inputFieldInformation.getMinValue(), inputFieldInformation.getMaxValue());
	  }
	  // DATE_TIME becomes DATE or TIME here, and any type outside hasValidType becomes FREE_TEXT,
	  // so the field carries a narrower type than the one its validator was built from.
	  type = getVerifiedType(inputFieldInformation.getInputFieldType(), inputFieldInformation.getDateType(), type);

	  // Use the lookup table if supplied, otherwise the value macro if supplied
	  boolean validLookup = isInputFieldLookupTableInformationAvailable(inputFieldInformation);
	  // A lookup table needs all four of library, table, value column and label column. Without
	  // them, a non-empty source string becomes a value macro, and with neither, both stay null.
	  if (!validLookup) {
		  if (!getSQLUtil().isNullOrEmpty(inputFieldInformation.getInputFieldSource())){
			  valueMacro = new InputFieldValueMacro(inputFieldInformation.getInputFieldSource());			  
		  }		  
	  } else {
		  // The lookup table metadata is built before paging is decided because loading possible
		  // values needs it.
		  lookupTable = getLookupTableMetadata(inputFieldInformation, validator, type);		  
	  }

	  // Throws IllegalArgumentException for a related attribute that lacks a lookup table.
	  boolean paging = isPagingEnabled(inputFieldInformation, validLookup);

	  /*
	   * if min/max values weren't verified by some other rule, and were
	   * defaulted by the DB, then that means they're not required and there's
	   * no limit to the number allowed
	   */
	  if (minCurrentValues == 0) {
		  // This also lifts the 0 that getVerifiedMinCurrentValues gives an optional dynamic-date
		  // or unrecognised field to 1.
		  minCurrentValues = 1;
	  }
	  if (maxCurrentValues == 0) {
		  maxCurrentValues = Integer.MAX_VALUE;
	  }

	  // FROM_TO ranges are capped at HALF_MAX_INT, which is 1073741823. For example, a stored max
	  // of 0 becomes Integer.MAX_VALUE above and is then cut to 1073741823. A min above the cap is
	  // lowered to match, so min never exceeds max.
	  if (RangeType.FROM_TO.equals(rangeType) && maxCurrentValues >= HALF_MAX_INT) {
		  maxCurrentValues = HALF_MAX_INT;
		  if (minCurrentValues > maxCurrentValues)
			  minCurrentValues = HALF_MAX_INT;
	  }

	  // Paged fields get null possible values and never allow text entry; their values are fetched
	  // page by page through the lookup table instead.
	  List possibleValues = null;
	  boolean allowTextEntry = false;
	  if (!paging) {			
		  possibleValues = new ArrayList();
		  allowTextEntry = loadPossibleValues(inputFieldInformation, isCachingActive, validator, lookupTable, possibleValues);
	  }
	  // Defaults are applied after construction because setCurrentValues needs the built field and
	  // its final type.
	  inputField = createInputField(inputFieldInformation, validator, type, rangeType, lookupTable, valueMacro,
			  minCurrentValues, maxCurrentValues, possibleValues, allowTextEntry);

	  // May shorten the default-value list held by inputFieldInformation in place.
	  setDefaultCurrentValues(inputFieldInformation, isCachingActive, validator, lookupTable, maxCurrentValues, inputField);

	  return inputField;
  }

	private InputField createInputField(InputFieldInformation inputFieldInformation,
			InputFieldValidator validator,
			InputFieldType type,
			RangeType rangeType,
			LookupTableMetadata lookupTable,
			InputFieldValueMacro valueMacro,
			int minCurrentValues,
			int maxCurrentValues,
			List possibleValues,
			boolean allowTextEntry) 
	{
		InputField inputField;
		// The concrete class comes from the class recorded in the information.
		// DataSelectionAttribute and EIAlertSubscriptionComponentAttribute are matched exactly,
		// and anything else, including a null class, becomes an AnalysisOption. All three
		// constructors receive the same arguments in the same order.
		if (DataSelectionAttribute.class.equals(inputFieldInformation.getClazz())) {					  
			inputField = new DataSelectionAttribute(inputFieldInformation.getInputFieldId(), 
					inputFieldInformation.getGroupId(), 
					inputFieldInformation.getSeqNo(), 
					type, inputFieldInformation.getName(), 
					inputFieldInformation.getLabel(), 
					possibleValues, 
					validator, 
					inputFieldInformation.isRelatedAttribute(), 
					minCurrentValues, maxCurrentValues, 
					inputFieldInformation.isRequiredField(), 
					rangeType, 
					lookupTable, 
					valueMacro, 
					allowTextEntry);

		} else if (EIAlertSubscriptionComponentAttribute.class.equals(inputFieldInformation.getClazz())){
			
			inputField = new EIAlertSubscriptionComponentAttribute(inputFieldInformation.getInputFieldId(), 
					inputFieldInformation.getGroupId(), 
					inputFieldInformation.getSeqNo(), 
					type, inputFieldInformation.getName(), 
					inputFieldInformation.getLabel(), 
					possibleValues, 
					validator, 
					inputFieldInformation.isRelatedAttribute(), 
					minCurrentValues, maxCurrentValues, 
					inputFieldInformation.isRequiredField(), 
					rangeType, 
					lookupTable, 
					valueMacro, 
					allowTextEntry);

		} else {
			inputField = new AnalysisOption(inputFieldInformation.getInputFieldId(), 
					inputFieldInformation.getGroupId(), 
					inputFieldInformation.getSeqNo(), 
					type, inputFieldInformation.getName(), 
					inputFieldInformation.getLabel(), 
					possibleValues, validator, 
					inputFieldInformation.isRelatedAttribute(), 
					minCurrentValues, maxCurrentValues, 
					inputFieldInformation.isRequiredField(), 
					rangeType, 
					lookupTable, 
					valueMacro, 
					allowTextEntry);
		}
		return inputField;
	}

	private boolean isPagingEnabled(InputFieldInformation inputFieldInformation, boolean validLookup) 
	{
		final boolean paging;
		// Without a lookup there is nothing to page. A related attribute is rejected here because
		// it always needs its group table.
		if (!validLookup) {
			if (inputFieldInformation.isRelatedAttribute()){
				throw new IllegalArgumentException("A related field (RA) must have a lookup table: "
						+ inputFieldInformation.getInputFieldId());
			}
			paging = false;
		} else if (AnalysisOption.class.equals(inputFieldInformation.getClazz()) && 
				AnalysisOption.isUserTitleAnalysisOption(inputFieldInformation.getName())){
			paging = false;
		} else {
			// Related attributes always page. Other fields page only when the stored row count
			// exceeds the stored records per page; for example, 50 rows at 20 per page pages, and
			// 20 rows at 20 per page does not.
			paging = inputFieldInformation.isRelatedAttribute() ? true
					: inputFieldInformation.getInputFieldTableNumRows() > inputFieldInformation.getRecordsPerPage();
		}
		return paging;
	}

	private boolean isInputFieldLookupTableInformationAvailable(InputFieldInformation inputFieldInformation) 
	{
		// All four pieces must be non-empty; null and empty are treated alike by isNullOrEmpty.
		boolean validLookup = !getSQLUtil().isNullOrEmpty(inputFieldInformation.getInputFieldTableLibrary())
				&& !getSQLUtil().isNullOrEmpty(inputFieldInformation.getInputFieldTableName())
				&& !getSQLUtil().isNullOrEmpty(inputFieldInformation.getInputFieldValueColumn())
				&& !getSQLUtil().isNullOrEmpty(inputFieldInformation.getInputFieldLabelColumn());
		return validLookup;
	}

  private void setDefaultCurrentValues(InputFieldInformation inputFieldInformation, boolean isCachingActive,
		  InputFieldValidator validator, 
		  LookupTableMetadata lookupTable, 
		  int maxCurrentValues, 
		  InputField inputField) throws WarrantyException 
  {
	  // Without defaults the field keeps whatever current values its constructor gave it, and the
	  // exclusion flag is left untouched.
	  if (inputFieldInformation.getDefaultValues() != null && !inputFieldInformation.getDefaultValues().isEmpty()) {
		  if (inputFieldInformation.getDefaultValues().size() > maxCurrentValues) { // remove excess
			  // Removes every default from index maxCurrentValues onward. For example, 5 defaults
			  // with a max of 3 drops the items at positions 3 and 4. With an unlimited max the
			  // list is never trimmed.
			  for (Iterator itr = inputFieldInformation.getDefaultValues().listIterator(maxCurrentValues); itr.hasNext();) {
				  itr.next();
				  itr.remove();
			  }
		  }

		  if (lookupTable != null) {
			  // With a lookup table, the defaults are sent as limiting values, so the current
			  // values come back as value-and-label pairs read from the table, and defaults
			  // missing from the table do not appear.
			  List currentValues = loadPossibleValues(lookupTable, validator, inputFieldInformation.getDefaultValues(), isCachingActive);
			  inputField.setCurrentValues(currentValues);
		  } else {
			  // Without a lookup table, stored values are converted by field type and session
			  // locale, with no table check.
			  List defaultValues = OptionsTableEntry.handleStoredInputFieldValues(inputField.getType(), inputFieldInformation.getDefaultValues(),
					  getSessionInfo().getLocale());
			  inputField.setCurrentValues(defaultValues);
		  }

		  inputField.setExclusionFlag(inputFieldInformation.isDefaultValuesExcludeFlag());
	  }
  }

  private boolean loadPossibleValues(InputFieldInformation inputFieldInformation,
		  boolean isCachingActive, 
		  InputFieldValidator validator, 
		  LookupTableMetadata lookupTable,
		  List possibleValues) throws WarrantyException 
  {
	  boolean allowTextEntry = false;
	  // A null limiting list means every row of the lookup table is loaded. The results are
	  // appended to the caller's list, which is also what the CUSTOMTEXT scan edits.
	  possibleValues.addAll(loadPossibleValues(lookupTable, validator, null, isCachingActive));

	  /* special case - allow custom text entries */
	  if (AnalysisOption.class.equals(inputFieldInformation.getClazz()) && 
			  AnalysisOption.isUserTitleAnalysisOption(inputFieldInformation.getName())){
		  Iterator itr = possibleValues.iterator();
		  while (itr.hasNext()) {
			  InputFieldValue value = (InputFieldValue) itr.next();
			  // The match uses the string form of the parsed value and ignores case; every
			  // matching entry is removed, and any one of them enables text entry.
			  if ("CUSTOMTEXT".equalsIgnoreCase(value.getActualValue().toString())) {
				  allowTextEntry = true; // actually allowed
				  itr.remove(); // but not offered as a possible value
			  }
		  }
	  }
	  return allowTextEntry;
  }

  private LookupTableMetadata getLookupTableMetadata(InputFieldInformation inputFieldInformation,
		  InputFieldValidator validator,
		  InputFieldType type) {
	  String tableLibraryName = inputFieldInformation.getInputFieldTableLibrary();
	  String tableName = inputFieldInformation.getInputFieldTableName();
	  String valueColumnName = inputFieldInformation.getInputFieldValueColumn();
	  String labelColumnName = inputFieldInformation.getInputFieldLabelColumn();
	  // A related attribute reads from its group table instead. Both its value and label columns
	  // use the group's value column name, so the value is also what is shown.
	  if (inputFieldInformation.isRelatedAttribute()) {
		  tableLibraryName = inputFieldInformation.getInputFieldGroupTableLibrary();
		  tableName = inputFieldInformation.getInputFieldGroupTableName();
		  valueColumnName = inputFieldInformation.getInputFieldGroupTableValueColumnName();
		  labelColumnName = inputFieldInformation.getInputFieldGroupTableValueColumnName();
	  }
	  // The pagination uses the stored row count, not any count computed live in newInputField.
	  DefaultPagination pagination = new DefaultPagination(inputFieldInformation.getInputFieldTableNumRows(),
			  inputFieldInformation.getRecordsPerPage());
	  DefaultLibraryDescriptor ld = new DefaultLibraryDescriptor(tableLibraryName, tableLibraryName);
	  // The table label comes from a locale-specific resource pattern formatted with the field's
	  // label.
	  String inputFieldTableLabel = MessageFormat.format(RB
			  .getStringResource("dsa.lookup.table.label.fmt.txt", getSessionInfo().getLocale()), inputFieldInformation.getLabel());
	  DefaultTableDescriptor td = new DefaultTableDescriptor(ld, tableName, inputFieldTableLabel);
	  ArrayList columnMetaList = new ArrayList(2);
	  // The search options for the value column depend on the field type. The label column always
	  // gets free-text search options and validation.
	  List valueColumnSearchOptions = CollectionsUtil.arrayToList(SearchOption.getSearchOptionsByInputFieldType(type));

	  DefaultTableColumnMetadata valueColumn = new DefaultTableColumnMetadata(valueColumnName,
			  inputFieldInformation.getInputFieldValueColumnLabel(), type, validator, valueColumnSearchOptions, true,
			  LookupTableMetadata.LOOKUP_TABLE_VALUE_COLUMN_INDEX);
	  List labelColumnSearchOptions = CollectionsUtil.arrayToList(SearchOption.getSearchOptionsByInputFieldType(InputFieldType.FREE_TEXT));
	  /* created a free-text validator for lookup display column, since no other validation should be done */
	  DefaultTableColumnMetadata labelColumn = new DefaultTableColumnMetadata(labelColumnName,
			  inputFieldInformation.getInputFieldLabelColumnLabel(), InputFieldType.FREE_TEXT,
			  new FreeTextInputFieldValidator(getSessionInfo().getLocale()), labelColumnSearchOptions, false,
			  LookupTableMetadata.LOOKUP_TABLE_LABEL_COLUMN_INDEX);
	  // The two column metadata entries are added in ascending order of their column index
	  // constants, so the list order follows the result-set column order.
	  if (LookupTableMetadata.LOOKUP_TABLE_VALUE_COLUMN_INDEX < LookupTableMetadata.LOOKUP_TABLE_LABEL_COLUMN_INDEX) {
		  columnMetaList.add(valueColumn);
		  columnMetaList.add(labelColumn);
	  } else {
		  columnMetaList.add(labelColumn);
		  columnMetaList.add(valueColumn);
	  }
	  LookupTableMetadata lookupTable = new LookupTableMetadata(td, columnMetaList, pagination, inputFieldInformation.getInputFieldTableWhere());
	  return lookupTable;
  }

  /**
   * @param id Input field id, used for descriptive error output statements.
   * @param givenType Value read from db.
   */
  protected InputFieldType getVerifiedType(String id, String dateType, InputFieldType givenType) {

	  InputFieldType result = givenType;


	  // Only DATE_TIME reaches this branch. A dateType of "TIME" gives TIME and any other text
	  // gives DATE; a null dateType throws NullPointerException.
	  if (isDateType(givenType)) {

		  if(dateType.equals("TIME")){
			  result = InputFieldType.TIME;
		  }
		  else{
			  result = InputFieldType.DATE;
		  }

	  } else if (!hasValidType(givenType)) {

		  // The warning goes to standard error, not through SQL logging. An unrecognised type
		  // degrades to FREE_TEXT instead of failing.
		  System.err.println(id + ": has an unrecognized data type (" + givenType
				  + "), reverting to an optional, single select free-text field");

		  result = InputFieldType.FREE_TEXT;
	  }

	  return result;
  }

  /**
   * @param type
   * @return true if the input field is a date/time field
   */
  private boolean isDateType(InputFieldType type) {

	  boolean match = false;

	  // DATE and TIME do not count as date types here; only DATE_TIME does.
	  if (InputFieldType.DATE_TIME.equals(type)) {

		  match = true;
	  }

	  return match;
  }

  /**
   * @return the value of givenRange if valid, and false if not.
   * @param inputFieldId Input field id, used for descriptive error output statements.
   * @param type Input field type.
   * @param givenRange Value read from db.
   */
  protected boolean getVerifiedRange(ID inputFieldId, InputFieldType type, boolean givenRange) {

	  boolean hasRange = givenRange;

	  // Free-text and dynamic-date fields are forced to non-range with a warning, unrecognised
	  // types are forced silently, and the five numeric or DATE_TIME types keep the given flag.
	  if (InputFieldType.FREE_TEXT.equals(type)) {

		  if (givenRange) {

			  System.err.println(inputFieldId + ": Free-text field cannot have isRange=true, reverting to false.");
			  hasRange = false;

		  }

	  } else if (InputFieldType.DYNAMIC_DATE.equals(type)) {

		  if (givenRange) {

			  System.err.println(inputFieldId + ": Dynamic date field cannot have isRange=true, reverting to false.");
			  hasRange = false;
		  }

	  } else if (!hasValidType(type)) {

		  hasRange = false;
	  }

	  return hasRange;
  }

  /**
   * @return true if the given type is valid, and false if it is not.
   */
  protected boolean hasValidType(InputFieldType type) {

	  boolean valid = false;

	  // Seven recognised types. DATE and TIME are not in the list, so any type check through this
	  // method treats them as unrecognised.
	  if (InputFieldType.DATE_TIME.equals(type) ||
			  InputFieldType.INTEGER.equals(type) ||
			  InputFieldType.DECIMAL.equals(type) ||
			  InputFieldType.CURRENCY.equals(type) ||
			  InputFieldType.PERCENT.equals(type) ||
			  InputFieldType.FREE_TEXT.equals(type) ||
			  InputFieldType.DYNAMIC_DATE.equals(type)) {

		  valid = true;
	  }

	  return valid;
  }

  /**
   * @return the appropriate range type.
   */
  protected RangeType getRangeType(boolean isRange, InputFieldType type) {

	  RangeType rangeType = RangeType.NONE;

	  // Only the four numeric types and DATE_TIME support ranges. For example, INTEGER with
	  // isRange true gives FROM_TO, while FREE_TEXT with isRange true gives NONE.
	  if (InputFieldType.DATE_TIME.equals(type) ||
			  InputFieldType.INTEGER.equals(type) ||
			  InputFieldType.DECIMAL.equals(type) ||
			  InputFieldType.CURRENCY.equals(type) ||
			  InputFieldType.PERCENT.equals(type)) {

		  rangeType = isRange ? RangeType.FROM_TO : RangeType.NONE;
	  }

	  return rangeType;
  }

  /**
   * @param id Input field id, used for descriptive error output statements.
   * @param type Input field type.
   * @param givenMaxValue Value read from db.
   */
  protected int getVerifiedMaxCurrentValues(ID id, InputFieldType type, int givenMaxValue) {

	  int result = givenMaxValue;

	  // Dynamic-date and unrecognised fields are pinned to one value, with a warning only when the
	  // dynamic-date max was above 1. Other types keep the stored value, including 0, which
	  // newInputField later turns into unlimited.
	  if (InputFieldType.DYNAMIC_DATE.equals(type)) {

		  if (givenMaxValue > 1) {
			  System.err.println(id + ": Dynamic date field must be single-select.");
		  }

		  result = 1;

	  } else if (!hasValidType(type)) {

		  result = 1;

	  }

	  return result;
  }


  /**
   *
   * @param id Input field id, used for descriptive error output statements.
   * @param type Input field type.
   * @param isRequiredField Value read from db.
   * @param givenMinValue Value read from db.
   */
  protected int getVerifiedMinCurrentValues(ID id, InputFieldType type, boolean isRequiredField, int givenMinValue) {

	  int result = givenMinValue;

	  // Dynamic-date and unrecognised fields get 1 when required and 0 otherwise, whatever was
	  // stored. Other types keep the stored minimum unchanged.
	  if (InputFieldType.DYNAMIC_DATE.equals(type)) {

		  if (givenMinValue > 1) {
			  System.err.println(id + ": Dynamic date field must be single-select.");
		  }

		  result = isRequiredField ? 1 : 0;

	  } else if (!hasValidType(type)) {

		  result = isRequiredField ? 1 : 0;
	  }

	  return result;
  }

  /**
   * @param type Input field type; unknown types get a free-text validator.
   * @param allowZero
   * @param sign +1 for positive, -1 for negative, or 0 for either.
   */
  public static InputFieldValidator createValidator(InputFieldType type, String dateStylePattern, String dateType, boolean allowZero, short sign,
                                                    short precision, String formatRegex, Locale locale) {

	  InputFieldValidator validator;

	  // Static, so it builds validators without a reader instance. DATE_TIME and DATE both get a
	  // date validator whose pattern depends on dateType.
	  if (InputFieldType.DATE_TIME.equals(type) || InputFieldType.DATE.equals(type)) {

		  validator = createDateFieldValidator(dateType, dateStylePattern, locale);

	  } else if (InputFieldType.INTEGER.equals(type)) {

		  // The four numeric validators share locale, allowZero and sign. Only DECIMAL also takes
		  // a precision.
		  validator = new IntegerInputFieldValidator(locale, allowZero, true, sign);

	  } else if (InputFieldType.DECIMAL.equals(type)) {

		  validator = new DecimalInputFieldValidator(locale, allowZero, true, sign, precision);

	  } else if (InputFieldType.CURRENCY.equals(type)) {

		  validator = new CurrencyInputFieldValidator(locale, allowZero, true, sign);

	  } else if (InputFieldType.PERCENT.equals(type)) {

		  validator = new PercentInputFieldValidator(locale, allowZero, true, sign);

	  } else if (InputFieldType.FREE_TEXT.equals(type)) {

		  // Only FREE_TEXT uses formatRegex; dynamic-date and unrecognised types get a plain
		  // free-text validator.
		  validator = new FreeTextInputFieldValidator(locale, formatRegex);

	  } else if (InputFieldType.DYNAMIC_DATE.equals(type)) {

		  validator = new FreeTextInputFieldValidator(locale);

	  } else {
		  validator = new FreeTextInputFieldValidator(locale);
	  }

	  return validator;
  }

  private static InputFieldValidator createDateFieldValidator(String dateType, String dateStylePattern, Locale locale) {
    DateInputFieldValidator validator = null;
    int dateStyle;

    // Style names must match exactly in upper case, and any other name falls back to SHORT. A null
    // pattern throws NullPointerException.
    if (dateStylePattern.equals("SHORT")) {
      dateStyle = DateFormat.SHORT;
    } else if (dateStylePattern.equals("MEDIUM")) {
      dateStyle = DateFormat.MEDIUM;
    } else if (dateStylePattern.equals("LONG")) {
      dateStyle = DateFormat.LONG;
    } else if (dateStylePattern.equals("FULL")) {
      dateStyle = DateFormat.FULL;
    } else {
      dateStyle = DateFormat.SHORT;
    }

    DateFormat dateFormat;

    // "DATE_TIME" gives date and time with the same style, "TIME" gives time only, and anything
    // else gives date only. These DateFormat factories use the JVM default locale; the session
    // locale reaches only the validator.
    if (dateType.equals("DATE_TIME")) {
      dateFormat = DateFormat.getDateTimeInstance(dateStyle, dateStyle);
    } else if (dateType.equals("TIME")) {
      dateFormat = DateFormat.getTimeInstance(dateStyle);
    } else {
      dateFormat = DateFormat.getDateInstance(dateStyle);
    }

    validator = new DateInputFieldValidator(locale, dateFormat);

    return validator;
  }

  /**
   * @param lookup
   * @param validator
   * @param limitingValues Limiting values for this select query to use
   * @return possible values; if there are none the list will be empty (and no exception thrown).
   */
  protected List<InputFieldValue> loadPossibleValues(LookupTableMetadata lookup, InputFieldValidator validator, List<Object> limitingValues,
                                                     boolean isCachingActive) throws WarrantyException {
    List<InputFieldValue> possibleValues;

    // The caller's flag decides between MetadataCache and a direct query; this is separate from
    // the static MetadataCache.isCachingActive check used elsewhere.
    if (isCachingActive) {
    	possibleValues = MetadataCache.instance().loadPossibleValues(getSQLUtil(), getSqlConnection(),
                getSessionInfo().getLocale(), lookup, validator, limitingValues);
    } else {
    	possibleValues = loadPossibleValuesNonCached(lookup, validator, getSessionInfo()
                .getLocale(), limitingValues);
    }
    return possibleValues;
  }

  /**
   * @param lookup
   * @param validator
   * @param locale Client locale.
   * @param limitingValues Limiting values for this select query to use
   * @return possible values in natural order; if there are none the list will be empty (and no exception thrown).
   */
  private List<InputFieldValue> loadPossibleValuesNonCached(LookupTableMetadata lookup, InputFieldValidator validator, Locale locale,
                                                            List limitingValues) throws WarrantyException {
    /* we take repeated elements out of the list and protect against unexpected sorting */
    TreeSet possibleValues = new TreeSet(new NaturalOrderComparator(getSessionInfo().getLocale()));
    // A null lookup skips the query and yields an empty list.
    if (lookup != null) {
      Statement stmt = null;
      String sql = null;
      try {
        // The separator comes from the locale passed in, while the sort comparator above uses the
        // session locale.
        DecimalFormatSymbols decFormatSymbols = new DecimalFormatSymbols(locale);
        char decimalSeparator = decFormatSymbols.getDecimalSeparator();

        // Limiting values, when given, narrow the select to those values; null selects the whole
        // table.
        sql = getSQLUtil().constructSelectLookupTableSQL(lookup, limitingValues);
        stmt = getSqlConnection().createStatement();
        ResultSet rs = stmt.executeQuery(sql);

        while (rs.next()) {
          String valueString = getSQLUtil().getStringColumnValue(rs, LookupTableMetadata.LOOKUP_TABLE_VALUE_COLUMN_INDEX);
          String viewableValue = getSQLUtil().getStringColumnValue(rs, LookupTableMetadata.LOOKUP_TABLE_LABEL_COLUMN_INDEX);

          // A null value aborts the whole load with an unchecked exception that the SQLException
          // handler does not wrap.
          if (valueString == null) {
            throw new IllegalArgumentException(sql + " fetched null attribute value.");

          } else {

            /* numerics come from the DB with '.' as decimal separator */
            if (validator.isNumeric()) {
              // The database text is rewritten to the locale's separator before parsing. For
              // example, "12.5" becomes "12,5" under a locale whose decimal separator is a comma,
              // and the validator then parses that text.
              valueString = valueString.replace('.', decimalSeparator);
            }

            Object actualValue = validator.parseValue(valueString);

            if (viewableValue == null) {
              // A missing label falls back to the validator's formatted value, so every entry has
              // display text.
              viewableValue = validator.formatValue(actualValue);
            }

            // The TreeSet sorts by natural order and drops any entry that the comparator finds
            // equal to one already added.
            possibleValues.add(new InputFieldValue(actualValue, viewableValue));
          }
        }
      } catch (SQLException e) {
        throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching possible value from lookup table: " + sql, e);
      } finally {
        // Runs on success and on failure, so the statement never outlives this call.
        getSQLUtil().closeStatement(stmt);
      }
    }
    // The sorted set is copied into a list, so callers get an ordered, modifiable list.
    return new ArrayList(possibleValues);
  }

  /**
   * @param lookup
   * @param validator
   * @return the first value of the lookup table, or null if there is none.
   */
  protected InputFieldValue loadFirstPossibleValue(LookupTableMetadata lookup, InputFieldValidator validator) throws WarrantyException {

    // Unlike the full load, this reads only the first row in database order, with no sorting or
    // de-duplication, and records SQL timing.
    InputFieldValue first = null;
    if (lookup != null) {
      long start = System.currentTimeMillis();
      long startRS = -1;
      Statement stmt = null;
      String sql = null;
      try {
        sql = getSQLUtil().constructSelectLookupTableSQL(lookup, null);
        getSQLUtil().logSql(sql);
        stmt = getSqlConnection().createStatement();
        ResultSet rs = stmt.executeQuery(sql);

        // Only one row is consumed; an empty table leaves first as null.
        if (rs.next()) {
          String valueString = getSQLUtil().getStringColumnValue(rs, LookupTableMetadata.LOOKUP_TABLE_VALUE_COLUMN_INDEX);
          String viewableValue = getSQLUtil().getStringColumnValue(rs, LookupTableMetadata.LOOKUP_TABLE_LABEL_COLUMN_INDEX);

          if (valueString == null) {
            throw new IllegalArgumentException(sql + " fetched null attribute value.");

          } else {

            /* numerics come from the DB with '.' as decimal separator */
            if (validator.isNumeric()) {
              char decimalSeparator = new DecimalFormatSymbols(getSessionInfo().getLocale()).getDecimalSeparator();
              valueString = valueString.replace('.', decimalSeparator);
            }

            Object actualValue = validator.parseValue(valueString);
            if (viewableValue == null) {
              viewableValue = validator.formatValue(actualValue);
            }

            first = new InputFieldValue(actualValue, viewableValue);
          }
        } // else no possible values
      } catch (SQLException e) {
        throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching first lookup table value: " + sql, e);
      } finally {
        getSQLUtil().closeStatement(stmt);
        if (startRS == -1) {
          startRS = start;
        }
        long finish = System.currentTimeMillis();
        // Timing is written from the finally block, so it is recorded even when the query fails.
        QueueUtil.writeTimingsToSummaryIndex("SQLTime", start, startRS, finish);
      }
    }

    return first;
  }

  /**
   * @return the table label, or the table name if the label doesn't exist or hasn't been set.
   */
  protected String getTableLabel(String libName, String tableName) throws WarrantyException {

    Statement stmt = null;
    String tableLabel = null;
    try {
      // Looks up the table dictionary entry for the library and table; only column 1 of the first
      // row is read.
      stmt = getSQLUtil().executeStatement(getSqlConnection(), "sashelp.fetch.TableDictionary", new Object[] { libName, tableName }, null, null);
      ResultSet rs = stmt.getResultSet();

      if (rs.next()) {
        tableLabel = getSQLUtil().getStringColumnValue(rs, 1);
      }

      // An empty label, as well as a missing row, falls back to the bare table name.
      if (getSQLUtil().isNullOrEmpty(tableLabel)) {
        tableLabel = tableName;
      }
    } catch (SQLException e) {
      throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching label for table: " + libName + "." + tableName, e);
    } finally {
      getSQLUtil().closeStatement(stmt);
    }

    return tableLabel;
  }

  /**
   * @param libName Name of the library in which the table should be looked for.
   */
  public DefaultLibraryDescriptor loadLibraryDescriptor(String libName) throws WarrantyException {
    // The library name doubles as its label.
    return new DefaultLibraryDescriptor(libName, libName);
  }

  /**
   * Loads all library descriptors, but note that at this time we only support one parmsl library.
   *
   * @param dbx
   * @return List embodying library descriptors.
   * @throws WarrantyException
   */
  public List loadLibraryDescriptors(Connection dbx) throws WarrantyException {

    ArrayList libDescriptors = new ArrayList(1);
    // The list always holds exactly one descriptor, for the PARMSL schema name resolved for this
    // session.
    DefaultLibraryDescriptor ld = loadLibraryDescriptor(Schema.PARMSL.getName(getSessionInfo()));
    libDescriptors.add(ld);
    return libDescriptors;
  }

  /**
   * @param metaName MetadataName of warranty type.
   */
  public WarrantyType getWarrantyType(String metaName) throws WarrantyException {

	  WarrantyType wt;
	  // With MetadataCache active, the lookup goes to the shared cache; otherwise it scans this
	  // reader's data source groups.
	  if (MetadataCache.isCachingActive()) {
		  wt = MetadataCache.instance().getWarrantyType(getSQLUtil(), getSqlConnection(), metaName);
	  } else {
		  wt = getWarrantyTypeInternal(metaName);
	  }
	  return wt;
  }
  
  /**
   * Non-cached access to warranty type.
   * @param metaName
   * @return warrantyType
   */
  private WarrantyType getWarrantyTypeInternal(String metaName) throws WarrantyException{
	  WarrantyType wrtyType = null;

	  List dataSourceGroups = getDataSourceGroups();

	  // A linear scan over the cached groups; the first group whose warranty type has this
	  // internal representation wins.
	  for (int i = 0, nGroups = dataSourceGroups.size(); i < nGroups; i++) {

		  DataSourceGroup grp = (DataSourceGroup) dataSourceGroups.get(i);
		  wrtyType = grp.getWarrantyType();
		  if (wrtyType != null && wrtyType.getInternalRep().equals(metaName)) {
			  break;
		  } else {
			  // Resetting on each miss keeps a non-matching group's type from being returned after
			  // the loop.
			  wrtyType = null;
		  }
	  }
	  // An unknown name still yields a warranty type, using the name as both id and label, so
	  // callers never get null.
	  return wrtyType != null ? wrtyType : new WarrantyType(metaName, metaName);
  }

  /**
   * @param metaName The unique name of the analysis type. Pulls from a cached list that is filled on first use.
   * @throws IllegalArgumentException if the analysis type is unknown.
   */
  public AnalysisType getAnalysisType(String metaName) throws WarrantyException {
    Map analTypes = getAnalysisTypesMap();

    // Lookup uses the key map built from internal representations, so an unknown name throws
    // instead of returning null.
    AnalysisType analType = (AnalysisType) analTypes.get(metaName);
    if (analType == null) {
      throw new IllegalArgumentException("Invalid analysis type name: [" + metaName + "]");
    }

    return analType;
  }

  /**
   * @param metaNames Metadataname of analysis type. If null, returns all analysis types.
   * @return List of AnalysisTypes, ordered as the given list, without duplicates.
   */
  public List getAnalysisTypes(List metaNames) throws WarrantyException {
    // Duplicates collapse to one entry and order follows the first occurrence in the given list.
    Map analTypeMap = getAnalysisTypesMap(metaNames);

    return new ArrayList(analTypeMap.values());
  }

  /**
   * @param metaNames Metadataname of analysis type. If null, returns all analysis types.
   * @return Map of MetaName -> AnalysisType in order of given list. Ignores duplicates in the list.
   * @throws IllegalArgumentException if any of the internal representations are not available.
   */
  public Map getAnalysisTypesMap(List metaNames) throws WarrantyException {
    Map allAnalTypes = getAnalysisTypesMap();

    // Null or empty selects every type, returned as the clone from the no-argument overload.
    if (metaNames == null || metaNames.isEmpty()) {
      return allAnalTypes;

    } else {

      LinkedHashMap analTypeMap = new LinkedHashMap(metaNames.size()); // maps internal rep to AnalysisTypes

      for (Iterator metaNameItr = metaNames.iterator(); metaNameItr.hasNext();) {

        String metaName = (String) metaNameItr.next();

        // Any name not in the cache aborts the whole call with IllegalArgumentException.
        AnalysisType atype = (AnalysisType) allAnalTypes.get(metaName);
        if (atype == null) {
          throw new IllegalArgumentException("Invalid analysis type name: [" + metaName + "]");
        }

        // A repeated name writes the same key again, which keeps its first position in the
        // LinkedHashMap. For example, [A, B, A] gives A then B.
        analTypeMap.put(atype.getInternalRepresentation(), atype);
      }

      return analTypeMap;
    }
  }

  /**
   * @return a copy of the Map(MetaName -> AnalysisType) of all AnalysisTypes, in the order read from the database.
   *         The types are read once and cached.
   */
  public Map getAnalysisTypesMap() throws WarrantyException {

    synchronized (_analysisTypes) {

      // Filled only while empty. A query that returns no rows leaves the cache empty, so the next
      // call queries again.
      if (_analysisTypes.isEmpty()) {

        Statement stmt = null;
        try {
          // Select and where come from named SQL entries; the where entry also sets the ordering
          // kept by the LinkedHashMap.
          stmt = getSQLUtil().executeStatement(getSqlConnection(), "parmsl.select.AnalysisTypes", null, "parmsl.where.AnalysisType.order.NotEmpty", null);
          ResultSet rs = stmt.getResultSet();

          while (rs.next()) {

            String metaName = getSQLUtil().getStringColumnValue(rs, 1);
            String label = getSQLUtil().getStringColumnValue(rs, 2);
            int seqno = rs.getInt(3);
            String criteria = getSQLUtil().getStringColumnValue(rs, 4);

            // Column 4 holds the child analysis type names separated by spaces.
            List childRptCriteria = parseChildAnalysisTypes(criteria);
            ReportGroupType reportGroup = getSQLUtil().getReportGroupTypeColumnValue(rs, 5);

			AnalysisType analType = new AnalysisType(metaName, label, reportGroup, seqno, childRptCriteria);

			_analysisTypes.put(analType.getInternalRepresentation(), analType);
          }

        } catch (SQLException e) {
          throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching analysis types", e);

        } finally {
          getSQLUtil().closeStatement(stmt);
        }
      }
    }

    // A shallow copy, so callers may change the map without touching the cache but share the
    // AnalysisType objects.
    return (Map) _analysisTypes.clone();
  }

  /**
   * Return all analysis types that match the given list of meta names.
   *
   * @param metaNames Meta names of the analysis types, duplicates allowed.
   */
  public List getAnalysisTypesWhileRetainingDuplicates(List metaNames) throws WarrantyException {

    // A null list throws NullPointerException at size() below, after the lookup has accepted it.
    Map analTypeMap = getAnalysisTypesMap(metaNames); // disregards duplicates
    int nMetaNames = metaNames.size();
    ArrayList rv = new ArrayList(nMetaNames);

    // Walks the original list so repeats come back. For example, [A, B, A] gives [A, B, A]; names
    // absent from the map are skipped.
    for (int i = 0; i < nMetaNames; ++i) {

      Object metaName = metaNames.get(i);

      AnalysisType atype = (AnalysisType) analTypeMap.get(metaName);
      if (atype != null) {

        rv.add(atype);
      }
    }

    return rv;
  }

  /**
   * @return List(DataSourceGroup) of all DataSourceGroups.
   */
  public List getDataSourceGroups() throws WarrantyException {

    synchronized (_dataSourceGroups) {

      // Same fill-once pattern as the analysis types: populated only while empty, under the list's
      // own lock.
      if (_dataSourceGroups.isEmpty()) {

        Statement stmt = null;
        try {
          stmt = getSQLUtil().executeStatement(getSqlConnection(), "parmsl.select.DataSourceGroup", null, null, null);
          ResultSet rs = stmt.getResultSet();

          while (rs.next()) {

            ID id = getSQLUtil().getIdColumnValue(rs, 1);
            String label = getSQLUtil().getStringColumnValue(rs, 2);
            String wrtyTypeId = getSQLUtil().getStringColumnValue(rs, 3);
            String wrtyTypeLabel = getSQLUtil().getStringColumnValue(rs, 4);

            // The warranty type is built from columns 3 and 4 of the group row, so each group
            // carries its own WarrantyType object.
            WarrantyType wrtyType = new WarrantyType(wrtyTypeId, wrtyTypeLabel);
            DataSourceGroup group = new DataSourceGroup(id, label, wrtyType);

            _dataSourceGroups.add(group);
          }
        } catch (SQLException e) {
          throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching data source groups", e);

        } finally {
          getSQLUtil().closeStatement(stmt);
        }
      }
    }

    // A shallow copy of the cached list; the DataSourceGroup objects are shared.
    return (List) _dataSourceGroups.clone();
  }

  /**
   * @return List(DataSource) of all DataSources belonging to specified groups.
   */
  public List<DataSource> getDataSourcesForGroups(List groupIdList) throws WarrantyException {
    Statement stmt = null;
    List<DataSource> dataSources;
    try {
      // The group ids are passed as one argument for the IN clause of the named where entry.
      stmt = getSQLUtil().executeStatement(getSqlConnection(), "parmsl.select.DataSource", null, "parmsl.select.DataSource.where.and.datasourcegroup.in", new Object[] { groupIdList });
      ResultSet rs = stmt.getResultSet();
      dataSources = loadDataSources(rs);
    } catch (SQLException e) {
      throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching data sources for group(s): " + groupIdList, e);
    } finally {
      getSQLUtil().closeStatement(stmt);
    }
    return dataSources;
  }
  
  /**
   * Gets the specified Data Source.
   * @param dataSourceId the ID for which to look for.
   * @return the DataSource, or null if not found.
   * @throws WarrantyException
   */
  public DataSource getDataSource(ID dataSourceId) throws WarrantyException{
	  // A null id returns null without querying; otherwise a one-element id list is queried and
	  // the first match returned.
	  if (dataSourceId != null){
		  ArrayList dataSourceIdList = new ArrayList(1);
		  dataSourceIdList.add(dataSourceId);
	      List dataSourceList = getDataSources(dataSourceIdList);
	      if (!dataSourceList.isEmpty()){
	    	  return (DataSource)dataSourceList.get(0);
	      }
	  }
      return null;
  }
  

  /**
   * @return List(DataSource) of the DataSources with the given ids, or of all DataSources if no ids are given.
   */
  public List<DataSource> getDataSources(List<ID> dataSourceIdList) throws WarrantyException {
    Statement stmt = null;
    List<DataSource> dataSources;
    try {

		// A null or empty list selects every data source through a different where entry, not an
		// empty IN clause.
		if (dataSourceIdList != null && !dataSourceIdList.isEmpty()) {
			stmt = getSQLUtil().executeStatement(getSqlConnection(), "parmsl.select.DataSource", null,
					"parmsl.select.DataSource.where.and.datasourceid.in", new Object[] { dataSourceIdList });
		} else {
			stmt = getSQLUtil().executeStatement(getSqlConnection(),
					"parmsl.select.DataSource", null,
					"parmsl.select.DataSource.where", null);
		}
		ResultSet rs = stmt.getResultSet();
		dataSources = loadDataSources(rs);
    } catch (SQLException e) {
      throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching data source(s): " + dataSourceIdList, e);
    } finally {
      getSQLUtil().closeStatement(stmt);
    }
    return dataSources;
  }

/**
 * Expects seven columns in this order: id, label, group id, group label, warranty type name,
 * warehouse refresh date and ETL refresh date. The ResultSet is left for the caller to close with
 * its statement.
 */
protected List<DataSource> loadDataSources(ResultSet rs)  throws WarrantyException, SQLException{
	List<DataSource> dataSources = new ArrayList<DataSource>();
	while (rs.next()) {

	  ID id = getSQLUtil().getIdColumnValue(rs, 1);
	  String label = getSQLUtil().getStringColumnValue(rs, 2);
	  ID groupId = getSQLUtil().getIdColumnValue(rs, 3);
	  String groupLabel = getSQLUtil().getStringColumnValue(rs, 4);
	  String wrtyTypeStr = getSQLUtil().getStringColumnValue(rs, 5);
	  // Resolved through getWarrantyType, so it may query the data source groups or MetadataCache
	  // once per row.
	  WarrantyType wrtyType = getWarrantyType(wrtyTypeStr);
	  Date warehouseRefreshDate = getSQLUtil().getDateColumnValue(rs, 6);
	  Date etlRefreshDate = getSQLUtil().getDateColumnValue(rs, 7);

	  DataSource dataSource = new DataSource(groupId, groupLabel, id, label, wrtyType,
			  warehouseRefreshDate, etlRefreshDate);

	  dataSources.add(dataSource);
	}
	return dataSources;
}

  /**
   * Gets the specified Data Type.
   * @param dataSource the data source under which to look for.
   * @param dataTypeId the ID for which to look for.
   * @return the DataType, or null if not found.
   * @throws WarrantyException
   */
  public DataType getDataType(DataSource dataSource, ID dataTypeId) throws WarrantyException {
	  // Same single-id pattern as getDataSource, limited to the given data source.
	  if (dataTypeId != null){
		  ArrayList dataTypeIdList = new ArrayList(1);
		  dataTypeIdList.add(dataTypeId);
	      List dataTypeList = getDataTypes(dataSource, dataTypeIdList);
	      if (!dataTypeList.isEmpty()){
	    	  return (DataType)dataTypeList.get(0);
	      }
	  }
      return null;
  }
  
  /**
   * @return List(DataType) of the data types with the given ids in the given data source.
   */
  public List getDataTypes(DataSource dataSource, List dataTypeIdList) throws WarrantyException {

    ArrayList dataTypes = new ArrayList();
    Statement stmt = null;
    try {
      // Matches by data source and an IN list of data type ids; column 5 of the result is not
      // read.
      stmt = getSQLUtil().executeStatement(getSqlConnection(), "parmsl.select.DataType", null, "parmsl.select.DataType.where.datasourceid.eq.AND.dataType.in", new Object[] { dataSource, dataTypeIdList });
      ResultSet rs = stmt.getResultSet();

      while (rs.next()) {

        ID dmTableId = getSQLUtil().getIdColumnValue(rs, 1);
        DataSelectionType dsType = getSQLUtil().getDataSelectionTypeColumnValue(rs, 2);
        ID id = getSQLUtil().getIdColumnValue(rs, 3);
        String label = getSQLUtil().getStringColumnValue(rs, 4);
		String detail = getSQLUtil().getStringColumnValue(rs, 6);

        DataType dataType = new DataType(dsType, id, label, dataSource, dmTableId, detail);

        dataTypes.add(dataType);
      }
    } catch (SQLException e) {
      throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching data type(s): " + dataTypeIdList, e);

    } finally {
      getSQLUtil().closeStatement(stmt);
    }

    return dataTypes;
  }

  /**
   * @return List(DataType) available data types of the given selection type in the given data source.
   */
  public List getDataTypes(DataSource dataSource, DataSelectionType dataSelectionType) throws WarrantyException {

    ArrayList dataTypes = new ArrayList();
    Statement stmt = null;
    try {
      // Matches by data source and selection type through a prepared statement; column 5 again is
      // not read.
      stmt = getSQLUtil().executePreparedStatement(getSqlConnection(), "parmsl.select.DataType", null, "parmsl.select.DataType.where.datasourceid.eq.AND.dataTypeGroup.eq", new Object[] { dataSource, dataSelectionType }, false);
      ResultSet rs = stmt.getResultSet();

      while (rs.next()) {

        ID dmTableId = getSQLUtil().getIdColumnValue(rs, 1);
        DataSelectionType dsType = getSQLUtil().getDataSelectionTypeColumnValue(rs, 2);
        ID id = getSQLUtil().getIdColumnValue(rs, 3);
        String label = getSQLUtil().getStringColumnValue(rs, 4);
		String dataTypeDetail = getSQLUtil().getStringColumnValue(rs, 6);

        DataType dataType = new DataType(dsType, id, label, dataSource, dmTableId, dataTypeDetail);

        dataTypes.add(dataType);
      }
    } catch (SQLException e) {
      throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching data types: " + dataSelectionType, e);

    } finally {
      getSQLUtil().closeStatement(stmt);
    }

    return dataTypes;
  }

  /**
   * @return ArrayList(DataTypeRecord) embodying all available data types.
   * @throws WarrantyException
   */
  public List getDataTypeRecords() throws WarrantyException {

    // Reads every data type record across all data sources, using twelve result columns in the
    // order listed below.
    ArrayList dataTypeRecords = new ArrayList();
    Statement stmt = null;
    try {
      stmt = getSQLUtil().executePreparedStatement(getSqlConnection(), "parmsl.select.DataTypeRecord", null, null, null, false);
      ResultSet rs = stmt.getResultSet();

      while (rs.next()) {

        ID dmTableId = getSQLUtil().getIdColumnValue(rs, 1);
        ID dataSourceId = getSQLUtil().getIdColumnValue(rs, 2);
        DataSelectionType dataSelectionType = getSQLUtil().getDataSelectionTypeColumnValue(rs, 3);
        ID dataTypeId = getSQLUtil().getIdColumnValue(rs, 4);
        String dataTypeDetail = getSQLUtil().getStringColumnValue(rs, 5);
        DataTypeLevel level = getSQLUtil().getDataTypeLevelColumnValue(rs, 6);
        String dataTypeDescription = getSQLUtil().getStringColumnValue(rs, 7);
        String dataSourceName = getSQLUtil().getStringColumnValue(rs, 8);
        ID dataSourceGroupId = getSQLUtil().getIdColumnValue(rs, 9);
        String wrtyTypeStr = getSQLUtil().getStringColumnValue(rs, 10);
        // Resolved directly against the data source groups, bypassing MetadataCache even when it
        // is active.
        WarrantyType wrtyType = getWarrantyTypeInternal(wrtyTypeStr);
        Date warehouseRefreshDate = getSQLUtil().getDateColumnValue(rs, 11);
        Date etlRefreshDate = getSQLUtil().getDateColumnValue(rs, 12);

        DataTypeRecord record = new DataTypeRecord(dmTableId, dataSourceId, dataSelectionType, dataTypeId, dataTypeDetail, level, dataTypeDescription,
                                                   dataSourceName, dataSourceGroupId, wrtyType, warehouseRefreshDate, etlRefreshDate);

        dataTypeRecords.add(record);
      }
    } catch (SQLException e) {
      throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching data type records", e);

    } finally {
      getSQLUtil().closeStatement(stmt);
    }

    return dataTypeRecords;
  }

  /**
   * Creates the root group of an input field hierarchy.
   */
  protected InputFieldGroup createRootInputFieldGroup(InputFieldGroupChildType childType) {

	  // The root has id -1, a null parent and sequence 1; its child type decides what the
	  // hierarchy holds.
	  return new InputFieldGroup(ROOT_INPUT_FIELD_GROUP_ID, null, 1, ROOT_INPUT_FIELD_GROUP_NAME, childType);
  }

  public List<EIAlertStatusType> getEIStatusTypes() throws WarrantyException {
    // Every status type is returned in query order, each built from its meta name and label.
    ArrayList<EIAlertStatusType> analysisTypes = new ArrayList<EIAlertStatusType>();
    Statement stmt = null;
    try {
      String whereKey = null;
      Object[] whereArgs = null;
      stmt = getSQLUtil().executeStatement(getSqlConnection(), "parmsl.select.EIStatusTypes", null, whereKey, whereArgs);
      ResultSet rs = stmt.getResultSet();

      while (rs.next()) {

        String metaName = getSQLUtil().getStringColumnValue(rs, 1);
        String label = getSQLUtil().getStringColumnValue(rs, 2);

        EIAlertStatusType statusType = new EIAlertStatusType(metaName, label);

        analysisTypes.add(statusType);
      }
    } catch (SQLException e) {
      throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching EI Alert Status types", e);

    } finally {
      getSQLUtil().closeStatement(stmt);
    }

    return analysisTypes;
  }

  /**
   * Return the etl refresh date
   *
   * @param dataSourceId
   * @return Date etlRefreshDate
   * @throws WarrantyException
   */
  public Date getETLRefreshDate(ID dataSourceId) throws WarrantyException {

    Date etlRefreshDate = null;

    Statement stmt = null;
    try {

      // Reads every refresh row and filters in Java. Column 1 is the data source id and column 3
      // the ETL date; a null id throws NullPointerException.
      stmt = getSQLUtil().executeStatement(getSqlConnection(), "parmsl.select.WAREHOUSE_REFRESH", null, null, null);
      ResultSet rs = stmt.getResultSet();

      ID id;
      while (rs.next()) {
        id = getSQLUtil().getIdColumnValue(rs, 1);
        if (dataSourceId.equals(id)) {
          etlRefreshDate = getSQLUtil().getDateColumnValue(rs, 3);
          break;
        }
      }
    } catch (SQLException e) {
      throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching ETL refresh date for data source: " + dataSourceId, e);

    } finally {
      getSQLUtil().closeStatement(stmt);
    }
    // Null when no row matches the data source.
    return etlRefreshDate;
  }

  /**
   * Return the warehouse refresh date
   *
   * @param dataSourceId
   * @return Date warehouseRefreshDate
   * @throws WarrantyException
   */
  public Date getWarehouseRefreshDate(ID dataSourceId) throws WarrantyException {

    Date warehouseRefreshDate = null;

    Statement stmt = null;
    try {

      // Same refresh query as getETLRefreshDate, but reads the warehouse date from column 2.
      stmt = getSQLUtil().executeStatement(getSqlConnection(), "parmsl.select.WAREHOUSE_REFRESH", null, null, null);
      ResultSet rs = stmt.getResultSet();

      ID id;
      while (rs.next()) {
        id = getSQLUtil().getIdColumnValue(rs, 1);
        if (dataSourceId.equals(id)) {
          warehouseRefreshDate = getSQLUtil().getDateColumnValue(rs, 2);
          break;
        }
      }

    } catch (SQLException e) {
      throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem fetching warehouse refresh date for data source: " + dataSourceId, e);

    } finally {
      getSQLUtil().closeStatement(stmt);
    }

    return warehouseRefreshDate;
  }

  /**
   * The first data source found which may be accessed by the current user.
   * @return DataSource can be null.
   * @throws WarrantyException
   */
  protected DataSource getAccessibleDataSource() throws WarrantyException {

	DataSource dataSource = null;
	// Returns null unless info map security is enabled and there are at least two distinct data
	// sources. Then it returns the first source, in query order, that has an accessible variable.
	// For example, with sources 1 and 2, where source 1 has an access count of 0, source 2 is
	// returned.
	if (AppCon.getQueueConfig().isInfoMapSecurityEnabled()) {
		List<DataSource> dataSources = getDataSources(null);
		if (hasMoreThanOneDataSource(dataSources)) {
			for (int index = 0; index < dataSources.size(); index++) {
				DataSource ds = dataSources.get(index);
				if (hasAccessibleVariables(ds)) {
					dataSource = ds;
					break;
				}
			}
		}
	}
	return dataSource;
  }

  /**
   * Does the data source have at least one variable accessible to the end user?
   * @param dataSource Data source to check variable access in.
   * @return
   * @throws WarrantyException
   */
  protected boolean hasAccessibleVariables(DataSource dataSource) throws WarrantyException{
	  boolean hasAccess = false;
      Statement stmt = null;
      try {
          // The data source's id is bound as its internal string form; only column 1 of the first
          // row, the count, is read.
          stmt = getSQLUtil().executePreparedStatement(getSqlConnection(), "secmap.select.variables.access.count", null,
    			  "secmap.where.datasource.eq", new Object[] { dataSource.getId().getInternalRep() },
    			  false);
          ResultSet rs = stmt.getResultSet();
    	  if (rs.next()){
    		  int accessCount = rs.getInt(1);
    		  if (accessCount > 0){
    			  hasAccess = true;
    		  }
    	  }
      } catch (Exception e) {
          throw new WarrantyException(ErrorCode.SQL_ERROR, "Problem checking access on variables for data source: " + dataSource, e);
      } finally {
          getSQLUtil().closeStatement(stmt);
      }

	  return hasAccess;
  }

  /*
   * True if the list holds data sources with more than one distinct id.
   */
  public boolean hasMoreThanOneDataSource(List<DataSource> dataSources) throws WarrantyException {

	  boolean result = false;

	  // Lists of size 0 or 1 give false without scanning.
	  if(dataSources != null && !dataSources.isEmpty() && dataSources.size() > 1){
		  // Collects distinct ids. For example, ids [1, 1, 1] give one key and false, while [1, 2]
		  // gives true.
		  Map<ID, Boolean> temp = new HashMap<ID, Boolean>();
		  for (int index = 0; index < dataSources.size(); index++) {
			  DataSource ds = dataSources.get(index);
			  Boolean contains = temp.get(ds.getId());
			  if(contains == null){
				  temp.put(ds.getId(), Boolean.TRUE);
			  }
		  }
		  Set<ID> keys = temp.keySet();
		  if(keys.size() > 1){
			  result = true;
		  }
	  }
	  return result;
  }

  /**
   * Does the first param end with the second param, ignoring case?
   * @param param1
   * @param param2
   * @return
   */
  protected boolean endsWith(String param1, String param2){
	  boolean result = false;
	  Locale locale = getSessionInfo().getLocale();
	  // Either argument null gives false. Both are upper-cased with the session locale so case
	  // does not matter.
	  if(param1 != null && param2 != null){
		  param1 = param1.toUpperCase(locale);
		  param2 = param2.toUpperCase(locale);
		  if(param1.endsWith(param2)){
			  result = true;
		  }
	  }
	  return result;
  }

  /**
   * Is the variable name a local or for multicurrency?
   * @param varName
   * @return true if varName ends with the local currency suffix
   */
  protected boolean isOfTypeLocalCurrency(String varName){
	  // Case-insensitive suffix test against the local-currency suffix.
	  return endsWith(varName, LOCAL_USER_CURRENCY_VARIABLE_SUFFIX);
  }

  /**
   * Is the variable name of type base reference for multicurrency?
   * @param varName
   * @return
   */
  protected boolean isOfTypeBaseReferenceCurrency(String varName){
	  return endsWith(varName, BASE_REF_CURRENCY_VARIABLE_SUFFIX);
  }

  /**
   * Is the sub type currency?
   * @param subType The sub type of the variable.
   * @return
   */
  protected boolean isOfTypeCurrency(String subType){
	  boolean isCurrency = false;

	  // Null gives false; otherwise the match ignores case.
	  if(subType != null && subType.equalsIgnoreCase(CURRENCY_VARIABLE_SUBTYPE)){
		  isCurrency = true;
	  }
	  return isCurrency;
  }

  /**
   * Is Multiple Currency Support enabled?
   * @return
   */
  protected boolean isMCSEnabled(){
	  // Read from the shared SystemValueInMemoryCache singleton, not from this reader's
	  // connection.
	  return SystemValueInMemoryCache.instance().isMCSEnabled();
  }

  /**
   * The base reference currency code.
   * @return
   */
  protected String getBaseReferenceCurrencyCode(){
	  // Also from the shared system value cache.
	  return SystemValueInMemoryCache.instance().getMultipleReferenceBaseCurrencyCode();
  }

  /**
   * The user local currency code.
   * @return
   */
  protected String getUserCurrencyCode(){
	  // Taken from the current session, unlike the base code above.
	  return getSessionInfo().getUserCurrencyCode();
  }

  private List parseChildAnalysisTypes(String childList) {
    
    // Null or empty gives the shared immutable empty list. Otherwise the split is on single spaces
    // into a fixed-size list. For example, "A B" gives [A, B], and "A  B" with two spaces gives
    // [A, "", B].
    List types = Collections.EMPTY_LIST;
    if ( childList != null && childList.length() > 0 ) {
      String[] list = childList.split(" ");
      types = Arrays.asList(list);
    }
    
    return types;
  }
  
  public static ID getRootInputFieldGroupID(){
	  return ROOT_INPUT_FIELD_GROUP_ID;
  }
  
  public static String getRootInputFieldGroupName(){
	  return ROOT_INPUT_FIELD_GROUP_NAME;
  }

  /**
   * Get all of the variable ids for the RunGroup corresponding to the given Auto analysisId
   * @param runGroupId
   * @return
   * @throws WarrantyException
   */
  protected List<String> getVariableIdsForAuto(ID runGroupId) throws WarrantyException {
    List<String> varIds = new ArrayList<String>(); 
    
    Statement stmt = null;
    try {
      String sqlKey = "eiout.eiauto.select.rungroup.variable_ids";

      // The run group id's internal form is converted to an Integer. A non-numeric id throws
      // NumberFormatException, which the catch below wraps.
      stmt = getSQLUtil().executeStatement(getSqlConnection(), sqlKey, 
        new Object[] { new Integer(runGroupId.getInternalRep()) }, 
        null, 
        null);
      
      ResultSet rs = stmt.getResultSet();
      
      while(rs.next()) {
        varIds.add(getSQLUtil().getStringColumnValue(rs, 1)); 
      }
        
    } catch (Exception e) {
      throw new WarrantyException(ErrorCode.SQL_ERROR, "Error retrieving variable ids in EIAutomated for Rungroup ["+runGroupId+"]", e);
    } finally {
      getSQLUtil().closeStatement(stmt);
    }    
    
    return varIds;
  }

  /**
   * Get all of the variable ids for the RunGroup corresponding to the given analytical reportId 
   * @param reportId
   * @return
   * @throws SQLException
   */
  protected List<String> getVariableIdsForAnalytical(ID reportId) throws SQLException {
    List<String> varIds = new ArrayList<String>(); 
    
    Statement stmt = null;
    try {
      String sqlKey = "userrl.eianalytical.select.rungroup.variable_ids";

      // The SQL text is fetched by key, the report id is formatted into it, and that text is
      // passed to executeStatement where other calls pass a key. SQLException is not wrapped here.
      String sqlPattern = getSQLUtil().getSqlString(sqlKey);
      String sql = Message.format(sqlPattern, reportId);
      
  	  stmt = getSQLUtil().executeStatement(getSqlConnection(), sql, null, null, null);
      
      ResultSet rs = stmt.getResultSet();
      
      while(rs.next()) {
        varIds.add(getSQLUtil().getStringColumnValue(rs, 1));
      }
        
    } finally {
      getSQLUtil().closeStatement(stmt);
    }    
    
    return varIds;
  }

  /**
   * Get all the variable ids for the runGroup corresponding to the given threshold report id. 
   * 
   * @param reportId
   * @return variable ids associated to the report.
   * @throws SQLException
   */
  protected List<String> getVariableIdsForThreshold(String reportId) throws SQLException {
    List<String> varIds = new ArrayList<String> (); 
    
    Statement stmt = null;
    try {
      String sqlKey = "userrl.eithreshold.select.rungroup.variable_ids";

      String sqlPattern = getSQLUtil().getSqlString(sqlKey);
      // Same pattern as the analytical lookup, with a string report id formatted into the
      // threshold SQL text.
      String sql = Message.format(sqlPattern, reportId);
      
  	  stmt = getSQLUtil().executeStatement(getSqlConnection(), sql, null, null, null);
      
      ResultSet rs = stmt.getResultSet();
      
      while(rs.next()) {
        varIds.add(getSQLUtil().getStringColumnValue(rs, 1)); 
      }
        
    } finally {
      getSQLUtil().closeStatement(stmt);
    }    
    
    return varIds;
  }  
  
  /**
   * Get the reportId and the Data Selection IDs for the given alert key for threshold alerts. 
   * @param alertKey
   * @return
   * @throws SQLException
   */
  protected List<String> getValuesForThreshold(Number alertKey) throws SQLException {
	  List<String> reportIdAndFilterId = new ArrayList<String>(); 
    
    Statement stmt = null;
    try {
      String sqlKey = "eiout.eithreshold.select.reporting.analysis.dataselectionid";

		stmt = getSQLUtil().executeStatement(getSqlConnection(), sqlKey, new Object[] { alertKey}, null, null);

		ResultSet rs = stmt.getResultSet();

		// Each row adds two entries, columns 1 then 2, into one flat list. For example, two rows
		// give [r1c1, r1c2, r2c1, r2c2], so callers read the entries in pairs.
		while (rs.next()) {

			reportIdAndFilterId.add(getSQLUtil().getStringColumnValue(rs, 1));
			reportIdAndFilterId.add(getSQLUtil().getStringColumnValue(rs, 2));
		}

    } finally {
      getSQLUtil().closeStatement(stmt);
    }

    return reportIdAndFilterId;
  }

  /**
   * Get the reportId for the given analysis id and alert type.
   * @param runGroupId
   * @return
   * @throws WarrantyException
   */
  protected final ID getReportId(ID runGroupId, EIType type) throws WarrantyException {
    ID reportId = null; 
    String sqlKey = "eiout.eianalytical.select.reportId.forAnalysisId";
    // THRESHOLD uses the threshold query; every other type, including null, uses the analytical
    // one.
    if(EIType.THRESHOLD.equals(type)){
      sqlKey = "eiout.eithreshold.select.reportId.forAnalysisId";
    }
    
    Statement stmt = null;
    try {
      stmt = getSQLUtil().executeStatement(getSqlConnection(), sqlKey, 
        new Object[] { runGroupId }, 
        null, 
        null);
      
      ResultSet rs = stmt.getResultSet();
      
      // Only the first row is used; no rows leaves the result null.
      if(rs.next()) {
        reportId = getSQLUtil().getIdColumnValue(rs, 1);
      }
        
    } catch (Exception e) {
      throw new WarrantyException(ErrorCode.SQL_ERROR, "Error retrieving reportid for category ["+type.getMetadataName()+"] and analysis id ["+runGroupId+"]", e);
    } finally {
      getSQLUtil().closeStatement(stmt);
    }    
    
    return reportId;
  }
  
  public Map<String,String> readLookupTableColumnLabels(String lookupTableName) throws SQLException, WarrantyException {

    Map<String,String> mappings = new HashMap<String,String>() ;

    // With caching active, labels are cached per lookup table and locale string, and this reader
    // is handed to the cache to load misses.
    if (MetadataCache.isCachingActive()) {

    	mappings =
    			MetadataCache.instance().getLookupTableColumnLabelsForLocale(lookupTableName,
    					getSessionInfo().getLocale().toString(), this);
    } else {

    	mappings = readLookupTableColumnLabelsInternal(lookupTableName);
    }
    
    return mappings;
  }
  
  public Map<String,String> readLookupTableColumnLabelsInternal(String lookupTableName) throws SQLException {

    // Runs before the try, so a failure here leaves no statement to close. The table name is
    // upper-cased with the default locale, and a null name throws NullPointerException.
    Statement stmt = getSQLUtil().executeStatement(getSqlConnection(), "parmsl.select.LookupTableMappings", null, 
      "parmsl.where.LookupTableMappings", new Object [] {lookupTableName.toUpperCase()});
    
    Map<String,String> mappings = new HashMap<String,String>() ;
    try {
      ResultSet rs = stmt.getResultSet();
    
      while(rs.next()) {

        String name = rs.getString(1);
        // Blank or null column names are skipped entirely.
        if (name != null && name.trim().length() > 0) {
        
          String label = rs.getString(2);
        
          /* make sure stored label never null/empty */
          if (label == null || label.trim().length() == 0) {
            label = name;
          }
        
          // Keys are trimmed and upper-cased, and labels trimmed. For example, name " part_no "
          // with a null label gives key "PART_NO" and value "part_no". A later row whose name
          // normalises to the same key overwrites the earlier one.
          name = name.trim().toUpperCase();
          mappings.put(name, label.trim());
        }
      }
    } finally {
      getSQLUtil().closeStatement(stmt);
    }
    
    return mappings;
  }
}

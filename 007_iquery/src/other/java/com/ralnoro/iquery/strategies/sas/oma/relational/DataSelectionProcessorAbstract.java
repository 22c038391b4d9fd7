package com.ralnoro.iquery.strategies.sas.oma.relational;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.CreateTableDataSelection;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.TempLibnameGeneration;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The DataSelection Processor give generation modules access to information needed to describe the the entire DataSelection domain
 */
public abstract class DataSelectionProcessorAbstract {
	// this string is used as a pattern to finish off sub query temp dataset names.
	public static final String TEMP_TABLE_PATTERN = "%MA%";
	/**
	 * {0} is the temp libname, {1} the name counter and {2} a suffix, always passed as "". For
	 * example, libname "WORK" and counter 3 give "WORK.%MA%3".
	 */
	public static final String TEMP_TABLE_TEMPLATE = "{0}.%MA%{1}{2}";

	/**
	 * The source data selection. This data selection will be parsed apart to break the components down to the multiple
	 * data selections desired.
	 */
	protected DataSelection _dataSelection = null;

	/**
	 * This data selection is created from the source data selection. The leaf data items are given in the where clause
	 * of the resuling query.
	 */
	protected DataSelection _leafDataItemsDataSelection = null;

	/**
	 * A collection of data selections extracted from the source data selection. This collection contains only those
	 * data selections that need to be fulfilled. That is, this can contain only Work tables, Summary ROLAP tables,
	 * Post Process Macros, and Sub Queries. Leaf Data Items in the data selection are given in the Leaf Data Item Data
	 * Selection.
	 */
	protected Collection _multipleDataSelection = new ArrayList();

	/**
	 * This is a Map used to alias the names of the Leaf Data Items and Folders in the linking dataset.
	 */
	protected Map _aliasMap = new HashMap();

	/**
	 * Resolves the libnames used for temp tables of this data selection
	 */
	protected TempLibnameGeneration tempLibnameGeneration = new TempLibnameGeneration(this);

	/**
	 * Holds one generated name per data selection, found by equals/hashCode, so every lookup for
	 * the same selection yields the same table name.
	 */
	private Map _tempTableMap = new HashMap();

	// used to help name the temp tables for multiple query data selections
	private int _nameCount = 1;

	/**
	 * Creates the processor for the given data selection. A CreateTableDataSelection is unwrapped to the data
	 * selection it packages.
	 * 
	 * @param ds the source data selection
	 */
	public DataSelectionProcessorAbstract(DataSelection ds) {
		// Unwrapped once here so every later step sees the inner selection. A null ds stays null
		// and is only reported when populate is called.
		_dataSelection = extractCreateTableDataSelection(ds);
	}

	/******************************************************************************
	 * Accessor methods for the fields in the class.
	 *****************************************************************************/

	/**
	 * Accessor to source data selection.
	 * 
	 * @return the source data selection.
	 */
	public DataSelection getDataSelection() {
		return _dataSelection;
	}

	/**
	 * Accessor to leaf data items data selection.
	 * 
	 * @return the leaf data items data selection
	 */
	public DataSelection getLeafDataItemsDataSelection() {
		return _leafDataItemsDataSelection;
	}

	/**
	 * Accessor to the collection of multiple data selections.
	 * 
	 * @return collection of multiple data selections
	 */
	public Collection getMultipleDataSelections() {
		// Returns the live collection, not a copy. It is replaced wholesale by populate.
		return _multipleDataSelection;
	}

	/**
	 * Accessor to data item leaves map. This map contains leaf data items (keys) and the alias of its data set
	 * generator (values)
	 * 
	 * @return the data item leaves map.
	 */
	public Map getDataItemLeavesMap() {
		// Returns the live alias map, so changes by callers are seen by this processor.
		return _aliasMap;
	}

	/**
	 * Accessor to the List of Libnames.
	 * 
	 * @return list of Libnames
	 */
	public Collection getLibnameStatements() {
		return tempLibnameGeneration.getLibnameStatements();
	}

	/**
	 * This method populates the data members of DataSelectionProcessorAbstract. It is the client responsibility to call
	 * this method to properly populate the object is usable form.
	 * 
	 * @throws GenerationException if the Data Selection given at construction is null or there is a problem parcing the
	 *             data selection.
	 */
	public void populate() throws GenerationException {
		// Throws instead of generating anything when no selection was given at construction.
		if (_dataSelection == null) {
			throw new GenerationException(IQDataServicesResourceBundle
					.getStringResource("RelationalDataSelectionProcessor.populate.NoDataSelection.txt"));
		}

		// The result replaces the empty list created with the object. Subclasses decide what it
		// contains.
		_multipleDataSelection = populateMultipleDataSelections(_dataSelection);

		/** This method must be called after multiple data selection is populated due to callbacks */
		tempLibnameGeneration.populateTempLibnames(_dataSelection);

	}

	public boolean isSPDS() {
		return tempLibnameGeneration.isSPDS();
	}

	/**
	 * @return The statements to be used to connecte to a SPDS library. If the DataSselection does not describe an SPDS
	 *         connect then null or empty string is returned.
	 */
	public String getSPDSConnectStatement() {
		return tempLibnameGeneration.getSPDSConnectStatement();
	}

	/**
	 * Returns the temp table name for a Summary ROLAP table, Post Process Macro, Sub Query, or Work Query Prompt.
	 * 
	 * @param ds The data selection to get the temp table name of
	 * @return the temp table name
	 * @throws GenerationException A problem trying to determine the database name used for temp tables.
	 */
	public String getTempTableName(DataSelection ds) throws GenerationException {
		// Only a selection without a cached name advances the counter. Repeated requests return
		// the first name, so names stay stable across calls.
		if (!_tempTableMap.containsKey(ds)) {
			_tempTableMap.put(ds, generateTempTableName(ds));
		}
		return (String) _tempTableMap.get(ds);
	}

	private String generateTempTableName(DataSelection ds) throws GenerationException {
		// The libname is resolved for every new name. Its failure surfaces here as a
		// GenerationException.
		String tempLibnameDecl = this.tempLibnameGeneration.getTempLibname();
		// Post-increment, so the first name gets 1, the next 2, and so on. Passing the count as a
		// String keeps MessageFormat from grouping digits, so 1000 stays "1000" and does not
		// become "1,000".
		return MessageFormat.format(TEMP_TABLE_TEMPLATE, tempLibnameDecl, Integer.toString(_nameCount++), "");
	}

	/** In some case the Data Selection domain is packaged by a CreateTableDataSelection. It's more convenient to extract
	 * this Data Selection and deal only with it.
	 */
	protected DataSelection extractCreateTableDataSelection(DataSelection ds) {
		// Only one level of wrapping is removed.
		if (ds instanceof CreateTableDataSelection) {
			ds = ((CreateTableDataSelection) ds).getDataSelection();
		}
		return ds;
	}

	/**
	 * Extracts a data selection containing only leaf data items from the source. The alias map is queried to ensure
	 * that name conflicts do not occure. Also, it is through this method that the leaf data item data sets are created
	 * and matched with their respective leaf data items.
	 * 
	 * @param ds the source data selection to get leaf data items from.
	 * @return the data selection of leaf data items
	 * @throws GenerationException there is a problem extracting the leaf data items, alias map queries, or data set
	 *             generation.
	 */
	abstract public DataSelection populateLeafDataItemsDataSelection(DataSelection ds) throws GenerationException;

	/**
	 * Extract all SummaryROLAPs, the leaf data items data selection, and any data selections that need special
	 * generation attention from the source data selection and store them in the collection of multiple data selections.
	 * 
	 * @param ds the source data selection to extract sub data selections from
	 * @return a collection of multiple data selection
	 */
	abstract public Collection populateMultipleDataSelections(DataSelection ds) throws GenerationException;

	/**
	 * @return The SPDS SQL reserved words, or an empty array if the data selection is not SPDS
	 */
	public String[] getSQLReservedWords() {
		// The SPDS array is shared by every caller and must not be modified. Non-SPDS callers get
		// a new empty array on each call.
		if (isSPDS()) {
			return _SDPS_SQL_RESERVED_WORDS;
		} else {
			return new String[] {};
		}
	}

	/******************************************************************************
	 * Static text HERE
	 *****************************************************************************/

	private static final String[] _SDPS_SQL_RESERVED_WORDS = new String[] { "all", "alter", "and", "any", "append", "as",
			"asc", "ascending", "ascformatted", "async", "begin", "between", "both", "by", "calculated", "cascade",
			"case", "char", "character", "class", "clear", "column", "connect", "connection", "contains", "contents",
			"copy", "corr", "corresponding", "create", "cross", "data", "date", "dec", "decimal", "default", "delete",
			"desc", "descending", "describe", "desformatted", "dictionary", "dimension", "disconnect", "display",
			"distinct", "double", "drop", "dsorder", "else", "end", "engname", "engopt", "eq", "except", "execute",
			"exists", "false", "fileopts", "fileref", "float", "for", "format", "from", "full", "ge", "grant", "group",
			"gt", "having", "in", "index", "indexes", "informat", "inner", "input", "insert", "int", "integer",
			"intersect", "into", "is", "join", "label", "le", "leading", "left", "lib", "libref", "like", "load",
			"lower", "lt", "match", "mddb", "missing", "modify", "natural", "ne", "no", "not", "notin", "null", "num",
			"numeric", "on", "operation", "option", "or", "order", "outer", "output", "overlaps", "partial", "pgm",
			"precision", "privileges", "public", "real", "redirect", "references", "reset", "restrict", "revoke",
			"right", "select", "set", "smallint", "some", "table", "then", "to", "trailing", "trim", "true", "union",
			"unique", "unknown", "update", "upper", "using", "validate", "values", "var", "varchar", "verbose", "view",
			"weight", "when", "where", "with", "without", "yes" };
}

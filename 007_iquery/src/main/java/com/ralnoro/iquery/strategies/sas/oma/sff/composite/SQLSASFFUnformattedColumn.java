package com.ralnoro.iquery.strategies.sas.oma.sff.composite;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLExpressionAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASFromColumn;
import com.ralnoro.iquery.strategies.sas.oma.sff.FFGeneration;

import java.text.MessageFormat;

/**
 * Class to represent an unformatted column in the select statement of an FF query.
 */
public class SQLSASFFUnformattedColumn extends SQLSASFromColumn {

	/**
	 * Aggregate pattern applied to the column expression
	 */
	private static final String DEFAULT_FUNCTION = "MIN({0})";
	/**
	 * Any value other than EXP_GEN_DECLARATION is treated as a reference.
	 */
	private int _declareOrReference;

	/**
	 * Constructor.
	 */
	public SQLSASFFUnformattedColumn() {
		_declareOrReference = SQLComponentAbstract.EXP_GEN_DECLARATION;
	}

	/**
	 * Constructor
	 * 
	 * @param declareOrReference
	 */
	public SQLSASFFUnformattedColumn(int declareOrReference) {
		_declareOrReference = declareOrReference;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralnoro.iquery.strategies.sas.oma.relational.composite.sql.SQLColumnAbstract#prepareSQL()
	 */
	public void prepareSQL() throws GenerationException {
		StringBuffer sql = new StringBuffer();
		DataItem dataItem = getItem();

		String alias = getUnformattedAlias(dataItem);

		if (_declareOrReference == EXP_GEN_DECLARATION) {
			createDeclaration(sql, dataItem, alias);
		} else {
			createReference(sql, dataItem, alias);
		}

		// The column text is kept in _strColumn and built only here.
		_strColumn = sql.toString();
	}
	
	public static String getUnformattedAlias(DataItem dataItem) {
		StringBuffer alias = new StringBuffer();
		// Select and order by both derive the name from this method, so they agree: "RI2" gives
		// "UNF_RI2".
		alias.append("UNF_");
		alias.append(dataItem.getResultSetID());
		return alias.toString();
	}

	/**
	 * Create the declaration section of the column
	 * 
	 * @param sql
	 * @param dataItem
	 * @param alias
	 * @throws GenerationException
	 */
	public void createDeclaration(StringBuffer sql, DataItem dataItem, String alias) throws GenerationException {
		// The expression is passed as a format argument, so its text, quotes included, is inserted
		// as is. For example, "t.c" gives "MIN(t.c)".
		MessageFormat formatter = new MessageFormat(_getPattern());

		String theColumn = _generateExpressionSQL(dataItem.getExpression(), EXP_GEN_DECLARATION);

		String formatted = formatter.format(new String[] { theColumn });
		sql.append(formatted);

		// The suffix follows, e.g. "MIN(t.c) AS UNF_RI2 LABEL=... FORMAT=...".
		createColumnSuffix(sql, dataItem, alias);
	}

	/**
	 * When a reference is called, its only the alias, not a full reference
	 * 
	 * @param sql
	 * @param dataItem
	 * @param alias
	 * @throws GenerationException
	 */
	public void createReference(StringBuffer sql, DataItem dataItem, String alias)
			throws GenerationException {
		SQLComponentAbstract component = _generateSortDirection(getItem());
		// With no sort direction component, nothing is written, not even the alias.
		if (component != null) {
			String sort = component.writeSQL();
			boolean hasSort = (sort.length() > 0);

			sql.append(alias);

			sql.append(sort);
		}
	}

	/**
	 * The PUT function is never applied to an unformatted column.
	 * 
	 * @param item
	 * @return
	 */
	public boolean isPUTFunctionApplicable(DataItem item) throws GenerationException {
		// Because this is always false, the FORMAT from the data item is always added when
		// present.
		return false;
	}

	/**
	 * Creates the column suffix, which currently consists of
	 * AS, LABEL and FORMAT statements.  The data item column is
	 * already placed on the StringBuffer, this method completes
	 * the text for the data item column.
	 * 
	 * @param sql
	 * @param di
	 * @throws GenerationException
	 */
	public void createColumnSuffix(StringBuffer sql, DataItem di, String alias) throws GenerationException {
		// A null alias omits AS entirely.
		if (alias != null) {
			sql.append(" AS ");
			sql.append(alias);
		}
		String label = di.getLabel();
		if (label != null) {
			sql.append(" LABEL=");

			sql.append(generateQuotedLiteral(label));
		}

		/*
		 * if the put() function has been applied, no subsequent format
		 * is necessary.
		 */
		if (!isPUTFunctionApplicable(di)) {
			// Add the SAS format from the DataItem, if any
			String format = di.getFormat();
			// An empty format is treated the same as none.
			if (format != null && format.length() > 0) {
				sql.append(" FORMAT=");
				sql.append(format);
				sql.append("");
			}
		}
	}

	/**
	 * Generate the quoted literal, doubling single quotes within it.
	 */
	private String generateQuotedLiteral(String literal) throws GenerationException {
		SQLExpressionAbstract component = (SQLExpressionAbstract) generateExpression();
		/*
		 * Double up single quotes; this is escaping the quote within the SAS
		 * statement.
		 */
		return GenerationUtil.generateQuotedLiteral(literal);
	}

	/**
	 * This is for satisfying the group by constraint. Specific to temp table join
	 * 
	 * @return
	 */
	protected String _getPattern() {
		// Subclasses replacing this must keep a single {0} placeholder, since createDeclaration
		// supplies one argument.
		return DEFAULT_FUNCTION;
	}

	/**
	 * Get a unique alias for this DataItem
	 * @param dataItem
	 * 
	 * @return
	 */
	protected String _getAlias(DataItem dataItem) {
		// prepareSQL names the column with getUnformattedAlias, not with this method.
		return FFGeneration.getUniqueAlias(dataItem, _dataSelection);
	}

}

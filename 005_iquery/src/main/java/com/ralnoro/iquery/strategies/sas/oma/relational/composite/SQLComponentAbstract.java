package com.ralnoro.iquery.strategies.sas.oma.relational.composite;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.join.JoinGenerationInterface;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class is the base for the SQL query components i.e. clauses, 
 * subqueries etc. A component is something that can build itself 
 * into some SQL code.  It can write that SQL to a supplied buffer. 
 * This allows complex components such as expressions to nest themselves
 * for better or worse into the parent components SQL.  For example 
 * the SQL Clause component.  Expressions can nest themselves in the 
 * where clause code.  Or SQL Select Clause components can create 
 * and add SQLExpressions to the Clause.  This allows the same 
 * SQLExpression to be used across components.
 **/

public abstract class SQLComponentAbstract {
	
	//the sql factory which can be used to create supported sql 
	//extensions
	private SQLFactoryInterface _sqlFactory;

	/** The DataSelection information.
	 */
	protected DataSelection _dataSelection;

	// This flag indicates that the default behavior for generating an expression is to generate
	// the expression using a declaration. For example: "expression as expressionAlias"
	public static final int EXP_GEN_DECLARATION = 1;

	// This flag indicates that the alias and not the entire expression should be generated.
	public static final int EXP_GEN_REFERENCE = 2;

	// This flag indicates that the default behavior for generating an expression is to generate
	// just the alias of the expression but not the keyword "as". For example: "expressionAlias"                            
	public static final int EXP_GEN_DECLARATION_SHORT = 3;

	/**
	 * A matching list of the start and end quote characters to be used when generating SQL.
	 */
	protected Map<String, String> m_startQuoteMap, m_endQuoteMap;

	/**
	 * The join generator object.
	 */
	protected JoinGenerationInterface m_joinGenerator;
	
	/**
	 * This starts as null, so addByGroupItems needs setByGroupItems to supply a modifiable list
	 * first.
	 */
	List<DataItem> byGroupItems = null;
	
	protected DataSelectionProcessorAbstract _dataSelectionProcessor;
	
	/**
	 * Master list of all SQL columns to be generated.
	 */
	private List<SQLColumnAbstract> _sqlColumns = new ArrayList<SQLColumnAbstract>();
	
	/**
	 * A String containing a segment of the where clause which may be required
	 * only when the join between two fact tables is CROSS e.g. containment filters
	 */
	private String _crossJoinConditionsText;
	
	/**
	 * Subclasses build their SQL here. writeSQL is expected to run only after this has completed.
	 */
	public abstract void prepareSQL() throws GenerationException;

	public abstract String writeSQL();
	
	/**
	 * This method will set the sqlFactory to be used by all components
	 * @param sqlFactory the sqlFactory to set
	 */
	public void setSQLFactory(SQLFactoryInterface sqlFactory) {
		_sqlFactory = sqlFactory;
	}
	/**
	 * This method will return the sqlFactory currently in use
	 * @return the sql factory
	 */
	public SQLFactoryInterface getSQLFactory() {
		return _sqlFactory;
	}
	
	/**
	 * Set the DataSelection.  This should be settable only during object 
	 * creation so, excepting the first time, only change this if a new value 
	 * is being set.
	 * @param dataSelection
	 */
	public void setDataSelection(DataSelection dataSelection) {
		// Passing the instance already held changes nothing. Passing null clears the selection.
		if (dataSelection != _dataSelection) {
			_dataSelection = dataSelection;
		}
	}

	/**
	 * Generates an SQLColumn for this select column
	 * @throws GenerationException 
	 */
	protected SQLColumnAbstract _generateSelectColumn(DataItem item)
	throws GenerationException {
		//get the sql factory to create the column 
		
		SQLColumnAbstract sqlColumn = getSQLFactory().createSQLSelectColumn();
		//set up the column before letting it create its sql
		sqlColumn.setJoinGenerator(m_joinGenerator);
		// The join generator, processor, selection and item are set before prepareSQL, which
		// builds the column from them. The column is returned and is not added to _sqlColumns.
		sqlColumn.setDataSelectionProcessor(getDataSelectionProcessor());
		sqlColumn.setDataSelection(_dataSelection);
		sqlColumn.setItem(item);
		
		sqlColumn.prepareSQL();
		return sqlColumn;
	}

	/**
	 * This method creates an SQLColumn for this order by column
	 * @throws GenerationException 
	 */
	protected SQLColumnAbstract _generateOrderByColumn(DataItem item)
	throws GenerationException {
	
		//get the sql factory to create the column 
		
		SQLColumnAbstract sqlColumn = getSQLFactory().createSQLOrderByColumn();
	
		//set up the column before letting it create its sql
		
		sqlColumn.setJoinGenerator(m_joinGenerator);
		// This follows the same order as the select column: configure everything first, then
		// prepare.
		sqlColumn.setDataSelectionProcessor(getDataSelectionProcessor());
		sqlColumn.setDataSelection(_dataSelection);

		sqlColumn.setItem(item);
		
		sqlColumn.prepareSQL();
		
		return sqlColumn;
	}

	/**
	 * Generates an SQLColumn for this group by column
	 * @throws GenerationException 
	 */
	protected SQLColumnAbstract _generateGroupByColumn(DataItem item)
      throws GenerationException {
		//get the sql factory to create the column 
		
		SQLColumnAbstract sqlColumn = getSQLFactory().createSQLGroupByColumn();
	
		//set up the column before letting it create its sql
		
		sqlColumn.setJoinGenerator(m_joinGenerator);
		// This follows the same order as the select column: configure everything first, then
		// prepare.
		sqlColumn.setDataSelectionProcessor(getDataSelectionProcessor());
		sqlColumn.setDataSelection(_dataSelection);

		sqlColumn.setItem(item);
		
		sqlColumn.prepareSQL();

		return sqlColumn;
 }
	
	/**
	 * Generates a subquery containing an SQL set operator for this business 
	 * object. This is only called if SQL set operator usage is supported for 
	 * this strategy.
	 * @return An SQLSetOperator object.
	 */
	protected SQLComponentAbstract _generateSetOperator() throws GenerationException {
		
		//get the sql factory to create the set operation
		
		SQLSetOperatorAbstract sqlSetOperator = (SQLSetOperatorAbstract)getSQLFactory().createSQLSetOperator();
		
		//set up the set operator before letting it create its sql
		
		sqlSetOperator.setDataSelection(_dataSelection);
		sqlSetOperator.setDataSelectionProcessor(getDataSelectionProcessor());
		sqlSetOperator.setJoinGenerator(m_joinGenerator);
		
		// Preparation runs only after the selection, processor and join generator are set.
		sqlSetOperator.prepareSQL();
		
		return sqlSetOperator;
	}

	/**
	 * Generate an expression of the given type.
	 * @throws GenerationException 
	 */
	protected SQLComponentAbstract generateExpression() throws GenerationException {
		DataSelectionProcessorAbstract dataSelectionProcessor = getDataSelectionProcessor();
		SQLFactoryInterface factory = getSQLFactory();
 		// The new expression takes this component's factory, join generator, selection and
 		// processor. It is returned unprepared.
 		SQLExpressionAbstract sqlExpression = factory.createSQLExpression();
		sqlExpression.setSQLFactory(factory);
		sqlExpression.setJoinGenerator(m_joinGenerator);
		sqlExpression.setDataSelection(_dataSelection);
		sqlExpression.setDataSelectionProcessor(dataSelectionProcessor);
		return sqlExpression;
	}

	/**
	 * Generate the sql representation of an expression.
	 * @param expression the expression to be converted into SQL
	 * @param declareOrReference The values are EXP_GEN_DECLARATION or
	 * EXP_GEN_REFERENCE which decide if the generated SQL is an expression
	 * declaration e.g. table.colna, or an expression reference i.e. _TEMA001.
	 * @return the sql representation of the expression
	 * @throws GenerationException 
	 */
	protected String _generateExpressionSQL(ExpressionInterface expression, int declareOrReference)
		throws GenerationException {

		// Passing null for exprValues processes the expression from scratch.
		return _generateExpressionSQL(expression, declareOrReference, null);
	}

	/**
	 * Generate the sql representation of an expression.
	 * @param expression the expression to be converted into SQL
	 * @param declareOrReference The values are EXP_GEN_DECLARATION or
	 * EXP_GEN_REFERENCE which decide if the generated SQL is an expression
	 * declaration e.g. table.colna, or an expression reference i.e. _TEMA001.
	 * @param exprValues This map contains references to the sql values that were
	 * generated when the expression was first processed. This can be null in
	 * which case the expression is processed as normal.
	 * @return the sql representation of the expression
	 * @throws GenerationException: 
	 */
	public String _generateExpressionSQL(ExpressionInterface expression, int declareOrReference, Map exprValues)
	throws GenerationException {
		// Get the expression factory and instantiate the expression builder
		// to build the appropriate expression of the given type.
		SQLExpressionAbstract sqlExpression = (SQLExpressionAbstract)generateExpression();
		return sqlExpression.generateExpressionSQL(expression, declareOrReference, exprValues);
		
	}
	 
	/**
	 * Write out the full composite list of the SQL coponents
	 * @return String the SQL code generated
	 */
	public static final String writeCompositeList(List compositeList) {
		// Components are written in list order with no separator between them. An empty list gives
		// an empty string.
		StringBuffer sqlComposite = new StringBuffer();

		Iterator compositeIterator = compositeList.iterator();

		while(compositeIterator.hasNext()) {
			// Every element must be an SQLComponentAbstract, or the cast throws.
			SQLComponentAbstract sqlComponentAbstract = (SQLComponentAbstract) compositeIterator.next();
			sqlComposite.append(sqlComponentAbstract.writeSQL());
		}

		return sqlComposite.toString();
	}
	
	/**
	 * @return The map of endQuote characters
	 */
	public Map<String, String> getEndQuoteMap() {
		return m_endQuoteMap;
	}

	/**
	 * @return Returns the SQL generator for any joins which will be joining SQL
	 * tables.
	 */
	public JoinGenerationInterface getJoinGenerator() {
		return m_joinGenerator;
	}

	/**
	 * @return The map of startQuote characters
	 */
	public Map<String, String> getStartQuoteMap() {
		return m_startQuoteMap;
	}

	/**
	 * @param map Endquote character map
	 */
	public void setEndQuoteMap(Map<String, String> map) {
		m_endQuoteMap = map;
	}

	/**
	 * @param generator Sets the join generator to be used.
	 */
	public void setJoinGenerator(JoinGenerationInterface generator) {
		m_joinGenerator = generator;
	}

	/**
	 * @param map Startquote character map
	 */
	public void setStartQuoteMap(Map<String, String> map) {
		m_startQuoteMap = map;
	}
	
	/**
	 * @return byGroupItems
	 */
	public List<DataItem> getByGroupItems() {
		return byGroupItems;
	}
	
	/**
	 * @param byGroupList byList to set
	 */
	public void setByGroupItems(List<DataItem> byGroupList) {
		byGroupItems = byGroupList;
	}
	
	/**
	 * @param item the item to add to the by group items
	 */
	public void addByGroupItems(DataItem item) {
		// This throws a NullPointerException while byGroupItems is still null. It adds to whatever
		// list was passed to setByGroupItems.
		byGroupItems.add(item);
	}
	
	
    /**
     * This String contains a segment of the where clause which may be required
     * only when the join between two fact tables is CROSS e.g. containment filters
     * @return String
     */
    public String getCrossJoinConditionsText()
    {
      // This is null until setCrossJoinConditionsText is called.
      return _crossJoinConditionsText;
    }

    /**
	 * This String contains a segment of the where clause which may be required
	 * only when the join between two fact tables is CROSS e.g. containment filters
     * @param conditionsText
     */
    public void setCrossJoinConditionsText(String conditionsText)
    {
      this._crossJoinConditionsText = conditionsText;
    }
    
    /**
	 * In some situations SQLExpressions will need to access the positions of
	 * the group by items and are unable to because the group by columns are
	 * generated after the expression.  To get around this the positions are kept 
	 * in a Map identified by the items identifier.
	 */
	private Map<String, Object> _groupByIdentifierPositions = null;
	
	/**
	 * The map is keyed by item identifier and is null until set. It lets expressions look up group
	 * by positions before the group by columns exist.
	 */
	public void setGroupByIdentifierPositions(Map<String, Object> identifiersToPositions){
		_groupByIdentifierPositions = identifiersToPositions;
	}
	
	public Map<String, Object> getGroupByIdentifierPositions(){
		return _groupByIdentifierPositions;
	}
	
	/**
	 * Sets the list of SQL columns used in generation.
	 * @param columnList
	 */
	public void setSQLColumns(List<SQLColumnAbstract> columnList){
		// The list is stored by reference, so later changes to it by the caller are visible here.
		_sqlColumns = columnList;
	}

	/**
	 * Returns the list of SQL columns used in generation.
	 * @return the list of SQL columns
	 */
	public List<SQLColumnAbstract> getSQLColumns(){
		return _sqlColumns;
	}
	
	public void setDataSelectionProcessor(DataSelectionProcessorAbstract selectionProcessor){
		_dataSelectionProcessor = selectionProcessor;
	}
	
	public DataSelectionProcessorAbstract getDataSelectionProcessor(){
		return _dataSelectionProcessor;
	}
	
	protected static String getMessage(String key, Object[] args) {
		return IQDataServicesResourceBundle.getMessageString(key, args);
	}
	
	protected static MessageFormatter getMessageFormatter(String key) {
		return IQDataServicesResourceBundle.getMessageFormatter(key);
	}
	
	protected static MessageFormatter getMessageFormatter(String key, Object[] args) {
		return IQDataServicesResourceBundle.getMessageFormatter(key, args);
	}
}

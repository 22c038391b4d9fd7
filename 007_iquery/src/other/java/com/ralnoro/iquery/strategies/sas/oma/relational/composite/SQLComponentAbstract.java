package com.ralnoro.iquery.strategies.sas.oma.relational.composite;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SPDSExpression;
import com.ralnoro.iquery.strategies.sas.oma.relational.join.JoinGenerationInterface;

import java.util.Map;
import java.util.Vector;

/**
 * The interface for SQLComponents to implement. This is the interface to the
 * classes that are responsible for building the SQL statement components. All
 * SQLComponents know who built them and who is to build their children, the
 * SQLFactoryInterface. The SQLFactoryInterface is so named to avoid confusion
 * with JAVA factories.
 *
 * <p>
 * Title: Information Image Link Generation Toolkit
 * </p>
 */
public abstract class SQLComponentAbstract {

    /**
     * _sqlFactory is the interface to the factory that created the
     * SQLComponent. This value must be set or all hell will break loose.
     *
     * @see #setSQLFactory
     * @see #getSQLFactory
     */
    private SQLFactoryInterface _sqlFactory;

    /**
     * _dataSelection is the Data Selection for this SQLComponent
     *
     * @see #setDataSelection
     */
    protected DataSelection _dataSelection;

    /**
     * The mode constants choose how an expression is written. Select-list columns use
     * EXP_GEN_REFERENCE.
     */
    public static int EXP_GEN_DECLARATION = 1;

    public static int EXP_GEN_REFERENCE = 2;

    public static int EXP_GEN_DECLARATION_SHORT = 3;

    protected Map m_startQuoteMap;

    protected Map m_endQuoteMap;

    protected JoinGenerationInterface m_joinGenerator;

    /**
     * Starts null. addByGroupItems fails until setByGroupItems supplies a Vector.
     */
    private Vector byGroupItems = null;

    /**
     * The parent of SQLComponent creates a SQLComponent through its factory.
     * This method establishes the parent-child relationship.
     *
     * @param sqlFactory the SQLFactoryInterface to set
     */
    public void setSQLFactory(SQLFactoryInterface sqlFactory) {
	_sqlFactory = sqlFactory;
    }

    /**
     * @return reference to the SQLFactoryInterface
     * @see #setSQLFactory
     */
    public SQLFactoryInterface getSQLFactory() {
	return _sqlFactory;
    }

    /**
     * Called when a SQLComponent created which will use the supplied
     * DataSelection
     *
     * @param ds SQLComponent's new Data Selection
     */
    public void setDataSelection(DataSelection ds) {
	// Compares references only. Setting the same object again does nothing, and null is accepted.
	if (ds != _dataSelection) _dataSelection = ds;
    }

    /**
     * Modify the SQL to reflect the state of the SQLComponent. In some cases
     * this simply means changing _strSql to nothing.
     */
    public abstract void prepareSQL() throws GenerationException;

    /**
     * Create and populate a SQLColumnAbstract that can be written to SQL servers
     * of the current version
     * Version dependent.
     */
    protected SQLComponentAbstract _generateColumn(DataItem exp, int iMode) throws GenerationException {
	// The join generator, processor, selection and item must all be set before prepareSQL, because
	// the column's prepareSQL builds an expression generator that reads them.
	SQLColumnAbstract sqlca = (SQLColumnAbstract) getSQLFactory().createSQLColumn(iMode);
	sqlca.setJoinGenerator(m_joinGenerator);
	sqlca.setDataSelectionProcessor(this.getDataSelectionProcessor());
	sqlca.setDataSelection(_dataSelection);
	sqlca.setItem(exp);
	sqlca.prepareSQL();

	return sqlca;
    }

    /**
     * Create and popualte a SQLSetOperatorAbstract that can be written to SQL
     * servers of the current version.
     * Version dependent.
     */
    protected SQLComponentAbstract _generateSetOperator() throws GenerationException {
	// A set operator gets no item. Its prepareSQL runs with only the selection, processor and join
	// generator.
	SQLSetOperatorAbstract sqlsoa = (SQLSetOperatorAbstract) getSQLFactory().createSQLSetOperator();

	sqlsoa.setDataSelection(_dataSelection);
	sqlsoa.setDataSelectionProcessor(getDataSelectionProcessor());
	sqlsoa.setJoinGenerator(m_joinGenerator);

	sqlsoa.prepareSQL();
	return sqlsoa;
    }

    /**
     * Create and populate a SQLExpressionAbstract that can be written to SQL
     * servers of the current version. An SPDS data selection gets an SPDS
     * specific expression.
     * Version dependent.
     */
    protected SQLComponentAbstract generateExpression() throws GenerationException {
	DataSelectionProcessorAbstract dataSelectionProcessor = getDataSelectionProcessor();
	SQLExpressionAbstract sqlea;
	// Requires the processor to be set, or this throws NullPointerException. An SPDS selection
	// bypasses the factory, so it always gets the SPDS expression whatever factory is in use.
	if (dataSelectionProcessor.isSPDS()) {
	    sqlea = new SPDSExpression(dataSelectionProcessor);
	} else {
	    sqlea = getSQLFactory().createSQLExpression();
	}
	// Each new expression inherits this component's join generator, selection and processor.
	// Without them it could not resolve the items it writes.
	sqlea.setJoinGenerator(m_joinGenerator);
	sqlea.setDataSelection(_dataSelection);
	sqlea.setDataSelectionProcessor(dataSelectionProcessor);

	return sqlea;
    }

    /**
     * @param eiExpression The expression to convert to SQL
     * @return SQL string that can be written to SQL servers of the current
     *         version.
     */
    protected String _generateExpressionSQL(ExpressionInterface eiExpression, int mode) throws GenerationException {
	// Passes no range map.
	return _generateExpressionSQL(eiExpression, mode, null);
    }

    /**
     * @param exp The expression to convert to SQL
     * @return SQL string that can be written to SQL servers of the current
     *         version.
     */
    public String _generateExpressionSQL(ExpressionInterface exp, int mode, Map rngs) throws GenerationException {
	SQLExpressionAbstract sqlea = (SQLExpressionAbstract) this.generateExpression();
	return sqlea.generateExpressionSQL(exp, mode, rngs);
    }

    /**
     * @return the endQuoteMap
     */
    public Map getEndQuoteMap() {
	return m_endQuoteMap;
    }

    /**
     * @return the joinGenerator
     */
    public JoinGenerationInterface getJoinGenerator() {
	return m_joinGenerator;
    }

    /**
     * @return the startQuoteMap
     */
    public Map getStartQuoteMap() {
	return m_startQuoteMap;
    }

    /**
     * @param endQuoteMap the endQuoteMap to set
     */
    public void setEndQuoteMap(Map endQuoteMap) {
	m_endQuoteMap = endQuoteMap;
    }

    /**
     * Set the join generator.
     *
     * @param joinGenerator
     */
    public void setJoinGenerator(JoinGenerationInterface joinGenerator) {
	m_joinGenerator = joinGenerator;
    }

    /**
     * @param startQuoteMap the startQuoteMap to set
     */
    public void setStartQuoteMap(Map startQuoteMap) {
	m_startQuoteMap = startQuoteMap;
    }

    /**
     * Serializes the state of the SQLComponent into a string.
     */
    public abstract String writeSQL();

    /**
     * for grid interface
     * 
     */
    public Vector getByGroupItems() {
	return byGroupItems;
    }

    public void setByGroupItems(Vector byGroupItems) {
	this.byGroupItems = byGroupItems;
    }

    public void addByGroupItems(DataItem byGroupItem) {
	// Throws NullPointerException if setByGroupItems has not supplied a Vector first.
	this.byGroupItems.add(byGroupItem);
    }

    /**
     * Not set by any constructor. Callers must set it before generateExpression or column
     * generation runs.
     */
    private DataSelectionProcessorAbstract _dataSelectionProcessor;

    /**
     * This method must set be set by the clients.
     *
     * @param dataSelectionProcessor
     */
    public void setDataSelectionProcessor(DataSelectionProcessorAbstract dataSelectionProcessor) {
	_dataSelectionProcessor = dataSelectionProcessor;
    }

    /**
     * After being set this method can be used by clients to get more information about this DataSelection.
     *
     *
     * @return the data selection processor
     */
    public DataSelectionProcessorAbstract getDataSelectionProcessor() {
	return _dataSelectionProcessor;
    }

}

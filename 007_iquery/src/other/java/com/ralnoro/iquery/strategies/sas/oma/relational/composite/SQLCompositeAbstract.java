/*
 * Builds the clauses of a PROC SQL query from one shared data selection, then wraps the finished
 * SQL text into an execution block that can be submitted. Each _generate method creates its clause
 * component through the SQL factory and gives it the same data selection and processor.
 * _generateFrom has to run before the select, where, having, group-by and order-by generators,
 * because it sets the m_joinGenerator they all read. _examineFilters has to run before
 * _generateWhere and _generateHaving, which read the filter lists it stores. createInstruction
 * then assembles connection, locale, options, allocation, stored-process and submit instructions
 * in a fixed order, and writeSQL concatenates the SQL of the components in _compositeList.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.composite;

import com.ralnoro.entities.AttributeDescriptorInterface;
import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataretrieval.StoredProcessHandler;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.instructions.AllocationInstruction;
import com.ralnoro.iquery.execution.instructions.ConnectionInstruction;
import com.ralnoro.iquery.execution.instructions.ExecutionBlock;
import com.ralnoro.iquery.execution.instructions.ExecutionInstructionInterface;
import com.ralnoro.iquery.execution.instructions.ExecutionOptions;
import com.ralnoro.iquery.execution.instructions.LocaleInstruction;
import com.ralnoro.iquery.execution.instructions.OptionsInstruction;
import com.ralnoro.iquery.execution.instructions.StoredProcessInstruction;
import com.ralnoro.iquery.execution.instructions.SubmitInstructionFactory;
import com.ralnoro.iquery.generation2.ExecutionInstructions;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.generation2.MetadataDataSource;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.Governing;
import com.ralnoro.iquery.metadata.business.impl.DataSourceTableImpl;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.RelationalMetadataDataSource;
import com.ralnoro.metadata.remote.LogicalServer;
import com.ralnoro.metadata.remote.MdException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public abstract class  SQLCompositeAbstract extends SQLComponentAbstract {

	protected Vector _byGroupItems = null;
	/**
	 * Components whose SQL writeSQL joins in iteration order; if the list is empty, writeSQL
	 * returns an empty string.
	 */
	protected Collection _compositeList = new ArrayList();
	/**
	 * Stays null until _examineFilters runs; _generateWhere and _generateHaving dereference it, so
	 * calling either one first throws NullPointerException.
	 */
	protected SQLFilterExaminerAbstract _sqlFilterExaminer = null;
	
    /**
     * Passes in the join generator captured by _generateFrom, so the select list uses the same
     * table correlation names as the FROM clause.
     */
    protected SQLComponentAbstract _generateSelect() throws GenerationException {
		SQLSelectAbstract sqlSelect = (SQLSelectAbstract) getSQLFactory().createSQLSelect();
		sqlSelect.setDataSelectionProcessor(getDataSelectionProcessor());

		sqlSelect.setDataSelection(_dataSelection);
		sqlSelect.setJoinGenerator(m_joinGenerator);
		sqlSelect.prepareSQL();
		return sqlSelect;
	}

	protected SQLComponentAbstract _generateFrom() throws GenerationException {
		SQLFromAbstract sqlFrom = (SQLFromAbstract) getSQLFactory().createSQLFrom();
		sqlFrom.setDataSelectionProcessor(getDataSelectionProcessor());

		sqlFrom.setDataSelection(_dataSelection);
		sqlFrom.prepareSQL();
		// Keeps the FROM component's join generator, which every later clause generator is given
		// so that their table aliases match.
		m_joinGenerator = sqlFrom.getJoinGenerator();
		return sqlFrom;
	}
	
	protected SQLComponentAbstract _examineFilters() throws GenerationException {
		_sqlFilterExaminer = (SQLFilterExaminerAbstract)getSQLFactory().createSQLFilterExaminer();
		_sqlFilterExaminer.setDataSelection(_dataSelection);
		_sqlFilterExaminer.setDataSelectionProcessor(getDataSelectionProcessor());
		// The examiner splits the selection's filters into the WHERE list and the HAVING list that
		// the next two generators read.
		_sqlFilterExaminer.examineFilters();
		return _sqlFilterExaminer;
	}
	
	protected SQLComponentAbstract _generateWhere() throws GenerationException {
		SQLWhereAbstract sqlWhere = (SQLWhereAbstract)getSQLFactory().createSQLWhere();
		sqlWhere.setDataSelection(_dataSelection);
		sqlWhere.setDataSelectionProcessor(getDataSelectionProcessor());
		
		// The WHERE clause gets only the filters the examiner placed in its where list.
		sqlWhere.setFilterList(_sqlFilterExaminer.getWhereFilters());
		sqlWhere.setJoinGenerator(m_joinGenerator);
		sqlWhere.prepareSQL();
		return sqlWhere;
	}

	protected SQLComponentAbstract _generateHaving() throws GenerationException {
		SQLHavingAbstract sqlHaving = (SQLHavingAbstract)getSQLFactory().createSQLHaving();
		sqlHaving.setDataSelection(_dataSelection);
		sqlHaving.setDataSelectionProcessor(getDataSelectionProcessor());
		// The HAVING clause gets only the filters the examiner placed in its having list.
		sqlHaving.setFilterList(_sqlFilterExaminer.getHavingFilters());
		sqlHaving.setJoinGenerator(m_joinGenerator);
		sqlHaving.prepareSQL();
		return sqlHaving;
	}
	
	protected SQLComponentAbstract _generateGroupBy() throws GenerationException {
		SQLGroupByAbstract sqlGroupBy = (SQLGroupByAbstract)getSQLFactory().createSQLGroupBy();
		sqlGroupBy.setDataSelection(_dataSelection);
		sqlGroupBy.setDataSelectionProcessor(getDataSelectionProcessor());
		sqlGroupBy.setJoinGenerator(m_joinGenerator);
		sqlGroupBy.prepareSQL();
		// Stores the group-by component's by-group items on this composite once that component has
		// prepared its SQL.
		setByGroupItems(sqlGroupBy.getByGroupItems());
		return sqlGroupBy;
	}
	
	protected SQLComponentAbstract _generateOrderBy() throws GenerationException {
		SQLOrderByAbstract sqlOrderBy = (SQLOrderByAbstract)getSQLFactory().createSQLOrderBy();
		sqlOrderBy.setDataSelection(_dataSelection);
		sqlOrderBy.setDataSelectionProcessor(getDataSelectionProcessor());
		sqlOrderBy.setJoinGenerator(m_joinGenerator);
		sqlOrderBy.prepareSQL();
		return sqlOrderBy;
	}

	/**
	 * Always throws UnsupportedOperationException; for this class, instructions are built through
	 * createInstruction instead.
	 */
	public ExecutionInstructions writeExecutionInstructions() throws GenerationException {
        throw new UnsupportedOperationException(IQDataServicesResourceBundle.getStringResource("SQLCompositeAbstract.writeExecutionInstructions.unsupportOperation.txt"));
	}
	
	/**
	 * Adds instructions in a fixed order: the connection to the logical server, the locale, an
	 * options instruction only when special characters are enabled, one allocation per library
	 * statement, and a stored-process instruction only when the handler reports one. Remote,
	 * metadata and data-retrieval failures are rethrown as GenerationException.
	 */
	public ExecutionInstructionInterface createInstruction(String sql) throws GenerationException {
	    ExecutionBlock executionBlock = new ExecutionBlock();
        MetadataDataSource dataSource = createMetadataDataSource();
	    StoredProcessInstruction spInstructions = null;
        try {
            StoredProcessHandler spHandler = new StoredProcessHandler(_dataSelection);
            LogicalServer logicalServer = dataSource.getLogicalServer();
	        executionBlock.addInstruction(new ConnectionInstruction(_dataSelection, logicalServer));    
	        generateLocaleInstruction(executionBlock, _dataSelection.getDataLocale());
	        generateOptionsInstruction(executionBlock, dataSource);
            generateAllocationInstruction(executionBlock, dataSource);
	        if (spHandler.hasStoredProcess()){ 
	            generateStoredProcessInstruction(executionBlock, spHandler);
	        }
        } catch (RemoteException e) {
            throw new GenerationException(e, IQDataServicesResourceBundle.getStringResource("SQLCompositeAbstract.createInstruction.RemoteException.txt"));
        } catch (MetadataException e) {
            throw new GenerationException(e, IQDataServicesResourceBundle.getStringResource("SQLCompositeAbstract.createInstruction.MetadataException.txt"));
        } catch (MdException e) {
            throw new GenerationException(e, IQDataServicesResourceBundle.getStringResource("SQLCompositeAbstract.createInstruction.MdException.txt"));
        } catch (DataRetrievalException e) {
            throw new GenerationException(e, IQDataServicesResourceBundle.getStringResource("SQLCompositeAbstract.createInstruction.MdException.txt"));
        }
	    // This sits outside the try, so the submit always comes last in the block, and its
	    // GenerationException propagates unchanged.
	    generateCodeInstructions(executionBlock, sql, createExecutionOptions());	    
	    return executionBlock;
	}

	private void generateStoredProcessInstruction(	ExecutionBlock executionBlock, StoredProcessHandler spHandler) {
        StoredProcessInstruction spInstruction = new StoredProcessInstruction(spHandler);
        executionBlock.addInstruction(spInstruction);
	} 
	
	/**
	 * Adds one AllocationInstruction per statement string, in the order the data source returns
	 * them; an empty list adds nothing.
	 */
	protected void generateAllocationInstruction(ExecutionBlock executionBlock, MetadataDataSource dataSource) throws GenerationException {
        List allocationStatements;
        try {
            allocationStatements = dataSource.getLibraryAllocationStatements();
            for (Iterator iterator = allocationStatements.iterator(); iterator.hasNext();) {
                String alloc = (String)iterator.next();
                AllocationInstruction allocationInstruction = new AllocationInstruction(alloc);
                executionBlock.addInstruction(allocationInstruction);
            }
        } catch (MetadataException e) {
            throw new GenerationException(e, IQDataServicesResourceBundle.getStringResource("SQLCompositeAbstract.createInstruction.LibnameException.txt"));
        }
	}

	private void generateLocaleInstruction(ExecutionBlock executionBlock, Locale locale) {
        LocaleInstruction localeInstruction = new LocaleInstruction(locale);
        executionBlock.addInstruction(localeInstruction);
	} 
    
    /**
     * Adds a single OptionsInstruction only when at least one unique data source table has special
     * characters enabled.
     */
    private void generateOptionsInstruction(ExecutionBlock executionBlock, MetadataDataSource dataSource) throws GenerationException{
        if(isSpecCharEnabled(dataSource)){
            OptionsInstruction optionsInstruction = new OptionsInstruction();
            executionBlock.addInstruction(optionsInstruction);
        }
    }

    /**
     * Entries that are not DataSourceTableImpl are skipped, and an empty list returns false.
     * Because of the break, the result is true as soon as any table reports the setting.
     */
    private boolean isSpecCharEnabled(MetadataDataSource dataSource) throws GenerationException {
        boolean isSpecialCharEnabled = false;
        List dataSourceList = dataSource.getUniqueDataSources();

        try{
	        Iterator iterator = dataSourceList.iterator();
	        while (iterator.hasNext()) {
	            Object ds = iterator.next();
	            // The first DataSourceTable with special characters enabled turns the option on.
	            if(ds instanceof DataSourceTableImpl){
	                isSpecialCharEnabled = ((DataSourceTableImpl)ds).isSpecialCharEnabled();
	                if (isSpecialCharEnabled) {
	                    break;
	                }
	            }
	        }
        }catch(MetadataException e){
            throw new GenerationException(e, IQDataServicesResourceBundle.getStringResource("SQLCompositeAbstract.createInstruction.SpecCharException.txt"));
        }  
        return isSpecialCharEnabled;
    }
    
    /**
     * Formatting is set to the opposite of RETURN_UNFORMATTED_DATA. The row limit comes only from
     * the first relevant Governing rule and is left unset when there are no rules.
     */
    public ExecutionOptions createExecutionOptions(){
        ExecutionOptions executionOptions = new ExecutionOptions();
        executionOptions.setFormatted(!_dataSelection.getQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA));
        List rules = _dataSelection.getRelevantRules(getGoverningClass());
        if (!(rules.isEmpty())) {
		    Governing governing = (Governing) rules.get(0);
            executionOptions.setMaxOutputRows(governing.getOutputObservations());
        }   
        return executionOptions;
    }	

	static Class governingClass;
	/**
	 * Resolves Governing by name on first use and caches it in the static field, so later calls
	 * skip the lookup.
	 */
	private Class getGoverningClass() {
		if (governingClass != null){
			return governingClass;
		}
		else{
			governingClass = classForName("com.ralnoro.iquery.metadata.business.Governing");
			return governingClass;
		}
	}

	protected void generateCodeInstructions(final ExecutionBlock executionBlock, final String sql, final ExecutionOptions executionOptions)
		throws GenerationException {
		// Wraps the query in a PROC SQL create-table step whose target is the %DATA% placeholder.
		// For example, "select a from t" becomes "Proc SQL; Create Table %DATA% as", then the
		// select, then ";" and "quit;" on separate lines.
		StringBuffer fixedSql = new StringBuffer("Proc SQL; Create Table %DATA% as \n").append(sql).append("\n;\nquit;\n");
		// The same %DATA% placeholder is passed to the submit factory for both of its string
		// arguments.
		executionBlock.addInstruction(SubmitInstructionFactory.getSubmitInstruction(fixedSql.toString(),"%DATA%", "%DATA%", executionOptions, _dataSelection));
	}

	private String parseStyle(String typeName) {
	  // Returns the part of the type name between its first and second dot.
	  if(typeName == null){
	     return "STRING";
	  }
		// For example, "a.b.c" gives "b", "a.b" also gives "b", and "abc" with no dot is returned
		// whole.
		int index1 = typeName.indexOf("."); 
		if(index1!=-1){
			typeName = typeName.substring(index1+1);

			int index2 = typeName.indexOf(".");
			if(index2!=-1)
				return typeName.substring(0,index2);
			else
				return typeName;
		}
		else{
			return typeName;

		}
		
	}
	
	/**
	 * Defaults to a double quote and replaces it with the m_startQuoteMap entry for the style
	 * parsed from the attribute's type name; a null descriptor or null type keeps the default.
	 */
	protected String _getStartQuote(AttributeDescriptorInterface ad) {
		String startQuote = "\"";
		
		if (ad != null){
			
			if (ad.getType() != null){
				String typeName = ad.getType().getType();
				typeName = parseStyle(typeName);
				if (m_startQuoteMap.containsKey(typeName)){
					//If the StartQuote exists for this style, replace the default
					startQuote = (String) m_startQuoteMap.get(typeName);
				}
				
			}
		}
		
		return startQuote;
	}
	/**
	 * Works the same way as _getStartQuote, but looks in m_endQuoteMap, so the start and end
	 * quotes for one style can differ.
	 */
	protected String _getEndQuote(AttributeDescriptorInterface ad) {
		String endQuote = "\"";
		if (ad != null){
			
			if (ad.getType() != null){
				String typeName = ad.getType().getType();
				typeName = parseStyle(typeName);
				if (m_endQuoteMap.containsKey(typeName)){
					//If the EndQuote exists for this style, replace the default
					endQuote = (String) m_endQuoteMap.get(typeName);
				}
				
			}
		}
			return endQuote;
	}

	public String writeSQL() {
		// Iterate through the internal component list calling writeSQL on each.
		StringBuffer result = new StringBuffer();
		for (Iterator iterator = _compositeList.iterator(); iterator.hasNext();) {
			SQLComponentAbstract sqlComponent = (SQLComponentAbstract)iterator.next();
			result.append(sqlComponent.writeSQL());
		}
		return result.toString();
	}
	/**
	 * A new relational data source is built and initialized from the processor's data selection on
	 * each call, so createInstruction gets a fresh one every time.
	 */
	protected MetadataDataSource createMetadataDataSource() throws GenerationException {
		MetadataDataSource result =	new RelationalMetadataDataSource(getDataSelectionProcessor());
		try {
			result.initializeDataForModel(getDataSelectionProcessor().getDataSelection());
		} catch (MetadataException e) {
			throw new GenerationException(e, IQDataServicesResourceBundle.getStringResource("RelationalSASComposite.createMetadataDataSource.MetadataException.txt"));
		}
		return result;
	}

	/**
	 * Turns a checked ClassNotFoundException into an unchecked NoClassDefFoundError that keeps
	 * only the original message.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}

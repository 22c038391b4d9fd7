package com.ralnoro.iquery.strategies.sas.oma.relational.composite;

import com.ralnoro.iquery.dataretrieval.StoredProcessHandler;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.OverrideLocaleInterface;
import com.ralnoro.iquery.execution.OverrideStpNamesInterface;
import com.ralnoro.iquery.execution.instructions.AbstractExecutionInstruction;
import com.ralnoro.iquery.execution.instructions.AllocationInstruction;
import com.ralnoro.iquery.execution.instructions.ConnectionInstruction;
import com.ralnoro.iquery.execution.instructions.ExecutionBlock;
import com.ralnoro.iquery.execution.instructions.ExecutionInstructionInterface;
import com.ralnoro.iquery.execution.instructions.ExecutionOptions;
import com.ralnoro.iquery.execution.instructions.LocaleInstruction;
import com.ralnoro.iquery.execution.instructions.MacroExecutionInstruction;
import com.ralnoro.iquery.execution.instructions.OptionsInstruction;
import com.ralnoro.iquery.execution.instructions.StoredProcessInstruction;
import com.ralnoro.iquery.execution.instructions.StpNames;
import com.ralnoro.iquery.execution.instructions.SubmitInstructionFactory;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.generation2.MetadataDataSource;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.Governing;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.impl.DataSourceTableImpl;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.IndependentExpressionGeneration;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.RelationalMetadataDataSource;
import com.ralnoro.services.information.metadata.LogicalServerInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * This class incorporates functionality common to all Composite classes.  It includes 
 * generating the individual SQLSelect, SQLFrom, etc. elements that comprise a 
 * SQL composite, and building the execution instructions for the generated SQL.
 */
public abstract class SQLCompositeAbstract extends SQLComponentAbstract implements OverrideLocaleInterface, OverrideStpNamesInterface {

	private List<SQLComponentAbstract> _compositeList = new ArrayList<>();
	
	protected SQLFilterExaminerAbstract _sqlFilterExaminer = null;

	private Locale _computationLocale = null;
	private StpNames _stpNames = null;
	
	protected String getOutputTablePattern() throws GenerationException {
		return DataSelectionProcessorAbstract.getTempTablePattern();
	}
	
	/**
	 * Creates a SQLSelect object using the SQLFactory, preparing the SQLSelect- 
	 * specific part of SQL for rendering.
	 * 
	 * NOTE: this class should be used as a base class for only SQL-99 compliant 
	 * flavors of SQL.
	 * 
	 * @return the rendered SQLSelect object.
	 * @throws GenerationException
	 */
	protected SQLComponentAbstract _generateSelect() throws GenerationException {   
		SQLSelectAbstract sqlSelect = (SQLSelectAbstract)getSQLFactory().createSQLSelect();
		DataSelectionProcessorAbstract dataSelectionProcessor = getDataSelectionProcessor();
		 
		sqlSelect.setDataSelectionProcessor(dataSelectionProcessor);
		sqlSelect.setDataSelection(_dataSelection);
		sqlSelect.setJoinGenerator(m_joinGenerator);
		sqlSelect.setDistinct(dataSelectionProcessor.isDistinct(_dataSelection));
		
		// Requires _examineFilters to have run first, since _sqlFilterExaminer is null until then.
		// A null or empty having list both count as having no aggregate filters.
		List havingFilters = _sqlFilterExaminer.getHavingFilters();
		sqlSelect.setHasAggFilters((havingFilters!=null) && !havingFilters.isEmpty());
		
		// The labelled block lets the loop leave at the first item that cannot be used in TS SQL.
		// One such item is enough to disable TS SQL for the whole selection.
		checkItems: {
		    // turn off tssql if it won't work because of some particular DI's
		    if (dataSelectionProcessor.isTSSQL()) {
		    	List<DataItem> items = _dataSelection.getEffectiveResultItems();
                
                for (DataItem di : items) {
                    if (GenerationUtil.isInvalidTSSQL(_dataSelection, di)) {
                        dataSelectionProcessor.disableTSSQL();
                        break checkItems;
                    }
                }
            }
		}
		
		// If we are still in TS SQL mode, turn it off when the items needed for post
		// processing mix detail items and summary items
		if (dataSelectionProcessor.isTSSQL()) {
		    boolean hasDetailed = false;
		    boolean hasSummary = false;

			// Only items needed for post processing are classified. Other selected items cannot
			// force TS SQL off here.
			List<SelectedItem> items = _dataSelection.getSelectedItems();
			for (SelectedItem si : items) {
			    final Role role = si.getRole();
				DataItem di = si.getItem();
				boolean isNeeded = dataSelectionProcessor.isNeededForPostProcess(_dataSelection, di, role);
				if (isNeeded) {
    				DataItemActionType usage = di.getUsage();
    				// An item with no usage set is counted as detailed, the same as USAGE_DETAIL.
    				boolean detailed = usage == null || usage == DataItemActionType.USAGE_DETAIL;
    				if (detailed) {
    				    hasDetailed = true;
    				} else {
    				    hasSummary = true;
    				}
				}
			}	
			
			// Detail items alone or summary items alone keep TS SQL on. Only the mix disables it.
			if (hasDetailed && hasSummary) {
			    dataSelectionProcessor.disableTSSQL();
			}
		}
		
		sqlSelect.prepareSQL();
		
		// _generateGroupBy reads these positions, so the select must be generated before the group
		// by.
		setGroupByIdentifierPositions(sqlSelect.getGroupByIdentifierPositions());
		
		List<SQLColumnAbstract> sqlColumns = sqlSelect.getSQLColumns();
		// Columns are only set when none exist yet, so columns already on this composite are kept.
		if (getSQLColumns().isEmpty()) {
			setSQLColumns(sqlColumns); 
		}		
		
		return sqlSelect;
	}
	
	/**
	 * Creates a SQLFrom object using the SQLFactory, preparing the SQLFrom-specific 
	 * part of SQL for rendering.
	 * 
	 * @throws GenerationException
	 */
	protected SQLComponentAbstract _generateFrom() throws GenerationException {
		SQLFromAbstract sqlFrom = (SQLFromAbstract)getSQLFactory().createSQLFrom();
		sqlFrom.setDataSelectionProcessor(getDataSelectionProcessor());
		sqlFrom.setDataSelection(_dataSelection);
		sqlFrom.prepareSQL();
		// _generateWhere reads this text back, so the from must be generated before the where.
		setCrossJoinConditionsText(sqlFrom.getCrossJoinConditionsText());
		// The select, where, having, group by and order by all read m_joinGenerator. The from must
		// be generated before any of them.
		m_joinGenerator = sqlFrom.getJoinGenerator();		
		
		return sqlFrom;
	}
	
	/**
	 * Prepares (as in separating Where filters from Having filters) the 
	 * filters being passed to _sqlFilterExaminer for divvying up amongst the 
	 * Where filter, the Having filter, etc.
	 * 
	 * @throws GenerationException
	 */
	protected SQLComponentAbstract _examineFilters() throws GenerationException {
		_sqlFilterExaminer = (SQLFilterExaminerAbstract)getSQLFactory().createSQLFilterExaminer();
		_sqlFilterExaminer.setDataSelection(_dataSelection);
		_sqlFilterExaminer.setDataSelectionProcessor(getDataSelectionProcessor());	
		
		// Splits the filters into where and having lists, which _generateSelect, _generateWhere
		// and _generateHaving read. It must run before all three.
		_sqlFilterExaminer.examineFilters();
		
		return _sqlFilterExaminer;
	}
	
	/**
	 * Creates a SQLWhere object using the SQLFactory, preparing the SQLWhere-specific 
	 * part of SQL for rendering.
	 * 
	 * NOTE: this class should be used as a base class for only SQL-99 compliant 
	 * flavors of SQL.
	 * 
	 * @return the rendered SQLWhere object.
	 * @throws GenerationException
	 */
	protected SQLComponentAbstract _generateWhere() throws GenerationException {
		SQLWhereAbstract sqlWhere = (SQLWhereAbstract)getSQLFactory().createSQLWhere();

		sqlWhere.setDataSelection(_dataSelection);
		sqlWhere.setDataSelectionProcessor(getDataSelectionProcessor());
		// Uses the examiner's where list, so _examineFilters must have run first.
		sqlWhere.setFilterList(_sqlFilterExaminer.getWhereFilters());
		sqlWhere.setJoinGenerator(m_joinGenerator);
		List havingFilters = _sqlFilterExaminer.getHavingFilters();
		sqlWhere.setHasAggFilters((havingFilters!=null) && !havingFilters.isEmpty());


		sqlWhere.setCrossJoinConditionsText(getCrossJoinConditionsText());
		sqlWhere.prepareSQL();	
		return sqlWhere;	
	}
	
	/**
	 * Creates a SQLHaving object using the SQLFactory, preparing the SQLHaving-specific 
	 * part of SQL for rendering.
	 * 
	 * NOTE: this class should be used as a base class for only SQL-99 compliant 
	 * flavors of SQL.
	 * 
	 * @return the rendered SQLHaving object.
	 * @throws GenerationException
	 */
	protected SQLComponentAbstract _generateHaving() throws GenerationException {
		SQLHavingAbstract sqlHaving = (SQLHavingAbstract)getSQLFactory().createSQLHaving();		
		 
		sqlHaving.setDataSelection(_dataSelection);
		sqlHaving.setDataSelectionProcessor(getDataSelectionProcessor());
		// Uses the examiner's having list, so _examineFilters must have run first.
		sqlHaving.setFilterList(_sqlFilterExaminer.getHavingFilters());
		sqlHaving.setJoinGenerator(m_joinGenerator);
		sqlHaving.prepareSQL();	
		return sqlHaving;
	}
	
	/**
	 * Creates a SQLGroupBy object using the SQLFactory, preparing the SQLGroupBy-specific 
	 * part of SQL for rendering.
	 * 
	 * @return the rendered SQLGroupBy object.
	 * @throws GenerationException
	 */
	protected SQLComponentAbstract _generateGroupBy() throws GenerationException {
		SQLGroupByAbstract sqlGroupBy = (SQLGroupByAbstract)getSQLFactory().createSQLGroupBy();		
		 
		sqlGroupBy.setDataSelection(_dataSelection);
		sqlGroupBy.setDataSelectionProcessor(getDataSelectionProcessor());
		sqlGroupBy.setJoinGenerator(m_joinGenerator);
		sqlGroupBy.setGroupByIdentifierPositions(getGroupByIdentifierPositions());
		sqlGroupBy.prepareSQL();	
		
		// Stores the by-group items on this composite after preparation.
		setByGroupItems(sqlGroupBy.getByGroupItems());
		
		return sqlGroupBy;
	}
	
	/**
	 * Creates a SQLOrderBy object using the SQLFactory, preparing the SQLOrderBy-specific 
	 * part of SQL for rendering.
	 * 
	 * NOTE: this class should be used as a base class for only SQL-99 compliant 
	 * flavors of SQL.
	 * 
	 * @return the rendered SQLOrderBy object.
	 * @throws GenerationException
	 */
	protected SQLComponentAbstract _generateOrderBy() throws GenerationException {
		SQLOrderByAbstract sqlOrderBy = (SQLOrderByAbstract)getSQLFactory().createSQLOrderBy();		
		 
		sqlOrderBy.setDataSelection(_dataSelection);
		sqlOrderBy.setDataSelectionProcessor(getDataSelectionProcessor());
		sqlOrderBy.setJoinGenerator(m_joinGenerator);
		sqlOrderBy.prepareSQL();	
		return sqlOrderBy;
	}
	
	/**
     * This method generates a full-blown program for execution, by generating
     * tasks for the composite.
     * 
     * @param sqlStr SQL
     * @return an ExecutionInstructionInterface object (which represents an ExecutionBlock
     * 			consisting of possibly multiple tasks.
     * @throws GenerationException
     */
    public ExecutionInstructionInterface createInstruction(String sqlStr) throws GenerationException {
        
        // Instructions are added in a fixed order: connection, locale, options, library
        // allocations, macro execution, stored process when present, and the submitted code last.
        final ExecutionBlock executionBlock = new ExecutionBlock();
        
        final MetadataDataSource dataSource = createMetadataDataSource();
        
        LogicalServerInterface logicalServer = null;
        try {
            // A MetadataException here is wrapped in a GenerationException with a localized
            // message.
            logicalServer = dataSource.getLogicalServerInterface();
        } catch (MetadataException e) {
            final String message = IQDataServicesResourceBundle.getStringResource("SQLCompositeAbstract.createInstruction.MetadataException.txt");
            throw new GenerationException(e, message);
        }
        
        // The stored process instruction is added only when this handler reports a stored process.
        final StoredProcessHandler sph = new StoredProcessHandler(_dataSelection);
        final ConnectionInstruction connection = new ConnectionInstruction(_dataSelection, logicalServer);
        executionBlock.addInstruction(connection);
        
        generateLocaleInstruction(executionBlock);
        
        // The same ExecutionOptions object goes to the options instruction and to
        // generateCodeInstructions, which changes its maximum output rows.
        final ExecutionOptions executionOptions = createExecutionOptions(dataSource);
        generateOptionsInstruction(executionBlock, executionOptions);
        
        generateAllocationInstruction(executionBlock, dataSource);
        generateMacroExecutionInstructions(executionBlock, dataSource);
        if (sph.hasStoredProcess()) {
            generateStoredProcessInstruction(executionBlock, sph);
        }
        generateCodeInstructions(executionBlock, sqlStr, executionOptions);
        
        return executionBlock;
    }
	
	private void generateMacroExecutionInstructions(ExecutionBlock executionBlock, MetadataDataSource dataSource) {
	    IndependentExpressionGeneration ieg = null;
	    // With no processor, a null generator is passed to the MacroExecutionInstruction.
	    DataSelectionProcessorAbstract dsproc = getDataSelectionProcessor();
	    if (dsproc != null) {
	    	ieg = dsproc.getIndependentExpressionGenerator();
	    }
	    
	    MacroExecutionInstruction options = new MacroExecutionInstruction(ieg);
	    executionBlock.addInstruction(options);
	}
	
	private void generateStoredProcessInstruction(final ExecutionBlock executionBlock, final StoredProcessHandler sph) {
	    final StoredProcessInstruction spi = new StoredProcessInstruction(sph);
	    executionBlock.addInstruction(spi);
	}
	
	protected void generateAllocationInstruction(final ExecutionBlock executionBlock, 
	        final MetadataDataSource dataSource) throws GenerationException {
	    // One AllocationInstruction is added per statement, in list order. Each element is cast to
	    // String, so a list with no statements adds nothing.
	    final List allocList = dataSource.getLibraryAllocationStatements();
	    
	    final Iterator iter = allocList.iterator();
	    while (iter.hasNext()) {
	        final String statement = (String)iter.next();
	        final AllocationInstruction alloc = new AllocationInstruction(statement);
	        executionBlock.addInstruction(alloc);
	    }
	}
	
	private void generateLocaleInstruction(final ExecutionBlock executionBlock) {
	    final Locale originalComputationLocale = _dataSelection.getComputationalLocale();
	    // Passes this as the OverrideLocaleInterface, so a locale set through
	    // setComputationalLocale is available to the lookup. The instruction receives both the
	    // effective locale and the data selection's own locale.
	    final Locale effectiveComputationLocale = GenerationUtil.getEffectiveComputationalLocale(_dataSelection, this);
	    
	    final LocaleInstruction loc = new LocaleInstruction(effectiveComputationLocale, originalComputationLocale);
	    executionBlock.addInstruction(loc);
	}
	
	/**
     * @param executionBlock parent ExecutionBlock
     * @param executionOptions 
	 * @throws GenerationException 
     */
    private void generateOptionsInstruction(ExecutionBlock executionBlock, 
            ExecutionOptions executionOptions) throws GenerationException {
        final OptionsInstruction options = new OptionsInstruction(executionOptions);
        executionBlock.addInstruction(options);
    }
    
    private boolean isSpecCharEnabled(MetadataDataSource dataSource) throws GenerationException {
        boolean specCharEnabled = false;
        final Iterator iter = dataSource.getUniqueDataSources().iterator();
        try {
            while (iter.hasNext()) {
                final Object ds = iter.next();
                if (ds instanceof DataSourceTableImpl) {
                    specCharEnabled = ((DataSourceTableImpl)ds).isSpecialCharEnabled();
                    if (specCharEnabled) {
                        break;
                    }
                }
            }
        } catch (MetadataException e) {
            final String message = IQDataServicesResourceBundle.getStringResource("SQLCompositeAbstract.createInstruction.SpecCharException.txt");
            throw new GenerationException(e, message);
        }
        return specCharEnabled;
    }
    
    /**
     * Create an ExecutionOptions object containing the summaries of the various options that are affected by the
     * query
     *
     * @return executionOptions
     */
    public ExecutionOptions createExecutionOptions(MetadataDataSource dataSource) throws GenerationException {
    	final ExecutionOptions executionOptions = new ExecutionOptions();
        // Setting up some options in the ExecutionOptions
        final boolean isFormattingApplied = !_dataSelection.getQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA);
        executionOptions.setFormatted(isFormattingApplied);
        
        // Only the first Governing rule supplies the row limits. With no rule, the options keep
        // their default limits.
        final List<Governing> governingOptions = _dataSelection.getEffectiveRules(Governing.class);
        if (governingOptions != null && !governingOptions.isEmpty()) {
        	final Governing governing = governingOptions.get(0);
	        executionOptions.setMaxOutputRows(governing.getOutputObservations());
	        executionOptions.setMaxInputRows(governing.getInputObservations());
        }
        
        final DataSelectionProcessorAbstract processor = getDataSelectionProcessor();
        boolean useValidVarNameAny = processor.getUseValidVarNameAny();
        boolean useValidMemNameExtend = processor.getUseValidMemNameExtend();
        
        boolean isSpecCharEnabled = false;
        try {
            for (DataSource ds : dataSource.getUniqueDataSources()) {
                if (ds instanceof DataSourceTableImpl) {
                    DataSourceTableImpl dst = (DataSourceTableImpl)ds;
                    // Need both VALIDVARNAME=ANY and VALIDMEMNAME=EXTEND if EITHER the case sensitivity OR special char
                    // properties in the metadata are turned on.
                    if (dst.isCaseEnabled() || dst.isSpecialCharEnabled()) {
                        isSpecCharEnabled = true;
                        break;
                    }
                }
            }
        } catch (MetadataException e) {
            final String message = IQDataServicesResourceBundle.getStringResource("SQLCompositeAbstract.createInstruction.SpecCharException.txt"); //$NON-NLS-1$
            throw new GenerationException(e, message);
        }
        
        // Each option is on when the processor asks for it or any table has case sensitivity or
        // special characters enabled.
        executionOptions.setUseValidVarNameAny(useValidVarNameAny || isSpecCharEnabled);
        executionOptions.setUseValidMemNameExtend(useValidMemNameExtend || isSpecCharEnabled);
		
		return executionOptions;
	}
	
	/**
	 * @param executionBlock parent ExecutionBlock
	 * @param sasCode the SQL code being run
	 * @param executionOptions 
	 * @throws GenerationException 
	 */
	protected void generateCodeInstructions(ExecutionBlock executionBlock, String sasCode, 
	        final ExecutionOptions executionOptions) throws GenerationException {	    
	    final DataSelectionProcessorAbstract currentDataSelectionProcessor = getDataSelectionProcessor();
        final String newTableName = currentDataSelectionProcessor.getTempTableName(_dataSelection);
        currentDataSelectionProcessor.getTempTableIsView(_dataSelection);
        String newTablePattern = getOutputTablePattern();
        
        // Overwrites any governing output limit set in createExecutionOptions before the submit
        // instruction is built. The options object is the same one passed to the options
        // instruction.
        executionOptions.setMaxOutputRows(-1);
        final AbstractExecutionInstruction instruction = SubmitInstructionFactory.getSubmitInstruction(sasCode, newTableName, newTablePattern, executionOptions, _dataSelection);
        
        executionBlock.addInstruction(instruction);
	}
	
	/**
	 * This method writes a SQL query by scanning the composite element list and 
	 * polling each element for its generated SQL.  Each composite element must be 
	 * created before this method is called.
	 * 
	 * @return 	a SQL query, based on the data selection passed into the query generator.
	 */
	@Override
	public String writeSQL() {
		// Components are written in the order they were added with addComponent, so the adding
		// order sets the clause order of the query.
		return writeCompositeList(getCompositeList());
	}
	
	/**
	 * Each call builds and initializes a new data source. A MetadataException is wrapped in a
	 * GenerationException.
	 */
	protected MetadataDataSource createMetadataDataSource() throws GenerationException 
	{
		MetadataDataSource dataSource = new RelationalMetadataDataSource(getDataSelectionProcessor());
		
		try {
			dataSource.initializeData();
		} catch (MetadataException e) {
            final String message = IQDataServicesResourceBundle.getStringResource("RelationalSASComposite.createMetadataDataSource.MetadataException.txt"); //$NON-NLS-1$
            throw new GenerationException(e, message);
		}
		
		return dataSource;
	}
	
	protected void addComponent(SQLComponentAbstract sqlComponent) {
		_compositeList.add(sqlComponent);
	}
	
	/**
	 * Returns the internal list itself, so changes made by callers change what writeSQL produces.
	 */
	public List getCompositeList() {
		return _compositeList;
	}

	public Locale getComputationalLocale() {
		// This stays null until setComputationalLocale is called.
		return _computationLocale;
	}
	
	public void setComputationalLocale(Locale overrideComputationalLocale) {
		_computationLocale = overrideComputationalLocale;
	}
	
	public StpNames getStpNames() {
		return _stpNames;
	}
	
	public void setStpNames(final StpNames stpNames) {
		this._stpNames = stpNames;
	}
}

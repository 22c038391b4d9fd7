package com.ralnoro.iquery.strategies.sas.oma.relational.composite;

import com.ralnoro.iquery.dataretrieval.StoredProcessHandler;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.OverrideLocaleInterface;
import com.ralnoro.iquery.execution.OverrideMLSLookupsInterface;
import com.ralnoro.iquery.execution.OverrideStpNamesInterface;
import com.ralnoro.iquery.execution.instructions.AbstractExecutionInstruction;
import com.ralnoro.iquery.execution.instructions.AllocationInstruction;
import com.ralnoro.iquery.execution.instructions.ConnectionInstruction;
import com.ralnoro.iquery.execution.instructions.EngineTraceInstruction;
import com.ralnoro.iquery.execution.instructions.ExecutionBlock;
import com.ralnoro.iquery.execution.instructions.ExecutionContext;
import com.ralnoro.iquery.execution.instructions.ExecutionInstructionInterface;
import com.ralnoro.iquery.execution.instructions.ExecutionOptions;
import com.ralnoro.iquery.execution.instructions.LocaleInstruction;
import com.ralnoro.iquery.execution.instructions.MacroExecutionInstruction;
import com.ralnoro.iquery.execution.instructions.OptionsInstruction;
import com.ralnoro.iquery.execution.instructions.StoredProcessInstruction;
import com.ralnoro.iquery.execution.instructions.StpNames;
import com.ralnoro.iquery.execution.instructions.SubmitInstructionFactory;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.generation2.MetadataDataSource;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.Export;
import com.ralnoro.iquery.metadata.business.ExportRule;
import com.ralnoro.iquery.metadata.business.ExportType;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Governing;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.impl.DataSourceTableImpl2;
import com.ralnoro.iquery.metadata.physical.MLSLookup;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.IndependentExpressionGeneration;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.CodeStringMetadataDataSource;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.RelationalMetadataDataSource;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.services.information.metadata.LogicalServerInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Abstract base class for SQL composite components.
 */
public abstract class SQLCompositeAbstract extends SQLComponentAbstract
	implements OverrideLocaleInterface, OverrideMLSLookupsInterface, OverrideStpNamesInterface {
	protected List<SQLComponentAbstract> _compositeList = new ArrayList<>();

	protected SQLFilterExaminerAbstract _sqlFilterExaminer = null;

	private Locale _computationLocale = null;
	private StpNames _stpNames = null;
	private Map<String, MLSLookup> _mlsLookups = null;

	/**
	 * Constructor.
	 */
	public SQLCompositeAbstract() {
		super();
	}

	/**
	 * Returns the pattern to be used to format a temporary name.
	 * 
	 * @throws GenerationException
	 *         if something goes wrong.
	 */
	protected String getOutputTablePattern() throws GenerationException {
		return DataSelectionProcessorAbstract.getTempTablePattern();
	}

	/**
	 * Generates the select component.
	 * 
	 * @return the select component
	 * 
	 * @throws GenerationException
	 *         if something goes wrong.
	 */
	protected SQLComponentAbstract _generateSelect() throws GenerationException {
		SQLSelectAbstract sqlSelect = (SQLSelectAbstract) this.getSQLFactory().createSQLSelect();

		DataSelectionProcessorAbstract dataSelectionProcessor = this.getDataSelectionProcessor();

		sqlSelect.setDataSelectionProcessor(dataSelectionProcessor);

		sqlSelect.setDataSelection(_dataSelection);

		// The join generator is set by _generateFrom, so the From component must be generated
		// before the Select.
		sqlSelect.setJoinGenerator(m_joinGenerator);

		sqlSelect.setDistinct(dataSelectionProcessor.isDistinct(_dataSelection));

		// The examiner is created by _examineFilters, so that must run first; otherwise
		// _sqlFilterExaminer is still null here and this line throws.
		List<FilterItem> havingFilters = _sqlFilterExaminer.getHavingFilters();
		boolean hasAggFilters = (havingFilters != null && !havingFilters.isEmpty());
		sqlSelect.setHasAggFilters(hasAggFilters);

		// First pass: a single effective result item that GenerationUtil rejects turns TSSQL off
		// for the whole selection.
		if (dataSelectionProcessor.isTSSQL()) {
			List<DataItem> items = _dataSelection.getEffectiveResultItems();
			for (DataItem di : items) {
				if (GenerationUtil.isInvalidTSSQL(_dataSelection, di)) {
					dataSelectionProcessor.disableTSSQL();
					break;
				}
			}
		}

		// The flag is read again, so this pass runs only if the first pass left TSSQL on.
		if (dataSelectionProcessor.isTSSQL()) {
			boolean hasDetailed = false;
			boolean hasSummary = false;
			List<SelectedItem> items = _dataSelection.getSelectedItems();
			for (SelectedItem si : items) {
				Role role = si.getRole();
				DataItem di = si.getItem();
				boolean isNeeded = dataSelectionProcessor.isNeededForPostProcess(_dataSelection, di, role);
				if (isNeeded) {
					DataItemActionType usage = di.getUsage();
					// An item with no usage set counts as detail.
					boolean detailed = (usage == null || usage == DataItemActionType.USAGE_DETAIL);
					if (detailed) {
						hasDetailed = true;
					} else {
						hasSummary = true;
					}
				}
			}
			// TSSQL is kept only when the items needed for post-processing are all detail or all
			// summary. For example, one detail item plus one summary item turns it off.
			if (hasDetailed && hasSummary) {
				dataSelectionProcessor.disableTSSQL();
			}
		}

		// Both TSSQL checks finish before the select is prepared, so it is prepared with the
		// processor's final TSSQL setting.
		sqlSelect.prepareSQL();
		// These positions are read back by _generateGroupBy, so the Select must be generated
		// before the GroupBy.
		setGroupByIdentifierPositions(sqlSelect.getGroupByIdentifierPositions());
		List<SQLColumnAbstract> sqlColumns = sqlSelect.getSQLColumns();

		/* If this composite has no SQL columns yet, take the ones the SELECT component computed. */
		List<SQLColumnAbstract> selfSQLColumns = this.getSQLColumns();
		if (selfSQLColumns.isEmpty()) {

			this.setSQLColumns(sqlColumns);
		}

		return sqlSelect;
	}

	/**
	 * Generates the From component.
	 * 
	 * @return the From component.
	 * 
	 * @throws GenerationException
	 *         if something goes wrong.
	 */
	protected SQLComponentAbstract _generateFrom() throws GenerationException {
		SQLFromAbstract sqlFrom = (SQLFromAbstract) this.getSQLFactory().createSQLFrom();
		sqlFrom.setDataSelectionProcessor(getDataSelectionProcessor());
		sqlFrom.setDataSelection(_dataSelection);
		sqlFrom.prepareSQL();
		// The cross-join text is read back by _generateWhere, and the join generator is used by
		// every later clause generator.
		this.setCrossJoinConditionsText(sqlFrom.getCrossJoinConditionsText());
		m_joinGenerator = sqlFrom.getJoinGenerator();

		return sqlFrom;
	}

	/**
	 * Examine the filters of the data selection prior to generating the select
	 * statement, so that the having filters are known when the select is generated.
	 * 
	 * @return the filter examiner.
	 * 
	 * @throws GenerationException
	 *         if something goes wrong.
	 */
	protected SQLComponentAbstract _examineFilters() throws GenerationException {
		// This replaces any earlier examiner. Its where and having lists feed _generateSelect,
		// _generateWhere and _generateHaving.
		_sqlFilterExaminer = (SQLFilterExaminerAbstract) this.getSQLFactory().createSQLFilterExaminer();
		_sqlFilterExaminer.setDataSelection(_dataSelection);
		_sqlFilterExaminer.setDataSelectionProcessor(getDataSelectionProcessor());
		_sqlFilterExaminer.examineFilters();
		return _sqlFilterExaminer;
	}

	/**
	 * Generates the Where component.
	 * 
	 * @return the Where component.
	 * 
	 * @throws GenerationException
	 *         if something goes wrong.
	 */
	protected SQLComponentAbstract _generateWhere() throws GenerationException {
		SQLWhereAbstract sqlWhere = (SQLWhereAbstract) this.getSQLFactory().createSQLWhere();
		sqlWhere.setDataSelection(_dataSelection);
		sqlWhere.setDataSelectionProcessor(this.getDataSelectionProcessor());
		sqlWhere.setFilterList(_sqlFilterExaminer.getWhereFilters());
		sqlWhere.setJoinGenerator(m_joinGenerator);

		List<FilterItem> havingFilters = _sqlFilterExaminer.getHavingFilters();
		// This is the same test as in _generateSelect: a null having list counts as no aggregate
		// filters, just like an empty one.
		boolean hasAggFilters = (havingFilters != null && !havingFilters.isEmpty());
		sqlWhere.setHasAggFilters(hasAggFilters);
		sqlWhere.setCrossJoinConditionsText(getCrossJoinConditionsText());
		sqlWhere.prepareSQL();

		return sqlWhere;
	}

	/**
	 * Generates the Having component.
	 * 
	 * @return the Having component.
	 * 
	 * @throws GenerationException
	 *         if something goes wrong.
	 */
	protected SQLComponentAbstract _generateHaving() throws GenerationException {
		SQLHavingAbstract sqlHaving = (SQLHavingAbstract) this.getSQLFactory().createSQLHaving();
		sqlHaving.setDataSelection(_dataSelection);
		sqlHaving.setDataSelectionProcessor(this.getDataSelectionProcessor());
		sqlHaving.setFilterList(_sqlFilterExaminer.getHavingFilters());
		sqlHaving.setJoinGenerator(m_joinGenerator);
		sqlHaving.prepareSQL();

		return sqlHaving;
	}

	/**
	 * Generates the GroupBy component.
	 * 
	 * @return the GroupBy component
	 * 
	 * @throws GenerationException
	 *         if something goes wrong.
	 */
	protected SQLComponentAbstract _generateGroupBy() throws GenerationException {
		SQLGroupByAbstract sqlGroupBy = (SQLGroupByAbstract) this.getSQLFactory().createSQLGroupBy();
		sqlGroupBy.setDataSelection(_dataSelection);
		sqlGroupBy.setDataSelectionProcessor(this.getDataSelectionProcessor());
		sqlGroupBy.setJoinGenerator(m_joinGenerator);
		sqlGroupBy.setGroupByIdentifierPositions(getGroupByIdentifierPositions());
		sqlGroupBy.prepareSQL();
		// The by-group items are kept on this composite after the group-by component is prepared.
		setByGroupItems(sqlGroupBy.getByGroupItems());

		return sqlGroupBy;
	}

	/**
	 * Generates the OrderBy component.
	 * 
	 * @return the OrderBy component.
	 * 
	 * @throws GenerationException
	 *         if something goes wrong.
	 */
	protected SQLComponentAbstract _generateOrderBy() throws GenerationException {
		SQLOrderByAbstract sqlOrderBy = (SQLOrderByAbstract) this.getSQLFactory().createSQLOrderBy();
		sqlOrderBy.setDataSelection(_dataSelection);
		sqlOrderBy.setDataSelectionProcessor(this.getDataSelectionProcessor());
		sqlOrderBy.setJoinGenerator(m_joinGenerator);
		sqlOrderBy.prepareSQL();

		return sqlOrderBy;
	}

	/**
	 * Creates the block of execution instructions that submits the given SQL.
	 * 
	 * @throws GenerationException
	 *         if something goes wrong.
	 */
	public ExecutionInstructionInterface createInstruction(String sqlStr) throws GenerationException {
		// Instructions are appended in the order of the calls below, and the code submission is
		// added last.
		ExecutionBlock executionBlock = new ExecutionBlock();

		MetadataDataSource dataSource = this.createMetadataDataSource();

		LogicalServerInterface logicalServer = null;
		// The logical server is resolved before anything is added to the block. A metadata failure
		// surfaces as a GenerationException.
		try {
			logicalServer = dataSource.getLogicalServerInterface();
		} catch (MetadataException e) {
			throw new com.ralnoro.iquery.generation2.GenerationException(IQDataServicesResourceBundle.getMessageFormatter("SQLCompositeAbstract.createInstruction.MetadataException.txt"), e); //$NON-NLS-1$
		}

		// This adds an instruction only when earlier prepared query tables left logs.
		generatePrepareLogs(executionBlock, dataSource);

		StoredProcessHandler storedProcessHandler = new StoredProcessHandler(_dataSelection);

		ConnectionInstruction connection = new ConnectionInstruction(_dataSelection, logicalServer);
		executionBlock.addInstruction(connection);

		generateLocaleInstruction(executionBlock);

		generateEngineTraceInstruction(executionBlock);

		// One options object is built here and passed both to the options instruction and to the
		// code submission.
		ExecutionOptions executionOptions = this.createExecutionOptions(dataSource);

		generateOptionsInstruction(executionBlock, executionOptions);

		generateAllocationInstruction(executionBlock, dataSource);

		generateMacroExecutionInstructions(executionBlock, dataSource);

		// The stored process instruction is added only when the handler finds a stored process for
		// this selection.
		if (storedProcessHandler.hasStoredProcess()) {
			generateStoredProcessInstruction(executionBlock, storedProcessHandler);
		}

		generateCodeInstructions(executionBlock, sqlStr, executionOptions);

		return executionBlock;
	}

	private void generateMacroExecutionInstructions(ExecutionBlock executionBlock, MetadataDataSource dataSource) {
		IndependentExpressionGeneration ieg = null;
		DataSelectionProcessorAbstract dsproc = this.getDataSelectionProcessor();
		// Without a processor the macro instruction is still added, with a null generator.
		if (dsproc != null) {
			ieg = dsproc.getIndependentExpressionGenerator();
		}

		MacroExecutionInstruction options = new MacroExecutionInstruction(ieg);
		executionBlock.addInstruction(options);
	}

	/**
	 * Generates the stored process instruction.
	 * 
	 * @param executionBlock the block to add the instruction to
	 * @param storedProcessHandler the handler for the stored process
	 */
	private void generateStoredProcessInstruction(ExecutionBlock executionBlock, StoredProcessHandler storedProcessHandler) {
		StoredProcessInstruction storedProcessInstruction = new StoredProcessInstruction(storedProcessHandler);
		executionBlock.addInstruction(storedProcessInstruction);
	}

	/**
	 * Generates the allocate libraries instruction.
	 * 
	 * @param executionBlock
	 *        the block to add the instructions to
	 * @param dataSource
	 *        the data source providing the allocation statements
	 * @throws GenerationException
	 *         if something goes wrong.
	 */
	protected void generateAllocationInstruction(ExecutionBlock executionBlock, MetadataDataSource dataSource)
		throws GenerationException {
		List<String> allocList = dataSource.getLibraryAllocationStatements();
		// Each allocation statement becomes its own instruction, in list order. An empty list adds
		// none.
		for (String statement : allocList) {
			AllocationInstruction alloc = new AllocationInstruction(statement);
			executionBlock.addInstruction(alloc);
		}
	}

	/**
	 * Generates the locale instruction for the computational locale.
	 * 
	 * @param executionBlock
	 *        the block to add the instruction to
	 */
	private void generateLocaleInstruction(ExecutionBlock executionBlock) {
		Locale originalComputationLocale = LocaleUtilities.getDefaultComputationalLocale(_dataSelection);

		// This passes this composite, so a locale set through setComputationalLocale can shape the
		// effective locale. The default locale is passed alongside it.
		Locale effectiveComputationLocale = GenerationUtil.getEffectiveComputationalLocale(_dataSelection, this);

		LocaleInstruction loc = new LocaleInstruction(effectiveComputationLocale, originalComputationLocale);
		executionBlock.addInstruction(loc);
	}

	/**
	 * Generates an engine trace instruction.
	 * 
	 * @param executionBlock
	 *        add engine trace instruction to this block
	 */
	public void generateEngineTraceInstruction(ExecutionBlock executionBlock) {
		EngineTraceInstruction engineTrace = new EngineTraceInstruction();
		// The trace instruction is added only when its text is non-empty.
		if (engineTrace.toString().length() != 0) {
			executionBlock.addInstruction(engineTrace);
		}
	}

	/**
	 * Generates the options instruction.
	 * 
	 * @param executionBlock
	 *        the block to add the instruction to
	 * @param executionOptions
	 *        the execution options
	 * @throws GenerationException
	 *         if something goes wrong.
	 */
	private void generateOptionsInstruction(ExecutionBlock executionBlock, ExecutionOptions executionOptions)
		throws GenerationException {
		OptionsInstruction options = new OptionsInstruction(executionOptions);
		executionBlock.addInstruction(options);
	}

	/**
	 * Creates and initializes the execution options that will be used when submitting the SQL for execution.
	 * 
	 * @param dataSource
	 *        the data source whose tables are checked for special character support
	 * @return the effective execution options
	 * @throws GenerationException
	 *         if something goes wrong.
	 */
	public ExecutionOptions createExecutionOptions(MetadataDataSource dataSource) throws GenerationException {
		ExecutionOptions executionOptions = new ExecutionOptions();

		// Output is formatted unless the query asks for unformatted data.
		boolean isFormattingApplied = !_dataSelection.getQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA);
		executionOptions.setFormatted(isFormattingApplied);

		List<Governing> governingOptions = _dataSelection.getEffectiveRules(Governing.class);

		if (governingOptions != null && !governingOptions.isEmpty()) {
			// Only the first effective Governing rule is used. With no rules, the row limits keep
			// their ExecutionOptions defaults.
			Governing governing = governingOptions.get(0);

			/* max rows returned */
			executionOptions.setMaxOutputRows(governing.getOutputObservations());

			/* max rows to retrieve for the unmodified result */
			executionOptions.setMaxInputRows(governing.getInputObservations());
		}

		// enable use valid var name under the following two conditions
		// 1. explicitly enabled
		// 2. required by special character support
		DataSelectionProcessorAbstract processor = this.getDataSelectionProcessor();
		// Both name options are on if the processor enables them or if any table needs case or
		// special-character support.
		boolean useValidVarNameAny = processor.getUseValidVarNameAny();
		boolean useValidMemNameExtend = processor.getUseValidMemNameExtend();

		boolean isSpecCharEnabled = false;
		try {
			for (DataSource ds : dataSource.getUniqueDataSources()) {
				// Only DataSourceTableImpl2 sources are checked. Other source types never turn
				// special-character support on.
				if (ds instanceof DataSourceTableImpl2) {
					DataSourceTableImpl2 dst = (DataSourceTableImpl2) ds;
					if (dst.isCaseEnabled() || dst.isSpecialCharEnabled()) {
						isSpecCharEnabled = true;
						// The first matching table is enough, because the result only becomes
						// true.
						break;
					}
				}
			}
		} catch (MetadataException e) {
			// A metadata failure while listing sources is reported as a GenerationException.
			throw new GenerationException(IQDataServicesResourceBundle.getMessageFormatter("SQLCompositeAbstract.createInstruction.SpecCharException.txt"),
				e); //$NON-NLS-1$
		}
		executionOptions.setUseValidVarNameAny(useValidVarNameAny || isSpecCharEnabled);
		executionOptions.setUseValidMemNameExtend(useValidMemNameExtend || isSpecCharEnabled);

		return executionOptions;
	}

	/**
	 * Generates a code instruction.
	 * 
	 * @param executionBlock
	 *        the block to add the instruction to
	 * @param sasCode
	 *        the SAS code
	 * @param executionOptions
	 *        the execution options that will be used when submitting the SQL for execution.
	 * @throws GenerationException
	 *         if something goes wrong.
	 */
	protected void generateCodeInstructions(ExecutionBlock executionBlock, String sasCode, ExecutionOptions executionOptions)
		throws GenerationException {
		DataSelectionProcessorAbstract dsProcessor = this.getDataSelectionProcessor();
		String outputTableName = dsProcessor.getTempTableName(_dataSelection);
		dsProcessor.getTempTableIsView(_dataSelection);
		String outputTablePattern = this.getOutputTablePattern();

		// This overwrites, on the caller's options object, the output row limit that
		// createExecutionOptions took from the Governing rule.
		executionOptions.setMaxOutputRows(-1);

		AbstractExecutionInstruction instruction = SubmitInstructionFactory.getSubmitInstruction(sasCode, outputTableName,
			outputTablePattern, executionOptions, _dataSelection);

		executionBlock.addInstruction(instruction);
	}

	@Override
	public String writeSQL() {
		return writeCompositeList(this.getCompositeList());
	}

	protected MetadataDataSource createMetadataDataSource() throws GenerationException {
		boolean procLasr = false;

		List<ExportRule> rules = this.getDataSelectionProcessor().getDataSelection().getEffectiveRules(ExportRule.class);
		// Only the first export rule is consulted. With no rules there is no export, so the
		// relational source is used.
		Export export = rules.isEmpty() ? null : rules.get(0).getExport();
		boolean isOmaTable = (export == null) ? false : (export.getUsage() == ExportType.LASR_OMA_TABLE);
		if (isOmaTable) {
			procLasr = true;
		}

		MetadataDataSource dataSource;
		// A LASR OMA table export uses the code-string data source. Every other case uses the
		// relational one.
		if (procLasr) {
			dataSource = new CodeStringMetadataDataSource(this.getDataSelectionProcessor());
		} else {
			dataSource = new RelationalMetadataDataSource(this.getDataSelectionProcessor());
		}

		try {
			// initializeData runs before the source is returned, so callers receive an initialized
			// source or a GenerationException.
			dataSource.initializeData();

		} catch (MetadataException e) {
			throw new GenerationException(
				IQDataServicesResourceBundle.getMessageFormatter("RelationalSASComposite.createMetadataDataSource.MetadataException.txt"),
				e);
		}

		return dataSource;
	}

	/**
	 * Adds the specified SQL component to the composite list.
	 * 
	 * @param sqlComponent
	 *        the sql component to add.
	 */
	protected void addComponent(SQLComponentAbstract sqlComponent) {
		_compositeList.add(sqlComponent);
	}

	/**
	 * Get the list of SQL components that comprise this SQL Composite object.
	 * 
	 * @return the list of SQL components.
	 */
	public List<SQLComponentAbstract> getCompositeList() {
		// This returns the live list, so writeSQL and any caller changes see the same components
		// in the order they were added.
		return _compositeList;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralnoro.iquery.execution.OverrideLocaleInterface#getComputationalLocale()
	 */
	@Override
	public Locale getComputationalLocale() {
		// This is null until set, and so are the stored process names and MLS lookups below.
		return _computationLocale;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralnoro.iquery.execution.OverrideLocaleInterface#setComputationalLocale(java.util.Locale)
	 */
	@Override
	public void setComputationalLocale(Locale overrideComputationalLocale) {
		_computationLocale = overrideComputationalLocale;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralnoro.iquery.execution.OverrideStpNamesInterface#getStpNames()
	 */
	@Override
	public StpNames getStpNames() {
		return _stpNames;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ralnoro.iquery.execution.OverrideStpNamesInterface#setStpNames(com.ralnoro.iquery.execution.instructions.StpNames)
	 */
	@Override
	public void setStpNames(StpNames stpNames) {
		_stpNames = stpNames;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralnoro.iquery.execution.OverrideMLSLookupsInterface#getMLSLookups()
	 */
	@Override
	public Map<String, MLSLookup> getMLSLookups() {
		return _mlsLookups;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralnoro.iquery.execution.OverrideMLSLookupsInterface#setMLSLookups(java.util.Map)
	 */
	@Override
	public void setMLSLookups(Map<String, MLSLookup> mlsLookupsByColumnName) {
		_mlsLookups = mlsLookupsByColumnName;
	}

	/**
	 * Adds an instruction that appends the prepare logs of previously prepared query tables to the running log.
	 * 
	 * @param executionBlock
	 *        the block to add the instruction to
	 * @param dataSource
	 *        the data source providing the prepare logs
	 * @throws GenerationException
	 *         if something goes wrong.
	 */
	private void generatePrepareLogs(final ExecutionBlock executionBlock, final MetadataDataSource dataSource) throws GenerationException {
		List<String> logs = dataSource.getQueryTablesPrepareLogs();
		// A null or empty log list adds no instruction.
		if ((logs != null) && (logs.size() > 0)) {
			// The logs are captured now and appended to the running log only when the block
			// executes.
			AbstractExecutionInstruction prepareLogs = new AbstractExecutionInstruction() {

				@Override
				public void execute() throws ExecutionException {
					ExecutionContext context = getExecutionContext();
					for (String log : logs) {
						context.appendRunningLog(log);
					}
				}

				// this function returns the instruction's text
				@Override
				public String getText() throws GenerationException, MetadataException {
					// This fixed comment is the instruction's text; the logs themselves are not
					// part of it.
					return "/* using previously prepared tables */";
				}
			};
			executionBlock.addInstruction(prepareLogs);
		}
	}

}

package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.dataservices.DataRetrievalUtil;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.impl.IQSystemProperties;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.ExplicitJoinPathSupport;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.strategies.sas.oma.CloneDataSelectionFactory;
import com.ralnoro.iquery.strategies.sas.oma.FractionOfTotalUtilImpl;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLEmptyGroupBy;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLEmptyHaving;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLEmptyOrderBy;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASComposite;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.SQLStatementFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NonVisualTotalsComposite extends SQLSASComposite {
	/**
	 * Shared by every instance and post-incremented once per clone, so successive clones of a
	 * selection with ID "Q" become "Q_NVT_clone_1", "Q_NVT_clone_2", and so on.
	 */
	private static int _uniqueCloneID = 1; // so each clone DS gets a unique id
	private String _resultsTableName;
	String _inputTableName;
	private String _why = "";
	private boolean _isAggPreFiltered = false;
	private boolean _isRanked = false;
	private boolean _isDetails = false;
	private final List<SelectedItem> _selectedItemCategories = new ArrayList<>();
	private final Set<String> _dropKeys = new LinkedHashSet<>();
	private final static int ACTION_KEEP = 1;
	private final static int ACTION_HIDE = 2;
	private final static int ACTION_REPLACE = 3;
	private final static int ACTION_HIDE_REPLACE = 4;
	private final static int ACTION_FOT_KEEP = 5;
	private final static int ACTION_FOT_HIDE = 6;
	private final static int ACTION_FOT_REPLACE = 7;
	private final static int ACTION_FOT_HIDE_REPLACE = 8;

	/** the DataSelection for the original query */
	DataSelection _originalDataSelection = null;
	/** the DataSelectionProcessor for the original query */
	DataSelectionProcessorAbstract _originalDsProcessor = null;
	/** is the original query ranked */
	boolean _isOriginalRanked = false;
	/** is the user requesting details or summarized data */
	boolean _isOriginalDetailed = false;

	// Log4j 2 implementation
	private static final Logger _logger = LogManager.getLogger(NonVisualTotalsComposite.class);

	/**
	 * Constructor for this object.
	 * 
	 * @param originalDataSelection
	 *            the original DataSelection object for the query
	 * @param isOriginalRanked
	 *            <code>true</code> or <code>false</code> to indicate if the original DataSelection is ranked
	 * @param isOriginalDetailed
	 *            <code>true</code> or <code>false</code> to indicate if the original DataSelection is a detail data request
	 */
	public NonVisualTotalsComposite(DataSelection originalDataSelection, boolean isOriginalRanked,
			boolean isOriginalDetailed) throws GenerationException {
		_originalDataSelection = originalDataSelection;
		_isOriginalRanked = isOriginalRanked;
		_isOriginalDetailed = isOriginalDetailed;
	}

	@Override
	public void setDataSelectionProcessor(DataSelectionProcessorAbstract selectionProcessor) {
		_originalDsProcessor = selectionProcessor;
	}

	private DataSelection setupNonVisualTotalsDataSelection(DataSelectionProcessorAbstract originalDsProcessor,
			boolean isOriginalRanked, boolean isOriginalDetails) throws GenerationException {
		DataSelection query;
		StringBuffer why = null;
		// "why" is allocated only for verbose comments; while it is null, no reason text is built
		// anywhere below.
		if (IQSystemProperties.isVerboseProcCommentsEnabled(this)) {
			why = new StringBuffer();
		}
		DataSelection originalDataSelection = originalDsProcessor.getDataSelection();
		_isRanked = isOriginalRanked;
		_isDetails = isOriginalDetails;
		// In detail mode no category items are collected, and the FROM and WHERE overrides add
		// nothing.
		if (_isDetails) {
			if (_isRanked) {
				query = setupRankedDetailsQuery(originalDataSelection, why);
			} else {
				query = setupDetailsQuery(originalDataSelection, why);
			}
		} else {
			// An aggregate pre-filter takes the filtered path even without ranking, matching the
			// FROM and WHERE overrides below.
			if (!_isRanked && !_isAggPreFiltered) {
				query = setupNonRankedQuery(originalDataSelection, why);
			} else {
				query = setupFilteredByRankedQuery(originalDataSelection, why);
			}
		}
		return query;
	}

	private DataSelection setupDetailsQuery(DataSelection originalDataSelection, StringBuffer why)
			throws GenerationException {

		return setupNonRankedQuery(originalDataSelection, why);
	}

	private DataSelection setupRankedDetailsQuery(DataSelection originalDataSelection, StringBuffer why)
			throws GenerationException {
		return setupNonRankedQuery(originalDataSelection, why);
	}

	private DataSelection setupFilteredByRankedQuery(DataSelection originalDataSelection, StringBuffer why)
			throws GenerationException {
		List<SelectedItem> selectedItems;
		// collect the output category items, used to filter the input table
		selectedItems = originalDataSelection.getSelectedItems();
		for (SelectedItem selectedItem : selectedItems) {
			DataItem item = selectedItem.getItem();
			Role role = selectedItem.getRole();
			if (item.getUsage() == DataItemActionType.USAGE_CATEGORY && role != null
					&& Role.isOutputResultRole(originalDataSelection, role)) {
				_selectedItemCategories.add(selectedItem);
			}
		}

		return setupNonRankedQuery(originalDataSelection, why);

	}

	private DataSelection setupNonRankedQuery(DataSelection originalDataSelection, StringBuffer why)
			throws GenerationException {
		// we will calculate actions as we walk the original list
		List<SelectedItem> originalSelectedItems = originalDataSelection.getSelectedItems();
		// One action per selected item, by position. The passes below index the clone's selected
		// items with the same positions, so the clone must keep the original's item order and
		// count.
		int[] actions = new int[originalSelectedItems.size()];

		// Set up actions: the fraction-of-total actions are applied in a second
		// pass, as they depend on the items replaced in the first pass.
		int index = 0;
		for (Iterator<SelectedItem> iterator = originalSelectedItems.iterator(); iterator.hasNext(); index++) {
			SelectedItem selectedItem = iterator.next();
			DataItem resultItem = selectedItem.getItem();
			Role role = selectedItem.getRole();
			String alias = resultItem.getResultSetID();
			DataItemActionType usage = resultItem.getUsage();

			StringBuffer reason;
			if (why == null) {
				reason = null;
			} else {
				reason = new StringBuffer();
			}
			boolean needed = isNonVisualTotalCalcNeeded(originalDataSelection, resultItem, role, reason);
			if (needed) {
				if (why != null) {
					why.append("\n *    calculating ").append(alias).append(" : ").append(reason);
				}
				boolean isFotTotalItem = FractionOfTotalUtilImpl.isFractionOfTotalItem(resultItem);
				// Detail-usage items are replaced by an aggregating reference and other items are
				// kept. Items that do not need the calculation are still carried in the clone, but
				// with the hidden role.
				if (usage == DataItemActionType.USAGE_DETAIL) {
					if (isFotTotalItem) {
						actions[index] = ACTION_FOT_REPLACE;
					} else {
						actions[index] = ACTION_REPLACE;
					}
				} else {
					if (isFotTotalItem) {
						actions[index] = ACTION_FOT_KEEP;
					} else {
						actions[index] = ACTION_KEEP;
					}
				}
			} else {
				if (why != null) {
					why.append("\n *    ignoring ").append(alias).append(" : ").append(reason);
				}

				boolean isFotTotalItem = FractionOfTotalUtilImpl.isFractionOfTotalItem(resultItem);
				if (usage == DataItemActionType.USAGE_DETAIL) {
					if (isFotTotalItem) {
						actions[index] = ACTION_FOT_HIDE_REPLACE;
					} else {
						actions[index] = ACTION_HIDE_REPLACE;
					}
				} else {
					if (isFotTotalItem) {
						actions[index] = ACTION_FOT_HIDE;
					} else {
						actions[index] = ACTION_HIDE;
					}
				}
			}
		}

		// clone the original query DataSelection under a new id.
		DataSelection cloneDS = CloneDataSelectionFactory.createCloneDataSelection(originalDataSelection);
		try {
			cloneDS.setID(originalDataSelection.getID() + "_NVT_clone_" + _uniqueCloneID++);
		} catch (MetadataException e) {
			throw new GenerationException(e);
		}

		/*
		 * Perform 1 pass through action items, executing aggregates and mappings. note: need separate aggregation and fraction of total
		 * loops so an fot can use an already calculated agg.
		 */
		HashMap<DataItem, DataItem> reassigned = new HashMap<>();
		// First pass handles only the non-fraction actions. The fraction-of-total actions wait for
		// the second pass so that "reassigned" already holds every replaced numerator.
		for (int i = 0; i < actions.length; i++) {
			SelectedItem oldSelectedItem = cloneDS.getSelectedItems().get(i);
			DataItem oldDi = oldSelectedItem.getItem();
			int action = actions[i];
			switch (action) {
			case ACTION_REPLACE:
				replaceWithAggregate(cloneDS, i);
				SelectedItem newSelectedItem = cloneDS.getSelectedItems().get(i);
				DataItem newDi = newSelectedItem.getItem();
				// Maps the clone's old item to its aggregating replacement, so a fraction of total
				// whose numerator was this item can be pointed at the replacement.
				reassigned.put(oldDi, newDi);
				break;
			case ACTION_HIDE_REPLACE:
				replaceWithAggregate(cloneDS, i);
				newSelectedItem = cloneDS.getSelectedItems().get(i);
				newDi = newSelectedItem.getItem();
				reassigned.put(oldDi, newDi);
				// The role is set on the new selected item, because the old one was removed from
				// the clone by the replacement.
				newSelectedItem.setRole(Role.HIDDEN);
				break;
			case ACTION_KEEP:
				// do nothing
				break;
			case ACTION_HIDE:
				// No replacement happens here, so the existing selected item is hidden in place.
				oldSelectedItem.setRole(Role.HIDDEN);
				break;
			}
		}
		/*
		 * Now perform a second pass, parsing fractions of total. The numerator of a replaced fraction of total is switched to its
		 * aggregated replacement when one is in the "reassigned" collection.
		 */
		for (int i = 0; i < actions.length; i++) {
			SelectedItem oldSelectedItem = cloneDS.getSelectedItems().get(i);
			int action = actions[i];
			switch (action) {
			case ACTION_FOT_REPLACE:
				replaceFotWithAggregate(cloneDS, i, reassigned);
				break;
			case ACTION_FOT_KEEP: // nothing to do
				break;
			// The new selected item is fetched after the replacement so that the hidden role lands
			// on the item that stays in the clone.
			case ACTION_FOT_HIDE_REPLACE:
				replaceFotWithAggregate(cloneDS, i, reassigned);
				SelectedItem newSelectedItem = cloneDS.getSelectedItems().get(i);
				newSelectedItem.setRole(Role.HIDDEN);
				break;
			case ACTION_FOT_HIDE:
				oldSelectedItem.setRole(Role.HIDDEN);
				break;
			}
		}

		// set the join path for cloneDS to be the same as the join path from
		// the original query.
		try {
			ExplicitJoinPathSupport cloneDSEJPSupport = ((ExplicitJoinPathSupport) cloneDS);
			// Uses the original's effective join path so the clone joins the same tables even
			// after its items have been swapped for aggregating references.
			cloneDSEJPSupport.setExplicitJoinPath(originalDataSelection.getEffectiveJoinPath());
		} catch (MetadataException e) {
			throw new GenerationException(e);
		}

		if (why != null) {
			_why = why.toString();
		}
		return cloneDS;
	}

	// Replace the fraction of total with an aggregating item, and if its
	// numerator was replaced by an aggregation, point the fot at the
	// replacement.
	private void replaceFotWithAggregate(DataSelection cloneDS, int index, Map reassigned) throws GenerationException {
		// This is called only for items classed as fraction of total, which makes the cast below
		// hold. When the numerator was not replaced in the first pass, the lookup gives null and
		// the expression is left as it is.
		replaceWithAggregate(cloneDS, index);
		SelectedItem newSelectedItem = cloneDS.getSelectedItems().get(index);
		DataItem newDi = newSelectedItem.getItem();
		FractionOfTotalExpression fote = (FractionOfTotalExpression) newDi.getExpression();
		DataItem updateNum = (DataItem) reassigned.get(fote.getNumerator());
		if (updateNum != null) {
			try {
				fote.setNumerator(updateNum);
			} catch (MetadataException e) {
				throw new GenerationException(e);
			}
		}
	}

	private void replaceWithAggregate(DataSelection cloneDS, int index) throws GenerationException {
		SelectedItem selectedItem = cloneDS.getSelectedItems().get(index);
		DataItem resultItem = selectedItem.getItem();
		Role role = selectedItem.getRole();

		// replace simpleitem with new, aggregating one.
		try {
			// The order of steps matters. The reference is registered as a business item and given
			// the old alias, so the output column keeps its name. It is then inserted at the
			// removed item's index with the same role, so positions in the actions array stay
			// valid.
			DataItemReference ref = cloneDS.newDataItemReference(resultItem);
			// make sure that this is added to the business items list.
			cloneDS.addBusinessItem(ref);
			ref.setResultSetID(resultItem.getResultSetID());
			// Need to make sure we can do this, e.g., it might be fractionOf
			if (!ref.isActionSupported(DataItemActionType.USAGE_AGGREGATE)) {
				ref.setActionSupported(DataItemActionType.USAGE_AGGREGATE, true);
			}
			ref.setUsage(DataItemActionType.USAGE_AGGREGATE);
			cloneDS.removeSelectedItem(selectedItem);
			cloneDS.insertResultItemsAt(ref, role, index);
		} catch (MetadataException e) {
			throw new GenerationException(e);
		}
		// Copy attributes from previous SelectedItem to new one.
		SelectedItem newSelectedItem = cloneDS.getSelectedItems().get(index);
		newSelectedItem.setFormatType(selectedItem.getFormatType());
		newSelectedItem.setJoinBehavior(selectedItem.getJoinBehavior());
	}

	/**
	 * Attempts to determine if any of the result items in the given dataSelection needs a non visual totals calculation.
	 * 
	 * @param dataSelection
	 *            of the query
	 * @return isNeeded true or false to indicate if NVT calculation is needed for any item in the dataSelection.
	 * @throws GenerationException
	 */
	public static boolean isNonVisualTotalsCalcNeeded(DataSelection dataSelection) throws GenerationException {
		List<SelectedItem> selectedItems;
		boolean needed = false;
		selectedItems = dataSelection.getSelectedItems();
		// Stops at the first item that needs the calculation; an empty selection gives false.
		for (Iterator<SelectedItem> iterator = selectedItems.iterator(); iterator.hasNext() && !needed;) {
			SelectedItem selectedItem = iterator.next();
			DataItem resultItem = selectedItem.getItem();
			Role role = selectedItem.getRole();
			needed = isNonVisualTotalCalcNeeded(dataSelection, resultItem, role, null);
		}

		return needed;
	}

	/**
	 * Attempts to determine if the given resultItem in the given dataSelection needs a non visual totals calculation. Returns true for
	 * aggregation items, or a fraction of total when it is determined that a non visual totals calculation is needed for the numerator
	 * contained in the fot.
	 * 
	 * @param dataSelection
	 *            of the query
	 * @param resultItem
	 *            in the DataSelection
	 * @param role
	 *            for the result item in the DataSelection query, could be null, for a query filter
	 * @param reason
	 *            for the calculation need, output parameter, could be null if unimportant.
	 * @return isNeeded true or false to indicate if NVT calculation is needed for the resultItem.
	 * @throws GenerationException
	 */
	private static boolean isNonVisualTotalCalcNeeded(DataSelection dataSelection, DataItem resultItem, Role role,
			StringBuffer reason) throws GenerationException {
		boolean isUsedByFoT;
		DataItemActionType usage;
		usage = resultItem.getUsage();
		boolean needed = false;
		// Category items never need a non-visual total.
		if (usage == DataItemActionType.USAGE_CATEGORY) {
			if (reason != null) {
				reason.append("Category item not applicable to grand total calculations.");
			}
		} else {
			boolean isFotTotalItem = FractionOfTotalUtilImpl.isFractionOfTotalItem(resultItem);
			if (isFotTotalItem) {
				StringBuffer reasonFoGT;
				if (reason == null) {
					reasonFoGT = null;
				} else {
					reasonFoGT = new StringBuffer();
				}
				needed = FractionOfGrandTotalStep.needsNonVisualTotalCalc(dataSelection, resultItem, role, reasonFoGT);
				// A fraction of total needs its own non-visual total only when its numerator is
				// missing from the query, has the background role, or has an inactive role. When
				// the numerator is visible, the fraction is calculated from it, so this returns
				// false.
				if (needed) {
					// Determine if any fot calculations are performed with
					// currently active numerators. If so return false for
					// needed.

					Role numeratorRole = FractionOfTotalUtilImpl.getNumeratorRoleInQuery(dataSelection, resultItem);
					boolean isInactive = numeratorRole == Role.BACKGROUND
							|| Role.isInactiveRole(dataSelection, numeratorRole);
					if (isInactive || numeratorRole == null) {
						if (reason != null) {
							DataItem numerator = FractionOfTotalUtilImpl.getFractionOfTotalNumerator(resultItem);
							reason.append("Fraction-of-Total Item (alias=").append(resultItem.getResultSetID())
									.append(", type=").append(resultItem.getAggregationType())
									.append(") has a Numerator (alias=").append(numerator.getResultSetID())
									.append(", type=").append(numerator.getAggregationType())
									.append(") with a non-visible role.");
							if (numeratorRole != null) {
								reason.append(" of ").append(numeratorRole);
							}
							reason.append('.');
						}
					} else {
						needed = false;
						if (reason != null) {
							DataItem numerator = FractionOfTotalUtilImpl.getFractionOfTotalNumerator(resultItem);
							reason.append("Numerator (alias=").append(numerator.getResultSetID()).append(", type=")
									.append(numerator.getAggregationType())
									.append(") will be used to calculate Fraction-of-Total Item (alias=")
									.append(resultItem.getResultSetID()).append(", type=")
									.append(resultItem.getAggregationType()).append(").");
						}
					}
				} else {
					if (reason != null) {
						reason.append(reasonFoGT);
					}
				}
			} else {
				// For a non-fraction item used as a numerator, a non-additive measure always needs
				// the calculation, since its totals cannot be rebuilt by summing. Additive ones
				// are decided the same way as any other item.
				isUsedByFoT = FractionOfTotalUtilImpl.isUsedByFractionOfTotalInQuery(dataSelection, resultItem);
				if (isUsedByFoT) {
					// Check if the resultItem is non-additive, in which case
					// the numerator needs non-visual totals.
					boolean nonAdditiveNumerator = DataRetrievalUtil.isNonAdditiveMeasure(resultItem);
					if (nonAdditiveNumerator) {
						needed = true;
						if (reason != null) {
							reason.append("Item is a Fraction-of-Total numerator (alias=")
									.append(resultItem.getResultSetID()).append(", agg=")
									.append(resultItem.getAggregationType()).append(") and is non-additive.");
						}
					} else {
						needed = RelationalPostProcessComposite.isNeededForNvtTotalsUpdate(dataSelection, resultItem, role,
								reason);
					}
				} else {
					needed = RelationalPostProcessComposite.isNeededForNvtTotalsUpdate(dataSelection, resultItem, role,
							reason);
				}
			}
		}
		return needed;
	}

	/**
	 * Drops the references to the processors and selections and removes the clone's registrations,
	 * so that they are not held after this object is collected.
	 */
	@Override
	protected void finalize() throws Throwable {
		// make sure we don't keep any extra references.
		super.setDataSelectionProcessor(null);
		_originalDsProcessor = null;
		_originalDataSelection = null;
		if (_dataSelection != null) {
			CloneDataSelectionFactory.removeOldClonesOfRelational(_dataSelection);
			_dataSelection = null;
		}
		super.finalize();
	}

	protected void setResultsTableName(String resultsTableName) {
		_resultsTableName = resultsTableName;
	}

	public void setInputTableName(String inputTableName) {
		_inputTableName = inputTableName;
	}

	@Override
	public void prepareSQL() throws GenerationException {
		// Builds from the processor passed to setDataSelectionProcessor, so that must be called
		// before this. The clone must also be set as the data selection before the new processor
		// is created.
		DataSelection cloneDS = setupNonVisualTotalsDataSelection(_originalDsProcessor, _isOriginalRanked,
				_isOriginalDetailed);
		setDataSelection(cloneDS);
		DataSelectionProcessorAbstract dsProcessor = new NonVisualTotalsDataSelectionProcessor(cloneDS);
		try {
			// A populate failure is only logged at debug level. The processor is installed
			// regardless.
			dsProcessor.populate();
		} catch (GenerationException ge) {
			// failures while populating are intentionally ignored.
			_logger.debug("Intentionally ignoring during setup", ge); //$NON-NLS-1$

		}
		super.setDataSelectionProcessor(dsProcessor);

		addComponent(new CommentStatement(2, 1).append(" start: calculate non-visual totals table ")
				.append(_resultsTableName).append(_why).append(' '));

		// Add comment to explain this "standard" query is an alternate
		// calculation.
		if (_isDetails) {
			if (_isRanked) {
				addComponent(new CommentStatement(0, 1).append(" calculated using ranked detail data in ")
						.append(_inputTableName).append(' '));
			} else {
				addComponent(new CommentStatement(0, 1).append(" calculated using detail data in ")
						.append(_inputTableName).append(' '));
			}
		} else {
			if (_isRanked) {
				addComponent(new CommentStatement(0, 1).append(" calculated using summarized data from original query\n")
						.append(" * filtered by ranked categories in ").append(_inputTableName).append(' '));
			} else if (_isAggPreFiltered) {
				addComponent(new CommentStatement(0, 1).append(" calculated using summarized data from original query\n")
						.append(" * filtered by categories in ").append(_inputTableName).append(' '));
			}
		}

		// create table
		List compositeList = getCompositeList();
		// Components are appended in SQL order: start PROC SQL, start statement, CREATE TABLE AS,
		// then the query produced by super.prepareSQL, then the two closing statements.
		boolean useTsSql = dsProcessor.isTSSQL();
		String options = SQLStatementFactory.getProcSqlOptions(useTsSql, _dataSelection);
		SQLStatementFactory.addStartProcSql(compositeList, dsProcessor, true, options);
		SQLStatementFactory.addStartSqlStatement(compositeList, dsProcessor);
		SQLStatementFactory.addCreateTableAs(compositeList, dsProcessor, _resultsTableName);
		super.prepareSQL();
		SQLStatementFactory.addEndSqlStatement(compositeList, dsProcessor);
		SQLStatementFactory.addEndProcSql(compositeList, dsProcessor);

		// fixup the generated SQL for TS SQL.
		if (useTsSql) {
			// The TS SQL decorator is appended after PROC SQL has ended.
			ProcSQLDecorator tsSqlFixup = new ProcSQLDecorator(_dataSelection, _resultsTableName);
			tsSqlFixup.setSQLColumns(getSQLColumns());
			tsSqlFixup.setDataSelectionProcessor(dsProcessor);
			tsSqlFixup.setSQLFactory(getSQLFactory());
			tsSqlFixup.prepareSQL();
			getCompositeList().add(tsSqlFixup);
		}

		// _dropKeys is filled by _generateWhere while super.prepareSQL runs, so it is checked only
		// after that call. The LinkedHashSet drops duplicate keys and keeps their first-seen
		// order. For keys "a" and "b", the data step rewrites the input table with (drop=<var
		// a>\n\t<var b>\n), using the names from generateDataStepVar.
		if (!_dropKeys.isEmpty()) {
			StringBuffer dropColumns = new StringBuffer();
			for (Iterator<String> iterator = _dropKeys.iterator(); iterator.hasNext();) {
				if (dropColumns.length() > 0) {
					dropColumns.append('\t');
				}
				String dropKeyRsid = iterator.next();
				String dropKeyIdentifier = getDataSelectionProcessor().generateDataStepVar(dropKeyRsid);
				dropColumns.append(dropKeyIdentifier).append('\n');
			}
			StringBuffer code = new StringBuffer();
			code.append("\nData ").append(_inputTableName);
			code.append("\n(drop=").append(dropColumns).append(");");
			code.append("\nset ").append(_inputTableName).append(";");
			code.append("\nrun;\n");
			addComponent(new CodeStringAdapterComponent(code));
		}

		addComponent(new CommentStatement(1, 1).append(" end: calculate non-visual totals to ")
				.append(_resultsTableName).append(' '));
	}

	@Override
	protected SQLComponentAbstract _generateFrom() throws GenerationException {
		// join the input table in order to update totals.
		SQLComponentAbstract from = super._generateFrom();
		// only for summarized queries that are ranked or pre-filtered
		if ((_isRanked || _isAggPreFiltered) && !_isDetails) {
			from = new NonVisualTotalsSQLFrom(from, _inputTableName);
			from.prepareSQL();
		}
		return from;
	}

	@Override
	protected SQLComponentAbstract _generateWhere() throws GenerationException {
		SQLComponentAbstract where = super._generateWhere();
		// only for summarized queries that are ranked or pre-filtered
		if ((_isRanked || _isAggPreFiltered) && !_isDetails) {
			where = new NonVisualTotalsSQLWhere(where, _selectedItemCategories, _isRanked);

			where.setSQLFactory(getSQLFactory());
			where.setDataSelection(_dataSelection);
			where.setDataSelectionProcessor(getDataSelectionProcessor());
			where.setJoinGenerator(m_joinGenerator);
			where.prepareSQL();

			// Collected here for the data step that prepareSQL adds to drop these columns from the
			// input table.
			_dropKeys.addAll(((NonVisualTotalsSQLWhere) where).getDropKeys());
		}
		return where;
	}

	/**
	 * This query never emits GROUP BY, ORDER BY or HAVING, whatever the clone's items are.
	 */
	@Override
	protected SQLComponentAbstract _generateGroupBy() throws GenerationException {
		return new SQLEmptyGroupBy();
	}

	@Override
	protected SQLComponentAbstract _generateOrderBy() throws GenerationException {
		return new SQLEmptyOrderBy();
	}

	@Override
	protected SQLComponentAbstract _generateHaving() throws GenerationException {
		return new SQLEmptyHaving();
	}

	/**
	 * Must be set before prepareSQL, since it decides which setup path is taken and whether FROM
	 * and WHERE are extended.
	 */
	protected void setIsAggPreFiltered(boolean hasAggFilters) {
		_isAggPreFiltered = hasAggFilters;
	}
}

/*
 * Decides, for one relational data selection, which subqueries are produced and which data items
 * must be carried into a post-processing step. Four flags describe the selection: rankings,
 * fraction-of-grand-total items, sorts on hidden aggregates and grand totals. They are either
 * passed to the six-argument constructor or computed once, lazily, by doInit, which each decision
 * method calls first. populateMultipleDataSelections splits the selection into subqueries through
 * DataSelectionOrganizer. isNeededForPostProcess and isSortInPostProcess answer from the flags and
 * from each item's role and steps, and a separate set records which subquery tables have been
 * dropped.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.dataservices.DataRetrievalUtil;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.relational.DataItemRankFilter;
import com.ralnoro.iquery.strategies.sas.oma.FractionOfTotalUtilImpl;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.FractionOfGrandTotalStep;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.RelationalSortingStep;
import com.ralnoro.iquery.util.DataSelectionOrganizer;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * @see com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract
 */
public class RelationalDataSelectionProcessor extends DataSelectionProcessorAbstract
{
    /**
     * Maintains a list of tables that have been dropped.
     */
    private final LinkedHashSet<DataSelection> _dropTablesList=new LinkedHashSet<DataSelection>();

    /**
     * Once true, doInit does nothing, so flags given to the six-argument constructor are never
     * overwritten by recomputation.
     */
    private boolean _init = false; // doInit() completed
    private boolean _hasRankings;
    private boolean _hasFoTs;
    private boolean _hasSortsOnHiddenAggregates;
    private boolean _hasTotals;
    /**
     * Set only by the six-argument constructor; doInit never assigns it, so with the one-argument
     * constructor it stays false.
     */
    private boolean _hasDetails;

    public RelationalDataSelectionProcessor(DataSelection dataSelection) 
    {
        // Leaves every flag false and _init false, so the flags are computed on the first call
        // that runs doInit.
        super(dataSelection);
    }

    public RelationalDataSelectionProcessor(DataSelection dataSelection,
                                            boolean hasRankings,
                                            boolean hasFoTs,
                                            boolean hasSortsOnHiddenAggregates,
                                            boolean hasTotals,
                                            boolean hasDetails)
    {
        super(dataSelection);
        _hasRankings = hasRankings;
        _hasFoTs = hasFoTs;
        _hasSortsOnHiddenAggregates = hasSortsOnHiddenAggregates;
        _hasTotals = hasTotals;
        _hasDetails = hasDetails;
        // Marks initialization done so doInit keeps these caller-supplied values.
        _init = true;
    }

    /**
     * Computes the flags from the data selection at most once per instance. If a check throws
     * GenerationException, _init stays false and a later call recomputes every flag.
     */
    void doInit() throws GenerationException
    {
        if (! _init) {
            DataSelection ds = getDataSelection();
            _hasRankings = DataRetrievalUtil.isModelRanked(ds);
            _hasFoTs = FractionOfTotalUtilImpl.checkGrandTotalComparisonItems(ds);
            _hasSortsOnHiddenAggregates = RelationalSortingStep.isModelSortedByHiddenAggregates(ds);
            _hasTotals = DataRetrievalUtil.isModelGrandTotal(ds);
            _init = true;
        }
    }

    @Override
    public Collection<DataSelection> populateMultipleDataSelections(DataSelection dataSelection) throws GenerationException
    {
        doInit();
        // extractCreateTableDataSelection comes from the superclass; the rest of the method works
        // on the selection it returns, not the one passed in.
        dataSelection = extractCreateTableDataSelection(dataSelection);

        DataSelectionOrganizer.getInstance(getEffectiveObjectsCache());
        try {
            // Both subquery collections are stored in inherited fields, but only the DSRQ
            // subqueries are returned.
            _dsrqSubqueries = DataSelectionOrganizer.getDSRQSubqueries(dataSelection);
            _allSubqueries = DataSelectionOrganizer.getAllSubqueries(dataSelection);
        }
        catch (MetadataException e) {
            // A metadata failure while finding subqueries is reported as a GenerationException
            // carrying the localized owning-table message and the original cause.
            MessageFormatter msgFormatter = IQDataServicesResourceBundle.getMessageFormatter("DataSelectionOrganizer.getDataSourceRelationalQueries.owningTableError.txt"); //$NON-NLS-1$
            throw new GenerationException(msgFormatter, e);
        }

        return _dsrqSubqueries;

    }

    public boolean isDropped(DataSelection ds) {
        // Membership uses DataSelection equals and hashCode; dropping the same selection twice
        // keeps one entry, and the set keeps first-drop order.
        return _dropTablesList.contains(ds);
    }

    public void tableHasBeenDropped(DataSelection ds) {
        _dropTablesList.add(ds);
    }           

    /**
     * Determines if a dataItem is needed during the post-processing step.
     * 
     * @param dataSelection the single data selection being analyzed
     * @param item the data item
     * @param role column's role in the query
     */
    public boolean isNeededForPostProcess(DataSelection dataSelection, DataItem item, Role role) 
            throws GenerationException
    {
        doInit();
    
        // This check runs before any role check, so a fraction-of-grand-total item whose numerator
        // alias stands in for it is excluded even when it is an output column.
        boolean isFoTGrandTotal = FractionOfTotalUtilImpl.isFractionOfGrandTotalItem(item);
      if (isFoTGrandTotal) {
        DataItem numeratorItem = FractionOfTotalUtilImpl.getFractionOfTotalNumerator(item);
        boolean useNumeratorItemInstead = FractionOfGrandTotalStep.useNumeratorAliasForInputVar(
            this, dataSelection, item, numeratorItem);
        if (useNumeratorItemInstead) {
          return false;
        }
      }
    	
        boolean isOutputItem = Role.isOutputResultRole(dataSelection, role);
        if (isOutputItem) {
            return true;
        }
    
        // Output-role items, items feeding a fraction of total, and items carrying a rank filter
        // step are always kept, tested in that order.
        boolean isUsedInFoTs = FractionOfTotalUtilImpl.isUsedByFractionOfTotalInQuery(
            _dataSelection, item);
        if (isUsedInFoTs) {
            return true;
        }
    
        boolean isRankItem = false;
        List<StepInterface> steps = item.getSteps();
        Iterator<StepInterface> it = steps.iterator();
        // Stops at the first DataItemRankFilter step; an item with no steps is not a rank item.
        while (it.hasNext() && !isRankItem) {
            StepInterface step = it.next();
            if (step instanceof DataItemRankFilter) {
                isRankItem = true;
            }
        }
    
        if (isRankItem) {
            return true;
        }
    
        boolean isSortItem = false;
    
        // BACKGROUND counts as inactive whatever isInactiveRole reports for it.
        boolean isInactiveItem = (role == Role.BACKGROUND) ||
            Role.isInactiveRole(_dataSelection, role);
    
        // Sort items are kept only when sorting happens in post-processing, and isOutputItem is
        // false here because output items already returned. Example: with _hasRankings true, an
        // active item in the effective sort order is kept exactly when isValidInSort approves it;
        // in a BACKGROUND role the same item is dropped.
        if (!isInactiveItem && isSortInPostProcess()) 
        {
            boolean isValidSortItem = RelationalSortingStep.isValidInSort(_dataSelection,
                    item, isOutputItem, isInactiveItem);
    
            List<DataItem> sortItems = _dataSelection.getEffectiveSortOrderPrecedence();
            for (DataItem sortItem : sortItems) 
            {
                // Every match assigns the same value, so scanning the whole list gives the same
                // result as stopping at the first match.
                if (item.equals(sortItem)) 
                {
                    isSortItem = isValidSortItem;
                }
            }
        }
        return isSortItem;
    }
    
    /**
     * @return whether sorting has to be done in the post-processing step
     */
    public boolean isSortInPostProcess() throws GenerationException
    {
        doInit();
        // Grand totals and details do not force post-processing sorts; a selection with only
        // _hasTotals true answers false.
        return (_hasRankings || 
                _hasFoTs || 
                _hasSortsOnHiddenAggregates);
    }
    
    
    /**
     * These getters read the fields without calling doInit, so on the one-argument path they
     * report false until some method has triggered initialization.
     */
    public boolean hasRankings()
    {
        return _hasRankings;
    }
    
    public boolean hasFoTs()
    {
        return _hasFoTs;
    }
    
    public boolean hasSortsOnHiddenAggregates()
    {
        return _hasSortsOnHiddenAggregates;
    }
    
    public boolean hasTotals()
    {
        return _hasTotals;
    }
    
    public boolean hasDetails()
    {
        return _hasDetails;
    }

}

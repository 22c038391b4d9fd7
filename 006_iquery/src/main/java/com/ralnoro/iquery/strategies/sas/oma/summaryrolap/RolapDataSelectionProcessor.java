package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.builder.DisabledTotalsBuilder;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.RootDataItem;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.TotalingType;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.iqtextparser.FormatterFactory;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParsedNode;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParsedNodeUtil;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParserUtil;
import com.ralnoro.iquery.metadata.impl.ObjectUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.strategies.sas.oma.CloneDataSelectionFactory;
import com.ralnoro.iquery.strategies.sas.oma.ExpandedProcSummaryStatement;
import com.ralnoro.iquery.strategies.sas.oma.FractionOfTotalUtilImpl;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.join.JoinGenerationInterface;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.FractionOfGrandTotalStep;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Process a DataSelection for leaf data items. So that these items can then be
 * used with the full SQL compliant relational SAS Query SQL generation
 * algorithm for SQL-like summary datapots.
 * <p>
 * This processing takes a perhaps temporary DataSelection instance and
 * refactors it so that leaves of user data items are used to drive the
 * generation process. So in a data selection where there is a user data item
 * "SummatedMeasure" which is defined as, "sum(Measure)", a refactored
 * DataSelection will replace "SummatedMeasure" with as new data item which will
 * select the sum aggregation of "Measure". So that when generating the query
 * for RTSQE the connection to the original user data item "SummatedMeasure" is
 * interrogated as it to the data item providing the "sum(Measure)" expression.
 * <p>
 * This processing also move expressions around to allow code generation to
 * happen at the right time. Generation may fail if non aggregating objects are
 * referenced by the query and there is no function applied to a column which is
 * applied to a column from a dimension. It is valid to have 'constants' like
 * "1+2", or "'a'" but not something like "geographydimension.year + 'a'" in a
 * column selection.
 * <p>
 * To ensure correct precedence for some generation strategies sas formats are
 * enclosed in function calls like "put(sum(Measure),dollar8.2)". For example
 * fraction of total items need the formatted results of its selection
 * reference(s) before doing the fraction of total calculation. Some expressions
 * for fot become complex before they are used as the input to a step (which is
 * responsible for calculating that fraction of total result) which would result
 * in correspondingly complex code being generated assuming expression
 * replacement occurs, like [Totalings] Measure / sum (Totalings.Measure).
 */
public class RolapDataSelectionProcessor extends DataSelectionProcessorAbstract
{

    /**
     * System property name to enable/disable optimizing rolap leaves items to
     * reuse existing extracted leaves
     */
    private static final String OPTIMIZE_ROLAP_LEAVES = "SASQueryServices.OptimizeRolapLeaves";

    private static final String OPTIMIZE_ROLAP_LEAVES_DEFAULT = "true";

    private static final Logger _logger = LogManager.getLogger(RolapDataSelectionProcessor.class);

    /**
     * Set by populate and cleared by dispose.
     */
    private DataSelection _leafDataItemsDataSelection;

    private boolean isOptimizeRolapLeavesEnabled()
    {
        // Boolean.valueOf is true only for "true", ignoring case. Any other value, including a
        // misspelling, turns reuse off. The property is read on each call, so a change applies to
        // the next item processed.
        final boolean enabled = Boolean.valueOf(System.getProperty(RolapDataSelectionProcessor.OPTIMIZE_ROLAP_LEAVES, RolapDataSelectionProcessor.OPTIMIZE_ROLAP_LEAVES_DEFAULT));
        return enabled;
    }

    /**
     * Starts empty, so getDataItemLeavesMap does not return null before populate. populate
     * replaces the whole map.
     */
    private Map<String, Map<ExpressionInterface, String>> _aliasMap = new LinkedHashMap<>();

    private JoinGenerationInterface _joinGenerator;

    public RolapDataSelectionProcessor(final DataSelection dataSelection)
    {
        super(dataSelection);
    }

    @Override
    public void populate() throws GenerationException
    {
        super.populate();
        // The leaf selection is built only after the base class has populated the selection.
        populateLeafDataItemsDataSelection(_dataSelection);
    }

    public DataSelection populateLeafDataItemsDataSelection(final DataSelection dataSelection) throws GenerationException
    {
        final DataSelection leafDS = populateClonedDataSelection(dataSelection);
        try
        {
            // The clone's ID is the original's plus "_LEAFDS", so "DS1" becomes "DS1_LEAFDS".
            // Lookups back into the original rebuild IDs from the original's ID, not from this
            // one.
            leafDS.setID(dataSelection.getID() + "_LEAFDS");

            final Map<String, Map<ExpressionInterface, String>> aliasMap = mapDataItemLeaves(leafDS, dataSelection);

            setDataItemLeavesMap(aliasMap);
        }
        catch (final MetadataException e1)
        {
            throw new GenerationException(e1);
        }

        // The leaf selection and alias map are stored only after mapping succeeds. A failure
        // leaves the previous values in place.
        setLeafDataItemsDataSelection(leafDS);

        return leafDS;
    }

    @Override
    public Collection<DataSelection> populateMultipleDataSelections(final DataSelection dataSelection)
    {
        // Always a new empty list; this processor builds a single leaf selection.
        return new ArrayList<>();
    }

    /**
     * Map all user data items to a chain of data item leaves. So a complex item
     * such as calculated measure "My Measure" = <br/>
     * - "(My Independently Defined Measure/count(CustomerDim.Customer Key)) * 100" <br/>
     * would be mapped to the aggregation of two leaves: "Sum Independently Defined
     * Measure" and 'Count CustomerDim.Customer Key". These leaves are then mapped
     * to the SQL physical columns. This would be done taking data selection filters
     * into consideration.
     * <p>
     * This processing adds new data items to a new data selection. So this one data
     * selection is refactored so that the leaf data items expression can be
     * generated to drive code generating, but still be connected to the original
     * user defined data item. Also a map mapping the leaves which were generated to
     * partial expressions is kept so that code generation can use these partial
     * expressions instead of referencing the higher level user defined data items.
     *
     * @param leafDS
     * @param dataSelection
     * @return a map from result set IDs to the alias maps of their items.
     * @throws GenerationException
     * @throws MetadataException
     */
    public Map<String, Map<ExpressionInterface, String>> mapDataItemLeaves(final DataSelection leafDS, final DataSelection dataSelection)
            throws MetadataException, GenerationException
    {
        // The counter is carried across every selected item and every leaf so generated
        // aggregation names never repeat within the leaf selection. If the first item yields two
        // embedded aggregations, the counter goes from 0 to 2 and the next item starts numbering
        // at 2.
        int newRaseLeafCounter = 0;
        final Map<String, Map<ExpressionInterface, String>> dataSelectionAliasMaps = new LinkedHashMap<>();

        final List<DataItem> keepItems = new ArrayList<>();
        final List<DataItem> dropItems = new ArrayList<>();

        final List<SelectedItem> selectedLeafItems = leafDS.getSelectedItems();

        /* process one selected item */
        for (final SelectedItem selectedItem : selectedLeafItems)
        {
            final DataItem leafDsResultItem = selectedItem.getItem();

            // An item with no role is treated as BACKGROUND for the rest of processing.
            Role role = leafDS.getResultItemRole(leafDsResultItem);
            if (role == null)
            {
                role = Role.BACKGROUND;
            }
            final String resultSetID = leafDsResultItem.getResultSetID();

            // Items to drop are only collected here and removed after the loop, so the selected
            // list is not shortened while it is being walked.
            newRaseLeafCounter = extractDataItemLeaves(role, resultSetID, newRaseLeafCounter, leafDS, leafDsResultItem, dataSelection, dataSelectionAliasMaps,
                    keepItems, dropItems);
        }

        /* after all items which were processed need to be removed. */
        leafDS.removeResultItems(dropItems);

        /* process work for debug */
        if (_logger.isDebugEnabled())
        {
            /* extract the leaf data items */
            _logger.debug("\nFinal selected items for LeafDS: " + leafDS);
            final List<SelectedItem> selectedFinalLeafItems = leafDS.getSelectedItems();
            for (final SelectedItem si : selectedFinalLeafItems)
            {
                _logger.debug(toString(si));
            }

            /* at the end show the top level user data items with alias maps */
            _logger.debug("\nFinal selected items for DataSelection: " + dataSelection);
            final List<SelectedItem> selectedFinalDsItems = dataSelection.getSelectedItems();
            for (final SelectedItem si : selectedFinalDsItems)
            {
                _logger.debug(toString(si));

                final DataItem item = si.getItem();
                final Role role = si.getRole();

                final String rsid = item.getResultSetID();
                /* ignore the fact that the data set doesn't match */
                if (dataSelectionAliasMaps.containsKey(rsid))
                {
                    final Map<ExpressionInterface, String> aliasMap = dataSelectionAliasMaps.get(rsid);
                    if (aliasMap != null)
                    {
                        _logger.debug("        write expression using aliases to read from leaves:");
                        final Set<ExpressionInterface> keySet = aliasMap.keySet();
                        for (final ExpressionInterface key : keySet)
                        {
                            final String value = aliasMap.get(key);
                            _logger.debug("          read: " + key + " (" + key.getClass().getSimpleName() + ") data from [" + value + "]");
                        }
                    }
                    else
                    {
                        /* might have unused items */
                        _logger.debug("        do not use aliases for this item.");
                    }
                }
                else
                {
                    /*
                     * if it is background then don't even bother with rtsqe, if it is disabled then
                     * we will need to fully expand the expression, perhaps with calculations.
                     */
                    if (!Role.isInactiveRole(dataSelection, role))
                    {
                        _logger.debug("        fully write expression.");
                    }
                }
            }
        }

        return dataSelectionAliasMaps;
    }

    private int extractDataItemLeaves(
        final Role role,
        final String resultSetID,
        int newRaseLeafCounter,
        final DataSelection leafDS,
        final DataItem leafDsResultItem,
        final DataSelection originalDS,
        final Map<String, Map<ExpressionInterface, String>> originalDsAliasMaps,
        final List<DataItem> keepItems,
        final List<DataItem> dropItems)
        throws GenerationException, MetadataException, InvalidIDException
    {
        final boolean isDebug = _logger.isDebugEnabled();

        if (isDebug)
        {
            _logger.debug(indent() + "\nextractDataItemLeaves() Processing: " + resultSetID + ", role=" + role);
        }

        /* the leaf item may need to provide more items for extracted leaves */
        final Map<ExpressionInterface, String> originalDsResultItemAliases = newItemAliasMap(originalDsAliasMaps, resultSetID);

        // This list is empty unless the item is an aggregate with leaves that is calculated after
        // aggregation. Plain measures and categories therefore have no leaves and are kept as they
        // are.
        final Collection<DataItem> leafDsResultItemLeaves = extractDataItemLeaves(leafDsResultItem);
        final DataItem originalDsResultItem = getItemFromOriginalDS(originalDS, leafDS, leafDsResultItem);

        /*
         * if no leaves (last level?) or embedded aggs then the main select item is the
         * one to keep (then drop it would be deleted later).
         */
        final boolean hasLeaves = !leafDsResultItemLeaves.isEmpty();
        boolean hasEmbeddedAggrs = false;

        if (isDebug)
        {
            _logger.debug(indent() + " Leaves:");
            for (final DataItem item : leafDsResultItemLeaves)
            {
                final String string = GenerationUtil.toString(item);
                _logger.debug(indent() + "  " + string);
            }
        }

        if (hasLeaves)
        {
            for (final DataItem leafDsResultItemLeaf : leafDsResultItemLeaves)
            {
                final DataItem originalDsResultItemLeaf = getItemFromOriginalDS(originalDS, leafDS, leafDsResultItemLeaf);

                if (isDebug)
                {
                    _logger.debug(indent() + " Refactor Leaf: " + GenerationUtil.toString(leafDsResultItemLeaf));
                }

                final int numberFound = refactorItem(
                    role,
                    resultSetID,
                    newRaseLeafCounter,
                    false /* is top */,
                    leafDS,
                    leafDsResultItem,
                    leafDsResultItemLeaf,
                    leafDsResultItemLeaves,
                    originalDS,
                    originalDsResultItem,
                    originalDsResultItemLeaf,
                    originalDsResultItemAliases,
                    originalDsAliasMaps,
                    keepItems);

                final boolean leafHadEmbeddedAggrs = numberFound > 0;

                newRaseLeafCounter += numberFound;

                if (leafHadEmbeddedAggrs)
                {
                    hasEmbeddedAggrs = true;
                }
                else
                {
                    /*
                     * If no THIS nested item is a measure then don't try to use it, an expression
                     * may have na and would just work. As a 'constant' by itself could be any type,
                     * like "a" or 0 or "a"n these 'constants' don't need to be tied to any generic
                     * type.
                     */
                    final String currentReplacement = originalDsResultItemAliases.get(originalDsResultItemLeaf);
                    // A new leaf column is created only for a measure that has no alias yet.
                    // Constants and category values stay inline without a type of their own, and a
                    // leaf already aliased for this item is not added twice.
                    final boolean createLeaf = isMeasure(originalDS, originalDsResultItemLeaf) && currentReplacement == null;
                    if (createLeaf)
                    {
                        /*
                         * care needs to be taken - "agg(put(aggr(col))" is different from
                         * "put(agg(aggr(col)))". the preferred one to use is where the put() is as far
                         * as possible from the column of inner.
                         */
                        String replacementText = reuseTextForLeafRef(role, leafDS, leafDsResultItem, leafDsResultItemLeaf, originalDS, originalDsResultItem,
                                originalDsAliasMaps, keepItems);
                        // A null result means no keep item matches. A "LEAF_" reference is created
                        // and becomes a reuse candidate for later leaves.
                        if (replacementText == null)
                        {
                            final DataItem extraResultItem = createReplacementLeafRef("LEAF_", role, leafDS, leafDsResultItem, leafDsResultItemLeaf);

                            /* new items so don't drop - save the leaf */
                            keepItems.add(extraResultItem);

                            final String replacementRsid = extraResultItem.getResultSetID();
                            replacementText = generateColumnIdentifier(replacementRsid);
                        }

                        // The alias is keyed by the original leaf item, which is the key replace()
                        // looks up when expanding the top expression.
                        originalDsResultItemAliases.put(originalDsResultItemLeaf, replacementText);
                    }
                }
            }
        }

        /* fix up the top item */
        if (!leafDsResultItemLeaves.contains(leafDsResultItem))
        {
            if (_logger.isDebugEnabled())
            {
                _logger.debug(indent() + " Refactor Main: " + GenerationUtil.toString(leafDsResultItem));
                _logger.debug(indent() + "   leaves (" + leafDsResultItemLeaves.size() + ") = " + leafDsResultItemLeaves);
            }

            // The top item is processed after its leaves have aliases, so references to them in
            // its expression are replaced by those aliases. It is skipped when it is one of its
            // own leaves, since the loop above has already handled it.
            final int numberFound = refactorItem(
                role,
                resultSetID,
                newRaseLeafCounter,
                true,
                leafDS,
                leafDsResultItem,
                leafDsResultItem,
                leafDsResultItemLeaves,
                originalDS,
                originalDsResultItem,
                originalDsResultItem,
                originalDsResultItemAliases,
                originalDsAliasMaps,
                keepItems);

            final boolean mainHadEmbeddedAggrs = numberFound > 0;
            if (mainHadEmbeddedAggrs)
            {
                hasEmbeddedAggrs = true;
            }

            newRaseLeafCounter += numberFound;
        }
        else
        {
            if (_logger.isDebugEnabled())
            {
                _logger.debug(indent() + " *** Main had itself as a leaf");
            }
        }

        /* if a calculation then forget main item */
        if (hasLeaves || hasEmbeddedAggrs)
        {
            // A calculation is replaced by the leaf and aggregation items kept for it. The item
            // itself is removed once all items are processed.
            dropItems.add(leafDsResultItem);
        }
        else
        {
            /*
             * main item is one which either has leaves or embedded aggregations, otherwise
             * it is "last okay" item paired with an item from the original data selection
             * that will actually report any errors.
             */

            /*
             * check if some request items will not work, these should be actual measures
             * whose aggregation type is not what is being used. for example currency is not
             * a measure.
             */
            if (ObjectUtilities.isAggregationDefinedInExpression(leafDsResultItem))
            {
                final boolean isFotTotalItem = FractionOfTotalUtilImpl.isFractionOfTotalItem(leafDsResultItem);

                /* to allow fot to continue as if nothing is wrong */
                if (!isFotTotalItem)
                {
                    final List<QualifiedColumn> qcs = leafDsResultItem.getResources(QualifiedColumn.class, BusinessModel.SEARCH_THRU_ALL);
                    if (!qcs.isEmpty())
                    {
                        final boolean isMeasure = isMeasure(originalDS, originalDsResultItem);
                        if (isMeasure)
                        {
                            // This is only logged at debug level; the item is kept either way.
                            _logger.debug("The measure '" + leafDsResultItem.getLabel() + "' (" + leafDsResultItem.getResultSetID() + ") uses columns" + " that are not aggregations or grouped in the query. The expression '"
                                    + StringExpressionUtil.getInstance().getReadableText(leafDsResultItem.getExpression()) + "' uses columns "
                                    + new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_LONG, qcs.toArray()));
                        }
                    }
                }
            }

            // Kept items also serve as reuse candidates for later leaves.
            keepItems.add(leafDsResultItem);
        }

        return newRaseLeafCounter;
    }

    public static Collection<DataItem> extractDataItemLeaves(final DataItem item)
        throws GenerationException
    {
        /* top most leaves */
        final ArrayList<DataItem> rolapDataItemLeaves = new ArrayList<>();

        // Leaves are listed only for an aggregate with at least one leaf that is calculated after
        // aggregation. Aggregating that result would aggregate an aggregate, so its top-level
        // items are used instead.
        final List<DataItem> leafDataItems = item.getLeafDataItems();

        /*
         * expressions using the results from a calculation will do aggregation of
         * an aggregation, so the top most datamodel.item name should be used.
         */
        if (((Object) item.getUsage()).equals(DataItemActionType.USAGE_AGGREGATE)
            && leafDataItems.size() > 0
            && isPostAggregationCalculated(item))
        {
            Utils.addButNoDuplicates(rolapDataItemLeaves, leafDataItems);
        }

        return rolapDataItemLeaves;
    }

    /**
     * Create a reference to a leaf item in the leaf data selection, named with the
     * given prefix, and carry over the attributes and disabled totals of the
     * result item it belongs to.
     *
     * @param prefix               - prefix for the new reference's IDs
     * @param role                 - role of the new result item
     * @param leafDS               - data selection for the model being
     *                             generated
     * @param leafDsResultItem     - the result item whose attributes are copied
     * @param leafDsResultItemLeaf - the leaf to reference
     * @return the new reference item
     * @throws MetadataException
     */
    private DataItem createReplacementLeafRef(final String prefix, final Role role, final DataSelection leafDS, final DataItem leafDsResultItem, final DataItem leafDsResultItemLeaf)
            throws MetadataException
    {
        /*
         * disconnect this into an new physical column. the column is just a pass like
         * reference to its actual 'reference' (in the same data selection).
         */
        final DataItem leafDsResultItemLeafRef = leafDS.newDataItemReference(leafDsResultItemLeaf);

        /* try to preserve leaf name if possible */
        final String dirRsid = prefix + leafDsResultItemLeafRef.getResultSetID();
        // The intra-model ID and the RSID get the same prefixed value, so a reference with RSID
        // "Profit" becomes "LEAF_Profit" in both.
        leafDsResultItemLeafRef.setIntraModelID(dirRsid);
        leafDsResultItemLeafRef.setResultSetID(dirRsid);

        /* transfer attributes like steps from LEAF to to new REF item */
        transferAttributes(leafDS, leafDsResultItem, leafDsResultItemLeafRef);

        /* transfer the leaves disabled totalings */
        transferDisabledTotals(leafDS, leafDsResultItem, leafDsResultItemLeafRef);

        /* all steps etc are okay */
        leafDS.addBusinessItem(leafDsResultItemLeafRef);

        // The reference is selected with the same role as the item it stands in for.
        leafDS.addResultItem(leafDsResultItemLeafRef, role);

        // Marked as aggregate so later leaves can reuse it; reuse only considers keep items with
        // USAGE_AGGREGATE.
        leafDsResultItemLeafRef.setUsage(DataItemActionType.USAGE_AGGREGATE);

        return leafDsResultItemLeafRef;
    }

    /**
     * Transfer the attributes from the 'from' DataItem to the 'to' DataItem. These
     * attributes include sorting information and the step chain.
     *
     * @param ds
     * @param from
     * @param to
     * @throws MetadataException
     */
    private void transferAttributes(
        final DataSelection ds,
        final DataItem from,
        final DataItem to)
        throws MetadataException
    {
        /* transfer step chain */
        final List<StepInterface> oldSteps = from.getSteps();
        // Steps, sort criteria and sort direction are set only when the source has them, so the
        // target keeps its own otherwise.
        if (oldSteps != null)
        {
            to.setSteps(oldSteps);
        }

        /* transfer sorting information */
        final List<String[]> sortCriterias = from.getSortCriteria();
        if (sortCriterias != null && sortCriterias.size() > 0)
        {
            to.setSortCriteria(sortCriterias);
        }

        final DataItemActionType sortDirection = from.getSortDirection();
        if (sortDirection != null)
        {
            to.setSortDirection(sortDirection);
        }
    }

    /**
     * Refactor the embedded aggregations of an item's expression into separate
     * aggregation items, rewriting the expression to read from them.
     *
     * @param role                       the selected item's role
     * @param resultSetID                the source selected item's RSID
     * @param counterStartNum            start number for generating replacemnet leaf
     *                                   names
     * @param isTopItem                  is this leaf the top of the leaf tree or a
     *                                   child of it.
     * @param leafDS                     refactored data selection instance
     * @param leafDsResultItem           the top most item of a chain of leaves. So
     *                                   X in W uses Y uses Z (so X = W uses Y uses
     *                                   Z).
     * @param leafDsResultItemLeaf       the current leaf of the selected item
     * @param originalDS                 the original non modified data selection
     * @param originalDsResultItem       the original non modified selected item
     * @param originalDsResultItemLeaf   the leaf level of the item referenced from
     *                                   the original data selection
     * @param originalDsResultItemAliases the alias names for non stored calculated
     *                                   names
     * @return the number of embedded aggregations found
     * @throws MetadataException
     * @throws GenerationException
     * @throws InvalidIDException
     */
    private int refactorItem(
        final Role role,
        final String resultSetID,
        final int counterStartNum,
        final boolean isTopItem,
        final DataSelection leafDS,
        final DataItem leafDsResultItem,
        final DataItem leafDsResultItemLeaf,
        final Collection<DataItem> leafDsResultItemLeaves,
        final DataSelection originalDS,
        final DataItem originalDsResultItem,
        final DataItem originalDsResultItemLeaf,
        final Map<ExpressionInterface, String> originalDsResultItemAliases,
        final Map<String, Map<ExpressionInterface, String>> originalDsAliasMaps,
        final List<DataItem> keepItems)
        throws MetadataException,
        GenerationException,
        InvalidIDException
    {
        ++_indent;

        // A leaf is any item whose result set ID differs from the selected item's. A mismatch with
        // isTopItem is only logged; isLeaf alone decides where aliases are written.
        final boolean isLeaf = !leafDsResultItemLeaf.getResultSetID().equals(resultSetID);
        if (isLeaf == isTopItem)
        {
            if (_logger.isDebugEnabled())
            {
                _logger.debug("*** Selected item RSID='" + resultSetID + "', processing data item with RSID='" + leafDsResultItemLeaf.getResultSetID() + "', isTopItem=" + isTopItem + ", isLeaf=" + isLeaf);
            }
        }

        int numberFound = 0;

        // Only items whose expression defines an aggregation are parsed. Other items add no
        // aliases and return 0.
        if (ObjectUtilities.isAggregationDefinedInExpression(leafDsResultItemLeaf))
        {
            // Fraction of total items are left untouched, since their result depends on where they
            // sit in the query.
            final boolean isFotTotalItem = FractionOfTotalUtilImpl.isFractionOfTotalItem(originalDsResultItemLeaf);

            /* don't check 'child' items */
            if (!isFotTotalItem)
            {
                if (_logger.isDebugEnabled())
                {
                    _logger.debug(indent() + " agg in expression (and not Fot)");
                }

                final String dataItemRSID = leafDsResultItemLeaf.getResultSetID();

                if (_logger.isDebugEnabled())
                {
                    _logger.debug(indent() + " parse " + dataItemRSID + " as " + (isLeaf ? "leaf" : "top"));
                }

                /* get the expression from the current leaf */
                final ExpressionInterface originalDSItemExpr = originalDsResultItemLeaf.getExpression();

                /* if the current leaf does not have any alias create it now */
                Map<ExpressionInterface, String> originalDsLeafItemAliases = null;
                // The leaf map stays null for the top item. It is only dereferenced in the isLeaf
                // branches below.
                if (isLeaf)
                {
                    originalDsLeafItemAliases = newItemAliasMap(originalDsAliasMaps, dataItemRSID);
                }

                if (_logger.isDebugEnabled())
                {
                    _logger.debug(indent() + " originalDsLeafItemAliases=" + originalDsLeafItemAliases);
                    _logger.debug(indent() + " originalDsResultItemAliases=" + originalDsResultItemAliases);
                }

                final String originalExprText = StringExpressionUtil.getInstance()
                    .getText(originalDSItemExpr, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE, originalDS);

                if (_logger.isDebugEnabled())
                {
                    _logger.debug(indent() + GenerationUtil.toString(originalDsResultItemLeaf));
                    _logger.debug(indent() + "  expression: " + originalExprText);
                }

                final Map<ParsedNode, ParsedNode> pnAggFunctions = new LinkedHashMap<>();
                ParsedNode pnAggrTree = null;

                try
                {
                    /*
                     * if in code some data items have been joined then they may have been written in
                     * an order for views. hence expressions could fail. to be safe a predicate
                     * should be used to parse out the resources. if fully qualified names are parsed
                     * when they originally have no qualifier they would become invalid and would not
                     * be usable. they are more stable.
                     */
                    ParsedNode node = ParserUtil.parsePredicate(
                        originalExprText,
                        /* include positions */ false,
                        /* no error checking */
                        true,
                        /* do not strip off "" */ false,
                        /* do not group wrap */ false);

                    if (_logger.isDebugEnabled())
                    {
                        _logger.debug(indent() + "  start: " + node);
                    }

                    // Referenced items are inlined first, so aggregations inside them are visible
                    // to the extraction step that follows.
                    node = refactorNode(node, leafDsResultItemLeaves, originalDS, originalDsResultItemAliases);

                    if (_logger.isDebugEnabled())
                    {
                        _logger.debug(indent() + "  refactored: " + node);
                    }

                    final String leafNameStem = "_AGGR_";
                    // The stem and the start number are passed in so that the names given to
                    // extracted aggregations continue from earlier items. The extracted
                    // aggregations are collected in pnAggFunctions, marker to placeholder.
                    pnAggrTree = ParserUtil.refactorAggParents(node, leafNameStem + "{0}", counterStartNum, pnAggFunctions);

                    if (_logger.isDebugEnabled())
                    {
                        _logger.debug(indent() + " end = " + pnAggrTree);
                    }

                    /* if some embedded aggregation items were found then ... */
                    if (pnAggFunctions.size() > 0)
                    {
                        ++_indent;

                        /*
                         * I am going to create a data item for each item in turn as a reference. Plus I
                         * could create an in-place calculation if that were better?
                         */
                        final Set<ParsedNode> keySet = pnAggFunctions.keySet();
                        for (final ParsedNode parsedNode : keySet)
                        {
                            final ParsedNode pnMarker = parsedNode;
                            final ParsedNode pnPlaceholder = pnAggFunctions.get(pnMarker);

                            /*
                             * I know that I have added a placeholder so the key will only have or at least
                             * start with the leaf name.
                             */
                            final String nodeName = (String) pnMarker.getKeywords()[0];

                            final ExpressionInterface funcExpr = ParserUtil.newExpressionInterface(pnMarker, leafDS, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE);
                            // Every extracted marker must form a function call. Anything else, or
                            // nothing at all, ends generation with a message showing the offending
                            // text.
                            if (funcExpr instanceof FunctionCall)
                            {
                                final Function aggregationType = ((FunctionCall) funcExpr).getFunction();
                                final List<ExpressionInterface> arguments = ((FunctionCall) funcExpr).getArguments();

                                /*
                                 * skip where resource user defined item is referenced, which should be an
                                 * aggregations like sum(me). the resources cound bean checked but there can
                                 * only be one as name collisions are not permitted.
                                 */
                                final ExpressionInterface expression = arguments.get(0);

                                /* care needs to be taken */
                                final String replaceWithText = reuseTextForExpr(
                                    DataItemActionType.USAGE_AGGREGATE,
                                    aggregationType,
                                    expression,
                                    leafDS,
                                    leafDsResultItem,
                                    originalDS,
                                    originalDsResultItem,
                                    originalDsAliasMaps,
                                    keepItems);

                                // A matching keep item exists. Marker and placeholder both take
                                // its column identifier, so the extracted function and the
                                // rewritten tree name the same column and no new item is created.
                                if (replaceWithText != null)
                                {
                                    pnMarker.getKeywords()[0] = replaceWithText;
                                    pnPlaceholder.getKeywords()[0] = replaceWithText;
                                }
                                else
                                {
                                    // The reference is named after the selected item plus the
                                    // marker name. For RSID "Profit" and marker "_AGGR_2" this
                                    // gives "Profit_AGGR_2", and the base item below is
                                    // "DI_AGGR_2".
                                    String dirRsid = resultSetID + nodeName;

                                    // generate column identifier to ensure identifier complies with sas name
                                    // rules and take action if necessary
                                    String testIdentifier = generateColumnIdentifier(dirRsid);
                                    // If generateColumnIdentifier alters the name, the name breaks
                                    // SAS naming rules. The reference then falls back to "LEAF"
                                    // plus the marker name, e.g. "LEAF_AGGR_2", and only the
                                    // counter keeps it unique.
                                    if (testIdentifier.compareTo(dirRsid) != 0)
                                    {
                                        dirRsid = "LEAF" + nodeName;
                                    }

                                    final DataItem aggLeafRef = createReplacementAggrRef("DI" + nodeName, dirRsid, role, leafDS, leafDsResultItem, leafDsResultItemLeaf,
                                            aggregationType, expression);

                                    final String aggLeafRefRsid = aggLeafRef.getResultSetID();
                                    pnMarker.getKeywords()[0] = aggLeafRefRsid;
                                    pnPlaceholder.getKeywords()[0] = aggLeafRefRsid;

                                    // The aggregation reference is stored with a null value. In
                                    // replace() a null value reads the same as a missing key, so
                                    // no text is substituted from it. The entry still makes this
                                    // result set's alias map non-empty, and isNeededForPostProcess
                                    // reads a non-empty map as "served from leaves".
                                    originalDsResultItemAliases.put(aggLeafRef, null);

                                    /* new item so don't drop */
                                    keepItems.add(aggLeafRef);
                                }
                            }
                            else if (funcExpr != null)
                            {
                                throw new GenerationException(getMessageFormatter("RolapDataSelectionProcessor.refactorFoundInvalidFunction.fmt.txt", new Object[] { funcExpr }));
                            }
                            else
                            {
                                throw new GenerationException(getMessageFormatter("RolapDataSelectionProcessor.refactorNoValidFunction.fmt.txt", new Object[] { FormatterFactory.newRetextualizer().format(pnMarker, "", "", false) }));
                            }
                        }
                        --_indent;

                        /*
                         * so the original alias name can be reused and points to a completely rewritten
                         * and nested expression.
                         */
                        final String aggrTreeText = pnAggrTree.toString();

                        /*
                         * an expression may not reference the leaf item however if it is the leaf item
                         * it will need to use the new completely rewritten.
                         */
                        if (isLeaf)
                        {
                            // For a leaf, the rewritten text is stored twice: under its expression
                            // in the leaf's own map, and under the original leaf item in the
                            // selected item's map. replace() looks up by item, so a later
                            // reference to this leaf from the top expression is swapped for the
                            // rewritten text instead of being inlined again.
                            originalDsLeafItemAliases.put(originalDSItemExpr, aggrTreeText);
                            originalDsResultItemAliases.put(originalDsResultItemLeaf, aggrTreeText);
                        }
                        else
                        {
                            // For the top item, the rewritten text is keyed by its expression
                            // rather than by the item. No leaf map exists on this path.
                            originalDsResultItemAliases.put(originalDSItemExpr, aggrTreeText);
                        }
                    }
                    else if (isLeaf)
                    {
                        // A leaf with no embedded aggregation gets an entry with a null value.
                        // This marks its expression as processed without giving it any replacement
                        // text.
                        originalDsLeafItemAliases.put(originalDSItemExpr, null);
                    }
                }
                catch (final Exception e)
                {
                    // Every failure in parsing or rewriting leaves as a new GenerationException
                    // wrapping the cause, including GenerationExceptions raised above.
                    throw new GenerationException(e);
                }

                // The count is zero when nothing was extracted or the item was skipped. Callers
                // add it to the naming counter and treat a positive count as "has embedded
                // aggregations".
                numberFound = pnAggFunctions.size();
            }
        }
        else
        {
            if (_logger.isDebugEnabled())
            {
                _logger.debug(indent() + " no agg in expression");
            }
        }

        --_indent;

        return numberFound;
    }

    /**
     * Recursively fix a node for it's replacing children.
     *
     * @param node
     * @param leafDsResultItemLeaves
     * @param originalDS
     * @param originalDsResultItemAliases
     * @return
     * @throws CloneNotSupportedException
     * @throws MetadataException
     * @throws GenerationException
     */
    private ParsedNode refactorNode(
        final ParsedNode node,
        final Collection<DataItem> leafDsResultItemLeaves,
        final DataSelection originalDS,
        final Map<ExpressionInterface, String> originalDsResultItemAliases) throws CloneNotSupportedException, MetadataException, GenerationException
    {
        ++_indent;

        // Resource references are collected from the clone, so every replacement lands in the tree
        // that is returned.
        ParsedNode clone = (ParsedNode) node.clone();

        final Map<ParsedNode, ParsedNode> resourceRefs = ParsedNodeUtil.getResourceReferences(clone);

        if (_logger.isDebugEnabled())
        {
            _logger.debug(indent() + " resource refs: " + resourceRefs);
        }

        if (resourceRefs.size() > 0)
        {
            final Set<Map.Entry<ParsedNode, ParsedNode>> entrySet = resourceRefs.entrySet();

            for (final Map.Entry<ParsedNode, ParsedNode> entry : entrySet)
            {
                final ParsedNode resNode = entry.getKey();
                final ParsedNode resParent = entry.getValue();

                if (_logger.isDebugEnabled())
                {
                    _logger.debug(indent() + " node: " + resNode + ", parent: " + resParent);
                }

                // References are resolved against the original selection, so the item found
                // matches the keys used in the alias maps.
                final ExpressionInterface expr = ParserUtil.newExpressionInterface(resNode, originalDS, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE);
                if (_logger.isDebugEnabled())
                {
                    _logger.debug(indent() + " expr: " + expr + " (" + (expr == null ? null : expr.getClass().getSimpleName()) + ")");
                }

                // Only references to data items are expanded; other resources stay in place.
                if (expr instanceof DataItem)
                {
                    if (_logger.isDebugEnabled())
                    {
                        _logger.debug(indent() + "       " + GenerationUtil.toString((DataItem) expr));
                    }

                    /*
                     * don't dig into special items like fot which depends upon its correct place in a
                     * query and corresponding correct results.
                     */
                    final DataItem originalDsResultItemLeaf = (DataItem) expr;
                    final boolean isFotTotalItem = FractionOfTotalUtilImpl.isFractionOfTotalItem(originalDsResultItemLeaf);

                    if (!isFotTotalItem)
                    {
                        /* root node itself is a resource */
                        if (resParent == null)
                        {
                            /* in this situation replace the root node */
                            clone = replace(clone, -1, leafDsResultItemLeaves, originalDS, originalDsResultItemLeaf, originalDsResultItemAliases);
                        }
                        else
                        {
                            final ParsedNode[] siblings = resParent.getChildren();
                            if (siblings != null)
                            {
                                for (int i = 0; i < siblings.length; ++i)
                                {
                                    final ParsedNode sibling = siblings[i];
                                    // Children are matched by identity, and only the first
                                    // occurrence under this parent is replaced.
                                    if (sibling == resNode)
                                    {
                                        /* in this situation replace the sibling child node reference ... */
                                        siblings[i] = replace(sibling, i, leafDsResultItemLeaves, originalDS, originalDsResultItemLeaf, originalDsResultItemAliases);

                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        --_indent;

        return clone;
    }

    /**
     * @param node
     * @param i
     * @param leafDsResultItemLeaves
     * @param originalDS
     * @param originalDsResultItemLeaf
     * @param originalDsResultItemAliases
     * @return
     * @throws InvalidIDException
     * @throws MetadataException
     * @throws GenerationException
     * @throws CloneNotSupportedException
     */
    private ParsedNode replace(
        final ParsedNode node,
        final int i,
        final Collection<DataItem> leafDsResultItemLeaves,
        final DataSelection originalDS,
        final DataItem originalDsResultItemLeaf,
        final Map<ExpressionInterface, String> originalDsResultItemAliases)
        throws InvalidIDException,
        MetadataException,
        GenerationException,
        CloneNotSupportedException
    {
        ++_indent;

        ParsedNode replaceChild = null;

        /* does this leaf's expression need replacing by a nested expression */
        final String replaceWith = originalDsResultItemAliases.get(originalDsResultItemLeaf);

        if (_logger.isDebugEnabled())
        {
            _logger.debug(indent() + " replace with found = [" + replaceWith + "]");
        }

        if (replaceWith != null)
        {
            if (_logger.isDebugEnabled())
            {
                _logger.debug(indent() + " --- use existing entry in originalDsResultItemAliases ---");
                _logger.debug(indent() + " for [" + (i == -1 ? "top:" : "sib:" + i + ":") + node + "]");
                _logger.debug(indent() + " matched originalDsResultItemAliases key: " + originalDsResultItemLeaf.getIdentityString() + ", rsid=" + originalDsResultItemLeaf.getResultSetID() + ", isCalculated="
                        + originalDsResultItemLeaf.isCalculatedItem());
            }

            /*
             * repalce existing node with the leaf name. NOTE: can only be one predicate
             * inside of node.
             */
            final String text = "(" + replaceWith + ")";

            if (_logger.isDebugEnabled())
            {
                _logger.debug(indent() + " replace with text: " + replaceWith);
            }

            // The alias is wrapped in parentheses before the placeholder is built, so an alias "a
            // + b" spliced into "x * ..." stays "x * (a + b)".
            replaceChild = ParserUtil.createPlaceHolderAndMarker(node, text, 0, null);
        }

        if (replaceChild == null)
        {
            if (_logger.isDebugEnabled())
            {
                _logger.debug(indent() + " --- create new entry for item ---");
            }

            // With no alias, the item's own expression is inlined. It is adjusted below for
            // aggregation, format and precedence, then expanded again.
            ExpressionInterface newExpression = originalDsResultItemLeaf.getExpression();

            String text = StringExpressionUtil.getInstance().getText(newExpression, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE, originalDS);

            final boolean isAggr = originalDsResultItemLeaf.getUsage() == DataItemActionType.USAGE_AGGREGATE;
            if (isAggr)
            {
                // Aggregated items are wrapped in their analysis function, so the inlined text
                // aggregates as the item itself did.
                text = GenerationUtil.generateAnalysisFunction(originalDsResultItemLeaf, text);
            }

            // When references read the formatted value, the text is wrapped in put() with the
            // item's format, outside the aggregation. A null or blank format leaves the text
            // unchanged.
            final boolean usePutInReference = GenerationUtil.useFormattedValueForReference(originalDsResultItemLeaf);
            if (usePutInReference)
            {
                final String format = GenerationUtil.generateFormat(originalDsResultItemLeaf);
                final boolean useFormat = format != null && format.trim().length() > 0;
                if (useFormat)
                {
                    text = GenerationUtil.generatePut(null, text, format, false, false);
                }
            }
            else
            {
                /*
                 * the grand total analysis replaces the value after the aggregation has been
                 * done. hence a grand total must be resolved inline otherwise the results would be
                 * a sub-chart's value.
                 */
                final Function aggr = originalDsResultItemLeaf.getAggregationType();
                // Parentheses are added for items that are not aggregated, items with no
                // aggregation type, and the two internal aggregation types.
                final boolean wrapAggr = !isAggr
                        || aggr == null
                        || aggr.getFunctionNameID() == FunctionNameID.INTERNAL_AGGREGATION
                        || aggr.getFunctionNameID() == FunctionNameID.INTERNAL_AGGREGATION_ADDITIVE;

                if (wrapAggr)
                {
                    text = "(" + text + ")";
                }
            }

            if (_logger.isDebugEnabled())
            {
                _logger.debug(indent() + " " + GenerationUtil.toString(originalDsResultItemLeaf));
                _logger.debug(indent() + "  expression: " + text);
            }

            ParsedNode newNode = ParserUtil.parsePredicate(
                text,
                /* include positions */ false,
                /* no error checking */
                true,
                /* do not strip off "" */ false,
                /* do not group wrap */ false);

            if (_logger.isDebugEnabled())
            {
                _logger.debug(indent() + "  start: " + newNode);
            }

            // The inlined text is expanded in turn, so items referenced by this item are replaced
            // as well.
            newNode = refactorNode(newNode, leafDsResultItemLeaves, originalDS, originalDsResultItemAliases);

            if (_logger.isDebugEnabled())
            {
                _logger.debug(indent() + "  refactored: " + newNode);
            }

            replaceChild = newNode;
        }

        --_indent;

        return replaceChild;
    }

    /**
     * Nesting depth used only to indent debug output. refactorItem, refactorNode and replace raise
     * and lower it in pairs.
     */
    int _indent = 0;

    String indent()
    {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < _indent; ++i)
        {
            sb.append("  ");
        }

        return sb.toString();
    }

    private DataItem getItemFromOriginalDS(final DataSelection originalDS, final DataSelection leafDS, final DataItem dataItem)
            throws InvalidIDException,
            MetadataException
    {
        // Items of the leaf selection are mapped back by the original's ID plus their intra-model
        // ID. A leaf item with intra-model ID "Profit" is looked up as "DS1.Profit" when the
        // original is "DS1". Items of any other model keep their full ID.
        String leafId = dataItem.getID();

        if (dataItem.getBusinessModel() == leafDS)
        {
            leafId = originalDS.getID() + "." + dataItem.getIntraModelID();
        }

        final DataItem originalDSItem = (DataItem) originalDS.getBusinessItemByID(leafId);
        return originalDSItem;
    }

    /**
     * Get the corresponding leaf item from the model based on the passed in view
     * leaf item.
     *
     * @param originalDS
     * @param dataItem
     * @return
     * @throws MetadataException
     * @throws InvalidIDException
     */
    public DataItem getItemFromOriginalDS(final DataSelection originalDS, final DataItem dataItem)
            throws InvalidIDException,
            MetadataException
    {
        // Maps items through the leaf selection stored by populate.
        return getItemFromOriginalDS(originalDS, _leafDataItemsDataSelection, dataItem);
    }

    public void setJoinGenerator(final JoinGenerationInterface joinGenerator)
    {
        _joinGenerator = joinGenerator;
    }

    public JoinGenerationInterface getJoinGenerator()
    {
        // Throws until setJoinGenerator has been called.
        if (_joinGenerator == null)
        {
            throw new IllegalStateException(
                "Probably shouldn't be asked to return a join generator before one has been set."
                + "The join generator should probably be set after generating a FROM clause.");
        }
        return _joinGenerator;
    }

    public static boolean isPostAggregationCalculated(final DataItem measure)
    {
        boolean result = false;

        // Only calculated items qualify.
        final boolean isCalculatedItem = measure.isCalculatedItem();
        if (isCalculatedItem)
        {
            final boolean aggDefinedInExpression = ObjectUtilities.isAggregationDefinedInExpression(measure);
            if (aggDefinedInExpression)
            {
                result = true;
            }
            else
            {
                // List equality compares size and elements in order. An item whose only leaf is
                // itself gives false; an empty leaf list gives true.
                final boolean hasLeafDataItems = !measure.getLeafDataItems().equals(Collections.singletonList(measure));
                if (hasLeafDataItems)
                {
                    result = true;
                }
            }
        }

        return result;
    }

    public boolean isUsedByRankResultItem(final DataItem itemToCheck)
    {
        boolean returnBool = false;
        final List<SelectedItem> selectedItems = _dataSelection.getSelectedItems();
        final Iterator<SelectedItem> selectedIt = selectedItems.iterator();
        // Only the original selection's items are scanned, and the scan stops at the first rank
        // filter whose qualifiers contain the item.
        while (selectedIt.hasNext() && !returnBool)
        {
            final SelectedItem selectedItem = selectedIt.next();
            final DataItem item = selectedItem.getItem();
            final List<StepInterface> steps = item.getSteps();
            for (final Iterator<StepInterface> iter = steps.iterator(); iter.hasNext() && !returnBool;)
            {
                final StepInterface element = iter.next();
                if (element instanceof DataItemRankFilter)
                {
                    final DataItemRankFilter rankFilter = (DataItemRankFilter) element;
                    returnBool = rankFilter.getRankQualifiers().contains(itemToCheck);
                }
            }
        }
        return returnBool;
    }

    /**
     * @param leafDataItemsDataSelection the leafDataItemsDataSelection to set
     */
    protected void setLeafDataItemsDataSelection(final DataSelection leafDataItemsDataSelection)
    {
        _leafDataItemsDataSelection = leafDataItemsDataSelection;
    }

    /**
     * @return the leafDataItemsDataSelection
     */
    public DataSelection getLeafDataItemsDataSelection()
    {
        return _leafDataItemsDataSelection;
    }

    /**
     * @param aliasMap the aliasMap to set
     */
    protected void setDataItemLeavesMap(final Map<String, Map<ExpressionInterface, String>> aliasMap)
    {
        _aliasMap = aliasMap;
    }

    /**
     * @return the aliasMap
     */
    public Map<String, Map<ExpressionInterface, String>> getDataItemLeavesMap()
    {
        return _aliasMap;
    }

    @Override
    public void dispose()
    {
        if (_leafDataItemsDataSelection != null)
        {
            // Clones are removed before super.dispose, and the field is cleared so a second call
            // does nothing here.
            CloneDataSelectionFactory.removeOldClonesOfRelational(_leafDataItemsDataSelection);
            _leafDataItemsDataSelection = null;
        }

        super.dispose();
    }

    @Override
    public boolean isNeededForPostProcess(final DataSelection dataSelection, final DataItem item, final Role role)
            throws GenerationException
    {
        // Items that are not fraction of total are always needed. A fraction of total item is not
        // needed when its numerator is in the query and the numerator's alias is used as input. It
        // is also not needed when the numerator's result set reads from leaf aliases, when the
        // numerator cannot be mapped back (logged as a warning), or when its role is background or
        // inactive.
        final boolean isFotTotalItem = FractionOfTotalUtilImpl.isFractionOfTotalItem(item);
        if (isFotTotalItem)
        {
            final DataItem numeratorItem = FractionOfTotalUtilImpl.getFractionOfTotalNumerator(item);
            final Role numeratorRole = FractionOfTotalUtilImpl.getNumeratorRoleInQuery(dataSelection, item);

            if (numeratorRole != null)
            {
                final boolean useNumeratorItemInstead = FractionOfGrandTotalStep.useNumeratorAliasForInputVar(this, dataSelection, item, numeratorItem);
                if (useNumeratorItemInstead)
                {
                    return false;
                }
            }
            else
            {
                final Map<String, Map<ExpressionInterface, String>> dsLeavesMap = getDataItemLeavesMap();

                DataItem originalNumeratorItem = null;
                try
                {
                    originalNumeratorItem = getItemFromOriginalDS(_dataSelection, _leafDataItemsDataSelection, numeratorItem);
                }
                catch (final MetadataException e)
                {
                    if (_logger.isEnabled(Level.WARN))
                    {
                        _logger.warn(e.getLocalizedMessage(), e);
                    }
                    return false;
                }

                final String resultSetID = originalNumeratorItem.getResultSetID();

                final Map<ExpressionInterface, String> aliases = dsLeavesMap.get(resultSetID);
                // Entries with null values count here too. A map holding only the placeholder
                // entries written by refactorItem still makes the numerator count as served from
                // leaves.
                if (aliases != null && aliases.size() > 0)
                {
                    return false;
                }
            }

            final boolean isInactiveItem = role == Role.BACKGROUND || Role.isInactiveRole(_dataSelection, role);
            if (isInactiveItem)
            {
                return false;
            }
        }

        return true;
    }

    private boolean isMeasure(final DataSelection dataSelection, final DataItem originalItem)
            throws MetadataException
    {
        boolean isMeasure = false;

        // An aggregate item is a measure only if every data item it references is also a measure,
        // checked recursively. One non-measure reference makes the whole item a non-measure.
        if (originalItem.getUsage() == DataItemActionType.USAGE_AGGREGATE)
        {
            /* assume true and disprove, it could be using sql agg functions? */
            isMeasure = true;

            final List<DataItem> resources = originalItem.getResources(DataItem.class, BusinessModel.SEARCH_THRU_ALL);
            for (final Iterator<DataItem> iterator = resources.iterator(); isMeasure && iterator.hasNext();)
            {
                final DataItem resource = iterator.next();
                isMeasure = isMeasure(dataSelection, resource);
            }
        }
        else if (originalItem.getUsage() == DataItemActionType.USAGE_CATEGORY)
        {
            /* check if non 'filter' category item is not used SQL group by */
            final Role role = dataSelection.getResultItemRole(originalItem);
            // A category counts as a measure only when it has no active role and no active
            // category item has the same expression text, so a category that groups the query
            // never counts. Any other usage is never a measure.
            if (role == null || (Role.isInactiveRole(dataSelection, role)))
            {
                isMeasure = !isGroupByCategory(dataSelection, originalItem);
            }
        }

        return isMeasure;
    }

    private boolean isGroupByCategory(final DataSelection dataSelection, final DataItem originalDSLeafItem)
            throws MetadataException
    {
        final String originalExprText = StringExpressionUtil.getInstance()
            .getText(originalDSLeafItem.getExpression(), ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE, dataSelection);

        final ParsedNode origExprNode = ParserUtil.parsePredicate(originalExprText,
            false, /* include positions */
            true, /* no error checking */
            false, /* do not strip off "" */
            false /* do not group wrap */
        );
        // Both expressions are parsed and re-rendered before they are compared, and leading and
        // trailing spaces are ignored.
        final String origReText = origExprNode.toString();

        final List<SelectedItem> selectedItems = dataSelection.getSelectedItems();
        for (final SelectedItem selectedItem : selectedItems)
        {
            final DataItem dataItem = selectedItem.getItem();
            final Role role = selectedItem.getRole();

            // Only selected items with a non-null, active role count as grouping.
            if (role != null && !Role.isInactiveRole(dataSelection, role))
            {
                if (dataItem.getUsage() == DataItemActionType.USAGE_CATEGORY)
                {
                    final String selectedItemText = StringExpressionUtil.getInstance()
                        .getText(dataItem.getExpression(), ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE, dataSelection);

                    final ParsedNode selectedExprNode = ParserUtil.parsePredicate(selectedItemText,
                        false, /* include positions */
                        true, /* no error checking */
                        false, /* do not strip off "" */
                        false /* do not group wrap */
                    );
                    final String selectedReText = selectedExprNode.toString();

                    if (origReText.trim().compareTo(selectedReText.trim()) == 0)
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * check if ANY existing item's leaves should be used for this item
     *
     * @param role
     * @param leafDS
     * @param leafDsResultItem
     * @param leafDsResultItemLeaf
     * @param originalDS
     * @param originalDsResultItem
     * @param originalDsAliasMaps
     * @param keepList
     * @return
     * @throws MetadataException
     * @throws GenerationException
     */
    private String reuseTextForLeafRef(
        final Role role,
        final DataSelection leafDS,
        final DataItem leafDsResultItem,
        final DataItem leafDsResultItemLeaf,
        final DataSelection originalDS,
        final DataItem originalDsResultItem,
        final Map<String, Map<ExpressionInterface, String>> originalDsAliasMaps,
        final List<DataItem> keepList)
        throws MetadataException,
        GenerationException
    {
        /* can be disabled */
        final boolean enabled = isOptimizeRolapLeavesEnabled();
        if (enabled)
        {
            /* only directly consolidate aggregations */
            final DataItemActionType leafUsage = leafDsResultItemLeaf.getUsage();
            // Only aggregate leaves are merged. Leaves with any other usage always get their own
            // item.
            if (leafUsage != DataItemActionType.USAGE_AGGREGATE)
            {
                return null;
            }

            final Map<DataItem, Set<TotalingType>> origDsDisabledTotals = getFilteredDisabledTotals(originalDS);
            final Map<DataItem, Set<TotalingType>> leafDsDisabledTotals = getFilteredDisabledTotals(leafDS);

            // Reuse is refused up front when the original item is fraction of total with disabled
            // totals. It is also refused when the disabled totals of the original item and of the
            // item being processed differ.
            if (!checkOrigItemDisabledTotalsForReuse(origDsDisabledTotals, originalDsResultItem, leafDsDisabledTotals, leafDsResultItem))
            {
                return null;
            }

            final String leafExprText = StringExpressionUtil.getInstance().getText(leafDsResultItemLeaf.getExpression(), ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE, leafDS);

            // A keep item is reused only when all of these match: aggregation type, expression
            // text in the leaf selection, sort direction, sort criteria, steps, SQL extract format
            // (trimmed, case ignored) and disabled totals. The first match in keep order wins.
            // Keep items created by createReplacementLeafRef carry the sort and steps of their own
            // result item, so in effect two result items are compared.
            for (final DataItem keepItem : keepList)
            {
                // Aggregation types are compared by reference.
                if (keepItem.getUsage() == DataItemActionType.USAGE_AGGREGATE && leafDsResultItemLeaf.getAggregationType() == keepItem.getAggregationType())
                {
                    final ExpressionInterface keepExpression = keepItem.getExpression();
                    final String itemExprText = StringExpressionUtil.getInstance().getText(keepExpression, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE, leafDS);

                    if (leafExprText.compareTo(itemExprText) == 0)
                    {
                        final DataItemActionType keepSort = keepItem.getSortDirection();
                        final DataItemActionType oldSort = leafDsResultItem.getSortDirection();

                        if ((oldSort == null && keepSort == null)
                                || (oldSort != null && keepSort != null && oldSort.equals(keepSort)))
                        {
                            final List<String[]> keepCriteras = keepItem.getSortCriteria();
                            final List<String[]> oldCriterias = leafDsResultItem.getSortCriteria();

                            if ((oldCriterias == null && keepCriteras == null)
                                    || (oldCriterias != null && keepCriteras != null && oldCriterias.equals(keepCriteras)))
                            {
                                final List<StepInterface> keepSteps = keepItem.getSteps();
                                final List<StepInterface> oldSteps = leafDsResultItem.getSteps();

                                if ((oldSteps == null && keepSteps == null)
                                        || (oldSteps != null && keepSteps != null && oldSteps.equals(keepSteps)))
                                {
                                    final String keepFormat = ExpandedProcSummaryStatement.getSqlExtractFormat(keepItem);
                                    final String oldFormat = ExpandedProcSummaryStatement.getSqlExtractFormat(leafDsResultItem);

                                    if ((oldFormat == null && keepFormat == null)
                                            || (oldFormat != null && keepFormat != null && oldFormat.trim().equalsIgnoreCase(keepFormat.trim())))
                                    {
                                        if (checkKeepItemDisabledTotalsForReuse(origDsDisabledTotals, originalDsResultItem, leafDsDisabledTotals, keepItem))
                                        {
                                            // The alias text is the column identifier built from
                                            // the keep item's RSID, the same form used for newly
                                            // created leaves.
                                            final String text = generateColumnIdentifier(keepItem.getResultSetID());
                                            return text;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * check if ANY existing item's leaves should be used for this expression
     *
     * @param usage
     * @param aggregationType
     * @param expression
     * @param leafDS
     * @param leafDsResultItem
     * @param originalDS
     * @param originalDsResultItem
     * @param originalDsAliasMaps
     * @param keepList
     * @return
     * @throws MetadataException
     * @throws GenerationException
     */
    private String reuseTextForExpr(
        final DataItemActionType usage,
        final Function aggregationType,
        final ExpressionInterface expression,
        final DataSelection leafDS,
        final DataItem leafDsResultItem,
        final DataSelection originalDS,
        final DataItem originalDsResultItem,
        final Map<String, Map<ExpressionInterface, String>> originalDsAliasMaps,
        final List<DataItem> keepList)
        throws MetadataException,
        GenerationException
    {
        /* can be disabled */
        final boolean enabled = isOptimizeRolapLeavesEnabled();
        if (enabled)
        {
            final Map<DataItem, Set<TotalingType>> origDsDisabledTotals = getFilteredDisabledTotals(originalDS);
            final Map<DataItem, Set<TotalingType>> leafDsDisabledTotals = getFilteredDisabledTotals(leafDS);

            if (!checkOrigItemDisabledTotalsForReuse(origDsDisabledTotals, originalDsResultItem, leafDsDisabledTotals, leafDsResultItem))
            {
                return null;
            }

            final String leafExprText = StringExpressionUtil.getInstance().getText(expression, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE, leafDS);

            for (final DataItem keepItem : keepList)
            {
                // Unlike reuse for a leaf reference, only aggregation type, expression text and
                // disabled totals are compared here; sort, steps and format are not.
                if (keepItem.getUsage() == DataItemActionType.USAGE_AGGREGATE && aggregationType == keepItem.getAggregationType())
                {
                    final String itemExprText = StringExpressionUtil.getInstance().getText(keepItem.getExpression(), ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE, leafDS);
                    if (leafExprText.compareTo(itemExprText) == 0)
                    {
                        if (checkKeepItemDisabledTotalsForReuse(origDsDisabledTotals, originalDsResultItem, leafDsDisabledTotals, keepItem))
                        {
                            return generateColumnIdentifier(keepItem.getResultSetID());
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Check disabling totaling on the original DS item and the leaf DS item for the
     * reuse case. <br>
     * - If there's a DTs set on the original item, make sure the new leaf item has
     * a matching set. <br>
     * - If the original item is FOT, there should be no DTs set.
     *
     * @param origDsDisabledTotals   - original DS DTs
     * @param origDsItem             - original DS item
     * @param leafDsDisabledTotals   - leaf DS DTs
     * @param leafDsResultItem       - leaf DS item
     * @return True if item can be reused for this case.
     * @throws GenerationException
     */
    private boolean checkOrigItemDisabledTotalsForReuse(
        final Map<DataItem, Set<TotalingType>> origDsDisabledTotals,
        final DataItem origDsItem,
        final Map<DataItem, Set<TotalingType>> leafDsDisabledTotals,
        final DataItem leafDsResultItem)
        throws GenerationException
    {
        boolean canOptimize = false;

        if (canOptimizeUsingDisabledTotals(origDsDisabledTotals, origDsItem)
            && checkDisabledTotalingForReuse(leafDsDisabledTotals, leafDsResultItem, origDsDisabledTotals, origDsItem))
        {
            canOptimize = true;
        }

        return canOptimize;
    }

    /**
     * Check disabling totaling on the keep item of the leaf DS against the original
     * DS item for the reuse case. <br>
     * - The keep item must not be an FOT item with DTs set, and its DTs must match
     * those of the original item.
     *
     * @param origDsDisabledTotals - original DS DTs
     * @param origDsItem           - original DS item
     * @param leafDsDisabledTotals - leaf DS DTs
     * @param leafDsKeepItem       - leaf DS keep item
     * @return boolean if the item can be used
     * @throws GenerationException
     */
    private boolean checkKeepItemDisabledTotalsForReuse(
        final Map<DataItem, Set<TotalingType>> origDsDisabledTotals,
        final DataItem origDsItem,
        final Map<DataItem, Set<TotalingType>> leafDsDisabledTotals,
        final DataItem leafDsKeepItem)
        throws GenerationException
    {
        boolean canOptimize = false;

        if (canOptimizeUsingDisabledTotals(leafDsDisabledTotals, leafDsKeepItem)
            && checkDisabledTotalingForReuse(leafDsDisabledTotals, leafDsKeepItem, origDsDisabledTotals, origDsItem))
        {
            canOptimize = true;
        }

        return canOptimize;
    }

    /**
     * Check the passed in item for valid usage of disabled totalings, just checks
     * if the item is an FOT item and it's disabled.
     *
     * @param origDsDisabledTotals the dts map
     * @param originalDsResultItem the item to check
     * @return boolean if the item can be used
     * @throws GenerationException
     */
    private boolean canOptimizeUsingDisabledTotals(final Map<DataItem, Set<TotalingType>> origDsDisabledTotals, final DataItem originalDsResultItem)
            throws GenerationException
    {
        final Set<TotalingType> origDisabledTotals = origDsDisabledTotals.get(originalDsResultItem);
        final boolean origEmpty = origDisabledTotals == null || origDisabledTotals.isEmpty();

        boolean canUse = true;
        // Only a fraction of total item with a non-empty set of disabled totals blocks reuse. A
        // missing or empty set counts as fully totaled.
        if (!origEmpty)
        {
            final boolean origIsFot = FractionOfTotalUtilImpl.isFractionOfTotalItem(originalDsResultItem);
            if (origIsFot)
            {
                canUse = false;
            }
        }

        return canUse;
    }

    /**
     * Compare the DTs for two items for the reuse case. If the original item has a
     * DTs set, then we need to make sure the current leaf item has the same DTs
     * set. Otherwise, we still need to check that the current leaf item in
     * question has no DTs set (since that would frustrate the reuse).
     *
     *
     * @param leafDsDisabledTotals - all the leaf DTs mapped to items for easy look
     *                             up
     * @param useItem              - the leaf item being considered for reuse
     * @param origDsDisabledTotals - the original item's DTs set
     * @param originalDsResultItem - the original item being replaced
     * @return boolean if the DTs match
     */
    private boolean checkDisabledTotalingForReuse(
        final Map<DataItem, Set<TotalingType>> leafDsDisabledTotals,
        final DataItem useItem,
        final Map<DataItem, Set<TotalingType>> origDsDisabledTotals,
        final DataItem originalDsResultItem)
    {
        final Set<TotalingType> origDisabledTotals = origDsDisabledTotals.get(originalDsResultItem);
        final boolean origEmpty = origDisabledTotals == null || origDisabledTotals.isEmpty();

        final Set<TotalingType> useDisabledTotals = leafDsDisabledTotals.get(useItem);
        final boolean useEmpty = useDisabledTotals == null || useDisabledTotals.isEmpty();

        boolean canUse = false;
        // A missing set and an empty set both mean fully totaled. Otherwise the two sets must be
        // equal: {A} against {A} passes, while {A} against nothing, or against {A, B}, fails.
        if (origEmpty && useEmpty)
        {
            /* both are fully totaled */
            canUse = true;
        }
        else
        {
            final boolean totalsMatch = origDisabledTotals != null && origDisabledTotals.equals(useDisabledTotals);
            if (totalsMatch)
            {
                /* both have the same disabled totals */
                canUse = true;
            }
        }

        return canUse;
    }

    private DataItem createReplacementAggrRef(
        final String diRsid,
        final String dirRsid,
        final Role role,
        final DataSelection leafDS,
        final DataItem leafDsResultItem,
        final DataItem leafDsLeafDataItem,
        final Function aggregationType,
        final ExpressionInterface expression)
        throws MetadataException,
        InvalidIDException
    {
        /*
         * create an aggregation DataItem keep the aggr step until last as step
         * measures[...] can count grouped values afterward the sum works.
         */
        final RootDataItem leafDsResultItemAggrLeaf = leafDS.newDataItem();

        /* set the name */
        leafDsResultItemAggrLeaf.setIntraModelID(diRsid);
        // Two items are built. The base item "DI..." holds the aggregation argument as its
        // expression, with aggregate usage and type. The reference carries the name used in the
        // rewritten expression and is the item that gets selected.
        leafDsResultItemAggrLeaf.setResultSetID(diRsid);

        leafDsResultItemAggrLeaf.setLabel(null);

        /*
         * require this item to be used as "aggregate with filter" so that RTSQE doesn't
         * change it to a calculation or copy that uses other items with the full
         * measure[u,v;x,y;...] predicate.
         */
        leafDsResultItemAggrLeaf.setExpression(expression);

        /*
         * the expression is forced to USAGE_AGGREGATE so this nested item will be
         * assumed to be USAGE_AGGREGATE to be valid hence it needs to know what's the
         * aggregation type otherwise RTSQE fails with, "Could not determine the
         * aggregation method used in the calculation.".
         */
        leafDsResultItemAggrLeaf.setUsage(DataItemActionType.USAGE_AGGREGATE);
        leafDsResultItemAggrLeaf.setAggregationTypeSupported(aggregationType, true);
        leafDsResultItemAggrLeaf.setAggregationType(aggregationType);

        // The base item is added only as a business item, not as a result item.
        leafDS.addBusinessItem(leafDsResultItemAggrLeaf);

        final DataItem leafDsResultItemAggrRef = leafDS.newDataItemReference(leafDsResultItemAggrLeaf);

        /* this is the caption now for this item */
        leafDsResultItemAggrRef.setIntraModelID(dirRsid);
        leafDsResultItemAggrRef.setResultSetID(dirRsid);

        leafDS.addBusinessItem(leafDsResultItemAggrRef);
        // Steps and sort are taken from the leaf, while disabled totals come from the selected
        // item.
        leafDS.addResultItem(leafDsResultItemAggrRef, role);
        /*
         * this one is the agg chart item, but NOT the one with the aggr step hence
         * USAGE_AGGREGATE not set.
         */

        /* transfer attributes like steps from LEAF to to new REF item */
        transferAttributes(leafDS, leafDsLeafDataItem, leafDsResultItemAggrRef);

        /* transfer disabled totals */
        transferDisabledTotals(leafDS, leafDsResultItem, leafDsResultItemAggrRef);

        return leafDsResultItemAggrRef;
    }

    private void transferDisabledTotals(final DataSelection ds, final DataItem from, final DataItem to)
            throws MetadataException
    {
        final Map<DataItem, Set<TotalingType>> fromDsDisabledTotals = DisabledTotalsBuilder.getDisabledTotalingByItem(ds, true);
        final Set<TotalingType> fromItemDisabledTotals = fromDsDisabledTotals.get(from);

        // When the source has no entry, the target's disabled totals are left as they are.
        // Otherwise they are cleared and refilled, so the target ends up with exactly the source's
        // set.
        if (fromItemDisabledTotals != null)
        {
            /* clear off any pre-existing */
            DisabledTotalsBuilder.clearTotaling(ds, null, to);

            /* register the new disabled totals */
            for (final TotalingType totalingType : fromItemDisabledTotals)
            {
                DisabledTotalsBuilder.disableTotaling(ds, totalingType, to);
            }
        }
    }

    /**
     * Get the disabled totals by item from a data selection with the TOTAL_NONE
     * entries removed, so that items without actual disabled totals compare as
     * empty.
     *
     * @param ds
     * @return
     */
    private Map<DataItem, Set<TotalingType>> getFilteredDisabledTotals(final DataSelection ds)
    {
        final Map<DataItem, Set<TotalingType>> origDsDisabledTotals = DisabledTotalsBuilder.getDisabledTotalingByItem(ds, true);

        /* drop TOTAL_NONE entries */
        final Collection<Set<TotalingType>> values = origDsDisabledTotals.values();
        for (final Set<TotalingType> dts : values)
        {
            if (dts != null)
            {
                // TOTAL_NONE is removed so that a set holding only TOTAL_NONE counts as empty and
                // matches an item with no entry. The removal is made in the sets of the map that
                // is returned.
                dts.removeAll(Collections.singleton(TotalingType.TOTAL_NONE));
            }
        }

        return origDsDisabledTotals;
    }

    private Map<ExpressionInterface, String> newItemAliasMap(
        final Map<String, Map<ExpressionInterface, String>> aliasMaps,
        final String resultSetID)
    {
        // Get or create. LinkedHashMap keeps insertion order, so iteration and debug output follow
        // processing order.
        Map<ExpressionInterface, String> aliasMap = aliasMaps.get(resultSetID);
        if (aliasMap == null)
        {
            aliasMap = new LinkedHashMap<>();
            aliasMaps.put(resultSetID, aliasMap);
        }
        return aliasMap;
    }

    private String toString(final SelectedItem si)
    {
        return "  role=" + si.getRole() + ", " + GenerationUtil.toString(si.getItem());
    }
}

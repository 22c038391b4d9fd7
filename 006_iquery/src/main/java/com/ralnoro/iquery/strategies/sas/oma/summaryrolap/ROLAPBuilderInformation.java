/*
 * Works out, from a DataSelection, the result set layout a ROLAP builder reads. The constructor
 * collects the result set IDs the query references and sorts the selected items into categories,
 * measures and unreferenced background items. It then numbers the result set columns and gives
 * each axis its category and measure columns. Two inner AxisInformation objects, for axis 0
 * (columns) and axis 1 (rows), hold each axis's IDs, indices, labels and total settings, and they
 * share the outer tuple counters and limits through updateTupleCount. The other outer methods
 * build total-type bit values over the ordered category list, where the first category owns the
 * highest bit, and find categories by their result item role.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.instructions.SubmitInstructionFactory;
import com.ralnoro.iquery.execution.util.ArrayUtils;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * Class that encapsulates information and operations that can be performed on a
 * DataSelection that is specific to the needs of the PROC SUMMARY ROLAP Builder
 * 
 * 
 */
public class ROLAPBuilderInformation {

    /**
     * Filled in initialise for every selected item that passes the usage check, background items
     * included. If a result set ID repeats, the later item's label overwrites the earlier one.
     */
    private final Map<String, String> _dataItemLabels = new HashMap<String, String>(); /*
                                                                                 * Key
                                                                                 * -
                                                                                 * Data
                                                                                 * Item
                                                                                 * -
                                                                                 * Unique
                                                                                 * Name
                                                                                 * .
                                                                                 */
    /*
     * Value - Data Item Label. Used to generate the ordered tuple element names
     * for SAS SUMMARY ROLAP format.
     */

    private final DataSelection _dataSelection;

    /**
     * A LinkedHashMap, so checkIsValid, getAxesIndices and toString always see axis 0 before axis
     * 1. initialise clears it and recreates both entries.
     */
    private final Map<Integer, AxisInformation> _axesInfo = new LinkedHashMap<Integer, AxisInformation>(); /*
                                                                                 * Key
                                                                                 * -
                                                                                 * 0
                                                                                 * for
                                                                                 * COLUMNS
                                                                                 * axis
                                                                                 * and
                                                                                 * 1
                                                                                 * for
                                                                                 * ROWS
                                                                                 * axis
                                                                                 */

    private final List<DataItem> _categoryItems = new ArrayList<DataItem>(); /*
                                                                                 * Stores
                                                                                 * all
                                                                                 * category
                                                                                 * items
                                                                                 * on
                                                                                 * the
                                                                                 * columns
                                                                                 * and
                                                                                 * the
                                                                                 * rows.
                                                                                 * We
                                                                                 * expect
                                                                                 * an
                                                                                 * ordered
                                                                                 * list
                                                                                 * as
                                                                                 * they
                                                                                 * will
                                                                                 * be
                                                                                 * output
                                                                                 * in
                                                                                 * a
                                                                                 * nested
                                                                                 * order.
                                                                                 */

    private final List<DataItem> _measureItems = new ArrayList<DataItem>(); /*
                                                                                 * Stores
                                                                                 * all
                                                                                 * measure
                                                                                 * items
                                                                                 * on
                                                                                 * the
                                                                                 * columns
                                                                                 * and
                                                                                 * the
                                                                                 * rows
                                                                                 */

    private int[] _tupleCounts = new int[] { 0, 0 };

    /**
     * Tuple limit loaded from ROLAPOptions after initialisation and read only by updateTupleCount,
     * which checks it against the sum of both axes' tuple counts.
     */
    private int _maxTupleCount;

    /**
     * Cell limit checked by updateTupleCount against the product of the two axis tuple counts; it
     * is a long so that a large limit fits.
     */
    private long _maxCellCount;

    /**
     * Categories whose result item role is HIDDEN or BACKGROUND, in category order. This list runs
     * in parallel with _hiddenCategoryIndicesList, which holds each one's 1-based result set
     * column.
     */
    final List<DataItem> _hiddenCategoryItemsList = new ArrayList<DataItem>();

    final List<Integer> _hiddenCategoryIndicesList = new ArrayList<Integer>();
    
    /**
     * Inactive items that nothing in the query references. They go into neither the category nor
     * the measure list and get no result set column.
     */
    final List<DataItem> _backgroundItemsList = new ArrayList<DataItem>();

    /**
     * Position k holds the item read from result set column k+1. It has one null entry for the
     * extra column that follows the categories, and no entry for dropped measures.
     */
    List<DataItem> _expectedResultSetItems = null;
    
    /**
     * May be null when the one-argument constructor is used; getReferencedRsids then skips the
     * leaf step.
     */
    private final Map<String, Map<ExpressionInterface, String>> _dataItemLeavesMap;

    /**
     * Read only by getReferencedRsids during initialise, which is why the constructor sets the
     * field before calling initialise.
     */
    private Map<String, Map<ExpressionInterface, String>> getDataItemLeavesMap() {
		return _dataItemLeavesMap;
	}
    
    /**
     * Inactive measures that something in the query still references. They stay at the end of
     * _measureItems but initialiseIndices gives them no result set column.
     */
    private final List<DataItem> _toBeDropped = new ArrayList<DataItem>();
	/**
	 * Hands back the internal list itself rather than an unmodifiable view like the other list
	 * getters, so callers share the same instance.
	 */
	public List<DataItem> getColumnsToBeDropped() {
		return _toBeDropped;
	}

    /** 
     * Construct a ROLAPBuilderInformation
     * 
     * @param dataSelection
     * @throws GenerationException
     */
    public ROLAPBuilderInformation(DataSelection dataSelection)
            throws GenerationException {
        // Passing null means no data item leaves are added to the referenced result set IDs.
        this(dataSelection, null);
    }

    /**
     * Constructs a ROLAPBuilderInformation
     * 
     * @param dataSelection
     * @param dataItemLeavesMap
     * @throws GenerationException
     */
    public ROLAPBuilderInformation(DataSelection dataSelection 
            ,Map<String, Map<ExpressionInterface, String>> dataItemLeavesMap) 
        throws GenerationException {
    	// Must be set before initialise runs, because getReferencedRsids reads this map while
    	// classifying the selected items.
    	this._dataItemLeavesMap = dataItemLeavesMap;
        try {
        	this._dataSelection = dataSelection;

            // Sorts the items and assigns result set columns. checkIsValid depends on the axis
            // information this step fills in, so the order matters.
            initialise();

            checkIsValid();
        }

        catch (MetadataException e) {
            // Metadata and execution failures from setup are both wrapped in a GenerationException
            // with the same message key, so callers only handle one exception type.
            MessageFormatter formatter = IQDataServicesResourceBundle
                    .getMessageFormatter("ROLAPBuilderInformation.RolapBuilderInformation.unableToConstruct.txt"); //$NON-NLS-1$
            throw new GenerationException(formatter, e);
        }

        catch (ExecutionException e) {
            MessageFormatter formatter = IQDataServicesResourceBundle
                    .getMessageFormatter("ROLAPBuilderInformation.RolapBuilderInformation.unableToConstruct.txt"); //$NON-NLS-1$
            throw new GenerationException(formatter, e);
        }
        // The limits are used only by updateTupleCount, which callers reach after construction, so
        // loading them after validation is enough.
        ROLAPOptions rolapOptions = new ROLAPOptions();
        this._maxTupleCount = rolapOptions.getMaxTupleCount();
        this._maxCellCount = rolapOptions.getMaxCellCount();
    }

    /**
     * Both axes always exist in _axesInfo, so construction fails unless the columns axis and the
     * rows axis each have at least one category or measure.
     */
    private void checkIsValid() throws ExecutionException {
        for (Map.Entry<Integer, AxisInformation> entry : _axesInfo.entrySet()) {
            AxisInformation axisInfo = entry.getValue();
            // For example, a selection with categories only on rows and nothing on columns fails
            // here for key 0. The axis key is passed to the message.
            if (axisInfo.getCategoryCount() + axisInfo.getMeasureCount() == 0) {
                throw new ExecutionException(IQDataServicesResourceBundle
                        .getMessageFormatter(
                                "ROLAPBuilderInformation.checkIsValid.noMeasures.fmt.txt",
                                entry.getKey())); //$NON-NLS-1$
            }
        }
    }

    /**
     * Returns a new list of the keys, which is always [0, 1] after initialise. Callers may change
     * it without affecting this object.
     */
    public List<Integer> getAxesIndices() {
        return new ArrayList<Integer>(_axesInfo.keySet());
    }

    private void initialise() throws MetadataException, ExecutionException {

        // Clearing first means calling this again rebuilds the axes rather than adding to them.
        _axesInfo.clear();
        _axesInfo.put(0, new AxisInformation(0)); // Axis 0 == COLUMN
        _axesInfo.put(1, new AxisInformation(1)); // Axis 1 == ROW

        // An inactive item is kept only if its result set ID is on this list; otherwise it becomes
        // a background item.
        List<String> referencedRsids = getReferencedRsids();
        List<DataItem> trailingMeasures = new ArrayList<DataItem>();

        // The iteration follows the selection's order, and that order fixes the category order and
        // therefore the result set column numbering.
        List<SelectedItem> selectedItems = _dataSelection.getSelectedItems();
        for (Iterator<SelectedItem> selectedItemsIt = selectedItems.iterator(); selectedItemsIt
                .hasNext();) {
            SelectedItem selectedItem = selectedItemsIt.next();
            DataItem item = selectedItem.getItem();
            DataItemActionType usage = item.getUsage();
            Role itemRole = selectedItem.getRole();
            String rsid = item.getResultSetID();

            // An item counts as inactive when its role is BACKGROUND or when the data selection
            // reports its role as inactive.
            boolean isInactive = itemRole == Role.BACKGROUND
                    || Role.isInactiveRole(_dataSelection, itemRole);
            boolean isMeasure = usage.equals(DataItemActionType.USAGE_AGGREGATE);
            boolean isCategory = usage.equals(DataItemActionType.USAGE_CATEGORY);
            boolean isReferenced = referencedRsids.contains(rsid);
            
            /*
             * If referenced then treat as a hidden item and keep in the same
             * order.
             */
            if (isInactive && !isReferenced) {
            	// Unreferenced inactive items skip the usage check entirely, so an inactive item
            	// with an unsupported usage is not rejected.
            	_backgroundItemsList.add(item);
            } else if (isMeasure) {
                // Referenced inactive measures are held back and appended after every active
                // measure, so the active measures take the first measure columns.
                if (isInactive) { // hidden measures should be last, see
                    // check 'referencedRsids' above as well
                    trailingMeasures.add(item);
                } else {
                    _measureItems.add(item);
                }
            } else if (isCategory) {
                // Categories are kept whether or not they are inactive. initialiseIndices later
                // places a hidden one by its result item role.
                _categoryItems.add(item);

            } else {
                // Any usage other than aggregate or category stops construction, and the usage
                // value is passed to the message.
                throw new ExecutionException(IQDataServicesResourceBundle
                        .getMessageFormatter("ROLAPBuilderInformation.initialise.wrongUsage.fmt.txt"
                                , usage)); //$NON-NLS-1$
            }
            // Reached for both background and kept items, so getDataItemLabel also answers for
            // background items.
            _dataItemLabels.put(item.getResultSetID(), item.getLabel());
        }
        // Trailing measures are added both here and to the drop list. getMeasureCount therefore
        // includes them, but no axis and no result set column does.
        _measureItems.addAll(trailingMeasures);
        _toBeDropped.addAll(trailingMeasures);
        // Must run after both lists are final, because it numbers result set columns from their
        // order.
        initialiseIndices();
    }

    private void initialiseIndices() throws MetadataException, ExecutionException {

        // Built per axis and handed to the AxisInformation objects at the end. The index maps let
        // getCategoryIndex find a category's column by result set ID.
        List<DataItem> columnCategoryItemsList = new ArrayList<DataItem>();
        List<Integer> columnCategoryIndicesList = new ArrayList<Integer>();
        
        Map<String, Integer> columnCategoryIndexMap = new HashMap<String, Integer>();

        List<DataItem> rowCategoryItemsList = new ArrayList<DataItem>();
        List<Integer> rowCategoryIndicesList = new ArrayList<Integer>();
        
        Map<String, Integer> rowCategoryIndexMap = new HashMap<String, Integer>();

        List<DataItem> columnMeasureItemsList = new ArrayList<DataItem>();
        List<Integer> columnMeasureIndicesList = new ArrayList<Integer>();

        List<DataItem> rowMeasureItemsList = new ArrayList<DataItem>();
        List<Integer> rowMeasureIndicesList = new ArrayList<Integer>();

        _expectedResultSetItems = new ArrayList<DataItem>(); 

        // Columns count from 1. For example, categories A (COLUMN), H (HIDDEN), B (ROW) and
        // measures M (COLUMN), D (dropped), N (ROW) give A=1, H=2, B=3, an extra column 4, M=5 and
        // N=6, with D skipped.
        int expectedResultSetColumn = 1;

        for (Iterator<DataItem> categoryItemsIt = _categoryItems.iterator(); categoryItemsIt
                .hasNext();) {
            DataItem item = categoryItemsIt.next();
            // Placement uses the result item role that the data selection reports for the item,
            // not the role on the SelectedItem used in initialise.
            Role itemRole = _dataSelection.getResultItemRole(item);

            if (itemRole == Role.COLUMN) {
                columnCategoryItemsList.add(item);
                // If a result set ID repeats on an axis, the map keeps the column of its last
                // occurrence, while the lists keep every occurrence.
                columnCategoryIndicesList.add(expectedResultSetColumn);
                // there could be duplicate category items
                columnCategoryIndexMap
                        .put(item.getResultSetID(), expectedResultSetColumn);

            } else if (itemRole == Role.ROW) {
                rowCategoryItemsList.add(item);
                rowCategoryIndicesList.add(expectedResultSetColumn);
                // there could be duplicate category items
                rowCategoryIndexMap
                        .put(item.getResultSetID(), expectedResultSetColumn);
            } else if (itemRole == Role.HIDDEN || itemRole == Role.BACKGROUND) {
                // Hidden categories still take a result set column, so later columns are not
                // shifted, but they are placed on neither axis.
                _hiddenCategoryItemsList.add(item);
                _hiddenCategoryIndicesList.add(expectedResultSetColumn);
            } else {
                // Any other role, including null, stops construction with the role passed to the
                // message.
                throw new ExecutionException(IQDataServicesResourceBundle
                        .getMessageFormatter("ROLAPBuilderInformation.initialiseIndices.unsupportedCategoryRole.fmt.txt"
                                , itemRole)); //$NON-NLS-1$
            }
            expectedResultSetColumn++;
            _expectedResultSetItems.add(item);
        }

        // One extra result set column that has no data item
        expectedResultSetColumn++;
        // The column right after the last category carries no data item. A null placeholder keeps
        // each list position equal to its column number minus one, which getMeasureIds relies on.
        _expectedResultSetItems.add(null);

        for (DataItem item : _measureItems) {
              // Dropped measures are skipped before the counter advances, so the measures after
              // them take consecutive columns.
              boolean toBeDropped = _toBeDropped.contains(item);
              if (!toBeDropped) {
                   // As with categories, the axis comes from the result item role, not the
                   // selected item's role.
                   Role itemRole = _dataSelection.getResultItemRole(item);

                   if (itemRole == Role.COLUMN) {
                        columnMeasureItemsList.add(item);
                        columnMeasureIndicesList.add(expectedResultSetColumn);
                   } else if (itemRole == Role.ROW) {
                        rowMeasureItemsList.add(item);
                        rowMeasureIndicesList.add(expectedResultSetColumn);
                   } else if (itemRole == Role.HIDDEN
                                       || itemRole == Role.BACKGROUND) {
                        // Do nothing: intentional
                   } else {
                        // Unsupported measure roles stop construction just as unsupported category
                        // roles do.
                        throw new ExecutionException(IQDataServicesResourceBundle
                                   .getMessageFormatter("ROLAPBuilderInformation.initialiseIndices.unsupportedMeasureRole.fmt.txt"
                                                , itemRole)); //$NON-NLS-1$
                   }
                   // HIDDEN or BACKGROUND measures still consume a column and a list slot, even
                   // though neither axis lists them.
                   expectedResultSetColumn++;
                   _expectedResultSetItems.add(item);
              } // not in drop list
         }

        // These are done in order to be able to determine the categories on the
        // opposite axis
        _axesInfo.get(0).setCategoryItems(columnCategoryItemsList,
                columnCategoryIndicesList, columnCategoryIndexMap);
        // Each axis gets only its own categories and measures; categories on the other axis are
        // found later through getCategoriesOnAxis.
        _axesInfo.get(0).setMeasureItems(columnMeasureItemsList,
                columnMeasureIndicesList);

        _axesInfo.get(1).setCategoryItems(rowCategoryItemsList,
                rowCategoryIndicesList,rowCategoryIndexMap);
        _axesInfo.get(1).setMeasureItems(rowMeasureItemsList,
                rowMeasureIndicesList);
    }

    /**
     * Read-only view, parallel to getHiddenCategoryIndices: entry k of each describes the same
     * hidden category.
     */
    protected List<DataItem> getHiddenCategoryItems() {
        return Collections.unmodifiableList(_hiddenCategoryItemsList);
    }
    
    /**
     * Holds the 1-based result set column of each hidden category, in category order.
     */
    protected List<Integer> getHiddenCategoryIndices() {
        return Collections.unmodifiableList(_hiddenCategoryIndicesList);
    }

    /**
     * Returns null for any index other than 0 or 1.
     */
    public AxisInformation getAxisInformation(int axisIndex) {
        return _axesInfo.get(axisIndex);
    }

    /**
     * Any role other than COLUMN, including null, HIDDEN and BACKGROUND, maps to the rows axis.
     */
    public AxisInformation getAxisInformation(Role axisRole) {

        return getAxisInformation(Role.COLUMN.equals(axisRole) ? 0 : 1);
    }

    /**
     * Counts every category, hidden ones included, so it can be larger than the sum of the two
     * axes' category counts.
     */
    public int getCategoryCount() {
        return _categoryItems.size();
    }

    /**
     * Includes dropped trailing measures. getMeasureIds, by contrast, returns only measures placed
     * on an axis.
     */
    public int getMeasureCount() {
        return _measureItems.size();
    }

    /**
     * Takes the axis measure columns (columns axis first, then rows) and maps each back to its
     * item. In the initialiseIndices example, indices [5, 6] become positions 4 and 5, which give
     * M then N.
     */
    public String[] getMeasureIds() {
        List<DataItem> returnedItems = new ArrayList<DataItem>();

        int indices[] = this.getMeasureIndices();

        for (int i = 0; i < indices.length; i++) {
            int j = indices[i] - 1; // convert to zero-based

            DataItem item = _expectedResultSetItems.get(j);
            returnedItems.add(item);
        }

        String[] measureIds = new String[returnedItems.size()];
        for (int j = 0; j < returnedItems.size(); j++) {
            DataItem item = returnedItems.get(j);
            measureIds[j] = item.getResultSetID();
        }
        return measureIds;
    }

    /**
     * Returns every category's result set ID in column order, hidden categories included, unlike
     * the per-axis getCategoryIds.
     */
    public String[] getCategoryIds() {

        String[] categoryIds = new String[_categoryItems.size()];

        int i = 0;

        for (Iterator<DataItem> categoryItemsIt = _categoryItems.iterator(); categoryItemsIt
                .hasNext();) {
            DataItem item = categoryItemsIt.next();
            categoryIds[i++] = item.getResultSetID();
        }

        return categoryIds;

    }

    public DataSelection getDataSelection() {

        return _dataSelection;

    }

    /**
     * Column-axis measure indices come first, followed by row-axis indices; getMeasureIds keeps
     * that order.
     */
    public int[] getMeasureIndices() {

        return ArrayUtils.concatenate(
                (_axesInfo.get(Integer.valueOf(0))).getMeasureIndices(),
                (_axesInfo.get(Integer.valueOf(1))).getMeasureIndices());
    }

    /**
     * Method to retrieve a dataitem label given its result set id
     * 
     * @param resultSetId -
     *            result set id of the data item
     * @return The Label of the Data Item
     */
    public String getDataItemLabel(String resultSetId) {

        // Returns null for an ID that was never recorded.
        return _dataItemLabels.get(resultSetId);
    }

    /**
     * Prints the columns axis and then the rows axis, followed by a closing parenthesis.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(_axesInfo.get(Integer.valueOf(0)));
        sb.append("\n");
        sb.append(_axesInfo.get(Integer.valueOf(1)));
        sb.append("\n" + ")"); //$NON-NLS-1$ //$NON-NLS-2$
        return sb.toString();

    }

    /**
     * Inner class that represents the the information we need to know about a
     * given axis of a DataSelection
     */
    public class AxisInformation {
        /**
         * Header text that getAxisHeaders puts in the slot where this axis's measure values go.
         */
        private static final String MEASURES_HEADER_NAME = "Measure";

        /**
         * Fixed at construction to 0 or 1, the same key the outer map uses. It selects the tuple
         * counter and, through getAxisRole, the role used for totals.
         */
        private int _axisIndex;

        private List<DataItem> _categoryItems = new ArrayList<DataItem>();

        /**
         * Runs parallel to _categoryIds: entry k is the 1-based result set column of the k-th
         * category on this axis. It stays null until setCategoryItems runs.
         */
        private int[] _categoryIndices;

        private String[] _categoryIds;

        /**
         * Maps result set ID to column for getCategoryIndex. It is null until setCategoryItems
         * runs.
         */
        private Map<String, Integer> _categoryIndexMap = null;
        
        private List<DataItem> _measureItems = new ArrayList<DataItem>();

        /**
         * 1-based result set columns of this axis's measures, parallel to _measureIds and
         * _measureLabels.
         */
        private int[] _measureIndices;

        private String[] _measureIds;

        private String[] _measureLabels;

        /**
         * These three name lists are filled only by callers through the add methods; nothing else
         * in this class writes to them.
         */
        private final List<String> _dimensionsNames = new ArrayList<String>();

        private final List<String> _hierarchiesNames = new ArrayList<String>();

        private final List<String> _uniqueLevelNames = new ArrayList<String>();
        
        public AxisInformation(int axisIndex) {
            this._axisIndex = axisIndex;
        }

        /**
         * Also looks up the total type for this axis's role in the data selection, so printing
         * depends on the current selection state.
         */
        public String toString() {
            StringBuffer sb = new StringBuffer();

            sb.append("\naxisIndex="); //$NON-NLS-1$
            sb.append(_axisIndex);

            sb.append("\ncategoryIds="); //$NON-NLS-1$
            sb.append(Arrays.toString(_categoryIds));

            sb.append("\ncategoryIndices="); //$NON-NLS-1$
            sb.append(Arrays.toString(_categoryIndices));

            sb.append("\nmeasureIds="); //$NON-NLS-1$
            sb.append(Arrays.toString(_measureIds));

            sb.append("\nmeasureIndices="); //$NON-NLS-1$
            sb.append(Arrays.toString(_measureIndices));

            sb.append("\ndimensionNames="); //$NON-NLS-1$
            sb.append(String.valueOf(_dimensionsNames));

            sb.append("\nhierarchyNames="); //$NON-NLS-1$
            sb.append(String.valueOf(_hierarchiesNames));

            sb.append("\nuniqueLevelNames="); //$NON-NLS-1$
            sb.append(String.valueOf(_uniqueLevelNames));

            sb.append("\ntotalsType="); //$NON-NLS-1$
            sb.append(getTotalType(getDataSelection()));

            sb.append("\n" + ")");

            return sb.toString();
        }

        /**
         * Stores the caller's list as given and derives the ID array from it in the same order.
         * The indices list must be the same length and order as the items list.
         */
        public void setCategoryItems(List<DataItem> categoryItemsList,
                List<Integer> categoryIndicesList,
                Map<String, Integer> categoryIndexMap) {
            this._categoryItems = categoryItemsList;
            _categoryIndices = ArrayUtils.makeIntArray(categoryIndicesList);
            List<String> categoryIdsList = new ArrayList<String>();

            for (Iterator<DataItem> categoryItemIt = _categoryItems.iterator(); categoryItemIt
                    .hasNext();) {
                DataItem item = categoryItemIt.next();
                categoryIdsList.add(item.getResultSetID());
            }

            _categoryIds = categoryIdsList
                    .toArray(new String[0]);

            this._categoryIndexMap = categoryIndexMap;

        }

        /**
         * Derives labels and IDs in item order, so index k of the labels, IDs and indices arrays
         * all describe the same measure.
         */
        public void setMeasureItems(List<DataItem> measureItemsList,
                List<Integer> measureIndicesList) {
            this._measureItems = measureItemsList;
            this._measureIndices = ArrayUtils.makeIntArray(measureIndicesList);
            List<String> measureLabelsList = new ArrayList<String>();
            List<String> measureIdsList = new ArrayList<String>();

            for (Iterator<DataItem> measureItemIt = _measureItems.iterator(); measureItemIt
                    .hasNext();) {

                DataItem item = measureItemIt.next();
                measureLabelsList.add(item.getLabel());
                measureIdsList.add(item.getResultSetID());
            }

            _measureLabels = measureLabelsList
                    .toArray(new String[0]);
            _measureIds = measureIdsList
                    .toArray(new String[0]);

        }

        public int getAxisIndex() {
            return this._axisIndex;
        }

        /**
         * Read-only view of the list passed to setMeasureItems.
         */
        public List<DataItem> getMeasureDataItems() {
            return Collections.unmodifiableList(_measureItems);
        }

        public List<DataItem> getCategoryDataItems() {
            return Collections.unmodifiableList(_categoryItems);
        }

        /**
         * Returns the internal array, not a copy, so a caller that writes to it changes this
         * axis's data.
         */
        public int[] getMeasureIndices() {

            // we store the index (an int) of each measure_column
            return _measureIndices;
        }

        public String[] getMeasureIds() {

            // we store the measure name (a String) of each measure_column
            return _measureIds;
        }

        /**
         * Returns the internal array; entry k is the result set column of the k-th category on
         * this axis.
         */
        public int[] getCategoryIndices() {

            // we store the index of the category_column (int) of each column
            return _categoryIndices;
        }
        
        /**
         * The item must be a category on this axis, because the lookup goes through its result set
         * ID and unboxes the result to an int. For a repeated ID it returns the last column
         * recorded.
         */
        public int getCategoryIndex(DataItem di) {
        	Integer index = _categoryIndexMap.get(di.getResultSetID());
        	return index;
        }

        public String[] getCategoryIds() {

            // we store the result set id (a String) of each category_column
            return _categoryIds;
        }

        /**
         * Counts only this axis's categories, not hidden ones.
         */
        public int getCategoryCount() {

            return getCategoryDataItems().size();

        }

        public int getMeasureCount() {

            return getMeasureDataItems().size();
        }

        public String[] getMeasureLabels() {
            return _measureLabels;
        }

        /**
         * True for any total type this axis has other than TOTAL_NONE.
         */
        public boolean hasTotals() {
            return !axisHasTotalType(_dataSelection, BusinessQuery.TOTAL_NONE);
        }

        /**
         * An ALLTOTAL setting also counts as having subtotals.
         */
        public boolean hasSubTotals() {
            return (axisHasTotalType(_dataSelection, BusinessQuery.SUBTOTAL))
                    || (hasAllTotals());
        }

        /**
         * GRANDTOTAL, AXISTOTAL and ALLTOTAL all count as grand totals.
         */
        public boolean hasGrandTotals() {
            return (axisHasTotalType(_dataSelection, BusinessQuery.GRANDTOTAL))
                    || (axisHasTotalType(_dataSelection,
                            BusinessQuery.AXISTOTAL)) || (hasAllTotals());
        }

        public boolean hasAllTotals() {
            return axisHasTotalType(_dataSelection, BusinessQuery.ALLTOTAL);
        }

        /**
         * Compares the total type the data selection reports for this axis's role with the
         * requested one.
         */
        private boolean axisHasTotalType(DataSelection dataSelection, String totalType) {
            return (getTotalType(dataSelection).equals(totalType));
        }

        public void addDimensionName(String name) {
            _dimensionsNames.add(name);
        }

        public void addHierarchyName(String name) {
            _hierarchiesNames.add(name);
        }

        public void addUniqueLevelName(String name) {
            _uniqueLevelNames.add(name);
        }

        /**
         * Each of these name getters returns a new array built from the list at call time.
         */
        public String[] getDimensionsNames() {
            return _dimensionsNames.toArray(new String[0]);
        }

        public String[] getHierarchiesNames() {
            return _hierarchiesNames.toArray(new String[0]);
        }

        public String[] getUniqueLevelNames() {
            return _uniqueLevelNames.toArray(new String[0]);
        }

        /**
         * Maps a tuple element position to a result set ID. With no measure slot (-1), positions
         * past the categories index into the measure IDs. With a slot, the slot position and
         * positions above the category count throw, and positions above the slot step back by one.
         * For example, with 2 categories and the slot at 1: 0 gives category 0, 1 throws, 2 gives
         * category 1, 3 throws.
         */
        public String getElementId(int i) throws ExecutionException {
            int catCount = getCategoryCount();
            // The slot is where the first aggregate sits among the selected items with this axis's
            // role in the data selection.
            int measureInsertionIndex = getMeasureInsertionIndex(_axisIndex);
            if (measureInsertionIndex == -1) {
                if (i < catCount) {
                    return getCategoryIds()[i];
                } else {
                    return getMeasureIds()[i - catCount];
                }
            } else {
                if (i < measureInsertionIndex) {
                    return getCategoryIds()[i];
                } else if (i > catCount || i == measureInsertionIndex) {
                    throw new IllegalArgumentException();
                } else {
                    return getCategoryIds()[i - 1];
                }
            }
        }

        /**
         * True only at the slot position getElementId rejects, so callers should check this first.
         */
        public boolean isElementIndexMeasure(int i) throws ExecutionException {
            return i == getMeasureInsertionIndex(_axisIndex);
        }

        /**
         * Returns the category labels and the measure header name for this
         * axis
         * 
         * @return the axis headers
         * @throws ExecutionException
         */
        public String[] getAxisHeaders() throws ExecutionException {

        
         // The result has one entry per category, plus one more when the axis has measures.
         List<DataItem> categoryItems = getCategoryDataItems();

            int elementCount = categoryItems.size();
            /*
             * increment length of array by one in the case of a mixed stored
             * measure axis
             */
            int measureCount = getMeasureIds().length;
            // The extra entry is for the measure header; an axis without measures gets category
            // labels only.
            if (measureCount > 0) {
                elementCount += 1;
            }

            String[] axisHeaders = new String[elementCount];
            // The header slot is the position of the first aggregate among this axis's selected
            // items. A value of -1 matches no position, so no header is inserted.
            int measureInsertionIndex = getROLAPBuilderInformation()
                    .getMeasureInsertionIndex(getAxisIndex());

            Iterator<DataItem> categoryItemsIt = categoryItems.iterator();
            for (int i = 0; i < elementCount; i++) {
                // For example, categories A and B with the slot at 1 give [A, Measure, B]. The
                // iterator is not advanced at the slot, so B moves up one place.
                if (i == measureInsertionIndex) { // placeholder for where
                    // the measure values go
                    axisHeaders[i] = MEASURES_HEADER_NAME;
                } else {
                    // Only advance the iterator when we really need a
                    // new one
                    if (categoryItemsIt.hasNext()) {
                        DataItem item = categoryItemsIt.next();
                        axisHeaders[i] = item.getLabel();
                    }
                }
            }
            return axisHeaders;

        }

        /**
         * Gives callers the enclosing object whose fields this axis reads and writes, such as the
         * data selection and the tuple counters.
         */
        public ROLAPBuilderInformation getROLAPBuilderInformation() {
            return ROLAPBuilderInformation.this;

        }

        public String getGrandTotalLabel() {
            return getTotalLabel(_dataSelection, BusinessQuery.GRANDTOTAL);
        }

        public String getSubTotalLabel() {
            return getTotalLabel(_dataSelection, BusinessQuery.SUBTOTAL);
        }

        /**
         * The label comes from the data selection for this axis's role and the requested total
         * type.
         */
        private String getTotalLabel(DataSelection dataSelection, String typeOfTotal) {
            Role currentAxisRole = getAxisRole();
            return dataSelection.getTotalLabel(currentAxisRole, typeOfTotal);
        }

        /**
         * Totals are keyed by the same role as the axis itself.
         */
        public Role getTotalsRole() {
            return getAxisRole();
        }

        private String getTotalType(DataSelection dataSelection) {
            Role currentAxisRole = getTotalsRole();
            return dataSelection.getTotalType(currentAxisRole);
        }

        /**
         * Returns null for an axis index other than 0 or 1, and the total lookups pass that null
         * on.
         */
        public Role getAxisRole() {
            if (_axisIndex == 0) {
                return Role.COLUMN;
            } else if (_axisIndex == 1) {
                return Role.ROW;
            } else {
                return null;
            }
        }

        /**
         * Both AxisInformation objects share the outer _tupleCounts array, so each check sees the
         * running total of both axes.
         */
        public void updateTupleCount(int newTuples) throws MaxTuplesExceededException, MaxCellsExceededException {
            // The count is increased before the checks, so it stays increased even when one of the
            // exceptions below is thrown.
            _tupleCounts[_axisIndex] += newTuples;
            // The tuple limit applies to the sum. For example, 150 column tuples plus 60 row
            // tuples exceed a limit of 200.
            if ((_tupleCounts[0] + _tupleCounts[1]) > _maxTupleCount)
                throw new MaxTuplesExceededException(IQDataServicesResourceBundle
                        .getMessageFormatter("ProcSummaryROLAPBuilder.buildAxisTupleElementNames.tooManyTuples.fmt.txt",
                                        Integer.valueOf(_maxTupleCount)));
            // The product is computed as a long so that counts such as 100000 by 100000 do not
            // overflow int before the comparison.
            if (((long)_tupleCounts[0]) * _tupleCounts[1] > _maxCellCount)
                throw new MaxCellsExceededException(IQDataServicesResourceBundle
                        .getMessageFormatter("ProcSummaryROLAPBuilder.buildAxisTupleElementNames.tooManyCells.fmt.txt",
                                        Long.valueOf(_maxCellCount)));
        }
    }

    /**
     * Includes dropped trailing measures, which come after all active measures.
     */
    public List<DataItem> getMeasureItems() {
        return Collections.unmodifiableList(_measureItems);
    }

    public List<DataItem> getCategoryItems() {
        return Collections.unmodifiableList(_categoryItems);
    }

    /**
     * Takes one category DataItem and returns the corresponding
     * TotalType value
     * 
     * @param category -
     *            DataItem
     * @return type - TotalType value
     * @throws GenerationException
     */
    public int getTotalTypeValueForCategory(DataItem category) throws GenerationException {
          
          // The first category owns the highest bit. With 3 categories, index 0 gives 1 << 2 = 4,
          // index 1 gives 2 and index 2 gives 1.
          int numberOfCategories = this._categoryItems.size();
          int index = this._categoryItems.indexOf(category);
          // An item not in the category list (compared with equals) has index -1 and causes a
          // GenerationException. A repeated item uses its first position.
          if (index == -1)
          {
            MessageFormatter formatter = IQDataServicesResourceBundle
            .getMessageFormatter("ROLAPBuilderInformation.getTotalTypeValueForCategory.NoCategory.txt");
            throw new GenerationException(formatter);   
          }
          int type = 1 << (numberOfCategories - 1 - index);
          
          
          return type;

    }

    /**
     * This method will count the number of Categories and determine
     * the highest TotalType Value
     * 
     * @return type - Max TotalType value
     */
    public int getTotalTypeValueMax() {
          int numberOfCategories = this._categoryItems.size();
          // Sets one bit per category: 3 categories give 7, and no categories give 0.
          int type = (1 << numberOfCategories) - 1;
          
          return type;

    }

    /**
     * Constructs a typeValue from the values passed in which specifiy which
     * categories should be summarized. These summarized categories are contained
     * within the columnIndices array.
     */
    public static int calculateTypeValue(int[] columnIndices, int classCount) {
        // Expects 1-based column positions. Position p sets bit classCount - p, so with classCount
        // 3, positions {1, 3} set bits 2 and 0, giving 5, the same bits
        // getTotalTypeValueForCategory gives for indices 0 and 2.
        int type = 0;
        // Go through the column indices and set their bits in 'type'.
        for (int i = 0; i < columnIndices.length; i++) {
           int invColIdx = classCount - columnIndices[i];
           int bits = 1 << invColIdx;
           // OR-ing means a repeated position sets its bit only once.
           type |= bits;
        }
        return type;
     }

    /**
     * Creates a list of TotalTypeValues for the current category
     * @param item
     * @return A list of TotalTypeValues which include the Retrieve Item within a
     *         Summarize Function
     */
    public List<Integer> getTotalTypesForCategory(DataItem item) {
        // Every total type in 0..max whose bit for this category is set, in ascending order.
        int typeMask = this.calculateTotalTypeMask(item);
        List<Integer> includeTypeList = this.generateIncludeExcludeList(typeMask, true);
        return includeTypeList;
     }

    /**
     * Creates a list of TotalTypeValues for the current category
     * @param item
     * @return A list of TotalTypeValues which exclude the Retrieve Item from a
     *         Summarize Function
     */
    public List<Integer> getExcludedTotalTypesForCategory(DataItem item) {
        // Every total type in 0..max whose bit for this category is clear; together with the
        // include list this covers the whole range.
        int typeMask = this.calculateTotalTypeMask(item);
        List<Integer> excludeTypeList = this.generateIncludeExcludeList(typeMask, false);
        return excludeTypeList;
     }

    /**
     * Calculates the mask for the category in question that will identify which
     * TotalTypeValues include the category
     * @param category
     * @return totalTypeMask
     */
    public int calculateTotalTypeMask(DataItem category) {
        // Gives the same bit as getTotalTypeValueForCategory but without the not-found check. An
        // absent item has indexOf -1, so the mask becomes 1 << categoryCount, which is above the
        // highest total type and matches no value.
        int categoryCount = this.getCategoryCount();
        int totalTypeMask = 1;
        List<DataItem> categoryList = getCategoryItems();
        int index = (categoryCount - categoryList.indexOf(category));
        totalTypeMask = totalTypeMask << (index - 1);

        return totalTypeMask;
     }

    /**
     * Returns the max TotalTypeValue that is valid for the current categories
     * @return
     */
    public int getMaxTotalTypes() {
        int categoryCount = this.getCategoryCount();
        int maxTotalTypes = -1;
        // The unsigned shift leaves categoryCount low bits set: 3 categories give 7. With 0
        // categories the shift distance is 32, which Java reduces to 0, so the result stays -1 and
        // the list loop in generateIncludeExcludeList does not run.
        maxTotalTypes = maxTotalTypes >>> (32 - categoryCount);
        return (maxTotalTypes);
     }

    /**
     * Returns a list of valid TotalTypeValues for the current categories. This
     * generates either an inclusive or exclusive list.
     * @param totalTypeMask (mask which identifies the includes categories)
     * @param includeList (flag which indicates whether the list is an include or
     *            exclude list)
     * @return
     */
    protected List<Integer> generateIncludeExcludeList(int totalTypeMask, boolean includeList) {
        // Walks every total type from 0 to the maximum and keeps those whose masked bit matches
        // the requested list kind. For example, with 2 categories and mask 2, the include list is
        // [2, 3] and the exclude list is [0, 1].
        int maxTotalTypes = this.getMaxTotalTypes();
        List<Integer> list = new ArrayList<Integer>();
        boolean excluded = !includeList;
        boolean inTotal = false;

        for (int i = 0; i <= maxTotalTypes; i++) {
           inTotal  = false;
           if ((i & totalTypeMask) > 0) {
              inTotal = true;
           }
           // This condition is true exactly when inTotal differs from excluded.
           if ((inTotal && !excluded) || (!inTotal && excluded)) {
              list.add(Integer.valueOf(i));
           }

        }
        return list;
     }    
    
    /**
     * Gets a Category Reference from a valid Tuple Element name
     * @param tupleElementString
     * @param categoriesOnTheSameAxis
     * @return String value of the Category Reference
     * @throws GenerationException
     */
    public String getCategoryFromTupleElement(String tupleElementString, 
          List <DataItem> categoriesOnTheSameAxis) throws GenerationException{
       
       // The ID is read from offset 3 up to the first ']', so the string must contain a ']' after
       // offset 3. For example, "xyzC1][North]" gives the ID "C1".
       String diUnicName = tupleElementString.substring(3, tupleElementString.indexOf("]"));
    
       String value = null;
      
       // Only the given categories are matched. The first one whose result set ID equals the
       // parsed ID wins, and the value is read only then.
       for (Iterator<DataItem> iter = categoriesOnTheSameAxis.iterator(); iter.hasNext();)
       {
             DataItem category = iter.next();

             if (diUnicName.equals(category.getResultSetID()))
             {
                   // The value is the text between the last '[' and the last ']', so
                   // "xyzC1][North]" gives "North".
                   value = tupleElementString.substring(tupleElementString.lastIndexOf("[") + 1, tupleElementString.lastIndexOf("]"));
                   break;
             }      
       }
       // Throws when the parsed ID matches none of the given categories.
       if (value == null)
       {
             MessageFormatter formatter = IQDataServicesResourceBundle
             .getMessageFormatter("AggregatedFilterStep.generateCategoryEqualValue.NoCategoryValue.txt");
             throw new GenerationException(formatter);
       }
    
       return value;
    }
    
    /**
     * Gets a partial Category Hierarchy by looking up items which have the same role and are listed
     * before the current category. It will include the current category at the end of the list.
     */
    public List<DataItem> getPartialCategoryHierarchyAbove(DataItem category) throws GenerationException
    {
       // Throws when the category is not in the full category list; otherwise its position limits
       // the search to earlier categories.
       int categoryIndex = _categoryItems.indexOf(category);
       if (categoryIndex == -1)
       {
         MessageFormatter formatter = IQDataServicesResourceBundle
         .getMessageFormatter("ROLAPBuilderInformation.getPartialCategoryHierarchy.NoCategory.txt");
         throw new GenerationException(formatter);  
       }
       List<DataItem> listOfCategoryHierarchy = new ArrayList<DataItem>();
       try {
          // Roles are compared by identity with the category's own result item role, so only
          // earlier categories reported with the same role are kept. For example, A (ROW), B
          // (COLUMN), C (ROW) gives [A, C] for C.
          Role categoryRole = _dataSelection.getResultItemRole(category);
                
          // Go through the preceding category items and add only those which have the same role
          for (int i = 0; i < categoryIndex; i++) {
             DataItem item = _categoryItems.get(i);
             Role itemRole;
    
             itemRole = _dataSelection.getResultItemRole(item);
             if (itemRole == categoryRole) {
                listOfCategoryHierarchy.add(item);
             }
          }
       }
       catch (MetadataException mde) {
          // The metadata failure is reported with a fixed message key, and the original exception
          // is not attached as its cause.
          MessageFormatter formatter = IQDataServicesResourceBundle
          .getMessageFormatter("ROLAPBuilderInformation.UnableToRetrieveRole.txt");
           throw new GenerationException(formatter);  
       }        
       
       // Add the current category onto the list
       listOfCategoryHierarchy.add(category);
       return listOfCategoryHierarchy;
    }
    /**
     * Gets a list of Categories on the opposite axis from the current Role of the DataItem
     */
    public List<DataItem> getCategoriesOnTheOtherAxis(DataItem dataItem) throws GenerationException
    {
       Role dataItemRole;
       try{
          dataItemRole = _dataSelection.getResultItemRole(dataItem);
       }
       catch (MetadataException mde) {
          MessageFormatter formatter = IQDataServicesResourceBundle
          .getMessageFormatter("ROLAPBuilderInformation.UnableToRetrieveRole.txt");
          throw new GenerationException(formatter);  
       }
       
       Role newRole;
       try {
          // COLUMN and ROW swap, while HIDDEN and BACKGROUND map to themselves. Any other role,
          // null included, makes getOpposingRole throw, and that is reported as a
          // GenerationException.
          newRole = getOpposingRole(dataItemRole);
       }       
       catch (IllegalArgumentException iae) {
          MessageFormatter formatter = IQDataServicesResourceBundle
          .getMessageFormatter("ROLAPBuilderInformation.getCategoriesOnTheOtherAxis.UnacceptedRole.txt");
          throw new GenerationException(formatter, iae);
       }       
       
       // The search covers all categories, hidden ones included, so for a HIDDEN item it returns
       // the other hidden categories.
       List<DataItem> listOfCategoriesOnOtherAxis = getCategoriesOnAxis(newRole);
       
       return listOfCategoriesOnOtherAxis;
    }
    /**
     * Gets a list of Categories on the same axis from the current Role of the DataItem
     */
    public List<DataItem> getCategoriesOnTheSameAxis(DataItem dataItem) throws GenerationException
    {
       Role dataItemRole;
       try{
          dataItemRole = _dataSelection.getResultItemRole(dataItem);
       }
       catch (MetadataException mde) {
          MessageFormatter formatter = IQDataServicesResourceBundle
          .getMessageFormatter("ROLAPBuilderInformation.UnableToRetrieveRole.txt");
          throw new GenerationException(formatter);  
       }

       // Check that we have a valid Role, otherwise throw an exception
       if ((dataItemRole == null) ||
            (dataItemRole != Role.COLUMN && dataItemRole != Role.ROW))
       {
          MessageFormatter formatter = IQDataServicesResourceBundle
          .getMessageFormatter("ROLAPBuilderInformation.getCategoriesOnTheOtherAxis.UnacceptedRole.txt");
          throw new GenerationException(formatter);          
       }       
       
       List<DataItem> listOfCategoriesOnTheSameAxis = getCategoriesOnAxis(dataItemRole);
       
       return listOfCategoriesOnTheSameAxis;
    }
    /**
     * Gets all the Categories on a static axis.
     */
    public List<DataItem> getCategoriesOnAxis(Role matchRole) throws GenerationException
    {
       // Each category's role is looked up again from the data selection and compared by identity.
       // The result keeps category order and may be empty.
       List<DataItem> listOfCategoriesOnAxis = new ArrayList<DataItem>();
       for (Iterator<DataItem> iter = _categoryItems.iterator(); iter.hasNext();)
       {
          DataItem item = iter.next();
          Role itemRole = null;
          try {
             itemRole = _dataSelection.getResultItemRole(item);
          }
          catch (MetadataException mde) {
             MessageFormatter formatter = IQDataServicesResourceBundle
             .getMessageFormatter("ROLAPBuilderInformation.UnableToRetrieveRole.txt");
             throw new GenerationException(formatter, mde);
          }
          
          if (itemRole == matchRole)
             listOfCategoriesOnAxis.add(item);
       }
       return listOfCategoriesOnAxis;
    }

    /**
     * Returns whether or not the data selection is dual or a datagrid.
     * 
     * @return true if dual result set
     */
    public boolean isDual() {
        // True when dual result sets are enabled for the selection or when the query asks for
        // unformatted data.
        return SubmitInstructionFactory
                .isDualResultSetEnabled(getDataSelection())
                || getDataSelection().getQueryProperty(
                        BusinessQueryProperty.RETURN_UNFORMATTED_DATA);
    }

    /**
     * Static, so it reads no instance state; the four roles it knows map as COLUMN to ROW, ROW to
     * COLUMN, HIDDEN to itself and BACKGROUND to itself.
     */
    public static Role getOpposingRole(Role axisRole) {

        if (Role.COLUMN.equals(axisRole)) {
            return Role.ROW;
        } else if (Role.ROW.equals(axisRole)) {
            return Role.COLUMN;
        } else if (Role.HIDDEN.equals(axisRole)) {
            return Role.HIDDEN;
        } else if (Role.BACKGROUND.equals(axisRole)) {
            return Role.BACKGROUND;
        }

        // Any other role raises an IllegalArgumentException whose cause is an ExecutionException
        // with the same message, so callers can recover the formatted message.
        MessageFormatter msg = IQDataServicesResourceBundle
                .getMessageFormatter("ROLAPBuilderInformation.getOpposingRole.fmt.txt", axisRole); //$NON-NLS-1$ 
        IllegalArgumentException e = new IllegalArgumentException(msg
                .toString());
        e.initCause(new ExecutionException(msg));

        throw e;
    }

    private List<String> getReferencedRsids() throws MetadataException {
        // The seed covers ROW, COLUMN and HIDDEN result items, effective filters, ROW and COLUMN
        // steps, and the effective sort order. BACKGROUND result items are not seeded directly.
        List<Object> items = new ArrayList<Object>();
        items.addAll(_dataSelection.getResultItems(Role.ROW));
        items.addAll(_dataSelection.getResultItems(Role.COLUMN));
        items.addAll(_dataSelection.getResultItems(Role.HIDDEN));
        items.addAll(_dataSelection.getEffectiveFilters());
        items.addAll(_dataSelection.getSteps(Role.ROW));
        items.addAll(_dataSelection.getSteps(Role.COLUMN));
        items.addAll(_dataSelection.getEffectiveSortOrderPrecedence());

        /*
         * Go through what's been used and take any refs that we need to add
         * from these things
         */
        List<DataItem> itemsReferenced = new ArrayList<DataItem>();
        boolean dirty = true;
        // Data items are recorded as they are, and any other resource referencer adds the data
        // items it lists. After the first sweep that finds something, items holds only data items
        // already recorded, so the next sweep adds nothing and the loop ends.
        while (dirty) {
            dirty = false;
            for (Iterator<Object> iter = items.iterator(); iter.hasNext();) {
                Object obj = iter.next();
                if (obj instanceof DataItem) {
                    DataItem item = (DataItem) obj;
                    if (!itemsReferenced.contains(item)) {
                        itemsReferenced.add(item);
                        dirty = true;
                    }
                } else if (obj instanceof BusinessModelResourceReferencer) {
                    BusinessModelResourceReferencer bmrr = (BusinessModelResourceReferencer) obj;
                    // The flag value is passed unchanged to the referencer and selects which
                    // resources it reports.
                    List<DataItem> references = bmrr.getResources(
                            DataItem.class, 65531);
                    /*
                     * If it's a DataItemReference then we need to remove the
                     * reference to the base data item, otherwise there will
                     * always be a reference to the base thing.
                     */
                    if (obj instanceof DataItemReference) {
                        // A reference would otherwise always list its base data item, which would
                        // mark the base as referenced even when nothing else uses it.
                        references.removeAll(Collections
                                .singletonList(((DataItemReference) obj)
                                        .getBaseDataItem()));
                    }

                    for (int i = 0; i < references.size(); i++) {
                        DataItem reference = references.get(i);
                        if (!itemsReferenced.contains(reference)) {
                            itemsReferenced.add(reference);
                            dirty = true;
                        }

                    }

                }
            }
            // If the first sweep finds nothing, items keeps the original seed objects, and the
            // loop below simply discards the ones that are not data items.
            if (dirty) {
                items = new ArrayList<Object>(itemsReferenced);
            }
        }

        // We now have a list of every data item that is referenced in the query
        // (by traversing resources).
        // However, we want all the referenced data items within these data
        // items.
        List<Object> finalItems = new ArrayList<Object>();
        // Works through a worklist in rounds, removing each object as it is visited. Each data
        // item is processed once, guarded by finalItems, and the data items its expression and
        // steps use are queued for the next round.
        while (!items.isEmpty()) {
            List<Object> newItems = new ArrayList<Object>();
            Iterator<Object> iter = items.iterator();
            while (iter.hasNext()) {
                Object obj = iter.next();
                // we're going to do something with this one, so take it out of
                // the to be processed list
                iter.remove();

                if (obj instanceof DataItem) {
                    DataItem item = (DataItem) obj;
                    // check that it's not already on the list
                    if (!finalItems.contains(item)) {
                        // add it to the list, so we don't end up in the same
                        // situation
                        finalItems.add(item);

                        // bring in dependencies in expressions
                        ExpressionInterface expr = item.getExpression();
                        if (expr != null) {
                            List<DataItem> references = expr.getResources(
                                    DataItem.class, 65529);
                            for (int i = 0; i < references.size(); i++) {
                                DataItem reference = references.get(i);
                                // Only items outside the first-pass set are queued. Items already
                                // in finalItems are skipped when their turn comes, which keeps the
                                // traversal finite.
                                if (!itemsReferenced.contains(reference)) {
                                    newItems.add(reference);
                                }
                            }
                        }

                        // bring in dependencies in steps
                        List<StepInterface> steps = item.getSteps();
                        for (int i = 0; i < steps.size(); i++) {
                            StepInterface step = steps.get(i);
                            List<DataItem> references = step.getResources(
                                    DataItem.class, 65529);
                            for (int j = 0; j < references.size(); j++) {
                                DataItem reference = references.get(j);
                                if (!itemsReferenced.contains(reference)) {
                                    newItems.add(reference);
                                }
                            }
                        }
                    }
                }
            }
            // When nothing new was queued, items is already empty because every element was
            // removed, and the outer loop stops.
            if (!newItems.isEmpty()) {
                items = newItems;
            }
        }

        items = finalItems;

        List<String> activeRsids = new ArrayList<String>();
        // Keeps distinct non-null result set IDs in first-seen order; contains makes each check
        // linear in the list size.
        for (Iterator<Object> iter = items.iterator(); iter.hasNext();) {
            Object itemObj = iter.next();
            if (itemObj instanceof DataItem) {
                DataItem item = (DataItem) itemObj;
                String itemRSID = item.getResultSetID();
                if (itemRSID != null && !activeRsids.contains(itemRSID)) {
                    activeRsids.add(itemRSID);
                }
            }
        }
      
        // Add the data item leaves to the list of active rsids.

        // Get the data item leaves map

        Map<String, Map<ExpressionInterface, String>> leaves = getDataItemLeavesMap();
        // Each leaf with a non-empty alias map adds its own ID. For every alias whose key is a
        // data item, both that item's ID and the alias string are added, so initialise keeps items
        // on either side of an alias.
        if (leaves != null) {
            for (Map.Entry<String, Map<ExpressionInterface, String>> entry : leaves.entrySet()) {
                String leaveRSID = entry.getKey();
                Map<ExpressionInterface, String> aliasMap = entry.getValue();
                // A leaf with a null or empty alias map adds nothing, not even its own ID.
                if (aliasMap != null && aliasMap.size() > 0) {
                    if (!activeRsids.contains(leaveRSID)) {
                        activeRsids.add(leaveRSID);
                    }
                        /*
                         * For every aliased data item of the leaf, keep both the
                         * original data item and its alias as active.
                         */
                        for (Map.Entry<ExpressionInterface, String> aliasEntry : aliasMap
                                .entrySet()) {
                            Object key = aliasEntry.getKey();
                            // Alias keys that are not data items are skipped, together with their
                            // alias values.
                            if (key instanceof DataItem) {
                                DataItem origDataItem = (DataItem) key;
                                String origDiRsid = origDataItem.getResultSetID();
    
                                if (!activeRsids.contains(origDiRsid)) {
                                    activeRsids.add(origDiRsid);
                                }
    
                                String extraDataItemRSID = aliasEntry.getValue();
                                if (!activeRsids.contains(extraDataItemRSID)) {
                                    activeRsids.add(extraDataItemRSID);
                                }
                            }
                        }
                }
            }
        }

        return activeRsids;
    }

    /**
     * Returns the zero-based position of the first aggregate-usage item among the selected items
     * for the axis's role, or -1 when there is none. An axis index other than 0 or 1 searches an
     * empty list and so also gives -1.
     */
    public int getMeasureInsertionIndex(int axisIndex) throws ExecutionException {
        int firstMeasureIndex = -1;
        try {
            List<SelectedItem> selectedItems;
            if (axisIndex == 0) {
                selectedItems = _dataSelection.getSelectedItems(Role.COLUMN);
            } else if (axisIndex == 1) {
                selectedItems = _dataSelection.getSelectedItems(Role.ROW);
            } else {
                selectedItems = Collections.emptyList();
            }
            int index = 0;
            for (Iterator<SelectedItem> iter = selectedItems.iterator(); iter
                    .hasNext(); index++) {
                SelectedItem item = iter.next();
                // For example, COLUMN items [A category, M measure, B category] give 1, and
                // getAxisHeaders places the measure header at that position.
                if (item.getItem().getUsage() == DataItemActionType.USAGE_AGGREGATE) {
                    firstMeasureIndex = index;
                    break;
                }

            }
        } catch (MetadataException e) {
            // Metadata failures while reading the selection are rethrown as ExecutionException,
            // with the original exception kept as the cause.
            MessageFormatter formatter = IQDataServicesResourceBundle
                    .getMessageFormatter("ROLAPBuilderInformation.getMeasureInsertionIndex.SelectedValues.txt"); //$NON-NLS-1$
            throw new ExecutionException(formatter, e);
        }
        return firstMeasureIndex;
    }
}

/*
 * Sorts a data selection's result items into measures and categories and spreads them over a
 * column axis (index 0) and a row axis (index 1). It then answers the layout questions that ROLAP
 * code generation and result building ask. The constructor fills the item lists, gives each item a
 * 1-based result position and works out each category's total-type masks. It then checks that
 * neither axis is empty, so every getter sees finished state. Each category owns one bit of a
 * total-type mask, and the first category holds the highest bit. The inner AxisInformation objects
 * read the outer selection and share one pair of tuple counters and the tuple and cell limits, so
 * counts added through either axis are checked together.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.instructions.SubmitInstructionFactory;
import com.ralnoro.iquery.execution.util.ArrayUtils;
import com.ralnoro.iquery.execution.util.StringUtils;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ROLAPBuilderInformation {
    private DataSelection _dataSelection;

    /**
     * Category-usage result items in result-item order; an item's place in this list fixes both
     * its 1-based result position and its total-type bit.
     */
    private List _categoryItems = new ArrayList();

    /**
     * Aggregate-usage result items in result-item order; their result positions follow those of
     * all categories.
     */
    private List _measureItems = new ArrayList();

    /**
     * Holds exactly two entries after construction: index 0 is the column axis and index 1 the row
     * axis.
     */
    private AxisInformation[] _axesInfo;

    /**
     * Keyed by result set id: for each category, the total-type values whose mask has (included)
     * or lacks (excluded) that category's bit.
     */
    private HashMap _totalTypesForCategoriesIncluded = new HashMap();
    private HashMap _totalTypesForCategoriesExcluded = new HashMap();

    /**
     * Tuples counted so far on each axis, indexed by axis index; updateTupleCount adds to them and
     * nothing here resets them.
     */
    private int[] _tupleCounts = { 0, 0 }; // one count for each of the axes

    private int _maxTupleCount;

    private long _maxCellCount;

    /**
     * Labels by result set id; if two items share an id, the label of the later one is kept.
     */
    private Map<String, String> _dataItemLabels = new HashMap<String, String>();

    public ROLAPBuilderInformation(DataSelection dataSelection) throws GenerationException {
        try {
            _dataSelection = dataSelection;
            initialise();
            // Runs after initialise because it reads the per-axis item counts that
            // initialiseIndices sets.
            checkIsValid();
        } catch (MetadataException e) {
            // Both failure kinds are wrapped with the same message, so callers only see
            // GenerationException.
            throw new GenerationException(e, IQDataServicesResourceBundle
                    .getStringResource("ROLAPBuilderInformation.RolapBuilderInformation.unableToConstruct.txt")); //$NON-NLS-1$
        } catch (ExecutionException e) {
            throw new GenerationException(e, IQDataServicesResourceBundle
                    .getStringResource("ROLAPBuilderInformation.RolapBuilderInformation.unableToConstruct.txt")); //$NON-NLS-1$
        }
        // initialise max cells and tuple limits
        ROLAPOptions sbrOptions = new ROLAPOptions();

        _maxTupleCount = sbrOptions.getMaxTupleCount();
        _maxCellCount = sbrOptions.getMaxCellCount();
    }

    private void checkIsValid() throws ExecutionException {
        for (int i = 0; i < _axesInfo.length; i++) {
            AxisInformation axisInfo = _axesInfo[i];
            // Despite the name, this counts categories as well as measures, so an axis passes with
            // just one item of either kind; the message reports the index of the first empty axis.
            int measuresCount = axisInfo.getCategoryCount() + axisInfo.getMeasureCount();
            if (measuresCount == 0) {
                throw new ExecutionException(
                        IQDataServicesResourceBundle.getMessageString(
                                "ROLAPBuilderInformation.checkIsValid.noMeasures.fmt.txt", new Object[] { new Integer(i) })); //$NON-NLS-1$
            }
        }
    }

    /**
     * Items are classified in result-item order and keep that order within each list; the index
     * layout and the total-type tables both read the finished lists, so they must run after the
     * loop.
     */
    private void initialise() throws MetadataException, ExecutionException {
        _axesInfo = new AxisInformation[2]; // 2 axes for ROLAP builder
        _axesInfo[0] = new AxisInformation(0);
        _axesInfo[1] = new AxisInformation(1);
        DataItem dataItem;
        for (Iterator it = _dataSelection.getResultItems().iterator(); it.hasNext();) {
            dataItem = (DataItem) it.next();
            DataItemActionType itemUsage = dataItem.getUsage();
            if (itemUsage.equals(DataItemActionType.USAGE_AGGREGATE)) {
                _measureItems.add(dataItem);
            } else if (itemUsage.equals(DataItemActionType.USAGE_CATEGORY)) {
                _categoryItems.add(dataItem);
            } else {
                // Any usage other than aggregate or category stops construction.
                throw new ExecutionException(
                        IQDataServicesResourceBundle.getMessageString("ROLAPBuilderInformation.initialise.wrongUsage.fmt.txt", new Object[] { new String(itemUsage.toString()) })); //$NON-NLS-1$
            }
            _dataItemLabels.put(dataItem.getResultSetID(), dataItem.getLabel());
        }
        initialiseIndices();
        calculateTotalTypesForCategories();
    }

    /**
     * Splits the category and measure items onto the column and row axes and
     * records their 1-based positions in the result set. Categories come
     * first, followed by one extra position, followed by the measures.
     * 
     * @throws MetadataException
     * @throws ExecutionException if an item has a role other than column or row
     */
    private void initialiseIndices() throws MetadataException, ExecutionException {
        List columnCategories = new ArrayList();
        List columnCategoryIndices = new ArrayList();
        Map columnCategoryIndexMap = new HashMap();
        List rowCategories = new ArrayList();
        List rowCategoryIndices = new ArrayList();
        Map rowCategoryIndexMap = new HashMap();
        // Positions run across both axes, so they number the result columns as a whole. Example:
        // categories A (column) and B (row), then measures M1 (column) and M2 (row), give A=1,
        // B=2, M1=4 and M2=5, with position 3 left unused.
        int position = 1; // 1 indexed
        List columnMeasures = new ArrayList();
        List columnMeasureIndices = new ArrayList();
        List rowMeasures = new ArrayList();
        List rowMeasureIndices = new ArrayList();
        // assign categories to the column and row axes
        for (Iterator it = _categoryItems.iterator(); it.hasNext(); ++position) {
            DataItem dataItem = (DataItem) it.next();
            // The item's role, not its usage, picks the axis: column goes to axis 0 and row to
            // axis 1.
            Role itemRole = _dataSelection.getResultItemRole(dataItem);
            if (itemRole == Role.COLUMN) {
                columnCategories.add(dataItem);
                columnCategoryIndices.add(new Integer(position));
                columnCategoryIndexMap.put(dataItem.getResultSetID(), new Integer(position));
            } else if (itemRole == Role.ROW) {
                rowCategories.add(dataItem);
                rowCategoryIndices.add(new Integer(position));
                rowCategoryIndexMap.put(dataItem.getResultSetID(), new Integer(position));
            } else {
                throw new ExecutionException(
                        IQDataServicesResourceBundle.getMessageString("ROLAPBuilderInformation.initialiseIndices.unsupportedCategoryRole.fmt.txt", new Object[] { itemRole })); //$NON-NLS-1$
            }
        }
        position++; // skip one position between categories and measures
        // assign measures to the column and row axes
        for (Iterator it = _measureItems.iterator(); it.hasNext(); ++position) {
            DataItem dataItem = (DataItem) it.next();
            Role itemRole = _dataSelection.getResultItemRole(dataItem);
            if (itemRole == Role.COLUMN) {
                columnMeasures.add(dataItem);
                columnMeasureIndices.add(new Integer(position));
            } else if (itemRole == Role.ROW) {
                rowMeasures.add(dataItem);
                rowMeasureIndices.add(new Integer(position));
            } else {
                throw new ExecutionException(
                        IQDataServicesResourceBundle.getMessageString("ROLAPBuilderInformation.initialiseIndices.unsupportedMeasureRole.fmt.txt", new Object[] { itemRole })); //$NON-NLS-1$
            }
        }
        // put indices of items in results into axis information
        _axesInfo[0].setCategoryItems(columnCategories, columnCategoryIndices, columnCategoryIndexMap);
        _axesInfo[0].setMeasureItems(columnMeasures, columnMeasureIndices);
        _axesInfo[1].setCategoryItems(rowCategories, rowCategoryIndices, rowCategoryIndexMap);
        _axesInfo[1].setMeasureItems(rowMeasures, rowMeasureIndices);
    }

    /**
     * axisIndex must be 0 or 1; any other value throws ArrayIndexOutOfBoundsException.
     */
    public AxisInformation getAxisInformation(int axisIndex) {
        return _axesInfo[axisIndex];
    }

    public AxisInformation getAxisInformation(Role role) {
        // Any role other than COLUMN, null included, maps to the row axis.
        return getAxisInformation(Role.COLUMN.equals(role) ? 0 : 1);
    }

    public int getCategoryCount() {
        return _categoryItems.size();
    }

    public int getMeasureCount() {
        return _measureItems.size();
    }

    /**
     * Result set ids of all measures in result-item order, built anew on each call.
     */
    public String[] getMeasureIds() {
        String[] results = new String[_measureItems.size()];
        int index = 0;
        for (Iterator it = _measureItems.iterator(); it.hasNext(); ++index) {
            DataItem dataItem = (DataItem) it.next();
            results[index] = dataItem.getResultSetID();
        }
        return results;
    }

    public String[] getCategoryIds() {
        // TODO: memoize this if we end up using it a lot.
        String[] results = new String[_categoryItems.size()];
        int index = 0;
        for (Iterator it = _categoryItems.iterator(); it.hasNext(); ++index) {
            DataItem dataItem = (DataItem) it.next();
            results[index] = dataItem.getResultSetID();
        }
        return results;
    }

    public DataSelection getDataSelection() {
        return _dataSelection;
    }

    /**
     * Column-axis measure positions come first, then row-axis ones, so this order can differ from
     * getMeasureIds. In the example above it is [4, 5], but with M1 on the row and M2 on the
     * column it becomes [5, 4].
     */
    public int[] getMeasureIndices() {
        int[] measureIndices0 = _axesInfo[0].getMeasureIndices();
        int[] measureIndices1 = _axesInfo[1].getMeasureIndices();

        return ArrayUtils.concatenate(measureIndices0, measureIndices1);
    }

    public String getDataItemLabel(String resultSetId){
        return _dataItemLabels.get(resultSetId);
    }


    @Override
    public String toString() {
        StringBuffer resultBuffer = new StringBuffer();
        resultBuffer.append(_axesInfo[0]);
        resultBuffer.append("\n"); //$NON-NLS-1$
        resultBuffer.append(_axesInfo[1]);
        resultBuffer.append("\n)"); //$NON-NLS-1$
        return resultBuffer.toString();
    }

    /**
     * Read-only view over the live list rather than a copy.
     */
    public List getMeasureItems() {
        return Collections.unmodifiableList(_measureItems);
    }

    public List getCategoryItems() {
        return Collections.unmodifiableList(_categoryItems);
    }

    /**
     * Returns the category's single bit in a total-type mask, with the first category getting the
     * highest bit. With 3 categories, positions 0, 1 and 2 give 4, 2 and 1. An item that is not a
     * category throws GenerationException.
     */
    public int getTotalTypeValueForCategory(DataItem di) throws GenerationException {
        int categoryCount = _categoryItems.size();
        int position = _categoryItems.indexOf(di);
        if (position == -1) {
            throw new GenerationException(
                    IQDataServicesResourceBundle.getStringResource("ROLAPBuilderInformation.getTotalTypeValueForCategory.NoCategory.txt")); //$NON-NLS-1$
        }
        return 1 << (categoryCount - 1 - position);
    }

    /**
     * Mask with every category bit set: 3 categories give (1 << 3) - 1 = 7.
     */
    public int getTotalTypeValueMax() {
        int categoryCount = _categoryItems.size();
        return (1 << categoryCount) - 1;
    }

    /**
     * Builds a mask from 1-based category positions, matching getTotalTypeValueForCategory because
     * position p maps to bit categoryCount - p. With categoryCount 3, indices {1, 3} give 4 | 1 =
     * 5; a repeated index sets its bit only once.
     */
    public static int calculateTypeValue(int[] categoryIndices, int categoryCount) {
        int typeValue = 0;
        for (int i = 0; i < categoryIndices.length; i++) {
            int categoryIndex = categoryIndices[i];
            typeValue |= 1 << (categoryCount - categoryIndex);
        }
        return typeValue;
    }

    /**
     * Returns null for an item that is not a category, since only categories have entries.
     */
    public List getTotalTypesForCategory(DataItem item) {
        return (List) _totalTypesForCategoriesIncluded.get(item.getResultSetID());
    }

    public List getExcludedTotalTypesForCategory(DataItem item) {
        return (List) _totalTypesForCategoriesExcluded.get(item.getResultSetID());
    }

    /**
     * For each category, walks every mask from 0 up to the all-bits value and splits the masks by
     * that category's bit.
     */
    private void calculateTotalTypesForCategories() {
        for (Iterator iter = getCategoryItems().iterator(); iter.hasNext();) {
            DataItem item = (DataItem) iter.next();
            List totalTypesExcluded = new ArrayList();
            List totalTypesIncluded = new ArrayList();
            int categoryCount = getCategoryCount();
            // The unsigned shift leaves the low categoryCount bits set: 3 categories give -1 >>>
            // 29 = 7, the same value as getTotalTypeValueMax.
            int maxTypeValue = -1 >>> (32 - categoryCount);
            // Same bit as getTotalTypeValueForCategory, with the first category highest.
            int categoryIndex = categoryCount - getCategoryItems().indexOf(item) - 1;
            int currentType = 1 << categoryIndex;
            // excluded types are those without this category's bit set
            boolean categoryExists = true;
            int numTypes = 0;
            for (int i = 0; i <= maxTypeValue; i++) {
                boolean catExists = (i & currentType) > 0;
                // With categoryExists true, this test holds exactly when the bit is clear, so for
                // the first of 3 categories (bit 4) the excluded list is 0, 1, 2, 3.
                if ((catExists && categoryExists == false) || (categoryExists && catExists == false)) {
                    totalTypesExcluded.add(new Integer(i));
                }
            }
            _totalTypesForCategoriesExcluded.put(item.getResultSetID(), totalTypesExcluded);
            // included types are those with this category's bit set
            categoryExists = false;
            numTypes = 0;
            for (int i = 0; i <= maxTypeValue; i++) {
                boolean catExists = (i & currentType) > 0;
                // With categoryExists false, the same test holds exactly when the bit is set,
                // giving 4, 5, 6, 7 for the first of 3 categories.
                if ((catExists && categoryExists == false) || (categoryExists && catExists == false)) {
                    totalTypesIncluded.add(new Integer(i));
                }
            }
            _totalTypesForCategoriesIncluded.put(item.getResultSetID(), totalTypesIncluded);
        }
    }

    /**
     * This method takes an element name such as &quot;[1:01:p1]&quot; and
     * returns the category value p1
     * 
     * @param elementName
     * @return String containing category
     * @throws GenerationException if no item matches the element's result set id
     */
    public String getCategoryFromTupleElement(String elementName, List items) throws GenerationException {
        // The id runs from the fourth character up to the first ']', and the value lies between
        // the last '[' and the last ']'. For an element written "[1:C1][North]" the id is "C1" and
        // the value "North"; the id only confirms a match, and the value does not depend on which
        // item matched.
        String resultSetId = elementName.substring(3, elementName.indexOf("]"));
        // Now we have to find the matching item
        String category = null;
        for (Iterator iter = items.iterator(); iter.hasNext();) {
            DataItem tmpItem = (DataItem) iter.next();
            if (resultSetId.equals(tmpItem.getResultSetID())) {
                // the category value sits between the last '[' and the last ']'
                category = elementName.substring(elementName.lastIndexOf("[") + 1, elementName.lastIndexOf("]"));
                break;
            }
        }
        // Reached when items is empty or no item has that id.
        if (category == null) {
            throw new GenerationException(
                    IQDataServicesResourceBundle.getStringResource("AggregatedFilterStep.generateCategoryEqualValue.NoCategoryValue.txt")); //$NON-NLS-1$
        }
        return category;
    }

    /**
     * Provides a partial category hierarchy containing only those items in the
     * hierarchy above and including the provided item. The items returned
     * contain only those items with the same role as the supplied category
     * item.
     * 
     * @param categoryItem
     * @return the list of category items above and including the given item
     * @throws GenerationException
     */
    public List getPartialCategoryHierarchyAbove(DataItem categoryItem) throws GenerationException {
        List categories = new ArrayList();
        // An item that is not a category throws before any role is looked up.
        int categoryItemIndex = _categoryItems.indexOf(categoryItem);
        if (categoryItemIndex == -1) {
            throw new GenerationException(
                    IQDataServicesResourceBundle.getStringResource("ROLAPBuilderInformation.getPartialCategoryHierarchy.NoCategory.txt")); //$NON-NLS-1$
        }
        try {
            Role role = _dataSelection.getResultItemRole(categoryItem);
            // Only earlier entries of the full category list that share the item's role are kept,
            // so the result runs from the top of the hierarchy down and ends with the item itself.
            for (int index = 0; index < categoryItemIndex; ++index) { // do not
                // include
                // self
                DataItem di = (DataItem) _categoryItems.get(index);

                if (_dataSelection.getResultItemRole(di) == role) {
                    categories.add(di);
                }
            }
        } catch (MetadataException e) {
            throw new GenerationException(e, IQDataServicesResourceBundle
                    .getStringResource("ROLAPBuilderInformation.UnableToRetrieveRole.txt")); //$NON-NLS-1$
        }
        categories.add(categoryItem);
        return categories;
    }

    /**
     * Returns a list of category items which are on the other axis.
     * 
     * @param dataItem
     * @return the category items on the axis opposite to the given item
     * @throws GenerationException
     */
    public List getCategoriesOnTheOtherAxis(DataItem dataItem) throws GenerationException {
        List categories = new ArrayList();
        try {
            // The role is looked up for any item, measures included. A role other than column or
            // row throws GenerationException, which passes the MetadataException handler
            // unchanged.
            Role role = _dataSelection.getResultItemRole(dataItem);
            Role otherRole;
            if (role == Role.COLUMN) {
                otherRole = Role.ROW;
            } else if (role == Role.ROW) {
                otherRole = Role.COLUMN;

            } else {
                throw new GenerationException(
                        IQDataServicesResourceBundle.getStringResource("ROLAPBuilderInformation.getCategoriesOnTheOtherAxis.UnacceptedRole.txt")); //$NON-NLS-1$
            }
            // Add all those which are on the other axes
            for (Iterator iter = _categoryItems.iterator(); iter.hasNext();) {
                DataItem categoryItem = (DataItem) iter.next();
                if (_dataSelection.getResultItemRole(categoryItem) == otherRole) {
                    categories.add(categoryItem);
                }
            }
        } catch (MetadataException e) {
            throw new GenerationException(e, IQDataServicesResourceBundle
                    .getStringResource("ROLAPBuilderInformation.UnableToRetrieveRole.txt")); //$NON-NLS-1$
        }
        return categories;
    }

    /**
     * Returns a list of category items which are on the same axis.
     * 
     * @param dataItem
     * @return the category items on the same axis as the given item
     * @throws GenerationException
     */
    public List getCategoriesOnTheSameAxis(DataItem dataItem) throws GenerationException {
        List categories = new ArrayList();
        try {
            Role role = _dataSelection.getResultItemRole(dataItem);
            if (role == null || !(role == Role.COLUMN || role == Role.ROW)) {
                throw new GenerationException(
                        IQDataServicesResourceBundle.getStringResource("ROLAPBuilderInformation.getCategoriesOnTheOtherAxis.UnacceptedRole.txt")); //$NON-NLS-1$
            }
            // Add all those which are on the same axis
            for (Iterator iter = _categoryItems.iterator(); iter.hasNext();) {
                DataItem categoryItem = (DataItem) iter.next();
                if (_dataSelection.getResultItemRole(categoryItem) == role) {
                    categories.add(categoryItem);
                }
            }
        } catch (MetadataException e) {
            throw new GenerationException(e, IQDataServicesResourceBundle
                    .getStringResource("ROLAPBuilderInformation.UnableToRetrieveRole.txt")); //$NON-NLS-1$
        }
        return categories;
    }

    public boolean isDual() {
        return SubmitInstructionFactory.isDualResultSetEnabled(getDataSelection());
    }

    /**
     * Static counterpart of the role switch above; null or any other role gives
     * IllegalArgumentException rather than GenerationException.
     */
    public static Role getOpposingRole(Role role) {
        Role opposingRole = null;
        if (Role.COLUMN.equals(role)) {
            opposingRole = Role.ROW;
        } else if (Role.ROW.equals(role)) {
            opposingRole = Role.COLUMN;
        } else {
            throw new IllegalArgumentException("Cannot determine axis opposing the role " + role); //$NON-NLS-1$
        }
        return opposingRole;
    }

    /**
     * Each instance reads the outer selection's total settings, the shared tuple counters and the
     * limits, so it only works together with the ROLAPBuilderInformation that created it.
     */
    public class AxisInformation {
        private static final String MEASURES_HEADER_NAME = "Measure";

        private int _axisIndex;

        private List _categoryItems = new ArrayList(); // list of DataItems

        private int[] _categoryIndices; // result set indices, starting from 1

        private String[] _categoryIds;

        private Map _categoryIndexMap = null; // map from category result set id to its index

        private List _measureItems = new ArrayList(); // list of DataItems

        private int[] _measureIndices; // result set indices, starting from 1

        private String[] _measureIds;

        private String[] _measureLabels;

		/**
		 * Filled only through the add methods and empty until they are called.
		 */
		private List _dimensionsNames = new ArrayList();

        private List _hierarchiesNames = new ArrayList();
        private List _uniqueLevelNames = new ArrayList();

        public AxisInformation(int axisIndex) {
            super();
            this._axisIndex = axisIndex;
        }

        public String toString() {
            StringBuffer resultBuffer = new StringBuffer();
            resultBuffer.append("\naxisIndex="); //$NON-NLS-1$
            resultBuffer.append(_axisIndex);
            resultBuffer.append("\ncategoryIds="); //$NON-NLS-1$
            resultBuffer.append(StringUtils.toString(_categoryIds));
            resultBuffer.append("\ncategoryIndices="); //$NON-NLS-1$
            resultBuffer.append(StringUtils.toString(_categoryIndices));
            resultBuffer.append("\nmeasureIds="); //$NON-NLS-1$
            resultBuffer.append(StringUtils.toString(_measureIds));
            resultBuffer.append("\nmeasureIndices="); //$NON-NLS-1$
            resultBuffer.append(StringUtils.toString(_measureIndices));
            resultBuffer.append("\ndimensionNames="); //$NON-NLS-1$
            resultBuffer.append(StringUtils.toString(_dimensionsNames));
            resultBuffer.append("\nhierarchyNames="); //$NON-NLS-1$
            resultBuffer.append(StringUtils.toString(_hierarchiesNames));
            resultBuffer.append("\nuniqueLevelNames="); //$NON-NLS-1$
            resultBuffer.append(StringUtils.toString(_uniqueLevelNames));
            resultBuffer.append("\ntotalsType="); //$NON-NLS-1$
            resultBuffer.append(_dataSelection.getTotalType(getAxisRole()));
            resultBuffer.append("\n)"); //$NON-NLS-1$
            return resultBuffer.toString();
        }

        /**
         * Keeps the passed lists and map themselves; the indices become an int array, and the ids
         * are derived in the same order as the items.
         */
        public void setCategoryItems(List categoryItems, List categoryIndices, Map categoryIndexMap) {
            _categoryItems = categoryItems;
            _categoryIndices = ArrayUtils.makeIntArray(categoryIndices);
            List ids = new ArrayList();
            for (Iterator it = _categoryItems.iterator(); it.hasNext();) {
                DataItem dataItem = (DataItem) it.next();
                ids.add(dataItem.getResultSetID());
            }
            _categoryIds = (String[]) ids.toArray(new String[0]);

            _categoryIndexMap = categoryIndexMap;
        }

        public void setMeasureItems(List measureItems, List measureIndices) {
            _measureItems = measureItems;
            _measureIndices = ArrayUtils.makeIntArray(measureIndices);
            List labels = new ArrayList();
            List ids = new ArrayList();
            for (Iterator it = _measureItems.iterator(); it.hasNext();) {
                DataItem dataItem = (DataItem) it.next();

                labels.add(dataItem.getLabel());
                ids.add(dataItem.getResultSetID());
            }
            _measureLabels = (String[]) labels.toArray(new String[0]);
            _measureIds = (String[]) ids.toArray(new String[0]);
        }

        public int getAxisIndex() {
            return _axisIndex;
        }

        public List getMeasureDataItems() {
            return Collections.unmodifiableList(_measureItems);
        }

        public List getCategoryDataItems() {
            return Collections.unmodifiableList(_categoryItems);
        }

        public int[] getMeasureIndices() {
            return _measureIndices;
        }

        public String[] getMeasureIds() {
            return _measureIds;
        }

        public int[] getCategoryIndices() {
            return _categoryIndices;
        }

        /**
         * The map holds only this axis's categories, so any other item has no entry, and unboxing
         * the missing value throws NullPointerException.
         */
        public int getCategoryIndex(DataItem dataItem) {
            return ((Integer) _categoryIndexMap.get(dataItem.getResultSetID())).intValue();
        }

        public String[] getCategoryIds() {
            return _categoryIds;
        }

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
         * These four methods read the axis role's total type afresh on each call. Any value other
         * than TOTAL_NONE counts as having totals, and ALLTOTAL counts as both subtotals and grand
         * totals.
         */
        public boolean hasTotals() {
            String totalType = _dataSelection.getTotalType(getAxisRole());
            return !totalType.equals("TOTAL_NONE");
        }

        public boolean hasSubTotals() {
            String totalType = _dataSelection.getTotalType(getAxisRole());
            return totalType.equals("SUBTOTAL") || hasAllTotals();
        }

        public boolean hasGrandTotals() {
            String totalType = _dataSelection.getTotalType(getAxisRole());
            return totalType.equals("GRANDTOTAL") || hasAllTotals();
        }

        public boolean hasAllTotals() {
            String totalType = _dataSelection.getTotalType(getAxisRole());
            return totalType.equals("ALLTOTAL");
        }

        // The following 3 methods are used for metadata processing
        public void addDimensionName(String dimensionName) {
            _dimensionsNames.add(dimensionName);
        }

        public void addHierarchyName(String hierarchyName) {
            _hierarchiesNames.add(hierarchyName);
        }
        public void addUniqueLevelName(String uniqueLevelName) {
			_uniqueLevelNames.add(uniqueLevelName);
		}

        /**
         * Each call returns a new array holding the names collected so far.
         */
        public String[] getDimensionsNames() {
            return (String[]) _dimensionsNames.toArray(new String[0]);
        }

        public String[] getHierarchiesNames() {
            return (String[]) _hierarchiesNames.toArray(new String[0]);
        }

        public String[] getUniqueLevelNames() {
            return (String[]) _uniqueLevelNames.toArray(new String[0]);
        }

        // The following 2 methods are used for data result processing
        public String getElementId(int elementIndex) {
            // Element indices list this axis's categories first and then its measures. With 2
            // categories and 3 measures, index 1 is the second category id and index 3 the second
            // measure id; an index past both ranges throws ArrayIndexOutOfBoundsException.
            String resultSetId;
            int categoryCount = getCategoryCount();
            if (elementIndex < categoryCount) {
                // dealing with a category element
                resultSetId = getCategoryIds()[elementIndex];
            } else {
                // dealing with a measure element
                resultSetId = getMeasureIds()[elementIndex - categoryCount];
            }
            return resultSetId;
        }

        public boolean isElementIndexMeasure(int elementIndex) {
            boolean result = false;
            // Uses the same split as getElementId and does not check the upper bound.
            if (elementIndex >= getCategoryCount()) {
                result = true;
            }
            return result;
        }

        public String[] getAxisHeaders() {
            // One each for category on axis, plus one for the measure on this
            // axis
            List categoryDataItems = getCategoryDataItems();
            int count = categoryDataItems.size();
            // All measures on an axis share one header, however many there are. With 2 categories
            // and any measures there are 3 headers, with "Measure" last.
            if (this.getMeasureIds().length > 0) {
                ++count;
            }
            String[] labels = new String[count];
            int index = 0;
            for (Iterator it = categoryDataItems.iterator(); it.hasNext();) {
                DataItem categoryDataItem = (DataItem) it.next();
                labels[index++] = categoryDataItem.getLabel();
            }
            if (getMeasureIds().length > 0) {
                labels[count - 1] = MEASURES_HEADER_NAME;
            }
            return labels;
        }

        public ROLAPBuilderInformation getROLAPBuilderInformation() {
            return ROLAPBuilderInformation.this;
        }

        public String getGrandTotalLabel() {
            return _dataSelection.getTotalLabel(getAxisRole(), "GRANDTOTAL");
        }

        public String getSubTotalLabel() {
            return _dataSelection.getTotalLabel(getAxisRole(), "SUBTOTAL");
        }

        /**
         * Axis 0 is column and axis 1 is row; any other index gives null.
         */
        public Role getAxisRole() {
            if (_axisIndex == 0) {
                return Role.COLUMN;
            }
            if (_axisIndex == 1) {
                return Role.ROW;
            }
            return null;
        }

        // This method updates the tuple count for the relevant axis, and checks if (a) the tuple count limit and
        // (b) the cell count limit has been reached. Exceptions are thrown at such times.
        public void updateTupleCount(int currentTupleCount) throws MaxTuplesExceededException, MaxCellsExceededException {
            // Adds to this axis's slot in the array shared by both axes before checking, so a
            // count that breaks a limit stays recorded.
            _tupleCounts[_axisIndex] += currentTupleCount;
            // The tuple limit is checked first, against the sum of both axes; only if that passes
            // is the cell limit checked, against their product widened to long so that large
            // counts cannot overflow int. With limits of 1000 tuples and 10000 cells, counts 50
            // and 300 give a sum of 350, which passes, but a product of 15000, so
            // MaxCellsExceededException is thrown.
            if (_tupleCounts[0] + _tupleCounts[1] > _maxTupleCount) {
                throw new MaxTuplesExceededException(
                        IQDataServicesResourceBundle.getMessageString("ProcSummaryROLAPBuilder.buildAxisTupleElementNames.tooManyTuples.fmt.txt", new Object[] { new Integer(_maxTupleCount) })); //$NON-NLS-1$
            } else if (((long) (_tupleCounts[0]) * (long) (_tupleCounts[1])) > _maxCellCount) {
                throw new MaxCellsExceededException(
                        IQDataServicesResourceBundle.getMessageString("ProcSummaryROLAPBuilder.buildAxisTupleElementNames.tooManyCells.fmt.txt", new Object[] { new Long(_maxCellCount) })); //$NON-NLS-1$
            }
        }
    }
}

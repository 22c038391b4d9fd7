package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.IQueryServicesIllegalArgumentException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.ColumnManager;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryColumn;
import com.ralnoro.iquery.metadata.physical.oma.OMAColumn;
import com.ralnoro.iquery.metadata.physical.oma.OMATable;
import com.ralnoro.iquery.util.Preconditions;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Concrete implementation of ColumnManager that also supports persistence.
 * The kept columns are written out as related objects, the auto-keep switch
 * as an attribute, and the omitted columns as a flat attribute of
 * "sasName,sasType" pairs separated by semicolons.  Persisted omitted columns
 * are only resolved against OMATable items.
 */
public class ColumnManagerImpl2 extends AbstractModelItem implements ColumnManager, Cloneable
{
    // owning data source
    private DataSourceTableImpl2 _dataSource;

    // whether to automatically keep new columns or omit new columns
    private static final boolean DEFAULTVALUE_AUTO_KEEP_NEW_COLUMNS = true;
    /**
     * writeDefinition and consumeAttributes both pass this constant as the default. Changing it
     * changes how a definition without the attribute is read back.
     */
    private boolean _autoKeepNewColumns = DEFAULTVALUE_AUTO_KEEP_NEW_COLUMNS;

    // columns managed
    private List<Column> _omittedColumns = new ArrayList<Column>(0);
    /**
     * Left as a raw list. init and consumeRelatedObjects replace it wholesale, and its elements
     * are cast to Column and AbstractModelItem when read.
     */
    private List _keptColumns = new ArrayList<Column>(0);

    // omitted columns as read from the persisted attribute, resolved later
    // in resolveOmittedColumns
    private String _persistedOmittedCols = "";

    private static final Logger _logger = LogManager.getLogger(ColumnManagerImpl2.class);

    /**
     * Leaves _dataSource null until setOwningTable is called. validateState and
     * accumulateReasonsItemItselfIsUnusable allow for that, but most other methods dereference it
     * directly.
     */
    ColumnManagerImpl2()
    {
    }

    /**
     * Creates instance of ColumnManagerImpl with the given data source.
     * @param dst data source
     */
    ColumnManagerImpl2(DataSourceTableImpl2 dst)
    {
        // null not allowed
        Preconditions.ensureNonNull(dst, "dst");

        _dataSource = dst;
    }

    /**
     * Returns data source table.
     * @return DataSourceTable
     */
    public DataSourceTable getDataSource()
    {
        return _dataSource;
    }

    /**
     * Synchronizes the manager's list of managed columns to the physical
     * table that currently backs the data source.
     *
     * This method resets the kept columns to exactly the set of columns
     * in the physical table and clears the omitted columns.
     * @throws MetadataException MetadataException
     */
    void init() throws MetadataException
    {
        // get list of columns kept--this will be the full list of
        // physical columns in the supporting physical table.
        _keptColumns = getInitialKeptColumns();

        // Earlier omit choices are discarded, so the two lists start out disjoint.
        _omittedColumns = ListUtils.newList(0);

        // Fired even when the rebuilt lists equal the old ones.
        fireChangeEvent("The set of columns has changed in the data source.");
    }

    /**
     * Return a list of columns that contains the initial list of columns that
     * should be kept after turning column management on for the first time.
     * @return List
     * @throws MetadataException MetadataException
     */
    private List getInitialKeptColumns() throws MetadataException
    {
        Table physTable = getPhysicalTable();

        List out;

        // Without a physical table nothing is kept, not even the qualified columns.
        if (physTable != null) {

            // first get all of the columns that have been qualified within
            // the data source, so that they are kept as well
            IdentityList physCols = _dataSource.getPhysicalColumnsForQualifiedColumns();

            // now get the table's columns and add them as well.  IdentityList
            // knows enough to not duplicate columns, so this is not a problem
            List availablePhysCols = DataSourceTableImpl2.getColumnsUsingJomaCache(physTable);
            physCols.addAll(availablePhysCols);

            // return a plain list with these columns
            out = physCols.toList();
        } else {
            out = ListUtils.newList(0);
        }

        return out;
    }

    /**
     * Returns the auto-keep new columns flag.
     * @return boolean
     * @throws MetadataException MetadataException
     */
    public boolean getAutoKeepNewColumns() throws MetadataException
    {
        return _autoKeepNewColumns;
    }

    /**
     * Sets whether new columns are kept or omitted.
     * @param autoKeep whether to automatically keep new columns or omit them
     * @validates $autoKeep Should be {@code true} or {@code false}.
     * @throws MetadataException MetadataException
     */
    public void setAutoKeepNewColumns(boolean autoKeep) throws MetadataException
    {
        changeableCheck();

        // public method, so check it here
        _dataSource.columnsNotManagedCheck();

        // An event fires only on an actual change, so setting the current value again is silent.
        if (_autoKeepNewColumns != autoKeep) {
            _autoKeepNewColumns = autoKeep;
            fireChangeEvent("The switch that controls whether new columns are "
                + "auto kept or auto omitted has changed.");
        }
    }

    /**
     * Keeps physical column.
     * @param column the column to keep
     * @validates $column Should exist in the physical table
     * @throws MetadataException MetadataException
     */
    public void keep(Column column) throws MetadataException
    {
        // Both state checks run before the argument is examined. A locked item or an unmanaged
        // data source therefore fails with that error even for a null column.
        changeableCheck();

        // public method
        _dataSource.columnsNotManagedCheck();

        // argument type validation plus column belongs to the table
        verifyInputPhysicalColumn(column);

        // basic "do" function shared with bulk keeps
        doKeep(column);
    }

    /**
     * Keeps list of <code>Column</code> objects. The given collection is not
     * modified.
     * @param columns the columns to keep
     * @validates $columns Should exist in the physical table
     * @validates $columns Is not modified by way of operation.
     * @throws MetadataException MetadataException
     */
    public void keep(Collection columns) throws MetadataException
    {
        changeableCheck();

        // public method
        _dataSource.columnsNotManagedCheck();

        // defensive list copy in case of concurrent modification;
        // an empty list for null.
        columns = getDefensiveList(columns);

        // argument type validation plus columns belong to the table
        verifyInputPhysicalColumns(columns);

        // Every element was validated above, so a rejected column throws before any list changes.
        // Each doKeep fires its own event, so one bulk call may fire several.
        Iterator it = columns.iterator();
        while (it.hasNext()) {
            Column col = (Column) it.next();
            doKeep(col);
        }
    }

    /**
     * The copy keeps the loop from seeing later changes to the caller's collection. Null becomes
     * an empty list, so a bulk call with null does nothing.
     */
    private static List getDefensiveList(Collection c)
    {
        List out;
        if (c == null) {
            out = ListUtils.newList(0);
        } else {
            out = ListUtils.newList(c);
        }
        return out;
    }

    /**
     * Actually do the work to move a column to the kept set
     */
    private void doKeep(Column column)
    {
        boolean columnsChanged;

        // if in the omitted list, remove so we don't have the same column
        // listed in both the kept and omitted list
        columnsChanged = _omittedColumns.remove(column);

        if (!_keptColumns.contains(column)) {
            _keptColumns.add(column);
            columnsChanged = true;
        }

        // One event whether the column left the omitted list, joined the kept list, or both.
        // Keeping an already kept, non-omitted column fires nothing.
        if (columnsChanged) {
            fireChangeEvent("The set of columns has changed in the data source.");
        }
    }

    /**
     * Omits a physical column.
     * @param column the column to omit
     * @validates $column Should exist in the physical table
     * @throws MetadataException MetadataException
     */
    public void omit(Column column) throws MetadataException
    {
        changeableCheck();

        // public method
        _dataSource.columnsNotManagedCheck();

        // argument type validation plus column belongs to the table
        verifyInputPhysicalColumn(column);

        doOmit(column);
    }

    /**
     * Omits <code>Column</code> objects.
     * @param columns the columns to omit
     * @validates $columns Should exist in the physical table
     * @validates $columns Is not modified by way of operation
     * @throws MetadataException MetadataException
     */
    public void omit(Collection columns) throws MetadataException
    {
        changeableCheck();

        // public method
        _dataSource.columnsNotManagedCheck();

        // defensive list copy in case of concurrent modification;
        // an empty list for null.
        columns = getDefensiveList(columns);

        // argument type validation plus columns belong to the table
        verifyInputPhysicalColumns(columns);

        Iterator it = columns.iterator();
        while (it.hasNext()) {
            Column col = (Column) it.next();
            doOmit(col);
        }
    }

    /**
     * Do the work of omitting the column
     */
    private void doOmit(Column column)
    {
        // if in the kept list, remove so we don't have the same column
        // listed in both the kept and omitted list
        boolean columnsChanged = _keptColumns.remove(column);

        // Mirrors doKeep: the column is removed from the kept list first, so it is never in both
        // lists.
        if (!_omittedColumns.contains(column)) {
            _omittedColumns.add(column);
            columnsChanged = true;
        }

        if (columnsChanged) {
            fireChangeEvent("The set of columns has changed in the data source.");
        }
    }

    /**
     * Gets <code>Column</code> objects that are to be kept.
     * @return List
     */
    public List getKeptColumns()
    {
        // A copy, so callers cannot change the managed list through the result.
        return ListUtils.newList(_keptColumns);
    }

    /**
     * Gets <code>Column</code> objects that are to be omitted.
     * @return List
     */
    public List getOmittedColumns()
    {
        return ListUtils.newList(_omittedColumns);
    }

    /**
     * Shallow clone of columns manager object.
     * @return clone of columns manager
     * @throws CloneNotSupportedException CloneNotSupportedException
     */
    public Object clone() throws CloneNotSupportedException
    {
        ColumnManagerImpl2 clone = (ColumnManagerImpl2) super.clone();

        // this object takes shallow copies of the lists, the clone keeps the originals
        _omittedColumns = ListUtils.newList(clone._omittedColumns);
        _keptColumns = ListUtils.newList(clone._keptColumns);

        return clone;
    }

    /**
     * Kept columns are referenced in the downward definition
     */
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List intoList)
    {
        // Only kept columns are reported; omitted columns are not counted as referenced.
        intoList.addAll(_keptColumns);
    }

    /**
     * Root of management is data source
     */
    protected void accumulateDirectlyReferencedItemsInNonDownwardDefinition(List intoList)
    {
        intoList.add(_dataSource);
    }

    protected String getDefinitionElementName()
    {
        return "ColumnMgr";     
    }

    protected void replaceDirectReferences(Object oldObject, Object newObject)
    {
        // Both lists are updated, so a replaced column stays in whichever list held it.
        replaceInList(_omittedColumns, oldObject, newObject);
        replaceInList(_keptColumns, oldObject, newObject);

        replace(_dataSource, oldObject, newObject);
    }

    /**
     * If the switch is set to automatically keep new columns, add new physical
     * columns to the managed list as kept columns.  If the switch is set to
     * automatically omit new columns, add new physical columns to the list
     * as omitted columns.
     * @return List a list of the newly added managed columns, which is empty
     * if there are no new columns
     * @throws MetadataException MetadataException
     */
    List autoAddNewPhysicalColumns() throws MetadataException
    {
        List<Column> returnedColumnsAdded = new ArrayList<Column>();

        Table physTable = getPhysicalTable();

        List<Column> availableCols;

        // only a resolved physical table supplies columns
        if (physTable != null && (! physTable.isUnresolved())) {
            // An unresolved table contributes no columns, so nothing is added for it.
            availableCols = DataSourceTableImpl2.getColumnsUsingJomaCache(physTable);
        } else {
            availableCols = new ArrayList<Column>(0);
        }

        if ( availableCols.size() > 0 ) {
            // Aliases one of the two fields, so additions go straight into the managed list.
            List addToList = _autoKeepNewColumns ? _keptColumns : _omittedColumns;

            // also keep a reference to the other list, so we can ensure that
            // a column already managed in either list is not added again
            List otherList = _autoKeepNewColumns ? _omittedColumns : _keptColumns;

            // A column already in either list is skipped, keeping the lists disjoint. No change
            // event is fired here, unlike in doKeep. For example, with auto-keep on, table columns
            // A, B and C, A kept and B omitted, C is added to the kept list and [C] is returned.
            for (Column col : availableCols) {
                if (! addToList.contains(col) && (! otherList.contains(col))) {
                    addToList.add(col);

                    // add to list used as the return value
                    returnedColumnsAdded.add(col);
                }
            }

        }

        return returnedColumnsAdded;
    }

    /**
     * Get underlying table in data source
     * @return Table
     */
    private Table getPhysicalTable()
    {
        return _dataSource.getTable();
    }

    // The following two methods share the following argument checking:
    // 1. Inputs must be non-null physical columns
    // 2. Input columns must belong to the data source's physical table.
    private void verifyInputPhysicalColumn(Object obj) throws MetadataException
    {
        if (obj != null) {
            // Only OMAColumn and InMemoryColumn instances are accepted.
            IQModelImplUtilities.ensureProperArgumentType(obj, new Class[]
            {
                OMAColumn.class, InMemoryColumn.class
            });
            final Column col = (Column) obj;

            // 2. verify column and table-data source link
            Table table = col.getOwningTable();

            Table dstPhysTable = _dataSource.getTable();
            // Compared by identity. The column's owning table must be the very object the data
            // source returns.
            if (table != dstPhysTable) {
                MessageFormatter error = IQModelImplUtilities.getMessageFormatter(
                    "ColumnManagerImpl.PhysicalColumnAndTableDataSourceUseDifferentTable.fmt.txt", col,
                    _dataSource);
                throw new MetadataException(error);
            }
        } else {
            MessageFormatter formatter = IQModelImplUtilities.getMessageFormatter(
                "ColumnManagerImpl.InputColumnMustBeProvided.txt");
            // A null column raises this exception rather than a MetadataException.
            throw new IQueryServicesIllegalArgumentException(formatter);
        }
    }

    /**
     * Stops at the first bad element. objs must be non-null, which is why callers pass the
     * defensive list.
     */
    private void verifyInputPhysicalColumns(Collection objs) throws MetadataException
    {
        Iterator it = objs.iterator();
        while (it.hasNext()) {
            Object obj = it.next();
            verifyInputPhysicalColumn(obj);
        }
    }

    /**
     * Correct state check which <br>
     * 1.state owning object has some data sources<br>
     * 2.data source table exists<br>
     * 3.no omitted column is used by the data source
     */
    void validateToSetOnDST() throws MetadataException
    {
        // Runs first so that _dataSource is known to be non-null before it is queried below.
        validateState();

        // columns used by the data source may not be omitted
        Collection usedColumns = _dataSource.getUsedPhysicalColumns();

        Iterator it = _omittedColumns.iterator();

        while (it.hasNext()) {

            Column omittedCol = (Column) it.next();

            // The first used column found in the omitted list throws. Kept columns are not checked
            // here.
            if (usedColumns.contains(omittedCol)) {

                MessageFormatter error = IQModelImplUtilities.getMessageFormatter(
                    "ColumnManagerImpl.UsedColumnCannotBeOmitted.fmt.txt", omittedCol);
                throw new MetadataException(error);

            }
        }
    }

    /**
     * Checks if owner is set up and data source set up properly.
     */
    private void validateState() throws MetadataException
    {
        // owner not set up
        if (_dataSource == null) {
            MessageFormatter error = IQModelImplUtilities.getMessageFormatter(
                "ColumnManagerImpl.ColumnManagerHasNoDataSource.txt");
            throw new MetadataException(error);
        }

        // check for no data source table
        Table dstPhysTable = _dataSource.getTable();
        if (dstPhysTable == null) {
            MessageFormatter error = IQModelImplUtilities.getMessageFormatter(
                "ColumnManagerImpl.DataSourceHasNoPhysicalTable.fmt.txt",
                _dataSource.getIdentityString());
            throw new MetadataException(error);
        }

        // create concatenation of omitted and kept columns lists
        List<Column> cols = ListUtils.newList(_omittedColumns);
        // Kept and omitted columns must both belong to the data source's current table, compared
        // by identity.
        cols.addAll(_keptColumns);

        // iterate through these columns and make sure all columns belong to physical
        // table which DST points to
        Iterator it = cols.iterator();
        while (it.hasNext()) {

            Column physCol = (Column) it.next();
            Table physTable = physCol.getOwningTable();

            if (physTable != dstPhysTable) {
                MessageFormatter error = IQModelImplUtilities.getMessageFormatter(
                    "ColumnManagerImpl.ManagedColumnsAndDataSourceUseDifferentTables.fmt.txt",
                    _dataSource.getIdentityString());
                throw new MetadataException(error);
            }
        }
    }

    protected void writeDefinition(Element thisElement, WritingContext writingContext)
        throws MetadataException
    {
        super.writeDefinition(thisElement, writingContext);

        // if not default, write out boolean
        IQModelImplUtilities.setBooleanAttr(thisElement, "autoKeepNewColumns",
            _autoKeepNewColumns, DEFAULTVALUE_AUTO_KEEP_NEW_COLUMNS);

        writeRelatedObjects(_keptColumns, thisElement, writingContext, "KeptColumns");

        // only persist the omitted columns if they exist
        if (_omittedColumns.size() > 0) {
            String omittedColsAttr = createOmittedColsAttr();
            IQModelImplUtilities.setAttr(thisElement, "omittedColumns", omittedColsAttr);
        }

    }

    /**
     * Builds a string to write out with the omitted columns attribute.
     */
    private String createOmittedColsAttr() throws MetadataException
    {
        StringBuffer sb = new StringBuffer();

        // Pairs are separated by ';' and name from type by ','. For example, NAME of type C and
        // AGE of type N give "NAME,C;AGE,N".
        for (int i = 0; i < _omittedColumns.size(); i++) {
            Column col = _omittedColumns.get(i);

            if (sb.length() != 0) {
                sb.append(';');
            }
            sb.append(col.getSasName());
            sb.append(',');
            sb.append(col.getSasType());
        }

        return sb.toString();
    }

    /**
     * Resolves omitted columns within a given physical table.
     *
     * @param physicalTable physical table
     */
    void resolveOmittedColumns(Table physicalTable) throws MetadataException
    {
        // only if the object is an OMATable do we resolve the persisted omitted
        // columns
        if (physicalTable instanceof OMATable) {
            OMATable omaTable = (OMATable) physicalTable;
            // Replaces the list outright. For any other table type, both the list and the
            // persisted string are left as they were.
            _omittedColumns = parseAndResolveOmittedColumns(omaTable, _persistedOmittedCols);
        }
    }

    /**
     * Parses omitted column string and resolves it.
     */
    private List parseAndResolveOmittedColumns(OMATable resolveColsWithinTable,
        String writtenOmittedCols) throws MetadataException
    {
        List resolvedCols = new ArrayList();

        List resolveWithinColumns = DataSourceTableImpl2.getColumnsUsingJomaCache(resolveColsWithinTable);
        parseAndResolveOmittedColumnsOfType(resolveColsWithinTable, resolveWithinColumns, writtenOmittedCols,
            resolvedCols);

        return resolvedCols;
    }

    /**
     * Resolves the "sasName,sasType" pairs, separated by semicolons, within
     * the given columns and adds the resulting columns to accumulateColumns.
     */
    private void parseAndResolveOmittedColumnsOfType(OMATable resolveColsWithinTable, List resolveWithinColumns,
        String writtenOmittedColumnNames, List accumulateColumns) throws MetadataException
    {
        // nothing to do for an empty string
        if (writtenOmittedColumnNames.length() > 0) {

            // StringTokenizer skips empty tokens, so ";;" or a trailing ';' yields no columns.
            StringTokenizer st = new StringTokenizer(writtenOmittedColumnNames, ";");

            while (st.hasMoreTokens()) {
                // get the pair, which will be columnName,columnType
                String token = st.nextToken();

                String sasColumnName;
                String sasColumnType;

                // Splits at the first comma: "AGE,N" gives name AGE and type N, and anything after
                // the first comma stays in the type. A bare "AGE" gets type C.
                int iComma = token.indexOf( ',' );
                if ( iComma == -1 ) {

                    // missing sasType -- resolve as char
                    sasColumnName = token;
                    sasColumnType = "C";
                } else {
                    sasColumnName = token.substring(0, iComma);
                    sasColumnType = token.substring(iComma + 1);
                }

                OMAColumn col = getColumn(resolveColsWithinTable, resolveWithinColumns, sasColumnName, sasColumnType);

                accumulateColumns.add(col);
            }
        }
    }

    private OMAColumn getColumn(OMATable resolveColsWithinTable, List resolveWithinColumns, String sasColumnName,
        String sasColumnType) throws MetadataException
    {
        // find the column in the oma table.  That may fail due to changes in
        // the column metadata since the columns was omitted.
        OMAColumn out = V2ResourceResolver.findColumn(resolveWithinColumns, sasColumnName, sasColumnType);
        // An unmatched pair becomes an external-reference column owned by the table. It then
        // passes the owning-table checks and is still written back by name. The flag is true only
        // for a type of "N" in either case; every other type, including the "C" default, gives
        // false.
        if (out == null) {
            // then create an external reference column identified by
            // sasName and sasType.
            out = new OMAColumn();
            out.setOwningTable(resolveColsWithinTable);
            out.setExternalReferenceInfo(sasColumnName, 
                "N".equalsIgnoreCase(sasColumnType));
        }

        return out;
    }

    public void consumeAttributes(AttributesProvider attrsProvider) throws SAXException
    {
        super.consumeAttributes(attrsProvider);

        _autoKeepNewColumns = attrsProvider.consumeBooleanAttr("autoKeepNewColumns",
            DEFAULTVALUE_AUTO_KEEP_NEW_COLUMNS);
        // Kept as raw text. _omittedColumns is not touched until resolveOmittedColumns is called
        // with the table.
        _persistedOmittedCols = attrsProvider.consumeAttr("omittedColumns", "");
    }

    public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException
    {
        super.consumeRelatedObjects(riHolder);
        // Kept columns are read back only as OMAColumn objects.
        _keptColumns = riHolder.consumeObjects("KeptColumns", OMAColumn.class);
    }

    void setOwningTable(DataSourceTableImpl2 table)
    {
        // No null check here, unlike the constructor.
        _dataSource = table;
    }

    /**
     * Add reasons this columns manager is unusable.
     * @param reasons reasons an item is unusable
     */
    protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasons)
    {
        super.accumulateReasonsItemItselfIsUnusable(reasons);

        List keptCols = null;

        // don't bother even asking about unusability of contained items if
        // we don't have a data source, switch is off, we aren't an IMLE
        // data source, or the data source is not live.
        try {

            // All four conditions must hold, and an exception from any of them skips the report
            // entirely.
            if (_dataSource != null
                && _dataSource.getColumnsAreManaged()
                && _dataSource.isLive()
                && _dataSource.isIMLETable()) {
                keptCols = getKeptColumns();
            }
        } catch (MetadataException e) {
            // log at debug level and move on
            _logger.debug("Exception gotten asking on ColumnManager.getKeptColumns() "
                + "determining usability of the column manager.", e);
        }

        if (keptCols != null) {

            // report each kept column that is unresolved
            if (keptCols.size() > 0) {

                Iterator it = keptCols.iterator();
                while (it.hasNext()) {

                    AbstractModelItem colItem = (AbstractModelItem) it.next();

                    if (colItem.isUnresolved()) {

                        // If the name cannot be fetched, the reason is still added, with an empty
                        // name.
                        String sasColumnName = "";
                        try {
                            sasColumnName = ((Column) colItem).getSasName();
                        } catch (MetadataException e) {
                            _logger.debug("Exception gotten asking for column name", e);
                        }

                        Reason reason =
                            new Reason(
                                colItem,
                                Reason.REASON_NOT_USABLE_IN_QUERY,
                                237,
                                "ColumnManagerImpl.KeptColumnIsUnresolved.fmt.txt",
                                sasColumnName,
                                _dataSource);

                        reasons.add(reason);
                    }
                }

            } else {
                // no kept columns in an IMLE data source--then the
                // IMLE data source will never be usable.
                reasons.add(
                    new Reason(
                        this,
                        Reason.REASON_NOT_USABLE_IN_QUERY,
                        236,
                        "ColumnManagerImpl.NoKeptColumnsInIMLEDataSource.fmt.txt",
                        _dataSource.getIdentityString()));
            }
        }
    }

    /**
     * Delete omitted column item
     * @param column to delete
     */
    public void deleteOmittedColumn(Column column) throws MetadataException
    {
        changeableCheck();

        _dataSource.columnsNotManagedCheck();

        // argument checking plus column belongs to the table
        verifyInputPhysicalColumn(column);

        // Does nothing unless the column is omitted, unresolved and not used by the data source.
        // No change event is fired.
        doOmittedDelete(column);
    }

    private void doOmittedDelete(Column column) throws MetadataException
    {
        // column must be omitted
        // column must be unresolved
        // column is not used by data source

        if (_omittedColumns.contains(column)
            && column.isUnresolved()
            && _dataSource != null) {

            List<Column> usedColumns = _dataSource.getUsedPhysicalColumns();

            if (!usedColumns.contains(column)) {
                // remove unused unresolved column
                _omittedColumns.remove(column);
            }
        }
    }
}

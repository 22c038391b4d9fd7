/*
 * Builds a DataSelection for exporting a cube's detail or reach-through data. The
 * ExportCubeProcessor supplies the fact table, its data set options and the referenced columns.
 * Without reach-through, each dimension table is added as a further data source with an inner join
 * on its key columns. Each used column then gets a base data item plus regular and/or
 * forced-format references as result items. Hierarchy member columns get extra level result items,
 * tagged through extended attributes. A names map shared across one build keeps every generated ID
 * unique, and the builder closes only a processor it created itself.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.entities.AttributeDescriptor;
import com.ralnoro.entities.AttributeGroupInterface;
import com.ralnoro.entities.AttributeSetException;
import com.ralnoro.entities.EntityInterface;
import com.ralnoro.entities.persist.EntityFactory;
import com.ralnoro.iquery.metadata.Cardinality;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.ExportCubeMlsLanguage;
import com.ralnoro.iquery.metadata.business.ExportHierarchyColumnDef;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.JoinType;
import com.ralnoro.iquery.metadata.business.JoinTypeList;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.RootDataItem;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.parser.ExpressionIdentifier;
import com.ralnoro.iquery.metadata.expr.parser.ExpressionIdentifierList;
import com.ralnoro.iquery.metadata.expr.relational.ConditionalExpressionAdapter;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_TestForNull;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.physical.AccessPath;
import com.ralnoro.iquery.metadata.physical.AccessPathToRelationalData;
import com.ralnoro.iquery.metadata.physical.Key;
import com.ralnoro.iquery.metadata.physical.OMAResourceFactory;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.RelationalServer;
import com.ralnoro.iquery.metadata.physical.Schema;
import com.ralnoro.iquery.metadata.physical.Server;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.physical.oma.OMAColumn;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.Column;
import com.ralnoro.metadata.remote.Cube;
import com.ralnoro.metadata.remote.DataTable;
import com.ralnoro.metadata.remote.Dimension;
import com.ralnoro.metadata.remote.Hierarchy;
import com.ralnoro.metadata.remote.Level;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.SASLibrary;
import com.ralnoro.metadata.remote.ServerContext;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExportCubeDataDsBuilder
{
    static final Logger _logger = LogManager.getLogger(ExportCubeDataDsBuilder.class);

    /**
     * Extended-attribute names on data items. Each value is a comma-separated list of
     * "hierarchyUniqueName#position#format" entries written by addToAttrValue;
     * getUsedByFormattedHierarchies reads the formatted one back.
     */
    public static final String DATA_ITEM_ATTRIBUTE_FORMATTED_HIER_COL = "FORMATTED_HIER_COL";
    public static final String DATA_ITEM_ATTRIBUTE_UNFORMATTED_HIER_COL = "UNFORMATTED_HIER_COL";

    private final SessionContextInterface   _session;
    private final IntelligentQueryMetadataServiceInterface _iqService;
    private final DataSourceCube            _dataSourceCube;
    /**
     * Created lazily by getExportCubeProcessor, or supplied through setExportCubeProcessor.
     */
    private ExportCubeProcessor             _cubeProcessor  = null;
    /**
     * True only while _cubeProcessor was created here, so close() and setExportCubeProcessor never
     * close a processor supplied by a caller.
     */
    private boolean                         _ownsCubeProcessor = false;

    /**
     * No processor is created here; the first call that needs one builds it.
     */
    public ExportCubeDataDsBuilder(final @Nonnull SessionContextInterface session,
                                   final @Nonnull IntelligentQueryMetadataServiceInterface iqService,
                                   final @Nonnull DataSourceCube dataSourceCube)
    {
        _session = session;
        _iqService = iqService;
        _dataSourceCube  = dataSourceCube;
    }

    /**
     * Ownership is cleared before closing, so a second call does nothing; the next
     * getExportCubeProcessor builds a fresh processor. A supplied processor is left open for its
     * supplier.
     */
    public void close()
    {
        if (_cubeProcessor != null && _ownsCubeProcessor)
        {
            _ownsCubeProcessor = false;
            _cubeProcessor.close();
            _cubeProcessor = null;
        }
    }

    /**
     * Lazily builds and takes ownership of a processor for the cube; later calls return the same
     * instance until close() or setExportCubeProcessor replaces it.
     */
    public ExportCubeProcessor getExportCubeProcessor()
        throws MetadataException
    {
        if (_cubeProcessor == null)
        {
            if (_dataSourceCube == null)
                throw new MetadataException(getMsgCannotBuildDataSelectionForExport(_dataSourceCube));
            _cubeProcessor = newCubeProcessor(_dataSourceCube);
            _ownsCubeProcessor = true;
        }
        return _cubeProcessor;
    }

    /**
     * Closes the previous processor only if this builder created it, then adopts the new one
     * without ownership. Passing null makes the next getExportCubeProcessor build a new owned
     * processor.
     */
    public void setExportCubeProcessor(final ExportCubeProcessor newCubeProcessor)
        throws MetadataException
    {
        if (_ownsCubeProcessor)
        {
            if (_cubeProcessor != null)
                _cubeProcessor.close();
        }
        _cubeProcessor = newCubeProcessor;
        _ownsCubeProcessor = false;
    }

    private ExportCubeProcessor newCubeProcessor(final DataSourceCube dataSourceCube)
    {
        return new ExportCubeProcessor(dataSourceCube);
    }

    /**
     * True whenever a cube was supplied; newDataSelection refuses to build otherwise.
     */
    public boolean canHandle()
        throws MetadataException
    {
        return _dataSourceCube != null;
    }

    /**
     * Uses RASE join conditions, regular data items only, no forced-format items, formatted
     * values, selected-item format type 1 and no MLS language.
     */
    public DataSelection newDataSelection(final Locale computationLocale,
                                          final boolean ignoreReachThruTable,
                                          final boolean includeAllColumns)
        throws MetadataException
    {
        return newDataSelection(computationLocale, true, true, false, false, 1, null, ignoreReachThruTable, includeAllColumns);
    }

    /**
     * Same defaults as the overload above, but passes the MLS language through so the processor
     * can pick language-specific tables.
     */
    public DataSelection newDataSelection(final Locale computationLocale,
                                          final ExportCubeMlsLanguage exportMlsLanguage,
                                          final boolean ignoreReachThruTable,
                                          final boolean includeAllColumns)
        throws MetadataException
    {
        return newDataSelection(computationLocale, true, true, false, false, 1, exportMlsLanguage, ignoreReachThruTable, includeAllColumns);
    }

    public DataSelection newDataSelection(final Locale computationLocale,
                                          final boolean useRaseJoinConditions,
                                          final boolean addRegularDataItems,
                                          final boolean addForcedFormatDataItems,
                                          final boolean queryUnformattedValues,
                                          final int siFormatType,
                                          final ExportCubeMlsLanguage exportMlsLanguage,
                                          final boolean ignoreReachThruTable,
                                          final boolean includeAllColumns)
        throws MetadataException
    {
        // canHandle is checked first so a missing cube fails with the export message rather than
        // inside the processor.
        if (!canHandle())
            throw new MetadataException(getMsgCannotBuildDataSelectionForExport(_dataSourceCube));

        ExportCubeMlsLanguage language = exportMlsLanguage;

        // May create and take ownership of the processor as a side effect.
        ExportCubeProcessor cubeProcessor = getExportCubeProcessor();

        Cube omrCube = cubeProcessor.getOmrCube();

        try
        {
            DataSelection ds = newDataSelection(_session, _iqService, _dataSourceCube, omrCube, computationLocale, cubeProcessor, useRaseJoinConditions, addRegularDataItems, addForcedFormatDataItems, queryUnformattedValues, siFormatType, language, ignoreReachThruTable, includeAllColumns);
            return ds;
        }
        catch (RemoteException e)
        {
            throw new MetadataException(e);
        }
        catch (MdException e)
        {
            throw new MetadataException(e);
        }
        catch (ServiceException e)
        {
            throw new MetadataException(e);
        }
    }

    /**
     * Does the build in five steps: choose the fact table, add it and any joined tables as data
     * sources, pick the columns to include, create data items for them, and add hierarchy level
     * items. Later steps rely on the names and sources maps filled by earlier ones.
     */
    private DataSelection newDataSelection(SessionContextInterface session, IntelligentQueryMetadataServiceInterface iqService, DataSourceCube dataSourceCube, Cube omrCube, Locale computationLocale, ExportCubeProcessor cubeProcessor,
                                           boolean useRaseJoinConditions,
                                           boolean addRegularDataItems,
                                           boolean addForcedFormatDataItems,
                                           boolean queryUnformattedValues,
                                           int siFormatType,
                                           ExportCubeMlsLanguage language,
                                           boolean ignoreReachThruTable,
                                           boolean includeAllColumns) throws RemoteException, MdException, MetadataException, ServiceException
    {
        // Reach-through is used only when the caller does not ignore it and the processor reports
        // a reach-through table for this language; the choice decides both the fact table and
        // whether dimensions are joined.
        boolean useReachThru = !ignoreReachThruTable && cubeProcessor.useReachThruTable(language);

        DataTable factTable;
        String factTableDataSetOptions;

        if (useReachThru)
        {
            factTable = cubeProcessor.getReachThruTable(language);
            factTableDataSetOptions = cubeProcessor.getReachThruTableDataSetOptions();
        }
        else
        {
            factTable = cubeProcessor.getDetailTable(language);
            factTableDataSetOptions = cubeProcessor.getDetailTableDataSetOptions();
        }

        // The fact table's library must map to a server context; that context also serves as the
        // fallback for every other table in newAccessPath, so a missing one aborts the build.
        SASLibrary factSchema = ExportCubeProcessor.getLibrary(factTable);

        ServerContext defaultServerContext = ExportCubeProcessor.getServerContext(factSchema);

        if (defaultServerContext == null)
        {
            throw new MetadataException(getMsgSchemaNotAssociatedWithServer(factSchema));
        }

        DataSelection ds = DataSelectionFactory.newDataSelection(session, iqService, computationLocale);
        ds.setID("ExportCubeDS");

        // Maps each data source and data item to its generated ID. getNewColumnName and
        // newDataSource check its values to avoid duplicate IDs. Insertion order is kept.
        Map<Object, String> names = new LinkedHashMap<Object, String>();
        // The prefix yields IDs such as RT1 or FACT1 for the fact source, and base data items
        // later take their IDs from this prefix.
        DataSourceTable detailDST = newDataSource(ds, factTable
            , useReachThru ? "RT" : "FACT",
            names, dataSourceCube, defaultServerContext, factTableDataSetOptions);
        ds.addDataSource(detailDST);
        /*
         * Tables already included as data sources in the DataSelection.
         */
        final Map<DataTable, DataSourceTable> sources = new LinkedHashMap<DataTable, DataSourceTable>();
        sources.put(factTable, detailDST);

        // Copied into a map this method can extend, because joinDimensions adds dimension entries
        // holding each dimension's key columns.
        final Map<Object, List<ExportOutputColumnDef>> referencedColumns = new LinkedHashMap<Object, List<ExportOutputColumnDef>>();
        referencedColumns.putAll(cubeProcessor.getOutputColumnReferences(language));

        // With reach-through, only the one table is queried and no joins are added.
        if (!useReachThru)
            joinDimensions(cubeProcessor, defaultServerContext, ds, dataSourceCube, omrCube, names, sources, language, factTableDataSetOptions, useRaseJoinConditions, referencedColumns);

        // Left null when all columns are wanted; the short-circuit OR in the loop below then never
        // reads it.
        Set<String> used = null;
        if (!includeAllColumns)
        {
            used = getUsedTableColumnNames(
                referencedColumns, useReachThru, factTable);
        }

        // Pairs each data item reference with its source column; insertion order means that, for
        // one column, the regular reference is matched before its forced-format twin.
        Map<DataItem, QualifiedColumn> items = new LinkedHashMap<DataItem, QualifiedColumn>();

        for (Map.Entry<DataTable, DataSourceTable> entry : sources.entrySet())
        {
            DataSourceTable dst = entry.getValue();
            DataTable dt = entry.getKey();
            String sasTableName = dt.getTableName();
            List<QualifiedColumn> qualifiedColumns = dst.getQualifiedColumns();
            for (QualifiedColumn thisColumn : qualifiedColumns)
            {
                String sasColumnName = thisColumn.getSasName();
                // The key matches getUsedTableColumnNames, e.g. table Fact and column Sales give
                // "fact.sales", so the comparison is case-insensitive.
                boolean includeColumn = includeAllColumns || used.contains(sasTableName
                    .toLowerCase() + "." + sasColumnName.toLowerCase());
                if (includeColumn)
                {
                    // The base item is created and added as a business item even when both add
                    // flags are false; the references below are the result items.
                    DataItem item = newDataItem(thisColumn, ds, names);
                    if (addRegularDataItems)
                    {
                        // The regular reference takes its ID from the SAS column name; the
                        // forced-format one below uses "ff" plus that name, e.g. SALES and
                        // ffSALES.
                        DataItem newDir = newDir(thisColumn, ds, names, item,
                            sasColumnName, false);
                        items.put(newDir, thisColumn);
                        ds.addResultItem(newDir, Role.COLUMN);
                    }
                    if (addForcedFormatDataItems)
                    {
                        DataItem newDirFF = newDir(thisColumn, ds, names, item,
                            "ff" + sasColumnName, true);
                        items.put(newDirFF, thisColumn);
                        ds.addResultItem(newDirFF, Role.COLUMN);
                    }
                }
            }
        }

        // Hierarchy level items are added only when the cube has dimensions.
        List<Dimension> dimensions = cubeProcessor.getDimensions();
        if (dimensions.size() > 0)
        {
            EntityFactory entityFactory = new EntityFactory();
            Set<Object> keySet = referencedColumns.keySet();

            // Keys also include Dimension objects added by joinDimensions; only hierarchy column
            // definitions are handled here.
            for (Object object : keySet)
            {
                if (object instanceof ExportHierarchyColumnDef)
                {
                    ExportHierarchyColumnDef memberColumnDef = (ExportHierarchyColumnDef) object;
                    for (Map.Entry<DataItem, QualifiedColumn> itemQcPair : items.entrySet())
                    {

                        DataItem item = itemQcPair.getKey();
                        QualifiedColumn itemQcColumn = itemQcPair.getValue();
                        Column memberPhyColumn = memberColumnDef.getCol();
                        // Only the first matching item is used (break below); hierarchyColumn
                        // returns null when it only tagged an existing item, so nothing new is
                        // added then.
                        boolean match = isMatch(itemQcColumn, memberPhyColumn, useReachThru);
                        if (match)
                        {
                            DataItem newResultItem = hierarchyColumn(ds, item,
                                itemQcColumn, addForcedFormatDataItems, names,
                                entityFactory, memberColumnDef, memberColumnDef.getHier());
                            if (newResultItem != null)
                                ds.addResultItem(newResultItem, Role.COLUMN);
                            break;
                        }
                    }
                }
            }
        }

        // The property is set only when true; a false flag leaves the selection's default.
        if (queryUnformattedValues)
            ds.setQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA, queryUnformattedValues);

        // Zero leaves each item's format type alone; any other value is applied to every selected
        // item, including the hierarchy level items added above.
        if (siFormatType != 0)
        {
            for (SelectedItem selectedItem : ds.getSelectedItems())
                selectedItem.setFormatType(siFormatType);
        }

        return ds;
    }

    /**
     * Matches a data selection column to a cube metadata column in one of two ways. With
     * reach-through, or for non-OMA columns, SAS column names are compared ignoring case, e.g.
     * "Region" matches "REGION". In detail mode the owning table SAS names must then also be
     * equal, and that comparison is case-sensitive. An OMA column in detail mode matches only when
     * its OMA object equals the metadata column.
     */
    public static boolean isMatch(final QualifiedColumn qualifiedColumn
        , final Column dataTableColumn, boolean useReachThru)
        throws MetadataException, RemoteException, MdException
    {
        com.ralnoro.iquery.metadata.physical.Column itemPhyColumn = qualifiedColumn.getColumn();
        boolean match = false;

        if (useReachThru || !(itemPhyColumn instanceof OMAColumn))
        {
            String colName = itemPhyColumn.getSasName();
            if (colName.equalsIgnoreCase(dataTableColumn.getSASColumnName()))
            {
                if (useReachThru)
                {
                    match = true;
                }
                else
                {
                    String tabName = itemPhyColumn.getOwningTable().getSasName();
                    if (tabName.equals(dataTableColumn.getTable().getTableName()))
                    {
                        match = true;
                    }
                }
            }
        }
        else
        {
            CMetadata omaObject = ((OMAColumn) itemPhyColumn).getOMAObject();
            if (dataTableColumn.equals(omaObject))
                match = true;
        }
        return match;
    }

    /**
     * Builds lowercase "table.column" keys for every referenced column. Under reach-through every
     * column is attributed to the reach-through table, since the query reads only that table.
     */
    private Set<String> getUsedTableColumnNames(
        Map<Object, List<ExportOutputColumnDef>> referencedColumns
        , boolean useReachThru
        , final DataTable reachThruTable) throws RemoteException
    {
        Set<String> used = new LinkedHashSet<String>();

        for (List<ExportOutputColumnDef> outputColumnDefs : referencedColumns.values())
        {
            for (ExportOutputColumnDef outputColumnDef : outputColumnDefs)
            {
                String refsSasColumnName = outputColumnDef.getSasColumnName();
                String refsSasTableName;
                if (useReachThru)
                    refsSasTableName = reachThruTable.getTableName();
                else
                    refsSasTableName = outputColumnDef.getSasTableName();
                used.add(refsSasTableName
                    .toLowerCase() + "." + refsSasColumnName.toLowerCase());
            }
        }
        return used;
    }

    /**
     * Joins each dimension that has a dimension-table key or a fact-table key; a dimension missing
     * either key throws. Both key columns are added to the dimension's referenced list, so they
     * are kept even when not all columns are included. The fact-side key table is added with the
     * fact data set options and the "FACT" prefix, so a table other than the fact table becomes
     * FACT2. The dimension table uses that dimension's own options. A table shared by several
     * dimensions is added once, with the options of the first dimension that needs it.
     */
    private void joinDimensions(ExportCubeProcessor cubeProcessor,
                                final ServerContext defaultServerContext
        , DataSelection ds, DataSourceCube dataSourceCube, Cube omrCube
        , Map<Object, String> names, Map<DataTable
        , DataSourceTable> sources, ExportCubeMlsLanguage language
        , final String factTableDataSetOptions, boolean useRaseJoinConditions
        , Map<Object, List<ExportOutputColumnDef>> referencedColumns)
        throws RemoteException, MdException, MetadataException
        , ServiceException
    {
        Map<Dimension, ExportOutputColumnDef> dimKeyColumns = new LinkedHashMap<Dimension, ExportOutputColumnDef>();
        dimKeyColumns.putAll(cubeProcessor.getDimKeyColumnReferences(language));

        Map<Dimension, ExportOutputColumnDef> factKeyColumns = new LinkedHashMap<Dimension, ExportOutputColumnDef>();
        factKeyColumns.putAll(cubeProcessor.getFactKeyColumnReferences(language));

        Set<Dimension> joinedDimensions = new LinkedHashSet<Dimension>(dimKeyColumns.keySet());
        joinedDimensions.addAll(factKeyColumns.keySet());

        for (Dimension dimension : joinedDimensions)
        {
            // Dimensions without referenced columns get an empty list, so their keys can still be
            // recorded.
            List<ExportOutputColumnDef> list = referencedColumns.get(dimension);

            if (list == null)
            {
                list = new ArrayList<ExportOutputColumnDef>();
                referencedColumns.put(dimension, list);
            }

            ExportOutputColumnDef dimKeyColumnDef = dimKeyColumns.get(dimension);
            if (dimKeyColumnDef == null)
                throw new MetadataException(getMsgCouldNotFindDimTableKeyColumn(omrCube, dimension));
            if (!list.contains(dimKeyColumnDef))
                list.add(dimKeyColumnDef);
            Column dimKeyColumn = dimKeyColumnDef.getColumn();

            ExportOutputColumnDef factKeyColumnDef = factKeyColumns.get(dimension);
            if (factKeyColumnDef == null)
                throw new MetadataException(getMsgCouldNotFindFactTableKeyColumn(omrCube, dimension));
            if (!list.contains(factKeyColumnDef))
                list.add(factKeyColumnDef);
            Column factKeyColumn = factKeyColumnDef.getColumn();

            DataTable factKeyTable = factKeyColumn.getTable();
            ensureTableAdded(ds, dataSourceCube, sources, factKeyTable, "FACT"
                    , names, defaultServerContext, factTableDataSetOptions)
                ;
            DataSourceTable factDST = sources.get(factKeyTable);
            // Key columns are looked up by SAS name in the data source's qualified columns; see
            // findQualifiedColumn.
            QualifiedColumn factQC = findQualifiedColumn(factDST, factKeyColumn);

            DataTable dimKeyTable = dimKeyColumn.getTable();
            final String dimTableDataSetOptions = cubeProcessor.getDimensionTableDataSetOptions(dimension);
            ensureTableAdded(ds, dataSourceCube, sources, dimKeyTable, "DIM"
                    , names, defaultServerContext, dimTableDataSetOptions);
            DataSourceTable dimDST = sources.get(dimKeyTable);
            QualifiedColumn dimQC = findQualifiedColumn(dimDST, dimKeyColumn);
            // The fact side is passed as the detail table, so the join runs fact to dimension,
            // many to one.
            Join join = newJoin(ds, factDST, factQC, dimDST, dimQC, JoinType.INNER, useRaseJoinConditions);
            ds.addBusinessRule(join);
        }
    }

    /**
     * Tags a base item with the hierarchy it serves, and creates a formatted level item when the
     * base item cannot also carry the formatted values. setFFvalue is false only for a char base
     * whose chosen format is "" or "$."; a null format or a numeric base always asks for forced
     * formatting. For example, a numeric regular reference with level format DOLLAR12.2 gets
     * setFFvalue true. Its forced-format flag is false, so it is not reused and formattedItem
     * builds a new item. The unformatted attribute always goes on the base item.
     */
    private DataItem hierarchyColumn(DataSelection ds, DataItem baseItem
        , QualifiedColumn itemQcColumn
        , boolean addForcedFormatDataItems, Map<Object, String> names
        , EntityFactory entityFactory
        , ExportHierarchyColumnDef memberColumnDef
        , Hierarchy hierarchy)
        throws RemoteException, MetadataException, InvalidIDException
    {
        int ord = memberColumnDef.getPosition();
        Column memberPhyColumn = memberColumnDef.getCol();
        Level lev = memberColumnDef.getLev();
        String format = getFormatToUse(lev, memberPhyColumn, itemQcColumn);

        // Type code 3 is what this code treats as char (it also selects the "$." default in
        // ensureValidFormat).
        boolean baseIsChar = (baseItem.getExpressionType() == 3);

        boolean setFFvalue = ((format == null) || !baseIsChar ||
            (!format.equals("") && !format.equals("$.")));

        boolean reuseOrig = reuseOriginalDataItem(baseItem, format, baseIsChar,
            setFFvalue);

        String uniqueHierarchyName = hierarchy.getUniqueName();

        addToAttrValue(entityFactory, baseItem, DATA_ITEM_ATTRIBUTE_UNFORMATTED_HIER_COL,
            uniqueHierarchyName, ord, format);

        DataItem newResultItem;
        // When reused, the base item carries the formatted tag as well and no new result item is
        // returned.
        if (reuseOrig)
        {
            addToAttrValue(entityFactory, baseItem, DATA_ITEM_ATTRIBUTE_FORMATTED_HIER_COL,
                uniqueHierarchyName, ord, format);
            newResultItem = null;
        }
        else
        {
            newResultItem = formattedItem(ds, baseItem, itemQcColumn,
                addForcedFormatDataItems, names, entityFactory, memberColumnDef,
                ord, format, setFFvalue, uniqueHierarchyName);
        }

        return newResultItem;
    }

    /**
     * Reuse is allowed only for a detail-usage item whose forced-format flag equals setFFvalue and
     * whose format matches the new one. Null, blank and, for char items, "$." all count as empty
     * and match each other. For example, a char regular reference with no format and level format
     * "$." gives oldFF false, setFFvalue false and both formats empty, so it is reused.
     */
    private boolean reuseOriginalDataItem(
        DataItem baseItem, String format, boolean baseIsChar, boolean setFFvalue)
    {
        boolean reuse = false;

        DataItemActionType oldUsage = baseItem.getUsage();
        if (oldUsage.equals(DataItemActionType.USAGE_DETAIL))
        {
            boolean oldFF = baseItem.isFormattingForced();
            String oldFormat = baseItem.getFormat();
            boolean oldFormatEmpty = (oldFormat == null) ||
                oldFormat.trim().isEmpty() || (baseIsChar && oldFormat.trim().equals("$."));
            boolean newFormatEmpty = (format == null) ||
                format.trim().isEmpty() || (baseIsChar && format.trim().equals("$."));
            boolean formatsMatch = (oldFormatEmpty && newFormatEmpty) ||
                (oldFormat != null && oldFormat.equals(format));

            if (((oldFF == setFFvalue)) && formatsMatch)
                reuse = true;
        }
        return reuse;
    }

    /**
     * Produces the formatted level item. When forced formatting is wanted and no forced-format
     * items were added, it is imitated with a PUT expression item, or an equal item already in the
     * selection is reused. Otherwise a level reference to the base item is made with the format
     * set and the forced-format flag as requested. Returns null when an existing item was reused;
     * that item then only gains the formatted-hierarchy tag.
     */
    private DataItem formattedItem(DataSelection ds, DataItem baseItem, QualifiedColumn itemQcColumn, boolean addForcedFormatDataItems, Map<Object, String> names, EntityFactory entityFactory, ExportHierarchyColumnDef memberColumnDef, int ord, String format, boolean setFFvalue, String uniqueHierarchyName) throws MetadataException, InvalidIDException, RemoteException
    {
        boolean reusePreviousFF = false;
        StringExpressionUtil exprUtil = StringExpressionUtil.getInstance();
        boolean setFormat;

        DataItem item;
        if (setFFvalue && !addForcedFormatDataItems)
        {
            setFormat = true;
            /*
             * The column is a numeric column for which an output format has
             * been requested in the cube definition, or the cube definition
             * calls for forced formatting (which we emulate by inserting a
             * data item that uses the PUT function with the specified format
             * and then using that data item).
             */
            String format2 = ensureValidFormat(baseItem, itemQcColumn, format);
            /*
             * See if we have already defined a data item that reproduces the
             * calculation being created here.
             */
            ExpressionInterface putExpr = format2 == null ? null : newPutExpression(ds, itemQcColumn, format2);
            // Called even when no PUT expression could be built; only forced-format items can
            // match then.
            final DataItem found = findReusableFfItem(ds, exprUtil, itemQcColumn, format2, putExpr);
            if (found != null)
            {
                // We already have such a item.  Use it.
                item = found;
                reusePreviousFF = true;
            }
            else if (putExpr != null)
            {
                // We have to define it.
                item = newPutExprDataItem(ds, itemQcColumn, names, putExpr);
                // The new item already applies the format inside its PUT expression, so the level
                // reference gets neither forced formatting nor a format. The recorded format
                // becomes the defaulted one.
                setFFvalue = false;
                setFormat = false;
                format = format2;
            }
            else
                item = baseItem;
        }
        else
        {
            // Reached when forced formatting is not wanted or forced-format items already exist;
            // the level reference keeps the base item's expression and gets the chosen format.
            setFormat = true;
            item = baseItem;
        }

        DataItem newResultItem;
        DataItem attribItem;
        if (reusePreviousFF)
        {
            newResultItem = null;
            attribItem = item;
        }
        else
        {
            newResultItem = newHierColDataItem(ds, item, memberColumnDef,
                setFormat, format, setFFvalue, names);
            attribItem = newResultItem;
        }

        // The tag goes on whichever item will carry the formatted values: the reused item, or the
        // new level reference.
        addToAttrValue(entityFactory, attribItem, DATA_ITEM_ATTRIBUTE_FORMATTED_HIER_COL,
            uniqueHierarchyName, ord, format);
        return newResultItem;
    }

    /**
     * Looks through the result columns with detail usage for an item that already yields the same
     * formatted values. A forced-format item matches when its expression type equals the column's,
     * its format equals the wanted one (both null, or equal after trimming) and its expression
     * text equals the column's text. A non-forced item of type 3 matches when its expression text
     * equals the PUT expression's text. Returns the first match, or null.
     */
    private DataItem findReusableFfItem(DataSelection ds
        , StringExpressionUtil exprUtil, QualifiedColumn itemQcColumn
        , String format, ExpressionInterface putExpr)
        throws MetadataException
    {
        // Texts are rendered in business and physical scope and trimmed, so only the generated
        // code is compared, not surrounding whitespace.
        String putText = putExpr == null ? null : exprUtil.getText(putExpr
            , ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE, ds).trim();
        String qcText = exprUtil.getText(itemQcColumn, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE, ds).trim();
        List<DataItem> currentItems = ds.getResultItems(Role.COLUMN);
        DataItem found = null;
        for (final DataItem dataItem : currentItems)
        {
            if (dataItem.getUsage().equals(DataItemActionType.USAGE_DETAIL))
            {
                String compText1 = null;
                String compText2 = null;

                boolean diFF = dataItem.isFormattingForced();
                int diType = dataItem.getExpressionTypeIgnoringFormattingForced();

                if (diFF)
                {
                    ExpressionInterface diExpr = dataItem.getExpression();
                    int diExType = diExpr.getExpressionType();
                    int qcType = itemQcColumn.getExpressionType();
                    if (qcType == diExType)
                    {
                        /*
                         * A forced-formatted item matches if its format is the
                         * same and its expression text equals the column's text.
                         */
                        String diFormat = dataItem.getFormat();
                        if ((format == null) && (diFormat == null) ||
                            ((format != null) && (diFormat != null) &&
                                format.trim().equals(diFormat.trim())))
                        {
                            compText1 = qcText;
                            compText2 = exprUtil.getText(diExpr, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE, ds).trim();
                        }
                    }
                }
                else
                {
                    if ((putText != null) && (diType == 3))
                    {
                        ExpressionInterface expression = dataItem.getExpression();

                        compText1 = putText;
                        compText2 = exprUtil.getText(expression, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE
                            , ds).trim();

                    }
                }
                if (compText1 != null && compText2 != null & compText1
                    .equals(compText2))
                {
                    /*
                     * Identical SAS code text is taken as equivalence of the
                     * two expressions.
                     */
                    found = dataItem;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Format priority is the level's SAS format if non-blank, then the physical column's if
     * non-blank, then the qualified column's, which may be null or blank. Example: level "" and
     * column "COMMA10." give "COMMA10.".
     */
    private String getFormatToUse(Level level, Column memberPhyColumn,
                                  QualifiedColumn itemQcColumn)
        throws RemoteException, MetadataException
    {
        String levFormat = level.getSASFormat();

        String phyFormat = memberPhyColumn.getSASFormat();

        String qcFormat = itemQcColumn.getSasFormat();

        boolean useLevFormat = (levFormat != null) &&
            (levFormat.trim().length() > 0);
        boolean usePhyFormat = (phyFormat != null) &&
            (phyFormat.trim().length() > 0);

        String format = (useLevFormat) ? levFormat :
            ((usePhyFormat) ? phyFormat : qcFormat);
        return format;
    }

    /**
     * Creates a detail-usage reference to the given item, registered as a business item, with an
     * ID generated from "lev_" plus the level name. For level Year with format YEAR4. the label is
     * "Level Year" and the description "Formatted values of Level Year with format YEAR4.". The
     * format is set only when setFormat is true. The forced-format flag is set only when true;
     * otherwise the reference keeps the flag it was created with.
     */
    private DataItem newHierColDataItem(DataSelection ds, final DataItem baseItem,
                                        ExportHierarchyColumnDef
                                            memberColumnDef, boolean setFormat,
                                        String format, boolean setFFvalue,
                                        Map<Object, String> names)
        throws RemoteException, MetadataException, InvalidIDException
    {
        String levelSimpleName = memberColumnDef.getLev().getName();

        String dirName = getNewColumnName("lev_" + levelSimpleName, ds, names);

        String label = "Level " + levelSimpleName;
        String description = "Formatted values of Level " + levelSimpleName +
            (setFormat ? " with format " + format : "");

        DataItem ffHierCol = ds.newDataItemReference(baseItem);
        ds.addBusinessItem(ffHierCol);

        ffHierCol.setLabel(label);
        ffHierCol.setDescription(description);
        ffHierCol.setUsage(DataItemActionType.USAGE_DETAIL);
        ffHierCol.setIntraModelID(dirName);
        ffHierCol.setResultSetID(dirName);
        names.put(ffHierCol, dirName);
        if (setFormat)
            ffHierCol.setFormat(format);
        if (setFFvalue)
            ffHierCol.setFormattingForced(setFFvalue);
        return ffHierCol;
    }

    /**
     * Creates a new root item for the column and replaces its expression with the PUT call, named
     * from its data source's prefix like other base items. The format is set to an empty string
     * because the PUT call already formats the value. It is added only as a business item; the
     * level reference made to it becomes the result item.
     */
    private DataItem newPutExprDataItem(DataSelection ds, QualifiedColumn itemQcColumn
        , Map<Object, String> names, ExpressionInterface putExpr) throws MetadataException, InvalidIDException
    {
        String itemPrefix = names.get(itemQcColumn.getDataSource());
        String itemName = getNewColumnName(itemPrefix, ds, names);
        DataItem item = newDataItem(ds, itemQcColumn);
        ((RootDataItem)item).setExpression(putExpr);
        item.setIntraModelID(itemName);
        item.setResultSetID(itemName);
        item.setLabel(itemQcColumn.getLabel());
        item.setFormat("");
        names.put(item, itemName);
        ds.addBusinessItem(item);
        return item;
    }

    /**
     * Gets a new expression that applied the supplied format to the supplied
     * column expression by means of the PUT_Q function.
     *
     * @param ds the data selection to use to resolve resources
     * @param columnExpr the expression to be formatted
     * @param putFormat the SAS format to use
     *
     * @return the new PUT or PUT_Q function call expression
     *
     * @throws MetadataException Generic error performing metadata operation
     */
    private FunctionCall newPutExpression(DataSelection ds,
                                          ExpressionInterface columnExpr,
                                          String putFormat)
        throws MetadataException
    {
        // Boolean.getBoolean is true only when this system property is set to "true", ignoring
        // case; otherwise PUT_Q is used.
        boolean disablePutQ = Boolean.getBoolean("SASQueryServices.sasDisablePutQ");

        FunctionNameID putId = disablePutQ ? FunctionNameID.PUT : FunctionNameID.PUT_Q;

        // The function is resolved from the selection's server properties so the call is generated
        // for that server.
        Function fn = ds.getServerProperties().getFunctionByNameID(putId);

        ExpressionInterface formatExpr = new ConstantExpression(putFormat, 11);
        FunctionCall fc = new FunctionCall(fn, columnExpr, formatExpr);
        return fc;
    }

    /**
     * A blank or null format is replaced by a default for the column's expression type: 2 BEST., 3
     * $., 4 DATE., 5 TIME., 6 DATETIME., anything else null. A non-blank format is kept unless
     * GenerationUtil reports the base item's format incompatible with its type, in which case it
     * becomes an empty string.
     */
    private String ensureValidFormat(final DataItem baseItem, QualifiedColumn itemQcColumn, String format)
    {
        if ((format == null) || format.trim().equals(""))
        {
            /*
             * No custom output format has been specified on the cube
             * definition; use a default for the column type.
             */
            int type = itemQcColumn.getExpressionType();

            if (type == 2)
                format = "BEST.";
            else if (type == 3)
                format = "$.";
            else if (type == 4)
                format = "DATE.";
            else if (type == 5)
                format = "TIME.";
            else if (type == 6)
                format = "DATETIME.";
            else
                format = null;
        }
        else
        {
            boolean isFormatCompatible = GenerationUtil.isFormatCompatibleWithType(baseItem); // Need to re-check for the case of formatted columns of incompatible lengths.
            if (!isFormatCompatible)
                format = "";
        }
        return format;
    }

    /**
     * Appends one "hierarchy#position#format" entry to the item's comma-separated attribute. For
     * example, existing "H1#0#BEST." plus hierarchy H2, position 1 and a null format gives
     * "H1#0#BEST.,H2#1#null", since string concatenation writes null as "null". A missing or blank
     * attribute starts a new list. If setting fails, the exception is printed and the value is not
     * stored.
     */
    private void addToAttrValue(EntityFactory entityFactory, DataItem item, String attrName, String uniqueHierarchyName, int ord, String format) throws MetadataException, RemoteException
    {
        EntityInterface extendedAttributes = getItemEntity(entityFactory, item, attrName);

        String attribute;
        try
        {
            attribute = (String) extendedAttributes.getAttribute(attrName);
            if ((attribute != null) && (attribute.trim().length() > 0))
                attribute = attribute + ",";
            else
                attribute = "";
        }
        catch (NoSuchElementException e)
        {
            attribute = "";
        }

        attribute = attribute + uniqueHierarchyName + "#" + ord + "#" + format;
        try
        {
            extendedAttributes.setAttribute(attrName, attribute);
        }
        catch (AttributeSetException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the entries of the formatted-hierarchy attribute, each "hierarchy#position#format".
     * Gives an empty list when the item has no extended attributes, lacks the attribute, or holds
     * a non-string value. The list from Arrays.asList is fixed-size. A stored empty string yields
     * one empty entry, since split returns the whole string when there is no comma.
     */
    public static List<String> getUsedByFormattedHierarchies(DataItem underlyingObject) throws MetadataException
    {
        List<String> usedByUniqueLevelNames;
        EntityInterface extendedAttributes = underlyingObject.getExtendedAttributes();

        if (extendedAttributes != null)
        {
            Object attribute;
            try
            {
                attribute = extendedAttributes.getAttribute(DATA_ITEM_ATTRIBUTE_FORMATTED_HIER_COL);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
                throw new MetadataException(e);
            }
            catch (NoSuchElementException e)
            {
                attribute = null;
            }

            if ((attribute != null) && (attribute instanceof String))
                usedByUniqueLevelNames = Arrays.asList(((String) attribute).split(","));
            else
                usedByUniqueLevelNames = Collections.emptyList();
        }
        else
            usedByUniqueLevelNames = Collections.emptyList();
        return usedByUniqueLevelNames;
    }

    /**
     * Gives a data item reference its own new entity the first time, before its extended
     * attributes have been modified, so tags are written to that entity; other items use their
     * current entity. The named attribute descriptor is then added if absent, so the get and set
     * in addToAttrValue find it.
     */
    private EntityInterface getItemEntity(EntityFactory entityFactory, DataItem item, String attrname) throws MetadataException, RemoteException
    {
        EntityInterface extendedAttributes;
        if (item instanceof DataItemReference)
        {
            DataItemReference dir = (DataItemReference) item;

            if (!dir.isExtendedAttributesModified())
            {
                extendedAttributes = entityFactory.createEntity();
                item.setExtendedAttributes(extendedAttributes);
            }
            else
                extendedAttributes = item.getExtendedAttributes();
        }
        else
            extendedAttributes = item.getExtendedAttributes();

        AttributeGroupInterface attributeGroup = extendedAttributes.getAttributeGroup();
        if (!attributeGroup.containsAttributeDescriptorNamed(attrname, false))
        {
            AttributeDescriptor attribute = new AttributeDescriptor(attrname);
            attributeGroup.addAttributeDescriptor(attribute, -1);
        }
        return extendedAttributes;
    }

    /**
     * Builds the base root item for a column, registers it as a business item and names it from
     * its data source's prefix, e.g. FACT1 or DIM1. A format that GenerationUtil finds
     * incompatible with the item's type is replaced by a generated one before the item is added.
     */
    private DataItem newDataItem(QualifiedColumn qualifiedColumn, DataSelection dataSelection, Map<Object, String> names) throws MetadataException, InvalidIDException
    {
        DataItem item = newDataItem(dataSelection, qualifiedColumn);
        boolean formatValid = GenerationUtil.isFormatCompatibleWithType(item);
        if (!formatValid)
        {
            String generateFormat = GenerationUtil.generateFormat(item, true);
            item.setFormat(generateFormat);
        }

        dataSelection.addBusinessItem(item);

        String itemPrefix = names.get(qualifiedColumn.getDataSource());
        String itemName = getNewColumnName(itemPrefix, dataSelection, names);
        item.setResultSetID(itemName);
        item.setIntraModelID(itemName);
        item.setLabel(qualifiedColumn.getLabel());
        names.put(item, itemName);
        return item;
    }

    /**
     * Creates a detail-usage reference to the base item with the forced-format flag set to isFF.
     * Because the flag can change the result type, the format is checked after the flag is set and
     * replaced by a generated one if incompatible. The ID comes from sasName.
     */
    private DataItem newDir(QualifiedColumn qualifiedColumn
        , DataSelection dataSelection, Map<Object, String> names
        , DataItem item, String sasName, boolean isFF)
        throws MetadataException, InvalidIDException
    {
        DataItemReference dir = dataSelection.newDataItemReference(item);
        dataSelection.addBusinessItem(dir);

        if (!dir.getUsage().equals(DataItemActionType.USAGE_DETAIL))
            dir.setUsage(DataItemActionType.USAGE_DETAIL);
        if ( dir.isFormattingForced() != isFF )
            dir.setFormattingForced( isFF );

        boolean formatValid = GenerationUtil.isFormatCompatibleWithType(dir);
        if (!formatValid)
        {
            String format = GenerationUtil.generateFormat(dir, true);
            dir.setFormat(format);
        }

        String dirName = getNewColumnName(sasName, dataSelection, names);
        dir.setIntraModelID(dirName);
        dir.setResultSetID(dirName);

        names.put(dir, dirName);
        return dir;
    }

    /**
     * Tries the generated ID for the prefix, then prefix_2, prefix_3 and so on, until the
     * generated ID is not already a value in names. For example, a second SALES column is tried as
     * SALES_2. Only names is checked, so IDs must be recorded there to stay unique.
     */
    private String getNewColumnName(String itemPrefix, DataSelection dataSelection, Map<Object, String> names)
    {
        int j = 1;
        String testItemName = dataSelection.generateIntraModelID(itemPrefix);
        while (names.containsValue(testItemName))
        {
            testItemName = dataSelection.generateIntraModelID(itemPrefix + "_" + (++j));
        }
        return testItemName;
    }

    /**
     * Adds a data source for the table only if none exists yet, so a table shared by several
     * dimensions or keys is added and named once.
     */
    private void ensureTableAdded(BusinessModel model
        , DataSourceCube cube
        , Map<DataTable, DataSourceTable> sources, DataTable remoteTable
        , String prefix, Map<Object, String> names
        , ServerContext defaultServerContext
        , final String overrideDataSetOptions)
        throws RemoteException, MdException, MetadataException, ServiceException
    {
        if (!sources.keySet().contains(remoteTable))
        {
            DataSourceTable dimensionTable = newDataSource(model, remoteTable, prefix, names
                , cube, defaultServerContext, overrideDataSetOptions);
            model.addDataSource(dimensionTable);
            sources.put(remoteTable, dimensionTable);
        }
    }

    /**
     * Builds the join condition in one of three ways. The RASE form is text with column resources:
     * for inner joins "dimension = detail" between line breaks, for other types "(dimension =
     * detail) or (detail IS NULL)". Without RASE, an inner join compares detail EQ dimension, and
     * other types add an OR with a null test on the detail column. The only caller here passes
     * JoinType.INNER.
     */
    private Join newJoin(BusinessModel model, DataSourceTable detailTable, QualifiedColumn qualifiedColumnOfDetail, DataSourceTable dimensionTable, QualifiedColumn qualifiedColumnOfDimension, JoinType joinType, boolean useRaseJoinCondition) throws MetadataException
    {
        ConditionalExpression jc = null;
        if (useRaseJoinCondition)
        {
            ExpressionIdentifier exprIdentifier;
            ExpressionIdentifierList exprIdentifierList = new ExpressionIdentifierList();
            if (joinType == JoinType.INNER)
            {
                exprIdentifier = ExpressionIdentifier.getStringIdentifier("\n\t   ");
                exprIdentifierList.add(exprIdentifier);
            }
            else
            {
                exprIdentifier = ExpressionIdentifier.getStringIdentifier("\n\t   (");
                exprIdentifierList.add(exprIdentifier);
            }
            exprIdentifier = ExpressionIdentifier.getResourceIdentifier(qualifiedColumnOfDimension);
            exprIdentifierList.add(exprIdentifier);

            exprIdentifier= ExpressionIdentifier.getStringIdentifier("=");
            exprIdentifierList.add(exprIdentifier);

            exprIdentifier = ExpressionIdentifier.getResourceIdentifier(qualifiedColumnOfDetail);
            exprIdentifierList.add(exprIdentifier);

            if (joinType == JoinType.INNER)
            {
                exprIdentifier = ExpressionIdentifier.getStringIdentifier("\n");
                exprIdentifierList.add(exprIdentifier);
            }
            else
            {
                exprIdentifier = ExpressionIdentifier.getStringIdentifier(") or (");
                exprIdentifierList.add(exprIdentifier);

                exprIdentifier = ExpressionIdentifier.getResourceIdentifier(qualifiedColumnOfDetail);
                exprIdentifierList.add(exprIdentifier);

                exprIdentifier = ExpressionIdentifier.getStringIdentifier(" IS NULL)\n");
                exprIdentifierList.add(exprIdentifier);
            }
            // Type code 9 and physical scope are passed as given; the string is wrapped in an
            // adapter so it can serve as a conditional expression.
            ResourceAwareStringExpression rase = new ResourceAwareStringExpression(model, exprIdentifierList,
                9, ResourceScope.PHYSICAL_SCOPE);
            ConditionalExpressionAdapter jce = new ConditionalExpressionAdapter();
            jce.setExpression(rase);
            jc = jce;
        }
        else if (joinType == JoinType.INNER)
        {
            SimpleConditionalExpression_Comparison sce = new SimpleConditionalExpression_Comparison();
            sce.setLeftExpression(qualifiedColumnOfDetail);
            sce.setRightExpression(qualifiedColumnOfDimension);
            sce.setComparisonOperator(ComparisonOperator.COMPARE_EQ);
            jc = sce;
        }
        else
        {
            CompoundConditionalExpression cce = new CompoundConditionalExpression();
            cce.setRelationType(ConditionalRelationType.OR);

            SimpleConditionalExpression_Comparison condExpr = new SimpleConditionalExpression_Comparison();
            condExpr.setComparisonOperator(ComparisonOperator.COMPARE_EQ);
            condExpr.setLeftExpression(qualifiedColumnOfDetail);
            condExpr.setRightExpression(qualifiedColumnOfDimension);
            cce.setLeftExpression(condExpr);

            SimpleConditionalExpression_TestForNull isNull = new SimpleConditionalExpression_TestForNull();
            isNull.setWhatToCompare(qualifiedColumnOfDetail);
            cce.setRightExpression(isNull);

            jc = cce;
        }

        Join join = model.newJoin();
        JoinTypeList joinTypeList = new JoinTypeList();
        // Every join type is allowed on the join; the actual type is set below.
        joinTypeList.addAll(JoinTypeList.ALL_JOIN_TYPES);
        join.setAllowedTypes(joinTypeList);

        // For RIGHT and INNER the detail table is on the left and the cardinality is many to one;
        // other types put the dimension on the left as one to many.
        if (joinType == JoinType.RIGHT || joinType == JoinType.INNER)
        {
            join.setLeftDataSource(detailTable);
            join.setRightDataSource(dimensionTable);
            join.setCardinality(Cardinality.MANY_TO_ONE);
        }
        else
        {
            join.setLeftDataSource(dimensionTable);
            join.setRightDataSource(detailTable);
            join.setCardinality(Cardinality.ONE_TO_MANY);
            join.setLabel(jc.toString());
            join.setDescription(jc.toString());
        }

        join.setType(joinType);
        join.setJoinCondition(jc);

        // Label and description are reset here from the tables, columns and type. Runs of
        // whitespace and line breaks from the RASE text are collapsed to single spaces in the
        // description.
        join.setLabel(detailTable + ".\"" + qualifiedColumnOfDetail + "\" " + joinType + " " + dimensionTable + ".\"" + qualifiedColumnOfDimension + "\"");
        join.setDescription( (join.getLeftDataSource()+" "+
            join.getType().getPersistentForm() + " " +
            join.getRightDataSource()+
            " on " + StringExpressionUtil.getInstance().getReadableText( jc ))
                .replaceAll("[\\n\\s]+", " ") );
        return join;
    }

    /**
     * Returns the first qualified column whose SAS name equals the metadata column's SAS name
     * ignoring case, or null when none does. A remote failure reading the name becomes a
     * MetadataException.
     */
    private QualifiedColumn findQualifiedColumn(DataSourceTable dataSourceTable, Column physicalColumn) throws MetadataException
    {
        QualifiedColumn qualifiedColumnOfDimension = null;
        for (QualifiedColumn qc : dataSourceTable.getQualifiedColumns())
        {
            com.ralnoro.iquery.metadata.physical.Column column = qc.getColumn();
            String dataSourceTableSasName = column.getSasName();
            String physicalColumnSasName = "";
            try
            {
                physicalColumnSasName = physicalColumn.getSASColumnName();
            }
            catch (RemoteException e)
            {
                throw new MetadataException(getMsgCouldNotRetrieveTheColumnName(physicalColumn), e);
            }
            if (dataSourceTableSasName.equalsIgnoreCase(physicalColumnSasName))
            {
                qualifiedColumnOfDimension = qc;
                break;
            }
        }
        return qualifiedColumnOfDimension;
    }

    /**
     * Creates a data source for a remote table using an authenticated metadata server, an access
     * path and a possibly overridden table. Labels it with the table name and gives it the prefix
     * plus the smallest positive number not already used in names. For example, with FACT1 taken,
     * a second fact-side table becomes FACT2. The ID is recorded in names so later data items can
     * use it as their prefix.
     */
    private DataSourceTable newDataSource(BusinessModel model, DataTable dataTable, String prefix
        , Map<Object, String> names, com.ralnoro.iquery.metadata.physical.Cube cube
        , ServerContext defaultServerContext
        , final String overrideDataSetOptions)
        throws RemoteException, MdException, MetadataException
        , ServiceException
    {
        SessionContextInterface session = model.getSession();
        MetadataServerInterface metadataServer = IQModelImplUtilities.getMetadataServerAuthenticatedWith(session);

        String tableName = dataTable.getTableName();

        AccessPathToRelationalData accessPath = newAccessPath(dataTable, session,
            metadataServer, defaultServerContext);

        Table table = newTable(dataTable, session, metadataServer, overrideDataSetOptions);

        DataSourceTable dsTable = model.newDataSourceTable(accessPath, table);
        dsTable.setLabel(tableName);

        int inc = 1;
        while (names.containsValue(prefix + inc))
            inc++;

        names.put(dsTable, prefix + inc);
        dsTable.setIntraModelID(prefix + inc);
        return dsTable;
    }

    /**
     * Uses the server context of the table's own library, falling back to the fact table's context
     * when that library has none. The OMA server and schema objects are cast to their relational
     * types for the access path.
     */
    private AccessPathToRelationalData newAccessPath(DataTable dataTable,
                                                     SessionContextInterface session,
                                                     MetadataServerInterface metadataServer, ServerContext defaultServerContext) throws RemoteException, MdException, MetadataException
    {
        SASLibrary schema = ExportCubeProcessor.getLibrary(dataTable);
        ServerContext serverContext = ExportCubeProcessor.getServerContext(schema);
        if (serverContext == null)
            serverContext = defaultServerContext;

        Server serverObject = OMAResourceFactory.getOMAServerObject(serverContext, session, metadataServer, true);
        Schema schemaObject = (Schema) OMAResourceFactory.getReposObject(schema, session, metadataServer);
        AccessPathToRelationalData accessPath = new AccessPathToRelationalData((RelationalServer) serverObject, (RelationalSchema) schemaObject);

        return accessPath;
    }

    private Table newTable(DataTable dataTable, SessionContextInterface session,
                           MetadataServerInterface metadataServer, final String overrideDataSetOptions) throws MetadataException
    {
        Table tableObject = (Table) OMAResourceFactory.getReposObject(dataTable, session, metadataServer);
        Table useTable = tableObject;

        // Only a non-blank override replaces the table's own data set options; null or whitespace
        // keeps the repository table unchanged.
        boolean isOverridden = ((overrideDataSetOptions != null) &&
            (!overrideDataSetOptions.trim().isEmpty()));

        // The wrapper delegates every method to the repository table except
        // getDataSetOptionsAsString, which returns the override as given, untrimmed.
        if (isOverridden )
            useTable = new Table()
            {
                Table _table = tableObject;

                @Override
                public String toString()
                {
                    return _table.toString();
                }

                // Overriden method.  Get DataSet Options
                @Override
                public String getDataSetOptionsAsString() throws MetadataException
                {
                    return overrideDataSetOptions;
                }

                @Override
                public List<AccessPath> getAccessPaths() throws MetadataException
                {
                    return _table.getAccessPaths();
                }

                @Override
                public String getLabel()
                {
                    return _table.getLabel();
                }

                @Override
                public void propertyChange(PropertyChangeEvent evt)
                {
                    _table.propertyChange(evt);
                }

                @Override
                public boolean isUsableInQuery()
                {
                    return _table.isUsableInQuery();
                }

                @Override
                public String getDescription()
                {
                    return _table.getDescription();
                }

                @Override
                public RelationalSchema getRelationalSchema() throws MetadataException
                {
                    return _table.getRelationalSchema();
                }

                @Override
                public void addListener(PropertyChangeListener listener)
                {
                    _table.addListener(listener);
                }

                @Override
                public boolean isUnresolved()
                {
                    return _table.isUnresolved();
                }

                @Override
                public List<Reason> getReasonsUnusable()
                {
                    return _table.getReasonsUnusable();
                }

                @Override
                public void removeListener(PropertyChangeListener listener)
                {
                    _table.removeListener(listener);
                }

                @Override
                public String getIdentityString()
                {
                    return _table.getIdentityString();
                }

                @Override
                public List<com.ralnoro.iquery.metadata.physical.Column> getColumns()
                    throws MetadataException
                {
                    return _table.getColumns();
                }

                @Override
                public List<PropertyChangeListener> getListeners()
                {
                    return _table.getListeners();
                }

                @Override
                public String getSasName() throws MetadataException
                {
                    return _table.getSasName();
                }

                @Override
                public String getDbmsName() throws MetadataException
                {
                    return _table.getDbmsName();
                }

                @Override
                public List<Key> getKeys()
                    throws MetadataException
                {
                    return _table.getKeys();
                }

                @Override
                public <T extends Key> List<T> getKeys(Class<T> type)
                    throws MetadataException
                {
                    return _table.getKeys( type );
                }
            };

        return useTable;
    }

    /**
     * Pre-summarized data is used for NWAY cubes or cubes that are incrementally updated, and not
     * otherwise. May create and take ownership of the processor; remote and metadata-server
     * failures are rethrown as MetadataException.
     */
    public boolean usePreSummarized()
        throws MetadataException
    {
        ExportCubeProcessor cubeProcessor = getExportCubeProcessor();

        try
        {
            final boolean usePreSummarized;
            final ExportCubeProcessor.OLAPDataType olapDataType = cubeProcessor.getOlapDataType();
            if (olapDataType == ExportCubeProcessor.OLAPDataType.NWAY)
            {
                usePreSummarized = true;
            }
            else
            {
                boolean incrementalUpdate = cubeProcessor.getIsIncrementalUpdated();
                if (incrementalUpdate)
                    usePreSummarized = true;
                else
                    usePreSummarized = false;
            }
            return usePreSummarized;
        }
        catch (RemoteException e)
        {
            throw new MetadataException(e);
        }
        catch (MdException e)
        {
            throw new MetadataException(e);
        }
    }

    /**
     * Message formatters for this builder's failures; each passes its objects to the resource
     * bundle entry of the same name.
     */
    private MessageFormatter getMsgCannotBuildDataSelectionForExport( DataSourceCube dataSourceCube )
    {
        return IQMetadataResourceBundle
            .getMessageFormatter("ExportCubeDataDsBuilder.CannotBuildDataSelectionForExport.fmt.txt", dataSourceCube);
    }

    private MessageFormatter getMsgSchemaNotAssociatedWithServer( SASLibrary defaultDetailSchema ) throws RemoteException
    {
        return IQMetadataResourceBundle
            .getMessageFormatter("ExportCubeDataDsBuilder.SchemaNotAssociatedWithServer.fmt.txt", defaultDetailSchema);
    }

    private MessageFormatter getMsgCouldNotFindFactTableKeyColumn(
        Cube omrCube, Dimension dimension)
    {
        return IQMetadataResourceBundle.getMessageFormatter("ExportCubeDataDsBuilder.CouldNotFindFactTableKeyColumn.fmt.txt", dimension, omrCube);
    }

    private MessageFormatter getMsgCouldNotFindDimTableKeyColumn(
        Cube omrCube, Dimension dimension)
    {
        return IQMetadataResourceBundle.getMessageFormatter("ExportCubeDataDsBuilder.CouldNotFindDimTableKeyColumn.fmt.txt", dimension, omrCube);
    }

    private MessageFormatter getMsgCouldNotRetrieveTheColumnName( Column dimKeyColumn )
    {
        return IQMetadataResourceBundle
            .getMessageFormatter("ExportCubeDataDsBuilder.CouldNotRetrieveTheColumnName.fmt.txt", dimKeyColumn);
    }

    /**
     * Uses the same two property settings as newDataItem below, so items created through either
     * path are configured alike.
     */
    public static List<DataItem> newDataItems(final BusinessModel businessModel, final DataSource dataSource) throws MetadataException
    {
        Properties dataItemProperties = new Properties();
        dataItemProperties.setProperty("USE_LABELS", "1"); // "1" means true;
        dataItemProperties.setProperty("INIT_CAP", "0"); // "0" means false;
        return businessModel.newDataItems(dataSource, dataItemProperties);
    }

    /**
     * Used by the builder for base items and PUT expression items; the caller casts the result as
     * RootDataItem to replace its expression.
     */
    public static RootDataItem newDataItem(final BusinessModel businessModel, final PhysicalResource resource) throws MetadataException
    {
        Properties dataItemProperties = new Properties();
        dataItemProperties.setProperty("USE_LABELS", "1"); // "1" means true;
        dataItemProperties.setProperty("INIT_CAP", "0"); // "0" means false;
        return businessModel.newDataItem(resource, dataItemProperties);
    }
}

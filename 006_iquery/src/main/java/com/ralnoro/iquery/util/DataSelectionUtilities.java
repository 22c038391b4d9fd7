package com.ralnoro.iquery.util;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataretrieval.InstructionInterface;
import com.ralnoro.iquery.dataretrieval.QueryContainer;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataretrieval.StrategyInterface;
import com.ralnoro.iquery.dataretrieval.StrategySelector;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.ConnectionRecycler;
import com.ralnoro.iquery.execution.ConnectionUtil;
import com.ralnoro.iquery.execution.OverrideLocaleInterface;
import com.ralnoro.iquery.execution.OverrideMLSLookupsInterface;
import com.ralnoro.iquery.execution.OverrideStpNamesInterface;
import com.ralnoro.iquery.execution.instructions.ExecutionBlock;
import com.ralnoro.iquery.execution.instructions.ExecutionContext;
import com.ralnoro.iquery.execution.instructions.ExecutionInstructionInterface;
import com.ralnoro.iquery.execution.instructions.SASSubmitInstruction;
import com.ralnoro.iquery.execution.instructions.StpNames;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.AssociationRule;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.CompoundFilter;
import com.ralnoro.iquery.metadata.business.CreateTableDataSelection;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceRelationalQuery;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.JoinRelationshipType;
import com.ralnoro.iquery.metadata.business.JoinType;
import com.ralnoro.iquery.metadata.business.JoinTypeList;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.RootDataItem;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.SetOperationDataSelection;
import com.ralnoro.iquery.metadata.business.SetOperationType;
import com.ralnoro.iquery.metadata.expr.AbstractTimeValueExpression;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.DateValueExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.MultipleConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.TimeValueExpression;
import com.ralnoro.iquery.metadata.expr.TimestampValueExpression;
import com.ralnoro.iquery.metadata.expr.relational.AbstractRelativeTimeValueExpression;
import com.ralnoro.iquery.metadata.expr.relational.ConditionalExpressionAdapter;
import com.ralnoro.iquery.metadata.expr.relational.RelativeDateValueExpression;
import com.ralnoro.iquery.metadata.expr.relational.RelativeTimestampValueExpression;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Between;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Contains;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_In;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Like;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_TestForNull;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.AccessPath;
import com.ralnoro.iquery.metadata.physical.AccessPathToRelationalData;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.MLSLookup;
import com.ralnoro.iquery.metadata.physical.OMAResourceFactory;
import com.ralnoro.iquery.metadata.physical.OMAWrapper;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.RelationalServer;
import com.ralnoro.iquery.metadata.physical.SASWorkspaceServer;
import com.ralnoro.iquery.metadata.physical.Schema;
import com.ralnoro.iquery.metadata.physical.Server;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryColumn;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryFactory;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemorySASLibrary;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryTable;
import com.ralnoro.iquery.strategies.sas.oma.AbstractStrategy;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.RelationalDataSelectionProcessor;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.information.metadata.datalocalization.DataLocalizationModel;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The DataSelectionUtilities class provides a set of static utility methods for use on a DataSelection.
 */
@SASScope
public class DataSelectionUtilities {
    
    private static final Logger _logger = LogManager.getLogger(DataSelectionUtilities.class);
    
    
    @Deprecated
    public static boolean isDataPreFormatted(BusinessQuery businessQuery, DataItem item) {
        return isPreFormattedData(businessQuery, item);
    }

    /**
     * Determines whether or not the formatted value of the expression should be returned from the data source
     * i.e. if formatted data is being returned then unformatted data should be returned from the data source
     * and passed to the PROC Format or FORMAT call.
     *
     * @param businessQuery   If null, the businessQuery is not checked for RETURN_UNFORMATTED_DATA attribute.
     * @param item            The DataItem to check if prefromated.
     */
    public static boolean isPreFormattedData(BusinessQuery businessQuery, DataItem item) {

        boolean returnValue = false;

        // Items without forced formatting always return false, whatever the query says.
        if (item.isFormattingForced()) {
            returnValue = true;

            // With a null query, any item with forced formatting counts as pre-formatted.
            if (businessQuery != null) {
                boolean returnsUnformattedValues = businessQuery.getQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA);

                if (!returnsUnformattedValues) {
                    // The selected-item format type is consulted only when the query property is
                    // off. The item is matched by identity, and the first match decides.
                    List selectedItems = businessQuery.getSelectedItems();
                    for (Iterator sIter = selectedItems.iterator(); sIter.hasNext();) {
                        SelectedItem sItem = (SelectedItem) sIter.next();
                        if (sItem.getItem() == item) {
                            returnsUnformattedValues = (sItem.getFormatType() == SelectedItem.RETURN_FORMATTED_AND_UNFORMATTED_DATA);
                            break;
                        }
                    }
                }
                
                // Net effect is that the result is false only when three things hold: unformatted
                // values are requested (by the query property or by the selected item's format
                // type 1), the item has category usage, and its type ignoring forced formatting is
                // 2, 4, 5 or 6. Because isUnformattedReturned ANDs with returnsUnformattedValues
                // again, the sort direction alone never makes it false.
                int type = item.getExpressionTypeIgnoringFormattingForced();
                boolean isUnformattedNeededForItem = item.getUsage() == DataItemActionType.USAGE_CATEGORY
                    && ( item.getSortDirection() != DataItemActionType.SORT_NONE || returnsUnformattedValues )
                    && ( type == 4
                        || type == 5
                        || type == 6
                        || type == 2
                        );

                boolean isUnformattedReturned = isUnformattedNeededForItem && returnsUnformattedValues;
    
                returnValue = !isUnformattedReturned;
            }
        }

        return returnValue;
    }
        
    /**
     * Helper to build a new Business Model off of an existing one for getting data that represents unformatted key values.
     * @deprecated Use  {@link #newAccessPathToPreAssignedSchema(BusinessModel, String)} instead.
     */
    @Deprecated
    public static AccessPathToRelationalData getPhysicalTableAccessPath(InformationMap map, String libraryName) throws MetadataException {
        return getPhysicalTableAccessPath((BusinessModel)map, libraryName);
    }
        
    /**
     * Helper to build a new Business Model off of an existing one for getting data that represents unformatted key values.
     * @deprecated Use  {@link #newAccessPathToPreAssignedSchema(BusinessModel, String)} instead.
     */
    @Deprecated
    public static AccessPathToRelationalData getPhysicalTableAccessPath(BusinessModel model, String libraryName) throws MetadataException {
        // Only the first DataSourceTable of the model is used. A model without one throws
        // IndexOutOfBoundsException.
        DataSourceTable dataSource = model.getObjects(false, DataSourceTable.class).get(0);
		AccessPath accessPath = dataSource.getAccessPath();
		Server server = accessPath.getServer();
        Schema schema = newPreAssignedSchema(server, libraryName);
        AccessPathToRelationalData newAccessPath = null;
        
        //
        // Use copy of accessPath if one is defined. Accesspath could have data set options or other things we want to preserve.
        // Just assign modified schema into copy.
        //
        if( accessPath instanceof AccessPathToRelationalData ) {
            newAccessPath = (AccessPathToRelationalData)accessPath.copy();
            newAccessPath.setSchema( schema );
        }
        else {
            newAccessPath = new AccessPathToRelationalData((RelationalServer)server, (RelationalSchema)schema);
        }

        return newAccessPath;
    }

    /**
	 * Create a new AccessPath that uses a new schema that points to a pre-assigned library.
	 * @param model A BusinessModel that provides information about the library/tables to use and sever to get from.
	 * @param libraryName The name of a pre-assigned library Schema to create.
	 * @return The new AccessPath derived from the model and new schema.
	 * @throws MetadataException
	 */
    public static AccessPath newAccessPathToPreAssignedSchema(BusinessModel model, String libraryName) throws MetadataException {
        // Only the first DataSourceTable is used, and the copy keeps the access path's other
        // settings.
        DataSourceTable dataSource = model.getObjects(false, DataSourceTable.class).get(0);
		AccessPath accessPath = dataSource.getAccessPath();
		Server server = accessPath.getServer();
        Schema schema = newPreAssignedSchema(server, libraryName);
		
		AccessPath newAccessPath = accessPath.copy();
		newAccessPath.setSchema(schema);
        
        return newAccessPath;
    }

    /**
     * Helper to build a new Pre-assigned Schema in a new BusinessModel off of an existing one for getting data that represents unformatted key values.
     * @param businessModel
     * @param sasLibraryName
     * @return a Pre-assigned Schema on the server of the business model's first DataSourceTable
     * @throws MetadataException
     */
    public static Schema newPreAssignedSchema(BusinessModel businessModel, String sasLibraryName) throws MetadataException {
        DataSourceTable dataSource = businessModel.getObjects(false, DataSourceTable.class).get(0);
		AccessPath accessPath = dataSource.getAccessPath();
		Server server = accessPath.getServer();
		return newPreAssignedSchema(server, sasLibraryName);
    }
	
    /**
	 * Create a Pre-assigned Schema for a server, labelled with the given library name.
	 * @param server A Server to get the Schema for.
	 * @param libraryName A String containing the library name to use.
	 * @return The new Schema.
	 * @throws MetadataException
	 */
	private static Schema newPreAssignedSchema(Server server, String libraryName) throws MetadataException {
		// Each call creates a fresh in-memory library. Schemas are never shared between calls.
		InMemorySASLibrary schema = InMemoryFactory.getInstance().newSASLibrary();
		
		schema.setIsPreassigned(true);
		schema.setLabel( libraryName );
		// The server must be a SASWorkspaceServer, or the cast throws ClassCastException.
		schema.setSASWorkspaceServer( (SASWorkspaceServer)server );

		return schema;
	}
	
    /**
     * Generate a DataSelection that represent the specified tablename, schema and accessPath of the DataItems in the inputSelection.
     *
     * @param service The IQMService used to generate the new selection.
     * @param inputSelection The selection whose output items become the table's columns.
     * @param accessPath The accessPath of the table to use.
     * @param tableName The name of the table to use.
     * @return The new DataSelection.
     */
    public static DataSelection getDataSelectionForPhysicalTable(
        IntelligentQueryMetadataServiceInterface service,
        DataSelection inputSelection,
        AccessPath accessPath,
        String tableName
    ) throws MetadataException {
        DataSelection returnSelection = null;

		InformationMap informationMap;
	    Locale computationalLocale = inputSelection.getComputationalLocale();
		informationMap = service.newInformationMap(inputSelection.getSession(), computationalLocale);

        // build a table for tableName
        InMemoryTable table = InMemoryFactory.getInstance().newTable();
        table.setLabel( tableName );
        Schema schema = (accessPath!=null ? accessPath.getSchema() : null);
        table.setSchema( schema );
        table.setDataSetOptionsAsString( "" );

        // build columns for each result item
        List<SelectedItem> selectedItems = inputSelection.getSelectedItems();
        List<Column>columns = new ArrayList<Column>(selectedItems.size());
        // Only items in an output result role become columns, named by their result set ID.
        for( SelectedItem selectedItem : selectedItems ) {
            DataItem item = selectedItem.getItem();
			Role role = selectedItem.getRole();
            boolean isOutputResultItem = Role.isOutputResultRole( inputSelection, role );
            
            if( isOutputResultItem ) {
                Column column = createColumn(item, table);
                columns.add(column);
            }
        }
        
        // Add created columns to created table
        table.setColumns( columns );

        // Create data source and add to map
        DataSourceTable newDataSource = informationMap.newDataSourceTable(accessPath, table);
        informationMap.addDataSource(newDataSource);

        // Make business items for each column in the data source and add them to the map
        List<QualifiedColumn> qualifiedColumns = newDataSource.getQualifiedColumns();
        // Each column gets one root item whose result set ID is the column's SAS name.
        for( QualifiedColumn qc : qualifiedColumns ) {
	        RootDataItem item = informationMap.newDataItem();
	        item.setExpression( qc );
			item.setLabel( qc.getLabel() );
            item.setResultSetID( qc.getSasName() );
			informationMap.addBusinessItem( item );
        }

        returnSelection = DataSelectionFactory.newDataSelection(informationMap);

        // create and add data item references results items to the new selection
        List<DataItem> dataItems = informationMap.getObjects(false, DataItem.class);
        // The map is new, so its data items are exactly the root items just added. Each becomes a
        // COLUMN result item.
        for( DataItem item : dataItems ) {
            DataItemReference itemRef = returnSelection.newDataItemReference(item);
            itemRef.setResultSetID( item.getResultSetID() );
            returnSelection.addBusinessItem(itemRef);
            returnSelection.addResultItem(itemRef, Role.COLUMN);
        }

        return returnSelection;
    }

    public static DataSelection getDataSelectionSortedByItems(
        DataSelection selection,
        List sortOrderPrecedence,
        DataSourceTable subjectTable,
        List keyColumns
    ) throws MetadataException {
        DataSelection returnSelection = selection;

        // A null or empty sort list returns the same selection instance, not a copy.
        if (sortOrderPrecedence != null && !sortOrderPrecedence.isEmpty()) {
            // sort the cells
            returnSelection = _getDataSelectionForSorting(selection, sortOrderPrecedence, subjectTable, keyColumns);
        }

        return returnSelection;
    }

    public static DataSelection getDataSelectionWithExtraItems(
        DataSelection selection,
        List extraResultItems,
        DataSourceTable subjectTable,
        List keyColumns
    ) throws MetadataException {
        DataSelection returnSelection = selection;

        // A null or empty list of extra items returns the same selection instance, not a copy.
        if (extraResultItems != null && !extraResultItems.isEmpty()) {
            returnSelection = _getDataSelectionForExtraItems(selection, extraResultItems, subjectTable, keyColumns);
        }

        return returnSelection;
    }

    public static DataSelection getDataSelectionForMAMapNode(
        DataSelection selection,
        List filters,
        DataSourceTable subjectTable,
        List oldKeyItems,
        List newKeyItems
    ) throws MetadataException {
        DataSelection returnSelection = selection;

        // Unlike the sort and extra-item variants, this always builds a new wrapped selection.
        returnSelection = _getDataSelectionForMapNode(selection, filters, subjectTable, oldKeyItems, newKeyItems);

        return returnSelection;
    }

    private static DataSelection _getDataSelectionForSorting(
        DataSelection originalSelection,
        List sortOrderPrecedence,
        DataSourceTable subjectTable,
        List keyColumns
    ) throws MetadataException {
        DataSelection finalSelection = _wrapSelectionForUsingExtraColumns(
            originalSelection,
            sortOrderPrecedence,
            subjectTable,
            keyColumns
        );

        // create and add the data item references associated with sortOrderPrecedence list
        List newSortItems = _getNearlyEquivalentSortItems(finalSelection, sortOrderPrecedence);

        // make sure to set the sort order!
        finalSelection.setSortOrderPrecedence(newSortItems);

        return finalSelection;
    }

    private static DataSelection _getDataSelectionForExtraItems(
        DataSelection originalSelection,
        List extraItems,
        DataSourceTable subjectTable,
        List keyColumns
    ) throws MetadataException {
        DataSelection finalSelection = _wrapSelectionForUsingExtraColumns(
            originalSelection,
            extraItems,
            subjectTable,
            keyColumns
        );

        // add extra items to final selection to match the keymap
        Iterator it = _getNearlyEquivalentResultItems(finalSelection, extraItems).iterator();
        while (it.hasNext()) {
            DataItem item = (DataItem)it.next();
            finalSelection.addResultItem(item, Role.COLUMN);
        }

        return finalSelection;
    }

    private static DataSelection _getDataSelectionForMapNode(
        DataSelection originalSelection,
        List filters,
        DataSourceTable subjectTable,
        List oldKeyItems,
        List newKeyItems
    ) throws MetadataException {

        // The expressions of oldKeyItems must be Column instances, because they are cast to Column
        // when key result items are built. They are matched to new columns by SAS name.
        List keyColumns = new ArrayList(oldKeyItems.size());
        for (Iterator inputIt = oldKeyItems.iterator(); inputIt.hasNext();) {
            keyColumns.add(((DataItem)inputIt.next()).getExpression());
        }

        // build up extra items to wrap with
        List extraItems = new ArrayList(newKeyItems);
        Iterator it = filters.iterator();
        while (it.hasNext()) {
            FilterItem filter = (FilterItem)it.next();
            List filterDataItems = filter.getDataItems(BusinessModel.SEARCH_THRU_SUBFILTERS);
            Utils.addButNoDuplicates(extraItems, filterDataItems);
        }

        // must filter out any that are already in the
        // result item list of the original selection.
        // note that $sysdate and other new data items may show up as new items.
        // just use the alias to filter them out - this should be ok.
        for (ListIterator extraIt = extraItems.listIterator(); extraIt.hasNext();) {
            DataItem item = (DataItem)extraIt.next();
            for (Iterator resultIt = originalSelection.getResultItems().iterator(); resultIt.hasNext();) {
                DataItem resultItem = (DataItem)resultIt.next();
                // Matching is by result set ID, ignoring case, so every extra item and every
                // original result item needs a non-null ID.
                if (item.getResultSetID().equalsIgnoreCase(resultItem.getResultSetID())) {
                    extraIt.remove();
                    break;
                }
            }
        }

        DataSelection finalSelection = _wrapSelectionForUsingExtraColumns(
            originalSelection,
            extraItems,
            subjectTable,
            keyColumns
        );

        // hide final selection's result items
        for (it = finalSelection.getResultItems().iterator(); it.hasNext();) {
            DataItem item = (DataItem)it.next();
            finalSelection.setResultItemRole(item, Role.HIDDEN);
        }

        // add extra items to "final selection" to match the keymap
        it = _getNearlyEquivalentResultItems(finalSelection, newKeyItems).iterator();
        while (it.hasNext()) {
            DataItem item = (DataItem)it.next();
            finalSelection.addResultItem(item, Role.COLUMN);
        }

        return finalSelection;
    }

    private static DataSelection _wrapSelectionForUsingExtraColumns(
        DataSelection originalSelection,
        List extraItems,
        DataSourceTable subjectTable,
        List keyColumns
    ) throws MetadataException {
        // subjectTable must belong to a model with an InformationMap in its parent chain.
        // Otherwise this is null and the sort subselection cannot be built.
        InformationMap oldMap = _getInformationMap(subjectTable);

        IntelligentQueryMetadataServiceInterface
        _iqService = IntelligentQueryMetadataServiceFactory.newService();
        
    	// Create the new information map for the session of the original selection.
    	InformationMap newInformationMap = null;
    	Locale computationalLocale = originalSelection.getComputationalLocale();
    	newInformationMap = _iqService.newInformationMap(originalSelection.getSession(), computationalLocale);

        // create the sort subselection with extra items as result items
        DataSelection sortSubSelection = _getSubSelectionWithExtraItems(oldMap, extraItems, keyColumns);

        // Distinct rows keep the join at one sort row per key combination only when the extra
        // items are themselves determined by the keys.
        sortSubSelection.setQueryProperty(BusinessQueryProperty.RETURN_DISTINCT_VALUES, true);

        // must create a DataSourceRelationalQuery for the sort subselection
        // and add it to the new map
        DataSourceRelationalQuery sortDsrq = newInformationMap.newDataSourceRelationalQuery(sortSubSelection);
        newInformationMap.addDataSource(sortDsrq);

        // create new subselection
        DataSelection finalSelection = DataSelectionFactory.newDataSelection(newInformationMap);
        finalSelection.setQueryProperty(BusinessQueryProperty.RETURN_DISTINCT_VALUES, true);
        
        // get the new key columns
        List newKeyColumns = _getEquivalentKeyColumns(sortDsrq, keyColumns);

        // add our own dsrq to the new map
        DataSourceRelationalQuery setDsrq = newInformationMap.newDataSourceRelationalQuery(originalSelection);
        newInformationMap.addDataSource(setDsrq);

        // add the join using the new key columns and the new datasource in the new information map
        addNewJoin(setDsrq, newKeyColumns, sortDsrq, JoinType.LEFT);

        // create and add the data item references associated with keyColumns list
        List newResultColumns = _getEquivalentKeyColumns(setDsrq, keyColumns);

        _addResultItemsForKeyColumns(newInformationMap, finalSelection, newResultColumns);

        return finalSelection;
    }

    private static void _addResultItemsForKeyColumns(InformationMap informationMap, DataSelection selection, List keyColumns) throws MetadataException {
        // create data items associated and add them to the data selection
        Iterator iter = keyColumns.iterator();
        while (iter.hasNext()) {
            // Every element must be a Column. The label is the column's SAS name.
            Column column = (Column)iter.next();
            RootDataItem newItem = informationMap.newDataItem();
            newItem.setExpression(column);
            String id = column.getSasName();
            newItem.setLabel(id);
            
            // add to the information map
            informationMap.addBusinessItem(newItem);
            // The result set ID is the upper-cased SAS name of the item's first column. For a
            // column "region" the ID becomes "REGION", and the reference copies it.
            String resultSetID = _getColumnName(newItem);
            if (resultSetID != null) {
                newItem.setResultSetID(resultSetID);
            }

            DataItem businessItem =  selection.newDataItemReference(newItem);
            businessItem.setResultSetID(newItem.getResultSetID());
            selection.addBusinessItem(businessItem);
            selection.addResultItem(businessItem, Role.COLUMN);
        }
    }

    /**
     * this method creates a subselection that contains the key column as its primary key
     * - the extra items will be included as also
     * - this subselection is the foundation for the sort datasource
     * - with this subselection we can recreate the same result table in the new business model
     *
     * inputs:
     *  oldMap: the original information map
     *  extraItems: extra items to sort and add to the cell
     *  keyColumns: the original subject column
     */
    private static DataSelection _getSubSelectionWithExtraItems(
        InformationMap oldMap,
        List<? extends DataItem> extraItems,
        List keyColumns
    ) throws MetadataException {
        // create a set that selects distinct columns
        DataSelection sortSubSelection = DataSelectionFactory.newDataSelection(oldMap);

        // _addResultItemsForKeyColumns creats RootDataItems
        // these also are not dependent on sortSubSelection
        // so need not be copied
        _addResultItemsForKeyColumns(oldMap, sortSubSelection, keyColumns);

        // creates a list of non-calculated data items that have the same name as the extra items.
        // this is necessary when the extra item is not in the subject table.
        ArrayList<DataItem> newDataItems = new ArrayList<DataItem>();
        for (DataItem di : extraItems) {
            // get the new data item that is equivalent to this data item
            DataItem item = getEquivalentDataItem(sortSubSelection, di);
            newDataItems.add(item);
        }

        // create and add the data item references to the sort subselection
        // if an equivalent result item is not found
        for (DataItem di : newDataItems) {
            // The match is by upper-cased column name, so an extra item naming a key column is not
            // selected twice.
            DataItem item = _getEquivalentResultItem( sortSubSelection, di );
            if( item == null ) {
                DataItem businessItem = sortSubSelection.newDataItemReference(di);
                sortSubSelection.addBusinessItem(businessItem);
                String resultSetID = _getColumnName(di);
                if( resultSetID != null ) {
                    businessItem.setResultSetID( resultSetID );
                }

                // Extra items are forced to detail usage, so the distinct subselection does not
                // aggregate them.
                businessItem.setUsage( DataItemActionType.USAGE_DETAIL );

                sortSubSelection.addResultItem(businessItem, Role.COLUMN);
            }
        }

        return sortSubSelection;
    }

    private static List _getNearlyEquivalentSortItems(DataSelection selection, List sortOrderPrecedence) throws MetadataException {
        // sort the cell
        List<DataItem> newOrderPrecedence = new ArrayList<DataItem>();
        for (Iterator<DataItem> it = sortOrderPrecedence.iterator(); it.hasNext();) {
            DataItem diToSortBy = it.next();

            DataItem di = getNearlyEquivalentDataItem(selection, diToSortBy);

            // An existing result item with the same column name is reused instead of adding a
            // hidden reference.
            DataItem dir = _getEquivalentResultItem(selection, di);
            if (dir == null) {
                dir = selection.newDataItemReference(di);

                String resultSetID = _getColumnName(di);
                if (resultSetID != null) {
                    dir.setResultSetID(resultSetID);
                }

                selection.addBusinessItem(dir);

                // Set the format of the references so it uses the default format for its type
                // before adding the items to the selection

                dir.setFormat(null);
                selection.addResultItem(dir, Role.HIDDEN);
            }

            // The sort direction is written even onto a reused result item, which changes that
            // item's own sorting.
            dir.setSortDirection(diToSortBy.getSortDirection());
            // add the new dataItemToSortBy to the new orderPrecedence for the analysis cellDataSelection
            newOrderPrecedence.add(dir);
        }

        return newOrderPrecedence;
    }

    private static List _getNearlyEquivalentResultItems(DataSelection selection, List extraItems) throws MetadataException {
        List newResultItems = new ArrayList();
        for (Iterator it = extraItems.iterator(); it.hasNext();) {
            DataItem oldItem = (DataItem)it.next();

            DataItem di = getNearlyEquivalentDataItem(selection, oldItem);

            DataItem dir = _getEquivalentResultItem(selection, di);
            if (dir == null) {
                dir = selection.newDataItemReference(di);

                String resultSetID = _getColumnName(di);
                if (resultSetID != null) {
                    dir.setResultSetID(resultSetID);
                }

                // References are registered but not added as result items. The caller decides
                // their role.
                selection.addBusinessItem(dir);
            }
            newResultItems.add(dir);
        }
        return newResultItems;
    }

    /**
     * This method is intended to return an item of the same expression as the input data item in the input
     * selection.
     *
     * @param  selection     Selection in which to find the equivalent data item
     * @param  oldItem       Data item to find an equivalent of
     *
     * @return DataItem      Returns business item whose expression is the same as
     *                       the input data item.
     * @throws MetadataException
     */
    public static DataItem getEquivalentDataItem(DataSelection selection, DataItem oldItem) throws MetadataException {

        DataItem item = null;
        // The lookup order is fixed: reuse the item when it lies in the selection's model chain,
        // then reuse a result item with the same column name, and only then create a new item.
        if (_isItemInBusinessModelChain(selection, oldItem)) {
            // old item is compatible with the new data selection
            item = oldItem;
        }
        else {
            // check to see if any equivalent items already exist in the selection
            item = _getEquivalentResultItem(selection, oldItem);
            if (item == null) {
                // ok, not in result set, not in filters. just make one
                item = selection.newDataItem();
                ExpressionInterface oldExpression = oldItem.getExpression();
                ExpressionInterface newExpression = _getEquivalentExpression(selection, oldExpression);
                item.setExpression(newExpression);
                item.setLabel(oldItem.getLabel());
                selection.addBusinessItem(item);
            }
        }

        return item;
    }

    /**
     * This method is intended to return an item of nearly the same expression as the input data item in the input
     * selection.
     *
     * @param  selection     Selection in which to find the equivalent data item
     * @param  diToSortBy    Data item in another selection to
     *                       find an equivalent of in the input
     *                       selection
     *
     * @return DataItem      Returns business item whose expression is the same as
     *                       the input data item, or
     *                       the same expression as the input, if that item is
     *                       in the effective chain of business models of the
     *                       input selection, or
     *                       a nearly equal expression to the input data item.
     * @throws MetadataException
     */
    public static DataItem getNearlyEquivalentDataItem(DataSelection selection, DataItem diToSortBy) throws MetadataException {

        DataItem item = null;
        if (_isItemInBusinessModelChain(selection, diToSortBy)) {
            // old item is compatible with the new data selection
            item = diToSortBy;
        }
        else {
            // check to see if any equivalent items already exist in the selection
            item = _getEquivalentResultItem(selection, diToSortBy);
            if (item == null) {
                // ok, not in result set, not in filters. just make one
                item = selection.newDataItem();
                ExpressionInterface oldExpression = diToSortBy.getExpression();
                ExpressionInterface newExpression = _getNearlyEquivalentExpression(selection, oldExpression);
                item.setExpression(newExpression);
                item.setLabel(diToSortBy.getLabel());
                selection.addBusinessItem(item);
            }
        }

        return item;
    }

    private static ExpressionInterface _getEquivalentExpression(DataSelection selection, ExpressionInterface oldExpression) throws MetadataException, InvalidIDException {
        ExpressionInterface newExpression = null;
        if (oldExpression instanceof DataItem) {
            DataItem oldDataItem = (DataItem)oldExpression;
            newExpression = getEquivalentDataItem(selection, oldDataItem);
        }
        else if (oldExpression instanceof ConstantExpression) {
            newExpression = oldExpression;
        }
        else if (oldExpression instanceof AbstractTimeValueExpression) {
            // Leaf expression.
            newExpression = _getNewTimeExpression(oldExpression);
        }
        else if (oldExpression instanceof AbstractRelativeTimeValueExpression) {
            newExpression = _getNewRelativeTimeExpression(selection,oldExpression);
            AbstractRelativeTimeValueExpression oldTimeExpression = (AbstractRelativeTimeValueExpression)oldExpression;
            AbstractRelativeTimeValueExpression newTimeExpression = (AbstractRelativeTimeValueExpression) newExpression;
            // The relative-time copy takes only the alignment and shift settings, so the base it
            // shifts from is mapped separately.
            newTimeExpression.setShiftingFrom(_getEquivalentExpression(selection, oldTimeExpression.getShiftingFrom() ));
            newExpression = newTimeExpression;
        }
        else if (oldExpression instanceof FunctionCall) {
            FunctionCall func = (FunctionCall)oldExpression;
            FunctionCall newFunc = null;
            try {
                newFunc = (FunctionCall)func.clone();
            }
            catch (CloneNotSupportedException e) {
                throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionUtilitiesUnableToCloneExpression.txt"), e);
            }
            newExpression = newFunc;
        }
        else if (oldExpression instanceof MultipleConditionalExpression) {
            MultipleConditionalExpression oldMCExpression = (MultipleConditionalExpression)oldExpression;
            MultipleConditionalExpression newMCExpression;
            // Clone and process children.
            try {
                newMCExpression = (com.ralnoro.iquery.metadata.expr.MultipleConditionalExpression)oldMCExpression.clone();
            }
            catch (CloneNotSupportedException e) {
                throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionUtilitiesUnableToCloneExpression.txt"), e);
            }

            // Cascades are copied explicitly from the source before the children are replaced.
            newMCExpression.setCascades(oldMCExpression.getCascades(false));
            List newChildList = new ArrayList(oldMCExpression.getExpressionCount());
            for (Iterator iter = oldMCExpression.getExpressionList().iterator(); iter.hasNext();) {
                ExpressionInterface oldChild = (ExpressionInterface)iter.next();
                newChildList.add(_getEquivalentExpression(selection, oldChild));
            }
            newMCExpression.setExpressionList(newChildList);
            newExpression = newMCExpression;
        }
        else if (oldExpression instanceof SimpleConditionalExpression_Comparison) {
            SimpleConditionalExpression_Comparison simple = (SimpleConditionalExpression_Comparison)oldExpression;
            SimpleConditionalExpression_Comparison newSimpleExpression = new SimpleConditionalExpression_Comparison();
            newSimpleExpression.setComparisonOperator(simple.getComparisonOperator());
            newSimpleExpression.setFormattingForcedOverridden(simple.isFormattingForcedOverridden());
            newSimpleExpression.setFormattingForcedOverrideValue(simple.getFormattingForcedOverrideValue());
            newSimpleExpression.setIsNegated(simple.isNegated());
            newSimpleExpression.setLeftExpression(_getEquivalentExpression(selection, simple.getLeftExpression()));
            newSimpleExpression.setRightExpression(_getEquivalentExpression(selection, simple.getRightExpression()));
            newExpression = newSimpleExpression;
        }
        else if (oldExpression instanceof ConditionalExpressionAdapter) {
            ConditionalExpressionAdapter cea = (ConditionalExpressionAdapter)oldExpression;
                // Use the wrapped expression but ignore the outer object of this type.
            return _getEquivalentExpression(selection, cea.getExpression());
        }
        else if( oldExpression instanceof SimpleConditionalExpression_Like ) {
            newExpression = _createSimpleConditionalExpressionLike( selection, (SimpleConditionalExpression_Like)oldExpression );
        }
        else if( oldExpression instanceof SimpleConditionalExpression_Between ) {
            newExpression = _createSimpleConditionalExpressionBetween( selection, (SimpleConditionalExpression_Between)oldExpression );
        }
        else if( oldExpression instanceof SimpleConditionalExpression_Contains ) {
            newExpression = _createSimpleConditionalExpressionContains( selection, (SimpleConditionalExpression_Contains)oldExpression );
        }
        else if( oldExpression instanceof SimpleConditionalExpression_In) {
            newExpression = _createSimpleConditionalExpressionIn( selection, (SimpleConditionalExpression_In)oldExpression );
        }
        else if( oldExpression instanceof SimpleConditionalExpression_TestForNull) {
            newExpression = _createSimpleConditionalExpressionTestForNull( selection, (SimpleConditionalExpression_TestForNull)oldExpression );
        }
        else if (oldExpression instanceof QualifiedColumn) {
            BusinessModel businessModel = selection.getBusinessModel();
            // get all the tables
            List tables = businessModel.getObjects(true, DataSourceTable.class);

            // also include the tables referenced by joins
            _getTablesInJoins(businessModel, tables);

            // iterate over table columns to find the column that corresponds to the old QualifiedColumn
            QualifiedColumn qualifiedColumnFromItem = (QualifiedColumn)oldExpression;
            String qcFromItemName = qualifiedColumnFromItem.getSasName();
            // Here a qualified column is matched only inside the table with the same data source
            // ID, then by SAS name ignoring case. There is no fallback to other tables, and no
            // match throws.
            for (Iterator tableIt = tables.iterator(); tableIt.hasNext() && newExpression == null; ) {
                DataSourceTable table = (DataSourceTable)tableIt.next();

                if (table.getID().equals(qualifiedColumnFromItem.getDataSource().getID())) {
                    newExpression = _findColumnByName(qcFromItemName, table);
                }
            }
            if (newExpression == null) {
                MessageFormatter msg = IQModelImplUtilities.getMessageFormatter("DataSelectionUtilitiesCantFindExpression.fmt.txt", oldExpression.toString());
                throw new MetadataException(msg);
            }
        }
        else if( oldExpression instanceof ResourceAwareStringExpression ) {
            // If the RASE contains any resources, attempt to provide equivalent expressions for each resource.
            ResourceAwareStringExpression rase = (ResourceAwareStringExpression)oldExpression;
			// A string expression without column resources is shared unchanged, not copied.
			List<QualifiedColumn> resources = rase.getResources(QualifiedColumn.class, BusinessModel.SEARCH_THRU_ALL );
			if( resources.isEmpty() ) {
				newExpression = oldExpression;
			}
			else {
				newExpression = _createRASEExpression(selection, (ResourceAwareStringExpression)oldExpression );
			}
        }
        else {
            // Expression types not handled above raise MetadataException instead of being copied.
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionUtilitiesSortSimpleExpression.fmt.txt", oldExpression.getClass().getName(), oldExpression));
        }

        return newExpression;
    }

    private static ExpressionInterface _getNewTimeExpression(ExpressionInterface oldExpression) throws MetadataException {
        // create a new time value expression of the same kind, set the value and the explicit double value
        AbstractTimeValueExpression oldTimeExpression = (AbstractTimeValueExpression)oldExpression;
        AbstractTimeValueExpression newTimeExpression = null;
        if (oldExpression instanceof DateValueExpression) {
            newTimeExpression = new DateValueExpression();
        }
        else if (oldExpression instanceof TimestampValueExpression) {
            newTimeExpression = new TimestampValueExpression();
        }
        else if (oldExpression instanceof TimeValueExpression) {
            newTimeExpression = new TimeValueExpression();
        }
        else {
            MessageFormatter msg = IQModelImplUtilities.getMessageFormatter("DataSelectionUtilitiesUnsupportedBaseExpr.fmt.txt", oldExpression.getClass().getName());
            throw new MetadataException(msg);
        }
        // Only the explicit double value and the value are carried over to the new time
        // expression.
        newTimeExpression.setExplicitDoubleValue(oldTimeExpression.getExplicitDoubleValue());
        newTimeExpression.setValue(oldTimeExpression.getValue());
        return newTimeExpression;
    }

    private static ExpressionInterface _getNearlyEquivalentExpression(DataSelection selection, ExpressionInterface oldExpression) throws MetadataException, InvalidIDException {
        ExpressionInterface newExpression = null;
        if (oldExpression instanceof DataItem) {
            // A data item is replaced by its underlying expression, so the result never refers to
            // the old item itself.
            return _getNearlyEquivalentExpression(selection, ((DataItem)oldExpression).getExpression());
        }
        else if (oldExpression instanceof ConstantExpression) {
            newExpression = oldExpression;
        }
        else if (oldExpression instanceof AbstractTimeValueExpression) {
            newExpression = _getNewTimeExpression(oldExpression);
        }
        else if (oldExpression instanceof AbstractRelativeTimeValueExpression) {
            newExpression = _getNewRelativeTimeExpression(selection,oldExpression);
            AbstractRelativeTimeValueExpression oldTimeExpression = (AbstractRelativeTimeValueExpression)oldExpression;
            AbstractRelativeTimeValueExpression newTimeExpression = (AbstractRelativeTimeValueExpression) newExpression;
            newTimeExpression.setShiftingFrom(_getNearlyEquivalentExpression(selection,oldTimeExpression.getShiftingFrom()));
            newExpression = newTimeExpression;
        }
        else if (oldExpression instanceof FunctionCall) {
            FunctionCall func = (FunctionCall)oldExpression;
            FunctionCall newFunc = null;
            try {
                newFunc = (FunctionCall)func.clone();
            }
            catch (CloneNotSupportedException e) {
                throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionUtilitiesUnableToCloneExpression.txt"), e);
            }
            // process children
            List newArgList = new ArrayList(func.getArguments().size());
            // Unlike the equivalent-expression path, function arguments are remapped here one by
            // one, in order.
            for (Iterator iter = func.getArguments().iterator(); iter.hasNext();) {
                ExpressionInterface oldChild = (ExpressionInterface)iter.next();
                newArgList.add(_getNearlyEquivalentExpression(selection, oldChild));
            }
            newFunc.setArguments(newArgList);
            newExpression = newFunc;
        }
        else if (oldExpression instanceof MultipleConditionalExpression) {
            MultipleConditionalExpression oldMCExpression = (MultipleConditionalExpression)oldExpression;
            MultipleConditionalExpression newMCExpression;
            // Clone and process children.
            try {
                newMCExpression = (com.ralnoro.iquery.metadata.expr.MultipleConditionalExpression)oldMCExpression.clone();
            }
            catch (CloneNotSupportedException e) {
                throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionUtilitiesUnableToCloneExpression.txt"), e);
            }

            newMCExpression.setCascades(oldMCExpression.getCascades(false));
            List newChildList = new ArrayList(oldMCExpression.getExpressionCount());
            for (Iterator iter = oldMCExpression.getExpressionList().iterator(); iter.hasNext();) {
                ExpressionInterface oldChild = (ExpressionInterface)iter.next();
                newChildList.add(_getNearlyEquivalentExpression(selection, oldChild));
            }
            newMCExpression.setExpressionList(newChildList);
            newExpression = newMCExpression;
        }
        else if (oldExpression instanceof SimpleConditionalExpression_Comparison) {
            SimpleConditionalExpression_Comparison simple = (SimpleConditionalExpression_Comparison)oldExpression;
            SimpleConditionalExpression_Comparison newSimpleExpression = new SimpleConditionalExpression_Comparison();
            newSimpleExpression.setComparisonOperator(simple.getComparisonOperator());
            newSimpleExpression.setFormattingForcedOverridden(simple.isFormattingForcedOverridden());
            newSimpleExpression.setFormattingForcedOverrideValue(simple.getFormattingForcedOverrideValue());
            newSimpleExpression.setIsNegated(simple.isNegated());
            newSimpleExpression.setLeftExpression(_getNearlyEquivalentExpression(selection, simple.getLeftExpression()));
            newSimpleExpression.setRightExpression(_getNearlyEquivalentExpression(selection, simple.getRightExpression()));
            newExpression = newSimpleExpression;
        }
        else if (oldExpression instanceof ConditionalExpressionAdapter) {
            ConditionalExpressionAdapter cea = (ConditionalExpressionAdapter)oldExpression;
                // Use the wrapped expression but ignore the outer object of this type.
            return _getNearlyEquivalentExpression(selection, cea.getExpression());
        }
        else {
            // A string expression is accepted only when it is not calculated and has exactly one
            // column resource. It is then reduced to that column, and any surrounding text is not
            // carried over.
            if (!(oldExpression instanceof QualifiedColumn) && oldExpression instanceof ResourceAwareStringExpression) {
    			ResourceAwareStringExpression rase = (ResourceAwareStringExpression)oldExpression;
        		List<QualifiedColumn> resources = rase.getResources(QualifiedColumn.class, BusinessModel.SEARCH_THRU_ALL );
        		if( resources.isEmpty() || resources.size() > 1 || rase.isCalculatedItem() ) {
            		throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionUtilitiesSortSimpleExpression.fmt.txt", oldExpression.getClass().getName(), oldExpression));
    			}
    			
    			oldExpression = resources.get(0);
            }

            if( oldExpression instanceof QualifiedColumn ) {
	            BusinessModel businessModel = selection.getBusinessModel();
	            // get all the tables
	            List tables = businessModel.getObjects(true, DataSourceTable.class);
	
	            // also include the tables referenced by joins
	            _getTablesInJoins(businessModel, tables);
	
	            // iterate over table columns to find the column that corresponds to the old QualifiedColumn
	            QualifiedColumn qualifiedColumnFromItem = (QualifiedColumn)oldExpression;
	            String qcTableID = qualifiedColumnFromItem.getDataSource().getID();
	            
	            boolean foundTable = false;
	            Iterator tableIt = tables.iterator();
	            DataSourceTable equivTable = null;
	            // The table with the same data source ID is preferred. When it is found, the
	            // column is searched only there, and a missing name still throws.
	            while (tableIt.hasNext()) {
	                DataSourceTable table = (DataSourceTable)tableIt.next();
	                if (table.getID().equals(qcTableID)) {
	                    foundTable = true;
	                    equivTable = table;
	                    break;
	                }
	            }
	
	            String qcFromItemName = qualifiedColumnFromItem.getSasName();
	            if (foundTable) {
	                newExpression = _findColumnByName(qcFromItemName, equivTable);
	            }
	            else {
	                // got past the table IDs, start with the column names
	                for (tableIt = tables.iterator(); tableIt.hasNext() && newExpression == null; ) {
	                    DataSourceTable table = (DataSourceTable)tableIt.next();
	                    newExpression = _findColumnByName(qcFromItemName, table);
	                }
	            }
	            if (newExpression == null) {
	                MessageFormatter msg = IQModelImplUtilities.getMessageFormatter("DataSelectionUtilitiesCantFindExpression.fmt.txt", oldExpression.toString());
	                throw new MetadataException(msg);
	            }
            }
            else {
	            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionUtilitiesSortSimpleExpression.fmt.txt", oldExpression.getClass().getName(), oldExpression));
            }
        }
        
        return newExpression;
    }

    private static ExpressionInterface _findColumnByName( String qcFromItemName, DataSourceTable table) throws MetadataException {
        ExpressionInterface newExpression = null;
        List<QualifiedColumn> columns = table.getQualifiedColumns();
        Iterator<QualifiedColumn> columnIt = columns.iterator();

        while ( columnIt.hasNext() ) {
            QualifiedColumn qualifiedColumnFromSelection = columnIt.next();
            String qcFromSelectionName = qualifiedColumnFromSelection.getSasName();
            // SAS names are compared ignoring case, and the first matching column wins.
            if (qcFromSelectionName.equalsIgnoreCase(qcFromItemName)) {
                newExpression = qualifiedColumnFromSelection;
                break;
            }
        }

        return newExpression;
    }

    // Adds the left and right data sources of all joins to the table list, without duplicates.
    private static void _getTablesInJoins(BusinessModel businessModel, List tables) {
        List joins = businessModel.getObjects(true, Join.class);
        List joinSources = new ArrayList();
        for( Iterator iterator = joins.iterator(); iterator.hasNext(); ) {
            Join join = (Join) iterator.next();
            DataSourceTable leftTable = join.getLeftDataSource();
            DataSourceTable rightTable = join.getRightDataSource();
            joinSources.add( leftTable );
            joinSources.add( rightTable );
        }
        // The caller's table list is extended in place and must be modifiable.
        IQModelImplUtilities.addButNoDuplicates( tables, joinSources );
    }

    private static ExpressionInterface _getNewRelativeTimeExpression(DataSelection selection,ExpressionInterface oldExpression) throws MetadataException, InvalidIDException 
    {
        AbstractRelativeTimeValueExpression oldTimeExpression = (AbstractRelativeTimeValueExpression)oldExpression;
        AbstractRelativeTimeValueExpression newTimeExpression = null;
        if (oldExpression instanceof RelativeDateValueExpression) {
            newTimeExpression = new RelativeDateValueExpression( );
        }
        else if (oldExpression instanceof RelativeTimestampValueExpression) {
            newTimeExpression = new RelativeTimestampValueExpression();
        }
        else {
            MessageFormatter msg = IQModelImplUtilities.getMessageFormatter("DataSelectionUtilitiesUnsupportedBaseExpr.fmt.txt", oldExpression.getClass().getName());
            throw new MetadataException(msg);
        }
        newTimeExpression.setAlignment(oldTimeExpression.getAlignment());
        newTimeExpression.setShiftUnit(oldTimeExpression.getShiftUnit());
        newTimeExpression.setShiftDirection(oldTimeExpression.getShiftDirection());
        newTimeExpression.setShiftMultiplier(oldTimeExpression.getShiftMultiplier());
        return newTimeExpression;
    }

    public static FilterItem getEquivalentFilterItem(DataSelection selection, FilterItem filterItem) throws MetadataException {

        FilterItem item = null;

        if (_isItemInBusinessModelChain(selection, filterItem)) {
            // old item is compatible with the new data selection
            item = filterItem;
        }
        else if (filterItem instanceof CompoundFilter) {
            CompoundFilter oldCompound = (CompoundFilter)filterItem;
            CompoundFilter newCompound = selection.newCompoundFilter();
            // The new compound is added to the selection before its children are mapped.
            selection.addBusinessItem(newCompound);
            newCompound.setIsNegated(oldCompound.isNegated());
            newCompound.setDescription(oldCompound.getDescription());
            newCompound.setExtendedAttributes(oldCompound.getExtendedAttributes());
            newCompound.setIsHidden(oldCompound.isHidden());
            newCompound.setLabel(oldCompound.getLabel());
            newCompound.setLeftFilter(getEquivalentFilterItem(selection, oldCompound.getLeftFilter()));
            newCompound.setRightFilter(getEquivalentFilterItem(selection, oldCompound.getRightFilter()));
            newCompound.setRelationType(oldCompound.getRelationType());
            item = newCompound;
        }
        else {
            // ok, not in result set, not in filters. just make one
            item = selection.newFilterItem();
            ExpressionInterface newExpression = null;
            ExpressionInterface oldExpression = filterItem.getExpression();
            // Sides of a compound conditional use the nearly-equivalent mapping, while the other
            // filter types use the exact mapping.
            if (oldExpression instanceof CompoundConditionalExpression) {
                CompoundConditionalExpression oldCompound = (CompoundConditionalExpression)oldExpression;
                try {
                    CompoundConditionalExpression newCompound = (CompoundConditionalExpression)oldCompound.clone();
                    ExpressionInterface newLeftExpression = _getNearlyEquivalentExpression(selection, oldCompound.getLeftExpression());
                    ExpressionInterface newRightExpression = _getNearlyEquivalentExpression(selection, oldCompound.getRightExpression());
                    newCompound.setLeftExpression(newLeftExpression);
                    newCompound.setRightExpression(newRightExpression);
                    newExpression = newCompound;
                }
                catch (CloneNotSupportedException e) {
                    throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionUtilitiesUnableToCloneExpression.txt"), e);
                }
            }
            else if( oldExpression instanceof SimpleConditionalExpression_Between ) {
                newExpression = _createSimpleConditionalExpressionBetween( selection, (SimpleConditionalExpression_Between)oldExpression );
            }
            else if (oldExpression instanceof SimpleConditionalExpression_Comparison) {
                newExpression = _createSimpleConditionalExpressionComparison(selection,(SimpleConditionalExpression_Comparison)oldExpression);
            }
            else if( oldExpression instanceof SimpleConditionalExpression_Contains ) {
                newExpression = _createSimpleConditionalExpressionContains( selection, (SimpleConditionalExpression_Contains)oldExpression );
            }
            else if( oldExpression instanceof SimpleConditionalExpression_Like ) {
                newExpression = _createSimpleConditionalExpressionLike( selection, (SimpleConditionalExpression_Like)oldExpression );
            }
            else if( oldExpression instanceof SimpleConditionalExpression_In) {
                newExpression = _createSimpleConditionalExpressionIn( selection, (SimpleConditionalExpression_In)oldExpression );
            }
            else if( oldExpression instanceof SimpleConditionalExpression_TestForNull) {
                newExpression = _createSimpleConditionalExpressionTestForNull( selection, (SimpleConditionalExpression_TestForNull)oldExpression );
            }
            else if (oldExpression instanceof ConditionalExpressionAdapter) {
                newExpression = _createConditionalExpressionAdapter( selection, (ConditionalExpressionAdapter)oldExpression);
            }
            else if (oldExpression instanceof MultipleConditionalExpression) {
                newExpression = _createMultipleConditionalExpression( selection, (MultipleConditionalExpression)oldExpression);
            }
			else if( oldExpression instanceof ResourceAwareStringExpression ) {
                newExpression = _createRASEExpression( selection, (ResourceAwareStringExpression)oldExpression);
            }
            else {
                MessageFormatter msg = IQModelImplUtilities.getMessageFormatter("DataSelectionUtilitiesUnsupportedFilterExpression.fmt.txt", oldExpression.getClass().getName());
                throw new MetadataException(msg);
            }
            item.setExpression(newExpression);
            item.setLabel(filterItem.getLabel());
            selection.addBusinessItem(item);
        }

        return item;
    }
    
    private static ConditionalExpressionAdapter _createConditionalExpressionAdapter( DataSelection selection, ConditionalExpressionAdapter oldExpression) 
        throws MetadataException {
        
        ConditionalExpressionAdapter newCondExprAdapter = null;
        
        try {
            newCondExprAdapter = (ConditionalExpressionAdapter)oldExpression.clone();
            ExpressionInterface newInnerCond = _getEquivalentExpression( selection, oldExpression.getExpression());
            newCondExprAdapter.setExpression( newInnerCond );
            return newCondExprAdapter;
        } catch (CloneNotSupportedException e) {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionUtilitiesUnableToCloneExpression.txt"), e);
        }
    }

    private static ResourceAwareStringExpression _createRASEExpression( DataSelection selection, ResourceAwareStringExpression oldExpression) 
        throws MetadataException {
        
        ResourceAwareStringExpression newRASE = null;
        
        try {
            newRASE = (ResourceAwareStringExpression)oldExpression.clone();
            
            // The resources are replaced one-for-one in their original order.
            List<DataItem> oldExpressions = newRASE.getResources(DataItem.class, BusinessModel.SEARCH_NONRECURSIVELY );
            List<ExpressionInterface> newResources = new ArrayList<ExpressionInterface>(oldExpressions.size());
            
            for( ExpressionInterface expr : oldExpressions ) {
                ExpressionInterface newExpression = _getEquivalentExpression( selection, expr);
                newResources.add(newExpression);             
            }
            
            newRASE.setResources(newResources);
            
            return newRASE;
        } catch (CloneNotSupportedException e) {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionUtilitiesUnableToCloneExpression.txt"), e);
        }
    }
    
    private static ExpressionInterface _createSimpleConditionalExpressionTestForNull(DataSelection selection, SimpleConditionalExpression_TestForNull oldExpression)
        throws MetadataException {
        SimpleConditionalExpression_TestForNull newSimpleTestForNull = null;
        
        try {
            newSimpleTestForNull = (SimpleConditionalExpression_TestForNull)oldExpression.clone();
            
            ExpressionInterface newWhatToCompareExpression= _getEquivalentExpression(selection, oldExpression.getWhatToCompare());
            newSimpleTestForNull.setWhatToCompare(newWhatToCompareExpression);
            newSimpleTestForNull.setIsNegated(oldExpression.isNegated());

            return newSimpleTestForNull;
            
        } catch (CloneNotSupportedException e) {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionUtilitiesUnableToCloneExpression.txt"), e);
        }
    }

    private static SimpleConditionalExpression_In _createSimpleConditionalExpressionIn( 
        DataSelection selection,
        SimpleConditionalExpression_In oldExpression
    ) throws MetadataException {
        SimpleConditionalExpression_In newSimpleIn = null;
        
        try {
            newSimpleIn = (SimpleConditionalExpression_In)oldExpression.clone();
            
            ExpressionInterface newWhatToCompareExpression= _getEquivalentExpression(selection, oldExpression.getWhatToCompare());

            List<ExpressionInterface> expressionList = oldExpression.getComparisonList();
            ArrayList<ExpressionInterface> newExpressionList = new ArrayList<ExpressionInterface>();
            
            for( ExpressionInterface expr : expressionList ) {
                ExpressionInterface subExpression = _getEquivalentExpression(selection, expr);
                newExpressionList.add( subExpression );
            }

            newSimpleIn.setIsNegated(oldExpression.isNegated());
            newSimpleIn.setWhatToCompare(newWhatToCompareExpression);
            newSimpleIn.setComparisonList(newExpressionList);
            
            return newSimpleIn;
        } catch (CloneNotSupportedException e) {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionUtilitiesUnableToCloneExpression.txt"), e);
        }
    }

    private static SimpleConditionalExpression_Like _createSimpleConditionalExpressionLike( 
        DataSelection selection,
        SimpleConditionalExpression_Like oldExpression
    ) throws MetadataException {
        SimpleConditionalExpression_Like newSimpleLike = null;
        
        try {
            newSimpleLike = (SimpleConditionalExpression_Like)oldExpression.clone();
            
            ExpressionInterface newWhatToCompareExpression= _getEquivalentExpression(selection, oldExpression.getWhatToCompare());
            ExpressionInterface newPatternExpression= _getEquivalentExpression(selection, oldExpression.getPatternExpression());

            newSimpleLike.setWhatToCompare(newWhatToCompareExpression);
            newSimpleLike.setPatternExpression(newPatternExpression);
            
            return newSimpleLike;
        } catch (CloneNotSupportedException e) {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionUtilitiesUnableToCloneExpression.txt"), e);
        }
    }

    private static SimpleConditionalExpression_Contains _createSimpleConditionalExpressionContains( 
        DataSelection selection,
        SimpleConditionalExpression_Contains oldExpression
    ) throws MetadataException {
        SimpleConditionalExpression_Contains newSimpleContains = null;
        
        try {
            newSimpleContains = (SimpleConditionalExpression_Contains)oldExpression.clone();
            
            ExpressionInterface newWhatToCompareExpression= _getEquivalentExpression(selection, oldExpression.getWhatToCompare());
            ExpressionInterface newWhatToContainExpression= _getEquivalentExpression(selection, oldExpression.getWhatToContain());

            newSimpleContains.setWhatToCompare(newWhatToCompareExpression);
            newSimpleContains.setWhatToContain(newWhatToContainExpression);
            
            return newSimpleContains;
        } catch (CloneNotSupportedException e) {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionUtilitiesUnableToCloneExpression.txt"), e);
        }
    }

    private static SimpleConditionalExpression_Comparison _createSimpleConditionalExpressionComparison(DataSelection selection,SimpleConditionalExpression_Comparison oldExpression) 
    throws MetadataException {
        SimpleConditionalExpression_Comparison newSimple = null;
        try {
            newSimple = (SimpleConditionalExpression_Comparison)oldExpression.clone();
            ExpressionInterface newLeftExpression = _getEquivalentExpression(selection, oldExpression.getLeftExpression());
            ExpressionInterface newRightExpression = _getEquivalentExpression(selection, oldExpression.getRightExpression());
            newSimple.setLeftExpression(newLeftExpression);
            newSimple.setRightExpression(newRightExpression);
            return newSimple;
        }
        catch (CloneNotSupportedException e) {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionUtilitiesUnableToCloneExpression.txt"), e);
        }
    }

    private static SimpleConditionalExpression_Between _createSimpleConditionalExpressionBetween( 
        DataSelection selection,
        SimpleConditionalExpression_Between oldExpression
    ) throws MetadataException {
        SimpleConditionalExpression_Between newSimpleBetween = null;
        
        try {
            newSimpleBetween = (SimpleConditionalExpression_Between)oldExpression.clone();
            
            ExpressionInterface newWhatToCompareExpression= _getEquivalentExpression(selection, oldExpression.getWhatToCompare());
            ExpressionInterface newLeftExpression = _getEquivalentExpression(selection, oldExpression.getLeftExpression());
            ExpressionInterface newRightExpression = _getEquivalentExpression(selection, oldExpression.getRightExpression());

            newSimpleBetween.setWhatToCompare(newWhatToCompareExpression);
            newSimpleBetween.setLeftExpression(newLeftExpression);
            newSimpleBetween.setRightExpression(newRightExpression);
            
            return newSimpleBetween;
        } catch (CloneNotSupportedException e) {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionUtilitiesUnableToCloneExpression.txt"), e);
        }
    }

    private static MultipleConditionalExpression _createMultipleConditionalExpression( DataSelection selection, MultipleConditionalExpression oldExpression) 
        throws MetadataException { 

        MultipleConditionalExpression newMultiCondExpr = null;
        try {
            newMultiCondExpr = (com.ralnoro.iquery.metadata.expr.MultipleConditionalExpression)oldExpression.clone();
            List<ExpressionInterface> oldExpressions = newMultiCondExpr.getExpressionList();
            
            int i = 0;
            // The clone's children are replaced position by position. Nested multiple conditionals
            // are handled by this method directly.
            for( ListIterator<ExpressionInterface> iterator = oldExpressions.listIterator(); iterator.hasNext(); ) {
                
                ExpressionInterface oldConditionalExpr = iterator.next();
                ExpressionInterface newExpression = null;
                if (oldConditionalExpr instanceof MultipleConditionalExpression) {
                    newExpression = _createMultipleConditionalExpression( selection, (MultipleConditionalExpression)oldConditionalExpr);
                } else {
                    newExpression = _getEquivalentExpression(selection, oldConditionalExpr);
                }
                newMultiCondExpr.setExpression(i++, newExpression );
            }
            return newMultiCondExpr;
        } catch (CloneNotSupportedException e) {
            throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionUtilitiesUnableToCloneExpression.txt"), e);
        }
    }
    
    /**
     * Finds the columns of the data source whose names match the key columns.
     *
     * @param dataSource
     * @param keyColumns  columns from the dataSelection passed to the sort or extra DataSelection used to create the cell analysis
     * @return New keyColumns associated with the new information map
     */
    private static List _getEquivalentKeyColumns(DataSourceTable dataSource, List<? extends QualifiedColumn> keyColumns) throws MetadataException {
        // The order follows keyColumns. Keys without a same-named data source column are skipped,
        // and the first match wins.
        List newKeyColumns = new ArrayList();
        Iterator<? extends QualifiedColumn> it = keyColumns.iterator();
        while (it.hasNext()) {
            QualifiedColumn keyColumn = it.next();
            Iterator dataSourceColumnsIt = dataSource.getColumns().iterator();
            while (dataSourceColumnsIt.hasNext()) {
                Column column = (Column)dataSourceColumnsIt.next();
                if (column.getSasName().equalsIgnoreCase(keyColumn.getSasName())) {
                    newKeyColumns.add(column);
                    break;
                }
            }
        }
        return newKeyColumns;
    }

    private static QualifiedColumn _getEquivalentKeyColumn(QualifiedColumn keyColumn, List<? extends QualifiedColumn> columns) throws MetadataException {
        QualifiedColumn returnColumn = null;
        String keyColumnName = keyColumn.getSasName().toUpperCase();
        for( QualifiedColumn qc : columns ) {
            String columnName = qc.getSasName().toUpperCase();
            if (keyColumnName.equalsIgnoreCase(columnName)) {
                returnColumn = qc;
                break;
            }
        }
        return returnColumn;
    }

    /**
     * Finds the result item of the selection whose result set ID matches the column name of the given item.
     *
     * @param selection
     * @param diToSortBy
     * @return the matching result item or null
     * @throws MetadataException
     */
    private static DataItem _getEquivalentResultItem(DataSelection selection, DataItem diToSortBy) throws MetadataException {
        DataItem returnDataItem = null;

        Iterator<DataItem> it = selection.getResultItems().iterator();
        while (it.hasNext()) {
            DataItem resultItem = it.next();
            // A null column name never matches, because equalsIgnoreCase(null) is false. A result
            // item with a null result set ID throws NullPointerException.
            if (resultItem.getResultSetID().equalsIgnoreCase(_getColumnName(diToSortBy))) {
                returnDataItem = resultItem;
                break;
            }
        }
        return returnDataItem;
    }

    /**
     * Creates a join between the input DataSourceRelationalQuery and subjectTable and add join to input information map.
     * <p>
     * Note: a key column without a matching column in the dsrq is paired with the dsrq column at the same position.
     *
     * @param dsrq
     * @param keyColumns
     * @param subjectTable
     * @param joinType
     * @return the new join
     */
    protected static Join addNewJoin(DataSourceRelationalQuery dsrq, List keyColumns, DataSourceTable subjectTable, JoinType joinType) throws MetadataException {
        InformationMap informationMap = _getInformationMap(dsrq.getBusinessModel());

        List setColumns = dsrq.getColumns();

        Join join = informationMap.newJoin();
        join.setLabel("Join (Left)");
        join.setDescription("A left outer join between the holding/temp table and table for the sort var.");
        join.setRelationshipType( JoinRelationshipType.ALLOWED );
        join.setLeftDataSource(dsrq);
        join.setRightDataSource(subjectTable);

        // create a join type list and have it contain the join type we want.
        JoinTypeList joinTypeList = new JoinTypeList();
        joinTypeList.addAll(JoinTypeList.ALL_JOIN_TYPES);
        if (!joinTypeList.contains(joinType)) {
            joinTypeList.add(joinType);
        }

        join.setAllowedTypes(joinTypeList);
        join.setType(joinType);
        // The join condition is built as a right-nested chain of AND nodes, one equality per key,
        // and the last node is collapsed after the loop. For keys A, B and C the loop produces
        // AND(A, AND(B, AND(C, -))), and the collapse turns that into AND(A, AND(B, C)). With one
        // key the condition becomes that single comparison. With an empty key list it becomes
        // null.
        CompoundConditionalExpression compoundExpression = new CompoundConditionalExpression();
        compoundExpression.setRelationType(ConditionalRelationType.AND);
        CompoundConditionalExpression previousCompoundExpression = null;
        join.setJoinCondition(compoundExpression);

        // Now create equivalent expressions for each key.
        for (Iterator it1 = keyColumns.iterator(); it1.hasNext();) {
            QualifiedColumn keyColumn = (QualifiedColumn)it1.next();

            QualifiedColumn setColumn =  _getEquivalentKeyColumn(keyColumn, setColumns);
            if (setColumn == null) {
                // A key column with no same-named column in the dsrq is paired with the dsrq
                // column at the same index. indexOf finds the first equal key, so a repeated key
                // always maps to the first position. A position past the end of the dsrq columns
                // throws IndexOutOfBoundsException.
                int keyPosition = keyColumns.indexOf(keyColumn);
                setColumn = (QualifiedColumn)setColumns.get(keyPosition);
            }

            SimpleConditionalExpression_Comparison expression = new SimpleConditionalExpression_Comparison();
            expression.setLeftExpression(setColumn);
            expression.setComparisonOperator(ComparisonOperator.COMPARE_EQ);
            expression.setRightExpression(keyColumn);

            if (compoundExpression.getLeftExpression() == null) {
                compoundExpression.setLeftExpression(expression);
            }
            else {
                CompoundConditionalExpression newCompoundExpression = new CompoundConditionalExpression();
                newCompoundExpression.setRelationType(ConditionalRelationType.AND);
                newCompoundExpression.setLeftExpression(expression);
                compoundExpression.setRightExpression(newCompoundExpression);
                previousCompoundExpression = compoundExpression;
                compoundExpression = newCompoundExpression;
            }
        }

        // Collapse the last compound expression, which only holds a left comparison.
        if (previousCompoundExpression == null) {
            join.setJoinCondition((ConditionalExpression)compoundExpression.getLeftExpression());
        }
        else {
            previousCompoundExpression.setRightExpression(compoundExpression.getLeftExpression());
        }

        informationMap.addBusinessRule(join);

        return join;
    }

    private static String _getColumnName(DataItem dataItem) throws MetadataException {
        String colName = null;
        List<QualifiedColumn> cols = dataItem.getResources(QualifiedColumn.class, BusinessModel.SEARCH_THRU_ALL);

        // Calculated items, and items without column resources, yield null. For the column "sales"
        // this returns "SALES".
        if (!dataItem.isCalculatedItem() && cols != null && !cols.isEmpty()) {
            Column column = cols.get(0);
            if (column != null && column.getSasName() != null) {
                colName = column.getSasName().toUpperCase();
            }
        }

        return colName;

    }

    private static InformationMap _getInformationMap(BusinessModelObject businessModelObject) {
        BusinessModel businessModel = businessModelObject.getBusinessModel();
        return _getInformationMap(businessModel);
    }

    /**
     * Get the first information map in the business model's parent chain.
     * @param businessModel
     * @return InformationMap or null if no information map is in the chain.
     */
    private static InformationMap _getInformationMap(BusinessModel businessModel) {
        InformationMap informationMap = null;

        // Returns the model itself when it is an InformationMap, otherwise the nearest ancestor
        // map, or null when there is none.
        if (businessModel instanceof InformationMap) {
            informationMap = (InformationMap)businessModel;
        }
        else {
            BusinessModel parent = businessModel.getParentBusinessModel();
            while (parent != null) {
                if (parent instanceof InformationMap) {
                    informationMap = (InformationMap)parent;
                    parent = null;
                }
                else {
                    parent = parent.getParentBusinessModel();
                }
            }
        }

        return informationMap;
    }

    /**
     * Determines if the object's business model is in the chain of business models
     * of the selection.
     *
     * @param selection            The DataSelection to check the item in
     * @param businessModelObject  The object to check
     */
    private static boolean _isItemInBusinessModelChain(DataSelection selection, BusinessModelObject businessModelObject) {
        boolean returnValue = false;

        BusinessModel itemBusinessModel = businessModelObject.getBusinessModel();

        // first check the data sources in the chain of parents
        BusinessModel selectionBusinessModel = selection.getBusinessModel();

        // make sure the data item is in the selection chain of business models
        while (selectionBusinessModel != null) {
            // Models are compared by identity along the selection's parent chain.
            if (selectionBusinessModel == itemBusinessModel) {
                returnValue = true;
                break;
            }
            selectionBusinessModel = selectionBusinessModel.getParentBusinessModel();
        }

        return returnValue;
    }
    
    /**
     * Helper to build a column in a table based on the settings of a DataItem.
     * @param item A DataItem with information about the column to create.
     * @param table The table to which the column belongs.
     * @return InMemoryColumn created.
     * @throws MetadataException
     */
    public static InMemoryColumn createColumn(DataItem item, Table table) throws MetadataException {
        // build the column; sqlType holds java.sql.Types codes
        String sasType = "N";
        // These defaults apply to any expression type not listed below: java.sql.Types FLOAT, SAS
        // type N, and lengths of 8.
        int sqlType = 6;
        int dbmsLength = 8;
        int sasLength = 8;
        
        // Type 3 is the only case that produces SAS type C, with VARCHAR as the SQL type. Its
        // lengths come from the item's first column, or stay at 8 when it has none.
        if( item.getExpressionType() == 3 ) {
            sqlType = 12;
            sasType = "C";

            List<QualifiedColumn> columns = item.getResources(QualifiedColumn.class, BusinessModel.SEARCH_THRU_ALL);
            if (columns.size() > 0) {
                QualifiedColumn qualifiedColumn = columns.get(0);
                dbmsLength = qualifiedColumn.getDbmsLength();
                sasLength = qualifiedColumn.getSasLength();
            }       
        }
        else if( item.getExpressionType() == 4 ) {
            sqlType = 91;
            sasType = "N";
        }
        else if( item.getExpressionType() == 2 ) {
            sqlType = 6;
            sasType = "N";
        }
        else if( item.getExpressionType() == 1 ) {
            sqlType = -2;
            sasType = "N";
        }
        else if( item.getExpressionType() == 9 ) {
            sqlType = 16;
            sasType = "N";
        }
        else if( item.getExpressionType() == 5 ) {
            sqlType = 92;
            sasType = "N";
        }
        else if( item.getExpressionType() == 6 ) {
            sqlType = 93;
            sasType = "N";
        }
        
        InMemoryColumn column = InMemoryFactory.getInstance().newColumn( );
        column.setOwningTable( table );
        column.setLabel( item.getLabel() );
        column.setDescription( item.getDescription() );
        column.setDbmsName( null );
        column.setDbmsType( sqlType );
        column.setDbmsLength( dbmsLength );
        column.setSasName( item.getResultSetID() );
        column.setSasType( sasType );
        column.setSasLength( sasLength );
        
        // Items with forced formatting get no SAS format on the column.
        if( !item.isFormattingForced() ) {
            column.setSasFormat( item.getFormat() );
        } else {
            column.setSasFormat( null );
        }
        
        return column;
    }

	/**
	 * Optimize the structure of a SetOperationDataSelection.
	 * <p>
	 * Child set operations are optimized recursively and replaced by their optimized form.
	 * Afterwards children of this set operation whose filters can be merged are combined.
	 * 
	 * @param originalSelection The outer set selection to optimize.
	 * @returns The original DataSelection or, if all children were combined, the single combined child.
	 */
    public static DataSelection optimizeSetOperation( SetOperationDataSelection originalSelection ) 
        throws MetadataException 
    {
        DataSelection returnSelection = null;

        //-----------------------------------------------------------------------
        // initialize the children
        //-----------------------------------------------------------------------
        List<DataSelection> children = originalSelection.getDataSelections();
        
        for( Iterator<DataSelection> it = children.iterator(); it.hasNext(); ) 
        {
            DataSelection originalChildSelection = it.next();
            DataSelection childSelection = originalChildSelection;
			
			// Recurse if the child is a SetOperationDataSelection.
			// We replace it after the recursion.
            if( originalChildSelection instanceof SetOperationDataSelection ) {
                // Nested set operations are optimized first, so a parent sees children that are
                // already merged.
                childSelection = optimizeSetOperation( (SetOperationDataSelection)originalChildSelection );
            }
            
            // The optimized child replaces the original at the same index, so the operand order is
            // preserved.
            if( childSelection != originalChildSelection ) {
                int childIndex = children.indexOf(originalChildSelection);
                children.set(childIndex, childSelection);
            }
        }

        //-----------------------------------------------------------------------
		// Check to see if we can combine any selections. 
        //-----------------------------------------------------------------------
		returnSelection = _combineChildren(originalSelection);

        return returnSelection;
    }
    
    /**
     * Generate a DataSelection whose business model has a single data source (DataSourceRelationalQuery) that encapsulates the behaviour defined by the DataItems in the input selection.
     *
     * @param selection The selection to encapsulate.
     * @return The new DataSelection.
     */
    public static DataSelection createDataSourceRelationalQuery( DataSelection selection ) throws MetadataException {

        IntelligentQueryMetadataServiceInterface iqService = selection.getMetadataService();

        // Create the new information map for the session of the selection.
	    Locale computationalLocale = LocaleUtilities.getDefaultComputationalLocale(selection);
        InformationMap newMap = iqService.newInformationMap(selection.getSession(), computationalLocale);

        // Create the dsrq and add
        DataSourceRelationalQuery dataSourceFromSelection = newMap.newDataSourceRelationalQuery(selection);

		newMap.addDataSource( dataSourceFromSelection );

        // Create DataSelection on the new map
        DataSelection dsSelection = DataSelectionFactory.newDataSelection(newMap);

        // Add new DataItems for each column to the new information map    
        List<Column> columns = dataSourceFromSelection.getColumns();
        Iterator<Column> iter = columns.iterator();
        while( iter.hasNext() ) { 
            Column column = iter.next();

            // Add the new item for the column to the new map.
			RootDataItem itemFromSelection = newMap.newDataItem();

			itemFromSelection.setExpression(column);
            String id = column.getSasName();
			String label = column.getLabel();
			itemFromSelection.setLabel(label);
			newMap.addBusinessItem(itemFromSelection);

            // Generate a new reference for THIS data item into the new selection when it happens to match the result set id.
            List<DataItem> resultItems = selection.getResultItems();
            // Each result item whose ID equals the column's SAS name, ignoring case, gets a
            // reference with the same role. A column with no such item gets a data item but no
            // reference.
            for( Iterator it = resultItems.iterator(); it.hasNext(); ) { 
                DataItem item = (DataItem)it.next();

                String rsId = item.getResultSetID();
                if( rsId.equalsIgnoreCase(id) ) {
                    DataItem businessItem =  dsSelection.newDataItemReference(itemFromSelection);
                    businessItem.setResultSetID(rsId);
                    dsSelection.addBusinessItem(businessItem);
        		    dsSelection.addResultItem(businessItem, selection.getResultItemRole(item) );
                }
            }
        }

        return dsSelection;
    }

    /**
     * Generate a DataSelection whose business model has a single data source (DataSourceRelationalQuery) that encapsulates the behaviour defined by the DataItems in the input selection.
     *
     * @param selection The selection to encapsulate.
     * @param createdObjects A list to which all created objects are added.
     * @return The new DataSelection.
     */
    public static DataSelection createDataSourceRelationalQuery( DataSelection selection, List createdObjects ) throws MetadataException {

		// This variant reuses the map found in the selection's model chain instead of creating a
		// new one.
		InformationMap infoMap = _getInformationMap( selection );

        // Create the dsrq and add
        DataSourceRelationalQuery dataSourceFromSelection = infoMap.newDataSourceRelationalQuery(selection);        
        createdObjects.add( dataSourceFromSelection );
		
        infoMap.addDataSource(dataSourceFromSelection);

        // Create DataSelection on the map
        DataSelection dsSelection = DataSelectionFactory.newDataSelection(infoMap);
        createdObjects.add( dsSelection );
        // make sure we set correct formatting that matches sas formatting
        boolean flag = selection.getQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA);
        dsSelection.setQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA,flag);

        // Add new DataItems for each column to the map
        List<Column> columns = dataSourceFromSelection.getColumns();
        Iterator<Column> iter = columns.iterator();
        while( iter.hasNext() ) { 
            Column column = iter.next();

            // Add the new item for the column to the new map.
			DataItem itemFromSelection = infoMap.newDataItem();
            createdObjects.add( itemFromSelection );
			
            itemFromSelection.setExpression(column);
            String id = column.getSasName();
			String label = column.getLabel();
			itemFromSelection.setLabel(label);
			infoMap.addBusinessItem(itemFromSelection);

            // Generate a new reference for THIS data item into the new selection when it happens to match the result set id.
            List<DataItem> resultItems = selection.getResultItems();
            for( Iterator it = resultItems.iterator(); it.hasNext(); ) { 
                DataItem item = (DataItem)it.next();

                String rsId = item.getResultSetID();
				
                if( rsId.equalsIgnoreCase(id) ) {
                    DataItem businessItem = dsSelection.newDataItemReference(itemFromSelection);
                    businessItem.setResultSetID(rsId);
                    businessItem.setFormat(item.getFormat());
                    dsSelection.addBusinessItem(businessItem);
        		    dsSelection.addResultItem(businessItem, selection.getResultItemRole(item) );
                }
            }
        }

        return dsSelection;
    }
    
	/**
	 * Combine child DataSelections of a SetOperation DataSelection where possible.
	 * 
	 * This method returns the same selection unless all children are combined into one,
	 * in which case that combined child is returned.
	 * 
	 * @param containingSelection The outer SetOperation DataSelection to consider for combining.
	 * @returns The original DataSelection or the single combined child.
	 */
	private static DataSelection _combineChildren( SetOperationDataSelection containingSelection ) throws MetadataException {
		// Initialize return to the same selection. This holds if the chilren cannot be combined.
        DataSelection returnSelection = containingSelection;

		//-----------------------------------------------------------------------
		// SetOperation arguments can be a CreateTableDataSelection.
		// Unwrap any of these.
		//-----------------------------------------------------------------------
		ListIterator iterator = containingSelection.getDataSelections().listIterator();
		// Each CreateTableDataSelection child is replaced in place by the selection it wraps, so
		// the later checks and merges see the inner selection.
		while( iterator.hasNext() ) {
			DataSelection child = (DataSelection)iterator.next();
			if( child instanceof CreateTableDataSelection ) {
				iterator.set( ((CreateTableDataSelection)child).getDataSelection() );
			}
		}

		//------------------------------------------------------------------------
		// Try all pairwise combinations of the children and merge
		// each combinable pair into a single child.
		//------------------------------------------------------------------------
		List children = containingSelection.getDataSelections();
		for( int outerIndex = 0; outerIndex < children.size(); outerIndex++ ) {
			DataSelection child = (DataSelection)children.get(outerIndex);
			// The inner index runs from the end down toward outerIndex. When child2 is removed and
			// the merged child goes in at outerIndex, the entries still to be visited keep their
			// positions. Example: [a,b,c,d] with a and d merged becomes [ad,b,c], and the next
			// inner index, 2, still points at c.
			for( int innerIndex = children.size() - 1; innerIndex > outerIndex; innerIndex-- ) {
				DataSelection child2 = (DataSelection)children.get(innerIndex);
				if( _canCombine(child, child2, containingSelection) ) {
					ConditionalRelationType type = ConditionalRelationType.OR;
					
					// INTERSECT merges filters with AND. Every other operation that passes
					// _canCombine, which is only UNION, merges with OR.
					if( containingSelection.getSetOperation() == SetOperationType.INTERSECT ) {
						type = ConditionalRelationType.AND;
					}

					DataSelection combinedSelection = _combineFilters(type, child, child2);
					
					// Now replace the two children we have combined with the combined child in the list.
					children.remove(child);
					children.remove(child2);
					children.add(outerIndex, combinedSelection);
					
					child = combinedSelection; // Combine the combined selection with more children if possible.
				}
			}
		}

		//------------------------------------------------------------------------
		// Finalize the return selection.
		//------------------------------------------------------------------------
		if( children.size() == 1 ) {
			// We have combined all the children into one.
			returnSelection = (DataSelection)children.get(0);
		} else {
			// Reset the children to the new children
			containingSelection.setDataSelections( children );
		}

		return returnSelection;
	}

	/**
	 * Helper to return true if the two argument selections can be combined in the given parent DataSelection.
	 * Set operation children cannot be combined.
	 * The children must use the same single data source.
	 * The aggregate usage must match for UNION operations.
	 * The where filters must match when aggregations are used in the queries.
	 * @param child The first child selection.
	 * @param child2 The second child selection.
	 * @param parent The containing parent SetOperation of child and child2
	 * @returns True if child and child2 can be combined - false otherwise.
	 */
    private static boolean _canCombine(
        DataSelection child,
        DataSelection child2,
        SetOperationDataSelection parent
    ) throws MetadataException {
        // Every check runs even after an earlier one has failed, and any failing check makes the
        // result false. A new check must therefore tolerate children that earlier checks already
        // rejected.
        boolean returnValue = true;

        //-----------------------------------------------------------------------
        // We cannot combine set operations
        //-----------------------------------------------------------------------
		if( child instanceof SetOperationDataSelection  || child2 instanceof SetOperationDataSelection ) {
			returnValue = false;
		}

		if( !child.isActionSupported( BusinessQueryActionType.FILTER_ITEM ) 
			|| !child2.isActionSupported( BusinessQueryActionType.FILTER_ITEM )
		) {
			returnValue = false;
		}

        //-----------------------------------------------------------------------
        // The parent must be either a UNION or an INTERSECT
        //-----------------------------------------------------------------------
        if( parent.getSetOperation() != SetOperationType.UNION
            && parent.getSetOperation() != SetOperationType.INTERSECT ) 
        {
            returnValue = false;
        }

        //-----------------------------------------------------------------------
        // The return data must match on:
        //      * order
        //      * Type: i.e. numeric, datetime, date, time, string
        //      * Usage
        //      * extended type
		//      * aggrigation type
        //      * labels
        //      * resultSetID
        //      * format
        //-----------------------------------------------------------------------
        if( !_areResultItemsComparable(child, child2) ) {
			returnValue = false;
        }

		//-----------------------------------------------------------------------
        // The set union approach can only be used for a single data source.
		//-----------------------------------------------------------------------
        List dataSources1 = _extractUniqueDataSources(child);
        List dataSources2 = _extractUniqueDataSources(child2);
		 
		// Each child must draw its result columns and filters from at most one data source. The
		// data-source comparison below then requires it to be the same one.
		if( ( parent.getSetOperation() == SetOperationType.UNION 
			 || parent.getSetOperation() == SetOperationType.INTERSECT 
			) 
			&& ( dataSources1.size() > 1 || dataSources2.size() > 1 ) )
		{
			returnValue = false;
		}

        //-----------------------------------------------------------------------
        // Aggregate usage must match.
        //-----------------------------------------------------------------------
		if( _isAggregateUsed(child) != _isAggregateUsed(child2) ) {
			returnValue = false;
		}

		//-----------------------------------------------------------------------
		// Since filter order may differ we have to check the readable text.
		//-----------------------------------------------------------------------
		if( _isAggregateUsed(child) || _isAggregateUsed(child2) ) {
			if( !_areWhereFiltersCombarable(child, child2) ) {
				returnValue = false;
			}
		}

		//-----------------------------------------------------------------------
		// The DataSources for child1 and 2 must be the same.
		//-----------------------------------------------------------------------
		if( !_areDataSourcesComparable(child, child2) ) {
			returnValue = false;
		}
		
        //-----------------------------------------------------------------------
        // The QueryProperties must be the same for the query properties we do not handle
        //-----------------------------------------------------------------------
		if( 
			child.getQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA) 
			!= child2.getQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA)
		) {
			returnValue = false;
		}

        //-----------------------------------------------------------------------
        // The parents must be equal
        //-----------------------------------------------------------------------
		if( child.getParentBusinessModel() != child2.getParentBusinessModel() ) {
			returnValue = false;
		}


        return returnValue;
    }

	/**
	 * Return true if any data items of the selection are aggregates.
	 * @param selection A selection in which we are trying to determine if any data items use aggregation.
	 * @return true if any data items use aggregation - false otherwise.
	 */
	private static boolean _isAggregateUsed( DataSelection selection ) {
		boolean returnValue = false;
		
		List items = selection.getObjects( false, DataItem.class );
		for( Iterator it = items.iterator(); it.hasNext(); ) {
			DataItem item = (DataItem)it.next();

			if( item.getUsage() == DataItemActionType.USAGE_AGGREGATE ) {
				returnValue = true;
				break;
			}
		}
		
		return returnValue;
	}

	/**
	 * Return true if the FilterItem uses aggregation.
	 * @param filter A filter in which we are trying to determine if any data items use aggregation.
	 * @return true if any data items use aggregation - false otherwise.
	 */
	private static boolean _isAggregateUsed( FilterItem filter ) {
		boolean returnValue = false;

		List<DataItem> items = filter.getResources( DataItem.class, BusinessModel.SEARCH_THRU_SUBFILTERS );
		for( Iterator it = items.iterator(); it.hasNext(); ) {
			DataItem item = (DataItem)it.next();
			if( item.getUsage() == DataItemActionType.USAGE_AGGREGATE ) {
				returnValue = true;
				break;
			}
		}

		return returnValue;
	}

	/**
	 * Return true if both selections use the same set of data sources.
	 * @param child The first selection.
	 * @param child2 The second selection.
	 * @return true if the data sources match - false otherwise.
	 */
	private static boolean _areDataSourcesComparable(
		DataSelection child,
		DataSelection child2
	) throws MetadataException {
        boolean returnValue = true;
		
		List dataSources1 = _extractUniqueDataSources(child);
        List dataSources2 = _extractUniqueDataSources(child2);
        
        // The dataSource list must match
		for( Iterator it = dataSources2.iterator(); it.hasNext(); ) {
            DataSource dataSource = (DataSource)it.next();
            if( !dataSources1.contains(dataSource) ) {
				returnValue = false;
				break;
			}
			
			dataSources1.remove( dataSource );
		}
		
        if( !dataSources1.isEmpty() ) {
			returnValue = false;
		}
		
		return returnValue;
	}
	
	/**
	 * Return the all datasources and qcs for this query.
	 * @param selection A selection to extract data sources from.
	 * @return A list of all the query's result item/filter item data sources.
	 */
	private static List _extractUniqueDataSources(DataSelection selection ) throws MetadataException {
		List<QualifiedColumn> columnList = new ArrayList<QualifiedColumn>();
		
		// Extract Data Sources from the result items.
		List<DataItem> dataItems = selection.getEffectiveResultItems();
		for( DataItem di : dataItems ) {
			List<QualifiedColumn> resources = di.getResources( QualifiedColumn.class, BusinessModel.SEARCH_THRU_ALL );
			columnList.addAll( resources );
		}
		
		// Extract Data Sources from the filters.
        List<FilterItem> filters = selection.getEffectiveFilters();
        for( FilterItem fi : filters ) {
    		
			ExpressionInterface expression = fi.getExpression();
			List<QualifiedColumn> resources = expression.getResources( QualifiedColumn.class, 65531 );
			columnList.addAll(resources);
        }

		// Now get a list of the used data sources.
		LinkedHashSet<DataSource>uniqueDataSources = new LinkedHashSet<DataSource>();
		for( QualifiedColumn qc : columnList ) {
			DataSourceTable dst = qc.getDataSource();
			uniqueDataSources.add(dst);
		}

        return new ArrayList<DataSource>(uniqueDataSources);
	}

	/**
	 * Return true if the result items of both selections match pairwise.
	 * @param child The first selection.
	 * @param child2 The second selection.
	 * @return true if the result items match - false otherwise.
	 */
	private static boolean _areResultItemsComparable(
		DataSelection child,
		DataSelection child2
	) throws MetadataException {
        boolean returnValue = true;
		
		List resultItems1 = child.getResultItems();
		List resultItems2 = child2.getResultItems();
		
		Iterator it1 = resultItems1.iterator();
		Iterator it2 = resultItems2.iterator();
		// Items are compared pairwise by position, so the same items in a different order do not
		// match.
		while( it1.hasNext() && it2.hasNext() ) {
			DataItem item1 = (DataItem)it1.next();
			DataItem item2 = (DataItem)it2.next();

			String text1 = StringExpressionUtil.getInstance().getReadableText( item1.getExpression() );
			String text2 = StringExpressionUtil.getInstance().getReadableText( item2.getExpression() );

			if( item1.getExpressionType() != item2.getExpressionType() 
				|| item1.getUsage() != item2.getUsage() 
				|| item1.getAggregationType()!= item2.getAggregationType()
				|| item1.getExtendedType() != item2.getExtendedType() 
				|| !IQModelImplUtilities.same( text1, text2 )
				|| !IQModelImplUtilities.same( item1.getLabel(), item2.getLabel() )
				|| !IQModelImplUtilities.same( item1.getResultSetID(), item2.getResultSetID() )
				|| !IQModelImplUtilities.same( item1.getFormat(), item2.getFormat() )
			) {
				returnValue = false;
				break;
			}
		}

        // The resultItem lists must match
        if( it1.hasNext() != it2.hasNext() ) {
			returnValue = false;
		}
		
		return returnValue;
	}

	/**
	 * Return true if the non-aggregate filters of both selections have the same readable text.
	 * @param child
	 * @param child2
	 * @return true if the filters match - false otherwise.
	 */
	private static boolean _areWhereFiltersCombarable(
		DataSelection child,
		DataSelection child2
	) throws MetadataException {
        boolean returnValue = true;
		
		List filters1 = child.getFilters();
		List filters2 = child2.getFilters();

		// remove aggregate filters
		for( int index = filters1.size() - 1; index >= 0; index-- ) {
			FilterItem item = (FilterItem)filters1.get(index);
			if( _isAggregateUsed(item) ) {
				filters1.remove(index);
			}
		}

		// remove aggregate filters
		for( int index = filters2.size() - 1; index >= 0; index-- ) {
			FilterItem item = (FilterItem)filters2.get(index);
			if( _isAggregateUsed(item) ) {
				filters2.remove(index);
			}
		}

		Iterator it1 = filters1.iterator();
		Iterator it2 = filters2.iterator();
		// The comparison is positional and uses readable text, so the same filters in another
		// order do not match.
		while( it1.hasNext() && it2.hasNext() ) {
			FilterItem item1 = (FilterItem)it1.next();
			FilterItem item2 = (FilterItem)it2.next();

			String text1 = StringExpressionUtil.getInstance().getReadableText( item1.getExpression() );
			String text2 = StringExpressionUtil.getInstance().getReadableText( item2.getExpression() );

			if( !IQModelImplUtilities.same( text1, text2 ) ) {
				returnValue = false;
				break;
			}
		}

        // The filterItem lists must match
        if( it1.hasNext() != it2.hasNext() ) {
			returnValue = false;
		}
		
		return returnValue;
	}

	private static DataSelection _combineFilters(
		ConditionalRelationType type,
		DataSelection child,
		DataSelection child2
	) throws MetadataException {
		// copy the first selection; its filters are replaced by the combined filters
        DataSelection combinedSelection = child.copy();
		
		List filters = new ArrayList();

		// For INTERSECT, every filter of both children is copied into the combined selection, with
		// duplicates kept.
		if( type == ConditionalRelationType.AND ) {
			// An AND will allow duplicates and the two previous filter selections must remain intakt
			filters.addAll( copyFilter(combinedSelection, child.getFilters()) );
			filters.addAll( copyFilter(combinedSelection, child2.getFilters()) );
		} else {
			// Compound the two sets of filters.

			CompoundFilter compoundFilter1 = null;
			// A child with more than one filter is first chained into an AND compound, so each
			// child contributes a single operand to the OR.
			if( child.getFilters().size() > 1 ) {
				compoundFilter1 = _convertListToCompoundFilter(combinedSelection, child.getFilters() );
			}

			CompoundFilter compoundFilter2 = null;
			if( child2.getFilters().size() > 1 ) {
				compoundFilter2 = _convertListToCompoundFilter(combinedSelection, child2.getFilters() );
			}

			// Compound the two filters with OR
			CompoundFilter combinedORFilter = combinedSelection.newCompoundFilter();
			combinedORFilter.setRelationType( ConditionalRelationType.OR );

			// See if we have a filter as a root filter that we can use
			if( compoundFilter1 != null && compoundFilter2 != null ) {
				// The compounds are built from the original children's filters and then
				// deep-copied, so the combined selection holds its own filter objects.
				combinedORFilter.setLeftFilter( copyFilter(combinedSelection, compoundFilter1) );
				combinedORFilter.setRightFilter( copyFilter(combinedSelection, compoundFilter2) );
			} else if( compoundFilter1 != null ) {
				// An unfiltered other child selects every row, so the union then needs no filter.
				if( child2.getFilters().size() > 0 ) {
					combinedORFilter.setLeftFilter( copyFilter(combinedSelection, compoundFilter1) );
					combinedORFilter.setRightFilter( copyFilter(combinedSelection, child2.getFilters().get(0)) );
				}
			} else if( compoundFilter2 != null ) {
				if( child.getFilters().size() > 0 ) {
					combinedORFilter.setLeftFilter( copyFilter(combinedSelection, compoundFilter2) );
					combinedORFilter.setRightFilter( copyFilter(combinedSelection, child.getFilters().get(0)) );
				}
			} else {
				// Both contain at most single filters.
				if( child.getFilters().size() == 1 && child2.getFilters().size() == 1 ) {
					combinedORFilter.setLeftFilter( copyFilter(combinedSelection, child.getFilters().get(0)) );
					combinedORFilter.setRightFilter( copyFilter(combinedSelection, child2.getFilters().get(0)) );
				}
				// Otherwise a child has no filter and selects every row, so the union needs no filter.
			}

			// The OR node is kept only when it received a left operand. When neither child has
			// filters, the combined selection ends up with an empty filter list.
			if( combinedORFilter.getLeftFilter() != null ) {
				combinedSelection.addBusinessItem( combinedORFilter );
				filters.add( combinedORFilter );
			}
		}
		
        combinedSelection.setFilters( filters );

		return combinedSelection;
	}
	
	/**
	 * Clone a list of FilterItems and all the FilterItem dependants.
	 * @param dataSelection The new DataSelection in which to reset any references.
	 * @param oldFilters The old list of FilterItems to reset.
	 * @return A new list of FilterItems cloned from the old list.
	 */
    public static List copyFilter(DataSelection dataSelection, List oldFilters)
        throws MetadataException 
    {
        // Order is preserved, and a null entry yields a null entry.
        List returnList = new ArrayList();
        
        for( Iterator it = oldFilters.iterator(); it.hasNext(); ) {
            returnList.add( copyFilter( dataSelection, (FilterItem)it.next() ) );
        }
        
        return returnList;
    }
    
	/**
	 * Clone a FilterItem and all the FilterItem dependants.
	 * @param dataSelection The new DataSelection in which to reset any references.
	 * @param oldFilter The old FilterItem to reset.
	 */
    public static FilterItem copyFilter(DataSelection dataSelection, FilterItem oldFilter)
        throws MetadataException 
    {
        // A null filter yields null and registers nothing. Compound children are copied
        // recursively, and each copy is registered.
        FilterItem returnItem = null;
        
        if( oldFilter instanceof CompoundFilter){
                returnItem = dataSelection.newCompoundFilter();
                returnItem.setLabel(oldFilter.getLabel());
                returnItem.setDescription(oldFilter.getDescription());
                returnItem.setExtendedAttributes(oldFilter.getExtendedAttributes());
                returnItem.setIsHidden(oldFilter.isHidden());
                ((CompoundFilter) returnItem).setLeftFilter(copyFilter(dataSelection,((CompoundFilter)oldFilter).getLeftFilter())); 
                ((CompoundFilter) returnItem).setRightFilter(copyFilter(dataSelection,((CompoundFilter)oldFilter).getRightFilter()));
                ((CompoundFilter) returnItem).setIsNegated(((CompoundFilter)oldFilter).isNegated());
                ((CompoundFilter) returnItem).setRelationType(((CompoundFilter)oldFilter).getRelationType());
        } else if( oldFilter != null ) {
            returnItem = dataSelection.newFilterItem();
                                         
            returnItem.setLabel(oldFilter.getLabel());
            returnItem.setDescription (oldFilter.getDescription());
            returnItem.setExtendedAttributes(oldFilter.getExtendedAttributes());
            returnItem.setIsHidden(oldFilter.isHidden());
            
			// BusinessModelResources should not be cloned.
			if( !(oldFilter.getExpression() instanceof BusinessModelResource ) ) {
	            // clone the ExpressionInterface and associate it with the newFilterItem.
	            try {			
	                // The clone keeps the new filter from sharing an expression object with the
	                // old one.
	                ExpressionInterface oldExpr = (ExpressionInterface)oldFilter.getExpression().clone();
	            	returnItem.setExpression(oldExpr);
	            } catch (CloneNotSupportedException e) {
	                throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataSelectionUtilitiesUnableToCloneExpression.txt"), e);
	            }
			} else {
	            returnItem.setExpression( oldFilter.getExpression() );
			}
        }
        
        if( returnItem != null ) {
            dataSelection.addBusinessItem(returnItem);
        }

        return returnItem;
    }

	/**
	 * Compound the list of FilterItems into a right-nested chain of AND CompoundFilters.
	 * @param model A Model to which to add the CompoundFilter tree.
	 * @param originalFilters The FilterItems to compound.
	 */
	private static CompoundFilter _convertListToCompoundFilter( BusinessModel model, List originalFilters )
        throws MetadataException 
    {
		// Builds a right-nested chain, adding each node to the model. [F1,F2,F3] becomes C1(F1 AND
		// C2(F2 AND C3(F3))). The innermost node holds only a left filter and keeps its default
		// relation type. An empty list yields a node with no filters at all.
		CompoundFilter compoundFilter = model.newCompoundFilter();
        model.addBusinessItem( compoundFilter );
        
		List filters = new ArrayList(originalFilters); // copy the list as we are going to start pulling items out
		
		if( filters.size() >= 1 ) {
			compoundFilter.setLeftFilter( (FilterItem)filters.get(0) );
			filters.remove(0);
		}
		
		if( filters.size() > 0 ) {
			compoundFilter.setRelationType( ConditionalRelationType.AND );
			compoundFilter.setRightFilter( _convertListToCompoundFilter(model, filters) );
		}

		return compoundFilter;
	}
	
    /**
     * Generates the list of data items required to generate code for a SQL report builder join on a table which contains unformatted keys from the original input table.
     *
     * @param tableName The table on which to join
     * @param libraryName The name of the library of the table we are joining.
	 * @param tableColumnNames make sure we preserve key column precedence when creating a data item for each table column. Should be same length as the keyDataItems list or can be null.
     * @param keyDataItems The list of keyDataItems whose unformatted value will be obtained
     * @param createdObjects The list of objects so far that are created
     * @return The list of data items that should be added to a DataSelection containing all the information to build a SQL or UPDATE SQL from source to target tables.
     */
    public static List getDataItemsForPhysicalTable(String tableName, String libraryName, List tableColumnNames, List keyDataItems, List createdObjects) throws MetadataException {
    	// Delegates with no additional columns.
    	return getDataItemsForPhysicalTable( tableName, libraryName, tableColumnNames, keyDataItems, createdObjects, new ArrayList() );
	}

    /**
     * Generates the list of data items required to generate code for a SQL report builder join on a table which contains unformatted keys from the original input table.
     *
     * @param tableName The table on which to join
     * @param libraryName The name of the library of the table we are joining.
	 * @param tableColumnNames make sure we preserve key column precedence when creating a data item for each table column. Should be same length as the keyDataItems list or can be null.
     * @param keyDataItems The list of keyDataItems whose unformatted value will be obtained
     * @param createdObjects The list of objects so far that are created
     * @param additionalColInfo The column info corresponding to each index column (when needed)
     * @return The list of data items that should be added to a DataSelection containing all the information to build a SQL or UPDATE SQL from source to target tables.
     */
    public static List getDataItemsForPhysicalTable(String tableName, String libraryName, List tableColumnNames, List keyDataItems, List createdObjects, List additionalColInfo) throws MetadataException {

    	List returnItems = new ArrayList();
		
		// ------------------------------------------------------------------
        // First create a pre-assigned library on the server of the original data source
        // ------------------------------------------------------------------
		List keyColumnNames = new ArrayList();
        // keyDataItems must be non-empty. Its first item decides the original data source, the
        // server and the business model.
        DataItem keyItem = (DataItem)keyDataItems.get(0);
		DataSourceTable originalDataSource = getDataSourceFromItem(keyItem);
        InMemorySASLibrary schema = InMemoryFactory.getInstance().newSASLibrary();
        schema.setIsPreassigned(true);
        schema.setLabel( libraryName );
        // The original server must be a SASWorkspaceServer here and a RelationalServer below, or
        // the casts throw.
        schema.setSASWorkspaceServer( (SASWorkspaceServer)originalDataSource.getServer() );

		// build a table for tableName
        InMemoryTable table = InMemoryFactory.getInstance().newTable();
        table.setLabel( tableName );
        table.setSchema( schema );
        table.setDataSetOptionsAsString( "" );

  		// Need to build key columns for the new (unformatted) input tableName and join to common key for sorting.
        List columns = new ArrayList();
		
		// numbered index columns
		for( int index = 0; index < keyDataItems.size(); index++ ) {
			DataItem item = (DataItem)keyDataItems.get(index);
			QualifiedColumn itemQC = getColumnFromItem(item);
			
			String columnName = itemQC.getSasName();
			// The join pairs the original column's SAS name with the table column name, which may
			// differ when tableColumnNames is given.
			String sasColumnName = columnName;
			if( tableColumnNames != null ) {
				columnName = (String)tableColumnNames.get(index);
			}
			Column column = createColumnByName( item, table, columnName );
			columns.add(column);
			
			keyColumnNames.add( sasColumnName );
		}
		
		// additional columns
		Iterator iter = additionalColInfo.iterator();
		// Additional columns follow the key columns, so the key columns keep the first positions.
		while (iter.hasNext()) {
		    ColumnBasedDataItemRequest colDataItemReq = (ColumnBasedDataItemRequest)iter.next();
		    Column column = createColumnByInfo(table, colDataItemReq);
		    columns.add(column);
		}
		
        table.setColumns( columns );
        
        List tables = new ArrayList();
        tables.add(table);
        schema.setTables(tables);
        
        // Create the access path
        AccessPathToRelationalData accessPath = new AccessPathToRelationalData();
        accessPath.setRelationalServer( (RelationalServer)originalDataSource.getServer() );
        accessPath.setRelationalSchema( schema );
        
        // ------------------------------------------------------------------
        // Now create the dataSource in the Business Model
        // --------------------------------------------------------------------
        BusinessModel businessModel = keyItem.getBusinessModel();
        DataSourceTable newDataSource = businessModel.newDataSourceTable(accessPath, table);
		businessModel.addDataSource( newDataSource );
        createdObjects.add(newDataSource);
		
        // ------------------------------------------------------------------
        // Now create the join between the data source and the incoming data source.
        // -------------------------------------------------------------------
        Join newJoin = _addNewJoin( newDataSource, originalDataSource, keyColumnNames, tableColumnNames );
        createdObjects.add(newJoin);

        // ------------------------------------------------------------------
        // Now create data items for all the columns. These are the return items requested.
        // ------------------------------------------------------------------
        List qualifiedColumns = newDataSource.getColumns();
		
		// One item per column in data source order, each taking the column's SAS format.
		for( Iterator it = qualifiedColumns.iterator(); it.hasNext(); ) {
			Column column = (Column)it.next();
	        DataItem item = businessModel.newDataItem();
	        item.setExpression( column );
	        item.setLabel( column.getLabel() );
			item.setFormat( column.getSasFormat() );
			businessModel.addBusinessItem( item );
            createdObjects.add(item);

            returnItems.add( item );
		}

        return returnItems;
    }

    /**
     * Returns the temporary library name used when generating code for the data selection.
     */
    public static String getTempLibname(DataSelection dataSelection) throws MetadataException {
        String tempLibname = "WORK";
        
        try {
            RelationalDataSelectionProcessor relDSprocessor = new RelationalDataSelectionProcessor(dataSelection);
            relDSprocessor.populate();
            tempLibname = relDSprocessor.getTempLibname();
        }
        catch (GenerationException g) {
            // Generation failures are rethrown as MetadataException.
            MetadataException me = new MetadataException(g);
            throw me;
        }
        
        return tempLibname;
    }

    private static Column createColumnByInfo(Table table, ColumnBasedDataItemRequest colDataItemReq) throws MetadataException {
        // build the column; sqlType holds java.sql.Types codes
        String sasName = colDataItemReq.getSasName();
		String sasType = "N";
        int sqlType = 6;
        int dbmsLength = 8;
        int sasLength = 8;	
        
        int expressionType = colDataItemReq.getExpressionType();
		if( expressionType == 3 ) {
			sqlType = 12;
			sasType = "C";
			
			sasLength = colDataItemReq.getDbmsLength();
        }
        else if( expressionType == 4 ) {
            sqlType = 91;
            sasType = "N";
        }
        else if( expressionType == 2 ) {
            sqlType = 6;
            sasType = "N";
        }
        else if( expressionType == 1 ) {
            sqlType = -2;
            sasType = "N";
        }
        else if( expressionType == 9 ) {
            sqlType = 16;
            sasType = "N";
        }
        else if( expressionType == 5 ) {
            sqlType = 92;
            sasType = "N";
        }
        else if( expressionType == 6 ) {
            sqlType = 93;
            sasType = "N";
        }
        
        InMemoryColumn column = InMemoryFactory.getInstance().newColumn( );
        column.setOwningTable( table );
        column.setLabel( colDataItemReq.getColumnLabel() );
        column.setDescription( colDataItemReq.getColumnDesc() );
        column.setDbmsName( null );
        column.setDbmsType( sqlType );
        column.setDbmsLength( dbmsLength );
        column.setSasName( sasName );
        column.setSasType( sasType );
        column.setSasLength( sasLength );
    	if( colDataItemReq.isFormattingForced() ) {
    		column.setSasFormat( null );
    	} else {
    		column.setSasFormat( colDataItemReq.getSasFormat() );
    	}
        
        return column;
    }
    
    /*
     * Returns the data source table of the QualifiedColumn underlying the base item of a data item.
     */
    static DataSourceTable getDataSourceFromItem( DataItem item ) throws MetadataException {
        DataSourceTable returnTable = null;
        
		// Reference chains are followed to their base item before the column is read.
		DataItem baseItem = getBaseItem( item );
        QualifiedColumn qc = getColumnFromItem( baseItem );
		returnTable = qc.getDataSource();
        
        return returnTable;
    }

    /*
     * Extracts the QualifiedColumn of expression type from a data item. 
     * If the expression is not a properly formatted QualifiedColumn, an exception is
     * thrown detailing the problem with the data item.
     */
    static QualifiedColumn getColumnFromItem( DataItem item ) throws MetadataException {
        QualifiedColumn returnColumn = null;

        ExpressionInterface expr = item.getExpression();
        if( expr instanceof QualifiedColumn ) {
            returnColumn = (QualifiedColumn)expr;  // QualifiedColumns that originate in the physical database.
        }
        else if( expr instanceof ResourceAwareStringExpression && !item.isCalculatedItem() ) {
            // Calculated items can have resources here and are not allowed.
            ResourceAwareStringExpression rase = (ResourceAwareStringExpression)expr;
			
			List<QualifiedColumn> resources = rase.getResources( QualifiedColumn.class, BusinessModel.SEARCH_THRU_ALL );
            // A string expression counts only when the item is not calculated and has exactly one
            // column resource. Anything else throws.
            if( resources.size() == 1 ) {
                returnColumn = resources.get(0);
            }
        }
        
        if( returnColumn == null ) {
            Object[] args = { item.getLabel() };
            MessageFormatter formatter = IQModelImplUtilities.getMessageFormatter("DataSelectionUtilitiesUnsupportedExpr.fmt.txt", args);
            throw new MetadataException(formatter);
        }
        
        return returnColumn;
    }

	/**
     * get the base item if the item is an item reference
     * @param item The item for which to get the Base Item.
     * @return returnItem The base item.
     */
	static DataItem getBaseItem( DataItem item ) {
		DataItem returnItem = item;
		// Nested references are followed until a non-reference item is reached.
		while( returnItem instanceof DataItemReference ) {
			returnItem = ((DataItemReference)returnItem).getBaseDataItem();
		}
		
		return returnItem;
	}
	
	/**
     * Helper to build a column in a table based on the settings of a DataItem but specifying a specific column name.
     * @param item A DataItem with information about the column to create.
     * @param table The table to which the column belongs.
	 * @param columnName The name of the column to create.
     * @return InMemoryColumn created named with the columnName.
     * @throws MetadataException
     */
    public static Column createColumnByName(DataItem item, Table table, String columnName) throws MetadataException {
        // build the column; sqlType holds java.sql.Types codes
        String sasName = columnName;
        String sasType = "N";
        int sqlType = 6;
        int dbmsLength = 8;
        int sasLength = 8;
        
        if( item.getExpressionType() == 3 ) {
            sqlType = 12;
            sasType = "C";

            List<QualifiedColumn> columns = item.getResources(QualifiedColumn.class, BusinessModel.SEARCH_THRU_ALL);
            if (columns.size() > 0) {
                QualifiedColumn qualifiedColumn = columns.get(0);
                dbmsLength = qualifiedColumn.getDbmsLength();
                // Here the SAS length is set equal to the DBMS length, unlike createColumn, which
                // takes the column's own SAS length.
                sasLength = dbmsLength;
            }       
        }
        else if( item.getExpressionType() == 4 ) {
            sqlType = 91;
            sasType = "N";
        }
        else if( item.getExpressionType() == 2 ) {
            sqlType = 6;
            sasType = "N";
        }
        else if( item.getExpressionType() == 1 ) {
            sqlType = -2;
            sasType = "N";
        }
        else if( item.getExpressionType() == 9 ) {
            sqlType = 16;
            sasType = "N";
        }
        else if( item.getExpressionType() == 5 ) {
            sqlType = 92;
            sasType = "N";
        }
        else if( item.getExpressionType() == 6 ) {
            sqlType = 93;
            sasType = "N";
        }
        
        InMemoryColumn column = InMemoryFactory.getInstance().newColumn( );
        column.setOwningTable( table );
        column.setLabel( item.getLabel() );
        column.setDescription( item.getDescription() );
        column.setDbmsName( null );
        column.setDbmsType( sqlType );
        column.setDbmsLength( dbmsLength );
        column.setSasName( sasName );
        column.setSasType( sasType );
        column.setSasLength( sasLength );
        
        if( !item.isFormattingForced() ) {
            column.setSasFormat( item.getFormat() );
        } else {
            column.setSasFormat( null );
        }
        
        return column;
    }
	
    /**
     * Constructs and adds a join to the informationMap for the left and rightDataSources, using keyColumnNames for tables with the same key name or the tableColumns for the leftDataSource.
     *
     * @param leftDataSource
	 * @param rightDataSource
     * @param keyColumnNames
	 * @param tableColumnNames Used only when they dont have the same names as the columnNames of the leftTable.
     * @return New Join from the leftDataSource to rightDataSource
     */
    private static Join _addNewJoin(DataSourceTable leftDataSource, DataSourceTable rightDataSource, List<String> keyColumnNames, List<String> tableColumnNames) throws MetadataException {

        InformationMap informationMap = _getInformationMap(leftDataSource.getBusinessModel());

		// With no table column names, both sides of the join are matched by the same key names.
		if( tableColumnNames == null ) {
			tableColumnNames = keyColumnNames;
		}

        Join join = informationMap.newJoin();
        join.setLabel("Join");
        join.setDescription("A join between a table and it's subject table.");
        join.setRelationshipType( JoinRelationshipType.ALLOWED );
        join.setLeftDataSource(leftDataSource);
        join.setRightDataSource(rightDataSource);
        // This is an inner join, so rows of either table without a key match are dropped.
        join.setType(JoinType.INNER);
        
        // create a join type list and have it contain the join type we want.
        JoinTypeList joinTypeList = new JoinTypeList();
        joinTypeList.addAll(JoinTypeList.ALL_JOIN_TYPES);
        if (!joinTypeList.contains(JoinType.INNER)) {
            joinTypeList.add(JoinType.INNER);
        }
		
        join.setAllowedTypes(joinTypeList);
        // Same chaining and final collapse as in addNewJoin, so a single key yields one plain
        // comparison.
        CompoundConditionalExpression compoundExpression = new CompoundConditionalExpression();
        compoundExpression.setRelationType(ConditionalRelationType.AND);
        CompoundConditionalExpression previousCompoundExpression = null;
        join.setJoinCondition(compoundExpression);

        // Now create equivalent expressions for each key.
        List<QualifiedColumn> leftColumns = leftDataSource.getQualifiedColumns();
        List<QualifiedColumn> rightColumns = rightDataSource.getQualifiedColumns();
        // Pairs are formed by index. Left names come from tableColumnNames and right names from
        // keyColumnNames, so tableColumnNames must be at least as long as keyColumnNames. Names
        // match case-insensitively, and a missing column on either side throws MetadataException.
        for( int index = 0; index < keyColumnNames.size(); index++ ) {
            String leftColumnName = tableColumnNames.get(index);
            String rightColumnName = keyColumnNames.get(index);

            QualifiedColumn leftColumn =  _getColumnByName(leftColumns, leftColumnName);
            if (leftColumn == null) {
                throw new MetadataException( IQModelImplUtilities.getMessageFormatter("DataSelectionUtilitiesNoLeftColumn.txt") );
            }
            QualifiedColumn rightColumn = _getColumnByName(rightColumns, rightColumnName);
            if (rightColumn == null) {
                throw new MetadataException( IQModelImplUtilities.getMessageFormatter("DataSelectionUtilitiesNoRightColumn.txt") );
            }

            SimpleConditionalExpression_Comparison expression = new SimpleConditionalExpression_Comparison();
            expression.setLeftExpression(leftColumn);
            expression.setComparisonOperator(ComparisonOperator.COMPARE_EQ);
            expression.setRightExpression(rightColumn);

            if (compoundExpression.getLeftExpression() == null) {
                compoundExpression.setLeftExpression(expression);
            }
            else {
                CompoundConditionalExpression newCompoundExpression = new CompoundConditionalExpression();
                newCompoundExpression.setRelationType(ConditionalRelationType.AND);
                newCompoundExpression.setLeftExpression(expression);
                compoundExpression.setRightExpression(newCompoundExpression);
                previousCompoundExpression = compoundExpression;
                compoundExpression = newCompoundExpression;
            }
        }

        // Collapse the last compound expression, which only holds a left comparison.
        if (previousCompoundExpression == null) {
            join.setJoinCondition((ConditionalExpression)compoundExpression.getLeftExpression());
        }
        else {
            previousCompoundExpression.setRightExpression(compoundExpression.getLeftExpression());
        }

        informationMap.addBusinessRule(join);
        
        return join;
    }

	/**
	 * Helper to find the QualifiedColumn that matches by name from a list of QualifiedColumns.
	 * @param qualifiedColumns The list of qulalified columns from a table to search for the columnName.
	 * @param columnName The name of the qualified column to find.
	 * @return The QualifiedColumn if it is in the list othewise null.
	 */
    private static QualifiedColumn _getColumnByName( List<? extends QualifiedColumn> qualifiedColumns, String columnName ) throws MetadataException {
		QualifiedColumn column = null;
		
		for( QualifiedColumn qc : qualifiedColumns ) {
            if( qc.getSasName().equalsIgnoreCase(columnName) ) {
                column = qc;
				break;
            }
		}
		
        return column;
    }
    
    /**
     * This method returns code to build the target analysis table "as if" it were created directly.
     *
     * @param session A SessionContext used to obtain a temporary table name when inTableName is null.
     * @param dataSelection The selection to generate code for.
     * @param overrideComputationalLocale The locale to override the default for the generation of code from dataSelection
     * @param inTableName The input table to use during generation.
     * @param outCode Receives the generated code.
     * @param outLibName Receives the library name of the output table.
     * @param outTableName Receives the name of the output table.
     */
    public static void getGeneratedCode(
		SessionContextInterface session,
        DataSelection dataSelection,
        Locale overrideComputationalLocale,
		String inTableName,
		StringBuffer outCode,
		StringBuffer outLibName,
		StringBuffer outTableName
	) throws ExecutionException, GenerationException {
		StpNames stpNames = null;
		Map<String, MLSLookup> mlsLookups = null;
		// A null mlsLookups argument means no MLS lookups are built or passed on.
		getGeneratedCode( session, dataSelection, overrideComputationalLocale, null, null, inTableName, outCode, outLibName, outTableName );
	}

    /**
     * This method returns code to build the target analysis table "as if" it were created directly.
     *
     * @param session A SessionContext used to obtain a temporary table name when inTableName is null.
     * @param dataSelection The selection to generate code for.
     * @param overrideComputationalLocale The locale to override the default for the generation of code from dataSelection
	 * @param stpNames The stp names to use for the STPs.
     * @param inTableName The input table to use during generation.
     * @param outCode Receives the generated code.
     * @param outLibName Receives the library name of the output table.
     * @param outTableName Receives the name of the output table.
     */
    public static void getGeneratedCode(
		SessionContextInterface session,
        DataSelection dataSelection,
        Locale overrideComputationalLocale,
		StpNames stpNames,
		String inTableName,
		StringBuffer outCode,
		StringBuffer outLibName,
		StringBuffer outTableName
	) throws ExecutionException, GenerationException {
		Map<String, MLSLookup> mlsLookups = null;
		// A null mlsLookups argument means no MLS lookups are built or passed on.
		getGeneratedCode( session, dataSelection, overrideComputationalLocale, stpNames, null, inTableName, outCode, outLibName, outTableName );
	}

    /**
     * This method returns code to build the target analysis table "as if" it were created directly.
     *
     * @param session A SessionContext used to obtain a temporary table name when inTableName is null.
     * @param dataSelection The selection to generate code for.
     * @param overrideComputationalLocale The locale to override the default for the generation of code from dataSelection
	 * @param stpNames The stp names to use for the STPs.
	 * @param mlsLookups The mls translation data to use; if empty it is built from the selection.
     * @param inTableName The input table to use during generation.
     * @param outCode Receives the generated code.
     * @param outLibName Receives the library name of the output table.
     * @param outTableName Receives the name of the output table.
     */
    public static void getGeneratedCode(
		SessionContextInterface session,
        DataSelection dataSelection,
        Locale overrideComputationalLocale,
		StpNames stpNames,
		Map<String, MLSLookup> mlsLookups,
		String inTableName,
		StringBuffer outCode,
		StringBuffer outLibName,
		StringBuffer outTableName
	) throws ExecutionException, GenerationException {
		
		//----------------------------------------------------------------------------
		// Use a new temporary table name if none was given.
		//----------------------------------------------------------------------------
		String tableName = inTableName;
		// Without an input table name, a fresh temporary name is drawn from the session's
		// connection recycler.
		if( inTableName == null ) {
			ConnectionRecycler recycler = ConnectionUtil.getConnectionRecycler( session );
	    	tableName = recycler.getNewTemporaryTableName();
		}
		
		GenerationUtil.tableNeedsEscaping( inTableName, 1 );
		
		//----------------------------------------------------------------------------
		// The run-time locale for formatting data items needs to be the locale that will 
        // be used for the second query (which is the one that has STP references in it).
		//----------------------------------------------------------------------------
        RetrievalPolicy retrievalPolicy = new RetrievalPolicy();
        QueryContainer queryContainer = new QueryContainer( retrievalPolicy );

		try {
            queryContainer.setBusinessQuery( dataSelection ); 
	        queryContainer.setComputationalLocale( overrideComputationalLocale );
			queryContainer.setStpNames( stpNames );

			//----------------------------------------------------------------------------
			// If the mlsLookups argument is empty, MLSLookup information for mapped
			// columns is built and passed on. Otherwise the given information is passed on.
		    //----------------------------------------------------------------------------
		    if( mlsLookups != null && mlsLookups.size() == 0 ) {
				// Only a non-null, empty map triggers building. A null map stays null and no
				// lookups are created.
				try {
			    	mlsLookups = buildMLSLookups( mlsLookups, dataSelection );
				} catch( com.ralnoro.iquery.metadata.MetadataException ex ) {
					throw new GenerationException( ex );
				}
			}

			// The same lookups, locale and STP names go to the container here and again to the
			// strategy and the execution context below.
			queryContainer.setMLSLookups( mlsLookups );

			//----------------------------------------------------------------------------
			// Select the strategy using the StrategySelector.
			//----------------------------------------------------------------------------
	        StrategySelector strategySelector = new StrategySelector();
	        StrategyInterface strategy = null;

			try {
				strategy = strategySelector.getStrategy(queryContainer);
				if( strategy instanceof OverrideLocaleInterface ) {
					((OverrideLocaleInterface)strategy).setComputationalLocale( overrideComputationalLocale );
				}

				if( strategy instanceof OverrideStpNamesInterface ) {
					((OverrideStpNamesInterface)strategy).setStpNames( stpNames );
				}

				if( strategy instanceof OverrideMLSLookupsInterface ) {
					((OverrideMLSLookupsInterface)strategy).setMLSLookups( mlsLookups );
				}

        	    queryContainer.setStrategy( strategy );
			} catch (DataRetrievalException e) {
				throw new GenerationException( e );
			}

			StrategyInterface strategyInterface = queryContainer.getStrategy();

			//----------------------------------------------------------------------------
			// Create the instructions when the strategy supports it.
			//----------------------------------------------------------------------------
			ExecutionInstructionInterface instruction = null;
			// A strategy that does not implement InstructionInterface yields no instruction, and
			// the output buffers are then left untouched.
			if( strategyInterface instanceof InstructionInterface ) {
				InstructionInterface ii = (InstructionInterface)strategyInterface;
				try {
					instruction = ii.createInstructions(dataSelection, null);
				} catch( GenerationException e ) {
					throw e;
				} catch( ExecutionException e ) {
					throw e;
				} catch ( IQueryServicesException e ) {
					throw new GenerationException( e );
				}
			}
			
			//----------------------------------------------------------------------------
			// Set up the instruction context and collect the generated code.
			//----------------------------------------------------------------------------
			if( instruction != null ) {
				instruction.setID( dataSelection.getID() );

				ExecutionContext context = new ExecutionContext( retrievalPolicy );
				context.setTemporaryTableName( tableName );
				context.setComputationalLocale( overrideComputationalLocale );
				context.setStpNames( stpNames );
				context.setMLSLookups( mlsLookups );
				
				instruction.setExecutionContext( context );
				
				// Split the output table name into library and table.
				String libName = "WORK";
				// The output name is split at its first dot. "MYLIB.OUT" gives library MYLIB and
				// table OUT. A name without a dot keeps library WORK, and a null name gives an
				// empty table name.
				String outputFileName = getOutputFileName( instruction );
				if( outputFileName == null ) {
					outputFileName = "";
				} else {
					// See if we have a separate lib;
					int dotAt = outputFileName.indexOf('.');
					if( dotAt != -1 ) {
						libName = outputFileName.substring(0, dotAt );
						outputFileName = outputFileName.substring( dotAt + 1 );
					}
				}
				
				String code = instruction.toString();
				// The results are appended, not assigned, so callers should pass empty buffers.
				outCode.append( code );				
				outTableName.append( outputFileName );
				outLibName.append( libName );
			}
		} finally {
			// The container is closed even when generation throws.
			queryContainer.close();
		}
	}

    /**
     * This method returns the name of the output table or null if one cannot be found.
     *
     * @param instruction An ExecutionInstructionInterface from which to get the output table name.
     * @return The output table name. The return value may be null and external decision should be made in cases when it is.
     */
	private static String getOutputFileName( ExecutionInstructionInterface instruction ) {
		String outputFileName = null;

		if( instruction instanceof SASSubmitInstruction ) {
			SASSubmitInstruction sasSubmitInstruction = (SASSubmitInstruction)instruction;
			outputFileName =  sasSubmitInstruction.getResultTableName();
		} else if( instruction instanceof ExecutionBlock ) {
			ExecutionBlock block = (ExecutionBlock)instruction;
			int length = block.getInstructions().length;
			// The search is depth-first and returns the first non-null result table name, in block
			// order.
			for( int i = 0; outputFileName == null && i < length; i++ ) {
				ExecutionInstructionInterface subInstruction = block.getInstructions()[i];
				outputFileName = getOutputFileName(subInstruction);
			}
		}
		
		return outputFileName;
	}

	/**
	 * This method converts the measures or dimension Category data items of a DataSelection
	 * to detailed categories.
	 * @param businessQuery The dataselection to evaluate for aggregation.
	 * @param strategy An AbstractStrategy to which to add the aux selections.
	 * @returns If all selected items already have detail usage the input data selection is returned.
	 * 		    otherwise a new DataSelection is generated where all DataItems have DETAIL usage.
     * @throws GenerationException
     */
	public static DataSelection convertDataSelectionToDetail( DataSelection businessQuery, AbstractStrategy strategy ) 
	throws GenerationException, MetadataException {
		boolean createTable = false;
		CreateTableDataSelection createTableDataSelection = null;
		RelationalSchema createTableRelationalSchema = null; 
		DataSelection baseDataSelection = businessQuery;
		DataSelection convertedDataSelection = null;

		//----------------------------------------------------------------------------------------------------------
		// If all items in the businessQuery are already detail then the query is returned unchanged.
		//----------------------------------------------------------------------------------------------------------
		if( !_allSelectedItemsAreNotDetail(businessQuery) ) {
			return businessQuery;
		}

		DataSelectionFactory.getInstance();

		//-----------------------------------------------------------------------
		// Unwrap a CreateTableDataSelection; it is rebuilt around the detail selection.
		//-----------------------------------------------------------------------
		if( businessQuery instanceof CreateTableDataSelection ) {
			createTable = true;
			createTableRelationalSchema = ((CreateTableDataSelection)businessQuery).getRelationalSchemaForCreation();
			baseDataSelection = ((CreateTableDataSelection)businessQuery).getDataSelection();
		}

		//-----------------------------------------------------------------------
		// The measures and category items must become detail items. 
		//-----------------------------------------------------------------------
		DataSelection detailDataSelection = DataSelectionFactory.newDataSelection( baseDataSelection );
		// The detail selection and any create-table wrapper are registered with the strategy as
		// auxiliary selections.
		strategy.addAuxDataSelection( detailDataSelection );
		List<SelectedItem> newSelectedItems = new ArrayList<SelectedItem>();
		_convertAllCategoriesAndMeasuresToDetail( baseDataSelection, detailDataSelection, newSelectedItems );

		if( createTable ) {
			createTableDataSelection = DataSelectionFactory.getInstance().newCreateTableDataSelection( detailDataSelection );
			strategy.addAuxDataSelection(createTableDataSelection);
			
			createTableDataSelection.setRelationalSchemaForCreation(createTableRelationalSchema);

			// The rebuilt wrapper takes its relational schema, ID and name from the input wrapper.
			createTableDataSelection.setID( ((CreateTableDataSelection)businessQuery).getID() );
			createTableDataSelection.setName( ((CreateTableDataSelection)businessQuery).getName() );

			convertedDataSelection = createTableDataSelection;
		} else {
			convertedDataSelection = detailDataSelection;
		}

		return convertedDataSelection;
	}

	/**
	 * Returns true if any selected item does not have detail usage.
     * 
     * @param businessQuery The DataSelection to check.
     */
    private static boolean _allSelectedItemsAreNotDetail( DataSelection businessQuery ) {
		// Despite its name, this returns true as soon as any single item lacks detail usage.
		List<SelectedItem> selectedItems = businessQuery.getSelectedItems();
		
		for( SelectedItem selectedItem : selectedItems ) {
			DataItem dataItem = selectedItem.getItem();
			
			if( dataItem.getUsage() != DataItemActionType.USAGE_DETAIL ) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
     * Convert all DataItems in the oldQuery to an equivalent item in the new query with Detail Usage and add it to the new query.
     * A record of these new items is kept in the list passed in.
     * 
     * @param oldQuery The BusinessQuery with any aggregate data items.
     * @param newQuery A DataSelection to receive the detailed items.
     * @param newSelectedItems A list of selectedItem elements to the new Map.
     */
    private static void _convertAllCategoriesAndMeasuresToDetail( 
		DataSelection oldQuery,
		DataSelection newQuery, 
		List<SelectedItem> newSelectedItems 
			) throws MetadataException {
		List<SelectedItem>selectedItems = oldQuery.getSelectedItems();
        LinkedHashSet<QualifiedColumn> masterQCList = new LinkedHashSet<QualifiedColumn>();
        LinkedHashSet<DataItem> dataItemsWithoutQCs = new LinkedHashSet<DataItem>();
		// Every selected item is reduced to the distinct qualified columns it references, kept in
		// first-seen order. Example: SUM(SALES) and SALES both reduce to SALES and yield a single
		// detail column. Items that reference no column are kept separately and become detail
		// references to the item itself.
		for( SelectedItem selectedItem : selectedItems ) {
			DataItem oldDataItem = selectedItem.getItem();
            List<QualifiedColumn> QCList = oldDataItem.getResources(QualifiedColumn.class, BusinessModel.SEARCH_THRU_ALL);
            for( QualifiedColumn qualifiedColumn : QCList ) {
                masterQCList.add(qualifiedColumn);
            }
            if (QCList.isEmpty()) {
                dataItemsWithoutQCs.add(oldDataItem);
            }
            QCList.clear();
		}

        HashSet uniqueNames = new HashSet();
        
        for( QualifiedColumn qualifiedColumn : masterQCList ) {
            _generateNewDataItem(qualifiedColumn, newQuery, newSelectedItems, uniqueNames);
        }
        
        for( DataItem dataItemWithoutQC : dataItemsWithoutQCs ) {
            _generateNewDataItem(dataItemWithoutQC, newQuery, newSelectedItems);
        }

        
	}

    private static void _generateNewDataItem(QualifiedColumn qualifiedColumn, DataSelection dataSelection,
        List<SelectedItem> selectedItems, HashSet uniqueNames)
    {
        DataItem dir = null;
        
        try {
            RootDataItem item = dataSelection.newDataItem();
            item.setExpression(qualifiedColumn);
            item.setLabel(qualifiedColumn.getLabel());
            item.setUsage(DataItemActionType.USAGE_DETAIL);
            dataSelection.addBusinessItem(item);
        
            dir = dataSelection.newDataItemReference(item);
            
            // ensure a unique result set ID by appending "_<n>" to duplicate names
            String sasName = qualifiedColumn.getSasName();
            // The result set ID is made unique by appending a counter that starts at 2. For three
            // columns all named AGE, the IDs become AGE, AGE_2 and AGE_3. The set compares
            // case-sensitively, so "age" and "AGE" are treated as different names.
            int loopCount = 1;
            String testName = sasName;
            while (uniqueNames.contains(testName)) {
                testName = sasName + "_" + (++loopCount);
            }
            dir.setResultSetID(testName);
            uniqueNames.add(testName);

            dataSelection.addBusinessItem(dir);
            dataSelection.addResultItem(dir, Role.COLUMN);
            
            SelectedItem selectedItem = new SelectedItem(dir, Role.COLUMN);
            selectedItems.add(selectedItem);
        }
        catch (MetadataException e) {
            e.printStackTrace();
        }
    }
    
    private static void _generateNewDataItem(DataItem originalDataItem, DataSelection dataSelection,
        List<SelectedItem> selectedItems)
    {
        try {
            DataItem dir = dataSelection.newDataItemReference(originalDataItem);
            dir.setLabel(originalDataItem.getLabel());
            dir.setUsage(DataItemActionType.USAGE_DETAIL);
            dataSelection.addBusinessItem(dir);
            dataSelection.addResultItem(dir, Role.COLUMN);
            
            SelectedItem selectedItem = new SelectedItem(dir, Role.COLUMN);
            selectedItems.add(selectedItem);
        }
        catch (MetadataException e) {
            // A failure is logged at debug level, and that item is left out of the detail
            // selection.
            _logger.debug(e.getMessage(), e);
        }
    }

    public static List<Join> getAllEffectiveJoins( DataSelection ds ) throws MetadataException, DataRetrievalException {
        
        // Get association rules
        List<AssociationRule> returnList = ds.getEffectiveRules( AssociationRule.class );
        
        // If we have association rules, throw exception
        if ( !returnList.isEmpty() ) {
            // Any association rule rejects the whole request before joins are examined.
            throw new DataRetrievalException( IQDataServicesResourceBundle.getMessageFormatter("DataServices.GetAllJoinsWithMFT.Message.txt") );
        
        } else {
    
	        // get all EffectiveDataSourceTables
	        List<DataSource> dataSourceList  	= ds.getEffectiveDataSources();
	        
	        // get all joins from IQ Information Map
	        List<Join> joinList = ds.getObjects(true, Join.class);
			List<Join> newJoinList   = new ArrayList<Join>();
	        List<Join> oneEDSJoinList  	= new ArrayList<Join>();
	        List<Join> noEDSJoinList  	= new ArrayList<Join>();
	        List<Join> alternateJoinList = new ArrayList<Join>();
	        
	        // compare EffectiveDataSources to joinList from IQ Information Map
	        for (Iterator iter = joinList.iterator(); iter.hasNext();) {
	        	Join join = (Join) iter.next();
	        	boolean leftTable = false;
	        	boolean rightTable = false;
	        	leftTable = findEffectiveDataSourceTable (join.getLeftDataSource(), dataSourceList);
	        	rightTable = findEffectiveDataSourceTable (join.getRightDataSource(), dataSourceList);
	        		
	        	if (leftTable && rightTable) {
	        		// both sides of the join are EDS... add join to newJoinList
	        		newJoinList.add(join);
	        	} 
	        	else if (!leftTable && !rightTable) {
	        		// neither side of the join is EDS... 
	        		noEDSJoinList.add(join);
	        	}
	        	else {
	        		// only one side of the join is EDS
	        		oneEDSJoinList.add(join);
	        	}
	        }
	        
	        // Path search runs only when at least two joins touch exactly one effective source.
	        // Otherwise, only joins with both sides effective are returned.
	        if (oneEDSJoinList.size() > 1) {
		        // Search for join paths between the EDS
	        	alternateJoinList = findPathsToEffectiveDataSources (oneEDSJoinList, noEDSJoinList, dataSourceList);
		     }
	     
	    	// add any of the alternate joins to newJoinList
	        newJoinList.addAll(alternateJoinList);
	        
	        // The duplicates are removed through a HashSet, so the returned order is not the map's
	        // join order.
	        HashSet hs = new HashSet ();
		    hs.addAll(newJoinList);
		    newJoinList.clear();
		    newJoinList.addAll(hs);
		    
	        return newJoinList;
        }
    }
    
    private static List<Join> findPathsToEffectiveDataSources (List<Join> oneEDSJoinList, List<Join> noEDSJoinList, List<DataSource> dataSourceList) {
    	// oneEDSJoinList: List of joins from IQ Information Map where only one side is an EffectiveDataSourceTable
    	List<Join> alternateJoinList  = new ArrayList<Join>();
    	List<Join> activeJoinCache   = new ArrayList<Join>();
    	List<Join> oneEDSSearchList  	= new ArrayList<Join>();
    	List<Join> noEDSSearchList  	= new ArrayList<Join>();
    	        
    	// Iterate through oneEDSJoinList performing path searches
		for (Iterator iter = oneEDSJoinList.iterator(); iter.hasNext();) {
			Join oneEDSJoin = (Join) iter.next();
			boolean rightTable = false;
			DataSource otherSideTable = null;
			DataSource effectiveSideTable = null;
			
			int noEDSSearchListCount = 0;
			
			// Each starting join gets fresh copies of the search lists, so paths found for one
			// start do not consume joins for another.
			oneEDSSearchList.clear();
			oneEDSSearchList.addAll(oneEDSJoinList);
			oneEDSSearchList.remove(oneEDSJoin);
				
			noEDSSearchList.clear();
			noEDSSearchList.addAll(noEDSJoinList); 
			
			activeJoinCache.clear();
					
			// which side ofthe join is EffectiveDataSourceTable
			boolean leftTable = findEffectiveDataSourceTable(oneEDSJoin.getLeftDataSource(), dataSourceList);
    		rightTable = findEffectiveDataSourceTable(oneEDSJoin.getRightDataSource(), dataSourceList);
    		if (leftTable) {
    			// left side is effective
    			otherSideTable = oneEDSJoin.getRightDataSource();
    			effectiveSideTable = oneEDSJoin.getLeftDataSource();
    		} else if (rightTable) {
    			// right side is effective
    			otherSideTable = oneEDSJoin.getLeftDataSource();
    			effectiveSideTable = oneEDSJoin.getRightDataSource();
    		}
    			
    		DataSource lastOtherSideTable = otherSideTable;
    		Join connectingJoin = null;
    		activeJoinCache.add(oneEDSJoin);
    		Join lastActiveJoin  = oneEDSJoin;
    		Join activeJoin  = lastActiveJoin;
    			
    		boolean keepGoing = true;
    		
    		while (keepGoing) {
    			
    			// look for a join that connects to the current "otherSideTable"
    			connectingJoin = findConnectingJoin (noEDSSearchList, otherSideTable);	
    					
    			if (connectingJoin == null) {
    				// We've found all of the connecting joins for this avenue
    				// Try falling back to the previous join and take an alternate path
    				noEDSSearchListCount ++;
    				// At a dead end the walk steps back one join and counts consecutive dead ends.
    				// It stops when it is back at the starting join or when the count reaches the
    				// number of joins left to search.
    				if ((activeJoin != oneEDSJoin) && (noEDSSearchListCount != noEDSSearchList.size())) {
	    				activeJoinCache.remove(activeJoin);
	    				activeJoin = lastActiveJoin;
	    				otherSideTable = lastOtherSideTable;
	    				continue;
    				} else {
    					break;
    				}
    			}
    			
    			// Keep track of additional connecting joins for potentially falling back
    			lastOtherSideTable = otherSideTable;
    			
    			// Update otherSideTable, so that we can search for more connecting joins
    			if (connectingJoin.getLeftDataSource() == otherSideTable) {
        			otherSideTable = connectingJoin.getRightDataSource();
    			} 
        		else if (connectingJoin.getRightDataSource() == otherSideTable) {
    				otherSideTable = connectingJoin.getLeftDataSource();
        		}
        			        			
        		// add connectingJoin to activeJoinList as we attempt to trace active path to next EDS
        		activeJoinCache.add(connectingJoin);
        		lastActiveJoin = activeJoin;        			
    			activeJoin = connectingJoin;
        		
        		// remove the connecting join from the search list
        		noEDSSearchList.remove(connectingJoin);

        		// The join we've found continues the path...
        		// See if that path is to an EffectiveDataSourceTable
        		for (Iterator iter2 = oneEDSSearchList.iterator(); iter2.hasNext();) {
        			Join currentOneEDSJoin = (Join) iter2.next();
        					
        			// A connecting join ends the path when it touches a table of another one-sided
        			// join whose effective side differs from the start's effective side. The whole
        			// active chain, starting join included, is then kept.
        			if (connectingJoin.getLeftDataSource() == currentOneEDSJoin.getLeftDataSource() ||
        				connectingJoin.getLeftDataSource() == currentOneEDSJoin.getRightDataSource() ||
        				connectingJoin.getRightDataSource() == currentOneEDSJoin.getLeftDataSource() ||
        				connectingJoin.getRightDataSource() == currentOneEDSJoin.getRightDataSource()) {
            					
            					if ((currentOneEDSJoin.getLeftDataSource() != effectiveSideTable) &&
            						(currentOneEDSJoin.getRightDataSource() != effectiveSideTable)) {
        		    				// found a path on the end of the join.
        		    				// add the complete set of joins (active) for this path to the alternateJoin list
        		    				alternateJoinList.addAll(activeJoinCache);
         		    				keepGoing = false;
        		    				break;
            					} 
        			}
        		}
        		// we should only reset noEDSSearchListCount when making forward progress
        		if (noEDSSearchList.isEmpty()) {
        			keepGoing = false;
        		} else {        		
        			noEDSSearchListCount = 0;
        		}
    		}
		}
		
		// Check For Adjacent Joins
		findAdjacentJoins (oneEDSJoinList, oneEDSSearchList, alternateJoinList, dataSourceList); 
        
        return alternateJoinList;
    }

    private static void findAdjacentJoins (List<Join> oneEDSJoinList, List<Join> oneEDSSearchList, List<Join> alternateJoinList, List<DataSource> dataSourceList) {
    	DataSource otherSideTable = null;
    	List<Join> connectingJoins  	= new ArrayList<Join>();
    	
		// Iterate through oneEDSJoinList performing adjacent searches
    	for (Iterator iter = oneEDSJoinList.iterator(); iter.hasNext();) {
			Join oneEDSJoin = (Join) iter.next();
					
			oneEDSSearchList.clear();
			oneEDSSearchList.addAll(oneEDSJoinList);
			oneEDSSearchList.remove(oneEDSJoin);
					
			connectingJoins.clear();
			// which side of the join is EffectiveDataSourceTable
			boolean leftTable = findEffectiveDataSourceTable (oneEDSJoin.getLeftDataSource(), dataSourceList);
    		boolean rightTable = findEffectiveDataSourceTable (oneEDSJoin.getRightDataSource(), dataSourceList);
    		if (leftTable) {
    			// left side is effective
    			otherSideTable = oneEDSJoin.getRightDataSource();
    		} else if (rightTable) {
    			// right side is effective
    			otherSideTable = oneEDSJoin.getLeftDataSource();
    		}
    		
			// find the other one-EDS joins that share the non-effective table
			findConnectingJoins (oneEDSSearchList, otherSideTable, connectingJoins);
			
			// add oneEDSJoin to connectingJoins 
    		// if we've found any additional joins that connect to a joined EDS 
    		if (!connectingJoins.isEmpty()) {
    			connectingJoins.add(oneEDSJoin);
    		}
    		
    		alternateJoinList.addAll(connectingJoins);
		}
    }
    
    private static void findConnectingJoins (List<Join> searchList, DataSource searchTable, List<Join> connectingJoins) {
    	for (Iterator iter = searchList.iterator(); iter.hasNext();) {
    		Join join = (Join) iter.next();

    		if ((searchTable == join.getLeftDataSource()) ||
    			(searchTable == join.getRightDataSource())) {
    					
    			// Active Join Found
        		connectingJoins.add(join);
    		}
    	}
    }
    
    private static Join findConnectingJoin (List<Join> searchList, DataSource searchTable) {
    	Join connectingJoin = null;
    	
		for (Iterator iter = searchList.iterator(); iter.hasNext();) {
			Join join = (Join) iter.next();
			if ((searchTable == join.getLeftDataSource()) ||
				(searchTable == join.getRightDataSource())) {
						
					// Active Join Found
					connectingJoin = join;
					break;
			}
		}
		return connectingJoin;
    }
    
    private static boolean findEffectiveDataSourceTable (DataSourceTable dataSourceTable, List<DataSource> dataSourceList) {
		for (Iterator iter = dataSourceList.iterator(); iter.hasNext();) {
			DataSource dataSourceCompare = (DataSource) iter.next();
			
			// Data sources are matched by identity, not equals.
			if (dataSourceCompare == dataSourceTable) {
				// Found a match - we can stop here
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds an MLSLookup, keyed by result set ID, for each non-aggregate selected item
	 * whose expression is a QualifiedColumn on a mapped column.
	 * 
	 * @param mlsLookups The map to which the lookups are added.
	 * @param query The BusinessQuery whose selected items are examined.
	 * @return The mlsLookups argument.
	 * @throws MetadataException
	 */
    public static Map<String, MLSLookup> buildMLSLookups( Map<String, MLSLookup> mlsLookups, BusinessQuery query ) 
        throws MetadataException {
        
        Map<String, MLSLookup> lookupsCache = new LinkedHashMap<String, MLSLookup>();
        Map<String, QualifiedColumn> qcsByColumnAlias = new LinkedHashMap<String, QualifiedColumn>();

        //------------------------------------------------------------------------
		// Collect the QualifiedColumns of the non-aggregate selected items by result set ID.
        //------------------------------------------------------------------------
		List<SelectedItem> selectedItems = query.getSelectedItems();
		for( SelectedItem selectedItem : selectedItems ) {
			DataItem dataItem = selectedItem.getItem();
			
			// Only non-aggregate items whose expression is itself a QualifiedColumn are
			// considered. References and string expressions are skipped.
			if( dataItem != null && !dataItem.getUsage().equals(DataItemActionType.USAGE_AGGREGATE) ) {
				ExpressionInterface expression = dataItem.getExpression();
				String columnAlias = dataItem.getResultSetID();
				
				if( expression instanceof QualifiedColumn ) {
					QualifiedColumn qc = (QualifiedColumn)expression;
					// Entries are keyed by result set ID, so a later item with the same ID
					// replaces an earlier one.
					qcsByColumnAlias.put( columnAlias, qc );
				}
			}
		}

		if( qcsByColumnAlias.size() > 0 ) {
			//----------------------------------------------------------------------------
			// Data localization model used for finding nls mapping tables
			//----------------------------------------------------------------------------
            DataLocalizationModel model = new DataLocalizationModel();
			
            //----------------------------------------------------------------------------
            // For each column alias, create an MLSLookup if the underlying column is mapped.
            //----------------------------------------------------------------------------
			for( Map.Entry<String, QualifiedColumn> entry : qcsByColumnAlias.entrySet() ) {
				String columnAlias = entry.getKey();
				QualifiedColumn qc = entry.getValue();
				
				MLSLookup mlsLookup = null;
				
				Column column = qc.getColumn();
				// Only metadata-backed columns can carry a lookup, and the cache is shared across
				// the columns in this call.
				if( column instanceof OMAWrapper ) {
					// Create the translation map from the mlsLookups, lookups cache and localization model
					mlsLookup = OMAResourceFactory.buildMLSLookup( mlsLookups, lookupsCache, model, columnAlias, column );
				}
				
				if( mlsLookup != null ) {
					// mlsLookups must be non-null whenever at least one lookup is built.
					mlsLookups.put( columnAlias, mlsLookup );
				}
			}
		}
		
        return mlsLookups;
    }
}

package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.strategies.sas.oma.CloneDataSelectionFactory;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * This implementation process the queries coming from relational DBMS in order to
 * generate the expected (sub)queries for relational sources.
 * 
 */
public class RelationalDataSelectionProcessor extends DataSelectionProcessorAbstract {
	
	/**
	 * One counter per processor, shared by every join generation that uses it, so table aliases
	 * stay distinct across all subqueries built from the same data selection.
	 */
	private int _aliasCounter = 0;
	/**
	 * A LinkedHashSet keeps the order in which tables were flagged as dropped and ignores a second
	 * flag for the same data selection.
	 */
	private Collection _dropTablesList = new LinkedHashSet();
	
	public RelationalDataSelectionProcessor(DataSelection dataSelection) {
		super(dataSelection);
	}
	
	public DataSelection populateClonedDataSelection(DataSelection dataSelection) throws GenerationException {
		// Clones data selection in order to not change the original data selection instance.
		return CloneDataSelectionFactory.createCloneDataSelection(dataSelection);
	}

	/**
	 * <p>
	 * Replaces the result items of a clone of the main query by references to their
	 * leaf data items. In order to do that, the leaf data items are fetched.
	 * </p>
	 * 
	 * @param dataSelection The main data selection.
	 * @return A clone data selection with hierarchy items replaced by leaf data item.
	 * @throws com.ralnoro.iquery.generation2.GenerationException Exception thrown when DBMS generation failed.
	 * @see com.ralnoro.iquery.metadata.business.DataItem#getLeafDataItems() 
	 */
	public DataSelection populateLeafDataItemsDataSelection(DataSelection dataSelection) throws GenerationException {
		// Clones data selection to not change the original data selection instance.
		DataSelection clone = CloneDataSelectionFactory.createCloneDataSelection(dataSelection);

		try {
			// This rewrites the clone in place: hierarchy result items are swapped for leaf
			// references. The original data selection is left untouched.
			_aliasMap = mapDataItemLeaves(clone);
		} catch (MetadataException metadataException) {
			throw new GenerationException(metadataException, IQDataServicesResourceBundle.getStringResource("RelationalDataSelectionProcessor.populateLeafDataItemsDataSelection.MetadataException.txt"));
		}

		// Set only after the mapping succeeds, so a metadata failure leaves the previous leaf data
		// selection in place.
		_leafDataItemsDataSelection = clone;
		
		return clone;
	}

	/**
	 * This method replaces the result items of the data selection by references to their
	 * leaf data items. The map key is the result item result set id and the value
	 * is a map from each leaf data item expression to the result set id of its reference.
	 *
	 * @param dataSelection The data selection
	 * @return A Map - key is the data item resultSetId and value is a Map with values 
	 * 			as the leaf data items resultSetIds.
	 * @throws com.ralnoro.iquery.metadata.MetadataException Exception thrown when access objects in metadata failed.
	 * @throws com.ralnoro.iquery.generation2.GenerationException
	 * @see com.ralnoro.iquery.metadata.business.DataItem#getLeafDataItems()
	 */
	public static Map mapDataItemLeaves(final DataSelection dataSelection) throws MetadataException, GenerationException {
		List resultsSetItems = dataSelection.getResultItems();
		Iterator iterator = resultsSetItems.iterator();
		Map mapDataItemLeaves = new HashMap();
		while (iterator.hasNext()) {
			DataItem hierarchyItem = (DataItem) iterator.next();
			Collection leafDataItems = hierarchyItem.getLeafDataItems();
			Map mapDataItemLeaves2 = new HashMap();
			Role role = dataSelection.getResultItemRole(hierarchyItem);
			// The entry is added before any leaf is looked at. A result item with no leaves still
			// gets an empty inner map.
			mapDataItemLeaves.put(hierarchyItem.getResultSetID(), mapDataItemLeaves2);
			Iterator iteratorDataItems = leafDataItems.iterator();
			while (iteratorDataItems.hasNext()) {
				// Removal happens only inside the leaf loop. A result item without leaf data items
				// therefore stays in the result items unchanged.
				dataSelection.removeResultItem(hierarchyItem);
				DataItem element = (DataItem) iteratorDataItems.next();
				// Each leaf becomes a new reference with the hierarchy item's role and attributes,
				// so the output keeps the same role and format.
				DataItem dataItem = createBusinessItem(dataSelection, hierarchyItem, role, element);
				// The inner key is the leaf expression. Two leaves with the same expression keep
				// only the result set id of the later one.
				mapDataItemLeaves2.put(element.getExpression(), dataItem.getResultSetID());
			}
		}

		return mapDataItemLeaves;
	}

	/**
	 * The method creates a DataItemReference for the DataSelection and add to the DataItem and 
	 * DataItem Role resultset.
	 *  
	 * @param dataSelection The data selection where the data item reference will be created.
	 * @param sourceDataItem The data item that has child data items.
	 * @param role The role of the source data item.
	 * @param detailDataItem The child data item.
	 * @return The data item reference
	 * @throws com.ralnoro.iquery.metadata.MetadataException Metadata API exception.
	 */
	private static DataItem createBusinessItem(DataSelection dataSelection, DataItem sourceDataItem, Role role, DataItem detailDataItem) throws MetadataException {
		// Only one level is unwrapped. The new reference is built on the base item rather than on
		// another reference.
		if((detailDataItem instanceof DataItemReference) == true) {
			// Ensure that it is not getting a DataItemReference.
			detailDataItem = ((DataItemReference)detailDataItem).getBaseDataItem();
		}
		
		DataItemReference dataItemReference = dataSelection.newDataItemReference(detailDataItem);
		
		transferAttributes(sourceDataItem, dataItemReference);
		
		dataSelection.addBusinessItem(dataItemReference);
		
		dataSelection.addResultItem(dataItemReference, role);
		return dataItemReference;
	}

	/**
	 * Transfer the attributes for another data item; usually in order to maintain the 
	 * format of the original item and add in the clone.
	 * 
	 * @param sourceDataItem The original data item.
	 * @param dataItemReference The clone data item.
	 * @throws com.ralnoro.iquery.metadata.MetadataException Metadata API exception.
	 */
	private static void transferAttributes(DataItem sourceDataItem, DataItem dataItemReference) throws MetadataException {
		dataItemReference.setFormat(sourceDataItem.getFormat());
		dataItemReference.setFormattingForced(sourceDataItem.isFormattingForced());
		dataItemReference.setDescription(sourceDataItem.getDescription());
		dataItemReference.setLabel(sourceDataItem.getLabel());
		
		// The source's steps list is passed on as returned. A null list leaves the reference's
		// steps unset.
		List dItemReferenceSteps = sourceDataItem.getSteps();
		if(dItemReferenceSteps != null) {
			dataItemReference.setSteps(dItemReferenceSteps);
		}
		
		List sourceDataItemSortCriteria = sourceDataItem.getSortCriteria();
		// An empty criteria list is treated like null, so the reference keeps its own sort
		// criteria.
		if(sourceDataItemSortCriteria != null && sourceDataItemSortCriteria.size() > 0) {
			dataItemReference.setSortCriteria(sourceDataItemSortCriteria);
		}
		
		DataItemActionType sourceDataItemSortActionType = sourceDataItem.getSortDirection();
		if(sourceDataItemSortActionType != null) {
			dataItemReference.setSortDirection(sourceDataItemSortActionType);
		}
		
		// Check if data item has any aggregation type.
		Function aggregationType = sourceDataItem.getAggregationType();
		if(aggregationType != null) {
			// The aggregation is registered as supported on the reference before it is set. Keep
			// this order when adding attributes.
			dataItemReference.setAggregationTypeSupported(aggregationType, true);
			dataItemReference.setAggregationType(sourceDataItem.getAggregationType());
		}
	}
	
	public Collection populateMultipleDataSelections(DataSelection dataSelection) throws GenerationException {
		// Subqueries are organized from an extracted clone, not from the data selection passed in.
		DataSelection cloneDataSelection = extractCreateTableDataSelection(dataSelection);
		_multipleDataSelection = DataSelectionOrganizer.getDataSelections(cloneDataSelection);
		
		return _multipleDataSelection;
	}
	
	/**
	 * Returns an incremental number to be used as alias of a metadata table in the SAS code.
	 * 
	 * @return an incremental number.
	 */
	public int getAliasCounter() {
		// Post-increment: the first call returns 0, the next returns 1, and so on.
		return _aliasCounter++;
	}
	
	/**
	 * Identifies if a data selection has already been dropped.
	 * 
	 * @param dataSelection The data selection to check.
	 * @return True in case of already dropped otherwise false.
	 */
	public boolean isDropped(DataSelection dataSelection) {
		// Membership uses the data selection's equals, so an equal selection counts as already
		// dropped.
		return _dropTablesList.contains(dataSelection);
	}

	/**
	 * Identifies that a data selection has already been dropped.
	 * 
	 * @param dataSelection The data selection to flag.
	 */
	public void tableHasBeenDropped(DataSelection dataSelection) {
		_dropTablesList.add(dataSelection);
	}
	
	/**
	 * Returns true in case of temp table.
	 * 
	 * @param dataSelection The data selection to check.
	 * @return True in case of temporary data selection otherwise false.
	 */
	public boolean isTempTable(DataSelection dataSelection) {
		// The temp-table decision is delegated. Callers use it to choose between a temp table and
		// a sub-select.
		return tempLibnameGeneration.isTempTable(dataSelection);
	}

}

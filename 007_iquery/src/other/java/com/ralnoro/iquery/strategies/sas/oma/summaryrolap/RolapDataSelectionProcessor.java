package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.impl.ObjectUtilities;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.strategies.sas.oma.CloneDataSelectionFactory;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.join.JoinGenerationInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Generation processor for summary ROLAP. Calculated aggregate result items are replaced by LEAF_
 * items, one for each of their leaves.
 */
public class RolapDataSelectionProcessor extends DataSelectionProcessorAbstract
{
    private JoinGenerationInterface _joinGenerator;

	public RolapDataSelectionProcessor(DataSelection dataSelection)
	{
		super(dataSelection);
	}

    /**
     * The superclass populates first. Then the leaf selection and the alias map are built from the
     * populated selection.
     */
    public void populate() throws GenerationException {
    	super.populate();
        _leafDataItemsDataSelection = populateLeafDataItemsDataSelection( _dataSelection );
    }

    /**
     * Process the data selection to clone the data items and convert the logical data items of the data selection
     * into physical data items. The clone data selections also have Pre Aggregation data items.
     * Currently it only examines the result items and removes any non flat data items,
     * replacing them with pre aggregation data items.
     * 
     * It populates the alias map as it iterates through the data items of the data selection.
     * 
     * @param dataSelection
     * @return the cloned data selection
     * @throws GenerationException
     */
    public DataSelection populateLeafDataItemsDataSelection(DataSelection dataSelection) throws GenerationException
    {
        // Clone the data selection
    	DataSelection clonedDataSelection = CloneDataSelectionFactory.createCloneDataSelection(dataSelection);
    	
        // Transform the fields of the clone data selection. All logical data items need to be transformed to
        // physical data items.
        try
        {
            // Mapping removes and adds result items on the selection passed in, not on the clone.
            // The clone therefore has to be taken before this call, while it still holds the
            // unchanged items.
            _aliasMap = mapRolapDataItemLeaves(clonedDataSelection, dataSelection);
            } catch (MetadataException e)
            {
                // Keeps the MetadataException as the cause of the GenerationException.
                GenerationException e1 = new GenerationException(e, IQDataServicesResourceBundle.getStringResource(
                    "RolapDataSelectionProcessor.populateLeafDataItemsDataSelection.MetadataException.txt"));
                e1.initCause(e);
                throw e1;
        }
        
        _leafDataItemsDataSelection = clonedDataSelection;
        return clonedDataSelection;
    }

    /**
     *  ROLAP currently doesn't support multiples
     */
	public Collection populateMultipleDataSelections(DataSelection dataSelection) {
		// Always empty. No multiple data selections are produced for ROLAP.
		return new ArrayList();
	}
	
    /**
     * Replace any DataItems with rolap concepts, which will be implemented as aggregations of relational items, with pre aggregations.
     * This changes the query to reference pre aggregated relational DataItems.
     * @throws MetadataException 
     * @throws GenerationException 
     */
    // Map modification method
    // Called by populateLeafDataItemsDataSelection
    public static Map mapRolapDataItemLeaves(DataSelection clonedDataSelection, DataSelection dataSelection ) throws MetadataException, GenerationException {
        // Maps each clone result item's result set ID to a map from each cloned leaf to the new
        // LEAF_ result set ID. Flat items get an empty inner map. The clone and original result
        // lists are walked in step, so they must have the same order and length.
        Map aliasMap;
        List clonedItems = clonedDataSelection.getResultItems();
        List originalItems = dataSelection.getResultItems();

        // Iterate over the result item data items and replace them with
        // DerivedDataItems.
        aliasMap = new HashMap();

        Iterator cloneIter = clonedItems.iterator();
        Iterator origIter = originalItems.iterator();
        while (cloneIter.hasNext()) {
            DataItem cloneResultItem = (DataItem) cloneIter.next();
            DataItem originalDataItem = (DataItem) origIter.next();
            Map deagregatedItems = new HashMap();
            // Get the role of the resultItem as new derived DataItems will be created to replace the original
            // resultItems.
            Role role = clonedDataSelection.getResultItemRole(cloneResultItem);
            // The inner map is registered before it is filled and is filled through this same
            // reference.
            aliasMap.put(cloneResultItem.getResultSetID(), deagregatedItems);
            // Extract the leaves of the resultItem
            Collection clonedCollection = extractRolapDataItemLeaves(cloneResultItem);
            Collection originalCollection = extractRolapDataItemLeaves(originalDataItem);
            // The original result item is removed only when it has calculated aggregate leaves.
            // Its leaves then take its place.
            if (!clonedCollection.isEmpty()) {
            	dataSelection.removeResultItem(originalDataItem);
            }

            Iterator clonedLeafIter = clonedCollection.iterator();
            // Cloned and original leaves are paired by position, so both leaf lists must come in
            // the same order.
            Iterator originalLeafIter = originalCollection.iterator();
            while (clonedLeafIter.hasNext()) {
                DataItem clonedDataItem = (DataItem) clonedLeafIter.next();
                DataItem originalLeafDataItem = (DataItem) originalLeafIter.next();

                // The new item is built from the original leaf and added to the original
                // selection.
                DataItem preAggDataItem = createBusinessItem(dataSelection, originalDataItem, role, originalLeafDataItem);
                // Map the cloned leaf to the result set ID of the newly created DataItem
                deagregatedItems.put(clonedDataItem, preAggDataItem.getResultSetID());
            }

        }
        return aliasMap;
    }
    
	/**
	 * Find all the leaves of a data item that are aggregated and have calculated leaves.
	 *  
	 * @param dataItem An item that may have been aggregated.
	 * @return A collection containing the data items that may be need to be aggregated.
	 *         We only return items that are aggregated and calculated.
	 * @throws GenerationException
	 */
	static public Collection extractRolapDataItemLeaves( final DataItem dataItem ) throws GenerationException { 
		// Returns an empty collection unless the item is an aggregate, has leaves and is
		// calculated beyond itself.
		Collection leafCollection = new ArrayList();
		final List leafDataItems = dataItem.getLeafDataItems();
		if ( ( dataItem.getUsage().equals( DataItemActionType.USAGE_AGGREGATE ) ) && ( leafDataItems.size() > 0 ) && isPostAggregationCalculated( dataItem ) ) {
			leafCollection.addAll( leafDataItems );
		}
		return leafCollection;
	}

	/**
	 * Flat expressions, whose only leaf is the item itself, are not post aggregation calculated.
	 * @param dataItem
	 * @return true if the item is calculated and its leaves are not just the item itself
	 */
	public static boolean isPostAggregationCalculated(final DataItem dataItem) {
		// A calculated item whose only leaf is itself counts as flat and returns false.
		// List.equals compares element by element.
		return  ( dataItem.isCalculatedItem() ) && ( ! dataItem.getLeafDataItems().equals( Collections.singletonList( dataItem ) ) );
	}
	
	/**
	 * Create data items based on an (allegedly) already present original data item.
	 * 
	 * @param dataSelection 
	 * @param originalResultItem
	 * @param role is the role of the originalResultItem
	 * @param leaf
	 * @return the new data item reference
	 * @throws MetadataException
	 */
	private static DataItem createBusinessItem( final DataSelection dataSelection, final DataItem originalResultItem, final Role role, final DataItem leaf) throws MetadataException {
		DataItem dataItem;
		DataItem resultItem;
		// Create a DataItem reference for the Pre Agg item.
		// And set its properties to what the original result item had.
		resultItem = leaf;
		// If the leaf is a data item reference then get the raw Data Item to reference.
		if ( resultItem instanceof DataItemReference ) {
			// A reference is unwrapped so the new reference points at the base item and not at
			// another reference.
			dataItem = ( ( DataItemReference ) resultItem ).getBaseDataItem();
		} else {
			dataItem = resultItem;
		}
		// Create a DataItemReference based on the dataItem. ( This may simply be the leaf...)
		DataItem dataItemReference = dataSelection.newDataItemReference( dataItem );
		// Prefix the result set ID of the derived data item
		dataItemReference.setResultSetID( "LEAF_" + dataItemReference.getResultSetID() );
		// Set some up other properties on the PreAgg DataItemReference.
		transferAttributes( originalResultItem, dataItemReference);
		// The new item gets a LEAF_ prefixed result set ID, so X1 becomes LEAF_X1. It also takes
		// the original's attributes and role and is forced to aggregate usage.
		dataSelection.addBusinessItem(dataItemReference);

		// Add it as a result item with the role of the original result item
		dataSelection.addResultItem(dataItemReference, role);
		// Set the data items usage as Aggregation.
		dataItemReference.setUsage(DataItemActionType.USAGE_AGGREGATE);
		return dataItemReference;
	}
	
	/**
	 * Transfer many of the properties of the originalResultItems to the analytic data item
	 * @param resultItemTemplate
	 * @param analyticDataItem
	 * @throws MetadataException
	 */
	private static void transferAttributes( final DataItem resultItemTemplate, final DataItem analyticDataItem) throws MetadataException {
	        //Set format, label and description
	        analyticDataItem.setFormat(resultItemTemplate.getFormat());
	        analyticDataItem.setFormattingForced(resultItemTemplate.isFormattingForced());
	        analyticDataItem.setDescription(resultItemTemplate.getDescription());
	        analyticDataItem.setLabel(resultItemTemplate.getLabel());
	
	        //Set steps and sorting
	        List steps = resultItemTemplate.getSteps();
	        if (steps != null){
	        	analyticDataItem.setSteps(steps);
	        }
	
	        List sortCriteria = resultItemTemplate.getSortCriteria();
	        // Sort criteria are transferred only when non-empty, so an empty list never replaces
	        // the target's own.
	        if (sortCriteria != null && sortCriteria.size() > 0 ){
	        	analyticDataItem.setSortCriteria(sortCriteria);
	        }
	
	        DataItemActionType order = resultItemTemplate.getSortDirection();
	        if (order != null){
	          analyticDataItem.setSortDirection(order);
	        }
	
	        //Set the aggregation unless it is defined in an expression and therefore should not be set at the resultItem
	        //level
	        if (! ObjectUtilities.isAggregationDefinedInExpression(resultItemTemplate)){
	          Function aggregation = resultItemTemplate.getAggregationType();
	          if (aggregation != null){
	        	  // The aggregation is skipped when the expression already defines one. Otherwise
	        	  // it is marked as supported on the target before it is set.
	        	  analyticDataItem.setAggregationTypeSupported(aggregation,true);
	        	  analyticDataItem.setAggregationType(resultItemTemplate.getAggregationType());
	          }
	        }
	}

	// Relational stuff
	public Collection getLibnameStatements(){
		return new ArrayList();
	}

    public void setJoinGenerator(JoinGenerationInterface joinGenerator){
    	_joinGenerator = joinGenerator;
    }
    
	public JoinGenerationInterface getJoinGenerator(){
        
        // Throws until setJoinGenerator has supplied a non-null generator.
        if ( _joinGenerator == null ){
            throw new IllegalStateException("Probably shouldn't be asked to return a join generator before one has been set." +
                    "The join generator should probably be set after generating a FROM clause.");
        }
        
        return _joinGenerator;
    }

    public void dispose() {
            // Delete the Clone data selection.
        	CloneDataSelectionFactory.removeOldClonesOfRelational(getLeafDataItemsDataSelection());
    }
}

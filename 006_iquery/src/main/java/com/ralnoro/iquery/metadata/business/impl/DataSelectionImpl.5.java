package com.ralnoro.iquery.metadata.business.impl;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataservices.DataRetrievalUtil;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.generation2.MetadataDataSource;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.MetadataUnresolvedException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessGroup;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.CancelQuerySupport;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.ExplicitJoinPathSupport;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.BaseFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryRankFilter;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.strategies.sas.oma.FractionOfTotalUtilImpl;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.ROLAPBuilderInformation;
import com.ralnoro.iquery.util.impl.OLAPUtilities;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A data selection built from selected items, each pairing a data item with a role. Validity is a
 * list of reasons, and an empty list means valid. Validation can share an EffectiveObjectsCache so
 * the effective objects are worked out once per pass.
 */
public class DataSelectionImpl extends AbstractBusinessModel implements DataSelection, CancelQuerySupport.CancellableQuery, ExplicitJoinPathSupport, EffectiveObjectsCacheSupport
{

    /**
     * Iteration order of this list is the order in which per-item reasons are added during
     * validation.
     */
    private List<SelectedItem> selectedItems = new ArrayList<SelectedItem>();
    /**
     * Private and never reassigned in this class, so isAxisValuesCoalesced always reports true.
     */
    private boolean coalescedIndicator = true;

    private static final Logger _logger =
        LogManager.getLogger(DataSelectionImpl.class);


    /**
     * For a given result item, find the role assignment.
     * @return null if not found.
     */
    private Role getSelectedItemRole(List<SelectedItem> selectedItems, DataItem item)
    {
        Role result = null;

        for (SelectedItem selectedItem : selectedItems)
        {
            DataItem dataItem = selectedItem.getItem();
            // Items are matched by identity, not equals, and the first match wins. Null is
            // returned when no selected item holds this exact object.
            if (dataItem == item)
            {
                result = selectedItem.getRole();
                break;
            }
        }

        return result;
    }


    /**
     * Produces the list of fraction of total expressions used by the base item
     * of the given data item.
     */
    protected List<FractionOfTotalExpression> getFractionOfTotalItems(DataItem dataItem)
    {
        DataItem test = dataItem;
        // Follows the reference chain down to the non-reference base item, so fraction of total
        // resources come from the base item, not the reference.
        while (test instanceof DataItemReference)
            test = ((DataItemReference)test).getBaseDataItem();
        return test.getResources(FractionOfTotalExpression.class, 65535);
    }


    @Override
    public boolean isValid()
    {
        // Runs a full validation with a fresh cache on every call.
        return getReasonsNotValid().size() == 0;
    }
    
    @Override
    public boolean isAxisValuesCoalesced()
    {
        return coalescedIndicator;
    }
    
    @Override
    public List<Reason> getReasonsNotValid()
    {
        // The cache lives only for this call and is cleared in the finally block, so cached
        // effective objects never outlive the validation, even if it throws.
        EffectiveObjectsCache effectiveObjectCache = new EffectiveObjectsCache();
        try
        {
            List<Reason> reasonsNotValid = getReasonsNotValid(effectiveObjectCache);
            return reasonsNotValid;
        }
        finally
        {
            effectiveObjectCache.clear();
        }
    }
    
    /**
     * Validate the query.
     * 
     * @param effectiveObjectCache Cache of the Effective objects to be applied
     * 
     * @return a list of reasons why this query is invalid
     */
    @Override
    public List<Reason> getReasonsNotValid(EffectiveObjectsCache effectiveObjectCache)
    {
        List<Reason> reasons = new ArrayList<Reason>();
        
        // cache the structure of data for the selection.
        StructureOfData structureOfData = getStructure();
        
        try
        {
            //////////////////////////////////////////////////////////////////////
            // NOTE: The order of execution is critical here for precedence of the
            //       reasons not valid.
            //////////////////////////////////////////////////////////////////////
            
            getReasonsResultItemsNotValid(reasons, structureOfData);
            
            getReasonsRoleAssignmentsNotValid(reasons, structureOfData);
            
            getReasonsFractionOfTotalsNotValid(reasons, structureOfData);
            
            // Size snapshot taken so the next step can tell whether the constant-only check added
            // anything.
            int preConstantSize = reasons.size();
            
            // Check for constant only query.  MUST be done prior to unusable check
            getConstantOnlyReasons(reasons, structureOfData, effectiveObjectCache.getEffectiveResultItems(this));
            
            // If a constant only check is invalid, don't report join path issues.  
            boolean addReasons = preConstantSize == reasons.size();
            
            // Stays null if getEffectiveJoinPath throws. A null path makes addReasonsUnusable
            // check every join rather than only those on the path.
            List<Join> joinPath = null;
            
            // Effective join path check.
            try
            {
                joinPath = getEffectiveJoinPath(effectiveObjectCache);
                // A null path with no exception counts as invalid, but only when the constant-only
                // check passed.
                if (addReasons && joinPath == null)
                {
                    // Nothing threw a MetadataException and yet there is no join path;
                    // report it as invalid.
                    Reason reason = new Reason(this, 2, 93, "DataSelectionImplJoinPathInvalid.txt");
                    reasons.add(reason);
                }
            }
            catch (UnsupportedOperationException e)
            {
                // UnsupportedOperationExceptions are to be expected in some cases.
                if (_logger.isDebugEnabled())
                {
                    _logger.debug("UnsupportedOperationException is expected in some cases, do not worry.  Selection class= ", e);
                }
            }
            catch (MetadataException e)
            {
                // A MetadataException while determining the join path
                // is actually a NOT-VALID return for us.
                if (addReasons)
                {
                    List<Reason> exceptionReasons = e.getReasons();
                    if (exceptionReasons.size() > 0)
                    {
                        // no need to wrap the MetadataException, there are already
                        // reasons for the invalidity.
                        reasons.addAll(exceptionReasons);
                    }
                    else
                    {
                        // If there are no specific reasons reported by the exception,
                        // let's report the exception itself.
                        Reason reason = new Reason(this, 2, 93, e);
                        reasons.add(reason);
                    }
                }
            }
            // Collect the unusable reasons of the effective objects; joins outside the join path are skipped.
            addReasonsUnusable(reasons, effectiveObjectCache.getEffectiveResultItems(this),         joinPath);
            addReasonsUnusable(reasons, effectiveObjectCache.getEffectiveSortOrderPrecedence(this), joinPath);
            addReasonsUnusable(reasons, effectiveObjectCache.getEffectiveFilters(this),             joinPath);
            addReasonsUnusable(reasons, effectiveObjectCache.getEffectiveGroups(this),              joinPath);
            addReasonsUnusable(reasons, effectiveObjectCache.getEffectiveBusinessRules(this),       joinPath);
            
            getReasonsResultIDsNotValid(reasons);
            
            getReasonsGroupNotValid(reasons, structureOfData);
            
            getReasonsFilterAssignmentsNotValid(reasons, structureOfData);
            
            getReasonsBusinessQueryRankFilterNotValid(reasons, structureOfData);
            
            getReasonsStepFilterNotValid(reasons, structureOfData);
            
            getReasonsRelationalDataSourcesNotValid(reasons, structureOfData, effectiveObjectCache);
        }
        catch (MetadataUnresolvedException unresolvedException)
        {
            BusinessModelResource objectNotResolved = unresolvedException.getUnresolvedResource();
            String msgkey;
            // The message key depends only on whether the unresolved resource is a repository
            // resource.
            if (objectNotResolved instanceof MetadataRepositoryResource)
                msgkey = "DataSelectionImpl.QueryNotRunnableBecauseOfUnresolvedOMRObject.fmt.txt";
            else
                msgkey = "DataSelectionImpl.QueryNotRunnableBecauseOfUnresolvedIQObject.fmt.txt";
            Reason reason = new Reason(this, 2, 22, msgkey, objectNotResolved.getIdentityString());
            reasons.add(reason);
        }

        if (!reasons.isEmpty())
        {
            // The family state string is built only when debug logging is on.
            if (_logger.isDebugEnabled())
            {
                _logger.debug("DataSelectionImpl.getReasons() is returning a non-empty list for this data selection: " + this.getIdentityString());
                _logger.debug(" ... reasons are: " + reasons.toString());
                _logger.debug("State of business model family:");
                String logthis = getFamilyStateDebugString();
                _logger.debug(logthis);
            }
        }

        return reasons;
    }


    /**
     * Produce reasons why the selected relational data sources are unusable.
     * @param reasonsOut
     */
    private void getReasonsRelationalDataSourcesNotValid(List<Reason> reasonsOut, StructureOfData inputStructure, EffectiveObjectsCache effectiveObjectCache)
    {
        // OLAP selections skip this check.
        if (!inputStructure.isOLAP())
        {
            MetadataDataSource mds = new MetadataDataSource();
            try
            {
                mds.initializeDataForOneModel(this);
                List<DataSource> dataSources = mds.getUniqueDataSources(true);
                for(DataSource ds : dataSources)
                {
                    List<Reason> reasons = ds.getReasonsUnusable();
                    
                    if (reasons.size() > 0)
                        reasonsOut.addAll(reasons);
                }
            }
            catch(IQueryServicesException e)
            {
               // Ignore for now;  we'll let the query fail as normal at execution.
               _logger.debug("Could not determine data sources for query.  Query will fail when executed.", e);
            }
        }
    }

    /**
     * Create reasons not valid for result item problems.
     */
    private void getReasonsResultItemsNotValid(List<Reason> reasons, StructureOfData inputStructure)
    {
        boolean atleastOneVisibleItem = false;
        boolean hasRow = false;

        // check for duplicate results.
        if(inputStructure.equals(StructureOfData.OLAP))
        {
            try{
                OLAPUtilities.findDuplicateLabels(this, reasons);
            }
            catch  (MetadataException e)
            {
               if (_logger.isEnabled(Level.ERROR))
               {
                   _logger.error(e.getLocalizedMessage());
               }   
            }
            catch  (GenerationException e)
            {
               if (_logger.isEnabled(Level.ERROR))
               {
                   _logger.error(e.getLocalizedMessage());
               }   
            }
        }
        
        //count the number of categories (1st pass) 
        int selectedCategoriesCount = 0;
        int activeCategoriesCount = 0;        
        for (SelectedItem selectedItem: selectedItems)
        {
            Role role = selectedItem.getRole();
            
            // inspect the role if there's not a row role
            if (role == Role.ROW && !hasRow)
                hasRow = true;
            
            // does this selection output a visible result
            boolean isOutputResultItem = Role.isOutputResultRole(this, role);
            if (!atleastOneVisibleItem && isOutputResultItem)
                atleastOneVisibleItem = true;
            
            boolean isCategory = selectedItem.getItem().getUsage() == DataItemActionType.USAGE_CATEGORY;
            if (isCategory)
                selectedCategoriesCount++;
            
            if (isCategory && isOutputResultItem)
            {
                activeCategoriesCount++;
            }
                    
        }          

        // Check for invalid use of starting level names.  Error if:
        // * non-empty starting level name AND the expression content of item is not a Hierarchy.
        for (SelectedItem selectedItem: selectedItems)
        {
         // first, check for bad use of startingLevelName
            DataItem baseItem = selectedItem.getItem();
            ExpressionInterface expression = baseItem.getExpression();
            String startingLevelName = null;
            try
            {
                startingLevelName = baseItem.getStartingLevelName();
            }
            catch (MetadataException metadataException)
            {
                // Couldn't extract the starting level name.
                Reason reason = new Reason(this, 2, 227, metadataException);
                reasons.add(reason);
            }
            
            if (startingLevelName != null && !(expression instanceof Hierarchy))
            {
                Reason reason = new Reason(this, 2, 228, "DataSelectionImplInvalidUseOfStartingLevel.txt");
                reasons.add(reason);
            }
        }

        // does this query return results to a ROW axis ?
        boolean isRolap = hasRow && inputStructure.isRelational();

        // Duplicate label and starting level reasons above are still reported when there is no
        // visible item. In that case this method adds only reason 72.
        if (atleastOneVisibleItem)
        {

            // check for relative time validity
            boolean isValid = true;

            // determine if a relative time measure use (OLAP IQ context specific).
            if (inputStructure.isOLAP())
            {
                isValid = checkRelativeTimeMeasure();
            }

            if(!isValid)
            {
                Reason reason = new Reason(this, 2, 203, "DataSelectionImplBadTimeMeasure.txt");
                reasons.add(reason);
            }

            // verify that relational queries then if using Column role, that ROW role has items specified.
            if(inputStructure.isRelational() && !hasRow)
            {
                // if we have too many categories count, we cannot return any
                // FOT or TOTALS values
                boolean tooManyCats = false;
                if (activeCategoriesCount > DataRetrievalUtil.MAX_CATEGORIES_PER_ROLAP_QUERY)
                {
                    //check if there are any totals
                    String totalType = getTotalType(Role.COLUMN);
                    boolean hasTotals = ((totalType != null)  && !BusinessQuery.TOTAL_NONE.equals(totalType));
                    if (hasTotals)         
                    {
                        tooManyCats = true;
                    }
                    else
                    {
                        try
                        {   //check for FOT items
                            List<DataItem> fotItems = FractionOfTotalUtilImpl.getFractionOfTotalItems(this);
                            tooManyCats = (fotItems != null && fotItems.size() > 0);
                        }
                        catch (GenerationException e)
                        {
                            _logger.debug("Exception occurred when trying to get fraction of total items ", e);
                        }
                    }
                }

                if (tooManyCats)
                {
                    Reason reason = new Reason(this, 2, 239, "DataSelectionImpl.RelationalTooManyCategories.txt");
                    reasons.add(reason);
                }
            }

            // if doing a big download (ROLAP), then verify things that  we cannot duplicate on the client in memory
            else if(isRolap)
            {            
                try {
                     //Attempt to get a more specific count if row items exist
                     ROLAPBuilderInformation rbi = new ROLAPBuilderInformation(this);                
                     selectedCategoriesCount = rbi.getCategoryCount();
                } catch (GenerationException e)
                {
                    _logger.debug("Exception occurred when trying to get ROLAP builder information ", e);       
                }                
                // determine if query select exceeds limit for categories
                if (selectedCategoriesCount > DataRetrievalUtil.MAX_CATEGORIES_PER_ROLAP_QUERY )
                {
                    Reason reason = new Reason(this, 2, 238, "DataSelectionImpl.RolapTooManyCategories.txt");
                    reasons.add(reason);
                }
                // determine if the query selection contains a usage type unsupported in ROLAP
                for (SelectedItem selectedItem: selectedItems)
                {
                    DataItem dataItem   = selectedItem.getItem();
                    Role role           = selectedItem.getRole();

                    if(Role.isOutputResultRole(this, role))
                    {
                        DataItemActionType usage = dataItem.getUsage();
                        boolean usageIsNotSupport = !usage.equals(DataItemActionType.USAGE_AGGREGATE) && !usage.equals(DataItemActionType.USAGE_CATEGORY);
                        
                        // check for usage not supported in ROLAP
                        if (usageIsNotSupport)
                        {
                            String itemText = dataItem.getLabel();
                            Reason reason = new Reason(dataItem, 2, 205,
                                                       "DataSelectionImpl.UsageType.NotSupportedInROLAP.fmt.txt",
                                                       itemText,
                                                       usage.toString(),
                                                       role.toString());
                            reasons.add(reason);
                        }
                        else if (usage.equals(DataItemActionType.USAGE_AGGREGATE))
                        {
                            // now check for invalid aggregate functions
                            Function itemFunction = dataItem.getAggregationType();
                            // An aggregate item with no aggregation type passes this check.
                            if (itemFunction != null)
                            {
                                FunctionNameID itemFunctionID = itemFunction.getFunctionNameID();        

                                // check for data item aggregation function not supported in ROLAP
                                if (!DataRetrievalUtil.isValidROLAPAggregation(itemFunctionID))
                                {
                                    String label = dataItem.getLabel();
                                    Reason reason = new Reason(dataItem, 2, 206,
                                                               "DataSelectionImpl.CountDistinct.NotSupportedInROLAP.fmt.txt",
                                                               label,
                                                               usage.toString());
                                    reasons.add(reason);
                                }// end if
                            }//end if
                        }//end if
                    }//end if
                }//end loop
              }// end else if
        }// end if
        else
        {
            Reason reason = new Reason(this, 2, 72, "DataSelectionImplNoReturnedResultItem.txt");
            reasons.add(reason);
        }
    }

    /**
     * Identifies business model objects are to be used.
     * 
     * @param reasons Reason list where reasons will be added
     * @param bmos List of business model objects
     * @param joinPath an optional join path to use to qualify the "unusable" objects.
     * Objects that are Joins that are not in the join path will NOT have their reasons considered.
     */
    private void addReasonsUnusable(List<Reason> reasons, List<? extends BusinessModelObject> bmos, List joinPath)
    {
        for(BusinessModelObject bmo:bmos)
        {
            // Joins not on the join path are skipped. Non-join objects are always checked.
            if(joinPath != null && bmo instanceof Join && !joinPath.contains(bmo))
            {
                continue;
            }
            
            List<Reason> thisObjectsReasons = bmo.getReasonsUnusable();
            reasons.addAll(thisObjectsReasons);
        }
    }

    /**
     * Create reasons that the same result set id is used more than once.
     */
    private void getReasonsResultIDsNotValid(List<Reason> reasons)
    {
        // check to see that no result item ID is duplicated
        Map<String, DataItem> resultItemMap = new HashMap<String, DataItem>();
        // Result set IDs are compared case-insensitively, so "Sales" and "SALES" collide. A null
        // ID maps to the null key, so two items with null IDs also count as duplicates.
        for (SelectedItem selectedItem: selectedItems)
        {
            DataItem resultItem = selectedItem.getItem();    
            
            String resultSetID = resultItem.getResultSetID(); // case sensitive
            String upperResultSetID = null;
            if (resultSetID != null)
                upperResultSetID = resultSetID.toUpperCase();
            
            DataItem di = resultItemMap.get(upperResultSetID);
            if (di != null)
            {
                // two ways to get in to the if clause.
                Reason reason;
                // The same item selected twice gives reason 24. Distinct items sharing an ID give
                // reason 23. Only the first occurrence is stored, and each later occurrence adds a
                // reason.
                if (di == resultItem)
                    reason = new Reason(resultItem, 2, 24, "BusinessQueryImplSameDataItemMultiple.txt");
                else
                    reason = new Reason(resultItem, 2, 23, "BusinessQueryImplMultipleDataItemInQuery.txt");                    
                reasons.add(reason);
            }
            else
            {
                resultItemMap.put(upperResultSetID, resultItem);
            }
            
        }
    }

    
    /**
     * Check group assignments are valid.
     */
    private void getReasonsGroupNotValid(List<Reason> reasons, StructureOfData inputStructure)
    {
        List<BusinessGroup> effectiveGroups = getEffectiveGroups();

        // Group checks apply only to OLAP. Each GROUPED_MEASURES group with contained groups adds
        // its own reason 249.
        if(inputStructure.equals(StructureOfData.OLAP))
        {
        	// leaf groups should not have nested groups
        	for(BusinessGroup bg : effectiveGroups)
        	{
        		if ( (bg.getType() == BusinessGroup.Type.GROUPED_MEASURES) && bg.getContainedGroups().size() > 0)
        		{
        			Reason reason = new Reason(this, 2, 249, "DataSelectionImpl.NestedMeasureGroup.txt");
                	reasons.add(reason);
        		}
        	}
            getReasonsGroupedMeasuresNotValid(reasons, effectiveGroups);
        }
    }

    /**
     * Check grouped measures group assignments are valid
     */
    private void getReasonsGroupedMeasuresNotValid(List<Reason> reasons, List<BusinessGroup> groupsList)
    {
        // Maps each measure to the first GROUPED_MEASURES group that holds it, in insertion order.
        HashMap<BusinessModelObject, BusinessGroup> biGroupMap = new LinkedHashMap<BusinessModelObject, BusinessGroup>();
        List<DataItem> invalidItems = new ArrayList<DataItem>();

        for(BusinessGroup gp : groupsList)
        {
            List<BusinessModelObject> items = gp.getItems();

            for(BusinessModelObject bmo: items)
            {
                if(bmo instanceof DataItem)
                {
                    //verify that measure groups only contain measures
                    DataItem di = (DataItem)bmo;
                    
                    // A measure is either an OLAP measure, or a relational column with aggregate
                    // usage.
                    boolean isMeasureOlap = di.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE;
                    
                    boolean isMeasureRelational = (di.getStructure() == StructureOfDataItem.STRUCTURE_COLUMN) && (di.getUsage()== DataItemActionType.USAGE_AGGREGATE);
                    boolean isMeasure = isMeasureOlap || isMeasureRelational;
                    
                    // Non-measures in measure groups are gathered and reported together in one
                    // reason 250. An item held by several such groups is listed once per group.
                    if(gp.getType() == BusinessGroup.Type.GROUPED_MEASURES && !isMeasure)
                    {
                        invalidItems.add(di);
                    }

                    //HashMap used to determine if more than one BusinessGroup contains the same measure
                    if(biGroupMap.containsKey(bmo))
                    {
                        BusinessGroup bg = biGroupMap.get(bmo);

                        // Compare the BusinessGroup label, not the object toString.
                        if(!bg.getLabel().equalsIgnoreCase(gp.getLabel()))
                        {
                            Reason reason = new Reason(this, 2, 248, "DataSelectionImpl.DuplicateMeasure.fmt.txt", bmo.getLabel());
                            reasons.add(reason);
                        }
                    }
                    else
                    {
                        // Only measures in GROUPED_MEASURES groups are recorded, so other items
                        // never reach the label comparison.
                        if(isMeasure && gp.getType() == BusinessGroup.Type.GROUPED_MEASURES)
                        {
                            biGroupMap.put(bmo, gp);
                        }
                    }
                }
            }
        }

        if(invalidItems.size() > 0)
        {
            StringBuffer sb = new StringBuffer();
            for(DataItem dataItem : invalidItems)
            {
                sb.append(dataItem.getLabel());
            }
            Reason reason = new Reason(this, 2, 250, "DataSelectionImpl.InvalidGroup.fmt.txt", sb.toString());
            reasons.add(reason);
        }
    }

    private void getConstantOnlyReasons(List<Reason> reasons, StructureOfData inputStructure, List<? extends DataItem> effectiveResultItems)
    {
		/////////////////////
		// constants only
        boolean constantsOnly = false;
        List<DataItem> effectResults = getEffectiveResultItems();
        // Only relational selections can be constants only. The loop stops at the first
        // non-constant item.
        if(inputStructure.isRelational()) 
    	{
    		constantsOnly = true;
    		Iterator<DataItem> it = effectResults.iterator();
    		while(it.hasNext() && constantsOnly)
    		{
    			DataItem resultItem = it.next();
    			
    			if(! (resultItem.getExpression() instanceof ConstantExpression))
        		{
        			// found non-constant item
        			constantsOnly = false;
        		}
    		}
    	}
    	
    	// An empty result list never yields this reason.
    	if (effectResults.size() > 0 && constantsOnly)
    	{
    		Reason reason = new Reason(this, 2, 26, "DataSelectionImpl.NoDataSources.txt");
			reasons.add(reason);
    	}
    }

    private void getReasonsBusinessQueryRankFilterNotValid(List<Reason> reasons, StructureOfData inputStructure)
    {
        // OLAP selections skip this check.
        if (!inputStructure.isOLAP())
        {
            // Don't check if we're OLAP, since the BusinessQueryRankFilter is ignored.
            // Get steps from both rows and columns.
            List<StepInterface> steps = getSteps(Role.ROW);
            // The list returned by getSteps(Role.ROW) must be modifiable, since column steps are
            // appended to it.
            steps.addAll(getSteps(Role.COLUMN));
            boolean foundOneAlready = false;
            // Rank filters come from ROLAP queries only. Is this a ROLAP query, the
            // simple way?  Does it have rows?  If so, we'll call it "ROLAP."
            boolean isROLAP = getResultItems(Role.ROW).isEmpty() == false;
            for (StepInterface step : steps)
            {
                // Both filter kinds count toward the same limit of one. The first is accepted, and
                // each later one adds a reason.
                if (step instanceof BusinessQueryRankFilter || step instanceof BusinessQueryDataBasedFilter)
                {
                    // Only one rank filter is allowed.  More than one rank filter in a ROLAP query
                    // would be a query time problem so we'll call it a problem in our checks.
                    BaseFilter baseFilter = (BaseFilter)step;
                    String filterText = baseFilter.getIdentityString();
                    String filterExpressionText = baseFilter.toString();
                    // In a non-ROLAP query, every such filter is reported and its fraction of
                    // total content is not checked.
                    if (isROLAP == false)
                    {
                        // Business query rank filters are not allowed in non-ROLAP queries.  Report a reason
                        // if we have one.
                        Reason reason = new Reason(step, 4, 0, "DataSelectionImpl.RankFilter.NonROLAPQuery.fmt.txt", filterText, filterExpressionText);
                        reasons.add(reason);
                    }
                    else
                    {
                        // We have a business query rank filter in a ROLAP query.  If there's more than one,
                        // report a reason.
                        if (foundOneAlready)
                        {
                            Reason reason = new Reason(step, 4, 0, "DataSelectionImpl.RankFilter.MultipleRankFilters.fmt.txt", filterText, filterExpressionText);
                            reasons.add(reason);
                        }
                        // Fraction of total content is checked for every rank filter in a ROLAP
                        // query, including those already reported as extra.
                        foundOneAlready = true;

                        // AND we still need to make sure we don't have a fraction of total inside the rank expression.
                        // Collect the FoTExpressions that exist in the rank filter.
                        List<FractionOfTotalExpression> fotExprs = baseFilter.getResources(FractionOfTotalExpression.class, 65535);
                        for (FractionOfTotalExpression fote : fotExprs)
                        {
                            // Add a Reason to the list.
                            String offendingFoTText = "" + fote;
                            try
                            {
                                offendingFoTText = StringExpressionUtil.getInstance().getReadableText(fote);
                            }
                            catch (MetadataException e)
                            {
                                _logger.warn("MetadataException encountered getting StringExpression for FOT.");
                            }
                            Reason reason = new Reason(step, 4, 112, "DataSelectionImpl.RankFilter.FractionOfTotal.fmt.txt", filterText, filterExpressionText, offendingFoTText);
                            reasons.add(reason);
                        }
                    }
                }
            }
        }
    }
}

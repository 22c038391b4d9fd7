package com.ralnoro.iquery.dataservices;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.codepolicy.SubjectToChange;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.MetadataUnresolvedException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.relational.DataItemRankFilter;
import com.ralnoro.iquery.metadata.expr.ConstantExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParseError;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParsedNode;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParsedNodeUtil;
import com.ralnoro.iquery.metadata.expr.iqtextparser.ParserUtil;
import com.ralnoro.iquery.metadata.expr.iqtextparser.TokenError;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.strategies.sas.oma.ExpandedProcSummaryStatement;
import com.ralnoro.iquery.strategies.sas.oma.FractionOfTotalUtilImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static checks that classify data items and selections for query generation: whether they are
 * summarizable, additive, ROLAP aggregatable, ranked, detailed or grand totalled.
 */
@SASScope("ALL")
@SubjectToChange
public class DataRetrievalUtil
{
    private static final Logger _logger = LogManager.getLogger("DataRetrievalUtil.class");
    
    /**
     * The maximum number of categories to return per category item (separated into different queries with the intent of being from the same span of items, 
     * i.e. 3 queries get the first 31 items for each category, 3 queries get the next 31 items for the category, etc...
     */
    @SASScope
    public static int MAX_CATEGORIES_PER_ROLAP_QUERY = 31;
    
    /**
     * Determine if a model has summarizable items. 
     * @param ds Data selection(model)
     * @return boolean True if the dataselection(model) has summarizable items, false otherwise
     * @throws GenerationException
     */
    public static boolean hasSummarizeableItems(DataSelection ds) throws GenerationException {
        // Unlike the BusinessQuery overload, this one lets GenerationException reach the caller
        // unwrapped.
        return _hasSummarizeableItems(ds);
    }
    
    /**
     * Determine if a query has summarizable items, i.e - can/requires ProcSummary to generate.
     * @param bq BusinessQuery to check
     * @return boolean True if the business query has summarizable items, false otherwise
     * @throws IllegalArgumentException
     */
    public static boolean hasSummarizeableItems(BusinessQuery bq) throws IllegalArgumentException {
        try {
            return _hasSummarizeableItems(bq);
        }
        catch(GenerationException ex) {
            // The GenerationException is wrapped as the cause, so callers need not declare it.
            throw new IllegalArgumentException(ex);
        }
    }
    
    /**
     * A null query gives false. Only items in an output result role are considered, and the first
     * summarizable one ends the scan.
     */
    private static boolean _hasSummarizeableItems(@Nullable BusinessQuery bq) throws GenerationException {
        boolean hasSummarizeableItems = false;
        
        if(bq != null) {
            Iterator iterator = bq.getSelectedItems().iterator();
            while (iterator.hasNext()) {
                SelectedItem item = (SelectedItem) iterator.next();
                Role role = item.getRole();
              
                if (Role.isOutputResultRole(bq, role)) {
                    DataItem dtItem = item.getItem();              
                    
                    if(isSummarizableItem(dtItem)) {
                        hasSummarizeableItems = true;
                        break;
                    }
                }
            }	
        }
        return hasSummarizeableItems;
    }
   
    /**
     * Determine if a DataItem can be summarized.
     * @param item 
     * @return boolean True if summarizable, false otherwise
     * @throws IllegalArgumentException
     */
    public static boolean isItemToSummarize(DataItem item) throws IllegalArgumentException {
        try {
            return isSummarizableItem(item);
        }
        catch(GenerationException ex) {
            throw new IllegalArgumentException(ex);
        }
    }
    
    /**
     * Check if an item can be summarized.
     * @param item DataItem to check. If the item is null then this will return false.
     * @return boolean True if the item is summarzable, false otherwise. 
     * @throws GenerationException
     */
    public static boolean isSummarizableItem(DataItem item) throws GenerationException {
        boolean returnBool = false;
        if(item != null) {
            // a fraction of total item is summarizable when its numerator is
            if(FractionOfTotalUtilImpl.isFractionOfTotalItem(item)) {
                DataItem numerator = FractionOfTotalUtilImpl.getFractionOfTotalNumerator(item);
                
                // The numerator goes through isItemToSummarize, so a GenerationException raised
                // for it arrives here as IllegalArgumentException. Nested fraction-of-total
                // numerators recurse. A numerator that is not summarizable falls through to the
                // item's own aggregation check below.
                if(isItemToSummarize(numerator)) {
                    return true;
                }
            }
            
            // Otherwise all of these are required: an aggregation with a function name id, a
            // numeric expression, and aggregate or detail usage. Category usage is therefore never
            // summarizable.
            DataItemActionType itemUsage = item.getUsage();
		    Function aggregationType = item.getAggregationType();
		    FunctionNameID functionID = null;
		    if (aggregationType != null) {
			    functionID = aggregationType.getFunctionNameID();  
            }
            
		    if (functionID != null) {
			    int expressionType = item.getExpressionTypeIgnoringFormattingForced();
			    // expression type 2: numeric
			    if(expressionType == 2) {
				    if(itemUsage == DataItemActionType.USAGE_AGGREGATE || itemUsage == DataItemActionType.USAGE_DETAIL) {
					    returnBool = true;
                    }
                }
            }
        }
        
        return returnBool;
    }
    
    /**
     * A null function id or any other usage gives false. Detail items are additive only for SUM
     * and additive internal aggregation. Aggregate items are also additive for COUNT, FREQ and N.
     */
    static boolean visualTotalStatistic(DataItemActionType itemUsage, FunctionNameID functionID) {
        boolean additiveStatistic = false;
		if (functionID != null) {
			if (itemUsage == DataItemActionType.USAGE_DETAIL) {
				additiveStatistic = functionID.equals(FunctionNameID.SUM) || functionID.equals(FunctionNameID.INTERNAL_AGGREGATION_ADDITIVE);
            } 
            else if (itemUsage == DataItemActionType.USAGE_AGGREGATE) {
				additiveStatistic = functionID.equals(FunctionNameID.SUM) || functionID.equals(FunctionNameID.COUNT) || functionID.equals(FunctionNameID.FREQ) || functionID.equals(FunctionNameID.N) || functionID.equals(FunctionNameID.INTERNAL_AGGREGATION_ADDITIVE);
            }
        }
        
    	return additiveStatistic;
    }
    
    /**
     * Checks if a ROLAP data item's aggregation is valid
     * 
     * @param dataItem data item to check
     * @return boolean true if the aggregation is valid, false otherwise
     */
    public static boolean hasValidROLAPAggregation(DataItem dataItem) {
        // Tests the item against its own aggregation. The overload below lets a different
        // aggregation be tested against the same item.
        boolean isValid = false;
        
        if( dataItem != null ) {
            Function aggregation = dataItem.getAggregationType();
            ExpressionInterface expression = dataItem.getExpression();
            DataItemActionType actionType = dataItem.getUsage();
            
            isValid = isValidROLAPAggregation(actionType, expression, aggregation, dataItem.getBusinessModel());
        }
        
        return isValid;
    }
    
    /**
     * Checks if a ROLAP data item's aggregation is valid
     * 
     * @param dataItem data item to check
     * @return boolean true if the aggregation is valid, false otherwise
     */
    public static boolean isValidROLAPAggregation(DataItem dataItem, Function aggregation) {
        boolean isValid = false;
        
        if( dataItem != null ) {
            ExpressionInterface expression = dataItem.getExpression();
            DataItemActionType actionType = dataItem.getUsage();
            
            isValid = isValidROLAPAggregation(actionType, expression, aggregation, dataItem.getBusinessModel());
        }
        
        return isValid;
    }
    
    /**
     * Checks if the specified action type , expression, aggregation are a valid ROLAP aggregation
     * 
     * @param actionType the action type to check
     * @param expression the expression to check
     * @param aggregation the aggregation to check
     * 
     * @return boolean true if the aggregation is valid, false otherwise
     */
    static boolean isValidROLAPAggregation(DataItemActionType actionType, ExpressionInterface expression, Function aggregation, BusinessModel businessModel) {
        // Order of checks: aggregate usage with a rejected expression type fails at once. A
        // constant expression or a null aggregation is never valid. Otherwise the statistic
        // decides, except for internal aggregations, which are decided again below.
        boolean isValid = false;
        
        //Check expression type first
        if(actionType == DataItemActionType.USAGE_AGGREGATE) {
            int expressionType = IQModelImplUtilities.getExpressionTypeFactoringInAggregation(expression, actionType, aggregation);
            // expression types 3 and 11 cannot be ROLAP aggregated
            if(expressionType == 3 || expressionType == 11) {
                return false;
            }
        }
        
        if (!(expression instanceof ConstantExpressionInterface) && aggregation != null) {
                        
            // For internal aggregations this value is only kept if the text check below throws.
            isValid = isValidROLAPAggregation(aggregation);
            
            //This checks as well for internal aggregation or an additive internal aggregation, if true, check for valid user typed aggregation being used
            FunctionNameID functionName = aggregation.getFunctionNameID();
            if (functionName != null && (functionName.equals(FunctionNameID.INTERNAL_AGGREGATION) || functionName.equals(FunctionNameID.INTERNAL_AGGREGATION_ADDITIVE))) {
                
                //Scenario 1:
                //No top-level user typed agregation in the expression (By definition all top-level aggregations are valid)
                //Scenario 2:
                //Not a user typed aggregation but now check to see if all the data items contained in the aggregation are set to AGGREGATE.
                //First check the nested expression and then check all data item references that are nested in the expression to see
                //if everything valid
                try {
                    // This replaces the statistic-based result completely.
                    isValid = containsValidUserTypedAggregation(expression, businessModel);
                    if( !isValid) {
                        
                        //Check to see if the expression has any nested aggregated data item references
                        List<DataItem> resources = new ArrayList<DataItem>();
                        // resource search flags for the nested data item lookup
                        int searchFlags = 65533;          
                        Utils.addResource(resources, expression, DataItem.class, searchFlags);
                        
                        //If nested aggregated items exists, then check if all the nested aggregated data items are valid
                        //If all of there are valid then the expression must be a valid expression
                        //If there are no nested data item references then this is not a valid case
                        if( resources.size() > 0 ) {
                            boolean recursiveTrue = true;
                            // check each of the resources.  If they are all valid, then we have a valid aggregation
                            Iterator<DataItem> it = resources.iterator();
                            
                            // The loop stops at the first invalid item.
                            while( it.hasNext() && (recursiveTrue == true) ) {
                                recursiveTrue = hasValidROLAPAggregation( it.next() );
                            }
                            isValid = recursiveTrue;
                        }
                    }
                } catch (MetadataException e) {       
                    // isValid keeps its last value. That is the statistic result if the text check
                    // threw, or false if the resource lookup threw.
                    if(_logger.isDebugEnabled()) {
                        _logger.debug("Problem when checking for ROLAP aggregation.");
                    }
                }
            }
            
        }
        
        return isValid;
    }
    
    /**
     * Checks if an aggregation is valid to be used for retrieval from a ROLAP source
     * 
     * @param aggregation aggregation to check
     * @return true if the aggregation is valid, false otherwise
     */
    public static boolean isValidROLAPAggregation(Function aggregation) {
        // A null aggregation is never valid.
        if(aggregation == null) {
            return false;
        }
        else {
            FunctionNameID functionNameID = aggregation.getFunctionNameID();
            return isValidROLAPAggregation(functionNameID);
        }
    }
    
    /**
     * Checks if the aggregation name is valid for a ROLAP data item
     * 
     * @param functionNameID the functionNameID to check
     * @return true if the function name id is valid, false otherwise
     * 
     * @deprecated use version that uses a FunctionNameID
     */
    @Deprecated @SASScope
    public static boolean isValidROLAPAggregation(String functionNameID) {        
        // Always returns false, whatever the argument.
        return false;
    }
    
    /**
     * Checks if the aggregation name is valid for a ROLAP data item
     * 
     * @param functionNameID the functionNameID to check
     * @return true if the function name id is valid, false otherwise
     */
    public static boolean isValidROLAPAggregation(@Nullable FunctionNameID functionNameID) {
        if(functionNameID == null) {
            return false;
        }
        // Valid exactly when ExpandedProcSummaryStatement has statistic text for the id. ROLAP
        // validity therefore follows the statistics that class can render.
        if( ExpandedProcSummaryStatement.getStatisticText(functionNameID) == null) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * dataSelection must be non-null. OLAP input never counts as ROLAP. Otherwise one selected
     * item in the ROW role is enough, and an empty selection gives false.
     */
    public static boolean isModelROLAP(DataSelection dataSelection) throws GenerationException {
        if(dataSelection.getInputStructure().isOLAP()) {
            return false;
        }
       
        List<SelectedItem> selectedItems = dataSelection.getSelectedItems();
        for (SelectedItem selectedItem : selectedItems)
        {
            Role role = selectedItem.getRole();
            if (role == Role.ROW) {
                return true;
            }
        }
        
        return false;
    }
    
    @SASScope
    public static boolean isGrandRole(Role role) {
        // Only COLUMN qualifies, and null gives false.
        if(role != null) {
            if(role.equals(Role.COLUMN)) {
                return true;
            }
        }
        
        return false;
    }
    
    @SASScope
    public static boolean isGrandTotal(DataSelection dataSelection) {
        boolean returnBool = false;
        
        if(dataSelection != null) {
            // Only the COLUMN role's total type is consulted.
            String totalType = dataSelection.getTotalType(Role.COLUMN);
            
            if(totalType != null) {
                if(totalType.equals(BusinessQuery.GRANDTOTAL)
                               || totalType.equals(BusinessQuery.AXISTOTAL)
                               || totalType.equals(BusinessQuery.ALLTOTAL)) {
                    returnBool = true;
                }
            }
        }
        
        return returnBool;
    }

    /**
     * True only when there is a column grand total and every output result item is in COLUMN.
     * Non-output roles are ignored, so a selection with no output items also gives true.
     */
    public static boolean isModelGrandTotal(DataSelection dataSelection) throws GenerationException {
        if(!isGrandTotal(dataSelection)) {
            return false;
        }
        
        List<SelectedItem> selectedItems = dataSelection.getSelectedItems();
        for (SelectedItem selectedItem : selectedItems)
        {
            Role role = selectedItem.getRole();
              
            boolean isOutputResultItem = Role.isOutputResultRole(dataSelection, role);
            if(isOutputResultItem) {
                if(!isGrandRole(role)) {
                    return false;
                }
            }
        }
        
        return true;
    }    
    
    /**
     * Determine if the specified DataSelection(model) contains any ranked items.
     * @param model DataSelection(model) to test
     * @return boolean True if the DataSelection(model) contains one--or more ranked items, false otherwise
     */
    public static boolean isModelRanked(@Nullable DataSelection model) {
        // A null selection counts zero ranked items, so it gives false.
        int rankedItemCount = getRankedItemCount(model);
		return (rankedItemCount > 0);
    }
    
    
    /**
     * The number of ranked items in a data selection
     * @param selection
     * @return Number of ranked items
     */
    @SASScope
    public static int getRankedItemCount(@Nullable DataSelection selection) {
        // Items are counted, not steps, so an item with two rank filters adds one. A null
        // selection gives 0.
        int rankedItemsCount = 0;

        if (selection != null) {
            List<DataItem> itemsInSelection = selection.getResultItems();

            for (Iterator<DataItem> iter = itemsInSelection.iterator(); iter.hasNext();) {
                DataItem item = iter.next();
                
                if(item.hasSteps()) {
                    boolean itemIsRanked = false;
                    for (StepInterface step : item.getSteps()) {
                        if (step instanceof DataItemRankFilter) {
                            itemIsRanked = true;
                            break;
                        }
                    }
                    
                    if(itemIsRanked) {
                        rankedItemsCount++;
                    }
                }
            }
        }

        return rankedItemsCount;
    }
    
    @SASScope
    public static String generateFormat(DataItem di) throws MetadataException {
    	try
		{
			return IQModelImplUtilities.generateDefaultFormat(di);
		}
		catch (MetadataUnresolvedException e)
		{
			// The unresolved case is reported as a MetadataException whose message carries the
			// item's ID.
			throw new MetadataException(IQModelImplUtilities.getMessageFormatter("DataRetrievalUtil.CannotGenerateFormat.fmt.txt", di.getID()));
		}
    }
    
    /*
     * Finds if a data item is a non additive measure
     * 
     * Non Addtive mesaure is defined as a non-category data item whose aggregation
     *                                   is not an additive statistic for its usage
     * 
     * @param DataItem item to check whether or not it is a non-additive measure
     * 
     * @return True if a non additive measure, false otherwise
     */
    public static boolean isNonAdditiveMeasure(DataItem resultItem) {
        // resultItem must be non-null. Category items, and items without a function id, are never
        // non-additive. For example, COUNT with aggregate usage is additive and gives false, while
        // COUNT with detail usage gives true.
        boolean nonAdditive = false;
        DataItemActionType usage = resultItem.getUsage();

        if (usage != DataItemActionType.USAGE_CATEGORY)
		{
			Function aggType = resultItem.getAggregationType();
			if (aggType != null)
			{
				FunctionNameID functionNameID = aggType.getFunctionNameID();

				if(functionNameID != null && !visualTotalStatistic(usage, functionNameID)) {
					nonAdditive = true;
				}
            }
        }

        return nonAdditive;
    }

    /**
     * Method for determining if a model is detailed.
     * @param dataSelection to check
     * @return true if model contains detailed items, false otherwise
     */
    public static boolean isModelDetailed(@Nonnull DataSelection dataSelection) {
        // dataSelection must be non-null. The first result item with detail usage decides.
        boolean isDetailed = false;
        List<DataItem> results = dataSelection.getResultItems();
        
        for (DataItem item : results) {
            DataItemActionType usage = item.getUsage();
            if(usage == DataItemActionType.USAGE_DETAIL) {
                isDetailed = true;
                break;
            }
        }
        
        return isDetailed;
    }
    
    /**
     * Check if there is a valid User Typed Aggregation used for a ROLAP Data Item.
     *
     * @param expression
     * @param businessModel
     * @return True if a User typed aggregation and the user typed aggregation is valid for ROLAP
     * @throws MetadataException
     * 
     * <p>Scenario 1: User Typed strict aggregation being used within expression, and a resoure(s) referenced within the aggregation statement
     *           <br> placed into an aggregation resource.</p>
     * 
     *  Example: <code>toSas('MaxFormat')+toSas('MinFormat') - where MinFomrat and MaxFormat are ROLAP Aggregated data items</code>
     * 
     *  <p>Scenario 2: User typed additive aggregation, where only resource(s) referenced is SUM'ed.</p>
     * 
     *  Example: <code> sum(DataItem('Total Orders'))  - where Total Orders is an aggregated item</code>
     *  
     *  <p>Scenario 3: User typed non additive expression, where ALL resource(s) referenced are aggregated
     *  
     *  Example: <code> Median(DataItem('Orders')) - where Otders is an aggregated item</code>
     * </p>
     */
    private static boolean containsValidUserTypedAggregation(ExpressionInterface expression, BusinessModel businessModel) throws MetadataException {
        // Missing server properties, blank text or unparseable text all give false. An aggregate
        // function at the top level gives true without inspecting its arguments.
        boolean isValid = false;
        
        ServerProperties sp = businessModel.getServerProperties();
        if(sp != null) {
            String text = (StringExpressionUtil.getInstance()).getText(expression, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE, businessModel);
            
            if((text != null) && (text.trim().length() > 0)) {
                ParsedNode node = parse(sp, text);
                
                if(node == null) {
                    _logger.debug("Could not parse expression text, evaluate it to not having a user typed aggregation.");
                }
                else {
                    //Check for scenario 1: top-level user typed aggregation present, check if all parameters were placed into an aggregated statement to validate the
                    //aggregation
                    if(ParsedNodeUtil.isAggFunction(node)) {
                        isValid = true;
                    }
                    else {
                        //Check for scenario 2:  no top-level user typed aggregation, so need to check resources and verify indeed valid
                        //See if there are any user typed aggregations, if so, check if all parameters aggregated
                        Set<ParsedNode> aggregateNodes = ParsedNodeUtil.getAggregateReferences(node).keySet();
                        // If the text has no aggregate at all, the result stays false and the
                        // caller falls back to the nested data item check.
                        if(aggregateNodes != null && aggregateNodes.size() > 0) {
                            //Check all aggregations, look at the parameters within the aggregation, and see if they are all aggregated parameters/aggregated DataItems 
                            boolean allResourcesAggregated = true;
                            Set<ParsedNode> resourceNodes = ParsedNodeUtil.getResourceReferences(node).keySet();
                            
                            Iterator<ParsedNode> iteratorResources = resourceNodes.iterator();
                            // A resource counts as aggregated when it resolves to a DataItem with
                            // aggregate usage, or, for any other resource, when some aggregate
                            // node contains it. A DataItem with another usage fails even inside an
                            // aggregate. The first failure stops the loop.
                            while(iteratorResources.hasNext() && allResourcesAggregated) {
                                ParsedNode resourceNode = iteratorResources.next();
                              
                                boolean resourceIsAggregated = false;

                                //Check aggregation nodes for actual DataItem action type
                                ExpressionInterface resourceExpr = ParserUtil.newExpressionInterface(resourceNode, businessModel, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE);
                                if(resourceExpr instanceof DataItem) {
                                    DataItem da = (DataItem) resourceExpr;
                                    if( da.getUsage().equals(DataItemActionType.USAGE_AGGREGATE)) {
                                       resourceIsAggregated = true;
                                    }
                                }
                                else {
                                    Iterator<ParsedNode> iteratorAggregates = aggregateNodes.iterator();
                                    while(iteratorAggregates.hasNext() && !resourceIsAggregated) {
                                        ParsedNode aggregateNode = iteratorAggregates.next();
                                        if(aggregateNode.contains(resourceNode)) {
                                            resourceIsAggregated = true;
                                        }
                                    }
                                }
                                if(!resourceIsAggregated) {
                                    allResourcesAggregated = false;
                                }
                            }
                            
                            if(allResourcesAggregated) {
                                isValid = true;
                            }
                        }
                    }
                }
            }
        }
        return isValid;
    }
    
    /**
     * The predicate grammar is tried first, then the format grammar with the same flags. Any parse
     * or token failure is logged and gives null instead of throwing.
     */
    private static ParsedNode parse(ServerProperties sp, String text) {
        ParsedNode node = null;
        
        try {
            try {
                node = ParserUtil.parsePredicate(text, false, true, false, false); // false, true, false, false => ignore comments, enable tuples, disable sets, disable object references
            }
            catch(ParseError e) {
                _logger.debug("Expression was not a valid SQL expression, attempting to parse it as a SAS Format.");
                
                try {
                    node = ParserUtil.parseFormat(text, false, true, false, false); // false, true, false, false => ignore comments, enable tuples, disable sets, disable object references
                }
                catch(ParseError e2) {
                    _logger.debug("Could not parse as format: " + e2.getMessage());
                    // The predicate error is rethrown so the outer handler logs it. The format
                    // error is only logged here.
                    throw e;
                }
            }
        }
        catch(TokenError e) {
            if(_logger.isDebugEnabled()) {
                _logger.debug("Could not parse as expression: " + e.getMessage());
                _logger.debug("Parsing Options = {ignore comments, enable tuples, disable sets, disable object references}");
                _logger.debug("Could not parse [" + text + "] for embedded user typed aggregation detection.");
            }
        }
        catch(ParseError e) {
            if(_logger.isDebugEnabled()) {
                _logger.debug("Could not parse as expression: " + e.getMessage());
                _logger.debug("Parsing Options = {ignore comments, enable tuples, disable sets, disable object references}");
                _logger.debug("Could not parse [" + text + "] for embedded user typed aggregation detection.", e);
            }
        }
        
        return node;
    }
}

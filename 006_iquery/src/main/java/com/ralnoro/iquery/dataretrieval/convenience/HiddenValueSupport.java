package com.ralnoro.iquery.dataretrieval.convenience;

import com.ralnoro.MissingValues;
import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataservices.DataRetrievalUtil;
import com.ralnoro.iquery.dataservices.DataServicesException;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.CompoundFilter;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.ExplicitJoinPathSupport;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.expr.AbstractTimeValueExpression;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.MultipleConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression;
import com.ralnoro.iquery.metadata.expr.relational.AbstractComparisonWithQueryResultsExpression;
import com.ralnoro.iquery.metadata.expr.relational.AbstractRelativeTimeValueExpression;
import com.ralnoro.iquery.metadata.expr.relational.ConditionalExpressionAdapter;
import com.ralnoro.iquery.metadata.expr.relational.DataItemFormattingExpression;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Between;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Comparison;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Contains;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_In;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_Like;
import com.ralnoro.iquery.metadata.expr.relational.SimpleConditionalExpression_TestForNull;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.serverprop.ServerProperties;
import com.ralnoro.iquery.strategies.combined.CombinedDataSelectionFactory;
import com.ralnoro.iquery.strategies.sas.oma.CloneDataSelectionFactory;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.ROLAPFilterAndRankExaminer;
import com.ralnoro.iquery.util.DataSelectionUtilities;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>
 * Provides utility methods to convert
 * {@link DataItem} {@link FilterItem}s into a {@link BusinessQuery} that can be used
 * to query for the unique sets of values that exist for a given {@link DataItem}.
 * </p>
 * <p>
 * There are two methods to convert the {@link DataItem}, {@link FilterItem} and
 * {@link ContextValue} information to a {@link BusinessQuery}:
 * </p>
 * <ul>
 * <li>{@link HiddenValueSupport#newCategoryQuery(List, List, BusinessQuery)} - Converts
 * the list of {@link DataItem} categories and context information into a query to
 * determine the set of unique values for the category.</li>
 * <li>{@link HiddenValueSupport#newMeasureQuery(List, List, BusinessQuery)} - Converts
 * the list of {@link DataItem} measures and context information into a query to determine
 * the set of unique values for the measure.</li>
 * </ul>
 * <p>
 * There are methods that are related to the methods mentioned above:
 * </p>
 * <ul>
 * <li>{@link HiddenValueSupport#getQuery(String, IntelligentQueryMetadataServiceInterface, SessionContextInterface)}
 * - Converts an XML representation of a query path to a {@link BusinessQuery} object.</li>
 * <li>{@link HiddenValueSupport#getQueryPersistenceText(BusinessQuery)} - Converts a
 * {@link BusinessQuery} object to a String containing an XML representation of the same
 * query path.</li>
 * </ul>
 * <p>
 * The {@link BusinessQuery} contains the data structures used to extract the appropriate
 * unique values from the data source for the {@link DataItem} combinations.
 * </p>
 */
@SASScope
public class HiddenValueSupport
{
   /**
    * This is the root element tag. It is used both when writing a query and when checking the root
    * on read.
    */
   private static final String MODEL_ELEMENT_BUSINESS_QUERY = "BusinessQuery"; //$NON-NLS-1$

   /**
    * These are the two classification results. HAVING marks an expression that depends on
    * aggregated values.
    */
   private static final String WHERE = "WHERE"; //$NON-NLS-1$

   private static final String HAVING = "HAVING"; //$NON-NLS-1$

   /**
    * Converts a List of {@link DataItem} categories and {@link ContextValue} items into a
    * {@link BusinessQuery} object suitable for use in interrogating for the unique set
    * of values that exist for a given {@link DataItem}. The path leading to the DataItems and
    * ContextValue items must be contained in the {@link BusinessQuery}. If it is not, it
    * cannot be queried.
    * <p>
    * The hidden values process calls this method to create a separate query to fetch a unique list
    * of values for a prompt. This method works on a copy and will not affect the state of the source query.
    * 
    * @param hiddenItems
    *            a non-null/non-empty List of {@link DataItem}s that identifies the category hierarchy that will be
    *            used to locate a list of unique values. This parameter may not be null or empty.
    * @param contextValues
    *            a List of {@link ContextValue}s representing filter and/or prompts that should be included in the
    *            generated query. This parameter may not be null -- you can use an empty list to express that there are
    *            no active Prompts.
    * @param bq
    *            a {@link BusinessQuery} that contains the DataItem used to obtain distinct values. This may not be null
    *            or empty.
    * @return A {@link BusinessQuery} object that can be used to obtain the unique list of values for a {@link DataItem}.
    *         This will not return null, but exceptions will be thrown in place of a null value when problems occur.
    * @throws DataRetrievalException
    *             if the hidden items are not valid for this kind of query, or if problems occur.
    */

   public BusinessQuery newCategoryQuery(List<DataItem> hiddenItems, List<ContextValue> contextValues, BusinessQuery bq) throws DataRetrievalException {
      BusinessQuery returnQuery = null;
      try {
         returnQuery = newQuery(false, hiddenItems, contextValues, bq);
      } catch(MetadataException e) {
         // Metadata and data services failures get the same message, with the cause kept. A
         // DataRetrievalException from validation passes through unwrapped.
         MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter("HiddenValueSupport.newQuery.Exception.txt");
         throw new DataRetrievalException(formatter, e);
      } catch(DataServicesException e) {
         MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter("HiddenValueSupport.newQuery.Exception.txt");
         throw new DataRetrievalException(formatter, e);
      }
      return returnQuery;
   }

   /**
    * Converts a List of {@link DataItem} measures and {@link ContextValue} items into a
    * {@link BusinessQuery} object suitable for use in interrogating for the unique set of
    * values that exist for a given {@link DataItem}. The path leading to the DataItems and
    * ContextValue items must be contained in the {@link BusinessQuery}. If it is not, it
    * cannot be queried.
    * <p>
    * The hidden values process calls this method to create a separate query to fetch a unique list
    * of values for a prompt. This method works on a copy and will not affect the state of the source query.
    * 
    * @param hiddenItems
    * a non-null/non-empty List of {@link DataItem}s that identifies the measures that will be
    *           used to locate a list of unique values. This parameter may not be null or empty.
    * @param contextValues
    * a List of {@link ContextValue}s representing filter and/or prompts that should be included in the
    *           generated query. This parameter may not be null -- you can use an empty list
    *           to express that there are no active Prompts.
    * @param bq
    * a {@link BusinessQuery} that contains the {@link DataItem} used to obtain distinct values. This
    *           may not be null or empty.
    * @return A {@link BusinessQuery} object that can be used to obtain the unique list of values for a
    *         {@link DataItem}. This will not return null, but exceptions will be thrown in place of a null value when
    *         problems occur.
    * @throws DataRetrievalException
    *            if the hidden items are not valid for this kind of query, or if
    *           problems occur.
    */
   public BusinessQuery newMeasureQuery(List<DataItem> hiddenItems, List<ContextValue> contextValues, BusinessQuery bq) throws DataRetrievalException {
      BusinessQuery returnQuery = null;
      try {
         returnQuery = newQuery(true, hiddenItems, contextValues, bq);
      } catch(MetadataException e) {
         MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter("HiddenValueSupport.newQuery.Exception.txt");
         throw new DataRetrievalException(formatter, e);
      } catch(DataServicesException e) {
         MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter("HiddenValueSupport.newQuery.Exception.txt");
         throw new DataRetrievalException(formatter, e);
      }
      return returnQuery;
   }

   private BusinessQuery newQuery(boolean isMeasures, List<DataItem> hiddenItems, List<ContextValue> contextValues, BusinessQuery businessQuery) throws MetadataException, DataRetrievalException,
      DataServicesException {
      // validate the hidden items before any transformation is applied to the
      // clone of the query; afterwards we have a non-null, non-empty list.
      validateItems(isMeasures, hiddenItems);

      // clone the DS because we're going to change it so that it will work with
      // the hidden prompt
      DataSelection cloneDS = CloneDataSelectionFactory.copyBottomUp((DataSelection) businessQuery);

      // Replace all measure filter expressions of the clone with always-true
      // expressions
      removeMeasureFilters(cloneDS);

      // If this is ROLAP, move the selected items onto the column role
      convertROLAPToRelational(cloneDS);

      // hide the original category/measure items, depending upon what we're
      // looking for.
      Role inactiveRole = hideOriginalCategoriesMeasures(isMeasures, cloneDS);
      // Set RETURN_DISTINCT_VALUES property to true for a CATEGORY query
      if(!isMeasures) {
         // Distinct rows are requested only for category queries. Measure queries return rows as
         // they are.
         cloneDS.setQueryProperty(BusinessQueryProperty.RETURN_DISTINCT_VALUES, true);
      }

      setHiddenItemsOnQuery(isMeasures, hiddenItems, cloneDS, inactiveRole);
      // This runs after the hidden items are reactivated, so it also reaches the items that were
      // just moved to the column role.
      for(SelectedItem si : cloneDS.getSelectedItems()) {
         si.setFormatType(SelectedItem.RETURN_FORMATTED_AND_UNFORMATTED_DATA);
         DataItem item = si.getItem();
         item.setFormattingForced(false);
      }
      // Remove the ranking steps
      removeRanking(cloneDS);

      // Remove the sorting
      removeSorting(cloneDS);

      // Remove all of the Totals
      removeTotals(cloneDS);

      // build the context filter and add it to the filters of the clone
      List<FilterItem> cloneDSFilters = cloneDS.getFilters();
      // Context items are looked up in the caller's query context but resolved to equivalent items
      // of the clone. The new filters are registered on the clone. With an empty context list
      // nothing is added.
      List<FilterItem> newFilters = createContextFilters((DataSelection) businessQuery, cloneDS, contextValues);
      cloneDSFilters.addAll(newFilters);
      // The list is set back explicitly, so the appended filters take effect whether or not
      // getFilters returned a live list.
      cloneDS.setFilters(cloneDSFilters);

      // Copy the explicit join path of the source query over to the clone
      List<Join> joinPath = ((ExplicitJoinPathSupport) businessQuery).getExplicitJoinPath();
      ((ExplicitJoinPathSupport) cloneDS).setExplicitJoinPath(joinPath);

      return cloneDS;
   }

   /**
    * Check the state of the parameters for its viability in generating a query. The list of
    * hidden items cannot be null, nor zero-sized, for a start. Then, it cannot contain
    * measures, if you are looking for categories, and vice versa, for measures. OLAP items
    * are not allowed, and measures may not be fraction-of-total expressions.
    * 
    * @param isMeasures
    *            Is a MeasureQuery being created?
    * @param hiddenItems
    *            The list of elements being checked.
    * @throws DataRetrievalException
    */
   private void validateItems(boolean isMeasures, List<DataItem> hiddenItems) throws DataRetrievalException, MetadataException {
      // A null or empty list of hidden items is rejected before anything else.
      if(hiddenItems == null || hiddenItems.size() == 0) {
         MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter("HiddenValueSupport.validateItems.noHiddenItems.txt");
         throw new DataRetrievalException(formatter);
      }
      // look for an illegal condition .. nothing of the opposite type in the
      // hiddenItems list
      if(!isMeasures) {
         for(DataItem item : hiddenItems) {
            // The type check comes before the OLAP check. An OLAP item of the wrong kind is
            // therefore reported as the wrong kind.
            if(isMeasure(item)) {
               MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter("HiddenValueSupport.validateItems.mustBeCategories.txt");
               throw new DataRetrievalException(formatter);
            }
            if(item.getStructure().isOLAP()) {
               MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter("HiddenValueSupport.validateItems.noOLAPItems.txt");
               throw new DataRetrievalException(formatter);
            }
         }
      }
      else {
         for(DataItem item : hiddenItems) {
            if(!isMeasure(item)) {
               MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter("HiddenValueSupport.validateItems.mustBeMeasures.txt");
               throw new DataRetrievalException(formatter);
            }
            if(item.getStructure().isOLAP()) {
               MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter("HiddenValueSupport.validateItems.noOLAPMeasures.txt");
               throw new DataRetrievalException(formatter);
            }
            ExpressionInterface expression = item.getExpression();
            // Fraction-of-total expressions are refused only for measure queries.
            if(expression instanceof FractionOfTotalExpression) {
               MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter("HiddenValueSupport.validateItems.noFOT.txt");
               throw new DataRetrievalException(formatter);
            }
         }
      }
   }

   /**
    * Private convenience method to determine if a {@link DataItem} is a measure.
    * 
    * @param di
    *            {@link DataItem} to test.
    * @return A boolean representing whether the action type is {@link DataItemActionType#USAGE_AGGREGATE}.
    */
   private boolean isMeasure(DataItem di) {
      // Only aggregate usage counts as a measure. Every other usage is treated as a category.
      return di.getUsage() == DataItemActionType.USAGE_AGGREGATE;
   }

   /**
    * Analyzes the filters/filter expressions on the cloned query for aggregate filters and replaces them with
    * always-true expressions. For ROLAP models {@link ROLAPFilterAndRankExaminer} is used to find the pre-aggregation
    * and post-aggregation subtotal filters; otherwise the effective filters are examined.
    * 
    * @param cloneDS
    * @throws MetadataException
    * @throws DataRetrievalException
    * @throws GenerationException
    */

   private void removeMeasureFilters(DataSelection cloneDS) throws MetadataException, DataRetrievalException, GenerationException {
      boolean isROLAP = DataRetrievalUtil.isModelROLAP(cloneDS);
      if(isROLAP) {
         ROLAPFilterAndRankExaminer filterExaminer = new ROLAPFilterAndRankExaminer(cloneDS);
         List<FilterItem> preAggFilters = filterExaminer.getPreAggregationFilters();
         List<FilterItem> postAggSubTotalFilters = filterExaminer.getPostAggregationSubtotalFilters();

         // ROLAP pre-aggregation filters and post-aggregation subtotal filters are collected and
         // replaced in two separate passes.
         Map<ExpressionInterface, FilterItem> splitFilterExprs = this.getSplitFilterExpressions(cloneDS, preAggFilters);
         findAndReplaceMeasureFilterExpressions(cloneDS, splitFilterExprs);
         // The map is cleared between passes. The next line also replaces it with a new map.
         splitFilterExprs.clear();

         splitFilterExprs = this.getSplitFilterExpressions(cloneDS, postAggSubTotalFilters);
         findAndReplaceMeasureFilterExpressions(cloneDS, splitFilterExprs);
      }

      else {
         // Non-ROLAP models use the effective filters. This may include filters beyond the clone's
         // own filter list.
         List<FilterItem> filters = cloneDS.getEffectiveFilters();
         Map<ExpressionInterface, FilterItem> splitFilterExprs = getSplitFilterExpressions(cloneDS, filters);
         findAndReplaceMeasureFilterExpressions(cloneDS, splitFilterExprs);
      }

   }

   /**
    * Gets the filter expressions. Goes through all of the individual expressions in the filters and maps each piece
    * to the filter it belongs to.
    * 
    * @param ds
    * @param filters
    * @return a Map of the filter expressions.
    */

   private Map<ExpressionInterface, FilterItem> getSplitFilterExpressions(DataSelection ds, List<FilterItem> filters) {

      LinkedHashMap<ExpressionInterface, FilterItem> splitFilterExprs = new LinkedHashMap<ExpressionInterface, FilterItem>();
      for(FilterItem filterItem : filters) {
         splitFilters(filterItem, splitFilterExprs);
      }
      return splitFilterExprs;
   }

   /**
    * Walks compound filters down to their simple filters and collects the expressions of those.
    * 
    * @param filter
    * @param splitFilterExpressions
    */
   private void splitFilters(FilterItem filter, Map<ExpressionInterface, FilterItem> splitFilterExpressions) {

      // get the filter item and what it is made of
      if(filter instanceof CompoundFilter) {
         CompoundFilter cf = (CompoundFilter) filter;
         FilterItem leftFilter = cf.getLeftFilter();
         FilterItem rightFilter = cf.getRightFilter();
         splitFilters(leftFilter, splitFilterExpressions);
         splitFilters(rightFilter, splitFilterExpressions);
      }
      else {
         splitExpressions(filter, filter.getExpression(), splitFilterExpressions);
      }
   }

   /**
    * Get the individual expressions from the more complex expressions and map each of them to the filter.
    * 
    * @param filter
    * @param expression
    * @param splitFilterExpressions
    */
   private void splitExpressions(FilterItem filter, ExpressionInterface expression, Map<ExpressionInterface, FilterItem> splitFilterExpressions) {

      if(expression instanceof CompoundConditionalExpression) {

         CompoundConditionalExpression exp = (CompoundConditionalExpression) expression;
         splitExpressions(filter, exp.getLeftExpression(), splitFilterExpressions);
         splitExpressions(filter, exp.getRightExpression(), splitFilterExpressions);
      }

      else if(expression instanceof MultipleConditionalExpression) {

         MultipleConditionalExpression exp = (MultipleConditionalExpression) expression;
         // Only a multiple conditional expression composed of a single expression is split apart
         if(exp.getExpressionCount() == 1) {
            for(int i = 0; i < exp.getExpressionCount(); i++) {
               splitExpressions(filter, exp.getExpression(i), splitFilterExpressions);
            }
         }
         else {
            // Otherwise the whole expression is kept as a single key
            splitFilterExpressions.put(expression, filter);
         }

      }

      else if(expression instanceof ConditionalExpressionAdapter) {

         ConditionalExpressionAdapter cea = (ConditionalExpressionAdapter) expression;
         ExpressionInterface innerExpr = cea.getExpression();

         // if the inner expression is complex, split it apart
         if(innerExpr instanceof MultipleConditionalExpression || innerExpr instanceof CompoundConditionalExpression || innerExpr instanceof ConditionalExpressionAdapter) {

            splitExpressions(filter, innerExpr, splitFilterExpressions);
         }

      }

      else {

         // Leaf expressions become keys, and each maps to the simple filter that owns it. The
         // LinkedHashMap keeps the order in which filters and their parts were walked. An
         // expression equal to an earlier key overwrites that key's filter.
         splitFilterExpressions.put(expression, filter);
      }
   }

   /**
    * Finds and replaces measure filter expressions with mock filter expressions.
    * 
    * @param cloneDS
    * @param splitFilterExprs
    * @throws MetadataException
    * @throws GenerationException
    */

   private void findAndReplaceMeasureFilterExpressions(DataSelection cloneDS, Map<ExpressionInterface, FilterItem> splitFilterExprs) throws DataRetrievalException, MetadataException,
      GenerationException {

      for(Map.Entry<ExpressionInterface, FilterItem> entry : splitFilterExprs.entrySet()) {

         ExpressionInterface expr = entry.getKey();
         // Find measure filter expressions
         if(isaMeasureFilterExpr(cloneDS, expr)) {

            // Create a mock filter expression to replace the measure filter expression
            ExpressionInterface newExpr = createBooleanFilterExpression(cloneDS, StringExpressionUtil.getInstance().getReadableText(expr));

            FilterItem filter = entry.getValue();

            // Replace the measure filter expression with the mock filter expression
            replaceOldExpressionWithNew(filter, filter.getExpression(), expr, newExpr);
         }
      }
   }

   /**
    * Identifies if a filter expression is a measure filter expression. Gets the expression type and if that type is a
    * HAVING, the filter is a measure filter expression.
    * 
    * @param model
    * @param expression
    * @return
    * @throws DataRetrievalException
    */

   private boolean isaMeasureFilterExpr(BusinessModel model, ExpressionInterface expression) throws DataRetrievalException {

      boolean isaMeasure = false;
      String filterType = this.getWhereOrHavingFilterExprType(model, expression);
      if(HAVING.equals(filterType)) {
         isaMeasure = true;
      }
      return isaMeasure;

   }

   /**
    * Check if filter expression is a WHERE or a HAVING clause. Returns a string indicating if the filter expression is
    * in the WHERE or HAVING clause.
    * 
    * @param model
    *           - the BusinessModel for which the filter expression is created
    * @param expression
    *           - the filter expression to check
    * @return WHERE if the filter expression is composed of non-aggregate items in the expression only; HAVING
    *         otherwise
    */

   private String getWhereOrHavingFilterExprType(BusinessModel model, ExpressionInterface expression) throws DataRetrievalException {

      // The default is WHERE. A null expression falls through every branch and stays WHERE. Any
      // part found to be HAVING makes the whole expression HAVING.
      String returnFilterType = WHERE;
      if(expression instanceof MultipleConditionalExpression) {
         // Recurse to see if conditions are in the WHERE or HAVING
         MultipleConditionalExpression conditional = (MultipleConditionalExpression) expression;
         for(int i = 0; i < conditional.getExpressionCount(); i++) {
            ExpressionInterface expr = conditional.getExpression(i);
            String filterType = getWhereOrHavingFilterExprType(model, expr);
            if(HAVING.equals(filterType)) {
               returnFilterType = HAVING;
               break;
            }
         }
      }
      else if(expression instanceof DataBasedFilterExpression) {
         DataBasedFilterExpression dbfe = (DataBasedFilterExpression) expression;
         String filterType = WHERE;

         ExpressionInterface expr = dbfe.getWhatToCompare();
         filterType = getWhereOrHavingFilterExprType(model, expr);
         if(HAVING.equals(filterType)) {
            returnFilterType = HAVING;
         }

         if(WHERE.equals(filterType)) {
            expr = dbfe.getWhatToFilter();
            filterType = getWhereOrHavingFilterExprType(model, expr);
            if(HAVING.equals(filterType)) {
               returnFilterType = HAVING;
            }
         }

         List<ExpressionInterface> leftExpressions = dbfe.getLeftExpression();
         List<ExpressionInterface> rightExpressions = dbfe.getRightExpression();

         for(ExpressionInterface expr1 : leftExpressions) {
            filterType = getWhereOrHavingFilterExprType(model, expr1);
            if(HAVING.equals(filterType)) {
               returnFilterType = HAVING;
               break;
            }
         }
         if(WHERE.equals(filterType)) {
            for(ExpressionInterface expr1 : rightExpressions) {
               filterType = getWhereOrHavingFilterExprType(model, expr1);
               if(HAVING.equals(filterType)) {
                  returnFilterType = HAVING;
                  break;
               }
            }
         }
      }
      else {
         String leftFilterType = null;
         String middleFilterType = null;
         String rightFilterType = null;
         if(expression instanceof SimpleConditionalExpression_Comparison) {
            // Recurse to see if left and right of expression is in where or
            // having
            SimpleConditionalExpression_Comparison comparison = (SimpleConditionalExpression_Comparison) expression;
            ExpressionInterface left = comparison.getLeftExpression();
            ExpressionInterface right = comparison.getRightExpression();
            leftFilterType = getWhereOrHavingFilterExprType(model, left);
            rightFilterType = getWhereOrHavingFilterExprType(model, right);
         }
         else if(expression instanceof SimpleConditionalExpression_Between) {
            // Recurse to see if left, middle and right of expression are in where or having
            SimpleConditionalExpression_Between between = (SimpleConditionalExpression_Between) expression;
            ExpressionInterface left = between.getLeftExpression();
            ExpressionInterface right = between.getRightExpression();
            ExpressionInterface middle = between.getWhatToCompare();
            leftFilterType = getWhereOrHavingFilterExprType(model, left);
            middleFilterType = getWhereOrHavingFilterExprType(model, middle);
            rightFilterType = getWhereOrHavingFilterExprType(model, right);
         }
         else if(expression instanceof SimpleConditionalExpression_In) {
            // Recurse to see if middle of expression is in where or having
            SimpleConditionalExpression_In in = (SimpleConditionalExpression_In) expression;
            ExpressionInterface middle = in.getWhatToCompare();
            middleFilterType = getWhereOrHavingFilterExprType(model, middle);
         }
         else if(expression instanceof SimpleConditionalExpression_TestForNull) {
            // Recurse to see if left of expression is in where or having
            SimpleConditionalExpression_TestForNull tfn = (SimpleConditionalExpression_TestForNull) expression;
            ExpressionInterface left = tfn.getWhatToCompare();
            leftFilterType = getWhereOrHavingFilterExprType(model, left);
         }
         else if(expression instanceof ConditionalExpressionAdapter) {
            // Recurse to see if inner expression is in where or having
            ConditionalExpressionAdapter cea = (ConditionalExpressionAdapter) expression;
            // The adapter's result is taken directly from its inner expression rather than being
            // merged through the left, middle and right types below.
            returnFilterType = getWhereOrHavingFilterExprType(model, cea.getExpression());
         }
         else if(expression instanceof Prompt || expression instanceof ConstantExpression || expression instanceof AbstractTimeValueExpression
            || expression instanceof AbstractRelativeTimeValueExpression) {
            // Nothing else to do here
         }
         else if(expression instanceof SimpleConditionalExpression_Like) {
            // Recurse to see if left and pattern expressions are in where or
            // having
            SimpleConditionalExpression_Like like = (SimpleConditionalExpression_Like) expression;
            ExpressionInterface left = like.getWhatToCompare();
            ExpressionInterface right = like.getPatternExpression();
            leftFilterType = getWhereOrHavingFilterExprType(model, left);
            rightFilterType = getWhereOrHavingFilterExprType(model, right);
         }
         else if(expression instanceof SimpleConditionalExpression_Contains) {
            // Recurse to see if left and right of expression is in where or
            // having
            SimpleConditionalExpression_Contains contains = (SimpleConditionalExpression_Contains) expression;
            ExpressionInterface left = contains.getWhatToCompare();
            ExpressionInterface right = contains.getWhatToContain();
            leftFilterType = getWhereOrHavingFilterExprType(model, left);
            rightFilterType = getWhereOrHavingFilterExprType(model, right);
         }
         else if(expression instanceof CompoundConditionalExpression) {
            // Recurse to see if left and right of expression is in where or
            // having
            CompoundConditionalExpression conditional = (CompoundConditionalExpression) expression;
            ExpressionInterface left = conditional.getLeftExpression();
            ExpressionInterface right = conditional.getRightExpression();
            leftFilterType = getWhereOrHavingFilterExprType(model, left);
            rightFilterType = getWhereOrHavingFilterExprType(model, right);
         }
         else if(expression instanceof ResourceAwareStringExpression) {
            // Look for item usage in where or having
            ResourceAwareStringExpression rase = (ResourceAwareStringExpression) expression;
            try {
               // A user-typed aggregation marks the expression HAVING without looking at its
               // items. Otherwise the data items it references are classified one by one, stopping
               // at the first HAVING. With no items the result stays WHERE.
               if(!rase.containsUserTypedAggregation()) {
                  for(DataItem item : rase.getResources(DataItem.class, BusinessModel.SEARCH_THRU_ALL)) {
                     returnFilterType = getWhereOrHavingFilterExprType(model, item);
                     if(HAVING.equals(returnFilterType)) {
                        break;
                     }
                  }
               }
               else {
                  returnFilterType = HAVING;
               }
            }
            catch(MetadataException e) {
               throw new DataRetrievalException(e);
            }
         }
         else if(expression instanceof StringExpression) {
            try {
               ServerProperties props = model.getServerProperties();
               String text = StringExpressionUtil.getInstance().getText(expression);

               // Raw string expressions cannot be walked. Whether they hold an aggregate is
               // decided by the server properties' scan of the expression text.
               boolean aggInExpression = props.containsAggregateFunction(text);
               if(aggInExpression) {
                  returnFilterType = HAVING;
               }
            }
            catch(MetadataException e) {
               throw new DataRetrievalException(e);
            }
         }
         else if(expression instanceof FunctionCall) {
            // Recurse to see if arguments are in where or having
            FunctionCall call = (FunctionCall) expression;
            List<ExpressionInterface> args = call.getArguments();
            String argType = null;
            // There is no break here, so every argument is still classified. Any single HAVING
            // argument marks the whole call HAVING.
            for(int index = 0; index < args.size(); index++) {
               argType = getWhereOrHavingFilterExprType(model, args.get(index));
               if(HAVING.equals(argType)) {
                  returnFilterType = HAVING;
               }
            }
         }
         else if(expression instanceof DataItem) {
            // Look at agg usage to see if in where or having
            DataItem item = (DataItem) expression;
            // An item counts as HAVING if its usage is aggregate or if its own expression contains
            // a user-typed aggregation.
            if(item.getUsage() == DataItemActionType.USAGE_AGGREGATE) {
               returnFilterType = HAVING;
            }
            else {
               try {
                  if(item.containsUserTypedAggregation()) {
                     returnFilterType = HAVING;
                  }
               }
               catch(MetadataException e) {
                  throw new DataRetrievalException(e);
               }
            }
         }
         else if(expression instanceof Column) {
            // Columns are never in the having clause.
         }
         else if(expression instanceof DataItemFormattingExpression) {
            // Look at agg usage to see if in where or having
            DataItem item = ((DataItemFormattingExpression) expression).getDataItem();
            returnFilterType = getWhereOrHavingFilterExprType(model, item);
         }
         else if(expression instanceof AbstractComparisonWithQueryResultsExpression) {
            // Take the first expression in the filter as the WHERE or HAVING type
            AbstractComparisonWithQueryResultsExpression comparison = (AbstractComparisonWithQueryResultsExpression) expression;
            ExpressionInterface left = comparison.getWhatToCompare();
            leftFilterType = getWhereOrHavingFilterExprType(model, left);
         }

         else if(expression != null) {
            // Unknown types of expressions are rejected
            throw new DataRetrievalException(IQDataServicesResourceBundle.getMessageFormatter("SQLSASFilterExaminer._examineFilterExpressions.UnknownExpression.fmt.txt", expression.getClass().getName())); //$NON-NLS-1$
         }
         // This merges the sides gathered by the comparison, between, in, test-for-null, like,
         // contains, compound and query-results branches. Any side that is HAVING makes the result
         // HAVING.
         if(HAVING.equals(leftFilterType)) {
            returnFilterType = HAVING;
         }
         if(HAVING.equals(middleFilterType)) {
            returnFilterType = HAVING;
         }
         if(HAVING.equals(rightFilterType)) {
            returnFilterType = HAVING;
         }
      }
      return returnFilterType;
   }

   /**
    * Creates and returns a 1 = 1 simple conditional string expression to replace measure filter expressions (HAVING
    * clause expressions).
    * 
    * @param cloneDS
    * @param expressionString
    * @return
    */

   private ExpressionInterface createBooleanFilterExpression(DataSelection cloneDS, String expressionString) throws MetadataException {

      StringExpression filterStringExpression = new StringExpression();
      // Boolean.getBoolean reads a JVM system property and is true only when it is set to "true",
      // ignoring case. When it is on, the replaced condition's readable text is kept as a comment
      // in the generated code.
      boolean showFilterExpr = Boolean.getBoolean("SASQueryServices.HiddenValuesShowFilterExpressions");
      if(showFilterExpr) {
         filterStringExpression.setText("1 = 1 /* " + expressionString + " */"); //$NON-NLS-1$ //$NON-NLS-2$
      }
      else {
         // "1 = 1" is always true, so the filter no longer restricts rows. A measure condition
         // from the source query therefore cannot hide values from the list.
         filterStringExpression.setText("1 = 1"); //$NON-NLS-1$
      }

      return filterStringExpression;
   }

   /**
    * Replaces the old expression with the new expression wherever it occurs in the filter's expression.
    * 
    * @param filter
    *           - Filter containing expression that needs to be replaced
    * @param filterExpr
    *           - Filter expression that is currently being examined
    * @param oldExpr
    *           - Old expression that must be replaced
    * @param newExpr
    *           - New expression that will replace the old expression
    * @return True if old expression has been replaced; false otherwise.
    * @throws MetadataException
    */

   private boolean replaceOldExpressionWithNew(FilterItem filter, ExpressionInterface filterExpr, ExpressionInterface oldExpr, ExpressionInterface newExpr) throws MetadataException {

      boolean found = false;
      // This is an identity test against the filter's top-level expression first. A key that sits
      // inside a compound, multiple or adapter expression is searched for in the nested expressions.
      if(filterExpr == oldExpr) {
         filter.setExpression(newExpr);
         found = true;
      }
      else {
         found = replaceNestedExpression(filterExpr, oldExpr, newExpr);
      }
      return found;
   }

   private boolean replaceNestedExpression(ExpressionInterface parent, ExpressionInterface oldExpr, ExpressionInterface newExpr) throws MetadataException {
      if(parent instanceof CompoundConditionalExpression) {
         CompoundConditionalExpression cce = (CompoundConditionalExpression) parent;
         if(cce.getLeftExpression() == oldExpr) {
            cce.setLeftExpression(newExpr);
            return true;
         }
         if(cce.getRightExpression() == oldExpr) {
            cce.setRightExpression(newExpr);
            return true;
         }
         return replaceNestedExpression(cce.getLeftExpression(), oldExpr, newExpr) || replaceNestedExpression(cce.getRightExpression(), oldExpr, newExpr);
      }
      if(parent instanceof ConditionalExpressionAdapter) {
         ConditionalExpressionAdapter cea = (ConditionalExpressionAdapter) parent;
         if(cea.getExpression() == oldExpr) {
            cea.setExpression(newExpr);
            return true;
         }
         return replaceNestedExpression(cea.getExpression(), oldExpr, newExpr);
      }
      if(parent instanceof MultipleConditionalExpression) {
         MultipleConditionalExpression mce = (MultipleConditionalExpression) parent;
         for(int i = 0; i < mce.getExpressionCount(); i++) {
            if(mce.getExpression(i) == oldExpr) {
               mce.setExpression(i, newExpr);
               return true;
            }
            if(replaceNestedExpression(mce.getExpression(i), oldExpr, newExpr)) {
               return true;
            }
         }
      }
      return false;
   }

   private void convertROLAPToRelational(DataSelection cloneDS) throws GenerationException {
      boolean isROLAP = DataRetrievalUtil.isModelROLAP(cloneDS);
      if(isROLAP) {
         for(SelectedItem selectedItem : cloneDS.getSelectedItems()) {
            Role siRole = selectedItem.getRole();
            // Background and hidden items stay out of the result as hidden. Every other role, rows
            // included, is flattened onto the column role, so the clone is laid out like a
            // relational query.
            if(siRole == Role.BACKGROUND || siRole == Role.HIDDEN) {
               selectedItem.setRole(Role.HIDDEN);
            }
            else {
               selectedItem.setRole(Role.COLUMN);
            }
         }
      }
   }

   /**
    * All of the original, clone items that were measures/categories are to be hidden.
    * 
    * @param isMeasures
    *           a measures query is being hidden... true
    * @param cloneDS
    *           a clone of the original query.
    */

   private Role hideOriginalCategoriesMeasures(boolean isMeasures, DataSelection cloneDS) {

      List<SelectedItem> selectedItems = cloneDS.getSelectedItems();
      for(SelectedItem selectedItem : selectedItems) {
         DataItem item = selectedItem.getItem();
         // A category query hides every selected item. A measure query hides only the measures, so
         // category items keep their roles and still shape the rows.
         if(!isMeasures) {
            selectedItem.setRole(Role.HIDDEN);
         }
         else if(isMeasures && isMeasure(item)) {
            selectedItem.setRole(Role.HIDDEN);
         }
      }
      // The role returned here is always HIDDEN.
      return Role.HIDDEN;
   }

   private void setHiddenItemsOnQuery(boolean isMeasures, List<DataItem> hiddenItems, DataSelection cloneDS, Role inactiveRole) throws MetadataException {

      for(DataItem hiddenItem : hiddenItems) {
         for(SelectedItem cloneSelectedHiddenItem : cloneDS.getSelectedItems(inactiveRole)) {

            // check the cloned items for equivalence
            DataItem cloneItem = cloneSelectedHiddenItem.getItem();
            // Items are matched by label rather than by object, because the hidden items come from
            // the caller while the selected items belong to the clone. Every hidden-role clone
            // item whose label equals the hidden item's label is moved to the column role. A
            // hidden item with no matching label leaves the query without that column, and no
            // error is raised.
            if(hiddenItem.getLabel().equals(cloneItem.getLabel())) {
               // if there's a match, activate the clone item in the query
               // by putting it on the column role
               cloneSelectedHiddenItem.setRole(Role.COLUMN);
            }
            // For a category query, every hidden-role item examined is switched to detail usage
            // where supported, not only the matched ones. This runs once per hidden item, so with
            // several hidden items the same clone items are visited repeatedly.
            if(!isMeasures) {
               if(cloneItem.isActionSupported(DataItemActionType.USAGE_DETAIL)) {
                  cloneItem.setUsage(DataItemActionType.USAGE_DETAIL);
               }
            }
         }
      }
   }

   private void removeRanking(DataSelection cloneDS) throws MetadataException {

      List<StepInterface> emptySteps = new ArrayList<StepInterface>(0);
      for(SelectedItem selectedItem : cloneDS.getSelectedItems()) {
         DataItem item = selectedItem.getItem();
         List<StepInterface> steps = item.getSteps(true);
         // All items share the one empty list. Items whose steps are null or already empty are
         // left untouched.
         if(steps != null && steps.size() > 0) {
            item.setSteps(emptySteps);
         }
      }
      // remove the steps on the column and row roles as well
      cloneDS.setSteps(new ArrayList<StepInterface>(0), Role.COLUMN);
      cloneDS.setSteps(new ArrayList<StepInterface>(0), Role.ROW);
   }

   /**
    * Remove all of the sorting from the clone. Done by setting each of the clone items to be unsorted.
    * 
    * @param cloneDS
    *           the clone of the query
    * @throws MetadataException
    */

   private void removeSorting(DataSelection cloneDS) throws MetadataException {

      List<SelectedItem> selectedItems = cloneDS.getSelectedItems();
      for(SelectedItem selectedItem : selectedItems) {
         DataItem item = selectedItem.getItem();
         // Both the per-item sort direction and the query's sort precedence are cleared. Either
         // one alone could still order the result.
         item.setSortDirection(DataItemActionType.SORT_NONE);
      }
      // get rid of all possible sorting here..
      cloneDS.setSortOrderPrecedence(Collections.<DataItem> emptyList());
   }

   private void removeTotals(DataSelection cloneDS) throws MetadataException {

      // Totals are switched off on both axes so that only value rows come back.
      cloneDS.setTotalType(BusinessQuery.TOTAL_NONE, Role.COLUMN);
      cloneDS.setTotalType(BusinessQuery.TOTAL_NONE, Role.ROW);
   }

   private List<FilterItem> createContextFilters(DataSelection clientDS, DataSelection cloneDS, List<ContextValue> contextValues) throws MetadataException, DataRetrievalException {

      ArrayList<FilterItem> returnList = new ArrayList<FilterItem>();
      ArrayList<FilterItem> simpleFilters = new ArrayList<FilterItem>();
      for(ContextValue cv : contextValues) {
         FilterItem filter = createSimpleFilter(clientDS, cloneDS, cv);
         // A null filter is skipped. With the code shown, createSimpleFilter always returns a
         // filter.
         if(filter != null) {
            simpleFilters.add(filter);
         }
      }
      // if there is more than one filter, they are combined into a compound
      // filter
      if(simpleFilters.size() > 0) {
         int currentIndex = 0;
         // This is a recursive routine to construct the compound filters
         returnList.add(newSimpleOrCompoundFilter(cloneDS, currentIndex, simpleFilters));
      }
      return returnList;
   }

   /**
    * The chain nests to the right, so recursion depth grows with the number of filters. The list
    * must be non-empty and the index in range. Each compound filter is registered on the model
    * before it is returned.
    */
   private FilterItem newSimpleOrCompoundFilter(BusinessModel ds, int currentIndex, List<FilterItem> inputFilter) throws MetadataException {

      FilterItem currentFilterItem = inputFilter.get(currentIndex);
      currentIndex++;
      if(currentIndex < inputFilter.size()) {
         // if the inputFilter list has two or more items, then we need to build
         // a compound filter
         CompoundFilter compoundFilter = ds.newCompoundFilter();
         compoundFilter.setLeftFilter(currentFilterItem);
         compoundFilter.setRelationType(ConditionalRelationType.AND);
         compoundFilter.setRightFilter(newSimpleOrCompoundFilter(ds, currentIndex, inputFilter));
         ds.addBusinessItem(compoundFilter);
         currentFilterItem = compoundFilter;
      }
      // if there is only one item left, then fall through and return it
      return currentFilterItem;
   }

   private FilterItem createSimpleFilter(DataSelection clientDS, DataSelection cloneDS, ContextValue cv) throws MetadataException, DataRetrievalException {
      FilterItem filter = null;
      DataItem di = cv.getItem();
      boolean isFormatted = cv.isFormatted();

      // make the container that compares against the (formatted) value of the
      // equivalent item in the cloned query
      DataItemFormattingExpression dife = new DataItemFormattingExpression();

      // The context item is mapped to its counterpart in the clone. The comparison must refer to
      // the clone's items, not to the caller's.
      DataItem equivItem = DataSelectionUtilities.getEquivalentDataItem(cloneDS, di);
      //
      // create a data item reference object with the new formatting
      DataItemReference dir = cloneDS.newDataItemReference(equivItem);
      cloneDS.addBusinessItem(dir);
      // The reference carries the context item's format, so a formatted comparison uses the same
      // format the context value was produced with.
      dir.setFormat(di.getFormat());
      if(dir.isActionSupported(DataItemActionType.USAGE_DETAIL)) {
         dir.setUsage(DataItemActionType.USAGE_DETAIL);
      }
      dife.setDataItem(dir);
      // This flag decides whether the formatted or the raw value of the item is compared with the
      // constant.
      dife.setIsFormatted(isFormatted);
      //
      // make a constant expression
      ConstantExpression expr = new ConstantExpression();
      //
      // copy over the expression type of the formatted item
      expr.setExpressionType(dife.getExpressionType());
      //
      // attach the value to the constant expression
      Object value = cv.getData();
      //
      // the value is always passed on as a String; its type is not taken
      // into account
      String string = null;
      // Missing values are turned into their query form, because setValue accepts only strings.
      // Any other value is converted with toString, so getData must not return null here.
      if(value instanceof MissingValues) {
         // Need to convert this to a string,
         // The setValue pattern is pretty strict.
         string = MissingValues.toQueryString((MissingValues) value);
      }
      else {
         string = value.toString();
      }
      expr.setValue(string);
      //
      // create the filter comparing the item to the value
      filter = cloneDS.newFilterItem();
      cloneDS.addBusinessItem(filter);
      ExpressionInterface filterExpression = createSimpleConditionalExpression(dife, expr);
      filter.setExpression(filterExpression);

      return filter;
   }

   private ExpressionInterface createSimpleConditionalExpression(ExpressionInterface left, ExpressionInterface right) {

      ExpressionInterface expression = new SimpleConditionalExpression_Comparison();
      SimpleConditionalExpression_Comparison scec = (SimpleConditionalExpression_Comparison) expression;
      scec.setLeftExpression(left);
      // Context filters are always equality tests.
      scec.setComparisonOperator(ComparisonOperator.COMPARE_EQ);
      scec.setRightExpression(right);
      return expression;
   }

   /**
    * Converts a {@link BusinessQuery} object to an XML String that represents the corresponding query path tree.
    * <p>
    * <b>Note:</b><br>
    * As this is subject to change, you should not rely upon the XML representation of the query model but should use
    * the {@link BusinessQuery} object in your application. The query model may change in future versions.
    * </p>
    * 
    * @param query A {@link BusinessQuery} object to convert to an XML string.
    * @return a String containing XML data representing a {@link BusinessQuery} object. The contract does not guarantee
    *         that the model stay the same from one class library release to the next and should be not relied upon in
    *         any way.
    * @exception MetadataException
    *               Thrown when there's a problem.
    */
   public String getQueryPersistenceText(BusinessQuery query) throws MetadataException {

      Element element = getQueryPersistenceElement(query);
      return IQModelImplUtilities.toString(element);
   }

   /**
    * Converts an XML string that represents a {@link BusinessQuery} object to a corresponding object.
    * <p>
    * <b>Note:</b><br>
    * As this is subject to change, you should not rely upon the XML representation of the query model but should use
    * the {@link BusinessQuery} object in your application. The query model may change in future versions.
    * </p>
    * 
    * @param queryXML A String containing XML data representing a {@link BusinessQuery} object.
    * @param metadataService a {@link IntelligentQueryMetadataServiceInterface} object providing access to the underlying
    *            SAS metadata.
    * @param session a {@link SessionContextInterface} object representing an open SAS session context.
    * @return A reconstituted {@link BusinessQuery} object as a copy of the original {@link BusinessQuery} String. If
    *         something should happen to cause an Exception to be thrown during this process, a
    *         {@link DataRetrievalException} will be thrown to indicate that the operation was unsuccessful.
    * @exception DataRetrievalException
    *               Thrown when there's a problem.
    */
   public BusinessQuery getQuery(String queryXML, IntelligentQueryMetadataServiceInterface metadataService, SessionContextInterface session) throws DataRetrievalException {
      return _getQuery(queryXML, metadataService, session);
   }

   /**
    * This method will return a {@link BusinessQuery} in {@link Element} form.
    * 
    * @param query
    *           a {@link BusinessQuery} to convert to {@link Element} form.
    * @return XML Element holding the persisted model of the query and its parent queries
    * @throws MetadataException
    *            if failures occur.
    */
   Element getQueryPersistenceElement(BusinessQuery query) throws MetadataException {

      Element bqElement = IQModelImplUtilities.newDocumentWithElementName(MODEL_ELEMENT_BUSINESS_QUERY);
      // Create the list of BusinessQueries, root query first
      LinkedList<BusinessQuery> queries = new LinkedList<BusinessQuery>();
      queries.add(query);
      BusinessQuery parent = query.getParentQuery();
      while(parent != null) {
         // Parents are put in front, so the list runs from the root query down to the given query.
         // For a query with parent P and grandparent G, the write order is G, P, query. Reading
         // relies on this order, because each parent must already be in the map when its child is
         // read.
         queries.add(0, parent);
         parent = parent.getParentQuery();
      }
      // Persist the model
      for(BusinessQuery q : queries) {
         // Every query writes into the same root element, in the order built above.
         q.write(bqElement);
      }
      return bqElement;
   }

   /**
    * Takes a String representing a {@link BusinessQuery} object and converts it back to a {@link BusinessQuery}.
    * 
    * @param queryXML - the String containing the XML representation of the query model.
    * @return the resulting {@link BusinessQuery} object.
    * @throws DataRetrievalException if unrecoverable exceptions occur during query construction from a String
    *            representation.
    */
   private BusinessQuery _getQuery(String queryXML, IntelligentQueryMetadataServiceInterface metadataService, SessionContextInterface session) throws DataRetrievalException {
      Document doc = null;
      try {
         // A parse failure is wrapped so that callers see only DataRetrievalException.
         doc = IQModelImplUtilities.newDocument(queryXML);
      }
      catch(MetadataException e) {
         throw new DataRetrievalException(e);
      }
      Element queryElement = doc.getDocumentElement();
      return _getQuery(queryElement, metadataService, session);
   }

   /**
    * Will return the {@link BusinessQuery} which is in {@link Element} form.
    * 
    * @param queryElement
    *           the {@link BusinessQuery} in XML/{@link Element} form, the source of all data.
    * @param metadataService a {@link IntelligentQueryMetadataServiceInterface} object providing access to the underlying
    *            SAS metadata.
    * @param session a {@link SessionContextInterface} object representing an open SAS session context.
    * @return a {@link BusinessQuery} the data which was acquired from the Element.
    * @throws DataRetrievalException should exceptions occur during the conversion process.
    */

   private BusinessQuery _getQuery(Element queryElement, IntelligentQueryMetadataServiceInterface metadataService, SessionContextInterface session) throws DataRetrievalException {
      String qeTagName = queryElement.getTagName();
      // The tag is compared case-insensitively against the same constant used when writing.
      if(!qeTagName.equalsIgnoreCase(HiddenValueSupport.MODEL_ELEMENT_BUSINESS_QUERY)) {
         throw new DataRetrievalException(IQDataServicesResourceBundle.getMessageFormatter("HiddenValueSupport._getQuery.queryTagMissing.fmt.txt", HiddenValueSupport.MODEL_ELEMENT_BUSINESS_QUERY));
      }
      HashMap map = new HashMap();
      BusinessQuery result = null;
      NodeList queries = queryElement.getChildNodes();
      for(int i = 0; i < queries.getLength(); i++) {
         Node qNode = queries.item(i);
         if(qNode instanceof Element) {
            // If the query has a parent then the XML model will consist of
            // a separate DataSelection element for each query, We add all
            // these queries into the map
            DataSelection ds = null;
            try {
               ds = CombinedDataSelectionFactory.readDataSelection((Element) qNode, map, metadataService, session);
            }
            catch(MetadataException e) {
               throw new DataRetrievalException(e);
            }
            // Each query read is registered under its reference info, so later siblings that name
            // it as a parent can resolve it. The last element read wins as the result. Given the
            // root-first write order, that is the query that was originally persisted.
            map.put(ds.getReferenceInfo(), ds);
            result = ds;
         }
      }
      // This is null when the root element has no element children. Text and other non-element
      // nodes between the queries are skipped.
      return result;
   }

}

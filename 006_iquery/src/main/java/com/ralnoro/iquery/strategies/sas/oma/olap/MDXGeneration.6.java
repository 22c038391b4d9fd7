package com.ralnoro.iquery.strategies.sas.oma.olap;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.ConnectionUtil;
import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.step.CompoundStep;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeFirstLastPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNParallelPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeRangeFilter;
import com.ralnoro.iquery.metadata.expr.ComparisonOperator;
import com.ralnoro.iquery.metadata.expr.CompoundConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.MultipleConditionalExpression;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.olap.BaseFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression_Between;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterFirstLastPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNParallelPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeRangeFilterExpression;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.strategies.sas.oma.olap.step.StepManager;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.iquery.util.impl.OLAPUtilities;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds MDX for OLAP data items. It resolves the physical object behind a data item, then wraps
 * it in steps for any filters of the data selection that target that item.
 */
@Deprecated
public class MDXGeneration extends AbstractCodeGenerator {
    /**
     * This field must be set before addFilterItemToDataItem runs. It supplies the effective
     * filters and is handed to StepManager.
     */
    private DataSelection model;

    private static final Logger _logger = LogManager.getLogger(MDXGeneration.class);
    
    /**
     * addFilterItemToDataItem, if a respect filter is related to the data item, an MDX Filter step is
     * generated with this data item.
     * 
     * @param resultItem the data item to filter
     * @param coreExpression the MDX already generated for the data item
     * @return the MDX expression, with the filter steps applied if any filter relates to the data item
     * @throws GenerationException
     */
    protected String addFilterItemToDataItem(final DataItem resultItem, final String coreExpression) throws GenerationException {
        // Get filter items in the data selection model
        final List filters = this.model.getEffectiveFilters();
        final Iterator iterator = filters.iterator();
        FilterItem filter = null;
        ExpressionInterface filterDataItem = null;
        final List listOfFilterForDataItem = new ArrayList();
        ExpressionInterface exprFilter = null;
        // The flag is set once for the whole call and never reset. After any filter matches, it
        // means "at least one filter matched", not "the current filter matched".
        boolean found = false;
        while (iterator.hasNext() == true) {
            filter = (FilterItem) iterator.next();
            exprFilter = filter.getExpression();
            // Filters that are neither a BaseFilterExpression nor a between-expression are only
            // examined when they are a MultipleConditionalExpression, and only its direct children
            // are checked. Any other shape never attaches to the data item, and the continue below
            // skips the direct-match path for all of them.
            if (!(exprFilter instanceof BaseFilterExpression) && !(exprFilter instanceof DataBasedFilterExpression_Between) ) {
            	if (exprFilter instanceof MultipleConditionalExpression) {
            		MultipleConditionalExpression baseMultiExprFilter = (MultipleConditionalExpression) exprFilter;
            		final List expressionMulti = baseMultiExprFilter.getExpressionList();
            		final int endOfFiltersM = expressionMulti.size();
            		for (int i = 0; i < endOfFiltersM; i++) {
            			final Object exprC = expressionMulti.get(i);
            			if ((exprC instanceof BaseFilterExpression) || (exprC instanceof DataBasedFilterExpression_Between)) {
		            		if (exprC instanceof BaseFilterExpression) {
		            			final BaseFilterExpression baseExprFilter = (BaseFilterExpression) exprC;
		            			filterDataItem = baseExprFilter.getWhatToCompare();
		            		} else {
		            			final DataBasedFilterExpression_Between baseExprFilter2 = (DataBasedFilterExpression_Between) exprC;
		            			filterDataItem = baseExprFilter2.getWhatToFilter();
		            		}
		
		            		// References are followed only until the first base that is a
		            		// DataItem. The result side below is followed until it is no longer a
		            		// DataItemReference, so the two chains may stop at different depths.
		            		while (filterDataItem instanceof DataItemReference) {
		                        filterDataItem = ((DataItemReference) filterDataItem).getBaseDataItem();
		                        if (filterDataItem instanceof DataItem) {
		                            break;
		                        }
		                    }
		
		                    DataItem resultDataItem = resultItem;
		                    while (resultDataItem instanceof DataItemReference) {
		                        resultDataItem = ((DataItemReference) resultDataItem).getBaseDataItem();
		                    }
		
		                    // The match is by object identity (==), not equals. Both sides must
		                    // resolve to the very same DataItem instance for the filter to apply.
		                    if (resultDataItem == filterDataItem) {
		                        found = true;
		                        if (found == true) {
		                            listOfFilterForDataItem.add(filter);
		                        }
		
		                        // check filter data item against based data item of a data item
		                        // reference recursively
		                        DataItem tempItem = resultItem;
		                        while ((tempItem instanceof DataItemReference) && (found == false)) {
		                            tempItem = ((DataItemReference) tempItem).getBaseDataItem();
		                            if (filterDataItem == tempItem) {
		                                found = true;
		                                listOfFilterForDataItem.add(filter);
		                            }
		                        }
		                        // One matching child is enough to attach the whole
		                        // multiple-condition filter, so the filter is added at most once
		                        // even when several children target the same data item.
		                        break;
		                    }
            			}
            		}
            	}
                continue;
            }

            if (exprFilter instanceof BaseFilterExpression) {
            	final BaseFilterExpression baseExprFilter = (BaseFilterExpression) exprFilter;
            	filterDataItem = baseExprFilter.getWhatToCompare();
            } else {
            	DataBasedFilterExpression_Between baseExprFilter = (DataBasedFilterExpression_Between) exprFilter;
            	filterDataItem = baseExprFilter.getWhatToFilter();
            }
            // resolve data item references down to the underlying data item
            while ((filterDataItem instanceof ExpressionInterface)
                    && ((filterDataItem instanceof DataItemReference) || !(filterDataItem instanceof DataItem))) {
                filterDataItem = ((DataItemReference) filterDataItem).getBaseDataItem();
                if (!(filterDataItem instanceof DataItemReference) && filterDataItem instanceof DataItem) {
                    break;
                }
            }

            DataItem resultDataItem = resultItem;
            while (resultDataItem instanceof DataItemReference) {
            	resultDataItem = ((DataItemReference) resultDataItem).getBaseDataItem();
            }

            if (resultDataItem == filterDataItem) {
                found = true;
                if (found == true) {
                    listOfFilterForDataItem.add(filter);
                }

                // check filter data item against based data item of a data item
                // reference recursively
                DataItem tempItem = resultItem;
                while ((tempItem instanceof DataItemReference) && (found == false)) {
                    tempItem = ((DataItemReference) tempItem).getBaseDataItem();
                    if (filterDataItem == tempItem) {
                        found = true;
                        listOfFilterForDataItem.add(filter);
                    }
                }
            }
        }

        // if found filter for data item then generate MDX for filter steps and add them to MDX
        // snippet already generated for this data item
        String MDXExpression = coreExpression;
        // With no matching filter the core expression is returned unchanged and no StepManager is
        // built.
        if (found == true) {
            final CompoundStep filterStepForDataItem = new CompoundStep();
            final int endOfFilters = listOfFilterForDataItem.size();
            for (int i = 0; i < endOfFilters; i++) {
                final FilterItem filterOfDataItem = (FilterItem) listOfFilterForDataItem.get(i);
                final ExpressionInterface filterExpression = filterOfDataItem.getExpression();
                // generateSteps returns null for any expression type it does not branch on, and
                // that result is added to the compound step as is.
                final StepInterface step = generateSteps(filterExpression);
                filterStepForDataItem.addStep(step);
                // All filters attached to one data item are combined with AND, in the order of the
                // effective filter list.
                filterStepForDataItem.setConditionType("AND");
            }

            final StepManager manager = new StepManager(filterStepForDataItem);
            // The data selection model is passed with the core MDX so the step manager wraps the
            // already generated expression rather than replacing it.
            MDXExpression = manager.generateMDX(this.model, coreExpression);
        }

        return MDXExpression;
    }
    
    /**
     * generateSteps, generate step based on filter expression type
     * 
     * @param filterExpression the filter expression
     * @return the generated step, or null for an unsupported expression type
     */
    protected StepInterface generateSteps(final ExpressionInterface filterExpression) {
        StepInterface filterStep = null;
        // Compound and multiple conditions recurse into their children, so nested AND/OR trees
        // become nested CompoundSteps with the same shape. Negation is carried on each compound
        // level.
        if (filterExpression instanceof CompoundConditionalExpression) {
        	final ExpressionInterface leftExpression = ((CompoundConditionalExpression) filterExpression).getLeftExpression();
            final ConditionalRelationType relationType = ((CompoundConditionalExpression) filterExpression).getRelationType();
            final ExpressionInterface rightExpression = ((CompoundConditionalExpression) filterExpression).getRightExpression();
            final boolean isNegated = ((CompoundConditionalExpression) filterExpression).isNegated();
            final CompoundStep compoundStep = new CompoundStep();
            compoundStep.setNegated(isNegated);
            if (leftExpression != null) {
                compoundStep.addStep(generateSteps(leftExpression));
            }
            // The condition type is set only when both sides exist. A compound with a single side
            // keeps the CompoundStep default. A relation type other than AND or OR also leaves it
            // unset.
            if ((leftExpression != null) && (rightExpression != null)) {
                if (relationType == ConditionalRelationType.AND) {
                    compoundStep.setConditionType("AND");
                } else if (relationType == ConditionalRelationType.OR) {
                    compoundStep.setConditionType("OR");
                }
            }
            if (rightExpression != null) {
                compoundStep.addStep(generateSteps(rightExpression));
            }
            filterStep = compoundStep;
            if (_logger.isInfoEnabled()) {
                _logger.info(IQDataServicesResourceBundle.getStringResource("MDXGenerationGenCompound.txt"));
            }
        } else if (filterExpression instanceof MultipleConditionalExpression) {
        	final MultipleConditionalExpression condition = (MultipleConditionalExpression) filterExpression;
            final ExpressionInterface[] expressions = condition.getExpressions();
            final ConditionalRelationType relationType = condition.getRelationType();
            final boolean isNegated = condition.isNegated();
            final CompoundStep compoundStep = new CompoundStep();
            compoundStep.setNegated(isNegated);
            for( int i = 0; i < expressions.length; i++ ) {
            	final ExpressionInterface expression = expressions[i];
                if (expression != null) {
                    compoundStep.addStep(generateSteps(expression));
                }

                // The relation is applied only while another expression follows, so a one-element
                // list never sets a condition type. Null entries are skipped, but they still count
                // toward the length.
                if ( (i+1) < expressions.length) {
                    if (relationType == ConditionalRelationType.AND) {
                        compoundStep.setConditionType("AND");
                    } else if (relationType == ConditionalRelationType.OR) {
                        compoundStep.setConditionType("OR");
                    }                	
                }
            }
            filterStep = compoundStep;
            if (_logger.isInfoEnabled()) {
                _logger.info(IQDataServicesResourceBundle.getStringResource("MDXGenerationGenCompound.txt"));
            }
        }else if (filterExpression instanceof MemberFilterExpression) {
            filterStep = new DataItemMemberFilter();
            final boolean isNegate = ((MemberFilterExpression) filterExpression).isNegated();
            final List memberNames = ((MemberFilterExpression) filterExpression).getMemberNames();
            ((DataItemMemberFilter) filterStep).setMemberNames(memberNames);
            ((DataItemMemberFilter) filterStep).setIsNegated(isNegate);
            if (_logger.isInfoEnabled()) {
                _logger.info(IQDataServicesResourceBundle.getStringResource("MDXGenerationGenMember.txt"));
            }
        } else if (filterExpression instanceof DataBasedFilterExpression) {
            filterStep = new DataItemDataBasedFilter();
            final List leftExpression = ((DataBasedFilterExpression) filterExpression).getLeftExpression();
            ((DataItemDataBasedFilter) filterStep).setLeftExpression(leftExpression);
            final ComparisonOperator operator = ((DataBasedFilterExpression) filterExpression).getComparisonOperator();
            ((DataItemDataBasedFilter) filterStep).setOperator(operator);
            final List rightExpression = ((DataBasedFilterExpression) filterExpression).getRightExpression();
            ((DataItemDataBasedFilter) filterStep).setRightExpression(rightExpression);
            if (_logger.isInfoEnabled()) {
                _logger.info(IQDataServicesResourceBundle.getStringResource("MDXGenerationGenDataBased.txt"));
            }
        } else if (filterExpression instanceof DataBasedFilterExpression_Between) {
            final DataBasedFilterExpression_Between condition = (DataBasedFilterExpression_Between) filterExpression;
            // The compared item is shared by both bounds, so the lower and upper comparisons
            // always test the same target.
            final List whatToCompare = condition.getWhatToCompare();
            final List leftExpression = condition.getLowerBound();
            final List rightExpression = condition.getUpperBound();
            final boolean isNegated = condition.isNegated();
            final CompoundStep compoundStep = new CompoundStep();
            compoundStep.setNegated(isNegated);
            // A between-filter is expanded into two comparisons on the same target joined with
            // AND. For example, between 10 and 20 becomes value >= 10 AND value <= 20. Negation is
            // set on the compound, so a negated between means NOT (>= 10 AND <= 20).
            compoundStep.setConditionType("AND");
            final DataItemDataBasedFilter leftStep = new DataItemDataBasedFilter();
            leftStep.setLeftExpression(whatToCompare);
            leftStep.setOperator(ComparisonOperator.COMPARE_GE);
            leftStep.setRightExpression(leftExpression);
            compoundStep.addStep(leftStep);
            final DataItemDataBasedFilter rightStep = new DataItemDataBasedFilter();
            rightStep.setLeftExpression(whatToCompare);
            rightStep.setOperator(ComparisonOperator.COMPARE_LE);
            rightStep.setRightExpression(rightExpression);
            compoundStep.addStep(rightStep);

            filterStep = compoundStep;
            if (_logger.isInfoEnabled()) {
                _logger.info(IQDataServicesResourceBundle.getStringResource("MDXGenerationGenMember.txt"));
            }
        }
        else if (filterExpression instanceof TimeFilterFirstLastPeriodsExpression) {
        	final TimeFilterFirstLastPeriodsExpression condition = (TimeFilterFirstLastPeriodsExpression) filterExpression;
            final int nPeriods=condition.getnPeriods();
            final String searchDirection=condition.getSearchDirection();
            final String levelName=condition.getLevelName();
            filterStep = new DataItemTimeFirstLastPeriodsFilter(nPeriods,searchDirection,levelName);
            if (_logger.isInfoEnabled()) {
                _logger.info(IQDataServicesResourceBundle.getStringResource("MDXGenerationGenMember.txt"));
            }
        }
        else if (filterExpression instanceof TimeFilterNParallelPeriodsExpression) {
        	final TimeFilterNParallelPeriodsExpression condition = (TimeFilterNParallelPeriodsExpression) filterExpression;
            final int nPeriods=condition.getnPeriods();
            final String searchDirection=condition.getSearchDirection();
            final String levelName=condition.getLevelName();
            final String dateName=condition.getDateMember();
            filterStep = new DataItemTimeNParallelPeriodsFilter(nPeriods,searchDirection,levelName,dateName);
            if (_logger.isInfoEnabled()) {
                _logger.info(IQDataServicesResourceBundle.getStringResource("MDXGenerationGenMember.txt"));
            }
        }
        else if (filterExpression instanceof TimeFilterNPeriodsExpression) {
        	final TimeFilterNPeriodsExpression condition = (TimeFilterNPeriodsExpression) filterExpression;
            final int nPeriods=condition.getnPeriods();
            final String searchDirection=condition.getSearchDirection();
            final String dateName=condition.getDateMember();
            filterStep = new DataItemTimeNPeriodsFilter(nPeriods,searchDirection,dateName);
            if (_logger.isInfoEnabled()) {
                _logger.info(IQDataServicesResourceBundle.getStringResource("MDXGenerationGenMember.txt"));
            }
        }
        else if (filterExpression instanceof TimeRangeFilterExpression) {
        	final TimeRangeFilterExpression condition = (TimeRangeFilterExpression) filterExpression;
        	final String dateNameStart = condition.getStartDateMember();
        	final String dateNameEnd = condition.getEndDateMember();    
        	final String level = condition.getLevel();
        	
        	final DataItemTimeRangeFilter filterS = new DataItemTimeRangeFilter();
        	// Only non-null parts are copied, so a range with a missing start, end or level keeps
        	// whatever the new DataItemTimeRangeFilter holds by default.
        	if (dateNameStart != null) {
        		filterS.setStartDateMember(dateNameStart);
        	}
        	if (dateNameEnd != null) {
        		filterS.setEndDateMember(dateNameEnd);
        	}
        	if (level != null) {
        		filterS.setLevel(level);
        	}
        	filterStep = filterS;
        	if (_logger.isInfoEnabled()) {
        		_logger.info(IQDataServicesResourceBundle.getStringResource("MDXGenerationGenMember.txt"));
            }
        }            
         
        return filterStep;
    }
    
    
    /**
     * Given a data item where the expression exists on the OLAP DataSource, generate an expression
     * 
     * @param dataItem - The BMA DataItem for which the expression exists on the OLAP Server.
     * @return expression
     */
    public static String buildCoreExpression(final DataItem dataItem) throws GenerationException {
        // MDX core expressions build
        final List totalPercentTemp = new ArrayList();

        final BusinessModel model = dataItem.getBusinessModel();

        // create a new data selection model to extract DataSourceCube information
        // for creating an OLAP connection
        final DataSelection ds = DataSelectionFactory.newDataSelection(model);
        // A fresh DataSelection is created from the item's business model only to locate the cube
        // and server. Non-OLAP models are rejected here, before any connection is attempted.
        if (!ds.getStructure().isOLAP()) {
        	final MessageFormatter mft = IQDataServicesResourceBundle.getMessageFormatter("MetadataProviderNoValidModel.txt");
        	ConnectionUtil.LoggerErrorWithObjects(_logger, mft, ds);        	
        	throw new GenerationException(mft);
        }

        // Determine computational locale to use...
        final Locale computationalLocale = LocaleUtilities.getDefaultComputationalLocale(ds);

        // create an OLAP connection
        final RetrievalPolicy userSessionPolicy = new RetrievalPolicy();
        // This policy is used only to open the connection below.
        userSessionPolicy.getConnectionConfiguration().setConnectionLifetime(1);

        OLAPConnectionResource olapConnection = null;
        try {
            final DataSourceCube dataCube = OLAPUtilities.findDataSourceCube(ds);
            OLAPUtilities.findCubeName(dataCube);
            final SoftwareServer softwareServer = OLAPUtilities.findSoftwareServer(dataCube);
            final LogicalServerInterface logicalServer = OLAPUtilities.findLogicalServerInterface(softwareServer);
            olapConnection = OLAPConnectionInfoUtil.getOLAPConnectionResource(ds, logicalServer, userSessionPolicy, computationalLocale);
        } catch (MetadataException e) {
        	ConnectionUtil.LoggerErrorWithObjects(_logger, e, dataItem, model);        	
            throw MDXGenerationUtil.newGenerationException(null, ds, e);
        }

        // This one session is used for the hierarchy's starting level and for every nested data
        // item in a resource-aware expression.
        final MetadataInterface _metaI = getISession(olapConnection);

        // MDX
        final StringBuffer coreExpression = new StringBuffer();
        final com.ralnoro.iquery.metadata.expr.ExpressionInterface expression = dataItem.getExpression();
        // An expression of any type not listed here produces an empty string, after quote
        // escaping.
        if (expression instanceof com.ralnoro.iquery.metadata.physical.Dimension) {
            final String dimension = getDimensionExpression((Dimension) expression);
            coreExpression.append(dimension);
        } else if (expression instanceof com.ralnoro.iquery.metadata.physical.Hierarchy) {
            // The hierarchy expression depends on the starting level recorded on the data item,
            // not only on the physical hierarchy.
            final String startingLevelName = getStartingLevel(dataItem);
            final String hierarchy = getHierarchyExpression((Hierarchy) expression, _metaI, startingLevelName);
            coreExpression.append(hierarchy);
        } else if (expression instanceof com.ralnoro.iquery.metadata.physical.Level) {
            final String level = getLevelExpression((com.ralnoro.iquery.metadata.physical.Level) expression);
            coreExpression.append(level);
        } else if (expression instanceof com.ralnoro.iquery.metadata.physical.Measure) {
            final String measure = getMeasureExpression((Measure) expression);
            coreExpression.append(measure);
        }
        // Fraction of Total case
        else if (expression instanceof FractionOfTotalExpression) {
        	// A fraction-of-total item yields an empty expression. It is logged as an error but
        	// does not throw, so callers receive "".
        	coreExpression.append("");
        	if (_logger.isEnabled(Level.ERROR)) {
                 _logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationFractionOfTotalExpression.txt"));
             }
        }
        // ResourceAwareStringExpression case for WhereClause filter only
        else if (expression instanceof ResourceAwareStringExpression) {
        	final ResourceAwareStringExpression resourceExp = (ResourceAwareStringExpression) expression;
            try {
                // LinkedHashMap keeps resources in the order getResources returned them while each
                // one is mapped to its MDX token.
                final Map resourceToMDXMap = new LinkedHashMap();
                final List<BusinessModelResource> resources = resourceExp.getResources(BusinessModelResource.class, 65535);

                for (final BusinessModelResource bmaResource : resources) {
                	//get generated MDXToken for the resource
                	if (bmaResource instanceof com.ralnoro.iquery.metadata.business.DataItem) {
                		final DataItem di = (DataItem) bmaResource;
                		// Nested data items are expanded recursively with the same session and the
                		// same shared list.
                		resourceToMDXMap.put(di, buildCoreExpressionWithMetaI(di, _metaI, totalPercentTemp));
                	} 
                	else if (bmaResource instanceof com.ralnoro.iquery.metadata.physical.Dimension) {
                		final Dimension physDimension = (Dimension) bmaResource;
                        final String dimName = BusinessQueryOLAPUtil.getPhysDimensionName(physDimension);
                		resourceToMDXMap.put(physDimension, dimName);
                	}
                	else if (bmaResource instanceof com.ralnoro.iquery.metadata.physical.Hierarchy) {
                		final Hierarchy physHierarchy = (Hierarchy) bmaResource;
                        final String hierName = BusinessQueryOLAPUtil.getPhysHierarchyName(physHierarchy);
                		resourceToMDXMap.put(physHierarchy, hierName);
                	}
                	else if (bmaResource instanceof com.ralnoro.iquery.metadata.physical.Level) {
                		final com.ralnoro.iquery.metadata.physical.Level physLevel = (com.ralnoro.iquery.metadata.physical.Level) bmaResource;
                        final String levelName = BusinessQueryOLAPUtil.getPhysLevelName(physLevel);
                		resourceToMDXMap.put(physLevel, levelName);
                	}
                	else if (bmaResource instanceof com.ralnoro.iquery.metadata.physical.Measure) {
                		final Measure physMeasure = (Measure) bmaResource;
                        final String measureName = BusinessQueryOLAPUtil.getPhysMeasureName(physMeasure);
                		resourceToMDXMap.put(physMeasure, measureName);
                	}
                	
                }

                //retrieve actual WhereClause MDX expression using generated MDXToken for each resource 
                final String resourceMDX = resourceExp.getText(resourceToMDXMap);
                coreExpression.append(resourceMDX);
            } catch (final MetadataException me) {
                _logger.warn(me);
                // On a metadata failure this path returns null instead of throwing, so callers of
                // buildCoreExpression must handle null as well as strings.
                return null;
            }

        }

        // The temporary data selection is released only on the paths that reach this line.
        ds.dispose();

        //escape single quotes, in case an attribute or hierarchy label contains one or more quotes,
        //since the expression is contained within single quotes
        final String checkLab = coreExpression.toString();
        // The expression is later embedded in single quotes, so every quote is doubled. For
        // example, O'Brien becomes O''Brien. When no quote is present, the buffer is returned
        // without the replace pass.
        final int quotePosition = checkLab.indexOf("'");

        if (quotePosition > -1) {
            return checkLab.replaceAll("'", "''");
        } else {
            return coreExpression.toString();
        }
    }    
}

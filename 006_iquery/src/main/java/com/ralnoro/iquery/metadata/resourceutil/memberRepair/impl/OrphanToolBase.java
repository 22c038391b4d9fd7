package com.ralnoro.iquery.metadata.resourceutil.memberRepair.impl;

import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.IQueryServicesIllegalArgumentException;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemMemberFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemNavigationFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeFirstLastPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNParallelPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeNPeriodsFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemTimeRangeFilter;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.OLAPResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterFirstLastPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNParallelPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeRangeFilterExpression;
import com.ralnoro.iquery.metadata.impl.olap.olapserver.OlapServerMember;
import com.ralnoro.iquery.metadata.resourceutil.memberRepair.FilterType;
import com.ralnoro.iquery.strategies.sas.oma.olap.step.NavigationFilter;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeFirstLastPeriodsFilter;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeNParallelPeriodsFilter;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeNPeriodsFilter;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.TimeRangeFilter;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;
import com.ralnoro.storage.olap.embedded.TupleElement;
import com.ralnoro.storage.olap.sasmdx.Metadata;
import com.ralnoro.storage.olap.sasmdx.OLAPDataSet;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base for the OLAP orphan tools. analyze(model) runs an MDX query for every member that a data
 * item, filter, step or sort refers to, and records each failing query as an
 * OLAPMemberRepairElement. repair() then rewrites or removes the affected parts. State is kept
 * between calls: analyze stores the model and cube, and the elements remain until release() or
 * clearResolvedItems(). The constructor is package-private, so subclasses must be in this package.
 */
public abstract class OrphanToolBase implements OrphanToolGenericInterface {

	/** Is the repair mode on batch or interactive mode. */
	private boolean _batchOn = false;

	/** Store the Cube Object for which the OLAP Orphan tool has been launched. */
	private DataSourceCube _cube = null;

	/** Folder location of the report, can be null. */
	private FolderInterface _folderInterface = null;

	/** True once an analysis has been started. */
	private boolean _hasBeenAnzlyzed = false;

	/** does it interpret as a file map? */
	private boolean _isRepairForMap = false;

	/** A repair list element keeps track of what elements need to be repaired. */
	protected IdentityHashMap _orphanedElementKeys = new IdentityHashMap();

	/** Object on which to check the orphaned elements. */
	protected BusinessModel _toRepairObject = null;

	/** Logger. */
	private static final Logger _logger = LogManager.getLogger(OrphanToolBase.class);

	/** Constructor. */
	OrphanToolBase() {

	}

	/**
	 * Add a repair element to the hash map. If no element exists for the key a new one is added. If an element is
	 * already present for the key then the member information is added to the existing container.
	 * 
	 * @param key Key object that should be used for the element.
	 * @param businessObject The business object, it can be null, but we really hope that is not the case.
	 * @param memberValue The member string that is orphaned.
	 * @param filterId The id of the filter that is orphaned..
	 * @param action The type of orphan that needs to be checked.
	 * @throws IQueryServicesException Throws an exception when the repair element key is missing.
	 */
	protected void addRepairElement(Object key, Object businessObject, String memberValue, String filterId, FilterType action)
			throws IQueryServicesException {
		// _orphanedElementKeys is an IdentityHashMap, so keys match by reference and not by
		// equals. Two equal but distinct steps get separate elements, while repeated findings on
		// the same step, filter, expression or model merge into one element. The first call fixes
		// the action, filter id and business object; later calls for the same key only add another
		// member value.
		if (!_orphanedElementKeys.containsKey(key)) {
			OLAPMemberRepairElement repairElement = new OLAPMemberRepairElement(action, filterId, memberValue, businessObject,
					this, _folderInterface, _toRepairObject);
			// Add the correct element that is corrupted to a container... and try to resolve it later
			_orphanedElementKeys.put(key, repairElement);
		} else {
			// Make sure the key has not been corrupted...
			if (!_orphanedElementKeys.containsKey(key)) {
				MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter(
						"MemberRepairAnalyzerCorruptKey.fmt.txt", filterId);
				throw new IQueryServicesException(formatter);
			}
			// If the key already exists in the repairElements, then we have to get the repair element and add the member
			// string
			OLAPMemberRepairElement repairElement = (OLAPMemberRepairElement) _orphanedElementKeys.get(key);
			repairElement.addMemberInfo(memberValue);
		}
	}

	/**
	 * Evaluates if the members of the member filter are orphaned. If this is the case it will create a repair element
	 * and add it to the list.
	 * 
	 * @param dataItem the dataItem
	 * @param memberFilter The member filter for which the analysis should be performed.
	 * @throws IQueryServicesException In case of problem with the query.
	 * @throws MetadataException In case there are some problems on the step on the metadata level.
	 */
	private void analyzeMemberStep(DataItem dataItem, DataItemMemberFilter memberFilter) throws IQueryServicesException,
			MetadataException {
		// Each member is queried on its own so that only the failing members are recorded. All of
		// them go to one element keyed by this member filter, and memberFilterRepair later
		// rebuilds that filter from it.
		Iterator iterMem = memberFilter.getMemberNames().iterator();
		while (iterMem.hasNext()) {
			Object object = iterMem.next();
			String memberValue = getMemberValue(dataItem, object);

			String query = buildMDXSetPhrase(memberValue);
			OLAPDataSet olapDataSet = null;
			try {
				olapDataSet = executeQuery(query);

				if (olapDataSet == null) {
					addRepairElement(memberFilter, dataItem, memberValue, dataItem.getID(), FilterType.CHILD_FILTER);
				}
			} finally {
				if (olapDataSet != null) {
					releaseOLAPResource(olapDataSet);
				}
			}
		}
	}

	/**
	 * Analyze a navigation step to find orphans.
	 * 
	 * @param dataItem The dataItem that holds the information.
	 * @param navigator Navigation step to analyze.
	 * @throws GenerationException Problems generating the MDX expression.
	 * @throws MetadataException Problems de serializing portion of the step.
	 * @throws IQueryServicesException Major problem, when using the OLAP Resource.
	 */
	private void analyseNavigationStep(DataItem dataItem, DataItemNavigationFilter navigator) throws GenerationException,
			MetadataException, IQueryServicesException {
		String navName = navigator.getNavigationName();
		// A step without a navigation name has nothing to check and adds no element.
		if (navName != null && navName.length() > 0) {
			String memberValue = getMemberValueInNavigationStep(dataItem, navigator);

			String query = buildMDXSetPhrase(memberValue);
			OLAPDataSet olapDataSet = null;
			try {
				olapDataSet = executeQuery(query);

				if (olapDataSet == null) {
					// The navigation name, not the generated expression, is recorded.
					// navigationFilterRepair looks up the resolved value by getNavigationName().
					addRepairElement(navigator, dataItem, navName, dataItem.getID(), FilterType.CHILD_FILTER);
				}
			} finally {
				if (olapDataSet != null) {
					releaseOLAPResource(olapDataSet);
				}
			}
		}
	}

	/**
	 * Analyze the first/last filter step to analyse for orphans...
	 * 
	 * @param dataItem The dataItem that holds the information.
	 * @param timFil The first/last period filter to analyze.
	 * @throws GenerationException Problems generating the MDX expression.
	 * @throws MetadataException Problems de serializing portion of the step.
	 * @throws IQueryServicesException Major problem, when using the OLAP Resource.
	 */
	private void analyseFirstLastTimeStep(DataItem dataItem, DataItemTimeFirstLastPeriodsFilter timFil)
			throws GenerationException, MetadataException, IQueryServicesException {
		ExpressionInterface level = timFil.getLevel();

		// Only check the filter is it is not a prompt, if it is a prompt then we assume the user will correct it at runtime
		if (!(level instanceof Prompt)) {
			String expression = TimeFirstLastPeriodsFilter.getMDXExpression(timFil, null);

			String query = buildMDXSetPhrase(expression);
			OLAPDataSet olapDataSet = null;
			try {
				olapDataSet = executeQuery(query);
				if (olapDataSet == null) {
					// The level text is only derived after the query has failed. An empty level
					// therefore raises an error only for a filter that is already broken.
					String expressionValue = getMemberValueInStep(timFil, level);
					addRepairElement(timFil, dataItem, expressionValue, dataItem.getID(), FilterType.CHILD_FILTER);
				}
			} finally {
				if (olapDataSet != null) {
					releaseOLAPResource(olapDataSet);
				}
			}
		}
	}

	/**
	 * Analyze the parallel period step.
	 * 
	 * @param dataItem The dataItem that holds the information.
	 * @param timFil The filter step to analyze.
	 * @throws GenerationException Problems generating the MDX expression.
	 * @throws MetadataException Problems de serializing portion of the step.
	 * @throws IQueryServicesException Major problem, when using the OLAP Resource.
	 */
	private void analyseParellelTimeStep(DataItem dataItem, DataItemTimeNParallelPeriodsFilter timFil)
			throws GenerationException, MetadataException, IQueryServicesException {
		// Only check the filter is it is not a prompt, if it is a prompt then we assume the user will correct it at runtime
		// check each part of it...
		ExpressionInterface member = timFil.getMember();
		ExpressionInterface level = timFil.getLevel();
		// The step is skipped only when both parts are prompts. With a single prompt the whole
		// expression is still queried. On failure only the non-prompt part is recorded, because a
		// prompt is left for the user to correct at run time.
		boolean ignore = (member instanceof Prompt) && (level instanceof Prompt);

		if (!ignore) {
			// Check if the filter is something reasonable
			String expression = TimeNParallelPeriodsFilter.getMDXExpression(timFil, null);

			String query = buildMDXSetPhrase(expression);
			OLAPDataSet olapDataSet = null;
			try {
				olapDataSet = executeQuery(query);

				if (olapDataSet == null) {
					if (!(member instanceof Prompt)) {
						String memberValue = getMemberValueInStep(timFil, member);
						// Both parts use the step as key, so they become two member values of one
						// element.
						addRepairElement(timFil, dataItem, memberValue, dataItem.getID(), FilterType.CHILD_FILTER);
					}
					if (!(level instanceof Prompt)) {
						String expressionValue = getMemberValueInStep(timFil, level);
						addRepairElement(timFil, dataItem, expressionValue, dataItem.getID(), FilterType.CHILD_FILTER);
					}
				}
			} finally {
				if (olapDataSet != null) {
					releaseOLAPResource(olapDataSet);
				}
			}
		}
	}

	/**
	 * Analyze the period filter step expression for orphans.
	 * 
	 * @param dataItem The dataItem that holds the information.
	 * @param timFil The filter step to analyze.
	 * @throws GenerationException Problems generating the MDX expression.
	 * @throws MetadataException Problems de serializing portion of the step.
	 * @throws IQueryServicesException Major problem, when using the OLAP Resource.
	 */
	private void analysePeriodTimeStep(DataItem dataItem, DataItemTimeNPeriodsFilter timFil) throws GenerationException,
			MetadataException, IQueryServicesException {
		ExpressionInterface member = timFil.getMember();

		// Only check the filter is it is not a prompt, if it is a prompt then we assume the user will correct it at runtime
		if (!(member instanceof Prompt)) {
			String expression = TimeNPeriodsFilter.getMDXExpression(timFil, null);
			String query = buildMDXSetPhrase(expression);

			OLAPDataSet olapDataSet = null;
			try {
				olapDataSet = executeQuery(query);
				if (olapDataSet == null) {
					String memberValue = getMemberValueInStep(timFil, member);
					addRepairElement(timFil, dataItem, memberValue, dataItem.getID(), FilterType.CHILD_FILTER);
				}
			} finally {
				if (olapDataSet != null) {
					releaseOLAPResource(olapDataSet);
				}
			}
		}
	}

	/**
	 * Analyze the time range filter step expression for orphans.
	 * 
	 * @param dataItem The dataItem that holds the information.
	 * @param timeRange The filter step to analyze.
	 * @throws GenerationException Problems generating the MDX expression.
	 * @throws MetadataException Problems de serializing portion of the step.
	 * @throws IQueryServicesException Major problem, when using the OLAP Resource.
	 */
	private void analyseTimeRangeStep(DataItem dataItem, DataItemTimeRangeFilter timeRange) throws GenerationException,
			MetadataException, IQueryServicesException {
		// Only check the filter is it is not a prompt, if it is a prompt then we assume the user will correct it at runtime
		// check each part of it...
		ExpressionInterface endMember = timeRange.getEndMember();
		ExpressionInterface startMember = timeRange.getStartMember();
		ExpressionInterface level = timeRange.getLevelName();
		// The step is skipped only when start, end and level are all prompts. Otherwise the full
		// range is queried as one set.
		boolean ignore = (endMember instanceof Prompt) && (startMember instanceof Prompt) && (level instanceof Prompt);

		if (!ignore) {
			// Check if the filter is something reasonable
			String expression = TimeRangeFilter.getMDXExpression(timeRange, null);

			String query = buildMDXSetPhrase(expression);
			OLAPDataSet olapDataSet = null;
			try {
				olapDataSet = executeQuery(query);

				if (olapDataSet == null) {
					// All three parts share the step as key, so one element collects up to three
					// member values. Each part that is not a prompt is recorded, because a failing
					// range query cannot tell which part is orphaned.
					String filterId = dataItem.getID();
					FilterType action = FilterType.CHILD_FILTER;
					if (!(endMember instanceof Prompt)) {
						String memberValue = getMemberValueInStep(timeRange, endMember);
						addRepairElement(timeRange, dataItem, memberValue, filterId, action);
					}
					if (!(startMember instanceof Prompt)) {
						String memberValue = getMemberValueInStep(timeRange, startMember);
						addRepairElement(timeRange, dataItem, memberValue, filterId, action);
					}
					if (!(level instanceof Prompt)) {
						String memberValue = getMemberValueInStep(timeRange, level);
						addRepairElement(timeRange, dataItem, memberValue, filterId, action);
					}
				}
			} finally {
				if (olapDataSet != null) {
					releaseOLAPResource(olapDataSet);
				}
			}
		}
	}

	/**
	 * Analyze a calculated member for orphans.
	 * 
	 * @param dataItem The dataItem that holds the calculated member..
	 * @param olapRase The customized expression that needs to be checked.
	 * @throws GenerationException Problems generating the MDX expression.
	 * @throws MetadataException Problems de serializing portion of the step.
	 * @throws IQueryServicesException Major problem, when using the OLAP Resource.
	 */
	protected void analyseCustomizedDataItem(DataItem dataItem, OLAPResourceAwareStringExpression olapRase)
			throws GenerationException, MetadataException, IQueryServicesException {
		OLAPDataSet olapDataSet = null;

		try {
			String memberValue = getMemberValueInCustomizedDataItem(dataItem, olapRase);

			// Measures are checked as a calculated member, everything else as a set
			StructureOfDataItem structure = dataItem.getStructure();
			String setValue = null;
			// Example: for an expression X, a measure item is checked as "With Member
			// [Measure].[BIQTempMem] as 'X'  Select {[Measure].[BIQTempMem]} on columns From
			// [cube]". Any other structure is checked as the set {X}.
			if (!structure.equals(StructureOfDataItem.STRUCTURE_MEASURE)) {
				setValue = buildMDXSetPhrase(memberValue);
			} else {
				setValue = buildMDXMemberPhrase(memberValue);
			}

			olapDataSet = executeQuery(setValue);

			if (olapDataSet == null) {
				// The element is keyed by the expression object, not by the data item. This keeps
				// it separate from a sort element keyed on the same data item.
				addRepairElement(olapRase, dataItem, memberValue, dataItem.getID(), FilterType.CUSTOMIZED_ITEM);
			}
		} finally {
			if (olapDataSet != null) {
				releaseOLAPResource(olapDataSet);
			}
		}
	}

	/**
	 * Analyze the time measure for orphans.
	 * 
	 * @param dataItem The dataItem that holds the time measure expression.
	 * @param timeExpressionMeasure The time measure expression.
	 * @throws MetadataException Problems de serializing portion of the step.
	 * @throws IQueryServicesException Major problem, when using the OLAP Resource.
	 */
	protected void analyseTimeMeasure(DataItem dataItem, TimeExpressionMeasure timeExpressionMeasure) throws MetadataException,
			IQueryServicesException {
		// A time measure without a period has nothing to check and adds no element.
		if (timeExpressionMeasure.getPeriod() != null) {
			String memberValue = getMemberValueInTimeMeasureExpression(dataItem, timeExpressionMeasure);

			OLAPDataSet olapDataSet = null;
			try {
				// A period is always checked as a calculated member, never as a set.
				String setValue = buildMDXMemberPhrase(memberValue);
				olapDataSet = executeQuery(setValue);

				if (olapDataSet == null) {
					addRepairElement(timeExpressionMeasure, dataItem, memberValue, dataItem.getID(), FilterType.CUSTOMIZED_ITEM);
				}
			} finally {
				if (olapDataSet != null) {
					releaseOLAPResource(olapDataSet);
				}
			}
		}
	}

	/**
	 * Analyze a MemberFilterExpression of any type for orphans.
	 * 
	 * @param filterItem The filter item that holds the information.
	 * @param memFil The member filter expression to analyze.
	 * @throws MetadataException Problems de serializing portion of the expression.
	 * @throws IQueryServicesException Major problem, when using the OLAP Resource.
	 */
	private void analyseMemberFilterExpression(FilterItem filterItem, MemberFilterExpression memFil)
			throws IQueryServicesException, MetadataException {
		Object whatToCompare = memFil.getWhatToCompare();
		// Only filters that compare against a data item are checked. Other filters never produce
		// an element.
		if (whatToCompare instanceof DataItem) {
			// We do not generate the MDX for the filter... we get the member names back
			List memberNames = memFil.getMemberNames(true);
			Iterator memberIterator = memberNames.iterator();
			while (memberIterator.hasNext()) {
				Object object = memberIterator.next();
				String memberValue = getMemberValueInFilter(filterItem, object);

				String setValue = buildMDXSetPhrase(memberValue);
				OLAPDataSet olapDataSet = null;
				try {
					olapDataSet = executeQuery(setValue);

					if (olapDataSet == null) {
						// Parent filter elements are keyed by the filter item. Every failing
						// member of that filter therefore ends up in one element, which
						// fixFilterExpression applies as a whole.
						addRepairElement(filterItem, filterItem, memberValue, filterItem.getID(), FilterType.PARENT_FILTER);
					}
				} finally {
					if (olapDataSet != null) {
						releaseOLAPResource(olapDataSet);
					}
				}
			}
		}
	}

	/**
	 * Analyze the first/last filter expression for orphans.
	 * 
	 * @param filterItem The filter item that holds the information.
	 * @param timFil The first/last period filter to analyze.
	 * @throws GenerationException Problems generating the MDX expression.
	 * @throws MetadataException Problems de serializing portion of the expression.
	 * @throws IQueryServicesException Major problem, when using the OLAP Resource.
	 */
	private void analyseFirstLastTimeExpression(FilterItem filterItem, TimeFilterFirstLastPeriodsExpression timFil)
			throws GenerationException, MetadataException, IQueryServicesException {
		// Only check the filter is it is not a prompt, if it is a prompt then we assume the user will correct it at runtime
		Object whatToCompare = timFil.getWhatToCompare();
		if (whatToCompare instanceof DataItem) {
			ExpressionInterface level = timFil.getLevel();
			if (!(level instanceof Prompt)) {
				String expression = TimeFirstLastPeriodsFilter.getMDXExpression(timFil, null);

				String setValue = buildMDXSetPhrase(expression);
				// The level must yield non-empty text before the query runs. Otherwise
				// getMemberValueInFilterExpression throws and ends the analysis, whatever the
				// query would have returned.
				String memberValue = getMemberValueInFilterExpression(filterItem, level);
				OLAPDataSet olapDataSet = null;
				try {
					olapDataSet = executeQuery(setValue);

					if (olapDataSet == null) {
						addRepairElement(filterItem, filterItem, memberValue, filterItem.getID(), FilterType.PARENT_FILTER);
					}
				} finally {
					if (olapDataSet != null) {
						releaseOLAPResource(olapDataSet);
					}
				}
			}
		}
	}

	/**
	 * Analyze the parallel period filter expression for orphans.
	 * 
	 * @param filterItem The filter item that holds the information.
	 * @param timFil The filter expression to analyze.
	 * @throws GenerationException Problems generating the MDX expression.
	 * @throws MetadataException Problems de serializing portion of the expression.
	 * @throws IQueryServicesException Major problem, when using the OLAP Resource.
	 */
	private void analyseParellelTimeExpression(FilterItem filterItem, TimeFilterNParallelPeriodsExpression timFil)
			throws GenerationException, MetadataException, IQueryServicesException {
		// Only check the filter is it is not a prompt, if it is a prompt then we assume the user will correct it at runtime
		// check each part of it...
		Object whatToCompare = timFil.getWhatToCompare();
		if (whatToCompare instanceof DataItem) {
			ExpressionInterface date = timFil.getDate();
			ExpressionInterface level = timFil.getLevel();
			// Skipped only when both date and level are prompts. On failure each non-prompt part
			// is added to the element keyed by the filter item.
			boolean ignore = (date instanceof Prompt) && (level instanceof Prompt);

			if (!ignore) {
				// Check if the filter is something reasonable
				String expression = TimeNParallelPeriodsFilter.getMDXExpression(timFil, null);

				String setValue = buildMDXSetPhrase(expression);
				OLAPDataSet olapDataSet = null;
				try {
					olapDataSet = executeQuery(setValue);
					if (olapDataSet == null) {
						if (!(date instanceof Prompt)) {
							String memberValue = getMemberValueInFilterExpression(filterItem, date);
							addRepairElement(filterItem, filterItem, memberValue, filterItem.getID(), FilterType.PARENT_FILTER);
						}
						if (!(level instanceof Prompt)) {
							String memberValue = getMemberValueInFilterExpression(filterItem, level);
							addRepairElement(filterItem, filterItem, memberValue, filterItem.getID(), FilterType.PARENT_FILTER);
						}
					}
				} finally {
					if (olapDataSet != null) {
						releaseOLAPResource(olapDataSet);
					}
				}
			}
		}
	}

	/**
	 * Analyze the period filter expression for orphans.
	 * 
	 * @param filterItem The filter item that holds the information.
	 * @param timFil The filter expression to analyze.
	 * @throws GenerationException Problems generating the MDX expression.
	 * @throws MetadataException Problems de serializing portion of the expression.
	 * @throws IQueryServicesException Major problem, when using the OLAP Resource.
	 */
	private void analysePeriodTimeExpression(FilterItem filterItem, TimeFilterNPeriodsExpression timFil)
			throws GenerationException, MetadataException, IQueryServicesException {
		// Only check the filter is it is not a prompt, if it is a prompt then we assume the user will correct it at runtime
		Object whatToCompare = timFil.getWhatToCompare();
		if (whatToCompare instanceof DataItem) {
			ExpressionInterface date = timFil.getDate();

			if (!(date instanceof Prompt)) {
				String expression = TimeNPeriodsFilter.getMDXExpression(timFil, null);
				String setValue = buildMDXSetPhrase(expression);
				OLAPDataSet olapDataSet = null;
				try {
					olapDataSet = executeQuery(setValue);
					if (olapDataSet == null) {
						String memberValue = getMemberValueInFilterExpression(filterItem, date);
						addRepairElement(filterItem, filterItem, memberValue, filterItem.getID(), FilterType.PARENT_FILTER);
					}
				} finally {
					if (olapDataSet != null) {
						releaseOLAPResource(olapDataSet);
					}
				}
			}
		}
	}

	/**
	 * Analyze the time range filter expression for orphans.
	 * 
	 * @param filterItem The filter item that holds the information.
	 * @param timFil The filter expression to analyze.
	 * @throws GenerationException Problems generating the MDX expression.
	 * @throws MetadataException Problems de serializing portion of the expression.
	 * @throws IQueryServicesException Major problem, when using the OLAP Resource.
	 */
	private void analyseTimeRangeExpression(FilterItem filterItem, TimeRangeFilterExpression timFil)
			throws GenerationException, MetadataException, IQueryServicesException {
		// Only check the filter is it is not a prompt, if it is a prompt then we assume the user will correct it at runtime...
		// check each part of it...
		Object whatToCompare = timFil.getWhatToCompare();
		if (whatToCompare instanceof DataItem) {
			ExpressionInterface endMember = timFil.getEndMember();
			ExpressionInterface startMember = timFil.getStartMember();
			ExpressionInterface level = timFil.getLevelName();
			// Skipped only when start, end and level are all prompts. On failure each non-prompt
			// part is recorded under the filter item.
			boolean ignore = (endMember instanceof Prompt) && (startMember instanceof Prompt) && (level instanceof Prompt);

			if (!ignore) {
				// Check if the filter is something reasonable
				String expression = TimeRangeFilter.getMDXExpression(timFil, null);

				String setValue = buildMDXSetPhrase(expression);
				OLAPDataSet olapDataSet = null;
				try {
					olapDataSet = executeQuery(setValue);

					if (olapDataSet == null) {
						if (!(endMember instanceof Prompt)) {
							String memberValue = getMemberValueInFilterExpression(filterItem, endMember);
							addRepairElement(filterItem, filterItem, memberValue, filterItem.getID(), FilterType.PARENT_FILTER);
						}
						if (!(startMember instanceof Prompt)) {
							String memberValue = getMemberValueInFilterExpression(filterItem, startMember);
							addRepairElement(filterItem, filterItem, memberValue, filterItem.getID(), FilterType.PARENT_FILTER);
						}
						if (!(level instanceof Prompt)) {
							String memberValue = getMemberValueInFilterExpression(filterItem, level);
							addRepairElement(filterItem, filterItem, memberValue, filterItem.getID(), FilterType.PARENT_FILTER);
						}
					}
				} finally {
					if (olapDataSet != null) {
						releaseOLAPResource(olapDataSet);
					}
				}
			}
		}
	}

	/**
	 * Analyze a OLAP Business Model for Orphans.
	 * 
	 * @param model The model that must be analyzed.
	 * @throws IQueryServicesException If the model is not OLAP or the analysis fails.
	 */

	@Override
	public void analyze(BusinessModel model) throws IQueryServicesException {
		// The metadata structure is not OLAP, this is not an OLAP model
		if (!model.getStructure().isOLAP()) {
			// Non-OLAP models are rejected before any field changes, so a failed call leaves the
			// previous analysis and its elements untouched.
			MessageFormatter formatter = IQDataServicesResourceBundle
					.getMessageFormatter("MemberRepairAnalyzerOnlyOLAPNow.txt");
			throw new IQueryServicesException(formatter);
		}

		// We have successfully started the analysis
		_hasBeenAnzlyzed = true;

		// The model is stored first because executeQuery and every new repair element read
		// _toRepairObject. The analysis flag is already set, so repair(model) is allowed even if
		// the analysis fails part way. Elements from earlier analyses are not cleared here; only
		// release() and clearResolvedItems() remove them.
		_toRepairObject = model;

		// Here I am instanciating the cube object from the model

		_cube = OLAPConnectionInfoUtil.getCube(model);

		// _cube must be set before this call. buildMDXSetPhrase and buildMDXMemberPhrase read its
		// cube name for every non-empty query.
		try {
			analyzeOLAP(model);
		} catch (RemoteException e) {
			// Remote and OLAP failures are wrapped so callers only see IQueryServicesException.
			// Elements added before the failure stay in the map.
			throw new IQueryServicesException(e);
		} catch (OLAPException e) {
			throw new IQueryServicesException(e);
		}
	}

	/**
	 * Checks if the model has some corrupted information.
	 * 
	 * @param businessModel Model we want to check.
	 * @throws IQueryServicesException This exception is thrown if we have issues running the queries.
	 * @throws RemoteException Exception may occurs during exectution of query.
	 * @throws OLAPException Exception when running a query in OLAP style.
	 */
	private void analyzeOLAP(BusinessModel businessModel) throws IQueryServicesException, RemoteException, OLAPException {
		// Retrieving all items holding the business expression
		List<BusinessItem> businessObjects = businessModel.getObjects(BusinessModel.GETOBJECTS_DEFAULT_SEARCH_CRITERIA, BusinessItem.class);
		// Only DataItem and FilterItem objects are checked in this loop; other business items are
		// passed over.
		Iterator<BusinessItem> iter = businessObjects.iterator();

		while (iter.hasNext()) {
			Object objInIter = iter.next();
			if (objInIter instanceof DataItem) {
				checkMemberDataItems((DataItem) objInIter);
			} else if (objInIter instanceof FilterItem) {
				checkMemberFilters((FilterItem) objInIter);
			}
		}

		// Checking the steps and the sorts of the data items, then the sort at the report level
		analyzeSteps(businessModel);

		// Order of the passes: data item expressions and filter items first, then data item steps,
		// then data item sorts, then the data selection sort. Each pass keys its elements on a
		// different kind of object: the expression, the filter item, the step, the data item or
		// the model. Because of this, findings from one pass never merge into another pass's
		// element.
		analyzeDataItemSorts(businessModel);
		analyzeSort(businessModel);
	}

	/**
	 * Analyze the sort of the data selection. Let us check if the members used in the sort actually exist. If it does
	 * not then remove it.
	 * 
	 * @param businessModel The businessModel that has been passed to the analyze function.
	 * @throws IQueryServicesException
	 */
	private void analyzeSort(BusinessModel businessModel) throws IQueryServicesException {
		// Only a DataSelection carries row and column sort criteria. Any other model adds no sort
		// element in this pass.
		if (businessModel instanceof DataSelection) {
			DataSelection dataSelection = (DataSelection) businessModel;

			Role[] roles = { Role.ROW, Role.COLUMN };
			for (int i = 0; i < roles.length; i++) {
				Role role = roles[i];
				List sortCriteria = dataSelection.getSortCriteria(role);
				for (int count = 0; count < sortCriteria.size(); count++) {
					Object obj = sortCriteria.get(count);
					// A sort criterion may be a List or a String[] of member strings. Any other
					// entry, and any non-String element inside a list, is skipped.
					if (obj instanceof List) {
						List listObj = (List) obj;
						for (int xx = 0; xx < listObj.size(); xx++) {
							Object objectInList = listObj.get(xx);
							if (objectInList instanceof String) {
								String memberValue = getMemberValue((String) objectInList);

								String query = buildMDXSetPhrase(memberValue);
								OLAPDataSet olapDataSet = null;
								// Execute the query and see if it works
								try {
									olapDataSet = executeQuery(query);

									if (olapDataSet == null) {
										// All report-level sort orphans share the model as key, so
										// they collect in one SORT_ITEM element. repairSort then
										// clears every row and column sort at once.
										addRepairElement(businessModel, businessModel, memberValue, businessModel.getID(),
												FilterType.SORT_ITEM);
									}
								} finally {
									if (olapDataSet != null) {
										releaseOLAPResource(olapDataSet);
									}
								}
							}

						}
					}
					if (obj instanceof String[]) {
						String[] members = (String[]) obj;
						for (int x = 0; x < members.length; x++) {
							Object ob = members[x];
							if (ob instanceof String) {
								String memberValue = getMemberValue((String) ob);

								String query = buildMDXSetPhrase(memberValue);
								OLAPDataSet olapDataSet = null;
								// Execute the query and see if it works
								try {
									olapDataSet = executeQuery(query);

									if (olapDataSet == null) {
										addRepairElement(businessModel, businessModel, memberValue, businessModel.getID(),
												FilterType.SORT_ITEM);
									}
								} finally {
									if (olapDataSet != null) {
										releaseOLAPResource(olapDataSet);
									}
								}
							}

						}
					}
				}
			}
		}
	}

	/**
	 * Analyse the steps for a given model.
	 * 
	 * @param businessModel businessModel on which the data items will be retrieved.
	 * @throws IQueryServicesException something went horribly wrong with the query.
	 */
	protected void analyzeSteps(BusinessModel businessModel) throws IQueryServicesException {
		List<DataItem> dataItems = businessModel.getObjects(BusinessModel.SEARCH_THRU_ALL, DataItem.class);
		Iterator<DataItem> dataItemsIterator = dataItems.iterator();
		while (dataItemsIterator.hasNext()) {
			// Extract the data item from the iterator
			DataItem dataItem = dataItemsIterator.next();
			// Unresolved data items are skipped, as in checkMemberDataItems, so their steps are
			// never queried.
			if (!dataItem.isUnresolved()) {

				Iterator steps = dataItem.getSteps().iterator();
				while (steps.hasNext()) {
					StepInterface step = (StepInterface) steps.next();

					// Member Step
					if (step instanceof DataItemMemberFilter) {
						analyzeMemberStep(dataItem, (DataItemMemberFilter) step);
					}

					// Navigation step
					else if (step instanceof DataItemNavigationFilter) {
						analyseNavigationStep(dataItem, (DataItemNavigationFilter) step);
					}

					// Time Range Filter
					else if (step instanceof DataItemTimeRangeFilter) {
						analyseTimeRangeStep(dataItem, (DataItemTimeRangeFilter) step);
					}
					// More Period before step
					else if (step instanceof DataItemTimeNPeriodsFilter) {
						analysePeriodTimeStep(dataItem, (DataItemTimeNPeriodsFilter) step);
					}
					// Parallel periods before step
					else if (step instanceof DataItemTimeNParallelPeriodsFilter) {
						analyseParellelTimeStep(dataItem, (DataItemTimeNParallelPeriodsFilter) step);
					}
					// First/Last periods
					else if (step instanceof DataItemTimeFirstLastPeriodsFilter) {
						analyseFirstLastTimeStep(dataItem, (DataItemTimeFirstLastPeriodsFilter) step);
					}
				}
			}
		}
	}

	/**
	 * Analyze the sort of the data item. Let us check if the members used in the sort actually exist. If it does not
	 * then remove it
	 * 
	 * @param businessModel businessModel on which the data items will be retrieved.
	 * @throws IQueryServicesException
	 */
	private void analyzeDataItemSorts(BusinessModel businessModel) throws IQueryServicesException {
		List<DataItem> dataItems = businessModel.getObjects(BusinessModel.SEARCH_THRU_ALL, DataItem.class);
		Iterator<DataItem> dataItemsIterator = dataItems.iterator();
		while (dataItemsIterator.hasNext()) {
			// Extract the data item from the iterator
			DataItem dataItem = dataItemsIterator.next();
			// Only String[] sort entries are checked. Every failing name of one data item goes to
			// the element keyed by that data item.
			if (!dataItem.isUnresolved()) {

				Iterator sorts = dataItem.getSortCriteria().iterator();
				while (sorts.hasNext()) {
					Object sortObject = sorts.next();
					if (sortObject instanceof String[]) {
						String[] memberNames = (String[]) sortObject;
						int memberNameCount = memberNames.length;
						for (int i = 0; i < memberNameCount; i++) {
							String memberValue = getMemberValue(dataItem, memberNames[i]);

							String query = buildMDXSetPhrase(memberValue);
							OLAPDataSet olapDataSet = null;
							// Execute the query and see if it works
							try {
								olapDataSet = executeQuery(query);

								if (olapDataSet == null) {
									addRepairElement(dataItem, dataItem, memberValue, dataItem.getID(), FilterType.SORT_ITEM);
								}
							} finally {
								if (olapDataSet != null) {
									releaseOLAPResource(olapDataSet);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 
	 * Builds the query for a set.
	 * 
	 * @param exprText The text defining the set mdx, e.g. [Time].[Year].
	 * @param cubeName The name of the cube necessary to build the query.
	 * @param members This is true if we only know to set of members below the level clicked.
	 * @return Returns the MDX query that can be used.
	 * @throws GenerationException Throws this exception if the cube has not been set yet
	 */
	protected String buildSetQuery(String exprText, String cubeName, boolean members) throws GenerationException {
		// Example: "[Time].[Year]" and cube Sales give " Select {[Time].[Year].MEMBERS} on columns
		// From [Sales]" when members is true, and " Select {[Time].[Year]} on columns From
		// [Sales]" when it is false.
		StringBuilder mdx = new StringBuilder();
		mdx.append(" Select ");
		if (members)
			mdx.append("{" + exprText + ".MEMBERS}");
		else {
			mdx.append("{" + exprText + "}");
		}
		mdx.append(" on columns From ").append("[" + cubeName + "]");

		return mdx.toString();
	}

	/**
	 * Check a member dataItem for an OLAP Member attribute.
	 * 
	 * @param dataItem with the attribute that has to be checked for type of OLAPMember
	 */
	protected void checkMemberDataItems(DataItem dataItem) throws GenerationException, MetadataException,
			IQueryServicesException {
		// Unresolved data items are skipped. Only OLAPResourceAwareStringExpression and
		// TimeExpressionMeasure expressions are checked.
		if (!dataItem.isUnresolved()) {
			ExpressionInterface expression = dataItem.getExpression();
			if (expression instanceof OLAPResourceAwareStringExpression) {
				analyseCustomizedDataItem(dataItem, (OLAPResourceAwareStringExpression) expression);
			} else if (expression instanceof TimeExpressionMeasure) {
				analyseTimeMeasure(dataItem, (TimeExpressionMeasure) expression);
			}
		}
	}

	/**
	 * Check a member OLAP filter for member expressions Possible member expressions.
	 * 
	 * @param filterItem filter item, for which the information has to be retrieved.
	 */
	protected void checkMemberFilters(FilterItem filterItem) throws IQueryServicesException {
		// Unresolved filter items are skipped. Only the member and time filter expression types
		// below are checked, and the first matching branch wins.
		if (!filterItem.isUnresolved()) {
			ExpressionInterface exp = filterItem.getExpression();
			if (exp instanceof MemberFilterExpression) {
				analyseMemberFilterExpression(filterItem, (MemberFilterExpression) exp);
			} else if (exp instanceof TimeRangeFilterExpression) {
				analyseTimeRangeExpression(filterItem, (TimeRangeFilterExpression) exp);
			} else if (exp instanceof TimeFilterNParallelPeriodsExpression) {
				analyseParellelTimeExpression(filterItem, (TimeFilterNParallelPeriodsExpression) exp);
			} else if (exp instanceof TimeFilterNPeriodsExpression) {
				analysePeriodTimeExpression(filterItem, (TimeFilterNPeriodsExpression) exp);
			} else if (exp instanceof TimeFilterFirstLastPeriodsExpression) {
				analyseFirstLastTimeExpression(filterItem, (TimeFilterFirstLastPeriodsExpression) exp);
			}
		}
	}

	/**
	 * This function clear all the repair elements that are done.
	 */
	protected void clearResolvedItems() {
		Iterator itKeys = _orphanedElementKeys.keySet().iterator();
		while (itKeys.hasNext()) {
			Object key = itKeys.next();
			Object value = _orphanedElementKeys.get(key);
			if (value instanceof OLAPMemberRepairElement) {
				OLAPMemberRepairElement repairElement = (OLAPMemberRepairElement) value;
				if (repairElement.isResolved()) {
					repairElement.dispose();
					// Removal goes through the iterator so the key set can shrink during the loop.
					// The element is disposed first because it is unreachable from the map
					// afterwards.
					itKeys.remove();
				}
			}
		}
	}

	/**
	 * Given a OLAP Data Set, this function returns a list of tuple elements, one for the first element of each tuple.
	 * 
	 * @param olapDS OLAP Resultset, which will be taken from this object.
	 * @return The list of tuple elements.
	 * @throws IQueryServicesException
	 */
	protected List createTupleReturnList(OLAPDataSet olapDS) throws IQueryServicesException {
		List returnList = new ArrayList();
		// A null data set gives an empty list, never null.
		if (olapDS != null) {
			try {
				ResultSetMetadataInterface rs = olapDS.getResultSetMetadata();
				TupleInterface[] tuples = rs.getTuples(0, 0, -1);
				for (int i = 0; i < tuples.length; i++) {
					// Only element 0 of each tuple is copied. A tuple without elements would fail
					// at index 0.
					TupleElementInterface[] tupleElement = tuples[i].getElements(0, 1);
					// Values are copied into new embedded TupleElement objects, so the list holds
					// none of the data set's own tuple elements.
					TupleElement emTupleElement = new TupleElement();
					emTupleElement.setChildCount(tupleElement[0].getChildCount());
					emTupleElement.setContinued(tupleElement[0].isContinued());
					emTupleElement.setDrilledDown(tupleElement[0].isDrilledDown());
					emTupleElement.setLabel(tupleElement[0].getLabel());
					emTupleElement.setLevelDepth(tupleElement[0].getLevelDepth());
					emTupleElement.setMaximumCoordinate(tupleElement[0].getMaximumCoordinate());
					emTupleElement.setMinimumCoordinate(tupleElement[0].getMinimumCoordinate());
					emTupleElement.setName(tupleElement[0].getName());
					emTupleElement.setProperties(tupleElement[0].getProperties());
					emTupleElement.setUniqueLevelName(tupleElement[0].getUniqueLevelName());
					returnList.add(emTupleElement);
				}
			} catch (OLAPException oe) {
				throw new IQueryServicesException(oe);
			}
		}
		return returnList;

	}

	/**
	 * Execute the query for the set execute the query on the Olap Data Set.
	 * 
	 * @return OLAPDataSet model is an object that keeps OLAP data as well as metadata of this data, or null if the
	 *         query failed.
	 * @throws IQueryServicesException
	 */
	protected OLAPDataSet executeQuery(String query) throws IQueryServicesException {
		OLAPDataSet olapDataSet = null;

		// A null return is the only orphan signal the analyse methods use. Every
		// IQueryServicesException from the connection is caught here, so a query that fails for
		// any reason is recorded as an orphan, not only one naming a missing member. Exceptions of
		// other types propagate to the caller.
		try {
			olapDataSet = OLAPConnectionInfoUtil.executeQuery(_toRepairObject, query);
		} catch (IQueryServicesException e) {
			// Only failures caused by an OLAPException are logged, and only at debug level.
			// Failures with any other cause are dropped without a trace.
			Throwable t = e.getCause();
			// A failing query means an orphan: the failure is only logged and null is returned
			if (t instanceof OLAPException) {
				if (_logger.isDebugEnabled()) {
					_logger.debug("Query generated from the check of the member string " + query + " "
							+ t.getLocalizedMessage(), t);
				}
			}
		}
		return olapDataSet;

	}

	/**
	 * Fixing the filter expressions.
	 * 
	 * @param expressionDateLevel The date or level expression that has to be fixed.
	 * @param repairElement The element we are trying to repair.
	 * @param timeFilter the object to be fixed.
	 * @return The new expression, or null if the value was removed or is not resolved.
	 * @throws IQueryServicesException
	 */
	protected Object fixDateOrLevelExpression(ExpressionInterface expressionDateLevel,
			OLAPMemberRepairElement repairElement, Object timeFilter) throws IQueryServicesException {
		Object returnObject = null;

		// Returns null unless the expression is a constant or string whose text is resolved to
		// something other than "##REMOVE#"; any other kind of expression throws. The caller passes
		// that result straight to the filter setter.
		if (expressionDateLevel instanceof ConstantExpression) {
			String date = ((ConstantExpression) expressionDateLevel).getValue();

			if (repairElement.isMemberValueResolved(date)) {
				Object newValue = repairElement.getResolvedValue(date);
				// "##REMOVE#" is the resolved value that marks a part for removal. Any other value
				// is the replacement text and must be a String for the cast below.
				// getResolvedValue must not return null here, because equals is called on its
				// result.
				if (!newValue.equals("##REMOVE#")) {
					// A new expression is built, so the old expression object is left unchanged.
					ConstantExpression dateExpression = new ConstantExpression();
					dateExpression.setValue((String) newValue);
					returnObject = dateExpression;
				}
			}
		} else if (expressionDateLevel instanceof StringExpression) {
			String date = ((StringExpression) expressionDateLevel).getText();

			if (repairElement.isMemberValueResolved(date)) {
				Object newValue = repairElement.getResolvedValue(date);
				if (!newValue.equals("##REMOVE#")) {
					StringExpression dateExpression = new StringExpression();
					dateExpression.setText((String) newValue);
					returnObject = dateExpression;
				}
			}
		} else {
			// We cannot modify any other date expression type since we have
			// no direct access to it.
			throw new IQueryServicesException("Date expression is not a string or constant. "
					+ expressionDateLevel.getClass().getSimpleName());
		}
		return returnObject;

	}

	/**
	 * Fixing the date or level part of a step.
	 * 
	 * @param expressionDateLevel The date or level expression that has to be fixed.
	 * @param repairElement The element we are trying to repair.
	 * @return The new expression, or null if the value was removed or is not resolved.
	 * @throws MetadataException
	 */
	private Object fixDateOrLevelPartOfStep(ExpressionInterface expressionDateLevel, OLAPMemberRepairElement repairElement)
			throws MetadataException {
		Object returnObject = null;

		// Same rules as fixDateOrLevelExpression. Expressions that are neither constant nor string
		// are logged and yield null.
		if (expressionDateLevel instanceof ConstantExpression) {
			String date = ((ConstantExpression) expressionDateLevel).getValue();

			if (repairElement.isMemberValueResolved(date)) {
				Object newValue = repairElement.getResolvedValue(date);
				if (!newValue.equals("##REMOVE#")) {
					ConstantExpression dateExpression = new ConstantExpression();
					dateExpression.setValue((String) newValue);
					returnObject = dateExpression;
				}
			}
		} else if (expressionDateLevel instanceof StringExpression) {
			String date = ((StringExpression) expressionDateLevel).getText();
			if (repairElement.isMemberValueResolved(date)) {
				Object newValue = repairElement.getResolvedValue(date);
				if (!newValue.equals("##REMOVE#")) {
					StringExpression dateExpression = new StringExpression();
					dateExpression.setText((String) newValue);
					returnObject = dateExpression;
				}
			}
		} else {
			// We cannot modify any other date expression type since we have
			// no direct access to it.
			if (_logger.isEnabled(Level.ERROR)) {
				_logger.error("Expression can not be fixed: " + repairElement.getType().toString()
						+ expressionDateLevel.toString());
			}
		}
		return returnObject;

	}

	/**
	 * Fixing the filter expressions.
	 * 
	 * @param filterExpression The expression for which the repair is necessary
	 * @param repairElement The element that needs to be repaired...
	 * @return Returns true when the filter expression needs to be erased
	 * @throws IQueryServicesException
	 */
	protected boolean fixFilterExpression(ExpressionInterface filterExpression, OLAPMemberRepairElement repairElement)
			throws IQueryServicesException {
		boolean returnValue = false;
		// Returns true only when the filter has to be deleted. That happens when a member filter
		// has no members left, or when a time filter setter rejects a new part.
		if (filterExpression instanceof MemberFilterExpression) {
			MemberFilterExpression memberFilter = (MemberFilterExpression) filterExpression;
			List memberList = memberFilter.getMemberNames();
			List newMemberList = new ArrayList();
			Iterator itMembers = memberList.iterator();
			while (itMembers.hasNext()) {
				Object oldValue = itMembers.next();

				// Take either string or string expression to consideration
				String valueOld = null;
				if (oldValue instanceof String) {
					valueOld = (String) oldValue;
				} else if (oldValue instanceof StringExpression) {
					valueOld = ((StringExpression) oldValue).getText();
				} else if (oldValue instanceof ConstantExpression) {
					valueOld = ((ConstantExpression) oldValue).getValue();
				} else {
					valueOld = oldValue.toString();
				}

				if (oldValue != null) {
					// Check first if it is orphaned.
					if (!repairElement.isMemberOrphaned(valueOld)) {
						newMemberList.add(oldValue);
					} // Put the resolved value instead of the old one
					else if (repairElement.isMemberValueResolved(valueOld)) {
						Object newValue = repairElement.getResolvedValue(oldValue);
						// A removed value is not put in the new list
						if (!newValue.equals("##REMOVE#")) {
							if (newValue instanceof String) {
								// A String replacement is wrapped in a StringExpression with
								// expression type 3. Non-String replacements are added as they
								// are.
								StringExpression memberExpression = new StringExpression();
								memberExpression.setText((String) newValue);
								memberExpression.setExpressionType(3);
								newValue = memberExpression;
							}
							newMemberList.add(newValue);
						}
					}
				}
			}

			// If there isn't anything in the member list... we have to delete this filter
			if (newMemberList.isEmpty()) {
				// None of the member remains
				returnValue = true;
			} else {
				// The filter is only rewritten when members remain. With an empty result the old
				// list stays, and the caller deletes the filter.
				memberFilter.setMemberNames(newMemberList);
			}
		}

		// Fix Time Range
		else if (filterExpression instanceof TimeRangeFilterExpression) {
			TimeRangeFilterExpression timeFilter = (TimeRangeFilterExpression) filterExpression;

			ExpressionInterface oldStartDate = timeFilter.getStartMember();
			ExpressionInterface oldEndDate = timeFilter.getEndMember();
			ExpressionInterface oldLevel = timeFilter.getLevelName();
			// Parts are fixed in turn. If a setter throws, parts already set keep their new value,
			// and the filter is still reported for deletion.
			try {
				// Fixing each part separately.
				timeFilter.setStartMember((ExpressionInterface) fixDateOrLevelExpression(oldStartDate, repairElement,
						timeFilter));
				timeFilter.setEndMember((ExpressionInterface) fixDateOrLevelExpression(oldEndDate, repairElement, timeFilter));
				timeFilter.setLevelName((ExpressionInterface) fixDateOrLevelExpression(oldLevel, repairElement, timeFilter));

			} catch (IllegalArgumentException | IQueryServicesIllegalArgumentException e) {
				// The expression could not be set, so the filter has to be removed
				returnValue = true;
			}
		}

		// Fix Parallel
		else if (filterExpression instanceof TimeFilterNParallelPeriodsExpression) {
			TimeFilterNParallelPeriodsExpression timeFilter = (TimeFilterNParallelPeriodsExpression) filterExpression;
			ExpressionInterface oldDate = timeFilter.getDate();
			ExpressionInterface oldLevel = timeFilter.getLevel();
			try {
				// Fixing each part separately.
				timeFilter.setDate((ExpressionInterface) fixDateOrLevelExpression(oldDate, repairElement, timeFilter));
				timeFilter.setLevel((ExpressionInterface) fixDateOrLevelExpression(oldLevel, repairElement, timeFilter));

			} catch (IllegalArgumentException | IQueryServicesIllegalArgumentException e) {
				// The expression could not be set, so the filter has to be removed
				if (_logger.isEnabled(Level.ERROR)) {
					_logger.error(e.getLocalizedMessage());
				}
				returnValue = true;
			}
		}

		// Fix Period
		else if (filterExpression instanceof TimeFilterNPeriodsExpression) {
			TimeFilterNPeriodsExpression timeFilter = (TimeFilterNPeriodsExpression) filterExpression;
			ExpressionInterface oldDate = timeFilter.getDate();
			try {
				// Fixing the time expression
				timeFilter.setDate((ExpressionInterface) fixDateOrLevelExpression(oldDate, repairElement, timeFilter));
			} catch (IllegalArgumentException | IQueryServicesIllegalArgumentException e) {
				// The expression could not be set, so the filter has to be removed
				if (_logger.isEnabled(Level.ERROR)) {
					_logger.error(e.getLocalizedMessage());
				}
				returnValue = true;

			}
		}

		// Fix First/Last
		else if (filterExpression instanceof TimeFilterFirstLastPeriodsExpression) {
			TimeFilterFirstLastPeriodsExpression timeFilter = (TimeFilterFirstLastPeriodsExpression) filterExpression;
			ExpressionInterface oldLevel = timeFilter.getLevel();
			try {
				// Fixing the time expression
				timeFilter.setLevel((ExpressionInterface) fixDateOrLevelExpression(oldLevel, repairElement, timeFilter));
			} catch (IllegalArgumentException | IQueryServicesIllegalArgumentException e) {
				// The expression could not be set, so the filter has to be removed
				if (_logger.isEnabled(Level.ERROR)) {
					_logger.error(e.getLocalizedMessage());
				}
				returnValue = true;
			}
		}

		else {
			// Unknown expression types are logged and reported as not needing deletion.
			if (_logger.isEnabled(Level.ERROR)) {
				_logger.error("Filter expression does not match criteria " + filterExpression.toString());
			}
		}
		return returnValue;
	}

	/**
	 * We build the mdx string to check for the orphaned parts.
	 * 
	 * @param memberNamesString members to be included in the calculated member
	 * @throws MetadataException
	 */
	protected String buildMDXMemberPhrase(String memberNamesString) throws MetadataException {
		String mdxMember = "";

		// Null or empty input returns an empty string, not null. Example: "[Measures].[Sales]*2"
		// with cube Sales gives "With Member [Measure].[BIQTempMem] as '[Measures].[Sales]*2'
		// Select {[Measure].[BIQTempMem]} on columns From [Sales]".
		if (memberNamesString != null && memberNamesString.length() > 0) {
			String cubeName = _cube.getCubeName();
			StringBuilder mdxExpression = new StringBuilder(100000);
			// The temporary member name is fixed, so each query defines exactly one calculated
			// member.
			String memberName = "[Measure].[BIQTempMem]";
			mdxExpression.append("Member ").append(memberName).append(" as '").append(memberNamesString).append("' ");

			StringBuilder mdx = new StringBuilder(1000);
			mdx.append("With ").append(mdxExpression.toString()).append(" Select ").append("{" + memberName + "}")
					.append(" on columns From ").append("[" + cubeName + "]");

			mdxMember = mdx.toString();

			if (null == mdxMember || mdxMember.length() == 0) {
				mdxMember = null;
			}
		}
		return mdxMember;
	}

	/**
	 * We build the mdx string to check for the orphaned parts.
	 * 
	 * @param memberNamesString members to be included in the set
	 * @throws MetadataException
	 */
	protected String buildMDXSetPhrase(String memberNamesString) throws MetadataException {
		String mdxSet = "";

		// Null or empty input returns an empty string, not null. Otherwise the text is wrapped in
		// braces, so "[Time].[2004]" is passed on as the set "{[Time].[2004]}".
		if (memberNamesString != null && memberNamesString.length() > 0) {
			String cubeName = _cube.getCubeName();
			mdxSet = MDXGenerationUtil.buildSetQuery("{" + memberNamesString + "}", cubeName);

			if (null == mdxSet || mdxSet.length() == 0) {
				mdxSet = null;
			}
		}

		return mdxSet;

	}

	/**
	 * Return the mdx string for the given member.
	 * 
	 * @param member the member that we want as a unique name.
	 * @throws IQueryServicesException
	 */
	protected String buildMDXStringFromMemberString(Object member) throws IQueryServicesException {
		String returnvalue = null;
		// ExpressionInterface is tested before the other types. An OlapServerMember yields its
		// unique name, not its label. Any other non-null object falls back to toString, and a null
		// member fails at that call.
		if (member instanceof ExpressionInterface) {
			returnvalue = MDXGenerationUtil.getExpressionValue((ExpressionInterface) member);
		} else if (member instanceof OlapServerMember) {
			OlapServerMember olapmember = (OlapServerMember) member;
			// I need the MDX Query string, not what is in the tree...
			returnvalue = olapmember.getMemberUniqueName();
		} else if (member instanceof String) {
			returnvalue = (String) member;
		} else {
			returnvalue = member.toString();
			// we may not want to do this but we need to generate something.
		}

		return returnvalue;
	}

	/**
	 * Get the member of the expression we are trying to build.
	 * 
	 * @param dataItem The data item holding the navigation step.
	 * @param navFil The navigation filter to analyze.
	 * @throws GenerationException Problems generating the MDX expression.
	 * @throws IQueryServicesException Problem when trying to generate and entailing exception when member are invalid.
	 */
	private String getMemberValueInNavigationStep(DataItem dataItem, DataItemNavigationFilter navFil)
			throws GenerationException, IQueryServicesException {
		// The navigation expression is built on top of the data item's own on-the-fly MDX.
		String current = MDXGenerationUtil.buildMDXOnFlyExpression(dataItem);

		String memberValue = NavigationFilter.getMDXExpression(current, navFil);
		// An empty expression ends the whole analysis with the MemberFilterEmptyOrNull message. It
		// is not recorded as an orphan.
		if (memberValue == null || memberValue.length() == 0) {
			MessageFormatter formatter = IQDataServicesResourceBundle
					.getMessageFormatter("MemberRepairAnalyzerMemberFilterEmptyOrNull.txt");

			String navName = navFil.getNavigationName();
			if (_logger.isEnabled(Level.ERROR)) {
				_logger.error("DataItem " + dataItem.getIdentityString() + ", Navigation " + navFil.getIdentityString()
						+ ", navName=" + navName + ": " + formatter.toString());
			}
			throw new IQueryServicesException(formatter);
		}

		return memberValue;
	}

	/**
	 * Get the member of the object we are trying to build.
	 * 
	 * @param object The object to get the MDX string from.
	 * @throws IQueryServicesException Problem when trying to generate and entailing exception when member are invalid.
	 */
	private String getMemberValue(String object) throws IQueryServicesException {
		String memberValue = buildMDXStringFromMemberString(object);
		if (memberValue == null || memberValue.length() == 0) {
			MessageFormatter formatter = IQDataServicesResourceBundle
					.getMessageFormatter("MemberRepairAnalyzerMemberFilterEmptyOrNull.txt");
			if (_logger.isEnabled(Level.ERROR)) {
				_logger.error("Object=" + (object == null ? "" : "(" + object.getClass().getSimpleName() + ")") + object
						+ ": " + formatter.toString());
			}

			throw new IQueryServicesException(formatter);
		}
		return memberValue;
	}

	/**
	 * Get the member of the object we are trying to build.
	 * 
	 * @param dataItem The data item being analyzed.
	 * @param object The object to get the MDX string from.
	 * @throws IQueryServicesException Problem when trying to generate and entailing exception when member are invalid.
	 */
	private String getMemberValue(DataItem dataItem, Object object) throws IQueryServicesException {
		String memberValue = buildMDXStringFromMemberString(object);
		if (memberValue == null || memberValue.length() == 0) {
			MessageFormatter formatter = IQDataServicesResourceBundle
					.getMessageFormatter("MemberRepairAnalyzerMemberFilterEmptyOrNull.txt");
			if (_logger.isEnabled(Level.ERROR)) {
				_logger.error("DataItem " + dataItem.getLabel() + ", object="
						+ (object == null ? "" : "(" + object.getClass().getSimpleName() + ")") + object + ": "
						+ formatter.toString());
			}

			throw new IQueryServicesException(formatter);
		}
		return memberValue;
	}

	/**
	 * Trying to get MDX Expression from the customized data item.
	 * 
	 * @param dataItem The data item being analyzed.
	 * @param expr The customized expression of the data item.
	 * @throws GenerationException Problems generating the MDX expression.
	 * @throws IQueryServicesException Problem when trying to generate and entailing exception when member are invalid.
	 */
	private String getMemberValueInCustomizedDataItem(DataItem dataItem, OLAPResourceAwareStringExpression expr)
			throws GenerationException, IQueryServicesException {

		String memberValue = MDXGenerationUtil.buildMDXOnFlyExpression(dataItem);

		if (memberValue == null || memberValue.length() == 0) {
			MessageFormatter formatter = IQDataServicesResourceBundle
					.getMessageFormatter("MemberRepairAnalyzerMemberFilterEmptyOrNull.txt");
			if (_logger.isEnabled(Level.ERROR)) {
				_logger.error("DataItem " + dataItem.getLabel() + ", expr="
						+ (expr == null ? "" : "(" + expr.getClass().getSimpleName() + ")") + expr + ": "
						+ formatter.toString());
			}

			throw new IQueryServicesException(formatter);
		}
		return memberValue;
	}

	/**
	 * Trying to get the period from the time measure expression.
	 * 
	 * @param dataItem the dataItem for which we have to get the initial expression
	 * @param expr The time measure to get the value from.
	 * @throws IQueryServicesException Problem when trying to generate and entailing exception when member are invalid.
	 */
	private String getMemberValueInTimeMeasureExpression(DataItem dataItem, TimeExpressionMeasure expr)
			throws IQueryServicesException {
		// The caller has already checked that the period is not null.
		String memberValue = expr.getPeriod();
		if (memberValue.length() == 0 || memberValue.length() == 0) {
			MessageFormatter formatter = IQDataServicesResourceBundle
					.getMessageFormatter("MemberRepairAnalyzerMemberFilterEmptyOrNull.txt");
			if (_logger.isEnabled(Level.ERROR)) {
				_logger.error("DataItem " + dataItem.getIdentityString() + ", expr="
						+ (expr == null ? "" : "(" + expr.getClass().getSimpleName() + ")") + expr + ": "
						+ formatter.toString());
			}

			throw new IQueryServicesException(formatter);
		}
		return memberValue;
	}

	/**
	 * Get the member of the expression we are trying to build.
	 * 
	 * @param filterItem The filter that is being analyzed.
	 * @param expr The expression to get the MDX string from.
	 * @throws GenerationException Problems generating the MDX expression.
	 * @throws IQueryServicesException Problem when trying to generate and entailing exception when member are invalid.
	 */
	private String getMemberValueInFilterExpression(FilterItem filterItem, ExpressionInterface expr)
			throws GenerationException, IQueryServicesException {
		String memberValue = MDXGenerationUtil.getExpressionValue(expr);
		if (memberValue == null || memberValue.length() == 0) {
			MessageFormatter formatter = IQDataServicesResourceBundle
					.getMessageFormatter("MemberRepairAnalyzerMemberFilterEmptyOrNull.txt");
			if (_logger.isEnabled(Level.ERROR)) {
				_logger.error("Filter " + filterItem.getLabel() + ", expr="
						+ (expr == null ? "" : "(" + expr.getClass().getSimpleName() + ")") + expr + ": "
						+ formatter.toString());
			}

			throw new IQueryServicesException(formatter);
		}
		return memberValue;
	}

	/**
	 * Get the member of the expression we are trying to build.
	 * 
	 * @param filterItem The filter that is being analyzed.
	 * @param object The object to get the MDX string from.
	 * @throws IQueryServicesException Problem when trying to generate and entailing exception when member are invalid.
	 */
	private String getMemberValueInFilter(FilterItem filterItem, Object object) throws IQueryServicesException {
		String memberValue = buildMDXStringFromMemberString(object);
		if (memberValue == null || memberValue.length() == 0) {
			MessageFormatter formatter = IQDataServicesResourceBundle
					.getMessageFormatter("MemberRepairAnalyzerMemberFilterEmptyOrNull.txt");
			if (_logger.isEnabled(Level.ERROR)) {
				_logger.error("Filter " + filterItem.getLabel() + ", object="
						+ (object == null ? "" : "(" + object.getClass().getSimpleName() + ")") + object + ": "
						+ formatter.toString());
			}

			throw new IQueryServicesException(formatter);
		}
		return memberValue;
	}

	/**
	 * Get the member of the expression we are trying to build.
	 * 
	 * @param step The step we are trying to work on.
	 * @param expr The expression to get the MDX string from.
	 * @throws GenerationException Problems generating the MDX expression.
	 * @throws IQueryServicesException Problem when trying to generate and entailing exception when member are invalid.
	 */
	private String getMemberValueInStep(StepInterface step, ExpressionInterface expr) throws GenerationException,
			IQueryServicesException {
		String expressionValue = MDXGenerationUtil.getExpressionValue(expr);
		if (expressionValue == null || expressionValue.length() == 0) {
			MessageFormatter formatter = IQDataServicesResourceBundle
					.getMessageFormatter("MemberRepairAnalyzerMemberFilterEmptyOrNull.txt");
			if (_logger.isEnabled(Level.ERROR)) {
				_logger.error("Step " + step.toString() + ", expr="
						+ (expr == null ? "" : "(" + expr.getClass().getSimpleName() + ")") + expr + ": "
						+ formatter.toString());
			}

			throw new IQueryServicesException(formatter);
		}
		return expressionValue;
	}

	@Override
	public List getOrphans() {
		// Returns a new list on each call. Its order follows the IdentityHashMap, which guarantees
		// no ordering, not the order in which orphans were found.
		return ListUtils.newList(_orphanedElementKeys.values());
	}

	/**
	 * Given an OLAP Data Set, this function returns all the tuples of its result set metadata.
	 * 
	 * @param olapDataSet model is an object that keeps OLAP data as well as metadata of this data.
	 * @param mdx used to produce this olapDataSet. It's used only in exception case to figure what going wrong
	 * @return The tuples of the result set.
	 * @throws IQueryServicesException
	 */
	protected TupleInterface[] getUniqueNameOfLastValidMember(OLAPDataSet olapDataSet, String mdx)
			throws IQueryServicesException {
		TupleInterface[] tuples = null;
		try {
			ResultSetMetadataInterface resultSetMeta = olapDataSet.getResultSetMetadata();
			// A data set without result metadata is treated as an error, not as an empty result.
			if (resultSetMeta == null) {
				MessageFormatter formatter = IQDataServicesResourceBundle
						.getMessageFormatter("MDXGenerationUtilNoOLAPDataSet.txt");
				throw new IQueryServicesException(formatter);
			}
			tuples = resultSetMeta.getTuples(0, 0, -1);

		} catch (OLAPException oe) {
			// The MDX is logged at error level before rethrowing so the failing query can be
			// traced.
			_logger.error(mdx);
			throw new IQueryServicesException(oe);
		} catch (MetadataException oe) {
			_logger.error(mdx);
			throw new IQueryServicesException(oe);
		}

		return tuples;
	}

	/**
	 * Will return true when there are some orphans in the list of created repair elements.
	 * 
	 * @return true if there any orphans.
	 */
	public boolean hasOrphans() {
		boolean returnValue = false;
		// True while any element is in the map, resolved or not. isRepairNeeded counts only
		// unresolved elements.
		if (!_orphanedElementKeys.values().isEmpty()) {
			returnValue = true;
		}

		return returnValue;
	}

	/**
	 * Is Batch Mode ON.
	 * 
	 * @return Returns a boolean with either true or false.
	 */
	public boolean isBatchModeOn() {
		return _batchOn;
	}

	/**
	 * It is repair file type map? We do not want to generate MDX Queries for the children members of attribute filters,
	 * at least now...
	 * 
	 * @return true, if the repair is requested for a IMap.
	 */
	protected boolean isRepairFileTypeMap() {
		return _isRepairForMap;
	}

	/**
	 * Tells if the repair is needed.
	 * 
	 * @return Returns true if some repair element is not resolved yet.
	 */
	public boolean isRepairNeeded() {
		boolean returnValue = false;
		Iterator iter = _orphanedElementKeys.values().iterator();
		// The loop does not stop at the first unresolved element, so every value of the wrong type
		// is logged.
		while (iter.hasNext()) {
			Object obj = iter.next();
			if (obj instanceof OLAPMemberRepairElement) {
				OLAPMemberRepairElement filRepair = (OLAPMemberRepairElement) obj;
				if (!filRepair.isResolved()) {
					returnValue = true;
				}
			} else {
				if (_logger.isEnabled(Level.ERROR)) {
					_logger.error("The orphaned element key is the wrong type. " + obj.getClass().getSimpleName());
				}
			}
		}
		return returnValue;
	}

	/**
	 * Construct a new list of members. If the member is resolved replace it with the appropriate member or remove it..
	 * If no member remains, the step is removed from the data item.
	 * 
	 * @param memberFilter The member filter that needs to be fixed.
	 * @param repairElement The element holding the repair instructions.
	 * @param dataItem The dataItem that holds the step.
	 * @throws MetadataException
	 */
	private void memberFilterRepair(DataItemMemberFilter memberFilter, OLAPMemberRepairElement repairElement, DataItem dataItem)
			throws MetadataException {
		List memberList = memberFilter.getMemberNames();
		List newMemberList = new ArrayList();
		Iterator itMembers = memberList.iterator();
		while (itMembers.hasNext()) {
			Object oldValue = itMembers.next();

			// Take either string or string expression to consideration
			String valueOld = null;
			if (oldValue instanceof String) {
				valueOld = (String) oldValue;
			} else if (oldValue instanceof StringExpression) {
				valueOld = ((StringExpression) oldValue).getText();
			} else if (oldValue instanceof ConstantExpression) {
				valueOld = ((ConstantExpression) oldValue).getValue();
			} else {
				valueOld = oldValue.toString();
			}

			// As in fixFilterExpression, members that are kept retain their original object, not
			// their text form.
			if (!repairElement.isMemberOrphaned(valueOld)) {
				// This member in the old list is NOT orphaned... leave it there
				newMemberList.add(oldValue);
			} else {
				// Put the resolved value instead of the old one
				if (repairElement.isMemberValueResolved(valueOld)) {
					// This member in the old list IS orphaned.. we are repairing it
					Object newValue = repairElement.getResolvedValue(oldValue);
					// A removed value is not put in the new list
					if (!newValue.equals("##REMOVE#")) {
						if (newValue instanceof String) {
							StringExpression memberExpression = new StringExpression();
							memberExpression.setText((String) newValue);
							memberExpression.setExpressionType(3);
							newValue = memberExpression;
						}
						newMemberList.add(newValue);
					}
				}
			}
		}

		// If there isn't anything in the member list... we have to delete this step
		memberFilter.setMemberNames(newMemberList);
		// A member step left with no members is removed from the data item. The list is written
		// back with setSteps so the data item sees the change.
		if (memberFilter.getMemberNames().isEmpty()) {
			List dataItemSteps = dataItem.getSteps();
			if (dataItemSteps.contains(memberFilter)) {
				dataItemSteps.remove(memberFilter);
				dataItem.setSteps(dataItemSteps);
			}
		}
	}

	/**
	 * Fix the repair.. for a navigation filter.
	 * 
	 * @param navFilter The DataItem Navigation Filter to repair.
	 * @param repairElement The element to repair.
	 * @param dataItem The dataItem that holds the step...
	 * @throws MetadataException
	 */
	private void navigationFilterRepair(DataItemNavigationFilter navFilter, OLAPMemberRepairElement repairElement,
			DataItem dataItem) throws MetadataException {
		// Currently this assumes the navigation name is just the member value... i.e. navigation filter
		if (navFilter.getNavigationFilterType() == 8 || navFilter.getNavigationFilterType() == 4) {
			String oldNavName = navFilter.getNavigationName();

			// An unresolved name is left untouched. A "##REMOVE#" value clears the member name.
			if (repairElement.isMemberValueResolved(oldNavName)) {
				Object newValue = repairElement.getResolvedValue(oldNavName);
				if (!newValue.equals("##REMOVE#")) {
					navFilter.setNavigationMemberName(newValue.toString());
				} else {
					// The navigation should then remove the name
					navFilter.setNavigationMemberName(null);
				}
			}

			// If the navigation is null, remove the step from the data item.
			if (navFilter.getNavigationName() == null) {
				// The step is removed whenever it has no navigation name, whether or not the name
				// was changed above.
				List dataItemSteps = dataItem.getSteps();
				if (dataItemSteps.contains(navFilter)) {
					dataItemSteps.remove(navFilter);
					dataItem.setSteps(dataItemSteps);
				}
			}
		}
	}

	@Override
	public void release() {
		// Values are copied to a list first so the map is not iterated while elements are
		// disposed. The map is cleared afterwards, so getOrphans returns an empty list after a
		// release.
		List releaseList = new ArrayList();
		Collection col = _orphanedElementKeys.values();
		releaseList.addAll(col);
		Iterator iter = releaseList.iterator();
		while (iter.hasNext()) {
			OLAPMemberRepairElement memberElement = (OLAPMemberRepairElement) iter.next();
			memberElement.dispose();
		}

		_orphanedElementKeys.clear();

	}

	/**
	 * At the end of the search for orphans, close the OLAPDataSet so it can be recycled, and clear the metadata cache
	 * of its connection.
	 * 
	 * @param olapDataSet model is an object that keeps OLAP data as well as metadata of this data.
	 * @throws IQueryServicesException
	 */
	protected void releaseOLAPResource(OLAPDataSet olapDataSet) throws IQueryServicesException {
		try {
			// The data set is closed before the metadata cache of its connection is cleared. An
			// OLAP failure here is rethrown wrapped, which ends the analysis that called it.
			olapDataSet.close();
			Object connection = olapDataSet.getConnection();
			Metadata.clearCache(connection, 2);
		} catch (OLAPException e) {
			throw new IQueryServicesException(e);
		}
	}

	@Override
	public void repair() throws IQueryServicesException {
		// Only information maps are repaired. For any other model the elements stay in the map and
		// only an error is logged.
		if (_toRepairObject instanceof InformationMap) {
			BusinessModel model = _toRepairObject;
			Iterator it = _orphanedElementKeys.values().iterator();
			while (it.hasNext()) {
				Object obj = it.next();
				OLAPMemberRepairElement repairElement = (OLAPMemberRepairElement) obj;

				Object busItem = repairElement.getBusinessItem();
				// When the element holds no business item, the model it was created with is used
				// instead.
				if (busItem == null) {
					busItem = repairElement.getBusinessModel();
				}

				// Dispatch uses the action recorded when the element was first created.
				// CHILD_FILTER edits data item steps, PARENT_FILTER edits filter items,
				// CUSTOMIZED_ITEM edits data item expressions, and SORT_ITEM clears sorts.
				if (repairElement.getType().equals(FilterType.CHILD_FILTER)) {
					// Build the child filter and check the information map for it...,
					// If the business item is null or is a business model... what should we do?
					buildChildFilterRepairSteps(repairElement, busItem);
				}

				else if (repairElement.getType().equals(FilterType.PARENT_FILTER)) {
					repairParentFilter(model, repairElement, busItem);
				}

				else if (repairElement.getType().equals(FilterType.CUSTOMIZED_ITEM)) {
					repairCustomizedItem(model, repairElement, busItem);
				}

				else if (repairElement.getType().equals(FilterType.SORT_ITEM)) {
					repairSort(model, repairElement, busItem);
				}

				else {
					if (_logger.isEnabled(Level.ERROR)) {
						_logger.error("Repair is corrupted: " + repairElement.getType().toString() + busItem.toString());
					}
				}
			}
		}

		else {
			_logger.error("Business Model is not a information map. ");
		}
	}

	/**
	 * Repair the model. If orphans exist, then repair them and remove the orphaned filter.
	 * 
	 * @param model The model we are trying to repair.
	 * @throws IQueryServicesException somethign went horribly wrong.
	 */
	@Override
	public void repair(BusinessModel model) throws IQueryServicesException {
		// If it has not been analyzed and there are no elements in the list of results, no repair is allowed.
		if (!_hasBeenAnzlyzed && _orphanedElementKeys.values().size() == 0) {
			// A repair needs either an analysis since the last repair or leftover elements. With
			// neither there is nothing to apply, so the call fails.
			MessageFormatter formatter = IQDataServicesResourceBundle
					.getMessageFormatter("MemberRepairAnalyzerCanRepair.txt");
			throw new IQueryServicesException(formatter);
		}

		// Elements from a previous analysis are still there, set the analysis flag again
		if (!_hasBeenAnzlyzed && _orphanedElementKeys.values().size() > 0) {
			// Leftover elements without a fresh analysis: the flag is set again so that this
			// repair runs and a later call still counts as analyzed.
			MDXGenerationUtil
					.applyDebugStatement(
							"We were still repairing what we have analyzed previously.. but now we reset the analysis flag",
							this.getClass());
			_hasBeenAnzlyzed = true;
		}

		// Otherwise reset the analysis flag
		else {
			// After a fresh analysis the flag is cleared here, so each analysis allows one repair
			// before leftover elements alone are needed.
			_hasBeenAnzlyzed = false;
		}

		// repair() works on _toRepairObject, which is the model given to the last analyze call.
		repair();
	}

	/**
	 * Build a child filter...
	 * 
	 * @param repairElement The element holding the repair instructions.
	 * @param businessItem the Business Item for which we are fixing the child filter.
	 * @throws MetadataException Problem when changing the steps of the data item.
	 */
	protected void buildChildFilterRepairSteps(OLAPMemberRepairElement repairElement, Object businessItem)
			throws MetadataException {
		if (businessItem instanceof DataItem) {
			DataItem dataItem = (DataItem) businessItem;
			// Every step of the data item is passed, with the same element, to the repair method
			// for its type. This includes steps other than the one the element was keyed on.
			Iterator itDataItem = dataItem.getSteps().iterator();
			while (itDataItem.hasNext()) {
				StepInterface step = (StepInterface) itDataItem.next();

				// Member Step. Assuming this is never null
				if (step instanceof DataItemMemberFilter) {
					memberFilterRepair((DataItemMemberFilter) step, repairElement, dataItem);
				}

				// Time
				else if (step instanceof DataItemTimeRangeFilter) {
					timeRangeFilterRepair((DataItemTimeRangeFilter) step, repairElement, dataItem);
				}
				// More Prior
				else if (step instanceof DataItemTimeNPeriodsFilter) {
					timePeriodFilterRepair((DataItemTimeNPeriodsFilter) step, repairElement, dataItem);
				}
				// Parallel Prior
				else if (step instanceof DataItemTimeNParallelPeriodsFilter) {
					timeParellelFilterRepair((DataItemTimeNParallelPeriodsFilter) step, repairElement, dataItem);
				}
				// First Last
				else if (step instanceof DataItemTimeFirstLastPeriodsFilter) {
					timeFirstLastFilterRepair((DataItemTimeFirstLastPeriodsFilter) step, repairElement, dataItem);
				}

				// Navigation
				else if (step instanceof DataItemNavigationFilter) {
					navigationFilterRepair((DataItemNavigationFilter) step, repairElement, dataItem);
				}

			}
		} else {
			if (_logger.isEnabled(Level.ERROR)) {
				_logger.error("Definition for this repair was not complete.. " + repairElement.getType().toString()
						+ businessItem.toString());
			}
		}
	}

	/**
	 * Repair the calculated member defintion if in there is an orphaned item.
	 * 
	 * @param model The model that model holds the data item that needs to be fixed.
	 * @param repairElement The element that has to be fixed in the data item.
	 * @param busItem The business item holding the calculated member.
	 * @throws MetadataException Problem when getting the data item.
	 */
	protected void repairCustomizedItem(BusinessModel model, OLAPMemberRepairElement repairElement, Object busItem)
			throws MetadataException {
		if (busItem instanceof DataItem) {
			DataItem dataItem = (DataItem) busItem;
			ExpressionInterface expression = dataItem.getExpression();
			if (expression instanceof OLAPResourceAwareStringExpression) {
				OLAPResourceAwareStringExpression rase = (OLAPResourceAwareStringExpression) expression;

				String oldValue = rase.getText();
				if (repairElement.isMemberValueResolved(oldValue)) {
					Object newValue = repairElement.getResolvedValue(oldValue);
					// A resolved replacement is not written into the expression; the expression is
					// only marked unresolved. Only "##REMOVE#" deletes the data item.
					if (!newValue.equals("##REMOVE#")) // remove mode
					{
						// The new value is not put in the expression, the expression is only marked unresolved
						rase.setUnresolved();
					} else {
						// Let us get rid of this dataItem from the model
						if (dataItem.getBusinessModel() == model) {
							// The item is removed from the model only if the model owns it. It is
							// removed from the result items whenever the model is a query.
							model.removeBusinessItem(dataItem);
						}
						if (model instanceof BusinessQuery) {
							((BusinessQuery) model).removeResultItem(dataItem);
						}

					}
				}
			}
			// Time measure
			else if (expression instanceof TimeExpressionMeasure) {
				TimeExpressionMeasure timeExp = (TimeExpressionMeasure) expression;

				String oldValue = timeExp.getPeriod();
				// The period is checked for null here because a time measure without a period
				// never had an element recorded for it.
				if (oldValue != null && repairElement.isMemberValueResolved(oldValue)) {
					Object newValue = repairElement.getResolvedValue(oldValue);
					if (!newValue.equals("##REMOVE#")) // remove mode
					{
						// The new value is not put in the expression, the expression is only marked unresolved
						timeExp.setUnresolved();
					} else {
						// Let us get rid of this dataItem from the model
						if (dataItem.getBusinessModel() == model) {
							model.removeBusinessItem(dataItem);
						}
						if (model instanceof BusinessQuery) {
							((BusinessQuery) model).removeResultItem(dataItem);
						}

					}
				}
			}
		} else {
			if (_logger.isEnabled(Level.ERROR)) {
				_logger.error("Repair is corrupted: " + repairElement.getType().toString() + busItem.toString());
			}
		}
	}

	/**
	 * Remove a sort criteria on the data selection or data item. (NONE)
	 * 
	 * @param model The model holding the sort.
	 * @param repairElement The element to repair
	 * @param busItem The business item to which the repair has to be applied.
	 */
	protected void repairSort(BusinessModel model, OLAPMemberRepairElement repairElement, Object busItem)
			throws MetadataException {
		// With no business item, the model itself is treated as the data selection whose sorts are
		// cleared.
		if (busItem == null) {
			if (model instanceof DataSelection) {
				DataSelection dataSelect = (DataSelection) model;
				Role[] roles = { Role.ROW, Role.COLUMN };
				for (int i = 0; i < roles.length; i++) {
					Role role = roles[i];
					List sortCriteria = dataSelect.getSortCriteria(role);
					// All row and column sorts are cleared and the direction set to none,
					// whichever member was orphaned. The cleared list is then stored back with
					// setSortCriteria.
					sortCriteria.clear();
					dataSelect.setSortCriteria(sortCriteria, role);
					dataSelect.setSortDirection(BusinessQueryActionType.SORT_NONE, role);
				}

			}
		} else if (busItem instanceof DataSelection) {
			DataSelection dataSelect = (DataSelection) busItem;
			Role[] roles = { Role.ROW, Role.COLUMN };
			for (int i = 0; i < roles.length; i++) {
				Role role = roles[i];
				List sortCriteria = dataSelect.getSortCriteria(role);
				sortCriteria.clear();
				dataSelect.setSortCriteria(sortCriteria, role);
				dataSelect.setSortDirection(BusinessQueryActionType.SORT_NONE, role);
			}
		} else if (busItem instanceof DataItem) {
			DataItem dataItem = (DataItem) busItem;
			// Let's clear the sort item.
			dataItem.getSortCriteria().clear();
			dataItem.setSortCriteria(dataItem.getSortCriteria());
			dataItem.setSortDirection(DataItemActionType.SORT_NONE);
		}
	}

	/**
	 * Repair the parent filters... given an element and business item.
	 * 
	 * @param model The model that model holds the data item that needs to be fixed.
	 * @param repairElement The element that has to be fixed in the data item.
	 * @param busItem The business item for which the parent filter has to be repaired.
	 */
	protected void repairParentFilter(BusinessModel model, OLAPMemberRepairElement repairElement, Object busItem)
			throws IQueryServicesException, MetadataException {
		if (busItem instanceof FilterItem) {
			FilterItem filterItem = (FilterItem) busItem;
			ExpressionInterface filterExpression = filterItem.getExpression();
			// fixFilterExpression edits the expression in place and returns true only when the
			// whole filter must go.
			boolean isFilterEmpty = fixFilterExpression(filterExpression, repairElement);
			if (isFilterEmpty) {
				// A filter reduced to nothing is removed from the model only if the model owns it.
				// For a query it is also removed from the effective filters, which are then stored
				// with setFilters.
				if (filterItem.getBusinessModel() == model) {
					model.removeBusinessItem(filterItem);
				}
				// Remove filter from the effective filters
				if (model instanceof BusinessQuery) {
					BusinessQuery query = (BusinessQuery) model;

					List effectiveFilters = query.getEffectiveFilters();
					if (effectiveFilters.contains(filterItem)) {
						effectiveFilters.remove(filterItem);
						query.setFilters(effectiveFilters);
					}
				}
			}
		} else {
			if (_logger.isEnabled(Level.ERROR)) {
				_logger.error("Repair is corrupted: " + repairElement.getType().toString() + busItem.toString());
			}
		}
	}

	/**
	 * Turns the batch mode on when it is set on batch.
	 * 
	 * @param batchOn True if we are in the mode batch.
	 */
	public void setBatchModeOn(boolean batchOn) {
		_batchOn = batchOn;
	}

	/**
	 * When repairing the attribute prompt, we need to create the MDX query to re-populate the prompt.. to do this we
	 * need to know where the file is...
	 * 
	 * @param folder the folder where the current report resides.
	 */
	@Override
	public void setFolderLocation(FolderInterface folder) {
		_folderInterface = folder;
	}

	/**
	 * Fix the level of the first and last period filter step.
	 * 
	 * @param timeFilter the filter we are trying to fix.
	 * @param repairElement the repair element holding the resolved values.
	 * @param dataItem the data item holding the step.
	 */
	private void timeFirstLastFilterRepair(DataItemTimeFirstLastPeriodsFilter timeFilter, OLAPMemberRepairElement repairElement,
			DataItem dataItem) throws MetadataException {
		ExpressionInterface oldLevel = timeFilter.getLevel();

		try {
			// If the setter rejects the new level, the step is removed from the data item.
			timeFilter.setLevel((ExpressionInterface) fixDateOrLevelPartOfStep(oldLevel, repairElement));

		} catch (IllegalArgumentException | IQueryServicesIllegalArgumentException e) {
			// Removing the step from the data item if there was a problem
			List dataItemSteps = dataItem.getSteps();
			if (dataItemSteps.contains(timeFilter)) {
				dataItemSteps.remove(timeFilter);
				dataItem.setSteps(dataItemSteps);
			}
		}
	}

	/**
	 * Fix the time portion of the parallel period of the filter
	 * 
	 * @param timeFilter the filter we are trying to fix.
	 * @param repairElement the repair element holding the resolved values.
	 * @param dataItem the data item holding the step.
	 * @throws MetadataException problem resolving the parts of the filter.
	 */
	private void timeParellelFilterRepair(DataItemTimeNParallelPeriodsFilter timeFilter, OLAPMemberRepairElement repairElement,
			DataItem dataItem) throws MetadataException {
		ExpressionInterface oldDate = timeFilter.getMember();
		ExpressionInterface oldLevel = timeFilter.getLevel();

		// Member is set before level. If either setter throws, the step is removed from the data
		// item.
		try {
			// Fixing each part separately.
			timeFilter.setMember((ExpressionInterface) fixDateOrLevelPartOfStep(oldDate, repairElement));
			timeFilter.setLevel((ExpressionInterface) fixDateOrLevelPartOfStep(oldLevel, repairElement));

		} catch (IllegalArgumentException | IQueryServicesIllegalArgumentException e) {
			// Removing the step from the data item if there was a problem
			List dataItemSteps = dataItem.getSteps();
			if (dataItemSteps.contains(timeFilter)) {
				dataItemSteps.remove(timeFilter);
				dataItem.setSteps(dataItemSteps);
			}
		}
	}

	/**
	 * Fix the time portion of the period filter
	 * 
	 * @param timeFilter the filter we are trying to fix.
	 * @param repairElement the repair element holding the resolved values.
	 * @param dataItem the data item holding the step.
	 * @throws MetadataException problem resolving the parts of the filter.
	 */
	private void timePeriodFilterRepair(DataItemTimeNPeriodsFilter timeFilter, OLAPMemberRepairElement repairElement,
			DataItem dataItem) throws MetadataException {
		ExpressionInterface oldDate = timeFilter.getMember();
		try {
			// Fixing the time expression
			timeFilter.setMember((ExpressionInterface) fixDateOrLevelPartOfStep(oldDate, repairElement));
		} catch (IllegalArgumentException | IQueryServicesIllegalArgumentException e) {
			// Removing the step from the data item if there was a problem
			List dataItemSteps = dataItem.getSteps();
			if (dataItemSteps.contains(timeFilter)) {
				dataItemSteps.remove(timeFilter);
				dataItem.setSteps(dataItemSteps);
			}
		}
	}

	/**
	 * Fix the start, end and level of the time range with the correct members.
	 * 
	 * @param timeFilter the filter to be fixed
	 * @param repairElement the element that has to be fixed
	 * @param dataItem the data item holding the step.
	 * @throws MetadataException Metadata Problem...
	 */
	private void timeRangeFilterRepair(DataItemTimeRangeFilter timeFilter, OLAPMemberRepairElement repairElement,
			DataItem dataItem) throws MetadataException {
		ExpressionInterface oldStartDate = timeFilter.getStartMember();
		ExpressionInterface oldEndDate = timeFilter.getEndMember();
		ExpressionInterface oldLevel = timeFilter.getLevelName();

		// Start, end and level are set in that order. If a setter throws, parts already set stay
		// changed and the whole step is removed from the data item.
		try {
			// Fixing each part separately.
			timeFilter.setStartMember((ExpressionInterface) fixDateOrLevelPartOfStep(oldStartDate, repairElement));
			timeFilter.setEndMember((ExpressionInterface) fixDateOrLevelPartOfStep(oldEndDate, repairElement));
			timeFilter.setLevelName((ExpressionInterface) fixDateOrLevelPartOfStep(oldLevel, repairElement));

		} catch (IllegalArgumentException | IQueryServicesIllegalArgumentException e) {
			// Removing the step from the data item if there was a problem
			List dataItemSteps = dataItem.getSteps();
			if (dataItemSteps.contains(timeFilter)) {
				dataItemSteps.remove(timeFilter);
				dataItem.setSteps(dataItemSteps);
			}
		}
	}
}

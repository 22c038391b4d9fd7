package com.ralnoro.iquery.strategies.sas.oma.olap;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Member;
import com.ralnoro.iquery.strategies.sas.oma.olap.step.StepManager;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.storage.olap.MetadataInterface;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * This class represents an MDX code generator class.
 */

@Deprecated
public class MDXGeneration extends AbstractCodeGenerator {

	private DataSelection model;

	private boolean isMultiSortWithQueryFilter = false;

	protected Map resultItemMap;

	/**
	 * Filled by addFiltersWithoutResultItems with the MEMBER name of each aggregated orphaned
	 * filter item.
	 */
	private Map filterDataItemMap;

	/**
	 * Filter items moved to the slicer, whose filterDataItemMap entries buildWHEREClause must
	 * skip.
	 */
	List appliedOnSlicerWhereList = new ArrayList();

	Map specialHierachyForSlicer = new LinkedHashMap();

	DataItem firstMeasureHidden = null;

	boolean moreThanOneBackground = false;

	List totalPercentTemp = new ArrayList();

	/**
	 * Slicer texts for filters that are not aggregated, appended to the WHERE tuple.
	 */
	List sliceWhereList = new ArrayList();

	boolean slicerWhereOn = false;

	boolean slicerWhereOnProperty = false;

	boolean slicerWhereOnWithOtherFilter = false;

	List sliceStepWhereList = new ArrayList();

	Map sliceStepWhereMap = new LinkedHashMap();

	boolean slicerStepWhereOn = false;

	private MetadataInterface metaI = null;

	boolean applyBQSteps = true;

	int numberOfMeasuresCount = 0;

	String newline = System.getProperty("line.separator");

	String newtab = "     ";

	private static final Logger _logger = LogManager
			.getLogger(MDXGeneration.class);

	/**
	 * This method generates the
	 * 
	 * <pre> ORDER </pre>

	 * @param labelTemp
	 * @return
	 */
	private String buildFinalSort(String labelTemp) {
		Iterator iter = model.getResultItems().iterator();
		StringBuffer finalSortBuffer = new StringBuffer();

		try {
		while (iter.hasNext()) {
			DataItem _resultItem = (DataItem) iter.next();
			DataItemActionType sortDirection = _resultItem.getSortDirection();
			// is it a sorted column ?
			if (sortDirection != DataItemActionType.SORT_NONE) {
				ExpressionInterface expression = _resultItem.getExpression();
				String sortName = null;
				if (expression instanceof Hierarchy) {
					Hierarchy omaH = (Hierarchy) expression;
					Dimension omaD = omaH.getOwningDimension();
					int dimType = omaD.getDimensionType();
					if (dimType != 0) {
						// see if it is a dimension, hierarchy, level or member
						if (expression instanceof Dimension) {
							Dimension dim = (Dimension) expression;
							sortName = "[" + dim.getDimensionName() + "]";
						} else if (expression instanceof Hierarchy) {
							Hierarchy hie = (Hierarchy) expression;
							sortName = "[" + hie.getHierarchyName() + "]";
						} else if (expression instanceof com.ralnoro.iquery.metadata.physical.Level) {
							com.ralnoro.iquery.metadata.physical.Level level = (com.ralnoro.iquery.metadata.physical.Level) expression;
							sortName = "[" + level.getDimensionName() + "]";
						} else if (expression instanceof Member) {
							Member mem = (Member) expression;
							sortName = "[" + mem.getMemberName() + "]";
						} else if (expression instanceof ResourceAwareStringExpression) {
							// if we've got a COLUMN reference, try to replace
							// it with hierarchy name
							sortName = BusinessQueryOLAPUtil.getHierarchyName(
									model, _resultItem);
						}

						// The output has the form
						// 'ORDER(<labelTemp>,[<name>].CURRENTMEMBER.CAPTION, ASC)', wrapped in
						// single quotes.
						if (sortName != null) {
							finalSortBuffer.append("'");
							finalSortBuffer.append("ORDER(");
							finalSortBuffer.append(labelTemp);
							finalSortBuffer.append(",");
							finalSortBuffer.append(sortName);
							finalSortBuffer.append(".CURRENTMEMBER.CAPTION");

							// The hierarchical directions map to ASC and DESC, which keep members
							// under their parents. The plain directions map to BASC and BDESC,
							// which sort across the hierarchy.
							if (sortDirection == DataItemActionType.SORT_HIERARCHICAL_ASCENDING) {
								finalSortBuffer.append(", ASC)");
							} else if (sortDirection == DataItemActionType.SORT_HIERARCHICAL_DESCENDING) {
								finalSortBuffer.append(", DESC)");
							} else if (sortDirection == DataItemActionType.SORT_ASCENDING) {
								
								finalSortBuffer.append(", BASC)");
							} else if (sortDirection == DataItemActionType.SORT_DESCENDING) {
								finalSortBuffer.append(", BDESC)");
							}
							finalSortBuffer.append("'");
							// Only the first sorted item with a resolvable name produces an ORDER;
							// any other sort columns are ignored.
							break;
						}
					}
				}
			}
		}
		} catch (MetadataException e) {
			// On a metadata failure the error is logged and whatever was built so far, possibly
			// "", is returned.
			if (_logger.isEnabled(Level.ERROR)) {
				_logger
						.error(
								IQDataServicesResourceBundle
										.getStringResource("DataItemSortBadHierarchyName.txt"),
								e);
			}
		}
		// This returns "" when no result item is sorted.
		return finalSortBuffer.toString();
	}

	/**
	 * This method builds the properties for the dimensions
	 * 
	 * @param role
	 * @param propertyList
	 * @param propertyAddress
	 * @return
	 */
	protected String buildPropeties(Role role, List propertyList,
			List propertyAddress) {
		Iterator rI = propertyAddress.iterator();
		int ct = 0;
		int ctt = 0;
		StringBuffer buildPropMDX = new StringBuffer();
		buildPropMDX.append(" DIMENSION PROPERTIES ");
		while (rI.hasNext()) {
			String dimAddress = rI.next().toString();
			// propertyList is read by position, in step with propertyAddress. Entry n must be the
			// property list for address n.
			List propList = (List) propertyList.get(ct);
			Iterator rIL = propList.iterator();
			while (rIL.hasNext()) {
				String valueInList = rIL.next().toString();
				// Empty property names are skipped. If every name is empty, the method returns "".
				if (valueInList.length() > 0) {
					// Each property is written as [address].[property], for example [Geo].[Pop].
					buildPropMDX.append(" [");
					buildPropMDX.append(dimAddress);
					buildPropMDX.append("].[");
					buildPropMDX.append(valueInList);
					buildPropMDX.append("]");
					if (rIL.hasNext()) {
						buildPropMDX.append(",");
					}
					ctt++;
				}
			}
			ct++;
			if (rI.hasNext()) {
				buildPropMDX.append(",");
			}
		}
		if (ctt == 0) {
			return "";
		}
		return buildPropMDX.toString();
	}

	/**
	 * This method builds the FROM clause of the query
	 * 
	 * @return
	 * @throws GenerationException
	 */
	protected String buildFROMClause() throws GenerationException {
		try {
			List resultItems = model.getResultItems();
			resultItems = eliminateHiddenRoles(resultItems);
			// An empty list after removing hidden items makes get(0) throw, which is rethrown as a
			// GenerationException.
			DataItem firstResultItem = (DataItem) resultItems.get(0);
			// The cube name is taken from the first visible result item only.
			String cubeName = BusinessQueryOLAPUtil.getCubeName(model,
					firstResultItem);

			StringBuffer FROMClause = new StringBuffer();
			FROMClause.append(newline);
			FROMClause.append("FROM ");
			FROMClause.append("[" + cubeName + "]");
			return FROMClause.toString();
		} catch (Exception ex) {
			throw new GenerationException(ex);
		}
	}

	/**
	 * Applies any query steps associated with the data model.
	 * 
	 * @param role
	 * @throws GenerationException
	 */
	private String applyQuerySteps(Role role, StringBuffer buffer, Map resultMap)
			throws GenerationException {
		// Apply the steps contained in the query.
		if (applyBQSteps) {
			List<StepInterface> steps = model.getSteps(role);
			if (!steps.isEmpty()) {
				StepManager stepManager = new StepManager(model, role);
				String MDXColumn = buffer.toString();
				String StepQueryExpression = null;
				try {
					StepQueryExpression = stepManager.generateMDX(model,
							MDXColumn);
				} catch (GenerationException e) {
					throw new GenerationException(e);
				}
				// The column MDX in the buffer is replaced in place by the step manager's output,
				// so callers see the change through the buffer.
				buffer.delete(0, buffer.length());
				buffer.append(StepQueryExpression);
				// This flag is only updated when the role has steps; otherwise it keeps its
				// previous value.
				isMultiSortWithQueryFilter = stepManager
						.isMultiSortWithQueryFilter();
			}
		}
		return buffer.toString();
	}

	/**
	 * Doubles every single quote. For example it's becomes it''s, and text without quotes is
	 * returned unchanged.
	 */
	private String replaceQuoteWithDoubleQuote(String checkLabel) {
		String checkLab = checkLabel;
		int quotePosition = checkLabel.indexOf("'");
		if (quotePosition > -1) {
			return checkLab.replaceAll("'", "''");
		}
		return checkLabel;
	}

	protected String buildWHEREClause() throws GenerationException {
		try {
			StringBuffer WHEREClause = new StringBuffer();
			boolean needWHEREKeyword = true; // prevents the WHERE keyword from
			// being appended more than once

			List resultItems = model.getResultItems();
			resultItems = eliminateHiddenRoles(resultItems);
			resultItems = eliminateBackgroundRoles(resultItems);
			Iterator iterator = resultItems.iterator();
			DataItem resultItem, singleUnassignedMeasure = null;
			Role role;
			StructureOfDataItem structure;
			int measureCount = 0;
			while (iterator.hasNext()) {
				resultItem = (DataItem) iterator.next();
				role = model.getResultItemRole(resultItem);
				structure = resultItem.getStructure();
				boolean isBackground = false;

				// An item with no role is never background. Hidden items count as background only
				// if they are non-measure string expressions, carry steps, or are keyed in
				// specialHierachyForSlicer.
				if (role == null) {
					isBackground = false;
				} else if (role.equals(Role.BACKGROUND)) {
					isBackground = true;
				} else if (role.equals(Role.HIDDEN)
						&& !structure.equals(StructureOfDataItem.STRUCTURE_MEASURE)
						&& (resultItem.getExpression() instanceof ResourceAwareStringExpression)) {
					isBackground = true;
				} else if (role.equals(Role.HIDDEN)
						&& resultItem.getSteps().size() > 0) {
					isBackground = true;
				} else if (role.equals(Role.HIDDEN)
						&& specialHierachyForSlicer.containsKey(resultItem
								.getLabel())) {
					isBackground = true;
				}

				if (isBackground) {
					if (needWHEREKeyword) {
						WHEREClause.append(" WHERE (");
						needWHEREKeyword = false;
					}
					// Items handled by a slicer step use their prebuilt tuple text instead of the
					// resultItemMap entry.
					if (slicerStepWhereOn && sliceStepWhereList.contains(resultItem)) {
						WHEREClause.append(sliceStepWhereMap.get(resultItem));
						WHEREClause.append(", ");
					} else {

					String itemL = resultItemMap.get(resultItem).toString();
					// Measure text is quote-escaped here the same way as in
					// replaceQuoteWithDoubleQuote.
					if (resultItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE) {
						int quotePosition = itemL.indexOf("'");
						if (quotePosition > -1) {
							itemL = itemL.replaceAll("'", "''");
						}
					}
					WHEREClause.append(itemL);
					WHEREClause.append(", ");
					}
				} else {
					if (structure == StructureOfDataItem.STRUCTURE_MEASURE) {
						measureCount++;
						// This holds an item only when exactly one non-background measure exists
						// and it has no role. Any later measure raises measureCount past 1 and
						// resets it to null.
						if (role == null && measureCount == 1) {
							singleUnassignedMeasure = resultItem;
						} else {
							singleUnassignedMeasure = null;
						}
					}
				}
			}
			// This falls back to the hidden first measure only when no measure was counted
			// elsewhere and none qualified above.
			if (firstMeasureHidden != null && numberOfMeasuresCount == 0
					&& singleUnassignedMeasure == null) {
				singleUnassignedMeasure = firstMeasureHidden;
			}
			if (singleUnassignedMeasure != null) {
				if (needWHEREKeyword) {
					WHEREClause.append(" WHERE (");
					needWHEREKeyword = false;
				}
				WHEREClause.append(resultItemMap.get(singleUnassignedMeasure));
				WHEREClause.append(", ");
			}

			List filters = model.getEffectiveFilters();
			Iterator filIt = filters.iterator();
			FilterItem filter;
			DataItem filterDataItem;

			int sF = sliceWhereList.size();

			// Slicer with other filters, or slicer on filters applied in the
			// slicer
			if (filters.size() > 0	&& (slicerWhereOnWithOtherFilter || slicerWhereOn ) && sF > 0) {
				WHEREClause.append(" WHERE (");
				for (int i = 0; i < sF; i++) {
					String slicerWhereStr = (String) sliceWhereList.get(i);
					WHEREClause.append(slicerWhereStr);
					WHEREClause.append(", ");
				}
				if (WHEREClause.length() > 2) {
					WHEREClause.replace(WHEREClause.length() - 2, WHEREClause
							.length(), ")");
				}
			}
			// Slicer ON Property ONLY and it has a value on WHERE CLAUSE
			else if (filters.size() > 0 && slicerWhereOnProperty && sF > 0
					&& WHEREClause.length() > 0) {

				for (int i = 0; i < sF; i++) {
					String slicerWhereStr = (String) sliceWhereList.get(i);
					boolean s1 = slicerWhereStr.startsWith("{");
					if (s1) {
						slicerWhereStr = (String) slicerWhereStr.substring(1);
					}
					boolean s2 = slicerWhereStr.endsWith("}");
					if (s2) {
						slicerWhereStr = slicerWhereStr.substring(0,
								slicerWhereStr.length() - 1);
					}
					WHEREClause.append(slicerWhereStr);
					WHEREClause.append(", ");
				}
				if (WHEREClause.length() > 2) {
					WHEREClause.replace(WHEREClause.length() - 2, WHEREClause
							.length(), ")");
				}
				moreThanOneBackground = false;
			}
			// Regular Filter
			else {
				boolean isAlreadyAppliedToSlicer = false;
				while (filIt.hasNext()) {
					filter = (FilterItem) filIt.next();
					filterDataItem = getOrphanedFilterDataItem(resultItems,
							filter);
					if (filterDataItem != null) {
						if (needWHEREKeyword) {
							WHEREClause.append(" WHERE (");
							needWHEREKeyword = false;
						}
						Object element = filterDataItemMap.get(filterDataItem);
						if ((element != null)
								&& (!appliedOnSlicerWhereList
										.contains(filterDataItem))) {
							
							WHEREClause.append(element.toString());
							WHEREClause.append(", ");
						} else if (sF > 0 && !isAlreadyAppliedToSlicer) {

							for (int i = 0; i < sF; i++) {

								String slicerWhereStr = (String) sliceWhereList
										.get(i);
								WHEREClause.append(slicerWhereStr);
								WHEREClause.append(", ");
								isAlreadyAppliedToSlicer = true;
							}
						}
					}
				}
				// If nothing was appended the clause stays empty and is returned as "".
				if (WHEREClause.length() > 2) {
					WHEREClause.replace(WHEREClause.length() - 2, WHEREClause
							.length(), ")");
				}

			}
			return WHEREClause.toString();

		} catch (Exception ex) {
			throw new GenerationException(ex);
		}

	}

	/**
	 * Orphaned member filters end up either in the slicer lists or as a SET plus an aggregating
	 * MEMBER recorded in filterDataItemMap. buildWHEREClause reads both, so this must run before
	 * it.
	 */
	protected String addFiltersWithoutResultItems(List resultItems)
			throws Exception {

		StringBuffer mdxFilter = new StringBuffer();
		List filters = model.getEffectiveFilters();
		Iterator iterator = filters.iterator();
		FilterItem filter = null;
		while (iterator.hasNext()) {
			filter = (FilterItem) iterator.next();
			ExpressionInterface filterExpression = filter.getExpression();
			DataItem filterDataItem = getOrphanedFilterDataItem(resultItems,
					filter);
			// is this Member ?
			boolean continueIt = true;
			if (filterDataItem != null
					&& filterExpression instanceof MemberFilterExpression) {
				MemberFilterExpression filterM = (MemberFilterExpression) filterExpression;
				List listD = filterM.getMemberNames();
				boolean aggregate = true;
				// negated filters are not aggregated
				if (filterM.isNegated()) {
					aggregate = false;
				}
				// check Hierarchy Security
				continueIt = checkHierSecurity(filterDataItem);
				if (!continueIt) {
					aggregate = false;
				}
				// is the List Pick One?
				if (listD.size() == 1) {
					aggregate = false;
				}
				if (!aggregate) {
					String asCl = buildAsClauseForOrphanedFilter(filter,
							filterDataItem);
					// with several filters, strip the enclosing braces
					if (filters.size() > 1) {
						boolean s1 = asCl.startsWith("{");
						if (s1) {
							String  m1 = asCl.substring(1);

							asCl = m1;
						}
						boolean s2 = asCl.endsWith("}");
						if (s2) {
							String  m2 = asCl.substring(0, asCl
									.length() - 1);

							asCl = m2;
						}
					}
					// Slicer Where
					sliceWhereList.add(asCl);
					// Recording the item here makes buildWHEREClause skip its filterDataItemMap
					// entry, so the same filter is not applied twice.
					appliedOnSlicerWhereList.add(filterDataItem);
					slicerWhereOn = true;
					filterDataItem = null; // handled by the slicer instead of a SET/MEMBER
				}
			}
			if (filterDataItem != null) {

				// SET [&1label] AS '...'
				StringBuffer label1 = new StringBuffer();
				// For a label Region this emits SET [&1Region] AS '<set>' followed by MEMBER
				// <hierarchy>.[&1Region] AS 'AGGREGATE([&1Region])'.
				mdxFilter.append(newline);
				mdxFilter.append("SET ");
				label1.append("[&1");
				label1.append(filterDataItem.getLabel());
				label1.append("]");
				mdxFilter.append(label1);
				mdxFilter.append(" AS");
				mdxFilter.append(newline + newtab);
				mdxFilter.append("'");

				String asClause = buildAsClauseForOrphanedFilter(filter,
						filterDataItem);
				mdxFilter.append(asClause);

				mdxFilter.append("' ");

				// MEMBER hierarchy.[&1label] AS 'AGGREGATE([&1label])'
				mdxFilter.append(newline);
				mdxFilter.append("MEMBER ");

				StringBuffer label2 = new StringBuffer();

				String hierarchyName = BusinessQueryOLAPUtil.getHierarchyName(
						model, filterDataItem);

				label2.append(hierarchyName);
				label2.append(".[&1");
				label2.append(filterDataItem.getLabel());
				label2.append("]");
				mdxFilter.append(label2);

				mdxFilter.append(" AS");
				mdxFilter.append(newline + newtab);

				mdxFilter.append("'");
				StringBuffer measureAsClause = new StringBuffer();
				measureAsClause.append("AGGREGATE(");
				measureAsClause.append(label1);
				measureAsClause.append(")'");
				mdxFilter.append(measureAsClause);
				// The map value is the MEMBER name, for example <hierarchy>.[&1Region], which
				// buildWHEREClause places in the slicer tuple.
				filterDataItemMap.put(filterDataItem, label2.toString());
			}

		}
		return mdxFilter.toString();
	}

	/*
	 * Adds MEMBER definitions for the visible measures used by filters but not
	 * present in the result items
	 */
	protected String addPartsFiltersWithoutResultItems(List resultItems)
			throws Exception {
		StringBuffer mdxFilter = new StringBuffer();
		List filters = model.getEffectiveFilters();
		Iterator iterator = filters.iterator();
		FilterItem filter = null;
		while (iterator.hasNext()) {
			filter = (FilterItem) iterator.next();
			List filterDataItems = getOrphanedFilterDataItems(resultItems,
					filter);
			// A null result is treated as no orphaned items.
			if (filterDataItems == null) {
				filterDataItems = new ArrayList();
			}

			Iterator iterator2 = filterDataItems.iterator();
			DataItem filterDataItem;
			while (iterator2.hasNext()) {
				filterDataItem = (DataItem) iterator2.next();
				// only measures that are not hidden
				if (filterDataItem != null
						&& filterDataItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE
						&& !isHiddenItem(filterDataItem)) {
					buildMDXForOrphans(filterDataItem, mdxFilter);
				}
			}
		}
		return mdxFilter.toString();

	}

	private void buildMDXForOrphans(DataItem item, StringBuffer mdxFilter) {
		StringBuffer label = new StringBuffer();
		String hierarchyName = null;
		try {
			// If the hierarchy name cannot be resolved, nothing is appended for this item.
			hierarchyName = BusinessQueryOLAPUtil.getHierarchyName(model, item);
		} catch (MetadataException me) {
			if (_logger.isEnabled(Level.WARN)) {
				_logger.warn(me.getLocalizedMessage(), me);
			}
			return;
		}
		mdxFilter.append(newline);
		mdxFilter.append("MEMBER ");

		label.append(hierarchyName);
		label.append(".[&1");
		// Single quotes are doubled because the AS text is enclosed in single quotes, so O'Neil
		// becomes O''Neil.
		String _checkLabel = replaceQuoteWithDoubleQuote(item.getLabel());
		label.append(_checkLabel);
		label.append("]");

		mdxFilter.append(label);

		mdxFilter.append(" AS");
		mdxFilter.append(newline + newtab);

		mdxFilter.append("'");
		ExpressionInterface ex = item.getExpression();
		// Both deletes empty the whole buffer passed in, including text appended by earlier calls
		// with the same buffer.
		if (ex instanceof TimeExpressionMeasure) {
			mdxFilter.delete(0, mdxFilter.length());

		}
		
		String asClause = buildCoreExpressionWithMetaI(item, metaI,
				totalPercentTemp);
		if (asClause == null) {
		
			mdxFilter.delete(0, mdxFilter.length());
		}

		mdxFilter.append(asClause);
		mdxFilter.append(" '");
	}

	/*
	 * Collects the data items referenced by the given expression parts
	 */
	private void processOrphanedExpression(Iterator iterator, List dataItemsFound)
			{
		while (iterator.hasNext()) {
			Object obj = iterator.next();
			// DataItemReference
			if (obj instanceof DataItemReference) {
				DataItem da = ((DataItemReference) obj).getBaseDataItem();
				dataItemsFound.add(da);
			} else if (obj instanceof DataItem) {
				DataItem da = (DataItem) obj;
				dataItemsFound.add(da);
			} else if (obj instanceof ExpressionInterface) {
				ExpressionInterface e = (ExpressionInterface) obj;
				List daInExpression = e.getResources(DataItem.class, 0);
				int index;
				DataItem da;
				for (index = 0; index < daInExpression.size(); index++) {
					da = (DataItem) daInExpression.get(index);
					dataItemsFound.add(da);
				}
			}
		}
	}

	/*
	 * Adds MEMBER definitions for the visible measures used by data based and
	 * rank steps but not present in the result items
	 */
	protected String addPartsStepsWithoutResultItems(List resultItemsWithStep)
			throws Exception {

		StringBuffer mdxStep = new StringBuffer();
		DataItem resultItem;
		int end = resultItemsWithStep.size();
		List dataItemsFound = new ArrayList();
		for (int i = 0; i < end; i++) {
			resultItem = (DataItem) resultItemsWithStep.get(i);
			List stepsCheck = resultItem.getSteps();
			if (stepsCheck != null && stepsCheck.size() > 0) {
				Iterator iterator2 = stepsCheck.iterator();
				while (iterator2.hasNext()) {
					StepInterface step = (StepInterface) iterator2.next();
					// Only data-based filters, through both sides, and rank filters, through their
					// qualifiers, are searched. Other step types add nothing.
					if (step instanceof DataItemDataBasedFilter) {
						DataItemDataBasedFilter daF = (DataItemDataBasedFilter) step;
						List leftExp = daF.getLeftExpression();
						if (leftExp != null) {
							processOrphanedExpression(leftExp.iterator(),
									dataItemsFound);
						}
						List rightExp = daF.getRightExpression();
						if (rightExp != null) {
							processOrphanedExpression(rightExp.iterator(),
									dataItemsFound);
						}
					} else if (step instanceof DataItemRankFilter) {
						DataItemRankFilter daR = (DataItemRankFilter) step;
						List rankQual = daR.getRankQualifiers();
						if (rankQual != null) {
							processOrphanedExpression(rankQual.iterator(),
									dataItemsFound);
						}
					}
				}
			}
		}
		// For Each DataItem, is it included in ResultItems?

		if (dataItemsFound.size() > 0) {
			List orphanedStepDataItems = getOrphanedStepDataItems(
					resultItemsWithStep, dataItemsFound);

			if (orphanedStepDataItems != null) {
				Iterator iterator2 = orphanedStepDataItems.iterator();
				DataItem dataItem;
				while (iterator2.hasNext()) {
					dataItem = (DataItem) iterator2.next();
					// only measures that are not hidden
					if (dataItem != null
							&& dataItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE
							&& !isHiddenItem(dataItem)) {
						buildMDXForOrphans(dataItem, mdxStep);
					}
				}

			}
		}
		return mdxStep.toString();
	}

}

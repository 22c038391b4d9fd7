/*
 * Builds an MDX expression for a temporal calculation on a measure: the difference or percent
 * change against the previous period or previous year, or a cumulative aggregation. The
 * calculation uses the first time hierarchy found among the query's result items. generateMDX
 * finds that hierarchy and gets its unique name and top level name. These come from OLAP hierarchy
 * metadata or from a cube level lookup through the metadata interface. It then resolves how the
 * measure is referenced and assembles the MDX for the requested function. The caller's cummulate
 * buffer is cleared on entry and receives any calculated MEMBER definitions the returned
 * expression refers to, so the caller must read it after each call. isTimeToBeQualified decides
 * whether cumulative results need guards against a role's total members.
 */
package com.ralnoro.iquery.strategies.sas.oma.olap.expr;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.SelectedItem;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.olap.AllLevel;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is responsible for generating MDX syntax for OMA temporal functions.
 */
@Deprecated
public class TimeMeasureExpression {

	// Initialize the logger
	private final static Logger _logger = LogManager.getLogger(TimeMeasureExpression.class);

	/**
	 * Generate MDX syntax for OMA temporal functions.
	 * <P>
	 * Supported functions are difference and percent change from the previous
	 * period or year, and cumulative aggregation. A time hierarchy must be
	 * present in the result items of the query.
	 *
	 * @param model SASQuery that is being processed
	 * @param tcmExpress Contains the required OMA temporal function
	 * @param tcmDataItem Processed for extracting other information for MDX generation
	 * @param cummulate The StringBuffer to add MDX sections that are computed on-fly
	 * @param checkMeasureInResultItem Extracted from runtime options
	 * @param realPrefix Extracted from runtime options
	 * @param metaI Metadata interface implementation needed for getting hierarchy levels
	 * @return String Returns MDX syntax for time expression measure
	 * @throws GenerationException
	 *
	 */
	public static String generateMDX(DataSelection model, TimeExpressionMeasure
			tcmExpress, DataItem tcmDataItem, StringBuffer cummulate,boolean checkMeasureInResultItem, String realPrefix, MetadataInterface metaI)
	throws GenerationException{

		// initializing various objects and Strings
		String hierUName = null;
		Role role = null;

		// Anything left from an earlier call is dropped here; on return the buffer holds only
		// MEMBER clauses added by this call, or nothing.
		cummulate.delete(0,cummulate.length());

		String newline = System.getProperty("line.separator");
		String newtab  = "     ";
		String orphanMeasure = null;
		String hierName = null;
		StringBuffer MDXExpression = new StringBuffer();
		Hierarchy omaH = null;

		// generic fields to control processing
		boolean isTimeDimension = false;
		String topLevelName = null;
		String isTotalingOn = BusinessQuery.TOTAL_NONE;

		ArrayList<DataItem> allRI = new ArrayList<DataItem>();
		List<DataItem> rowsRI ;
		List<DataItem> colsRI ;
		List<DataItem> hideRI ;
		List<DataItem> backRI ;
		try {
			rowsRI = model.getResultItems(Role.ROW);
			colsRI = model.getResultItems(Role.COLUMN);
			hideRI = model.getResultItems(Role.HIDDEN);
			backRI = model.getResultItems(Role.BACKGROUND);
		} catch (MetadataException e) {
			_logger.error(e);
			throw new GenerationException(e);
		}
		// The order is columns, hidden, background, then rows, and the scan below stops at the
		// first time item. A time hierarchy on columns is therefore chosen over one on rows.
		allRI.addAll(colsRI);
		allRI.addAll(hideRI);
		allRI.addAll(backRI);
		allRI.addAll(rowsRI);

		boolean subTotalOnRow = false;
		boolean subTotalOnColumn = false;
		boolean measureInRow = false;
		boolean measureInCol = false;
		boolean isTimeRASE = false;

		DataItem timeDataItem = null;


		// temporary fields to compute the MDX syntax for Time Measure segment
		String fullyQualifiedName = null;

		// Loop through all added dataitems to see if a time hierarchy is
		// present
		for (DataItem dataItem: allRI){

			// Get the expression
			ExpressionInterface expression = dataItem.getExpression();


			try {
				// If expression is a Hierarchy, metadata for temporal function is OLAP
				if (expression instanceof Hierarchy) {
					// omaH is assigned for any hierarchy, time or not, but it is only read later
					// when the chosen time item is an OLAP hierarchy, and in that case it is that
					// item.
					omaH = (Hierarchy) expression;
					Dimension omaD = omaH.getOwningDimension();

					int dimType = omaD.getDimensionType();
					// For an OLAP hierarchy, dimension type 0 marks the time hierarchy. Its role
					// and All member are kept; the All member is the prefix for total member names
					// in the CUMULATIVE branch.
					if (dimType == 0) {
						isTimeDimension = true;
						role = model.getResultItemRole(dataItem);
						// fullyQualifiedName represents All member so level can be obtained
						fullyQualifiedName = omaH.getAllMember();

					} else {
						continue;
					}

				} else if (expression instanceof ResourceAwareStringExpression) {
					// Metadata for temporal function is RASE
					timeDataItem = dataItem;
					int dimType = 4;
					// identify if it is of Time type
					dimType = BusinessQueryOLAPUtil.getDimensionType(dataItem,
							expression);
					// For a string-expression item, type code 1 from the utility marks the time
					// dimension. timeDataItem is only read when isTimeRASE is set, and then it is
					// the item that ended the loop.
					if (dimType == 1) {
						isTimeDimension = true;
						isTimeRASE = true;
						role = model.getResultItemRole(dataItem);
					} else {
						continue;
					}
				} else {
					// continue to the next data item of the Iteration
					continue;
				}
			} catch (MetadataException e) {
				if (_logger.isEnabled(Level.ERROR)) {
					_logger.error(IQDataServicesResourceBundle.getStringResource(
					"TimeMeasureExpressionBadTimeHierarchy.txt"));
				}
				throw new GenerationException(e);
			}
			// Non-time items reach a continue, so only a time item gets here. If none exists,
			// isTimeDimension stays false and the method ends with the no-time-hierarchy error.
			break;
		}

		// count tracks the position of the current item in the copied list
		int count = 0 ;
		// The copies let measure entries be removed by index without disturbing iteration over the
		// originals; they end up holding only the non-measure items.
		List<DataItem> colR = ListUtils.newList(colsRI) ;
		List<DataItem> rowR = ListUtils.newList(rowsRI) ;
		for (DataItem dataIt : rowsRI ) {
			StructureOfDataItem structure=dataIt.getStructure();
			if (structure.equals(StructureOfDataItem.STRUCTURE_MEASURE)) {
				measureInRow=true;
				// count is decremented after a removal to keep it aligned with the shrinking copy.
				// For rows [Product, Sales(measure), Region], Sales is removed at index 1, count
				// returns to 1, and Region is then correctly at index 1.
				rowR.remove( count );
				count--;
			}
			// Any row axis with more than one item, measures included, counts as possibly
			// subtotalled.
			if (rowsRI.size()>1) {
				subTotalOnRow=true;
			}
			count++;
		}

		count=0;
		for (DataItem dataIt : colsRI ) {
			StructureOfDataItem structure=dataIt.getStructure();
			if (structure.equals(StructureOfDataItem.STRUCTURE_MEASURE)) {
				measureInCol=true;
				colR.remove( count );
				count--;
			}
			if (colsRI.size()>1) {
				subTotalOnColumn=true;
			}
			count++;
		}

		// With columns [Time, Sales(measure)], colR is [Time] with size 1, so the second item was
		// only a measure and no subtotal is assumed. Rows are handled the same way below.
		if (subTotalOnColumn && measureInCol && colR.size() == 1) {
			subTotalOnColumn = false;
		}
		if (subTotalOnRow && measureInRow && rowR.size() == 1) {
			subTotalOnRow = false;
		}

		// Without a time item role, totals are read from the row role.
		if(role==null){
			role =Role.ROW;
		}

		// These labels become part of total member names in the CUMULATIVE guards, for example
		// [&T<grand label>] and [&S<subtotal label>].
		String grandTotal = model.getTotalLabel(role,BusinessQuery.ALLTOTAL);
		if (isTotalingOn.equalsIgnoreCase(BusinessQuery.GRANDTOTAL)){
			grandTotal = model.getTotalLabel(role, BusinessQuery.GRANDTOTAL);
		}

		String subTotal = model.getTotalLabel(role, BusinessQuery.SUBTOTAL);

		// From here on isTotalingOn holds the role's total type, which decides which CUMULATIVE
		// guards are emitted.
		isTotalingOn = model.getTotalType(role);

		if (isTimeDimension) {
			try {
				if (!isTimeRASE) {
					hierUName = omaH.getHierarchyUniqueName();
					// hierName keeps the hierarchy unique name for CURRENTMEMBER and PREVMEMBER
					// references, while hierUName is replaced by the top level name below.
					hierName = omaH.getHierarchyUniqueName();

					List<com.ralnoro.iquery.metadata.physical.Level> levels;

					try {
						levels = omaH.getLevels();
					} catch (MetadataException e) {
						if (_logger.isEnabled(Level.ERROR)) {
							_logger.error(IQDataServicesResourceBundle.getStringResource(
							"MDXGenerationHierLevelException.txt"));
						}
						throw new GenerationException(e);
					}

					// When the first level is the All level, the next one is taken as the top
					// level.
					com.ralnoro.iquery.metadata.physical.Level topLevel = levels.get(0);

					if (topLevel instanceof AllLevel) {
						topLevel = levels.get(1);
					}

					// getting top level name for previous year calcs
					topLevelName = hierUName +".["+ topLevel.getLevelName()+"]";
					// For a hierarchy [Time] with levels All, Year and Month, this gives
					// [Time].[Year]. ParallelPeriod and PeriodsToDate use it as their level
					// argument.
					hierUName = topLevelName;

				} else {
					// get data item hierarchy name
					hierName = BusinessQueryOLAPUtil.getHierarchyName(timeDataItem.getBusinessModel(),
							timeDataItem,
							model.getComputationalLocale());

					// The cube name and hierarchy name together form the filter that selects the
					// levels to look up.
					String cubeName = BusinessQueryOLAPUtil.getCubeName(timeDataItem.getBusinessModel(),
							timeDataItem);

					Filter filter= new Filter();
					try {
					filter.setCubeName(cubeName);
					filter.setUniqueHierarchyName(hierName);
					LevelInterface[] levelI = metaI.getLevels(filter);

					// The level at index 1 becomes the top level, skipping the first entry without
					// checking its type, so at least two levels are required.
					if (levelI.length < 2)
					{
						MessageFormatter mft =     IQDataServicesResourceBundle.
						getMessageFormatter("MDXGenerationHierLevelException.txt");
						throw new GenerationException(mft);

					}
						topLevelName = levelI[1].getUniqueName();
						hierUName = topLevelName;

					} catch (OLAPException e) {
						if (_logger.isEnabled(Level.ERROR)) {
							_logger.error(IQDataServicesResourceBundle.getStringResource(
							"MDXGenerationHierLevelException.txt"));
						}
						throw new GenerationException(e);
					}
				}
			} catch (MetadataException e) {
				if (_logger.isEnabled(Level.ERROR)) {
					_logger.error(IQDataServicesResourceBundle.getStringResource(
					"TimeMeasureExpressionBadTimeHierarchy.txt"));
				}
				throw new GenerationException(e);
			}

			// The function string selects one of the branches below; any other value ends in the
			// NoGoodFunction error.
			String function = tcmExpress.getFunction();

			DataItem nDataItem = tcmExpress.getMeasure();

			// See if this built in calculation measure is using a measure that
			// is in the resultItems.
			Iterator<DataItem> rowsRIInt = allRI.iterator();

			boolean measureInResultItem = false;
			// The measure counts as present when any result item has the same label, ignoring
			// case. When the option is off, it is always treated as present.
			if (checkMeasureInResultItem) {
				while (rowsRIInt.hasNext()){
					Object di = rowsRIInt.next();
					if (di instanceof DataItem)
					{
						DataItem dataItem = (DataItem) di;
						if (dataItem.getLabel().equalsIgnoreCase(nDataItem.getLabel()))
						{
							measureInResultItem = true;
							break;
						}

					}
					else if (di instanceof DataItemReference)
					{
						DataItemReference dataItem = (DataItemReference) di;
						if (dataItem.getLabel().equalsIgnoreCase(nDataItem.getLabel()))
						{
							measureInResultItem = true;
							break;
						}
					}

				}
			} else {
				measureInResultItem = true;
			}
			//get the expression from the measure
			ExpressionInterface expression = nDataItem.getExpression();
			String nameOfExp = tcmDataItem.getLabel();
			String labelOfDataItem = null;

			boolean isCalculatedMeasure = nDataItem.isCalculatedItem();

			// For a measure not among the result items, its text comes from the Measure unique
			// name, or from the readable text of a string expression. Only the string case is
			// flagged as calculated, so that it gets its own MEMBER definition below.
			if (!measureInResultItem){

				if (expression instanceof Measure ){
					Measure measure = (Measure)expression;
					try
					{
						orphanMeasure = measure.getUniqueName();
					}
					catch (MetadataException e)
					{
						MessageFormatter mft = IQMetadataResourceBundle.
						getMessageFormatter(
						"BusinessQueryOLAPUtilGetMeasureLevelNameFailure.txt");
						_logger.error(mft, e);
						throw new GenerationException(mft, e);
					}

				}
				else if ( expression instanceof ResourceAwareStringExpression ||
				expression instanceof StringExpression ) {
					StringExpressionUtil stringExprUtil =
						StringExpressionUtil.getInstance();
					try {
						orphanMeasure = stringExprUtil.getReadableText(expression);
						isCalculatedMeasure = true;
					} catch (MetadataException e) {
						MessageFormatter mft = IQMetadataResourceBundle
						.getMessageFormatter(
						"BusinessQueryOLAPUtilGetMeasureLevelNameFailure.txt",
						e);
						_logger.error(mft, e);
						throw new GenerationException(mft, e);
					}

				}
				else {
					MessageFormatter mft = IQDataServicesResourceBundle.getMessageFormatter(
					"TimeMeasureExpressionNoTimeHierarchy.txt", nDataItem.getLabel());
					_logger.error(mft);
					throw new GenerationException(mft);
				}
			}
			else {

				// For a measure in the result items, a physical Measure is referenced by its
				// unique name. A StringExpression must have measure structure and is referenced by
				// its prefixed label.
				if (!( expression instanceof Measure  ||
				expression instanceof StringExpression ||
				expression instanceof ResourceAwareStringExpression) ) {
					MessageFormatter mft = IQMetadataResourceBundle.getMessageFormatter(
					"TimeMeasureExpressionNoMeasure.txt");
					_logger.error(mft);
					throw new GenerationException(mft);
				}

				try {
					if (expression instanceof Measure) {

						Measure measure = (Measure)expression;
						labelOfDataItem = measure.getUniqueName();
					}
					else if (expression instanceof StringExpression) {
						StructureOfDataItem struct = nDataItem.getStructure();

							if (struct != StructureOfDataItem.STRUCTURE_MEASURE) {
							MessageFormatter mft = IQMetadataResourceBundle.getMessageFormatter(
							"TimeMeasureExpressionNoMeasure.txt");
							_logger.error(mft);
							throw new GenerationException(mft);
						}
						labelOfDataItem = nDataItem.getLabel();
						StringBuffer temp1 = new StringBuffer();
						// With realPrefix X and label Sales, this produces [Measures].[&XSales].
						temp1.append("[Measures].[&").append(realPrefix).append(labelOfDataItem).append("]");
						labelOfDataItem = temp1.toString();
					}
				} catch (MetadataException e) {
					MessageFormatter mft = IQMetadataResourceBundle.getMessageFormatter(
					"TimeMeasureExpressionNoMeasure.txt");
					_logger.error(mft);
					throw new GenerationException(mft);
				}
			}

			// Angle brackets are removed and single quotes doubled so the text can sit inside the
			// single-quoted MEMBER formula; for example, O'Brien becomes O''Brien.
			if (orphanMeasure!=null){
				orphanMeasure = orphanMeasure.replaceAll(">", "");
				orphanMeasure = orphanMeasure.replaceAll("<", "");
				orphanMeasure = orphanMeasure.replaceAll("'", "''");
			}
			if (labelOfDataItem!=null){
				labelOfDataItem = labelOfDataItem.replaceAll("'","''");
			}

			// A calculated orphan measure is defined in cummulate under its prefixed label, and
			// the expression refers to that member. A plain orphan measure is used directly by its
			// unique name.
			if (orphanMeasure!=null && !measureInResultItem && isCalculatedMeasure){
				StringBuffer tempLabMeas = new StringBuffer();
				tempLabMeas.append("[Measures].[&").append(realPrefix).append(nDataItem.getLabel()).append("]");
				labelOfDataItem = tempLabMeas.toString();
				cummulate.append(newline);
				cummulate.append("MEMBER ");
				cummulate.append(labelOfDataItem);
				cummulate.append(" AS");
				cummulate.append(newline+newtab);
				cummulate.append("'");
				cummulate.append(orphanMeasure);
				cummulate.append("'");
			} else if ( orphanMeasure!=null && !measureInResultItem) {
				labelOfDataItem = orphanMeasure;
			}


			// With hierName [Time] and measure [Measures].[Sales], previous period gives
			// iif([Time].PREVMEMBER is NULL, NULL, ([Measures].[Sales], [Time].CURRENTMEMBER) -
			// ([Measures].[Sales], [Time].PREVMEMBER)). Previous year uses PARALLELPERIOD at the
			// top level instead.
			if (function.equals ("DIFFERENCE_PREVIOUS_YEAR") ||
				function.equals ("DIFFERENCE_PREVIOUS_PERIOD")) {

				StringBuffer differenceMDX = new StringBuffer();

				if (function.equals("DIFFERENCE_PREVIOUS_YEAR")){
					differenceMDX.append("iif(PARALLELPERIOD(");
					differenceMDX.append(topLevelName);
					differenceMDX.append(", 1, ");
					differenceMDX.append(hierName);
					differenceMDX.append(".CURRENTMEMBER) is ");
				}
				else{
					differenceMDX.append("iif(");
					differenceMDX.append(hierName);
					differenceMDX.append(".PREVMEMBER is ");
				}
				differenceMDX.append("NULL, NULL, ");
				differenceMDX.append("(");
				differenceMDX.append(labelOfDataItem);

				if (function.equals("DIFFERENCE_PREVIOUS_YEAR")){
					differenceMDX.append(")");
				} else {
					differenceMDX.append(", ");
					differenceMDX.append(hierName);
					differenceMDX.append(".CURRENTMEMBER)");
				}
				differenceMDX.append(" - ") ;
				differenceMDX.append("(");
				differenceMDX.append(labelOfDataItem);
				differenceMDX.append(", ");
				if (function.equals("DIFFERENCE_PREVIOUS_YEAR")){
					differenceMDX.append("ParallelPeriod(");
					differenceMDX.append(hierUName);
					differenceMDX.append(",1,");
					differenceMDX.append(hierName);
					differenceMDX.append(".CURRENTMEMBER");
				}
				else{
					differenceMDX.append(hierName);
					differenceMDX.append(".PREVMEMBER)");
				}
				// The year form leaves the ParallelPeriod call and its tuple open, so both are
				// closed here; the period form closed its tuple above. The final parenthesis
				// closes the iif.
				if (function.equals("DIFFERENCE_PREVIOUS_YEAR")){
					differenceMDX.append("))");
				}
				differenceMDX.append(")");
				MDXExpression.append(differenceMDX);

			} else if (function.equals ("PERCENTCHANGE_PREVIOUS_PERIOD") ||
				function.equals ("PERCENTCHANGE_PREVIOUS_YEAR")) {

				// The difference is built separately in dMDX and divided by the prior-period
				// value, giving a ratio. A current value of 120 against 100 yields 0.2, with no
				// scaling to percent.
				StringBuffer percentMDX = new StringBuffer();
				StringBuffer dMDX = new StringBuffer();

				if (function.equals("PERCENTCHANGE_PREVIOUS_YEAR")){
					percentMDX.append("iif(PARALLELPERIOD(");
					percentMDX.append(topLevelName);
					percentMDX.append(", 1, ");
					percentMDX.append(hierName);
					percentMDX.append(".CURRENTMEMBER) is ");
				}
				else{
					percentMDX.append("iif(");
					percentMDX.append(hierName);
					percentMDX.append(".PREVMEMBER is ");
				}
				percentMDX.append("NULL, NULL, ");

				dMDX.append("(");
				dMDX.append(labelOfDataItem);
				if (function.equals ("PERCENTCHANGE_PREVIOUS_YEAR")){
					dMDX.append(")");
				} else {
					dMDX.append(", ");
					dMDX.append(hierName);
					dMDX.append(".CURRENTMEMBER)");
				}
				dMDX.append(" - ") ;
				dMDX.append("(");
				dMDX.append(labelOfDataItem);
				dMDX.append(", ");
				if (function.equals("PERCENTCHANGE_PREVIOUS_YEAR")){
					dMDX.append("ParallelPeriod(");
					dMDX.append(hierUName);
					dMDX.append(",1,");
					dMDX.append(hierName);
					dMDX.append(".CURRENTMEMBER");
				}
				else{
					dMDX.append(hierName);
					dMDX.append(".PREVMEMBER)");
				}
				if (function.equals("PERCENTCHANGE_PREVIOUS_YEAR")){
					dMDX.append("))");
				}
				dMDX.append(")");

				percentMDX.append("( ( ");
				percentMDX.append(dMDX.toString());
				percentMDX.append(") / (");
				percentMDX.append(labelOfDataItem);
				percentMDX.append(", ");
				if (function.equals("PERCENTCHANGE_PREVIOUS_YEAR")){
					percentMDX.append("ParallelPeriod(");
					percentMDX.append(hierUName);
					percentMDX.append(",1,");
					percentMDX.append(hierName);
					percentMDX.append(".CURRENTMEMBER");
				} else{
					percentMDX.append(hierName);
					percentMDX.append(".PREVMEMBER)");
				}
				if (function.equals ("PERCENTCHANGE_PREVIOUS_YEAR")){
					percentMDX.append("))");
				}
				percentMDX.append(")");
				MDXExpression.append(percentMDX);

			} else if (function.equals ("CUMULATIVE")) {

				// Without a period, aggregate from the start of the time hierarchy
				if (tcmExpress.getPeriod() == null ) {
					// The core nested iif aggregates with PeriodsToDate at the top level when the
					// current member's level ordinal is above 1. Otherwise it aggregates from the
					// All member, or returns NULL when the measure is empty. Optional outer guards
					// return null on total members.
					StringBuffer cumulativeMDX = new StringBuffer();

					boolean addParen1 = false;
					boolean addParen2 = false;

					cumulativeMDX.append("iif(");
					// fullyQualifiedName is set only for an OLAP time hierarchy, so a time item
					// from a string expression never gets these guards. Each guard opens an iif
					// that is closed at the end through its flag.
					if((isTotalingOn.equalsIgnoreCase(BusinessQuery.GRANDTOTAL) ||
						isTotalingOn.equalsIgnoreCase(BusinessQuery.ALLTOTAL)) &&
						isTimeToBeQualified(model,role,false) && fullyQualifiedName!=null){

						cumulativeMDX.append(hierName);
						cumulativeMDX.append(".CURRENTMEMBER is STRTOMEMBER(");
						cumulativeMDX.append ('"');
						cumulativeMDX.append(fullyQualifiedName);
						cumulativeMDX.append(".");
						cumulativeMDX.append("[&T");
						cumulativeMDX.append(grandTotal);
						cumulativeMDX.append("]");
						cumulativeMDX.append ('"');
						cumulativeMDX.append(")");
						cumulativeMDX.append(", null, iif(");
						addParen1 = true;
					}

					// The subtotal guard also needs more than one non-measure item on the time
					// item's axis, as worked out in subTotalOnRow and subTotalOnColumn.
					if ( (( role==Role.ROW && subTotalOnRow) || (role==Role.COLUMN && subTotalOnColumn)) &&
						(isTotalingOn.equalsIgnoreCase(BusinessQuery.SUBTOTAL) ||
						isTotalingOn.equalsIgnoreCase(BusinessQuery.ALLTOTAL))&&
						isTimeToBeQualified(model,role,true) && fullyQualifiedName!=null ){

						cumulativeMDX.append(hierName);
						cumulativeMDX.append(".CURRENTMEMBER is STRTOMEMBER(");
						cumulativeMDX.append ('"');
						cumulativeMDX.append(fullyQualifiedName);
						cumulativeMDX.append(".");
						cumulativeMDX.append("[&S");
						cumulativeMDX.append(subTotal);
						cumulativeMDX.append("]");
						cumulativeMDX.append ('"');
						cumulativeMDX.append(")");
						cumulativeMDX.append(", null, iif(");
						addParen2 = true;
					}

					cumulativeMDX.append(hierName);
					cumulativeMDX.append(".CURRENTMEMBER.level.ordinal > 1 ");
					cumulativeMDX.append(", AGGREGATE(PeriodsToDate(");
					cumulativeMDX.append(hierUName);
					cumulativeMDX.append(", ");
					cumulativeMDX.append(hierName);
					cumulativeMDX.append(".CURRENTMEMBER), ");
					cumulativeMDX.append(labelOfDataItem);
					cumulativeMDX.append(" )");
					cumulativeMDX.append(", ");
					cumulativeMDX.append("iif(isempty(");
					cumulativeMDX.append(labelOfDataItem);
					cumulativeMDX.append("), NULL, ");
					cumulativeMDX.append("AGGREGATE(PeriodsToDate(");
					cumulativeMDX.append(hierName);
					cumulativeMDX.append(".[All],");
					cumulativeMDX.append(hierName);
					cumulativeMDX.append(".CURRENTMEMBER), ");
					cumulativeMDX.append(labelOfDataItem);
					cumulativeMDX.append(" )");
					cumulativeMDX.append(" ))");
					// Each guard left one iif open, so one closing parenthesis is added per guard,
					// after the core expression is complete.
					if (addParen1){
						cumulativeMDX.append(" )");
					}
					if (addParen2){
						cumulativeMDX.append(" )");
					}
					MDXExpression.append(cumulativeMDX);
				}
				else {
					// With a period, a helper member [Measures].[&#&<label of tcmDataItem>] is
					// added to cummulate. It may follow a MEMBER clause added above for an orphan
					// measure. When the period's level lies above the current member's level, the
					// formula aggregates from the period's first descendant at the current level
					// through the current member. Otherwise it aggregates from the period to the
					// current member's ancestor at the period's level.
					cummulate.append(newline);
					cummulate.append("MEMBER ");
					cummulate.append("[Measures].[&#&");
					cummulate.append(nameOfExp);
					cummulate.append("] AS");
					cummulate.append(newline+newtab);
					cummulate.append("'");


					cummulate.append("iif(");
					cummulate.append(tcmExpress.getPeriod());
					cummulate.append(".Level.Ordinal < ");
					cummulate.append(hierName);
					cummulate.append(".CURRENTMEMBER.level.Ordinal, ");

					cummulate.append("AGGREGATE(Head(Descendants(");
					cummulate.append(tcmExpress.getPeriod());
					cummulate.append(", ");
					cummulate.append(hierName);
					cummulate.append(".CURRENTMEMBER.Level,SELF),1).Item(0):");
					cummulate.append(hierName);
					cummulate.append(".CURRENTMEMBER,");
					cummulate.append(labelOfDataItem);
					cummulate.append("), ");

					cummulate.append("AGGREGATE(");
					cummulate.append(tcmExpress.getPeriod());
					cummulate.append(": Tail(Ancestors(");
					cummulate.append(hierName);
					cummulate.append(".CURRENTMEMBER, ");
					cummulate.append(tcmExpress.getPeriod());
					cummulate.append(".Level,SELF),1).Item(0),");
					cummulate.append(labelOfDataItem);
					cummulate.append("))'");

					// Refer to the [&#& member added to cummulate
					StringBuffer cumulativeMDX = new StringBuffer();
					// The returned expression yields NULL where the measure is empty, and
					// otherwise reads the helper member, which the query must define from
					// cummulate.
					cumulativeMDX.append("iif(");
					cumulativeMDX.append("ISEMPTY(");
					cumulativeMDX.append(labelOfDataItem);
					cumulativeMDX.append("), NULL,");
					cumulativeMDX.append("[Measures].[&#&");
					cumulativeMDX.append(nameOfExp);
					cumulativeMDX.append("])");
					MDXExpression.append (cumulativeMDX);

				}
			} else {
				// Reached for any function value other than the five handled above.
				MessageFormatter mft =
					IQDataServicesResourceBundle.getMessageFormatter(
					"TimeMeasureExpressionNoGoodFunction.txt" );
				_logger.error(mft);
				throw new GenerationException( mft );
			}

			return MDXExpression.toString();
		} else {
			// Reached when no result item was recognised as a time hierarchy; no MDX is produced.
			MessageFormatter mft =
				IQDataServicesResourceBundle.getMessageFormatter(
				"TimeMeasureExpressionNoTimeHierarchy.txt" );
			throw new GenerationException( mft );
		}

	}

	/**
	 * Evaluate the selected items of a role to see if the time hierarchy
	 * member has to be qualified for totals.
	 * @param model The query model passed
	 * @param role The role whose selected items are checked
	 * @param subTotalCheck true to check for subtotals, false for grand totals
	 * @return boolean true if a time hierarchy is selected and the item count fits the total type
	 */
	private static boolean isTimeToBeQualified(DataSelection model, Role role, boolean subTotalCheck){

		boolean isTimeToBeQualified = false;
		// ct counts the role's selected items that are not aggregate usage, up to and including
		// the first time hierarchy, because the loop breaks there. Items [Product, Time] give 2,
		// so the subtotal check passes and the grand check fails. Items [Time, Product] give 1,
		// with the opposite result.
		int ct = 0 ;
		try{
			List<SelectedItem> selectedItems = model.getSelectedItems(role);
			for (SelectedItem selectedItem : selectedItems){
				DataItem item = selectedItem.getItem();
				ExpressionInterface expression = item.getExpression();
				ct++ ;
				if (item.getUsage()==DataItemActionType.USAGE_AGGREGATE) {
					ct-- ;
					continue ;
				}

				if (expression instanceof Hierarchy)
				{

					// If hierarchy then cast it to hierarchy
					Hierarchy omaH = (Hierarchy) expression;
					Dimension omaD = omaH.getOwningDimension();
					int dimType = omaD.getDimensionType();
					if (dimType == 0) {

						isTimeToBeQualified = true;
						break;
					}
				}
			}
		} catch (MetadataException e) {
			// Any metadata failure yields false. The checks below only ever clear the flag, so it
			// stays false.
			isTimeToBeQualified = false;
		}
		// One counted item means the time hierarchy is alone or first on the axis, so there is no
		// subtotal level for it to be qualified against.
		if (subTotalCheck && isTimeToBeQualified && ct == 1){
			isTimeToBeQualified = false;
		}

		// More than one counted item means another item precedes the time hierarchy, so the grand
		// total guard is not applied for this role.
		if (!subTotalCheck && isTimeToBeQualified && ct > 1){
			isTimeToBeQualified = false;
		}

		return isTimeToBeQualified;
	}
}

package com.ralnoro.iquery.strategies.sas.oma.olap;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryRankFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FractionOfTotalExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeExpressionMeasure;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds per-run state that the elimination methods fill in and applyHiddenInWith reads, so one
 * instance serves one query, and eliminateHiddenRoles must run before applyHiddenInWith or no
 * hidden WITH entries are produced.
 */
@Deprecated
public class MDXGeneration extends AbstractCodeGenerator{
	private DataSelection model;
	private BusinessModel bmModel;
	protected Map resultItemMap;

	/**
	 * Maps a result item label to its dimension unique name. Insertion order is kept, and a second
	 * item with the same label overwrites the first.
	 */
	Map specialHierachyForSlicer = new LinkedHashMap();

	/**
	 * Set by eliminateHiddenRoles to the first hidden measure in result order.
	 */
	DataItem firstMeasureHidden = null;
	boolean moreThanOneBackground = false;


	List hiddenResults = new ArrayList();
	List totalPercentTemp = new ArrayList();
	private MetadataInterface metaI = null;	
	boolean isFractionalTotalExpressionTurnOnTotalingRow = false;
	boolean isFractionalTotalExpressionTurnOnTotalingColumn = false;

	int numberOfRows =0;
	int numberOfColumns =0;

	int numberOfMeasuresCount =0;

	/**
	 * Uses the platform line separator, so the generated text differs between platforms.
	 */
	String newline = System.getProperty("line.separator");
	String newtab = "     ";

	private static final Logger _logger = LogManager.getLogger(MDXGeneration.class);






	private String getHierarchyNameForExpression(DataItem resultItem) throws MetadataException {
		String returnString = null;
		returnString = BusinessQueryOLAPUtil.getHierarchyName(resultItem.getBusinessModel(),resultItem);
		return returnString;
	}

	/**
	 * A null or empty source list adds nothing, so only then may the target be null.
	 */
	private static void addToList(List addedToList, List addingList) {
		if (( addingList == null ) || (addingList.size() <= 0))
			return;
		else addedToList.addAll(addingList);

	}

	/**
	 * Gathers the data items used by row and column steps, including left expressions of
	 * data-based filters and rank qualifiers. A result item with any steps of its own is added
	 * together with its steps' items. Duplicates are kept, since callers only test membership.
	 */
	private static List buildDataItemListInSteps(DataSelection model) {
		List   allSteps = new ArrayList();
		List dataItemInSteps = new ArrayList();
		allSteps.addAll(model.getSteps(Role.ROW));
		allSteps.addAll(model.getSteps(Role.COLUMN));
		Iterator it = allSteps.iterator();
		Iterator listIt =model.getResultItems().iterator();
		while(it.hasNext()){
			StepInterface step = (StepInterface) it.next();		
			dataItemInSteps.addAll(step.getResources(DataItem.class, 0xffff));
			if (step instanceof BusinessQueryDataBasedFilter ){
				BusinessQueryDataBasedFilter bqDF = (BusinessQueryDataBasedFilter)step;
				List leftExpression = bqDF.getLeftExpression();
				if (leftExpression!=null){
					Iterator check2 = leftExpression.iterator();
					while (check2.hasNext()){
						ExpressionInterface expr = (ExpressionInterface)check2.next();
						if (expr instanceof DataItem){
							dataItemInSteps.add(expr);
						}
					}
				}
			}else if (step instanceof BusinessQueryRankFilter ){
				BusinessQueryRankFilter bqDF = (BusinessQueryRankFilter)step;
				List leftExpression = bqDF.getRankQualifiers();
				if (leftExpression!=null){
					Iterator check2 = leftExpression.iterator();
					while (check2.hasNext()){
						ExpressionInterface expr = (ExpressionInterface)check2.next();
						if (expr instanceof DataItem){
							dataItemInSteps.add(expr);
						}
					}
				}
			}
		}

		while (listIt.hasNext()){
			DataItem resultItem = (DataItem)listIt.next();			
			List steps =  resultItem.getSteps();
			if (steps.size()>0){
				dataItemInSteps.add(resultItem);
				Iterator iterator = steps.iterator();
				while (iterator.hasNext()){
					StepInterface resultStep = (StepInterface)iterator.next();
					dataItemInSteps.add(resultStep.getResources(DataItem.class, 0xffff));
					if (resultStep instanceof DataItemDataBasedFilter ){
						DataItemDataBasedFilter bqDF = (DataItemDataBasedFilter)resultStep;
						List leftExpression = bqDF.getLeftExpression();
						if (leftExpression!=null){
							Iterator check2 = leftExpression.iterator();
							while (check2.hasNext()){
								ExpressionInterface expr = (ExpressionInterface)check2.next();
								if (expr instanceof DataItem){
									dataItemInSteps.add(expr);
								}
							}
						}
					}else if (resultStep instanceof DataItemRankFilter ){
						DataItemRankFilter bqDF = (DataItemRankFilter)resultStep;
						List leftExpression = bqDF.getRankQualifiers();
						if (leftExpression!=null){
							Iterator check2 = leftExpression.iterator();
							while (check2.hasNext()){
								ExpressionInterface expr = (ExpressionInterface)check2.next();
								if (expr instanceof DataItem){
									dataItemInSteps.add(expr);
								}
							}
						}
					}
				}	
			}
		}
		return dataItemInSteps;
	}
	/**
	 * Sort criteria entries may be data items or lists of them. Lists are flattened one level, and
	 * only their data item elements are kept.
	 */
	private static List buildDataItemListInSort(DataSelection model) {
		List allDataItemInAnySort = new ArrayList();
		List morelist= new ArrayList();
		List rowSort = model.getSortCriteria(Role.ROW);
		Iterator listItA = rowSort.iterator();
		while (listItA.hasNext()){
			Object item = listItA.next();
			if (item instanceof DataItem)
				allDataItemInAnySort.add((DataItem)item);
			else if (item instanceof List)
				morelist.addAll((List)item);
		}

		List colSort = model.getSortCriteria(Role.COLUMN);
		Iterator listItB = colSort.iterator();
		while (listItB.hasNext()){
			Object item = listItB.next();
			if (item instanceof DataItem)
				allDataItemInAnySort.add((DataItem)item);
			else if (item instanceof List)
				morelist.addAll((List)item);
		}
		Iterator listIt =model.getResultItems().iterator();
		while (listIt.hasNext()){
			Object item = listIt.next();
			if (item instanceof DataItem){
				DataItem daItem =(DataItem)item;
				morelist.addAll(daItem.getSortCriteria());
			}
		}
		Iterator moreIt = morelist.iterator();
		while (moreIt.hasNext()){
			Object item = moreIt.next();
			if (item instanceof DataItem)
				allDataItemInAnySort.add((DataItem)item);
		}
		return allDataItemInAnySort;
	}

	// Builds WITH clause entries for the hidden result items: hidden measures only when
	// they are used in steps, sorts or are the first hidden measure; other items as sets.
	protected String applyHiddenInWith(){
		StringBuffer WITHClause = new StringBuffer();
		List steps =  buildDataItemListInSteps(model);
		List sort =    buildDataItemListInSort( model);
		Iterator hIter = hiddenResults.iterator();
		while(hIter.hasNext()){
			DataItem hiddenItem = (DataItem)hIter.next();
			boolean isInSteps = steps.contains(hiddenItem);
			boolean isInSort = sort.contains(hiddenItem);
			// When the item itself is not used, its chain of references is followed to the base
			// item. From here on the base item, not the reference, supplies the label, the map key
			// and the expression.
			if (steps.size()>0 && (!isInSteps)){
				while (hiddenItem instanceof DataItemReference)
					hiddenItem = ((DataItemReference)hiddenItem).getBaseDataItem();
				isInSteps =steps.contains(hiddenItem);
			}
			if (sort.size()>0 && (!isInSort)){
				while (hiddenItem instanceof DataItemReference)
					hiddenItem = ((DataItemReference)hiddenItem).getBaseDataItem();
				isInSort =sort.contains(hiddenItem);
			}

			boolean isFirstHidden = false;
			// The first hidden measure gets a member only when no measure has been counted.
			if (hiddenItem.equals( firstMeasureHidden ) && this.numberOfMeasuresCount == 0){
				isFirstHidden = true;
			}

			ExpressionInterface resultItemExpression = hiddenItem.getExpression();
			// Time expression measures get no WITH entry and no entry in resultItemMap.
			if (resultItemExpression instanceof TimeExpressionMeasure)
				continue;
			String checkLabel = hiddenItem.getLabel();
			StringBuffer label = new StringBuffer();
			StructureOfDataItem resultItemStructure = hiddenItem.getStructure();
			if (resultItemStructure == StructureOfDataItem.STRUCTURE_MEASURE){
				if (isInSteps || isInSort || isFirstHidden ){
					WITHClause.append(newline);
					WITHClause.append("MEMBER ");
					// A measure labelled Sales becomes [Measures].[&1Sales]. Other structures
					// become a set named [&1Sales].
					label.append("[Measures].[&1");
				}
				else
					continue;
			}else{

				WITHClause.append(newline);
				WITHClause.append("SET ");
				label.append("[&1");
			}
			checkLabel = replaceQuoteWithDoubleQuote(checkLabel);
			label.append(checkLabel);
			label.append("]");
			// The label is recorded before the expression is built.
			resultItemMap.put(hiddenItem, label.toString());
			String mdxExpression = buildCoreExpressionWithMetaI(hiddenItem, metaI, totalPercentTemp);
			WITHClause.append(label.toString());
			WITHClause.append(" AS");
			WITHClause.append(newline+newtab);
			// The expression text is wrapped in single quotes as given.
			WITHClause.append("'");
			WITHClause.append(mdxExpression);
			WITHClause.append("'");


		}
		return WITHClause.toString();
	}
	// Moves hidden measures out of the result items into hiddenResults and records
	// non-default hierarchies without steps for the slicer.
	protected List eliminateHiddenRoles(List resultItems){
		int numberOfResults = 0;
		int end = resultItems.size()-1;
		List listofDefaultHier = new ArrayList();
		Iterator ite = resultItems.iterator();
		try {
			while(ite.hasNext()){
				DataItem res = (DataItem)ite.next();
				ExpressionInterface expression = res.getExpression();
				Role _role = model.getResultItemRole(res);
				// Only this first pass defaults a missing role. The second pass sends null-role
				// items to the hierarchy branch.
				if (_role == null)
					_role = Role.COLUMN; // OK no role set
				// The first pass lists dimensions whose hidden, step-free item uses the
				// dimension's first hierarchy, taken as its default. The second pass consults that
				// list.
				if ((expression instanceof Hierarchy) && (res.getSteps().size()==0)){
					if (_role.equals(Role.HIDDEN)){
						Hierarchy expressH =(Hierarchy)expression;
						String unName = expressH.getUniqueName();
						String uDefaultName = "";
						List hierList = expressH.getOwningDimension().getHierarchies();
						if (hierList!=null && hierList.size()>0){
							Hierarchy defaultHierarchy = (Hierarchy)hierList.get(0);
							uDefaultName = defaultHierarchy.getUniqueName();
						}
						if (unName.equalsIgnoreCase(uDefaultName)){
							listofDefaultHier.add(expressH.getOwningDimension().getUniqueName());
						}
					}
				}
			}

			boolean pickUpMeasure = true;

			// After a removal, end and the index both step back, so the item that moved into this
			// slot is examined next.
			for (;numberOfResults <= end && numberOfResults <=resultItems.size();){
				DataItem _resultItem = (DataItem)resultItems.get(numberOfResults);
				StructureOfDataItem _structure = _resultItem.getStructure(); 
				ExpressionInterface expression  = _resultItem.getExpression();
				Role _role = model.getResultItemRole(_resultItem);
				if (_role != null && _structure==StructureOfDataItem.STRUCTURE_MEASURE){
					if (_role==Role.HIDDEN){
						resultItems.remove(numberOfResults);
						if (pickUpMeasure){
							firstMeasureHidden = _resultItem; // first hidden measure
							pickUpMeasure = false;
						}
						hiddenResults.add(_resultItem);
						end--;
						numberOfResults--;
					}
				}else {
					// A step-free item on a non-default hierarchy goes to the slicer map, unless
					// its dimension already has a hidden default hierarchy item.
					if ((expression instanceof Hierarchy) && (_resultItem.getSteps().size()==0)){
						Hierarchy expressH =(Hierarchy)expression;
						String unName = expressH.getUniqueName();
						String uDefaultName = "";
						List hierList = expressH.getOwningDimension().getHierarchies();
						if (hierList!=null && hierList.size()>0){
							Hierarchy defaultHierarchy = (Hierarchy)hierList.get(0);
							uDefaultName = defaultHierarchy.getUniqueName();
						}
						if (!unName.equalsIgnoreCase(uDefaultName)){
							if (!listofDefaultHier.contains(expressH.getOwningDimension().getUniqueName())){
								specialHierachyForSlicer.put(_resultItem.getLabel(), expressH.getOwningDimension().getUniqueName());
							}
						}
					}
				}
				numberOfResults++;			
			}

		} catch (MetadataException ex) {
			// A metadata failure ends both passes. The item at the current index is dropped, which
			// is the first item if the failure came in the first pass, and later items are not
			// examined.
			if (_logger.isEnabled(Level.ERROR)) { 
				_logger.error(ex.getLocalizedMessage(), ex); 
			}
			resultItems.remove(numberOfResults);
			end--;
			numberOfResults--;
		}		

		return resultItems;	
	}

	// Removes non-output hierarchy items without steps that are not slicer hierarchies
	// and whose hierarchy passes the security check.
	protected List eliminateBackgroundRoles(List resultItems){
		int moreThanOneBackgroundNumber = 0;
		int end = resultItems.size()-1;
		int numberOfResults = 0;
		for (;numberOfResults <= end && numberOfResults <=resultItems.size();){
			DataItem _resultItem = (DataItem)resultItems.get(numberOfResults);
			Role _role = null;
			try {
				// If the role cannot be read, it stays null and the item is kept.
				_role = model.getResultItemRole(_resultItem);
			} catch (MetadataException eDataItem) {
				// the role stays unknown
			}
			if (_role != null && !Role.isOutputResultRole(model, _role)){
				ExpressionInterface expression  = _resultItem.getExpression();
				List steps = _resultItem.getSteps();
				if ((expression instanceof Hierarchy) && (steps.size()==0)){
					if (!specialHierachyForSlicer.containsKey(_resultItem.getLabel())){
						// The item is removed only when its hierarchy can be looked up and has a
						// top member. Otherwise it stays in the result.
						boolean continueIt = checkHierSecurity(_resultItem);
						if (continueIt){
							resultItems.remove(numberOfResults);
							end--;
							numberOfResults--;
							moreThanOneBackgroundNumber++;
						}
					}
				}
			}		
			numberOfResults++;
		}
		// Set as soon as any item is removed, despite the name.
		if (moreThanOneBackgroundNumber > 0)
			moreThanOneBackground = true;
		return resultItems;
	}

	protected boolean checkHierSecurity(DataItem expression){

		boolean continueIt = true;
		String cubeName = null;
		try {
			Filter filter = new Filter();		
			BusinessModel bm = bmModel;
			// Falls back to the selection's base model when no business model was set.
			if (bmModel==null)
				bm = model.getBaseModel();
			String hierName = BusinessQueryOLAPUtil.getHierarchyName(bm, expression);
			cubeName = BusinessQueryOLAPUtil.getCubeName(bm, expression);
			filter.setCubeName(cubeName);
			filter.setUniqueHierarchyName(hierName);			
			HierarchyInterface hierarchy = metaI.getHierarchy(filter);				
			// A hierarchy with no top member reports false, which keeps the item in the result.
			MemberInterface topMember = hierarchy.getTopMember();
			if (topMember == null)
				continueIt =  false;		

		} catch (MetadataException e) {
			if (_logger.isEnabled(Level.ERROR)) { 
				_logger.error(IQMetadataResourceBundle.getStringResource("BusinessQueryOLAPNoDimensionName.txt"), e); 
			}
			continueIt = false;
		} catch (OLAPException e) {
			// A failed OLAP lookup also reports false, so the item is kept.
			continueIt = false;
		}
		return continueIt;
	}


	// Removes fraction-of-total items whose denominator axis is empty and turns off
	// totals that are no longer needed.
	protected List eliminateInvalidFractionTotals(List resultItems){
		int end = resultItems.size()-1;
		int numberOfResults = 0;
		boolean removeAnyFractionalExpressionRow =false;
		boolean removeAnyFractionalExpressionColumn =false;
		ExpressionInterface ex = null;
		FractionOfTotalExpression fe = null;
		for (int ctR =0;ctR <= end && ctR <=resultItems.size();ctR++){
			DataItem _resultItem = (DataItem)resultItems.get(ctR);
			ex = _resultItem.getExpression();
			if (ex instanceof FractionOfTotalExpression){
				fe = (FractionOfTotalExpression)ex;
				// A denominator type of 2 needs columns and a type of 3 needs rows. Items whose
				// axis is empty are dropped, and the index steps back to stay on the next item.
				if ((fe.getDenominatorType() == 2) && (numberOfColumns == 0)){
					resultItems.remove(ctR);
					removeAnyFractionalExpressionRow =true;
					end--;
					ctR--;
				}else if ((fe.getDenominatorType() == 3) && (numberOfRows == 0)){
					resultItems.remove(ctR);
					removeAnyFractionalExpressionColumn =true;
					end--;
					ctR--;
				}
			}
		}

		// The recount runs on the list left after the removals above.
		end = resultItems.size()-1;
		numberOfResults = 0;
		int fracRow = 0;
		int fracCol = 0;
		try {
			while (numberOfResults < end){
				DataItem _resultItem = (DataItem)resultItems.get(numberOfResults);
				ex = _resultItem.getExpression();
				if (ex instanceof FractionOfTotalExpression){
					fe = (FractionOfTotalExpression)ex;
					DataItem dFe = fe.getDenominator();
					// A fraction item with no denominator counts toward both axes.
					if (dFe==null){
						fracRow++;
						fracCol++;
					}else{
						Role rFe = model.getResultItemRole(dFe);
						if (rFe == Role.ROW)
							fracRow++;
						else if (rFe == Role.COLUMN)
							fracCol++;
					}				
				}
				numberOfResults++;			
			}

			// The row total is cleared only if this class turned it on, a row-type fraction was
			// dropped, and no remaining fraction counts toward columns.
			if ((isFractionalTotalExpressionTurnOnTotalingRow) && (fracCol==0) && (removeAnyFractionalExpressionRow)){
				model.setTotalType(BusinessQuery.TOTAL_NONE, Role.ROW); // no occurrence for fraction total in column, remove the total
				isFractionalTotalExpressionTurnOnTotalingRow = false;
			}
			if ((isFractionalTotalExpressionTurnOnTotalingColumn) && (fracRow==0) && (removeAnyFractionalExpressionColumn)){
				model.setTotalType(BusinessQuery.TOTAL_NONE, Role.COLUMN); // no occurrence for fraction total in row, remove the total
				isFractionalTotalExpressionTurnOnTotalingColumn = false;
			}
		} catch (MetadataException e) {
			// Callers get null rather than a list when a denominator role cannot be read.
			return null;
		}
		return resultItems;
	}



}

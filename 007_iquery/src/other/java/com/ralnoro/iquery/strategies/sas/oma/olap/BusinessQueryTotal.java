/*
 * Generates MDX text fragments that add totals, subtotals and grand totals for one data item to an
 * OLAP query. The constructor fixes the item, its labels and its totaling type; getTotalMember
 * must succeed before the WITH SET builders, which return null while totalingDefinition is null.
 * generateTotalingMDX is the main path: it picks a branch from the total type and list sizes,
 * appends MEMBER and SET definitions, and chains them through rowLabel, which each stage reads and
 * replaces and getTotalSETLabel exposes. Counters, rowLabel and applyTotalSort live on the
 * instance, so repeated calls continue numbering and accumulate sort text.
 */
package com.ralnoro.iquery.strategies.sas.oma.olap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessQueryActionType;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BusinessQueryTotal {
 
	int emptycount1      = 1;
	int emptycount2      = 2;
	/**
	 * Holds the second measure number from the latest createEmptyMDX call, so the FILTER that
	 * follows that call in generateTotalingMDX tests the measure just defined.
	 */
	int emptycountOld;
    /**
     * Numbers the [&&SETn] unions built in generateTotalingMDX; only the ALLTOTAL aggregate-member
     * branch advances it.
     */
    int setCount         = 2;
    
    String totalingType;
    String defaultTotalLabel;
    String labelForDataItemInSet;
    BusinessQueryActionType sortType; 	 
    String mergerMeasures;
    DataSelection dataSelection;
    DataItem dataItem;
    String totalingDefinition;
    String totalingDefinition2;
    String dataItemLabel;
    String totaledDataItemLabel;
    String totalStringUsed;
    /**
     * A single space means no grand total label was given; generateWITHGrandALLMDXMember and
     * getTotalGrandForALLTotalMember replace it with "&T" on first use and keep that value.
     */
    String grandTotalLabelAllTotals= " ";
    /**
     * Label of the newest set built by generateTotalingMDX; each stage uses it as input and
     * overwrites it with its own set name, and getTotalSETLabel returns it.
     */
    String rowLabel;
    /**
     * Copied from the caller's flag in generateTotalingMDX and possibly forced true there when the
     * merged measures equal the first member's measure in braces.
     */
    boolean measureAtTop = false;
    boolean applyMergedMeasure = false;
    /**
     * Appended to by mergeMeasureWithColumn whenever a sort is active and merged measures exist;
     * it is not cleared, so getAppliedTotalSort returns the text from every such call on this
     * instance.
     */
    StringBuffer applyTotalSort = new StringBuffer();
    
    /**
     * dataItem must be non-null because its label is read at once; totalingDefinition starts null,
     * so the WITH SET builders yield null until getTotalMember sets it.
     */
    public BusinessQueryTotal(DataItem dataItem, String totalingType, String defaultTotalLabel, String labelForDataItemInSet) 
    {
        this.totalingType = totalingType; 
        this.dataItemLabel = dataItem.getLabel(); 
        this.defaultTotalLabel = defaultTotalLabel; 
        this.labelForDataItemInSet = labelForDataItemInSet; 
        this.dataItem = dataItem;
        this.totalingDefinition = null; 
        this.totaledDataItemLabel = null; 
    }

    /**
     * Reflects the latest generateTotalingMDX call, which may have forced it true.
     */
    public boolean isMeasureOnTop()
    {
    	return measureAtTop;
    }
    
    public String getMergedMeasure()
    {
       return mergerMeasures;
    }   
    
    /**
     * Produces UNION(targetSet, ...) whose second argument is a right-nested CROSSJOIN chain of
     * the currentSet members in braces. With currentSet [A, B] and targetSet T the text grows to
     * "UNION(T, CROSSJOIN({A}, {B}, " and the trailing ", " becomes "))", giving "UNION(T,
     * CROSSJOIN({A}, {B}))".
     */
    public String generateUNIONMDX(List firstMembers,String targetSet, List currentSet, List dataItemSet,List AllTotalMdx,boolean nonEmpty)
    {
    	StringBuffer finalSet = new StringBuffer();
		// Counts the parentheses to close at the end; it is raised to one just below for the UNION
		// itself and by one for each CROSSJOIN opened.
		int numCrosjoinsAdded = 0;
		if (nonEmpty)
		{
		  finalSet.append("NON EMPTY UNION");
		}
		else
		{
		  finalSet.append("UNION");
		}
		finalSet.append("(");
		
		boolean addCrossjoins = false; 
		boolean measureInHeader = false;
		int numGroupByItems = dataItemSet.size();
		if (numGroupByItems > 1 ) {addCrossjoins = true;}
	       
		numCrosjoinsAdded++;
		Iterator itr = dataItemSet.iterator();
		while (itr.hasNext()) 
	     {
			DataItem dataItem = (DataItem) itr.next();
			if (dataItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE)
			{
					measureInHeader = true;
			}
	     }
		
		finalSet.append(targetSet);
		finalSet.append(", ");
		
		// With no current members the union is closed at once with the first entry of
		// firstMembers, as "UNION(T, F)"; firstMembers must then hold at least one element.
		if (currentSet.size() == 0)
		{
		  String firstMember =  (String) firstMembers.get(0);
          finalSet.append(firstMember);
          finalSet.append(")");
          return finalSet.toString();
		}
		
		if (currentSet.size() != 1)
		{
		    Iterator Itr = currentSet.iterator();
		    while (Itr.hasNext())
	        {
		      String currentMembers = (String) Itr.next();
		      // A CROSSJOIN is opened before every member except the last, so three members give
		      // UNION(T, CROSSJOIN({A}, CROSSJOIN({B}, {C}))) with three closing parentheses.
		      if ( Itr.hasNext() )
		      {
			    finalSet.append("CROSSJOIN");
			    finalSet.append("(");
			    ++numCrosjoinsAdded;
		      }
		
		      if (currentMembers !=  null)
		      { 
		  	    finalSet.append("{");
		  	    finalSet.append(currentMembers);
		  	    finalSet.append("}, "); 
		      }
	        }
		}
		else
		{
		  // A lone null member makes the method return targetSet bare, with no UNION around it.
		  String currentMembers = (String) currentSet.get(0);
		  if (currentMembers == null)
		  {
		    return targetSet;
		  }
		  // A single member needs no CROSSJOIN; the closing step turns "UNION(T, {A}, " into
		  // "UNION(T, {A})".
		  finalSet.append("{");
		  finalSet.append(currentMembers);
		  finalSet.append("}, ");
		}
     
		if (finalSet.length() > 2 )
		{
		  // close every open UNION/CROSSJOIN in place of the trailing ", "
		  StringBuffer parenToAppend = new StringBuffer();
		  for (int i =0; i < numCrosjoinsAdded; i++)
		  {
		    parenToAppend.append(")");
	      }
		  finalSet.replace(finalSet.length() -2,
		  finalSet.length(), parenToAppend.toString());
		}
		
		return finalSet.toString();
    	
    }
    
   /**
    * Builds the label of the total set, of the form "[dataItemLabelANDtotalingLabel]".
    * Returns null when no totaling applies or no total definition exists yet.
    */
     public String getTotalSetMDX() { 
     	// Unlike the other builders, this method logs the no-totaling case as an error before
     	// returning null.
     	if (totalingType.equals("TOTAL_NONE")) {
     		Logger.error(IQDataServicesResourceBundle.getStringResource("BusinessQueryTotalNoTotaling.txt"), this);
     		return null;
     	}

	    if (totalingType.equals("TOTAL_NONE")) {
		    return null;
	    }
      
	    // totalingDefinition is set only by getTotalMember, so this returns null until that call
	    // has succeeded.
	    if (totalingDefinition == null) {
	        return null;
	    }
	    StringBuffer totalingLabel = new StringBuffer();
	    totalingLabel.append("[");
	    totalingLabel.append(dataItemLabel);
	    totalingLabel.append("AND");
	    totalingLabel.append(defaultTotalLabel);
	    totalingLabel.append("]");
 	
	    // The label is kept so a later generateWITHMDXCombinedSet can name this set; with
	    // dataItemLabel "Region" and defaultTotalLabel "Total" it is "[RegionANDTotal]".
	    totaledDataItemLabel = totalingLabel.toString();
	    return this.totaledDataItemLabel;
    }
	
	public String getTotalType() {
		return totalingType;
	}

    /**
    * Generates the WITH SET that combines the data item set with the totaled data item,
    * of the form " SET [dataItemLabelANDtotalingLabel] AS  '{dataItemSet, totaledLabel}' ".
    */
    public String generateWITHMDXCombinedSet(DataSelection dataSelection, Role qType) { 
     	if (totalingType.equals("TOTAL_NONE")) {
    		return null;
	    }
      
	    if (totalingDefinition == null) {
	        return null;
	    }

	    StringBuffer totalingMDX = new StringBuffer();
	    StringBuffer totalingLabel = new StringBuffer();

	    totalingLabel.append("[");
	    totalingLabel.append(dataItemLabel);
	    totalingLabel.append("AND");
	    totalingLabel.append(defaultTotalLabel);
	    totalingLabel.append("]");
 
	    // The second element is whichever label getTotalSetMDX or generateWITHMDXSet stored last,
	    // so the call order decides it; after getTotalSetMDX the result reads " SET
	    // [RegionANDTotal] AS  '{item, [RegionANDTotal]}' ".
	    String qTypeString = totaledDataItemLabel;
		
	    totalingMDX.append(" ");   
	    totalingMDX.append("SET");
	    totalingMDX.append(" ");
	    totalingMDX.append(totalingLabel.toString());
	    totalingMDX.append(" AS ");
	    totalingMDX.append(" '");
		    totalingMDX.append("{");
		    totalingMDX.append(labelForDataItemInSet);
		    totalingMDX.append(", ");
		    totalingMDX.append(qTypeString);
		    totalingMDX.append("}");
        totalingMDX.append("' ");
     	return totalingMDX.toString();
    }

 
	
    /**
     * Generates the WITH SET holding the total definition,
     * of the form " SET [dataItemLabelTOTAL ]  AS  '{totalingDefinition}' ".
     */
    public String generateWITHMDXSet() { 
     	if (totalingType == "TOTAL_NONE") {
     		return null;
     	}
      
	    if (totalingDefinition == null) {
	        return null;
	    }
	 
	    StringBuffer totalingMDX = new StringBuffer();
	    StringBuffer totalingLabel = new StringBuffer();
	    
	    totalingLabel.append("[");
	    totalingLabel.append(dataItemLabel);
	    totalingLabel.append("TOTAL");
	    totalingLabel.append(" ");
	    totalingLabel.append("]");
	 
	    // Overwrites the label getTotalSetMDX stored, so a generateWITHMDXCombinedSet after this
	    // call refers to "[RegionTOTAL ]" instead of "[RegionANDTotal]".
	    totaledDataItemLabel = totalingLabel.toString();
	    
	    totalingMDX.append(" ");   
	    totalingMDX.append("SET");
	    totalingMDX.append(" ");
	    totalingMDX.append(totaledDataItemLabel);
	    totalingMDX.append(" ");
	    totalingMDX.append(" AS ");
	    totalingMDX.append(" '{");
	    totalingMDX.append(totalingDefinition);
	    totalingMDX.append("}' ");
	    
	    return totalingMDX.toString();
	}

	/**
	 * Returns the plain data item label, not a bracketed set label.
	 */
	public String getTotalingLabel() {
	    if (totalingType == "TOTAL_NONE") {
    		return null;
    	}
	    return dataItemLabel;
	}
	
	/**
	 * Ignored for items with no totaling, so their grand total label stays at the single-space
	 * default.
	 */
	public void setGrandTotalLabelForAllTotals(String grandTotalLabelAllTotals)
	{
		if (totalingType == "TOTAL_NONE") {
    		return;
    	}
		this.grandTotalLabelAllTotals = grandTotalLabelAllTotals;
	}
	
	/**
	 * total expresssion is of the form '[dataitemname].[totalingLabel]'
	 * 
	 * @return String value that is the total expression.
	 */
	public String getTotalingDefinition() {
	    if (totalingType == "TOTAL_NONE") {
    		return null;
    	}
		// Set by getTotalMember, so this is null before that call has succeeded.
		return totalingDefinition;
	}
	
	/**
	 * total expresssion is of the form '[dataitemname].[&&FRACTIONAL$totalingLabel]'
	 * 
	 * @return String value that is the total expression.
	 */
	public String getTotalingFractionalDefinition() {
	    if (totalingType == "TOTAL_NONE") {
    		return null;
    	}
		// totalingDefinition2 is set only by generateWITHMDXFractionalMember, so this is null
		// before that call.
		return totalingDefinition2;
	}
	
	/**
     * This method generates the MEMBER definition of the following format
     * MEMBER [dim1].[hier1].[level1].[Total] as 'Aggregate(
	 */
    public String generateWITHMDXMember() {
    	if (totalingType == "TOTAL_NONE") {
          	return null;
          }
    
	    // Only items whose expression is a hierarchy, level or dimension get a total member; any
	    // other expression yields null.
	    ExpressionInterface expr = dataItem.getExpression();
	    if (!(expr instanceof Hierarchy || expr instanceof Level || expr instanceof Dimension)) {
	    	return null;
	    }
	    
	    String uniqueName = null;
	    // A MetadataException while resolving the unique name is logged and turned into a null
	    // result, so callers must expect null here too.
	    try {
	    	uniqueName = BusinessQueryOLAPUtil.getUniqueNameWithHierarchyAllMember(dataItem);
	    } catch (MetadataException me) {
    		Logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationHierNameAllMemberException.txt"), this);
    		return null;
    	}
	    
        StringBuffer totalingMDX = new StringBuffer();
	    	totalingMDX.append(" ");
		    totalingMDX.append("MEMBER");
		    totalingMDX.append(" ");
		    totalingMDX.append(uniqueName);
		    totalingMDX.append(".[");
		    totalingMDX.append(defaultTotalLabel);
		    // The text stops inside an open Aggregate( and quote, so the caller must append the
		    // aggregated set and the closing parenthesis and quote.
		    totalingMDX.append("] as 'Aggregate(");
	    return totalingMDX.toString();
	 
    }

    /**
     * Null until generateTotalingMDX has run on this instance.
     */
    public String getTotalSETLabel()
    {
      return rowLabel;	
    }
    /**
     * Generates the MEMBER definition of the grand total of all totals, of the format
     * MEMBER [dim1].[hier1].[level1].[grandTotalLabel] as 'Aggregate(
     * A blank grand total label is replaced by "&T".
     */
    public String generateWITHGrandALLMDXMember()
    {
    	if (totalingType == "TOTAL_NONE") {
          	return null;
          }
    
	    ExpressionInterface expr = dataItem.getExpression();
	    if (!(expr instanceof Hierarchy || expr instanceof Level || expr instanceof Dimension)) {
	    	return null;
	    }
	    
	    String uniqueName = null;
	    try {
	    	uniqueName = BusinessQueryOLAPUtil.getUniqueNameWithHierarchyAllMember(dataItem);
	    } catch (MetadataException me) {
    		Logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationHierNameAllMemberException.txt"), this);
    		return null;
    	}
	    
        StringBuffer totalingMDX = new StringBuffer();
	    totalingMDX.append(" ");
	    totalingMDX.append("MEMBER");
	    totalingMDX.append(" ");
	    totalingMDX.append(uniqueName);
	    totalingMDX.append(".[");
	    // Replacing the blank default also updates the field, so later calls see "&T" as well.
	    if (grandTotalLabelAllTotals.equalsIgnoreCase(" "))
		{
	      grandTotalLabelAllTotals = "&T";
		} 
	    totalingMDX.append(grandTotalLabelAllTotals);
	    totalingMDX.append("] as 'Aggregate(");
		
	    return totalingMDX.toString();
    		
    }
	/**
     * Builds the total member, of the form uniqueName.[totalingLabel],
     * and keeps it as the totaling definition.
     * 
     * @return String value that is the total definition.
     */
	public String getTotalMember() {
	    if (totalingType == "TOTAL_NONE") {
    		return null;
    	}
	    ExpressionInterface expr = dataItem.getExpression();
	    if (!(expr instanceof Hierarchy || expr instanceof Level || expr instanceof Dimension)) {
	    	return null;
	    }
	    
		    String uniqueName = null;
		    try {
		    	uniqueName = BusinessQueryOLAPUtil.getUniqueNameWithHierarchyAllMember(dataItem);
		    } catch (MetadataException me) {
	    		Logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationHierNameAllMemberException.txt"), this);
	    		return null;
	    	}
		    
		    StringBuffer totalingMDX = new StringBuffer();
		    totalingMDX.append(uniqueName);
		    totalingMDX.append(".[");
		    totalingMDX.append(defaultTotalLabel);
		    totalingMDX.append("]");
		    // The result, for example U.[Total] for unique name U and default label Total, becomes
		    // totalingDefinition, which lets getTotalSetMDX, generateWITHMDXSet and
		    // generateWITHMDXCombinedSet produce text.
		    totalingDefinition = totalingMDX.toString();
		    return totalingDefinition;
	 
	}

	/**
	 * Generates the total MDX (sub totals, all totals or grand totals) of one axis.
	 * Returns the empty string when there is nothing to total; the label of the
	 * resulting set is kept and can be read with getTotalSETLabel().
	 */
	public String generateTotalingMDX(String totalType,  boolean measureUnionOrCrossJoin, boolean usingUnion,
          String mdxRows, String rowForSuppresEmpty,
		  List  totalSetMDX,  List totalColSet,  List members, 
		  List aggregateTotalsExprs, boolean nonEmpty, List headerSet, List currentColSet,
		  List currentRowSet, List totalLabels, List expressions, List grandTotalExprs, 
		  Role qType, List setLabels,  StringBuffer mergedMeasures,
		  boolean measureToplevel, boolean suppressEmptyRows,
		  Map measurePerItem,List dimensionSet, Role otherRole,int stripEmptySubtotalValue,
          boolean nonEmptyValue,DataSelection dataSel) {
			
        // dataSet keeps only the non-measure members; its size, beside the sizes of members and
        // headerSet, steers the branch choice below.
        List dataSet = new ArrayList();
        // A missing other role is treated as HIDDEN so the equals tests further down do not meet
        // null.
        if (otherRole == null)
        {
        	otherRole = Role.HIDDEN;	
        }
		measureAtTop = measureToplevel;
		dataSelection = dataSel;
		// sortType must be set here before mergeMeasureWithColumn runs, which most branches may
		// call; dataSel must be non-null.
		sortType = dataSelection.getSortDirection(qType);
		
		Iterator itr = members.iterator();
		while (itr.hasNext()) 
	    {
			DataItem dataItem = (DataItem) itr.next();
			if (dataItem.getStructure() != StructureOfDataItem.STRUCTURE_MEASURE)
			{
				dataSet.add(dataItem);	
			}
		}
		
		StringBuffer mdxTotals = new StringBuffer();
		// rowLabel starts as the caller's row set and is replaced each time a new named set wraps
		// it.
		rowLabel = mdxRows;
		// No header entries means nothing to total; rowLabel still holds mdxRows afterwards.
		if (headerSet.size() == 0) return "" ;
	   
		boolean suppressedTotals = false;
		boolean createOneMoreSet = false;
		// Only SUBTOTAL with more members than header entries sets this; it lets the
		// aggregate-member loop reach header index 0 and prefixes the current member of the first
		// dimension.
		if (members.size() > headerSet.size())
		{
			if (totalType.equalsIgnoreCase("SUBTOTAL"))
			{	
			   createOneMoreSet = true;
			}
		}
		
		// A grand total that is not merged by union or crossjoin closes each open aggregate from
		// totalSetMDX over mdxRows; suppressEmptyRows is passed as setGrandTotalingLine's
		// createOneMoreSet, so with suppression no [&&GRANDTOT<role>&] set is defined.
		if (totalType.equalsIgnoreCase("GRANDTOTAL") && !measureUnionOrCrossJoin && !usingUnion)
		{
		   String grandTotalLabel =  "[&&GRANDTOT" + qType.toString() + "&]" ;
		   mdxTotals.append(setGrandTotalingLine(headerSet,mdxRows,grandTotalLabel,totalSetMDX,totalColSet,members,aggregateTotalsExprs,suppressEmptyRows,nonEmpty));
		   
		   // Without suppression the grand total set, in braces, becomes rowLabel so the measure
		   // merge wraps it.
		   if (!suppressEmptyRows){
		     rowLabel = "{" + "[&&GRANDTOT" + qType.toString() + "&]" + "}";
	         String sortedTotal = mergeMeasureWithColumn(mergedMeasures,measureToplevel,qType);  
             if (sortedTotal.length() > 0 )
	         {
		       mdxTotals.append(sortedTotal);
	         }
		   }	
		   return mdxTotals.toString(); 		
		}
		else if ( ( (totalType.equalsIgnoreCase("SUBTOTAL") || totalType.equalsIgnoreCase("ALLTOTAL") || suppressEmptyRows)
				&& members.size() == 1 && !measureUnionOrCrossJoin && !usingUnion )
				|| ( headerSet.size() == 1 && totalType.equals("ALLTOTAL") && otherRole.equals(qType)
				&& dataSet.size() == 1 && members.size() == 2 ) )
        {
			
			// The total set is named per role; for any other total type the caller's
			// rowForSuppresEmpty is kept as the name.
			if (totalType.equalsIgnoreCase("SUBTOTAL")) 
			{
				rowForSuppresEmpty = "[&&SUBTOT" + qType.toString() + "&]";
			}
			else if (totalType.equalsIgnoreCase("ALLTOTAL"))
			{
				rowForSuppresEmpty = "[&&ALLTOT" + qType.toString() + "&]";	
			}
			
			String sortedTotal = "[&&MERGETOTALMEASURE" + qType.toString() + "&]" ;
			 StringBuffer mdxMergedTotal = new StringBuffer();
			 
			 // The first entry of totalSetMDX is left open by its builder and is closed here over
			 // mdxRows with ")' ".
			 mdxMergedTotal.append((String) totalSetMDX.get(0));
			 mdxMergedTotal.append(mdxRows);
			 mdxMergedTotal.append(")' ");
			 String myString = mergedMeasures.toString();
		     StringBuffer todo = new StringBuffer();
	         todo.append("{");
	         todo.append((String) measurePerItem.get(members.get(0)));
	         todo.append("}");
				
		    // When the merged measures are exactly the first member's measure in braces,
		    // measureAtTop becomes true whatever the caller passed, which skips the MERGETOP set
		    // below and puts the measures first in the crossjoin; measurePerItem must map the
		    // first member.
		    if (myString.equalsIgnoreCase(todo.toString()))
		    {
  		       measureAtTop = true;
		    }
		    
		    // The total set is UNION(mdxRows, headerSet[0]), adding the single total member to the
		    // rows.
		    mdxMergedTotal.append(" SET " ); 
		    mdxMergedTotal.append(rowForSuppresEmpty);
		    mdxMergedTotal.append(" AS 'UNION(");
		    mdxMergedTotal.append(mdxRows);
		    mdxMergedTotal.append(",");
		    mdxMergedTotal.append((String) headerSet.get(0));
		    
		    mdxMergedTotal.append(")' ");
		    
		    // applyMergedMeasure records that a sort is active on this same axis.
		    if (!(dataSelection.getSortDirection(qType)).equals(BusinessQueryActionType.SORT_NONE)
		    		&& otherRole.equals(qType))
		   {
			this.applyMergedMeasure = true;
		   }
			
			// A subtotal whose measure is not on top gets an extra [&&MERGETOP<role>&] set
			// crossjoining the measure with the total set, and later steps refer to that set
			// instead.
			if (totalType.equalsIgnoreCase("SUBTOTAL") && !measureAtTop) 
			{
			    mdxMergedTotal.append(" SET ");
		  	    String mergeTop = "[&&MERGETOP" +qType.toString() + "&]";
		  	    mdxMergedTotal.append(mergeTop);
				mdxMergedTotal.append(" AS 'CROSSJOIN(");
			    mdxMergedTotal.append(todo.toString());
				mdxMergedTotal.append(",");
				mdxMergedTotal.append(rowForSuppresEmpty);
				mdxMergedTotal.append(")'");
			    
				rowForSuppresEmpty = mergeTop;
			}
		    
		    mdxMergedTotal.append(" SET " ); 
		    mdxMergedTotal.append(sortedTotal);
		    mdxMergedTotal.append(" AS '");
		  
		    if (otherRole != null)
		    {	
		    	// On the other role's axis the merged measures are crossjoined with the total set,
		    	// measures first when measureAtTop; with suppressed rows the raw mdxRows replace
		    	// the total set. On another axis the set is just the total set or, when
		    	// suppressing, mdxRows.
		    	if (otherRole.equals(qType) && !suppressEmptyRows)
		    	{
		    		if (measureAtTop)
		    		{
		    			mdxMergedTotal.append("CROSSJOIN(");
		    			mdxMergedTotal.append(myString);
		    			mdxMergedTotal.append(",");
		    			mdxMergedTotal.append(rowForSuppresEmpty);
		    			mdxMergedTotal.append(")");
		    				
		    		}
		    		else
		    		{
		    		   mdxMergedTotal.append("CROSSJOIN(");
		    		   mdxMergedTotal.append(rowForSuppresEmpty);
		    		   mdxMergedTotal.append(",");
		    		   mdxMergedTotal.append(myString);
		    		   mdxMergedTotal.append(")");
		    		}	
		    	}
		    	else if (otherRole.equals(qType) && suppressEmptyRows)
		    	{
		    		if (measureAtTop)
		    		{
		    			mdxMergedTotal.append("CROSSJOIN(");
		    			mdxMergedTotal.append(myString);
		    			mdxMergedTotal.append(",");
		    			mdxMergedTotal.append(mdxRows);
		    			mdxMergedTotal.append(")");
		    		}
		    		else 
		    		{
		    			mdxMergedTotal.append("CROSSJOIN(");
		    			mdxMergedTotal.append(mdxRows);
		    			mdxMergedTotal.append(",");
		    			mdxMergedTotal.append(myString);
		    			mdxMergedTotal.append(")");
		    		}
		    	}   
		    	else if (suppressEmptyRows)
		    	{
                   	mdxMergedTotal.append(mdxRows);
		    	}
		    	else
		    	{
		    	mdxMergedTotal.append(rowForSuppresEmpty);
		        }
		    	
		    	mdxMergedTotal.append("'");
		    	// From here the merged set is the label the caller reads through getTotalSETLabel.
		    	rowLabel = sortedTotal;
		    }

		    mdxTotals.append(mdxMergedTotal.toString());
		    return mdxTotals.toString();
        }
		
		// Multi-level case for ALLTOTAL, SUBTOTAL or suppressed rows.
		if ((totalType.equals("ALLTOTAL") || totalType.equals("SUBTOTAL") || suppressEmptyRows)
				&& headerSet.size() > 0)
		{
			List setTotalLabel = new ArrayList();
			// The member loop walks header indices from the last down to endvalue+1. endvalue 0
			// skips index 0; -1 includes it, either for createOneMoreSet or when suppressing or
			// nonEmptyValue, which also marks the totals as suppressed. With three header entries
			// and endvalue 0 it defines members for indices 2 and 1.
			int startvalue = headerSet.size() - 1;
			int colIndex = 0;
			StringBuffer totalMDXSet = new StringBuffer();
				  
			if (totalType.equals("ALLTOTAL"))
			{
				rowForSuppresEmpty = "[&&ALLTOT" + qType.toString() + "&]"  ;
			}
			else if (totalType.equals("SUBTOTAL"))
			{	
			    rowForSuppresEmpty = "[&&SUBTOT" + qType.toString() + "&]"  ;
			}
				
			int endvalue = 0;
			if ((totalType.equals("SUBTOTAL")) && (createOneMoreSet)) 
			{
				endvalue = -1;
			}
			else if (suppressEmptyRows || nonEmptyValue)
			{
				endvalue = -1;
		    	suppressedTotals = true;
			}
			
		    if (headerSet.size() > 0)
		    {
		       int totalSet = currentColSet.size();
			   int totalUsed = 1;
			   // one aggregate MEMBER per header level, intersected with the current set
			   while (startvalue > endvalue)
			   {
				  totalMDXSet.append(" MEMBER ");
				  totalMDXSet.append((String) headerSet.get(startvalue));
				  setTotalLabel.add(headerSet.get(startvalue));
				 
				  totalMDXSet.append(" AS 'AGGREGATE(INTERSECT(");
				  totalMDXSet.append(rowLabel);
				  totalMDXSet.append(", ");
				  int parenCount = 0;
				  if (createOneMoreSet && dimensionSet.size() > 1)
				  {
                    totalMDXSet.append("CROSSJOIN(");
                    totalMDXSet.append("{");
                    totalMDXSet.append((String) dimensionSet.get(0));
                    totalMDXSet.append(".currentmember}, ");
                    parenCount++;
				  }
				  // colIndex carries over between passes, so each pass starts its chain at its own
				  // level. Each element but the last opens a CROSSJOIN; the last is
				  // totalLabels[colIndex] followed by parenCount closing parentheses. On a first
				  // pass over two columns this gives INTERSECT(rowLabel,
				  // CROSSJOIN({r0.currentmember}, t1)).
				  for (; colIndex < totalSet; colIndex++)
				  {
				     if ((colIndex + 1) >= totalSet)
				     {
				       totalMDXSet.append((String) totalLabels.get(colIndex));
				       StringBuffer parentheses = new StringBuffer();
				       for (int j = 0; j < parenCount; j++)
				       {
				         parentheses.append(")");
				       }
				       totalMDXSet.append(parentheses.toString());
				     }
				     else
				     {
				       totalMDXSet.append("CROSSJOIN(");
				       // On the pass for header index 1 the second element is the first row
				       // dimension's current member crossjoined with totalLabels[1], which opens
				       // two CROSSJOINs and so counts two parentheses.
				       if ((colIndex == 1) && (startvalue == 1))
				       {
					     totalMDXSet.append("{");
					     totalMDXSet.append((String) currentRowSet.get(0));
					     totalMDXSet.append(".currentmember}, ");
					     totalMDXSet.append("CROSSJOIN(");
					     ++parenCount;
					     totalMDXSet.append((String) totalLabels.get(colIndex));
					     totalMDXSet.append(", ");
				       }
				       else if (totalUsed == 1)
				       {
					     totalMDXSet.append("{");
					     totalMDXSet.append((String) currentRowSet.get(colIndex));
					     totalMDXSet.append(".currentmember}, ");
				       }
				       else
				       {	
					     totalMDXSet.append((String) totalLabels.get(colIndex));
				         if (colIndex < totalLabels.size())
				         {
					       totalMDXSet.append(", ");
				         }
				       }
				       ++parenCount;
				     }
				  }
				  // The two extra parentheses close INTERSECT and AGGREGATE before the quote.
				  totalMDXSet.append("))'");
				  startvalue--; 
				  colIndex = startvalue;
				  // totalUsed counts passes; it equals 1 only on the first.
				  ++totalUsed;
			   }
		    }
			   
			if (totalMDXSet.length() > 0)
			{
			   mdxTotals.append(totalMDXSet.toString());
			}
			
			// grandTotalFlag selects the deeper path: set when there are more than two header
			// entries, or exactly two with more than two non-measure members.
			int grandTotalFlag = 0;
			if (headerSet.size() > 2)
			{	  
			  grandTotalFlag = 1;		  
			}
			else if ((headerSet.size() == 2) && (dataSet.size() > 2))
			{
			  grandTotalFlag = 1;		
			}
			
			// Shallow case, always without the grand total flag: two header entries, two members,
			// or a same-axis request with more than two members of which two are non-measure.
			if ((headerSet.size() == 2 && grandTotalFlag == 0)
					|| (members.size() > 2 && grandTotalFlag == 0 && dataSet.size() == 2 && qType.equals(otherRole))
					|| (members.size() == 2 && grandTotalFlag == 0))
			{
			   if ((totalType.equals("SUBTOTAL") && !suppressEmptyRows)
					   || (totalType.equals("ALLTOTAL") && otherRole.equals(qType) && dataSet.size() == 1 && members.size() == 2)
					   || (nonEmptyValue && totalType.equals("ALLTOTAL")))
			   {
				  // The new set unions rowLabel with a crossjoin of a measure or total label and a
				  // header entry, and is then hierarchized into the per-role total set, which
				  // becomes rowLabel.
				  StringBuffer totA = new StringBuffer();
		    	  totA.append(" SET [&&SET");
				  totA.append(setCount);
				  totA.append("] AS 'UNION(");
				  totA.append(rowLabel);
				  totA.append(", CROSSJOIN("); 
				 
				  // With one header entry and two members, or in the same-axis case, the first
				  // member's measure is crossjoined with headerSet[0]; otherwise totalLabels[0]
				  // with headerSet[1], which needs at least two header entries.
				  if ((headerSet.size() == 1) && members.size() == 2)
				  {
				     totA.append((String) measurePerItem.get(members.get(0))); 
				     totA.append(", {");
				     totA.append((String) headerSet.get(0));
				  }
				  else if (members.size() > 2 && grandTotalFlag == 0 && dataSet.size() == 2 && qType.equals(otherRole) && !nonEmptyValue)
				  {
				 	  totA.append((String) measurePerItem.get(members.get(0))); 
				  	  totA.append(", {");
				  	  totA.append((String) headerSet.get(0));
				  }
				  else 
				  {
				    totA.append((String) totalLabels.get(0));
				    totA.append(", {");
				    totA.append((String) headerSet.get(1));
		          }
		    	  totA.append("}))'");
		    	  totA.append(" SET ");
	    	      totA.append(rowForSuppresEmpty);  
   			      totA.append(" AS 'HIERARCHIZE([&&SET");
			      totA.append(setCount);
			      totA.append("])'");
			      rowLabel = rowForSuppresEmpty;
			      mdxTotals.append(totA.toString());
			   }
			   else if (totalType.equals("ALLTOTAL") && !suppressedTotals)
			   {
				  StringBuffer totA = new StringBuffer();
				  totA.append(" MEMBER ");
	 			  totA.append((String) headerSet.get(0));
	 			  totA.append(" AS 'AGGREGATE(");
		          totA.append(rowLabel); 
	              totA.append(")'");	
			
	  			  if (!suppressEmptyRows)
	  			  {
	  			    totA.append(" SET [&&TOTALED");
	  			    totA.append((String) currentColSet.get(0));
	  			    totA.append("&&] AS '{");
	                totA.append((String) totalLabels.get(0));
	  			    totA.append(",");
	  			    totA.append((String) headerSet.get(0));
	  			    totA.append("}'");
	  			  
				    if (!nonEmptyValue)
				    {					    			    
				      totA.append(" SET [&&SET");
					  totA.append(setCount);
					  totA.append("] AS 'UNION(");	
				      totA.append(rowLabel);
				      totA.append(", CROSSJOIN("); 
				      totA.append("[&&TOTALED");
				      totA.append((String) currentColSet.get(0));
				      totA.append("&&], {");
				      totA.append((String) headerSet.get(1));
			          totA.append("}))'");
			          totA.append(" SET ");
				      totA.append(rowForSuppresEmpty);
				      totA.append(" AS 'HIERARCHIZE([&&SET");
				      totA.append(setCount);
				      totA.append("])'");
				      rowLabel = rowForSuppresEmpty;
		            }
	  			  }
				  ++setCount;
	  			  if (!suppressedTotals)
	  			  {
	  				mdxTotals.append(totA.toString());
	  			  }
			   }
			   
		       // Strip-empty members are made in this branch only with two header entries.
		       // createEmptyMDX runs before the test, so its counters advance even when its text
		       // is discarded, and it sets emptycountOld, which the FILTER reads, so the call must
		       // come first.
		       if (stripEmptySubtotalValue > 0 && headerSet.size() == 2)
		       {
		          String lastString = createEmptyMDX(currentRowSet, headerSet, setLabels, totalType);
		          if (lastString.length() > 0 && !suppressEmptyRows && !nonEmptyValue)
		          {
	        		mdxTotals.append(lastString); 
	        		StringBuffer stripEmpty = new StringBuffer();
	        		stripEmpty.append(" SET "); 
	        		String sortedString = "[&&EMPTIEDTOTALED" + qType.toString() + "&&]" ;
	            	stripEmpty.append(sortedString);
			        stripEmpty.append(" AS 'FILTER("); 
			        stripEmpty.append(rowLabel);
			        stripEmpty.append(",  [MEASURES].[@STRIPEMPTYSUBTOTAL");
			        stripEmpty.append(emptycountOld);
			        // The FILTER keeps only tuples whose second strip measure differs from
			        // -7777777777, the value createEmptyMDX assigns when its conditions hold.
			        stripEmpty.append("] <> -7777777777)' ");
			        rowLabel = sortedString;
			        mdxTotals.append(stripEmpty); 
		          }
		       }
		       // Measures are merged last so the merge wraps whichever set rowLabel names at that
		       // point.
		       String sortedStringNew = mergeMeasureWithColumn(mergedMeasures,measureToplevel,qType);  
		       if (sortedStringNew.length() > 0 )
		       {
			      mdxTotals.append(sortedStringNew);
		       }
			}
			else if (grandTotalFlag == 1 && !suppressEmptyRows)
			{
				List measureTotalExprs = new ArrayList();
				StringBuffer sorts = new StringBuffer();
				StringBuffer grandTotalSet = new StringBuffer();
			
				if ((totalType.equals("SUBTOTAL")) || (totalType.equals("ALLTOTAL")))
			    {
					StringBuffer measureTotalAsSet = new StringBuffer();
				
					// Levels run from the last header index down to endValue+1: with three entries
					// both indices 2 and 1 for SUBTOTAL, only index 2 for ALLTOTAL.
					int startValue = headerSet.size()-1;
					int endValue = 1;
					if (totalType.equals("SUBTOTAL"))
					{
						endValue = 0;
					}
					while (startValue > endValue)
					{
					    measureTotalAsSet.append(" MEMBER ");
					    String temp = (String) headerSet.get(startValue);
				        // The member is named by cutting the header entry at its last dot and
				        // adding .[&S]; each entry must contain a dot, since lastIndexOf returning
				        // -1 makes substring throw.
				        String temp1 = temp.substring(0, temp.lastIndexOf("."));
				        measureTotalAsSet.append(temp1);
				        measureTotalAsSet.append(".[&S] AS 'AGGREGATE(INTERSECT(");
					    
					    StringBuffer hier1ent = new StringBuffer();
					    hier1ent.append(temp1);
					    hier1ent.append(".[&S]");
					    // These [&S] names are collected for the SubTotal sets below, which take
					    // them by position.
					    measureTotalExprs.add(hier1ent.toString());
					  
					    measureTotalAsSet.append(rowLabel);
					    measureTotalAsSet.append(", ");
					    int caseForSubtotal = 0;
					    // The chain always begins with the current member of dimensionSet[0], so
					    // that list must not be empty.
					    measureTotalAsSet.append("CROSSJOIN(");
						measureTotalAsSet.append("{");
						measureTotalAsSet.append((String) dimensionSet.get(0));
						measureTotalAsSet.append(".currentmember}, ");
						++caseForSubtotal;
					    
					    int rowSet = currentColSet.size();
					    int ibegin = 0;
					    // ALLTOTAL starts the total labels at index 1, SUBTOTAL at 0.
					    if (totalType.equals("ALLTOTAL"))
				        {
					        ibegin = 1;
				        }
					    for (int j=ibegin;j<rowSet;j++)
					    {
	                      if ((j+1) < rowSet)
		                  {
	                        measureTotalAsSet.append("CROSSJOIN(");
	                        ++caseForSubtotal;
		                  }
					      measureTotalAsSet.append((String) totalLabels.get(j));
	                      if ((j+1) < rowSet)
	                      {
	                        measureTotalAsSet.append(",");
	                      }
					    }
					    StringBuffer parenToAppend = new StringBuffer();
					    for (int k=0; k < caseForSubtotal ; k++) 
				        {
						  parenToAppend.append(")");
					    }
					    measureTotalAsSet.append(parenToAppend.toString());
					    // Closes INTERSECT and AGGREGATE after the CROSSJOIN parentheses counted
					    // above.
					    measureTotalAsSet.append("))'");
					    startValue--; 
					}
					if (measureTotalAsSet.length() > 0 )
					{
					  mdxTotals.append(measureTotalAsSet);
					}	
				      
					// setTotalLabel was filled by the first member loop, one entry per aggregate
					// member, highest header index first.
					if (setTotalLabel.size() > 0 && !suppressEmptyRows)
				    { 
					    StringBuffer measureTotalAsSameSet = new StringBuffer();
					    int sizeOfList = setTotalLabel.size();
					    int parenthesisCount = 0;
					    int measureCount = 0;
						String hierLabel = "[" + qType.toString() + "SubTotal";
					    
					    // each subtotal set is the union of the previous one with the next crossjoin
					    while (measureCount < sizeOfList)
					    {	
	                       ++measureCount;
	                       measureTotalAsSameSet.append(" SET ");
					       measureTotalAsSameSet.append(hierLabel);
					       measureTotalAsSameSet.append(measureCount);
					   
					       // sorts is refilled each round, so after the loop it names the last
					       // SubTotal set, for example [<role>SubTotal2] with two entries, which
					       // the HIERARCHIZE below uses.
					       sorts.delete(0, sorts.length());
					       sorts.append(hierLabel);
					       sorts.append(measureCount);
					       sorts.append("]");
					   
	                       measureTotalAsSameSet.append("] AS 'UNION(");
	                       if (measureCount == 1)
					       {
					        measureTotalAsSameSet.append(rowLabel);
					        measureTotalAsSameSet.append(", ");
					       }
					       else
					       {
					        measureTotalAsSameSet.append(hierLabel);
					        measureTotalAsSameSet.append(measureCount-1);
					        measureTotalAsSameSet.append("], ");
					       }	  
	                       measureTotalAsSameSet.append("CROSSJOIN("); 	
	                       measureTotalAsSameSet.append((String) measurePerItem.get(members.get(0)));
	                       measureTotalAsSameSet.append(", ");
					       ++parenthesisCount;
						   // e8 is the last index; every element before it opens a CROSSJOIN and
						   // is followed by a comma.
						   int e8 = setTotalLabel.size() - 1;  
						   int counts = 0;
						   while (counts < setTotalLabel.size())
                           {
						      if (counts < e8)
						      {  
	                           measureTotalAsSameSet.append("CROSSJOIN("); 	
	                           ++parenthesisCount;
							  }
						      // The first set starts with totalLabels[0] for SUBTOTAL or
						      // totalLabels[1] for ALLTOTAL, then takes setTotalLabel entries
						      // shifted by one; later sets start with setTotalLabel[1] and then
						      // the collected [&S] names, so a second set needs two entries in
						      // setTotalLabel.
						      if (measureCount == 1)
					          {
								if (counts == 0)
								{
									if (totalType.equals("SUBTOTAL")){
									  measureTotalAsSameSet.append((String) totalLabels.get(counts));
								    }
    								else {
    								  measureTotalAsSameSet.append((String) totalLabels.get(counts + 1));
								    }
								}
							    else
						    	{
								  measureTotalAsSameSet.append((String) setTotalLabel.get(counts - 1));
                                }
							    if (counts < e8)
							    {
									measureTotalAsSameSet.append(",");
								}
					          }
						      else
						      {
							    if (counts == 0)
							    {  
							      measureTotalAsSameSet.append((String) setTotalLabel.get(counts + 1));
							    }
							    else
							    {	 	  
							      measureTotalAsSameSet.append((String) measureTotalExprs.get(counts - 1));
							    }
							    if (counts < e8)
							    {
								  measureTotalAsSameSet.append(",");
							    }						  
						      }
						      ++counts;
					       }
						
						   StringBuffer parenToAppend = new StringBuffer();
						   for (int y=0; y < parenthesisCount ; y++) 
						   {
							parenToAppend.append(")"); 
						   }
						   // Reset so the next set counts only its own parentheses.
						   parenthesisCount = 0;
						   measureTotalAsSameSet.append(parenToAppend.toString());
						   measureTotalAsSameSet.append(")'"); 
					    }	
	                    mdxTotals.append(measureTotalAsSameSet.toString());
				    }	
					 
					// For ALLTOTAL each open expression is closed over rowLabel, then
					// [<role>GRANDTOTAL] is built as a right-nested crossjoin: entries a, b, c
					// give CROSSJOIN(a,CROSSJOIN(b,c)).
					if (totalType.equals("ALLTOTAL") || suppressEmptyRows)
					{
					    StringBuffer crossJoinedTotal = new StringBuffer();
					    int expressionCount = 0;
					    for (Object mdxExpr : expressions)
					    {
					      crossJoinedTotal.append(mdxExpr);
					      crossJoinedTotal.append(rowLabel);
					      crossJoinedTotal.append(")' ");
					      expressionCount++;
					    }
					    mdxTotals.append(crossJoinedTotal.toString());
					    
					    Iterator grandTotals = grandTotalExprs.iterator();
					    StringBuffer grandTotalMDX = new StringBuffer();
					    grandTotalMDX.append(" SET ");
					    grandTotalSet.append("[" + qType.toString() + "GRANDTOTAL]");
					    grandTotalMDX.append(grandTotalSet.toString());
					    grandTotalMDX.append(" AS '");
					    int crossjoinCount = 0;
					    while (grandTotals.hasNext())
					    {
					      String grandTotalExpr = (String) grandTotals.next();
					      if (grandTotals.hasNext())
					      {
					        grandTotalMDX.append("CROSSJOIN(");
					        crossjoinCount++;
					      }
					      grandTotalMDX.append(grandTotalExpr);
					      if (grandTotals.hasNext())
					      {
					        grandTotalMDX.append(",");
					      }
					    }
					    StringBuffer parenToAppend = new StringBuffer();
					    for (int k = 0; k < crossjoinCount; k++)
					    {
					      parenToAppend.append(")");
					    }
					    grandTotalMDX.append(parenToAppend.toString());
					    grandTotalMDX.append("' ");
					    mdxTotals.append(grandTotalMDX.toString());
					}
			    }
				
				StringBuffer hierarchized = new StringBuffer();
				// ALLTOTAL hierarchizes the union of the last SubTotal set with the grand total
				// set, SUBTOTAL only the last SubTotal set; rowLabel moves to the total set name
				// even when neither is emitted.
				if (totalType.equals("ALLTOTAL") && !suppressEmptyRows && !nonEmptyValue)
				{
				    hierarchized.append(" SET ");
				    hierarchized.append(rowForSuppresEmpty);
				    hierarchized.append(" AS 'HIERARCHIZE(UNION(");
				    hierarchized.append(sorts.toString());
				    hierarchized.append(",");
				    hierarchized.append(grandTotalSet);
				    hierarchized.append("))'");
				}
				else if (totalType.equals("SUBTOTAL") && !suppressEmptyRows)
				{
				    hierarchized.append(" SET ");
				    hierarchized.append(rowForSuppresEmpty);
				    hierarchized.append(" AS 'HIERARCHIZE(");
				    hierarchized.append(sorts.toString());
				    hierarchized.append(")'");
				}
				mdxTotals.append(hierarchized.toString());
				rowLabel = rowForSuppresEmpty;
				
				// Same strip-empty step as in the shallow case, but here for any number of header
				// entries.
				if (stripEmptySubtotalValue > 0)
				{
				    String lastString = createEmptyMDX(currentRowSet, headerSet, setLabels, totalType);
				    if (lastString.length() > 0 && !suppressEmptyRows && !nonEmptyValue)
				    {
				      mdxTotals.append(lastString);
				      StringBuffer stripEmpty = new StringBuffer();
				      stripEmpty.append(" SET ");
				      String sortedString = "[&&EMPTIEDTOTALED" + qType.toString() + "&&]" ;
				      stripEmpty.append(sortedString);
				      stripEmpty.append(" AS 'FILTER(");
				      stripEmpty.append(rowLabel);
				      stripEmpty.append(",  [MEASURES].[@STRIPEMPTYSUBTOTAL");
				      stripEmpty.append(emptycountOld);
				      stripEmpty.append("] <> -7777777777)' ");
				      rowLabel = sortedString;
				      mdxTotals.append(stripEmpty);
				    }
				}
				String sortedString = mergeMeasureWithColumn(mergedMeasures,measureToplevel,qType);  
	            if (sortedString.length() > 0 )
	            {
		           mdxTotals.append(sortedString);
	            }
			}
			else if (totalType.equals("ALLTOTAL") && suppressEmptyRows && otherRole.equals(qType)
					&& (qType.equals(Role.ROW) || qType.equals(Role.COLUMN))
					&& members.size() > 2 && headerSet.size() > 2)
			{
				rowLabel = mdxRows;
				String sortedTotal = mergeMeasureWithColumn(mergedMeasures,measureToplevel,qType);  
			    if (sortedTotal.length() > 0 )
			    {
			       mdxTotals.append(sortedTotal);
			    }
			}
		}
		// When no branch matches, the result is the empty string.
		return mdxTotals.toString();
    }
	
	/**
	 * Needs sortType from generateTotalingMDX. Without a sort it crossjoins merged measures with
	 * rowLabel, measures first when measureToplevel, and renames rowLabel; with no merged measures
	 * it returns an empty string and leaves rowLabel. With a sort it always aliases rowLabel and,
	 * if measures exist, appends to applyTotalSort a crossjoin with [&&SORTEDCOL&] for columns or
	 * [&&SORTEDROW&] for any other role.
	 */
	protected String mergeMeasureWithColumn(StringBuffer mergedMeasures,boolean measureToplevel,Role qType)
	  {
		  StringBuffer sortedTotal = new StringBuffer();
		    if (sortType.equals(BusinessQueryActionType.SORT_NONE))
		    {
		       if (mergedMeasures.length() > 0)
		        {
	    	      sortedTotal.append(" SET [&&MERGETOTALMEASURE");
		          sortedTotal.append(qType.toString());
		          sortedTotal.append("&&] AS 'CROSSJOIN(");
		          if (measureToplevel)
		          {
		            sortedTotal.append(mergedMeasures.toString());
               	    sortedTotal.append(",");
               	    sortedTotal.append(rowLabel);
		          }
		          else 
		          {
		           sortedTotal.append(rowLabel);
				   sortedTotal.append(",");
				   sortedTotal.append(mergedMeasures.toString());
		          }
			  
		          sortedTotal.append(")'");

		          String currentLabel = "[&&MERGETOTALMEASURE" + qType.toString() + "&&]";
		          rowLabel = "{" + currentLabel + "}";
		        }
		    }
		    else 
		    {
		    	sortedTotal.append(" SET [&&MERGETOTALMEASURE");
		    	sortedTotal.append(qType.toString());
		    	sortedTotal.append("&&] AS '");
		    	sortedTotal.append(rowLabel);
		    	sortedTotal.append("'");
			  
		    	// rowLabel switches to the alias before the sort text is built; that text refers
		    	// to the sorted placeholder set, not to rowLabel.
		    	rowLabel = "{[&&MERGETOTALMEASURE" + qType.toString() + "&&]}";
		    	
		    	if (mergedMeasures.length() > 0)
		        {
	    	      applyTotalSort.append(" SET [&&SORTEDMERGETOTALMEASURE");
	    	      applyTotalSort.append(qType.toString());
	    	      applyTotalSort.append("&&] AS 'CROSSJOIN(");
	              if (measureToplevel)
		          {
	            	applyTotalSort.append(mergedMeasures.toString());
              	    if (qType.equals(Role.COLUMN))
              	    {	
              	      applyTotalSort.append(",[&&SORTEDCOL&])'");
              	    }
              	    else 
              	    {
              	      applyTotalSort.append(",[&&SORTEDROW&])'");
              	    }	
		          }
	              else
	              {
			        if (qType.equals(Role.COLUMN))
			        {	
				       applyTotalSort.append(" [&&SORTEDCOL&]");
			           applyTotalSort.append(",");
			        }	
				    else 
			        {
				      applyTotalSort.append(" [&&SORTEDROW&]");
			          applyTotalSort.append(",");
			        }

			        applyTotalSort.append(mergedMeasures.toString());
			        applyTotalSort.append(")'");
			    }
		      }  
		    }
		  
		  return sortedTotal.toString();	
	  }
	
	public String getAppliedTotalSort()
	  {
		  return applyTotalSort.toString();
	 }
	
	
	/**
	 * The first member is a nested iif giving -99999999999 when a dimension's current member is
	 * its matching header entry, else 0; the second gives -7777777777 when every entry of Labels
	 * is empty and the first equals -99999999999. Callers pass row dimensions, header entries and
	 * set labels in that order.
	 */
	protected String createEmptyMDX(List setLabels,List totalColSet,List Labels,String totalType)
	  {
		StringBuffer stripEmptySubtotalMDX = new StringBuffer();
		stripEmptySubtotalMDX.append(" MEMBER [MEASURES].[@STRIPEMPTYSUBTOTAL");
		stripEmptySubtotalMDX.append(emptycount1);
		stripEmptySubtotalMDX.append("] AS '");
		   
		   Iterator iterator = setLabels.iterator();
		   int i = 0;
		   int endValue = 0;
		   String firstString = null;
		   while (iterator.hasNext())
			{ 
			   // For SUBTOTAL the first dimension is skipped but i still advances, so dimension k
			   // keeps pairing with header entry k. With dimensions r0, r1, r2 and headers h0, h1,
			   // h2 the text is iif(r1.CURRENTMEMBER IS h1, -99999999999,iif(r2.CURRENTMEMBER IS
			   // h2, -99999999999,0)).
			   if ((totalType.equals("SUBTOTAL")) && (i == 0))
			   {
				   firstString = (String) iterator.next();
				   ++i;
			   }
			   else 
			   {	   
			     stripEmptySubtotalMDX.append("iif(");
			     stripEmptySubtotalMDX.append((String) iterator.next());
			     stripEmptySubtotalMDX.append(".CURRENTMEMBER IS ");
			     // totalColSet must be at least as long as setLabels.
			     stripEmptySubtotalMDX.append((String) totalColSet.get(i));
			     ++i;
			     ++endValue;
			     stripEmptySubtotalMDX.append(", -99999999999");
			   
			    if (iterator.hasNext())
			    {
			      stripEmptySubtotalMDX.append(",");
			    }
			   }
		    }
		    stripEmptySubtotalMDX.append(",0");
		   
		   StringBuffer parenToAppend = new StringBuffer();
		   // One closing parenthesis for each iif opened.
		   for (i =0; i < endValue; i++)
		   {
		     parenToAppend.append(")");
	       }
		   stripEmptySubtotalMDX.append(parenToAppend.toString());
		   stripEmptySubtotalMDX.append("'");
		   
		   stripEmptySubtotalMDX.append(" MEMBER [MEASURES].[@STRIPEMPTYSUBTOTAL");
		   stripEmptySubtotalMDX.append(emptycount2);
		   stripEmptySubtotalMDX.append("] AS 'iif(");
	  	   
		   Iterator Iterator = Labels.iterator();
			while (Iterator.hasNext()) 
		     {
			   // Each label adds " isempty(L) and", so all conditions chain into one AND before
			   // the comparison with the first measure.
			   stripEmptySubtotalMDX.append(" isempty(");
			   stripEmptySubtotalMDX.append((String)Iterator.next());
			   stripEmptySubtotalMDX.append(") and");
	     	 }
			 stripEmptySubtotalMDX.append(" [measures].[@stripEmptySubtotal");
			 stripEmptySubtotalMDX.append(emptycount1 );
			 stripEmptySubtotalMDX.append("] = -99999999999, -7777777777,0)' ");
		
	         // emptycountOld keeps the second measure's number before the counters advance, so the
	         // FILTER built next refers to the measure just defined; the first call defines 1 and
	         // 2 and leaves 2, the next defines 3 and 4.
	         emptycountOld = emptycount2 ;
			 ++emptycount1;
			 ++emptycount1;
			 ++emptycount2;
			 ++emptycount2;
		   
	    return stripEmptySubtotalMDX.toString();
		
	  }	
	
	protected String setGrandTotalingLine(List firstMembers,String targetSet, String grandTotalLabel,List headerSet,List currentSet,List dataItemSet,List AllTotalMdx, boolean createOneMoreSet,boolean nonEmptyValue)
	  { 
         // Each entry of the headerSet parameter is closed over targetSet with ")' "; with
         // createOneMoreSet only those are returned, otherwise a set named grandTotalLabel is
         // added, defined as the generateUNIONMDX of firstMembers, targetSet and currentSet.
         StringBuffer newGrandTotals = new StringBuffer();
		         Iterator itr = headerSet.iterator();
			    
			     int writeGrandTotalsLines = 0;
			 	 while (itr.hasNext()) 
			     {
				   newGrandTotals.append(itr.next());
				   newGrandTotals.append(targetSet);
		  	       newGrandTotals.append(")' ");	
		  	       ++writeGrandTotalsLines;
			    }
		
			    if (createOneMoreSet)
			    {
		  	      return newGrandTotals.toString(); 
			    }	
			
				newGrandTotals.append(" SET ");
		                newGrandTotals.append(grandTotalLabel);
		                newGrandTotals.append(" AS '");
		                newGrandTotals.append(generateUNIONMDX(firstMembers,targetSet,currentSet,dataItemSet,AllTotalMdx,nonEmptyValue));
		                newGrandTotals.append("'");
		     
		  return newGrandTotals.toString(); 
	  }	
	
   /**
    * Builds the bare name U.[label] that generateWITHGrandALLMDXMember places after MEMBER, with
    * the same checks and the same blank-to-"&T" replacement.
    */
   public String getTotalGrandForALLTotalMember()
   {
	   if (totalingType == "TOTAL_NONE") {
       	return null;
       }
    
	    ExpressionInterface expr = dataItem.getExpression();
	    if (!(expr instanceof Hierarchy || expr instanceof Level || expr instanceof Dimension)) {
	    	return null;
	    }
	    
	    String uniqueName = null;
	    try {
	    	uniqueName = BusinessQueryOLAPUtil.getUniqueNameWithHierarchyAllMember(dataItem);
	    } catch (MetadataException me) {
    		Logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationHierNameAllMemberException.txt"), this);
    		return null;
    	}
	    
       StringBuffer totalingMDX = new StringBuffer();
	   totalingMDX.append(uniqueName);
	   totalingMDX.append(".[");
	    if (grandTotalLabelAllTotals.equalsIgnoreCase(" "))
		{
	      grandTotalLabelAllTotals = "&T";
		} 
	    totalingMDX.append(grandTotalLabelAllTotals);
	    totalingMDX.append("]");
	   
	   return totalingMDX.toString();
   }
   
   /**
    * Builds two texts from one name U.[&&FRACTIONAL$label]: the bare name goes to
    * totalingDefinition2 for getTotalingFractionalDefinition, and the returned MEMBER defines it
    * as the aggregate of labelForDataItemInSet.
    */
   public String generateWITHMDXFractionalMember()
   {
	   if (totalingType == "TOTAL_NONE") {
    	 	return null;
       }
     
	   ExpressionInterface expr = dataItem.getExpression();
	   if (!(expr instanceof Hierarchy || expr instanceof Level || expr instanceof Dimension)) {
	    	return null;
	   }
	    
	   String uniqueName = null;
	   try {
	    	uniqueName = BusinessQueryOLAPUtil.getUniqueNameWithHierarchyAllMember(dataItem);
	   } catch (MetadataException me) {
    		Logger.error(IQDataServicesResourceBundle.getStringResource("MDXGenerationHierNameAllMemberException.txt"), this);
    		return null;
    	}
	    
        StringBuffer totalingMDX = new StringBuffer();
        StringBuffer totalingMDX2 = new StringBuffer();
	    	totalingMDX.append(" ");
		    totalingMDX.append("MEMBER");
		    totalingMDX.append(" ");
	  	    totalingMDX.append(uniqueName);totalingMDX2.append(uniqueName);
			totalingMDX.append(".[&&FRACTIONAL$");
			totalingMDX2.append(".[&&FRACTIONAL$");
		    totalingMDX.append(defaultTotalLabel);totalingMDX2.append(defaultTotalLabel);
		    totalingMDX.append("]");
		    totalingMDX2.append("]");
		    // getTotalingFractionalDefinition returns null until this assignment has run.
		    totalingDefinition2 = totalingMDX2.toString();
		 
		    totalingMDX.append(" AS 'AGGREGATE");
		    totalingMDX.append("(");
		    totalingMDX.append(labelForDataItemInSet);
		    totalingMDX.append(")' ");
		    return totalingMDX.toString();
   }
}

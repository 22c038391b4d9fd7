/*
 * Applies one data item's own sort to an MDX set string. generateMDX returns mdx unchanged for
 * SORT_NONE and uses Hierarchize for certain hierarchy and expression types. Otherwise it writes
 * ORDER, keyed either on the caption of the current member of the item's dimension when no
 * criteria are given, or on strings taken from the item's sort criteria. Directions are compared
 * by their toString names. Lookup failures and unknown directions are logged and leave mdx
 * unchanged.
 */
package com.ralnoro.iquery.strategies.sas.oma.olap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.metadata.physical.Member;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.Logger;

import java.util.List;

/**
 * This class is a utility to build output Sets for DataItems in building MDX queries.
 */
public class DataItemSort {
	
	public static String generateMDX(String mdx, DataItem dataItem, DataSelection selection) {
		
		// Every direction test below compares this text against exact names such as SORT_NONE and
		// SORT_ASCENDING.
		String dBTypeSortString = dataItem.getSortDirection().toString();
		List sortCriteria = dataItem.getSortCriteria();
		boolean useHierarchize = false;
		StringBuffer mdxBuffer = new StringBuffer();
		
		/* Some simple checks */
		if (dBTypeSortString.equals("SORT_NONE") == true) {
			return mdx;
		} 
		
		String ivamModuleName = "com.ralnoro.iquery.strategies.sas.oma.olap";
		ExpressionInterface dataItemExpression = null;
		dataItemExpression = dataItem.getExpression();
		// An OMAHierarchy whose owning dimension type is 0, or any other expression with type 4 or
		// 5, gets Hierarchize instead of ORDER. A metadata failure here returns mdx.
		if (dataItemExpression instanceof OMAHierarchy) {
			OMAHierarchy ivamHier = (OMAHierarchy)dataItemExpression;
			try {
				if (ivamHier.getOwningDimension().getDimensionType() == 0) {
					useHierarchize = true;
				}
			} catch (MetadataException e) {	
				Logger.error(IQDataServicesResourceBundle.getStringResource("DataItemSortBadHierarchyName.txt"), ivamModuleName);
				return mdx;
			}
		} else {
			int expressionType = dataItemExpression.getExpressionType();
			if ((expressionType == 4) || (expressionType == 5)) {
				useHierarchize = true;
			} 
		}
		if (useHierarchize == true) {
			mdxBuffer.append("Hierarchize({");
			mdxBuffer.append(mdx);
			mdxBuffer.append("}");
			// Ascending directions give Hierarchize({mdx}), while descending ones add POST, which
			// puts children before their parents; SORT_DESCENDING yields Hierarchize({mdx},POST).
			if ((dBTypeSortString.equals("SORT_HIERARCHICAL_ASCENDING") == true) || (dBTypeSortString.equals("SORT_ASCENDING") == true)) {
				mdxBuffer.append(")");
			} else if ((dBTypeSortString.equals("SORT_HIERARCHICAL_DESCENDING") == true) || (dBTypeSortString.equals("SORT_DESCENDING") == true)) {
				mdxBuffer.append(",POST)");
			} else {
				Logger.error(IQDataServicesResourceBundle.getStringResource("DataItemSortBadSortType.txt"), ivamModuleName);
				return mdx;
			}
			return mdxBuffer.toString();
		}
		
		/* End simple checks */
		
		String dimensionName = null;
		// The name placed before CURRENTMEMBER comes from a different getter for each expression
		// kind: the dimension name for Dimension and Level, the hierarchy name for Hierarchy, the
		// member name for Member, and the shared utility for resource-aware strings. Each failure
		// returns mdx unsorted.
		if (dataItemExpression instanceof Dimension) {
			Dimension dimension = (Dimension)dataItemExpression;
			try {
				dimensionName = dimension.getDimensionName();	
			} catch (MetadataException e) {
				Logger.error(IQDataServicesResourceBundle.getStringResource("DataItemSortBadDimensionName.txt"), ivamModuleName);
				return mdx;   //No sorting
			}
		} else if (dataItemExpression instanceof Hierarchy) {
			Hierarchy hierarchy = (Hierarchy)dataItemExpression;
			try {
				dimensionName = hierarchy.getHierarchyName();
			} catch (MetadataException e) {
				Logger.error(IQDataServicesResourceBundle.getStringResource("DataItemSortBadHierarchyName.txt"), ivamModuleName);
				return mdx;		//No sorting
			}			
		} else if (dataItemExpression instanceof Level) {
			Level level = (Level)dataItemExpression;
			try {
				dimensionName = level.getDimensionName();
			} catch (MetadataException e) {
				Logger.error(IQDataServicesResourceBundle.getStringResource("DataItemSortBadLevelName.txt"), ivamModuleName);
				return mdx;    //No sorting
			}	
		} else if (dataItemExpression instanceof Member) {
			Member member = (Member)dataItemExpression;
			try {
				dimensionName = member.getMemberName();
			} catch (MetadataException e) {
				Logger.error(IQDataServicesResourceBundle.getStringResource("DataItemSortBadMemberName.txt"), ivamModuleName);
				return mdx;		//No sorting
			}
		} else if (dataItemExpression instanceof ResourceAwareStringExpression) {
			try {
				dimensionName = BusinessQueryOLAPUtil.getDimensionName(selection, dataItem);
			} catch (MetadataException e) {
				Logger.error(IQDataServicesResourceBundle.getStringResource("DataItemSortBadMemberName.txt"), ivamModuleName);
				return mdx;		//No sorting
			}
		} else {
			Logger.error(IQDataServicesResourceBundle.getStringResource("DataItemSortNoMemberLevelDimensionName.txt"), ivamModuleName);
			return mdx;    //No sorting
		}
		
		boolean useDefaultCAPTION = false;

		String[] sortCreteriaStringsSubList = null; //First part of order
		String[] sortCreteriaStrings = null; //Second part of order
		
		// Element 0 of the criteria is read as a String[] holding the first part of the order, and
		// the optional element 1 as a String[] holding the second part.
		if (sortCriteria == null) {
			useDefaultCAPTION = true;
		} else if (sortCriteria.isEmpty()) {	
			useDefaultCAPTION = true;
		} else {
			sortCreteriaStringsSubList = (String[])sortCriteria.get(0);
		}				
		if ((sortCriteria != null) && (sortCriteria.size() > 1)) {
			sortCreteriaStrings = (String[])sortCriteria.get(1);
		}		
		// Without criteria the set is ordered by the caption of its dimension's current member: a
		// dimension D with SORT_ASCENDING gives ORDER({mdx},[D].CURRENTMEMBER.CAPTION, BASC).
		if (useDefaultCAPTION == true) {				
			//Finally construct the full expression
			mdxBuffer.append("ORDER({");
			mdxBuffer.append(mdx);
			mdxBuffer.append("},");
			mdxBuffer.append("[");
			mdxBuffer.append(dimensionName);
			mdxBuffer.append("]");
			mdxBuffer.append(".CURRENTMEMBER.CAPTION");			
			if (dBTypeSortString.equals("SORT_HIERARCHICAL_ASCENDING") == true) {
				mdxBuffer.append(", ASC)");
			} else if (dBTypeSortString.equals("SORT_HIERARCHICAL_DESCENDING") == true) {
				mdxBuffer.append(", DESC)");
			} else if (dBTypeSortString.equals("SORT_ASCENDING") == true) {
				mdxBuffer.append(", BASC)");
			} else if (dBTypeSortString.equals("SORT_DESCENDING") == true) {
				mdxBuffer.append(", BDESC)");
			} else {
				Logger.error(IQDataServicesResourceBundle.getStringResource("DataItemSortBadSortType.txt"), ivamModuleName);
				return mdx;
			}
			return mdxBuffer.toString();
		}

		int sublistNum = 0;
		int nDatabaseStrings = 0;
		if (sortCreteriaStrings != null) {
			nDatabaseStrings = sortCreteriaStrings.length;
		}
		mdxBuffer.append("ORDER(");
		mdxBuffer.append(mdx);
	
		if (sortCreteriaStringsSubList != null) {
			sublistNum = sortCreteriaStringsSubList.length;
		}
		// The first part's strings are joined with " + " in one group, and an extra parenthesis
		// wraps both parts when a second part exists. First {a,b} and second {c} give
		// ORDER(mdx,((a + b),  c), BASC); with no second part the result is ORDER(mdx,(a + b),
		// BASC).
		if (sublistNum > 0) {
			for (int i = 0; i < sublistNum; i++) {
				if (i == 0) {
					mdxBuffer.append(",");
					if (nDatabaseStrings > 0) {
						mdxBuffer.append("(");
					}
					if (sublistNum > 0) {
						mdxBuffer.append("(");
					}
				}							
				String onePartString = (String)sortCreteriaStringsSubList[i];				
				mdxBuffer.append(onePartString);
				if (i < (sublistNum - 1)) {
					mdxBuffer.append(" + ");
				}
					
			}
			if (sublistNum > 0) {
				mdxBuffer.append(")");
			}
		}

		// Each second-part string is appended as its own comma-separated sort key after the
		// first-part group.
		if (sortCreteriaStrings != null) {
			for (int i = 0; i < nDatabaseStrings; i++) {
				mdxBuffer.append(",  ");
				String oneString = (String)sortCreteriaStrings[i];
				mdxBuffer.append(oneString);
			}
			//Finally for the second part of order
			if (nDatabaseStrings > 0) {
				mdxBuffer.append(")");
			}
		}
		// The same direction mapping as the caption case applies, except that an unknown direction
		// returns mdx instead of a default.
		if (dBTypeSortString.equals("SORT_HIERARCHICAL_ASCENDING") == true) {
			mdxBuffer.append(", ASC)");
		} else if (dBTypeSortString.equals("SORT_HIERARCHICAL_DESCENDING") == true) {
			mdxBuffer.append(", DESC)");
		} else if (dBTypeSortString.equals("SORT_ASCENDING") == true) {
			mdxBuffer.append(", BASC)");
		} else if (dBTypeSortString.equals("SORT_DESCENDING") == true) {
			mdxBuffer.append(", BDESC)");
		} else {
			Logger.error(IQDataServicesResourceBundle.getStringResource("DataItemSortBadSortType.txt"), ivamModuleName);
			return mdx;
		}
		return mdxBuffer.toString();
	}
}

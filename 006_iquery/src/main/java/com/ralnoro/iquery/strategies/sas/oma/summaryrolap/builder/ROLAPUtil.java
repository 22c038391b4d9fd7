package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.builder;

import com.ralnoro.iquery.builder.DisabledTotalsBuilder;
import com.ralnoro.iquery.builder.IQBuilderFactory;
import com.ralnoro.iquery.execution.util.NamedNode;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.TotalingType;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.ROLAPBuilderInformation;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleElementType;
import com.ralnoro.storage.olap.TupleInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The ROLAPUtil class provides support to print tuples, determine
 * total columns, convert between total column indices and type bit
 * masks, build grand total, detail and subtotal masks for an axis,
 * determine if a measure node on an axis is a leaf node and
 * substitute subtotal and grand total labels for affected category names.
 */
public class ROLAPUtil
{
	/** An empty tuple element label to be used in subtotal columns	*/ 
    public static final String EMPTY_GRAND_TOTAL_LABEL = "";
    
    /**
     * Used only by the debug output in printTuple; nothing is logged unless debug is enabled.
     */
    private static final Logger _logger = LogManager.getLogger(ROLAPUtil.class);
    
    /**
     * For each tuple in the tuple list, prints the tuple.
     * @param tuples is the tuple list to be printed
     * @throws OLAPException 
     */
    public static void printTuples (List<TupleInterface> tuples) throws OLAPException
    {
        // Each tuple is handed to printTuple, so nothing is logged when debug is disabled, though
        // the list is still walked.
        for ( TupleInterface tuple : tuples )
        {
            printTuple (tuple);
        }
    }


    /**
     * This method prints out all of the tuple elements.
     * @param tuple is a TupleInterface object
     * @throws OLAPException 
     */
    public static void printTuple   ( TupleInterface tuple) throws OLAPException
    {
        // The message is built only at debug level, because reading the elements of every tuple
        // costs time and calls that can throw OLAPException.
        if ( _logger.isDebugEnabled() )
        {
            String message = "Tuple: depth=" + tuple.getTupleDepth() + ", " + "index=" + tuple.getTupleIndex() + " { " ;
            // Reads the elements from index 0 up to the tuple depth, so the message lists the
            // whole tuple.
            TupleElementInterface[] elements = tuple.getElements(0, tuple.getTupleDepth());
            for (int i = 0; i < elements.length; i++)
            {
                TupleElementInterface element = elements[i];
                if ( i > 0 )
                    message += ", ";
                message += element.getName();
            }
            message += " }";
    
            _logger.debug (message);
        }
    }

	/**
	 * Calculates whether a column index is absent from the bitMaskType.
	 * The columns are numbered 1 to totalCols.
	 * @param columnIndex - the index of the column to be tested
	 * @param type - the bitMaskType
	 * @param totalCols - the number of columns
	 * @return true if the bit for the column is not set in the type
	 */
	public static boolean isAbsentColumn (int columnIndex, int type, int totalCols)
	{
		// Column 1 maps to the highest bit and column totalCols to bit 0. For example, with
		// totalCols=3, column 1 tests bit 2 (value 4), so type 3 (binary 011) reports column 1 as
		// absent.
		int columnBit = 0X01;
		columnBit <<= ( totalCols - columnIndex );
		return ((columnBit & type) == 0);
	}

	
	/**
	 * This calculates an int with the bit for each class in bitMaskType set if
	 * and only if the column index is in the typeColumns array.
	 * @param typeColumns - an array containing column indices
	 * @param classCount - the number of classes
	 * @return the bitMaskType
	 */
	public static int calculateTypeValue (int[] typeColumns, int classCount)
	{
		// An empty typeColumns array gives 0, with no bits set. A duplicate index sets the same
		// bit again and has no further effect.
		int type = 0x00;
		for (int i = 0; i < typeColumns.length; i++)
		{
			// This uses the same numbering as isAbsentColumn. For example, typeColumns {1,3} with
			// classCount 3 gives (1<<2)|(1<<0) = 5.
			int invColIdx = classCount - typeColumns[i];
			int bits = 0X01 << invColIdx; 
			type |= bits;
		}
		return type;
	}

	/**
	 * Answers true if there is one or more measures on the specified axis and the node is a leaf node.
	 * @param node - the node to be tested
	 * @param axisInfo - information about the axis
	 * @return true if there is one or more measures and the node is a leaf node.
	 */
	public static boolean isMeasureLeafNode( NamedNode node, ROLAPBuilderInformation.AxisInformation axisInfo )
	{
		// Both conditions are required, so a childless node on an axis without measures is never a
		// measure leaf.
		return axisInfo.getMeasureCount() > 0 && ! node.hasChildren(); 
	}

	
	/**
	 * Replaces subtotal and grand total values with the subtotal and grand total
	 * labels of the axis and sets the matching tuple element types.
	 * 
	 * @param categoryNames - category names on the axis (names are obtained from the data)
	 * @param categoryLabels - the category labels
	 * @param typeArray - receives the tuple element type of each category
	 * @param categoryCount - the number of categories
	 * @param totalType - the total type bitmask of the row
	 * @param axisInfo - utility class to get category DataItems and grand total and subtotal labels
	 */
	public static void 
		useTotalLabels( String[]                   categoryNames
		              , String[]                   categoryLabels
		              , TupleElementType[] typeArray
		              , int                        categoryCount
		              , int                        totalType
		              , ROLAPBuilderInformation.AxisInformation axisInfo )
	{
		// categoryItems must hold at least categoryCount entries, because each index below is read
		// with get(i).
		List<DataItem> categoryItems = axisInfo.getCategoryDataItems();
		
		// If there are 0 categories, do nothing here
	    if (categoryCount < 1)
	    	return;
	    
	    
	    // Special processing of category zero:  If it is a subtotal,
	    // it must be the grand total.
		if ( isTotalValue (categoryNames[0], totalType, categoryItems.get(0), axisInfo) )
        {
	       // The first category can only be totaled at the grand total level, so it takes the
	       // grand total label and the TOTAL type.
	       categoryNames[0] = axisInfo.getGrandTotalLabel();
	       categoryLabels[0] = axisInfo.getGrandTotalLabel();
	       typeArray[0] = TupleElementType.TOTAL;
        }

		else
		{
			typeArray[0] = TupleElementType.UNSPECIFIED;
		}

		// typeArray is written for every index below categoryCount, so entries left over from an
		// earlier row are always replaced.
		for (int i = 1; i < categoryCount; i++ )
		{
			if ( isTotalValue (categoryNames[i], totalType, categoryItems.get(i), axisInfo) )
			{
		        // With grand totals but no subtotals, an inner totaled category only belongs to
		        // the grand total row. It gets an empty label but still the SUBTOTAL type.
		        if ( axisInfo.hasGrandTotals() && !axisInfo.hasSubTotals())
		        {
		        	categoryNames[i] = EMPTY_GRAND_TOTAL_LABEL;
		        	categoryLabels[i] = EMPTY_GRAND_TOTAL_LABEL;
		        	typeArray[i] = TupleElementType.SUBTOTAL;
		        }
		        else
		        {
		        	categoryNames[i]  = axisInfo.getSubTotalLabel();
		        	categoryLabels[i] = axisInfo.getSubTotalLabel();
		        	typeArray[i] = TupleElementType.SUBTOTAL;
		        }
			}
			else
			{
				typeArray[i] = TupleElementType.UNSPECIFIED;
			}
		}
	}


	/**
	 * Determines whether a specified dataItem on an axis is a grand total or subtotal column.
	 *  
	 * @param categoryName - value found in the dataItem column for this axis
	 * @param totalType - a bitmask generated from the result set that indicates which columns are part of the total 
	 * @param category - the DataItem whose column is to be tested.
	 * @param axisInfo - utility class to keep info about an axis.
	 * @return true if the value is a total value
	 */
	static boolean isTotalValue(   String categoryName
								 , int totalType
								 , DataItem category
								 , ROLAPBuilderInformation.AxisInformation axisInfo )
	{
        // A null category name is never treated as a total, whatever the type bits say.
        if (categoryName == null)
        {
        	return false;
        }

		ROLAPBuilderInformation rbi = axisInfo.getROLAPBuilderInformation();
        int typeMask = rbi.calculateTotalTypeMask ( category );
        // A cleared bit in totalType marks a totaled column. The value is a total only when none
        // of the category's mask bits survive in totalType.
        if ( (totalType & typeMask) == 0 )
        {
        	return true;
        }
        
        return false;
	}


	/**
	 * Constructs a grand total mask for this axis: each of the given
	 * one based column indices is marked '0', all other positions '.'.
	 * @param typeColumnIndicies - an array of the Total columns for this axis.
	 * @param categoryCount - the number of categories
	 * @return the mask
	 */
	 public static String makeGrandTotalMask (int[] typeColumnIndicies, int categoryCount)
	 {
		// Positions are zero based, so every index must lie in 1..categoryCount or the array write
		// throws. For example, {1,3} with categoryCount 4 gives "0.0.".
		char[] grandTotalMask = new char[categoryCount]; // Assuming no measures
		Arrays.fill(grandTotalMask, '.');				 // Initially set category mask to all '.' 

		for ( int i = 0; i < typeColumnIndicies.length; i++)
		{
			int j = typeColumnIndicies[i];
			grandTotalMask[(j - 1)] = '0';
		}
		
		return String.valueOf(grandTotalMask);
	 }


	 /**
	  * Makes a Detail mask for an axis: each of the given one based
	  * column indices is marked '1', all other positions '.'.
	 * 
	 * @param typeColumnIndicies
	 * @param categoryCount
	 * @return the mask
	 */
	public static String makeDetailMask (int[] typeColumnIndicies, int categoryCount)
	{
	    // The indices follow the same one-based rule as the grand total mask. For example, {1,3}
	    // with categoryCount 4 gives "1.1.".
	    char[] detailMask = new char[categoryCount]; // Assuming no measures
	    Arrays.fill(detailMask, '.');                // Initially set category mask to all '.'

	    // The typeColumnIndicies are set to '1'
	    for ( int i = 0; i < typeColumnIndicies.length; i++)
	    {
	        int j = typeColumnIndicies[i];
	        detailMask[(j - 1)] = '1';
	    }
	    
       return String.valueOf(detailMask);
	}


	/**
	 * Constructs the subtotal masks for the typeColumnIndicies columns in this axis.
	 * For n total columns, n - 1 masks are built.  The first mask has the last
	 * column set to '0' and the others to '1'; each following mask sets one more
	 * column from the end to '0'.  Positions not in typeColumnIndicies stay '.'.
	 * @param typeColumnIndicies - an array of the Total columns for this axis.
	 * @param categoryCount
	 * @return a List of Strings whose entries are masks of sub-total columns
	 */
	public static List<String> makeSubtotalMasks (    int[] typeColumnIndicies
	                                                , int categoryCount 	)
	{
	    // With fewer than two total columns the loop never runs and the list is empty.
	    List<String> masks = new ArrayList<String>();
	    
	    // One buffer is reused for every mask. This is fine because each pass rewrites every
	    // listed position, and String.valueOf copies the characters.
	    char[] maskBits = new char[categoryCount]; // Assuming no measures
	    Arrays.fill(maskBits, '.');                // Initially set category mask to all '.'
	    
	    
	    // Columns at or after position i are totaled ('0'), the ones before it are kept ('1').
	    for (int i = typeColumnIndicies.length; i > 1; i--)
	    {
	        // Worked example: indices {1,2,3} with categoryCount 4 give "110." and then "100.",
	        // which is two masks for three columns.
	        for (int j = typeColumnIndicies.length; j > 0; j--)
	        {
	            if (j >= i)
                {
	                maskBits[typeColumnIndicies[j - 1] - 1] = '0';
                }
	            else
                {
	                maskBits[typeColumnIndicies[j - 1] - 1] = '1';
                }
	        }
	        masks.add(String.valueOf(maskBits));
	    }
	    
	    return masks;
	}


	/**
	 * Returns true if any data item of the data selection has subtotals, axis totals or all totals disabled.
	 * @param ds
	 * @return true if at least one total type is disabled
	 */
	public static boolean checkForDisabledTotals(DataSelection ds) 
	{		
		DisabledTotalsBuilder builder = IQBuilderFactory.newDisabledTotalsBuilder(ds);
		Set<DataItem> stsDisabled = builder.getDisabledItemsForType(TotalingType.SUBTOTAL);
		Set<DataItem> gtsDisabled = builder.getDisabledItemsForType(TotalingType.AXISTOTAL);
		Set<DataItem> allDisabled = builder.getDisabledItemsForType(TotalingType.ALLTOTAL);
		// True as soon as any one of the three total types has at least one disabled item.
		boolean hasDisabledTotals = stsDisabled.isEmpty() == false || gtsDisabled.isEmpty() == false || allDisabled.isEmpty() == false;
		return hasDisabledTotals;
	}

}

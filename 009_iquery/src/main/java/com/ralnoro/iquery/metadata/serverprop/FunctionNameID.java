package com.ralnoro.iquery.metadata.serverprop;

import java.util.HashMap;

/**
 * <code>FunctionNameID</code> identifies the functions that are predefined by BI IQ.
 */
public class FunctionNameID
{
	/**
	 * This must stay declared above the constants. Static fields initialize in textual order, and
	 * every constructor call below puts into this map, which would otherwise still be null.
	 */
	private static HashMap map = new HashMap();

	// Aggregate functions
	public static final FunctionNameID AVG = new FunctionNameID("Avg");
	/**
	 * Each string must equal a Function id exactly, because Function.getFunctionNameID looks the
	 * id up as is.
	 */
	public static final FunctionNameID AVG_DISTINCT = new FunctionNameID("AvgDistinct");
	public static final FunctionNameID SUM = new FunctionNameID("Sum");
	public static final FunctionNameID SUM_DISTINCT = new FunctionNameID("SumDistinct");
	public static final FunctionNameID MEAN = new FunctionNameID("Mean");
	public static final FunctionNameID MEAN_DISTINCT = new FunctionNameID("MeanDistinct");
	public static final FunctionNameID MIN = new FunctionNameID("Min");
	public static final FunctionNameID MAX = new FunctionNameID("Max");
	public static final FunctionNameID FREQ = new FunctionNameID("Freq");
	public static final FunctionNameID FREQ_DISTINCT = new FunctionNameID("FreqDistinct");
	public static final FunctionNameID COUNT = new FunctionNameID("Count");
	public static final FunctionNameID COUNT_STAR = new FunctionNameID("CountStar");
	public static final FunctionNameID COUNT_DISTINCT = new FunctionNameID("CountDistinct");
	public static final FunctionNameID N = new FunctionNameID("N");
	public static final FunctionNameID N_DISTINCT = new FunctionNameID("NDistinct");
	public static final FunctionNameID NMISS = new FunctionNameID("NMISS");
	public static final FunctionNameID NMISS_DISTINCT = new FunctionNameID("NMISSDistinct");
	public static final FunctionNameID COUNT_PLUS_NMISS = new FunctionNameID("CountPlusNMISS");
	public static final FunctionNameID COUNT_PLUS_NMISS_DISTINCT =
	        new FunctionNameID("CountPlusNMISSDistinct");

	// Date functions
	public static final FunctionNameID DATE = new FunctionNameID("Date");
	public static final FunctionNameID DATE_PART = new FunctionNameID("DatePart");
	public static final FunctionNameID DATE_TIME = new FunctionNameID("DateTime");
	public static final FunctionNameID DAY = new FunctionNameID("Day");
	public static final FunctionNameID MONTH = new FunctionNameID("Month");
	public static final FunctionNameID TIME = new FunctionNameID("Time");
	public static final FunctionNameID TIME_PART = new FunctionNameID("TimePart");
	public static final FunctionNameID TODAY = new FunctionNameID("Today");

	// String functions
	public static final FunctionNameID LEFT = new FunctionNameID("Left");
	public static final FunctionNameID LENGTH = new FunctionNameID("Length");
	public static final FunctionNameID LOWCASE = new FunctionNameID("Lowcase");
	public static final FunctionNameID PUT = new FunctionNameID("Put");
	public static final FunctionNameID RIGHT = new FunctionNameID("Right");
	public static final FunctionNameID STRIP = new FunctionNameID("Strip");
	public static final FunctionNameID TRIM = new FunctionNameID("Trim");
	public static final FunctionNameID TRIM_N = new FunctionNameID("Trimn");
	public static final FunctionNameID UPCASE = new FunctionNameID("Upcase");

	// Comparison functions
	public static final FunctionNameID LIKE = new FunctionNameID("Like");
	public static final FunctionNameID BETWEEN = new FunctionNameID("Between");
	public static final FunctionNameID NOT_BETWEEN = new FunctionNameID("NotBetween");
	public static final FunctionNameID IS_NULL = new FunctionNameID("IsNull");
	public static final FunctionNameID IN = new FunctionNameID("In");
	public static final FunctionNameID NOT_IN = new FunctionNameID("NotIn");
	public static final FunctionNameID CONTAINS = new FunctionNameID("Contains");
	public static final FunctionNameID NOT_CONTAINS = new FunctionNameID("NotContains");

	// Internal aggregate functions
	public static final FunctionNameID INTERNAL_AGGREGATION =
	        new FunctionNameID("InternalAggregation");
	public static final FunctionNameID INTERNAL_AGGREGATION_ADDITIVE =
	        new FunctionNameID("InternalAggregationAdditive");

	private String nameID;

	/**
	 * Creates a unique instance of FunctionNameID, which is identified by nameID.
	 * 
	 * @param nameIdentifierStr
	 *            specifies the nameID of the function.
	 */
	private FunctionNameID(String nameIdentifierStr)
	{
		// The constructor is private and called only by the constants, so the set of ids is fixed
		// at class initialization and each name has one instance; comparing with == is reliable. A
		// repeated name would replace the earlier map entry.
		this.nameID = nameIdentifierStr;
		// Added to map so that the instance can be looked up by its name ID.
		map.put(nameID, this);
	}

	/**
	 * Return the name identifier of this function.
	 * 
	 * @return String containing the name identifier of the function.
	 */
	String getID()
	{
		return nameID;
	}

	/**
	 * Return the FunctionNameID with the specified nameID.
	 * 
	 * @param nameID
	 *            specifies the name ID to look up.
	 * 
	 * @return the matching FunctionNameID, or null if there is none.
	 */
	static FunctionNameID get(String nameID)
	{
		FunctionNameID nid = null;
		if (nameID != null)
		{
			// Keys are exact strings, case included: "NMISS" matches but "Nmiss" does not. A null
			// name returns null without a lookup.
			nid = (FunctionNameID) map.get(nameID);
		}
		return nid;
	}
}

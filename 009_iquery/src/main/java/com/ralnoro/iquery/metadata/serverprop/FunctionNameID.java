/*
 * Maps predefined function name strings to one shared FunctionNameID instance each, so that
 * callers such as Function.getFunctionNameID can turn a function's name ID into a constant and
 * compare constants by identity. Each public constant is built by the private constructor during
 * class initialization, and the constructor registers the new instance in the static map under its
 * name string. Lookups through get are exact, case-sensitive string matches. Since the constructor
 * is private and only these static initializers call it, the set of registered names is fixed once
 * the class has been initialized.
 */
package com.ralnoro.iquery.metadata.serverprop;

import java.util.HashMap;

/**
 * <code>FunctionNameID</code> identifies the functions that are predefined by BI IQ.
 */
public class FunctionNameID
{
	/**
	 * Must stay declared above every constant: static initializers run in textual order, so if
	 * this line came later the constructor would call put on a still-null map and class
	 * initialization would fail with a NullPointerException. Keys are the name strings and values
	 * are the matching instances; the raw type means get must cast.
	 */
	private static HashMap map = new HashMap();

	// Aggregate functions
	public static final FunctionNameID AVG = new FunctionNameID("Avg");
	/**
	 * Many names come in pairs, a plain form and a form ending in "Distinct"; each is a separate
	 * key and a separate instance, so lookups of "Avg" and "AvgDistinct" never return the same
	 * object.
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
	/**
	 * The key is upper case here, so get("NMISS") finds this constant while get("Nmiss") returns
	 * null; keep this spelling when matching server names.
	 */
	public static final FunctionNameID NMISS = new FunctionNameID("NMISS");
	public static final FunctionNameID NMISS_DISTINCT = new FunctionNameID("NMISSDistinct");
	public static final FunctionNameID COUNT_PLUS_NMISS = new FunctionNameID("CountPlusNMISS");
	/**
	 * Split over two lines only for length; registration still happens as the initializer runs.
	 */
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
	/**
	 * The constant name and its key differ in case: the lookup key is "Trimn", so get("TrimN")
	 * returns null, not this instance.
	 */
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
	/**
	 * The key is the full string "InternalAggregationAdditive"; there is no prefix matching, so it
	 * does not collide with "InternalAggregation".
	 */
	public static final FunctionNameID INTERNAL_AGGREGATION_ADDITIVE =
	        new FunctionNameID("InternalAggregationAdditive");

	// Additional aggregate functions
	public static final FunctionNameID CSS = new FunctionNameID("CSS");
	public static final FunctionNameID CSS_DISTINCT = new FunctionNameID("CSSDistinct");
	public static final FunctionNameID CV = new FunctionNameID("CV");
	public static final FunctionNameID CV_DISTINCT = new FunctionNameID("CVDistinct");
	public static final FunctionNameID MAX_DISTINCT = new FunctionNameID("MaxDistinct");
	public static final FunctionNameID MIN_DISTINCT = new FunctionNameID("MinDistinct");
	public static final FunctionNameID PRT = new FunctionNameID("PRT");
	public static final FunctionNameID PRT_DISTINCT = new FunctionNameID("PRTDistinct");
	public static final FunctionNameID RANGE = new FunctionNameID("Range");
	public static final FunctionNameID RANGE_DISTINCT = new FunctionNameID("RangeDistinct");
	public static final FunctionNameID STD = new FunctionNameID("Std");
	public static final FunctionNameID STD_DISTINCT = new FunctionNameID("StdDistinct");
	public static final FunctionNameID STDERR = new FunctionNameID("StdErr");
	public static final FunctionNameID STDERR_DISTINCT = new FunctionNameID("StdErrDistinct");
	public static final FunctionNameID T = new FunctionNameID("T");
	public static final FunctionNameID T_DISTINCT = new FunctionNameID("TDistinct");
	public static final FunctionNameID USS = new FunctionNameID("USS");
	public static final FunctionNameID USS_DISTINCT = new FunctionNameID("USSDistinct");
	public static final FunctionNameID VAR = new FunctionNameID("Var");
	public static final FunctionNameID VAR_DISTINCT = new FunctionNameID("VarDistinct");
	/**
	 * Registered like any other name, so a function whose name ID is exactly "UserFn" resolves to
	 * this constant through get.
	 */
	public static final FunctionNameID USER_FN = new FunctionNameID("UserFn");
	public static final FunctionNameID USER_FN_DISTINCT = new FunctionNameID("UserFnDistinct");

	// Additional string and conversion functions
	public static final FunctionNameID INPUT = new FunctionNameID("Input");
	public static final FunctionNameID INPUT_Q = new FunctionNameID("InputQ");
	public static final FunctionNameID PUT_Q = new FunctionNameID("PutQ");
	/**
	 * Several keys here differ from earlier ones only by a leading "K" (for example "KLeft" and
	 * "Left"); they are distinct map entries.
	 */
	public static final FunctionNameID KCOUNT = new FunctionNameID("KCount");
	public static final FunctionNameID KLEFT = new FunctionNameID("KLeft");
	public static final FunctionNameID KLOWCASE = new FunctionNameID("KLowcase");
	public static final FunctionNameID KRIGHT = new FunctionNameID("KRight");
	public static final FunctionNameID KTRIM = new FunctionNameID("KTrim");
	public static final FunctionNameID KUPCASE = new FunctionNameID("KUpcase");

	// Additional comparison functions
	public static final FunctionNameID EQUALS = new FunctionNameID("Equals");
	/**
	 * If two constants were ever given the same string, the later put would replace the earlier
	 * entry, and get would return only the later instance even though both fields exist.
	 */
	public static final FunctionNameID EQUALS_TRUNC = new FunctionNameID("EqualsTrunc");
	public static final FunctionNameID NOT_EQUALS = new FunctionNameID("NotEquals");
	public static final FunctionNameID NOT_EQUALS_TRUNC = new FunctionNameID("NotEqualsTrunc");
	public static final FunctionNameID GREATER_THAN = new FunctionNameID("GreaterThan");
	public static final FunctionNameID GREATER_THAN_TRUNC = new FunctionNameID("GreaterThanTrunc");
	public static final FunctionNameID GREATER_THAN_OR_EQUALS = new FunctionNameID("GreaterThanOrEquals");
	public static final FunctionNameID GREATER_THAN_OR_EQUALS_TRUNC = new FunctionNameID("GreaterThanOrEqualsTrunc");
	public static final FunctionNameID LESS_THAN = new FunctionNameID("LessThan");
	public static final FunctionNameID LESS_THAN_TRUNC = new FunctionNameID("LessThanTrunc");
	public static final FunctionNameID LESS_THAN_OR_EQUALS = new FunctionNameID("LessThanOrEquals");
	public static final FunctionNameID LESS_THAN_OR_EQUALS_TRUNC = new FunctionNameID("LessThanOrEqualsTrunc");
	public static final FunctionNameID LIKE_ESC = new FunctionNameID("LikeEsc");
	public static final FunctionNameID NOT_LIKE = new FunctionNameID("NotLike");
	public static final FunctionNameID NOT_LIKE_ESC = new FunctionNameID("NotLikeEsc");
	public static final FunctionNameID IS_NOT_NULL = new FunctionNameID("IsNotNull");
	public static final FunctionNameID IS_MISSING = new FunctionNameID("IsMissing");
	public static final FunctionNameID IS_NOT_MISSING = new FunctionNameID("IsNotMissing");

	// Operators
	public static final FunctionNameID ADDITION = new FunctionNameID("Addition");
	public static final FunctionNameID SUBTRACTION = new FunctionNameID("Subtraction");
	public static final FunctionNameID MULTIPLICATION = new FunctionNameID("Multiplication");
	public static final FunctionNameID DIVISION = new FunctionNameID("Division");
	public static final FunctionNameID EXPONENTIATION = new FunctionNameID("Exponentiation");
	public static final FunctionNameID NEGATION = new FunctionNameID("Negation");
	/**
	 * Operators are registered in the same map as functions, so get does not tell an operator name
	 * from a function name; callers see only the instance.
	 */
	public static final FunctionNameID UNITY = new FunctionNameID("Unity");
	public static final FunctionNameID CONCATENATION = new FunctionNameID("Concatenation");
	public static final FunctionNameID AND = new FunctionNameID("And");
	public static final FunctionNameID OR = new FunctionNameID("Or");
	public static final FunctionNameID NOT = new FunctionNameID("Not");
	public static final FunctionNameID PARENTHESIS = new FunctionNameID("Parenthesis");

	// Conditional functions
	public static final FunctionNameID CASE_SEARCH = new FunctionNameID("CaseSearch");
	/**
	 * Three distinct keys share the "Case" prefix; each needs its own exact string in a lookup.
	 */
	public static final FunctionNameID CASE_SIMPLE = new FunctionNameID("CaseSimple");
	public static final FunctionNameID CASE_WHENTHEN = new FunctionNameID("CaseWhenThen");

	// Comments
	public static final FunctionNameID PRECOMMENT = new FunctionNameID("PreComment");
	/**
	 * Last constants in initialization order; any new constant must also come after the map
	 * declaration so registration works.
	 */
	public static final FunctionNameID POSTCOMMENT = new FunctionNameID("PostComment");
	public static final FunctionNameID PREXMLCOMMENT = new FunctionNameID("PreXmlComment");
	public static final FunctionNameID POSTXMLCOMMENT = new FunctionNameID("PostXmlComment");

	/**
	 * Holds the exact string used as this instance's map key; it is set once in the constructor
	 * and has no setter.
	 */
	private String nameID;

	/**
	 * Creates a unique instance of FunctionNameID, which is identified by nameID.
	 * 
	 * @param nameIdentifierStr
	 *            specifies the nameID of the function.
	 */
	private FunctionNameID(String nameIdentifierStr)
	{
		// Assigned before the put below, because the map key is read from this field; reversing
		// the two steps would register the instance under null.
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
		// Returns the same string that get accepts, so get(x.getID()) yields x for every constant
		// whose name is unique.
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
		// Starts as null so that a null argument and an unknown name both produce null.
		FunctionNameID nid = null;
		// Skips the lookup for null input; HashMap would accept a null key, but no entry is ever
		// stored under null.
		if (nameID != null)
		{
			// The cast is needed because the raw map returns Object; only FunctionNameID values
			// are ever put, so it matches whatever is stored. A missing key yields null, e.g.
			// get("avg") returns null while get("Avg") returns AVG.
			nid = (FunctionNameID) map.get(nameID);
		}
		// Callers must handle null, as Function.getFunctionNameID does for names that are not
		// predefined.
		return nid;
	}
}

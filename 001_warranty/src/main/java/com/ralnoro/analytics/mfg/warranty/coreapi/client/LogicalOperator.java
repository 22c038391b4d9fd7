package com.ralnoro.analytics.mfg.warranty.coreapi.client;

import java.util.Locale;

/**
 * The comparison operators stored with data selection attributes; the internal representation
 * is the operator's code as kept in the data tables and drill information.
 */
public class LogicalOperator extends EnumeratedType {
	private static final long serialVersionUID = 16448L;

	public static final LogicalOperator EQ = new LogicalOperator(1, "EQ");
	public static final LogicalOperator IN = new LogicalOperator(2, "IN");
	public static final LogicalOperator BETWEEN = new LogicalOperator(3, "BETWEEN");
	public static final LogicalOperator GE = new LogicalOperator(4, "GE");
	public static final LogicalOperator LE = new LogicalOperator(5, "LE");
	/** Word search in free text. */
	public static final LogicalOperator CONTAINS = new LogicalOperator(6, "CONTAINS");

	private static final LogicalOperator[] ALL = { EQ, IN, BETWEEN, GE, LE, CONTAINS };

	private LogicalOperator(int ord, String strRep) {
		super(ord, strRep);
	}

	public String getInternalRepresentation() {
		return super.toString(Locale.ROOT);
	}

	/**
	 * The operator with the given code, ignoring case and surrounding blanks; null when unknown.
	 */
	public static LogicalOperator getLogicalOperatorFromInternalRepresentation(String rep) {
		if (rep != null) {
			for (int i = 0; i < ALL.length; i++) {
				if (ALL[i].getInternalRepresentation().equalsIgnoreCase(rep.trim())) {
					return ALL[i];
				}
			}
		}
		return null;
	}

	public static boolean isTextSearchOperator(LogicalOperator op) {
		return CONTAINS.equals(op);
	}

	protected String getStringResource(String rbKey, Locale locale) {
		return null;
	}
}

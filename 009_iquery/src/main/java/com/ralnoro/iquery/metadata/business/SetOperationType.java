package com.ralnoro.iquery.metadata.business;

/**
 * This class embodies the set operations supported by IQueries. By "set
 * operation" it is meant an operation by which the results of two or more
 * BusinessQuery objects get combined. Each BusinessQuery object combined by a
 * set operation yields its own shape in terms of both rows and columns of data.
 * When the BusinessQuery objects are combined then the shapes of their
 * respective results must be conformant. Conformant shape means that both
 * results have the same number of columns and the corresponding columns are of
 * the same type and format
 */
public class SetOperationType {

	/**
	 * Instances are created only here, so callers may compare them with ==.
	 */
	public static final SetOperationType UNION = new SetOperationType("UNION");

	/**
	 * The persistent form contains a space and is matched exactly, case included.
	 */
	public static final SetOperationType UNION_ALL = new SetOperationType(
			"UNION ALL");

	public static final SetOperationType INTERSECT = new SetOperationType(
			"INTERSECT");

	public static final SetOperationType EXCEPT = new SetOperationType("EXCEPT");

	private SetOperationType(String name) {
		_operationName = name;
	}

	private String _operationName;

	public String toString() {
		return _operationName;
	}

	public String getPersistentForm() {
		return _operationName;
	}

	/**
	 * Returns null for a null, empty or unrecognised string, so callers must check the result.
	 */
	public static SetOperationType fromPersistentForm(String str) {
		SetOperationType type = null;

		if (str != null && str.length() > 0) {
			if (str.equals(UNION.getPersistentForm())) {
				type = UNION;
			} else if (str.equals(UNION_ALL.getPersistentForm())) {
				type = UNION_ALL;
			} else if (str.equals(INTERSECT.getPersistentForm())) {
				type = INTERSECT;
			} else if (str.equals(EXCEPT.getPersistentForm())) {
				type = EXCEPT;
			}
		}
		return type;
	}
}

/*
 * Orders replacement mediators, or lists whose first element is a mediator, by comparing their
 * object types. Nulls sort first, and any other argument type raises a runtime exception.
 */
package com.ralnoro.iquery.metadata.resourceutil.physical;

import com.ralnoro.iquery.IQueryServicesRuntimeException;

import java.util.Comparator;
import java.util.List;

public final class MediatedResourceResolutionComparator implements Comparator {

	public MediatedResourceResolutionComparator() {
		super();
	}

	public int compare(Object o1, Object o2) {
		// The same reference, including two nulls, compares equal.
		if (o1 == o2) {
			return 0;
		} else if (o1 == null) {
			// A null sorts before any non-null argument.
			return -1;
		} else if (o2 == null) {
			return 1;
		}
		BasicResourceReplacementMediator2 lom1 = null;
		BasicResourceReplacementMediator2 lom2 = null;

		// A list stands for its first element, so it must be non-empty and start with a mediator.
		if (o1 instanceof List) {
			List one = (List) o1;
			Object z = one.get(0);
			lom1 = (BasicResourceReplacementMediator2) z;
		} else if (o1 instanceof BasicResourceReplacementMediator2) {
			lom1 = (BasicResourceReplacementMediator2) o1;
		} else {
			// Arguments that are neither lists nor mediators are rejected.
			throw new IQueryServicesRuntimeException("WRONG CLASS");
		}

		if (o2 instanceof List) {
			List two = (List) o2;
			Object x = two.get(0);
			lom2 = (BasicResourceReplacementMediator2) x;
		} else if (o2 instanceof BasicResourceReplacementMediator2) {
			lom2 = (BasicResourceReplacementMediator2) o2;
		} else {
			throw new IQueryServicesRuntimeException("WRONG CLASS");
		}

		// Mediators of the same object type compare as 0, so nothing else breaks the tie.
		return doCompare(lom1, lom2);
	}

	/**
	 * @param lom1,
	 *            a BasicResourceReplacementMediator2
	 * @param lom2,
	 *            a BasicResourceReplacementMediator2
	 * @return the comparison of the object types of lom1 and lom2
	 */
	private int doCompare(BasicResourceReplacementMediator2 lom1, BasicResourceReplacementMediator2 lom2) {
		/*
		 * Order by Type
		 */
		return lom1.getObjectType().compareTo(lom2.getObjectType());

	}

}

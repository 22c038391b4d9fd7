/*
 * Orders functions by label through one shared, stateless instance; null labels sort first, and
 * the rest follow the collation of the default locale at the time of each comparison.
 */
package com.ralnoro.iquery.metadata.serverprop;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;

/**
 * Orders functions by their labels, as the user sees them.
 */
public final class FunctionLabelComparator implements Comparator<Function>, Serializable
{
	private static final long serialVersionUID = 1L;

	private static final FunctionLabelComparator INSTANCE = new FunctionLabelComparator();

	private FunctionLabelComparator()
	{
	}

	public static FunctionLabelComparator getInstance()
	{
		return INSTANCE;
	}

	public int compare(Function f1, Function f2)
	{
		String l1 = f1.getLabel();
		String l2 = f2.getLabel();
		if (l1 == null || l2 == null)
		{
			// A null label sorts before any other, and two null labels compare equal.
			return l1 == null ? (l2 == null ? 0 : -1) : 1;
		}
		return Collator.getInstance().compare(l1, l2);
	}
}

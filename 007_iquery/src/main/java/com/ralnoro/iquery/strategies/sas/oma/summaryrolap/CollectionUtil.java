/*
 * Small static helpers for the raw lists used in the ROLAP code: pairing, filtering by predicate,
 * copying, and splitting off the last element.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class CollectionUtil
{

	public static List pairList(final Object obj, final Object obj1)
	{
		// Arrays.asList returns a fixed-size list, so add and remove on the pair throw.
		return Arrays.asList(new Object[] { obj, obj1 });
	}

	public static Collection filter(final Collection collection, final Predicate predicate)
	{
		final ArrayList arraylist = new ArrayList();
		for (final Iterator iterator = collection.iterator(); iterator.hasNext();)
		{
			final Object obj = iterator.next();
			if (predicate.evaluate(obj))
			{
				arraylist.add(obj);
			}
		}
		return arraylist;
	}

	public static List newArrayList(final List collection)
	{
		final List list = new ArrayList();
		list.addAll(collection);
		return list;
	}

	public static Object lastElement(final List list)
	{
		if (list.isEmpty())
		{
			// Returns null on an empty list, so callers must handle that case.
			return null;
		}
		return list.get(list.size() - 1);
	}

	public static List exceptLast(final List list)
	{
		if (list.size() <= 1)
		{
			// Returns the shared immutable empty list, which must not be modified.
			return Collections.EMPTY_LIST;
		}
		else
		{
			// subList is a view backed by the source list, so later changes to the source show
			// through.
			return list.subList(0, list.size() - 1);
		}
	}

}

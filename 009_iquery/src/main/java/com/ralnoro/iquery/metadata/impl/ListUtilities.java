package com.ralnoro.iquery.metadata.impl;

import com.ralnoro.util.ListFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * This class will contain static methods that are exclusively concerned with
 * the manipulation of lists.
 */
public class ListUtilities {

	public static List newList() { return ListFactory.newList();}
	public static List newList(Collection old){ return ListFactory.newList(old); }

	/**
	 * Null becomes a new empty list; otherwise the result is a list built from orig via
	 * ListFactory.
	 */
	public static List getGoodInputList(List orig) {
		List rv;
		if (orig == null) {
			rv = newList();
		} else {
			rv = newList(orig);
		}
		return rv;
	}

	/**
	 * @param origList
	 *            The list is modified to include each element of the second
	 *            list if it is not already present.
	 * @param listOfElems
	 */
	public static void addButNoDuplicates(List origList, List listOfElems) {
		// Elements repeated within listOfElems are added once, since origList grows as the loop
		// runs. Cost is quadratic because of contains.
		final Iterator itsElements = listOfElems.iterator();
		while (itsElements.hasNext()) {
			final Object elem = itsElements.next();
			if (!origList.contains(elem)) {
				origList.add(elem);
			}
		}
	}

	/**
	 * @param origList
	 *            The element is added to the list if it is not already present
	 *            in the list.
	 * @param elem
	 * @return The index of the first occurrence of elem in the list. If elem is
	 *         added due to this method call (because it was not already present
	 *         in the list) the index of its new position is given.
	 */
	public static int addButNoDuplicates(List origList, Object elem) {
		// The size before the add is the new element's index. Adding c to [a, b] returns 2, while
		// adding a returns 0.
		final int rv;
		int index = origList.indexOf(elem);
		if (index != -1) {
			rv = index;
		} else {
			rv = origList.size();
			origList.add(elem);
		}
		return rv;
	}

	/**
	 * @param setA
	 * @param setB
	 * @return a List containing the elements that are common to the two input lists
	 */
	public static List intersect(List setA, List setB) {
		final List common = new ArrayList();
		final Iterator itsElementsA = setA.iterator();
		while (itsElementsA.hasNext()) {
			final Object elemA = itsElementsA.next();
			if (setB.contains(elemA)) {
				Utils.addButNoDuplicates(common, elemA);
			}
		}
		return common;
	}

	/**
	 * The basic set difference operator. The result is a list of the elements
	 * in the first list that are not in the second list.
	 * 
	 * @param setA
	 * @param setB
	 * @return set difference (all elements in list A that are not in list B)
	 */
	public static List subtract(List setA, List setB) {
		// Keeps the order and repeats from setA: [a, a, b] minus [b] gives [a, a].
		final List difference = new ArrayList();
		final Iterator itsElementsA = setA.iterator();
		while (itsElementsA.hasNext()) {
			final Object elemA = itsElementsA.next();
			if (!setB.contains(elemA)) {
				difference.add(elemA);
			}
		}
		return difference;
	}

	/**
	 * @param reducableList
	 *            The set from which all elements in the elementsToRemove set
	 *            will be removed
	 * @param elementsToRemove
	 *            The elements that will be removed.
	 */
	public static void subtractInPlace(List reducableList, List elementsToRemove) {
		// removeAll drops every occurrence: [a, b, a] minus [a] gives [b].
		reducableList.removeAll(elementsToRemove);
	}

	/**
	 * @param setA
	 * @param setB
	 * @return a list with all the elements of setA and all the non-duplicate
	 *         elements of setB.
	 */
	public static List union(List setA, List setB) {
		// Repeats already in setA stay; only setB elements are checked against the result.
		final List union = new ArrayList(setA);
		final Iterator itsElementsB = setB.iterator();
		while (itsElementsB.hasNext()) {
			final Object elemB = itsElementsB.next();
			if (!union.contains(elemB)) {
				union.add(elemB);
			}			
		}
		
		return union;
	}

	/**
	 * 
	 * @param in
	 *            any set of objects
	 * @return a new set containing only instances of a specific class.
	 */
	public static List filterList(List in, Class classToIncludeInList) {
		final List out = new ArrayList(in);
		// Walks backwards so that removing index i does not shift elements not yet checked. Null
		// elements are removed, since isInstance(null) is false.
		for (int i = out.size() - 1; i >= 0; --i) {
			if (!classToIncludeInList.isInstance(out.get(i))) {
				out.remove(i);
			}
		}
		return out;
	}

	/**
	 * This is horribly slow, but easy
	 * @param list
	 * @return true if the list has any duplicate elements (comparison is made based on equals)
	 */
	public static boolean hasDuplicates(List list) {
		final List listCopy = new ArrayList(list);
		boolean dups = false;
		for (int i = 0; i < listCopy.size() && !dups; ++i) {// check for
			// duplicates
			// for each object in the list
			final Object obj = listCopy.get(i);
			final List tmpCopy = new ArrayList(list);
			// remove(int) removes by position, not by value, so only this one occurrence is
			// excluded.
			tmpCopy.remove(i);// exclude the element itself so it is not
			// counted as its own duplicate
			if (tmpCopy.contains(obj)) {// look for duplicates in rest of list
				dups = true;
			}
		}
		return dups;
	}

	/**
	 * Removes all but the first occurrence of each element.
	 * @param reducableList
	 */
	public static void removeDuplicatesInPlace(List reducableList) {
		for (int i = 0; i < reducableList.size(); ++i) {
			final Object elemI = reducableList.get(i);
			// Later copies are removed from the end, so indices up to i never move: [a, b, a, a]
			// becomes [a, b].
			int j = reducableList.lastIndexOf(elemI);
			while (j != i) {// reduce the list so that only the 'first'
				// occurrence of an element remains.
				reducableList.remove(j);
				j = reducableList.lastIndexOf(elemI);
			}
		}
	}
}

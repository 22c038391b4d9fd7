package com.ralnoro.analytics.mfg.warranty.coreapi.util.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Collection helpers shared by the mid-tier and its clients.
 */
public class CollectionsUtil {

	/**
	 * A new modifiable list holding the array's elements in order; empty for a null array.
	 */
	public static List arrayToList(Object[] array) {
		List result = new ArrayList();
		if (array != null) {
			for (int i = 0; i < array.length; i++) {
				result.add(array[i]);
			}
		}
		return result;
	}
}

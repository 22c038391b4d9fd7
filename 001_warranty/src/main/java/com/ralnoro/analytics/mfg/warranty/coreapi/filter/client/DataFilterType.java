package com.ralnoro.analytics.mfg.warranty.coreapi.filter.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.EnumeratedType;

import java.util.Locale;

/**
 * The kinds of data filter: product and claim (event) data selections, simple and complex
 * composite selections, and subsetting selections.
 */
public class DataFilterType extends EnumeratedType {
	private static final long serialVersionUID = 16448L;

	public static final DataFilterType PRODUCT = new DataFilterType(1, "PRODUCT");
	public static final DataFilterType CLAIM = new DataFilterType(2, "CLAIM");
	public static final DataFilterType SIMPLE = new DataFilterType(3, "SIMPLE");
	public static final DataFilterType COMPLEX = new DataFilterType(4, "COMPLEX");
	public static final DataFilterType SUBSETTING = new DataFilterType(5, "SUBSETTING");

	private DataFilterType(int ord, String strRep) {
		super(ord, strRep);
	}

	/**
	 * True for the product and claim data selections.
	 */
	public static boolean isDataSelectionType(DataFilterType type) {
		return PRODUCT.equals(type) || CLAIM.equals(type);
	}

	/**
	 * True for the simple and complex selections, which are built from other data filters.
	 */
	public static boolean isCompositeDataSelectionType(DataFilterType type) {
		return SIMPLE.equals(type) || COMPLEX.equals(type);
	}

	/**
	 * True for the types whose filters produce a filter subset: composites and subsetting filters.
	 */
	public static boolean isFilterSubsetProducerType(DataFilterType type) {
		return isCompositeDataSelectionType(type) || SUBSETTING.equals(type);
	}

	protected String getStringResource(String rbKey, Locale locale) {
		return null;
	}
}

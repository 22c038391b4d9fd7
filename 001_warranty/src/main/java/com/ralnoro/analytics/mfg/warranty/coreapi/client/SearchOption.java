/*
 * Defines the twenty search options as fixed constants and groups them into a text set and a
 * comparison set. Callers ask for the options that fit a column's input type: free text gets the
 * nine word and phrase searches, and every other type gets the ten comparisons. The option for
 * lists of values belongs to neither set. Display text falls back to each constant's internal
 * phrase, because no resource lookup is done.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldType;

import java.util.Locale;

/**
 * The ways a table column can be searched. Free-text columns get the word and phrase searches,
 * every other input type the comparisons. Ordinal values are unique across both sets.
 */
public class SearchOption extends EnumeratedType {
	private static final long serialVersionUID = 16448L;

	/**
	 * The word and phrase searches take ordinals 1 to 9. The comparisons continue from 10, and the
	 * internal list option takes 20, so no ordinal is reused.
	 */
	public static final SearchOption CONTAINS_ONE_OR_MORE_WORDS = new SearchOption(1, "contains one or more words");
	public static final SearchOption CONTAINS_ALL_THE_WORDS = new SearchOption(2, "contains all the words");
	public static final SearchOption CONTAINS_THE_EXACT_PHRASE = new SearchOption(3, "contains the exact phrase");
	public static final SearchOption STARTS_WITH_ONE_OR_MORE_WORDS = new SearchOption(4, "starts with one or more words");
	public static final SearchOption STARTS_WITH_THE_EXACT_PHRASE = new SearchOption(5, "starts with the exact phrase");
	public static final SearchOption ENDS_WITH_ONE_OR_MORE_WORDS = new SearchOption(6, "ends with one or more words");
	public static final SearchOption ENDS_WITH_THE_EXACT_PHRASE = new SearchOption(7, "ends with the exact phrase");
	public static final SearchOption NOT_CONTAINING_ANY_WORDS = new SearchOption(8, "not containing any of the words");
	public static final SearchOption NOT_CONTAINING_ALL_WORDS = new SearchOption(9, "not containing all the words");
	public static final SearchOption EQUAL_TO = new SearchOption(10, "equal to");
	public static final SearchOption NOT_EQUAL_TO = new SearchOption(11, "not equal to");
	public static final SearchOption GREATER_THAN = new SearchOption(12, "greater than");
	public static final SearchOption LESS_THAN = new SearchOption(13, "less than");
	public static final SearchOption GREATER_THAN_OR_EQUAL_TO = new SearchOption(14, "greater than or equal to");
	public static final SearchOption LESS_THAN_OR_EQUAL_TO = new SearchOption(15, "less than or equal to");
	public static final SearchOption NOT_GREATER_THAN = new SearchOption(16, "not greater than");
	public static final SearchOption NOT_LESS_THAN = new SearchOption(17, "not less than");
	public static final SearchOption NOT_GREATER_THAN_OR_EQUAL_TO = new SearchOption(18, "not greater than or equal to");
	public static final SearchOption NOT_LESS_THAN_OR_EQUAL_TO = new SearchOption(19, "not less than or equal to");
	/** Used internally for lists of values; never offered to users. */
	public static final SearchOption INTERNAL_EQUAL_TO_ONE_OR_MORE_VALUES = new SearchOption(20, "equal to one or more values");

	/**
	 * The nine free-text options, in the order they are offered.
	 */
	private static final SearchOption[] TEXT_OPTIONS = { CONTAINS_ONE_OR_MORE_WORDS, CONTAINS_ALL_THE_WORDS,
			CONTAINS_THE_EXACT_PHRASE, STARTS_WITH_ONE_OR_MORE_WORDS, STARTS_WITH_THE_EXACT_PHRASE,
			ENDS_WITH_ONE_OR_MORE_WORDS, ENDS_WITH_THE_EXACT_PHRASE, NOT_CONTAINING_ANY_WORDS, NOT_CONTAINING_ALL_WORDS };
	/**
	 * The ten comparison options. INTERNAL_EQUAL_TO_ONE_OR_MORE_VALUES is left out of both arrays,
	 * so getSearchOptionsByInputFieldType never returns it.
	 */
	private static final SearchOption[] COMPARISON_OPTIONS = { EQUAL_TO, NOT_EQUAL_TO, GREATER_THAN, LESS_THAN,
			GREATER_THAN_OR_EQUAL_TO, LESS_THAN_OR_EQUAL_TO, NOT_GREATER_THAN, NOT_LESS_THAN,
			NOT_GREATER_THAN_OR_EQUAL_TO, NOT_LESS_THAN_OR_EQUAL_TO };

	/**
	 * With a private constructor, the twenty constants above are the only instances. Equality goes
	 * by class and ordinal, so deserialized copies still match them.
	 */
	private SearchOption(int ord, String strRep) {
		super(ord, strRep);
	}

	/**
	 * A new array of the options offered for the input type.
	 */
	public static SearchOption[] getSearchOptionsByInputFieldType(InputFieldType type) {
		// Only a type equal to InputFieldType.FREE_TEXT selects the text options; any other type
		// gets the comparisons.
		SearchOption[] options = InputFieldType.FREE_TEXT.equals(type) ? TEXT_OPTIONS : COMPARISON_OPTIONS;
		// Cloning keeps callers from reordering or overwriting the shared static arrays. The
		// option objects inside are still the shared constants.
		return options.clone();
	}

	/**
	 * Always null, so toString shows the internal phrase, such as "greater than or equal to".
	 */
	protected String getStringResource(String rbKey, Locale locale) {
		return null;
	}
}

package com.ralnoro.iquery.metadata.serverprop.formats;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;

/**
 * This is a package private class that parses the format string, validates,
 * converts and returns the SASFormatAttributes.
 */
class SASFormatStringParser {

	/**
	 * The format string.
	 */
	private String _formatString;

	/**
	 * The category instance of this format.
	 */
	private SASFormatCategory _type;

	/**
	 * The format description instance.
	 */
	private SASFormatDescription _formatDescription;

	/**
	 * The base format valid SAS name, excluding a period and width.
	 */
	private String _baseFormatName;

	/**
	 * The width of this format.
	 */
	private int _width;

	/**
	 * Was a width found?
	 */
	private boolean _widthFound;

	/**
	 * The decimal width of this format.
	 */
	private int _decimalWidth;

	/**
	 * Is a decimal width supported?
	 */
	private boolean _decimalWidthSupported;

	/**
	 * Was a decimal width found?
	 */
	private boolean _decimalWidthFound;

	/**
	 * The name to use for a base format if <code>null</code> or blank is the
	 * base format name (i.e. the format string starts with a '.'
	 */
	private static final String DEFAULT_BASE_NAME = "F";

	/**
	 * The message key for empty format string exception.
	 */
	private static final String EMPTY_FORMAT_STRING = "SASFormatStringParser.EmptyFormatString.txt";

	/**
	 * The message key for invalid format string exception.
	 */
	private static final String INVALID_FORMAT_STRING = "SASFormatStringParser.InvalidFormatString.txt";

	/**
	 * The message key for invalid width exception.
	 */
	private static final String INVALID_WIDTH = "SASFormatStringParser.InvalidWidth.txt";

	/**
	 * The message key for invalid decimal width exception.
	 */
	private static final String INVALID_DECIMAL_WIDTH = "SASFormatStringParser.InvalidDecimalWidth.txt";

	/**
	 * Parses the format string and returns the SASFormatAttributes.
	 * @return SASFormatAttributes The parsed format to convert into the format
	 *         attributes from the format string
	 * @throws com.ralnoro.iquery.metadata.serverprop.formats.SASFormatException The
	 *         exception thrown if there is a problem with the format string.
	 */
	static SASFormatAttributes parseFormatString(String formatString) throws SASFormatException {
		// Each call builds a fresh parser, so the per-parse fields never carry over from one
		// format string to the next.
		return (new SASFormatStringParser(formatString)).parseFormatString();
	}

	/**
	 * Convenience constructor that sets the format string on this parser
	 * instance.
	 * @param formatString The format string
	 */
	private SASFormatStringParser(String formatString) {
		// Surrounding blanks are dropped, so " comma10.2 " parses like "comma10.2". A null format
		// string throws NullPointerException here, before any SASFormatException check.
		_formatString = formatString.trim();
	}

	/**
	 * Parses the format string, validates it and returns the SASFormatAttributes
	 * parsed.
	 */
	private SASFormatAttributes parseFormatString() throws SASFormatException {
		// A string of only blanks is empty after trimming and is reported as an empty format
		// string.
		if (_formatString == null || _formatString.length() == 0) {
			throw new SASFormatException(
					IQMetadataResourceBundle.getStringResource(EMPTY_FORMAT_STRING));
		}
		// a lone period is not a valid format string
		if (_formatString.compareTo(".") == 0) {
			// Without this check "." would reach processBaseNameAndWidth with an empty name part
			// and come out as the default base name F with no width.
			throw new SASFormatException(IQMetadataResourceBundle.getMessageString(
					INVALID_FORMAT_STRING,
					new String[] { _formatString }));
		}
		// Gets the first index of '.'
		int index = _formatString.indexOf('.');
		// a period is required
		if (index == -1) {
			// A format string with no period, such as "COMMA10", is rejected.
			throw new SASFormatException(IQMetadataResourceBundle.getMessageString(
					INVALID_FORMAT_STRING,
					new String[] { _formatString }));
		}
		// only one period is allowed
		if (_formatString.indexOf('.', index + 1) != -1) {
			// A second period, as in "8.2.1", is rejected. The single period separates the
			// name-and-width part from the decimal width.
			throw new SASFormatException(IQMetadataResourceBundle.getMessageString(
					INVALID_FORMAT_STRING,
					new String[] { _formatString }));
		}
		// Gets BaseName and width
		processBaseNameAndWidth(_formatString.substring(0, index));
		// gets the format attributes from SASFormatDescriptions
		processFormatAttributes();
		// Gets DecimalWidth string
		processDecimalWidth(_formatString.substring(index + 1));
		// processFormatAttributes has to run after processBaseNameAndWidth. It looks the format up
		// by the uppercased base name and uses the description's default width only when no width
		// was parsed.
		if (_baseFormatName == null || _baseFormatName.length() == 0) {
			throw new SASFormatException(IQMetadataResourceBundle.getMessageString(
					INVALID_FORMAT_STRING,
					new String[] { _formatString }));
		}
		// a character format without decimal width support rejects a nonzero
		// decimal width
		if (_decimalWidthFound && _decimalWidth != 0) {
			// Only names starting with '$' are rejected here. A non-character format whose
			// description disallows decimals still keeps its decimal width. An explicit zero, as
			// in "$CHAR8.0", passes because only a nonzero decimal width is checked.
			if (_baseFormatName.startsWith("$") && !_decimalWidthSupported) {
				throw new SASFormatException(IQMetadataResourceBundle.getMessageString(
						INVALID_FORMAT_STRING,
						new String[] { _formatString }));
			}
		}
		// Example: "comma10.2" gives base COMMA, width 10 and decimal width 2. "12.3" gives base
		// F, width 12 and decimal width 3.
		return new SASFormatAttributes(_type, _baseFormatName, _width,
				_decimalWidthSupported, _decimalWidth);
	}

	/**
	 * Process baseName and width.
	 * @param str The string.
	 */
	private void processBaseNameAndWidth(String str) throws SASFormatException {
		StringBuffer digitsTrailing = new StringBuffer();
		_width = 0;
		_widthFound = false;
		// A name part that is empty or all digits keeps this default, so ".2" and "12." both use
		// base name F.
		_baseFormatName = DEFAULT_BASE_NAME;
		// get the trailing digits from the format string upto the first
		// non-digit character
		for (int i = str.length() - 1; i >= 0; i--) {
			char ch = str.charAt(i);
			if (Character.isDigit(ch)) {
				digitsTrailing.append(ch);
			} else {
				// The name is everything up to and including the last non-digit, and it is then
				// uppercased. Digits before that character stay in the name, so "ab1c20" gives
				// name AB1C and width 20.
				_baseFormatName = str.substring(0, i + 1);
				if (_baseFormatName == null || _baseFormatName.length() == 0) {
					_baseFormatName = DEFAULT_BASE_NAME;
				}
				// Format names convert to uppercase
				_baseFormatName = _baseFormatName.toUpperCase();
				break;
			}
		}
		// verify characters: letters, digits, '_' and a leading '$'
		char ch;
		for (int i = _baseFormatName.length() - 1; i >= 0; i--) {
			ch = _baseFormatName.charAt(i);
			// A '$' is accepted only as the first character, so "A$B8." is rejected.
			if (!(Character.isLetter(ch) || Character.isDigit(ch) || ch == '_' || (ch == '$' && i == 0))) {
				throw new SASFormatException(IQMetadataResourceBundle.getMessageString(
						INVALID_FORMAT_STRING,
						new String[] { _formatString }));
			}
		}
		if (digitsTrailing.length() != 0) {
			// Digits were gathered right to left, so "COMMA12" collected "21". Reversing restores
			// 12.
			_width = Integer.parseInt(digitsTrailing.reverse().toString());
			_widthFound = true;
		}
	}

	/**
	 * Assigns the format attributes from the SASFormatsDescription instance
	 * based on the base name.
	 */
	private void processFormatAttributes() throws SASFormatException {
		// get format attributes from format utilities
		_formatDescription = SASFormatDescriptionsFactory.getInstance()
				.getSASFormatDescriptions()
				.getFormatDescription(_baseFormatName);
		// A null description means the format is not known to the format
		// descriptions and is treated as user defined.
		if (_formatDescription != null) {
			// get the type from this
			_type = _formatDescription.getType();
			_decimalWidthSupported = _formatDescription.isDecimalWidthSupported();
			// An explicit width, even 0, overrides the description's default width.
			if (!_widthFound) {
				_width = _formatDescription.getDefaultWidth();
			}
		} else {
			// A user-defined format with no explicit width keeps width 0.
			_type = SASFormatCategory.USER_DEFINED_CATEGORY;
			// Without a description, only non-character formats support a
			// decimal width.
			_decimalWidthSupported = !_baseFormatName.startsWith("$");
		}
	}

	/**
	 * Processes the decimalWidth.
	 * @param str The String whose decimal width is to be processed.
	 * @exception SASFormatException If the decimal width is not an integer.
	 */
	private void processDecimalWidth(String str) throws SASFormatException {
		try {
			_decimalWidth = 0;
			// An empty decimal part, as in "COMMA10.", leaves decimal width 0 and marks none as
			// found. A non-numeric part such as "10.x" is reported as an invalid decimal width.
			if (str.length() != 0) {
				_decimalWidth = Integer.parseInt(str);
				if (_decimalWidth < 0) {
					throw new NumberFormatException(str);
				}
				_decimalWidthFound = true;
			}
		} catch (NumberFormatException nfe) {
			throw new SASFormatException(nfe, IQMetadataResourceBundle.getMessageString(
					INVALID_DECIMAL_WIDTH,
					new String[] { _formatString }));
		}
	}
}

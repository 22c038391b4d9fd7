/* Stand-in for the vendor platform's wording of relative time filters (see README, "Stand-ins"). */
package com.ralnoro.dataselectors.filters.timebased;

import java.util.Locale;

/**
 * Words for relative time filters on OLAP time levels. The level type is the OLAP level type
 * code (years 20, half years 36, quarters 68, months 132, weeks 260, days 516, hours 772,
 * minutes 1028, seconds 2052); position 0 asks for the "first" wording, 1 for the "last".
 */
public final class RelativeTimeFilterValueFormatter {
	private RelativeTimeFilterValueFormatter() {
	}

	public static String getReadableTextForTimeLevel(int levelType, int position, Locale locale) {
		String period;
		switch (levelType) {
		case 20: period = "year"; break;
		case 36: period = "half year"; break;
		case 68: period = "quarter"; break;
		case 132: period = "month"; break;
		case 260: period = "week"; break;
		case 516: period = "day"; break;
		case 772: period = "hour"; break;
		case 1028: period = "minute"; break;
		case 2052: period = "second"; break;
		default: period = "period";
		}
		return (position == 0 ? "first " : "last ") + period;
	}
}

/* Stand-in for the vendor platform's data-selector rank order (see README, "Stand-ins"). */
package com.ralnoro.dataselectors.filterandrank;

/** Whether a rank filter keeps the top or the bottom members. */
public enum RankOrderEnum {
	TOP, BOTTOM
}

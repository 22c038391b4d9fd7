/* Stand-in for the vendor platform's data-selector rank type (see README, "Stand-ins"). */
package com.ralnoro.dataselectors.filterandrank;

/** Whether a rank filter counts members, takes a percentage or a running sum. */
public enum RankTypeEnum {
	COUNT, PERCENT, SUM
}

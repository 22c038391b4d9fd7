/* Stand-in for the vendor platform's linked-chart wrapper contract (see README, "Stand-ins"). */
package com.ralnoro.graphics.silk.interfaces;

/** A wrapper around a chart component. */
public interface ConstChartInterface {
	/** The wrapped chart component for the given key (null for the main chart). */
	Object getChartObject(Object key);
}

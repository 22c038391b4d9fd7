/* Stand-in for the vendor's storage client library: OLAPUtil, cell ordinals and tuple coordinates of a cell set, the members of one level of tuples. Small working implementation, see README, "Stand-ins". */
package com.ralnoro.storage.olap;

import java.util.ArrayList;
import java.util.List;

public final class OLAPUtil {
	/** Level type of an All level. */
	private static final int ALL_LEVEL_TYPE = 1;

	private OLAPUtil() {}

	/** The cell of the coordinates (one tuple index per axis): c0 + n0 * (c1 + n1 * (c2 + ...)). */
	public static int calculateCellOrdinal(ResultSetMetadataInterface metadata, int[] coordinates) throws OLAPException {
		AxisInterface[] axes = metadata.getAxes(0, -1);
		int ordinal = 0;
		for (int i = coordinates.length - 1; i >= 0; i--) {
			ordinal = ordinal * (i < axes.length ? axes[i].getTupleCount() : 1) + coordinates[i];
		}
		return ordinal;
	}

	/** The tuple index on each axis of a cell. */
	public static int[] calculateTupleCoordinates(ResultSetMetadataInterface metadata, int ordinal) throws OLAPException {
		AxisInterface[] axes = metadata.getAxes(0, -1);
		int[] c = new int[axes.length];
		int rest = ordinal;
		for (int i = 0; i < axes.length; i++) {
			int n = Math.max(1, axes[i].getTupleCount());
			c[i] = rest % n;
			rest /= n;
		}
		return c;
	}

	/**
	 * The element at position level of each tuple (tuples too short are passed over); with distinct,
	 * an element named as the one before it is left out; at most count of them (all when negative).
	 */
	public static TupleElementInterface[] getTupleElementsForLevel(int level, TupleInterface[] tuples, boolean distinct, int count) throws OLAPException {
		List<TupleElementInterface> out = new ArrayList<TupleElementInterface>();
		String last = null;
		for (TupleInterface t : tuples) {
			if (count >= 0 && out.size() >= count) break;
			if (level >= t.getTupleDepth()) continue;
			TupleElementInterface e = t.getElement(level);
			if (distinct && e.getName() != null && e.getName().equals(last)) continue;
			last = e.getName();
			out.add(e);
		}
		return out.toArray(new TupleElementInterface[out.size()]);
	}

	public static boolean isAllLevel(LevelInterface level) throws OLAPException {
		return level != null && level.getType() == ALL_LEVEL_TYPE;
	}
}

/*
 * Sorts ProjectNodeDescriptors by comparing their node ids; ID is the only mode the constructor
 * accepts.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.project.client;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders ProjectNodeDescriptors; the mode says by what.
 */
public class ProjectNodeDescriptorComparator implements Comparator, Serializable {
	private static final long serialVersionUID = 16448L;

	/** Mode: by node id. */
	public static final int ID = 1;

	private final int _mode;

	public ProjectNodeDescriptorComparator(int mode) {
		// Any other mode fails here, so compare never has to read _mode.
		if (mode != ID) {
			throw new IllegalArgumentException("Unknown comparison mode: " + mode);
		}
		_mode = mode;
	}

	public int compare(Object o1, Object o2) {
		// Throws ClassCastException for objects of any other type, and NullPointerException when
		// the first descriptor's node id is null.
		return ((ProjectNodeDescriptor) o1).getNodeId().compareTo(((ProjectNodeDescriptor) o2).getNodeId());
	}
}

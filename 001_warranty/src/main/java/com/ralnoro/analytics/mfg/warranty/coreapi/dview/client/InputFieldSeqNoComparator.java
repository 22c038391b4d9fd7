/*
 * Sorts InputField objects by ascending sequence number; each argument is cast to InputField, so
 * any other object throws ClassCastException.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.dview.client;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders input fields by sequence number.
 */
public class InputFieldSeqNoComparator implements Comparator, Serializable {
	private static final long serialVersionUID = 16448L;

	public int compare(Object a, Object b) {
		// Integer.compare avoids the overflow that subtracting the two sequence numbers could
		// cause.
		return Integer.compare(((InputField) a).getSeqNo(), ((InputField) b).getSeqNo());
	}
}

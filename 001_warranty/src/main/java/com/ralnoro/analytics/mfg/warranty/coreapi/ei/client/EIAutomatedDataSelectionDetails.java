/*
 * Describes the data selection an automated run group ran on as a run group id, a name and a list
 * of label/value items, all fixed at construction with no accessors in this class.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.ei.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;

import java.io.Serializable;
import java.util.List;

/**
 * The data selection an automated run group ran on, as label/value items.
 */
public class EIAutomatedDataSelectionDetails implements Serializable {
	private static final long serialVersionUID = 16448L;

	private ID _runGroupId;
	private String _name;
	/**
	 * Kept as the list reference passed in, so the items keep the order the caller built them in.
	 */
	private List<EIAutomatedDataSelectionDetailsItem> _items;

	public EIAutomatedDataSelectionDetails(ID runGroupId, String name, List<EIAutomatedDataSelectionDetailsItem> items) {
		_runGroupId = runGroupId;
		_name = name;
		_items = items;
	}

	/**
	 * One condition of the data selection.
	 */
	public static class EIAutomatedDataSelectionDetailsItem implements Serializable {
		private static final long serialVersionUID = 16448L;

		/**
		 * Label and value are plain strings, for example one condition's label and the text of its
		 * chosen value.
		 */
		private String _label;
		private String _value;

		public EIAutomatedDataSelectionDetailsItem(String label, String value) {
			_label = label;
			_value = value;
		}
	}
}

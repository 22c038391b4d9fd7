/*
 * Marks a data selection attribute as one used in an alert subscription component; it adds no
 * state or behavior and differs from its parent only in type and serialVersionUID.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.ei.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldType;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldValidator;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldValueMacro;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.LookupTableMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.RangeType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSelectionAttribute;

import java.util.List;

/**
 * A data selection attribute used as a condition of an alert subscription component.
 */
public class EIAlertSubscriptionComponentAttribute extends DataSelectionAttribute {
	private static final long serialVersionUID = 16448L;

	/**
	 * Takes exactly the sixteen arguments of the DataSelectionAttribute constructor and passes
	 * them through in the same order, so the field id, group id, sequence number, type, name,
	 * label, possible values, validator, dependents flag, minimum and maximum value counts,
	 * required flag, range type, lookup table, value macro and text-entry flag all keep the
	 * parent's meaning.
	 */
	public EIAlertSubscriptionComponentAttribute(ID inputFieldId, ID groupId, int seqNo, InputFieldType type,
			String name, String label, List possibleValues, InputFieldValidator validator, boolean hasDependents,
			int minCurrentValues, int maxCurrentValues, boolean requiredField, RangeType rangeType,
			LookupTableMetadata lookupTable, InputFieldValueMacro valueMacro, boolean allowTextEntry) {
		super(inputFieldId, groupId, seqNo, type, name, label, possibleValues, validator, hasDependents,
				minCurrentValues, maxCurrentValues, requiredField, rangeType, lookupTable, valueMacro,
				allowTextEntry);
	}
}

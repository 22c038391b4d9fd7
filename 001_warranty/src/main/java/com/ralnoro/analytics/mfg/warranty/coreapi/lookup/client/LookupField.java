package com.ralnoro.analytics.mfg.warranty.coreapi.lookup.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputField;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldType;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldValidator;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.RangeType;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableMetadata;

import java.util.Iterator;
import java.util.List;

/**
 * A lookup table shown as an input field: the table and the IDs of the variables it covers.
 */
public class LookupField extends InputField {
	private static final long serialVersionUID = 16448L;

	private final TableMetadata _tableMetadata;
	private final List _variableIds;

	public LookupField(ID id, ID groupId, int seqNo, InputFieldType type, String name, String label, TableMetadata tableMetadata,
		List variableIds, InputFieldValidator validator) {
		super(id, groupId, seqNo, type, name, label, null, validator, false, 1, Integer.MAX_VALUE, false, RangeType.NONE, null,
			null, false);
		_tableMetadata = tableMetadata;
		_variableIds = variableIds;
	}

	public TableMetadata getTableMetadata() {
		return _tableMetadata;
	}

	/** The IDs of the variables covered (ID or text). */
	public List getVariableIds() {
		return _variableIds;
	}

	/** True when one of the variable IDs (as text) is in the list. */
	public boolean hasRestrictedVariableIds(List<String> restrictedVariableIds) {
		if (_variableIds == null) {
			return false;
		}
		for (Iterator it = _variableIds.iterator(); it.hasNext();) {
			if (restrictedVariableIds.contains(String.valueOf(it.next()))) {
				return true;
			}
		}
		return false;
	}
}

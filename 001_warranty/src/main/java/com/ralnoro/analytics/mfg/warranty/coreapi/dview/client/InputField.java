package com.ralnoro.analytics.mfg.warranty.coreapi.dview.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A field the user fills in (an analysis option, a data selection attribute, a parameter...): its
 * identity and group, type, validator, the values it may take (possibleValues, a lookup table or
 * a value macro) and the values currently chosen (InputFieldValue).
 */
public class InputField implements Cloneable, Serializable {
	private static final long serialVersionUID = 16448L;

	private ID _id;
	private ID _groupId;
	private int _seqNo;
	private InputFieldType _type;
	private String _name;
	private String _label;
	private List _possibleValues;
	private InputFieldValidator _validator;
	private boolean _hasDependents;
	private int _minCurrentValues = 1;
	private int _maxCurrentValues = Integer.MAX_VALUE;
	private boolean _requiredField;
	private RangeType _rangeType = RangeType.NONE;
	private LookupTableMetadata _lookupTable;
	private InputFieldValueMacro _valueMacro;
	private boolean _allowTextEntry;
	private List _currentValues = new ArrayList();
	private boolean _exclusionFlag;
	private boolean _keepWhenNoCurrentValues;
	private VisibilityType _visibility = VisibilityType.ENABLED;
	private String _variableName;

	public InputField(ID id, ID groupId, int seqNo, InputFieldType type, String name, String label, List possibleValues,
		InputFieldValidator validator, boolean hasDependents, int minCurrentValues, int maxCurrentValues, boolean requiredField,
		RangeType rangeType, LookupTableMetadata lookupTable, InputFieldValueMacro valueMacro, boolean allowTextEntry) {
		_id = id;
		_groupId = groupId;
		_seqNo = seqNo;
		_type = type;
		_name = name;
		_label = label;
		_possibleValues = possibleValues;
		_validator = validator;
		_hasDependents = hasDependents;
		_minCurrentValues = minCurrentValues;
		_maxCurrentValues = maxCurrentValues;
		_requiredField = requiredField;
		_rangeType = rangeType == null ? RangeType.NONE : rangeType;
		_lookupTable = lookupTable;
		_valueMacro = valueMacro;
		_allowTextEntry = allowTextEntry;
	}

	/**
	 * A field known by sequence number and name only (parameters of actions), whose possible
	 * values are the given ones.
	 */
	public InputField(int seqNo, InputFieldType type, String name, String label, List possibleValues, InputFieldValidator validator) {
		this(new ID(name), null, seqNo, type, name, label, possibleValues, validator, false, 1, Integer.MAX_VALUE, false,
			RangeType.NONE, null, null, false);
	}

	public ID getId() {
		return _id;
	}

	public ID getGroupId() {
		return _groupId;
	}

	public int getSeqNo() {
		return _seqNo;
	}

	public InputFieldType getType() {
		return _type;
	}

	public String getName() {
		return _name;
	}

	public String getLabel() {
		return _label;
	}

	public InputFieldValidator getValidator() {
		return _validator;
	}

	public boolean hasDependents() {
		return _hasDependents;
	}

	public int getMinCurrentValues() {
		return _minCurrentValues;
	}

	public int getMaxCurrentValues() {
		return _maxCurrentValues;
	}

	public boolean isRequiredField() {
		return _requiredField;
	}

	/** The values (InputFieldValue) the field may take, never null. */
	public List getPossibleValues() {
		return _possibleValues == null ? new ArrayList() : _possibleValues;
	}

	void setPossibleValues(List values) {
		_possibleValues = values;
	}

	public LookupTableMetadata getLookupTable() {
		return _lookupTable;
	}

	public void setLookupTable(LookupTableMetadata lookupTable) {
		_lookupTable = lookupTable;
	}

	/** The chosen values (InputFieldValue), never null. */
	public List getCurrentValues() {
		return _currentValues;
	}

	public void setCurrentValues(List values) {
		_currentValues = values == null ? new ArrayList() : values;
	}

	/** The first chosen value, or null. */
	public InputFieldValue getCurrentValue() {
		return _currentValues.isEmpty() ? null : (InputFieldValue) _currentValues.get(0);
	}

	/** The chosen values as display text (see InputFieldValueStringGenerator). */
	public String getCurrentValueString() {
		StringBuffer sb = new StringBuffer();
		InputFieldValueStringGenerator.getValueString(_type, _validator, RangeType.FROM_TO.equals(_rangeType), _currentValues, sb,
			Integer.MAX_VALUE);
		return sb.toString();
	}

	/** True when the chosen values are excluded rather than selected. */
	public boolean getExclusionFlag() {
		return _exclusionFlag;
	}

	public void setExclusionFlag(boolean b) {
		_exclusionFlag = b;
	}

	public void setKeepWhenNoCurrentValues(boolean b) {
		_keepWhenNoCurrentValues = b;
	}

	public VisibilityType getVisibility() {
		return _visibility;
	}

	public void setVisibility(VisibilityType v) {
		_visibility = v;
	}

	/** The variable whose value the field takes, or null. */
	public String getVariableName() {
		return _variableName;
	}

	public void setVariableName(String name) {
		_variableName = name;
	}

	public boolean isCharacterField() {
		return InputFieldType.isCharacterType(_type);
	}

	/** A shallow copy with its own list of current values. */
	public Object clone() {
		try {
			InputField copy = (InputField) super.clone();
			copy._currentValues = new ArrayList(_currentValues);
			return copy;
		}
		catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	/** A deep copy of a list of input fields (null for null). */
	public static List deepCopy(List inputFields) {
		if (inputFields == null) {
			return null;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(new ArrayList(inputFields));
			out.close();
			return (List) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		}
		catch (IOException e) {
			throw new IllegalStateException("cannot copy input fields", e);
		}
		catch (ClassNotFoundException e) {
			throw new IllegalStateException("cannot copy input fields", e);
		}
	}

	/** True when both fields have the same name and the same current values. */
	boolean isEquivalentTo(InputField other) {
		if (other == null || !same(_name, other._name) || _exclusionFlag != other._exclusionFlag
			|| _currentValues.size() != other._currentValues.size()) {
			return false;
		}
		Iterator a = _currentValues.iterator();
		Iterator b = other._currentValues.iterator();
		while (a.hasNext()) {
			if (!same(a.next(), b.next())) {
				return false;
			}
		}
		return true;
	}

	static boolean same(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public String toString() {
		return _name;
	}
}

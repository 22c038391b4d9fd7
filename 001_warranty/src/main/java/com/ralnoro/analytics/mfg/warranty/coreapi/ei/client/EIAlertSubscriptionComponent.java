/*
 * Holds one numbered component of an alert subscription: a sequence number and a raw list of input
 * fields. Cloning gives the copy the list returned by InputField.deepCopy instead of the
 * original's list reference.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.ei.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputField;

import java.io.Serializable;
import java.util.List;

/**
 * One component (set of attribute conditions) of an alert subscription.
 */
public class EIAlertSubscriptionComponent implements Cloneable, Serializable {
	private static final long serialVersionUID = 16448L;

	private int _seqNo;
	private List _inputFields;

	public int getSeqNo() {
		return _seqNo;
	}

	public void setSeqNo(int seqNo) {
		_seqNo = seqNo;
	}

	public List getInputFields() {
		return _inputFields;
	}

	public void setInputFields(List inputFields) {
		_inputFields = inputFields;
	}

	/**
	 * A copy with copies of the input fields.
	 */
	public Object clone() {
		try {
			EIAlertSubscriptionComponent copy = (EIAlertSubscriptionComponent) super.clone();
			// A null list stays null in the copy and is never passed to deepCopy.
			copy._inputFields = _inputFields == null ? null : InputField.deepCopy(_inputFields);
			return copy;
		} catch (CloneNotSupportedException e) {
			// Only reachable if Cloneable were removed from the class; wrapping keeps clone free
			// of a checked exception.
			throw new IllegalStateException(e);
		}
	}
}

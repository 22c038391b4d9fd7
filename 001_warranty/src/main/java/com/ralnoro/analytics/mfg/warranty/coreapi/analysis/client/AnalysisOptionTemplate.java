/*
 * Holds one saved template as a plain serializable bean. Its fields are set through setters
 * without checks, and the only rule it enforces is that the values list is never null.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserIdentity;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A saved set of analysis option values a user can apply again, with its owner and dates.
 */
public class AnalysisOptionTemplate implements Serializable {
	private static final long serialVersionUID = 16448L;

	private ID _templateId;
	private String _templateName;
	private UserIdentity _owner;
	private Date _createdDate;
	private Date _modifiedDate;
	/**
	 * Starts as an empty list, so getValues returns a list even before setValues is called.
	 */
	private List<InputFieldValue> _values = new ArrayList<InputFieldValue>();
	/**
	 * Defaults to true until setHasAccess(false) is called.
	 */
	private boolean _hasAccess = true;

	public ID getTemplateId() {
		return _templateId;
	}

	public void setTemplateId(ID id) {
		_templateId = id;
	}

	public String getTemplateName() {
		return _templateName;
	}

	public void setTemplateName(String name) {
		_templateName = name;
	}

	public UserIdentity getOwner() {
		return _owner;
	}

	public void setOwner(UserIdentity owner) {
		_owner = owner;
	}

	public Date getCreatedDate() {
		return _createdDate;
	}

	public void setCreatedDate(Date d) {
		_createdDate = d;
	}

	public Date getModifiedDate() {
		return _modifiedDate;
	}

	public void setModifiedDate(Date d) {
		_modifiedDate = d;
	}

	public List<InputFieldValue> getValues() {
		return _values;
	}

	public void setValues(List<InputFieldValue> values) {
		// A null argument is replaced by a new empty list. Any other list is kept by reference, so
		// later changes by the caller show up in this template.
		_values = values == null ? new ArrayList<InputFieldValue>() : values;
	}

	public void setHasAccess(boolean b) {
		_hasAccess = b;
	}
}

/*
 * Carries one requested status change of an alert: the ids of its alert organizer and of the
 * alert, and the old and new status types. All four values are fixed once the object is built and
 * are read through getters.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.ei.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;

import java.io.Serializable;

/**
 * A requested change of an alert's status.
 */
public class EIAlertStatusChange implements Serializable {
	private static final long serialVersionUID = 16448L;

	private ID _alertOrganizerId;
	private ID _alertId;
	private EIAlertStatusType _statusTypeOld;
	private EIAlertStatusType _statusTypeNew;

	/**
	 * No argument is checked, so any of the four values may be null.
	 */
	public EIAlertStatusChange(ID alertOrganizerId, ID alertId, EIAlertStatusType statusTypeOld, EIAlertStatusType statusTypeNew) {
		_alertOrganizerId = alertOrganizerId;
		_alertId = alertId;
		_statusTypeOld = statusTypeOld;
		_statusTypeNew = statusTypeNew;
	}

	public ID getAlertOrganizerId() {
		return _alertOrganizerId;
	}

	public ID getAlertId() {
		return _alertId;
	}

	public EIAlertStatusType getStatusTypeOld() {
		return _statusTypeOld;
	}

	public EIAlertStatusType getStatusTypeNew() {
		return _statusTypeNew;
	}
}

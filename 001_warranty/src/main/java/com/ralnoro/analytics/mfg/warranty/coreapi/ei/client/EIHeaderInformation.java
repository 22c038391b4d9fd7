package com.ralnoro.analytics.mfg.warranty.coreapi.ei.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;

import java.io.Serializable;
import java.util.Date;

/**
 * Header of an alert organizer's run: id, run date, status, number of alerts and whether the user may see it.
 */
public class EIHeaderInformation implements Serializable {
	private static final long serialVersionUID = 16448L;

	private ID _id;
	private Date _runDate;
	private String _status;
	private int _runGroupAlerts;
	/** True unless an access check found otherwise. */
	private boolean _accessible = true;

	public EIHeaderInformation(ID id, Date runDate, String status, int runGroupAlerts) {
		_id = id;
		_runDate = runDate;
		_status = status;
		_runGroupAlerts = runGroupAlerts;
	}

	public EIHeaderInformation(ID id, Date runDate, String status, int runGroupAlerts, boolean accessible) {
		_id = id;
		_runDate = runDate;
		_status = status;
		_runGroupAlerts = runGroupAlerts;
		_accessible = accessible;
	}

	public ID getId() {
		return _id;
	}

	public Date getRunDate() {
		return _runDate;
	}

	public String getStatus() {
		return _status;
	}

	public int getRunGroupAlerts() {
		return _runGroupAlerts;
	}

	public boolean isAccessible() {
		return _accessible;
	}

	public void setAccessible(boolean accessible) {
		_accessible = accessible;
	}
}

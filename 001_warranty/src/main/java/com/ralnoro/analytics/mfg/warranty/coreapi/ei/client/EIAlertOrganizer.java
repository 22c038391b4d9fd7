package com.ralnoro.analytics.mfg.warranty.coreapi.ei.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;

import java.io.Serializable;
import java.util.Date;

/**
 * A run group of an emerging issues category, which organizes its alerts: id, category, name,
 * run date and alert counts; for analytical run groups also the report variable and whether it
 * holds text.
 */
public class EIAlertOrganizer implements Serializable {
	private static final long serialVersionUID = 16448L;

	private ID _id;
	private EIType _type;
	private String _name;
	private String _reportVarName;
	private boolean _reportVarIsString;
	private Date _runDate;
	private int _organizationGroupAlerts;
	private int _totalAlerts;

	public EIAlertOrganizer(ID id, EIType type, String name, Date runDate, int alerts, int totalAlerts) {
		this(id, type, name, null, false, runDate, alerts, totalAlerts);
	}

	public EIAlertOrganizer(ID id, EIType type, String name, String reportVarName, boolean reportVarIsString,
			Date runDate, int alerts, int totalAlerts) {
		_id = id;
		_type = type;
		_name = name;
		_reportVarName = reportVarName;
		_reportVarIsString = reportVarIsString;
		_runDate = runDate;
		_organizationGroupAlerts = alerts;
		_totalAlerts = totalAlerts;
	}

	public ID getId() {
		return _id;
	}

	public EIType getType() {
		return _type;
	}

	public String getName() {
		return _name;
	}

	public String getReportVarName() {
		return _reportVarName;
	}

	public boolean getReportVarIsString() {
		return _reportVarIsString;
	}

	public Date getRunDate() {
		return _runDate;
	}

	/**
	 * The number of alerts of the run group.
	 */
	public int getOrganizationGroupAlerts() {
		return _organizationGroupAlerts;
	}
}

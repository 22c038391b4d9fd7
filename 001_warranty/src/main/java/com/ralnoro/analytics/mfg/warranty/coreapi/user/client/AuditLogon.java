package com.ralnoro.analytics.mfg.warranty.coreapi.user.client;

import java.io.Serializable;
import java.util.Date;

/**
 * One recorded session of a user: logon and logout times, its duration and how it ended (the
 * resource key of the exit method).
 */
public class AuditLogon implements Serializable {
	private static final long serialVersionUID = 16448L;

	private Date _logonTime;
	private Date _logoutTime;
	private Double _duration;
	private String _exitMethod;

	public AuditLogon(Date logonTime, Date logoutTime, Double duration, String exitMethod) {
		_logonTime = logonTime;
		_logoutTime = logoutTime;
		_duration = duration;
		_exitMethod = exitMethod;
	}

	public Date getLogonTime() {
		return _logonTime;
	}

	public Date getLogoutTime() {
		return _logoutTime;
	}

	public Double getDuration() {
		return _duration;
	}

	public String getExitMethod() {
		return _exitMethod;
	}
}

/*
 * Carries one user's role flags, emerging-issue access level and the server's time zone. The
 * access level starts out derived from the denial flag. Afterwards it can be replaced on its own
 * through setEIAccess.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.client;

import java.io.Serializable;
import java.util.TimeZone;

/**
 * The roles a user holds, the user's emerging issues access and the server's time zone.
 */
public class UserPrivs implements Serializable {
	private static final long serialVersionUID = 16448L;

	private boolean _infoConsumer;
	private boolean _dataAnalyst;
	private boolean _dataAdministrator;
	private boolean _batchAdministrator;
	private boolean _fullAdministrator;
	private boolean _deniedEIAccess;
	private EIAccess _eiAccess;
	private TimeZone _serverTimeZone;

	public UserPrivs(boolean infoConsumer, boolean dataAnalyst, boolean dataAdministrator,
			boolean batchAdministrator, boolean fullAdministrator, boolean deniedEIAccess) {
		_infoConsumer = infoConsumer;
		_dataAnalyst = dataAnalyst;
		_dataAdministrator = dataAdministrator;
		_batchAdministrator = batchAdministrator;
		_fullAdministrator = fullAdministrator;
		_deniedEIAccess = deniedEIAccess;
		// A denial flag of true gives DENIED, and false gives FULL. RESTRICTED can only be set
		// later through setEIAccess.
		_eiAccess = deniedEIAccess ? EIAccess.DENIED : EIAccess.FULL;
	}

	public boolean isDataAnalyst() {
		return _dataAnalyst;
	}

	public boolean isDataAdministrator() {
		return _dataAdministrator;
	}

	public boolean isBatchAdministrator() {
		return _batchAdministrator;
	}

	/**
	 * True for a full (application) administrator.
	 */
	public boolean isSWAAdmin() {
		// Returns the fullAdministrator constructor argument.
		return _fullAdministrator;
	}

	public boolean isDeniedEIAccess() {
		return _deniedEIAccess;
	}

	public EIAccess getEIAccess() {
		return _eiAccess;
	}

	/**
	 * Only the level changes. isDeniedEIAccess still reports the flag given at construction, so
	 * after setEIAccess(RESTRICTED) the flag can be false while the level is not FULL.
	 */
	public void setEIAccess(EIAccess access) {
		_eiAccess = access;
	}

	/**
	 * The time zone stays null until this is called.
	 */
	public void setServerTimeZone(TimeZone tz) {
		_serverTimeZone = tz;
	}
}

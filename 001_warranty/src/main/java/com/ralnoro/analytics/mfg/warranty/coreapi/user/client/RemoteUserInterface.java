package com.ralnoro.analytics.mfg.warranty.coreapi.user.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.List;

/**
 * The mid-tier's user service: logon auditing and history.
 */
public interface RemoteUserInterface {

	public List getLoginHistory(SessionInfo si) throws WarrantyException;

	public void auditLogOff(SessionInfo si) throws WarrantyException;

	public void auditLogOn(SessionInfo si) throws WarrantyException;
}

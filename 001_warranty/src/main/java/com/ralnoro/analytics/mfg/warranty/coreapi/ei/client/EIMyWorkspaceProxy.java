package com.ralnoro.analytics.mfg.warranty.coreapi.ei.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.RemoteConfigurationInterface;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableProxy;

import java.util.Iterator;
import java.util.List;

/**
 * Calls the service for the user's own emerging issues for one session.
 */
public class EIMyWorkspaceProxy {
	/** Configuration key of the alert key column of the alerts tables. */
	private static final String ALERT_KEY_COLUMN_CONFIG = "eiAlertKeyColumnName";

	private final SessionInfo _si;
	private final RemoteMyEIWorkspaceInterface _remote;
	private final RemoteConfigurationInterface _configuration;

	/**
	 * @param configuration gives the name of the alert key column
	 */
	public EIMyWorkspaceProxy(SessionInfo si, RemoteMyEIWorkspaceInterface remote,
			RemoteConfigurationInterface configuration) {
		_si = si;
		_remote = remote;
		_configuration = configuration;
	}

	/**
	 * The organizer's alerts table restricted to the alerts the user subscribed to (empty when
	 * there are none). The restriction replaces the descriptor's where clause.
	 */
	public TableProxy getAlertsTable(EITableDescriptor tableDescriptor, EIType eiType, EIAlertOrganizer alertOrganizer)
			throws WarrantyException {
		List keys = _remote.getMySubscribedAlertsKeys(_si, eiType, alertOrganizer);
		String whereClause = "1=0";
		if (keys != null && !keys.isEmpty()) {
			String quote = EIType.THRESHOLD.equals(eiType) ? "'" : "";
			StringBuffer sb = new StringBuffer(_configuration.getValue(ALERT_KEY_COLUMN_CONFIG));
			sb.append(" IN (");
			for (Iterator it = keys.iterator(); it.hasNext();) {
				sb.append(quote).append(it.next()).append(quote);
				if (it.hasNext()) {
					sb.append(',');
				}
			}
			whereClause = sb.append(')').toString();
		}
		tableDescriptor.setWhereClause(whereClause);
		return new TableProxy(_si, _remote.getAlertsTable(_si, tableDescriptor));
	}
}

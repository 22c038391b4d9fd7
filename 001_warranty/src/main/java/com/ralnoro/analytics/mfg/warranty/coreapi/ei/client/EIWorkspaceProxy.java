/*
 * Binds one session to the emerging issues workspace service, so callers never pass the session
 * themselves. Each method forwards its arguments with the stored session and returns the service's
 * answer unchanged, except getAlertsTable, which wraps the returned TableInfo in a TableProxy for
 * the same session. The types chain: getEITypes gives categories, readAlertOrganizers takes a
 * category, getAlertTableDescriptorForAlertOrganizer takes an organizer, and its descriptor is
 * what getAlertsTable loads.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.ei.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.ExportAnalysisOptions;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableProxy;

import java.net.URL;
import java.util.List;

/**
 * Calls the emerging issues workspace service for one session.
 */
public class EIWorkspaceProxy {
	private final SessionInfo _si;
	private final RemoteEIWorkspaceInterface _remote;

	public EIWorkspaceProxy(SessionInfo si, RemoteEIWorkspaceInterface remote) {
		_si = si;
		_remote = remote;
	}

	public List<EIType> getEITypes() throws WarrantyException {
		return _remote.getEITypes(_si);
	}

	public List<EIAlertOrganizer> readAlertOrganizers(EIType eiCategoryType) throws WarrantyException {
		return _remote.readAlertOrganizers(_si, eiCategoryType);
	}

	public EITableDescriptor getAlertTableDescriptorForAlertOrganizer(EIAlertOrganizer alertOrganizer)
			throws WarrantyException {
		// The returned descriptor is the input getAlertsTable expects.
		return _remote.getAlertTableDescriptorForAlertOrganizer(_si, alertOrganizer);
	}

	public EIHeaderInformation readEIProcessingGroup(EIType eiCategoryType, ID runGroupId) throws WarrantyException {
		return _remote.readEIProcessingGroup(_si, eiCategoryType, runGroupId);
	}

	/**
	 * Exports the alert to a document and returns where it can be fetched.
	 */
	public URL exportAlert(ID alertOrganizerId, EIType eiType, ID alertKey, ExportAnalysisOptions options)
			throws WarrantyException {
		return _remote.exportAlert(_si, alertOrganizerId, eiType, alertKey, options);
	}

	public TableProxy getAlertsTable(EITableDescriptor tableDescriptor) throws WarrantyException {
		// Builds a new TableProxy on each call; nothing is cached between calls.
		return new TableProxy(_si, _remote.getAlertsTable(_si, tableDescriptor));
	}

	/**
	 * The EIAlertGraphicsDescriptor list of the given alerts.
	 */
	public List readAlertGraphics(ID alertOrganizerId, EIType eiCategoryType, List alertKeys, boolean getBaseline,
			boolean clone) throws WarrantyException {
		// The alert keys list is passed on untouched, so its element type is whatever the service
		// accepts; service failures reach the caller as WarrantyException.
		return _remote.readAlertGraphics(_si, alertOrganizerId, eiCategoryType, alertKeys, getBaseline, clone);
	}
}

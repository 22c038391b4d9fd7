/*
 * Declares the emerging issues workspace service that EIWorkspaceProxy calls: categories, alert
 * organizers, organizer table descriptors, alert graphics, run group headers, alert export and
 * single-alert analyses, plus the inherited alerts table read. Each data method takes the caller's
 * SessionInfo first and reports failure as WarrantyException.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.ei.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.ExportAnalysisOptions;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.net.URL;
import java.util.List;

/**
 * The mid-tier's emerging issues workspace service.
 */
public interface RemoteEIWorkspaceInterface extends RemoteBaseEIWorkspaceInterface {

	public List<EIType> getEITypes(SessionInfo si) throws WarrantyException;

	public List<EIAlertOrganizer> readAlertOrganizers(SessionInfo sessionInfo, EIType eiCategoryType)
			throws WarrantyException;

	public EITableDescriptor getAlertTableDescriptorForAlertOrganizer(SessionInfo sessionInfo,
			EIAlertOrganizer alertOrganizer) throws WarrantyException;

	/**
	 * Returns a raw list; EIWorkspaceProxy documents its elements as EIAlertGraphicsDescriptor.
	 */
	public List readAlertGraphics(SessionInfo sessionInfo, ID alertOrganizerId, EIType eiCategoryType, List alertKeys,
			boolean getBaseline, boolean clone) throws WarrantyException;

	public EIHeaderInformation readEIProcessingGroup(SessionInfo sessionInfo, EIType eiCategoryType, ID runGroupId)
			throws WarrantyException;

	/**
	 * Returns the location of the exported document, not its content.
	 */
	public URL exportAlert(SessionInfo si, ID alertOrganizerId, EIType eiType, ID alertKey,
			ExportAnalysisOptions options) throws WarrantyException;

	public EIAnalysis getEmergingIssueAlert(SessionInfo sessionInfo, ID alertKeyId, EIType eiType)
			throws WarrantyException;

	/** Releases what the service holds; called when the application closes. */
	public void close();
}

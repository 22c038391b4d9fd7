package com.ralnoro.analytics.mfg.warranty.coreapi.project.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.RetrievalFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.List;

/**
 * The mid-tier's project workspace service (a user's projects).
 */
public interface RemoteProjectWorkspaceInterface {

	/**
	 * The descriptor of a new project, named with a default name the user's projects do not use.
	 */
	public ProjectDescriptor newProjectDescriptor(SessionInfo sessionInfo) throws WarrantyException;

	public ProjectDescriptor createProject(SessionInfo sessionInfo, ProjectDescriptor pd) throws WarrantyException;

	/**
	 * Opens the project for the session; false when there is no such project.
	 */
	public boolean isValidProject(SessionInfo sessionInfo, ID pid) throws WarrantyException;

	/**
	 * The ProjectDescriptors of the session user's projects that the filter selects.
	 */
	public List getProjectDescriptors(SessionInfo sessionInfo, RetrievalFilter rf) throws WarrantyException;
}

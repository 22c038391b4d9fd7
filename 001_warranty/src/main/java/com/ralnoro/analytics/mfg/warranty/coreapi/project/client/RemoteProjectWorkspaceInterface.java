package com.ralnoro.analytics.mfg.warranty.coreapi.project.client;

/**
 * The mid-tier's project workspace service (a user's projects).
 */
public interface RemoteProjectWorkspaceInterface {
}

package com.ralnoro.analytics.mfg.warranty.coreapi.project.client;

/**
 * The mid-tier's project service that addresses projects by id.
 */
public interface RemoteProjectDelegateInterface {
}

package com.ralnoro.analytics.mfg.warranty.core.persistence.cmd;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

/**
 * What the warranty base tasks (SQL, the server's catalog and synchronous stored process tasks) have in
 * common: the session they run for, and access to the results that earlier tasks of the job left.
 */
public interface BaseTaskInterface
    {
    /**
     * @return the session the task runs for
     */
    public SessionInfo getSessionInfo();

    /**
     * @param name name of the inter-task result
     * @param assertNotNull when true, a missing result raises IllegalStateException
     * @return the inter-task result with the given name, or null
     * @throws WarrantyException if the queue fails to look up the result
     */
    public Object getInterTaskResult(String name, boolean assertNotNull) throws WarrantyException;
    }

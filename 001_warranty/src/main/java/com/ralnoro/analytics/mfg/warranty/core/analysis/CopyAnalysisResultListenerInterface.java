package com.ralnoro.analytics.mfg.warranty.core.analysis;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;

/**
 * Copy analysis result listener interface. The copy job calls it when the copied analysis is
 * about to receive its results, and when the copy has completed.
 */
public interface CopyAnalysisResultListenerInterface
{
    /**
     * Called when the copied analysis is set up and the result copy is about to start.
     *
     * @param si The session the copy belongs to
     * @param context An identifier of the copy
     */
    public void readyToCopy(SessionInfo si, CopyAnalysisResultContextInterface context);

    /**
     * Called when the result copy has completed.
     *
     * @param si The session the copy belongs to
     * @param context An identifier of the copy
     */
    public void copyCompleted(SessionInfo si, CopyAnalysisResultContextInterface context);
}

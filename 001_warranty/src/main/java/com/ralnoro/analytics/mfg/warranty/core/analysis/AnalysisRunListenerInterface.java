package com.ralnoro.analytics.mfg.warranty.core.analysis;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;

/**
 * Analysis run listener interface. The run job calls it when an analysis is about to be
 * submitted, and once more when the run has finished, with its outcome.
 */
public interface AnalysisRunListenerInterface
{
    /**
     * Called when the analysis has been prepared and is about to be submitted.
     *
     * @param si The session the run belongs to
     * @param context An identifier of the analysis run
     */
    public void readyToSubmit(SessionInfo si, AnalysisRunContextInterface context);

    /**
     * Called when the analysis run has finished successfully.
     *
     * @param si The session the run belongs to
     * @param context An identifier of the analysis run
     */
    public void success(SessionInfo si, AnalysisRunContextInterface context);

    /**
     * Called when the analysis run has finished with an error.
     *
     * @param si The session the run belongs to
     * @param context An identifier of the analysis run
     */
    public void failure(SessionInfo si, AnalysisRunContextInterface context);
}

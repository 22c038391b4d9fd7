/*
 * Declares a SAS catalog task bound to a session through BaseSASCatalogTask, whose execution step
 * returns null as its result.
 */
package com.ralnoro.analytics.mfg.warranty.core.export;

import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSASCatalogTask;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisResult;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

public class CreateCatalogTask extends BaseSASCatalogTask {

	/**
	 * Only the session info is passed on to the base task.
	 */
	public CreateCatalogTask( SessionInfo si, byte[] graph ) {
		super( si );
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommonTask#doExecute()
	 */
	protected Object doExecute() throws WarrantyException, QueuingException {
		return null;
	}
	
    private AnalysisResult doRealResultsRetrieval( ) throws WarrantyException {
		return null;
    }
}

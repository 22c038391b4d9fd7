/*
 * Checks that asking the analysis manager for the background deletion of a project's artifacts
 * fails with a WarrantyException when no queue has been started.
 */
package com.ralnoro.analytics.mfg.warranty.core.analysis;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Locale;

import org.junit.jupiter.api.Test;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserIdentity;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

/** The background jobs the analysis manager starts, here without a queue to start them on. */
class AnalysisManagerTest {

	@Test
	void deletingProjectArtifactsFailsWithoutAQueue() {
		SessionInfo si = new SessionInfo(new UserIdentity("demo", "Demo User"), Locale.US);
		// No QueueManager is initialized in this class, so the job cannot be started; any project
		// ID serves here.
		assertThrows(WarrantyException.class, () -> AnalysisManager.deleteProjectArtifactsAsynchronously(si, new ID("1")));
	}
}

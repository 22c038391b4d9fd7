/*
 * Writes a sample alert-keys resource into this test's class output, starts a queue with stubout
 * set, and checks that the my-alerts workspace returns the keys from that resource in the order
 * written. The setup must run before the test, since the lookup depends on both the file and the
 * queue.
 */
package com.ralnoro.analytics.mfg.warranty.core.ei;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ralnoro.analytics.mfg.queue.QueueManager;
import com.ralnoro.analytics.mfg.queue.misc.PropertyConfigProvider;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserIdentity;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;

/** The "my alerts" keys in stub-out mode, where the sample alert keys on the class path take the stored process's place. */
class MySubscribedEIAlertsKeysStubModeTest {

	private static QueueManager qm;
	private static Path samples;

	@BeforeAll
	static void startQueueInStubMode() throws Exception {
		// the sample keys, on the class path of this run
		samples = Path.of(MySubscribedEIAlertsKeysStubModeTest.class.getProtectionDomain().getCodeSource().getLocation().toURI())
				.resolve(SampleMyEIAlertIDs.SAMPLE_RESOURCE);
		// The resource's parent directories may not exist yet under the code source location.
		Files.createDirectories(samples.getParent());
		// The uneven spacing in "12, 7,30" is deliberate input: the test expects 12, 7 and 30, so
		// whitespace around each key must be tolerated.
		Files.writeString(samples, EIType.ANALYTICAL.getMetadataName() + "=12, 7,30\n");
		Properties p = new Properties();
		p.setProperty("stubout", "");
		p.setProperty("queue.jdbc.driver", "com.ralnoro.dataserver.DataServerDriver");
		p.setProperty("queue.log.location", "target/queuelogs");
		p.setProperty("queue.jdbc.url", "jdbc:dataserver:mem:stubeitest;DB_CLOSE_DELAY=-1");
		// Configuration gets the same properties as the queue, so the core also sees the stubout
		// flag.
		Configuration.initializeConfigProperties(p);
		qm = new QueueManager();
		qm.setConfigProvider(new PropertyConfigProvider(p));
		qm.initializeQueuing();
	}

	@AfterAll
	static void stopQueue() throws Exception {
		qm.terminateQueuing();
		// Deletes the written resource so later runs on the same class output do not read it.
		Files.deleteIfExists(samples);
	}

	@Test
	void keysComeFromTheSampleAlertIds() throws Exception {
		SessionInfo si = new SessionInfo(new UserIdentity("demo", "Demo User"), Locale.US);
		assertEquals(Arrays.asList(12, 7, 30), new RemoteMyEIWorkspaceImpl().getMySubscribedAlertsKeys(si, EIType.ANALYTICAL, null));
	}
}

/*
 * Starts the web application's context, opens a session for the demo user, saves a user preference
 * node holding one property, and reads the node's properties back by path. The application is
 * stopped in finally, so the context is torn down and the system properties restored even when an
 * assertion fails.
 */
package com.ralnoro.analytics.mfg.warranty.core.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.warranty.RunningWarrantyApplication;
import com.ralnoro.analytics.mfg.warranty.core.WarrantyApplicationInitializer;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.WarrantyAnalysisApplication;
import com.ralnoro.analytics.mfg.warranty.coreapi.preferences.client.PreferenceNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.preferences.client.PreferenceProperty;

/** A user's preference written through the core's preference store comes back from it. */
class RemotePreferenceStoreImplTest {

	@Test
	void storedPreferenceIsReadBack() throws Exception {
		// The constructor returns only after initializeInfrastructure() has finished, so the
		// context's beans are ready for the calls below.
		RunningWarrantyApplication app = new RunningWarrantyApplication("warranty.home", "target/preferences-test");
		try {
			SessionInfo si = WarrantyAnalysisApplication.newInstance(AppCon.getApplicationContext(),
					WarrantyApplicationInitializer.authenticateUser("demo", "Demo123"), Locale.US, 1).getSessionInfo();
			RemotePreferenceStoreImpl store = AppCon.getApplicationContext().getBean(RemotePreferenceStoreImpl.class);
			PreferenceNode node = store.createUserNode(si, null, "demo", "/demo");
			PreferenceProperty palette = new PreferenceProperty(node.getNodeId(), "palette", "warm");
			palette.setAction(1);
			node.setPreferenceProperties(new ArrayList<>(Arrays.asList(palette)));
			store.saveNode(si, null, node);

			// Fetching the node again by "/demo", not reusing the local object, shows the save
			// went through the store.
			List<?> stored = store.fetchNodeProperties(si, store.fetchNode(si, "/demo"));
			assertEquals(1, stored.size());
			assertEquals("warm", ((PreferenceProperty) stored.get(0)).getValue());
		} finally {
			app.stop();
		}
	}
}

/*
 * Runs the commands that fetch analysis types, data source groups, data sources and locales at
 * start-up, through a QueueManager on an in-memory data server database. One QueueManager and one
 * SessionInfo are created once in @BeforeAll and shared by every test. The queue is stopped once
 * after all tests. Each test casts the command's untyped result to the list or LocaleList it
 * expects and checks its contents.
 */
package com.ralnoro.analytics.mfg.warranty.core.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ralnoro.analytics.mfg.queue.QueueManager;
import com.ralnoro.analytics.mfg.queue.misc.PropertyConfigProvider;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.dview.FetchDataSourceCommand;
import com.ralnoro.analytics.mfg.warranty.core.security.CacheAnalysisTypesCommand;
import com.ralnoro.analytics.mfg.warranty.core.security.CacheDataSourceGroupsCommand;
import com.ralnoro.analytics.mfg.warranty.core.user.FetchLocalesCommand;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserIdentity;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSourceGroup;
import com.ralnoro.analytics.mfg.warranty.coreapi.user.client.LocaleList;

/** The start-up fetch of analysis types, data source groups and locales, through core's commands on the data server stand-in (H2). */
class StartupFetchCommandsTest {

	private static QueueManager qm;
	/**
	 * One admin session in the US locale, passed to every command as the caller's identity.
	 */
	private static SessionInfo si;

	@BeforeAll
	static void startQueue() throws Exception {
		Properties p = new Properties();
		p.setProperty("queue.jdbc.driver", "com.ralnoro.dataserver.DataServerDriver");
		p.setProperty("queue.log.location", "target/queuelogs");
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections for the whole
		// run.
		p.setProperty("queue.jdbc.url", "jdbc:dataserver:mem:startuptest;DB_CLOSE_DELAY=-1");
		Configuration.initializeConfigProperties(p);
		qm = new QueueManager();
		qm.setConfigProvider(new PropertyConfigProvider(p));
		qm.initializeQueuing();
		si = new SessionInfo(new UserIdentity("swadmin", "Warranty administrator"), Locale.US);
	}

	@AfterAll
	static void stopQueue() {
		qm.terminateQueuing();
	}

	@Test
	void fetchesTheAnalysisTypesInTheirOrder() throws Exception {
		List<?> types = (List<?>) new CacheAnalysisTypesCommand(si, Locale.US).execute();
		AnalysisType first = (AnalysisType) types.get(0);
		assertEquals("PARETO", first.getInternalRepresentation());
		assertEquals("Pareto", first.getLabel());
		// The order is checked only at the head of the list, with PARETO first; the size check is
		// a lower bound, so more types still pass.
		assertTrue(types.size() >= 10, "analysis types: " + types);
	}

	@Test
	void fetchesTheDataSourceGroups() throws Exception {
		List<String> labels = new ArrayList<String>();
		for (Object o : (List<?>) new CacheDataSourceGroupsCommand(si, Locale.US).execute()) {
			labels.add(((DataSourceGroup) o).getLabel());
		}
		assertTrue(labels.contains("Vehicle warranty") && labels.contains("Appliance warranty"), "groups: " + labels);
	}

	@Test
	void fetchesTheDataSourcesOfAGroupThroughTheCache() throws Exception {
		// The first group returned is used, so the test depends only on at least one group
		// existing.
		DataSourceGroup group = (DataSourceGroup) ((List<?>) new CacheDataSourceGroupsCommand(si, Locale.US).execute()).get(0);
		List<?> read = (List<?>) new FetchDataSourceCommand(si, group, false).execute();
		// The same group is fetched with the flag false and then true; the two lists must be equal
		// and the first one non-empty.
		List<?> cached = (List<?>) new FetchDataSourceCommand(si, group, true).execute();
		assertTrue(!read.isEmpty(), "data sources of " + group.getLabel());
		assertEquals(read, cached);
	}

	@Test
	void fetchesTheLocalesWithTheirDefault() throws Exception {
		LocaleList locales = (LocaleList) new FetchLocalesCommand(si).execute();
		// Exactly four locales are expected, with en_US as the default and de_DE among the
		// supported ones.
		assertEquals(4, locales.size());
		assertEquals(Locale.US, locales.getDefault().getLocale());
		assertTrue(locales.isSupported(Locale.GERMANY));
	}
}

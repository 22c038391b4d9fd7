package com.ralnoro.analytics.mfg.warranty.dcwebapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.servlet.ServletException;
import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.web.servlet.DispatcherServlet;

import com.ralnoro.analytics.mfg.queue.dcwebapp.command.util.LogCaptureUtil;
import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.warranty.RunningWarrantyApplication;
import com.ralnoro.analytics.mfg.warranty.core.analysis.AnalysisManager;
import com.ralnoro.analytics.mfg.warranty.core.analysis.RemoteAnalysisManagerImpl;
import com.ralnoro.analytics.mfg.warranty.core.dview.AnalysisOptionsRetrievalMode;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataCache;
import com.ralnoro.analytics.mfg.warranty.core.project.RemoteProjectImpl;
import com.ralnoro.analytics.mfg.warranty.core.project.RemoteProjectWorkspaceImpl;
import com.ralnoro.analytics.mfg.warranty.core.report.PersistReportCommand;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisExecutionType;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisStatus;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AutoUpdateType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.WarrantyType;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.AnalysisBatchType;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeType;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.Report;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.user.UserManager;

/**
 * The administration console's jobs as the running application serves them: the application's
 * context (web.xml's listener and context-params), the portal's sign-in stand-in, one portal tile
 * (which puts the user's application into the HTTP session) and then the DispatcherServlet "dc" on
 * the application's /WEB-INF/dc-servlet.xml, whose views write the page.
 */
class AdminConsoleTest {

	private static RunningWarrantyApplication app;
	private static DispatcherServlet dc;

	@BeforeAll
	static void startApplication() throws Exception {
		// a home of this run's own: no job logs or cache of an earlier or concurrent run
		app = new RunningWarrantyApplication("warranty.home",
				Files.createTempDirectory(Files.createDirectories(Path.of("target")), "warranty-console-test").toAbsolutePath().toString(),
				"warranty.jdbc.url", "jdbc:dataserver:mem:consoletest;DB_CLOSE_DELAY=-1",
				"com.ralnoro.iom.compute.url", "jdbc:dataserver:mem:consoletest;DB_CLOSE_DELAY=-1",
				"queue.jct.synchIntervalMinutes", "1", // job control table synchronization every minute
				// playpen: no cache warm-up, whose background jobs would change the failed-job counts the dashboard test reads
				"warranty.dev.playpen", "true");
		dc = new DispatcherServlet();
		dc.init(new MockServletConfig(app.servletContext, "dc"));
	}

	@AfterAll
	static void stopApplication() {
		dc.destroy();
		app.stop();
	}

	/** A user signed in through the portal, who opened one tile and then uses the console in the same HTTP session. */
	private static final class ConsoleUser {
		final MockHttpSession session = new MockHttpSession(app.servletContext);

		ConsoleUser(String user, String password) throws Exception {
			MockHttpServletRequest tile = app.request(session, "MessagesAction.do", "saspfs_sessionid", app.signIn(user, password));
			app.tile(tile);
			assertNotNull(session.getAttribute("com.ralnoro.analytics.mfg.warranty.webapp.warrantyAnalysisUserManager"));
		}

		SessionInfo sessionInfo() {
			return ((UserManager) session.getAttribute("com.ralnoro.analytics.mfg.warranty.webapp.warrantyAnalysisUserManager"))
					.getWarrantyAnalysisAplication().getSessionInfo();
		}

		/** A console request ("page.dc" and parameter name/value pairs) through the DispatcherServlet. */
		MockHttpServletResponse get(String page, String... parameters) throws Exception {
			return dcRequest(session, page, parameters);
		}

		/** The page's HTML; fails unless it answered 200. */
		String page(String page, String... parameters) throws Exception {
			MockHttpServletResponse response = get(page, parameters);
			assertEquals(200, response.getStatus(), page);
			return response.getContentAsString();
		}
	}

	private static MockHttpServletResponse dcRequest(MockHttpSession session, String page, String... parameters) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		response.setCharacterEncoding("UTF-8");
		dc.service(app.request(session, page, parameters), response);
		return response;
	}

	private static ConsoleUser admin() throws Exception {
		return new ConsoleUser("sasadm", "Admin123");
	}

	/** Runs an SQL statement on the warranty data server (what a batch job of the site does). */
	private static void update(String sql, Object... values) throws Exception {
		DataSource ds = (DataSource) AppCon.getApplicationContext().getBean("warrantyDataSource");
		try (Connection c = ds.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
		}
	}

	/**
	 * Copies the row of the table whose key column holds the value, with other values of some columns
	 * (column name, value pairs).
	 */
	private static void copyRow(String table, String key, Object value, Object... changes) throws Exception {
		DataSource ds = (DataSource) AppCon.getApplicationContext().getBean("warrantyDataSource");
		List<String> columns = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();
		try (Connection c = ds.getConnection(); PreparedStatement ps = c.prepareStatement("select * from " + table + " where " + key + " = ?")) {
			ps.setObject(1, value);
			try (ResultSet rs = ps.executeQuery()) {
				assertTrue(rs.next(), table + " " + value);
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					columns.add(rs.getMetaData().getColumnName(i));
					values.add(rs.getObject(i));
				}
			}
		}
		for (int i = 0; i < changes.length; i += 2) {
			values.set(columns.indexOf(changes[i]), changes[i + 1]);
		}
		update("insert into " + table + " (" + String.join(", ", columns) + ") values (?" + ", ?".repeat(columns.size() - 1) + ")",
				values.toArray());
	}

	/**
	 * The next instance of an auto-update report, as an update of the report adds it: a copy of the
	 * previous instance's analysis and report rows whose analysis names the previous one.
	 *
	 * @return the id of the new instance's analysis
	 */
	private static String nextInstance(String previousAnalysisId) throws Exception {
		String analysisId = IDHelper.newAnalysisId().getInternalRep();
		copyRow("USERDL.ANALYSIS", "ID", previousAnalysisId, "ID", analysisId, "PREVIOUSINSTANCEID", previousAnalysisId);
		copyRow("USERDL.REPORT_WORKSPACE", "ANALID", previousAnalysisId, "ID", IDHelper.newReportId().getInternalRep(), "ANALID", analysisId);
		return analysisId;
	}

	/**
	 * An auto-update report (new results on each update) of the user on the default data selection
	 * of a new project, saved through the core's analysis manager and report command.
	 *
	 * @return the id of the report's analysis
	 */
	private static String createAutoUpdateReport(ConsoleUser user, String name) throws Exception {
		SessionInfo si = user.sessionInfo();
		RemoteProjectWorkspaceImpl workspace = new RemoteProjectWorkspaceImpl();
		ProjectDescriptor pd = workspace.createProject(si, workspace.newProjectDescriptor(si));
		ProjectNodeDescriptor dataNode = null;
		for (Object o : RemoteProjectImpl.getProjectInBatch(si, pd.getId()).getProjectTree(si).breadthFirstListing()) {
			if (o instanceof ProjectNodeDescriptor && ProjectNodeType.DATA_NODE.equals(((ProjectNodeDescriptor) o).getNodeType())) {
				dataNode = (ProjectNodeDescriptor) o;
			}
		}
		RemoteAnalysisManagerImpl analyses = new RemoteAnalysisManagerImpl();
		AnalysisType pareto = null;
		for (Object o : analyses.getAnalysisTypes(si)) {
			if ("PARETO".equalsIgnoreCase(((AnalysisType) o).getInternalRepresentation())) {
				pareto = (AnalysisType) o;
			}
		}
		WarrantyType warrantyType = (WarrantyType) analyses.getWarrantyTypes(si).get(0);
		Analysis analysis = new Analysis();
		analysis.setAnalysisId(IDHelper.newAnalysisId());
		analysis.setName(name);
		analysis.setAnalysisType(pareto);
		analysis.setWarrantyType(warrantyType);
		analysis.setExecutionType(AnalysisExecutionType.PARENT);
		analysis.setDataFilterId(dataNode.getDefinitionId());
		analysis.setStatus(AnalysisStatus.NOT_READY);
		analysis.setBatchType(AnalysisBatchType.SAVE_ONLY);
		analysis.setLocale(si.getLocale());
		analysis.setCreatedDate(new Date());
		analysis.setModifiedDate(new Date());
		analysis.setAutoUpdateType(AutoUpdateType.CREATE_NEW);
		analysis.setInputFields(analyses.getUninitializedAnalysisOptions(si, warrantyType, pareto).getMembers());
		Report report = new Report();
		report.setId(IDHelper.newReportId());
		report.setName(name);
		report.setAnalysis(analysis);
		new PersistReportCommand(si, report).execute();
		return analysis.getAnalysisId().getInternalRep();
	}

	/** The numbers of the home page's dashboard, in its column order. */
	private static List<Integer> dashboard(String home) {
		List<Integer> values = new ArrayList<Integer>();
		Matcher m = Pattern.compile("<td align=\"center\"><a href=\"[^\"]*\">([\\d,]+)</a></td>").matcher(home);
		while (m.find()) {
			values.add(Integer.valueOf(m.group(1).replace(",", "")));
		}
		return values;
	}

	@Test
	void homeDashboard() throws Exception {
		ConsoleUser admin = admin();
		String home = admin.page("home.dc");
		assertTrue(home.contains("Diagnostic Dashboard") && home.contains("Log File Size (KB)"), home);
		assertTrue(home.contains("href=\"cacheSummaryView.dc\""), home);
		// failed analysis jobs, failed job control synchronization jobs, other failed jobs, connection errors, cache and log sizes
		List<Integer> before = dashboard(home);
		assertEquals(7, before.size(), home);
		// a job that fails: the child log of an EI report the compute server does not have
		assertThrows(ServletException.class, () -> admin.get("listEIAutoChildLog.dc", "paramReportId", "NO_SUCH_REPORT"));
		List<Integer> after = dashboard(admin.page("home.dc"));
		assertEquals(before.get(2) + 1, after.get(2).intValue(), "other failed jobs");
		assertTrue(after.get(6) > 0, "the job logs take room");
	}

	@Test
	void menuLinksShowTheQueuesJobs() throws Exception {
		ConsoleUser admin = admin();
		// jobs that have run: a batch job of the core (filter subset clean-up), a failing interactive job, a job control
		// table row, a metadata message, SQL timed while job stream timings are on
		AnalysisManager.runFilterSubsetCleanupTask(admin.sessionInfo());
		String batchJobId = AppCon.getQueueManager().findJobBySubjectId("warrantyAnalysis.FilterSubsetCleanupJob", "*", false).getJobId();
		for (int i = 0; i < 60 && AppCon.getQueueManager().findJobBySubjectId("warrantyAnalysis.FilterSubsetCleanupJob", "*", true) != null; i++) {
			Thread.sleep(500L);
		}
		assertThrows(ServletException.class, () -> admin.get("listEIAutoChildLog.dc", "paramReportId", "NO_SUCH_REPORT"));
		admin.page("jobControlTableSnapshot.dc"); // the queue creates the job control table
		update("insert into " + AppCon.getQueueConfig().getQueueJobControlTableSchemaName() + ".JOBCONTROL (JOBID, JOBNAME, JOBTYPE,"
				+ " SUBJECTID, SUBJECTTYPE, RUNCODE, LOGINID, LOCALE, APPNAME) values (?, ?, ?, ?, ?, ?, ?, ?, ?)", "JCTCONSOLE1",
				"warrantyAnalysis.ReportAutoUpdateJob", "NIGHTLY", "RPT1", "REPORT", "WAITING", "demo", "en_US", "warrantyAnalysis");
		AppCon.getQueueManager().createInteractiveJob("warrantyAnalysis", "ConsoleTest", null).logMetaMessage("console test message");
		LogCaptureUtil.setJobTimingsEnabled(true);
		Map<String, String> pages = new HashMap<String, String>();
		try {
			admin.page("manageOrphanedMetadataObjects.dc"); // the core's SQL, timed
			// every link of the menu answers (200, or the redirect of a page whose job asks for one)
			Matcher link = Pattern.compile("href=\"([^\"?]+\\.dc)(?:\\?([^\"]*))?\"").matcher(admin.page("home.dc"));
			while (link.find()) {
				List<String> params = new ArrayList<String>();
				for (String pair : link.group(2) == null ? new String[0] : link.group(2).split("&amp;")) {
					params.add(pair.substring(0, pair.indexOf('=')));
					params.add(URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
				}
				MockHttpServletResponse response = admin.get(link.group(1), params.toArray(new String[0]));
				assertTrue(response.getStatus() == 200 || response.getRedirectedUrl() != null, link.group());
				// keyed by the page and the value of its last parameter, e.g. jobPerformTableStatistics.dc?Y
				pages.put(link.group(1) + (params.isEmpty() ? "" : "?" + params.get(params.size() - 1)), response.getContentAsString());
			}
		} finally {
			LogCaptureUtil.setJobTimingsEnabled(false);
		}
		assertTrue(pages.get("batchJobStatus.dc").contains(batchJobId), pages.get("batchJobStatus.dc"));
		String interactive = pages.get("interactiveJobStatus.dc");
		assertTrue(interactive.contains("FetchEIAutoChildLogCommand") && !interactive.contains(batchJobId), interactive);
		assertTrue(pages.get("listAllJobLog.dc").contains("FilterSubsetCleanupJob_" + batchJobId + ".log"));
		String errors = pages.get("listErrorJobLog.dc");
		assertTrue(errors.contains("FetchEIAutoChildLogCommand_") && !errors.contains("FINISHED"), errors);
		assertTrue(!pages.get("listErrorJobLog.dc?Y").contains("FetchEIAutoChildLogCommand"), "analysis logs only");
		assertTrue(pages.get("listErrorByUserJobLog.dc").contains("<h4>sasadm</h4>"));
		assertTrue(pages.get("jobPerformTableStatistics.dc?Y").contains("warrantyAnalysis.FilterSubsetCleanupJob"));
		assertTrue(!pages.get("jobPerformTableStatistics.dc?N").contains("warrantyAnalysis.FilterSubsetCleanupJob"));
		assertTrue(!pages.get("batchDensity.dc").contains(">None<") && !pages.get("runtimeBatchStats.dc").contains(">None<"));
		assertTrue(pages.get("whatsUpByUser.dc").contains("<td>sasadm</td>"));
		assertTrue(pages.get("jobControlTableSnapshot.dc").contains("JCTCONSOLE1"));
		assertTrue(pages.get("listMetaMesgLogs.dc").contains("MetaMessages_"));
		assertTrue(pages.get("jobStreamTimings.dc").contains("TIMING"));
		assertTrue(pages.get("retrieveProcOptions.dc").contains("proc options;"));
		assertTrue(pages.get("execQueues.dc").contains("<td>batch</td>"));
	}

	@Test
	void jobControlTableSynchronization() throws Exception {
		// the jobs to run that the server's job control program leaves for the cycle: a report of demo's, to be run later
		update("create table WORK.ALLJOBSTORUNINFO (jobtype varchar(32), atype varchar(32), exectype varchar(32), name varchar(256),"
				+ " analid varchar(64), locale varchar(32), counter num, status varchar(8), auto_update varchar(32), dataselectionid varchar(64),"
				+ " datasourceid varchar(64), datasourcegroup varchar(64), fsid varchar(64), wsflag varchar(8), wslink varchar(64),"
				+ " top varchar(64), project varchar(64), authorloginid varchar(256))");
		update("insert into WORK.ALLJOBSTORUNINFO (jobtype, atype, analid, status, authorloginid) values (?, ?, ?, ?, ?)",
				"Report", "PARETO", "JCTSYNCH1", "NR", "demo");
		AppCon.getQueueManager().getJobControlTableSynchManager().runSynchCycle(); // what the timer runs each minute
		String snapshot = admin().page("jobControlTableSnapshot.dc");
		assertTrue(snapshot.contains("JCTSYNCH1") && snapshot.contains("LATER"), snapshot);
	}

	@Test
	void cacheSummaryAndClear() throws Exception {
		ConsoleUser admin = admin();
		assertTrue(admin.page("cacheSummaryView.dc").contains("AnalysisOptions"));
		MockHttpServletResponse cleared = admin.get("clearMetadataCache.dc");
		assertEquals("cacheSummaryView.dc", cleared.getRedirectedUrl());
		// the reset is listed among the cache reset events
		assertTrue(admin.page("cacheSummaryView.dc").contains("ManualRefresh"));
	}

	@Test
	void cacheExplorerAndFileView() throws Exception {
		ConsoleUser admin = admin();
		// the standard options of the Pareto analysis, cached as the core caches them when it reads them from the server
		AnalysisType pareto = null;
		for (Object o : new RemoteAnalysisManagerImpl().getAnalysisTypes(admin.sessionInfo())) {
			if ("PARETO".equalsIgnoreCase(((AnalysisType) o).getInternalRepresentation())) {
				pareto = (AnalysisType) o;
			}
		}
		MetadataCache.instance().setAnalysisOptionsXML(AnalysisOptionsRetrievalMode.STANDARD, Locale.US, null, null, pareto,
				"<options><option name=\"TOPN\"/></options>");
		String listing = admin.page("aoxmlExplorer.dc", "cacheType", "Standard");
		File xml;
		try (Stream<Path> files = Files.walk(new File(System.getProperty("warranty.home"), "cache/AnalysisOptions/Standard").toPath())) {
			xml = files.filter(f -> f.toString().endsWith(".xml")).findFirst().get().toFile();
		}
		assertTrue(listing.contains(xml.getName()) || listing.contains(xml.getParentFile().getName()), listing);
		String file = admin.page("retrieveXMLFile.dc", "xmlFile", xml.getPath());
		assertTrue(file.contains("TOPN"), file);
		// a directory outside the cache location: the controller refuses it
		assertThrows(ServletException.class, () -> admin.get("aoxmlExplorer.dc", "cacheDir", "/etc"));
	}

	@Test
	void configurationParameters() throws Exception {
		ConsoleUser admin = admin();
		String page = admin.page("configParams.dc", "SQLCapture", "on");
		assertTrue(LogCaptureUtil.isCaptureSQLQueriesEnabled());
		assertTrue(page.contains("interactive"), page);
		admin.page("configParams.dc", "SQLCapture", "off");
		assertTrue(!LogCaptureUtil.isCaptureSQLQueriesEnabled());
		assertThrows(ServletException.class, () -> admin.get("configParams.dc", "AOXMLCapture", "maybe"));
	}

	@Test
	void configurationSelfTest() throws Exception {
		ConsoleUser admin = admin();
		admin.page("configTest.dc");
		String page = null;
		for (int i = 0; i < 60; i++) {
			page = admin.page("configTest.dc");
			if (!page.contains("http-equiv=\"refresh\"")) {
				break;
			}
			Thread.sleep(500L);
		}
		assertTrue(!page.contains("http-equiv=\"refresh\""), "the self-test completes: " + page);
		// ForceRefresh runs it again
		assertTrue(admin.page("configTest.dc", "ForceRefresh", "Y").contains("<table"));
	}

	@Test
	void diagnosticTrial() throws Exception {
		ConsoleUser admin = admin();
		assertTrue(admin.page("inputDiagnosticTrial.dc").contains("sqlquery"));
		MockHttpServletResponse run = admin.get("inputDiagnosticTrial.dc", "sqlquery", "select ID from PARMSL.DATASOURCE");
		String target = run.getRedirectedUrl();
		assertNotNull(target);
		assertTrue(target.startsWith("retrieveLog.dc?LogFile="), target);
		String log = admin.page("retrieveLog.dc", "LogFile", target.substring("retrieveLog.dc?LogFile=".length()));
		assertTrue(log.contains("Read row count from result set"), log);
	}

	@Test
	void driverProperties() throws Exception {
		ConsoleUser admin = admin();
		assertTrue(admin.page("inputDriverProperties.dc").contains("nameValuePairs"));
		String target = admin.get("inputDriverProperties.dc", "nameValuePairs", "s_module=UTIL_TEST").getRedirectedUrl();
		assertNotNull(target);
		String log = admin.page("retrieveLog.dc", "LogFile", target.substring("retrieveLog.dc?LogFile=".length()));
		assertTrue(log.contains("s_module"), log);
	}

	@Test
	void eiAutomationLogs() throws Exception {
		// two child reports of an EI automation run, as the EI batch run records them
		update("insert into EIOUT.EIREPORTTRACK (OWNERRPTID, STATUS, STATUS_RC, ANALYSISNAME, REPORTDESC) values (?, ?, ?, ?, ?)",
				"RPT100", "Completed", 0, "Brake claims", "brakes by plant");
		update("insert into EIOUT.EIREPORTTRACK (OWNERRPTID, STATUS, STATUS_RC, ANALYSISNAME, REPORTDESC) values (?, ?, ?, ?, ?)",
				"RPT200", "Failed", 16, "Seat claims", "seats by model");
		ConsoleUser admin = admin();
		String all = admin.page("listAllEIAutoChildLogs.dc");
		assertTrue(all.contains("RPT100") && all.contains("RPT200"), all);
		String errors = admin.page("listErrorEIAutoChildLogs.dc");
		assertTrue(errors.contains("RPT200") && !errors.contains("RPT100"), errors);
		// one log: the mid-tier copy of the child log is shown
		File log = new File(QueueUtil.getJobLogDirectoryPath() + "/11111111/EI_RPT200.log");
		log.getParentFile().mkdirs();
		Files.write(log.toPath(), "ERROR: seat table not found".getBytes(StandardCharsets.UTF_8));
		assertTrue(admin.page("listEIAutoChildLog.dc", "paramReportId", "RPT200").contains("seat table not found"));
		// a report id that leaves the log directory is refused
		assertThrows(ServletException.class, () -> admin.get("listEIAutoChildLog.dc", "paramReportId", "../../x"));
	}

	@Test
	void autoUpdateReportsAndAncestry() throws Exception {
		ConsoleUser admin = admin();
		String analysisId = createAutoUpdateReport(admin, "Pareto of brake claims");
		String reports = admin.page("autoUpdateReports.dc", "reportType", "rptTypeRegular");
		assertTrue(reports.contains("Pareto of brake claims") && reports.contains(analysisId), reports);
		// the report updated twice; the ancestry of the last instance, as its link on the list asks for it, lists the chain
		String second = nextInstance(analysisId);
		String third = nextInstance(second);
		String ancestry = admin.page("autoUpdateReportAncestry.dc", "analysisId", third, "reportType", "rptTypeRegular",
				"analysisType", "PARETO");
		assertTrue(ancestry.contains(analysisId) && ancestry.contains(second) && ancestry.contains(third), ancestry);
		// the ancestry of a report needs its report type: the core refuses a request without it
		assertThrows(ServletException.class, () -> admin.get("autoUpdateReportAncestry.dc"));
	}

	@Test
	void reExecuteMigratedAnalyses() throws Exception {
		ConsoleUser admin = admin();
		MockHttpServletResponse response = admin.get("reExecuteMigratedAnalyses.dc");
		if (AppCon.getQueueConfig().getQueueJobControlTableSynchIntervalMinutes() <= 0) {
			// job control synchronization is off: the code's own message page
			assertTrue(response.getRedirectedUrl().startsWith("messagePage.dc?TitleKey="), response.getRedirectedUrl());
		} else {
			assertEquals(200, response.getStatus());
			assertEquals("reExecuteMigratedAnalyses.dc", admin.get("reExecuteMigratedAnalyses.dc", "FixUp", "Y").getRedirectedUrl());
		}
	}

	@Test
	void orphanedMetadataAndDomainObjects() throws Exception {
		ConsoleUser admin = admin();
		// a project whose row in the warranty tables is gone: its metadata object is orphaned
		RemoteProjectWorkspaceImpl workspace = new RemoteProjectWorkspaceImpl();
		ProjectDescriptor pd = workspace.newProjectDescriptor(admin.sessionInfo());
		pd.setName("Orphaned project");
		String id = workspace.createProject(admin.sessionInfo(), pd).getId().getInternalRep();
		update("delete from USERDL.PROJECT_WORKSPACE where ID = ?", id);
		String orphans = admin.page("manageOrphanedMetadataObjects.dc");
		assertTrue(orphans.contains(id), orphans);
		// FixUp deletes the orphaned metadata objects
		assertEquals("manageOrphanedMetadataObjects.dc", admin.get("manageOrphanedMetadataObjects.dc", "FixUp", "Y").getRedirectedUrl());
		assertTrue(!admin.page("manageOrphanedMetadataObjects.dc").contains(id));
		assertTrue(admin.page("manageOrphanedDomainObjects.dc").contains("<table"));
		assertEquals("manageOrphanedDomainObjects.dc", admin.get("manageOrphanedDomainObjects.dc", "FixUp", "Y").getRedirectedUrl());
	}

	@Test
	void removeUnnecessaryFullAdminPrivileges() throws Exception {
		ConsoleUser admin = admin();
		String preview = admin.page("removeUnnecessaryFullAdminPrivs.dc");
		assertTrue(preview.contains("Data objects with explicit full administrator privileges"), preview);
		assertEquals("removeUnnecessaryFullAdminPrivs.dc", admin.get("removeUnnecessaryFullAdminPrivs.dc", "FixUp", "Y").getRedirectedUrl());
	}

	@Test
	void objectOwnershipAcrossUsers() throws Exception {
		// a project of demo, created through the core's project service
		ConsoleUser demo = new ConsoleUser("demo", "Demo123");
		RemoteProjectWorkspaceImpl workspace = new RemoteProjectWorkspaceImpl();
		ProjectDescriptor pd = workspace.newProjectDescriptor(demo.sessionInfo());
		pd.setName("Console ownership check");
		workspace.createProject(demo.sessionInfo(), pd);
		String page = admin().page("objectOwnershipAcrossUsers.dc");
		assertTrue(page.contains("<td>demo</td>"), page);
	}

	@Test
	void messagePage() throws Exception {
		String page = admin().page("messagePage.dc", "TitleKey", "jobStat.messagePage.systemMessage.txt",
				"MesgKey", "jobStat.migrationIncompatibleWithJobControlSynch.txt");
		assertTrue(page.contains("<h2>"), page);
	}

	@Test
	void onlyBatchAdministrators() throws Exception {
		// demo is a data analyst, not a batch administrator: the console's refusal
		assertEquals(403, new ConsoleUser("demo", "Demo123").get("home.dc").getStatus());
		// no signed-on user at all
		assertEquals(401, dcRequest(new MockHttpSession(app.servletContext), "home.dc").getStatus());
	}
}

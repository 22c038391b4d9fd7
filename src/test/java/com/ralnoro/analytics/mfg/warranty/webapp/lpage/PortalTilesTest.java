package com.ralnoro.analytics.mfg.warranty.webapp.lpage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;
import javax.swing.table.TableModel;
import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.RunningWarrantyApplication;
import com.ralnoro.analytics.mfg.warranty.app.AnalysisClient;
import com.ralnoro.analytics.mfg.warranty.core.project.RemoteProjectImpl;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisStatus;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AutoUpdateType;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.AnalysisNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeType;
import com.ralnoro.analytics.mfg.warranty.coreapi.report.client.Report;
import com.ralnoro.analytics.mfg.warranty.core.message.RemoteMessageManagerImpl;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.WarrantyAnalysisApplication;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.message.client.LinkItem;
import com.ralnoro.analytics.mfg.warranty.coreapi.message.client.MessageImportanceType;
import com.ralnoro.analytics.mfg.warranty.coreapi.message.client.NewsItem;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.ei.model.TableColumnSearchOption;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.reports.model.PublicReportDetailsInformation;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.user.UserManager;

/**
 * The portal tiles' jobs as the running application serves them: the application's context
 * (web.xml's listener and context-params), the portal's sign-in stand-in, lpage's SecurityFilter and
 * the Struts ActionServlet on the application's struts-config.xml. A request names the page the
 * action forwards to (the JSPs are not run here) and leaves in the session what the page shows.
 */
class PortalTilesTest {

	private static RunningWarrantyApplication app;

	@BeforeAll
	static void startApplication() throws Exception {
		// a home of this run's own, so that nothing an earlier or concurrent run left counts
		app = new RunningWarrantyApplication("warranty.home", Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "warranty-portal-test").toString(),
				"warranty.jdbc.url", "jdbc:dataserver:mem:portaltest;DB_CLOSE_DELAY=-1",
				"com.ralnoro.iom.compute.url", "jdbc:h2:mem:portaltest;DB_CLOSE_DELAY=-1",
				// the core's stub-out mode: an analysis run takes its type's sample result (the analytics
				// stored processes are not in the tree)
				"stubout", "");
	}

	@AfterAll
	static void stopApplication() {
		app.stop();
	}

	/** One portal user: signed in through the portal's sign-in, with its HTTP session. */
	private static final class PortalUser {
		final MockHttpSession session = new MockHttpSession(app.servletContext);
		final String pfsSessionId;
		/** The last request made. */
		MockHttpServletRequest last;

		PortalUser(String user, String password) throws Exception {
			pfsSessionId = app.signIn(user, password);
		}

		/** A tile request (path "X.do" and parameter name/value pairs) through SecurityFilter and the ActionServlet. */
		MockHttpServletResponse get(String path, String... parameters) throws Exception {
			last = app.request(session, path, parameters);
			last.setParameter("saspfs_sessionid", pfsSessionId);
			return app.tile(last);
		}

		/** A request as the pages' links make it: the swa_sessionid of the last answer instead of the portal's id. */
		MockHttpServletResponse follow(String path, String... parameters) throws Exception {
			String swaSessionId = (String) last.getAttribute("swa_sessionid");
			last = app.request(session, path, parameters);
			last.setParameter("swa_sessionid", swaSessionId);
			MockHttpServletResponse response = app.tile(last);
			assertEquals(swaSessionId, last.getAttribute("swa_sessionid"), "the id the page puts on its links");
			return response;
		}
	}

	/** Whether a cell of the table model (kept in the session by the action) shows the text. */
	private static boolean shows(Object model, String text) {
		TableModel table = (TableModel) model;
		for (int r = 0; r < table.getRowCount(); r++) {
			for (int c = 0; c < table.getColumnCount(); c++) {
				if (String.valueOf(table.getValueAt(r, c)).contains(text)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	void messagesAndLinks() throws Exception {
		// news and links written through the core's message service, as the administrator's client does
		RemoteMessageManagerImpl messages = AppCon.getApplicationContext().getBean(RemoteMessageManagerImpl.class);
		SessionInfo admin = WarrantyAnalysisApplication.getInstance().getSessionInfo();
		Date expires = new Date(System.currentTimeMillis() + 86400000L);
		messages.updateNews(admin, Arrays.asList(new NewsItem("brakes", "Brake claims reloaded", MessageImportanceType.HIGH,
				new Date(), expires, admin.getUserIdentity(), null)));
		messages.updateLinks(admin, Arrays.asList(new LinkItem("Claim handbook", "Handbook", "http://127.0.0.1/handbook",
				new Date(), expires, admin.getUserIdentity(), null)));

		PortalUser demo = new PortalUser("demo", "Demo123");
		assertEquals("/WEB-INF/jsp/messages.jsp", demo.get("MessagesAction.do").getForwardedUrl());
		assertTrue(shows(demo.session.getAttribute("AppMessages"), "Brake claims reloaded"));
		assertEquals("/WEB-INF/jsp/links.jsp", demo.get("LinksAction.do").getForwardedUrl());
		assertTrue(shows(demo.session.getAttribute("AppLinks"), "Claim handbook"));
	}

	@Test
	void loginHistory() throws Exception {
		PortalUser demo = new PortalUser("demo", "Demo123");
		assertEquals("/WEB-INF/jsp/loginHistory.jsp", demo.get("DisplayLoginHistoryAction.do").getForwardedUrl());
		// the sign-on of this session was audited: at least one logon row
		assertTrue(((TableModel) demo.session.getAttribute("LoginHistoryTableModel")).getRowCount() > 0);
	}

	@Test
	void emergingIssuesEntry() throws Exception {
		PortalUser demo = new PortalUser("demo", "Demo123");
		assertEquals("/DisplayEmergingIssuesListAction.do", demo.get("DefaultEmergingIssuesAction.do").getForwardedUrl());
		assertEquals(4, ((List<?>) demo.session.getAttribute("ei_category_list")).size(), "analytical, automated, threshold, new model");
		assertEquals("/DisplayEmergingIssuesDetailsAction.do", demo.get("DisplayEmergingIssuesListAction.do").getForwardedUrl());
		assertEquals("1", demo.session.getAttribute("selectedEICategoryName"));
	}

	@Test
	void publicReportsList() throws Exception {
		PortalUser demo = new PortalUser("demo", "Demo123");
		// an analyst sees My Reports and All Reports; the tile opens on the first
		assertEquals("/DisplayPublicReportsDetailsAction.do?publicReportCategories=MyReports", demo.get("DefaultPublicReportsAction.do").getForwardedUrl());
		assertEquals(2, ((List<?>) demo.session.getAttribute("public_report_categories")).size());
		// the page's link of a category keeps it
		assertEquals("/DisplayPublicReportsDetailsAction.do", demo.follow("DefaultPublicReportsAction.do", "publicReportCategories", "AllReports").getForwardedUrl());
		assertEquals("/WEB-INF/jsp/reports/publicReports.jsp",
				demo.follow("DisplayPublicReportsDetailsAction.do", "publicReportCategories", "AllReports").getForwardedUrl());
		assertNotNull(demo.session.getAttribute("public_reports_table_model"));
		// no category: the action's own error
		MockHttpServletResponse none = demo.get("DisplayPublicReportsDetailsAction.do");
		assertEquals("/error.jsp", none.getForwardedUrl());
	}

	@Test
	void launchDesktopClient() throws Exception {
		PortalUser demo = new PortalUser("demo", "Demo123");
		MockHttpServletResponse response = demo.get("AnalyzeEIInProjectAction.do",
				"selectedEICategoryName", "1", "selectedAlertKey", "A17", "selectedRunGroupId", "7");
		assertEquals("/WEB-INF/jsp/launch/jnlp.jsp", response.getForwardedUrl());
		// the page streams the file the action kept under the swa session id and the launch key
		Object jnlp = app.servletContext.getAttribute("" + demo.last.getAttribute("swa_sessionid") + demo.last.getAttribute("launchKey"));
		assertNotNull(jnlp, "filled JNLP file");
		assertTrue(jnlp.toString().contains("<property name=\"wrtyanl.selected.ei.alert.id\" value=\"A17\"/>"), jnlp.toString());
		assertTrue(jnlp.toString().contains("<property name=\"wrtyanl.userid\" value=\"demo\"/>"), jnlp.toString());
		assertTrue(!jnlp.toString().contains("{7}"), "every argument filled");
		// a report that does not exist: the page sends the user back to the list
		assertEquals("/WEB-INF/jsp/launch/jnlp.jsp", demo.get("LaunchRCPReportAction.do", "selectedReportId", "NO_SUCH_REPORT").getForwardedUrl());
		assertEquals("false", demo.last.getAttribute("isValidReport"));
	}

	@Test
	void accessDenied() throws Exception {
		// an information consumer with the role that denies emerging issues, without drill-down
		PortalUser viewer = new PortalUser("viewer", "Viewer123");
		assertEquals("/WEB-INF/jsp/accessDenied.jsp?reason=ei", viewer.get("DefaultEmergingIssuesAction.do").getForwardedUrl());
		assertEquals("/WEB-INF/jsp/accessDenied.jsp?reason=drillDown",
				viewer.get("AnalyzeEIInProjectAction.do", "selectedEICategoryName", "1").getForwardedUrl());
		// without a portal session the filter lets nothing through
		MockHttpServletRequest request = new MockHttpServletRequest(app.servletContext, "GET", "/warranty/MessagesAction.do");
		request.setServletPath("/MessagesAction.do");
		MockHttpServletResponse response = app.tile(request);
		assertTrue(response.getRedirectedUrl() != null && response.getForwardedUrl() == null);
	}

	/**
	 * A report of the user's as the core makes one: a project with a Pareto analysis (the client's
	 * openProject), its run (stub-out mode: the sample result), the analysis node saved as a report.
	 */
	private static String createReport(PortalUser user) throws Exception {
		UserManager manager = (UserManager) user.session.getAttribute("com.ralnoro.analytics.mfg.warranty.webapp.warrantyAnalysisUserManager");
		SessionInfo si = manager.getWarrantyAnalysisAplication().getSessionInfo();
		RemoteProjectImpl project = RemoteProjectImpl.getProjectInBatch(si,
				AnalysisClient.openProject(si, AppCon.getApplicationContext(), null, "PARETO").getProjectId());
		ID nodeId = null;
		for (Object node : project.getProjectTree(si).breadthFirstListing()) {
			if (ProjectNodeType.ANALYSIS_NODE.equals(((ProjectNodeDescriptor) node).getNodeType())) {
				nodeId = ((ProjectNodeDescriptor) node).getNodeId();
			}
		}
		project.runAnalyses(si, Arrays.asList(nodeId), null);
		Analysis analysis = null;
		for (int i = 0; i < 120 && (analysis == null || !AnalysisStatus.READY.equals(analysis.getStatus())); i++) {
			Thread.sleep(500L);
			analysis = ((AnalysisNode) project.getNode(si, nodeId)).getAnalysis();
		}
		assertEquals(AnalysisStatus.READY, analysis.getStatus(), "the stub-out run finished");
		// published as the client's "save as report" does: shared, no automatic update
		Report report = new Report();
		report.setName("Pareto of claims");
		report.setDescription("Top claim causes");
		return project.createReport(si, nodeId, report, new ArrayList<>(), true, AutoUpdateType.NONE).getInternalRep();
	}

	@Test
	void publicReportGraphAndDetails() throws Exception {
		PortalUser demo = new PortalUser("demo", "Demo123");
		demo.get("DefaultPublicReportsAction.do");
		String reportId = createReport(demo);
		demo.get("DisplayPublicReportsDetailsAction.do", "publicReportCategories", "MyReports");
		assertTrue(shows(demo.session.getAttribute("public_reports_table_model"), "Pareto of claims"), "in My Reports");

		assertEquals("/WEB-INF/jsp/reports/reportGraph.jsp", demo.get("DisplayPublicReportsGraphAction.do", "selectedReportId", reportId,
				"publicReportCategories", "MyReports", "rowNumber", "0").getForwardedUrl());
		assertEquals("Pareto of claims", demo.last.getAttribute("ReportName"));
		assertEquals("true", demo.last.getAttribute("hasDrillDownPrivilege"));
		// as many graphs and grids as the result has (the stub-out result: the definition view only)
		assertEquals(0, app.servletContext.getAttribute("" + demo.last.getAttribute("swa_sessionid") + "publicReportsGraphicsList0MyReports.noOfImages"
				+ demo.last.getAttribute("graphCreatorRequestHashCode")));

		assertEquals("/WEB-INF/jsp/reports/reportDetails.jsp",
				demo.get("DisplayPublicReportsGraphDetailsAction.do", "selectedReportId", reportId).getForwardedUrl());
		assertEquals("Top claim causes", ((PublicReportDetailsInformation) demo.last.getAttribute("PublicReportsGraphDetailsInformation")).getReportDescription());
		assertEquals("Pareto", demo.last.getAttribute("publicReportsDetailsAnalysisType"));
		// the analysis options of the report, in the groups the core gives them
		assertTrue(((TreeNode) demo.last.getAttribute("PublicReportsGraphDetailsAnalysisModel")).getChildCount() > 0);

		// no report named: the actions' own error
		assertEquals("/error.jsp", demo.get("DisplayPublicReportsGraphAction.do").getForwardedUrl());
		assertEquals("/error.jsp", demo.get("DisplayPublicReportsGraphDetailsAction.do").getForwardedUrl());
	}

	@Test
	void emergingIssuesAlertJobsWithoutAnAlert() throws Exception {
		PortalUser demo = new PortalUser("demo", "Demo123");
		// no category chosen yet: the details and the column filter (load, apply, clear) refuse
		for (String action : new String[] { "DisplayEmergingIssuesDetailsAction.do", "LoadEIFilterCriteriaAction.do",
				"ApplyEIFilterAction.do", "ClearEIFilterAction.do" }) {
			assertEquals("/error.jsp", demo.get(action).getForwardedUrl(), action);
		}
		// a category without run groups (no threshold EI run has written any): the details show no alerts
		demo.get("DefaultEmergingIssuesAction.do");
		demo.get("DisplayEmergingIssuesListAction.do", "selectedEICategoryName", "3");
		assertEquals("/WEB-INF/jsp/ei/emergingIssues.jsp", demo.get("DisplayEmergingIssuesDetailsAction.do").getForwardedUrl());
		assertEquals(Boolean.TRUE, demo.last.getAttribute("request.ei.noColumns.Found"));
		// an alert of a run group the category does not have: the graph and the PDF refuse
		for (String action : new String[] { "DisplayEIGraphAction.do", "DisplayEIPdfAction.do" }) {
			assertEquals("/error.jsp", demo.get(action, "selectedEICategoryName", "1", "selectedRunGroupId", "7", "selectedAlertKey", "A1")
					.getForwardedUrl(), action);
			assertTrue(demo.last.getAttribute("standardException") instanceof WarrantyException, action);
		}
	}

	@Test
	void reportPdfAndAttributeValuesWithoutTheirParameters() throws Exception {
		PortalUser demo = new PortalUser("demo", "Demo123");
		assertEquals("/error.jsp", demo.get("DisplayPublicReportsPdfAction.do").getForwardedUrl());
		assertEquals("/error.jsp", demo.get("GetPublicReportsAttributeValueAction.do").getForwardedUrl());
		// an attribute that no report details page has shown (kept in the session)
		assertEquals("/error.jsp", demo.get("GetPublicReportsAttributeValueAction.do", "publicReportsSubsetSelectionFilterId", "F1",
				"publicReportsSubsetSelectionAttributeId", "A1", "publicReportsSubsetSelectionAttributeLabel", "Part").getForwardedUrl());
		assertTrue(String.valueOf(demo.last.getAttribute("standardException")).contains("not found in session"));
	}

	/**
	 * One analytic run group as the server's emerging-issues run writes it: its row in
	 * EIOUT.EIAREPORTS (the report variable PARTNO, a text) and its alerts table
	 * USERRL.R7_AlertsTable. Dates are the server's numbers with their formats: the run date in
	 * seconds (DATETIME20.), the alert dates in days (DATE9.) since 1 January 1960.
	 */
	private static void writeAnalyticRunGroup() throws Exception {
		try (Connection c = AppCon.getApplicationContext().getBean("warrantyDataSource", DataSource.class).getConnection();
				Statement s = c.createStatement()) {
			s.execute("insert into EIOUT.EIAREPORTS values ('R7', 'A7', 'DS7', 'Brake parts', 'Brake parts by part', 2055628800, 2, 'PARTNO', 'TEXT')");
			s.execute("create table USERRL.R7_AlertsTable (ALERTKEY num, UNIQ_DE num, ATYPE varchar(32), ATYPEDESC varchar(64), NOTES num,"
					+ " INDEX num, COSTINDEX num, ALERTSTART num format=DATE9., ALERTEND num format=DATE9., ISSUEDATE num format=DATE9.,"
					+ " EISTATUSCODE varchar(32), EISTATUSDESC varchar(64), PARTNO varchar(16))");
			s.execute("insert into USERRL.R7_AlertsTable values (1, 11, 'ClaimPeriod', 'Claim count', 0, 3.5, 1.2, 23762, 23792, 23792, 'NEW', 'New', 'P100')");
			s.execute("insert into USERRL.R7_AlertsTable values (2, 12, 'ClaimPeriod', 'Claim count', 1, 7.25, 2.0, 23777, 23792, 23792, 'OPEN', 'Open', 'P200')");
		}
	}

	/**
	 * One automated run group as the server's emerging-issues run writes it: its row in
	 * EIOUT.EIRUNGROUPS, its defined hierarchy in EIOUT.EIDHDE (code PARTNO; description PARTDESC,
	 * or none when the description is null) and its alerts table with one alert (EIOUT.Eialerts_5
	 * for id 5), dates with their formats.
	 */
	private static void writeAutomatedRunGroup(int id, String name, int uniqDe, String part, String description) throws Exception {
		try (Connection c = AppCon.getApplicationContext().getBean("warrantyDataSource", DataSource.class).getConnection();
				Statement s = c.createStatement()) {
			s.execute("insert into EIOUT.EIRUNGROUPS values (" + id + ", '" + name + "', 'Claims by part', 'DS1', 2055628800, 'COMPLETE', 1, 1, 'OPT" + id + "', 0)");
			s.execute("insert into EIOUT.EIDHDE values (" + id + ", 'DH', 'PARTNO', '" + (description == null ? "" : "PARTDESC") + "', 1, '')");
			s.execute("create table EIOUT.Eialerts_" + id + " (ALERTKEY num, REPORTID varchar(32), UNIQ_DE num, ATYPE varchar(32), ATYPEDESC varchar(64),"
					+ " ALERTSTART num format=DATE9., ALERTEND num format=DATE9., NOTES num, INDEX num, COSTINDEX num, ISSUEDATE num format=DATE9.,"
					+ " SEASONAL varchar(8), RUNDATE num format=DATETIME20., EISTATUSCODE varchar(32), EISTATUSDESC varchar(64), PARTNO varchar(16)"
					+ (description == null ? "" : ", PARTDESC varchar(64)") + ")");
			s.execute("insert into EIOUT.Eialerts_" + id + " values (1, 'RG" + id + "', " + uniqDe + ", 'ClaimPeriod', 'Claim count', 23762, 23792, 0, 4.5, 1.5, 23792, 'N', 2055628800,"
					+ " 'NEW', 'New', '" + part + "'" + (description == null ? "" : ", '" + description + "'") + ")");
		}
	}

	/** The index of the filter page's column with the label. */
	private static String filterColumn(List<?> columns, String label) {
		for (Object column : columns) {
			if (label.equals(((TableColumnSearchOption) column).getLabel())) {
				return "" + ((TableColumnSearchOption) column).getColumnIndex();
			}
		}
		throw new AssertionError("no filter column " + label);
	}

	@Test
	void emergingIssuesAlertList() throws Exception {
		writeAnalyticRunGroup();
		PortalUser demo = new PortalUser("demo", "Demo123");
		demo.get("DefaultEmergingIssuesAction.do");
		demo.get("DisplayEmergingIssuesListAction.do");
		// the analytic category, first of all: its run group is the one the run wrote, its alerts the rows
		assertEquals("R7", demo.session.getAttribute("selectedRunGroupId"));
		assertEquals("/WEB-INF/jsp/ei/emergingIssues.jsp", demo.follow("DisplayEmergingIssuesDetailsAction.do").getForwardedUrl());
		TableModel alerts = (TableModel) demo.session.getAttribute("ei_table_model");
		assertEquals(2, alerts.getRowCount());
		assertTrue(shows(alerts, "P100") && shows(alerts, "P200"));
		// the alert dates read as dates: 21 January 2025 (day 23762) to 20 February 2025
		assertTrue(shows(alerts, "2025-01-21") && shows(alerts, "2025-02-20"));

		// the column filter: the searchable columns; a text filter, a number filter, none
		assertEquals("/WEB-INF/jsp/ei/eiFilter.jsp", demo.follow("LoadEIFilterCriteriaAction.do").getForwardedUrl());
		List<?> columns = (List<?>) demo.last.getAttribute("searchColumnOptions");
		// contains the exact phrase, greater than; a date as the table shows it (P200 starts on 5 February 2025)
		String[][] filters = { { "PARTNO", "3", "P200" }, { "INDEX", "12", "5" }, { "ALERTSTART", "12", "Feb 1, 2025" } };
		for (String[] filter : filters) {
			assertEquals("/WEB-INF/jsp/ei/emergingIssues.jsp", demo.follow("ApplyEIFilterAction.do", "eiFilterColumnIndex", filterColumn(columns, filter[0]),
					"eiFilterColumnOperation", filter[1], "eiFilterColumnCriteria", filter[2]).getForwardedUrl(), filter[0]);
			alerts = (TableModel) demo.session.getAttribute("ei_table_model");
			assertTrue(alerts.getRowCount() == 1 && shows(alerts, "P200"), filter[0]);
			demo.follow("ClearEIFilterAction.do");
			assertEquals(2, ((TableModel) demo.session.getAttribute("ei_table_model")).getRowCount());
		}
		// a date in another form: the column's message
		assertEquals("/error.jsp", demo.follow("ApplyEIFilterAction.do", "eiFilterColumnIndex", filterColumn(columns, "ALERTSTART"),
				"eiFilterColumnOperation", "12", "eiFilterColumnCriteria", "2025-02-01").getForwardedUrl());
		assertEquals("The value entered is not valid for the column \"ALERTSTART\".", ((Exception) demo.last.getAttribute("standardException")).getMessage());

		// the automated category: its run group, the alerts with the hierarchy's columns
		writeAutomatedRunGroup(5, "Weekly parts", 31, "P300", "Brake pad");
		demo.follow("DisplayEmergingIssuesListAction.do", "selectedEICategoryName", "2");
		assertEquals("5", demo.session.getAttribute("selectedRunGroupId"));
		assertEquals("/WEB-INF/jsp/ei/emergingIssues.jsp", demo.follow("DisplayEmergingIssuesDetailsAction.do").getForwardedUrl());
		alerts = (TableModel) demo.session.getAttribute("ei_table_model");
		assertTrue(alerts.getRowCount() == 1 && shows(alerts, "P300") && shows(alerts, "Brake pad") && shows(alerts, "2025-01-21"));
		// a datetime column compares in seconds: equal to the day of the run (20 February 2025, midnight)
		demo.follow("LoadEIFilterCriteriaAction.do");
		demo.follow("ApplyEIFilterAction.do", "eiFilterColumnIndex", filterColumn((List<?>) demo.last.getAttribute("searchColumnOptions"), "RUNDATE"),
				"eiFilterColumnOperation", "10", "eiFilterColumnCriteria", "Feb 20, 2025");
		assertEquals(1, ((TableModel) demo.session.getAttribute("ei_table_model")).getRowCount());
	}

	@Test
	void emergingIssuesAutomatedAlertsWithoutADescriptionColumn() throws Exception {
		// an automated run group whose defined hierarchy names a code column (PARTNO) and no description column
		writeAutomatedRunGroup(8, "Monthly parts", 41, "P400", null);
		PortalUser demo = new PortalUser("demo", "Demo123");
		demo.get("DefaultEmergingIssuesAction.do");
		demo.get("DisplayEmergingIssuesListAction.do", "selectedEICategoryName", "2");
		if (!"8".equals(demo.session.getAttribute("selectedRunGroupId"))) {
			demo.follow("DisplayEmergingIssuesListAction.do", "selectedEICategoryName", "2", "selectedRunGroupId", "8");
		}
		assertEquals("8", demo.session.getAttribute("selectedRunGroupId"));
		// the alerts show with the code column only
		assertEquals("/WEB-INF/jsp/ei/emergingIssues.jsp", demo.follow("DisplayEmergingIssuesDetailsAction.do").getForwardedUrl());
		TableModel alerts = (TableModel) demo.session.getAttribute("ei_table_model");
		assertTrue(alerts.getRowCount() == 1 && shows(alerts, "P400"));
	}
}

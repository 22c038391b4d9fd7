package com.ralnoro.analytics.mfg.warranty.app.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.Iterator;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.warranty.app.AnalysisClient;
import com.ralnoro.analytics.mfg.warranty.app.ClientWindow;
import com.ralnoro.analytics.mfg.warranty.core.WarrantyApplicationInitializer;
import com.ralnoro.analytics.mfg.warranty.core.project.RemoteProjectImpl;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.WarrantyAnalysisApplication;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.AnalysisNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeType;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectProxy;

/**
 * Runs EditAnalysisNodeCommand's run-now path against the core started from its Spring context:
 * the dialog's name is changed and "Submit Now" pressed; the node's new definition is stored and
 * the analysis's run job is in the queue. The dialog's options come through the core's own path:
 * the driver stored process's UTIL_STANDARDDS module on the compute stand-in (retrieval mode and
 * data source of the data selection, from USERDL), then, in the core's stub-out mode, the sample
 * options of the analysis type. Needs a display: run under xvfb-run.
 */
class EditAnalysisNodeCommandTest {

	private static XmlWebApplicationContext context;
	private static WarrantyApplicationInitializer init;
	private static WarrantyAnalysisApplication app;
	private static SessionInfo si;
	private static RemoteProjectImpl project;
	private static Display display;

	@BeforeAll
	static void startCore() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (run under xvfb-run)");
		System.setProperty("warranty.home", "target/warranty-client-test");
		// the core's stub-out mode: analysis options from its samples, runs imitated (the analytics
		// stored processes are not in the tree)
		System.setProperty("stubout", "");
		// the core's context as the web application has it: the settings of its application-name
		MockServletContext servletContext = new MockServletContext();
		servletContext.addInitParameter("application-name", "Warranty");
		context = new XmlWebApplicationContext();
		context.setServletContext(servletContext);
		context.setConfigLocation("classpath:com/ralnoro/analytics/mfg/warranty/core/util/spring/warranty-context.xml");
		context.refresh();
		init = (WarrantyApplicationInitializer) context.getBean("warrantyInit");
		init.initializeInfrastructure();
		app = WarrantyAnalysisApplication.newInstance(context, WarrantyApplicationInitializer.authenticateUser("demo", "Demo123"),
				Locale.US, 1);
		si = app.getSessionInfo();
		project = AnalysisClient.createProject(si, "PARETO");
		display = new Display();
	}

	@AfterAll
	static void stopCore() {
		if (display != null) {
			display.dispose();
		}
		if (app != null) {
			app.close();
		}
		if (init != null) {
			init.destroy();
		}
		if (context != null) {
			context.close();
		}
		System.clearProperty("stubout");
	}

	@Test
	void submitNowStoresTheNodeAndQueuesTheRun() throws Exception {
		ProjectProxy proxy = new ProjectProxy(si, project);
		ProjectNodeDescriptor analysisNode = null;
		for (Iterator itr = proxy.getProjectTree().breadthFirstListing().iterator(); itr.hasNext();) {
			ProjectNodeDescriptor node = (ProjectNodeDescriptor) itr.next();
			if (ProjectNodeType.ANALYSIS_NODE.equals(node.getNodeType())) {
				analysisNode = node;
			}
		}
		assertNotNull(analysisNode, "the project has an analysis node");

		ClientWindow window = new ClientWindow(display, proxy);
		window.getShell().open();
		window.select(analysisNode);

		// answers the dialog when it shows: new name, then Submit Now
		display.timerExec(200, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					Button submit = find(shell, Button.class, "Submit Now");
					if (submit != null) {
						find(shell, Text.class, null).setText("Pareto edited");
						submit.notifyListeners(SWT.Selection, new Event());
						return;
					}
				}
				display.timerExec(200, this);
			}
		});

		EditAnalysisNodeCommand cmd = new EditAnalysisNodeCommand();
		Throwable[] failure = new Throwable[1];
		Thread worker = new Thread(() -> {
			try {
				cmd.execute();
			} catch (Throwable t) {
				failure[0] = t;
			} finally {
				display.wake();
			}
		});
		worker.start();
		long end = System.currentTimeMillis() + 120000;
		while (worker.isAlive() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		window.getShell().dispose();
		assertNull(failure[0], () -> "command failed: " + failure[0]);

		AnalysisNode stored = (AnalysisNode) proxy.getNode(analysisNode.getNodeId());
		assertEquals("Pareto edited", stored.getName());
		String analysisId = stored.getAnalysisId() != null ? stored.getAnalysisId().getInternalRep()
				: stored.getAnalysis().getAnalysisId().getInternalRep();
		assertNotNull(AppCon.getQueueManager().findJobBySubjectId("AnalyticRunJob", analysisId, false),
				"the analysis run job is in the queue");
	}

	private static <T extends Control> T find(Composite parent, Class<T> type, String text) {
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c) && (text == null || text.equals(((Button) c).getText()))) {
				return type.cast(c);
			}
			if (c instanceof Composite) {
				T found = find((Composite) c, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}

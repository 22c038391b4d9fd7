package com.ralnoro.analytics.mfg.warranty.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.ralnoro.analytics.mfg.warranty.app.analysis.AnalysisPanel;
import com.ralnoro.analytics.mfg.warranty.app.analysis.EditAnalysisDialog;
import com.ralnoro.analytics.mfg.warranty.app.project.ProjectView;
import com.ralnoro.analytics.mfg.warranty.app.util.AppUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AccessRestrictedView;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisResult;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisView;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.DetailsView;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.RemoteCallBackInterface;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.RetrievalFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.RetrievalFilterType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.WarrantyAnalysisApplication;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldHolder;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.AnalysisNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeStatus;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeType;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectProxy;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.RemoteProjectDelegateInterface;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.RemoteProjectWorkspaceInterface;

/**
 * The desktop client on the web application in a servlet container (Jetty, HTTP on 127.0.0.1),
 * in the core's stub-out mode (the analytic programs are not in the tree). The web application
 * has a class loader of its own, as in a container of its own: the mid-tier's statics are not the
 * client's. Needs a display: run under xvfb-run.
 */
class AnalysisClientTest {

	private static Server server;
	private static Display display;

	@BeforeAll
	static void startWebApplication() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "needs a display (run under xvfb-run)");
		System.setProperty("warranty.home", "target/warranty-client-test");
		System.setProperty("stubout", "");
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		WebAppContext webApp = new WebAppContext("001_warranty/src/main/webapp", "/warranty");
		StringBuilder classPath = new StringBuilder();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (!entry.contains("test-classes") && !entry.contains("jetty")) {
				classPath.append(entry).append(',');
			}
		}
		webApp.setExtraClasspath(classPath.toString());
		server.setHandler(webApp);
		server.start();
		Class<?> init = webApp.getClassLoader().loadClass("com.ralnoro.analytics.mfg.warranty.core.WarrantyApplicationInitializer");
		for (int i = 0; i < 240 && !(Boolean) init.getMethod("isMirrorInitialized").invoke(null); i++) {
			Thread.sleep(500L);
		}
		System.setProperty("wrtyanl.appserver.url", "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/warranty");
		display = new Display();
	}

	@AfterAll
	static void stopWebApplication() throws Exception {
		if (display != null) {
			display.dispose();
		}
		if (server != null) {
			server.stop();
		}
		System.clearProperty("stubout");
	}

	/**
	 * A wrong password, and an analysis type that a data node does not take, end the start before
	 * a window opens or a project is stored.
	 */
	@Test
	void refusedStartOpensNoWindowAndStoresNoProject() throws Exception {
		int shells = display.getShells().length;
		System.setProperty("wrtyanl.userid", "demo");
		System.setProperty("wrtyanl.password", "wrong");
		assertThrows(WarrantyException.class, () -> AnalysisClient.main(new String[0]));
		System.setProperty("wrtyanl.password", "Demo123");
		System.setProperty("warranty.client.project", "Thresholds");
		System.setProperty("warranty.client.analysisType", "EIThreshold");
		assertThrows(IllegalArgumentException.class, () -> AnalysisClient.main(new String[0]));
		assertEquals(shells, display.getShells().length);
		ClassPathXmlApplicationContext services = new ClassPathXmlApplicationContext(AnalysisClient.SERVICES);
		WarrantyAnalysisApplication app = WarrantyAnalysisApplication.signOn(services, "demo", "Demo123", Locale.US);
		for (Object pd : services.getBean(RemoteProjectWorkspaceInterface.class).getProjectDescriptors(app.getSessionInfo(),
				new RetrievalFilter(RetrievalFilterType.I_OWN))) {
			assertNotEquals("Thresholds", ((ProjectDescriptor) pd).getName());
		}
		app.close();
		services.close();
	}

	/**
	 * The viewer's edit of a trend analysis (a type with no sample of its own): Save stores the new
	 * name and the title with its comma, a second Save keeps the title, Submit Now runs it to READY
	 * and the tree shows it, with the details view of its result.
	 */
	@Test
	void editedAnalysisIsStoredAndItsRunShown() throws Exception {
		ClassPathXmlApplicationContext services = new ClassPathXmlApplicationContext(AnalysisClient.SERVICES);
		WarrantyAnalysisApplication app = WarrantyAnalysisApplication.signOn(services, "viewer", "Viewer123", Locale.US);
		ProjectProxy opened = AnalysisClient.openProject(app.getSessionInfo(), services, "Trends", "TREND");
		// the edits the client hands the core
		List<AnalysisNode> sent = new ArrayList<>();
		ProjectProxy project = new ProjectProxy(app.getSessionInfo(), services.getBean(RemoteProjectDelegateInterface.class),
				opened.getProjectId()) {
			public void updateAnalysisNodeDefinition(AnalysisNode analNode) throws WarrantyException {
				super.updateAnalysisNodeDefinition(analNode);
				sent.add(analNode);
			}
		};
		ClientWindow window = open(services, app, project);
		ProjectNodeDescriptor node = analysisNode(project);
		edit(window, "Save", shell -> {
			find(shell, Text.class, "Name:").setText("Trend edited");
			find(shell, Text.class, "Title").setText("Top parts, EU");
		});
		waitUntil(() -> sent.size() == 1);
		edit(window, "Save", shell -> { });
		waitUntil(() -> sent.size() == 2);
		assertEquals(Arrays.asList("Top parts, EU"), values((AnalysisNode) project.getNode(node.getNodeId()), "TITLE"), "one value");
		edit(window, "Submit Now", shell -> { });

		Tree tree = (Tree) ((ProjectView) AppUtil.findView(ProjectView.ID)).getChildren()[0];
		String shown = "Trend edited [" + ProjectNodeStatus.READY + "]";
		waitUntil(() -> shown.equals(selected(tree)));
		String selected = selected(tree);
		window.getShell().dispose();
		assertEquals(shown, selected);
		assertTrue(((AnalysisNode) project.getNode(node.getNodeId())).getAnalysis().getResult().getViews().get(0) instanceof DetailsView);
		app.close();
		services.close();
	}

	/**
	 * The dialog takes no empty name and no number of bars that the option's validator refuses
	 * (not a number, over 100): Submit Now is disabled.
	 */
	@Test
	void dialogRefusesEmptyNameAndValuesTheValidatorRefuses() throws Exception {
		ClassPathXmlApplicationContext services = new ClassPathXmlApplicationContext(AnalysisClient.SERVICES);
		WarrantyAnalysisApplication app = WarrantyAnalysisApplication.signOn(services, "demo", "Demo123", Locale.US);
		ClientWindow window = open(services, app, AnalysisClient.openProject(app.getSessionInfo(), services, "Claims", "PARETO"));
		List<Boolean> refused = new ArrayList<>();
		edit(window, IDialogConstants.CANCEL_LABEL, shell -> {
			Button submit = find(shell, Button.class, "Submit Now");
			Text bars = find(shell, Text.class, "Number of bars");
			for (String refusedBars : new String[] { "abc", "500" }) {
				bars.setText(refusedBars);
				refused.add(!submit.isEnabled());
			}
			bars.setText("20");
			find(shell, Text.class, "Name:").setText("");
			refused.add(!submit.isEnabled());
		});
		window.getShell().dispose();
		assertEquals(Arrays.asList(true, true, true), refused);
		app.close();
		services.close();
	}

	/** The dialog opened on a node without a name: Save and Submit Now are disabled before anything is typed. */
	@Test
	void dialogOnANodeWithoutANameStartsRefusing() throws Exception {
		ClassPathXmlApplicationContext services = new ClassPathXmlApplicationContext(AnalysisClient.SERVICES);
		WarrantyAnalysisApplication app = WarrantyAnalysisApplication.signOn(services, "demo", "Demo123", Locale.US);
		ProjectProxy project = AnalysisClient.openProject(app.getSessionInfo(), services, "Claims", "PARETO");
		AnalysisNode node = (AnalysisNode) project.getNode(analysisNode(project).getNodeId());
		node.setName("");
		EditAnalysisDialog dialog = new EditAnalysisDialog(new Shell(display), node);
		dialog.create();
		boolean enabled = find(dialog.getShell(), Button.class, "Save").isEnabled() || find(dialog.getShell(), Button.class, "Submit Now").isEnabled();
		dialog.getShell().getParent().dispose();
		assertFalse(enabled);
		app.close();
		services.close();
	}

	/** The analysis panel on an open analysis after one whose view and data selection were closed to the user: nothing is restricted. */
	@Test
	void panelForgetsThePreviousAnalysisRestrictions() {
		Shell shell = new Shell(display);
		AnalysisPanel panel = new AnalysisPanel(shell, SWT.NONE);
		Analysis closed = new Analysis();
		closed.setDataSelectionAccessible(false);
		panel.setAnalysis(withResult(closed, view(new DetailsView(), "Details"),
				view(new AccessRestrictedView(ErrorCode.ACCESS_RESTRICTED_FOR_VIEWING_ANALYSIS), "Restricted")));
		panel.setAnalysis(withResult(new Analysis(), view(new DetailsView(), "Details")));
		boolean accessible = panel.isAnalysisAccessible() && panel.isDataFilterAccessible();
		shell.dispose();
		assertTrue(accessible);
	}

	private static AnalysisView view(AnalysisView view, String name) {
		view.setName(name);
		return view;
	}

	private static Analysis withResult(Analysis analysis, AnalysisView... views) {
		analysis.setResult(new AnalysisResult(null, new ArrayList<>(Arrays.asList(views))));
		return analysis;
	}

	/** The client window on the project, its analysis node selected, following the session's call-back queue. */
	private static ClientWindow open(ClassPathXmlApplicationContext services, WarrantyAnalysisApplication app, ProjectProxy project)
			throws WarrantyException {
		ClientWindow window = new ClientWindow(display, project);
		window.getShell().open();
		window.select(analysisNode(project));
		window.listen(services.getBean(RemoteCallBackInterface.class), app.getSessionInfo().getSessionId());
		return window;
	}

	private static ProjectNodeDescriptor analysisNode(ProjectProxy project) throws WarrantyException {
		for (Object o : project.getProjectTree().breadthFirstListing()) {
			if (ProjectNodeType.ANALYSIS_NODE.equals(((ProjectNodeDescriptor) o).getNodeType())) {
				return (ProjectNodeDescriptor) o;
			}
		}
		return null;
	}

	/** Presses "Edit Analysis...", does the typing in the dialog, then presses the dialog's button. */
	private static void edit(ClientWindow window, String button, Consumer<Shell> typing) {
		boolean[] pressed = { false };
		display.timerExec(200, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if (find(shell, Button.class, "Submit Now") != null) {
						typing.accept(shell);
						find(shell, Button.class, button).notifyListeners(SWT.Selection, new Event());
						pressed[0] = true;
						return;
					}
				}
				display.timerExec(200, this);
			}
		});
		find(window.getShell(), ToolBar.class, null).getItem(0).notifyListeners(SWT.Selection, new Event());
		waitUntil(() -> pressed[0]);
	}

	/** Runs the event loop until the condition holds, two minutes at most. */
	private static void waitUntil(BooleanSupplier condition) {
		for (long end = System.currentTimeMillis() + 120000; !condition.getAsBoolean() && System.currentTimeMillis() < end;) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	private static String selected(Tree tree) {
		return tree.getSelection().length == 0 ? null : tree.getSelection()[0].getText();
	}

	/** The option's values as text (input field values show their labels). */
	private static List<String> values(AnalysisNode node, String option) {
		return ((List<?>) InputFieldHolder.findInputFieldByName(option, node.getAnalysis().getInputFields()).getCurrentValues())
				.stream().map(String::valueOf).collect(Collectors.toList());
	}

	/** The control of the type: a button with the text, or the control after the label with the text. */
	private static <T extends Control> T find(Composite parent, Class<T> type, String text) {
		Control[] children = parent.getChildren();
		for (int i = 0; i < children.length; i++) {
			Control c = children[i];
			if (text == null ? type.isInstance(c) : c instanceof Button && text.equals(((Button) c).getText())) {
				return type.cast(c);
			}
			if (c instanceof Label && text != null && text.equals(((Label) c).getText())) {
				return type.cast(children[i + 1]);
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

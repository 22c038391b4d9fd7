package com.ralnoro.analytics.mfg.warranty.app;

import com.ralnoro.analytics.mfg.warranty.core.WarrantyApplicationInitializer;
import com.ralnoro.analytics.mfg.warranty.core.project.RemoteProjectImpl;
import com.ralnoro.analytics.mfg.warranty.core.project.RemoteProjectWorkspaceImpl;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.WarrantyAnalysisApplication;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.AnalysisNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeType;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectProxy;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.Tree;
import com.ralnoro.svcs.authentication.client.SecurityContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The client's shortest start. It starts the warranty mid-tier in this JVM from its Spring context
 * and runs warrantyInit as the web application's context listener does, signs a user on, creates a
 * project with one analysis node through the core's services, and opens the client window on the
 * project with that analysis shown.
 * <p>
 * System properties: warranty.client.user / warranty.client.password (user of the sign-in
 * stand-in, default demo / Demo123), warranty.client.analysisType (default PARETO),
 * warranty.client.closeAfterSeconds (closes the window after that many seconds; default: stays
 * open until closed), and the context's own settings (warranty.home, warranty.jdbc.url).
 */
public class AnalysisClient
{
	private static Logger _logger = Logger.getLogger(AnalysisClient.class.getName());

	public static void main(String[] args) throws Exception
	{
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(
				"com/ralnoro/analytics/mfg/warranty/core/util/spring/warranty-context.xml"); //$NON-NLS-1$
		((WarrantyApplicationInitializer)context.getBean("warrantyInit")).initializeInfrastructure(); //$NON-NLS-1$

		SecurityContext securityContext = WarrantyApplicationInitializer.authenticateUser(
				System.getProperty("warranty.client.user", "demo"), //$NON-NLS-1$ //$NON-NLS-2$
				System.getProperty("warranty.client.password", "Demo123")); //$NON-NLS-1$ //$NON-NLS-2$
		WarrantyAnalysisApplication app = WarrantyAnalysisApplication.newInstance(context, securityContext, Locale.getDefault(), 1);
		SessionInfo si = app.getSessionInfo();

		RemoteProjectImpl project = createProject(si, System.getProperty("warranty.client.analysisType", "PARETO")); //$NON-NLS-1$ //$NON-NLS-2$
		ProjectProxy proxy = new ProjectProxy(si, project);
		ProjectNodeDescriptor analysisNode = findNode(proxy.getProjectTree(), ProjectNodeType.ANALYSIS_NODE);

		Display display = new Display();
		final ClientWindow window = new ClientWindow(display, proxy);
		window.getShell().open();
		window.select(analysisNode);
		String closeAfter = System.getProperty("warranty.client.closeAfterSeconds"); //$NON-NLS-1$
		if (closeAfter != null)
		{
			display.timerExec(Integer.parseInt(closeAfter) * 1000, new Runnable()
			{
				public void run()
				{
					window.getShell().dispose();
				}
			});
		}
		window.run();
		display.dispose();

		app.close();
		((WarrantyApplicationInitializer)context.getBean("warrantyInit")).destroy(); //$NON-NLS-1$
		context.close();
	}

	/**
	 * Creates a project (with its default data node) and adds an analysis node of the given type
	 * under the data node.
	 */
	public static RemoteProjectImpl createProject(SessionInfo si, String analysisType) throws WarrantyException
	{
		RemoteProjectWorkspaceImpl workspace = new RemoteProjectWorkspaceImpl();
		ProjectDescriptor pd = workspace.createProject(si, workspace.newProjectDescriptor(si));
		RemoteProjectImpl project = RemoteProjectImpl.getProjectInBatch(si, pd.getId());
		_logger.info("Project created: " + pd.getName() + " (" + pd.getId() + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		ProjectNodeDescriptor dataNode = findNode(project.getProjectTree(si), ProjectNodeType.DATA_NODE);
		Analysis analysis = new Analysis();
		analysis.setName(analysisType);
		analysis.setAnalysisType(new AnalysisType(analysisType, analysisType, null, 0, null));
		analysis.setDataFilterId(dataNode.getDefinitionId());
		AnalysisNode node = new AnalysisNode(null, pd.getId(), dataNode.getNodeId(), analysisType);
		node.setAnalysis(analysis);
		List nodes = new ArrayList(1);
		nodes.add(node);
		Collection ids = project.addAnalysisNodes(si, nodes);
		_logger.info("Analysis node added: " + ids); //$NON-NLS-1$
		return project;
	}

	private static ProjectNodeDescriptor findNode(Tree tree, ProjectNodeType type)
	{
		Iterator itr = tree.breadthFirstListing().iterator();
		while (itr.hasNext())
		{
			ProjectNodeDescriptor node = (ProjectNodeDescriptor)itr.next();
			if (type.equals(node.getNodeType()))
				return node;
		}
		throw new IllegalStateException("The project has no " + type + " node"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}

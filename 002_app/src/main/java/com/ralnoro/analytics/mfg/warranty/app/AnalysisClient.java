package com.ralnoro.analytics.mfg.warranty.app;

import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisManagerProxy;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.RemoteAnalysisManagerInterface;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.ReportGroupType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.RemoteCallBackInterface;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.RetrievalFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.RetrievalFilterType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.WarrantyAnalysisApplication;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.AnalysisNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeType;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectProxy;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.RemoteProjectDelegateInterface;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.RemoteProjectWorkspaceInterface;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.Tree;

import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The client's start. It signs the user on to the web application's mid-tier through the
 * application service (its remote proxy, see warranty-client.xml), opens the user's project
 * through the project workspace (creating it when the user has none of that name; a project
 * without an analysis gets one), and shows it in the client window until the window is closed.
 * A refused sign-on ends the start before any window opens.
 * <p>
 * System properties: wrtyanl.appserver.url (the web application, e.g.
 * http://127.0.0.1:8080/warranty) and wrtyanl.userid, as the launch file passes them,
 * wrtyanl.password, warranty.client.project (the project's name; default: a new project named by
 * the core), warranty.client.analysisType (the type of the analysis added to a project without
 * one, default PARETO).
 */
public class AnalysisClient
{
	private static Logger _logger = Logger.getLogger(AnalysisClient.class.getName());

	/** The client's context of the mid-tier's services. */
	public static final String SERVICES = "com/ralnoro/analytics/mfg/warranty/app/warranty-client.xml"; //$NON-NLS-1$

	public static void main(String[] args) throws Exception
	{
		ClassPathXmlApplicationContext services = new ClassPathXmlApplicationContext(SERVICES);
		WarrantyAnalysisApplication app = WarrantyAnalysisApplication.signOn(services,
				System.getProperty("wrtyanl.userid"), System.getProperty("wrtyanl.password"), Locale.getDefault()); //$NON-NLS-1$ //$NON-NLS-2$
		SessionInfo si = app.getSessionInfo();
		ProjectProxy project = openProject(si, services, System.getProperty("warranty.client.project"), //$NON-NLS-1$
				System.getProperty("warranty.client.analysisType", "PARETO")); //$NON-NLS-1$ //$NON-NLS-2$

		Display display = new Display();
		ClientWindow window = new ClientWindow(display, project);
		window.getShell().open();
		window.select(findNode(project.getProjectTree(), ProjectNodeType.ANALYSIS_NODE));
		window.listen(services.getBean(RemoteCallBackInterface.class), si.getSessionId());
		window.run();
		display.dispose();

		project.close();
		app.close();
		services.close();
	}

	/**
	 * Opens the user's project of the given name through the project workspace, or creates it (a
	 * null name: a new project named by the core). The analysis type is checked against the
	 * application's (known, and one that a data node takes) before anything is stored; a project without an analysis node gets one of that
	 * type under its data node, as the project's analysis node factory makes it, with the type's
	 * options.
	 * 
	 * @param services the mid-tier's services (the client's remote proxies), looked up by type
	 */
	public static ProjectProxy openProject(SessionInfo si, ApplicationContext services, String projectName, String analysisType)
			throws WarrantyException
	{
		RemoteAnalysisManagerInterface analysisManager = services.getBean(RemoteAnalysisManagerInterface.class);
		AnalysisType type = null;
		for (Iterator itr = analysisManager.getAnalysisTypes(si).iterator(); itr.hasNext() && type == null;)
		{
			AnalysisType t = (AnalysisType)itr.next();
			if (t.getInternalRepresentation().equalsIgnoreCase(analysisType))
				type = t;
		}
		if (type == null)
			throw new IllegalArgumentException("Unknown analysis type: " + analysisType); //$NON-NLS-1$
		// a project's data node takes the types of the main report group (see its analysis node factory)
		if (!ReportGroupType.MAIN.equals(type.getReportGroup()))
			throw new IllegalArgumentException("Analysis type not allowed here: " + type); //$NON-NLS-1$

		RemoteProjectWorkspaceInterface workspace = services.getBean(RemoteProjectWorkspaceInterface.class);
		ProjectDescriptor pd = null;
		for (Iterator itr = workspace.getProjectDescriptors(si, new RetrievalFilter(RetrievalFilterType.I_OWN)).iterator(); itr.hasNext() && pd == null;)
		{
			ProjectDescriptor p = (ProjectDescriptor)itr.next();
			if (p.getName().equals(projectName))
				pd = p;
		}
		if (pd == null)
		{
			pd = workspace.newProjectDescriptor(si);
			if (projectName != null)
				pd.setName(projectName);
			pd = workspace.createProject(si, pd);
			_logger.info("Project created: " + pd.getName() + " (" + pd.getId() + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		if (!workspace.isValidProject(si, pd.getId()))
			throw new WarrantyException(ErrorCode.NO_SUCH_OBJECT_ERROR, pd.getName());

		ProjectProxy project = new ProjectProxy(si, services.getBean(RemoteProjectDelegateInterface.class), pd.getId());
		Tree tree = project.getProjectTree();
		if (findNode(tree, ProjectNodeType.ANALYSIS_NODE) == null)
		{
			ProjectNodeDescriptor dataNode = findNode(tree, ProjectNodeType.DATA_NODE);
			AnalysisNode node = project.getAnalysisNodeFactory(dataNode.getNodeId()).createAnalysisNode(type, si.getLocale());
			node.getAnalysis().setInputFields(new AnalysisManagerProxy(si, analysisManager).getAnalysisOptions(node.getAnalysis()).getMembers());
			_logger.info("Analysis node added: " + project.addAnalysisNodes(Collections.singletonList(node))); //$NON-NLS-1$
		}
		return project;
	}

	/**
	 * The first node of the type in the tree, or null.
	 */
	private static ProjectNodeDescriptor findNode(Tree tree, ProjectNodeType type)
	{
		Iterator itr = tree.breadthFirstListing().iterator();
		while (itr.hasNext())
		{
			ProjectNodeDescriptor node = (ProjectNodeDescriptor)itr.next();
			if (type.equals(node.getNodeType()))
				return node;
		}
		return null;
	}
}

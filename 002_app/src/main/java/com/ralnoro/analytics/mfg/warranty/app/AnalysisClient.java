package com.ralnoro.analytics.mfg.warranty.app;

import com.ralnoro.analytics.mfg.warranty.core.WarrantyApplicationInitializer;
import com.ralnoro.analytics.mfg.warranty.core.analysis.RemoteAnalysisManagerImpl;
import com.ralnoro.analytics.mfg.warranty.core.project.RemoteProjectImpl;
import com.ralnoro.analytics.mfg.warranty.core.project.RemoteProjectWorkspaceImpl;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisExecutionType;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisStatus;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AutoUpdateType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.WarrantyAnalysisApplication;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.WarrantyType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.AnalysisBatchType;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.AnalysisNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeType;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectProxy;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.Tree;
import com.ralnoro.svcs.authentication.client.SecurityContext;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.web.context.support.ServletContextAwareProcessor;

/**
 * The client's shortest start. It starts the warranty mid-tier in this JVM from its Spring context
 * and runs warrantyInit as the web application's context listener does, signs a user on, creates a
 * project with one analysis node through the core's services, and opens the client window on the
 * project with that analysis shown.
 * <p>
 * System properties: warranty.client.user / warranty.client.password (user of the sign-in
 * stand-in, default demo / Demo123), warranty.client.analysisType (default PARETO),
 * warranty.client.closeAfterSeconds (closes the window after that many seconds; default: stays
 * open until closed), warranty.client.applicationName (the web application's application-name
 * whose settings the core reads, default Warranty), and the context's own settings
 * (warranty.home, warranty.jdbc.url).
 */
public class AnalysisClient
{
	private static Logger _logger = Logger.getLogger(AnalysisClient.class.getName());

	public static void main(String[] args) throws Exception
	{
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(
				new String[] {"com/ralnoro/analytics/mfg/warranty/core/util/spring/warranty-context.xml"}, false); //$NON-NLS-1$
		// The core's settings are those of the web application's application-name, which its
		// configuration bean reads from the servlet context: this start hands it one that has just that.
		final ServletContext servletContext = (ServletContext)Proxy.newProxyInstance(AnalysisClient.class.getClassLoader(),
				new Class[] {ServletContext.class}, new InvocationHandler()
				{
					public Object invoke(Object proxy, Method method, Object[] args)
					{
						if (method.getDeclaringClass() == Object.class)
							return method.getName().equals("equals") ? Boolean.valueOf(proxy == args[0]) //$NON-NLS-1$
									: method.getName().equals("hashCode") ? Integer.valueOf(System.identityHashCode(proxy)) : "client servlet context"; //$NON-NLS-1$ //$NON-NLS-2$
						if (method.getName().equals("getInitParameter") && "application-name".equals(args[0])) //$NON-NLS-1$ //$NON-NLS-2$
							return System.getProperty("warranty.client.applicationName", "Warranty"); //$NON-NLS-1$ //$NON-NLS-2$
						return null;
					}
				});
		context.addBeanFactoryPostProcessor(new BeanFactoryPostProcessor()
		{
			public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory)
			{
				beanFactory.addBeanPostProcessor(new ServletContextAwareProcessor(servletContext));
			}
		});
		context.refresh();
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
		// The analysis is filled as the core fills one it adds to a project
		// (AddEmergingIssueAlertToProjectCommand): type and warranty type as the core lists them,
		// the type's options, saved only (not run).
		RemoteAnalysisManagerImpl analysisManager = new RemoteAnalysisManagerImpl();
		AnalysisType type = null;
		for (Iterator itr = analysisManager.getAnalysisTypes(si).iterator(); itr.hasNext() && type == null;)
		{
			AnalysisType t = (AnalysisType)itr.next();
			if (t.getInternalRepresentation().equalsIgnoreCase(analysisType))
				type = t;
		}
		if (type == null)
			throw new IllegalArgumentException("Unknown analysis type: " + analysisType); //$NON-NLS-1$
		WarrantyType warrantyType = (WarrantyType)analysisManager.getWarrantyTypes(si).get(0);
		Analysis analysis = new Analysis();
		analysis.setName(type.getLabel());
		analysis.setAnalysisType(type);
		analysis.setWarrantyType(warrantyType);
		analysis.setExecutionType(AnalysisExecutionType.PARENT);
		analysis.setDataFilterId(dataNode.getDefinitionId());
		analysis.setStatus(AnalysisStatus.NOT_READY);
		analysis.setBatchType(AnalysisBatchType.SAVE_ONLY);
		analysis.setAutoUpdateCounter(0);
		analysis.setLocale(si.getLocale());
		analysis.setAutoUpdateType(AutoUpdateType.NONE);
		analysis.setInputFields(analysisManager.getUninitializedAnalysisOptions(si, warrantyType, type).getMembers());
		AnalysisNode node = new AnalysisNode(null, pd.getId(), dataNode.getNodeId(), type.getLabel());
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

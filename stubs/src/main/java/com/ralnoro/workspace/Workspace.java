/* Stand-in for the workspace framework's main frame (Workspace): a real Swing frame with the application's menu bar and toolbar, a browse tree, a desktop, a messages window and a status bar; it also holds the application-data folder, the logging setup, the sign-in session and the metadata factory (see README, "Stand-ins"). */
package com.ralnoro.workspace;

import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.plugins.PluginLoader;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.deployment.CorePlatformServices;
import com.ralnoro.services.deployment.Environment;
import com.ralnoro.services.deployment.MetadataSourceInterface;
import com.ralnoro.services.deployment.PlatformServices;
import com.ralnoro.services.deployment.PlatformServicesConfiguration;
import com.ralnoro.services.deployment.URLMetadataSource;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * The application's main frame. The application fills in the toolbar and menu bar, the tree object,
 * desktop and overview window, then calls {@link #initialize()} to lay the frame out and show it, and
 * {@link #startConnection(Workspace, boolean)} to sign in.
 * <p>
 * The application-data folder is &lt;root&gt;/&lt;app path name&gt;/&lt;version&gt;, where root is the
 * system property workspace.appdata.dir (default: ~/.appdata). Sign-in takes the user from the system
 * properties workspace.user, workspace.password and workspace.domain, else asks in a dialog; the
 * platform services are started by {@link #startFoundationServices()}.
 */
public class Workspace extends JFrame
{
	private static final long serialVersionUID = 1L;
	private static final Logger s_logger = Logger.getLogger("com.ralnoro.workspace");
	private static final WAdminResource s_bundle = new WAdminResource(Workspace.class);

	private static Workspace s_workspace;
	private static boolean s_bDebug = Boolean.getBoolean("workspace.debug");
	private static String s_appPathName = "Workspace";
	private static String[] s_appVersions = { "" };
	private static String s_pluginsDir;
	private static MdFactory s_mdFactory;

	private final Map<String, Object> m_settings = new HashMap<String, Object>();
	private final ConnectionManager m_connectionManager = new ConnectionManager();
	private final StatusBar m_statusBar = new StatusBar();
	private ChangeProfileActionInterface m_profileAction;
	private PluginLoader m_pluginLoader;
	private WorkspaceFile m_appDefaultsFile;
	private DefaultMutableTreeNode m_treeObject;
	private Class m_browseTreeClass = JTree.class;
	private JTree m_browseTree;
	private JDesktopPane m_desktop = new JDesktopPane();
	private JComponent m_overviewWindow;
	private UserContextInterface m_userContext;
	private SessionContextInterface m_sessionContext;
	private String m_profile;

	/**
	 * Creates the (not yet shown) main frame; it becomes {@link #getWorkspace()}.
	 */
	public Workspace(String title)
	{
		super(title);
		s_workspace = this;
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());
		// Runs before the application's own window listeners: hides the frame, then, once they
		// have run, saves the defaults file and disposes the frame.
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				setVisible(false);
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						saveAppDefaultsFile();
						dispose();
					}
				});
			}
		});
	}

	public static Workspace getWorkspace()
	{
		return s_workspace;
	}

	public static boolean isDebug()
	{
		return s_bDebug;
	}

	public static Logger getDefaultLogger()
	{
		if (!Logger.getRootLogger().getAllAppenders().hasMoreElements())
			BasicConfigurator.configure();
		return s_logger;
	}

	/**
	 * The metadata factory of the current connection; made on first use.
	 */
	public static synchronized MdFactory getMdFactory()
	{
		if (s_mdFactory == null)
			s_mdFactory = new com.ralnoro.metadata.remote.impl.MdFactoryImpl();
		return s_mdFactory;
	}

	public static void handleRemoteException(RemoteException re)
	{
		getDefaultLogger().error("Remote call failed", re);
		MessageUtil.displayMessage(re.getLocalizedMessage(), JOptionPane.ERROR_MESSAGE);
	}

	// --- application data folder and logging -------------------------------------------------

	public static void setAppPathName(String name)
	{
		s_appPathName = name;
	}

	/** The first version is the current one; the others are older ones that files are also looked up in. */
	public static void setAppVersions(String[] versions)
	{
		s_appVersions = versions.clone();
	}

	private static File getAppDataDirectory(String version)
	{
		String root = System.getProperty("workspace.appdata.dir", System.getProperty("user.home") + File.separator + ".appdata");
		return new File(new File(root, s_appPathName), version);
	}

	public static void createAppDataDirectory()
	{
		File dir = getAppDataDirectory(s_appVersions[0]);
		if (!dir.isDirectory() && !dir.mkdirs())
			getDefaultLogger().error("Cannot create the application data folder " + dir);
	}

	/** @return the path of the file in the current version's application data folder. */
	public static String getAppDataFilePath(String fileName)
	{
		return new File(getAppDataDirectory(s_appVersions[0]), fileName).getPath();
	}

	/**
	 * Looks the file up in the application data folder of the current version, then of the older ones.
	 * @return the path of the first one found, or null.
	 */
	public static String findAppDataFile(String fileName)
	{
		for (String version : s_appVersions)
		{
			File f = new File(getAppDataDirectory(version), fileName);
			if (f.isFile())
				return f.getPath();
		}
		return null;
	}

	/** All log output (INFO and above, DEBUG with -debug) also goes to this file. */
	public static void setDefaultLogFileName(String fileName)
	{
		addFileAppender(fileName, s_bDebug ? Level.DEBUG : Level.INFO);
	}

	/** Errors also go to this file. */
	public static void setDefaultErrorLogFileName(String fileName)
	{
		addFileAppender(fileName, Level.ERROR);
	}

	private static void addFileAppender(String fileName, Level threshold)
	{
		try
		{
			FileAppender appender = new FileAppender(new PatternLayout("%d %-5p [%c] %m%n"), fileName, true);
			appender.setThreshold(threshold);
			getDefaultLogger();
			Logger.getRootLogger().addAppender(appender);
		}
		catch (IOException e)
		{
			getDefaultLogger().error("Cannot open log file " + fileName, e);
		}
	}

	/** Registers the application's logger names: they log at INFO, or DEBUG with -debug. */
	public static void addLoggingContexts(List contexts)
	{
		for (Object context : contexts)
			Logger.getLogger(String.valueOf(context)).setLevel(s_bDebug ? Level.DEBUG : Level.INFO);
	}

	/**
	 * Reads the options -debug and -pluginsdir &lt;folder&gt;.
	 */
	public static void processCommandLineArguments(String[] args)
	{
		for (int i = 0; i < args.length; i++)
		{
			if (args[i].equalsIgnoreCase("-debug"))
				s_bDebug = true;
			else if (args[i].equalsIgnoreCase("-pluginsdir") && i + 1 < args.length)
				s_pluginsDir = args[++i];
			else
				getDefaultLogger().warn("Unknown command line argument: " + args[i]);
		}
		if (s_bDebug)
			Logger.getLogger("com.ralnoro").setLevel(Level.DEBUG);
	}

	// --- settings ----------------------------------------------------------------------------

	public void setProfileAction(ChangeProfileActionInterface action)
	{
		m_profileAction = action;
	}

	/** @return the application's callback for changing the metadata profile, or null. */
	public ChangeProfileActionInterface getProfileAction()
	{
		return m_profileAction;
	}

	public ConnectionManager getConnectionManager()
	{
		return m_connectionManager;
	}

	public StatusBar getStatusBar()
	{
		return m_statusBar;
	}

	public void setStatusText(String text)
	{
		m_statusBar.m_label.setText(text);
	}

	public void setSkipInitializeDesktopLayout(boolean b)
	{
		m_settings.put("SkipInitializeDesktopLayout", Boolean.valueOf(b));
	}

	public void setApplicationWantsChangeManagement(boolean b)
	{
		m_settings.put("ApplicationWantsChangeManagement", Boolean.valueOf(b));
	}

	public void setApplicationVersionNumber(double version)
	{
		m_settings.put("ApplicationVersionNumber", Double.valueOf(version));
	}

	public void setApplicationName(String name)
	{
		m_settings.put("ApplicationName", name);
	}

	public void setApplicationShortName(String name)
	{
		m_settings.put("ApplicationShortName", name);
	}

	public void setCheckJobCompatibility(boolean b)
	{
		m_settings.put("CheckJobCompatibility", Boolean.valueOf(b));
	}

	public void setFoundationServicesConnection(boolean b)
	{
		m_settings.put("FoundationServicesConnection", Boolean.valueOf(b));
	}

	public boolean isFoundationServicesConnection()
	{
		return Boolean.TRUE.equals(m_settings.get("FoundationServicesConnection"));
	}

	public void setSingleSignOnEnabled(boolean b)
	{
		m_settings.put("SingleSignOnEnabled", Boolean.valueOf(b));
	}

	public void setApplicationChecksProjectRepository(boolean b)
	{
		m_settings.put("ApplicationChecksProjectRepository", Boolean.valueOf(b));
	}

	public void setServerStatusCheckEnabled(boolean b)
	{
		m_settings.put("ServerStatusCheckEnabled", Boolean.valueOf(b));
	}

	/** @param product the help product that dialogs without their own fall back to. */
	public void initializeHelp(String product)
	{
		m_settings.put("HelpProduct", product);
	}

	/** @return the help product given to {@link #initializeHelp(String)}, or null. */
	String getHelpProduct()
	{
		return (String)m_settings.get("HelpProduct");
	}

	public void setTooltipDelay(int ms)
	{
		ToolTipManager.sharedInstance().setInitialDelay(ms);
	}

	public void setDismissDelay(int ms)
	{
		ToolTipManager.sharedInstance().setDismissDelay(ms);
	}

	public void setAppDefaultsFile(WorkspaceFile file)
	{
		m_appDefaultsFile = file;
		getDefaultLogger().info("Application defaults: read from " + (file.getSourceFileName() != null ? file.getSourceFileName() : "(new file)") + ", saved to " + file.getFileName());
	}

	/** @return the application defaults file, or null. */
	public WorkspaceFile getAppDefaultsFile()
	{
		return m_appDefaultsFile;
	}

	private void saveAppDefaultsFile()
	{
		if (m_appDefaultsFile == null)
			return;
		try
		{
			m_appDefaultsFile.save();
			getDefaultLogger().info("Application defaults saved to " + m_appDefaultsFile.getFileName());
		}
		catch (IOException e)
		{
			getDefaultLogger().error("Cannot save " + m_appDefaultsFile.getFileName(), e);
		}
	}

	public String getPluginsDir()
	{
		return s_pluginsDir;
	}

	public PluginLoader getPluginLoader()
	{
		return m_pluginLoader;
	}

	public void setPluginLoader(PluginLoader loader)
	{
		m_pluginLoader = loader;
	}

	public WsMessagesPropertyTab getMessagesWindow()
	{
		return WsMessagesPropertyTab.getInstance();
	}

	// --- frame content -----------------------------------------------------------------------

	/** The root of the browse tree; the connection's profile is shown on it. */
	public void setTreeObject(DefaultMutableTreeNode treeObject)
	{
		m_treeObject = treeObject;
		if (m_browseTree != null)
			m_browseTree.setModel(new javax.swing.tree.DefaultTreeModel(treeObject));
	}

	public void setCustomDesktop(JDesktopPane desktop)
	{
		m_desktop = desktop;
	}

	/** @return the desktop that the application's windows open in. */
	public JDesktopPane getDesktop()
	{
		return m_desktop;
	}

	public void setOverviewWindow(JComponent overview)
	{
		m_overviewWindow = overview;
	}

	/** @param treeClass the browse tree: a JTree with a constructor taking the root TreeNode. */
	public void setBrowseTreeClass(Class treeClass)
	{
		m_browseTreeClass = treeClass;
	}

	/**
	 * Lays the frame out (browse tree and overview on the left, desktop with the messages window on
	 * the right, status bar at the bottom) and shows it.
	 */
	public void initialize()
	{
		if (m_treeObject == null)
			m_treeObject = new DefaultMutableTreeNode(getTitle());
		try
		{
			m_browseTree = (JTree)m_browseTreeClass.getConstructor(TreeNode.class).newInstance(m_treeObject);
		}
		catch (ReflectiveOperationException e)
		{
			getDefaultLogger().error("Cannot create the browse tree " + m_browseTreeClass.getName() + "; a plain tree is used", e);
			m_browseTree = new JTree(m_treeObject);
		}
		JPanel left = new JPanel(new GridLayout(m_overviewWindow == null ? 1 : 2, 1));
		left.add(new JScrollPane(m_browseTree));
		if (m_overviewWindow != null)
			left.add(new JScrollPane(m_overviewWindow));

		JInternalFrame messages = new JInternalFrame(s_bundle.getString("Workspace.Messages.title.txt"), true, false, true, true);
		messages.getContentPane().add(new JScrollPane(getMessagesWindow()));
		messages.setBounds(0, 0, 500, 160);
		m_desktop.add(messages);
		messages.setVisible(true);

		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, m_desktop);
		split.setDividerLocation(260);
		getContentPane().add(split, BorderLayout.CENTER);
		getContentPane().add(m_statusBar, BorderLayout.SOUTH);
		setSize(1024, 720);
		setLocationRelativeTo(null);
		setVisible(true);
		// The default desktop layout: the messages window across the bottom of the desktop.
		if (!Boolean.TRUE.equals(m_settings.get("SkipInitializeDesktopLayout")))
			messages.setBounds(0, Math.max(0, m_desktop.getHeight() - messages.getHeight()), m_desktop.getWidth(), messages.getHeight());
		getDefaultLogger().info("Main window opened: " + getTitle());
	}

	/** Closes the desktop's windows, leaving the messages window; the connection is kept. */
	public void shutdownDesktop2() throws PropertyVetoException
	{
		for (JInternalFrame frame : m_desktop.getAllFrames())
		{
			if (!frame.isClosable())
				continue;
			frame.setClosed(true);
		}
	}

	// --- connection --------------------------------------------------------------------------

	/**
	 * Starts the platform services. Without a services configuration set by the application, the
	 * deployment is read from the URL of the system property workspace.services.deployment, else
	 * every service is started.
	 */
	public void startFoundationServices() throws ServiceException
	{
		if (PlatformServices.getServicesConfiguration() == null)
		{
			MetadataSourceInterface source;
			try
			{
				String url = System.getProperty("workspace.services.deployment");
				source = url != null ? new URLMetadataSource(new URL(url)) : new MetadataSourceInterface()
				{
					public Properties getDeployment()
					{
						return new Properties();
					}
				};
			}
			catch (MalformedURLException e)
			{
				throw new ServiceException(e.getMessage(), e);
			}
			PlatformServices.setServicesConfiguration(new PlatformServicesConfiguration(new MetadataSourceInterface[] { source }, null));
		}
		if (CorePlatformServices.getEnvironment() == null)
			CorePlatformServices.setEnvironment(new Environment());
		CorePlatformServices.startServices();
		getDefaultLogger().info("Platform services started");
	}

	public void validateFoundationServices() throws ServiceException
	{
		if (CorePlatformServices.getUserService() == null)
			throw new ServiceException(s_bundle.getString("Workspace.NoUserService.txt"));
		if (CorePlatformServices.getSessionService() == null)
			throw new ServiceException(s_bundle.getString("Workspace.NoSessionService.txt"));
	}

	public void startConnection(Workspace workspace, boolean bInitial)
	{
		startConnection(workspace, bInitial, false);
	}

	/**
	 * Signs in through the user and session services and announces the new profile with the property
	 * change "MetadataProfile". The user comes from the system properties (see the class comment), else
	 * from a log-on dialog; a profile change signs in again the same way. A failure is shown and leaves
	 * the workspace unconnected.
	 */
	public void startConnection(Workspace workspace, boolean bInitial, boolean bProfileChange)
	{
		String user = System.getProperty("workspace.user");
		String password = System.getProperty("workspace.password", "");
		String domain = System.getProperty("workspace.domain", "");
		if (user == null)
		{
			JTextField txtUser = new JTextField(user == null ? System.getProperty("user.name") : user);
			JPasswordField txtPassword = new JPasswordField();
			Object[] fields = { s_bundle.getString("Workspace.Login.User.txt"), txtUser, s_bundle.getString("Workspace.Login.Password.txt"), txtPassword };
			if (JOptionPane.showConfirmDialog(workspace, fields, s_bundle.getString("Workspace.Login.title.txt"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
			{
				setStatusText(s_bundle.getString("Workspace.NotConnected.txt"));
				return;
			}
			user = txtUser.getText();
			password = new String(txtPassword.getPassword());
		}
		String oldProfile = m_profile;
		try
		{
			m_userContext = CorePlatformServices.getUserService().newUser(user, password, domain);
			m_sessionContext = CorePlatformServices.getSessionService().newSessionContext(m_userContext);
			m_userContext.setSessionContext(m_sessionContext);
		}
		catch (Exception e)
		{
			getDefaultLogger().error("Sign-in of " + user + " failed", e);
			MessageUtil.displayMessage(s_bundle.formatString("Workspace.LoginFailed.fmt.txt", user, e.getLocalizedMessage()), JOptionPane.ERROR_MESSAGE);
			setStatusText(s_bundle.getString("Workspace.NotConnected.txt"));
			return;
		}
		m_profile = user + (domain.length() > 0 ? "@" + domain : "");
		if (m_treeObject != null)
		{
			m_treeObject.setUserObject(m_profile);
			if (m_browseTree != null)
				m_browseTree.setModel(new javax.swing.tree.DefaultTreeModel(m_treeObject));
		}
		getDefaultLogger().info("Connected as " + m_profile);
		setStatusText(s_bundle.formatString("Workspace.Connected.fmt.txt", m_profile));
		firePropertyChange("MetadataProfile", oldProfile, m_profile);
	}

	/** Drops the metadata factory, so the next {@link #getMdFactory()} makes a new one. */
	public void updateFactoryConnection()
	{
		synchronized (Workspace.class)
		{
			s_mdFactory = null;
		}
	}

	public SessionContextInterface getSessionContext()
	{
		return m_sessionContext;
	}

	public UserContextInterface getUserContext()
	{
		return m_userContext;
	}

	/**
	 * Connection options of the workspace.
	 */
	public static class ConnectionManager
	{
		private boolean m_bPausedAllowed = true;

		public void setConnectionToPausedServerAllowed(boolean b)
		{
			m_bPausedAllowed = b;
		}
	}

	/**
	 * The status line at the bottom of the frame: a text and a progress bar.
	 */
	public static class StatusBar extends JPanel
	{
		private static final long serialVersionUID = 1L;
		private final JLabel m_label = new JLabel(" ");
		private final JProgressBar m_progress = new JProgressBar();

		StatusBar()
		{
			super(new BorderLayout());
			add(m_label, BorderLayout.CENTER);
			add(m_progress, BorderLayout.EAST);
		}

		public void setProgressShown(boolean b)
		{
			m_progress.setVisible(b);
		}
	}
}

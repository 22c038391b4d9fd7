package com.ralnoro.wadmin.application;

import com.ralnoro.etl.models.impl.ObjectFactory;
import com.ralnoro.metadata.logical.Factory;
import com.ralnoro.metadata.logical.FactoryConfiguration;
import com.ralnoro.metadata.logical.LogicalTypeException;
import com.ralnoro.metadata.promotion.visuals.CopyPasteUtil;
import com.ralnoro.plugins.InvalidPluginDirectoryException;
import com.ralnoro.plugins.PluginLoader;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.deployment.CorePlatformServices;
import com.ralnoro.services.discovery.DiscoveryService;
import com.ralnoro.swing.visuals.FormattedComboBoxEditor;
import com.ralnoro.wadmin.app.AppDesktop;
import com.ralnoro.wadmin.app.AppFrameworkManager;
import com.ralnoro.wadmin.app.AppIconFactory;
import com.ralnoro.wadmin.app.AppPropertiesDialogFactory;
import com.ralnoro.wadmin.app.AppViewFactory;
import com.ralnoro.wadmin.app.ObjectConverter;
import com.ralnoro.wadmin.app.ValidationFactory;
import com.ralnoro.wadmin.app.actions.AppActionsManager;
import com.ralnoro.wadmin.visuals.WAdminTreeObject;
import com.ralnoro.wadmin.visuals.WAdminTree_ChangeManagement;
import com.ralnoro.wadmin.visuals.WAdminTree_Warehouse;
import com.ralnoro.wadmin.visuals.properties.WAQuickPropertiesPane;
import com.ralnoro.workspace.ChangeProfileActionInterface;
import com.ralnoro.workspace.MessageUtil;
import com.ralnoro.workspace.WAWizardDialog;
import com.ralnoro.workspace.WAdminResource;
import com.ralnoro.workspace.Workspace;
import com.ralnoro.workspace.WorkspaceFile;
import com.ralnoro.workspace.WsAbstractIconFactory;
import com.ralnoro.workspace.WsMessagesPropertyTab;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * The main class of the application.
 *<p>
 * The main() method prepares the Workspace environment and creates this object, which
 * builds and initializes the Workspace main frame on the event dispatch thread and
 * starts the connection.
 */
public class TheAppWA
{
    private static final WAdminResource bundle = WAdminResource.getBundle(TheAppWA.class);
    private final static String AppDefaultsFileName = "wadef.txt";

    private ChangeProfileActionInterface m_profileAction;

    /**
     * Static, so this list is shared by all instances and filled once by the static block below.
     */
    private static final List<String> m_lSupportedPublicTypes = new ArrayList<String>();

    private Workspace m_workspace;

    static
    {
        m_lSupportedPublicTypes.add("Action");
        m_lSupportedPublicTypes.add("CalculatedMeasure");
        m_lSupportedPublicTypes.add("Column");
        m_lSupportedPublicTypes.add("Condition");
        m_lSupportedPublicTypes.add("ConditionActionSet");
        m_lSupportedPublicTypes.add("Cube");
        m_lSupportedPublicTypes.add("DeployedJob");
        m_lSupportedPublicTypes.add("DeployedFlow");
        m_lSupportedPublicTypes.add("Dimension");
        m_lSupportedPublicTypes.add("Document");
        m_lSupportedPublicTypes.add("ExternalFile");
        m_lSupportedPublicTypes.add("GeneratedTransform");
        m_lSupportedPublicTypes.add("Hierarchy");
        m_lSupportedPublicTypes.add("InformationMap.OLAP");
        m_lSupportedPublicTypes.add("InformationMap.Relational");
        m_lSupportedPublicTypes.add("Job");
        m_lSupportedPublicTypes.add("Job.CubeBuild");
        m_lSupportedPublicTypes.add("Level");
        m_lSupportedPublicTypes.add("Library");
        m_lSupportedPublicTypes.add("MiningResults");
        m_lSupportedPublicTypes.add("Measure");
        m_lSupportedPublicTypes.add("MessageQueue");
        m_lSupportedPublicTypes.add("Note");
        m_lSupportedPublicTypes.add("OLAPSchema");
        m_lSupportedPublicTypes.add("Prompt");
        m_lSupportedPublicTypes.add("PromptGroup");
        m_lSupportedPublicTypes.add("RootFolder");
        m_lSupportedPublicTypes.add("SearchFolder");
        m_lSupportedPublicTypes.add("SharedDimension");
        m_lSupportedPublicTypes.add("StoredProcess");
        m_lSupportedPublicTypes.add("Table");
        m_lSupportedPublicTypes.add("Service.SoapGenerated");
    }

    public TheAppWA()
    {
        // All frame construction and startup runs later on the event dispatch thread. The
        // constructor, and so main, returns before any of it has happened.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                WAWizardDialog.setUsingNewStyle(true);
                FormattedComboBoxEditor.doNotFireActionEventOnCommitEdit_S0802438 = true; // for popup combo boxes.

                // Define our top-level frame that everything lives in.
                m_workspace = new Workspace(bundle.getString("TheAppWA.MainFrame.Title.txt"));
                m_workspace.setIconImage(bundle.getImageIcon("TheAppWA.MainFrame.image").getImage());

                // Install the callback for changing profiles.
                m_profileAction = new ProfileAction();
                m_workspace.setProfileAction(m_profileAction);			

                // Do not allow connections to paused servers.
                m_workspace.getConnectionManager().setConnectionToPausedServerAllowed(false);

                // The layout is restored further down, after startConnection, so the workspace
                // must not lay out the desktop on its own first.
                m_workspace.setSkipInitializeDesktopLayout(true); // The layout is restored after the connection is started.

                // Do this so the Change Management actions will be initialized for this app.
                m_workspace.setApplicationWantsChangeManagement(true);

                // Read the application version number from the bundle.
                double version = 0.0;
                // If the bundle value is not a number, the error is printed and the version stays
                // 0.0. Startup goes on.
                try
                {
                    version = Double.parseDouble(bundle.getString("Application.VersionNumber.notrans"));
                }
                catch (NumberFormatException exc)
                {
                    System.err.println(bundle.getString("Application.VersionNumber.NumberFormatError.txt"));
                }

                m_workspace.setApplicationVersionNumber(version);
                m_workspace.setApplicationName(bundle.getString("TheAppWA.LongApplicationName.txt"));
                m_workspace.setApplicationShortName(bundle.getString("TheAppWA.ShortApplicationName.txt"));

                m_workspace.setCheckJobCompatibility(true);

                m_workspace.getStatusBar().setProgressShown(false);

                // Set up the help system.
                m_workspace.initializeHelp("wdb");

                if (Workspace.isDebug())
                {
                    // Without permission to set system properties, the promotion log level stays
                    // as it is and startup continues.
                    try
                    {
                        System.setProperty("promotion.log.level", "DEBUG");
                    }
                    catch (SecurityException se)
                    {
                    }
                }

                // Indicate that we want Foundation Services enabled for this application.
                m_workspace.setFoundationServicesConnection(true);

                m_workspace.setSingleSignOnEnabled(true);

                // Start up foundation services.
                initializeFoundationServices();

                // Set up the plugins for this application.
                String strPluginError = initializePlugins(); // must do this before the initializeLogicalObjectsFactory and Workspace.initialize call.

                // Set up a factory for logical objects.
                initializeLogicalObjectsFactory(); // Do this before initializing any trees.

                m_workspace.addWindowListener(new WorkspaceWindowAdapter());
                m_workspace.addPropertyChangeListener("MetadataProfile", new MetadataProfileChangeListener());

                // Load the application defaults file.
                WorkspaceFile appFile = initializeAppDefaultsFile();
                // Stamps the defaults file with the current application version string, even if
                // the file was read from an older copy.
                appFile.setPropertyString("TheAppWA.AppDefaults.Version", bundle.getString("Application.VersionNumber.notrans")); // remember how new this file was.

                // Delays are in milliseconds. If the defaults file has no entries, 750 ms and
                // 30000 ms are used.
                m_workspace.setTooltipDelay(appFile.getPropertyInt("Workspace.TooltipDelay", 750));
                m_workspace.setDismissDelay(appFile.getPropertyInt("Workspace.TipDismissDelay", 30000));

                WAdminTree_ChangeManagement.setNewStyleActions(true);

                // Handle all of the icons, views and actions for the application.
                AppIconFactory.setInstance(new AppIconFactory());
                // These singletons must be installed before the toolbar and menu bar are taken
                // from AppActionsManager and before m_workspace.initialize().
                AppViewFactory.setInstance(new AppViewFactory());
                AppPropertiesDialogFactory.setInstance(new AppPropertiesDialogFactory());
                AppActionsManager.setInstance(new AppActionsManager());
                AppFrameworkManager.setInstance(new AppFrameworkManager());

                ValidationFactory.setInstance(new ValidationFactory());

                // Get the toolbar of the AppActionsManager and add it to the main frame.
                m_workspace.getContentPane().add(AppActionsManager.getInstance().getToolBar(), BorderLayout.NORTH);
                m_workspace.setJMenuBar(AppActionsManager.getInstance().getMenuBar());

                m_workspace.setTreeObject(new WAdminTreeObject());
                m_workspace.setCustomDesktop(new AppDesktop());
                m_workspace.setOverviewWindow(new WAQuickPropertiesPane());

                m_workspace.setBrowseTreeClass(WAdminTree_Warehouse.class);

                // The plugin error is queued as a message before initialize, so it is visible once
                // the frame is up.
                if (strPluginError != null)
                {
                    WsMessagesPropertyTab.getInstance().addMessage(strPluginError, 1);
                }

                m_workspace.initialize();
                m_workspace.getPluginLoader().displayPluginMessage("shared", "jar_version_error");
                m_workspace.setApplicationChecksProjectRepository(true);

                m_workspace.setServerStatusCheckEnabled(true);

                // The layout can only be restored once the connection is started, so restoreLayout
                // must stay after this call.
                m_workspace.startConnection(m_workspace, true);

                // Set up the desktop layout after the initial connection.
                AppFrameworkManager.getInstance().restoreLayout();
                m_workspace.setStatusText(bundle.getString("TheAppWA.MainFrame.Title.txt"));
                m_workspace.validate();
            }
        });
    }


    /**
     * Start all of the Foundation Services and validate that each service has
     * been started.
     */
    private void initializeFoundationServices()
    {
        try
        {
            Workspace.getWorkspace().startFoundationServices();

            // Validate that each service is started.
            Workspace.getWorkspace().validateFoundationServices();
        }
        catch (ServiceException se)
        {
            System.err.println(bundle.getString("FoundationServices.Error.txt") + " " + se.getMessage());
        }
        if (Workspace.isDebug())
        {
            System.out.println( DiscoveryService.defaultInstance() );
        }
    }


    /**
     * Terminate the Foundation Services when exiting the application.
     */
    private void terminateFoundationServices()
    {
        try
        {
            CorePlatformServices.terminateServices();
        }
        catch (ServiceException se)
        {
            System.err.println(se.getMessage());
        }
        if (Workspace.isDebug())
        {
            System.out.println( DiscoveryService.defaultInstance() );
        }
    }


    /**
      * Set up the factory for logical objects with the needed attributes and the
      * supported public types.
      */
    private void initializeLogicalObjectsFactory()
    {
        try
        {
            // Attributes that we want to query or set later.
            String[] saNeededAttributes = { "ChangeState", "LockedBy" };

            FactoryConfiguration config = new FactoryConfiguration();
            config.setFrame(Workspace.getWorkspace());
            config.setNeededAttributes(saNeededAttributes);

            // Unless the SupportAllTypes property is set, restrict the factory to the supported public types.
            if (System.getProperty("SupportAllTypes", "false").equalsIgnoreCase("false"))
            {
                m_lSupportedPublicTypes.addAll(getAdditionalTypes());
                config.setSupportedPublicTypes(m_lSupportedPublicTypes);
            }
            Factory.getInstance().initialize(config);
        }
        catch (Exception ex)
        {
            // Any failure here is logged and swallowed; startup continues with whatever state the
            // factory is in.
            Workspace.getDefaultLogger().error("Logical object factory initialization issue: ", ex);
        }
    }


    /**
     * Read additional public type names from the "AdditionalTypes.config" file
     * in the working directory, skipping empty lines and lines starting with '#'.
     * A missing file yields an empty list.
     */
    private List getAdditionalTypes()
    {
        List<String> lTypes = new ArrayList<String>();
        // The file is looked up in the current working directory, not the application data
        // directory.
        String sAdditionalTypesFile = System.getProperty("user.dir") + System.getProperty("file.separator") + "AdditionalTypes.config";
        try
        {
            InputStream strm = new FileInputStream(sAdditionalTypesFile);
            try
            {
                BufferedReader rdr = new BufferedReader(new InputStreamReader(strm));
                String sLine = rdr.readLine();
                while (sLine != null)
                {
                    // Lines are used exactly as read, without trimming. Only completely empty
                    // lines and lines whose first character is '#' are skipped.
                    if (sLine.length() > 0 && !sLine.startsWith("#"))
                        lTypes.add(sLine);
                    sLine = rdr.readLine();
                }
            }
            catch (IOException exc)
            {
                Workspace.getDefaultLogger().error(exc);
            }
            finally
            {
                try
                {
                    // Closing the underlying stream in finally releases the file whether reading
                    // succeeded or an IOException was logged.
                    strm.close();
                }
                catch (IOException exc)
                {
                    Workspace.getDefaultLogger().error(exc);
                }
            }
        }
        catch (FileNotFoundException exc)
        { // no file.
        }
        return lTypes;
    }


    /**
     * Initialize the plugin system so plugins can be loaded by the program.
     * @return an error message if the plugin directory is invalid, else null.
     */
    private String initializePlugins()
    {
        try
        {
            ArrayList lPluginDirs = new ArrayList();
            String pluginsDir = m_workspace.getPluginsDir();
            // A plugins directory set on the workspace wins. Otherwise "plugins" under the working
            // directory is used.
            if (pluginsDir != null)
                lPluginDirs.add(pluginsDir);
            else
                lPluginDirs.add(System.getProperty("user.dir") + System.getProperty("file.separator") + "plugins"); // the default case.

            // A system property may name one more plugin directory.
            String sAdditionalPluginDir = System.getProperty("AddPluginDir");
            // The AddPluginDir system property adds a directory; it never replaces the one chosen
            // above.
            if (sAdditionalPluginDir != null)
                lPluginDirs.add(sAdditionalPluginDir);

            PluginLoader plLoader = new PluginLoader(lPluginDirs);
            plLoader.initializePlugins();
            m_workspace.setPluginLoader(plLoader);

            ObjectFactory.initializePlugins(plLoader);
        }
        catch (InvalidPluginDirectoryException e)
        {
            String strPluginError = bundle.getString("TheAppWA.Warning.NoPluginDirectory.txt");
            System.err.println(strPluginError);
            // The workspace always ends up with a plugin loader, even when the directories are
            // invalid, so later getPluginLoader() calls have one to use.
            PluginLoader plLoader = new PluginLoader(); // Use an empty loader so the workspace always has one.
            m_workspace.setPluginLoader(plLoader);

            return strPluginError;
        }
        return null;
    }


    /**
     * This is our main entry point where this application begins executing.
     * @param saArgs  The command-line arguments, if any.
     */
    public static void main(String[] saArgs)
    {
        try
        {
            // If the system look and feel cannot be set, the exception is ignored and Swing keeps
            // its default look and feel.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (ClassNotFoundException exc) {}
        catch (IllegalAccessException exc) {}
        catch (InstantiationException exc) {}
        catch (UnsupportedLookAndFeelException exc) {}

        Workspace.setAppPathName("SASDataIntegrationStudio");
        Workspace.setAppVersions(new String[] { "4.3", "4.2" });

        String sFileSeparator = System.getProperty("file.separator");
        // The application data directory must exist before log file paths inside it are set.
        Workspace.createAppDataDirectory();

        Workspace.setDefaultLogFileName(Workspace.getAppDataFilePath("DataIntegrationStudio_ServerXML.log"));
        Workspace.setDefaultErrorLogFileName(Workspace.getAppDataFilePath("DataIntegrationStudio_Log.txt"));

        // Add our application specific logging contexts to the default/required contexts
        List supportedContexts = getApplicationLoggingContexts();
        // Logging contexts are registered before command-line arguments are processed and before
        // the frame is built.
        Workspace.addLoggingContexts(supportedContexts);

        Workspace.processCommandLineArguments(saArgs);

        // The constructor only queues the startup work on the event dispatch thread; main returns
        // right after.
        TheAppWA ta = new TheAppWA();
    }


    private static List getApplicationLoggingContexts()
    {
        List supportedContexts = new ArrayList();
        supportedContexts.add("com.ralnoro.etl.models");
        supportedContexts.add("com.ralnoro.etl.migration");
        supportedContexts.add("com.ralnoro.publicobjects.etl");
        return supportedContexts;
    }


    /**
     * Load the application defaults file (wadef.txt) and register it with the
     * workspace. It is taken from the application data directory if found there,
     * else from the user's home directory, else a new one is created. In every
     * case it will be written to the application data directory.
     */
    private WorkspaceFile initializeAppDefaultsFile()
    {
        WorkspaceFile appFile =  null;

        // Whichever source is read, the defaults are always saved to this path in the application
        // data directory.
        String sNameOfWADEFToUse = Workspace.getAppDataFilePath("wadef.txt");
        String sFoundAppFile = Workspace.findAppDataFile("wadef.txt");
        if (sFoundAppFile != null)
        {
            appFile = new WorkspaceFile(sFoundAppFile); // read what we find into memory from the file.
            // The contents come from the found file, but saving now writes to the application data
            // path.
            appFile.setFileName(sNameOfWADEFToUse); // rotate the file name so it will end up in the right place.
        }
        // Otherwise look for one in the user's home directory.
        if (appFile == null)
        {
            // This home-directory lookup is the only place AppDefaultsFileName is used.
            String userDefaultsFileName = System.getProperty("user.home") + System.getProperty("file.separator") + AppDefaultsFileName;
            File userDefaultsFile = new File(userDefaultsFileName);
            if (userDefaultsFile.exists())
            {
                appFile = new WorkspaceFile(userDefaultsFileName); // read what we find into memory from the file.
                appFile.setFileName(sNameOfWADEFToUse); // rotate the file name so it will end up in the right place.
                // A defaults file taken from the home directory starts with an empty LastWorkspace
                // entry.
                appFile.setPropertyString("LastWorkspace", "");
            }
        }
        // A default as a last resort.
        if (appFile == null)
        {
            // No file exists yet, so this starts a new defaults file at the application data path.
            appFile = new WorkspaceFile(sNameOfWADEFToUse);
            appFile.setFileName(sNameOfWADEFToUse);
        }

        m_workspace.setAppDefaultsFile(appFile);
        return appFile;
    }


    private class WorkspaceWindowAdapter extends WindowAdapter
    {
        @Override
        public void windowClosing(WindowEvent e)
        {
            // Does nothing while the main frame is still visible. The layout is saved and services
            // terminated only once it is hidden.
            if (Workspace.getWorkspace().isVisible())
                return;

            AppFrameworkManager.getInstance().saveLayout();

            // Shutdown the Foundation Services we created earlier:
            TheAppWA.this.terminateFoundationServices();
        }
    }


    /**
     * Updates the Factory connection and clears cached state when the metadata
     * profile changes.
     */
    private class MetadataProfileChangeListener implements PropertyChangeListener
    {
        public void propertyChange(PropertyChangeEvent ev)
        {
            // The workspace factory connection is refreshed only when Foundation Services are not
            // in use.
            if (!m_workspace.isFoundationServicesConnection())
                m_workspace.updateFactoryConnection();
            try
            {
                Factory.getInstance().setConnection(m_workspace.getSessionContext(), Workspace.getMdFactory());

                // Give the icon factory the authentication server of the current user.
                WsAbstractIconFactory.getInstance().setServer(m_workspace.getUserContext().getAuthServer());
            }
            catch (LogicalTypeException ex)
            {
                // When the exception has a cause chain, the innermost cause's message is shown,
                // since it names the underlying failure.
                if (ex.getCause() == null)
                    MessageUtil.displayMessage(ex.getLocalizedMessage(), JOptionPane.ERROR_MESSAGE);
                else
                {
                    // Show the message of the innermost cause.
                    Throwable cause = ex.getCause();
                    while (cause.getCause() != null)
                        cause = cause.getCause();
                    MessageUtil.displayMessage(cause.getLocalizedMessage(), JOptionPane.ERROR_MESSAGE);
                }
            }
            catch (ServiceException ex)
            {
                MessageUtil.displayServiceExceptionMessage(ex);
            }
            catch (RemoteException ex)
            {
                MessageUtil.displayMessage(ex.getLocalizedMessage(), JOptionPane.ERROR_MESSAGE);
            }

            // Clear the cut/copy/paste list.
            CopyPasteUtil.clearCopyList();

            // Clear the object cache since we are changing servers.
            ObjectConverter converter_S1321219 = ObjectConverter.getInstance();
            converter_S1321219.clearObjectCache();
        }
    }


    /**
     * Changes the profile: saves the layout, shuts down the desktop, reconnects
     * with a new tree object and restores the layout.
     */
    private class ProfileAction implements ChangeProfileActionInterface
    {
        public void changeProfile()
        {
            try
            {
                // The layout is saved before the desktop is shut down. If shutdown is vetoed, the
                // profile change is dropped, but the layout has already been saved.
                AppFrameworkManager.getInstance().saveLayout();
                Workspace.getWorkspace().shutdownDesktop2();
            }
            catch (PropertyVetoException ex)
            {
                return;
            }

            // Make a fresh new TreeObject to do the connection with.
            Workspace.getWorkspace().setTreeObject(new WAdminTreeObject());
            // The fresh tree object must be set before the connection starts, since the connection
            // is made through it.
            Workspace.getWorkspace().startConnection(Workspace.getWorkspace(), false, true);

            // Set up the desktop layout after the connection.
            AppFrameworkManager.getInstance().restoreLayout();
        }
    }
}

/*
 * Starts TheAppWA through its main in this process and checks where it reads and saves its
 * defaults, the public types it gives the logical Factory, and the plug-in folders it reads.
 * Before each test, the system properties are cloned and then pointed at temporary app-data, home
 * and working folders. After each test, the main window is closed if it is still visible and the
 * saved properties are put back. start and exit wait on the event thread, so each check sees the
 * finished start-up or shutdown.
 */
package com.ralnoro.wadmin.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.ralnoro.metadata.logical.Factory;
import com.ralnoro.workspace.Workspace;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * TheAppWA started by its main, in this process, on temporary app-data, home and working folders:
 * where it reads its defaults file, the public types it gives the logical object factory, the
 * plug-in folders it reads, change profile and exit. It opens its main window, so it needs a display
 * (e.g. xvfb-run).
 */
@Timeout(120)
class TheAppWATest
{
    @TempDir
    Path tmp;

    /**
     * Snapshot taken before each test; restoring it stops properties set by one test, such as
     * SupportAllTypes or AddPluginDir, from reaching the next.
     */
    private Properties savedProperties;
    private Path homeFile;
    private Path cwd;

    @BeforeAll
    static void needsDisplay()
    {
        assumeFalse(GraphicsEnvironment.isHeadless(), "TheAppWA opens its main window: needs a display");
    }

    @BeforeEach
    void folders() throws IOException
    {
        // A clone is needed because setProperty changes the live Properties object.
        savedProperties = (Properties)System.getProperties().clone();
        Path appData = tmp.resolve("appdata");
        homeFile = tmp.resolve("home/wadef.txt");
        cwd = tmp.resolve("cwd");
        Files.createDirectories(cwd.resolve("plugins"));
        Files.createDirectories(homeFile.getParent());
        // The app-data folder is not created here; the defaults file appears in it only after an
        // exit.
        System.setProperty("workspace.appdata.dir", appData.toString());
        System.setProperty("user.home", homeFile.getParent().toString());
        System.setProperty("user.dir", cwd.toString());
        System.setProperty("workspace.user", "demo");
        System.setProperty("workspace.password", "Demo123");
    }

    @AfterEach
    void closeAndRestore() throws Exception
    {
        // Some tests exit themselves, so the window is closed only if it is still visible.
        Workspace ws = Workspace.getWorkspace();
        if (ws != null && ws.isVisible())
            exit(ws);
        System.setProperties(savedProperties);
    }

    /**
     * The defaults are read from the current version's app-data folder, else the older version's,
     * else the home folder, else they start new; exit saves them in the current version's folder.
     */
    @Test
    void readsDefaultsFromTheFirstFolderThatHoldsThem() throws Exception
    {
        Workspace ws = start();
        // No defaults file exists anywhere yet, so there is no source file and the tooltip delays
        // keep 750 and 30000.
        assertNull(ws.getAppDefaultsFile().getSourceFileName());
        assertEquals(750, ToolTipManager.sharedInstance().getInitialDelay());
        assertEquals(30000, ToolTipManager.sharedInstance().getDismissDelay());
        exit(ws);
        Path appDataFile = appDataFile();
        assertTrue(Files.isRegularFile(appDataFile));
        Path olderAppDataFile = appDataFile.getParent().resolveSibling("4.2").resolve("wadef.txt");

        Files.delete(appDataFile);
        // Only the home file holds defaults now; its LastWorkspace is saved as "" in the app-data
        // file, and the home file itself is left unchanged.
        write(homeFile, "Workspace.TooltipDelay", "3333", "LastWorkspace", "/somewhere/else");
        ws = start();
        assertEquals(homeFile.toString(), ws.getAppDefaultsFile().getSourceFileName());
        assertEquals(3333, ToolTipManager.sharedInstance().getInitialDelay());
        exit(ws);
        Properties saved = read(appDataFile);
        assertEquals("3333", saved.getProperty("Workspace.TooltipDelay"));
        assertEquals("", saved.getProperty("LastWorkspace"));
        assertEquals("/somewhere/else", read(homeFile).getProperty("LastWorkspace"), "the home file is left as it was");

        Files.delete(appDataFile);
        write(olderAppDataFile, "Workspace.TooltipDelay", "2222");
        ws = start();
        assertEquals(olderAppDataFile.toString(), ws.getAppDefaultsFile().getSourceFileName());
        // Read from the older folder but saved to the current one.
        assertEquals(appDataFile.toString(), ws.getAppDefaultsFile().getFileName());
        assertEquals(2222, ToolTipManager.sharedInstance().getInitialDelay());
        exit(ws);
        assertEquals("2222", read(appDataFile).getProperty("Workspace.TooltipDelay"));

        // The home and older files still exist at this point, so the current app-data file is
        // chosen ahead of both.
        write(appDataFile, "Workspace.TooltipDelay", "1111");
        ws = start();
        assertEquals(appDataFile.toString(), ws.getAppDefaultsFile().getSourceFileName());
        assertEquals(1111, ToolTipManager.sharedInstance().getInitialDelay());
        exit(ws);
        saved = read(appDataFile);
        assertEquals("1111", saved.getProperty("Workspace.TooltipDelay"));
        assertEquals("4.3", saved.getProperty("TheAppWA.AppDefaults.Version"));
        assertNotNull(saved.getProperty("Layout.MainFrame"), "exit saves the layout");
    }

    @Test
    void secondRunShowsChangedDefaults() throws Exception
    {
        exit(start());
        Path appDataFile = appDataFile();
        Properties saved = read(appDataFile);
        // Bounds are stored as "x,y,width,height".
        saved.setProperty("Layout.MainFrame", "20,30,640,480");
        saved.setProperty("Layout.Frame.Messages", "5,6,300,100");
        try (OutputStream out = Files.newOutputStream(appDataFile))
        {
            saved.store(out, null);
        }

        Workspace ws = start();
        // The main window's bounds are up to the window system; the inner frames' are not.
        JInternalFrame messages = ws.getDesktop().getAllFrames()[0];
        // The first internal frame is the messages frame, restored at the bounds written above.
        assertEquals(new Rectangle(5, 6, 300, 100), messages.getBounds());
    }

    /** The factory takes the public types and the additional ones; SupportAllTypes lifts the restriction. */
    @Test
    void restrictsFactoryToPublicTypesUnlessAllAreSupported() throws Exception
    {
        // Comment lines and blank lines are skipped; every other line adds one type.
        Files.write(cwd.resolve("AdditionalTypes.config"), "# more types\n\nReport\nJob.Custom\n".getBytes("UTF-8"));

        Workspace ws = start();
        Factory factory = Factory.getInstance();
        assertTrue(factory.isSupportedPublicType("Table"));
        assertTrue(factory.isSupportedPublicType("InformationMap.Relational"));
        assertTrue(factory.isSupportedPublicType("Report"));
        assertTrue(factory.isSupportedPublicType("Job.Custom"));
        assertFalse(factory.isSupportedPublicType("# more types"));
        assertFalse(factory.isSupportedPublicType("ReportTemplate"));
        exit(ws);

        // Set before the second start so the new Factory accepts types outside the public list.
        System.setProperty("SupportAllTypes", "true");
        start();
        assertTrue(Factory.getInstance().isSupportedPublicType("ReportTemplate"));
    }

    /** Plug-ins come from the plugins folder and AddPluginDir; without a plugins folder it starts all the same. */
    @Test
    void loadsPluginsFolderAndAddPluginDir() throws Exception
    {
        // With no plugins folder, start still gives a plug-in loader.
        Files.delete(cwd.resolve("plugins"));
        Workspace ws = start();
        assertNotNull(ws.getPluginLoader());
        exit(ws);

        // Each jar holds one entry named after it, so finding that resource through the loader
        // shows its folder was read.
        jar(cwd.resolve("plugins/first.jar"), "first-plugin.txt");
        jar(tmp.resolve("more/second.jar"), "second-plugin.txt");
        System.setProperty("AddPluginDir", tmp.resolve("more").toString());
        ws = start();
        ClassLoader plugins = ws.getPluginLoader().getClassLoader();
        assertNotNull(plugins.getResource("first-plugin.txt"));
        assertNotNull(plugins.getResource("second-plugin.txt"));
    }

    @Test
    void changeProfileSavesLayoutAndSignsInAgain() throws Exception
    {
        Workspace ws = start();
        Object session = ws.getSessionContext();
        assertNotNull(session);
        assertNull(ws.getAppDefaultsFile().getPropertyString("Layout.MainFrame", null));

        // Runs on the event thread; the layout is saved, where it was absent before, and a new
        // session replaces the old one.
        SwingUtilities.invokeAndWait(() -> ws.getProfileAction().changeProfile());

        assertNotNull(ws.getAppDefaultsFile().getPropertyString("Layout.MainFrame", null));
        assertNotNull(ws.getSessionContext());
        assertNotSame(session, ws.getSessionContext());
        assertTrue(ws.isVisible());
    }

    @Test
    void exitSavesDefaultsAndClosesTheWindow() throws Exception
    {
        Workspace ws = start();
        assertTrue(ws.isVisible());
        exit(ws);

        assertFalse(ws.isDisplayable());
        assertNotNull(read(appDataFile()).getProperty("Layout.MainFrame"));
    }

    /** The current version's defaults file, in the app-data folder the started program names. */
    private static Path appDataFile()
    {
        // Resolved by the started program, so this is valid only after start has run with the
        // properties set above.
        return Path.of(Workspace.getAppDataFilePath("wadef.txt"));
    }

    /** Runs main and waits for the start-up that it queues on the event thread. */
    private static Workspace start() throws Exception
    {
        Workspace before = Workspace.getWorkspace();
        // main queues the start-up on the event thread, and the empty invokeAndWait returns only
        // after that queued work has run.
        TheAppWA.main(new String[0]);
        SwingUtilities.invokeAndWait(() -> {});
        Workspace ws = Workspace.getWorkspace();
        // Each start must create a new Workspace, not reuse the previous one.
        assertNotSame(before, ws);
        assertTrue(ws.isVisible());
        return ws;
    }

    /** Closes the main window as its close box (and the Exit action) does. */
    private static void exit(Workspace ws) throws Exception
    {
        // The close event is dispatched on the event thread; the second empty call waits for
        // anything the close queued.
        SwingUtilities.invokeAndWait(() -> ws.dispatchEvent(new WindowEvent(ws, WindowEvent.WINDOW_CLOSING)));
        SwingUtilities.invokeAndWait(() -> {});
    }

    private static void write(Path file, String... keyValues) throws IOException
    {
        Properties props = new Properties();
        // Arguments come in key and value pairs; an odd count fails with an index error.
        for (int i = 0; i < keyValues.length; i += 2)
            props.setProperty(keyValues[i], keyValues[i + 1]);
        // Parent folders are created, which the older-version folder needs.
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file))
        {
            props.store(out, null);
        }
    }

    private static Properties read(Path file) throws IOException
    {
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(file))
        {
            props.load(in);
        }
        return props;
    }

    private static void jar(Path file, String entry) throws IOException
    {
        Files.createDirectories(file.getParent());
        // Writes a jar holding a single entry, named entry, whose content is that name in UTF-8.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(file)))
        {
            out.putNextEntry(new JarEntry(entry));
            out.write(entry.getBytes("UTF-8"));
            out.closeEntry();
        }
    }
}

/*
 * Exercises HostTypePanel against servers built in an in-memory metadata store from MdFactoryImpl,
 * and drives it as a user would. moveDataToView fills the widgets, then the test sets the first
 * combo box and text field found among the panel's direct children. validateData and
 * moveDataToStore then write the values back, and the server's properties are read by name.
 * Selections and expected texts come from the scheduler Resources bundle, while the stored values
 * are short codes. The refusal tests need a display: validateData runs on the test thread while a
 * helper thread finds its option-pane dialog, records the message and disposes the dialog.
 */
package com.ralnoro.workspace.mgmt.visuals.customizers.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.ralnoro.metadata.remote.AssociationList;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.Property;
import com.ralnoro.metadata.remote.ServerComponent;
import com.ralnoro.metadata.remote.impl.MdFactoryImpl;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * HostTypePanel on a server definition of the metadata stand-in: what it stores, what it shows, and
 * when it refuses the input. The widgets are set as a user would set them.
 */
@Timeout(60)
class HostTypePanelTest
{
    /**
     * The combo box holds the bundle's texts, not the stored codes, so the tests pick and compare
     * entries through this bundle.
     */
    private static final ResourceBundle TEXTS = ResourceBundle.getBundle("com.ralnoro.workspace.mgmt.visuals.customizers.scheduler.Resources");

    /**
     * JUnit creates a new instance for each test method, so each test builds its servers in a
     * fresh store.
     */
    private final MdFactoryImpl factory = MdFactoryImpl.getDefault();
    private final MdObjectStore store = factory.createObjectStore();

    /** A new server gets the host type as a property, and the JCL folder only when the host is MVS. */
    @Test
    void storesHostTypeAsNewProperties() throws Exception
    {
        ServerComponent server = newServer();
        HostTypePanel panel = new HostTypePanel(server);
        panel.moveDataToView();
        pick(panel, "BatchServer.Java.Property.HostType.mvs.xmlKey.txt");
        jclField(panel).setText("/u/batch/jcl");

        assertTrue(panel.validateData());
        panel.moveDataToStore();

        // Picking the MVS text stores the code "mvs", and the typed folder is stored as a second
        // property.
        assertEquals("mvs", value(server, HostTypePanel.PropHostType));
        assertEquals("/u/batch/jcl", value(server, HostTypePanel.PropJCLDir));
        String finish = panel.createFinishString();
        // Each finish entry sits between a tab and a newline, and the host type appears as its
        // display text rather than its code.
        assertTrue(finish.contains("\t" + TEXTS.getString("BatchServer.Java.Property.HostType.mvs.xmlKey.txt") + "\n"), finish);
        assertTrue(finish.contains("\t/u/batch/jcl\n"), finish);

        ServerComponent unix = newServer();
        HostTypePanel unixPanel = new HostTypePanel(unix);
        unixPanel.moveDataToView();
        pick(unixPanel, "BatchServer.Java.Property.HostType.UNIX.xmlKey.txt");
        jclField(unixPanel).setText("/u/batch/jcl");
        unixPanel.moveDataToStore();
        // The UNIX text maps to "unx", and the folder typed for it is not stored, so the server
        // ends with the host type alone.
        assertEquals("unx", value(unix, HostTypePanel.PropHostType));
        assertEquals(1, unix.getProperties().size(), "only an MVS host gets a JCL folder");
    }

    @Test
    void showsAndUpdatesExistingProperties() throws Exception
    {
        ServerComponent server = newServer();
        // The properties are added before the panel is built, so moveDataToView finds them and
        // shows the display text for "mvs".
        Property hostType = addProperty(server, HostTypePanel.PropHostType, "mvs");
        Property jclDir = addProperty(server, HostTypePanel.PropJCLDir, "/old/jcl");

        HostTypePanel panel = new HostTypePanel(server);
        panel.moveDataToView();
        assertEquals(TEXTS.getString("BatchServer.Java.Property.HostType.mvs.xmlKey.txt"), hostCombo(panel).getSelectedItem());
        assertEquals("/old/jcl", jclField(panel).getText());

        jclField(panel).setText("/new/jcl");
        panel.moveDataToStore();

        AssociationList properties = server.getProperties();
        assertEquals(2, properties.size(), "the existing properties are reused");
        // The unchanged count and the same object at index 0 show that moveDataToStore updates the
        // existing Property objects instead of adding new ones.
        assertSame(hostType, properties.get(0));
        assertEquals("mvs", hostType.getDefaultValue());
        assertEquals("/new/jcl", jclDir.getDefaultValue());

        HostTypePanel again = new HostTypePanel(server);
        again.moveDataToView();
        pick(again, "BatchServer.Java.Property.HostType.Windows.xmlKey.txt");
        again.moveDataToStore();
        // Switching to Windows rewrites the host-type code to "win" but leaves the JCL property
        // untouched.
        assertEquals("win", hostType.getDefaultValue());
        assertEquals("/new/jcl", jclDir.getDefaultValue(), "a hidden JCL folder is left as it is");
    }

    @Test
    void refusesWhenNoHostTypeIsPicked() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless(), "validateData shows its refusal in a message dialog: needs a display");
        HostTypePanel panel = new HostTypePanel(newServer());
        panel.moveDataToView();

        // The one-element array lets the closer thread hand the dialog's message back to the test.
        String[] message = new String[1];
        assertFalse(validateClosingMessage(panel, message));
        assertEquals(TEXTS.getString("HostTypePanel.NoHostSelection.txt"), message[0]);
    }

    @Test
    void refusesMvsHostWithoutJclFolder() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless(), "validateData shows its refusal in a message dialog: needs a display");
        HostTypePanel panel = new HostTypePanel(newServer());
        // The combo box is picked straight after construction, without moveDataToView, and the
        // text field is never set.
        pick(panel, "BatchServer.Java.Property.HostType.mvs.xmlKey.txt");

        String[] message = new String[1];
        assertFalse(validateClosingMessage(panel, message));
        assertEquals(TEXTS.getString("HostTypePanel.NoJCLDir.txt"), message[0]);
    }

    private ServerComponent newServer() throws Exception
    {
        return (ServerComponent)factory.createComplexMetadataObject(store, "Test Batch Server", "ServerComponent", "A5000001");
    }

    private Property addProperty(ServerComponent server, String name, String value) throws Exception
    {
        // The property is created in the same store with the server's repository ID and then
        // appended to the server's property list, which is where value() and the panel look.
        Property property = (Property)factory.createComplexMetadataObject(store, null, name, "Property", server.getRepositoryID(), null);
        property.setPropertyName(name);
        property.setDefaultValue(value);
        server.getProperties().add(property);
        return property;
    }

    private static String value(ServerComponent server, String name) throws Exception
    {
        for (Object o : server.getProperties())
        {
            Property property = (Property)o;
            // The first property with a matching name wins. With no match the helper returns null,
            // so an assertEquals on a missing property fails showing null.
            if (property.getPropertyName().equals(name))
                return property.getDefaultValue();
        }
        return null;
    }

    /** Picks the list entry whose text is the bundle's text of the key. */
    private static void pick(HostTypePanel panel, String key)
    {
        hostCombo(panel).setSelectedItem(TEXTS.getString(key));
    }

    private static JComboBox hostCombo(HostTypePanel panel)
    {
        return (JComboBox)find(panel, JComboBox.class);
    }

    private static JTextField jclField(HostTypePanel panel)
    {
        return (JTextField)find(panel, JTextField.class);
    }

    /**
     * Only the panel's direct children are searched, and the first match is returned. Nesting the
     * widgets in a sub-panel, or adding an earlier field of the same type, would make these tests
     * fail or drive the wrong widget.
     */
    private static Component find(HostTypePanel panel, Class<?> type)
    {
        for (Component c : panel.getComponents())
        {
            if (type.isInstance(c))
                return c;
        }
        throw new AssertionError("no " + type.getSimpleName() + " in the panel");
    }

    /**
     * Runs validateData; the message dialog it shows is read and closed as a user would close it.
     * @return validateData's answer.
     */
    private static boolean validateClosingMessage(HostTypePanel panel, String[] message) throws InterruptedException
    {
        // Started before validateData, this thread polls every 50 ms for up to 20 seconds for a
        // showing JDialog whose first content component is a JOptionPane. If the dialog holds
        // validateData until it closes, this thread is what lets the call return.
        Thread closer = new Thread(() ->
        {
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end)
            {
                for (Window w : Window.getWindows())
                {
                    if (w instanceof JDialog && w.isShowing() && ((JDialog)w).getContentPane().getComponent(0) instanceof JOptionPane)
                    {
                        message[0] = String.valueOf(((JOptionPane)((JDialog)w).getContentPane().getComponent(0)).getMessage());
                        // Disposal is queued on the event dispatch thread, where Swing expects
                        // windows to be changed.
                        SwingUtilities.invokeLater(w::dispose);
                        return;
                    }
                }
                try
                {
                    Thread.sleep(50);
                }
                catch (InterruptedException e)
                {
                    // An interrupt ends the polling with message[0] still null.
                    return;
                }
            }
        });
        closer.start();
        boolean valid = panel.validateData();
        // Joining makes message[0] visible to the caller once the thread ends. With no dialog the
        // wait lasts the full 20 seconds, inside the class's 60-second timeout.
        closer.join();
        return valid;
    }
}

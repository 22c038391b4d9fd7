package com.ralnoro.workspace.mgmt.example;

import com.ralnoro.metadata.remote.AssociationList;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.Property;
import com.ralnoro.metadata.remote.ServerComponent;
import com.ralnoro.metadata.remote.impl.MdFactoryImpl;
import com.ralnoro.workspace.MessageUtil;
import com.ralnoro.workspace.WAStandardDialog;
import com.ralnoro.workspace.mgmt.visuals.customizers.scheduler.HostTypePanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Does the management console's part for the batch server's host type tab: takes the server
 * definition "Java Batch Server" from the metadata stand-in, shows a HostTypePanel for it in a
 * properties dialog (moveDataToView, then on OK validateData and moveDataToStore), writes the server
 * and prints the tab's finish string and the server's properties.
 *<p>
 * usage: HostTypePanelExample [hostType [jclDir]]<br>
 * hostType is an entry of the panel's list (Windows, UNIX, VMS, MVS). With it, the example enters
 * the values in the panel's widgets and presses OK itself; without it, the dialog waits for the user.
 */
public class HostTypePanelExample
{
    private static final String JAVA_BATCH_SERVER_ID = "A5000001.AS000005";

    public static void main(String[] args) throws Exception
    {
        MdFactoryImpl factory = MdFactoryImpl.getDefault();
        MdObjectStore store = factory.createObjectStore();
        final ServerComponent server = (ServerComponent)factory.createComplexMetadataObject(store, null, "ServerComponent", JAVA_BATCH_SERVER_ID);
        final String hostType = args.length > 0 ? args[0] : null;
        final String jclDir = args.length > 1 ? args[1] : "";
        final String[] finish = new String[1];

        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                finish[0] = showProperties(server, hostType, jclDir);
            }
        });

        if (finish[0] == null)
        {
            System.out.println("Cancelled: nothing stored.");
            return;
        }
        server.updateMetadataAll();
        System.out.println("Finish string:");
        System.out.print(finish[0]);
        System.out.println("Properties of " + server.getName() + " (" + server.getId() + "):");
        AssociationList properties = server.getProperties();
        for (int i = 0; i < properties.size(); i++)
        {
            Property property = (Property)properties.get(i);
            System.out.println("  " + property.getPropertyName() + " = " + property.getDefaultValue());
        }
    }

    /**
     * Shows the server's properties dialog with the host type tab.
     * @return the tab's finish string when OK stored the data, null when the dialog was cancelled.
     */
    private static String showProperties(ServerComponent server, final String hostType, final String jclDir)
    {
        final HostTypePanel panel = new HostTypePanel(server);
        final boolean[] stored = new boolean[1];
        final WAStandardDialog dialog = new WAStandardDialog((Frame)null, "Java Batch Server Properties", true)
        {
            private static final long serialVersionUID = 1L;

            public boolean doDataExchange(boolean bSaveToModel)
            {
                try
                {
                    boolean ok = panel.doDataExchange(bSaveToModel);
                    stored[0] = ok && bSaveToModel;
                    return ok;
                }
                catch (MdException e)
                {
                    MessageUtil.displayMetadataExceptionMessage(e, "HostTypePanel");
                }
                catch (RemoteException e)
                {
                    MessageUtil.displayMessage(e.getLocalizedMessage(), JOptionPane.ERROR_MESSAGE);
                }
                return false;
            }
        };
        dialog.setMainPanel(panel);
        // the panel shows its JCL row only for MVS: the dialog is packed with room for that row
        List<Component> hidden = new ArrayList<Component>();
        for (Component c : panel.getComponents())
        {
            if (!c.isVisible())
            {
                hidden.add(c);
                c.setVisible(true);
            }
        }
        panel.setPreferredSize(panel.getPreferredSize());
        for (Component c : hidden)
            c.setVisible(false);
        if (!dialog.doDataExchange(false))
            return null;
        if (hostType != null)
        {
            dialog.addWindowListener(new WindowAdapter()
            {
                public void windowOpened(WindowEvent e)
                {
                    enter(panel, hostType, jclDir);
                    dialog.getRootPane().getDefaultButton().doClick();
                }
            });
        }
        dialog.setVisible(true);
        if (!stored[0])
            return null;
        String finish = panel.createFinishString();
        panel.saveSettingsAndCleanUp();
        return finish;
    }

    /** Enters the values as a user would: picks the list entry of the host type, types the JCL folder. */
    private static void enter(Container container, String hostType, String jclDir)
    {
        for (Component c : container.getComponents())
        {
            if (c instanceof JComboBox)
            {
                JComboBox combo = (JComboBox)c;
                for (int i = 0; i < combo.getItemCount(); i++)
                {
                    if (String.valueOf(combo.getItemAt(i)).equalsIgnoreCase(hostType))
                        combo.setSelectedIndex(i);
                }
            }
            else if (c instanceof JTextField)
                ((JTextField)c).setText(jclDir);
        }
    }
}

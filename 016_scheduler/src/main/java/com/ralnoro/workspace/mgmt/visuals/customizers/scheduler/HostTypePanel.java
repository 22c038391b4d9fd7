/*
 * A wizard tab for choosing the operating system type of a batch server's host and, for the mvs
 * choice only, a JCL directory; both are kept as named Property objects on the given
 * ServerComponent. moveDataToView loads those properties into the combo box and text field.
 * validateData checks the user's choice, and moveDataToStore maps the combo position to a short
 * code and writes it back, creating any property it cannot find. The combo's listener shows the
 * JCL row only for mvs, and that visibility decides what createFinishString reports and whether
 * JCLDir is stored at all. saveSettingsAndCleanUp nulls most fields, so it must come after every
 * other call.
 */
package com.ralnoro.workspace.mgmt.visuals.customizers.scheduler;

import com.ralnoro.metadata.remote.AssociationList;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.Property;
import com.ralnoro.metadata.remote.ServerComponent;
import com.ralnoro.swing.visuals.util.Util;
import com.ralnoro.workspace.WAdminResource;
import com.ralnoro.workspace.Workspace;
import com.ralnoro.workspace.WsDescriptionWizardTab;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.sql.Types;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class HostTypePanel extends WsDescriptionWizardTab
{
    private static final long serialVersionUID = 1L;
    /**
     * One bundle shared by all instances; it supplies every label, combo entry and error message
     * shown here.
     */
    private static final WAdminResource m_bundle = WAdminResource.getBundle(HostTypePanel.class);
    /**
     * Server whose property list is both read by moveDataToView and updated by moveDataToStore.
     */
    private ServerComponent    m_javabatchserver = null;
    private JComboBox          m_hostcombo         = null;
    /**
     * Holds either the code last written by moveDataToStore ("win", "unx", "vms", "mvs" or "") or
     * whatever value moveDataToView read from the HostType property.
     */
    private String             m_hosttype          = null;
    private JLabel             m_jclLabel          = new JLabel(m_bundle.getString("BatchServer.Java.Property.JCLDir.xmlKey.txt"));
    private JTextField         m_jcl               = new JTextField();
    /**
     * moveDataToStore sets this to the field text only for mvs and to null for every other choice.
     */
    private String             m_jcldir            = null;

    /**
     * Each *_INDEX is a position in the item array built by initialize, and the *_STR beside it is
     * the code stored for that position; MAX_INDEX is the array length and NONE_INDEX is the
     * "select one" prompt, which has no code.
     */
    private static final int    NONE_INDEX      = 0;
    private static final int    WIN_INDEX       = 1;
    private static final String WIN_STR         = "win";
    private static final int    UNX_INDEX       = 2;
    private static final String UNX_STR         = "unx";
    private static final int    VMS_INDEX       = 3;
    private static final String VMS_STR         = "vms";
    private static final int    MVS_INDEX       = 4;
    private static final String MVS_STR         = "mvs";
    private static final int    MAX_INDEX       = 5;

    /**
     * Both names are matched with equalsIgnoreCase against existing properties, so a property
     * spelled "hosttype" is reused rather than duplicated.
     */
    public final static String PropHostType = "HostType";
    public final static String PropJCLDir   = "JCLDir";

    /**
     * initialize must run first because layoutWidgets adds the combo box that initialize creates.
     */
    public HostTypePanel (ServerComponent javabatchserver)
    {
        m_javabatchserver = javabatchserver;
        initialize();
        layoutWidgets();
    }

    /**
     * Saves nothing itself; after this, any method that reads the combo, the text field or the
     * server would fail on null.
     */
    public void saveSettingsAndCleanUp()
    {
        m_javabatchserver = null;
        m_hostcombo = null;
        m_hosttype = null;
        m_jcl = null;
        m_jcldir = null;
    }

    protected void initialize()
    {
        // Entries are stored by their index constants, so the display order always matches the
        // positions that moveDataToStore and moveDataToView switch on.
        Object[] types = new Object[MAX_INDEX];
        types[NONE_INDEX] = m_bundle.getString("BatchServer.Java.Property.HostType.SelectOne.xmlKey.txt");
        types[WIN_INDEX] = m_bundle.getString("BatchServer.Java.Property.HostType.Windows.xmlKey.txt");
        types[UNX_INDEX] = m_bundle.getString("BatchServer.Java.Property.HostType.UNIX.xmlKey.txt");
        types[VMS_INDEX] = m_bundle.getString("BatchServer.Java.Property.HostType.VMS.xmlKey.txt");
        types[MVS_INDEX] = m_bundle.getString("BatchServer.Java.Property.HostType.mvs.xmlKey.txt");
        m_hostcombo = new JComboBox(types);
        // Keeps the JCL label and field visible only while the mvs entry is selected; the other
        // methods rely on that visibility instead of re-checking the index.
        m_hostcombo.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        if(m_hostcombo.getSelectedIndex() == MVS_INDEX)
                        {
                            m_jclLabel.setVisible(true);
                            m_jcl.setVisible(true);
                        }
                        else
                        {
                            m_jclLabel.setVisible(false);
                            m_jcl.setVisible(false);
                        }
                    }
                });

        m_jclLabel.setLabelFor(m_jcl);

        // Setting the selection fires the listener, which hides the JCL row, so a new panel starts
        // with only the host type row shown.
        m_hostcombo.setSelectedIndex(0);
    }

    protected void layoutWidgets()
    {
        JLabel hosttypeLabel = new JLabel(m_bundle.getString("BatchServer.Java.Property.HostType.xmlKey.txt"));
        hosttypeLabel.setLabelFor(m_hostcombo);

        // Column 0 holds labels and column 1 holds the inputs, whose gridwidth of 0 (REMAINDER)
        // makes them span the rest of their row. The second row gets a 12-pixel top gap, and the
        // inputs get a 12-pixel gap from their labels. The empty eater panel in row 2 fills BOTH
        // ways and shares the spare space.
        GridBagLayout gridBagLayout = new GridBagLayout();
        // Top row
            GridBagConstraints gbc_hostlabel             = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0,0,0,0),   0, 0);
            GridBagConstraints gbc_hostcombo             = new GridBagConstraints(1, 0, 0, 1, 1, 1, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(0,12,0,0),  0, 0);
        // 2nd row
            GridBagConstraints gbc_jcllabel  = new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(12,0,0,0),  0, 0);
            GridBagConstraints gbc_jcldir    = new GridBagConstraints(1, 1, 0, 1, 1, 1, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(12,12,0,0), 0, 0);
        // The eater
            GridBagConstraints gbc_eater = new GridBagConstraints(0, 2, 10, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0,0,0,0),    0, 0);

        JPanel eater = new JPanel();

        setLayout(gridBagLayout);
        gridBagLayout.setConstraints(hosttypeLabel, gbc_hostlabel);
        gridBagLayout.setConstraints(m_hostcombo,    gbc_hostcombo);
        gridBagLayout.setConstraints(m_jclLabel, gbc_jcllabel);
        gridBagLayout.setConstraints(m_jcl,    gbc_jcldir);
        gridBagLayout.setConstraints(eater, gbc_eater);

        add(hosttypeLabel);
        add(m_hostcombo);
        add(m_jclLabel);
        add(m_jcl);
        add(eater);
    }

    /**
     * Builds one "label" line followed by a tab-indented value line. For example, with mvs
     * selected and "/jcl" typed, the result has four lines, the last two being the JCL directory
     * label and "\t/jcl".
     */
    public String createFinishString()
    {
        String strFinish = new StringBuffer().append(
                Util.getDisplayLabel(m_bundle.getString("BatchServer.Java.Property.HostType.xmlKey.txt"))).append("\n\t")
        .append((String)m_hostcombo.getSelectedItem()).append("\n").toString();

        // The field is visible only while mvs is selected, so other host types report no directory
        // even if text was typed earlier.
        if(m_jcl.isVisible())
        {
            strFinish = new StringBuffer().append(strFinish).append(
                    Util.getDisplayLabel(m_bundle.getString("BatchServer.Java.Property.JCLDir.xmlKey.txt"))).append("\n\t")
            .append(m_jcl.getText()).append("\n").toString();
        }

        return strFinish;
    }

    public Component getDefaultFocusComponent()
    {
        return m_hostcombo;
    }

    public void moveDataToStore()
    throws MdException, RemoteException
    {
        // Need to get the values set up prior to looking for the Properties
        switch(m_hostcombo.getSelectedIndex())
        {
            // The codes must match those compared in moveDataToView, or a saved type would reload
            // as the "select one" prompt.
            case WIN_INDEX:
                m_hosttype = WIN_STR;
                m_jcldir = null;
                break;
            case UNX_INDEX:
                m_hosttype = UNX_STR;
                m_jcldir = null;
                break;
            case VMS_INDEX:
                m_hosttype = VMS_STR;
                m_jcldir = null;
                break;
            case MVS_INDEX:
                m_hosttype = MVS_STR;
                m_jcldir = m_jcl.getText();
                break;
            // Reached for NONE_INDEX and for no selection (-1); an empty code is stored in that
            // case.
            default:
                m_hosttype = "";
                m_jcldir = null;
                break;
        }

        // If this is not a new object we need to reuse the property information
        // and then if not, we then create a new property.  Furthermore, since
        // only the MVS version needs the JCL Directory, we cannot assume that
        // ordering happens but rather just go through the entire list looking
        // for both properties before creating a new property.
        boolean setHostType = false;
        // Starting at true for non-mvs types means JCLDir is neither searched for nor created, so
        // an existing JCLDir property keeps its earlier value.
        boolean setJCLDir   = !m_jcl.isVisible();  // JCL Dir already set if not visible, hence "true"
        AssociationList properties = m_javabatchserver.getProperties();
        int propsize = properties.size();
        Property property;

        // The loop does not stop at the first match, because the two properties may come in either
        // order; if the name occurs twice, every match gets the new value.
        for(int j = 0; j < propsize; j++)
        {
            property = (Property)properties.get(j);
            if(property.getPropertyName().equalsIgnoreCase(PropHostType))
            {
                property.setDefaultValue(m_hosttype);
                setHostType = true;
            }

            if(setJCLDir == false && property.getPropertyName().equalsIgnoreCase(PropJCLDir))
            {
                property.setDefaultValue(m_jcldir);
                setJCLDir = true;
            }
        }

        // Now we know whether these properties need to be created or not
        if(!setHostType || !setJCLDir)
        {
            // We dont need the twice calls to these three functions.  So set up once.
            MdFactory factory = Workspace.getMdFactory();
            MdObjectStore store = (MdObjectStore)m_javabatchserver.getObjectStore();
            String repos = m_javabatchserver.getRepositoryID();

            // If we havent set and created this property yet, then do so
            if(!setHostType)
            {
                // New properties are made in the server's own object store and repository, named,
                // given the value and a VARCHAR SQL type, then appended to the server's list.
                property = (Property)factory.createComplexMetadataObject(store, null, PropHostType, "Property", repos, null);
                property.setPropertyName(PropHostType);
                property.setDefaultValue(m_hosttype);
                property.setSQLType(Types.VARCHAR);
                properties.add(property);
            }

            if(!setJCLDir)
            {
                property = (Property)factory.createComplexMetadataObject(store, null, PropJCLDir, "Property", repos, null);
                property.setPropertyName(PropJCLDir);
                property.setDefaultValue(m_jcldir);
                property.setSQLType(Types.VARCHAR);
                properties.add(property);
            }
        }
    }

    /**
     * The whole list is scanned, so the last matching property wins if a name repeats.
     */
    public void moveDataToView() throws MdException, RemoteException
    {
        AssociationList properties = m_javabatchserver.getProperties();
        int propsize = properties.size();
        Property property;

        for(int j = 0; j < propsize; j++)
        {
            property = (Property)properties.get(j);
            if(property.getPropertyName().equalsIgnoreCase(PropHostType))
            {
                m_hosttype = property.getDefaultValue();

                // The comparison is exact and case-sensitive, so "WIN" or an empty value falls to
                // the prompt entry. Each setSelectedIndex fires the listener, so reading "mvs"
                // makes the JCL row visible.
                if(m_hosttype.compareTo(WIN_STR) == 0)
                    m_hostcombo.setSelectedIndex(WIN_INDEX);
                else if(m_hosttype.compareTo(UNX_STR) == 0)
                    m_hostcombo.setSelectedIndex(UNX_INDEX);
                else if(m_hosttype.compareTo(VMS_STR) == 0)
                    m_hostcombo.setSelectedIndex(VMS_INDEX);
                else if(m_hosttype.compareTo(MVS_STR) == 0)
                    m_hostcombo.setSelectedIndex(MVS_INDEX);
                else
                    m_hostcombo.setSelectedIndex(NONE_INDEX);
            }

            // The text is loaded whatever the host type is; it stays hidden unless mvs is
            // selected.
            if(property.getPropertyName().equalsIgnoreCase(PropJCLDir))
            {
                m_jcldir = property.getDefaultValue();
                m_jcl.setText(m_jcldir);
            }

            // Dont break since what if the PropJCLDir comes in first, and then
            // we recognize we are setting a type of MVS later?  Its recoverable
            // at this point, but just go through the entire list
        }
    }

    public boolean validateData()
    {
        boolean rc = true;

        // Only the first failed check shows a dialog. An mvs choice with an empty directory fails,
        // but whitespace alone passes, since only the length is tested.
        if(m_hostcombo.getSelectedIndex() == NONE_INDEX)
        {
            JOptionPane.showMessageDialog(getTopLevelAncestor(), m_bundle.getString("HostTypePanel.NoHostSelection.txt"), m_bundle.getString("Title.Error.txt"), JOptionPane.ERROR_MESSAGE);
            rc = false;
        }
        else if(m_hostcombo.getSelectedIndex() == MVS_INDEX && m_jcl.getText().length() <= 0)
        {
            JOptionPane.showMessageDialog(getTopLevelAncestor(), m_bundle.getString("HostTypePanel.NoJCLDir.txt"), m_bundle.getString("Title.Error.txt"), JOptionPane.ERROR_MESSAGE);
            rc = false;
        }

        return rc;
    }
}

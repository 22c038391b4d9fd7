/*
 * Lets a wizard page show and choose a metadata folder: a read-only location field shows the
 * folder's display path, and a button opens a folder prompt. m_selectedTree and m_txtLocation are
 * the shared state. initializeFolderLocation, the button action and validateData all read or write
 * that state, and getPathFromTree turns a tree into the text shown. initializeFolderLocation must
 * run only after the panel sits inside a WAWizardDialog, because it reads the wizard data through
 * its top-level ancestor.
 */
package com.ralnoro.sap.shared;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.metadata.remote.Tree;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.information.metadata.IdFilter;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.workspace.MessageUtil;
import com.ralnoro.workspace.WAPanel;
import com.ralnoro.workspace.WATextField;
import com.ralnoro.workspace.WAWizardDialog;
import com.ralnoro.workspace.WAdminResource;
import com.ralnoro.workspace.Workspace;
import com.ralnoro.workspace.WsAbstractAction;
import com.ralnoro.workspace.WsUIUtilities;
import com.ralnoro.workspace.metadata.WsMetadataUtil;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class FolderPanel extends WAPanel {
    
	private static final long serialVersionUID = 1L;
	protected WAdminResource bundle = new WAdminResource(this.getClass());
    protected WAWizardDialog myParent;
    /**
     * Set only when the wizard has no "GROUP" entry and the default folder is looked up; otherwise
     * it stays null.
     */
    protected MdObjectStore store;
    protected WATextField m_txtLocation;
    /**
     * Null until a folder comes from the wizard data, the default folder or the prompt;
     * validateData treats null as "no folder chosen".
     */
    protected Tree m_selectedTree = null;
    
    public FolderPanel() {
        
        super();
        // Widgets are built after initialize, so m_txtLocation exists once the constructor returns
        // and before any other method uses it.
        this.initialize();
        this.layoutWidgets();
    }

    /**
     * Initialize data elements for the Folder Panel.
     */
    protected void initialize() {
        
        super.initialize();
        
    }
    
    /**
     * Layout the widgets for the Folder Panel.
     */
    protected void layoutWidgets() {
        
        super.layoutWidgets();
        
        this.setLayout(new BorderLayout());
        
        // Create the location text box.
        m_txtLocation = new WATextField();
        m_txtLocation.setBehavior(0);
        // Display-only field, so the button is the only way to change it and the text stays in
        // step with m_selectedTree.
        m_txtLocation.setEditable(false);
        m_txtLocation.setFocusable(false);
        m_txtLocation.setMaxCharacters(256);
        m_txtLocation.setToolTipText(bundle
        		.getString("FolderPanel.FolderLocation.Label.ToolTip.txt"));
        
        JLabel lbLocation = WsUIUtilities.createLabelForComponent(m_txtLocation
					, bundle.getString("FolderPanel.FolderLocation.Label.txt"));
        
        // Create the location button.
        JButton btnLocation = WsUIUtilities.createTextButton(new cSelectLocationAction());
        JPanel locPanel = new JPanel();
        locPanel.setLayout(new GridBagLayout());
        // Label in grid column 0, text field in column 1 with weightx 1.0 so it takes all extra
        // width, and button in column 2.
        locPanel.add(lbLocation, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));
        locPanel.add(m_txtLocation, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 5, 5), 0, 0));
        locPanel.add(btnLocation, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));
        this.add(locPanel, BorderLayout.CENTER);

    }

    
    /**
     * Initialize the folder location from the wizard data, falling back
     * to the default folder.
     */
    public void initializeFolderLocation() {

        // This cast and the getWizardData calls need the panel to be already placed in a
        // WAWizardDialog, so this cannot be called from the constructor.
        myParent = (WAWizardDialog) this.getTopLevelAncestor();
        Tree tree = (Tree)myParent.getWizardData("GROUP");
        try {
            // A "GROUP" folder in the wizard data takes precedence; only when it is absent is the
            // default folder of the "OBJECTSTORE" store used.
            if (tree == null) {
                store = (MdObjectStore)myParent.getWizardData("OBJECTSTORE");
                tree = WsMetadataUtil.getDefaultFolder(store);
            }
        } catch (MdException ex) {
            MessageUtil.displayMetadataExceptionMessage(ex, "Accessing");
        } catch (ServiceException se) {
            MessageUtil.displayMessage(se.getLocalizedMessage(), JOptionPane.ERROR_MESSAGE);
        } catch (RemoteException ex) {
            Workspace.handleRemoteException(ex);
        }

		// If neither source gives a folder, m_selectedTree keeps its earlier value, null at first,
		// and validateData will then show the no-folder error.
		if (tree != null) {
			String sPath = this.getPathFromTree(tree);
			m_txtLocation.setText(sPath);
			m_selectedTree = tree;
		}
    }

    public Tree getSelectedFolder() {
    	return m_selectedTree;
    }
    
    public boolean validateData() {

    	if (getSelectedFolder() == null) {
			MessageUtil.displayMessage(bundle
							.getString("FolderPanel.Error.NoFolder.txt"),
							JOptionPane.ERROR_MESSAGE);
    		return false;
    	}
        return true;
    }

    /**
     * Get the path to the location from the tree passed in.
     * 
     * @param tree
     * @return the path to the location
     */
    protected String getPathFromTree(Root tree) {

        // Stays empty on any service or remote failure, so the caller shows a blank location
        // rather than failing.
        String sPath = "";
        try {
	        ServerInterface server = Workspace.getWorkspace().getUserContext().getAuthServer();
	        String sFQID = tree.getFQID();
	        String sType = tree.getCMetadataType();
	        // The fetch key is the FQID and metadata type joined by a slash, e.g. FQID "F1" and
	        // type "Tree" give "F1/Tree".
	        String sKey = sFQID + "/" + sType;
	        MetadataInterface mi = server.fetch(sKey, false);
	        Filter filter = new IdFilter(sFQID);
	        filter.setType(sType);
	        // The template asks the search to bring back the Tree with its ParentTree association;
	        // the search runs before getPathUrl is read.
	        String sTemplate = "<Templates><Tree><ParentTree/></Tree></Templates>";
	        filter.setOMRTemplate(sTemplate);
	        mi.getRepository().search(filter);
	        PathUrl objectPath = mi.getPathUrl();
	        sPath = objectPath.getDisplayPath();
        } catch (ServiceException se) {
            Workspace.getDefaultLogger().error(bundle.formatString(
                    "FolderPanel.error.missingfolder.txt", se
                            .getLocalizedMessage()));
        } catch (RemoteException re) {
            Workspace.handleRemoteException(re);
        }

        return sPath;
    }

    /**
     * Action for the button next to the Location text box.
     * Prompts for a folder and shows its path.
     */
    protected class cSelectLocationAction extends WsAbstractAction {

		private static final long serialVersionUID = 1L;

		public cSelectLocationAction() {

            super(FolderPanel.this.bundle, "FolderPanel.SelectFolder",
                    0);
        }

        public void actionPerformed(ActionEvent ev) {
        	String urlInitialLocation = null;
        	// With nothing selected yet, the prompt opens with a null initial location.
        	if (m_selectedTree != null) {
        		try {
	        		//get the filename of the current selected folder
		        	ServerInterface server = Workspace.getWorkspace().getUserContext().getAuthServer();
	        		// The current folder is turned into an absolute object path and then into a
	        		// PathUrl string to seed the prompt; if this fails, the prompt still opens
	        		// without a start location.
	        		String sInitialLocation = Workspace.getMdFactory().getOMIUtil().getObjectPath(
		        			(MdObjectStore)m_selectedTree.getObjectStore(),
		        			m_selectedTree, true);
	        		PathUrl pathUrl = PathUrl.newPathUrlFromAbsolutePath(server, sInitialLocation);
	        		urlInitialLocation = pathUrl.toString();
        		} catch (ServiceException se) {
        			Workspace.getDefaultLogger().error(bundle.formatString("FolderPanel.error.missingfolder.txt", se.getLocalizedMessage()));
        		} catch (RemoteException re) {
        			Workspace.handleRemoteException(re);
        		} catch (MdException mde) {
        			MessageUtil.displayMetadataExceptionMessage(mde, "Accessing");
        		}
        	}
        	
			Root tree = WsMetadataUtil.promptForFolder(urlInitialLocation, false);
			// A cancelled prompt leaves both the selection and the field as they were.
			if (tree == null)
				return;
			// The selection is stored before its path is looked up, so even if the lookup fails
			// and the field is blank, validateData still accepts the chosen folder.
			m_selectedTree = (Tree)tree;

			String sPath = getPathFromTree(tree);
			m_txtLocation.setText(sPath);
        }
    }
}

package com.ralnoro.sap.shared.visual.dialogs;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.sap.shared.SASLogDialog;
import com.ralnoro.sap.shared.util.resource.IPropertyBundle;
import com.ralnoro.sap.shared.util.resource.PropertyBundleFactory;
import com.ralnoro.workspace.HelpClassLoader;
import com.ralnoro.workspace.MessageUtil;
import com.ralnoro.workspace.WAPanel;
import com.ralnoro.workspace.WAStandardDialog;
import com.ralnoro.workspace.WAWizardDialog;
import com.ralnoro.workspace.Workspace;
import com.ralnoro.workspace.WsAppServer;
import com.ralnoro.workspace.WsAppServerCodeException;
import com.ralnoro.workspace.WsAppServerFailException;

import java.rmi.RemoteException;
import java.sql.SQLException;

import javax.swing.JOptionPane;

/**
 * This class is the base class for all dialogs which are accessable from the 
 * navigation tree, i.e. DisplayMetadata, DisplayContents, DisplayProperties,
 * DataModel, InfoElements etc.
 * It encapsulates tasks like help topic setup, initialization of content, 
 * exception handling,...
 */
public abstract class AbstractDetailDialog extends WAStandardDialog {
	/**
	 * The bundle is looked up for the runtime subclass, so keys such as "DataModelDialog.*"
	 * resolve against that subclass's bundle. Field initializers run before any subclass
	 * constructor body, so the bundle is ready for setTitle there.
	 */
	protected IPropertyBundle bundle = PropertyBundleFactory.getPropertyBundle(this.getClass());

	protected AbstractDetailDialog(WAWizardDialog dlgOwner, String title, boolean isModal) {
		super(dlgOwner, title, isModal);
		setMainPanel(new WAPanel());
		setHelpProduct("wdbr3");
	}
    
    public ClassLoader getHelpClassLoader() {
    	return HelpClassLoader.getInstance(this.getClass());
    }

	/**
	 * These dialogs only display data. There is nothing to move back to a model, so this always
	 * reports success.
	 */
	public boolean doDataExchange(boolean bSaveToModel) {
		return true;
	}
	
	/**
	 * No user input to check, so validation always passes.
	 */
	public boolean validateData() {
		return true;
	}

	/**
	 * Show the dialog. Tries to catch all known exceptions; application server
	 * and SQL errors are reported in the SAS LogDialog.
	 */
	public void show() {
		try {
			// Content is built before super.show(), so the widgets subclasses create here exist
			// when the dialog is laid out. If this throws, the dialog is never shown and the error
			// is reported instead.
			initializeContent();
			super.show();
		} catch (WsAppServerFailException e) {
			// The constructor only accepts a WAWizardDialog owner, so this cast holds. The log
			// dialog gets the application server stored under "AppServer" in the wizard data.
			WAWizardDialog parent = (WAWizardDialog) getOwner();
            SASLogDialog.showLogDialog(parent, (WsAppServer) parent.getWizardData("AppServer"), e);
		} catch (WsAppServerCodeException e) {
			WAWizardDialog parent = (WAWizardDialog) getOwner();
			SASLogDialog.showLogDialog(parent, (WsAppServer) parent.getWizardData("AppServer"), e);
		} catch (SQLException e) {
			WAWizardDialog parent = (WAWizardDialog) getOwner();
			SASLogDialog.showLogDialog(parent, (WsAppServer) parent.getWizardData("AppServer"), e);
		} catch (MdException e) {
			// Metadata errors show only their localized message, not the SAS log.
			MessageUtil.displayMessage(e.getLocalizedMessage(), JOptionPane.ERROR_MESSAGE);
		} catch (RemoteException re) {
			Workspace.handleRemoteException(re);
		}
	}

	/**
	 * Called on every show(). It must create every widget that layoutWidgets() places.
	 */
	protected abstract void initializeContent() throws WsAppServerFailException, WsAppServerCodeException, SQLException, MdException, RemoteException;
}

/*
 * Base for wizard tabs that write SAP table metadata when the wizard finishes. createFinishString
 * lists the selected table descriptors taken from the dialog's wizard data. On save,
 * doDataExchange runs the subclass's writeMetadata under a progress request, then reports failure
 * or success through SASLogDialog or the metadata error message. The accessors read the app
 * server, SAP context and object store from the enclosing dialog's wizard data, so they work only
 * once the tab sits inside a WAWizardDialog.
 */
package com.ralnoro.sap.shared;

import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.sap.shared.descriptor.TableDescriptor;
import com.ralnoro.sap.shared.util.MethodInvocator;
import com.ralnoro.sap.shared.util.resource.IPropertyBundle;
import com.ralnoro.sap.shared.util.resource.PropertyBundleFactory;
import com.ralnoro.wadmin.visuals.GroupWizardTab;
import com.ralnoro.workspace.MessageUtil;
import com.ralnoro.workspace.OpRequestUI;
import com.ralnoro.workspace.WAWizardDialog;
import com.ralnoro.workspace.Workspace;
import com.ralnoro.workspace.WsAppServer;
import com.ralnoro.workspace.WsAppServerCodeException;
import com.ralnoro.workspace.WsAppServerFailException;
import com.ralnoro.workspace.WsAppServerLibraryException;

import java.rmi.RemoteException;
import java.sql.SQLException;

import javax.swing.JOptionPane;

public abstract class SDGroupWizardTab extends GroupWizardTab
{
	static Class sdGroupWizardTabClass;
	
	public String createFinishString()
	{
		TableDescriptor[] selectedTabDescs = (TableDescriptor[])((WAWizardDialog)getTopLevelAncestor()).getWizardData(WizardConstants.WD_SELECTED_TABS);
		// Without selected tables the inherited summary is used. Otherwise the text is a title, a
		// blank line, then one line per descriptor's string form.
		if (selectedTabDescs != null) {
			StringBuffer buf = new StringBuffer(200);
			IPropertyBundle pb = PropertyBundleFactory.getPropertyBundle((sdGroupWizardTabClass == null) ? (sdGroupWizardTabClass = classForName("com.ralnoro.sap.shared.SDGroupWizardTab")) : sdGroupWizardTabClass);
			buf.append(pb.getString("SDGroupTab.FinishString.Title.txt")).append('\n').append('\n');
			for (int i = 0; i < selectedTabDescs.length; i++) {
				buf.append(selectedTabDescs[i]).append('\n');
			}
			return buf.toString();
		}
		else
			return super.createFinishString();
	}
	
	/**
	  * Writes metadata to object store.
	 */
	public boolean doDataExchange(boolean save) throws MdException, RemoteException
	{
	// The inherited exchange runs first, and its result is returned unchanged whatever the
	// metadata write does.
	boolean ret = super.doDataExchange(save);
	
		if (save) {
			IPropertyBundle pb = PropertyBundleFactory.getPropertyBundle((sdGroupWizardTabClass == null) ? (sdGroupWizardTabClass = classForName("com.ralnoro.sap.shared.SDGroupWizardTab")) : sdGroupWizardTabClass);

			try {
				String progressMessage = pb.getString("SDGroupTab.progress.indicator.message.txt");
				String progressTitle   = pb.getString("SDGroupTab.progress.indicator.title.txt");
				String progressCancel  = pb.getString("SDGroupTab.progress.indicator.cancel.txt");
				OpRequestUI request    = new OpRequestUI(Workspace.getWorkspace(), progressMessage, progressTitle, progressCancel);
				request.setDelayBeforeProgressCancelDialog(1000); // wait 1 sec 
				
                // writeMetadata is named by a string, so its name must stay in step with this
                // call. A missing method ends in the NoSuchMethodException handler below.
                MethodInvocator runnable = new MethodInvocator(this, "writeMetadata", null);
    			request.execute(runnable);
    			
    			// Exceptions from writeMetadata are held by the runnable instead of propagating,
    			// so they are checked here after execute returns.
    			if (runnable.getException() != null)
				{
    				// Execution failed --> log it before displaying the error dialog
    				if (runnable.getException() instanceof com.ralnoro.metadata.remote.MdException)
                		MessageUtil.displayMetadataExceptionMessage((com.ralnoro.metadata.remote.MdException)runnable.getException(), "Writing");
    				else
    				{
                		Workspace.getDefaultLogger().error("", runnable.getException());
						// Other failures are logged with their stack trace, then shown with the
						// option to view the SAS log.
						SASLogDialog.showLogDialog(getParentDialog(), getAppServer(), runnable.getException());
    				}
				}
    			else
                {
    				// No exception means success, which is shown with the log embedded below the
    				// success text.
    				SASLogDialog.showLogDialog(getParentDialog(), getAppServer(), false);
                }
			} catch (NoSuchMethodException e) {
	    		Workspace.getDefaultLogger().error("", e);
				MessageUtil.displayMessage(e.getMessage(), JOptionPane.ERROR_MESSAGE);
			}
		}
		
		return ret;
	}
	
	/**
	 * Write the metadata
	 * 
	 * @throws WsAppServerFailException			SAS failure
	 * @throws WsAppServerCodeException			SAS code execution exception
	 * @throws WsAppServerLibraryException		SAS library exception
	 * @throws MdException						Metadata server exception
	 * @throws RemoteException					Workspace connection exception
	 */
	abstract public void writeMetadata() throws WsAppServerFailException, WsAppServerCodeException, WsAppServerLibraryException, MdException, RemoteException, SQLException; 
	
	/**
	 * Valid only after the tab is added to the dialog; before that, getTopLevelAncestor gives no
	 * WAWizardDialog.
	 */
	protected WAWizardDialog getParentDialog() { return (WAWizardDialog)getTopLevelAncestor(); }
	/**
	 * Each getter casts the wizard data stored under its WizardConstants key, so the stored object
	 * must have that type.
	 */
	protected WsAppServer getAppServer(){ return (WsAppServer)getParentDialog().getWizardData(WizardConstants.WD_APP_SERVER); }
	protected SAPWizardContext getSAPWizardContext() { return (SAPWizardContext)getParentDialog().getWizardData(WizardConstants.WD_SAP_CONTEXT); }
	protected MdObjectStore getObjectStore() { return (MdObjectStore)getParentDialog().getWizardData(WizardConstants.WD_OBJECTSTORE); }
	
    /**
     * Same wrapping as in SASLogDialog: a class that cannot be found becomes an unchecked
     * NoClassDefFoundError.
     */
    static Class classForName(String className)
    {
        try {
          return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
          throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }	

}

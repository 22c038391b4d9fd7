package com.ralnoro.sap.shared.util.service;

import com.ralnoro.sap.shared.SASLogDialog;
import com.ralnoro.sap.shared.util.resource.IPropertyBundle;
import com.ralnoro.sap.shared.util.resource.PropertyBundleFactory;
import com.ralnoro.workspace.WAWizardDialog;
import com.ralnoro.workspace.WsAppServer;

import javax.swing.JOptionPane;

/**
 * An exception handler for ServiceException. The
 * handle method will display a SASLogDialog window
 * when invoked.
 */
public class ServiceExceptionHandler
{
  /**
   * This method handles a ServiceException. It displays
   * the messages in a SASLogDialog window.
   */
	public static void handle(ServiceException e, WAWizardDialog dialog)
	{
		// The stack trace goes to standard error before the dialog opens.
		e.printStackTrace();
    
		IPropertyBundle sasLogDialogBundle = PropertyBundleFactory
                                           .getPropertyBundle( SASLogDialog.class );                                                                                                                        
		// Expects the wizard's "AppServer" entry to be a WsAppServer; AppServerLocator reads the
		// same entry.
		WsAppServer appServer = (WsAppServer)dialog.getWizardData("AppServer");
		// Shown in order: the prompt to view the log, then the exception's resolved message.
		Object [] msgs = {
			sasLogDialogBundle.getString("SASLogDialog.message.view.log.txt"), e.getMessage()};
			
		// Shown as a warning.
		SASLogDialog.showLogDialog( 	dialog,
										                appServer,
										                JOptionPane.WARNING_MESSAGE, 
								                    msgs, 
								                    null, null );		
	}

}

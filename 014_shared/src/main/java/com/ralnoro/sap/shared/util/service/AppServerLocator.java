package com.ralnoro.sap.shared.util.service;

import com.ralnoro.workspace.AppServer;
import com.ralnoro.workspace.WAWizardDialog;

public class AppServerLocator
{
	private static final String APP_SERVER = "AppServer";
	
	private AppServer appServer;
	
	/**
	 * Looks up the AppServer stored in the wizard data
	 * of the given WAWizardDialog.
	 */
	public AppServerLocator(WAWizardDialog appServerContainer)
	{
		// Read once here, so later changes to the "AppServer" wizard entry are not seen. A value
		// that is not an AppServer throws ClassCastException.
		appServer = (AppServer)appServerContainer.getWizardData( APP_SERVER );		
	}
	
	public AppServer getAppServer()
	{
		return appServer;
	}

}

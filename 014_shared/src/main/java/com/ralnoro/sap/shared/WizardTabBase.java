/*
 * Common base for SAP wizard pages: its constructor sets the help product, loads a property bundle
 * and builds the page's widgets. It also gives subclasses the same wizard-data accessors as
 * SDGroupWizardTab.
 */
package com.ralnoro.sap.shared;

import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.sap.shared.util.resource.IPropertyBundle;
import com.ralnoro.sap.shared.util.resource.PropertyBundleFactory;
import com.ralnoro.workspace.WAWizardDialog;
import com.ralnoro.workspace.WsAppServer;
import com.ralnoro.workspace.WsDescriptionWizardTab;

public abstract class WizardTabBase extends WsDescriptionWizardTab
{
	protected IPropertyBundle m_bundle;
	
	public WizardTabBase()	{ this(null); }
	
	public WizardTabBase(Class bundleClass)
	{
		setHelpProduct(WizardConstants.HELP_PRODUCT);
		// With no class given, the runtime subclass is used, so each page loads its own bundle.
		if (bundleClass == null) bundleClass = getClass();
		m_bundle = PropertyBundleFactory.getPropertyBundle(bundleClass);
		// These calls run during superclass construction, before a subclass's field initializers.
		// Overrides of initialize and layoutWidgets must therefore not depend on subclass fields,
		// though m_bundle is already set for them.
		initialize();
		layoutWidgets();
	}
	
	protected WAWizardDialog getParentDialog() { return (WAWizardDialog)getTopLevelAncestor(); }
	protected WsAppServer getAppServer() { return (WsAppServer)getParentDialog().getWizardData(WizardConstants.WD_APP_SERVER); }
	protected SAPWizardContext getSAPWizardContext() { return (SAPWizardContext)getParentDialog().getWizardData(WizardConstants.WD_SAP_CONTEXT); }
	protected MdObjectStore getObjectStore() { return (MdObjectStore)getParentDialog().getWizardData(WizardConstants.WD_OBJECTSTORE); }
}

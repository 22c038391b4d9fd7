package com.ralnoro.sap.shared;

import com.ralnoro.etl.models.prompts.IPromptModel;
import com.ralnoro.wadmin.visuals.common.OptionsTab;

/**
 * Options tab for SAP transforms that differs from OptionsTab only in the help product it sets.
 */
public class SAPTransformOptionsTab extends OptionsTab {
		
	/**
	 * Constructor.
	 * 
	 * @param newModel the prompt model shown by the tab.
	 * @param helpMapID the help mapping ID to use
	 * @param showRequiredCheckbox passed on to the options tab.
	 * @param sName the name passed on to the options tab.
	 */
	public SAPTransformOptionsTab(IPromptModel newModel, String helpMapID, boolean showRequiredCheckbox, String sName) {
		super(newModel,helpMapID,showRequiredCheckbox,sName);
		// This runs after super, so it replaces whatever help product the base constructor set.
		setHelpProduct("wdbr3");
	}

}

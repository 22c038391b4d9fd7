/*
 * Supplies the resource texts that BaseDataSelectionInfo needs for an event selection panel: the
 * header format, the all-selections name and value, and the attribute name for the access-denied
 * row. Each override is called from the base constructor while the table and header are built.
 */
package com.ralnoro.analytics.mfg.warranty.webapp.lpage.reports.model;

import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSelection;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.util.WebUtil;

import java.util.Locale;

/**
 * This class is inherited from BaseDataSelectionInfo in order to provide display information for event
 * selection panel.
 *
 */
public class EventSelectionInfo extends BaseDataSelectionInfo {

	public EventSelectionInfo(DataSelection dataSelection,Locale locale) {
		super(dataSelection,locale);
		
	}

	@Override
	protected String getSelectionHeader(Locale locale, Object[] args) {
		// args holds one element, the selection name or the no-name text.
		return WebUtil.getStringResource("DataSelectionDetailsPanel.nameLabel.claim.fmt", args, locale);
	}
	
	@Override
	protected String getValueForAllSelections(Locale locale) {
		return WebUtil.getStringResource("DataSelectionDetailsPanel.allSelection.claim.txt", locale);
	}

	@Override
	protected String getNameForAllSelections(Locale locale) {
		return WebUtil.getStringResource("DataSelectionDetailsPanel.allAttribute.claim.txt", locale);
	}

	@Override
	protected String getAttributeName(Locale locale) {
		return WebUtil.getStringResource("AnalysisDetailResultsPanel.attribute.event.accessDenied.txt", locale);
	}

}

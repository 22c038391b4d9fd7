/*
 * Product counterpart of the event variant: each override returns a product resource text that
 * BaseDataSelectionInfo uses, during its constructor, for the header, the all-selections row and
 * the access-denied row.
 */
package com.ralnoro.analytics.mfg.warranty.webapp.lpage.reports.model;

import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSelection;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.util.WebUtil;

import java.util.Locale;

public class ProductSelectionInfo extends BaseDataSelectionInfo {

	public ProductSelectionInfo(DataSelection dataSelection,Locale locale) {
		super(dataSelection,locale);
		
	}

	@Override
	protected String getSelectionHeader(Locale locale, Object[] args) {
		// args[0] is the selection name or the no-name text.
		return WebUtil.getStringResource("DataSelectionDetailsPanel.nameLabel.product.fmt", args, locale);
	}
	
	@Override
	protected String getValueForAllSelections(Locale locale) {
		return WebUtil.getStringResource("DataSelectionDetailsPanel.allSelection.product.txt", locale);
	}

	@Override
	protected String getNameForAllSelections(Locale locale) {
		return WebUtil.getStringResource("DataSelectionDetailsPanel.allAttribute.product.txt", locale);
	}

	@Override
	protected String getAttributeName(Locale locale) {
		return WebUtil.getStringResource("AnalysisDetailResultsPanel.attribute.product.accessDenied.txt", locale);
	}
}

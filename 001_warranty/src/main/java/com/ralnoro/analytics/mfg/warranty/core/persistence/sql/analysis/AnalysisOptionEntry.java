package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.analysis;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.OptionsTableEntry;

/**
 * Analysis option entries are name-value pairs that are either shown or hidden.
 */
public class AnalysisOptionEntry extends OptionsTableEntry {
	public static final String SHOW = "S";
	public static final String HIDE = "H";
	public static final String EMAIL_OPTION = "requestedEmail";

	private final String _showHide;

	public AnalysisOptionEntry(ID analOptId, String valueString, String showHide) {
		super(analOptId, valueString); // the entry name is an ID representation
		// Anything other than "S" in any case becomes HIDE, including null. The stored value is
		// always one of the two constants.
		_showHide = (SHOW.equalsIgnoreCase(showHide) ? SHOW : HIDE); //default to hide
	}

	public String getShowHide() {
		return _showHide;
	}

	/**
	 * @return true if the option should be displayed (e.g. hidden options
	 * would return false)
	 */
	public boolean show() {
		return SHOW.equalsIgnoreCase(_showHide);
	}

}

package com.ralnoro.analytics.mfg.warranty.dcwebapp.view;

import com.ralnoro.analytics.mfg.queue.dcwebapp.view.BaseEmbeddedHtmlView;

import java.util.Map;
import java.util.MissingResourceException;

public abstract class BaseWarrantyView extends BaseEmbeddedHtmlView {

	//cache view parameters
	public static final String WEBOPP_CACHETYPE = "cacheType";
	public static final String WEBOPP_CACHEDIR = "cacheDir";

	/**
	 * Method overrides the base behavior to call RB instead if the label is not
	 * otherwise available.
	 */
	@Override
	protected String getStringForParameterKey(String key) {
		String label = super.getStringForParameterKey(key);
		// Unlike the model variant below, a MissingResourceException from RB is not caught here
		// and reaches the caller.
		if ( label == null ) { label = RB.getStringResource(key); }
		return label;
	}

	/**
	 * Method overrides the base behavior to call RB instead if the label is not
	 * otherwise available.  If the label is not found, method will return the
	 * original key.
	 */
	@Override
	protected String getStringForParameterKey(String key,Map<String,Object> model) {
		String label = super.getStringForParameterKey(key, model);
		if ( label == null ) { 
			try {
				label = RB.getStringResource(key, getUserLocale(model));
			} catch ( MissingResourceException mre ) {
				// Falling back to the key means a missing resource shows the raw key instead of
				// failing the page.
				label = key;
			}
		}
		return label;
	}

}

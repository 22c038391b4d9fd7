package com.ralnoro.analytics.mfg.queue.dcwebapp.view;

import com.ralnoro.util.RBBase;

import java.util.Locale;

/**
 * The texts of the console's page frame, from the "Resources" bundle of this package.
 */
public final class RB extends RBBase {

	private static RB rb = new RB();

	public RB() {
		super("Resources");
	}

	public static String getStringResource(String key) {
		return rb._getStringResource(key);
	}

	public static String getStringResource(String key, Locale locale) {
		return rb._getStringResource(key, locale);
	}

}

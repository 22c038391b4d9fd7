package com.ralnoro.analytics.mfg.warranty.dcwebapp.pojo;

import com.ralnoro.util.RBBase;

import java.util.Locale;
import java.util.ResourceBundle;

public final class RB extends RBBase {

	/**
	 * One shared instance serves every static lookup below, all reading the bundle with base name
	 * "Resources".
	 */
	private static RB rb = new RB();
	
	public RB(){
		super("Resources");		
	}	
	
	/**
	 * Utility method for access to stored string resources. The key is the
	 * concatenation of the class key and the sub key.
	 */
	public static String getStringResource(String classKey, String subKey) {		
		// The parts are joined with no separator, so any dot has to be inside classKey or subKey:
		// "a." plus "b.txt" gives "a.b.txt".
		return rb._getStringResource(classKey + subKey);
	}
	
	public static String getStringResource(String classKey, String subKey, Locale locale) {		
		return rb._getStringResource(classKey + subKey,locale);
	}

	public static String getStringResource(String key) {		
		return rb._getStringResource(key);		
	}

	public static String getStringResource(String key, Locale locale) {		
		return rb._getStringResource(key,locale);		
	}
	
	public static ResourceBundle getResources() {
		return rb._getResources();
	}

}

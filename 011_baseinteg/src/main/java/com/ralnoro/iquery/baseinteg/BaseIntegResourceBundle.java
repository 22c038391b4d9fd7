package com.ralnoro.iquery.baseinteg;

import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.iquery.util.impl.RBMessageFormatter;
import com.ralnoro.util.RBBase;

/**
 * Final with a private constructor, so defaultBundle below is the only instance of this bundle.
 */
@SuppressWarnings("serial")
public final class BaseIntegResourceBundle extends RBBase {
	
	/**
	 * get an object that manages the construction of message formatters for this package
	 * @param msgKey a key to an entry in the translated resource bundles
	 * @param params parameters used to format the translated string
	 * @return a MessageFormatter ready to use to construct specific strings
	 */
	
	public static MessageFormatter getMessageFormatter(String msgKey, Object... params) {
		// Every formatter built here uses that one shared bundle.
		return new RBMessageFormatter(defaultBundle, msgKey, params); 
	}
	
	private static RBBase defaultBundle = new BaseIntegResourceBundle();
	
	private BaseIntegResourceBundle() {
		super();
	}
	
}

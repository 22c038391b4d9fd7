package com.ralnoro.analytics.mfg.queue.dcwebapp;

/**
 * Constants of the administration console (the "data controller", URLs *.dc): the end of line
 * written into generated pages and the model attributes the base controller and views share.
 */
public final class DCConst {

	/** End of line written after the rows of generated HTML. */
	public static final String EL = "\n";

	/** Model attribute: resource key of the page title. */
	public static final String MODELATTR_VIEW_TITLE_KEY = "modattrViewTitleKey";

	/** Model attribute: page (relative URL) the browser is sent to instead of the view. */
	public static final String MODELATTR_REDIRECT_OVERRIDE = "modattrRedirectOverride";

	/** Model attribute (Integer): seconds after which the page reloads itself. */
	public static final String MODELATTR_VIEW_REFRESH_SECONDS = "modattrViewRefreshSeconds";

	/** Model attribute: page the reload goes to; the current page when absent. */
	public static final String MODELATTR_VIEW_REFRESH_URL = "modattrViewRefreshURL";

	/** Model attribute (Locale): the locale of the user. */
	public static final String MODELATTR_USER_LOCALE = "modattrUserLocale";

	/** Model attribute (Map of String to String[]): the parameters of the request. */
	public static final String MODELATTR_REQUEST_PARAMETERS = "modattrRequestParameters";

	/** Model attribute: the version of the console. */
	public static final String MODELATTR_DC_VERSION = "modattrDCVersion";

	private DCConst() {
	}
}

/* Stand-in for the vendor platform's remote portlet toolkit (portal requests and log-off requests, see README, "Stand-ins"). */
package com.ralnoro.portal.portlet.remote;

import javax.servlet.http.HttpServletRequest;

/**
 * Tells requests that come from the portal apart. The portal marks a request to a remote portlet
 * with the parameter {@value #PORTLET_PARAMETER}, and a log-off with {@value #LOGOFF_PARAMETER}=true.
 */
public final class RemotePortletToolkitUtil {
	public static final String PORTLET_PARAMETER = "saspfs_portletid";
	public static final String LOGOFF_PARAMETER = "saspfs_logoff";

	private RemotePortletToolkitUtil() {
	}

	public static boolean isPortletRequest(HttpServletRequest request) {
		return request.getParameter(PORTLET_PARAMETER) != null;
	}

	public static boolean isLogoffRequest(HttpServletRequest request) {
		return Boolean.parseBoolean(request.getParameter(LOGOFF_PARAMETER));
	}
}

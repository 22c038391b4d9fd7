<%@ page contentType="application/x-java-jnlp-file; charset=UTF-8" %><%
	// The launch action put the filled JNLP file in the servlet context under the swa session id
	// and the key it names in "launchKey". LaunchRCPReportAction sets isValidReport=false for a
	// report that cannot be found: then the user goes back to the report list.
	if ("false".equals(request.getAttribute("isValidReport"))) {
		Object sid = request.getAttribute("swa_sessionid");
		response.setContentType("text/html; charset=UTF-8");
		String list = "DefaultPublicReportsAction.do?publicReportCategories=AllReports"
			+ (sid == null ? "" : "&amp;swa_sessionid=" + java.net.URLEncoder.encode(sid.toString(), "UTF-8"));
		out.print("<html><head><title>Public reports</title></head><body><p class=\"error\" id=\"invalidReport\">"
			+ com.ralnoro.analytics.mfg.warranty.webapp.lpage.util.WebUtil.getStringResource("LaunchRCPReport.invalidReport.txt", request)
			+ "</p><p><a href=\"" + list + "\">" + com.ralnoro.analytics.mfg.warranty.webapp.lpage.util.WebUtil.getStringResource("LaunchRCPReport.backToList.txt", request)
			+ "</a></p></body></html>");
		return;
	}
	Object key = request.getAttribute("launchKey");
	Object jnlp = application.getAttribute(String.valueOf(request.getAttribute("swa_sessionid")) + key);
	response.setHeader("Content-Disposition", "inline; filename=\"warranty.jnlp\"");
	out.print(jnlp == null ? "" : jnlp.toString());
%>

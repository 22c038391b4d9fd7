<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.ralnoro.analytics.mfg.warranty.coreapi.report.client.ReportCategory" %>
<%@ include file="/WEB-INF/jsp/common.jspf" %>
<%-- Public reports: the categories (each a link to its reports) and the reports of the selected one. --%>
<html><head><title>Public reports</title></head>
<body>
<ul id="categories">
<%
	List categories = (List) session.getAttribute("public_report_categories");
	for (int i = 0; categories != null && i < categories.size(); i++) {
		ReportCategory category = (ReportCategory) categories.get(i);
%>
	<li><a href="DefaultPublicReportsAction.do?publicReportCategories=<%= java.net.URLEncoder.encode(category.getId().getInternalRep()) %>&amp;<%= sid(request) %>"><%= esc(category.getLabel()) %></a></li>
<% } %>
</ul>
<%
	// the view columns of a report open its PDF and its graphs (columns named as the details action names them)
	String report = sid(request) + "&publicReportCategories=" + java.net.URLEncoder.encode(String.valueOf(request.getParameter("publicReportCategories"))) + "&selectedReportId=";
	String[][] views = { { "ViewPDF", "DisplayPublicReportsPdfAction.do?" + report }, { "ViewHTML", "DisplayPublicReportsGraphAction.do?" + report } };
%>
<div id="reports"><%= table(session.getAttribute("public_reports_table_model"), request, views) %></div>
</body></html>

<%@ page contentType="text/html; charset=UTF-8" %>
<%@ include file="/WEB-INF/jsp/common.jspf" %>
<%-- Public reports: the categories and the reports of the selected one. --%>
<html><head><title>Public reports</title></head>
<body>
<p id="categories"><%= esc(session.getAttribute("public_report_categories")) %></p>
<%
	// the view columns of a report open its PDF and its graphs (columns named as the details action names them)
	String report = sid(request) + "&publicReportCategories=" + java.net.URLEncoder.encode(String.valueOf(request.getParameter("publicReportCategories"))) + "&selectedReportId=";
	String[][] views = { { "ViewPDF", "DisplayPublicReportsPdfAction.do?" + report }, { "ViewHTML", "DisplayPublicReportsGraphAction.do?" + report } };
%>
<div id="reports"><%= table(session.getAttribute("public_reports_table_model"), request, views) %></div>
</body></html>

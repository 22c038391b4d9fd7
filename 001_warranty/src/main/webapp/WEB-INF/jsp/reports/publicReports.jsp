<%@ page contentType="text/html; charset=UTF-8" %>
<%@ include file="/WEB-INF/jsp/common.jspf" %>
<%-- Public reports: the categories and the reports of the selected one. --%>
<html><head><title>Public reports</title></head>
<body>
<p id="categories"><%= esc(session.getAttribute("public_report_categories")) %></p>
<div id="reports"><%= table(session.getAttribute("public_reports_table_model"), request) %></div>
</body></html>

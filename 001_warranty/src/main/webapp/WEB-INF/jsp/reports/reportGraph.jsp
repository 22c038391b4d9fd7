<%@ page contentType="text/html; charset=UTF-8" %>
<%@ include file="/WEB-INF/jsp/common.jspf" %>
<%@ include file="/WEB-INF/jsp/graphics.jspf" %>
<html><head><title>Report graph</title></head>
<body>
<h3 id="ReportName"><%= esc(request.getAttribute("ReportName")) %></h3>
<p>report=<span id="selectedPublicReportId"><%= esc(request.getAttribute("selectedPublicReportId")) %></span>
 drillDown=<span id="hasDrillDownPrivilege"><%= esc(request.getAttribute("hasDrillDownPrivilege")) %></span></p>
<p><a id="details" href="DisplayPublicReportsGraphDetailsAction.do?selectedReportId=<%= java.net.URLEncoder.encode(String.valueOf(request.getAttribute("selectedPublicReportId"))) %>&amp;<%= sid(request) %>">details</a></p>
<%= graphics(request, session, "DisplayPublicReportsImageAction.do", "DisplayPublicReportsTableAction.do") %>
</body></html>

<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.ralnoro.analytics.mfg.warranty.webapp.lpage.ei.model.EICategoryResults, com.ralnoro.analytics.mfg.warranty.core.Configuration" %>
<%@ include file="/WEB-INF/jsp/common.jspf" %>
<%-- Emerging issues: the categories, the selected category, run group and alert filter, and the alerts table. --%>
<html><head><title>Emerging issues</title></head>
<body>
<ul id="categories">
<%
	List categories = (List) session.getAttribute("ei_category_list");
	for (int i = 0; categories != null && i < categories.size(); i++) {
		EICategoryResults category = (EICategoryResults) categories.get(i);
%>
	<li><a href="DisplayEmergingIssuesListAction.do?selectedEICategoryName=<%= category.getCategoryId() %>&amp;<%= sid(request) %>"><%= esc(category.getCategoryName()) %></a></li>
<% } %>
</ul>
<p id="selection">
	category=<span id="selectedEICategoryName"><%= esc(session.getAttribute("selectedEICategoryName")) %></span>
	runGroup=<span id="selectedRunGroupId"><%= esc(session.getAttribute("selectedRunGroupId")) %></span>
	filter=<span id="selectedEiAlertFilter"><%= esc(session.getAttribute("selectedEiAlertFilter")) %></span>
	alerts=<span id="noOfRunGroupAlerts"><%= esc(session.getAttribute("no_of_rungroup_alerts")) %></span>
</p>
<p><a href="LoadEIFilterCriteriaAction.do?<%= sid(request) %>"><%= text("page.filter.apply.txt", request) %></a>
 | <a href="ClearEIFilterAction.do?<%= sid(request) %>"><%= text("page.filter.clear.txt", request) %></a></p>
<%
	// the view columns of an alert open its PDF and its graphs
	String alert = "selectedEICategoryName=" + java.net.URLEncoder.encode(String.valueOf(session.getAttribute("selectedEICategoryName")))
		+ "&selectedRunGroupId=" + java.net.URLEncoder.encode(String.valueOf(session.getAttribute("selectedRunGroupId"))) + "&" + sid(request) + "&selectedAlertKey=";
	String[][] views = { { Configuration.VIEW_PDF_COLUMN_NAME_KEY.getValue(), "DisplayEIPdfAction.do?" + alert },
		{ Configuration.VIEW_HTML_COLUMN_NAME_KEY.getValue(), "DisplayEIGraphAction.do?" + alert } };
%>
<div id="alerts"><%= table(session.getAttribute("ei_table_model"), request, views) %></div>
</body></html>

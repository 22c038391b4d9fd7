<%@ page contentType="text/html; charset=UTF-8" %>
<%@ include file="/WEB-INF/jsp/common.jspf" %>
<%
	String reason = request.getParameter("reason");
	response.setStatus(403);
%>
<html><head><title><%= text("page.accessDenied.title.txt", request) %></title></head>
<body>
<h2><%= text("page.accessDenied.title.txt", request) %></h2>
<p class="accessDenied"><%= text("page.accessDenied." + (reason == null ? "ei" : reason) + ".txt", request) %></p>
</body></html>

<%@ page contentType="text/html; charset=UTF-8" isErrorPage="true" %>
<%@ include file="/WEB-INF/jsp/common.jspf" %>
<%
	Throwable error = (Throwable) request.getAttribute("standardException");
	if (error == null) error = exception;
	if (error == null) error = (Throwable) request.getAttribute("javax.servlet.error.exception");
	response.setStatus(500);
%>
<html><head><title><%= text("page.error.title.txt", request) %></title></head>
<body>
<h2><%= text("page.error.title.txt", request) %></h2>
<p class="error"><%= esc(error == null ? "" : (error.getLocalizedMessage() == null ? error.getClass().getName() : error.getLocalizedMessage())) %></p>
<% for (Throwable t = error == null ? null : error.getCause(); t != null; t = t.getCause()) { %>
<p class="cause"><%= esc(t.getClass().getName() + ": " + t.getLocalizedMessage()) %></p>
<% } %>
</body></html>

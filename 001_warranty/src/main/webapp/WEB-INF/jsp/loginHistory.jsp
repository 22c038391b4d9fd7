<%@ page contentType="text/html; charset=UTF-8" %>
<%@ include file="/WEB-INF/jsp/common.jspf" %>
<html><head><title>Login history</title></head>
<body>
<div id="loginHistory"><%= table(session.getAttribute("LoginHistoryTableModel"), request) %></div>
</body></html>

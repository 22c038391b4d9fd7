<%@ page contentType="text/html; charset=UTF-8" %>
<%@ include file="/WEB-INF/jsp/common.jspf" %>
<html><head><title>Links</title></head>
<body>
<div id="links"><%= table(session.getAttribute("AppLinks"), request) %></div>
</body></html>

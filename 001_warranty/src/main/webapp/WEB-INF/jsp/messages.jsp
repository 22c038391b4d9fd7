<%@ page contentType="text/html; charset=UTF-8" %>
<%@ include file="/WEB-INF/jsp/common.jspf" %>
<html><head><title>Messages</title></head>
<body>
<div id="messages"><%= table(session.getAttribute("AppMessages"), request) %></div>
<div id="warehouseRefresh"><%= table(session.getAttribute("AppWarehouseRefreshMessages"), request) %></div>
</body></html>

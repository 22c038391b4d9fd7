<%@ page contentType="text/html; charset=UTF-8" %>
<%@ include file="/WEB-INF/jsp/common.jspf" %>
<html><head><title>Values</title></head>
<body>
<p id="attributeLabel"><%= esc(request.getParameter("publicReportsSubsetSelectionAttributeLabel")) %></p>
<div id="values"><%= esc(request.getAttribute("publicReportsSubsetSelectionAttributeAllValues")) %></div>
</body></html>

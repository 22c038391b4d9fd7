<%@ page contentType="text/html; charset=UTF-8" %>
<%@ include file="/WEB-INF/jsp/common.jspf" %>
<%@ include file="/WEB-INF/jsp/graphics.jspf" %>
<html><head><title>Alert graph</title></head>
<body>
<p id="runGroup"><%= esc(request.getAttribute("selectRunGroupLabel")) %></p>
<p>accessible=<span id="isEIAlertAccessible"><%= esc(request.getAttribute("isEIAlertAccessible")) %></span>
 showTable=<span id="showEIGraphTable"><%= esc(request.getAttribute("showEIGraphTable")) %></span>
 analyzeInProject=<span id="showAnalyzeInProjectLink"><%= esc(request.getAttribute("showAnalyzeInProjectLink")) %></span></p>
<%= graphics(request, session, "DisplayEIImageAction.do", "DisplayEIGraphTableAction.do") %>
</body></html>

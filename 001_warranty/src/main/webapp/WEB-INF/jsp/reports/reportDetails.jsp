<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.ralnoro.analytics.mfg.warranty.webapp.lpage.reports.model.PublicReportDetailsInformation,
                 com.ralnoro.servlet.tbeans.models.TreeTableNode" %>
<%@ include file="/WEB-INF/jsp/common.jspf" %>
<%-- The details of a report (DisplayPublicReportsGraphDetailsAction): report, analysis, data selection, analysis options. --%>
<%!
	private static void options(TreeTableNode node, int depth, StringBuilder sb) {
		sb.append("<tr><td style=\"padding-left:").append(depth).append("em\">").append(esc(node.getUserObject())).append("</td>");
		for (Iterator it = node.getColumns().iterator(); it.hasNext();) sb.append("<td>").append(esc(it.next())).append("</td>");
		sb.append("</tr>\n");
		for (Enumeration e = node.children(); e.hasMoreElements();) options((TreeTableNode) e.nextElement(), depth + 1, sb);
	}
%>
<% PublicReportDetailsInformation info = (PublicReportDetailsInformation) request.getAttribute("PublicReportsGraphDetailsInformation"); %>
<html><head><title>Report details</title></head>
<body>
<h3 id="reportName"><%= esc(info == null ? null : info.getReportName()) %></h3>
<p id="reportDescription"><%= esc(info == null ? null : info.getReportDescription()) %></p>
<table border="1">
<tr><td>Owner</td><td id="reportOwner"><%= esc(info == null ? null : info.getReportOwner()) %></td></tr>
<tr><td>Analysis</td><td id="analysisName"><%= esc(request.getAttribute("publicReportsDetailsAnalysisName")) %></td></tr>
<tr><td>Analysis ID</td><td id="analysisId"><%= esc(request.getAttribute("publicReportsDetailsAnalysisId")) %></td></tr>
<tr><td>Type</td><td id="analysisType"><%= esc(request.getAttribute("publicReportsDetailsAnalysisType")) %></td></tr>
<tr><td>Status</td><td id="analysisStatus"><%= esc(request.getAttribute("publicReportsDetailsAnalysisStatus")) %></td></tr>
<tr><td>Created</td><td id="analysisCreatedDate"><%= esc(request.getAttribute("publicReportsDetailsAnalysisCreatedDate")) %></td></tr>
<tr><td>Size</td><td id="analysisSize"><%= esc(request.getAttribute("publicReportsDetailsAnalysisSize")) %></td></tr>
<tr><td>Data selection</td><td id="dataSelection"><%= esc(info == null || info.getDataSelectionDetails() == null ? null : info.getDataSelectionDetails().getDataSelectionTypeInfo().getDataSelectionName()) %></td></tr>
</table>
<% Object root = request.getAttribute("PublicReportsGraphDetailsAnalysisModel");
   if (root instanceof TreeTableNode) { StringBuilder sb = new StringBuilder(); options((TreeTableNode) root, 0, sb); %>
<table id="analysisOptions" border="1"><%= sb %></table>
<% } %>
</body></html>

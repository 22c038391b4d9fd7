<%@ page contentType="text/html; charset=UTF-8" %>
<%@ include file="/WEB-INF/jsp/common.jspf" %>
<html><head><title>PDF</title></head>
<body>
<p><a class="pdf" href="<%= esc(request.getAttribute("pdfURL")) %>"><%= text("page.pdf.link.txt", request) %></a></p>
</body></html>

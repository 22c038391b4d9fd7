<%@ page contentType="application/x-java-jnlp-file; charset=UTF-8" %><%
	// The launch action put the filled JNLP file in the servlet context under the swa session id
	// and the key it names in "launchKey".
	Object key = request.getAttribute("launchKey");
	Object jnlp = application.getAttribute(String.valueOf(request.getAttribute("swa_sessionid")) + key);
	response.setHeader("Content-Disposition", "inline; filename=\"warranty.jnlp\"");
	out.print(jnlp == null ? "" : jnlp.toString());
%>

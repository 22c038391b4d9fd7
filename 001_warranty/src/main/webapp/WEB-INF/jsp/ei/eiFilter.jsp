<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.ralnoro.analytics.mfg.warranty.webapp.lpage.ei.model.TableColumnSearchOption" %>
<%@ include file="/WEB-INF/jsp/common.jspf" %>
<%-- The filter of the alerts table: per column a search operation and a value, posted to ApplyEIFilterAction. --%>
<html><head><title>Filter</title></head>
<body>
<%-- one form per column, so the operation posted is the one of the column it filters --%>
<%
	List options = (List) request.getAttribute("searchColumnOptions");
	for (int i = 0; options != null && i < options.size(); i++) {
		TableColumnSearchOption column = (TableColumnSearchOption) options.get(i);
%>
<form class="eiFilter" method="post" action="ApplyEIFilterAction.do?<%= sid(request) %>">
	<input type="hidden" name="eiFilterColumnIndex" value="<%= column.getColumnIndex() %>"/>
	<label><%= esc(column.getLabel()) %></label>
	<select name="eiFilterColumnOperation">
<%		for (Iterator it = column.getOptions().entrySet().iterator(); it.hasNext();) { Map.Entry option = (Map.Entry) it.next(); %>
		<option value="<%= option.getKey() %>"><%= esc(option.getValue()) %></option>
<%		} %>
	</select>
	<input type="text" name="eiFilterColumnCriteria"/>
	<input type="submit" value="<%= text("page.filter.apply.txt", request) %>"/>
</form>
<% } %>
</body></html>

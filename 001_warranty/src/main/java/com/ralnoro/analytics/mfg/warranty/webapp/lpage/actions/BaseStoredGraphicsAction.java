package com.ralnoro.analytics.mfg.warranty.webapp.lpage.actions;

import com.ralnoro.analytics.mfg.warranty.webapp.lpage.DefaultTableCellContentsRenderer;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.HyperLinkValue;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.util.WebUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.table.TableModel;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Base of the actions that stream what the graph actions stored: a graph image (kept in the
 * servlet context under the swa session id and the image key, see
 * DefaultGraphicsAction.setGraphicsInSession) or the grid of a graph (a table model kept in the
 * session under the table key, see DefaultGraphicsAction.setTablesInSession), named by a request
 * parameter. A missing or unknown key goes to STANDARD_ERROR with the reason in
 * "standardException".
 */
public abstract class BaseStoredGraphicsAction extends BaseAction {

	/** Request parameter naming the stored image. */
	public static final String IMAGE_KEY = "imageKey";
	/** Request parameter naming the stored table. */
	public static final String TABLE_KEY = "tableKey";

	protected ActionForward streamImage(ActionMapping mapping, HttpServletRequest request, HttpServletResponse response) throws IOException {
		String key = getValue(request, IMAGE_KEY);
		String swaSessionId = (String) request.getAttribute("swa_sessionid");
		ServletContext context = request.getSession().getServletContext();
		Object image = key == null ? null : context.getAttribute(swaSessionId + key);
		if (!(image instanceof byte[])) {
			return error(mapping, request, "DisplayImageAction.image.not.found.fmt", key);
		}
		byte[] bytes = (byte[]) image;
		response.setContentType(getImageContentType());
		response.setContentLength(bytes.length);
		OutputStream out = response.getOutputStream();
		out.write(bytes);
		out.flush();
		return null;
	}

	protected ActionForward streamTable(ActionMapping mapping, HttpServletRequest request, HttpServletResponse response) throws IOException {
		String key = getValue(request, TABLE_KEY);
		Object table = key == null ? null : getSession(request, key);
		if (!(table instanceof TableModel)) {
			return error(mapping, request, "DisplayTableAction.table.not.found.fmt", key);
		}
		TableModel model = (TableModel) table;
		DefaultTableCellContentsRenderer renderer = new DefaultTableCellContentsRenderer(getLocale(request));
		response.setContentType("text/html; charset=UTF-8");
		PrintWriter out = response.getWriter();
		out.println("<table class=\"graphTable\">");
		out.print("<tr>");
		for (int col = 0; col < model.getColumnCount(); col++) {
			out.print("<th>" + escape(model.getColumnName(col)) + "</th>");
		}
		out.println("</tr>");
		for (int row = 0; row < model.getRowCount(); row++) {
			out.print("<tr>");
			for (int col = 0; col < model.getColumnCount(); col++) {
				Object value = model.getValueAt(row, col);
				String cell = value instanceof HyperLinkValue ? value.toString() : escape(String.valueOf(renderer.getFormatedCellData(value)));
				out.print("<td>" + cell + "</td>");
			}
			out.println("</tr>");
		}
		out.println("</table>");
		out.flush();
		return null;
	}

	private ActionForward error(ActionMapping mapping, HttpServletRequest request, String messageKey, String key) {
		String message = WebUtil.getStringResource(messageKey, new Object[] { String.valueOf(key) }, request);
		request.setAttribute("standardException", new IllegalArgumentException(message));
		return mapping.findForward("STANDARD_ERROR");
	}

	private static String escape(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}

package com.ralnoro.analytics.mfg.queue.dcwebapp.view;

import com.ralnoro.analytics.mfg.queue.dcwebapp.DCConst;
import com.ralnoro.analytics.mfg.queueapi.client.ExecutionQueueInfo;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.view.AbstractView;

/**
 * Base of the console's views: each page is one HTML document built in a StringBuffer. The frame
 * (title, reload, link back to the menu, version) is written here; a subclass writes the page
 * content in {@link #getPageContent(StringBuffer, Map)} with the write helpers below. A text
 * argument of a helper is taken as a resource key when {@link #getStringForParameterKey(String, Map)}
 * knows it, else it is shown as it is.
 */
public abstract class BaseEmbeddedHtmlView extends AbstractView {

	/** Page of the console's menu, linked from every page. */
	public static final String HOME_PAGE = "home.dc";

	/** Model of the page being built on the current thread, for the helpers without a model parameter. */
	private static final ThreadLocal<Map<String, Object>> CURRENT_MODEL = new ThreadLocal<Map<String, Object>>();

	public BaseEmbeddedHtmlView() {
		setContentType("text/html;charset=UTF-8");
	}

	/**
	 * Writes the content of the page.
	 */
	protected abstract void getPageContent(StringBuffer sb, Map<String, Object> model) throws Exception;

	/**
	 * Adds the names of the model attributes the page cannot be built without; the page fails
	 * when one of them is missing. None by default.
	 */
	protected void registerRequiredModelAttributeNames(List<String> requiredNames) {
	}

	protected void renderMergedOutputModel(Map<String, Object> model, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		List<String> required = new ArrayList<String>();
		registerRequiredModelAttributeNames(required);
		for (int i = 0; i < required.size(); i++) {
			if (!model.containsKey(required.get(i))) {
				throw new IllegalStateException("Model attribute [" + required.get(i) + "] missing for view " + getClass().getName());
			}
		}
		StringBuffer content = new StringBuffer();
		CURRENT_MODEL.set(model);
		try {
			getPageContent(content, model);
		} finally {
			CURRENT_MODEL.remove();
		}

		String titleKey = (String)model.get(DCConst.MODELATTR_VIEW_TITLE_KEY);
		String title = (titleKey == null || titleKey.length() == 0) ? "" : text(titleKey, model);
		StringBuffer sb = new StringBuffer();
		sb.append("<!DOCTYPE html>").append(DCConst.EL).append("<html><head>").append(DCConst.EL);
		sb.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">").append(DCConst.EL);
		Object refreshSeconds = model.get(DCConst.MODELATTR_VIEW_REFRESH_SECONDS);
		if (refreshSeconds != null) {
			String refreshUrl = (String)model.get(DCConst.MODELATTR_VIEW_REFRESH_URL);
			sb.append("<meta http-equiv=\"refresh\" content=\"").append(refreshSeconds);
			if (refreshUrl != null) {
				sb.append("; url=").append(escape(refreshUrl));
			}
			sb.append("\">").append(DCConst.EL);
		}
		sb.append("<title>").append(title).append("</title>").append(DCConst.EL);
		sb.append("<style>table{border-collapse:collapse} th{background:#B0B4E0} td,th{padding:2px 6px}</style>").append(DCConst.EL);
		sb.append("</head><body>").append(DCConst.EL);
		sb.append("<p><a href=\"").append(HOME_PAGE).append("\">").append(text("dc.homeLink.txt", model)).append("</a></p>").append(DCConst.EL);
		sb.append("<h2>").append(title).append("</h2>").append(DCConst.EL);
		sb.append(content).append(DCConst.EL);
		Object version = model.get(DCConst.MODELATTR_DC_VERSION);
		if (version != null) {
			sb.append("<hr><p><small>").append(escape(text("dc.version.txt", model))).append(' ').append(escape(String.valueOf(version)))
				.append("</small></p>").append(DCConst.EL);
		}
		sb.append("</body></html>").append(DCConst.EL);

		response.setContentType(getContentType());
		PrintWriter out = response.getWriter();
		out.write(sb.toString());
		out.flush();
	}

	/**
	 * @return the text of a resource key of the console frame's bundle, or null when it has none
	 */
	protected String getStringForParameterKey(String key) {
		return RB.getStringResource(key);
	}

	/**
	 * @return the text of a resource key in the user's locale, or null when there is none
	 */
	protected String getStringForParameterKey(String key, Map<String, Object> model) {
		return RB.getStringResource(key, getUserLocale(model));
	}

	/**
	 * @return the locale of the user the page is for; the default locale when the model has none
	 */
	protected Locale getUserLocale(Map<String, Object> model) {
		Object locale = model == null ? null : model.get(DCConst.MODELATTR_USER_LOCALE);
		return locale instanceof Locale ? (Locale)locale : Locale.getDefault();
	}

	/** The text of a key, or the argument itself (escaped) when it is no key. */
	private String text(String keyOrText, Map<String, Object> model) {
		if (keyOrText == null) {
			return "";
		}
		String label = getStringForParameterKey(keyOrText, model);
		return (label == null || label.equals(keyOrText)) ? escape(keyOrText) : label;
	}

	private String text(String keyOrText) {
		return text(keyOrText, CURRENT_MODEL.get());
	}

	/** Escapes the characters that are special in HTML text and attribute values. */
	protected static String escape(String s) {
		if (s == null) {
			return "";
		}
		StringBuffer out = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	// ------------------------------------------------------------------ tables

	protected void writeStartTable(StringBuffer sb) {
		writeStartTable(sb, null, true, true);
	}

	/**
	 * @param width width of the table (e.g. "70%"), or null
	 * @param withBorder whether cells get a border
	 * @param withCellPadding whether cells get padding
	 */
	protected void writeStartTable(StringBuffer sb, String width, boolean withBorder, boolean withCellPadding) {
		sb.append("<table");
		if (width != null) {
			sb.append(" width=\"").append(width).append('"');
		}
		sb.append(" border=\"").append(withBorder ? 1 : 0).append("\" cellpadding=\"").append(withCellPadding ? 2 : 0)
			.append("\" cellspacing=\"0\">").append(DCConst.EL);
	}

	protected void writeEndTable(StringBuffer sb) {
		sb.append("</table>").append(DCConst.EL);
	}

	protected void writeTableTitle(StringBuffer sb, String titleKey) {
		sb.append("<h4>").append(text(titleKey)).append("</h4>").append(DCConst.EL);
	}

	protected void writeEmptyTableRow(StringBuffer sb, int columnCount) {
		writeEmptyTableRow(sb, columnCount, "dc.noItems.txt");
	}

	protected void writeEmptyTableRow(StringBuffer sb, int columnCount, String messageKey) {
		sb.append("<tr><td colspan=\"").append(columnCount).append("\" align=\"center\">").append(text(messageKey)).append("</td></tr>")
			.append(DCConst.EL);
	}

	/** A row of a label and its value. */
	protected void writeLabelCauseRow(StringBuffer sb, String labelKey, String value) {
		sb.append("<tr><td>").append(text(labelKey)).append("</td><td>").append(escape(value)).append("</td></tr>").append(DCConst.EL);
	}

	/**
	 * The header row of the execution queue table.
	 *
	 * @param withRuntimeCounts whether the columns of active, waiting and completed jobs are shown
	 */
	protected void writeExecutionQueueInfoHeader(StringBuffer sb, boolean withRuntimeCounts) {
		sb.append("<tr><th>").append(text("dc.execQueue.colNum.txt")).append("</th><th>").append(text("dc.execQueue.colName.txt"))
			.append("</th><th>").append(text("dc.execQueue.colWorkers.txt"));
		if (withRuntimeCounts) {
			sb.append("</th><th>").append(text("dc.execQueue.colActive.txt")).append("</th><th>").append(text("dc.execQueue.colWaiting.txt"))
				.append("</th><th>").append(text("dc.execQueue.colCompleted.txt"));
		}
		sb.append("</th></tr>").append(DCConst.EL);
	}

	/**
	 * One row of the execution queue table; idx is zero-based.
	 */
	protected void writeExecutionQueueInfo(StringBuffer sb, ExecutionQueueInfo info, int idx, boolean withRuntimeCounts) {
		sb.append("<tr><td align=\"right\">").append(idx + 1).append("</td><td>").append(escape(info.getQueueName()))
			.append("</td><td align=\"right\">").append(info.getWorkerCount());
		if (withRuntimeCounts) {
			sb.append("</td><td align=\"right\">").append(info.getActiveJobCount()).append("</td><td align=\"right\">")
				.append(info.getWaitingJobCount()).append("</td><td align=\"right\">").append(info.getCompletedJobCount());
		}
		sb.append("</td></tr>").append(DCConst.EL);
	}

	// ------------------------------------------------------------------ links

	/**
	 * Writes a link to a page of the console. The parameters come as name, value pairs; a value
	 * is written as given (a caller may join more parameters into it), escaped for HTML.
	 */
	protected void writeLink(StringBuffer sb, Map<String, Object> model, String labelKey, String page, String... paramNameValues) {
		sb.append("<a href=\"").append(escape(url(page, paramNameValues))).append("\">").append(text(labelKey, model)).append("</a>");
	}

	/**
	 * @param disabled when true only the label is written, without a link
	 */
	protected void writeLink(StringBuffer sb, Map<String, Object> model, String labelKey, String page, boolean disabled) {
		if (disabled) {
			sb.append(text(labelKey, model));
		} else {
			writeLink(sb, model, labelKey, page);
		}
	}

	private static String url(String page, String[] paramNameValues) {
		StringBuffer url = new StringBuffer(page);
		for (int i = 0; paramNameValues != null && i + 1 < paramNameValues.length; i += 2) {
			url.append(i == 0 ? '?' : '&').append(paramNameValues[i]).append('=').append(paramNameValues[i + 1]);
		}
		return url.toString();
	}

	/** A row of a description and a link. */
	protected void writeLabelLinkRow(StringBuffer sb, Map<String, Object> model, String descKey, String labelKey, String page) {
		writeLabelLinkRow(sb, model, descKey, labelKey, page, false);
	}

	/** A row of a description and a link, or only its label when disabled. */
	protected void writeLabelLinkRow(StringBuffer sb, Map<String, Object> model, String descKey, String labelKey, String page, boolean disabled) {
		sb.append("<tr><td>").append(text(descKey, model)).append("</td><td>");
		writeLink(sb, model, labelKey, page, disabled);
		sb.append("</td></tr>").append(DCConst.EL);
	}

	/** A row of a description and two links to two pages. */
	protected void writeLabelLinkRow(StringBuffer sb, Map<String, Object> model, String descKey, String labelKey, String page,
			String label2Key, String page2) {
		writeTwoLinkRow(sb, model, descKey, labelKey, page, label2Key, page2, new String[0]);
	}

	/** A row of a description, a link, and a second link to another page with one parameter. */
	protected void writeLabelLinkRow(StringBuffer sb, Map<String, Object> model, String descKey, String labelKey, String page,
			String label2Key, String page2, String paramName, String paramValue) {
		writeTwoLinkRow(sb, model, descKey, labelKey, page, label2Key, page2, new String[] {paramName, paramValue});
	}

	/** A row of a description, a link, and a second link to the same page with two parameters. */
	protected void writeLabelLinkRow(StringBuffer sb, Map<String, Object> model, String descKey, String labelKey, String page,
			String label2Key, String param1Name, String param1Value, String param2Name, String param2Value) {
		writeTwoLinkRow(sb, model, descKey, labelKey, page, label2Key, page, new String[] {param1Name, param1Value, param2Name, param2Value});
	}

	private void writeTwoLinkRow(StringBuffer sb, Map<String, Object> model, String descKey, String labelKey, String page,
			String label2Key, String page2, String[] params2) {
		sb.append("<tr><td>").append(text(descKey, model)).append("</td><td>");
		writeLink(sb, model, labelKey, page);
		sb.append("&nbsp;|&nbsp;");
		writeLink(sb, model, label2Key, page2, params2);
		sb.append("</td></tr>").append(DCConst.EL);
	}

	/** A row of a description and a link to a page with one parameter. */
	protected void writeLabelLinkRowWithParam(StringBuffer sb, Map<String, Object> model, String descKey, String labelKey, String page,
			String paramName, String paramValue) {
		sb.append("<tr><td>").append(text(descKey, model)).append("</td><td>");
		writeLink(sb, model, labelKey, page, paramName, paramValue);
		sb.append("</td></tr>").append(DCConst.EL);
	}

	/** A link to an anchor of the same page. */
	protected void writeAnchor(StringBuffer sb, Map<String, Object> model, String anchorName, String labelKey) {
		sb.append("<a href=\"#").append(escape(anchorName)).append("\">").append(text(labelKey, model)).append("</a>");
	}

	// ------------------------------------------------------------------ text

	protected void writePara(StringBuffer sb, String textKey) {
		sb.append("<p>").append(text(textKey)).append("</p>").append(DCConst.EL);
	}

	/** A note above the content; the message may hold HTML (e.g. a link). */
	protected void writeNote(StringBuffer sb, Map<String, Object> model, String message) {
		sb.append("<p><i>").append(message == null ? "" : message).append("</i></p>").append(DCConst.EL);
	}

	protected void writeBoldLine(StringBuffer sb, String textKey) {
		sb.append("<b>").append(text(textKey)).append("</b><br>").append(DCConst.EL);
	}

	/** A bold section title that is the target of an anchor link. */
	protected void writeBreakLine(StringBuffer sb, Map<String, Object> model, String textKey, String anchorName) {
		sb.append("<a name=\"").append(escape(anchorName)).append("\"></a><b>").append(text(textKey, model)).append("</b><br>").append(DCConst.EL);
	}

	protected void writeHeading(StringBuffer sb, Map<String, Object> model, int level, String textKey) {
		sb.append("<h").append(level).append('>').append(text(textKey, model)).append("</h").append(level).append('>').append(DCConst.EL);
	}

	protected void writeListItem(StringBuffer sb, String textKey) {
		sb.append("<li>").append(text(textKey)).append("</li>").append(DCConst.EL);
	}

	/**
	 * Writes the non-empty parameters of the request as hidden fields, so a form posts them on.
	 */
	protected void appendRequestParameterHiddenFields(StringBuffer sb, Map<String, Object> model) {
		Object params = model.get(DCConst.MODELATTR_REQUEST_PARAMETERS);
		if (!(params instanceof Map)) {
			return;
		}
		for (Iterator it = ((Map)params).entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry)it.next();
			String[] values = (String[])entry.getValue();
			for (int i = 0; values != null && i < values.length; i++) {
				if (values[i] == null || values[i].length() == 0) {
					continue;
				}
				sb.append("<input type=\"hidden\" name=\"").append(escape(String.valueOf(entry.getKey()))).append("\" value=\"")
					.append(escape(values[i])).append("\"/>").append(DCConst.EL);
			}
		}
	}
}

package com.ralnoro.analytics.mfg.queue.dcwebapp.view;

import com.ralnoro.analytics.mfg.queue.dcwebapp.DCConst;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Shows the tables a controller computed (model attribute {@value #MODELATTR_TABLES}, a List of
 * {@link Table}), one below the other. A cell is written by its type: a {@link Link} as a link to
 * a console page, a Date and a Number in the user's locale, anything else as text.
 */
public class TableView extends BaseEmbeddedHtmlView {

	public static final String MODELATTR_TABLES = "modattrTables";

	protected void registerRequiredModelAttributeNames(List<String> requiredNames) {
		requiredNames.add(MODELATTR_TABLES);
	}

	protected void getPageContent(StringBuffer sb, Map<String, Object> model) throws Exception {
		List tables = (List)model.get(MODELATTR_TABLES);
		for (int t = 0; t < tables.size(); t++) {
			Table table = (Table)tables.get(t);
			if (table._title != null) {
				writeHeading(sb, model, 4, table._title);
			}
			writeStartTable(sb);
			sb.append("<tr>");
			for (int i = 0; i < table._columnKeys.length; i++) {
				sb.append("<th>").append(escape(text(table._columnKeys[i], model))).append("</th>");
			}
			sb.append("</tr>").append(DCConst.EL);
			if (table._rows.isEmpty()) {
				writeEmptyTableRow(sb, table._columnKeys.length);
			}
			for (int r = 0; r < table._rows.size(); r++) {
				Object[] row = table._rows.get(r);
				sb.append("<tr>");
				for (int i = 0; i < row.length; i++) {
					sb.append(row[i] instanceof Number ? "<td align=\"right\">" : "<td>");
					writeCell(sb, model, row[i]);
					sb.append("</td>");
				}
				sb.append("</tr>").append(DCConst.EL);
			}
			writeEndTable(sb);
		}
	}

	private void writeCell(StringBuffer sb, Map<String, Object> model, Object value) {
		if (value instanceof Link) {
			Link link = (Link)value;
			writeLink(sb, model, link._label, link._page, link._params);
		} else if (value instanceof Date) {
			sb.append(escape(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, getUserLocale(model)).format((Date)value)));
		} else if (value instanceof Number) {
			sb.append(escape(NumberFormat.getInstance(getUserLocale(model)).format(value)));
		} else if (value != null) {
			sb.append(escape(value.toString()));
		}
	}

	/** The text of a resource key of the console's bundle, else the argument itself. */
	private String text(String keyOrText, Map<String, Object> model) {
		String label = getStringForParameterKey(keyOrText, model);
		return label == null ? keyOrText : label;
	}

	/**
	 * A table of a page: an optional title (a resource key or a text), the resource keys of its
	 * column headings and its rows of cells.
	 */
	public static class Table {
		private final String _title;
		private final String[] _columnKeys;
		private final List<Object[]> _rows = new ArrayList<Object[]>();

		public Table(String title, String... columnKeys) {
			_title = title;
			_columnKeys = columnKeys;
		}

		public Table addRow(Object... cells) {
			_rows.add(cells);
			return this;
		}
	}

	/**
	 * A cell that links to a page of the console, with parameters as name, value pairs (the values
	 * are URL-encoded here).
	 */
	public static class Link {
		private final String _label;
		private final String _page;
		private final String[] _params;

		public Link(String label, String page, String... paramNameValues) {
			_label = label;
			_page = page;
			_params = paramNameValues.clone();
			for (int i = 1; i < _params.length; i += 2) {
				_params[i] = URLEncoder.encode(_params[i], StandardCharsets.UTF_8);
			}
		}
	}
}

package com.ralnoro.analytics.mfg.warranty.coreapi.graph.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * The data of a graph or table view, read from the XML data resource of the analysis result in
 * the generic XML table layout: one element per row under the root, one child element per
 * variable holding its value (a "label" attribute gives the variable's description). Numeric
 * text is read as Double. Rows can be restricted with a where clause.
 */
public class GraphData implements Serializable {
	private static final long serialVersionUID = 16448L;

	private static final Pattern CONDITION = Pattern.compile(
		"\\s*(\\w+)\\s*(<=|>=|\\^=|!=|<>|=|<|>|\\bEQ\\b|\\bNE\\b|\\bLE\\b|\\bGE\\b|\\bLT\\b|\\bGT\\b)\\s*('[^']*'|\"[^\"]*\"|[^\\s]+)\\s*",
		Pattern.CASE_INSENSITIVE);

	private final List _variableIds = new ArrayList();
	private final List _variableDescriptions = new ArrayList();
	private final List _allRows = new ArrayList();
	private List _rows;

	/**
	 * @throws IllegalArgumentException when the XML cannot be read
	 */
	public GraphData(String xml) {
		Element root;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setExpandEntityReferences(false);
			root = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
		}
		catch (ParserConfigurationException e) {
			throw new IllegalArgumentException("cannot read graph data: " + e.getMessage());
		}
		catch (SAXException e) {
			throw new IllegalArgumentException("cannot read graph data: " + e.getMessage());
		}
		catch (IOException e) {
			throw new IllegalArgumentException("cannot read graph data: " + e.getMessage());
		}
		List rowMaps = new ArrayList();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) {
				continue;
			}
			Map row = new LinkedHashMap();
			for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
				if (c instanceof Element) {
					Element ce = (Element) c;
					String var = ce.getTagName();
					if (!_variableIds.contains(var)) {
						_variableIds.add(var);
						_variableDescriptions.add(ce.hasAttribute("label") ? ce.getAttribute("label") : var);
					}
					row.put(var, toValue(ce.getTextContent()));
				}
			}
			rowMaps.add(row);
		}
		for (Iterator it = rowMaps.iterator(); it.hasNext();) {
			Map m = (Map) it.next();
			Object[] row = new Object[_variableIds.size()];
			for (int i = 0; i < row.length; i++) {
				row[i] = m.get(_variableIds.get(i));
			}
			_allRows.add(row);
		}
		_rows = _allRows;
	}

	public int getNumberVariables() {
		return _variableIds.size();
	}

	/** The name of the index-th variable (0-based). */
	public Object getVariableId(int index) {
		return _variableIds.get(index);
	}

	/** The description (label) of the index-th variable (0-based). */
	public Object getVariableDescription(int index) {
		return _variableDescriptions.get(index);
	}

	/** The index of the variable (case ignored), or -1. */
	public int getVariableIndex(String variableId) {
		for (int i = 0; i < _variableIds.size(); i++) {
			if (((String) _variableIds.get(i)).equalsIgnoreCase(variableId)) {
				return i;
			}
		}
		return -1;
	}

	public int getNumberRows() {
		return _rows.size();
	}

	/** The value of a variable (0-based) in a row (0-based). */
	public Object getValue(int row, int variable) {
		return ((Object[]) _rows.get(row))[variable];
	}

	/**
	 * Keeps the rows meeting the condition: comparisons "variable op value" (op one of = ^= != <>
	 * < <= > >= EQ NE LT LE GT GE; quoted values are text) joined by AND.
	 *
	 * @param fromAllRows true to filter all rows, false to filter the rows kept so far
	 * @throws IllegalArgumentException for a condition that cannot be read
	 */
	public void applyWhereClause(String whereClause, boolean fromAllRows) {
		String[] terms = whereClause.trim().split("(?i)\\s+AND\\s+");
		List source = fromAllRows ? _allRows : _rows;
		List kept = new ArrayList();
		for (Iterator it = source.iterator(); it.hasNext();) {
			Object[] row = (Object[]) it.next();
			boolean ok = true;
			for (int i = 0; ok && i < terms.length; i++) {
				ok = matches(row, terms[i]);
			}
			if (ok) {
				kept.add(row);
			}
		}
		_rows = kept;
	}

	private boolean matches(Object[] row, String term) {
		Matcher m = CONDITION.matcher(term);
		if (!m.matches()) {
			throw new IllegalArgumentException("cannot read condition: " + term);
		}
		int var = getVariableIndex(m.group(1));
		if (var < 0) {
			throw new IllegalArgumentException("unknown variable in condition: " + term);
		}
		String op = m.group(2).toUpperCase();
		String lit = m.group(3);
		Object value = lit.startsWith("'") || lit.startsWith("\"") ? lit.substring(1, lit.length() - 1) : toValue(lit);
		Object actual = row[var];
		int cmp;
		if (actual instanceof Double && value instanceof Double) {
			cmp = ((Double) actual).compareTo((Double) value);
		}
		else {
			cmp = String.valueOf(actual).compareTo(String.valueOf(value));
		}
		if (op.equals("=") || op.equals("EQ")) {
			return cmp == 0;
		}
		if (op.equals("^=") || op.equals("!=") || op.equals("<>") || op.equals("NE")) {
			return cmp != 0;
		}
		if (op.equals("<") || op.equals("LT")) {
			return cmp < 0;
		}
		if (op.equals("<=") || op.equals("LE")) {
			return cmp <= 0;
		}
		if (op.equals(">") || op.equals("GT")) {
			return cmp > 0;
		}
		return cmp >= 0;
	}

	private static Object toValue(String text) {
		String t = text == null ? null : text.trim();
		if (t == null || t.length() == 0) {
			return null;
		}
		try {
			return Double.valueOf(t);
		}
		catch (NumberFormatException e) {
			return t;
		}
	}
}

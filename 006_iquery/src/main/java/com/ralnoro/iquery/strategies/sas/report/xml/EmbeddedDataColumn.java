package com.ralnoro.iquery.strategies.sas.report.xml;

/**
 * Description of one column of EmbeddedData: name, label, type ("String" or "Numeric"),
 * encoding of the values ("text") and the server's format, as written to and read from the
 * embedded data XML.
 */
public class EmbeddedDataColumn {

	private String m_name;

	private String m_label;

	private String m_type;

	private String m_encoding;

	private String m_sasFormat;

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		m_name = name;
	}

	public String getLabel() {
		return m_label;
	}

	public void setLabel(String label) {
		m_label = label;
	}

	public String getType() {
		return m_type;
	}

	public void setType(String type) {
		m_type = type;
	}

	public String getEncoding() {
		return m_encoding;
	}

	public void setEncoding(String encoding) {
		m_encoding = encoding;
	}

	public String getSASFormat() {
		return m_sasFormat;
	}

	public void setSASFormat(String sasFormat) {
		m_sasFormat = sasFormat;
	}
}

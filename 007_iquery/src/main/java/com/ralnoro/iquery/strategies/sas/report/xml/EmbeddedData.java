package com.ralnoro.iquery.strategies.sas.report.xml;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.MaxCellsExceededException;
import com.ralnoro.iquery.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class EmbeddedData implements com.ralnoro.iquery.generation2.EmbeddedData {
	public static final String ENCODING_UTF8 ="UTF-8";

	public static final String MAXNUMBEROFCELLS_PROPERTY_KEY = "SAS.IQ.EmbeddedData.MaxNumberOfCells";
	
	protected static final int MAJOR_VERSION = 1;

	protected static final int MINOR_VERSION = 0;

	// bogus setter to make the beans happy
	protected String m_strID;

	protected List /*EmbeddedDataColumn*/  m_columns;

	protected List /*List<String>*/ m_dataValues;

	protected Date _resultSetDate = null;

	/**
	 * Keys of the form "row:column" for values that were null in the source.
	 */
	private Collection /*String*/ wasNullTrueList = new HashSet();  //We use this bean to mimic a wasNullTrue for the string that is returned	
	/**
	 * Creates a new embedded data object and attempts to fill attributes using
	 * information in the given xml string.
	 * 
	 * @param xml
	 *            The xml fragment describing the data.
	 */
	public EmbeddedData(String xml) {
		// _prepareDocument logs parse failures and returns null, so getDocumentElement then throws
		// NullPointerException.
		_initialize(_prepareDocument(xml).getDocumentElement());
	}

	public EmbeddedData(InputStream is) {
		_initialize(_prepareDocumentFromStream(is).getDocumentElement());
	}
	
	public EmbeddedData(Element embeddedData) {
		_initialize(embeddedData);
	}
	
	public EmbeddedData (ResultSet rs) throws SQLException {
		_initialize(rs);
	}

	public EmbeddedData (ResultSet rs, BusinessQuery bq) throws SQLException {
		_initialize(rs, bq);
	}
	
	protected void _initialize(Element xml) {
		m_columns = new ArrayList();
		m_dataValues = new Vector();
		_parseXML(xml);
	}

	/**
	 * Columns are paired with result items by position. JDBC column c (1-based) uses
	 * resultItems[c-1], so the item list needs at least getColumnCount() entries in result-set
	 * order.
	 */
	protected void _initialize(ResultSet rs, BusinessQuery bq) throws SQLException {
		m_columns = new ArrayList();

		ResultSetMetaData rsmd = rs.getMetaData();
		int cols = rsmd.getColumnCount();
		
		//We are assuming that resultSet and the BQ metadata is always synched.  In general, this may not be true.
		List /*ResultItem*/ resultItems = bq.getResultItems();
		
		for (int c = 1; c <= cols; ++c) {
			DataItem dataItem = (DataItem) resultItems.get(c - 1);
			EmbeddedDataColumn col = createColumn(rsmd, bq, dataItem, c);
			
			//The "name" of this column of data is the resultSetID of the dataItem
			col.setName(dataItem.getResultSetID());
			
			// A null format leaves SASFormat unset, so write() emits no SASFormat attribute.
			String	format = dataItem.getFormat();

			if (format != null) {
				//Update the format of the column from the data item
				col.setSASFormat(format);
			}
			
			m_columns.add(col);
		}

		// The cursor is consumed here and is left after the last row.
		m_dataValues = createValuesList (rs, cols);
	}
	
	protected void _initialize(ResultSet rs) throws SQLException {
		m_columns = new ArrayList();
		
		ResultSetMetaData rsmd = rs.getMetaData();
		
		int cols = rsmd.getColumnCount();
		
		for (int c = 1; c <= cols; ++c) {
			EmbeddedDataColumn col = createColumn (rsmd, c);
			m_columns.add(col);
		}
		
		m_dataValues = createValuesList (rs, cols);
	}

	private EmbeddedDataColumn createColumn(ResultSetMetaData rsmd, int col) throws SQLException {
		EmbeddedDataColumn columnMeta = new EmbeddedDataColumn();
		columnMeta.setName (rsmd.getColumnName(col));
		columnMeta.setLabel (rsmd.getColumnLabel(col));
		columnMeta.setEncoding ("text"); //HACK... for now set everything to be text.
		if ( isSqlNumeric (rsmd.getColumnType(col)) ) {
			columnMeta.setType("Numeric");
		}
		else {
			columnMeta.setType("String");
		}
		return columnMeta;
	}

	/**
	 * A column is Numeric only when the query returns unformatted data and the item's expression
	 * type is numeric; formatted output is text, so it is String.
	 */
	private EmbeddedDataColumn createColumn(ResultSetMetaData rsmd, BusinessQuery bq, DataItem dataItem, int col) throws SQLException {
		EmbeddedDataColumn columnMeta = new EmbeddedDataColumn();
		columnMeta.setName (rsmd.getColumnName(col));
		columnMeta.setLabel (rsmd.getColumnLabel(col));
		columnMeta.setEncoding ("text"); //HACK... for now set everything to be text.
		if ( bq.getQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA) && isSasNumeric(dataItem) ) {
			columnMeta.setType("Numeric");
		}
		else {
			columnMeta.setType("String");
		}
		return columnMeta;
	}

	/**
	 * True only for expression types 2, 4, 5 and 6. getExpression() must be non-null for every
	 * item passed here.
	 */
	private static boolean isSasNumeric(DataItem dataItem) {
		int exprType = dataItem.getExpression().getExpressionType();
		// expression types that yield numeric values
		boolean isNumeric = (exprType == 2) ||
			(exprType == 4) || 
			(exprType == 5) ||
		    (exprType == 6);
		
		return isNumeric;
	}

	/**
	 * DATE, TIME and TIMESTAMP count as Numeric alongside the listed number types. Every other
	 * JDBC type, BIGINT and REAL among them, maps to String.
	 */
	private static boolean isSqlNumeric (int sqlType) {
		switch (sqlType) {
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.FLOAT:
			case Types.DOUBLE:
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
				return true;
				
			default:
				return false;
		}		
	}

	/**
	 * Reads every remaining row as strings through getString and records null cells as missing.
	 * The cell cap comes from the MaxNumberOfCells system property; when it is absent, empty or
	 * unparsable, the cap stays at Integer.MAX_VALUE. The count runs across rows: with a cap of 6
	 * and 3 columns, two full rows are read and the first cell of the third row throws. A cap of 0
	 * or below throws on the first cell.
	 */
	private Vector /*List<String>*/ createValuesList(ResultSet rs, int cols) throws SQLException {
		String maxCellsStr = System.getProperty(MAXNUMBEROFCELLS_PROPERTY_KEY);
		int maxCellsAllowed = Integer.MAX_VALUE;
		
		if ( maxCellsStr != null && maxCellsStr.length() > 0 ) {
			try {
				maxCellsAllowed = Integer.parseInt(maxCellsStr);
			} catch (NumberFormatException e) {
				//Just ignore... an unparsable System property leaves the default value in place
			}
		}		
		
		int cellsCollected = 0;
		
		//Because on error conditions, we throw a SQLException, create result list
		Vector results = new Vector();
		
		//HACK... just do everything a string for now.
		while (rs.next()) {
			List list = new ArrayList(cols);
			
			for (int c = 1; c <= cols; ++c) {
				list.add(rs.getString(c));
				
				if ( rs.wasNull() ) {
					// Missing keys are 0-based and use this row's index in results, so the first
					// row read, column 1, is recorded as "0:0". write() and toString() look cells
					// up with the same 0-based indexes.
					addMissing (results.size(), c - 1);		
				}
				
				//We need to provide some protection from blowing out memory
				if ( ++cellsCollected > maxCellsAllowed ) {
					// The limit surfaces as an SQLException whose cause is
					// MaxCellsExceededException, so it passes through methods that only declare
					// SQLException; rows read so far are dropped with the local Vector.
					Throwable exception = new MaxCellsExceededException(
							IQDataServicesResourceBundle.getMessageString("EmbeddedData.createValuesList.numberOfCellsExceeded.fmt.txt", //$NON-NLS-1$
									new Object[] { new Integer(maxCellsAllowed) }));
					
					SQLException sqlException = new SQLException();
					sqlException.initCause(exception);
					
					throw sqlException;
				}
			}

			results.add(list);
		}
		
		return results;
	}
	
	public void setID(String strID) {
		m_strID = strID;
	}

	public Date getResultSetDate() {
		return _resultSetDate;
	}

	/**
	 * Sets the _resultSetDate to the given arg
	 * @param resultSetDate 
	 */
	public void setResultSetDate(Date resultSetDate) {
		this._resultSetDate = resultSetDate;
	}

	public String getID() {
		return m_strID;
	}

	/**
	 * Writes itself as XML into the given element.
	 * @param parent the nodes parent node to append to.
	 */
    public void write(Element parent) {
        // Elements come from the parent's owner document, so parent must belong to a document.
        Document doc = parent.getOwnerDocument();

        /*For 4GL processing of the XML document, we have to have the date set. 
         * In some cases this may not be set.  Setting it to be current date may not be viable
         * as the data could come from a Database ResultSet.
         */
        Date dateToWrite = getResultSetDate();		
        
        // The Date element appears only when a date is set. It uses the same pattern that
        // _parseXML reads. SSSS pads milliseconds to four digits (5 ms becomes "0005"), and Z
        // writes a numeric offset such as -0500.
        if (dateToWrite != null) {
            //Prep for outputting the date.  The format is similar to the SQL timestamp getString() value formated
            //as the SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSS z")
        	//BUT, to keep out services output consistent, we use ':' instead of the standard '.'
        	
        	SimpleDateFormat outputDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss:SSSSZ");

        	String outputDate =  outputDateFormat.format(dateToWrite);
        	
            Element	date = doc.createElement("Date");
            parent.appendChild(date);
            date.setAttribute("value", outputDate);		        
        }

		Element	vars = doc.createElement("Variables");
		parent.appendChild(vars);

		for ( int c = 0; c < m_columns.size(); ++c ) {
			EmbeddedDataColumn col = (EmbeddedDataColumn) m_columns.get(c);
			Element	el = doc.createElement("Variable");
			vars.appendChild(el);
			el.setAttribute("name", col.getName());
			el.setAttribute("label", col.getLabel());
			el.setAttribute("type", col.getType());

			String	enc = col.getEncoding();
			// A null or empty encoding is written as "Text". The lowercase "text" set by
			// createColumn is written as it stands.
			if ( enc == null || enc.length() == 0 ) {
				el.setAttribute("encoding", "Text");
			} else {
				el.setAttribute("encoding", enc);
			}

			String fmt = col.getSASFormat();
			if (fmt != null && fmt.length() > 0 ) {
				el.setAttribute("SASFormat", fmt);
			}
		}

		Element	valuesList = doc.createElement("ValuesList");
		parent.appendChild(valuesList);
		// valuesCount is the number of rows, not the number of cells.
		valuesList.setAttribute("valuesCount", Integer.toString(m_dataValues.size()));

		for ( int r = 0; r < m_dataValues.size(); ++r ) {
			List	row = (List) m_dataValues.get(r);
			Element	values = doc.createElement("Values");
			valuesList.appendChild(values);

			for ( int v = 0; v < row.size(); ++v ) {
				String	value = (String) row.get(v);
				Element el = doc.createElement("Value");
				
				// The empty "missing" attribute is the only marker of a missing cell. Text may
				// still follow it, as with XML-parsed cells, so readers must check the attribute
				// rather than the content.
				if ( isMissing(r, v) ) {
					el.setAttribute("missing", "");					
				}
				
				values.appendChild(el);

				//Don't bother to add if the value is null.
				if ( value != null ) {
					el.appendChild(doc.createTextNode(value));
				}
			}
		}

    }
    
    /**
     * Records the missing value into wasNullTrueList as "rowNum:colNum"
     * @param rowNum
     * @param colNum
     */
	private void addMissing(int rowNum, int colNum) {
		String s = new StringBuffer()
			.append(Integer.toString(rowNum)).append(":")
			.append(Integer.toString(colNum)).toString();
		if (Logger.isDebugEnabled(this)) {
			Logger.debug("addMissing(" + s + ")", this);
		}
	
		wasNullTrueList.add(s);		
	}
	
	/**
	 * The complement of ResultSet.wasNull().	Returns true if the datum at coordinate [rowNum, colNum] was supplied by 
	 * a null value in the underlying result set.  The wasNullList was built on EmbeddedData object construction 
	 * @param rowNum row index
	 * @param colNum column index
	 * @return true if the value at the coordinate is missing
	 */
	boolean isMissing(int rowNum, int colNum) {
		boolean result = false;
		
		String s = new StringBuffer()
			.append(Integer.toString(rowNum)).append(":")
			.append(Integer.toString(colNum)).toString();
		
		if (wasNullTrueList.contains(s)) {
			result = true;
		}
		
		if (Logger.isDebugEnabled(this)) {
			Logger.debug("isMissing(" + s + ") returns " + result, this);
		}
	
		return result;
	}

	/**
	 * Returns the string value at the given coordinate i.e.,
	 * row rowNo, column colNo.
	 * @param rowNo row number, zero indexed.
	 * @param colNo column number, zero indexed.
	 */
	public String getString(int rowNo, int colNo) {
		// A cell that was SQL NULL in a ResultSet comes back as null, while an empty Value parsed
		// from XML comes back as ""; use isMissing to tell missing cells apart. Indexes out of
		// range throw IndexOutOfBoundsException.
		return (String) ((List) m_dataValues.get(rowNo)).get(colNo);
	}

	public EmbeddedDataColumn getColumn(int colNo) {
		return (EmbeddedDataColumn) m_columns.get(colNo);
	}

	/**
	 * Returns the type of the given column.
	 * @param colNo
	 * @return String
	 */
	public String getColumnType(int colNo) {
		return ((EmbeddedDataColumn)m_columns.get(colNo)).getType();
	}

	/**
	 * Returns the name of the given column.
	 * @param colNo
	 * @return String
	 */
	public String getColumnName(int colNo) {
		return ((EmbeddedDataColumn)m_columns.get(colNo)).getName();
	}

	/**
	 * Returns the label of the given column.
	 * @param colNo
	 * @return String
	 */
	public String getColumnLabel(int colNo) {
		return ((EmbeddedDataColumn)m_columns.get(colNo)).getLabel();
	}

	/**
	 * Returns the SASFormat of the given column.
	 * @param colNo
	 * @return String
	 */
	public String getColumnSASFormat(int colNo) {
		return ((EmbeddedDataColumn)m_columns.get(colNo)).getSASFormat();
	}

	public int getColumnCount() {
		return m_columns.size();
	}

	public int getRowCount() {
		return m_dataValues.size();
	}

	/**
	 * Builds only the Variables and ValuesList fragments, with no Date and no enclosing element.
	 * Only a '<' or '>' in a label or value triggers UTF-8 URL encoding, so "a<b" becomes "a%3Cb".
	 * Names, types and formats are appended unchanged.
	 */
	public String toString() {
		StringBuffer	toReturn = new StringBuffer();

		toReturn.append("<Variables>\n");

		for ( int c = 0; c < m_columns.size(); ++c ) {
			EmbeddedDataColumn col = (EmbeddedDataColumn) m_columns.get(c);
			toReturn.append("<Variable ");

			toReturn.append("name=\"");
			toReturn.append(col.getName());

			toReturn.append("\" label=\"");
			String	label = col.getLabel();
			
			if ( label != null ) {
				 //If any of the special xml characters are found, do a URLEncoding.
				if ( label.indexOf('<') > -1 || label.indexOf('>') > -1 ) {
					try {
						label = URLEncoder.encode(label, ENCODING_UTF8);
					} catch (UnsupportedEncodingException e) {
						Logger.error(e.getLocalizedMessage(), this, e);
					}
				}
			}

			toReturn.append(label);

			toReturn.append("\" type=\"");
			toReturn.append(col.getType());

			toReturn.append("\" encoding=\"");
			toReturn.append(col.getEncoding());

			toReturn.append("\"");
			
			String fmt = col.getSASFormat();
			if (fmt != null && fmt.length() > 0 ) {
				toReturn.append(" SASFormat=\"");
				toReturn.append(fmt);
				toReturn.append("\"");
			}

			toReturn.append("/>\n");
		}

		toReturn.append("</Variables>\n");

		toReturn.append("<ValuesList>\n");
		for ( int r = 0; r < m_dataValues.size(); ++r ) {
			List	row = (List) m_dataValues.get(r);
			toReturn.append("<Values>\n");

			for ( int v = 0; v < row.size(); ++v ) {
				String	value = (String) row.get(v);
				if ( isMissing(r, v) ) {
					toReturn.append("<Value missing=\"\">");
				} else {
					toReturn.append("<Value>");				
				}
				
				//If any of the special xml characters are found, do a URLEncoding.
				if ( value != null ) {
					if ( value.indexOf('<') > -1 || value.indexOf('>') > -1) {
						try {
							value = URLEncoder.encode(value, ENCODING_UTF8);
						} catch (UnsupportedEncodingException e) {
							Logger.error(e.getLocalizedMessage(), this);
							e.printStackTrace();
						}
					}				
				}

				toReturn.append(value);
				toReturn.append("</Value>\n");
			}
			toReturn.append("</Values>\n");
		}
		toReturn.append("</ValuesList>");

		return toReturn.toString();
    }

	/**
	 * getElementsByTagName searches all descendants, and only the first Date, Variables and
	 * ValuesList found are used.
	 */
	protected void _parseXML(Element xml) {
		// get the date of the result set, if its been set.  This is an optional value in the XML
		NodeList	nl2 = xml.getElementsByTagName("Date");
		Element		em2 = (Element) nl2.item(0);
		
		// An unparsable date is logged, and the result-set date is then set to null.
		if ( em2 != null ) {
	    	String
	    		dateDefStr = "yyyy-MM-dd'T'HH:mm:ss:SSSSZ";
	    	
	    	String
	    		strDate = em2.getAttribute("value");
	    	
	    	SimpleDateFormat
	    		dateTimeFormat = new SimpleDateFormat (dateDefStr);
	    	
	    	Date
	    		parsedDate = null;
	    	
	    	try {
				parsedDate = dateTimeFormat.parse(strDate);
			} 
	    	catch (ParseException e) {
				Logger.error("Error:  could not parse date information.", this, e);
			}
			
			setResultSetDate( parsedDate );
		}
		
		NodeList	nl = xml.getElementsByTagName("Variables");

		if ( nl.getLength() > 0 ) {
			NodeList	vars = ((Element) nl.item(0)).getElementsByTagName("Variable");
			NamedNodeMap	attrs;
			Element			elVar;
			EmbeddedDataColumn	col;

			for ( int c = 0; c < vars.getLength(); ++c ) {
				elVar = (Element) vars.item(c);
				attrs = elVar.getAttributes();

				col = new EmbeddedDataColumn();
				
				// When an attribute is absent, the label falls back to the name, the encoding to
				// "Text", the type to "String" and SASFormat to null; the name itself falls back
				// to "".
				String	colName = _getAttribute("name", attrs, "");
				col.setName(colName);
				col.setLabel(_getAttribute("label", attrs, colName));
				col.setEncoding(_getAttribute("encoding", attrs, "Text"));
				col.setType(_getAttribute("type", attrs, "String"));
				col.setSASFormat(_getAttribute("SASFormat", attrs, null));

				m_columns.add(col);
			}
		} else {
			// Without a Variables element, we use the first row
			// as column count indicator.
			int findCount = findNumberOfColumns(xml);
			// Generated names run "col0", "col1", and so on; three Value elements in the first row
			// give col0 to col2. With no ValuesList or no row the count is 0, and no values are
			// read.
			for (int i = 0; i < findCount; i++) {
				EmbeddedDataColumn col = new EmbeddedDataColumn();
				String colName = "col" + i;
				col.setName(colName);
				col.setLabel(colName);
				col.setEncoding("Text");
				col.setType("String");
				col.setSASFormat(null);

				m_columns.add(col);
			}
		}

		int	cols = m_columns.size();
		if ( cols > 0 ) {
			Element	valuesList = (Element) xml.getElementsByTagName("ValuesList").item(0);
			NodeList	rows = valuesList == null ? null : valuesList.getElementsByTagName("Values");
			NodeList	nodes;
			List	values;
			int		numRows = rows == null ? 0 : rows.getLength();
			
			for ( int r = 0; r < numRows; ++r ) {
				nodes = ((Element) rows.item(r)).getElementsByTagName("Value");
				values = new ArrayList(cols);
				// Every Value in the row is kept, so a row may hold more or fewer cells than there
				// are columns. n is the 0-based cell index used for the missing key.
				for ( int n = 0; n < nodes.getLength(); ++n ) {
					Element el = (Element) nodes.item(n);
					if (el.hasAttribute("missing")) {
						addMissing(r, n);
					}
					NodeList children = el.getChildNodes();
					// Only the first child node is taken. A Value with no children becomes "", and
					// text split across several child nodes keeps just its first part.
					Node	text = children.item(0);
					if ( text != null ) {
						values.add(text.getNodeValue());
					} else {
						values.add("");
					}
				}
				m_dataValues.add(values);
			}
		}
	}

	/**
	 * Counts the Value elements in the first Values under the first ValuesList, and returns 0 when
	 * either is absent.
	 */
	private int findNumberOfColumns(Element xml) {
		int findCount = 0;
		Element valuesList = (Element) xml.getElementsByTagName("ValuesList")
				.item(0);

		if (valuesList != null) {
			Element values = (Element) valuesList
					.getElementsByTagName("Values").item(0);
			if (values != null) {
				findCount = values.getElementsByTagName("Value").getLength();
			}
		}
		return findCount;
	}

	/**
	 * Returns defVal only when the attribute is absent; a present but empty attribute gives "".
	 */
	protected String _getAttribute(String key, NamedNodeMap attrs, String defVal) {
		String	toReturn = defVal;
		Node	attr = attrs.getNamedItem(key);

		if ( attr != null ) {
			toReturn = attr.getNodeValue();
		}

		return toReturn;
	}

	/**
	 * Parses the given XML string into a document.
	 * @return the parsed document, or null if parsing failed.
	 */
	public static Document _prepareDocument(String xmlView) {
		Document	doc = null;
		DocumentBuilder	docBuilder;
		DocumentBuilderFactory	docBuilderFactory;

		try {
			docBuilderFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setXIncludeAware(false);
			docBuilderFactory.setExpandEntityReferences(false);
			docBuilder = docBuilderFactory.newDocumentBuilder();
			doc = docBuilder.parse(new InputSource(new StringReader(xmlView)));
		} catch (IOException e) {
			// The Class used as the logging source is resolved on first use and cached in
			// embeddedDataClass.
			Logger.error(e.getLocalizedMessage(), embeddedDataClass == null ? ( embeddedDataClass = classForName("com.ralnoro.iquery.strategies.sas.report.xml.EmbeddedData")) : embeddedDataClass , e);;
		} catch (SAXException e) {
			Logger.error(e.getLocalizedMessage(), embeddedDataClass == null ? ( embeddedDataClass = classForName("com.ralnoro.iquery.strategies.sas.report.xml.EmbeddedData")) : embeddedDataClass , e);;
		} catch (ParserConfigurationException e) {
			Logger.error(e.getLocalizedMessage(), embeddedDataClass == null ? ( embeddedDataClass = classForName("com.ralnoro.iquery.strategies.sas.report.xml.EmbeddedData")) : embeddedDataClass , e);;
		} catch (FactoryConfigurationError e) {
			Logger.error(e.getLocalizedMessage(), embeddedDataClass == null ? ( embeddedDataClass = classForName("com.ralnoro.iquery.strategies.sas.report.xml.EmbeddedData")) : embeddedDataClass , e);;
		}

		return doc;
	}

	/**
	 * Uses the same parser settings and the same null-on-failure contract as _prepareDocument.
	 */
	public static Document 
	_prepareDocumentFromStream (InputStream is) {
		Document	doc = null;
		DocumentBuilder	docBuilder;
		DocumentBuilderFactory	docBuilderFactory;

		try {
			docBuilderFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setXIncludeAware(false);
			docBuilderFactory.setExpandEntityReferences(false);
			docBuilder = docBuilderFactory.newDocumentBuilder();
			doc = docBuilder.parse(new InputSource(is));
		} catch (IOException e) {
			Logger.error(e.getLocalizedMessage(), embeddedDataClass == null ? ( embeddedDataClass = classForName("com.ralnoro.iquery.strategies.sas.report.xml.EmbeddedData")) : embeddedDataClass , e);;
		} 
		catch (SAXException e) {
			Logger.error(e.getLocalizedMessage(), embeddedDataClass == null ? ( embeddedDataClass = classForName("com.ralnoro.iquery.strategies.sas.report.xml.EmbeddedData")) : embeddedDataClass , e);;
		} 
		catch (ParserConfigurationException e) {
			Logger.error(e.getLocalizedMessage(), embeddedDataClass == null ? ( embeddedDataClass = classForName("com.ralnoro.iquery.strategies.sas.report.xml.EmbeddedData")) : embeddedDataClass , e);;
		} 
		catch (FactoryConfigurationError e) {
			Logger.error(e.getLocalizedMessage(), embeddedDataClass == null ? ( embeddedDataClass = classForName("com.ralnoro.iquery.strategies.sas.report.xml.EmbeddedData")) : embeddedDataClass , e);;
		}

		return doc;
	}
	
	/* looks up a class by name; the result is cached in embeddedDataClass */
    static Class classForName(String name) {
        try {
        	return Class.forName(name);
        } catch (ClassNotFoundException e) {
	        throw new NoClassDefFoundError (e.getMessage());
        }
    }
	static Class embeddedDataClass;
}

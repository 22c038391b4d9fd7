package com.ralnoro.iquery.util;

import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.InformationMapFactory;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.impl.DOMUtilities;
import com.ralnoro.services.session.SessionContextInterface;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The PersistenceUtilities class provides utilities clients can use to export and
 * import maps to and from streams, strings and string buffers
 */

public class PersistenceUtilities {

	/**
	 * Exports the given <code>InformationMap</code> to the given
	 * <code>OutputStream</code>. The <code>indent</code> parameter is passed on
	 * to the pretty printer.
	 * @param map The InformationMap to export
	 * @param indent The indent used for pretty printing. If it is not zero, a
	 *            line separator follows the &lt;?xml ...?&gt; tag.
	 * @param exportFile The OutputStream to export to. The output will be encoded in
	 *            UTF-8.
	 * @throws com.ralnoro.iquery.metadata.MetadataException if there is a
	 *         problem exporting the information map.
	 * @throws java.lang.IllegalArgumentException if the given map or stream
	 *             is null.
	 * @throws java.io.IOException if there is a problem writing out the XML
	 *             to the given <code>exportFile</code>
	 */
	public static void exportMap(InformationMap map,
			int indent,
			OutputStream exportFile) throws MetadataException, IOException {
		// Both arguments are checked before the map is serialized, so nothing is written on bad
		// input.
		if (map == null || exportFile == null) {
			throw new IllegalArgumentException();
		}
		String mapText = getMapText(map, indent);
		// UTF-8 matches the encoding declared in the header built by getMapText.
		Writer writer = new BufferedWriter(new OutputStreamWriter(exportFile,
				"UTF-8"));
		writer.write(mapText);
		// The writer is only flushed, not closed, so the caller's stream stays open and closing it
		// remains the caller's job.
		writer.flush();
	}

	/**
	 * Exports the given <code>InformationMap</code> to the given
	 * <code>StringBuffer</code>. The <code>indent</code> parameter is passed on
	 * to the pretty printer.
	 * @param map The InformationMap to export
	 * @param indent The indent used for pretty printing. If it is not zero, a
	 *            line separator follows the &lt;?xml ...?&gt; tag.
	 * @param exportBuffer The StringBuffer to export to.
	 * @throws com.ralnoro.iquery.metadata.MetadataException if there is a
	 *         problem exporting the information map.
	 * @throws java.lang.IllegalArgumentException if the given map or buffer
	 *             is null.
	 */
	public static void exportMap(InformationMap map,
			int indent,
			StringBuffer exportBuffer) throws MetadataException {
		if (map == null || exportBuffer == null) {
			throw new IllegalArgumentException();
		}
		String mapText = getMapText(map, indent);
		// The text is appended, so existing buffer content is kept ahead of the map.
		exportBuffer.append(mapText);
	}

	/**
	 * Gets a String of XML for the given map.
	 * @param map The map from which to get an XML String
	 * @param indent The indent used for pretty printing
	 * @return A String of XML that can represent the given map.
	 * @throws com.ralnoro.iquery.metadata.MetadataException if there is
	 *             a problem creating the XML document.
	 */
	public static String getMapText(InformationMap map, int indent) throws MetadataException {
		try {
			// The new document only receives the written element. The element returned by write,
			// not the document, is what gets serialized below.
			Element mapElement = map.write(DOMUtilities.newDocumentWithElementName("BogusElement"));
			StringBuffer sb = new StringBuffer();
			// The header always declares UTF-8, so text from this method that is later written as
			// bytes has to be encoded as UTF-8 to match.
			sb.append("<?xml version='1.0' encoding='UTF-8'?>");
			// With indent 0 the header and the map element share one line. With indent 2, a
			// newline follows the header.
			if (indent != 0) {
				sb.append('\n');
			}
			sb.append(DOMUtilities.toPrettyString(mapElement, indent));
			return sb.toString();
		} catch (ParserConfigurationException pce) {
			// Parser setup failures are wrapped in a MetadataException with no message.
			throw new MetadataException(pce, null);
		}
	}

	/**
	 * Imports an information map from an XML string.
	 * @param mapTextReader The XML string to read the map from
	 * @param sessionContext The current SessionContext for the requesting user.
	 * @param service The IntelligentQueryMetadataService connected to the metadata
	 *            server to load and/or save the map from/to.
	 * @param userNamespace The information map's user namespace
	 * @return an InformationMap from an XML String.
	 * @throws com.ralnoro.iquery.metadata.MetadataException if there is a
	 *             problem importing the information map.
	 * @throws java.io.IOException if there is a problem reading the map
	 *             text.
	 */
	public static InformationMap importMap(String mapTextReader,
			SessionContextInterface sessionContext,
			IntelligentQueryMetadataServiceInterface service,
			String userNamespace) throws MetadataException, IOException {
		try {
			// Parser setup errors and XML syntax errors both surface as MetadataException,
			// wrapping the original exception.
			Element mapElement = DOMUtilities.newDocument(mapTextReader).getDocumentElement();
			return _importMap(mapElement, sessionContext, service, userNamespace);
		} catch (ParserConfigurationException e) {
			throw new MetadataException(e, null);
		} catch (SAXException e) {
			throw new MetadataException(e, null);
		}
	}

	/**
	 * Imports an information map from the given InputStream
	 * @param mapStreamReader The InputStream to read the map from
	 * @param sessionContext The current SessionContext for the requesting user.
	 * @param service The IntelligentQueryMetadataService connected to the metadata
	 *            server to load and/or save the map from/to.
	 * @param userNamespace The information map's user namespace
	 * @return an InformationMap from the given InputStream
	 * @throws com.ralnoro.iquery.metadata.MetadataException if there is a
	 *             problem importing the information map.
	 * @throws java.io.IOException if there is a problem reading from the
	 *             given <code>InputStream</code>
	 */
	public static InformationMap importMap(InputStream mapStreamReader,
			SessionContextInterface sessionContext,
			IntelligentQueryMetadataServiceInterface service,
			String userNamespace) throws MetadataException, IOException {
		Element mapElement = DOMUtilities.newDocument(mapStreamReader)
				.getDocumentElement();
		InformationMap map = _importMap(mapElement, sessionContext, service, userNamespace);
		return map;
	}

	/**
	 * Imports an information map w/user context using InformationMapFactory.
	 * @param mapElement The Element to read the map from
	 * @param sessionContext The current SessionContext for the requesting user
	 * @param service The IntelligentQueryMetadataService to use to read the map
	 *            with
	 * @param userNamespace The information map's user namespace
	 * @return an information map from the given Element
	 * @throws com.ralnoro.iquery.metadata.MetadataException if there is a
	 *             problem importing the information map
	 * @throws java.io.IOException if there is a problem reading from the Element
	 */
	private static InformationMap _importMap(Element mapElement,
			SessionContextInterface sessionContext,
			IntelligentQueryMetadataServiceInterface service,
			String userNamespace) throws MetadataException, IOException {
		// No argument is checked here; all four go straight to the factory.
		return InformationMapFactory.getInstance()
				.newInformationMap(sessionContext, service, mapElement, userNamespace);
	}

	/**
	 * Tells whether the given data item is unresolved.
	 * @param dataItem The data item to check
	 * @param checkReferences If true, the data item also counts as unresolved when its
	 *            expression refers, at any depth, to an unresolved resource.
	 * @return true if the data item (or, with <code>checkReferences</code>, a resource it
	 *         refers to) is unresolved
	 */
	public static boolean isUnresolved(DataItem dataItem, boolean checkReferences) {
		if (dataItem.isUnresolved()) {
			return true;
		}
		ExpressionInterface expression = checkReferences ? dataItem.getExpression() : null;
		if (expression != null) {
			for (BusinessModelResource resource : expression.getResources(BusinessModelResource.class, BusinessModel.SEARCH_THRU_ALL)) {
				if (resource.isUnresolved()) {
					return true;
				}
			}
		}
		return false;
	}

}

/* Stand-in for the vendor platform's XML helpers (see README, "Stand-ins"). */
package com.ralnoro.util.xmlpersist;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/** XML helpers. */
public final class XmlUtil {
	private XmlUtil() {
	}

	/** The node serialized as XML text, without XML declaration. */
	public static String documentToString(Node node) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(node), new StreamResult(w));
			return w.toString();
		} catch (TransformerException e) {
			throw new IllegalStateException(e);
		}
	}
}

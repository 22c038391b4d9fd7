/* Stand-in for the vendor platform's XML persistence of entities (see README, "Stand-ins"). */
package com.ralnoro.entities.persist;

import com.ralnoro.entities.AttributeDescriptor;
import com.ralnoro.entities.AttributeDescriptorInterface;
import com.ralnoro.entities.AttributeSetException;
import com.ralnoro.entities.AttributeType;
import com.ralnoro.entities.Entity;
import com.ralnoro.entities.EntityInterface;
import com.ralnoro.util.xmlpersist.XmlUtil;

import java.io.StringReader;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Writes an entity as &lt;Entity version="1.0" key=".."&gt; with one &lt;Attribute&gt; per
 * descriptor (name, type, SQL type, visibility, default, descriptions, value) and reads it back.
 * Values of type String, Integer, Long, Double, Boolean and Date keep their type.
 */
public final class EntityPersistenceUtility {
	/** The version written into every entity element. */
	public static final String VERSION = "1.0";

	private EntityPersistenceUtility() {
	}

	/**
	 * Writes the entity as a child of parent. With withValues false only the descriptors are
	 * written. The entity format version is put into properties under "version".
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void write(EntityInterface entity, Node parent, boolean withValues, Map properties) {
		Document doc = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
		Element e = doc.createElement("Entity");
		e.setAttribute("version", VERSION);
		if (entity.getEntityKey() != null)
			e.setAttribute("key", entity.getEntityKey());
		for (AttributeDescriptorInterface d : descriptors(entity)) {
			if ("entityKey".equals(d.getName()))
				continue;
			Element a = doc.createElement("Attribute");
			a.setAttribute("name", d.getName());
			if (d.getType() != null) {
				a.setAttribute("type", d.getType().getName());
				a.setAttribute("sqlType", Integer.toString(d.getType().getSQLType()));
			}
			a.setAttribute("visible", Boolean.toString(d.isVisible()));
			if (d.getDefault() != null)
				a.setAttribute("default", d.getDefault());
			for (Locale l : new Locale[] { Locale.ROOT, Locale.getDefault() }) {
				String desc = d.getDescription(l);
				if (desc != null && a.getElementsByTagName("Description").getLength() == 0) {
					Element de = doc.createElement("Description");
					de.setAttribute("locale", l.toLanguageTag());
					de.setTextContent(desc);
					a.appendChild(de);
				}
			}
			if (withValues) {
				Object v = value(entity, d.getName());
				if (v != null) {
					Element ve = doc.createElement("Value");
					ve.setAttribute("class", v instanceof Date ? "Date" : v.getClass().getSimpleName());
					ve.setTextContent(v instanceof Date ? Long.toString(((Date) v).getTime()) : v.toString());
					a.appendChild(ve);
				}
			}
			e.appendChild(a);
		}
		parent.appendChild(e);
		if (properties != null)
			properties.put("version", VERSION);
	}

	private static AttributeDescriptorInterface[] descriptors(EntityInterface entity) {
		try {
			return entity.getAttributeDescriptors();
		} catch (java.rmi.RemoteException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static Object value(EntityInterface entity, String name) {
		try {
			return entity.getAttribute(name);
		} catch (java.rmi.RemoteException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** Reads an entity from its &lt;Entity&gt; element. */
	public static EntityInterface read(Element e) {
		Entity entity = new Entity();
		if (e.hasAttribute("key"))
			entity.setEntityKey(e.getAttribute("key"));
		NodeList attrs = e.getChildNodes();
		for (int i = 0; i < attrs.getLength(); i++) {
			if (!(attrs.item(i) instanceof Element) || !"Attribute".equals(((Element) attrs.item(i)).getTagName()))
				continue;
			Element a = (Element) attrs.item(i);
			AttributeDescriptor d = new AttributeDescriptor(a.getAttribute("name"));
			if (a.hasAttribute("type"))
				d.setType(new AttributeType(a.getAttribute("type"), Integer.parseInt(a.getAttribute("sqlType"))));
			d.setVisible(!"false".equals(a.getAttribute("visible")));
			if (a.hasAttribute("default"))
				d.setDefault(a.getAttribute("default"));
			entity.getAttributeGroup().addAttributeDescriptor(d, -1);
			NodeList kids = a.getChildNodes();
			for (int k = 0; k < kids.getLength(); k++) {
				if (!(kids.item(k) instanceof Element))
					continue;
				Element c = (Element) kids.item(k);
				if ("Description".equals(c.getTagName()))
					d.setDescription(Locale.forLanguageTag(c.getAttribute("locale")), c.getTextContent());
				else if ("Value".equals(c.getTagName())) {
					try {
						entity.setAttribute(d.getName(), value(c.getAttribute("class"), c.getTextContent()));
					} catch (AttributeSetException ex) {
						throw new IllegalStateException(ex);
					}
				}
			}
		}
		return entity;
	}

	private static Object value(String cls, String text) {
		switch (cls) {
		case "Integer": return Integer.valueOf(text);
		case "Long": return Long.valueOf(text);
		case "Double": return Double.valueOf(text);
		case "Boolean": return Boolean.valueOf(text);
		case "Date": return new Date(Long.parseLong(text));
		default: return text;
		}
	}

	public static String writeXMLToString(EntityInterface entity) {
		return writeXMLToString(entity, true, false, null);
	}

	public static String writeXMLToString(EntityInterface entity, Map properties) {
		return writeXMLToString(entity, true, false, properties);
	}

	public static String writeXMLToString(EntityInterface entity, boolean withValues, boolean indent) {
		return writeXMLToString(entity, withValues, indent, null);
	}

	/** The entity as XML text; null for a null entity. */
	public static String writeXMLToString(EntityInterface entity, boolean withValues, boolean indent, Map properties) {
		if (entity == null)
			return null;
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			write(entity, doc, withValues, properties);
			return XmlUtil.documentToString(doc.getDocumentElement());
		} catch (javax.xml.parsers.ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Reads an entity from XML text written by {@link #writeXMLToString}; null for null or empty text. */
	public static EntityInterface createEntityFromXML(String xml) {
		if (xml == null || xml.trim().isEmpty())
			return null;
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
			return read(doc.getDocumentElement());
		} catch (Exception e) {
			throw new IllegalArgumentException("Not an entity: " + e.getMessage(), e);
		}
	}
}

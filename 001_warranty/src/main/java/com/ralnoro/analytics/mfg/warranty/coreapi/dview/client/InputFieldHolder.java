package com.ralnoro.analytics.mfg.warranty.coreapi.dview.client;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.BaseFieldHolder;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.ProductBuildOptionVariableTableMetadata;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.Tree;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Input fields (InputField members) with the tree of groups (InputFieldGroup) they are shown in,
 * the data type they belong to and, for data selections, the product build option variables.
 * Analysis option holders are initialized from the XML of the analysis options macro:
 * {@code <InputFields><InputField name="..."><Value label="...">actual</Value>...</InputField></InputFields>},
 * which gives the possible values of the named fields.
 */
public class InputFieldHolder extends BaseFieldHolder {
	private static final long serialVersionUID = 16448L;

	private DataType _dataType;
	private ProductBuildOptionVariableTableMetadata _pboVariableTableMetadata;
	private boolean _initialized;

	public DataType getDataType() {
		return _dataType;
	}

	public void setDataType(DataType dataType) {
		_dataType = dataType;
	}

	public void setProductBuildOptionVariableTableMetadata(ProductBuildOptionVariableTableMetadata m) {
		_pboVariableTableMetadata = m;
	}

	public boolean isInitialized() {
		return _initialized;
	}

	/**
	 * Applies the initialization XML: the possible values of each named member are replaced by
	 * the listed values.
	 * @throws IllegalArgumentException when the XML cannot be read
	 */
	public void initialize(String xml) {
		NodeList fields;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setExpandEntityReferences(false);
			f.setFeature("http://xml.org/sax/features/external-general-entities", false);
			f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			f.setXIncludeAware(false);
			fields = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement()
				.getElementsByTagName("InputField");
		}
		catch (ParserConfigurationException e) {
			throw new IllegalArgumentException("cannot read input field XML: " + e.getMessage());
		}
		catch (SAXException e) {
			throw new IllegalArgumentException("cannot read input field XML: " + e.getMessage());
		}
		catch (IOException e) {
			throw new IllegalArgumentException("cannot read input field XML: " + e.getMessage());
		}
		List members = getMembers() == null ? new ArrayList() : getMembers();
		for (int i = 0; i < fields.getLength(); i++) {
			Element fe = (Element) fields.item(i);
			InputField field = findInputFieldByName(fe.getAttribute("name"), members);
			if (field == null) {
				continue;
			}
			NodeList valueNodes = fe.getElementsByTagName("Value");
			List values = new ArrayList(valueNodes.getLength());
			for (int j = 0; j < valueNodes.getLength(); j++) {
				Element ve = (Element) valueNodes.item(j);
				String actual = ve.getTextContent();
				String label = ve.hasAttribute("label") ? ve.getAttribute("label") : actual;
				values.add(new InputFieldValue(actual, label));
			}
			field.setPossibleValues(values);
		}
		_initialized = true;
	}

	/** The members (InputField) of the group with the given ID, in member order. */
	public List findMembers(ID groupId) {
		List result = new ArrayList();
		if (getMembers() != null) {
			for (Iterator it = getMembers().iterator(); it.hasNext();) {
				InputField f = (InputField) it.next();
				if (InputField.same(groupId, f.getGroupId())) {
					result.add(f);
				}
			}
		}
		return result;
	}

	/** The group with the given ID in the tree, or null. */
	public static InputFieldGroup findGroup(ID groupId, Tree groups) {
		for (Iterator it = groups.asList().iterator(); it.hasNext();) {
			Object o = it.next();
			if (o instanceof InputFieldGroup && InputField.same(groupId, ((InputFieldGroup) o).getId())) {
				return (InputFieldGroup) o;
			}
		}
		return null;
	}

	/** The groups (InputFieldGroup) of the tree that hold the given kind of children. */
	public static List findGroupsHavingChildType(InputFieldGroupChildType childType, Tree groups) {
		List result = new ArrayList();
		for (Iterator it = groups.asList().iterator(); it.hasNext();) {
			Object o = it.next();
			if (o instanceof InputFieldGroup && childType.equals(((InputFieldGroup) o).getChildType())) {
				result.add(o);
			}
		}
		return result;
	}

	/** The field with the given ID, or null. */
	public static InputField findInputField(ID fieldId, List fields) {
		for (Iterator it = fields.iterator(); it.hasNext();) {
			InputField f = (InputField) it.next();
			if (InputField.same(fieldId, f.getId())) {
				return f;
			}
		}
		return null;
	}

	/** The field with the given name (case ignored), or null. */
	public static InputField findInputFieldByName(String name, List fields) {
		for (Iterator it = fields.iterator(); it.hasNext();) {
			InputField f = (InputField) it.next();
			if (f.getName() != null && f.getName().equalsIgnoreCase(name)) {
				return f;
			}
		}
		return null;
	}

	/**
	 * True when both lists hold the same fields (by name) with the same current values and
	 * exclusion flags, in any order.
	 */
	public static boolean equivalentInputFieldLists(List a, List b) {
		if (a == null || b == null) {
			return a == b;
		}
		if (a.size() != b.size()) {
			return false;
		}
		for (Iterator it = a.iterator(); it.hasNext();) {
			InputField f = (InputField) it.next();
			if (!f.isEquivalentTo(findInputFieldByName(f.getName(), b))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Removes from the tree the groups that hold no field of the list, directly or through their
	 * sub-groups (the root stays). The tree must offer a public remove(Object) method; a tree
	 * without one is left as it is.
	 */
	public static void removeEmptyGroups(Tree groups, List fields) {
		Set used = new HashSet();
		if (fields != null) {
			for (Iterator it = fields.iterator(); it.hasNext();) {
				used.add(((InputField) it.next()).getGroupId());
			}
		}
		List empty = new ArrayList();
		collectEmpty(groups, groups.getRoot(), used, empty);
		if (empty.isEmpty()) {
			return;
		}
		Method remove;
		try {
			remove = groups.getClass().getMethod("remove", Object.class);
		}
		catch (NoSuchMethodException e) {
			return;
		}
		for (Iterator it = empty.iterator(); it.hasNext();) {
			try {
				remove.invoke(groups, it.next());
			}
			catch (Exception e) {
				throw new IllegalStateException("cannot remove empty input field group", e);
			}
		}
	}

	/** Adds the empty groups under parent to empty; true when parent holds no used field. */
	private static boolean collectEmpty(Tree groups, Object parent, Set used, List empty) {
		boolean isEmpty = !(parent instanceof InputFieldGroup) || !used.contains(((InputFieldGroup) parent).getId());
		int n = groups.getChildCount(parent);
		List emptyChildren = new ArrayList();
		for (int i = 0; i < n; i++) {
			Object child = groups.getChild(parent, i);
			if (collectEmpty(groups, child, used, empty)) {
				emptyChildren.add(child);
			}
			else {
				isEmpty = false;
			}
		}
		if (isEmpty && parent != null && parent != groups.getRoot()) {
			return true;
		}
		empty.addAll(emptyChildren);
		return false;
	}
}

package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.util.ListFactory;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * A Lookup that holds an ordered list of LookupValue objects. In XML it is a LookupList element
 * with one LookupValueList child, which holds one LookupValue element per value.
 */
public class LookupList extends Lookup {

	// XML element name.
	public static final String ELEMENT_LOOKUP_LIST = "LookupList"; // $NON-NLS-1$

	// Sub elements
	private static final String ELEMENT_LOOKUP_VALUE_LIST = "LookupValueList"; // $NON-NLS-1$

	// List of LookupValue objects.
	private List lookupValues = ListFactory.newList();

	/**
	 * Constructs a LookupList without any values.
	 */
	public LookupList() {
		// Using default constructor of super object
		// no other init.
	}

	/**
	 * Constructs a LookupList with the values from the given list.
	 * @param values A List containing com.ralnoro.iquery.metadata.business.LookupValue
	 * objects. Arrays.asList(Object[]) can be used to easily wrap arrays for this
	 * parameter.
	 * @throws IllegalArgumentException if values is null.
	 * @throws MetadataException if values contains an object that is not a
	 * com.ralnoro.iquery.metadata.business.LookupValue.
	 * @see LookupValue
	 */
	public LookupList(List values) throws MetadataException {
		this();
		setValuesList(values);
	}

	/**
	 * Sets all the LookupValues for this look up list.  The LookupValues
	 * show up in list order when getValuesList is called.
	 * @param values A List containing com.ralnoro.iquery.metadata.business.LookupValue
	 * objects. Arrays.asList(Object[]) can be used to easily wrap arrays for this
	 * parameter.
	 * @throws IllegalArgumentException if values is null.
	 * @throws MetadataException if values contains an object that is not a
	 * com.ralnoro.iquery.metadata.business.LookupValue.
	 * @see LookupValue
	 * @see #getValuesList()
	 */
	public void setValuesList(List values) throws MetadataException {
		// A null list is rejected before anything is cleared, so the current values survive that
		// case. An empty list leaves this lookup with no values.
		if (values != null) {
			lookupValues.clear();
			if (!values.isEmpty()) {
				boolean valuesOk = true;
				Iterator itr = values.iterator();
				// Stops at the first element that is not a LookupValue. Because the clear above
				// has already run, such a list leaves this lookup empty when the exception is
				// thrown.
				while (itr.hasNext() && valuesOk) {
					valuesOk = itr.next() instanceof LookupValue;
				}
				if (valuesOk) {
					// Only the element references are copied. Later changes to the caller's list
					// do not reach this one.
					lookupValues.addAll(values);
				} else {
					throw new MetadataException(IQMetadataResourceBundle.getStringResource("LookupListNoLookupValue.txt")); //$NON-NLS-1$
				}
			}
		} else {
			throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource("LookupListNullValue.txt")); //$NON-NLS-1$
		}
	}

	/**
	 * Returns a list of the lookup values.
	 * @return The list of lookup values in the order they were set.
	 */
	public List getValuesList() {
		// Return a copy of the internally maintained list.
		return ListFactory.newList(lookupValues);
	}

	protected String getWriteElementName() {
		return ELEMENT_LOOKUP_LIST;
	}

	public Element write(Element parent, BusinessModelResourceList resourceList) throws MetadataException {
		Element root = super.write(parent, resourceList);

		// Add the lookupValueList node under this list node.
		Element valueListNode = IQObjectConvenience.newSubelement(root, ELEMENT_LOOKUP_VALUE_LIST);

		Iterator valueItr = lookupValues.iterator();
		while (valueItr.hasNext()) {
			((LookupValue) valueItr.next()).write(valueListNode, resourceList);
		}

		return root;
	}

	/**
	 * Values read here are appended to any already held, not substituted. Child elements with any
	 * other tag are skipped and only logged at info level.
	 */
	public void readFromElement(Element root, Map idToObjectTable) throws MetadataException {
		// XML structure uses an extra node to hold the value list.
		// Find the node, and process the values under it.
		Element listRoot = IQObjectConvenience.getFirstSubelementNamed(root, ELEMENT_LOOKUP_VALUE_LIST);
		List valueRoots = IQObjectConvenience.getSubelements(listRoot);

		Iterator i = valueRoots.iterator();
		while (i.hasNext()) {
			Element valueRoot = (Element) i.next();
			String tagName = valueRoot.getTagName();
			if (tagName.equals(LookupValue.ELEMENT_LOOKUP_VALUE)) {
				LookupValue value = new LookupValue();
				value.read(valueRoot, idToObjectTable);
				lookupValues.add(value);
			} else {
				if (Logger.isInfoEnabled(this)) {
					Logger.info("Invalid xml tag -- " + tagName, this);
				}
			}
		}
	}

	public String toString() {
		// Built from a copy of the values, so formatting never touches the internal list.
		return Utils.toString(getValuesList());
	}
}

package com.ralnoro.iquery.metadata.physical.inmemory;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelRepositoryResource;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.physical.InMemoryResource;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Base of the resources that live in memory instead of the metadata repository (tables,
 * columns and libraries of a query built at run time). They are written among the external
 * resources of a model, with their label and description.
 */
public abstract class InMemoryResourceImpl extends AbstractModelRepositoryResource implements InMemoryResource {

	public static final String ELEMENT_INMEMORY_RESOURCE_PREFIX = "InMemory";
	public static final String ELEMENT_INMEMORY_RESOURCE_USE = ELEMENT_INMEMORY_RESOURCE_PREFIX + "ResourceUse";

	private String _name; // ATTR_LABEL
	private String _description; // ATTR_DESCRIPTION

	public static final String ATTR_LOCATION_TYPE = "locationType";
	public static final String ATTR_PRID = "prid";
	public static final String ATTR_LABEL = "label";
	public static final String ATTR_DESCRIPTION = "desc";
	public static final String INMEMORY_RESOURCE_ID_PREFIX = "IR";

	protected InMemoryResourceImpl() {
	}

	/**
	 * Makes a resource with the label and description of the given one.
	 */
	protected InMemoryResourceImpl(InMemoryResourceImpl resource) {
		_name = resource._name;
		_description = resource._description;
	}

	public String getIdentityString() {
		String identityString = IQMetadataResourceBundle.getMessageString("IdentityStringThreeArgs.fmt.txt",
				new Object[] { getDefinitionElementName(), getLabel(), getLabel() });
		return identityString;
	}

	public String getLabel() {
		return _name;
	}

	public void setLabel(String label) {
		_name = label;
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String value) {
		_description = value;
	}

	/**
	 * Writes the label, the description and the location type of the resource on its external
	 * reference element.
	 */
	@Override
	protected void writeExternalReference(Element thisElement, WritingContext writingContext)
			throws MetadataException {
		IQModelImplUtilities.setAttr(thisElement, ATTR_LABEL, getLabel());
		IQModelImplUtilities.setAttr(thisElement, ATTR_DESCRIPTION, getDescription());
		IQModelImplUtilities.setAttr(thisElement, ATTR_LOCATION_TYPE, "InformationService PathUrl");
	}

	@Override
	public void consumeExternalReferenceAttributes(AttributesProvider attrsProvider) throws SAXException {
		super.consumeExternalReferenceAttributes(attrsProvider);
		_name = attrsProvider.consumeAttr(ATTR_LABEL);
		_description = attrsProvider.consumeAttr(ATTR_DESCRIPTION);
		attrsProvider.consumeAttr(ATTR_LOCATION_TYPE);
	}

	/**
	 * In-memory resources are shared, not copied: the clone is the resource itself.
	 */
	public Object clone() throws CloneNotSupportedException {
		return this;
	}

	public String toString() {
		return getLabel();
	}
}

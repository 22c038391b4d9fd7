/*
 * Holds one integer limit on output observations for a business model, starting at -1, and carries
 * it through cloning, copying, XML writing and reading. setOutputObservations accepts a new limit
 * only when the model's structure is relational, then fires a change event so listeners see the
 * update. The limit is stored as the "OutObs" attribute on the element the superclass writes, and
 * read back from it. getResources returns an empty list and replaceResource only checks that the
 * object is writable.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceList;
import com.ralnoro.iquery.metadata.business.Governing;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;
import com.ralnoro.iquery.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class GoverningImpl extends BusinessModelObjectImpl
                             implements Governing
{
	public GoverningImpl(BusinessModelImpl model)
	{
		super(model);
	}

	GoverningImpl(BusinessModelImpl model, String name, String description, String id)
	{
		super(model, name, description, id);
	}

	protected String getDefaultIDPrefix() { return "GOV_"; }

	public Object clone() throws CloneNotSupportedException
	{
		GoverningImpl cl = (GoverningImpl)super.clone();

		try {
			// The clone takes the limit from this original; a MetadataException is only logged
			// with its localized message, and the clone is still returned.
			cl.copy(this);
		} 
		catch ( MetadataException me )
			{
				// Dropping in the NoClone message with the exception's localized
				// message in it.
				Logger.error( IQMetadataResourceBundle.getStringResource(GoverningImpl.NO_CLONE_KEY) +
														me.getLocalizedMessage(), this );
			}

		return cl;
	}

	public void copy(BusinessModelObject bmo) throws MetadataException
	{
		// Any argument that is not a Governing is rejected before any field changes.
		if ( !(bmo instanceof Governing) ) {
			throw new IllegalArgumentException(IQMetadataResourceBundle.getStringResource(GoverningImpl.INVALID_ARGUMENT_KEY));
		}

		Governing g = (Governing)bmo;
		this.outputObservations = g.getOutputObservations();
	}

	public int getOutputObservations() { return outputObservations; }

	public void setOutputObservations(int observations) throws MetadataException
	{
		StructureOfData structure = getBusinessModel().getStructure();

		// This check rejects structures that are neither OLAP nor relational, and the next one
		// rejects OLAP, so only relational models reach the assignment; any int, including -1, is
		// then stored as given.
		if ( !( structure.isOLAP() || structure.isRelational() ) ) {
			throw new MetadataException( IQMetadataResourceBundle.getStringResource(GoverningImpl.NO_DATASOURCE_KEY) );
		} // if

		if (structure.isOLAP()) {
			throw new MetadataException( IQMetadataResourceBundle.getStringResource(GoverningImpl.OLAP_UNSUPPORTED_KEY) );
		}

		outputObservations = observations;
		fireChangeEvent(EVENT_OUTPUT_OBS_CHANGED);
	}

	public Element write(	Element xmlParent,
							BusinessModelResourceList resourceList ) throws MetadataException
	{	
		// The attribute goes on the element returned by the superclass write, not on the parent
		// passed in.
		xmlParent = super.write(xmlParent, resourceList);
		IQObjectConvenience.setIntAttr(xmlParent, ATTR_GOVERNING_OUTOBS, outputObservations);

		return xmlParent;
	}


	public void read(	Element xmlNode, 
						Map    elementMap  ) throws MetadataException
	{
		// reinit runs before the superclass read; the limit then falls back to -1 when "OutObs" is
		// absent, matching the field's initial value.
		reinit();
		super.read(xmlNode, elementMap);

		outputObservations = IQObjectConvenience.getIntAttr(xmlNode, ATTR_GOVERNING_OUTOBS,  -1);
	}

	/**
	 * -1 is both the initial value and the read default.
	 */
	private int outputObservations  = -1;

	public void replaceResource(BusinessModelResource curObject, BusinessModelResource replObject,
					BusinessModel bm) throws MetadataException 
	{		
		replaceResource(curObject, replObject, bm, true);
	}

	public void replaceResource(BusinessModelResource curObject, BusinessModelResource replObject,
					BusinessModel bm, boolean retainColumns) throws MetadataException 
	{			
		// Only the read-only check runs, because the object keeps no resource fields for a
		// replacement to update.
		readOnlyCheck();
	}

	public List getResources(Class category, int flags) { return new ArrayList(); }
	public List getDirectlyReferencedItems() { return IQObjectConvenience.newList(); }

	protected String getWriteElementName() { return ELEMENT_GOVERNING; }

	protected String getWriteUseElementName() { return ELEMENT_GOVERNING_USE; }

	public static final String ELEMENT_GOVERNING = "Governing";
	public static final String ELEMENT_GOVERNING_USE = "GoverningUse";
	public static final String EVENT_OUTPUT_OBS_CHANGED = "The governing's limit on output observations changed.";

	private static final String ATTR_GOVERNING_OUTOBS = "OutObs";

	// resource keys
	private static final String INVALID_ARGUMENT_KEY = "GoverningImplInvalidArgument.txt";
	/**
	 * These keys are looked up through IQMetadataResourceBundle to build the localized messages
	 * for errors and logging.
	 */
	private static final String NO_CLONE_KEY = "GoverningImplNoClone.txt";
	private static final String NO_DATASOURCE_KEY = "GoverningImplNoDataSource.txt";
	private static final String OLAP_UNSUPPORTED_KEY = "GoverningImplOLAPNotSupported.txt";
}

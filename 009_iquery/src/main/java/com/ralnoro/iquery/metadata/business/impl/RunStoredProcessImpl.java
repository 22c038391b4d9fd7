package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceList;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.RunStoredProcess;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.StoredProcess;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Business-model wrapper around a single StoredProcess resource; it holds no other references.
 */
public class RunStoredProcessImpl extends BusinessModelObjectImpl
									 implements RunStoredProcess {

	public	static final String	ELEMENT_RUN_STORED_PROCESS = "RunStoredProcess";
	public	static final String	ELEMENT_RUN_STORED_PROCESS_USE = "RunStoredProcessUse";

	private static final String ELEMENT_STORED_PROCESS_RES = "StoredProcessResource";

	// instance variables:
	private StoredProcess	storedProcessRes;

	RunStoredProcessImpl(BusinessModelImpl businessModel) throws MetadataException {
		super(businessModel);
	}

	/* package */ RunStoredProcessImpl(BusinessModelImpl businessModel,
											  String intraModelId,
											  String label,
											  String description) {
		super(businessModel, intraModelId, label, description);
	}

	public StoredProcess getStoredProcess() {
		return( storedProcessRes);
	}

	public void setStoredProcess( StoredProcess storedProcess) {
		readOnlyCheck();
		storedProcessRes = storedProcess;
	}

	/**
	 * New identifiers for this kind of object are prefixed with "RSP_".
	 */
	protected String getDefaultIDPrefix() { return( "RSP_"); }

	protected String getWriteElementName() { return( ELEMENT_RUN_STORED_PROCESS); }
	protected String getWriteUseElementName() { return( ELEMENT_RUN_STORED_PROCESS_USE); }

	/**
	 * Only the one stored process is offered to Utils.addResource, after resourceClass has passed
	 * Utils.verifyResourceClass.
	 */
	public List getResources( Class resourceClass, int depth) {
		resourceClass		= Utils.verifyResourceClass( resourceClass);
		List	resources	= new ArrayList();

		Utils.addResource( resources, storedProcessRes, resourceClass, depth);

		return( resources);
	}

	public List getDirectlyReferencedItems() {
		List referencedItems = IQObjectConvenience.newList();

		Utils.accumulate( referencedItems, storedProcessRes);

		return referencedItems;
	}
	
	public void replaceResource( BusinessModelResource oldResource,
											BusinessModelResource newResource,
										    BusinessModel			businessModel)
															throws MetadataException {
		replaceResource(oldResource,newResource,businessModel,true);								
	}
	
	/**
	 * Nothing is replaced, but the read-only check still runs, so callers see the same read-only
	 * behaviour as objects that do replace.
	 */
	public void replaceResource( BusinessModelResource oldResource,
											BusinessModelResource newResource,
										    BusinessModel			businessModel,
										    boolean recursive)
															throws MetadataException {
		// a noop for this kind of object
		readOnlyCheck();
	}

	public List getReasonsUnusable() {
		List	reasonsUnusable = super.getReasonsUnusable();

		// Unresolved objects get only the inherited reasons; a missing or unusable stored process
		// is reported only once the object is resolved.
		if (!isUnresolved()) {
			if (storedProcessRes == null) {
				reasonsUnusable.add(
					new Reason(this, 2, 4,
						   "RunStoredProcess.StoredProcessResourceNotSet.txt", new String[] {getIdentityString()}));
			} else {
				addReasonsForReferencedObject(reasonsUnusable, storedProcessRes);
			}
		}

		return( reasonsUnusable);
	}

	public Element write(Element subElement, BusinessModelResourceList resources) throws MetadataException {
		Element writtenElement = super.write(subElement, resources);
		// The StoredProcessResource subelement is always written, and stays empty when no stored
		// process is set; read relies on finding it.
		Element storedProcessSubelement = IQObjectConvenience.newSubelement(writtenElement, ELEMENT_STORED_PROCESS_RES);
		
		if (storedProcessRes != null) {
			storedProcessRes.writeUse( storedProcessSubelement, resources);
		}
		return writtenElement;
	}

	public void read(Element element, Map idMap) throws MetadataException {
		// reinit runs before super.read so the inherited state is rebuilt from this element rather
		// than merged with earlier state.
		reinit();
		
		super.read( element, idMap);
		BusinessModelImpl businessModel = getModel();

		// read the relevant subelements
		List		subElements			= IQObjectConvenience.getSubelements(
												  IQObjectConvenience.getFirstSubelementNamed( element, ELEMENT_STORED_PROCESS_RES));
		BusinessModelResource		businessModelResource;
		
		// The field is assigned only when the subelement has exactly one child and it resolves to
		// a StoredProcess. With zero children, several children or another resource type,
		// storedProcessRes is not assigned here.
		if ( subElements.size() == 1 ) {
			businessModelResource = businessModel.readBusinessModelResourceUse( (Element)subElements.get(0), idMap);
			if ( businessModelResource != null && businessModelResource instanceof StoredProcess) {
				storedProcessRes = (StoredProcess)businessModelResource;
			}
		}
	}
}

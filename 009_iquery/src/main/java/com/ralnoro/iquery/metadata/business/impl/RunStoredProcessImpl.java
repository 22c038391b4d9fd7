/*
 * Holds one stored-process reference for a business model and carries it through editing,
 * reference replacement, usability checks and XML persistence under the StoredProcessResource
 * subelement. The setter and both replaceResource overloads call readOnlyCheck before anything
 * else. Writing emits the subelement only when a process is set. The reference comes back either
 * from a related-object holder in consumeRelatedObjects or from the v1 subelement in
 * readDefinitionV1, and each path assigns it only when the object read is a StoredProcess.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.RunStoredProcess;
import com.ralnoro.iquery.metadata.physical.StoredProcess;

import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class RunStoredProcessImpl extends AbstractBusinessModelObject
									 implements RunStoredProcess {

	public	static final String	ELEMENT_RUN_STORED_PROCESS = "RunStoredProcess";
	public	static final String	ELEMENT_RUN_STORED_PROCESS_USE = "RunStoredProcessUse";
	private static final String ELEMENT_STORED_PROCESS_RES = "StoredProcessResource";

	/**
	 * The only resource this object refers to; it stays null until it is set, read or replaced.
	 */
	private StoredProcess	storedProcessRes;

	/**
	 * For the reader, which fills the object from its element.
	 */
	RunStoredProcessImpl() {
	}

	RunStoredProcessImpl(AbstractBusinessModel businessModel) throws MetadataException {
		super(businessModel);
	}

	public StoredProcess getStoredProcess() {
		return( storedProcessRes);
	}

	public void setStoredProcess( StoredProcess storedProcess) {
		readOnlyCheck();
		storedProcessRes = storedProcess;
	}

	protected String getDefaultIDPrefix() { return( "RSP_"); }

	@Override
	protected String getDefinitionElementName() { return( ELEMENT_RUN_STORED_PROCESS); }

	/**
	 * The stored process is the only item this object references.
	 */
	@Override
	protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList) {
		// A stored process that is not also a ModelItem, or a null one, adds nothing to the list.
		if (storedProcessRes instanceof ModelItem) {
			intoList.add((ModelItem) storedProcessRes);
		}
	}

	@Override
	protected void replaceDirectReferences(Object oldObject, Object newObject) {
		// Matching is by identity, and a replacement that is not a StoredProcess leaves the field
		// unchanged.
		if (storedProcessRes == oldObject && newObject instanceof StoredProcess) {
			storedProcessRes = (StoredProcess) newObject;
		}
	}

	public void replaceResource( BusinessModelResource oldResource,
											BusinessModelResource newResource,
										    BusinessModel			businessModel)
															throws MetadataException {
		// This overload always passes recursive as true.
		replaceResource(oldResource,newResource,businessModel,true);								
	}

	public void replaceResource( BusinessModelResource oldResource,
											BusinessModelResource newResource,
										    BusinessModel			businessModel,
										    boolean recursive)
															throws MetadataException {
		readOnlyCheck();
	}

	@Override
	protected void accumulateReasonsItemItselfIsUnusable(List<Reason> reasonsUnusable) {
		super.accumulateReasonsItemItselfIsUnusable(reasonsUnusable);
		// An unresolved object gets no stored-process reason. A resolved one without a process
		// gets the not-set message, and otherwise the referenced process's own reasons are
		// collected.
		if (!isUnresolved()) {
			if (storedProcessRes == null) {
				reasonsUnusable.add(
					new Reason(this, 2, 4,
						   "RunStoredProcess.StoredProcessResourceNotSet.txt", getIdentityString()));
			} else {
				addReasonsForReferencedObject(reasonsUnusable, storedProcessRes);
			}
		}
	}

	@Override
	protected void writeDefinition(Element thisElement, WritingContext writingContext) throws MetadataException {
		super.writeDefinition(thisElement, writingContext);
		// Nothing is written when the process is unset, so reading that element back leaves the
		// field null.
		if (storedProcessRes != null) {
			writeRelatedObject(storedProcessRes, thisElement, writingContext, ELEMENT_STORED_PROCESS_RES);
		}
	}

	@Override
	public void consumeRelatedObjects(RelatedObjectListsHolder riHolder) throws SAXException {
		super.consumeRelatedObjects(riHolder);
		Object businessModelResource = riHolder.consumeObject(ELEMENT_STORED_PROCESS_RES);
		// Any other object type from the holder, including null, keeps the current value.
		if ( businessModelResource instanceof StoredProcess) {
			storedProcessRes = (StoredProcess)businessModelResource;
		}
	}

	@Override
	protected void readDefinitionV1(Element element, ReadingContext readingContext) throws MetadataException {
		super.readDefinitionV1(element, readingContext);
		// Only a StoredProcess is accepted as the item under this subelement.
		AbstractModelItem businessModelResource = v1_readItemUnderSubelement(element, readingContext,
				ELEMENT_STORED_PROCESS_RES, new Class<?>[] { StoredProcess.class });
		if ( businessModelResource instanceof StoredProcess) {
			storedProcessRes = (StoredProcess)businessModelResource;
		}
	}
}

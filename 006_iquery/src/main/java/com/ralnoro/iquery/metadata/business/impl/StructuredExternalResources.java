package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.Base;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryTable;
import com.ralnoro.iquery.metadata.physical.oma.OMATable;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

///////////////////////////////////////////////////////////////////////////////////
/// 
/// Class StructuredExternalResources
/// 
/// Structures a FlattenedExternalResources instance by recreating the containment
/// 	hierarchy reflected by the XML document.
/// 
///////////////////////////////////////////////////////////////////////////////////

/* package */ class StructuredExternalResources {

	// internal fields
	private AbstractModel _model;
	/**
	 * Keys are compared by identity, so equal but distinct objects stay separate. A null value
	 * marks a resource with no children. Otherwise the value is a List of RelatedObjectList, one
	 * per relationship name, in the order the names were first met.
	 */
	private IdentityHashMap _orderedStructureReflectedInXML;
	/**
	 * The order of this list is the order in which top-level references are written.
	 */
	private IdentityList _topLevelResources;
	
	/** Debug logging. */
	private static final Logger _logger = LogManager.getLogger(StructuredExternalResources.class);
	
	
	///////////////////////////////////////////////////////////////////////////////////
	/// 
	/// constructor
	/// 
	///////////////////////////////////////////////////////////////////////////////////
	
	StructuredExternalResources(AbstractModel externalResourcesForThisModel) {
		// The parent of this model is the default constrainer for referenced model items.
		_model = externalResourcesForThisModel;
	}
	
	
	///////////////////////////////////////////////////////////////////////////////////
	/// 
	/// Writing path: Take an object's FlattenedExternalResources and rebuild the
	/// 	containment hierarchy to be written into the XML doc.
	/// 
	///////////////////////////////////////////////////////////////////////////////////
	
	/** @param resourcesUsedDuringWriting external resources used while writing
		@param resourceConstraints known location constraints, keyed by resource */
	void initializeWithUsedResources(
			FlattenedExternalResources resourcesUsedDuringWriting,
			IdentityHashMap resourceConstraints)
			throws MetadataException {
		
		// init internal storage for flattened external resources
		_orderedStructureReflectedInXML = new IdentityHashMap();
		// Both fields are replaced on every initialize call, so earlier structure is discarded.
		_topLevelResources = new IdentityList();
		
		// init metadata repository resources
		initMetadataReposResources(resourcesUsedDuringWriting, resourceConstraints);
		
		// init ModelItemReferences
		initModelItemResources(resourcesUsedDuringWriting);
		
		// init Models
		initModelResources(resourcesUsedDuringWriting);
		
		// ensure that all top level repository resources can be written and
		// 	that no more than one model is referenced
		validateResourceUsage();
	}
	
	
	/** Creates a new structured resource view from the arg.
	    @param topLevelUnresolvedExternalResources */
	void initializeWithUnresolvedResources(List topLevelUnresolvedExternalResources) {
		
		// init internal storage for flattened external resources
		_orderedStructureReflectedInXML = new IdentityHashMap();
		_topLevelResources = new IdentityList(topLevelUnresolvedExternalResources);
		
		// walk the resources, build information that will allow the model to
		// 	write to XML the same containment structure it had for-reading
		int size = topLevelUnresolvedExternalResources.size();
		// Each top-level resource records its own containment into the map, recursively.
		for(int i = 0; i < size; i++)
			((AbstractBase)topLevelUnresolvedExternalResources.get(i))
				.recursivelyNoteRelationshipsWithOtherUnresolvedResources(_orderedStructureReflectedInXML);
	}
	
	
	/** Initialize the 'top-level' metadata repository resource references. */
	private void initMetadataReposResources(FlattenedExternalResources flattenedResources,
			IdentityHashMap resourceLocationConstraints)
			throws MetadataException {
		
		// get metadata repository resources from arg
		IdentityList reposResources = flattenedResources.getMetadataRepositoryResources();
		
		// tracks resources already processed
		IdentityList objsAlreadyProcessed = new IdentityList(reposResources.size() + 20);
		
		// for each resource, look for a location constraint; if there is one,
		// 	track the resource under its constrainer (which is appended to the
		// 	list so it gets processed too), else save it into the list of top level
		// 	external refs.
		for(int i = 0; i < reposResources.size(); i++) {
			// The size is re-read on every pass, so constrainers appended below are processed in
			// later passes. objsAlreadyProcessed makes each object count once however often it is
			// appended.
			MetadataRepositoryResource reposResource = (MetadataRepositoryResource)reposResources.get(i);
			
			// skip remaining if we've done this resource before
			if(objsAlreadyProcessed.contains(reposResource))
				continue;
			
			// register this resource's processing status
			objsAlreadyProcessed.add(reposResource);
			
			// hack: is there a location constraint for this reference?
			ResourceConstraint constrainedLocation = getConstraint(reposResource, resourceLocationConstraints);
			
			// if there is a constraint, record the resource under its constrainer,
			// 	else save this resource as 'top-level' for writing
			if(constrainedLocation != null) {
				
				// get the constrainer (and make sure it's in the resource list as well)
				Base constrainer = constrainedLocation.getConstrainer();
				// Appended so a later pass looks up the constrainer's own constraint; one without
				// a constraint becomes top level.
				reposResources.add(constrainer);					
				
				// get this resource's related objects list
				List listOfRols = (List)_orderedStructureReflectedInXML.get(constrainer);
				// The constrainer may already be noted with a null marker; that marker is replaced
				// by a real list. The containsKey check further down keeps the list from being
				// overwritten by null.
				if(listOfRols == null) {
					listOfRols = new ArrayList();
					_orderedStructureReflectedInXML.put(constrainer, listOfRols);
				}
				
				// get/add related object list
				String relationshipName = constrainedLocation.getRelationshipName();
				// One RelatedObjectList per relationship name under a given constrainer.
				RelatedObjectList rolToUse = null;
				for(int j = 0; j < listOfRols.size(); j++) {
					RelatedObjectList rol = (RelatedObjectList)listOfRols.get(j);
					if(rol.getRelationshipName().equals(relationshipName))
						rolToUse = rol;						
				}
				if(rolToUse == null) {
					rolToUse = new RelatedObjectList(relationshipName);
					listOfRols.add(rolToUse);
				}
				
				// capture the constrainee
				Base constrainee = constrainedLocation.getConstrainee();
				rolToUse.add(constrainee);
			} else {
				// else there was no constraint, thus is 'top level'
				_topLevelResources.add(reposResource);						
			}
			
			// note that this resource has been established
			if(!_orderedStructureReflectedInXML.containsKey(reposResource))
				_orderedStructureReflectedInXML.put(reposResource, null);
		}
	}
	
	/** Only one ResourceConstraint instance is needed at a time. */
	private ResourceConstraint _singleConstraint = new ResourceConstraint();
	
	/** Attempts to retrieve a constraint object for the arg. */
	private ResourceConstraint getConstraint(
			MetadataRepositoryResource reposResource,
			IdentityHashMap resourceLocationConstraints)
			throws MetadataException {
		
		// try getting from the map
		ResourceConstraint location = (ResourceConstraint)resourceLocationConstraints.get(reposResource);
		
		// if we didn't have one already saved, look for one
		if(location == null) {
			// With no saved constraint, one exists only when both the constraining resource and
			// the relationship name are non-null; otherwise the resource is treated as top level.
			ModelItem constrainer = reposResource.getConstrainingResource();
			if(constrainer != null) {
				String relationshipName = reposResource.getRelationshipNameFromKnownConstrainer();
				if(relationshipName != null) {
					_singleConstraint.setConstrainee(reposResource);
					_singleConstraint.setConstrainer(constrainer);
					_singleConstraint.setRelationshipName(relationshipName);
					// The shared instance is overwritten by the next call that builds a
					// constraint, so callers read its fields before calling again, as the loop
					// above does.
					location = _singleConstraint;
				}
			}
		}
		return location;
	}
	
	
	/** Initialize the 'top-level' ModelItemReferences. */
	private void initModelItemResources(FlattenedExternalResources flattenedResources)
			throws MetadataException {
		
		// get ModelItemRefs from arg
		IdentityList flattenedModelItemResources = flattenedResources.getModelItemResources();
		
		// get the parent Model of the model that holds the model item references
		AbstractModel baseModel = _model.getParent();
		
		// for each ModelItemReference, determine owning Model or table
		// 	and track the sorted order of that owning table/model and the referenced item
		for(int i = 0; i < flattenedModelItemResources.size(); i++) {
			AbstractModelItem modelItem = (AbstractModelItem)flattenedModelItemResources.get(i);
			
			// the following default assignments reflect normal
			// 	behavior for model items (ie. non columns)
			AbstractBase constrainer = baseModel;
			// Non-column items hang under the parent model's "ReferencedItems". If that parent is
			// null, the item is only noted and not attached.
			String constrainedRelationshipName = "ReferencedItems";
			
			// note that this reference has been established
			if(!_orderedStructureReflectedInXML.containsKey(modelItem))
				_orderedStructureReflectedInXML.put(modelItem, null);
			
			// hack for dstable relationships -- columns are tracked under their owning table
			if(modelItem instanceof QualifiedColumn) {
				QualifiedColumn qc = (QualifiedColumn)modelItem;
				DataSourceTable dst = (DataSourceTable)qc.getOwningTable();
				// Appended once per column, so a later pass files the table itself. Repeated
				// entries are collapsed at write time by writtenAlready.
				flattenedModelItemResources.add(dst);	// make sure it's in the list
				// overrides the default relationship
				constrainer = (AbstractBase)dst;
				constrainedRelationshipName = "Columns";
			}
			
			// if the thing has a constrainer, then it's a 'sub'-resource and should be constrained
			if(constrainer != null) {
				
				// get this resource's related objects list
				List listOfROLs = (List)_orderedStructureReflectedInXML.get(constrainer);
				if(listOfROLs == null) {
					listOfROLs = new ArrayList();
					_orderedStructureReflectedInXML.put(constrainer, listOfROLs);
				}
				
				// get/add related object list
				RelatedObjectList rolToUse = null;
				// The first relationship with a matching name is used.
				for(int j = 0; j < listOfROLs.size(); j++) {
					RelatedObjectList rol = (RelatedObjectList)listOfROLs.get(j);
					if(rol.getRelationshipName().equals(constrainedRelationshipName)) {
						rolToUse = rol;
						break;
					}
				}
				if(rolToUse == null) {
					rolToUse = new RelatedObjectList(constrainedRelationshipName);
					listOfROLs.add(rolToUse);
				}
				rolToUse.add(modelItem);
			}
		}
	}
	
	
	/** Initializes the model resources. */
	private void initModelResources(FlattenedExternalResources flattenedResources) {
		
		// Models have no constrainer: each is noted as a leaf and written as a top-level
		// reference.
		IdentityList flattenedModelResources = flattenedResources.getModelResources();
		int size = flattenedModelResources.size();
		for(int i = 0; i < size; i++) {
			AbstractModel model = (AbstractModel)flattenedModelResources.get(i);
			
			// note that this reference has been established
			if(!_orderedStructureReflectedInXML.containsKey(model))
				_orderedStructureReflectedInXML.put(model, null);
			
			// record the model as the top level resource
			_topLevelResources.add(model);
		}
	}
	
	
	/** Ensures one or fewer external model references occur. */
	private void validateResourceUsage()
			throws MetadataException {
		
		// A top-level repository resource other than a SoftwareServer found no constrainer and has
		// no place to be written. It fails at once, before models are counted.
		List modelIDs = new ArrayList();
		int size = _topLevelResources.size();
		for(int i = 0; i < size; i++) {
			Object obj = _topLevelResources.get(i);
			if(obj instanceof AbstractModel) {
				AbstractModel model = (AbstractModel)obj;
				modelIDs.add(model.getID());
			} else if(obj instanceof MetadataRepositoryResource &&
					!(obj instanceof SoftwareServer)) {
				MetadataRepositoryResource amrr = (MetadataRepositoryResource)obj;
				MessageFormatter mf = IQModelImplUtilities.getMessageFormatter(
						"StructuredExternalResources.ObjectDoesNotHaveProperParentageToBeWritten.fmt.txt",
						amrr.getIdentityString());
				if(_logger.isEnabled(Level.ERROR))
					_logger.error(mf.toString());
				throw new MetadataException(mf);
			}
		}
		// For example, two top-level models produce one exception listing both IDs.
		if(modelIDs.size() > 1)
			throw new MetadataException(IQModelImplUtilities.getMessageFormatter(
					"StructuredExternalResources.CannotReferenceMoreThanOneExternalModel.fmt.txt",
					new ArrayMessageFormatter(
							ArrayMessageFormatter.LISTSTYLE_LONG,
							modelIDs.toArray())));		
	}
	
	
	///////////////////////////////////////////////////////////////////////////////////
	///
	/// Operations and properties
	/// 
	///////////////////////////////////////////////////////////////////////////////////
	
	/** @return # of top level resources contained */
	int topLevelResourceCount() { return _topLevelResources.size(); }
	
	/** Recursively writes the entire StructuredExternalResources into the doc
	    as a list of top level external references to other objects. */
	void writeDirectlyUnderElement(Element parentElement, WritingContext writingContext)
			throws MetadataException {
		
		// tracks objects already written
		IdentityList writtenAlready = new IdentityList();
		
		// write each top level object
		int size = _topLevelResources.size();
		for(int i = 0; i < size; i++) {
			AbstractBase topLevelExternalObject = (AbstractBase)_topLevelResources.get(i);
			writeExternalReferenceAndRelatedObjects(
					parentElement,
					topLevelExternalObject,
					_orderedStructureReflectedInXML,
					writtenAlready,
					writingContext);
		}
	}
	
	/** Recursively construct object references and write their related objects.
	 	@param parentNode parent to which to attach objToWrite and its related structure */
	private void writeExternalReferenceAndRelatedObjects(
			Node parentNode,
			AbstractBase objToWrite,
			IdentityHashMap externalReferencesToRelatedObjects,
			IdentityList writtenAlready,
			WritingContext writingContext)
			throws MetadataException {
		
		// an object reachable through more than one relationship is written only once;
		// 	as a consequence a deflated and an inflated reference to the same
		// 	resource collapse into one reference
		if(writtenAlready.contains(objToWrite))
			return;
		
		// write the object reference
		Element xrefElement = objToWrite.writeExternalReferenceUnder(parentNode, writingContext);
		// Marked before the children are written, so a relationship leading back to this object
		// stops instead of recursing without end.
		writtenAlready.add(objToWrite);
		
		// get relationship lists
		List listOfRelatedObjectLists = (List)externalReferencesToRelatedObjects.get(objToWrite);
		if(listOfRelatedObjectLists != null) {
			for(int i = 0; i < listOfRelatedObjectLists.size(); i++) {
				RelatedObjectList rol = (RelatedObjectList)listOfRelatedObjectLists.get(i);
				// Null entries in the relationship list are skipped.
				if(rol != null) {
					// write the relationship element
					String relationshipName = rol.getRelationshipName();
					
					// get its contents
					List contents = rol.getObjects();
					
					// columns of repository/in-memory tables are written by OMATable itself
					if(!(objToWrite instanceof OMATable ||
							objToWrite instanceof InMemoryTable)
							|| !relationshipName.equals("Columns")) {
						// 	write the relationship
						Element relationshipElement = IQModelImplUtilities.newSubelement(xrefElement, relationshipName);
						
						// write each of the objects contained
						for(int j = 0; j < contents.size(); j++)
							writeExternalReferenceAndRelatedObjects(relationshipElement,
									(AbstractModelItem)contents.get(j),
									externalReferencesToRelatedObjects,
									writtenAlready,
									writingContext);
					} else {
						// Columns of an OMATable or InMemoryTable go to OMATable.writeReposColumns
						// directly under the reference. They do not pass through the recursion and
						// are not added to writtenAlready.
						OMATable.writeReposColumns(xrefElement, contents, writingContext);
					}
				}
			}
		}
	}
	
	
	///////////////////////////////////////////////////////////////////////////////////
	/// 
	/// Reading path: make a fast structure that makes it easy to retrieve the
	/// 	various MetadataRepositoryResources
	/// 
	///////////////////////////////////////////////////////////////////////////////////
	
	/** @return List of AbstractModels */
	/* package */ List getModelResources() {
		List out = _topLevelResources.toList();
		// Only AbstractModel entries are kept, in top-level order.
		IQModelImplUtilities.filterListInPlace(out, AbstractModel.class);
		return out;
	}
	
	/** @return List of MetadataRepositoryResources. Not a RelatedObjectList. No ordering is guaranteed. */
	/* package */ List getMetadataRepositoryResources() {
		// Keys of an IdentityHashMap have no defined order. Resources noted only as leaves are
		// included.
		List out = new ArrayList(_orderedStructureReflectedInXML.keySet());
		IQModelImplUtilities.filterListInPlace(out, MetadataRepositoryResource.class);
		return out;
	}
	
	/** @return List of model items referenced from the arg model, followed by the columns of referenced tables. */
	/* package */ List getModelItemResources(AbstractModel modelResource)
			throws MetadataException {
		List out = null;
		List listOfROLS = (List)_orderedStructureReflectedInXML.get(modelResource);
		// The search stops at the first "ReferencedItems" relationship.
		for(int j = 0; listOfROLS != null && j < listOfROLS.size() && out == null; j++) {
			RelatedObjectList rol = (RelatedObjectList)listOfROLS.get(j);
			if(rol.getRelationshipName().equals("ReferencedItems"))
				out = rol.getObjects();
		}
		// A model without a "ReferencedItems" relationship yields an empty list.
		if(out == null)
			out = new ArrayList();
		
		// collect the columns of referenced tables and add them
		List allUnresolvedQualifiedColumns = new ArrayList();
		// Columns are gathered first and appended after the scan, so the result lists the items
		// first, then the columns of each table in item order.
		for(int i = 0; i < out.size(); i++) {
			AbstractModelItem item = (AbstractModelItem)out.get(i);
			if(item instanceof DataSourceTable) {
				List unresolvedCols = ((DataSourceTable)item).getColumns();
				allUnresolvedQualifiedColumns.addAll(unresolvedCols);
			}
		}
		if(allUnresolvedQualifiedColumns.size() > 0)
			out.addAll(allUnresolvedQualifiedColumns);
		
		return out;
	}
}

package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.Base;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.ModelVersion;
import com.ralnoro.iquery.metadata.business.QueryWriteOption;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.physical.OMAResource;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.prompt.OMRPromptDefinitionInterface;
import com.ralnoro.services.information.metadata.prompt.PersistenceFactoryWithServices;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.util.LocalizableString;
import com.ralnoro.util.log.LoggerFactoryInterface;
import com.ralnoro.util.xmlpersist.IntegratedWritingContext;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;
import com.ralnoro.util.xmlpersist.impl.BaseIntegratedWritingContext;
import com.ralnoro.util.xmlpersist.impl.PersistenceFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

/**
 * An instance of this class is used for all the writing operations of a model.<br>
 * Typically a new one exist for each metadata models being written.<br>
 * An instance is useful while writing to store <b>xml</b> persistence id's 
 * (or simply "references") for all the objects that will need references. It 
 * also accumulates reference objects that are not part of this model. Those 
 * <i>external</i> references will belong to the Repository MS.
 * @exclude
 */

public final class WritingContext 
    implements AbstractModel.ModelWritingInputInterface,
	           AbstractModel.ModelWritingResults {
	/**
	 * Usual static <code>Logger</code> instance in order to log. 
	 */
    private static final Logger _logger = LogManager.getLogger(WritingContext.class);
    /**
     * @see #_logger
     */
    private static final Logger _perfWFDLogger = LogManager.getLogger("com.ralnoro.iquery.metadata.persist.writeflow.details");

	/**
	 * When generating a persistence ID for an object that it is part of the 
	 * model, this prefix will be used.
	 */
    static final String INTERNAL_PERSISTENCEID_PREFIX = "a";
    /**
     * Prefix prepended to the persistence id for objects that <b>are not</b> 
     * part of the model (i.e., that will belong to the Repository MS). 
     */
    static final String EXTERNAL_PERSISTENCEID_PREFIX = "x";
    
    /**
     * Constructor
     * @param modelBeingWritten the Model this object is written for
     * @param input the input of the write operation
     */
    public WritingContext(AbstractModel modelBeingWritten,
    		              AbstractModel.ModelWritingInput input) {
        _modelBeingWritten = modelBeingWritten;
        _xmlWideContext = new XMLWideWritingContext(modelBeingWritten, input);
        allocateStorage(modelBeingWritten);
    }
    
	/**
	 * This constructor should be called when creating a WritingContext for 
	 * writing an inner model (which is typically within a QueryExpr).
	 */
    private WritingContext(AbstractModel modelBeingWritten,
    		               WritingContext outerContext) {
    	_modelBeingWritten = modelBeingWritten;
    	// The XML-wide state is shared, not copied. All nested contexts of one write therefore
    	// draw from the same ID counters, referenced-ID set, model version and prompt lists, which
    	// keeps persistence IDs unique across the whole XML document.
    	_xmlWideContext = outerContext._xmlWideContext;
    	// Storage is sized for the outermost model, not the inner one, so external resources are
    	// flattened relative to the top of the write. This must run after _modelBeingWritten is
    	// set, because allocateStorage reads that field too.
    	allocateStorage(_xmlWideContext.getOutermostModel());
    }
    
    /**
     * Transitions from this (being written) model to the model passed in as a 
     * parameter.
     * @param innerModel the model to which the writing control should be 
     *                   switched.
     * @param writingOutermostModel pass <code>true</code> if the <code>innerModel</code> 
     *                              passed in is <b>not</b> a inner model per
     *                              se.
     * @return The new WritingContext that allows the <code>innerModel</code> passed in
     *         parameter to do the writing.<br>
     *         <i>This return value is allowed to be the reference to <code>this</code>.</i>   
     */
    WritingContext transitionToWritingInnerModel(AbstractModel innerModel, 
			                                     boolean writingOutermostModel) {
    	WritingContext writingContextForModel = null;
    	if (writingOutermostModel) {
    		// The outermost model reuses this context rather than a new one. It is still pushed
    		// and listed below, so finalizeWritingOfModels processes it like every inner model.
    		writingContextForModel = this;
    	} else {
    		writingContextForModel = new WritingContext(innerModel, this);
    	}
		_xmlWideContext._activeModelContexts.push(writingContextForModel);
		// Every context is added here exactly once per transition call. finalizeWritingOfModels
		// walks this list in the same order.
		_xmlWideContext._allModelContexts.add(writingContextForModel);
		return writingContextForModel;
    }
    
	/**
	 * Transitions back to the outer model (from being written).
	 * @param innerModelElement The Element that will hold the definition of the model we are tranistioning 
	 *                          back from into the Element associated to the outer model.
	 */
    void transitionToWritingOuterModel(Element innerModelElement) {
    	// Accumulate the external references to the references collect across the
    	// whole XML persist operation.
    	List resources = _externalResources.getMetadataRepositoryResourcesList();
    	// Must run before the pop so the resources gathered for this context are kept XML-wide;
    	// getMetadataRepositoryResources later reads them from there.
    	_xmlWideContext._allReferencedReposResources.addAll(resources);
    	
    	// Pops the context pushed by the matching transitionToWritingInnerModel call, which is the
    	// context of the model whose writing ends here. It receives that model's Element, and
    	// finalizeWritingOfModels later reads it as the target for ExternalResources. Calls must
    	// pair one-to-one with the pushes, or the wrong context gets the Element.
    	WritingContext outerContext = (WritingContext) _xmlWideContext._activeModelContexts.pop();
        
        // Remember the Element associated to the (inner) model being written. We will need to 
        // write the definition of external objects into that Element.
        outerContext._modelElement = innerModelElement;
    }
    
	/**
	 * Sets up the storage that will be necessary to write out this model and models 
	 * situated "underneath" this one for references for in-model sharable items   
	 * and for links to external resources.<br>
	 * Also allocates the map of localizable properties.
	 */
    private void allocateStorage(AbstractModel outermostModel) {
    	final int initialSize = 100;
    	// Identity maps are used so that written-state and IDs follow object instances, not
    	// equals().
    	_objsWritten = new IdentityHashMap(initialSize);
        _persistenceIDAssignments = new IdentityHashMap(initialSize);
        // A smaller initial capacity than the others: 100 / 5 = 20 entries.
        _internalPersistenceIDsReferenced = new HashMap(initialSize/5); 
        _externalResources = new FlattenedExternalResources(_modelBeingWritten, outermostModel);
        _localizablePropertyMap = new HashMap(initialSize);
    }
    
    /**
     * Returns the Model this object is associated with.
     */
    AbstractModel getModel() {
        return _modelBeingWritten;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.impl.AbstractModel.ModelWritingInputInterface#isWriteOperationToGetVersionOnly()
     */
    @Override
    public boolean isWriteOperationToGetVersionOnly() {
    	return _xmlWideContext._input.isWriteOperationToGetVersionOnly();
    }
    
    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.impl.AbstractModel.ModelWritingInputInterface#isWriteOperationToOMR()
     */
    @Override
    public boolean isWriteOperationToOMR() {
    	return _xmlWideContext._input.isWriteOperationToOMR();
    }
    
	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.impl.AbstractModel.ModelWritingInputInterface#getRepository()
	 */
	@Override
	public OMIRepositoryInterface getRepository() {
		return _xmlWideContext._input.getRepository();
	}
    
    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.business.impl.AbstractModel.ModelWritingInput#getWritingOptions()
     */
    public Map<QueryWriteOption, Object> getWritingOptions() {
    	return _xmlWideContext._input.getWritingOptions();
    }
    
	/**
	 * Accumulates <code>base</code> if it is an <i>external</i> object (one that is 
	 * not part of this model).
	 * @param base the Base smart object to check; internal checks (for internalness of the object 
	 *             per rules exposed by the model) are performed within this method.
	 * @return <code>true</code> if <code>base</code> is treated as external, 
	 *         <code>false</code> otherwise
	 * @throws MetadataException if the external resource cannot be accumulated
	 */
	boolean testForAndAccumulateExternalObject(AbstractBase base) throws MetadataException {
    	return _externalResources.add(base);
	}

	/**
	 * Registers a resource that an external object being written depends on (for example the
	 * libraries of a query table), so that it is written with the external resources of the model.
	 * Resources located inside the model being written are left alone.
	 */
	public void registerResources(AbstractBase resource) throws MetadataException {
		if (resource != null) {
			_externalResources.add(resource);
		}
	}
	
	/**
	 * Returns a smartly structured form of the external references that are 
	 * gathered so far (according to the business rules on structuring such 
	 * references exposed for ex in 
	 * {@link AbstractModel AbstractModel}).
	 * @param resourceConstraints the resource constraints of the model
	 * @return Returns a structured form of the references managed so far.
	 * @throws MetadataException
	 */
	StructuredExternalResources getStructuredExternalResources(IdentityHashMap resourceConstraints) throws MetadataException {
		return _externalResources.getStructuredForm(resourceConstraints);
	}
	
	List getFlattenedOMAResources() {
		List out = _externalResources.getMetadataRepositoryResourcesList();
		// The list is filtered by OMAResource and holds only this context's external resources.
		IQModelImplUtilities.filterListInPlace(out, OMAResource.class);
		return out;
	}
    
    
    /**
     * Marks an internal persistence id as referenced 
     * @param persistenceID the persistence id of the object that is being tagged 
     * as referenced
     */
    public void markInternalPersistenceIDReferenced(String persistenceID) {
        // Both maps serve as sets with null values, so membership must be tested with containsKey.
        // The first map limits lazy writes to this model; the second spans the whole write.
        _internalPersistenceIDsReferenced.put(persistenceID, null);
        _xmlWideContext._internalPersistenceIDsReferencedXMLWide.put(persistenceID, null);
    }

    /**
     * used internally by the infrastructure
     */
    HashMap trustedGetInternalPersistenceIDsReferencedXMLWide(){
    	return _xmlWideContext._internalPersistenceIDsReferencedXMLWide;
    }
    
    /**
     * Returns the persistence ID that corresponds to the object provided as a parameter.<br>
     * If that persistence ID has not yet been generated (i.e., the object has not been seen 
     * yet), then new persistence ID is generated for the input object and then returned.<br>
     * Does not throw any exception. However, the id generation is restricted to the 
     * "input object is <i>referrable to within the model</i>" case. If the object is not 
     * "internal reference" per the model rules, then this method returns <code>null</code> 
     * without any error or any consequences.
     * @return null if the object has no id yet and is not referrable to within the model, 
     * otherwise its persistence id (generated if needed).
     */
    public String getInternalPersistenceIDFor(AbstractBase object) {
        // Lookup is by identity, so two equal but distinct objects get separate IDs. Once an ID is
        // stored it is returned on every later call, without rechecking referrability.
        String persistenceID = (String) _persistenceIDAssignments.get(object);
        
        // A non-referrable object without an ID gets null and nothing is stored, so each later
        // call checks again.
        if(persistenceID == null && object.isReferrableToWithinModel()){
            // If not referenced, then generate an ID for it
            // and keep track of it.
            persistenceID = newInternalPersistenceID();
            _persistenceIDAssignments.put(object, persistenceID);
        }
        return persistenceID;
    }
	
	/**
	 * Returns the persistence ID that can safely be used to write a reference to 
	 * <code>object</code> passed in parameter.<br>
	 * The reference returned can be used because the object (passed in) is 
	 * "referrable from within model" (per the rules of the object type).
	 * @param object Object to build a persistence ID reference for.
	 * @return The persistence ID that can be used to write out a reference to 
	 *         <code>object</code>
	 * @throws MetadataException no persistence ID could be obtained because the 
	 * <code>object</code> passed in is <b>not</b> "referrable from within model" 
	 * (per the rules of the object type).
	 */
	String getInternalPersistenceIDForWritingReferenceTo(AbstractBase object) 
	   throws MetadataException {
		String persistenceID = getInternalPersistenceIDFor(object);
		
		if (persistenceID == null) {
			// This is reached only when the object has no ID yet and is not referrable within the
			// model.
			MessageFormatter message = IQMetadataResourceBundle.getMessageFormatter("WritingContext.UnexpectedPersistenceError.ReferredToUnreferrableObject.fmt.txt", object.getClass().getName());
            throw new MetadataException(message);
        }
		return persistenceID;
	}
	
    /**
     * Returns an external persistence ID.<br>
     * Generates one if necessary.
     */
    public String getExternalPersistenceIDFor(Base object){
        // This shares the map with internal IDs. An object that already holds an internal "a" ID
        // keeps it, and only unseen objects get a new "x" ID.
        String persistenceID = (String) _persistenceIDAssignments.get(object);
        if(persistenceID == null) {
            // If not referenced, then generate an ID for it
            // and keep track of it.
            persistenceID = newExternalPersistenceID();
            _persistenceIDAssignments.put(object, persistenceID);
        }
        return persistenceID;
    }
    
    private String newInternalPersistenceID(){
        // The counter is XML-wide and post-incremented, so internal IDs run "a2", "a3", … across
        // all nested models.
        return INTERNAL_PERSISTENCEID_PREFIX + Integer.toString(_xmlWideContext._nextInternalPersistenceIDNumber++);
    }
    
    private String newExternalPersistenceID(){
        // The external counter is also used by addReferencedPrivatePrompt, so prompts and external
        // objects draw from one sequence "x1", "x2", … with no repeats.
        return EXTERNAL_PERSISTENCEID_PREFIX + Integer.toString(_xmlWideContext._nextExternalPersistenceIDNumber++);
    }
	
	

    /**
     * Marks an object as having been written out.
     * @throws IQueryServicesRuntimeException If the object has already been written out previously 
     */
    public void markObjAsWritten(Base obj) {
        // Identity-based: writing the same instance twice throws, while a distinct equal instance
        // is accepted.
        if(_objsWritten.containsKey(obj)){
        	MessageFormatter errMsg = IQMetadataResourceBundle.getMessageFormatter("WritingContext.WroteTwice.fmt.txt", obj.getClass().getName());
        	throw new IQueryServicesRuntimeException(errMsg);
        }
        _objsWritten.put(obj, null);
    }

    boolean hasBeenWritten(AbstractBase obj) {
        return _objsWritten.containsKey(obj);
    }
    
    
    
    /**
     * Verifies that during the write operation we never "referenced" (via a
     * persistence ID) an object that we do not write (and thus marked with the
     * appropriate persistence ID).
     * @param modelElement The whole main query definition Element; this 
     *                     parameter is used for debugging purpose if we 
     *                     encounter a problem (i.e., generate a trace dump 
     *                     with this Element) 
     */
    private void verifyNoReferencesToNonexistingTargets(Element modelElement) throws MetadataException {
        // Make sure that we never referenced an object that we did not
        // write out. This is an unexpected situation.
        Set keys = _persistenceIDAssignments.keySet();
        Iterator it = keys.iterator();
        while(it.hasNext()) {
            AbstractBase base = (AbstractBase) it.next();
            if(_objsWritten.containsKey(base) == false) {
                String persistenceID = (String) _persistenceIDAssignments.get(base);
                // The dump of the whole Element is built only when the write-flow details logger
                // has debug enabled, because pretty-printing can be costly.
                if(_perfWFDLogger.isDebugEnabled())
                    ExtraLoggingContexts.debugLogWriteFlowDetails(IQModelImplUtilities.toPrettyString(modelElement, 0));
                throw new MetadataException( IQMetadataResourceBundle.getMessageFormatter("WritingContext.PersistenceIdReferencedButNotAssignedError.fmt.txt", persistenceID, base.getClass().getName()));
            }
        }
    }

    /**
     * Raises the model version being written to <code>inputVersion</code> if that 
     * version is later than the current one.
     */
    public void adjustModelVersion(ModelVersion inputVersion) {
        // Only ever raises the version, never lowers it. The version is shared by all nested
        // models and starts at VERSION_92.
        if(_xmlWideContext._modelVersionWhileWriting.earlierThan(inputVersion))
        	_xmlWideContext._modelVersionWhileWriting = inputVersion;
    }

    /**
     * Records a private prompt referenced by the model being written.
     * @see #getPrivateExternalPromptsNeedingAssociations()
     * @return The persistence ID assigned to the private prompt that is used 
     *         for writing the association to the private prompt reference.
     */
    String addReferencedPrivatePrompt(OMRPromptDefinitionInterface obj) {
    	// This also registers the prompt with the input's cleanup info on every call.
    	_xmlWideContext.addReferencedPrivatePrompt(obj);
    	// Prompt IDs live in a separate XML-wide map, so a prompt gets one ID however many models
    	// reference it. writeExternalAssociatedPrompts reads them from that map.
    	String persistenceID = (String) _xmlWideContext._persistenceIDAssignmentsForMetadataAssociatedObjects.get(obj);
    	if (persistenceID == null) {
            // If not referenced, then generate an ID for it
            // and keep track of it.
            persistenceID = newExternalPersistenceID();
            _xmlWideContext._persistenceIDAssignmentsForMetadataAssociatedObjects.put(obj, persistenceID);
        }
        return persistenceID;
    }

    /**
     * Returns the private prompts (i.e., <code>OMRPromptDefinition</code>'s for now) that detected as needing 
     * metadata association
     * @see #addReferencedPrivatePrompt(OMRPromptDefinitionInterface)
     * @return the _referencedPrivatePrompts
     */
    @Override
    public List getPrivateExternalPromptsNeedingAssociations() {
        return _xmlWideContext.getReferencedPrivatePrompts();
    }
    
    /**
     * @param briefInfoMap the object to record if it is a <code>BriefInformationMap</code>
     */
    void addReferencedBriefInfoMap(MetadataInterface briefInfoMap) {
    	// Anything that is not a BriefInformationMap is ignored without error.
    	if (briefInfoMap instanceof BriefInformationMap) 
    		_xmlWideContext._refdBriefInfoMaps.add(briefInfoMap);
    }

    /**
     * @see #addReferencedBriefInfoMap(MetadataInterface)
     * @return The _refdBriefInfoMaps
     */
    @Override
    public List getReferencedInfoMaps() {
        return _xmlWideContext._refdBriefInfoMaps.toList();
    }
    
    /**
     * Determines whether it makes sense for the definition of the input model to be written out in 
     * a distinct cell (i.e., not in the outermost parent model cell).
     * @param referencedModel the model to check (for inner-ness or not)
     * @return <code>true</code> if <code>referencedModel</code> is an inner model and the 
     *         write operation is not only to get the version, <code>false</code> otherwise
     */
    boolean shouldWriteExternalLocation(AbstractModel referencedModel) {
    	boolean modelWritingOutput = !_xmlWideContext._input.isWriteOperationToGetVersionOnly();
		// False for the outermost model itself and for any version-only write.
		return modelWritingOutput && _xmlWideContext.getOutermostModel() != referencedModel;
	}
    
    /**
     * Obtains a String representation of a timestamp (in the form of a Java Date) formatted 
     * with the XML timestamp formatter.
     * @param timestamp the timestamp to produce an XML printed form
     * @return an XML printed form of the timestamp
     */
    public String getXMLTimestampToMillisecond(Date timestamp) {
    	return _xmlWideContext._timestampFormatter.format(timestamp);
    }

    /**
     * Queues a request to write <code>objs</code> at the end of the write operation.
     * Only the objects whose internal persistence id gets referenced within this model 
     * are then written out.
     * 
     * @param objs       objects that may or may not be written out at the end (the ones 
     *                   that will be written out depend on which are being referenced 
     *                   when the write operation starts writing objects to XML)
     * @param underElement the element that gets a new subelement holding the written objects, 
     *                     if at least one of them is referenced
     * @param newSubelementName name of the new sub element to add to <code>underElement</code>
     */
    void queueToWriteRelatedItemsOnlyIfUsedWithinModel(List objs, Element underElement, String newSubelementName) throws MetadataException {
        // Nothing is written here. The objects are examined only when
        // processQueuedLazyWriteRequests runs.
        _lazyWriteRequests.add(new LazyWriteRequest(objs, underElement, newSubelementName));
    }
    
    /**
     * See description of processOneRequest(LazyWriteRequest)
     * @see #processOneRequest(com.ralnoro.iquery.metadata.business.impl.WritingContext.LazyWriteRequest)
     * @throws MetadataException
     */
    void processQueuedLazyWriteRequests() throws MetadataException {
    	// The size is read once, so requests queued while this loop runs are not processed in this
    	// pass.
    	for(int i = 0, size = _lazyWriteRequests.size(); i < size; i++) {
    		LazyWriteRequest request = (LazyWriteRequest) _lazyWriteRequests.get(i);
    		processOneRequest(request);
    	}
    }
    
    /**
     * Instantiates and attaches the sub element that will contain the definition of dynamic objects that need 
     * to be written to XML.
     * If none of the objects is referenced, then does nothing.
     */
    private void processOneRequest(LazyWriteRequest request) throws MetadataException {
    	List objs              = request.getObjects();
    	Element underElement     = request.getUnderElement();
    	String newSubelementName = request.getNewSubelementName();
    	Element newSubelement = null; // Lazy initialization -- see code bellow !
    	
        int size = objs.size();
		for(int i = 0; i < size; i++) {
		    AbstractBase base = (AbstractBase) objs.get(i);
		    String persistenceID = (String) _persistenceIDAssignments.get(base); 
		    // An object is written only if it already holds an ID and that ID was referenced
		    // within this context's own model. References counted only in the XML-wide set do not
		    // qualify. Objects never referenced are skipped silently.
		    if ((persistenceID != null) && _internalPersistenceIDsReferenced.containsKey(persistenceID)) {
		    	// The subelement is created only when the first qualifying object is found, so a
		    	// request with no referenced objects adds nothing under underElement.
		    	if (newSubelement == null) // Lazy creation
		    		newSubelement = IQModelImplUtilities.newSubelement(underElement, newSubelementName);
		    	base.writeDefinitionUnder(newSubelement, this, persistenceID);
		    }
		}
    }
    
    /**
     * see {@link #setMissingDataItemUsage(DataItemActionType)}.
     */
    public DataItemActionType getMissingDataItemUsage(){    	
    	return _missingDataItemUsage;
    }
    
    /**
     * see {@link #_missingDataItemUsage}.
     */
    public void setMissingDataItemUsage(DataItemActionType value){    	
    	_missingDataItemUsage = value;
    }
    
	/**
	 * Completes the writing of the models: processes the lazy write requests, then 
	 * for each model writes its external resources, verifies its references and 
	 * reorders its main subelements.
	 * @throws MetadataException
	 */
    void finalizeWritingOfModels() throws MetadataException {
    	ExtraLoggingContexts.debugLogWriteFlowDetails("start handling lazy write requests");
    	// Lazy writes run first so the objects they write are marked as written before
    	// verification below. Otherwise their referenced IDs would be reported as having no
    	// target.
    	processQueuedLazyWriteRequests();
    	ExtraLoggingContexts.debugLogWriteFlowDetails("end   handling lazy write requests");	
    	
    	// Write the external resources of each model.
    	ExtraLoggingContexts.debugLogWriteFlowDetails("start writing external resources");	
    	
    	for (int i = 0, modelCount = _xmlWideContext._allModelContexts.size(); i < modelCount; i++) {
    		WritingContext writingContext = (WritingContext) _xmlWideContext._allModelContexts.get(i);
    		AbstractModel model = writingContext._modelBeingWritten;

    		Element modelElement = writingContext._modelElement;
   	    	IdentityHashMap resourceConstraints =  model.getResourceConstraints();
   	    	
   	    	StructuredExternalResources extResources = writingContext.getStructuredExternalResources(resourceConstraints);
   	    	// If some external references were found then write out 
   	        // the reference Element and its sub-elements.
   	        if(extResources.topLevelResourceCount() > 0){
   	        	Element xrefElement = IQModelImplUtilities.newSubelement(modelElement, "ExternalResources");
   	        	extResources.writeDirectlyUnderElement(xrefElement, writingContext);
   	        }
   	        
   			// Private prompts are written once, under the Element of the context this method is
   			// called on, and not under each inner model.
   			if (model == _modelBeingWritten) {
   				_xmlWideContext.writeExternalAssociatedPrompts(_modelElement);
   			}

   	        ExtraLoggingContexts.debugLogWriteFlowDetails("end   writing external resources");	
   	        ExtraLoggingContexts.debugLogWriteFlowDetails("start verifying what was written references no unwritten targets");	
   	        
   	        // This checks each model's own context's ID assignments. modelElement is used
   	        // only for the debug dump.
   	        writingContext.verifyNoReferencesToNonexistingTargets(modelElement);
   	        
   			ExtraLoggingContexts.debugLogWriteFlowDetails("end   verifying what was written references no unwritten targets");
   			ExtraLoggingContexts.debugLogWriteFlowDetails("start reordering main subelements");
   			
   			// Reordering runs last so the ExternalResources and ExternalAssociatedPrompts elements
   			// appended above are also moved to the model's starting order.
   			IQModelImplUtilities.reorderMainSubelements(modelElement, model.getStartingOrderOfMainSubelements());

   			ExtraLoggingContexts.debugLogWriteFlowDetails("end   reordering main subelements");
    	}

		
    }

	IQIntegratedWritingContext getIntegratedWritingContext()
			throws MetadataException {
		// Created once per context and reused. The server is set only at creation.
		if (_integratedWritingContext == null) {
			_integratedWritingContext = new IQIntegratedWritingContext(this);
			_integratedWritingContext.setServer(_modelBeingWritten.getAuthServer());
		}
		return _integratedWritingContext;
	}
	
	/**
	 * Returns a always valid <code>LoggerFactoryInterface</code>.<br>
	 * The same instance is reused for the same write operation.
	 * @return a always valid <code>LoggerFactoryInterface</code>
	 */
	LoggerFactoryInterface getPromptsLogger() {
		// Created on first use and reused for the rest of this write.
		if (_promptsLogger == null) {
			SessionContextInterface session = _modelBeingWritten.getSession();
			_promptsLogger = PersistenceFactoryWithServices.newLoggerFactory(session);
		}
		return _promptsLogger;
	}
	
	/**
	 * Creates a new <code>PromptsWritingContext</code>.
	 * @param optionsMap the options map to set on the new context
	 * @return The newly created object.
	 * @throws MetadataException 
	 */
	PromptsWritingContext newPromptsWritingContext(Map optionsMap) 
	   throws MetadataException {
		LoggerFactoryInterface promptsLogger = getPromptsLogger();
		IntegratedWritingContext iqiwc = getIntegratedWritingContext();
        PromptsWritingContext promptWritingContext;
        // The prompts context is wired to this model through the integrated context, which
        // resolves object references with getReference.
        promptWritingContext = PersistenceFactory.newWritingContext(null, promptsLogger, iqiwc);
		promptWritingContext.setOptionsMap(optionsMap);
		
		return promptWritingContext;
	}
	
	/**
	 * Gets an always valid and always the same valid instance of a <code>PromptsWritingContext</code>.
	 * @param optionsMap the options map to set on the context
	 * @return The always the same <code>_reusedPromptsWritingContext</code>.
	 * @throws MetadataException 
	 */
	PromptsWritingContext getReusedPromptsWritingContext(Map optionsMap) 
	   throws MetadataException {
		if (_reusedPromptsWritingContext == null) {
			_reusedPromptsWritingContext = newPromptsWritingContext(optionsMap);
		}	
		// The options are set on every call, even right after creation, so callers sharing this
		// instance always see the map passed last.
		_reusedPromptsWritingContext.setOptionsMap(optionsMap);
		return _reusedPromptsWritingContext;
	}
	
	void setElement(Element element) {
		_modelElement = element;
	}

	public void addLocalizableString(String key, LocalizableString locStr) {
		// Each locale gets its own PropertyList, created on first use, and the key is added to the
		// list of every locale locStr carries.
		List<Locale> locales = locStr.getLocales();
		for (Locale loc : locales) {
		    PropertyList propList = _localizablePropertyMap.get(loc);
		    if (propList == null) {
		    	propList = new PropertyList();
		    	_localizablePropertyMap.put(loc, propList);
		    }
			propList.addProperty(key, locStr.getText(loc));
		}
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.impl.AbstractModel.ModelWritingResults#getPropertyMap()
	 */
	@Override
	public HashMap<Locale, PropertyList> getPropertyMap() {
		return _localizablePropertyMap;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.impl.AbstractModel.ModelWritingResults#getElement()
	 */
	@Override
	public Element getElement() {
		return _modelElement;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.impl.AbstractModel.ModelWritingResults#getModelVersion()
	 */
	@Override
	public ModelVersion getModelVersion() {
		return _xmlWideContext._modelVersionWhileWriting;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.iquery.metadata.business.impl.AbstractModel.ModelWritingResults#getMetadataRepositoryResources()
	 */
	@Override
	public List getMetadataRepositoryResources() {
		// The list is filtered by MetadataRepositoryResource. The XML-wide list holds resources
		// from every model that transitioned back out.
		List out = _xmlWideContext._allReferencedReposResources.toList();
		IQModelImplUtilities.filterListInPlace(out, MetadataRepositoryResource.class);
		return out;
	}
	
    /**
     * State that lives for one whole write and is shared by the outermost context and every inner
     * context created from it.
     */
    private static class XMLWideWritingContext {

		/**
    	 * The next number used for internal persistence ids, which are used for XML conversion.
    	 */
    	private int _nextInternalPersistenceIDNumber = 2;
    	
    	/**
    	 * The next number used for external persistence ids, which are used for XML conversion.
    	 */
    	private int _nextExternalPersistenceIDNumber = 1;
    
    	/**
    	 * Contains all the persistence ids which have references for all the models being written. Its use
    	 * is limited for the model writing as used by AbstractModel.
    	 */
    	private HashMap/*<String, ?>*/ _internalPersistenceIDsReferencedXMLWide = new HashMap();
    	
    	/**
    	 * The highest model version required by what has been written so far.
    	 */
    	private ModelVersion _modelVersionWhileWriting = ModelVersion.VERSION_92;
    	
    	/**
    	 * The input of the outermost write operation.
    	 */
    	private AbstractModel.ModelWritingInput _input;
    	
    	private UnsynchronizedStack/*<WritingContext>*/ _activeModelContexts = new UnsynchronizedStack();
    	private ArrayList/*<WritingContext>*/ _allModelContexts = new ArrayList();
    	
    	private AbstractModel _outermostModel;
    	private IdentityList/*<MetadataRepositoryResource>*/ _allReferencedReposResources = new IdentityList();
    	private IdentityList _refdBriefInfoMaps = new IdentityList();
    	
    	/**
    	 * A single formatter is shared by every context of one write. SimpleDateFormat is not
    	 * thread-safe, so one write must stay on one thread.
    	 */
    	private final SimpleDateFormat _timestampFormatter = XMLV2.newXMLTimestampFormatterParser();
    	private IdentityList _referencedPrivatePrompts = new IdentityList();
    	private IdentityHashMap _persistenceIDAssignmentsForMetadataAssociatedObjects = new IdentityHashMap();
    	
		XMLWideWritingContext(AbstractModel outermostModel, AbstractModel.ModelWritingInput input) {
			super();
			
			_outermostModel = outermostModel;
			_input = input;
		}
		
		public List getReferencedPrivatePrompts() {
			return _referencedPrivatePrompts.toList();
		}
		
		public void addReferencedPrivatePrompt(OMRPromptDefinitionInterface obj) {
			_referencedPrivatePrompts.add(obj);
			_input.getCleanupInfo().addNewPrivatePromptCreated(obj);
		}
		
		/**
		 * Returns the outermost model while writing has occurred.
		 */
		AbstractModel getOutermostModel() {
			return _outermostModel;
		}
		
		/**
		 * The element is added only when at least one private prompt was referenced. Each
		 * AssociatedPrompt carries, in "obj", the ID assigned by addReferencedPrivatePrompt.
		 */
		private void writeExternalAssociatedPrompts(Element mostOuterElement) throws MetadataException {
			int size = _referencedPrivatePrompts.size();
			if (size > 0) {
				Element privateResourcesElement = IQModelImplUtilities.newSubelement(mostOuterElement, "ExternalAssociatedPrompts");
				for (int i = 0; i < size; i++) {
					Element associatedPromptElement = IQModelImplUtilities.newSubelement(privateResourcesElement, "AssociatedPrompt");
					Object prompt = _referencedPrivatePrompts.get(i);
					String persistenceID = (String) _persistenceIDAssignmentsForMetadataAssociatedObjects.get(prompt);
					IQModelImplUtilities.setAttr(associatedPromptElement, "obj", persistenceID);
				}
			}
		}
    }
    
	private class IQIntegratedWritingContext extends BaseIntegratedWritingContext
			implements IntegratedWritingContext {
		private WritingContext _internalWritingContext;

		private IQIntegratedWritingContext(WritingContext internalWritingContext) {
			_internalWritingContext = internalWritingContext;
		}

		/**
		 * Returns "<element name>:<persistence id>", for example an internal object with ID a5
		 * yields its element name followed by ":a5". Returns null for objects that are not
		 * AbstractBase, and when the ID cannot be obtained; in that case the error is logged, not
		 * thrown.
		 */
		public String getReference(Object obj) {
			String out = null;
			try {
				if (obj instanceof AbstractBase) {
					AbstractBase ourObject = (AbstractBase) obj;

					String type = ourObject.getDefinitionElementName();

					String persistenceID;

					// External objects are accumulated here as a side effect and get an "x" ID.
					// Internal ones must be referrable or the lookup throws.
					if (testForAndAccumulateExternalObject(ourObject))
						persistenceID = _internalWritingContext
								.getExternalPersistenceIDFor(ourObject);
					else {
						persistenceID = _internalWritingContext
								.getInternalPersistenceIDForWritingReferenceTo(ourObject);
						// Marking the ID as referenced makes lazily queued objects with this ID
						// eligible for writing.
						_internalWritingContext
								.markInternalPersistenceIDReferenced(persistenceID);
					}
					out = type + ':' + persistenceID;
				}
			} catch (MetadataException e) {
				if (_logger.isEnabled(Level.ERROR))
             	   _logger.error(e.getLocalizedMessage(), e);
			}
			return out;
		}

	}

    /**
     * Holds the list as given. Its contents are read only when the request is processed, so later
     * changes to the list before then are seen.
     */
    static class LazyWriteRequest {
    	
    	LazyWriteRequest(List objs, Element underElement, String newSubelementName){
    		_objs = objs;
    		_underElement = underElement;
    		_newSubelementName = newSubelementName;
    	}
    	
    	List/*<AbstractBase>*/ getObjects() {
    		return _objs;
    	}
    	
    	Element getUnderElement() {
    		return _underElement;
    	}
    	
    	String getNewSubelementName() {
    		return _newSubelementName;
    	}
    	
    	List/*<AbstractBase>*/ _objs;
    	Element _underElement;
    	String _newSubelementName;
    }
    
    /**
     * The simple model being written.
     */
    private AbstractModel _modelBeingWritten;
    
    /**
     * Which objects HAVE ALREADY been expanded and written out.
     */
    private IdentityHashMap _objsWritten;
    
    /**
     * The ID's which denote unique persistence id's for
     * the various objects, which are used for XML conversion. Those id's are 
     * <b>not</b> used for any other metadata purpose.
     */

    private IdentityHashMap _persistenceIDAssignments;
    
    /**
     * Contains all the persistence id's which have references for the current model
     * being written. Its use is limited for the model writing as used by AbstractModel.
     */
    private HashMap/*<String, ?>*/ _internalPersistenceIDsReferenced;
    
	/**
     * Map where each entry's key is a <code>Locale</code> and the value is a corresponding PropertyList.
     */
    private HashMap<Locale, PropertyList> _localizablePropertyMap;
    
    /**
     * The responsibility of the <code>LazyWriteRequest</code> <code>List</code> is to  
     * store any write requests for which the implementation chose not to write 
     * them out immediately due to the fact that they should only be written out
     * per the model writing rules exposed by the model.
     */
    private ArrayList/*<LazyWriteRequest>*/ _lazyWriteRequests = new ArrayList();

	/**
	 * A copy of the information needed to write external resources if it is 
	 * found that such resources are needed. This information is kept separately
	 * from the model itself.
	 */
	private FlattenedExternalResources _externalResources;
	
	/**
	 * How missing data items are handled; <code>null</code> unless set.
	 */
	private DataItemActionType _missingDataItemUsage = null;

	private IQIntegratedWritingContext _integratedWritingContext;

	private LoggerFactoryInterface _promptsLogger;

	private XMLWideWritingContext _xmlWideContext;

	private Element _modelElement;

	private PromptsWritingContext _reusedPromptsWritingContext;

}

/*
 * Tracks the objects created while one model's XML is read, so that a persistence ID always maps
 * to one object whether a reference to it comes before or after its defining element. Objects come
 * from a shared factory and sit in one of two maps: forward references still waiting for their
 * definition, and regular items already defined; a defining element moves its forward reference
 * into the regular map. Each nested model gets an inner context that shares one document-wide
 * store of reusable models, the entity document and resolved external models, and can walk back
 * through its outer contexts. External resources are resolved by a resolver that runs on a pool
 * thread for information maps and inline otherwise. replaceExternalResourcesWithinModel waits for
 * that resolver, rethrows any failure, and then swaps resolved resources into every object's
 * direct references.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModelReferenceInfo;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.impl.thread.ThreadPool;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.metadata.prompt.OMRPromptDefinitionInterface;
import com.ralnoro.services.information.metadata.prompt.PersistenceFactoryWithServices;
import com.ralnoro.services.information.metadata.prompt.PromptsPersistUtil;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.util.log.LoggerFactoryInterface;
import com.ralnoro.util.xmlpersist.IntegratedReadingContext;
import com.ralnoro.util.xmlpersist.PromptsReadingContext;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class ReadingContextV2
{
    private AbstractModel _modelBeingRead;
    /**
     * Objects whose defining element has been read, keyed by persistence ID; the model itself and
     * placeholders for unrecognized types are also stored here.
     */
    private HashMap<String,AbstractBase> _regularItemsRefdByPersistenceID = new HashMap<>();
    /**
     * Objects created for a reference whose defining element has not been read yet;
     * getObjectForNewObjectElement moves an entry from here to the regular map, and
     * verifyNoForwardReferencesRemaining fails if any remain.
     */
    private HashMap<String,AbstractBase> _unresolvedForwardReferencesWithinModel = new HashMap<>(40);
    
    private StructuredExternalResources _structuredUnresolvedExternalResources;
    private V2ResourceResolver _resolver;
    
    /**
     * Each object the factory built during this read, in creation order; the replacement pass
     * walks this list to find references to external resources.
     */
    private ArrayList<AbstractBase> _allObjsCreated = new ArrayList<>(100);

    private DataItemActionType _diUsageWhenMissing = null; //null until set.
    
    private ReadingContextV2 _outerModelContext;
    /**
     * Contexts created by newInnerModelContext on this context, one per nested model, in creation
     * order.
     */
    private ArrayList<ReadingContextV2>_immediateInnerModelContexts = new ArrayList<ReadingContextV2>();
    /**
     * Shared by reference with every inner context, so a value stored through any context of the
     * document is seen by all of them.
     */
    private XMLWideReadingContext _xmlWideContext;
    
    /**
     * Set only by the constructor that takes an element; null otherwise.
     */
    private Element _embeddedDataElement;
    private boolean _doResolveExternalResources = true; //Just a value that lives here long enough to be applied in startResolution()
    
    private IQIntegratedReadingContext _integratedReadingContext;
    private LoggerFactoryInterface _promptsLogger;
    
    //Created on first request and reused afterwards.
    private PromptsReadingContext _reusedPromptsReadingContext;
    
    /** The OMRPromptDefinitionInterface objects of the associated (private) prompts. */
    private List _associatedPromptSmartObjects;

    private ArrayList<DataSourceTableImpl2.ReadModification> _dstReadMods;
    
    private MetadataServerInterface _metadataServer;

    private static final Logger _logger = LogManager.getLogger(ReadingContextV2.class);
    private static final Logger _perfRFSLogger = LogManager.getLogger("com.ralnoro.iquery.metadata.persist.readflow.summary");

    public ReadingContextV2(AbstractModel modelBeingRead) {
        this(modelBeingRead, (MetadataServerInterface) null);
    }

    /**
     * The server is optional; when it is null, getMetadataServer falls back to the model's
     * authorization server.
     */
    public ReadingContextV2(AbstractModel modelBeingRead, MetadataServerInterface metadataServer) {
        _metadataServer = metadataServer;
        _modelBeingRead = modelBeingRead;
        _xmlWideContext = new XMLWideReadingContext();
    }

    public ReadingContextV2(AbstractModel modelBeingRead, Element embeddedDataElement)
    {
        this(modelBeingRead);
        _embeddedDataElement = embeddedDataElement;
    }
    
    /**
     * Used only by newInnerModelContext. It leaves the metadata server null, so an inner context
     * always asks its own model for the server.
     */
    private ReadingContextV2(AbstractModel enclosedModelBeingRead, ReadingContextV2 outerModelContext)
    {
        _modelBeingRead = enclosedModelBeingRead;
        
        //Inner model contexts share the document-wide state of their outer context.
        _outerModelContext = outerModelContext;
        _xmlWideContext = outerModelContext._xmlWideContext;
    }

    /**
     * Returns the server given at construction if there is one, otherwise the model's
     * authorization server, which may throw.
     */
    MetadataServerInterface getMetadataServer() throws MetadataException {
        MetadataServerInterface out = _metadataServer;

        if (out == null) {
            out = _modelBeingRead.getAuthServer();
        }

        return out;
    }

    /**
     * Built from the model's session on first call and cached, so later session changes are not
     * picked up.
     */
    LoggerFactoryInterface getPromptsLogger()
    {
        if (_promptsLogger == null)
        {
            SessionContextInterface session = _modelBeingRead.getSession();
            _promptsLogger = PersistenceFactoryWithServices.newLoggerFactory(session);
        }
        return _promptsLogger;
    }

    /**
     * The integrated context is created once and kept, with the metadata server set on it, while a
     * fresh prompts reading context is built on every call. Server, remote and state failures are
     * wrapped in a SAXException so the XML read can report them.
     */
    private PromptsReadingContext newPromptsReadingContext() throws SAXException
    {
        PromptsReadingContext out = null;
        try
        {
            if (_integratedReadingContext == null)
            {
                _integratedReadingContext = new IQIntegratedReadingContext(this);
                _integratedReadingContext.setServer(getMetadataServer());
            }
            SessionContextInterface session = _modelBeingRead.getSession();
            UserContextInterface userContext = session.getUserContext();
            out = PersistenceFactoryWithServices.newReadingContext(userContext, _integratedReadingContext);
        }
        catch (IllegalStateException | RemoteException | MetadataException e)
        {
            throw new SAXException(e);
        }
        
        return out;
    }

    /**
     * Lazily creates one prompts reading context and hands back the same instance on later calls.
     */
    PromptsReadingContext getReusedPromptsReadingContext() throws SAXException
    {
        if (_reusedPromptsReadingContext == null)
        {
            _reusedPromptsReadingContext = newPromptsReadingContext();
        }
        return _reusedPromptsReadingContext;
    }

    /**
     * The new context shares this context's document-wide state and is recorded as an immediate
     * inner context.
     */
    ReadingContextV2 newInnerModelContext(AbstractModel innerModel)
    {
        ReadingContextV2 out = new ReadingContextV2(innerModel, this);
        _immediateInnerModelContexts.add(out);
        return out;
    }

    ReadingContextV2 getOuterModelContext() 
    {
        return _outerModelContext;
    }
    
    //Returns the internal list itself, not a copy.
    ArrayList<ReadingContextV2> trustedGetImmediateInnerModelContexts()
    {
        return _immediateInnerModelContexts;
    }

    public AbstractModel getModelBeingRead()
    {
        return _modelBeingRead;
    }

    /**
     * Lookup order is regular items first, then pending forward references; only if neither has
     * the ID is a new forward reference created. The result is null if the factory does not know
     * the type and placeholders are not allowed.
     */
    public AbstractBase getObjectForUsedObjectElement(String useOfType, String persistenceID, boolean allowReturningUnrecognizedObject)
    {
        AbstractBase out = _regularItemsRefdByPersistenceID.get(persistenceID);
        if (out == null)
        {
            out = _unresolvedForwardReferencesWithinModel.get(persistenceID);
            if (out == null)
            {
                out = newForwardReferenceObject(useOfType, persistenceID, allowReturningUnrecognizedObject);
            }
        }
        return out;
    }

    /**
     * An unknown type yields null and registers nothing; a null ID yields an object that cannot be
     * looked up later.
     */
    private AbstractBase getNewRegularObject(String type, String persistenceID)
    {
        AbstractBase out = newObject(type);
        if (persistenceID != null && out != null)
        {
            _regularItemsRefdByPersistenceID.put(persistenceID, out);
        }
        return out;
    }

    /**
     * When the factory does not know the type and placeholders are allowed, an UnrecognizedItem is
     * used and a warning is logged. That placeholder is also registered as a regular item by
     * newUnrecognizedItem, so later lookups find it in the regular map first.
     */
    private AbstractBase newForwardReferenceObject(String type, String persistenceID, boolean allowReturningUnrecognizedObject)
    {
        AbstractBase out = newObject(type);
        if (out == null && allowReturningUnrecognizedObject)
        {
            out = newUnrecognizedItem(persistenceID);
            
            if (_logger.isEnabled(Level.WARN)) {
	            String msg = IQModelImplUtilities.getMessage("XMLV2ModelHandler.UnrecognizedElementName.fmt.txt", type);
	            _logger.warn(msg);
            }
        }
        if (out != null)
        {
            _unresolvedForwardReferencesWithinModel.put(persistenceID, out);
        }
        return out;
    }

    private static final ReadFactoryV2 readFactory = ReadFactoryV2.getInstance();
    
    private static final boolean ENABLE_ASYNCHRONOUS_RESOLUTION = true;

    /**
     * Every object the factory builds is attached to the model being read and added to the
     * creation list; a null from the factory is passed through untouched.
     */
    private AbstractBase newObject(String type)
    {
        AbstractBase out = readFactory.newObject(type);
        if (out != null)
        {
            out.setModel(_modelBeingRead);
            _allObjsCreated.add(out);
        }
        return out;
    }

    /**
     * Moves the pending object for the ID into the regular map and returns it, or returns null
     * when the ID was never referenced ahead of time.
     */
    private AbstractBase findAndUseForwardReferenceAsRegularObject(String persistenceID)
    {
        AbstractBase out = _unresolvedForwardReferencesWithinModel.remove(persistenceID);
        if (out != null)
        {
            _regularItemsRefdByPersistenceID.put(persistenceID, out);
        }
        return out;
    }
    
    /**
     * Lets references to the model's own ID resolve to the model instead of creating a forward
     * reference; a null ID is ignored.
     */
    public void notePersistenceIDOfModelBeingRead(AbstractModel model, String persistenceID)
    {
        if (persistenceID != null)
        {
            _regularItemsRefdByPersistenceID.put(persistenceID, model);
        }
    }
    
    /**
     * Reusing the forward-reference instance keeps every earlier reference pointing at the object
     * now being defined. For example, a reference to ID "7" read first creates an object; when the
     * element defining "7" arrives, that same object is returned and moved to the regular map.
     * Otherwise a new object is made from the element name, or null if the name is unknown.
     */
    public AbstractBase getObjectForNewObjectElement(String persistenceID, String elementName) throws SAXException
    {
        AbstractBase obj = null;
        if (persistenceID != null)
        {
            //Reuse the object created earlier for a forward reference to this ID, if any.
            obj = findAndUseForwardReferenceAsRegularObject(persistenceID);
        }
        if (obj == null)
        {
            obj = getNewRegularObject(elementName, persistenceID);
        }
        return obj;
    }

    /**
     * The placeholder is not given the model and is not added to the creation list; a null ID
     * registers nothing.
     */
    AbstractModelItem newUnrecognizedItem(String persistenceID) {
        UnrecognizedItem out = new UnrecognizedItem();

        if (persistenceID != null) {
            _regularItemsRefdByPersistenceID.put(persistenceID, out);
        }

        return out;
    }

    /**
     * Each call replaces any earlier set of unresolved resources, and from then on
     * hasExternalResources is true.
     */
    public void reportUnresolvedExternalResources(List topLevelExternalResources) throws SAXException
    {
        _structuredUnresolvedExternalResources = new StructuredExternalResources(_modelBeingRead);
        _structuredUnresolvedExternalResources.initializeWithUnresolvedResources(topLevelExternalResources);
        
        //Only the outermost model starts resolution right away; inner models start it on demand.
        if (_outerModelContext == null)
        {
            startResolution();            
        }
        else
        {
            ExtraLoggingContexts.debugLogReadFlowSummary("Delaying resolution for an inner model's external resources until outer models are fully populated ...");
        }
    }
    
    /**
     * Builds a map from persistence ID to prompt definition out of the private prompt objects,
     * whose names carry the ID after a fixed prefix. It then finds each provider's own persistence
     * ID by reverse lookup among the regular items and sets the matching prompt; a provider with
     * no ID or no matching prompt gets null.
     */
    void reportExternalAssociatedPromptsReferenced(List<PersistenceProvider.PersistenceProviderForAssociatedPrompt> associatedPrompts) throws SAXException
    {
        try
        {
            PromptsReadingContext prc = newPromptsReadingContext(); 
    
            //Maps a prompt's persistence ID to its prompt definition
            HashMap<String, PromptDefinitionInterface> availableObjects = new HashMap<>();
            if (_associatedPromptSmartObjects != null)
            {
                for(int i=0; i<_associatedPromptSmartObjects.size(); i++)
                {
                    OMRPromptDefinitionInterface omrPrompt = (OMRPromptDefinitionInterface) _associatedPromptSmartObjects.get(i);
                    String promptPersistenceID = getPromptPersistenceID(omrPrompt);
                    PromptDefinitionInterface realPromptDefinition = PromptsPersistUtil.getPromptDefinitionFromSmartObject(omrPrompt, prc, _modelBeingRead.getSession());
                    availableObjects.put(promptPersistenceID, realPromptDefinition);
                }
            }
            // Looking providers up by identity requires each provider to have been registered in
            // the regular map under its persistence ID.
            final Map<AbstractBase,String> objectToPersistenceID = reverseUniqueValuedMap(_regularItemsRefdByPersistenceID);
            
            for(PersistenceProvider.PersistenceProviderForAssociatedPrompt pp: associatedPrompts)
            {
                String persistenceID = objectToPersistenceID.get(pp);
                PromptDefinitionInterface realPromptDefinition = availableObjects.get(persistenceID);
                pp.setPrompt(realPromptDefinition);
            }
        }
        catch (RemoteException | ServiceException e)
        {
            throw new SAXException(e);
        }
    }    
    
    /**
     * Swaps keys and values; values are expected to be unique, and if two IDs shared one object
     * only one of them would survive, depending on iteration order.
     */
    private HashMap<AbstractBase, String> reverseUniqueValuedMap(HashMap<String, AbstractBase> map)
    {
        HashMap<AbstractBase, String> out = new HashMap<AbstractBase, String>();
        
        Iterator<Map.Entry<String, AbstractBase>> it = map.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<String, AbstractBase> entry = it.next();
            out.put(entry.getValue(), entry.getKey());
        }
        return out;        
    }
    
    /**
     * For example, a prompt named "Private Prompt. ID in XML: p7" yields "p7"; any name without
     * the prefix ends the read with a SAXException.
     */
    private String getPromptPersistenceID(OMRPromptDefinitionInterface omrPrompt) throws RemoteException, SAXException
    {
        String promptName = omrPrompt.getName();
        if (promptName.startsWith("Private Prompt. ID in XML: "))
        {
            String promptPersistenceID = promptName.substring("Private Prompt. ID in XML: ".length());
            return promptPersistenceID;
        }
        else
        {
            throw new SAXException(IQModelImplUtilities.getMessage("ReadingContextV2.InvalidPrivatePromptName.fmt.txt", promptName, "Private Prompt. ID in XML: "));
        }
    }

    /**
     * The resolver takes the current resolve flag at creation, so setDoResolveExternalResources
     * has an effect here only if called before resolution starts.
     */
    private void startResolution() 
    {
        _resolver = new V2ResourceResolver(_structuredUnresolvedExternalResources, this);
        _resolver.setDoResolve(_doResolveExternalResources);
        
        ExtraLoggingContexts.debugLogReadFlowSummary("starting resolution ...");
        
        //InformationMaps resolve on a pooled thread; other models resolve synchronously.
        if (_modelBeingRead instanceof InformationMap) {
            ThreadPool.instance().executeAsynchronously(_resolver);
        } else {
            _resolver.run();
        }
    }

    /**
     * Returns the internal creation list itself, not a copy.
     */
    public List<AbstractBase> trustedGetObjsCreatedDuringRead()
    {
        return _allObjsCreated;
    }

    private boolean hasExternalResources() 
    {
        return _structuredUnresolvedExternalResources != null;
    }

    private boolean isResolutionStarted() 
    {
        return _resolver != null;
    }

    /**
     * Returns an empty list when no external resources were reported; otherwise it first waits for
     * resolution and rethrows any resolution failure, then rewires references and returns the
     * resources the resolver could not resolve.
     */
    List replaceExternalResourcesWithinModel() throws MetadataException 
    {
        ArrayList out = new ArrayList();
        if (hasExternalResources()) 
        {
            finishExternalResourceResolution();
            ExtraLoggingContexts.debugLogReadFlowSummary("start bound resource replacement");
            
            IdentityHashMap resourceMapping = _resolver.trustedGetResourceMapping();
            replaceUnresolvedResourcesWithResolvedResources(resourceMapping);
            out.addAll( _resolver.getResourcesNotResolved() ) ;
            
            ExtraLoggingContexts.debugLogReadFlowSummary("end   bound resource replacement");
        }
        return out;
    }

    /**
     * After the wait, an exception stored by the resolver is rethrown here on the calling thread.
     * A message formatter is derived only from a SAXException that wraps a cause; any other
     * exception is thrown with a null message.
     */
    private void finishExternalResourceResolution() throws MetadataException
    {
        //Inner models have not started resolution yet.
        if (!isResolutionStarted()) {
            startResolution();
        }
        
        waitForResolutionToBeDone();
        
        Exception exceptionDuringResolution = _resolver.getExceptionWhileRunning();
        if (exceptionDuringResolution != null)
        {
            ExtraLoggingContexts.debugLogReadFlowSummary("Exception occurred during resource resolution and is being thrown now by our main thread!!");
            
            MessageFormatter message = null;
            if (exceptionDuringResolution instanceof SAXException)
            {
                SAXException e = (SAXException) exceptionDuringResolution;
                if (e.getException() != null)
                {
                    message = IQModelImplUtilities.getMessageFormatter(e.getException());
                }
            }
            throw new MetadataException(message, exceptionDuringResolution);
        }
    }
    
    /**
     * Returns at once if resolution has not started or is already done. Otherwise it waits on the
     * resolver's monitor and rechecks isDone after each wakeup, so a spurious wakeup just waits
     * again. An interrupt ends the read with a MetadataException.
     */
    private void waitForResolutionToBeDone() throws MetadataException
    {
        if ( isResolutionStarted() && !_resolver.isDone() )
        {
            long startWait=0;
            if (_perfRFSLogger.isDebugEnabled())
            {
                startWait = System.currentTimeMillis();
                ExtraLoggingContexts.debugLogReadFlowSummary("Waiting for resolution to be done ...");
            }            
            synchronized(_resolver)
            {
                try  {
                    while (!_resolver.isDone() ) {
                        _resolver.wait();
                    }
                }
                catch (InterruptedException e) {
                    throw new MetadataException(e);
                }
                
                if (_perfRFSLogger.isDebugEnabled())
                {
                    long endWait = System.currentTimeMillis();
                    ExtraLoggingContexts.debugLogReadFlowSummary("Done waiting for resolution (waited " + (endWait - startWait) + "ms).");
                }
            }
        }        
    }

    /**
     * Forward references that stayed unresolved are skipped as referrers. The model itself is
     * added once if it is not already present, compared by identity, and that extra entry is why
     * the capacity is one more than the creation count.
     */
    private void replaceUnresolvedResourcesWithResolvedResources(IdentityHashMap resourceMapping) throws MetadataException
    {
        int allSize = _allObjsCreated.size();
        
        ArrayList<AbstractBase> objectsThatMayReferenceResources = new ArrayList<AbstractBase>(allSize+1); 
        
        for (AbstractBase obj: _allObjsCreated)
        {
            if (!obj.isUnresolved())
            {
                objectsThatMayReferenceResources.add(obj);
            }
        }
        if (IQModelImplUtilities.firstIndexOfUsingEqualsEquals(objectsThatMayReferenceResources, _modelBeingRead) == -1)
        {
            objectsThatMayReferenceResources.add(_modelBeingRead);
        }
        
        // Reused for each referrer so one list serves the whole pass; it is cleared before each
        // object fills it again.
        ArrayList workingList = new ArrayList();
        
        int size = objectsThatMayReferenceResources.size();
        for (int i=0; i<size; i++)
        {
            AbstractBase obj = objectsThatMayReferenceResources.get(i);
            workingList.clear();
            obj.accumulateDirectlyReferencedBaseObjects(workingList);
            int workingSize = workingList.size();
            for (int j=0; j<workingSize; j++)
            {
                Object workingObject = workingList.get(j);
                if (workingObject instanceof AbstractBase)
                {
                    AbstractBase refdObj = (AbstractBase) workingObject;
                    // The mapping is keyed by identity, so only the exact unresolved instance is
                    // replaced; an entry that maps an object to itself is ignored.
                    AbstractBase shouldReplaceWith = (AbstractBase) resourceMapping.get(refdObj);
                    if (shouldReplaceWith != null && refdObj != shouldReplaceWith)
                    {
                        obj.replaceDirectReferences(refdObj, shouldReplaceWith);
                    }
                }
                else if (workingObject != null)
                {
                    throw new MetadataException(IQModelImplUtilities.getMessageFormatter("ReadingContextV2.UnexpectedObjectTypeFound.fmt.txt", workingObject.getClass().getName()));
                }
            }
        }
    }

    /**
     * A null argument becomes an empty map, so getModelsToReuse never returns null; the map is
     * shared by all contexts of the document.
     */
    public void setModelsToReuse(Map<BusinessModelReferenceInfo,AbstractModel> modelsToReuse)
    {
        if (modelsToReuse == null)
        {
            modelsToReuse = new HashMap<BusinessModelReferenceInfo,AbstractModel>();
        }
        _xmlWideContext._modelsToReuse = modelsToReuse;
    }

    public Map<BusinessModelReferenceInfo,AbstractModel> getModelsToReuse()
    {
        return _xmlWideContext._modelsToReuse;
    }
    
    /**
     * Created on first request and shared by every context of the document; a creation failure is
     * wrapped in a SAXException.
     */
    public Document getDocToReuseForReadingEntities() throws SAXException
    {
        if (_xmlWideContext._reuseEntitiesDoc == null)
        {
            try {
                _xmlWideContext._reuseEntitiesDoc = IQModelImplUtilities.newDocument();
            }
            catch (MetadataException e) {
                throw new SAXException(e);
            }
        }
        return _xmlWideContext._reuseEntitiesDoc;
    }

    /**
     * Null until a caller sets it; this class only stores the value.
     */
    public DataItemActionType getDataItemUsageWhenMissing()
    {
        return _diUsageWhenMissing;
    }
    
    public void setDataItemUsageWhenMissing(DataItemActionType usage)
    {
        _diUsageWhenMissing = usage;
    }

    /**
     * The count in the message covers all pending IDs, but the ID and class reported are those of
     * the first key in hash order. For example, three pending references give the count "3" plus
     * one of their IDs and its class name.
     */
    public void verifyNoForwardReferencesRemaining() throws SAXException
    {
        int unresolvedForwardReferenceCount = _unresolvedForwardReferencesWithinModel.size();
        
        if (unresolvedForwardReferenceCount > 0)
        {
            //Only the first unresolved reference is reported in detail.
            String persistenceID = new ArrayList<String>(_unresolvedForwardReferencesWithinModel.keySet()).get(0);
            AbstractBase unresolvedForwardReference = _unresolvedForwardReferencesWithinModel.get(persistenceID);
            Object[] args = new Object[] {Integer.toString(unresolvedForwardReferenceCount), unresolvedForwardReference.getClass().getName(), persistenceID};

            throw new SAXException(IQModelImplUtilities.getMessage("ReadingContextV2.UnresolvedForwardReferencesRemain.fmt.txt", args));
        }
    }
    
    public boolean isDoResolveExternalResources()
    {
        return _doResolveExternalResources;
    }
    
    public void setDoResolveExternalResources(boolean resolveExternalResources)
    {
        _doResolveExternalResources = resolveExternalResources;
    }

    void setDSTReadMods(ArrayList<DataSourceTableImpl2.ReadModification> readMods)
    {
        _dstReadMods = readMods;
    }
    
    /**
     * Created empty on first request unless a list was set earlier, so callers can always add to
     * the result.
     */
    ArrayList<DataSourceTableImpl2.ReadModification> getDSTReadMods()
    {
        if (_dstReadMods == null)
        {
            _dstReadMods = new ArrayList<DataSourceTableImpl2.ReadModification>();
        }
        return _dstReadMods;
    }

    /**
     * Adapter that lets the prompts layer look up objects of the model being read through this
     * reading context and carries the server object it needs.
     */
    private static class IQIntegratedReadingContext implements IntegratedReadingContext
    {
        private ReadingContextV2 _internalReadingContext;
        private Object _server;

        private IQIntegratedReadingContext(ReadingContextV2 internalReadingContext)
        {
            _internalReadingContext = internalReadingContext;
        }
        
        public Object getServer()
        {
            return _server;
        }
        
        public void setServer(Object server)
        {
            _server = server;
        }

        //Returns the URL unchanged.
        public String modifySbipURL(String input)
        {
            return input;
        }
        
        //Resolves a reference of the form "type:persistenceID".
        public Object getObject(String reference)
        {
            Object out = null;
            
            int indexOfColon = reference.indexOf(':');
            
            if (indexOfColon >= 0)
            {
                String type = reference.substring(0, indexOfColon);
                String persistenceID = reference.substring(indexOfColon+1);
                out = _internalReadingContext.getObjectForUsedObjectElement(type, persistenceID, false);
                if (out == null)
                {
                    if (_logger.isDebugEnabled())
                    {
                         _logger.debug("Did not recognize the type in the integrated object reference: " + reference);
                    }
                }
            }
            return out;
        }

    }

    public Element getEmbeddedDataElement()
    {
        return _embeddedDataElement;
    }

    /**
     * Walks the chain of outer contexts and maps each outer model's reference to that model; the
     * model of this context is not included. For example, a context nested two levels deep yields
     * two entries, one for its parent's model and one for the outermost model.
     */
    Map<AbstractModelReference, AbstractModel> getEnclosingModelsMap() throws MetadataException
    {
        HashMap<AbstractModelReference, AbstractModel> out = new HashMap<AbstractModelReference, AbstractModel>();
       
        ReadingContextV2 outerModelContext = _outerModelContext;
        while (outerModelContext != null)
        {
            AbstractModel outerModel = outerModelContext.getModelBeingRead();
            AbstractModelReference modelRef = outerModel.getModelReference();
            out.put(modelRef, outerModel);

            outerModelContext = outerModelContext.getOuterModelContext();
        }
        
        return out;
    }

    /**
     * @return the model that has been read for the given location (or identity),
     * or null if none.
     */
    AbstractModel getResolvedModel(String modelLocation)
    {
        return _xmlWideContext._externalModelsAlreadyResolved.get(modelLocation);
    }

    /**
     * Add a model to the cache, according to its location (or identity)
     */
    void addResolvedModel(AbstractModel resolvedModel, String modelLocation)
    {
        XMLWideReadingContext xmlWCtx = _xmlWideContext;
        xmlWCtx._externalModelsAlreadyResolved.put(modelLocation, resolvedModel);
    }

    /**
     * The list is stored as given and read later by reportExternalAssociatedPromptsReferenced;
     * every element must be an OMRPromptDefinitionInterface.
     */
    void setAssociatedPromptSmartObjects(List privatePromptSmartObjects) {
        _associatedPromptSmartObjects = privatePromptSmartObjects;
    }
    
    //State shared by all model contexts of one XML document.
    private static class XMLWideReadingContext
    {
        private Map<BusinessModelReferenceInfo,AbstractModel> _modelsToReuse = new HashMap<BusinessModelReferenceInfo,AbstractModel>();
        private Document _reuseEntitiesDoc;
        /** Map from location (or identity) to the model that was resolved. */
        private Map<String, AbstractModel> _externalModelsAlreadyResolved 
                    = new HashMap<String, AbstractModel>();
    }

    /**
     * Placeholder for an element type the factory does not know. It reports no referenced items,
     * has no definition element name, and ignores reference replacement.
     */
    static class UnrecognizedItem extends AbstractModelItem {

        @Override
        protected void accumulateDirectlyReferencedItemsInDownwardDefinition(
                List<? super ModelItem> intoList) {
            // does nothing
        }

        @Override
        protected String getDefinitionElementName() {
            return null;
        }

        @Override
        protected void replaceDirectReferences(Object oldObject, Object newObject) {
            // does nothing
        }
        
    }
}

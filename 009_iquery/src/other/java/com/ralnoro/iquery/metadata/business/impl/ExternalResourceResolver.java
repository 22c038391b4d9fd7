package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.impl.DOMUtilities;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;
import com.ralnoro.iquery.metadata.impl.OMRUtilities;
import com.ralnoro.iquery.metadata.impl.ObjectUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.OMAResourceFactory;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.physical.inmemory.InMemoryResourceImpl;
import com.ralnoro.iquery.metadata.physical.jfs.JFSResourceImpl;
import com.ralnoro.iquery.metadata.physical.oma.OMACalculatedMeasure;
import com.ralnoro.iquery.metadata.physical.oma.OMAColumn;
import com.ralnoro.iquery.metadata.physical.oma.OMACube;
import com.ralnoro.iquery.metadata.physical.oma.OMADimension;
import com.ralnoro.iquery.metadata.physical.oma.OMAHierarchy;
import com.ralnoro.iquery.metadata.physical.oma.OMALevel;
import com.ralnoro.iquery.metadata.physical.oma.OMAMeasure;
import com.ralnoro.iquery.metadata.physical.oma.OMAOlapSchema;
import com.ralnoro.iquery.metadata.physical.oma.OMARelationalSchema;
import com.ralnoro.iquery.metadata.physical.oma.OMAResourceImpl;
import com.ralnoro.iquery.metadata.physical.oma.OMASASLibrary;
import com.ralnoro.iquery.metadata.physical.oma.OMASASOlapServer;
import com.ralnoro.iquery.metadata.physical.oma.OMASASWorkspaceServer;
import com.ralnoro.iquery.metadata.physical.oma.OMASoftwareServer;
import com.ralnoro.iquery.metadata.physical.oma.OMATable;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.metadata.remote.Column;
import com.ralnoro.metadata.remote.Cube;
import com.ralnoro.metadata.remote.DatabaseSchema;
import com.ralnoro.metadata.remote.DeployedDataPackage;
import com.ralnoro.metadata.remote.Dimension;
import com.ralnoro.metadata.remote.Hierarchy;
import com.ralnoro.metadata.remote.Level;
import com.ralnoro.metadata.remote.LogicalServer;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.Measure;
import com.ralnoro.metadata.remote.OLAPSchema;
import com.ralnoro.metadata.remote.PhysicalTable;
import com.ralnoro.metadata.remote.RelationalSchema;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.metadata.remote.SASLibrary;
import com.ralnoro.metadata.remote.ServerContext;
import com.ralnoro.metadata.remote.ServiceType;
import com.ralnoro.metadata.remote.TextStore;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * The job of this class is to bind unresolved external resources in a resource list from the physical layer.
 */
public class ExternalResourceResolver extends IQObjectConvenience {
	
	/** A cache of the child lists read from repository objects. */
	private Map resourceMap = new HashMap();

    // debugging flag available through system property 'jomaDebug'
	private static boolean debugEnabled = System.getProperty("jomaDebug") != null;

	// Other attribute constants
	private static final String ATTR_VERSION = "version";

	// Defines the relationship of classes.  Objects cannot have dependency on other objects further down in the list.
	private static final Class[] TYPE_RESOLUTION_ORDER = {
		ExternalResourceResolver.cachedColumnClass == null ? (ExternalResourceResolver.cachedColumnClass = loadClass("com.ralnoro.iquery.metadata.physical.Column")) : ExternalResourceResolver.cachedColumnClass,
		ExternalResourceResolver.cachedTableClass == null ? (ExternalResourceResolver.cachedTableClass = loadClass("com.ralnoro.iquery.metadata.physical.Table")) : ExternalResourceResolver.cachedTableClass,
		ExternalResourceResolver.cachedRelationalSchemaClass == null ? (ExternalResourceResolver.cachedRelationalSchemaClass = loadClass("com.ralnoro.iquery.metadata.physical.RelationalSchema")) : ExternalResourceResolver.cachedRelationalSchemaClass,
	    ExternalResourceResolver.cachedMeasureClass == null ? (ExternalResourceResolver.cachedMeasureClass = loadClass("com.ralnoro.iquery.metadata.physical.Measure")) : ExternalResourceResolver.cachedMeasureClass,
		ExternalResourceResolver.cachedLevelClass == null ? (ExternalResourceResolver.cachedLevelClass = loadClass("com.ralnoro.iquery.metadata.physical.Level")) : ExternalResourceResolver.cachedLevelClass,
		ExternalResourceResolver.cachedHierarchyClass == null ? (ExternalResourceResolver.cachedHierarchyClass = loadClass("com.ralnoro.iquery.metadata.physical.Hierarchy")) : ExternalResourceResolver.cachedHierarchyClass,
		ExternalResourceResolver.cachedDimensionClass == null ? (ExternalResourceResolver.cachedDimensionClass = loadClass("com.ralnoro.iquery.metadata.physical.Dimension")) : ExternalResourceResolver.cachedDimensionClass,
		ExternalResourceResolver.cachedCubeClass == null ? (ExternalResourceResolver.cachedCubeClass = loadClass("com.ralnoro.iquery.metadata.physical.Cube")) : ExternalResourceResolver.cachedCubeClass,
		ExternalResourceResolver.cachedOlapSchemaClass == null ? (ExternalResourceResolver.cachedOlapSchemaClass = loadClass("com.ralnoro.iquery.metadata.physical.OlapSchema")) : ExternalResourceResolver.cachedOlapSchemaClass,
		ExternalResourceResolver.cachedSoftwareServerClass == null ? (ExternalResourceResolver.cachedSoftwareServerClass = loadClass("com.ralnoro.iquery.metadata.physical.SoftwareServer")) : ExternalResourceResolver.cachedSoftwareServerClass,
	};

	/**
	 * {0} selects the schemas and {1} filters their tables. Tables come back with their columns,
	 * and server contexts with their logical servers and service types, so the bind methods can
	 * walk these links after one query.
	 */
	private static final String RELATIONAL_SCHEMA_TEMPLATE = 
		"<XMLSelect search=\"RelationalSchema[{0}]\"/> <Templates>" +
		"   <RelationalSchema><Tables search=\"{1}\"/><DeployedComponents/></RelationalSchema>" +
		"   <PhysicalTable><Columns/></PhysicalTable>" +
		"   <ServerContext><UsingComponents/></ServerContext>" +
		"   <LogicalServer><ServiceTypes/></LogicalServer>" +
		"</Templates>";


	/**
	 * {0} selects the OLAP schema and {1} the cube. Cubes come back with dimensions, measures and
	 * notes, dimensions with hierarchies and levels, since the cube bind methods walk exactly
	 * these links.
	 */
	private static final String OLAP_SCHEMA_TEMPLATE = 
		"<XMLSelect search=\"OLAPSchema[{0}]\"/>" +
		"<Templates>" +
		"   <OLAPSchema><Cubes search=\"{1}\"/><DeployedComponents/></OLAPSchema>" +
		"   <Cube><Dimensions/><Measures/><Notes/></Cube>" +
		"   <Dimension><Cubes/><Hierarchies/><Levels/></Dimension>" +
		"   <ServerContext><UsingComponents/></ServerContext>" +
		"   <LogicalServer><ServiceTypes/></LogicalServer>" +
		"   <Measure><OwningDimension/></Measure>" +
		"   <Hierarchy><Levels/></Hierarchy>" +
		"</Templates>";
	
	/**
	 * Used only when the schema search returned no server context with the wanted name; {0} holds
	 * the name predicate.
	 */
	private static final String SERVER_TEMPLATE = 
		"<XMLSelect search=\"ServerContext[{0}]\"/>" +
		"<Templates>" +
		"   <ServerContext><UsingComponents/></ServerContext>" +
		"   <LogicalServer><ServiceTypes/></LogicalServer>" +
		"</Templates>";

	/**
	 * Create and returns a map of ids to resolved external resources referenced by 
	 * the specified business model resource list.
	 * 
	 * @param busModelImpl The business model, also supplying the meta data service and session context.
	 * @param bizModelListElement The business model resource list element containing the 
	 * unresolved external resources.
	 * @param unresolvedResourceList The resources known so far.
	 * @param unresolvedSource An identifier string for the unresolved source.
	 * @return A map of ids to resolved external resources.
	 * @throws MetadataException 
	 */
	public Map bindExternalResources(BusinessModelImpl busModelImpl, Element bizModelListElement, Map unresolvedResourceList, String unresolvedSource)
	throws MetadataException {
		// Find resources which need to be bound to external resources and try to bind them	   
	  Map resolvedExternalResources = null;
		// The steps run in a fixed order: OMA resources, JFS resources, in-memory resources, then
		// business model objects. Each reader gets the map holding the results of the steps before
		// it, so later kinds can refer to earlier ones but not the other way round.
		try{
		    // bind to the external OMA resources
			resolvedExternalResources = bindToExternalOMAResources(busModelImpl, bizModelListElement, unresolvedResourceList, unresolvedSource);
			// bind to the external JFS resources
			bindToExternalJFSResources(busModelImpl.getMetadataService(), bizModelListElement, resolvedExternalResources, busModelImpl.getSession());
            // Inmemory - bind to the in memory resources
            populateInMemoryResources(bizModelListElement, resolvedExternalResources);
			// Business Model - Bind to the business model objects
			bindToExternalBusinessModelObjects(busModelImpl, bizModelListElement, resolvedExternalResources);
						
			// If we couldn't resolve any of the resources, add to our list of unresolved resources
			Iterator itr = resolvedExternalResources.values().iterator();
			// After all steps, every resource still unresolved is registered with the business
			// model. Binding does not fail just because a resource could not be found.
			while (itr.hasNext()) {
				BusinessModelResource rsc = (BusinessModelResource) itr.next();
				if( rsc.isUnresolved() ) {
					busModelImpl.addUnresolvedResource(rsc);
				}
			}

		}catch (RemoteException e){
			// Repository and service errors are wrapped in MetadataException. A MetadataException
			// is rethrown unchanged so it is not wrapped twice.
			throw new MetadataException(e, null);
		}catch (MetadataException e){
			throw e;
		}catch (ServiceException e){
			throw new MetadataException(e, null);
		}catch (MdException e){
			throw new MetadataException(e, null);
		}
		return resolvedExternalResources;
	}
	
    /**
     * Bind to the external OMA resources.
     * 
     * @param busModelImpl
     *            The business model.
     * @param bizModelListElement
     *            The {@link BusinessModelResourceList} element.
     * @param resolvedExternalResources
     *            The resources resolved so far by the resolution process.
     * @param unresolvedSource
     *            An identifier string for the unresolved source.
     * @return An updated copy of the resolved external resources list, not
     *         null.
     * @throws MetadataException
     */
    private Map bindToExternalOMAResources(BusinessModelImpl busModelImpl, Element bizModelListElement, Map resolvedExternalResources, String unresolvedSource) throws MetadataException, RemoteException,
                    ServiceException, MdException {
        // Toggle the read.
        boolean linkBindRead = System.getProperty("LINK_BIND_READ") != null;
        // A list without a version attribute is always read via links, whatever the LINK_BIND_READ
        // system property says. Setting that property forces link reading for versioned lists too.
        String bizModelListVersion = DOMUtilities.getAttr(bizModelListElement, ATTR_VERSION);
        // An element without a version is always read via links.
        if (bizModelListVersion == null) {
            linkBindRead = true;
        }
        Map newResolvedExternalResources = null;
        if (linkBindRead == true) {
            newResolvedExternalResources = bindToExternalOMAResourcesViaLinks(bizModelListVersion, busModelImpl, bizModelListElement, resolvedExternalResources);
        } else {
            newResolvedExternalResources = bindToExternalOMAResourcesViaLateBinding(busModelImpl, bizModelListElement, unresolvedSource);
        }
        // Merge the newly resolved resources into a copy of the resources resolved so far.
        Map mergedMap = new HashMap(resolvedExternalResources);
        // Newly resolved entries replace earlier ones with the same id. The caller's map is left
        // untouched, and the later steps add to this merged copy.
        mergedMap.putAll(newResolvedExternalResources);
        return mergedMap;
    }
	
    /**
     * Bind to external resources via the link ids.
     * 
     * @param listVersion
     *            Of the BusinessModelResourceList we are trying to "read".
     *            May be null.
     * @param busModelImpl
     *            The business model.
     * @param bizModelListElement
     *            The {@link BusinessModelResourceList} element.
     * @param resolvedExternalResources
     *            The resources resolved so far by the resolution process.
     * @return A map of the newly resolved external resources, not
     *         null.
     * @throws MetadataException
     */
    private Map bindToExternalOMAResourcesViaLinks(String listVersion, BusinessModelImpl busModelImpl, Element bizModelListElement, Map resolvedExternalResources) throws MetadataException {
        Iterator lateBindOMAResourceIt = getPhysicalSubelementsStartingWith(bizModelListElement, "Repos").iterator();
        Map newResolvedExternalResources = new HashMap();
        while (lateBindOMAResourceIt.hasNext()) {
            Element omaResourceElement = (Element) lateBindOMAResourceIt.next();
            String uid = DOMUtilities.getAttr(omaResourceElement, "prid");
            OMAResourceImpl tempResolvedExternalResource = null;
            // Lists without a version use the old reader, which returns one resource that is
            // stored under the element's prid. The newer reader stores its results into the map
            // itself.
            if (listVersion == null) {
                tempResolvedExternalResource = OMAResourceImpl.readAndResolveExternalReference(omaResourceElement, resolvedExternalResources);
                // Map it to the uid.
                newResolvedExternalResources.put(uid, tempResolvedExternalResource);
            } else {
                // The resolved resources are added to the new map by the reader
                OMAResourceImpl.readAndResolveExternalReference2(omaResourceElement, resolvedExternalResources, newResolvedExternalResources);
            }
        }
        return newResolvedExternalResources;
    }
	
	
    /**
     * Bind to external resources via late binding.
     * 
     * @param busModelImpl
     *            The business model.
     * @param bizModelListElement
     *            The {@link BusinessModelResourceList} element.
     * @param unresolvedSource
     *            An identifier string for the unresolved source.
     * @return A map of the newly resolved external resources, not
     *         null.
     * @throws MetadataException
     */
    private Map bindToExternalOMAResourcesViaLateBinding(BusinessModelImpl busModelImpl, Element bizModelListElement, String unresolvedSource) throws MetadataException, RemoteException,
                    ServiceException, MdException {
        // The OMA resources are first read as unresolved and then bound in a second "late bind" pass.
        List newOMAResources = getPhysicalSubelementsStartingWith(bizModelListElement, "Repos");
        // A list without repository elements returns an empty map and makes no repository query.
        int numResourcesToBind = newOMAResources.size();
        Map newResolvedExternalResources = new HashMap();
        if (numResourcesToBind > 0) {
            HashMap unResolvedResources = new HashMap();
            Iterator lateBindOMAResourceIt = newOMAResources.iterator();
            // Create the map of the resources to late bind
            while (lateBindOMAResourceIt.hasNext()) {
                Element omaResourceElement = (Element) lateBindOMAResourceIt.next();
                // The reader fills the map keyed by list id. The late-bind result keeps those
                // keys, so ids in the returned map match the list.
                OMAResourceImpl.readAsUnresolved(omaResourceElement, unResolvedResources);
            }
            // The late bind which is the 2nd pass which builds the map of external resources against which
            // the proper resource object can be obtained by a simple look up.
            newResolvedExternalResources = lateBindOMAResources(busModelImpl.getSession(), unResolvedResources, unresolvedSource);
        }
        return newResolvedExternalResources;
    }
    
    /**
     * Generic method for adding external JFS resources to the resolved list.
     * 
     * @param metaService
     *            The meta data service may be null.
     * @param bizModelListElement
     *            The business model listing containing the specified JFS
     *            path.
     * @param resolvedExternalResources
     *            The external resources resolved so far by the resolution
     *            process.
     * @param sessionContext
     *            The session context, may be null.
     * @throws MetadataException
     */
    private void bindToExternalJFSResources(IntelligentQueryMetadataServiceInterface metaService, Element bizModelListElement, Map resolvedExternalResources, SessionContextInterface sessionContext)
                    throws MetadataException {
        Iterator lateBindExternalResourceIt = getPhysicalSubelementsStartingWith(bizModelListElement, "MetadataResource").iterator();
        Map newResolvedExternalResources = new HashMap();
        while (lateBindExternalResourceIt.hasNext()) {
            Element omaResourceElement = (Element) lateBindExternalResourceIt.next();
            // Entries are keyed by prid. The service and session passed to the reader may be null.
            newResolvedExternalResources.put(DOMUtilities.getAttr(omaResourceElement, "prid"), JFSResourceImpl.readExternalReference(metaService,
                            sessionContext, omaResourceElement, resolvedExternalResources));
        }
        // New entries are collected apart and added only after the loop. So each reader sees the
        // resources from earlier steps but not its siblings from this step.
        resolvedExternalResources.putAll(newResolvedExternalResources);
    }

    /**
     * INMEMORY - populate the in memory resources.
     * @param bizModelListElement The business model listing.
     * @param resolvedExternalResources The external resources resolved so far by the resolution process.
     * @throws MetadataException 
     */
    private void populateInMemoryResources(Element bizModelListElement, Map resolvedExternalResources) throws MetadataException {
        Iterator inMemoryResourceIt = getPhysicalSubelementsStartingWith(bizModelListElement, "InMemory").iterator();

        Map newResolvedExternalResources = new HashMap();
        while(inMemoryResourceIt.hasNext()) {
            Element inMemoryResourceElement = (Element)inMemoryResourceIt.next();
            newResolvedExternalResources.put(
                            DOMUtilities.getAttr(inMemoryResourceElement, "prid"),
                            InMemoryResourceImpl.readExternalReference(inMemoryResourceElement, resolvedExternalResources));
        }
        // Added after the loop for the same reason: in-memory readers see OMA and JFS resources
        // but not each other.
        resolvedExternalResources.putAll(newResolvedExternalResources);
    }

	/**
	 * Adds the new resolved external business model objects to the specified map.
	 * 
	 * The bizModelListElement might contain children referencing previously resolved objects contained within the
	 * resourceList document.
	 * 
	 * @param busModelImpl The business model implementation.
	 * @param bizModelListElement The business model resource list.
	 * @param resolvedExternalResources The map of external references that were resolved as part of this binding.
	 * @throws MetadataException 
	 */
	private void bindToExternalBusinessModelObjects(BusinessModelImpl busModelImpl,
			Element bizModelListElement, Map resolvedExternalResources) throws MetadataException  {
		
		// Children without a physical id are business model objects
		Map newResolvedExternalResources = new HashMap();
		Iterator itr = Utils.getKidElements(bizModelListElement).iterator();
		while(itr.hasNext()) {
			Element kid = (Element) itr.next();
			{
				// Children with a prid were handled by the prefix readers; the rest are business
				// model objects and must carry an xmid. A child with neither is rejected as
				// invalid XML.
				if( DOMUtilities.getAttr(kid, "prid") == null ) {
					String uid = DOMUtilities.getAttr(kid,  "xmid");
					if( uid != null ) {
						// Read in the business model object as an unresolved business model resource.
						BusinessModelObjectImpl newObj = BusinessModelObjectImpl.readExternalReference(busModelImpl, kid);
						newResolvedExternalResources.put(uid, newObj);
					}
					else {
						throw new MetadataException(IQMetadataResourceBundle.getStringResource(
							"BusinessModelResourceListInvalidXML.txt"));
					}
				}
			}
		}
	
		resolvedExternalResources.putAll(newResolvedExternalResources);
		
	}

	/**
	 * Returns a list of the child elements of the specified element that have a physical id and whose name
	 * starts with the specified prefix.  
	 * @param element
	 * @param prefix
	 * @return
	 */
	private List getPhysicalSubelementsStartingWith(Element element, String prefix){
		List lateBindElements = new ArrayList();
		Iterator itr = Utils.getKidElements(element).iterator();
		while(itr.hasNext()) {
			Element kid = (Element) itr.next();
			{
				// Only children with a prid are candidates. The prefix test is case-sensitive, and
				// children with a prid but no matching prefix are ignored by every step.
				if(DOMUtilities.getAttr(kid, "prid")!=null){
					if (kid.getTagName().startsWith(prefix)) {
						// Found an element we want to bind it.
						lateBindElements.add(kid);
					} 
				}
			}
		}
		return lateBindElements;
	}	
	
    /**
     * Late binding of the OMA resources.
     * @param sessionContext The session context, must not be null.
     * @param unresolvedResources The resources that are read from dom using the OMAResourceImpl.readAsUnresolved method.
     * @param unresolvedSource An identifier string.
     * @throws MetadataException If the process to lookup the objects failed.
     * @throws MdException 
     * @throws ServiceException 
     * @throws RemoteException 
     */
    private Map lateBindOMAResources(SessionContextInterface sessionContext, Map unresolvedResources, String unresolvedSource) throws MetadataException, RemoteException, ServiceException, MdException{
        // All repository objects are fetched in one go, and binding is done afterwards against
        // this in-memory list.
        List omaObjects = runQueriesToGetOmrObjects(sessionContext, unresolvedResources, unresolvedSource);
        // Now bind the unresolvedResources objects to the omaObjects
        return lateBindingResolution(unresolvedResources, omaObjects, sessionContext, unresolvedSource);
    }

    /**
     * Binds the unresolved resources to the repository objects.
     * @param unresolvedResources
     * @param omaObjects
     * @param sessionContext
     * @param unresolvedSource An identifier string.
     * @return
     * @throws RemoteException
     * @throws MetadataException
     * @throws MdException 
     */
    private Map lateBindingResolution(Map unresolvedResources, List omaObjects, SessionContextInterface sessionContext, String unresolvedSource) throws RemoteException, MetadataException, MdException{
        // Store the retrieved objects in a map
        Map boundResources = new HashMap();

        // Process the types in order
        for(int typeIndex = 0 ; typeIndex < TYPE_RESOLUTION_ORDER.length ; typeIndex ++){
            // For each type go through all the resources
            Class resolveableClass = TYPE_RESOLUTION_ORDER[typeIndex];
            // Each pass only handles resources of the current type. A resource already in
            // boundResources is skipped, because it was bound earlier as the container of a
            // resource of an earlier type; for example, binding a column first also binds its
            // table and relational schema. Every resource must be one of the handled OMA types,
            // otherwise the chain below throws.
            for( Iterator unResolvedResIt = unresolvedResources.values().iterator() ; unResolvedResIt.hasNext() ; ){
                OMAResourceImpl currUnresolvedRes = (OMAResourceImpl) unResolvedResIt.next();
                // Measures, levels and other children look up their container first, so containers
                // are bound by whichever child reaches them first.
                if(resolveableClass.isInstance(currUnresolvedRes) && !boundResources.containsKey(currUnresolvedRes)){
                    OMAResourceImpl nextElement = null;                       
                    if(currUnresolvedRes instanceof OMAColumn){
                        nextElement = bindColumn((OMAColumn)currUnresolvedRes, boundResources, omaObjects, sessionContext );
                    }else if(currUnresolvedRes instanceof OMATable){
                        nextElement = bindTable((OMATable)currUnresolvedRes, boundResources, omaObjects, sessionContext );
                    }else if(currUnresolvedRes instanceof OMARelationalSchema){
                        nextElement = bindRelationalSchema((OMARelationalSchema)currUnresolvedRes, boundResources, omaObjects, sessionContext );
                    }else if(currUnresolvedRes instanceof OMAMeasure){
                        nextElement = bindMeasure((OMAMeasure)currUnresolvedRes, boundResources, omaObjects, sessionContext );
                    }else if(currUnresolvedRes instanceof OMACalculatedMeasure){
                        nextElement = bindCalculatedMeasure((OMACalculatedMeasure)currUnresolvedRes, boundResources, omaObjects, sessionContext );
                    }else if(currUnresolvedRes instanceof OMALevel){
                        nextElement = bindLevel((OMALevel)currUnresolvedRes, boundResources, omaObjects, sessionContext );
                    }else if(currUnresolvedRes instanceof OMAHierarchy){
                        nextElement = bindHierarchy((OMAHierarchy)currUnresolvedRes, boundResources, omaObjects, sessionContext );
                    }else if(currUnresolvedRes instanceof OMADimension){
                        nextElement = bindDimension((OMADimension)currUnresolvedRes, boundResources, omaObjects, sessionContext );
                    }else if(currUnresolvedRes instanceof OMACube){
                        nextElement = bindCube((OMACube)currUnresolvedRes, boundResources, omaObjects, sessionContext );
                    }else if(currUnresolvedRes instanceof OMAOlapSchema){
                        nextElement = bindOlapSchema((OMAOlapSchema)currUnresolvedRes, boundResources, omaObjects, sessionContext );
                    }else if(currUnresolvedRes instanceof OMASoftwareServer){
                        nextElement = bindServer((OMASoftwareServer)currUnresolvedRes, boundResources, omaObjects, sessionContext);
                    }else{
                        // Resources of any other type cannot be late-bound and abort the whole
                        // resolution.
                        throw new MetadataException();
                    }
                    // A resource that stays unresolved is still returned and stored, so the
                    // warning is the only sign of the failure. Ambiguous matches get the
                    // duplicates message, and a resource with no match gets the not-found message.
                    if(nextElement.isUnresolved()){
                        if(nextElement.duplicatesFoundDuringResolution()){
                            Logger.warn(IQMetadataResourceBundle.getMessageString(
                                "BusinessModelResourceList.UnableToBind.DuplicatesFound.fmt.txt",
                                new Object[] {nextElement.getIdentityString(),unresolvedSource}), cachedResolverClass == null ? (cachedResolverClass = loadClass("com.ralnoro.iquery.metadata.business.impl.ExternalResourceResolver")) : cachedResolverClass);
                        }else{
                            // If the container is unresolved as well do not display any message
                            OMAResourceImpl container = nextElement.getContainer();
                            // When the container is itself unresolved, the child cannot have been
                            // looked up at all. The warning is skipped so that only the
                            // container's failure is reported, not one line per child.
                            if(container != null && container.isUnresolved()){
                                continue;
                            }
                            Logger.warn(IQMetadataResourceBundle.getMessageString(
                                "BusinessModelResourceList.FailedToFindRepositoryObject.fmt.txt",
                                new Object[] {nextElement.getIdentityString(),unresolvedSource}), cachedResolverClass == null ? (cachedResolverClass = loadClass("com.ralnoro.iquery.metadata.business.impl.ExternalResourceResolver")) : cachedResolverClass);
                        }
                    }
                }
            }
        }
        // Map each resource id to the bound resource
        Map values = new HashMap();
        // The result maps every list id from the input to its bound resource. That is either a
        // repository-backed resource or the original unresolved object; since every input resource
        // was bound in the passes above, no id maps to nothing.
        for( Iterator inputResIt = unresolvedResources.keySet().iterator() ; inputResIt.hasNext() ; ){
            String resourceBizListId = (String) inputResIt.next();
            OMAResourceImpl unboundOMAResource = (OMAResourceImpl)unresolvedResources.get(resourceBizListId);
            values.put(resourceBizListId, (OMAResourceImpl)boundResources.get(unboundOMAResource));
        }
        return values;
    }
    
	/**
	 * Binds a column.
	 * @param column
	 * @param boundResources A Map that stores hash-mapped OMAResourceImpl that have been resolved.
	 * @param omaObjects
	 * @param sessionContext The session context, must not be null.
	 * @return
	 * @throws RemoteException
	 * @throws MetadataException
	 * @throws MdException 
	 */
	private OMAColumn bindColumn(OMAColumn column, Map boundResources, List omaObjects, SessionContextInterface sessionContext) throws RemoteException, MetadataException, MdException{
		OMAColumn boundColumn = (OMAColumn) boundResources.get(column);
		// boundResources is keyed by the unresolved resource. A hit means this column was already
		// bound, either directly or through an earlier call, and the stored outcome, resolved or
		// not, is reused.
		if(boundColumn == null){
			// Not found !
            OMATable boundContainer = bindTable((OMATable)column.getOwningTable(), boundResources, omaObjects, sessionContext);
            // A column can only be looked up inside a resolved table. If the table stayed
            // unresolved, the column is kept as is, but the table must still list it, otherwise
            // the object graph read from the list is inconsistent and binding aborts.
            if(!boundContainer.isUnresolved()){
                // Do the lookup
                PhysicalTable tab = (PhysicalTable) boundContainer.getOMAObject();
                Column lastFoundColumn = null;
                boolean duplicatesFound = false;
                // Column lists are cached per repository table for the life of this resolver, so
                // later columns of the same table reuse one list. With jomaDebug set the cache is
                // never filled and every lookup reads the columns again.
                List columns = (List) resourceMap.get(tab);
                if (columns == null)
                {
                	columns = new ArrayList(tab.getColumns()); // copy the list
                	if (!debugEnabled)
                		resourceMap.put(tab, columns);
                }
                for( Iterator colsIter = columns.iterator() ; colsIter.hasNext() ; ){
                    Column col = (Column) colsIter.next();
                    if(ObjectUtilities.sameIgnoreCase(col.getSASColumnName(),column.getSasName()) && ObjectUtilities.sameIgnoreCase(col.getSASColumnType(),column.getSasType())){
                        if(lastFoundColumn != null){
                            duplicatesFound = true;
                            column.setDuplicatesFoundDuringResolution(true);
                        }
                        lastFoundColumn = col;
                    }
                }    
                // Two or more columns matching both SAS name and SAS type (case-insensitive) count
                // as ambiguous. For example, two columns named AGE with type N leave the column
                // unresolved with the duplicates flag set. Either way the column is re-pointed at
                // the repository-backed table so its container is resolved.
                if(duplicatesFound || lastFoundColumn == null){
                    // Return the bound but unresolved resource, it's OK
                    boundColumn = column;
                    // Bind to table
                    boundColumn.setOwningTable(boundContainer);
                    // Not bound
                }else{
                    // A column was found, get the repository column object
                    boundColumn = (OMAColumn) OMAResourceFactory.getReposObject(lastFoundColumn, sessionContext);
                }  
            }else{
                // Should be consistent
                if(!boundContainer.getColumns().contains(column)){
                    unexpectedConditionFound();
                }
                // Do nothing!
                boundColumn = column; 
            }
			// Unresolved outcomes are stored too, so each resource is looked up at most once per
			// resolution.
			boundResources.put(column, boundColumn);
		}
		return boundColumn;
	}

	/**
	 * Binds a table.
	 * @param table
	 * @param boundResources A Map that stores hash-mapped OMAResourceImpl that have been resolved.
	 * @param omaObjects
	 * @param sessionContext The session context, must not be null.
	 * @return
	 * @throws RemoteException
	 * @throws MetadataException
	 * @throws MdException 
	 */
	private OMATable bindTable(OMATable table, Map boundResources, List omaObjects, SessionContextInterface sessionContext) 
											throws RemoteException, MetadataException, MdException{
		OMATable boundTable = (OMATable) boundResources.get(table);
		if(boundTable == null){
		    // The table must be matched inside its bound schema, so the schema is bound first;
		    // this recursion makes the type order above a dependency order.
		    OMARelationalSchema boundSchema = bindRelationalSchema((OMARelationalSchema)table.getRelationalSchema(), boundResources, omaObjects, sessionContext);
		    if(!boundSchema.isUnresolved()){
		        RelationalSchema reposSchema = (RelationalSchema) boundSchema.getOMAObject();
		        PhysicalTable boundPhysicalTable = null;
		        boolean duplicatesFound = false;
		        // Performance cache improvement
		        List tables = (List) resourceMap.get(reposSchema);
			        if (tables == null)
			        {
			        	tables = new ArrayList(reposSchema.getTables());
			        	if (!debugEnabled)
			        		resourceMap.put(reposSchema, tables);
			        }
		        for(Iterator tablesIt = tables.iterator() ; tablesIt.hasNext() ; ){
		        	// Take care of the duplicate issue
                    PhysicalTable nextTable = (PhysicalTable) tablesIt.next();
                    // Tables match on repository name equal to the table label, ignoring case. Two
                    // matches leave the table unresolved with the duplicates flag set.
                    if(ObjectUtilities.sameIgnoreCase(nextTable.getName(),table.getLabel())){
                        if(boundPhysicalTable != null){
                            duplicatesFound = true;
                            table.setDuplicatesFoundDuringResolution(true);
                        }
                        boundPhysicalTable = nextTable;
                    }
                }    
                if(duplicatesFound || boundPhysicalTable == null){
                    // Return the bound but unresolved resource
                	boundTable = table;
                	// Bind to the schema
                	boundTable.setOwningRelationalSchema(boundSchema);
                    // Not bound
                }else{
                    // Return the table and its columns
                	boundTable = (OMATable) OMAResourceFactory.getReposObject(boundPhysicalTable, sessionContext);
                }  
		    }else{
		        // Should be consistent
		        if(!boundSchema.getContainedTables().contains(table)){
		            unexpectedConditionFound();
		        }
		        // Do nothing!
		        boundTable = table; 
		    }
			boundResources.put(table, boundTable);	
		}
		
		return boundTable;
	}

	/**
	 * Binds a relational schema.
	 * @param schema
	 * @param boundResources A Map that stores hash-mapped OMAResourceImpl that have been resolved.
	 * @param omaObjects
	 * @param sessionContext The session context, must not be null.
	 * @return
	 * @throws RemoteException
	 * @throws MetadataException
	 * @throws MdException 
	 */
	private OMARelationalSchema bindRelationalSchema(OMARelationalSchema schema, Map boundResources, List omaObjects, SessionContextInterface sessionContext) 
	                                throws RemoteException, MetadataException, MdException{
	    OMARelationalSchema boundSchema = (OMARelationalSchema) boundResources.get(schema);
		if(boundSchema == null){
		    RelationalSchema result = null;
		    boolean duplicatesFound = false;
		    // The scan stops at the first duplicate, since one is enough to leave the schema
		    // unresolved. The child lookups instead scan the whole list.
		    for(Iterator omaResIt = omaObjects.iterator() ; omaResIt.hasNext() && !duplicatesFound ; ){
                Root root = (Root) omaResIt.next();
                // A relational schema matches a repository root only if the kinds agree, library
                // to library or database schema to database schema, and the name equals the label
                // ignoring case.
                if(((root instanceof SASLibrary && schema instanceof com.ralnoro.iquery.metadata.physical.SASLibrary) || 
                        (root instanceof DatabaseSchema && schema instanceof com.ralnoro.iquery.metadata.physical.DatabaseSchema)) && ObjectUtilities.sameIgnoreCase(root.getName(),schema.getLabel())){
                	// Take care of the duplicate issue
                    if(result != null){
                        duplicatesFound = true;
                        schema.setDuplicatesFoundDuringResolution(true);
                    }
                    result = (RelationalSchema) root; 
                }
            }
		    if(duplicatesFound || result == null){
                // Return the bound but unresolved resource, it's OK
		        boundSchema = schema;
                // Not bound
            }else{
                boundSchema = (OMARelationalSchema) OMAResourceFactory.getReposObject(result, sessionContext);
            }   
		    boundResources.put(schema, boundSchema);
		}
		return boundSchema;
	}

	/**
	 * Binds a measure.
	 * @param measure
	 * @param boundResources A Map that stores hash-mapped OMAResourceImpl that have been resolved.
	 * @param omaObjects
	 * @param sessionContext The session context, must not be null.
	 * @return
	 * @throws RemoteException
	 * @throws MetadataException
	 * @throws MdException 
	 */
	private OMAMeasure bindMeasure(OMAMeasure measure, Map boundResources, List omaObjects, SessionContextInterface sessionContext) 
											throws RemoteException, MetadataException, MdException{
		OMAMeasure boundMeasure = (OMAMeasure) boundResources.get(measure);
		if(boundMeasure == null){
		    OMACube boundCube = bindCube((OMACube)measure.getOwningCube(), boundResources, omaObjects, sessionContext);
		    if(!boundCube.isUnresolved()){
		        Cube reposCube = (Cube) boundCube.getOMAObject();
		        Measure boundMeasureRepo = null;
		        boolean duplicatesFound = false;
		        // Measure lists are copied for every call and not cached; only table and column
		        // lists use resourceMap.
		        for(Iterator cubesIt = (new ArrayList(reposCube.getMeasures())).iterator() ; cubesIt.hasNext() ; ){
		        	// Take care of the duplicate issue
                    Measure nextMeasure = (Measure) cubesIt.next();
                    if(ObjectUtilities.sameIgnoreCase(nextMeasure.getName(),measure.getLabel())){
                        if(boundMeasureRepo != null){
                            duplicatesFound = true;
                            measure.setDuplicatesFoundDuringResolution(true);
                        }
                        boundMeasureRepo = nextMeasure;
                    }
                }    
                if(duplicatesFound || boundMeasureRepo == null){
                    // Return the bound but unresolved resource, it's OK
                	boundMeasure = measure;
                	// Bind to the cube
                	boundMeasure.setOwningCube(boundCube);
                    // Not bound
                }else{
                    boundMeasure = (OMAMeasure) OMAResourceFactory.getReposObject(boundMeasureRepo, sessionContext);
                }   
		    }else{
		        // Should be consistent
		        if(!boundCube.getMeasures().contains(measure)){
		            unexpectedConditionFound();
		        }
		        // Do nothing!
		        boundMeasure = measure; 
		    }
		    boundResources.put(measure, boundMeasure);
		}
		return boundMeasure;
	}

	/**
	 * Binds a calculated measure.
	 * @param measure
	 * @param boundResources A Map that stores hash-mapped OMAResourceImpl that have been resolved.
	 * @param omaObjects
	 * @param sessionContext The session context, must not be null.
	 * @return
	 * @throws RemoteException
	 * @throws MetadataException
	 * @throws MdException 
	 */
	private OMACalculatedMeasure bindCalculatedMeasure(OMACalculatedMeasure measure, Map boundResources, List omaObjects, SessionContextInterface sessionContext) 
	throws RemoteException, MetadataException, MdException{
		OMACalculatedMeasure boundMeasure = (OMACalculatedMeasure) boundResources.get(measure);
		if(boundMeasure == null){
		    OMACube boundCube = bindCube((OMACube)measure.getOwningCube(), boundResources, omaObjects, sessionContext);
		    if(!boundCube.isUnresolved()){
		        Cube reposCube = (Cube) boundCube.getOMAObject();
		        TextStore boundMeasureRepo = null;
		        boolean duplicatesFound = false;
		        // Unlike the other bind methods, repository errors while reading the notes are
		        // wrapped here in a MetadataException that carries the localized message.
		        try{
		        	for(Iterator notesIt = (new ArrayList(reposCube.getNotes())).iterator() ; notesIt.hasNext() ; ){
                        Object note = notesIt.next();
                        // Calculated members are stored as notes of the cube
                        if(note instanceof TextStore){
                        	// Take care of the duplicate issue
                            TextStore nextMeasure = (TextStore) note;
                            String textRole = nextMeasure.getTextRole();
                            // Calculated members are cube notes. A note matches only if its text
                            // role equals "Calculated Member" exactly, its description starts with
                            // "[measures]" ignoring case (for example "[Measures].[Profit]"), and
                            // its name matches the label ignoring case.
                            boolean hasSpecificPattern = nextMeasure.getDesc() != null && nextMeasure.getDesc().regionMatches(true, 0, "[measures]", 0, "[measures]".length());
                            if(textRole != null && textRole.equals("Calculated Member") && hasSpecificPattern && ObjectUtilities.sameIgnoreCase(nextMeasure.getName(),measure.getLabel())){
                                if(boundMeasureRepo != null){
                                    duplicatesFound = true;
                                    measure.setDuplicatesFoundDuringResolution(true);
                                }
                                boundMeasureRepo = nextMeasure;
                            }
                        }
                    }    
		        }catch(RemoteException ex){ 
		            throw new MetadataException(ex, ex.getLocalizedMessage()); 
		        }catch(MdException ex){
		            throw new MetadataException(ex, ex.getLocalizedMessage()); 	            
		        }
                if(duplicatesFound || boundMeasureRepo == null){
                    // Return the bound but unresolved resource, it's OK
                	boundMeasure = measure;
                	// Bind to the cube
                	boundMeasure.setOwningCube(boundCube);
                   // Not bound
                }else{
                    boundMeasure = (OMACalculatedMeasure) OMAResourceFactory.getReposObject(boundMeasureRepo, sessionContext);
                }   
		    }else{
		        // Should be consistent
		        if(!boundCube.getMeasures().contains(measure)){
		            unexpectedConditionFound();
		        }
		        // Do nothing!
		        boundMeasure = measure; 
		    }
		    boundResources.put(measure, boundMeasure);
		}
		return boundMeasure;
	}

	/**
	 * Binds a level.
	 * @param level
	 * @param boundResources A Map that stores hash-mapped OMAResourceImpl that have been resolved.
	 * @param omaObjects
	 * @param sessionContext The session context, must not be null.
	 * @return
	 * @throws RemoteException
	 * @throws MetadataException
	 * @throws MdException 
	 */
	private OMALevel bindLevel(OMALevel level, Map boundResources, List omaObjects, SessionContextInterface sessionContext) 
											throws RemoteException, MetadataException, MdException{
		OMALevel boundLevel = (OMALevel) boundResources.get(level);
		if(boundLevel == null){
		    // Levels and hierarchies are looked up inside their bound dimension, which in turn
		    // needs its bound cube.
		    OMADimension boundDimension = bindDimension((OMADimension)level.getOwningDimension(), boundResources, omaObjects, sessionContext);
		    if(!boundDimension.isUnresolved()){
		        Dimension reposDimension = (Dimension) boundDimension.getOMAObject();
		        Level boundLevelRepo = null;
		        boolean duplicatesFound = false;
		        for(Iterator levelsIt = (new ArrayList(reposDimension.getLevels())).iterator() ; levelsIt.hasNext() ; ){
		        	// Take care of the duplicate issue
                    Level nextLevel = (Level) levelsIt.next();
                    if(ObjectUtilities.sameIgnoreCase(nextLevel.getName(),level.getLabel())){
                        if(boundLevelRepo != null){
                            duplicatesFound = true;
                            level.setDuplicatesFoundDuringResolution(true);
                        }
                        boundLevelRepo = nextLevel;
                    }
                }    
                if(duplicatesFound || boundLevelRepo == null){
                    // Return the bound but unresolved resource, it's OK
                	boundLevel = level;
                	// Bind to the dimension
                	boundLevel.setOwningDimension(boundDimension);
                    // Not bound
                }else{
                    boundLevel = (OMALevel) OMAResourceFactory.getReposObject(boundLevelRepo, sessionContext);
                }   
		    }else{
		        // Should be consistent
		        if(!boundDimension.getLevels().contains(level)){
		            unexpectedConditionFound();
		        }
		        // Do nothing!
		        boundLevel = level; 
		    }
			boundResources.put(level, boundLevel);
		}
		return boundLevel;
	}

	/**
	 * Binds a hierarchy.
	 * @param hierarchy
	 * @param boundResources A Map that stores hash-mapped OMAResourceImpl that have been resolved.
	 * @param omaObjects
	 * @param sessionContext The session context, must not be null.
	 * @return
	 * @throws RemoteException
	 * @throws MetadataException
	 * @throws MdException 
	 */
	private OMAHierarchy bindHierarchy(OMAHierarchy hierarchy, Map boundResources, List omaObjects, SessionContextInterface sessionContext) 
											throws RemoteException, MetadataException, MdException{
		OMAHierarchy boundHierarchy = (OMAHierarchy) boundResources.get(hierarchy);
		if(boundHierarchy == null){
		    OMADimension boundDimension = bindDimension((OMADimension)hierarchy.getOwningDimension(), boundResources, omaObjects, sessionContext);
		    if(!boundDimension.isUnresolved()){
		        Dimension reposDimension = (Dimension) boundDimension.getOMAObject();
		        Hierarchy boundHierarchyRepo = null;
		        boolean duplicatesFound = false;
		        for(Iterator hierarchiesIt = (new ArrayList(reposDimension.getHierarchies())).iterator() ; hierarchiesIt.hasNext() ; ){
		        	// Take care of the duplicate issue
                    Hierarchy nextHierarchy = (Hierarchy) hierarchiesIt.next();
                    if(ObjectUtilities.sameIgnoreCase(nextHierarchy.getName(),hierarchy.getLabel())){
                        if(boundHierarchyRepo != null){
                            duplicatesFound = true;
                            hierarchy.setDuplicatesFoundDuringResolution(true);
                        }
                        boundHierarchyRepo = nextHierarchy;
                    }
                }    
                if(duplicatesFound || boundHierarchyRepo == null){
                    // Return the bound but unresolved resource, it's OK
                	boundHierarchy = hierarchy;
                	// Bind to the dimension
                	boundHierarchy.setOwningDimension(boundDimension);
                    // Not bound
                }else{
                    boundHierarchy = (OMAHierarchy) OMAResourceFactory.getReposObject(boundHierarchyRepo, sessionContext);
                }   
		    }else{
		        // Should be consistent
		        if(!boundDimension.getHierarchies().contains(hierarchy)){
		            unexpectedConditionFound();
		        }
		        // Do nothing!
		        boundHierarchy = hierarchy; 
		    }
		    boundResources.put(hierarchy,boundHierarchy);
		}
		return boundHierarchy;
	}

	/**
	 * Binds a dimension.
	 * @param dimension
	 * @param boundResources A Map that stores hash-mapped OMAResourceImpl that have been resolved.
	 * @param omaObjects
	 * @param sessionContext The session context, must not be null.
	 * @return
	 * @throws RemoteException
	 * @throws MetadataException
	 * @throws MdException 
	 */
	private OMADimension bindDimension(OMADimension dimension, Map boundResources, List omaObjects, SessionContextInterface sessionContext) 
											throws RemoteException, MetadataException, MdException{
		OMADimension boundDimension = (OMADimension) boundResources.get(dimension);
		if(boundDimension == null){
		    OMACube boundCube = bindCube((OMACube)dimension.getOwningCube(), boundResources, omaObjects, sessionContext);
		    if(!boundCube.isUnresolved()){
		        Cube reposCube = (Cube) boundCube.getOMAObject();
		        Dimension boundDimensionRepo = null;
		        boolean duplicatesFound = false;
		        for(Iterator cubesIt = (new ArrayList(reposCube.getDimensions())).iterator() ; cubesIt.hasNext() ; ){
		        	// Take care of the duplicate issue
                    Dimension nextDimension = (Dimension) cubesIt.next();
                    if(ObjectUtilities.sameIgnoreCase(nextDimension.getName(),dimension.getLabel())){
                        if(boundDimensionRepo != null){
                            duplicatesFound = true;
                            dimension.setDuplicatesFoundDuringResolution(true);
                        }
                        boundDimensionRepo = nextDimension;
                    }
                }    
                if(duplicatesFound || boundDimensionRepo == null){
                    // Return the bound but unresolved resource, it's OK
                	boundDimension = dimension;
                	// Bind to the cube
                	boundDimension.setOwningCube(boundCube);
                    // Not bound
                }else{
                    boundDimension = (OMADimension) OMAResourceFactory.getReposObject(boundDimensionRepo, sessionContext);
                }   
		    }else{
		        // Should be consistent
		        if(!boundCube.getDimensions().contains(dimension)){
		            unexpectedConditionFound();
		        }
		        // Do nothing!
		        boundDimension = dimension; 
		    }
		    boundResources.put(dimension,boundDimension);
		}
		return boundDimension;
	}
	
	/**
	 * Binds a cube.
	 * @param cube
	 * @param boundResources A Map that stores hash-mapped OMAResourceImpl that have been resolved.
	 * @param omaObjects
	 * @param sessionContext The session context, must not be null.
	 * @return
	 * @throws RemoteException
	 * @throws MetadataException
	 * @throws MdException 
	 */
	private OMACube bindCube(OMACube cube, Map boundResources, List omaObjects, SessionContextInterface sessionContext) 
											throws RemoteException, MetadataException, MdException{
		OMACube boundCube = (OMACube) boundResources.get(cube);
		if(boundCube == null){
		    // Cubes are looked up inside the bound OLAP schema, which is matched against the
		    // repository roots returned by the search.
		    OMAOlapSchema boundSchema = bindOlapSchema((OMAOlapSchema)cube.getOwningOlapSchema(), boundResources, omaObjects, sessionContext);
		    if(!boundSchema.isUnresolved()){
		        OLAPSchema reposSchema = (OLAPSchema) boundSchema.getOMAObject();
		        Cube boundCubeRepo = null;
		        boolean duplicatesFound = false;
		        for(Iterator cubesIt = (new ArrayList(reposSchema.getCubes())).iterator() ; cubesIt.hasNext() ; ){
		        	// Take care of the duplicate issue
                    Cube nextCube = (Cube) cubesIt.next();
                    if(ObjectUtilities.sameIgnoreCase(nextCube.getName(),cube.getLabel())){
                        if(boundCubeRepo != null){
                            duplicatesFound = true;
                            cube.setDuplicatesFoundDuringResolution(true);
                        }
                        boundCubeRepo = nextCube;
                    }
                }    
                if(duplicatesFound || boundCubeRepo == null){
                    // Return the bound but unresolved resource, it's OK
                	boundCube = cube;
                	// Bind the cube to the schema
                	boundCube.setOwningOlapSchema(boundSchema);
                    // Not bound
                }else{
                    boundCube = (OMACube) OMAResourceFactory.getReposObject(boundCubeRepo, sessionContext);
                }   
		    }else{
		        // Should be consistent
		        if(!boundSchema.getCubes().contains(cube)){
		            unexpectedConditionFound();
		        }
		        // Do nothing!
		        boundCube = cube; 
		    }
			boundResources.put(cube, boundCube);
		}
		return boundCube;
	}

	/**
	 * Binds an OLAP schema.
	 * @param schema
	 * @param boundResources A Map that stores hash-mapped OMAResourceImpl that have been resolved.
	 * @param omaObjects
	 * @param sessionContext The session context, must not be null.
	 * @return
	 * @throws RemoteException
	 * @throws MetadataException
	 * @throws MdException 
	 */
	private OMAOlapSchema bindOlapSchema(OMAOlapSchema schema, Map boundResources, List omaObjects, SessionContextInterface sessionContext) 
	                                        throws RemoteException, MetadataException, MdException{
	    OMAOlapSchema boundSchema = (OMAOlapSchema) boundResources.get(schema);
		if(boundSchema == null){
		    OLAPSchema lastFoundSchema = null;
		    boolean duplicatesFound = false;
		    for(Iterator omaResIt = omaObjects.iterator() ; omaResIt.hasNext() && !duplicatesFound ; ){
                Root root = (Root) omaResIt.next();
                // OLAP schemas are matched on name, against every OLAP schema root returned by
                // the search.
                if(root instanceof OLAPSchema && ObjectUtilities.sameIgnoreCase(root.getName(),schema.getLabel())){
                	// Take care of the duplicate issue
                    if(lastFoundSchema != null){
                        duplicatesFound = true;
                        schema.setDuplicatesFoundDuringResolution(true);
                    }
                    lastFoundSchema = (OLAPSchema) root;
                }
            }
		    if(duplicatesFound || lastFoundSchema == null){
                // Return the bound but unresolved resource, it's OK
		        boundSchema = schema;    
                // Not bound
            }else{
                boundSchema = (OMAOlapSchema) OMAResourceFactory.getReposObject(lastFoundSchema, sessionContext);
            }   
			boundResources.put(schema, boundSchema);
		}
		return boundSchema;
	}

	/**
	 * Binds a software server.
	 * 
	 * @param server
	 * @param boundResources
	 *            A Map that stores hash-mapped OMAResourceImpl that have been
	 *            resolved.
	 * @param omaObjects
	 * @param sessionContext The session context, must not be null.
	 * @return
	 * @throws RemoteException
	 * @throws MetadataException
	 * @throws MdException 
	 */
	private OMASoftwareServer bindServer(OMASoftwareServer server, Map boundResources, List omaObjects, 
	    SessionContextInterface sessionContext) throws RemoteException, MetadataException, MdException {
		OMASoftwareServer boundServer = (OMASoftwareServer) boundResources.get(server);
		if(boundServer == null){
		    ServerContext servContext = null;
		    boolean serverContextDuplicateFound = false;
		    for(Iterator omaResIt = omaObjects.iterator() ; omaResIt.hasNext() && !serverContextDuplicateFound ; ){
                Root root = (Root) omaResIt.next();
                if(root instanceof ServerContext && ObjectUtilities.sameIgnoreCase(root.getName(),server.getLabel())){
                	// Take care of the duplicate issue
                    if(servContext != null){
                        serverContextDuplicateFound = true;
                        server.setDuplicatesFoundDuringResolution(true);
                    }
                    servContext = (ServerContext) root;
                }
            }
		    // A server binds only when exactly one server context has its label as name. Within
		    // that context, exactly one logical server must both carry the class identifier for
		    // this server subtype and offer a "Logical IOM Server" service type.
		    if(!serverContextDuplicateFound && servContext != null){
		        Iterator compIte = (new ArrayList(servContext.getUsingComponents())).iterator();
		        String classId = null;
		        LogicalServer reposServ = null;
		        boolean lServerDuplicateFound = false;
		        while(compIte.hasNext()){
		            Object comp = compIte.next();
		            if(comp instanceof LogicalServer){
		                LogicalServer lserver = (LogicalServer) comp;
		                // The expected class identifier depends on whether the server is a
		                // workspace server or an OLAP server.
		                if(server instanceof OMASASWorkspaceServer){
		                    classId = "440196d4-90f0-11d0-9f41-00a024bb830c";
		                }else if(server instanceof OMASASOlapServer){
		                    classId = "f3f46472-1e31-11d5-87c2-00c04f38f9f6";
		                }
		                if(ObjectUtilities.sameIgnoreCase(lserver.getClassIdentifier(),classId)){
		                    Iterator serviceIt = (new ArrayList(lserver.getServiceTypes())).iterator();
		                    while(serviceIt.hasNext() && boundServer == null){
		                        ServiceType service = (ServiceType) serviceIt.next();
		                        String serviceName = service.getName();
		                        if(serviceName != null && serviceName.equalsIgnoreCase("Logical IOM Server")){
		                        	// Take care of the duplicate issue
		                            if(reposServ != null){
		                                lServerDuplicateFound = true;
		                                server.setDuplicatesFoundDuringResolution(true);
		                            }
		                            reposServ = lserver;
		                        }
		                    }
		                }
		            }
		        }
		        if(!lServerDuplicateFound && reposServ != null){
		            // The bound server object is built from both the logical server and its server
		            // context.
		            boundServer = OMAResourceFactory.getOMAServerObject(reposServ, servContext, sessionContext);
		        }
		    }
		    // A server that cannot be bound is stored as itself, so it is not searched again and
		    // is reported as unresolved.
		    if(boundServer == null){
		        // Return the bound but unresolved resource, it's OK
			boundServer = server;
		    }
		    boundResources.put(server, boundServer);
		}
		return boundServer;
	}
	
	/**
	 * Logs and then throws. This is reached when an unresolved container does not list a child
	 * that names it as its container.
	 */
	private void unexpectedConditionFound() throws MetadataException {
		String msg = IQMetadataResourceBundle.getStringResource("BusinessModelResourceList.UnexpectedConditionFound.txt");
		Logger.error(msg, cachedResolverClass == null ? (cachedResolverClass = loadClass("com.ralnoro.iquery.metadata.business.impl.ExternalResourceResolver")) : cachedResolverClass);
		throw new MetadataException(msg);
	}

   
    /**
     * Searches the repository for the objects the unbound resources can be bound to.
     * @param sessionContext The session context, must not be null.
     * @param unboundResources
     * @param unresolvedSource An identifier string.
     * @return
     * @throws RemoteException
     * @throws MetadataException
     * @throws ServiceException 
     * @throws MdException 
     */
    private List runQueriesToGetOmrObjects(SessionContextInterface sessionContext, Map unboundResources, String unresolvedSource) throws RemoteException, MetadataException, ServiceException, MdException{
        List reposResult = null; 
        // All unbound resources are searched with a single repository query built from their
        // names. Server contexts matching the first server label found are then appended to the
        // result so bindServer can match them.
        ArrayList valuesAsList =  new ArrayList(unboundResources.values());
        String serverName = getServerName(valuesAsList); 
        String template = createOMASchemaTemplate(valuesAsList);
        // Without a template no search is made at all, even when a server is present. All
        // resources then stay unresolved because there is nothing to match against.
        if(template != null){
            String rootClass = "Root";
            // search flags
            int flags = 8476;
            reposResult = OMRUtilities.unwrapOMRSmartObjects(OMRUtilities.searchRepositoryForObjectsOfTypeWithTemplate(
                OMRUtilities.connectToRepos(sessionContext, unresolvedSource), rootClass, template, flags));
            // Server contexts are first taken from the deployed components returned by the schema
            // search. A second repository query is run only when none of them has the wanted name.
            List servers = getServersWithName(serverName, reposResult);
            if(servers.size() == 0){
            	servers = getServersWithNameFromRepos(serverName, sessionContext, unresolvedSource);
            }
            if(servers.size() != 0){
            	reposResult.addAll(servers);
            }
        }else{
            // No template, so no search was performed 
            reposResult = new ArrayList();
        }
        return reposResult;
    }
    
    /**
     * Returns the label of the first software server found.
     * @param unboundResources
     * @return
     */
    private String getServerName(List unboundResources) {
        String serverName = null;
        Iterator it = unboundResources.iterator();
        // Only the first software server's label is used, so only contexts with that name are
        // fetched.
        while(it.hasNext() && serverName == null){
            Object res = it.next();
            if(res instanceof SoftwareServer){
                serverName = ((SoftwareServer)res).getLabel();
            }
        }
        return serverName;
    }

    /**
     * Returns the server contexts with the specified name deployed by the data packages in the list.
     * @param serverName
     * @param unboundResources
     * @return
     * @throws MdException 
     * @throws RemoteException 
     */
    private List getServersWithName(String serverName, List unboundResources) throws MdException, RemoteException{
        List result = new ArrayList(); 
        if(serverName != null){
            for (Iterator omrIt =  unboundResources.iterator(); omrIt.hasNext();){
                Object omrObj = omrIt.next();
                // Only deployed data packages in the result are examined. The schema templates
                // request DeployedComponents, so these components come back with the search.
                if(omrObj instanceof DeployedDataPackage){
                    DeployedDataPackage pack = (DeployedDataPackage)omrObj;
                    for( Iterator compIt = new ArrayList(pack.getDeployedComponents()).iterator() ; compIt.hasNext() ; ){
                        Object component = compIt.next();
                        if(component instanceof ServerContext){
                            ServerContext servContext = (ServerContext)component;
                            if(ObjectUtilities.sameIgnoreCase(servContext.getName(), serverName)){
                                // The same server context can be deployed by several packages, so
                                // it is added only once.
                                Utils.addButNoDuplicates(result, servContext);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Searches the repository for the server contexts with the specified name.
     * @param serverName
     * @param sessionContext The session context, must not be null.
     * @param unresolvedSource An identifier string.
     * @return
     * @throws RemoteException
     * @throws ServiceException
     */
    private List getServersWithNameFromRepos(String serverName, SessionContextInterface sessionContext, String unresolvedSource) throws RemoteException, ServiceException {
        List result = new ArrayList(); 
        if(serverName != null){
            String template = SERVER_TEMPLATE;
            template = replaceFirst(template, "{0}", getNameClause(serverName));
            String rootClass = "ServerContext";
            // search flags
            int flags = 8476;
            result.addAll(OMRUtilities.unwrapOMRSmartObjects(OMRUtilities.searchRepositoryForObjectsOfTypeWithTemplate(
                OMRUtilities.connectToRepos(sessionContext, unresolvedSource), rootClass, template,  flags)));
        }
        return result;
    }

    /**
     * Creates the search template for the relational schemas and tables, or else for the OLAP schema and cube.
     * @param unboundResources
     * @return The template, null if there is nothing to search for.
     * @throws MetadataException
     * @throws RemoteException
     * @throws ServiceException
     * @throws MdException 
     */
    private String createOMASchemaTemplate(List unboundResources) throws MetadataException, RemoteException, ServiceException, MdException {
        String template = null;
        List omalibNames = new ArrayList();
        List omatabNames = new ArrayList();
        for(Iterator unresResIt = unboundResources.iterator() ; unresResIt.hasNext() ; ){
        	OMAResourceImpl resource = (OMAResourceImpl)unresResIt.next();
        	if(resource instanceof OMATable){
        		OMATable table = (OMATable)resource;
        		String tableName = table.getLabel();
                // Add tablename to the list
        		if (tableName != null)
        		{
        			Utils.addButNoDuplicates(omatabNames, tableName);
        		}
                OMARelationalSchema schema = (OMARelationalSchema)table.getRelationalSchema();
                String omalibName = schema != null ? schema.getLabel() : null;
                if (omalibName != null)
                {
                    Utils.addButNoDuplicates(omalibNames, omalibName);
                }
        	} else if(resource instanceof OMASASLibrary){
        		String omalibName = resource.getLabel();
                if (omalibName != null)
                {
                    Utils.addButNoDuplicates(omalibNames, omalibName);
                }

        	}	
        }
        StringBuffer schemaBuf = new StringBuffer();
        Iterator omalibNameIt = omalibNames.iterator();
        while (omalibNameIt.hasNext())
        {
            if (schemaBuf.length() > 0)
            {
            	schemaBuf.append(" OR ");
            }
            schemaBuf.append(getNameClause((String)omalibNameIt.next()));
        }
        
        StringBuffer tableBuf = new StringBuffer();
        Iterator omatabNameIt = omatabNames.iterator();
        while (omatabNameIt.hasNext())
        {
            if (tableBuf.length() > 0)
            {
            	tableBuf.append(" OR ");
            }
            tableBuf.append(getNameClause((String)omatabNameIt.next()));
        }
        // Schema names and table names are collected across all resources and sent in one search.
        // Example: libraries SASHELP and MYLIB with table CLASS give {0} = "@Name='SASHELP' OR
        // @Name='MYLIB'" and {1} = "@Name='CLASS'". If one list is empty its placeholder becomes
        // an empty string.
        if( (tableBuf.length() > 0 || schemaBuf.length() > 0)){
            template = RELATIONAL_SCHEMA_TEMPLATE;
            template = replaceFirst(template, "{0}", schemaBuf.toString());
            template = replaceFirst(template, "{1}", tableBuf.toString());
        }
        // Look for cube
        if(template == null){
            String sname = null;
            String cname = null;
            // Only one cube is searched for; when several cubes are unbound, the last one in the
            // list wins together with its owning schema.
            for(Iterator unboundResIt = unboundResources.iterator() ; unboundResIt.hasNext() ; ){
                OMAResourceImpl resource = (OMAResourceImpl) unboundResIt.next();
                if(resource instanceof OMACube){
                    OMACube cube = (OMACube)resource;
                    cname = cube.getLabel();
                    sname = ((OMAOlapSchema)cube.getOwningOlapSchema()).getLabel();
                }
            }
            if(cname != null && sname != null){
                template = OLAP_SCHEMA_TEMPLATE;
                template = replaceFirst(template, "{0}", getNameClause(sname));
                template = replaceFirst(template, "{1}", getNameClause(cname));
            }
        }
        return template;
    }


    private String getNameClause(String name){
        StringBuffer buffer = new StringBuffer("@Name=\'");
        buffer.append(name);
        buffer.append("\'");
        return buffer.toString();
    }
	
	/**
	 * Filled lazily by the conditional expressions in TYPE_RESOLUTION_ORDER and in the logging
	 * calls, so each class is loaded once.
	 */
	static Class cachedColumnClass;
	static Class cachedTableClass;
	static Class cachedRelationalSchemaClass;
	static Class cachedMeasureClass;
	static Class cachedLevelClass;
	static Class cachedHierarchyClass;
	static Class cachedDimensionClass;
	static Class cachedCubeClass;
	static Class cachedOlapSchemaClass;
	static Class cachedSoftwareServerClass;
	static Class cachedResolverClass;
	
	/*
	 * Returns the repository as an OMIRepositoryInterface, throws if it is not one
	 */
	private OMIRepositoryInterface checkRepository(RepositoryInterface rep) throws MetadataException {
		// Throws a MetadataException naming the repository when it is not an OMI repository.
		if (rep instanceof OMIRepositoryInterface) {
			return  (OMIRepositoryInterface) rep;
		}	
		String msg = IQMetadataResourceBundle.getMessageString("IntelligentQueryMetadataService.InvalidRepository.fmt.txt",
					  new String[] { Utils.toString( rep)});
		throw new MetadataException(msg);
	}
	
	public String toString() {
		
		return "";
	}	
	
    /**
     * A missing class is turned into NoClassDefFoundError. Inside the static initializer this
     * makes loading of the resolver class fail.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

}

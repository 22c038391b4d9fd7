package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.MetadataUnresolvedException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceList;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AbstractBusinessModelItem;
import com.ralnoro.iquery.metadata.impl.DOMUtilities;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;
import com.ralnoro.iquery.metadata.physical.OMAResource;
import com.ralnoro.iquery.metadata.physical.OMAResourceFactory;
import com.ralnoro.iquery.metadata.physical.OMAWrapper;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.Factory;
import com.ralnoro.services.information.OMIRepository;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.util.ListFactory;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * This class provides a basis for any Metadata resource implementations which
 * wrap OMR metadata objects.
 */
public abstract class OMAResourceImpl extends AbstractBusinessModelItem
        implements OMAResource, Serializable
{
    public static final String ELEMENT_REPOS_OBJECT_PREFIX = "Repos";

    /**
     * Evaluates to "ReposObjUse". The tags in elementMap share the same "Repos" prefix.
     */
    public static final String ELEMENT_REPOS_OBJECT_USE = ELEMENT_REPOS_OBJECT_PREFIX
            + "ObjUse";

    protected final static boolean FORCE_TO_SERVER = true;

    public static final String ATTR_PRID = "prid";

    public static final String ATTR_LABEL = "label";

    public static final String ATTR_DESCRIPTION = "desc";

    public static final String ATTR_OMR_TYPE = "omrType";

    /**
     * Prefixed to a resource list index to form a prid, e.g. "XR0" for the first entry.
     */
    public static final String PHYSICAL_RESOURCE_ID_PREFIX = "XR";

    protected CMetadata underlyingOmrObject;

    protected boolean isUnresolved = false;

    protected SessionContextInterface session;

    protected boolean debug;

    protected boolean info;

    // Extra information we need about unresolved objects
    private String nameWhenUnresolved;

    private String descriptionWhenUnresolved;

    private String repositoryTypeWhenUnresolved;

    private boolean duplicatesFoundDuringResolutionWhenUnresolved;

    /**
     * Simple constructor used to create an unresolved resource
     */
    public OMAResourceImpl()
    {
    }

    /**
     * This constructor is provided for subclass use, and should be passed the
     * OMR object the subclass is wrapping.
     * 
     * @param underlyingOmrObject
     *            The Metadata object this object is wrapping.
     * @param session
     */
    public OMAResourceImpl(CMetadata underlyingOmrObject,
            SessionContextInterface session) throws MetadataException
    {
        this.underlyingOmrObject = underlyingOmrObject;
        this.session = session;

        // The log levels are read once at construction. Changing them later does not affect this
        // object.
        debug = Logger.isDebugEnabled(LOGGER_CONTEXT);
        info = Logger.isInfoEnabled(LOGGER_CONTEXT);
    }

    private final static String LOGGER_CONTEXT = "com.ralnoro.iquery.metadata.physical.oma";

    protected OMAWrapper getReposObject(CMetadata omaObject)
            throws MetadataException
    {
        return OMAResourceFactory.getReposObject(omaObject, session);
    }

    protected List getReposObjects(List omaObjects, Class classToConstruct)
            throws MetadataException
    {
        return OMAResourceFactory.getReposObjects(omaObjects, classToConstruct,
                session);
    }
    
    protected List getReposObjects(List omaObjects) throws MetadataException
    {
        return OMAResourceFactory.getReposObjects(omaObjects, session);
    }

    
    /**
     * This method is NOT INTENDED TO BE CALLED! Returns the object on which it
     * is called
     */
    public Object clone() throws CloneNotSupportedException
    {
        return this;
    }

    /**
     * @return true if this object failed to resolve to a repository object
     */
    public boolean isUnresolved()
    {
        return isUnresolved;
    }

    /**
     * @return the "container" for this object. The base implementation
     *         returns null; subclasses may override.
     * @throws MetadataException
     *             if there is a problem reading the container from the
     *             underlying repository object.
     */
    public OMAResourceImpl getContainer() throws MetadataException
    {
        return null;
    }

    /**
     * Used to check if this resource is "usable" in a query.
     * 
     * @return true if it is ok to use this object in a query
     */
    public boolean isUsableInQuery()
    {
        // In this base class the only reason for being unusable is being unresolved. Subclasses
        // add reasons by overriding getReasonsUnusable.
        return getReasonsUnusable().size() == 0;
    }

    /**
     * Returns non empty list of {@link Reason} objects which describe why this
     * object cannot be used in a query if this object is not usable
     * 
     * @return the list of reasons that this object is not usable, or an empty
     *         list if the object is usable in a query
     */
    public List getReasonsUnusable()
    {
        List retval = new ArrayList();
        if (isUnresolved)
        {
            // The identity string fills the single argument of the message format.
            retval.add(new Reason(this,
                    2,
                    22,
                    "RepositoryObject.IsUnresolved.fmt.txt",
                    new String[]
                    { getIdentityString() }));
        }
        return retval;
    }

    /**
     * Convenience wrapper
     */
    protected void debug(String message, Throwable e)
    {
        Logger.debug(message, this, e);
    }

    protected void debug(String message)
    {
        Logger.debug(message, this);
    }

    /**
     * Convenience wrapper
     */
    protected void info(String message, Throwable e)
    {
        Logger.info(message, this, e);
    }

    protected void info(String message)
    {
        Logger.info(message, this);
    }

    protected void warn(String string)
    {
        Logger.warn(string, this);
    }

    /**
     * Convenience wrapper
     */
    protected void error(Throwable e) throws MetadataException
    {
        Logger.error("", this, e);
        // Always throws, so callers may treat a call to this as the end of the method.
        throw new MetadataException(e, null);
    }

    /**
     * Convenience wrapper that logs the passed in stem with the details of
     * this object and rethrows. As with all methods that log and then rethrow
     * the exception, this may be called by other methods expecting it to
     * never return
     * 
     * @param stem
     *            The base of the message
     * @param e
     *            The Throwable associated with the error
     * @throws MetadataException
     */
    protected void error(String stem, Throwable e) throws MetadataException
    {
        // A null stem is logged as an empty string but passed unchanged to the exception.
        Logger.error(stem == null ? "" : stem, this, e);
        throw new MetadataException(e, stem);
    }

    /**
     * 
     * @return the {@link OMAResource} in the form of a user-friendly name
     */
    public String getName()
    {
        return this.getLabel();
    }

    /**
     * Return the label (name) of this object as defined in the underlying
     * repository object
     * 
     * @return label
     */
    public String getLabel()
    {
        String retval = null;
        try
        {
            if (isUnresolved)
            {
                retval = nameWhenUnresolved;
            }
            else
            {
                // On a RemoteException the label is null, and so are getName, toString and the
                // label attribute written out.
                retval = underlyingOmrObject.getName();
            }
        }
        catch (java.rmi.RemoteException e)
        {
            // retval stays null on a remote failure
            Logger.error(e.getMessage(), this);
        }
        return retval;
    }

    /**
     * Return the description of this object as defined in the underlying
     * repository object
     * 
     * @return description
     */
    public String getDescription()
    {
        String retval = null;
        try
        {
            if (isUnresolved)
            {
                retval = descriptionWhenUnresolved;
            }
            else
            {
                // On a RemoteException the description is null.
                retval = underlyingOmrObject.getDesc();
            }
        }
        catch (java.rmi.RemoteException e)
        {
            // retval stays null on a remote failure
        }
        return retval;
    }

    /**
     * Return the type of this object as defined in the underlying repository
     * object
     * 
     * @return type
     */
    public String getType()
    {
        String retval = null;
        try
        {
            if (isUnresolved)
            {
                retval = repositoryTypeWhenUnresolved;
            }
            else
            {
                // On a RemoteException the type is null, which also leaves the identity string and
                // the written omrType without a type.
                retval = underlyingOmrObject.getCMetadataType();
            }
        }
        catch (java.rmi.RemoteException e)
        {
            // retval stays null on a remote failure
        }
        return retval;
    }

    /**
     * Returns null; this object has no "Id".
     * 
     * @return null
     */
    public String getID()
    {
        return null;
    }

    /**
     * Dispose of this object. It does not dispose of the underlying OMR
     * object.
     */
    public void dispose()
    {
    }

    /**
     * Return the label
     * 
     * @return name
     */
    public final String toString()
    {
        /*
         * NOTE: toString is final because the base implementation returns the
         * name. Override getLabel() instead.
         */
        return getLabel();
    }

    /**
     * Returns the identity string of this object.
     * 
     * @return the identity string
     */
    public String toDebugString()
    {
        return getIdentityString();
    }

    protected void unresolvedCheck()
    {
        if (isUnresolved)
        {
            // Throws unchecked. Call this before using underlyingOmrObject, which is never set on
            // objects built by the no-argument constructor.
            throw new MetadataUnresolvedException(this,
                    IQMetadataResourceBundle
                            .getStringResource("RepositoryObject.CodeBug.txt"));
        }
    }

    // to be implemented by subclass to return element name to use when writing
    // the
    // relationship to the OMI xml doc
    protected abstract String getWriteElementName();

    public Element writeUse(Element parent, BusinessModelResourceList resources)
            throws MetadataException
    {
        Element useElement = IQObjectConvenience.newSubelement(parent,
                ELEMENT_REPOS_OBJECT_USE);
        // The index from resources.add becomes the prid, e.g. index 3 gives "XR3".
        int index = resources.add(this);
        IQObjectConvenience.setAttr(useElement, ATTR_PRID,
                PHYSICAL_RESOURCE_ID_PREFIX + index);
        return useElement;
    }

    public Element writeExternalReference(Element parent,
            BusinessModelResourceList resources) throws MetadataException
    {
        Element resourceElement = IQObjectConvenience.newSubelement(parent,
                getWriteElementName());
        // The prid is taken from indexOf, so it only agrees with the prid from writeUse if this
        // object was already added to the same list.
        IQObjectConvenience.setAttr(resourceElement, ATTR_PRID,
                PHYSICAL_RESOURCE_ID_PREFIX + resources.indexOf(this));
        // Label, description and type are written under the same attribute names that
        // readUnresolvedInfo reads. This lets the object be rebuilt with its name, description and
        // type when it cannot be resolved.
        IQObjectConvenience.setAttr(resourceElement, ATTR_LABEL, getName());
        IQObjectConvenience.setAttr(resourceElement, ATTR_DESCRIPTION,
                getDescription());
        IQObjectConvenience.setAttr(resourceElement, ATTR_OMR_TYPE, getType());
        return resourceElement;
    }

    /**
     * Returns the object based on what has been resolved prior to calling this
     * method.
     * 
     * @param resourceElement
     *            an xml element representing a serialized resource
     * @param resourceMap
     *            The map of resources, keyed by physical resource id (a.k.a.
     *            "prid")
     * @return the previously read object for its prid, or, if the map does
     *         not contain that prid, a new unresolved object
     */
    public static OMAResourceImpl readAndResolveExternalReference(
            Element resourceElement, Map resourceMap) throws MetadataException
    {
        OMAResourceImpl newResource = null;
        String prid = DOMUtilities.getAttr(resourceElement, ATTR_PRID);

        Object previouslyReadResource = resourceMap.get(prid);
        // Unlike readAndResolveExternalReference2, the new unresolved object is not put into
        // resourceMap, so repeated calls with the same unknown prid each create a separate object.
        if (previouslyReadResource == null)
        {
            newResource = newObject(resourceElement.getTagName());
            newResource.readUnresolvedInfo(resourceElement);
            // no map put because readAndResolveExternalReference was called
            // instead of readAndResolveExternalReference2
        }
        else if (previouslyReadResource instanceof OMAResourceImpl)
        {
            newResource = (OMAResourceImpl) previouslyReadResource;
            // no contained object resolution because readAndResolveExternalReference was called instead of readAndResolveExternalReference2
        }
        else
        {
            String errorMsg = IQMetadataResourceBundle
                    .getStringResource("RepositoryObject.NonRepositoryObj.txt");
            // A map entry for this prid that is not an OMAResourceImpl is treated as a programming
            // error and raised unchecked.
            throw new RuntimeException(errorMsg);
        }
        return newResource;
    }
    
    /**
     * Every prid read here ends up in resolvedResourceMap, either as the already-read resource or
     * as a new unresolved one. Contained objects are then processed the same way, so parents can
     * find their children by prid.
     */
    public static void readAndResolveExternalReference2(Element resourceElement, Map resourceMap, Map resolvedResourceMap) throws MetadataException
    {
        String prid = DOMUtilities.getAttr(resourceElement, ATTR_PRID);

        Object previouslyReadResource = resourceMap.get(prid);
        OMAResourceImpl newResource = null;
        if (previouslyReadResource == null)
        {
            readAsUnresolved(resourceElement, resolvedResourceMap);
        }
        else if (previouslyReadResource instanceof OMAResourceImpl)
        {
            // since the OMAResourceImpl has been read, we just need to put in the proper resolved prid & object into the map so that parents can find it
            newResource = (OMAResourceImpl) previouslyReadResource;
            resolvedResourceMap.put(prid, newResource);
            newResource.readAndResolveContainedObjects(resourceElement, resourceMap, resolvedResourceMap);
        }
        else
        {
            String errorMsg = IQMetadataResourceBundle
                    .getStringResource("RepositoryObject.NonRepositoryObj.txt");
            throw new RuntimeException(errorMsg);
        }
    }
       
    /**
     * The new object goes into resolvedResourceMap before its contained objects are read, so it is
     * already in the map while a subclass override reads them.
     */
    public static void readAsUnresolved(Element objectElement, Map resolvedResourceMap) throws MetadataException
    {
        OMAResourceImpl newResource = newObject(objectElement.getTagName());
        newResource.readUnresolvedInfo(objectElement);
        resolvedResourceMap.put(DOMUtilities.getAttr(objectElement, ATTR_PRID), newResource);
        newResource.readContainedObjectsAsUnresolved(objectElement, resolvedResourceMap);
    }


    /**
     * Called by readAsUnresolved after this object is in the map. Overrides should put contained
     * objects into resolvedResourceMap under their prids.
     */
    protected void readContainedObjectsAsUnresolved(Element objectElement, Map resolvedResourceMap) throws MetadataException
    {
        // do nothing by default; subclasses may override
    }
    
    /**
     * Called by readAndResolveExternalReference2 after this object is in resolvedResourceMap.
     * Overrides can use resourceMap to find contained objects that were already read.
     */
    protected void readAndResolveContainedObjects(Element objectElement, Map resourceMap, Map resolvedResourceMap) throws MetadataException
    {
        // do nothing by default; subclasses may override
    }

    /**
     * Keys are element tag names. readAsUnresolved and readAndResolveExternalReference look up the
     * tag written by getWriteElementName, so a subclass can only be read back unresolved if its
     * write element name is a key here. Each class also needs an accessible no-argument
     * constructor for newInstance.
     */
    private static HashMap elementMap = new HashMap(); // String -> Class

    static
    {
        elementMap.put("ReposColumn", OMAColumn.class);
        elementMap.put("ReposConnection", OMAConnection.class);
        elementMap.put("ReposCredentials", OMALogin.class);
        elementMap.put("ReposMachine", OMAMachine.class);
        elementMap.put("ReposSASLibrary", OMASASLibrary.class);
        elementMap.put("ReposDatabaseSchema", OMADatabaseSchema.class);
        elementMap.put("ReposWorkspaceServer", OMASASWorkspaceServer.class);
        elementMap.put("ReposTable", OMATable.class);
        elementMap.put("ReposSASOlapServer", OMASASOlapServer.class);
        elementMap.put("ReposOlapSchema", OMAOlapSchema.class);
        elementMap.put("ReposCube", OMACube.class);
        elementMap.put("ReposDimension", OMADimension.class);
        elementMap.put("ReposHierarchy", OMAHierarchy.class);
        elementMap.put("ReposLevel", OMALevel.class);
        elementMap.put("ReposMeasure", OMAMeasure.class);
        elementMap.put("ReposCalculatedMeasure", OMACalculatedMeasure.class);
    }

    /**
     * An unknown tag name, or a class that cannot be instantiated, ends in a RuntimeException
     * rather than a MetadataException.
     */
    private static OMAResourceImpl newObject(String elementName)
            throws MetadataException
    {
        OMAResourceImpl retval = null;

        Class srClass = (Class) elementMap.get(elementName);
        if (srClass != null)
        {
            try
            {
                retval = (OMAResourceImpl) srClass.newInstance();
            }
            catch (IllegalAccessException i)
            {
                String errorMsg = IQMetadataResourceBundle
                        .getMessageString(
                                "RepositoryObject.CannotAccessUnresolvedRepositoryObj.fmt.txt",
                                new String[]
                                { elementName });
                throw new RuntimeException(errorMsg, i);
            }
            catch (InstantiationException ie)
            {
                String errorMsg = IQMetadataResourceBundle
                        .getMessageString(
                                "RepositoryObject.CannotAccessUnresolvedRepositoryObj.fmt.txt",
                                new String[]
                                { elementName });
                throw new RuntimeException(errorMsg, ie);
            }
        }
        else
        {
            String errorMsg = IQMetadataResourceBundle
                    .getMessageString(
                            "RepositoryObject.FailedToFindClassForUnresolvedRepositoryObj.fmt.txt",
                            new String[]
                            { elementName });
            throw new RuntimeException(errorMsg);
        }
        return retval;
    }

    // reads the label, description and type info that is stored in the element
    // attributes
    protected void readUnresolvedInfo(Element resourceElement)
            throws MetadataException
    {
        // An object filled from attributes has no underlying OMR object, so getLabel,
        // getDescription and getType must take the stored values instead.
        isUnresolved = true;
        nameWhenUnresolved = IQObjectConvenience.getAttr(resourceElement,
                ATTR_LABEL);
        descriptionWhenUnresolved = IQObjectConvenience.getAttr(
                resourceElement, ATTR_DESCRIPTION);
        repositoryTypeWhenUnresolved = IQObjectConvenience.getAttr(
                resourceElement, ATTR_OMR_TYPE);
    }

    public RepositoryInterface getRepository()
    {
        OMIRepositoryInterface repository = null;
        if (!isUnresolved)
        {
            try
            {
                java.util.List repositories = session.getUserContext()
                        .getRepositories();
                // This id is built from the underlying object's repository id and is compared
                // as-is against each candidate's default repository id.
                String defaultRepoId = "A0000001."
                        + underlyingOmrObject.getRepositoryID();
                Iterator reposIter = repositories.iterator();
                while (reposIter.hasNext() && repository == null)
                {
                    Object repo = reposIter.next();
                    if (repo instanceof OMIRepositoryInterface)
                    {
                        OMIRepositoryInterface candidate = (OMIRepositoryInterface) repo;

                        // check if its what we want. If not keep looking though
                        // the list
                        String candidateRepoId = candidate
                                .getDefaultRepositoryId();
                        // The first repository whose default id matches, ignoring case, or which
                        // reports itself as a parent of that id is taken, and the loop then stops.
                        // Entries that are not OMIRepositoryInterface are skipped. If nothing
                        // matches, null is returned.
                        if (candidateRepoId.equalsIgnoreCase(defaultRepoId)
                                || candidate.isParent(defaultRepoId))
                        {
                            repository = candidate;
                        }
                    }
                }
            }
            catch (RemoteException remoteEx)
            {
                // A remote failure is logged and turned into a null result rather than thrown, so
                // callers must handle a null repository.
                repository = null;
                Logger.error(remoteEx.getMessage(), this);
            }
        }
        else if (debug)
        {
            Logger.debug("The OMA resource " + this.getLabel()
                    + " is unresolved.", this);
        }

        return repository;
    }

    /**
     * @return a new JFS object representing this object. Will return null if
     *         this object is "unresolved"
     * 
     * @throws MetadataException
     *             if resolution failed
     */
    public MetadataInterface getJFSObject() throws MetadataException
    {
        MetadataInterface jfsObj = null;
        try
        {
            if (!isUnresolved())
            {
                OMIRepositoryInterface am = (OMIRepositoryInterface) getRepository();
                // The underlying object must be a Root, or the cast fails. The repository passed
                // on may be null if getRepository found no match or hit a remote failure.
                jfsObj = newJFSObject((Root) underlyingOmrObject, am);
            }
        }
        catch (ServiceException se)
        {
            throw new MetadataException(se, null);
        }
        catch (java.rmi.RemoteException r)
        {
            throw new MetadataException(r, null);
        }

        return jfsObj;
    }

    static MetadataInterface newJFSObject(Root srObject,
            OMIRepositoryInterface repository) throws ServiceException,
            java.rmi.RemoteException
    {
        // configure the static information factory from the config of the
        // information service
        if (!Factory.isConfigured())
        {
            Factory.configure(OMIRepository.getInformationService()
                    .getFactoryConfig());
        }

        // create a new MetadataInterface object
        MetadataInterface obj = new Factory().process(srObject);

        // put the repository in the JFS

        obj.setRepository(repository);

        return obj;
    }

    public String getIdentityString()
    {
        // Either argument can be null when the label or type could not be read.
        return IQMetadataResourceBundle.getMessageString(
                "IdentityStringTwoArgs.fmt.txt", new String[]
                { getType(), getName() });
    }

    public boolean duplicatesFoundDuringResolution()
    {
        // Holds only what was last set through setDuplicatesFoundDuringResolution, and defaults to
        // false. It does not depend on isUnresolved.
        return duplicatesFoundDuringResolutionWhenUnresolved;
    }

    public void setDuplicatesFoundDuringResolution(boolean duplicatesFound)
    {
        duplicatesFoundDuringResolutionWhenUnresolved = duplicatesFound;
    }

    public CMetadata getOMAObject()
    {
        return underlyingOmrObject;
    }

    public SessionContextInterface getSession()
    {
        return session;
    }

    /**
     * Java Bean Property Change listener callback.
     * 
     * @param evt
     *            a propertyChange event fired from the specific type that is
     *            being observed.
     */
    public void propertyChange(PropertyChangeEvent evt)
    {
        // does nothing by default; child classes may override
    }
    
    protected final void unexpectedConditionFound() throws MetadataException
    {
        String errorMsg = IQMetadataResourceBundle.getStringResource("OMAResourceImpl.UnexpectedConditionFound.txt");
        Logger.error(errorMsg, this);
        throw new MetadataException(errorMsg);
    }


    //
    // Listener and resource methods; no-ops for physical resources
    //
    
    public void addListener(PropertyChangeListener listener)
    {
    }
    
    public void removeListener(PropertyChangeListener listener)
    {
    }
    
    public List getListeners()
    {
        // A new empty list is returned on every call, since physical resources keep no listeners.
        return ListFactory.newList();
    }
    
    public List getResources(Class clazz, int maximum)
    {
        // Always empty, whatever class or maximum is asked for.
        return new ArrayList();
    }
    
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel businessModel) throws MetadataException
    { 
    }
    
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel businessModel, boolean descend) throws MetadataException
    {
    }
    
    public List getDirectlyReferencedItems()
    {
        // A new empty list each time. Physical resources report no directly referenced items.
        return IQObjectConvenience.newList();
    }

}

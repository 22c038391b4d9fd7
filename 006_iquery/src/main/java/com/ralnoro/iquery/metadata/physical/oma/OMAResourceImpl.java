package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelRepositoryResource;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.IdentityList;
import com.ralnoro.iquery.metadata.business.impl.MetadataRepositoryResource;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.physical.OMAResource;
import com.ralnoro.iquery.metadata.physical.OMAResourceFactory;
import com.ralnoro.iquery.metadata.physical.OMAWrapper;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Implementation of a repository-associated IQuery metadata resource.
 * <p>
 * Concrete classes must implement the {@link OMAResource} interface.
 */
public abstract class OMAResourceImpl extends
        AbstractModelRepositoryResource implements OMAResource,
        Serializable {

    /**
     * The serialVersionUID.
     */
    private static final long serialVersionUID = 1L;

    protected static final boolean FORCE_TO_SERVER = true;

    /**
     * Null for unresolved resources. getLabel and getDescription read the ...WhenUnresolved fields
     * instead when isUnresolved() is true.
     */
    private CMetadata underlyingOmrObject;

    /**
     * Null if the resource was initialized as unresolved.
     */
    private MetadataServerInterface _metadataServer;

    protected SessionContextInterface session;

    // for unresolved resources
    private String nameWhenUnresolved = ""; //$NON-NLS-1$
    /**
     * These start as empty strings. readExternalReferenceV1 and setUnresolvedProperties overwrite
     * them with whatever their sources return, which may be null.
     */
    private String descriptionWhenUnresolved = ""; //$NON-NLS-1$
    private String repositoryTypeWhenUnresolved = ""; //$NON-NLS-1$

    /**
     * Protected and keyed by package name. A subclass that declares its own _logger field hides
     * this one within that subclass.
     */
    protected static final Logger _logger = LogManager
            .getLogger("com.ralnoro.iquery.metadata.physical.oma");

    public static final String PHYSICAL_RESOURCE_ID_PREFIX = "XR";

    /**
     * Constructor.
     * <p>
     * This constructor is used only when lazily constructing the object when
     * reading from an external format.
     */

    public OMAResourceImpl() {
        // No code
    }

    /**
     * Creates a new <code>OMAResourceImpl</code> wrapper for the given OMR
     * object with a connected session.
     * 
     * @param omrObject
     *            OMR object wrapped by this resource
     * @param inputSession
     *            An open session to use for obtaining the representation from
     *            the server.
     * @param metadataServer
     *            for accessing OMA operations.
     * @throws MetadataException
     *             if the constructor fails.
     */

    public OMAResourceImpl(CMetadata omrObject,
            SessionContextInterface inputSession,
            MetadataServerInterface metadataServer) throws MetadataException {
        // No null check is made here; subclasses validate their own arguments before or after this
        // call.
        underlyingOmrObject = omrObject;
        session = inputSession;
        _metadataServer = metadataServer;

    }

    /**
     * Creates a new unresolved <code>OMAResourceImpl</code> wrapper with a
     * connected session
     * 
     * @param inputSession
     *            An open session to use for obtaining the representation from
     *            the server.
     * @param name
     *            Name to set as the label for this resource while in the
     *            unresolved state.
     */
    protected OMAResourceImpl(SessionContextInterface inputSession, String name) {
        // _metadataServer stays null on this path, so server-backed calls such as newJFSObject
        // cannot be used until the resource is resolved.
        this.underlyingOmrObject = null;
        this.session = inputSession;
        this.nameWhenUnresolved = name;
    }

    /**
     * Finds a reposObject for the given OMA object.
     * 
     * @param forThisOmaObject
     * @return
     * @throws MetadataException
     */
    protected OMAWrapper getReposObject(CMetadata forThisOmaObject)
            throws MetadataException {
        // The lookup uses this resource's session and metadata server, so unresolved instances
        // pass a null server.
        return OMAResourceFactory
                .getReposObject(forThisOmaObject, session, _metadataServer);
    }

    /**
     * Finds reposObjects for the given OMA objects.
     * 
     * @param omrObjects
     * @return
     * @throws MetadataException
     */
    protected <T> List<T> getReposObjects(List<? extends CMetadata> omrObjects,
            @Nonnull Class<T> reposClass) throws MetadataException {
        return OMAResourceFactory.getReposObjects(omrObjects, reposClass,
                session, _metadataServer);
    }

    /**
     * Finds reposObjects for the given OMA objects.
     * 
     * @param omrObjects
     * @return
     * @throws MetadataException
     */
    protected List<OMAWrapper> getReposObjects(List<? extends CMetadata> omrObjects)
            throws MetadataException {
        return OMAResourceFactory.getReposObjects(omrObjects, session,
                _metadataServer);
    }

    public MetadataServerInterface getMetadataServer() {
        return _metadataServer;
    }

    /**
     * Returns the part of a repository search, made from a resource of the given type, that
     * leads to this resource: the association from that type to this one, this resource's name
     * and, if it has a container, the same for the container.
     * 
     * @param usingType
     *            the type of the resource the search starts from
     * @return the search path
     * @throws MetadataException
     *             if the container cannot be read
     */
    public String getUsedBySearchString(ExternalResourceType usingType)
            throws MetadataException {
        ExternalResourceType type = getResourceType();
        StringBuffer search = new StringBuffer(usingType.getAssociationToTypeName(type));
        search.append(IQModelImplUtilities.nameSearchStep(getLabel()));
        OMAResourceImpl parent = getResourceContainer();
        if (parent != null) {
            search.append('/').append(parent.getUsedBySearchString(type));
        }
        return search.toString();
    }

    public OMAResourceImpl getResourceContainer() throws MetadataException {
        // Null by default; subclasses with an owner override this, and getConstrainingResource
        // follows it.
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.iquery.metadata.business.impl.AbstractModelRepositoryResource
     * #getConstrainingResource()
     */
    @Override
    public MetadataRepositoryResource getConstrainingResource()
            throws MetadataException {
        return getResourceContainer();
    }

    /**
     * Gets the name (label) of an OMAResourceImpl.
     * 
     * @return The label (name), which is localized.
     */
    public String getName() {
        return getLabel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLabel() {
        // Resolved with no OMR object gives null, and a RemoteException is logged and also
        // gives null. Callers must accept a null label.
        String out = null;
        try {
            if (this.isUnresolved()) {
                out = this.nameWhenUnresolved;
            } else {
                CMetadata omaObject = getOMAObject();
                if (omaObject != null) {
                    out = omaObject.getName();
                }
            }
        } catch (RemoteException e) {
            _logger.error(e.getMessage(), e);
        }

        return out;
    }

    /**
     * Gets the description of an OMAResourceImpl.
     * 
     * @return The localized description, or null if no description.
     */
    @Override
    public String getDescription() {
        // The resolved path dereferences getOMAObject() without a null check, so a resolved
        // resource must hold its OMR object. A RemoteException yields null.
        String out = null;
        try {
            if (this.isUnresolved()) {
                out = descriptionWhenUnresolved;
            } else {
                out = getOMAObject().getDesc();
            }
        } catch (RemoteException e) {
        }
        return out;
    }

    public String getID() {
        // Always null here.
        return null;
    }

    /**
     * Returns the information about this resource that should be displayed in a
     * user interface.
     * <p>
     * 
     * @return a string suitable for display to a user
     */
    @Override
    public final String toString() {
        // Final so that display text is always the label. Subclasses build names from it, and it
        // can be null.
        return this.getLabel();
    }

    /**
     * Method toDebugString.
     * 
     * @return String
     */
    public String toDebugString() {
        return this.getIdentityString();
    }

    /**
     * Writes the external reference of an OMA resource, which records the
     * resource's name.
     * 
     * @throws MetadataException
     *             if there is a problem
     */
    @Override
    protected void writeExternalReference(Element thisElement,
            WritingContext writingContext) throws MetadataException {
        // Written under "name". consumeExternalReferenceAttributes reads "name", while the V1
        // reader expects "label".
        IQModelImplUtilities.setAttr(thisElement, "name", getLabel()); //$NON-NLS-1$
    }

    @Override
    protected void readExternalReferenceV1(Element thisElement,
            ReadingContext readingContext) throws MetadataException {
        // The V1 format carries label, desc and omrType, and turns off V2 relationship resolution
        // for this resource.
        this.nameWhenUnresolved = IQModelImplUtilities.getAttr(thisElement,
                "label"); //$NON-NLS-1$
        this.descriptionWhenUnresolved = IQModelImplUtilities.getAttr(
                thisElement, "desc"); //$NON-NLS-1$
        this.repositoryTypeWhenUnresolved = IQModelImplUtilities.getAttr(
                thisElement, "omrType"); //$NON-NLS-1$
        this.setV2ResourceResolutionRelationshipsApply(false);
    }

    @Override
    public void consumeExternalReferenceAttributes(
            AttributesProvider attrsProvider) throws SAXException {
        // The superclass consumes its attributes first. A missing "name" becomes the empty string,
        // and description and type are always reset to empty because this format does not carry
        // them.
        super.consumeExternalReferenceAttributes(attrsProvider);
        this.nameWhenUnresolved = attrsProvider.consumeAttr("name"); //$NON-NLS-1$
        if (this.nameWhenUnresolved == null) {
            this.nameWhenUnresolved = ""; //$NON-NLS-1$
        }
        this.descriptionWhenUnresolved = ""; //$NON-NLS-1$
        this.repositoryTypeWhenUnresolved = ""; //$NON-NLS-1$
    }

    /**
     * Gets the RepositoryInterface object within which this object resides.
     * 
     * @return The object's repository, or null if the object is an unresolved
     *         resource or if it could not be obtained
     * 
     */
    public RepositoryInterface getRepository() {
        RepositoryInterface repos = null;
        // Unresolved resources return null and log only at debug level. Remote and service
        // failures are logged at error level and also return null.
        if (!isUnresolved()) {

            try {

                repos = IQModelImplUtilities.getRepos(getOMAObject(), session);
            } catch (RemoteException re) {
                if (_logger.isEnabled(Level.ERROR)) {
                    _logger.error(re.getMessage());
                }
            } catch (ServiceException e) {
                if (_logger.isEnabled(Level.ERROR)) {
                    _logger.error(e.getMessage());
                }
            }
        } else {
            if (_logger.isDebugEnabled()) {
                _logger.debug("The OMA resource " + getLabel()
                        + " is unresolved.");
            }
        }
        return repos;

    }

    /**
     * Gets the MetadataInterface object for this OMA object type.
     * 
     * @return
     * @throws MetadataException 
     */
    @Override
    public MetadataInterface getJFSObject() throws MetadataException {

        // Null for unresolved resources. A resolved OMR object must be a Root, or the cast throws
        // ClassCastException. Service and remote failures are wrapped in MetadataException.
        MetadataInterface outObject = null;
        try {
            if (!this.isUnresolved()) {
                CMetadata omaObject = getOMAObject();
                Root root = (Root) omaObject;

                outObject = newJFSObject(root);
            }
            return outObject;

        } catch (ServiceException e) {
            throw new MetadataException(e);
        } catch (RemoteException e) {
            throw new MetadataException(e);
        } 

    }

    /**
     * Creates a JFS object for the specified OMA object.
     * 
     * @param omrObject
     * @return
     * @throws ServiceException 
     * @throws RemoteException 
     */
    MetadataInterface newJFSObject(Root omrObject) throws ServiceException, RemoteException {

        // Needs the metadata server, which is null on unresolved instances.
        MetadataServerInterface server = getMetadataServer();
        return (MetadataInterface) server.factoryProcess(omrObject);
    }

    /**
     * Returns a String that identifies this entity for use in log files and
     * other informational messages output for debugging.
     * 
     * @return a String that contains information identifying the object
     */
    @Override
    public String getIdentityString() {
        // The identity combines the type name and the label.
        String msg = IQMetadataResourceBundle.getMessageString(
                "IdentityStringTwoArgs.fmt.txt", getType(), getLabel()); //$NON-NLS-1$
        return msg;
    }

    /**
     * Gets the underlying omrObject for this object.
     * 
     * @return the JOMA object associated with this object, or null if the
     *         resource is unresolved.
     */
    @Override
    public CMetadata getOMAObject() {
        // Null when the resource was created unresolved.
        return this.underlyingOmrObject;
    }

    // ///////////////////////////////////////////////////////////
    // Session-related methods
    // //////////////////////////////////////////////////////////

    /**
     * Gets the open <code>Session</code> object on which this resource was
     * created.
     * 
     * @return the open session object used when this instance was created
     */
    public SessionContextInterface getSession() {
        return session;
    }

    /**
     * Always throws after logging; it never returns normally.
     */
    protected final void unexpectedConditionFound() throws MetadataException {
        MessageFormatter msg = IQModelImplUtilities
                .getMessageFormatter("OMAResourceImpl.UnexpectedConditionFound.txt"); //$NON-NLS-1
        if (_logger.isEnabled(Level.ERROR)) {
            _logger.error(msg.toString());
        }
        throw new MetadataException(msg);
    }

    /**
     * Replaces a resource; does nothing by default.
     * 
     * @param oldResource
     * @param newResource
     * @param model
     * @throws MetadataException
     */
    public void replaceResource(BusinessModelResource oldResource,
            BusinessModelResource newResource, BusinessModel model)
            throws MetadataException {
    }

    /**
     * Replaces a resource; does nothing by default.
     * 
     * @param oldResource
     * @param newResource
     * @param model
     * @throws MetadataException
     */
    public void replaceResource(BusinessModelResource oldResource,
            BusinessModelResource newResource, BusinessModel model,
            boolean recursive) throws MetadataException {
    }

    /**
     * Override the default implementation to do nothing.
     */
    @Override
    public final void addListener(PropertyChangeListener listener) {
    }

    /**
     * Does nothing. See {@link #addListener(PropertyChangeListener)}.
     */
    @Override
    protected final void addListenersUnsynchronized(IdentityList listeners) {
    }

    /**
     * Reads the external references held in the named subelements directly
     * under the given element.
     * 
     * @param parentElement
     *            this is the element containing the <em>prospective</em>
     *            references.
     * @param readingContext
     *            context passed in by readObject call
     * @param subelementName
     *            element under parentElement that contains the <em>prospective</em>
     *            references
     * @param allowedTypes
     *            Array of class types that are allowed to appear in the list.
     * @return List of referenced AbstractModelItem objects.
     * @throws MetadataException
     */
    protected static List pre92_readExternalReferenceListDirectlyUnderElement(
            Element parentElement, ReadingContext readingContext,
            String subelementName, Class[] allowedTypes)
            throws MetadataException {
        // Returns one entry per named subelement, in document order, including whatever
        // readExternalReferenceElement returns for each.
        List subelements = IQModelImplUtilities.getSubelementsNamed(
                parentElement, subelementName);

        int size = subelements.size();
        ArrayList outList = new ArrayList(size);

        for (int i = 0; i < size; i++) {
            Element subelement = (Element) subelements.get(i);
            AbstractModelItem item = readingContext
                    .readExternalReferenceElement(subelement);
            outList.add(item);
        }

        return outList;
    }

    /**
     * Sets/makes the unresolved properties be equal to the resolved properties
     * of the source physical resource
     * 
     * @param sourceResource
     * @throws MetadataException
     */
    @Override
    public void setUnresolvedProperties(PhysicalResource sourceResource)
            throws MetadataException {
        // instanceof is false for null, so a null source leaves every field unchanged.
        if (sourceResource instanceof PhysicalResource) {
            PhysicalResource physicalResource = sourceResource;
            this.nameWhenUnresolved = physicalResource.getLabel();
            this.descriptionWhenUnresolved = physicalResource.getDescription();
        }
        // Only OMA sources also copy the V2 flag, the session and the repository type. Other
        // sources copy just the name and description.
        if (sourceResource instanceof OMAResourceImpl) {
            OMAResourceImpl omaSourceResource = (OMAResourceImpl) sourceResource;
            this
                    .setV2ResourceResolutionRelationshipsApply(omaSourceResource
                            .getV2ResourceResolutionRelationshipsApply());
            // This replaces the session given at construction with the source's session.
            this.session = omaSourceResource.getSession();
            
            this.repositoryTypeWhenUnresolved = omaSourceResource.repositoryTypeWhenUnresolved;
        }
    }

    /**
     * Gets a search string for runtime lookup.
     * 
     * @return always null here
     */
    @Override
    public String getSearchString() throws MetadataException {
        // Always null; no runtime lookup string is defined at this level.
        return null;

    }

}

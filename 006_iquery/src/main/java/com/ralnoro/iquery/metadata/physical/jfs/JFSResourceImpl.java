package com.ralnoro.iquery.metadata.physical.jfs;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelRepositoryResource;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.business.impl.ReadingContext;
import com.ralnoro.iquery.metadata.business.impl.ResourceRelationshipInterface;
import com.ralnoro.iquery.metadata.business.impl.WritingContext;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.physical.JFSResource;
import com.ralnoro.iquery.metadata.physical.JFSResourceFactory;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Abstract superclass for all JFS resources.  A JFS resource is anything
 * that's accessed via a PathUrl
 */
public abstract class JFSResourceImpl extends AbstractModelRepositoryResource implements JFSResource {

    /**
     * Everything passed here has a PathUrl.
     */
    private MetadataInterface _underlyingMetadataInterface;

    /**
     * Only used when the instance is unresolved.
     */
    private String _nameWhenUnresolved = "";

    /**
     * Only used when the instance is unresolved.
     */
    private String _descriptionWhenUnresolved = "";

    /**
     * The de facto location; set during reading from absolutePathLocation, or
     * computed from relative location and current context at read time, and
     * written out as absolute.  Must be an absolute path; never a full path.
     */
    private String _absolutePathToLastKnownLocation;

    private static final Logger _logger = LogManager.getLogger(JFSResourceImpl.class);

    public JFSResourceImpl(){
        super();
    }
    /**
     * The no-argument constructor leaves the metadata interface null. The resolved branches below
     * dereference it.
     */
    public JFSResourceImpl( MetadataInterface underlyingMetadataInterface) {
        super();
        _underlyingMetadataInterface = underlyingMetadataInterface;
    }

    @Override
    protected abstract String getDefinitionElementName();

    @Override
    public String getLabel() {
        String out = null;
        try {
            if ( isUnresolved() ) {
                out = getLastKnownLabel();
            } else {
                // If this throws RemoteException, the cached name or the leaf of the cached path
                // is used instead.
                out = _underlyingMetadataInterface.getName();
            }
        } catch ( RemoteException e ) {
            out = getLastKnownLabel();
        }

        return out;
    }

    /**
     * The label known without the server: a non-empty cached name, then the leaf of the cached
     * path, then "".
     */
    private String getLastKnownLabel() {
        if ( _nameWhenUnresolved != null && _nameWhenUnresolved.length() != 0 ) {
            return _nameWhenUnresolved;
        } else if ( _absolutePathToLastKnownLocation != null ) {
            // If _nameWhenUnresolved is null, then we do not have a name in the XML at the time of item creation.
            // In that case, the best name we have is the leaf name in the path.
            PathUrl path = new PathUrl("SBIP://PseudoServer" +_absolutePathToLastKnownLocation);
            return path.getName();
        } else {
            return "";
        }
    }

    @Override
    public final String toString() {
        return getLabel();
    }

    @Override
    public String getIdentityString() {
        // The third argument is always "-".
        Object[] msgArgs = { getDefinitionElementName(), getLabel(), "-" };
        String msg = IQMetadataResourceBundle.getMessageString("IdentityStringThreeArgs.fmt.txt", msgArgs);
        return msg;
    }

    @Override
    public String getDescription() {
        String out = null;
        try {
            if ( isUnresolved() ) {
                // This is "" by default, but it can be null after setUnresolvedProperties copies a
                // null description.
                out = _descriptionWhenUnresolved;
            } else {
                out = _underlyingMetadataInterface.getDescription();
            }
        } catch ( RemoteException e ) {
            // can't get a better name than the assignment above
        }
        return out;
    }

    @Override
    public String getLocation()  {
        String out = null;
        try {
            if ( isUnresolved() ) {
                // if it's un-resolved, getting the location depends on the last known location.
                out = _absolutePathToLastKnownLocation;
            } else {
                // If it's resolved, getting the location depends on what the metadataInterface thinks
                // its location is.  It may have been manipulated by copy or move or rename; the
                // 'right' location is in the metadata interface.
                PathUrl url =  _underlyingMetadataInterface.getPathUrl();
                if (url != null) {
                    out = url.getAbsolutePath();  // while this is a full path, it's absolute wrt the root
                } else {
                    // If the path url is null, which seems improbable, the location stays unknown.
                    if ( _logger.isDebugEnabled() ) {
                        _logger.debug("No path url for JFS resources " + getLabel());
                    }
                }
            }
        } catch ( RemoteException e ) {
            // The current location can't be recovered from the server; default to the last known location.
            out = _absolutePathToLastKnownLocation;
        } catch ( ServiceException e ) {
            // The path url can't be obtained; default to the last known location.
            out = _absolutePathToLastKnownLocation;
        }
        return out;
    }

    /**
     * Get the location of the resource as it's being saved out.  This location
     * value is the path from the 'home' node of the tree.  It is not the
     * _absolutePathToLastKnownLocation by default, because if that value hasn't been
     * reset by some operation, then it'll be the _absolutePathToLastKnownLocation
     * value it read internally, but the resource's location on the server may have
     * changed for some reason.
     *
     * @return the location of the resource relative to the 'home' node.
     */
    private String getAbsolutePathToWrite() {
        // The server's current path is preferred so that moves and renames are saved. Any failure
        // falls back to the cached path.
        String outLocation = null;
        try {
            if ( isUnresolved() ) {
                // if it's un-resolved, getting the location depends on the last known location
                outLocation = _absolutePathToLastKnownLocation;
            } else {
                // If it's resolved, getting the location depends on what the metadataInterface thinks
                // its location is.  It may have been manipulated by copy or move or rename; the
                // 'right' location is in the metadata interface.
                PathUrl url =  _underlyingMetadataInterface.getPathUrl();
                if (url != null) {
                    outLocation = url.getAbsolutePath();
                } else {
                    // If the path url is null, which seems improbable, then default to the
                    // last known location as the best guess.
                    outLocation = _absolutePathToLastKnownLocation;
                }
            }
        } catch ( RemoteException e ) {
            // It's possible but not likely, so default to the last knownlocation in this case.
            outLocation = _absolutePathToLastKnownLocation;
        } catch ( ServiceException e ) {
            // If the path url is null, which seems improbable, then default to the last known location.
            outLocation = _absolutePathToLastKnownLocation;
        }
        return outLocation;
    }

    @Override
    public void writeExternalReference(Element thisElement,
                                       WritingContext writingContext)
            throws MetadataException
    {
        // Get the absolute path from the PathUrl;
        // otherwise, use the cached absolutePathToLastKnownLocation.
        IQModelImplUtilities.setAttr(thisElement, "absolutePathLocation",
                this.getAbsolutePathToWrite());

    }


    @Override
    public void consumeExternalReferenceAttributes(AttributesProvider attrsProvider) throws SAXException {
        super.consumeExternalReferenceAttributes(attrsProvider);

        // "absolutePathLocation" takes precedence. The older "location" attribute holds a full
        // path, is converted to an absolute path, and is consumed only when the newer one is
        // absent.
        _absolutePathToLastKnownLocation = attrsProvider.consumeAttr("absolutePathLocation");
        if (_absolutePathToLastKnownLocation == null) {
            String loc = attrsProvider.consumeAttr("location");
            if (loc != null)
                _absolutePathToLastKnownLocation = IQModelImplUtilities.fullPathToAbsolutePath(loc);
        }
    }


    @Override
    protected void readExternalReferenceV1(Element thisElement, ReadingContext readingContext)
            throws MetadataException
    {
        // Format V1 keeps a full path in "location", which is converted so that the field always
        // holds an absolute path.
        _nameWhenUnresolved = IQModelImplUtilities.getAttr(thisElement, "label");
        _descriptionWhenUnresolved = IQModelImplUtilities.getAttr(thisElement, "desc");
        _absolutePathToLastKnownLocation = IQModelImplUtilities.fullPathToAbsolutePath(IQModelImplUtilities.getAttr(thisElement,
                "location"));
    }

    /**
     * Used by parent to resolve against cared-about repositories.
     */
    public JFSResourceImpl resolveWithRepository(SessionContextInterface session, ServerInterface server )
            throws MetadataException {
        // Returns null when this resource is already resolved, when nothing is found at the cached
        // path, or when the factory returns null. This instance is never changed.
        JFSResourceImpl outResource = null;
        if ( this.isUnresolved() ) {
            MetadataInterface smartObject = IQModelImplUtilities.absolutePathToMetadataInterface(session, _absolutePathToLastKnownLocation,server, false);
            if (smartObject != null) {
                outResource = (JFSResourceImpl) JFSResourceFactory.newJFSResource(smartObject);
                if (outResource != null) {
                    // The resolved resource keeps the original absolute path expressed in the xml.
                    outResource._absolutePathToLastKnownLocation = _absolutePathToLastKnownLocation;
                }
            }
        }

        return outResource;
    }

    @Override
    public MetadataInterface getMetadataInterface() {
        return _underlyingMetadataInterface;
    }

    @Override
    public boolean isPhysicallyEquivalent(PhysicalResource res)
            throws MetadataException {
        boolean returnValue = false;
        // Resources are equivalent when they are the same object, or when they are JFS resources
        // of the same type whose locations match.
        if (this == res)
            returnValue = true;
        else if (res instanceof ResourceRelationshipInterface) {
            ExternalResourceType resType = ((ResourceRelationshipInterface)res)
            .getResourceType();
            if (resType == getResourceType()
                    && res instanceof JFSResourceImpl
                    && IQModelImplUtilities.same(((JFSResourceImpl) res).getLocation(), getLocation()))
                returnValue = true;
        }
        return returnValue;
    }
    /**
     * This sets fields when this instance is unresolved.
     */
    @Override
    public void setUnresolvedProperties(PhysicalResource sourceResource)
            throws MetadataException
    {
        // A source that is not a JFS resource leaves every field unchanged. The getters are used,
        // so a resolved source supplies its server-side values.
        if (sourceResource != null && sourceResource instanceof JFSResourceImpl) {
            JFSResourceImpl jfsSourceResource = (JFSResourceImpl) sourceResource;
            _nameWhenUnresolved = jfsSourceResource.getLabel() ;
            _descriptionWhenUnresolved = jfsSourceResource.getDescription() ;
            _absolutePathToLastKnownLocation = jfsSourceResource.getLocation() ;
        }
    }

    public void ensureHasPath()
            throws MetadataException {
        // An existing cached path is kept even if the server location has changed. Otherwise the
        // resource must be resolved, and a missing URL raises MetadataException.
        if (_absolutePathToLastKnownLocation == null) {
            try {
                PathUrl url =  _underlyingMetadataInterface.getPathUrl();
                if (url == null) {
                    MessageFormatter mf = IQMetadataResourceBundle.getMessageFormatter("JFSResourceImpl.ObjectIsNotLocatedInMetadataServerFolder.fmt.txt", _underlyingMetadataInterface.getName());
                    throw new MetadataException(mf);
                }
                _absolutePathToLastKnownLocation = url.getAbsolutePath();
            } catch (RemoteException e) {
                throw new MetadataException(e);
            } catch (ServiceException e) {
                throw new MetadataException(e);
            }
        }
    }

    /**
     * Set the absolute path location.
     *
     * @param absolutePath
     *            target location
     */
    public void setAbsolutePathLocation(String absolutePath) {
        // The value must be an absolute path, not a full path. It is what getLocation() and the
        // written XML use while the resource is unresolved.
        this._absolutePathToLastKnownLocation = absolutePath;
    }


    @Override
    public String getSearchString() throws MetadataException {
        // JFS resources have no search string, so this always returns null.
        return null;
    }


}

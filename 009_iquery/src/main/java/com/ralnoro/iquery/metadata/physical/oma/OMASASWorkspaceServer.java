/*
 * Gives access to the SAS libraries that a workspace server's logical server serves, and reads
 * them from one of two places depending on whether the server is resolved. While unresolved,
 * libraries are kept in unresolvedLibraries. They come either in bulk from a map's related-object
 * lists in consumeExternalReferenceRelatedItems or one at a time through
 * addUnresolvedChildResource, and each library is linked back to this server.
 * addRelationshipsToUnresolvedResources writes the same list out under the "SASLibraries" key.
 * Once resolved, getSasLibraries searches the server context's data packages using the SASLibrary
 * class, which is loaded by name on first use and cached in a static field.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.SASWorkspaceServer;
import com.ralnoro.metadata.remote.LogicalServer;
import com.ralnoro.metadata.remote.ServerContext;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import org.xml.sax.SAXException;

public class OMASASWorkspaceServer extends OMASoftwareServer implements SASWorkspaceServer {

    private static final long serialVersionUID = 1L;

    /**
     * Definition element name reported by getDefinitionElementName in place of the parent's.
     */
    public static final String ELEMENT_WRITE = "ReposWorkspaceServer";

    public OMASASWorkspaceServer() {}

    public OMASASWorkspaceServer(LogicalServer ls, SessionContextInterface sci,
            MetadataServerInterface metadataServer) throws MetadataException {
        // The parent's three-argument constructor finds the server context from the logical
        // server's used-by components, so no pooled server is recorded on this path.
        super(ls,sci,metadataServer);
    }

    /**
     * Workspace server of a server context, made of its foreground and pooled logical servers
     * (either may be null, not both).
     */
    public OMASASWorkspaceServer(ServerContext aServerContext, LogicalServer unpooledLogicalSrv, LogicalServer pooledLogicalSrv,
            SessionContextInterface sci, MetadataServerInterface metadataServer) throws MetadataException {
        // The parent wraps the unpooled server when it is given and the pooled one otherwise, and
        // keeps the pooled one for getPooledLogicalServerInterface.
        super(aServerContext, unpooledLogicalSrv, pooledLogicalSrv, sci, metadataServer);
    }

    protected String getDefinitionElementName() {return ELEMENT_WRITE;}

    /** The libraries read under this server from a map's external resources, while unresolved. */
    private List unresolvedLibraries = new ArrayList();

    /** Reads the libraries a map noted under this server ("SASLibraries"); each is accessed through it. */
    public void consumeExternalReferenceRelatedItems(RelatedObjectListsHolder rilsHolder) throws SAXException {
        // The parent runs first so the stored processes under the same holder are read as well.
        super.consumeExternalReferenceRelatedItems(rilsHolder);
        // Replaces the list rather than appending to it, so libraries added earlier through
        // addUnresolvedChildResource are dropped.
        unresolvedLibraries = rilsHolder.consumeObjects("SASLibraries", OMASASLibrary.class);
        for (Object library : unresolvedLibraries)
            ((OMASASLibrary) library).setAccessingServerWhenUnresolved(this);
    }

    public void addUnresolvedChildResource(PhysicalResource childResource) throws MetadataException {
        if (childResource instanceof OMASASLibrary) {
            // A library already in the list, compared with equals, is neither added nor linked
            // again.
            if (!unresolvedLibraries.contains(childResource)) {
                unresolvedLibraries.add(childResource);
                ((OMASASLibrary) childResource).setAccessingServerWhenUnresolved(this);
            }
        } else {
            // Anything other than a SAS library goes to the parent, which keeps only stored
            // processes.
            super.addUnresolvedChildResource(childResource);
        }
    }

    protected void addRelationshipsToUnresolvedResources(IdentityHashMap mapping) {
        super.addRelationshipsToUnresolvedResources(mapping);
        // The key must match the one read in consumeExternalReferenceRelatedItems so that the list
        // written here reads back the same.
        noteRelationshipsWithOtherUnresolvedResources(mapping, "SASLibraries", unresolvedLibraries);
    }

    /**
     * Filled on the first resolved call of getSasLibraries and shared by all instances.
     */
    static Class sasLibraryClass;
    public List getSasLibraries() throws MetadataException {
        if (debug) debug(">> getSasLibraries");
        if (isUnresolved()) {
            // A copy is returned so callers cannot change the unresolved list.
            return new ArrayList(unresolvedLibraries);
        }
        if (sasLibraryClass == null) {
            sasLibraryClass = loadClass("com.ralnoro.iquery.metadata.physical.SASLibrary");
        }
        // Returns an empty list when there is no server context or the search finds nothing.
        List ret = getDataPackageObjects(sasLibraryClass);
        if (debug) debug("<< getSasLibraries returning: "+ret);
        return ret;
    }

    static Class loadClass(String className) {
        try {
            // Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError with
            // the same message, so callers need no throws clause.
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}

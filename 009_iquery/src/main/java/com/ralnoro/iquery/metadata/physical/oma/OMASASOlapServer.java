/*
 * Gives access to the OLAP schemas that an OLAP server's logical server serves, and reads them
 * from one of two places depending on whether the server is resolved. While unresolved, schemas
 * are kept in unresolvedSchemas. They come either in bulk from a map's related-object lists in
 * consumeExternalReferenceRelatedItems or one at a time through addUnresolvedChildResource, and
 * each schema is linked back to this server. addRelationshipsToUnresolvedResources writes the same
 * list out under the "Schemas" key. Once resolved, getOlapSchemas searches the server context's
 * data packages using the OlapSchema class, which is loaded by name on first use and cached in a
 * static field.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.SASOlapServer;
import com.ralnoro.metadata.remote.LogicalServer;
import com.ralnoro.metadata.remote.ServerContext;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import org.xml.sax.SAXException;

public class OMASASOlapServer extends OMASoftwareServer implements SASOlapServer {

    private static final long serialVersionUID = 1L;

    /**
     * Definition element name reported by getDefinitionElementName in place of the parent's.
     */
    public static final String ELEMENT_WRITE = "ReposSASOlapServer";

    public OMASASOlapServer() {}

    public OMASASOlapServer(LogicalServer ls, SessionContextInterface sci,
            MetadataServerInterface metadataServer) throws MetadataException {
        // The parent's three-argument constructor finds the server context by scanning the logical
        // server's used-by components, so the context can end up null.
        super(ls,sci,metadataServer);
    }

    /**
     * OLAP server of a server context.
     */
    public OMASASOlapServer(ServerContext aServerContext, LogicalServer aLogicalSrv,
            SessionContextInterface sci, MetadataServerInterface metadataServer) throws MetadataException {
        // The context is passed in directly, so no lookup of it is made.
        super(aLogicalSrv, aServerContext, sci, metadataServer);
    }

    protected String getDefinitionElementName() {return ELEMENT_WRITE;}

    /** The schemas read under this server from a map's external resources, while unresolved. */
    private List unresolvedSchemas = new ArrayList();

    /** Reads the schemas a map noted under this server ("Schemas"); each is accessed through it. */
    public void consumeExternalReferenceRelatedItems(RelatedObjectListsHolder rilsHolder) throws SAXException {
        // The parent runs first so the stored processes under the same holder are read as well.
        super.consumeExternalReferenceRelatedItems(rilsHolder);
        // Replaces the list rather than appending to it, so schemas added earlier through
        // addUnresolvedChildResource are dropped.
        unresolvedSchemas = rilsHolder.consumeObjects("Schemas", OMAOlapSchema.class);
        for (Object schema : unresolvedSchemas)
            ((OMAOlapSchema) schema).setAccessingServerWhenUnresolved(this);
    }

    public void addUnresolvedChildResource(PhysicalResource childResource) throws MetadataException {
        if (childResource instanceof OMAOlapSchema) {
            // A schema already in the list, compared with equals, is neither added nor linked
            // again.
            if (!unresolvedSchemas.contains(childResource)) {
                unresolvedSchemas.add(childResource);
                ((OMAOlapSchema) childResource).setAccessingServerWhenUnresolved(this);
            }
        } else {
            // Anything other than an OLAP schema goes to the parent, which keeps only stored
            // processes.
            super.addUnresolvedChildResource(childResource);
        }
    }

    protected void addRelationshipsToUnresolvedResources(IdentityHashMap mapping) {
        super.addRelationshipsToUnresolvedResources(mapping);
        // The key must match the one read in consumeExternalReferenceRelatedItems so that the list
        // written here reads back the same.
        noteRelationshipsWithOtherUnresolvedResources(mapping, "Schemas", unresolvedSchemas);
    }

    /**
     * Filled on the first resolved call of getOlapSchemas and shared by all instances.
     */
    static Class olapSchemaClass;
    public List getOlapSchemas() throws MetadataException {
        if (debug) debug(">> getOlapSchemas");
        if (isUnresolved()) {
            // A copy is returned so callers cannot change the unresolved list.
            return new ArrayList(unresolvedSchemas);
        }
        if (olapSchemaClass == null) {
            olapSchemaClass = loadClass("com.ralnoro.iquery.metadata.physical.OlapSchema");
        }
        // Returns an empty list when there is no server context or the search finds nothing.
        List ret = getDataPackageObjects(olapSchemaClass);
        if (debug) debug("<< getOlapSchemas returning: "+ret);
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

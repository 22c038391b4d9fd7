package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.SASWorkspaceServer;
import com.ralnoro.metadata.remote.LogicalServer;
import com.ralnoro.metadata.remote.ServerContext;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.List;

/**
 * Workspace server metadata. Its libraries are the data packages of the server context, filtered
 * by repository.
 */
public class OMASASWorkspaceServer extends OMASoftwareServer implements SASWorkspaceServer {

    private static final long serialVersionUID = 1L;

    public static final String ELEMENT_WRITE = "ReposWorkspaceServer";

    public OMASASWorkspaceServer() {}

    public OMASASWorkspaceServer(LogicalServer ls, SessionContextInterface sci,
            MetadataServerInterface metadataServer) throws MetadataException {
        super(ls,sci,metadataServer);
    }

    /**
     * Workspace server of a server context, made of its foreground and pooled logical servers
     * (either may be null, not both).
     */
    public OMASASWorkspaceServer(ServerContext aServerContext, LogicalServer unpooledLogicalSrv, LogicalServer pooledLogicalSrv,
            SessionContextInterface sci, MetadataServerInterface metadataServer) throws MetadataException {
        super(aServerContext, unpooledLogicalSrv, pooledLogicalSrv, sci, metadataServer);
    }

    protected String getDefinitionElementName() {return ELEMENT_WRITE;}

    static Class sasLibraryClass;
    /**
     * The result type is loaded by name once and cached statically. With a null server context the
     * list comes back empty.
     */
    public List getSasLibraries() throws MetadataException {
        if (debug) debug(">> getSasLibraries");
        if (sasLibraryClass == null) {
            sasLibraryClass = loadClass("com.ralnoro.iquery.metadata.physical.SASLibrary");
        }
        List ret = getDataPackageObjects(sasLibraryClass);
        if (debug) debug("<< getSasLibraries returning: "+ret);
        return ret;
    }

    /**
     * Checked ClassNotFoundException becomes NoClassDefFoundError, keeping only the message.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}

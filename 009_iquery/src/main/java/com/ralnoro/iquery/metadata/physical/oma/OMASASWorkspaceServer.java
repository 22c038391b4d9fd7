package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.SASWorkspaceServer;
import com.ralnoro.metadata.remote.LogicalServer;
import com.ralnoro.metadata.remote.ServerContext;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.List;

/**
 * Workspace server metadata. Its libraries are the data packages of the server context, filtered
 * by repository.
 */
public class OMASASWorkspaceServer extends OMASoftwareServer implements SASWorkspaceServer {

    public static final String ELEMENT_WRITE = "ReposWorkspaceServer";

    public OMASASWorkspaceServer() {}

    public OMASASWorkspaceServer(LogicalServer aLogicalSrv, ServerContext aServerContext, SessionContextInterface sci) throws MetadataException {
        super(aLogicalSrv, aServerContext, sci);
    }

    public OMASASWorkspaceServer(LogicalServer ls, SessionContextInterface sci) throws MetadataException {
        super(ls,sci);
    }

    protected String getWriteElementName() {return ELEMENT_WRITE;}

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

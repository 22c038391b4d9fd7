/*
 * Base for schemas backed by a deployed data package, finding the logical servers that can reach
 * the schema. Both lookups follow the same path. The package's deployed components are narrowed to
 * server contexts, the components using each context are merged into one list, and that list is
 * narrowed to logical servers. getSoftwareServers then wraps the result as repository objects of
 * the subclass's getServerType type and routes failures through error.
 * getLogicalServersCapableOfAccessingThisSchema returns the raw logical servers, passes true to
 * both remote calls and lets failures through. The ServerContext and LogicalServer classes are
 * loaded by name on first use and cached in static fields.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.Schema;
import com.ralnoro.metadata.remote.DeployedDataPackage;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.ServerContext;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An implementation of the Schema interface backed by an OMR DeployedDataPackage.
 */
public abstract class OMASchema extends OMAResourceImpl implements Schema {

    private static final long serialVersionUID = 1L;

    /**
     * Set only by the three-argument constructor; both server lookups read it.
     */
    private DeployedDataPackage omrDeployedDataPackage;

    public OMASchema() {}

    public OMASchema(DeployedDataPackage ddp, SessionContextInterface sci, MetadataServerInterface metadataServer) throws MetadataException {
        super(ddp,sci,metadataServer);
        this.omrDeployedDataPackage = ddp;
    }

    /**
     * The type that getSoftwareServers passes to getReposObjects when wrapping the logical servers
     * it found.
     */
    protected abstract Class getServerType();

    static Class serverContextClass;
    static Class logicalServerClass;
    public List getSoftwareServers() throws MetadataException {
        if (debug) debug(">> getSoftwareServers");
        try {
            // The remote collection is copied into a local list before it is filtered and
            // iterated.
            List components = new ArrayList(omrDeployedDataPackage.getDeployedComponents());
            components = Utils.filterList(components,
                                          serverContextClass==null ? (serverContextClass=loadClass("com.ralnoro.metadata.remote.ServerContext")) : serverContextClass);
            List servers = new ArrayList();
            Iterator iter = components.iterator();
            while (iter.hasNext()) {
                ServerContext context = (ServerContext)iter.next();
                List usingServers = new ArrayList(context.getUsingComponents());
                // Collects the components using every context into one list before it is narrowed
                // to logical servers.
                Utils.addButNoDuplicates(servers,usingServers);
            }
            // filter list and only get the LogicalServers
            servers = Utils.filterList(servers,
                                       logicalServerClass==null ? (logicalServerClass=loadClass("com.ralnoro.metadata.remote.LogicalServer")) : logicalServerClass);
            List ret = getReposObjects(servers,getServerType());
            if (debug) debug("<< getSoftwareServers returning: "+ret);
            return ret;
        }
        catch (MdException e) {
            // Remote failures go to error; the null below is reached only if error returns instead
            // of throwing.
            error(e);
        }
        catch (RemoteException e) {
            error(e);
        }
        return null;
    }

    /**
     * Package-private variant that returns the raw logical servers without wrapping them and
     * passes true to both remote lookups. MdException and RemoteException reach the caller instead
     * of going through error.
     */
    List getLogicalServersCapableOfAccessingThisSchema () throws MdException, RemoteException, MetadataException {
        List components = new ArrayList(omrDeployedDataPackage.getDeployedComponents(true));
        components = Utils.filterList(components,
                                      serverContextClass==null ? (serverContextClass=loadClass("com.ralnoro.metadata.remote.ServerContext")) : serverContextClass);
        List servers = new ArrayList();
        Iterator iter = components.iterator();
        while (iter.hasNext()) {
            ServerContext context = (ServerContext)iter.next();
            List usingServers = new ArrayList(context.getUsingComponents(true));
            Utils.addButNoDuplicates(servers,usingServers);
        }
        // filter list and only get the LogicalServers
        servers = Utils.filterList(servers,
                                   logicalServerClass==null ? (logicalServerClass=loadClass("com.ralnoro.metadata.remote.LogicalServer")) : logicalServerClass);
        return servers;
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError with the
     * same message, so callers need no throws clause.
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

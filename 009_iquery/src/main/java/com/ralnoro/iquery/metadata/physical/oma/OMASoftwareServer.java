/*
 * Common base for wrappers around a logical server and its server context, answering label,
 * machine, version, connection and data-package queries from the repository. The context is either
 * given to the constructor or found by scanning the logical server's used-by components for the
 * first ServerContext. The pooled logical server is set only by the constructor that takes both a
 * foreground and a pooled server. A server counts as pooled either when it is identical to that
 * pooled server or when its class identifier matches, and this decides which interface the two
 * interface getters return. While unresolved, stored processes are kept in a list that
 * consumeExternalReferenceRelatedItems and addRelationshipsToUnresolvedResources read and write
 * under the "StoredProcesses" key, and subclasses extend both for their own child lists.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.RelatedObjectListsHolder;
import com.ralnoro.iquery.metadata.physical.Machine;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.LogicalServer;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.metadata.remote.ServerComponent;
import com.ralnoro.metadata.remote.ServerContext;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.physical.jfs.JFSStoredProcess;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.SAXException;

public abstract class OMASoftwareServer extends OMAResourceImpl implements SoftwareServer {

    private static final long serialVersionUID = 1L;

    /**
     * The wrapped logical server. With the pooled constructor it is the foreground server when one
     * is given and the pooled server otherwise, so it can be the same object as
     * pooledLogicalServer.
     */
    protected LogicalServer logicalServer;
    /**
     * Null when the lookup constructor finds no context. In that case getLabel falls back to the
     * parent, getMachine and getVersion return null, and getDataPackageObjects returns an empty
     * list.
     */
    protected ServerContext serverContext;

    /**
     * The pooled logical server of the context, when the server wrapper was made with one (a
     * workspace server); null otherwise.
     */
    protected LogicalServer pooledLogicalServer;

    protected final static String dataPackageTemplate =
            "<XMLSelect search=\"ServerContext[@Id=''{0}'']\"/>"
            + "<Templates>"
            + "  <ServerContext><DataPackages/></ServerContext>"
            + "</Templates>";

    public OMASoftwareServer() {}

    public OMASoftwareServer(LogicalServer aLogicalSrv, ServerContext aServerContext, SessionContextInterface sci,
            MetadataServerInterface metadataServer) throws MetadataException {
        super(aLogicalSrv,sci,metadataServer); //store in OMAResourceImpl member variables
        this.logicalServer = aLogicalSrv;
        this.serverContext = aServerContext;
    }

    /**
     * Server of a context with both a (foreground) logical server and a pooled one; either may be
     * null, not both. The foreground one is wrapped when there is one.
     */
    public OMASoftwareServer(ServerContext aServerContext, LogicalServer aLogicalSrv, LogicalServer aPooledLogicalSrv,
            SessionContextInterface sci, MetadataServerInterface metadataServer) throws MetadataException {
        // Delegating with this(...) wraps the foreground server when present and the pooled one
        // otherwise. pooledLogicalServer is set only afterwards, so it is still null while the
        // delegated constructor runs.
        this(aLogicalSrv != null ? aLogicalSrv : aPooledLogicalSrv, aServerContext, sci, metadataServer);
        this.pooledLogicalServer = aPooledLogicalSrv;
    }

    public OMASoftwareServer(LogicalServer aLogicalSrv, SessionContextInterface sci,
            MetadataServerInterface metadataServer) throws MetadataException {
        super(aLogicalSrv,sci,metadataServer); //store in OMAResourceImpl member variables
        this.logicalServer = aLogicalSrv;
        // The context lookup makes remote calls during construction; a failure leaves the context
        // null instead of failing the constructor.
        this.serverContext = findServerContext(aLogicalSrv);
    }

    /**
     * Returns the first ServerContext among the logical server's used-by components, with the loop
     * stopping as soon as ctx is set. Returns null when there is none or when either remote
     * exception is caught.
     */
    private ServerContext findServerContext(LogicalServer aLogSrvr) {
        ServerContext ctx = null;
        try {
            List usedByComps = new ArrayList(aLogSrvr.getUsedByComponents());
            Iterator iter = usedByComps.iterator();
            while (iter.hasNext() && ctx==null) {
                Object obj = iter.next();
                if (obj instanceof ServerContext) ctx = (ServerContext)obj;
            }
        }
        catch (MdException e) {
            if (debug) debug("could not find the server context ... leave it null",e);
        }
        catch (RemoteException e) {
            if (debug) debug("could not find the server context ... leave it null",e);
        }
        return ctx;
    }

    /**
     * Prefers the context's name. If that remote call fails the label is null rather than the
     * parent's label, which is used only when there is no context.
     */
    public String getLabel() {
        String lab = null;
        if (serverContext != null) {
            try {
                lab = serverContext.getName();
            } catch (RemoteException e) {
                if (debug) debug("We are going to eat the exception here for now",e);
            }
        } else {
            lab = super.getLabel();
        }
        return lab;
    }

    public List getConnections() throws MetadataException {
        if (debug) debug(">> getConnections");
        // Checked before any remote lookup, as in getMachine and getVersion.
        unresolvedCheck();
        List conns = new ArrayList();
        try {
            // Only using components that are ServerComponents contribute, and their source
            // connections are flattened into one list.
            List usingComps = new ArrayList(logicalServer.getUsingComponents());
            Iterator iter = usingComps.iterator();
            while (iter.hasNext()) {
                Object obj = iter.next();
                if (obj instanceof ServerComponent) {
                    ServerComponent scm = (ServerComponent)obj;
                    List sourceConns = scm.getSourceConnections();
                    // The list is not checked for duplicates, so a connection reached through two
                    // components is added twice.
                    conns.addAll(getReposObjects(sourceConns));
                }
            }
        }
        catch (MdException e) {
            error(e);
        }
        catch (RemoteException e) {
            error(e);
        }
        if (debug) debug("<< getConnections returning: "+conns);
        return conns;
    }

    public LogicalServer getLogicalServer() {
        return logicalServer;
    }

    /** Class identifier of the pooled workspace server's logical servers. */
    private static final String POOLED_WORKSPACE_CLASS_ID = "620963ee-32bf-4128-bf5f-4b0df8ff90eb";

    /** Stored processes found unresolved under this unresolved server. */
    private List unresolvedStoredProcesses = new ArrayList();

    public ServerContext getServerContext() {
        return serverContext;
    }

    /**
     * @return true if the logical server is a pooled workspace server
     */
    private boolean isPooled() throws MetadataException {
        // Pooled when the logical server is the very object given as the pooled server, or when
        // its class identifier equals POOLED_WORKSPACE_CLASS_ID ignoring case. With no logical
        // server it is not pooled, and a remote failure becomes a MetadataException.
        try {
            return logicalServer != null
                    && (logicalServer == pooledLogicalServer
                        || POOLED_WORKSPACE_CLASS_ID.equalsIgnoreCase(logicalServer.getClassIdentifier()));
        } catch (RemoteException e) {
            throw new MetadataException(e, null);
        }
    }

    /**
     * @return the logical server interface if the logical server is not pooled, else null
     */
    public LogicalServerInterface getNonPooledLogicalServerInterface() throws MetadataException {
        // For a workspace server built with only a pooled server this returns null, since that
        // server is the wrapped one.
        return isPooled() ? null : getLogicalServerInterface();
    }

    /**
     * @return the interface of the pooled logical server, if the server has one, else null
     */
    public LogicalServerInterface getPooledLogicalServerInterface() throws MetadataException {
        // When a separate pooled server exists it is wrapped directly; otherwise the wrapped
        // server is returned only if it counts as pooled. For example, foreground F with pooled P
        // gives P, P alone gives P through isPooled, and F alone gives null unless F's class
        // identifier matches.
        if (pooledLogicalServer != null && pooledLogicalServer != logicalServer)
            return getLogicalServerInterface(pooledLogicalServer);
        return isPooled() ? getLogicalServerInterface() : null;
    }

    /**
     * @return the unresolved stored processes that run on this unresolved server
     */
    public List getUnresolvedStoredProcesses() {
        // A copy is returned so callers cannot change the unresolved list.
        return new ArrayList(unresolvedStoredProcesses);
    }

    public void addUnresolvedChildResource(PhysicalResource childResource) throws MetadataException {
        // Only stored processes are kept at this level and other child types are ignored. A stored
        // process already in the list, compared with equals, is neither added nor linked again.
        if (childResource instanceof JFSStoredProcess && !unresolvedStoredProcesses.contains(childResource)) {
            unresolvedStoredProcesses.add(childResource);
            ((JFSStoredProcess) childResource).setUnresolvedAccessingServer(this);
        }
    }

    /**
     * Reads back the unresolved stored processes noted by addRelationshipsToUnresolvedResources;
     * each runs on this server.
     */
    public void consumeExternalReferenceRelatedItems(RelatedObjectListsHolder rilsHolder) throws SAXException {
        super.consumeExternalReferenceRelatedItems(rilsHolder);
        // Replaces the list, so stored processes added earlier through addUnresolvedChildResource
        // are discarded.
        unresolvedStoredProcesses = rilsHolder.consumeObjects("StoredProcesses", JFSStoredProcess.class);
        Iterator iter = unresolvedStoredProcesses.iterator();
        while (iter.hasNext()) {
            ((JFSStoredProcess) iter.next()).setUnresolvedAccessingServer(this);
        }
    }

    protected void addRelationshipsToUnresolvedResources(IdentityHashMap mapping) {
        // Writes under the same key that consumeExternalReferenceRelatedItems reads; subclasses
        // call this before writing their own key.
        noteRelationshipsWithOtherUnresolvedResources(mapping, "StoredProcesses", unresolvedStoredProcesses);
    }

    public LogicalServerInterface getLogicalServerInterface() throws MetadataException {
        return getLogicalServerInterface(logicalServer);
    }

    /**
     * The parameter shadows the field so the same code serves both the wrapped and the pooled
     * server. A null server gives null, and ServiceException or RemoteException becomes a
     * MetadataException.
     */
    private LogicalServerInterface getLogicalServerInterface(LogicalServer logicalServer) throws MetadataException {
        LogicalServerInterface lsi = null;
        try {
            if (logicalServer != null) {
                lsi = (LogicalServerInterface)newJFSObject(logicalServer);
            }
        } catch (ServiceException e) {
            throw new MetadataException(e,null);
        } catch (RemoteException e) {
            throw new MetadataException(e,null);
        }

        return lsi;
    }

    public Machine getMachine() throws MetadataException {
        unresolvedCheck();
        Machine mach = null;
        try {
            if (serverContext != null) {
                com.ralnoro.metadata.remote.Machine machine = serverContext.getAssociatedMachine();
                if (machine != null) {
                    // Null when there is no context or the context has no associated machine.
                    mach = (Machine)getReposObject(machine);
                }
            }
        }
        catch (MdException e) {
            error(e);
        }
        catch (RemoteException e) {
            error(e);
        }
        return mach;
    }

    public String getVersion() throws MetadataException {
        unresolvedCheck();
        String ret = null;
        try {
            if (serverContext != null) {
                // The version comes from the context, so it is null without one.
                ret = serverContext.getSoftwareVersion();
            }
        }
        catch (RemoteException e) {
            error(e);
        }
        return ret;
    }

    /**
     * Returns the DataPackages of the ServerContext that belong to the default
     * repository or one of its parents, as repository objects of the given type.
     */
    protected List getDataPackageObjects(Class typeToGet) throws MetadataException {
        // Returned empty when there is no context or repository, the search finds nothing, or the
        // first result is not a ServerContext.
        List ret = new ArrayList();
        try {
            if (serverContext != null) {
                RepositoryInterface repo = getRepository();
                if (repo != null) {
                    // Fixed flag value passed to the search unchanged.
                    int flags = 16772;
                    Filter filter = new Filter();
                    filter.setOMRFlags(flags);
                    // Filling the template with this context's FQID makes the search match only
                    // this context.
                    filter.setOMRTemplate(MessageFormat.format(dataPackageTemplate, new Object[] {serverContext.getFQID()}));
                    filter.setType("ServerContext");
                    // Limits the search to the wrapped object's repository, written in the same
                    // prefixed form that the pruning below compares against.
                    filter.setOMRRepository("A0000001."+getOMAObject().getRepositoryID());
                    List repositoryObjs = repo.search(filter);
                    if (repositoryObjs.size() > 0) {
                        List unwrapped = unwrapSmartObjects(repositoryObjs);
                        // Only the first unwrapped result is examined.
                        Object obj = unwrapped.get(0);
                        if (obj instanceof ServerContext) {
                            ServerContext sc = (ServerContext)obj;
                            ArrayList dataPackageList = new ArrayList(sc.getDataPackages());
                            // Prune the packages to just the ones in our repository or its parents
                            CMetadata packageObjs;
                            // Walks backwards so that remove(i) does not shift entries not yet
                            // visited. A package stays if its prefixed ID equals the default
                            // repository ID ignoring case or isParent accepts it. For example,
                            // with default D and packages in D and in an unrelated E, only the D
                            // package remains.
                            for (int i = dataPackageList.size()-1; i >= 0; i--) {
                                packageObjs = (CMetadata)dataPackageList.get(i);
                                String id = "A0000001."+packageObjs.getRepositoryID();
                                if ((!((OMIRepositoryInterface)repo).getDefaultRepositoryId().equalsIgnoreCase(id)) && (!((OMIRepositoryInterface)repo).isParent(id))) {
                                    dataPackageList.remove(i);
                                }
                            }

                            return getReposObjects(dataPackageList,typeToGet);
                        }
                    }
                }
            }
        }
        catch (ServiceException e) {
            // Failures go to error; if it returns, the empty list below is returned.
            error(e);
        }
        catch (RemoteException e) {
            error(e);
        }
        catch (MdException e) {
            error(e);
        }
        return ret;
    }

    /**
     * Extracts the repository entities that are Root objects out of the
     * given smart objects.
     */
    protected List unwrapSmartObjects(List jfsObjs) throws MetadataException {
        // Entries that are not MetadataInterface and entities that are not Root are dropped, so
        // the result can be shorter than the input. A remote failure on any entry stops the scan
        // with a MetadataException.
        List comRoots = new ArrayList();
        Iterator iter = jfsObjs.iterator();
        while (iter.hasNext()) {
            Object obj = iter.next();
            if (obj instanceof MetadataInterface) {
                MetadataInterface smartObj = (MetadataInterface)obj;
                try {
                    Object rep = smartObj.getRepositoryEntity();
                    if (rep instanceof Root) {
                        comRoots.add(rep);
                    }
                } catch (RemoteException e) {
                    throw new MetadataException(e,null);
                }
            }
        }
        return comRoots;
    }
}

/*
 * Wraps a remote SAS library as a relational schema. It answers libref, engine, preassignment,
 * LIBNAME statement, explicit pass-through connect statement and table queries by calling the
 * remote library or MdModelUtil. Each query runs unresolvedCheck first and sends remote failures
 * to error, leaving its default value (null, true or partly built text) when error returns.
 * getServerType reports the workspace server wrapper class, which is loaded by name on first use
 * and cached in a static field.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.SASLibrary;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdModelUtil;
import com.ralnoro.metadata.remote.RelationalSchema;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OMASASLibrary extends OMARelationalSchema implements SASLibrary {

    /**
     * Set only by the two-argument constructor; every query below reads it.
     */
    private com.ralnoro.metadata.remote.SASLibrary omrLib;
    public static final String ELEMENT_WRITE = "ReposSASLibrary";

    public OMASASLibrary() {}

    public OMASASLibrary(com.ralnoro.metadata.remote.SASLibrary lib, SessionContextInterface sci) throws MetadataException {
        super(lib,sci);
        this.omrLib = lib;
    }
    
    /**
     * Write element name reported to the parent in place of its own.
     */
    protected String getWriteElementName() {return ELEMENT_WRITE;}

    static Class workspaceServerClass;
    /**
     * The class is loaded lazily by name and shared by all instances after the first call.
     */
    protected Class getServerType() {
        if (workspaceServerClass == null) {
            workspaceServerClass = loadClass("com.ralnoro.iquery.metadata.physical.oma.OMASASWorkspaceServer");
        }
        return workspaceServerClass;
    }

    public String getLibref() throws MetadataException {
        unresolvedCheck();
        String ret = null;
        try {
            ret = omrLib.getLibref();
        }
        catch (RemoteException e) {
            error(e);
        }
        return ret;
    }

    public String getEngine() throws MetadataException {
        unresolvedCheck();
        String ret = null;
        try {
            ret = omrLib.getEngine();
        }
        catch (RemoteException e) {
            error(e);
        }
        return ret;
    }

    public boolean isPreassigned() throws MetadataException {
        unresolvedCheck();
        // Defaults to true, so only a remote value of exactly 0 gives false and any other value
        // means preassigned. A remote failure that error lets pass also leaves true.
        boolean ret = true;
        try {
            if (omrLib.getIsPreassigned() == 0) ret = false;
        }
        catch (RemoteException e) {
            error(e);
        }
        return ret;
    }

    public String getLibnameStatement() throws MetadataException {
        if (debug) debug(">> getLibnameStatement");
        unresolvedCheck();
        String ret = null;
        try {
            // The whole statement text comes from MdModelUtil.accessPath and is returned
            // unchanged.
            ret = MdModelUtil.accessPath(omrLib,true);
            if (debug) debug("<< getLibnameStatement returning: "+ret);
        }
        catch (MdException e) {
            error(e);
        }
        catch (RemoteException e) {
            error(e);
        }
        return ret;
    }

    public String getConnectStatementForExplicitPassThru(String connectionAlias) throws MetadataException {
        if (debug) debug(">> getConnectStatementForExplicitPassThru");
        unresolvedCheck();
        StringBuffer buf = new StringBuffer();
        try {
            String connectionOptions = "";
            String engine = "";
            String login = "";
            // Options and login come from MdModelUtil, and the engine is taken from the remote
            // library.
            connectionOptions = MdModelUtil.getConnectionOptions(omrLib);
            engine = omrLib.getEngine();
            // no login string is added for SASSPDS
            if (! "SASSPDS".equalsIgnoreCase(getEngine())) {
                com.ralnoro.metadata.remote.Login loginObject = MdModelUtil.getBestLogin(omrLib);
                login = MdModelUtil.getBestLoginString(loginObject,true);
            }
            // create a connect statement
            buf.append("  connect to " + engine);
            if (connectionAlias!=null && connectionAlias.trim().length()>0) buf.append(" as "+connectionAlias+"  ");
            buf.append("( "+connectionOptions+" ");
            buf.append(login);
            buf.append(" ); ");
        }
        catch (MdException e) {
            error(e);
        }
        catch (RemoteException e) {
            error(e);
        }
        if (debug) debug("<< getConnectStatementForExplicitPassThru returning: "+buf);
        // If a failure occurs after some appends and error returns, the partly built text is
        // returned.
        return buf.toString();
    }

    /**
     * Returns the tables reachable through this library. For a non-DBMS libname
     * the tables come from the library itself; for a DBMS libname they come from
     * the first RelationalSchema among the packages using the library.
     */
    public java.util.List getAccessibleTables() throws MetadataException {
        if (debug) debug(">> getAccessibleTables");
        unresolvedCheck();
        List ret = null;
        try {
            List tables = new ArrayList();
            // A value of 0 means the library is not a DBMS libname; any other value takes the DBMS
            // branch.
            if (omrLib.getIsDBMSLibname() == 0) {
                if (debug) debug("  Getting tables from the OMR SASLibrary object ...");
                tables.addAll(omrLib.getTables(true));
            } else {
                if (debug) debug("  Tables are not hung off the library since this is a DBMS libname.");
                if (debug) debug("  Libname engine name:"+omrLib.getEngine());
                // DBMS libname: use the first RelationalSchema that uses this library
                RelationalSchema schema = null;
                List usingColls = new ArrayList(omrLib.getUsingPackages());
                Iterator iter = usingColls.iterator();
                // Stops at the first RelationalSchema among the using packages. If there is none,
                // tables stays empty and an empty list is converted.
                while (iter.hasNext() && schema==null) {
                    Object obj = iter.next();
                    if (obj instanceof RelationalSchema) {
                        schema = (RelationalSchema)obj;
                        if (debug) debug("  Found an OMR "+schema.getCMetadataType()+" object to use to get the tables.");
                    }
                }
                if (schema != null) {
                    if (debug) debug("  Getting tables from OMR RelationalSchema object.");
                    tables.addAll(schema.getTables(true));
                }
            }
            // convert the found tables to the OMI equivalent
            ret = getReposObjects(tables);
            if (debug) debug("<< getAccessibleTables returning: "+ret);
        }
        catch (MdException e) {
            error(e);
        }
        catch (RemoteException e) {
            error(e);
        }
        // Null if a failure reached error and error returned.
        return ret;
    }

    public List getTables() throws MetadataException {
        // Same result as getAccessibleTables, including its unresolved check.
        return getAccessibleTables();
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

/*
 * Base for wrappers around a remote CMetadata object, held together with the session it was
 * obtained in. It reads name, description and type from the remote object and turns remote objects
 * into wrappers through OMAResourceFactory, always passing this session. It also provides logging
 * helpers whose error variants log and then throw MetadataException. The logging flags are read
 * once in the main constructor, while the no-arg constructor leaves the object, the session and
 * both flags unset.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.impl.IQObjectConvenience;
import com.ralnoro.iquery.metadata.physical.OMAResourceFactory;
import com.ralnoro.iquery.metadata.physical.OMAWrapper;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.List;

public abstract class OMAWrapperImpl extends IQObjectConvenience implements OMAWrapper {

    protected CMetadata underlyingOmrObject;
    
    protected SessionContextInterface session;

    /**
     * Read once from the package logger context, so later changes to the log level are not seen by
     * this instance.
     */
    protected boolean debug;
    
    protected boolean info;
    
    private static final String LOGGER_CONTEXT = "com.ralnoro.iquery.metadata.physical.oma";
    
    public OMAWrapperImpl() {}
    
    public OMAWrapperImpl(CMetadata underlying, SessionContextInterface session) {
        this.underlyingOmrObject = underlying;
        this.session = session;
        this.debug = Logger.isDebugEnabled(LOGGER_CONTEXT);
        this.info = Logger.isInfoEnabled(LOGGER_CONTEXT);
    }

    /**
     * A RemoteException is swallowed and null is returned. getDescription behaves the same way;
     * getType logs a warning and returns null.
     */
    public String getLabel() {
        String name = null;
        try {
            name = underlyingOmrObject.getName();
        }
        catch (RemoteException e) {}
        return name;
    }

    
    public String getDescription() {
        String desc = null;
        try {
            desc = underlyingOmrObject.getDesc();
        }
        catch (RemoteException e) {}
        return desc;
    }

    
    /**
     * Unlike getLabel and getDescription, a failure here is logged as a warning before null is
     * returned.
     */
    public String getType() {
        String type = null;
        try {
            type = underlyingOmrObject.getCMetadataType();
        }
        catch (RemoteException e) {
            Logger.warn("Unable to read the metadata type of the object", this, e);
        }
        return type;
    }
    
    public SessionContextInterface getSession() {
        return session;
    }
    
    public CMetadata getOMAObject() {
        return underlyingOmrObject;
    }
    
    /**
     * Each lookup hands this wrapper's session to OMAResourceFactory, so a wrapper made by the
     * no-arg constructor passes a null session.
     */
    protected OMAWrapper getReposObject(CMetadata omaObj) throws MetadataException {
        return OMAResourceFactory.getReposObject(omaObj, session);
    }
    
    protected List getReposObjects(List list, Class required) throws MetadataException {
        return OMAResourceFactory.getReposObjects(list, required, session);        
    }

    protected List getReposObjects(List list) throws MetadataException {
        return OMAResourceFactory.getReposObjects(list, session);        
    }

    protected void debug(String message, Throwable t) {
        Logger.debug(message, this, t);
    }

    protected void debug(String message) {
        Logger.debug(message, this);
    }

    protected void info(String message, Throwable t) {
        Logger.info(message, this, t);
    }

    protected void info(String message) {
        Logger.info(message, this);
    }

    protected void warn(String message) {
        Logger.warn(message, this);
    }

    /**
     * Logs with an empty message and then always throws a MetadataException that wraps t, so in
     * this class a call to error never returns normally.
     */
    protected void error(Throwable t) throws MetadataException {
        Logger.error("", this, t);
        throw new MetadataException(t, null);
    }

    protected void error(String message, Throwable t) throws MetadataException {
        // A null message is logged as "" but passed to the exception unchanged.
        Logger.error(message == null ? "" : message, this, t);
        throw new MetadataException(t, message);        
    }
    
}

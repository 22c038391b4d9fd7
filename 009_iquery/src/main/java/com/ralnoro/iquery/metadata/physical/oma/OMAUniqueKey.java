/*
 * Wraps a remote unique key so callers get the key's table and the foreign keys that refer to it
 * as repository wrappers. Each getter turns the remote result into wrappers through getReposObject
 * or getReposObjects and passes every caught failure to error. So null is returned only if error
 * returns normally.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.physical.UniqueKey;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.List;

public class OMAUniqueKey extends OMAKey implements UniqueKey {


    /**
     * The same remote object is given to the superclass and kept here with its unique-key type, so
     * the getters can call getTable and getForeignKeys on it.
     */
    private com.ralnoro.metadata.remote.UniqueKey omrUniqueKey;


    public OMAUniqueKey(com.ralnoro.metadata.remote.UniqueKey omrUniqueKey, SessionContextInterface session,
            MetadataServerInterface metadataServer) {
        super(omrUniqueKey, session, metadataServer);
        this.omrUniqueKey = omrUniqueKey;
    }
    
    public Table getTable() throws MetadataException {
        if (_logger.isDebugEnabled()) {
            debug(">> getTable");
        }
        Table table = null;
        try {
            // The wrapper is cast to Table, so a wrapper of any other type raises
            // ClassCastException, which none of these catches handle.
            table = (Table) getReposObject(omrUniqueKey.getTable());
        }
        catch (MetadataException e) {
            error(e);
        }
        catch (RemoteException e) {
            error(e);
        }
        catch (MdException e) {
            error(e);
        }
        if (_logger.isDebugEnabled()) {
            debug("<< getTable returning: " + Utils.toString(table));
        }
        return table;
    }


    public List getForeignKeys() throws MetadataException {
        List keys = null;
        try {
            keys = getReposObjects(omrUniqueKey.getForeignKeys());
        }
        catch (MetadataException e) {
            error(e);
        }
        catch (RemoteException e) {
            error(e);
        }
        catch (MdException e) {
            error(e);
        }

        return keys;
    }
}

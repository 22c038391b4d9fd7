/*
 * Wraps a remote foreign key. Its table, key-column pairs and partner unique key are turned into
 * repository wrapper objects through getReposObject. getTable passes each failure to error(),
 * while getColumnPairs and getUniqueKey rethrow failures as a MetadataException carrying the
 * cause's localized message.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.ForeignKey;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.physical.UniqueKey;
import com.ralnoro.metadata.remote.KeyAssociation;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OMAForeignKey extends OMAKey implements ForeignKey {
    private com.ralnoro.metadata.remote.ForeignKey omrForeignKey;

    public OMAForeignKey(com.ralnoro.metadata.remote.ForeignKey omrForeignKey, SessionContextInterface sci,
            MetadataServerInterface metadataServer) {
        super(omrForeignKey, sci, metadataServer);
        this.omrForeignKey = omrForeignKey;
    }
        
    public Table getTable() throws MetadataException {
        // The guard avoids building the debug text when debug logging is off; the same applies to
        // the return trace.
        if (_logger.isDebugEnabled())
            debug(">> getTable");
        
        Table table = null;
        
        // Table stays null if error() returns after a failure, and the null is then logged and
        // returned.
        try {
            table = (Table) getReposObject(omrForeignKey.getTable());
        }
        catch(MetadataException exc) {
            error(exc);
        }
        catch(RemoteException exc) {
            error(exc);
        }
        catch(MdException exc) {
            error(exc);
        }

        if (_logger.isDebugEnabled())
            debug("<< getTable returning: " + Utils.toString(table));

        return table;
    }
    /**
     * Each entry is a two-element Column array, with the unique key column at index 0 and the
     * foreign key column at index 1, in the order of the remote key associations. For example, a
     * key over two associations gives two arrays, and no associations gives an empty list.
     */
    public List getColumnPairs() throws MetadataException {
        // pairs of <unique key column, foreign key column>
        List pairs = new ArrayList();
        Column [] pairColumns;

        try {
            List localizedAssociations = omrForeignKey.getKeyAssociations();
            KeyAssociation kaForeignKey = null;

            for (Iterator i=localizedAssociations.iterator(); i.hasNext();) {
                kaForeignKey = (KeyAssociation) i.next();

                // Both ends of each association are mapped through getReposObject, so every pair
                // holds wrapper objects rather than remote ones.
                Column uniqueKeyColumn = (Column) getReposObject(kaForeignKey.getUniqueKeyColumn());
                Column foreignKeyColumn = (Column) getReposObject(kaForeignKey.getForeignKeyColumn());
                
                pairColumns =  new Column [] {uniqueKeyColumn, foreignKeyColumn};
                pairs.add(pairColumns);
            }
        }
        catch(RemoteException exc) {
            throw new MetadataException(exc, exc.getLocalizedMessage());
        }
        catch(MdException exc) {
            throw new MetadataException(exc, exc.getLocalizedMessage());
        }

        return pairs;
    }
    public UniqueKey getUniqueKey() throws MetadataException {
        UniqueKey uniqueKey = null;

        try {
            // The result is cast to OMAUniqueKey. Even a MetadataException from the mapping is
            // caught and wrapped again in a new MetadataException.
            uniqueKey = (OMAUniqueKey) getReposObject(omrForeignKey.getPartnerUniqueKey());
        }
        catch(MetadataException exc) {
            throw new MetadataException(exc, exc.getLocalizedMessage());
        }
        catch(RemoteException exc) {
            throw new MetadataException(exc, exc.getLocalizedMessage());
        }
        catch(MdException exc) {
            throw new MetadataException(exc, exc.getLocalizedMessage());
        }

        return uniqueKey;
    }
}

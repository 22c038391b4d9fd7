/*
 * Wraps a remote repository database schema as a DatabaseSchema. It reuses the relational-schema
 * behaviour of its superclass and keeps its own typed reference to the remote object for
 * schema-specific calls. Its definition element name is ReposDatabaseSchema and its server type is
 * the workspace server class.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.DatabaseSchema;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;

public class OMADatabaseSchema extends OMARelationalSchema implements DatabaseSchema {
    private static final long serialVersionUID = 1L;

    /**
     * Typed copy of the remote object also passed to the superclass; null after the no-argument
     * constructor.
     */
    private com.ralnoro.metadata.remote.DatabaseSchema omrSchema;

    public OMADatabaseSchema() {}
    public OMADatabaseSchema(com.ralnoro.metadata.remote.DatabaseSchema omrSchema, SessionContextInterface sci,
            MetadataServerInterface metadataServer) throws MetadataException {
        super(omrSchema, sci, metadataServer);
        this.omrSchema = omrSchema;
    }

    /**
     * Runs the unresolved check first, then returns the remote object's schema name; if error()
     * does not throw on a RemoteException, null is returned.
     */
    public String getDbmsName() throws MetadataException {
        unresolvedCheck();
        String result = null;

        try {
            result = omrSchema.getSchemaName();
        }
        catch(RemoteException exc) {
            error(exc);
        }

        return result;
    }
    protected String getDefinitionElementName() {
        return ELEMENT_WRITE;        
    }
    public static final String ELEMENT_WRITE = "ReposDatabaseSchema";
    
    protected Class getServerType() {return OMASASWorkspaceServer.class;}
}

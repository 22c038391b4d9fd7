package com.ralnoro.iquery.metadata.physical;

/**
 * Access path that gives access to OLAP data.
 */
public class AccessPathToOlapData extends AccessPath {
    
    /**
     * Default constructor.
     */
    public AccessPathToOlapData() {
        super();
    }
    /**
     * @param s the OLAP server
     * @param subset the OLAP schema
     */
    public AccessPathToOlapData(Server s, Schema subset) {
        // The server and schema are not narrowed here; getReasonsUnusable reports them when they
        // are not of the supported OLAP types.
        super(s, subset);
    }
    /* (non-Javadoc)
     * @see com.ralnoro.iquery.metadata.physical.AccessPath#givesAccessToRelationalData()
     */
    public boolean givesAccessToRelationalData() {
        // Always false for OLAP access.
        return false;
    }
    
    /**
     * Sets the OLAP server object.
     * @param server the OLAP server object.
     */
    public void setOlapServer(OlapServer server) {
        super.setServer(server);
    }


    /**
     * Get the SoftwareServer object. If there is none 
     * present then return null.
     * @return the SoftwareServer object.
     */
    public OlapServer getOlapServer() {
        // The constructor accepts any Server, so a server of another kind yields null here.
        Server server = super.getServer();
        return (server instanceof OlapServer) ? (OlapServer)server : null;
    }
    
    /** Set the Schema object that this AccessPath object exposes.
     * @param schema the related schema object.
     */
    public void setOlapSchema(OlapSchema schema) {
        super.setSchema(schema);
    }

   /**
    * Gets the Schema object that this AccessPath object exposes.
    * @return Schema the related schema object.
    */
    public OlapSchema getOlapSchema() {
        return (OlapSchema)(super.getSchema());
    }

    protected boolean hasSupportedServerType() {
        // Narrower than the setter type: an OlapServer of any other kind adds an
        // unsupported-server reason. getReasonsUnusable calls this only when the server is
        // non-null.
        return (super.getServer() instanceof SASOlapServer);
    }    

    protected boolean hasSupportedSchemaType() {
        // Called only when a schema is set. Any OlapSchema other than SASOlapSchema is reported as
        // unsupported.
        return (super.getSchema() instanceof SASOlapSchema);
    }    
    
    protected String getDefinitionElementName() {
        return "AccessPathToOlapData";
    }

    /**
     * Clones the access path
     * @return Access Path
     */
    public AccessPath copy() {
        // The new path shares the same server and schema objects. Listeners are not carried over.
        return new AccessPathToOlapData(super.getServer(), super.getSchema() );
    }
}

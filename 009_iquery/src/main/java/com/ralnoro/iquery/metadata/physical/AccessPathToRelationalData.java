package com.ralnoro.iquery.metadata.physical;

/**
 * Access path over a relational server and schema. Only a SASWorkspaceServer with a SASLibrary
 * counts as supported.
 */
public class AccessPathToRelationalData extends AccessPath {
    
    /**
     * Default constructor.
     */
    public AccessPathToRelationalData() {
        super();
    }
    
    /**
     * Creates a new AccessPathToRelationalData object that connections to relational data
     * @param s The SoftwareServer object.
     * @param subset the Schema object.
     */
    public AccessPathToRelationalData(Server s,
            Schema subset) {
        // The server and schema are not narrowed here; getReasonsUnusable reports them when they
        // are not of the supported relational types.
        super(s, subset);
    }


    /**
     * True if this access path gives access to relational data, false otherwise.
     * @return boolean true if access to relational data is granted.
     */
    public boolean givesAccessToRelationalData() {
        // Always true for relational access.
        return true;
    }

    
    /**
     * Sets the relational server object.
     * @param server the relational server object.
     */
    public void setRelationalServer(RelationalServer server) {
        super.setServer(server);
    }


    /**
     * Get the SoftwareServer object. If there is none 
     * present then return null.
     * @return the SoftwareServer object.
     */
    public RelationalServer getRelationalServer() {
        // A server that is not a RelationalServer, which the constructor accepts, yields null.
        return (super.getServer() instanceof RelationalServer)
                ? (RelationalServer)(super.getServer()) : null;
    }
    
    /**
     * Sets the Schema object that this AccessPath object exposes.
     * @param schema the related schema object.
     */
    public void setRelationalSchema(RelationalSchema schema) {
        super.setSchema(schema);
    }


    /**
     * Gets the Schema object that this AccessPath object exposes.
     * @return Schema the related schema object.
     */
    public RelationalSchema getRelationalSchema() {
        return (RelationalSchema)(super.getSchema());
    }

    protected boolean hasSupportedServerType() {
        // Any other RelationalServer adds an unsupported-server reason. getReasonsUnusable calls
        // this only when a server is set.
        return (super.getServer() instanceof SASWorkspaceServer);
    }    

    protected boolean hasSupportedSchemaType() {
        // Called only when a schema is set. Any other RelationalSchema is reported as unsupported.
        return (super.getSchema() instanceof SASLibrary);
    }    

    protected String getDefinitionElementName() {
        return "AccessPathToRelationalData";
    }

    /**
     * Clones the access path
     * @return Access Path
     */
    public AccessPath copy() {
        // The new path shares the same server and schema objects. Listeners are not carried over.
        return new AccessPathToRelationalData(
                super.getServer(), super.getSchema() );
    }

}

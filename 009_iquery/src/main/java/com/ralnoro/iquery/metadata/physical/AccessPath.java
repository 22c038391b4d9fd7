package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AbstractBusinessModelItem;
import com.ralnoro.iquery.metadata.impl.ListenerUtilities;
import com.ralnoro.iquery.metadata.impl.ObjectUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.services.information.metadata.LogicalServerInterface;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract class for AccessPath.
 */
public abstract class AccessPath 
	extends AbstractBusinessModelItem
    implements Cloneable,
    BusinessModelResourceReferencer {

    /**
     * Either may be null. getReasonsUnusable reports a missing server but accepts a missing
     * schema.
     */
    private SoftwareServer server;
    private Schema schema;
      
    List listeners = new ArrayList();
        
	/**
	 * Default constructor.
	 */
	public AccessPath(){
	}

	/**
	 * Creates a new AccessPath object.
	 * @param s the SoftwareServer object.
	 * @param schema the Schema object.
	 */
	public AccessPath(SoftwareServer s, Schema schema){
		server = s;
        this.schema = schema;
	}

	/**
	 * True if this access path gives access to relational data, false otherwise.
	 * @return true if access to relational data is granted.
	 */
	public abstract boolean givesAccessToRelationalData();

    protected abstract boolean hasSupportedServerType();
    protected abstract boolean hasSupportedSchemaType();

    /**
     * 
     * @see BusinessModelItem#getReasonsUnusable()
     */
    public List getReasonsUnusable() {
        // A null server is itself a reason. A set server contributes its own reasons plus the
        // subclass type check. The schema is checked only for type, and only when present.
        List result = new ArrayList();
        if (server == null) {
            result.add(new Reason(this, 2, 78, "AccessPath.ServerNotSpecified.txt", new Object []{} ));
        }
        else {
            result.addAll(server.getReasonsUnusable());
            if (!hasSupportedServerType()) {
                result.add(new Reason(this, 2, 79, "AccessPath.UnsupportedServerType.txt", new Object []{} ));
            }
        }

        if (schema != null) {
            if (!hasSupportedSchemaType()) {
                result.add(new Reason(this, 2, 77, "AccessPath.UnsupportedSchemaType.txt", new Object []{} ));
            }
        }

        return result;
    }
    
    /**
	 *
	 * @see Queryable.isUsableInQuery()
	 */
    public boolean isUsableInQuery(){
        // Usable only when no reason at all is collected, including those from the server.
        return (this.getReasonsUnusable().size() == 0);
    }
    
	/**
	 * Get the SAS LogicalServer object.
	 * @return LogicalServerInterface a SAS LogicalServer object.
	 */
    public LogicalServerInterface getLogicalServer() throws MetadataException {
        LogicalServerInterface server = null;
        // A missing or unresolved server yields null instead of an exception. The local variable
        // shadows the field of the same name.
        if (this.server == null || this.server.isUnresolved() == true) {
             // do nothing
        } else {
            server = this.server.getLogicalServerInterface();
        }
        return server;
    }


    /**
     * Get the SoftwareServer object.
     * @return the SoftwareServer object.
     */
    public SoftwareServer getServer() {
        return this.server;
    }


    /**
     * Set the SoftwareServer.
     * @param server the SAS SoftwareServer object.
     */
    protected void setServer(SoftwareServer server) {
        this.server = server;
    }
    
    
	/**
	 * Gets the Schema object that this AccessPath object exposes.
	 * @return Schema the related schema object.
	 */
    public Schema getSchema() {
        return schema;
    }


	/**
	 * Sets the Schema object that this AccessPath object exposes.
	 * @param schema the related schema object.
	 */
    public void setSchema(Schema schema) {
        this.schema = schema;
    }
    
    /**
     * Gets all of this object's directly and indirectly referenced
     * resources of the given type from the scope that are accessible. 
     * Returned resources can be physical database resources (for example, 
     * <code>Table</code>, <code>Column</code>, and <code>Cube</code>) or
     * physical metadata resources (for example, <code>Server</code> and 
     * <code>Schema</code>). 
     *
     * @param resourceType the class type of the resources of interest.
     * @param scope an integer specifying which set of direct references to 
     *   recurse through.
     * @return a list of all directly and indirectly referenced resources of 
     *  the given type, from the scope, that are accessible. 
     */
    public List getResources(Class resourceType, int scope) {
        resourceType = Utils.verifyResourceClass(resourceType);
        // Server and schema are the only direct links searched. Either may be null.
        List results = new ArrayList();

        // Get the accessible resources from directly linked objects...

        // Get the server object
        Utils.addResource(results,
            this.server,
            resourceType,
            scope);

        // Get the schema object
        Utils.addResource(results,
            this.schema,
            resourceType,
            scope);


        return results;
    }


    /**
     * Gets a list of the items that this model item has direct links to.
     * @return the list of the items that this model item has direct links to.
     */
    public List getDirectlyReferencedItems(){
        // Same two links as getResources, with no type filtering.
        List results = new ArrayList();

        // Get the accessible resources from directly linked objects...

        // Get the objects from the server object
        Utils.accumulate(results,
            this.server);

        // Get the objects from the schema object
        Utils.accumulate(results,
            this.schema);
          
        return results;

    }


    /**
     * Replaces old resource with the new resource that implements the same interface.
     */
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel businessModel)
        throws MetadataException {
        
        // Delegates with updateTSet set to true.
        replaceResource(oldResource, newResource, businessModel, true);
    }
     

    /**
     * Replaces old resource with the new resource that implements the same interface.
     */
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel businessModel, boolean updateTSet)
        throws MetadataException {

        // Check to see if any of the subordinates is the one we need to replace
    	schema = (Schema)Utils.replaceResource(schema, oldResource, newResource, businessModel, updateTSet);
        // The casts require any replacement for the schema or server to be a Schema or a
        // SoftwareServer respectively.
        server = (SoftwareServer)Utils.replaceResource(server, oldResource, newResource, businessModel, updateTSet);
    }
    
    
	/**
	 * True if two access path objects are equal, false otherwise.
	 * @param obj the object to test for equality to this object.
	 * @return boolean true if equals.
	 */
	public boolean equals(Object obj){
        boolean result = false;

        if (obj instanceof AccessPath) {
            AccessPath that = (AccessPath)obj;
            // Both server and schema must match, but the subclass is not compared. An OLAP path
            // and a relational path with the same server and schema are therefore equal.
            result = ObjectUtilities.same(this.server, that.server) ? ObjectUtilities.same(this.schema, that.schema) : false;
        }

        return result;
	}

	/**
	 * Returns a hashcode for the access path object
	 * @return code
	 */
	public int hashCode(){
        // Only the server feeds the hash, so paths that differ only in schema share a code. A null
        // server hashes to 1.
        int result = 1;
        if (this.server != null) {
            result = server.hashCode();
        }
        return result;      
	}

    /**
     * Returns a clone of this access path
     */
    public Object clone() 
        throws CloneNotSupportedException{

        return super.clone();
    }


    /**
     * @see BusinessModelItem#addListener(java.beans.PropertyChangeListener)
     */
    public void addListener(PropertyChangeListener listener) {
        ListenerUtilities.addListener(listeners, listener);
    }


    /**
     * @see BusinessModelItem#removeListener(java.beans.PropertyChangeListener)
     */
    public void removeListener(PropertyChangeListener listener) {
        ListenerUtilities.removeListener(listeners, listener);
    }


    /**
     * @see BusinessModelItem#getListeners
     */
    public List getListeners(){
        // Returns the internal list itself, so changes made by the caller alter this object's
        // listeners.
        return this.listeners;
    }


    /**
     * Handles any property change events on the referenced AccessPath object.
     */
	public void propertyChange(PropertyChangeEvent evt){
	}

	/**
	 * Clones the access path
	 * @return Access Path
	 */
    public abstract AccessPath copy();
  
}

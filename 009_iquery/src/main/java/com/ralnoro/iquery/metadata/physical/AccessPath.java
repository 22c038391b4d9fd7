package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessModelResourceReferencer;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.impl.Utils;
import com.ralnoro.services.information.metadata.LogicalServerInterface;

import java.beans.PropertyChangeEvent;
import java.util.List;

/**
 * Abstract class for AccessPath.
 */
public abstract class AccessPath 
	extends AbstractModelItem
    implements Cloneable,
    BusinessModelResourceReferencer {

    /**
     * Either may be null. getReasonsUnusable reports a missing server but accepts a missing
     * schema.
     */
    private SoftwareServer server;
    private Schema schema;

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
	public AccessPath(Server s, Schema schema){
		server = (SoftwareServer) s;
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
     * @see AbstractModelItem#accumulateReasonsItemItselfIsUnusable(List)
     */
    protected void accumulateReasonsItemItselfIsUnusable(List<Reason> result) {
        // A null server is itself a reason. A set server contributes the subclass type check (its
        // own reasons are gathered by the walk over the referenced items). The schema is checked
        // only for type, and only when present.
        if (server == null) {
            result.add(new Reason(this, 2, 78, "AccessPath.ServerNotSpecified.txt", new Object []{} ));
        }
        else {
            if (!hasSupportedServerType()) {
                result.add(new Reason(this, 2, 79, "AccessPath.UnsupportedServerType.txt", new Object []{} ));
            }
        }

        if (schema != null) {
            if (!hasSupportedSchemaType()) {
                result.add(new Reason(this, 2, 77, "AccessPath.UnsupportedSchemaType.txt", new Object []{} ));
            }
        }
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
    public void setServer(Server server) {
        this.server = (SoftwareServer) server;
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
     * Adds the items that this model item has direct links to: the server and the schema.
     */
    protected void accumulateDirectlyReferencedItemsInDownwardDefinition(List<? super ModelItem> intoList) {
        // Either may be null.
        if (this.server != null) {
            intoList.add(this.server);
        }
        if (this.schema != null) {
            intoList.add(this.schema);
        }
    }

    /**
     * Replaces the server or the schema, by identity, with a resource of the same kind.
     */
    protected void replaceDirectReferences(Object oldObject, Object newObject) {
        if (this.server == oldObject && newObject instanceof SoftwareServer) {
            this.server = (SoftwareServer) newObject;
        }
        if (this.schema == oldObject && newObject instanceof Schema) {
            this.schema = (Schema) newObject;
        }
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
            result = IQModelImplUtilities.same(this.server, that.server) ? IQModelImplUtilities.same(this.schema, that.schema) : false;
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

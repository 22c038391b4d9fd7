package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.Index;
import com.ralnoro.iquery.metadata.physical.IndexKey;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.List;

/**
 * Wraps a repository index. The key is built eagerly in the constructor from the owning table and
 * the indexed columns.
 */
public class OMAIndex
    extends OMAWrapperImpl
    implements Index {

	private com.ralnoro.metadata.remote.Index omrIndex;
	private IndexKey indexKey = null;
	
    public OMAIndex(com.ralnoro.metadata.remote.Index omrIndex, SessionContextInterface pSci,
    		MetadataServerInterface metadataServer) {
    	super(omrIndex, pSci, metadataServer);
    	this.omrIndex = omrIndex;
    	
    	OMATable omaTable = null;
    	List omaKeyColumns = null;
    	// Lookup failures are only logged as warnings, so construction always completes. The key
    	// may then hold a null table or null columns.
    	try {
    		omaTable = (OMATable) getReposObject(omrIndex.getOwningPhysicalTable());
    		omaKeyColumns = getReposObjects(omrIndex.getColumns());
    	}
        catch (MdException e) {
        	warn(e.getLocalizedMessage());
        }
        catch (RemoteException e) {
            warn(e.getLocalizedMessage());
        }
        catch (MetadataException e) {
            warn(e.getLocalizedMessage());
        }
    	
    	indexKey = new OMAIndexKey(this, omaTable, omaKeyColumns);
    }
    
    /**
     * Returns the key of this index.
     * @return the index key
     */
    public IndexKey getKey() {
    	return indexKey;
    }    

    /**
     * Returns the name of this index.
     * @return the index name
     * @throws MetadataException if there is a problem resolving this object
     */
    public String getIndexName()
        throws MetadataException {
        String result = null;
        
        try {
        	result = omrIndex.getIndexName();
        }
        catch (RemoteException e) {
            error(e);
        }
        return result;
    }
    
    /**
     * Returns a boolean flag indicating whether the index is clustered.
     * @return true if clustered
     * @throws MetadataException if there is a problem resolving this object
     */
    public boolean isClustered()
        throws MetadataException  {
        boolean result = false;
        
        try {
        	// The repository stores this flag as an int; any nonzero value counts as true, so 1
        	// gives true and 0 gives false.
        	result = (omrIndex.getIsClustered()!=0);
        }
        catch (RemoteException e) {
            error(e);
        }
        return result;
    }
    
    /**
     * Returns a boolean flag indicating whether the index maintains missing
     * values.
     * @return true if missing values maintained
     * @throws MetadataException if there is a problem resolving this object
     */
    public boolean isMissingValueMaintainedByIndex()
        throws MetadataException {
        boolean result = false;
        
        try {
        	// Inverse of the int-to-boolean rule in isClustered, since a set IsNoMiss flag means
        	// missing values are not kept in the index.
        	result = (omrIndex.getIsNoMiss()==0);
        }
        catch (RemoteException e) {
            error(e);
        }
        
        return result;
   }
    
    /**
     * Returns a boolean flag indicating whether the index is unique.
     * @return true if unique
     * @throws MetadataException if there is a problem resolving this object
     */
    public boolean isUnique()
        throws MetadataException {
        boolean result = false;
        
        try {
        	// Same int-to-boolean rule, applied to the IsUnique flag.
        	result = (omrIndex.getIsUnique()!=0);
        }
        catch (RemoteException e) {
            error(e);
        }
        return result;
    }

}

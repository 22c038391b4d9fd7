/*
 * Base for repository keys: wraps a remote key and resolves its keyed columns into wrapped
 * repository objects on each getColumns call, leaving the owning table to subclasses.
 */
package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.Key;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;
import java.util.List;

public abstract class OMAKey extends OMAWrapperImpl implements Key {
    
	private com.ralnoro.metadata.remote.Key key = null;
	
	public OMAKey(com.ralnoro.metadata.remote.Key key, SessionContextInterface pSci) {
		super(key,pSci);
		this.key = key;
	}
    
    public List getColumns() throws MetadataException {
    	List result = null;
    	try {
        		// Resolved again on every call with no caching; the result stays null when a
        		// remote or metadata error reaches error and it returns.
        		result = this.getReposObjects(key.getKeyedColumns());
    	}
		catch (RemoteException ex) {
			error(ex);
		}
		catch (MdException ex) {
			error(ex);
		}
    	return result;   	
    }    
    
    public abstract Table getTable() throws MetadataException; 
}

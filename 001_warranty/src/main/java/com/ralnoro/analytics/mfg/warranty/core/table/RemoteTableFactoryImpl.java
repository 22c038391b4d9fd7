/*
 * Serves remote table factory requests on the server by building one command per call, running it
 * with execute() and casting the result to the return type. The two-argument overloads forward to
 * their three-argument forms with server type 3, the value getDefaultServerType also reports. No
 * state is shared between calls, and close does nothing.
 */
package com.ralnoro.analytics.mfg.warranty.core.table;

import com.ralnoro.analytics.mfg.warranty.core.export.ExportTableCommand;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.ExportResult;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.ExportTableOptions;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.RemoteTableFactoryInterface;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableMetadata;

import java.rmi.RemoteException;
import java.util.List;

/**
 * Server-side implementation of RemoteTableFactoryInterface.  
 */
public class RemoteTableFactoryImpl
	implements RemoteTableFactoryInterface 
{
	/**
	 * Serial ID for serialization compatibility.
	 */
	private static final long serialVersionUID = 16448L;

	    /**
	     * {@inheritDoc}
	     */
	    public void close(SessionInfo si)
	        throws WarrantyException 
	    {
	        // nothing for now
	    }

	    /**
	     * {@inheritDoc}
	     */
	    public int getDefaultServerType()
	    {
	        // The two-argument overloads below pass this same literal, so change them together.
	        return 3;
	    }    

	    /**
	     * {@inheritDoc}
	     */
	    public TableInfo getTableInfo(SessionInfo si, TableMetadata tm, int serverType)
	        throws WarrantyException
	    {
	        // The caller's metadata is replaced by the refreshed copy, so the TableInfo wraps what
	        // the fetch command returned.
	        tm = updateTableMetaData(si, tm, serverType);
	        TableInfo info = new TableInfo(tm, serverType);
	        return info;
	    }    

	    /**
	     * {@inheritDoc}
	     */
	    public TableMetadata updateTableMetaData(SessionInfo si, TableMetadata tm)
	        throws WarrantyException
	    { 
	        return updateTableMetaData(si, tm, 3);
	    }    

	    /**
	     * {@inheritDoc}
	     */
	    public TableMetadata updateTableMetaData(SessionInfo si, TableMetadata tm, int serverType)
	        throws WarrantyException
	    { 
	        // The null filter makes this an unfiltered fetch, the same call
	        // RemoteTableImpl.clearFilter makes.
	        FetchTableMetadataCommand cmd = new FetchTableMetadataCommand(si, tm, null, serverType);
	        tm = (TableMetadata) cmd.execute();
	        return tm;
	    }    

	    /**
	     * {@inheritDoc}
	     */
	    public List updateSmartFilter(SessionInfo si, List smartFilter)
	    	throws WarrantyException
	    { 
	        return updateSmartFilter(si, smartFilter, 3);
	    }    

	    /**
	     * {@inheritDoc}
	     */
	    public List updateSmartFilter(SessionInfo si, List smartFilter, int serverType)
	    	throws WarrantyException
	    { 
	        // The constructor throws IllegalArgumentException on a null list. The result is the
	        // list the task's builder processed, read back from the "itcParamTableMetadata"
	        // inter-task result.
	        SmartFilterBuilderCommand cmd = new SmartFilterBuilderCommand(si, smartFilter, serverType);
	        smartFilter = (List) cmd.execute();
	        return smartFilter;
	    }    

		/**
		 * {@inheritDoc}
		 */
		public ExportResult exportTable(SessionInfo si, ExportTableOptions toExport) 
			throws RemoteException,	WarrantyException
		{
			ExportTableCommand cmd = new ExportTableCommand(si, toExport);
			// The cast throws ClassCastException if the command returns anything other than an
			// ExportResult.
			ExportResult exportResult = (ExportResult) cmd.execute();
			return exportResult;
		}    
}

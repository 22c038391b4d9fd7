/*
 * Runs a list of execution instructions in order. Each one gets a fresh ExecutionContext seeded
 * from this processor's retrieval policy, connection, workspace, temporary table name, locale,
 * stored-process names and MLS lookups, so these setters must be called before execute to take
 * effect. When an instruction fails under a connection lifetime of zero and no connection was
 * supplied beforehand, the connection held by that instruction's context is unregistered from
 * cancel support and closed, then the exception is rethrown. After a fully successful run the list
 * is kept, and getResult looks up results by instruction ID.
 */
package com.ralnoro.iquery.execution;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.instructions.ExecutionContext;
import com.ralnoro.iquery.execution.instructions.ExecutionInstructionInterface;
import com.ralnoro.iquery.execution.instructions.StpNames;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.execution2.ResultSetUpdateInterface;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.CancelQuerySupport;
import com.ralnoro.iquery.metadata.physical.MLSLookup;
import com.ralnoro.services.connection.ConnectionInterface;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ExecutionProcessor implements OverrideLocaleInterface, OverrideMLSLookupsInterface, OverrideStpNamesInterface, OverrideConnectionInterface
{
	/**
	 * Stays null until an execute call finishes without error; getResult dereferences it, so it
	 * needs a successful execute first.
	 */
	List<ExecutionInstructionInterface>   	_executionInstructions=null;
  private RetrievalPolicy               _retrievalPolicy;
	private Locale													_computationalLocale = null;
  private StpNames                        _stpNames = null;
	private Map<String, MLSLookup>          _mlsLookups = null;
  private ConnectionInterface     _connection = null;
  private IWorkspace _workspace = null;
  private String _temporaryTableName = null;
  
	public ExecutionProcessor(RetrievalPolicy retrievalPolicy)
	{
	    setRetrievalPolicy(retrievalPolicy);
	}

	
	
	
	public void execute(List<ExecutionInstructionInterface> executionInstructions) throws ExecutionException
	{
            // Read once before the loop; a non-null value means the caller owns the connection, so
            // failures below must not close it.
            ConnectionInterface preExistingConnection = getConnection();	    
	    
	    
	    	Iterator<ExecutionInstructionInterface> iter = executionInstructions.iterator();
		    while(iter.hasNext())
		    {
		        ExecutionInstructionInterface instruction = iter.next();
		        
                // Each instruction gets its own context; this loop copies nothing from one
                // instruction's context to the next.
                ExecutionContext context = newExecutionContext();
		        instruction.setExecutionContext(context);
		        
		        try
		        {
		            instruction.execute();
		        }
		        catch(ExecutionException e)
		        {
                    // Only a connection acquired during this run under acquire-and-release is
                    // cleaned up, and it is unregistered from cancel support before closing. A
                    // caller's connection, or one kept under a non-zero lifetime, stays open.
                    if (isAcquireRelease(context) && preExistingConnection == null)
                    {
		                ConnectionInterface connection = context.getConnection();
		                if (connection != null)
		                {
		                    CancelQuerySupport.unRegisterConnection(connection);
		                    ConnectionResources.close(connection);
		                }
                    }
		            throw e;
		        }
		    }
		    // Reached only when every instruction succeeded; after a failure, the list from an
		    // earlier successful run is kept.
		    _executionInstructions = executionInstructions;
	}
	
    
    protected ExecutionContext newExecutionContext()
    {
        RetrievalPolicy retrievalPolicy = getRetrievalPolicy();
        ExecutionContext context = new ExecutionContext(retrievalPolicy);
        ConnectionInterface preExistingConnection = getConnection();
        if (preExistingConnection != null)
        {
            context.setConnection(preExistingConnection);
        }
        IWorkspace preExistingWorkspace = getWorkspace();
        if (preExistingWorkspace != null)
        {
            context.setWorkspace(preExistingWorkspace);
        }
        String preExistingTempTableName = getTemporaryTableName();
        if (preExistingTempTableName != null)
        {
            context.setTemporaryTableName(preExistingTempTableName);
        }
        context.setComputationalLocale(getComputationalLocale());
        context.setStpNames(getStpNames());
				context.setMLSLookups(getMLSLookups());
        return context;
    }    
    
    private boolean isAcquireRelease(ExecutionContext context)
    {
        // Assumes the policy and its connection configuration are non-null; otherwise this throws
        // NullPointerException.
        int connectionLifeTime = context.getRetrievalPolicy().getConnectionConfiguration().getConnectionLifetime();
        // a lifetime of 0 means the connection is acquired and released per execution
        return connectionLifeTime == 0;
    }
	
	/**
	 * The ID match ignores case, and the search stops at the first match. For instructions A, B, C
	 * and modelID "b", the query becomes text(A)+text(B) and B's result is returned. No match
	 * throws ExecutionException, and the query is attached only to results that accept updates.
	 */
	public ResultSetInterface getResult(String modelID) throws ExecutionException
	{
		
	    ResultSetInterface rs = null;
	    
	    // accumulate the text of each instruction up to and including the one
	    // whose ID matches modelID; its result set gets the accumulated query
	    StringBuffer queryString = new StringBuffer();
	    Iterator<ExecutionInstructionInterface> it = _executionInstructions.iterator();
	    while(rs==null && it.hasNext())
	    {
	    	ExecutionInstructionInterface instruction = it.next();
	    	String text;
        try {
          text = instruction.getText();
        } catch (GenerationException e) {
          // Generation and metadata failures while rendering text are wrapped so callers only deal
          // with ExecutionException.
          throw new ExecutionException(e);
        } catch(MetadataException e) {
          throw new ExecutionException(e);
          }
	    	queryString.append(text);
	    	if(instruction.getID().equalsIgnoreCase(modelID))
	    	{
	    		rs = instruction.getResult();
                if (rs instanceof ResultSetUpdateInterface)
                {
                    ((ResultSetUpdateInterface)rs).setQuery(queryString.toString());
                }
	    	}
	    }
		if (rs == null) 
		{
			throw new ExecutionException(IQDataServicesResourceBundle.getMessageFormatter("ExecutionProcessor.getResult.Execution.txt"));
		}
		return rs;
		
	}

  /**
   * Takes effect for contexts created by later execute calls, since newExecutionContext reads it
   * each time.
   */
  public void setRetrievalPolicy (RetrievalPolicy retrievalPolicy)
  {
    this._retrievalPolicy = retrievalPolicy;
  }

  private RetrievalPolicy getRetrievalPolicy ()
  {
    return _retrievalPolicy;
  }

	@Override
	public Locale getComputationalLocale()
	{
			return _computationalLocale;
	}

	@Override
	public void setComputationalLocale(Locale overrideComputationalLocale)
	{
			_computationalLocale = overrideComputationalLocale;
	}

@Override
public StpNames getStpNames()
{
  return _stpNames;
}

@Override
public void setStpNames(StpNames stpNames)
{
  _stpNames = stpNames;
}

@Override
public Map<String, MLSLookup> getMLSLookups()
{
	return _mlsLookups;
}

@Override
public void setMLSLookups(Map<String, MLSLookup> mlsLookupsByColumnName)
{
	_mlsLookups = mlsLookupsByColumnName;
}




/**
 * A connection set here is treated by execute as caller-owned and is never closed there when an
 * instruction fails.
 */
@Override
@SASScope("sas")
public void setConnection(ConnectionInterface connection) {
  _connection = connection;
}

@Override
@SASScope("sas")
public ConnectionInterface getConnection() {
  return _connection;
}

@Override
@SASScope("sas")
public void setWorkspace(IWorkspace workspace) {
  _workspace = workspace;
}

@Override
@SASScope("sas")
public IWorkspace getWorkspace() {
  return _workspace;
}

@SASScope("sas")
public void setTemporaryTableName(String tableName) {
  _temporaryTableName = tableName;
}

@SASScope("sas")
public String getTemporaryTableName() {
  return _temporaryTableName;
}

}

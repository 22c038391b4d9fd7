/*
 * Base class for stored-process tasks that carry the caller's session and give subclasses the same
 * checked inter-task result lookup as the other base task classes. The constructor passes a null
 * job and the fixed flags true and false to the superclass, then rejects a null session.
 * handleResults runs the subclass hook before the superclass's own result handling, so a subclass
 * sees every result array first.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.cmd;

import com.ralnoro.analytics.mfg.queue.storedproc.Result;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.queueapi.client.RunningException;
import com.ralnoro.analytics.mfg.warranty.core.WarrantyStoredProcessTask;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

public abstract class BaseSynchronousStoredProcessTask extends WarrantyStoredProcessTask implements BaseTaskInterface
    {
    private SessionInfo _si;
    
    public BaseSynchronousStoredProcessTask(SessionInfo si, String programName, String[] dataNamesForRemoteEntities)
	{
	super(null, programName, dataNamesForRemoteEntities, true, false);
	
	// This check must follow the super call, which Java requires to come first; a null session
	// makes construction fail with IllegalArgumentException.
	if (si == null)
	    {
	    throw new IllegalArgumentException("null session information");
	    }
	_si = si;
	}

    public SessionInfo getSessionInfo()
	{
	return _si;
	}
    
    /**
     * A QueuingException from the queue lookup is rethrown as WarrantyException. When
     * assertNotNull is true, a missing result becomes IllegalStateException naming the key; when
     * it is false, null is returned as is.
     */
    public Object getInterTaskResult(String name, boolean assertNotNull) throws WarrantyException
	{
	Object result;
	
	try
	    {
	    result = super.getInterTaskResult(name);
	    }
	catch (QueuingException qe)
	    {
	    throw new WarrantyException(qe);
	    }
	    
	if (assertNotNull && result == null)
	    {
	    throw new IllegalStateException("Unable to locate inter-task result with name: " + name);
	    }
	return result;
	}

    @Override
    public void handleResults(Result[] results) throws RunningException
	{
	// The hook runs first; if it throws RunningException, the superclass handling is skipped.
	doHandleResults(results);
	super.handleResults(results);
	}
    
    /**
     * Hook for subclasses to process the results before the superclass handles them; does nothing by default.
     * 
     * @param aResults
     * @throws RunningException
     */
    protected void doHandleResults(Result[] aResults) throws RunningException
	{
	}
    }

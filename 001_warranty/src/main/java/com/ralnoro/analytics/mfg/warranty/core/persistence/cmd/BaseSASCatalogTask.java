package com.ralnoro.analytics.mfg.warranty.core.persistence.cmd;

import com.ralnoro.analytics.mfg.queue.wsps.sascat.TaskWspsSasCatalog;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

/**
 * Base for catalog tasks. It requires a non-null session and stores each result under
 * getResultName().
 */
public abstract class BaseSASCatalogTask extends TaskWspsSasCatalog implements BaseTaskInterface
    {
    private SessionInfo _si;

    public BaseSASCatalogTask(SessionInfo si)
	{
	// The superclass constructor must run first, so a null session is rejected only after it has
	// run.
	super(null);
	if (si == null)
	    {
	    throw new IllegalArgumentException("null session info");
	    }

	_si = si;
	}

    public String getResultName()
    	{
        return "itcSASCatalog";
    	}

    /**
     * Subclasses should not override this method but instead override {@link #doExecute()}.
     * @throws QueuingException 
     */
    public void execute() throws QueuingException
        {
        try
            {
	    // The result is stored even when it is null. BaseSqlTask skips null results.
	    Object result = doExecute();
	    insertInterTaskResult(result);
            }
        catch (Exception e)
            {
	    e.printStackTrace();
            // Failures are recorded on the task rather than thrown, so execute() returns normally.
            super.setExecutionError(e);
            }
        }

    /**
     * This is the invoked by the execution error handling-wrapper method {@link #execute()}.
     *  
     * @return Object which will be placed into the inter-task result area under name 
     * {@link #getResultName()}.
     * @throws WarrantyException
     * @throws QueuingException 
     */
    protected abstract Object doExecute() throws WarrantyException, QueuingException;
    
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
	    
	// A missing result counts as an error only when the caller asks for it. Otherwise null is
	// returned.
	if (assertNotNull && result == null)
	    {
	    throw new IllegalStateException("Unable to locate inter-task result with name: " + name);
	    }
	return result;
	}

    public SessionInfo getSessionInfo()
	{
	return _si;
	}
    }

package com.ralnoro.analytics.mfg.warranty.core.persistence.cmd;

import com.ralnoro.analytics.mfg.queue.jdbc.TaskJdbc;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;

/**
 * Base for JDBC tasks. Subclasses implement doExecute(Connection); the connection setup and error
 * capture here are fixed because execute() is final.
 */
public abstract class BaseSqlTask extends TaskJdbc implements BaseTaskInterface
    {
    private SQLUtil _sqlUtil;
    
    protected BaseSqlTask(SessionInfo si)
	{
	// Uses server suffix 3. The other constructor lets callers choose a suffix.
	super(null, 3);
	if (si == null)
	    {
	    throw new IllegalArgumentException("null session info");
	    }
	
	// The session is kept only inside SQLUtil; getSessionInfo() reads it back from there.
	_sqlUtil = new SQLUtil(si, this);
	}

    protected BaseSqlTask(SessionInfo si, int serverSuffix)
	{
	super(null, serverSuffix);
	if (si == null)
	    {
	    throw new IllegalArgumentException("null session info");
	    }
	
	_sqlUtil = new SQLUtil(si, this);
	}

    public String getResultName()
    	{
        return "itcSqlResult";
    	}

    public final SessionInfo getSessionInfo()
	{
	return _sqlUtil.getSessionInfo();
	}

    public SQLUtil getSQLUtil()
	{
	return _sqlUtil;
	}

    public final void execute() throws QueuingException
        {
        try
            {
            // Obtain the SQL connection.
            Connection jdbcConnection = getJdbcConnection();

	    // Perform the derived class's method.
	    Object result = doExecute(jdbcConnection);

            // A null result is not inserted, so later lookups of getResultName() find nothing.
            if (result != null)
                {
                insertInterTaskResult(result);
                }
            }
        catch (Exception e)
            {
            // Every exception, including one from getJdbcConnection(), is recorded here instead of
            // propagating.
            super.setExecutionError(e);
            }
        }

    /**
     * A QueuingException is wrapped in WarrantyException. A null result with assertNotNull set
     * raises IllegalStateException.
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

    /**
     * Subclasses should override this method if fatal/unknown errors in the queue log during execution
     * of this task are to be considered fatal errors. Defaults to whether the owning job has fatal errors.
     * 
     * @return boolean
     */
    protected boolean scanJobTerminationErrorsForFatalError()
	{
	// Delegates to the owning job, so this assumes the task has an owning job when called.
	return getOwningJob().hasFatalErrors();
	}

    /**
     * 
     * @param jdbcConnection
     * @return object to place into result area 
     * @throws WarrantyException
     * @throws QueuingException
     */
    protected abstract Object doExecute(Connection jdbcConnection) throws WarrantyException, QueuingException;
    }

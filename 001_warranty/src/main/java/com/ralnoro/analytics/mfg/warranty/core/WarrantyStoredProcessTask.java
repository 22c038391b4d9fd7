package com.ralnoro.analytics.mfg.warranty.core;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queue.storedproc.TaskStoredProcess;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.security.SystemValueInMemoryCache;

import java.util.List;

/**
 * Stored process task that can hand the logged in user's restricted variable ids to its stored
 * process as an inter-task result.
 */
public class WarrantyStoredProcessTask extends TaskStoredProcess
{
    /**
     * Name of the stored process parameter that carries the restricted variable ids.
     */
    public static final String PARAM_NAME_RESTRICTED_VARIABLE_IDS = "s_restrictedvars";
    private static final String COMMA = ",";
	
    public WarrantyStoredProcessTask(final JobInterface owningJob, final String storedProcessPath, String[] storedProcParamNames, final boolean runStoredProcAsynch)
    {
        super(owningJob, storedProcessPath, storedProcParamNames, runStoredProcAsynch);
    }

    public WarrantyStoredProcessTask(final JobInterface owningJob, final String storedProcessPath, String[] storedProcParamNames, final boolean wantSASLogProcessed, final boolean runStoredProcAsynch)
    {
    	super(owningJob, storedProcessPath, storedProcParamNames, wantSASLogProcessed, runStoredProcAsynch);
    }
    
    /**
     * Hook method that indicates whether the PARAM_NAME_RESTRICTED_VARIABLE_IDS parameter should
     * be passed to stored processes derived from this task.
     * 
     * @return false
     */
    protected final boolean passRestrictedVariableIdsParam()
    {
    	// The method is final and always returns false, so subclasses cannot change it. Subclasses
    	// call insertRestrictedVariableIdsParam directly.
    	return false;
    }

    /**
     * Converts a list of Strings representing variable ids into a single comma separated string
     * of the trimmed values, for example 11,22,33.
     * 
     * @param restrictedVariableIdList Non-null, possibly empty list of variable id strings.
     * 
     * @return String See signature definition
     */
    protected final String convertToQuotedString(final List<String> restrictedVariableIdList)
    {
    	StringBuffer result = new StringBuffer();
    	// Example: [" 11", "22 ", "33"] gives "11,22,33". A single element gives "11" with no
    	// comma, and an empty list gives "". No quote characters are added. A null element fails
    	// on trim.
    	int size = restrictedVariableIdList.size();
    	for(int index = 0; index < size; index++)
    	{
    		String varId = restrictedVariableIdList.get(index);
    		result.append(varId.trim());
    		if(size!=1 && index<size-1)
    		{
    			result.append(COMMA);
    		}
    	}
    	return result.toString();
    }

    /**
     * Inserts the inter-task result that stores the restricted variable ids of the logged in user.
     * The value is empty when info map security is disabled or no ids are restricted.
     * 
     * @throws QueuingException An exception occurred inserting the inter-task result
     */
    protected final void insertRestrictedVariableIdsParam() throws QueuingException
    {
        String restrictedVariableIds = "";
        List<String> restrictedVariableIdList = null;

        // The cache is consulted only when info map security is on. Otherwise the value stays "".
        if (AppCon.getQueueConfig().isInfoMapSecurityEnabled())
        {
        	restrictedVariableIdList = SystemValueInMemoryCache.instance().getRestrictedVariableIds(this.getOwningJob().getExecContext().getUserUniqueName());
        }

        // A null or empty list leaves the value as "".
        if(restrictedVariableIdList!=null && !restrictedVariableIdList.isEmpty())
        {
        	restrictedVariableIds = convertToQuotedString(restrictedVariableIdList);
        }

    	// The parameter is always inserted, even when empty, so the stored process always receives
    	// it.
    	safelyInsertStoredProcParamIntoInterTaskResults(PARAM_NAME_RESTRICTED_VARIABLE_IDS, restrictedVariableIds);
    }

    /**
     * Removes the inter-task result that stores the restricted variable ids of the logged in user.
     * 
     * @throws QueuingException An exception occurred removing the inter-task result
     */
    protected final void removeRestrictedVariableIdsParam() throws QueuingException
    {
    	removeInterTaskResult(PARAM_NAME_RESTRICTED_VARIABLE_IDS);
    }
}

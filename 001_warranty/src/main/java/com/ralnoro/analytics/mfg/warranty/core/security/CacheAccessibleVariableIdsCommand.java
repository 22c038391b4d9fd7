package com.ralnoro.analytics.mfg.warranty.core.security;

import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.security.SystemValueInMemoryCache;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Store which variables are accessible.
 * At the end of the command someone can check cache utilities 
 * for lookups.
 */
public class CacheAccessibleVariableIdsCommand extends BaseCommand {
	/**
	 * Constructor
	 * @param si
	 */
	public CacheAccessibleVariableIdsCommand(SessionInfo si) {
		// Nothing is stored beyond what BaseCommand keeps; the task is built later from the same
		// session info.
		super(si);
	}

	 /**
     * Preprocess
     * @return
     * @see BaseCommand#preprocess()
     */
    protected List<TaskInterface> preprocess() throws WarrantyException {
        ArrayList<TaskInterface> tasks = new ArrayList<TaskInterface>();
        tasks.add(new CacheAccessibleVariableIdsTask(getSessionInfo()));
        return tasks;
    }
    
    /**
     * This task returns nothing. Its only output is the variable IDs it writes into the shared
     * in-memory cache.
     */
    class CacheAccessibleVariableIdsTask extends BaseSqlTask{
    	protected CacheAccessibleVariableIdsTask(SessionInfo si) {
            super(si);
        }
    	/**
    	 * just return true if you populate map with ItemPojos.
    	 */
        public boolean assignInfoMapForSecurity() {
            return true;
        }
    	/**
    	 * We get the variables and store it in the Cache.
    	 */
    	 @SuppressWarnings("unchecked")
         protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {
        	 DataFilterReader reader = new DataFilterReader(getSQLUtil(), dbx);
        	 // SystemValueInMemoryCache is a process-wide singleton, so later lookups read the IDs
        	 // stored here rather than anything this command keeps.
        	 SystemValueInMemoryCache.instance().setVariableIds(reader.getMyAccessibleVariableIds());
        	 return null;
    	 }
    }
}

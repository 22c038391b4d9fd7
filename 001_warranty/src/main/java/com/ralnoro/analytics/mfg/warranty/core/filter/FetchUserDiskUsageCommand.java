/*
 * Builds a DiskUsageHolder for one user: disk usage for all users or just this one, plus that
 * user's filter subset summary. preprocess lists three tasks. FetchUserDiskUsageTask stores a flag
 * under "itcCreateFilterSubsetSummaryTable", and the create and fetch summary tasks run only on
 * that condition. postprocess gathers both results from the job and finds the position of this
 * user's row in the disk usage list.
 */
package com.ralnoro.analytics.mfg.warranty.core.filter;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserIdentity;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DiskUsageHolder;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.UserDiskUsage;

import java.util.ArrayList;
import java.util.List;

public class FetchUserDiskUsageCommand extends BaseCommand {
    private UserIdentity _user;

	/**
	 * 
	 * @param si the user's SessionInfo
	 * @param user the user to fetch disk usage info for
	 */
	public FetchUserDiskUsageCommand(SessionInfo si, UserIdentity user) {
		super(si);
		// A null user means the session's own user.
		if ( user == null ) {
		    user = si.getUserIdentity();
		}
		// Only an admin session may ask about another user. A non-admin naming someone else fails
		// here, before any task is built.
		if ( !si.getUserPrivs().isSWAAdmin() && !user.equals(si.getUserIdentity()) ) {
		    throw new IllegalArgumentException("user param not same as non-admin session user");
		}
		_user = user;
	}

	/**
	 * @return the list of tasks to run
	 * @see com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand#preprocess()
	 */
	protected List preprocess() throws WarrantyException {
		ArrayList tasks = new ArrayList(3);
        FetchUserDiskUsageTask fetchDiskUsageTask = new FetchUserDiskUsageTask(getSessionInfo(),_user);
        CreateFilterSubsetUsageSummaryTableStPTask createSummaryTask = new CreateFilterSubsetUsageSummaryTableStPTask(getSessionInfo(),_user);
        FetchFilterSubsetUsageSummaryTableTask fetchSummaryTask = new FetchFilterSubsetUsageSummaryTableTask(getSessionInfo());
        // only execute the last two tasks if FetchUserDiskUsageTask put 'true' on the
        // "itcCreateFilterSubsetSummaryTable" job variable
        createSummaryTask.setTaskRunConditionName("itcCreateFilterSubsetSummaryTable");
        fetchSummaryTask.setTaskRunConditionName("itcCreateFilterSubsetSummaryTable");
        // The disk usage task comes first because it sets the run condition the other two depend
        // on.
        tasks.add(fetchDiskUsageTask);
        tasks.add(createSummaryTask);
        tasks.add(fetchSummaryTask);
		return tasks;
	}

	/**
	 * @param job
	 * @return DiskUsageHolder
	 * @throws WarrantyException
	 * @see com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand#postprocess(JobInterface)
	 */
	protected Object postprocess(JobInterface job) throws WarrantyException {
		DiskUsageHolder result = null;
		try {
		    List userDiskUsage = (List)job.getInterTaskResult("itcFetchUserDiskUsageTaskResult");
		    // The index stays -1 when it is not looked up, or when the user has no row in the disk
		    // usage list.
		    int filterSubsetInfoDiskUsageIndex = -1;
		    List filterSubsetInfo = (List)job.getInterTaskResult("itcFetchFilterSubsetUsageSummaryTableTask");
		    // don't bother finding the index unless we have results
		    if ( userDiskUsage != null && filterSubsetInfo != null && !filterSubsetInfo.isEmpty() ) {
		        int len = userDiskUsage.size();
		        for ( int i = 0; i < len; i++ ) {
		            UserDiskUsage diskUsage = (UserDiskUsage)userDiskUsage.get(i);
		            if ( _user.equals(diskUsage.getOwner()) ) {
		                filterSubsetInfoDiskUsageIndex = i;
		                break;
		            }
		        }
		    }
		    // The lists go in as read, so either may be null when the job stored nothing under its
		    // key.
		    result = new DiskUsageHolder(userDiskUsage, filterSubsetInfo, filterSubsetInfoDiskUsageIndex);
		} catch (QueuingException qe) {
			throw new WarrantyException("Failed to retrieve results in postprocess", qe);
		}
		return result;
	}
}

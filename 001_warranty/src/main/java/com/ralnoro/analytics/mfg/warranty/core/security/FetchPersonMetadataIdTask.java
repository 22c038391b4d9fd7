/*
 * Resolves a person name to that person's repository ID in the user's foundation repository and
 * publishes the ID as this task's inter-task result, which getResultName names
 * itrQueuingPersonMetadataId.
 */
package com.ralnoro.analytics.mfg.warranty.core.security;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.misc.ExecContext;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseInfoServiceTask;
import com.ralnoro.analytics.mfg.warranty.core.queue.MetadataUtils;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.PersonInterface;

/**
 * Task that returns the metadata ID for a provided person.
 */
public class FetchPersonMetadataIdTask
										extends BaseInfoServiceTask {
	
	// instance members
	private String _personName;
	
	public FetchPersonMetadataIdTask(JobInterface owningJob,
											String		personName) {
		super(owningJob);
		_personName = personName;
	}

	public String getResultName() {
		return "itrQueuingPersonMetadataId";
	}
	
	/**
	 * The repository is opened with the executing user's credential. Any lookup failure is
	 * rethrown as QueuingException with the original as its cause.
	 */
	public void doExecute()
									throws	QueuingException {
		try {			
			ExecContext userCredential = _userServerResources.getUserCredential();
			RepositoryInterface reposIfc = MetadataUtils.getUserFoundationRepository(userCredential);
			PersonInterface personIfc = MetadataUtils.getPerson(_personName, reposIfc);
			String personMetadataId = personIfc.getReposId();			
			insertInterTaskResult(personMetadataId);
		}
		catch (Exception e) {
			throw new QueuingException("Failed to retrieve a list of identity groups (no roles)", e);
		}
		return;
	}

}

package com.ralnoro.analytics.mfg.warranty.core.security;

import com.ralnoro.analytics.mfg.queue.infoserv.LinkedIdentityInfo;
import com.ralnoro.analytics.mfg.queue.itr.NamedTaskResultList;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.misc.ExecContext;
import com.ralnoro.analytics.mfg.queueapi.client.IdentityInfo;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseInfoServiceTask;
import com.ralnoro.analytics.mfg.warranty.core.queue.MetadataUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Rebuilds the listed identities so each one carries only a Read state derived for one smart
 * object, with Write and Delete cleared. It needs "itcRawUserGroupRoleGraph" and
 * "itcListedIdentities" from earlier tasks.
 */
public class TaskDeriveObjectReadPrivsForAllIdentities extends BaseInfoServiceTask
{
	// The content subtype
	private String _contentType;
	
	// The folder path from the server's foundation repository's Root Folder to the location of the smart object
	private String _folderPathToContent;
	
	// The warranty model- or workgroup_seg-specific external ID with which the smart objects are bound to external storage
	private String _externalIdentityId;
	
	public TaskDeriveObjectReadPrivsForAllIdentities(JobInterface owningJob, String contentType, String folderPathToContent, String externalIdentityId)
	{
		super(owningJob);
		
		_contentType = contentType;
		
		// The folder path from the server's foundation repository's Root Folder to the location of the smart object
		_folderPathToContent = folderPathToContent;
		
		// The warranty model- or workgroup_seg-specific external ID with which the smart objects are bound to external storage
		_externalIdentityId = externalIdentityId;
	}
	
	/**
	 * Same name as the list this task consumes, so the derived list takes the place of the one
	 * read in doExecute.
	 */
	public String getResultName()
	{
		return "itcListedIdentities";
	}
	
    public void doExecute() throws QueuingException
    {
		try
		{
			// Retrieve the group membership relationships (without role associations)
			// for this repository
			LinkedIdentityInfo rootIdentity        = (LinkedIdentityInfo) getInterTaskResult("itcRawUserGroupRoleGraph");

			if (rootIdentity == null)
			{
				// Fail if the prior Identity Group processing task has not run
				throw new IllegalStateException("Failed to find raw user/group/role POJOs");
			}

			// Similarly, the applicable Listed Identities (Users and Groups) will have been
			// retrieved from the target Metadata Server
            // The data from the prior steps COULD be a list of just one list or a list of multiple lists,
            // depending upon the processing tasks used to generate the content
            Object results = getInterTaskResult("itcListedIdentities");
            // Removed here because this task publishes its own list under the same name at the
            // end.
            removeInterTaskResult("itcListedIdentities");
            // A flat copy of every sub-list, with duplicates kept. A missing entry reaches addAll
            // as null and fails, which surfaces as the QueuingException below.
            List finalIdentities = new ArrayList();
            // Handle both scenarios: multiple lists of results
            // or just a single list
            if (results instanceof NamedTaskResultList)
            {
            		NamedTaskResultList resList = (NamedTaskResultList) results;
            		List listOfLists = resList.getValues();
            		// Each value must itself be a List of LinkedIdentityInfo, or the cast below
            		// fails.
            		for (int i = 0; i < listOfLists.size(); i++)
                    {
                    		List identities = (List) listOfLists.get(i);
                    		finalIdentities.addAll(identities); // Amalgamate the results
            		}
            }
            else
            {
            		// Handle situation of a single list of identities
            		List identities = (List) results;
        		finalIdentities.addAll(identities);
            }
            
            // Retrieve a Source-agnostic set of identities that defines, if applicable
            // all groups and users with access to the individual smart object
            List privAssignedIdentities = getSmartObjectExplicitPrivilegeIdentities();
            
            for (int identIdx = 0; identIdx < finalIdentities.size(); identIdx++)
    		{
            		LinkedIdentityInfo testIdent = (LinkedIdentityInfo) finalIdentities.get(identIdx);
        		// Reset first, so an identity with no granting match ends with Read 0 even if it
        		// arrived with 1.
        		testIdent.setReadState(0); // This will be "flipped" to 1 if a setting is granted
            		
            		// Stop at the first explicit identity that grants Read
            		boolean foundReadMatch = false;
	            		// The order of the explicit entries matters. The first one that grants
	            		// decides both the Read state and whether the grant is recorded as
	            		// explicit or through a group.
	            		for (int explicitPrivIdentIdx = 0; !foundReadMatch && explicitPrivIdentIdx < privAssignedIdentities.size(); explicitPrivIdentIdx++)
	            		{
            				LinkedIdentityInfo explicitIdent = (LinkedIdentityInfo) privAssignedIdentities.get(explicitPrivIdentIdx);
            				// Only entries whose Read state is 1 can grant. Other states are
            				// skipped, not applied.
            				if (explicitIdent.getReadState() == 1)
            				{
            					foundReadMatch = derivePossibleReadAccessFromExplicitIdentity(testIdent, explicitIdent, rootIdentity);
            				}
                    }
            		
            		// At this point, we DON'T check for explicit denials
            		// as this task is not intended to work "backwards" to a Deny acl type
            		
            		// BUT, we need to ensure all other permissions are effectively "removed"
            		// (they're not guaranteed to be at the outset - if this query is "rerun" after
            		// Read permissions are changed, Write and/or Delete could still be in place)
            		testIdent.setWriteState(0);
            		testIdent.setDeleteState(0);
            		// Runs after the resets above, so none of them remain marked as changes.
            		testIdent.clearChangedFlags(); // MUST clear the dirty flags of all fields, 
                    // as this 'Listed Identity' list is really a pure 'Source' list
            		
    		}
            
            insertInterTaskResult (finalIdentities);

		}
		catch (Exception ex)
		{
			// Any failure here, including a missing graph, a bad cast or a null list, is rethrown
			// with this message.
			throw new QueuingException("Failed to retrieve a list of identity groups (no roles)", ex);
		}
    }
    
    /**
     * Returns true when explicitIdent grants testIdent Read. A case-insensitive name match wins
     * first and is marked explicit. Otherwise, for a group, membership in any same-named group of
     * the graph grants it. On a match the explicit Read state and granting name are copied.
     */
    private boolean derivePossibleReadAccessFromExplicitIdentity (IdentityInfo testIdent, IdentityInfo explicitIdent, LinkedIdentityInfo rootIdentity)
    	throws Exception
	{
    		boolean foundReadMatch = false;
    		
		try
		{
			// First check, bluntly, to identify if the name of the explicitly privileged identity 
			// matches the target identity record (works for both groups and users)
			// This represents an explicit match
			if (explicitIdent.getName().equalsIgnoreCase(testIdent.getName()))
			{
				testIdent.setReadState(explicitIdent.getReadState());
				testIdent.setIsExplicitlyPrivileged(true, explicitIdent.getName());
				foundReadMatch = true;
			}
			else if (explicitIdent.getIsGroup()) // For all groups, check for presence of identity as member of the grant-holding group
			{
				// Before we apply any group-based logic, create a List of the applicable groups
				// as specified in the parameter passed in
			    List allExplicitGroupInstancesByName = new ArrayList();
			    // Several groups in the graph can share this name, and each is checked until one
			    // contains testIdent.
			    MetadataUtils.findIdentityGroupsMatchingName(allExplicitGroupInstancesByName, rootIdentity, explicitIdent.getName());
			    
				for (int groupIdx = 0; !foundReadMatch && groupIdx < allExplicitGroupInstancesByName.size(); groupIdx++)
				{
					LinkedIdentityInfo explicitGroupInContext = (LinkedIdentityInfo) allExplicitGroupInstancesByName.get(groupIdx);
					// Next check if the target identity is a member of an identity group that has been
					// explicitly added to the ACL associated with the smart object
					// This uses the 'in context' version of the explicitly granted group
					LinkedIdentityInfo foundGrantingIdentity = MetadataUtils.findIdentityGroupWithTargetAsMember(explicitGroupInContext, testIdent.getName());

					if (foundGrantingIdentity != null)
					{
						// distribute Read Right to the target identity (group or user)
						testIdent.setReadState(explicitIdent.getReadState());
						// false records the grant as coming through the group rather than a direct
						// entry.
						testIdent.setIsExplicitlyPrivileged(false, explicitIdent.getName());
						// Ends the group loop
						foundReadMatch = true;
					}
				}
				
			}

			return foundReadMatch;
		}
		catch (Exception ex)
		{
			// Rethrown unchanged; doExecute wraps it.
			throw ex;
		}
	}
    
    /**
     * Looks up the explicit entries for the folder path, content type and external ID given to the
     * constructor, using the job user's credential.
     */
    private List getSmartObjectExplicitPrivilegeIdentities() throws Exception
    {
	    	// This task runs using user credentials
        ExecContext userCredential = _userServerResources.getUserCredential();
    	
		// Retrieve a Source-agnostic set of identities that defines, if applicable
		// all groups and users with access to the individual smart object
        List smartObjectPrivIdentities = 
            MetadataUtils.getSmartObjectExplicitPrivilegeIdentities(userCredential, _folderPathToContent, _contentType, _externalIdentityId, null);
        
        return smartObjectPrivIdentities;
    }
    
}

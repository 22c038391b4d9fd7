package com.ralnoro.analytics.mfg.warranty.core.security;

import com.ralnoro.analytics.mfg.queue.infoserv.LinkedIdentityInfo;
import com.ralnoro.analytics.mfg.queueapi.client.QueueClientUtil;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.queue.MetadataUtils;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contains utility methods for identity traversal in security contexts.
 */
public class SecurityUtil 
{	
	 //Converts all of the accounts registered to the Warranty roles to a list of person identities.
	public static List	getPersonIdentitiesRegisteredToWarrantyRoles(LinkedIdentityInfo rootIdentity)	throws WarrantyException
	{
		// Returns a new list on success and never returns null. The mandatory role names are read
		// inside the try, so a configuration failure also becomes a WarrantyException.
		List			foundIdentities	= null;
		
		try
		{
			String	infoConsumerRoleName			= Configuration.SYSTEM_INFORMATION_CONSUMER_ROLE_NAME.getValue();
			String	dataAnalystRoleName				= Configuration.SYSTEM_DATA_ANALYST_ROLE_NAME.getValue(); 
			String	dataAdministratorsRoleName		= Configuration.SYSTEM_DATA_ADMINISTRATORS_ROLE_NAME.getValue();
			String	batchAdministratorsRoleName		= Configuration.SYSTEM_BATCH_ADMINISTRATOR_ROLE_NAME.getValue();
			String	systemAdministratorsRoleName	= Configuration.SYSTEM_SYSTEM_ADMINISTRATOR_ROLE_NAME.getValue();
			
			//Create list to store what we find.
			foundIdentities = new ArrayList();
			
			//Set up Map for all traversed groups
			Map alreadyTraversedGroups = new HashMap();
			
			//Create the list of identities registered to specified role(s).
			MetadataUtils.getPersonMemberIdentitiesFromRole(foundIdentities, 
												alreadyTraversedGroups,
												infoConsumerRoleName, rootIdentity);
			
			// The same found list and traversed-group map are reused for every role. Results
			// accumulate in role order, and groups visited under earlier roles stay recorded for
			// later lookups.
			MetadataUtils.getPersonMemberIdentitiesFromRole(foundIdentities, 
					alreadyTraversedGroups,
					dataAnalystRoleName, rootIdentity);

			MetadataUtils.getPersonMemberIdentitiesFromRole(foundIdentities, 
					alreadyTraversedGroups,
					dataAdministratorsRoleName, rootIdentity);
			
			MetadataUtils.getPersonMemberIdentitiesFromRole(foundIdentities, 
					alreadyTraversedGroups,
					batchAdministratorsRoleName, rootIdentity);
			
			MetadataUtils.getPersonMemberIdentitiesFromRole(foundIdentities, 
					alreadyTraversedGroups,
					systemAdministratorsRoleName, rootIdentity);
			
			/*This needs to be handled differently. If it's empty, it means the deny access role name
			 * is not in use, so ignore it.*/
			String	optionalDenyAccessToEIRoleName				= Configuration.SYSTEM_DENY_EI_ACCESS_ROLE_NAME.getValue();
			
			if	(!QueueClientUtil.isEmpty(optionalDenyAccessToEIRoleName))
			{
				MetadataUtils.getPersonMemberIdentitiesFromRole(foundIdentities, 
						alreadyTraversedGroups,
						optionalDenyAccessToEIRoleName, rootIdentity);
			}
			

		}
		catch  (Exception ex)
		{
			throw	new WarrantyException("Failed to obtain a list of users registered to Warranty roles", ex	);
		}
		
		return	foundIdentities;
	}
}

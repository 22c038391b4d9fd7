package com.ralnoro.analytics.mfg.warranty.core.security;

import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.IdentityInfo;
import com.ralnoro.analytics.mfg.queueapi.client.JobSpec;
import com.ralnoro.analytics.mfg.queueapi.client.QueueClientUtil;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.WarrantyApplicationInitializer;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.security.SystemValueInMemoryCache;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserPrivs;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.security.client.CurrencyItem;
import com.ralnoro.analytics.mfg.warranty.coreapi.security.client.RemoteSecurityManagerInterface;
import com.ralnoro.analytics.mfg.warranty.coreapi.security.client.UserAttributes;
import com.ralnoro.analytics.mfg.warranty.coreapi.user.client.LocaleList;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * Remote security entry point. Each call builds a fresh command or reads a cache, then casts the
 * untyped result to the declared type. Any failure is rethrown as WarrantyException with the
 * original cause attached. populateMetadataObjectMirror is the exception and throws
 * RemoteException.
 */
public class RemoteSecurityManagerImpl implements RemoteSecurityManagerInterface {

    private static final long serialVersionUID = 16448L;

    /**
     * only one attribute, the sessionInfo instance
     */
    private SessionInfo _sessionInfo;

    /**Used as a runtime attribute to determine the minimum security context, attributes record level needed to proceed with execution. 
     */
    public	static final	String	SESSIONPROPNAME_MINIMUM_SECURITY_LEVEL	= "minSecurityLevel";

	/**
	 * getSessionInfo()
	 * 
	 * @return SessionInfo
	 */
	public SessionInfo getSessionInfo() {
		return _sessionInfo;
	}

	/**
	 * Close all services associated with this session.
	 * 
	 * @throws WarrantyException
	 */
	public synchronized void close() throws WarrantyException {
	}

    /**
     * A failure while reaching the queue manager surfaces as WarrantyException, not as false.
     * Callers can therefore tell "not initialized" apart from "could not ask".
     */
    public  boolean	getQueuingIsInitialized()	throws WarrantyException		
    {
    	try
    	{
    		return	AppCon.getQueueManager().isInitialized();
    	}
		catch (Exception  ex) 
		{
			throw	new WarrantyException("Failed to test if Queuing is initialized", ex	);
		}
    }
    
	/**
	 * sbErrorInfo is handed straight to hasServerFatalErrors, so any error detail ends up in the
	 * caller's own buffer.
	 */
	public boolean getServerHasFatalErrors(StringBuffer sbErrorInfo)  throws WarrantyException
	 {
		try
		{
			return	AppCon.getQueueManager().getFatalServerErrorRegistration().hasServerFatalErrors(sbErrorInfo);
		}
		catch (Exception  ex) 
		{
			throw	new WarrantyException("Failed to test if server has fatal errors", ex	);
		}
	}

    public boolean getLicenseCheckPassed()  throws WarrantyException 
    {
        //No license check is performed here; always report it as passed.
    	return	true;
    }
    

    /**
     * Read from the shared SystemValueInMemoryCache instance. getAvailableCurrencies branches on
     * this same flag.
     */
    public String getMultipleCurrencySupportFlag()  throws WarrantyException 
    {
    	return	SystemValueInMemoryCache.instance().getMultipleCurrencySupportFlag();
    }

    /**
     * Same cache as the flag above. With currency support off, this code is the only entry in
     * getAvailableCurrencies.
     */
    public String getMultipleReferenceBaseCurrencyCode()  throws WarrantyException 
    {
    	return	SystemValueInMemoryCache.instance().getMultipleReferenceBaseCurrencyCode();
    }

	/**
	 * Returns the command's result with an unchecked cast. A null from execute is returned as
	 * null, and a wrong element type only fails when an element is read.
	 */
	public List<IdentityInfo> getGroups(SessionInfo sessionInfo) throws WarrantyException 
	{
		List<IdentityInfo> groups = null;

		try {
			FetchAllNonRoleIdentityGroupsCommand cmd = new FetchAllNonRoleIdentityGroupsCommand(sessionInfo);

			groups = (List<IdentityInfo>)cmd.execute();
		}
		catch (Exception  ex) 
		{
			throw	new WarrantyException("Failed to get the list of available identity groups", ex	);
		}
		
		return	groups;
	}

	/**
	 * Same pattern as getGroups: the result is returned unchecked, and a null result passes
	 * through.
	 */
	public List<IdentityInfo> getUsers(SessionInfo sessionInfo) throws WarrantyException 
	{
		List<IdentityInfo> users = null;

		try {
			FetchAllWarrantyUsersCommand cmd = new FetchAllWarrantyUsersCommand(sessionInfo);

			users = (List<IdentityInfo>)cmd.execute();
		}
		catch (Exception  ex) 
		{
			throw	new WarrantyException("Failed to get the list of available users", ex	);
		}
		
		return	users;
	}

    /**
     * metadataUserName goes to the command together with the session. The result is cast to
     * UserPrivs, and a null result is returned as null.
     */
    public UserPrivs getUserPrivileges(SessionInfo sessionInfo, String metadataUserName) throws WarrantyException 
    {
        UserPrivs userPrivs = null;
        
        try
        {
            FetchUserPrivilegesCommand cmd = new FetchUserPrivilegesCommand(sessionInfo, metadataUserName);
            
            userPrivs = (UserPrivs)cmd.execute();
        }
        catch (Exception  ex) 
		{
			throw	new WarrantyException("Failed to get the user's privileges", ex	);
		}
        
        return  userPrivs;
    }

	/**
	 * The list is application-wide, so every session gets the same result.
	 */
	public LocaleList getApprovedLocales(SessionInfo sessionInfo) throws WarrantyException {
		return WarrantyApplicationInitializer.getSASApprovedLocales();
	}

	/**
	 * Refreshes the user attributes for the given session and, if information map
	 * security is enabled, the user's security settings.
	 * 
	 * @param sessionInfo
	 * @return UserAttributes
	 * @throws WarrantyException
	 */
	public UserAttributes refreshUserAttributes(SessionInfo sessionInfo)
			throws WarrantyException {
		UserAttributes userAttributes = null;
		
		try
		{
			RefreshUserAttributesCommand cmd = new RefreshUserAttributesCommand(sessionInfo);
			
			userAttributes = (UserAttributes)cmd.execute();	
			
			/*Now, see if it's necessary to configure Metadata Object Security Settings during the login process.*/
			if  (AppCon.getQueueConfig().isInfoMapSecurityEnabled())
			{
				// Runs only after the attribute refresh has succeeded. If this second command
				// fails, the attributes already fetched are dropped and a WarrantyException is
				// thrown instead.
				RefreshUserSecuritySettingCommand cmd2 = new RefreshUserSecuritySettingCommand(sessionInfo);
				
				//Do nothing for now with return value
				cmd2.execute();
			}
			
			return userAttributes;
		}
		catch (Exception  ex)
		{
			throw	new WarrantyException("Failed to refresh the user's privileges", ex	);
		}
	}

	/**
	 * Refreshes the user attributes for the given session using the given currency code.
	 * 
	 * @param sessionInfo the user state to refresh
	 * @param currencyCode the currencycode to set
	 * @return UserAttributes
	 * @throws WarrantyException
	 */
	public UserAttributes refreshUserAttributes(SessionInfo sessionInfo, String currencyCode) throws WarrantyException {
		UserAttributes userAttributes = null;
		
		try
		{
			// Unlike the one-argument form, this overload never refreshes info map security
			// settings, whatever the queue configuration says.
			RefreshUserAttributesCommand cmd = new RefreshUserAttributesCommand(sessionInfo, currencyCode);
			
			userAttributes = (UserAttributes)cmd.execute();
		}
		catch (Exception  ex)
		{
			throw	new WarrantyException("Failed to refresh the user's privileges", ex	);
		}
		
		
		return userAttributes;
	}
	
	/**Populates the Metadata cache mirror with the latest user read privilege list upon logon. This is only done
	 * when the Metadata cache mirror is enabled and initialized.
	 * @param sessionInfo	the <CODE>SessionInfo</CODE> to use.
	 * @throws RemoteException	in the event that anything goes wrong.
	 */
	public void populateMetadataObjectMirror(SessionInfo	sessionInfo)	throws RemoteException
	{
		// Does nothing unless the cache mirror setting is on and the mirror is initialized. Both
		// are checked on every call, and skipping is silent.
		try
		{
			//Check to make sure the mirror cache is enabled
			if  ((Configuration.USE_METADATA_CACHE_MIRROR.getBooleanValue()) &&
					(WarrantyApplicationInitializer.isMirrorInitialized()))
			{
				//Time it for measurement purposes
				long			msStartTime = System.currentTimeMillis();
					
				PopulateMetadataMirrorWithLatestUserReadPrivsCommand  cmd = new PopulateMetadataMirrorWithLatestUserReadPrivsCommand(sessionInfo);
				
				//Do nothing for now with return value
				cmd.execute();	
				
				long			msEndTime = System.currentTimeMillis();
						
					
				// The elapsed time covers only the command execution and uses wall-clock
				// milliseconds.
				System.out.println("Login read privileges update: " + QueueClientUtil.displayTimeStandard(msEndTime - msStartTime, false));
			}
		}
		catch(Exception ex)
		{
			throw	new RemoteException("Failed to refresh the user's privileges", ex	);
		}
	}
	
    public List<CurrencyItem> getAvailableCurrencies(SessionInfo sessionInfo) throws WarrantyException 
    {
        List<CurrencyItem> currencies = null;
    	try
		{
			String mcFlag = SystemValueInMemoryCache.instance().getMultipleCurrencySupportFlag();
			
			// The flag is compared case-insensitively against "Y". "y" or "Y" gives the full list,
			// while null, "", "N" or any other value gives the single base-currency list.
			if  ((QueueClientUtil.isEmpty(mcFlag)) || (!mcFlag.equalsIgnoreCase("Y")))
				/*Simply create a list of a single item, the reference base currency, and send it back*/
			{
				currencies =	new ArrayList<>();
				
				String defaultCurrencyCode = SystemValueInMemoryCache.instance().getMultipleReferenceBaseCurrencyCode();
				
				// If the base currency code is empty, the returned list is empty but never null.
				if (!QueueClientUtil.isEmpty(defaultCurrencyCode))
					/*Add this and return it*/
					currencies.add(new CurrencyItem(defaultCurrencyCode, defaultCurrencyCode));
			}
			else
			{
		        FetchAllAvailableCurrenciesCommand cmd = new FetchAllAvailableCurrenciesCommand(sessionInfo);
		        
		        // The multi-currency list is whatever the command returns, cast unchecked.
		        currencies = (List<CurrencyItem>)cmd.execute();
			}
		}
		catch (Exception  ex) 
		{
			throw	new WarrantyException("Failed to refresh the user's privileges", ex	);
		}
        
        return  currencies;
    }
    
    /**returns the list of identities who are associated with a given data selection and their linked access privileges for the object in question.
     * @param dataSelectId	the dataSelectId being used
     * @return	an initialized <CODE>List</CODE> of unique <CODE>IdentityInfo</CODE> instances for the 
     * identity objects found.
     * @throws WarrantyException	on general error
     */
    public List<IdentityInfo>   getIdentitiesAndReadAccessPrivsForDataSelection(SessionInfo sessionInfo, ID dataSelectId)	throws WarrantyException
    {
		List<IdentityInfo> authorizedIdents = null;
		
		try
		{
			// This content type name must match the one used in shareDataSelection, or reads and
			// updates would target different object types.
			FetchIdentitiesHavingReadAccessToObjectCommand cmd = new FetchIdentitiesHavingReadAccessToObjectCommand(sessionInfo, 
																								dataSelectId, 
																								"WarrantyDataSelectionDefinition");
			
			authorizedIdents = (List<IdentityInfo>)cmd.execute();
		}
		catch (Exception  ex) 
		{
			throw	new WarrantyException("Failed to retrieve identities who can access data selection", ex	);
		}
		
		return authorizedIdents;
    }
    
    /**returns the list of identities who are associated with a given report and their linked access privileges for the object in question.
     * @param reportId	the reportID being used
     * @return	an initialized <CODE>List</CODE> of unique <CODE>IdentityInfo</CODE> instances for the 
     * identity objects found.
     * @throws WarrantyException	on general error
     */
    public List<IdentityInfo>   getIdentitiesAndReadAccessPrivsForAnalyticReport(SessionInfo sessionInfo, ID reportId)	throws WarrantyException
    {
		List<IdentityInfo> authorizedIdents = null;
		
		try
		{
			// Must match the type name used in shareReport.
			FetchIdentitiesHavingReadAccessToObjectCommand cmd = new FetchIdentitiesHavingReadAccessToObjectCommand(sessionInfo, 
																								reportId, 
																								"WarrantyAnalyticReportDefinition");
			
			authorizedIdents = (List<IdentityInfo>)cmd.execute();
		}
		catch (Exception  ex) 
		{
			throw	new WarrantyException("Failed to retrieve identities who can access report", ex	);
		}
		
		return authorizedIdents;
    }
    
    /**
     * Updates the identities who can read the given data selection.
     * @param sessionInfo	the <CODE>SessionInfo</CODE> to use
     * @param dataSelectId	the <CODE>ID</CODE> of the data selection object being shared.
     * @param identsToGrantReadPrivs	a <CODE>List</CODE> of unique <CODE>IdentityInfo</CODE> instances
     * used to identify the users/groups to grant read access to or to remove it from.
     * @param setSharedFlag	a <CODE>boolean</CODE> used to identify whether to set sharing or to unshare it.
     * @throws WarrantyException
     */
    public void   shareDataSelection(	SessionInfo sessionInfo, 
    		                                    ID dataSelectId,
    		                                    List<IdentityInfo>	identsToGrantReadPrivs,
    		                                    boolean	setSharedFlag)	throws WarrantyException
    {
		
		try
		{
			// Per its Javadoc, setSharedFlag decides whether the listed identities gain read
			// access or lose it. The list is passed on as given.
			UpdateIdentitiesWhoCanAccessObjectCommand cmd = new UpdateIdentitiesWhoCanAccessObjectCommand(sessionInfo, 
																								dataSelectId, 
																								"WarrantyDataSelectionDefinition", 
																								identsToGrantReadPrivs, setSharedFlag);
			
			cmd.execute();
		}
		catch (Exception  ex) 
		{
			throw	new WarrantyException("Failed to retrieve identities who can access report", ex	);
		}
    }
    
    /**
     * Updates the identities who can read the given report.
     * @param sessionInfo	the <CODE>SessionInfo</CODE> to use
     * @param reportId	the <CODE>ID</CODE> of the report being shared.
     * @param identsToGrantReadPrivs	a <CODE>List</CODE> of unique <CODE>IdentityInfo</CODE> instances
     * used to identify the users/groups to grant read access to or to remove it from.
     * @param setSharedFlag	a <CODE>boolean</CODE> used to identify whether to set sharing or to unshare it.
     * @throws WarrantyException
     */
    public void   shareReport(	SessionInfo sessionInfo, 
    		                                    ID reportId,
    		                                    List<IdentityInfo>	identsToGrantReadPrivs,
    		                                    boolean	setSharedFlag)	throws WarrantyException
    {
		try
		{
			UpdateIdentitiesWhoCanAccessObjectCommand cmd = new UpdateIdentitiesWhoCanAccessObjectCommand(sessionInfo, 
																								reportId, 
																								"WarrantyAnalyticReportDefinition", 
																								identsToGrantReadPrivs, setSharedFlag);
			
			cmd.execute();
		}
		catch (Exception  ex) 
		{
			throw	new WarrantyException("Failed to retrieve identities who can access report", ex	);
		}
    }
    
    /**
	 * Given an existing <CODE>IdentityInfo</CODE> instance corresponding to an identity group, retrieves 
	 * the identities who have been <I>directly</I> assigned to this group.
	 * 
	 * @param group	the <CODE>IdentityInfo</CODE> for the group in question.
	 * @return the direct members of the group
	 * @throws WarrantyException in the event that anything untoward is encountered.
	 */
    public List<IdentityInfo>	getDirectMembersOfGroup(SessionInfo sessionInfo, IdentityInfo group)	throws WarrantyException
    {
		List<IdentityInfo> members = null;
		
		try
		{
			/*Execute the command to determine the member identities of the group.*/
			FetchDirectMembersOfGroupCommand cmd = new FetchDirectMembersOfGroupCommand(sessionInfo, group);
			
			members = (List<IdentityInfo>)cmd.execute();
		}
		catch (Exception  ex) 
		{
			throw	new WarrantyException("Failed to retrieve identities that are direct members of a group", ex	);
		}
		
		return members;
    }
    
	public boolean isAnalysisRunningInJob(SessionInfo sessionInfo, ID analysisId) throws WarrantyException {
		boolean matched = false;

		try {
			// Looks for an "AnalyticRunJob" keyed on the ID's internal representation. A null
			// analysisId fails here and is rethrown as WarrantyException, not reported as false.
			JobSpec runningJobSpec =
					AppCon.getQueueManager().findJobBySubjectId("AnalyticRunJob", analysisId.getInternalRep(), true);
			matched = (runningJobSpec != null) ? true : false;
		} catch (Exception  ex) {
			throw	new WarrantyException("Failed to retrieve identities that are direct members of a group", ex	);
		}
		
		return matched;
	}
	
    /**
     * Returns the list of users and groups (e.g. identities) with read access privileges needed for a new object.
     * @param sessionInfo
     * @return the identities found
     * @throws WarrantyException
     */
    public List<IdentityInfo>   getIdentitiesAndReadAccessPrivsForAnalyticReport(SessionInfo sessionInfo)	throws WarrantyException
    {
		List<IdentityInfo> authorizedIdents = null;
		
		try
		{
			// Takes no object ID, because it lists the identities to grant read access on a new
			// object. It shares its name with the report overload, so the argument count picks
			// which one runs.
			FetchIdentitiesForNewObjectCommand cmd = new FetchIdentitiesForNewObjectCommand(sessionInfo);
			
			authorizedIdents = (List<IdentityInfo>)cmd.execute();	
		}
		catch (Exception  ex) 
		{
			throw	new WarrantyException("Failed to retrieve identities who can access report", ex	);
		}
		
		return authorizedIdents;
   }
    
}

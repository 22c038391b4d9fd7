/*
 * Holds process-wide, in-memory lookups for users and variables behind a lazily created singleton.
 * It keeps two user-keyed maps (user name to display name, and user name to accessible variable
 * IDs), the multiple-currency flag and base currency code, and the full list of variable IDs. The
 * restricted variables for a user are derived from the full list and that user's accessible list,
 * so setVariableIds and insertAccessibleVariablesFor must be called before
 * getRestrictedVariableIds gives a useful result.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.security;

import com.ralnoro.analytics.mfg.queueapi.client.QueueClientUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemValueInMemoryCache
{
	private static SystemValueInMemoryCache _instance = null;
	private final static String YES_FLAG = "Y";

	private SystemValueInMemoryCache ()
	{
		// disable the default constructor
	}
	
	/**
	 * Synchronized so that concurrent first callers cannot each create their own instance.
	 */
	public static synchronized SystemValueInMemoryCache instance ()
	{
		if (_instance == null)
		{
			_instance = new SystemValueInMemoryCache ();
		}
		return _instance;
	}
	
	private Map<String, String> _nameKeyToDisplayNameMapper = new HashMap<String, String> ();
	/**
	 * The list is stored as passed in, so later changes the caller makes to that list show up
	 * here.
	 */
	private Map<String, List<String>> _nameKeyToAccessibleVariablesMapper = new HashMap<String, List<String>> ();
	private String _multipleCurrencySupportOn = null;
	private String _referenceBaseCurrencyCode = null;
	private List<String> _allVariableIds = null;
	
	/**
	 * A display name that QueueClientUtil.isEmpty reports as empty is replaced by the user name,
	 * so the map never holds an empty display name.
	 */
	public synchronized void insertUserNameDisplayNamePair (String userName, String userDisplayName)
	{
		if (QueueClientUtil.isEmpty (userDisplayName))
			userDisplayName = userName;
				
		_nameKeyToDisplayNameMapper.put (userName, userDisplayName);
	}
	
	public synchronized void insertAccessibleVariablesFor (String uniqueUserName, List<String> variableIds)
	{
		_nameKeyToAccessibleVariablesMapper.put (uniqueUserName, variableIds);
	}
	
	public synchronized List<String> getAccessibleVariablesFor (String uniqueUserName)
	{
		return _nameKeyToAccessibleVariablesMapper.get (uniqueUserName);
	}
	
	public synchronized void removeAccessibleVariablesFor (String uniqueUserName)
	{
		_nameKeyToAccessibleVariablesMapper.remove (uniqueUserName);
	}	
	
	/**
	 * @return the display name of the user if maintained by the security administrator
	 *         or the natural user name, if not maintained 
	 */
	public synchronized String getDisplayNameForUserName  (String userName)
	{
		String displayName = _nameKeyToDisplayNameMapper.get (userName);
		
		// This also covers a user name that was never inserted, since get returns null; an unknown
		// user "jsmith" therefore gets "jsmith" back.
		if (QueueClientUtil.isEmpty (displayName))
			displayName = userName;
		
		return displayName;
	}
	
	public void setMultipleCurrencySupportFlag (String flag)
	{
		_multipleCurrencySupportOn = flag;
	}
	
	public String getMultipleCurrencySupportFlag ()
	{
		return _multipleCurrencySupportOn;
	}
	
	public void setMultipleReferenceBaseCurrencyCode (String code)
	{
		_referenceBaseCurrencyCode = code;
	}
	
	public String getMultipleReferenceBaseCurrencyCode ()
	{
		return _referenceBaseCurrencyCode;
	}
	
	/**
	 * Only "Y", in any letter case, enables the option; "y" gives true, while null, "N" or any
	 * other text gives false.
	 */
	public boolean isMCSEnabled ()
	{
		boolean isMCSEnabled = false;
		
		String mcsFlag = getMultipleCurrencySupportFlag ();
		
		if (mcsFlag != null)
		{
			if (mcsFlag.equalsIgnoreCase (YES_FLAG))
			{
				isMCSEnabled = true;
			}
		}
		
		return isMCSEnabled;
	}
	
	public void setVariableIds (List<String> allVariableIds)
	{
		_allVariableIds = allVariableIds;
	}
	
	
	public List<String> getRestrictedVariableIds (String uniqueUserName)
	{
		List<String> accessibleVariableIds = getAccessibleVariablesFor (uniqueUserName);
		return getRestrictedVariableIds (accessibleVariableIds);
	}
	
	/**
	 * Returns every ID in the full list that the accessible list lacks: with all = [a, b, c] and
	 * accessible = [b], the result is [a, c]. If no full list has been set, the result is an empty
	 * list.
	 */
	private List<String> getRestrictedVariableIds (List<String> accessibleVariableIds)
	{
		List<String> restrictedVarIds = new ArrayList<String> (5);
		
		if (_allVariableIds != null)
		{
			if (accessibleVariableIds == null || accessibleVariableIds.isEmpty ())
			{
				// A null or empty accessible list restricts every variable, and the cached list
				// itself is returned rather than a copy.
				restrictedVarIds = _allVariableIds;
			}
			else
			{
				for (int index = 0; index < _allVariableIds.size (); index++)
				{
					String varId = _allVariableIds.get (index);
					
					if (!accessibleVariableIds.contains (varId))
					{
						restrictedVarIds.add (varId);
					}
				}
			}
		}
		
		return restrictedVarIds;
	}
}

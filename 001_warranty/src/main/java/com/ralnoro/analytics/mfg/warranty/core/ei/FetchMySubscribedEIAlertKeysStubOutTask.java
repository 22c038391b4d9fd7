/*
 * Fills in the subscribed Emerging Issues alert keys from a sample class instead of a real lookup.
 * execute loads that class by name and asks it for a comma-separated alert ID string, using the EI
 * type and the session locale. It splits the string into Integer keys and turns each key into a
 * graphics descriptor with a null result. It then stores that list as an inter-task result.
 * getMyAlertIDs exposes the raw string, which is set only once execute has run.
 */
package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queue.task.TaskJava;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.stub.ISampleMyEIAlertIDs;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertGraphicsDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class FetchMySubscribedEIAlertKeysStubOutTask extends TaskJava implements FetchMySubscribedEIAlertKeysTaskIfc
{
	private SessionInfo _si;
	private EIType _eiType;
	private String _myAlertIDsStr;
	
	public FetchMySubscribedEIAlertKeysStubOutTask(SessionInfo si, EIType eiType)
	{
		super(null);
		_si = si;
		_eiType = eiType;	
	}
	
	public String getResultName() 
	{
		return "itcFetchMySubscribedEIAlertKeysTask";
	}

	/**
	 * Execute the Task.  Loads the sample stub class, reads its comma separated
	 * alert IDs and stores them as graphics descriptors in the inter-task result.
	 */
	public void execute() throws QueuingException {
		
		try 
		{
			// 1. Load the sample stub that supplies the alert IDs
			Class theClass = Class.forName("com.ralnoro.analytics.mfg.warranty.core.ei.SampleMyEIAlertIDs");
			ISampleMyEIAlertIDs stub = (ISampleMyEIAlertIDs)theClass.newInstance();
						
			_myAlertIDsStr = stub.getSampleMyAlertIDs(_eiType,_si.getLocale());	
			if (_logger.isInfoEnabled())
			{
				// The job comment is written only when info logging is enabled.
				this.getOwningJob().logJobComment("Canned XML: " + _myAlertIDsStr);									
			}
			
			insertInterTaskResult(getEIAlertGraphicsDescriptors(convertStringToList(_myAlertIDsStr)));
		}
		catch (Exception e)
		{
			// Any failure in loading, parsing or storing ends up here. Examples are a missing
			// class or a non-numeric key.
			throw new QueuingException("", e);
		}
		
	}
	
	private List getEIAlertGraphicsDescriptors(List alertKeysList)
	{
		List eiAlertGraphicsDescriptors = new ArrayList();
		
		// A null list yields an empty descriptor list.
		if(alertKeysList != null)
		{
			Iterator alertKeysIterator = alertKeysList.iterator();
			while(alertKeysIterator.hasNext())
			{
				// The Integer is turned back into text, so the text is normalized: the key "007"
				// becomes 7 and then the ID "7".
				String alertKeyId = String.valueOf(alertKeysIterator.next());
				EIAlertGraphicsDescriptor alertGraphicsDescriptor = new EIAlertGraphicsDescriptor(new ID(alertKeyId), null);
				eiAlertGraphicsDescriptors.add(alertGraphicsDescriptor);
			}
		}
		
		return eiAlertGraphicsDescriptors;
	}	
	
	public String getMyAlertIDs()
	{
		// This is null until execute has run.
		return _myAlertIDsStr;
	}
	
	private List convertStringToList(String alertKeysStr)
	{
		// StringTokenizer skips empty tokens, so "3,,5" yields two keys, not three.
		StringTokenizer stringTokenizer = new StringTokenizer(alertKeysStr, ",");
		ArrayList myAlertKeys = new ArrayList();
		
		while(stringTokenizer.hasMoreElements())
		{
			String alertKey = (String)stringTokenizer.nextElement();
			alertKey = alertKey.trim();
			// The input "3, 5" gives [3, 5] after trimming. A non-numeric token throws
			// NumberFormatException, which execute wraps.
			myAlertKeys.add(new Integer(alertKey));
		}
		
		return myAlertKeys;
	}
}

/*
 * Returns new batch job ids as strings taken from IDHelper.newJobId, through one lazily created
 * shared instance; id generation is synchronized.
 */
package com.ralnoro.analytics.mfg.warranty.core.queue;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;

public class BatchJobIdGeneratorBridge
{
	private static BatchJobIdGeneratorBridge _instance=null;
	
	public static BatchJobIdGeneratorBridge instance()
	{
		if (_instance==null)
		{
			_instance=new BatchJobIdGeneratorBridge();
		}
		
		return _instance;
	}
	
	public synchronized String nextUniqueBatchJobId()
	{
		ID nextJobId=IDHelper.newJobId();
		return nextJobId.getInternalRep();
	}
}

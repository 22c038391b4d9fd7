package com.ralnoro.analytics.mfg.warranty.core.analysis;

import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSASCatalogTask;
import com.ralnoro.analytics.mfg.warranty.core.stub.ISampleGraphData;
import com.ralnoro.analytics.mfg.warranty.core.util.MiscUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisResult;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisStatus;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

/**
 * This task fetches the results associated with an analysis. Depending on the configured operating mode, it will execute
 * in real mode ( reading the results from the SAS catalog ) or stub mode ( returning a dummy analysis results )
 * <p>
 * <B>NOTES:<B>
 * <p>
 * It reads the analysis from the inter-task data slot.
 * <p>
 * It stores the analysis result in the inter-task data slot.
 */
public class FetchAnalysisResultTask extends BaseSASCatalogTask
{

	/**
	 * Passed unchanged to the catalog read of the analysis result.
	 */
	private boolean _clone;
	/**
	 * Set at the start of each doExecute; both retrieval helpers depend on it.
	 */
	private Analysis _anal;

	public FetchAnalysisResultTask( SessionInfo si, boolean clone )
	{
		super( si );

		_clone = clone;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralnoro.analytics.mfg.queue.task.BaseTask#doExecute()
	 */
	protected Object doExecute() throws WarrantyException, QueuingException
	{
		_anal = (Analysis)getInterTaskResult( Analysis.class.getName(), false );

		// Only a READY analysis with an id is read; otherwise null is returned and nothing is
		// inserted into the job.
		if( _anal == null || _anal.getAnalysisId() == null || !AnalysisStatus.READY.equals( _anal.getStatus() ) )
			return null;

		AnalysisResult result = null;

		if( result == null )
		{
			// if we are not testing against stubs
			if( !Configuration.isStubOutModeEnabled() )
			{
				result = doRealResultsRetrieval();
			}
			else
			// operating mode is such that we return a stub object
			{
				// Stub mode is selected by configuration at each execution.
				result = doExecuteInStubMode();
			}
		}

		// publish the result to the inter-task container
		insertInterTaskResult( AnalysisResult.class.getName(), result );

		// return the result
		return result;
	}

	/**
	 * Reads results for the real use case.
	 */
	private AnalysisResult doRealResultsRetrieval() throws WarrantyException
	{
		// The analysis's own locale is used here, whereas stub mode uses the session locale.
		return MiscUtil.readAnalysisResult( getSessionInfo(), _anal.getAnalysisId(), _anal.getLocale(), _clone, this );
	}

	/**
	 * Executes in stub mode - returns a dummy objects
	 */
	private AnalysisResult doExecuteInStubMode() throws WarrantyException
	{
		AnalysisResult result = null;

		try
		{
			// create the stub implementation via reflection
			Class theClass = Class.forName( "com.ralnoro.analytics.mfg.warranty.core.data.SampleGraphData" );
			ISampleGraphData stub = (ISampleGraphData)theClass.newInstance();

			// delegate work to the stub
			result = stub.createSampleResult( _anal.getAnalysisType(), getSessionInfo().getLocale(), _anal.getAnalysisId() );
		}
		catch( Exception exp )
		{
			// Any reflection or stub failure, such as an absent class or wrong type, surfaces as
			// this WarrantyException.
			throw new WarrantyException( "Error while executing in stub mode", exp );
		}

		return result;
	}

}

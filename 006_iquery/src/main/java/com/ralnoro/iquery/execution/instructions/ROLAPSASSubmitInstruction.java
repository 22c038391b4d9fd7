package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iquery.dataretrieval.OfflineResultSetConfiguration;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.metadata.business.DataSelection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class contains details of SAS programs to be executed against ROLAP cubes.  This specific implementation
 * handles the special case of when there should be no "offline result set" for this SAS query.
 */
public class ROLAPSASSubmitInstruction extends SASSubmitInstruction
{
	private static final Logger _logger = LogManager.getLogger(ROLAPSASSubmitInstruction.class);
	
	/**
	 * Constructor.
	 * 
	 * @param sasStatement
	 * @param resultTableReplacementPattern
	 * @param executionOptions
	 * @param dataSelection
	 */
	public ROLAPSASSubmitInstruction(String sasStatement,
			String resultTableReplacementPattern,
			ExecutionOptions executionOptions,
			DataSelection dataSelection)
	{
		super(sasStatement,resultTableReplacementPattern,executionOptions,dataSelection);
	}
	
	/**
	 * This method builds the instance of ResultSetInterface that will be associated with this 
	 * instruction. 
	 * 
	 * This method is overridden to disable the use of "offline result sets" for SAS/SQL submissions
	 * to OLAP (ROLAP) cubes. 
	 * 
	 * @return ResultSetInterface instance
	 * 
	 * @throws ExecutionException 
	 */
	protected ResultSetInterface buildResultSet() 	throws ExecutionException
	{
		// Stays false when there is no offline configuration, and is then never used.
		boolean saveValue = false;
		
		RetrievalPolicy retrievalPolicy = getExecutionContext().getRetrievalPolicy();
		OfflineResultSetConfiguration offlineRSConfig = retrievalPolicy.getOfflineResultSetConfiguration();
		if (offlineRSConfig!=null) saveValue = offlineRSConfig.isOfflineResultSetsEnabled();
		
		if (_logger.isDebugEnabled())
		{
			// Reports the value before the change below; "Disabled" describes the state during the
			// build.
			_logger.debug("Executing an ROLAPSASSubmitInstruction query, "+
					(offlineRSConfig==null? "No OfflineResultSetConfiguration" :
						"OfflineResultSets Disabled (oldValue="+saveValue+")"));
		}
		
		// The shared configuration is switched off only for the duration of super.buildResultSet()
		// and restored in finally, even if the build throws. Anything reading the same
		// configuration meanwhile sees it disabled.
		try
		{
			if (offlineRSConfig!=null) 
				offlineRSConfig.setOfflineResultSetsEnabled(false);
			return super.buildResultSet();
		}
		finally
		{
			if (offlineRSConfig!=null) 
				offlineRSConfig.setOfflineResultSetsEnabled(saveValue);
		}
	}
	
}// end class ROLAPSASSubmitInstruction

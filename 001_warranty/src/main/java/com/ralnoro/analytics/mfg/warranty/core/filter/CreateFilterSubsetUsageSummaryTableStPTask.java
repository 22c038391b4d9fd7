/*
 * Calls the UTIL_GETFILTERCOUNT module through the stored-process driver for one filter subset
 * owner; the output table is named by the library and table parameters. The constructor fixes a
 * unique table name. Just before execution, the module, owner, library and table parameters are
 * stored as inter-task results, along with the full WORK-qualified name under
 * itcFilterSubsetUsageSummaryTableName. After execution the four parameters are removed, but the
 * qualified name is kept.
 */
package com.ralnoro.analytics.mfg.warranty.core.filter;

import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSynchronousStoredProcessTask;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserIdentity;

/**
 * Responsibilities:
 * <ul>
 * <li>Calls the SAS StP module UTIL_GETFILTERCOUNT
 * 
 * 
 */
public class CreateFilterSubsetUsageSummaryTableStPTask
	extends BaseSynchronousStoredProcessTask
{

	private static final String MODULE_PARAM_NAME = "s_module";
	private static final String FSOWNER_PARAM_NAME = "p_fsOwner";
	private static final String LIB_PARAM_NAME = "p_libName";
	private static final String TABLE_PARAM_NAME = "p_tableName";
	private static final String[] STP_PARAM_NAMES =
	{
		MODULE_PARAM_NAME,
		FSOWNER_PARAM_NAME,
		LIB_PARAM_NAME,
		TABLE_PARAM_NAME
	};
	private static final String MODULE_PARAM_VALUE = "UTIL_GETFILTERCOUNT";
	private static final String LIB_PARAM_VALUE = "WORK";
	private static final String TABLE_NAME_PREFIX = "FSU";

	private UserIdentity _fsOwner;
	private String _tableName;
	private String _itcParam;			

	/**
	 * CTOR.  FilterSubset owner cannot be null.
	 * @param si The session info.
	 * @param fsOwner The FilterSubset owner.
	 */
	public CreateFilterSubsetUsageSummaryTableStPTask(SessionInfo si, UserIdentity fsOwner)
	{
		// Uses the driver program path, not the StP driver path that CopyFilterSubsetTask uses.
		super(si, Configuration.SAS_DRIVER_PROGRAM_STORED_PROCESS_PATH.getValue(), STP_PARAM_NAMES);
		if(null == fsOwner) 
			throw new IllegalArgumentException("null fsOwner");
		
		this._fsOwner = fsOwner;
		// The table name is generated once per task instance with prefix FSU, so every run of this
		// instance reuses it. For a generated name X, _itcParam is WORK.X.
		this._tableName = IDHelper.generateUniqueInternalIdentifier(TABLE_NAME_PREFIX);
		StringBuffer sb = new StringBuffer(LIB_PARAM_VALUE);
		sb.append(".");
		sb.append(this._tableName);
		this._itcParam = sb.toString();
		
	}

	/**
	 * Define inter-task results just prior to execution.	
	 * 
	 * @see com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSynchronousStoredProcessTask#defineJustInTimeInterTaskResults()
	 */
	public void defineJustInTimeInterTaskResults() throws QueuingException
	{
		insertInterTaskResult(MODULE_PARAM_NAME, MODULE_PARAM_VALUE);
		insertInterTaskResult(FSOWNER_PARAM_NAME, this._fsOwner.getInternalRep());
		insertInterTaskResult(LIB_PARAM_NAME, LIB_PARAM_VALUE);
		insertInterTaskResult(TABLE_PARAM_NAME, this._tableName);
		// This qualified name is not removed in removeJustAfterTimeInterTaskResults, so it stays
		// available after execution.
		insertInterTaskResult("itcFilterSubsetUsageSummaryTableName", this._itcParam);
		
	}
	
	/**
	 * Remove the after-execution inter-task results.
	 * @see com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSynchronousStoredProcessTask#removeJustAfterTimeInterTaskResults()
	 */
	public void removeJustAfterTimeInterTaskResults()
	{
		// Failures are only logged, and a failing removal skips the ones after it.
		try
		{
			removeInterTaskResult(MODULE_PARAM_NAME);
			removeInterTaskResult(FSOWNER_PARAM_NAME);
			removeInterTaskResult(LIB_PARAM_NAME);
			removeInterTaskResult(TABLE_PARAM_NAME);
		}
		catch (Exception e)
		{
			_logger.error("Failed to remove after-execution inter-task results: "
					+ e.getLocalizedMessage());
		}
	}
}

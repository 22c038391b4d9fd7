/*
 * Builds the alerts table for one EI alert organizer. The organizer's EI type picks a fetch
 * command: automated, analytical or threshold. The command runs, and its table metadata is wrapped
 * in a TableInfo tagged with the value from getEIServerType. Every failure, including an unknown
 * type, reaches the caller as a WarrantyException that wraps the cause.
 */
package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertOrganizer;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EITableDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.RemoteBaseEIWorkspaceInterface;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableMetadata;

/**
 * Remote object for common EI functionality 
 */
public class RemoteBaseEIWorkspaceImpl implements RemoteBaseEIWorkspaceInterface
{
	private static final long serialVersionUID = 16448L;

	/**
	 * {@inheritDoc}
	 */
	public TableInfo getAlertsTable(SessionInfo sessionInfo, EITableDescriptor tableDefinitionAlertsOrganizer) throws WarrantyException
	{
		TableInfo tableInfo = null;
		try
		{
			EIAlertOrganizer alertOrganizer = tableDefinitionAlertsOrganizer.getAlertOrganizer();
			BaseFetchEIAlertsCommand cmd = null;
			// The types are tested in order; any other type throws IllegalArgumentException, which
			// the catch below turns into a WarrantyException, so callers only ever see
			// WarrantyException.
			if (alertOrganizer.getType().equals(EIType.AUTOMATED))
			{
				cmd = new FetchEIAutomatedAlertsCommand(sessionInfo, tableDefinitionAlertsOrganizer);
			}
			else if (alertOrganizer.getType().equals(EIType.ANALYTICAL))
			{
				// Only the analytical command also receives the organizer's report variable name
				// and whether that variable is a string.
				cmd = new FetchEIAnalyticAlertsCommand(sessionInfo, tableDefinitionAlertsOrganizer, alertOrganizer.getReportVarName(), alertOrganizer.getReportVarIsString());
			}
			else if (alertOrganizer.getType().equals(EIType.THRESHOLD))
			{
				cmd = new FetchEIThresholdAlertsCommand(sessionInfo, tableDefinitionAlertsOrganizer);
			}
			else
			{
				throw new IllegalArgumentException("Unknown Emerging Issues type: "+alertOrganizer.getType());
			}
			Object obj = cmd.execute();
			// The cast expects the command's result to be TableMetadata; any other result raises
			// ClassCastException, which is wrapped like every other failure.
			TableMetadata tableMeta = (TableMetadata) obj;
			
			tableInfo = new TableInfo(tableMeta, getEIServerType());
		}
		catch (Exception e)
		{
			throw new WarrantyException("Failed to get run group table", e);
		}
		return tableInfo;
	}
	
	/**
	 * Server type passed to the alerts table info
	 * @return the EI server type
	 */
	protected int getEIServerType()
	{
		// This method is protected so a subclass can override it; getAlertsTable passes the value
		// unchanged into each TableInfo it builds.
		return 3;
	}
}

/*
 * Submits Base SAS code or SQL to an AppServer and turns failures into ServiceException. Each call
 * submits first and then reads the server status. An AppServerException and a nonzero status both
 * count as failure, and both are reported with the same error key.
 */
package com.ralnoro.sap.shared.util.service;

import com.ralnoro.workspace.AppServer;
import com.ralnoro.workspace.AppServerException;

import java.sql.ResultSet;

class GatewayImpl implements IGateway
{
	private AppServer appServer;
	
	public GatewayImpl(AppServer appServer)
	{
		this.appServer = appServer;
	}
	
	/** @see com.ralnoro.sap.shared.util.service.IGateway#submitSASBaseCode(java.lang.String) */
	public void submitSASBaseCode(String source) 
	{
		int status = 0;
		try
		{
			appServer.submitSrc(source);
			// The status is read right after the submit, so it reflects that call. A nonzero
			// status fails the call even when no exception was thrown.
			status = appServer.getStatus();
		}
		catch (AppServerException e)
		{
			// ServiceException resolves the key to text.
			throw new ServiceException(ServiceConstants.ERROR_SAS_BASE_CODE, e);
		}
		if(status != 0)
		{
			throw new ServiceException(ServiceConstants.ERROR_SAS_BASE_CODE);
		}		
	}

	/** @see com.ralnoro.sap.shared.util.service.IGateway#submitSQLStatement(java.lang.String) */
	public ResultSet submitSQLStatement(String sql) 
	{
		// Stays null only if the submit throws, and in that case the method throws instead of
		// returning.
		ResultSet resultSet = null;
		int status = 0;
		try
		{
			resultSet = appServer.submitSQLStatement(sql);
			status = appServer.getStatus();
		}
		catch (AppServerException e)
		{
			throw new ServiceException(ServiceConstants.ERROR_SQL, e);
		}
		if(status != 0)
		{
			throw new ServiceException(ServiceConstants.ERROR_SQL);
		}
		return resultSet;		
	}
}

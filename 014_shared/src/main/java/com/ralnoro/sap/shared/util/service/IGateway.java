/*
 * Contract for running Base SAS code and SQL, reporting failures as ServiceException.
 */
package com.ralnoro.sap.shared.util.service;

import java.sql.ResultSet;

public interface IGateway
{
	public void submitSASBaseCode(String source) throws ServiceException;

	public ResultSet submitSQLStatement(String sql) throws ServiceException;

}

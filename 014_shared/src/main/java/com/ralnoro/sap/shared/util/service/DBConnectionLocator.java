package com.ralnoro.sap.shared.util.service;

import com.ralnoro.workspace.AppServer;

import java.sql.Connection;

/**
 * Provides the SQL connection of a given AppServer.
 */

public class DBConnectionLocator
{
	private AppServer appServer;
	
	public DBConnectionLocator(AppServer appServer)
	{
		this.appServer = appServer;
	}
	
	public Connection getConnection()
	{
		// Asked of the AppServer on each call; no connection is cached here.
		return appServer.getSQLConnection();
	}

}

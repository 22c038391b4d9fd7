/* Stand-in for the workspace framework's WsAbstractIconFactory: the application's icon factory singleton and the server its icons are looked up for (see README, "Stand-ins"). */
package com.ralnoro.workspace;

import com.ralnoro.services.information.ServerInterface;

/**
 * Base of the application's icon factory; the application installs its own with
 * {@link #setInstance(WsAbstractIconFactory)}.
 */
public abstract class WsAbstractIconFactory
{
	private static WsAbstractIconFactory s_instance;
	private ServerInterface m_server;

	public static WsAbstractIconFactory getInstance()
	{
		return s_instance;
	}

	public static void setInstance(WsAbstractIconFactory factory)
	{
		s_instance = factory;
	}

	/** The metadata server of the current user. */
	public void setServer(ServerInterface server)
	{
		m_server = server;
	}
}

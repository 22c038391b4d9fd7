/* Stand-in for the workspace framework's AppIconFactory: the application's icon factory (see README, "Stand-ins"). */
package com.ralnoro.wadmin.app;

import com.ralnoro.workspace.WsAbstractIconFactory;

/**
 * The application's icon factory, installed with {@link #setInstance(WsAbstractIconFactory)}.
 */
public class AppIconFactory extends WsAbstractIconFactory
{
	public AppIconFactory()
	{
		super();
	}
}

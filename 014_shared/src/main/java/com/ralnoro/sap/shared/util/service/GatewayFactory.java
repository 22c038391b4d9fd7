/*
 * Creates a new GatewayImpl bound to the given AppServer on every call.
 */
package com.ralnoro.sap.shared.util.service;

import com.ralnoro.workspace.AppServer;

public class GatewayFactory
{
	public static IGateway getGateway(AppServer appServer)
	{
		return new GatewayImpl( appServer );
	}
}

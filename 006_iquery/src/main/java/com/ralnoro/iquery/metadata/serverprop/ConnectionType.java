package com.ralnoro.iquery.metadata.serverprop;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * How a server is connected to. Server properties may hold attribute values that apply only to
 * one connection type (the ServerConnectionTypeSpecificAttributes element of the server
 * properties resource).
 */
public final class ConnectionType
{
	private static final Map<String, ConnectionType> MAP = new ConcurrentHashMap<String, ConnectionType>();

	/** Connection through the workspace (compute) server. */
	public static final ConnectionType IOM = new ConnectionType("IOM");

	/** Connection through the workspace server using its threaded SQL service. */
	public static final ConnectionType IOM_TSSQL = new ConnectionType("IOM_TSSQL");

	private final String _persistentForm;

	private ConnectionType(String persistentForm)
	{
		_persistentForm = persistentForm;
		MAP.put(persistentForm.toUpperCase(), this);
	}

	/**
	 * @param persistentForm the form written in the server properties resource (any case)
	 * @return the connection type, or null if the form is null or unknown
	 */
	public static ConnectionType fromPersistentForm(String persistentForm)
	{
		return persistentForm == null ? null : MAP.get(persistentForm.trim().toUpperCase());
	}

	public String getPersistentForm()
	{
		return _persistentForm;
	}

	@Override
	public String toString()
	{
		return _persistentForm;
	}
}

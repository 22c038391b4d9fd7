package com.ralnoro.iquery.metadata.serverprop;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.Server;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.metadata.remote.LogicalServer;

import java.rmi.RemoteException;

/**
 * Tells which servers a set of server properties is for: the class identifier of the server's
 * logical server and, if given, the start of the server's software version (the
 * MatchingServerIdentification element of the server properties resource).
 */
public class ServerIdentification
{
	private final String _classIdentifier;
	private final String _version;

	/**
	 * @param classIdentifier the class identifier of the matching logical servers
	 * @param version the start of the matching software versions; empty or null matches any
	 */
	public ServerIdentification(String classIdentifier, String version)
	{
		_classIdentifier = classIdentifier == null ? "" : classIdentifier;
		_version = version == null ? "" : version;
	}

	public String getClassIdentifier()
	{
		return _classIdentifier;
	}

	public String getVersion()
	{
		return _version;
	}

	/**
	 * @param server a server
	 * @return true if the server is a software server whose logical server has this class
	 *         identifier and whose version starts with this version
	 * @throws MetadataException if the server cannot be read
	 */
	public boolean isPropertiesFor(Server server) throws MetadataException
	{
		return server instanceof SoftwareServer && isPropertiesFor((SoftwareServer) server);
	}

	public boolean isPropertiesFor(SoftwareServer server) throws MetadataException
	{
		if (server == null)
		{
			return false;
		}
		String classId = null;
		LogicalServer logicalServer = server.getLogicalServer();
		if (logicalServer != null)
		{
			try
			{
				classId = logicalServer.getClassIdentifier();
			}
			catch (RemoteException e)
			{
				throw new MetadataException(e, e.getMessage());
			}
		}
		if (classId == null || !_classIdentifier.equalsIgnoreCase(classId))
		{
			return false;
		}
		if (_version.length() == 0)
		{
			return true;
		}
		String serverVersion = server.getVersion();
		return serverVersion != null && serverVersion.startsWith(_version);
	}

	@Override
	public String toString()
	{
		return _classIdentifier + (_version.length() == 0 ? "" : " " + _version);
	}
}

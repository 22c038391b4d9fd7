package com.ralnoro.iquery.metadata.physical.oma;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.Connection;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.TCPIPConnection;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;

/**
 * A TCP/IP connection of a server, read from the repository: the host, port, protocol and
 * authentication type that clients use to reach the server.
 */
public class OMAConnection extends OMAResourceImpl implements Connection
{
	private static final long serialVersionUID = 1L;

	/**
	 * Makes an unresolved connection, to be read from a definition.
	 */
	public OMAConnection()
	{
	}

	public OMAConnection(TCPIPConnection omrConnection, SessionContextInterface session,
			MetadataServerInterface metadataServer) throws MetadataException
	{
		super(omrConnection, session, metadataServer);
	}

	public String getHostname() throws MetadataException
	{
		return attribute("HostName");
	}

	public String getPort() throws MetadataException
	{
		return attribute("Port");
	}

	public String getCommunicationProtocol() throws MetadataException
	{
		return attribute("CommunicationProtocol");
	}

	public String getAuthenticationType() throws MetadataException
	{
		return attribute("AuthenticationType");
	}

	/**
	 * @return the value of the attribute of the repository connection
	 */
	private String attribute(String name) throws MetadataException
	{
		unresolvedCheck();
		String out = null;
		CMetadata omaObject = getOMAObject();
		try
		{
			out = omaObject == null ? null : omaObject.attribute(name);
		}
		catch (RemoteException e)
		{
			throw new MetadataException(e, e.getMessage());
		}
		return out;
	}

	@Override
	protected String getDefinitionElementName()
	{
		return "ReposConnection";
	}
}

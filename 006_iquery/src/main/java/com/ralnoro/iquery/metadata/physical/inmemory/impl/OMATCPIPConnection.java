package com.ralnoro.iquery.metadata.physical.inmemory.impl;

import com.ralnoro.metadata.remote.impl.TCPIPConnectionImpl;

/**
 * A TCP/IP connection made in memory for an in-memory software server, from the host, port,
 * protocol and authentication type of the in-memory connection.
 */
public class OMATCPIPConnection extends TCPIPConnectionImpl
{
	public OMATCPIPConnection(String hostName, String port, String communicationProtocol, String authenticationType)
	{
		attribute("HostName", hostName);
		attribute("Port", port);
		attribute("CommunicationProtocol", communicationProtocol);
		attribute("AuthenticationType", authenticationType);
	}
}

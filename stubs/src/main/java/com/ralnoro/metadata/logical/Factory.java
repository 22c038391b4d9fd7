/* Stand-in for the framework's logical object Factory: the factory of the public (logical) object types, configured by the application and connected to the session and metadata factory (see README, "Stand-ins"). */
package com.ralnoro.metadata.logical;

import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.workspace.Workspace;

import java.rmi.RemoteException;
import java.util.List;

/**
 * The singleton factory. {@link #initialize(FactoryConfiguration)} takes the configuration;
 * {@link #setConnection(SessionContextInterface, MdFactory)} the connection it works on.
 */
public class Factory
{
	private static final Factory s_instance = new Factory();
	private FactoryConfiguration m_config;
	private SessionContextInterface m_session;
	private MdFactory m_mdFactory;

	public static Factory getInstance()
	{
		return s_instance;
	}

	public void initialize(FactoryConfiguration config)
	{
		m_config = config;
		List<String> types = config.getSupportedPublicTypes();
		Workspace.getDefaultLogger().info("Logical object factory: " + (types == null ? "all public types" : types.size() + " public types " + types)
				+ ", attributes " + config.getNeededAttributes());
	}

	/**
	 * @throws LogicalTypeException when the factory has not been initialized or there is no session.
	 */
	public void setConnection(SessionContextInterface session, MdFactory mdFactory) throws LogicalTypeException, ServiceException, RemoteException
	{
		if (m_config == null)
			throw new LogicalTypeException("The logical object factory is not initialized", null);
		if (session == null)
			throw new LogicalTypeException("No session to connect the logical object factory to", null);
		m_session = session;
		m_mdFactory = mdFactory;
	}

	/** @return whether objects of the public type are supported. */
	public boolean isSupportedPublicType(String type)
	{
		return m_config != null && (m_config.getSupportedPublicTypes() == null || m_config.getSupportedPublicTypes().contains(type));
	}
}

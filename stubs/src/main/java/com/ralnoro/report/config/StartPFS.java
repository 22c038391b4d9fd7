/* Stand-in for the vendor platform's start-up helper that signs a client in to the metadata server (see README, "Stand-ins"). */
package com.ralnoro.report.config;

import com.ralnoro.services.discovery.DiscoveryService;
import com.ralnoro.services.discovery.ServiceTemplate;
import com.ralnoro.services.information.InformationService;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.session.SessionServiceInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.user.UserServiceInterface;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

/**
 * Signs a client in: finds the user and session services through the discovery service, makes
 * a user context for the credentials in the source's authentication domain and a session for it.
 */
public final class StartPFS {
	private StartPFS() {
	}

	/** The software component name under which clients find their services. */
	public static String getDefaultSoftwareComponentName() {
		return "Remote Services";
	}

	/** The address of the metadata server (the repository may be null for the default). */
	public static MetadataSourceDef getMetadataSourceDef(String host, String port, String repository, String authDomain) {
		return new MetadataSourceDef(host, port, repository, authDomain);
	}

	/**
	 * Signs in the user and returns the new session, or null when no metadata server listens at
	 * the source's host and port (the server is at InformationService's host and port); the
	 * services decide whether the credentials are valid. The connection options in properties
	 * are not used by this stand-in.
	 */
	public static SessionContextInterface openConnection(MetadataSourceDef source, String component, String user,
			String password, Map<String, String> properties) throws Exception {
		if (!isMetadataServer(source)) {
			return null;
		}
		UserServiceInterface users = (UserServiceInterface) DiscoveryService.defaultInstance()
				.findService(new ServiceTemplate(new Class[] { UserServiceInterface.class }));
		SessionServiceInterface sessions = (SessionServiceInterface) DiscoveryService.defaultInstance()
				.findService(new ServiceTemplate(new Class[] { SessionServiceInterface.class }));
		UserContextInterface userContext = users.newUser(user, password, source.getAuthDomain());
		users.setUser(userContext);
		SessionContextInterface session = sessions.newSessionContext(userContext);
		userContext.setSessionContext(session);
		return session;
	}

	/** Whether the source's port is the server's and its host names the server's host or address. */
	private static boolean isMetadataServer(MetadataSourceDef source) {
		String host = source.getHost();
		String port = source.getPort();
		if (host == null || port == null || !port.trim().equals(String.valueOf(InformationService.port()))) {
			return false;
		}
		if (host.trim().equalsIgnoreCase(InformationService.host())) {
			return true;
		}
		try {
			InetAddress address = InetAddress.getByName(host.trim());
			InetAddress server = InetAddress.getByName(InformationService.host());
			return address.equals(server) || address.isLoopbackAddress() && server.isLoopbackAddress();
		} catch (UnknownHostException e) {
			return false;
		}
	}
}

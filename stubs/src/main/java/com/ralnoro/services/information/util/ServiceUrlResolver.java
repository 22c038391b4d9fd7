/* Stand-in for the vendor platform's resolver of a service's URL from its description in the metadata (see README, "Stand-ins"). */
package com.ralnoro.services.information.util;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;

import java.rmi.RemoteException;
import java.util.List;

/**
 * A service is given by its URL, or by the name of its DeployedComponent in the repository: the
 * component's first source connection (a TCPIPConnection with the attributes CommunicationProtocol
 * [http], HostName, Port and Service) gives the URL "protocol://host:port/service".
 */
public class ServiceUrlResolver {
	private final RepositoryInterface repository;

	public ServiceUrlResolver(RepositoryInterface repository) {
		this.repository = repository;
	}

	public String getUrl(String service) throws ServiceException, RemoteException {
		if (service == null || service.trim().isEmpty()) {
			throw new ServiceException("No service to find the URL of");
		}
		if (service.matches("(?i)https?://.*")) {
			return service.trim();
		}
		Filter filter = new Filter("Name", 0, service.trim());
		filter.setType("DeployedComponent");
		List found = repository.search(filter);
		if (found.isEmpty()) {
			throw new ServiceException("No service " + service + " in repository " + repository.getISName());
		}
		CMetadata component = ((MetadataInterface) found.get(0)).getRepositoryEntity();
		CMetadata connection = (CMetadata) component.association("SourceConnections").first();
		if (connection == null || connection.attribute("HostName") == null) {
			throw new ServiceException("The service " + service + " has no connection with a host");
		}
		String protocol = connection.attribute("CommunicationProtocol");
		String port = connection.attribute("Port");
		String path = connection.attribute("Service");
		return (protocol == null ? "http" : protocol.toLowerCase()) + "://" + connection.attribute("HostName")
			+ (port == null ? "" : ":" + port) + (path == null ? "" : (path.startsWith("/") ? "" : "/") + path);
	}
}

/* Stand-in for the vendor platform's service loader: deployment sources and the lookup of deployed services (see README, "Stand-ins"). */
package com.ralnoro.services.deployment;

import com.ralnoro.services.InitializationException;
import com.ralnoro.services.ServiceAttributeInterface;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.discovery.DiscoveryServiceInterface;
import com.ralnoro.services.discovery.LocalDiscoveryServiceInterface;
import com.ralnoro.services.discovery.MetadataAttribute;

import java.util.Properties;

public final class ServiceLoader {
	private ServiceLoader() {
	}

	/**
	 * A deployment source given by properties (software_component, deployment_group_N, omr_host,
	 * omr_port, omr_user, omr_password, omr_repository).
	 */
	public static MetadataSourceInterface newMetadataSource(final Properties props) throws InitializationException {
		if (props == null || props.getProperty("omr_host") == null) {
			throw new InitializationException("A deployment source needs the metadata server (omr_host)");
		}
		final Properties copy = (Properties) props.clone();
		return new MetadataSourceInterface() {
			public Properties getDeployment() {
				return (Properties) copy.clone();
			}

			@Override
			public String toString() {
				return "MetadataSource[" + copy.getProperty("omr_host") + ":" + copy.getProperty("omr_port") + ", "
					+ copy.getProperty("software_component") + "]";
			}
		};
	}

	/**
	 * Makes the services deployed by the source known to the discovery service. The services of
	 * this stand-in are the core services running in this process; those the source names in its
	 * "services" property (all, when it names none) are added to the discovery service under
	 * the deployment groups of the source. Services not running here are not found afterwards.
	 */
	public static void lookupRemoteDiscoveryServices(MetadataSourceInterface source, DiscoveryServiceInterface discovery)
		throws ServiceException {
		Properties deployment = source.getDeployment();
		if (!(discovery instanceof LocalDiscoveryServiceInterface)) {
			throw new ServiceException("Services can only be added to a local discovery service");
		}
		String names = deployment.getProperty("services");
		for (Object service : CorePlatformServices.getStartedServices()) {
			String name = service.getClass().getSimpleName();
			if (names == null || names.contains(name)) {
				ServiceAttributeInterface[] attributes = new ServiceAttributeInterface[] {
					new MetadataAttribute(deployment.getProperty("omr_repository"), deployment.getProperty("software_component"),
						"SoftwareComponent", null) };
				((LocalDiscoveryServiceInterface) discovery).addService(service, attributes);
			}
		}
	}
}

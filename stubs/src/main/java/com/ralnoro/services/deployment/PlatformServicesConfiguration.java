/* Stand-in for the vendor platform's services configuration: the deployment sources the platform services start from (see README, "Stand-ins"). */
package com.ralnoro.services.deployment;

public class PlatformServicesConfiguration {
	private final MetadataSourceInterface[] sources;

	/** @param implementations service implementations to use instead of the deployment's: none are used here */
	public PlatformServicesConfiguration(MetadataSourceInterface[] sources, Object[] implementations) {
		this.sources = sources == null ? new MetadataSourceInterface[0] : sources.clone();
	}

	public MetadataSourceInterface[] getMetadataSources() {
		return sources.clone();
	}
}

/* Stand-in for the vendor platform's deployment source: where the description of the services to start comes from (see README, "Stand-ins"). */
package com.ralnoro.services.deployment;

import com.ralnoro.services.ServiceException;

import java.util.Properties;

public interface MetadataSourceInterface {
	/** The settings of the deployment the source describes. */
	Properties getDeployment() throws ServiceException;
}

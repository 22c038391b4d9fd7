/*
 * Builds, on first use, the PropertyUtil that the base provider hands out, from the settings that
 * the injected configuration service returns for this web application's name, merged with the
 * injected system properties. The container calls the three setters first; getPropUtil then reads
 * all three fields and caches the result in the inherited propUtil field.
 */
package com.ralnoro.analytics.mfg.warranty.core.util.spring;

import com.ralnoro.analytics.mfg.queue.misc.PropertyConfigProvider;
import com.ralnoro.analytics.mfg.queue.misc.PropertyUtil;
import com.ralnoro.framework.config.ConfigurationServiceInterface;

import java.util.Properties;

import javax.servlet.ServletContext;

import org.springframework.web.context.ServletContextAware;

public class WIPConfigurationPropertiesProvider extends PropertyConfigProvider implements ServletContextAware {
	// propUtil provided by base class
	private ServletContext servletContext;
	
	/** To be injected to obtain server URIs, queue directory values, etc; values set in configuration */
	private ConfigurationServiceInterface configService;
	
	private Properties systemProperties;
	
	public void setServletContext(ServletContext ctxt) {
		this.servletContext = ctxt;
	}

	public void setConfigurationService(ConfigurationServiceInterface configService) {
		this.configService = configService;
	}

	public void setSystemProperties(Properties props) {
		this.systemProperties = props;
	}
	
	protected PropertyUtil getPropUtil() {
		// After the first success the cached instance is returned, and the settings are not
		// fetched again.
		if ( propUtil == null ) {
			if ( configService == null )
				throw new IllegalArgumentException("configService was not set in " + getClass().getName());
			try {
				// The application name is the servlet context init parameter "application-name",
				// so setServletContext must have run before this.
				String appName = servletContext.getInitParameter("application-name");
				Properties localProps = configService.getSettings(appName);
				if ( localProps == null )
					throw new IllegalStateException("Failed to find configuration properties for application [" + appName + "]");
				// System properties replace configuration settings that have the same key. A null
				// systemProperties makes putAll throw; that, like the missing-settings
				// IllegalStateException above, ends up wrapped in the RuntimeException below.
				localProps.putAll(systemProperties);
				propUtil = new PropertyUtil(localProps);	
			} catch ( Exception e ) {
				throw new RuntimeException("Failed to find properties file for queuing configuration",e);
			}
		}
		return propUtil;
	}
}

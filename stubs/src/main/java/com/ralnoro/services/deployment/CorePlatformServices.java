/* Stand-in for the vendor platform's core services: starts and stops the local authentication, logging, user, session and information services (see README, "Stand-ins"). */
package com.ralnoro.services.deployment;

import com.ralnoro.services.InitializationException;
import com.ralnoro.services.ServiceAttributeInterface;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.discovery.DiscoveryService;
import com.ralnoro.services.discovery.MetadataAttribute;
import com.ralnoro.services.information.InformationService;
import com.ralnoro.services.information.InformationServiceInterface;
import com.ralnoro.services.logging.LoggingService;
import com.ralnoro.services.logging.LoggingServiceInterface;
import com.ralnoro.services.security.AuthenticationService;
import com.ralnoro.services.security.AuthenticationServiceInterface;
import com.ralnoro.services.session.SessionService;
import com.ralnoro.services.session.SessionServiceInterface;
import com.ralnoro.services.user.UserService;
import com.ralnoro.services.user.UserServiceInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The core services run in this process. startServices reads the deployment sources of the
 * configuration (PlatformServices) and starts the services, each registered with the default
 * discovery service under its name (e.g. "Information Service"); a deployment property
 * "services" (comma-separated names) limits which ones start.
 */
public final class CorePlatformServices {
	private static Environment environment;
	private static final List<Object> started = new ArrayList<Object>();
	private static AuthenticationServiceInterface authenticationService;
	private static LoggingServiceInterface loggingService;
	private static UserServiceInterface userService;
	private static SessionServiceInterface sessionService;
	private static InformationServiceInterface informationService;

	private CorePlatformServices() {
	}

	public static synchronized void setEnvironment(Environment env) {
		environment = env;
	}

	public static synchronized Environment getEnvironment() {
		return environment;
	}

	public static synchronized void startServices() throws ServiceException {
		PlatformServicesConfiguration config = PlatformServices.getServicesConfiguration();
		if (config == null) {
			throw new InitializationException("No services configuration is set (PlatformServices.setServicesConfiguration)");
		}
		Properties deployment = new Properties();
		for (MetadataSourceInterface source : config.getMetadataSources()) {
			deployment.putAll(source.getDeployment());
		}
		String wanted = deployment.getProperty("services");
		List<String> names = new ArrayList<String>();
		if (wanted != null) {
			for (String name : wanted.split(",")) {
				names.add(name.trim());
			}
		}
		terminateServices();
		if (wanted == null || names.contains("Authentication Service")) {
			authenticationService = start(AuthenticationService.getDefault(), "Authentication Service");
		}
		if (wanted == null || names.contains("Logging Service")) {
			loggingService = start(LoggingService.getDefault(), "Logging Service");
		}
		if (wanted == null || names.contains("User Service")) {
			userService = start(new UserService(), "User Service");
		}
		if (wanted == null || names.contains("Session Service")) {
			sessionService = start(new SessionService(), "Session Service");
		}
		if (wanted == null || names.contains("Information Service")) {
			informationService = start(InformationService.getDefault(), "Information Service");
		}
	}

	private static <T> T start(T service, String name) {
		DiscoveryService.defaultInstance().addService(service,
			new ServiceAttributeInterface[] { new MetadataAttribute(null, name, "SoftwareComponent", null) });
		started.add(service);
		return service;
	}

	/** Stops the services: they are removed from discovery. */
	public static synchronized void terminateServices() throws ServiceException {
		for (Object service : started) {
			DiscoveryService.defaultInstance().removeService(service);
		}
		started.clear();
		authenticationService = null;
		loggingService = null;
		userService = null;
		sessionService = null;
		informationService = null;
	}

	public static synchronized AuthenticationServiceInterface getAuthenticationService() {
		return authenticationService;
	}

	public static synchronized LoggingServiceInterface getLoggingService() {
		return loggingService;
	}

	public static synchronized UserServiceInterface getUserService() {
		return userService;
	}

	public static synchronized SessionServiceInterface getSessionService() {
		return sessionService;
	}

	public static synchronized InformationServiceInterface getInformationService() {
		return informationService;
	}
}

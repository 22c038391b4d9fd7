/*
 * Starts the platform services from a deployment XML bundled beside this class, then checks that
 * the required services exist. startServices finds the resource, makes it the only metadata
 * source, installs a new Environment, starts the services and puts the information service into
 * isolated mode. validateServices is meant to run afterwards. It throws a ServiceException for the
 * first missing service, checking authentication, logging, user, session and information in that
 * order.
 */
package com.ralnoro.wadmin.application;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.deployment.CorePlatformServices;
import com.ralnoro.services.deployment.Environment;
import com.ralnoro.services.deployment.MetadataSourceInterface;
import com.ralnoro.services.deployment.PlatformServices;
import com.ralnoro.services.deployment.PlatformServicesConfiguration;
import com.ralnoro.services.deployment.URLMetadataSource;
import com.ralnoro.services.information.InformationServiceInterface;
import com.ralnoro.services.logging.LoggingServiceInterface;
import com.ralnoro.services.security.AuthenticationServiceInterface;
import com.ralnoro.services.session.SessionServiceInterface;
import com.ralnoro.services.user.UserServiceInterface;
import com.ralnoro.workspace.WAdminResource;
import com.ralnoro.workspace.Workspace;

import java.net.URL;
import java.rmi.RemoteException;

/**
 * Utility methods to start and validate the Platform Services.
 */
class FoundationServices
{
    /**
     * Shared by both methods to build localized ServiceException messages.
     */
    private static WAdminResource bundle = WAdminResource.getBundle(FoundationServices.class);
    private static final String SERVICE_DEPLOYMENT_FILENAME = "sas_foundation_services.xml";

    /**
     * Start all of the services from the bundled deployment file. Call
     * validateServices as well to make sure that all services have been started.
     */
    static void startServices() throws ServiceException
    {
        MetadataSourceInterface[] localServiceDeployment;
        // The path is relative to this class's package, so the XML must sit in a res folder beside
        // the class.
        URL url = FoundationServices.class.getResource("res/" + SERVICE_DEPLOYMENT_FILENAME);
        // A missing resource fails before any platform configuration is touched, and the file name
        // is appended to the message.
        if (url == null)
        {
            throw new ServiceException(bundle.getString("FoundationServices.NoXML.txt") + " " + SERVICE_DEPLOYMENT_FILENAME);
        }
        // A one-element array, so the deployment is read from this URL alone.
        localServiceDeployment = new MetadataSourceInterface[] { new com.ralnoro.services.deployment.URLMetadataSource(url) };

        // Do NOT set implementation list when passing in a URL
        PlatformServices.setServicesConfiguration(new PlatformServicesConfiguration(localServiceDeployment, null));

        // The environment is installed before startServices so that the started services see it.
        CorePlatformServices.setEnvironment(new Environment());
        CorePlatformServices.startServices();

        // A RemoteException from setIsolated goes to Workspace.handleRemoteException rather than
        // being declared by this method.
        try
        {
            // Ensure OMI in isolated mode.
            CorePlatformServices.getInformationService().setIsolated();
        }
        catch (RemoteException re)
        {
            Workspace.handleRemoteException(re);
        }
    }


    /**
     * Validate that each service has been successfully started.
     */
    static void validateServices() throws ServiceException
    {
        // Obtain authentication service.
        AuthenticationServiceInterface authenticationSvc = CorePlatformServices.getAuthenticationService();
        // Each check throws at once, so only the first missing service is reported and the later
        // ones are not examined.
        if (authenticationSvc == null)
        {
            throw new ServiceException(bundle.getString("FoundationServices.NoAuthSvc.txt"));
        }

        // Get those other services we know must be valid.
        LoggingServiceInterface loggingSvc = CorePlatformServices.getLoggingService();
        if (loggingSvc == null)
        {
            throw new ServiceException(bundle.getString("FoundationServices.NoLoggingSvc.txt"));
        }

        UserServiceInterface userSvc = CorePlatformServices.getUserService();
        if (userSvc == null)
        {
            throw new ServiceException(bundle.getString("FoundationServices.NoUserSvc.txt"));
        }

        SessionServiceInterface sessionSvc = CorePlatformServices.getSessionService();
        if (sessionSvc == null)
        {
            throw new ServiceException(bundle.getString("FoundationServices.NoSessionSvc.txt"));
        }

        // The information service is looked up again here even though startServices already used
        // it.
        InformationServiceInterface informationSvc = CorePlatformServices.getInformationService();
        if (informationSvc == null)
        {
            throw new ServiceException(bundle.getString("FoundationServices.NoInfoSvc.txt"));
        }
    }
}

package com.ralnoro.iquery.metadata.business.impl.security;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.metadata.remote.Event;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.discovery.DiscoveryServiceInterface;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.information.OMIServerRepository;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Solutions event broker. This broker is not supported, so creating it always
 * fails with a MetadataException.
 *
 */
public final class HCMSolutionEventBroker extends AbstractEventBrokerImpl {
    private static final Logger _logger = LogManager.getLogger(HCMSolutionEventBroker.class);

    /**
     * Create a new HCMSolutionEventBroker
     * @param session
     * @param sesServicesRepositoryName
     */
    HCMSolutionEventBroker(SessionContextInterface session, String sesServicesRepositoryName) throws MetadataException {
        // The superclass constructor runs first. Every path below then throws, so no instance of
        // this class is ever returned.
        super(session);

        // This broker is not supported, so construction always
        // throws a MetadataException.
    	if(sesServicesRepositoryName != null) {
            // The message names the repository when one is given.
            throw new MetadataException(getErrorMessageNotSupportedWithRepositoryName(sesServicesRepositoryName));
    	}else {
    		throw new MetadataException(getErrorMessageNotSupported());
    	}
    }

    @Override
    protected boolean useEntityKeyForEvent() throws MetadataException {
        return true;
    }

    @Override
    protected TableInfoServiceResponse getTableInfo(EventBrokerCredentials credentials, TableInfoServiceRequest request, DiscoveryServiceInterface
    		discoveryService, DataSourceTable dataSourceTable) throws MetadataException {
        throw new MetadataException(getErrorMessageNotSupported());
    }

    /**
     * Look through the user's repositories for the one that contains the SAS Solutions
     * Services event. If such a repository is found, a MetadataException is thrown,
     * since that setup is not supported.
     * 
     * @param session
     * @return null when no solutions repository is found
     * @throws MetadataException 
     */
    public static String getSolutionsRepositoryName(SessionContextInterface session) throws MetadataException {
        // Returns null when no repository holds the solutions event. A found name is never
        // returned; it is thrown as a not-supported error. Remote, service and metadata errors are
        // only logged, so they look the same as "not found" to the caller.
        String sesRepositoryName = null;
        try{
            // Examine all of the repositories that the current user is using
            UserContextInterface userContext = session.getUserContext();
            List<Object> userRepositories = userContext.getRepositories();
            
            // Exclude destroyed or OFFLINE repositories.
            
            Iterator<Object> iterReps = userRepositories.iterator();
            while(iterReps.hasNext()) {
                Object item = iterReps.next();   
                if (_logger.isDebugEnabled()) {
        			_logger.debug("user context Repository: " + item.toString());
        		}
                // Only OMI repositories are searched. Other entries are just logged.
                if(item instanceof OMIRepositoryInterface) {
                    RepositoryInterface repository = (RepositoryInterface) item;
                    
                    // Exclude destroyed repository
                    if (repository.isDestroyed()) {
                        continue;
                    }
                    // Exclude processing if the repository "is not available" state
                    if(repository instanceof OMIServerRepository) {
                        OMIServerRepository omiRepository = (OMIServerRepository) repository;
                        String repositoryAccess = omiRepository.getRepositoryAccess();
                        // Access is compared trimmed and upper-cased, so "offline", " Offline " or
                        // any value containing OFFLINE skips the repository.
                        if(repositoryAccess != null && (repositoryAccess.trim().toUpperCase().contains("OFFLINE"))) {
                            continue;
                        }
                    }
                    sesRepositoryName = getSolutionsRepository(session, repository);
                    // The first repository that yields a name ends the loop, and later ones are
                    // not searched.
                    if (sesRepositoryName != null) {
                        // found our repo, break out of the check..
                        break;
                    }
                }
            }
        	
        } catch(java.rmi.RemoteException e) {
            // Failure while getting the security broker.  No problem here.  Log an error .
            if (_logger.isEnabled(Level.ERROR))  {
                _logger.error(IQMetadataResourceBundle.getStringResource("SecurityBrokerFactory.WarnCouldDetermineSecurityBrokerType.txt"), e);
            }
        } catch (com.ralnoro.services.ServiceException e) {
            // Failure while getting the security broker.  No problem here.  Log an error .
            if (_logger.isEnabled(Level.ERROR))  {
                _logger.error(IQMetadataResourceBundle.getStringResource("SecurityBrokerFactory.WarnCouldDetermineSecurityBrokerType.txt"), e);
            }
        } catch (com.ralnoro.metadata.remote.MdException e) {
            // Failure while getting the security broker.  No problem here.  Log an error .
            if (_logger.isEnabled(Level.ERROR))  {
                _logger.error(IQMetadataResourceBundle.getStringResource("SecurityBrokerFactory.WarnCouldDetermineSecurityBrokerType.txt"), e);
            }
        }

        // This check sits after the catch blocks, so the not-supported error is never swallowed by
        // them. A MetadataException from the search itself is not caught above and also
        // propagates.
        if (sesRepositoryName != null) {
            // A solutions services repository was found, but it is not supported
            throw new MetadataException(getErrorMessageNotSupportedWithRepositoryName(sesRepositoryName));
        } 
        return sesRepositoryName;
    }

    // Find the repository that contains the  Solutions Services stuff
    
    private static String SES_SERVICE_REQUESTED_EVENT_NAME = "SAS.Solutions.Service.Requested";
    
    // Template to go ask for the event we want: SAS.Solutions.Service.Requested 
    private static String SES_SERVICE_REQUESTED_EVENT_TEMPLATE =  "<XMLSelect search=\"Event[@Name='"+SES_SERVICE_REQUESTED_EVENT_NAME+"'][EventBrokers/ServiceComponent[@Name='Event Broker Service']/Trees/Tree[@Name='Event']/SoftwareComponents/SoftwareComponent[@Name='Remote Services']]\" />";
    
    /**
     * Searches one repository for an Event named SAS.Solutions.Service.Requested that is tied to
     * the Event Broker Service's Remote Services component. Returns the owning repository's name
     * for the first match, "Foundation" when that name cannot be resolved, or null when nothing
     * matches.
     */
    public static String getSolutionsRepository(SessionContextInterface session, RepositoryInterface repository)
    throws java.rmi.RemoteException, MetadataException, com.ralnoro.metadata.remote.MdException, com.ralnoro.services.ServiceException {
        // Metadata request flags for the search
        int omrFlags = 8476;
        
        // Search the given repository for our event object (SAS.Solutions.Service.Requested)
        if (_logger.isDebugEnabled()) {
            _logger.debug("Looking for Solutions Repository with session=" + session + ", start repository=" + repository);
        }

        // Invoke the search on the specified repository
        List<Object> smartObjects = null;
        smartObjects = IQModelImplUtilities.searchRepositoryForObjectsOfTypeWithTemplate(
                repository,
                "Event",
                SES_SERVICE_REQUESTED_EVENT_TEMPLATE,
                omrFlags);

        // Examine the response we got interested in
        if (_logger.isDebugEnabled() && smartObjects != null) {
            _logger.debug("Found " + smartObjects.size() + " objects to inspect");
        }


        // We are looking for just one repository
        String repositoryName = null;  
        if ((smartObjects != null) && smartObjects.size() > 0) 
        {
            Iterator<Object> it = smartObjects.iterator();
            // Stops at the first match; any remaining search results are ignored.
            while (it.hasNext() && repositoryName == null)  
            {
                Object object = it.next();
                if (_logger.isDebugEnabled())
                    _logger.debug(" object=" + object  +((object!=null)?", class="+object.getClass().getName():""));
                
                if (object instanceof MetadataInterface) {
                    MetadataInterface smartObject = (MetadataInterface) object;
                    Object repositoryEntity = smartObject.getRepositoryEntity();
                    if (_logger.isDebugEnabled())
                        _logger.debug(" repositoryEntity=" + repositoryEntity + ((repositoryEntity!=null)?", class="+repositoryEntity.getClass().getName():""));
                    
                    if (repositoryEntity instanceof Event) {
                        _logger.debug(" Event object found");
                        Event eventObject = (Event) repositoryEntity;
                        String name = eventObject.getName();
                        String id = eventObject.getId();
                        
                        if (_logger.isDebugEnabled())
                            _logger.debug(" Event object name=" + name + ", id="+id);
                        
                        // Case is ignored, so an event whose name differs only in case still
                        // counts as a match.
                        if (name.compareToIgnoreCase(SES_SERVICE_REQUESTED_EVENT_NAME) == 0) {  
                            
                            repositoryName = getRepositoryName(smartObject);
                            
                            // A match never yields null. When the owning repository's name cannot
                            // be resolved, "Foundation" is used instead.
                            if (repositoryName == null) {
                                // setting default value                                
                                repositoryName = "Foundation";
                                if (_logger.isDebugEnabled()) {
                                    _logger.debug(" Using default Event repository name="+repositoryName);
                                }
                            }
                        }
                    }                    
                }
            }            
        }
        if (_logger.isDebugEnabled() && repositoryName == null) {
            _logger.debug("Returning null because we canot find a event broker's repository");
        }
        return repositoryName;
    }

    // Message, translatable  
    private static String getErrorMessageNotSupported() {
        String msg = IQMetadataResourceBundle.getStringResource("HCMSolutionEventBroker.ErrorMessageNotSupported.txt");
        return msg;
}

    private static MessageFormatter getErrorMessageNotSupportedWithRepositoryName(String sesServicesRepositoryName) {
        MessageFormatter msg = IQMetadataResourceBundle.getMessageFormatter("HCMSolutionEventBroker.ErrorMessageNotSupportedWithRepositoryName.fmt.txt",
                sesServicesRepositoryName);
        return msg;
}



}

package com.ralnoro.analytics.mfg.warranty.core.persistence.cmd;

import com.ralnoro.analytics.mfg.queue.infoserv.TaskInformationService;
import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.misc.ExecContext;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.queue.MetadataUtils;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserPrivs;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.FolderInterface;

import java.rmi.RemoteException;
import java.util.List;
import java.util.TimeZone;

/**
 * Base class for warranty-specific service tasks
 */
@SuppressWarnings("serial")
public abstract class BaseInfoServiceTask extends TaskInformationService {
    
    /**
     * Constructor called for regular execution
     * 
     * @param owningJob the owning job
     */
    public BaseInfoServiceTask(JobInterface owningJob) {
        super(owningJob);
    }    

    /**
     * Gets the folder to work with.
     * @param folderPathToContent The parent folder path to the content
     * @param contentType The content type
     * @param userCredential The user credential
     * @return a folder in the information map
     * @throws ServiceException Thrown if any call to Metadata Service fails
     * @throws RemoteException check sub-exceptions as thrown from queuing for error details
     * @throws QueuingException check sub-exceptions as thrown from queuing for error details
     */
    protected FolderInterface getContentFolder(String folderPathToContent,
                                               String contentType,
                                               ExecContext userCredential) 
    throws ServiceException, RemoteException, QueuingException {
        // in the information map directory, look for desired folder to save object into
        FolderInterface objectParentFolder = MetadataUtils.getContentFolder(folderPathToContent, contentType, userCredential);
        return objectParentFolder;
    }
    
    /**
     * Get the privileges and roles for the current user
     * 
     * @return the privileges and roles of the current user
     */
    protected UserPrivs getUserPrivs() throws WarrantyException {
        // Each role matches at most one flag, tested in the order below, and names are compared
        // ignoring case. If two configured role names are equal, only the first of them is set.
        UserPrivs userPrivs = null;
        try {
            // Role names are read from configuration on every call.
            String infoConsumerRoleName = Configuration.SYSTEM_INFORMATION_CONSUMER_ROLE_NAME.getValue();
            String dataAnalystRoleName = Configuration.SYSTEM_DATA_ANALYST_ROLE_NAME.getValue();
            String dataAdministratorsRoleName = Configuration.SYSTEM_DATA_ADMINISTRATORS_ROLE_NAME.getValue();
            String batchAdministratorsRoleName = Configuration.SYSTEM_BATCH_ADMINISTRATOR_ROLE_NAME.getValue();
            String systemAdministratorsRoleName = Configuration.SYSTEM_SYSTEM_ADMINISTRATOR_ROLE_NAME.getValue();
            String optionalDenyAccessToEIRoleName = Configuration.SYSTEM_DENY_EI_ACCESS_ROLE_NAME.getValue();
            
            boolean isInfoConsumer = false;
            boolean isDataAnalyst = false;
            boolean isDataAdministrator = false;
            boolean isBatchAdministrator = false;
            boolean isFullAdministrator = false;
            boolean isDeniedEIAccess = false;
            
            // A null role entry or a non-String role entry throws, and the catch below wraps the
            // failure.
            List roles = _userServerResources.getUserContext().getRoles();
            int cnt = roles.size();
            for (int i = 0; i < cnt; i++) {
                String roleName = (String)roles.get(i);
                if (roleName.equalsIgnoreCase(infoConsumerRoleName)) {
                    isInfoConsumer = true;
                } else if (roleName.equalsIgnoreCase(dataAnalystRoleName)) {
                    isDataAnalyst = true;
                } else if (roleName.equalsIgnoreCase(dataAdministratorsRoleName)) {
                    isDataAdministrator = true;
                } else if (roleName.equalsIgnoreCase(batchAdministratorsRoleName)) {
                    isBatchAdministrator = true;
                } else if (roleName.equalsIgnoreCase(systemAdministratorsRoleName)) {
                    isFullAdministrator = true;
                } else if (roleName.equalsIgnoreCase(optionalDenyAccessToEIRoleName)) {
                  isDeniedEIAccess = true;
              }
            }
            
            // This is the default time zone of the JVM running the task, not the user's zone.
            TimeZone serverTimeZone = TimeZone.getDefault();
            
            userPrivs = new UserPrivs(isInfoConsumer, isDataAnalyst, isDataAdministrator, isBatchAdministrator, isFullAdministrator, isDeniedEIAccess);
            userPrivs.setServerTimeZone(serverTimeZone);
        } catch (Exception e) {
            // Any failure, including a configuration lookup or a roles lookup, becomes this
            // WarrantyException. No partial UserPrivs is returned.
            throw new WarrantyException("Failed to obtain a list of users registered to Warranty roles", e);
        }
        
        return userPrivs;
    }
}

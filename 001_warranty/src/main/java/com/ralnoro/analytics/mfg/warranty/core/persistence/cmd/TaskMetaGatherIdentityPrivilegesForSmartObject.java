/*
 * Looks up a smart object by content type and external identity ID in a repository folder. It then
 * publishes two inter-task results for later tasks in the same job: the list of identities with
 * explicit privileges on the object, and whether the object is shared. The ID comes from the
 * constructor or, when that is null, from an ID an earlier task stored under a fixed key. Every
 * failure, including a missing object, is rethrown as a QueuingException.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.cmd;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.misc.ExecContext;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.queue.MetadataUtils;
import com.ralnoro.analytics.mfg.warranty.metadata.BaseDocumentSmartObjectStubInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Get privileged identities for a stored smart object.
 *
 */
public class TaskMetaGatherIdentityPrivilegesForSmartObject extends BaseInfoServiceTask
    {
        /**
         * Keys under which doExecute stores its two results; later tasks read them back by these
         * names.
         */
        public static final String ITRNAME_PRIVS_LIST_FOR_SMART_OBJECT = "itrName_PrivsListForSmartObject";
        public static final String ITRNAME_SHARED_FLAG_FOR_SMART_OBJECT = "itrName_SharedFlagForSmartObject";
    
        private String _contentType;
        private String _folderPathToContent;
        private String _externalIdentityId;
    
        /**
         * Create a task for getting defined identity privileges.
         *
         * @param owningJob the job which owns this task
         *
         * @param contentType the smart object content type
         *
         * @param folderPathToContent the CSV separated path to the objects parent folder
         *
         * @param externalIdentityId the identifier for the smart object
         */
        public TaskMetaGatherIdentityPrivilegesForSmartObject( JobInterface owningJob
                                                             , String contentType
                                                             , String folderPathToContent
                                                             , String externalIdentityId )
            {
                super(owningJob);
                _contentType = contentType;
                _folderPathToContent = folderPathToContent;
                _externalIdentityId = externalIdentityId;
            }
    
        public void doExecute() throws QueuingException
            {
                try
                    {
                        ExecContext userCredential = _userServerResources.getUserCredential();
    
                        // The looked-up ID is written into the field, so a second run of the same
                        // task instance skips this lookup.
                        if( _externalIdentityId == null )
                            {
                                // We must retreive the external identity from an inter-job task result
                                ID id = (ID) getInterTaskResult("itrReportIdForAnalysisId");
                                _externalIdentityId = id.getInternalRep();
                                if( _externalIdentityId == null )
                                    {
                                        throw new IllegalStateException("Failed to find a report ID to use to look up smart object");
                                    }
                            }
    
                        // Look up the meta data for the smart object in the given folder of the metadata repository
                        List foundSmartObjects = new ArrayList();
                        // foundSmartObjects goes in empty and is read back afterwards, so the
                        // lookup is expected to add the matched object at index 0.
                        List privileges =
                                MetadataUtils.getSmartObjectExplicitPrivilegeIdentities( userCredential
                                                                                       , _folderPathToContent
                                                                                       , _contentType
                                                                                       , _externalIdentityId
                                                                                       , foundSmartObjects );
                        // If the list is still empty, get(0) throws IndexOutOfBoundsException,
                        // which the catch turns into a QueuingException; no results are published
                        // in that case.
                        BaseDocumentSmartObjectStubInterface smartObj = (BaseDocumentSmartObjectStubInterface) foundSmartObjects.get(0);
                        // Boxed so the flag can be stored as an inter-task result object.
                        Boolean shared = new Boolean(smartObj.getIsShared());
                        // Both results are inserted only after the object and its privilege
                        // identities were found.
                        insertInterTaskResult(ITRNAME_PRIVS_LIST_FOR_SMART_OBJECT, privileges);
                        insertInterTaskResult(ITRNAME_SHARED_FLAG_FOR_SMART_OBJECT, shared);
                    }
                catch (Exception e)
                    {
                        throw new QueuingException( "Failed to rename a metadata object of type [" + _contentType + "]"
                                                  , e );
                    }
    
            }
    }

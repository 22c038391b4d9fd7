/*
 * Renames a content smart object found by content type and external identity ID in a repository
 * folder. The stored name is derived from the requested new name and the object's database key
 * through SmartObjectUtil; the requested name itself goes into the description. Nothing is written
 * when the derived name matches the current one. Otherwise both fields are set and the object is
 * updated. Failures, including a lookup that does not yield a
 * BaseDocumentSmartObjectStubInterface, are rethrown as QueuingException.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.cmd;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.misc.ExecContext;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.queue.MetadataUtils;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.metadata.BaseDocumentSmartObjectStubInterface;
import com.ralnoro.analytics.mfg.warranty.metadata.smartobj.SmartObjectUtil;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;

/**
 * Update name and description of a smart object.
 *
 */
public class TaskMetaRenameContentSmartObject extends BaseInfoServiceTask
    {
        /**
         * All four fields are set once by the constructor and afterwards only read by doExecute.
         */
        private String _contentType, _folderPathToContent, _externalIdentityId, _objectNewName;
    
        /**
         * @param owningJob owning job
         * @param contentType the smart object content type
         * @param folderPathToContent a CSV string detailing the folder tree
         * @param externalIdentityId the id of the smart object which will be looked up in the foundation repository
         * @param objectNewName new name/description for the smart object
         */
        public TaskMetaRenameContentSmartObject( JobInterface owningJob
                                               , String contentType
                                               , String folderPathToContent
                                               , String externalIdentityId
                                               , String objectNewName )
            {
                // Every parameter after the job is a String, so callers must keep the order
                // content type, folder path, external ID, new name; a swap still compiles.
                super(owningJob);
                _contentType = contentType;
                _folderPathToContent = folderPathToContent;
                _objectNewName = objectNewName;
                _externalIdentityId = externalIdentityId;
            }
    
        public void doExecute() throws QueuingException
            {
                try
                    {
                        ExecContext userCredential = _userServerResources.getUserCredential();
    
                        RepositoryInterface reposIfc = MetadataUtils.getUserFoundationRepository(userCredential);
                        // Repository and folder are resolved before the lookup because the search
                        // takes both as arguments.
                        FolderInterface objectParentFolder = getContentFolder(_folderPathToContent, _contentType, userCredential);
                        // Find our metadata object in the parent folder and rename it
                        MetadataInterface smartObj =
                                MetadataUtils.findContentSmartObjectByTypeAndNameOrIdentifier( userCredential
                                                                                             , reposIfc
                                                                                             , _contentType
                                                                                             , _externalIdentityId
                                                                                             , objectParentFolder
                                                                                             , true );
                        // A null lookup result also fails this test and falls to the exception
                        // branch.
                        if( smartObj instanceof BaseDocumentSmartObjectStubInterface )
                            {
                                BaseDocumentSmartObjectStubInterface swaSmartObject = (BaseDocumentSmartObjectStubInterface) smartObj;
                                // The current name is compared with the derived name, not with
                                // _objectNewName, because the stored name is the derived form.
                                String currentKosherOMRName = swaSmartObject.getName();
                                // Combines the requested name with this object's database key; the
                                // result is what gets stored as the name.
                                String newKosherOMRName =
                                        SmartObjectUtil.getUniqueExtIdBasedOMRName( _objectNewName
                                                                                  , swaSmartObject.getDatabaseKey() );
                                // The comparison is case-sensitive, so a rename that only changes
                                // letter case is saved along with the description.
                                if( !currentKosherOMRName.equals(newKosherOMRName) )
                                    {
                                        // The description is set only inside this branch, so a
                                        // request whose derived name equals the current one leaves
                                        // the description unchanged too. The setters change the
                                        // stub, and the update call below persists those changes.
                                        swaSmartObject.setName(newKosherOMRName);
                                        swaSmartObject.setDescription(_objectNewName);
                                        // Save out the meta data for the object
                                        swaSmartObject.update();
                                    }
                            }
                        else
                            {
                                // Caught just below and rethrown as a QueuingException with this
                                // exception as its cause.
                                throw new WarrantyException(ErrorCode.CONFIGURATION_INVALID_INFORMATION_SERVICE);
                            }
                    }
                catch (Exception e)
                    {
                        throw new QueuingException( "Failed to rename a metadata object of type [" + _contentType + "]"
                                                  , e );
                    }
    
            }
    }

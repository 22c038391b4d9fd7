/*
 * Finds a content smart object by content type and external identity ID in a repository folder and
 * writes each of its access control entries to standard output, one line per entry. Nothing is
 * stored for later tasks; the printed text is the only result. If the lookup yields anything other
 * than a BaseDocumentSmartObjectStubInterface, or any other failure occurs, a QueuingException
 * naming the content type is thrown.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.cmd;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.misc.ExecContext;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.queue.MetadataUtils;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.metadata.BaseDocumentSmartObjectStubInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;

import java.util.List;

/**
 * Prints the access controls of a stored smart object.
 *
 */
public class TaskMetaGetIdentitiesWithPrivilegesToSmartObject extends BaseInfoServiceTask
    {
        private String _contentType;
        private String _folderPathToContent;
        private String _externalIdentityId;
    
        /**
         * Unlike the sibling tasks, this constructor takes the folder path before the content
         * type. Both are Strings, so swapped arguments still compile.
         */
        public TaskMetaGetIdentitiesWithPrivilegesToSmartObject( JobInterface owningJob
                                                               , String folderPathToContent
                                                               , String contentType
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
    
                        RepositoryInterface reposIfc = MetadataUtils.getUserFoundationRepository(userCredential);
                        // The parent folder is resolved from the path, content type and
                        // credential, then passed to the lookup below together with the
                        // repository.
                        FolderInterface objectParentFolder = getContentFolder(_folderPathToContent, _contentType, userCredential);
    
                        MetadataInterface smartObj =
                                MetadataUtils.findContentSmartObjectByTypeAndNameOrIdentifier( userCredential
                                                                                             , reposIfc
                                                                                             , _contentType
                                                                                             , _externalIdentityId
                                                                                             , objectParentFolder
                                                                                             , true );
                        // instanceof is also false for null, so a missing object takes the else
                        // branch and fails.
                        if( smartObj instanceof BaseDocumentSmartObjectStubInterface )
                            {
                                // getAccessControls is declared on MetadataInterface, so no cast
                                // is needed to call it.
                                List accessControls = smartObj.getAccessControls();
                                for( int i = 0; i < accessControls.size(); i++ )
                                    {
                                        Object obj = accessControls.get(i);
                                        // Each entry is printed with its own toString, prefixed by
                                        // "Obj: ".
                                        System.out.println("Obj: " + obj);
                                    }
                            }
                        else
                            {
                                // Thrown inside the try, so the catch below wraps this
                                // WarrantyException in a QueuingException that carries the content
                                // type.
                                throw new WarrantyException(ErrorCode.CONFIGURATION_INVALID_INFORMATION_SERVICE);
                            }
    
                    }
                catch (Exception e)
                    {
                        throw new QueuingException( "Failed to get identities belonging to metadata object of type ["
                                                  + _contentType
                                                  + "]"
                                                  , e );
                    }
    
            }
    }

/*
 * Deletes one or more content smart objects of a given content type from a user's metadata
 * repository folder, as a step in a queued job. doExecute picks the objects to delete from one of
 * three sources: a single external identity ID, a collection passed to the constructor, or an
 * inter-task result left by an earlier task. It hands a non-empty set to deleteSmartObjects. That
 * method resolves the user's repository and the parent folder once, then looks up each object by
 * its database key, drops it from the metadata cache mirror and deletes it.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.cmd;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.misc.ExecContext;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataCache;
import com.ralnoro.analytics.mfg.warranty.core.queue.MetadataUtils;
import com.ralnoro.analytics.mfg.warranty.metadata.BaseDocumentSmartObjectStubInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.FolderInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Job queue schedulable task for deleting a warranty content smart object.
 *
 */
public class TaskMetaDeleteContentSmartObject extends BaseInfoServiceTask
    {
        /**
         * Content type used to locate the parent folder, to find and uncache each object, and in
         * the failure message.
         */
        private String _contentType;
        /**
         * Path given to the inherited getContentFolder to find the folder that holds the objects.
         */
        private String _folderPathToContent;
        private String _objectName;
        private String _externalIdentityId;
        /**
         * Set only by the second constructor; every element must be a SmartObjectInfo, because
         * deleteSmartObjects casts each one.
         */
        private Collection _itemsToDelete;
    
        /**
         * Single-object form. If externalIdentityId is null here, doExecute falls through to the
         * inter-task result, because _itemsToDelete stays null.
         */
        public TaskMetaDeleteContentSmartObject( JobInterface owningJob
                                              , String contentType
                                              , String folderPathToContent
                                              , String objectName
                                              , String externalIdentityId )
            {
                super(owningJob);
                _contentType = contentType;
                _folderPathToContent = folderPathToContent;
                _objectName = objectName;
                _externalIdentityId = externalIdentityId;
            }
    
        /**
         * Batch form; it leaves _externalIdentityId and _objectName null, so doExecute uses the
         * given collection, or reads the inter-task result if the collection is null.
         */
        public TaskMetaDeleteContentSmartObject( JobInterface owningJob
                                               , String contentType
                                               , String folderPathToContent
                                               , Collection itemsToDelete )
            {
                super(owningJob);
                _contentType = contentType;
                _folderPathToContent = folderPathToContent;
                _itemsToDelete = itemsToDelete;
            }
    
        /**
         * Checks the sources in a fixed order: external ID first, then the collection, then the
         * inter-task result. A null or empty set ends the task without touching the repository.
         */
        public void doExecute() throws QueuingException
            {
                Collection smartObjInfo;
    
                if( _externalIdentityId != null)
                    {
                        // IF external identity ID is specified, only use single object to delete
                        smartObjInfo = new ArrayList(1);
                        smartObjInfo.add(new SmartObjectInfo(_externalIdentityId, _objectName));
                    }
                else if( _itemsToDelete != null)
                    {
                        // The constructor instructs us to delete all the items in the given collection
                        smartObjInfo = _itemsToDelete;
                    }
                else
                    {
                        // We must retreive the object info from an inter-job task result
                        smartObjInfo = (Collection) getInterTaskResult(getClass().getName());
                        // The result is stored under this class's fully qualified name, and
                        // removing it right after the read means the stored entry is consumed by
                        // this one read.
                        removeInterTaskResult(getClass().getName());
                    }
    
                if( smartObjInfo != null && !smartObjInfo.isEmpty() ) deleteSmartObjects(smartObjInfo);
            }
    
        /**
         * Any exception from the lookup, cache or delete calls ends the loop and is rethrown as a
         * QueuingException. Objects earlier in the collection stay deleted, and later ones are not
         * attempted.
         */
        private void deleteSmartObjects(Collection smartObjInfo) throws QueuingException
            {
                try
                    {
                        ExecContext userCredential = _userServerResources.getUserCredential();
    
                        RepositoryInterface reposIfc = MetadataUtils.getUserFoundationRepository(userCredential);
                        // Repository and folder are resolved once before the loop and shared by
                        // every lookup.
                        FolderInterface objectParentFolder = getContentFolder(_folderPathToContent, _contentType, userCredential);
    
                        for( Iterator itr = smartObjInfo.iterator(); itr.hasNext(); )
                            {
                                SmartObjectInfo info = (SmartObjectInfo) itr.next();
    
                                BaseDocumentSmartObjectStubInterface warrantyStub =
                                        MetadataUtils.findContentSmartObjectByTypeAndNameOrIdentifier( userCredential
                                                                                                     , reposIfc
                                                                                                     , _contentType
                                                                                                     , info.getDatabaseKey()
                                                                                                     , objectParentFolder
                                                                                                     , false );
                                // A null stub means no matching object was found, and that item is
                                // skipped without error.
                                if( warrantyStub != null )
                                    {
                                        // Remove the object from the metadata cache mirror before deleting it
                                        String dbKeyId = info.getDatabaseKey();
                                        // Because the mirror entry is removed first, a delete()
                                        // that then throws leaves the object in the repository but
                                        // gone from the mirror.
                                        MetadataCache.instance().removeMetaObjectFromMirror(dbKeyId, _contentType);
    
                                        warrantyStub.delete();
                                    }
                            }
    
                    }
                catch (Exception e)
                    {
                        throw new QueuingException( "Failed to delete list of metadata objects of type [" + _contentType + "]"
                                                  , e );
                    }
    
            }
    }

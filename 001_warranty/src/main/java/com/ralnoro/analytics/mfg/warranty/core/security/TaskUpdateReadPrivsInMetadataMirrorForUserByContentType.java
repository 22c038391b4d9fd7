package com.ralnoro.analytics.mfg.warranty.core.security;

import com.ralnoro.analytics.mfg.queue.misc.ExecContext;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseInfoServiceTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataCache;
import com.ralnoro.analytics.mfg.warranty.core.queue.MetadataUtils;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.IdentityInterface;

import java.util.List;

/**
 * Refreshes the current user's read privileges for all objects of the specified content type
 * in the metadata mirror table.
 */
public class TaskUpdateReadPrivsInMetadataMirrorForUserByContentType extends BaseInfoServiceTask
{
   private String _contentType;

   public TaskUpdateReadPrivsInMetadataMirrorForUserByContentType(String contentType)
   {
      // No parent job is passed to the base task.
      super(null); //no parent job to be initialized
      _contentType = contentType;
   }

   public void doExecute()
      throws QueuingException
   {
      try
      {
         ExecContext userCredential = _userServerResources.getUserCredential();

         RepositoryInterface reposIfc =
            MetadataUtils.getUserFoundationRepository(userCredential);

         IdentityInterface metaIdentityIfc = userCredential.getContext().getPerson();

         // No folder path is passed, only the content type.
         FolderInterface objectParentFolder = getContentFolder(null, _contentType, userCredential);
         List objects = MetadataUtils.getUnorderedFolderBasedSmartObjectList(reposIfc, objectParentFolder);
         
         // The count is of objects found in the folder, logged before the mirror is changed.
         System.out.println("Retrieved " + objects.size() + " " + _contentType + " objects to set for read access in mirror.");

         //Delete all entries for this user and content type pair in mirror table
         MetadataCache.instance().wipeReadPrivsForUserInMirror(metaIdentityIfc, _contentType);

         //Add entries for this user and content type pair
         MetadataCache.instance().updateReadPrivsForUserInMirrorForObjects(objects, metaIdentityIfc);
      }
      catch (Exception e)
      {
         throw new QueuingException("Failed to retrieve a list of metadata objects of type [" + _contentType + "]", e);  
      }
   }
}

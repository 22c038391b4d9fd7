package com.ralnoro.analytics.mfg.warranty.core.security;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.misc.ExecContext;
import com.ralnoro.analytics.mfg.queueapi.client.IdentityInfo;
import com.ralnoro.analytics.mfg.queueapi.client.QueueClientUtil;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseInfoServiceTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataCache;
import com.ralnoro.analytics.mfg.warranty.core.queue.MetadataUtils;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.metadata.BaseDocumentSmartObjectStubInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.IdentityInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;

import java.text.MessageFormat;
import java.util.List;

/**
 * Applies the privilege changes of a list of identities to a content smart object and updates its shared flag.
 */
public class TaskUpdateObjectPrivsForAllIdentities extends BaseInfoServiceTask
{
   private String _contentType;
   private String _folderPathToContent;
   private String _externalIdentityId;
   private List<IdentityInfo> _identInfoObjectsToScan;
   private String _owningUserName;
   private boolean _setSharedFlag;
   
   /** If true, sharing is forced when an identity other than the admin group, PUBLIC or the owner has existing privs
    * @see IdentityInfo#autoSetChangedFlagsForExistingPrivs()
    */ 
   private boolean _forceMetadataUpdateFlag;
   
   /**
    * Set once any non-exempt identity has existing privileges while forcing is on, and never
    * cleared in doExecute. It is ORed into the shared flag, so forced sharing can switch sharing
    * on but never off.
    */
   private boolean _forceMetadataUpdateFlagCausedSharing;
   
   /**
    * @param owningJob
    * @param contentType
    * @param folderPathToContent
    * @param externalIdentityId
    * @param identitiesToScan
    * @param owningUserName null results in current user being default owner
    */
   public TaskUpdateObjectPrivsForAllIdentities(JobInterface owningJob, 
                                                String contentType,
                                                String folderPathToContent,
                                                String externalIdentityId,
                                                List<IdentityInfo> identitiesToScan,
                                                String owningUserName,
                                                boolean setSharedFlag)
   {
      super(owningJob);
      _contentType = contentType;
      _folderPathToContent = folderPathToContent;
      _externalIdentityId = externalIdentityId;
      _identInfoObjectsToScan = identitiesToScan;
      _owningUserName = owningUserName;
      _setSharedFlag = setSharedFlag;
   }

   /**
    * @param owningJob
    * @param contentType
    * @param folderPathToContent can be null
    * @param objectName
    * @param externalIdentityId
    * @param identitiesToScan
    * @param owningUserName null results in current user being default owner
    * @param setSharedFlag
    * @param forceMetadataUpdateFlag if true, sharing is forced when another identity has existing privs.
    * @see IdentityInfo#autoSetChangedFlagsForExistingPrivs()
    */
   public TaskUpdateObjectPrivsForAllIdentities(JobInterface owningJob,
                                                String contentType,
                                                String folderPathToContent,
                                                String objectName,
                                                String externalIdentityId,
                                                List<IdentityInfo> identitiesToScan,
                                                String owningUserName,
                                                boolean setSharedFlag,
                                                boolean forceMetadataUpdateFlag)
   {
      this(owningJob, contentType, folderPathToContent, externalIdentityId, identitiesToScan, owningUserName, 
           setSharedFlag);
      // The seven-argument constructor leaves this false, so callers using it never force sharing.
      _forceMetadataUpdateFlag = forceMetadataUpdateFlag;
   }

   public String getResultName()
   {
      return "itcListedIdentities";
   }

   public void doExecute()
      throws QueuingException
   {
      try
      {
         ExecContext userCredential = _userServerResources.getUserCredential();

         RepositoryInterface reposIfc = MetadataUtils.getUserFoundationRepository(userCredential);

         // The owner defaults to the current user unless an owning user name was passed. The owner
         // is one of the identities exempt from forced sharing.
         String ownerUserId = userCredential.getUserUniqueName();

         if (_owningUserName != null)
         {
            ownerUserId = _owningUserName;
         }

         // A null list falls back to the inter-task result. An empty list is not replaced: the
         // loop does nothing, but the shared flag is still applied and the mirror still updated.
         if (_identInfoObjectsToScan == null)
         {
            _identInfoObjectsToScan = getIdentInfoObjectsFromITR();
            if (_identInfoObjectsToScan == null)
            {
               throw new IllegalStateException("Failed to find list of identities to scan");
            }
         }

         BaseDocumentSmartObjectStubInterface warrantySmartObj = null;
         // With an external id, the object is looked up in its content folder. Without one, it
         // must come from an earlier task in the same job, and its database key becomes the id
         // used for the mirror update below.
         if (_externalIdentityId != null)
         {
            FolderInterface objectParentFolder = getContentFolder(_folderPathToContent, _contentType, userCredential);
            //look up this metadata object
            MetadataInterface smartObjRetrieved =
               MetadataUtils.findContentSmartObjectByTypeAndNameOrIdentifier(userCredential, reposIfc,
                                                                             _contentType, _externalIdentityId,
                                                                             objectParentFolder, true);
            // instanceof is false for null too, so a failed lookup also ends in this
            // WarrantyException.
            if (smartObjRetrieved instanceof BaseDocumentSmartObjectStubInterface)
            {
               warrantySmartObj = (BaseDocumentSmartObjectStubInterface) smartObjRetrieved;
            }
            else
            {
               throw new WarrantyException(ErrorCode.CONFIGURATION_INVALID_INFORMATION_SERVICE);
            }
         }
         else
         {
            warrantySmartObj =
               (BaseDocumentSmartObjectStubInterface) getInterTaskResult("itcCreatedMetadataObject");
            if (warrantySmartObj == null)
            {
               throw new IllegalStateException("Failed to find created metadata object in inter-task results");
            }

            _externalIdentityId = warrantySmartObj.getDatabaseKey();
         }

         /*
            Apply the privilege changes of each identity to the object.
          */
         boolean isChanged = false;
         for (int i = 0; i < _identInfoObjectsToScan.size(); i++)
         {
            IdentityInfo identInfo = _identInfoObjectsToScan.get(i);
            String identName = identInfo.getName();

            // This check runs before hasPrivilegeChanges, so any changed flags it sets are seen in
            // the same iteration. Names are compared without regard to case.
            if (_forceMetadataUpdateFlag)
            {
               //dont do this for the admin group, public and owner
               if (!identName.equalsIgnoreCase(Configuration.SYSTEM_ADMIN_GROUP_NAME.getValue()) &&
                   !identName.equalsIgnoreCase("PUBLIC") && !identName.equalsIgnoreCase(ownerUserId))
               {
                  //if there are existing privs on this entry, the object is shared
                  if (identInfo.autoSetChangedFlagsForExistingPrivs())
                  {
                     _forceMetadataUpdateFlagCausedSharing = true;
                  }
               }
            }

            if (identInfo.hasPrivilegeChanges())
            {
               // retrieve the group or person
               IdentityInterface metaIdentityIfc = null;
               Object group = null;
               if (identInfo.getIsGroup())
               {
                  group = MetadataUtils.getGroup(identName, reposIfc);
               }
               else
               {
                  group = MetadataUtils.getPerson(identName, reposIfc);
               }

               // An identity not found in the repository is skipped without error, and nothing is
               // changed for it.
               if (group != null)
               {
                  // Read, write and delete are handled independently. Each state value selects one
                  // case in doPermissionAdjustment.
                  if (identInfo.getReadChanged())
                  {
                     //apply read permissions
                     doPermissionAdjustment(warrantySmartObj, (IdentityInterface) group,
                                            identInfo.getReadState());
                     isChanged = true;
                  }

                  if (identInfo.getWriteChanged())
                  {
                     //apply write permissions
                     doPermissionAdjustment(warrantySmartObj, (IdentityInterface) group,
                                            identInfo.getWriteState());
                     isChanged = true;
                  }

                  if (identInfo.getDeleteChanged())
                  {
                     //apply delete permissions
                     doPermissionAdjustment(warrantySmartObj, (IdentityInterface) group,
                                            identInfo.getDeleteState());
                     isChanged = true;
                  }
               }
            }
         }

         //if an intertask result explicitly set this value then override passed param
         Boolean overrideSharedFlag = (Boolean) this.getInterTaskResult("itrName_SharedFlagForSmartObject");
         // An inter-task value overrides the passed flag only when sharing is not being forced.
         if (overrideSharedFlag != null && !_forceMetadataUpdateFlag)
         {
            _setSharedFlag = overrideSharedFlag.booleanValue();
         }

         boolean setSharedFlagOverall = _setSharedFlag || _forceMetadataUpdateFlagCausedSharing;  //if force caused sharing set true

         //mark the object as shared or unshared
         if (warrantySmartObj.setIsShared(setSharedFlagOverall))
         {
            isChanged = true;
         }

         //update the mirror table with the shared flag
         MetadataCache.instance().setIsShared(_externalIdentityId, setSharedFlagOverall);


         //only save when a privilege or the shared flag was modified
         if (isChanged)
         {
            // One save covers all privilege and shared-flag changes made above.
            warrantySmartObj.update();

         }
      }
      catch (Exception e)
      {
         // Every failure is rewrapped with this message, including WarrantyException and the
         // IllegalStateExceptions thrown above.
         throw new QueuingException("Failed to retrieve a list of identity groups (no roles)", e);  
      }

   }

   /**
    * Unchecked cast of the inter-task result. Returns null when no such result exists, which
    * doExecute treats as an error.
    */
   private List<IdentityInfo> getIdentInfoObjectsFromITR()
      throws QueuingException
   {
      return (List) getInterTaskResult("itrName_PrivsListForSmartObject");
   }

   /**
    * State codes: 1 to 3 are read, 4 to 6 write, 7 to 9 delete. Within each group they mean grant,
    * deny, and back to default. Every case first removes existing privileges, so at most one
    * explicit grant or deny remains. The mirror is marked authorized only for a grant. Any other
    * value does nothing.
    */
   private void doPermissionAdjustment(BaseDocumentSmartObjectStubInterface smartObj,
                                       IdentityInterface metaIdentityIfc, int state)
      throws WarrantyException
   {
      try
      {
         switch (state)
         {
            case 1:
            {
               // Existing privs must be removed.
               MetadataUtils.removeDataPrivs(smartObj, metaIdentityIfc, "ReadMetadata", "Read");
               MetadataCache.instance().setIsAuthorized(smartObj, metaIdentityIfc, "Read",
                                                        true);

               //grant read permission to this identity
               MetadataUtils.grantReadDataPrivs(smartObj, metaIdentityIfc);
            }
            break;


            case 2:
            {
               // Existing privs must be removed.
               MetadataUtils.removeDataPrivs(smartObj, metaIdentityIfc, "ReadMetadata", "Read");
               MetadataCache.instance().setIsAuthorized(smartObj, metaIdentityIfc, "Read",
                                                        false);

               //now add the explicit deny priv
               MetadataUtils.denyReadDataPrivs(smartObj, metaIdentityIfc);
            }
            break;


            case 3:
            {
               // Existing privs must be removed.
               MetadataUtils.removeDataPrivs(smartObj, metaIdentityIfc, "ReadMetadata", "Read");
               MetadataCache.instance().setIsAuthorized(smartObj, metaIdentityIfc, "Read",
                                                        false);

               //Now the privs are set the same as default. Just remove any other privs and the cascade should work it all out
            }
            break;


            case 4:
            {
               // Existing privs must be removed.  
               MetadataUtils.removeDataPrivs(smartObj, metaIdentityIfc, "WriteMetadata", "Write");
               MetadataCache.instance().setIsAuthorized(smartObj, metaIdentityIfc, "Write", true);

               //grant write permission to this identity
               MetadataUtils.grantWriteDataPrivs(smartObj, metaIdentityIfc);
            }
            break;


            case 5:
            {
               // Existing privs must be removed.  
               MetadataUtils.removeDataPrivs(smartObj, metaIdentityIfc, "WriteMetadata", "Write");
               MetadataCache.instance().setIsAuthorized(smartObj, metaIdentityIfc, "Write", false);

               //now add the explicit deny priv
               MetadataUtils.denyWriteDataPrivs(smartObj, metaIdentityIfc);
            }
            break;


            case 6:
            {
               // Existing privs must be removed.
               MetadataUtils.removeDataPrivs(smartObj, metaIdentityIfc, "WriteMetadata", "Write");
               MetadataCache.instance().setIsAuthorized(smartObj, metaIdentityIfc, "Write", false);

               //Now the privs are set the same as default. Just remove any other privs and the cascade should work it all out
            }
            break;


            case 7:
            {
               // Existing privs must be removed.  
               MetadataUtils.removeDataPrivs(smartObj, metaIdentityIfc, "Delete", null);
               MetadataCache.instance().setIsAuthorized(smartObj, metaIdentityIfc, "Delete", true);

               //grant delete permission to this identity
               MetadataUtils.grantDeleteDataPrivs(smartObj, metaIdentityIfc);
            }
            break;

            case 8:
            {
               // Existing privs must be removed.  
               MetadataUtils.removeDataPrivs(smartObj, metaIdentityIfc, "Delete", null);
               MetadataCache.instance().setIsAuthorized(smartObj, metaIdentityIfc, "Delete", false);

               //now add the explicit deny priv
               MetadataUtils.denyDeleteDataPrivs(smartObj, metaIdentityIfc);
            }
            break;

            case 9:
            {
               // Existing privs must be removed.
               MetadataUtils.removeDataPrivs(smartObj, metaIdentityIfc, "Delete", null);
               MetadataCache.instance().setIsAuthorized(smartObj, metaIdentityIfc, "Delete", false);

               //Now the privs are set the same as default. Just remove any other privs and the cascade should work it all out
            }
            break;

            default:
               //if we get to here no action required for this privilege type
               break;

         }
      }
      catch (Exception e)
      {
         // The root cause's message is used, falling back to its class name when that message is
         // null or blank. Example: a cause with an empty message yields "Failed to do permissions
         // adjustments: " followed by the class name.
         Throwable rootCause = QueueClientUtil.getRootCause(e);
         String rawMessage = rootCause.getLocalizedMessage();
         if (rawMessage == null || rawMessage.trim().length() == 0)
         {
            rawMessage = rootCause.getClass().getName();
         }
         String message = MessageFormat.format("Failed to do permissions adjustments: {0}", rawMessage);
         _logger.error(message, e);
         throw new WarrantyException(message);
      }
   }
}

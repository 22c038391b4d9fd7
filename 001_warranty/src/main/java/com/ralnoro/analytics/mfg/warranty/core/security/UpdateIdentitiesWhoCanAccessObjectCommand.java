/*
 * Runs a privilege update for one smart object as a command: preprocess wraps the stored object
 * id, content type, identity list and shared flag into one TaskUpdateObjectPrivsForAllIdentities
 * task, and postprocess returns no result.
 */
package com.ralnoro.analytics.mfg.warranty.core.security;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.ArrayList;
import java.util.List;

public class UpdateIdentitiesWhoCanAccessObjectCommand extends BaseCommand
{
   private String _smartObjectType;
   private ID _objectExternalId;
   /**
    * Raw list whose elements the task reads as IdentityInfo; if null, the task takes the list from
    * an inter-task result instead.
    */
   private List _identitiesToScan;
   private boolean _setSharedFlag;

   /**
    * Constructor.
    *
    * @param si
    * @param objectExternalId
    * @param smartObjectType
    * @param identitiesToScan identities whose privilege changes are applied
    * @param setSharedFlag
    */
   public UpdateIdentitiesWhoCanAccessObjectCommand(SessionInfo si,
                                                    ID objectExternalId, String smartObjectType, List identitiesToScan,
                                                    boolean setSharedFlag)
   {
      super(si);
      _objectExternalId = objectExternalId;
      _smartObjectType = smartObjectType;
      _identitiesToScan = identitiesToScan;
      _setSharedFlag = setSharedFlag;
   }

   @Override
   protected List preprocess()
      throws WarrantyException
   {
      ArrayList tasks = new ArrayList(2);

      JobInterface job = null;

      // A null folder path and a null owner make the task use the content folder for the type and
      // the current user as owner; a non-null id makes it look the object up rather than read a
      // created one.
      TaskUpdateObjectPrivsForAllIdentities updateIdentitiesForObject =
         new TaskUpdateObjectPrivsForAllIdentities(job, _smartObjectType, null, _objectExternalId.getInternalRep(),
                                                   _identitiesToScan, null, _setSharedFlag);
      tasks.add(updateIdentitiesForObject);

      return tasks;
   }

   @Override
   protected Object postprocess(JobInterface job)
      throws WarrantyException
   {
      // The task's changes land on the metadata object and mirror table, so no value is returned.
      return null;
   }
}

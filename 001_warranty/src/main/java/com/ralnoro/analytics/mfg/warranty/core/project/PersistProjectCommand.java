package com.ralnoro.analytics.mfg.warranty.core.project;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.TaskMetaCreateContentSmartObject;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.project.ProjectNodeWriter;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.project.ProjectWriter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.DataNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectDescriptor;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * PersistProjectCommand persists a project.
 *
 */
public class PersistProjectCommand extends BaseCommand
{
   // Task to run
   private PersistProjectTask _task;

   /**
    * Constructor for PersistProjectCommand.
    *
    * @param si  session info
    * @param pd the project to persist
    * @param createDefaultDataNode if {@code true} then a default data node for the
    *               new project will be created; if {@code false}, a default data node
    *               for the new project will not be created.
    *
    */
   public PersistProjectCommand(SessionInfo si, ProjectDescriptor pd, boolean createDefaultDataNode)
   {
      super(si);

      // Assign an ID and an owner
      ID id = IDHelper.newProjectId();
      // The descriptor is changed in place, so the caller's object receives the new ID, owner and
      // dates.
      pd.setId(id);
      pd.setOwner(getSessionInfo().getUserIdentity());

      // set created date and completion date to now
      Date now = new Date();
      pd.setCreatedDate(now);
      // Created and completion dates share one Date instance, so both hold the same instant.
      pd.setCompletionDate(now);

      // The task is built after the ID is assigned, because PersistProjectTask rejects a
      // descriptor without an ID.
      _task = new PersistProjectTask(si, pd, createDefaultDataNode);
   }

   @Override
   protected List preprocess() throws WarrantyException
   {
      ArrayList tasks = new ArrayList(1);

      // The content object task is queued ahead of the SQL task. It takes the project name and the
      // internal form of its ID from the task, before the field is cleared below.
      tasks.add(new TaskMetaCreateContentSmartObject
         (
            null, "WarrantyProject", null, _task.getProjectDescriptor().getName(), _task.getProjectDescriptor().getId().getInternalRep()));

      tasks.add(_task);
      // After this, a second call would throw, since _task is null.
      _task = null;

      return tasks;
   }

   @Override
   protected Object postprocess(JobInterface job) throws WarrantyException
   {
      try
      {
         return job.getInterTaskResult("itcSqlResult");
      }
      catch (QueuingException e)
      {
         throw new WarrantyException("Failed to retrieve results in postprocess", e);
      }
   }

   /**
    * PersistProjectTask persists a project descriptor to the database.
    */
   static class PersistProjectTask extends BaseSqlTask
   {
      private ProjectDescriptor _project;
      private boolean _createDefaultDataNode;

      /**
       * Constructor for PersistProjectTask.
       *
       * @param si  session info
       * @param pd the project to persist
       * @param createDefaultDataNode if {@code true} then a default data node for
       *        the new project will be created; if {@code false}, a default data
       *        node for the new project will not be created.
       *
       */
      public PersistProjectTask(SessionInfo si, ProjectDescriptor pd, boolean createDefaultDataNode)
      {
         super(si);
         if ((pd == null) || (pd.getId() == null) )
            throw new IllegalArgumentException("null project descriptor or ID: " + pd);

         _project = pd;
         _createDefaultDataNode = createDefaultDataNode;
      }

      public ProjectDescriptor getProjectDescriptor()
      {
         return _project;
      }

      public boolean assignInfoMapForSecurity()
      {
         return true;
      }

      @Override
      protected Object doExecute(Connection dbx) throws WarrantyException
      {
         // persist project descriptor to RDBMS
         ProjectWriter pWriter = new ProjectWriter(getSQLUtil(), dbx);
         pWriter.persistProjectDescriptor(_project);

         // persist new default data node, if required
         if (_createDefaultDataNode)
         {
            ProjectNodeWriter nWriter = new ProjectNodeWriter(getSQLUtil(), dbx);
            // The default data node carries only the project ID; its other constructor arguments
            // are null. It is written on the same connection as the project descriptor.
            DataNode dataNode = new DataNode(null, _project.getId(), null, null);
            nWriter.persistProjectNode(dataNode);
         }

         // The task result is the same descriptor object the caller passed in.
         return _project;
      }
   }
}

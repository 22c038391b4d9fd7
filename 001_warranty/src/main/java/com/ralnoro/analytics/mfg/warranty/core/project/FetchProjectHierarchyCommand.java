package com.ralnoro.analytics.mfg.warranty.core.project;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.project.ProjectNodeDescriptorReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * A command that fetches a hierarchy describing the relationships among the
 * resources within a project.
 */
public class FetchProjectHierarchyCommand extends BaseCommand {

   /**
    * Built once by the constructor and cleared by preprocess after it is handed to the job.
    */
   private FetchProjectHierarchyTask _task;

   /**
    * Constructs a FetchProjectHierarchyCommand.
    *
    * @param si the identification information of a run-time session.
    * @param projectId the ID of the project that owns the resource.
    * @param nodeId the ID of the root node in the hierarchy.
    */
   public FetchProjectHierarchyCommand(SessionInfo si, ID projectId, ID nodeId) {
      // Defaults isNewProject to false, for projects whose nodes are not expected to be mid-save.
      this(si, projectId, nodeId, false);
   }
   
   /**
    * Constructs a FetchProjectHierarchyCommand.
    *
    * @param si the identification information of a run-time session.
    * @param projectId the ID of the project that owns the resource.
    * @param nodeId the ID of the root node in the hierarchy.
    * @param isNewProject true if the project owned by this node is new, and
    * nodes may be in the process of being saved.
    */
   public FetchProjectHierarchyCommand(SessionInfo si, ID projectId, ID nodeId, boolean isNewProject) {
      super(si);
      _task = new FetchProjectHierarchyTask(si, projectId, nodeId, isNewProject);
   }

   /**
    * Wraps the task in a one-element list. The field is nulled after the first call.
    */
   protected List preprocess() throws WarrantyException {
      ArrayList tasks = new ArrayList(1);
      tasks.add(_task);
      _task = null;   // release the task reference as we are done with it
      return tasks;
   }

   /**
    * Returns the job's "itcSqlResult" entry unchanged. A queue failure is rethrown as a
    * WarrantyException.
    */
   protected Object postprocess(JobInterface job) throws WarrantyException {
      Object result = null;
      try {
         result = job.getInterTaskResult("itcSqlResult");
      } catch (QueuingException e) {
         throw new WarrantyException("Failed to retrieve results in postprocess", e);
      }
      return result;
   }

   static class FetchProjectHierarchyTask extends BaseSqlTask {
      private ID _projectId;
      private ID _nodeId;
      private boolean _isNewProject;

      /**
       * Constructs a FetchProjectHierarchyTask.
       *
       * @param si the identification information of a run-time session.
       * @param projectId the ID of the project that owns the resource.
       * @param nodeId the ID of the root node in the hierarchy.
       * @param isNewProject true if the project owned by this node is new, and
       * nodes may be in the process of being saved.
       */
      public FetchProjectHierarchyTask(SessionInfo si, ID projectId, ID nodeId, boolean isNewProject) {
         super(si);
         // Only projectId is checked. nodeId may be null and is passed to the reader as given.
         if (projectId == null) {
            throw new IllegalArgumentException("null project id");
         }
         _projectId = projectId;
         _nodeId = nodeId;
         _isNewProject = isNewProject;
      }

      protected Object doExecute(Connection dbx) throws WarrantyException {
         ProjectNodeDescriptorReader reader = new ProjectNodeDescriptorReader(
            getSQLUtil(), dbx);
         // isNewProject is forwarded so the reader can allow for nodes of a new project that may
         // still be being saved.
         return reader.readProjectHierarchy(_projectId, _nodeId, _isNewProject);
      }
   }
}

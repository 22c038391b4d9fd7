package com.ralnoro.analytics.mfg.warranty.core.project;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.project.ProjectNodeReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.AnalysisNodeFactory;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeType;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * A command that fetches an analysis node factory for a data node.
 */
public class FetchAnalysisNodeFactoryCommand extends BaseCommand {

   /**
    * Built once by the constructor and handed to the job by preprocess, which then clears this
    * field.
    */
   private FetchAnalysisNodeFactoryTask _task;

   /**
    * Constructs a FetchAnalysisNodeFactoryCommand object to fetch the analysis node factory,
    * optionally filtered by type, of a data node.
    * @param si the identification information of a run-time session.
    * @param projectId the ID of the project.
    * @param dataNodeId the ID of the data node from which the analysis node factory is fetched.
    * @param definitionType the type of analysis definitions from which the analysis node factory is fetched.
    * If this parameter is null, no type filter is applied.
    */
   public FetchAnalysisNodeFactoryCommand(SessionInfo si, ID projectId, ID dataNodeId,
   AnalysisType definitionType) {
      super(si);
      _task = new FetchAnalysisNodeFactoryTask(si, projectId, dataNodeId, definitionType);
   }

   /**
    * Wraps the single task in a one-element list. The field is nulled after the first call, so any
    * later call gets a list holding null.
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

   static class FetchAnalysisNodeFactoryTask extends BaseSqlTask {
      private ID _projectId;
      private ID _dataNodeId;
      private AnalysisType _definitionType;

      /**
       * Constructs a FetchAnalysisNodeFactoryTask.
       * @param si the identification information of a run-time session.
       * @param projectId the ID of the project.
       * @param dataNodeId the ID of the data node.
       * @param definitionType the type of analysis definitions to fetch.
       */
      FetchAnalysisNodeFactoryTask(SessionInfo si, ID projectId, ID dataNodeId,
      AnalysisType definitionType) {
         super(si);
         // IDs are checked when the task is built, so a malformed project ID or a node ID of
         // another type fails here rather than when the job runs.
         if (projectId == null || !IDHelper.isProjectId(projectId)) {
            throw new IllegalArgumentException("invalid projectId: " + projectId);
         }

         // The node ID must decode to DATA_NODE. An analysis node ID is rejected even though it
         // belongs to the same project.
         if (dataNodeId == null ||
         !ProjectNodeType.DATA_NODE.equals(
         IDHelper.getProjectNodeTypeFromProjectNodeId(dataNodeId))) {
            throw new IllegalArgumentException("invalid dataNodeId: " + dataNodeId);
         }
         _projectId = projectId;
         _dataNodeId = dataNodeId;
         _definitionType = definitionType;
      }

      public boolean assignInfoMapForSecurity() {
         return true;
      }

      protected Object doExecute(Connection dbx) throws WarrantyException {
         AnalysisNodeFactory factory = null;
         ProjectNodeReader reader = new ProjectNodeReader(getSQLUtil(), dbx);
         // A null definition type selects the two-argument reader call, which applies no type
         // filter. Any other value is passed with true to the four-argument call.
         if (_definitionType == null) {
            factory = reader.createAnalysisNodeFactory(_projectId, _dataNodeId);
         } else {
            factory = reader.createAnalysisNodeFactory(
               _projectId, _dataNodeId, true, _definitionType);
         }
         return factory;
      }
   }
}

package com.ralnoro.analytics.mfg.warranty.core.project;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.project.ProjectReader;
import com.ralnoro.analytics.mfg.warranty.core.security.CheckAuthorizationTask;
import com.ralnoro.analytics.mfg.warranty.core.security.FetchAuthorizedTask;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.AppUtilShared;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.RetrievalFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserIdentity;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectDescriptor;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A command that fetches the descriptors of a set of projects.
 */
public class FetchProjectDescriptorCommand extends BaseCommand {

   //either an ID of a project or a RetrievalFilter that wraps a list of project IDs
   private Object _filteringObject;

   /**
    * Constructs a FetchProjectDescriptorCommand to fetch the descriptor of a project.
    *
    * @param si the identification information of a run-time session.
    * @param projectId the ID of a project.
    */
   public FetchProjectDescriptorCommand(SessionInfo si, ID projectId) {
      super(si);
      if (projectId == null) {
         throw new IllegalArgumentException("null project ID");
      }
      // The type of _filteringObject selects the task chain in preprocess and the result shape in
      // postprocess: an ID gives a single descriptor or null, and a filter gives a sorted list.
      _filteringObject = projectId;
   }

   /**
    * Constructs a FetchProjectDescriptorCommand to fetch the descriptors of a project.
    *
    * @param si the identification information of a run-time session.
    * @param rf a RetrievalFilter that wraps a list of project IDs whose descriptors are to 
    * be fetched.
    */
   public FetchProjectDescriptorCommand(SessionInfo si, RetrievalFilter rf) {
      super(si);
      if (rf == null) {
         throw new IllegalArgumentException("null retrieval filter");
      }
      _filteringObject = rf;
   }

   /**
    * In both paths an authorization task runs first. For a filter, FetchProjectDescriptorTask gets
    * a null ID, which makes it read the project IDs that FetchAuthorizedTask published.
    */
   protected List preprocess() throws WarrantyException {
      ArrayList tasks = new ArrayList(2);
      if (_filteringObject instanceof ID) {
         tasks.add(new CheckAuthorizationTask(
            "WarrantyProject", "Read",
            (ID)_filteringObject));
         tasks.add(new FetchProjectDescriptorTask(getSessionInfo(), (ID)_filteringObject));
      } else {
         tasks.add(new FetchAuthorizedTask(
            ProjectDescriptor.class, (RetrievalFilter)_filteringObject));
         tasks.add(new FetchProjectDescriptorTask(getSessionInfo(), null));
      }

      return tasks;
   }

   protected Object postprocess(JobInterface job) throws WarrantyException {
      Collection result = null;
      try {

         result = (Collection)job.getInterTaskResult(
            "itcProjectDescriptor");

         // sort list of project descriptors using default comparator for better
         // readibility.
         if (!(result instanceof List)) {
            result = new ArrayList(result);
         }
         if (_filteringObject instanceof ID) {
            // For a single ID, an empty result (not found, or not owned by the user) yields null.
            // Otherwise the first and only descriptor is returned.
            if (result.isEmpty()) {
               return null;   // project not found
            }
            return (ProjectDescriptor)((List)result).get(0);  // only one throug ID
         } else {
            AppUtilShared.sort((List)result);

            return result;
         }
      } catch (QueuingException e) {
         throw new WarrantyException("Failed to retrieve results in postprocess", e);
      }
   }

   /**
    * A null _projId means the IDs come from FetchAuthorizedTask's inter-task result. Otherwise
    * only that one project is read.
    */
   static class FetchProjectDescriptorTask extends BaseSqlTask {
      private ID _projId;      // the id of the project to be fetched

      /**
       * Constructs a FetchProjectDescriptorTask.
       *
       * @param si the identification information of a run-time session.
       * @param projId the ID of the project.
       */
      public FetchProjectDescriptorTask(SessionInfo si, ID projId) {
         super(si);
         _projId = projId;
      }

      /**
       * Must match the "itcProjectDescriptor" key read in postprocess. Change both together.
       */
      public String getResultName() {
         return "itcProjectDescriptor";
      }

      protected Object doExecute(Connection dbx)
      throws WarrantyException {
         Collection projectIds;
         if (_projId != null) {
            projectIds = new ArrayList(1);
            projectIds.add(_projId);
         } else {
            projectIds = (Collection)getInterTaskResult(
               FetchAuthorizedTask.class.getName(), false);
         }
         // Missing authorized IDs give an empty list, and an empty ID collection is returned as is
         // with no query.
         if (projectIds == null) {
            return new ArrayList(0);
         }
         if (projectIds.isEmpty()) {
            return projectIds;   // nothing to fetch
         }
         UserIdentity userIdentity = getSessionInfo().getUserIdentity();
         ProjectReader reader = new ProjectReader(getSQLUtil(), dbx);
         Collection projectDescriptors = reader.readProjectDescriptors(projectIds);
         Iterator i = projectDescriptors.iterator();
         // Descriptors not owned by the session user are dropped even when authorized. For
         // example, if 3 authorized projects are read and the user owns 1, only 1 is returned.
         while (i.hasNext()) {
            ProjectDescriptor project = (ProjectDescriptor)i.next();
            //for now, we only filter by looking at project ownership.
            if (!project.getOwner().equals(userIdentity)) {
               i.remove();
            }
         }

         return projectDescriptors;
      }
   }
}

/*
 * Sets the auto-update flag on a list of data nodes in one database step. The constructor stores
 * the descriptor list and the flag, and preprocess hands back a single UpdateAutoUpdateStatusTask.
 * That task is an inner class, so it reads both values from this command when it runs and passes
 * them to ProjectNodeWriter.
 */
package com.ralnoro.analytics.mfg.warranty.core.project;

import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.project.ProjectNodeWriter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeDescriptor;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

public class PersistDataNodeAutoUpdateEnabledCommand extends BaseCommand
{
   private List<ProjectNodeDescriptor> projectNodeDescriptors;
   private boolean enableAutoUpdate;

   public PersistDataNodeAutoUpdateEnabledCommand(SessionInfo si, List<ProjectNodeDescriptor>
      projectNodeDescriptors, boolean enabled)
   {
      super(si);
      this.projectNodeDescriptors = projectNodeDescriptors;
      this.enableAutoUpdate = enabled;
   }

   @Override
   protected List<TaskInterface> preprocess() throws WarrantyException
   {
      List<TaskInterface> tasks = new ArrayList<TaskInterface>();
      // The task is non-static and holds no copies, so any change to the descriptor list or flag
      // before it runs changes what gets written.
      tasks.add(new UpdateAutoUpdateStatusTask(getSessionInfo()));

      return tasks;
   }

   private class UpdateAutoUpdateStatusTask extends BaseSqlTask
   {
      protected UpdateAutoUpdateStatusTask(SessionInfo si)
      {
         super(si);
      }

      @Override
      protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException
      {
         ProjectNodeWriter pnw = new ProjectNodeWriter(getSQLUtil(), dbx);
         // The whole list goes through one call on the connection the task is given, and no null
         // or empty check is made here.
         pnw.updateDataNodeAutoUpdateStatus(projectNodeDescriptors, enableAutoUpdate);

         // Returning null gives later steps no SQL result from this task.
         return null;
      }
   }
}

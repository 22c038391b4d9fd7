/*
 * Updates a stored project in two tasks. preprocess first queues a
 * TaskMetaRenameContentSmartObject, which renames the content object of type "WarrantyProject"
 * with the project's ID to the descriptor's name. It then queues an UpdateProjectDescriptorTask,
 * which writes the descriptor through a ProjectWriter. Both tasks take the same descriptor object,
 * so the name given to the rename equals the name that is written.
 */
package com.ralnoro.analytics.mfg.warranty.core.project;

import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.TaskMetaRenameContentSmartObject;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.project.ProjectWriter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectDescriptor;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * UpdateProjectDescriptorCommand renames the project's content object and writes the changed
 * project descriptor (name, description, completion date).
 *
 */
public class UpdateProjectDescriptorCommand extends BaseCommand
{
   /**
    * Not cleared by preprocess, so each call builds two fresh tasks from the same descriptor.
    */
   private ProjectDescriptor _project;

   /**
    * @param si  session info
    * @param pd the project descriptor to write; must carry its ID
    */
   public UpdateProjectDescriptorCommand(SessionInfo si, ProjectDescriptor pd)
   {
      super(si);
      // The ID is required because preprocess calls getId().getInternalRep() to identify the
      // content object for the rename task.
      if ((pd == null) || (pd.getId() == null) )
         throw new IllegalArgumentException("null project descriptor or ID: " + pd);
      _project = pd;
   }

   @Override
   protected List preprocess() throws WarrantyException
   {
      ArrayList tasks = new ArrayList(2);
      // The rename task is placed first in the list, ahead of the descriptor write.
      tasks.add(new TaskMetaRenameContentSmartObject(null, "WarrantyProject", null,
            _project.getId().getInternalRep(), _project.getName()));
      tasks.add(new UpdateProjectDescriptorTask(getSessionInfo(), _project));
      return tasks;
   }

   /**
    * UpdateProjectDescriptorTask writes a project descriptor to the database.
    */
   static class UpdateProjectDescriptorTask extends BaseSqlTask
   {
      private ProjectDescriptor _project;

      public UpdateProjectDescriptorTask(SessionInfo si, ProjectDescriptor pd)
      {
         super(si);
         _project = pd;
      }

      @Override
      protected Object doExecute(Connection dbx) throws WarrantyException
      {
         ProjectWriter pWriter = new ProjectWriter(getSQLUtil(), dbx);
         pWriter.updateProjectDescriptor(_project);
         // Returns the same descriptor object that was written, not one read back from the
         // database.
         return _project;
      }
   }
}

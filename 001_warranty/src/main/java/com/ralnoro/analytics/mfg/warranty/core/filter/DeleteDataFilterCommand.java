/*
 * Deletes a data filter through a DeleteDataFilterTask. It either cascades through the filter's
 * components, or, without cascade, deletes only after checking that no blocking references remain.
 * For filters in the filter workspace, preprocess puts a Delete authorization check before the
 * task and a smart-object deletion task after it. The delete task stores the deleted smart-object
 * info under the smart-object task's class name.
 */
package com.ralnoro.analytics.mfg.warranty.core.filter;

import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.TaskMetaDeleteContentSmartObject;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterDescriptorReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterDestructor;
import com.ralnoro.analytics.mfg.warranty.core.security.CheckAuthorizationTask;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterReferencedException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.WorkspaceFlag;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeDescriptor;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Responsibilities:
 * <ul>
 * <li>Driving class for DataFilter deletion
 *
 */
public class DeleteDataFilterCommand extends BaseCommand
{
	private DeleteDataFilterTask _task;

	public DeleteDataFilterCommand(SessionInfo si, DataFilter f, boolean cascade)
	{
		super(si);
		_task = new DeleteDataFilterTask(getSessionInfo(), f, cascade);
	}

	protected List preprocess() throws WarrantyException
	{
		ArrayList tasks = new ArrayList(4);

		// The order is check, then delete, then smart-object delete, because the delete task
		// stores its output under the key named after the last task's class.
		if (_task.getDataFilter().isInFilterWorkspace())
		{
			tasks.add(new CheckAuthorizationTask("WarrantyDataSelectionDefinition", "Delete", _task.getDataFilter().getId()));
			tasks.add(_task);
			// Delete the smart object paired to the data filter component.
			tasks.add(new TaskMetaDeleteContentSmartObject(null, "WarrantyDataSelectionDefinition", null, null, null));
		}
		else
		{
			tasks.add(_task);
		}
		return tasks;
	}

	static class DeleteDataFilterTask extends BaseSqlTask
	{
		private DataFilter _dataFilter;
		private boolean _cascade;

		/**
		 * CTOR
		 *
		 * @param si
		 *          {@link SessionInfo}
		 * @param f
		 *          The {@link DataFilter} to delete
		 * @param cascade
		 *          determines whether to perform a cascading delete
		 * @throws IllegalArgumentException
		 */
		public DeleteDataFilterTask(SessionInfo si, DataFilter f, boolean cascade)
		{
			super(si);
			// The workspace flag is required because the non-cascading path uses it to recognise
			// combined filter workspace definitions.
			if (f == null || f.getId() == null || f.getWorkspaceFlag() == null) throw new IllegalArgumentException("invalid data filter: " + f);
			_dataFilter = f;
			_cascade = cascade;
		}

		public boolean assignInfoMapForSecurity()
		{
			return true;
		}

		public DataFilter getDataFilter()
		{
			return _dataFilter;
		}

		protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException
		{
			HashSet deletedFilterSmartObjectInfo = new HashSet();
			DataFilterDestructor destructor = new DataFilterDestructor(getSQLUtil(), dbx);
			// A cascade deletes the filter's components with no reference check at all.
			if (_cascade) destructor.deleteDataFilterComponents(_dataFilter.getId(), deletedFilterSmartObjectInfo);
			else
			{
				DataFilterDescriptorReader filterReader = new DataFilterDescriptorReader(getSQLUtil(), dbx);
				// A COMPLEX filter in the filter workspace counts as a combined definition; for
				// these, project references still block deletion.
				boolean combinedFilterWorkspaceDefinition = DataFilterType.COMPLEX.equals(_dataFilter.getType()) && 
																WorkspaceFlag.isFilterWorkspaceFlag(_dataFilter.getWorkspaceFlag());
				// The returned collection is pruned in place by the iterator below.
				Collection referencing = filterReader.referencedBy(_dataFilter);
										
				// project references do not block deletion, except for
				// combined filter workspace definitions.
				Iterator itr = referencing.iterator();
				// Example: a non-combined filter referenced by one project and one other filter
				// keeps only the other filter in the list, so deletion is refused. If it is
				// referenced only by projects, it is deleted.
				while (itr.hasNext())	
				{
					Object descriptor = itr.next();
					if ((descriptor instanceof ProjectNodeDescriptor) || (descriptor instanceof ProjectDescriptor))
					{
						if (!combinedFilterWorkspaceDefinition) itr.remove();
					}
				}
				
				// Any remaining reference aborts the delete with an exception that lists the
				// referencing descriptors, before this task removes anything.
				if (!referencing.isEmpty())
					throw new DataFilterReferencedException(_dataFilter.getId(), referencing);
				
				destructor.deleteDataFilter(_dataFilter, deletedFilterSmartObjectInfo);
			}
			// Both paths store the collected smart-object info, which may be empty, and the task
			// itself returns null.
			insertInterTaskResult(TaskMetaDeleteContentSmartObject.class.getName(), deletedFilterSmartObjectInfo);
			return null;
		}
	}
}

package com.ralnoro.analytics.mfg.warranty.core.project;

import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.project.ProjectNodeWriter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.EnumeratedType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNode;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Update a Project Node.
 */
public class UpdateProjectNodeCommand extends BaseCommand {
	/**
	 * Detail information.
	 */
	public static Detail DESCRIPTION = new Detail(0, "Description");
	/**
	 * The Detail constructor is private, so these two constants are the only instances created
	 * here, and doExecute handles exactly these two.
	 */
	public static Detail DEFINITION = new Detail(1, "Definition");
	
	// the task
	private UpdateProjectNodeTask _task;
	
	/**
	 * Construct.
	 * 
	 * @param si                  the session
	 * @param node                the node to update
	 * @param detail              the node detail to update
	 */
	public UpdateProjectNodeCommand(SessionInfo si, ProjectNode node, Detail detail) {
		super(si);
		_task = new UpdateProjectNodeTask(si, node, detail);
	}
	
	@Override
	protected List<TaskInterface> preprocess() throws WarrantyException {
		List<TaskInterface> tasks = new ArrayList<>(1);
		tasks.add(_task);
		// The only task is handed over and the field is cleared, so preprocess is meant to run
		// once.
		_task = null;
		return tasks;
	}

	/**
	 * The SQL task for updating a project node.
	 */
	static class UpdateProjectNodeTask extends BaseSqlTask {
		private ProjectNode _node;
		private Detail _detail;

		/**
		 * Construct.
		 * 
		 * @param si           the session
		 * @param node         the node to update
		 * @param detail       the node detail to update
		 */
		public UpdateProjectNodeTask(SessionInfo si, ProjectNode node, Detail detail) {
			super(si);
			
			// Both the node and its ID must be non-null; the node itself goes into the message.
			if (node == null || node.getNodeId() == null) {
				throw new IllegalArgumentException("null node or ID: " + node);
			}
			
			if (detail == null) {
				throw new IllegalArgumentException("null detail");
			}

			_node = node;
			_detail = detail;
		}

		protected Object doExecute(Connection dbx) throws WarrantyException {
			// update the node
			ProjectNodeWriter writer = new ProjectNodeWriter(getSQLUtil(), dbx);

			// A Detail that is neither DESCRIPTION nor DEFINITION falls through, so nothing is
			// written and null is still returned.
			if (DESCRIPTION.equals(_detail)) {
				writer.updateProjectNodeDescription(_node);
			} else if (DEFINITION.equals(_detail)) {
				writer.updateProjectNodeDefinition(_node);
			}
			return null;
		}
	}

	/**
	 * The node detail to update.
	 */
	public static class Detail extends EnumeratedType {
		/**
		 * Keep this value fixed so that serialized Detail instances stay readable.
		 */
		private static final long serialVersionUID = 0x4040l;

		private Detail(int ord, String strRep) {
			super(ord, strRep);
		}

		/**
		 * No localized text is supplied; every key and locale gives null.
		 */
		protected String getStringResource(String rbKey, Locale locale) {
			return null;
		}
	}
}

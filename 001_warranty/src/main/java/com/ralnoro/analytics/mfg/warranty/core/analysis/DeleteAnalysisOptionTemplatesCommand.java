package com.ralnoro.analytics.mfg.warranty.core.analysis;

import com.ralnoro.analytics.mfg.queue.task.Task;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.analysis.AnalysisOptionTemplateWriter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Command that deletes analysis option templates.
 */
public class DeleteAnalysisOptionTemplatesCommand extends BaseCommand {
	// fields
	
	private DeleteAnalysisOptionTemplatesTask _task;
	
	/**
	 * Constructor that takes a session info object, and the collection of
	 * analysis option template ids.
	 * 
	 * @param si SessionInfo object
	 * 
	 * @param templateIds List of ids of the analysis option templates that
	 * will be deleted.
	 */
	public DeleteAnalysisOptionTemplatesCommand(SessionInfo si,
		List<ID> templateIds) {
		super(si);
		// The task is built once, here, with the id list as given; preprocess hands out this same
		// instance every time.
		_task = new DeleteAnalysisOptionTemplatesTask(si, templateIds);
	}

	@Override
	protected List preprocess() throws WarrantyException {
		List<Task> tasks = new ArrayList<Task>(1);
		
		tasks.add(_task);
		
		return(tasks);
	}
	
	/**
	 * Task that deletes  analysis option templates.
	 *
	 */
	class DeleteAnalysisOptionTemplatesTask extends BaseSqlTask {
		/*
		 * Fields
		 */
		private List<ID> _templateIds;
		
		/**
		 * Constructor that takes the session info and template id list.
		 *
		 * @param si SessionInfo object
		 *
		 * @param templateIds List of ids of the analysis option templates
		 * that will be deleted.
		 */
		protected DeleteAnalysisOptionTemplatesTask(SessionInfo si,
			List<ID> templateIds) {
			super(si);
			_templateIds = templateIds;
		}

		@Override
		protected Object doExecute(Connection dbx) throws WarrantyException,
			QueuingException {
			AnalysisOptionTemplateWriter writer =
				new AnalysisOptionTemplateWriter(getSQLUtil(), dbx);
			// All template ids are passed to the writer in a single delete call.
			writer.deleteAnalysisOptionTemplates(_templateIds);
			return(null);
		}
	}
}

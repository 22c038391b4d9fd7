/*
 * Creates a new data selection object in the database and returns it together with the metadata of
 * its attributes. The command builds one SQL task when it is constructed and hands that task to
 * the job in preprocess. The task writes the new selection into the filter workspace, reads the
 * attribute metadata for the selection's data type, and returns both in a DataSelectionHolder.
 * postprocess then reads back whatever the job stored under the itcSqlResult key.
 */
package com.ralnoro.analytics.mfg.warranty.core.filter;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.DataSelectionAttributeMetadataReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterWriter;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldHolder;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSelection;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSelectionHolder;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSelectionType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataSource;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.WorkspaceFlag;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

public class NewDataSelectionObjectCommand extends BaseCommand {

	/**
	 * The command holds this task only until preprocess passes it on, and then clears the field.
	 */
	private NewDataSelectionObjectTask _task = null;

	/**
	 * dsType must not be null, but dataSource is passed through without a check.
	 */
	public NewDataSelectionObjectCommand(SessionInfo si, DataSource dataSource, DataSelectionType dsType) {
		super(si);
		_task = new NewDataSelectionObjectTask(si, dataSource, dsType);

	}

	/**
	 * This variant is keyed only by data type, so the task's data source and selection type stay
	 * null.
	 */
	public NewDataSelectionObjectCommand(SessionInfo si, DataType dataType) {
		super(si);
		_task = new NewDataSelectionObjectTask(si, dataType);
	}

	@Override
	protected List preprocess() throws WarrantyException {
		ArrayList tasks = new ArrayList(1);
		tasks.add(_task);
		_task = null;
		return tasks;
	}

	@Override
	protected Object postprocess(JobInterface job) throws WarrantyException {
		Object result = null;

		try {
			// A QueuingException here is wrapped in a WarrantyException, so callers see a single
			// error type.
			result = job.getInterTaskResult("itcSqlResult");
		} catch (QueuingException e) {
			throw new WarrantyException("Failed to retrieve results in postprocess", e);
		}

		return result;
	}


	// *************************************************************************
	// Inner classes
	// *************************************************************************
	static class NewDataSelectionObjectTask extends BaseSqlTask {
		/**
		 * Each constructor fills only its own fields: either _dataSource and _dsType, or _dataType
		 * alone, and the others stay null.
		 */
		private DataSource _dataSource;
		private DataSelectionType _dsType;
		private DataType _dataType;

		NewDataSelectionObjectTask(SessionInfo si, DataSource dataSource, DataSelectionType dsType) {
			super(si);
			if (dsType == null){
				throw new IllegalArgumentException("null dsType");
			}
			_dataSource = dataSource;
			_dsType = dsType;
		}

		NewDataSelectionObjectTask(SessionInfo si, DataType dataType) {
			super(si);
			if (dataType == null){
				throw new IllegalArgumentException("null dataType");
			}
			_dataType = dataType;
		}
		public boolean assignInfoMapForSecurity() { return true; }

		@Override
		protected Object doExecute(Connection dbx) throws WarrantyException {
			DataFilterWriter writer = new DataFilterWriter(this.getSQLUtil(), dbx);
			// All three fields go to the writer as they are, so the ones the chosen constructor
			// left unset arrive as null.
			DataSelection dataSel = writer.newDataSelectionObject(_dataSource, _dsType, _dataType, WorkspaceFlag.FILTER_WORKSPACE);

			DataSelectionAttributeMetadataReader reader = new DataSelectionAttributeMetadataReader(this.getSQLUtil(), dbx);
			// Metadata is looked up by the data type of the stored selection rather than by a
			// constructor argument, so the lookup also works when only dsType was given.
			InputFieldHolder holder = reader.fetchMetaDataSelectionAttributes(dataSel.getDataType(), false, false, false);

			DataSelectionHolder dataSelHolder = new DataSelectionHolder(dataSel, holder);

			return dataSelHolder;
		}


	}
}

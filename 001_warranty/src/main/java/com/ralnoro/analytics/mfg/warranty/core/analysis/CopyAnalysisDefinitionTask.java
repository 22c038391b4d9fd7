package com.ralnoro.analytics.mfg.warranty.core.analysis;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterWriter;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.BaseDTO;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.WorkspaceFlag;

import java.sql.Connection;
import java.util.ArrayList;

/**
 * Builds a copy of an analysis definition and publishes it as inter-task
 * results for downstream tasks.
 * 
 */
public class CopyAnalysisDefinitionTask extends BaseSqlTask {
	/**
	 * Key under which the new analysis id's internal rep is published for downstream tasks.
	 */
	public static final String ITR_NEW_ANALYSIS_ID =
		"itrNewlyCopiedAnalysisId";
	
	private Analysis _source;
	private WorkspaceFlag _wsFlag;
	private boolean _forBatchProcessing;
	
	/**
	 * Constructor that takes the session info and analysis to copy,
	 * plus the workspace flag.
	 * 
	 * @param si SessionInfo object
	 * 
	 * @param source Fully hydrated Analysis object that will be the
	 * implicit "source" of the copy operation.  In some cases,
	 * when the  objects is null, the source will be identified by
	 * an inter-task result that will resolve to be an actual source
	 * Analysis object of the tasks that are upstream of this task.
	 * 
	 * @param wsFlag WorkspaceFlag value must not be null and must not be
	 * FILTER_WORKSPACE.
	 * 
	 * @param forBatchProcessing boolean value indicating
	 * whether the intended downstream use of the copied analysis
	 * is for batch processing.  Copied data filters are loaded to the
	 * views only when this is false.
	 *
	 * @throws IllegalArgumentException if the WorkspaceFlag value is null
	 *
	 * @throws IllegalArgumentException if the WorkspaceFlag value is
	 * FILTER_WORKSPACE, which is not supported by this task.
	 */
	public CopyAnalysisDefinitionTask(SessionInfo si, Analysis source,
		WorkspaceFlag wsFlag, boolean forBatchProcessing) {
		super(si);
		// Only FILTER_WORKSPACE and null are rejected; any other flag is accepted, but only REPORT
		// and EI cause a filter copy.
		if(wsFlag == null ||
			WorkspaceFlag.FILTER_WORKSPACE.equals(wsFlag)) {
			throw new IllegalArgumentException(
				"unsupported wsFlag for this task: " + wsFlag);
		}
		_source = source;
		_wsFlag = wsFlag;
		_forBatchProcessing = forBatchProcessing;
	}
	
	/**
	 * Returning true asks the base task to assign the info map for security.
	 */
	public boolean assignInfoMapForSecurity() {
		return(true);
	}
	
	@Override
	protected Object doExecute(Connection dbx) throws WarrantyException,
		QueuingException {
		
		/*
		 * If no source, then check for a source inter-task result.
		 * 
		 * If the source is STILL null, then throw an exception. An inter-task
		 * result that represents the source object to copy must be present,
		 * and that is the basis by which the copy operation will proceed.
		 */
		if(_source == null) {
			
			// look for the source inter-task result
			
			_source = (Analysis)getInterTaskResult(Analysis.class.getName());
			// The task needs a source, either passed in or published upstream under Analysis's
			// class name. Once resolved, it is kept in _source.
			if(_source == null) {
				throw new IllegalArgumentException(
					"null analysis inter-task result");
			}
		}
		
		/*
		 * Create the copy Analysis object with a new analysis id,
		 * copying the source values over to it.
		 */	
		Analysis copy = new Analysis();
		
		// The copy always gets a fresh analysis id; the fields below are taken from the source.
		ID targetAnalId = IDHelper.newAnalysisId();		
		copy.setAnalysisId(targetAnalId);		
		
		copy.setAnalysisType(_source.getAnalysisType());
		
		copy.setBatchType(_source.getBatchType());
		
		copy.setWarrantyType(_source.getWarrantyType());
		
		copy.setExecutionType(_source.getExecutionType());

		/*
		 * Set the value of the datafilter as the source
		 * value.
		 */		
		copy.setDataFilterId(_source.getDataFilterId());
		
		// Input fields go through BaseDTO.deepCopy, while the other fields are assigned from the
		// source as they are.
		copy.setInputFields(
			BaseDTO.deepCopy(_source.getInputFields()));
		
		copy.setCreatedDate(_source.getCreatedDate());
		
		copy.setModifiedDate(_source.getModifiedDate());
		
		copy.setAutoUpdateType(_source.getAutoUpdateType());
		
		copy.setAutoUpdateCounter(_source.getAutoUpdateCounter());
		
		copy.setLocale(_source.getLocale());
		
		/*
		 * For a Report workspace or EI workspace, copy the data selection
		 * that the analysis references.
		 */
		
		if (WorkspaceFlag.REPORT_WORKSPACE.equals(_wsFlag) || WorkspaceFlag.EI_WORKSPACE.equals(_wsFlag)) {
			DataFilterReader filterReader = new DataFilterReader(
			          getSQLUtil(), dbx);

			// For report and EI workspaces, the source's filter is copied and the copy points at
			// the new filter. For other flags, the copy keeps the source's filter id.
			DataFilter f = filterReader.readDataFilter(_source.getDataFilterId());
			// A subsetting filter in the project workspace is swapped for the filter that has it
			// as its subsetting component, found through the based-on data selection id. If there
			// is none, the copy stops.
			if (DataFilterType.SUBSETTING.equals(f.getType()) &&
				f.isInProjectWorkspace()) {
				DataFilter wsf = filterReader.getDataFilterWithSubsettingDataFilterComponent(f.getBasedOnDataSelectionId());
				if (wsf == null) {
					throw new IllegalStateException(
						"Not based on a data filter that is a subset data selection " +
						"component of a simple or combined data selection: " + f);
				}
				// use the workspace filter
				f = wsf;
			}
          
			DataFilterWriter filterWriter = new DataFilterWriter(getSQLUtil(), dbx);

			// The filter is copied into the _wsFlag workspace, and the last argument loads it to
			// the views only for interactive use.
			ID newFilterId = filterWriter.copyDataFilter(
				f,_wsFlag,
				false,
				new ArrayList(0),
				false,
				!_forBatchProcessing); // loadToDViews. load if not for batch processing (i.e. if for interactive processing);
			copy.setDataFilterId(newFilterId);
		}
		
		/*
		 * Copy the status of the source.
		 */
		
		copy.setStatus(_source.getStatus());
		
		// provide an inter-task result that is the source analysis id
		// and the Analysis object that has been filled in.
		// Provide this as an array of objects
		
		Object[] interTaskResult = new Object[2];
		// Index 0 holds the source id and index 1 the filled copy. CopyAnalysisResultTask reads
		// this array in that order and needs the copy's analysis and data filter ids to be set.
		interTaskResult[0] = _source.getAnalysisId();
		interTaskResult[1] = copy;
		insertInterTaskResult(CopyAnalysisDefinitionTask.class.getName(), interTaskResult);
		
		/*
		 * Also provide an "itrNewlyCopiedAnalysisId" inter-task result
		 * holding the new analysis id.
		 */
				
		insertInterTaskResult(
			ITR_NEW_ANALYSIS_ID, copy.getAnalysisId().getInternalRep());
		// Results travel only as inter-task results; the return value is null.
		return(null);
	}
}

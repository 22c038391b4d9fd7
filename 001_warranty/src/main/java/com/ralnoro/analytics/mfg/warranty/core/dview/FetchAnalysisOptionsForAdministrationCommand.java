package com.ralnoro.analytics.mfg.warranty.core.dview;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataCache;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldHolder;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.WarrantyType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A class for retrieving the input field information for analysis options.  
 * This class enforces that the data source ID is also included, so that it can use the correct data source when retriving default values
 */
public class FetchAnalysisOptionsForAdministrationCommand extends BaseCommand {

	private List<TaskInterface> _tasks;
	private Locale _locale;
	private ID _dataSourceId;
	private AnalysisType _aType;
	private WarrantyType _wType;
	private String _cachedDefaultsXml;
	/**
	 * This command always uses the administration defaults retrieval mode.
	 */
	private AnalysisOptionsRetrievalMode _mode = AnalysisOptionsRetrievalMode.ADMINDEFAULTS;

	/**
	 * Creates a new command for retrieving analysis options for administration of 
	 * a given analysis type.  This constructor enforces that the data source ID is 
	 * also included, so that the correct data source can be used when retriving default values
	 * 
	 * @param sessionInfo
	 *                  session information including sign on ID
	 * @param analType
	 *                  data analysis type
	 * @param wType
	 *                  warranty type for which the analysis type is being
	 *                  used. This is so, so that only valid analysis options are 
	 *                  returned
	 * @param dataSourceId
	 *                  ID of the data source for the default values
	 * @param useCaching                
	 *                  whether to use caching or not
	 * 
	 * @throws IllegalArgumentException
	 *             if analType, wType or dataSourceId is <code>null</code>
	 */
	public FetchAnalysisOptionsForAdministrationCommand(SessionInfo sessionInfo, AnalysisType analType,
			WarrantyType wType, ID dataSourceId, boolean useCaching) {
		super(sessionInfo);

		// Nulls are checked in the order warranty type, analysis type, data source ID. Only the
		// first null found is reported.
		if (wType == null) {
            throw new IllegalArgumentException("null wrtyType");
        } else if (analType == null) {
            throw new IllegalArgumentException("null or empty analType: " + analType);
        } else if (dataSourceId == null) {
			throw new IllegalArgumentException("null or empty dataSourceId: " + dataSourceId);
		}

		_locale = sessionInfo.getLocale();
		_dataSourceId = dataSourceId;
		_wType = wType;
		_aType = analType;

		_tasks = new ArrayList<TaskInterface>();
		// The metadata task must stay at index 0, because postprocess reads it by position.
		_tasks.add(new FetchMetaAnalysisOptionsTask(sessionInfo, analType, wType, false, useCaching));

		String analysisOptionDefaultsXml = null;
		try {
			// When the cache already holds the defaults XML, the stored process and catalog tasks
			// are not queued at all.
			if (MetadataCache.isCachingActive()) {
				analysisOptionDefaultsXml = MetadataCache.instance().getAnalysisOptionsXML(_mode, _locale, _dataSourceId, null,
						_aType);
			}
		} catch (Exception e) {
			throw new IllegalStateException("Failed to retrieve analysis options XML from cache");
		}

		_cachedDefaultsXml = analysisOptionDefaultsXml;
		if (analysisOptionDefaultsXml == null) {
			// The stored process task must stay at index 1. Postprocess takes its XML from there
			// when the cache yields none.
			_tasks.add(new AnalysisOptionXMLStpTask(sessionInfo, _mode, _wType, _aType, _dataSourceId));
			_tasks.add(new ReadAnalysisOptionsXMLFromSASCatalogTask(sessionInfo, _locale, _mode, _dataSourceId, _aType, null));
		}

	}

	/*
	 * @see com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand#preprocess()
	 */
	@Override
	protected List<TaskInterface> preprocess() throws WarrantyException {
		return _tasks;
	}

	/*
	 * @see com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand#postprocess(com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface)
	 */
	@Override
	protected Object postprocess(JobInterface job) throws WarrantyException {
		FetchMetaAnalysisOptionsTask task = (FetchMetaAnalysisOptionsTask) _tasks.get(0);
		InputFieldHolder inputFieldHolder = task.getInputFieldHolder();
		String xml = null;
		// The cache is consulted again after the job runs. If it has no entry now, the XML the
		// constructor found in the cache is used, or else the stored process XML.
		if (MetadataCache.isCachingActive()) {
			xml = MetadataCache.instance().getAnalysisOptionsXML(_mode, _locale, _dataSourceId, null, _aType);
		}
		if (xml == null) {
			if (_cachedDefaultsXml != null) {
				xml = _cachedDefaultsXml;
			} else {
				// The stored process task is the second item; it is queued only when the
				// constructor found nothing in the cache.
				AnalysisOptionXMLStpTask analysisOptionXMLStpTask = (AnalysisOptionXMLStpTask) _tasks.get(1);
				xml = analysisOptionXMLStpTask.getInputFieldViewXML();
			}
		}
		inputFieldHolder.initialize(xml);
		return inputFieldHolder;
	}

}

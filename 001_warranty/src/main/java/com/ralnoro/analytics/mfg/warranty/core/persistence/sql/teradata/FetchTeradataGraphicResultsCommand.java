/*
 * Builds a two-step queued job that generates New Model analysis graphics for the chosen segments
 * and then reads them back. The constructor takes the run group and node ids from the table
 * descriptor and joins the selected row keys into one segment list. preprocess returns a
 * stored-process task that receives these values as parameters, followed by a catalog task that
 * reads the generated metadata and title. The catalog task writes its result into this command's
 * field, and postprocess hands that field back, so the list order puts retrieval after generation.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.teradata;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.storedproc.TaskStoredProcess;
import com.ralnoro.analytics.mfg.queue.wsps.sascat.TaskWspsSasCatalog;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.queueapi.client.XMLUtil;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.analysis.AnalysisViewParser;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.CatalogReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisResult;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.NewModelResults;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.NewModelTableDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.RowKey;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Command to trigger generation of analysis graphics for a set of New Model segments.
 */
public class FetchTeradataGraphicResultsCommand extends BaseCommand
{
	private String _runGroupId;
	private String _nodeId;
	/**
	 * Comma-separated segment ids built in the constructor, such as "12,40,7"; empty when rowKeys
	 * is empty.
	 */
	private String _segmentIds;
	/**
	 * Set only by RetrieveGraphicResultsTask.execute; it stays null until that task has run, and
	 * postprocess returns it as is.
	 */
	private NewModelResults _newModelGraphicsResult;

	public FetchTeradataGraphicResultsCommand(SessionInfo si, TableDescriptor td, List rowKeys)
	{
		super(si);

		// The descriptor must be a NewModelTableDescriptor; any other TableDescriptor fails this
		// cast with a ClassCastException.
		NewModelTableDescriptor ttd = (NewModelTableDescriptor) td;
		_runGroupId = ttd.getNode().getRunGroupId().getInternalRep();
		_nodeId = ttd.getNode().getNodeId().getInternalRep();

		// create segment id list
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < rowKeys.size(); i++)
		{
			RowKey rk = (RowKey) rowKeys.get(i);
			Object keyValue = rk.getColumnValue(0); // segment id is 1st and only part of key
			// Commas go only between values, so keys 12, 40 and 7 give "12,40,7" with no trailing
			// separator.
			if (i > 0)
			{
				sb.append(",");
			}
			sb.append(keyValue);
		}
		_segmentIds = sb.toString();
	}

	@Override
	protected List preprocess() throws WarrantyException
	{
		List tasks = new ArrayList();
		try
		{
			// first task is to generate the analysis result metadata
			tasks.add(new GenerateGraphicResultsTask(_runGroupId, _nodeId, _segmentIds));

			// second task is to retrieve the result metadata from the catalog
			tasks.add(new RetrieveGraphicResultsTask());

			return tasks;
		}
		catch (Exception e)
		{
			// The generation task's constructor can throw QueuingException; it is rewrapped here
			// so callers see a WarrantyException.
			throw new WarrantyException(
				"Failed to preprocess Teradata graphic generation/retrieval command", e);
		}
	}

	/**
	 * Ignores the job and returns the field filled in by the retrieval task.
	 */
	@Override
	protected Object postprocess(JobInterface job) throws WarrantyException
	{
		return _newModelGraphicsResult;
	}

	private static class GenerateGraphicResultsTask extends TaskStoredProcess
	{
		private static final String MODULE_PARAM_NAME = "s_module";
		private static final String MODULE_PARAM_VALUE = "EWS_CREATEPLOTS";
		private static final String EXECUTION_ID_PARAM_NAME = "s_executionid";
		private static final String HIERARCHY_NODE_ID_PARAM_NAME = "s_code";
		private static final String SEGMENT_IDS_PARAM_NAME = "s_segments";
		/**
		 * The four parameter names for the stored process; each one gets its value in
		 * defineJustInTimeInterTaskResults under the same name.
		 */
		private static final String[] STP_PARAM_NAMES = { MODULE_PARAM_NAME, EXECUTION_ID_PARAM_NAME,
			HIERARCHY_NODE_ID_PARAM_NAME, SEGMENT_IDS_PARAM_NAME };

		private String _runGroupId;
		private String _nodeId;
		private String _segmentIds;

		public GenerateGraphicResultsTask(String runGroupId, String nodeId, String segmentIds)
			throws QueuingException
		{
			super(null, Configuration.SAS_DRIVER_PROGRAM_STORED_PROCESS_PATH.getValue(),
				STP_PARAM_NAMES, true, false);

			_runGroupId = runGroupId;
			_nodeId = nodeId;
			_segmentIds = segmentIds;
		}

		/**
		 * Supplies the parameter values as inter-task results keyed by the names in
		 * STP_PARAM_NAMES; the module value is fixed, and the rest come from the outer command.
		 */
		public void defineJustInTimeInterTaskResults() throws QueuingException
		{
			insertInterTaskResult(MODULE_PARAM_NAME, MODULE_PARAM_VALUE);
			insertInterTaskResult(EXECUTION_ID_PARAM_NAME, _runGroupId);
			insertInterTaskResult(HIERARCHY_NODE_ID_PARAM_NAME, _nodeId);
			insertInterTaskResult(SEGMENT_IDS_PARAM_NAME, _segmentIds);
		}
	}

	/**
	 * Non-static so that execute can write the outer command's _newModelGraphicsResult.
	 */
	private class RetrieveGraphicResultsTask extends TaskWspsSasCatalog
	{
		public RetrieveGraphicResultsTask()
		{
			super(null);
		}

		public void execute() throws QueuingException
		{
			try
			{
				// Both files below are read from this one catalog, and the same reader is passed
				// to the parser.
				final CatalogReader catalogReader = new CatalogReader("work", "nmcat", this);

				// read the meta XML
				String metaXML = (String) catalogReader.read("metag.xml");
				AnalysisResult result = null;
				// A missing metadata file leaves result null, but a NewModelResults is still built
				// with the title.
				if (metaXML != null)
				{
					try
					{
						Document analysisViewDoc = XMLUtil.parse(metaXML, false);
						result = AnalysisViewParser.parse(analysisViewDoc, getUserLocale(),
							catalogReader, false, null);
					}
					catch (SAXException e)
					{
						// Parse failures become WarrantyException here, and the outer catch then
						// wraps them again as QueuingException.
						throw new WarrantyException(ErrorCode.ANAL_RESULT_CATALOG_READ_ERROR, e);
					}
					catch (IOException e)
					{
						throw new WarrantyException(ErrorCode.ANAL_RESULT_CATALOG_READ_ERROR, e);
					}
				}

				String title = (String) catalogReader.read("title.source");
				_newModelGraphicsResult = new NewModelResults(title, result);
			}
			catch (Exception e)
			{
				// Every failure in this method, including the catalog reads, reaches the queue as
				// a QueuingException.
				throw new QueuingException("Failed to retrieve New Model graphic results", e);
			}
		}
	}
}

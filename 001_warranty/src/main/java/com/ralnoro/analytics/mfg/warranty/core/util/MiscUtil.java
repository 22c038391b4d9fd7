package com.ralnoro.analytics.mfg.warranty.core.util;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queue.wsps.sascat.TaskWspsSasCatalog;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.JobSpec;
import com.ralnoro.analytics.mfg.queueapi.client.QueueClientUtil;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.queueapi.client.XMLUtil;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.analysis.AnalysisViewParser;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.CatalogReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.Schema;
import com.ralnoro.analytics.mfg.warranty.core.project.RemoteProjectImpl;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisResult;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.ErrorCode;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.DataNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeStatus;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeType;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.Tree;
import com.ralnoro.util.Comparator;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class MiscUtil {

	/**
	 * Appended to the analysis ID to form the metadata resource name; for example, ID "A1" gives
	 * "A1_metag.xml".
	 */
	public final static String META_FILE_SUFFIX = "_metag.xml";

	/**
	 * Returns the name of the XML resource containing the metadata for the
	 * given analysis
	 *
	 * @param analId
	 *            the analysis ID
	 * @return file name
	 */
	public static String getMetaXMLFileName(ID analId) {
		return getMetaXMLFileName(analId.getInternalRep());
	}

	/**
	 * Returns the name of the XML resource containing the metadata for the
	 * given analysis
	 *
	 * @param rootName
	 *            typically an analysisID string
	 * @return file name
	 */
	public static String getMetaXMLFileName(String rootName) {
		return rootName + META_FILE_SUFFIX;
	}

	/**
	 * Reads the metadata XML from the catalog named after the analysis ID in the USERRL schema and
	 * parses it. Returns null when that resource is absent.
	 */
	public static AnalysisResult readAnalysisResult(SessionInfo si,
			ID analysisId, Locale analysisLocale, boolean clone,
			TaskWspsSasCatalog catTask) throws WarrantyException {
		AnalysisResult result = null;
		try {
			String resourceName = getMetaXMLFileName(analysisId);
			String schemaName = Schema.USERRL.getName(si);
			String catalogName = analysisId.getInternalRep();
			CatalogReader catalogReader = new CatalogReader(schemaName,
					catalogName, catTask);
			String metaXML = null;
			try {
				// The cast assumes the catalog reader returns this resource as a String.
				metaXML = (String) catalogReader.read(resourceName);
			} catch (Exception e) {
				// a missing resource leaves metaXML null
				Throwable t = QueueClientUtil.getRootCause(e);
				// Only a missing resource is tolerated, detected by a FileNotFoundException root
				// cause; any other failure goes to the outer handler.
				if (!(t instanceof FileNotFoundException)) {
					throw e;
				}
			}

			if (metaXML != null) {
				try {
					Document analysisViewDoc = XMLUtil
							.parse(metaXML, false);
					result = AnalysisViewParser.parse(analysisViewDoc,
							analysisLocale, catalogReader, clone, analysisId);
				} catch (SAXException e) {
					throw new WarrantyException(
							ErrorCode.ANAL_RESULT_CATALOG_READ_ERROR, e);
				} catch (IOException e) {
					throw new WarrantyException(
							ErrorCode.ANAL_RESULT_CATALOG_READ_ERROR, e);
				}
			}
		}
		catch (Exception e) {
			// Every failure in this method ends here, including the WarrantyExceptions thrown
			// above, and is reported with this message naming the analysis ID.
			throw new WarrantyException(
					"Failed to retrieve AnalysisResult for ID="
							+ analysisId.getInternalRep(), e);
		}
		return result;
	}

	/**
	 * Converts a value to a string; doubles are truncated to their integer part.
	 */
	public static String convertObjToStr(Object obj) {
		String strValue = null;
		if (obj instanceof String) {
			strValue = (String) obj;
		} else if (obj instanceof Double) {
			// The int cast truncates toward zero: 3.9 gives "3" and -3.9 gives "-3". Values beyond
			// the int range become Integer.MAX_VALUE or MIN_VALUE. A null obj throws
			// NullPointerException at toString.
			strValue = "" + (int) ((Double) obj).doubleValue();
		} else {
			strValue = obj.toString();
		}

		return strValue;
	}

    /**
     * Prefers the error code of a root WarrantyException. Otherwise it builds the class name plus
     * the localized message, e.g. "java.io.IOException: disk full", or uses just the class name
     * when there is no message.
     */
    public static String getRootFailureReason(Throwable e)
    {
        String failureReason = null;
        Throwable rootCause = QueueClientUtil.getRootCause(e);
        if (rootCause instanceof WarrantyException)
        {
            WarrantyException we = (WarrantyException)rootCause;
            ErrorCode ec = we.getErrorCode();
            if (ec != null)
            {
                failureReason = ec.toString();
            }
        }
        if (failureReason == null)
        {
            failureReason = rootCause.getLocalizedMessage();
            if (failureReason == null)
            {
                failureReason = rootCause.getClass().getName();
            }
            else
            {
                failureReason = rootCause.getClass().getName() + ": " + failureReason;
            }
        }
        return failureReason;
    }

    public static void deleteMidTierAnalysisJobGivenParameters(ID analysisId,
    String jobName)
        throws WarrantyException
    {
        try
        {
            // Looks the job up by full job name and the analysis ID as subject; no match means
            // there is nothing to remove.
            JobSpec jobSpec =
                AppCon.getQueueManager().findJobBySubjectId(
                    "warrantyAnalysis." + jobName, analysisId.getInternalRep(), false);
            if(jobSpec != null)
            {
                AppCon.getQueueManager().removeFinishedBatchJob(jobSpec.getJobId());
            }
        }
        catch (Exception e)
        {
            throw new WarrantyException(
                "Failed to delete mid tier analysis jobs given parameters", e);
        }
    }

    private static class AnalysisTypeRank
    {
    	String name;
    	int rank;
    	AnalysisTypeRank(String name, int rank)
    	{
    		this.name = name;
    		this.rank = rank;
    	}
    };

    /* The length rank defines the approximate execution time for each analysis type.
     * The higher the number, the longer the execution time. It's used to determine
     * the execution order for parent analyses.
     */
    private static final AnalysisTypeRank [] ANALYSIS_LENGTH_RANKS =
    {
    	new AnalysisTypeRank(Configuration.ANAL_TYPE_NAME_TEXTANALYSIS.getValue(), 2),
    	new AnalysisTypeRank(Configuration.ANAL_TYPE_NAME_FAILREL.getValue(), 2),
    	new AnalysisTypeRank(Configuration.ANAL_TYPE_NAME_MULTIVARIATE.getValue(), 2),
    	new AnalysisTypeRank(Configuration.ANAL_TYPE_NAME_CROSSTAB.getValue(), 1),
    	new AnalysisTypeRank(Configuration.ANAL_TYPE_NAME_DETAIL.getValue(), 1),
    	new AnalysisTypeRank(Configuration.ANAL_TYPE_NAME_STATDRIVER.getValue(), 1)
    };

    /**
     * Gets the length rank for an analysis type. If the type is unknown, then it's
     * ranked as short.
     * @param typeName analysis type
     * @return relative rank
     * @see #ANALYSIS_LENGTH_RANKS
     */
    private static int getLengthRankForAnalysisType(String typeName)
    {
    	// Unknown types keep rank 0, so they sort before every listed type. Matching ignores case,
    	// and the first matching entry wins.
    	int rank = 0;
    	for (int i = 0; i < ANALYSIS_LENGTH_RANKS.length; i++)
    	{
    		if (typeName.equalsIgnoreCase(ANALYSIS_LENGTH_RANKS[i].name))
    		{
    			rank = ANALYSIS_LENGTH_RANKS[i].rank;
    			break;
    		}
    	}

    	return rank;
    }

    /**
     * Reorders the jobs in the train so that parents run before children.
     * Parents are sorted from short to long by their length rank.
     * @param jobTrain job train to be reordered
     * @throws QueuingException
     */
    private static void preprocessJobTrainForOrderingConcerns(List<JobInterface> jobTrain)
    throws QueuingException
    {
    	// Jobs with AnalysisExeType "C" (any case) are children; all others, including jobs
    	// without the attribute, are parents.
    	List<JobInterface> parentJobs = new ArrayList();
    	List<JobInterface> childJobs = new ArrayList();

    	int cnt = jobTrain.size();
    	for (int i = 0; i < cnt; i++)
    	{
    		JobInterface job = jobTrain.get(i);

    		String exeType = job.getJobAttribute("AnalysisExeType");
    		boolean isChildAnalysis = false;
    		if (exeType != null && exeType.equalsIgnoreCase("C"))
    		{
    			isChildAnalysis = true;
    		}

    		if (isChildAnalysis)
    		{
    			childJobs.add(job);
    		}
    		else
    		{
    			parentJobs.add(job);
    		}
    	}

    	// sorts parents from short to long; the length is the ranking in
    	// ANALYSIS_LENGTH_RANKS, i.e., small == short
    	Comparator c = new Comparator()
    	{
    		public int compare(Object o1, Object o2)
    		{
    			JobInterface j1 = (JobInterface)o1;
    			JobInterface j2 = (JobInterface)o2;
    			int rank1 = getLengthRankForAnalysisType(j1.getSubjectType());
    			int rank2 = getLengthRankForAnalysisType(j2.getSubjectType());
   				// Ranks lie in 0..2, so the difference cannot overflow.
   				return rank1 - rank2;
    		}

    	};
    	// Collections.sort is stable, so parents of equal rank keep their original order. Children
    	// are not sorted at all.
    	Collections.sort(parentJobs, c);

    	// The caller's list is changed in place, with parents first and children after.
    	jobTrain.clear();
    	jobTrain.addAll(parentJobs);
    	jobTrain.addAll(childJobs);

    	if (jobTrain.size() > 0)
    	{
    		JobInterface job = jobTrain.get(0);
    		job.getJobType();

    	}
    }

    /**
     * Submits an ordered list of jobs to the warranty queue to run one after the
     * other. Each job after the first waits on the first job in the train.
     *
     * @param sessionInfo session info
     * @param jobTrain list of jobs to train in the order they'll run
     * @param dataNodesByProject filter IDs of data nodes to be refreshed, keyed by
     * 		project ID. null or empty indicates no preprocessing.
     * @throws WarrantyException
     */
    public static void runBatchJobTrain(SessionInfo sessionInfo,
    	List<JobInterface> jobTrain, Map<String, List<String>> dataNodesByProject)
    throws WarrantyException
    {
    	try
    	{
    		// Reordering must come first, because packageBatchJobTrain and the submit below treat
    		// index 0 as the locomotive. An empty train fails in packaging and is reported as a
    		// submit failure.
    		preprocessJobTrainForOrderingConcerns(jobTrain);

    		packageBatchJobTrain(jobTrain);

    		// Node refresh happens before any job is submitted, and it clears the caller's map.
    		if (dataNodesByProject != null && dataNodesByProject.size() > 0)
    		{
    			doNodeRefreshJobTrainPreprocessing(
    				sessionInfo, dataNodesByProject);
    		}

    		JobInterface locomotiveJob = jobTrain.get(0);
    		boolean locomotiveFailed = false;
    		try
    		{
    			AppCon.getQueueManager().submitJob(locomotiveJob);
        	}
    		catch (Exception e)
    		{
    			// A failed locomotive submit is not rethrown. Every train car is then marked
    			// SUBMITERROR and never submitted, though the locomotive's job ID is still used
    			// for their wait settings.
    			locomotiveFailed = true;
    		}
    		String trainCarWaitsForLocomotiveJobId = locomotiveJob.getJobId();
    		for (int jobIdx = 1; jobIdx < jobTrain.size(); jobIdx++)
    		{
    			JobInterface trainCarJob = jobTrain.get(jobIdx);
    			// Each car waits on the locomotive only, not on the car before it.
    			trainCarJob.setWaitOnJobId(trainCarWaitsForLocomotiveJobId);
    			trainCarJob.setWaitOnJobType("WAITSPECIFIC");

    			if (locomotiveFailed)
    			{
    				trainCarJob.setRunCode("SUBMITERROR");
                    trainCarJob.setJobSubmissionError(
                        new WarrantyException("Train car not submitted because " +
                        	"locomotive submit failed"));
    			}
    			else
    			{
    				try
    				{
    					AppCon.getQueueManager().submitJob(trainCarJob);
    				}
    				catch (Exception e)
    				{
                        // the car is marked; the remaining train cars are still submitted
                        trainCarJob.setRunCode("SUBMITERROR");
                        trainCarJob.setJobSubmissionError(
                            new WarrantyException("Train car submit failed", e));
    				}
    			}
    		}
    	}
    	catch (Exception e)
    	{
    		throw new WarrantyException("Failed to submit batch job train", e);
    	}
    }

    /**
     * Handles setting the wait on job value in the locomotive.
     *
     * @param jobTrain list of jobs to train in the order they'll run
     */
    private static void packageBatchJobTrain(List<JobInterface> jobTrain)
    throws QueuingException
    {
		// The locomotive first waits on the AnalysisResultCopyJob for its DataSelectionId, and
		// failing that on the AnalyticRunJob for its FilterSubsetId. If neither is found, its wait
		// settings are left untouched.
		JobInterface locomotiveJob = jobTrain.get(0);
		String dataSelectionId = locomotiveJob.getJobAttribute("DataSelectionId");

		// If the locomotive wants in on a "dataSelection-creating" run, it must wait for it to
		// complete.
		String fullJobName = "warrantyAnalysis.AnalysisResultCopyJob";
		JobSpec locomotiveWaitsForJobSpec = AppCon.getQueueManager()
			.findJobBySubjectId(fullJobName, dataSelectionId, true);
		if (locomotiveWaitsForJobSpec == null)
		{
			// otherwise the locomotive might have to wait for an AnalyticRunJob instead
			String filterSubsetId = locomotiveJob.getJobAttribute("FilterSubsetId");
			fullJobName = "warrantyAnalysis.AnalyticRunJob";
			locomotiveWaitsForJobSpec = AppCon.getQueueManager()
				.findJobByAttributeValue(fullJobName,
					"FilterSubsetId", filterSubsetId, true);
		}

		if (locomotiveWaitsForJobSpec != null)
		{
			String waitOnJobId = locomotiveWaitsForJobSpec.getJobId();
			String optionalPreviousTrainLocomotiveJobId = locomotiveWaitsForJobSpec.getWaitOnJobId();
            String waitOnJobType = null;

			// If the found job already waits on an earlier train's locomotive, this locomotive
			// chains to that one instead. It uses WAITALLDEPENDENT when this train has cars and
			// WAITSPECIFIC for a single-job train.
			if (QueueClientUtil.isEmpty(optionalPreviousTrainLocomotiveJobId))
	   		{
	   			// No previous jobs, wait on the one specific job that this locomotive needs
                waitOnJobType = "WAITSPECIFIC";
	   		}
	   		else
	   		{
	   			// Wait on the locomotive for the previous train (i.e., the locomotive's
	   			// predecessor) instead
	   			waitOnJobId = optionalPreviousTrainLocomotiveJobId;
	   			if (jobTrain.size() > 1)
	   			{
	                waitOnJobType = "WAITALLDEPENDENT";
	   			}
	   			else
	   			{
	                waitOnJobType = "WAITSPECIFIC";
	   			}
	   		}

			locomotiveJob.setWaitOnJobId(waitOnJobId);
			locomotiveJob.setWaitOnJobType(waitOnJobType);
		}
    }

    /**
     * Refreshes, in each project, the definitions of the data nodes whose data filter
     * matches one of the given filter IDs. The map is cleared afterwards.
     *
     * @param sessionInfo session info
     * @param dataNodesByProject filter IDs of data nodes to be refreshed, keyed by project ID
     * @throws WarrantyException
     */
    private static void doNodeRefreshJobTrainPreprocessing(SessionInfo sessionInfo,
    	Map<String, List<String>> dataNodesByProject)
    	throws WarrantyException
    {
    	// Holds the currently open project so the finally block closes it on failure. It is reset
    	// to null after each normal close so no project is closed twice.
    	RemoteProjectImpl project = null;
    	try
    	{
    		Iterator<String> iter = dataNodesByProject.keySet().iterator();
    		while (iter.hasNext())
    		{
    			String projectId = iter.next();
    			project = RemoteProjectImpl.getProjectInBatch(sessionInfo, new ID(projectId));

    			List<String> filterIds = dataNodesByProject.get(projectId);

    			List<ID> dataNodeIds = new ArrayList();
    			Tree tree = project.getProjectTree(sessionInfo);
    			// Data node IDs are collected from the tree first; each node is then loaded
    			// individually.
    			List nodes = tree.breadthFirstListing();
    			for (int i = 0; i < nodes.size(); i++)
    			{
    				ProjectNodeDescriptor pnd = (ProjectNodeDescriptor)nodes.get(i);
    				if (pnd.getNodeType().equals(ProjectNodeType.DATA_NODE))
    				{
    					dataNodeIds.add(pnd.getNodeId());
    				}
    			}

    			for (int i = 0; i < dataNodeIds.size(); i++)
    			{
    				ID dataNodeId = dataNodeIds.get(i);
    				DataNode pn = (DataNode)project.getNode(sessionInfo, dataNodeId);
    	    		boolean isDataFilterDefinitionOutdated =
    	    			pn.getStatus().equals(ProjectNodeStatus.OUTDATED_DEF);

    	    		// Filter IDs are compared ignoring case, and a node is refreshed once per
    	    		// matching ID, so duplicates cause repeated refreshes.
    	    		for (int j = 0; j < filterIds.size(); j++)
    	    		{
    	    			String filterId = filterIds.get(j);
    	    			String testFilterId = pn.getDataFilterId().getInternalRep();
    	    			if (filterId.equalsIgnoreCase(testFilterId))
    	    			{
    	    				project.refreshDataNodeDefinition(sessionInfo, dataNodeId, isDataFilterDefinitionOutdated, false);
    	    			}
    	    		}
    			}

    			project.close(sessionInfo);
    			project = null;
    		}
    	}
    	catch (Exception e)
    	{
    		throw new WarrantyException("Failed to do node refresh job preprocessing", e);
    	}
    	finally
    	{
    		if (project != null)
    		{
    			project.close(sessionInfo);
    		}

    		// The map is cleared whether or not the refresh succeeded.
    		dataNodesByProject.clear();
    	}
    }

    /**
     * Get integer from value string, if it cant be converted to integer, return
     * defaultValue
     */
    public static int getInt(String value, int defaultValue) {
        int result = defaultValue;
        try {
            if(value != null) {
                // Surrounding whitespace is ignored, so " 42 " gives 42. Null, "", "4.2" or
                // out-of-range text give defaultValue.
                value = value.trim();
            }
            result = Integer.parseInt(value);
        } catch (Exception e) {
            //eat exception, return default value;
        }
        return result;
    }

    public static boolean getBoolean(String value){
        boolean result = Boolean.FALSE;
        // True only for "true" in any case; null and any other text give false.
        result = Boolean.valueOf(value);
        return result;
    }

}

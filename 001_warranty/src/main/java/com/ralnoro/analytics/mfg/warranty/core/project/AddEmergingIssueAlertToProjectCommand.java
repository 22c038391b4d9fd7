/*
 * Copies an emerging-issue alert into a project by queuing a short chain of tasks that depends on
 * the alert type. Every chain starts with FetchAnalysisTypeTask, which publishes the analysis type
 * as an inter-task result that later tasks read, so it must run first. For threshold and
 * analytical alerts, a SQL task copies the alert's filter, persists a data node and an analysis
 * node, and publishes their IDs under stored-process parameter names. A stored-process task then
 * adds its own parameters, runs the driver module and clears them. Automated alerts skip the SQL
 * task, and their stored-process task generates every ID itself.
 */
package com.ralnoro.analytics.mfg.warranty.core.project;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.RB;
import com.ralnoro.analytics.mfg.warranty.core.WarrantyStoredProcessTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.IDHelper;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.AnalysisOptionMetadataReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataCache;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterWriter;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.project.ProjectNodeWriter;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisExecutionType;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisOption;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisStatus;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisType;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AutoUpdateType;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.AppUtilShared;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputField;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.InputFieldHolder;
import com.ralnoro.analytics.mfg.warranty.coreapi.dview.client.WarrantyType;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAnalysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.RemoteEIWorkspaceInterface;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.ComplexDataFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.SimpleDataFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.WorkspaceFlag;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.AnalysisBatchType;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.AnalysisNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.DataNode;
import com.ralnoro.analytics.mfg.warranty.coreapi.project.client.ProjectNodeType;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.Tree;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as a BaseCommand: preprocess supplies the ordered task list and postprocess the job result.
 * The non-static inner tasks write the new node IDs into this instance's fields, and postprocess
 * reads them from there.
 */
public class AddEmergingIssueAlertToProjectCommand extends BaseCommand {   
    
    /**
     * Sequence number passed as the second argument to the default analysis node name format;
     * getAnalysisName passes it as the string "1".
     */
    private static final int ANALYSIS_NODE_SEQ_NUM = 1;
    
    //STP configuration
    private static final String META_NAME_THRESHOLD = "THRESHOLD";
    /**
     * Analysis type metadata names looked up by FetchAnalysisTypeTask, one per alert type:
     * THRESHOLD for threshold, EIDRILLTOA for analytical and EIDRILLTO for automated.
     */
    private static final String META_NAME_EI_DRILLTO_ANALYTIC = "EIDRILLTOA";
    private static final String META_NAME_EI_DRILLTO_AUTOMATED = "EIDRILLTO";
    /**
     * Driver module names sent to the stored process as the S_MODULE parameter, one per alert
     * type.
     */
    private static final String DRIVER_MODULE_THRESHOLD = "util_eidrillto_threshold";
    private static final String DRIVER_MODULE_ANALYTICAL = "util_eidrilltoa_setdslinks";
    private static final String DRIVER_MODULE_AUTOMATED = "util_eidrillto_setdslinks";
    /**
     * These names double as inter-task result keys. The SQL task inserts values under them, and
     * each stored-process task receives an array of them as its parameter list, so producer and
     * consumer must use identical names.
     */
    private static final String PARAM_MODULE = "S_MODULE";
    private static final String PARAM_ALERTKEY = "s_alertkey";
    private static final String PARAM_RUN_GROUPID = "s_rungroupid";
    private static final String PARAM_ANALYSIS_NODE_NAME = "s_analysisnodename";
    private static final String PARAM_ANALYSIS_ID = "s_analysisid";
    private static final String PARAM_DATA_NODE_ID = "s_datanodeid";
    private static final String PARAM_ANALYSIS_NODE_ID = "s_analysisnodeid";
    private static final String PARAM_FILTER_ID = "s_filterid";
    private static final String PARAM_PROJECT_NODE_ID = "s_projectid";
    private static final String PARAM_PRODUCTS_DS_ID = "s_productsid";
    private static final String PARAM_CLAIMS_DS_ID = "s_claimsid";
    private static final String PARAM_SIMPLE_DS_ID = "s_simplefilterid";
    private static final String PARAM_FILTER_SUBSET_ID = "s_filtersubsetid";
    private static final String PARAM_SUBSETTING_ID = "s_subsettingid";
    private static final String PARAM_SOURCE_ANALYSIS_ID = "s_sourceAID";
    private static final String PARAM_TARGET_ANALYSIS_ID = "s_targetAID";
 
    /**
     * Parameters for the threshold driver. The analysis ID created by the SQL task reaches the
     * driver as s_targetAID, not under its own name.
     */
    private static final String [] STP_PARAM_NAMES_FOR_EI_THRESHOLD = new String [] {
		                                                           PARAM_MODULE,
		                                                           PARAM_SOURCE_ANALYSIS_ID,
		                                                           PARAM_TARGET_ANALYSIS_ID,
                                                                   "s_restrictedvars" };
    
    /**
     * Parameters for the analytical driver. The analysis, filter, node and node-name values come
     * from the SQL task, while module, run group, alert key and filter subset ID are added just in
     * time by the analytical stored-process task.
     */
    private static final String [] STP_PARAM_NAMES_FOR_EI_ANALYTIC = new String [] { 
		                                                           PARAM_MODULE,
		                                                           PARAM_ALERTKEY,
		                                                           PARAM_RUN_GROUPID,
		                                                           PARAM_ANALYSIS_ID,
		                                                           PARAM_FILTER_ID,
		                                                           PARAM_DATA_NODE_ID,
		                                                           PARAM_ANALYSIS_NODE_ID,
		                                                           PARAM_FILTER_SUBSET_ID,
		                                                           PARAM_ANALYSIS_NODE_NAME,
                                                                   "s_restrictedvars" };

    /**
     * Parameters for the automated driver. All of them are produced inside the automated
     * stored-process task, because on this path only the type fetch runs before it.
     */
    private static final String [] STP_PARAM_NAMES_AUTOMATED = new String [] { 
		                                                           PARAM_MODULE,
		                                                           PARAM_PROJECT_NODE_ID, 
		                                                           PARAM_PRODUCTS_DS_ID,
		                                                           PARAM_CLAIMS_DS_ID,
		                                                           PARAM_SIMPLE_DS_ID,
		                                                           PARAM_DATA_NODE_ID,
		                                                           PARAM_ANALYSIS_NODE_ID,
		                                                           PARAM_FILTER_SUBSET_ID,
		                                                           PARAM_ANALYSIS_NODE_NAME,
		                                                           PARAM_ANALYSIS_ID,
		                                                           PARAM_RUN_GROUPID,
		                                                           PARAM_SUBSETTING_ID,
		                                                           PARAM_ALERTKEY,
                                                                   "s_restrictedvars"
                                                                 };

    /**
     * Which of these IDs is used depends on the alert type. Threshold fetches the alert by
     * alertId. Analytical fetches it by runGroupId and passes both IDs to the driver. Automated
     * passes the project, run group and alert IDs to the driver.
     */
    private ID                 _projectId; 
    private ID                 _runGroupId;
    private ID                 _alertId;
    private EIType             _eiType;
    
    //Inter-task results produced at runtime, for post-processing
    private ID _newDataNodeId;
    /**
     * Set during execution, either by the SQL task from the persisted nodes or by the automated
     * task from freshly generated IDs; _newDataNodeId is the command's result.
     */
    private ID _newAnalysisNodeId;
    
    /**
     * Only the alert type is checked here: it must be non-null, and its metadata name must map to
     * an SWA-specific type. For threshold and analytical alerts, the project ID is checked later
     * by the SQL task constructor; the run group and alert IDs are not checked in this
     * constructor.
     */
    public AddEmergingIssueAlertToProjectCommand(SessionInfo si, ID projectId, ID runGroupId, ID alertId, EIType eiType) {
    	super(si);
    	if (eiType == null) {
    	    throw new IllegalArgumentException("Null emerging issue alert type where one was expected: " + eiType);
    	}
    	if (EIType.getSWASpecificEITypeFromMetaName(eiType.getMetadataName()) == null) {
    	    throw new IllegalArgumentException("Invalid emerging issue alert analysis type: " + eiType);
    	}
        _projectId = projectId;
        _runGroupId = runGroupId;
        _alertId = alertId;
        _eiType = eiType;
    }

    /**
     * Builds the ordered task list, where later tasks read inter-task results left by earlier
     * ones. The alert is fetched now, before any task runs, and handed to the tasks. An alert type
     * outside the three branches yields an empty list. Any exception, including an
     * IllegalArgumentException from a task constructor such as for an invalid project ID, is
     * wrapped in a WarrantyException.
     */
    @Override
    protected List<TaskInterface> preprocess() throws WarrantyException {
        
        ArrayList<TaskInterface> tasks = new ArrayList<TaskInterface>();
        
        try {
            
            // The EI workspace service is looked up by bean name from the application context on
            // every call.
            RemoteEIWorkspaceInterface eiIfc = (RemoteEIWorkspaceInterface)AppCon.getApplicationContext().getBean("WarrantyEIWorkspaceService");

            if (EIType.THRESHOLD.equals(_eiType)) { 
                // Threshold alerts are fetched by alert ID; the alert object supplies the filter,
                // input fields and source analysis table to the tasks.
                EIAnalysis eiAlert = eiIfc.getEmergingIssueAlert(getSessionInfo(), _alertId, _eiType);
                tasks.add(new FetchAnalysisTypeTask(getSessionInfo(), META_NAME_THRESHOLD));
                tasks.add(new AddEIThresholdOrAnalyticAlertToProjectTask(getSessionInfo(), _projectId, eiAlert));
                tasks.add(new InvokeEIThresholdProjectContentCreationStoredProcess(DRIVER_MODULE_THRESHOLD, eiAlert));
            } else if (EIType.ANALYTICAL.equals(_eiType)) {
                // Analytical alerts are fetched by run group ID instead, and the SQL task is told
                // to add a subsetting filter ID to the copied filter if it lacks one.
                EIAnalysis eiAlert = eiIfc.getEmergingIssueAlert(getSessionInfo(), _runGroupId, _eiType);
                tasks.add(new FetchAnalysisTypeTask(getSessionInfo(), META_NAME_EI_DRILLTO_ANALYTIC));
                tasks.add(new AddEIThresholdOrAnalyticAlertToProjectTask(getSessionInfo(), _projectId, eiAlert, true));
                tasks.add(new InvokeEIAnalyticProjectContentCreationStoredProcess(DRIVER_MODULE_ANALYTICAL, _runGroupId, _alertId));
            } else if (EIType.AUTOMATED.equals(_eiType)) {
                // Automated alerts need no alert object and no SQL task; the driver task receives
                // only IDs.
                tasks.add(new FetchAnalysisTypeTask(getSessionInfo(), META_NAME_EI_DRILLTO_AUTOMATED));
                tasks.add(new InvokeEIAutomatedProjectContentCreationStoredProcess(DRIVER_MODULE_AUTOMATED, _projectId, _runGroupId, _alertId, getSessionInfo()));
            }

            return tasks;
            
        } catch (Exception e) {
            throw new WarrantyException("Failed to create tasks for " + getClass().getName(), e);
        }

    }
    
    /**
     * Returns the data node ID recorded by whichever task set it, or null if none did, for example
     * when the task list was empty.
     */
    @Override
    protected Object postprocess(JobInterface job) throws WarrantyException{
        return _newDataNodeId;
    }

/**
 * Copies the Emerging Issue alert's data filter and supporting objects (data sources) and adds them to the given project.
 */
    class AddEIThresholdOrAnalyticAlertToProjectTask extends BaseSqlTask {

        private ID _projectId;
        private EIAnalysis _eiAlert;
        /**
         * Set only through the four-argument constructor: the analytical path passes true, and the
         * threshold path leaves it false.
         */
        private boolean _addSubsettingFilterIdIfNotThereAlready;

        /**
         * Rejects a null or non-project ID and a null alert at construction, so preprocess fails
         * before the job is built.
         */
        public AddEIThresholdOrAnalyticAlertToProjectTask(SessionInfo si, ID projectId, EIAnalysis eiAlert) {
            super(si);
            if (projectId == null || !IDHelper.isProjectId(projectId)) {
                throw new IllegalArgumentException("Invalid project id: " + projectId);
            }
            if (eiAlert == null) {
                throw new IllegalArgumentException("Invalid alert: " + eiAlert);
            }
            _projectId = projectId;
            _eiAlert = eiAlert;
        }

        public AddEIThresholdOrAnalyticAlertToProjectTask(SessionInfo si, ID projectId, EIAnalysis eiAlert, boolean addSubsettingFilterIdIfNotThereAlready) {
            this(si, projectId, eiAlert);
            _addSubsettingFilterIdIfNotThereAlready = addSubsettingFilterIdIfNotThereAlready;
        }
        
        /** Enforce security within this task. */
        public boolean assignInfoMapForSecurity() { 
            return true;        
        }

        /**
         * Uses one connection for every step. It reads the option metadata, copies the alert's
         * filter, builds a parent analysis on the copy, persists a data node with an analysis node
         * under it, and publishes their IDs for the stored-process task.
         */
        @Override
        protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {

            // Get inter-task results
            Object [] interTaskResult = (Object []) getInterTaskResult(FetchAnalysisTypeTask.class.getName());
            // FetchAnalysisTypeTask must have run first; a missing or empty result array means the
            // task order was not kept.
            if (interTaskResult == null || interTaskResult.length < 1) {
                throw new IllegalArgumentException("Invalid interTaskResult array: " + interTaskResult);
            }
            AnalysisType analType = (AnalysisType) interTaskResult[0];
            if (analType == null) {
                throw new IllegalArgumentException("Invalid analysis type inter-task result: " + analType);
            }

            WarrantyType warrantyType = _eiAlert.getWarrantyType();
            
            // Analysis Options / Field Holder
            
            AnalysisOptionMetadataReader reader = new AnalysisOptionMetadataReader(getSQLUtil(), dbx);
            // The options allowed for this analysis and warranty type form the template for the
            // new analysis's input fields; caching follows the metadata cache setting.
            List<AnalysisOption> options = reader.readAnalysisOptions(analType, warrantyType, null, false, MetadataCache.isCachingActive());
            
            Tree groups = reader.readAnalysisOptionGroups(MetadataCache.isCachingActive());
            
        	// Groups left with no options are dropped before the holder is built.
        	InputFieldHolder.removeEmptyGroups(groups, options);
        	InputFieldHolder holder = new InputFieldHolder();
        	holder.setGroups(groups);
        	holder.setMembers(options);
            
            // Copy filter
            
            DataFilterReader filterReader = new DataFilterReader(getSQLUtil(), dbx);
            DataFilter f = filterReader.readDataFilter(_eiAlert.getDataFilterId());
            
            DataFilterWriter filterWriter = new DataFilterWriter(getSQLUtil(), dbx);
          
            // The alert's filter is copied rather than shared, so the project's data node and
            // analysis refer to a filter of their own.
            ID filterCopyId = filterWriter.copyEIDataFilter(f, WorkspaceFlag.PROJECT_WORKSPACE_DN, _eiType, new ArrayList<>(0), true);
            // Re-reading the copy lets the subsetting update below act on the copy, leaving the
            // alert's original filter as it was.
            DataFilter copiedFilter = filterReader.readDataFilter(filterCopyId);
            
            if (_addSubsettingFilterIdIfNotThereAlready) {
                updateSubsettingFilterId(copiedFilter, filterWriter);
            }
            
            // Build a new Analysis and initialize from the given DataFilter.

            Analysis anal = new Analysis(); 
            anal.setAnalysisType(analType);
            anal.setWarrantyType(warrantyType);
            // The new analysis is a save-only, not-ready parent with auto-update off and its
            // counter at zero; its locale comes from the alert.
            anal.setExecutionType(AnalysisExecutionType.PARENT);
            anal.setDataFilterId(filterCopyId);       //row filter
            anal.setStatus(AnalysisStatus.NOT_READY);
            anal.setBatchType(AnalysisBatchType.SAVE_ONLY);
            anal.setAutoUpdateCounter(0);
            anal.setLocale(_eiAlert.getLocale());
            anal.setAutoUpdateType(AutoUpdateType.NONE);

            // Keep only the allowable input fields that the alert also has, carrying
            // over the alert's values.  Anything not found is dropped.
            
            List oldFields = _eiAlert.getInputFields();
            List newFields = new ArrayList(oldFields.size());
            
            // Walks the allowed options, not the alert's fields. For example, allowed A, B, C
            // against alert fields B, C, D gives B and C, each with the alert's values; D is
            // dropped and A is left out.
            for (Iterator iter = holder.getMembers().iterator(); iter.hasNext();) {
                InputField newField = (InputField)iter.next();
                InputField oldField = InputFieldHolder.findInputFieldByName(newField.getName(), oldFields);
                if (oldField != null) {
                    // Copying the values keeps the new field from sharing the alert's list.
                    List values = new ArrayList(oldField.getCurrentValues()); //make a copy first
                    newField.setCurrentValues(values);
                    newFields.add(newField);
                }
            }
            anal.setInputFields(newFields);

            // Save 1 data node and 1 analysis node to the project.  Link it all up.
            
            DataNode dataNode = new DataNode(null, _projectId, null, null);
            dataNode.setDataFilterId(filterCopyId);
            dataNode.setName(f.getName());
            ProjectNodeWriter writer = new ProjectNodeWriter(getSQLUtil(), dbx); 
            _newDataNodeId = writer.persistProjectNode(dataNode);
            String analName = getAnalysisName(analType, getSessionInfo());
            // The analysis node is linked under the new data node through _newDataNodeId, so the
            // data node must be persisted first.
            AnalysisNode analNode = new AnalysisNode(null, _projectId, _newDataNodeId, analName);
            analNode.setAnalysis(anal);
            writer.persistProjectNode(analNode);
            // The analysis node, analysis and data node IDs are read back from the objects after
            // persisting, so they reflect what the writer assigned.
            _newAnalysisNodeId = analNode.getNodeId();
                
            // Insert the inter-task results for the stored process task.
            
            insertInterTaskResult(PARAM_ANALYSIS_NODE_NAME, analName);
            insertInterTaskResult(PARAM_ANALYSIS_ID, anal.getAnalysisId().getInternalRep());
            insertInterTaskResult(PARAM_DATA_NODE_ID, dataNode.getNodeId().getInternalRep());
            insertInterTaskResult(PARAM_ANALYSIS_NODE_ID, _newAnalysisNodeId.getInternalRep());
            insertInterTaskResult(PARAM_FILTER_ID, filterCopyId.getInternalRep());

            return null;

        }

        /**
         * Gives the filter a new subsetting filter ID only if it has none, updating both the
         * object and the stored record. A filter that is neither simple nor complex, or already
         * has such an ID, is left as it is.
         */
        private void updateSubsettingFilterId(DataFilter f, DataFilterWriter filterWriter) throws WarrantyException {
            ID filterId = f.getId();

            // Update the filter to include a subsetting filter id, if the filter has no such id.
            ID subsettingFilterId = null;
            if (IDHelper.isSimpleFilterId(filterId)) {
                SimpleDataFilter sf = (SimpleDataFilter) f;
                if (sf.getSubsetDataSelectionComponentId() == null) {
                    subsettingFilterId = IDHelper.newSubsettingFilterId();
                    sf.setSubsetDataSelectionComponentId(subsettingFilterId);
                }
            } else if (IDHelper.isComplexFilterId(filterId)) {
                ComplexDataFilter cf = (ComplexDataFilter) f;
                if (cf.getSubsetDataSelectionComponentId() == null) {
                    subsettingFilterId = IDHelper.newSubsettingFilterId();
                    cf.setSubsetDataSelectionComponentId(subsettingFilterId);
                }
            }
            // The database write happens only when a new ID was generated.
            if (subsettingFilterId != null) {
                filterWriter.updateSubsettingFilterId(filterId, subsettingFilterId);
            }
        }

    }
        
    /**
     * Executes the threshold "project" driver processing in the SAS workspace.
     */
    class InvokeEIThresholdProjectContentCreationStoredProcess extends WarrantyStoredProcessTask {
        
        private String  _driverName;
        private EIAnalysis _eiAlert;
        
        /**
         * Each driver task targets the same configured driver program path; its parameter name
         * array decides which inter-task results are sent.
         */
        public InvokeEIThresholdProjectContentCreationStoredProcess(String driverName, EIAnalysis eiAlert) {
            super(null, Configuration.SAS_DRIVER_PROGRAM_STORED_PROCESS_PATH.getValue(), 
                  STP_PARAM_NAMES_FOR_EI_THRESHOLD, true, false);
            _driverName = driverName;
            _eiAlert = eiAlert;
        }
    
        /**
         * Runs just before the stored process. It first checks that the analysis type result
         * exists, then pairs the alert's current analysis table, as source, with the analysis the
         * SQL task created, as target. The target is already stored in internal string form, so it
         * is cast to String and not converted again.
         */
        public void defineJustInTimeInterTaskResults() throws QueuingException {
         
            // Analysis type
            Object [] interTaskResult = (Object []) getInterTaskResult(FetchAnalysisTypeTask.class.getName());
            if (interTaskResult == null || interTaskResult.length < 1) {
                throw new IllegalArgumentException("Invalid interTaskResult array: " + interTaskResult);
            }
            AnalysisType analType = (AnalysisType) interTaskResult[0];
            if (analType == null) {
                throw new IllegalArgumentException("Invalid analysis type inter-task result: " + analType);
            }
            
            // Driver program
            
            ID sourceAnalysisID = _eiAlert.getCurrentAnalysisTableId();
            
            String targetAnalysisID = (String) getInterTaskResult(PARAM_ANALYSIS_ID);
            
            insertInterTaskResult(PARAM_MODULE, _driverName);
            insertInterTaskResult(PARAM_SOURCE_ANALYSIS_ID, sourceAnalysisID.getInternalRep());
            insertInterTaskResult(PARAM_TARGET_ANALYSIS_ID, targetAnalysisID);
            insertRestrictedVariableIdsParam();
        }
        
        /**
         * Runs after the stored process to clear its parameters. Errors are logged, not thrown. A
         * failure inside the loop skips the remaining names, but the restricted-variable cleanup
         * is still attempted.
         */
        public void removeJustAfterTimeInterTaskResults() {
            try { 
                for (int i = 0; i < STP_PARAM_NAMES_FOR_EI_THRESHOLD.length; i++) {
                    removeInterTaskResult(STP_PARAM_NAMES_FOR_EI_THRESHOLD[i]);
                }
            } catch (Exception e) {
                _logger.error("Failed to remove intertask results in " + getClass().getName());
            }
            try { 
                removeRestrictedVariableIdsParam();
            } catch (QueuingException e) {
                _logger.error("Failed to remove restricted variable ids in " + getClass().getName());
            }
        }
        
    }
        
    /**
     * Executes the analytical "project" driver processing in the SAS workspace.
     */
    static class InvokeEIAnalyticProjectContentCreationStoredProcess extends WarrantyStoredProcessTask {
        
        private String  _driverName;
        private ID _runGroupId;
        private ID _alertId;
        
        /**
         * Static, so it keeps everything it needs in its own fields rather than reading the
         * command's.
         */
        public InvokeEIAnalyticProjectContentCreationStoredProcess(String driverName, ID runGroupId, ID alertId) {
            super(null, Configuration.SAS_DRIVER_PROGRAM_STORED_PROCESS_PATH.getValue(), 
                  STP_PARAM_NAMES_FOR_EI_ANALYTIC, true, false);
            _driverName = driverName;
            _runGroupId = runGroupId;
            _alertId = alertId;
        }
    
        /**
         * Adds only the values the SQL task does not supply: module, run group, alert key and a
         * fresh simple-type filter subset ID. The analysis, filter and node values are already
         * present from the SQL task.
         */
        public void defineJustInTimeInterTaskResults() throws QueuingException {
         
            // Analysis type
            Object [] interTaskResult = (Object []) getInterTaskResult(FetchAnalysisTypeTask.class.getName());
            if (interTaskResult == null || interTaskResult.length < 1) {
                throw new IllegalArgumentException("Invalid interTaskResult array: " + interTaskResult);
            }
            AnalysisType analType = (AnalysisType) interTaskResult[0];
            if (analType == null) {
                throw new IllegalArgumentException("Invalid analysis type inter-task result: " + analType);
            }
            
            // Driver program
            
            insertInterTaskResult(PARAM_MODULE, _driverName);
            
            insertInterTaskResult(PARAM_RUN_GROUPID, _runGroupId.getInternalRep());
            insertInterTaskResult(PARAM_ALERTKEY, _alertId.getInternalRep());
            
            insertInterTaskResult(PARAM_FILTER_SUBSET_ID, IDHelper.newFilterSubsetId(DataFilterType.SIMPLE).getInternalRep());
            insertRestrictedVariableIdsParam();
        }
        
        /**
         * Clears the whole analytical list, which also covers the values the SQL task inserted,
         * with logging-only failure handling.
         */
        public void removeJustAfterTimeInterTaskResults() {
            try { 
                for (int i = 0; i < STP_PARAM_NAMES_FOR_EI_ANALYTIC.length; i++) {
                    removeInterTaskResult(STP_PARAM_NAMES_FOR_EI_ANALYTIC[i]);
                }
            } catch (Exception e) {
                _logger.error("Failed to remove intertask results in " + getClass().getName());
            }
            try { 
                removeRestrictedVariableIdsParam();
            } catch (QueuingException e) {
                _logger.error("Failed to remove restricted variable ids in " + getClass().getName());
            }
        }
        
    }
        
    /**
     * Executes the automated "project" driver processing in the SAS workspace.
     */
    private class InvokeEIAutomatedProjectContentCreationStoredProcess extends WarrantyStoredProcessTask {
        
        private String  _driverName;
        private ID _projectId;
        private ID _runGroupId;
        private ID _alertId;
        private SessionInfo _si;
        
        /**
         * Takes the session explicitly because the analysis node name needs its locale.
         */
        public InvokeEIAutomatedProjectContentCreationStoredProcess(String driverName, ID projectId, ID runGroupId, ID alertId, SessionInfo si) {
            super(null, Configuration.SAS_DRIVER_PROGRAM_STORED_PROCESS_PATH.getValue(), 
                  STP_PARAM_NAMES_AUTOMATED, true, false);
            _driverName = driverName;
            _projectId = projectId;
            _runGroupId = runGroupId;
            _alertId = alertId;
            _si = si;
        }
    
        /**
         * No SQL task runs on this path, so every ID the driver needs is generated here. These are
         * new data and analysis node IDs, product, claim and simple filter IDs, an analysis ID, a
         * filter subset ID and a subsetting filter ID.
         */
        public void defineJustInTimeInterTaskResults() throws QueuingException {

            // Analysis type
            Object [] interTaskResult = (Object []) getInterTaskResult(FetchAnalysisTypeTask.class.getName());
            if (interTaskResult == null || interTaskResult.length < 1) {
                throw new IllegalArgumentException("Invalid interTaskResult array: " + interTaskResult);
            }
            AnalysisType analType = (AnalysisType) interTaskResult[0];
            if (analType == null) {
                throw new IllegalArgumentException("Invalid analysis type inter-task result: " + analType);
            }
            String analName = getAnalysisName(analType, _si);

            // The node IDs are also kept in the command's fields, so postprocess returns the data
            // node ID the driver was given.
            _newDataNodeId = IDHelper.newProjectNodeId(ProjectNodeType.DATA_NODE);
            _newAnalysisNodeId = IDHelper.newProjectNodeId(ProjectNodeType.ANALYSIS_NODE);

            insertInterTaskResult(PARAM_MODULE, _driverName);
            insertInterTaskResult(PARAM_PROJECT_NODE_ID, _projectId.getInternalRep());
            insertInterTaskResult(PARAM_RUN_GROUPID, _runGroupId.getInternalRep());
            insertInterTaskResult(PARAM_ALERTKEY, _alertId.getInternalRep());
            insertInterTaskResult(PARAM_ANALYSIS_NODE_NAME, analName);
            insertInterTaskResult(PARAM_PRODUCTS_DS_ID, IDHelper.newFilterId(DataFilterType.PRODUCT).getInternalRep());
            insertInterTaskResult(PARAM_CLAIMS_DS_ID, IDHelper.newFilterId(DataFilterType.CLAIM).getInternalRep());
            insertInterTaskResult(PARAM_SIMPLE_DS_ID, IDHelper.newFilterId(DataFilterType.SIMPLE).getInternalRep());
            insertInterTaskResult(PARAM_DATA_NODE_ID, _newDataNodeId.getInternalRep());
            insertInterTaskResult(PARAM_ANALYSIS_NODE_ID, _newAnalysisNodeId.getInternalRep());
            insertInterTaskResult(PARAM_ANALYSIS_ID, IDHelper.newAnalysisId().getInternalRep());
            insertInterTaskResult(PARAM_FILTER_SUBSET_ID, IDHelper.newFilterSubsetId(DataFilterType.SIMPLE).getInternalRep());
            insertInterTaskResult(PARAM_SUBSETTING_ID, IDHelper.newSubsettingFilterId().getInternalRep());
            insertRestrictedVariableIdsParam();
        }
        
        /**
         * Clears every automated parameter, with the same logging-only failure handling as the
         * other driver tasks.
         */
        public void removeJustAfterTimeInterTaskResults() {
            try {
                for (int i = 0; i < STP_PARAM_NAMES_AUTOMATED.length; i++) {
                    removeInterTaskResult(STP_PARAM_NAMES_AUTOMATED[i]);
                }
            } catch (Exception e) {
                _logger.error("Failed to remove intertask results in " + getClass().getName());
            }
            try { 
                removeRestrictedVariableIdsParam();
            } catch (QueuingException e) {
                _logger.error("Failed to remove restricted variable ids in " + getClass().getName());
            }
        }
        
    }
        
    // -------------------------------------------------------------------------
    // Task to fetch the analysis type
    // -------------------------------------------------------------------------

    static class FetchAnalysisTypeTask extends BaseSqlTask {

        private String _metaName;
        
        /**
         * A null or empty metadata name is rejected at construction.
         */
        protected FetchAnalysisTypeTask(SessionInfo si, String metaName) {
            super(si);
            if (AppUtilShared.isEmpty(metaName)) {
                throw new IllegalArgumentException("Invalid analysis meta name: " + metaName);
            }
            _metaName = metaName;
        }

        @Override
        protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {
            
            AnalysisType analType;
            // Uses the shared metadata cache when it is active; otherwise it reads directly
            // through this task's connection.
            if (MetadataCache.isCachingActive()) {
                analType = MetadataCache.instance().getAnalysisType(getSQLUtil(), dbx, _metaName);
            } else {
                MetadataReader reader = new MetadataReader(getSQLUtil(), dbx);
                analType = reader.getAnalysisType(_metaName);
            }
            
            // The type is wrapped in a one-element array keyed by this class's name; each consumer
            // checks the array length and the element before casting.
            Object [] interTaskResult = new Object [1+0];
            interTaskResult[0] = analType;
            insertInterTaskResult(FetchAnalysisTypeTask.class.getName(), interTaskResult);
            
            return null;
        
        }
        
    }
        
    // -------------------------------------------------------------------------
    // Misc. utility methods
    // -------------------------------------------------------------------------

    private static String getAnalysisName(AnalysisType analType, SessionInfo si) {
        // Formats the localized default node name pattern with the analysis type as argument 0 and
        // the sequence number as argument 1. The number is passed as a string, so MessageFormat
        // inserts it as text without locale number formatting.
        String analName = MessageFormat.format(RB.getStringResource("default.analysisNode.name.fmt.txt", si.getLocale()), analType, Integer.toString(ANALYSIS_NODE_SEQ_NUM));
        return analName;
    }
    
}

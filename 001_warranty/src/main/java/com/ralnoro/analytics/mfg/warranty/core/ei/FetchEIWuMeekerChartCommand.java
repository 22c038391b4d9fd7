package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.storedproc.Result;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.queueapi.client.RunningException;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSynchronousStoredProcessTask;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertGraphicsDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Database command logic pattern for generating a Wu Meeker chart for a particular Emerging Issues alert.
 * This is set up as a command to leverage on the logic-sequencing capability of commands.
 */
public class FetchEIWuMeekerChartCommand extends BaseCommand {
    /** Name for internal task result for internal server catalog attributes */
    public static final String ITCPARAM_INTERNAL_SERVER_CATALOG_ATTRIBUTES = "eiInternal.catalogAttributes";
    /** Name for the internal task result for the final graphics descriptor */
    public static final String ITCPARAM_INTERNAL_FINAL_GRAPHIC_RESULTS = "eiInternal.finalGraphicResults";
    
    /**
     * Used both as the key the constructor adds to the call parameters and as the stored process
     * argument name, so the wild card search has to skip it.
     */
    private static final String ANALYSIS_TYPE_PARAM_NAME = "s_analysistype";
    private static final String MODULE_PARAM_NAME = "s_module";
    /**
     * Always sent as the s_module argument; it never comes from the call parameters.
     */
    private static final String MODULE_PARAM_VALUE = "EI_WUMEEKER";
    /**
     * Prepended to a call parameter name to form a bridge name, and stripped again to look the
     * value back up, e.g. "s_REPORTID" back to "REPORTID".
     */
    private static final String STPPARAM_PREFIX = "s_";
    
    private EIType _analysisType;
    private ID _alertOrganizerId;
    private ID _alertId;
    private Map _callParams;
    /**
     * The one call parameter key that is neither a known name nor the analysis type; its value is
     * sent as s_X.
     */
    private String _wildCardXCoordinateKey;
    private String _wildCardXCoordinateKeyValue;
    /**
     * Integer part of the SASDATE parameter as text, e.g. 20089.0 becomes "20089".
     */
    private String _sasDateValue;
    
    /** Key names, based on warranty management database, which make up the incoming call parameters */
    protected String[] _incomingCallParamNames = 
        {FetchEIWuMeekerChartTask.WUMEEKPARM_REPORT_ID, FetchEIWuMeekerChartTask.WUMEEKPARM_UNIQUE_DEFINED_ENTITY, FetchEIWuMeekerChartTask.WUMEEKPARM_FPERIOD, FetchEIWuMeekerChartTask.WUMEEKPARM_SASDATE};
    
    /** Full names (key and value) used on the backend of the incoming call parameters */
    protected String[] _outgoingCallParamBridgeNames = {
        "", ANALYSIS_TYPE_PARAM_NAME, MODULE_PARAM_NAME, STPPARAM_PREFIX + FetchEIWuMeekerChartTask.WUMEEKPARM_REPORT_ID, STPPARAM_PREFIX + FetchEIWuMeekerChartTask.WUMEEKPARM_UNIQUE_DEFINED_ENTITY, STPPARAM_PREFIX + FetchEIWuMeekerChartTask.WUMEEKPARM_SASDATE, STPPARAM_PREFIX + FetchEIWuMeekerChartTask.WUMEEKPARM_FPERIOD
    };

    /**
     * Names used as named arguments to the stored process, position by position
     * matching the bridge names
     */
    protected String[] _outgoingCallFinalParamName = {
        "s_X", ANALYSIS_TYPE_PARAM_NAME, MODULE_PARAM_NAME, STPPARAM_PREFIX + FetchEIWuMeekerChartTask.WUMEEKPARM_REPORT_ID, STPPARAM_PREFIX + FetchEIWuMeekerChartTask.WUMEEKPARM_UNIQUE_DEFINED_ENTITY, STPPARAM_PREFIX + FetchEIWuMeekerChartTask.WUMEEKPARM_SASDATE, "s_Y"
    };
    
    /**
     * Create the command object
     * @param si session data
     * @param analysisType type of analysis
     * @param runGroupId the run group container
     * @param alertId the alert identifier
     * @param callParams the calling parameters passed from the client application 
     */
    public FetchEIWuMeekerChartCommand(final SessionInfo si, final EIType analysisType, final ID runGroupId, final ID alertId, final Map callParams) {
        super(si);
        
        // validate the parameters
        if (runGroupId == null) {
            throw new IllegalArgumentException("Wu-Meeker chart generation requires run group ID");
        }
        if (alertId == null) {
            throw new IllegalArgumentException("Wu-Meeker chart generation requires alert ID");
        }
        if (callParams == null) {
            throw new IllegalArgumentException("Wu-Meeker chart generation requires macro calling parameters");
        }
        if (analysisType == null) {
            throw new IllegalArgumentException("Wu-Meeker chart generation requires analysis type");
        }
        
        // now set up the calling params
        // first add in the analysis type value, since it always exists
        String analysisTypeStr = analysisType.getMetadataName();
        // This writes into the caller's map before the required keys are checked, so the entry
        // stays even if the constructor throws. The catalog content task later reads it back from
        // the same map.
        callParams.put(ANALYSIS_TYPE_PARAM_NAME, analysisTypeStr);
        
        // walk through the list of static list of params names and validate that they exist
        for (int paramIdx = 0; paramIdx < _incomingCallParamNames.length; paramIdx++) {
            final String key = _incomingCallParamNames[paramIdx];
            
            // we expect ALL the parameters of the array to be present
            if (callParams.get(key) == null) {
                // A key present with a null value fails the same way as a missing key.
                throw new IllegalArgumentException("Wu-Meeker chart generation requies macro calling parameters with parameter [" + key + "]");
            }
        }
        
        // retrieve the "s_X" variable, since this will be different based on the "x" coordinate of the alert
        findWildCardCallParameter(callParams);     
        
        // SASDATE must be a Double or this cast throws ClassCastException. intValue truncates
        // toward zero, so 20089.7 gives "20089".
        final Double sasDate = (Double)callParams.get(FetchEIWuMeekerChartTask.WUMEEKPARM_SASDATE);
        _sasDateValue = sasDate.intValue() + "";
        
        // stash away these parameters we validated
        _analysisType = analysisType;
        _alertOrganizerId = runGroupId;
        _alertId = alertId;
        _callParams = callParams;  
    }
    
    /**
     * Walk through the list and find the unascribed variable - known as the wild card
     * @param callParams the macro calling parameters to walk through
     */
    private void findWildCardCallParameter(final Map callParams) {
        // walk through the list of calling parameters
        final Iterator keysIter = callParams.keySet().iterator();
        
        // walk through the list
        while (keysIter.hasNext()) {
            // at least assume that they key passed was not one of the official list
           boolean foundKey = false;
           
            // Keys must be Strings. Map iteration order decides which key wins when more than one
            // unknown key is present; only the first is taken.
            final String key = (String)keysIter.next();
            
            // at this stage, determine if we have a non-ascribed key
            for (int paramIdx = 0; paramIdx < _incomingCallParamNames.length; paramIdx++) {
                final String testKey = _incomingCallParamNames[paramIdx];
                
                // is it one of our keys that already have meaning?
                if (testKey.equalsIgnoreCase(key)) {
                    // the key has meaning to our system, so skip it
                    foundKey = true;
                    break;
                }
            }
            
            // if we have not found it and it is not the analysis type, then
            // it must be our "X" coordinate key
            if (!foundKey && !key.equalsIgnoreCase(ANALYSIS_TYPE_PARAM_NAME)) {
                // override the initial first element of the outgoing call
                _wildCardXCoordinateKey = key;
                // Fills the empty first slot of the bridge names, which pairs with the final name
                // s_X. With key "MODEL" the bridge name becomes "s_MODEL" and its value is sent as
                // s_X. The array belongs to this instance, so other commands are unaffected.
                _outgoingCallParamBridgeNames[0] = STPPARAM_PREFIX + key;
                // The value must be a String. A null value passes here and only fails later, when
                // the arguments are injected.
                _wildCardXCoordinateKeyValue = (String)callParams.get(key);
                break;
            }
        }
        
        // validation check at this stage to ensure we classified the wild card
        if (_wildCardXCoordinateKey == null) {
           // Reached when the map holds only the four known names and the analysis type.
           throw new IllegalArgumentException("Failed to find wild card Wu Meeker call parameter");
        }
    }
    
    /**
     * Task order matters. The catalog attribute task comes first and the chart fetch comes last,
     * because FetchEIWuMeekerChartTask reads the attributes from
     * ITCPARAM_INTERNAL_SERVER_CATALOG_ATTRIBUTES and then looks up the generated catalog entry.
     * Any type other than ANALYTICAL uses the automated attribute task.
     */
    @Override
    protected List preprocess() throws WarrantyException {
        final ArrayList tasks = new ArrayList();
        
        // create catalog task so we can manage the cache catalog content
        // create a holder for the alert IDs
        final List alertIds = new ArrayList();
        
        // simply add to the array
        alertIds.add(_alertId);
        
        // check the analysis type to determine which one we need
        if (_analysisType.equals(EIType.ANALYTICAL)) {
            // create the task
            tasks.add(new FetchEIAnalyticAlertCatalogFindingAttributesTask(this.getSessionInfo(), _alertOrganizerId, alertIds, false));
        } else {
            // create the task
            tasks.add(new FetchEIAutomatedAlertCatalogFindingAttributesTask(this.getSessionInfo(), _alertOrganizerId, alertIds));
        }
        
        // create the task for generating the catalog content
        tasks.add(new GenerateWuMeekerCatalogContentForAlertTask(this.getSessionInfo()));     
        
        // create a custom task to execute our WuMeeker chart
        tasks.add(new FetchEIWuMeekerChartTask(this.getSessionInfo(), _alertOrganizerId, _alertId, _callParams, _sasDateValue, _wildCardXCoordinateKeyValue));
        // The sixth argument is the wild card value, which the chart task only prints next to the
        // catalog entry name.
        return tasks;
    }
    
    @Override
    protected Object postprocess(final JobInterface job) throws WarrantyException {
        EIAlertGraphicsDescriptor graphicResults = null;
        
        try {
        	// The cast assumes a descriptor is stored under this name; any other type throws
        	// ClassCastException, which is not wrapped.
        	graphicResults = (EIAlertGraphicsDescriptor)job.getInterTaskResult(ITCPARAM_INTERNAL_FINAL_GRAPHIC_RESULTS);
        	return graphicResults;
        } catch (QueuingException qe) {
            throw new WarrantyException("Failed to retrieve results in postprocess", qe);
        }
    }
    
    /**
     * Task class definition for generating the catalog content
     */
    class GenerateWuMeekerCatalogContentForAlertTask extends BaseSynchronousStoredProcessTask {

        /**
         * Constructs the task
         * @param si context session information
         */
        public GenerateWuMeekerCatalogContentForAlertTask(final SessionInfo si) {
            // The final names are the named arguments. This inner class reads the outer command's
            // arrays and call parameters, so it cannot be static.
            super(si, Configuration.SAS_DRIVER_PROGRAM_STORED_PROCESS_PATH.getValue(), _outgoingCallFinalParamName);
        }
        
        /**
         * Injects the stored process arguments as inter-task results right before execution
         */
        public void defineJustInTimeInterTaskResults() throws QueuingException {
            // first stage is to set up the incoming inter-task results so that they leverage on whatever
            // in-memory collection the calling program had set up
            // walk through each task parameter result and assign them
            for (int i = 0; i < _outgoingCallParamBridgeNames.length; i++) {
                
            	// Module and analysis type are special cased because stripping the prefix from
            	// their names would not give a call parameter key. The module value is a constant,
            	// and both final names equal their bridge names.
            	if(_outgoingCallParamBridgeNames[i].equalsIgnoreCase(MODULE_PARAM_NAME)) {
            		
            		insertInterTaskResult(MODULE_PARAM_NAME, MODULE_PARAM_VALUE);
            		
            	}
            	else if(_outgoingCallParamBridgeNames[i].equalsIgnoreCase(ANALYSIS_TYPE_PARAM_NAME)) {
            		
            		// the analysis type was put into the call params by the constructor
            		final String analysisType = (String)_callParams
                            .get(ANALYSIS_TYPE_PARAM_NAME);
                    insertInterTaskResult(ANALYSIS_TYPE_PARAM_NAME, analysisType);
            		
            	}else {
            		
	               	// base on this key, pull out the relative name
	                final String incomingCallParamName = _outgoingCallParamBridgeNames[i]
	                        .substring(STPPARAM_PREFIX.length());
	
	                // find the value
	                String outgoingValueStr = null;
	                // Index 0 strips to the wild card key and index 6 to FPERIOD; their values go
	                // out as s_X and s_Y.
	                Object outgoingValue = _callParams
	                        .get(incomingCallParamName);
	
	                // go ahead and cast it to a string if we can...otherwise complain
	                if (outgoingValue == null) {
	                    // Reached when a value is null, such as a wild card key mapped to null, or
	                    // when the map has lost an entry since construction.
	                    throw new IllegalArgumentException(
	                            "Failed to find Wu Meeker stored process value for parameter ["
	                                    + incomingCallParamName + "]");
	                } else {
	                    // Doubles are truncated to an integer string like the SAS date, e.g. 3.0
	                    // becomes "3". Other non-String values use toString.
	                    if (outgoingValue instanceof String) {
	                        outgoingValueStr = (String) outgoingValue;
	                    } else if (outgoingValue instanceof Double) {
	                        // SAS Date and Fperiod
	                        outgoingValueStr = ((Double) outgoingValue).intValue()
	                                + "";
	                        
	                    } else {
	                        outgoingValueStr = outgoingValue.toString();
	                    }
	                }
	
	                // inject the value into this task
	                insertInterTaskResult(_outgoingCallFinalParamName[i],
	                        outgoingValueStr);
            	}
            	
            }
        }
        
        public void removeJustAfterTimeInterTaskResults() {
            // remove all the inter-task parameter that are needed by the actual execution
            // of our instance
            for (int i = 0; i < _outgoingCallParamBridgeNames.length; i++) {
                try {
                    // Removal goes by final name. Each attempt is separate, so one failure is
                    // logged and the remaining names are still tried.
                    removeInterTaskResult(_outgoingCallFinalParamName[i]);
                } catch (Exception e) {
                    _logger.error("Failed to remove after-execution inter-task results: " + e.getLocalizedMessage());
                }
            }
        }
        
        @Override
        protected void doHandleResults(Result[] res) throws RunningException {
        	// nothing to handle here; the chart is read from the catalog by FetchEIWuMeekerChartTask
        }

    }

}

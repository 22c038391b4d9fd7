package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.util.MiscUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisResult;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertGraphicsDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.Map;

/**
 * Reads the Wu Meeker result for one alert from the catalog and wraps it in an
 * EIAlertGraphicsDescriptor.
 */
public class FetchEIWuMeekerChartTask extends BaseEISASCatalogTask {
    /** Full names of the parameter defined in the Warranty Management database for individual names */
    public static final String WUMEEKPARM_REPORT_ID = "REPORTID";
    /**
     * These names are keys in the call parameter map; with the "s_" prefix they are also stored
     * process argument names.
     */
    public static final String WUMEEKPARM_UNIQUE_DEFINED_ENTITY = "UNIQ_DE";
    public static final String WUMEEKPARM_FPERIOD = "FPERIOD";
    public static final String WUMEEKPARM_SASDATE = "SASDATE";
    
    /** Alert identifier */
    protected ID _alertId;
    /** Calling parameters for our macro */
    protected Map _callParams;
    /** SAS Date that is passed by the calling client application */
    private String _sasDateValue;
    
    /** SAS Date that is passed by the calling client application but has been formatted */
    private String _sasDateFormatted;
    
    /**
     * Constructs the task
     * @param si context session information
     * @param alertOrganizerId the organizer ID - used by the catalog system
     * @param alertId ID that specifies the catalog entry name
     * @param callParams parameters created for the EI Wu Meeker macro
     * @param sasDateValue SAS Date passed by the calling client application
     * @param sasDateFormatted SAS date that has been formatted for use by another task
     */
    public FetchEIWuMeekerChartTask(final SessionInfo si, final ID alertOrganizerId, final ID alertId, final Map callParams, final String sasDateValue, final String sasDateFormatted) {
        super(si, alertOrganizerId, false);
        _alertId = alertId;
        _callParams = callParams;
        this._sasDateValue = sasDateValue;
        this._sasDateFormatted = sasDateFormatted;
    }
    
    @Override
    protected Object doExecute() throws WarrantyException {
    	 EIAlertGraphicsDescriptor wuMeekerChart = null;
        try {
            // retrieve the catalog attributes
            final Map attributes = (Map)getInterTaskResult(FetchEIWuMeekerChartCommand.ITCPARAM_INTERNAL_SERVER_CATALOG_ATTRIBUTES);
            
            // try to retrieve the catalog attributes based on this entry (ID) passed into this task
            final String alertIdStr = _alertId.getInternalRep();
            // The attribute map is keyed by the alert ID's internal representation. If the map
            // itself is missing, the resulting NullPointerException is rewrapped by the outer
            // catch.
            EICatalogAttributes catAttrs = (EICatalogAttributes)attributes.get(alertIdStr);
            
            // validate it was there
            if (catAttrs == null) {
                // This IllegalStateException does not escape as such: the outer catch turns it
                // into a WarrantyException with a generic message.
                throw new IllegalStateException("Failed to find catalog attributes for alert=" + _alertId);
            }
            
            // the analysis result read from the catalog for this alert
        	AnalysisResult result = null;
            
            try {
                // we now need to get the files associated with that catalog entry
            	result = getAnalysisResultFromCatalog(_alertId, catAttrs, true);
            } catch (WarrantyException we) {
                // rethrow the exception so we don't strip away the specific exception
                throw we;
            } catch (Exception e) {
                // rethrow the exception as a more generic warranty exception
                throw new WarrantyException("Failed to get analysis results for alert [" + _alertId.getInternalRep() + "]", e);
            }

            // now place the result a new graphic descriptor with this alert
            wuMeekerChart = new EIAlertGraphicsDescriptor(_alertId, result);

            // return the results
            return wuMeekerChart;
        } catch (WarrantyException we) {
            // rethrow the exception so we don't strip away the specific exception
            throw we;
        } catch (Exception e) {
            // rethrow the exception as a more generic warranty exception
            throw new WarrantyException("Failed to execute results retrieval task for Emerging Issues", e);
        }
    }

	/**
     * Builds the catalog entry name of the Wu Meeker metadata file from the unique defined entity,
     * the SAS date and the FPERIOD call parameter.
     */
    @Override
    protected String getCatalogEntryName(final EICatalogAttributes catAttrs) {
        // The name depends only on the call parameters and the date value. With UNIQ_DE converting
        // to "A1", _sasDateValue "20089" and FPERIOD converting to "3", it is
        // wm_A1_20089_3_metag.xml.
        final String uniqueDe = MiscUtil.convertObjToStr(_callParams.get(WUMEEKPARM_UNIQUE_DEFINED_ENTITY));
        final String yCoord = MiscUtil.convertObjToStr(_callParams.get(WUMEEKPARM_FPERIOD));
        
        final StringBuffer sb = new StringBuffer("wm_");
        sb.append(uniqueDe).append("_");
        sb.append(_sasDateValue).append("_");
        sb.append(yCoord).append("_metag.xml");
        final String metaFileName = sb.toString();
        
        // Printed to standard output, not to the task logger; _sasDateFormatted holds whatever
        // value the command passed in.
        System.out.println("Formatted catalog entry name for date " + _sasDateFormatted + " as: " + metaFileName);
        
        // always use the metadata entry
        return metaFileName;
    }
}

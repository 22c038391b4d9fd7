package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.List;

/**
   Base command for fetching the graphic results of a set of EI alerts.

   Returns the List found in an IntertaskResult at key:
   <ul>
   <li> <code>ITCPARAM_INTERNAL_FINAL_GRAPHIC_RESULTS</code>
   </ul>
   */
abstract public class BaseFetchEIGraphicResultsCommand extends BaseCommand {

    public static final String ITCPARAM_INTERNAL_SERVER_CATALOG_ATTRIBUTES = "eiInternal.catalogAttributes";
    /**
     * Must stay equal to the key BaseEISASCatalogTask.getResultName returns and
     * FetchAccessibleEIAlertGraphicDescriptorsTask reads. Changing one side breaks the hand-off.
     */
    public static final String ITCPARAM_INTERNAL_FINAL_GRAPHIC_RESULTS = "eiInternal.finalGraphicResults";


    protected ID _alertOrganizerId;

    protected List _alertIds;

    //Get the baseline graphics
    protected boolean _getBaselineGraphics = false;

    //Clone graphics instead of reading them from the cache
    protected boolean _clone = false;

    public BaseFetchEIGraphicResultsCommand(SessionInfo si, ID alertOrganizerId, List alertIds, boolean getBaselineGraphics, boolean clone) {
        super(si);
        _alertIds = alertIds;
        _alertOrganizerId = alertOrganizerId;
        _getBaselineGraphics = getBaselineGraphics;
        _clone = clone;
    }

    protected boolean getCloneGraphics() {
        return _clone;
    }

    /**
     * Only QueuingException is wrapped. A result that is not a List throws an unchecked
     * ClassCastException.
     */
    @Override
    protected Object postprocess(JobInterface job) throws WarrantyException {
        List graphicResults = null;
        try {
            graphicResults = (List) job.getInterTaskResult(ITCPARAM_INTERNAL_FINAL_GRAPHIC_RESULTS);
            return graphicResults;
        }
        catch (QueuingException e) {
            throw new WarrantyException("Failed to retrieve results in postprocess", e);
        }
    }
}

package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.ei.EIWorkspaceReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

/**
 * Task for retrieving EI analytic alert catalog finding attributes from the Warranty database for a given EI report id
 * and set of alerts. These attributes are used to retrieve the result finding KEY images from SAS CATALOG.
 */
public class FetchEIAnalyticAlertCatalogFindingAttributesTask extends BaseSqlTask {

    private ID _reportId;
    private List _alertIds;
    private boolean _getBaselineGraphics;

    public FetchEIAnalyticAlertCatalogFindingAttributesTask(SessionInfo si, ID reportId, List alertIds, boolean getBaselineGraphics) {
        super(si);
        _reportId = reportId;
        _alertIds = alertIds;
        _getBaselineGraphics = getBaselineGraphics;
    }

    /**
     * Result names should be scoped to a Task.
     *
     * @return the result name for the catalog attributes
     */
    @Override
    public String getResultName() {
        // FetchEIAnalyticAlertResultsListTask reads this exact key, so the two must stay
        // identical.
        return "eiInternal.catalogAttributes";
    }

    @Override
    protected Object doExecute(Connection dbx) throws WarrantyException {
        EIWorkspaceReader eiReader = new EIWorkspaceReader(getSQLUtil(), dbx);
        // The consumer expects this map keyed by each alert id's internal representation, with
        // EICatalogAttributes values.
        Map catalogAttrs = eiReader.getAnalyticCalalogAttributesForAlerts(_reportId, _alertIds, _getBaselineGraphics);
        return catalogAttrs;
    }
}

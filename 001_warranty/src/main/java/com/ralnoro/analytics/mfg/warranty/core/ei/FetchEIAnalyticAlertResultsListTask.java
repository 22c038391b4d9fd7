/*
 * Builds one EIAlertGraphicsDescriptor per requested alert, in the order of the alert id list.
 * Catalog attributes must already be present under "eiInternal.catalogAttributes", the result name
 * of FetchEIAnalyticAlertCatalogFindingAttributesTask, so that task has to run first. For each
 * alert, the inherited getAnalysisResult fetches the ANALYTICAL result. The getCatalogEntryName
 * override picks the meta XML file name from the baseline flag and the attribute type.
 */
package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.core.util.MiscUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.AnalysisResult;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertGraphicsDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Task for retrieving or creating EI analytic alert images for a set of alerts for a given EI alert organizer id.
 */
public class FetchEIAnalyticAlertResultsListTask extends BaseEISASCatalogTask {

    /**
     * A list of ID; its order fixes the order of the returned descriptors.
     */
    private List _alertIds;
    /**
     * When true, every alert uses the baseline entry name, whatever its attribute type.
     */
    private boolean _getBaselineGraphics;

    public FetchEIAnalyticAlertResultsListTask(SessionInfo si, ID alertOrganizerId, List alertIds,
            boolean getBaselineGraphics, boolean clone) {

        super(si, alertOrganizerId, clone);//alertOrganizerId is actually ReportId
        _alertIds = alertIds;
        _getBaselineGraphics = getBaselineGraphics;
    }

    /**
     * Result names should be scoped to a Task.
     *
     * @return the result name for the final graphic results
     */
    @Override
    public String getResultName() {
        return "eiInternal.finalGraphicResults";
    }

    @Override
    protected Object doExecute() throws WarrantyException {
        List results = new ArrayList();

        try {
            // Keyed by each alert's internal representation string, with EICatalogAttributes
            // values.
            Map catalogAttrsMap = (Map) getInterTaskResult("eiInternal.catalogAttributes");
            for (int alertIdx = 0; alertIdx < _alertIds.size(); alertIdx++) {
                ID alertId = (ID) _alertIds.get(alertIdx);
                String alertIdStr = alertId.getInternalRep();
                EICatalogAttributes catAttrs = (EICatalogAttributes) catalogAttrsMap.get(alertIdStr);
                // A missing entry for any alert aborts the whole list. The outer catch rewraps the
                // exception as WarrantyException.
                if (catAttrs == null) {
                    throw new IllegalArgumentException("Failed to find catalog attributes for alert " + alertIdStr);
                }
                AnalysisResult result = null;
                try {
                    result = getAnalysisResult(EIType.ANALYTICAL, _alertOrganizerId, alertId, catAttrs);
                } catch (Exception e) {
                    // This adds the alert id to the message. The outer catch wraps it again, so
                    // callers see two nested causes.
                    throw new WarrantyException("Failed to get analysis results for alert [" + alertId.getInternalRep()
                            + "]", e);
                }
                results.add(new EIAlertGraphicsDescriptor(alertId, result));
            }
        } catch (Exception e) {
            throw new WarrantyException("Failed to execute results retrieval task for Emerging Issues", e);
        }

        return results;
    }

    @Override
    protected String getCatalogEntryName(EICatalogAttributes catAttrs) {
        String metaFileName = null;
        // For an entity "E1" the name is built from "baseline_E1", and the attribute type is not
        // consulted.
        if (_getBaselineGraphics) {
            metaFileName = MiscUtil.getMetaXMLFileName("baseline_" + catAttrs.getUniqueDefinedEntity());
        } else {
            String attrType = catAttrs.getAttributeType();
            // Compared ignoring case: ProductionPeriod uses the "eimatrix_" prefix and ClaimPeriod
            // uses "model_a_". Any other type throws, and a null type fails on the call itself.
            if (attrType.equalsIgnoreCase("ProductionPeriod")) {
                metaFileName = MiscUtil.getMetaXMLFileName("eimatrix_" + catAttrs.getUniqueDefinedEntity());

            } else if (attrType.equalsIgnoreCase("ClaimPeriod")) {
                metaFileName = MiscUtil.getMetaXMLFileName("model_a_" + catAttrs.getUniqueDefinedEntity());
            } else {
                throw new IllegalStateException("Found invalid Emerging Issues attribute type ["
                        + attrType + "]");
            }
        }

        return metaFileName;
    }

}

/*
 * Base command for Emerging Issues alert listings. The constructor builds a status-type fetch task
 * and an embedded table-metadata fetch task from the alert table descriptor and the embedded
 * metadata key. postprocess returns the TableMetadata that the job holds as an intertask result
 * under getResultName().
 */
package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.table.FetchEmbeddedTableMetadataTask;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EITableDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.table.client.TableMetadata;

/**
   Default definitions for common EI alert commands.

   Returns the TableMetadata found in an IntertaskResult at key:
   <ul>
   <li> itcParamTableMetadata
   </ul>
   */
abstract public class BaseFetchEIAlertsCommand extends BaseCommand {

    public static final String IS_COST_INDEX_ACCESSIBLE = "isCostIndexAccessible";

    protected FetchEIStatusTypesTask _taskFetchEIAlertStati;
    protected FetchEmbeddedTableMetadataTask _taskFetchTableMetadata;

    protected EITableDescriptor _tableDefnAlerts;
    protected String _embeddedMetadataKey;

    public BaseFetchEIAlertsCommand(SessionInfo si, EITableDescriptor tableDefnAlerts, String embeddedMetadataKey) {
        super(si);
        _tableDefnAlerts = tableDefnAlerts;
        _embeddedMetadataKey = embeddedMetadataKey;
        _taskFetchEIAlertStati = new FetchEIStatusTypesTask(si);
        _taskFetchTableMetadata = new FetchEmbeddedTableMetadataTask(si, _tableDefnAlerts, _embeddedMetadataKey, true); // create the task
    }

    @Override
    protected Object postprocess(JobInterface job) throws WarrantyException {
        TableMetadata tableMeta = null;
        try {
            // The cast sits inside the try, so a value of the wrong type surfaces as a
            // WarrantyException rather than a bare ClassCastException, as does any failure of the
            // lookup.
            tableMeta = (TableMetadata) job.getInterTaskResult(getResultName());
            return tableMeta;
        }
        catch (Exception e) {
            throw new WarrantyException(e);
        }
    }

    /**
     * Subclasses can override this to read the metadata from another intertask key; postprocess
     * always uses it.
     */
    protected String getResultName() {
        return "itcParamTableMetadata";
    }
}

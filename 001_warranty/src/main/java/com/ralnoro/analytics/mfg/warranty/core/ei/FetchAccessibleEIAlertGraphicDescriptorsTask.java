/*
 * Takes the EIAlertGraphicsDescriptor list held under the final graphic results key, has
 * EIWorkspaceReader set accessibility on each descriptor in place, and returns that same list as
 * the task result.
 */
package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.ei.EIWorkspaceReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAlertGraphicsDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

/**
 * Iterate over alert graphics descriptors and set the accessibility
 * on each element.
 *
 *  Intertask inputs :
 *
 * <ul>
 * <li> <code>eiInternal.finalGraphicResults</code> A list of EIAlertGraphicsDescriptor.
 * </ul>
 *
 */
public class FetchAccessibleEIAlertGraphicDescriptorsTask extends BaseSqlTask {


    public FetchAccessibleEIAlertGraphicDescriptorsTask(SessionInfo si) {
        super(si);
    }


    public boolean assignInfoMapForSecurity() {
        return true;
    }

    @Override
    protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {

        EIWorkspaceReader workspaceReader = new EIWorkspaceReader(getSQLUtil(), getJdbcConnection());

        List eiAlertGraphicsDescriptors = getAlertDescriptors();
        // A missing list is not an error; the task then returns null.
        if (eiAlertGraphicsDescriptors != null) {
            Iterator eiAlertGraphicsDescriptorsIterator = eiAlertGraphicsDescriptors.iterator();

            while (eiAlertGraphicsDescriptorsIterator.hasNext()) {
                EIAlertGraphicsDescriptor alertGraphicsDescriptor = (EIAlertGraphicsDescriptor) eiAlertGraphicsDescriptorsIterator.next();
                // Each descriptor is updated in place, so the returned list is the input list with
                // no copy made.
                workspaceReader.setAccessibility(alertGraphicsDescriptor);
            }
        }

        //return the same list, now with accessibility set.
        //Key: "eiInternal.finalGraphicResults".
        return eiAlertGraphicsDescriptors;
    }


    private List getAlertDescriptors() throws QueuingException {
        // This key is shared with BaseFetchEIGraphicResultsCommand, whose postprocess reads the
        // final list from it.
        return (List) getInterTaskResult(BaseFetchEIGraphicResultsCommand.ITCPARAM_INTERNAL_FINAL_GRAPHIC_RESULTS);
    }


}

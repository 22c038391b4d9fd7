/*
 * Reads the currently active EI alert subscribers in one database call.
 * FetchEIAlertActiveSubscribersCommand queues this task as its only task.
 */
package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.ei.EIAlertSubscriptionReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;

public class FetchEIAlertActiveSubscribersTask extends BaseSqlTask {

    public FetchEIAlertActiveSubscribersTask(SessionInfo si) {
        super(si);
    }

    @Override
    public Object doExecute(Connection dbx) throws WarrantyException, QueuingException {
        // The reader works on the task's SQL utility and the connection handed to doExecute, and
        // its result is returned unchanged.
        EIAlertSubscriptionReader reader = new EIAlertSubscriptionReader(getSQLUtil(), dbx);
        return reader.getActiveSubscribers();
    }

}

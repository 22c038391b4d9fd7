/*
 * Queues one SQL task that hands a header-information object and an EI type to EIWorkspaceReader's
 * `setAccessibility`. The command keeps both values until `preprocess` builds the task. The task
 * then runs on the connection its base class supplies and returns no result.
 */
package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.ei.EIWorkspaceReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIHeaderInformation;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

public class SetAccessibilityOnEIHeaderInfoCommand extends BaseCommand {
    
    private EIType _type;
    private EIHeaderInformation _headerInfo;

    public SetAccessibilityOnEIHeaderInfoCommand(SessionInfo si, EIType type, final EIHeaderInformation headerInfo) {
        super(si);
        _type = type;
        _headerInfo = headerInfo;
    }

    @Override
    protected List<TaskInterface> preprocess() throws WarrantyException {
        // The list always holds exactly this one task, so the job has nothing else to run in
        // order.
        List<TaskInterface> task = new ArrayList<TaskInterface>(1);
        task.add(new SetAccessibilityOnEIHeaderInfoTask(getSessionInfo(), _type, _headerInfo));
        return task;
    }
    
    /**
     * The inner task copies the type and header into its own fields when it is built, instead of
     * reading the outer command's fields.
     */
    class SetAccessibilityOnEIHeaderInfoTask extends BaseSqlTask {
        
        private EIType _type;
        private EIHeaderInformation _headerInfo;

        protected SetAccessibilityOnEIHeaderInfoTask(SessionInfo si, EIType type, final EIHeaderInformation headerInfo) {
            super (si);
            _type = type;
            _headerInfo = headerInfo;
        }

        public boolean assignInfoMapForSecurity() {
            return true;
        }

        @Override
        protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {

            // The reader is built on the connection passed in for this run, so the accessibility
            // change runs on that same connection.
            EIWorkspaceReader reader = new EIWorkspaceReader(getSQLUtil(), dbx);
            
            reader.setAccessibility(_type, _headerInfo);

            // Returns null because the work happens only inside `setAccessibility`, and the task
            // has no value to pass on.
            return null;
        }        
    }
}

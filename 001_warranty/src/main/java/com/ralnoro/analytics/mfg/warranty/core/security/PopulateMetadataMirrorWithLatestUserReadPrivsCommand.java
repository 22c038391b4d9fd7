/*
 * Refreshes read privileges in the metadata mirror for three content types. It queues one
 * TaskUpdateReadPrivsInMetadataMirrorForUserByContentType each for data selection definitions,
 * projects and analytic report definitions. No postprocess is defined here, so result handling is
 * left to BaseCommand.
 */
package com.ralnoro.analytics.mfg.warranty.core.security;

import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.ArrayList;
import java.util.List;

public class PopulateMetadataMirrorWithLatestUserReadPrivsCommand extends BaseCommand {

    public PopulateMetadataMirrorWithLatestUserReadPrivsCommand(SessionInfo si) {
        super(si);
    }

    @Override
    protected List<TaskInterface> preprocess() throws WarrantyException {
        ArrayList<TaskInterface> tasks = new ArrayList<TaskInterface>();
        tasks.add(new TaskUpdateReadPrivsInMetadataMirrorForUserByContentType("WarrantyDataSelectionDefinition"));
        tasks.add(new TaskUpdateReadPrivsInMetadataMirrorForUserByContentType("WarrantyProject"));
        tasks.add(new TaskUpdateReadPrivsInMetadataMirrorForUserByContentType("WarrantyAnalyticReportDefinition"));
        return tasks;
    }


}

/*
 * Deletes an Emerging Issues analysis by queuing tasks in order. Non-automated types first get a
 * lookup of predecessor analysis ids, then DeleteAnalysisTask and DeleteAnalysisResultTask run;
 * NEWMODEL also adds a metadata stored-process delete. The tasks share data through the job's
 * intertask results. DeleteAnalysisTask reads the predecessor list from "analysisIdChain" and
 * removes each analysis's data filter. It stores the affected ids under DeleteAnalysisResultTask's
 * class name, then deletes the EI analysis parameters.
 */
package com.ralnoro.analytics.mfg.warranty.core.ei;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.analysis.DeleteAnalysisResultTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.analysis.AnalysisReader;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.ei.EIAnalysisDestructor;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.DataFilterDestructor;
import com.ralnoro.analytics.mfg.warranty.core.queue.TaskFindPredecessorAnalysisIds;
import com.ralnoro.analytics.mfg.warranty.core.util.MiscUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.analysis.client.Analysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIAnalysis;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EIType;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class DeleteEIAnalysisCommand extends BaseCommand {

    private EIType _type;


    private EIAnalysis _eiWorkspaceItem;

    public DeleteEIAnalysisCommand(SessionInfo si, EIAnalysis eiWorkspaceItem, EIType type) {
        super(si);
        // Both the workspace item and its analysis id are required, because DeleteAnalysisTask
        // uses that id for the final parameter delete.
        if (eiWorkspaceItem == null || eiWorkspaceItem.getAnalysisId() == null) {
            throw new IllegalArgumentException("null analysis or ID: " + eiWorkspaceItem);
        }
        _eiWorkspaceItem = eiWorkspaceItem;
        _type = type;
    }


    @Override
    protected List preprocess() throws WarrantyException {
        ArrayList tasks = new ArrayList(3);
        try {

            if (!_type.equals(EIType.AUTOMATED)) {
                // The lookup is keyed by the current analysis table id, not the workspace analysis
                // id; automated analyses skip it, so no "analysisIdChain" list is expected for
                // them.
                ID predecessorLookupId = _eiWorkspaceItem.getCurrentAnalysisTableId(); //get the analysis id from the table
                tasks.add(new TaskFindPredecessorAnalysisIds(null, predecessorLookupId.toString(), _type.getMetadataName()));
            }
            tasks.add(new DeleteAnalysisTask(getSessionInfo(), _type));
            tasks.add( new DeleteAnalysisResultTask(getSessionInfo()) );
            // Only NEWMODEL also removes its model metadata, through the stored-process task with
            // the DELETE operation and the workspace analysis id.
            if(EIType.NEWMODEL.equals(_type)){
            	tasks.add(new NewModelMetadataStpTask(getSessionInfo(),_eiWorkspaceItem.getAnalysisId(),NewModelMetadataStpTaskOperation.DELETE));
            }
            return tasks;
        }
        catch (QueuingException e) {
            throw new WarrantyException(e);
        }
    }

    class DeleteAnalysisTask extends BaseSqlTask {

        private EIType _type;

        public DeleteAnalysisTask(SessionInfo si, EIType type) {
            super(si);
            _type = type;
        }

        public boolean assignInfoMapForSecurity() {
            return true;
        }

        @Override
        protected Object doExecute(Connection dbx) throws WarrantyException, QueuingException {

        	ID currentAnalysisKey = _eiWorkspaceItem.getCurrentAnalysisTableId();
            // Removes mid-tier "AnalyticRunJob" jobs for the current analysis table id before any
            // database rows are deleted.
            MiscUtil.deleteMidTierAnalysisJobGivenParameters(currentAnalysisKey, "AnalyticRunJob");
            //Now that we have created the predecessor list, it's time to
            //delete the analyses AND sets of data filters for predecessor ANALYSES ONLY. (unlink!)
            List ids = (List) getInterTaskResult("analysisIdChain");


			// A null or empty list, as for automated analyses, skips all filter cleanup and leaves
			// only the parameter delete below.
			if (ids != null && !ids.isEmpty()) {
                AnalysisReader analReader = new AnalysisReader(getSQLUtil(), dbx);
                DataFilterDestructor filterDestructor = new DataFilterDestructor(getSQLUtil(), dbx);
                // The same set is passed to every deleteDataFilterComponents call, so it
                // accumulates across the whole loop.
                HashSet deletedFilterSmartObjectInfo = new HashSet();
				HashSet idsOfDeletedNonAutomatedAnalyses = new HashSet(ids.size());

                String idStr;
                Iterator i = ids.iterator();
                while (i.hasNext()) {
                	idStr = (String) i.next();
                	ID analId = new ID(idStr);
                    Analysis anal = analReader.readAnalysis(analId);

                    // Analyses that are not found or have no data filter are skipped and not
                    // recorded, so they are absent from the set handed on.
                    if (anal != null && anal.getDataFilterId() != null) {   //Avoid potential NPE
                        filterDestructor.deleteDataFilterComponents(anal.getDataFilterId(), deletedFilterSmartObjectInfo);
                        //Save the ids for each deleted analysis
                        idsOfDeletedNonAutomatedAnalyses.add(analId);
                    }
                }

                // The result is inserted only when at least one analysis was recorded; otherwise
                // the key stays unset for DeleteAnalysisResultTask.
                if (!idsOfDeletedNonAutomatedAnalyses.isEmpty() ) {
                	insertInterTaskResult(DeleteAnalysisResultTask.class.getName(), idsOfDeletedNonAutomatedAnalyses);
                }
            }

            //remove the analysis parameters
            EIAnalysisDestructor eiAnalDestructor = new EIAnalysisDestructor(getSQLUtil(), dbx);
            // The parameters are deleted by workspace analysis id and type whether or not any
            // predecessors were found.
            ID eiWorkspaceKey = _eiWorkspaceItem.getAnalysisId();
            eiAnalDestructor.deleteAnalysis(eiWorkspaceKey, _type);

            return null;
        }

    }

}

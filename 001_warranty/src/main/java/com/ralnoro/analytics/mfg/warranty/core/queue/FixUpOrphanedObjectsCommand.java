/*
 * Turns a list of orphan groups into metadata tasks, in one of two modes chosen at construction.
 * With deletion on, each group flagged for OMR becomes one delete task carrying only the item key
 * IDs. Otherwise each group not flagged for OMR becomes one create task carrying key ID, name and
 * owner. Groups of the other kind are skipped, and a group with no items yields no task, so the
 * task list can be empty.
 */
package com.ralnoro.analytics.mfg.warranty.core.queue;

import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.SmartObjectInfo;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.TaskMetaCreateContentSmartObject;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.TaskMetaDeleteContentSmartObject;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.queue.client.OrphanedDataHeader;
import com.ralnoro.analytics.mfg.warranty.coreapi.queue.client.OrphanedDataItem;

import java.util.ArrayList;
import java.util.List;

public class FixUpOrphanedObjectsCommand extends BaseCommand {

    private static final String ITRNAME_FINALIZED_DIFF_LISTS = "itrName_FinalizedDiffLists";

    /**
     * Raw list of OrphanedDataHeader; each header's items are OrphanedDataItem.
     */
    private List _orphanGroupsToProcess;

    /**
     * Picks the mode for the whole command, so groups of both kinds are never handled in one run.
     */
    private boolean _deleteOrphanedMetadataObjects;

    protected FixUpOrphanedObjectsCommand(SessionInfo si, List orphanGroupsToProcess, boolean deleteOrphanedMetadataObjects) {
        // The diff-list key is passed only to the base constructor and is not read elsewhere in
        // this class.
        super(si, false, true, ITRNAME_FINALIZED_DIFF_LISTS);

        this._orphanGroupsToProcess = orphanGroupsToProcess;
        this._deleteOrphanedMetadataObjects = deleteOrphanedMetadataObjects;
    }

    @SuppressWarnings("unchecked")
	protected List preprocess() throws WarrantyException {
        List tasks = new ArrayList();

        // Example: headers A (OMR, 2 items), B (OMR, 0 items) and C (not OMR, 1 item). With
        // deletion on they give one delete task for A; with deletion off, one create task for C.
        if (_deleteOrphanedMetadataObjects) {
            createTasksForOMRObjectDeletion(tasks);
        }
        else { // We have a Warehouse Thing that needs OMR
            createTasksForDomainObjectOMRObjectCreation(tasks);
        }

        return tasks;
    }

    private void createTasksForOMRObjectDeletion(List tasks) {
        int cnt = _orphanGroupsToProcess.size();

        for (int groupIdx = 0; groupIdx < cnt; groupIdx++) {
            OrphanedDataHeader hdr = (OrphanedDataHeader) _orphanGroupsToProcess.get(groupIdx);

            // In this mode only groups flagged for OMR are deleted; the others are left alone.
            if (hdr.isForOMR()) {
                List objectsToDelete = hdr.getItems();
                String type = hdr.getType();

                List specsForDeletion = new ArrayList();

                for (int i = 0; i < objectsToDelete.size(); i++) {
                    OrphanedDataItem item = (OrphanedDataItem) objectsToDelete.get(i);

                    // for deletion, don't need the full up-charge of a "real" object. just the ID is all that is
                    // needed.
                    SmartObjectInfo deleteInfo = new SmartObjectInfo(item.getKeyId(), null);

                    specsForDeletion.add(deleteInfo);
                }
                // Skips empty groups, so no delete task is built with an empty spec list.
                if (specsForDeletion.size() > 0) {
                    TaskMetaDeleteContentSmartObject task = new TaskMetaDeleteContentSmartObject(null, type, null,
                            specsForDeletion);
                    tasks.add(task);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
	private void createTasksForDomainObjectOMRObjectCreation(List tasks) {
        int cnt = _orphanGroupsToProcess.size();

        for (int groupIdx = 0; groupIdx < cnt; groupIdx++) {
            OrphanedDataHeader hdr = (OrphanedDataHeader) _orphanGroupsToProcess.get(groupIdx);

            // Only groups not flagged for OMR get metadata created in this mode.
            if (hdr.isForOMR() == false) {
                List objectsNeedingMetadata = hdr.getItems();
                String type = hdr.getType();

                List specsForCreation = new ArrayList();

                for (int i = 0; i < objectsNeedingMetadata.size(); i++) {
                    OrphanedDataItem item = (OrphanedDataItem) objectsNeedingMetadata.get(i);

                    // Unlike deletion, creation passes the name and owner as well as the key ID.
                    SmartObjectInfo createInfo = new SmartObjectInfo(item.getKeyId(), item.getName(), item
                            .getOwner());

                    specsForCreation.add(createInfo);
                }

                // As with deletion, a group without items adds no task.
                if (specsForCreation.size() > 0) {
                    TaskMetaCreateContentSmartObject task = new TaskMetaCreateContentSmartObject(null, type, null,
                            specsForCreation);
                    tasks.add(task);
                }
            }
        }
    }
}

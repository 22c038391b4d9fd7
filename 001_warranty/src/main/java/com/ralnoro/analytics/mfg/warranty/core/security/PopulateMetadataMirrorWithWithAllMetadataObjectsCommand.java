/*
 * Loads every object of three content types into the metadata mirror, then gives each object's
 * author read, write and delete rights there. preprocess queues three
 * TaskPopulateMetadataMirrorByContentType tasks, followed by the inner SAS task
 * TaskDeriveAllOwnersAndDbKeyIds. The SAS code writes one "creator,id" user message per owned
 * record to the SAS log. handleResults parses those messages and updates the shared MetadataCache
 * singleton. Only IDs the cache reports as already in the mirror get ownership rights; the rest
 * are just counted.
 */
package com.ralnoro.analytics.mfg.warranty.core.security;

import com.ralnoro.analytics.mfg.queue.task.TaskInterface;
import com.ralnoro.analytics.mfg.queue.wsps.TaskWspsSas;
import com.ralnoro.analytics.mfg.queueapi.client.SASLogLineItem;
import com.ralnoro.analytics.mfg.queueapi.client.SASLogSummary;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.dview.MetadataCache;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.ArrayList;
import java.util.List;

public class PopulateMetadataMirrorWithWithAllMetadataObjectsCommand extends BaseCommand {

    /**
     * The result name given to BaseCommand. As its name says, no task is meant to publish a result
     * under it.
     */
    private static final String ITRNAME_NO_RESULTS_PRODUCED_HERE = "itrName_NoResultsIntended";

    public PopulateMetadataMirrorWithWithAllMetadataObjectsCommand(SessionInfo si) {
        super(si, false, true, ITRNAME_NO_RESULTS_PRODUCED_HERE);
    }

    @Override
    protected List<TaskInterface> preprocess() throws WarrantyException {
        ArrayList<TaskInterface> tasks = new ArrayList<TaskInterface>();
        tasks.add(new TaskPopulateMetadataMirrorByContentType("WarrantyDataSelectionDefinition"));
        tasks.add(new TaskPopulateMetadataMirrorByContentType("WarrantyProject"));
        tasks.add(new TaskPopulateMetadataMirrorByContentType("WarrantyAnalyticReportDefinition"));
        // Added after the population tasks. Its handler skips any ID not already present in the
        // mirror and counts it as not found.
        tasks.add(new TaskDeriveAllOwnersAndDbKeyIds());
        return tasks;
    }

    /**
     * Retrieve all authors and DB IDs from the following tables: ProjectWorkspace table, ReportWorkspace table,
     * USR_SFILTERS table, USR_CFILTERS table, USR_PSC table, USR_ESC table, USR_SUBSETTING. For each database ID
     * normalize authorship by setting each record to be readable, writable and deletable by the metadata user which is
     * the owner of the database ID. The results are returned using the application user message sas code,
     * SOLUTION_USER_MESSAGE. For each database ID, the metadata user id is returned by putting this logic in the sas
     * code associated with this task. 
     *
     */
    private class TaskDeriveAllOwnersAndDbKeyIds extends TaskWspsSas {

        TaskDeriveAllOwnersAndDbKeyIds() {
            super("DeriveOwnersAndDbKeyIds",null);
        }

        /**
         * Builds authorsanddbids from project_workspace and report_workspace. The macro then
         * appends the same join for five USR_ tables, reusing appendinfo as a scratch table that
         * each call overwrites. The join keeps only rows whose author matches a personomrname in
         * userattributes. The final data step prints each pair after the
         * SOLUTION_USER_MESSAGE(warrantyAnalysis): prefix as creator, comma, id.
         */
        public String[] getSasCode() {
            String[] sasCode = {
                "proc sql;",
                "  create table authorsanddbids as",
                "    select pw.id, ua.personomrname as creator",
                "      from userdl.project_workspace pw,",
                "      parmsl.userattributes ua",
                "      where pw.author = ua.personomrname;",
                "quit;",
                "",
                "proc sql;",
                "  create table appendinfo as",
                "    select pw.id, ua.personomrname as creator",
                "      from userdl.report_workspace pw,",
                "      parmsl.userattributes ua",
                "      where pw.author = ua.personomrname;",
                "quit;",
                "",
                "proc append",
                "  base=authorsanddbids",
                "  data=appendinfo;",
                "quit;",
                "",
                "%macro appendKeyAuthorTable(intable);",
                "  proc sql;",
                "    create table appendinfo as",
                "      select pw.id, ua.personomrname as creator",
                "        from userdl.&intable. pw,",
                "        parmsl.userattributes ua",
                "        where pw.author = ua.personomrname;",
                "  quit;",
                "  proc append",
                "    base=authorsanddbids",
                "    data=appendinfo;",
                "  quit;",
                "%mend;",
                "",
                "%appendKeyAuthorTable(USR_SFILTERS);",
                "%appendKeyAuthorTable(USR_CFILTERS);",
                "%appendKeyAuthorTable(USR_PSC);",
                "%appendKeyAuthorTable(USR_ESC);",
                "%appendKeyAuthorTable(USR_SUBSETTING);",
                "",
                "data _null_;",
                "  set authorsanddbids;",
                "  put 'SOLUTION_USER_MESSAGE(warrantyAnalysis):'creator','id;",
                "run;"
            };
            return sasCode;
        }

        @Override
        public void handleResults(SASLogSummary logSummary) {
            // Base handling of the log summary runs first, before the application user messages
            // are parsed.
            super.handleResults(logSummary);
            try {
                int dbKeyIdsReadCount = 0;
                int dbKeyIdsNotFoundCount = 0;
                List<SASLogLineItem> messages = logSummary.getApplicationUserMessages();
                // Every message adds to the read count, whether or not its ID is found in the
                // mirror.
                for (int i = 0, cnt = messages.size(); i < cnt; i++) {
                    dbKeyIdsReadCount++;
                    SASLogLineItem item = messages.get(i);
                    String message = item.getMessage();
                    // Splits at the first comma, so ids may contain commas but creator names may
                    // not. For example, "u1 , key7" gives userId "u1" and dbKeyId "key7". A
                    // message with no comma makes substring throw, which ends the loop through the
                    // catch below.
                    int delimIdx = message.indexOf(',');
                    String userId = message.substring(0, delimIdx).trim();
                    String dbKeyId = message.substring(delimIdx + 1).trim();
                    // An owner found in the mirror gets Read, Write and Delete set to true for
                    // that object.
                    if (MetadataCache.instance().isObjectInMirror(dbKeyId)) {
                        MetadataCache.instance().setIsAuthorized(dbKeyId, userId, "Read", true);
                        MetadataCache.instance().setIsAuthorized(dbKeyId, userId, "Write", true);
                        MetadataCache.instance().setIsAuthorized(dbKeyId, userId, "Delete", true);
                    } else {
                        dbKeyIdsNotFoundCount++;
                    }
                }
                // For example, 10 messages with 2 IDs absent from the mirror prints "Database keys
                // read=10, Not found=2".
                System.out.println("Database keys read="+dbKeyIdsReadCount+", Not found="+dbKeyIdsNotFoundCount);
            } catch (Exception e) {
                // Errors are recorded on the task rather than thrown. Cache updates made before
                // the failing message stay in place.
                setExecutionError(e);
            }
         }

    }

}

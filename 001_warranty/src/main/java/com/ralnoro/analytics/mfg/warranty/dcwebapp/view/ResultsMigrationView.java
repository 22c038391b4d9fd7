/*
 * Builds the page for re-executing migrated analysis definitions from a list of
 * MigratedAnalysisInfo and an in-progress flag in the model. getPageContent unpacks both.
 * getAnalysisResultsMigrationScreen counts unprocessed and failed entries in one pass, then writes
 * exactly one of four outcomes: all processed, migration running, nothing to migrate, or work
 * pending with a start link. The first two outcomes also list failed entries through
 * writeMigrationErrors. Only the all-processed outcome with at least one failure offers a reset
 * link. Rendering errors are rethrown as WarrantyException.
 */
package com.ralnoro.analytics.mfg.warranty.dcwebapp.view;

import com.ralnoro.analytics.mfg.queue.dcwebapp.DCConst;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.MigratedAnalysisInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

public class ResultsMigrationView extends BaseWarrantyView {
    public static final String MODELATTR_MIGRATION_SPECS       = "modattrMigrationSpecs";          /* List of MigratedAnalysisInfo objects */
    public static final String MODELATTR_MIGRATION_IN_PROGRESS = "modattrMigrationInProgress";     /* Boolean */
    private static final String[] REQUIRED_MODEL_ATTRIBUTE_NAMES = {
        MODELATTR_MIGRATION_SPECS,
        MODELATTR_MIGRATION_IN_PROGRESS
        };

    @Override
    protected void registerRequiredModelAttributeNames(List<String> requiredNames) {
        for (int i = 0; i < REQUIRED_MODEL_ATTRIBUTE_NAMES.length; i++) {
            requiredNames.add(REQUIRED_MODEL_ATTRIBUTE_NAMES[i]);
            }
        }

    protected void getPageContent(StringBuffer sb, Map<String,Object> model) throws Exception {
        List migrationSpecs = (List)model.get(MODELATTR_MIGRATION_SPECS);
        // A missing flag makes this unboxing throw a NullPointerException here, outside the try in
        // the screen method, so it is not wrapped in a WarrantyException.
        boolean isMigrationInProgress = ((Boolean)model.get(MODELATTR_MIGRATION_IN_PROGRESS)).booleanValue();

        getAnalysisResultsMigrationScreen(sb, model, migrationSpecs, isMigrationInProgress);
        }

    private void getAnalysisResultsMigrationScreen(StringBuffer sb, Map<String,Object> model, List migrationSpecs, boolean isMigrationInProgress) throws WarrantyException {
        try {
            int nonProcessedCount = 0;
            int migrationObjectCount = migrationSpecs.size();
            boolean isError = false;
            // An empty list starts false, so it never counts as completed. For 3 entries with one
            // unprocessed, the loop clears the flag and leaves nonProcessedCount at 1.
            boolean isAllCompleted = (migrationObjectCount != 0);                                       /* default value, cleared below by any non-processed object */
            for (int i = 0, cnt = migrationObjectCount; i < cnt; i++) {
                MigratedAnalysisInfo ai = (MigratedAnalysisInfo)migrationSpecs.get(i);
                if (ai.isError()) {
                    isError = true;
                    }
                if (!ai.isProcessed()) {
                    isAllCompleted = false;
                    nonProcessedCount++;
                    }
                }                
    
            // The order of the checks matters. A fully processed list reports completion even
            // while the in-progress flag is still true. An empty list with the flag true shows the
            // in-progress text, not the nothing-to-migrate text.
            if (isAllCompleted) {
                writePara(sb, "jobStat.reExecuteMigratedAnalysisDefinitions.itAlreadyHappened.txt");    
                writeLink(sb, model, "jobStat.menuScreen.jobStatusBatchLabel.txt", "batchJobStatus.dc");
                writeMigrationErrors(sb, model, migrationSpecs);
                if (isError) {
                    // The reset link sends Reset=Y and appears only when every entry is processed
                    // and at least one failed.
                    writeLink(sb, model,  RB.getStringResource("jobStat.reExecuteMigratedAnalysisDefinitions.resetOperation.txt"),
                              "reExecuteMigratedAnalyses.dc", "Reset", "Y");
                    }
                }
            else if (isMigrationInProgress) {
                writePara(sb, "jobStat.reExecuteMigratedAnalysisDefinitions.itsInProgress.txt");  
                writeLink(sb, model, "jobStat.menuScreen.jobStatusBatchLabel.txt", "batchJobStatus.dc");
                writeMigrationErrors(sb, model, migrationSpecs);
                }
            else if (migrationObjectCount == 0) {
                // The only placeholder filled here is the configured system version number.
                String message = MessageFormat.format(RB.getStringResource("jobStat.reExecuteMigratedAnalysisDefinitions.noMigrationObjectsToProcess.fmt.txt"),  Configuration.WARRANTY_SYSTEM_VERSION_NUMBER_ONLY.getValue());
                writePara(sb, message);
                }
            else {
                // For example, 5 entries with 2 unprocessed and no run in progress fill the
                // pattern with 2 and the version number. The start link that follows sends
                // FixUp=Y.
                String message = MessageFormat.format(RB.getStringResource("jobStat.reExecuteMigratedAnalysisDefinitions.whatsGoingToHappen.fmt.txt"),   nonProcessedCount, Configuration.WARRANTY_SYSTEM_VERSION_NUMBER_ONLY.getValue());
                writePara(sb, message);
                writeLink(sb, model, RB.getStringResource("jobStat.reExecuteMigratedAnalysisDefinitions.kickOffOperation.txt"),
                          "reExecuteMigratedAnalyses.dc", "FixUp", "Y");
                }
    
            sb.append("</p>");
            } catch (Exception e) {
                throw new WarrantyException("Failed to generate analysis re-execution content", e);
            }
        }

    protected void writeMigrationErrors(StringBuffer sb, Map<String,Object> model, List migrationObjects) {
        writeHeading(sb, model, 4, 
                     // Table name
                     "jobStat.reExecuteMigratedAnalysisDefinitions.failedMigrations.txt"
                    );
        writeStartTable(sb);
        sb.append("<tr><th>"); sb.append(RB.getStringResource( "jobStat.reExecuteMigratedAnalysisDefinitions.counter.txt" ));
        sb.append("</th><th>"); sb.append(RB.getStringResource( "jobStat.reExecuteMigratedAnalysisDefinitions.colOwnerName.txt" ));
        sb.append("</th><th>"); sb.append(RB.getStringResource( "jobStat.reExecuteMigratedAnalysisDefinitions.colAnalysisId.txt" ));
        sb.append("</th><th>"); sb.append(RB.getStringResource( "jobStat.reExecuteMigratedAnalysisDefinitions.colAnalysisType.txt" )); sb.append("</th></tr>").append(DCConst.EL);

        // Counts failures only. It numbers the rows from 1 among failed entries, so errors at list
        // indexes 0 and 3 show as rows 1 and 2, and it decides whether the placeholder row is
        // needed.
        int failedCount = 0;        
        for (int i = 0, cnt = migrationObjects.size(); i < cnt; i++) {
            MigratedAnalysisInfo ai = (MigratedAnalysisInfo)migrationObjects.get(i);
            if (ai.isError()) {
                failedCount++;
                sb.append("<tr>");
                sb.append("<td>"); sb.append(failedCount);
                sb.append("</td><td>"); sb.append(escapeHtml(ai.getOwningUserUniqueName()));
                // The analysis id is read from the "s_reportid" column value and escaped like the
                // other text cells.
                sb.append("</td><td>"); sb.append(escapeHtml(ai.getColumnValue("s_reportid")));
                sb.append("</td><td>"); sb.append(escapeHtml(ai.getAnalysisType()));
                sb.append("</td></tr>").append(DCConst.EL);
                }
            }

        if (failedCount == 0) {
            // Four columns, matching the header written above.
            writeEmptyTableRow(sb, 4);
            }

        writeEndTable(sb);
        }

    /**
     * Replaces &, <, >, double quote and apostrophe with entities so owner names, ids and types
     * render as text; null prints as "null".
     */
    private static String escapeHtml(Object value) {
        String s = String.valueOf(value);
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&':  out.append("&amp;");  break;
                case '<':  out.append("&lt;");   break;
                case '>':  out.append("&gt;");   break;
                case '"':  out.append("&quot;"); break;
                case '\'': out.append("&#39;");  break;
                default:   out.append(c);
                }
            }
        return out.toString();
        }
    }

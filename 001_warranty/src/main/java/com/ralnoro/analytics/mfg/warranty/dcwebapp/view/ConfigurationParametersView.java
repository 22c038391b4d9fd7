/*
 * Builds the HTML body of a page that lists configuration settings, appending all markup to one
 * StringBuffer. getPageContent takes a list of execution queue entries from the model and passes
 * it to writeConfigurationParametersView. That method lays out a top row of three side-by-side
 * cells: navigation links, runtime toggle links, and metadata server connection values. Below the
 * row it writes a table of queue entries, then a grid of static settings read from Configuration
 * and AppCon.getQueueConfig(). Any exception during rendering is rethrown as a QueuingException,
 * and the buffer may already hold partial markup by then.
 */
package com.ralnoro.analytics.mfg.warranty.dcwebapp.view;

import com.ralnoro.analytics.mfg.queue.dcwebapp.command.util.LogCaptureUtil;
import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queueapi.client.ExecutionQueueInfo;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;

import java.util.List;
import java.util.Map;

/**
 * <p>
 * Responsible for providing the content for the configuration parameters view page.
 */
public class ConfigurationParametersView extends BaseWarrantyView {
    /**
     * Model key under which the controller must place a List of ExecutionQueueInfo. Nothing here
     * checks it for null, and the queue table calls size() on it, so a missing entry fails the
     * whole page.
     */
    public static final String MODELATTR_EXEC_QUEUE_ITEMS = "modattrExecQueueItems";

    /**
     * Only unpacks the model and delegates, so all error wrapping happens in
     * writeConfigurationParametersView rather than here.
     */
    protected void getPageContent(StringBuffer sb, Map<String,Object> model) throws Exception {

        // Unchecked cast of the whole list. Each element is cast to ExecutionQueueInfo only when
        // its row is drawn, so a list of the wrong element type fails partway through rendering.
        List executionQueueItems = (List) model.get(MODELATTR_EXEC_QUEUE_ITEMS);
        this.writeConfigurationParametersView(sb, model, executionQueueItems);
    }


    /**
     * <p>
     * Core method to write configuration parameters table
     *
     * @param sb StringBuffer
     * @param model Map<String,Object>
     * @param executionQueueItems List
     * @throws QueuingException
     */
    private void writeConfigurationParametersView(StringBuffer sb, Map<String,Object> model, List executionQueueItems) throws QueuingException {


        // The outer layout table opened below spans only the top row of three cells. New top-row
        // sections must go between the existing cell separators before that table is closed.
        try {

            // Write out the groups side by side
            sb.append("<table><tr><td valign=\"top\">");
            
            // ======================================
            // Page Navigation
            // ======================================
            
            writeBoldLine(sb, "jobStat.configListing.navigationLinksTitle.txt");
            
            // The navigation list sits in a one-cell table. Each anchor name written here is the
            // same string passed as the last argument to writeBreakLine for the matching section
            // further down, so rename both together.
            writeStartTable(sb);
            sb.append("<tr><td>");
            sb.append("<font size=3><ul>");
            sb.append("<li>");
            writeAnchor(sb, model, "logicalServerConfigInfo", RB.getStringResource("jobStat.configListing.logicalServerConfigInfo.txt"));
            sb.append("</li>");
            sb.append("<li>");
            writeAnchor(sb, model, "miscProperties", RB.getStringResource("jobStat.configListing.miscProperties.txt"));
            sb.append("</li>");
            sb.append("<li>");
            writeAnchor(sb, model, "housekeepingProperties", RB.getStringResource("jobStat.configListing.housekeepingProperties.txt"));
            sb.append("</li>");
            sb.append("<li>");
            writeAnchor(sb, model, "systemLocationProperties", RB.getStringResource("jobStat.configListing.systemLocationProperties.txt"));
            sb.append("</li>");
            sb.append("<li>");
            writeAnchor(sb, model, "pdfGenerationProperties", RB.getStringResource("jobStat.configListing.pdfGenerationProperties.txt"));
            sb.append("</li>");
            sb.append("<li>");
            writeAnchor(sb, model, "warrantyRoleNameProperties", RB.getStringResource("jobStat.configListing.warrantyRoleNameProperties.txt"));
            sb.append("</li>");
            sb.append("<li>");
            writeAnchor(sb, model, "warrantyGroupNameProperties", RB.getStringResource("jobStat.configListing.warrantyGroupNameProperties.txt"));
            sb.append("</li>");
            sb.append("</ul></font>");
            sb.append("</td></tr>");
            writeEndTable(sb);

          
            // Closes the navigation cell and opens the second cell of the top row, which holds the
            // runtime toggles.
            sb.append("</td><td valign=\"top\">");

            // Runtime options table
            writeDynamicConfigurationOptionsTable(sb, model);

            // Metadata server connection options
            //
            sb.append("</td><td valign=\"top\">");
            
            // Third cell of the top row. This section has no entry in the navigation list above.
            writeBreakLine(sb, model, "jobStat.configListing.metadataServerConfigInfo.txt", "metadataServerConfigInfo");
            writeStartTable(sb);
            // Values are read from the queue configuration each time the page is built, so they
            // show whatever is current at render time.
            writeLabelCauseRow(sb, "jobStat.configListing.metadataServerHost.txt", AppCon.getQueueConfig().getMetadataHost());    
            // The port is concatenated with an empty string to produce the text shown in the row.
            writeLabelCauseRow(sb, "jobStat.configListing.metadataServerPort.txt", "" + AppCon.getQueueConfig().getMetadataPort());    
            writeLabelCauseRow(sb, "jobStat.configListing.systemUser.txt", AppCon.getQueueConfig().getSystemUserLoginId());    

            writeEndTable(sb);

            // Closes the three-cell top row so the sections that follow run full width beneath it.
            sb.append("</td></tr></table>");

            sb.append("<br>");
            
            // Logical server configuration
            
            this.writeApplicationServerConfigurationOptionsTable(sb, model, executionQueueItems);

            // All other config options table
            this.writeStaticConfigurationOptionsTable(sb, model);
            
        }
        catch(Exception e) {
            // Wraps every failure from the rendering steps, checked or not, including a null queue
            // list. Callers see only a QueuingException with the cause attached.
            throw new QueuingException("Failed to generate configuration parameters view",e);
        }
    }

   
    /**
     * <p>
     * Writes the dynamic (active) table (ones where you have links to toggle state)
     *
     * @param sb
     * @param model
     */
    private void writeDynamicConfigurationOptionsTable(StringBuffer sb, Map<String, Object> model) {

        //
        //  Dynamic configuration items
        //
        writeBoldLine(sb, "jobStat.configListing.runtimeProperties.txt");
        // Each toggle row offers the action opposite to the current state. An enabled feature gets
        // the Disable label and the parameter value off; a disabled one gets Enable and on. All
        // four rows link to configParams.dc and differ only in the parameter name.
        writeStartTable(sb);

        // The state is read from LogCaptureUtil at render time. For example, if job timings are
        // enabled, the row links with JobStreamTimings=off; if they are disabled, with
        // JobStreamTimings=on.
        if (LogCaptureUtil.isJobTimingsEnabled()) {
            this.writeLabelLinkRowWithParam(sb, model, "jobStat.menuScreen.jobStreamTimingsToggleDesc.txt", 
                                                       RB.getStringResource("jobStat.menuScreen.disableLabel.txt"),
                                                       "configParams.dc",
                                                       "JobStreamTimings",
                                                       "off");
        }
        else {
            this.writeLabelLinkRowWithParam(sb, model, "jobStat.menuScreen.jobStreamTimingsToggleDesc.txt", 
                                                       RB.getStringResource("jobStat.menuScreen.enableLabel.txt"),
                                                       "configParams.dc",
                                                       "JobStreamTimings",
                                                       "on");

        }

        // Same pattern as the timings row, using the parameter name AOXMLCapture.
        if (LogCaptureUtil.isCaptureXMLEnabled()) {
            this.writeLabelLinkRowWithParam(sb, model, "jobStat.menuScreen.captureAOXMLToggleDesc.txt", 
                                                       RB.getStringResource("jobStat.menuScreen.disableLabel.txt"),
                                                       "configParams.dc",
                                                       "AOXMLCapture",
                                                       "off");
        }
        else {
            this.writeLabelLinkRowWithParam(sb, model, "jobStat.menuScreen.captureAOXMLToggleDesc.txt", 
                                                       RB.getStringResource("jobStat.menuScreen.enableLabel.txt"),
                                                       "configParams.dc",
                                                       "AOXMLCapture",
                                                       "on");
        }
        // Same pattern, using the parameter name SQLCapture.
        if (LogCaptureUtil.isCaptureSQLQueriesEnabled()) {
            this.writeLabelLinkRowWithParam(sb, model, "jobStat.menuScreen.captureSQLQueriesToggleDesc.txt", 
                                                       RB.getStringResource("jobStat.menuScreen.disableLabel.txt"),
                                                       "configParams.dc",
                                                       "SQLCapture",
                                                       "off");
        }
        else {
            this.writeLabelLinkRowWithParam(sb, model, "jobStat.menuScreen.captureSQLQueriesToggleDesc.txt", 
                                                       RB.getStringResource("jobStat.menuScreen.enableLabel.txt"),
                                                       "configParams.dc",
                                                       "SQLCapture",
                                                       "on");
        }
        // Same pattern, using the parameter name PDFGENCapture.
        if (LogCaptureUtil.isPDFGenerationCaptureEnabled()) {
            this.writeLabelLinkRowWithParam(sb, model, "jobStat.menuScreen.capturePDFGenerationToggleDesc.txt", 
                                                       RB.getStringResource("jobStat.menuScreen.disableLabel.txt"),
                                                       "configParams.dc",
                                                       "PDFGENCapture",
                                                       "off");
        }
        else {
            this.writeLabelLinkRowWithParam(sb, model, "jobStat.menuScreen.capturePDFGenerationToggleDesc.txt", 
                                                       RB.getStringResource("jobStat.menuScreen.enableLabel.txt"),
                                                       "configParams.dc",
                                                       "PDFGENCapture",
                                                       "on");
        }
        
        // Closes only the runtime table. The caller writes the cell separator that follows it.
        writeEndTable(sb);
    }
    
    /**
     * <p>
     * Writes the static configuration elements
     *
     * @param sb
     * @param model
     */
    private void writeStaticConfigurationOptionsTable(StringBuffer sb, Map<String, Object> model) {
        
        // ======================================
        // Configuration Items
        // ======================================
        sb.append("<table><tr><td valign=\"top\">");

        // ----------------- First table -------------------
        //

        writeBreakLine(sb, model, "jobStat.configListing.miscProperties.txt", "miscProperties");
        
        // The static settings form a two-column grid in which each cell holds one labelled table.
        // Grid rows are separated by a 10px spacer row spanning both columns.
        writeStartTable(sb);
        writeLabelCauseRow(sb, "jobStat.configListing.defaultAutoUpdateCounter.txt", Configuration.AUTO_UPDATE_COUNTER.getValue());    
        writeLabelCauseRow(sb, "jobStat.configListing.lookupPageTableSize.txt", Configuration.LOOKUP_TABLE_PAGE_SIZE.getValue());    
        writeLabelCauseRow(sb, "jobStat.configListing.minutesWaitToRescueJob.txt", Configuration.JOB_CONTROL_SYNCH_ANALYSIS_RESCUE_AFTER_MINUTES.getValue());
        writeLabelCauseRow(sb, "jobStat.configListing.systemLocale.txt", AppCon.getQueueConfig().getQueueDefaultLocale());

        writeEndTable(sb);

        
        sb.append("</td><td valign=\"top\">");
        
        writeBreakLine(sb, model, "jobStat.configListing.systemLocationProperties.txt", "systemLocationProperties");
        writeStartTable(sb);
        // The job log location comes from the queue configuration, not from the Configuration
        // constants used by the rows around it.
        String currentJobLogLocation = AppCon.getQueueConfig().getQueueLogLocation();
        writeLabelCauseRow(sb, "jobStat.configListing.midTierJobLogLocation.txt", currentJobLogLocation);

        // A null cache location is shown as the Disabled label rather than being passed through as
        // an empty value.
        String metadataCacheLocation = Configuration.MID_TIER_DATA_CACHE_LOCATION.getValue();
        if (metadataCacheLocation == null) {
            metadataCacheLocation = RB.getStringResource("jobStat.menuScreen.disabledLabel.txt");
        }        
        
        writeLabelCauseRow(sb, "jobStat.configListing.midTierCacheLocation.txt", metadataCacheLocation);    
        writeLabelCauseRow(sb, "jobStat.configListing.initialLogSQLFlag.txt", Configuration.LOG_SQL.getValue());
        writeEndTable(sb);
        
        // Ends the first grid row, inserts the spacer row, and opens the left cell of the second
        // row.
        sb.append("</td></tr>");
        sb.append("<tr><td colspan=\"2\" height=\"10px\"></td></tr>");
        sb.append("<tr><td valign=\"top\">");

        
        // ----------------- 3rd Table -------------------
        //
        writeBreakLine(sb, model, "jobStat.configListing.housekeepingProperties.txt", "housekeepingProperties");
        writeStartTable(sb);

        // The synch interval needs its own text because values of zero or less mean the synch is
        // off.
        String jobSynchValueStr = null;
        int jobSynchValue = AppCon.getQueueConfig().getQueueJobControlTableSynchIntervalMinutes();

        // Worked cases: an interval of 0 or -1 displays the Disabled label, while an interval of
        // 15 displays "15".
        if (jobSynchValue <= 0) {
            jobSynchValueStr = RB.getStringResource("jobStat.menuScreen.disabledLabel.txt");
        }
        else {
            jobSynchValueStr = "" + jobSynchValue;
        }
        writeLabelCauseRow(sb, "jobStat.configListing.jobSynchMinutes.txt", jobSynchValueStr);    
        
        // The purge interval and the expiration rows pass the configuration values straight to
        // writeLabelCauseRow. The statistics row below instead concatenates its value to a string.
        writeLabelCauseRow(sb, "jobStat.configListing.intervalBetweenOldJobLogDeletions.txt", AppCon.getQueueConfig().getQueueLogFilePurgeRunIntervalMinutes());
        writeLabelCauseRow(sb, "jobStat.configListing.intervalBetweenOldCacheItemDeletions.txt", Configuration.QUEUING_SERVICE_DELETE_OLD_CACHE_ITEMS_RUN_INTERVAL_MINUTES.getValue());    
        writeLabelCauseRow(sb, "jobStat.configListing.intervalBetweenOldFilterSubsetDeletions.txt", Configuration.QUEUING_SERVICE_DELETE_OLD_FILTER_SUBSETS_RUN_INTERVAL_MINUTES.getValue());    
        writeLabelCauseRow(sb, "jobStat.configListing.intervalBetweenStatisticsSnapshots.txt", "" + AppCon.getQueueConfig().getQueueStatisticsSnapshotIntervalMinutes());

        writeLabelCauseRow(sb, "jobStat.configListing.normalJobLogExpirationDays.txt", AppCon.getQueueConfig().getQueueDaysOldBeforeNormalJobLogExpires());
        writeLabelCauseRow(sb, "jobStat.configListing.systemJobLogExpirationDays.txt", AppCon.getQueueConfig().getQueueHoursOldBeforeSystemJobLogExpires());
        writeLabelCauseRow(sb, "jobStat.configListing.cacheFileExpirationDays.txt", Configuration.MID_TIER_DATA_CACHE_DELETE_AFTER_DAYS.getValue());    

        writeEndTable(sb);

        // Closes the housekeeping cell and opens the right-hand cell for the PDF settings.
        sb.append("</td><td valign=\"top\">");

        writeBreakLine(sb, model, "jobStat.configListing.pdfGenerationProperties.txt", "pdfGenerationProperties");
        writeStartTable(sb);

        // The PDF rows pass Configuration values as they are, with no substitution for null
        // values.
        writeLabelCauseRow(sb, "jobStat.configListing.pdfPageSizeCode.txt", Configuration.PDFGEN_PAGE_SIZE_CODE.getValue());    
        writeLabelCauseRow(sb, "jobStat.configListing.pdfDefaultFontName.txt", Configuration.PDFGEN_DEFAULT_FONTNAME.getValue());    
        writeLabelCauseRow(sb, "jobStat.configListing.pdfDefaultFontSize.txt", Configuration.PDFGEN_DEFAULT_FONTSIZE.getValue());    
        writeLabelCauseRow(sb, "jobStat.configListing.maxTableRowCount.txt", Configuration.MAX_ROWS_FOR_PDF_EXPORT.getValue());    

        writeEndTable(sb);
        
      
        // Ends the second grid row, inserts the spacer row, and opens the left cell of the third
        // row.
        sb.append("</td></tr>");
        sb.append("<tr><td colspan=\"2\" height=\"10px\"></td></tr>");
        sb.append("<tr><td valign=\"top\">");
        
        
      // ----------------- 5th Table -------------------
        //
        writeBreakLine(sb, model, "jobStat.configListing.warrantyRoleNameProperties.txt", "warrantyRoleNameProperties");
        // Role name section. Values are shown as configured, with no Disabled substitution as is
        // done for the cache location.
        writeStartTable(sb);

        writeLabelCauseRow(sb, "jobStat.configListing.infoConsumerRoleName.txt", Configuration.SYSTEM_INFORMATION_CONSUMER_ROLE_NAME.getValue());    
        writeLabelCauseRow(sb, "jobStat.configListing.dataAnalystRoleName.txt", Configuration.SYSTEM_DATA_ANALYST_ROLE_NAME.getValue());    
        writeLabelCauseRow(sb, "jobStat.configListing.dataAdministratorsRoleName.txt", Configuration.SYSTEM_DATA_ADMINISTRATORS_ROLE_NAME.getValue());    
        writeLabelCauseRow(sb, "jobStat.configListing.batchAdministratorsRoleName.txt", Configuration.SYSTEM_BATCH_ADMINISTRATOR_ROLE_NAME.getValue());    
        writeLabelCauseRow(sb, "jobStat.configListing.systemAdministratorsRoleName.txt", Configuration.SYSTEM_SYSTEM_ADMINISTRATOR_ROLE_NAME.getValue());    
        writeLabelCauseRow(sb, "jobStat.configListing.denyEmergingIssuesAccessRoleName.txt", Configuration.SYSTEM_DENY_EI_ACCESS_ROLE_NAME.getValue());    

        writeEndTable(sb);

        
        // Right-hand cell of the third row, holding the group names that match the last navigation
        // link.
        sb.append("</td><td valign=\"top\">");
        
        writeBreakLine(sb, model, "jobStat.configListing.warrantyGroupNameProperties.txt", "warrantyGroupNameProperties");
        writeStartTable(sb);

        // Group name rows follow the same label and value form as the role rows, reading each
        // value from its Configuration constant.
        writeLabelCauseRow(sb, "jobStat.configListing.viewUsersGroupName.txt", Configuration.VIEW_USERS_GROUP_NAME.getValue());
        writeLabelCauseRow(sb, "jobStat.configListing.restrictedUsersGroupName.txt", Configuration.RESTRICTED_USERS_GROUP_NAME.getValue());
        writeLabelCauseRow(sb, "jobStat.configListing.normalUsersGroupName.txt", Configuration.NORMAL_USERS_GROUP_NAME.getValue());
        writeLabelCauseRow(sb, "jobStat.configListing.emergingIssuesAdministratorGroupName.txt", Configuration.EI_ADMIN_GROUP_NAME.getValue());    
        writeLabelCauseRow(sb, "jobStat.configListing.fullAdministratorGroupName.txt", Configuration.SYSTEM_ADMIN_GROUP_NAME.getValue());    
        writeLabelCauseRow(sb, "jobStat.configListing.denyEmergingIssuesAccessGroupName.txt", Configuration.DENY_EI_ACCESS_GROUP_NAME.getValue());

        writeEndTable(sb);

        
        // Closes the grid's last row and the grid table. Nothing else is written by this method.
        sb.append("</td></tr></table>");
        
    }
    
    /**
     * <p>
     * Writes out the configuration options of the logical servers (execution queues).
     *
     * @param sb
     * @param model
     * @param executionQueueItems
     * @throws Exception
     */
    private void writeApplicationServerConfigurationOptionsTable(StringBuffer sb, Map<String, Object> model, List executionQueueItems ) throws Exception {
        
        // Logical server section, written full width below the top row. Its anchor name matches
        // the first navigation link.
        writeBreakLine(sb, model, "jobStat.configListing.logicalServerConfigInfo.txt", "logicalServerConfigInfo");
        writeStartTable(sb);
  
        // Holds the current row's entry and is reused on each pass of the loop.
        ExecutionQueueInfo eqi = null;
        
        // List server info
        writeExecutionQueueInfoHeader(sb, false);
        
        // An empty list produces a table with only the header row. A null list throws here and
        // aborts the rest of the page, including the static settings that follow.
        for (int configIdx = 0; configIdx < executionQueueItems.size(); configIdx++) {
            eqi = (ExecutionQueueInfo) executionQueueItems.get(configIdx);
           
            // Passes the zero-based list index and the same false flag given to the header call,
            // so both calls use the same flag value.
            writeExecutionQueueInfo(sb, eqi, configIdx, false);
    
        }      
        
        // The table is closed before the explanation notes, so the notes appear as a separate
        // bulleted list beneath it.
        writeEndTable(sb);
        sb.append("<font size=2><ul>");
        // Each note is looked up by resource key and written as a list item inside the small-font
        // list.
        writeListItem(sb, "jobStat.configListing.explainJobType.txt");
        writeListItem(sb, "jobStat.configListing.explainJobType2.txt");
        sb.append("</ul></font>");
    }
}

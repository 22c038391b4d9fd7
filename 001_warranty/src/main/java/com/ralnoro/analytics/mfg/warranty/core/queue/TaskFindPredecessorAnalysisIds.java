/*
 * Generates SAS code that walks back through an analysis's chain of earlier instances, then turns
 * the IDs printed by the SAS step into a list. getSasCode sets macro variables to the analysis ID
 * and type, selects all analyses of that type newest first, and follows previousinstanceid links.
 * handleResults then reads the application messages from the SAS log and keeps the IDs in log
 * order. It stores the list as the ANALYSIS_ID_CHAIN inter-task result for later tasks.
 */
package com.ralnoro.analytics.mfg.warranty.core.queue;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.misc.SASLogRetriever;
import com.ralnoro.analytics.mfg.queue.wsps.TaskWspsSas;
import com.ralnoro.analytics.mfg.queueapi.client.SASLogLineItem;
import com.ralnoro.analytics.mfg.queueapi.client.SASLogSummary;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class TaskFindPredecessorAnalysisIds extends TaskWspsSas {
  /**
   * Key under which the chain is published; the successor task also publishes under this same key.
   */
  public static final String ANALYSIS_ID_CHAIN = "analysisIdChain";

  private String _analysisId;
  private String _analysisType;
  
  private static final String ANALSISID_KEYWORD = "AnalysisId";

  public TaskFindPredecessorAnalysisIds(JobInterface owningJob, String analysisId, String analysisType) {
    super("WarrantyAnalysisLicenseCheck", owningJob);
    _analysisId = analysisId;
    _analysisType = analysisType;
  }

  public String[] getSasCode() {
    // Trace with root 5 and rows id 5 prev 3, id 4 prev 2, id 3 prev 1, and id 1 with no prev. The
    // descending scan matches 5, then 3, then 1, printing the chain 5, 3, 1 with the root first.
    String[] sasCode = new String[] {
      "%let analId=" + _analysisId + ";",
      "%let analType=" + _analysisType + ";",
      "",
      "/* Extract analysis records of the proper analysis type, in order of creation. Note",
      "   that id suffices as a creation timestamp, whereas as crt_date and mod_date do not,",
      "   uniquely, since they are propogated from the originating analysis when copied. */",
      "proc sql;",
      "    create table work.analysischainstart as",
      "    select id, previousinstanceid as previd",
      "    from " + Configuration.USERDL_SCHEMA.getValue() + ".analysis",
      "    where atype eq \"&analType.\"",
      "    order by id desc;",
      "quit;",
      "",
      "/* Scan in order and output each ID in the chain. */",
      "data _null_;",
      "    retain AnalysisId;",
      "    set work.analysischainstart end=done;",
      "", 
      "    /* Initialize search target to root analysis ID */",
      "    if _n_ eq 1 then AnalysisId = \"&analId.\";",
      "",
      "    /* Output ID every time search target matched */",
      "    if id eq AnalysisId then do;",
      "        put \"" + SASLogRetriever.formatSolutionMessage("warrantyAnalysis", "AnalysisId=\" AnalysisId;"),
      "        AnalysisId = previd;",
      "    end;",
      "run;"
      };
    
    return sasCode;
  }

  public void handleResults(SASLogSummary logSummary) {
    super.handleResults(logSummary);

    try {
      List analysisIdChain = new ArrayList();
      
      List messages = logSummary.getApplicationUserMessages();
      for (int i = 0; messages != null && i < messages.size(); i++) {
        SASLogLineItem item = (SASLogLineItem)messages.get(i);
        String appName = item.getAppName();
        if (appName.equalsIgnoreCase("warrantyAnalysis")) {
          String message = item.getMessage();
          
          // Next assume form is "AnalysisId=#"
          StringTokenizer tokens = new StringTokenizer(message, "=");
          String keyword = tokens.nextToken();
          if (keyword.equalsIgnoreCase(ANALSISID_KEYWORD)) {
            String analysisId = tokens.nextToken();
            analysisIdChain.add(analysisId);
          }
        }
      }
      
      // The list is published even when empty, for example when the root ID has no row of the
      // given type.
      insertInterTaskResult(ANALYSIS_ID_CHAIN, analysisIdChain);
    }
    catch (Exception e) {
      setExecutionError(e);
    }
  }
}

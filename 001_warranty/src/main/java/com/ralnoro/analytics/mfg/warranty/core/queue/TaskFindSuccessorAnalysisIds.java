/*
 * Generates SAS code that follows an analysis's chain forward to later instances, and publishes
 * the printed IDs as a list. getSasCode selects all analyses of the given type oldest first and
 * tracks which row points back to the current target. handleResults parses the IDs from the SAS
 * log and stores them under the predecessor task's ANALYSIS_ID_CHAIN key, so consumers read either
 * direction from one name.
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

public class TaskFindSuccessorAnalysisIds extends TaskWspsSas {
  private String _analysisId;
  private String _analysisType;
  
  private static final String ANALSISID_KEYWORD = "AnalysisId";

  public TaskFindSuccessorAnalysisIds(JobInterface owningJob, String analysisId, String analysisType) {
    super("WarrantyAnalysisLicenseCheck", owningJob);
    _analysisId = analysisId;
    _analysisType = analysisType;
  }

  public String[] getSasCode() {
    // Trace with root 3 and rows id 1, id 3 prev 1, id 5 prev 3, and id 7 prev 5. Row 5 points to
    // 3, so 3 is printed and the target becomes 5. Row 7 then prints 5 and moves the target to 7,
    // and the end-of-data block prints 7, giving 3, 5, 7. When no row points back to the root,
    // only the end block prints, so the list holds just the root ID.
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
      "    order by id asc;",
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
      "    if previd eq AnalysisId then do;",
      "        put \"" + SASLogRetriever.formatSolutionMessage("warrantyAnalysis", "AnalysisId=\" AnalysisId;"),
      "        AnalysisId = id;",
      "    end;",
      "",
      "    /* And then output ID for the last one too */",
      "    if done then do;",
      "        put \"" + SASLogRetriever.formatSolutionMessage("warrantyAnalysis", "AnalysisId=\" AnalysisId;"),
      "        AnalysisId = id;",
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
      
      insertInterTaskResult(TaskFindPredecessorAnalysisIds.ANALYSIS_ID_CHAIN, analysisIdChain);
    }
    catch (Exception e) {
      setExecutionError(e);
    }
  }
}

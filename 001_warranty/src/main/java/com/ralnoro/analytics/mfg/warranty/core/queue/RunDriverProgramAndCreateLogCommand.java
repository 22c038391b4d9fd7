/*
 * Runs a configured SAS driver stored process with caller-supplied parameters and returns the
 * absolute path of the job's log file. The constructor only stores the raw newline-separated
 * name=value text. preprocess parses that text into a name-to-value map and an ordered name array,
 * then builds the single inner task. That task's constructor hands the names to the stored
 * process, and just before running it inserts each value as an inter-task result under its name.
 * After the job runs, postprocess turns the job log file into a path string, which is the
 * command's result.
 */
package com.ralnoro.analytics.mfg.warranty.core.queue;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.jobmgmt.QueueUtil;
import com.ralnoro.analytics.mfg.queue.storedproc.TaskStoredProcess;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseCommand;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class RunDriverProgramAndCreateLogCommand extends BaseCommand {
  private String _nameValuePairs;

  /**
   * Parameter values keyed by name, filled by parseNameValuePairs; for a name given twice, the
   * later value wins.
   */
  private Map _storedProcessProperties = new HashMap();

  /**
   * Accepted parameter names in input order. This stays null until preprocess runs, so the inner
   * task must not be built before parsing.
   */
  private String[] _paramNames = null;

  private static final String[] STANDAR_STPS_PARAM_NAMES = { "_METAUSER", "_METAPERSON", "_RESULT" };

  // --------------------------------------------------------------------------
  // Constructors
  // --------------------------------------------------------------------------

  public RunDriverProgramAndCreateLogCommand(SessionInfo si, String nameValuePairs) {
    super(si);

    _nameValuePairs = nameValuePairs;
  }

  // --------------------------------------------------------------------------
  // BaseCommand methods
  // --------------------------------------------------------------------------

  // The BaseCommand method.
  // Supply a RunDriverProgramTask to be run when executing this command.
  // It is the only task, so it is also the master task.
  protected List preprocess() throws WarrantyException {
    // Parsing must come first, because the RunDriverProgramTask constructor and its just-in-time
    // step both read _paramNames.
    parseNameValuePairs();

    List tasks = new ArrayList();
    tasks.add(new RunDriverProgramTask());
    return tasks;
  }

  private void parseNameValuePairs() {
    List paramNameList = new ArrayList();

    StringTokenizer tokens = new StringTokenizer(_nameValuePairs, "\n");

    while (tokens.hasMoreTokens()) {
      String token = tokens.nextToken();
      // Splits on the first '=' only, so "a=b=c" gives name "a" and value "b=c". Lines with no '='
      // and blank lines are dropped, and trim also strips a trailing carriage return from each
      // line.
      int equalsIdx = token.indexOf('=');
      if (equalsIdx != -1) {
        String paramName = token.substring(0, equalsIdx).trim();
        String paramValue = token.substring(equalsIdx + 1).trim();

        // Don't allow a command property name with the same name as the
        // standard SAS stored processes.
        boolean isReservedParamName = false;
        // Reserved names are matched ignoring case, so "_metauser=x" is silently dropped rather
        // than overriding the standard parameter.
        for (int i = 0; !isReservedParamName && i < STANDAR_STPS_PARAM_NAMES.length; i++)
          if (paramName.equalsIgnoreCase(STANDAR_STPS_PARAM_NAMES[i]))
            isReservedParamName = true;

        // Don't allow a command property name with the same name as the
        // standard
        // queuing stored processes.
        for (int i = 0; !isReservedParamName && i < TaskStoredProcess.STANDARD_QUEUING_STORED_PROC_PARAM_NAMES.length; i++)
          if (paramName.equalsIgnoreCase(TaskStoredProcess.STANDARD_QUEUING_STORED_PROC_PARAM_NAMES[i]))
            isReservedParamName = true;

        // A repeated name is added to the list each time, so it appears twice in _paramNames while
        // the map keeps only its last value.
        if (!isReservedParamName) {
          _storedProcessProperties.put(paramName, paramValue);
          paramNameList.add(paramName);
        }
      }
    }

    _paramNames = new String[paramNameList.size()];
    for (int cnt = paramNameList.size(), i = 0; i < cnt; i++)
      _paramNames[i] = (String) paramNameList.get(i);

  } // parseNameValuePairs

  private class RunDriverProgramTask extends TaskStoredProcess {
    public RunDriverProgramTask() {
      super(null, Configuration.SAS_DRIVER_PROGRAM_STORED_PROCESS_PATH.getValue(), _paramNames, true, true);
    }

    public boolean treatSASLogErrorsAsFatalToJob() {
      return false;
    }

    /**
     * Walks the names in _paramNames order and reads each value back from the map, so a duplicated
     * name is inserted twice with the same final value.
     */
    public void defineJustInTimeInterTaskResults() throws QueuingException {
      for (int i = 0; i < _paramNames.length; i++) {
        String paramName = _paramNames[i];
        String paramValue = (String) _storedProcessProperties.get(_paramNames[i]);
        insertInterTaskResult(paramName, paramValue);
      }
    } // defineJustInTimeInterTaskResults()

  } // class RunDriverProgramTask

  protected Object postprocess(JobInterface job) throws WarrantyException {

    String jobLogPath = null;

    // Any failure to locate the log file, including a runtime exception, is rewrapped as a
    // WarrantyException, so callers see one checked type.
    try {
      File jobLogFile = QueueUtil.getJobLogFile(job);
      jobLogPath = jobLogFile.getAbsolutePath();
    }
    catch (Exception e) {
      throw new WarrantyException("Failed to retrieve job log file path from job", e);
    }

    return jobLogPath;
  }

}

/*
 * Runs a fixed list of diagnostic queue jobs and collects their test results, so that another
 * thread can read them. The status starts as UNKNOWN, and only setStatusToRunning moves it to
 * RUNNING. run sets DONE in its finally block whether or not a job failed, so a thread polling
 * getStatus can tell when the results and the error are final. The results list also serves as the
 * lock for the result and error accessors.
 */
package com.ralnoro.analytics.mfg.warranty.core.queue;

import com.ralnoro.analytics.mfg.queue.itr.NamedTaskResultList;
import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.queueapi.client.TestResultInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelfDiagnosticChecker implements Runnable {
  private static final int UNKNOWN = 1;

  private static final int RUNNING = 2;

  private static final int DONE = 3;

  /**
   * Declared volatile so that a thread polling getStatus sees the DONE written by the thread
   * executing run.
   */
  private volatile int _status = UNKNOWN;

  private Throwable _diagnosticError = null;

  private List _diagnosticResults = new ArrayList();

  private String[] _jobNamesToRun = { "EnvironmentalCheckJob"};

  public SelfDiagnosticChecker() {
  }

  // --------------------------------------------------------------------------
  // Runnable implementation
  // --------------------------------------------------------------------------

  public void run() {
    // Any exception is stored rather than rethrown, including the WarrantyException for an
    // unrecognized job result, so run always ends normally.
    try {
      createAndRunJobsInSequence();
    }
    catch (Exception e) {
      setDiagnosticError(e);
    }
    finally {
      _status = DONE;
    }

  } // run()

  // --------------------------------------------------------------------------
  // Public methods
  // --------------------------------------------------------------------------

  public void setStatusToRunning() {
    _status = RUNNING;
  }

  public int getStatus() {
    return _status;
  }

  // --------------------------------------------------------------------------
  // Private methods
  // --------------------------------------------------------------------------

  private void createAndRunJobsInSequence() throws Exception { // perhaps
    // should throw
    // a specific
    // exception.
    try {
      for (int jobNameIdx = 0; jobNameIdx < _jobNamesToRun.length; jobNameIdx++) {
        String jobName = _jobNamesToRun[jobNameIdx];
        // Each job runs privileged under "warrantyAnalysis" and asks for the result named
        // "DiagnosticTestResult", which is the name TaskUniqueUserAttributesCheck reports under.
        Object testResult = AppCon.getQueueManager().createAndRunPrivilegedJob(jobName, "warrantyAnalysis", null, null,
            "DiagnosticTestResult");
        // A bundle of named results is unpacked, and every value is cast to TestResultInfo. Any
        // other element type fails with a ClassCastException, which run records as the diagnostic
        // error.
        if (testResult instanceof NamedTaskResultList) {
          NamedTaskResultList resultsBundle = (NamedTaskResultList) testResult;
          List results = resultsBundle.getValues();
          for (int resultIdx = 0; resultIdx < results.size(); resultIdx++) {
            TestResultInfo result = (TestResultInfo) results.get(resultIdx);
            addDiagnosticResult(result);
          }
        }
        else if (testResult instanceof TestResultInfo) {
          addDiagnosticResult((TestResultInfo) testResult);
        }
        else {
          // A list whose first element is a Throwable is taken as the job's own failure. That
          // Throwable becomes the diagnostic error without any exception being thrown, and the
          // loop goes on to the next job.
          if (testResult instanceof List) {
            List results = (List)testResult;
            // It is possible that an exception occurred while trying to run the job.
            if (results.size() > 0) {
              Object obj = results.get(0);
              if (obj instanceof Throwable)
                _diagnosticError = (Throwable) obj;
            }
          }
          if (_diagnosticError == null)
            throw new WarrantyException("Unknown problem occurred during self-diagnostic checks");
        }
      }
    }
    catch (Exception e) {
      throw e;
    }
  } // createAndRunJobsInSequence()

  public List getDiagnosticResults() {
    synchronized (_diagnosticResults) {
      // Returns a read-only view over the live list, not a copy, so later adds and clears show
      // through it.
      return Collections.unmodifiableList(_diagnosticResults);
    }
  }

  public void clearDiagnosticResults() {
    synchronized (_diagnosticResults) {
      _diagnosticResults.clear();
    }
  }

  private void addDiagnosticResult(TestResultInfo result) {
    synchronized (_diagnosticResults) {
      _diagnosticResults.add(result);
    }
  }

  private void setDiagnosticError(Throwable t) {
    synchronized (_diagnosticResults) {
      _diagnosticError = t;
    }
  }

  public Throwable getDiagnosticError() {
    synchronized (_diagnosticResults) {
      return _diagnosticError;
    }
  }

}

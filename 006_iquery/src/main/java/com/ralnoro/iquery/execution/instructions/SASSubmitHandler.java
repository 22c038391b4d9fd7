/*
 * Submits code to a remote language service over IOM, either synchronously or asynchronously, and
 * turns the outcome into log text, or into an ExecutionException on failure. In asynchronous mode,
 * a LanguageEventsListener registered at the service's connection point receives callbacks on ORB
 * threads. It wraps each callback as an Event, queues it and notifies the handler's monitor.
 * Meanwhile the submitting thread holds that monitor and loops in waitForCompletion, draining the
 * queue into a Status, checking the timeout, polling the connection and waiting. The context-level
 * execute then copies the server log into the ExecutionContext; when a submit failed without
 * reported errors, it also gathers macro variables through an SQL query on the server's macro
 * view. Helper methods reuse that path to set log page sizes, clear SYSCC and SYSRC, and list
 * session variables.
 */
package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iom.SAS.IDBMSConnection;
import com.ralnoro.iom.SAS.IDataService;
import com.ralnoro.iom.SAS.IDataSet;
import com.ralnoro.iom.SAS.ILanguageService;
import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iom.SASEvents.ILanguageEvents_1_1Helper;
import com.ralnoro.iom.SASEvents._ILanguageEvents_1_1ImplBase;
import com.ralnoro.iom.SASIOMDefs.CP_ID;
import com.ralnoro.iom.SASIOMDefs.ConnectionPoint;
import com.ralnoro.iom.SASIOMDefs.ConnectionPointContainer;
import com.ralnoro.iom.SASIOMDefs.ConnectionPointContainerHelper;
import com.ralnoro.iom.SASIOMDefs.ConnectionPointHolder;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.LongSeqHolder;
import com.ralnoro.iom.SASIOMDefs.OctetSeqHolder;
import com.ralnoro.iom.SASIOMDefs.ShortSeqHolder;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;
import com.ralnoro.iom.SASIOMDefs.VariableArray2dOfDoubleHolder;
import com.ralnoro.iom.SASIOMDefs.VariableArray2dOfOctetHolder;
import com.ralnoro.iom.SASIOMDefs.VariableArray2dOfStringHolder;
import com.ralnoro.iom.orb.CP_IDConverter;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.impl.IQSystemProperties;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.impl.ExtraLoggingContexts;
import com.ralnoro.iquery.util.IOMServerUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.util.ChainedException;

import java.nio.channels.ClosedChannelException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.omg.CORBA.IntHolder;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ServerRequest;
import org.omg.CORBA.StringHolder;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UserException;

/**
 * All submits on one instance share its event queue and its monitor. The monitor is the lock
 * around an asynchronous submit and also the wait/notify object between listener threads and the
 * submitting thread. Most of the logging methods below are synchronized on that same monitor, so
 * they compete for it too.
 */
public class SASSubmitHandler {

  /**
   * Submitted by logSessionVarsFromProc; the %put _all_ statement writes every macro variable to
   * the server log, which execute then copies into the running log.
   */
  public static final String SHOW_VARIABLES = "/* all variables */\n%put _all_;\n";

  /**
   * Submitted by clearSessionVars to set SYSCC and SYSRC back to 0, so that a failure code left by
   * earlier code does not carry into the next query.
   */
  public static final String CLEAR_SYSCC_FOR_NEW_QUERY = "\n/* clear syscc before new query */\n%let syscc=0;\n%let sysrc=0;\n";

  /**
   * Limit for one asynchronous wait. waitForCompletion applies it only when it is zero or more, so
   * any negative value means waiting without limit.
   */
  private long _maxSubmitMillisecs;
  /**
   * Longest single Object.wait() between passes of the wait loop; a notify from a listener
   * callback ends the wait early.
   */
  private long _intervalMillisecs;
  /**
   * Minimum time between connection checks in waitForCompletion; a check runs once more than this
   * has elapsed since the previous one.
   */
  private long _pollMillisecs;

  private static final Logger _logger = LogManager.getLogger(SASSubmitHandler.class);

  /**
   * These loggers are named after the inner classes, so that status changes and listener activity
   * can be switched to debug separately from the main logger.
   */
  private static final Logger _statusLogger = LogManager.getLogger(Status.class);
  private static final Logger _listenerLogger = LogManager.getLogger(LanguageEventsListener.class);

  /**
   * Only when this category is at debug are the submitted code and its elapsed time sent to the
   * data server performance log.
   */
  private static final Logger _perfDSLogger = LogManager.getLogger("com.ralnoro.iquery.perf.DataServer");

  /**
   * Return codes from the submit-complete event that leave the submit OK; processEvents marks any
   * other code as failed.
   */
  public static final int SUBMIT_COMPLETE_SASRC_OK = 0;
  public static final int SUBMIT_COMPLETE_SASRC_WARNING = 4;

  /**
   * Labels passed as the "what changed" argument of status-change and final-value messages, so one
   * message format serves all three flags.
   */
  private final MessageFormatter labelSubmitOk = IQDataServicesResourceBundle
      .getMessageFormatter("SASSubmitInstruction.PROPERTY_IS_SUBMIT_OK.txt");
  private final MessageFormatter labelSubmitFinished = IQDataServicesResourceBundle
      .getMessageFormatter("SASSubmitInstruction.PROPERTY_IS_SUBMIT_FINISHED.txt");
  private final MessageFormatter labelSubmitGlobalStmtError = IQDataServicesResourceBundle
      .getMessageFormatter("SASSubmitInstruction.PROPERTY_IS_GLOBAL_STMT_ERROR.txt");

  /**
   * Each value comes from a system property with a fallback: no timeout, 50 ms waits, and 1000 ms
   * between connection polls when the properties are absent.
   */
  public SASSubmitHandler() {
    _maxSubmitMillisecs = defaultMaxSubmitMilliseconds();
    _intervalMillisecs = defaultWaitIntervalMilliseconds();
    _pollMillisecs = defaultPollMilliseconds();
  }

  public SASSubmitHandler(long maxSubmitMillisecs, long intervalMilliseconds) {
    _maxSubmitMillisecs = maxSubmitMillisecs;
    _intervalMillisecs = intervalMilliseconds;
    // Here the poll interval is tied to the wait interval. For example, 50 ms waits give a
    // connection check about every 5000 ms, while a 0 ms interval gives 0, which checks whenever
    // any time has passed.
    _pollMillisecs = 100 * _intervalMillisecs;
  }

  /**
   * @return the current interval (in ms) that the <code>SASSubmitHandler</code> will wait after each
   *         received event.
   */
  public long getIntervalMillisecs() {
    return _intervalMillisecs;
  }

  /**
   * @param intervalMillisecs the number of milliseconds the <code>SASSubmitHandler</code> should
   *        wait after each received event.
   */
  public void setIntervalMillisecs(long intervalMillisecs) {
    this._intervalMillisecs = intervalMillisecs;
  }

  /**
   * @return the current timeout (in ms) that the <code>SASSubmitHandler</code> will wait while each
   *         event completes.
   */
  public long getMaxSubmitMillisecs() {
    return _maxSubmitMillisecs;
  }

  /**
   * @param maxSubmitMillisecs the maximum number of milliseconds the <code>SASSubmitHandler</code>
   *        should wait while each event completes. Pass -1 to use no timeout at all.
   */
  public void setMaxSubmitMillisecs(long maxSubmitMillisecs) {
    // Any negative value, not only -1, disables the timeout, because waitForCompletion only
    // applies a value of zero or more.
    this._maxSubmitMillisecs = maxSubmitMillisecs;
  }

  /**
   * gets the default timeout value (in ms) the <code>SASSubmitHandler</code> uses.
   * 
   * @return the timeout in milliseconds
   */
  private long defaultMaxSubmitMilliseconds() {
    // Long.getLong yields null when the property is absent or not a number, which leaves -1 (no
    // timeout). A negative setting is normalised to -1, so -5 becomes -1, while 30000 gives a 30
    // second limit.
    long maxSubmitMillisecs = -1;
    Long timeout = Long.getLong("SASQueryServices.sasSubmitTimeout");
    if (timeout != null) {
      maxSubmitMillisecs = timeout.longValue();
      if (maxSubmitMillisecs < 0) {
        maxSubmitMillisecs = -1;
      }
    }
    return maxSubmitMillisecs;
  }

  /**
   * gets the default interval value (in ms) the <code>SASSubmitHandler</code> uses.
   * 
   * @return the interval in milliseconds
   */
  private long defaultWaitIntervalMilliseconds() {
    // A missing, unparsable or negative property keeps 50 ms. The value is passed to Object.wait(), where 0
    // means waiting until notified.
    long intervalMilliseconds = 50;
    Long interval = Long.getLong("SASQueryServices.sasSubmitInterval");
    if (interval != null) {
      intervalMilliseconds = interval.longValue();
      if (intervalMilliseconds < 0) {
        intervalMilliseconds = 50;
      }
    }
    return intervalMilliseconds;
  }

  /**
   * Execute a SAS statement or code.
   * 
   * @param aSyncState the state of IOM Language Service's ASYNC.
   * @param context the execution context used to write the SAS Log to
   * @param sasStatementString the SAS statement or code
   * @param readSASLog if true reads the SAS log and adds the log to the ExecutionContext
   * @throws ExecutionException
   */
  public void execute(boolean aSyncState, ExecutionContext context, String sasStatementString, boolean readSASLog)
      throws ExecutionException {

    // Collects error text found in the server log. Whether it stays empty decides if the
    // silent-error diagnostics run, and its contents travel with the thrown exception.
    StringBuffer statementErrors = new StringBuffer();

    IWorkspace workspace = context.getWorkspace();
    ILanguageService languageService = IOMServerUtils.GetILanguageService(workspace);

    // A fresh state for this call. It starts as not OK, so a failure before the inner execute sets
    // the flag still reads as failed. The connection lets the wait loop detect a broken
    // connection.
    Status status = new Status();
    status.setConnection(context.getConnection());
    status.setSubmitOk(false);

    final String methodName = "execute()";

    Exception caught = null;
    try {

      // startTime is 0 unless the performance logger is enabled, and logExecutionComplete only
      // uses it under that same condition.
      long startTime = logExecutionStarting(methodName, sasStatementString, aSyncState, readSASLog, status, this);

      execute(aSyncState, languageService, sasStatementString, status);

      logExecutionComplete(methodName, status, this, startTime);

      // Log reading is forced after a failure and after every synchronous submit, so the
      // readSASLog argument only matters for an asynchronous submit that succeeded.
      if (!status.isSubmitOK()) {
        readSASLog = true;
      } else if (!aSyncState) {
        readSASLog = true;
      }

      if (readSASLog) {
        /*
         * Now retrieve the SAS Log and add to the running log in the query execution context.
         */
        context.appendRunningLog("/* =================================== */\n");
        // Errors found in the log make the call fail even when the submit itself reported OK, as
        // the else branch below shows.
        SASLogReader.flushLogForError(context, languageService, statementErrors);

        if (statementErrors.length() == 0) {
          // A failed submit with no error text in the log is a silent error. silentError fills
          // statementErrors with the whole log and further diagnostics, so the exception does not
          // come out empty.
          if (!status.isSubmitOK()) {
            silentError(context, statementErrors, languageService, workspace, status);
          }
        } else {
          // continue to exception code path.
          status.setSubmitOk(false);
        }
      }

      if (!status.isSubmitOK()) {
        logExecutionFailure(methodName, context, sasStatementString, status, this);
      }

    } catch (Exception e) {

      // The root cause is used for the user-facing text and the error log. The caught exception
      // itself is kept, so it can become the cause of the thrown ExecutionException.
      Throwable e2 = ChainedException.getRootException(e);
      String msg = IQDataServicesResourceBundle.getStringResource("SASSubmitInstruction.getSubmitLog.GenericError.txt");

      logExecutionException(methodName, e, e2, msg, status, this);

      context.appendRunningLog(msg + "> " + e2);

      status.setSubmitOk(false);

      // The log is read again here because the exception may have skipped the read above. A
      // failure while reading is recorded but does not replace the caught exception.
      try {
        /*
         * Send the entire SAS Log to the running log in the query execution context.
         */
        SASLogReader.flushLogForError(context, languageService, statementErrors);
      } catch (Exception e3) {
        context.appendRunningLog("Error reading log> " + e3);
        _logger.error(msg, e3);
      }

      if (statementErrors.length() == 0) {
        silentError(context, statementErrors, languageService, workspace, status);
      }

      // Remembered rather than rethrown, so the common code below builds a single exception for
      // both failure paths.
      caught = e;
    }

    logExecutionCompleteStatus(methodName, status, this);

    if (!status.isSubmitOK()) {
      // When the timeout fired, checkForExecutionTimeExceeded already built an ExecutionException
      // carrying the timeout message and event log, so that exception is rethrown unchanged
      // instead of being wrapped.
      if (status.isSubmitTimedOut()) {
        // if the submit timed out - try and get the highest level exception that
        // indicates that (that way the message is prepared correctly for user display)
        // even though this could override the original lower level exception
        if (caught instanceof ExecutionException) {
          throw (ExecutionException) caught;
        }
      }
      // just throw a generic error
      MessageFormatter errorMsg = IQDataServicesResourceBundle
          .getMessageFormatter("SASSubmitInstruction.submitLanguageInstructions.GenericError.txt");
      // With no caught exception, the failure came only from the status, for example a step-error
      // event or errors found in the log, so the new exception has no cause.
      ExecutionException e2 = caught == null ? new ExecutionException(errorMsg) : new ExecutionException(errorMsg,
          caught);
      // The collected log errors are passed with the exception to SASLogReader.prepException
      // before it is thrown.
      SASLogReader.prepException(e2, errorMsg, context, statementErrors.toString());
      throw e2;
    }
  }

  /**
   * Execute SAS statement or code, tracking the submit state in the given status.
   * 
   * @param asyncState the state of IOM Language Service's ASYNC.
   * @param languageService the IOM Language Service to submit the code to
   * @param sasStatementString the SAS statement or code
   * @param status the status object receiving the submit state and event log
   * @throws GenericError if an IOM (CORBA) server error occurs
   * @throws RuntimeException if an IOM (CORBA) server error occurs
   * @throws ExecutionException if submit processing did not finish
   * @throws InterruptedException if interrupted while waiting
   */
  public void execute(boolean asyncState, ILanguageService languageService, String sasStatementString, Status status)
      throws GenericError, RuntimeException, ExecutionException, InterruptedException {

    final String methodName = "execute()";

    // A Cancel, Reset and Continue run before each submit. Of these, only a failing Continue can
    // stop the submit here, since the other two only log their errors.
    doReset(languageService, status);

    // This execute is public and can receive any Status, so the flag is cleared here; it becomes
    // true only once Submit returns without throwing.
    status.setSubmitOk(false);

    // The service's Async flag is changed only when it differs from the wanted mode, and the outer
    // finally restores it only in that case.
    boolean savedAsyncState = languageService.Async();

    if (asyncState != savedAsyncState) {
      logChangingLanguageServiceSyncState(methodName, asyncState, savedAsyncState, status, this);
      languageService.Async(asyncState);
    }
    try {
      // Identifies the server by its parent's name and unique identifier; outputToLog prefixes
      // every logged code line with this text.
      String what = languageService.Parent().Name() + "=" + languageService.Parent().UniqueIdentifier();
      // In synchronous mode no listener is created and no events are read. Success means only that
      // Submit returned without an exception; errors in the code itself surface later from the
      // log.
      if (!asyncState) {

        logUsingSynchronous(methodName + "(sync)", status, this);

        _logger.info("--- starting sync submit to server ---");

        outputToLog(what, sasStatementString);

        languageService.Submit(sasStatementString);

        _logger.info("--- finished submit to server ---");

        status.setSubmitOk(true);

      } else {

        logUsingAsynchronous(methodName + "(async)", status, this);

        // A new listener is created for each submit through an overridable factory method, and it
        // feeds events into this handler's queue.
        LanguageEventsListener listener = newLanguageEventsListener(this, status);

        logLockingObject(methodName + "(async)", status, this, listener);

        // SuspendOnError is switched on for the asynchronous submit. The saved value is restored
        // in the outer finally, even when listening, submitting or waiting throws.
        boolean savedSuspendOnErrorState = languageService.SuspendOnError();
        try {
          languageService.SuspendOnError(true);
          try {
            // The listener is registered and marked active before the lock is taken and before
            // Submit runs. A callback that arrives after the lock is taken blocks in invoke's
            // synchronized logging until waitForCompletion releases the monitor inside wait().
            listener.startListening(languageService);

            logHandlerRequestingLock(methodName + "(async)", status, this, listener);

            // The monitor is held from Submit until completion, and waitForCompletion's wait and
            // notifyAll calls rely on holding it. Listener callbacks need the monitor for logging
            // and notifying, so they only proceed while this thread is inside handler.wait().
            synchronized (this) {
              logHandlerObtainedLock(methodName + "(async)", status, this, listener);

              logSasStatmentToSubmit(methodName + "(async)", sasStatementString, status, this, listener);

              _logger.info("--- starting async submit to server ---");

              outputToLog(what, sasStatementString);

              languageService.Submit(sasStatementString);

              _logger.info("--- finished submit to server, waiting for completion ---");

              // Set before waiting because events can only clear the flag: processEvents turns it
              // false on errors or a bad return code, and never back to true.
              status.setSubmitOk(true);

              logStatementSubmitted(methodName + "(async)", status, this, listener);

              // Returns once the submit-complete event has been processed and the queue is empty.
              // Throws on timeout, on a failed connection poll, or on interruption.
              waitForCompletion(languageService, status, this, listener);

              _logger.info("--- finished submit and completion received ---");

              logHandlerReleasingLock(methodName + "(async)", status, this, listener);
            }
          } finally {
            logFinallyStoppingListener(methodName + "(async)", status, this, listener);
            // Unregistering runs even after an exception, so the server stops calling this
            // listener. After a timeout, stopListening tolerates errors from Unadvise.
            listener.stopListening();

            logFinalValues(methodName + "(async)", status, this, listener);

            logFinallyStoppedListener(methodName + "(async)", status, this, listener);
          }
        } finally {
          restoreSuspendOnError(languageService, status, savedSuspendOnErrorState);
        }

      }
    } finally {
      // Restored only when it was changed. A SystemException while restoring is judged by
      // handleLanguageServiceError and, if rethrown, replaces any exception already leaving the
      // try block.
      if (savedAsyncState != asyncState) {
        logRestoringLanguageServiceAsync(methodName, asyncState, savedAsyncState, status, this);
        restoreAsync(languageService, status, savedAsyncState);
      }
    }
  }

  /**
   * Restores the SuspendOnError state. A previously thrown exception from the languageService could
   * be thrown here.
   * 
   * @param languageService
   * @param status
   * @param savedSuspendOnErrorState
   */
  private void restoreSuspendOnError(ILanguageService languageService, Status status,
      boolean savedSuspendOnErrorState) {
    // A failure to restore is written to the event log. After a timeout it is ignored; otherwise
    // handleLanguageServiceError decides whether it propagates.
    try {
      languageService.SuspendOnError(savedSuspendOnErrorState);
    } catch (SystemException e) {
      status.addToEventLog("set languageService.SuspendOnError(" + savedSuspendOnErrorState + ") failed: "
          + e.toString());
      handleLanguageServiceError(status, e);

    }
  }

  /**
   * Restores the Async state. A previously thrown exception from the languageService could be thrown
   * here.
   * 
   * @param languageService
   * @param status
   * @param savedAsyncState
   */
  private void restoreAsync(ILanguageService languageService, Status status, boolean savedAsyncState) {
    // Same handling as restoreSuspendOnError, applied to the Async flag.
    try {
      languageService.Async(savedAsyncState);
    } catch (SystemException e) {
      status.addToEventLog("set languageService.Async(" + savedAsyncState + ") failed: " + e.toString());
      handleLanguageServiceError(status, e);
    }
  }

  /**
   * Must run with the handler's monitor held, which execute provides through synchronized(this)
   * while passing itself as handler; handler.wait and the notifyAll calls would fail otherwise.
   * Each pass drains queued events into the status, checks the timeout and polls the connection
   * when due. From the second pass on, it also waits up to the wait interval.
   */
  private void waitForCompletion(final ILanguageService languageService, final Status status,
      final SASSubmitHandler handler, final LanguageEventsListener listener) throws InterruptedException, ExecutionException, GenericError {

    final String methodName = "waitForCompletion()";

    // The settings are read once, so setter calls made during a wait do not affect it.
    long maxSubmitMilliSeconds = getMaxSubmitMillisecs();
    long waitIntervalMilliSeconds = getIntervalMillisecs();
    long pollMilliSeconds = getPollMillisecs();

    boolean useTimeout = maxSubmitMilliSeconds >= 0;
    long startMillis = System.currentTimeMillis();
    long lastPollMillis = startMillis;

    logStartOfProcessing(methodName, maxSubmitMilliSeconds, waitIntervalMilliSeconds, startMillis, status,
        handler, listener);

    // i counts passes, so the first pass can handle events queued before waiting started without
    // waiting first.
    int i = 0;
    boolean hasBeenReset = false;
    boolean finished = false;
    try {
      while (!finished) {

        ++i;

        processEvents(status, handler, listener);

        logIterationOfProcessing(methodName, i, status, handler, listener);

        try {

          // A timeout throws out of the loop. The finally below still runs and, because the
          // timeout cleared submitOk, issues the one-time reset before the exception propagates.
          checkForExecutionTimeExceeded(useTimeout, startMillis, maxSubmitMilliSeconds, status,
              handler, listener);

          // Elapsed time is not negative unless the system clock steps back. So a poll interval
          // of -1 checks the connection on every pass, and 0 checks it whenever any time has
          // passed.
          if (System.currentTimeMillis() - lastPollMillis > pollMilliSeconds) {
            pollConnection(startMillis, status, handler, listener);
            lastPollMillis = System.currentTimeMillis();
          }

          //
          // After the first pass, wait a bit (releasing the lock) so the listener can queue new
          // events; a notify from the listener wakes this thread early.
          //
          if (i > 1) {

            // Example with a 50 ms interval: pass 1 handles events at once, while pass 2 and later
            // release the monitor for up to 50 ms. That lets blocked listener callbacks log, queue
            // their events and notify.
            logWaitingForEvent(methodName, status, handler, listener);

            long startWait = System.currentTimeMillis();
            handler.wait(waitIntervalMilliSeconds);

            logMessageAboutWaiting(methodName, startWait, waitIntervalMilliSeconds, status, handler, listener);

            //
            // The "finished" processing will happen in the cleanup code.
            //
          }
        } finally {

          // Finishing needs both a processed submit-complete event and an empty queue, so an event
          // queued after the last drain gets one more pass. For example, if SubmitComplete was
          // handled while a ProcComplete was queued during processing, finished stays false and
          // the next pass drains it.
          finished = (status.isSubmitFinished() && _events.isEmpty());
          //
          // If the submit reported a bad status during an asynchronous submit, issue a reset to the
          // language service in order to restart it's internal flow (see comments in doReset()
          // regarding "continue" messages). This permits the language service to report status
          // events during the processing of the reset operation.
          //
          if (!status.isSubmitOK() && !hasBeenReset) {
            // On the first failure seen, the service is reset and another pass is forced, so
            // events produced while the reset is processed are drained. hasBeenReset limits this
            // to one reset per wait.
            hasBeenReset = true;
            finished = false;
            doReset(languageService, status);
          }
        }
      }
    } catch (InterruptedException e) {
      // Marking the status inactive makes later callbacks be logged as ignored. notifyAll wakes
      // any other thread waiting on the monitor before the interruption is rethrown.
      status.setActive(false);
      status.setSubmitOk(false);

      logHandlerInterruptedNotifyingLock(methodName, status, handler, listener);
      handler.notifyAll();

      throw e;
    } finally {
      // The status is inactive from here on in every case, so events that arrive after the wait,
      // including during stopListening, no longer change it.
      status.setActive(false);
    }

    logProcessingFinishedStatus(methodName, status, handler, listener);

  }

  /**
   * Example: a limit of 30000 with 30001 ms elapsed throws. A limit of 0 throws on the first check
   * after any millisecond has passed. Negative limits never throw, because useTimeout is false.
   */
  private void checkForExecutionTimeExceeded(boolean useTimeout, long startMillis,
		  long maxSubmitMilliSeconds, final Status status, final SASSubmitHandler handler,
		  final LanguageEventsListener listener) throws ExecutionException {

    long tickMillis = System.currentTimeMillis();
    long elaspedMillis = tickMillis - startMillis;

    if (useTimeout && elaspedMillis > maxSubmitMilliSeconds) {
      MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter(
          "SASSubmitHandler.ExecutionTimeExceeded." + "fmt.txt", maxSubmitMilliSeconds,
          status.isSubmitOK(), status.isSubmitFinished());
      status.addToEventLog(msg);

      // The user message is built from the timeout text together with the status event log, so it
      // shows the events and status changes up to the timeout.
      MessageFormatter message = Reason.getMessageFormatter(msg, status.getEventLog(), true);

      // The timed-out flag must be set before the throw. execute rethrows this exception unchanged
      // because of it, and handleLanguageServiceError and stopListening use it to tolerate errors
      // during cleanup.
      status.setSubmitTimedOut(true);
      status.setSubmitOk(false);

      ExecutionException e = new ExecutionException(message);

      throw e;
    }
  }

  /**
   * An unbounded concurrent queue, because listener threads add events without holding the monitor
   * while the submitting thread removes them under it.
   */
  private ConcurrentLinkedQueue<Event> _events = new ConcurrentLinkedQueue<Event>();

  /**
   * The event is queued before the monitor is taken, so it is already visible to processEvents
   * even while this thread waits for the monitor; notifyAll then wakes the submitting thread from
   * its wait. Because the queue is unbounded, the result is true.
   */
  public boolean addEvent(Event event, Status status, SASSubmitHandler handler,
      LanguageEventsListener listener) {

    //
    // Events are not processed until the main "execute()" sees that one has been received.
    // i.e., the process is reactive to new things that have happened.
    //
    boolean added = _events.add(event);

    logQueuedEvent(event, status, handler, listener);

    logListenerRequestingLock("addEvent()", status, handler, listener);

    synchronized (this) {
      logListenerObtainedLock("addEvent()", status, handler, listener);

      logListenerNotifyingLock("addEvent()", status, handler, listener);

      notifyAll();
      logListenerReleasingLock("addEvent()", status, handler, listener);
    }

    return added;
  }

  /**
   * Checks the notification queue and updates the <code>Status</code> object accordingly.
   */
  void processEvents(Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
    // Drains every queued event and maps each one to status changes. It runs under the handler's
    // monitor, which handler.notifyAll requires.
    Event event = _events.poll();

    while (event != null) {

      // Events that arrive while the status is inactive, before startListening or after the wait
      // ended, are removed from the queue and logged but change nothing.
      if (!status.isActive()) {
        logIgnoringEvent("processEvents()", event, status, handler, listener);
      } else {
        try {

          if (event instanceof EventSubmitComplete) {

            logProcessingEvent(event, status, handler, listener);

            // Example: return code 4 leaves submitOk as it was, while 8 sets it false. Nothing
            // here sets it back to true. The finished flag is set first, then the OK flag, then
            // the return code.
            int sasrc = ((EventSubmitComplete) event).getSasrc();
            boolean newSubmitOk = status.isSubmitOK();
            if (sasrc != SUBMIT_COMPLETE_SASRC_OK && sasrc != SUBMIT_COMPLETE_SASRC_WARNING) {
              newSubmitOk = false;
            }

            status.setAsyncFinished(handler, listener);
            status.setSubmitOk(newSubmitOk, handler, listener);
            status.setSasrc(sasrc, handler, listener);

          } else if (event instanceof EventGlobalstmtError) {

            logProcessingEvent(event, status, handler, listener);

            // A global statement error fails the submit but does not finish it, so the loop still
            // waits for the submit-complete event.
            status.setSubmitOk(false, handler, listener);
            status.setGlobalstmtErrored(handler, listener);

          } else if (event instanceof EventStepError) {

            logProcessingEvent(event, status, handler, listener);

            status.setSubmitOk(false, handler, listener);

          } else if (event instanceof EventProcStart) {

            // Start and completion events are only written to the logs and the event log.
            logProcessingEvent(event, status, handler, listener);

          } else if (event instanceof EventProcComplete) {

            logProcessingEvent(event, status, handler, listener);

          } else if (event instanceof EventDatastepStart) {

            logProcessingEvent(event, status, handler, listener);

          } else if (event instanceof EventDatastepComplete) {

            logProcessingEvent(event, status, handler, listener);

          } else if (event instanceof EventGlobalstmtComplete) {

            logProcessingEvent(event, status, handler, listener);

          } else {

            logUnknownEventType(event, status, handler, listener);

          }
        } catch (RuntimeException e) {

          // A runtime exception stops the drain and propagates out of the wait loop, leaving any
          // later events in the queue.
          logExceptionDuringEvent(event, e, status, handler, listener);
          throw e;

        } finally {

          // Each event handled while active ends with a notifyAll on the handler, also when
          // handling threw.
          logFinishedEvent(event, status, handler, listener);

          logHandlerNotifyingLock("processEvents()", status, handler, listener);

          // change to resume the main thread
          handler.notifyAll();
        }
      }

      event = _events.poll();
    }
  }

  /**
   * Runs Cancel, Reset and Continue in that order, each in its own try, so one failure does not
   * skip the next call. A GenericError from Cancel or Reset is only logged, and their
   * SystemExceptions are only recorded in the event log.
   */
  void doReset(ILanguageService languageService, Status status) throws GenericError {

    try {
      logLanguageServiceCancel("doReset()", this);

      languageService.Cancel();
    } catch (GenericError e) {
      if (_logger.isEnabled(Level.ERROR)) {
        _logger.error(e.getLocalizedMessage(), e);
      }
    } catch (SystemException e) {
      status.addToEventLog("languageService.Cancel() failed: " + e.toString());
    }

    try {
      logLanguageServiceReset("doReset()", this);
      languageService.Reset();
    } catch (GenericError e) {
      if (_logger.isEnabled(Level.ERROR)) {
        _logger.error(e.getLocalizedMessage(), e);
      }
    } catch (SystemException e) {
      status.addToEventLog("languageService.Reset() failed: " + e.toString());
    }

    // The language service can become unresponsive as a result of the previous reset
    // unless it's Continue() method is invoked. This Continue indicates that the
    // potential error handling has been examined.
    try {
      logLanguageServiceContinue("doReset()", this);
      languageService.Continue();
    } catch (GenericError e) {
      if (_logger.isEnabled(Level.ERROR)) {
        _logger.error(e.getLocalizedMessage(), e);
      }
      // if the Continue fails this may indicate an invalid state, but otherwise outside of our
      // control - so this is the only language service method whose GenericError we can't ignore.
      throw e;
    } catch (SystemException e) {
      status.addToEventLog("languageService.Continue() failed: " + e.toString());
      // Unlike Cancel and Reset, a SystemException from Continue may be rethrown, depending on
      // handleLanguageServiceError.
      handleLanguageServiceError(status, e);
    }
  }

  /**
   * Decides whether a SystemException thrown by a language service call is rethrown.
   * 
   * If the submit timed out, the exception is ignored. Otherwise, if the cause is a closed channel,
   * the exception is ignored only when the bridge object no longer exists; in every other
   * closed-channel case it is rethrown. Exceptions with any other cause are ignored. Each decision
   * is recorded in the status event log.
   * 
   * @param status
   * @param e
   */
  private void handleLanguageServiceError(Status status, SystemException e) {

    // Examples: after a timeout every exception is ignored. Without a timeout, OBJECT_NOT_EXIST
    // caused by ClosedChannelException is ignored, COMM_FAILURE with that same cause is rethrown,
    // and a SystemException with no cause is ignored.
    boolean isTimedOut = status.isSubmitTimedOut();
    status.addToEventLog("  submit timed out = " + isTimedOut);

    if (!isTimedOut) {
      Throwable cause = e.getCause();
      boolean isClosed = (cause instanceof ClosedChannelException);
      // The class name shown in parentheses is that of the exception itself, not of its cause.
      status.addToEventLog("  channel closed = " + isClosed
          + (cause != null ? " (" + e.getClass().getSimpleName() + ")" : ""));

      if (isClosed) {
        boolean isMissing = (e instanceof OBJECT_NOT_EXIST);
        status.addToEventLog("  bridge object missing = " + isMissing + " ("
            + e.getClass().getSimpleName() + ")");

        if (!isMissing) {
          throw e;
        }
      }
    }
  }

  /*
   * Current submit state.
   */

  public class Status {
    /**
     * Status is shared between the submitting thread and listener callbacks; only this handler can
     * change its flags, through private synchronized setters. _active is true only from
     * startListening until waitForCompletion ends, and processEvents ignores events while it is
     * false.
     */
    private boolean _active = false;
    /**
     * Starts true for a directly built Status; execute sets it to false before submitting.
     */
    private boolean _submitOk = true;
    private boolean _submitFinished = false;
    private boolean _globalstmtError = false;
    /**
     * Collects log messages, status changes and error text in arrival order. It feeds the timeout,
     * connection-poll and no-error messages, and silentError only queries macro variables when it
     * has entries.
     */
    private List<Object> _eventLog = Collections.synchronizedList(new ArrayList<Object>());
    private int _sasrc = 0;
    private boolean _submitTimedOut = false;

    /**
     * A null connection means there is nothing to poll, so isConnectionOK reports success.
     */
    private ConnectionInterface _connection = null;

    private Status() {
      // only the outer class can construct a default one.
    }

    private Status(boolean submitOk, boolean submitFinished) {
      _submitOk = submitOk;
      _submitFinished = submitFinished;
    }

    /**
     * Returns a read-only view over the live list, so entries added later still show through it.
     */
    public synchronized List<Object> getEventLog() {
      return Collections.unmodifiableList(_eventLog);
    }

    private synchronized void addToEventLog(Object obj) {
      _eventLog.add(obj);
    }

    public boolean isActive() {
      return _active;
    }

    private synchronized void setActive(boolean active) {
      this._active = active;
    }

    public void setConnection(ConnectionInterface connection) {
      this._connection = connection;
    }

    /**
     * Returns the failure instead of a boolean: null means usable, or no connection set. Only an
     * IllegalStateException from getObject counts as broken; other exceptions propagate to the
     * caller.
     */
    public Exception isConnectionOK() {
      Exception exception = null;
      if (_connection != null) {
        try {
          _connection.getObject();
        } catch (IllegalStateException e) {
          exception = e;
        }
      }
      return exception;
    }

    public boolean isSubmitOK() {
      return _submitOk;
    }

    public boolean isSubmitFinished() {
      return _submitFinished;
    }

    public boolean isGlobalStmtError() {
      return _globalstmtError;
    }

    public boolean isSubmitTimedOut() {
      return _submitTimedOut;
    }

    public int getSasrc() {
      return _sasrc;
    }

    /**
     * A set-once flag: only the first call logs the change and sets it, and later calls do
     * nothing. setAsyncFinished below follows the same rule.
     */
    private synchronized void setGlobalstmtErrored(SASSubmitHandler handler,
        LanguageEventsListener listener) {
      if (!_globalstmtError) {
        logStatusChanged(labelSubmitGlobalStmtError, _globalstmtError, true, this, handler, listener);
        _globalstmtError = true;
      }
    }

    private synchronized void setAsyncFinished(SASSubmitHandler handler,
        LanguageEventsListener listener) {
      if (!_submitFinished) {
        logStatusChanged(labelSubmitFinished, _submitFinished, true, this, handler, listener);
        _submitFinished = true;
      }
    }

    /**
     * Logs only real changes, then stores the value through the plain setter, which does not log.
     */
    private synchronized void setSubmitOk(boolean newSubmitOk, SASSubmitHandler handler,
        LanguageEventsListener listener) {
      if (_submitOk != newSubmitOk) {
        logStatusChanged(labelSubmitOk, _submitOk, newSubmitOk, this, handler, listener);
        setSubmitOk(newSubmitOk);
      }
    }

    private synchronized void setSubmitOk(boolean newSubmitOk) {
      _submitOk = newSubmitOk;
    }

    private synchronized void setSubmitTimedOut(boolean newSubmitTimedOut) {
      _submitTimedOut = newSubmitTimedOut;
    }

    /**
     * Same pattern for the return code; the public setSasrc below stores a value without logging.
     */
    private synchronized void setSasrc(int newSasrc, SASSubmitHandler handler,
        LanguageEventsListener listener) {
      if (_sasrc != newSasrc) {
        logSasrcChanged(labelSubmitOk, _sasrc, newSasrc, this, handler, listener);
        setSasrc(newSasrc);
      }
    }

    public void setSasrc(int sasrc) {
      this._sasrc = sasrc;
    }
  }

  /**
   * Factory used by the asynchronous submit, so a subclass can supply its own listener.
   */
  public LanguageEventsListener newLanguageEventsListener(SASSubmitHandler submitHandler,
      Status status) {
    return new LanguageEventsListener(submitHandler, status);
  }

  /**
   * A CORBA servant for the language service's events. Each callback becomes an Event queued on
   * the handler, so no status flag is changed on the ORB thread itself.
   */
  public class LanguageEventsListener extends _ILanguageEvents_1_1ImplBase {

    private Status _status = null;
    private ConnectionPoint _cp;
    /**
     * Filled by Advise with the registration handle that Unadvise needs. It stays null until
     * startListening reaches it, which makes stopListening return early and makes log messages
     * show "-".
     */
    private IntHolder _handleHolder;
    private SASSubmitHandler _handler = null;

    public LanguageEventsListener(SASSubmitHandler handler, Status status) {
      this._handler = handler;
      this._status = status;
    }

    public IntHolder getHandleHolder() {
      return _handleHolder;
    }

    public ConnectionPoint getConnectionPoint() {
      return _cp;
    }

    @Override
    public void invoke(ServerRequest _request) {

      // Each incoming request is logged before the base class dispatches it. That logging method
      // is synchronized on the handler, so a callback waits here while the submitting thread holds
      // the monitor outside wait().
      logReceivedEvent(_request, _status, _handler, this);

      super.invoke(_request);
    }

    /**
     * The callbacks below only wrap their arguments in an Event and queue it; processEvents
     * decides what each event does to the status.
     */
    public void ProcStart(String procname) {

      addEvent(new EventProcStart(procname));
    }

    public void SubmitComplete(int sasrc) {

      addEvent(new EventSubmitComplete(sasrc));
    }

    public void ProcComplete(String procname) {

      addEvent(new EventProcComplete(procname));
    }

    public void DatastepStart() {

      addEvent(new EventDatastepStart());
    }

    public void DatastepComplete() {

      addEvent(new EventDatastepComplete());
    }

    public void StepError() {

      addEvent(new EventStepError());
    }

    public void GlobalstmtComplete(String stmt) {

      addEvent(new EventGlobalstmtComplete(stmt));
    }

    /**
     * From the Event Handler interface:
     * 
     * <pre>
     * &quot;GlobalstmtError is a notification that a global statement (such as a TITLE, FOOTNOTE or OPTS) 
     * finished processing with an error. GlobalstmtError does not suspend processing.&quot;
     * </pre>
     */
    public void GlobalstmtError(String stmt) {

      addEvent(new EventGlobalstmtError(stmt));
    }

    /**
     * Adds an event to the queue.
     * 
     * @param event
     */
    public synchronized void addEvent(Event event) {
      _handler.addEvent(event, _status, _handler, this);
    }

    /**
     * The status becomes active before Advise, so a callback arriving right after registration is
     * not ignored.
     */
    void startListening(ILanguageService languageService) {

      this._cp = getConnectionPoint(languageService);
      logConnectionPoint("startListening()", _status, _handler, this);

      this._handleHolder = new IntHolder();

      logStartingListener("startListening()", _status, _handler, this);

      _status.setActive(true);

      // Registers this servant; the handle written to the holder is what stopListening later
      // passes to Unadvise.
      this._cp.Advise(this, _handleHolder);

      logListenerStarted("startListening()", _status, _handler, this);
    }

    /**
     * Finds the connection point for ILanguageEvents_1_1 in three steps: it converts that
     * interface's repository id to a CP_ID, narrows the service to a connection point container,
     * and reads the result from the holder.
     */
    private ConnectionPoint getConnectionPoint(ILanguageService languageService) {
      CP_ID cpid = CP_IDConverter.stringToCP_ID(ILanguageEvents_1_1Helper.id());
      ConnectionPointContainer cpContainer = ConnectionPointContainerHelper.narrow(languageService);
      ConnectionPointHolder cpHolder = new ConnectionPointHolder();
      cpContainer.FindConnectionPoint(cpid, cpHolder);
      ConnectionPoint cp = cpHolder.value;
      return cp;
    }

    /**
     * Returns early when startListening never created the handle holder, for example when the
     * connection point lookup threw.
     */
    void stopListening() {

      if (this._handleHolder == null) {
        return;
      }

      int handle = this._handleHolder.value;

      logStoppingListener("stopListening()", _status, _handler, this);

      try {
        this._cp.Unadvise(handle);

      } catch (SystemException e) {
        // Unlike handleLanguageServiceError, any one of a timed-out submit, a closed-channel cause
        // or OBJECT_NOT_EXIST is enough to ignore the error. So COMM_FAILURE caused by
        // ClosedChannelException is ignored here, but a cause-less SystemException without a
        // timeout is rethrown.
        _status.addToEventLog("Unadvise failed: " + e.toString());

        // to maximize the chance for the query to complete properly after a timeout, ignore
        // closed channel and missing object exceptions, throw everything else.
        Throwable cause = e.getCause();
        boolean isClosed = (cause instanceof ClosedChannelException);
        boolean isMissing = (e instanceof OBJECT_NOT_EXIST);
        boolean isTimedOut = _status.isSubmitTimedOut();

        if (!isTimedOut && !isClosed && !isMissing) {
          throw e;
        }
      }

      // Reached only when Unadvise succeeded or its error was tolerated.
      logListenerStopped("stopListening()", _status, _handler, this);

    }

  }

  /**
   * @return the current poll interval (in ms) that the <code>SASSubmitHandler</code> will wait
   *         between connection status polls.
   */
  public long getPollMillisecs() {
    return _pollMillisecs;
  }

  /**
   * @param pollMillisecs the number of milliseconds the <code>SASSubmitHandler</code> should wait
   *        between connection status polls.
   */
  public void setPollMillisecs(long pollMillisecs) {
    this._pollMillisecs = pollMillisecs;
  }

  /**
   * gets the default polling interval (in ms) the <code>SASSubmitHandler</code> uses between
   * connection status polls.
   * 
   * @return the interval in milliseconds
   */
  private long defaultPollMilliseconds() {
    // Negative values become -1, which makes waitForCompletion check the connection on every pass.
    long pollMilliseconds = 1000;
    // 1000 ms by default. The value is compared with the time since the last poll rather than
    // waited for, so checks happen only as often as the wait loop passes.
    Long interval = Long.getLong("SASQueryServices.sasSubmitPolls");
    if (interval != null) {
      pollMilliseconds = interval.longValue();
      if (pollMilliseconds < 0) {
        pollMilliseconds = -1;
      }
    }
    return pollMilliseconds;
  }

  /**
   * Checks that the connection is still usable and fails the submit if it is not.
   * 
   * @throws ExecutionException if the connection is no longer usable
   */
  private void pollConnection(long startMillis, Status status,
      SASSubmitHandler handler, LanguageEventsListener listener) throws ExecutionException {

    // Called from waitForCompletion once the poll interval has passed. The message reports the
    // time since the submit started, for example 12000 for a connection found broken twelve
    // seconds in.
    long tickMillis = System.currentTimeMillis();

    Exception connectionFailure = status.isConnectionOK();
    if (connectionFailure != null) {
      status.addToEventLog("Error polling connection: " + connectionFailure.toString());

      _logger.error("Connection is invalid", connectionFailure);

      MessageFormatter msg = IQDataServicesResourceBundle.getMessageFormatter(
          "SASSubmitHandler.ConnectionPollFailed." + "fmt.txt", (tickMillis - startMillis),
          status.isSubmitOK(), status.isSubmitFinished());
      status.addToEventLog(msg);
      MessageFormatter message = Reason
          .getMessageFormatter(msg, status.getEventLog(), true);

      // Unlike a timeout, the timed-out flag stays false, so execute wraps this exception in its
      // generic error instead of rethrowing it.
      status.setSubmitOk(false);

      throw new ExecutionException(message,  connectionFailure);
    }

  }

  /*
   * Internal class used as well as an enum for event types.
   */
  private abstract class Event {
    /**
     * Returns text for the event.
     */
    public String getText() {
      // Each subclass builds its own message from a resource key and its arguments;
      // logExceptionDuringEvent uses this text in its error report.
      return getMessageFormatter().toString();
    }

    public abstract MessageFormatter getMessageFormatter();
  }

  /**
   * Carries the return code that processEvents compares against the OK and warning codes.
   */
  private final class EventSubmitComplete extends Event {
    int _sasrc;

    EventSubmitComplete(int sasrc) {
      _sasrc = sasrc;
    }

    int getSasrc() {
      return _sasrc;
    }

    public MessageFormatter getMessageFormatter() {
      return IQDataServicesResourceBundle.getMessageFormatter("SASSubmitInstruction."
          + "EVENT_SUBMITCOMPLETE.fmt.txt", _sasrc);
    }
  }

  /**
   * The statement text carried by this event and the global-statement-error event is used only in
   * their messages.
   */
  private final class EventGlobalstmtComplete extends Event {
    String _stmt;

    EventGlobalstmtComplete(String stmt) {
      _stmt = stmt;
    }

    String getStmt() {
      return _stmt;
    }

    public MessageFormatter getMessageFormatter() {
      return IQDataServicesResourceBundle.getMessageFormatter("SASSubmitInstruction."
          + "EVENT_GLOBALSTMTCOMPLETE.fmt.txt", getStmt());
    }
  }

  private final class EventGlobalstmtError extends Event {
    String _stmt;

    EventGlobalstmtError(String stmt) {
      _stmt = stmt;
    }

    String getStmt() {
      return _stmt;
    }

    public MessageFormatter getMessageFormatter() {
      return IQDataServicesResourceBundle.getMessageFormatter("SASSubmitInstruction."
          + "EVENT_GLOBALSTMTERROR.fmt.txt", getStmt());
    }
  }

  /**
   * The procedure name carried by the start and completion events is used only in their messages.
   */
  private final class EventProcStart extends Event {
    String _procname;

    EventProcStart(String procname) {
      _procname = procname;
    }

    String getProcname() {
      return _procname;
    }

    public MessageFormatter getMessageFormatter() {
      return IQDataServicesResourceBundle.getMessageFormatter("SASSubmitInstruction." + "EVENT_PROCSTART.fmt.txt",
          getProcname());
    }
  }

  private final class EventProcComplete extends Event {
    String _procname;

    EventProcComplete(String procname) {
      _procname = procname;
    }

    String getProcname() {
      return _procname;
    }

    public MessageFormatter getMessageFormatter() {
      return IQDataServicesResourceBundle.getMessageFormatter("SASSubmitInstruction."
          + "EVENT_PROCCOMPLETE.fmt.txt", getProcname());
    }
  }

  /**
   * The events without arguments matter to processEvents only through their type.
   */
  private final class EventDatastepStart extends Event {
    private EventDatastepStart() {
    }

    public MessageFormatter getMessageFormatter() {
      return IQDataServicesResourceBundle.getMessageFormatter(
          "SASSubmitInstruction." + "EVENT_DATASTEPSTART.fmt.txt");
    }

  }

  private final class EventDatastepComplete extends Event {
    private EventDatastepComplete() {
    }

    public MessageFormatter getMessageFormatter() {
      return IQDataServicesResourceBundle.getMessageFormatter(
          "SASSubmitInstruction." + "EVENT_DATASTEPCOMPLETE.fmt.txt");
    }
  }

  private final class EventStepError extends Event {
    private EventStepError() {
    }

    public MessageFormatter getMessageFormatter() {
      return IQDataServicesResourceBundle.getMessageFormatter(
          "SASSubmitInstruction." + "EVENT_STEPERROR.fmt.txt");
    }
  }

  /*
   * All non-final Logger methods are wrapped by logging methods defined by this class.
   */

  private static final String STATUS_CHANGED = "SASSubmitInstruction.STATUS_CHANGED.fmt.txt";

  /**
   * Resource keys for message formats. Each formatter receives the listener handle (or "-") and
   * the active flag first, then the values specific to that message.
   */
  private static final String SASRC_CHANGED = "SASSubmitInstruction.SASRC_CHANGED.fmt.txt";

  private static final String HANDLER_CONNECTIONPOINT = "SASSubmitInstruction.HANDLER_CONNECTIONPOINT.fmt.txt";

  private static final String HANDLER_STARTINGLISTENER = "SASSubmitInstruction."
      + "HANDLER_STARTINGLISTENER.fmt.txt";

  private static final String HANDLER_LISTENERSTARTED = "SASSubmitInstruction.HANDLER_LISTENERSTARTED.fmt.txt";

  private static final String HANDLER_SUBMITTEDSTATEMENT = "SASSubmitInstruction."
      + "HANDLER_SUBMITTEDSTATEMENT.fmt.txt";

  private static final String HANDLER_PROCESSING_EVENT = "SASSubmitInstruction.HANDLER_PROCESSING_EVENT.fmt.txt";

  private static final String HANDLER_UNKNOWN_EVENT = "SASSubmitInstruction.HANDLER_UNKNOWN_EVENT.fmt.txt";

  private static final String HANDLER_FINISHED_EVENT = "SASSubmitInstruction.HANDLER_FINISHED_EVENT.fmt.txt";

  private static final String HANDLER_IGNORED_EVENT_AND_AFTER_OK = "SASSubmitInstruction."
      + "HANDLER_IGNORED_EVENT_AND_AFTER_OK.fmt.txt";

  private static final String HANDLER_IGNORED_EVENT_AND_AFTER_ERROR = "SASSubmitInstruction."
      + "HANDLER_IGNORED_EVENT_AND_AFTER_ERROR.fmt.txt";

  private static final String HANDLER_ENCOUNTERED_EXCEPTION = "SASSubmitInstruction.HANDLER_ENCOUNTERED_EXCEPTION.fmt.txt";

  private static final String HANDLER_EXCEPTION_TEXT = "SASSubmitInstruction.HANDLER_EXCEPTION_TEXT.fmt.txt";

  private static final String HANDLER_CAUSED_BY_TEXT = "SASSubmitInstruction.HANDLER_CAUSED_BY_TEXT.fmt.txt";

  private static final String HANDLER_STOPPINGLISTENER = "SASSubmitInstruction.HANDLER_STOPPINGLISTENER.fmt.txt";

  private static final String HANDLER_LISTENERSTOPPED = "SASSubmitInstruction.HANDLER_LISTENERSTOPPED.fmt.txt";

  private static final String HANDLER_FINALVALUE = "SASSubmitInstruction.HANDLER_FINALVALUE.fmt.txt";

  private static final String LISTENER_RECV_EVENT = "SASSubmitInstruction.LISTENER_RECV_EVENT.fmt.txt";

  private static final String LISTENER_QUEUED_EVENT = "SASSubmitInstruction.LISTENER_QUEUED_EVENT.fmt.txt";

  /**
   * Example: with handle 3 on an active status, submitOk going from true to false gives the
   * arguments 3, 1, label, 1, 0; booleans are passed as 1 or 0.
   */
  private MessageFormatter getStatusChangeMessage(String format, Object whatChanged, boolean oldValue,
      boolean newValue, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
    Integer isActive = status.isActive() ? 1 : 0;
    IntHolder handleHolder = listener.getHandleHolder();
    Object listenerValue = handleHolder == null ? "-" : Integer.valueOf(handleHolder.value);
    Integer oldAsNumber = oldValue ? 1 : 0;
    Integer newAsNumber = newValue ? 1 : 0;
    return IQDataServicesResourceBundle.getMessageFormatter(format, listenerValue, isActive, whatChanged, oldAsNumber, newAsNumber);
  }

  /**
   * Same layout as getStatusChangeMessage, but it passes the return codes unchanged, for example 0
   * and 8.
   */
  private MessageFormatter getSasrcChangeMessage(String format, Object whatChanged, int oldValue,
      int newValue, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
    Integer isActive = status.isActive() ? 1 : 0;
    IntHolder handleHolder = listener.getHandleHolder();
    Object listenerValue = handleHolder == null ? "-" : Integer.valueOf(handleHolder.value);
    Integer oldAsNumber = oldValue;
    Integer newAsNumber = newValue;
    return IQDataServicesResourceBundle.getMessageFormatter(format, listenerValue, isActive, whatChanged, oldAsNumber, newAsNumber);
  }

  /**
   * The arguments are the handle, the active flag, the label and the value as 1 or 0.
   */
  private MessageFormatter getFinalValueMessage(String format, Object what,
      boolean value, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
    Integer isActive = status.isActive() ? 1 : 0;
    IntHolder handleHolder = listener.getHandleHolder();
    Object listenerValue = handleHolder == null ? "-" : Integer.valueOf(handleHolder.value);
    Integer valueAsNumber = value ? 1 : 0;
    return IQDataServicesResourceBundle.getMessageFormatter(format, listenerValue, isActive, what, valueAsNumber);
  }

  /**
   * Passes the operation name of the incoming request, or null when there is no request.
   */
  private MessageFormatter getRequestMessage(String format, ServerRequest request, Status status,
      SASSubmitHandler handler, LanguageEventsListener listener) {
    Integer isActive = status.isActive() ? 1 : 0;
    IntHolder handleHolder = listener.getHandleHolder();
    Object listenerValue = handleHolder == null ? "-" : Integer.valueOf(handleHolder.value);
    return IQDataServicesResourceBundle.getMessageFormatter(format, listenerValue, isActive, 
        request == null ? null : request.operation());
  }

  /**
   * Passes the event's own formatter, so the event text is nested inside the message.
   */
  private MessageFormatter getEventMessage(String format, Event event, Status status,
      SASSubmitHandler handler, LanguageEventsListener listener) {
    Integer isActive = status.isActive() ? 1 : 0;
    IntHolder handleHolder = listener.getHandleHolder();
    Object listenerValue = handleHolder == null ? "-" : Integer.valueOf(handleHolder.value);
    return IQDataServicesResourceBundle.getMessageFormatter(format, listenerValue, isActive, 
        event == null ? null : event.getMessageFormatter());
  }

  /**
   * Runs on the ORB thread for every request. Because it is synchronized on the handler, it blocks
   * while the submitting thread holds the monitor outside wait().
   */
  private synchronized void logReceivedEvent(ServerRequest request, Status status,
      SASSubmitHandler handler, LanguageEventsListener listener) {

    MessageFormatter message = getRequestMessage(LISTENER_RECV_EVENT, request, status, handler,
        listener);
    if (_listenerLogger.isDebugEnabled()) {
      _listenerLogger.debug(addDebugInfo(message, request, handler, listener));
    }
    status.addToEventLog(message);
  }

  private synchronized void logQueuedEvent(Event event, Status status, SASSubmitHandler handler,
      LanguageEventsListener listener) {

    MessageFormatter message = getEventMessage(LISTENER_QUEUED_EVENT, event, status, handler, listener);
    if (_listenerLogger.isDebugEnabled()) {
      _listenerLogger.debug(addDebugInfo(message, event, handler, listener));
    }
    status.addToEventLog(message);
  }

  /**
   * Only the first logger with debug enabled, checked in the order status, listener, main, writes
   * the message, so it is not logged twice. The event log gets the message either way.
   */
  private synchronized void logStatusChanged(MessageFormatter whatChanged, boolean oldValue,
      boolean newValue, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {

    MessageFormatter message = getStatusChangeMessage(STATUS_CHANGED, whatChanged, oldValue,
        newValue, status, handler, listener);
    if (_statusLogger.isDebugEnabled()) {
      _statusLogger.debug(addDebugInfo(message, handler, listener));
    } else if (_listenerLogger.isDebugEnabled()) {
      _listenerLogger.debug(addDebugInfo(message, handler, listener));
    } else if (_logger.isDebugEnabled()) {
      // this is the "main" debug logger
      _logger.debug(addDebugInfo(message, handler, listener));
    }
    status.addToEventLog(message);
  }

  /**
   * Uses the same logger choice as logStatusChanged.
   */
  private synchronized void logSasrcChanged(MessageFormatter whatChanged, int oldValue,
      int newValue, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {

    MessageFormatter message = getSasrcChangeMessage(SASRC_CHANGED, whatChanged, oldValue, newValue,
        status, handler, listener);
    if (_statusLogger.isDebugEnabled()) {
      _statusLogger.debug(addDebugInfo(message, handler, listener));
    } else if (_listenerLogger.isDebugEnabled()) {
      _listenerLogger.debug(addDebugInfo(message, handler, listener));
    } else if (_logger.isDebugEnabled()) {
      // this is the "main" debug logger
      _logger.debug(addDebugInfo(message, handler, listener));
    }
    status.addToEventLog(message);
  }

  /**
   * The only arguments are the handle (or "-") and the active flag.
   */
  private MessageFormatter getWhereMessage(String format, Status status, SASSubmitHandler handler, LanguageEventsListener listener) {

    Integer isActive = status.isActive() ? 1 : 0;
    IntHolder handleHolder = listener.getHandleHolder();
    Object listenerValue = handleHolder == null ? "-" : Integer.valueOf(handleHolder.value);
    return IQDataServicesResourceBundle.getMessageFormatter(format, listenerValue, isActive);
  }

  /**
   * These location messages go to the listener logger at debug and are also added to the event
   * log.
   */
  private synchronized void logConnectionPoint(String where, Status status, SASSubmitHandler handler,
      LanguageEventsListener listener) {

    MessageFormatter message = getWhereMessage(HANDLER_CONNECTIONPOINT, status, handler, listener);
    if (_listenerLogger.isDebugEnabled()) {
      _listenerLogger.debug(addDebugInfo(message, where, handler, listener));
    }
    status.addToEventLog(message);
  }

  private synchronized void logStartingListener(String where, Status status, SASSubmitHandler handler,
      LanguageEventsListener listener) {

    MessageFormatter message = getWhereMessage(HANDLER_STARTINGLISTENER, status, handler, listener);
    if (_listenerLogger.isDebugEnabled()) {
      _listenerLogger.debug(addDebugInfo(message, where, handler, listener));
    }
    status.addToEventLog(message);
  }

  private synchronized void logListenerStarted(String where, Status status, SASSubmitHandler handler,
      LanguageEventsListener listener) {

    MessageFormatter message = getWhereMessage(HANDLER_LISTENERSTARTED, status, handler, listener);
    if (_listenerLogger.isDebugEnabled()) {
      _listenerLogger.debug(addDebugInfo(message, where, handler, listener));
    }
    status.addToEventLog(message);
  }

  private synchronized void logStatementSubmitted(String where, Status status, SASSubmitHandler handler,
      LanguageEventsListener listener) {

    // Logged on the main logger instead of the listener logger.
    MessageFormatter message = getWhereMessage(HANDLER_SUBMITTEDSTATEMENT, status, handler, listener);
    if (_logger.isDebugEnabled()) {
      _logger.debug(addDebugInfo(message, where, handler, listener));
    }
    status.addToEventLog(message);
  }

  /**
   * The processing, unknown-event and finished messages wrap the event's text and are added to the
   * event log.
   */
  private synchronized void logProcessingEvent(Event event, Status status, SASSubmitHandler handler,
      LanguageEventsListener listener) {

    MessageFormatter message = getEventMessage(HANDLER_PROCESSING_EVENT, event, status, handler, listener);
    if (_listenerLogger.isDebugEnabled()) {
      _listenerLogger.debug(addDebugInfo(message, handler, listener));
    }
    status.addToEventLog(message);
  }

  private synchronized void logUnknownEventType(Event event, Status status, SASSubmitHandler handler,
      LanguageEventsListener listener) {

    MessageFormatter message = getEventMessage(HANDLER_UNKNOWN_EVENT, event, status, handler, listener);
    if (_listenerLogger.isDebugEnabled()) {
      _listenerLogger.debug(addDebugInfo(message, handler, listener));
    }
    status.addToEventLog(message);
  }

  private synchronized void logFinishedEvent(Event event, Status status, SASSubmitHandler handler,
      LanguageEventsListener listener) {

    MessageFormatter message = getEventMessage(HANDLER_FINISHED_EVENT, event, status, handler, listener);
    if (_listenerLogger.isDebugEnabled()) {
      _listenerLogger.debug(addDebugInfo(message, handler, listener));
    }
    status.addToEventLog(message);
  }

  /**
   * While the submit is still OK, an ignored submit-complete, step-error or global-statement-error
   * event is logged as a warning, since it could have changed the outcome. Other ignored events,
   * and every event after a failure, are logged only at debug.
   */
  private synchronized void logIgnoringEvent(String where, Event event, Status status,
      SASSubmitHandler handler, LanguageEventsListener listener) {

    MessageFormatter message = null;
    boolean afterOk = status.isSubmitOK();
    if (afterOk) {
      message = getEventMessage(HANDLER_IGNORED_EVENT_AND_AFTER_OK, event, status, handler, listener);
      boolean isImportantOperation = ( ((event instanceof EventSubmitComplete)
                                     || (event instanceof EventStepError)
                                     || (event instanceof EventGlobalstmtError)) );
      if (isImportantOperation) {
        if (_listenerLogger.isEnabled(Level.WARN)) {
          _listenerLogger.warn(addDebugInfo(message, event, handler, listener));
        }
      } else {
        if (_listenerLogger.isDebugEnabled()) {
          _listenerLogger.debug(addDebugInfo(message, event, handler, listener));
        }
      }
    } else {
      message = getEventMessage(HANDLER_IGNORED_EVENT_AND_AFTER_ERROR, event, status, handler, listener);
      if (_listenerLogger.isDebugEnabled()) {
        _listenerLogger.debug(addDebugInfo(message, event, handler, listener));
      }
    }
    status.addToEventLog(message);
  }

  /**
   * Adds up to three event log entries: the context message, the exception text and, when it
   * differs from the exception, the root cause. The full stack trace goes to the error log.
   */
  private synchronized void logExceptionDuringEvent(final Event event, final RuntimeException e,
      final Status status, final SASSubmitHandler handler, final LanguageEventsListener listener) {

    Integer isActive = status.isActive() ? 1 : 0;

    IntHolder handleHolder = listener.getHandleHolder();
    Object listenerValue = handleHolder == null ? "-" : Integer.valueOf(handleHolder.value);

    ConnectionPoint connectionPoint = listener.getConnectionPoint();

    MessageFormatter message = IQDataServicesResourceBundle.getMessageFormatter(HANDLER_ENCOUNTERED_EXCEPTION, listenerValue,
        isActive, event.getText(), event, handleHolder, connectionPoint, handler);
    if (_listenerLogger.isEnabled(Level.ERROR)) {
      _listenerLogger.error(message.toString(), e);
    }

    status.addToEventLog(message);

    status.addToEventLog(IQDataServicesResourceBundle.getMessageFormatter(HANDLER_EXCEPTION_TEXT, listenerValue, isActive,
        e));

    Throwable rootCause = ChainedException.getRootException(e);
    if (rootCause != null && rootCause != e) {
      status.addToEventLog(IQDataServicesResourceBundle.getMessageFormatter(HANDLER_CAUSED_BY_TEXT, listenerValue, isActive,
          rootCause));
    }
  }

  private synchronized void logStoppingListener(String where, Status status, SASSubmitHandler handler,
      LanguageEventsListener listener) {

    MessageFormatter message = getWhereMessage(HANDLER_STOPPINGLISTENER, status, handler, listener);
    if (_listenerLogger.isDebugEnabled()) {
      _listenerLogger.debug(addDebugInfo(message, where, handler, listener));
    }
    status.addToEventLog(message);
  }

  /**
   * Unlike the other location messages, this one is not added to the event log.
   */
  private synchronized void logListenerStopped(String where, Status status, SASSubmitHandler handler,
      LanguageEventsListener listener) {

    MessageFormatter message = getWhereMessage(HANDLER_LISTENERSTOPPED, status, handler, listener);
    if (_listenerLogger.isDebugEnabled()) {
      _listenerLogger.debug(addDebugInfo(message, where, handler, listener));
    }
  }

  /**
   * The three main values are always added to the event log, and the timed-out flag only when it
   * is true. The logger order here is main, listener, status, the reverse of logStatusChanged.
   */
  private synchronized void logFinalValues(String where, Status status, SASSubmitHandler handler,
      LanguageEventsListener listener) {

    boolean isSubmitOK = status.isSubmitOK();
    boolean isFinished = status.isSubmitFinished();
    boolean isGlobalError = status.isGlobalStmtError();

    MessageFormatter message2 = getFinalValueMessage(HANDLER_FINALVALUE, labelSubmitOk, isSubmitOK, status, handler, listener);
    MessageFormatter message3 = getFinalValueMessage(HANDLER_FINALVALUE, labelSubmitFinished, isFinished, status, handler, listener);
    MessageFormatter message4 = getFinalValueMessage(HANDLER_FINALVALUE, labelSubmitGlobalStmtError, isGlobalError, status, handler, listener);

    boolean isSubmitTimedOut = status.isSubmitTimedOut();
    if (isSubmitTimedOut) {
      MessageFormatter message5 = getFinalValueMessage(HANDLER_FINALVALUE, "\"isSubmitTimedOut\"", isSubmitTimedOut, status, handler, listener);

      if (_logger.isDebugEnabled()) {
        _logger.debug(addDebugInfo(message5, where, handler, listener));
      } else if (_listenerLogger.isDebugEnabled()) {
        _listenerLogger.debug(addDebugInfo(message5, where, handler, listener));
      } else if (_statusLogger.isDebugEnabled()) {
        _statusLogger.debug(addDebugInfo(message5, where, handler, listener));
      }

      status.addToEventLog(message5);
    }

    if (_logger.isDebugEnabled()) {
      _logger.debug(addDebugInfo(message2, where, handler, listener));
      _logger.debug(addDebugInfo(message3, where, handler, listener));
      _logger.debug(addDebugInfo(message4, where, handler, listener));
    } else if (_listenerLogger.isDebugEnabled()) {
      _listenerLogger.debug(addDebugInfo(message2, where, handler, listener));
      _listenerLogger.debug(addDebugInfo(message3, where, handler, listener));
      _listenerLogger.debug(addDebugInfo(message4, where, handler, listener));
    } else if (_statusLogger.isDebugEnabled()) {
      _statusLogger.debug(addDebugInfo(message2, where, handler, listener));
      _statusLogger.debug(addDebugInfo(message3, where, handler, listener));
      _statusLogger.debug(addDebugInfo(message4, where, handler, listener));
    }

    status.addToEventLog(message2);
    status.addToEventLog(message3);
    status.addToEventLog(message4);
  }

  /**
   * The addDebugInfo overloads append the handle holder, connection point and handler to a
   * message. They differ in the extra context they add: the request, the event, a location prefix,
   * or nothing.
   */
  private String addDebugInfo(MessageFormatter message, ServerRequest request, SASSubmitHandler handler,
      LanguageEventsListener listener) {
    IntHolder handleHolder = listener.getHandleHolder();
    ConnectionPoint connectionPoint = listener.getConnectionPoint();
    StringBuffer buffer = new StringBuffer(message.toString());
    buffer.append(" (request=").append(request)
          .append(", handleHolder=").append(handleHolder)
          .append(", cp=").append(connectionPoint)
          .append(", handler=").append(handler)
          .append(")");
    return buffer.toString();
  }

  private String addDebugInfo(MessageFormatter message, Event event, SASSubmitHandler handler,
      LanguageEventsListener listener) {
    IntHolder handleHolder = listener.getHandleHolder();
    ConnectionPoint connectionPoint = listener.getConnectionPoint();
    StringBuffer buffer = new StringBuffer(message.toString());
    buffer.append(" (event=").append(event)
          .append(", handleHolder=").append(handleHolder)
          .append(", cp=").append(connectionPoint)
          .append(", handler=").append(handler)
          .append(")");
    return buffer.toString();
  }

  /**
   * This overload puts the location first, as "where: message (...)".
   */
  private String addDebugInfo(MessageFormatter message, String where, SASSubmitHandler handler,
      LanguageEventsListener listener) {
    IntHolder handleHolder = listener.getHandleHolder();
    ConnectionPoint connectionPoint = listener.getConnectionPoint();
    StringBuffer buffer = new StringBuffer(where);
    buffer.append(": ").append(message)
          .append(" (handleHolder=").append(handleHolder)
          .append(", cp=").append(connectionPoint)
          .append(", handler=").append(handler)
          .append(")");
    return buffer.toString();
  }

  private String addDebugInfo(MessageFormatter message, SASSubmitHandler handler,
      LanguageEventsListener listener) {
    IntHolder handleHolder = listener.getHandleHolder();
    ConnectionPoint connectionPoint = listener.getConnectionPoint();
    StringBuffer buffer = new StringBuffer(message.toString());
    buffer.append(" (handleHolder=").append(handleHolder)
          .append(", cp=").append(connectionPoint)
          .append(", handler=").append(handler)
          .append(")");
    return buffer.toString();
  }

  /**
   * The full exception chain is written only at debug, while the root cause is always logged as an
   * error with the given message.
   */
  private void logExecutionException(final String where, final Exception e, final Throwable e2, final String msg, final Status status,
      final SASSubmitHandler handler) {
    if (_logger.isDebugEnabled()) {
      _logger.debug(where + ": ==== Exception Submitting SAS Statements ====", e);
    }
    _logger.error(msg, e2);
  }

  private void logLanguageServiceContinue(String where, SASSubmitHandler handler) {
    if (_logger.isDebugEnabled()) {
      _logger.debug(where + ": Continue...");
    }
  }

  private void logLanguageServiceReset(String where, SASSubmitHandler handler) {
    if (_logger.isDebugEnabled()) {
      _logger.debug(where + ": Reset...");
    }
  }

  private void logLanguageServiceCancel(final String where, SASSubmitHandler handler) {
    if (_logger.isDebugEnabled()) {
      _logger.debug(where + ": Cancel...");
    }
  }

  private void logExecutionCompleteStatus(final String where, final Status status, SASSubmitHandler handler) {
    if (_logger.isDebugEnabled()) {
      _logger.debug(where + ": Summit OK = " + status.isSubmitOK());
    }
  }

  /**
   * At debug, the whole server log held by the context is written together with the failing code.
   */
  private void logExecutionFailure(final String where, final ExecutionContext context, final String sasStatementString, final Status status,
      SASSubmitHandler handler) {
    if (_logger.isDebugEnabled()) {
      _logger.debug(where + ": An error occurred while attempting to submit statements to SAS.  SAS Statement: " + sasStatementString + "\n"
          + context.getSASLog());
    }
  }

  /**
   * The elapsed time is measured from the startTime returned by logExecutionStarting.
   */
  private void logExecutionComplete(final String where, final Status status, SASSubmitHandler handler, long start) {
    if (_logger.isDebugEnabled()) {
      _logger.debug(where + ": ==== Submit complete (_submitOk=" + status.isSubmitOK() + ") ====");
    }
    if (_perfDSLogger.isDebugEnabled()) {
      long end = System.currentTimeMillis();
      ExtraLoggingContexts.debugLogDataServerPerformance("< done (" + (end - start) + "ms)");
    }
  }

  /**
   * Returns 0 unless the performance logger is at debug, in which case it returns the current
   * time.
   */
  private long logExecutionStarting(String where, String sasStatementString, boolean aSyncState, boolean readSASLog, Status status,
      SASSubmitHandler handler) {
    if (_logger.isDebugEnabled()) {
      _logger.debug(where + ": ==== Submitting SAS Statements (aSync=" + aSyncState + ", readLogAfter=" + readSASLog + ") ====");
      _logger.debug(sasStatementString);
    }
    long startTime = 0;
    if (_perfDSLogger.isDebugEnabled()) {
      ExtraLoggingContexts.debugLogDataServerPerformance("> Submitting relational SAS code.  (aSync=" + aSyncState + ", readLogAfter="
          + readSASLog + ")" + "  code=" + sasStatementString);
      startTime = System.currentTimeMillis();
    }
    return startTime;
  }

  private void logChangingLanguageServiceSyncState(String where, boolean asyncState, boolean savedAsyncState, Status status,
      SASSubmitHandler handler) {
    if (_logger.isDebugEnabled()) {
      _logger.debug(where + ": <start> ASYNC = " + asyncState + "(will restore ASYNC to " + savedAsyncState + ")");
    }
  }

  private void logRestoringLanguageServiceAsync(String where, boolean asyncState, boolean savedAsyncState, Status status,
      SASSubmitHandler handler) {
    if (_logger.isDebugEnabled()) {
      _logger.debug(where + ": <end> ASYNC = " + asyncState + "(restoring ASYNC to " + savedAsyncState + ")");
    }
  }

  private void logFinallyStoppingListener(String where, Status status, SASSubmitHandler handler,
      LanguageEventsListener listener) {
    if (_logger.isDebugEnabled()) {
      _logger.debug(where + ": finally{} - stop listening");
    }
  }

  private void logFinallyStoppedListener(String where, Status status, SASSubmitHandler handler,
      LanguageEventsListener listener) {
    if (_logger.isDebugEnabled()) {
      _logger.debug(where + ": finally{} - stopped listening");
    }
  }

  /**
   * Writes the code with its length; for example, %let x=1; is written as "[%let x=1;] len=9".
   */
  private void logSasStatmentToSubmit(String where, String sasStatementString, Status status,
      SASSubmitHandler handler, LanguageEventsListener listener) {
    if (_logger.isDebugEnabled()) {
      int len = sasStatementString.length();
      _logger.debug("----------------------------------------------------------");
      _logger.debug("[" + sasStatementString + "] len=" + len);
    }
  }

  private void logLockingObject(String where, Status status, SASSubmitHandler handler,
      LanguageEventsListener listener) {
    if (_logger.isDebugEnabled()) {
      _logger.debug(where + ": lock event processing and handling on " + handler);
    }
  }

  private void logUsingAsynchronous(String where, Status status, SASSubmitHandler handler) {
    if (_logger.isDebugEnabled()) {
      _logger.debug(where + ": asynchronous submit being used");
    }
  }

  private void logUsingSynchronous(String where, Status status, SASSubmitHandler handler) {
    if (_logger.isDebugEnabled()) {
      _logger.debug(where + ": synchronous submit being used");
    }
  }

  private void logProcessingFinishedStatus(String where, Status status, SASSubmitHandler handler,
      LanguageEventsListener listener) {
    if (status.isSubmitFinished()) {
      if (_logger.isDebugEnabled()) {
        _logger.debug(where + ": Submit looks finished (_submitOk=" + status.isSubmitOK() + ")");
      }
    } else {
      if (_logger.isDebugEnabled()) {
        _logger.debug(where + ": Submit does not look finished (_submitOk=" + status.isSubmitOK() + ")");
      }
    }
  }

  private void logWaitingForEvent(String where, Status status, SASSubmitHandler handler,
      LanguageEventsListener listener) {
    if (_logger.isDebugEnabled()) {
      _logger.debug(where + ": suspending lock on " + handler + " to wait for an event...");
    }
  }

  /**
   * Per-pass state is written only when debug logging and the verbose system property are both on.
   */
  private void logIterationOfProcessing(String where, int i, Status status, SASSubmitHandler handler,
      LanguageEventsListener listener) {
    if (_logger.isDebugEnabled()) {
      // this one is only for experts, because it's so damn noisy...
      final boolean verboseInfo = IQSystemProperties.isVerboseLoggingEnabled();
      if (verboseInfo) {
        _logger.debug(where + ": Listener state after iteration=" + i + ", _submitOk=" + status.isSubmitOK()
            + ", _submitFinished=" + status.isSubmitFinished());
      }
    }
  }

  private void logStartOfProcessing(String where, long maxSubmitMilliSeconds,
      long waitIntervalMilliSeconds, long startMillis, Status status, SASSubmitHandler handler,
      LanguageEventsListener listener) {
    if (_logger.isDebugEnabled()) {
      _logger.debug(where + ": timeout interval=" + waitIntervalMilliSeconds + " ms" + ", maxWait=" + maxSubmitMilliSeconds + " ms"
          + ", startMillis=" + startMillis + " ms");
    }
  }

  /**
   * Decides from the measured time whether the wait ended by notify or by timeout, allowing 10 ms
   * of slack. With a 50 ms interval, 12 ms counts as a notify and 45 ms as a timeout. Intervals
   * under 10 ms are always reported as timeouts.
   */
  private long logMessageAboutWaiting(String where, long startWait, long waitIntervalMilliSeconds,
      Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
    if (_logger.isDebugEnabled()) {
      _logger.debug(where + ":regained lock on " + handler + " after waiting on an event.");
    }
    long waited = System.currentTimeMillis() - startWait;
    // ... leave an amount for roundoff
    if (waited <= waitIntervalMilliSeconds - 10) {
      // notify in time
      if (_logger.isDebugEnabled()) {
        _logger.debug(where + ":awoke to a notify after " + waited + "ms" + " (timeout=" + waitIntervalMilliSeconds + "ms)");
      }
    } else {
      // time out!
      if (_logger.isDebugEnabled()) {
        _logger.debug(where + ":timed out while waiting for event" + " (timeout=" + waitIntervalMilliSeconds + "ms)");
      }
    }

    return waited;
  }

  /**
   * Formats the constant patterns below with MessageFormat directly. The choice format turns an
   * active flag of 0 into "(inactive)" and 1 into nothing, giving for example "Handler
   * #7(inactive): ..." for handle 7.
   */
  private String getLockMessage(String msgFormat, String lockLocation, Object lockObject,
      Status status, SASSubmitHandler handler, LanguageEventsListener listener) {
    Integer isActive = status.isActive() ? 1 : 0;

    IntHolder handleHolder = listener.getHandleHolder();
    Object listenerValue = handleHolder == null ? "-" : Integer.valueOf(handleHolder.value);

    return MessageFormat.format(msgFormat, listenerValue, isActive, lockLocation, lockObject);
  }

  /**
   * Pattern arguments: 0 is the handle or "-", 1 the active flag, 2 the location, and 3 the lock
   * object.
   */
  private static final String HANDLER_REQUESTING_HANDLER_LOCK = "Handler #{0}{1,choice,0#(inactive)|1#}: {2} - Requesting lock on {3} to start processing events...";

  private static final String HANDLER_OBTAINED_HANDLER_LOCK = "Handler #{0}{1,choice,0#(inactive)|1#}: {2} - Obtained lock on {3} to start processing events.";

  private static final String HANDLER_NOTIFYING_THREADS_LOCK = "Handler #{0}{1,choice,0#(inactive)|1#}: {2} - After processing event, notify all threads waiting on lock {3}.";

  private static final String HANDLER_INTERRUPTED_NOTIFYING_LOCK = "Handler #{0}{1,choice,0#(inactive)|1#}: {2} - After handler interrupted, notify all threads waiting on lock {3}.";

  private static final String HANDLER_RELEASING_HANDLER_LOCK = "Handler #{0}{1,choice,0#(inactive)|1#}: {2} - After finished processing events, releasing lock on {3}.";

  private static final String LISTENER_REQUESTING_HANDLER_LOCK = "Listener #{0}{1,choice,0#(inactive)|1#}: {2} - Requesting lock on {3} to process request...";

  private static final String LISTENER_OBTAINED_HANDLER_LOCK = "Listener #{0}{1,choice,0#(inactive)|1#}: {2} - Obtained lock on {3} to process request.";

  private static final String LISTENER_NOTIFYING_HANDLER_LOCK = "Listener #{0}{1,choice,0#(inactive)|1#}: {2} - After processing of request, notify all threads waiting on lock {3}.";

  private static final String LISTENER_RELEASING_HANDLER_LOCK = "Listener #{0}{1,choice,0#(inactive)|1#}: {2} - After processing of request, release lock on {3}.";

  /**
   * The handler-side lock messages go to the main logger; the listener-side ones further down go
   * to the listener logger.
   */
  private synchronized void logHandlerRequestingLock(String lockLocation, Status status, SASSubmitHandler handler,
      LanguageEventsListener listener) {
    if (_logger.isDebugEnabled()) {
      String message = getLockMessage(HANDLER_REQUESTING_HANDLER_LOCK, lockLocation, handler, status, handler, listener);
      _logger.debug(message);
    }
  }

  private synchronized void logHandlerObtainedLock(String lockLocation, Status status, SASSubmitHandler handler,
      LanguageEventsListener listener) {
    if (_logger.isDebugEnabled()) {
      String message = getLockMessage(HANDLER_OBTAINED_HANDLER_LOCK, lockLocation, handler, status, handler, listener);
      _logger.debug(message);
    }
  }

  private synchronized void logHandlerInterruptedNotifyingLock(String lockLocation, Status status,
      SASSubmitHandler handler, LanguageEventsListener listener) {
    if (_logger.isDebugEnabled()) {
      String message = getLockMessage(HANDLER_INTERRUPTED_NOTIFYING_LOCK, lockLocation, handler, status, handler, listener);
      _logger.debug(message);
    }
  }

  private synchronized void logHandlerNotifyingLock(String lockLocation, Status status, SASSubmitHandler handler,
      LanguageEventsListener listener) {
    if (_logger.isDebugEnabled()) {
      String message = getLockMessage(HANDLER_NOTIFYING_THREADS_LOCK, lockLocation, handler, status, handler, listener);
      _logger.debug(message);
    }
  }

  private synchronized void logHandlerReleasingLock(String lockLocation, Status status, SASSubmitHandler handler,
      LanguageEventsListener listener) {
    if (_logger.isDebugEnabled()) {
      String message = getLockMessage(HANDLER_RELEASING_HANDLER_LOCK, lockLocation, handler, status, handler, listener);
      _logger.debug(message);
    }
  }

  private synchronized void logListenerRequestingLock(String lockLocation, Status status, SASSubmitHandler handler,
      LanguageEventsListener listener) {
    if (_listenerLogger.isDebugEnabled()) {
      String message = getLockMessage(LISTENER_REQUESTING_HANDLER_LOCK, lockLocation, handler, status, handler, listener);
      _listenerLogger.debug(message);
    }
  }

  private synchronized void logListenerObtainedLock(String lockLocation, Status status, SASSubmitHandler handler,
      LanguageEventsListener listener) {
    if (_listenerLogger.isDebugEnabled()) {
      String message = getLockMessage(LISTENER_OBTAINED_HANDLER_LOCK, lockLocation, handler, status, handler, listener);
      _listenerLogger.debug(message);
    }
  }

  private synchronized void logListenerNotifyingLock(String lockLocation, Status status, SASSubmitHandler handler,
      LanguageEventsListener listener) {
    if (_listenerLogger.isDebugEnabled()) {
      String message = getLockMessage(LISTENER_NOTIFYING_HANDLER_LOCK, lockLocation, handler, status, handler, listener);
      _listenerLogger.debug(message);
    }
  }

  private synchronized void logListenerReleasingLock(String lockLocation, Status status, SASSubmitHandler handler,
      LanguageEventsListener listener) {
    if (_listenerLogger.isDebugEnabled()) {
      String message = getLockMessage(LISTENER_RELEASING_HANDLER_LOCK, lockLocation, handler, status, handler, listener);
      _listenerLogger.debug(message);
    }
  }

  /**
   * The tokenizer also returns each newline, and a newline right after text is skipped, so only
   * empty lines produce a bare prefix. For example, "a\n\nb" logs "what: a", then "what: ", then
   * "what: b".
   */
  private void outputToLog(String what, String sasStatementString) {

    StringTokenizer st = new StringTokenizer(sasStatementString, "\n", true);
    boolean skipCr = false;
    while (st.hasMoreTokens()) {
      String string = st.nextToken();
      if (string.equals("\n")) {
        if (!skipCr) {
          _logger.info(what + ": ");
        }
        skipCr = false;
      } else {
        _logger.info(what + ": " + string);
        skipCr = true;
      }
    }
  }
  
  /**
   * Adds the whole server log, then queries macro variables only when the status event log has
   * entries. With an empty event log nothing more is added, not even the no-error message.
   */
  private void silentError(final ExecutionContext context,
		  final StringBuffer statementErrors,
		  final ILanguageService languageService,
		  final IWorkspace workspace,
		  final Status status) {

    _logger.info("**** silent error condition ****");

    // there was a problem reading the log, if we don't have an exception detail
    // available we will manually read the error message from the log. Because this
    // shouldn't occur we want to give the user as much information as we can, so
    // we give them the whole SAS Log.
    //

    statementErrors.append(context.getSASLog());

    // try to get additional details just in case that's helpful.
    if (!status.getEventLog().isEmpty()) {
      silentError(languageService, workspace, status, statementErrors);
    }
  }

  /**
   * Resets the service, then reads SYSERR, SYSERRORTEXT, SYSCC and SYSRC through the data service.
   * A non-blank SYSERRORTEXT counts as the found error, and those four values are appended;
   * otherwise every macro variable is appended, followed by a no-error message built with the
   * event log.
   */
  private void silentError(final ILanguageService languageService,
      final IWorkspace workspace,
      final Status status,
      final StringBuffer statementErrors) {

    boolean foundErr = false;

    try {
      _logger.info("--- querying server for vars ---");

      Set<String> macroNames = new LinkedHashSet<String>();
      macroNames.add( "SYSERR"                 );
      macroNames.add( "SYSERRORTEXT"           );
      macroNames.add( "SYSCC"                  );
      macroNames.add( "SYSRC"                  );

      _logger.info( "   " + macroNames );

      // reset the language service before querying the macro variables
      try {
        // The debug line reuses doReset's location text.
        logLanguageServiceReset("doReset()", this);
        languageService.Reset();

        IDataService dataService = IOMServerUtils.GetIDataService(workspace);
        // Requested names that the view does not report stay in the map with a null value, which
        // the blank check below treats like empty text.
        Map<String,String> outputMacroVariables = getMacroVarValues(dataService, "SYSERR", "SYSERRORTEXT", "SYSCC", "SYSRC");
        _logger.info("Results:");
        for (Map.Entry<String, String> output: outputMacroVariables.entrySet()) {
          _logger.info("  " + output.getKey() + "='" + output.getValue());
        }
        String sysErrorText = outputMacroVariables.get("SYSERRORTEXT");
        // Example: a SYSERRORTEXT of null or "   " leads to the full listing, while "ERROR: x"
        // leads to the selected listing and sets foundErr.
        if (sysErrorText == null || sysErrorText.trim().length() <= 0) {

          _logger.info("--- querying server for _ALL_ vars ---");

          Map<String,String> allMacroVariables = getMacroVarValues(dataService);
          statementErrors.append("\nALL server SAS Macro Variables:\n");

          _logger.info("Results:");
          for (Map.Entry<String,String> entry : allMacroVariables.entrySet()) {
            _logger.info("  " + entry.getKey() + "='" + entry.getValue());
            statementErrors.append(entry.getKey() + "='" + entry.getValue() + "'\n");
          }
        } else {
          statementErrors.append("\nSelected server SAS Macro Variables:\n");
          for (Map.Entry<String,String> entry : outputMacroVariables.entrySet()) {
            statementErrors.append(entry.getKey() + "='" + entry.getValue() + "'\n");
          }
          foundErr = true;
        }
        _logger.info("--- done querying server for vars ---");

      } catch (GenericError e) {

        // A GenericError or SystemException from the reset or the queries is logged or recorded
        // and ends the variable search; any other exception reaches the outer catch.
        if (_logger.isEnabled(Level.ERROR)) {
          _logger.error(e.getLocalizedMessage(), e);
        }

      } catch (SystemException e) {

        status.addToEventLog("languageService.Reset() failed: " + e.toString());

      }
    } catch (Exception e) {

      Throwable e2 = ChainedException.getRootException(e);
      logExecutionException("execute()", e, e2, "Error reading SYSERR and SYSERRORTEXT from server.", status, this);
    }

    // Also reached when the queries failed, so the exception text still says that no error was
    // found in the log.
    if (!foundErr) {
      MessageFormatter errorMsg = IQDataServicesResourceBundle.getMessageFormatter("SASSubmitInstruction.noErrorFoundInLog.txt");
      MessageFormatter message = Reason.getMessageFormatter(errorMsg, status.getEventLog(), true);
      statementErrors.append(message.toString());
    }
  }

  /**
   * Set the lineSize and pageSize for viewing the SAS Log.
   * 
   * @param async
   * @param context
   * @param lineSize
   * @param pageSize
   * @throws ExecutionException
   */
  public void setSASLogPageDimensions(boolean async, ExecutionContext context, String lineSize, String pageSize) throws ExecutionException {

    // Each non-null size is sent as its own OPTIONS statement, for example "132" gives OPTIONS
    // LINESIZE=132;, and the log is read afterwards. A null value skips that statement, and the
    // value is inserted exactly as given.
    if (lineSize != null) {
      String text = "OPTIONS LINESIZE=" + lineSize + ";";
      execute(async, context, text, true);
    }

    if (pageSize != null) {
      String text = "OPTIONS PAGESIZE=" + pageSize + ";";
      execute(async, context, text, true);
    }
  }

  /**
   * Before we execute any query or metadata that appends anything new at the end of SAS startup
   * code, we want to set two "standard" macro variables back to their default values (in case they
   * have been overwritten by other "bad" code previously executed).
   * 
   * @param async
   * @param context
   * @param ignoreError
   * @throws ExecutionException
   */
  public void clearSessionVars(boolean async, ExecutionContext context, boolean ignoreError) throws ExecutionException {
    // Catches any Throwable. With ignoreError, the failure becomes a warning in the running log
    // and the logger. Otherwise an ExecutionException is rethrown as is, and anything else, errors
    // included, is wrapped in one.
    try {
      String text = CLEAR_SYSCC_FOR_NEW_QUERY;
      execute(async, context, text, true);
    } catch (Throwable e) {
      if (!ignoreError) {
        if (e instanceof ExecutionException) {
          throw (ExecutionException) e;
        } else {
          throw new ExecutionException(e);
        }
      } else {
        String msg = "WARNING: clear session variables failed.";
        context.appendRunningLog(msg + " " + e);
        _logger.warn(msg, e);
      }
    }
  }

  /**
   * Lists every macro variable read through the data service into both the logger and the running
   * log; any failure becomes a warning instead of an exception.
   */
  public void logSessionVarsFromJdbc(ExecutionContext context, IDataService dataService) {
    try {
      Map<String, String> macroVarValues = getMacroVarValues(dataService);
      if (macroVarValues != null) {
        String title = "Startup macro variables (" + macroVarValues.size() + "):";
        _logger.info(title);
        context.appendRunningLog(title + "\n");
        for (Map.Entry<String, String> entry : macroVarValues.entrySet()) {
          String string = "  " + entry.getKey() + "=\"" + entry.getValue() + "\"";
          _logger.info(string);
          context.appendRunningLog(string + "\n");
        }
      }
    } catch (Throwable e) {
      String msg = "WARNING: jdbc get of session vars failed.";
      context.appendRunningLog(msg + " " + e + "\n");
      _logger.warn(msg, e);
    }
  }

  /**
   * Submits %put _all_ with log reading on, so the variables appear in the running log; a failure
   * only produces a warning.
   */
  public void logSessionVarsFromProc(boolean async, ExecutionContext context) {
    try {
      execute(async, context, SHOW_VARIABLES, true);
    } catch (Throwable e) {
      String msg = "WARNING: show session vars failed.";
      context.appendRunningLog(msg + " " + e + "\n");
      _logger.warn(msg, e);
    }
  }

  /**
   * Gets a collection of macro variable values.
   * 
   * @return a <code>Map</code> of key/value pairs, corresponding to the names and values of the
   *         parameters of specified data type
   */
  public static Map<String, String> getMacroVarValues(IDataService dataService, String... macroNames) throws UserException {
    // With no names, every macro variable is returned. Requested names are entered first, in
    // request order and with null values, so names the view does not report stay in the map as
    // null. Found values are stored under the name as read from the view.
    Map<String, String> outputParameterMap = new LinkedHashMap<String, String>();

    final boolean printDebug = _logger.isDebugEnabled();

    final String QUERY = "SELECT scope, name, offset, value FROM sashelp.vmacro";
    final StringBuffer fullQuery = new StringBuffer(QUERY);

    // Example for ("SYSERR", "SYSCC"): the query gains WHERE UPPER(name) in ('SYSERR','SYSCC').
    // Names are upper-cased to match the UPPER applied to the column.
    if (macroNames != null && macroNames.length > 0) {
      String sep = "";
      fullQuery.append(" WHERE UPPER(name) in (");
      for (String name : macroNames) {
        // quotes are doubled so a name cannot break out of the string literal
        fullQuery.append(sep).append("'").append(name.toUpperCase().replace("'", "''")).append("'");
        sep = ",";
        outputParameterMap.put(name, null);
      }
      fullQuery.append(")");
    }
    // Sorting by name and then offset puts the pieces of a long value together and in order, which
    // the merge loop below depends on.
    fullQuery.append(" ORDER BY name, offset, value");

    if (printDebug) {
      _logger.debug("macro results query: " + fullQuery);
    }

    // Declared outside the try, so the finally can disconnect and release it after a failed query
    // or read.
    IDBMSConnection connection = null;
    try {

      Set<String> outputParamNames = new LinkedHashSet<String>();
      if (macroNames != null) {
        for (String outputParameterName : macroNames) {
          outputParamNames.add(outputParameterName.toUpperCase());
        }
      }

      // Out-parameter holders filled by the IOM calls below; most are read only for debug logging.
      IntHolder warning = new IntHolder();
      StringHolder warningMessage = new StringHolder();

      IntHolder bookmarkLength = new IntHolder();
      IntHolder numberColumns = new IntHolder();
      StringSeqHolder columnNames = new StringSeqHolder();
      LongSeqHolder columnTypes = new LongSeqHolder();
      LongSeqHolder columnLengths = new LongSeqHolder();
      StringSeqHolder columnLabels = new StringSeqHolder();
      StringSeqHolder formatNames = new StringSeqHolder();
      ShortSeqHolder formatWidths = new ShortSeqHolder();
      ShortSeqHolder formatDecimals = new ShortSeqHolder();
      ShortSeqHolder formatLengths = new ShortSeqHolder();
      StringSeqHolder informatNames = new StringSeqHolder();
      ShortSeqHolder informatWidths = new ShortSeqHolder();
      ShortSeqHolder informatDecimals = new ShortSeqHolder();
      OctetSeqHolder sortedBy = new OctetSeqHolder();
      IntHolder logicalRecordCount = new IntHolder();
      IntHolder physicalRecordCount = new IntHolder();
      VariableArray2dOfStringHolder characterValues = new VariableArray2dOfStringHolder();
      VariableArray2dOfDoubleHolder numericValues = new VariableArray2dOfDoubleHolder();
      VariableArray2dOfOctetHolder missingNumericValues = new VariableArray2dOfOctetHolder();
      OctetSeqHolder bookmarks = new OctetSeqHolder();
      IntHolder status = new IntHolder();

      // Opens the SQLVIEW connection with an empty second argument; its warnings are only logged.
      connection = dataService.ConnectToDBMS("SQLVIEW", "", warning, warningMessage);
      if (printDebug) {
        _logger.debug("macro results connect: warning=" + warning.value + ", warningMessage=\"" + warningMessage.value + "\"");
      }
      IDataSet iDataSet = connection.ExecuteQuery(fullQuery.toString(), true, bookmarkLength, warning, warningMessage);
      if (printDebug) {
        _logger.debug("macro results execute: warning=" + warning.value + ", warningMessage=\"" + warningMessage.value + "\"");
      }

      iDataSet.GetColumnDefs(new boolean[0], numberColumns, columnNames, columnTypes, columnLengths, columnLabels, formatNames, formatWidths,
          formatDecimals, formatLengths, informatNames, informatWidths, informatDecimals, sortedBy);
      if (printDebug) {
        _logger.debug("macro results numberColumns=" + numberColumns.value);
      }
      List<String> columnNamesList = Arrays.asList(columnNames.value);
      if (printDebug) {
        _logger.debug("macro results columnNames=" + columnNamesList);
      }

      iDataSet.GetRecordCounts(logicalRecordCount, physicalRecordCount);
      if (printDebug) {
        _logger.debug("macro results logicalRecordCount=" + logicalRecordCount.value + ", physicalRecordCount=" + physicalRecordCount.value);
      }

      // Every row counted by GetRecordCounts is read in a single call starting at row 0.
      iDataSet.ReadRecords(0, 0, new byte[0], logicalRecordCount.value, 0, characterValues, numericValues, missingNumericValues, bookmarks,
          status);
      if (printDebug) {
        _logger.debug("macro results read: status=" + status.value);
      }

      // Values come back split by type. The code reads the offset from the first numeric column
      // and the name and value from the second and third character columns, matching the select
      // list scope, name, offset, value.
      double[][] doubleValues = numericValues.value;
        
      String[][] stringValues = characterValues.value;
      int rowCount = stringValues.length;

      String currentMacroName = null;
      StringBuffer currentMacroValue = new StringBuffer();

      for (int i = 0; i < rowCount; i++) {

        String[] strings = stringValues[i];
        if (printDebug) {
          _logger.debug("macro results [" + i + "] strings=" + strings.length);
          for (int index = 0; index < strings.length; index++) {
            _logger.debug("macro results [" + i + "] string[" + index + "] = \"" + strings[index] + "\"");
          }
        }

        double[] doubles = doubleValues[i];
        if (printDebug) {
          _logger.debug("macro results [" + i + "] doubles=" + doubles.length);
          for (int index = 0; index < doubles.length; index++) {
            _logger.debug("macro results [" + i + "] double[" + index + "] = " + doubles[index] + "");
          }
        }

        double offset = doubles[0];
        String name = strings[1].trim();
        String value = strings[2].trim();
        if (printDebug) {
          _logger.debug("macro results PUT name=\"" + name + "\", offset=" + offset + ", value=\"" + value + "\"");
        }

        // When the name changes, the collected value of the previous variable is stored and the
        // buffer is cleared.
        if (currentMacroName != null && !currentMacroName.equalsIgnoreCase(name)) {
          if (printDebug) {
            _logger.debug("macro results [" + i + "] PUT name=\"" + currentMacroName + "\", value=\"" + currentMacroValue + "\"");
          }
          outputParameterMap.put(currentMacroName, currentMacroValue.toString());
          // clear the value for the next macro variable
          currentMacroValue.setLength(0);
        }

        // Example: rows (X, 0, "abc"), (X, 200, "def"), (Y, 0, "1") give X = "abc def" and Y =
        // "1". Each piece is trimmed, and pieces after the first are joined with one space.
        if (offset == 0) {
          currentMacroName = name;
        }
        currentMacroValue.append(offset != 0 ? " " : "").append(value);

      }

      // The last variable has no following row to trigger the store, so it is stored here.
      if (currentMacroName != null) {
        if (printDebug) {
          _logger.debug("macro results PUT name=\"" + currentMacroName + "\", value=\"" + currentMacroValue + "\"");
        }
        outputParameterMap.put(currentMacroName, currentMacroValue.toString());
      }

    } finally {
      // Runs even when a call above threw, disconnecting and releasing the connection before the
      // reference is dropped.
      if (connection != null) {
        connection.Disconnect();
        connection._release();
        connection = null;
      }
    }

    return outputParameterMap;
  }

}

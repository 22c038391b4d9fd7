/*
 * Runs the stored processes attached to a data selection, skipping any that already ran on the
 * same user-session connection with the same prompt values and without a later change to the
 * stored process. The constructor collects the RunStoredProcess rules. executeStoredProcesses
 * sends each one down one of two paths by its usage version: 9.2 processes run through the stored
 * process service (executeV1, then execute), and 9.3 processes run as generated PROC STP code
 * submitted to the workspace (executeV2). After a run, an Entry holding a snapshot of the prompt
 * values used is registered on the connection, so later handlers on that connection can detect a
 * repeat. The SAS log of every run is collected in a shared buffer that getLastLog returns.
 * createDescription renders the same rules as text without running anything.
 */
package com.ralnoro.iquery.dataretrieval;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iom.SAS.ILanguageService;
import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.UserSessionConnectionDecorator;
import com.ralnoro.iquery.execution.instructions.ExecutionContext;
import com.ralnoro.iquery.execution.instructions.SASLogReader;
import com.ralnoro.iquery.execution.instructions.SASSubmitHandler;
import com.ralnoro.iquery.execution.util.StoredProcessUtils;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.RunStoredProcess;
import com.ralnoro.iquery.metadata.business.impl.ExtraLoggingContexts;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.physical.StoredProcess;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.IQProcStpV2;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLExpressionAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.RelationalDataSelectionProcessor;
import com.ralnoro.iquery.util.IOMServerUtils;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.prompts.PromptValueNotFoundException;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.TransportException;
import com.ralnoro.services.connection.ConnectionFactoryException;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.storedprocess.Execution2Interface;
import com.ralnoro.services.storedprocess.StoredProcess2Interface;
import com.ralnoro.services.storedprocess.StoredProcess2_Stub;
import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;
import com.ralnoro.util.UsageVersion;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The rule list and the log buffer are instance state with no locking of their own; only the
 * per-rule Entry is synchronized during execution.
 */
@SASScope
public class StoredProcessHandler
{
    /**
     * Source of the rules, prompt values, session, business model and locale used throughout;
     * createDescription allows it to be null.
     */
    private DataSelection _dataSelection;
    /**
     * Rules in the order getObjects returned them, which is also the order in which they are
     * executed and described.
     */
    private List<RunStoredProcess> _storedProcesses;
    /**
     * Log text of the runs in the latest executeStoredProcesses call, one run per
     * newline-separated block; it is emptied only when a rule actually runs.
     */
    private StringBuffer _lastLog = new StringBuffer();

    private final static Logger _logger = LogManager.getLogger(StoredProcessHandler.class);
    /**
     * Timing of service-based executions is written through ExtraLoggingContexts only when this
     * logger has debug enabled.
     */
    private final static Logger _perfSPLogger = LogManager.getLogger("com.ralnoro.iquery.perf.StoredProcess");

    /**
     * Rules are collected right away, so a GenerationException from the data selection surfaces
     * from the constructor.
     */
    public StoredProcessHandler(DataSelection dataSelection) throws GenerationException
    {
        _dataSelection = dataSelection;
        initializeStoredProcessMap();
    }

    private void initializeStoredProcessMap() throws GenerationException
    {

        // A repeat call keeps the same list object and empties it, rather than replacing it.
        if (_storedProcesses == null)
            _storedProcesses = new LinkedList<>();
        else
            _storedProcesses.clear();

        // Only RunStoredProcess objects are taken from the data selection.
        List<RunStoredProcess> rspList = _dataSelection.getObjects(true, RunStoredProcess.class);

        if (!rspList.isEmpty()) {
            _storedProcesses.addAll(rspList);
        }
    }

    /**
     * Iterates over the stored processes and executes them
     * 
     * @param context
     * @exception ExecutionException
     */
    public void executeStoredProcesses(ExecutionContext context) throws ExecutionException
    {
        // Makes sure _lastLog is reset at most once per call, before the first real run, so the
        // logs of all runs in this call accumulate; if every rule is skipped, the previous call's
        // log is kept.
        boolean clearedLog = false;
        ConnectionInterface connection = context.getConnection();
        try {
            // These two lists only feed the mixed-version warning after the loop; execution itself
            // is driven by is92 and is93.
            List<RunStoredProcess> v1spRules = new ArrayList<>();
            List<RunStoredProcess> v2spRules = new ArrayList<>();
            PromptValuesInterface promptValues = _dataSelection.getPromptValues();
            // Rules whose getStoredProcess returns null are passed over without being run or
            // registered.
            for (RunStoredProcess spRule : _storedProcesses) {
                StoredProcess spResource = spRule.getStoredProcess();
                if (spResource != null) {
                    StoredProcessInterface spInterface = spResource.getStoredProcessInterface();
                    UsageVersion usageVersion = spInterface.getUsageVersion();
                    // A usage version that equals neither constant puts the rule in neither list
                    // and runs neither executeV1 nor executeV2.
                    boolean is92 = usageVersion.equals(StoredProcessInterface.NINETWO_VERSION);
                    boolean is93 = usageVersion.equals(StoredProcessInterface.NINETHREE_VERSION);
                    if (is92) {
                        v1spRules.add(spRule);
                    }
                    if (is93) {
                        v2spRules.add(spRule);
                    }
                    // lookup entry associated with resource
                    String spEntityKey = spInterface.getEntityKey();
                    // Returns null unless the connection is a UserSessionConnectionDecorator, so
                    // on any other connection a new Entry is made and the rule is always run.
                    Entry spEntry = hasBeenExecuted(spEntityKey, connection);

                    boolean hasAlreadyBeenExecuted = false;
                    if (spEntry == null) {
                        // need a new entry
                        spEntry = new Entry();
                    }
                    else {
                        // was registered
                        hasAlreadyBeenExecuted = true;
                    }

                    // precautionary locking of entry
                    synchronized (spEntry) {
                        // retrieve the prompt values specific to that stored process
                        PromptValuesInterface spPromptValues = StoredProcessUtils.retrieveStoredProcessPromptValues(spRule, promptValues);

                        // A policy value of 0 forces a run; any other value allows the skip test
                        // below to apply.
                        boolean notForcedToRun = context.getRetrievalPolicy().getPolicyValue() != 0;
                        // A new Entry has no stored snapshot, so this is false until consumed has
                        // been called on it.
                        boolean promptsAlreadyRun = spEntry.hasBeenConsumed(spPromptValues, _dataSelection);
                        // The modify date is passed in milliseconds so the utility can tell
                        // whether the stored process changed since it was last seen.
                        boolean stpIsUnchanged = !StoredProcessUtils.hasStoredProcessBeenUpdated(spInterface, spInterface.getModifyDate().getTime());
                        // All four conditions must hold to skip. Example: policy 1, an Entry found
                        // on the connection, identical prompt map and an unchanged stored process
                        // means no run; changing one prompt value makes promptsAlreadyRun false
                        // and the rule runs again.
                        if (hasAlreadyBeenExecuted && notForcedToRun && // if the run policy does not force a run
                            promptsAlreadyRun && // and the prompts were already run
                            stpIsUnchanged) // and stp was not updated
                        {
                            // The message is built only when debug is enabled, because it calls
                            // toString on the prompt values.
                            if (_logger.isDebugEnabled()) {
                                _logger.debug("Skipping execution of stored process '" + spEntityKey +
                                    (spPromptValues != null ? ("  args: " + spPromptValues.toString()) : "") + "' "
                                    + "since it has already been executed on the connection, " + connection + ""
                                    + (spPromptValues != null ? ", with the same parameters once before" : ")"));
                            }
                        }
                        else {
                            // Cleared lazily here, so a call in which everything is skipped leaves
                            // the earlier log readable through getLastLog.
                            if (!clearedLog) {
                                clearedLog = true;
                                _lastLog.setLength(0);
                            }
                            // A 9.2 rule goes through the stored process service and throws on
                            // failure, so registration below happens only after a run that did not
                            // throw.
                            if (is92) {
                                executeV1(spInterface, spEntityKey, spPromptValues, context);
                            }
                            // A 9.3 rule is turned into PROC STP code and submitted to the
                            // workspace of the context.
                            if (is93) {
                                executeV2(spInterface, spEntityKey, spPromptValues, context);
                            }

                            // The stored process was executed
                            registerAsCompleted(spEntityKey, spPromptValues, spEntry, connection);
                        }
                    }
                }
            }
            // Both paths can run within one call; the warning only records that the data selection
            // mixes the two versions.
            if (!v1spRules.isEmpty() && !v2spRules.isEmpty()) {
                _logger.warn("Both v1 and v2 stored processes found, this is potentially a problem.  The v1 will execute using the 9.2 api and the v2 using PROC STP.");
            }

        } catch (ServiceException e) {
            // Each checked failure from either path is wrapped in the iquery ExecutionException,
            // while ExecutionException thrown by the helpers passes out unchanged.
            throw new ExecutionException(e);
        } catch (RemoteException e) {
            throw new ExecutionException(e);
        } catch (PromptValueNotFoundException e) {
            throw new ExecutionException(e);
        } catch (MetadataException e) {
            throw new ExecutionException(e);
        } catch (GenerationException e) {
            throw new ExecutionException(e);
        } catch (IllegalStateException e) {
            throw new ExecutionException(e);
        }
    }

    /**
     * If the stored process has no server, it logs an info message and returns without running,
     * and the caller still registers the rule as completed.
     */
    private void executeV1(StoredProcessInterface spInterface, String spEntityKey, PromptValuesInterface spPromptValues, ExecutionContext context) throws ServiceException, RemoteException, ExecutionException
    {
        ConnectionInterface connection = context.getConnection();
        // The service-side stored process object is built from the metadata entry for this data
        // selection; prompt values are attached later in execute.
        StoredProcess2Interface sp = StoredProcessUtils.createStoredProcessFromMetadata(spInterface, _dataSelection);
        LogicalServerInterface server = getServer(sp);
        if (server == null) {
            if (_logger.isInfoEnabled()) {
                MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter("StoredProcessHandler.handleStoredProcesses.NoServer.txt");
                _logger.info(formatter);
            }
        }
        else {
            if (_logger.isDebugEnabled()) {
                String text = "Attempting to execute the stored process with unique key:\t" + spEntityKey;
                _logger.debug(text);
            }

            // Failures are reported by execute throwing, so executeV1 itself returns normally on
            // success or when there is no server.
            execute(spPromptValues, sp, connection);
        }
    }

    /**
     * Generates PROC STP code for the stored process, submits it through SASSubmitHandler on the
     * workspace of the context, and appends the resulting SAS log to _lastLog.
     */
    private void executeV2(StoredProcessInterface spInterface, String spEntityKey, PromptValuesInterface spPromptValues, ExecutionContext context) throws IllegalStateException, ServiceException, RemoteException, PromptValueNotFoundException, ExecutionException, MetadataException, GenerationException
    {
        // The same locale used for query generation is used for the generated code, so values are
        // formatted consistently.
        Locale locale = GenerationUtil.getEffectiveComputationalLocale(_dataSelection, context);

        IQProcStpV2 iqProcStpV2 = new IQProcStpV2(_dataSelection.getSession());
        iqProcStpV2.setStoredProcess(spInterface);
        iqProcStpV2.setExecutionContext(context);
        iqProcStpV2.setPromptValues(spPromptValues);
        iqProcStpV2.setComputationLocale(locale);
        // prepareSQL has to run before write, which renders the prepared code.
        iqProcStpV2.prepareSQL();

        SASSubmitHandler submitHandler = new SASSubmitHandler();
        // When debug is enabled, a listing-only rendering is submitted first with a different
        // final flag from the real submission below.
        if (_logger.isDebugEnabled()) {
            iqProcStpV2.setListingOnly(true);
            String spList = iqProcStpV2.write();
            submitHandler.execute(true, context, spList, true);
        }

        // The listing-only flag must be switched back off, or the real submission would send the
        // listing rendering again.
        iqProcStpV2.setListingOnly(false);
        String spCode = iqProcStpV2.write();

        submitHandler.execute(true, context, spCode, false);

        // Null is passed as the error buffer, so unlike the service path, errors in the log are
        // not gathered or checked here.
        String stpLog = readSASLog(context, null);
        _logger.debug(stpLog);

        // A newline separates this log from the logs of earlier runs in the same call.
        if (_lastLog.length() > 0)
            _lastLog.append('\n');
        _lastLog.append(stpLog);
    }

    /**
     * Reads the workspace log through its language service, logs it at info, then resets the log
     * line numbers on that service. A transport failure is logged and yields an empty string;
     * remote and generic IOM errors become ExecutionException.
     */
    private String readSASLog(ExecutionContext context, StringBuffer errorsFound) throws ExecutionException
    {
        String logLines = null;

        try {
            IWorkspace workspace = context.getWorkspace();
            ILanguageService languageService = IOMServerUtils.GetILanguageService(workspace);
            logLines = SASLogReader.getInstance().getSASLog(languageService, errorsFound);
            _logger.info(logLines);

            languageService.ResetLogLineNumbers();
        } catch (TransportException e) {

            if (_logger.isEnabled(Level.ERROR)) {
                MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter("StoredProcessHandler.readSASLog.Exception.txt");
                // logLines holds text here only if the failure came from ResetLogLineNumbers after
                // the read succeeded; otherwise it is null.
                _logger.error(formatter.toString() + ": \n" + logLines, e);
            }
            logLines = "";
        } catch (RemoteException e) {
            MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter("StoredProcessHandler.readSASLog.Exception.txt");
            throw new ExecutionException(formatter, e);
        } catch (GenericError e) {
            MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter("StoredProcessHandler.readSASLog.Exception.txt");
            throw new ExecutionException(formatter, e);
        }

        return logLines;
    }

    /**
     * The connection keeps the Entry object by reference, so the consumed call after registration
     * still updates what the connection holds.
     */
    private void registerAsCompleted(String spEntityKey, PromptValuesInterface promptValues, Entry entry, ConnectionInterface connection)
    {
        // On other connection types nothing is stored, so the Entry is dropped once the loop moves
        // on.
        if (connection instanceof UserSessionConnectionDecorator) {
            ((UserSessionConnectionDecorator)connection).registerStoredProcessAsExecuted(spEntityKey, entry);
        }

        entry.consumed(promptValues, _dataSelection);
    }

    /**
     * Returns the Entry that an earlier handler registered on a user-session connection under this
     * entity key, or null; the cast assumes only Entry objects are stored under these keys.
     */
    private Entry hasBeenExecuted(String spEntityKey, ConnectionInterface connection)
    {
        Entry entry = null;
        if (connection instanceof UserSessionConnectionDecorator) {
            entry = (Entry)((UserSessionConnectionDecorator)connection).hasStoredProcessBeenExecuted(spEntityKey);
        }

        return entry;
    }

    /**
     * @param promptValues
     * @param sp
     * @param connection
     * @throws ExecutionException
     * @throws RemoteException
     */
    private void execute(PromptValuesInterface promptValues, StoredProcess2Interface sp, ConnectionInterface connection) throws ExecutionException, RemoteException
    {
        // Runs one service stored process and judges the outcome. Success needs no thrown
        // execution error, status 3, no reported exceptions, SAS condition code 0 or 4, and no
        // errors found in the log; anything else is logged and thrown as an ExecutionException.
        addParameters(promptValues, sp);
        StringBuffer statementErrors = new StringBuffer();
        com.ralnoro.services.storedprocess.ExecutionException caughtException = null;
        // Starts at 1 so that, if execution throws before the status is read, the status test
        // below also counts as a failure.
        int storedProcessStatus = 1;
        com.ralnoro.services.storedprocess.ExecutionException checkedException = null;
        int sasConditionCode = 0;
        StringBuffer errorsFound = new StringBuffer();
        Execution2Interface spExecutionInterface = null;
        String stpLog = null;
        try {
            spExecutionInterface = executeStoredProcess(sp, connection);

            // catch and report the stored process execution errors
            stpLog = readSASLog(connection, sp, spExecutionInterface, errorsFound);

            if (_lastLog.length() > 0)
                _lastLog.append('\n');
            _lastLog.append(stpLog);

            storedProcessStatus = getStoredProcessStatus(spExecutionInterface);

            // Exceptions are collected only for certain statuses; their messages are joined into
            // statementErrors.
            checkedException = getRootException(spExecutionInterface, storedProcessStatus, statementErrors);

            sasConditionCode = getSasConditionCode(spExecutionInterface, storedProcessStatus);

        } catch (com.ralnoro.services.storedprocess.ExecutionException e1) {
            caughtException = e1;

        } finally {
            // The execution is released whether or not reading it failed; failures while releasing
            // are only logged as warnings, so they never hide the real result.
            if (spExecutionInterface != null) {
                try {
                    spExecutionInterface.destroy();
                } catch (TransportException e) {
                    if (_logger.isEnabled(Level.WARN))
                        _logger.warn(e.toString(), e);
                } catch (IllegalStateException e) {
                    if (_logger.isEnabled(Level.WARN))
                        _logger.warn(e.toString(), e);
                } catch (ConnectionFactoryException e) {
                    if (_logger.isEnabled(Level.WARN))
                        _logger.warn(e.toString(), e);
                }
            }
        }

        // Example: status 3, no exceptions, condition code 4 and an empty errorsFound counts as
        // success; the same run with code 8 fails.
        if (caughtException == null &&
            storedProcessStatus == 3 &&
            checkedException == null &&
            (sasConditionCode == 0 || sasConditionCode == 4) &&
                errorsFound.length() == 0) {
            // No errors found. Log and return
            _logger.debug(_lastLog);
            return;
        }

        // Errors occurred, log and bail.
        MessageFormatter errorMsg = null;
        Exception useException = null;
        if (caughtException != null) {
            useException = caughtException;
            errorMsg = IQDataServicesResourceBundle.getMessageFormatter("StoredProcessHandler.executeStoredProcess.txt");
        }
        else if (checkedException != null) {
            useException = checkedException;
            errorMsg = IQDataServicesResourceBundle.getMessageFormatter("StoredProcessHandler.checkForExceptions.errorText.txt");
        }
        else if (storedProcessStatus != 3) {
            errorMsg = IQDataServicesResourceBundle.getMessageFormatter("StoredProcessHandler.checkForExceptions.RemoteException.txt");
        }
        else if (sasConditionCode != 0) {
            errorMsg = IQDataServicesResourceBundle.getMessageFormatter("StoredProcessHandler.checkForSASConditionCode.fmt.txt", Integer.valueOf(sasConditionCode));
        }
        else if (errorsFound.length() != 0) {
            errorMsg = IQDataServicesResourceBundle.getMessageFormatter("StoredProcessHandler.errorInLog.txt");
            // With no reported exceptions, the errors found in the log become the detail text
            // reported and attached to the exception.
            statementErrors = errorsFound;
        }

        if (_logger.isEnabled(Level.ERROR)) {
            if (useException != null) {
                _logger.error(errorMsg.toString(), useException);
            }
            else {
                _logger.error(errorMsg.toString());
            }
            _logger.error(stpLog);
            _logger.error(statementErrors.toString());
            _logger.error("StoredProcess Status =" + storedProcessStatus);
            _logger.error("SAS ConditionCode =" + sasConditionCode);
        }

        // set a fully-detailed exception into the execution
        ExecutionException e = useException != null ? new ExecutionException(errorMsg, useException) : new ExecutionException(errorMsg);
        // Attaches the message, the stored process log and the error text to the exception, so
        // callers get the full detail along with the throw.
        SASLogReader.prepException(e, errorMsg, stpLog, statementErrors.toString());
        throw e;
    }

    /**
     * @param storedProcess
     * @throws ExecutionException
     */
    private LogicalServerInterface getServer(StoredProcess2Interface storedProcess) throws ExecutionException
    {
        try {
            LogicalServerInterface server = storedProcess.getServer();
            return server;

        } catch (RemoteException e) {
            MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter("StoredProcessHandler.getServer.RemoteException.txt");
            throw new ExecutionException(formatter, e);
        }
    }

    /**
     * @param connection
     * @param spInterface
     * @param spExecutionInterface
     * @param errorsFound
     * @throws ExecutionException
     */
    private String readSASLog(ConnectionInterface connection, StoredProcess2Interface spInterface, Execution2Interface spExecutionInterface, StringBuffer errorsFound) throws ExecutionException
    {
        String logLines = null;

        try {
            logLines = SASLogReader.getInstance().getSASLog(spExecutionInterface, errorsFound);
        } catch (TransportException e) {
            MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter("StoredProcessHandler.readSASLog.Exception.txt");
            if (_logger.isEnabled(Level.ERROR)) {
                _logger.error(formatter.toString() + ": \n" + logLines, e);
            }
            logLines = "";
        } catch (RemoteException e) {
            MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter("StoredProcessHandler.readSASLog.Exception.txt");
            throw new ExecutionException(formatter, e);
        } catch (GenericError e) {
            MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter("StoredProcessHandler.readSASLog.Exception.txt");
            throw new ExecutionException(formatter, e);
        }

        return logLines;
    }

    /**
     * @param storedProcess
     * @param connection
     * @throws com.ralnoro.services.storedprocess.ExecutionException
     * @throws RemoteException
     */
    private Execution2Interface executeStoredProcess(StoredProcess2Interface storedProcess, ConnectionInterface connection) throws com.ralnoro.services.storedprocess.ExecutionException, RemoteException
    {
        Execution2Interface spExecutionInterface = null;

        // the user session is locked while the stored process executes
        SessionContextInterface session = _dataSelection.getSession();
        Object sessionLock = null;

        try {
            // The class name is the owner label passed to the session lock; a lock failure means
            // unlock is skipped and the failure propagates.
            sessionLock = session.lock(this.getClass().getName());
            // Stays 0 unless performance debugging is on, in which case the elapsed time is
            // measured from just before execution.
            long start = 0;

            if (_perfSPLogger.isDebugEnabled()) {
                ExtraLoggingContexts.debugLogStoredProcessPerformance("> Start executing stored process: " + storedProcess.getName());
                start = System.currentTimeMillis();
            }

            // The warning message takes the stored process name as its only format argument.
            if (storedProcess instanceof StoredProcess2_Stub) {
                // remote stored process: executed without the local connection
                Object[] args = new Object[] { storedProcess.getName() };
                if (_logger.isEnabled(Level.WARN))
                    _logger.warn(IQDataServicesResourceBundle.getMessageString("StoredProcessHandler.remoteWarningMsg.fmt.txt", args));
                spExecutionInterface = storedProcess.execute(true, null, false, null);
            }
            else {
                spExecutionInterface = storedProcess.execute(true, null, false, connection);
            }

            if (_perfSPLogger.isDebugEnabled()) {
                long end = System.currentTimeMillis();
                ExtraLoggingContexts.debugLogStoredProcessPerformance("> done SP exec (" + (end - start) + "ms)");
            }
        } finally {
            if (sessionLock != null)
                session.unlock(sessionLock);
        }

        return spExecutionInterface;
    }

    /**
     * @param spExecutionInterface
     * @param storedProcessStatus
     * @throws ExecutionException
     */
    private int getSasConditionCode(Execution2Interface spExecutionInterface, int storedProcessStatus) throws ExecutionException
    {
        int sasConditionCode = 0;

        if (storedProcessStatus != 1 &&
            storedProcessStatus != 2 &&
            storedProcessStatus != 5
        ) {
            try {
                sasConditionCode = spExecutionInterface.getSASConditionCode();
            } catch (RemoteException e) {
                MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter("StoredProcessHandler.checkForSASConditionCode.RemoteException.txt");
                throw new ExecutionException(formatter, e);
            }
        }

        return sasConditionCode;
    }

    /**
     * @param spExecutionInterface
     * @throws ExecutionException
     */
    private int getStoredProcessStatus(Execution2Interface spExecutionInterface) throws ExecutionException
    {
        try {
            int status = spExecutionInterface.getStatus();
            return status;
        } catch (RemoteException e) {
            MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter("StoredProcessHandler.checkForExceptions.RemoteException.txt");
            throw new ExecutionException(formatter, e);
        }
    }

    /**
     * @param spExecutionInterface
     * @param storedProcessStatus
     * @param buffer
     * @throws ExecutionException
     */
    private com.ralnoro.services.storedprocess.ExecutionException getRootException(Execution2Interface spExecutionInterface, int storedProcessStatus, StringBuffer buffer) throws ExecutionException
    {
        com.ralnoro.services.storedprocess.ExecutionException rootException = null;
        try {
            if (storedProcessStatus == 4 ||
                storedProcessStatus == 2) {
                com.ralnoro.services.storedprocess.ExecutionException[] exceptions = spExecutionInterface.getExceptions();
                if (exceptions != null && exceptions.length > 0) {
                    for (int i = 0; i < exceptions.length; i++) {
                        com.ralnoro.services.storedprocess.ExecutionException executionException = exceptions[i];
                        if (executionException != null) {
                            if (rootException == null) {
                                rootException = executionException;
                            }
                            String msg = executionException.getLocalizedMessage();
                            _logger.error(msg, executionException);
                            if (msg != null && msg.length() > 0) {
                                if (buffer.length() > 0)
                                    buffer.append('\n');
                                buffer.append(msg);
                            }
                        }
                    }
                }
            }
            return rootException;
        } catch (RemoteException e) {
            MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter("StoredProcessHandler.checkForExceptions.RemoteException.txt");
            throw new ExecutionException(formatter, e);
        }
    }

    /**
     * @param promptValues
     * @param storedProcess
     * @throws ExecutionException
     */
    private void addParameters(PromptValuesInterface promptValues, StoredProcess2Interface storedProcess) throws ExecutionException
    {
        try {
            if (promptValues != null)
                storedProcess.setParameterValues(promptValues);
        } catch (RemoteException e) {
            MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter("StoredProcessHandler.addParameters.RemoteException.txt");
            throw new ExecutionException(formatter, e);
        } catch (ServiceException e) {
            MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter("StoredProcessHandler.addParameters.RemoteException.txt");
            throw new ExecutionException(formatter, e);
        }
    }

    /**
     * @return Returns the hasStoredProcess.
     */
    public boolean hasStoredProcess()
    {
        return _storedProcesses != null && !_storedProcesses.isEmpty();
    }

    /**
     * Empty until a rule has been run; it reflects only the latest call that ran something.
     */
    public String getLastLog()
    {
        return _lastLog.toString();
    }

    /**
     * Since a stored process may need to be executed in the context of different parameters two stored processes are considered identical if they use the same parameters
     */
    @SASScope
    public static class Entry
    {
        /**
         * Snapshot of prompt ID to value texts from the last completed run; null until consumed is
         * first called.
         */
        private Map<String, List<String>> _values = null;

        /**
         * Builds the prompt map the same way consumed does and compares it with Map equality, so
         * entry order does not matter but the order of values inside each list does. The caller
         * already holds this entry's monitor.
         */
        public boolean hasBeenConsumed(PromptValuesInterface promptValues, DataSelection dataSelection)
        {
            boolean hasBeenConsumed = false;
            if (_values != null) {
                Map<String, List<String>> promptValuesMap = StoredProcessHandler.getPromptValuesMap(promptValues, dataSelection);
                hasBeenConsumed = _values.equals(promptValuesMap);
            }
            return hasBeenConsumed;
        }

        /**
         * Replaces the snapshot with a copy of the new map, so later changes to the caller's
         * prompt values do not affect it.
         */
        public synchronized void consumed(PromptValuesInterface promptValues, DataSelection dataSelection)
        {
            Map<String, List<String>> valuesMap = StoredProcessHandler.getPromptValuesMap(promptValues, dataSelection);
            if (_values == null)
                _values = new LinkedHashMap<>(valuesMap);
            else {
                _values.clear();
                _values.putAll(valuesMap);
            }
        }

    }

    /**
     * Builds an SQL expression whose own prepare and write do nothing; it serves only as a helper
     * for extracting prompt values and rendering them as text, backed by a relational processor
     * for the given data selection.
     */
    private static SQLExpressionAbstract getSQLExpression(DataSelection dataSelection)
    {
        SQLExpressionAbstract sqlAb = new SQLExpressionAbstract() {
            @Override
            public void prepareSQL() throws GenerationException
            {
                // no op
            }

            @Override
            public String writeSQL()
            {
                return null;
            }

        };

        sqlAb.setDataSelection(dataSelection);

        DataSelectionProcessorAbstract dsp = new RelationalDataSelectionProcessor(dataSelection);
        sqlAb.setDataSelectionProcessor(dsp);

        return sqlAb;
    }

    /**
     * Will construct a map in format the PromptId to its values list will be stored as a list
     * 
     * @param promptValues
     * @param dataSelection
     * @return
     */
    public static Map<String, List<String>> getPromptValuesMap(PromptValuesInterface promptValues, DataSelection dataSelection)
    {
        // Null prompt values give an empty map, so two runs without prompt values compare equal in
        // hasBeenConsumed.
        Map<String, List<String>> promptMapping = new LinkedHashMap<>();
        if (promptValues != null) {
            SQLExpressionAbstract sqlAb = getSQLExpression(dataSelection);

            Locale computationalLocale = LocaleUtilities.getDefaultComputationalLocale(dataSelection);
            // Keys follow the order of the prompt group's definitions, and every definition gets
            // an entry, even one with an empty list.
            List<PromptDefinitionInterface> definitions = promptValues.getPromptGroup().getPromptDefinitions(true);

            Iterator<PromptDefinitionInterface> iter = definitions.iterator();
            while (iter.hasNext()) {
                PromptDefinitionInterface pDef = iter.next();
                String definitionId = pDef.getPromptID();
                // Each value is rendered as text with the default computational locale, so the
                // snapshot compares the rendered form rather than the raw objects.
                List<String> definitionValue = extractStrings(sqlAb, promptValues, pDef, computationalLocale);

                promptMapping.put(definitionId, definitionValue);
            }
        }

        return promptMapping;
    }

    /**
     * Renders the values of one prompt as text. It returns an empty list when the value is null
     * and not marked available, and it swallows lookup, metadata and missing-element failures,
     * returning the texts gathered before the failure.
     */
    private static List<String> extractStrings(SQLExpressionAbstract sqlAb, PromptValuesInterface promptValues, PromptDefinitionInterface pDef, Locale computationalLocale)
    {
        List<String> values = new ArrayList<>();
        try {
            Object value = promptValues.getPromptValue(pDef);
            boolean isAvail = promptValues.isPromptValueAvailable(pDef);
            if (value != null || isAvail) {
                int type = pDef.getPromptDataType().getSQLType();
                int expressionType;

                try {
                    expressionType = ExpressionUtil.getExprType(type);
                } catch (IQueryServicesRuntimeException e) {
                    if (_logger.isDebugEnabled()) {
                        _logger.debug(e.getMessage());
                    }
                    // An SQL type that ExpressionUtil rejects falls back to the fixed expression
                    // type 3 instead of failing.
                    expressionType = 3;
                }
                List<Object> pValues = sqlAb.extractValues(pDef, expressionType, value, true);
                Iterator<Object> iterator = pValues.iterator();
                while (iterator.hasNext()) {
                    Object pValue = iterator.next();
                    String text;
                    String sqlValue = sqlAb.extractPromptValueText(pValue, pDef, expressionType, computationalLocale);
                    text = sqlValue;
                    values.add(text);
                }
            }
        } catch (PromptValueNotFoundException e) {
            if (_logger.isDebugEnabled())
                _logger.debug(e.getMessage());
        } catch (MetadataException e) {
            if (_logger.isDebugEnabled())
                _logger.debug(e.getMessage());
        } catch (NoSuchElementException e) {
            if (_logger.isDebugEnabled())
                _logger.debug(e.getMessage());
        }
        return values;

    }

    /**
     * Describes without an execution context, so the locale comes from the data selection's
     * default.
     */
    @Override
    public String toString()
    {
        return createDescription(null);
    }

    /**
     * For each rule, appends the generated PROC STP code (9.3) or a comment naming the entity key
     * and its prompt values (9.2, or 9.3 when generation fails), with a newline between rules. A
     * service or remote failure ends the loop and returns the text built so far.
     */
    public String createDescription(ExecutionContext context)
    {
        final Locale locale;
        if (context == null) {
            if (_dataSelection == null) {
                locale = null;
            }
            else {
                locale = LocaleUtilities.getDefaultComputationalLocale(_dataSelection);
            }
        }
        else {
            // With a context, the effective generation locale is used, the same one executeV2 uses
            // when running.
            locale = GenerationUtil.getEffectiveComputationalLocale(_dataSelection, context);
        }

        StringBuffer description = new StringBuffer();

        if (_storedProcesses != null) {
            try {
                // set when generating the PROC STP code fails; the plain description is written instead
                boolean error = false;

                Iterator<RunStoredProcess> iter = _storedProcesses.iterator();
                while (iter.hasNext()) {
                    RunStoredProcess runStoredProcess = iter.next();
                    // Reset for each rule, so a failed generation only switches that one rule to
                    // the comment form.
                    error = false;
                    StoredProcessInterface storedProcess = runStoredProcess.getStoredProcess().getStoredProcessInterface();

                    // Without a data selection, the stored process's own prompt values stand in
                    // for the selection's.
                    PromptValuesInterface promptValues = _dataSelection == null ? storedProcess.getPromptValues() : _dataSelection.getPromptValues();

                    PromptValuesInterface spPromptValues = StoredProcessUtils.retrieveStoredProcessPromptValues(runStoredProcess, promptValues);

                    UsageVersion usageVersion = storedProcess.getUsageVersion();
                    boolean is92 = usageVersion.equals(StoredProcessInterface.NINETWO_VERSION);
                    boolean is93 = usageVersion.equals(StoredProcessInterface.NINETHREE_VERSION);

                    if (is93) {
                        try {
                            IQProcStpV2 iqProcStpV2 = new IQProcStpV2(_dataSelection == null ? null : _dataSelection.getSession());
                            iqProcStpV2.setStoredProcess(storedProcess);
                            iqProcStpV2.setExecutionContext(context);
                            if (spPromptValues != null) {
                                iqProcStpV2.setPromptValues(spPromptValues);
                            }
                            final Locale procStpLocale;
                            // With no locale from the steps above, the default of the selection's
                            // business model is used, or of the rule's business model when there
                            // is no selection.
                            if (locale == null) {
                                final BusinessModel businessModel;
                                if (_dataSelection == null) {
                                    businessModel = runStoredProcess.getBusinessModel();
                                }
                                else {
                                    businessModel = _dataSelection.getBusinessModel();
                                }
                                procStpLocale = LocaleUtilities.getDefaultComputationalLocale(businessModel);
                            }
                            else {
                                procStpLocale = locale;
                            }
                            iqProcStpV2.setComputationLocale(procStpLocale);
                            iqProcStpV2.prepareSQL();
                            String spCode = iqProcStpV2.write();
                            description.append(spCode);
                        } catch (Exception e) {
                            _logger.error(e);
                            error = true;
                        }
                    }

                    if (is92 || error) {
                        description.append("/* ");
                        description.append(storedProcess.getEntityKey());
                        if (spPromptValues != null) {
                            Map<Object, Object> pvMap = spPromptValues.getPromptValues();
                            Set<Map.Entry<Object, Object>> pvSet = pvMap.entrySet();
                            Iterator<Map.Entry<Object, Object>> it = pvSet.iterator();
                            while (it.hasNext()) {
                                Map.Entry<Object, Object> entry = it.next();
                                description.append(entry.getKey());
                                description.append("=");
                                description.append(entry.getValue());
                                if (it.hasNext()) {
                                    description.append("\t");
                                }
                            }
                        }
                        description.append(" */");
                    }

                    // A rule of neither version adds nothing but this separator; no newline
                    // follows the last rule.
                    if (iter.hasNext()) {
                        description.append("\n");
                    }
                }
            } catch (ServiceException e) {
                _logger.debug("", e);
            } catch (RemoteException e) {
                _logger.debug("", e);
            }

        }

        return description.toString();
    }
}

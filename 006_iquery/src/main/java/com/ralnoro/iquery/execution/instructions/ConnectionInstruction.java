package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iom.SAS.IDataService;
import com.ralnoro.iom.SAS.ILanguageService;
import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iom.SASMDX.IMDXServer;
import com.ralnoro.iquery.IQueryServicesIllegalStateException;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.ConnectionCancelQueryListener;
import com.ralnoro.iquery.execution.ConnectionRecycler;
import com.ralnoro.iquery.execution.ConnectionResources;
import com.ralnoro.iquery.execution.ConnectionUtil;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.CancelQuerySupport;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.iquery.util.IOMServerUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.omg.CORBA.SystemException;

/**
 * <code>ConnectionInstruction</code> is an <code>ExecutionInstruction</code> element that obtains a
 * connection to the workspace server.
 */
public class ConnectionInstruction extends AbstractExecutionInstruction
{
    private LogicalServerInterface _logicalServer = null;

    private DataSelection _dataSelection = null;

    private static final Logger _logger = LogManager.getLogger(ConnectionInstruction.class);

    /**
     * Initializes the ConnectionInstruction with a data selection and the logical server to
     * connect to.
     * 
     * @param dataSelection The data selection the connection is obtained for.
     * @param logicalServer The logical server to use when establishing a connection.
     */
    public ConnectionInstruction(DataSelection dataSelection, LogicalServerInterface logicalServer)
    {
        // verify that required inputs are not null and that
        // the IOM Server's name and ReposID are not null.
        // If null the server has been almost certainly wrongly instantiated.
        if ((dataSelection == null) || (logicalServer == null))
        {
            throw new IQueryServicesIllegalStateException(
                IQDataServicesResourceBundle.getMessageFormatter("ConnectionInstruction.execute.IllegalState.txt"));
        }
        boolean invalidServer = false;
        try
        {
            invalidServer = (logicalServer.getName() == null) || (logicalServer.getReposId() == null);
        }
        catch (RemoteException e)
        {
            MessageFormatter msg =
                IQDataServicesResourceBundle.getMessageFormatter("ConnectionInstruction.execute.IllegalState.txt");
            _logger.error(msg, e);
            throw new IQueryServicesIllegalStateException(msg, e);
        }
        if (invalidServer)
        {
            throw new IQueryServicesIllegalStateException(
                IQDataServicesResourceBundle.getMessageFormatter("ConnectionInstruction.execute.IllegalState.txt"));
        }

        this._dataSelection = dataSelection;
        this._logicalServer = logicalServer;
    }

    /**
     * Aquires a connection to a workspace server as described in the underlying Data Selection.
     * 
     * @throws ExecutionException
     */
    public void execute() throws ExecutionException
    {
        ConnectionInterface connection = null;
        ExecutionContext context = this.getExecutionContext();
        IWorkspace iWorkspace = null;
        boolean isOLAP = false;

        //
        // Get an IOM Connection (which wraps the associated workspace server), and a workspace.
        //
        SessionContextInterface sessionContext = _dataSelection.getSession();

        ConnectionRecycler recycler = ConnectionUtil.getConnectionRecycler(sessionContext);

        // check the ExecutionContext for a connection to determine if it needs to be recycled.
        connection = context.getConnection();
        // Marks ownership: only a connection found here is closed when resolving its server
        // objects fails.
        boolean newConnection = (connection == null);

        if (newConnection)
        {
            RetrievalPolicy retrievalPolicy = context.getRetrievalPolicy();
            Locale effectiveComputationalLocale = GenerationUtil.getEffectiveComputationalLocale(_dataSelection, context);
            UserContextInterface userContext = ConnectionUtil.getUserContext(sessionContext);
            connection = ConnectionUtil.findConnection(recycler, _dataSelection, _logicalServer, userContext, retrievalPolicy, effectiveComputationalLocale);
            ConnectionUtil.LoggerDebugConnectionObtained( _logger, this, connection);
        }

        boolean newWorkspace = false;
        try
        {
            org.omg.CORBA.Object obj = connection.getObject();
            iWorkspace = context.getWorkspace();
            newWorkspace = (iWorkspace == null);
            if (newWorkspace)
            {
                iWorkspace = IOMServerUtils.GetIWorkspace(obj);
            }

            //
            // Here we determine if our connection is to an MDX server or
            // to a workspace server.
            //
            IMDXServer mdxServer = IOMServerUtils.GetIMDXServer(obj);

            // The presence of an MDX server means OLAP. OLAP connections skip all SAS session
            // preparation below.
            isOLAP = (mdxServer != null);
        }
        catch (SystemException e)
        {
            MessageFormatter msg =
                IQDataServicesResourceBundle.getMessageFormatter("ConnectionInstruction.execute.Service.txt");
            _logger.error(msg, e);
            // A connection taken from the context belongs to an earlier instruction and is left
            // open.
            if (newConnection)
            {
                // release our connection
                ConnectionResources.close(connection);
            }
            throw new ExecutionException(msg, e);
        }

        if (_logger.isDebugEnabled())
        {
            _logger.debug("    tested mdxServer and isOLAP=" + isOLAP);
        }

        if (newConnection)
        {
            // save our connection to the context.
            context.setConnection(connection);
        }

        if (newWorkspace)
        {
            // save our workspace to the context.
            context.setWorkspace(iWorkspace);
        }

        // A fresh temporary table name is set on every execute, even when the connection is
        // reused.
        String newTemporaryTableName = recycler.getNewTemporaryTableName();
        context.setTemporaryTableName(newTemporaryTableName);

        //
        // Register our listener with the overall DS
        //
        CancelQuerySupport.CancelQueryListener postConnectionListener = new ConnectionCancelQueryListener(_dataSelection, isOLAP, connection);
        // Registered against the connection actually in use, so cancelling the query can reach it.
        CancelQuerySupport.registerQueryListener(_dataSelection, postConnectionListener, connection);

        if (!isOLAP)
        {
            // Flush the SAS log before the session is prepared.
            SASLogReader.flushLogForError(context, null);

            SASSubmitHandler handler = new SASSubmitHandler();
            // This must follow setWorkspace above, so that a newly obtained workspace is the one
            // read here.
            IWorkspace workspace = context.getWorkspace();
            ILanguageService languageService = IOMServerUtils.GetILanguageService(workspace);
            // Statements below use the language service's current async mode, not the aSyncState
            // system property used by submit instructions.
            boolean currentAsyncState = languageService.Async();

            // Boolean.getBoolean is true only when the system property equals "true", ignoring
            // case; an absent property gives false.
            boolean showVarsFromProc = Boolean.getBoolean("SASQueryServices.logStartVarsFromProc");

            // optionally log the session variables via a SAS procedure
            if (showVarsFromProc == true)
            {
                handler.logSessionVarsFromProc(currentAsyncState, context);
            }

            boolean showVarsFromJdbc = Boolean.getBoolean("SASQueryServices.logStartVarsFromJDBC");

            // optionally log the session variables via the data service
            if (showVarsFromJdbc == true)
            {
                IDataService dataService = workspace.DataService();
                handler.logSessionVarsFromJdbc(context, dataService);
            }

            boolean ignoreSetSyscc = Boolean.getBoolean("SASQueryServices.ignoreSysccOnStartup");
            handler.clearSessionVars(currentAsyncState, context, ignoreSetSyscc);

            // Both values are null when their properties are unset and are passed to the handler
            // as they are.
            String useSasLogPageWidth = System.getProperty("SASQueryServices.sasLogLineSize", null);
            String useSasLogPageSize = System.getProperty("SASQueryServices.sasLogPageSize", null);
            handler.setSASLogPageDimensions(currentAsyncState, context, useSasLogPageWidth, useSasLogPageSize);

            boolean useNOCODEGEN = Boolean.getBoolean("SASQueryServices.NOCODEGEN");
            if (useNOCODEGEN)
            {
                // The comment embedded in the SAS text always shows true here, since this branch
                // runs only when the flag is set.
                String text = "\n/* Turning off CODEGEN optimizer as per Java VM setting: -DSASQueryServices.NOCODEGEN=" + useNOCODEGEN + "  */\nOPTIONS NOCODEGEN;\n\n";
                handler.execute(currentAsyncState, context, text, true);
            }
        }

    }

    /**
     * Returns fixed SAS text that resets syscc and sysrc. execute never submits this text.
     */
    public String getText() throws GenerationException, MetadataException
    {
        StringBuffer connectionDescription = new StringBuffer();

        connectionDescription.append("\n/* clear syscc before new query */\n%let syscc=0;\n%let sysrc=0;\n");

        return connectionDescription.toString();
    }
}

/*
 * Runs the stored processes linked to a data selection on a given connection. The constructor
 * looks them up as tuples of process metadata and source entity and builds the description that
 * toString returns. executeStoredProcesses walks the tuples. It skips any process the session
 * connection has already recorded as done and any process with no server. For the rest it copies
 * entity attribute values onto a server-side process, runs it, reads its log and checks status and
 * condition code. Any failure is raised as DataRetrievalException, and the last log read is kept
 * for getLastLog.
 */
package com.ralnoro.iquery.dataretrieval;

import com.ralnoro.entities.AttributeDescriptorInterface;
import com.ralnoro.entities.AttributeSetException;
import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.UserSessionConnectionDecorator;
import com.ralnoro.iquery.execution.util.StoredProcessUtils;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.TransportException;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.storedprocess.ExecutionException;
import com.ralnoro.services.storedprocess.ExecutionInterface;
import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StoredProcessHandler
{
    private DataSelection _dataSelection;
    /**
     * Values are Object[] tuples: index 0 holds the metadata StoredProcessInterface and index 1
     * the EntityInterface that supplies its parameter values.
     */
    private Map _storedProcessesById;
    /**
     * The constructor always replaces this placeholder with the description of all looked-up
     * processes.
     */
    private String _currentUniqueKey = new String();
      /**
       * Both logging flags are read once in the constructor, so later changes to log levels are
       * not seen by code that tests these fields.
       */
      private boolean debug = false;
      private boolean info = false;
      /**
       * Cleared before each run and set after the log is read, so it stays null if execution
       * itself throws, but holds the log if a later status or condition-code check fails.
       */
      private String _lastLog;
    
    public StoredProcessHandler(DataSelection dataSelection)
      throws DataRetrievalException
    {
      this._dataSelection = dataSelection;
      this._storedProcessesById = 
        StoredProcessUtils.getStoredProcessesForDataSelection(dataSelection);
      this._currentUniqueKey = StoredProcessUtils.createDescription(this._storedProcessesById.values());
      
      this.debug = Logger.isDebugEnabled(this);
      this.info = Logger.isInfoEnabled(this);
    }
    
    public void executeStoredProcesses(ConnectionInterface ci)
      throws DataRetrievalException
    {
      try
      {
        // Processes run in the map's iteration order, and the first failure stops the loop,
        // leaving later processes unrun.
        for (Iterator iterator = this._storedProcessesById.values().iterator(); iterator.hasNext();)
        {
          Object[] tuple = (Object[])iterator.next();
          StoredProcessInterface sp = (StoredProcessInterface)tuple[0];
          EntityInterface se = (EntityInterface)tuple[1];
          
          // Index 0 and index 1 of the key are shown in the skip message as the process name and
          // its arguments.
          String[] uniqueStoredProcessKey = StoredProcessUtils.makeUniqueStoredProcessKey(se, sp);
          // Only a UserSessionConnectionDecorator tracks completions, so on any other connection
          // every process runs on every call.
          if (hasAlreadyBeenCompleted(uniqueStoredProcessKey, ci))
          {
            if (Logger.isDebugEnabled(this)) {
              Logger.debug("Skipping execution of stored process '" + uniqueStoredProcessKey[0] + "  args: " + uniqueStoredProcessKey[1] + "' since it has already been run on this connection (" + ci + ") with the same parameters once before", getClass());
            } 
            continue;
          } 
          com.ralnoro.services.storedprocess.StoredProcessInterface serverSP = StoredProcessUtils.createStoredProcessFromMetadata(sp, this._dataSelection);
          
          LogicalServerInterface logicalServer = getServer(serverSP);
          // A process with no server is not registered as completed, so it is tried again on the
          // next call.
          if (logicalServer == null)
          {
            if (this.info)Logger.info(IQDataServicesResourceBundle.getStringResource("StoredProcessHandler.handleStoredProcesses.NoServer.txt"), this); 
            continue;
          } 
          if (this.debug) {
            StringBuffer buf = new StringBuffer("Attempting to execute the stored process with unique key:");
            for (int i = 0; i < uniqueStoredProcessKey.length; i++)
            {
              buf.append("\t");
              buf.append(uniqueStoredProcessKey[i]);
            }
            Logger.debug(buf.toString(), this);
          }
          execute(se, serverSP, ci);
          // This runs whenever execute returns normally, which includes the case where execute ran
          // nothing because parameters were missing.
          registerAsCompleted(uniqueStoredProcessKey, ci);
        }
      } catch (ServiceException se)
      {
        throw new DataRetrievalException(se, se.getMessage());
      } catch (RemoteException re)
      {
        throw new DataRetrievalException(re, re.getMessage());
      }
    }

    private void registerAsCompleted(String[] uniqueStoredProcessKey, ConnectionInterface ci)
    {
      // For other connection types nothing is recorded.
      if ((ci instanceof UserSessionConnectionDecorator))
        ((UserSessionConnectionDecorator)ci).registerStoredProcessAsCompleted(uniqueStoredProcessKey);
    }
    
    private boolean hasAlreadyBeenCompleted(String[] uniqueDrillDownKey, ConnectionInterface ci)
    {
      boolean completed = false;
      if ((ci instanceof UserSessionConnectionDecorator))
      {
        completed = ((UserSessionConnectionDecorator)ci).hasStoredProcessBeenCompleted(uniqueDrillDownKey);
      }
      return completed;
    }
    
    /**
     * Runs the process only if every declared parameter name is found in the entity's attribute
     * group. For example, with parameters A and B on an entity that has only A, missingParams
     * becomes [B] and nothing runs.
     */
    private void execute(EntityInterface se, com.ralnoro.services.storedprocess.StoredProcessInterface serverSP, ConnectionInterface connection)
      throws DataRetrievalException
    {
      boolean hasParameters = true;
      List missingParams = new ArrayList();
      try
      {
        AttributeDescriptorInterface[] parameters = serverSP.getParameters();
        for (int i = 0; i < parameters.length; i++)
        {
          String paramName = parameters[i].getName();
          if (!se.getAttributeGroup().containsAttributeDescriptorNamed(paramName, true))
          {
            hasParameters = false;
            missingParams.add(paramName);
          }
        }

      }
      catch (RemoteException e)
      {
        throw new DataRetrievalException(e, IQDataServicesResourceBundle.getStringResource("StoredProcessHandler.addParameters.RemoteException.txt"));
      }
      if (hasParameters)
      {
        addParameters(se, serverSP);
        // Reset first so a run that throws does not leave the previous process's log in place.
        this._lastLog = null;
        ExecutionInterface execution = executeStoredProcess(serverSP, connection);
        this._lastLog = readSASLog(execution);
        // Execution status is checked before the condition code, and both checks receive the log
        // so they can write it out on error.
        checkForExceptions(execution, this._lastLog);
        checkForSASConditionCode(execution, this._lastLog);
        if (this.debug) Logger.debug(this._lastLog, this); 
      }
      else
      {
        // Missing parameters are not an error here; this debug message is the only trace of the
        // skipped run.
        Logger.debug("The following stored process parameters were not found \n\t" + missingParams.toString(), this);
      }
    }

    private LogicalServerInterface getServer(com.ralnoro.services.storedprocess.StoredProcessInterface storedProcess)
      throws DataRetrievalException
    {
      // A null result is returned as is, and the caller treats it as "skip this process".
      LogicalServerInterface serv = null;
      try
      {
        serv = storedProcess.getServer();
      }
      catch (RemoteException e)
      {
        throw new DataRetrievalException(e, IQDataServicesResourceBundle.getStringResource("StoredProcessHandler.getServer.RemoteException.txt"));
      }
      return serv;
    }

    private String readSASLog(ExecutionInterface execution)
      throws DataRetrievalException
    {
      // The leading newline makes the log start on its own line when it is appended to debug or
      // error output.
      StringBuffer readSASLog = new StringBuffer("\n");
      try
      {
        int line = 1;
        int chunkSize = -1;
        Object sasLog = execution.readSASLog(line, chunkSize);
        // Appending an Object goes through String.valueOf, so a null log becomes the text "null".
        readSASLog.append(sasLog);
      }
      catch (TransportException te)
      {
        throw new DataRetrievalException(te, IQDataServicesResourceBundle.getStringResource("StoredProcessHandler.readSASLog.Exception.txt"));
      }
      catch (RemoteException re)
      {
        throw new DataRetrievalException(re, IQDataServicesResourceBundle.getStringResource("StoredProcessHandler.readSASLog.Exception.txt"));
      }
      return readSASLog.toString();
    }

    private ExecutionInterface executeStoredProcess(com.ralnoro.services.storedprocess.StoredProcessInterface serverSP, ConnectionInterface connection)
      throws DataRetrievalException
    {
      // Returns the execution handle whose status, exceptions, log and condition code are read
      // afterwards; both failure types map to the same message.
      ExecutionInterface execution = null;
      try
      {
        execution = serverSP.execute(true, null, false, connection);
      }
      catch (ExecutionException re)
      {
        throw new DataRetrievalException(re, IQDataServicesResourceBundle.getStringResource("StoredProcessHandler.executeStoredProcess.txt"));
      }
      catch (RemoteException re)
      {
        throw new DataRetrievalException(re, IQDataServicesResourceBundle.getStringResource("StoredProcessHandler.executeStoredProcess.txt"));
      }
      return execution;
    }

    private void checkForSASConditionCode(ExecutionInterface execution, String readSASLog)
      throws DataRetrievalException
    {
      int resultCode = 0;
      try
      {
        resultCode = execution.getSASConditionCode();
      }
      catch (RemoteException e)
      {
        throw new DataRetrievalException(e, IQDataServicesResourceBundle.getStringResource("StoredProcessHandler.checkForSASConditionCode.RemoteException.txt"));
      }
      // Any nonzero code fails. For example, code 4 formats the message with "4", logs the SAS log
      // and that message as errors, then throws.
      if (resultCode != 0)
      {
        String rc = new Integer(resultCode).toString();
        String errorText = IQDataServicesResourceBundle.getMessageString("StoredProcessHandler.checkForSASConditionCode.fmt.txt", new String[] { rc });
        Logger.error(readSASLog, this);
        Logger.error(errorText, this);
        throw new DataRetrievalException(errorText);
      }
    }

    private void checkForExceptions(ExecutionInterface execution, String readSASLog)
      throws DataRetrievalException
    {
      try
      {
        int status = execution.getStatus();
        // Status 4 or 2 counts as failure; any other status passes this check and leaves the
        // decision to the condition-code check.
        if ((status == 4) || (status == 2))
        {
          ExecutionException[] exceptions = execution.getExceptions();
          // Each reported exception is logged separately, but only one generic message is thrown.
          for (int i = 0; i < exceptions.length; i++)
          {
            ExecutionException e = exceptions[i];
            Logger.error(e.getLocalizedMessage(), this, e);
          }
          String errorText = IQDataServicesResourceBundle.getStringResource("StoredProcessHandler.checkForExceptions.errorText.txt");
          Logger.error(readSASLog, this);
          Logger.error(errorText, this);
          throw new DataRetrievalException(errorText);
        }
      }
      catch (RemoteException re)
      {
        throw new DataRetrievalException(re, IQDataServicesResourceBundle.getStringResource("StoredProcessHandler.checkForExceptions.RemoteException.txt"));
      }
    }

    private void addParameters(EntityInterface originalSE, com.ralnoro.services.storedprocess.StoredProcessInterface serverSP)
      throws DataRetrievalException
    {
      try
      {
        // Parameters are fetched again from the server process; execute has already confirmed each
        // name exists on the entity.
        AttributeDescriptorInterface[] parameters = serverSP.getParameters();
        for (int i = 0; i < parameters.length; i++)
        {
          String paramName = parameters[i].getName();
          Object paramValue = originalSE.getAttribute(paramName);
          try
          {
            // A value the process rejects is logged as a warning and skipped, so the process still
            // runs with the other values.
            serverSP.setAttribute(paramName, paramValue);
          }
          catch (AttributeSetException ase)
          {
            Logger.warn(ase.getLocalizedMessage(), this, ase);
          }
        }
      }
      catch (RemoteException e)
      {
        throw new DataRetrievalException(e, IQDataServicesResourceBundle.getStringResource("StoredProcessHandler.addParameters.RemoteException.txt"));
      }
    }

    public boolean hasStoredProcess()
    {
      // False when the lookup returned null or found no processes.
      return (this._storedProcessesById != null) && (!this._storedProcessesById.isEmpty());
    }
    
    public String toString()
    {
      return this._currentUniqueKey;
    }

      /**
       * Returns null before any run, after a run that threw before its log was read, or when the
       * last run was skipped.
       */
      public String getLastLog()
      {
        return this._lastLog;
      }
}

/*
 * Submits a SAS allocation statement whose text is either a full statement used as is or is
 * assembled from libname, engine, path and options. Before submitting, execute asks the
 * connection, when it is a UserSessionConnectionDecorator, whether this instruction was already
 * submitted, and skips the submit if so. It records the instruction on that decorator only after
 * the base class execute returns normally. Connections of any other type get the submit on every
 * call.
 */
package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.UserSessionConnectionDecorator;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.connection.ConnectionInterface;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AllocationInstruction extends AbstractSASSubmitInstruction
{

    String _libname = null;

    String _engine = null;

    String _path = null;

    String _options = null;

    /**
     * When not null, this text takes precedence over the separate libname, engine, path and
     * options in getLanguageInstruction.
     */
    String _statement = null;

    private static final Logger _logger = LogManager.getLogger(AllocationInstruction.class);

    public AllocationInstruction(String statement)
    {
        _statement = statement;
    }

    public void execute() throws ExecutionException
    {
        boolean hasBeenSubmitted = false;
        UserSessionConnectionDecorator connDecorator = null;
        ConnectionInterface connection = this.getExecutionContext().getConnection();

        // Be sure the allocation has not already been submitted
        if (connection instanceof UserSessionConnectionDecorator)
        {
            connDecorator = (UserSessionConnectionDecorator) connection;
            if (connDecorator.hasAllocationInstructionBeenSubmitted(this))
            {
                hasBeenSubmitted = true;
            }
        }

        // If this allocation has not yet been submitted, submit it
        if (!hasBeenSubmitted)
        {
            // An exception here leaves the instruction unrecorded, so a later execute on the same
            // connection tries the submit again. Empty text submits nothing but is still recorded
            // as submitted.
            super.execute();
            // Add this allocation as being submitted to the connection
            if (connDecorator != null)
            {
                connDecorator.addSubmittedAllocationInstruction(this);
            }
            if (_logger.isDebugEnabled())
            {
                _logger.debug("=====> " + this.getLanguageInstruction() + " <===== " + "is assigned.");
            }
        }
    }

    protected String getLanguageInstruction()
    {
        StringBuffer buf = new StringBuffer();
        // An empty but non-null statement still wins here, which gives empty text, and the base
        // execute then submits nothing.
        if (this.getStatement() != null)
        {
            buf.append(this.getStatement());
        }
        else
        {
            buf.append(this.getLibname()).append(" ");
            if (this.getEngine() != null && this.getEngine().length() > 0)
            {
                buf.append(this.getEngine()).append(" ");
            }
            // Only write path, if there is one.
            if (this.getPath() != null && this.getPath().length() > 0)
            {
                // Worked example: libname mylib, engine base, path /data and no options give
                // "mylib base  '/data' ", with two spaces before the quoted path because both the
                // engine step and the path step add one.
                buf.append(" '").append(this.getPath()).append("' ");
            }
            if (this.getOptions() != null && this.getOptions().length() > 0)
            {
                buf.append(this.getOptions());
            }
        }
        return buf.toString();
    }

    protected MessageFormatter getGeneralFailureMsg()
    {
        return IQDataServicesResourceBundle.getMessageFormatter("AllocationInstruction.execute.Exception.txt");
    }

    public String getEngine()
    {
        return _engine;
    }

    public String getLibname()
    {
        return _libname;
    }

    public String getOptions()
    {
        return _options;
    }

    public String getPath()
    {
        return _path;
    }

    public String getStatement()
    {
        return _statement;
    }

    public void setEngine(String engine)
    {
        _engine = engine;
    }

    public void setLibname(String libname)
    {
        _libname = libname;
    }

    public void setOptions(String options)
    {
        _options = options;
    }

    public void setPath(String path)
    {
        _path = path;
    }

    public void setStatement(String statement)
    {
        _statement = statement;
    }
}

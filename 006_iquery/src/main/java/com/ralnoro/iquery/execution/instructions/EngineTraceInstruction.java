package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <code>EngineTraceInstruction</code> submits SASTRACE and SQL_IP_TRACE options depending upon the
 * active logging level.
 * 
 */
public class EngineTraceInstruction extends AbstractSASSubmitInstruction
{
    private static final Logger _logger =
        LogManager.getLogger(EngineTraceInstruction.class);

    private static final String EMPTY_STRING = "";

    /**
     * %n becomes the platform line separator. The first value is quoted as a SASTRACE string; the
     * second is written unquoted as the SQL_IP_TRACE list.
     */
    private static final String ENGINE_TRACE_FORMAT =
        "options SASTRACE = '%s';%n/* option set via java logging contexts */%noptions SQL_IP_TRACE = %s;%n/* option set via java logging contexts */";

    @Override
    protected MessageFormatter getGeneralFailureMsg()
    {
        return IQDataServicesResourceBundle.getMessageFormatter("EngineTraceInstruction.execute.Exception.txt");
    }

    @Override
    public String getLanguageInstruction()
    {
        // value the trace options depending upon the active logging level
        String engineTraceString;

        // "tree" logging when the logger is in trace mode; checked first since trace implies debug.
        if (_logger.isTraceEnabled())
        {
            engineTraceString = String.format(ENGINE_TRACE_FORMAT, ",,t,s", "(TREE)");
        }
        else if (_logger.isDebugEnabled())
        {
            engineTraceString = String.format(ENGINE_TRACE_FORMAT, "d,,d,d", "(NOTE,SOURCE)");
        }
        else
        {
            // An empty instruction makes AbstractSASSubmitInstruction.execute submit nothing.
            // Outside debug or trace logging, this instruction therefore has no effect.
            engineTraceString = EMPTY_STRING;
        }

        return engineTraceString;
    }

    /**
     * The trace options to submit; empty when tracing is off (the generator adds this instruction
     * only when it is not).
     */
    @Override
    public String toString()
    {
        return getLanguageInstruction();
    }

}

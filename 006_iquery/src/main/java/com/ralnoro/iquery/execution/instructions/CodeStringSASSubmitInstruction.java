package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.impl.IQSystemProperties;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <code>CodeStringSASSubmitInstruction</code> is an <code>ExecutionInstruction</code> element that
 * submits SAS code to a workspace server.
 */
public class CodeStringSASSubmitInstruction extends AbstractSASSubmitInstruction
{

    /**
     * This logger is named after SASSubmitInstruction, so the logging level configured for that
     * class also governs this one.
     */
    static final Logger _logger = LogManager.getLogger(SASSubmitInstruction.class);

    /**
     * THe generated SAS code.
     */
    protected String _sasStatement;

    /**
     * The SAS code after replacement values have been substituted in.
     */
    protected String _resolvedSasStatement;

    /**
     * <code>_dataSelection</code> associates the data selection for which the statements are being
     * generated.
     */
    private final DataSelection _dataSelection;

    /**
     * <code>_executionOptions</code> associates any execution options that should be applied to the
     * execution of this instruction.
     */
    private ExecutionOptions _executionOptions;

    /**
     * Creates a <code>CodeStringSASSubmitInstruction</code> from a Data Selection and SAS code.
     * 
     * @param sasStatement the generated SAS code for the Data Selection
     * @param executionOptions optional, used by derived classes.
     * @param dataSelection Data Selection
     */
    public CodeStringSASSubmitInstruction(String sasStatement, ExecutionOptions executionOptions, DataSelection dataSelection)
    {
        _sasStatement = sasStatement;
        _executionOptions = executionOptions;
        _dataSelection = dataSelection;
    }

    protected String getLanguageInstruction()
    {
        String sasStatementString = getSasStatement();
        // Every call also records the statement as the resolved one, unchanged. Because execute,
        // getText, equals and hashCode all call this method, each of them updates
        // _resolvedSasStatement.
        setResolvedSasStatement(sasStatementString);
        _logger.debug(sasStatementString);
        return sasStatementString;
    }

    protected void delay()
    {
        int clientRequestedQueryDelayInSeconds = getClientRequestedQueryDelayInSeconds();

        if (_logger.isDebugEnabled())
        {
            _logger.debug("Start of client requested query delay of " + Integer.toString(clientRequestedQueryDelayInSeconds)
                + " seconds.");
        }

        // Intentional pause
        try
        {
            // Seconds are widened to long before multiplying, so large values do not overflow int;
            // 3 gives 3000 ms. A negative value makes Thread.sleep throw IllegalArgumentException.
            // execute then wraps that as an ExecutionException.
            Thread.sleep(clientRequestedQueryDelayInSeconds * 1000L);
        }
        catch (InterruptedException e)
        {
            // restore the interrupt status so callers can see the cancellation
            Thread.currentThread().interrupt();
        }

        _logger.debug("End of client requested query delay.");
    }

    protected boolean readSASOutput()
    {
        // Output is read after every submission of this instruction type.
        return true;
    }

    /**
     * Returns the SAS statement.
     * 
     * @return SAS statement
     */
    public String getSasStatement()
    {
        return _sasStatement;
    }

    /**
     * Updates the internal SAS statement.
     * 
     * @param sasStatement a SAS statement.
     */
    public void setSasStatement(String sasStatement)
    {
        _sasStatement = sasStatement;
    }

    /**
     * Returns the execution options.
     * 
     * @return execution options.
     */
    public ExecutionOptions getExecutionOptions()
    {
        return _executionOptions;
    }

    /**
     * Updates the execution options.
     */
    public void setExecutionOptions(ExecutionOptions executionOptions)
    {
        _executionOptions = executionOptions;
    }

    public String getResolvedSasStatement()
    {
        return _resolvedSasStatement;
    }

    /**
     * Associates this execution instruction with a resolved SAS statement
     * 
     * @param sasStatement a resolved SAS statement
     */
    public void setResolvedSasStatement(String sasStatement)
    {
        _resolvedSasStatement = sasStatement;
    }

    protected void writeOutStatment(String sasStatementString)
    {
        // The SASQueryServices property wins. The older IQ property is consulted only when the
        // first is unset.
        String writeSasStatements = System.getProperty("SASQueryServices.writeSasStatements");
        if (writeSasStatements == null)
        {
            writeSasStatements = System.getProperty("IQ.writeSasStatements");
        }
        if (writeSasStatements != null)
        {
            // "System.err" and "System.out" match case-insensitively. Any other value is treated
            // as a file path.
            if (writeSasStatements.equalsIgnoreCase("System.err"))
            {
                System.err.println(sasStatementString);
            }
            else if (writeSasStatements.equalsIgnoreCase("System.out"))
            {
                System.out.println(sasStatementString);
            }
            else
            {
                // write/append to the a file of this name
                try
                {
                    // Opened in append mode, so each submitted statement accumulates in the file.
                    OutputStream out = new FileOutputStream(writeSasStatements, true);
                    PrintStream ps = new PrintStream(out);
                    ps.println(sasStatementString);
                    ps.close();
                    out.close();
                }
                catch (IOException io)
                {
                    // A write failure is only logged; the statement is still submitted afterwards.
                    MessageFormatter msg =
                        IQDataServicesResourceBundle.getMessageFormatter(
                            "SASSubmitInstruction.writeStatementFailed.fmt.txt", writeSasStatements, io,
                            "SASQueryServices.writeSasStatements");
                    if (_logger.isEnabled(Level.ERROR))
                    {
                        _logger.error(msg.toString(), io);
                    }
                }
            }
        }

    }

    private synchronized int getClientRequestedQueryDelayInSeconds()
    {
        // -1 means unset and falls back to the older property, which defaults to 0, meaning no
        // pause. An explicit -1 also falls back.
        int ret = IQSystemProperties.getIntProperty("SASQueryServices.QueryDelaySeconds", -1);
        if (ret == -1)
        {
            // now check a secondary property as a backward compatibility step.
            ret = IQSystemProperties.getIntProperty("SAS.IQ.QueryDelaySeconds", 0);
        }
        return ret;
    }

    @Override
    protected MessageFormatter getGeneralFailureMsg()
    {
        return IQDataServicesResourceBundle.getMessageFormatter("SASSubmitInstruction.submitLanguageInstructions.GenericError.txt");
    }
}

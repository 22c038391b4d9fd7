/*
 * Base for instructions that send generated SAS code to a session. execute asks the subclass for
 * its code text and does nothing when that text is empty; otherwise it hands the text to
 * submitLanguageInstructions. Any failure that is not already an ExecutionException is wrapped in
 * one built from the subclass's failure message. Subclasses supply the text and the message, and
 * may override the hooks writeOutStatment, delay and readSASOutput. submitLanguageInstructions
 * calls those hooks in that order and then runs the code through a new SASSubmitHandler. Equality
 * and hashing depend on the generated text alone.
 */
package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.impl.IQSystemProperties;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractSASSubmitInstruction extends AbstractExecutionInstruction
{
    /**
     * <code>aSyncState</code> determines whether SAS statements will be submitted in asynchronous
     * or synchronous mode.
     */
    protected boolean aSyncState = IQSystemProperties.isSasSubmitAsync();

    private static final Logger _logger =
        LogManager.getLogger(AbstractSASSubmitInstruction.class);

    public void execute() throws ExecutionException
    {
        String statement = getLanguageInstruction();
        if (statement.length() > 0)
        {
            try
            {
                submitLanguageInstructions(statement);
            }
            catch (ExecutionException e)
            {
                // Rethrown unchanged so that ExecutionExceptions keep their own message instead of
                // being wrapped a second time.
                throw e;
            }
            catch (Exception e)
            {
                // wrap all non-ExecutionExceptions as ExecutionExceptions
                throw new ExecutionException(getGeneralFailureMsg(), e);
            }
        }
    }

    protected abstract String getLanguageInstruction();

    protected abstract MessageFormatter getGeneralFailureMsg();

    protected void writeOutStatment(String sasStatementString)
    {
    }

    protected void delay()
    {
    }

    protected boolean readSASOutput()
    {
        return false;
    }

    protected void submitLanguageInstructions(String sasStatementString) throws ExecutionException
    {
        ExecutionContext context = getExecutionContext();
        if (sasStatementString != null && sasStatementString.length() > 0)
        {
            _logger.debug(sasStatementString);
            writeOutStatment(sasStatementString);
            delay();
            // Run the SAS statement
            SASSubmitHandler submitHandler = new SASSubmitHandler();
            // The asynchronous flag comes from system properties when the instance is created,
            // while readSASOutput is asked only here, after delay has returned.
            submitHandler.execute(aSyncState, context, sasStatementString, readSASOutput());
            if (_logger.isDebugEnabled())
            {
                // The session log is fetched only when debug logging is on, so no log read happens
                // otherwise.
                _logger.debug(context.getSASLog());
            }
        }
    }

    public String getText() throws GenerationException, MetadataException
    {
        return getLanguageInstruction();
    }

    /**
     * Tests if two submitted SAS statements are equal.
     * 
     * @return true if the wrapped SAS statements are equal
     */
    public boolean equals(Object obj)
    {
        boolean equals = false;

        if (obj instanceof AbstractSASSubmitInstruction)
        {
            AbstractSASSubmitInstruction toCompare = (AbstractSASSubmitInstruction) obj;
            String thisStr = getLanguageInstruction();
            String objStr = toCompare.getLanguageInstruction();
            // Only the generated text is compared, so instructions of different subclasses are
            // equal when their text matches; two null texts also count as equal.
            equals = thisStr == null ? objStr == null : thisStr.equals(objStr);
        }

        return equals;
    }

    public int hashCode()
    {
        return getLanguageInstruction().hashCode();
    }
}

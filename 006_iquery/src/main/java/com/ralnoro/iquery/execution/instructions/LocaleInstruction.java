package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.Locale;

/**
 * Sets the computational locale of the server session (options LOCALE=) for the code that
 * follows, when it differs from the locale the session has by default; the execution context
 * gets the effective locale too.
 */
public class LocaleInstruction extends AbstractSASSubmitInstruction
{
    private final Locale _effectiveLocale;
    private final Locale _originalLocale;

    public LocaleInstruction(Locale effectiveLocale, Locale originalLocale)
    {
        _effectiveLocale = effectiveLocale;
        _originalLocale = originalLocale;
    }

    @Override
    public void execute() throws ExecutionException
    {
        ExecutionContext context = getExecutionContext();
        if (context != null && _effectiveLocale != null)
        {
            context.setComputationalLocale(_effectiveLocale);
        }
        // code is submitted only when there is a workspace to submit to
        if (context != null && context.getWorkspace() != null)
        {
            super.execute();
        }
    }

    @Override
    protected String getLanguageInstruction()
    {
        if (_effectiveLocale == null || _effectiveLocale.equals(_originalLocale))
        {
            return "";
        }
        return "options LOCALE=" + _effectiveLocale.toString() + ";";
    }

    @Override
    protected MessageFormatter getGeneralFailureMsg()
    {
        return IQDataServicesResourceBundle.getMessageFormatter("LocaleInstruction.execute.Exception.txt");
    }
}

package com.ralnoro.iquery.execution.instructions;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.strategies.sas.oma.relational.ExpressionMacroMapping;
import com.ralnoro.iquery.strategies.sas.oma.relational.IndependentExpressionGeneration;
import com.ralnoro.iquery.util.impl.MessageFormatter;

/**
 * Sets the macro variables that stand for the independent expressions of a query (expressions
 * such as today() that the generated SQL refers to as &amp;variable): one %LET per variable, the
 * value computed by %SYSFUNC.
 */
public class MacroExecutionInstruction extends AbstractSASSubmitInstruction
{
    private final IndependentExpressionGeneration _expressions;

    /**
     * @param expressions the independent expressions of the query, or null for none.
     */
    public MacroExecutionInstruction(IndependentExpressionGeneration expressions)
    {
        _expressions = expressions;
    }

    @Override
    protected String getLanguageInstruction()
    {
        StringBuilder buf = new StringBuilder();
        if (_expressions != null)
        {
            for (ExpressionMacroMapping mapping : _expressions.getMappings())
            {
                buf.append("%let ").append(mapping.getVariable())
                    .append("=%sysfunc(").append(mapping.getExpressionValue()).append(");\n");
            }
        }
        return buf.toString();
    }

    @Override
    protected MessageFormatter getGeneralFailureMsg()
    {
        return IQDataServicesResourceBundle.getMessageFormatter("MacroExecutionInstruction.execute.Exception.txt");
    }
}

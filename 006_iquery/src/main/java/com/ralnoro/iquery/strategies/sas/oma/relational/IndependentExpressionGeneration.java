package com.ralnoro.iquery.strategies.sas.oma.relational;

import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.relational.AbstractRelativeTimeValueExpression;
import com.ralnoro.iquery.metadata.serverprop.Function;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Assigns SAS macro variables to expressions that can be evaluated without table columns, so the
 * generated SQL refers to them as macro references. Expressions with equal value strings share one
 * variable.
 */
public class IndependentExpressionGeneration
{

    /**
     * The mappings of independent macro expressions to SAS macros.
     */
    private final ArrayList<ExpressionMacroMapping> mappings = new ArrayList<ExpressionMacroMapping>();

    private final static int COUNT_NUMBER_OF_DIGITS = 5;

    private final static int COUNT_MAXIMUM = 99999;

    /**
     * Static, so the counter is shared by every instance, and names do not repeat across instances
     * until it wraps.
     */
    private static int _count = 0;

    /**
     * Returns the macro reference to place in the SQL for exp. An expValue that is already mapped
     * reuses its variable and only records exp against it, so no new name is used.
     */
    public String addMapping(final ExpressionInterface exp, final String expValue)
    {
        ExpressionMacroMapping expmap = null;

        if (!isMapped(expValue))
        {
            String var = createVariable();
            expmap = new ExpressionMacroMapping(exp, var, expValue);
            mappings.add(expmap);
        }
        else
        {
            expmap = getMapping(expValue);
            expmap.addExpression(exp);
        }

        //
        // Need to determine whether this is a numeric or a character variable.
        //
        String returnValue = null;
        // Character values are wrapped in double quotes so the macro reference still resolves
        // inside the string literal; single quotes would stop SAS from resolving it.
        if (isCharacterExpression(exp))
        {
            returnValue = "\"&" + expmap.getVariable() + "\"";
        }
        else
        {
            returnValue = "&" + expmap.getVariable();
        }

        return returnValue;
    }

    public boolean isCharacterExpression(final ExpressionInterface exp)
    {
        boolean returnValue = false;
        // expression types 3 and 11 are quoted as character values
        if (exp.getExpressionType() == 3
                || exp.getExpressionType() == 11)
        {
            returnValue = true;
        }

        return returnValue;
    }

    private boolean isMapped(final String expValue)
    {
        // Only need the value because a map applies for common expression value
        // strings. Test for uniqueness of the expression value string.
        boolean returnValue = false;

        for (ExpressionMacroMapping mapping : mappings)
        {
            if (mapping.getExpressionValue().equals(expValue))
            {
                returnValue = true;
                break;
            }
        }

        return returnValue;
    }

    public boolean isMapped(final ExpressionInterface expValue)
    {
        boolean returnValue = false;

        for (ExpressionMacroMapping mapping : mappings)
        {
            if (mapping.containsExpression(expValue))
            {
                returnValue = true;
                break;
            }
        }

        return returnValue;
    }

    public ExpressionMacroMapping getMapping(final ExpressionInterface expValue)
    {
        ExpressionMacroMapping returnValue = null;

        for (ExpressionMacroMapping mapping : mappings)
        {
            if (mapping.containsExpression(expValue))
            {
                returnValue = mapping;
                break;
            }
        }

        return returnValue;
    }

    /**
     * Returns null when no mapping has this value; addMapping calls it only after isMapped has
     * found one.
     */
    private ExpressionMacroMapping getMapping(final String expValue)
    {
        ExpressionMacroMapping returnValue = null;

        for (ExpressionMacroMapping mapping : mappings)
        {
            if (mapping.getExpressionValue().equals(expValue))
            {
                returnValue = mapping;
                break;
            }
        }

        return returnValue;
    }

    /**
     * Creates the next macro variable name, "IQV" followed by a zero-padded
     * counter that wraps around after its maximum.
     *
     * @return String
     */
    private static String createVariable()
    {
        // Example: _count 42 gives "42", padded to "00042", then "IQV00042". Five-digit values get
        // no padding.
        StringBuffer macroName = new StringBuffer(String.valueOf(_count));
        int iLength = macroName.length();

        for (int i = COUNT_NUMBER_OF_DIGITS; i > iLength; i--)
        {
            macroName.insert(0, "0");
        }
        macroName.insert(0, "IQV");

        _count++;

        // After IQV99999 the counter restarts at 0, so names repeat only once 100000 have been
        // created.
        if (_count > COUNT_MAXIMUM)
        {
            _count = 0;
        }

        return macroName.toString();
    }

    /**
     *
     * @return List<Mapping>
     */
    public List<ExpressionMacroMapping> getMappings()
    {
        return mappings;
    }

    /**
     * To know if the expression can be replaced in the SQL part by a Macro.
     * Qualified columns, and expressions that reference qualified columns,
     * are not replaceable.
     * @param exp
     * @return
     */
    public boolean isReplaceable(final ExpressionInterface exp)
    {
        boolean returnValue = true;
        // Also applied recursively to function arguments, so a column anywhere inside a call makes
        // the whole call unreplaceable.
        if (exp instanceof QualifiedColumn)
        {
            returnValue = false;
        }
        else
        {
            if (exp instanceof AbstractRelativeTimeValueExpression)
            {
                AbstractRelativeTimeValueExpression relativeTime = (AbstractRelativeTimeValueExpression) exp;
                if (!isReplaceable(relativeTime.getShiftingFrom()))
                {
                    returnValue = false;
                }
            }
            else
            {
                if (exp instanceof FunctionCall)
                {
                    returnValue = isValidInputFunctionCall((FunctionCall) exp);
                }
            }
            // Even an expression that passed the checks above is rejected if it references any
            // qualified column.
            if (returnValue)
            {
                List<QualifiedColumn> resources
                        = exp.getResources(QualifiedColumn.class, 65531);
                if (resources.size() > 0)
                {
                    returnValue = false;
                }
            }
        }
        return returnValue;
    }

    /**
     * Checks that the input function can be evaluated independently and
     * that its arguments are replaceable
     *
     * @param input the function call
     * @return true if it can be evaluated independently
     */
    private boolean isValidInputFunctionCall(final FunctionCall input)
    {
        boolean returnValue = true;

        Function call = input.getFunction();
        // A call with no Function is not rejected here; only the resource check in isReplaceable
        // can still reject it.
        if (call != null)
        {
            if (returnValue)
            {
                if (!call.isIndependentlyEvaluatable())
                {
                    returnValue = false;
                }
            }
            if (returnValue)
            {
                returnValue = isValidFunctionArguements(input);
            }
        }

        return returnValue;
    }

    /**
     * Checks that the input function call has valid arguments
     * A valid argument is a replaceable expression
     *
     * @param input the function call
     * @return true if it is valid
     */
    private boolean isValidFunctionArguements(final FunctionCall input)
    {
        boolean returnValue = true;

        // Stops at the first argument that is not replaceable; a call with no arguments is valid.
        for (ExpressionInterface expr : input.getArguments())
        {
            assert (expr != null);
            if (!isReplaceable(expr))
            {
                returnValue = false;
                break;
            }
        }

        return returnValue;
    }

    public boolean isMappedTo(String returnSQL)
    {
        boolean returnValue = false;
        
        // Only a bare reference that starts with '&' can match. The quoted form that addMapping
        // returns for character expressions starts with a quote, so it gives false.
        int amperIndx = returnSQL.indexOf('&');
        
        if (amperIndx == 0)
        {
            for (ExpressionMacroMapping mapping : mappings)
            {
                if (mapping.getVariable().equals(returnSQL.substring(1)))
                {
                    returnValue = true;
                    break;
                }
            }

        }
        return returnValue;
    }
}

package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.FunctionCall;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.FunctionNameID;
import com.ralnoro.iquery.metadata.serverprop.FunctionSignature;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLExpressionAbstract;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * <p>
 * The <code>FunctionCallOptimizer</code> is responsible for detecting when
 * results for an optimal SQL statement have already been fetched. Optimal SQL
 * is avoiding the use of any <code>Function</code> arguments that are derived
 * from the base table. Hence the <code>Function</code> must be formatted from
 * the database on fetched results after a simpler SQL query made up of the
 * <code>Function</code> argument alone.
 * </p>
 * 
 * 
 */
public class FunctionCallOptimizer
{

    /**
     * <p>
     * Formatting rules are required as a result of applying a function to an
     * expression.
     * </p>
     * 
     * 
     */
    abstract static class Formatter
    {

        /**
         * <p>
         * Apply a function to the given value.
         * </p>
         * 
         * @param expression
         *                The expression the value was generated from.
         * @param value
         *                The value to format.
         * @return The formatted value.
         */
        public abstract String format(ExpressionInterface expression,
                String value);

        /**
         * <p>
         * Remove any quotes around a buffer.
         * </p>
         * 
         * @param value
         *                The buffer.
         * @return The quotes removed, or two null chars: \0\0.
         */
        char[] stripQuotes(StringBuffer value)
        {
            // Two null chars mark that nothing was stripped; addQuotes reads this marker back.
            char[] result =
            { '\0', '\0' };
            int len = value.length();
            // A single character cannot be both the opening and the closing quote. The two quotes
            // need not match, so 'ab" also counts and its own pair is restored later.
            if (len > 1)
            {
                char first = value.charAt(0);
                char last = value.charAt(len - 1);
                if ((first == '\'' || first == '\"')
                        && (last == '\'' || last == '\"'))
                {
                    // Example: 'ab' leaves ab in the buffer, and the result holds both quote
                    // characters.
                    value.setLength(len - 1);
                    value.deleteCharAt(0);
                    result[0] = first;
                    result[1] = last;
                }
            }
            return result;
        }

        /**
         * <p>
         * Remove the outer brackets around a string.
         * </p>
         * 
         * @param value
         *                The string.
         * @return The text between the first opening and the last closing
         *         bracket, or the string unchanged.
         */
        String stripBrackets(ExpressionInterface expression, String value)
        {
            // Example: (x) yields x. The outermost pair is used, so (a)(b) yields a)(b.
            int indexOpenBracket = value.indexOf("(");
            int indexClosingBracket = value.lastIndexOf(")");
            if ((indexOpenBracket != -1)
                    && (indexClosingBracket != -1)
                    && ((indexOpenBracket + 1) < value.length()))
            {
                value = value.substring((indexOpenBracket + 1),
                        indexClosingBracket);
            }
            return value;
        }

        /**
         * Reverses stripBrackets for resource-aware string expressions.
         */
        StringBuffer addBrackets(StringBuffer value)
        {
            value.insert(0, '(');
            value.append(')');
            return value;
        }

        /**
         * <p>
         * Add quotes to a string.
         * </p>
         * 
         * @param quotes
         *                The two quote characters.
         * @param value
         *                The string.
         * @return The resulting string.
         */
        StringBuffer addQuotes(char[] quotes, StringBuffer value)
        {
            StringBuffer result = value;
            // Null quotes, as passed for non-character expressions, leave the buffer untouched.
            // The same buffer is returned either way.
            if (quotes != null)
            {
                if (quotes[0] == '\0' && quotes[1] == '\0')
                {
                    ; // Quotes were not stripped.
                }
                else
                {
                    value.insert(0, quotes[0]);
                    value.append(quotes[1]);
                }
            }
            return result;
        }

        /**
         * Not a string literal. Literal values will not have brackets added or
         * removed.
         */
        boolean isResourceAwareStringExpression(ExpressionInterface expression)
        {
            boolean result = false;
            if (expression instanceof ResourceAwareStringExpression)
            {
                result = true;
            }
            return result;
        }

        boolean isCharacterType(ExpressionInterface expression)
        {
            boolean result = false;
            if (expression.getExpressionType() == 3)
            {
                result = true;
            }
            return result;
        }

    }

    private static Map replaceableFunctions = new HashMap();

    private static final String NEWLINE = "\n";

    /**
     * Each formatter keeps no state and is shared by a function and its K-prefixed variant.
     * Functions with no entry here are left unformatted by process.
     */
    static
    {

        // TRIM, KTRIM: removes trailing spaces.
        Formatter trim = new Formatter()
        {
            @Override
            public String format(ExpressionInterface expression, String value)
            {
                boolean isRASE = isResourceAwareStringExpression(expression);
                boolean isCharType = isCharacterType(expression);

                if (isRASE)
                {
                    value = stripBrackets(expression, value);
                }

                char[] quote = null;
                // The outer trim drops whitespace outside the quotes, and the loop below removes
                // trailing whitespace inside them, e.g. 'ab  ' becomes 'ab'.
                StringBuffer bufValue = new StringBuffer(value.trim());
                if (isCharType)
                {
                    quote = stripQuotes(bufValue);
                }

                // Remove any following whitespace.
                int len = bufValue.length();
                while ((len > 0)
                        && Character.isWhitespace(bufValue.charAt(len - 1)))
                {
                    len--;
                }
                bufValue.setLength(len);
                if (isCharType)
                {
                    addQuotes(quote, bufValue);
                }

                if (isRASE)
                {
                    addBrackets(bufValue);
                }

                return bufValue.toString();
            }
        };
        replaceableFunctions.put(FunctionNameID.TRIM, trim);
        replaceableFunctions.put(FunctionNameID.KTRIM, trim);

        // LEFT, KLEFT: moves leading spaces to the end.
        Formatter left = new Formatter()
        {
            @Override
            public String format(ExpressionInterface expression, String value)
            {
                boolean isRASE = isResourceAwareStringExpression(expression);
                boolean isCharType = isCharacterType(expression);

                String tmpStr = value;
                if (isRASE)
                {
                    tmpStr = stripBrackets(expression, tmpStr);
                }

                char[] quote = null;
                // After the outer trim, leading whitespace remains only inside quotes. Example: '
                // ab' becomes 'ab  ', keeping the length.
                StringBuffer bufValue = new StringBuffer(tmpStr.trim());
                if (isCharType)
                {
                    quote = stripQuotes(bufValue);
                }

                int len = bufValue.length();
                int st = 0;
                while (st < len && Character.isWhitespace(bufValue.charAt(st)))
                {
                    st++;
                }

                String result = null;
                // With no leading whitespace, the original value is returned as given, brackets
                // and outer spacing included.
                if (st > 0)
                {
                    char[] newVal = new char[len];
                    bufValue.getChars(st, len, newVal, 0);
                    for (int i = len - st; i < len; i++)
                    {
                        newVal[i] = ' ';
                    }
                    bufValue.setLength(0);
                    bufValue.append(newVal);

                    if (isCharType)
                        addQuotes(quote, bufValue);
                    if (isRASE)
                        addBrackets(bufValue);

                    result = bufValue.toString();
                }
                else
                {
                    result = value;
                }
                return result;
            }
        };
        replaceableFunctions.put(FunctionNameID.LEFT, left);
        replaceableFunctions.put(FunctionNameID.KLEFT, left);

        // RIGHT, KRIGHT: moves trailing spaces to the front.
        Formatter right = new Formatter()
        {
            @Override
            public String format(ExpressionInterface expression, String value)
            {
                boolean isRASE = isResourceAwareStringExpression(expression);
                boolean isCharType = isCharacterType(expression);

                String tmpStr = value;
                if (isRASE)
                {
                    tmpStr = stripBrackets(expression, tmpStr);
                }

                char[] quote = null;
                // Trailing spaces survive the trim only inside quotes, so unquoted values come
                // back unchanged. Example: 'ab  ' gives '  ab'.
                StringBuffer bufValue = new StringBuffer(tmpStr.trim());
                if (isCharType)
                {
                    quote = stripQuotes(bufValue);
                }
                // Remove whitespace after the data.
                int len = bufValue.length();
                char[] fill = new char[len];

                // After k removals, fill holds k spaces at its start, exactly the count inserted
                // in front below.
                while (len > 0
                        && Character.isWhitespace(bufValue.charAt(len - 1)))
                {
                    // collect one leading space per removed trailing space
                    fill[fill.length - len] = ' ';
                    len--;
                }

                String result = null;
                if (len != bufValue.length())
                {
                    // Change the length of the value.
                    bufValue.setLength(len);

                    // Now insert the leading spaces.
                    bufValue.insert(0, fill, 0, fill.length - len);

                    if (isCharType)
                        addQuotes(quote, bufValue);
                    if (isRASE)
                        addBrackets(bufValue);

                    result = bufValue.toString();
                }
                else
                {
                    result = value;
                }
                return result;
            }
        };
        replaceableFunctions.put(FunctionNameID.RIGHT, right);
        replaceableFunctions.put(FunctionNameID.KRIGHT, right);

        // UPCASE, KUPCASE: uppercases the values.
        Formatter upcase = new Formatter()
        {
            @Override
            public String format(ExpressionInterface expression, String value)
            {
                // Applies to the whole value, quotes and brackets included, using the JVM default
                // locale.
                return value.toUpperCase();
            }
        };
        replaceableFunctions.put(FunctionNameID.UPCASE, upcase);
        replaceableFunctions.put(FunctionNameID.KUPCASE, upcase);

        // LOWCASE, KLOWCASE: lowercases the values.
        Formatter lowcase = new Formatter()
        {
            @Override
            public String format(ExpressionInterface expression, String value)
            {
                return value.toLowerCase();
            }
        };
        replaceableFunctions.put(FunctionNameID.LOWCASE, lowcase);
        replaceableFunctions.put(FunctionNameID.KLOWCASE, lowcase);

        // STRIP: removes leading and trailing spaces.
        replaceableFunctions.put(FunctionNameID.STRIP, new Formatter()
        {
            @Override
            public String format(ExpressionInterface expression, String value)
            {
                boolean isRASE = isResourceAwareStringExpression(expression);
                boolean isCharType = isCharacterType(expression);

                if (isRASE)
                {
                    value = stripBrackets(expression, value);
                }

                char[] quote = null;
                StringBuffer bufValue = new StringBuffer(value.trim());
                if (isCharType)
                {
                    quote = stripQuotes(bufValue);
                }

                // This second trim runs after quote removal, so '  ab  ' becomes 'ab'.
                value = bufValue.toString().trim();

                bufValue.setLength(0);
                bufValue.append(value);
                if (isCharType)
                {
                    addQuotes(quote, bufValue);
                }
                if (isRASE)
                {
                    addBrackets(bufValue);
                }

                return bufValue.toString();
            }
        });

    }

    /** The client of this class. */
    private SQLExpressionAbstract sqlExpr;

    /** The function call in question. */
    private FunctionCall call;

    /** Names of the functions currently being processed, innermost on top. */
    private Stack functionStack;

    /** Default constructor requires a SQLExpression client instance/parent. */
    public FunctionCallOptimizer(SQLExpressionAbstract sqlExpr,
            FunctionCall call)
    {
        this.sqlExpr = sqlExpr;
        this.call = call;
        // Starts empty. Each extraction of a call pushes its own function and pops it when done.
        functionStack = new Stack();
    }

    /**
     * Confines the function calls that are eligible for optimization.
     * 
     * @param fctn
     *                The function to check.
     * @return <code>true</code> if a formatter exists for the function.
     */
    public static boolean isReplaceable(final Function fctn)
    {
        boolean result = false;
        // Only functions with a registered formatter qualify.
        if (replaceableFunctions.containsKey(fctn.getFunctionNameID()))
        {
            result = true;
        }
        // default is false
        return result;
    }

    /**
     * <p>
     * Extracts the string SQL from the model and existing string literals. The
     * string <code>StringBuffer</code> provides properly formatted strings.
     * </p>
     * 
     * @param exprValues
     *                Bind parameter values which are collected during the SQL
     *                string assembly.
     * @return The SQL string: for a function expression return a concatenated
     *         string of resolved function arguments with commas and new line
     *         separators.
     * @exception GenerationException
     *                    if call is not compatible.
     */
    public String extractString(Map exprValues) throws MetadataException,
            GenerationException
    {
        String result = null;

        // Resolves to the ExpressionInterface overload. The call qualifies only if it references
        // no table column, its function has a formatter or is independently evaluatable, and its
        // arguments qualify likewise.
        if (isReplaceable(call))
        {
            List args = extractString(call, exprValues);

            // Example: arguments 'a' and 'b' give 'a', a comma, a newline, then 'b'.
            if (args.size() == 0)
            {
                result = "";
            }
            else if (args.size() == 1)
            {
                result = (String) args.get(0);
            }
            else
            {
                StringBuffer dbmsString = new StringBuffer();
                Iterator it = args.iterator();
                while (it.hasNext())
                {
                    dbmsString.append((String) it.next());
                    if (it.hasNext())
                    {
                        dbmsString.append(',');
                        // Add a new line for readability
                        dbmsString.append(NEWLINE);
                    }
                }
                result = dbmsString.toString();
            }
        }
        else
        {
            // Calls that do not qualify go back to the client for ordinary SQL.
            result = sqlExpr.extractString(call, exprValues);
        }
        return result;
    }

    /**
     * <p>
     * Extracts the arguments of the given function call as a list of string
     * SQL.
     * </p>
     * 
     * @param call
     *                The function call whose arguments are to be extracted.
     * @param exprValues
     *                The bound values.
     * @return A list of strings representing the arguments.
     * @exception GenerationException
     *                    if no signature of the function is compatible with
     *                    the call's arguments, or an argument cannot be
     *                    generated.
     */
    private List extractString(FunctionCall call, Map exprValues)
            throws MetadataException, GenerationException
    {
        List args = call.getArguments();
        List argsSQL = new ArrayList();
        Function function = call.getFunction();
        // Without a signature that fits the arguments, nothing is formatted and generation fails.
        FunctionSignature signature = function.getCompatibleSignature(args);
        if (signature != null)
        {
            // Pushed before the arguments so process formats them with this function's rule.
            // Nested calls push their own entry on top.
            functionStack.push(function.getFunctionNameID());
            String argSQL = null;
            List values = new ArrayList();
            ExpressionInterface expression;
            for (int index = 0; index < args.size(); index++)
            {
                expression = (ExpressionInterface) args.get(index);
                if (expression instanceof FunctionCall) // Rare
                {
                    // Nested results are formatted by the inner function and then again by this
                    // one, e.g. UPCASE(TRIM('ab ')) yields 'AB'.
                    values
                            .addAll(extractString((FunctionCall) expression,
                                    exprValues));
                }
                else if (expression instanceof Prompt)
                {
                    values.addAll(sqlExpr.extractString(((Prompt) expression),
                            false));
                }
                else
                {
                    try
                    {
                        argSQL = sqlExpr.generateExpressionSQL(expression,
                                SQLComponentAbstract.EXP_GEN_DECLARATION_SHORT, exprValues);
                    }
                    catch (GenerationException ge)
                    {
                        // Popping before the rethrow keeps the stack balanced for later calls on
                        // this instance.
                        functionStack.pop();
                        throw ge;
                    }
                    values.add(argSQL);
                }
                values = process(expression, values);
                argsSQL.addAll(values);
                // The list is reused for the next argument, so it is cleared once its contents are
                // copied.
                values.clear();
            }
            functionStack.pop();
        }
        else // This should never happen.
        {
            MessageFormatter argsMsg = new ArrayMessageFormatter(
                    ArrayMessageFormatter.LISTSTYLE_SHORT, args
                            .toArray(new Object[args.size()]));
            throw new GenerationException(
                    IQDataServicesResourceBundle
                            .getMessageFormatter(
                                    "FunctionCallOptimizer.extractString.NoFunctionSignature.fmt.txt",
                                    function, argsMsg));
        }
        return argsSQL;
    }

    /**
     * <p>
     * Processes the given values according to the formatting rules of the
     * function on top of the stack.
     * </p>
     * 
     * <p>
     * This operation is required since optimized queries require results to be
     * produced by non optimized queries whereby function result values are not
     * produced.
     * </p>
     * 
     * @param expression
     *                The argument expression the values were generated from.
     * @param values
     *                The values, formatted in place.
     * @return The given list.
     */
    private List process(ExpressionInterface expression, List values)
    {
        // Needs a non-empty stack; the top is the function whose arguments are being processed.
        FunctionNameID function = (FunctionNameID) functionStack.peek();
        Formatter functionFormatter = (Formatter) replaceableFunctions
                .get(function);

        // Functions without a formatter pass their values through unchanged, and the list is
        // changed in place.
        if (functionFormatter != null)
        {
            String value = null;
            for (int i = 0; i < values.size(); i++)
            {
                value = (String) values.get(i);
                values.set(i, functionFormatter.format(expression, value));
            }
        }
        return values;
    }

    /**
     * <p>
     * Determines whether the given expression qualifies as being
     * "replaceable". This "replaceable" qualifies means that the
     * expression and its arguments are not elements of a database
     * table.
     * </p>
     * 
     * @param exp
     *                The <code>ExpressionInterface</code> to be checked.
     * @return <code>true</code> when the given expression
     *         qualifies as being replaceable; <code>false</code> otherwise.
     */
    private static boolean isReplaceable(final ExpressionInterface exp)
    {
        boolean returnValue = true;
        // A direct table column is never replaceable.
        if (exp instanceof QualifiedColumn)
        {
            returnValue = false;
        }
        else
        {
            if (exp instanceof FunctionCall)
            {
                returnValue = isValidInputFunctionCall((FunctionCall) exp);
            }

            // Prompts skip this scan. Any other expression is rejected if a column is found
            // anywhere inside it, even after passing the function check.
            if (returnValue && !(exp instanceof Prompt))
            {
                // Check again for any non-literals.
                List resources = exp.getResources(QualifiedColumn.class,
                        65531);
                if (resources.size() > 0)
                {
                    returnValue = false;
                }
            }
        }

        return returnValue;
    }

    /**
     * <p>
     * Determines whether the given <code>Function</code> is a valid input
     * <code>Function</code>: it is replaceable or independently evaluatable,
     * and all of its arguments are replaceable.
     * </p>
     * 
     * @param input
     *                The function to validate.
     * @return true if the function is valid otherwise, false if a function is
     *         invalid.
     */
    private static boolean isValidInputFunctionCall(final FunctionCall input)
    {
        boolean returnValue = true;
        Function call = input.getFunction();

        // A call with no function is not rejected here; the caller's column scan still applies.
        if (call != null)
        {
            if (returnValue)
            {
                // Check to see if the inner function can be replaced
                if (!isReplaceable(call))
                {
                    // A function without a formatter is still accepted if it can be evaluated on
                    // its own.
                    if (!call.isIndependentlyEvaluatable())
                    {
                        returnValue = false;
                    }
                }
            }

            // Check the arguments
            if (returnValue)
            {
                returnValue = isValidFunctionArguements(input);
            }
        }

        return returnValue;
    }

    /**
     * <p>
     * This method walks through all of the arguments in the
     * <code>FunctionCall</code> to determine whether the arguments are valid.
     * If any arguments or sub-arguments are invalid then the outer
     * <code>FunctionCall</code> must also be invalid.
     * </p>
     * 
     * @param input
     *                A <code>FunctionCall</code> whose arguments are to be
     *                checked.
     * @return <code>true</code> if the <code>FunctionCall</code> arguments
     *         and sub-arguments are all valid; <code>false</code> otherwise.
     */
    private static boolean isValidFunctionArguements(final FunctionCall input)
    {
        boolean returnValue = true;
        Iterator iter = input.getArguments().iterator();
        // Stops at the first failing argument, and non-expression arguments are accepted. The
        // mutual recursion with isReplaceable walks nested calls to any depth.
        while (iter.hasNext() && returnValue)
        {
            Object iterValue = iter.next();
            if (iterValue instanceof ExpressionInterface
                    && !isReplaceable((ExpressionInterface) iterValue))
            {
                returnValue = false;
            }
        }
        return returnValue;
    }

}

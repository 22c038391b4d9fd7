package com.ralnoro.iquery.strategies.sas.oma.relational;

import com.ralnoro.iquery.metadata.expr.ExpressionInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * A macro variable that holds the value of an expression computed once before the query runs
 * ("%let variable=%sysfunc(expression value);"), with the expressions of the query whose SQL
 * refers to it instead of repeating the expression.
 */
public class ExpressionMacroMapping {

    private final String _variable;

    private final String _expressionValue;

    private final List<ExpressionInterface> _expressions = new ArrayList<ExpressionInterface>();

    /**
     * @param expression the first expression that uses the variable
     * @param variable the name of the macro variable
     * @param expressionValue the text, in the server's language, of the value the variable holds
     */
    public ExpressionMacroMapping(ExpressionInterface expression, String variable, String expressionValue) {
        _variable = variable;
        _expressionValue = expressionValue;
        _expressions.add(expression);
    }

    public String getVariable() {
        return _variable;
    }

    public String getExpressionValue() {
        return _expressionValue;
    }

    /** Records another expression whose SQL refers to the variable. */
    public void addExpression(ExpressionInterface expression) {
        if (!_expressions.contains(expression)) {
            _expressions.add(expression);
        }
    }

    /** Whether the expression refers to the variable. */
    public boolean containsExpression(ExpressionInterface expression) {
        return _expressions.contains(expression);
    }
}

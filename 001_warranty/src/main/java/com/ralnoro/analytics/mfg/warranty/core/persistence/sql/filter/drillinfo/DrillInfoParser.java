/*
 * Turns a where clause of conditions joined by AND into a list of DrillInfoVariable objects keyed
 * by variable ID, merging repeated conditions on the same variable. parse resets the state, then
 * whereClause reads conditions one at a time; each condition pulls three tokens from nextToken,
 * which advances the shared cursor _pos over _buf. Repeated EQ and IN conditions collapse into one
 * IN variable, and an LE plus a GE on the same variable merge into BETWEEN through
 * useBetweenOperator. Unsupported operators end parsing with a ParseException that carries the
 * clause and the cursor offset.
 */
package com.ralnoro.analytics.mfg.warranty.core.persistence.sql.filter.drillinfo;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.LogicalOperator;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DrillInfoVariable;
import com.ralnoro.analytics.mfg.warranty.coreapi.util.client.TextFormatter;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Parser that makes a best-effort at restoring the original variable subclauses in a where clause.
 * An attempt is made to detect BETWEEN clauses.
 * We assume the following input:
 * <UL>
 * <LI> whereClause ::= condition [ AND condition ]* </LI>
 * <LI> condition   ::= variable ( 'EQ', 'LE', 'GE', varvalue ] | ... </LI>
 * </UL>
 */
public class DrillInfoParser 
{      
    
    public static final String AND = "AND";
    
    /**
     * These characters are held as int constants; comparisons against a char widen the char, and
     * assigning them to charToStopAt compiles because they are constants that fit in a char.
     */
    public static final int SPACE = ' ';
    
    public static final int QUOTE = '\'';
    
    public static final int LPAREN = '(';
    
    public static final int RPAREN = ')';
        
    //using a LinkedHashMap means subclauses for a variable will end up together, and ordered
    //as given in the input
    //key = variable ID, value = DrillInfoVariable
    private LinkedHashMap _variables = new LinkedHashMap();
    
    private String _whereClause;
    
    private char[] _buf;
    /**
     * Index of the next unread character in _buf; shared by nextToken and moreTokens, and reported
     * as the error offset.
     */
    private int _pos;
     
    /**
     * 
     * @throws ParseException if {@code whereClause} contains unsupported operators.
     *                        
     */
    public List parse(String whereClause) throws ParseException
    {   
        // Cleared first so that a null or blank clause returns an empty list rather than the
        // previous call's variables.
        _whereClause = null;
        _variables.clear();
        _buf = null;
        _pos = 0;
        
        if (whereClause != null)
        {
            whereClause = whereClause.trim();
            
            if (whereClause.length() > 0)
            {
                _whereClause = whereClause;
                _buf = whereClause.toCharArray();
                whereClause();
            }
        }        
        
        // Values come back in first-seen order of their variable IDs because _variables is a
        // LinkedHashMap.
        return new ArrayList(_variables.values());
    }

    private void whereClause() throws ParseException
    {
        condition();
        
        while (moreTokens())
        {
            String logop = nextToken();
            
            if (AND.equalsIgnoreCase(logop))
            {
                condition();
            }
            else
            {
                throwParseException("Where clause contains an unsupported logical operator " + logop);
            }
        }        
    }
    
    private void condition() throws ParseException
    {
        // Exactly three tokens are read per condition; at the end of the buffer nextToken returns
        // an empty string rather than failing.
        String varIdStr = nextToken();
        ID varId = new ID(varIdStr);
        String opStr = nextToken();
        String value = nextToken();    
        LogicalOperator op = LogicalOperator.getLogicalOperatorFromInternalRepresentation(opStr);
        
        DrillInfoVariable var = (DrillInfoVariable)_variables.get(varId);
        
        // A single EQ is stored as IN, so a later EQ only adds a value; for example "A EQ 'x' AND
        // A EQ 'y'" gives A IN [x, y].
        if (LogicalOperator.EQ.equals(op))
        {
            if (var == null)
            {
                var = new DrillInfoVariable(varId, LogicalOperator.IN, value);
                _variables.put(varId, var);
            }
            else
            {
                //turn this into an IN operator                
                var.setOp(LogicalOperator.IN);
                var.addValue(value);
            }
        }
        else if (LogicalOperator.LE.equals(op))
        {
            if (var == null)
            {       
                var = new DrillInfoVariable(varId, op, value);
                _variables.put(varId, var);
            }
            else
            {                       
                useBetweenOperator(var, value, op);
            }
        }
        else if (LogicalOperator.GE.equals(op))
        {
            if (var == null)
            {       
                var = new DrillInfoVariable(varId, op, value);
                _variables.put(varId, var);
            }
            else
            {                       
                useBetweenOperator(var, value, op);
            }
        }
        else if (LogicalOperator.IN.equals(op))
        {
            // The IN token is the text between the parentheses, so "(1, 'ab')" becomes "1, 'ab'"
            // and then the list [1, ab].
            List values = createValueListFromInOpValues(value);
            if (var == null)
            {
                var = new DrillInfoVariable(varId, op, values);
                _variables.put(varId, var);
            }
            else
            {
                var.setOp(LogicalOperator.IN);
                var.addValues(values);
            }
        }
        else
        {
            throwParseException("Where clause contains an unsupported operator " + op);
        }        
    }
    
    private List createValueListFromInOpValues(String inOpValues) throws ParseException
    {
        String[] valueArray = TextFormatter.splitAndTrim(inOpValues, ",");
        ArrayList valueList = new ArrayList(valueArray.length);
        
        for (int i=0; i<valueArray.length; i++)
        {
            String value = valueArray[i];
            
            // A quoted value has its first and last characters removed; length below 3 rejects "'"
            // and "''", which hold no quoted content.
            if (value.charAt(0) == '\'')
            {
                if (value.length() < 3)
                {
                    throwParseException("Unsupported or invalid IN operator value " + value);
                }
                else
                {
                    value = value.substring(1, value.length()-1);
                }
            }
            
            valueList.add(value);
        }        
        
        return valueList;
    }
    
    private void useBetweenOperator(DrillInfoVariable var, String newValue, LogicalOperator newOp) throws ParseException
    {
        List values = var.getValues();
        
        // BETWEEN needs exactly one existing bound; a variable that already has two or more values
        // cannot take another range bound.
        if (values.size() > 1)
        {
            throwParseException("Attempting to use BETWEEN operator when variable has more than two subclauses");            
        }
        
        if (var.getOp().equals(LogicalOperator.LE))
        {
            if (newOp.equals(LogicalOperator.GE))
            {
                // The GE value is the lower bound, so it goes in front; "A LE 10 AND A GE 5"
                // yields [5, 10] with BETWEEN.
                values.add(0, newValue);
                var.setValues(values);
                
                if (values.size() > 1)
                {
                    var.setOp(LogicalOperator.BETWEEN);
                }
            }
            else
            {
                throwParseException("Attemping to use BETWEEN operator when sub-clauses " +
                        "have incompatible operators");
            }
        }
        else if (var.getOp().equals(LogicalOperator.GE))
        {
            if (newOp.equals(LogicalOperator.LE))
            {
                // The existing value is already the lower GE bound, so the LE value is appended as
                // the upper bound.
                values.add(newValue);
                var.setValues(values);
                
                if (values.size() > 1)
                {
                    var.setOp(LogicalOperator.BETWEEN);
                }
            }
            else
            {
                throwParseException("Attemping to use BETWEEN operator when sub-clauses " +
                        "have incompatible operators");
            }
        }
        else
        {
            throwParseException("Attemping to use BETWEEN operator when sub-clause(s) " +
                    "have unsupported operator(s)");
        }
    }
    
    private boolean moreTokens() throws ParseException
    {
        // True while at least two characters remain unread; a single trailing character does not
        // start another token.
        return _pos < _buf.length-1;
    }
    
    private String nextToken() throws ParseException
    {
        StringBuffer sb = new StringBuffer();
        
        //skip any leading whitespace
        while (_pos < _buf.length)
        {
            // Only the space character counts as whitespace here; tabs or newlines would become
            // part of a token.
            if (_buf[_pos] == SPACE)
            {
                _pos++;
            }
            else
            {
                break;
            }
        }
        
        // '\0' means no token kind has been chosen yet; the first character picks the terminator.
        // An opening quote or parenthesis is not copied into the token, but the first character of
        // a plain token is. The terminator is consumed and not copied, so "'a b' EQ" yields the
        // token "a b", and a parenthesised token ends at the first ')'.
        char charToStopAt = '\0';
        
        while (_pos < _buf.length)
        {
            char c = _buf[_pos];
            
            if (charToStopAt == '\0')
            {
                if (c == QUOTE)
                {
                    //handle a quoted string
                    charToStopAt = QUOTE;
                }
                else if (c == LPAREN)
                {
                    //handle a parenthetical expression
                    charToStopAt = RPAREN;
                }
                else
                {
                    //handle a simple token by extracting all chars up to the next space
                    charToStopAt = SPACE;
                    sb.append(c);
                }
            }
            else if (c == charToStopAt)
            {
                //found the terminating character
                _pos++;
                break;
            }
            else
            {
                sb.append(c);
            }
            
            _pos++;
        }
        
        return sb.toString();
    }    
    
    private void throwParseException(String message) throws ParseException
    {
        // The offset is the cursor position at the time of the error, which is usually just past
        // the token that was rejected.
        throw new ParseException(message + " : " + _whereClause, _pos);
    }  
}

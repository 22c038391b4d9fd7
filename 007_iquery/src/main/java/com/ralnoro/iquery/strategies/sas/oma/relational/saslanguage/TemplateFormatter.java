package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage;

import java.util.HashMap;
import java.util.Map;

public class TemplateFormatter {

    /**
     * Formats a string, replacing variables with values.  Variables are delimited with {}'s.
     * Variables with no value in the map are left as they are.
     * 
     * @param s - formatted string
     * @param vars - map of variable name -> variable value (string)
     * @return - string with vars replaced
     */
    public static String format(String s, Map vars) {
        // For example, "a {x} {y} {z" with x=1 becomes "a 1 {y} {z". Unknown variables and an
        // unclosed brace are copied unchanged.
        StringBuffer newString = new StringBuffer();
        int position = 0;
        int start, end;

        do {
            // find next open index
            start = s.indexOf('{', position);
            if (start == -1) {
                newString.append(s.substring(position, s.length()));
                break;
            }
            newString.append(s.substring(position, start));

            end = s.indexOf('}', start + 1);
            if (end > -1) {
                String varName = s.substring(start + 1, end);
                // Map values must be Strings; any other type throws ClassCastException here.
                String value = (String) vars.get(varName);
                if (value != null) {
                    newString.append(value);
                }
                else {
                    newString.append("{").append(varName).append("}");
                }
                // Scanning resumes after the closing brace, so braces inside a substituted value
                // are never expanded.
                position = end + 1;
            } else {
                newString.append(s.substring(start, s.length()));
                break;
            }
        } while ( start > -1 );

        return newString.toString();
    }


    public static String format(String s, String varName, String varValue)  {
        HashMap map = new HashMap();
        // A null varValue leaves {varName} in place, just like a missing key.
        map.put(varName, varValue);
        return format(s, map);
    }

    public static String format(String s, String varName1, String varValue1, String varName2, String varValue2)  {
        HashMap map = new HashMap();
        map.put(varName1, varValue1);
        map.put(varName2, varValue2);
        return format(s, map);
    }

}

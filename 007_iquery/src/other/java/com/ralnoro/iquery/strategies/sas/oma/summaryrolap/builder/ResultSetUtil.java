package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.builder;

import com.ralnoro.MissingValues;
import com.ralnoro.iquery.execution.instructions.AbstractExecutionInstruction;
import com.ralnoro.iquery.execution.instructions.ExecutionContext;
import com.ralnoro.iquery.execution.instructions.ExecutionOptions;
import com.ralnoro.iquery.execution.instructions.SubmitInstructionFactory;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.util.transforms.ObjectToStringTransform;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Utility functions related to interaction with the server and ResultSets
 * 
 * 
 */
public class ResultSetUtil {

    /**
     * Marker that stands in for SAS missing values: the string form of MissingValues.Dot, computed
     * once when the class loads. handleMissing substitutes it for nulls, and total detection
     * compares values against it.
     */
    public  static final String MISSING_VALUE = ObjectToStringTransform.
            defaultInstance.transform((Object) MissingValues.Dot).toString();

    /**
     * Utility method to read the value names from a result set
     * 
     * @param resultSet
     * @param tupleElements
     * @param numCategories
     * @throws SQLException
     */
    public static void readTupleValues(ResultSet resultSet, String[] tupleElements, int numCategories) throws SQLException {

        for (int i = 0; i < numCategories; i++) {
            // JDBC columns are 1-based, and categories fill columns 1 to numCategories.
            // tupleElements needs at least numCategories slots.
            String value = handleMissing(resultSet.getString(i + 1));
            tupleElements[i] = value;
        }
    }

    /**
     * Utility method to read the type value from a result set. The _TYPE_ is located in the column following the category columns.
     * 
     * @param resultSet
     * @param numCategories
     * @return the type value
     * @throws SQLException
     */
    public static int readTypeValue(ResultSet resultSet, int numCategories) throws SQLException {
        // The type column comes right after the categories. With 3 categories it is column 4.
        int typeValue = resultSet.getInt(numCategories + 1);
        return typeValue;
    }

    /**
     * Only null is replaced. Empty strings pass through unchanged.
     */
    public static String handleMissing(String label) {
        if (label == null) {
            label = MISSING_VALUE;
        }
        return label;
    }

    /**
     * Method for executing an SQL query using PROC SQL
     * 
     * @param sql
     * @param executionContext
     * @param nestingLevel
     * @param debug
     * @return the result set of the query
     * @throws ExecutionException
     */
    public static ResultSet executeSQL(String sql, ExecutionContext executionContext, int nestingLevel, boolean debug) throws ExecutionException {
        Logger.debug("Executing query: " + sql, resultSetUtilClass == null ?
    			resultSetUtilClass = loadClass("com.ralnoro.iquery.strategies.sas.oma.summaryrolap.builder.ResultSetUtil") :
    				resultSetUtilClass);
	
        ExecutionOptions options = new ExecutionOptions();
        // Different nesting levels write to differently named tables.
        String dataName = "%DATA%" + "_" + nestingLevel;
        // The select is wrapped in a PROC SQL create table step, so its rows land in dataName on
        // the server.
        String source = "proc sql;create table " + dataName + " as " + sql + ";quit;";
        AbstractExecutionInstruction submitInstruction = SubmitInstructionFactory.getSubmitInstruction(source, dataName,
                "%DATA%", options, debug);
        submitInstruction.setExecutionContext(executionContext);

        submitInstruction.execute();
        // Read back from the context after execute. The caller must close it.
        ResultSet resultSet = (ResultSet) executionContext.getResult().getResultSet();
        return resultSet;
    }
    static Class resultSetUtilClass;

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}

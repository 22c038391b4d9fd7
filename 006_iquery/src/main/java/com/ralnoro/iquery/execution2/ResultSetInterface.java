package com.ralnoro.iquery.execution2;

import com.ralnoro.iquery.metadata.business.BusinessQuery;

import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Element;

/**
 * The result of a query: a tabular result (JDBC row set) or a multidimensional one (OLAP data
 * set), with the query that produced it. Closing it releases the connection it reads over.
 */
public interface ResultSetInterface {

    /** @return the underlying result: a {@link java.sql.ResultSet} or an OLAP data set. */
    Object getResultSet() throws ExecutionException;

    /** @return 1 for a tabular result, 0 for a multidimensional one. */
    int getType() throws ExecutionException;

    String getQuery() throws ExecutionException;

    Date getResultSetDate() throws ExecutionException;

    String getStoredProcessLog() throws ExecutionException;

    /** @return the log of the code that produced the result. */
    String getSASLog() throws ExecutionException;

    Locale getComputationalLocale();

    /** Writes the data as XML under the given element. */
    void write(Element parentElement) throws ExecutionException;

    /** @return the metadata of the result; built once, on the first call of either form. */
    IQResultSetMetaData getIQMetaData() throws ExecutionException;

    IQResultSetMetaData getIQMetaData(BusinessQuery businessQuery) throws ExecutionException;

    void close() throws ExecutionException;
}

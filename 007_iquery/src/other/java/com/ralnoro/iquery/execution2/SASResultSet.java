/*
 * Wraps a plain JDBC ResultSet behind ResultSetInterface and keeps only that set and a date.
 * getType() reports 1, where MultiDimResultSet reports 0. Most of the other methods do nothing or
 * return null.
 */
package com.ralnoro.iquery.execution2;

import java.sql.ResultSet;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

public class SASResultSet implements ResultSetInterface {
    ResultSet _resultSet = null;
    private Date _resultSetDate = null;

    public SASResultSet() {
    }

    /**
     * Stored as given. close() here does nothing, so whoever supplies the set has to close it.
     */
    public void setResultSet(ResultSet resultSet) {
        this._resultSet = resultSet;
    }

    public ResultSetColumnMetaData getResultSetColumnMetaData() throws ExecutionException {
        return null;
    }

    public void close() throws ExecutionException {
    }

    public void setQuery(String query) throws ExecutionException {
    }

    public String getQuery() throws ExecutionException {
        return null;
    }

    public void setResultSetFlag(ResultSetFlag resultSetFlag) throws ExecutionException {
    }

    public ResultSetFlag getResultSetFlag() throws ExecutionException {
        return null;
    }

    public Object getResultSet() throws ExecutionException {
        return _resultSet;
    }

    /**
     * Column-name and row selections are ignored, and this returns null. Only the no-argument
     * getResultSet() gives back the stored set.
     */
    public Object getResultSet(String[] columnNames) throws ExecutionException {
        return null;
    }

    public Object getResultSet(Object[] rows) throws ExecutionException {
        return null;
    }

    /**
     * Writes nothing to rootNode.
     */
    public void write(Element rootNode) throws ExecutionException {
    }

    public void setByGroups(List byGroups) {
    }

    public List getByGroups() {
        return null;
    }

    public int getType() throws ExecutionException {
        return 1;
    }

    public Date getResultSetDate(){
        return _resultSetDate;
    }

    public void setResultSetDate(Date resultSetDate){
        _resultSetDate = resultSetDate;
    }
}

/*
 * Adapts a JDBC ResultSet to ResultSetInterface so that write() can turn it into embedded-data XML
 * through EmbeddedData. setResultSet must be called before getResultSet,
 * getResultSetColumnMetaData or write, since each reads the stored _resultSet. The query, flag,
 * qualifier and by-group methods store nothing and return null. The date is only kept for its
 * getter; write() does not pass it on, so it emits no Date element.
 */
package com.ralnoro.iquery.strategies.sas.report.xml;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetColumnMetaData;
import com.ralnoro.iquery.execution2.ResultSetFlag;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.util.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

public class EmbeddedDataResultSet implements ResultSetInterface {
	private ResultSet	_resultSet;
	
	/**
	 * Date of the result set. 
	 */
	private Date _resultSetDate = null;
	
	public ResultSetColumnMetaData getResultSetColumnMetaData() throws ExecutionException {
		ResultSetColumnMetaData rsColMetaData = null;
		
        try {
            // The column metadata is built from the live result set's metadata. A SQLException is
            // rethrown as ExecutionException with a resource-bundle message.
            rsColMetaData = new ResultSetColumnMetaData(((ResultSet)getResultSet()).getMetaData());
        } catch (SQLException sqle) {
            throw new ExecutionException(sqle,
                    IQDataServicesResourceBundle.getStringResource("EmbeddedDataResultSet.getResultSetColumnMetaData.SQLException.txt")); //$NON-NLS-1$
        }
        
        return rsColMetaData;
	}

	public void close() throws ExecutionException {
	}

	public void setQuery(String query) throws ExecutionException {
	}

	public String getQuery() throws ExecutionException {
		return null;
	}

	public void setResultSetFlag(ResultSetFlag flag) throws ExecutionException {
	}

	public ResultSetFlag getResultSetFlag() throws ExecutionException {
		return null;
	}

	public Object getResultSet() throws ExecutionException {
		// Returns null until setResultSet has been called.
		return (ResultSet) _resultSet;
	}

	public Object getResultSet(String[] qualifierIDs) throws ExecutionException {
		return null;
	}

	public Object getResultSet(Object[] qualifierIDs) throws ExecutionException {
		return null;
	}

	public void setResultSet(Object resultSet) {
		// A non-ResultSet argument fails here with ClassCastException rather than later.
		_resultSet = (ResultSet) resultSet;
	}

	public void write(Element parent) throws ExecutionException {
		try {
			// Building EmbeddedData calls next() until no rows remain, so the cursor is past the
			// last row afterwards. Going over the configured cell limit surfaces as a SQLException
			// and lands in the first catch.
			EmbeddedData	ed = new EmbeddedData(_resultSet);

			ed.write(parent);		
			return;
		}
		catch (SQLException e) {
			Logger.error(IQDataServicesResourceBundle.getStringResource("EmbeddedDataResultSet.write.SQLException.txt"), this, e); //$NON-NLS-1$
			throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("EmbeddedDataResultSet.write.SQLException.txt")); //$NON-NLS-1$
		}
		catch (Exception e) {
			Logger.error(IQDataServicesResourceBundle.getStringResource("EmbeddedDataResultSet.write.Exception.txt"), this, e); //$NON-NLS-1$
			throw new ExecutionException(e, IQDataServicesResourceBundle.getStringResource("EmbeddedDataResultSet.write.Exception.txt")); //$NON-NLS-1$
		}
	}

	public void setByGroups(List /*String*/ byGroups) {
	}

	public List /*String*/ getByGroups() {
		return null;
	}

	public int getType() throws ExecutionException  {
		// embedded data result set type
		return 2;
	}

	/**
     * @return Returns the _resultSetDate.
     */
    public Date getResultSetDate() {
        return _resultSetDate;
    }
    
    /**
     * Sets the _resultSetDate to the given arg
     * @param resultSetDate 
     */
    public void setResultSetDate(Date resultSetDate) {
        this._resultSetDate = resultSetDate;
    }

}

/*
 * Wraps a JDBC result set, supplied through setResultSet, so it can be written into a report XML
 * element and described by relational metadata. Writing first serializes the rows through
 * EmbeddedData and then passes the same parent element to the superclass write. Metadata is built
 * lazily from the current result set and cached in one field that both getIQMetaData variants
 * share.
 */
package com.ralnoro.iquery.strategies.sas.report.xml;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.AbstractResultSet;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.IQRelationalResultSetMetaData;
import com.ralnoro.iquery.execution2.IQResultSetMetaData;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.util.ChainedException;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

/**
* This is the result set for embedded data results
*/
public class EmbeddedDataResultSet extends AbstractResultSet implements ResultSetInterface {
	
	private ResultSet _resultSet;
	/**
	 * Cached metadata; setResultSet does not clear it, so it keeps describing whichever result set
	 * was present when it was first built.
	 */
	private IQRelationalResultSetMetaData _iqRsmd;

	private static final Logger _logger = LogManager.getLogger(EmbeddedDataResultSet.class);	
	
	public Object getResultSet() throws ExecutionException {
		return _resultSet;
	}
	
	public void setResultSet(ResultSet resultSet) {
		_resultSet = resultSet;
	}

	public void write(Element parentElement) throws ExecutionException
	{
		// SQLException is caught before the general Exception so it gets its own message key. In
		// both cases the root cause is logged, but the thrown ExecutionException wraps the caught
		// exception itself, and super.write is skipped.
		try
		{
			EmbeddedData data = new EmbeddedData(_resultSet);
			data.write(parentElement);
		}
		catch (SQLException sqle)
		{
			Throwable t = ChainedException.getRootException(sqle);
			if (t == null)
			    t = sqle;
			if (_logger.isEnabled(Level.ERROR))
			    _logger.error(IQDataServicesResourceBundle.getStringResource("EmbeddedDataResultSet.write.SQLException.txt"), t);
			throw new ExecutionException(IQDataServicesResourceBundle.getMessageFormatter("EmbeddedDataResultSet.write.SQLException.txt"), sqle);
		}
		catch (Exception e)
		{
			Throwable t = ChainedException.getRootException(e);
			if (t == null)
			    t = e;
			if (_logger.isEnabled(Level.ERROR))
			    _logger.error(IQDataServicesResourceBundle.getStringResource("EmbeddedDataResultSet.write.Exception.txt"), t);
			throw new ExecutionException(IQDataServicesResourceBundle.getMessageFormatter("EmbeddedDataResultSet.write.Exception.txt"), e);
		}
		super.write(parentElement);
	}
	
	public int getType() throws ExecutionException
	{
		return 2;
	}	

	public IQResultSetMetaData getIQMetaData(BusinessQuery ds)  throws ExecutionException{
		// Shares its cache with the no-argument variant: whichever is called first decides whether
		// the BusinessQuery reaches the metadata constructor, and later calls return that object
		// whatever ds is.
		if(_iqRsmd == null){
			_iqRsmd = new IQRelationalResultSetMetaData(_resultSet, ds);
		}
		return _iqRsmd;
	}
	
	public IQResultSetMetaData getIQMetaData()  throws ExecutionException{
		if(_iqRsmd == null){
			_iqRsmd = new IQRelationalResultSetMetaData(_resultSet);
		}
		return _iqRsmd;
	}
}

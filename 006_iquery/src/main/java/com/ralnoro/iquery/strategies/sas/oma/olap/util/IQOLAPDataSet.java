package com.ralnoro.iquery.strategies.sas.oma.olap.util;

import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASMDX.IMDXServer;
import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.execution.ConnectionResources;
import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.iquery.execution.instructions.OLAPDataSetFactory;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.impl.ExtraLoggingContexts;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.embedded.ResultSet;
import com.ralnoro.storage.olap.sasmdx.Metadata;
import com.ralnoro.storage.olap.sasmdx.OLAPDataSet;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The interface to a physical OLAP cube connection.
 */
public final class IQOLAPDataSet extends OLAPDataSet implements IQOLAPDataSetInterface {
    
	/**
	 * Timing is measured only while this logger has debug enabled. Otherwise start stays 0 and no
	 * duration is logged.
	 */
	private static final Logger _perfDSLogger = LogManager.getLogger("com.ralnoro.iquery.perf.DataServer");

	private BusinessModel _businessModel = null;
	private String _key = null;
	private OLAPConnectionResource _olapConnection = null;
	private String _queryID = null;
	private ConnectionInterface _pfsConnection = null;
	private Map<String, String> _labelNameMap = new LinkedHashMap<String, String>();	

	/**
	 * Constructor. Create a new instance.
	 * 
	 * @throws OLAPException
	 */
	public IQOLAPDataSet() throws OLAPException {
	}
	
	/**
	 * Constructor. Create a new instance.
	 * 
	 * @param session ISession
	 * @param contextType int
	 * @param connection ConnectionInterface
	 * @throws OLAPException
	 */
	public IQOLAPDataSet(ISession session, int contextType, ConnectionInterface connection)
	throws OLAPException {
		super(session, null);
		this.contextType = contextType;
		this._pfsConnection = connection;
	} 

	/**
	 * Constructor. Create a new instance.
	 * 
	 * @param mdxServer IMDXServer
	 * @param query query statement
	 * @param contextType int
	 * @param connection ConnectionInterface
	 * @throws OLAPException
	 */
	public IQOLAPDataSet(IMDXServer mdxServer, String query, int contextType,ConnectionInterface connection) throws OLAPException 
	{
		super(mdxServer, query, contextType);
		this._pfsConnection = connection;
	}
	
	/**
	 * Constructor. Create a new resultSet.
	 * 
	 * @param resultSet
	 *            ResultSet
	 * @throws OLAPException
	 */
	public IQOLAPDataSet(ResultSet resultSet) throws OLAPException{
		super(resultSet);
	}
	
	/**
	 * Sets the business model related to the query. A null model clears the query ID.
	 * 
	 * @param model BusinessModel
	 * @throws OLAPException
	 */
	public void setBusinesModel(BusinessModel model) throws OLAPException{
		// The query ID follows the model, so passing null clears both.
		if( model != null) {
			_queryID = model.getID();
		}else {
			_queryID = null;
		}
		if (model != _businessModel) {
			_key = null;
		}
		_businessModel = model;	
	}
	
	@Override
	public void setContextType(int contextType, BusinessModel model, String query) throws OLAPException, IQueryServicesException {
		// define queryID from the business model
		this.setBusinesModel(model ); 
		// A statement that is already set is kept. The query argument is used only when none
		// exists.
		if (this.getQueryStatement() == null)
		{
			this.setQueryStatement(query);
		}
		super.setContextType(contextType);
	}
	
	@Override
	public void execute(BusinessModel model, String queryStatement) throws OLAPException, IQueryServicesException {
		this.setBusinesModel(model);
		this.executeQuery(queryStatement);
	}
	
	public void setLabelNameMap(Map<String,String> labelNameMap) {
		// the label name map is not used
	}
	
	@Override
	public void executeQuery(String queryStatement) throws OLAPException{
	
		OLAPDataSetFactory.writeOutStatment("Executing MDX: " + queryStatement );
		
		long start = 0;
		if(_perfDSLogger.isDebugEnabled()) {
			ExtraLoggingContexts.debugLogDataServerPerformance("> Submitting OLAP SAS code.  Code="+queryStatement);
			start = System.currentTimeMillis();
		}
		
		super.executeQuery(queryStatement);
		
		if(_perfDSLogger.isDebugEnabled()) {
			long end = System.currentTimeMillis();
			ExtraLoggingContexts.debugLogDataServerPerformance("> done (" + (end - start) + "ms)");
		}
		MetadataInterface metadata = this.getDatabaseMetadata();
		// The data set locale is copied to its metadata on every execution.
		metadata.setLocale(locale);
		
		// Set the key after having set the locale and the queryID
		if (_businessModel != null && _key == null)
		{
			Locale connectionLocale = getLocale();
			try{
				_key = MDXGenerationUtil.buildCacheKey(_businessModel, connectionLocale,"DEFAULT_CONSTRUCTOR_BEHAVIOR");
			}catch (GenerationException e){
				_key = null;
				_perfDSLogger.error(e);
			}
		
		}
	}
	
	/**
	 * Returns the cacheKey for this OLAPDataSet.  The cacheKey uniquely identifies the state of this dataSet
	 * and as such is used for subsequent cache operations.
	 * 
	 */
	@Override
	public String getExecuteKey() {
		return _key;
	}
	@Override
	public String getQueryID() {
		return _queryID;
	}
	
	@Override
	public BusinessModel getRelatedBusinessModel(){
		return _businessModel;
	}
	
	@Override
	public OLAPConnectionResource getRelatedConnection(){
		return _olapConnection;
	}
	
	@Override
	public void setRelatedConnection(OLAPConnectionResource olapConnection){
		_olapConnection = olapConnection;
	}
	
	@Override
	public void setConnection(Object connection) throws OLAPException{
		// Passing the same session or connection object, or null when neither is set, counts as no
		// change. This avoids tearing down a live connection.
		boolean isEqual = connection == null && _session == null && _connection == null ||
						_session != null && connection == _session ||
						_connection != null && connection == _connection;
		
		if (!isEqual)
		{
			resetConnection();
			super.setConnection(connection);
		}
		
	}
	// Override to reset the connection if there is a change of locale
	@Override
	public void setLocale(Locale newLocale)
	throws OLAPException
	{
		// Locales are compared case-insensitively by string form. Only a real change resets the
		// connection.
		boolean isEqual = (locale == null && newLocale == null) ||
						(!(locale == null || newLocale == null) && newLocale.toString().equalsIgnoreCase(locale.toString()));
		if (!isEqual)
		{	
			resetConnection();
			super.setLocale(newLocale);
		}
	}
	/*
	 * Closes the current connection state so that it is recreated on the next use.
	 */
	protected void resetConnection() throws OLAPException
	{
		// Does nothing unless connected. Clearing these flags makes the next use reconnect.
		if (isConnected)
		{
			isConnected = false;
			initialized = false;
			close = false;
			
			// close the metadata data set
			if (_mdDataSet != null)
			{
				// The cache is flushed before the metadata data set is closed, while the data set
				// is still valid.
				if (cache != null)
				{
					cache.flush(this, _mdDataSet);
				}
				try {
					_mdDataSet.Close();
				} catch (GenericError e) {
					e.printStackTrace();
				}
				_mdDataSet = null;
			}
	
			if (_session != null) {
				Metadata.clearCache(null, _session, 2);
			}
			if (_connection != null) {
				try {
					_session.Close();
				} catch (GenericError e) {
					e.printStackTrace();
				}
				_session = null;
			}
		}
	}
	
	@Override
	public void close() throws OLAPException
	{
		// Runs at most once per close flag. The parent closes first, then the PFS connection, then
		// the data set is released from its connection resource.
		if(!close){
			super.close();
			// first close the pfsession
			if(_pfsConnection != null) {
				ConnectionResources.close(_pfsConnection);
				_pfsConnection = null;
			}
			// now close the olapPool Connection resource
			if (_olapConnection!= null ){
				_olapConnection.releaseOLAPDataSetFromISession(this);
				// The references are cleared so a repeated close does not release them twice.
				_olapConnection = null;
			}
			// free the business model reference
			if(_businessModel != null){
				_businessModel = null;
			}
		}
	}

}

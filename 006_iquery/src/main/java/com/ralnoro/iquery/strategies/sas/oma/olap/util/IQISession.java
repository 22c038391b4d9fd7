package com.ralnoro.iquery.strategies.sas.oma.olap.util;

import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.metadata.business.impl.IdentityList;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.util.Locale;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Tracks which metadata interfaces and OLAP data sets still share one ISession, so the session is
 * released only when nothing uses it.
 */
public class IQISession implements IQISessionInterface{
	
	private IdentityList _metadataInterfacesHeld = new IdentityList();
	private IdentityList _olapDataSetsInterfacesHeld = new IdentityList();
	private ISession _session = null;
	// Connection locale
	private Locale _connectionLocale = null; 
	private static final Logger _logger = LogManager.getLogger(IQISession.class);
	
	/**
	 * Constructor. Create a new instance.
	 * @param session ISession
	 * @param connectionLocale Locale
	 */
	public IQISession(ISession session, Locale connectionLocale)
	{
		_session = session;
		_connectionLocale = connectionLocale;
	}
	
	/**
	 * Returns the ISession.
	 * @return ISession
	 */
	public ISession getISession()
	{
		return _session;
	}
	
	/**
	 * Asks if this ISession object can be released.
	 * @return boolean true if no MetadataInterface or OLAPDataSet connected to this ISession.
	 */
	public boolean isFree()
	{
		// True only when both held lists are empty.
		boolean isFree = true;
		// a metadata interface is still using the ISession
		if (_metadataInterfacesHeld.size()!= 0){
			isFree = false;
		}// a OLAPDataSet is still using the ISession 
		else if (_olapDataSetsInterfacesHeld.size()!= 0){
			isFree = false;
		}
		return isFree;
	}
	
	/**
	 * Releases a MetadataInterface from this ISession.
	 * @param metadataI MetadataInterface
	 */
	@Override
	public void releaseMetadataInterface(MetadataInterface metadataI)
	{
		// An interface that is not held only produces a debug message, so releasing twice is
		// harmless. A held entry must be an IQMetadataInterface or the cast fails.
		if( _metadataInterfacesHeld.contains(metadataI)){
			_metadataInterfacesHeld.remove(metadataI);
			
			// add debug statement
			MDXGenerationUtil.applyDebugStatement("IMPORTANT: A metadataInterface object is released from a IQISession for " +
	 		((IQMetadataInterface)metadataI).getCacheKey(), getClass());
			
			metadataI = null;
		}else{
			MDXGenerationUtil.applyDebugStatement("MetadataInterface has already been released for this ISession", getClass());
		}
	}
	
	/**
	 * Releases a OLAPDataSetInterface from this ISession and closes it if it is connected.
	 * @param OLAPDataSet OLAPDataSetInterface
	 */
	@Override
	public void releaseOLAPDataSetInterface(OLAPDataSetInterface OLAPDataSet)
	{
		// The entry is removed before closing, so a failed close still leaves it released. A held
		// entry must be an IQOLAPDataSetInterface.
		if (_olapDataSetsInterfacesHeld.contains(OLAPDataSet)){
			_olapDataSetsInterfacesHeld.remove(OLAPDataSet);
			// add debug statement
			String executeKey = ((IQOLAPDataSetInterface)OLAPDataSet).getExecuteKey();
			MDXGenerationUtil.applyDebugStatement("IMPORTANT: A OLAPDataSet object is released from a IQISession for " +
	    			executeKey, getClass());
			    
			try {
				// Only data sets that still have a connection are closed. A close error is logged,
				// not thrown.
				if (OLAPDataSet.getConnection() != null)
				{
					OLAPDataSet.close();
				}
			} catch (OLAPException e) {
				_logger.error(e);
				
			}
		}
		else
		{
			_logger.warn("OLAPDataSetInterface has already been released for this ISession");
		}
	}
	
	public IdentityList getMetadataList() {
		return _metadataInterfacesHeld;
	}
	
	public void releaseISessionResources()
	{
		// Release every metadata and OLAP data set still held by this ISession
		IdentityList metadatas = getMetadataList();
		IdentityList olapdatas = getOLAPDataSetList();
		try
		{
			// go through all metadata > release
			while (!metadatas.toList().isEmpty())
			{
				MDXGenerationUtil.applyDebugStatement("Metadata is being released and removed from keyed list. ", OLAPConnectionResource.class);
				if (_logger.isEnabled(Level.WARN)){
					String sessionMessage = IQDataServicesResourceBundle.getStringResource("OLAPConnectionResourceNonEmptyIQISession.txt");
					_logger.warn(sessionMessage);
					_logger.warn("metadatas = " + metadatas.toList());
				}
				
				MetadataInterface metad = (MetadataInterface)metadatas.get(0);
				this.releaseMetadataInterface(metad);
			}			
			// go through all olapdatasets > release
			while (!olapdatas.toList().isEmpty())
			{
				MDXGenerationUtil.applyDebugStatement("OLAPDATASet is being released and removed from keyed list. ", OLAPConnectionResource.class);
				if (_logger.isEnabled(Level.WARN)){
					String sessionMessage = IQDataServicesResourceBundle.getStringResource("OLAPConnectionResourceNonEmptyIQISession.txt");
					_logger.warn(sessionMessage);
					_logger.warn("olapdatas = " + olapdatas.toList());
				}
				
				OLAPDataSetInterface olapd = (OLAPDataSetInterface)olapdatas.get(0);
				this.releaseOLAPDataSetInterface(olapd);
				MDXGenerationUtil.applyDebugStatement(olapd.getQueryStatement(), this.getClass());
			}
		}
		catch (OLAPException e)
		{
			if (_logger.isEnabled(Level.ERROR)){
				_logger.error(e.getLocalizedMessage());
				String sessionMessage = IQDataServicesResourceBundle.getStringResource("OLAPConnectionResourceNonEmptyIQISession.txt");
				_logger.error(sessionMessage, e);
				_logger.warn("metadatas = " + metadatas.toList());
				_logger.warn("olapdatas = " + olapdatas.toList());
			}
			
		}catch (Exception e)
		{
			if (_logger.isEnabled(Level.ERROR)){
				_logger.error(e.getLocalizedMessage());
				String sessionMessage = IQDataServicesResourceBundle.getStringResource("OLAPConnectionResourceNonEmptyIQISession.txt");
				_logger.error(sessionMessage, e);
				_logger.warn("metadatas = " + metadatas.toList());
				_logger.warn("olapdatas = " + olapdatas.toList());
			}
		}

		MDXGenerationUtil.applyDebugStatement("Close ISession container and associated ISession", this.getClass());

	}
	public IdentityList getOLAPDataSetList() {
		return _olapDataSetsInterfacesHeld;
	}
	@Override
	public void setMetadataInterface(MetadataInterface metadataI)
          throws OLAPException, ExecutionException
	{
		// Align the metadata locale with the connection locale
		Locale oldMetadataLocale = metadataI.getLocale();
		// With no connection locale, the metadata is added with its own locale unchanged.
		if (_connectionLocale != null)
		{
			// A metadata with a different locale cannot be added
			if (oldMetadataLocale != null && !oldMetadataLocale.toString().equalsIgnoreCase(_connectionLocale.toString()))
			{			
				// Thrown before the add, so a rejected interface is never held.
				throw new ExecutionException("The metadata interface with locale '" + oldMetadataLocale + "' cannot be added to an IQ ISession containing locales '" + _connectionLocale + "'");
			}
			metadataI.setLocale(_connectionLocale);
		}
		
		// Add the metadata
		_metadataInterfacesHeld.add(metadataI);
		// add debug statement
		MDXGenerationUtil.applyDebugStatement("IMPORTANT: A metadataInterface object is being associated to a IQISession", this.getClass());
			
	}
	public Locale getISessionLocale() {
		return _connectionLocale;
	}
	@Override
	public void setOLAPDataSetInterface(OLAPDataSetInterface OLAPDataSet)
	{
		_olapDataSetsInterfacesHeld.add(OLAPDataSet);
		// add debug statement
		MDXGenerationUtil.applyDebugStatement("IMPORTANT: A OLAPDataSetInterface object is being associated to a IQISession", this.getClass());
	}
}

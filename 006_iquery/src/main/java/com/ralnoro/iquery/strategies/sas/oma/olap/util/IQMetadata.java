package com.ralnoro.iquery.strategies.sas.oma.olap.util;

import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.sasmdx.Metadata;

import java.util.Locale;

/**
 * The OLAP metadata of a physical cube connection, tied to an ISession.
 */
public final class IQMetadata extends Metadata implements IQMetadataInterface {

	private String _cacheKey = null;
	private BusinessModel _businessModel = null;
	private OLAPConnectionResource _olapConnection = null;

	/**
	 * Constructor. Create a new instance on the given session.
	 * 
	 * @param session ISession
	 * @param connectionLocale the locale of the connection, or null
	 * @throws OLAPException
	 */
	public IQMetadata(ISession session, Locale connectionLocale) throws OLAPException {
		super(session);
		if (connectionLocale != null) {
			setLocale(connectionLocale);
		}
	}

	@Override
	public String getCacheKey() {
		return _cacheKey;
	}

	@Override
	public void setCacheKey(String key) {
		_cacheKey = key;
	}

	@Override
	public BusinessModel getRelatedBusinessModel() {
		return _businessModel;
	}

	@Override
	public void setRelatedBusinessModel(BusinessModel model) {
		_businessModel = model;
	}

	@Override
	public OLAPConnectionResource getRelatedConnection() {
		return _olapConnection;
	}

	@Override
	public void setRelatedConnection(OLAPConnectionResource olapConnection) {
		_olapConnection = olapConnection;
	}
}

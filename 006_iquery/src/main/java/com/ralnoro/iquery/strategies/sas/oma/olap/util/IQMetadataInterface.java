package com.ralnoro.iquery.strategies.sas.oma.olap.util;

import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.storage.olap.MetadataInterface;

/**
 * OLAP metadata that knows the cache key, business model and connection it was created for,
 * so it can be released from the ISession that holds it.
 */
public interface IQMetadataInterface extends MetadataInterface {

	/**
	 * @return the key the metadata is cached under
	 */
	String getCacheKey();

	/**
	 * @param key the key the metadata is cached under
	 */
	void setCacheKey(String key);

	/**
	 * @return the business model the metadata was created for
	 */
	BusinessModel getRelatedBusinessModel();

	/**
	 * @param model the business model the metadata was created for
	 */
	void setRelatedBusinessModel(BusinessModel model);

	/**
	 * @return the OLAP connection the metadata belongs to, or null
	 */
	OLAPConnectionResource getRelatedConnection();

	/**
	 * @param olapConnection the OLAP connection the metadata belongs to
	 */
	void setRelatedConnection(OLAPConnectionResource olapConnection);
}

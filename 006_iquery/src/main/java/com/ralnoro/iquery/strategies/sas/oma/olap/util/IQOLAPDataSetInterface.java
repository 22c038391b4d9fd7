package com.ralnoro.iquery.strategies.sas.oma.olap.util;

import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;

/**
 * An OLAP data set that knows the business model and query it ran and the connection
 * it belongs to, so it can be released from the ISession that holds it.
 */
public interface IQOLAPDataSetInterface extends OLAPDataSetInterface {

	/**
	 * Sets the context type, the related business model and the query statement.
	 */
	void setContextType(int contextType, BusinessModel model, String query) throws OLAPException, IQueryServicesException;

	/**
	 * Runs the query for the given business model.
	 */
	void execute(BusinessModel model, String queryStatement) throws OLAPException, IQueryServicesException;

	/**
	 * Runs the given query.
	 */
	void executeQuery(String queryStatement) throws OLAPException;

	/**
	 * @return the key the data set was executed under
	 */
	String getExecuteKey();

	/**
	 * @return the ID of the query, taken from the business model
	 */
	String getQueryID();

	/**
	 * @return the business model the query was run for
	 */
	BusinessModel getRelatedBusinessModel();

	/**
	 * @return the OLAP connection this data set was run on, or null
	 */
	OLAPConnectionResource getRelatedConnection();

	/**
	 * @param olapConnection the OLAP connection this data set runs on
	 */
	void setRelatedConnection(OLAPConnectionResource olapConnection);
}

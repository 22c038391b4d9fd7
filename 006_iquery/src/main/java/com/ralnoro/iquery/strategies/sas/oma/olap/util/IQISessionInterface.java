package com.ralnoro.iquery.strategies.sas.oma.olap.util;

import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;

/**
 * An ISession that keeps track of the metadata and data set interfaces opened on it.
 */
public interface IQISessionInterface {

	void setMetadataInterface(MetadataInterface metadataI) throws OLAPException, ExecutionException;

	void releaseMetadataInterface(MetadataInterface metadataI);

	void setOLAPDataSetInterface(OLAPDataSetInterface OLAPDataSet);

	void releaseOLAPDataSetInterface(OLAPDataSetInterface OLAPDataSet);
}

/*
 * Declares a business-model data source that is also localizable, exposing its access path, the
 * structure of its data and its server.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.physical.AccessPath;
import com.ralnoro.iquery.metadata.physical.Server;

/**
 * A data source of a business model.
 */
public interface DataSource
    extends BusinessModelObject, LocalizableModelObject
{
    AccessPath getAbstractAccessPath();

    StructureOfData getStructure();

    Server getServer();
}

package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;

import java.util.List;

/**
 * Finds the underlying objects of one kind (U) in an export's data selection and makes the
 * export objects (X) that stand for them.
 * @param <U> the type of the underlying objects
 * @param <X> the type of the export objects
 */
public interface ExportObjectFactoryInterface<U, X>
{
    List<U> find(List<String> uniqueExportNames, Class<U> underlyingObjectClass,
            ExportGeneralMetadata exportMetadata, Object... options) throws MetadataException;

    List<X> discover(ExportDiscoveryType discoveryType, ExportGeneralMetadata exportMetadata,
            Object... options) throws MetadataException;
}

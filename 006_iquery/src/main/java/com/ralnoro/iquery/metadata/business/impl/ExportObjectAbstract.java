package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.ExportGeneralMetadata;
import com.ralnoro.iquery.metadata.business.ExportObject;
import com.ralnoro.iquery.metadata.business.ExportObjectFactoryInterface;

/**
 * The parent of all export objects: an object of the model (U) as an export sees it, under a name
 * that is unique within its export metadata, with the factory that made it.
 * @param <U> the type of the underlying object
 * @param <X> the type of the export object
 */
abstract class ExportObjectAbstract<U, X> implements ExportObject<U>
{
    private final U _underlyingObject;
    private final String _uniqueExportName;
    private final ExportObjectFactoryInterface<U, X> _factory;
    private final ExportGeneralMetadata _exportMetadata;

    /**
     * @param underlyingObject the object exported
     * @param uniqueExportName the name of the export object, unique within its export metadata
     * @param factory the factory that made the export object
     * @param exportMetadata the export metadata the export object belongs to
     * @throws MetadataException if the export object cannot be made
     */
    ExportObjectAbstract(U underlyingObject, String uniqueExportName,
            ExportObjectFactoryInterface<U, X> factory, ExportGeneralMetadata exportMetadata) throws MetadataException
    {
        _underlyingObject = underlyingObject;
        _uniqueExportName = uniqueExportName;
        _factory = factory;
        _exportMetadata = exportMetadata;
    }

    @Override
    public U getUnderlyingObject()
    {
        return _underlyingObject;
    }

    public String getUniqueExportName()
    {
        return _uniqueExportName;
    }

    public ExportObjectFactoryInterface<U, X> getFactory()
    {
        return _factory;
    }

    public ExportGeneralMetadata getExportMetadata()
    {
        return _exportMetadata;
    }

    /**
     * By default, the label is the unique export name.
     */
    @Override
    public String getLabel()
    {
        return _uniqueExportName;
    }

    @Override
    public String toString()
    {
        // i18N not needed; used in log messages.
        return getClass().getSimpleName() + "[" + _uniqueExportName + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}

package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.ExportColumn;
import com.ralnoro.iquery.metadata.business.ExportColumnGroup;
import com.ralnoro.iquery.metadata.business.ExportDataSource;
import com.ralnoro.iquery.metadata.business.ExportDiscoveryType;
import com.ralnoro.iquery.metadata.business.ExportGeneralMetadata;
import com.ralnoro.iquery.metadata.business.ExportObject;
import com.ralnoro.iquery.metadata.business.ExportObjectFactoryInterface;
import com.ralnoro.iquery.metadata.business.ExportOlapMetadata;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Level;
import com.ralnoro.iquery.util.impl.MessageFormatter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The parent of the export metadata classes: the export objects of one data selection (its data
 * sources, columns, column groups and, over a cube, its hierarchies and levels). Each export object
 * is made once and kept under its unique export name, so asking again, or reaching it through
 * another object (a join's tables), gives the same object.
 */
abstract class ExportMetadataAbstract implements ExportOlapMetadata
{
    private final DataSelection _dataSelection;

    /** The export objects made so far, by unique export name. */
    private final Map<String, ExportObject<?>> _uniqueExportObjects = new LinkedHashMap<String, ExportObject<?>>();

    /** The collections discovered so far, by collection name. */
    private final Map<String, List<?>> _collections = new LinkedHashMap<String, List<?>>();

    private final ExportDataSourceFactory _dataSources = ExportDataSourceFactory.getSingleton();

    /**
     * @param dataSelection the DataSelection whose objects are exported
     * @throws MetadataException if the data selection is missing
     */
    ExportMetadataAbstract(DataSelection dataSelection) throws MetadataException
    {
        if (dataSelection == null)
        {
            throw new IllegalArgumentException();
        }
        _dataSelection = dataSelection;
    }

    @Override
    public DataSelection getDataSelection()
    {
        return _dataSelection;
    }

    /**
     * @return the data selection the metadata describes
     */
    public DataSelection getUnderlyingObject()
    {
        return _dataSelection;
    }

    @Override
    public ExportObject<?> getUniqueExportObject(String uniqueExportName) throws MetadataException
    {
        return _uniqueExportObjects.get(uniqueExportName);
    }

    protected void putUniqueExportObject(String uniqueExportName, ExportObject<?> exportObject)
    {
        _uniqueExportObjects.put(uniqueExportName, exportObject);
    }

    /**
     * Discover a collection of export objects once and keep it under its name. An object whose
     * unique export name is already known is replaced by the known object.
     * @return a new list holding the collection's objects
     */
    @SuppressWarnings("unchecked")
    protected <U, X> List<X> getCollection(String collectionName, ExportObjectFactoryInterface<U, X> factory,
            ExportDiscoveryType discoveryType, ExportGeneralMetadata exportMetadata) throws MetadataException
    {
        List<X> collection = (List<X>) _collections.get(collectionName);
        if (collection == null)
        {
            collection = new ArrayList<X>();
            for (X exportObject : factory.discover(discoveryType, exportMetadata))
            {
                if (exportObject instanceof ExportObjectAbstract)
                {
                    String uniqueExportName = ((ExportObjectAbstract<?, ?>) exportObject).getUniqueExportName();
                    ExportObject<?> known = _uniqueExportObjects.get(uniqueExportName);
                    if (known != null)
                    {
                        exportObject = (X) known;
                    }
                    else
                    {
                        putUniqueExportObject(uniqueExportName, (ExportObject<?>) exportObject);
                    }
                }
                collection.add(exportObject);
            }
            _collections.put(collectionName, collection);
        }
        return new ArrayList<X>(collection);
    }

    /**
     * Gets (creating if necessary) the ExportDataSource export object of a table.
     */
    @Override
    public ExportDataSource getExportDataSource(DataSourceTable dataSource) throws MetadataException
    {
        String uniqueExportName = _dataSources.makeUniqueExportName(dataSource, this);
        ExportObject<?> alreadyCached = getUniqueExportObject(uniqueExportName);
        if (alreadyCached != null)
        {
            if (alreadyCached.getUnderlyingObject() != dataSource)
            {
                throw new MetadataException(getDuplicateUniqueExportNameMessage(uniqueExportName, dataSource,
                        alreadyCached.getUnderlyingObject()));
            }
            return (ExportDataSource) alreadyCached;
        }
        ExportDataSource exportObject = _dataSources.createObject(uniqueExportName, dataSource, this);
        putUniqueExportObject(uniqueExportName, exportObject);
        return exportObject;
    }

    @Override
    public StructureOfData getStructureOfData() throws MetadataException
    {
        return _dataSelection.getStructure();
    }

    /**
     * @return the data sources the selection uses; over a cube, the cube comes first
     */
    @Override
    public List<ExportDataSource> getExportDataSourcesUsed() throws MetadataException
    {
        return getCollection("ExportDataSourcesUsed", _dataSources, //$NON-NLS-1$
                ExportDataSourceFactory.DiscoverDataSources.AllDataSourcesUsed, this);
    }

    @Override
    public List<ExportColumnGroup> getExportColumnGroups() throws MetadataException
    {
        return getCollection("ExportColumnGroups", ExportColumnGroupFactory.getSingleton(), //$NON-NLS-1$
                ExportColumnGroupFactory.DiscoverColumnGroups.AllColumnGroups, this);
    }

    @Override
    public List<ExportColumn> getExportColumnsAvailable() throws MetadataException
    {
        return getCollection("ExportColumnsAvailable", ExportColumnFactory.getSingleton(), //$NON-NLS-1$
                ExportColumnFactory.DiscoverResultItems.AllResultItemsUsed, this);
    }

    /**
     * @param hierarchyUniqueNames the unique names wanted, or null for all
     * @return the hierarchies of the cubes the selection uses, in cube, dimension and hierarchy
     *         order; none for a relational selection
     */
    @Override
    public List<Hierarchy> getAvailableHierarchies(List<String> hierarchyUniqueNames) throws MetadataException
    {
        List<Hierarchy> out = new ArrayList<Hierarchy>();
        for (DataSource dataSource : _dataSelection.getEffectiveDataSources())
        {
            if (dataSource instanceof DataSourceCube && ((DataSourceCube) dataSource).getCube() != null)
            {
                for (Dimension dimension : ((DataSourceCube) dataSource).getCube().getDimensions())
                {
                    for (Hierarchy hierarchy : dimension.getHierarchies())
                    {
                        if (hierarchyUniqueNames == null || hierarchyUniqueNames.contains(hierarchy.getHierarchyUniqueName()))
                        {
                            out.add(hierarchy);
                        }
                    }
                }
            }
        }
        return out;
    }

    /**
     * @param levelUniqueNames the unique names wanted, or null for all
     * @param qualifiers not used to select levels
     * @return the levels of the available hierarchies, in hierarchy and level order
     */
    @Override
    public List<Level> getAvailableLevels(List<String> levelUniqueNames, Object... qualifiers) throws MetadataException
    {
        List<Level> out = new ArrayList<Level>();
        for (Hierarchy hierarchy : getAvailableHierarchies(null))
        {
            for (Level level : hierarchy.getLevels())
            {
                if (levelUniqueNames == null || levelUniqueNames.contains(level.getLevelUniqueName()))
                {
                    out.add(level);
                }
            }
        }
        return out;
    }

    /**
     * Get an internationalized Message for a unique export name already taken by another object
     */
    protected MessageFormatter getDuplicateUniqueExportNameMessage(String uniqueExportName, DataSource dataSource,
            Object otherObject)
    {
        return IQMetadataResourceBundle.getMessageFormatter(
                "ExportMetadataAbstract.DuplicateUniqueExportName.fmt.txt", uniqueExportName, dataSource, otherObject); //$NON-NLS-1$
    }

    /**
     * Get an internationalized Message for export objects not found by their unique export names
     */
    protected MessageFormatter getCannotFindByUniqueObjectNamesMessage(ExportObjectFactoryInterface<?, ?> factory,
            List<String> uniqueExportNames)
    {
        return IQMetadataResourceBundle.getMessageFormatter(
                "ExportMetadataAbstract.CannotFindByUniqueObjectNames.fmt.txt", factory.getClass().getSimpleName(), //$NON-NLS-1$
                uniqueExportNames);
    }
}

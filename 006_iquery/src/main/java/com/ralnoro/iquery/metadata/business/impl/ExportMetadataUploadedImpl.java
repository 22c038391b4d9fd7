package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.ExportColumn;
import com.ralnoro.iquery.metadata.business.ExportColumnGroup;
import com.ralnoro.iquery.metadata.business.ExportDataSource;
import com.ralnoro.iquery.metadata.business.ExportFilter;
import com.ralnoro.iquery.metadata.business.ExportJoin;
import com.ralnoro.iquery.metadata.business.ExportObject;
import com.ralnoro.iquery.metadata.business.ExportOlapMetadata;
import com.ralnoro.iquery.metadata.business.ExportSelectionMetadata;
import com.ralnoro.iquery.metadata.business.ExportUploadMetadata;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.physical.Hierarchy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The internal (non-public) implementation of <code>ExportUploadMetadata</code>, providing access to the export objects
 * related to the data being uploaded to the {@link ExportGeneralMetadata}
 */
class ExportMetadataUploadedImpl extends ExportMetadataAbstract implements ExportUploadMetadata
{
	// Factories for export objects related to the uploaded data metadata
    private final ExportDataSourceFactory uploadDataSources = ExportDataSourceFactory.getSingleton();
    /**
     * All five factories are shared singletons, so any state they hold is shared by every
     * ExportMetadataUploadedImpl.
     */
    private final ExportColumnFactory uploadColumns = ExportColumnFactory.getSingleton();
    private final ExportFilterFactory uploadFilters = ExportFilterFactory.getSingleton();
    private final ExportJoinFactory uploadJoins = ExportJoinFactory.getSingleton();
    private final ExportColumnGroupFactory uploadColumnGroups = ExportColumnGroupFactory.getSingleton();

    private final boolean _preSummarizedData;	// true if the uploaded data is pre-summarized (by the client)
    private final ExportSelectionMetadata _metadataSelection;	// ExportSelectionMetadata to access export objects from

    /**
     * Null means not yet computed; once set, it is reused and never recomputed.
     */
    private Boolean _isStarSchema = null;		// true if the uploadedData is in a star-schema
    /**
     * A separate flag is needed because a null _starFact is a valid cached result meaning "no fact
     * table", so null alone cannot mean "not checked".
     */
    private boolean _isStarFactChecked = false;	// true if star-schema fact has already been checked
    private ExportDataSource _starFact = null;	// star-schema fact ExportDataSource
    /**
     * Null until getStarDimDataSources first runs; after that the same list is returned on every
     * call.
     */
    private List<ExportDataSource> _starDims = null;	// list of star-schema dimension ExportDataSources

    /**
     * Constructor for ExportMetadataUploadedImpl
	 * @param uploadDataSelection the DataSelection containing the objects associated with the uploaded data
     * @param preSummarizedData true if the uploaded data has already been summarized by the client
     * @param metadataSelection an ExportSelectionMetadata from which to access export objects from
     * @throws MetadataException if there's an error constructing ExportMetadataUploadedImpl
     */
    ExportMetadataUploadedImpl(DataSelection uploadDataSelection,
                               boolean preSummarizedData,
                               ExportSelectionMetadata metadataSelection)  throws MetadataException
    {
        super(uploadDataSelection);
        _preSummarizedData = preSummarizedData;
        _metadataSelection = metadataSelection;
    }

    @Override
    public List<ExportDataSource> getUploadDataSourcesUsed() throws MetadataException
    {
        String uniqueExportName = "UploadDataSourcesUsed";
        List<ExportDataSource> collection = getCollection(uniqueExportName,
                                                          uploadDataSources,
                                                          ExportDataSourceFactory.DiscoverDataSources.AllDataSourcesUsed,
                                                          this);
        return collection;
    }

    @Override
    public List<ExportColumn> getUploadColumnsUsed() throws MetadataException
    {
        String uniqueExportName = "UploadColumnsUsed";
        List<ExportColumn> collection = getCollection(uniqueExportName,
                                                      uploadColumns,
                                                      ExportColumnFactory.DiscoverResultItems.AllResultItemsUsed,
                                                      this);
        return collection;
    }

    @Override
    public List<ExportFilter> getUploadFiltersUsed() throws MetadataException
    {
        String uniqueExportName = "UploadFilterItems";
        List<ExportFilter> collection = getCollection(uniqueExportName,
                                                      uploadFilters,
                                                      ExportFilterFactory.DiscoverFilterItems.AllFilterItemsUsed,
                                                      this);
        return collection;
    }

    @Override
    public List<ExportJoin> getUploadJoinsUsed() throws MetadataException
    {
        String uniqueExportName = "UploadJoinsUsed";
        List<ExportJoin> collection = getCollection(uniqueExportName,
                                                    uploadJoins,
                                                    ExportJoinFactory.DiscoverJoins.AllJoinsUsed,
                                                    this);
        return collection;
    }

    /**
     * Get a List of ExportColumnGroup export objects used by the uploaded Data
     * @return List<ExportColumnGroup>
     * @throws MetadataException if there's an error getting the uploaded ExportColumnGroups
     */
    @Override
	public List<ExportColumnGroup> getUploadColumnGroups() throws MetadataException
    {
        String uniqueExportName = "UploadColumnGroups";
        List<ExportColumnGroup> collection = getCollection(uniqueExportName,
                                                      uploadColumnGroups,
                                             ExportColumnGroupFactory.DiscoverColumnGroups.AllColumnGroups,
                                                           this);


		// Note: We need to match up the position of each column in the hierarchy to the hierarchy used
		// The Map contains: [Hierarchy]->[ColumnIndex]->[ExportColumn]
		Map<String, Map<Integer, ExportColumn>> sort = new LinkedHashMap<String, Map<Integer, ExportColumn>>();
        // Build hierarchy unique name -> (column position -> column) from every upload column that
        // reports hierarchy usage, so each hierarchy's columns can later be put in position order.
        List<ExportColumn> uploadColumnsUsed = getUploadColumnsUsed();
		for (ExportColumn uploadColumn : uploadColumnsUsed)
		{
			DataItem underlyingObject = uploadColumn.getUnderlyingObject();
	    	List<String> usedBy = ExportCubeDataDsBuilder.getUsedByFormattedHierarchies(underlyingObject);
			if (usedBy != null)
			{
				// Put the column 'usedBy' pieces into our map
				Iterator<String> iterator = usedBy.iterator();
				while(iterator.hasNext())
				{
					String hierColFormatInfo = iterator.next();
					// Each entry is "<hierarchy>#<position>", e.g. "H1#2" gives hierarchy "H1" and
					// position 2. Entries with fewer than two parts are skipped, and any parts
					// after the second are ignored.
					String[] parts = hierColFormatInfo.split("#");
					if (parts != null && parts.length >= 2)
					{
						String hierarchyUniqueName = parts[0];
						String columnPosition = parts[1];

						Map<Integer, ExportColumn> map = sort.get(hierarchyUniqueName);
						if (map == null)
						{
							map = new LinkedHashMap<Integer, ExportColumn>();
							sort.put(hierarchyUniqueName, map);
						}
						// A position that is not an integer throws NumberFormatException. If two
						// columns claim the same position in one hierarchy, the later column
						// replaces the earlier.
						map.put(Integer.parseInt(columnPosition), uploadColumn);
					}
				}
			}
		}


		// Put the column groups used to construct hierarchies into collection
		List<ExportColumnGroup> exportColumnGroups = _metadataSelection.getExportColumnGroups();
		for (ExportColumnGroup exportColumnGroup : exportColumnGroups)
		{
			ExportColumnGroup.ExportGroupType groupType = exportColumnGroup.getGroupType();
			if (groupType == ExportColumnGroup.ExportGroupType.HIERARCHY)
			{
				Hierarchy hierarchy = (Hierarchy)exportColumnGroup.getUnderlyingObject();
				String hierarchyUniqueName = hierarchy.getHierarchyUniqueName();

				// Now check if a hierarchy has been constructed though one of the associated columns
				Map<Integer, ExportColumn> map = sort.get(hierarchyUniqueName);
				if (map != null)
				{
					// Put these into a List sorteed by hierarchy column index
					List<ExportColumn> underlyingUploadColumns = new ArrayList<ExportColumn>();
					// Positions are stored in column discovery order, not position order, so sort
					// them first. For example, positions {2, 0, 1} yield the columns for 0, 1, 2.
					Set<Integer> keys = map.keySet();
					List<Integer> keySet = new ArrayList<Integer>(keys);
					Collections.sort(keySet);
					for (Integer key : keySet)
					{
						ExportColumn exportColumn = map.get(key);
						underlyingUploadColumns.add(exportColumn);
					}

					// Now construct a ExportColumnGroup for this uploadedColumn
					ExportColumnGroupImpl exportColumnGroupImpl = new ExportColumnGroupImpl(hierarchy, hierarchy.getHierarchyUniqueName(), uploadColumnGroups, this, ExportColumnGroup.ExportGroupType.HIERARCHY, underlyingUploadColumns);
					collection.add(exportColumnGroupImpl);
					// Drop matched hierarchies so the pass below only builds groups for
					// hierarchies with no HIERARCHY column group in _metadataSelection.
					sort.remove(hierarchyUniqueName);

				}
			}
		}
        // Leftover hierarchies get a group too. Its underlying object is chosen in this order: the
        // OLAP hierarchy found by unique name, then the first column's underlying object, then
        // this metadata's own underlying object.
        if (!sort.isEmpty())
        {
            Set<String> keySet = sort.keySet();
            Iterator<String> iterator = keySet.iterator();
            while (iterator.hasNext())
            {
                List<ExportColumn> underlyingUploadColumns = new ArrayList<ExportColumn>();
               String hierarchyUniqueName = iterator.next();
                Map<Integer, ExportColumn> map = sort.get(hierarchyUniqueName);
				Set<Integer> keys = map.keySet();
				List<Integer> keySet2 = new ArrayList<Integer>(keys);
				Collections.sort(keySet2);
				for (Integer key : keySet2)
				{
					ExportColumn exportColumn = map.get(key);
					underlyingUploadColumns.add(exportColumn);
				}

				// Make the object underlying the ExportColumnGroup. It can be an upput ExportColumn's UnderlyingObject
				// 1st see if we can even make it to the OLAP metadata
				Object underlyingObject = null;
				// A Hierarchy can only be looked up when the selection metadata is OLAP metadata;
				// otherwise the fallbacks below apply.
				if (_metadataSelection instanceof ExportOlapMetadata)
				{
					ExportOlapMetadata olapMD = (ExportOlapMetadata)_metadataSelection;
					List<Hierarchy> found = olapMD.getAvailableHierarchies(Collections.singletonList(hierarchyUniqueName));
					if (found.size() > 0)
					{
						underlyingObject = found.get(0);
					}
				}
				if (underlyingObject == null)
				{
					if (underlyingUploadColumns.size() > 0)
					{
						underlyingObject = underlyingUploadColumns.get(0).getUnderlyingObject();
					}
					else
					{
						underlyingObject = this.getUnderlyingObject();
					}
				}

                // Now construct a ExportColumnGroup for this uploadedColumn
                ExportColumnGroupImpl exportColumnGroupImpl = new ExportColumnGroupImpl(underlyingObject, hierarchyUniqueName, uploadColumnGroups, this, ExportColumnGroup.ExportGroupType.HIERARCHY, underlyingUploadColumns);
                collection.add(exportColumnGroupImpl);

            }
        }
        return collection;
    }

    /**
     * Find the single ExportColumn corresponding to the specified DataItem object
     * @param underlyingDataItem the DataItem to access an ExportColumn
     * @return ExportColumn
     * @throws MetadataException if underlyingDataItem isn't found
     */
    @Override
    public ExportColumn getUploadColumn(DataItem underlyingDataItem) throws MetadataException
    {
        ExportColumn found = null;
        List<ExportColumn> uploadColumnsUsed = getUploadColumnsUsed();
        for (ExportColumn column : uploadColumnsUsed)
        {
            // Matching uses equals on the underlying object, and the first matching column wins.
            if (column.getUnderlyingObject().equals(underlyingDataItem))
            {
                found = column;
                break;
            }
        }
        if (found == null)
        {
            // On a miss, the error names the unique export name built with no options.
            Object[] options = {};
            String uniqueExportName = uploadColumns.makeUniqueExportName(underlyingDataItem, this, options);
            List<String> singletonList = Collections.singletonList(uniqueExportName);
            throw new MetadataException(getCannotFindByUniqueObjectNamesMessage(uploadColumns, singletonList));
        }
        return found;
    }

    /**
     * Determines if the uploaded data is pre-summarized (by the client)
     */
    @Override
    public boolean isPreSummarizedData() throws MetadataException
    {
        return _preSummarizedData;
    }

    /**
     * Gets the uploaded data columns used to summarize data by the client
     * @return List<ExportColumn>
     * @throws MetadataException if there's an error getting the grouping columns
     */
    @Override
    public List<ExportColumn> getPreSummarizedGroupByColumns() throws MetadataException
    {
        List<ExportColumn> summarizedBy = new ArrayList<ExportColumn>();
        List<ExportColumn> uploadColumnsUsed = getUploadColumnsUsed();
        for (ExportColumn column : uploadColumnsUsed)
        {
            // Keep this test identical to the one in getPreSummarizedColumns, so each upload
            // column lands in exactly one of the two lists.
            boolean isSummarized = column.isPreAggregated() || column.getUsage().equals(DataItemActionType.USAGE_AGGREGATE);
            if (!isSummarized)
            {
                summarizedBy.add(column);
            }
        }
        return summarizedBy;
    }

    /**
     * Gets the uploaded data columns summarized by the client
     * @return List<ExportColumn>
     * @throws MetadataException if there's an error getting the pre-summarized columns
     */
    @Override
    public List<ExportColumn> getPreSummarizedColumns() throws MetadataException
    {
        List<ExportColumn> summarized = new ArrayList<ExportColumn>();
        List<ExportColumn> uploadColumnsUsed = getUploadColumnsUsed();
        for (ExportColumn column : uploadColumnsUsed)
        {
            // Same predicate as getPreSummarizedGroupByColumns. Columns that are pre-aggregated or
            // used as aggregates are the summarized ones; all others are group-by columns.
            boolean isSummarized = column.isPreAggregated() || column.getUsage().equals(DataItemActionType.USAGE_AGGREGATE);
            if (isSummarized)
            {
                summarized.add(column);
            }
        }
        return summarized;
    }

    /**
     * Determines if the uploaded data is in a star-schema layout
     * @return boolean
     * @throws MetadataException if there's a metadata export error
     */
    @Override
    public boolean isStarSchema() throws MetadataException
    {
        // The data is a star schema exactly when a fact data source exists, which requires at
        // least one upload join.
        if (_isStarSchema == null)
        {
            ExportDataSource starFactDataSource = getStarFactDataSource();
            if (starFactDataSource == null)
            {
                _isStarSchema = Boolean.FALSE;
            }
            else
            {
                _isStarSchema = Boolean.TRUE;
            }
        }
        return _isStarSchema;
    }

    /**
     * Get the data source to be used as the star-schema fact table
     * @return ExportDataSource
     * @throws MetadataException if there's a metadata export error
     */
    @Override
    public ExportDataSource getStarFactDataSource() throws MetadataException
    {
        if (!_isStarFactChecked)
        {
            List<ExportJoin> uploadJoinsUsed = getUploadJoinsUsed();
            // With no joins there is no fact. With one join the "from" table is the fact. With
            // more joins, only the first two are compared.
            if (uploadJoinsUsed.isEmpty())
            {
                _starFact = null;
            }
            else if (uploadJoinsUsed.size() == 1)
            {
                ExportJoin join1 = uploadJoinsUsed.get(0);
                ExportDataSource from1 = join1.getFromTable();
                // Choose the left hand table as the fact table
                _starFact = from1;
            }
            else
            {
                ExportJoin join1 = uploadJoinsUsed.get(0);
                ExportDataSource from1 = join1.getFromTable();
                ExportDataSource to1 = join1.getToTable();
                ExportJoin join2 = uploadJoinsUsed.get(1);
                ExportDataSource from2 = join2.getFromTable();
                ExportDataSource to2 = join2.getToTable();

                // Determine the common data source between the two
                if (from1.getUnderlyingObject().equals(from2.getUnderlyingObject()))
                {
                    _starFact = from1;
                }
                else if (from1.getUnderlyingObject().equals(to2.getUnderlyingObject()))
                {
                    _starFact = from1;
                }
                else if (to1.getUnderlyingObject().equals(from2.getUnderlyingObject()))
                {
                    _starFact = to1;
                }
                else if (to1.getUnderlyingObject().equals(to2.getUnderlyingObject()))
                {
                    _starFact = to1;
                }
                else
                {
                	// No common data source found, so to1 is used as the fact table
                    _starFact = to1;
                }
            }
            _isStarFactChecked = true;
        }
        return _starFact;
    }

    /**
     * Get a list of the data sources to be used as the star-schema dimensions
     * @return List<ExportDataSource>
     * @throws MetadataException if there's a metadata export error
     */
    @Override
    public List<ExportDataSource> getStarDimDataSources() throws MetadataException
    {
        // Computed once. The dimensions are every upload data source whose underlying object
        // differs from the fact's, in upload data source order.
        if (_starDims == null)
        {
            _starDims = new ArrayList<ExportDataSource>();
            ExportDataSource starFact = getStarFactDataSource();
            List<ExportDataSource> uploadDataSourcesUsed = getUploadDataSourcesUsed();
            for (ExportDataSource dataSource : uploadDataSourcesUsed)
            {
                if (starFact == null || !dataSource.getUnderlyingObject().equals(starFact.getUnderlyingObject()))
                {
                    _starDims.add(dataSource);
                }
            }
        }
        return _starDims;
    }

    /**
     * Get the columns used by hierarchies, organized by the export data sources.
     * @return Map<ExportDataSource, Set<QualifiedColumn>>
     * @throws MetadataException if there's a metadata export error
     */
    @Override
	public Map<ExportDataSource, Set<QualifiedColumn>> getUploadColumnsUsedByHierarchies() throws MetadataException {
		// LinkedHashMap and LinkedHashSet keep first-seen order and drop repeated columns. A
		// column contained by several data sources is added to each of their sets.
		Map<ExportDataSource, Set<QualifiedColumn>> usedHierColumns = new LinkedHashMap<ExportDataSource, Set<QualifiedColumn>>();
		List<ExportDataSource> uploadDataSourcesUsed = getUploadDataSourcesUsed();
		List<ExportColumnGroup> uploadColumnGroups = getUploadColumnGroups();
		for (ExportColumnGroup uploadColumnGroup : uploadColumnGroups)
		{
			// Only HIERARCHY groups contribute, even though getUploadColumnGroups builds every
			// group it adds as HIERARCHY.
			if (uploadColumnGroup.getGroupType() == ExportColumnGroup.ExportGroupType.HIERARCHY)
			{
				List<ExportColumn> columns = uploadColumnGroup.getColumns();
				for (ExportColumn column : columns)
				{
					DataItem underlyingObject = column.getUnderlyingObject();
					List<QualifiedColumn> resources = underlyingObject.getResources(QualifiedColumn.class, BusinessModel.SEARCH_THRU_ALL);

					for (QualifiedColumn qualifiedColumn : resources)
					{

						for (ExportDataSource exportDataSource : uploadDataSourcesUsed)
						{

		                    // Check if the column can belong to this table
		                    if (exportDataSource.containsColumn(qualifiedColumn))
		                    {
		                    	// Add the column to this table's set of hierarchy columns
		    					Set<QualifiedColumn> usedHierColumnsTable = usedHierColumns.get(exportDataSource);
		                    	if (usedHierColumnsTable == null)
		                    	{
		                    		usedHierColumnsTable = new LinkedHashSet<QualifiedColumn>();
		        					usedHierColumns.put(exportDataSource, usedHierColumnsTable);
		        				}
		    					usedHierColumnsTable.add(qualifiedColumn);
		                    }
						}
					}
				}
			}
		}
        return usedHierColumns;
	}

    /**
     * Gets (creating if necessary) a ExportDataSource export object corresponding to the specified DataSource
     * @param dataSource the DataSource object to export
     * @param createOptions create options for the ExportDataSource
     * @return ExportDataSource
     * @throws MetadataException if there's a metadata export error
     */
    @Override
    public ExportDataSource getExportDataSource(DataSource dataSource, Object... createOptions) throws MetadataException
    {
        String uniqueExportName = uploadDataSources.makeUniqueExportName(dataSource, this, createOptions);
        // Export objects are cached by unique export name, so repeated calls with the same data
        // source and options return the same ExportDataSource.
        ExportObject<?> alreadyCached = getUniqueExportObject(uniqueExportName);
        ExportDataSource exportObject;
        if (alreadyCached != null)
        {
            // The object is already exported, so return it
            Object underlyingObject = alreadyCached.getUnderlyingObject();
            // The comparison is by identity. A name already taken by a different DataSource
            // object, even an equal one, is an error rather than a reuse.
            if (underlyingObject != dataSource)
            {
                throw new MetadataException(getDuplicateUniqueExportNameMessage(uniqueExportName, dataSource, underlyingObject));
            }
            exportObject = (ExportDataSource)alreadyCached;
        }
        else
        {
            // Need to create a new ExportDataSource object
            exportObject = uploadDataSources.createObject(uniqueExportName, dataSource, this, createOptions);
            // Cache the new object so later calls with the same name find it.
            putUniqueExportObject(uniqueExportName, exportObject);
        }
        return exportObject;
    }
}

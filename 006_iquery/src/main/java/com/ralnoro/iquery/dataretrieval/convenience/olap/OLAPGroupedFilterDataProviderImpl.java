package com.ralnoro.iquery.dataretrieval.convenience.olap;

import com.ralnoro.SpecialValues;
import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASMDX.CommandFlag;
import com.ralnoro.iom.SASMDX.IMDXServer;
import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataretrieval.convenience.ElasticItem;
import com.ralnoro.iquery.dataretrieval.convenience.GroupedFilterDataProvider;
import com.ralnoro.iquery.dataservices.IQDataServices;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.ConnectionResources;
import com.ralnoro.iquery.execution.OLAPConnectionResource;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessGroup;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemReference;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.LookThroughDataSelection;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.step.StepInterface;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemNavigationFilter;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.expr.olap.BaseFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.BusinessGroupMemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.SlicerFilterExpression;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.IQISession;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.IQOLAPDataSet;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.strategies.sas.oma.olapv2.step.MemberFilter;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.iquery.util.IOMServerUtils;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.prompts.PromptValueNotFoundException;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;
import com.ralnoro.storage.olap.sasmdx.Metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Build a list of elastic items with the grouped filters from the elastic
 * filter group, so that dependent relationships of the filters can be kept. An
 * elastic item extends a filter, and in addition, record the dimension and
 * hierarchy names.
 *
 * An ISession instance is used to run MDX queries and get members that match
 * with given filters. Included and excluded members are determined in elastic
 * items for each filter when doing query.
 *
 * When a group filter is instantiated, all levels are identified. In case of
 * parent filter, the starting level is determined by the parent filtered
 * members. Otherwise, the starting level is the first level after [All]. All
 * members on each level are populated in the original and included members
 * lists.
 *
 * Filter selections are applied to the ISession as FILTERED_TOTAL ADD
 * statements; the matching FILTERED_TOTAL REMOVE statements are recorded so
 * that a selection can be removed before it is revised.
 */
@SASScope
public class OLAPGroupedFilterDataProviderImpl implements GroupedFilterDataProvider
{
    /**
     * Logger.
     */
    private static final Logger _logger = LogManager.getLogger(OLAPGroupedFilterDataProviderImpl.class);
    /**
     * Cube name of the grouped filters.
     */
    String _cubeName = null;
    /**
     * Map from the data item of each filter in this group to the unique name
     * of its current level.
     */
    Map<DataItem, String> _dataItemsByLevel = new LinkedHashMap<DataItem, String>();
    /**
     * Data Selection being filtered by.
     */
    DataSelection _dataSelection = null;
    /**
     * Map from level unique name to the elastic item of that level.
     */
    Map<String, ElasticItem> _elasticItemCurrentLevelMap = new LinkedHashMap<String, ElasticItem>();
    /**
     * A list of elastic items, each elastic item to record setting of one
     * level of one filter in this group.
     */
    List<ElasticItem> _elasticItems = new ArrayList<ElasticItem>(); ;
    /**
     * Map from a filter to its current level list.
     */
    Map<FilterItem, List> _filterCurrentLevelMap = new LinkedHashMap<FilterItem, List>();
    /**
     * Map from each filter in this group to list of hierarchy levels.
     */
    Map<FilterItem, List<String>> _filterLevelsMap = new LinkedHashMap<FilterItem, List<String>>();
    /**
     * All of elastic group level membership is executed through this session.
     */
    ISession _isession = null;
    /**
     * DLL to be shipped to ISession for FILTERED_TOTAL add.
     */
    Map<String, String> _isessionFilterAdds = new LinkedHashMap<String, String>();
    /**
     * DLL to be shipped to ISession for FILTERED_TOTAL remove.
     */
    Map<String, String> _isessionFilterRemoves = new LinkedHashMap<String, String>();
    /**
     * Map from level unique name in MDX to level label.
     */
    Map<String, String> _levelMap = new LinkedHashMap<String, String>();
    /**
     * MDX server obtained from the OLAP connection.
     */
    IMDXServer _mdxServer = null;
    /**
     * Metadata from this _ISession.
     */
    MetadataInterface _metadataInterface = null;
    /**
     * New look-through data selection which holds the hierarchy data items of
     * the elastic filters.
     */
    LookThroughDataSelection _newLookThroughDataSelection = null;
    /**
     * Map from drilled elastic items to the unique name of the member the
     * drill starts from.
     */
    Map<ElasticItem, String> _preDrilledItems = new LinkedHashMap<ElasticItem, String>();
    /**
     * DLL to be shipped to ISession for FILTERED_TOTAL add, from pre-filtered
     * dependent hierarchy selections.
     */
    Map<String, String> _preFilterItemsAdds = new LinkedHashMap<String, String>();
    /**
     * DLL to be shipped to ISession for FILTERED_TOTAL remove.
     */
    Map<String, String> _preFilterRemoves = new LinkedHashMap<String, String>();
    /**
     * Map from a key of the hierarchy filter and level to selected item list
     * which are used to rebuild selected items in included or excluded values.
     */
    Map<String, List<String>> _selectedItems = new LinkedHashMap<String, List<String>>();
    /**
     * Retrieval policy used to get the OLAP connection.
     */
    RetrievalPolicy _retrievalPolicy = new RetrievalPolicy();
    /**
     * Business group of elastic filters served by this data provider.
     */
    BusinessGroup _thisGroup = null;
    /**
    * Connection Locale for this group.
    */
    Locale _connectionLocale = null;

    /**
     * Constructor of the OLAP grouped filters data provider.
     *
     * @param ds: the data selection.
     * @param group: business group of elastic filters.
     * @throws DataRetrievalException
     */
    public OLAPGroupedFilterDataProviderImpl(DataSelection ds, BusinessGroup group) throws DataRetrievalException
    {
        // The group type is checked before any connection is opened, so a wrong type leaves
        // nothing to dispose.
        if (group.getType() != BusinessGroup.Type.ELASTIC_FILTER)
        {
            throw new DataRetrievalException(IQDataServicesResourceBundle.getMessageFormatter("OLAPDataProviderImplNotElastic.txt"));
        }
        _thisGroup = group;
        _dataSelection = ds;

        // Retrieve locale
        _connectionLocale = LocaleUtilities.getDefaultComputationalLocale(ds);
        DataSourceCube dataCube = null;
        try
        {
            // The cube is needed here only to negotiate the locale. The negotiated locale is then
            // used for the connection, the ISession, metadata and queries.
            dataCube = OLAPConnectionInfoUtil.getCube(ds);
        }
        catch (GenerationException e1)
        {
            throw new DataRetrievalException(e1);
        }

        // Negotiate locale based on the connection locale
        // and the data cube's locale resources.
        _connectionLocale = IOMServerUtils.negotiateStoredCubeLocale(dataCube, _connectionLocale, _connectionLocale);

        // Get mdx server
        OLAPConnectionResource olapConnection;

        // Data Retrieval policy value for OLAP ElasticFilter is 0.
        _retrievalPolicy.setPolicyValue(0);

        // Find cube
        DataSourceCube cube = null;
        try
        {
            cube = OLAPConnectionInfoUtil.getCube(ds);
        }
        catch (GenerationException e)
        {
            throw new DataRetrievalException(e);
        }

        try
        {
            // The cube name goes into every Filter and every FILTERED_TOTAL statement.
            _cubeName = cube.getCubeName();
            olapConnection = null;
        }
        catch (MetadataException e)
        {
            throw new DataRetrievalException(e);
        }

        try
        {
            // The policy value and negotiated locale must be set before this call, since both are
            // passed to it.
            olapConnection = OLAPConnectionInfoUtil.getConnection(_dataSelection, _retrievalPolicy, _connectionLocale);
        }
        catch (GenerationException e)
        {
            throw new DataRetrievalException(e);
        }
        catch (IQueryServicesException e)
        {
            throw new DataRetrievalException(e);
        }

        org.omg.CORBA.Object connection = olapConnection.getObject();
        _mdxServer = IOMServerUtils.GetIMDXServer(connection);

        // if an exception is thrown out of build, it might leave resources
        // dangling.
        // to prevent that, we call dispose at this time if build failed.
        boolean buildFailed = true;
        // On failure the session is disposed and the exception still reaches the caller.
        try
        {
            build();
            buildFailed = false;
        }
        finally
        {
            if (buildFailed)
            {
                dispose();
            }
        }
    }

    /**
     * Apply a command string in ISession to remove or add a filter.
     *
     * @param iSession : a regular SASISession instance
     * @param command : the remove or add string
     * @throws GenerationException : when an exception of IOM is captured.
     */
    private void applyFilterToISession(ISession iSession, String command) throws GenerationException
    {
        // An empty command is skipped without contacting the server.
        if (command.length() > 0)
        {
            // Commands on one ISession object are serialized across threads that share it.
            synchronized (iSession)
            {
                try
                {
                    iSession.MDXCommand(command, CommandFlag.CommandFlagExecute);
                    if (_logger.isDebugEnabled())
                    {
                        _logger.debug("MDX pass to ISession: " + command);
                    }
                    MDXGenerationUtil.applyDebugStatement("Added parent filter:" + command, getClass());
                }
                catch (GenericError e)
                {
                    // The failing command is logged before the IOM error is wrapped.
                    _logger.error(command);
                    throw new GenerationException(e);
                }
            }
        }
    }

    /**
     * The build method builds the list of elastic items from filters in this
     * group, and initializes the current level of every hierarchy with
     * included and excluded members as well.
     *
     * Included and excluded members of each hierarchy are built from the cube
     * metadata for every level.
     *
     * @throws DataRetrievalException
     */
    private void build() throws DataRetrievalException
    {
        try
        {
            // The ISession is opened first so the pre-filters below are applied to it before the
            // metadata used for level building is created from it.
            _isession = ConnectionResources.newISession(_mdxServer, _connectionLocale);

            List<BusinessModelObject> groupItems = _thisGroup.getItems();

            Map<FilterItem, ElasticItem> initialLevelElasticItems = new LinkedHashMap<FilterItem, ElasticItem>();

            // Add the result items.
            _newLookThroughDataSelection = DataSelectionFactory.newLookThroughDataSelection(_dataSelection);
            // This is a copy, so matched filters can be removed without changing the data
            // selection's own list.
            List<FilterItem> filters = new ArrayList<FilterItem>(_dataSelection.getEffectiveFilters());

            for (BusinessModelObject groupItem : groupItems)
            {
                // Every group item must be a FilterItem, or the cast throws.
                FilterItem filterItem = (FilterItem) groupItem;
                ElasticItem elasticItem = new ElasticItem(filterItem);

                DataItem elasticDataItem = elasticItem.getFilterDataItem();
                ExpressionInterface expression = elasticDataItem.getExpression();
                // Items not based on a hierarchy are only logged. They get no elastic item and no
                // levels, so lookups for them return null.
                if (expression instanceof Hierarchy)
                {
                    // Add the hierarchy data item as a column result item.
                    _newLookThroughDataSelection.setLabel("ElasticItem" + elasticDataItem.getLabel());
                    DataItem dataItemReference = _newLookThroughDataSelection.newDataItemReference(elasticDataItem);
                    _newLookThroughDataSelection.addBusinessItem(dataItemReference);
                    _newLookThroughDataSelection.addResultItem(dataItemReference, Role.COLUMN);

                    String hierarchyName = ((Hierarchy) expression).getHierarchyName();
                    String dimensionName = ((Hierarchy) expression).getDimensionName();
                    // Both names are required. Otherwise build fails and the caller disposes the
                    // session.
                    if (hierarchyName != null && dimensionName != null)
                    {
                        elasticItem.setDimensionName(dimensionName);
                        elasticItem.setHierarchyName(hierarchyName);

                        // available member selection of elastic item
                        // dataItemRef/filterItem and previousDataFilter
                        for (FilterItem filter : filters)
                        {
                            ExpressionInterface filterExpression = filter.getExpression();
                            DataItem filterDataItem = null;
                            // MemberFilter or SlicerFilter considered for a
                            // hierarchy filter.
                            // Filter can be dependent.
                            if (filterExpression instanceof MemberFilterExpression && !(filterExpression instanceof BusinessGroupMemberFilterExpression) || filterExpression instanceof SlicerFilterExpression)
                            {

                                BaseFilterExpression baseFilter = (BaseFilterExpression) filterExpression;
                                ExpressionInterface whatToCompare = baseFilter.getWhatToCompare();
                                // Chains of data item references are followed down to the base
                                // data item, so a parent filter on a reference still matches.
                                while (whatToCompare instanceof DataItemReference)
                                {
                                    filterDataItem = ((DataItemReference) whatToCompare).getBaseDataItem();
                                    whatToCompare = filterDataItem;
                                }
                                if (whatToCompare instanceof DataItem)
                                {
                                    filterDataItem = (DataItem) whatToCompare;

                                    // A parent filter and the elastic item
                                    // should be related by the same data item.
                                    if (filterDataItem.equals(elasticDataItem))
                                    {
                                        // This changes the starting point only for
                                        // MemberFilterExpression; other matched expressions are
                                        // still consumed.
                                        defineAnInitialMemberLevelStartingPoint(_isession, filterExpression, elasticItem);
                                        // Removing from the list being iterated works only because
                                        // the loop breaks right after. Each elastic item takes at
                                        // most one parent filter, and a matched filter cannot
                                        // serve a later item.
                                        filters.remove(filter);
                                        break;
                                    }
                                }
                            }
                        }

                        // Navigation steps on the data item are applied after the parent filter in
                        // the same ISession. A later one replaces the recorded ADD and REMOVE for
                        // the same hierarchy key.
                        List<StepInterface> steps = elasticDataItem.getSteps();
                        for (StepInterface step : steps)
                        {
                            defineAnInitialMemberLevelStartingPoint(_isession, step, elasticItem);
                        }
                        initialLevelElasticItems.put(filterItem, elasticItem);
                    }
                    else
                    {
                        throw new DataRetrievalException("Hierarchy name or dimension name is null.");
                    }
                }
                else
                {
                    _logger.error(IQDataServicesResourceBundle.getMessageFormatter("OLAPDataProviderImplNotHier.txt"));
                }
            }

            // Build the elastic items of every level; the ISession already
            // holds the pre-filters.
            _metadataInterface = ConnectionResources.newIQMetadata(_isession, _connectionLocale);
            // Levels and members are read through metadata of the session that already carries the
            // pre-filters. The LinkedHashMap keeps the group's item order.
            for (Map.Entry<FilterItem, ElasticItem> entry : initialLevelElasticItems.entrySet())
            {
                FilterItem filterItem = entry.getKey();
                ElasticItem elasticItem = entry.getValue();
                List<String> levelsForFilter = buildElasticItemForEachLevel(_metadataInterface, elasticItem, filterItem);
                _filterLevelsMap.put(filterItem, levelsForFilter);
            }
        }
        catch (OLAPException e)
        {
            throw new DataRetrievalException(e);
        }
        catch (GenerationException e)
        {
            throw new DataRetrievalException(e);
        }
        catch (MetadataException e)
        {
            throw new DataRetrievalException(e);
        }
        catch (IQueryServicesException e)
        {
            throw new DataRetrievalException(e);
        }
        catch (GenericError e)
        {
            throw new DataRetrievalException(e);
        }
    }

    /**
     * Build elastic items for one filter, by every level in the data cube.
     *
     * The method first gets all levels for one filter, then builds elastic
     * item for each level and the specific included and excluded members.
     *
     * @param _metadataInterface
     * @param elasticItem
     * @param filterItem
     * @return The list of level labels of this filter.
     */
    private List<String> buildElasticItemForEachLevel(MetadataInterface _metadataInterface, ElasticItem elasticItem, FilterItem filterItem) throws DataRetrievalException
    {
        Filter filter = new Filter();
        List<String> levelsForFilter = new ArrayList<String>();
        filter.setCubeName(_cubeName);
        filter.setHierarchyName(elasticItem.getHierarchyName());
        filter.setDimensionName(elasticItem.getDimensionName());

        LevelInterface[] levels;
        try
        {
            levels = _metadataInterface.getLevels(filter);
        }
        catch (OLAPException e)
        {
            throw new DataRetrievalException(e);
        }

        try
        {
            int end = levels.length;
            int ct = 1;
            if (elasticItem.getLevel() != null)
            {
                // _dataItemsByLevel use DataItem: level and included and
                // excluded members are using MemberID.
                // Here we have MemberName and need to have UniqueName
                // So, in the _dataItemsByLevel, we have to use unique name of
                // level instead of DataItem.
                String adjustedLevelName = getCurrentLevelLabel(filterItem);
                // check is one ahead of the index, so ct ends up as the index after the matched
                // level. With levels [All, Year, Quarter, Month] and Quarter matched at index 2,
                // ct becomes 3 and only Month gets a new elastic item, while elasticItem itself
                // stands for Quarter. If nothing matches, including when the name is null, ct
                // stays 1 and every level after the top one is built.
                int check = 1;
                for (LevelInterface level : levels)
                {
                    if (level.getUniqueName().equalsIgnoreCase(adjustedLevelName))
                    {
                        levelsForFilter.add(level.getLabel());
                        ct = check;
                        break;
                    }
                    check++;
                }
                if (_logger.isDebugEnabled())
                {
                    _logger.debug("Level: " + adjustedLevelName);
                }

                List<ElasticItem> elastics = new ArrayList<ElasticItem>();
                elastics.add(elasticItem);
                String drillName = _preDrilledItems.get(elasticItem);
                int ctt = 0;
                for (int i = ct; i < end; i++)
                {
                    ElasticItem elasticItem2 = new ElasticItem(filterItem);
                    elasticItem2.setDimensionName(elasticItem.getDimensionName());
                    elasticItem2.setHierarchyName(elasticItem.getHierarchyName());

                    String levelUniqueName = levels[i].getUniqueName();
                    String levelLabel = levels[i].getLabel();
                    elasticItem2.setLevel(levelUniqueName);
                    // The first level built after the starting level becomes the filter's current
                    // level. It replaces the level recorded by the drill.
                    if (ctt == 0)
                    {
                        setCurrentLevel(filterItem, levelUniqueName);
                        elasticItem2.setLevel(levelUniqueName);
                    }
                    if (_logger.isDebugEnabled())
                    {
                        _logger.debug("Level: " + levelUniqueName);
                    }

                    elastics.add(elasticItem2);
                    _levelMap.put(levelUniqueName, levelLabel);
                    // The keys are level unique names only. A later item on the same level
                    // replaces the earlier entry.
                    _elasticItemCurrentLevelMap.put(levelUniqueName, elasticItem2);
                    levelsForFilter.add(levelLabel);

                    Filter filter3 = new Filter();
                    filter3.setCubeName(_cubeName);
                    filter3.setLevelName(levelUniqueName);
                    if (drillName != null)
                    {
                        // Parent navigation drill down.
                        filter3.setUniqueMemberName(drillName);
                        filter3.setTreeOperator(Filter.DESCENDENTS_TREE_OPERATOR);
                        // Drilled levels take their members from the drill member's descendants on
                        // that level instead of from buildIncludeExclude.
                        MemberInterface members[] = _metadataInterface.getMembers(filter3, 0, -1);
                        Map<String, String> original = elasticItem2.getOriginalIncludedItems();
                        Map<String, String> included = elasticItem2.getIncludedItems();
                        if (members != null)
                        {
                            for (MemberInterface member : members)
                            {
                                // Original and included maps are filled alike, so nothing starts
                                // as excluded. No _selectedItems entry is recorded for these
                                // levels.
                                original.put(member.getUniqueName(), member.getName());
                                included.put(member.getUniqueName(), member.getName());
                            }
                        }
                    }
                    else
                    {
                        buildIncludeExclude(elasticItem2, _metadataInterface);
                    }
                    ctt++;
                }
                this._elasticItems.addAll(elastics);
            }

            else
            {
                // With no starting point, level 1, the first after the top level, is used, and ct
                // becomes 2. With [All, Year, Quarter], Year is the current level and the loop
                // adds Quarter. With only one level, it is used and the loop adds nothing.
                LevelInterface level = levels[0];
                // mdx defaults at the very least 2 levels
                // either all members and union of children, or [ALL], and
                // its children
                if (levels.length > 1)
                {
                    ct++;
                    level = levels[1];
                }
                else
                {
                    _logger.error(IQDataServicesResourceBundle.getMessageFormatter("OLAPDataProviderImplOnlyAll.txt").toString() + level.getHierarchy());
                }

                String unalteredLevelName = level.getUniqueName();
                String unalteredLevelLabel = level.getLabel();
                _levelMap.put(unalteredLevelName, unalteredLevelLabel);
                levelsForFilter.add(unalteredLevelLabel);
                // Only this branch records the current level directly; the other branch gets it
                // through setCurrentLevel.
                _dataItemsByLevel.put(elasticItem.getFilterDataItem(), unalteredLevelName);
                _elasticItemCurrentLevelMap.put(unalteredLevelName, elasticItem);
                elasticItem.setLevel(unalteredLevelName);
                if (_logger.isDebugEnabled())
                {
                    _logger.debug("Level: " + unalteredLevelName);
                }

                List<ElasticItem> elastics = new ArrayList<ElasticItem>();
                elastics.add(elasticItem);
                buildIncludeExclude(elasticItem, _metadataInterface);

                for (int i = ct; i < end; i++)
                {
                    ElasticItem elasticItem2 = new ElasticItem(filterItem);
                    elasticItem2.setDimensionName(elasticItem.getDimensionName());
                    elasticItem2.setHierarchyName(elasticItem.getHierarchyName());

                    String levelUniqueName = levels[i].getUniqueName();
                    String levelLabel = levels[i].getLabel();
                    elasticItem2.setLevel(levelUniqueName);

                    if (_logger.isDebugEnabled())
                    {
                        _logger.debug("Level: " + levelUniqueName);
                    }

                    elastics.add(elasticItem2);
                    _elasticItemCurrentLevelMap.put(levelUniqueName, elasticItem2);
                    _levelMap.put(levelUniqueName, levelLabel);
                    levelsForFilter.add(levelLabel);

                    buildIncludeExclude(elasticItem2, _metadataInterface);
                }
                this._elasticItems.addAll(elastics);
            }
        }
        catch (OLAPException e)
        {
            throw new DataRetrievalException(e);
        }
        catch (MetadataException e)
        {
            throw new DataRetrievalException(e);
        }
        return levelsForFilter;
    }

    /**
     * In this method, the set of included and excluded members are built for
     * the cube of one filter. It populates the originalIncluded and included
     * Maps since at this time, they should be same.
     *
     * @param elasticItem
     * @param metadataInterface
     * @throws DataRetrievalException
     */
    private void buildIncludeExclude(ElasticItem elasticItem, MetadataInterface metadataInterface) throws DataRetrievalException
    {
        try
        {
            String levelName = elasticItem.getLevel();
            if (_logger.isDebugEnabled())
            {
                _logger.debug("Level: " + levelName);
            }
            Filter filter = new Filter();
            filter.setCubeName(_cubeName);
            filter.setHierarchyName(elasticItem.getHierarchyName());
            filter.setDimensionName(elasticItem.getDimensionName());
            filter.setUniqueLevelName(levelName);

            MemberInterface members[] = metadataInterface.getMembers(filter, 0, -1);

            Map<String, String> orginalIncludedItems = elasticItem.getOriginalIncludedItems();
            Map<String, String> includedItems = elasticItem.getIncludedItems();
            // if elastic item passed in has original included items, don't
            // rebuild them
            if (orginalIncludedItems.size() == 0)
            {
                for (MemberInterface member : members)
                {
                    orginalIncludedItems.put(member.getUniqueName(), member.getName());
                    includedItems.put(member.getUniqueName(), member.getName());
                    if (_logger.isDebugEnabled())
                    {
                        _logger.debug(member.getUniqueName() + ":" + member.getName());
                    }
                }
            }

            // This is a snapshot of the included keys at this moment, not a live view.
            ArrayList<String> selectUNames = new ArrayList<String>(elasticItem.getIncludedItems().keySet());
            // The key is dimension + hierarchy + level unique name without separators. It is built
            // the same way in refresh, runQueryGetMembers, getActiveFilterSelection and
            // defineAnInitialMemberLevelStartingPoint and must stay identical.
            String keySelected = elasticItem.getDimensionName() + elasticItem.getHierarchyName() + levelName;
            _selectedItems.put(keySelected, selectUNames);
        }

        catch (OLAPException e)
        {
            throw new DataRetrievalException(e);
        }
    }

    /**
     * Build up a member level starting point by an DataItemNavigationFilter or
     * a member filter.
     *
     * If the member filter has values as parent members, an ISession
     * FILTERED_TOTAL add with these members and their descendants is applied,
     * and the starting level is the first non-All level with members.
     *
     * If a navigation filter drills to a member, an ISession FILTERED_TOTAL add
     * with this member and its descendants is applied, and the starting level
     * is the level of its children.
     *
     * The remove DLL is recorded in both cases.
     *
     * @param iSession
     * @param nonElasticPreviousFilter
     * @param elasticItem
     *
     * @throws GenerationException
     * @throws DataRetrievalException
     */
    private void defineAnInitialMemberLevelStartingPoint(ISession iSession, Object nonElasticPreviousFilter, ElasticItem elasticItem) throws GenerationException, DataRetrievalException
    {
        String dimensionName = elasticItem.getDimensionName();
        String hierarchyName = elasticItem.getHierarchyName();
        // The key is dimension name + hierarchy name without a separator. It must match the key
        // built in restrictQueryForActiveFilter.
        String keyToDLL = dimensionName + hierarchyName;
        boolean hasRevisedStartingPoint = false;
        boolean parentFilter = false;
        boolean isDrilled = false;
        String startingPointName = null;
        MetadataInterface metadataInterface = null;
        try
        {
            metadataInterface = ConnectionResources.newIQMetadata(iSession, _connectionLocale);

            Filter firstFilter = new Filter();
            firstFilter.setCubeName(_cubeName);
            firstFilter.setDimensionName(dimensionName);
            firstFilter.setHierarchyName(hierarchyName);
            HierarchyInterface hierarchy = metadataInterface.getHierarchy(firstFilter);
            String hierUName = hierarchy.getUniqueName();
            List<String> filteredMembers = null;
            if (nonElasticPreviousFilter instanceof DataItemNavigationFilter)
            {
                DataItemNavigationFilter dnf = (DataItemNavigationFilter) nonElasticPreviousFilter;
                // Only this navigation type and action type combination revises the starting
                // point.
                if (dnf.getNavigationFilterType() == DataItemNavigationFilter.CHILDREN_NAVIGATION_FILTER_TYPE && dnf.getActionType() == 0)
                {
                    hasRevisedStartingPoint = true;
                    DataItemNavigationFilter navFilter = (DataItemNavigationFilter) nonElasticPreviousFilter;
                    startingPointName = navFilter.getNavigationName();
                    // If the navigation name is null, the starting point still counts as revised.
                    // An ADD with an empty set is then recorded and applied.
                    if (startingPointName != null)
                    {
                        isDrilled = true;
                    }
                }
            }
            else if (nonElasticPreviousFilter instanceof MemberFilterExpression)
            {
                MemberFilterExpression mfe = (MemberFilterExpression) nonElasticPreviousFilter;
                // A member filter that selects all members adds no pre-filter and keeps the
                // default starting level.
                boolean hasMembers = hasMembersInExpression(mfe, elasticItem);
                if (hasMembers)
                {
                    parentFilter = true;
                    hasRevisedStartingPoint = true;

                    String exprText = hierarchy.getUniqueName() + ".members";
                    String memberName = hierarchy.getUniqueName();
                    LevelInterface[] levels = metadataInterface.getLevels(firstFilter);
                    // Without a level yet, members come from the first level below the top;
                    // otherwise the hierarchy's members are used.
                    if (elasticItem.getLevel() == null)
                    {
                        LevelInterface level = levels[0];
                        // mdx defaults at the very least 2 levels
                        // either all members and union of children, or [ALL],
                        // and
                        // its children
                        if (levels.length > 1)
                        {
                            level = levels[1];
                            memberName = level.getUniqueName();
                            startingPointName = memberName;
                            exprText = memberName + ".members";

                        }
                        else
                        {
                            _logger.error(IQDataServicesResourceBundle.getMessageFormatter("OLAPDataProviderImplOnlyAll.txt").toString() + level.getHierarchy());
                        }

                    }
                    String coreExpression = MDXGenerationUtil.buildMemberQuery(exprText, _cubeName, memberName, false);
                    filteredMembers = getFilterMemberMDX(mfe, coreExpression);
                }
            }

            if (hasRevisedStartingPoint)
            {
                StringBuilder filterClause;
                filterClause = new StringBuilder();
                filterClause.delete(0, filterClause.length());
                // Example result: "FILTERED_TOTAL ADD" + newline + "C [H] '{X, " + newline +
                // "Descendants(X)}'" for a member filter expression X.
                filterClause.append("FILTERED_TOTAL ADD ").append(MDXGenerationUtil.NEWLINE).append(_cubeName).append(" ").append(hierUName).append(" '{");
                if (parentFilter && filteredMembers != null)
                {
                    int ct = 1;
                    for (String memberFiltered : filteredMembers)
                    {
                        filterClause.append(memberFiltered);
                        if (ct < filteredMembers.size())
                        {
                            filterClause.append(", ");
                        }
                        ct++;
                    }
                }
                else if (isDrilled)
                {
                    filterClause.append(startingPointName).append(", Descendants(").append(startingPointName).append(")");
                    // store keys for build-up of drilled filter selection list.
                    _preDrilledItems.put(elasticItem, startingPointName);

                }
                filterClause.append("}'");
                StringBuilder filterClause2 = new StringBuilder();
                filterClause2.delete(0, filterClause2.length());
                filterClause2.append("FILTERED_TOTAL REMOVE ").append(MDXGenerationUtil.NEWLINE).append(_cubeName).append(" ").append(hierUName);
                // Both statements are recorded before the ADD is run, so the REMOVE is available
                // on a later refresh even if this ADD fails.
                _preFilterRemoves.put(keyToDLL, filterClause2.toString());
                _preFilterItemsAdds.put(keyToDLL, filterClause.toString());
                applyFilterToISession(iSession, filterClause.toString());
                if (parentFilter)
                {
                    // Levels are read again after the ADD, from the session now carrying it, so
                    // member counts reflect the pre-filter.
                    LevelInterface[] levels = metadataInterface.getLevels(firstFilter);
                    int ct = 0;
                    for (LevelInterface level : levels)
                    {
                        // Start at the first level after the top level that
                        // has members.
                        if (level.getMemberCount() > 0 && ct > 0)
                        {
                            String levelUniqueName = level.getUniqueName();
                            elasticItem.setLevel(levelUniqueName);
                            _levelMap.put(levelUniqueName, level.getLabel());
                            buildIncludeExclude(elasticItem, metadataInterface);
                            break;
                        }
                        ct++;
                    }
                }
                else if (isDrilled)
                {
                    Filter drillFilter = new Filter();
                    drillFilter.setCubeName(_cubeName);
                    String levelUniqueName = null;
                    drillFilter.setUniqueMemberName(startingPointName);
                    drillFilter.setTreeOperator(Filter.CHILDREN_TREE_OPERATOR);
                    // The level of the drill member's first child becomes the starting level. If
                    // there are no children, only an error is logged.
                    MemberInterface[] membersOfChildren = metadataInterface.getMembers(drillFilter, 0, -1);
                    if (membersOfChildren.length > 0)
                    {

                        MemberInterface memberFirst = membersOfChildren[0];
                        if (_logger.isDebugEnabled())
                        {
                            _logger.debug("Elastic Item is started on the level: " + memberFirst.getUniqueName());
                        }
                        LevelInterface level = memberFirst.getLevel();
                        levelUniqueName = level.getUniqueName();
                        _levelMap.put(levelUniqueName, level.getLabel());
                        elasticItem.setLevel(levelUniqueName);
                        // Only the drill path records the filter's current level here;
                        // buildElasticItemForEachLevel relies on it.
                        setCurrentLevel(elasticItem.getThisFilter(), levelUniqueName);
                    }
                    else
                    {
                        _logger.error(IQDataServicesResourceBundle.getMessageFormatter("OLAPDataProviderImplNoMember.txt") + elasticItem.getHierarchyName());
                    }
                    if (levelUniqueName != null)
                    {
                        ArrayList<String> selectUNames = new ArrayList<String>(elasticItem.getIncludedItems().keySet());
                        String keySelected = elasticItem.getDimensionName() + elasticItem.getHierarchyName() + levelUniqueName;
                        _selectedItems.put(keySelected, selectUNames);
                    }
                }
                else
                {
                    if (_logger.isDebugEnabled())
                    {
                        _logger.debug("No drill navigation step");
                    }
                }
            }

        }
        catch (OLAPException e)
        {
            throw new GenerationException(e);
        }

        finally
        {
            // The metadata is released on every path, including failures.
            BusinessQueryOLAPUtil.releaseMetadataInterface(metadataInterface);
        }
    }

    /**
     * Dispose the resources including the look-through data selection, the
     * metadata interface and the ISession.
     */
    @Override
    public void dispose()
    {
        if (this._newLookThroughDataSelection != null)
        {
            this._newLookThroughDataSelection.dispose();
        }
        // The metadata is released before the session it was created from is closed.
        BusinessQueryOLAPUtil.releaseMetadataInterface(this._metadataInterface);
        this._metadataInterface = null;
        if (this._isession != null)
        {
            if (this._isession instanceof IQISession)
            {
                ((IQISession) this._isession).releaseISessionResources();
            }
            try
            {
                // The cache is cleared for both this session and the underlying session it wraps.
                Metadata.clearCache(this._isession, 2);
                if (this._isession instanceof IQISession)
                {
                    ISession clearSession = ((IQISession) this._isession).getISession();
                    if (clearSession != null)
                    {
                        Metadata.clearCache(clearSession, 2);
                    }
                }
            }
            catch (OLAPException e1)
            {
                // Cache failures are only logged so the session is still closed.
                _logger.error(e1.getLocalizedMessage());
            }
            try
            {
                this._isession.Close();
            }
            catch (GenericError e)
            {
                _logger.error(e.getLocalizedMessage());
            }
        }
    }

    /**
     * Get the level of the current hierarchy in this group.
     *
     * The current level is saved in the associated DataItem of a filter.
     *
     * @param filterItem : a filter item in this group.
     * @return label or name of the current level of this filter.
     */
    @Override
    public String getCurrentLevelLabel(FilterItem filterItem)
    {
        String returnValue = null;
        try
        {
            // The result is null when the filter has no business group member expression (logged)
            // or no level has been recorded.
            DataItem dataItem = getFilterDataItem(filterItem);
            returnValue = _dataItemsByLevel.get(dataItem);
        }
        catch (DataRetrievalException e)
        {
            _logger.error(e.getLocalizedMessage(), e);
        }
        return returnValue;
    }

    /**
     * From this filter item, find the excluded members of current level.
     *
     * @param filterItem : a filter item in this group.
     * @return Map from unique name to label of the excluded members of
     * current level of this filter.
     */
    @Override
    public Map<String, String> getExcludedValues(FilterItem filterItem)
    {
        // This holds a level unique name. If no elastic item exists for it, the dereference below
        // throws.
        String levelUniqueName = getCurrentLevelLabel(filterItem);
        ElasticItem elasticItem = this._elasticItemCurrentLevelMap.get(levelUniqueName);
        return elasticItem.getExcludedItems();
    }

    /**
     * Get the data item compared by the business group member filter
     * expression of this filter.
     *
     * @param filterItem
     * @return
     * @throws DataRetrievalException
     */
    private DataItem getFilterDataItem(FilterItem filterItem) throws DataRetrievalException
    {
        DataItem dataItem = null;

        Object expression = filterItem.getExpression();
        if (expression instanceof BusinessGroupMemberFilterExpression)
        {
            BusinessGroupMemberFilterExpression mfe = (BusinessGroupMemberFilterExpression) expression;
            Object obj = mfe.getWhatToCompare();
            if (obj instanceof DataItem)
            {
                dataItem = (DataItem) obj;
            }
        }
        if (dataItem == null)
        {
            throw new DataRetrievalException(IQDataServicesResourceBundle.getMessageFormatter("OLAPDataProviderImplNoMemberFilter.txt"));
        }
        return dataItem;
    }

    /**
     * Get the label of the filter.
     *
     * @param filter: a filter item
     * @return Label of the filter.
     */
    @Override
    public String getFilterLabel(FilterItem filter)
    {
        return filter.getLabel();
    }

    /**
     * Build the MDX expression of a member filter, together with the
     * descendants of its members.
     *
     * @param mfe
     * @param coreExpression
     * @return
     */
    private List<String> getFilterMemberMDX(MemberFilterExpression mfe, String coreExpression) throws GenerationException
    {
        List<String> filterStrings = new ArrayList<String>();

        // Expressions with prompts go through the overload that collects prompts into its list.
        if (mfe.getResources(Prompt.class, BusinessModel.SEARCH_THRU_ALL).size() > 0)
        {

            List<Prompt> promptList2 = new ArrayList<Prompt>();
            String memberFilterString = MemberFilter.getMDXExpression(_dataSelection, coreExpression, mfe, promptList2);

            if (!filterStrings.contains(memberFilterString))
            {
                filterStrings.add(memberFilterString);
                StringBuilder valueWithAttributes = new StringBuilder();
                // This always yields two entries: the member filter expression, then a newline
                // followed by Descendants of it. This keeps descendants of the selected members in
                // the FILTERED_TOTAL set.
                valueWithAttributes.append(MDXGenerationUtil.NEWLINE).append("Descendants(").append(memberFilterString).append(")");
                filterStrings.add(valueWithAttributes.toString());
            }
        }
        else
        {
            String memberFilterString = MemberFilter.getMDXExpression(_dataSelection, coreExpression, mfe);
            if (!filterStrings.contains(memberFilterString))
            {
                filterStrings.add(memberFilterString);
                StringBuilder valueWithAttributes = new StringBuilder();
                valueWithAttributes.append(MDXGenerationUtil.NEWLINE).append("Descendants(").append(memberFilterString).append(")");

                filterStrings.add(valueWithAttributes.toString());
            }
        }
        return filterStrings;
    }

    /**
     * Get a list of filter items from this group.
     *
     * @param group : a elastic group.
     * @return a list of filter items from a elastic group.
     */
    @Override
    public List<FilterItem> getGroupedFilters(BusinessGroup group)
    {
        List<FilterItem> returnValue = new ArrayList<FilterItem>();
        List<BusinessModelObject> groupItems = group.getItems();
        for (BusinessModelObject groupItem : groupItems)
        {
            // Every group item must be a FilterItem, or the cast throws.
            FilterItem filterItem = (FilterItem) groupItem;
            returnValue.add(filterItem);
        }
        return returnValue;
    }

    /**
     * Find included members of current level for this filter.
     *
     * @param filterItem:
     * @return Map of included members of current level of this filter.
     */
    @Override
    public Map<String, String> getIncludedValues(FilterItem filterItem)
    {
        String levelUniqueName = getCurrentLevelLabel(filterItem);
        ElasticItem elasticItem = this._elasticItemCurrentLevelMap.get(levelUniqueName);
        return elasticItem.getIncludedItems();
    }

    /**
     * Get the levels of this filter.
     *
     * The levels are held in building an elastic item.
     *
     * @param filter : a filter item in this group.
     * @return A list of level labels of this filter.
     */
    @Override
    public List<String> getLevelLabels(FilterItem filter)
    {
        // The result is null for a filter whose levels were not built.
        return this._filterLevelsMap.get(filter);
    }

    /**
     * Populate included values with unique MDX name, and define excluded values
     * as the originally loaded included values that are no longer included.
     *
     * @param element
     * @param mdx
     * @param elasticItem
     * @param originalIncludedItems
     * @throws DataRetrievalException
     */
    private void getOLAPResultsPopulateValueList(TupleInterface[] element, String mdx, ElasticItem elasticItem, Map<String, String> originalIncludedItems) throws DataRetrievalException
    {
        // An empty tuple array leaves included and excluded members unchanged.
        if (element.length > 0)
        {
            MDXGenerationUtil.applyDebugStatement("MDX generated for get members: " + mdx, IQDataServices.class);
            Map<String, String> includedItems = elasticItem.getIncludedItems();
            // A non-empty result replaces the included members entirely.
            includedItems.clear();
            try
            {

                for (int i = 0; i < element.length; i++)
                {
                    // Only the first element of each tuple is read, for its unique name and label.
                    TupleElementInterface tupleElement[] = element[i].getElements(0, 1);

                    String uniqueName = tupleElement[0].getName();
                    String labelName = tupleElement[0].getLabel();

                    includedItems.put(uniqueName, labelName);
                    if (_logger.isDebugEnabled())
                    {
                        _logger.debug("Tuple: " + uniqueName + " " + labelName);
                    }
                }
            }

            catch (OLAPException e)
            {
                _logger.error(mdx);
                throw new DataRetrievalException(e);
            }
            processExcludedItems(elasticItem, originalIncludedItems, includedItems);
        }
    }

    /**
     * Determines if the interface has a list of members or it's defaulted
     * to all members.
     *
     * @param mfe
     * @param elastic
     * @return True if the mfe list is not the default ALL
     * @throws GenerationException
     */
    private boolean hasMembersInExpression(MemberFilterExpression mfe, ElasticItem elastic) throws GenerationException
    {
        // test if the member filter expression has any values
        // if not, it selects all members.
        boolean memberFilterHasValues = false;
        List<ExpressionInterface> membersExpressions;
        try
        {
            // A member filter counts as restricting only if it names members. It does not count
            // when there are no members, a single prompt value that resolves to the special ALL,
            // or exactly as many names as the level originally had members. For example, 12 names
            // for a 12-member level count as no restriction. Only the first expression is checked
            // for being a Prompt.
            membersExpressions = mfe.getMemberNames();
            if (membersExpressions.size() > 0)
            {
                ExpressionInterface expression = membersExpressions.get(0);
                memberFilterHasValues = true;
                if (expression instanceof Prompt)
                {
                    PromptValuesInterface promptValues = _dataSelection.getPromptValues();
                    PromptDefinitionInterface promptDefinition = ((Prompt) expression).getPromptDefinition();
                    Object pvalue = promptValues.getPromptValueAsList(promptDefinition);
                    // A prompt with several values counts as no restriction only when the count
                    // equals the original member count.
                    if (((List) pvalue).size() == 1)
                    {
                        Prompt p = (Prompt) expression;
                        boolean specificVals = ExpressionUtil.returnsSpecialValuesALL(p, _dataSelection);
                        if (specificVals)
                        {
                            memberFilterHasValues = false;
                        }
                    }
                    else
                        if (((List) pvalue).size() == elastic.getOriginalIncludedItems().size())
                        {
                            // default to all members
                            memberFilterHasValues = false;
                        }
                }
                else
                    if (membersExpressions.size() == elastic.getOriginalIncludedItems().size())
                    {
                        memberFilterHasValues = false;
                    }
            }
        }
        catch (PromptValueNotFoundException e)
        {
            throw new GenerationException(e);
        }
        return memberFilterHasValues;
    }

    /**
     * Compare original included items with new included items and process
     * difference between the two lists, so that the excluded items can be
     * produced.
     *
     * @param elasticItem
     * @param originalElasticItems
     * @param elasticsOriginalItems
     */

    private void processExcludedItems(ElasticItem elasticItem, Map<String, String> originalElasticItems, Map<String, String> elasticsOriginalItems)
    {
        // Excluded items are recomputed from scratch as the original members missing from the new
        // included map. For example, original {A, B, C} and included {B} give excluded {A, C}.
        Map<String, String> excluded = elasticItem.getExcludedItems();
        excluded.clear();
        List<String> originalItems = new ArrayList<String>(originalElasticItems.keySet());
        for (String item : originalItems)
        {
            if (!elasticsOriginalItems.containsKey(item))
            {
                excluded.put(item, originalElasticItems.get(item));
            }
        }
    }

    /**
     * Refresh all filter items with current levels.
     *
     * Refresh includes saving member label and unique name from MDX query into
     * included and excluded values, and building FILTERED_TOTAL DDL's to apply
     * to current ISession.
     *
     * @param group: the grouped filter item.
     * @throws DataRetrievalException
     */
    public void refresh(BusinessGroup group) throws DataRetrievalException
    {
        List<BusinessModelObject> groupItems = group.getItems();
        for (BusinessModelObject groupItem : groupItems)
        {
            FilterItem filterItem = (FilterItem) groupItem;
            refresh(filterItem);
        }
    }

    /**
     * Refresh a single filter item in this data provider.
     *
     * The selection of the active filter is applied to the ISession, then the
     * included and excluded values of the current levels of the filters on
     * other hierarchies are rebuilt by MDX queries.
     *
     * @param activeFilter : the active filter item at current level.
     * @throws DataRetrievalException
     */
    @Override
    public void refresh(FilterItem activeFilter) throws DataRetrievalException
    {
        try
        {
            String levelUniqueName = getCurrentLevelLabel(activeFilter);
            ElasticItem activeElasticItem = _elasticItemCurrentLevelMap.get(levelUniqueName);
            // No elastic item exists for the current level, for example when no level was recorded
            // for the filter.
            if (activeElasticItem == null)
            {
                MessageFormatter mft = IQDataServicesResourceBundle.getMessageFormatter("OLAPDataProviderImplNullElastic.fmt.txt", levelUniqueName);
                throw new GenerationException(mft);
            }
            // The earlier ADD and the pre-filter for this hierarchy are removed first, then a new
            // ADD is recorded. The recorded ADD is applied below, so a revised selection replaces
            // the previous one instead of stacking on it.
            restrictQueryForActiveFilter(_isession, _metadataInterface, activeElasticItem, activeFilter);

            // in case of parent filter, the modified ISession has to be
            // recorded.
            String keyForDLL = activeElasticItem.getDimensionName() + activeElasticItem.getHierarchyName();
            String definitionOfDLL = _isessionFilterAdds.get(keyForDLL);
            // This applies the ADD recorded for this hierarchy by this refresh.
            // It is null if the current selection of the hierarchy restricts no members.
            if (definitionOfDLL != null)
            {
                applyFilterToISession(_isession, definitionOfDLL);
            }

            List<ElasticItem> effectedElasticItems = new ArrayList<ElasticItem>();
            for (ElasticItem effectedElasticItem : _elasticItems)
            {
                String levelUname = getCurrentLevelLabel((effectedElasticItem.getThisFilter()));
                // Only items on other hierarchies are refreshed, matched by hierarchy name alone.
                // Of each filter's per-level items, only the one at that filter's current level is
                // taken.
                if (!effectedElasticItem.getHierarchyName().equals(activeElasticItem.getHierarchyName()) && effectedElasticItem.getLevel().equals(levelUname))
                {
                    effectedElasticItems.add(effectedElasticItem);
                }
            }
            // for all effected elastic items of other hierarchies
            for (ElasticItem effectedElasticItem : effectedElasticItems)
            {

                DataItem elasticDataItem = effectedElasticItem.getFilterDataItem();
                Map<String, String> originalItemsMinusIncludedKey = effectedElasticItem.getOriginalIncludedItems();
                ExpressionInterface expression = elasticDataItem.getExpression();
                if (expression instanceof Hierarchy)
                {
                    String memberName = getCurrentLevelLabel(effectedElasticItem.getThisFilter());
                    // The core expression is the current level's unique name followed by
                    // ".members".
                    String coreExpression = memberName + ".members";
                    FilterItem effectedFilterItem = effectedElasticItem.getThisFilter();
                    // Group filters are expected to hold member filter expressions; any other kind
                    // fails the cast.
                    MemberFilterExpression mfe = (MemberFilterExpression) effectedFilterItem.getExpression();
                    boolean hasMembers = hasMembersInExpression(mfe, effectedElasticItem);

                    String keySelected = effectedElasticItem.getDimensionName() + effectedElasticItem.getHierarchyName() + effectedElasticItem.getLevel();
                    List<String> selectedItems = _selectedItems.get(keySelected);
                    // The selection list is rebuilt from the filter's member names, with prompts
                    // resolved to their values. A single ALL value adds the names (map values) of
                    // all original members.
                    if (hasMembers)
                    {
                        if (selectedItems != null)
                        {
                            selectedItems.clear();
                        }
                        else
                        {
                            selectedItems = new ArrayList<String>();
                        }
                        List<ExpressionInterface> expressionValues = mfe.getMemberNames();
                        for (ExpressionInterface expressionValue : expressionValues)
                        {
                            String valueString = MDXGenerationUtil.getExpressionValue(expressionValue, _dataSelection, mfe.getMemberLocale());
                            if (expressionValue instanceof Prompt)
                            {
                                PromptValuesInterface promptValues = _dataSelection.getPromptValues();
                                PromptDefinitionInterface promptDefinition = ((Prompt) expressionValue).getPromptDefinition();
                                Object pvalue;
                                try
                                {
                                    pvalue = promptValues.getPromptValueAsList(promptDefinition);
                                }
                                catch (PromptValueNotFoundException e)
                                {
                                    throw new GenerationException(e);
                                }
                                // A prompt with more than one value adds nothing to the selection
                                // here.
                                if (((List) pvalue).size() == 1)
                                {
                                    Object object = ((List) pvalue).get(0);
                                    if (object.equals(SpecialValues.ALL))
                                    {
                                        selectedItems.addAll(effectedElasticItem.getOriginalIncludedItems().values());
                                        continue;
                                    }
                                    else
                                    {
                                        selectedItems.add((String) object);
                                    }
                                }
                            }
                            else
                            {
                                selectedItems.add(valueString);
                            }
                        }
                        _selectedItems.put(keySelected, selectedItems);
                    }
                    String memberFilterString = MemberFilter.getMDXExpression(_dataSelection, coreExpression, mfe);

                    String mdx = MDXGenerationUtil.buildMemberQuery(memberFilterString, _cubeName, memberName, false);

                    // The query runs in the shared ISession, which now holds the active filter's
                    // ADD and any remaining pre-filters. The returned members therefore reflect
                    // those restrictions.
                    runQueryGetMembers(_isession, mdx, effectedElasticItem, originalItemsMinusIncludedKey, hasMembers);
                    if (_logger.isDebugEnabled())
                    {
                        _logger.debug(mdx);
                    }
                }
            }
        }

        catch (GenerationException e)
        {
            throw new DataRetrievalException(e);
        }
    }

    /**
     * Build up information of the filter add statements applied to the
     * ISession.
     *
     * @return A string including all applied filter statements.
     */
    public String getActiveFilterString()
    {
        StringBuilder builder = new StringBuilder();
        for (String value : this._isessionFilterAdds.values())
        {
            // Each recorded ADD is output on its own line prefixed with "ISession: ".
            builder.append("ISession: ").append(value).append(MDXGenerationUtil.NEWLINE);
        }
        return builder.toString();
    }

    /**
     * Build up information of selected included items for specific filter in
     * the group.
     *
     * @param filter : any filter of the group.
     * @return A string including selected member unique names.
     */
    public String getActiveFilterSelection(FilterItem filter)
    {
        StringBuilder builder = new StringBuilder();
        String levelUniqueName = getCurrentLevelLabel(filter);
        ElasticItem elasticItem = _elasticItemCurrentLevelMap.get(levelUniqueName);
        // The key must match the one used in buildIncludeExclude.
        String selKey = elasticItem.getDimensionName() + elasticItem.getHierarchyName() + levelUniqueName;
        List<String> values = _selectedItems.get(selKey);
        for (String value : values)
        {

            builder.append("Elastic: ").append(levelUniqueName).append(":").append(value).append(MDXGenerationUtil.NEWLINE);
        }
        return builder.toString();
    }

    /**
     * Reset the level and the filter for each cube hierarchy to its default.
     */
    @Override
    public void reset() throws DataRetrievalException
    {
        // _preFilterItemsAdds and _preFilterRemoves are not cleared here; build() overwrites their
        // entries for each hierarchy it pre-filters again.
        _dataItemsByLevel.clear();
        _elasticItemCurrentLevelMap.clear();
        _elasticItems.clear();
        _filterCurrentLevelMap.clear();
        _filterLevelsMap.clear();
        _isessionFilterAdds.clear();
        _isessionFilterRemoves.clear();
        _levelMap.clear();
        _preDrilledItems.clear();
        _selectedItems.clear();

        // The old session is disposed before rebuilding, and build() opens a new one. Filters
        // applied to the old session do not carry over.
        dispose();

        // if an exception is thrown out of build, it might leave resources
        // dangling.
        // to prevent that, we call dispose at this time if build failed.
        boolean buildFailed = true;
        try
        {
            build();
            buildFailed = false;
        }
        finally
        {
            if (buildFailed)
            {
                dispose();
            }
        }
    }

    /**
     * Apply member filter selection to current level.
     *
     * @param iSession: a new ISession definition.
     * @param metadataInterface
     * @param elastic : elastic item of the active filter.
     * @param filterItem: active filter
     * @throws GenerationException
     */
    private void restrictQueryForActiveFilter(ISession iSession, MetadataInterface metadataInterface, ElasticItem elastic, FilterItem filterItem) throws GenerationException
    {
        List<String> filterStrings = null;
        StringBuilder filterClause = new StringBuilder();
        String keyForDDL = elastic.getDimensionName() + elastic.getHierarchyName();
        // The key is dimension name + hierarchy name, the same key used for the pre-filter maps in
        // defineAnInitialMemberLevelStartingPoint.
        if (_isessionFilterRemoves.containsKey(keyForDDL))
        {
            // remove any previous filters for the active filter
            String previousRemoveString = _isessionFilterRemoves.remove(keyForDDL);
            applyFilterToISession(iSession, previousRemoveString);
            _isessionFilterAdds.remove(keyForDDL);
        }
        // The parent or drill pre-filter recorded in build() is removed as well. After the first
        // refresh of this hierarchy, only the active selection restricts it.
        if (_preFilterRemoves.containsKey(keyForDDL))
        {
            // remove any previous filters for the dependent filter
            String previousRemoveString = _preFilterRemoves.get(keyForDDL);
            applyFilterToISession(iSession, previousRemoveString);
        }

        // parent filter selection is applied based on the business group
        // member filter.
        ExpressionInterface filterExpression = elastic.getThisFilter().getExpression();
        // Only business group member filters can be the active filter; any other expression fails
        // the refresh.
        if (filterExpression instanceof BusinessGroupMemberFilterExpression)
        {
            boolean memberFilterHasValues = false;
            BusinessGroupMemberFilterExpression mfe = (BusinessGroupMemberFilterExpression) filterExpression;
            memberFilterHasValues = hasMembersInExpression(mfe, elastic);

            if (memberFilterHasValues)
            {
                String memberName = getCurrentLevelLabel((elastic.getThisFilter()));
                String exprText = memberName + ".members";
                String coreExpression = MDXGenerationUtil.buildMemberQuery(exprText, _cubeName, memberName, false);
                filterStrings = getFilterMemberMDX(mfe, coreExpression);
            }

            // filterStrings is null when the filter selects all members. In that case no new ADD
            // or REMOVE is recorded, and the hierarchy stays without the removed filters.
            if (filterStrings != null)
            {
                Filter filter2 = new Filter();
                filter2.setCubeName(_cubeName);
                filter2.setDimensionName(elastic.getDimensionName());
                filter2.setHierarchyName(elastic.getHierarchyName());
                HierarchyInterface hierarchy = null;
                String hierarachyUniqueName = null;
                try
                {
                    hierarchy = metadataInterface.getHierarchy(filter2);
                    hierarachyUniqueName = hierarchy.getUniqueName();
                }
                catch (OLAPException e)
                {
                    throw new GenerationException(e);
                }
                if (hierarachyUniqueName == null)
                    throw new GenerationException(IQDataServicesResourceBundle.getMessageFormatter("OLAPDataProviderImplNoHierName.txt"));

                if (filterStrings.size() > 0)
                {
                    filterClause.delete(0, filterClause.length());
                    // The statement has the form "FILTERED_TOTAL ADD" + newline + cube + " " +
                    // hierarchy + " '{e1, e2}'". Entries are separated by ", " with no trailing
                    // separator.
                    filterClause.append("FILTERED_TOTAL ADD ").append(MDXGenerationUtil.NEWLINE).append(_cubeName).append(" ").append(hierarachyUniqueName).append(" '{");
                    int ct = 1;
                    for (String filterStr : filterStrings)
                    {
                        filterClause.append(filterStr);
                        if (ct < filterStrings.size())
                        {
                            filterClause.append(", ");
                        }
                        ct++;
                    }
                    filterClause.append("}'");

                    // Both statements are only recorded here; refresh() applies the ADD, and the
                    // REMOVE is used before the next revision.
                    this._isessionFilterAdds.put(keyForDDL, filterClause.toString());
                    StringBuilder filterClause2 = new StringBuilder();
                    filterClause2.delete(0, filterClause2.length());
                    filterClause2.append("FILTERED_TOTAL REMOVE ").append(MDXGenerationUtil.NEWLINE).append(_cubeName).append(" ").append(hierarachyUniqueName);
                    this._isessionFilterRemoves.put(keyForDDL, filterClause2.toString());
                }
            }
        }
        else
        {
            throw new GenerationException(IQDataServicesResourceBundle.getMessageFormatter("OLAPDataProviderImplOnlyBusinessGroupGroup.txt"));
        }
    }

    /**
     * Run an MDX query to return the members for an elastic item.
     *
     * @param iSession: a new ISession definition.
     * @param mdx: MDX query string.
     * @param elasticItem : elastic item of the active filter.
     * @param originalElasticItemList: original list of included members.
     * @throws DataRetrievalException
     */
    private void runQueryGetMembers(ISession iSession, String mdx, ElasticItem elasticItem, Map<String, String> originalElasticItemList, boolean hasMembers) throws DataRetrievalException
    {
        ResultSetMetadataInterface resultSetMeta = null;
        IQOLAPDataSet olapDataSet = null;

        try
        {
            olapDataSet = ConnectionResources.newOLAPDataSet(iSession, 1, null);

            // Run MDX query
            olapDataSet.setQueryStatement(mdx, null);
            olapDataSet.setLocale(_connectionLocale);
            olapDataSet.executeQuery();
        }

        catch (OLAPException e)
        {
            _logger.error(mdx);
            // The data set is closed here because the finally block below is not reached when
            // execution fails.
            if (olapDataSet != null)
                ConnectionResources.close(olapDataSet);
            throw new DataRetrievalException(e);
        }

        try
        {
            String[] cells = olapDataSet.getFormattedCells(0L, -1L);

            // Tuples are read only when the query returned cells.
            if (cells.length > 0)
            {
                resultSetMeta = olapDataSet.getResultSetMetadata();
                if (resultSetMeta == null)
                {
                    _logger.error(mdx);
                    MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter("MDXGenerationUtilNoOLAPDataSet.txt");
                    throw new DataRetrievalException(formatter);
                }
                TupleInterface[] element = resultSetMeta.getTuples(0, 0, -1);
                getOLAPResultsPopulateValueList(element, mdx, elasticItem, originalElasticItemList);
            }
            else
            {
                // The query returned no cells, so the lists are rebuilt from the recorded
                // selection. For example, with original {A, B, C} and selected [B, X], included
                // becomes {B} and excluded gets A and C. Earlier excluded entries are not cleared;
                // the originals are added on top, and only selected originals are taken out again.
                elasticItem.getIncludedItems().clear();
                Map<String, String> originalItems = elasticItem.getOriginalIncludedItems();
                String selKey = elasticItem.getDimensionName() + elasticItem.getHierarchyName() + getCurrentLevelLabel(elasticItem.getThisFilter());
                List<String> selectedItems = _selectedItems.get(selKey);
                if (hasMembers)
                {
                    for (String selectedItem : selectedItems)
                    {
                        if (originalItems.containsKey(selectedItem))
                        {
                            elasticItem.getIncludedItems().put(selectedItem, originalItems.get(selectedItem));
                        }
                    }
                }
                Map<String, String> excluded = elasticItem.getExcludedItems();
                excluded.putAll(originalItems);
                if (hasMembers)
                {
                    for (String selectedItem : selectedItems)
                    {
                        if (originalItems.containsKey(selectedItem))
                        {
                            excluded.remove(selectedItem);
                        }
                    }
                }
            }
        }
        catch (OLAPException e)
        {
            _logger.error(mdx);
            throw new DataRetrievalException(e);
        }
        finally
        {
            if (olapDataSet != null)
            {
                try
                {
                    olapDataSet.close();
                }
                catch (OLAPException e)
                {
                    // just notify, a failed close is not fatal
                    _logger.error(e.getLocalizedMessage());
                    if (_logger.isDebugEnabled())
                    {
                        _logger.debug("Error while closing the OlapDataSet, just continue: " + e.getLocalizedMessage());
                    }
                }
            }
            if (resultSetMeta != null)
            {
                resultSetMeta = null;
            }
        }
    }

    /**
     * Set the level to specific filter item in this group.
     *
     * @param filterItem
     * @param level
     */
    @Override
    public void setCurrentLevel(FilterItem filterItem, String level)
    {
        try
        {
            // The level is stored per data item. A filter without a business group member
            // expression is only logged and stores nothing.
            DataItem dataItem = getFilterDataItem(filterItem);
            _dataItemsByLevel.put(dataItem, level);
        }
        catch (DataRetrievalException e)
        {
            _logger.error(e.getLocalizedMessage(), e);
        }

    }
}

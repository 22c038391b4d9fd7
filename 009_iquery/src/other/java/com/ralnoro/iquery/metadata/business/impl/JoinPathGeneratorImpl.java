package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.JoinPathGenerator;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.util.ListFactory;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 *  An implementation of JoinPathGenrator
 */
public class JoinPathGeneratorImpl implements JoinPathGenerator
{
    /**
     * Query whose result, effective filter, precedence and rule items decide which data sources
     * must be joined.
     */
    private BusinessQuery _businessQuery;
    private List<DataSource> _uniqueDataSourceList = ListFactory.newList();
    private List<DataSource> _autoAddedDataSources = ListFactory.newList();
    /**
     * Lists of data sources, each list a set already connected by selected joins; filled by
     * generateJoinPath.
     */
    private List _joinGroups = ListFactory.newList();

    public JoinPathGeneratorImpl(BusinessQuery businessQuery)
    {
        _businessQuery = businessQuery;
    }

    /**
     * Returns the joins needed to connect every data source the query uses, auto-joining through
     * other data sources when the selected joins leave separate groups. Throws MetadataException
     * when the query references no columns, a column's table is not a DataSourceTable, or no path
     * joins the groups.
     */
    public List generateJoinPath() throws MetadataException
    {
        List listJoin = ListFactory.newList();

        //extract data sources
        _uniqueDataSourceList = extractUniqueDataSources();
        int sizeDataSource = _uniqueDataSourceList.size();


        // extractUniqueDataSources throws rather than return an empty list, so the size is at
        // least 1 here. With one data source there is nothing to join and a copy of that list is
        // returned; callers tell it from a join path by its first element.
        if (sizeDataSource == 1) {
            return ListFactory.newList(_uniqueDataSourceList);
        }

        //extract and init the join map containing ALL joins in the business model
        Collection allJoinFromBusinessModel = _businessQuery.getBusinessModel().getObjects(true, joinClass != null ? joinClass : (joinClass = loadClass("com.ralnoro.iquery.metadata.business.Join")));
        // Indexes every join of the business model by both of its data sources; the auto join
        // searches this map, not just the selected joins.
        Map joinTableList = constructJoinMapList(allJoinFromBusinessModel);

        //extract joins between the selected data sources and add them to listJoin
        extractJoinInfoForSelectedDataSources(sizeDataSource, _uniqueDataSourceList, joinTableList, listJoin);

        //build the map of those selected joins
        Map searchJoinImplInSelection = constructJoinMapList(listJoin);

        //build the groups based on the selected joins
        _joinGroups = constructJoinGroups(searchJoinImplInSelection, _uniqueDataSourceList);

        // autoJoin if not all the data sources could be joined
        if (_joinGroups.size() != 1) {
            // More than one group means some selected data sources are not connected by joins
            // among themselves.
            _autoAddedDataSources = autoJoin(_uniqueDataSourceList, _joinGroups, joinTableList, listJoin);
        }

        //add the data sources brought in by the auto join
        _uniqueDataSourceList.addAll(_autoAddedDataSources);


        if (Logger.isDebugEnabled(this))
        {
            Logger.debug("joinTableList ...........=" + joinTableList, this);
            Logger.debug("_uniqueDataSourceList ...=" + _uniqueDataSourceList, this);
            StringBuffer tmp = new StringBuffer();
            for (int i = 0; i < listJoin.size(); i++)
            {
                Join join = (Join)listJoin.get(i);
                tmp.append(join.getJoinCondition().toString());
            }
            Logger.debug("_joinImplInSelection ....=" + tmp, this);
            Logger.debug("searchJoinImplInSelection=" + searchJoinImplInSelection, this);

            Logger.debug("joinGroups ..............=" + _joinGroups, this);

            Logger.debug("_uniqueDataSourceList ...=" + _uniqueDataSourceList, this);
        }

        return listJoin;
    }

    /**
     * Adds to listJoin the Joins contained by the map and associated with
     * pairs of the specified DataSources.
     *
     * @param sizeDataSource    the number of specified DataSources
     * @param dataSources       the specified DataSources
     * @param joinTableList     a map containing Joins
     * @param listJoin          the Joins srving the specified DataSources
     */
    private void extractJoinInfoForSelectedDataSources(int sizeDataSource,
            List dataSources,
            Map joinTableList,
            List listJoin)
    {
        Map listJoinTable = null;

        // extract joins between the selected data sources and add them to listJoin
        for (int i = 0; i < (sizeDataSource - 1); i++)
        {
            for (int j = (i + 1); j < sizeDataSource; j++)
            {
                DataSource leftTable = (DataSource)dataSources.get(i);
                DataSource rightTable = (DataSource)dataSources.get(j);

                // The map holds each join under both of its data sources, so looking up only i < j
                // pairs still finds joins whichever side a table is on.
                if (joinTableList.containsKey(leftTable))
                {
                    listJoinTable = (Map)joinTableList.get(leftTable);

                    if (listJoinTable.containsKey(rightTable))
                    {
                        listJoin.add(listJoinTable.get(rightTable));
                    }
                }
            }
        }
    }


    /**
     * Finds paths joining all the data source groups together, adds the joins
     * of those paths to listJoin and returns the data sources the paths bring in.
     */
    private List autoJoin(List dataSources, List groups, Map joinTableList, List listJoin) throws
            MetadataException
    {
        //find a list of paths allowing to join all the groups together
        JoinAutoJoiner autoJoiner = new JoinAutoJoiner();
        // Each path is a List of DataSources. Every consecutive pair in a path is expected to have
        // a join in joinTableList, because the joins are read from it below.
        List paths = autoJoiner.findPathsForAllGroups(joinTableList, groups);

        List addedDataSources = ListFactory.newList();

        // no possible join found: report error message
        if (paths.size() == 0) {
            String msg = errormsgDataSourcesCanNotBeJoined(groups);
            throw new MetadataException(msg);
        }

        //each path found is a List containing data sources
        for (Iterator i = paths.iterator(); i.hasNext();) {
            List path = (List)i.next();

            int sizePath = path.size();

            //for each data source, do the expensive work of finding the equivalent join
            for (int j = 0; j < sizePath - 1; j++) {
                DataSource leftTable = (DataSource)path.get(j);
                DataSource rightTable = (DataSource)path.get(j + 1);

                //add missing dataSources
                if (!dataSources.contains(leftTable) && !addedDataSources.contains(leftTable)) {
                    addedDataSources.add(leftTable);
                }
                if (!dataSources.contains(rightTable) && !addedDataSources.contains(rightTable)) {
                    addedDataSources.add(rightTable);
                }
                //gather join
                Map listJoinTable = (Map)joinTableList.get(leftTable);
                Join join = (Join)listJoinTable.get(rightTable);

                // Paths may share edges with each other or with the selected joins, so a join is
                // added only once.
                if (!listJoin.contains(join)) {
                    listJoin.add(join);
                }
            }
        }
        return addedDataSources;
    }

    /**
     * Returns a unique list containing all data sources displayed in the business query.
     *
     * It involves:
     *  1) the result item list
     *  2) the filter item list
     *  3) the precedence lists and business rules
     */
    private List extractUniqueDataSources() throws MetadataException
    {
        //columns referenced by the result and filter items
        List listDataSource = ListFactory.newList();
        //use to initialize effective unique table list
        List<DataSourceTable> tableOriginList = ListFactory.newList();

        //1) scan items and filter items from result and filter item lists, and collect their data sources in listDataSource
        List resultItems = getResultItems();
        // Result items are visited in label order, so the data source list and the join order are
        // the same for the same query.
        for (int counter = 0; counter < resultItems.size(); counter++) {
            DataItem item = (DataItem)resultItems.get(counter);
            listDataSource.addAll(item.getResources(qualifiedColumnClass != null ? qualifiedColumnClass : (qualifiedColumnClass = loadClass("com.ralnoro.iquery.metadata.business.QualifiedColumn")), 65535));
        }
        //fetch the effective filters and expressions !
        List listFilterItem = _businessQuery.getEffectiveFilters();
        if (listFilterItem != null) {
            for (Iterator iter = listFilterItem.iterator(); iter.hasNext();) {
                FilterItem filterItem = (FilterItem)iter.next();
                //the list may hold null entries
                if (filterItem != null) {
                    listDataSource.addAll(filterItem.getExpression().getResources(qualifiedColumnClass != null ? qualifiedColumnClass : (qualifiedColumnClass = loadClass("com.ralnoro.iquery.metadata.business.QualifiedColumn")), 65535));
                }
            }
        }

        //no data source at all: report an error
        if (listDataSource.size() == 0) {
            IQMetadataResourceBundle.getStringResource("JoinGeneration.extractUniqueDataSources.NoDataSource.txt");
            MetadataException error = new MetadataException();
            error.setReason(new Reason(_businessQuery,
                    2,
                    71,
                    "JoinGeneration.extractUniqueDataSources.NoDataSource.txt", new Object[]{
                    }));
            throw error;

        }

        //2) build set of unique data source tables
        for (ListIterator iter = listDataSource.listIterator(); iter.hasNext();) {
            Column qc = (Column)iter.next();
            Table table = qc.getOwningTable();

            // Only DataSourceTable owners are supported; any other table type stops the whole
            // generation.
            if (table instanceof DataSourceTable) {
                DataSourceTable dsTable = (DataSourceTable)table;
                // Keeps first-seen order while dropping duplicates, so result items come before
                // filters and filters before precedences and rules.
                if (! tableOriginList.contains(dsTable)) {
                    tableOriginList.add(dsTable);
                }
            } else {
                String msg = IQMetadataResourceBundle.getMessageString("JoinGeneration.extractUniqueDataSources.UnsupportedData.txt",
                        new String[]{table.getIdentityString()});
                throw new MetadataException(msg);
            }
        }

        //3) Extract data sources in precedence lists
        _extractDataSourcesAndAddToList(tableOriginList, _businessQuery.getEffectiveSortOrderPrecedence());
        _extractDataSourcesAndAddToList(tableOriginList, _businessQuery.getSolveOrderPrecedence());
        List listRule = _businessQuery.getEffectiveRules(businessRuleClass != null ? businessRuleClass : (businessRuleClass = loadClass("com.ralnoro.iquery.metadata.business.BusinessRule")));
        _extractDataSourcesAndAddToList(tableOriginList, listRule);

        return tableOriginList;
    } //extractUniqueDataSources()

    /**
     * Extract data sources from a list of precedence items (Other filter, precedence...)
     */
    private void _extractDataSourcesAndAddToList(List tableOriginList, List listItem) throws MetadataException
    {
        if (listItem != null) {
            for (ListIterator iter = listItem.listIterator(); iter.hasNext();) {
                Object obj = iter.next();
                if (obj instanceof BusinessItem) {
                    BusinessItem businessItem = (BusinessItem)obj;
                    List listDataSource = businessItem.getResources(qualifiedColumnClass != null ? qualifiedColumnClass : (qualifiedColumnClass = loadClass("com.ralnoro.iquery.metadata.business.QualifiedColumn")), 65535);
                    for (int i = 0; i < listDataSource.size(); i++) {
                        DataSourceTable dsTable = ((QualifiedColumn)listDataSource.get(i)).getDataSource();
                        if (! tableOriginList.contains(dsTable)) {
                            tableOriginList.add(dsTable);
                        }
                    }
                } //if instanceof BusinessItem
            } //for each element in precedence item
        }
    }

    /**
     * get all the result items, sorted
     */
    private List getResultItems()
    {
        List resultItems = _businessQuery.getEffectiveResultItems();
        // Sorts the list in place by label, so every result item needs a non-null label.
        Collections.sort(resultItems, new Comparator() {
            public int compare(Object o1, Object o2)
            {
                DataItem item1 = (DataItem)o1;
                DataItem item2 = (DataItem)o2;
                return item1.getLabel().compareTo(item2.getLabel());
            }
        });
        return resultItems;
    }

    /**
     * Constructs a Map where join are indexed by their DataSources.
     *
     * @param collJoin the joins to index
     * @return a map from each data source to a map of its joined data sources and joins
     */
    private Map constructJoinMapList(Collection collJoin)
    {
        Map joinMapList = new LinkedHashMap();
        DataSourceTable leftDataSource = null, rightDataSource = null;
        Map hashMap = null;

        for (Iterator iterator = collJoin.iterator(); iterator.hasNext();)
        {
            Join join = (Join)iterator.next();

            leftDataSource = join.getLeftDataSource();
            if (!joinMapList.containsKey(leftDataSource))
                hashMap = new LinkedHashMap();
            else
                hashMap = (LinkedHashMap)joinMapList.get(leftDataSource);
            hashMap.put(join.getRightDataSource(), join);
            joinMapList.put(leftDataSource, hashMap);

            rightDataSource = join.getRightDataSource();
            if (!joinMapList.containsKey(rightDataSource))
                hashMap = new LinkedHashMap();
            else
                hashMap = (LinkedHashMap)joinMapList.get(rightDataSource);
            hashMap.put(join.getLeftDataSource(), join);
            joinMapList.put(rightDataSource, hashMap);
        }

        return joinMapList;
    }

    /**
     * Constructs list of joined data source groups.
     * A group is list containing a subset of the joined data sources.
     */
    private List constructJoinGroups(Map joinMapList, List listTable)
    {
        List joinGroups = ListFactory.newList();
        DataSource leftTable = null, rightTable = null;

        int sizeTable = listTable.size();

        //for each pair of selected data sources
        for (int i = 0; i < (sizeTable - 1); i++)
        {
            for (int j = (i + 1); j < sizeTable; j++)
            {
                leftTable = (DataSource)listTable.get(i);
                rightTable = (DataSource)listTable.get(j);
                //add them in group if necessary
                addToJoinGroups(joinGroups, leftTable);
                addToJoinGroups(joinGroups, rightTable);
                //2 tables not contained in ones of the table joinMapList means no join between them
                if (!joinMapList.containsKey(leftTable)) {
                    continue;
                }
                if (!((Map)joinMapList.get(leftTable)).containsKey(rightTable))
                    continue;
                //the 2 tables are already in differents groups: merge the 2 groups
                List leftTableLinkedTables = checkForJoinGroup(joinGroups, leftTable);
                List rightTableLinkedTables = checkForJoinGroup(joinGroups, rightTable);
                // Groups are disjoint, so equal contents mean both tables are already in the same
                // group.
                if (!leftTableLinkedTables.equals(rightTableLinkedTables)) {
                    for (ListIterator iter = rightTableLinkedTables.listIterator(); iter.hasNext();) {
                        leftTableLinkedTables.add((DataSource)iter.next());
                    }
                    // Clearing first makes the emptied group the only empty list, so the
                    // equality-based remove drops exactly that group.
                    rightTableLinkedTables.clear();
                    joinGroups.remove(rightTableLinkedTables);
                }
            }
        }

        return joinGroups;
    }

    /**
     * Returns the group holding table, or null when none does.
     */
    private List checkForJoinGroup(List joinGroups, DataSource table)
    {
        for (ListIterator iter = joinGroups.listIterator(); iter.hasNext();) {
            List group = (List)iter.next();
            if (group.contains(table)) {
                return group;
            }
        }
        return null;
    }

    /**
     * if the table is in no join group yet, creation of a new join group
     * @param joinTableGroups the join groups
     * @param table the data source to place in a group
     */
    private void addToJoinGroups(List joinTableGroups, DataSource table)
    {
        List newList = null;
        if (checkForJoinGroup(joinTableGroups, table) == null) {
            newList = ListFactory.newList();
            newList.add(table);
            joinTableGroups.add(newList);
        }
    }

    /**
     * Error message
     */
    private String errormsgDataSourcesCanNotBeJoined(List joinGroups) throws MetadataException
    {
        // Called only when there is more than one group, so indexes 0 and 1 exist; only the first
        // two groups are named in the message.
        List group0 = (List)joinGroups.get(0);
        List group1 = (List)joinGroups.get(1);

        ListIterator iter0 = group0.listIterator();
        ListIterator iter1 = group1.listIterator();

        String dsNotATable = IQMetadataResourceBundle.getStringResource("JoinGeneration.errormsgDataSourcesCanNotBeJoined.NotATable.fmt.txt");

        String msgNoJoinBetweenLists = IQMetadataResourceBundle.getStringResource("JoinGeneration.errormsgDataSourcesCanNotBeJoined.NoJoinBetweenLists.fmt.txt");
        String msgTableListSeperator = IQMetadataResourceBundle.getStringResource("JoinGeneration.errormsgDataSourcesCanNotBeJoined.TableListSeperator.fmt.txt");

        String group0Name = null;
        String group1Name = null;
        // Labels are folded pairwise through the separator format, e.g. A, B, C gives
        // format(format(A, B), C).
        while (iter0.hasNext()) {
            Object obj = iter0.next();
            if (!(obj instanceof DataSourceTable)) {
                throw new MetadataException(MessageFormat.format(dsNotATable, obj));
            }
            else {
                DataSourceTable table = (DataSourceTable)obj;
                String tableName = table.getLabel();
                if (group0Name == null) {
                    group0Name = tableName;
                }
                else {
                    group0Name = MessageFormat.format(msgTableListSeperator, group0Name, tableName);
                }
            }
        }
        while (iter1.hasNext()) {
            Object obj = iter1.next();
            if (!(obj instanceof DataSourceTable)) {
                throw new MetadataException(MessageFormat.format(dsNotATable, obj));
            }
            else {
                DataSourceTable table = (DataSourceTable)obj;
                String tableName = table.getLabel();
                if (group1Name == null) {
                    group1Name = tableName;
                }
                else {
                    group1Name = MessageFormat.format(msgTableListSeperator, group1Name, tableName);
                }
            }
        }

        return MessageFormat.format(msgNoJoinBetweenLists, group0Name, group1Name);
    }

    /** @see com.ralnoro.iquery.metadata.business.JoinPathGenerator#getAutoAddedDataSources()  */
    public List getAutoAddedDataSources()
    {
        return ListFactory.newList(_autoAddedDataSources);
    }

    /** @see com.ralnoro.iquery.metadata.business.JoinPathGenerator#getUniqueDataSources() */
    public List getUniqueDataSources() throws MetadataException
    {
        return ListFactory.newList(_uniqueDataSourceList);
    }

    /** @see com.ralnoro.iquery.metadata.business.JoinPathGenerator#getJoinGroups()*/
    public List getJoinGroups() throws MetadataException
    {
        return _joinGroups;
    }
    // load the specified class for a String
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException x) {
            throw new NoClassDefFoundError(x.getMessage());
        }
    }
    static java.lang.Class joinClass;
    static java.lang.Class qualifiedColumnClass;
    static java.lang.Class businessRuleClass;
}

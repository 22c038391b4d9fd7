package com.ralnoro.iquery.util;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSourceRelationalQuery;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.SetOperationDataSelection;
import com.ralnoro.iquery.metadata.business.impl.AbstractModelItem;
import com.ralnoro.iquery.metadata.business.impl.CompoundFilterImpl;
import com.ralnoro.iquery.metadata.business.impl.EffectiveObjectsCache;
import com.ralnoro.iquery.metadata.business.impl.FilterItemImpl;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.physical.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/** This is a utility class to help find Queries in DataSources. The DataSources may by
 * RDBMS, Business or otherwise.  It is just easier to lump them all together in a "Query"
 * type.  A "Query" is any DataSource type that returns a query.
 */
@SASScope
public class DataSelectionOrganizer
    {
    // Note: These values are a bitfield so they can be ORed together
    private static final int SUBQUERYTYPE_DSRQ    = 1;
    /**
     * Any new kind must take the next unused bit, 8, so that masks such as 1|2|4 = 7 still test
     * each kind on its own.
     */
    private static final int SUBQUERYTYPE_FILTERING = 2;
    private static final int SUBQUERYTYPE_SETOPCHILD = 4;

    /**
     * The cache of effective objects that the lookups of the current thread use, set by
     * getInstance; without one, each query computes its effective filters itself.
     */
    private static final ThreadLocal<EffectiveObjectsCache> _effectiveObjectsCache = new ThreadLocal<EffectiveObjectsCache>();

    /**
     * Makes the lookups of the current thread take the effective objects of the queries from the
     * given cache (null: from the queries themselves).
     * @param cache the cache of the data selection processor
     * @return an organizer
     */
    public static DataSelectionOrganizer getInstance(EffectiveObjectsCache cache)
        {
        _effectiveObjectsCache.set(cache);
        return new DataSelectionOrganizer();
        }

    /** The effective filters of the query, from the cache of the current thread when there is one. */
    private static List getEffectiveFilters(BusinessQuery query)
        {
        EffectiveObjectsCache cache = _effectiveObjectsCache.get();
        return (cache != null) ? cache.getEffectiveFilters(query) : query.getEffectiveFilters();
        }


    /**
    * Get the DataSourceRelationQuery(s) that are used as subqueries in this query.
    * @param businessQuery the query of interest
    * @throws MetadataException
    * @@sas.internal
    */
    public static Collection getDSRQSubqueries(BusinessQuery businessQuery)
        throws MetadataException
        {
        // LinkedHashSet keeps first-insertion order and drops repeats, so a subquery reached by
        // two paths appears once, where it was first added.
        Collection out = new LinkedHashSet();
        accumulateSubqueries(businessQuery,out,SUBQUERYTYPE_DSRQ);
        return out;
        }


    /** Get all DataSourceRelationalQuerys from the query including child queries at any level
     * (This is a recursive call and can be very slow.) */
    public static Collection getDataSourceRelationalQueries(BusinessQuery businessQuery) throws MetadataException
        {
        Collection dsList = new LinkedHashSet();
        // With only the DSRQ bit set, every element is a DataSourceRelationalQuery, which the cast
        // below relies on.
        Collection rsList = getQueryDataSources(businessQuery, SUBQUERYTYPE_DSRQ);
        for( Iterator iter = rsList.iterator(); iter.hasNext();)
            {
            DataSourceRelationalQuery dsQuery = (DataSourceRelationalQuery)iter.next();
            // Nested queries are added before the query that uses them. A query already present
            // keeps its earlier position.
            dsList.addAll(getDataSourceRelationalQueries(dsQuery.getBusinessQuery()));   // recursive call
            dsList.add(dsQuery);
            }
        return dsList;
        }

    /** Get the child DataSources (and their source DataSources) for the query.
     * (unlike the subqueries, these DataSources can be any DataSource)
     * @param businessQuery Query of interest.
     */
    public static Collection getQueryDataSources(BusinessQuery businessQuery)
        throws MetadataException
        {
        // The two-argument overload never tests the FILTERING bit. This mask of 7 therefore
        // collects the same as DSRQ|SETOPCHILD = 5.
        final int type = SUBQUERYTYPE_FILTERING | SUBQUERYTYPE_DSRQ | SUBQUERYTYPE_SETOPCHILD;
        return getQueryDataSources(businessQuery, type);
        }


    /**
     * Collects set-op children when the SETOPCHILD bit is set. When the DSRQ bit is set, it also
     * collects every DSRQ that owns a column used by the result items or the effective filters,
     * and recurses into each one's business query with the same mask.
     */
    public static Collection getQueryDataSources(BusinessQuery businessQuery, int type)
        throws MetadataException
        {
        Collection dsList = new LinkedHashSet();
        if( businessQuery instanceof SetOperationDataSelection )
            {
            List inputDataSelectionList = ((SetOperationDataSelection)businessQuery).getDataSelections();
            for( Iterator iter = inputDataSelectionList.iterator(); iter.hasNext();)
                {
                DataSelection childDataSelection = (DataSelection)iter.next();
                // Recursion into the child happens whatever the mask, so DSRQs below a set-op
                // child are found even when set-op children themselves are not wanted.
                if ( (type & SUBQUERYTYPE_SETOPCHILD) != 0){
                    dsList.add(childDataSelection);
                }
                dsList.addAll(getQueryDataSources(childDataSelection,type));   // recursive call
                }
            }

        List dataItems = businessQuery.getResultItems();
        // get all source columns of all data items in query (if any)
        Collection resources = new LinkedHashSet();
        for( int index = 0; index < dataItems.size(); index++)
            {
            // The filter lookup below uses 0xFFFB, which differs from this mask only in the 0x0004
            // bit.
            List itemResources = ((DataItem)dataItems.get(index)).getResources(QualifiedColumn.class,BusinessModel.SEARCH_THRU_ALL);
            resources.addAll(itemResources);
            }

        List filters = getEffectiveFilters(businessQuery);
        // A null filter list, null filter entries and filters without an expression add no
        // columns.
        if (filters != null) {
            for (Iterator iter = filters.iterator(); iter.hasNext();) {
                FilterItem filter = (FilterItem) iter.next();
                if (filter == null)
                    continue;
                ExpressionInterface expression = filter.getExpression();
                if (expression == null)
                    continue;
                List filterResources = expression.getResources(QualifiedColumn.class, 0xFFFB);
                resources.addAll(filterResources);
            }
        }

        // if child tables include DSRQ's, it's worth exploring looking for sources *for that DSRQ*
        if ((type & SUBQUERYTYPE_DSRQ) != 0){
	        for( Iterator iter = resources.iterator(); iter.hasNext();)
	            {
	            QualifiedColumn column = (QualifiedColumn)iter.next();
	            Table table = column.getOwningTable();
	            // Columns of any other kind of table are skipped.
	            if(table instanceof DataSourceRelationalQuery)
	                {
	                DataSourceRelationalQuery dsQuery = (DataSourceRelationalQuery)table;
	                dsList.add(dsQuery);
	                // recursive call
	                dsList.addAll(getQueryDataSources(dsQuery.getBusinessQuery(), type));
	                }
	            }
        }
        return dsList;
        }


    /** Get the immediate (non-recursing) representation subqueries of this Datasource.
     *  Returns those subqueries in the order: SetOp children, DSRQ representations, other subqueries
     *  (filter subqueries).
     * @param query Query of interest.
     */
    public static Collection getQueries(BusinessQuery query)
        throws MetadataException
        {
        Collection out = new LinkedHashSet();
        // All three bits are set, so every immediate child is kept. Clearing a bit here drops that
        // group.
        int type = SUBQUERYTYPE_FILTERING | SUBQUERYTYPE_DSRQ | SUBQUERYTYPE_SETOPCHILD;

        // grab children in expected order
        // get (only one level of) children for: SetOp children, DSRQ representations, other subqueries (filter subqueries)

        Collection immediateSetOpSubqueries = getImmediateSetOpSubqueries(query);
        // The groups are added as set-op children, then DSRQ business queries, then filter
        // subqueries. A query in two groups keeps its first position.
        for(Iterator it = immediateSetOpSubqueries.iterator();it.hasNext();)
            {
            BusinessQuery setOpChildQuery = (BusinessQuery) it.next();
            if ((type & SUBQUERYTYPE_SETOPCHILD) != 0){
                out.add(setOpChildQuery);
            }
            }

        Collection immediateDSRQSubqueries = getImmediateDSRQSubqueries(query);
        for(Iterator it = immediateDSRQSubqueries.iterator();it.hasNext();)
            {
            BusinessQuery dsrQuery = (BusinessQuery) it.next();
            if ((type & SUBQUERYTYPE_DSRQ) != 0){
                out.add(dsrQuery);
            }
            }

        Collection immediateFilteringSubqueries = getImmediateFilteringSubqueries(query);
        for(Iterator it = immediateFilteringSubqueries.iterator();it.hasNext();)
            {
            BusinessQuery subQuery = (BusinessQuery) it.next();
            if ((type & SUBQUERYTYPE_FILTERING) != 0){
                out.add(subQuery);
            }
            }

        return out;
        }


    /** Get all subqueries at any level with no distinction between subquery types.
    * @param query Query of interest.
    * @throws MetadataException
    * @@sas.internal
    */
    public static List<DataSelection> getAllSubqueries(BusinessQuery query)  throws MetadataException
        {
        Collection out = new LinkedHashSet();
        accumulateSubqueries(query,out, SUBQUERYTYPE_FILTERING | SUBQUERYTYPE_DSRQ | SUBQUERYTYPE_SETOPCHILD);
        // Copying into an ArrayList keeps the accumulator's order, with descendants ahead of their
        // parents.
        return new ArrayList<DataSelection>(out);
        }


    /**
    * @@sas.internal
    */
    private static void accumulateSubqueries(BusinessQuery businessQuery, Collection accumulator, int type)
        throws MetadataException
        {
        // grab children in expected order
        // get (only one level of) children for: SetOp children, DSRQ representations, other subqueries (filter subqueries)
        Collection immediateSetOpSubqueries = getImmediateSetOpSubqueries(businessQuery);
        for(Iterator it = immediateSetOpSubqueries.iterator();it.hasNext();)
            {
            BusinessQuery query = (BusinessQuery) it.next();
            // Recursing before adding puts descendants first. For A → B → C, the accumulator gets
            // C, then B.
            accumulateSubqueries(query, accumulator,type);  // recurse into sub queries
            if ((type & SUBQUERYTYPE_SETOPCHILD) != 0){
                accumulator.add(query);
            }
            }

        Collection immediateDSRQSubqueries = getImmediateDSRQSubqueries(businessQuery);
        for(Iterator it = immediateDSRQSubqueries.iterator();it.hasNext();)
            {
            BusinessQuery query = (BusinessQuery) it.next();
            accumulateSubqueries(query, accumulator,type);  // recurse into sub queries
            if ((type & SUBQUERYTYPE_DSRQ) != 0){
                accumulator.add(query);
            }
            }

        Collection immediateFilteringSubqueries = getImmediateFilteringSubqueries(businessQuery);
        for(Iterator it = immediateFilteringSubqueries.iterator();it.hasNext();)
            {
            BusinessQuery query = (BusinessQuery) it.next();
            accumulateSubqueries(query, accumulator,type);  // recurse into sub queries
            if ((type & SUBQUERYTYPE_FILTERING) != 0){
                accumulator.add(query);
            }
            }
        }

    /** return the immediate setop subqueries */
    private static Collection getImmediateSetOpSubqueries(BusinessQuery query) throws MetadataException
        {
        // getQueryDataSources recurses into every set-op child. The result therefore also holds
        // set-op children of set-op children, not only direct ones.
        Collection c = getQueryDataSources(query, SUBQUERYTYPE_SETOPCHILD);
        Collection out = new LinkedHashSet();
        out.addAll(c);

        return out;
        }

    /** return the immediate DSRQ subqueries */
    private static Collection getImmediateDSRQSubqueries(BusinessQuery query) throws MetadataException
        {
        // With the DSRQ-only mask, every element is a DataSourceRelationalQuery. This includes
        // DSRQs found under set-op children and inside other DSRQs.
        Collection c = getQueryDataSources(query, SUBQUERYTYPE_DSRQ);

        // now go make list of child queries while removing all DSRQ wrappers
        Collection out = new LinkedHashSet();
        for(Iterator it = c.iterator();it.hasNext();)
            {
            DataSourceRelationalQuery dsrq = (DataSourceRelationalQuery) it.next();
            BusinessQuery bq = dsrq.getBusinessQuery();

            // Two DSRQs wrapping the same business query give a single entry.
            out.add(bq);
            }
        return out;
        }

    /** return the immediate filter subqueries */
    private static Collection getImmediateFilteringSubqueries(BusinessQuery query)
        {
        LinkedHashSet out = new LinkedHashSet();
        // now get all filtering subqueries (ie...filter0, filter1 stuff)
        List filters = getEffectiveFilters(query);
        // Unlike getQueryDataSources, this loop does not accept a null filter list.
        for(int i = 0; i < filters.size(); i++)
            {
            // Every filter must be an AbstractModelItem. Filters of other subclasses add no
            // subqueries.
            AbstractModelItem filter = (AbstractModelItem)filters.get(i);
            // If this filter is a subquery, add it to the subquery list
            List oneFilterSubqueries = null;
            if(filter instanceof FilterItemImpl)
                {
                oneFilterSubqueries = ((FilterItemImpl)filter).getImmediateSubqueries();
                }
            else if(filter instanceof CompoundFilterImpl)
                {
                oneFilterSubqueries = ((CompoundFilterImpl)filter).getImmediateSubqueries();
                }

            if(oneFilterSubqueries != null)
                {
                out.addAll(oneFilterSubqueries);
                }
            }
        return out;
        }
    }

/*
 * Memoizes, per BusinessQuery, its effective result items, sort and solve order precedence,
 * business rules, required data sources, groups, filters and data sources, each kind in a map of
 * its own. Every getter follows the same path: look the query up, and on a miss compute the list,
 * wrap it read-only, store it and return it. For result items, data sources, filters and the
 * uncached join path, a query implementing EffectiveObjectsCacheSupport is handed this cache to
 * compute with, while other queries compute on their own. A query whose definition changes keeps
 * returning its old lists until clear() or remove(query) drops them.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.codepolicy.SASScope;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessGroup;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.BusinessRule;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.RequiredDataSources;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each map keys on the BusinessQuery itself, so entries are found through its equals and hashCode
 * and two equal queries share one entry; the maps hold the queries as keys until they are cleared
 * or removed.
 */
@SASScope
public class EffectiveObjectsCache
{
    private static final Logger _logger = LogManager.getLogger(BusinessQuery.class);

    /**
     * One map per kind of effective list. A stored value is the unmodifiable wrapper built in its
     * getter and is never null, which is why a null from get() always means a miss.
     */
    private Map<BusinessQuery, List<DataItem>> _cachedEffectiveResultItems = new LinkedHashMap<BusinessQuery, List<DataItem>>();
    private Map<BusinessQuery, List<DataItem>> _cachedEffectiveSortOrderPrecedence = new LinkedHashMap<BusinessQuery, List<DataItem>>();
    private Map<BusinessQuery, List<DataItem>> _cachedEffectiveSolveOrderPrecedence = new LinkedHashMap<BusinessQuery, List<DataItem>>();
    private Map<BusinessQuery, List<BusinessRule>> _cachedEffectiveBusinessRules = new LinkedHashMap<BusinessQuery, List<BusinessRule>>();
    private Map<BusinessQuery, List<RequiredDataSources>> _cachedEffectiveRequiredDataSources = new LinkedHashMap<BusinessQuery, List<RequiredDataSources>>();
    private Map<BusinessQuery, List<BusinessGroup>> _cachedEffectiveGroups = new LinkedHashMap<BusinessQuery, List<BusinessGroup>>();
    private Map<BusinessQuery, List<FilterItem>> _cachedEffectiveFilters = new LinkedHashMap<BusinessQuery, List<FilterItem>>();
    private Map<BusinessQuery, List<DataSource>> _cachedEffectiveDataSources = new LinkedHashMap<BusinessQuery, List<DataSource>>();

    /**
     * Drops every cached list for all queries at once, so the next getter call for any query
     * recomputes from that query.
     */
    public void clear() {
        _cachedEffectiveResultItems.clear();
        _cachedEffectiveSortOrderPrecedence.clear();
        _cachedEffectiveSolveOrderPrecedence.clear();
        _cachedEffectiveBusinessRules.clear();
        _cachedEffectiveRequiredDataSources.clear();
        _cachedEffectiveGroups.clear();
        _cachedEffectiveFilters.clear();
        _cachedEffectiveDataSources.clear();
    }

    /**
     * Drops only this query's entries from all eight maps and leaves other queries cached;
     * removing a query that has no entries changes nothing.
     */
    public void remove(final BusinessQuery query) {
        this._cachedEffectiveResultItems.remove(query);
        this._cachedEffectiveSortOrderPrecedence.remove(query);
        this._cachedEffectiveSolveOrderPrecedence.remove(query);
        this._cachedEffectiveBusinessRules.remove(query);
        this._cachedEffectiveRequiredDataSources.remove(query);
        this._cachedEffectiveGroups.remove(query);
        this._cachedEffectiveFilters.remove(query);
        this._cachedEffectiveDataSources.remove(query);
    }

    /**
     * On a miss, a query implementing EffectiveObjectsCacheSupport computes its result items with
     * this cache passed in, so it can reach other cached lists through it; any other query uses
     * its own getEffectiveResultItems().
     */
    public List<DataItem> getEffectiveResultItems(BusinessQuery query) {
        List<DataItem> effectiveResultItems = _cachedEffectiveResultItems.get(query);
        if (effectiveResultItems == null) {
            if (query instanceof EffectiveObjectsCacheSupport) {
                EffectiveObjectsCacheSupport support = (EffectiveObjectsCacheSupport)query;
                effectiveResultItems = support.getEffectiveResultItems(this);
            } else {
                effectiveResultItems = query.getEffectiveResultItems();
            }
            // The stored and returned list is a read-only view, so callers cannot alter the cached
            // entry through it; a null list from the query makes unmodifiableList throw
            // NullPointerException before anything is cached.
            effectiveResultItems = Collections.unmodifiableList(effectiveResultItems);
            _cachedEffectiveResultItems.put(query, effectiveResultItems);
        }
        return effectiveResultItems;
    }

    /**
     * Sort order is always computed by the query itself, even when it implements
     * EffectiveObjectsCacheSupport, and then cached read-only.
     */
    public List<DataItem> getEffectiveSortOrderPrecedence(BusinessQuery query) {
        List<DataItem> effectiveSortOrderPrecedence = _cachedEffectiveSortOrderPrecedence.get(query);
        if (effectiveSortOrderPrecedence == null) {
            effectiveSortOrderPrecedence = query.getEffectiveSortOrderPrecedence();
            effectiveSortOrderPrecedence = Collections.unmodifiableList(effectiveSortOrderPrecedence);
            _cachedEffectiveSortOrderPrecedence.put(query, effectiveSortOrderPrecedence);
        }
        return effectiveSortOrderPrecedence;
    }

    /**
     * The value comes from query.getSolveOrderPrecedence() and is kept in the solve-order map like
     * the other lists.
     */
    public List<DataItem> getEffectiveSolveOrderPrecedence(BusinessQuery query) {
        List<DataItem> effectiveSolveOrderPrecedence = _cachedEffectiveSolveOrderPrecedence.get(query);
        if (effectiveSolveOrderPrecedence == null) {
            effectiveSolveOrderPrecedence = query.getSolveOrderPrecedence();
            effectiveSolveOrderPrecedence = Collections.unmodifiableList(effectiveSolveOrderPrecedence);
            _cachedEffectiveSolveOrderPrecedence.put(query, effectiveSolveOrderPrecedence);
        }
        return effectiveSolveOrderPrecedence;
    }

    /**
     * Business rules and required data sources both come from the query's generic
     * getEffectiveRules(Class) call and differ only in the class passed; each lands in its own
     * map.
     */
    public List<BusinessRule> getEffectiveBusinessRules(BusinessQuery query) {
        List<BusinessRule> effectiveBusinessRules = _cachedEffectiveBusinessRules.get(query);
        if (effectiveBusinessRules == null) {
            effectiveBusinessRules = query.getEffectiveRules(BusinessRule.class);
            effectiveBusinessRules = Collections.unmodifiableList(effectiveBusinessRules);
            _cachedEffectiveBusinessRules.put(query, effectiveBusinessRules);
        }
        return effectiveBusinessRules;
    }

    public List<RequiredDataSources> getEffectiveRequiredDataSources(BusinessQuery query) {
        List<RequiredDataSources> effectiveRequiredDataSources = _cachedEffectiveRequiredDataSources.get(query);
        if (effectiveRequiredDataSources == null) {
            effectiveRequiredDataSources = query.getEffectiveRules(RequiredDataSources.class);
            effectiveRequiredDataSources = Collections.unmodifiableList(effectiveRequiredDataSources);
            _cachedEffectiveRequiredDataSources.put(query, effectiveRequiredDataSources);
        }
        return effectiveRequiredDataSources;
    }

    /**
     * Groups are always taken from the query's own getEffectiveGroups(), never through
     * EffectiveObjectsCacheSupport.
     */
    public List<BusinessGroup> getEffectiveGroups(BusinessQuery query) {
        List<BusinessGroup> effectiveGroups = _cachedEffectiveGroups.get(query);
        if (effectiveGroups == null) {
            effectiveGroups = query.getEffectiveGroups();
            effectiveGroups = Collections.unmodifiableList(effectiveGroups);
            _cachedEffectiveGroups.put(query, effectiveGroups);
        }
        return effectiveGroups;
    }

    /**
     * A MetadataException from either computation propagates before put(), so a failed lookup
     * caches nothing and the next call tries again.
     */
    public List<DataSource> getEffectiveDataSources(BusinessQuery query) throws MetadataException {
        List<DataSource> effectiveDataSources = _cachedEffectiveDataSources.get(query);
        if (effectiveDataSources == null) {
            if (query instanceof EffectiveObjectsCacheSupport) {
                EffectiveObjectsCacheSupport support = (EffectiveObjectsCacheSupport)query;
                effectiveDataSources = support.getEffectiveDataSources(this);
            } else {
                effectiveDataSources = query.getEffectiveDataSources();
            }
            effectiveDataSources = Collections.unmodifiableList(effectiveDataSources);
            _cachedEffectiveDataSources.put(query, effectiveDataSources);
        }
        return effectiveDataSources;
    }

    /**
     * Filters follow the same support-or-query split as result items. An empty list is a valid
     * cached value, because only a missing entry triggers recomputation.
     */
    public List<FilterItem> getEffectiveFilters(BusinessQuery query) {
        List<FilterItem> effectiveFilters = _cachedEffectiveFilters.get(query);
        if (effectiveFilters == null) {
            if (query instanceof EffectiveObjectsCacheSupport) {
                EffectiveObjectsCacheSupport support = (EffectiveObjectsCacheSupport)query;
                effectiveFilters = support.getEffectiveFilters(this);
            } else {
                effectiveFilters = query.getEffectiveFilters();
            }
            effectiveFilters = Collections.unmodifiableList(effectiveFilters);
            _cachedEffectiveFilters.put(query, effectiveFilters);
        }
        return effectiveFilters;
    }

    // The join path itself is not cached; the query is asked on every call
    public List<Join> getEffectiveJoinPath(BusinessQuery query) throws MetadataException {
        // Unlike the cached lists, the join path is returned exactly as the query produced it,
        // without a read-only wrapper.
        List<Join> effectiveJoinPath;
        if (query instanceof EffectiveObjectsCacheSupport) {
            EffectiveObjectsCacheSupport support = (EffectiveObjectsCacheSupport)query;
            effectiveJoinPath = support.getEffectiveJoinPath(this);
        } else {
            effectiveJoinPath = query.getEffectiveJoinPath();
        }
        return effectiveJoinPath;
    }

}

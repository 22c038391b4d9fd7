/*
 * Declares the lookups that give a query's effective result items, data sources, filters, join
 * path, prompt values, reasons for being invalid and cascade rules. Each lookup takes an
 * EffectiveObjectsCache as its argument, so one cache can be passed through a series of these
 * calls. Only the data source, join path and cascade rule lookups declare MetadataException.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.CascadeRuleSet;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.prompts.PromptValuesInterface;

import java.util.List;

/**
 * A query that computes its effective objects through an {@link EffectiveObjectsCache}, so that
 * lists the cache already holds are reused instead of computed again.
 */
public interface EffectiveObjectsCacheSupport {

    List<DataItem> getEffectiveResultItems(EffectiveObjectsCache effectiveObjectsCache);

    /**
     * Unlike the result-item and filter lookups, this lookup can fail with MetadataException.
     */
    List<DataSource> getEffectiveDataSources(EffectiveObjectsCache effectiveObjectsCache) throws MetadataException;

    List<FilterItem> getEffectiveFilters(EffectiveObjectsCache effectiveObjectsCache);

    List<Join> getEffectiveJoinPath(EffectiveObjectsCache effectiveObjectsCache) throws MetadataException;

    PromptValuesInterface getPromptValues(EffectiveObjectsCache effectiveObjectsCache);

    List<Reason> getReasonsNotValid(EffectiveObjectsCache effectiveObjectsCache);

    /**
     * Can fail with MetadataException, like the data source and join path lookups.
     */
    CascadeRuleSet getCascadeRuleSet(EffectiveObjectsCache effectiveObjectsCache) throws MetadataException;
}

package com.ralnoro.iquery.builder;

import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.TotalingType;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Keeps, for each query, the totals (subtotals, axis totals, all totals) that are turned off for
 * its data items, and answers which are off. The settings live as long as the query does.
 * <p>
 * Use the static methods, or an instance bound to one query from
 * {@link IQBuilderFactory#newDisabledTotalsBuilder}.
 */
public class DisabledTotalsBuilder {

    /** The disabled totals of each query, by data item. */
    private static final Map<BusinessQuery, Map<DataItem, Set<TotalingType>>> _disabled =
            new WeakHashMap<BusinessQuery, Map<DataItem, Set<TotalingType>>>();

    private final BusinessQuery _query;

    /**
     * @param query the query whose disabled totals this builder reads and changes.
     */
    DisabledTotalsBuilder(BusinessQuery query) {
        _query = query;
    }

    /**
     * @param type a kind of total.
     * @return the data items of the query for which that total is off (a new set).
     */
    public Set<DataItem> getDisabledItemsForType(TotalingType type) {
        Set<DataItem> out = getDisabledTotalingByType(_query).get(type);
        return out != null ? out : new HashSet<DataItem>();
    }

    /**
     * Turns a total off for a data item of the query.
     */
    public static void disableTotaling(BusinessQuery query, TotalingType type, DataItem dataItem) {
        if (query == null || type == null || dataItem == null) {
            return;
        }
        synchronized (_disabled) {
            Map<DataItem, Set<TotalingType>> byItem = _disabled.get(query);
            if (byItem == null) {
                byItem = new LinkedHashMap<DataItem, Set<TotalingType>>();
                _disabled.put(query, byItem);
            }
            Set<TotalingType> types = byItem.get(dataItem);
            if (types == null) {
                types = new HashSet<TotalingType>();
                byItem.put(dataItem, types);
            }
            types.add(type);
        }
    }

    /**
     * Turns totals back on.
     *
     * @param type the kind of total, or null for every kind.
     * @param dataItem the data item, or null for every data item of the query.
     */
    public static void clearTotaling(BusinessQuery query, TotalingType type, DataItem dataItem) {
        synchronized (_disabled) {
            Map<DataItem, Set<TotalingType>> byItem = _disabled.get(query);
            if (byItem == null) {
                return;
            }
            for (Iterator<Map.Entry<DataItem, Set<TotalingType>>> it = byItem.entrySet().iterator(); it.hasNext();) {
                Map.Entry<DataItem, Set<TotalingType>> entry = it.next();
                if (dataItem == null || dataItem.equals(entry.getKey())) {
                    if (type == null) {
                        entry.getValue().clear();
                    } else {
                        entry.getValue().remove(type);
                    }
                    if (entry.getValue().isEmpty()) {
                        it.remove();
                    }
                }
            }
        }
    }

    /**
     * @return whether the total is off for the data item of the query.
     */
    public static boolean isDisabledTotaling(BusinessQuery query, DataItem dataItem, TotalingType type) {
        synchronized (_disabled) {
            Map<DataItem, Set<TotalingType>> byItem = _disabled.get(query);
            Set<TotalingType> types = byItem == null ? null : byItem.get(dataItem);
            return types != null && types.contains(type);
        }
    }

    /**
     * @return the disabled totals of the query by data item; the map and its sets are new, so the
     *         caller may change them.
     */
    public static Map<DataItem, Set<TotalingType>> getDisabledTotalingByItem(BusinessQuery query) {
        return getDisabledTotalingByItem(query, true);
    }

    /**
     * @param copy true for a map and sets the caller may change; false for a read-only view.
     * @return the disabled totals of the query by data item.
     */
    public static Map<DataItem, Set<TotalingType>> getDisabledTotalingByItem(BusinessQuery query, boolean copy) {
        Map<DataItem, Set<TotalingType>> out = new LinkedHashMap<DataItem, Set<TotalingType>>();
        synchronized (_disabled) {
            Map<DataItem, Set<TotalingType>> byItem = _disabled.get(query);
            if (byItem != null) {
                for (Map.Entry<DataItem, Set<TotalingType>> entry : byItem.entrySet()) {
                    Set<TotalingType> types = new HashSet<TotalingType>(entry.getValue());
                    out.put(entry.getKey(), copy ? types : Collections.unmodifiableSet(types));
                }
            }
        }
        return copy ? out : Collections.unmodifiableMap(out);
    }

    /**
     * @return the data items of the query by kind of total that is off for them (a new map).
     */
    public static Map<TotalingType, Set<DataItem>> getDisabledTotalingByType(BusinessQuery query) {
        Map<TotalingType, Set<DataItem>> out = new HashMap<TotalingType, Set<DataItem>>();
        for (Map.Entry<DataItem, Set<TotalingType>> entry : getDisabledTotalingByItem(query, true).entrySet()) {
            for (TotalingType type : entry.getValue()) {
                Set<DataItem> items = out.get(type);
                if (items == null) {
                    items = new HashSet<DataItem>();
                    out.put(type, items);
                }
                items.add(entry.getKey());
            }
        }
        return out;
    }
}

package com.ralnoro.iquery.strategies.sas.oma.olap.util;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The query-wide lists generated during MDX generation (filters, slicers, totals, prompt
 * roots), by kind. Each kind keeps its keys in the order they were set, each with an
 * optional value.
 */
public class OLAPGeneratedCollection {

	private final Map<OLAPItemType, Map<Object, Object>> _lists = new EnumMap<OLAPItemType, Map<Object, Object>>(OLAPItemType.class);

	/**
	 * Records a key, with an optional value, under the given kind.
	 */
	public void setValue(OLAPItemType type, Object key, Object value) {
		Map<Object, Object> list = _lists.get(type);
		if (list == null) {
			list = new LinkedHashMap<Object, Object>();
			_lists.put(type, list);
		}
		list.put(key, value);
	}

	/**
	 * @return with a null key, the list of keys of the kind (empty if none); otherwise the
	 *         value held for the key, or null
	 */
	public Object getObjectValue(OLAPItemType type, Object key) {
		Map<Object, Object> list = _lists.get(type);
		if (key == null) {
			return list == null ? new ArrayList<Object>() : new ArrayList<Object>(list.keySet());
		}
		return list == null ? null : list.get(key);
	}

	/**
	 * @return the value held for the key as a string, or null
	 */
	public String getStringValue(OLAPItemType type, Object key) {
		Object value = getObjectValue(type, key);
		return value == null ? null : value.toString();
	}

	/**
	 * @return true if the key was recorded under the kind
	 */
	public boolean isAValue(OLAPItemType type, Object key) {
		Map<Object, Object> list = _lists.get(type);
		return list != null && list.containsKey(key);
	}

	/**
	 * Clears every list.
	 */
	public void release() {
		_lists.clear();
	}
}

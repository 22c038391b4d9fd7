package com.ralnoro.iquery.strategies.sas.oma.olap.util;

import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;

import java.util.EnumMap;
import java.util.Map;

/**
 * The values generated for one data item of a data selection during MDX generation
 * (names, label, MDX variable, flags), by kind.
 */
public class OLAPGeneratedItem {

	private final Map<OLAPItemType, Object> _values = new EnumMap<OLAPItemType, Object>(OLAPItemType.class);
	private final boolean _isMeasure;

	/**
	 * Constructor.
	 * 
	 * @param dataSelection the data selection the item belongs to
	 * @param dataItem the data item
	 * @param measureName the caption of the cube's measures dimension
	 */
	public OLAPGeneratedItem(DataSelection dataSelection, DataItem dataItem, String measureName) {
		_isMeasure = dataItem.getStructure() == StructureOfDataItem.STRUCTURE_MEASURE;
		_values.put(OLAPItemType.ISMEASURE, Boolean.valueOf(_isMeasure));
	}

	/**
	 * @return true if the item is a measure
	 */
	public boolean isMeasure() {
		return _isMeasure;
	}

	/**
	 * @return the value of the given kind, or null
	 */
	public Object getValue(OLAPItemType type) {
		return _values.get(type);
	}

	public void setValue(OLAPItemType type, Object value) {
		_values.put(type, value);
	}
}

package com.ralnoro.analytics.mfg.warranty.coreapi.queue.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A titled list of orphaned objects of one type, either on the metadata server (forOMR) or in the
 * data tables.
 */
public class OrphanedDataHeader implements Serializable {
	private static final long serialVersionUID = 16448L;

	private String _title;
	private String _type;
	private boolean _forOMR;
	private List<OrphanedDataItem> _items = new ArrayList<OrphanedDataItem>();

	public OrphanedDataHeader(String title, String type, boolean forOMR) {
		_title = title;
		_type = type;
		_forOMR = forOMR;
	}

	public String getTitle() {
		return _title;
	}

	public String getType() {
		return _type;
	}

	public boolean isForOMR() {
		return _forOMR;
	}

	public void addItem(OrphanedDataItem item) {
		_items.add(item);
	}

	public List<OrphanedDataItem> getItems() {
		return _items;
	}
}

package com.ralnoro.analytics.mfg.warranty.coreapi.queue.client;

import java.io.Serializable;
import java.util.Date;

/**
 * A reset of the metadata cache: what caused it and when.
 */
public class CacheResetEvent implements Serializable {
	private static final long serialVersionUID = 16448L;

	private String _description;
	private Date _eventDate;

	public CacheResetEvent(String description, Date eventDate) {
		_description = description;
		_eventDate = eventDate;
	}

	public String getDescription() {
		return _description;
	}

	public Date getEventDate() {
		return _eventDate;
	}
}

package com.ralnoro.iquery.metadata.resourceutil.physical;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * A mediator that follows the replacement chosen by a global mediator (one that replaces the
 * same resource everywhere in the model).
 */
public interface GlobalMappingChangedListener {

	/**
	 * The global mediator (the event's source) chose another replacement; called on every
	 * listener before any {@link #updateLocalChildren(MappingChangedEvent)}.
	 */
	void updateFromGlobalChange(MappingChangedEvent event) throws MetadataException;

	/**
	 * Lets the listener's own children follow the change.
	 */
	void updateLocalChildren(MappingChangedEvent event) throws MetadataException;
}

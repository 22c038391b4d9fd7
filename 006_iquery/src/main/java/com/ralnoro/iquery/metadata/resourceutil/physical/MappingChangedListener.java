package com.ralnoro.iquery.metadata.resourceutil.physical;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * A mediator that follows the replacement chosen by its parent mediator.
 */
public interface MappingChangedListener {

	/**
	 * The parent mediator (the event's source) chose another replacement.
	 */
	void updateChildMappingFromParent(MappingChangedEvent event) throws MetadataException;
}

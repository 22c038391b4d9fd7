package com.ralnoro.iquery.metadata.resourceutil.physical;

import java.util.EventObject;

/**
 * Tells a mediator's listeners that the replacement chosen by the mediator (the event's source)
 * changed.
 */
public class MappingChangedEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * @param source the mediator whose replacement changed
	 */
	public MappingChangedEvent(ReplacementMediator2 source) {
		super(source);
	}
}

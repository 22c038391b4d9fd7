/* Stand-in for the vendor platform's entity factory (see README, "Stand-ins"). */
package com.ralnoro.entities.persist;

import com.ralnoro.entities.Entity;
import com.ralnoro.entities.EntityInterface;

/** Creates entities. */
public class EntityFactory {
	/** A new empty entity with a fresh key. */
	public EntityInterface createEntity() {
		return new Entity();
	}
}

/* Stand-in for the vendor platform's aggregate entity (an entity made of several entities) (see README, "Stand-ins"). */
package com.ralnoro.entities;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds entities by name. Its combined view ({@link #getEntityInterface}) has the attributes of
 * all of them; an attribute of an entity added later hides one of the same name added earlier.
 */
public class AggregateEntity {
	private final LinkedHashMap<EntityInterface, String> _entities = new LinkedHashMap<EntityInterface, String>();

	public void addEntity(EntityInterface entity, String name) {
		if (entity != null)
			_entities.put(entity, name);
	}

	public void removeEntity(EntityInterface entity) {
		_entities.remove(entity);
	}

	/** The entities held with their names, in the order added (a copy). */
	public Map<EntityInterface, String> getEntities() {
		return new LinkedHashMap<EntityInterface, String>(_entities);
	}

	/** A new entity with the attributes and values of all held entities. */
	public EntityInterface getEntityInterface() {
		Entity out = new Entity();
		for (Map.Entry<EntityInterface, String> e : _entities.entrySet()) {
			EntityInterface part = e.getKey();
			try {
				for (AttributeDescriptorInterface d : part.getAttributeDescriptors()) {
					if (Entity.KEY.equals(d.getName()))
						continue;
					if (!out.getAttributeGroup().containsAttributeDescriptorNamed(d.getName(), true))
						out.getAttributeGroup().addAttributeDescriptor(d, -1);
					out.setAttribute(d.getName(), part.getAttribute(d.getName()));
				}
			} catch (AttributeSetException | java.rmi.RemoteException ex) {
				throw new IllegalStateException(ex);
			}
		}
		return out;
	}
}

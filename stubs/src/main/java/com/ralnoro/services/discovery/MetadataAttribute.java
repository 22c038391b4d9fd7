/* Stand-in for the vendor platform's discovery attribute naming a service as it is described in the metadata (see README, "Stand-ins"). */
package com.ralnoro.services.discovery;

import com.ralnoro.services.ServiceAttributeInterface;

import java.util.Objects;

/**
 * Identifies a service by its metadata description: repository, name, metadata type and id. In a
 * template a null part matches any value.
 */
public class MetadataAttribute implements ServiceAttributeInterface {
	private final String repository;
	private final String name;
	private final String type;
	private final String id;

	public MetadataAttribute(String repository, String name, String type, String id) {
		this.repository = repository;
		this.name = name;
		this.type = type;
		this.id = id;
	}

	public boolean matches(ServiceAttributeInterface serviceAttribute) {
		if (!(serviceAttribute instanceof MetadataAttribute)) {
			return false;
		}
		MetadataAttribute other = (MetadataAttribute) serviceAttribute;
		return (repository == null || repository.equals(other.repository)) && (name == null || name.equals(other.name))
			&& (type == null || type.equals(other.type)) && (id == null || id.equals(other.id));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MetadataAttribute && Objects.equals(repository, ((MetadataAttribute) o).repository)
			&& Objects.equals(name, ((MetadataAttribute) o).name) && Objects.equals(type, ((MetadataAttribute) o).type)
			&& Objects.equals(id, ((MetadataAttribute) o).id);
	}

	@Override
	public int hashCode() {
		return Objects.hash(repository, name, type, id);
	}

	@Override
	public String toString() {
		return "MetadataAttribute[" + repository + ", " + name + ", " + type + ", " + id + "]";
	}
}

package com.ralnoro.iquery.metadata.resourceutil;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.OMAResource;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;
import com.ralnoro.metadata.remote.CMetadata;

import java.rmi.RemoteException;

/**
 * A physical resource as the resource replacement sees it: a resource of the model to be
 * replaced, or a candidate replacement read from the repository. Two basic resources are equal
 * when they stand for the same physical resource object.
 */
public class BasicResource implements Comparable<BasicResource> {

	private final PhysicalResource _physicalResource;

	/**
	 * @param physicalResource the resource, not null
	 * @throws MetadataException if physicalResource is null
	 */
	public BasicResource(PhysicalResource physicalResource) throws MetadataException {
		if (physicalResource == null) {
			throw new MetadataException(new NullPointerException("physicalResource")); //$NON-NLS-1$
		}
		_physicalResource = physicalResource;
	}

	public PhysicalResource getPhysicalResource() {
		return _physicalResource;
	}

	public ExternalResourceType getPhysicalResourceType() {
		return ExternalResourceType.getType(_physicalResource);
	}

	public String getLabel() {
		return _physicalResource.getLabel();
	}

	/**
	 * @return the repository identifier of the resource, or null if it has none (unresolved, or
	 *         not a repository object)
	 */
	public String getId() {
		String id = null;
		if (_physicalResource instanceof OMAResource) {
			CMetadata omaObject = ((OMAResource) _physicalResource).getOMAObject();
			try {
				id = omaObject == null ? null : omaObject.getFQID();
			} catch (RemoteException e) {
				id = null;
			}
		}
		return id;
	}

	public boolean isUnresolved() {
		return _physicalResource.isUnresolved();
	}

	/**
	 * Orders by resource type, then by label (a null label first).
	 */
	public int compareTo(BasicResource other) {
		int out = getPhysicalResourceType().compareTo(other.getPhysicalResourceType());
		if (out == 0) {
			String label1 = getLabel();
			String label2 = other.getLabel();
			if (label1 == null) {
				out = label2 == null ? 0 : -1;
			} else {
				out = label2 == null ? 1 : label1.compareTo(label2);
			}
		}
		return out;
	}

	public boolean equals(Object obj) {
		return obj instanceof BasicResource && ((BasicResource) obj)._physicalResource == _physicalResource;
	}

	public int hashCode() {
		return System.identityHashCode(_physicalResource);
	}

	public String toString() {
		return getLabel();
	}
}

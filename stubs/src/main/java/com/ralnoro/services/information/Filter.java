/* Stand-in for the vendor platform's search filter: a metadata type and conditions on the objects' attributes (see README, "Stand-ins"). */
package com.ralnoro.services.information;

import com.ralnoro.metadata.remote.CMetadata;

import java.rmi.RemoteException;

public class Filter implements FilterInterface {
	private String type;
	private String repository;
	private FilterComponent filterComponent;

	/** A filter on type alone (set with setType). */
	public Filter() {
		this.filterComponent = new FilterComponent();
	}

	/** A filter on one attribute (comparison 0: equals). */
	public Filter(String attribute, int comparison, String value) {
		this.filterComponent = new FilterComponent();
		this.filterComponent.addComponent(new FilterComponent(attribute, comparison, value));
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/** The objects found are read whole: the template of what the server returns is not needed. */
	public void setOMRTemplate(String template) {
	}

	/** The search flags change nothing in the in-memory store's search. */
	public void setOMRFlags(int flags) {
	}

	/** Limits the search to the repository (e.g. "A0000001.A5000001"). */
	public void setOMRRepository(String repository) {
		this.repository = repository;
	}

	/** The conditions; a group joined by AND. */
	public FilterComponent getFilterComponent() {
		return filterComponent;
	}

	/** Replaces the conditions; null means none. */
	public void setFilterComponent(FilterComponent filterComponent) {
		this.filterComponent = filterComponent == null ? new FilterComponent() : filterComponent;
	}

	public boolean matches(CMetadata object) throws RemoteException {
		if (repository != null && !repository.endsWith("." + object.getRepositoryID()) && !repository.equals(object.getRepositoryID())) {
			return false;
		}
		return filterComponent.matches(object);
	}
}

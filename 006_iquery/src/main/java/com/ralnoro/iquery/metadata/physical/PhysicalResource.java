package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.iquery.metadata.PropertyChangeListenee;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.ModelItem;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.UsabilityInterface;

import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * A resource of the physical model (table, column, server, cube...) that business items refer to.
 */
public interface PhysicalResource
	extends BusinessModelResource, ModelItem, UsabilityInterface, PropertyChangeListenee
{
	void addListener(PropertyChangeListener listener);

	void removeListener(PropertyChangeListener listener);

	String getDescription();

	String getIdentityString();

	String getLabel();

	/**
	 * @return true if the resource was read from a definition and not yet bound to the object it names
	 */
	boolean isUnresolved();

	boolean isUsableInQuery();

	List<Reason> getReasonsUnusable();
}

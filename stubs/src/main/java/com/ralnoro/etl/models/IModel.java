/* Stand-in for the ETL model layer's IModel: a working set of model objects (tables, columns, keys, folders, libraries) that are written to the metadata server through an OMRAdapter (see README, "Stand-ins"). */
package com.ralnoro.etl.models;

import com.ralnoro.etl.models.impl.ObjectFactory;

/**
 * A model: its objects by id, the factory of new ones, and the undo and event switches.
 */
public interface IModel
{
	boolean isUndoSupported();

	void setUndoSupported(boolean b);

	boolean isModelEventsEnabled();

	void setModelEventsEnabled(boolean b);

	/** @return the model object of the id (a metadata id for objects read from the server), or null. */
	Object getObject(String id);

	ObjectFactory getObjectFactory();
}

/* Stand-in for the ETL model layer's BaseModel: a working set of model objects by id (see README, "Stand-ins"). */
package com.ralnoro.etl.models.impl;

import com.ralnoro.etl.models.IComplexPersistableObject;
import com.ralnoro.etl.models.IModel;

import java.util.HashMap;
import java.util.Map;

/**
 * A model: its objects by id, made by its {@link ObjectFactory} or read from the metadata server
 * through an {@link OMRAdapter}.
 */
public class BaseModel implements IModel
{
	private final Map<String, IComplexPersistableObject> m_objects = new HashMap<String, IComplexPersistableObject>();
	private final ObjectFactory m_factory = new ObjectFactory(this);
	private boolean m_bUndoSupported = true;
	private boolean m_bEventsEnabled = true;

	public boolean isUndoSupported()
	{
		return m_bUndoSupported;
	}

	public void setUndoSupported(boolean b)
	{
		m_bUndoSupported = b;
	}

	public boolean isModelEventsEnabled()
	{
		return m_bEventsEnabled;
	}

	public void setModelEventsEnabled(boolean b)
	{
		m_bEventsEnabled = b;
	}

	public Object getObject(String id)
	{
		return m_objects.get(id);
	}

	public ObjectFactory getObjectFactory()
	{
		return m_factory;
	}

	<T extends IComplexPersistableObject> T add(T object)
	{
		m_objects.put(object.getID(), object);
		return object;
	}
}

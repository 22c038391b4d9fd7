/* Stand-in for the ETL model layer's OMRAdapter: the link between a model and the metadata server: reads metadata objects into the model and writes the model's objects as metadata objects (see README, "Stand-ins"). */
package com.ralnoro.etl.models.impl;

import com.ralnoro.etl.models.IComplexPersistableObject;
import com.ralnoro.etl.models.IModel;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.workspace.Workspace;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * One save of a model. Each model object has one metadata object here: the one it was read from, or
 * a new one of its type in its repository. {@link #save()} writes the new ones (with what they refer to).
 */
public class OMRAdapter
{
	private final IModel m_model;
	private final MdFactory m_factory;
	private final String m_description;
	private final Map<IComplexPersistableObject, CMetadata> m_objects = new IdentityHashMap<IComplexPersistableObject, CMetadata>();
	private final List<CMetadata> m_new = new ArrayList<CMetadata>();

	/**
	 * @param description what the save does, for the log.
	 */
	public OMRAdapter(IModel model, MdFactory factory, String description)
	{
		m_model = model;
		m_factory = factory;
		m_description = description;
	}

	/** @return the metadata object of the id and type, from the connection or the server. */
	public CMetadata acquireOMRObject(String id, String type) throws MdException, RemoteException
	{
		CMetadata o = m_factory.getConnection().getDetailObjectMap().get(id);
		if (o != null && type.equals(o.getCMetadataType()))
			return o;
		return m_factory.createComplexMetadataObject(null, null, type, id);
	}

	/**
	 * @return the model object of the metadata object (a folder for a Tree, a library for a
	 * SASLibrary), made and put in the model the first time.
	 */
	public Object acquireObjectUsingTemplate(CMetadata object) throws MdException, RemoteException
	{
		Object found = m_model.getObject(object.getFQID());
		if (found != null)
			return found;
		String type = object.getCMetadataType();
		ObjectFactory.Existing mo;
		if (type.equals("Tree"))
			mo = new ObjectFactory.Folder(object.getFQID());
		else if (type.equals("SASLibrary"))
			mo = new ObjectFactory.Library(object.getFQID());
		else
			throw new MdException("No model object for metadata type " + type);
		mo.setName(object.getName());
		((BaseModel)m_model).add(mo);
		m_objects.put(mo, object);
		return mo;
	}

	/** @return the metadata object of the model object; for a new one, a new object of its type. */
	public CMetadata acquireOMRObject(IComplexPersistableObject object) throws MdException, RemoteException
	{
		CMetadata o = m_objects.get(object);
		if (o != null)
			return o;
		if (!(object instanceof ObjectFactory.ModelObject))
			throw new MdException("Not an object of this model: " + object);
		ObjectFactory.ModelObject mo = (ObjectFactory.ModelObject)object;
		String id = mo.getID();
		o = m_factory.createComplexMetadataObject(null, mo.m_name, mo.m_type, id.substring(0, id.indexOf('.')));
		m_objects.put(object, o);
		m_new.add(o);
		return o;
	}

	/** Writes the new metadata objects and the objects they refer to. */
	public void save() throws MdException, RemoteException
	{
		for (CMetadata o : m_new)
			o.updateMetadataAll();
		Workspace.getDefaultLogger().info(m_description + ": " + m_new.size() + " metadata objects written");
		m_new.clear();
	}

	public void dispose()
	{
		m_objects.clear();
		m_new.clear();
	}
}

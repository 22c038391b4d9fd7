/* Stand-in for the ETL model layer's ObjectFactory: makes the model objects (tables, columns, keys, extended attributes) and knows how each is written to its metadata object (see README, "Stand-ins"). */
package com.ralnoro.etl.models.impl;

import com.ralnoro.etl.models.IComplexPersistableObject;
import com.ralnoro.etl.models.data.IColumn;
import com.ralnoro.etl.models.data.IFolder;
import com.ralnoro.etl.models.data.IKey;
import com.ralnoro.etl.models.data.ILibrary;
import com.ralnoro.etl.models.data.IPhysicalTable;
import com.ralnoro.etl.models.other.IExtendedAttribute;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.plugins.PluginLoader;

import java.rmi.RemoteException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The factory of a model's new objects. A new object's id is "&lt;repository&gt;.$&lt;n&gt;"; objects
 * owned by another (keys, extended attributes) go in their owner's repository.
 */
public class ObjectFactory
{
	private static PluginLoader s_plugins;
	private final BaseModel m_model;
	private int m_iNext;

	ObjectFactory(BaseModel model)
	{
		m_model = model;
	}

	/** The plug-ins whose model types the factories of the application use. */
	public static void initializePlugins(PluginLoader loader)
	{
		s_plugins = loader;
	}

	public IPhysicalTable createNewPhysicalTable(String reposID)
	{
		return m_model.add(new PhysicalTable(newID(reposID)));
	}

	public IColumn createNewColumn(String reposID)
	{
		return m_model.add(new Column(newID(reposID)));
	}

	public IKey createNewKey(String ownerID)
	{
		return m_model.add(new Key(newID(repository(ownerID))));
	}

	public IExtendedAttribute createNewExtendedAttribute(String ownerID)
	{
		return m_model.add(new ExtendedAttribute(newID(repository(ownerID))));
	}

	private static String repository(String id)
	{
		return id.indexOf('.') < 0 ? id : id.substring(0, id.indexOf('.'));
	}

	private synchronized String newID(String reposID)
	{
		return reposID + ".$" + (++m_iNext);
	}

	/**
	 * A model object of a metadata type. Writing it sets the name, description, folder (Trees) and
	 * extended attributes (Extensions), then what the subclass adds.
	 */
	abstract static class ModelObject implements IComplexPersistableObject
	{
		final String m_type;
		private final String m_id;
		String m_name;
		private String m_desc;
		private IFolder m_folder;
		private final List m_extensions = new ArrayList();

		ModelObject(String type, String id)
		{
			m_type = type;
			m_id = id;
		}

		public String getID()
		{
			return m_id;
		}

		public void setName(String name)
		{
			m_name = name;
		}

		public void setDescription(String description)
		{
			m_desc = description;
		}

		public void setFolder(IFolder folder)
		{
			m_folder = folder;
		}

		public List getExtendedAttributesList()
		{
			return m_extensions;
		}

		public void saveToOMR(OMRAdapter omr) throws MdException, RemoteException
		{
			CMetadata o = omr.acquireOMRObject(this);
			if (m_name != null)
				o.setName(m_name);
			if (m_desc != null)
				o.setDesc(m_desc);
			if (m_folder != null)
				o.association("Trees").add(omr.acquireOMRObject(m_folder));
			for (Object ext : m_extensions)
			{
				((IComplexPersistableObject)ext).saveToOMR(omr);
				o.association("Extensions").add(omr.acquireOMRObject((IComplexPersistableObject)ext));
			}
			write(o, omr);
		}

		abstract void write(CMetadata o, OMRAdapter omr) throws MdException, RemoteException;
	}

	/** An object read from the server; writing it changes nothing. */
	abstract static class Existing extends ModelObject
	{
		Existing(String type, String id)
		{
			super(type, id);
		}

		public void saveToOMR(OMRAdapter omr)
		{
		}

		void write(CMetadata o, OMRAdapter omr)
		{
		}
	}

	static class Folder extends Existing implements IFolder
	{
		Folder(String id)
		{
			super("Tree", id);
		}
	}

	static class Library extends Existing implements ILibrary
	{
		Library(String id)
		{
			super("SASLibrary", id);
		}
	}

	static class PhysicalTable extends ModelObject implements IPhysicalTable
	{
		private String m_sasName;
		private boolean m_bView;
		private boolean m_bCaseSensitive;
		private boolean m_bSpecialChars;
		private ILibrary m_library;
		final List m_columns = new ArrayList();
		private final List m_keys = new ArrayList();

		PhysicalTable(String id)
		{
			super("PhysicalTable", id);
		}

		public void setSASTableName(String name)
		{
			m_sasName = name;
		}

		public void setView(boolean b)
		{
			m_bView = b;
		}

		public void setCaseSensitive(boolean b)
		{
			m_bCaseSensitive = b;
		}

		public void setSpecialCharacters(boolean b)
		{
			m_bSpecialChars = b;
		}

		public void setLibrary(ILibrary library)
		{
			m_library = library;
		}

		public List getKeysList()
		{
			return m_keys;
		}

		void write(CMetadata o, OMRAdapter omr) throws MdException, RemoteException
		{
			o.attribute("SASTableName", m_sasName);
			o.attribute("TableName", m_sasName);
			o.attribute("MemberType", m_bView ? "VIEW" : "DATA");
			o.attribute("IsCaseSensitive", m_bCaseSensitive ? "1" : "0");
			o.attribute("HasSpecialCharacters", m_bSpecialChars ? "1" : "0");
			if (m_library != null)
				o.association("TablePackage").add(omr.acquireOMRObject(m_library));
			for (Object col : m_columns)
			{
				((IColumn)col).saveToOMR(omr);
				o.association("Columns").add(omr.acquireOMRObject((IColumn)col));
			}
			for (Object key : m_keys)
			{
				((IKey)key).saveToOMR(omr);
				o.association("UniqueKeys").add(omr.acquireOMRObject((IKey)key));
			}
		}
	}

	static class Column extends ModelObject implements IColumn
	{
		private int m_iLength;
		private int m_iType;
		private boolean m_bNullable;
		private String m_format;
		private String m_informat;
		private final Map<String, String> m_userProps = new LinkedHashMap<String, String>();
		private PhysicalTable m_table;

		Column(String id)
		{
			super("Column", id);
		}

		public void setLength(int length)
		{
			m_iLength = length;
		}

		public void setType(int type)
		{
			m_iType = type;
		}

		public void setNullable(boolean b)
		{
			m_bNullable = b;
		}

		public void setFormat(String format)
		{
			m_format = format;
		}

		public void setInformat(String informat)
		{
			m_informat = informat;
		}

		public void setUserProperty(String name, String id)
		{
			m_userProps.put(name, id);
		}

		public void setTable(IPhysicalTable table)
		{
			if (m_table != null)
				m_table.m_columns.remove(this);
			m_table = (PhysicalTable)table;
			if (m_table != null && !m_table.m_columns.contains(this))
				m_table.m_columns.add(this);
		}

		void write(CMetadata o, OMRAdapter omr) throws MdException, RemoteException
		{
			o.attribute("ColumnName", m_name);
			o.attribute("SASColumnName", m_name);
			o.attribute("ColumnLength", Integer.valueOf(m_iLength));
			o.attribute("SASColumnLength", Integer.valueOf(m_iLength));
			o.attribute("SASColumnType", m_iType == 0 ? "C" : "N");
			o.attribute("ColumnType", Integer.valueOf(m_iType == 0 ? Types.VARCHAR : Types.DOUBLE));
			o.attribute("IsNullable", m_bNullable ? "1" : "0");
			o.attribute("SASFormat", m_format);
			o.attribute("SASInformat", m_informat);
			for (Map.Entry<String, String> p : m_userProps.entrySet())
				o.association("PropertySets").add(omr.acquireOMRObject(p.getValue(), "PropertySet"));
		}
	}

	static class Key extends ModelObject implements IKey
	{
		private boolean m_bPrimary;
		private final List m_columns = new ArrayList();

		Key(String id)
		{
			super("UniqueKey", id);
		}

		public void setPrimary(boolean b)
		{
			m_bPrimary = b;
		}

		public List getColumnsList()
		{
			return m_columns;
		}

		void write(CMetadata o, OMRAdapter omr) throws MdException, RemoteException
		{
			o.attribute("IsPrimary", m_bPrimary ? "1" : "0");
			for (Object col : m_columns)
				o.association("KeyedColumns").add(omr.acquireOMRObject((IColumn)col));
		}
	}

	static class ExtendedAttribute extends ModelObject implements IExtendedAttribute
	{
		private String m_value;

		ExtendedAttribute(String id)
		{
			super("Extension", id);
		}

		public void setValue(String value)
		{
			m_value = value;
		}

		void write(CMetadata o, OMRAdapter omr) throws RemoteException
		{
			o.attribute("Value", m_value);
		}
	}
}

/*
 * Holds the state of one element of an OLAP tuple (label, name, level, drill and continuation
 * flags, coordinates, span and type) behind the getters and setters of TupleElementInterface. It
 * also copies that state to and from a stream through Externalizable. The constructor fixes the
 * defaults, and getLabel falls back to the name whenever no label is set. readExternal restores
 * each field in the exact order writeExternal writes it, then maps the stored type string back to
 * one of four TupleElementType constants.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleElementType;
import com.ralnoro.storage.olap.TupleInterface;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

public class TupleElement
		implements TupleElementInterface, Externalizable
{
	private String label;
	private String name;
	private String levelName;
	private boolean isDrilledDown;
	private boolean sameParent;
	private int childCount;
	private Map properties;
	private int minimumCoordinate;
	private int maximumCoordinate;
	private int levelDepth;
	private boolean isContextual;
	private TupleInterface parentTuple;
	private int elementIndex;
	private int span;
	private int spanDepth;
	private TupleElementType type;

	/**
	 * Externalizable needs a public no-argument constructor to rebuild an instance before
	 * readExternal runs; it delegates with an empty name.
	 */
	public TupleElement()
	{
		this("");
	}

	public TupleElement(String name)
	{
		// A null name becomes "" so that writeExternal's writeUTF(name) does not see null from
		// construction; setName, however, stores whatever it is given.
		this.name = (name != null ? name : "");
		// Coordinates start at -1 rather than the int default of 0, and span and spanDepth start
		// at 1.
		this.minimumCoordinate = -1;
		this.maximumCoordinate = -1;
		this.span = 1;
		this.spanDepth = 1;
		this.type = TupleElementType.UNSPECIFIED;
	}

	public void setLabel(String label) throws OLAPException
	{
		this.label = label;
	}

	public String getLabel() throws OLAPException
	{
		// With name "North" and no label set, this returns "North"; setting a label overrides it.
		return this.label == null ? this.name : this.label;
	}

	public void setName(String name) throws OLAPException
	{
		this.name = name;
	}

	public String getName()
	{
		return this.name;
	}

	public String getUniqueLevelName() throws OLAPException
	{
		return this.levelName;
	}

	public void setUniqueLevelName(String unique) throws OLAPException
	{
		this.levelName = unique;
	}

	public void setDrilledDown(boolean isDrilledDown) throws OLAPException
	{
		this.isDrilledDown = isDrilledDown;
	}

	public boolean isDrilledDown() throws OLAPException
	{
		return this.isDrilledDown;
	}

	/**
	 * The flag is kept in the sameParent field, which isContinued reads back.
	 */
	public void setContinued(boolean sameParent) throws OLAPException
	{
		this.sameParent = sameParent;
	}

	public boolean isContinued() throws OLAPException
	{
		return this.sameParent;
	}

	public void setChildCount(int count) throws OLAPException
	{
		this.childCount = count;
	}

	public int getChildCount() throws OLAPException
	{
		return this.childCount;
	}

	public void setProperties(Map props) throws OLAPException
	{
		this.properties = props;
	}

	public Map getProperties() throws OLAPException
	{
		return this.properties;
	}

	public int getSpan() throws OLAPException
	{
		return this.span;
	}

	public void setSpan(int span) throws OLAPException
	{
		this.span = span;
	}

	public void setMinimumCoordinate(int coordinate) throws OLAPException
	{
		this.minimumCoordinate = coordinate;
	}

	public int getMinimumCoordinate() throws OLAPException
	{
		return this.minimumCoordinate;
	}

	public void setMaximumCoordinate(int coordinate) throws OLAPException
	{
		this.maximumCoordinate = coordinate;
	}

	public int getMaximumCoordinate() throws OLAPException
	{
		return this.maximumCoordinate;
	}

	public TupleInterface getTuple() throws OLAPException
	{
		return this.parentTuple;
	}

	public void setTuple(TupleInterface tuple) throws OLAPException
	{
		this.parentTuple = tuple;
	}

	public int getTupleElementIndex() throws OLAPException
	{
		return this.elementIndex;
	}

	/**
	 * Package-private, so only classes in this package can assign the element's position.
	 */
	void setTupleElementIndex(int index) throws OLAPException
	{
		this.elementIndex = index;
	}

	public int getLevelDepth() throws OLAPException
	{
		return this.levelDepth;
	}

	public void setLevelDepth(int depth) throws OLAPException
	{
		this.levelDepth = depth;
	}

	public boolean isContextual() throws OLAPException
	{
		return this.isContextual;
	}

	public void setContextual(boolean isContextual) throws OLAPException
	{
		this.isContextual = isContextual;
	}

	/**
	 * Returns null for every element; no format value is stored.
	 */
	public String getFormat() throws OLAPException
	{
		return null;
	}

	public int getSpanDepth() throws OLAPException
	{
		return this.spanDepth;
	}

	/**
	 * Unlike the other setters, this one declares no OLAPException.
	 */
	public void setSpanDepth(int spanDepth)
	{
		this.spanDepth = spanDepth;
	}

	public String toString()
	{
		try
		{
			// getLabel as written here does not throw, so the fallback to Object's toString below
			// only matters if that changes.
			return getLabel();
		}
		catch (OLAPException localOLAPException) {}
		return super.toString();
	}

	/**
	 * Writes every field in a fixed order that readExternal must mirror exactly. Adding, removing
	 * or reordering a field here without the same change there misaligns the stream for everything
	 * read after it. The leading byte 1 is a format marker that readExternal reads and discards.
	 * writeUTF rejects null strings, so an unset label is written as the name and an unset
	 * levelName as an empty string; name must be set before an element is written.
	 */
	public void writeExternal(ObjectOutput oo) throws IOException
	{
		oo.writeByte(1);
		oo.writeUTF(this.label != null ? this.label : this.name);
		oo.writeUTF(this.name);
		oo.writeUTF(this.levelName != null ? this.levelName : "");
		oo.writeBoolean(this.isDrilledDown);
		oo.writeBoolean(this.sameParent);
		oo.writeInt(this.childCount);
		oo.writeObject(this.properties);
		oo.writeInt(this.minimumCoordinate);
		oo.writeInt(this.maximumCoordinate);
		oo.writeInt(this.levelDepth);
		oo.writeBoolean(this.isContextual);
		oo.writeObject(this.parentTuple);
		oo.writeInt(this.elementIndex);
		oo.writeInt(this.span);
		oo.writeInt(this.spanDepth);
		// type must be non-null here because toString is called on it.
		oo.writeUTF(this.type.toString());
	}

	public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException
	{
		// Reads and discards the format marker byte written first.
		oi.readByte();
		// After a round trip, label is always a real string, because the writer substituted the
		// name. A later setName therefore no longer changes getLabel.
		this.label = oi.readUTF();
		this.name = oi.readUTF();
		// A levelName that was unset before writing comes back as "" rather than null.
		this.levelName = oi.readUTF();
		this.isDrilledDown = oi.readBoolean();
		this.sameParent = oi.readBoolean();
		this.childCount = oi.readInt();
		// properties and parentTuple travel through writeObject/readObject, so their contents must
		// be serializable. The casts throw ClassCastException if the stream holds another type.
		this.properties = ((Map)oi.readObject());
		this.minimumCoordinate = oi.readInt();
		this.maximumCoordinate = oi.readInt();
		this.levelDepth = oi.readInt();
		this.isContextual = oi.readBoolean();
		this.parentTuple = ((TupleInterface)oi.readObject());
		this.elementIndex = oi.readInt();
		this.span = oi.readInt();
		this.spanDepth = oi.readInt();
		// The type is matched by comparing toString values. Any new TupleElementType constant
		// needs a branch here, or elements of that type fail to read back.
		String s = oi.readUTF();
		if (s.equals(TupleElementType.MEASURE.toString())) {
			this.type = TupleElementType.MEASURE;
		} else if (s.equals(TupleElementType.SUBTOTAL.toString())) {
			this.type = TupleElementType.SUBTOTAL;
		} else if (s.equals(TupleElementType.TOTAL.toString())) {
			this.type = TupleElementType.TOTAL;
		} else if (s.equals(TupleElementType.UNSPECIFIED.toString())) {
			this.type = TupleElementType.UNSPECIFIED;
		} else {
			// An unrecognised type string aborts the read with an IOException whose message comes
			// from the resource bundle and includes that string.
			throw new IOException(
					IQDataServicesResourceBundle.getMessageString("TupleElement.readExternal.UnknownType.fmt.txt",
							new String[] { s }));
		}
	}

	public TupleElementType getType()
		throws OLAPException
	{
		return this.type;
	}

	public void setType(TupleElementType type)
	{
		// No check is made here, so a null passed in only fails later, when writeExternal calls
		// toString on it.
		this.type = type;
	}
}

/* Stand-in for the vendor's storage client library: Node, one object of an OLAP server's metadata (cube, dimension, hierarchy, level, member, measure, schema or property), as the stand-in learns it from the names in queries. Small working implementation, see README, "Stand-ins". */
package com.ralnoro.storage.olap.sasmdx;

import com.ralnoro.storage.olap.CubeInterface;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MeasureInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.PropertyInterface;
import com.ralnoro.storage.olap.SchemaInterface;

import java.util.ArrayList;
import java.util.List;

class Node implements CubeInterface, DimensionInterface, HierarchyInterface, LevelInterface, MemberInterface, MeasureInterface, SchemaInterface, PropertyInterface {
	final String _name;
	final String _uniqueName;
	String _label;
	String _description = "";
	int _type;
	int _depth;
	Node _parent;
	final List<Node> _children = new ArrayList<Node>();

	Node(String name, String uniqueName, Node parent) {
		_name = name;
		_uniqueName = uniqueName;
		_label = name;
		_parent = parent;
		if (parent != null) parent._children.add(this);
	}

	private <T> T[] children(T[] type) { return _children.toArray(type); }

	public String getName() { return _name; }
	public String getUniqueName() { return _uniqueName; }
	public String getLabel() { return _label; }
	public String getDescription() { return _description; }
	public int getType() { return _type; }
	public int getDepth() { return _depth; }
	/** A property learnt from the names in queries holds text. */
	public Class getDataType() { return String.class; }
	public boolean isDrillThroughEnabled() { return false; }
	public DimensionInterface[] getDimensions() { return children(new DimensionInterface[0]); }
	public HierarchyInterface[] getHierarchies() { return children(new HierarchyInterface[0]); }
	public HierarchyInterface getDefaultHierarchy() { return _children.isEmpty() ? null : _children.get(0); }
	public int getStructure() { return 0; }
	public DimensionInterface getDimension() { return _parent; }
	public LevelInterface[] getLevels() { return children(new LevelInterface[0]); }
	public MemberInterface getDefaultMember() { return getTopMember(); }
	public MemberInterface getTopMember() {
		Node level = _children.isEmpty() ? null : _children.get(0);
		return level == null || level._children.isEmpty() ? null : level._children.get(0);
	}
	public HierarchyInterface getHierarchy() { return _parent; }
	public int getMemberCount() { return _children.size(); }
	public MemberInterface[] getMembers() { return children(new MemberInterface[0]); }
	public LevelInterface getLevel() { return _parent; }
	public MemberInterface getParentMember() { return null; }
	public int getChildCount() { return 0; }
	public MemberInterface[] getChildren() { return new MemberInterface[0]; }

	@Override
	public String toString() { return _uniqueName; }
}

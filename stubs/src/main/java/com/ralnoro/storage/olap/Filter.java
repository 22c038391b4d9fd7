/* Stand-in for the vendor's storage client library: Filter, what an OLAP metadata request asks for (names and unique names of cube, dimension, hierarchy, level, member, property, and a tree operator). Small working implementation, see README, "Stand-ins". */
package com.ralnoro.storage.olap;

public class Filter {
	public static final int SELF_TREE_OPERATOR = 1;
	public static final int CHILDREN_TREE_OPERATOR = 2;
	public static final int DESCENDENTS_TREE_OPERATOR = 4;
	public static final int ANCESTORS_TREE_OPERATOR = 8;
	public static final int PARENT_TREE_OPERATOR = 16;
	public static final int SIBLINGS_TREE_OPERATOR = 32;

	private String _cubeName;
	private String _dimensionName;
	private String _hierarchyName;
	private String _levelName;
	private String _propertyName;
	private String _uniqueDimensionName;
	private String _uniqueHierarchyName;
	private String _uniqueLevelName;
	private String _uniqueMemberName;
	private int _treeOperator;
	private int _levelNumber = -1;

	public Filter() {}

	/** Clears every criterion. */
	public void reset() {
		_cubeName = _dimensionName = _hierarchyName = _levelName = _propertyName = null;
		_uniqueDimensionName = _uniqueHierarchyName = _uniqueLevelName = _uniqueMemberName = null;
		_treeOperator = 0;
		_levelNumber = -1;
	}

	public String getCubeName() { return _cubeName; }
	public void setCubeName(String name) { _cubeName = name; }
	public String getDimensionName() { return _dimensionName; }
	public void setDimensionName(String name) { _dimensionName = name; }
	public String getHierarchyName() { return _hierarchyName; }
	public void setHierarchyName(String name) { _hierarchyName = name; }
	public String getLevelName() { return _levelName; }
	public void setLevelName(String name) { _levelName = name; }
	public String getPropertyName() { return _propertyName; }
	public void setPropertyName(String name) { _propertyName = name; }
	public String getUniqueDimensionName() { return _uniqueDimensionName; }
	public void setUniqueDimensionName(String name) { _uniqueDimensionName = name; }
	public String getUniqueHierarchyName() { return _uniqueHierarchyName; }
	public void setUniqueHierarchyName(String name) { _uniqueHierarchyName = name; }
	public String getUniqueLevelName() { return _uniqueLevelName; }
	public void setUniqueLevelName(String name) { _uniqueLevelName = name; }
	public String getUniqueMemberName() { return _uniqueMemberName; }
	public void setUniqueMemberName(String name) { _uniqueMemberName = name; }
	public int getTreeOperator() { return _treeOperator; }
	public void setTreeOperator(int operator) { _treeOperator = operator; }
	public int getLevelNumber() { return _levelNumber; }
}

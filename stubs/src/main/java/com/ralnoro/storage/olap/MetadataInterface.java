/* Stand-in for the vendor's storage client library: MetadataInterface. Small working implementation, see README, "Stand-ins". */
package com.ralnoro.storage.olap;

public interface MetadataInterface {
	Object getConnection() throws OLAPException;
	void setConnection(Object connection) throws OLAPException;
	java.util.Locale getLocale() throws OLAPException;
	void setLocale(java.util.Locale locale) throws OLAPException;
	SchemaInterface getSchema(Filter filter) throws OLAPException;
	CubeInterface[] getCubes(Filter filter) throws OLAPException;
	CubeInterface getCube(Filter filter) throws OLAPException;
	DimensionInterface[] getDimensions(Filter filter) throws OLAPException;
	DimensionInterface getDimension(Filter filter) throws OLAPException;
	HierarchyInterface[] getHierarchies(Filter filter) throws OLAPException;
	HierarchyInterface getHierarchy(Filter filter) throws OLAPException;
	LevelInterface[] getLevels(Filter filter) throws OLAPException;
	LevelInterface getLevel(Filter filter) throws OLAPException;
	MeasureInterface[] getMeasures(Filter filter) throws OLAPException;
	MeasureInterface getMeasure(Filter filter) throws OLAPException;
	MemberInterface[] getMembers(Filter filter, int start, int count) throws OLAPException;
	PropertyInterface[] getProperties(Filter filter) throws OLAPException;
	PropertyInterface getProperty(Filter filter) throws OLAPException;
}

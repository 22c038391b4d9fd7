/*
 * Holds a fixed set of cubes, dimensions and measures supplied through setters. It derives
 * hierarchies, levels and members by walking from the dimensions, taking the first hierarchy of
 * each dimension and the first level of each hierarchy. Every Filter argument is ignored, as are
 * the index and count of getMembers. setDimensions must run before getHierarchies, getLevels or
 * getMembers, which read _dimensions without a null check. Single-object lookups, schemas,
 * properties, connection and locale each throw OLAPException wrapping
 * UnsupportedOperationException.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.storage.olap.CubeInterface;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MeasureInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.PropertyInterface;
import com.ralnoro.storage.olap.SchemaInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Metadata implements MetadataInterface {

	/**
	 * The three arrays are stored as passed and returned by the same reference, so callers share
	 * them with this object.
	 */
	private CubeInterface[] _cubes;
	private DimensionInterface[] _dimensions;
	private MeasureInterface[] _measures;

	public void setCubes(CubeInterface[] cubes) throws OLAPException {
		_cubes = cubes;
	}

	public CubeInterface[] getCubes(Filter filter) throws OLAPException {
		return _cubes;
	}
	
	public void setDimensions(DimensionInterface[] dimensions) throws OLAPException {
		_dimensions = dimensions;
	}

	public DimensionInterface[] getDimensions(Filter filter) throws OLAPException {
		return _dimensions;
	}

	/**
	 * Returns the first hierarchy of each dimension.  If no dimensions are available a zero length array is returned.
	 * @see com.ralnoro.storage.olap.MetadataInterface#getHierarchies(Filter)
	 */
	public HierarchyInterface[] getHierarchies(Filter filter) throws OLAPException {
		List tmpList = new ArrayList();
		// Each dimension must return a hierarchy array with at least one entry. For example,
		// dimensions holding 3 and 1 hierarchies give a two-element result of their first
		// hierarchies, while a dimension with none throws ArrayIndexOutOfBoundsException.
		for (int i=0; i<_dimensions.length; i++) {
			tmpList.add(_dimensions[i].getHierarchies()[0]); // get the first only
		}
	   return (HierarchyInterface[]) tmpList.toArray(new HierarchyInterface[0]);
	}
	
	/**
	 * Returns the first level of each hierarchy.  If no hierarchies are available a zero length array is returned.
	 * @see com.ralnoro.storage.olap.MetadataInterface#getLevels(Filter)
	 */
	public LevelInterface[] getLevels(Filter filter) throws OLAPException {
		List tmpList = new ArrayList();
		// Rebuilds the hierarchy list on every call, so levels follow the current dimensions; the
		// result has one level per dimension, in dimension order.
		HierarchyInterface[] hierarchies = getHierarchies(null);
		for (int i=0; i<hierarchies.length; i++) {
			tmpList.add(hierarchies[i].getLevels()[0]); // get the first only
		}
	   return (LevelInterface[]) tmpList.toArray(new LevelInterface[0]);
	}

	/**
	 * Sets the measures available for this cube.
	 */
	public void setMeasures(MeasureInterface[] measures) throws OLAPException {
		_measures = measures;
	}

	public MeasureInterface[] getMeasures(Filter filter) throws OLAPException {
		return _measures;
	}

	/**
	 * Returns the members of the first level of each hierarchy.
	 * @see com.ralnoro.storage.olap.MetadataInterface#getMembers(Filter, int, int)
	 */
	public MemberInterface[] getMembers(Filter filter, int index, int cnt) throws OLAPException {
		// index and cnt are not applied, so the whole flattened list is returned. For example,
		// first levels holding 4 and 2 members give 6 members: the first dimension's 4 followed by
		// the second's 2.
		List tmpList = new ArrayList();
		HierarchyInterface[] hierarchies = getHierarchies(null);
		for (int i=0; i<hierarchies.length; i++) {
			LevelInterface levelInterface = hierarchies[i].getLevels()[0]; // get the first only
			// A level returning null members throws NullPointerException in the loop below.
			MemberInterface[] members = levelInterface.getMembers();
			for (int j=0; j<members.length; j++) {
				tmpList.add(members[j]);
			}
		}
		return (MemberInterface[]) tmpList.toArray(new MemberInterface[0]);
	}

	public Object getConnection() throws OLAPException {
		throwUnsupported();
		return null;
	}

	public void setConnection(Object connection) throws OLAPException {
		// Throws, so no connection is ever kept here; getConnection throws likewise.
		throwUnsupported();
	}

	public Locale getLocale() throws OLAPException {
		throwUnsupported();
		return null;
	}

	public void setLocale(Locale locale) throws OLAPException {
		throwUnsupported();
	}

	public SchemaInterface[] getSchemas() throws OLAPException {
		throwUnsupported();
		return null;
	}

	public SchemaInterface[] getSchemas(Filter filter) throws OLAPException {
		throwUnsupported();
		return null;
	}

	public PropertyInterface[] getProperties(Filter filter) throws OLAPException {
		throwUnsupported();
		return null;
	}

	private void throwUnsupported() throws OLAPException {
		OLAPException exc
			= new OLAPException(new UnsupportedOperationException(
				IQDataServicesResourceBundle.getStringResource("Metadata.any.unsupportedOperation.txt")));
		throw exc;
	}

	public SchemaInterface getSchema(Filter filter) throws OLAPException {
		throwUnsupported();
		return null; 
	}

	/**
	 * getCube throws while getCubes returns the stored array, so callers needing a cube must use
	 * getCubes.
	 */
	public CubeInterface getCube(Filter filter) throws OLAPException {
		throwUnsupported();
		return null; 
	}

	public DimensionInterface getDimension(Filter filter) throws OLAPException {
		throwUnsupported();
		return null; 
	}

	public HierarchyInterface getHierarchy(Filter filter) throws OLAPException {
		throwUnsupported();
		return null; 
	}

	public LevelInterface getLevel(Filter filter) throws OLAPException {
		throwUnsupported();
		return null; 
	}

	public MeasureInterface getMeasure(Filter filter) throws OLAPException {
		throwUnsupported();
		return null; 
	}

	public PropertyInterface getProperty(Filter filter) throws OLAPException {
		throwUnsupported();
		return null; 
	}

}

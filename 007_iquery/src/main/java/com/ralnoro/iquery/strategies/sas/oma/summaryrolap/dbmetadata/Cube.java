/*
 * Describes one cube by a name, unique name and label, and gives its dimensions and measures by
 * asking the attached metadata object with a null filter. The names live in plain fields that the
 * getters read and the setters replace. Metadata comes from the constructor or setMetadata and
 * must be non-null before getDimensions or getMeasures, which dereference it directly. Type,
 * schema, filter, description, dates and normalized name each throw OLAPException wrapping
 * UnsupportedOperationException, and drill-through is reported as off.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.storage.olap.CubeInterface;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.Filter;
import com.ralnoro.storage.olap.MeasureInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.SchemaInterface;

import java.util.Date;

public class Cube implements CubeInterface {

	private String     cubeName = "cube1";
	/**
	 * Field initializers run before the constructor body, which then replaces _name, _uniqueName
	 * and _label with the passed cubeName and cubeLabel.
	 */
	private String     _name = cubeName;
	private String     _label = cubeName;
	private String     _uniqueName = cubeName;
	private MetadataInterface _metadata;

	/**
	 * A cube of the given names, label and metadata; the other values are not kept.
	 */
	public Cube(MetadataInterface metadata, String catalogName, String schemaName, String cubeName, String cubeLabel,
		String cubeDescription, String cubeType, boolean isDrillthroughEnabled, Date mintDate) {
		_metadata = metadata;
		// Name and unique name both take cubeName, so the two getters return the same string until
		// a setter changes one of them.
		_name = cubeName;
		_uniqueName = cubeName;
		_label = cubeLabel;
	}
	
	
	/**
	 * Returns true if the underlying OLAP datastore is drill through enabled.
	 * @see com.ralnoro.storage.olap.CubeInterface#isDrillThroughEnabled()
	 */
	public boolean isDrillThroughEnabled() throws OLAPException {
		return false;
	}

	/**
	 * Returns the dimensions of the metadata set on this cube.
	 * @see com.ralnoro.storage.olap.CubeInterface#getDimensions()
	 */
	public DimensionInterface[] getDimensions() throws OLAPException {
		// The Metadata class in this package ignores the filter and returns its stored array as
		// is, which is null if setDimensions was never called on it.
		return _metadata.getDimensions(null);
	}

	/**
	 * Returns the measures of the metadata set on this cube.
	 * @see com.ralnoro.storage.olap.CubeInterface#getMeasures()
	 */
	public MeasureInterface[] getMeasures() throws OLAPException {
		return _metadata.getMeasures(null);
	}

	public void setMetadata(MetadataInterface metadata) throws OLAPException {
		_metadata = metadata;
	}

	public MetadataInterface getMetadata() throws OLAPException {
		return _metadata;
	}

	public void setName(String name) throws OLAPException {
		_name = name;
	}

	public String getName() throws OLAPException {
		return _name;
	}

	public void setUniqueName(String uniqueName) throws OLAPException {
		_uniqueName = uniqueName;
	}

	public String getUniqueName() throws OLAPException {
		return _uniqueName;
	}

	public void setLabel(String label) throws OLAPException {
		_label = label;
	}

	public String getLabel() throws OLAPException {
		return _label;
	}

	public String getType() throws OLAPException {
		// throwUnsupported always throws; the return statement is never reached and is there only
		// because the compiler requires one.
		throwUnsupported();
		return null;
	}

	public SchemaInterface getSchema() throws OLAPException {
		throwUnsupported();
		return null;
	}

	public Filter getFilter() throws OLAPException {
		throwUnsupported();
		return null;
	}

	public String getDescription() throws OLAPException {
		throwUnsupported();
		return null;
	}

	public Date getCreationDateTime() throws OLAPException {
		throwUnsupported();
		return null;
	}

	public Date getUpdateDateTime() throws OLAPException {
		throwUnsupported();
		return null;
	}

	private void throwUnsupported() throws OLAPException {
		OLAPException exc
			= new OLAPException(new UnsupportedOperationException(
				IQDataServicesResourceBundle.getStringResource("Cube.any.unsupportedOperation.txt")));
		throw exc;
	}

	public String getNormalizedName() throws OLAPException {
		throwUnsupported();
		return null;
	}

}

package com.ralnoro.iquery.metadata.resourceutil;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.resourceutil.physical.ExternalResourceType;

import java.util.List;

/**
 * An object to be replaced: its source, the candidate replacements and the one chosen.
 */
public interface ObjectReplacementInterface {

	BasicResource getSourceObject();

	/**
	 * @return the candidate replacements
	 */
	List getReplacementObjects() throws MetadataException;

	/**
	 * @return the index of the chosen replacement among the candidates, or a negative value if
	 *         none is chosen
	 */
	int getReplacementObjectIndex();

	ExternalResourceType getObjectType();
}

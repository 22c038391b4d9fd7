/*
 * Narrows the replacement candidates that the base mediator collects for a dimension. A measure
 * dimension keeps only measure dimensions, and any other dimension keeps only dimensions outside
 * the measure dimension. The base class fills _replacementList, and populateReplacements then
 * filters it in place. The source's kind is worked out once and cached in _dimType.
 */
package com.ralnoro.iquery.metadata.resourceutil.physical;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.resourceutil.BasicResource;
import com.ralnoro.iquery.metadata.resourceutil.BasicResourceRelationshipUtility2;
import com.ralnoro.iquery.metadata.resourceutil.BasicResourceReplacementMapping;
import com.ralnoro.iquery.metadata.resourceutil.ModelResourceToBasicResourcelMappingManager2;

import java.util.Iterator;

import org.apache.logging.log4j.Logger;

public class DimensionReplacementMediator2 extends BasicResourceReplacementMediator2 {

	// dimension type of the source, -1 until determined; 1 is the measure dimension
	private int _dimType = -1; 
	
	public DimensionReplacementMediator2(BasicResource source,
			BasicResourceRelationshipUtility2 relationships,
			BasicResourceReplacementMapping replacements, ExternalResourceType type, ModelResourceToBasicResourcelMappingManager2 mgr, Logger logger) {
		super(source, relationships, replacements, type, mgr, logger);
	}
	
	@Override
	protected void populateReplacements() throws MetadataException {			
		// Must run first: it fills _replacementList, and the loop below only removes entries from
		// it.
		super.populateReplacements();
		
		boolean isMeasureDimension = isMeasureDimension();
		
		Iterator it = _replacementList.iterator();
		
		while(it.hasNext()) {
			// Each candidate's physical resource is cast to Dimension, so the list must hold only
			// dimension resources at this point.
			BasicResource brDim = (BasicResource) it.next();
			Dimension dim = (Dimension) brDim.getPhysicalResource();
			if (isMeasureDimension) {
				if (!dim.isInMeasureDimension())
					it.remove();
			}
			else {
				if (dim.isInMeasureDimension())
					it.remove();
			}
		}		
	}
	
	private boolean isMeasureDimension() throws MetadataException {
		
		if (_dimType == -1) {
			Dimension sourceDim = (Dimension)getSourceObject().getPhysicalResource();
			// For an unresolved dimension the label decides instead of getDimensionType.
			// "Measures" in any letter case gives 1, and anything else gives 3, which counts as
			// non-measure.
			if (sourceDim.isUnresolved()) {
				// an unresolved dimension is recognized as the measure dimension by its label
				if (sourceDim.getLabel().equalsIgnoreCase("Measures"))
					_dimType = 1;
				else
					_dimType = 3;			
			} 
			else {			
				// Only a resolved type equal to 1 makes the check below true; the value is kept
				// for later calls.
				_dimType = sourceDim.getDimensionType();
			}
		}
		return _dimType == 1;
	}

}

/*
 * Collects replacement candidates for an in-memory library the same way the base mediator does. It
 * then appends the source resource itself to that list, so the library is offered as a replacement
 * for itself.
 */
package com.ralnoro.iquery.metadata.resourceutil.physical;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.resourceutil.BasicResource;
import com.ralnoro.iquery.metadata.resourceutil.BasicResourceRelationshipUtility2;
import com.ralnoro.iquery.metadata.resourceutil.BasicResourceReplacementMapping;
import com.ralnoro.iquery.metadata.resourceutil.ModelResourceToBasicResourcelMappingManager2;

import org.apache.logging.log4j.Logger;

public class InMemoryLibraryReplacementMediator2 extends BasicResourceReplacementMediator2 {

	/**
	 * Package-private, so only code in this package can create this mediator.
	 */
	InMemoryLibraryReplacementMediator2(BasicResource source,
			BasicResourceRelationshipUtility2 relationships,
			BasicResourceReplacementMapping replacements, ExternalResourceType type,
			ModelResourceToBasicResourcelMappingManager2 mgr, Logger logger) {			
		super(source, relationships, replacements, type, mgr, logger);
	}

	
	@Override
	protected void populateReplacements() throws MetadataException {

		// Fills _replacementList first, so the source ends up after all the base candidates.
		super.populateReplacements();		
	
		// self replacement !
		_replacementList.add(getSourceObject());
	}	
}

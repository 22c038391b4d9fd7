/*
 * Supplies the shared behaviour of logical mediators, whose candidates each subclass builds in
 * populateReplacements. setReplacementObjectIndex keeps the selected index inside the candidate
 * list, or at -1. It fires child updates only when the requested index differs from the stored
 * one. When a parent mapping changes, updateChildMappingFromParent rebuilds the candidates and
 * tries to select this mediator's own source object. The global and local change hooks do nothing
 * here; the library and table subclasses override them.
 */
package com.ralnoro.iquery.metadata.resourceutil.physical;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.resourceutil.BasicResource;
import com.ralnoro.iquery.metadata.resourceutil.BasicResourceRelationshipUtility2;
import com.ralnoro.iquery.metadata.resourceutil.BasicResourceReplacementMapping;
import com.ralnoro.iquery.metadata.resourceutil.ModelResourceToBasicResourcelMappingManager2;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogicalResourceReplacementMediator2 extends	BasicResourceReplacementMediator2 {
	private static final Logger			_clsLogger			 = LogManager.getLogger(LogicalResourceReplacementMediator2.class); 

	public LogicalResourceReplacementMediator2(BasicResource source, BasicResourceRelationshipUtility2 relationships, BasicResourceReplacementMapping replacements, ExternalResourceType type, ModelResourceToBasicResourcelMappingManager2 mgr, Logger logger) {
		super(source,relationships,replacements,type,mgr,logger);
	}
	
	@Override
	public void setReplacementObjectIndex(int replacementObjectIndex) throws MetadataException {
		// Requesting the index already stored does nothing and fires no event.
		boolean changed = _replacementObjectIndex != replacementObjectIndex;
		if(changed){
			// A null or empty candidate list always forces -1, whatever index was requested.
			if(_replacementList == null || _replacementList.size() <= 0){
				_replacementObjectIndex = -1;
				if(_clsLogger.isDebugEnabled()){
					_clsLogger.debug("Unsetting Replacement based on index="+replacementObjectIndex+", object="+toString());
				}
			}else{
				// Valid indexes run from 0 to size-1. Example: with three candidates, a request
				// for 3 stores -1.
				if(replacementObjectIndex > -1 && replacementObjectIndex < _replacementList.size()){		
					_replacementObjectIndex = replacementObjectIndex;
					if(_clsLogger.isDebugEnabled()){
						_clsLogger.debug("Setting Replacement based on index="+replacementObjectIndex+", object="+toString());
					}
				}else{
					_replacementObjectIndex = -1;
					if(_clsLogger.isDebugEnabled()){
						_clsLogger.debug("Unsetting Replacement based on index="+replacementObjectIndex+", object="+toString());
					}
				}
			}
			// Children are notified whenever the request differed, even when clamping leaves the
			// stored value the same. Example: stored -1, request 5, three candidates.
			fireUpdateChildMappingFromParent();		
		}
	}

	public void updateChildMappingFromParent(MappingChangedEvent event) throws MetadataException {
		populateReplacements();
		if(_replacementList != null && _replacementList.size() > 0){
			// The source object itself is requested as the target; the table subclass overrides
			// setReplacementObject to match it against each candidate's originating source table.
			this.setReplacementObject(getSourceObject());		
		}else{
			setReplacementObjectIndex(-1);
		}
	}

	/**
	 * Logical mediators never ask for an unresolved target.
	 */
	public boolean isUnresolvedTargetNeeded() throws MetadataException {
		return false;
	}

	/**
	 * Default do nothing case....
	 * @throws MetadataException 
	 */
	public void updateFromGlobalChange(MappingChangedEvent event) throws MetadataException {
	}
	/**
	 * Default do nothing case....
	 * @throws MetadataException 
	 */
	public void updateLocalChildren(MappingChangedEvent event) throws MetadataException {
	}
	
	@Override
	String _toString() {
		// Short tag used when the mediator is printed.
		return "LRRM";
	}

}

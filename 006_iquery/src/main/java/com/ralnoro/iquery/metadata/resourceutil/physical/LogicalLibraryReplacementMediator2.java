/*
 * Handles a logical library's replacement. Its candidates are the distinct replacement objects
 * chosen by the non-logical library mediators among its parent's children, sorted.
 * updateFromGlobalChange runs with listeners disabled. It recomputes those candidates, then picks
 * a target based on the type of mediator that raised the event. A table event adopts the
 * replacement of the library holding that table. A library event adopts that library's
 * replacement. A workspace-server event reads the replacement mapping. Any other event reselects
 * the previous target. updateLocalChildren forwards an event to every child and then tells the
 * non-logical listeners, using a new event whose source is this mediator.
 */
package com.ralnoro.iquery.metadata.resourceutil.physical;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.resourceutil.BasicResource;
import com.ralnoro.iquery.metadata.resourceutil.BasicResourceRelationshipUtility2;
import com.ralnoro.iquery.metadata.resourceutil.BasicResourceReplacementMapping;
import com.ralnoro.iquery.metadata.resourceutil.ModelResourceToBasicResourcelMappingManager2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

final class LogicalLibraryReplacementMediator2 extends LogicalResourceReplacementMediator2 {
	
	/**
	 * Class-level logger for debug output, separate from the instance logger handed to the
	 * constructor.
	 */
	private static final Logger			_clsLogger			 = LogManager.getLogger(LogicalLibraryReplacementMediator2.class); 
	
	LogicalLibraryReplacementMediator2(BasicResource source, BasicResourceRelationshipUtility2 relationships, BasicResourceReplacementMapping replacements, ExternalResourceType type, ModelResourceToBasicResourcelMappingManager2 mgr, Logger logger) {
		super(source,relationships,replacements,type,mgr,logger);
	}

	@Override
	protected void populateReplacements() throws MetadataException {
		final List replacements = new ArrayList();
		List mediators = null;
		// Without a parent no mediators are examined, so the replacement list ends up empty.
		if(_parent != null){
			mediators = _parent.getChildren();
		}
		if(mediators != null){
			final int numOfMediators = mediators.size();
			for(int index = 0;index < numOfMediators;index++){
				final BasicResourceReplacementMediator2 mediator = (BasicResourceReplacementMediator2)mediators.get(index);
				final ExternalResourceType mediatorType = mediator.getObjectType();
				// Only library mediators that are not logical supply candidates, so a logical
				// library never takes another logical mediator's choice, nor its own.
				if(mediatorType == ExternalResourceType.Library && !(mediator instanceof LogicalResourceReplacementMediator2)){
					BasicResource replacement = mediator.getReplacementObject();
					// contains() uses equals, so two libraries replaced by the same resource add
					// it once. Null replacements are skipped.
					if(replacement != null && !replacements.contains(replacement)){
						replacements.add(replacement);
					}
				}
			}
		}
		_replacementList = replacements;
		Collections.sort(_replacementList,_basicResourceComparator);
		if(_logger != null && _logger.isTraceEnabled()){
			_logger.trace("\tReplacement list populated for logical library "+ this.getSourceObject().getLabel());
		}
	}
	
	public void updateFromGlobalChange(MappingChangedEvent event) throws MetadataException {
		if(_parent != null){
			// Events are held back while the list is rebuilt and the target reselected;
			// enableListeners at the end turns them back on.
			disableListeners();
			// The current target is captured before the list is rebuilt, so it can be reselected
			// when the event does not concern this library.
			BasicResource replacementTarget = getReplacementObject();
			populateReplacements();
			// need to update Replacement Mapping 
			BasicResourceReplacementMediator2 globalSource = (BasicResourceReplacementMediator2)event.getSource();
			ExternalResourceType sourceEventType = globalSource.getObjectType();
			if(sourceEventType == ExternalResourceType.Table){
				// Only a library with exactly one child table follows a table event, and only when
				// that child's source is the changed table. It then takes the replacement of the
				// library that holds the changed table.
				if(_children.size() == 1){
					final BasicResourceReplacementMediator2 childTable = (BasicResourceReplacementMediator2)_children.get(0);
					final BasicResource childTableSource = childTable.getSourceObject();
					if(childTableSource.equals(globalSource.getSourceObject())){
						// use the replacement of the library holding the changed table
						replacementTarget = ((ReplacementMediator2)globalSource.getParent()).getReplacementObject();
					}
				}
			}else if(sourceEventType == ExternalResourceType.Library){
				// A library event matters only when it comes from the mediator for this same
				// source library.
				if(this.getSourceObject().equals(globalSource.getSourceObject())){
					replacementTarget = globalSource.getReplacementObject();
				}
			} else if (sourceEventType == ExternalResourceType.WorkspaceServer) {
				// For a workspace-server change, the target comes from the replacement mapping for
				// this library's source.
				replacementTarget = (BasicResource) _replacements.getTargetObject(this.getSourceObject());
			}
			// A null target clears the selection. Otherwise setReplacementObject looks the target
			// up in the rebuilt list.
			if (replacementTarget == null){
				this.setReplacementObjectIndex(-1);
			} else {
				this.setReplacementObject(replacementTarget);
			}
			enableListeners();
		}
	}
	/**
	 * Passes the change on to the local children.
	 * @throws MetadataException 
	 * 
	 */
	public void updateLocalChildren(MappingChangedEvent event) throws MetadataException {
		// A library without a parent passes nothing on.
		if(_parent != null){
			int numOfChildren = _children.size();
			for(int index =0 ;index < numOfChildren; index++){
				// Every child must implement GlobalMappingChangedListener, or this cast fails.
				GlobalMappingChangedListener child = (GlobalMappingChangedListener)_children.get(index);
				child.updateLocalChildren(event);
			}
			if(_listnersEnabled && _listenerList != null){
				// A fresh event is created so that listeners see this library, not the original
				// mediator, as the source.
				event = new MappingChangedEvent(this);
				int listenerCount = _listenerList.size();
				for (int i = 0; i < listenerCount; i++) {
					MappingChangedListener listener = (MappingChangedListener) _listenerList.get(i);
					// Logical mediators among the listeners are skipped; only the others get
					// updateChildMappingFromParent.
					if(!(listener instanceof LogicalResourceReplacementMediator2)){
						if(_clsLogger.isDebugEnabled()){
							_clsLogger.debug("\t\tFired event to child: "+listener );
						}
						listener.updateChildMappingFromParent(event);
					}
				}
			}
		}
	}
	
}

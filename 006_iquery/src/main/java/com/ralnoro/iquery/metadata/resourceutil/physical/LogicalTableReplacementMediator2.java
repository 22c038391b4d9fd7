/*
 * Handles a logical table's replacement. Candidates come from the tables chosen by the mediators
 * of every source table in the original mapping. A chosen table is kept only when its parent
 * equals the parent library's current replacement. Each kept table is wrapped in a
 * LogicalTableBasicResource that records the mediator that chose it. updateLocalChildren rebuilds
 * the list. For a table event about this table's own source, it selects the wrapper made by that
 * event's mediator; otherwise it reselects the previous target. setReplacementObject accepts only
 * a unique match. The wrapper's equality also compares the mediator, so one physical table chosen
 * by two mediators yields two distinct candidates.
 */
package com.ralnoro.iquery.metadata.resourceutil.physical;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.resourceutil.BasicResource;
import com.ralnoro.iquery.metadata.resourceutil.BasicResourceRelationshipUtility2;
import com.ralnoro.iquery.metadata.resourceutil.BasicResourceReplacementMapping;
import com.ralnoro.iquery.metadata.resourceutil.ModelResourceToBasicResourcelMappingManager2;
import com.ralnoro.iquery.metadata.resourceutil.ReferenceToBasicResourceMapping2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.Logger;

final class LogicalTableReplacementMediator2 extends LogicalResourceReplacementMediator2 {
	/**
	 * Cached mediators of the original mapping's source tables. The list is built on the first
	 * populate and rebuilt only while empty.
	 */
	private List								_sourceMediators	= null;

	LogicalTableReplacementMediator2(BasicResource source, BasicResourceRelationshipUtility2 relationships,
			BasicResourceReplacementMapping replacements, ExternalResourceType type, ModelResourceToBasicResourcelMappingManager2 mgr, Logger logger) {
		super(source,relationships,replacements,type,mgr,logger);
		
	}

	protected void populateReplacements() throws MetadataException {
		final List replacements = new ArrayList();
		if (_sourceMediators == null || _sourceMediators.isEmpty()) {
			Collection sourceTables = _origMapping.getBasicResourceForType(ExternalResourceType.Table);
			_sourceMediators = new ArrayList(sourceTables.size());
			for (Iterator it = sourceTables.iterator(); it.hasNext();) {
				BasicResource br = (BasicResource) it.next();
				ReferenceToBasicResourceMapping2 ref = _origMapping.getReferenceToBasicResourceMapping(br);
				// Source tables with no reference mapping, or with no mediator, contribute
				// nothing.
				if (ref != null) {
					ReplacementMediator2 mediator = ref.getMediator();
					if (mediator != null) {
						_sourceMediators.add(mediator);
					}
				}
			}
		}
		
		if (_sourceMediators != null && !_sourceMediators.isEmpty()) {
			// _parent must be set here; its replacement is the library that candidate tables must
			// belong to.
			BasicResource targetParent = _parent.getReplacementObject();
			int numOfMediators = _sourceMediators.size();
			for (int index = 0; index < numOfMediators; index++) {
				final BasicResourceReplacementMediator2 mediator = (BasicResourceReplacementMediator2) _sourceMediators
						.get(index);
				final BasicResource tTable = mediator.getReplacementObject();
				if (tTable != null) {
					final BasicResource ttParent = _relationships.getParent(tTable);
					// Example: if the mediator for source table T1 chose table X.T9, the wrapper
					// is added only when the parent library's replacement is X.
					if (ttParent != null && ttParent.equals(targetParent)) {
						LogicalTableBasicResource rTable = new LogicalTableBasicResource(tTable, mediator);
						replacements.add(rTable);
					}
				}
			}
		}
		_replacementList = replacements;
		Collections.sort(_replacementList, _basicResourceComparator);
		if (_logger != null && _logger.isTraceEnabled()) {
			_logger.debug("\tReplacement list populated for logical library " + this.getSourceObject().getLabel());
		}
	}

	/* 
	 * Recalculates the replacement list and selects the replacement again
	 * according to the mediator that sent the event.
	 */
	public void updateLocalChildren(MappingChangedEvent event) throws MetadataException {
		// The target is kept from before the rebuild so it can be reselected when the event is
		// about another table.
		final BasicResource replacementTarget = getReplacementObject();
		populateReplacements();
		// need to update Replacement Mapping 
		BasicResourceReplacementMediator2 globalSource = (BasicResourceReplacementMediator2) event.getSource();
		ExternalResourceType sourceEventType = globalSource.getObjectType();
		if(sourceEventType == ExternalResourceType.Table){
			if(this.getSourceObject().equals(globalSource.getSourceObject())){
				BasicResource newTarget = globalSource.getReplacementObject();
				if(newTarget != null){
					// Because the field is now -1, the call below counts as a change, and fires,
					// only when a matching wrapper is found.
					_replacementObjectIndex = -1;		// Bypass to prevent firing and recalculating children
					// need to find Logical table that has the modifyingMediator that is same as globalSource
					int foundIndex = -1;
					int numOfreplacments = _replacementList.size();
					// Matching uses identity (==) with the event's mediator and stops at the first
					// hit.
					for(int index = 0; index < numOfreplacments && foundIndex == -1; index++){
						// Every entry is a wrapper, since populateReplacements adds nothing else.
						LogicalTableBasicResource replacment = (LogicalTableBasicResource)_replacementList.get(index);
						BasicResourceReplacementMediator2 modMediator = replacment.getModifyingMediator();
						if(modMediator == globalSource){
							foundIndex = index;
						}
					}
					setReplacementObjectIndex(foundIndex);
				}else{
					setReplacementObjectIndex(-1);
				}
			}else{
				// An event about another table keeps the previous target, looked up again in the
				// rebuilt list.
				setReplacementObject(replacementTarget);
			}
		}else{
			setReplacementObject(replacementTarget);
		}
	}
	@Override
	public void setReplacementObject(BasicResource repObj) throws MetadataException{
		// A null target clears the selection.
		if(repObj == null){
			this.setReplacementObjectIndex(-1);
		}else{
			List	replacements = this.getReplacementObjects();
			boolean found = false;
			BasicResource replacement = null;
			boolean useModifyingMediatorSource = false;
			// A plain resource backed by a DataSourceTable is treated as a source table. It is
			// matched against the source of each candidate's modifying mediator, not the candidate
			// itself, which is how selecting the source object in updateChildMappingFromParent
			// finds a candidate.
			if (!(repObj instanceof LogicalTableBasicResource)) {
				PhysicalResource phyRes = repObj.getPhysicalResource();
				if (phyRes instanceof DataSourceTable) {
					useModifyingMediatorSource = true;
				}
			}
			for(Iterator iter = replacements.iterator();iter.hasNext();){
				BasicResource rbr = null;
				BasicResource lo = (BasicResource)iter.next();
				if (useModifyingMediatorSource) {
					// The cast holds because the list contains only wrappers.
					rbr = ((LogicalTableBasicResource)lo).getModifyingMediator().getSourceObject();
				} else {
					rbr = lo;
				}
				if(_relationships.isEqual(rbr,repObj,false)){
					if(!found){
						found = true;
						replacement = lo;
					}else{
						// more than one match: no unique replacement
						replacement = null;
					}
				}
			}
			// Only a single match selects anything. Example: two candidates equal to repObj leave
			// replacement null, so the index becomes -1.
			if(found && replacement != null){
				// indexOf uses equals, which for wrappers also compares the modifying mediator, so
				// it finds the matched candidate.
				int index = _replacementList.indexOf(replacement);
				setReplacementObjectIndex(index);
			}else{
				setReplacementObjectIndex(-1);
			}
		}
	}
	
	/**
	 * Pairs a replacement table with the mediator that selected it, while exposing the table's
	 * physical resource as its own.
	 */
	public final static class LogicalTableBasicResource extends BasicResource {
		private BasicResource _underlineBasicResource = null;
		private BasicResourceReplacementMediator2 _modifyingMediator= null;

		LogicalTableBasicResource(BasicResource underlineBasicResource,BasicResourceReplacementMediator2 modifyingMediator) throws MetadataException {
			super(underlineBasicResource.getPhysicalResource());
			_underlineBasicResource = underlineBasicResource;
			_modifyingMediator = modifyingMediator;
		}

		public BasicResource getUnderlyingResource() {
			return _underlineBasicResource;
		}

		public BasicResourceReplacementMediator2 getModifyingMediator() {
			return _modifyingMediator;
		}
		
		/**
		 * The inherited equality is checked first. The mediators are compared only when both sides
		 * are wrappers, so the same table chosen by different mediators is not equal.
		 */
		public boolean equals(Object obj){
			boolean isEq = super.equals(obj);
			if(isEq && obj instanceof LogicalTableBasicResource){
				LogicalTableBasicResource rhsLTBR = (LogicalTableBasicResource)obj;
				isEq = IQModelImplUtilities.same(rhsLTBR._modifyingMediator,_modifyingMediator);
			}
			return isEq;
		}
		
		/**
		 * The inherited hash is enough, since equal wrappers are first equal under the inherited
		 * equals.
		 */
		public int hashCode() {
			return super.hashCode();
		}
		/**
		 * Shows the label of the source table that led to this candidate, not the label of the
		 * wrapped table.
		 */
		public String getLabel() {
			return _modifyingMediator.getSourceObject().getLabel();
		}
	}
	
}

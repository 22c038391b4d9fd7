/*
 * Builds the candidate replacement columns for a logical column, and depends on the parent
 * mediator having a replacement table selected. The candidates are the children of that table that
 * the relationship utility links to this column's source. Columns that the source table's column
 * manager marks as omitted are then removed. The rest become the sorted replacement list. A
 * LogicalTableBasicResource parent is unwrapped for the child lookup, and its modifying mediator's
 * source is the table whose column manager applies. Any other parent is mapped back to its source
 * through the replacement mapping. _parent must be set before populateReplacements runs, since it
 * is read without a null check.
 */
package com.ralnoro.iquery.metadata.resourceutil.physical;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.ColumnManager;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.impl.ResourceRelationshipInterface;
import com.ralnoro.iquery.metadata.physical.PhysicalResource;
import com.ralnoro.iquery.metadata.resourceutil.BasicResource;
import com.ralnoro.iquery.metadata.resourceutil.BasicResourceRelationshipUtility2;
import com.ralnoro.iquery.metadata.resourceutil.BasicResourceReplacementMapping;
import com.ralnoro.iquery.metadata.resourceutil.ModelResourceToBasicResourcelMappingManager2;

import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import org.apache.logging.log4j.Logger;

final class LogicalColumnReplacementMediator2 extends
		LogicalResourceReplacementMediator2 {

	LogicalColumnReplacementMediator2(BasicResource source, BasicResourceRelationshipUtility2 relationships, BasicResourceReplacementMapping replacements, ExternalResourceType type, ModelResourceToBasicResourcelMappingManager2 mgr, Logger logger) {
		super(source,relationships,replacements,type,mgr,logger);
	}
	@Override
	protected void populateReplacements() throws MetadataException {
		// The parent's current replacement is the container in which candidate columns are looked
		// up.
		BasicResource targetParent = _parent.getReplacementObject();
		List<BasicResource> replacements = null;
		// A logical table replacement is only a wrapper, so its underlying resource is asked for
		// children instead of the wrapper itself.
		if(targetParent instanceof LogicalTableReplacementMediator2.LogicalTableBasicResource){
			LogicalTableReplacementMediator2.LogicalTableBasicResource ltbr = (LogicalTableReplacementMediator2.LogicalTableBasicResource)targetParent;
			replacements = _relationships.getChildren(ltbr.getUnderlyingResource(), _type, this.getSourceObject());
		}else{
			replacements = _relationships.getChildren(targetParent, _type, this.getSourceObject());
		}
		// When no children list comes back, _replacementList keeps whatever it held before; it is
		// not cleared.
		if(replacements != null){
			// Omitted columns are filtered out before the list is stored and sorted. The list from
			// getChildren is changed in place, so it must support removal and sorting.
			performColumnManagement(targetParent,replacements);
			_replacementList = replacements;
			Collections.sort(_replacementList,_basicResourceComparator);
			if(_logger != null && _logger.isTraceEnabled()){
				_logger.trace("\tReplacement list populated for logical library "+ this.getSourceObject().getLabel());
			}
		}
	}

	/**
	 * Removes from the columns those that the source table's column manager omits.
	 */
	private void performColumnManagement(BasicResource targetParentTable, List<BasicResource> columns) throws MetadataException {
		// An empty candidate list needs no filtering.
		if(!columns.isEmpty()){
			BasicResource sourceParent = null;
			// For a wrapper, the source table is the source of the mediator that chose the wrapped
			// table; otherwise the replacement mapping gives the source table for the target
			// table.
			if(targetParentTable instanceof LogicalTableReplacementMediator2.LogicalTableBasicResource){
				LogicalTableReplacementMediator2.LogicalTableBasicResource ltbr = (LogicalTableReplacementMediator2.LogicalTableBasicResource)targetParentTable;
				sourceParent = ltbr.getModifyingMediator().getSourceObject();
			}else{
				sourceParent = (BasicResource)_replacements.getSourceObject(targetParentTable);
			}
			PhysicalResource phyRes = sourceParent.getPhysicalResource();
			// Filtering only applies when the source table is a DataSourceTable whose columns are
			// managed and which has a column manager.
			if(phyRes instanceof DataSourceTable){
				DataSourceTable table = (DataSourceTable)phyRes;
				ColumnManager colMgr = table.getColumnMgr();
				if(colMgr != null && table.getColumnsAreManaged()){
					List<ResourceRelationshipInterface> omittedCols = colMgr.getOmittedColumns();
					if(!omittedCols.isEmpty()){
						int numOfOmitCols = omittedCols.size();
						// A ListIterator lets the current column be removed while iterating.
						// Example: candidates [A, B, C] with one omitted column physically
						// equivalent to B leaves [A, C].
						for(ListIterator<BasicResource> it = columns.listIterator();it.hasNext();){
							BasicResource brQC = it.next();
							PhysicalResource prQC = brQC.getPhysicalResource();
							for(int index = 0;index < numOfOmitCols;index++){
								ResourceRelationshipInterface oqc = omittedCols.get(index);
								if(oqc.isPhysicallyEquivalent(prQC)){
									it.remove();
									// Stop after a match, because remove may be called only once
									// per next().
									break;
								}
							}
						}
					}
				}
			}
		}
	}

}

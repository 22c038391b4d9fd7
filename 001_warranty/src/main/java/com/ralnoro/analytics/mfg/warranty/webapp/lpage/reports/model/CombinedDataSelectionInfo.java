/*
 * Gathers the display data for a combined data selection: one simple table per component, an
 * optional subsetting part kept by the base class, and a tree of the filter hierarchy. The
 * constructor fixes the order of these steps. The name is stored first because the tree's root
 * label is formatted from it, then the component tables are built through the workspace proxy, and
 * then the tree. The whole selection is accessible only when the subsetting part and every simple
 * component table are accessible.
 */
package com.ralnoro.analytics.mfg.warranty.webapp.lpage.reports.model;

import com.ralnoro.analytics.mfg.queueapi.client.ID;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.CompositeDataSelection;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.DataFilterType;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.FilterWorkspaceProxy;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.SimpleDataFilter;
import com.ralnoro.analytics.mfg.warranty.coreapi.filter.client.SubsettingDataFilter;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.util.WebUtil;
import com.ralnoro.servlet.tbeans.models.TreeTableNode;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Class encapsulate Combined DataFilter selection information
 * 
 *
 */
public class CombinedDataSelectionInfo extends CommonDataSelectionInfo {

	private String dataSelectionName;
	/**
	 * One entry per SIMPLE component, in the order the workspace proxy returns them; SUBSETTING
	 * components go to the base class instead.
	 */
	private List<SimpleDataSelectionInfo> combinedDataSelectionTables;
	private TreeTableNode combinedDataSelectionTree;
	
	

	public CombinedDataSelectionInfo(CompositeDataSelection compositeDataSelection,
			FilterWorkspaceProxy filterWorkspaceProxy,Locale locale, String characterEncoding,Map<String, Object> sessionProperties) throws WarrantyException {
		setDataSelectionName(compositeDataSelection);
		setDataSelectionTables(compositeDataSelection, filterWorkspaceProxy,locale,characterEncoding,sessionProperties);
		buildCombinedDataSelectionTree(compositeDataSelection, filterWorkspaceProxy,locale);
	}
	
	/**
	 * checks if user can access Combined data selection information,
	 * 
	 */
	@Override
	public boolean isAccessible() 
	{
		boolean result = super.isAccessible();
		// Stops at the first inaccessible component; with no components, only the subsetting check
		// decides.
		if (result && (combinedDataSelectionTables != null)) {
		   for (int index = 0; index < combinedDataSelectionTables.size(); index++) {
			   SimpleDataSelectionInfo simpleDSInfo = combinedDataSelectionTables.get(index);
				if (!simpleDSInfo.isAccessible()) {
					result = false;
					break;
				}
			}
		}
		return result;
	}
	
	private void setDataSelectionTables(
			CompositeDataSelection complexFilter,
			FilterWorkspaceProxy filterWorkspaceProxy,Locale locale, String characterEncoding,Map<String, Object> sessionProperties
			)  throws WarrantyException{
		combinedDataSelectionTables = new ArrayList<SimpleDataSelectionInfo>();
		
		// The refresh date comes from the composite itself, not from its components.
		setWarehouseRefreshDate(complexFilter.getWarehouseRefreshDate());
		
		List filterComponents = filterWorkspaceProxy
					.getDataFilterComponents(complexFilter.getId());

		Iterator filterComponentsIterartor = filterComponents.iterator();
		while (filterComponentsIterartor.hasNext()) {
			DataFilter filter = (DataFilter) filterComponentsIterartor.next();
			// Component types other than SIMPLE and SUBSETTING are skipped. Each SUBSETTING
			// component replaces the previous subsetting part, so the last one returned wins.
			if (filter.getType().equals(DataFilterType.SIMPLE)) {
				
				combinedDataSelectionTables.add(new SimpleDataSelectionInfo((SimpleDataFilter) filter, filterWorkspaceProxy, locale, characterEncoding, sessionProperties));
			} else if (filter.getType().equals(DataFilterType.SUBSETTING)) {
				createSubsettingDataSelection((SubsettingDataFilter)filter, locale, characterEncoding, sessionProperties);
			}
		}
	}
	/**
	 * @return Data selection Type
	 */
	public DataFilterType getDataSelectionType()
	{
		return DataFilterType.COMPLEX;
	}
	
	/**
	 * True when the subsetting part has the requested type or the type is COMPLEX; the simple
	 * component tables are not consulted.
	 */
	public boolean isOfType(DataFilterType type) {
		boolean result = super.isOfType(type);
		if (!result) 
		     result = getDataSelectionType().equals(type);
		return result;
		
	}
	public TreeTableNode getCombinedDataSelectionTree() {
		return combinedDataSelectionTree;
	}
	
	private void buildCombinedDataSelectionTree(
			CompositeDataSelection compositeDataSelection,
			FilterWorkspaceProxy filterWorkspaceProxy,Locale locale) throws WarrantyException {
		
		List allFiltersInsideComplexDataFilterIdList = compositeDataSelection.getDataFilterIds();
		List allFiltersInsideComplexDataFilterList = Collections.EMPTY_LIST;
		
		// The subsetting component's ID is appended to the ID list so that it also gets a child
		// node under the root.
		ID subsetFilterId = compositeDataSelection.getSubsetDataSelectionComponentId();
		if (subsetFilterId != null)
			allFiltersInsideComplexDataFilterIdList.add(subsetFilterId);
		
		// Components are fetched by the composite when it has an ID, otherwise by the ID list;
		// with neither, the list stays empty.
		if(compositeDataSelection.getId()!=null) {
			allFiltersInsideComplexDataFilterList =  filterWorkspaceProxy.getDataFilterComponents(compositeDataSelection);
		}else if(!allFiltersInsideComplexDataFilterIdList.isEmpty()){
			allFiltersInsideComplexDataFilterList =  filterWorkspaceProxy.getDataFilterComponents(allFiltersInsideComplexDataFilterIdList);
		}
		
		String message = WebUtil.getStringResource("PublicReportsGraphDetails.dataSelectionName.label.fmt", locale);
		// The String array is passed as the varargs array, so the name fills placeholder {0}.
		String dataSelectioNameLabel = MessageFormat.format(message,   new String[] {getDataSelectionName()});

		TreeTableNode rootNode = new TreeTableNode(new String[]{dataSelectioNameLabel});
		
		// Example: a composite N with IDs A and B and subsetting ID S gives a root labelled from N
		// with children A, B and S in that order. If A is itself composite with IDs C and D, A
		// gets children C and D.
		TreeTableNode[] children = new TreeTableNode[allFiltersInsideComplexDataFilterIdList.size()];
		for (int i = 0; i < allFiltersInsideComplexDataFilterIdList.size(); i++) {
			ID filterId = (ID)allFiltersInsideComplexDataFilterIdList.get(i);
			children[i] = createNode(filterId, rootNode, allFiltersInsideComplexDataFilterList);
			rootNode.add(children[i]);
		}
		
		setCombinedDataSelectionTree(rootNode);
	}
	
	private void setCombinedDataSelectionTree(TreeTableNode rootNode) {
		combinedDataSelectionTree = rootNode;
	}

	/**
	 * Nested composites are resolved from the same flat list fetched for the root, so a nested
	 * filter is found only if that list contains it.
	 */
	private TreeTableNode createNode(ID filterId,TreeTableNode parent, List allFilters) {
		
		DataFilter filter	= findFilter(filterId,allFilters);
		TreeTableNode node = new TreeTableNode(new String[]{filter.getName()});
		
		if (filter instanceof CompositeDataSelection) {
			CompositeDataSelection compositeDataSelection = (CompositeDataSelection)filter;
			List idList = compositeDataSelection.getDataFilterIds();
			createChildrenNodes(idList, node, allFilters);
		}
		
		return node;
	}
	
	/**
	 * Linear search by ID equality; returns the first match, or null when no filter in the list
	 * has that ID.
	 */
	private DataFilter findFilter(ID filterId,List allFilters) {
		DataFilter foundFilter=null;
		Iterator iter = allFilters.iterator();
		while(iter.hasNext() && foundFilter == null)
		{
			DataFilter df = (DataFilter)iter.next();
			if (filterId.equals(df.getId()))
			{
				foundFilter = df;
			}
		}
		return foundFilter;
	}
	
	/**
	 * Each child is attached to the parent as soon as it is created, so the tree is built
	 * depth-first in ID-list order; the returned array holds the same nodes.
	 */
	private TreeTableNode[] createChildrenNodes(List idList, TreeTableNode parent, List allFilters) {
		TreeTableNode[] children = new TreeTableNode[idList.size()] ;
		for (int i = 0; i < idList.size(); i++) {
			ID id = (ID)idList.get(i);
			children[i] = createNode(id, parent, allFilters);
			parent.add(children[i]);	
		}
		return children;
	}
	
	private void setDataSelectionName(DataFilter complexFilter) {
		dataSelectionName = complexFilter.getName();
	}
	
		
	public String getDataSelectionName()
	{
		return dataSelectionName;
	}
	
	public List<SimpleDataSelectionInfo> getCombinedDataSelectionTables() {
		return combinedDataSelectionTables;
	}
	
	
}

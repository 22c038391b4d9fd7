/*
 * Tracks one filter or data item whose OLAP member values no longer resolve, and records what each
 * orphaned member should become. The constructor classifies the business item and puts the first
 * member into the unresolved list, and addMemberInfo can add more. replaceMemberValue and
 * removeValue write an entry into the resolved map, using REMOVE_ELEMENT for a removal, and then
 * take the value out of the unresolved list. The is* checks and getResolvedValue read those two
 * collections. getReplacement builds a "unique name.level" set from the item's expression and has
 * the OrphanToolBase query the cube for candidate members, while getDescription formats the
 * message shown to users.
 */
package com.ralnoro.iquery.metadata.resourceutil.memberRepair.impl;

import com.ralnoro.iquery.IQueryServicesException;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.expr.ConstantExpression;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.OLAPResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.StringExpression;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterFirstLastPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNParallelPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeFilterNPeriodsExpression;
import com.ralnoro.iquery.metadata.expr.olap.TimeRangeFilterExpression;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.resourceutil.memberRepair.FilterType;
import com.ralnoro.iquery.metadata.resourceutil.memberRepair.OLAPMemberRepairElementInterface;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.MDXGenerationUtil;
import com.ralnoro.iquery.strategies.sas.oma.olap.util.OLAPConnectionInfoUtil;
import com.ralnoro.iquery.util.impl.ListUtils;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.information.metadata.FolderInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OLAPMemberRepairElement implements OLAPMemberRepairElementInterface {

	// literal to remove an item.
	public static final String REMOVE_ELEMENT = "##REMOVE#";

	/**
	 * DataItem or Data Selection
	 */
	private BusinessItem _associatedBusinessItem = null;

	/**
	 * Filter Id is retrieved from Filter Item.
	 */
	private String _associatedFilterId = null;

	/** type of the filter */
	private FilterType _associatedFilterType = null;

	/** owning folder */
	private FolderInterface _associatedFolder = null;

	/** hash table of resolved member values fetched from the list unresolved one */
	private HashMap _listOfResolvedMembers = new HashMap();

	/** list of unresolved members. Initially with the empty one. */
	private List _listOfUnresolvedMembers = new ArrayList();
	/**
	 * Builds the set query, executes it and converts the result into a list; getReplacement is its
	 * only user here.
	 */
	private OrphanToolBase _tool = null;

	/**
	 * cached Business Model
	 */
	private BusinessModel _associatedBusinessModel = null;

	/** Provides the context of the member repair analyzer slection */
	private Role _associatedFilterRole = null;

	private static final Logger _logger = LogManager.getLogger(OLAPMemberRepairElement.class);

	/**
	 * Constructor for a repair element. It needs a unique Id to identify the filter and not lose
	 * resolved member information.
	 * 
	 * @param filterType
	 * @param filterId
	 * @param memberValue
	 * @param busItem
	 * @param tool
	 * @param folder
	 * @param businessModel
	 * @throws IQueryServicesException
	 */
	public OLAPMemberRepairElement(FilterType filterType, String filterId, String memberValue,
			Object busItem, OrphanToolBase tool, FolderInterface folder, BusinessModel businessModel)
			throws IQueryServicesException {
		_associatedFilterId = filterId;
		_associatedFilterType = filterType;
		_associatedBusinessModel = businessModel;
		_tool = tool;
		// FilterItem and DataItem are kept, while DataSelection leaves the item null so that
		// getDescription and getReplacement fall back to the business model. A null busItem fails
		// every test and throws NullPointerException on toString in the else branch.
		if (busItem instanceof FilterItem) {
			FilterItem fi = (FilterItem) busItem;
			_associatedBusinessItem = fi;
		} else if (busItem instanceof DataItem) {
			DataItem di = (DataItem) busItem;
			_associatedBusinessItem = di;
		} else if (busItem instanceof DataSelection) {
			_associatedBusinessItem = null;
		} else {
			MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter(
					"MemberRepairAnalyzerBadBusItem.fmt.txt", busItem.toString());
			throw new IQueryServicesException(formatter);
		}
		addMemberInfo(memberValue);
		_associatedFolder = folder;
	}

	/**
	 * No duplicate check, so the same value can be listed twice; updateUnresolveList then removes
	 * only one occurrence per call.
	 */
	protected void addMemberInfo(String memberValue) {
		_listOfUnresolvedMembers.add(memberValue);
	}

	/**
	 * Dispose memory assigned to the list of members.
	 */
	protected void dispose() {
		// After clearing, isResolved returns true and isUnResolved false, because no unresolved
		// entries are left to test.
		_listOfResolvedMembers.clear();
		_listOfUnresolvedMembers.clear();
	}

	/**
	 * Getter for cached business item
	 */
	@Override
	public BusinessItem getBusinessItem() {
		return _associatedBusinessItem;
	}

	/**
	 * @see com.ralnoro.iquery.metadata.resourceutil.memberRepair.OLAPMemberRepairElementInterface#getBusinessModel()
	 */
	@Override
	public BusinessModel getBusinessModel() {
		return _associatedBusinessModel;
	}

	/**
	 * human-readable description that will be displayed to the end users.
	 */
	@Override
	public String getDescription() {
		// Each still-unresolved member is followed by MDXGenerationUtil.NEWLINE, so the message
		// shows one member per line.
		Iterator iterator = _listOfUnresolvedMembers.iterator();
		StringBuilder buffer = new StringBuilder();
		while (iterator.hasNext()) {
			buffer.append((String) iterator.next()).append(MDXGenerationUtil.NEWLINE);
		}

		// If the folder path cannot be fetched remotely, the error is logged and the single-space
		// default is used, so the description is still produced.
		String mapPath = " ";
		try {
			mapPath = _associatedFolder.getPath();
		} catch (RemoteException e) {
			if (_logger.isEnabled(Level.ERROR)) {
				_logger.error(e.getLocalizedMessage());
			}
		}

		String id = "No Id";
		// With no item (the DataSelection case) the model's identity is shown; otherwise the
		// item's identity, followed by the role after a space when a role is set.
		if (_associatedBusinessItem == null) {
			id = _associatedBusinessModel.getIdentityString();
		} else {
			if (_associatedFilterRole != null) {
				id = _associatedBusinessItem.getIdentityString() + " "
						+ _associatedFilterRole.toString();
			} else {
				id = _associatedBusinessItem.getIdentityString();
			}
		}

		MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter(
				"OrphanedItemDescription.fmt.txt", id,
				mapPath + " " + getInformationMap(), _associatedFilterType.toString(),
				buffer.toString());
		return formatter.toString();
	}

	/**
	 * Builds "uniqueName.level" for a set query. For a Dimension only its first hierarchy is used.
	 * When there are several levels the level at index 1 is chosen, otherwise index 0: three
	 * levels give index 1, one level gives index 0. An empty level list makes get throw
	 * IndexOutOfBoundsException. A Level yields only its owning dimension's unique name, and any
	 * other type leaves the prefix empty.
	 */
	private String getDimensionHierarchy(ExpressionInterface exp, String filterLevelName)
			throws MetadataException {
		String dimHier = "";
		String defaultLevelName = null;
		boolean levelOnly = false;
		if (exp instanceof Dimension) {
			dimHier = ((Dimension) exp).getUniqueName();
			List<Hierarchy> hiers = ((Dimension) exp).getHierarchies();
			Hierarchy hier = hiers.get(0);
			List<com.ralnoro.iquery.metadata.physical.Level> levels = hier.getLevels();
			int levelCount = 0;
			if (levels.size() > 1) {
				levelCount++;
			}
			com.ralnoro.iquery.metadata.physical.Level level = levels.get(levelCount);
			defaultLevelName = level.getLevelName();
		} else if (exp instanceof Hierarchy) {
			dimHier = ((Hierarchy) exp).getUniqueName();
			List<com.ralnoro.iquery.metadata.physical.Level> levels = ((Hierarchy) exp).getLevels();
			int levelCount = 0;
			if (levels.size() > 1) {
				levelCount++;
			}
			com.ralnoro.iquery.metadata.physical.Level level = levels.get(levelCount);
			defaultLevelName = level.getLevelName();
		} else if (exp instanceof com.ralnoro.iquery.metadata.physical.Level) {
			dimHier = ((com.ralnoro.iquery.metadata.physical.Level) exp).getOwningDimension()
					.getUniqueName();
			levelOnly = true;
		}
		// append the filter level if given, otherwise the default level
		if (filterLevelName != null && !levelOnly) {
			dimHier = dimHier + "." + filterLevelName;
		} else if (!levelOnly) {
			dimHier = dimHier + "." + defaultLevelName;
		}
		return dimHier;
	}

	/**
	 * Getter for cached filter Id
	 */
	protected String getFilterId() {
		return _associatedFilterId;
	}

	/**
	 * Getter for associated folder.
	 */
	public FolderInterface getFolder() {
		return _associatedFolder;
	}

	/**
	 * Getter for information map
	 */
	@Override
	public InformationMap getInformationMap() {
		// getBaseModel is called before the type checks, so the business model must be non-null.
		// The model wins over its base model when both are information maps.
		BusinessModel baseModel = _associatedBusinessModel.getBaseModel();
		if (_associatedBusinessModel instanceof InformationMap) {
			return (InformationMap) _associatedBusinessModel;
		} else if (baseModel instanceof InformationMap) {
			return (InformationMap) baseModel;
		} else {
			_logger.error("No information model was found for this business model.");
			return null;
		}
	}

	/**
	 * removeAllValues iterates this result while removeValue shrinks the field's list, so it
	 * depends on the result being separate from that list.
	 */
	@Override
	public List getOrphanedMembers() {
		return ListUtils.newCOWList(_listOfUnresolvedMembers);
	}

	/**
	 * Queries the OLAP server for the members that can replace the orphaned ones.
	 * 
	 * @return list of members
	 */
	@Override
	public List getReplacement() throws IQueryServicesException {
		// When the item is null the business model takes its place, but a model is neither
		// FilterItem nor DataItem. It therefore gets an empty list plus the error log.
		Object busItem = getBusinessItem();
		if (busItem == null) {
			busItem = _associatedBusinessModel;
		}
		List returnList = new ArrayList();
		BusinessModel businessModel = _associatedBusinessModel;
		// The cube name is looked up before any branch runs, so it is fetched even when no query
		// follows.
		String cubeName = OLAPConnectionInfoUtil.getCube(businessModel).getCubeName();

		// Every filter kind takes the expression of the DataItem being compared, and
		// getWhatToCompare must return a DataItem or the cast fails. Only member filters pass
		// their level root; time filters use the default level. Other filter expressions leave the
		// list empty.
		if (busItem instanceof FilterItem) {
			ExpressionInterface expr = ((FilterItem) busItem).getExpression();

			if (expr instanceof MemberFilterExpression) {
				MemberFilterExpression mfe = (MemberFilterExpression) expr;
				ExpressionInterface exp = ((DataItem) mfe.getWhatToCompare()).getExpression();
				String filterLevelName = mfe.getMemberLevelRoot();
				String dimHier = getDimensionHierarchy(exp, filterLevelName);
				returnList = _tool.createTupleReturnList(_tool.executeQuery(_tool.buildSetQuery(
						dimHier, cubeName, true)));
			} else if (expr instanceof TimeRangeFilterExpression) {
				TimeRangeFilterExpression timeFilter = (TimeRangeFilterExpression) expr;
				ExpressionInterface exp = ((DataItem) timeFilter.getWhatToCompare()).getExpression();
				String dimHier = getDimensionHierarchy(exp, null);
				returnList = _tool.createTupleReturnList(_tool.executeQuery(_tool.buildSetQuery(
						dimHier, cubeName, true)));
			} else if (expr instanceof TimeFilterNParallelPeriodsExpression) {
				TimeFilterNParallelPeriodsExpression timeFilter = (TimeFilterNParallelPeriodsExpression) expr;
				ExpressionInterface exp = ((DataItem) timeFilter.getWhatToCompare()).getExpression();
				String dimHier = getDimensionHierarchy(exp, null);
				returnList = _tool.createTupleReturnList(_tool.executeQuery(_tool.buildSetQuery(
						dimHier, cubeName, true)));
			} else if (expr instanceof TimeFilterNPeriodsExpression) {
				TimeFilterNPeriodsExpression timeFilter = (TimeFilterNPeriodsExpression) expr;
				ExpressionInterface exp = ((DataItem) timeFilter.getWhatToCompare()).getExpression();
				String dimHier = getDimensionHierarchy(exp, null);
				returnList = _tool.createTupleReturnList(_tool.executeQuery(_tool.buildSetQuery(
						dimHier, cubeName, true)));
			} else if (expr instanceof TimeFilterFirstLastPeriodsExpression) {
				TimeFilterFirstLastPeriodsExpression timeFilter = (TimeFilterFirstLastPeriodsExpression) expr;
				ExpressionInterface exp = ((DataItem) timeFilter.getWhatToCompare()).getExpression();
				String dimHier = getDimensionHierarchy(exp, null);
				returnList = _tool.createTupleReturnList(_tool.executeQuery(_tool.buildSetQuery(
						dimHier, cubeName, true)));
			}
		} else if (busItem instanceof DataItem) {
			ExpressionInterface expr = ((DataItem) busItem).getExpression();
			String dimHier = null;
			String defaultLevelName = null;

			// First queries the hierarchy's default level. If there is no hierarchy or nothing
			// comes back, it queries the item's generated MDX expression cut at the first dot, so
			// "[A].[B]" becomes "[A]". That expression must contain a dot or substring throws.
			// This branch returns early and skips the final log.
			if (expr instanceof OLAPResourceAwareStringExpression) {
				OLAPResourceAwareStringExpression olapRASE = (OLAPResourceAwareStringExpression) expr;
				Hierarchy hier = olapRASE.getHierarchy();
				if (hier != null) {
					dimHier = hier.getUniqueName();
					List<com.ralnoro.iquery.metadata.physical.Level> levels = hier.getLevels();
					if (levels.size() < 1) {
						MessageFormatter formatter = IQDataServicesResourceBundle
								.getMessageFormatter("MemberRepairAnalyzerNoLevel.fmt.txt", dimHier);
						throw new IQueryServicesException(formatter);
					}
					// Uses the same index-1-else-0 choice as getDimensionHierarchy, but an empty
					// level list first raises a formatted IQueryServicesException.
					com.ralnoro.iquery.metadata.physical.Level level = levels.get(levels.size() > 1 ? 1 : 0);
					defaultLevelName = level.getLevelName();
					dimHier = dimHier + "." + defaultLevelName;
				}
				if (dimHier != null) {
					returnList = _tool.createTupleReturnList(_tool.executeQuery(_tool
							.buildSetQuery(dimHier, cubeName, true)));
				}
				if (returnList.isEmpty()) {
					String memberValue = MDXGenerationUtil
							.buildMDXOnFlyExpression((DataItem) busItem);
					memberValue = memberValue.substring(0, memberValue.indexOf("."));
					returnList = _tool.createTupleReturnList(_tool.executeQuery(_tool
							.buildSetQuery(memberValue, cubeName, true)));
				}
				return returnList;

			} else if (expr instanceof Hierarchy) {
				dimHier = ((Hierarchy) expr).getUniqueName();
				List<com.ralnoro.iquery.metadata.physical.Level> levels = ((Hierarchy) expr)
						.getLevels();
				if (levels.size() < 1) {
					MessageFormatter formatter = IQDataServicesResourceBundle.getMessageFormatter(
							"MemberRepairAnalyzerNoLevel.fmt.txt", dimHier);
					throw new IQueryServicesException(formatter);
				}
				com.ralnoro.iquery.metadata.physical.Level level = levels.get(levels.size() > 1 ? 1 : 0);
				defaultLevelName = level.getLevelName();
			} else if (expr instanceof com.ralnoro.iquery.metadata.physical.Level) {
				dimHier = ((com.ralnoro.iquery.metadata.physical.Level) expr).getOwningDimension()
						.getUniqueName();
			}
			if (!(expr instanceof com.ralnoro.iquery.metadata.physical.Level)) {
				dimHier = dimHier + "." + defaultLevelName;
			}
			returnList = _tool.createTupleReturnList(_tool.executeQuery(_tool.buildSetQuery(dimHier,
					cubeName, true)));

		}
		// Reached only by the filter and non-resource-aware paths; an empty result is logged, not
		// thrown.
		if (returnList.isEmpty() && (_logger.isEnabled(Level.ERROR))) {
			_logger.error("No replacement could be found. "
					+ getBusinessModel().getIdentityString() + _associatedFilterType.toString());
		}
		return returnList;
	}

	/**
	 * Getter for resolve value
	 * 
	 * @param oldValue
	 */
	protected Object getResolvedValue(Object oldValue) {
		// Keys the lookup by a StringExpression's text or a ConstantExpression's value, so an
		// expression finds the plain string recorded by replaceMemberValue. The lookup is exact,
		// unlike the case-insensitive is* checks. It returns null for a member with no entry,
		// REMOVE_ELEMENT for a removal, and null after logging if getText fails.
		Object returnObject = null;
		if (oldValue instanceof StringExpression) {
			try {
				returnObject = _listOfResolvedMembers.get(((StringExpression) oldValue).getText());
			} catch (MetadataException e) {
				if (_logger.isEnabled(Level.ERROR)) {
					_logger.error(e.getLocalizedMessage() + oldValue);
				}
			}
		} else if (oldValue instanceof ConstantExpression) {
			returnObject = _listOfResolvedMembers.get(((ConstantExpression) oldValue).getValue());
		} else {
			returnObject = _listOfResolvedMembers.get(oldValue);
		}
		return returnObject;
	}

	/**
	 * Getter for type
	 */
	@Override
	public FilterType getType() {
		return _associatedFilterType;
	}

	/**
	 * Method to know where the member input is part of this repair.
	 * 
	 * @param memberValue
	 */
	protected boolean isMemberOrphaned(String memberValue) {
		// True when the value sits in either collection, so a member still counts as part of this
		// repair after it has been replaced or removed.
		boolean isMemberOrphaned = false;
		isMemberOrphaned = isMemberValueResolved(memberValue);
		if (!isMemberOrphaned) {
			isMemberOrphaned = isMemberValueUnResolved(memberValue);
		}
		return isMemberOrphaned;
	}

	/**
	 * Checks the resolved members, ignoring case if there is no exact match.
	 */
	protected boolean isMemberValueResolved(String memberValue) {
		boolean returnValue = false;
		// Exact key lookup first, then a case-insensitive scan, so "[Time].[2001]" matches a
		// stored "[TIME].[2001]". Keys that are not strings are skipped.
		if (_listOfResolvedMembers.containsKey(memberValue)) {
			returnValue = true;
		}
		if (!returnValue) {
			Iterator iterator = _listOfResolvedMembers.keySet().iterator();
			while (iterator.hasNext()) {
				Object object = iterator.next();
				if (object instanceof String
						&& ((String) object).equalsIgnoreCase(memberValue)) {
					returnValue = true;
					break;
				}
			}
		}
		return returnValue;
	}

	/**
	 * Checks the unresolved members, ignoring case if there is no exact match.
	 */
	protected boolean isMemberValueUnResolved(String memberValue) {
		boolean returnValue = false;
		// Same two-step match as isMemberValueResolved, applied to the list with List.contains
		// first.
		if (_listOfUnresolvedMembers.contains(memberValue)) {
			returnValue = true;
		}
		if (!returnValue) {
			Iterator iterator = _listOfUnresolvedMembers.iterator();
			while (iterator.hasNext()) {
				Object object = iterator.next();
				if (object instanceof String
						&& ((String) object).equalsIgnoreCase(memberValue)) {
					returnValue = true;
					break;
				}
			}
		}
		return returnValue;
	}

	/**
	 * Is filter resolved. All members are resolved.
	 */
	protected boolean isResolved() {
		// Returns true unless some unresolved entry lacks a map key, so an empty list gives true.
		// For any state it is the exact negation of isUnResolved.
		boolean returnValue = true;
		Iterator iter = _listOfUnresolvedMembers.iterator();
		while (iter.hasNext()) {
			String oldValue = (String) iter.next();
			if (!_listOfResolvedMembers.containsKey(oldValue)) {
				returnValue = false;
				break;
			}
		}
		return returnValue;
	}

	/**
	 * Is filter unresolved. A member resolution has not be made.
	 */
	@Override
	public boolean isUnResolved() {
		// True as soon as one listed member has no exact key in the resolved map. Because
		// replacing or removing also takes a value out of the list, most entries that remain still
		// lack a key.
		boolean returnValue = false;
		Iterator iter = _listOfUnresolvedMembers.iterator();
		while (iter.hasNext()) {
			String oldValue = (String) iter.next();
			if (!_listOfResolvedMembers.containsKey(oldValue)) {
				returnValue = true;
				break;
			}
		}
		return returnValue;

	}

	@Override
	public void removeAllValues() {
		// Marks every orphaned member with REMOVE_ELEMENT. It iterates the list from
		// getOrphanedMembers while each removeValue call removes entries from the field's list.
		Iterator iter = getOrphanedMembers().iterator();
		while (iter.hasNext()) {
			String oldValue = (String) iter.next();
			removeValue(oldValue);
		}
	}

	@Override
	public void removeValue(String oldValue) {
		// put overwrites an earlier replacement for the same value, so the last call wins.
		_listOfResolvedMembers.put(oldValue, REMOVE_ELEMENT);
		updateUnresolveList(oldValue);
		MDXGenerationUtil.applyDebugStatement(oldValue + " removed in this repair. ", getClass());
	}

	@Override
	public void replaceMemberValue(String oldValue, String newValue) {
		// A null newValue is stored, and getResolvedValue then returns null, the same as for a
		// member with no entry. The key is the exact oldValue, so the case-insensitive checks
		// still find it under other casings.
		_listOfResolvedMembers.put(oldValue, newValue);
		updateUnresolveList(oldValue);
		MDXGenerationUtil.applyDebugStatement(oldValue + " replaced by " + newValue
				+ " in this repair. ", getClass());
	}

	/*
	 * update unresolve members list, remove it after resolving
	 */
	private void updateUnresolveList(String oldValue) {
		// update unresolved list
		if (_listOfUnresolvedMembers.contains(oldValue)) {
			// Removal uses equals, so it is case-sensitive and drops only the first occurrence; a
			// duplicate added by addMemberInfo stays in the list and keeps isUnResolved false only
			// if it has a map key.
			_listOfUnresolvedMembers.remove(oldValue);
			MDXGenerationUtil
					.applyDebugStatement(oldValue + " removed from unresolved", getClass());
		}
	}

}

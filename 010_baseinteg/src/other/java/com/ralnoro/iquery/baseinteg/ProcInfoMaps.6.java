package com.ralnoro.iquery.baseinteg;

import com.ralnoro.entities.AttributeDescriptor;
import com.ralnoro.entities.AttributeGroupInterface;
import com.ralnoro.entities.AttributeType;
import com.ralnoro.entities.Entity;
import com.ralnoro.iquery.dataservices.DataServicesException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.CopyFromInterface;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.Lookup;
import com.ralnoro.iquery.metadata.business.LookupByDataItem;
import com.ralnoro.iquery.metadata.business.LookupList;
import com.ralnoro.iquery.metadata.business.LookupNotAllowed;
import com.ralnoro.iquery.metadata.business.MapFolder;
import com.ralnoro.iquery.metadata.business.RootDataItem;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatException;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Applies changes from the flat string and integer argument arrays to the data sources and data
 * items of the information map held in _map. Both public update methods throw when no map is set.
 */
public class ProcInfoMaps {

	private InformationMap _map = null;
	private boolean _isRelational;
	private boolean _hasDataSource;
	private Locale _locale = null;

	/**
	 * Sets the Rank, Sort, Filter and Navigate permissions of a data item.
	 * Columns accept Rank and Sort only. Dimensions, hierarchies and levels
	 * accept all four. Measures accept none; other items are left unchanged.
	 * <p>
	 * A value of 0 leaves the permission unchanged, 1 allows it and any other
	 * value prevents it. Setting the Sort permission to 1 (Allow) does not
	 * cause the Data Item to be sorted.
	 *
	 * @param item      DataItem whose permissions are to be set.
	 * @param rank      For columns, dimensions, hierarchies and levels.
	 * @param sort      For columns, dimensions, hierarchies and levels.
	 * @param filter    For dimensions, hierarchies and levels only.
	 * @param navigate  For dimensions, hierarchies and levels only.
	 */
	private void setPermissions(DataItem item, int rank, int sort, int filter,
			int navigate) throws MetadataException {
		StructureOfDataItem struct = item.getStructure();
		
		Object[] args = { item.getIntraModelID() };
		
		if (struct == StructureOfDataItem.STRUCTURE_COLUMN ||
				struct == StructureOfDataItem.STRUCTURE_DIMENSION || 
				struct == StructureOfDataItem.STRUCTURE_HIERARCHY ||
				struct == StructureOfDataItem.STRUCTURE_LEVEL) {
			if (rank != 0) {
				// Only 1 allows. Any other non-zero value, such as 2 or -1, prevents.
				boolean supported = rank == 1 ? true : false;
				boolean current_status = item.isActionSupported(DataItemActionType.STEP_RANK);
				if (supported != current_status)
				    item.setActionSupported(DataItemActionType.STEP_RANK, supported);
			}
	
			if (sort != 0) {
				boolean supported = sort == 1 ? true : false;
				// getAllowedSortTypes always adds SORT_NONE for non-measures, so a size above 1
				// means at least one real sort type is enabled. For example, [SORT_NONE] alone
				// means sorting is currently prevented.
				boolean current_status = getAllowedSortTypes(item).size() > 1;
				if (supported != current_status) {
					item.setActionSupported(DataItemActionType.SORT_ASCENDING, supported);
					item.setActionSupported(DataItemActionType.SORT_DESCENDING, supported);
					item.setActionSupported(DataItemActionType.SORT_NONE, supported);
					if (struct != StructureOfDataItem.STRUCTURE_COLUMN) {
						item.setActionSupported(DataItemActionType.SORT_CRITERIA, supported);
						item.setActionSupported(DataItemActionType.SORT_HIERARCHICAL_ASCENDING, supported);
						item.setActionSupported(DataItemActionType.SORT_HIERARCHICAL_DESCENDING, supported);
					}
					
					// Disabling also turned SORT_NONE off above, so it is turned back on here. An
					// item left without SORT_NONE would have no permitted sort state. This must
					// stay after the loop of disables.
					if (!supported)
						item.setActionSupported(DataItemActionType.SORT_NONE, true);
				}
			}
	
			// This check runs after rank and sort have already been set on the item. In
			// updDataItem the item is a clone, so the map's item is untouched when this throws.
			if (struct == StructureOfDataItem.STRUCTURE_COLUMN) {
				// Columns do not support filter and navigate.
				if (filter != 0 || navigate != 0) {
					MessageFormatter message = getMessageFormatter(
							"ProcInfoMaps.Permissions.RankAndSortOnly.fmt.txt", args);
					throw new MetadataException(message);
				}
			}
	
			if (navigate != 0) {
				boolean supported = navigate == 1 ? true : false;
				boolean current_status = item.isActionSupported(DataItemActionType.STEP_NAVIGATE);
				if (supported != current_status)
					item.setActionSupported(DataItemActionType.STEP_NAVIGATE, supported);
			}
	
			if (filter != 0) {
				boolean supported = filter == 1 ? true : false;
				// Only STEP_MEMBER_FILTER is read, but all four filter actions are switched
				// together when it differs from the request.
				boolean current_status = item.isActionSupported(DataItemActionType.STEP_MEMBER_FILTER);
				if (supported != current_status) {
					item.setActionSupported(DataItemActionType.STEP_DATABASED_FILTER, supported);
					item.setActionSupported(DataItemActionType.STEP_DATE_FILTER, supported);
					item.setActionSupported(DataItemActionType.STEP_MEMBER_FILTER, supported);
					item.setActionSupported(DataItemActionType.STEP_MEMBER_PROPERTY_FILTER, supported);
				}
			}
		} else if (struct == StructureOfDataItem.STRUCTURE_MEASURE) {
			// Any non-zero permission on a measure is an error. Structures other than these five
			// are left unchanged without an error.
			if (rank != 0 || sort != 0 || filter != 0 || navigate != 0) {
				MessageFormatter message = getMessageFormatter(
						"ProcInfoMaps.Permissions.NotApplied.fmt.txt", args);
				throw new MetadataException(message);
			}
		}
	}

	/**
	 * Returns the set of allowed sort types for the given data item.
	 *
	 * @param item  Data Item to get sort types from.
	 *
	 * @return List  A List of DataItemActionType objects.
	 */
	private List getAllowedSortTypes(DataItem item) {
		List validActions = item.getSupportedActionsList();
		List allowedSorts = new ArrayList();
		DataItemActionType sortType;
		Iterator actionIterator = validActions.iterator();
		StructureOfDataItem struct = item.getStructure();

		while (actionIterator.hasNext()) {
			sortType = (DataItemActionType) actionIterator.next();

			// Only the four ascending and descending types are collected. SORT_NONE and
			// SORT_CRITERIA from the supported list are skipped, so SORT_NONE appears at most
			// once.
			if (sortType.equals(DataItemActionType.SORT_ASCENDING))
				allowedSorts.add(DataItemActionType.SORT_ASCENDING);
			else if (sortType.equals(DataItemActionType.SORT_DESCENDING))
				allowedSorts.add(DataItemActionType.SORT_DESCENDING);
			else if (sortType.equals(DataItemActionType.SORT_HIERARCHICAL_ASCENDING))
				allowedSorts.add(DataItemActionType.SORT_HIERARCHICAL_ASCENDING);
			else if (sortType.equals(DataItemActionType.SORT_HIERARCHICAL_DESCENDING))
				allowedSorts.add(DataItemActionType.SORT_HIERARCHICAL_DESCENDING);
		}
		// Measures never get SORT_NONE, so a measure's list can be empty.
		if (struct != StructureOfDataItem.STRUCTURE_MEASURE)
			allowedSorts.add(DataItemActionType.SORT_NONE); // adds Sort None for every structure except measures

		return allowedSorts;
	}

	/**
	 * Creates an entity that contains a list of attribute descriptors.
	 * 
	 * @param customProperties An array of {property name, property default value, property description} host object entries.
	 * 
	 * @return com.ralnoro.entities.Entity  A custom property object.
	 */
	private Entity newEntity(String[] customProperties) throws MetadataException {
		AttributeDescriptor attrDesc;
		int i, nAttr;

		// Entries come in triples of name, default and description. Integer division drops a
		// trailing partial triple: a length of 7 gives 2 properties.
		nAttr = customProperties.length /3;

		Entity entity = new Entity();

		AttributeGroupInterface attGroup = entity.getAttributeGroup();

		for (i = 0; i < nAttr; i++) {
			attrDesc = new AttributeDescriptor();
			attrDesc.setVisible(true);
			String name = customProperties[i * 3];
			// A name repeated within the array throws, because earlier triples are already in the
			// group.
			if (attGroup.containsAttributeDescriptorNamed(name, false)) {
				Object[] args = {name};
				MessageFormatter message = getMessageFormatter(
						"ProcInfoMaps.NameNotUnique.fmt.txt", args);
				throw new MetadataException(message);
			}
			attrDesc.setName(customProperties[i * 3]);
			attrDesc.setType(new AttributeType("String", Types.VARCHAR));
			attrDesc.setDefault(customProperties[i * 3 + 1]);

			// A null description is stored as an empty string. The default is passed as given.
			String description = customProperties[i * 3 + 2] == null ? "" : customProperties[i * 3 + 2];
			attrDesc.setDescription(_locale, description);

			// The position i keeps the descriptors in input order.
			attGroup.addAttributeDescriptor(attrDesc, i);
		}

		return entity;
	}

	/**
	 * Validates the ImID if it supplied for changes.
	 *
	 * @param imid  ImID to validate.
	 */
	private void validateImid(String imid)
	throws MetadataException {
		// The ID is rejected as non-unique when the map's generated ID differs from it, ignoring
		// case.
		String imid2 = _map.generateIntraModelID(imid);
		if (!imid.equalsIgnoreCase(imid2)) {
			Object[] args = { imid };
			MessageFormatter errorMsg =
				getMessageFormatter("ProcInfoMaps.NonUniqueID.fmt.txt", args);
			MetadataException e = new MetadataException(errorMsg);
			throw e;
		}
	}

	/**
	 * Update Data Source. Name, ImID and/or description are allowed.
	 *
	 * @param identifier        Identifier for DataSource to update.
	 * @param imid              New ImID. Set to null if not changing.
	 * @param label             New label. Set to null if not changing.
	 * @param description       New description. Set to null if not changing.
	 * @param requiredTable     0 leaves RequiredTable unchanged, 1 sets it to
	 *                          true and any other value sets it to false.
	 *                          Applies to tables only.
	 *
	 * @return String[] array with one element reserved for a warning message;
	 *         it is null here.
	 */
	public String[] updDataSource(String identifier, String imid,
            String label, String description, int requiredTable)
	throws MetadataException, DataServicesException, CloneNotSupportedException {
		DataSource oldDS = null;
		DataSource newDS;
		// The single warning slot is never filled by this method.
		String[] retInfo = { null };

		if (_map == null) {
			MessageFormatter errorMsg =
				getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
			throw new MetadataException(errorMsg);
		}

		oldDS = _map.getDataSourceByID(identifier);
		
		if (oldDS == null) {
			Object[] args = {identifier};
			MessageFormatter message = getMessageFormatter(
					"ProcInfoMaps.InvalidDataSourceId.fmt.txt", args);
			throw new MetadataException(message);
		}

		// Edits go to a clone and are copied back in one step. A validation failure before the
		// copy leaves the map's data source unchanged.
		newDS = (DataSource)oldDS.clone();

		if (imid != null) {
			// An ID equal to the current identifier, ignoring case, skips validation, so a change
			// of case alone is accepted.
			if (!imid.equalsIgnoreCase(identifier))
				validateImid(imid);
			newDS.setIntraModelID(imid);
		}

		if (label != null)
			newDS.setLabel(label);

		if (description != null) {
			newDS.setDescription(description);
		}

		((CopyFromInterface)oldDS).copyFrom(newDS);

		// RequiredTable is applied to oldDS after the copy, and only to tables. Other data sources
		// ignore the value.
		if (requiredTable != 0 && newDS instanceof DataSourceTable) {
			List dsTableList = new ArrayList();
			dsTableList.add(oldDS);
			// 4 marks the table as required, 8 clears the flag
			this.setRequiredTables(dsTableList, requiredTable == 1 ? 4 : 8);
		}
		return retInfo;
	}
	
	/**
	 * Update Data Item.
	 *
	 * @param stringArray  A set of Strings.
	 * <p>
	 * The elements in the array are:
	 * <pre>
	 * [0] Name               - New name for data item.
	 * [1] Expression         - Change the expression for the data item.  Should match the expression
	 *                          type provided or the current expression type.  If an invalid type is supplied
	 *                          an exception will be thrown.
	 * [2] not used
	 * [3] Description        - New description of data item.
	 * [4] Format             - A new format for the data item if applicable. Value must be a valid SAS format.
	 * [5] Aggregation        - Replace the aggregation with a different type for this data item.
	 * [6] not used           - Can have any user defined data
	 * [7] Identifier         - Identifier of the DataItem to update.
	 * [8] Intra-Model ID     - New intra-model id to help identify this element.
	 * </pre>
	 *
	 * @param intArray  A set of integer values.
	 * <p>
	 * The values in the array are:
	 * <pre>
	 * [0] Expression Type - Set the expression type for the data item.  If 0 then do not change the current
	 *                       expression type.  If not 0 then this value must match the type of expression
	 *                       passed in the second element of String array (see [1] above).
	 * <p>
	 * [1] Usage Type - Set a new usage.
	 * <blockquote>
	 * Usage Types:
	 * 0 - do not change the current usage
	 * 1 - Aggregate Data value
	 * 2 - Category
	 * </blockquote>
	 * <p>
	 * [2] Rank                - For columns, dimensions, hierarchies and levels.
	 * [3] Sort                - For columns, dimensions, hierarchies and levels.
	 * [4] Navigate            - For dimensions, hierarchies and levels only.
	 * [5] Filter              - For dimensions, hierarchies and levels only.
	 * <p>
	 * Permissions:
	 * [2]-[5]  Permissions must be set to 0, 1, or 2.
	 * <blockquote>
	 * Values:
	 * 0 - do not change the current values
	 * 1 - Enable or allow the associated function
	 * 2 - Disable or prevent usage of the associated function
	 * </blockquote>
	 * <p>
	 * [6] Add, Update or Delete values for a list of aggregation functions.
	 * <blockquote>
	 * Values:
	 * 0 - do not change the current values
	 * 1 - Add new types to an existing list
	 * 2 - Update current list with these new types (types not listed will be removed)
	 * 3 - Delete the types listed
	 * </blockquote>
	 * [7] Set lookup type.
	 * <blockquote>
	 * Values:
	 * 0 - do not change the current values
	 * 1 - Not Allowed is set as the lookup
	 * 2 - Data Item Lookup is set as the lookup
	 * 3 - A List of Values will be set as lookup possibility.  If the
	 * 		current lookup type is not LOOKUP_BY_LIST_VALUES
	 * 		then you should also supply a new list of values.  Otherwise you only
	 * 		need to supply add/update/delete values for elements in the list.
	 * </blockquote>
	 * [8] Add, Update or Delete values for a lookup list.
	 * <blockquote>
	 * Values:
	 * 0 - do not change the current values
	 * 2 - Add the supplied values, replacing the current ones
	 * 4 - Add the supplied values, keeping the current ones
	 * 8 - Delete the values listed
	 * </blockquote>
	 * [9] Add, Update or Delete values for the custom properties.
	 * <blockquote>
	 * Values:
	 * 0 - do not change the current values
	 * 1 - Clear current list
	 * 2 - Replace the current list with the supplied properties
	 * 4 - Add the supplied properties to the current list
	 * 8 - Delete the values listed
	 * </blockquote>
	 * </pre>
	 *
	 * @param objectArray  A set of String arrays.
	 * <p>
     * The elements in the array are:
	 * <pre>
	 * [0] Aggregation types to add.  If not set then null.
	 * [1] Lookup Values to add, update or delete.  According to action set
	 *     for Element [8] of intArray, this list could be null.
	 * [2] Custom properties to add, update or delete.  According to action set
	 *     for Element [9] of intArray, this list could be null.
	 * [3] Lookup Values to delete.  According to action set for Element [8]
	 *     of intArray, this list could be null.
	 * [4] Custom properties to delete.  According to action set for Elemement
	 *     [9] of intArray, this list could be null.
	 * [5] Aggregation functions to remove.  This list is used only when action
	 *     3 is set for Element [6] in intArray.
	 * </pre>
	 *
	 * @return String[] whose first element holds any warning messages, or null.
	 */
	public String[] updDataItem(String[] stringArray,
            int[] intArray, String[][] objectArray)
	throws MetadataException, DataServicesException, SASFormatException, CloneNotSupportedException {

		// Extract the data item information from the string array.
		RootDataItem dataItem = null;

		// Value of the first element in the String array
		String name = stringArray[0];
		// Value of the second element for the new expression description.
		String expressionText = stringArray[1];
		// Value of the fourth element of the String array
		String desc = stringArray[3];
		// Value of the fifth element of the String array
		String format = stringArray[4];
		// Value of the sixth element of the String array
		String aggregation = stringArray[5];
		// Value of the eighth element of the String array
		String identifier = stringArray[7];
		// Value for ImId attribute set.
		String imid = stringArray[8];

		// Value of the first element in objectArray
		String[] aggregationsToAdd = objectArray[0];
		String[] valuesList = objectArray[1];
		String[] customProperties = objectArray[2];
		String[] valuesToDelete = objectArray[3];
		String[] propertiesToDelete = objectArray[4];
		String[] aggregationsToRemove = objectArray[5];
		
		// Value of the first element in the int array
		int exprType = intArray[0];
		int usageType = intArray[1];
		// Permission values from the int array
		int rank = intArray[2];
		int sort = intArray[3];
		int navigate = intArray[4];
		int filter = intArray[5];
		// Values used for adding, updating or deleting information.
		int actionsOnAggregations = intArray[6];
		int lookupType = intArray[7];
		int actionsOnLookupList = intArray[8];
		int actionsOnCustomProperties = intArray[9];
		
		DataItemActionType actionType = null; // For changing usage type
		
		// Only element 0 is written. Warnings are appended to it, each wrapped in the same "%2z"
		// and "%n" markers.
		String[] retInfo = {null, null};

		if (_map == null) {
			MessageFormatter errorMsg =
				getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
			throw new MetadataException(errorMsg);
		}

		BusinessItem bItem = _map.getBusinessItemByID(identifier);

		if (bItem == null || !(bItem instanceof DataItem)) {
			Object[] args = {identifier};
			MessageFormatter message = getMessageFormatter(
					"ProcInfoMaps.InvalidDataItemId.fmt.txt", args);
			throw new MetadataException(message);
		} else {
			// The new expression is parsed against the map and rejected if it references this item
			// itself. This happens before any change is made.
			if (expressionText != null) {
				StringExpressionUtil stringExpressionUtil = 
					StringExpressionUtil.getInstance();

				((RootDataItem)bItem).getExpression().getExpressionType();
				ExpressionInterface inputExpr = stringExpressionUtil.newExpression(_map, expressionText, exprType, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE);

				List resources = inputExpr.getResources(DataItem.class, 65535);
				if (resources.contains(bItem)) {
					throw new MetadataException(getMessageFormatter(
							"ProcInfoMaps.DataItemExpressionCyclicReference.fmt.txt",
							new Object[] { bItem, inputExpr } ));
				}
			}

			// All edits go to this clone. The map's item changes only at copyFrom near the end, so
			// any exception before then leaves it untouched.
			dataItem = (RootDataItem) bItem.clone();
	
			if (imid != null)
			{
				if (!imid.equalsIgnoreCase(identifier))
					validateImid(imid);
				dataItem.setIntraModelID(imid);
			}
	
			// Kept to detect a type change later, when deciding whether the format must be
			// recomputed.
			int savedDataItemType = dataItem.getExpressionType();
	
			// non-relational maps accept only expression types 0, 2 and 3
			if (_hasDataSource && !_isRelational) {
				// The check uses exprType as passed, before 0 is replaced with the current type
				// below.
				if (exprType != 0 &&
						exprType != 2 &&
						exprType != 3) {
	
					MessageFormatter errorMsg =
						getMessageFormatter("ProcInfoMaps.InvalidExprType.txt");
					throw new MetadataException(errorMsg);
				}
			}
	
			if (name != null) {
				dataItem.setLabel(name);			
			}
			
			boolean actionTypeChanged = false;
	
			// attempt to reset the action usage for the dataItem
			actionType = dataItem.getUsage();
			// Any usage code other than the current one flips between aggregate and category. For
			// example, an aggregate item with usageType 2 or 5 becomes a category. Items with
			// other usages are not changed.
			if (usageType != 0) {
				if (actionType == DataItemActionType.USAGE_AGGREGATE) {
	
					if (usageType != 1) {
						actionTypeChanged = true;
						actionType = DataItemActionType.USAGE_CATEGORY;
					}
				} else if (actionType == DataItemActionType.USAGE_CATEGORY) {
	
					if (usageType != 2) {
						actionTypeChanged = true;
						actionType = DataItemActionType.USAGE_AGGREGATE;
					}
				}
			}
	
			if (actionTypeChanged)
				dataItem.setUsage(actionType);
	
			String savedFormat = dataItem.getFormat();
			boolean newType = false;
			
			// Either input alone triggers a rebuild. A missing text is taken from the current
			// expression, and a type of 0 means the current type.
			if (expressionText != null || exprType != 0) {
				ExpressionInterface currentExpression = dataItem.getExpression();
			
				int type = currentExpression.getExpressionType();
				if (expressionText == null) 
					expressionText = StringExpressionUtil.getInstance().getText(currentExpression);
					
				if (exprType == 0) {
					exprType = type;
				}
				else if (exprType != type)
					newType = true;
				
				StructureOfDataItem struct = dataItem.getStructure();
				if (struct == StructureOfDataItem.STRUCTURE_COLUMN ||
						struct == StructureOfDataItem.STRUCTURE_DIMENSION ||
						struct == StructureOfDataItem.STRUCTURE_HIERARCHY ||
						struct == StructureOfDataItem.STRUCTURE_LEVEL) {
					// Unset permissions are filled from the item's current state. The permission
					// step after the expression change then reapplies them. Sort status is read
					// from SORT_ASCENDING only.
					if (rank == 0)
						rank = dataItem.isActionSupported(DataItemActionType.STEP_RANK) ? 1 : 2;
					if (sort == 0)
						sort = dataItem.isActionSupported(DataItemActionType.SORT_ASCENDING) ? 1 : 2;
					if (struct != StructureOfDataItem.STRUCTURE_COLUMN) {
						if (filter == 0)
							filter = dataItem.isActionSupported(DataItemActionType.STEP_MEMBER_FILTER) ? 1 : 2;
						if (navigate == 0)
							navigate = dataItem.isActionSupported(DataItemActionType.STEP_NAVIGATE) ? 1 : 2;
					}
				}
	
				// Save aggregation information
				Function savedAggregation = dataItem.getAggregationType();
				List supportedAggregations = dataItem.getSupportedAggregationTypesList();
				List oldValidAggregations = dataItem.getValidAggregationTypes();

				String warning = setDataItemExpression(dataItem, expressionText, exprType);
				if (warning != null)
					retInfo[0] = retInfo[0] == null ? warning : retInfo[0] + warning;

				// Reset original data item format.
				dataItem.setFormat(savedFormat);
	
				// Reset the action usage if necessary.
				if (dataItem.getUsage() == DataItemActionType.USAGE_DETAIL)
					dataItem.setUsage(actionType);

				List validAggregations = dataItem.getValidAggregationTypes();
				// When the set of valid functions is unchanged, the old per-function support is
				// kept. Otherwise every valid function is enabled.
				boolean retainAggregations = validAggregations.equals(oldValidAggregations);				

				// Keep the original list of supported aggregation functions, if possible
				for (int i = 0; i < validAggregations.size(); i++) {
					Function function = (Function)validAggregations.get(i);
				
					if (retainAggregations) {
						if (supportedAggregations.contains(function))
							dataItem.setAggregationTypeSupported(function, true);
						else
							dataItem.setAggregationTypeSupported(function, false);
					} else {
						/* Initialize and guarantee something that works. */
						dataItem.setAggregationTypeSupported(function, true);
					}

					// Comparison is by identity. Setting savedAggregation to null records that the
					// old aggregation is still valid and has been restored.
					if (function == savedAggregation) {
						dataItem.setAggregationType(savedAggregation);
						savedAggregation = null;
					}
				}
				
				// The old aggregation is no longer valid and none was supplied, so
				// configureAggFunctions sets one.
				if (savedAggregation != null && aggregation == null)
					configureAggFunctions(dataItem);
			}
			
			if (newType) {
				String[] args = {dataItem.getIntraModelID()};
            	String warning = "%2z" +
            	    getMessage("ProcInfoMaps.SettingsChanged.fmt.txt", args) +
            	    "%n";
        	    retInfo[0] = retInfo[0] == null ? warning : retInfo[0] + warning;
            }
	
			if (desc != null)
				dataItem.setDescription(desc);
	
			// set the lookup type  on the dataItem
			// If the lookup is a list then either in the dataItem, or the list,
			// empty the element(s) which have been deleted.  Then add the new values or update
			// existing elements.  Finally set the lookup type on the dataItem to be the
			// new list
			if (lookupType > 0) {
				Lookup oldLookup = dataItem.getLookupType();
				Object newLookup = null;
				
	             // Values above 3 match no case and leave the lookup unchanged.
	             switch (lookupType) {
	                 case 1:
	                     // Already this kind of lookup, so the current one is kept and newLookup
	                     // stays null.
	                     if (oldLookup instanceof LookupNotAllowed)
	                         break;
	                     newLookup = new LookupNotAllowed();
	                     break;
	                 case 2:
        	             if ((Object) oldLookup instanceof LookupByDataItem)
        	                 break;
        	             newLookup = new LookupByDataItem();
        	             break;
        	         case 3: // List
        	             LookupList oldLookupList = null;
        	             LookupList lookupList;
        	             if ((Object) oldLookup instanceof LookupList) {
        	                 lookupList = oldLookupList = (LookupList) (Object) oldLookup;
        	             } else {
        	                 lookupList = new LookupList();
        	             }
        	             
        	             newLookup = lookupList;
        	             
        	             // Deletes run before adds, so a value both deleted and supplied ends up
        	             // present. Deleting from a list that did not exist only adds a warning.
        	             if ((actionsOnLookupList & 8) == 8 && valuesToDelete != null) {
                             if (oldLookupList == null) {
                                 Object[] args = {identifier};
                                 String warning = "%2z" +
                                     getMessage("ProcInfoMaps.NoDataItemCustomValues.fmt.txt", args) +
                                     "%n";
                                 retInfo[0] = retInfo[0] == null ? warning : retInfo[0] + warning;
                             } else {
                                 deleteLookupValues(lookupList, valuesToDelete);
                             }
        	             }
        	             
        	             // Flags are tested as bits, so 6 runs both the replace and the keep
        	             // branch.
        	             if ((actionsOnLookupList & 2) == 2)
        	                 addLookupValues(lookupList, valuesList, true);
        	             if ((actionsOnLookupList & 4) == 4 && valuesList != null)
        	                 addLookupValues(lookupList, valuesList, false);
        	                 
        	             // An empty list, new or emptied by deletes, is replaced by
        	             // LookupNotAllowed for relational maps and LookupByDataItem otherwise.
        	             if (lookupList.getValuesList().size() == 0) {
        	                 if (_isRelational) {
        	                     newLookup = new LookupNotAllowed();
        	                 } else {
        	                     newLookup = new LookupByDataItem();
        	                 }
        	             }
        	             break;
	             }
	
	             if (newLookup != null)
	                 dataItem.setLookupType((Lookup) newLookup);
			}
	
			// add/update or delete aggregate functions
			if (dataItem.getUsage() != DataItemActionType.USAGE_AGGREGATE) {
				if ((actionsOnAggregations != 0 || aggregation != null)) {
					Object[] args = {dataItem.getIntraModelID()};
					MessageFormatter errorMsg =
						getMessageFormatter("ProcInfoMaps.NoAggregation.fmt.txt", args);
					throw new MetadataException(errorMsg);
				}
			}
		
			if (aggregation != null || actionsOnAggregations != 0) {
				setAggregateForUpdate(dataItem, aggregation, aggregationsToAdd,
						aggregationsToRemove, actionsOnAggregations);
			}
	
			// An empty format string is treated like null.
			if (format != null && format.length() > 0) {
				boolean validFormat = isValidFormat(dataItem, format, true);
				if(!validFormat) {
					Object[] args = {format, dataItem.getIntraModelID()};
					MessageFormatter message = getMessageFormatter(
							"ProcInfoMaps.InvalidFormat.fmt.txt", args);
					throw new MetadataException(message);
				}
				dataItem.setFormat(format);
			}
			else {
				// With no format given, the current format survives a type change only while it is
				// still valid for the new type.
				if ((dataItem.getExpressionType() != savedDataItemType) || newType) {              
					String currentFormat = dataItem.getFormat();
					if (currentFormat == null || !isValidFormat(dataItem, currentFormat, false))
						setFormatValue(dataItem);
				}
			}
				
			// When all four are 0, permissions are left alone.
			if (rank != 0 || sort != 0 || filter != 0 || navigate != 0)
				setPermissions(dataItem, rank, sort, filter, navigate);
	
			Entity entity = (Entity) dataItem.getExtendedAttributes();
			boolean emptyList = entity == null;
			
			// Flag order is clear (1), delete (8), replace (2), then add (4). Clearing first makes
			// a delete in the same call produce a warning.
			if ((actionsOnCustomProperties & 1) == 1) {
                dataItem.setExtendedAttributes(null);
                emptyList = true;
			}
			
			if ((actionsOnCustomProperties & 8) == 8 && propertiesToDelete != null) {
				if (!emptyList) {	
					deleteCustomAttributes(entity, propertiesToDelete);
				} else {
					Object[] args = {identifier};
					String warning = "%2z" +
					    getMessage("ProcInfoMaps.NoDataItemCustomAttributes.fmt.txt", args) +
					    "%n";
					retInfo[0] = retInfo[0] == null ? warning : retInfo[0] + warning;
				}
			}
			
			// Replace builds a fresh entity from customProperties and ignores any earlier clear or
			// delete.
			if ((actionsOnCustomProperties & 2) == 2) {
                Entity entityAttr = newEntity(customProperties);
                dataItem.setExtendedAttributes(entityAttr);
			}
			
			if ((actionsOnCustomProperties & 4) == 4 && customProperties != null) {
                Entity entity2 = addCustomAttributes(entity, customProperties);
                // Extended attributes are reset only when addCustomAttributes returns a different
                // entity than it was given.
                if (entity2 != entity) {
                    dataItem.setExtendedAttributes(entity2);
                }
			}
	
			((CopyFromInterface)bItem).copyFrom(dataItem);

			// The name is checked after the copy back. A duplicate only adds a warning and never
			// throws.
			if (name != null) {
				MapFolder mapFolder = _map.getMapFolderContaining(bItem);
				String warning = checkDuplicateName(dataItem.getIntraModelID(), name,
                        RootDataItem.class, mapFolder);
                if (warning != null)
				    retInfo[0] = retInfo[0] == null ? warning : retInfo[0] + warning;
			}

			return retInfo;
		}
	}
}

package com.ralnoro.iquery.baseinteg;
import com.ralnoro.entities.AttributeDescriptor;
import com.ralnoro.entities.AttributeGroupInterface;
import com.ralnoro.entities.AttributeType;
import com.ralnoro.entities.Entity;
import com.ralnoro.iquery.dataservices.DataServicesException;
import com.ralnoro.iquery.dataservices.IQDataServices;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.CopyFromInterface;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.Lookup;
import com.ralnoro.iquery.metadata.business.LookupByDataItem;
import com.ralnoro.iquery.metadata.business.LookupList;
import com.ralnoro.iquery.metadata.business.LookupNotAllowed;
import com.ralnoro.iquery.metadata.business.MapFolder;
import com.ralnoro.iquery.metadata.business.RootDataItem;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.metadata.serverprop.Function;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatException;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.session.SessionContextInterface;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Proc methods for information maps.
 */
public class ProcInfoMaps {
	private SessionContextInterface _session;
	private InformationMap _map = null;
	private boolean _isRelational;
	private boolean _hasDataSource;
	private boolean _noVerify = false;
	private IQDataServices _dataServices = null;
	private static final Logger _infoLogger = Logger.getLogger(ProcInfoMaps.class);

	/**
	 * Given custom properties descriptions, set up an empty entity with the
	 * custom properties set to the specified default values.
	 * 
	 * @param customProperties
	 *            array in the form {name1, default1, description1, name2,
	 *            default2, ....}. A null description is equivalent
	 *            to "".
	 * @return the new entity
	 */
	private Entity newEntity(String[] customProperties)
			throws MetadataException {
		// Properties come in triples, so a trailing partial triple is ignored; for example, a
		// length of 7 gives 2 attributes and the last element is never read.
		int nAttr = customProperties.length / 3;
		Entity entity = new Entity();

		AttributeGroupInterface attGroup = entity.getAttributeGroup();
		for (int i = 0; i < nAttr; i++) {
			AttributeDescriptor attrDesc = new AttributeDescriptor();

			// default setting
			attrDesc.setVisible(true);

			String name = customProperties[i * 3];
			// A name repeated within the array throws, so no partly built entity is returned.
			if (attGroup.containsAttributeDescriptorNamed(name, false)) {
				MessageFormatter message = BaseIntegResourceBundle
						.getMessageFormatter(
								"ProcInfoMaps.NameNotUnique.fmt.txt", name);
				throw new MetadataException(message);
			}
			attrDesc.setName(customProperties[i * 3]);

			attrDesc.setType(new AttributeType("String", Types.VARCHAR));
			attrDesc.setDefault(customProperties[i * 3 + 1]);

			String description = customProperties[i * 3 + 2] == null ? ""
					: customProperties[i * 3 + 2];
			Locale viewerLocale = LocaleUtilities
					.getDefaultViewerLocale(_session);
			attrDesc.setDescription(viewerLocale, description);

			Locale computationalLocale = getComputationalLocale();
			// The description is stored once when both locales are equal, and under each locale
			// otherwise.
			if (!viewerLocale.equals(computationalLocale)) {
				attrDesc.setDescription(computationalLocale, description);
			}

			// Index i keeps the attributes in input order.
			attGroup.addAttributeDescriptor(attrDesc, i);
		}
		return entity;
	}

	/**
	 * Validate that the specified imid is unique.
	 * 
	 * @param imid
	 * @throws MetadataException
	 */
	private void validateImid(String imid) throws MetadataException {
		// An ID counts as unique only when generateIntraModelID returns it unchanged, ignoring
		// case. Any altered result is treated as already taken.
		String imid2 = _map.generateIntraModelID(imid);
		if (!imid.equalsIgnoreCase(imid2)) {
			// says it is not unique ?
			MessageFormatter errorMsg = BaseIntegResourceBundle
					.getMessageFormatter("ProcInfoMaps.NonUniqueID.fmt.txt",
							imid);
			MetadataException e = new MetadataException(errorMsg);
			throw e;
		}
	}

	/**
	 * This proc method allows the user to modify (update) a data source in the
	 * information map.
	 * 
	 * @param identifier
	 *            The IntraModelID of the DataSource being modified.
	 * @param imid
	 *            The new IntraModelID
	 * @param label
	 *            The new name
	 * @param description
	 *            The new description
	 * @param requiredTable
	 *            1 = false, 2 = true, 0 = don't change
	 * @return Information, can be null
	 * @throws MetadataException
	 * @throws DataServicesException
	 */
	public String[] updDataSource(String identifier, String imid,
			String label, String description, int requiredTable)
			throws MetadataException, DataServicesException,
			CloneNotSupportedException {

		// No information is produced, so the single slot is always returned as null.
		String[] retInfo = { null };

		_infoLogger.info("In updDataSource() method.");

		if (_map == null) {
			MessageFormatter errorMsg = BaseIntegResourceBundle
					.getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
			throw new MetadataException(errorMsg);
		}

		DataSource oldDS = _map.getDataSourceByID(identifier);
		if (oldDS == null) {
			MessageFormatter message = BaseIntegResourceBundle
					.getMessageFormatter(
							"ProcInfoMaps.InvalidDataSourceId.fmt.txt",
							identifier);
			throw new MetadataException(message);
		}

		// Work on a clone, then copy the changes back to the original.
		DataSource newDS = (DataSource) oldDS.clone();
		if(imid!=null) {
			// The uniqueness check is skipped when the new ID matches the current one ignoring
			// case, so a change of case alone is allowed.
			if (!imid.equalsIgnoreCase(identifier)) {
				validateImid(imid);
			}
			newDS.setIntraModelID(imid);
		}
		if(label!=null)
			newDS.setLabel(label);
		if(description!=null)
			newDS.setDescription(description);
		
		// copy back to original.
		((CopyFromInterface) oldDS).copyFrom(newDS);

		// A value of 0 leaves the required state unchanged; 1 is passed on as 4 and 2 as 8. The
		// list holds the map's own source, which copyFrom has already updated.
		if (requiredTable != 0
				&& (newDS instanceof DataSourceTable)) {
			List dsTableList = new ArrayList();
			dsTableList.add(oldDS);
			setRequiredTables(dsTableList,
					requiredTable == 1 ? 4 : 8);
		}

		_infoLogger.info("On return from updDataSource() method.");

		return retInfo;
	}

	/**
	 * Updates the data item whose IntraModelID is given in stringArray[7].
	 * 
	 * @param stringArray
	 *            name, expression text, (unused), description, format,
	 *            aggregation, (unused), identifier, new imid
	 * @param intArray
	 *            expression type, usage type, rank, sort, navigate, filter,
	 *            actions on aggregations, lookup type, actions on lookup list,
	 *            actions on custom properties
	 * @param objectArray
	 *            aggregations to add, lookup values, custom properties,
	 *            lookup values to delete, custom properties to delete,
	 *            aggregations to remove
	 * @return warnings, can be null
	 */
	public String[] updDataItem(String[] stringArray, int[] intArray,
			String[][] objectArray) throws MetadataException,
			DataServicesException, SASFormatException,
			CloneNotSupportedException {
		// Indexes 2 and 6 of stringArray are never read.
		checkStringArraySize(stringArray, 9);
		checkIntArraySize(intArray, 10);
		checkObjectArraySize(objectArray, 6);

		RootDataItem dataItem = null;

		// Pull out of the arrays
		String name = (String) stringArray[0];
		String expressionText = (String) stringArray[1];
		String desc = (String) stringArray[3];
		String format = (String) stringArray[4];
		String aggregation = (String) stringArray[5];
		String identifier = (String) stringArray[7];
		String imid = (String) stringArray[8];

		String[] aggregationsToAdd = (String[]) objectArray[0];
		String[] valuesList = (String[]) objectArray[1];
		String[] customProperties = (String[]) objectArray[2];
		String[] valuesToDelete = (String[]) objectArray[3];
		String[] propertiesToDelete = (String[]) objectArray[4];
		String[] aggregationsToRemove = (String[]) objectArray[5];

		int exprType = intArray[0];
		int usageType = intArray[1];

		int rank = intArray[2];
		int sort = intArray[3];
		int navigate = intArray[4];
		int filter = intArray[5];

		int actionsOnAggregations = intArray[6];
		int lookupType = intArray[7];

		int actionsOnLookupList = intArray[8];
		int actionsOnCustomProperties = intArray[9];

		DataItemActionType actionType = null;

		String[] retInfo = { null, null };
		String warning;

		_infoLogger.info("In updDataItem() method.");

		if (_map == null) {
			MessageFormatter errorMsg = BaseIntegResourceBundle
					.getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
			throw new MetadataException(errorMsg);
		}

		BusinessItem bItem = _map.getBusinessItemByID(identifier);
		if ((bItem != null) && (bItem instanceof DataItem)) {
			// The cycle check parses the text against the map's item before cloning, so a
			// self-reference fails before any change is made.
			if (expressionText != null) {
				((RootDataItem) bItem).getExpression()
						.getExpressionType();
				int inputExpressionType = exprType;
				ExpressionInterface inputExpr;
				inputExpr = StringExpressionUtil.getInstance().newExpression(
						_map, expressionText, inputExpressionType,
						ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE);
				// the new expression must not refer to the data item itself
				List resources = inputExpr.getResources(DataItem.class,
						65535);
				if (resources.contains(bItem)) {
					throw new MetadataException(BaseIntegResourceBundle
							.getMessageFormatter(
									"ProcInfoMaps.DataItemExpressionCyclicReference.fmt.txt",
									bItem, inputExpr));
				}
			}

			dataItem = (RootDataItem)bItem.clone();
			
			if(imid!=null) {
				if (!imid.equalsIgnoreCase(identifier)) {
					validateImid(imid);
				}
				dataItem.setIntraModelID(imid);
			}			

			int savedDataItemType = dataItem.getExpressionType();

			// determine if changing expression type is valid or not
			if (_hasDataSource && !_isRelational && exprType != 0
					&& exprType != 2
					&& exprType != 3) {
				MessageFormatter errorMsg = BaseIntegResourceBundle
						.getMessageFormatter("ProcInfoMaps.InvalidExprType.txt");
				throw new MetadataException(errorMsg);
			}

			if (name != null)
				dataItem.setLabel(name);

			boolean actionTypeChanged = false;
			actionType = dataItem.getUsage();
			// A usageType of 0 keeps the usage. Any nonzero value other than 1 turns an aggregate
			// item into a category, and any value other than 2 turns a category into an aggregate.
			// Other usages are left as they are.
			if (usageType != 0) {
				if (actionType == DataItemActionType.USAGE_AGGREGATE) {
					if (usageType != 1) { // not a = aggregate
						actionTypeChanged = true;
						actionType = DataItemActionType.USAGE_CATEGORY;
					}
				} else if (actionType == DataItemActionType.USAGE_CATEGORY) {
					if (usageType != 2) { // not t = category
						actionTypeChanged = true;
						actionType = DataItemActionType.USAGE_AGGREGATE;
					}
				}
			}

			if (actionTypeChanged)
				dataItem.setUsage(actionType);

			String savedFormat = dataItem.getFormat();
			boolean newType = false;
			if (expressionText != null || exprType != 0) {
				ExpressionInterface currentExpression = dataItem
						.getExpression();
				int type = currentExpression.getExpressionType();
				// When only the type is given, the current text is reused under the new type.
				if (expressionText == null) {
					// invoke getText on the Expression to get the text
					expressionText = StringExpressionUtil.getInstance()
							.getText(currentExpression);
				}
				// A type of 0 keeps the current type. A different type sets newType, which later
				// adds a warning and rechecks the format.
				if (exprType == 0) {
					exprType = type;
				} else if (exprType != type) {
					newType = true;
				}

				StructureOfDataItem struct = dataItem.getStructure();
				if (struct == StructureOfDataItem.STRUCTURE_COLUMN
						|| struct == StructureOfDataItem.STRUCTURE_DIMENSION
						|| struct == StructureOfDataItem.STRUCTURE_HIERARCHY
						|| struct == StructureOfDataItem.STRUCTURE_LEVEL) {

					// A zero permission is filled with the item's current state, 1 if supported
					// and 2 if not, so setPermissions re-applies it after the expression change.
					// Filter and navigate are filled only for dimension, hierarchy and level
					// structures.
					if (rank == 0) {
						rank = dataItem
								.isActionSupported(DataItemActionType.STEP_RANK) ? 1
								: 2;
					}
					if (sort == 0) {
						sort = dataItem
								.isActionSupported(DataItemActionType.SORT_ASCENDING) ? 1
								: 2;
					}
					if (struct != StructureOfDataItem.STRUCTURE_COLUMN) {
						if (filter == 0) {
							filter = dataItem
									.isActionSupported(DataItemActionType.STEP_MEMBER_FILTER) ? 1
									: 2;
						}
						if (navigate == 0) {
							navigate = dataItem
									.isActionSupported(DataItemActionType.STEP_NAVIGATE) ? 1
									: 2;
						}
					}
				}

				// Read before setDataItemExpression, because setting the expression may change the
				// current aggregation.
				Function savedAggregation = dataItem.getAggregationType();
				// save supported agg types list AFTER clone
				List supportedAggregations = dataItem
						.getSupportedAggregationTypesList();
				// list of valid aggregation types before expr change
				List oldValidAggregations = dataItem.getValidAggregationTypes();

				String warning1 = setDataItemExpression(dataItem, expressionText,
						exprType);
				if (warning1 != null) {
					retInfo[0] = retInfo[0] == null ? warning1 : retInfo[0]
							+ warning1;
				}

				dataItem.setFormat(savedFormat); // expression changed, restore
													// it
				// for updDataItem, need to change the usage type because the
				// expression types may have changed
				if (dataItem.getUsage() == DataItemActionType.USAGE_DETAIL) {
					dataItem.setUsage(actionType);
				}

				// Now that we have the expression set, the aggregation types
				// may have rules based on it. Therefore we must get the new
				// validAggregations and reconcile with the old aggregations
				// list.
				List validAggregations = ((RootDataItem) dataItem)
						.getValidAggregationTypes();
				// Now reconcile our new aggregations with our old
				// aggregations, if we're simply turning on/off existing
				// aggregations preserve that list. If the set of valid
				// aggregations has changed (i.e. .equals() returns false)
				// then set all valid aggregations "on".
				boolean retainAggregations = true;
				// The new valid list is compared with the one taken before the expression change.
				// If they are equal, each function keeps its previous on/off state; otherwise
				// every valid function is switched on.
				retainAggregations = validAggregations.equals(oldValidAggregations);
				for (int i = 0; i < validAggregations.size(); i++) {
					Function function = (Function) validAggregations.get(i);
					if (retainAggregations) {
						if (supportedAggregations.contains(function))
							dataItem.setAggregationTypeSupported(function, true);
						else
							dataItem.setAggregationTypeSupported(function,
									false);
					} else
						dataItem.setAggregationTypeSupported(function, true);

					// Now that it's supported, can set current.
					if (function == savedAggregation) {
						dataItem.setAggregationType(savedAggregation);
						// Cleared once it has been re-applied, so a non-null value after the loop
						// means the old aggregation is no longer valid.
						savedAggregation = null;
					}
				}

				// If we have an existing aggregation not in the new list of
				// available aggregations, and no aggregation was specified,
				// pick something arbitrary for aggregation.
				if ((savedAggregation != null) && (aggregation == null)) {
					configureAggFunctions(dataItem);
				}

			} // end of if(expressionText ...)

			// warn that the settings changed with the new expression type
			if (newType) {
				MessageFormatter message = BaseIntegResourceBundle
						.getMessageFormatter("ProcInfoMaps.SettingsChanged.fmt.txt",
										dataItem.getIntraModelID());
				// Warnings are wrapped as "%2z" + text + "%n" and appended to slot 0; slot 1 is
				// never filled.
				warning = "%2z" + message + "%n";
				if (retInfo[0] == null) {
					retInfo[0] = warning;
				} else {
					retInfo[0] = retInfo[0] + warning;
				}
			}

			if (desc != null) {
				dataItem.setDescription(desc);
			}

			// Values below 1 leave the lookup unchanged. Values 1 and 2 replace it only when its
			// kind differs, and 3 edits an existing list in place or starts a new one.
			if (lookupType > 0) {
				Lookup oldLookup = dataItem.getLookupType();
				Object lookupType_clazz = null;
				switch (lookupType) {
				case 1:
					if (!(oldLookup instanceof LookupNotAllowed))
						lookupType_clazz = new LookupNotAllowed();
					break;
				case 2:
					if (!((Object) oldLookup instanceof LookupByDataItem))
						lookupType_clazz = new LookupByDataItem();
					break;
				case 3:
					LookupList oldLookupList = null;
					LookupList lookupList;
					if ((Object) oldLookup instanceof LookupList) {
						lookupList = oldLookupList = (LookupList) (Object) oldLookup;
					} else {
						lookupList = new LookupList();
					}

					lookupType_clazz = lookupList;

					// Deletion runs before both additions, so a value that is both deleted and
					// added in one call ends up present.
					if ((actionsOnLookupList & 8) == 8
							&& valuesToDelete != null) {
						// Deleting from an item without a value list produces a warning, not an
						// error.
						if (oldLookupList == null) {
							MessageFormatter message = BaseIntegResourceBundle
									.getMessageFormatter(
											"ProcInfoMaps.NoDataItemCustomValues.fmt.txt",
											identifier);
							warning = "%2z" + message + "%n";
							if (retInfo[0] == null) {
								retInfo[0] = warning;
							} else {
								retInfo[0] = retInfo[0] + warning;
							}
						} else {
							deleteLookupValues(lookupList, valuesToDelete);
						}
					}

					if ((actionsOnLookupList & 2) == 2) {
						addLookupValues(lookupList, valuesList, true);
					}

					if ((actionsOnLookupList & 4) == 4 && valuesList != null) {
						addLookupValues(lookupList, valuesList, false);
					}

					// An empty value list after the edits disables lookup: LookupNotAllowed for
					// relational maps and LookupByDataItem otherwise.
					if (lookupList.getValuesList().size() == 0) {
						// lookup is disabled
						if (_isRelational)
							lookupType_clazz = new LookupNotAllowed();
						else
							lookupType_clazz = new LookupByDataItem();
					}
					break;
				default:
					break;
				}
				if (lookupType_clazz != null)
					dataItem.setLookupType((Lookup) lookupType_clazz);
			}

			// Checked after the usage and expression changes, so a usage switched in this same
			// call counts. Aggregation settings on a non-aggregate item are an error rather than
			// being ignored.
			if (dataItem.getUsage() != DataItemActionType.USAGE_AGGREGATE) {
				if (actionsOnAggregations != 0 || aggregation != null) {
					MessageFormatter errorMsg = BaseIntegResourceBundle
							.getMessageFormatter(
									"ProcInfoMaps.NoAggregation.fmt.txt",
									dataItem.getIntraModelID());
					throw new MetadataException(errorMsg);
				}
			}

			if (aggregation != null || actionsOnAggregations != 0) {
				setAggregateForUpdate(dataItem, aggregation, aggregationsToAdd,
						aggregationsToRemove, actionsOnAggregations);
			}

			boolean validFormat;
			// An empty format resets the format to null, and a non-empty one must be valid or the
			// call throws.
			if (format != null ) {
				if (!format.isEmpty()) {
					validFormat = isValidFormat(dataItem, format, true );
					if (!validFormat) {
						MessageFormatter message = BaseIntegResourceBundle
								.getMessageFormatter(
										"ProcInfoMaps.InvalidFormat.fmt.txt",
										format,
										dataItem.getIntraModelID());
							throw new MetadataException(message);
					}
					dataItem.setFormat(format);
				} else {
					// the format needs to be reset.
					dataItem.setFormat(null);
				}

			} else if(dataItem.getExpressionType() != savedDataItemType || newType) {
				// The expression type changed: keep the current format only
				// if it is still valid.
				String currentFormat = dataItem.getFormat();
				if (currentFormat == null
						|| !isValidFormat(dataItem, currentFormat, false)) {
					setFormatValue(dataItem);
				}
			}
			if (rank != 0 || sort != 0 || filter != 0 || navigate != 0) {
				setPermissions(dataItem, rank, sort, filter, navigate);
			}

			Entity entity = (Entity) dataItem.getExtendedAttributes();
			boolean emptyList = entity == null;

			// Custom property flags run in this order: 1 clears, 8 deletes, 2 replaces with a new
			// entity, 4 adds. After flag 1, a delete only produces a warning.
			if ((actionsOnCustomProperties & 1) == 1) {
				dataItem.setExtendedAttributes(null);
				emptyList = true;
			}

			if ((actionsOnCustomProperties & 8) == 8
					&& propertiesToDelete != null) {
				if (emptyList) {
					MessageFormatter message = BaseIntegResourceBundle
							.getMessageFormatter("ProcInfoMaps.NoDataItemCustomAttributes.fmt.txt",
									identifier);

					warning = "%2z" + message + "%n";
					if (retInfo[0] == null) {
						retInfo[0] = warning;
					} else {
						retInfo[0] = retInfo[0] + warning;
					}

				} else {
					deleteCustomAttributes(entity, propertiesToDelete);
				}
			}

			if ((actionsOnCustomProperties & 2) == 2) {
				Entity entityAttr = newEntity(customProperties);
				dataItem.setExtendedAttributes(entityAttr);
			}

			if ((actionsOnCustomProperties & 4) == 4 && customProperties != null) {
				// addCustomAttributes
				Entity entity2 = addCustomAttributes(entity, customProperties);
				if (entity2 != entity) // a new entity may have been created
					dataItem.setExtendedAttributes(entity2);
			}
		
			
			((CopyFromInterface) bItem).copyFrom(dataItem);
			

			
			// The duplicate-name check runs after copying back and looks up the folder of the
			// map's own item; a clash only yields a warning.
			if (name != null) {
				MapFolder mapFolder = _map.getMapFolderContaining(bItem);
				String warning1 = checkDuplicateName(dataItem.getIntraModelID(), name, RootDataItem.class, mapFolder);
				if (warning1 != null) {
					retInfo[0] = retInfo[0] == null ? warning1
							: retInfo[0] + warning1;
				}
			}

			_infoLogger.info("On return from updDataItem() method.");
			return retInfo;
		} else {
			// Unknown IDs and IDs of items other than data items both end here.
			MessageFormatter message = BaseIntegResourceBundle
					.getMessageFormatter(
							"ProcInfoMaps.InvalidDataItemId.fmt.txt",
							identifier);
			throw new MetadataException(message);
		}

	}

	/**
	 * Update the filter data in the map.
	 * 
	 * @param filterName
	 *            filter name
	 * @param condition
	 *            filter condition
	 * @param description
	 *            filter description
	 * @param imid
	 *            filter IMID
	 * @param actionOnCustomProperties
	 *            filter custom attribute handling
	 * @param customProperties
	 *            filter custom attributes
	 * @param propertiesToDelete
	 *            names of properties to be deleted
	 * @param hidden
	 *            whether the filter is hidden
	 * @throws MetadataException
	 *             if thrown by the DS classes
	 */
	public String[] updFilter(String identifier, String filterName,
			String condition, String description, String imid,
			int actionOnCustomProperties, String[] customProperties,
			String[] propertiesToDelete, boolean hidden)
			throws MetadataException, DataServicesException,
			CloneNotSupportedException {

		FilterItem filterItem = null;
		String[] retInfo = { null };

		_infoLogger.info("In updFilter() method.");
		if (_map == null) {
			MessageFormatter errorMsg = BaseIntegResourceBundle
					.getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
			throw new MetadataException(errorMsg);
		}

		BusinessItem bItem = _map.getBusinessItemByID(identifier);
		
		if ((bItem != null) && (bItem instanceof FilterItem)) {
			filterItem = (FilterItem)bItem.clone();
			
			if (imid != null) {
				if (!imid.equalsIgnoreCase(identifier)) {
					validateImid(imid);
				}
				filterItem.setIntraModelID(imid);
			}

			if (filterName != null)
				filterItem.setLabel(filterName);

			if (description != null)
				filterItem.setDescription(description);

			boolean isHidden = filterItem.isHidden();
			// Hidden has no "no change" value, so every call applies it.
			if (isHidden != hidden) {
				filterItem.setIsHidden(hidden);
			}

			if (condition != null) {
				// Relational maps parse the condition as a predicate; others parse it into a
				// member filter expression.
				if (_isRelational) {
					ExpressionInterface expression = IQModelImplUtilities
							.newPredicate(_map, condition,
									ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE);
					filterItem.setExpression(expression);
				} else {
					ResourceAwareStringExpression rase = (ResourceAwareStringExpression) StringExpressionUtil
							.getInstance().newExpression(_map, condition);
					MemberFilterExpression filterExpression = parseForMemberFilterExpression(rase);
					filterItem.setExpression(filterExpression);
				}
			}
			 
			Entity entity = (Entity) filterItem.getExtendedAttributes();
			boolean emptyList = entity == null;
			// Same flag order as in updDataItem: 1 clears, 8 deletes, 2 replaces, 4 adds.
			if ((actionOnCustomProperties & 1) == 1) {
				filterItem.setExtendedAttributes(null);
				emptyList = true;
			}

			if ((actionOnCustomProperties & 8) == 8
					&& propertiesToDelete != null) {
				if (emptyList) {
					MessageFormatter message = BaseIntegResourceBundle
							.getMessageFormatter(
									"ProcInfoMaps.NoFilterCustomAttributes.fmt.txt",
									identifier);

					// Assigned directly, since no earlier warning is possible in this method.
					retInfo[0] = "%2z" + message + "%n";
				} else {
					deleteCustomAttributes(entity, propertiesToDelete);
				}
			}

			if ((actionOnCustomProperties & 2) == 2) {
				Entity entityAttr = newEntity(customProperties);
				filterItem.setExtendedAttributes(entityAttr);
			}

			if ((actionOnCustomProperties & 4) == 4 && customProperties != null) {
				Entity entity2 =  addCustomAttributes(entity, customProperties);
				if (entity2 != entity)
					filterItem.setExtendedAttributes(entity2);
			}

			// verify the updated filter
			if (!_noVerify) {
				_infoLogger.info("In verifying a FilterItem.");
				_dataServices.verify(filterItem);
				_infoLogger.info("On return from verifying a FilterItem.");
			}
			
			((CopyFromInterface)bItem).copyFrom(filterItem);
			
			if (filterName != null) {
				MapFolder mapFolder = _map.getMapFolderContaining(bItem);
					String warning = checkDuplicateName(
							filterItem.getIntraModelID(), filterName, FilterItem.class, mapFolder);
					if (warning != null) {
						retInfo[0] = retInfo[0] == null ? warning : retInfo[0]
								+ warning;
					}
			}

			_infoLogger.info("On return from  updFilter() method.");
			return retInfo;
		} else {
			MessageFormatter message = BaseIntegResourceBundle
					.getMessageFormatter(
							"ProcInfoMaps.InvalidFilterId.fmt.txt", identifier);
			throw new MetadataException(message);
		}

	}


}

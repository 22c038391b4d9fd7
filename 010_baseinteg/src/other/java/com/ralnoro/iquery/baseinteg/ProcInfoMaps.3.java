package com.ralnoro.iquery.baseinteg;
import com.ralnoro.entities.Entity;
import com.ralnoro.iquery.dataservices.DataServicesException;
import com.ralnoro.iquery.dataservices.IQDataServices;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.AssociationRule;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessRule;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.LookupList;
import com.ralnoro.iquery.metadata.business.LookupValue;
import com.ralnoro.iquery.metadata.business.MapFolder;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.RootDataItem;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.physical.CalculatedMember;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.NamedSet;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.util.BaseStringComparator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

public class ProcInfoMaps {
	private SessionContextInterface _session;
	private String _serverDef;
	private String _mapPath = "/";
	private FolderInterface _folder;
	private InformationMap _map = null;
	private boolean _isRelational;
	private Properties _options;
	private boolean _createTargetFolder = false;
	private boolean _noVerify = false;
	private boolean _updateMap = false;
	private boolean _autoReplaceMap = false;
	private IQDataServices _dataServices = null;
	private static final Logger _logger = Logger
			.getLogger(ProcInfoMaps.class);
	private static final Logger _auditLogger = Logger
			.getLogger("com.ralnoro.iquery.audit");

	/**
	 * Checks if the join expressions have referenced all the tables involved.
	 * 
	 * @param tablesToJoin tables that have to be joined
	 * @param tablesInExpr tables referenced in the join expression
	 * @throws MetadataException thrown if the tables in join expressions do
	 *             not match with all the tables involved
	 */
	private void verifyTables(List tablesToJoin, List tablesInExpr)
			throws MetadataException {
		// This passes only when both lists have the same size and every table to join appears in
		// tablesInExpr. Too few expression tables and an equal-size mismatch share one message;
		// too many get another.
		int joinTablesSize = tablesToJoin.size();
		int tablesInExprSize = tablesInExpr.size();
		if (joinTablesSize > tablesInExprSize) {
			MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.AllTablesNotJoinedByCondition.txt");
			throw new MetadataException(errorMsg);
		}
		if (joinTablesSize < tablesInExprSize) {
			MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.NotAllTablesInJoinReferenced.txt");
			throw new MetadataException(errorMsg);
		}

		if (joinTablesSize == tablesInExprSize) {
			if (!tablesInExpr.containsAll(tablesToJoin)) {
				MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.AllTablesNotJoinedByCondition.txt");
				throw new MetadataException(errorMsg);
			}
		}
	}

	/**
	 * Add a new filter item to the map.
	 * 
	 * @param filterName name of the new filter (null: a name is generated)
	 * @param condition filter expression
	 * @param folderName target folder in map
	 * @param desc description of the filter
	 * @throws MetadataException error while accessing metadata
	 * @throws DataServicesException error while verifying filter item
	 * @return Return code:<ul>
	 *         <li>0 = normal return
	 *         <li>1 = an item with the filter name as ID already exists
	 *         </ul>
	 */
	public int addFilter(String filterName, String condition, String folderName,
			String desc) throws MetadataException, DataServicesException {
		FilterItem filterItem = null;
		int rc = 0;

		if (_map == null) {
			MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
			throw new MetadataException(errorMsg);
		}

		filterItem = _map.newFilterItem();

		// The generated name counts existing filters: with 3 filters the new one is "Filter4".
		if (filterName == null) {
			List filterList = _map.getObjects(false, FilterItem.class);
			filterName = "Filter" + (filterList.size() + 1);
		}

		filterItem.setLabel(filterName);
		filterItem.setDescription(desc);

		if (_isRelational) {
			// expression type 9
			ExpressionInterface expression = StringExpressionUtil.getInstance()
					.newExpression(_map, condition,
							9,
							ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE);
			filterItem.setExpression(expression);
		} else {
			ResourceAwareStringExpression rase = (ResourceAwareStringExpression) StringExpressionUtil
					.getInstance().newExpression(_map, condition);
			MemberFilterExpression filterExpression = parseForMemberFilterExpression(rase);
			filterItem.setExpression(filterExpression);
		}

		// rc 1 reports an existing item whose ID equals the name. The filter is still added, with
		// an ID generated from that name.
		if (filterName != null && _map.getBusinessItemByID(filterName) != null)
			rc = 1;
		String imid = _map.generateIntraModelID(filterName);
		filterItem.setIntraModelID(imid);

		// Verification runs before the item is added to the folder or map, so a failing verify
		// adds it to neither.
		if (!_noVerify)
			_dataServices.verify(filterItem);

		// The target folder is never created here.
		MapFolder mapFolder = this.getMapFolder(folderName, false);

		mapFolder.addBusinessItem(filterItem);
		_map.addBusinessItem(filterItem);

		return rc;
	}

	/**
	 * Add a new filter item to the map.
	 * 
	 * @param filterName name of the new filter (null: a name is generated)
	 * @param condition filter expression
	 * @param folderPath target folder in map
	 * @param desc description of the filter
	 * @param imid intramodel ID of the filter (null: an ID is generated)
	 * @param customProperties custom properties of the filter
	 * @param createMapFolder create the target folder if it does not exist
	 * @param hidden whether the filter is hidden
	 * @throws MetadataException error while accessing metadata
	 * @throws DataServicesException error while verifying filter item
	 * @return warnings (index 0) and the generated ID (index 1)
	 */
	public String[] addFilter(String filterName, String condition,
			String folderPath, String desc, String imid,
			String[] customProperties, boolean createMapFolder, boolean hidden)
			throws MetadataException, DataServicesException {
		FilterItem filterItem = null;
		String[] retInfo = { null, null };

		if (_map == null) {
			MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
			throw new MetadataException(errorMsg);
		}

		// A caller-supplied ID is validated before any item is created.
		if (imid != null)
			validateImid(imid);

		filterItem = _map.newFilterItem();

		if (filterName == null) {
			List filterList = _map.getObjects(false, FilterItem.class);
			filterName = "Filter" + (filterList.size() + 1);
		}

		filterItem.setLabel(filterName);
		filterItem.setDescription(desc);
		filterItem.setIsHidden(hidden);

		if (_isRelational) {
			// expression type 9
			ExpressionInterface expression = StringExpressionUtil.getInstance()
					.newExpression(_map, condition,
							9,
							ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE);
			filterItem.setExpression(expression);
		} else {
			ResourceAwareStringExpression rase = (ResourceAwareStringExpression) StringExpressionUtil
					.getInstance().newExpression(_map, condition);
			MemberFilterExpression filterExpression = parseForMemberFilterExpression(rase);
			filterItem.setExpression(filterExpression);
		}

		// retInfo[1] stays null when the caller supplied the ID.
		if (imid == null)
			retInfo[1] = imid = _map.generateIntraModelID(filterName);
		filterItem.setIntraModelID(imid);

		if (customProperties != null) {
			Entity entityAttr = newEntity(customProperties);
			filterItem.setExtendedAttributes(entityAttr);
		}

		if (!_noVerify)
			_dataServices.verify(filterItem);

		MapFolder mapFolder = this.getMapFolder(folderPath, createMapFolder);

		mapFolder.addBusinessItem(filterItem);
		_map.addBusinessItem(filterItem);

		filterName = filterItem.getLabel();
		// The duplicate-name check uses the label as read back after the add and looks only in the
		// target folder. Warnings are appended to retInfo[0].
		String warning = checkDuplicateName(filterItem.getIntraModelID(),
				filterName, FilterItem.class, mapFolder);
		if (warning != null)
			retInfo[0] = retInfo[0] == null ? warning : retInfo[0] + warning;

		return retInfo;
	}

	/**
	 * Add values to a lookup list.
	 * 
	 * @param lookupList the lookup list to fill
	 * @param valuesList pairs of unformatted and formatted values
	 * @param replace clear existing values first
	 * @throws MetadataException error while accessing metadata
	 */
	private void addLookupValues(LookupList lookupList, String[] valuesList,
			boolean replace) throws MetadataException {
		// Entries are read as (unformatted, formatted) pairs. Integer division drops an odd
		// trailing entry, so 5 strings give 2 values. Existing values are kept unless replace is
		// set.
		int nPair = valuesList.length / 2;
		List lookupValues = lookupList.getValuesList();
		if (lookupValues == null) {
			lookupValues = new ArrayList();
		} else if (replace) {
			lookupValues.clear();
		}
		for (int i = 0; i < nPair; i++) {
			String unformatted = valuesList[i * 2];
			// LookupValue takes the formatted value first.
			LookupValue lookupValue = new LookupValue(valuesList[i * 2 + 1],
					unformatted, true);
			lookupValues.add(lookupValue);
		}
		lookupList.setValuesList(lookupValues);
	}

	/**
	 * Creates a new folder under the parent folder.
	 * 
	 * @param folderName the new folder's name
	 * @param parentFolder the folder to create into
	 * @param description the new folder's description
	 * @param customProperties the custom properties of the folder
	 * @param createMapFolder create the parent folder if it does not exist
	 * @throws MetadataException error while accessing metadata
	 */
	public String[] addNewFolder(String folderName,
			String parentFolder, String description,
			String[] customProperties, boolean createMapFolder)
			throws MetadataException {
		String[] retInfo = { null };
		if (_map == null) {
			MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
			throw new MetadataException(errorMsg);
		}
		MapFolder parentMapFolder = getMapFolder(parentFolder, createMapFolder);
		MapFolder newFolder = parentMapFolder.getSubfolder(folderName);
		if (newFolder != null) {
			Object[] args = { folderName };
			MessageFormatter message = getMessageFormatter(
					"ProcInfoMaps.DuplicateFolderName.fmt.txt", args);
			throw new MetadataException(message);
		} else {
			// The entity is built before the subfolder exists, so a failure here leaves nothing to
			// undo.
			Entity entityAttr = null;
			if (customProperties != null)
				entityAttr = newEntity(customProperties);
			newFolder = parentMapFolder.newSubfolder();
			try {
				newFolder.setLabel(folderName);
				if (description != null)
					newFolder.setDescription(description);
				if (customProperties != null)
					newFolder.setExtendedAttributes(entityAttr);
			} catch (MetadataException e) {
				// Removes the half-initialised subfolder so a failed label or attribute leaves the
				// parent unchanged.
				parentMapFolder.deleteSubfolder(newFolder);
				throw e;
			}
		}
		// This returns a warning, not an error, when more than one subfolder carries this name
		// after the add. "%2z" and "%n" frame the message as in the other returns.
		if (countOfFolderName(parentMapFolder, folderName) > 1) {
			String[] args = { folderName, parentMapFolder.getDisplayPath() };
			retInfo[0] = "%2z"
					+ BaseIntegResourceBundle.getMessageString(
							"ProcInfoMaps.DupFolderName.fmt.txt", args)
					+ "%n";
		}
		return retInfo;
	}

	/**
	 * Create a new folder under specified parent folder.
	 * 
	 * @param folderName the new folder's name
	 * @param parentFolder the folder to create into
	 * @param description the new folder's description
	 * @param customProperties the custom properties of the folder
	 * @param createMapFolder create the parent folder if it does not exist
	 * @throws MetadataException error while accessing metadata
	 * @return code of action of creating folder:<ul>
	 *         <li>0 = normal completion<br>
	 *         </ul>
	 */
	public int addFolder(String folderName, String parentFolder,
			String description, String[] customProperties, boolean createMapFolder)
			throws MetadataException {
		// The duplicate-folder warning from addNewFolder is discarded; the return is always 0.
		addNewFolder(folderName, parentFolder, description, customProperties,
				createMapFolder);
		return 0;
	}

	/**
	 * Save (in-memory) map to metadata (folder).
	 * 
	 * @param mapName name of map to save -> null/"": keep the old name<br>
	 *            Note: if the name is already used in the target folder, a
	 *            warning will be added to the return-code (no error is
	 *            returned).
	 * @param mapPath full path to the metadata folder used to save the map ->
	 *            null/"": keep the old path
	 * @param changeHistoryNote Version control change history for the save
	 *            action.
	 * @param create_folder create the target folder if it does not exist
	 * @param allowMajorVersionIncrease retry the save allowing a major version
	 *            increase
	 * @param allowMinorVersionIncrease retry the save allowing a minor version
	 *            increase
	 * @throws Exception error while accessing metadata
	 * @return Return code:<ul>
	 *         <li>0 = normal return
	 *         <li>1 = empty map was saved
	 *         <li>2 = warning - name already used in this folder (new one
	 *         added)
	 *         </ul>
	 */
	public int saveMapToFolder(String mapName, String mapPath,
			String changeHistoryNote, boolean create_folder,
			boolean allowMajorVersionIncrease, boolean allowMinorVersionIncrease)
			throws Exception {
		FolderInterface folder = this._folder;
		int rc = 0;

		if (_map == null) {
			return 0;
		}

		boolean saveAs = false; /* check if a save-as action has been specified */

		if (mapPath != null && mapPath.length() != 0) {
			mapPath = mapPath.trim();

			int index = mapPath.lastIndexOf("/");
			if (index == mapPath.length() - 1) {
				mapPath = mapPath.substring(0, index);
			}

			// fix mapPath formatting
			if (mapPath.charAt(0) != '/'
					&& !mapPath.startsWith("SBIP://")) {
				mapPath = "/" + mapPath;
			}

			// if relative path: prepend default server definition
			if (mapPath.charAt(0) == '/') {
				mapPath = "SBIP://" + _serverDef + mapPath;
			}

			// only retrieve a new folder object if the path has changed or if
			// no folder has been set yet
			if (!mapPath.equals(_mapPath) || _folder == null) {
				folder = getMetadataInterface(mapPath, create_folder);
			}

			// This compares object identity. When the path matches _mapPath and a folder is
			// cached, the cached folder is reused and this stays false.
			if (folder != _folder) {
				saveAs = true;
			}

		}

		// check for map name duplication
		String currentMapName = _map.getLabel();

		if (mapName != null && mapName.length() > 0) {
			// A rename that differs only in case does not count as save-as, though the new label
			// is still set.
			if (!mapName.equalsIgnoreCase(currentMapName)) {
				saveAs = true;
			}

			_map.setLabel(mapName);

			// Save-as & Non-Update or non-AutoReplace mode,
			// check whether the map is already exists in RE or not
			if (saveAs || !_updateMap && !_autoReplaceMap) {
				BriefInformationMap briefMap = (BriefInformationMap) folder
						.getItemByType(mapName, "BriefInformationMap");
				if (briefMap != null) {
					rc = 2;
				}
			}

			// keep the root data item folder label updated
			MapFolder root = _map.getRootMapFolder();
			root.setLabel(mapName);

		}

		// make sure we respect the AutoReplace option
		BriefInformationMap briefMap = (BriefInformationMap) folder
				.getItemByType(_map.getLabel(), "BriefInformationMap");
		// Auto-replace deletes the map with the same label from the target folder before the save.
		if (_autoReplaceMap && briefMap != null) {
			folder.deleteItem(briefMap);
		}

		// dereference the brief-map if there is none in the target folder
		BriefInformationMap origBriefMap = _map.getBriefMap();
		// After an auto-replace delete, briefMap still holds the deleted item, so the map keeps
		// its own brief map in that case. It is detached only when the target folder held no map
		// under this label.
		if (briefMap == null && origBriefMap != null) {
			_map.setBriefMap(null);
		}

		// save the map itself
		try {
			_map.save(folder, changeHistoryNote);
		} catch (MetadataException e) {

			// Detect if there is a case of model change
			if ((allowMajorVersionIncrease || allowMinorVersionIncrease)
					&& (e.hasReasonWithCodes(1, 234) || e.hasReasonWithCodes(1, 235))) {
				// Re-save the metadata with options
				Map saveOptions = new HashMap();
				if (allowMajorVersionIncrease) {
					saveOptions.put("AllowMajorVersionIncrease", "true");
				}
				if (allowMinorVersionIncrease) {
					saveOptions.put("AllowMinorVersionIncrease", "true");
				}
				_map.save(folder, changeHistoryNote, saveOptions);
			} else {
				String exceptionMsg = e.getDetailMessage();

				// restore the model's label and re-throw the exception (in
				// SaveAs)
				if (briefMap == null && origBriefMap != null) {
					_map.setBriefMap(origBriefMap);
				}

				// A save-as failure throws a new exception built from the detail message only.
				// Otherwise the original exception is rethrown, and a name given without save-as
				// stays set on the map.
				if (saveAs && mapName != null) {
					_map.setLabel(currentMapName);

					// restore the root data item folder's label
					MapFolder root = _map.getRootMapFolder();
					root.setLabel(currentMapName);

					throw new MetadataException(exceptionMsg);
				} else {
					throw e;
				}
			}
		}

		// make sure that the folder and map paths have been updated to the
		// correct value
		this._folder = folder;
		this._mapPath = mapPath;

		// on save-as, copy the explicit permissions of the original map
		if (saveAs && origBriefMap != null && origBriefMap.isObjectAlive()) {
			BriefInformationMap toBriefMap = _map.getBriefMap();
			try {
				copyAllExplicitPermissions(origBriefMap, toBriefMap);
			} catch (Exception e) {
				// Delete the newly saved toBriefMap.
				folder.deleteItem(toBriefMap);

				// Throw the specific error msg to the client
				String[] args = { mapName };
				MessageFormatter message = getMessageFormatter(
						"ProcInfoMaps.ErrorOnSaveRLP.fmt.txt", args);
				throw new MetadataException(message, e);
			}
		}

		// check for empty map
		List list = _map.getObjects(true, BusinessItem.class);
		if (list.size() == 0) {
			// The bits combine: an empty map saved under a name already used in the folder returns
			// 3.
			rc |= 1;
		}

		// re-set the map's auto-replace/update flags (for next
		// non-explicit save)
		_autoReplaceMap = false;
		_updateMap = true;

		return rc;
	}

	/**
	 * Save map under new name and/or at new location.
	 * 
	 * @param mapName name of map to save -> null/"": keep the old name
	 * @param mapPath full path to the metadata folder used to save the map ->
	 *            null/"": keep the old path
	 * @param changeHistoryNote Version control change history for the save
	 *            action
	 * @param create_folder create the target folder if it does not exist
	 *            already
	 * @throws Exception error while accessing metadata
	 * @return Return code:<ul>
	 *         <li>0 = normal return
	 *         <li>1 = empty map was saved
	 *         <li>2 = warning - name already used in this folder (new one
	 *         added)
	 *         </ul>
	 */
	public int saveMapToFolder(String mapName, String mapPath,
			String changeHistoryNote, boolean create_folder) throws Exception {
		return saveMapToFolder(mapName, mapPath, changeHistoryNote,
				create_folder, false, false);
	}

	/**
	 * Delete a map's briefmap from the specified folder.
	 * 
	 * @param mapName name of map to delete
	 * @param mapPath full path to the metadata folder containing the map
	 * @throws Exception error while accessing metadata
	 * @return Return/Error code:<ul>
	 *         <li>0 = normal return
	 *         <li>1 = map <code>mapName</code> does not exist in the specified
	 *         location
	 *         </ul>
	 */
	public int delMapFromFolder(String mapName, String mapPath)
			throws Exception {
		FolderInterface folder = this._folder;

		// Unlike saveMapToFolder, no leading "/" is added, so only paths starting with "/" get the
		// server prefix.
		if (mapPath != null && mapPath.length() != 0) {
			mapPath = mapPath.trim();

			int index = mapPath.lastIndexOf("/");
			if (index == mapPath.length() - 1) {
				mapPath = mapPath.substring(0, index);
			}

			// if relative path: prepend default server definition
			if (mapPath.charAt(0) == '/') {
				mapPath = "SBIP://" + _serverDef + mapPath;
			}

			// only retrieve a new folder object if the path has changed or if
			// no folder has been set yet
			if (!mapPath.equals(_mapPath) || _folder == null) {
				folder = getMetadataInterface(mapPath, false);
			}
		}

		BriefInformationMap briefMap = (BriefInformationMap) folder
				.getItemByType(mapName, "BriefInformationMap");
		// A missing map returns 1 before anything is deleted or audited.
		if (briefMap == null) {
			return 1;
		}

		folder.deleteItem(briefMap);

		/* Audit logging */
		String folderPath = null;
		folderPath = folder.getPath();
		// The folder path in the audit record is quoted and begins with "/". It is "N/A" when the
		// folder reports no path.
		if (folderPath != null) {
			if (folderPath.indexOf("/") != 0)
				folderPath = "/" + folderPath;
			folderPath = '"' + folderPath + '"';
		} else {
			// Path is null
			folderPath = '"' + "N/A" + '"';
		}
		// The audit record is written only after a successful deletion. Its fields travel in the
		// log4j MDC with an empty message.
		MDC.put("actionID", Integer.valueOf(0x5));
		MDC.put("action", "Delete");
		MDC.put("actionType", "Persisted");
		MDC.put("sessionID", _session.getEntityKey());
		MDC.put("user", _session.getUserContext().getResolvedUserId());
		MDC.put("transID", briefMap.getReposId());
		MDC.put("folder", folderPath);
		MDC.put("map", '"' + mapName + '"');
		_auditLogger.info("");

		return 0;
	}

	/**
	 * Delete BusinessMapObject (filter, measure, ...)
	 * 
	 * @param imid ID reference to BMO. Can be null to delete all BMO of that
	 *            type (types 1 to 4)
	 * @param type type of BMO to delete<ul>
	 *            <li>1 = DataItem<br>
	 *            <li>2 = FilterItem<br>
	 *            <li>3 = Prompt<br>
	 *            <li>4 = Property-based prompts<br>
	 *            <li>6 = Join<br>
	 *            <li>7 = AssociationRule<br>
	 *            <li>9 = DataSource<br>
	 *            </ul>
	 * @param cascadeDelete passed on when deleting each business item
	 * @throws MetadataException error while accessing metadata
	 */
	public String[] deleteBMO(String imid, int type, boolean cascadeDelete)
			throws MetadataException {

		if (_map == null) {
			MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
			throw new MetadataException(errorMsg);
		}

		String[] retInfo = { null };
		Object[] args = { type, imid };
		String message = null;

		switch (type) {
		case 1:
		case 2:
		case 3:
		case 4: {
			// A null ID with types 1 to 4 deletes every item of that type. Type 4 draws from the
			// identity-driven property prompts instead of getObjects. Warnings from each deletion
			// are concatenated.
			if (imid == null) {
				Class objectType = type == 1 ? DataItem.class
						: type == 2 ? FilterItem.class
								: Prompt.class;
				List itemsList = type == 4 ? _map
						.getIdentityDrivenPropertyPrompts() : _map.getObjects(
						0, objectType);
				for (Iterator iter = itemsList.iterator(); iter.hasNext();) {
					BusinessItem item = (BusinessItem) iter.next();
					message = deleteOneBItem(item, type, cascadeDelete);
					if (message != null)
						retInfo[0] = retInfo[0] == null ? message : retInfo[0]
								+ message;
				}
				break;
			}
			BusinessItem item = _map.getBusinessItemByID(imid);
			// Types 3 and 4 both check against Prompt.
			Class itemClass = type == 1 ? DataItem.class
					: type == 2 ? FilterItem.class
							: Prompt.class;
			// A missing or mistyped ID gives a warning in retInfo[0], not an exception.
			if (item == null || !itemClass.isInstance(item)) {
				retInfo[0] = "%2z"
						+ BaseIntegResourceBundle.getMessageString(
								"ProcInfoMaps.NoBMO.fmt.txt", args) + "%n";
				break;
			}
			retInfo[0] = deleteOneBItem(item, type, cascadeDelete);
			break;
		}
		case 6:
		case 7: {
			BusinessRule rule = _map.getBusinessRuleByID(imid);
			Class ruleClass = type == 6 ? Join.class
					: AssociationRule.class;
			if (rule == null || !ruleClass.isInstance(rule)) {
				retInfo[0] = "%2z"
						+ BaseIntegResourceBundle.getMessageString(
								"ProcInfoMaps.NoBMO.fmt.txt", args) + "%n";
				break;
			}
			_map.removeBusinessRule(rule);
			break;
		}
		case 9:
			// Data sources are removed only from relational maps; other maps get a warning.
			if (!_isRelational) {
				retInfo[0] = "%2z"
						+ BaseIntegResourceBundle
								.getStringResource("ProcInfoMaps.NoDataSourceDelete.txt")
						+ "%n";
				break;
			}
			DataSource ds = _map.getDataSourceByID(imid);
			if (ds == null) {
				retInfo[0] = "%2z"
						+ BaseIntegResourceBundle.getMessageString(
								"ProcInfoMaps.NoBMO.fmt.txt", args) + "%n";
				break;
			}
			_map.removeDataSource(ds);
			break;

		// Other type codes do nothing and return a null warning.
		default:
			break;
		}

		return retInfo;
	}

	/**
	 * Folder deletion request; only checks that a map is open.
	 * 
	 * @param folder the folder
	 * @param mapPath the map path
	 * @throws MetadataException if no map is open
	 * @return method return code 0
	 */
	public int delFolder(String folder, String mapPath)
			throws MetadataException {
		// This checks only that a map is open. No folder is deleted and the arguments are unused.
		if (_map == null) {
			MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
			throw new MetadataException(errorMsg);
		}

		return 0;
	}

	/**
	 * Add data-items from data source or a table to map
	 * 
	 * @param dataSource data source to add
	 * @throws MetadataException on metadata errors
	 * @return notes on the inserted data items
	 */
	private String addAllColumnsToMap(DataSource dataSource)
			throws MetadataException {
		List itemList;
		itemList = _map.newDataItems(dataSource, _options);

		MapFolder mapFolder = _map.getRootMapFolder();
		MapFolder subFolder = null;
		if (_createTargetFolder) {

			// identify target folder label
			String imid = dataSource.getIntraModelID();
			// The subfolder is labelled with the data source ID. If that label is taken, an ID
			// generated from it is used instead.
			if (mapFolder.getSubfolder(imid) != null) {
				imid = _map.generateIntraModelID(imid);
			}
			subFolder = mapFolder.newSubfolder();
			subFolder.setLabel(imid);
		}
		mapFolder = subFolder == null ? mapFolder : subFolder;

		// Only table items are sorted, with BaseStringComparator. Other sources keep the order
		// from newDataItems.
		if (dataSource instanceof DataSourceTable) {
			BaseStringComparator comparator = new BaseStringComparator(true,
					true);
			Collections.sort(itemList, comparator);
		}

		Iterator iterator = itemList.iterator();
		StringBuffer messages = new StringBuffer();
		while (iterator.hasNext()) {
			DataItem di = (DataItem) iterator.next();

			// Structure codes 1 to 5 go into the inserted-item note. Unknown structures keep 1 and
			// get a "source.label" name.
			int structureType = 1; /* STRUCTURE_COLUMN */
			String name = null;
			StructureOfDataItem itemStruct = di.getStructure();
			ExpressionInterface expr = di.getExpression();
			if (itemStruct == StructureOfDataItem.STRUCTURE_COLUMN) {
				structureType = 1; /* STRUCTURE_COLUMN */
				if (expr instanceof QualifiedColumn) {
					QualifiedColumn column = (QualifiedColumn) expr;
					name = dataSource.getLabel() + "." + column.getSasName();
				} else if (expr instanceof ResourceAwareStringExpression) {
					ResourceAwareStringExpression rase = (ResourceAwareStringExpression) expr;
					List resources = rase.getResources(QualifiedColumn.class,
							0);
					// name stays null unless the expression references exactly one column.
					if (resources.size() == 1) {
						QualifiedColumn column = (QualifiedColumn) resources
								.get(0);
						name = dataSource.getLabel() + "." + column.getSasName();
					}
				} else {
					_logger.debug("Unexpected class of data item expressionInterface from ProcInfoMaps.addAllColumnsToMap");
					name = dataSource.getLabel() + "." + di.getLabel();
				}
			} else if (itemStruct == StructureOfDataItem.STRUCTURE_HIERARCHY) {
				structureType = 2; /* STRUCTURE_HIERARCHY */
				List resources = di.getResources(Hierarchy.class,
						0);
				// name stays null unless exactly one hierarchy resource is found. The name itself
				// comes from the expression cast to Hierarchy.
				if (resources.size() == 1) {
					Hierarchy hierarchy = (Hierarchy) expr;
					name = hierarchy.getDimensionName() + "."
							+ hierarchy.getHierarchyName();
				}
			} else if (itemStruct == StructureOfDataItem.STRUCTURE_MEASURE) {
				structureType = 3; /* STRUCTURE_MEASURE */
				List resources = di.getResources(Measure.class,
						0);
				// name stays null unless exactly one measure resource is found.
				if (resources.size() == 1) {
					Measure measure = (Measure) expr;
					name = measure.getMeasureName();
				}
			} else if (itemStruct == StructureOfDataItem.STRUCTURE_NAMED_SET) {
				structureType = 4; /* STRUCTURE_NAMED_SET */
				NamedSet namedSet = (NamedSet) expr;
				name = namedSet.getDimensionName() + "." + namedSet.getLabel();
			} else if (itemStruct == StructureOfDataItem.STRUCTURE_CALCULATED_MEMBER) {
				structureType = 5; /* STRUCTURE_CALCULATED_MEMBER */
				CalculatedMember calculatedMember = (CalculatedMember) expr;
				name = calculatedMember.getDimensionName() + "."
						+ calculatedMember.getLabel();
			} else {
				if (_logger.isDebugEnabled()) {
					_logger.debug("Unexpected data item struct from ProcInfoMaps.addAllColumnsToMap: "
							+ itemStruct);
				}
				name = dataSource.getLabel() + "." + di.getLabel();
			}

			_map.addBusinessItem(di);
			mapFolder.addBusinessItem(di);

			/* Note the inserted data item */
			Object[] args = { structureType, name,
					percentSignHandling(di.getIntraModelID()) };
			messages.append("%3z")
					.append(BaseIntegResourceBundle.getMessageString(
							"ProcInfoMaps.DataItemInsertedNote.fmt.txt", args))
					.append("%n");

			// Duplicate labels are checked among root data items of the target folder, and any
			// warning follows the note.
			String warning = checkDuplicateName(di.getIntraModelID(),
					di.getLabel(), RootDataItem.class, mapFolder);
			if (warning != null) {
				messages.append(warning);
			}
		}

		return messages.toString();
	}

}

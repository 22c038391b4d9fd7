package com.ralnoro.iquery.baseinteg;
import com.ralnoro.entities.Entity;
import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataservices.DataServicesException;
import com.ralnoro.iquery.dataservices.IQDataServices;
import com.ralnoro.iquery.metadata.Cardinality;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.AssociationMatrix;
import com.ralnoro.iquery.metadata.business.AssociationRule;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessRule;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.JoinType;
import com.ralnoro.iquery.metadata.business.JoinTypeList;
import com.ralnoro.iquery.metadata.business.LookupList;
import com.ralnoro.iquery.metadata.business.LookupValue;
import com.ralnoro.iquery.metadata.business.MapFolder;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.expr.olap.MemberFilterExpression;
import com.ralnoro.iquery.metadata.expr.relational.ConditionalExpressionAdapter;
import com.ralnoro.iquery.metadata.impl.IQModelImplUtilities;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.information.metadata.FolderInterface;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Holds the information map being edited and the folder it was last saved to. Each edit method
 * throws while no map is loaded; saveMapToFolder returns 0 instead.
 */
public class ProcInfoMaps {
  // current information map folder; default is root "/"
  private String _mapPath = "/";

  private FolderInterface _folder; // current information map folder
  private InformationMap _map = null; // handle to the information map
  private boolean _isRelational; // true for relational information map
  private boolean _noVerify = false;
  private boolean _updateMap = false;
  private boolean _autoReplaceMap = false;
  private IQDataServices _dataServices = null;
  private static final Logger _infoLogger = Logger.getLogger(ProcInfoMaps.class);

  public String[] addRelationship(String table1, String table2, int type, String conditions, String description,
          String imid, int cardinalityType, String[] customProperties)
          throws MetadataException, DataServicesException, DataRetrievalException {
    _infoLogger.info("In addDRelationship() method.");

    if (_map == null) {
      MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
      throw new MetadataException(errorMsg);
    }

    // retInfo[0] carries a warning line and retInfo[1] a generated ID. Either may stay null.
    String[] retInfo = { null, null };
    DataSourceTable leftDS = null;
    DataSourceTable rightDS = null;
    if (imid != null) {
      validateImid(imid);
    }

    // first pass to find two DataSourceTables (virtual views) for this join
    List tableList = _map.getObjects(false, DataSourceTable.class);
    Iterator it = tableList.iterator();
    while (it.hasNext()) {
      DataSourceTable ds = (DataSourceTable) it.next();
      String dsid = ds.getIntraModelID();

      // Matching is case-insensitive and uses else-if. When table1 and table2 name the same table,
      // only leftDS is set, so the call fails with the right-table error and a table cannot be
      // joined to itself here.
      if (dsid.equalsIgnoreCase(table1)) {
        leftDS = ds;
      } else if (dsid.equalsIgnoreCase(table2)) {
        rightDS = ds;
      }

      if (leftDS != null && rightDS != null)
        break;
    }

    // check if all the datasource tables in this join exist
    if (rightDS == null || leftDS == null) {
      MessageFormatter errorMsg;
      if (leftDS == null) {
        errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.LeftTableNotExist.fmt.txt", table1);
      } else {
        errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.RightTableNotExist.fmt.txt", table2);
      }
      throw new MetadataException(errorMsg);
    } // end all the datasource tables in this join exist

    // set join type
    JoinType joinType = JoinType.NONE;
    boolean redefine = false;
    // Codes 1 to 4 pick the type and 5 is rejected. Any other value, including 0 or a negative
    // one, falls back to INNER, so the initial NONE never reaches setType.
    switch (type) {
      case 1:
        joinType = JoinType.INNER;
        break;
      case 2:
        joinType = JoinType.LEFT;
        break;
      case 3:
        joinType = JoinType.RIGHT;
        break;
      case 4:
        joinType = JoinType.FULL;
        break;
      case 5: {
        MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.UnsupportedOperationException.fmt.txt", "JOIN TYPE CROSS");
        throw new MetadataException(errorMsg);
      }
      default:
        joinType = JoinType.INNER;
        break;
    }

    // check duplicate joins
    List joinList = _map.getObjects(0, Join.class);
    Join join = null;
    find: if (joinList.size() != 0) {
      it = joinList.iterator();
      Join tjoin = null;
      while (it.hasNext()) {
        tjoin = (Join) it.next();
        DataSource leftDataSource = tjoin.getLeftDataSource();
        DataSource rightDataSource = tjoin.getRightDataSource();
        // Sides are matched by object identity. A join already stored in the opposite order is
        // swapped in place so that its left and right follow table1 and table2, and it is then
        // treated as the same join.
        if (leftDS == leftDataSource && rightDS == rightDataSource) {
          join = tjoin;
          break find;
        } else if (leftDS == rightDataSource && rightDS == leftDataSource) {
          tjoin.setLeftDataSource(leftDS);
          tjoin.setRightDataSource(rightDS);
          join = tjoin;
          break find;
        }
      } // end while
    } // end find:

    // redefine an existing join, or add a new one
    if (join != null) {
      // An explicit ID on a pair that is already joined is an error. Without an ID the existing
      // join is redefined in place, with a warning in retInfo[0] and no ID in retInfo[1].
      if (imid != null) {
        MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.DuplicateJoin.fmt.txt", table1, table2);
        throw new MetadataException(errorMsg);
      }
      MessageFormatter messageFormatter = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.RedefinedJoin.fmt.txt", table1, table2);
      retInfo[0] = "%2z" + messageFormatter + "%n";
      redefine = true;
    } else {
      join = _map.newJoin();
      join.setLeftDataSource(leftDS);
      join.setRightDataSource(rightDS);
    }

    // This also applies to a redefined join and overwrites its previous type, as do the settings
    // below.
    join.setType(joinType);

    // set description
    if (description != null && description.length() != 0) {
      join.setDescription(description);
    }

    // allow all join types on this join
    JoinTypeList joinTypeList = new JoinTypeList();
    joinTypeList.addAll(JoinTypeList.ALL_JOIN_TYPES);
    join.setAllowedTypes(joinTypeList);

    // get the conditional expression
    ExpressionInterface expression = StringExpressionUtil.getInstance().newExpression(_map,
        conditions,
        9,
        ResourceScope.PHYSICAL_SCOPE);

    ConditionalExpressionAdapter jce = new ConditionalExpressionAdapter();
    jce.setExpression(expression);
    join.setJoinCondition(jce);

    // check if all tables in this join are referenced in conditions
    List tablesInExpr = ExpressionUtil.getTables(jce);
    List tablesToJoin = new ArrayList();
    tablesToJoin.add(leftDS);
    tablesToJoin.add(rightDS);
    // The condition must reference exactly the two joined tables, no more and no fewer.
    verifyTables(tablesToJoin, tablesInExpr);

    // set custom properties, if any
    if (customProperties != null) {
      Entity entityAttr = newEntity(customProperties);
      join.setExtendedAttributes(entityAttr);
    }

    // set Cardinality type
    Cardinality cardinality;
    // Codes 1 to 4 map in order. Any other value gives UNKNOWN rather than an error.
    switch (cardinalityType) {
      case 1:
        cardinality = Cardinality.ONE_TO_ONE;
        break;
      case 2:
        cardinality = Cardinality.ONE_TO_MANY;
        break;
      case 3:
        cardinality = Cardinality.MANY_TO_ONE;
        break;
      case 4:
        cardinality = Cardinality.MANY_TO_MANY;
        break;
      default:
        cardinality = Cardinality.UNKNOWN;
        break;
    }
    join.setCardinality(cardinality);

    // set the given intra-model ID, or report the generated one for a new join
    if (imid != null) {
      // retInfo[1] reports an ID only for a newly created join with no caller-supplied ID.
      join.setIntraModelID(imid);
    } else if (!redefine) {
      retInfo[1] = join.getIntraModelID();
    }

    // add business rule to information map
    _map.addBusinessRule(join);

    // The join is already in the map here, so with verification off it stays unverified, and the
    // closing log line is skipped.
    if (_noVerify)
      return retInfo;

    // do verify
    try {
      // Verification runs only after the join is added to the map, and any failure removes it
      // again before rethrowing.
      _dataServices.verify(join);
    } catch (MetadataException me) {
      _map.removeBusinessRule(join);
      throw me;
    } catch (DataServicesException dse) {
      _map.removeBusinessRule(join);
      throw dse;
    } catch (DataRetrievalException dre) {
      _map.removeBusinessRule(join);
      throw dre;
    }

    _infoLogger.info("On return from addDRelationship() method.");
    return retInfo;
  } // end addDRelationship()

  public String[] addAssociationRule(String imid, String name, String matrixId, String description) throws Exception {
    String[] retInfo = new String[] { null };

    _infoLogger.info("In addAssociationRule() method.");

    if (_map == null) {
      MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
      throw new MetadataException(errorMsg);
    }

    AssociationRule associationRule = _map.newAssociationRule();

    if (matrixId != null) {
      BusinessRule brule = _map.getBusinessRuleByID(matrixId);
      // instanceof is false for null, so both a missing ID and a rule of another kind end in the
      // error.
      if (brule != null && brule instanceof AssociationMatrix) {
        AssociationMatrix matrix = (AssociationMatrix) brule;
        associationRule.setAssociationMatrix(matrix);
      } else {
        throw new MetadataException("Cannot locate the matrix " + matrixId);
      }
    }

    if (imid == null) {
      // A generated ID is reported as a warning line in retInfo[0]. A supplied ID is not reported.
      associationRule.setIntraModelID(_map.generateIntraModelID("_JOIN_MODEL"));
    } else {
      validateImid(imid);
      associationRule.setIntraModelID(imid);
    }

    // The label falls back to the intra-model ID.
    associationRule.setLabel(name == null ? associationRule.getIntraModelID() : name);

    if (description != null) {
      associationRule.setDescription(description);
    }

    _map.addBusinessRule(associationRule);
    if (imid == null) {
      MessageFormatter messageFormatter = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.NewJoinModel.fmt.txt", associationRule.getIntraModelID());
      retInfo[0] = "%3z" + messageFormatter + "%n";
    }

    _infoLogger.info("On return from addAssociationRule() method.");
    return retInfo;
  } // end addAssociationRule

  private void verifyTables(List tablesToJoin, List tablesInExpr) throws MetadataException {
    int joinTablesSize = tablesToJoin.size();
    int tablesInExprSize = tablesInExpr.size();

    // Counts are compared first to pick the message. Joining A and B with a condition on A only
    // gives 2 > 1. A condition on A, B and C gives 2 < 3. A condition on A and C gives 2 == 2 but
    // fails containsAll.
    if (joinTablesSize > tablesInExprSize) {
      MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.AllTablesNotJoinedByCondition.txt");
      throw new MetadataException(errorMsg);
    } else if (joinTablesSize < tablesInExprSize) {
      MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.NotAllTablesInJoinReferenced.txt");
      throw new MetadataException(errorMsg);
    } else if (joinTablesSize == tablesInExprSize) {
      if (!tablesInExpr.containsAll(tablesToJoin)) {
        MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.AllTablesNotJoinedByCondition.txt");
        throw new MetadataException(errorMsg);
      }
    }
  }

  public int addFilter(String filterName, String condition, String folderName, String desc) throws MetadataException, DataServicesException {
    FilterItem filterItem = null;
    int rc = 0;

    if (_map == null) {
      MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
      throw new MetadataException(errorMsg);
    }

    filterItem = _map.newFilterItem();

    if (filterName == null) {
      List filterList = _map.getObjects(false, FilterItem.class);
      // The default name is one past the current filter count, so three filters give "Filter4". It
      // is not checked against existing names here.
      filterName = "Filter" + (filterList.size()+1);
    }

    filterItem.setLabel(filterName);
    filterItem.setDescription(desc);

    if (_isRelational) {
      ExpressionInterface expression = IQModelImplUtilities.newPredicate(_map, condition,
          ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE);

      filterItem.setExpression(expression);
    } else {
      ResourceAwareStringExpression rase = (ResourceAwareStringExpression) StringExpressionUtil.getInstance().newExpression(_map, condition);

      MemberFilterExpression filterExpression = parseForMemberFilterExpression(rase);
      filterItem.setExpression(filterExpression);
    }

    // filterName is never null here because it was defaulted above. A name that is already an item
    // ID only sets rc to 1, and the filter is still added.
    if (filterName != null) {
      if (_map.getBusinessItemByID(filterName) != null)
        rc = 1;
    }

    String imid = _map.generateIntraModelID(filterName);
    filterItem.setIntraModelID(imid);

    // verify the filter
    if (!_noVerify)
      _dataServices.verify(filterItem);

    // get foldername where we want to keep the filter
    MapFolder mapFolder = getMapFolder(folderName, false);
    // This is reached only when verification passed or is off, so a failing filter is never added
    // to the folder or the map.
    mapFolder.addBusinessItem(filterItem);
    _map.addBusinessItem(filterItem);

    return rc;
  }

  public String[] addFilter(String filterName, String condition, String folderPath,
      String desc, String imid, String[] customProperties, boolean createMapFolder, boolean hidden)
      throws MetadataException, DataServicesException {
    FilterItem filterItem = null;
    boolean notOlapPromptedFilter = true;
    String[] retInfo = { null, null };

    _infoLogger.info("In addFilter() method.");

    if (_map == null) {
      MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
      throw new MetadataException(errorMsg);
    }

    if (imid != null) {
      validateImid(imid);
    }

    filterItem = _map.newFilterItem();

    if (filterName == null) {
      List filterList = _map.getObjects(false, FilterItem.class);
      filterName = "Filter" + (filterList.size()+1);
    }

    filterItem.setLabel(filterName);
    filterItem.setDescription(desc);
    filterItem.setIsHidden(hidden);

    if (!_isRelational) {
      ResourceAwareStringExpression rase = (ResourceAwareStringExpression) StringExpressionUtil.getInstance().newExpression(_map, condition);

      MemberFilterExpression filterExpression = parseForMemberFilterExpression(rase);
      filterItem.setExpression(filterExpression);

      List members = filterExpression.getMemberNames();
      Iterator memberIt = members.iterator();
      while (memberIt.hasNext()) {
        Object member = memberIt.next();
        // A prompt among the member names marks the filter as prompted, and such OLAP filters skip
        // verification below.
        if (member instanceof Prompt) {
          notOlapPromptedFilter = false;
          break;
        }
      }
    } else {
      ExpressionInterface expression = IQModelImplUtilities.newPredicate(_map, condition,
          ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE);

      filterItem.setExpression(expression);
    }

    if (imid == null) {
      imid = _map.generateIntraModelID(filterName);
      retInfo[1] = imid;
    }
    filterItem.setIntraModelID(imid);

    // set extended properties for this filterItem
    if (customProperties != null) {
      Entity entityAttr = newEntity(customProperties);
      filterItem.setExtendedAttributes(entityAttr);
    }

    if (!_noVerify && notOlapPromptedFilter) {
      _infoLogger.info("In verifying a filter");

      // verify filter before going to save
      _dataServices.verify(filterItem);

      _infoLogger.info("return from verifying a filter");
    }

    // get foldername where we want to keep the filter
    MapFolder mapFolder = getMapFolder(folderPath, createMapFolder);
    mapFolder.addBusinessItem(filterItem);
    _map.addBusinessItem(filterItem);

    // check for duplicate name and return warning if it exists
    filterName = filterItem.getLabel();
    // The duplicate check runs after the filter is added, so a name clash yields a warning in
    // retInfo[0] rather than an error.
    String warning = checkDuplicateName(filterItem.getIntraModelID(), filterName, FilterItem.class, mapFolder);
    if (warning != null) {
      retInfo[0] = (retInfo[0] == null) ? warning : retInfo[0] + warning;
    }

    _infoLogger.info("On return from addFilter() method.");
    return retInfo;
  }

  private void addLookupValues(LookupList lookupList, String[] valuesList, boolean replace) throws MetadataException {
    // valuesList holds pairs. The even index is the unformatted value and the odd index is the
    // value passed first to LookupValue. An odd length drops the last element, so length 5 gives
    // two pairs.
    int nPair = valuesList.length / 2;
    List lookupValues = lookupList.getValuesList();
    // Without replace, new values are appended to the existing list.
    if (lookupValues == null) {
      lookupValues = new ArrayList();
    } else if (replace) {
      lookupValues.clear();
    }
    for (int i = 0; i < nPair; i++) {
      String unformatted = valuesList[i * 2];
      LookupValue lookupValue = new LookupValue(valuesList[i * 2 + 1],unformatted,true);
      lookupValues.add(lookupValue);
    }

    lookupList.setValuesList(lookupValues);
  }

  public String[] addNewFolder(String folderName, String parentFolder, String description,
      String[] customProperties, boolean createMapFolder) throws MetadataException {
    String[] retInfo = { null };

    _infoLogger.info("In addNewFolder() method.");

    if (_map == null) {
      MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
      throw new MetadataException(errorMsg);
    }

    // get the parent folder, or create a parent folder
    MapFolder parentMapFolder = getMapFolder(parentFolder, createMapFolder);

    // see if the folder with the name already exists?
    MapFolder newFolder = parentMapFolder.getSubfolder(folderName);
    if (newFolder != null) {
      MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.DuplicateFolderName.fmt.txt", folderName);
      throw new MetadataException(message);
    }

    // The entity is built before the subfolder exists, so a failure here leaves nothing to remove.
    Entity entityAttr = null;
    if (customProperties != null) {
      entityAttr = newEntity(customProperties);
    }

    newFolder = parentMapFolder.newSubfolder();
    try {
      newFolder.setLabel(folderName);

      // set description of folder
      if (description != null) {
        newFolder.setDescription(description);
      }

      // set entity attributes
      if (customProperties != null) {
        newFolder.setExtendedAttributes(entityAttr);
      }
    } catch (MetadataException e) {
      // This removes the half-built subfolder, so a failed call leaves the parent folder
      // unchanged.
      parentMapFolder.deleteSubfolder(newFolder);

      // throw exception
      throw e;
    }

    // check duplicate folder name
    if (countOfFolderName(parentMapFolder, folderName) > 1) {

      // warning mesage => folderName, fullPath
      MessageFormatter messageFormatter = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.DupFolderName.fmt.txt", folderName, parentMapFolder.getDisplayPath());
      // A count above one only adds a warning, and the folder stays created.
      retInfo[0] = "%2z" + messageFormatter + "%n";
    }

    _infoLogger.info("On return from  addNewFolder() method.");
    return retInfo;
  }

  public int addFolder(String folderName, String parentFolder, String description,
      String[] customProperties, boolean createMapFolder) throws MetadataException {
    // Any warning from addNewFolder is dropped, and the result is always 0.
    addNewFolder(folderName, parentFolder, description, customProperties, createMapFolder);
    return 0;
  }

  /**
   * Return bits: 2 when a map with the target name already exists in the folder, and 1 when the
   * saved map has no business items. Both together give 3. A duplicate name does not stop the
   * save.
   */
  public int saveMapToFolder(String mapName, String mapPath, String changeHistoryNote, boolean create_folder,
      boolean allowMajorVersionIncrease, boolean allowMinorVersionIncrease) throws Exception {
    _infoLogger.info("In saveMapToFolder() method.");
    FolderInterface folder = _folder;
    int rc = 0;

    // Without a map nothing is saved and 0 is returned, the same as a clean save.
    if (_map == null)
      return 0;

    boolean saveAs = false;
    if (mapPath != null && mapPath.length() != 0) {
      // make it standardized to a relative path of root
      mapPath = getRelativePath(mapPath);

      // new folderPath
      if (!mapPath.equals(_mapPath) || _folder == null) {
        // The folder is looked up only when the path changes or none is cached. A different folder
        // makes this a save-as.
        folder = getMetadataInterface(mapPath, create_folder);
      }

      if (folder != _folder) {
        saveAs = true;
      }
    }

    String currentMapName = _map.getLabel();
    if (mapName != null && mapName.length() > 0) {
      if (!mapName.equalsIgnoreCase(currentMapName)) {
        saveAs = true;
      }

      _map.setLabel(mapName);

      // check for the map with the name already exists
      if (saveAs || !_updateMap && !_autoReplaceMap) {
        // used getItemByType, not getItem. Otherwise we may get the
        // information map we are currently working on.
        BriefInformationMap briefMap = (BriefInformationMap) folder.getItemByType(mapName, "BriefInformationMap");
        // A duplicate is checked on a save-as, or on a first save when auto-replace is off. It is
        // only flagged in rc, and the save still proceeds.
        if (briefMap != null) {
          // duplicate information map name
          rc = 2;
        }
      }
      // set root folder label to map name
      MapFolder root = _map.getRootMapFolder();
      root.setLabel(mapName);
    }

    // delete existing map in all cases if autoReplaceMap is on
    BriefInformationMap briefMap = (BriefInformationMap) folder.getItemByType(_map.getLabel(), "BriefInformationMap");
    // This uses the label just set, so with auto-replace the map of the new name in the target
    // folder is deleted before saving.
    if (_autoReplaceMap && briefMap != null) {
      folder.deleteItem(briefMap);
    }

    // save Map
    BriefInformationMap origBriefMap = _map.getBriefMap();
    // With no map of this name in the target folder, a new object is saved. The old brief map is
    // cleared to get a fresh GUID and is restored if the save fails.
    if (briefMap == null && origBriefMap != null) {
      // set to null, so to generate a new GUID for a map
      _map.setBriefMap(null);
    }

    try {
      _map.save(folder, changeHistoryNote);
    } catch (MetadataException e) {
      // The save is retried once with version-increase options, only for these two reason codes
      // and only when at least one increase is allowed. A failing retry propagates without the
      // state restore below.
      if ((allowMajorVersionIncrease || allowMinorVersionIncrease)
          && (e.hasReasonWithCodes(1, 234) || e.hasReasonWithCodes(1, 235))) {
        Map saveOptions = new HashMap();
        if (allowMajorVersionIncrease) {
          // allow majorVersion increased
          saveOptions.put("AllowMajorVersionIncrease", "true");
        }
        if (allowMinorVersionIncrease) {
          // allow minorVersion increased
          saveOptions.put("AllowMinorVersionIncrease", "true");
        }
        _map.save(folder, changeHistoryNote, saveOptions);
      } else {
        if (briefMap == null && origBriefMap != null) {
          // Recover to previous state
          _map.setBriefMap(origBriefMap);
        }
        // The label and root folder label are rolled back, so a failed save-as leaves the map
        // under its old name. Only this path wraps the exception.
        if (saveAs && mapName != null) {
          // Recover to previous state
          _map.setLabel(currentMapName);
          // set root folder label to map name
          MapFolder root = _map.getRootMapFolder();
          root.setLabel(currentMapName);

          // save as a new map caused exception, return e
          throw new MetadataException(e);
        } else {
          // save a map caused exception, return it
          throw e;
        }
      }
    }

    // updated current folder name
    _folder = folder;
    // updated mapPath
    _mapPath = mapPath;

    // copy/merge security permission list from old map to new map
    BriefInformationMap toBriefMap = _map.getBriefMap();
    // This is reached only after a successful save, so _folder and _mapPath change only then.
    // _mapPath takes mapPath even when it is null or empty. Permissions are copied only on a
    // save-as from an old map that still exists. If copying fails, the new copy is deleted again.
    if (saveAs && origBriefMap != null && origBriefMap.isObjectAlive()) {
      try {
        copyAllExplicitPermissions(origBriefMap, toBriefMap);
      } catch (Exception e) {
        // failed to fork Row Level Permission
        folder.deleteItem(toBriefMap);

        // Throw an exception
        MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.ErrorOnSaveRLP.fmt.txt", mapName);
        throw new MetadataException(message, e);
      }
    }

    List list = _map.getObjects(true, BusinessItem.class);
    if (list.size() == 0) {
      rc |= 1; // map with no item is saved
    }

    // Later saves are treated as updates, so the same name is not flagged as a duplicate.
    // Auto-replace must be set again before each save.
    _autoReplaceMap = false;
    // set to true to avoid dup information maps error
    _updateMap = true;

    _infoLogger.info("On return from saveMapToFolder() method.");
    return rc;
  }

  // Assumed allowMajorVersionIncrease and allowMinorVersionIncrease are false
  public int saveMapToFolder(String mapName, String mapPath, String changeHistoryNote, boolean create_folder) throws Exception {
    return saveMapToFolder(mapName, mapPath, changeHistoryNote, create_folder, false, false);
  }

  // end ProcInfoMaps.java
}

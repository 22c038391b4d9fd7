package com.ralnoro.iquery.baseinteg;
import com.ralnoro.entities.Entity;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.MapFolder;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.RootDataItem;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.storage.iquery.IQUeryUtil;
import com.ralnoro.util.log.LoggerFactoryInterface;
import com.ralnoro.util.log.fs.ServicesLogFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Edits one information map held in _map. The public move and identity methods throw
 * MetadataException when no map is set, and return a one-element array whose entry holds the
 * joined warning text, or null when there is none.
 */
public class ProcInfoMaps
{
  private SessionContextInterface _session;
  private InformationMap _map = null;
  private boolean _isRelational;
  private Properties _options;
  private boolean _MLS_Id = false;
  private boolean _hasDataSource;

  // ================================================================================
  // XML export and import helpers
  // ================================================================================
  private void exportXML(String xml, String file) throws Exception
  {
    // Writes UTF-8 and overwrites any existing file of that name.
    FileOutputStream fos = new FileOutputStream(file);
    Writer out = 
      new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
    out.write(xml);
    out.close();
  }
  
  private String importXML(String file) throws Exception
  {
    String input;
    StringBuffer xmlBuf = null;
    
    // Reads UTF-8. readLine drops the line terminators, so the lines are joined with no line
    // breaks between them.
    FileInputStream fis = new FileInputStream(file);
    BufferedReader in = 
      new BufferedReader (new InputStreamReader(fis, "UTF-8"));
    
    input = in.readLine();
    while (input != null) {
      if (xmlBuf == null) 
        xmlBuf = new StringBuffer(input);
      else
        xmlBuf.append(input);
      input = in.readLine();
    }
    in.close();
    return xmlBuf.toString();
  }
  
  // ================================================================================
  // Moving business items and folders
  // ================================================================================
  public String[] moveBusinessItems(String[] idList, String newLocation, boolean isFilter,
                                    boolean createMapFolder) 
    throws MetadataException
  {
    if (_map == null) {
      MessageFormatter errorMsg = 
        getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
      throw new MetadataException(errorMsg);
    }
    
    String[] retInfo = new String[] {null};
    Class itemClass = isFilter ? FilterItem.class : DataItem.class;
    
    // Every identifier is checked before anything moves, so one bad identifier moves no items at
    // all. The error lists all the bad identifiers, not just the first.
    List invalidIDs = validateIdentifiers(idList, itemClass);
    if (invalidIDs != null) {
      String messageID = isFilter ? "ProcInfoMaps.InvalidFilterIds.fmt.txt" : 
                                    "ProcInfoMaps.InvalidDataItemIds.fmt.txt";
      MessageFormatter errorMsg = 
        getMessageFormatter(messageID, 
                            new Object[] {new ArrayMessageFormatter(1, invalidIDs.toArray())});
      throw new MetadataException(errorMsg);
    }
    
    // Each move can add its own duplicate-name warning. The warnings are appended in input order.
    for (int i=0; i<idList.length; i++) {
       String identifier = idList[i];
       BusinessItem bItem = _map.getBusinessItemByID(identifier);
       String warning = moveBItem(identifier, bItem, newLocation, itemClass, createMapFolder);
       if (warning != null) {
         if (retInfo[0] == null) 
           retInfo[0] = warning;
         else
           retInfo[0] += warning;
       }
    }
    return retInfo;
  }
  
  public String[] moveBusinessItem(String identifier, String newLocation, boolean isFilter,
                                   boolean createMapFolder) 
    throws MetadataException
  {
    if (_map == null) {
      MessageFormatter errorMsg = 
        getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
      throw new MetadataException(errorMsg);
    }
    Class itemClass = isFilter ? FilterItem.class : DataItem.class;
    BusinessItem bItem = _map.getBusinessItemByID(identifier);
    // The item must exist and must also be the requested kind. A data item identifier passed with
    // isFilter set is rejected.
    if (bItem == null || !itemClass.isInstance(bItem)) {
      String[] args = new String[] {identifier};
      String messageID = isFilter ? "ProcInfoMaps.InvalidFilterId.fmt.txt" : 
                                    "ProcInfoMaps.InvalidDataItemId.fmt.txt";
      MessageFormatter message = getMessageFormatter(messageID, args);
      throw new MetadataException(message);
    }
      
    String[] retInfo = new String[] {null};
    retInfo[0] = moveBItem(identifier, bItem, newLocation, itemClass, createMapFolder);
    return retInfo;
  }
  
  public String[] moveFolder(String identifier, String location, String newLocation, 
                             boolean createMapFolder)
    throws MetadataException
  {
    if (_map == null) {
      MessageFormatter errorMsg = 
        getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
      throw new MetadataException(errorMsg);
    }
    String[] retInfo = new String[] {null};
    MapFolder parentFolder = getMapFolder(location, false);
    MapFolder folder = parentFolder.getSubfolder(identifier);
    if (folder == null) {
      Object[] args = new Object[] {identifier};
      MessageFormatter message = getMessageFormatter("ProcInfoMaps.InvalidFolderId.fmt.txt", args);
      throw new MetadataException(message);
    }
    // A null newLocation leaves the folder where it is, and no warning is produced.
    if (newLocation != null) {
      MapFolder newParent = getMapFolder(newLocation, createMapFolder);
      // Moving into the folder's current parent is a no-op. The label clash check below would
      // otherwise always find the folder itself.
      if (newParent != parentFolder) {
        String folderName = folder.getLabel();
        // Folder labels must be unique within the target parent, so the move is refused rather
        // than creating a clash.
        if (newParent.getSubfolder(folderName) != null) {
          Object[] args = new Object[] {folderName};
          MessageFormatter message = getMessageFormatter("ProcInfoMaps.DuplicateFolderName.fmt.txt", args);
          throw new MetadataException(message);
        }
        folder.moveTo(newParent);
      }
      if (countOfFolderName(newParent, identifier) > 1) {
      }
      // Warns, without failing, when the original parent still holds more than one subfolder named
      // identifier.
      if (countOfFolderName(parentFolder, identifier) > 1) {
        String[] args = new String[] {identifier, parentFolder.getDisplayPath()};        
        retInfo[0] = "%2z" + 
          BaseIntegResourceBundle.getMessageString("ProcInfoMaps.DupFolderName.fmt.txt", args) +
          "%n";
      }
    }
    return retInfo;
  }
  
  private String moveBItem(String identifier, BusinessItem bItem, String newLocation, 
                           Class itemClass, boolean createMapFolder) 
    throws MetadataException
  {
    String warning = null;
    if (newLocation != null) {
      MapFolder mapFolder = getMapFolder(newLocation, createMapFolder);
      MapFolder oldMapFolder = _map.getMapFolderContaining(bItem);
      // Same folder means nothing to move and no warning.
      if (mapFolder == oldMapFolder) return warning;
      // The item is detached before it is added, so it is never in two folders at once.
      oldMapFolder.removeBusinessItem(bItem);
      mapFolder.addBusinessItem(bItem);
      String name = bItem.getLabel();
      // Runs after the move, so the moved item is itself among the matches. This is why
      // checkDuplicateName treats only a count above one as a duplicate.
      warning = checkDuplicateName(identifier, name, itemClass, mapFolder);
    }
    return warning;
  }

  // ================================================================================
  // Adding identity properties
  // ================================================================================
  public String[] addIdentityProperty(String identityType, String imid) 
    throws Exception
  {
    String[] retInfo = new String[] {null};
    int rc = 0;
    if (_map == null) {
      MessageFormatter errorMsg = 
        getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
      throw new MetadataException(errorMsg);
    }
    
    // valueOf is case-sensitive and throws IllegalArgumentException for any name that is not a
    // constant.
    SASIdentityProperty identityEnum = SASIdentityProperty.toEnum(identityType);
    String key = null;
    // _ALL_ has no case, so key stays null. A null key makes addIdentityPropertiesBasedOnKey
    // handle every identity-driven prompt definition.
    switch (identityEnum) {
    case EXTERNAL_IDENTITY :
      key = "SAS.ExternalIdentity";
      break;
    case IDENTITY_GROUP_NAME :
      key = "SAS.IdentityGroupName";
      break;
    case IDENTITY_GROUPS :
      key = "SAS.IdentityGroups";
      break;
    case IDENTITY_NAME :
      key = "SAS.IdentityName";
      break;
    case PERSON_NAME :
      key = "SAS.PersonName";
      break;
    case USERID :
      key = "SAS.Userid";
      break;
    }
    
    String message = addIdentityPropertiesBasedOnKey(key, imid);
    // retInfo[0] is always null at this point, so this stores message as it is.
    retInfo[0] = ((retInfo[0] == null) ? message : retInfo[0] + message);
    return retInfo;
  }
  
  private enum SASIdentityProperty {
    _ALL_,
    EXTERNAL_IDENTITY,
    IDENTITY_GROUP_NAME,
    IDENTITY_GROUPS,
    IDENTITY_NAME,
    PERSON_NAME,
    USERID
    ;
    private static SASIdentityProperty toEnum(String str) {
      return SASIdentityProperty.valueOf(str);
    }
  }
  
  /**
   * Static, so the definitions loaded through the first instance's session are reused by every
   * later instance.
   */
  private static List _SASIdentityPromptDefs = null;
  private List getSASIdentityDrivenPrompts() throws Exception
  {
    if (_SASIdentityPromptDefs == null) {
      ServerInterface serverInt = null;
      List allServers = _session.getUserContext().getServers();
      // With no servers, a null server is passed on to the lookup.
      if (allServers.size() > 0) {
        serverInt = (ServerInterface)allServers.get(0);
      }
      LoggerFactoryInterface factory = new ServicesLogFactory();
      _SASIdentityPromptDefs = IQUeryUtil.getIdentityDrivenPrompts((MetadataServerInterface)serverInt,
                                                                   factory);
    }
    return _SASIdentityPromptDefs;
  }

  private String addIdentityPropertiesBasedOnKey(String key, String imid) throws Exception
  {
    String warning = null;
    Map identityPromptsMap = null;
    // Existing identity prompts are keyed by their definition. A definition already used in the
    // map is reported as a duplicate, not added again.
    List identityPromptList = _map.getIdentityDrivenPropertyPrompts();
    if (identityPromptList.size() != 0) {
      identityPromptsMap = new HashMap();
      Iterator iter = identityPromptList.iterator();
      while (iter.hasNext()) {
        Prompt prompt = (Prompt)iter.next();
        PromptDefinitionInterface pd = prompt.getPromptDefinition();
        identityPromptsMap.put(pd, prompt.getIntraModelID());
      }
    }
    
    List promptDefinitions = getSASIdentityDrivenPrompts();
    Iterator promptIter = promptDefinitions.iterator();
    while (promptIter.hasNext()) {
      PromptDefinitionInterface pd = 
        (PromptDefinitionInterface)promptIter.next();
      // A null key matches every definition. Otherwise the prompt name is compared ignoring case.
      if (key == null || pd.getPromptName().equalsIgnoreCase(key)) {
        if ((identityPromptsMap == null) || 
            (identityPromptsMap.size() == 0) ||
            (!identityPromptsMap.containsKey(pd))) {
          // create a new prompt based on the prompt definition
          Prompt newPrompt = _map.newPrompt();
          newPrompt.setPromptDefinition(pd);
          newPrompt.setLabel(pd.getPromptName());
          if (imid != null) {
            // With a key, the given imid is used exactly as supplied. The method returns right
            // after adding the first matching prompt, with no message.
            if (key != null){
              validateImid(imid);
              newPrompt.setIntraModelID(imid);
              _map.addBusinessItem(newPrompt);
              return warning;
            } else {
              // With no key, several prompts may be created, so each gets a generated ID based on
              // imid instead of imid itself.
              String imid2 = _map.generateIntraModelID(imid);
              newPrompt.setIntraModelID(imid2);
            }
          }
          String[] args = new String[] {pd.getPromptName(),
                                        newPrompt.getIntraModelID()};
          String message = "%3z" + 
            BaseIntegResourceBundle.getMessageString("ProcInfoMaps.NewIdentityProperty.fmt.txt",
                                                     args) + "%n";
          warning = ((warning == null) ? message : warning + message);
          _map.addBusinessItem(newPrompt);
        } else {
          String[] args = new String[] {pd.getPromptName(),
                                        (String)identityPromptsMap.get(pd)};
          String message = "%2z" + 
            BaseIntegResourceBundle.getMessageString("ProcInfoMaps.DupIdentityProperty.fmt.txt",
                                                     args) + "%n";
          warning = ((warning == null) ? message : warning + message);
        }
      }
    }
    return warning;
  }
  
  // ================================================================================
  // General purpose methods
  // ================================================================================
  private String deleteOneBItem(BusinessItem item, int objectType, boolean cascadeDelete) 
    throws MetadataException
  {
    String message = null;
    List<BusinessItem> dependentItems = _map.getObjectsBasedOn(item, BusinessItem.class);
    // Without cascade, an item that others are based on is left in place, and only a warning comes
    // back. With cascade, the item is removed anyway, and this method does not touch the
    // dependents.
    if (!cascadeDelete && dependentItems.size() > 0) {
      Object[] args = new Object[] {objectType, item.getIntraModelID()};
      message = "%2z" + 
        BaseIntegResourceBundle.getMessageString("ProcInfoMaps.BMOinUse.fmt.txt", args) + "%n";
      return message;
    }
    // If it is part of a map folder, remove from the map folder.
    MapFolder folder = _map.getMapFolderContaining(item);
    // Taken out of its folder before it is removed from the map.
    if (folder != null) 
      folder.removeBusinessItem(item);
    _map.removeBusinessItem(item);
    return message;
  }
  
  private List validateIdentifiers(String[] idList, Class itemClass) 
    throws MetadataException
  {
    // Returns null, not an empty list, when every identifier is valid. Callers test for null.
    List invalidIdList = null;
    
    for (int i=0; i<idList.length; i++) {
      String identifier = idList[i];
      BusinessItem bItem = _map.getBusinessItemByID(identifier);
      if (bItem == null || !itemClass.isInstance(bItem)) {
        if (invalidIdList == null) {
          invalidIdList = new ArrayList();
        }
        // Quoted so that the message shows each identifier inside double quotes.
        invalidIdList.add("\"" + identifier + "\"");
      }
    }
    return invalidIdList;
  }
  
  /**
   * Label match ignores case. Returns null when no item matches.
   */
  private List getSameNameItems(String name, Class itemClass, MapFolder mapFolder)
  {
    List result = null;
    List items = mapFolder.getItems(itemClass);
    Iterator iterator = items.iterator();
    while (iterator.hasNext()) {
      BusinessItem item = (BusinessItem)iterator.next();
      if (name.equalsIgnoreCase(item.getLabel())) {
        if ( result == null) result = new ArrayList();
        result.add(item);
      }
    }
    return result;
  }
  
  private String checkDuplicateName(String imid, String name, Class itemClass, MapFolder mapFolder) 
  {
    String warning = null;
    List items = getSameNameItems(name, itemClass, mapFolder);
    if (items.size() > 1) {
      String folderPath = mapFolder.getDisplayPath();
      String[] args = new String[] {imid, name, folderPath};
      String msgId = (itemClass == FilterItem.class) ?
                     "ProcInfoMaps.DupFilterName.fmt.txt" : 
                     "ProcInfoMaps.DupDataItemName.fmt.txt";
      warning = "%2z" + BaseIntegResourceBundle.getMessageString(msgId, args) + "%n";
    }
    return warning;
  }
  
  private StringBuffer checkDupNamesInFolders(MapFolder folder, StringBuffer warnings)
  {
    // Post-order: subfolder warnings come before the warnings of their parent folder.
    List subFolderList = folder.getSubfolders();
    Iterator iterator = subFolderList.iterator();
    while (iterator.hasNext()) {
      MapFolder subFolder = (MapFolder)iterator.next();
      warnings = checkDupNamesInFolders(subFolder, warnings);
    }
    warnings = getDupNamesInFolder(folder, warnings);
    return warnings;
  }
  
  private StringBuffer getDupNamesInFolder(MapFolder folder, StringBuffer warnings)
  {
    Map itemMap = new HashMap();
    List itemsList = folder.getItems(RootDataItem.class);
    String folderPath = folder.getDisplayPath();
    Iterator iterator = itemsList.iterator();
    while (iterator.hasNext()) {
      BusinessItem item = (BusinessItem)iterator.next();
      String name = item.getLabel();
      // Names are upper-cased, so "Sales" and "SALES" clash. The warning names the second and any
      // later item, not the first one seen.
      if (itemMap.put(name.toUpperCase(), name) != null) { 
        // the item with the same name already exists in the folder
        String[] args = new String[] {item.getIntraModelID(), name, folderPath};
        String message = "%2z" + 
          BaseIntegResourceBundle.getMessageString("ProcInfoMaps.DupDataItemName.fmt.txt", args) +
          "%n";
        if (warnings == null)
          warnings = new StringBuffer(message);
        else 
          warnings.append(message);
      }
    }
    // Data items and filters are checked separately, so a data item and a filter may share a name
    // without a warning.
    itemMap.clear();
    itemsList = folder.getItems(FilterItem.class);
    iterator = itemsList.iterator();
    while (iterator.hasNext()) {
      BusinessItem item = (BusinessItem)iterator.next();
      String name = item.getLabel();
      if (itemMap.put(name.toUpperCase(), name) != null) { 
        // the item with the same name already exists in the folder
        String[] args = new String[] {item.getIntraModelID(), name, folderPath};
        String message = "%2z" + 
          BaseIntegResourceBundle.getMessageString("ProcInfoMaps.DupFilterName.fmt.txt", args) +
          "%n";
        if (warnings == null)
          warnings = new StringBuffer(message);
        else 
          warnings.append(message);
      }
    }
    itemMap.clear();
    List foldersList = folder.getSubfolders();
    // A folder with exactly one subfolder cannot have a clash, so that case is skipped.
    if (foldersList != null && foldersList.size() != 1) {
      iterator = foldersList.iterator();
      while (iterator.hasNext()) {
        MapFolder subfolder = (MapFolder)iterator.next();
        String name = subfolder.getLabel();
        if (itemMap.put(name.toUpperCase(), name) != null) {
          String[] args = new String[] {name, folderPath};
          String message = "%2z" + 
            BaseIntegResourceBundle.getMessageString("ProcInfoMaps.DupFolderName.fmt.txt", args) +
            "%n";
          if (warnings == null)
            warnings = new StringBuffer(message);
          else
            warnings.append(message);
        }
      }
    }
    return warnings;
  }
  
  private Map _AggFunctionsMap = null;
  private void setAggFunctionsMap()
  {
    // Built once per instance. Keys are upper-case and values hold the canonical spelling, so a
    // lookup of "countdistinct" after upper-casing gives "CountDistinct".
    if (_AggFunctionsMap != null) return;
    
    _AggFunctionsMap = new HashMap();
    _AggFunctionsMap.put("Avg".toUpperCase(), "Avg");
    _AggFunctionsMap.put("AvgDistinct".toUpperCase(), "AvgDistinct");
    _AggFunctionsMap.put("Count".toUpperCase(), "Count");
    _AggFunctionsMap.put("CountDistinct".toUpperCase(), "CountDistinct");
    _AggFunctionsMap.put("CountPlusNMISS".toUpperCase(), "CountPlusNMISS");
    _AggFunctionsMap.put("CountPlusNMISSDistinct".toUpperCase(), "CountPlusNMISSDistinct");
    _AggFunctionsMap.put("CSS".toUpperCase(), "CSS");
    _AggFunctionsMap.put("CSSDistinct".toUpperCase(), "CSSDistinct");
    _AggFunctionsMap.put("CV".toUpperCase(), "CV");
    _AggFunctionsMap.put("CVDistinct".toUpperCase(), "CVDistinct");
    _AggFunctionsMap.put("Freq".toUpperCase(), "Freq");
    _AggFunctionsMap.put("FreqDistinct".toUpperCase(), "FreqDistinct");
    _AggFunctionsMap.put("InternalAggregation".toUpperCase(), "InternalAggregation");
    _AggFunctionsMap.put("InternalAggregationAdditive".toUpperCase(), "InternalAggregationAdditive");
    _AggFunctionsMap.put("Max".toUpperCase(), "Max");
    _AggFunctionsMap.put("MaxDistinct".toUpperCase(), "MaxDistinct");
    _AggFunctionsMap.put("Mean".toUpperCase(), "Mean");
    _AggFunctionsMap.put("MeanDistinct".toUpperCase(), "MeanDistinct");
    _AggFunctionsMap.put("Min".toUpperCase(), "Min");
    _AggFunctionsMap.put("MinDistinct".toUpperCase(), "MinDistinct");
    _AggFunctionsMap.put("N".toUpperCase(), "N");
    _AggFunctionsMap.put("NDistinct".toUpperCase(), "NDistinct");
    _AggFunctionsMap.put("NMISS".toUpperCase(), "NMISS");
    _AggFunctionsMap.put("NMISSDistinct".toUpperCase(), "NMISSDistinct");
    _AggFunctionsMap.put("PRT".toUpperCase(), "PRT");
    _AggFunctionsMap.put("PRTDistinct".toUpperCase(), "PRTDistinct");
    _AggFunctionsMap.put("Range".toUpperCase(), "Range");
    _AggFunctionsMap.put("RangeDistinct".toUpperCase(), "RangeDistinct");
    _AggFunctionsMap.put("STD".toUpperCase(), "STD");
    _AggFunctionsMap.put("STDDistinct".toUpperCase(), "STDDistinct");
    _AggFunctionsMap.put("STDERR".toUpperCase(), "STDERR");
    _AggFunctionsMap.put("STDERRDistinct".toUpperCase(), "STDERRDistinct");
    _AggFunctionsMap.put("Sum".toUpperCase(), "Sum");
    _AggFunctionsMap.put("SumDistinct".toUpperCase(), "SumDistinct");
    _AggFunctionsMap.put("T".toUpperCase(), "T");
    _AggFunctionsMap.put("TDistinct".toUpperCase(), "TDistinct");
    _AggFunctionsMap.put("USS".toUpperCase(), "USS");
    _AggFunctionsMap.put("USSDistinct".toUpperCase(), "USSDistinct");
    // The key comes from "VAR", but the value is spelled "Var".
    _AggFunctionsMap.put("VAR".toUpperCase(), "Var");
    _AggFunctionsMap.put("VarDistinct".toUpperCase(), "VarDistinct");
  }

  private Object[] setMap(String mapName, String description,
                          boolean[] booleanParms, int actionOnCustomProperties, 
                          String[] customProperties, String[] propertiesToDelete) 
    throws Exception
  {
    // booleanParms must hold at least five entries, in this order.
    boolean initCap = booleanParms[0];
    boolean replaceUnderscores = booleanParms[1];
    boolean useLabels = booleanParms[2];
    boolean createTargetFolder = booleanParms[3];
    boolean noVerify = booleanParms[4];
    if (description != null) _map.setDescription(description);
    MapFolder rootFolder = _map.getRootMapFolder();
    rootFolder.setLabel(mapName);
    setAggFunctionsMap();
    // Replaced on each call, so options from an earlier call do not carry over.
    _options = new Properties();
    setBooleanOptions(initCap, replaceUnderscores, useLabels, createTargetFolder, noVerify, _MLS_Id);
    Object[] retInfo = new Object[] {null, null, null};
    StringBuffer warnings = null;
    // Duplicate-name warnings are gathered before custom properties change, so they come first in
    // retInfo[0].
    warnings = checkDupNamesInFolders(_map.getRootMapFolder(), warnings);
    retInfo[0] = (warnings == null) ? null : warnings.toString(); 
    
    Entity entity = (Entity)_map.getExtendedAttributes();
    boolean emptyList = (entity == null);
    // actionOnCustomProperties is a bit set. 1 deletes all, 8 deletes named ones, 2 replaces with
    // a new set, and 4 adds. They are applied in the order 1, 8, 2, 4.
    if (!emptyList && ((actionOnCustomProperties & 1) == 1)) { // delete all CP
      _map.setExtendedAttributes(null);
      emptyList = true;
    }
    // After bit 1, emptyList is true, so bit 8 reports that there are no custom attributes instead
    // of deleting.
    if (((actionOnCustomProperties & 8) == 8)) {  // delete specific CP
      if (!emptyList) {
        deleteCustomAttributes(entity, propertiesToDelete);
      } else {
        String message = "%2z" + 
          getMessage("ProcInfoMaps.NoMapCustomAttributes.txt") + "%n";
        retInfo[0] = ((retInfo[0] == null) ? message : retInfo[0] + message);
      }
    }
    if (((actionOnCustomProperties & 2) == 2)) { // new
      Entity entityAttr = newEntity(customProperties);
      _map.setExtendedAttributes(entityAttr);
    }
    // Works on the entity read at the start, not on one set by bit 2. The result is stored only
    // when it is a different object.
    if (((actionOnCustomProperties & 4) == 4)) { // add
      Entity entity2 = addCustomAttributes(entity, customProperties);
      if (entity2 != entity) _map.setExtendedAttributes(entity2);
    }
    // retInfo holds warnings, the map, then "TABLE" or "CUBE". The last entry stays null when
    // there is no data source.
    retInfo[1] = _map;
    if (_hasDataSource) {
      if (_isRelational)
        retInfo[2] =  "TABLE";
      else
        retInfo[2] = "CUBE";
    }
    
    return retInfo;
  }

}

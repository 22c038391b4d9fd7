package com.ralnoro.iquery.baseinteg;

import com.ralnoro.MissingValues;
import com.ralnoro.entities.Entity;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.BusinessRule;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.MapFolder;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.RootDataItem;
import com.ralnoro.iquery.metadata.physical.Member;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatAttributes;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatCategory;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatDescriptionUtil;
import com.ralnoro.iquery.metadata.serverprop.formats.SASFormatException;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.models.OLAPMemberName;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.definitions.remote.OLAPMemberNameDefinition;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.storage.iquery.IQUeryUtil;
import com.ralnoro.util.log.LoggerFactoryInterface;
import com.ralnoro.util.log.fs.ServicesLogFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Builds or updates an information map: identity prompts, deletions, duplicate-name checks, custom
 * properties and format checks. Warnings are returned as one string of messages, each with a
 * prefix and ending in %n, or null when there are none.
 */
public class ProcInfoMaps
{
  private SessionContextInterface _session;
  /* Information map being built or updated. */
  private InformationMap _map = null;
  private boolean _isRelational;
  private Properties _options;
  private boolean _MLS_Id = false;
  private boolean _hasDataSource;
  /**
   * Map of aggregation function names: upper-cased name (key) to
   * its proper name.
   */
  private Map<String, String> _AggFunctionsMap = null;
  /**
   * Static, so shared by all instances once loaded.
   */
  private static List<?> _SASIdentityPromptDefs = null;
  /**
   * Locale used for member labels when default prompt values are set.
   */
  private Locale _computationalLocale = null;

  /* Define the default value for an OLAPMemberNamePromptDefinition,
     checking the count of values against the allowed minimum and maximum. */
  private void setDefaultOlapMemberPromptValues(OLAPMemberNameDefinition df,
      Object[] defaultValues, boolean allowMissingValues, int maxValueCount, int minValueCount)
      throws MetadataException
  {
    List<Object>        newCollection = new ArrayList<Object>();

    // defaultValues must not be null.
    for ( int i=0; i < defaultValues.length; i++ )
    {
      Object valueObj = defaultValues[i];

      // Only String values are used; any other object is skipped without a warning.
      if ( valueObj instanceof String )
      {
        String value = (String)valueObj;

        // _BLANK_ matches in any case. When missing values are not allowed it is dropped silently
        // rather than reported.
        if ( value.equalsIgnoreCase("_BLANK_") )
        {
          if ( allowMissingValues )
          {
            valueObj = MissingValues.get(0);
            newCollection.add(valueObj);
          }
        }
        else
        {
          /*
           * defaultValue is specified as a string, and appears to be an MDX unique
           * member name. In theory it could be a LABEL but we will not interpret
           * it as such.
           */
          Member member = getOlapServerMember(value);

          // The first unknown name aborts the whole call, so no default is set from a partly valid
          // list.
          if ( member == null )
          {
            // Member was not found in the MDDB
                MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter(
                    "ProcInfoMaps.InvalidDefaultOlapMemberName.fmt.txt", value);
                throw new MetadataException(errorMsg);
          }

          OLAPMemberName memberName = new OLAPMemberName();
          memberName.setUniqueName(value);
          // The unique name is kept as given; the label comes from the server member, set for the
          // computational locale.
          memberName.setLabel(member.getLabel(), _computationalLocale);
          newCollection.add(memberName);

        }
      }
    } //end loop across values

    // If every value was dropped (an empty array, or only _BLANK_ with missing values disallowed),
    // neither count is checked and the existing default stays. For example, minValueCount 1 with
    // {"_BLANK_"} and allowMissingValues false raises no error.
    if ( newCollection.size() > 0)
    {
      // A maxValueCount of -1 turns off the upper bound: three values pass with -1 but fail with
      // 2. The minimum is checked only after the maximum passes.
      int nValues = newCollection.size();

      // Check the values against the (maximum) number of values allowed
      // and the minimum number required:
      if ( (nValues > maxValueCount) && (maxValueCount != -1) ) // -1 implies no maximum (collection)
      {
        // too many default values:
      MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter(
          "ProcInfoMaps.TooManyDefaultValues.fmt.txt", maxValueCount);
      throw new MetadataException(errorMsg);
      }
      else if ( nValues < minValueCount )
      {
        // not enough default values:
        MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter(
            "ProcInfoMaps.NeedMoreDefaultValues.fmt.txt", minValueCount);
        throw new MetadataException(errorMsg);
      }

      // it is OK, set default (collection) to the new values:
      df.setDefaultValue(newCollection);
    }
  }

  private enum SASIdentityProperty {
    _ALL_, EXTERNAL_IDENTITY, IDENTITY_GROUP_NAME, IDENTITY_GROUPS,
    IDENTITY_NAME, PERSON_NAME, USERID;
    /**
     * valueOf is case-sensitive and throws IllegalArgumentException for a name that is not one of
     * the constants.
     */
    private static SASIdentityProperty toEnum(String str)
    {
      return SASIdentityProperty.valueOf(str);
    }
  }

  @SuppressWarnings("unchecked")
  private List getSASIdentityDrivenPrompts() throws Exception
  {
    // The cache is static, so prompt definitions fetched through the first caller's server are
    // reused by every instance afterwards.
    if( _SASIdentityPromptDefs == null ) {
      ServerInterface serverInt = null;
      List allServers = _session.getUserContext().getServers();
      // With no servers, serverInt stays null and is passed on as null.
      if(allServers.size() > 0)
        serverInt = (ServerInterface)allServers.get(0);
      LoggerFactoryInterface factory = new ServicesLogFactory();
      _SASIdentityPromptDefs =
        IQUeryUtil.getIdentityDrivenPrompts((MetadataServerInterface)serverInt,factory);
    }
    return _SASIdentityPromptDefs;
  }

  /*
   * Add a PropertyPrompt based on the corresponding key.
   */
  @SuppressWarnings("unchecked")
  private String addIdentityPropertiesBasedOnKey(String key, String imid) throws Exception
  {
    String warning = null;
    Map identityPromptsMap = null;

    // Existing identity prompts are mapped from their definition to their ID, so a definition
    // already in the map is reported with that ID instead of being added twice.
    List identityPromptList = _map.getIdentityDrivenPropertyPrompts();
    if ( identityPromptList.size() != 0)
    {
      identityPromptsMap = new HashMap();
      Iterator iter = identityPromptList.iterator();
      while (iter.hasNext())
      {
        Prompt prompt = (Prompt)(Prompt)iter.next();
        PromptDefinitionInterface pd = prompt.getPromptDefinition();
        identityPromptsMap.put(pd, prompt.getIntraModelID());
      }
    }
    List promptDefinitions = getSASIdentityDrivenPrompts();

    Iterator promptIter = promptDefinitions.iterator();
    while (promptIter.hasNext())
    {
      PromptDefinitionInterface pd = (PromptDefinitionInterface)promptIter.next();
      // A null key adds every identity-driven prompt; otherwise the prompt name is matched
      // ignoring case. A key that matches nothing adds nothing and returns null.
      if (key == null || pd.getPromptName().equalsIgnoreCase(key))
      {
        /*
         * If the identityPromptsMap is not empty, and it contains the prompt, then the prompt already exist.
         * Print the warning message and continue.
         */
        if(identityPromptsMap != null && identityPromptsMap.size() != 0 && identityPromptsMap.containsKey(pd))
        {
          MessageFormatter message2 =
              BaseIntegResourceBundle.getMessageFormatter(
                  "ProcInfoMaps.DupIdentityProperty.fmt.txt", pd.getPromptName(), (String)identityPromptsMap.get((Object)pd));
          String message = "%2z" + message2 + "%n";
          warning = (warning == null)? message : warning + message;
          continue;
        }
        Prompt newPrompt = _map.newPrompt();
        newPrompt.setPromptDefinition(pd);
        newPrompt.setLabel(pd.getPromptName());
        // Without imid, the prompt keeps whatever ID it already has, and that ID is what the note
        // below reports.
        if (imid != null)
        {
          // With a key, the first match is added under the given ID unchanged, and the method
          // returns without adding the new-property note.
          if (key != null)
          {
            // A single prompt: the given ID must be valid and is used as is.
            validateImid(imid);
            newPrompt.setIntraModelID(imid);
            _map.addBusinessItem(newPrompt);
            return warning;
          }
          // here, the id just needs to be unique:
          String imid2 = _map.generateIntraModelID(imid);
          newPrompt.setIntraModelID(imid2);

        }
        MessageFormatter messageFormatter =
            BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.NewIdentityProperty.fmt.txt",
                pd.getPromptName(), newPrompt.getIntraModelID());
        // Notes for new prompts carry a different prefix than the duplicate warnings; all are
        // concatenated into one string, each ending in %n.
        String message = "%3z" + messageFormatter + "%n";
        warning = (warning == null)? message : warning + message;
        _map.addBusinessItem(newPrompt);
      }
    }
    return warning;
  }

  /*
   * Delete a single business item. If cascadeDelete is false and
   * the item is in use, return a warning and keep the item;
   * otherwise remove it from its folder and from the map.
   */
  @SuppressWarnings("unchecked")
  private String deleteOneBItem(BusinessItem item, int objectType, boolean cascadeDelete) throws MetadataException
  {
    // Stays null when the item is removed. With cascadeDelete true the item is removed even when
    // others depend on it, and the dependents themselves are left as they are.
    String message = null;
    // See what basic business items depend on this:
    List<BusinessItem> dependentItems = _map.getObjectsBasedOn(item, BusinessItem.class);

    // Item is not to be deleted if it is used by any other item:
    if ( !cascadeDelete && dependentItems.size() > 0 )
    {
      MessageFormatter message2 = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.BMOinUse.fmt.txt", objectType, item.getIntraModelID() );
      message = "%2z" + message2 + "%n";
      return message;
    }

    // Delete the data item
    MapFolder folder = _map.getMapFolderContaining(item);
    // An item outside any folder is only removed from the map.
    if (folder != null )
    {
      folder.removeBusinessItem(item);
    }
    _map.removeBusinessItem(item);

    return message;
  }

  /*
   * Delete a single data source. If cascadeDelete is false and
   * the data source is in use, return a warning and keep it;
   * otherwise remove it from the map.
   */
  @SuppressWarnings("unchecked")
  private String deleteOneDataSource(DataSource ds, int objectType, boolean cascadeDelete) throws MetadataException
  {
    String message = null;
    // See what objects depend on this:

    List<BusinessModelObject> dependentObjects = new ArrayList<BusinessModelObject>();

    // Both business items and business rules count as users of a data source.
    dependentObjects.addAll(_map.getObjectsBasedOn(ds, BusinessItem.class));
    dependentObjects.addAll(_map.getObjectsBasedOn(ds, BusinessRule.class));

    // Data source is not to be deleted if it is used by any other object:
    if ( !cascadeDelete && dependentObjects.size() > 0 )
    {
    MessageFormatter message2 = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.BMOinUse.fmt.txt", objectType, ds.getIntraModelID() );
      message = "%2z" + message2 + "%n";
      return message;
    }

    // Delete the data source
    _map.removeDataSource(ds);

    return message;
  }

  /*
   * Given a list of IDs, return the quoted IDs that are not found in the map
   * or whose item is not of the given class; null if all are valid.
   */
  @SuppressWarnings("unchecked")
  private List validateIdentifiers(String[] idList, Class itemClass) throws MetadataException
  {
    // Stays null, not an empty list, when every ID is valid or idList is empty.
    List invalidIdList = null;

    for (int i = 0; i < idList.length; i++)
    {
      String identifier = idList[i];
      BusinessItem bItem = _map.getBusinessItemByID(identifier);

      // isInstance also accepts subclasses of itemClass. IDs are stored in quotes for use in a
      // message.
      if (bItem == null || !(itemClass.isInstance(bItem)))
      {
        if (invalidIdList == null)
          invalidIdList = new ArrayList();
        invalidIdList.add("\"" + identifier + "\"");
      }
    }
    return invalidIdList;
  }


  /*
   * Return the items of the given class in the folder whose label matches
   * the name (ignoring case); null if there are none.
   */
  @SuppressWarnings("unchecked")
  private List getSameNameItems(String name, Class itemClass, MapFolder mapFolder)
  {
    // Stays null rather than empty when no label matches.
    List result = null;
    List items = mapFolder.getItems(itemClass);
    Iterator iterator = items.iterator();

    while( iterator.hasNext() )
    {
      BusinessItem item = (BusinessItem)iterator.next();

      if( name.equalsIgnoreCase(item.getLabel())) {
        if( result == null )
          result = new ArrayList();
        result.add(item);
      }

    }
    return result;
  }

  /*
   * Warn if a map folder contains more than one
   * item of the same class (filter or data item)
   * with the same name.
   */

  @SuppressWarnings("unchecked")
  private String checkDuplicateName(
      String imid, String name, Class itemClass, MapFolder mapFolder)
  {
    String warning = null;
    List items = getSameNameItems(name, itemClass, mapFolder);

    // The item being checked is itself in the folder, so one match is normal and only more than
    // one is a duplicate.
    if (items != null && items.size() > 1) {
      String folderPath = mapFolder.getDisplayPath();
      // Any class other than FilterItem gets the data-item message.
      String msgId = (itemClass == FilterItem.class)?
          "ProcInfoMaps.DupFilterName.fmt.txt" :
          "ProcInfoMaps.DupDataItemName.fmt.txt";
      MessageFormatter messageFormatter =
          BaseIntegResourceBundle.getMessageFormatter(
              msgId, imid, name, folderPath );
      warning = "%2z" + messageFormatter + "%n";
    }
    return warning;
  }

  /**
   * Recursively walks the folder and its subfolders and appends a
   * warning for each duplicate name found.
   *
   * @param folder the folder to check
   * @param warnings the warnings collected so far, or null
   * @return the collected warnings, or null if there are none
   */
  @SuppressWarnings("unchecked")
  private StringBuffer checkDupNamesInFolders(MapFolder folder, StringBuffer warnings)
  {
    List subFolderList = folder.getSubfolders();

    Iterator iterator = subFolderList.iterator();
    while ( iterator.hasNext() )
    {
      MapFolder subFolder = (MapFolder)iterator.next();
      // Subfolders are walked before the folder itself, so warnings from deeper folders come first
      // in the buffer.
      warnings = checkDupNamesInFolders(subFolder, warnings);
    }

    warnings = getDupNamesInFolder(folder, warnings);

    return warnings;
  }

  @SuppressWarnings("unchecked")
  private StringBuffer getDupNamesInFolder(MapFolder folder, StringBuffer warnings)
  {
    // Map used to detect dup names in folder.
    Map itemMap = new HashMap();

    // Check folder for duplicate item or filter names:
    List itemsList = folder.getItems(RootDataItem.class);
    String folderPath = folder.getDisplayPath();

    Iterator iterator = itemsList.iterator();
    while ( iterator.hasNext() )
    {
      BusinessItem item = (BusinessItem)iterator.next();
      String name = item.getLabel();
      // put returns the previous value under the upper-cased key, so the first spelling is silent
      // and each later one warns: "Sales", "SALES" and "sales" give two warnings, carrying the IDs
      // of the second and third items.
      if (itemMap.put(name.toUpperCase(), name) != null)
      {
        // Another item in this folder has same name
        MessageFormatter messageFormatter =
            BaseIntegResourceBundle.getMessageFormatter(
                "ProcInfoMaps.DupDataItemName.fmt.txt", item.getIntraModelID(), name, folderPath );
        String message = "%2z" + messageFormatter + "%n";
        if ( warnings == null )
          warnings = new StringBuffer(message);
        else
          warnings.append(message);
      }
    }

    // Cleared between passes so data items and filters are checked separately; a data item and a
    // filter may share a name.
    itemMap.clear();

    itemsList = folder.getItems(FilterItem.class);

    iterator = itemsList.iterator();
    while ( iterator.hasNext() )
    {
      BusinessItem item = (BusinessItem)iterator.next();
      String name = item.getLabel();
      if ( itemMap.put(name.toUpperCase(), name) != null )
      {
        // Another filter in this folder has same name
        MessageFormatter messageFormatter =
            BaseIntegResourceBundle.getMessageFormatter(
                "ProcInfoMaps.DupFilterName.fmt.txt", item.getIntraModelID(), name, folderPath );
        String message = "%2z" + messageFormatter + "%n";
        if ( warnings == null )
          warnings = new StringBuffer(message);
        else
          warnings.append(message);
      }
    }

    itemMap.clear();

    List foldersList = folder.getSubfolders();

    // A single subfolder cannot clash with another, so the method returns early; zero subfolders
    // just run an empty loop.
    if (foldersList == null || foldersList.size()==1 )
      return warnings;

    iterator = foldersList.iterator();
    while ( iterator.hasNext() )
    {
      MapFolder subfolder = (MapFolder)iterator.next();
      String name = subfolder.getLabel();
      if (itemMap.put(name.toUpperCase(), name) != null)
      {
        // Another subfolder in this folder has same name
        MessageFormatter messageFormatter =
            BaseIntegResourceBundle.getMessageFormatter(
                "ProcInfoMaps.DupFolderName.fmt.txt", name, folderPath );
        String message = "%2z" + messageFormatter + "%n";
        if ( warnings == null )
          warnings = new StringBuffer(message);
        else
          warnings.append(message);
      }
    }

    return warnings;
    }

  /**
   * Built once per instance. Keys are upper-cased so a name in any case can be upper-cased and
   * mapped to its proper spelling: "countdistinct" becomes "COUNTDISTINCT", which maps to
   * "CountDistinct".
   */
  private void setAggFunctionsMap()
  {
    // If the map was already set, skip this.
    if (_AggFunctionsMap != null ) return;

    // Initialize to empty hash map:
    _AggFunctionsMap = new HashMap<String, String>();

    _AggFunctionsMap.put("Avg".toUpperCase(),     "Avg");
    _AggFunctionsMap.put("AvgDistinct".toUpperCase(),     "AvgDistinct");
    _AggFunctionsMap.put("Count".toUpperCase(),     "Count");
    _AggFunctionsMap.put("CountDistinct".toUpperCase(),     "CountDistinct");
    _AggFunctionsMap.put("CountPlusNMISS".toUpperCase(),     "CountPlusNMISS");
    _AggFunctionsMap.put("CountPlusNMISSDistinct".toUpperCase(),     "CountPlusNMISSDistinct");
    _AggFunctionsMap.put("CSS".toUpperCase(),     "CSS");
    _AggFunctionsMap.put("CSSDistinct".toUpperCase(),     "CSSDistinct");
    _AggFunctionsMap.put("CV".toUpperCase(),     "CV");
    _AggFunctionsMap.put("CVDistinct".toUpperCase(),     "CVDistinct");
    _AggFunctionsMap.put("Freq".toUpperCase(),     "Freq");
    _AggFunctionsMap.put("FreqDistinct".toUpperCase(),     "FreqDistinct");
    _AggFunctionsMap.put("InternalAggregation".toUpperCase(),     "InternalAggregation");
    _AggFunctionsMap.put("InternalAggregationAdditive".toUpperCase(),     "InternalAggregationAdditive");
    _AggFunctionsMap.put("Max".toUpperCase(),     "Max");
    _AggFunctionsMap.put("MaxDistinct".toUpperCase(),     "MaxDistinct");
    _AggFunctionsMap.put("Mean".toUpperCase(),     "Mean");
    _AggFunctionsMap.put("MeanDistinct".toUpperCase(),     "MeanDistinct");
    _AggFunctionsMap.put("Min".toUpperCase(),     "Min");
    _AggFunctionsMap.put("MinDistinct".toUpperCase(),     "MinDistinct");
    _AggFunctionsMap.put("N".toUpperCase(),     "N");
    _AggFunctionsMap.put("NDistinct".toUpperCase(),     "NDistinct");
    _AggFunctionsMap.put("NMISS".toUpperCase(),     "NMISS");
    _AggFunctionsMap.put("NMISSDistinct".toUpperCase(),     "NMISSDistinct");
    _AggFunctionsMap.put("PRT".toUpperCase(),     "PRT");
    _AggFunctionsMap.put("PRTDistinct".toUpperCase(),     "PRTDistinct");
    _AggFunctionsMap.put("Range".toUpperCase(),     "Range");
    _AggFunctionsMap.put("RangeDistinct".toUpperCase(),     "RangeDistinct");
    _AggFunctionsMap.put("STD".toUpperCase(),     "STD");
    _AggFunctionsMap.put("STDDistinct".toUpperCase(),     "STDDistinct");
    _AggFunctionsMap.put("STDERR".toUpperCase(),     "STDERR");
    _AggFunctionsMap.put("STDERRDistinct".toUpperCase(),     "STDERRDistinct");
    _AggFunctionsMap.put("Sum".toUpperCase(),     "Sum");
    _AggFunctionsMap.put("SumDistinct".toUpperCase(),     "SumDistinct");
    _AggFunctionsMap.put("T".toUpperCase(),     "T");
    _AggFunctionsMap.put("TDistinct".toUpperCase(),     "TDistinct");
    _AggFunctionsMap.put("USS".toUpperCase(),     "USS");
    _AggFunctionsMap.put("USSDistinct".toUpperCase(),     "USSDistinct");
    // The proper spelling stored here is "Var", matching "VarDistinct".
    _AggFunctionsMap.put("VAR".toUpperCase(),     "Var");
    _AggFunctionsMap.put("VarDistinct".toUpperCase(),     "VarDistinct");

  }

  private Object[] setMap(String mapName,
      String description,
      boolean[] booleanParms,
      int actionOnCustomProperties,
      String[] customProperties,
      String[] propertiesToDelete) throws Exception
  {
    // booleanParms needs at least five entries in this order.
    boolean initCap = booleanParms[0];
    boolean replaceUnderscores = booleanParms[1];
    boolean useLabels= booleanParms[2];
    boolean createTargetFolder = booleanParms[3];
    boolean noVerify= booleanParms[4];

    if ( description != null )
    {
      _map.setDescription(description);
    }
    MapFolder rootFolder = _map.getRootMapFolder();
    rootFolder.setLabel(mapName);

    // Set the internal AggregationFunctions Map.
    setAggFunctionsMap();

    // Set the internal Boolean options
    _options = new Properties();
    // _options is replaced on every call, so options from an earlier call do not carry over.
    setBooleanOptions(initCap, replaceUnderscores, useLabels, createTargetFolder,
        noVerify, _MLS_Id);

    // Slot 0 holds warnings or null, slot 1 the map, slot 2 "TABLE", "CUBE", or null when there is
    // no data source.
    Object[] retInfo = {null, null, null};

    // report any duplicate names found in the folders
    StringBuffer warnings = null;
    warnings = checkDupNamesInFolders(_map.getRootMapFolder(), warnings);
    retInfo[0] = (warnings == null)? null : warnings.toString();

    boolean emptyList = false;

    // Get the Entity object containing any list of properties:
    Entity entity = (Entity)_map.getExtendedAttributes();
    // A null entity means the map has no custom properties.
    emptyList = (entity == null);
    // The action is a bit set handled in the fixed order 1 (delete all), 8 (delete named), 2
    // (replace), 4 (add). With 9 (1 and 8), everything is deleted first, so the named delete then
    // finds nothing and only adds a warning.
    if ( !(emptyList) && ((actionOnCustomProperties & 1) == 1) )
    {
      // Delete all custom properties:
      _map.setExtendedAttributes(null);
      emptyList = true;
    }
    if ((actionOnCustomProperties & 8) == 8)
    {
      // Delete the named properties; warn if the map has none.
      if ( !(emptyList) )
      {
        deleteCustomAttributes(entity, propertiesToDelete);
      }
      else
      {
        MessageFormatter messageFormatter =
            BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.NoMapCustomAttributes.txt");
        String message = "%2z" + messageFormatter + "%n";
        retInfo[0] = (retInfo[0] == null)? message : retInfo[0] + message;
      }
    }
    if ((actionOnCustomProperties & 2) == 2)
    {// Replace the custom properties with a new set.
      Entity entityAttr = newEntity(customProperties);
      _map.setExtendedAttributes(entityAttr);
    }
    if ((actionOnCustomProperties & 4) == 4)
    {
      /* Add the entries in customProperties to any existing
       * properties. The returned entity may be new or preexisting.
       */
      Entity entity2 = addCustomAttributes(entity, customProperties);

      // setExtendedAttributes is called only when addCustomAttributes returns a different object
      // than the entity read before any delete or replace step.
      if (entity2 != entity )
        _map.setExtendedAttributes(entity2);

    } // end of section to set custom properties:

    retInfo[1] = _map;

    // Set table/cube kind if there is a data source:
    if (_hasDataSource)
    {
      if ( _isRelational )
        retInfo[2] = "TABLE";
      else
        retInfo[2] = "CUBE";
    }
    return retInfo;
  }

  private boolean isValidFormat( DataItem dataItem, String format,
      boolean isUserSpecifiedFormat)
  {
    // The item's own check comes first. The category check below needs the format attributes, so a
    // format whose attributes cannot be read is rejected.
    if (!dataItem.isValidFormat(format))
      return false;
    SASFormatAttributes formatAttr;
    try
    {
      formatAttr = SASFormatDescriptionUtil.getFormatAttributes(format);
    } catch (SASFormatException e)
    {
      // Format not valid if we can't get its attributes.
      return false;
    }
    SASFormatCategory formatCategory = formatAttr.getType();

    // Expression types 2 to 6 each allow certain format categories; any other type rejects
    // everything except user-defined formats.
    int exprType = dataItem.getExpressionType();
    // User-defined formats are accepted for any expression type.
    if(formatCategory == SASFormatCategory.USER_DEFINED_CATEGORY)
      return true;

    // Check that the format category matches the expression type:
    switch (exprType) {
    // Numeric only, unless the format is user-specified, which also allows date/time and currency
    // conversion.
    case 2:
      // A user-specified format may also be a date/time or
      // currency conversion format:
      if ( isUserSpecifiedFormat )
      {
        if ( !((formatCategory == SASFormatCategory.DATE_TIME_CATEGORY) ||
            (formatCategory == SASFormatCategory.NUMERIC_CATEGORY) ||
            (formatCategory == SASFormatCategory.CURRENCY_CONVERSION_CATEGORY)) )
        {
          return false;
        }
      }
      else if ( formatCategory != SASFormatCategory.NUMERIC_CATEGORY )
        return false;
      break;
    case 3:
      if ( formatCategory != SASFormatCategory.CHARACTER_CATEGORY )
        return false;
      break;
    // Date/time only, unless the format is user-specified, which also allows numeric and currency
    // conversion.
    case 4:
    case 5:
    case 6:
      if ( isUserSpecifiedFormat )
      {
        if ( !((formatCategory == SASFormatCategory.DATE_TIME_CATEGORY) ||
            (formatCategory == SASFormatCategory.NUMERIC_CATEGORY) ||
            (formatCategory == SASFormatCategory.CURRENCY_CONVERSION_CATEGORY)) )
        {
          return false;
        }
      }
      else if ( formatCategory != SASFormatCategory.DATE_TIME_CATEGORY )
        return false;
      break;
    default:
      return false;
    }
    return true;
  }
}

package com.ralnoro.iquery.baseinteg;
import com.ralnoro.entities.AttributeDescriptor;
import com.ralnoro.entities.AttributeGroupInterface;
import com.ralnoro.entities.AttributeType;
import com.ralnoro.entities.Entity;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.FilterSet;
import com.ralnoro.iquery.metadata.business.FilterSetMember;
import com.ralnoro.iquery.metadata.business.FilterSetRuleItems;
import com.ralnoro.iquery.metadata.business.FilterSetRulesContainer;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.RequiredDataSources;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl;
import com.ralnoro.iquery.metadata.impl.OMRBriefInformationMap;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.meta.SASOMI.ISecurityAdmin;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;
import com.ralnoro.storage.editableproperties.SectionedPropertyList;
import com.ralnoro.storage.editableproperties.SectionedPropertyMap;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.log4j.Logger;
import org.omg.CORBA.Any;

/**
 * Edits an open information map (filter sets, custom properties, required tables) and exports
 * localization properties for maps in folders.
 */
public class ProcInfoMaps {
    // Class variables
    private SessionContextInterface _session;

    private FolderInterface _folder;

    // Information map that the edit operations act on.
    private InformationMap _map = null;

    private static final Logger _infoLogger =
            Logger.getLogger(ProcInfoMaps.class);

    /**
     *  Export map localization properties.
     * 
     * @param mapLocations  - String[][] in which a row specifies 
     *                        an array of one or more infomaps whose localization  
     *                        properties are to be exported. For each row, the 
     *                        0-th entry is a folder name and the rest of the  
     *                        entries are map names in that folder.
     * @param drops         - boolean[] which specifies the pattern in 
     *                        which infomaps named in mapLocations are to be 
     *                        exported/dropped. If map is to be exported, then  
     *                        the drops value in that position is 'false'; 
     *                        otherwise the value is 'true'. (see @param 
     *                        mapLocations)
     * 
     * @param locPropFileName - name of local file where export is to occur
     *   
     * @return Object[]     - A single element array wrapping a String
                              describing any errors that occurred or null.
     */
    public Object[] exportLocProperties(String[][] mapLocations, boolean[] drops,
            String locPropFileName, boolean recursive) throws Exception {
        
        FolderInterface folder = _folder;
        InformationMap map = null;
        List exportList = null;
        Object[] retInfo = new Object[1];
        retInfo[0] = null;
        _infoLogger.info("In iexortLocProperties() method.");

        if (locPropFileName == null || locPropFileName
                .trim().length() == 0) {
            MessageFormatter errorMsg = BaseIntegResourceBundle
                    .getMessageFormatter("ProcInfoMaps.InvalidFileName.txt");
            throw new MetadataException(errorMsg);
        }

        MessageFormatter comment = BaseIntegResourceBundle
                    .getMessageFormatter("ProcInfoMaps.LocPropFileComment.txt");
       
        SectionedPropertyList sections = new SectionedPropertyList(
                    comment.toString());
        
        // If no maps are designated but a map is open, export this map.
        if (mapLocations == null && drops == null && _map != null) {
            // The header section is added before the map section, so it comes first in the file.
            writeLocPropHeader(sections);
            PropertyList locProperties =
                    ((InformationMapImpl) _map).getLocalizableProperties(null);
            BriefInformationMap mapSwitch = _map.getBriefMap();
            String absoluteName;
            // A map that has not been saved has no brief map. Its label is used as the section
            // name, and a note is added to its properties.
            if (mapSwitch == null) {
                absoluteName = _map.getLabel();
                comment = BaseIntegResourceBundle
                    .getMessageFormatter("ProcInfoMaps.MapNotPersisted.fmt.txt",
                         absoluteName);
                locProperties.addComment(comment.toString());
            } else {
                absoluteName = getMapAbsolutePathName(mapSwitch);
            }
            sections.addSection(absoluteName, locProperties);
            writeToLocPropFile(sections,locPropFileName);
            return retInfo;
        } else if (mapLocations != null && _map != null) {
            // Naming maps to export while a map is open is rejected.
            MessageFormatter errorMsg = BaseIntegResourceBundle
                    .getMessageFormatter("ProcInfoMaps.AnotherMapOpen.txt");
            throw new MetadataException(errorMsg);
        }
        // The ExportTime header is written once, only when the first non-empty export list
        // appears. A run that exports nothing writes a file holding only the comment.
        boolean firstSection = true;
        // Rows after the first null row are ignored. drops must have an entry for every row that
        // is processed.
        for (int i = 0; mapLocations != null && i < mapLocations.length
                && mapLocations[i] != null; i++) {

            String[] mapArray = mapLocations[i];
            String mapPath = mapArray[0];

            try {
                // A folder that cannot be resolved adds a warning and skips its row, and the
                // export continues.
                folder = getMetadataInterface(mapPath, false);
            } catch (Exception e) {
                MessageFormatter message = BaseIntegResourceBundle
                        .getMessageFormatter("ProcInfoMaps.InvalidFolder.fmt.txt", 
                        mapPath);
                // Warnings from every row are wrapped in the same markers and concatenated into
                // retInfo[0]. The file is still written.
                String warning = "%2z" + message + "%n";
                retInfo[0] = retInfo[0] == null ? warning : (retInfo[0] + warning);
                continue;
            }
            
            Object[] retInfo2 = getMapsForExport(mapArray, drops[i], folder);
            if (retInfo2[0] != null) {
                String warning = (String)retInfo2[0];
                retInfo[0] = retInfo[0] == null ? warning : (retInfo[0] + warning);
            }
            // getMapsForExport returns null here when nothing was selected, so the else branch
            // reports the folder.
            exportList = (List) retInfo2[1];
            if (exportList != null && exportList.size() != 0) {
                if (firstSection) {
                    writeLocPropHeader(sections);
                    firstSection = false;
                }
                Iterator iterator = exportList.iterator();
                while (iterator.hasNext()) {
                    OMRBriefInformationMap briefInfoMap = 
                        (OMRBriefInformationMap)iterator.next();

                    PropertyList locProperties = 
                            briefInfoMap.getLocalizableProperties();
                    
                    String absoluteName =
                            getMapAbsolutePathName(briefInfoMap); 
                    sections.addSection(absoluteName,locProperties);

                } // while(iterator.hasNext()
            } else {
                MessageFormatter message = BaseIntegResourceBundle
                        .getMessageFormatter("ProcInfoMaps.MapMissing.fmt.txt", 
                        mapPath);
                String warning = "%2z" + message + "%n";
                retInfo[0] = retInfo[0] == null ? warning : (retInfo[0] + warning);
            }            
        }
        writeToLocPropFile(sections,locPropFileName);
        _infoLogger.info("On return from iexortLocProperties() method.");
        return retInfo;        
    }
    
    private void setLocalizedProperties(InformationMap imap, 
            String mapAbsoluteName, LinkedHashMap localeSections,
            Collection locales)
                throws Exception {
        
        // localeSections must hold an entry for every locale given. A locale whose entry has no
        // section for this map is skipped.
        Iterator iterator = locales.iterator();
        while (iterator.hasNext()) {
            Locale locale = (Locale) iterator.next();
            SectionedPropertyMap sections = 
                    (SectionedPropertyMap)localeSections.get(locale);
            PropertyMap locPropertyMap = 
                    sections.getSection(mapAbsoluteName);
            if (locPropertyMap == null) {
                continue;
            }
            ((InformationMapImpl)imap).
                       setLocalizableProperties(locale,locPropertyMap);
        }
    }
    
    /**
     * Adds a section named "" holding the export time, formatted as yyyy-MM-dd HH:mm:ss.
     */
    private void writeLocPropHeader(SectionedPropertyList sections) {
        PropertyList locProperties = new PropertyList();
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = 
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        locProperties.addProperty("ExportTime", 
                sdf.format(cal.getTime()));
        sections.addSection("", locProperties);  
    }
    
    /**
     * Keeps only section names ending in "(InformationMap)", so the "" header section is dropped.
     * Names are removed from the collection returned by getSections, and the remaining names are
     * added to mapsForImport.
     */
    private Set getMapsForImport(SectionedPropertyMap propertyMap,
            Set mapsForImport) {
        Collection sectionList = propertyMap.getSections();
        // Remove sections which are not maps.
        Iterator iterator = sectionList.iterator();
        List sectionsToRemove = new ArrayList();
        while (iterator.hasNext()) {
            String key = (String)iterator.next();
            if (!key.endsWith("(InformationMap)")) {
                sectionsToRemove.add(key);
            }
        }
        if (!sectionsToRemove.isEmpty()) {
            sectionList.removeAll(sectionsToRemove);
        }

        mapsForImport.addAll(sectionList);     

        return mapsForImport;
    }

    // Get list of maps for export from 'mapArray' which lists a folder followed by
    // zero or more maps. 'toDrop' specifies whether the listed maps are to be
    // exported ('false') or dropped ('true').
    private Object[] getMapsForExport(String[] mapArray, boolean toDrop, 
            FolderInterface folder) 
       throws Exception {
        
        List<OMRBriefInformationMap> completeList = folder.getItemsByType("InformationMap");

        Collections.sort(completeList,MAPNAME_COMPARATOR); 
        Object[] retInfo = new Object[2];
        retInfo[0] = null;
        retInfo[1] = null; // List of maps for export
        // A row holding only a folder exports every map in it, or null if the folder has no maps.
        if (mapArray.length == 1) {
            retInfo[1] = completeList.size() == 0 ? null : completeList;
            return retInfo;
        }
        
        // Create a list ('selectedMaps') of maps to be exported and start with
        // either an empty list ('toDrop' is false) or with the complete 
        // list ('toDrop' is true).
        List selectedMaps;
        // In drop mode, selectedMaps is the sorted complete list itself, and listed maps are
        // removed from it.
        if (!toDrop) {
            selectedMaps = new ArrayList();
        } else {  // start with all maps
            selectedMaps = completeList;            
        }

        for (int i=1; i<mapArray.length; ++i) {
            // Each name is looked up in the folder and then matched by repository id, so the
            // instance from completeList is the one added or removed.
            OMRBriefInformationMap briefMap =  (OMRBriefInformationMap)
                    folder.getItemByType(mapArray[i],"InformationMap");
            if (briefMap != null) {
                String reposIdFind = briefMap.getReposId();
                Iterator mapIterator = completeList.iterator();
                OMRBriefInformationMap bmap;
                String reposIdTest;
                while (mapIterator.hasNext()) {
                    bmap = (OMRBriefInformationMap)mapIterator.next();
                    reposIdTest = bmap.getReposId();
                    if (reposIdFind.equals(reposIdTest)) {
                        if (!toDrop) {
                            selectedMaps.add(bmap);
                        } else {
                            selectedMaps.remove(bmap);
                        }
                        break;
                    }
                }  
            } else {
                MessageFormatter message = BaseIntegResourceBundle
                                .getMessageFormatter("ProcInfoMaps.MapNotExistsError.fmt.txt", 
                                mapArray[i],folder.getPath());
                String warning = "%2z" + message + "%n";
                retInfo[0] = retInfo[0] == null ? warning : (retInfo[0] + warning); 
            }
        }    
        // An empty selection is returned as null, not as an empty list.
        retInfo[1] = selectedMaps.size() == 0 ? null : selectedMaps;
        return retInfo;
    }        

    private FilterSet newFilterSet(String[][] filtersArray, String imid)
            throws MetadataException {
        
        _infoLogger.info("In newFilterSet() method.");
        
        FilterSet filterSet = null;
              
        if (imid != null && imid.length() != 0) {
            filterSet = (FilterSet) _map.getBusinessRuleByID(imid);
        }

        FilterSetRulesContainer fsrContainer =
                (FilterSetRulesContainer) _map;
        if (filterSet == null) {
            // No filter set exists; create a new one
            filterSet = fsrContainer.newFilterSet();

            // Only a newly created set gets the imid, and only after validation.
            if (imid != null && imid.length() != 0) {
                validateImid(imid);               
                filterSet.setIntraModelID(imid);
            }
        } else {
            // A filter set matched by imid is taken out of the map's business rules and reused.
            // This method does not add it back.
            _map.removeBusinessRule(filterSet);
        }
        
        // In each row, entry 0 is a data source id and the rest are filter ids. Ids after this
        // marker are post filters. For example, {"ds1","f1","...","f2"} gives pre filters [f1] and
        // post filters [f2].
        String startOfPostFilters = "...";

        for (int i = 0; i < filtersArray.length; i++) {
            String[] dsFilters = filtersArray[i];
            DataSource ds = _map.getDataSourceByID(dsFilters[0]);
            // Only relational tables can be filtered. A missing id and a non-table source raise
            // different errors.
            if ((ds != null) && (ds instanceof DataSourceTable)) {
                FilterSetMember filterSetMember = (FilterSetMember)ds;
                List preFilterList = new ArrayList();
                List postFilterList = null;
                List filterList = preFilterList;
                for (int j = 1; j < dsFilters.length; j++) {
                    String filterName = dsFilters[j];
                    if (startOfPostFilters.equals(filterName)) {
                        // Filters after the '...' marker are post filters
                        postFilterList = new ArrayList();
                        filterList = postFilterList;
                    } else {
                        FilterItem filter = 
                                (FilterItem) _map.getBusinessItemByID(filterName);             
                        if (filter == null) {
                            MessageFormatter errorMsg = BaseIntegResourceBundle
                                    .getMessageFormatter("ProcInfoMaps.InvalidFilterId.fmt.txt", dsFilters[j]); 
                            throw new MetadataException(errorMsg);
                        }
                        // A filter whose prompt definitions reference data items is rejected, so
                        // the whole call fails.
                        List prompts = filter.getPrompts(-1);
                        Iterator it = prompts.iterator();
                        while (it.hasNext()) {
                            Prompt prompt = (Prompt)it.next();
                            PromptDefinitionInterface pd = prompt.getPromptDefinition();
                            List di = pd.getReferencedResources(DataItem.class, true);
                            if (di != null && !di.isEmpty()) {
                                throw new MetadataException(BaseIntegResourceBundle.getMessageFormatter(
                                        "FilterSetQueryGeneration._generateFilteredDataSelection.DynamicPromptCannotBaseOnDateItem.txt"));
                            }                           
                        }                       
                        
                        // Skip duplicate filters
                        if (!filterList.contains(filter)) {
                            filterList.add(filter);
                        }
                    }
                }
                // If a row lists no filters, createRuleItems returns null and null is set for that
                // member.
                FilterSetRuleItems combinedRuleItems = createRuleItems(fsrContainer, preFilterList, postFilterList);
                filterSet.setFilterSetRuleItems(filterSetMember, combinedRuleItems);
            } else {
                MessageFormatter errorMsg;
                if (ds == null) {
                    errorMsg = BaseIntegResourceBundle
                            .getMessageFormatter("ProcInfoMaps.InvalidDataSourceId.fmt.txt", dsFilters[0]);
                } else {
                    errorMsg = BaseIntegResourceBundle
                            .getMessageFormatter("FilterSetQueryGeneration._generateFilteredDataSelection.CannotFilterNonRelationalTables.fmt.txt",
                                    dsFilters[0]);
                }
                throw new MetadataException(errorMsg);
            }             
        }

        _infoLogger.info("On return from newFilterSet() method.");

        return filterSet;
    }
    
    /**
     * Pre filters and post filters each become one rule-items list, and the post list is flagged
     * as post filters. When both exist, they are nested in one outer list, pre first. The result
     * is null when both are empty.
     */
    FilterSetRuleItems createRuleItems(FilterSetRulesContainer fsrContainer,
            List preFilterList, List postFilterList) throws MetadataException {
        FilterSetRuleItems ruleItems = null;
        FilterSetRuleItems preRuleItems = null;
        if (preFilterList != null && preFilterList.size() > 0) {
            preRuleItems =  fsrContainer
                    .newFilterSetRuleItems(preFilterList, false);
        }
        FilterSetRuleItems postRuleItems = null;
        if (postFilterList != null && postFilterList.size() > 0) {
            postRuleItems = fsrContainer
                    .newFilterSetRuleItems(postFilterList, false);
            postRuleItems.setPostFilters(true);
        }
        if ((preRuleItems != null) && (postRuleItems != null)) {
            List allList = new ArrayList();
            allList.add(preRuleItems);
            allList.add(postRuleItems);
            ruleItems = fsrContainer. 
                    newFilterSetRuleItems(allList, false);      
        } else if (preRuleItems != null) {
            ruleItems = preRuleItems;
        } else if (postRuleItems != null) {
            ruleItems = postRuleItems;
        }

        return ruleItems;        
    }

    /**
     * Each authorization row is read as: index 2 the type, index 3 the permission name, index 4
     * the condition. Returns the condition of the first Read row of type 2, or "" if there is
     * none.
     */
    private String getPermCondition(ISecurityAdmin iSecAdmin, Any[][] authorizations) {
        String pc = "";

        for (int i=0; i<authorizations.length; ++i) {
            String permName = authorizations[i][3].extract_string();
            if (permName.equalsIgnoreCase("Read")) {
                int permType = authorizations[i][2].extract_long();
                if (permType == 2) { // Denial on a metadata object
                    pc = authorizations[i][4].extract_string();
                    break;
                }
            }
        }
        return pc;
    }
    
    /**
     * Builds a readable dump of a member's combined rule items.
     */
    private String printRuleItems(FilterSetRulesContainer fsrContainer,
            FilterSetMember filterSetMember) throws MetadataException {
        StringBuilder sBuilder = new StringBuilder("[FSM: ");
        sBuilder.append(filterSetMember.toString()).append("]\n[FSRC: ");
        sBuilder.append(fsrContainer.toString()).append("]\n");
        FilterSetRuleItems combined = fsrContainer
                .getCombinedFilterSetRuleList(filterSetMember);
        printFilterSetRuleItems(combined, "  ", sBuilder);
        return sBuilder.append("\n").toString();
    }
    
    private void printFilterSetRuleItems(FilterSetRuleItems fsri, 
            String indent, StringBuilder sBuilder)
            throws MetadataException {
        sBuilder.append(indent).append("[FSRI: ")
                .append(fsri.isPostFilters() ? "isPostList=True,\n" : "\n");
        sBuilder.append(indent).append("  items={\n");
        List items = fsri.getList();
        Iterator iterator = items.iterator();
        while (iterator.hasNext()) {
            Object item = iterator.next();
            if (item instanceof FilterSetRuleItems) {
                // Nested lists are printed recursively, indented four more spaces per level.
                printFilterSetRuleItems((FilterSetRuleItems)item, 
                        indent + "    ", sBuilder);
            } else {
                sBuilder.append(indent).append("    ")
                        .append(item != null ? 
                        "(" + item.getClass().getSimpleName() + ") " : "")
                        .append(item);
                sBuilder.append(item instanceof BusinessModelObject ? 
                        " [" + ((BusinessModelObject)item).getID() + "]\n" : "\n");
            }
        }
        sBuilder.append(indent).append("  }")
                .append(fsri.isUnionList() ? ", isUnion=True\n" : "\n");
        sBuilder.append(indent).append("]\n");
    }
    
    private String editCustomProperties(int actions, 
            String[] listToAdd, String[] listToRemove) 
                                throws MetadataException {
        if (_map == null) {
            MessageFormatter errorMsg = BaseIntegResourceBundle
                    .getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
            throw new MetadataException(errorMsg);
        }
        Entity entity = (Entity) _map.getExtendedAttributes();
        boolean emptyList = entity == null ? true : false;

        // Custom property flags: 1 clears the map's attributes, 8 deletes the listed names, 2
        // replaces them with a new entity built from listToAdd, and 4 appends listToAdd. They run
        // in that order.
        if (!emptyList && ((actions & 1) == 1)) {
            _map.setExtendedAttributes(null);
            emptyList = true;
        }

        String msgText = null; 
        
        if (((actions & 8) == 8)) {
            if (!emptyList) {
                deleteCustomAttributes(entity, listToRemove);
            } else {
                MessageFormatter message = BaseIntegResourceBundle
                        .getMessageFormatter(
                        "ProcInfoMaps.NoMapCustomAttributes.txt");
                // Deleting when the map has no custom attributes is not an error. A warning is
                // returned instead.
                msgText = "%2z" + message + "%n";
            }
        }

        if (((actions & 2) == 2)) {
            Entity entityAttr = newEntity(listToAdd);
            _map.setExtendedAttributes(entityAttr);
        }

        if (((actions & 4) == 4)) {
            Entity entity2 = addCustomAttributes(entity, listToAdd);            
            // addCustomAttributes returns a new Entity only when it was given null. Only in that
            // case does the map need the new entity set.
            if (entity2 != entity) {
                _map.setExtendedAttributes(entity2);                
            }
        }
        
        return msgText;
    }
        
    private String editRequiredTables(int actions,
            String[] listToAdd, String[] listToRemove) 
                                throws MetadataException {
        if (_map == null) {
            MessageFormatter errorMsg = BaseIntegResourceBundle
                    .getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
            throw new MetadataException(errorMsg);
        }
        // Every id in both lists is resolved before the map is touched, so one unknown id throws
        // and leaves the required tables unchanged. Repeated ids are collapsed.
        ArrayList dsTablesToAdd = null;
        if (listToAdd != null && listToAdd.length > 0) {
            dsTablesToAdd = new ArrayList(listToAdd.length);
            for (int i = 0; i < listToAdd.length; i++) {
                DataSource dsTable = _map
                        .getDataSourceByID(listToAdd[i]);
                if (dsTable == null) {
                    MessageFormatter message = BaseIntegResourceBundle
                            .getMessageFormatter(
                            "ProcInfoMaps.InvalidDataSourceId.fmt.txt", listToAdd[i]);
                    throw new MetadataException(message);
                }
                if (!dsTablesToAdd.contains(dsTable)) {
                    dsTablesToAdd.add(dsTable);
                }
            }
        }
        ArrayList dsTablesToRemove = null;
        if (listToRemove != null && listToRemove.length > 0) {
            dsTablesToRemove = new ArrayList(listToRemove.length);
            for (int i = 0; i < listToRemove.length; i++) {
                DataSource dsTable = _map
                        .getDataSourceByID(listToRemove[i]);
                if (dsTable == null) {
                    MessageFormatter message = BaseIntegResourceBundle
                            .getMessageFormatter(
                            "ProcInfoMaps.InvalidDataSourceId.fmt.txt", listToRemove[i]);
                    throw new MetadataException(message);
                }
                if (!dsTablesToRemove.contains(dsTable)) {
                    dsTablesToRemove.add(dsTable);
                }
            }
        }
        List dataSources = null;
        List rdsList =
                _map.getObjects(false, RequiredDataSources.class);
        RequiredDataSources requiredDS = null;
        String message = null;
        if (rdsList != null && rdsList.size() > 0) {
            // When the map holds several RequiredDataSources objects, only the last one is read
            // and updated.
            requiredDS = (RequiredDataSources) rdsList.get(rdsList.size() - 1);
            dataSources = requiredDS.getDataSources();
        }
        // The flags are applied in a fixed order: 1 clears, 16 takes every table, 8 unchecks the
        // listed tables, 2 replaces with the listed tables, 4 adds them. For example, 16|8 selects
        // all tables and then removes the listed ones.
        if ((actions & 1) == 1) {
            // uncheckRequiredTables
            dataSources = null;
        }
        if ((actions & 16) == 16) {
            // checkAllTables
            dataSources = _map.getObjects(false,
                    DataSourceTable.class);
        }
        if (((actions & 8) == 8) && dsTablesToRemove != null) {
            // uncheckTables
            if (dataSources == null) {
                MessageFormatter message1 = BaseIntegResourceBundle
                        .getMessageFormatter(
                        "ProcInfoMaps.NoRequiredDataSources.fmt.txt",
                        _map);
                String warning = "%2z" + message1 + "%n";
                message = warning;
            } else {
                dataSources = setRequiredTables(dataSources, dsTablesToRemove, 8);
            }
        }
        // With flag 2 and no ids to add, dataSources becomes null, which removes the existing rule
        // below.
        if (((actions & 2) == 2)) {
            // checkTables
            dataSources = dsTablesToAdd;
        }
        if (((actions & 4) == 4) && dsTablesToAdd != null) {
            // addTables
            dataSources = setRequiredTables(dataSources, dsTablesToAdd, 4);
        }
        // A rule is created only for a non-empty result. An existing rule whose result is empty or
        // null is removed from the map instead of being kept empty.
        if (requiredDS == null) {
            if (dataSources != null && dataSources.size() > 0) {
                requiredDS = _map.newRequiredDataSources();
                requiredDS.setDataSources(dataSources);
                _map.addBusinessRule(requiredDS);
            }
        } else {
            if (dataSources != null && dataSources.size() > 0) {
                requiredDS.setDataSources(dataSources);
            } else if (dataSources == null || dataSources.size() == 0) {
                _map.removeBusinessRule(requiredDS);
            }
        }

        return message;
    }
       
    private Entity addCustomAttributes(Entity entity, String[] customProperties) 
            throws MetadataException {
        
        // customProperties is read as triples: name, default, description. Seven entries give two
        // attributes, and the seventh entry is ignored.
        int nAttr = customProperties.length / 3;
        AttributeDescriptor[] attrDesc = new AttributeDescriptor[nAttr];
        if (entity == null) {
            entity = new Entity();
        }
        AttributeGroupInterface attGroup = entity.getAttributeGroup();
        // New descriptors are inserted after the existing ones, in argument order.
        int index = attGroup.count(false);
        
        for (int i = 0; i < nAttr; i++) {
            String name = customProperties[i * 3];
            // A name already in the group throws. Attributes added earlier in the same call stay
            // in the group.
            if (attGroup.containsAttributeDescriptorNamed(name, false)) {
                MessageFormatter message = BaseIntegResourceBundle
                        .getMessageFormatter("ProcInfoMaps.NameNotUnique.fmt.txt",name);
                throw new MetadataException(message);
            }
            attrDesc[i] = new AttributeDescriptor();
            attrDesc[i].setVisible(true);
            attrDesc[i].setType(new AttributeType("String", 12));
            attrDesc[i].setName(name);
            attrDesc[i].setDefault(customProperties[i * 3 + 1]);
            // A null description is stored as an empty string.
            String description = customProperties[i * 3 + 2] == null ? 
                    "" : customProperties[i * 3 + 2];
            Locale viewerLocale =
                    LocaleUtilities.getDefaultViewerLocale(_session);
            attrDesc[i].setDescription(viewerLocale, description);
            Locale computationalLocale = getComputationalLocale();
            // The description is stored under the viewer locale, and also under the computational
            // locale when that locale differs.
            if (!viewerLocale.equals(computationalLocale)) {
                attrDesc[i].setDescription(computationalLocale, 
                        description);
            }
            attGroup.addAttributeDescriptor(attrDesc[i], index++);
        }

        return entity;
    }
}

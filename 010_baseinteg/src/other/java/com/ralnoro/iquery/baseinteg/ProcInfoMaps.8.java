package com.ralnoro.iquery.baseinteg;
import com.ralnoro.entities.Entity;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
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
import com.ralnoro.iquery.metadata.business.InformationMapFactory;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.impl.InformationMapImpl;
import com.ralnoro.iquery.metadata.impl.OMRBriefInformationMap;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.meta.SASOMI.ISecurityAdmin;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;
import com.ralnoro.storage.editableproperties.SectionedPropertyList;
import com.ralnoro.storage.editableproperties.SectionedPropertyMap;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import org.omg.CORBA.Any;

public class ProcInfoMaps
{
	private SessionContextInterface _session = null;
	private IntelligentQueryMetadataServiceInterface _service = null;
	private String _serverDef = null;
	private FolderInterface _folder = null;
	private InformationMap _map = null;

	
    public Object[] importLocProperties(String[] SASlocales, String locPropFileName)
			throws Exception
	{
		if ((locPropFileName == null) || (locPropFileName.trim().length() == 0))
		{
			MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.InvalidFileName.txt");
			throw new MetadataException(errorMsg);
		}

		if ((SASlocales == null) || (SASlocales.length == 0)) 
		{
			MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.LocaleMissing.txt");
			throw new MetadataException(errorMsg);
		}
	   
		// The single slot accumulates warning text. It stays null when there is nothing to report.
		Object[] retInfo = {null};

		File localizablePropertiesFile = getLocPropFile(locPropFileName, false);
		File parentDir = localizablePropertiesFile.getParentFile();
		String baseName = localizablePropertiesFile.getName();
		// The extension is removed so loadLocalizedProperties gets the base name. For example,
		// "maps.locprop" becomes "maps".
		if (baseName.endsWith(".locprop")) {
			baseName = baseName.substring(0, baseName.length() - ".locprop".length());
		}

		// A LinkedHashMap is used so that locales are applied later in the order they were given.
		// If two SAS locales convert to the same Locale, the later one replaces the earlier one's
		// sections but keeps the first position.
		LinkedHashMap localeSectionsMap = new LinkedHashMap();
		Set mapsForImport = new HashSet();
		for (int j = 0; j < SASlocales.length; j++)
		{
			Locale locale = convertSASLocaleToJavaLocale(SASlocales[j]);

			SectionedPropertyMap sections = loadLocalizedProperties(locale, parentDir, baseName);
			localeSectionsMap.put(locale, sections);
			// mapsForImport collects every map section found in any of the locale files. A map
			// present in only one locale is still imported for that locale.
			mapsForImport = getMapsForImport(sections, mapsForImport);
		}

		Collection locales = localeSectionsMap.keySet();

		// When a map is open, only that map is updated and other sections in the file are ignored.
		// An unsaved map has no absolute path to match against a section, so the import is
		// refused.
		if (_map != null)
		{
			BriefInformationMap briefMap = _map.getBriefMap();
			if (briefMap == null)
			{
    			Object[] args = {_map.getLabel()};
    			MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.NoSaveNoImport.fmt.txt", args);
				throw new MetadataException(errorMsg);
			}

			String mapAbsoluteName = getMapAbsolutePathName(briefMap);
			if (mapsForImport.contains(mapAbsoluteName)) {
				setLocalizedProperties(_map, mapAbsoluteName, localeSectionsMap, locales);
			}
			else
			{
				Object[] args = {mapAbsoluteName};
				String warning = "%2z" + BaseIntegResourceBundle.getMessageString("ProcInfoMaps.NoMapEntry.fmt.txt", args) + "%n";
				retInfo[0] = (retInfo[0] == null) ? warning: (String)retInfo[0] + warning; 
			}
		}
		else
		{
			for (Iterator iter = mapsForImport.iterator(); iter.hasNext(); )
			{
				String mapAbsoluteName = (String) iter.next();
				
				String path = "SBIP://" + _serverDef + mapAbsoluteName;
	
				PathUrl pathUrl = new PathUrl(path);
	
				InformationMap iqMap = null;
	
				try
				{
					// A map that cannot be opened becomes a warning, and the remaining maps are
					// still processed.
					iqMap = InformationMapFactory.getInstance().newInformationMap(_session, _service, pathUrl);
				}
				catch (Exception e)
				{
	    			Object[] args = {mapAbsoluteName};
	    			String warning = "%2z" + BaseIntegResourceBundle.getMessageString("ProcInfoMaps.NoMapEntry.fmt.txt", args) + "%n";
					retInfo[0] = (retInfo[0] == null) ? warning: (String)retInfo[0] + warning; 
					continue;
				}
	
				((InformationMapImpl)iqMap).beginLocalization();
				setLocalizedProperties(iqMap, mapAbsoluteName, localeSectionsMap, locales);
				((InformationMapImpl)iqMap).endLocalization();
				iqMap.dispose();
			}
		}
		return retInfo;
	}

	public Object[] exportLocProperties(String[][] mapLocations, boolean[] drops, String locPropFileName, boolean isRecursive)
			throws Exception
	{
		if ((locPropFileName == null) || (locPropFileName.trim().length() == 0))
		{
			MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.InvalidFileName.txt");
			throw new MetadataException(errorMsg);
		}

		FolderInterface folder = _folder;
		InformationMap map = null;
		Object[] retInfo = {null};
		String comment;
		String warning;

		comment = BaseIntegResourceBundle.getStringResource("ProcInfoMaps.LocPropFileComment.txt");
		SectionedPropertyList sections = new SectionedPropertyList(comment);

		// If no locations and no drops are given and a map is open, only the open map is exported.
		// An unsaved map has no path, so its label is used as the section name and a comment marks
		// it as not persisted.
		if ((mapLocations == null) && (drops == null) && (_map != null))
		{
			writeLocPropHeader(sections);

			PropertyList locProperties = ((InformationMapImpl)_map).getLocalizableProperties((Locale)null);
			
			String absoluteName;
			BriefInformationMap briefMap = _map.getBriefMap();
			if (briefMap == null) {
				absoluteName = _map.getLabel();
				String[] args = new String[] { absoluteName };
				comment = BaseIntegResourceBundle.getMessageString("ProcInfoMaps.MapNotPersisted.fmt.txt", args);
				locProperties.addComment(comment);
			}
			else {
				absoluteName = getMapAbsolutePathName(briefMap);
			}
			
			sections.addSection(absoluteName, locProperties);
			writeToLocPropFile(sections, locPropFileName);
			return retInfo;
		}

		// Exporting by location is refused while a map is open, so the two modes never mix.
		if ((mapLocations != null) && (_map != null))
		{
			MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.AnotherMapOpen.txt");
			throw new MetadataException(errorMsg);
		}

    	boolean firstSection = true;
    	
 		// The loop stops at the first null entry, so trailing nulls in mapLocations are ignored.
 		// drops must have an element for every location that is processed.
 		for (int i = 0; ((mapLocations != null) && (i < mapLocations.length) && (mapLocations[i] != null)); i++)
		{
			String[] mapArray = mapLocations[i];
			// Element 0 of each location row is the folder path. Any further elements are map
			// names inside that folder.
			String mapPath = mapArray[0];

			try
			{
   				folder = getMetadataInterface(mapPath, false);
			}
			catch (Exception e)
			{
	   			Object[] args = {mapPath};
	   			warning = "%2z" + BaseIntegResourceBundle.getMessageString("ProcInfoMaps.InvalidFolder.fmt.txt", args) + "%n";
				retInfo[0] = (retInfo[0] == null) ? warning: (String)retInfo[0] + warning; 
				continue;
			}

			// Slot 0 of the result holds the warnings and slot 1 holds the list of maps to export.
			// Warnings are appended even when the list is empty.
			Object[] retInfo2 = getMapsForExport(mapArray, drops[i], folder);
			if (retInfo2[0] != null)
			{
				warning = (String)retInfo2[0];
				retInfo[0] = (retInfo[0] == null) ? warning: (String)retInfo[0] + warning;
			}

			List exportList = (List)retInfo2[1];
			if ((exportList == null) || (exportList.size() == 0))
			{
	   			Object[] args = {mapPath};
	   			warning = "%2z" + BaseIntegResourceBundle.getMessageString("ProcInfoMaps.MapMissing.fmt.txt", args) + "%n";
				retInfo[0] = (retInfo[0] == null) ? warning: (String)retInfo[0] + warning; 
				continue;
			}

			// The header section is written only once, before the first folder that yields maps.
			// If no folder yields any, the file is still written but has no header.
			if (firstSection)
			{
				writeLocPropHeader(sections);
				firstSection = false;
			}

			for (Iterator iter = exportList.iterator(); iter.hasNext(); )
			{
		    	OMRBriefInformationMap briefInfoMap = (OMRBriefInformationMap) iter.next();

				PropertyList locProperties = briefInfoMap.getLocalizableProperties();
				String absoluteName = getMapAbsolutePathName(briefInfoMap);
				sections.addSection(absoluteName, locProperties);
			}
		}

		writeToLocPropFile(sections, locPropFileName);

		return retInfo;
	}

	private void setLocalizedProperties(InformationMap imap, String mapAbsoluteName, LinkedHashMap localeSections, Collection locales)
			throws Exception
	{
		for (Iterator iter = locales.iterator(); iter.hasNext(); )
		{
			Locale locale = (Locale)iter.next();
			SectionedPropertyMap sections = (SectionedPropertyMap)localeSections.get(locale);
			PropertyMap locPropertyMap = sections.getSection(mapAbsoluteName);
			// Locales whose file has no section for this map are skipped, so that map keeps its
			// existing values for those locales.
			if (locPropertyMap == null) continue;

			((InformationMapImpl)imap).setLocalizableProperties(locale, (PropertyMap) locPropertyMap);
		}
	}

	private void writeLocPropHeader(SectionedPropertyList sections)
	{
		PropertyList locProperties = new PropertyList();

		Calendar cal = Calendar.getInstance();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		locProperties.addProperty("ExportTime", sdf.format(cal.getTime()));

		// The header uses an empty section name. It does not end in "(InformationMap)", so
		// getMapsForImport never treats it as a map.
		sections.addSection("", locProperties);
	}

	private Set getMapsForImport(SectionedPropertyMap propertyMap, Set mapsForImport)
	{
		Collection sectionList = propertyMap.getSections();
		Iterator iterator = sectionList.iterator();

		List sectionsToRemove = new ArrayList();
		while (iterator.hasNext())
		{
			String key = (String)iterator.next();
			// Only sections named with the "(InformationMap)" suffix count as maps. The header and
			// any other sections are dropped.
			if (!key.endsWith("(InformationMap)")) {
				sectionsToRemove.add(key);
			}
		}

		if (!sectionsToRemove.isEmpty()) {
			sectionList.removeAll(sectionsToRemove);
		}

		// The caller's set is filled in place and then returned, which gives a union across
		// locales with no duplicates.
		mapsForImport.addAll(sectionList);
		return mapsForImport;
	}

	private Object[] getMapsForExport(String[] mapArray, boolean toDrop, FolderInterface folder)
			throws Exception
	{
		List<OMRBriefInformationMap> completeList = (List<OMRBriefInformationMap>)folder.getItemsByType("InformationMap");
		Collections.sort(completeList, MAPNAME_COMPARATOR);

		Object[] retInfo = {null, null};

		// A row holding only a folder path selects every map in that folder, and null is returned
		// if the folder is empty.
		if (mapArray.length == 1)
		{
			retInfo[1] = (completeList.size() == 0) ? null: completeList;
			return retInfo;
		}

		List selectedMaps;
		// Without drop, the named maps are collected in the order given. With drop, the sorted
		// folder list is the starting point and the named maps are removed from it.
		if (toDrop == false) {
			selectedMaps = new ArrayList();
		}
		else {
			selectedMaps = completeList; 
		}
		
		for (int i = 1; i < mapArray.length; i++)
		{
			OMRBriefInformationMap briefMap = (OMRBriefInformationMap) folder.getItemByType(mapArray[i], "InformationMap");
			// An unknown name only adds a warning. A null brief map is then not found in
			// completeList, so nothing else changes.
			if (briefMap == null)
			{
    			Object[] args = {mapArray[i], folder.getPath()};
    			String warning = "%2z" + BaseIntegResourceBundle.getMessageString("ProcInfoMaps.MapNotExistsError.fmt.txt", args) + "%n";
				retInfo[0] = (retInfo[0] == null) ? warning: (String)retInfo[0] + warning; 
			}

    		if (completeList.contains(briefMap))
    		{
   				if (toDrop == false) {
   					selectedMaps.add(briefMap);
   				}
   				else {
   					selectedMaps.remove(briefMap);
   				}
    		}
   		}

		// An empty selection is reported as null, and the caller treats null the same as empty.
		retInfo[1] = (selectedMaps.size() == 0) ? null: selectedMaps;

    	return retInfo;
	}

	private FilterSet newFilterSet(String[][] filtersArray, String imid)
			throws MetadataException
	{ 
		FilterSet filterSet = null;
		// A non-empty imid reuses the filter set with that ID, and the existing set is removed
		// from the map before its members are rebuilt. A new set gets the imid only after
		// validateImid accepts it.
		if (imid != null && imid.length() != 0) {
			filterSet = (FilterSet)_map.getBusinessRuleByID(imid);
		}
		FilterSetRulesContainer fsrContainer = (FilterSetRulesContainer)_map;
		if (filterSet == null) {
			filterSet = (FilterSet)fsrContainer.newFilterSet();
			if (imid != null && imid.length() != 0) {
				validateImid(imid);
				filterSet.setIntraModelID(imid);
			}
		}
		else {
			_map.removeBusinessRule(filterSet);
		}
		for (int i = 0; i < filtersArray.length; i++) {
			// Element 0 of each row is a data source ID and the remaining elements are filter IDs.
			// Only table data sources can be filtered.
			String[] dsFilters = filtersArray[i];
			DataSource ds = _map.getDataSourceByID(dsFilters[0]);
			if (ds == null || !(ds instanceof DataSourceTable)) {
				Object[] args = {dsFilters[0]};
				String errorCode = (ds == null) ? "ProcInfoMaps.InvalidDataSourceId.fmt.txt" :
					"FilterSetQueryGeneration._generateFilteredDataSelection.CannotFilterNonRelationalTables.fmt.txt";
				MessageFormatter errorMsg = getMessageFormatter(errorCode, args);
				throw new MetadataException(errorMsg);
			}
			FilterSetMember filterSetMember = (FilterSetMember)ds;
			// Filters after the "..." marker go into the post-filter list
			List preFilterList = new ArrayList();
			List postFilterList = null;
			String startOfPostFilters = "...";
			List filterList = preFilterList;
			for (int j = 1; j < dsFilters.length; j++) {
				String filterName = dsFilters[j];
				if (startOfPostFilters.equals(filterName)) {
					postFilterList = new ArrayList();
					filterList = postFilterList;
				}
				else {
					FilterItem filter = (FilterItem)_map.getBusinessItemByID(filterName);
					if (filter == null) {
						Object[] args = {dsFilters[j]};
						MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.InvalidFilterId.fmt.txt", args);
						throw new MetadataException(errorMsg);
					}
					//filter can not be dynamic and based on a DataItem
					List prompts = filter.getPrompts(-1);
					for (Iterator itPrompts = prompts.iterator(); itPrompts.hasNext(); ) {
						Prompt prompt = (Prompt)itPrompts.next();
						PromptDefinitionInterface pd = prompt.getPromptDefinition(); 
						List di = pd.getReferencedResources(DataItem.class, true);
						if (di != null && !di.isEmpty()) {
							throw new MetadataException(
								BaseIntegResourceBundle.getMessageFormatter(
								"FilterSetQueryGeneration._generateFilteredDataSelection." +
					            "DynamicPromptCannotBaseOnDateItem.txt"));
						}
					}
					// Repeating a filter within the same list has no effect.
					if (!filterList.contains(filter)) {
						filterList.add(filter);
					}
				}
			}
			FilterSetRuleItems combinedRuleItems = createRuleItems(fsrContainer, 
					preFilterList, postFilterList);
			filterSet.setFilterSetRuleItems(filterSetMember, combinedRuleItems);
		}
		return filterSet;
	}
	
	/**
	 * Creates a combined FilterSetRuleItems for a filter set member.
	 * 
	 * @param fsrContainer
	 * @param preFilterList
	 * @param postFilterList
	 * @return the combined rule items, or null if both lists are empty
	 * @throws MetadataException
	 */
	FilterSetRuleItems createRuleItems(FilterSetRulesContainer fsrContainer, List preFilterList,
			List postFilterList)
			throws MetadataException {

		FilterSetRuleItems ruleItems = null;

		// pre list
		FilterSetRuleItems preRuleItems = null;
		if (preFilterList != null && preFilterList.size() > 0) {
			preRuleItems = fsrContainer.newFilterSetRuleItems(preFilterList, 
															  false);
		}

		// post list
		FilterSetRuleItems postRuleItems = null;
		if (postFilterList != null && postFilterList.size() > 0) {
			postRuleItems = fsrContainer.newFilterSetRuleItems(postFilterList, 
					false);
			// This flag is what separates the post-filter group from the pre-filter group once
			// both are nested in one combined item.
			postRuleItems.setPostFilters(true);
		}

		if (preRuleItems != null && postRuleItems != null) {
			// we have a pre and post list so combine those lists
			List allList = new ArrayList();
			allList.add(preRuleItems);
			allList.add(postRuleItems);
			ruleItems = fsrContainer.newFilterSetRuleItems(allList, 
														   false);
		}
		else if (preRuleItems != null) {
			// No post list so just use pre list
			ruleItems = preRuleItems;
		}
		else if (postRuleItems != null) {
			// No pre list so just use post list 
			ruleItems = postRuleItems;
		}
		return ruleItems;
		
	}

	private String getPermCondition(ISecurityAdmin iSecAdmin, Any[][] authorizations)
	{
		String pc = "";
		// This returns the column 4 condition of the first row whose column 3 name is "Read",
		// ignoring case, and whose column 2 type is 2. It returns an empty string when no row
		// matches.
		for (int i = 0; i < authorizations.length; i++)
		{
			String permName = authorizations[i][3].extract_string();

			if (permName.equalsIgnoreCase("Read"))
			{
				int permType = authorizations[i][2].extract_long();
				if (permType == 2)
				{
					pc = authorizations[i][4].extract_string();
					return pc;
				}
			}
		}

		return pc;
	}

	// Writes the combined FilterSetRuleItems of a filter set member as text.
	private String printRuleItems(FilterSetRulesContainer fsrContainer, FilterSetMember filterSetMember)
			throws MetadataException
	{
		StringBuilder sBuilder = new StringBuilder("[FSM: ");
		sBuilder.append(filterSetMember.toString()).append("]\n[FSRC: ");
			sBuilder.append(fsrContainer.toString()).append("]\n");

		FilterSetRuleItems combined = fsrContainer.getCombinedFilterSetRuleList(filterSetMember);
		printFilterSetRuleItems((FilterSetRuleItems)combined, "  ", sBuilder);
		
		
		return sBuilder.append("\n").toString();
	}
	
	// Writes a FilterSetRuleItems and its nested items as text.
	@SuppressWarnings("unchecked")
	private void printFilterSetRuleItems(FilterSetRuleItems fsri, 
			String indent, StringBuilder sBuilder) throws MetadataException {

		sBuilder.append(indent).append("[FSRI: ").append(fsri.isPostFilters() ? 
				"isPostList=True,\n": "\n");
		sBuilder.append(indent).append("  items={\n");
		List items = (List)fsri.getList();
		for (Iterator iter = items.iterator(); iter.hasNext(); ) {
			Object item = iter.next();
			if (item instanceof FilterSetRuleItems) {
				// Nested rule items are printed recursively, indented four spaces deeper than
				// their parent.
				printFilterSetRuleItems((FilterSetRuleItems)item, indent + "    ", 
						sBuilder);
			}
			else {
				sBuilder.append(indent).append("    ").append(item != null ? "(" + item.getClass().
						getSimpleName() + ") " : "").append(item);
				sBuilder.append(item instanceof BusinessModelObject ? 
						(" [" + ((BusinessModelObject)item).getID() + "]\n"): "\n");
			}
		}
		sBuilder.append(indent).append("  }").
			append(fsri.isUnionList() ? ", isUnion=True\n" : "\n");
		sBuilder.append(indent).append("]\n");
	}

	private String editCustomProperties(int actions, String[] listToAdd, String[] listToRemove)
			throws MetadataException
	{
		if (_map == null)
		{
			MessageFormatter errorMsg = getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
			throw new MetadataException(errorMsg);
		}

		String msgText = null;

		Entity entity = (Entity) _map.getExtendedAttributes();
		boolean emptyList = (entity == null);

		// actions is a bit mask applied in a fixed order: 1 clears, 8 deletes the names in
		// listToRemove, 2 replaces with a new entity built from listToAdd, and 4 adds listToAdd.
		if ((!emptyList) && ((actions & 1) == 1))
		{
			_map.setExtendedAttributes(null);
			emptyList = true;
		}

		if ((actions & 0x8) == 8)
		{
			if (!emptyList) {
				deleteCustomAttributes(entity, listToRemove);
			}
			else {
				// Deleting when there are no attributes, including right after bit 1 has cleared
				// them, only returns a message.
				msgText = "%2z" + getMessage("ProcInfoMaps.NoMapCustomAttributes.txt") + "%n";
			}
		}

		if ((actions & 0x2) == 2)
		{
			Entity entityAttr = newEntity(listToAdd);
			_map.setExtendedAttributes(entityAttr);
		}

		if ((actions & 0x4) == 4)
		{
			Entity entity2 = addCustomAttributes(entity, listToAdd);
			// The map is updated only when addCustomAttributes returns a different entity.
			if (entity2 != entity) {
				_map.setExtendedAttributes(entity2);
			}
		}

		return msgText;
	}
}

package com.ralnoro.iquery.baseinteg;

import com.ralnoro.entities.AttributeDescriptor;
import com.ralnoro.entities.AttributeGroupInterface;
import com.ralnoro.entities.AttributeType;
import com.ralnoro.entities.Entity;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.InformationMapFactory;
import com.ralnoro.iquery.metadata.business.LookupList;
import com.ralnoro.iquery.metadata.business.LookupValue;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.business.RequiredDataSources;
import com.ralnoro.iquery.metadata.impl.OMRBriefInformationMap;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.util.PersistenceUtilities;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.metadata.promotion.BatchExporter;
import com.ralnoro.metadata.promotion.BatchImporter;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.information.search.PublicTypeFilter;
import com.ralnoro.services.session.SessionContextInterface;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

/**
 * Holds the state for one open information map at a time: the map, its folder and path, options,
 * and the cube that data items are built from. Provides export, import, and editing of required
 * tables, custom attributes and lookup values.
 */
public class ProcInfoMaps {

	private SessionContextInterface _session;
	
	private IntelligentQueryMetadataServiceInterface _service;

	// Information Map options
	private String _mapName; // information map name
	private String _serverDef; // metadata server on which the map folder resides
	/**
	 * Starts at the root path until a folder is chosen.
	 */
	private String _mapPath = "/"; // metadata path to the folder containing information map
	private FolderInterface _folder; // folder object containing information map
	/**
	 * Null whenever no map is open; closeCurrentMap sets it back to null.
	 */
	private InformationMap _map = null; // the current open information map
	private Properties _options; // options indicating various set-ups.
	// flag indicating if the existing information map should be replaced
	private boolean _autoReplaceMap = false;
	private Locale _locale = null; // locale used for custom attribute descriptions
	private DataSourceCube _cube = null; // cube from which data items are created
	private static final Logger _auditLogger = Logger.getLogger("com.ralnoro.iquery.audit");

	/**
	 * Adds tables to or removes tables from the required table list of the
	 * current information map.
	 * 
	 * @param actions
	 *            Bit flags determining what to do with the required table
	 *            list: 1 clears the list, 16 uses all tables of the map,
	 *            8 passes the tables to remove to setRequiredTables,
	 *            2 replaces the list with the tables to add, and
	 *            4 passes the tables to add to setRequiredTables.
	 * @param listToAdd
	 *            Data source IDs of the tables to be added.
	 * @param listToRemove
	 *            Data source IDs of the tables to be removed.
	 * 
	 * @return String text that contains warning messages generated, or null.
	 * 
	 * @throws MetadataException
	 *             Thrown when no map is open or a data source ID is invalid.
	 */
	private String editRequiredTables(int actions, String[] listToAdd,
			String[] listToRemove) throws MetadataException {

		// No map been created
		if (_map == null) {
			// Information Map does not exist
			MessageFormatter errorMsg = getMessageFormatter(
					"ProcInfoMaps.MapNotExist.txt");
			throw new MetadataException(errorMsg);
		}

		// Gets the following "add" tables based on the DataSourceID
		ArrayList dsTablesToAdd = null;
		if (listToAdd != null && listToAdd.length > 0) {
			dsTablesToAdd = new ArrayList(listToAdd.length);
			for (int i = 0; i < listToAdd.length; i++) {
				DataSource dsTable = _map.getDataSourceByID(listToAdd[i]);
				// Invalid table ID does not exist in the map
				if (dsTable == null) {
					String[] args = { listToAdd[i] };
					// Table ID does not exist in DataSource
					MessageFormatter message = getMessageFormatter(
							"ProcInfoMaps.InvalidDataSourceId.fmt.txt", args);
					throw new MetadataException(message);
				}
				// Repeated IDs are kept once, so "a,a,b" yields two tables. Every ID is checked
				// before the map is touched, so an unknown ID throws with the map unchanged.
				if (!dsTablesToAdd.contains(dsTable)) {
					dsTablesToAdd.add(dsTable);
				}
			} // end for-loop
		} // end listToAdd if block

		// Gets the following "remove" tables based on the DataSourceID
		ArrayList dsTablesToRemove = null;
		if (listToRemove != null && listToRemove.length > 0) {
			dsTablesToRemove = new ArrayList(listToRemove.length);
			for (int i = 0; i < listToRemove.length; i++) {
				DataSource dsTable = _map.getDataSourceByID(listToRemove[i]);
				if (dsTable == null) {
					String[] args = { listToRemove[i] };
					// Table ID does not exist in DataSource
					MessageFormatter message = getMessageFormatter(
							"ProcInfoMaps.InvalidDataSourceId.fmt.txt", args);
					throw new MetadataException(message);
				}
				if (!dsTablesToRemove.contains(dsTable)) {
					dsTablesToRemove.add(dsTable);
				}
			}
		}

		// Gets the latest RequiredDataSource object. null if it does not exist.
		// The map may hold several RequiredDataSources objects.
		List dataSources = null; // the current required table list

		// gets the last RequiredDataSource
		List rdsList = _map.getObjects(false, RequiredDataSources.class);
		RequiredDataSources requiredDS = null;
		String message = null;

		if (rdsList != null && rdsList.size() > 0) {
			// Only the last RequiredDataSources object is read and updated; any earlier ones are
			// left as they are.
			requiredDS = (RequiredDataSources) rdsList.get(rdsList.size() - 1);
			dataSources = requiredDS.getDataSources();
		}

		// Determines what to do on the existing required list
		if ((actions & 1) == 1) { // remove all tables
			dataSources = null;
		}

		// The steps run in a fixed order: clear (1), all map tables (16), remove (8), replace (2),
		// add (4). Each step sees the result of the steps before it. So 1|16 = 17 ends with every
		// table, and 16|8 = 24 takes the removals out of all tables.
		if ((actions & 0x10) == 16) { // use all tables of the map
			dataSources = _map.getObjects(false, DataSourceTable.class);
		}

		// Only remove listed tables from the original list.
		// If the original is empty, ignore the removing.
		if ((actions & 8) == 8 && dsTablesToRemove != null) {
			// Removal needs an existing list. When there is none, a warning is returned and this
			// step changes nothing.
			if (dataSources == null) {
				Object[] args = { _map.getLabel() };
				
				// Information Map does not contain any RequiredDataSource object
				String warning = "%2z" + BaseIntegResourceBundle
						.getMessageString("ProcInfoMaps.NoRequiredDataSources.fmt.txt",
						args) + "%n";
				message = warning;
			} else {
				dataSources = setRequiredTables(dataSources,
						dsTablesToRemove, 8);
			}
		}

		// Bit 2 overwrites whatever steps 1, 16 and 8 produced. With no tables to add, the list
		// becomes null and the existing rule is removed below.
		if ((actions & 2) == 2) { // add the "add" tables only		
			dataSources = dsTablesToAdd;
		}

		// Add "Add" Tables to the list. The original list can be null.
		if ((actions & 4) == 4 && dsTablesToAdd != null) {
			dataSources = setRequiredTables(dataSources, dsTablesToAdd, 4);
		}

		// Updates or creates new required list. At this point, the latest
		// required list replaces all old ones.
		if (requiredDS == null) {
			// When no rule exists yet, an empty result creates nothing.
			if (dataSources != null && dataSources.size() > 0) {
				// No require list exists
				requiredDS = _map.newRequiredDataSources();
				requiredDS.setDataSources(dataSources);
				_map.addBusinessRule(requiredDS);
			}
		} else {
			// A null or empty result removes the rule instead of storing an empty list.
			if (dataSources != null && dataSources.size() > 0) {
				// updates the required list
				requiredDS.setDataSources(dataSources);
			} else if (dataSources == null || dataSources.size() == 0) {
				// removes the object for an empty list
				_map.removeBusinessRule(requiredDS);
			}
		}

		return message;
	}

	/**
	 * Adds custom attributes to InformationMap, DataItem or Lookup.
	 * 
	 * @param entity
	 *            Entity object to which a new attribute is added. When null, it
	 *            uses a default Entity object.
	 * @param customProperties
	 *            A String array holding the name, data and description of the
	 *            new custom properties. The method operates on every three
	 *            elements as follows:
	 * 
	 *            <ul>
	 *            <li><b><i>Element 1</i></b> Name of the attribute</li>
	 *            <li><b><i>Element 2</i></b> Data of the attribute</li>
	 *            <li><b><i>Element 3</i></b> Description of the attribute</li>
	 *            <li>Every set of three elements is used to construct a new
	 *            attribute.</li>
	 *            </ul>
	 * <p>
	 * <i>Note</i>: If an attribute already exists in the entity, an exception
	 * will be thrown.
	 * 
	 * @return Entity an entity that has new AttributeDescriptors.
	 * 
	 * 	@see com.ralnoro.entities.Entity
	 * 	@see com.ralnoro.entities.AttributeDescriptor
	 */
	private Entity addCustomAttributes(Entity entity, String[] customProperties)
			throws MetadataException {
		// Only complete triples are used: 7 elements give 2 attributes and the seventh is ignored.
		int nAttr = customProperties.length / 3;
		AttributeDescriptor[] attrDesc = new AttributeDescriptor[nAttr];

		// A default one if no data is passed in.
		if (entity == null) {
			entity = new Entity();
		}

		AttributeGroupInterface attGroup = entity.getAttributeGroup();
		// New descriptors are appended after the existing ones, in array order.
		int index = attGroup.count(false);
		for (int i = 0; i < nAttr; i++) {
			// Check if name already exist
			String name = customProperties[i * 3];
			// Attributes added earlier in this call are already in the group when later names are
			// checked. Any that were added before a duplicate is found stay in the group after the
			// exception.
			if (attGroup.containsAttributeDescriptorNamed(name, false)) {
				String[] args = { name };

				// Duplicate custom property name
				MessageFormatter message = getMessageFormatter(
						"ProcInfoMaps.NameNotUnique.fmt.txt", args);
				throw new MetadataException(message);
			}

			attrDesc[i] = new AttributeDescriptor();
			attrDesc[i].setVisible(true);
			attrDesc[i].setType(new AttributeType("String", 12));
			attrDesc[i].setName(customProperties[i * 3]);
			attrDesc[i].setDefault(customProperties[i * 3 + 1]);

			// A null description is stored as an empty string, under _locale.
			String description = customProperties[i * 3 + 2] == null ? "" : customProperties[i * 3 + 2];
			attrDesc[i].setDescription(_locale, description);
			attGroup.addAttributeDescriptor(attrDesc[i], index++);
		}
		return entity;
	}

	/**
	 * Deletes custom attributes from InformationMap, DataItem, or Lookup.
	 * 
	 * @param entity
	 *            Entity object or extended map object for which the custom
	 *            property is to be deleted.
	 * @param customProperties
	 *            A String array holding the name of custom properties to be
	 *            deleted.
	 * 
	 * @throws MetadataException
	 *             Thrown when one or more custom property names are invalid.
	 */
	private void deleteCustomAttributes(Entity entity, String[] customProperties)
			throws MetadataException {

		AttributeGroupInterface attrGroup = entity.getAttributeGroup(); 
		// Removal happens before any check, so names that were found stay removed even when an
		// exception follows.
		String[] deletedProperties = attrGroup.removeAttributeDescriptors(customProperties,true);
		MessageFormatter message = null;
		List undeleted = new ArrayList();
		if (deletedProperties.length == customProperties.length) {
			// all property names deleted
			return;
		}
		// When nothing was removed, one general error is thrown without listing the names.
		if (deletedProperties.length == 0) {
			// no deleted property names
			message = getMessageFormatter(
					"ProcInfoMaps.UndefinedPropertyNames.txt");
			throw new MetadataException(message);
		}

		for (int i=0; i<customProperties.length; i++) {
			String name = customProperties[i];
			// Empty names are never reported as missing.
			if (name.length() == 0) {
				// that's not an error
				continue;
			}
			// linear search of the deleted names
			int j=0;
			for (;j < deletedProperties.length; j++) {
				// The comparison ignores case, so a name removed under different case is not
				// reported.
				if (deletedProperties[j].equalsIgnoreCase(name))
					break;
			}
			if (j == deletedProperties.length) {
				undeleted.add(name);
			}
		}
		// All missing names are reported together in one message, joined by ", ", for example "a,
		// b".
		if (undeleted.size() != 0) {
			String argVal = (String) undeleted.get(0);
			StringBuffer buf = new StringBuffer(argVal);
			for (int i=1; i<undeleted.size(); i++) {				
				buf.append(", ").append(undeleted.get(i));
			}
			String[] args = { buf.toString() };

			// One or more of them are invalid
			message = getMessageFormatter(
					"ProcInfoMaps.PropertyNamesNotFound.fmt.txt", args);
			throw new MetadataException(message);
		}
	}

	/**
	 * Delete one or more lookup matching lookupValues.
	 * 
	 * @param lookupList The lookup list to be modified.
	 * @param valuesList The array of strings representing the values to be deleted.
	 * 
	 * @throws MetadataException
	 *             Thrown when one or more of the values are not in the list.
	 */
	private void deleteLookupValues(LookupList lookupList, String[] valuesList) throws MetadataException {
		List lookupValues = lookupList.getValuesList();
		List undeletedList = new ArrayList();
		// Loops through each specified lookup value
		for (int i=0; i<valuesList.length; i++) {
			String valueToDelete = valuesList[i];
			boolean deleted = false;
			// Loops through each lookup value in the list looking for a matching value
			for (int j=0; j<lookupValues.size(); j++) {
				LookupValue lookupValue = (LookupValue)lookupValues.get(j);
				String unformattedValue = lookupValue.getUnformattedValue();
				// Removes it from list and breaks out of current loop if a match is found
				if (unformattedValue.equals(valueToDelete)) {
					lookupValues.remove(lookupValue);
					deleted = true;
					break;
				}
			}
			// Add to the undeleted lookups list if a matching lookup value is not found in the list
			if (!deleted) {
				undeletedList.add(valueToDelete);
			}
		}
		// setValuesList is reached only when every requested value matched.
		if (undeletedList.size() != 0) {
			String argVal = (String) undeletedList.get(0);
			StringBuffer buf = new StringBuffer(argVal);
			for (int i=1; i<undeletedList.size(); i++) {				
				buf.append(", ").append(undeletedList.get(i));
			}
			String[] args = { buf.toString() };

			// Some of the specified lookup values were not found in the lookups list.
			MessageFormatter message = getMessageFormatter(
					"ProcInfoMaps.LookUpNamesNotFound.fmt.txt", args);
			throw new MetadataException(message);
		}
		lookupList.setValuesList(lookupValues);
	}

	/**
	 * Retrieves the metadata pertaining to given folder path.
	 * 
	 * @param mapPath
	 *            Information Map folder path, with or without the server definition.
	 * 
	 * @param autoCreate
	 *            Flag indicating whether the folder may be created in absence
	 * 
	 * @return FolderInterface which is the metadata corresponding to given folder path.
	 * 
	 * @throws Exception
	 *             Thrown when the path cannot be resolved as a valid folder in
	 *             metadata and cannot be created.
	 * 	@see com.ralnoro.iquery.metadata.MetadataException
     * 
     */
	private FolderInterface getMetadataInterface(String mapPath,
			boolean autoCreate) throws Exception {
		FolderInterface folder = null;

		// Each component in the metadata path begins with a "/"
		mapPath = mapPath.trim();
		int index = mapPath.lastIndexOf("/");
		if (index == mapPath.length() - 1) {
			mapPath = mapPath.substring(0, index); // remove trailing "/"
		}
		
		// If have not been added yet, add the preceding "/"
		if (mapPath.charAt(0) != '/' && !mapPath.startsWith("SBIP://"))
			mapPath = "/" + mapPath;
		
		if (mapPath.charAt(0) == '/')
			mapPath = "SBIP://" + _serverDef + mapPath;
		
		// The "(Folder)" suffix limits the lookup to the Folder public type.
		PathUrl pathUrl = new PathUrl(mapPath + "(Folder)"); // ends with PublicType Folder
		try {
			folder = (FolderInterface) _service.getMetadataInterface(_session, pathUrl);
		} catch (MetadataException me) {
			// check if it is the specific type of error
			if (!autoCreate)
				throw me;
			List reasons = me.getReasons();
			if (reasons.size() <= 0)
				throw me;
			Reason first = (Reason) reasons.get(0);
			// A folder is created only when the first reason has subreason 216 or reason 9. Any
			// other failure, an empty reason list, or autoCreate false rethrows the original
			// exception.
			if (first.getSubReason() != 216 &&
				first.getReason() != 9)
				throw me;
			
			// create the path
			index = mapPath.lastIndexOf("/");
			String folderName = null;
			String subPath = mapPath.substring(0, index);
			folderName = mapPath.substring(index + 1);
			folder = getMetadataInterface(subPath, autoCreate);
			FolderInterface subFolder = folder.makeSubfolder(folderName);
			// Updates the parent so the new subfolder persists before it is returned.
			folder.update();
			return subFolder;
		}
		return folder;
	}

	/**
	 * Retrieves DataItem using a Hierarchy object
	 * 
	 * @param dimensionName name of the Hierarchy's parent dimension (case insensitive).
	 * @param hierarchyName name of the Hierarchy (case insensitive).
	 * @return DataItem using a Hierarchy object.
	 * @throws MetadataException Thrown when dimension or hierarchy does not exist.
	 */
	private DataItem getDataItemFromHierarchy(String dimensionName, String hierarchyName) 
			throws MetadataException {

		DataItem dItem = null;

		// Get cube dimensions
		List dimensions = _cube.getDimensions();

		Dimension thisDimension = null;
		Iterator itDimension = dimensions.iterator();
		while(itDimension.hasNext()) {
			Dimension candidate = (Dimension)itDimension.next();
			String name = candidate.getLabel();
			// The first dimension whose label matches, ignoring case, is used. Later dimensions
			// with the same label are never searched.
			if (dimensionName.equalsIgnoreCase(name)) {
				thisDimension = candidate;
				break;
			}
		}

		// Raise an error if dimension does not exist in cube
		if (thisDimension == null) {

			Object[] args = { dimensionName };

			// s is an invalid dimension name
			MessageFormatter message = getMessageFormatter(
					"ProcInfoMaps.InvalidDimension.fmt.txt", args);
			throw new MetadataException(message);

		}

		// Get list of hierarchies in thisDimension
		List hierarchies = thisDimension.getHierarchies();
		Iterator itHierarchy = hierarchies.iterator();
		while (itHierarchy.hasNext()) {
			Hierarchy thisHierarchy = (Hierarchy)itHierarchy.next();
			String name = thisHierarchy.getLabel();
			// Only hierarchies of the matched dimension are searched. _cube and _map must both be
			// set before this is called.
			if (hierarchyName.equalsIgnoreCase(name)) {

				// Create a DataItem from the matching hierarchy
				dItem = _map.newDataItem(thisHierarchy, _options);
				break;

			}

		}

		// Raise an error if hierarchy does not exist in the given dimension
		if (dItem == null) {

			Object[] args = { dimensionName, hierarchyName };

			// s.s is an invalid hierarchy in dimension s
			MessageFormatter message = getMessageFormatter(
					"ProcInfoMaps.InvalidHierarchy.fmt.txt", args);
			throw new MetadataException(message);

		}

		return dItem;

	}

	/**
	 * Retrieves DataItem using a Measure object
	 * 
	 * @param measureName name of the Measure (case insensitive).
	 * @return DataItem using a Measure object.
	 * @throws MetadataException Thrown when the measure does not exist.
	 */
	private DataItem getDataItemFromMeasure(String measureName) 
			throws MetadataException {

		DataItem dItem = null;

		// Get cube measures
		List measures = _cube.getMeasures();

		Iterator itMeasure = measures.iterator();
		while(itMeasure.hasNext()) {

			Measure thisMeasure = (Measure)itMeasure.next();
			String name = thisMeasure.getLabel();
			// The first measure whose label matches, ignoring case, is used.
			if (measureName.equalsIgnoreCase(name)) {

				// Found a match
				dItem = _map.newDataItem(thisMeasure, _options);
				break;

			}

		}

		// Raise an error if measure does not exist in cube
		if (dItem == null) {

			Object[] args = { measureName };

			// s is an invalid measure name
			MessageFormatter message = getMessageFormatter(
					"ProcInfoMaps.InvalidMeasure.fmt.txt", args);
			throw new MetadataException(message);

		}

		return dItem;		

	}

	/**
	 * Exports the current information map or the named map to a file.
     * 
	 * @param mapName
	 *            The name of the information map to be exported. If it and
	 *            mapPath are null, the current information map is exported.
	 *            If only it is null, the current map name is used.
	 *            
	 * @param mapPath
	 *            The metadata path to an information map. If the
	 *            metadata server definition is omitted, the default server
	 *            definition will be used. If null, the current folder
	 *            will be used.
	 * @param fileName
	 *            The XML file name to store the information map's XML text.
	 * 
	 * 
	 * @throws Exception
	 *             Thrown when the folder path is missing, the map does not
	 *             exist, or the XML text cannot be written.
	 * 
	 * 	@see com.ralnoro.iquery.metadata.MetadataException
	 * 
	 */
	public void exportInformationMap(String mapName, String mapPath, String fileName) 
			throws Exception {

		FolderInterface folder = _folder; // the current folder path
		InformationMap map = null;

		// Export the current information map if the map name and path are null
		if (mapPath == null && mapName == null) {
			// get text of map 
			String XML = PersistenceUtilities.getMapText(_map, 4);

			// write text to file
			exportXML(XML, fileName);
			return;
		}

		// If mapPath is null, then use the current folder.
		// Otherwise, check if the folder path is (or may be pointing to) a different location from
		// the existing one; if so, a connection to that new location needs to be established
		// before retrieving the map. Otherwise, _folder is used.
		if (mapPath == null) {

			// A name without a path is looked up in the current folder, which must exist.
			if (_folder == null) {
				// Information Map path is missing
				MessageFormatter errorMsg = getMessageFormatter(
						"ProcInfoMaps.MapPathMissing.txt");
				throw new MetadataException(errorMsg);
			} else {
				// Retrieves the map at given path
				folder = _folder;
			}

		} else { // mapPath is not null

			// If the map name is null, then use _mapName; otherwise, the passed mapName
			// is used to retrieve an existing map.
			if (mapName == null) {
				// With a path but no name, the current map's name is looked up in that folder.
				mapName = _mapName; // the current map name
			}
			// An empty mapPath keeps the current folder.
			if (mapPath == null || mapPath.length() == 0) {
				;
			} else {
				// Same normalization as getMetadataInterface. Keep both in step so equal paths
				// compare equal with _mapPath.
				mapPath = mapPath.trim();
				int index = mapPath.lastIndexOf("/");
				if (index == mapPath.length() - 1) {
					mapPath = mapPath.substring(0, index); // remove trailing "/"
				}

				// If have not been added yet, add the preceding "/"
				if (mapPath.charAt(0) != '/' && !mapPath.startsWith("SBIP://"))
					mapPath = "/" + mapPath;

				if (mapPath.charAt(0) == '/')
					mapPath = "SBIP://" + _serverDef + mapPath;

				// Retrieves the folder metadata interface
				if (!mapPath.equals(_mapPath) || _folder == null) {
					folder = getMetadataInterface(mapPath, false);
				}
			}
		}

		// Retrieves the existing map
		BriefInformationMap briefMap = (BriefInformationMap) 
		folder.getItemByType(mapName, "BriefInformationMap");

		// Check if information map exists
		if (briefMap != null) {
			// Retrieve extended map object
			map = InformationMapFactory.getInstance()
	        								.newInformationMap(_session, _service, briefMap);

			// Get text of map
			String XML = PersistenceUtilities.getMapText(map, 4);

			// write text to file
			exportXML(XML, fileName);

		} else {

			Object[] args = { mapName };

			//  No information map exists with the name ...
			MessageFormatter errorMsg = getMessageFormatter(
					"ProcInfoMaps.MapNotExist2.fmt.txt", args);
			throw new MetadataException(errorMsg);
		}
	}

	/**
	 * This method exports one or more information maps to an SPK file.
	 * 
	 * @param mapLocations
	 *            An array of information map locations or null. The first
	 *            string of an element is the metadata path of the location.
	 *            If there is only one string specified for an element, then
	 *            this is treated as the path of the single map to export.
	 *            Otherwise the element is passed to getMapsForExport to
	 *            select the maps in that folder. Invalid locations produce
	 *            warnings and are skipped.
	 *            If null, the current map is exported.
	 * @param drops
	 *            Per-location flags passed to getMapsForExport.
	 *            If null, then the current map is exported.
	 * @param spkFileName
	 *            Name of the SAS Package file to be created and into which the information
	 *            maps are written.
	 * @param generateLocalizableProperties
	 *            If true, localizable properties are written for objects that contain
	 *            them.
	 * @param includeDependencies
	 *            If true, objects that the exported maps depend on are included.
	 * @param externalSubstitutionPropFile
	 *            If true, external substitution properties are generated.
	 * @return An array of <code>Object</code> objects containing information on the export:
	 *         <li>[0] is a <code>String</code> object that contains warning
	 *             messages related to export. <code>null</code> if there are no warnings.
	 * @throws Exception
	 *             Thrown when the current map has not been saved, another
	 *             information map is open, or the export fails.
	 * 
	 */
	public Object[] exportToPackage(String[][] mapLocations,
			boolean[] drops, String spkFileName,
			boolean generateLocalizableProperties,
			boolean includeDependencies,
			boolean externalSubstitutionPropFile) 
	throws Exception {

		// Slot 0 accumulates warning text; each new warning is appended to what is already there.
		Object[] retInfo = new Object[1];
		retInfo[0] = null;

		// Creates a promotion service for export
		BatchExporter exporter = new BatchExporter(_session);   		

		// Batch initialization
		exporter.initialize();

		// Sets options			
		exporter.setPackageFileName(spkFileName);
		exporter.setGenerateLocalizableProperties(generateLocalizableProperties);
		exporter.setIncludeDependencies(includeDependencies);
		exporter.setGenerateExternalSubstitutionProperties(externalSubstitutionPropFile);

		// Restrict the search to information map types
		List<String> types = new ArrayList<String>();
		types.add("InformationMap");
		types.add("InformationMap.OLAP");
		types.add("InformationMap.Relational");
		PublicTypeFilter filter = new PublicTypeFilter(types);
		exporter.addSearchFilter(filter);

		int rc = 0;

		// The caller chose to export current map
		if (mapLocations == null && drops == null && _map != null) {
			BriefInformationMap briefMap = _map.getBriefMap();
			String mapName = _map.getLabel();
			if (briefMap == null) {
				// Information map must be saved before performing export
				String[] args = { mapName };
				MessageFormatter errorMsg = getMessageFormatter(
						"ProcInfoMaps.NotSavedForExport.fmt.txt", args);
				throw new MetadataException(errorMsg);
			}	
			// Retrieves the absolute path name of the map
			String absoluteName = getMapAbsolutePathName(briefMap);
			// Set the data path: the map's name
			exporter.setObjectPath(absoluteName);
			rc = exporter.exportPackage();
			// A positive return code becomes a warning, not an exception.
			if (rc > 0) {
				String[] args = {String.valueOf(rc)};
				
				// Failed to export Information Map: rc 
				String warning = "%2z" + BaseIntegResourceBundle
				.getMessageString("ProcInfoMaps.FailedToExport.fmt.txt", args)
				+ "%n";
				retInfo[0] = retInfo[0] == null ? warning
						: (String) retInfo[0] + warning;
			}
			return retInfo;
		}

		// Exporting other locations while a map is open is refused. With both arrays null and no
		// open map, the loop does nothing and no package is written.
		if (mapLocations != null && _map != null) {
			// Another information map is being opened:
			MessageFormatter errorMsg = getMessageFormatter(
					"ProcInfoMaps.AnotherMapOpen.txt");
			throw new MetadataException(errorMsg);
		}

		// A list of information map names(string) to be exported
		List<String> exportList = new ArrayList<String>();

		// Loops through each information map locations
		for (int i = 0; mapLocations != null && i < mapLocations.length; i++) {

			// A null entry ends the scan, so every later location is ignored as well.
			if(mapLocations[i] == null) 
				break;

			String[] mapArray = mapLocations[i];
			String mapPath = mapArray[0];   

			FolderInterface folder = null;

			// Retrieves the folder metadata interface
			try {
				// Each location must resolve as an existing folder. A bad path only adds a warning
				// and moves to the next location.
				folder = getMetadataInterface(mapPath, false);
			} catch (Exception e) {

				String[] args = { mapPath };

				// Information Map Folder path is invalid
				String warning = "%2z" + BaseIntegResourceBundle
				.getMessageString("ProcInfoMaps.InvalidFolder.fmt.txt",
						args)
						+ "%n";
				retInfo[0] = retInfo[0] == null ? warning
						: (String) retInfo[0] + warning;
				continue; // cannot proceed without a folder
			}
			// A one-string entry is added exactly as given, without the normalization applied for
			// the folder lookup above.
			if (mapArray.length == 1) { // a single path names the map itself

				// add the path to exportList as given
				exportList.add(mapArray[0]);
			} else {
				// drops is indexed in step with mapLocations, so it needs an entry for every
				// multi-string location.
				Object[] retInfo2 = getMapsForExport(mapArray, drops[i], folder);
				if (retInfo2[0] != null) {
					String warning = (String) retInfo2[0];
					retInfo[0] = retInfo[0] == null ? warning
							: (String) retInfo[0] + warning;
				}
				List mapList = (List) retInfo2[1];
				// A null map list adds its own warning. Warnings already returned by the same call
				// are kept as well.
				if (mapList == null) {
					String[] args = { mapPath };
					// no maps associated with the folder path
					String warning = "%2z"
						+ BaseIntegResourceBundle
						.getMessageString(
								"ProcInfoMaps.MapMissing.fmt.txt",
								args) + "%n";
					retInfo[0] = retInfo[0] == null ? warning
							: (String) retInfo[0] + warning;
				} else {
					Iterator iterator = mapList.iterator();
					while (iterator.hasNext()) {
						OMRBriefInformationMap briefInfoMap = 
							(OMRBriefInformationMap)iterator.next();

						// Retrieves the absolute path name of the map
						String absoluteName = getMapAbsolutePathName(briefInfoMap);

						// Add the map name to the list
						exportList.add(absoluteName);
					}
				}
			}
		}

		// When no map was collected, nothing is exported, but the warnings gathered so far are
		// still returned.
		if (exportList == null || exportList.size() == 0) {
			return retInfo;
		}
		else {
			String[] objectPaths = (String[])((List)exportList).toArray(new String[exportList.size()]);   
			// Set the data path: an array of information map names
			exporter.setObjectPaths(objectPaths);
			rc = exporter.exportPackage();
			if (rc > 0) {
				String[] args = {String.valueOf(rc)};

				// Failed to export Information Map: rc 
				String warning = "%2z" + BaseIntegResourceBundle
				.getMessageString("ProcInfoMaps.FailedToExport.fmt.txt", args)
				+ "%n";
				retInfo[0] = retInfo[0] == null ? warning
						: (String) retInfo[0] + warning;
			}
			return retInfo;
		}    				
	}

	/**
	 * This method imports one or more information maps from an SPK file into a given folder. 
	 * 
	 * @param stringParms
	 *            Input string parameters. 
	 *            <li>[0] The name of the SAS Package file containing the information maps to be imported.
	 *            <li>[1] The target folder into which the information maps are to be imported.
	 *            <li>[2] The property file for external substitutions.
	 *            <li>[3] The directory for the localizable properties, or null.
	 * @param booleanParms
	 *            Input boolean parameters. 
	 *            <li>[0] <code>true</code> to apply substitutions; <code>false</code> otherwise.
	 *            <li>[1] <code>true</code> to localize; <code>false</code> otherwise.
	 *            <li>[2] <code>true</code> to include security; <code>false</code> otherwise.
	 *            <li>[3] <code>true</code> to localize for all locales; <code>false</code> otherwise.
	 *            <li>[4] Preserve paths; currently not used.
	 * @param importType
	 *            The import type. 0 creates only; any other value replaces.
	 * 
	 * @return An array of <code>Object</code> objects containing information on the import:
	 *         <br>[0] is a <code>String</code> object that contains warning
	 *             messages related to import. <code>null</code> if there are no warnings.
	 * 
	 * @throws Exception
	 *             Thrown when the import cannot be performed.
	 * 
	 */
	public Object[] importFromPackage(String[] stringParms, boolean[] booleanParms, int importType) 
							throws Exception {

		// stringParms needs at least four entries and booleanParms five. Fewer entries throw
		// ArrayIndexOutOfBoundsException before any import work starts.
		String spkFileName = stringParms[0];
		String targetFolder = stringParms[1];
		String subPropFileName = stringParms[2];
		String directory = stringParms[3];

		boolean setApplySubs = booleanParms[0];
		boolean setLocalize = booleanParms[1];
		boolean includeSecurity = booleanParms[2];
		boolean multiLocale = booleanParms[3];
		boolean preservePaths = booleanParms[4];

		Object[] retInfo = new Object[1];
		retInfo[0] = null;

		int rc=0;

		// Creates a promotion service for import
		BatchImporter importer = new BatchImporter(_session);
		importer.initialize();
		importer.setTargetFolder(targetFolder);
		importer.setPackageFileName(spkFileName);
		importer.setApplySubstitutions(setApplySubs, subPropFileName);		
		// Security is set only when requested; otherwise the importer keeps its own setting.
		if (includeSecurity) {
			importer.setIncludeSecurity(includeSecurity);
		}

		// Restrict the import to information map types
		List<String> types = new ArrayList<String>();
		types.add("InformationMap");
		types.add("InformationMap.OLAP");
		types.add("InformationMap.Relational");
		importer.setFilteredTypes(types);

		// Any nonzero importType is passed on as 1; zero leaves the importer's type as it is.
		if (importType != 0) {
			importer.setImportType(1);
		}

		// If the localize boolean is set, then checks against non-null directory
		if (setLocalize) {
			// A null directory falls back to the localize call without a directory.
			if(directory != null) {
				importer.setLocalize(setLocalize, directory);
			} else {
				importer.setLocalize(setLocalize);
			}
		}

		// If true, localize for all locales                
		if (multiLocale) { 
			importer.setLocalizeForAllLocales(setLocalize);
		}

		rc = importer.importPackage();
		// A positive return code is reported in the returned warning text, not thrown.
		if (rc > 0) {
			String[] args = {String.valueOf(rc)};
			// Failed to export Information Map: rc 
			String warning = "%2z" + BaseIntegResourceBundle
			.getMessageString("ProcInfoMaps.FailedToExport.fmt.txt", args)
			+ "%n";
			retInfo[0] = retInfo[0] == null ? warning
					: (String) retInfo[0] + warning;
		}
		return retInfo;   			
	}

	/**
	 * Closes the current InformationMap object before a new InformationMap is opened or created.
	 * An audit record is logged when the map exists in the current folder.
	 */
	public void closeCurrentMap() {

		if (_map != null) {	
			// --- perform logging ---
			try {
				String mapName = _map.getLabel();
				String folderPath = "\"N/A\"";
				String objID = null;
				boolean logRecord = false;
				// An audit record is written only when a map with this label exists in the current
				// folder. An unsaved map is closed without one.
				if (mapName != null && _folder != null
						&& "BriefInformationMap" != null) {
					BriefInformationMap briefMap = (BriefInformationMap) 
							_folder.getItemByType(mapName, "BriefInformationMap");
					if(briefMap != null) {
						folderPath = _folder.getPath();
						if (folderPath != null)	{
							// The path is quoted and given a leading "/" when it lacks one:
							// Maps/Sales becomes "/Maps/Sales" with the quotes.
							folderPath = "\"" + (folderPath.indexOf("/") == 0 ? 
									folderPath : ("/" + folderPath)) + "\"";
						}
						objID = briefMap.getReposId();
						if (objID == null) { 
							objID = "\"N/A\"";
						}
						mapName = "\"" + mapName + "\"";
						logRecord = true;
					}
				} 
				if (logRecord) {
					// Save MDC entries
					MDC.put("actionID", 14);
					MDC.put("action", "Close"); 
					MDC.put("actionType", "Map");
					MDC.put("sessionID", _session.getEntityKey());
					MDC.put("user", _session.getUserContext().getResolvedUserId()); 					
					MDC.put("transID", objID); 
					MDC.put("folder", folderPath);
					MDC.put("map", mapName); 				
					// The record's content is carried by the MDC values set above; the message
					// itself is empty.
					_auditLogger.info("");
				}
			} catch (RemoteException e) {
				// ignore exceptions encountered when trying to do logging
			} catch (ServiceException e) {
				// ignore exceptions encountered when trying to do logging
			} 
			// Only RemoteException and ServiceException from logging are swallowed, so disposal
			// still follows them.
			_map.dispose();
			_map = null;
			// The replace flag is reset so it does not carry over to the next map.
			_autoReplaceMap = false;
		}
	}
}

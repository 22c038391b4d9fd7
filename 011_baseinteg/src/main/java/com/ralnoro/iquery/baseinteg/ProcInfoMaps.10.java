package com.ralnoro.iquery.baseinteg;
import com.ralnoro.entities.AttributeGroupInterface;
import com.ralnoro.entities.Entity;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.InformationMapFactory;
import com.ralnoro.iquery.metadata.business.LookupList;
import com.ralnoro.iquery.metadata.business.LookupValue;
import com.ralnoro.iquery.metadata.business.MapFolder;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.impl.OMRBriefInformationMap;
import com.ralnoro.iquery.metadata.physical.Dimension;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.util.PersistenceUtilities;
import com.ralnoro.iquery.util.impl.ArrayMessageFormatter;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.metadata.promotion.BatchExporter;
import com.ralnoro.metadata.promotion.BatchImporter;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.information.search.PublicTypeFilter;
import com.ralnoro.services.session.SessionContextInterface;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

/**
 * This class holds the state of one open information map: its session, service, server, current
 * folder and path, options and cube.
 */
public class ProcInfoMaps {

	private SessionContextInterface _session;

	private IntelligentQueryMetadataServiceInterface _service;

	private String _mapName;

	private ServerInterface _server;

	/**
	 * This is compared with the relative form of a requested path to decide whether the held
	 * folder can be reused.
	 */
	private String _mapPath = "/";

	/** Metadata folder where the information map is stored */
	private FolderInterface _folder;

	private InformationMap _map = null;

	private Properties _options;

	private boolean _autoReplaceMap = false;

	/**
	 * This is used by the data item lookups and must be set before they run.
	 */
	private DataSourceCube _cube = null;

	/** Audit logger */
	private static final Logger _auditLogger = Logger.getLogger("com.ralnoro.iquery.audit");

	
	private void deleteCustomAttributes(Entity entity, String[] customProperties) throws MetadataException {
		AttributeGroupInterface attrGroup = entity.getAttributeGroup();
		//Remove the custom attributes.
		String[] deletedProperties = attrGroup.removeAttributeDescriptors(customProperties, true);

		MessageFormatter message = null;
		List undeleted = new ArrayList();

		// Only the counts are compared. If every requested name was removed, there is nothing to
		// report.
		if (deletedProperties.length == customProperties.length)
			return;

		// When nothing at all was removed, one general error is raised instead of listing every
		// name.
		if (deletedProperties.length == 0) {
			message = BaseIntegResourceBundle.getMessageFormatter ("ProcInfoMaps.UndefinedPropertyNames.txt");
			throw new MetadataException(message);
		}

		for (int i=0; i<customProperties.length; i++) {
			String name = customProperties[i];
			// Empty names are skipped, so they are never reported as not found. Matching is
			// case-insensitive.
			if (name.length() != 0) {

				int j;
				for (j=0; j<deletedProperties.length; j++)
					if (deletedProperties[j].equalsIgnoreCase(name))
						break;

				if (j == deletedProperties.length)
					undeleted.add(name);
			}
		}

		if (undeleted.size() != 0) {
			ArrayMessageFormatter formatter = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_LONG, ArrayMessageFormatter.QUOTESTYLE_TEXT, (String[])(undeleted.toArray(new String[undeleted.size()])));
			message = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.PropertyNamesNotFound.fmt.txt", formatter);
			throw new MetadataException(message);
		}
	}


	private void deleteLookupValues(LookupList lookupList, String[] valuesList) throws MetadataException {
		List lookupValues = lookupList.getValuesList();
		List undeletedList = new ArrayList();
		
		// Each requested value removes at most one entry, the first whose unformatted value is
		// exactly equal, case included. A value listed twice removes two matching entries.
		for(int i=0; i< valuesList.length; i++) {
			String valueToDelete = (String) valuesList[i];
			boolean deleted = false;

			for(int j=0; j<lookupValues.size(); j++) {
				LookupValue lookupValue = (LookupValue)lookupValues.get(j);
				String unformattedValue = lookupValue.getUnformattedValue();
				
				if(unformattedValue.equals(valueToDelete)) {
					// The inner loop breaks right after the removal, so the shifted indexes are
					// never reused.
					lookupValues.remove(lookupValue);
					deleted = true;
					break;
				}
			}

			if(!deleted)
				undeletedList.add(valueToDelete);
		}//End of for-loop

		// Removals made before this throw were applied to lookupValues. setValuesList is reached
		// only when every value was found.
		if(undeletedList.size() != 0) {
			ArrayMessageFormatter formatter = new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_LONG, ArrayMessageFormatter.QUOTESTYLE_TEXT, (String[])(undeletedList.toArray(new String[undeletedList.size()])));
			MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.LookUpNamesNotFound.fmt.txt", formatter);
			throw new MetadataException(message);
		}

		lookupList.setValuesList(lookupValues);
				
		return;

	}

	/**
	 * Gets the metadata interface for a metadata folder instance,
	 * either the map folder, or a supporting folder for items.
	 * 
	 * @param mapPath name of the map path
	 * @param autoCreate create the folder if it does not exist?
	 * @return a FolderInterface instance
	 * @throws Exception on failure
	 */
	private FolderInterface getMetadataInterface(String mapPath, boolean autoCreate) throws Exception {
		FolderInterface folder = null;

		PathUrl pathUrl = PathUrl.newPathUrlFromAbsolutePath( _server, mapPath+"(Folder)");

		try {
			folder = (FolderInterface)_service.getMetadataInterface( _session, pathUrl);
			return folder;
		} catch (MetadataException me) {
			if (!autoCreate)
				throw me;
			List reasons = me.getReasons();
			if (reasons.size() > 0) {
				Reason first = (Reason) reasons.get(0);
				// Only the first reason is examined. Its two codes are treated as
				// folder-not-found; any other failure is rethrown unchanged.
				if (first.getSubReason() == 216 || 
					first.getReason() == 9) {
					// folder not found: create it, creating its parents as needed
					int index = mapPath.lastIndexOf("/");
					String folderName = null;
					String subPath = mapPath.substring(0, index);					
					folderName = mapPath.substring(index+1);
					folder = getMetadataInterface( subPath, autoCreate); 
					FolderInterface subFolder = folder.makeSubfolder( folderName);
					// The parent is updated after the subfolder is added, and the new subfolder is
					// returned, not the parent.
					folder.update();
					return subFolder;						
				}					
			}				
			throw me;
		}
	}

	/**
	 * Retrieves a dataItem instance based on the dimension and 
	 * hierarchy names.  If it does not exist, it creates it.
	 * 
	 * @param dimensionName name of the dimension folder
	 * @param hierarchyName name of the hierarchy
	 * @return a DataItem instance
	 * @throws MetadataException on failure
	 */
	private DataItem getDataItemFromHierarchy( String dimensionName, String hierarchyName) throws MetadataException {
		// Dimension and hierarchy labels match case-insensitively, and the first match wins. _cube
		// and _map must be set before this is called.
		DataItem dItem = null;
		
		List dimensions = _cube.getDimensions();
    	
    	Dimension thisDimension = null;
    	Iterator itDimension = dimensions.iterator();
    	while (itDimension.hasNext()) {
    		Dimension candidate = (Dimension)itDimension.next();
    		String name = candidate.getLabel();
    		if (dimensionName.equalsIgnoreCase(name)) {
    			thisDimension = candidate;
    			break;
    		}
    	}
		
    	if (thisDimension == null) {
			MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.InvalidDimension.fmt.txt",dimensionName);
    		throw new MetadataException(message);
    	}
    	
    	// Get the hierarchies associated with the dimension
    	
    	List hierarchies = thisDimension.getHierarchies();
    	
    	// Process each hierarchy in the dimension
    	
    	Iterator itHierarchy = hierarchies.iterator();
    	while (itHierarchy.hasNext()) {
    		Hierarchy thisHierarchy = (Hierarchy)itHierarchy.next();
    		String name = thisHierarchy.getLabel();
    		if (hierarchyName.equalsIgnoreCase(name)) {
    			// Get (or create) the Information Map data item that corresponds to the
    			//   hierarchy
    			dItem = _map.newDataItem(thisHierarchy, _options);
    			break;
    		}
    	}
    	
    	if (dItem == null) {
			MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.InvalidHierarchy.fmt.txt",
																				   dimensionName, hierarchyName);
    		throw new MetadataException(message);
    	}

    	return dItem;
	}

	/**
	 * Retrieves a dataItem instance based on the measure name.  If the
	 * instance does not exist, creates it.
	 * 
	 * @param measureName measure name
	 * @return a DataItem instance
	 * @throws MetadataException on failure
	 */
	private DataItem getDataItemFromMeasure( String measureName) throws MetadataException {
		DataItem dItem = null;
		
		// The first measure whose label matches case-insensitively is used, and _cube and _map
		// must be set.
		List measures = _cube.getMeasures();
    	
    	Measure thisMeasure = null;
    	Iterator itMeasure = measures.iterator();
    	while (itMeasure.hasNext()) {
    		thisMeasure = (Measure)itMeasure.next();
    		String name = thisMeasure.getLabel();
    		if (measureName.equalsIgnoreCase(name)) {
    			// Get (or create) the Information Map data item that corresponds to the
    			//   measure
    			dItem = _map.newDataItem(thisMeasure, _options);
    			break;
    		}
    	}
    	
    	if (dItem == null) {
			MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.InvalidMeasure.fmt.txt",
																				   measureName);
    		throw new MetadataException(message);
    	}

    	return dItem;
	}

	/**
	 * Exports the map from a metadata folder to a file in XML format
	 * @param mapName   name of the map.  
	 *                  If null, the current map name is used; if both mapName and
	 *                  mapPath are null, the map held in memory is exported.
	 * @param mapPath   full metadata folder path to the map file.
	 *                  If null, then the current folder will be selected.
	 * @param fileName  name of file to export
	 * @throws Exception on failure
	 */
	public void exportInformationMap(String mapName
									,String mapPath
									,String fileName
								) throws Exception
	{
		FolderInterface folder = _folder;
		InformationMap map = null;

		// With no name and no path, the map held in memory is exported, whether or not it was
		// saved.
		if ((mapPath == null) && (mapName == null)) {
			// Export the map currently in memory
			String XML;
			XML = PersistenceUtilities.getMapText(_map, 4);
			
			exportXML(XML, fileName);
			return;
		}

		// Without a path, the current folder is used. The given mapName is kept, so it must be
		// non-null for the lookup below.
		if (mapPath == null) {
			// Get current folder instance
			if (_folder == null) {
				MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MapPathMissing.txt");
				throw new MetadataException(errorMsg);
			}
			folder = _folder;
		} else {
			// The current map name is used only when a path is given without a name.
			if (mapName == null) {
				// get current map name
				mapName = _mapName;
			}

			// An empty path leaves the current folder selected.
			if (mapPath != null && mapPath.length() != 0) {

				mapPath = getRelativePath(mapPath);

				// The folder is looked up again only when the path differs from the current one or
				// no folder is held. autoCreate is false here, so a missing folder throws.
				if ((!mapPath.equals(_mapPath)) ||
					(_folder == null)) {
					// Get folder interface object
					folder = getMetadataInterface(mapPath, false);
				}
			}
		}

		// Re-created the map from the BriefInformationMap interface
		//   to force a reload of the map
		BriefInformationMap briefMap = (BriefInformationMap)folder.getItemByType(mapName, "BriefInformationMap");
		// A map not found in the folder is an error rather than an empty export.
		if (briefMap != null) {
			map = InformationMapFactory.getInstance().newInformationMap( _session, _service, briefMap);
			String XML;
			XML = PersistenceUtilities.getMapText(map, 4);
			
			exportXML(XML, fileName);
			return;
		}
		// we didn't find that item, so exit with an error
		MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MapNotExist2.fmt.txt",mapName);        
		throw new MetadataException(errorMsg);
	}

	/**
	 * Exports the specified maps into a package file.
	 * 
	 * @param mapLocations    If null, then the map stored in the InfoMap object will be exported.
	 *                              Otherwise a 2-dimensional array of Strings:
	 *                              mapLocations[i][0] is the path to a metadata folder.
	 *              When mapLocations[i].length == 1 the folder path itself is exported;
	 *              otherwise the remaining entries select the maps in that folder.
	 *  The list ends at the first null entry of mapLocations.
	 * @param drops            per entry of mapLocations, passed on when selecting its maps
	 * @param spkFileName      file to which map package is written
	 * @param generateLocalizableProperties   true to create a localizable 
	 * properties file for each map
	 * @param includeDependencies   true to include dependencies 
	 * @param externalSubstitutionPropFile true to create properties file for external substitution
	 * @return an array of objects. The first element of the array is a String
	 * with the warnings that resulted from the execution, or null if there were none.
	 * @throws Exception on failure
	 *
     */ 
	public Object[] exportToPackage(String[][] mapLocations
									,boolean[]   drops
									,String spkFileName
									,boolean generateLocalizableProperties
									,boolean includeDependencies
									,boolean externalSubstitutionPropFile
								) throws Exception 
	{
		Object []  retInfo = {
			null
		}; // first element of returned array

		int rc;
		BatchExporter exporter = new BatchExporter(_session);

		exporter.initialize();  
		exporter.setPackageFileName(spkFileName);

		exporter.setGenerateLocalizableProperties(generateLocalizableProperties);
		exporter.setIncludeDependencies(includeDependencies);
		exporter.setGenerateExternalSubstitutionProperties(externalSubstitutionPropFile);

		List<String> types = new ArrayList<String> ();
		types.add("InformationMap");
		types.add("InformationMap.OLAP");
		types.add("InformationMap.Relational");
		PublicTypeFilter filter = new PublicTypeFilter(types);
		exporter.addSearchFilter( filter );
		
		rc = 0;
		
		// The open map is exported only when both mapLocations and drops are null. With no open
		// map and no locations, the loop below is skipped and the method returns without exporting
		// anything.
		if (mapLocations == null && drops == null && _map != null) {
			// no map locations specified, so just export the current map;
			//   check that the map exists in the metadata
			BriefInformationMap briefMap = _map.getBriefMap(); 
			String mapName = _map.getLabel();

			if (briefMap == null)  {
				MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.NotSavedForExport.fmt.txt", mapName);        
				throw new MetadataException(errorMsg);
			}

			String absoluteName = getMapAbsolutePathName(briefMap);
			exporter.setObjectPath(absoluteName);

			rc = exporter.exportPackage();
			// A positive return code becomes a warning rather than an exception. Each warning is
			// wrapped as "%2z" + text + "%n" and appended to any warnings already collected.
			if (rc > 0) {
				MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.FailedToExport.fmt.txt", rc);
				String warning = "%2z"+ message + "%n";
				retInfo[0] = (retInfo[0] == null) ? warning : retInfo[0] + warning;
			} 

			return retInfo;
		} else if (mapLocations != null && _map != null) {
			// map locations cannot be given while a map is open
			MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.AnotherMapOpen.txt" );        
			throw new MetadataException(errorMsg);
		}

		List<String> exportList = new ArrayList<String> ();
		// The list ends at its first null entry, so any entries after it are ignored.
		for (int i=0; (mapLocations != null && i<mapLocations.length && mapLocations[i] != null); i++) {

			String [] mapArray = mapLocations[i];
			String mapPath = mapArray[0];
			FolderInterface folder;
			try
			{
				folder = getMetadataInterface(mapPath, false);
			} catch ( Exception e) {
				MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.InvalidFolder.fmt.txt",mapPath);
				String warning = "%2z"+ message + "%n";
				retInfo[0] = (retInfo[0] == null) ? warning : retInfo[0] + warning;
				continue;
			}
	
			if (mapArray.length == 1) {
				// export the folder path itself
				exportList.add(mapArray[0]);
			} else {
				// drops is indexed in step with mapLocations, so it needs an entry for every
				// location that names maps. The returned array holds the warnings first and the
				// map list second.
				Object [] retInfo2 = getMapsForExport(mapArray, drops[i], folder);
				if (retInfo2[0] != null) {
					String warning = (String)retInfo2[0];
					retInfo[0] = (retInfo[0] == null) ? warning : retInfo[0] + warning;
				}
				
				List mapList = (List)retInfo2[1];
				if (mapList == null) {
					MessageFormatter messageFormatter = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MapMissing.fmt.txt",mapPath);
					String warning = "%2z" + messageFormatter + "%n";
					retInfo[0] = (retInfo[0] == null) ? warning : retInfo[0] + warning;
				} else {
					for (Iterator iterator = mapList.iterator(); iterator.hasNext();) {
						OMRBriefInformationMap briefInfoMap = (OMRBriefInformationMap)iterator.next();
						String absoluteName = getMapAbsolutePathName(briefInfoMap);
						exportList.add(absoluteName);
					}				
				} // non-null map list

			} // if array is length 1
		} // for each element in mapLocations

		// exportList is never null here. When it is empty, only the warnings are returned and no
		// package is written.
		if (exportList == null || exportList.size() == 0) {
			return retInfo;
		}

		String mapFiles[] = (String[])exportList.toArray(new String[exportList.size()]);
		exporter.setObjectPaths(mapFiles);

		rc = exporter.exportPackage();
		if (rc > 0) {
			MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.FailedToExport.fmt.txt", rc);
			String warning = "%2z"+ message + "%n";
			retInfo[0] = (retInfo[0] == null) ? warning : retInfo[0] + warning;
		} 

		return retInfo;
	}

	/**
	 * Imports the information maps from a package into a metadata folder.
	 * 
	 * @param stringParms a String array containing the following:
	 *   [0] file name of the package
	 *   [1] target folder for the import
	 *   [2] substitution properties file
	 *   [3] localization directory, or null to localize without one
	 *    
	 * @param booleanParms a boolean array containing the following:
	 *   [0] true to apply the substitutions
	 *   [1] true to localize
	 *   [2] true to include security
	 *   [3] true to localize for all locales
	 *   [4] true to preserve relative paths
	 *     
	 * @param importType 0 for the default import type; any other value
	 * selects the replacing import type.
	 * @return an array of objects. The first element of the array is a String
	 * with the warnings that resulted from the execution, or null if there were none.
	 * @throws Exception on failure
	 */
	public Object[] importFromPackage( String[] stringParms
								,boolean[]booleanParms
								,int importType
								) throws Exception
	{
		// Both arrays are checked before they are indexed below.
		checkStringArraySize(stringParms, 4);
		checkBooleanArraySize(booleanParms, 5);
		String spkFileName = stringParms[0];
		String targetFolder = stringParms[1] ;
		String subPropFileName = stringParms[2];
		String directory = stringParms[3];

		boolean setApplySubs = booleanParms[0];
		boolean setLocalize = booleanParms[1];
		boolean includeSecurity = booleanParms[2]; 
		boolean multiLocale = booleanParms[3];
		boolean preservePaths = booleanParms[4];

		Object []  retInfo = {
			null
		}; // first element of returned array

		int rc = 0;

		BatchImporter importer = new BatchImporter(_session);

		importer.initialize();
		importer.setTargetFolder(targetFolder);
		importer.setPackageFileName(spkFileName);
		importer.setApplySubstitutions(setApplySubs, subPropFileName);
		// Security is set only when requested; otherwise the importer keeps its initial setting.
		if (includeSecurity) {
			importer.setIncludeSecurity(includeSecurity);
		}
		List<String> types = new ArrayList<String> ();
		types.add("InformationMap");
		types.add("InformationMap.OLAP");
		types.add("InformationMap.Relational");
		importer.setFilteredTypes(types);

		// Any non-zero importType selects import type 1.
		if (importType != 0) {
			importer.setImportType(1);
		}	
		
		if (setLocalize) {
			if (directory != null) {
				importer.setLocalize(setLocalize, directory);
			} else {
				importer.setLocalize(setLocalize);
			} 
		} 
		// This is called only when multiLocale is set, and the value passed is the localize flag.
		if (multiLocale) {
			importer.setLocalizeForAllLocales(setLocalize);
		}

		rc = importer.importPackage();
		if (rc > 0) {
			MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.FailedToExport.fmt.txt", rc);
			String warning = "%2z"+ message + "%n";
			retInfo[0] = (retInfo[0] == null) ? warning : retInfo[0] + warning;
		}

		return retInfo;
	}



	/**
	 * Closes the current map (and all of its components)
	 */
	public void closeCurrentMap() {
		if (_map != null) {
			
			try {
				// audit log the close of a saved map
				String mapName = _map.getLabel();
				String folderPath = "\"N/A\""; 
				String objID = null;
				boolean logRecord = false;
				
				// An audit record is written only when the map has a label, a current folder is
				// held, and the map is found in that folder. The logged values are wrapped in
				// double quotes.
				if (mapName != null) {
					if (_folder != null && "BriefInformationMap" != null) {
						BriefInformationMap briefMap = (BriefInformationMap)_folder.getItemByType(mapName, "BriefInformationMap");
						if (briefMap != null) {
							folderPath = _folder.getPath();
							if (folderPath != null) {
								// A leading "/" is added when missing, so "A/B" is logged as
								// "/A/B".
								folderPath = "\"" + (folderPath.indexOf("/")==0 ? folderPath : "/" + folderPath) + "\"";
							}
							objID = briefMap.getReposId();
							if (objID == null) {
								objID = "\"N/A\"";
							}
							mapName = "\"" + mapName + "\"";
							logRecord = true;
						} 
					} 
				}
				if (logRecord) {
						MDC.put("actionID", 14);
						MDC.put("action", "Close");
						MDC.put("actionType", "Map");
						MDC.put("sessionID", _session.getEntityKey());
						MDC.put("user", _session.getUserContext().getResolvedUserId());
						MDC.put("transID", objID);
						MDC.put("folder", folderPath);
						MDC.put("map", mapName);
						_auditLogger.info("");
				}
			} catch (RemoteException e) {		
			} catch (ServiceException e) {
			}

			// Disposing the map and clearing the reference also resets the auto-replace flag, so
			// the next map starts without it.
			_map.dispose();
			_map = null;
			_autoReplaceMap = false;
		}
	}

	private void exportXML(String xml, String file) throws Exception{
		FileOutputStream fileOutputStream = new FileOutputStream(file);
		// The text is written as UTF-8, and closing the writer flushes the buffer.
		Writer out = new BufferedWriter( new OutputStreamWriter(fileOutputStream,"UTF-8"));
		out.write(xml);
		out.close();
	}
	        
	private String importXML(String file) throws Exception{

		FileInputStream fileInputStream = new FileInputStream(file);
		BufferedReader in = new BufferedReader( new InputStreamReader(fileInputStream,"UTF-8"));
		// readLine strips line terminators, and the lines are joined with nothing between them.
		// For example, "<a>\n<b/>\n</a>" becomes "<a><b/></a>".
		String input = in.readLine();

		// An empty file is an error rather than an empty string.
		if (input == null) {
			MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.NoInputForImport.fmt.txt",file);
			throw new MetadataException(errorMsg);  
		}            

		StringBuffer xmlBuf = null;
		while (input != null) {
			if (xmlBuf == null) {
				xmlBuf = new StringBuffer(input);
			}
			else {
				xmlBuf.append(input);
			}
			input = in.readLine();            
		}        

		in.close();        

		if (xmlBuf == null) {
			return null;
		}
		else {
			return xmlBuf.toString();
		}
	}

    /**
     * Move data items or filter items to a new location.
	 * @param idList   Unique identifiers of the items to be moved
     * @param newLocation new location, full path to another folder where
	 *  the items are moved.
	 * @param isFilter     true when filter items are to be moved, false 
	 *  when data items are to be moved
	 * @param createMapFolder 	true when the folders are to be created if specified
								folders do not exist.
	 * @return an array whose first element holds the warning messages (null if no warnings)
     * @throws MetadataException on failure
     */
    public String[] moveBusinessItems(String[] idList
									,String newLocation
									,boolean isFilter
									,boolean createMapFolder
                                ) throws MetadataException
         
    {
		if (_map == null) {
			MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
			throw new MetadataException(errorMsg);
		}

		String [] retInfo = {
			null
		}; // first element of returned array

		Class itemClass = isFilter ? FilterItem.class : DataItem.class;

		// All identifiers are validated before anything moves, so one invalid identifier stops the
		// whole request.
		List invalidIDs = validateIdentifiers(idList, itemClass);

		if (invalidIDs != null) {
			String messageID = isFilter ? "ProcInfoMaps.InvalidFilterIds.fmt.txt" : "ProcInfoMaps.InvalidDataItemIds.fmt.txt";
			MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter(messageID,
				new ArrayMessageFormatter(ArrayMessageFormatter.LISTSTYLE_LONG, invalidIDs.toArray()));
			throw new MetadataException(errorMsg);
		}
		// move each item to its new location
		for (int i = 0; i<idList.length; i++) {
			String identifier = idList[i];
			BusinessItem bItem = _map.getBusinessItemByID(identifier);

			// Warnings from each move are appended in the order of idList.
			String warning = moveBItem(identifier, bItem, newLocation, itemClass, createMapFolder);
			if (warning != null) {
				if (retInfo[0] == null)
					retInfo[0] = warning;
				else 
					retInfo[0] = retInfo[0] + warning;
			}
		} // for each item

		return retInfo;
	}


	/**
	 * Move a data item to a new location.
	 * 
	 * @param identifier reference item unique id
	 * @param newLocation new location folder
	 * @param isFilter true for a filter item
	 * @param createMapFolder true to create a map folder if it does not exist
	 * @return the warning message
	 * @throws MetadataException on failure
	 */
	public String[] moveBusinessItem(String identifier
									,String newLocation
									,boolean isFilter
									,boolean createMapFolder
                                ) throws MetadataException     
    {
		if (_map == null) {
			MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
			throw new MetadataException(errorMsg);
		}

		Class itemClass = isFilter ? FilterItem.class : DataItem.class;

		// Get the Information Map business item object
		BusinessItem bItem = _map.getBusinessItemByID(identifier);

		// An item that exists but has the other type is rejected in the same way as an unknown
		// identifier.
		if (bItem == null || !itemClass.isInstance(bItem)) {
			String messageID = isFilter ? "ProcInfoMaps.InvalidFilterId.fmt.txt" : "ProcInfoMaps.InvalidDataItemId.fmt.txt";
			MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter(messageID, identifier);
			throw new MetadataException(message);
		}

		String [] retInfo = {
			null
		}; // first element of returned array			
		retInfo[0] = moveBItem(identifier, bItem, newLocation, itemClass, createMapFolder);

		return retInfo;
	}

	/**
	 * Move a map folder to a new location.
	 * 
	 * @param identifier name of the folder to move
	 * @param location current parent folder
	 * @param newLocation new location folder
	 * @param createMapFolder true to create a map folder if it does not exist
	 * @return the warning message
	 * @throws MetadataException on failure
	 */
	public String[] moveFolder(String identifier
									,String location
									,String newLocation
									,boolean createMapFolder
                                ) throws MetadataException
    {
		if (_map == null) {
			MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
			throw new MetadataException(errorMsg);
		}

		String [] retInfo = {
			null
		}; // first element of returned array			

		// Find the folder
		MapFolder parentFolder = getMapFolder(location, false);
		MapFolder folder = parentFolder.getSubfolder( identifier);
		
		if (folder == null) {
			MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.InvalidFolderId.fmt.txt",identifier);
			throw new MetadataException(message);
		}
		// A null newLocation moves nothing. It only checks that the folder exists under location.
		if (newLocation != null) {
			// Move the Folder
			MapFolder newParent = getMapFolder(newLocation, createMapFolder);			
			// The parents are compared by reference. When they are the same, no move and no
			// duplicate check take place.
			if (newParent != parentFolder) {				
				
				// Make sure we don't have a duplicate folder name in the new parent
				String folderName = folder.getLabel();
				// A folder with the same label already in the target parent is an error, so a move
				// never creates a duplicate there.
				if (newParent.getSubfolder( folderName) != null) {
					MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.DuplicateFolderName.fmt.txt",folderName);		
					throw new MetadataException(message);
				}

				folder.moveTo( newParent);
			}
			
			// message if folder exists in the new location (note count should be 1) 
			int numNewPathMoves = countOfFolderName(newParent, identifier);
			if (numNewPathMoves > 1) {
				// add warning. This should not happen
			}
			// Only a duplicate left in the old parent produces a warning, and it replaces
			// retInfo[0].
			int numOldPathMoves = countOfFolderName(parentFolder, identifier);
			if (numOldPathMoves > 1) {
				// message - this could happen. 
				MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.DupFolderName.fmt.txt"
																					   ,identifier
																					   ,parentFolder.getDisplayPath());		
				retInfo[0] = "%2z" + message + "%n";																				   
			}
		}


		return retInfo;
	}

	
}

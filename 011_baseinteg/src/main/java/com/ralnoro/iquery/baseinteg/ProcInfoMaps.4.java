package com.ralnoro.iquery.baseinteg;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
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
import com.ralnoro.iquery.metadata.business.InformationMapFactory;
import com.ralnoro.iquery.metadata.business.Join;
import com.ralnoro.iquery.metadata.business.MapFolder;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.RootDataItem;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ResourceAwareStringExpression;
import com.ralnoro.iquery.metadata.physical.CalculatedMember;
import com.ralnoro.iquery.metadata.physical.Hierarchy;
import com.ralnoro.iquery.metadata.physical.Measure;
import com.ralnoro.iquery.metadata.physical.NamedSet;
import com.ralnoro.iquery.util.PersistenceUtilities;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.util.BaseStringComparator;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

public class ProcInfoMaps
{   
	private SessionContextInterface _session;
	private IntelligentQueryMetadataServiceInterface _service;
	private String _mapName;
	private String _mapPath = "/";
	private FolderInterface _folder;
	private InformationMap _map = null;
	private boolean _isRelational;
	private Properties _options ;
	private boolean _createTargetFolder = false;
    private boolean _hasDataSource;
    private boolean _noVerify = false;
    private static final Logger _infoLogger = Logger.getLogger(ProcInfoMaps.class);
    private static final Logger _auditLogger = Logger.getLogger("com.ralnoro.iquery.audit");      
    private Locale _computationalLocale = null;
    
    public int delMapFromFolder(String mapName, String mapPath)  
    throws Exception
	{
    	FolderInterface folder = _folder;
    	_infoLogger.info("In deleteMapFromFolder() method.");

    	// A null or empty path keeps the current folder; a path equal to the current one reuses it
    	// only while a folder is held.
    	if( mapPath != null && mapPath.length() != 0 )
    	{
    		mapPath = getRelativePath(mapPath);
    		if ( !mapPath.equals(_mapPath) || _folder == null)
    			folder = getMetadataInterface( mapPath, false);
    	}

    	BriefInformationMap briefMap = (BriefInformationMap)folder.getItemByType(mapName, "BriefInformationMap");
    	// Returns 1 when the map is not in the folder, 0 after a deletion.
    	if( briefMap == null )
    		return 1;
    	folder.deleteItem(briefMap);

    	String folderPath = null;
		folderPath  = folder.getPath();
		// Adds the leading slash and the quotes, so "Shared/Maps" is logged as "\"/Shared/Maps\"".
		if ( folderPath != null)
			folderPath = "\"" + ( folderPath.indexOf("/") == 0 ? folderPath : "/"+folderPath ) + "\"" ;
		else
			folderPath = "\"N/A\"";

		// These MDC keys must be set before the audit call below, which carries its data only
		// through the MDC and logs an empty message.
		MDC.put("actionID", 5 );
		MDC.put("action","Delete");
		MDC.put("actionType","Persisted");
		MDC.put("sessionID", _session.getEntityKey());
		MDC.put("user", _session.getUserContext().getResolvedUserId());
		MDC.put("transID", briefMap.getReposId());
		MDC.put("folder", folderPath);
		MDC.put("map", "\"" + mapName  + "\"");
		_auditLogger.info("");

    	_infoLogger.info("On return from deleteMapFromFolder() method.");
		return 0;
	}
    
    /**
     * Delete Information Map Objects
     * type: 1, "DataItem", 2, "FilterItem", 3, "Prompt"
     * 6, "Join", 7, "Association Rule" 
     * 9, "DataSource", 4, "identity-driven prompt"
     */
    public String[] deleteBMO (String imid, int type, boolean cascadeDelete)
    throws MetadataException
    {
    	_infoLogger.info("In deleteBMO() method.");
    	
    	if (_map == null) 
        {
            MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
            throw new MetadataException(errorMsg); 
        }

    	// The returned array always has one entry: the concatenated messages, or null when nothing
    	// was reported.
    	String[] retInfo = { null };
    	String message = null;
    	
    	switch(type)
    	{
	       case 1 :
	       case 2 :
	       case 3 :
	       case 4 :
	           if(imid == null)
	           {
	        	   Class objectType = 
		    			type == 1? DataItem.class:
		    				(type == 2? FilterItem.class: Prompt.class);
		       	   // Type 4 takes the identity-driven prompts rather than a query by class; types
		       	   // 1 to 3 fetch every item of the class chosen above.
		       	   List<BusinessItem> itemsList = (type == 4)?
		    			_map.getIdentityDrivenPropertyPrompts():
		        		_map.getObjects(0, objectType);
		           for(BusinessItem item : itemsList)
		           {
	            	   message = deleteOneBItem(item, type, cascadeDelete);
		    	       if (message != null)
		    	    	   retInfo[0] = (retInfo[0] == null)? message: retInfo[0] + message;
		           }
		           return retInfo;
	           }
	           
	           BusinessItem item = _map.getBusinessItemByID(imid);
	    	   // For type 4 with an ID the item is checked against Prompt, so any prompt ID is
	    	   // accepted here, not only identity-driven ones.
	    	   Class itemClass = type == 1 ? DataItem.class : type == 2 ? 
	    			   					FilterItem.class : Prompt.class ;
	    	   if(item == null || !itemClass.isInstance(item) )
	    	   {
	    		    MessageFormatter noItemMessage = 
	    		    	BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.NoBMO.fmt.txt",
	    				type, imid);
	    		    // A missing ID, or an ID whose object is of the wrong kind, is reported as a
	    		    // message rather than thrown.
	    		    retInfo[0] = "%2z" + noItemMessage + "%n";
	    		    return retInfo;
	    	   }
	    	   
	    	   retInfo[0] = deleteOneBItem(item, type, cascadeDelete);
	    	   break;
	       
	       case 6 :
	       case 7 :
	 
	    	   Class ruleClass = type == 6 ? Join.class : AssociationRule.class;

	    	   // Deleting all joins or association rules gives no per-rule messages, so the
	    	   // returned entry stays null.
	    	   if(imid == null)
	    	   {
	    		   List<BusinessRule> rulesList = _map.getObjects(0, ruleClass);
		           for(BusinessRule rule : rulesList)
		           {
		        	   _map.removeBusinessRule(rule);
		           }
		           return retInfo;
	    	   }
	    	   
	           BusinessRule rule = _map.getBusinessRuleByID(imid);
	    	   if(rule == null || !ruleClass.isInstance(rule) )
	    	   {
	    		    MessageFormatter noRuleMessage =
	    		    	BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.NoBMO.fmt.txt",
	    		    	type, imid);
	    		    retInfo[0] = "%2z" + noRuleMessage + "%n";
	    		    return retInfo;
	    	   }
	    	   
	    	   _map.removeBusinessRule(rule);
	    	   break;
	    	   
	       case 9 :    		
	           
	    	   if(imid == null)
	           {
		           List<DataSource> itemsList = _map.getObjects(0, DataSource.class);
		           for(DataSource ds : itemsList)
		           {
            		   message = deleteOneDataSource(ds, type, cascadeDelete);
	    	           if(message != null)
	    	    	       retInfo[0] = (retInfo[0] == null)? message: retInfo[0] + message;
		           }
		           return retInfo;
	           }
	           
	    	   DataSource ds = _map.getDataSourceByID(imid);
	    	   if(ds == null)
	    	   {
        		   MessageFormatter noDataSourceMessage = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.NoBMO.fmt.txt",
        				type, imid);
        		   retInfo[0] = "%2z" + noDataSourceMessage + "%n";
        		   return retInfo;
	    	   }
	    	   
	    	   retInfo[0] = deleteOneDataSource(ds, type, cascadeDelete);
	    	   break;           

	       // An unknown type deletes nothing and returns the array with a null entry.
	       default :
	    	   break;
    	}
    	
        _infoLogger.info("On return from deleteBMO() method.");
    	return retInfo;
    }
    
    /**
     * Only checks that a map is open; returns 0.
     * @throws MetadataException if no map is open
     */
    public int delFolder(String folder, String mapPath)
    throws MetadataException
    {
    	if (_map == null) 
        {
            MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MapNotExist.txt");
            throw new MetadataException(errorMsg); 
        }
    	return 0;
    }

    /*
     * Helper method to add all the columns related to a data source to an information 
     * map. The data items go into a new subfolder when _createTargetFolder is set, 
     * else into the root folder. Returns notes for the inserted items, plus the warnings 
     * from checkDuplicateName() about name duplication in the folder.  
     */
    private String addAllColumnsToMap (DataSource dataSource )
    throws MetadataException
    {
        _infoLogger.info("In addAllColumnsToMap() method.");
        
    	List itemList = _map.newDataItems(dataSource,  _options);
    	MapFolder mapFolder = _map.getRootMapFolder();
    	MapFolder subFolder = null;
    	if(_createTargetFolder)
    	{
    		String imid = dataSource.getIntraModelID();
    		// When a subfolder already has this data source's ID as its name, a generated ID
    		// becomes the label instead.
    		if(mapFolder.getSubfolder(imid) != null)
    		    imid = _map.generateIntraModelID(imid);
    		subFolder = mapFolder.newSubfolder();
    		subFolder.setLabel(imid);
    	}
    	mapFolder = subFolder == null ? mapFolder : subFolder;
    	
    	// Only table sources are sorted by full name; items from other sources keep the order in
    	// which newDataItems returned them.
    	if(dataSource instanceof DataSourceTable)
    	{
	    	// Sort on the complete name
	    	BaseStringComparator comparator = new BaseStringComparator(true, true);
	    	Collections.sort(itemList, comparator);    	
    	}
    	
    	Iterator iterator = itemList.iterator();
    	StringBuffer messages = new StringBuffer();
    	while (iterator.hasNext())
    	{
    		DataItem di = (DataItem)iterator.next();
    		// 1 column, 2 hierarchy, 3 measure, 4 named set, 5 calculated member
    		int structureType = 1;
    		String name = null;
    		StructureOfDataItem itemStruct = di.getStructure();
    		ExpressionInterface expr = di.getExpression();
    		if(itemStruct == StructureOfDataItem.STRUCTURE_COLUMN)
    		{
    			// try to construct a complete name from the expression.... scalar DI can be created 
    			// from OLAP sources in which case the expr is unlikely to be a qualified column.
    		    structureType = 1;
    			if(expr instanceof QualifiedColumn)
    			{
    				QualifiedColumn column = (QualifiedColumn)expr;
    				// With data source label "Sales" and SAS name "Amount" the note shows
    				// "Sales.Amount".
    				name = dataSource.getLabel() + "." + column.getSasName();
    			}
    			else if (expr instanceof ResourceAwareStringExpression)
    			{
    			    ResourceAwareStringExpression rase = (ResourceAwareStringExpression)expr;
    			    List resources = rase.getResources(QualifiedColumn.class, 0);
    			    // When the expression refers to no column or to several, no name is built and
    			    // the note carries a null name.
    			    if(resources.size() == 1)
    			    {
		    		    // do not attempt to construct an expression.  
    			    	QualifiedColumn column  = (QualifiedColumn)resources.get(0);
		    			name = dataSource.getLabel() + "." + column.getSasName();
    			    }
    			}
    			else
    			{
    			    _infoLogger.info("Unexpected class of data item expressionInterface from ProcInfoMaps.addAllColumnsToMap");
                    name = dataSource.getLabel() + "." + di.getLabel();
    			}
    		}
    		else if (itemStruct == StructureOfDataItem.STRUCTURE_HIERARCHY)
    		{
    			structureType = 2;
    			List resources = di.getResources(Hierarchy.class, 0);
    			// The name is taken only when exactly one hierarchy resource is found; otherwise
    			// it stays null.
    			if(resources.size() == 1)
    			{
		    	    Hierarchy hierarchy = (Hierarchy)expr;
		   		    name = hierarchy.getDimensionName() + "." + hierarchy.getHierarchyName();
    			} 	
    		}
    		else if (itemStruct == StructureOfDataItem.STRUCTURE_MEASURE)    			
    		{
    			structureType = 3;
    			List resources = di.getResources(Measure.class, 0);
    			if(resources.size() == 1)
    			{
		    	    Measure measure = (Measure)expr;
		   		    name = measure.getMeasureName();
    			} 	
    		}
    		else if (itemStruct == StructureOfDataItem.STRUCTURE_NAMED_SET)
    		{
    			structureType = 4;
    			NamedSet namedSet = (NamedSet)expr;
		   		name = namedSet.getDimensionName() + "." + namedSet.getLabel();
    		}
    		else if (itemStruct == StructureOfDataItem.STRUCTURE_CALCULATED_MEMBER)
    		{
    			structureType = 5;
    			CalculatedMember calculatedMember = (CalculatedMember)expr;
		   		name = calculatedMember.getDimensionName() + "." + calculatedMember.getLabel();
    		}
    		else
    		{
    			if(_infoLogger.isDebugEnabled())
    				_infoLogger.info("Unexpected data item struct from ProcInfoMaps.addAllColumnsToMap: " + itemStruct);
	            name = dataSource.getLabel() + "." + di.getLabel();
    		}
    		// The item is added to the map first and then placed in the target folder, so the
    		// duplicate check below already sees it in the folder.
    		_map.addBusinessItem(di);
    		mapFolder.addBusinessItem(di);
    		MessageFormatter messageFormatter = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.DataItemInsertedNote.fmt.txt", 
    				structureType, name, percentSignHandling( di.getIntraModelID() ) ) ;
    		messages.append("%3z").append(messageFormatter).append("%n");
    		
    		// Any warning about a name clash in the folder is appended after the item's insertion
    		// note.
    		String warning = checkDuplicateName(di.getIntraModelID(), di.getLabel(), RootDataItem.class, mapFolder);
    		if(warning != null)
    			messages.append(warning);  		
    	}
    	
        _infoLogger.info("On return from addAllColumnsToMap() method.");
    	return messages.toString();
    }
    
    /**
     * export an information map as an XML String.
     * @param mapName, name of information map
     * @param mapPath, path of the information map in the folder tree 
     * any null value, means to use default value: 
     * mapName = current map name
     * mapPath = current mapPath.
     * If both are null, the current map is exported.
     * @return string of XML format of the information map object
     * @throws Exception
     */
    public String exportInformationMap(String mapName, String mapPath)
    throws Exception
    {
		FolderInterface folder = _folder;
		InformationMap map = null;
    	_infoLogger.info("In exportInformationMap() method.");

		// With no name and no path the open map is exported without looking anything up in a
		// folder.
		if(mapPath == null && mapName == null)
		{
			return PersistenceUtilities.getMapText(_map, 4);
		}
		else if(mapPath == null)
		{
			// A name without a path needs the current folder; when none is held an exception is
			// thrown.
			if(_folder == null)
			{
				MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MapPathMissing.txt");
				throw new MetadataException(errorMsg);
			}
			folder = _folder;
		}
		else 
		{
			// A path without a name exports the map of the current name from that folder.
			if (mapName == null)
				mapName = _mapName;

			// An empty path keeps the current folder.
			if( mapPath != null && mapPath.length() != 0 )
			{
				mapPath = getRelativePath(mapPath);
				if ( !mapPath.equals(_mapPath) || _folder == null)
					folder = getMetadataInterface( mapPath, false);
			}
		}
		BriefInformationMap briefMap = (BriefInformationMap)folder.getItemByType(mapName, "BriefInformationMap");
		if( briefMap != null ){
			map = InformationMapFactory.getInstance().newInformationMap(_session, _service, briefMap);
		}
		else
		{
			MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.MapNotExist2.fmt.txt",mapName);
			throw new MetadataException(errorMsg);
		}
		
    	_infoLogger.info("On return from exportInformationMap() method.");
		return PersistenceUtilities.getMapText(map, 4);
    }
    
	/**
	 * import an information map from an XML file and make it the current map.
     * Warning messages will be returned if duplicate names are found in the folders.    
	 * @param filename, an xml file to be imported
	 * @return an array containing the warning messages (or null), the infomap object, 
	 * the map name and, if the map has a data source, "TABLE" or "CUBE".
	 * @throws Exception
	 */
    public Object[] importInformationMap(String mapName, String mapPath,  String filename, boolean noVerify)
            throws Exception {
        _infoLogger.info("In importInformationMap() method.");
		String XML = importXML(filename);
		InformationMap imap = PersistenceUtilities.importMap(XML, _session, _service, null);
    	if( imap == null)
		{
            MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.FailToImport.txt");
			throw new MetadataException(errorMsg);
		}

		_map = imap;
        // The computational locale is read from the imported map before setAggFunctionsMap runs.
        _computationalLocale = _map.getComputationalLocale();
        setAggFunctionsMap();
        
        _mapName = _map.getLabel();
        // checkDataSource sets the data source flags that decide the fourth entry of the result.
        checkDataSource();
 
		_noVerify = noVerify;
        Object[] retInfo = { null, null, null, null };
		StringBuffer warnings = null;
		
		warnings = checkDupNamesInFolders(_map.getRootMapFolder(),  warnings);
		retInfo[0] = warnings == null ? null : warnings.toString();
		retInfo[1] = imap;
		retInfo[2] = _mapName;
		// The fourth entry stays null when the map has no data source.
		if (_hasDataSource) {
			retInfo[3] = _isRelational ? "TABLE" : "CUBE";
		}
        _infoLogger.info("On return from importInformationMap() method.");

		return retInfo;
    }
    
    private MapFolder getNestedMapFolder(MapFolder root, String folderName, boolean create_folder) 
    throws MetadataException
    {
    	MapFolder mapFolder = root;
    	// Each segment is one folder level: "a/b" resolves "a" under the root, then "b" under "a".
    	// Trailing empty segments are dropped by split, but "a//b" yields an empty name in the
    	// middle.
    	String[] folderNames = folderName.split("/");
    	int  levels = folderNames.length;
    	for(int i = 0; i < levels; i++)
    	{	
    		mapFolder = getMapFolderByName(mapFolder, folderNames[i], create_folder);
    	}
    	return mapFolder;
    }
    
    private MapFolder getMapFolder(String folderName, boolean create_folder)
    throws MetadataException
    {
    	_infoLogger.info("In getMapFolder() method.");

    	MapFolder root = _map.getRootMapFolder();
    	if(folderName == null || folderName.trim().length() == 0 || folderName.equals("/"))
    		return root;

    	// A leading slash marks a path from the root, which is split into nested levels.
    	if(folderName.charAt(0) == '/')
    	{
    		return getNestedMapFolder(root, folderName.substring(1), create_folder);
    	}
    	else
    	{
        	_infoLogger.info("On return from getMapFolder() method.");

    		// A name without a leading slash is looked up as a single subfolder of the root and is
    		// not split, so "a/b" is searched for as one folder named "a/b".
    		return getMapFolderByName(root, folderName, create_folder);
    	}
    }
    
    private MapFolder getMapFolderByName(MapFolder parent, String folderName, boolean create_folder)
    throws MetadataException
    {
    	_infoLogger.info("In getMapFolderByName() method.");

    	MapFolder mapFolder = parent.getSubfolder(folderName);	
    	if(mapFolder == null)
    	{
    		String path = parent.getDisplayPath();
    		// The root display path is "/", so no second slash is added before the missing name in
    		// the message.
    		if(!path.equals("/"))
    		    path+="/";
    		
            if(!create_folder)
            {
                MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.InvalidFolder.fmt.txt",
                		path + folderName);
            	throw new MetadataException(errorMsg);            	
            }
    			
    		mapFolder = parent.newSubfolder();
    		// The new subfolder is deleted again when the label is rejected, so a failed call
    		// never leaves an unlabeled subfolder behind under the parent.
    		if(!mapFolder.isValidLabel(folderName))
    		{
    			parent.deleteSubfolder(mapFolder);
                MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter("ProcInfoMaps.InvalidFolderName.fmt.txt",
                		folderName);
            	throw new MetadataException(errorMsg);            	
    		}
            mapFolder.setLabel(folderName);
    	}
    	
    	_infoLogger.info("On return from getMapFolderByName() method.");

    	return mapFolder;
    }
    
    private int countOfFolderName(MapFolder parent, String folderName)
    {	
    	List folderList = parent.getSubfolders();
    	Iterator iterator = folderList.iterator();
    	int count = 0;
       
        while(iterator.hasNext() )
        {
        	MapFolder folder = (MapFolder)iterator.next();
    		// Labels are compared ignoring case, so "Sales" and "SALES" both count.
    		if(folder.getLabel().equalsIgnoreCase(folderName) )
    			count++;
        }
    	
    	return count;
    }
}

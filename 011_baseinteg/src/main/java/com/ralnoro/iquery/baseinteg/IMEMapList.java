package com.ralnoro.iquery.baseinteg;

import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceFactory;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.InformationMapFactory;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.prompts.InvalidPromptValueException;
import com.ralnoro.prompts.PromptValueNotFoundException;
import com.ralnoro.report.config.MetadataSourceDef;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.session.SessionContextInterface;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.BackingStoreException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Holds the relational maps of one metadata folder, in the order the folder returned them, and
 * forwards most calls to the IMEMapInfo at the given index. Every mapIndex must be between 0 and
 * getCountOfMaps() - 1; any other value makes List.get throw IndexOutOfBoundsException.
 */
public class IMEMapList {
	public static final String SBIP = "SBIP://";
	public static final String SLASH = "/";
	public static final String FOLDER = "(Folder)";

    /**
     * IMEMapList -->  Class containing the relational information maps of a folder. Each map is
     * kept in an IMEMapInfo, which supplies contents, aggregates, filters etc.
     * 
     * @param server - repository name prefixed to the folder path, may be null
     * @param mapOrFolder - path of the selected folder
     * @param map - name of a single map in the folder, or null for all maps
     * @param flag - flags passed to each IMEMapInfo
     * @param srcDef - has the metadatasource info from metadata url
     * @param session - SessionContextInterface object
     * 
     * @exception MetadataException - BI layer exception
     * @exception RemoteException - CORBA exception
     * @exception ServiceException - IOM layer exception
     * @exception IMLEException - invalid folder or map, or no relational maps found
     */

	
	public IMEMapList(String server, String mapOrFolder,  String map, int flag,
					MetadataSourceDef srcDef, SessionContextInterface session) throws MetadataException,
								RemoteException, ServiceException, IMLEException  
	{
		_session = session;
		_srcDef = srcDef;
		// strip the SBIP:// prefix and host part, keeping the relative path
		if (mapOrFolder.toUpperCase().startsWith(SBIP)) {
			int relPathIndex = mapOrFolder.indexOf(SLASH, SBIP.length());
			if (relPathIndex < 0) {
				MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter( "IMLE.InvalidFolder.txt" );
				throw new IMLEException(errorMsg);
			}
			mapOrFolder = mapOrFolder.substring(relPathIndex);
		}
		
		// enforce folder name.
		if (!mapOrFolder.endsWith(SLASH) && !mapOrFolder.endsWith(FOLDER))
		{
			// A path ending in "/" or "(Folder)" is kept as is; anything else is taken as a folder
			// name, e.g. "/Shared Data/Sales" becomes "/Shared Data/Sales(Folder)".
			mapOrFolder = mapOrFolder + FOLDER;
		}
	
		//Add abs. path servername before folder URL
		if (server != null ) 
		{
			// The server name is joined with no separator, so it must fit directly before the
			// path: "Foundation" + "/Shared Data(Folder)" gives "Foundation/Shared Data(Folder)".
			mapOrFolder = server.concat(mapOrFolder);
		}
		
		//Create a IOM service PathURL object
		ServerInterface s = session.getUserContext().getAuthServer();						
		// A leading slash is added only when missing, e.g. "Foundation/Shared Data(Folder)"
		// becomes "/Foundation/Shared Data(Folder)"; a path already starting with "/" is passed
		// unchanged.
		PathUrl p = PathUrl.newPathUrlFromAbsolutePath(s, 
				((mapOrFolder.indexOf(SLASH)==0)?"":SLASH)+mapOrFolder);
		
		// The field starts as null, so each instance creates its own service here; all later
		// per-map calls reuse it together with the same session.
		if (_iqMetadataService == null) 
			_iqMetadataService = IntelligentQueryMetadataServiceFactory.newService();

		FolderInterface folder = null;
		// Whatever sits at the path is taken to be a folder; any other object type fails this cast
		// with ClassCastException.
		try 
		{
			folder = (FolderInterface) _iqMetadataService.getMetadataInterface(session, p);
		} catch (MetadataException e) {
			// A folder that is not there can't be read: it stays null and is reported below.
			if (!e.hasReasonWithCodes(Reason.REASON_NOT_READABLE, Reason.SUBREASON_NOT_SPECIFIED))
				throw e;
		}
		
		List<BriefInformationMap> informationMaps = null;
		_maps = new ArrayList<IMEMapInfo>();

		// A null folder makes the lookups below throw NullPointerException, which is reported as
		// an invalid folder; so is any NullPointerException raised inside the lookups themselves.
		try 
		{
			if (map != null) 
			{
				// With a map name only that one map is looked up; a missing map is reported as
				// invalid rather than as an empty folder.
				Object o = folder.getItemByType(map, "BriefInformationMap");
				if ( o == null )
				{
					MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter( "IMLE.InvalidMap.txt" );
					throw new IMLEException(errorMsg);
				}
					
				// A one-element list lets the loop below treat a single named map and a whole
				// folder alike.
				informationMaps = new ArrayList<BriefInformationMap>(1);	
				informationMaps.add( (BriefInformationMap) o);
			} else
				informationMaps = folder.getItemsByType("BriefInformationMap");
		} catch (NullPointerException e) {
			MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter( "IMLE.InvalidFolder.txt" );
			throw new IMLEException(errorMsg);
		}
					
		// An empty folder and a folder with no usable maps (checked after the loop) report the
		// same message.
		if (informationMaps.size() == 0)
		{ 
			MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter( "IMLE.NoMapsInFolder.txt" );
			throw new IMLEException(errorMsg);
	        } 
		else 
		{
			for ( int i = 0; i < informationMaps.size(); i++) 
			{
				BriefInformationMap bim = informationMaps.get(i);

				// verify that the map is relational
				if (bim.getStructure().isRelational()) 
				{ 
					// Relational maps are kept directly; OLAP maps are skipped without further
					// lookups.
					_maps.add (new IMEMapInfo(bim, flag, null));
					
				} else if (!bim.getStructure().isOLAP()) 
				{
					// not relational or olap, so try to detail it
					InformationMap newMap = InformationMapFactory.getInstance().newInformationMap(session, _iqMetadataService, bim);
					// A map whose brief structure is neither relational nor OLAP is loaded in full
					// only to learn its structure; when relational, the brief map is stored, not
					// newMap.
					if (newMap.getStructure().isRelational()){
					
					    _maps.add (new IMEMapInfo(bim, flag, null));
					}
				}
			}
			// Reached when every map in the folder was OLAP or otherwise not relational.
			if (_maps.size() == 0) {
				MessageFormatter errorMsg = BaseIntegResourceBundle.getMessageFormatter( "IMLE.NoMapsInFolder.txt" );
				throw new IMLEException(errorMsg);
			}
			// Name and description describe only the first kept map; the description slot stays
			// null when that map has none.
			_mapMetadata[ 0 ]=  _maps.get(0).getMapAttribute("name");
			String desc = _maps.get(0).getMapAttribute("desc");
	        if ( desc != null )
	            _mapMetadata[1]= desc;
		}
	}
	/**
	 * Returns IMEMapInfo object
	 * @param mapIndex
	 * @return IMEMapInfo - IMEMapInfo object
	 */		
	public IMEMapInfo getMap(int mapIndex) {
            return _maps.get(mapIndex);
	}

	/**
	 * @return all the maps in an Object array
	 */		
	public Object[] getAll() {
		// A new array on each call, but it holds the same IMEMapInfo objects as this list.
		return _maps.toArray();
	}

	/**
	 * @return Array of map attributes, name and map decription
	 */		
	public String[] getMapMetadata() {
		// Returns the internal array itself, so changes a caller makes show in later calls.
		return _mapMetadata;
	}

	/**
	 * @return datasetinfo array of all the maps
	 * @thows RemoteException  
	 * @thows UnsupportedEncodingException 
	 */
	public String[][] getDatasetsInfo() throws RemoteException,
	UnsupportedEncodingException {
		return getDatasetsInfo(getCountOfMaps());
	}
	/**
	 * @param countOfMaps  
	 * @return datasetinfo array of the first countOfMaps maps
	 * @thows RemoteException  
	 * @thows UnsupportedEncodingException 
	 */
	public String[][] getDatasetsInfo(int countOfMaps) throws RemoteException,
			UnsupportedEncodingException {
		// countOfMaps must not exceed getCountOfMaps(); 0 gives an empty array. Each call also
		// raises the running maximums read by getDatasetsInfoMaxLength.
		String[][] info = new String[countOfMaps][];
		for (int index = 0; index < countOfMaps; index++) {
			info[index] = _maps.get(index).getDatasetsInfo();
			updateDatasetsMaxSize(_maps.get(index).getDatasetsInfoLength());

		}
		return info;
	}
	
	/**
	 * Keeps a per-position maximum that is never reset, so it covers every map passed in any call
	 * on this instance. Input arrays must have at most 3 entries to fit _maxDatasetsInfoLength.
	 * Example: {8, 20, 5} then {12, 10, 5} leaves {12, 20, 5}.
	 */
	private void updateDatasetsMaxSize(int[] inputarray) throws RemoteException {

		for (int i = 0; i < inputarray.length; i++) {
			if (_maxDatasetsInfoLength[i] < inputarray[i]) {
				_maxDatasetsInfoLength[i] = inputarray[i];
			}
		}
	}
	
	public int[] getDatasetsInfoMaxLength() throws RemoteException {
		// The live internal array; all zeros until getDatasetsInfo has run.
		return  _maxDatasetsInfoLength;
	}

	/**
	 * Same as getDatasetsInfo
	 *
	 * @return datasetinfo array of all the maps
	 * @thows RemoteException  
	 * @thows UnsupportedEncodingException 
	 */
	public String[][] getAllDatasetsInfo() throws RemoteException,
	UnsupportedEncodingException {
		// Same result as getDatasetsInfo(), including the update of the maximums.
		return getDatasetsInfo(getCountOfMaps());
	}

    /**
     * @param mapIndex  index of the map to be accessed
     * @return String array, output of getContentsInfo() funciton
     * @thows MetadataException  - BI layer exception
     * @thows UnsupportedEncodingException 
     */
	public String[][] getContentsInfo(int mapIndex) throws MetadataException, UnsupportedEncodingException {
		// Uses the service and session set up in the constructor.
		String[][] contentsInfo = _maps.get(mapIndex).getContentsInfo(_iqMetadataService, _session);		
		return contentsInfo;
	}

	//Get the max length for each attribute of content item
	/**
	 * @param mapIndex  index of the map to be accessed
	 * @return int array, lenght of each attribute of a map
	 */
	public int[] getContentsMaxLength(int mapIndex){
		int maxContentsLength[] = _maps.get(mapIndex).getContentsMaxLength();	
		return maxContentsLength;
	}

    /**
     * @param mapIndex - index of the map to be accessed
     * @param keep - keepDrop flag 
     * @param keepDropColumns - String array, output of getContentsInfo() funciton
     * @return String array, output of getContentsInfo() funciton
     * @thows MetadataException  - BI layer exception
     * @thows UnsupportedEncodingException 
     */
	public String[][] getContentsInfo(int mapIndex, String keep, String keepDropColumns[]) 
							throws MetadataException, UnsupportedEncodingException{
		String[][] contentsInfo = _maps.get(mapIndex).getContentsInfo(_iqMetadataService, _session, keep, keepDropColumns);	
		return contentsInfo;
	}

	/**
     * @param mapIndex - index of the map to be accessed
     * @return String[][] - 2-d array containing default aggregation function for each content item 
	 */
	public String[][] getDefaultAggregates(int mapIndex) {
		String[][] defaultAggFunctions = _maps.get(mapIndex).getDefaultAggregates();
		return defaultAggFunctions;
	} // getDefaultAggregates()

	/**
     * @param mapIndex - index of the map to be accessed
     * @return int[] - number of unusable business items in the map. 
	 */
	public int[] getNumUnusableBI(int mapIndex) {
		int[] numUnusables = _maps.get(mapIndex).getNumUnusableBusinessItems();
		return numUnusables;
	}

	/**
     * @param mapIndex - index of the map to be accessed
     * @return int - number of non-detailed data items in the map. 
	 */
	public int getNonDetailedDI(int mapIndex) {
		int numNonDetailedDI = _maps.get(mapIndex).getNonDetailedDI();
		return numNonDetailedDI;
	}

	/**
     * @param mapIndex - index of the map to be accessed
     * Initialising FilterInfo for the map
	 */
	public void initializeFilterInfo(int mapIndex) throws MetadataException, UnsupportedEncodingException{
		_maps.get(mapIndex).initializeFilterInfo();
	}

	/**
     * @param mapIndex - index of the map to be accessed
     * Initialising PromptInfo for the map
	 */
	public int[] initializePromptInfo(int mapIndex) throws  MetadataException, RemoteException, ServiceException {
		int AvailablePrompts[] = _maps.get(mapIndex).initializePromptInfo();
		return AvailablePrompts;
	}
	/**
	 * @param mapIndex - mapIndex of the map to be accessed
	 * @return Array of String - the prompts of the map
	 */
	public String[] getMapPrompts(int mapIndex) {
		String mapPrompts[] = _maps.get(mapIndex).getMapPrompts();
		return mapPrompts;
	}
	/**
	 * @param mapIndex - mapIndex of the map to be accessed
	 * @return 2d String array - information on all the prompts of the map
	 */
	public String[][] getAllPromptsInfo(int mapIndex) {
		String[][] allPromptsInfo = _maps.get(mapIndex).getAllPromptsInfo();
		return allPromptsInfo;
	}
	/**
	 * @param mapIndex - mapIndex of the map to be accessed
	 * @return Max length of the prompts of the map
	 * @throws UnsupportedEncodingException 
	 */
	public int getMaxPromptLength(int mapIndex) throws UnsupportedEncodingException {
		int maxPromptLength =  _maps.get(mapIndex).getMaxPromptLength();
		return maxPromptLength;
	}
	/**
	 * @param mapIndex - mapIndex of the map to be accessed
	 * @param PromptID
	 * @return Prompt XML String - returns prompt definition in a XML format
	 */
	public String getPromptXML(int mapIndex, String PromptID) throws  ParserConfigurationException, BackingStoreException {
		String PromptXML = _maps.get(mapIndex).getPromptXML(PromptID);
		return PromptXML;
	}
	
	/**
	 * @param mapIndex - mapIndex of the map to be accessed
	 * @param filterID 
	 * @return String[] - return the array of prompts associated with the filter
	 */
	public String[] getFilterPrompts(int mapIndex,String filterID) {
		String[] filterPrompts = _maps.get(mapIndex).getFilterPrompts(filterID);
		return filterPrompts;
	}
	/**
	 * @param mapIndex - mapIndex of the map to be accessed
	 * @return filter count - return of filter associated to map
	 */
	public int getFilterCount(int mapIndex) {
		int countOfFilters = _maps.get(mapIndex).getFilterCount();
		return countOfFilters;
	}
	/**
	 * @param mapIndex - mapIndex of the map to be accessed
	 * @return filter Name - return of filter name
	 */
	public String[] getFilterName(int mapIndex) {
		String[] filterName = _maps.get(mapIndex).getFilterName();
		return filterName;
	}
	/**
	 * @param mapIndex - mapIndex of the map to be accessed	 	
	 * @return Get all filter description
	 */
	public String[] getFilterDescription(int mapIndex) {
		String[] filterDescription = _maps.get(mapIndex).getFilterDescription();
		return filterDescription;
	}
	/**
	 * @param mapIndex - mapIndex of the map to be accessed	
	 * @return Get all filter id
	 */
	public String[] getFilterID(int mapIndex) {
		String[] filterID =  _maps.get(mapIndex).getFilterID();
		return filterID;
	}
	/**
	 * @param mapIndex - mapIndex of the map to be accessed	
	 * @return Get all filter folder
	 */
	public String[] getFilterFolder(int mapIndex) {
		String[] filterFolder =  _maps.get(mapIndex).getFilterFolder();
		return filterFolder;
	}
	/**
	 * @param mapIndex - mapIndex of the map to be accessed	
	 * @return Get all filter expression 
	 */
	public String[] getFilterExpression(int mapIndex) {
		String[] filterExpression =  _maps.get(mapIndex).getFilterExpression();
		return filterExpression;
	}
	/**
	 * @param mapIndex - mapIndex of the map to be accessed	
	 * @return Get Type of filter 
	 */
	public String[] getFilterType(int mapIndex) {
		String[] filterType =  _maps.get(mapIndex).getFilterType();
		return filterType;
	}
	/**
	 * @param mapIndex - mapIndex of the map to be accessed	
	 * @return Get whether each filter is prompted 
	 */
	public String[] getFilterIsPrompted(int mapIndex) {
		String[] promptedFilter = _maps.get(mapIndex).getFilterIsPrompted();
		return promptedFilter;
	}
	
	/**
	 * @param mapIndex - mapIndex of the map to be accessed	
	 * @return Get filter buffer size 
	 */
	public int getFilterBufferSize(int mapIndex) {
		int filterBufferSize = _maps.get(mapIndex).getFilterBufferSize();
		return filterBufferSize;
	}
	
	/**
	 * @param mapIndex - mapIndex of the map to be accessed	
	 *  @return Array of DataItem 
	 */
	public String[][] getFilterDataItems(int mapIndex) {
		String[][] filterDataItems =  _maps.get(mapIndex).getFilterDataItems();
		return filterDataItems;
	}
	/**
	 * @param mapIndex - mapIndex of the map to be accessed
	 * @param xml - prompt values as XML
	 */
	public void setPromptValues(int mapIndex, String[] xml) throws  SAXException, IOException, ParserConfigurationException, PromptValueNotFoundException{
		_maps.get(mapIndex).setPromptValues(xml);
	}
	/**
	 * @param mapIndex - mapIndex of the map to be accessed
	 * @return XML document 
	 */
	public String getDataSelectionXML(int mapIndex) {
		String dataSelectionXML = _maps.get(mapIndex).getDataSelectionXML();
		return dataSelectionXML;
	}
	/**
	 * @param mapIndex - mapIndex of the map to be accessed
	 * @param filterClause
	 * @param userDefinedFilter - filter selected by user
	 * @param dataItems         - data items
         * 
	 * @thows MetadataException 
	 */

	public void setFilterInfo(int mapIndex, String filterClause, String userDefinedFilter[], String dataItems[])
														throws MetadataException{
		_maps.get(mapIndex).setFilterInfo(filterClause, userDefinedFilter, dataItems);
	}

	/**
	 * @param mapIndex - mapIndex of the map to be accessed
	 * @return boolean[] - to perform authorization check on the selected map
	 *
	 * @thows RemoteException
	 * @thows ServiceException
	 * @thows  MetadataException
	 */
	public boolean[] checkAuthorizations(int mapIndex) throws RemoteException, ServiceException, MetadataException {
		boolean[] authorizations = _maps.get(mapIndex).checkAuthorizations(_iqMetadataService, _session);
		return authorizations;
	}

	/**
	 *
	 * @param mapIndex    - mapIndex of the map to be accessed
	 * @param fetchRows   - Fetch Size for max number of rows to return 
	 * @thows MetadataException
	 * @thows IntelligentQueryException
	 * @thows InvalidPromptValueException
	 */
	public void executeQuery(int mapIndex, int fetchRows) throws MetadataException,IntelligentQueryException, 
	                         InvalidPromptValueException, ExecutionException, SQLException {
	       _maps.get(mapIndex).executeQuery(_iqMetadataService, _session, fetchRows);
	}
	
	/**
	 * @param mapIndex - mapIndex of the map to be accessed
	 * @param keep	
	 * @param keepDropColumns - List of data items name in the map
	 * @param fetchRows   - Fetch Size for max number of rows to return 
	 * @thows MetadataException
	 * @thows IntelligentQueryException
	 * @thows InvalidPromptValueException
	 */
	public void executeQuery(int mapIndex, String keep, String[] keepDropColumns, int fetchRows) throws MetadataException,IntelligentQueryException, 
	  InvalidPromptValueException, ExecutionException, SQLException {
		_maps.get(mapIndex).executeQuery(_iqMetadataService, _session, keep, keepDropColumns,fetchRows);
	}

	/**
	 * @param mapIndex - mapIndex of the map to be accessed
	 * @param keep - keepDrop flag
	 * @param keepDropColumns - List of data items name in the map
	 * @thows MetadataException
	 * @thows IntelligentQueryException
	 * @thows InvalidPromptValueException
	 */
	
	public String[] generateQuery(int mapIndex, String keep, String[] keepDropColumns) throws MetadataException, IntelligentQueryException, 
								InvalidPromptValueException, ExecutionException, SQLException, RemoteException {
		String returnArray[] = _maps.get(mapIndex).generateQuery(_iqMetadataService, _session, keep, keepDropColumns);
		return returnArray;
	}
	
	/**
	 * @param mapIndex - mapIndex of the map to be accessed
	 * @thows SQLException
	 * @thows DataRetrievalException
	 */	
	public void closeResultSet(int mapIndex) throws SQLException, DataRetrievalException, ExecutionException {
		_maps.get(mapIndex).closeResultSet();
	}
	/**
	 * @param mapIndex - mapIndex of the map to be accessed
	 * @param startRow	
	 * @param endRow
	 * @return String  
	 * @thows SQLException
	 */	
	public String getRows(int mapIndex, int startRow, int endRow) throws SQLException {
		String rows = _maps.get(mapIndex).getRows(startRow, endRow);
		return rows;
	}
	
	/**
	 * @param mapIndex - mapIndex of the map to be accessed
	 * @return int[] - sql column types
	 */	
	 public int[] getColumnType(int mapIndex) {
	 	int[] columnType = _maps.get(mapIndex).getColumnType();
	 	return columnType;
	 }
	 /**
	 * @param mapIndex - mapIndex of the map to be accessed
	 * @return int - column count
	 */	
	 public int getColumnCount(int mapIndex) {
	 	int columnCount = _maps.get(mapIndex).getColumnCount();
	 	return columnCount;
	 }

	/**
	 * @param mapIndex - mapIndex of the map to be accessed
	 * @return int - row count
	 */	
	 public int getRowCount(int mapIndex) throws SQLException {
	 	int rowCount = _maps.get(mapIndex).getRowCount();
	 	return rowCount;
	 }
	 
	 	/**
	 * @param mapIndex - mapIndex of the map to be accessed
	 * @return int - buffer count
	 */	
	 public int getBufferCount(int mapIndex) {
	 	int buffCount = _maps.get(mapIndex).getBufferCount();
	 	return buffCount;
	 }

	/**
	 * @return int - count of maps
	 */	
	 public int getCountOfMaps(){
	 	int count = 0;
	 	if ( _maps != null )
	 					count = _maps.size() ; 
	 	return count;
	 }

	 /**
	  * Destroys the session.
	  * 
	  * @thows all exception 
	  */
	 public void destroySession() throws Exception{
		// This is the session the caller passed in; after it is destroyed, every method that hands
		// _session to a map passes a destroyed session.
		_session.destroy();
	}

	private IntelligentQueryMetadataServiceInterface _iqMetadataService = null;
	private List<IMEMapInfo> _maps;
	private SessionContextInterface _session;
	private  MetadataSourceDef _srcDef;
	/**
	 * One slot per position of each map's datasets-info lengths array; values are only ever
	 * raised, never lowered.
	 */
	private int[] _maxDatasetsInfoLength = new int[3];
	// index 0: map name, index 1: map description
	private String[] _mapMetadata = new String[2];
}

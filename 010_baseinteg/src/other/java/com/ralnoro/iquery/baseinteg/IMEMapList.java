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
import com.ralnoro.prompts.InvalidPromptValueException;
import com.ralnoro.prompts.PromptValueNotFoundException;
import com.ralnoro.report.config.MetadataSourceDef;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;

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
 *  This class is a wrapper for the IMLE API. It lists the relational information maps of
 *  a folder and gives access to each map through its index, so that callers can work
 *  with the maps and their contents without depending on the map classes themselves.
 */


public class IMEMapList

{
	
		/**
		 * Prefix of a fully qualified folder path; the constructor matches it in any letter case.
		 */
		final static public String SBIP = "SBIP://";
		final static public String SLASH = "/";
		final static public String FOLDER = "(Folder)";

    /**
     * _maps contains the LIST of MAPS which are in a folder.
     */
    private List<IMEMapInfo> _maps;


    /**
     * Running maxima of the three dataset info lengths over the maps passed through
     * getDatasetsInfo; they start at zero and only grow.
     */
    private int[] _maxDatasetsInfoLength = new int[3];
    /**
     * Index 0 holds the name and index 1 the description of the first map in the list.
     */
    private String[] _mapMetadata = new String[2];
    
    /**
     * Constructor for IMEMapList.
     *
     * @param repositoryName
     * @param folderPath
     * @param mapName
     * @param aggregate
     * @param srcDef
     * @param session
     * @throws MetadataException
     * @throws RemoteException
     * @throws ServiceException
     * @throws IMLEException if the map or folder is invalid or the folder has no usable maps
     */
    public IMEMapList(String repositoryName, String folderPath,
                      String mapName, boolean aggregate, MetadataSourceDef srcDef,
                      SessionContextInterface session)
            throws MetadataException, RemoteException, ServiceException, IMLEException
    {

        // The caller's session is kept for later map calls and is destroyed by destroySession.
        _session = session;
        _srcDef = srcDef;
        PathUrl path = null;
        
        //first check whether INPUT folderPath is RELATIVE, or has a fully qualified path
        if(folderPath.toUpperCase().startsWith(SBIP))
        {
        	int relPathIndex = folderPath.indexOf(SLASH, SBIP.length());
        	if (relPathIndex < 0)
        	{
        		String errorMsg = BaseIntegResourceBundle.getStringResource("IMLE.InvalidFolder.txt");
        		throw new IMLEException(errorMsg);
        	}
        	folderPath = folderPath.substring(relPathIndex);
        }
        //end of folderPath fully-qualified path check. Now contains only relative path
        
        //append '(Folder)' unless the path already ends with SLASH or '(Folder)'
        if(folderPath.endsWith(SLASH)||folderPath.endsWith(FOLDER))
        	//ends with either one, nothing else to do. else ....
        	;
        else 
        	folderPath = folderPath + FOLDER;

        //create the partial SBIP string
        if (srcDef != null)
            _serverDef = _srcDef.getRepositoryDefName();
        else
        {
            // Without a source definition, the server part is the user's authentication server
            // name.
            UserContextInterface userContext = session.getUserContext();
            _serverDef = userContext.getAuthServerName();
        }

        if (repositoryName != null && repositoryName.trim().length() > 0)
            _serverDef = _serverDef + SLASH + repositoryName; //append the repository name if needed

        //now create the full SBIP path of the folder
        path = new PathUrl(SBIP + _serverDef + (folderPath.indexOf(SLASH) == 0 ? "" : SLASH) + folderPath);

        //get a handle the metadata service
        if (_iqMetadataService == null)
        {
            // Created once per list and passed to every map call that needs the metadata service.
            _iqMetadataService = IntelligentQueryMetadataServiceFactory.newService();
        }

        FolderInterface folder = null;

        // If the path names no folder, the null surfaces as a NullPointerException in the try
        // below and is reported as an invalid folder.
        folder = (FolderInterface) _iqMetadataService.getMetadataInterface(session, path);

        List<BriefInformationMap> informationMaps = null;
        _maps = new ArrayList<>();

        //Now, get a list of the Information Map object descriptors that the folder contains
        try
        {
            if (mapName != null)
            {
                // The name lookup is limited to the BriefInformationMap type, as in the
                // folder-wide lookup below.
                Object o = folder.getItemByType(mapName, "BriefInformationMap");

                if (o == null)
                {
                    //not found so throw exception
                    String errorMsg = BaseIntegResourceBundle.getStringResource("IMLE.InvalidMap.txt");
                    // A named map that is missing fails the whole list, even when the folder holds
                    // other maps.
                    throw new IMLEException(errorMsg);
                }

                informationMaps = new ArrayList<>(1);
                informationMaps.add((BriefInformationMap) o);
            }
            else
            {
                // Without a map name, every information map of the folder is a candidate.
                informationMaps = folder.getItemsByType("BriefInformationMap");
            }
        }
        catch (NullPointerException e)
        {
            // Any NullPointerException from the folder lookups, including one from a null folder,
            // is reported as an invalid folder.
            String errorMsg = BaseIntegResourceBundle.getStringResource("IMLE.InvalidFolder.txt");
            throw new IMLEException(errorMsg);
        }

        // An empty folder fails here, before any map is loaded.
        if (informationMaps.size() == 0) {
        	String errorMsg = BaseIntegResourceBundle.getStringResource("IMLE.NoMapsInFolder.txt");
        	throw new IMLEException(errorMsg);
        }
        

        /*
         * Keep the relational maps; maps that are neither relational nor OLAP are
         * loaded fully to check whether the underlying map is relational.
         */
        for (int i = 0; i < informationMaps.size(); i++)
        {
            BriefInformationMap bim = informationMaps.get(i);
            
            // Relational maps are kept as they are; OLAP maps are dropped.
            if (bim.getStructure().isRelational()) {
            	_maps.add(new IMEMapInfo(bim, aggregate, null));
            }
            else if (!bim.getStructure().isOLAP()) {
            	// Only maps that are neither relational nor OLAP pay for a full load. The kept
            	// entry still wraps the brief map, not the loaded one.
            	InformationMap newMap = InformationMapFactory.getInstance().newInformationMap(session, _iqMetadataService, bim);
            	if (newMap.getStructure().isRelational()) { //NOTE -isRelational can throw MetadataException which can be thrown! 
            		_maps.add(new IMEMapInfo(bim, aggregate, null));
            	}
            }
        }

        //no usable maps found, so throw exception
        if (_maps.size() == 0) {
        	String errorMsg = BaseIntegResourceBundle.getStringResource("IMLE.NoMapsInFolder.txt");
        	throw new IMLEException(errorMsg);
        }

        //the metadata is taken from the first map of the list
        _mapMetadata[0] = _maps.get(0).getMapAttribute("name"); //return name
        _mapMetadata[1] = _maps.get(0).getMapAttribute("desc"); //return description
        
    } //IMEMapList

    /**
     * getMap returns an instance of the maps found in the repository.
     *
     * @param mapIndex
     * @return IMEMapInfo
     */
    public IMEMapInfo getMap(int mapIndex)
    {
        // mapIndex must be within 0 to getCountOfMaps()-1, or List.get throws
        // IndexOutOfBoundsException; the same holds for every method below that takes a map index.
        return _maps.get(mapIndex);
    } //getMap

    /**
     * getAll returns an array with all the maps in the folder.
     *
     * @return Object[]
     */
    public Object[] getAll()
    {
        // Builds a new array on each call, with IMEMapInfo elements in the order the maps were
        // kept; changing it does not change the list.
        return _maps.toArray();
    } //getAll
    

    /**
     * get the name and description of the first map in the list
     *
     * @return String[]
     */
    public String[] getMapMetadata()
    {
        // Returns the internal array, so a caller's changes are seen by later calls.
        return _mapMetadata;
    } //getMapMetadata

    /**
     * getDatasetsInfo returns the dataset information for the given number of maps.
     *
     * @param countOfMaps
     * @return String[][]
     */
    public String[][] getDatasetsInfo(int countOfMaps) throws RemoteException, UnsupportedEncodingException
    {
        // countOfMaps must not exceed getCountOfMaps(). Each call also raises the running maxima,
        // which are never reset.
        String info[][] = new String[countOfMaps][];
        for (int index = 0; index < countOfMaps; index++) {
            info[index] = _maps.get(index).getDatasetsInfo();
            updateDatasetsMaxSize(_maps.get(index).getDatasetsInfoLength());
        }
        return info;
    } //getDatasetsInfo

    /**
     * getDatasetsInfo returns the dataset information for all maps in the list.
     *
     * @return String[][]
     */
    public String[][] getDatasetsInfo() throws RemoteException, UnsupportedEncodingException
    {
        return getDatasetsInfo(getCountOfMaps());
    } //getDatasetsInfo

    /**
     * given the dataset info lengths for one map, update the max lengths
     * kept in this list.
     *
     * @param inputarray
     **/
    private void updateDatasetsMaxSize(int[] inputarray) throws RemoteException
    {
        // inputarray may have at most three entries, the size of _maxDatasetsInfoLength. E.g.
        // maxima {5, 10, 2} with input {7, 3, 2} become {7, 10, 2}.
        for (int i = 0; i < inputarray.length; i++)
        {
            if (_maxDatasetsInfoLength[i] < inputarray[i]) {
                _maxDatasetsInfoLength[i] = inputarray[i];
            }
        }
    } //updateDatasetsMaxSize()

    //================================
    //getDatasetsInfoMaxLength
    //================================
    /**
     * Gets the combined max size of the dataset info lengths for the set of maps.
     *
     * @return int[]
     */
    public int[] getDatasetsInfoMaxLength() throws RemoteException
    {
        // All zero until getDatasetsInfo has run; the internal array is returned, not a copy.
        return _maxDatasetsInfoLength;
    } //getDatasetsInfoMaxLength

    /**
     * Gets a full array of dataset information for all maps in the list
     *
     * @return String[][]
     */
    public String[][] getAllDatasetsInfo() throws RemoteException, UnsupportedEncodingException
    {
        return getDatasetsInfo(getCountOfMaps());
    } //getAllDatasetsInfo
    
    /**
     * getContentsInfo returns information about the contents of an IMEMap.
     *
     * @param mapIndex
     * @return String[][]
     */
    public String[][] getContentsInfo(int mapIndex) throws MetadataException, UnsupportedEncodingException
    {
        String contentsInfo[][] = _maps.get(mapIndex).getContentsInfo(_iqMetadataService, _session);
        return contentsInfo;
    } //getContentsInfo

    /**
     * getContentsMaxLength returns the max length of the contents info items in an
     * IMEMap.
     *
     * @param mapIndex
     * @return int[]
     */
    public int[] getContentsMaxLength(int mapIndex)
    {
        int maxContentsLength[] = _maps.get(mapIndex).getContentsMaxLength();
        return maxContentsLength;
    } //getContentsMaxLength

    /**
     * getContentsInfo with extra parameters are for returning Contents Information where the
     * column selection is retained or dropped
     *
     * @param mapIndex
     * @param keep
     * @param keepDropColumns
     * @return String[][]
     * @throws MetadataException
     * @throws UnsupportedEncodingException
     */
    public String[][] getContentsInfo(int mapIndex, String keep, String[] keepDropColumns)
            throws MetadataException, UnsupportedEncodingException
    {
        String contentsInfo[][] = _maps.get(mapIndex).getContentsInfo(_iqMetadataService, _session, keep, keepDropColumns);
        return contentsInfo;
    } //getContentsInfo

    /**
     * getDefaultAggregates returns the default aggregations for a map which has
     * already been retrieved by a call to getMap.
     *
     * @param mapIndex
     * @return String[][]
     */
    public String[][] getDefaultAggregates(int mapIndex)
    { //already has the map object
        String defaultAggFunctions[][] = _maps.get(mapIndex).getDefaultAggregates();
        return defaultAggFunctions;
    } //getDefaultAggregates

    /**
     * getNumUnusableBI returns the counts of unusable business items in an
     * IMEMap.
     *
     * @param mapIndex
     * @return int[]
     */
    public int[] getNumUnusableBI(int mapIndex)
    {
        int[] numUnusables = _maps.get(mapIndex).getNumUnusableBusinessItems();
        return numUnusables;
    } //getNumUnusableBI

    /**
     * getNonDetailedDI checks the business items in a map for a dataitem with non detailed
     * aggregation.
     *
     * @param mapIndex
     * @return int
     */
    public int getNonDetailedDI(int mapIndex)
    { //already has the map object
        int numNonDetailedDI = _maps.get(mapIndex).getNonDetailedDI();
        return numNonDetailedDI;
    } //getNonDetailedDI

    /**
     * Initializes the filter information of the map with the given index.
     *
     * @param mapIndex
     */
    public void initializeFilterInfo(int mapIndex)
            throws MetadataException, UnsupportedEncodingException
    {
        _maps.get(mapIndex).initializeFilterInfo();
    } //initializeFilterInfo
    
    /**
     *	Initialize the map prompts from the underlying IME map
     * 
     * @param  mapIndex the map ID
     */
    public int[] initializePromptInfo(int mapIndex) throws MetadataException, RemoteException, ServiceException
    {
        int[] AvailablePrompts = _maps.get(mapIndex).initializePromptInfo();
        return AvailablePrompts;
    } //initializePromptInfo


    /**
     * Returns the map prompts of the IME map with the given index.
     *
     * @param mapIndex
     */
        public String[] getMapPrompts(int mapIndex)
        {
            String[] mapPrompts = _maps.get(mapIndex).getMapPrompts();
            return mapPrompts;
        } //getMapPrompts
    
    /**
     *  
     * Prompt details for all prompts from a IME Map
     *  
     * @param mapIndex
     */
        public String[][] getAllPromptsInfo(int mapIndex)
        {
       	 String[][] allPromptsInfo = _maps.get(mapIndex).getAllPromptsInfo();
       	 return allPromptsInfo;
    	} //getAllPromptsInfo
    
    /**
     * Returns the max prompt length of the IME map with the given index.
     *
    	 * @param mapIndex
     */
        public int getMaxPromptLength(int mapIndex) throws UnsupportedEncodingException
        { 
        	int maxPromptLength = _maps.get(mapIndex).getMaxPromptLength();
        	return maxPromptLength;
    	} //getMaxPromptLength
        
    /**
     * 
     * This call returns the XML for the given prompt
     * 
     * @throws ParserConfigurationException
     * @throws BackingStoreException
     */
        public String getPromptXML(int mapIndex, String PromptID) throws ParserConfigurationException, BackingStoreException
        {
        	String PromptXML = _maps.get(mapIndex).getPromptXML(PromptID);
        	return PromptXML;
        } //getPromptXML
    
    /**
     * 
     * This call returns the prompts that are used by the filter with the provided filter ID
     */
    
        public String[] getFilterPrompts(int mapIndex, String filterID)
    {         
    		String[] filterPrompts = _maps.get(mapIndex).getFilterPrompts(filterID);
    		return filterPrompts;
    } //getFilterPrompts

        /**
         * Get the number of filters in a map
         */
    public int getFilterCount(int mapIndex)
    {
    	 	int countOfFilters = _maps.get(mapIndex).getFilterCount();
        return countOfFilters;
    } //getFilterCount

    /**
     * getFilterName returns the names of the filters in an IMEMap.
     *
     * @param mapIndex
     * @return String[]
     */
    public String[] getFilterName(int mapIndex)
    {
    		String[] filterName = _maps.get(mapIndex).getFilterName();
        return filterName;
    } //getFilterName

    /**
     * getFilterDescription returns the descriptions of the filters in an IMEMap.
     *
     * @param mapIndex
     * @return String[]
     */
    public String[] getFilterDescription(int mapIndex)
    {
    		String[] filterDescription = _maps.get(mapIndex).getFilterDescription();
        return filterDescription;
    } //getFilterDescription

    /**
     * Returns the IDs of the filters in an IMEMap.
     */
    public String[] getFilterID(int mapIndex)
    {
    		String[] filterID = _maps.get(mapIndex).getFilterID();
        return filterID;
    } //getFilterID

    /**
     * The folder in the metadata when looking at the filter properties
     */
    public String[] getFilterFolder(int mapIndex)
    {
    		String[] filterFolder = _maps.get(mapIndex).getFilterFolder();
        return filterFolder;
    } //getFilterFolder

    /**
     * Returns the expressions of the filters in an IMEMap.
     */
    public String[] getFilterExpression(int mapIndex)
    {
    		String[] filterExpression = _maps.get(mapIndex).getFilterExpression();
        return filterExpression;
    } //getFilterExpression

    /**
     * Returns the types of the filters in an IMEMap.
     */

    public String[] getFilterType(int mapIndex)
    {
    		String[] filterType = _maps.get(mapIndex).getFilterType();
        return filterType;
    } //getFilterType


    /**
     * Is this filter a prompted filter or not
     */
    public String[] getFilterIsPrompted(int mapIndex)
    {
    		String[] promptedFilter = _maps.get(mapIndex).getFilterIsPrompted();
        return promptedFilter;
    } //getFilterIsPrompted

    /**
     * Pick up the filter buffer size from the filters in this map.
     */    
    public int getFilterBufferSize(int mapIndex)
    {
    		int filterBufferSize = _maps.get(mapIndex).getFilterBufferSize();
        return filterBufferSize;
    } //getFilterBufferSize

    /**
     * Pick up the data items or filter properties used by the filters in this map.
     */    
    public String[][] getFilterDataItems(int mapIndex)
    {
    		String[][] filterDataItems = _maps.get(mapIndex).getFilterDataItems();
        return filterDataItems;
    } //getFilterDataItems

    /**
     *  Sets the prompt values from the given XML
     */
    public void setPromptValues(int mapIndex, String[] xml) throws SAXException, IOException, ParserConfigurationException, PromptValueNotFoundException
    {
        _maps.get(mapIndex).setPromptValues(xml);
    } //setPromptValues

    /**
     * getDataSelectionXML returns the data selection XML of an IMEMap.
     *
     * @param mapIndex
     * @return String
     */
    public String getDataSelectionXML(int mapIndex) 
    {
    	String dataSelectionXML = _maps.get(mapIndex).getDataSelectionXML();
        	return dataSelectionXML;
    } //getDataSelectionXML

    /**
     * Pick up the user selected filter information from the interface
     * 
     * @param mapIndex
     * @param filterClause
     * @param filterArray
     * @param dataItemArray
     * @throws MetadataException 
     */
    public void setFilterInfo(int mapIndex, String filterClause, String[] filterArray, String[] dataItemArray) throws MetadataException 
    {
        _maps.get(mapIndex).setFilterInfo(filterClause, filterArray, dataItemArray);
    } //setFilterInfo

    /**
     * checkAuthorizations checks the authorizations on the map with the given index
     * and returns a boolean array.  True means it is allowed, false means not allowed.
     *
     * @param mapIndex
     * @return boolean[]
     * @throws RemoteException
     * @throws ServiceException
     * @throws MetadataException
     */
    public boolean[] checkAuthorizations(int mapIndex)
            throws RemoteException, ServiceException, MetadataException
    {
        boolean[] authorizations = _maps.get(mapIndex).checkAuthorizations(_iqMetadataService, _session);
        return authorizations;
    } //checkAuthorizations

    /**
     * executeQuery builds and executes the query.
     *
     * @param mapIndex
     * @param fetchRows
     * @throws MetadataException
     * @throws IntelligentQueryException
     * @throws InvalidPromptValueException
     * @throws ExecutionException
     * @throws SQLException
     */
    public void executeQuery(int mapIndex, int fetchRows)
            throws MetadataException, IntelligentQueryException,
            InvalidPromptValueException, ExecutionException, SQLException
    {
        _maps.get(mapIndex).executeQuery(_iqMetadataService, _session, fetchRows);
    } //executeQuery

    /**
     * executeQuery builds and executes the query.
     *
     * @param mapIndex
     * @param keep
     * @param keepDropColumns
     * @param fetchRows
     * @throws MetadataException
     * @throws IntelligentQueryException
     * @throws InvalidPromptValueException
     * @throws ExecutionException
     * @throws SQLException
     */
    public void executeQuery(int mapIndex, String keep, String[] keepDropColumns, int fetchRows)
            throws MetadataException, IntelligentQueryException, InvalidPromptValueException,
            ExecutionException, SQLException
    {
        _maps.get(mapIndex).executeQuery(_iqMetadataService, _session, keep, keepDropColumns, fetchRows);
    } //executeQuery

    /**
     * generateQuery builds the query without executing it.
     *
     * @param mapIndex
     * @param keep
     * @param keepDropColumns
     * @throws MetadataException
     * @throws IntelligentQueryException
     * @throws InvalidPromptValueException
     * @throws ExecutionException
     * @throws SQLException
     * @throws RemoteException
     */
    public String[] generateQuery(int mapIndex, String keep, String[] keepDropColumns)
            throws MetadataException, IntelligentQueryException,
            InvalidPromptValueException, ExecutionException, SQLException, RemoteException
    {
        String[] returnArray = null;
        returnArray = _maps.get(mapIndex).generateQuery(_iqMetadataService, _session, keep, keepDropColumns);
        return returnArray;
    } //generateQuery

    /**
     * closeResultSet closes the resultSet associated with the map index.
     *
     * @param mapIndex
     * @throws SQLException
     * @throws DataRetrievalException
     * @throws ExecutionException
     */
    public void closeResultSet(int mapIndex) throws SQLException, DataRetrievalException, ExecutionException
    {
        _maps.get(mapIndex).closeResultSet();
    } //closeResultSet

    /**
     * getRows returns the rows of the resultset in a text format.
     *
     * @param mapIndex
     * @param start, the start row to begin fetch
     * @param stop, the end row to stop fetch.
     * @return String - rows returned.
     * @exception java.sql.SQLException
     */
    public String getRows(int mapIndex, int start, int stop)
            throws SQLException
    {
        String rows = _maps.get(mapIndex).getRows(start, stop);
        return rows;
    } //getRows

    /**
     * Gets the column type of each column in a map
     *
     * @param mapIndex
     */
    public int[] getColumnType(int mapIndex)
    {
        int[] columnType = _maps.get(mapIndex).getColumnType();
        return columnType;
    } //getColumnType

    /**
     * Gets the column count of a map
     *
     * @param mapIndex
     */
    public int getColumnCount(int mapIndex)
    {
        int columnCount = _maps.get(mapIndex).getColumnCount();
        return columnCount;
    } //getColumnCount

    /**
     * getRowCount returns the row count of the map with the given index.
     *
     * @return int rowCount
     */
    public int getRowCount(int mapIndex) throws SQLException
    {
        int rowCount = _maps.get(mapIndex).getRowCount();
        return rowCount;
    } //getRowCount

    /**
     * getBufferCount returns the count of the buffer.
     *
     * @param mapIndex
     * @return int bufferCount
     */
    public int getBufferCount(int mapIndex)
    {
        int buffCount = _maps.get(mapIndex).getBufferCount();
        return buffCount;
    } //getBufferCount

    /**
     * Gets the count of maps in the list; zero if there is no list.
     *
     * @return int
     */
    public int getCountOfMaps()
    {
        int count = 0;
        if (_maps != null)
        {
            count = _maps.size();
        }
        return count;
    } //getCountOfMaps

    /**
     * Destroys the session used by this list
     *
     * @exception java.lang.Exception
     */
    public void destroySession() throws Exception
    {
        // This destroys the session the caller passed in; later calls that hand _session to the
        // maps then use a destroyed session.
        _session.destroy();
    } //destroySession

    /**
     * For configuration
     */
    private IntelligentQueryMetadataServiceInterface _iqMetadataService = null;
    private SessionContextInterface _session;
    private MetadataSourceDef _srcDef;
    /**
     * Server part of the folder path, with the repository name appended when one was given.
     */
    private String _serverDef;
}

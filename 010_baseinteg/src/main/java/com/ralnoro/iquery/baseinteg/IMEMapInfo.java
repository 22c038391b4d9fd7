/*
 * Exposes one information map to a client that reads its metadata, filters, prompts and query
 * results as flat string arrays and NUL-delimited buffers. Only the brief map is held at first;
 * the full InformationMap is loaded on the first call that needs it (checkAuthorizations,
 * getContentsInfo, executeQuery, generateQuery or buildDataSelection). The calls depend on each
 * other's state: getContentsInfo fills _filterList, initializeFilterInfo reads it and collects
 * prompt definitions, and initializePromptInfo turns those definitions into prompt rows and
 * cascade dependencies. After that the client may call setFilterInfo and setPromptValues, then
 * executeQuery, getRows or getRowCount, and finally closeResultSet. Filter clauses are parsed with
 * an ANTLR grammar into a postfix stack and rebuilt as hidden compound filters.
 */
package com.ralnoro.iquery.baseinteg;

import antlr.CommonAST;
import antlr.RecognitionException;
import antlr.TokenStreamException;
import antlr.collections.AST;
import com.ralnoro.iquery.IQueryServicesRuntimeException;
import com.ralnoro.iquery.baseinteg.filterparser.ExprLexer;
import com.ralnoro.iquery.baseinteg.filterparser.ExprParser;
import com.ralnoro.iquery.dataretrieval.DataRetrievalException;
import com.ralnoro.iquery.dataretrieval.QueryConnector;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.execution.util.StoredProcessUtils;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.metadata.IntelligentQueryMetadataServiceInterface;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.AssociationRule;
import com.ralnoro.iquery.metadata.business.BriefInformationMap;
import com.ralnoro.iquery.metadata.business.BusinessItem;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQueryProperty;
import com.ralnoro.iquery.metadata.business.CascadeRule;
import com.ralnoro.iquery.metadata.business.CascadeRuleItem;
import com.ralnoro.iquery.metadata.business.CascadeRuleSet;
import com.ralnoro.iquery.metadata.business.CompoundFilter;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSelectionFactory;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.FilterSetMember;
import com.ralnoro.iquery.metadata.business.FilterSetRuleItems;
import com.ralnoro.iquery.metadata.business.FilterSetRulesContainer;
import com.ralnoro.iquery.metadata.business.InformationMap;
import com.ralnoro.iquery.metadata.business.InformationMapFactory;
import com.ralnoro.iquery.metadata.business.MapFolder;
import com.ralnoro.iquery.metadata.business.Prompt;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.RunStoredProcess;
import com.ralnoro.iquery.metadata.expr.ConditionalRelationType;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.ExpressionUtil;
import com.ralnoro.iquery.metadata.expr.ResourceScope;
import com.ralnoro.iquery.metadata.expr.StringExpressionUtil;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.metadata.physical.oma.OMAResourceImpl;
import com.ralnoro.iquery.metadata.physical.oma.OMATable;
import com.ralnoro.iquery.util.DataSelectionUtilities;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.prompts.InvalidPromptValueException;
import com.ralnoro.prompts.PromptUtil;
import com.ralnoro.prompts.PromptValueNotFoundException;
import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.groups.PromptGroupInterface;
import com.ralnoro.prompts.groups.TransparentGroup;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.OMIRepositoryInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.util.log.LoggerFactoryInterface;
import com.ralnoro.util.log.log4j.Log4JFactory;
import com.ralnoro.util.xmlpersist.PromptsReadingContext;
import com.ralnoro.util.xmlpersist.PromptsWritingContext;
import com.ralnoro.util.xmlpersist.XmlUtil;
import com.ralnoro.util.xmlpersist.impl.AbstractPersistence;
import com.ralnoro.util.xmlpersist.impl.PersistHelper;
import com.ralnoro.util.xmlpersist.impl.PersistenceFactory;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.prefs.BackingStoreException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class IMEMapInfo
{

	/**
	 * Item kind codes available to callers; SP, DATAITEM and FILTER are not read anywhere in this
	 * class.
	 */
	static public final String STORED_PROCESS = "SP";	
	static public final String DATAITEM = "DATAITEM";
	static public final String FILTER = "FILTER";
	static public final String BLANK = "";
	
	/**
	 * Keep/drop modes passed as keep to getNetDataItems, compared ignoring case: KEEP_ALL keeps
	 * every usable item, KEEP keeps only the listed IDs and DROP removes the listed IDs.
	 */
	public final static String KEEP_ALL = "KA";
	public final static String DROP = "D";
	public final static String KEEP = "K";	
	
	
//	 ------ Constants used -------------------------------------
	
	
	public final static String TYPE = "type";
	
	public final static String NAME = "name";
	
	public final static String DESC = "desc";
	
	public final static String REPOSID = "reposid";
	 
	/**
	 * Usage labels written to field 7 of each contents row.
	 */
	public final static String CATEGORY = "CATEGORY";
	
	public final static String MEASURE = "MEASURE";	
	
	/**
	 * Placeholder brackets: setFilterInfo rewrites <<i>>, where i is an index into dataItemArray,
	 * to <<intraModelID>>.
	 */
	public final static String LBRACKETS = "<<";
	
	public final static String RBRACKETS = ">>";
	
	/**
	 * A dynamic filter entry in filterArray is wrapped as dyF(" expr"); the trailing space in
	 * beginMarker is part of the prefix that setFilterInfo strips.
	 */
	public final static String beginMarker = "dyF(\" ";
	public final static String endMarker = "\")";
	

	/**
	 * Generated prompt IDs for stored-process groups are this root followed by the current map-row
	 * count, for example PromptGrp_spPromptGroup0.
	 */
	public final static String SP_PROMPTGROUP_IDROOT= "PromptGrp_spPromptGroup";
						
	public final static String SP_PROMPTGROUP_NAME= "Stored Process Prompt Group";

	public final static String PREFILTER_PROMPTGROUP_NAME= "PreFilter Prompt Group";					 
	

		
	/**
	 * Permission name and URI prefix passed to isAuthorized; the prefix is followed by
	 * Transformation/ or PhysicalTable/ and an ID.
	 */
	static public final String READ_PERMISSION = "Read";
	
	static public final String OMR_URI_PREFIX = "OMSOBJ:";

	
	/**
	 * Key and values of the single entry that getContentsInfo writes into row 0 of
	 * _defaultAggregates.
	 */
	public final static String MFT="MFT_ENABLED";
	 
	public final static String ENABLED="ENABLED";
	
	public final static String DISABLED="DISABLED";



	private BriefInformationMap _briefMap;
	
	private InformationMap _map;
	
	/**
	 * When false (detail mode), items are forced to detail usage and items that cannot be used as
	 * detail are excluded.
	 */
	private boolean _aggregateData;
		
	private ResultSet _resultSet;	
	
	/**
	 * intraModelID to DataItem for every item left out of the query: unusable ones, non-detail
	 * ones, and those dropped by keep/drop; cleared and refilled by getNetDataItems.
	 */
	private Map _unUsedDataItems;
	
	private Map _unUsedFilterItems;
	
	/**
	 * Detail-mode items whose expression type is 2 and whose inner expression type is 3; they are
	 * reported as C and their formats are cleared before querying.
	 */
	private Map _modifyDI;

	private int _columnCount;
	
	private int[] _columnType;
	
	/**
	 * -1 means the rows have not been counted yet; executeQuery resets it.
	 */
	private int _rowCount = -1;
	
	/**
	 * Number of rows written by the most recent getRows.
	 */
	private int _bufferCount;
	
	private List _filterList;
	
	private int _size;
	
	/**
	 * Fields per contents row; _maxLengthArray has the same width.
	 */
	private int _numContentsItems = 11;
	
	/**
	 * Index 0 holds the transformation-level read permission and index 1 the physical-table read
	 * permission; both are cached once _userAuthorizationsChecked is set.
	 */
	private boolean[] _authorizations = new boolean[2];
	
	private boolean _userAuthorizationsChecked = false;
					
	/**
	 * UTF-8 byte lengths of name, type and reposid, filled by getDatasetsInfo.
	 */
	private int[] _datasetsInfoLength = new int[3];
	
	private int[] _maxLengthArray = new int[_numContentsItems];
	
	private int _currentRowNumber = 0;
	
	/**
	 * Field delimiter in row buffers and chunk delimiter in prompt XML.
	 */
	private final char _NULL_CHAR = '\0';
	
	/**
	 * Estimated bytes per row, summed in getContentsInfo and raised by ensureRowLength when the
	 * JDBC display sizes are larger.
	 */
	private int _rowInitialLength = 0;
	
	private int _nonDetailedDataItems = 0;
	
	private int _NumUnusableFilters = 0;
	
	private int _NumUnusableDataItems = 0;
		
	/**
	 * Sized to one row per data item (at least one), but only row 0 is filled.
	 */
	private String[][]  _defaultAggregates;
	
	/**
	 * Maximum UTF-8 lengths of filter ID, name, description and folder, summed into
	 * _maxFilterBufferSize.
	 */
	private int[] _maxFilterLengths = new int[4];
	
	private int _maxFilterBufferSize = 0; 

	/**
	 * The filter arrays run in parallel and are sized to all usable filters; only the first _size
	 * slots are filled, because prefilters and blank-labelled filters are skipped.
	 */
	private String[] _filterName;
	
	private String[] _filterDesc;
	
	private String[] _filterID;
	
	private String[] _filterFolder;
	
	private String[] _filterExpression;
	
	private String[] _filterType;
	
	private String[] _promptedFilter;
	
	/**
	 * One list of data items per reported filter, in the same order as _filterName.
	 */
	private ArrayList _allFilterDataItems;
	
	private String[][] _filterDataItems;
	
	/**
	 * Set by setFilterInfo; executeQuery and generateQuery apply them when a clause exists.
	 */
	private String _filterClause=null;
	
	private String[] _filterArray=null;


	/**
	 * Count of stored processes in the map; together with _numPreFilterPrompts it sizes
	 * _mapPromptInfoArray.
	 */
	private int _numSP=0;

	/**
	 * Number of rows filled in _mapPromptInfoArray, counting stored-process rows and prefilter
	 * rows alike.
	 */
	private int _numSPGroups=0;
	
	private int _numPreFilterPrompts=0;
	
	private int _numFilterPrompts=0;
	
	private PromptGroupInterface _spPromptGroup=null;
	
	private PromptValuesInterface _spPromptValues=null;
	
	private PromptValuesInterface _outPromptValues=null;
	
	/**
	 * Fields per prompt row: location, ID, name, description, label, type, an empty field,
	 * dependencies.
	 */
	private int _numPromptItems=8;
	
	private ArrayList _MapPrompts;
	
	private ArrayList _FilterPromptDefinitions;
	
	private ArrayList _PreFilterPromptDefinitions;
			
	private String [][] _mapPromptInfoArray;
	
	private String [][] _filterPromptInfoArray;
	
	
	/**
	 * Prompt ID to the object that getPromptXML serializes: a prompt group for map prompts, a
	 * definition for filter prompts.
	 */
	private Map _PromptDefinitionForXML = new HashMap();
	
	/**
	 * Filter intraModelID to the prompt IDs of that filter, read by getFilterPrompts.
	 */
	private Map _FilterItemPrompts;
	
	private boolean[] _isFilterPrompted;
	 
	private boolean[] _isPreFilter;
		
	private ArrayList _FilterPrompts;
	
	private Map _filterDependencies = new HashMap();

	
	
	/**
	 * Prompt ID to MAP or FILTER; buildPromptDependencies uses it to decide which info array to
	 * update.
	 */
	private Map _PromptsLocation = new HashMap();
	
	
	/**
	 * Maximum characters per chunk in getPromptXML.
	 */
	private int _CHUNK_SIZE = 32676;
	
	
	/**
	 * Prompt ID to the value received from the client in setPromptValues; transferPromptValues
	 * applies these values.
	 */
	private Map _clientPromptValues = new HashMap();
	

	/**
	 * The selection most recently built by buildDataSelection.
	 */
	private DataSelection _ds;
	private QueryConnector _queryConnector;
	private SessionContextInterface _session;
	private ResultSetInterface _resultsetInterface;
	/**
	 * Static, so every instance shares the last snapshot taken by pollUsedMemory.
	 */
	private static long _usedMemory = 0L;
	private static long _freeMemory = 0L;
	private static long _totalMemory = 0L;
	private String _dsXML;
	
	public static void runMemoryCheck(){
		
		pollUsedMemory();
		// Integer division happens before rounding, so 1536 bytes prints as 1 Kb.
		System.out.println( "JVM: Total Memory=" + Math.round(_totalMemory /1024) + " Kb" 
				+ ", Used Memory=" + Math.round(_usedMemory / 1024) + " Kb"
				+ ", Free Memory=" + Math.round(_freeMemory / 1024) + " Kb" );
	}
	public static void gc() {
		// Runs collection and finalization twice with 100 ms pauses, so a call blocks for about
		// 400 ms; any exception, such as an interrupted sleep, is printed and ends the sequence
		// early.
		try {
			System.gc();
			Thread.sleep(100);
			System.runFinalization();
			Thread.sleep(100);
			System.gc();
			Thread.sleep(100);
			System.runFinalization();
			Thread.sleep(100);
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}
	public static long pollUsedMemory() {

		
		// A collection runs before each reading; the two readings come from different moments, so
		// the used figure is approximate.
		gc();
		_totalMemory = Runtime.getRuntime().totalMemory();
		gc();
		 _freeMemory = Runtime.getRuntime().freeMemory();

		_usedMemory = _totalMemory - _freeMemory;

		return _usedMemory;
	}
	
	
	public IMEMapInfo(BriefInformationMap briefInformationMap, int flag,
			Map reposMapping)
			throws RemoteException, ServiceException
	{
	    // Only the brief map is kept; the full InformationMap is built by the first method that
	    // needs it.
	    _briefMap = briefInformationMap;
	    
	    // Created here so that getFilterDataItems returns an empty result before
	    // initializeFilterInfo has run.
	    _allFilterDataItems = new ArrayList();
	    
	    // bit 1 of the list's flags asks for aggregated data
	    _aggregateData = (flag & 1) != 0;
	    	    
	}
	
	
	/**
	 * This method finds the users access authorizations.
	 * @return a boolean array. First element specifies transformation level authorization and the second element specifies table level
	 * authorization.
	 */	
	public boolean[] checkAuthorizations(
			IntelligentQueryMetadataServiceInterface iqMetadataService,
			SessionContextInterface session) throws RemoteException,
			ServiceException, MetadataException
			{
		
		// After the first call the cached result is returned and the arguments are ignored.
		if (_userAuthorizationsChecked)
		{
			return _authorizations;
		}
	
		// Both default to true, so a map with no OMA-backed tables keeps table-level
		// authorization.
		_authorizations[0] = true;
		_authorizations[1] = true;
				
		OMIRepositoryInterface omrServer = 
			(OMIRepositoryInterface)_briefMap.getRepository();	

		String reposID = _briefMap.getReposId();

		_authorizations[0] = omrServer.isAuthorized(
				        "", OMR_URI_PREFIX + "Transformation/" + reposID,
				        READ_PERMISSION);	    

		
	    // initializeFilterInfo calls this method with null arguments and relies on _map already
	    // having been loaded.
	    if (_map == null)
	    {
	        _map = InformationMapFactory.getInstance().newInformationMap(
					session, iqMetadataService, _briefMap);
	    }
	    
	    List dataSourceTables = _map.getObjects(false, DataSourceTable.class);

	    for( int i =0; i < dataSourceTables.size(); i++)
	    {	   
	    	DataSourceTable ds = (DataSourceTable) dataSourceTables.get(i);

	    	Table table = ds.getTable();

	    	// Only OMA-backed tables carry a metadata object whose ID can be checked; other tables
	    	// leave the flag unchanged.
	    	if(table instanceof OMATable)
	    	{
	    		CMetadata ptable = ((OMAResourceImpl)table).getOMAObject();
	    				    		
	    		if ( ptable != null)
	    		{	    		
	    			String tableID = ptable.getId();
	    	
	    			_authorizations[1] = omrServer.isAuthorized(
	    				"", OMR_URI_PREFIX + "PhysicalTable/" + tableID, 
	    				READ_PERMISSION);
	    	
	    			// Stopping at the first denied table keeps index 1 false; a later allowed
	    			// table would otherwise overwrite it.
	    			if(_authorizations[1] == false)
	    			{
	    				break;
	    			}
	    		}
	    	}
	    }
	    
    _userAuthorizationsChecked = true;

	return _authorizations;	    
}
	
	
	/**
	 * This method is used to get the attributes of an information map like name,
	 * type, descripton, reposId etc
	 * @param attribute a String value
	 * @return String
	 * @throws RemoteException
	 */
	public String getMapAttribute(String attribute)
	throws RemoteException
	{

		String value= null;   

		// Unknown attributes return the attribute name followed by this object's hash code.
		if(attribute.compareTo(IMEMapInfo.TYPE) == 0)
		{ 
			value = "DATA";
		}
		else if(attribute.compareTo(NAME) == 0)
		{
			value = _briefMap.getName();
		}			

		else if(attribute.compareTo(DESC) == 0)
			{
			value = _briefMap.getDescription();
			}
		
		else if(attribute.compareTo(REPOSID) == 0)
		{
			value = _briefMap.getReposId();
		}
		else
		{
			value = attribute + hashCode();
		}

		return value;

	}
	
	
	/**
	 * This method collects all relevant information
	 * about the information map. This information is used for displaying information map
	 * details on the client side.
	 * @return String[] - Collection of all information map 
	 * @throws RemoteException
	 * @throws UnsupportedEncodingException 
	 */
	public String[] getDatasetsInfo()
	throws RemoteException, UnsupportedEncodingException
	{
		String datasetInfo[] = new String[3];
			
			String name = getMapAttribute(IMEMapInfo.NAME);
			// Each byte length is stored for getDatasetsInfoLength, which returns zeros until this
			// method has run.
			_datasetsInfoLength[0] = name.getBytes("UTF-8").length;
			datasetInfo[0] = name;
			
			String type = getMapAttribute(IMEMapInfo.TYPE);
			_datasetsInfoLength[1] = type.getBytes("UTF-8").length;
			datasetInfo[1] = type;

			String reposid = getMapAttribute(IMEMapInfo.REPOSID);
			_datasetsInfoLength[2] = reposid.getBytes("UTF-8").length;
			datasetInfo[2] = reposid;	
			
		return datasetInfo;
	}
	
	
	/**
	 * This method returns the length of each property like name, type, reposId etc.
	 * @return int[]
	 * @throws RemoteException
	 */
	public int[] getDatasetsInfoLength()
	throws RemoteException
	{
			return _datasetsInfoLength;	
	}	
	
	
	
	/**
	 * This method collects relevant information about the content
	 * in the information map. 
	 * This information is used for displaying to client side.
	 * @return Collection of String array
	 * @throws MetadataException
	 * @throws UnsupportedEncodingException 
	 */
	public String[][] getContentsInfo(
			IntelligentQueryMetadataServiceInterface iqMetadataService,
			SessionContextInterface session)
	throws MetadataException, UnsupportedEncodingException
	{
			// Delegates with KEEP_ALL and no column list.
			String [][] contentsInfo= getContentsInfo(iqMetadataService, session, KEEP_ALL, null);
	    return contentsInfo;
	}
	
	
	
	
	/**
	 * Builds one row of 11 strings per kept data item: ID, C or N, length, format, label, folder
	 * path, description, CATEGORY or MEASURE, aggregate function, usable and calculated flags. It
	 * also resets state that later calls depend on: _rowInitialLength, _defaultAggregates,
	 * _maxLengthArray, _filterList and _unUsedFilterItems.
	 */
	public String[][] getContentsInfo(
			IntelligentQueryMetadataServiceInterface iqMetadataService,
			SessionContextInterface session, String keep, String[] keepDropColumns)
			throws MetadataException, UnsupportedEncodingException
			{
		
		String [][] contentsInfo;
	    
		if (_map == null) {
			_map = InformationMapFactory.getInstance().newInformationMap(
					session, iqMetadataService, _briefMap);
		}

		// This has to run before the loop because it refills _modifyDI and _unUsedDataItems, which
		// the loop reads.
		List dataItems = getNetDataItems(keep, keepDropColumns);
	    
	    contentsInfo = new String[dataItems.size()][_numContentsItems];

	    String dataItemID=null;

	    int byteLen=0;	
	    
	    _rowInitialLength=0;
	    _NumUnusableFilters=0;
	    _filterList = new ArrayList();
	    
	    int arraySize = dataItems.size();
	    // At least one row is allocated so that row 0 can hold the MFT entry even when there are
	    // no data items.
	    if (arraySize==0){
	    	arraySize=1;
	    }
	    _defaultAggregates = new String[arraySize][2];

	    
	    _defaultAggregates[0][0]=MFT;
	    
	    
	    List aRules = _map.getObjects(false, AssociationRule.class);
	    
	    // With association rules the MFT entry follows the aggregate flag; without any rules it is
	    // always ENABLED.
	    if (aRules.size()!=0)
	    {
    	if (_aggregateData){
    		_defaultAggregates[0][1]=ENABLED;
    	}
    	else{
    		_defaultAggregates[0][1]=DISABLED;
    	}
	    }
	    else{
	    	_defaultAggregates[0][1]=ENABLED;
	    }
	    
	    for(int i=0; i<dataItems.size(); i++)
	    {
		DataItem di  = (DataItem) dataItems.get(i);
	
		dataItemID=di.getIntraModelID();		

		contentsInfo[i][0] = dataItemID;
	    
	    int type = di.getExpressionType();
		
		// Expression type 3 is reported as C and any other type as N.
		if(type == 3)
		{
		 contentsInfo[i][1]="C";
		}
		else
		{
		contentsInfo[i][1]="N";	
		}
		
		ExpressionInterface expr = di.getExpression();
	
		QualifiedColumn column= null;
		
		boolean modifyingDI=false;
		
		// In detail mode, items recorded in _modifyDI are reported as C whatever their own type.
		if (!_aggregateData)
		{
			if(_modifyDI.size() != 0)
			{
				if(_modifyDI.containsKey(dataItemID))
				{			
					modifyingDI=true;
					contentsInfo[i][1]="C";
				} 
			}
		}		
		
		// A column reports its DBMS length, or its SAS length when the DBMS length is 0 (DBMS 0
		// and SAS 8 gives 8); any other expression reports * and adds 32 bytes to the row
		// estimate.
		if(expr instanceof QualifiedColumn)
		{
			 column = (QualifiedColumn)expr;
			contentsInfo[i][2] = Integer.toString(column.getDbmsLength());
			
			//For unformatted Data
			
			_rowInitialLength += column.getDbmsLength();
			if(column.getDbmsLength() == 0)
		     {
		         contentsInfo[i][2] = Integer.toString(column.getSasLength());
					//		         For unformatted Data
					_rowInitialLength += column.getSasLength();
		         
		     }
		}
		else
		{
			contentsInfo[i][2] = "*";
			
			//For unformatted Data
			_rowInitialLength += 32;
		}
		
		// A modifying item reports its column's SAS format, matching buildDataSelection, which
		// clears these items' own formats.
		if(modifyingDI)
		{
			if (expr instanceof QualifiedColumn)
			{
				contentsInfo[i][3] = column.getSasFormat();
			}
			else
			{
				contentsInfo[i][3] = BLANK;
			}
		}
		else
		{
			contentsInfo[i][3] = di.getFormat();
		}
		
		if(contentsInfo[i][3] == null)
		{
			contentsInfo[i][3] = BLANK;            
		};		
		
		contentsInfo[i][4] = di.getLabel();
		if(contentsInfo[i][4] == null)
		{
			contentsInfo[i][4] = BLANK;
		}
	
		MapFolder mapFolder = _map.getMapFolderContaining(di);
		contentsInfo[i][5] = mapFolder.getDisplayPath();
		if(contentsInfo[i][5] == null)
		{
			contentsInfo[i][5] = BLANK;
		}
	
		contentsInfo[i][6] = di.getDescription();
		if(contentsInfo[i][6] == null)
		{
			contentsInfo[i][6] = BLANK;
		}
		
		// Any usage other than category, including detail and aggregate, is reported as MEASURE.
		if (di
				.getUsage() == DataItemActionType.USAGE_CATEGORY) {
			contentsInfo[i][7]= CATEGORY;
		}
		else
		{
			contentsInfo[i][7]= MEASURE;
		}
		
		// The function is filled only in aggregate mode, as the label text before the first '(' (a
		// label Sum(x) gives Sum); in every other case the field is BLANK.
		if(_aggregateData)
		{
			if (di.getUsage() == DataItemActionType.USAGE_AGGREGATE)
			{
	
				String aggregateFunction =	di.getAggregationType().getLabel().toString();
				int index = aggregateFunction.indexOf('(');
				if (index != -1) 
				{
				contentsInfo[i][8] = aggregateFunction.substring(0,index);
				}
				else
				{
					contentsInfo[i][8] = aggregateFunction;
				}
				
				
			}
		}
		if(contentsInfo[i][8] == null)
		{
			contentsInfo[i][8] = BLANK;
		}
		
		if(di.isUsableInQuery())
		{	
			contentsInfo[i][9] = "YES";
		}
		else
		{
			contentsInfo[i][9] = "NO";	
		}
		
		if(di.isCalculatedItem())
		{	
			contentsInfo[i][10] = "YES";
		}
		else
		{
			contentsInfo[i][10] = "NO";	
		}
	}

	    // Keeps, for each field index, the longest UTF-8 byte length over all rows; here column
	    // indexes rows and row indexes fields. With no data items the array keeps its earlier
	    // values.
	    for(int column=0; column<dataItems.size(); column++)
	    {
	    	for(int row=0; row<_numContentsItems; row++)
	    	{		
	    		byteLen = contentsInfo[column][row].getBytes("UTF-8").length;
	        if(column == 0)
	        {
	     	  _maxLengthArray[row] = byteLen;
	        }
	        else
	        {
	            if(byteLen>_maxLengthArray[row])
	            {
	         	  _maxLengthArray[row] = byteLen;
	            }
	        }
	    	}
	    }
	    
    String filterItemID = null;

    List mapFilters = _map.getObjects(BusinessModel.GETOBJECTS_DEFAULT_SEARCH_CRITERIA, FilterItem.class);
    
     // Reused across calls and cleared, so it reflects only the latest run.
     if (_unUsedFilterItems == null) {
			_unUsedFilterItems = new HashMap();
		}
		else {
			_unUsedFilterItems.clear();
		}    
    
		int i;
	    for(i=0; i< mapFilters.size(); i++)
	    {
	      FilterItem fi = (FilterItem) mapFilters.get(i);              
         
              // Usable filters feed initializeFilterInfo and initializePromptInfo; unusable
              // filters without prompts are recorded as unusable, and unusable prompted filters
              // are left out of both.
              if(fi.isUsableInQuery())
              {
              _filterList.add(fi);
              }
              else
              {
  				if (fi.getPrompts(BusinessModel.SEARCH_THRU_ALL).isEmpty())
  				{
	                 filterItemID=fi.getIntraModelID();
                 
	                 _unUsedFilterItems.put(filterItemID,fi);
	                 
                 _NumUnusableFilters++;
  				}
              }
	
	    }
	    
	    return contentsInfo;
	}
	

	/**
	 * Returns the data items to query and, as side effects, clears and refills _unUsedDataItems,
	 * _modifyDI and the unusable and non-detail counters.
	 */
	private List getNetDataItems(String keep, String[] keepDropColumns)
			throws MetadataException
			{
		String dataItemID = null;

		_NumUnusableDataItems = 0;
		_nonDetailedDataItems = 0;

		if (_unUsedDataItems == null) {
			_unUsedDataItems = new HashMap();
		}
		else {
			_unUsedDataItems.clear();
		}

		if (_modifyDI == null) {
			_modifyDI = new HashMap();
		}
		else {
			_modifyDI.clear();
		}

		// A null mode behaves as KEEP_ALL.
		if (keep == null) {
			keep = KEEP_ALL;
		}

		List dataItems = _map.getObjects(false, DataItem.class);

		int i;
		int j;

		for (i = 0; i < dataItems.size(); i++)
		{

			DataItem di = (DataItem) dataItems.get(i);

			if (!di.isUsableInQuery())
			{
				dataItemID = di.getIntraModelID();

				_unUsedDataItems.put(dataItemID, di);
				_NumUnusableDataItems++;
			}
		}

		if (!_unUsedDataItems.isEmpty()) {
			// Removes the unusable items from the list returned by getObjects before the
			// mode-specific steps.
			dataItems.removeAll(_unUsedDataItems.values());
		}

		// Further filtering is skipped only for KEEP_ALL in aggregate mode; aggregate mode with
		// KEEP or DROP still runs the keep/drop step.
		if (!(keep.equalsIgnoreCase(KEEP_ALL) && _aggregateData)) {

			if (!_aggregateData) {

				for (i = 0; i < dataItems.size(); i++) {
					DataItem di = (DataItem) dataItems.get(i);

					dataItemID = di.getIntraModelID();


					DataItemActionType diActionType = di.getUsage();
					// Items that are neither detail usage nor able to switch to it are excluded
					// and counted as non-detailed; among the others, those whose expression type
					// is 2 and whose inner expression type is 3 go into _modifyDI.
					if(diActionType != DataItemActionType.USAGE_DETAIL &&
							!di.isActionSupported(DataItemActionType.USAGE_DETAIL))
					{
						_unUsedDataItems.put(dataItemID, di);
						_nonDetailedDataItems++;
					}		
					else
					{                          
						int diType = di.getExpressionType();

                           	if( diType == 2)
							{
								int expType = di.getExpression().getExpressionType();
								
								if( expType == 3 ){
									
									_modifyDI.put(dataItemID, di);
								}
							}

							
					}
				} 

				// Removes the non-detail items collected above, along with the unusable items
				// already in the map.
				dataItems.removeAll(_unUsedDataItems.values());                                        

			} // (!_aggregateData)


			// keepDropColumns must not be null here. Each listed ID, matched ignoring case, takes
			// out at most one item: KEEP collects it into subsetList and DROP marks it unused. IDs
			// with no match are ignored.
			if (!(keep.equalsIgnoreCase(KEEP_ALL))) {

				List subsetList = new ArrayList();

				for (i = 0; i < keepDropColumns.length; i++) {

					for (j = 0; j < dataItems.size(); j++) {

						DataItem di = (DataItem) dataItems.get(j);

						dataItemID = di.getIntraModelID();

						if (dataItemID.equalsIgnoreCase(keepDropColumns[i])) {

							if (keep.equalsIgnoreCase(KEEP))
							{
								subsetList.add(di);
							}

							if (keep.equalsIgnoreCase(DROP)) {

								_unUsedDataItems.put(dataItemID, di);
								if ((!_aggregateData) && (_modifyDI.size() != 0)) {

									if (_modifyDI.containsKey(dataItemID)) {
										_modifyDI.remove(dataItemID);
									}
								}
							}
							dataItems.remove(di);
							break;
						}
					}
				}

				// Whatever is left after the KEEP extraction is marked unused, and the result is
				// the kept items in the order of keepDropColumns: items A, B, C with KEEP [c, a]
				// return C, A and mark B unused.
				if (keep.equalsIgnoreCase(KEEP)) {

					for (j = 0; j < dataItems.size(); j++) {

						DataItem di = (DataItem) dataItems.get(j);

						dataItemID = di.getIntraModelID();

						_unUsedDataItems.put(dataItemID, di);
						if ((!_aggregateData) && (_modifyDI.size() != 0)) {

							if (_modifyDI.containsKey(dataItemID)) {
								_modifyDI.remove(dataItemID);
							}
						}
					}

					dataItems = subsetList;
				}
			} // (!(keep.equalsIgnoreCase(KEEP_ALL)))		

		} // (!(keep.equalsIgnoreCase(KEEP_ALL) && _aggregateData))


		return dataItems;
	}
	
	public int[] getContentsMaxLength()
	{ 
		return _maxLengthArray;
	}
	
	public String[][] getDefaultAggregates()
	{ 
		return _defaultAggregates;
	}

	public int getFilterCount()
	{
		return _size;
	}

	public String[] getFilterName()
	{
		return _filterName;
	}

	public String[] getFilterDescription()  
	{
		return _filterDesc;
	}

	public String[] getFilterID()
	{
		return _filterID;
	}

	public String[] getFilterFolder()  
	{
		return _filterFolder;
	}

	public String[] getFilterExpression()
	{
		return _filterExpression;
	}

	public String[] getFilterType()
	{
		return _filterType;
	}	

	public String[] getFilterIsPrompted()
	{
		return _promptedFilter;
	}	

	public int getFilterBufferSize()
	{
		return _maxFilterBufferSize;
	}	

	public String[][] getFilterDataItems()
	{

		// Each row is as wide as the total item count over all filters, so trailing cells are
		// null: filters with 2 and 3 items give a 2x5 array.
		int dataItemsCount=0;
		
		int filterSize=_allFilterDataItems.size();
		
		for(int index=0; index < filterSize; index++)
		{
			List di = (List) _allFilterDataItems.get(index);
			dataItemsCount=dataItemsCount+di.size();
		}
				
		_filterDataItems = new String[filterSize][dataItemsCount];
		
		for(int i=0; i < _allFilterDataItems.size(); i++)
		{
			List di = (List) _allFilterDataItems.get(i);
			
			for(int j=0; j < di.size(); j++)
			{			
				// Each cell holds the toString of the data item, not its ID accessor.
				_filterDataItems[i][j] = di.get(j).toString();
			} 
		}

		
		return _filterDataItems;
		
	}

	public int getMaxStringLength(String[] strings)
	throws UnsupportedEncodingException
	{
		// Null entries are skipped; an empty or all-null array gives 0.
		int maxLength = 0;
		int byteLen = 0;

		for(int i = 0; i < strings.length; i++)
		{
			if(strings[i] != null)
			{
				byteLen = strings[i].getBytes("UTF-8").length;
				if (maxLength < byteLen)
					maxLength = byteLen;
				}
		}

		return maxLength;	

	}	
	
	
	
	public void initializeFilterInfo() throws MetadataException, UnsupportedEncodingException
	{
	
		// Requires getContentsInfo to have filled _filterList; every filter and prompt collection
		// is reset here, so repeated calls start over.
		int filterSize = _filterList.size();
				
		_filterName = new String[filterSize];
		_filterDesc = new String[filterSize];
		_filterID = new String[filterSize];
		_filterExpression = new String[filterSize];
		_filterType = new String[filterSize];
		_promptedFilter = new String[filterSize];
		_filterFolder = new String[filterSize];
		
		
		_size=0;
		_maxFilterBufferSize = 0;
		_allFilterDataItems = new ArrayList();
		_FilterItemPrompts = new HashMap();
		_FilterPromptDefinitions = new ArrayList();
		_PreFilterPromptDefinitions = new ArrayList();
		_isFilterPrompted= new boolean[filterSize];
		_isPreFilter= new boolean[filterSize];
		_numPreFilterPrompts = 0;
		List pcValues = new ArrayList();
		// The map also serves as the filter-set rule container used to find prefilters on data
		// source tables.
		FilterSetRulesContainer fsrc=(FilterSetRulesContainer)_map;
		Set prefilters = new HashSet();		
		
		List dataSources = _map.getObjects(BusinessModel.GETOBJECTS_DEFAULT_SEARCH_CRITERIA, DataSourceTable.class);
		
		for (Iterator iterator = dataSources.iterator(); iterator.hasNext();)
		{
			DataSourceTable dataSourceTable = (DataSourceTable) iterator.next();
	
			if (dataSourceTable instanceof FilterSetMember)
			{
				// Authorization is checked only when a filter-set member table exists.
				// RemoteException and ServiceException are wrapped in MetadataException so that
				// this method's declared exceptions are unchanged.
				if (!_userAuthorizationsChecked)
				{	
				//No Authentication info present. No client or session info available ...
				try 
				{
					checkAuthorizations(null, null) ;
				} catch (RemoteException e)
				{
					MetadataException mde = new MetadataException(null, e);
					mde.initCause(e);
					throw mde;
				} catch (ServiceException e1)
				{

					MetadataException mde = new MetadataException(null, e1);
					mde.initCause(e1);

					throw mde;

				}
				}
				
			      FilterSetRuleItems combinedFilterSet;

			      // Without transformation-level authorization, the overload that also takes
			      // pcValues is used.
			      if(_authorizations[0]) { //then Transformation Level Authorization is OK
					combinedFilterSet = fsrc.getCombinedFilterSetRuleList((FilterSetMember) dataSourceTable);
			      }
			      else { // then no Transformation Level Authorization
						combinedFilterSet = fsrc.getCombinedFilterSetRuleList((FilterSetMember) dataSourceTable, pcValues);
			      }
				List prefilterItems = combinedFilterSet.getResources(FilterItem.class, BusinessModel.SEARCH_THRU_ALL);
				prefilters.addAll(prefilterItems);
								
				
			}
		}
		
			for(Iterator itFilters = _filterList.iterator(); itFilters.hasNext();)
			{
			FilterItem thisFilter = (FilterItem) itFilters.next();
			
			// Prefilters are not listed to the client; only their prompts are kept. The count adds
			// every prompt, including duplicates and prompts without a definition, so it can
			// exceed the number of distinct definitions collected.
			if(prefilters.contains(thisFilter))
			{
				// Populate PreFilterPromptDefinitions List with Prompted PreFilters
				List prompts = thisFilter.getPrompts(BusinessModel.SEARCH_THRU_ALL);
				
				if (!prompts.isEmpty())
				{
					
					_numPreFilterPrompts = _numPreFilterPrompts+prompts.size();
					
					for (Iterator promptList = prompts.iterator(); promptList.hasNext();)
					{
						Prompt thisPrompt = (Prompt) promptList.next();
						PromptDefinitionInterface pdi = thisPrompt.getPromptDefinition();
						if (pdi == null)
						{
							continue;
						}
						if(!(_PreFilterPromptDefinitions.contains(pdi)))
						{
							_PreFilterPromptDefinitions.add(pdi);
						}
					}
				}
			}
			else
			{
				// Filters with a blank label are skipped and not counted in _size.
				if(thisFilter.getLabel().equalsIgnoreCase(BLANK))
				{
					continue;
				}
				else
				{
					_filterName[_size]	= thisFilter.getLabel();
					_filterDesc[_size] = thisFilter.getDescription(); 
					_filterID[_size] = thisFilter.getIntraModelID();
					
					MapFolder mapFolder = _map.getMapFolderContaining(thisFilter);
					
					if(mapFolder != null)
					{
						_filterFolder[_size] = mapFolder.getDisplayPath();
					}
					else
					{
						_filterFolder[_size] = BLANK;
					}
					
					_filterExpression[_size] = thisFilter.getExpression().toString();
					// A filter is treated as compound when its identity string contains the text
					// Type ="CompoundFilter".
					if(thisFilter.getIdentityString().indexOf("Type =\"CompoundFilter\"") >= 0)
					{	
						_filterType[_size] = "Compound";
					}
					else
					{	
						_filterType[_size] = "Simple";
					}	
					
					List prompts = thisFilter.getPrompts(BusinessModel.SEARCH_THRU_ALL);
					
					if(prompts.isEmpty())
					{
						_promptedFilter[_size] = "No";
						_isFilterPrompted[_size]=false;
					}
					else
					{
						_promptedFilter[_size] = "Yes";
						_isFilterPrompted[_size]=true;
						
	
						// Populate prompt information into diplay list and prompt definition list
						List pList = new ArrayList();
	
						for (Iterator promptList = prompts.iterator(); promptList.hasNext();)
						{
							Prompt thisPrompt = (Prompt) promptList.next();
							PromptDefinitionInterface pdi = thisPrompt.getPromptDefinition();
							if (pdi == null)
							{
								continue;
							}
							// Each distinct definition is added once to _FilterPromptDefinitions,
							// while pList records every prompt ID for this filter, in order.
							if(!(_FilterPromptDefinitions.contains(pdi)))
							{
								if(!_isPreFilter[_size])
								{
									_FilterPromptDefinitions.add(pdi);
								}	
							}
							
							pList.add(thisPrompt.getPromptDefinition().getPromptID());
						}	
							
							_FilterItemPrompts.put(thisFilter.getIntraModelID(), pList);
								
						
					}

					// Direct data items only, stored at the same index as the filter's other
					// details.
					List filterDataItem = thisFilter.getDataItems(BusinessModel.SEARCH_NONRECURSIVELY);
					_allFilterDataItems.add(filterDataItem);
					_size++;				
				}

			}
		}	
		
			
		
		// The buffer size is the sum of the four maxima (10 + 20 + 50 + 15 gives 95 bytes);
		// unfilled null slots are skipped by getMaxStringLength.
		if(filterSize > 0)
		{	
			_maxFilterLengths[0] = getMaxStringLength(_filterID);
			_maxFilterLengths[1] = getMaxStringLength(_filterName);
			_maxFilterLengths[2] = getMaxStringLength(_filterDesc);
			_maxFilterLengths[3] = getMaxStringLength(_filterFolder);
				
			for (int i = 0; i < _maxFilterLengths.length; i++)
			{
				_maxFilterBufferSize += _maxFilterLengths[i];
			}
	
		}
		
		
	}
	
	/**
	 * For each data item i, the first <<i>> found in filterArray, searching from the entry where
	 * the previous match was found, becomes <<intraModelID>>. Since j never moves back,
	 * placeholders must appear in data-item order. Each dyF entry then becomes a new filter in the
	 * map, and its slot is replaced with that filter's ID. filterArray is modified in place.
	 */
	public void setFilterInfo(String filterClause, String[] filterArray, String[] dataItemArray) throws MetadataException
	{
		int i = 0;
		int j = 0;
		
		if(dataItemArray != null) {
			
			for(i=0; i< dataItemArray.length; i++) 
			{	
				DataItem dItem = (DataItem)_map.getBusinessItemByID(dataItemArray[i]);
				
				// An ID with no business item is an error; the message names the requested ID.
				if(dItem == null)
				{
	            	String[] args = {dataItemArray[i]};
	            	MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter("IMLE.DataItemByIDNotFound.fmt.txt",
	            														   args);
	                throw new MetadataException(message);
				}
				
				String intraModelID = dItem.getIntraModelID();
	
				String placeHolder = LBRACKETS + i + RBRACKETS;
	
				// Replace the PlaceHolders with the DataItemIDs
				boolean done = false;
				while((!done) && (j < filterArray.length))
				{
					if(filterArray[j].contains(placeHolder))
					{
						String replacement = LBRACKETS + intraModelID + RBRACKETS;
						filterArray[j] = filterArray[j].replaceFirst(placeHolder, replacement);
						done = true;
					}
					else
					{
						j++;
					}
				}
				
				// Our filterArray doesn't contain intraModelID in the dyF(...)
				if(!done && (j >= filterArray.length))
				{
				 	String[] args = {intraModelID};
					MessageFormatter message = BaseIntegResourceBundle.getMessageFormatter("IMLE.DataItemNotReplacedInDyFilter.fmt.txt",
																		   args);
					throw new MetadataException(message);
				}

			}
	
			
	
	
			// Create ad-hoc filters for all dynamic Filters
			
			i=0;
			j=1;
			for(i = 0; i < filterArray.length; i++)
			{
				if(filterArray[i].startsWith(beginMarker))
				{
					FilterItem filterItem = _map.newFilterItem();
					filterItem.setLabel("DynamicFilter" + j);
					
					//Trim off dyF(" and ")
					filterArray[i] = filterArray[i].substring(beginMarker.length(),filterArray[i].length()-endMarker.length());
					// Example: dyF(" x > 1") becomes x > 1, which is used both as the description
					// and as the expression text.
					filterItem.setDescription(filterArray[i]);
					ExpressionInterface expression = StringExpressionUtil.getInstance().
					newExpression(_map, filterArray[i], 9, ResourceScope.BUSINESS_AND_PHYSICAL_SCOPE);
					filterItem.setExpression(expression);
	
				_map.addBusinessItem(filterItem);
	
				// The slot now holds the new filter's ID, so buildDataSelection can resolve it
				// like any other filter.
				filterArray[i] = filterItem.getIntraModelID();
				}
			}
		}
		// Stored even when dataItemArray is null, in which case filterArray is kept exactly as
		// given.
		_filterClause = filterClause;
		_filterArray = filterArray;
	}

	
	public int[] initializePromptInfo() throws MetadataException, RemoteException, ServiceException
	{
		// The JVM default locale is used for every prompt label and description.
		Locale visualLocale = Locale.getDefault();
		
		int[] AvailablePrompts = new int[3];

		// The usable filters are put on a selection so that its prompt values and cascade rules
		// cover their prompts.
		DataSelection dataSelection = DataSelectionFactory.newDataSelection(_map);
			
		if (!_filterList.isEmpty())
		{
			dataSelection.setFilters(_filterList);
		}

		// Element 0 counts map prompt rows and element 2 counts filter prompts; element 1 is never
		// set and stays 0.
		AvailablePrompts[0]=isMapPrompted(dataSelection, visualLocale);
		
		AvailablePrompts[2]=isFiltersPrompted(dataSelection, visualLocale);
		
		// This must run after both calls, because it writes into their info arrays and reads the
		// _PromptsLocation entries they add.
		buildPromptDependencies(dataSelection);
		
		return AvailablePrompts;                   
		
	}
	
	/**
	 * Adds one MAP row per usable stored process whose prompt group has at least one definition,
	 * then one per distinct prefilter prompt definition; returns the number of rows added.
	 */
	private int isMapPrompted (DataSelection ds, Locale visualLocale) throws MetadataException, RemoteException, ServiceException
	{
		
		
		_numSPGroups = 0;
		
		_MapPrompts = new ArrayList();
		
		_mapPromptInfoArray = null;

		
		List storedProcesses = _map.getObjects(false, RunStoredProcess.class);

		_numSP = storedProcesses.size();

		for (Iterator it = storedProcesses.iterator(); it.hasNext();) 
		{
			RunStoredProcess runStoredProcess = (RunStoredProcess) it.next();
			
			if (!runStoredProcess.isUsableInQuery())
			{
				continue;
			}
			
			// _spPromptValues and _spPromptGroup end up holding the last stored process that has
			// prompt values.
			_spPromptValues = StoredProcessUtils.retrieveStoredProcessPromptValues(runStoredProcess, ds.getPromptValues());

			if (_spPromptValues == null)
			{
				continue;
			}
				
			_spPromptGroup = _spPromptValues.getPromptGroup();

			List PromptDefinitions = _spPromptGroup.getPromptDefinitions(true);

			if (PromptDefinitions.isEmpty())
			{
				continue;
			}

			// Null ID and name make setRequiredMapPrompts generate a stored-process group ID and
			// use the fixed group name.
			setRequiredMapPrompts(_spPromptGroup, null, null, visualLocale);
		}  	

		
		// Prefilter groups are looked up in a fresh selection holding every data item. When a
		// definition has no values there, a TransparentGroup holding just that definition is used.
		if( !_PreFilterPromptDefinitions.isEmpty() && (_numPreFilterPrompts != 0))
		{	
			DataSelection dataSelection = DataSelectionFactory.newDataSelection(_map);
			
			List dataItems = _map.getObjects(false, DataItem.class);
			
			dataSelection.addResultItems(dataItems, Role.COLUMN);
			
			PromptValuesInterface queryPv = dataSelection.getPromptValues();
			
			for (Iterator pdIterator = _PreFilterPromptDefinitions.iterator(); pdIterator.hasNext();)
			{
				PromptValuesInterface pfPromptValues;
			
				PromptGroupInterface pfPromptGroup;

				PromptDefinitionInterface pdi = (PromptDefinitionInterface)pdIterator.next();
				
				pfPromptValues = queryPv.findPromptValuesForPromptDefinition(pdi);
            
				if (pfPromptValues != null) 
				{
					pfPromptGroup = pfPromptValues.getPromptGroup();
				}
				else
				{
					pfPromptGroup = new TransparentGroup();
					pfPromptGroup.addPromptDefinition(pdi);
				}
				
				setRequiredMapPrompts(pfPromptGroup, pdi.getPromptID(), pdi.getPromptName(), visualLocale);
			}
		}
		
		return _numSPGroups;
	}
	
	
	/**
	 * Appends a MAP row only when the prompt ID is not already listed, so duplicates add nothing.
	 * The array is allocated once per isMapPrompted run with _numSP + _numPreFilterPrompts rows,
	 * which bounds the number of rows added.
	 */
	private void setRequiredMapPrompts(
			PromptGroupInterface PromptGroup, String promptID, String promptName, Locale visualLocale)
	{
		String spIndex = null;

		if (_MapPrompts == null)
		{
			_MapPrompts = new ArrayList();
		}
		if (_mapPromptInfoArray == null)
		{
			_mapPromptInfoArray = new String[_numSP+_numPreFilterPrompts][_numPromptItems];
		}
		
		
		if(promptID == null)
		{	
			// The ID comes from the current row count, so the third row gets
			// PromptGrp_spPromptGroup2.
			spIndex = new String(Integer.toString(_numSPGroups));

			promptID = SP_PROMPTGROUP_IDROOT + spIndex;
		}
		
		if(promptName == null){

			promptName = SP_PROMPTGROUP_NAME;
		}
		
		if (!_MapPrompts.contains(promptID))					 
		{

			_mapPromptInfoArray[_numSPGroups][0] = "MAP";

			_mapPromptInfoArray[_numSPGroups][1] = promptID;
			_mapPromptInfoArray[_numSPGroups][2] = promptName;
			_mapPromptInfoArray[_numSPGroups][3] = 
				PromptGroup.getPromptGroupDescription(visualLocale);
			if(_mapPromptInfoArray[_numSPGroups][3] == null)
			{
				_mapPromptInfoArray[_numSPGroups][3] = "";
			}
			_mapPromptInfoArray[_numSPGroups][4] = PromptGroup.getPromptGroupLabel(visualLocale);
			if(_mapPromptInfoArray[_numSPGroups][4] == null)
			{
				_mapPromptInfoArray[_numSPGroups][4] = "";            
			}


			_mapPromptInfoArray[_numSPGroups][5] = "";
			_mapPromptInfoArray[_numSPGroups][6] = "";
			_mapPromptInfoArray[_numSPGroups][7] = "";

			_MapPrompts.add(promptID);

			_numSPGroups++;

			_PromptsLocation.put(promptID, "MAP");
			_PromptDefinitionForXML.put(promptID, PromptGroup);

		} 
	}
	

	private int isFiltersPrompted (DataSelection ds, Locale visualLocale) throws RemoteException, ServiceException
	{
		// Returns 0 without rebuilding _filterPromptInfoArray when there are no filter prompt
		// definitions.
		_numFilterPrompts = 0;
		
		if (!_FilterPromptDefinitions.isEmpty())
		{
			setFilterPrompts(ds, visualLocale);
		}
		
		return _numFilterPrompts;		
		
	}
	
	
	private void setFilterPrompts(DataSelection ds, Locale visualLocale) throws RemoteException, ServiceException
	{
	
		_FilterPrompts = new ArrayList();
		int i=0;

		// One FILTER row per definition, in list order; row i matches position i in
		// _FilterPrompts, which buildPromptDependencies relies on.
		_filterPromptInfoArray = new String[_FilterPromptDefinitions.size()][_numPromptItems];
		
		for (Iterator pdIterator = _FilterPromptDefinitions.iterator(); pdIterator.hasNext();)
		{
				PromptDefinitionInterface pdi = (PromptDefinitionInterface) pdIterator.next();
				
				String promptID = pdi.getPromptID();

			_filterPromptInfoArray[i][0] = "FILTER";
			_filterPromptInfoArray[i][1] = promptID;
			_filterPromptInfoArray[i][2] = pdi.getPromptName();
			_filterPromptInfoArray[i][3] = pdi.getPromptDescription(visualLocale);
			if(_filterPromptInfoArray[i][3] == null)
			{
				_filterPromptInfoArray[i][3] = "";
			}
			
			_filterPromptInfoArray[i][4] = pdi.getPromptLabel(visualLocale);
			if(_filterPromptInfoArray[i][4] == null)
			{
				_filterPromptInfoArray[i][4] = ""; 
			}
			// Field 5 holds the type name of the prompt's data type, or an empty string.
			_filterPromptInfoArray[i][5] = IdentifyExpressionType(pdi);
			
			_filterPromptInfoArray[i][6] = "";
			_filterPromptInfoArray[i][7] = "";

				_FilterPrompts.add(promptID);

				_numFilterPrompts++;

				_PromptsLocation.put(promptID, "FILTER");
				_PromptDefinitionForXML.put(promptID, pdi);
				i++;
					
		}
		
	}
	
	
	/**
	 * Empty when initializePromptInfo found no stored process or pre-filter prompts.
	 */
	public String[] getMapPrompts()
	{

	//	SP String Prompts
		String[] SPPromptsArray = (String[]) _MapPrompts.toArray(new String[_MapPrompts.size()]);
		return SPPromptsArray;
	}
	
	
	public int getMaxPromptLength()
	throws UnsupportedEncodingException
	{
		// Longest UTF-8 length over map and filter prompt IDs, or 0 when neither list has been
		// built.
		int maxSPPromptLength = 0;
		int maxFilterPromptLength = 0;
		
		// SP Prompts
		if(_MapPrompts != null)
		{		
			if (_MapPrompts.size() != 0)
			{
				String[] mapPromptsArray = (String[]) _MapPrompts.toArray(new String[_MapPrompts.size()]);	
				maxSPPromptLength = getMaxStringLength(mapPromptsArray);
			}
		}
		// Filter Prompts
		if(_FilterPrompts != null)		
		{	
		
			if (_FilterPrompts.size() != 0)
			{
				String[] filterPromptsArray = (String[]) _FilterPrompts.toArray(new String[_FilterPrompts.size()]);
				maxFilterPromptLength = getMaxStringLength(filterPromptsArray);
			}
		}	
		return Math.max(maxSPPromptLength, maxFilterPromptLength);
		
	}
	
	
	public String[] getFilterPrompts(String filterID)
	{

		// Returns an empty array for filters with no prompts or that were not reported; otherwise
		// the filter's prompt IDs in the order the filter lists them.
		String[] promptIDArray = new String[0];;
		
		// Filter Prompts
		if(_FilterItemPrompts.containsKey(filterID))			
		{	
		
			ArrayList promptList = (ArrayList)_FilterItemPrompts.get(filterID);

			promptIDArray= (String[]) promptList.toArray(new String[promptList.size()]);
		}	
		return promptIDArray;
		
	}
	
	public String[][] getAllPromptsInfo()
	{

		int arrayIndex = 0;
		// Map rows come first, then filter rows; rows are copied by reference, so the result
		// shares row arrays with the internal info arrays.
		String[][] allPromptsInfoArray = new String[_numSPGroups+_numFilterPrompts][_numPromptItems];
		
		if(_mapPromptInfoArray != null)
		{
			if (_mapPromptInfoArray.length != 0 )
			{
				// Only the first _numSPGroups map rows are filled; spare rows at the end of the
				// map array are not copied.
				System.arraycopy(_mapPromptInfoArray, 0, allPromptsInfoArray, arrayIndex, _numSPGroups);            
				arrayIndex=_numSPGroups;
			}
		}
            
		if(_filterPromptInfoArray != null)
		{		
			if (_filterPromptInfoArray.length !=0 )
			{
				System.arraycopy(_filterPromptInfoArray, 0, allPromptsInfoArray, arrayIndex, _filterPromptInfoArray.length);
			}
		}
			
		return allPromptsInfoArray;
		
	}
	
	
	public void buildPromptDependencies(DataSelection ds) throws MetadataException
	{

		// For each cascade rule with dependents, field 7 of the owning prompt's row is set to the
		// dependent count followed by each dependent ID, each value ending in NUL: two dependents
		// P1 and P2 give 2\0P1\0P2\0.
		CascadeRuleSet crs = ds.getCascadeRuleSet();
		Collection cascadeRules = crs.getRules();

		for (Iterator rulesIT = cascadeRules.iterator(); rulesIT.hasNext();)
		{
			
			CascadeRule rule = (CascadeRule) rulesIT.next();

			CascadeRuleItem ruleItem = rule.getItem();
			
			Collection dependentRuleItems = rule.getDependentItems();
			
			if (!dependentRuleItems.isEmpty())
			{
				StringBuffer depPromptIDsString = new StringBuffer();

				// This is the NUL character, the same delimiter as _NULL_CHAR.
				char backSlash = '\0';
				String numRules = Integer.toString(dependentRuleItems.size());
				depPromptIDsString.append(numRules);
				depPromptIDsString.append(backSlash);
				
				Iterator depIT = dependentRuleItems.iterator();
				
				while(depIT.hasNext())
				{
					CascadeRuleItem depRuleItem = (CascadeRuleItem)depIT.next();
					String depPromptID = depRuleItem.getPrompt().getPromptID();
					depPromptIDsString.append(depPromptID);
					depPromptIDsString.append(backSlash);
				}
				
				// Rules whose prompt has no recorded location are ignored.
				String location = (String) _PromptsLocation.get(ruleItem.getPrompt().getPromptID());
	 
				if ("MAP".equalsIgnoreCase(location))
				{
					int index = _MapPrompts.indexOf(ruleItem.getPrompt().getPromptID());
					_mapPromptInfoArray[index][7] = depPromptIDsString.toString();
				}
				else if ("FILTER".equalsIgnoreCase(location))
				{
					int index = _FilterPrompts.indexOf(ruleItem.getPrompt().getPromptID());
					_filterPromptInfoArray[index][7] = depPromptIDsString.toString();
				}
			}
		}
	}	
	
	private String IdentifyExpressionType(PromptDefinitionInterface pd)
	{
		String returnString="";
		
		// The prompt's expression usage code is converted to an expression type; if the conversion
		// throws, the result is an empty string.
		int sqlType = pd.getPromptDataType().getExpressionUsage();
		int returnType;

		try
		{
		 returnType = ExpressionUtil.getExprType(sqlType);
		}
		catch(IQueryServicesRuntimeException IQ)
		{
			returnString="";
			return returnString;
		}
		
		switch (returnType) {
		// Code 0 and any unlisted code give an empty string.
		case 0:
			break;
		case 1:
			returnString="BitString";
			break;
		case 2:
			returnString="Num";
			break;
		case 3:
			returnString="Char";
			break;
		case 4:
			returnString="Date";
			break;
		case 5:
			returnString="Time";
			break;
		case 6:
			returnString="TimeStamp";
			break;
		case 7:
			returnString="Interval_YM";
			break;
		case 8:
			returnString="Interval_DT";
			break;
		case 9:
			returnString="Boolean";
			break;
		case 10:
			returnString="Enumeration";
			break;
		case 11:
			returnString="Unquoted_Char";
			break;
		default:
			returnString="";
			break;
		}
	
		
		return returnString;
	}	  
		
	public String getPromptXML(String PromptID)
	throws ParserConfigurationException, BackingStoreException
	{	   
	
		// Serializes the stored group or definition and frames it as the chunk count, NUL, then
		// each chunk of at most _CHUNK_SIZE characters followed by NUL.
		AbstractPersistence mappedObject  = (AbstractPersistence) _PromptDefinitionForXML.get(PromptID);
			
		String XMLString = getXMLForObject(mappedObject);
		
	//		 Get Total And Break into chunks
		
		int stringSize = XMLString.length();
	      
		// Example: 70000 characters give 2 full chunks of 32676 plus a remainder of 4648, so the
		// count is 3; empty XML gives just 0 and a NUL.
		int numOfChunks = stringSize/_CHUNK_SIZE;
	        
		int Chunks = numOfChunks;
	  
		if((stringSize%_CHUNK_SIZE) > 0)
		{
			numOfChunks++;
		}  
		
		String numChunks = Integer.toString(numOfChunks);
		StringBuffer XMLBuff = new StringBuffer();
		
	  
		XMLBuff.append(numChunks);
		XMLBuff.append(_NULL_CHAR);
		
		int startIndex = 0;
		
		int endIndex = startIndex + _CHUNK_SIZE;
		 
		for(int i = 0; i < Chunks; i++)
		{         
			XMLBuff.append(XMLString.substring(startIndex, endIndex));
			XMLBuff.append(_NULL_CHAR);
			startIndex = endIndex;
			endIndex = startIndex + _CHUNK_SIZE;
		}
		      
		if(numOfChunks > Chunks)
		{
			XMLBuff.append(XMLString.substring(startIndex));
			XMLBuff.append(_NULL_CHAR);
		} 
		
	  int XMLSize= XMLBuff.length();
	  return XMLBuff.substring(0, XMLSize);
	}
	
	
	public void setPromptValues(String[] xmlParts)
	throws SAXException, IOException, ParserConfigurationException,
	PromptValueNotFoundException
	{

		StringBuffer pvXML = null;

		// The parts are joined in order, with no delimiter, into one XML document.
		int numChunks = xmlParts.length;

		pvXML = new StringBuffer();


		for(int i = 0; i < numChunks; i++)
		{

			pvXML.append(xmlParts[i].substring(0, xmlParts[i].length()));
		}

		int XMLSize= pvXML.length();

		_outPromptValues = (PromptValuesInterface) getObjectForXML(pvXML.substring(0, XMLSize));

		PromptGroupInterface outPG = _outPromptValues.getPromptGroup();

		List PromptDefinitions = outPG.getPromptDefinitions(true);

		int i=0;
		
		// Client values are stored by prompt ID and persist across calls. Because _outPromptValues
		// is now set, every later buildDataSelection applies them.
		for (Iterator pdIterator = PromptDefinitions.iterator(); pdIterator.hasNext();) 
		{

			PromptDefinitionInterface pd = (PromptDefinitionInterface) pdIterator.next();
			_clientPromptValues.put(pd.getPromptID(), _outPromptValues.getPromptValue(pd));
		}	

	}
	
	
	private String getXMLForObject(AbstractPersistence obj)
	throws ParserConfigurationException, BackingStoreException
	{
		// Writes the object into a fresh DOM document through the persistence framework and
		// removes unreferenced persistence IDs before converting the element to a string.
		DocumentBuilderFactory factory =
			DocumentBuilderFactory.newInstance();

		DocumentBuilder builder =
			factory.newDocumentBuilder();

		Document doc = builder.newDocument();

		// create a writing context from the object
		PromptsWritingContext writingContext = PersistenceFactory
		.newWritingContext(obj, null);

		// let's write the object
		Element element = obj.write(doc, writingContext);

		PersistHelper.removeUnreferencedPersistenceIDs(element, writingContext);

		// serialize the element to a string
		String outputXML = XmlUtil.documentToString(element);
		return outputXML;
	}
	
	private Object getObjectForXML(String objXML)
	throws SAXException, IOException, ParserConfigurationException
	{
		// A Log4J-backed logger factory is passed to the reading context.
		LoggerFactoryInterface loggerFactory = new Log4JFactory();

		PromptsReadingContext rc = PersistenceFactory
		.newReadingContext(loggerFactory);

		StringReader bis = new StringReader(objXML);

		return PromptUtil.newObjectFromXML(bis, null, rc);
	}	
	
	/**
	 * Delegates with a null keep mode, which getNetDataItems treats as KEEP_ALL.
	 */
	public void executeQuery(
			IntelligentQueryMetadataServiceInterface iqMetadataService,
			SessionContextInterface session, int fetchRows)
			throws MetadataException, IntelligentQueryException,
			InvalidPromptValueException, ExecutionException, SQLException
			{
		
		// Run a query without keep/drop columns
		executeQuery(iqMetadataService, session, null, null, fetchRows);
			}
	
	/**
	 * Null until buildDataSelection has run.
	 */
	public DataSelection getDataSelection() {
		return _ds;
	}
	
	/**
	 * This method accepts keep/drop column name string parameters. 
	 * It executes a query based on query parameters and fetches the results.
	 * @param iqMetadataService an iqMetadataService instance.
	 * @param session a session object.
	 * @param keep specifies a value to be used for keep option.
	 * @param keepDropColumns specifies a value to be used for keepDropColumns option.
	 * @param fetchRows a number which specifies fetch size of each window.
	 * @throws MetadataException
	 * @throws IntelligentQueryException
	 * @throws InvalidPromptValueException
	 * @throws ExecutionException
	 * @throws SQLException 
	 */
	public void executeQuery(
			IntelligentQueryMetadataServiceInterface iqMetadataService,
			SessionContextInterface session, String keep, String[] keepDropColumns, int fetchRows)
			throws MetadataException, IntelligentQueryException,
		InvalidPromptValueException, ExecutionException, SQLException {

		// Builds the selection, runs it through a new QueryConnector, and keeps the JDBC result
		// set and its column count and types for paging. The row counters are reset first so
		// paging starts over.
		if (_map == null) {
			_map = InformationMapFactory.getInstance().newInformationMap(
					session, iqMetadataService, _briefMap);
		}

		_session = session;
		_rowCount = -1;
		_currentRowNumber = 0;
		
		DataSelection dataSelection = null;
			// The stored filters are applied only when a clause exists and the filter array is not
			// empty.
			if (_filterClause == null || _filterArray.length == 0)
				dataSelection = buildDataSelection(iqMetadataService, session, null, null,keep, keepDropColumns);
		else
				dataSelection = buildDataSelection(iqMetadataService, session, _filterArray, _filterClause,keep, keepDropColumns);
		
		List storedProcesses = _map.getObjects(false, RunStoredProcess.class);

		Object lockObject = null;
		
		try 
		{
			//			Lock the session if the map has stored processes
			if (storedProcesses.size() != 0) 
			{
				try
				{
					lockObject = session.lock("IMEMapInfo");
				} catch (RemoteException e)
				{
					MetadataException me = new MetadataException(null, e);
					me.initCause(e);
					throw me;
				}
			}
			
			_queryConnector = new QueryConnector();

			List selections = new ArrayList();
			selections.add(dataSelection);

			RetrievalPolicy retrievalPolicy = new RetrievalPolicy();
			retrievalPolicy.getConnectionConfiguration().setConnectionLifetime(0);

			_queryConnector.setRetrievalPolicy(retrievalPolicy);

			Map results = _queryConnector.retrieveQueryResultMap(selections);

			// Results are keyed by the selection's ID.
			_resultsetInterface = (ResultSetInterface) results.get(dataSelection.getID());

			Object resultSetObject = _resultsetInterface.getResultSet();
			// When the result is not a JDBC ResultSet, _resultSet is null, the column count and
			// types keep their earlier values, getRows returns an empty string and getRowCount
			// returns -1.
			if (resultSetObject instanceof ResultSet)
			{
				_resultSet = (ResultSet) resultSetObject;
				
			// The fetch size is the window size the caller requested.
			_resultSet.setFetchSize(fetchRows);
			
			ResultSetMetaData md = _resultSet.getMetaData();
			_columnCount = md.getColumnCount();
			_columnType = new int[_columnCount];
			// JDBC columns are numbered from 1, the type array from 0.
			for (int i = 1; i <= _columnCount; ++i) {
					_columnType[i - 1] = md.getColumnType(i);
				}
				
			}
			else
			{
				_resultSet = null;
			}
	
		} finally {
			try {  
				if (lockObject != null) {
					session.unlock(lockObject);
				}
			} catch (Throwable t) {
				// don't ever do anything here, because you'll mess up the real code path.
			}
		}
	}	
	
	//////////////////////////////////////////////////////////
	
	public String[] generateQuery(
			IntelligentQueryMetadataServiceInterface iqMetadataService,
			SessionContextInterface session, String keep, String[] keepDropColumns)
			throws MetadataException, IntelligentQueryException,
			InvalidPromptValueException, ExecutionException, SQLException, RemoteException {
		
		String[] returnArray = null;
		
		if (_map == null) {
			_map = InformationMapFactory.getInstance().newInformationMap(
					session, iqMetadataService, _briefMap);
		}

		List storedProcesses = _map.getObjects(false, RunStoredProcess.class);

	
		// Only maps without stored processes generate code, returning SQL, output table name and
		// output library name. Otherwise the result is null and _dsXML is left unchanged.
		if (storedProcesses.size() == 0) 
		{
			returnArray = new String[3];
			DataSelection dataSelection = null;
			if (_filterClause == null || _filterArray.length == 0)
				dataSelection = buildDataSelection(iqMetadataService, session, null, null,keep, keepDropColumns);
			else
				dataSelection = buildDataSelection(iqMetadataService, session, _filterArray, _filterClause,keep, keepDropColumns);
			
			
			// this is for gaining information associated with dataselection.
			String XMLStr = dataSelection.toXML(4);
			// Saved for getDataSelectionXML.
			_dsXML = XMLStr;
			
			Locale computationLocale=null;
			String inTableName=null; 
			StringBuffer outSql = new StringBuffer();
			StringBuffer outLibName = new StringBuffer();;
			StringBuffer outTableName = new StringBuffer();
			
			
			try {
				DataSelectionUtilities.getGeneratedCode(session, dataSelection, computationLocale, inTableName, outSql, outLibName, outTableName);
			} catch (GenerationException e) {
				  // Generation failures are wrapped so that only the declared exception types
				  // escape.
				  throw new IntelligentQueryException(null,e); 

			}
			
			returnArray[0]=outSql.toString();
			returnArray[1]=outTableName.toString();
			returnArray[2]=outLibName.toString();

			}
		return returnArray;
		
	}	
	
	public String getDataSelectionXML(){ 
		return _dsXML;
	}
	
	
	public void closeResultSet() throws SQLException,
		DataRetrievalException, ExecutionException {
		
		// Closes the result interface and then the connector, using the session saved by
		// executeQuery; neither field is cleared afterwards.
		if (_resultsetInterface != null) {
			_resultsetInterface.close();
		}
		
		//close the _queryConnector
				if (_queryConnector!= null) {
					_queryConnector.close(_session);
				}	
		
	}
	
	
	public int[] getColumnType() {

		return _columnType;
	}
	
	
	public int getColumnCount() {

		return _columnCount;
	}
	
	
	/**
	 * Counted once per query and cached, with -1 meaning not yet counted; without a result set it
	 * stays -1.
	 * last() and absolute() need a scrollable result set. The cursor is put back before the first
	 * row if reading had not started, after the last row if it was past the end, and otherwise on
	 * the same row.
	 */
	public int getRowCount() throws SQLException {

		if (_rowCount == -1) {
			if (_resultSet != null) {
				// The current position is remembered so the cursor can be put back after last()
				// moves it.
				int current = _resultSet.getRow();
				_resultSet.last();
				_rowCount = _resultSet.getRow();

				if (current <= 0) {
					_resultSet.beforeFirst();
				}
				else if (current > _rowCount) {
					_resultSet.afterLast();
				}
				else {
					_resultSet.absolute(current);
				}
			}
		}

		return _rowCount;
	}
	
	public int getBufferCount() {
		return _bufferCount;
	}
	
	
	private void getRow(int rowNum, StringBuffer rowBuffer) throws SQLException 
	{
		// Each column value is followed by NUL; VARCHAR (type 12) is read as a string and every
		// other non-null type as a double, so a row ('abc', 5) becomes abc\05.0\0.
		for(int columnIndex = 1; columnIndex <= _columnCount; columnIndex++)
		{	
			Object rowValue = _resultSet.getObject(columnIndex);
			
			if(rowValue == null)  // null values are written as empty strings
			{
				rowBuffer.append("");
			}
			else
			{ 
			
				switch(_columnType[columnIndex-1]) {
				// TODO: The default case isn't keeping up with floating point numbers.  
				// Need to fix to return a format appropriate value.
					case 12: // Varchar
						String strValue = _resultSet.getString(columnIndex);
						rowBuffer.append(strValue);
						break;
					default:
						double defaultValue = _resultSet.getDouble(columnIndex);
						rowBuffer.append(defaultValue);
						break;
				}
			}
			
			rowBuffer.append(_NULL_CHAR);
		}
	}

	public String getRows(int start, int count)
	throws SQLException
	{
		// A negative count is treated as 0, which writes no rows.
		if(count < 0)
		{
			count = 0;
		}

		if(_currentRowNumber != start)
		{
			//Assume that the JDBC Driver knows what it is doing
			_currentRowNumber = start;
		}

		// The estimate sizes the buffer as bytes per row times count.
		int rowTotalLength = ensureRowLength();

		StringBuffer rowBuffer = new StringBuffer(rowTotalLength*count);

		boolean hasNext = ensureRowPosition();

		if(hasNext)
		{
			boolean next = true;
			// Writes the current row and advances after each one, stopping after count rows, when
			// next() fails or when the cursor is past the end.
			for(int i = 0; i < count && next == true && !_resultSet.isAfterLast(); i++)
			{
				getRow(start + i, rowBuffer);
				next = _resultSet.next();
				++_currentRowNumber;
			}
		}
		// Rows written equal how far the counter moved: start 10 with 5 rows written gives 15 - 10
		// = 5.
		_bufferCount = Math.max( 0, _currentRowNumber - start);

		String returnValue = rowBuffer.toString();
		rowBuffer = null;
		return returnValue;
	}
	
	
	private int ensureRowLength()
	throws SQLException
	{
		// Check _resultSet for null
		if (_resultSet == null)
		{
			// With no result set the estimate is 0.
			return 0;
		}
		int rowLength = 0;
		ResultSetMetaData rsmeta = _resultSet.getMetaData();
		if(rsmeta != null)
		{
			for(int i = 1; i <= rsmeta.getColumnCount(); ++i)
			{
				// The sum of JDBC display sizes raises _rowInitialLength permanently when it is
				// larger.
				rowLength += rsmeta.getColumnDisplaySize(i);
			}
		} 
		if(rowLength > _rowInitialLength)
		{
			_rowInitialLength = rowLength;
		}
		// One extra byte per column for the delimiters, then 5% added by integer arithmetic: 200 +
		// 4 columns gives 204, plus 10, giving 214.
		int rowTotalLength = _rowInitialLength + getColumnCount();
		rowTotalLength += (rowTotalLength*5)/100;
		return rowTotalLength;
	}
	
	/**
	 * Moves the cursor to _currentRowNumber: forward with next() when the target is ahead, falling
	 * back to absolute() if next() runs out, and directly with absolute() when the target is
	 * behind. Returns false with no result set or when the row cannot be reached.
	 */
	private boolean ensureRowPosition()
	throws SQLException
	{
		if (_resultSet == null)
		{
			return false;
		}
		boolean returnValue = true;
		int resultSetRowNumber = _resultSet.getRow();
		if(resultSetRowNumber != _currentRowNumber)
		{
			if(_currentRowNumber > resultSetRowNumber)
			{
				while(_currentRowNumber != resultSetRowNumber && returnValue == true && !_resultSet.isAfterLast())
				{
					returnValue = _resultSet.next();
					resultSetRowNumber = _resultSet.getRow();
				}
				
				if(!returnValue)
				{
					returnValue = _resultSet.absolute(_currentRowNumber);
				}
			}
			else
			{
				returnValue = _resultSet.absolute(_currentRowNumber);
			}
		}
		return returnValue;
	}
	
	public String[] getUnusableDataItems() {
		
		// IDs of every item excluded by the last getNetDataItems, in map iteration order; empty
		// before any call.
		if(_unUsedDataItems == null) 
		{
			return new String[0];
		}
		
		String[] returnValue = new String[_unUsedDataItems.size()];
		
		int stringIndex = 0;
		for(Iterator iter = _unUsedDataItems.keySet().iterator(); iter.hasNext(); )
		{
			DataItem di = (DataItem)_unUsedDataItems.get(iter.next());
			
			returnValue[stringIndex] = di.getIntraModelID();
		
			stringIndex++;
		}
		
		return returnValue;
	}
	
	public String[] getUnusableFilterItems() {
		
		// if not initialized
		if(_unUsedFilterItems == null) 
		{
			return new String[0];
		}
		
		String[] returnValue = new String[_unUsedFilterItems.size()];
		
		int stringIndex = 0;
		for(Iterator iter = _unUsedFilterItems.keySet().iterator(); iter.hasNext(); )
		{
			FilterItem fi = (FilterItem)_unUsedFilterItems.get(iter.next());
			
			returnValue[stringIndex] = fi.getIntraModelID();
		
			stringIndex++;
		}
		
		return returnValue;
	}
	
	public int[] getNumUnusableBusinessItems(){
		// Unusable data items, unusable filters and non-detailed items, in that order.
		int numUnusable[] = new int[3];
		
		numUnusable[0] = _NumUnusableDataItems;
		numUnusable[1] = _NumUnusableFilters;
		numUnusable[2] = _nonDetailedDataItems;
		return numUnusable;
		
	}
	
	public int getNonDetailedDI(){
		
		return _nonDetailedDataItems;
	}
	
	private DataSelection buildDataSelection(
			IntelligentQueryMetadataServiceInterface iqMetadataService,
			SessionContextInterface session, String[] filterList, String filterClause,
			String keep, String[] keepDropColumns) throws MetadataException,
			InvalidPromptValueException {
		
		if (_map == null) {
			_map = InformationMapFactory.getInstance().newInformationMap(
					session, iqMetadataService, _briefMap);
		}
		
		// A new selection on every call, set to return unformatted data, treat temporaries as
		// views and access libraries read-only.
		DataSelection dataSelection = DataSelectionFactory.newDataSelection(_map);

		dataSelection.setQueryProperty(BusinessQueryProperty.RETURN_UNFORMATTED_DATA, true);
		dataSelection.setQueryProperty(BusinessQueryProperty.TEMP_IS_VIEW, true);
		dataSelection.setQueryProperty(BusinessQueryProperty.LIBRARY_ACCESS_READONLY, true);
		
		_ds = dataSelection;
		
		List dataItems = getNetDataItems(keep, keepDropColumns);

		// In detail mode, formats of _modifyDI items are cleared and every kept item is set to
		// detail usage; these changes are made on the map's own item objects.
		if ((!_aggregateData) && (_modifyDI.size() != 0)) {

			for (Iterator it = _modifyDI.values().iterator(); it.hasNext();)
			{
				DataItem di = (DataItem) it.next();

				di.setFormat(null);
			}
		}
		

		for (int index = 0; index < dataItems.size(); index++)
		{
			DataItem di = (DataItem) dataItems.get(index);
			if(!_aggregateData)
			{
				di.setUsage(DataItemActionType.USAGE_DETAIL);
			}
			dataSelection.addResultItem(di, Role.COLUMN);
		}
		
		// A clause is applied only together with a non-empty filter list. The clause refers to
		// filters by index into filterList; a parse with one token uses filterList[0] whatever
		// index the clause names.
		if (filterClause != null && filterClause.length() != 0)
		{
			if (filterList != null && filterList.length != 0)
			{
				Stack stack = stringToRPN_stack(filterClause);
				List fiList = new ArrayList();
				if (stack.size() == 1)
				{
					// simple filters have one element and must be stored in the filters collection (or the query will fail)
					FilterItem fi = (FilterItem)_map.getBusinessItemByID(filterList[0]);
					// The instanceof check also rejects a null lookup.
					if(fi instanceof FilterItem)
						fiList.add(fi);
					else
						throw new MetadataException(getErrorMessageForInvalidFilterID(filterList[0]));
				}else {
					// build compound filter
					CompoundFilter cf = processFilter(stack, filterList, _map);
					fiList.add(cf);
				}
				dataSelection.setFilters(fiList);
			}
		}
		
		// Client values are applied only after setPromptValues has been called.
		if(_outPromptValues != null)
		{	
		
			transferPromptValues(dataSelection);
		}

		return dataSelection;		
	}
	
	
	private void transferPromptValues(DataSelection ds) throws InvalidPromptValueException
	{
		
		// Copies client values by prompt ID into each delegate's prompt values and then into the
		// selection's own group; prompts without a client value are left as they are.
		PromptValuesInterface dsPV = ds.getPromptValues();
		
		List delegates = dsPV.getPromptValuesDelegates();
		
		if(delegates != null && !delegates.isEmpty())
		{
			for (Iterator delIT = delegates.iterator(); delIT.hasNext();)
			{
				PromptValuesInterface delegatePV = (PromptValuesInterface) delIT.next();

				List promptDefList = delegatePV.getPromptGroup().getPromptDefinitions(true);

				for(Iterator pdIT = promptDefList.iterator(); pdIT.hasNext();)
				{
					PromptDefinitionInterface pdi = (PromptDefinitionInterface) pdIT.next();	

					String promptID = pdi.getPromptID();

					if(_clientPromptValues.containsKey(promptID))
					{
						delegatePV.setPromptValue(pdi, _clientPromptValues.get(promptID));
					}
				}
			}
		}
		
		List promptDefList = dsPV.getPromptGroup().getPromptDefinitions(true);

		if( !promptDefList.isEmpty() )
		{
			for(Iterator pdIT = promptDefList.iterator(); pdIT.hasNext();)
			{
				PromptDefinitionInterface pdi = (PromptDefinitionInterface) pdIT.next();	

				String promptID = pdi.getPromptID();

				if(_clientPromptValues.containsKey(promptID))
				{
					dsPV.setPromptValue(pdi, _clientPromptValues.get(promptID));
				}
			}
		}

	}
	
	
	/**
	 * Parses the clause with ExprLexer and ExprParser and flattens the tree onto a stack.
	 * Recognition and token errors thrown by expr() become MetadataException, while errors the
	 * parser reports through reportError escape as RuntimeException.
	 */
	private Stack stringToRPN_stack(String input) throws MetadataException
	{
		Stack stack = new Stack();
		
		StringReader stringReader = new StringReader(input);
		ExprLexer lexer = new ExprLexer(stringReader);
		
		ExprParser parser = new ExprParser(lexer)
		{
			public void reportError(antlr.RecognitionException ex)
			{
				throw new RuntimeException(ex.getMessage());
			}
		};
		
		try
		{
			parser.expr();
		}
		catch ( antlr.RecognitionException  e )
		{ 
			MessageFormatter formatter = BaseIntegResourceBundle.getMessageFormatter("IMLE.FilterParseRecognitionError.fmt.txt",
																					  new Object[]{e.getLocalizedMessage()});
			throw new MetadataException(formatter);
		}
		catch ( antlr.TokenStreamException te )
		{
			MessageFormatter formatter = BaseIntegResourceBundle.getMessageFormatter("IMLE.FilterParseInvalidTokenError.fmt.txt",
																					  new Object[]{te.getLocalizedMessage()});
			throw new MetadataException(formatter);
		}
		
		AST t = parser.getAST();
		if (t != null)
		{
			CommonAST parseTree = (CommonAST) parser.getAST();
			recurse(parseTree, stack);
		}
		else
		{
			// A parse that produces no tree is an error.
			MessageFormatter formatter = BaseIntegResourceBundle.getMessageFormatter("IMLE.NullParseTree.txt");
			throw new MetadataException(formatter);
		}
		
		return stack;
	}
	
	/**
	 * The next sibling is pushed first, then the first child's subtree, then the node itself. For
	 * AND over filters 0 and 1 the stack holds, from the bottom, 1, 0, AND.
	 */
	private void recurse(AST parseTree, Stack stack) 
	{
		AST firstchild = parseTree.getFirstChild();
		AST secondChild = parseTree.getNextSibling();
		if (secondChild != null)
		{
			recurse(secondChild, stack);
		}
		if (firstchild != null)
		{
			recurse(firstchild, stack);
		}
		stack.push(parseTree.toString());
	}
	
	/**
	 * This method accepts parameters to process a compound filter and its included filters.
	 * @param stack a RPN stack object which sorts list in Reverse Polish Notation.
	 * @param filterList specifies a filter information.
	 * @param model a BusinessModel instance.
	 * @return CompoundFilter instance.
	 * @throws MetadataException
	 */
	private CompoundFilter processFilter(Stack stack, String[] filterList, BusinessModel model) throws MetadataException
	{
		//first replace all the indices with the proper values in the right order;
        Stack reverse_stack = new Stack();
        
        // Tokens other than AND, OR and NOT must be integer indexes into filterList. They are
        // replaced by the filter IDs at those indexes, and reverse_stack restores the order in
        // which recurse pushed them.
        while (!stack.empty())
        {
        	String element = (String)stack.pop();
        	if (!(element.toUpperCase().equals("AND") || element.toUpperCase().equals("OR") || element.toUpperCase().equals("NOT"))){
        		int fnum = Integer.parseInt(element);
        		reverse_stack.push(filterList[fnum]);
        	}else{
        		reverse_stack.push(element);
        	}
        }
        
        Stack processingStack = new Stack();
        // Replays the tokens: operands go onto processingStack, and each operator folds the
        // operands beneath it into a hidden compound filter. For 0 AND 1 the replay pushes
        // filterList[1], then filterList[0], then AND, which makes a filter with filterList[0] on
        // the right and filterList[1] on the left.
        while (!reverse_stack.empty())
        {
        	String str = (String)reverse_stack.pop();
        	processingStack.push(str);
        	if(str.toUpperCase().equals("AND"))
            {
        		createCompoundFilter(model, processingStack, ConditionalRelationType.AND);
            }
        	else if(str.toUpperCase().equals("OR"))
        	{
        		createCompoundFilter(model, processingStack, ConditionalRelationType.OR);
        	}
            else if(str.toUpperCase().equals("NOT"))
            {
            	processingStack.pop();//dont need the String NOT
            	Object o2 = processingStack.peek();
            	CompoundFilter not = model.newCompoundFilter();
            	// A compound operand is reused and added to the model again; a filter ID is
            	// wrapped in a new hidden compound filter with that filter on the left. In both
            	// cases the negation flag is then flipped.
            	if (o2 instanceof CompoundFilter)
            	{
            		not = (CompoundFilter)processingStack.pop();
            		model.addBusinessItem(not);
            	}
            	else
            	{
	            	String val = (String)processingStack.pop();
	            	BusinessItem item = model.getBusinessItemByID(val);
	            	if (item instanceof FilterItem)
	            	{
	            		not.setLeftFilter((FilterItem)item);
	            		not.setIsHidden(true);
	            		model.addBusinessItem(not);
	            	}
	            	else
	            	{
	            		throw new MetadataException(this.getErrorMessageForInvalidFilterID(val));
	            	}
            	}
            	not.setIsNegated(!not.isNegated());
                processingStack.push(not);
            }
        }
        
        // The last filter left on processingStack is the whole expression.
        CompoundFilter cf = (CompoundFilter)processingStack.pop();
        return cf;
	}
	
	/**
	 * This method accepts parameters to create a compound filter. 
	 * @param model a BusinessModel instance.
	 * @param processingStack a stack object.
	 * @param crType specifies conditional relation type as AND/OR.
	 * @throws MetadataException
	 */
	private void createCompoundFilter(BusinessModel model, Stack processingStack, ConditionalRelationType crType) throws MetadataException                               
	{
		// Removes the operator, then takes the top operand as the right side and the next one as
		// the left. String operands are looked up and must be FilterItems; compound operands are
		// used directly. The new filter is hidden, added to the model and pushed back as an
		// operand for later operators.
		processingStack.pop();//dont need the String AND/OR
    	Object o1 = processingStack.peek();
    	if (o1 instanceof CompoundFilter) //check if the operand is already a compound filter
        {
            CompoundFilter or = model.newCompoundFilter();
            or.setRightFilter((FilterItem)processingStack.pop());
            o1 = processingStack.peek();
            if (o1 instanceof String)
            {
            	BusinessItem item = model.getBusinessItemByID((String)processingStack.pop());
            	if (item instanceof FilterItem)
            		or.setLeftFilter((FilterItem)item);
            	else
            		throw new MetadataException(this.getErrorMessageForInvalidFilterID((String)o1));
            }
            else if (o1 instanceof CompoundFilter)
            	or.setLeftFilter((FilterItem)processingStack.pop());//Add the left side
            or.setRelationType(crType);
            or.setIsHidden(true);
            model.addBusinessItem(or);
            processingStack.push(or);
        }
        else
        {
        	String val = (String)processingStack.pop();
        	BusinessItem item = model.getBusinessItemByID(val);
        	if (!(item instanceof FilterItem))
        		throw new MetadataException(this.getErrorMessageForInvalidFilterID(val));
            CompoundFilter and = model.newCompoundFilter();
            and.setRightFilter((FilterItem)item);
            o1 = processingStack.peek();
            if (o1 instanceof String)
            {
            	item = model.getBusinessItemByID((String)processingStack.pop());
            	if (item instanceof FilterItem)
            		and.setLeftFilter((FilterItem)item);
            	else
            		throw new MetadataException(this.getErrorMessageForInvalidFilterID((String)o1));
            }
            else if (o1 instanceof CompoundFilter)
            	and.setLeftFilter((FilterItem)processingStack.pop());
            and.setRelationType(crType);
            and.setIsHidden(true);
            model.addBusinessItem(and);
            processingStack.push(and);
        }
	}
	
	/**
	 * This method builds the error message for an invalid Filter ID.
	 * @param filterID an Invalid Filter ID.
	 * @return MessageFormatter object.
	 * @throws InvalidIDException
	 */
	private MessageFormatter getErrorMessageForInvalidFilterID(String filterID) throws InvalidIDException
	{
		 // The filter ID is the message's only argument.
		 MessageFormatter msg = BaseIntegResourceBundle.getMessageFormatter("IMLE.InvalidFilterID.fmt.txt",
				 new Object[]{filterID});
		 return msg;
	}
	
 
}

package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.entities.GUID;
import com.ralnoro.iom.SAS.IOptionService;
import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.iom.SASIOMCommon.IServerLocale;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataservices.DataServicesException;
import com.ralnoro.iquery.execution.ConnectionRecycler;
import com.ralnoro.iquery.metadata.IQMetadataResourceBundle;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.ExportCubeMlsLanguage;
import com.ralnoro.iquery.metadata.business.ExportHierarchyColumnDef;
import com.ralnoro.iquery.metadata.physical.AccessPath;
import com.ralnoro.iquery.metadata.physical.Cube;
import com.ralnoro.iquery.metadata.physical.OMAWrapper;
import com.ralnoro.iquery.metadata.physical.OlapSchema;
import com.ralnoro.iquery.metadata.physical.Schema;
import com.ralnoro.iquery.metadata.physical.Server;
import com.ralnoro.iquery.metadata.physical.SoftwareServer;
import com.ralnoro.iquery.metadata.physical.oma.OMAOlapSchema;
import com.ralnoro.iquery.util.AssociationListUtil;
import com.ralnoro.iquery.util.IOMServerUtils;
import com.ralnoro.iquery.util.LocaleUtilities;
import com.ralnoro.iquery.util.impl.MessageFormatter;
import com.ralnoro.metadata.remote.Aggregation;
import com.ralnoro.metadata.remote.AssociationList;
import com.ralnoro.metadata.remote.CalculatedMeasure;
import com.ralnoro.metadata.remote.ClassifierMap;
import com.ralnoro.metadata.remote.Column;
import com.ralnoro.metadata.remote.CustomAssociation;
import com.ralnoro.metadata.remote.DataTable;
import com.ralnoro.metadata.remote.DatabaseSchema;
import com.ralnoro.metadata.remote.DeployedDataPackage;
import com.ralnoro.metadata.remote.Dimension;
import com.ralnoro.metadata.remote.FeatureMap;
import com.ralnoro.metadata.remote.Hierarchy;
import com.ralnoro.metadata.remote.Level;
import com.ralnoro.metadata.remote.LogicalServer;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.Measure;
import com.ralnoro.metadata.remote.Property;
import com.ralnoro.metadata.remote.PropertySet;
import com.ralnoro.metadata.remote.RelationalSchema;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.metadata.remote.SASLibrary;
import com.ralnoro.metadata.remote.ServerContext;
import com.ralnoro.metadata.remote.Transformation;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.connection.ConnectionFactoryException;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.storage.olap.OLAPException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The Class ExportCubeProcessor.
 */
public class ExportCubeProcessor {
	
	private static final String DIMENSION_TYPE_OF_MEASURES = "MEASURES";
	private static final String MEASURE_STATISTIC_NUNIQUE = "NUNIQUE";
	private static final String MEASURE_TARGET_TRANSFORM_ROLE_OLAPNUNIQUE = "OLAPNUnique";
	private static final String MEASURE_TARGET_FEATURE_MAP_ROLE_TRNSFORM = "TRNSFORM";
	private static final String LEVEL_FEATURE_MAP_ROLE_ONETOONE = "ONETOONE";
	private static final String LEVEL_FEATURE_MAP_CLASSIFIER_ROLE_STARDIM = "STARDIM";
	private static final String TRANSFORMATION_ROLE_VALUE_FOR_STARFACT = "STARFACT";
	private static final String TRANSFORMATION_ROLE_VALUE_FOR_NWAY = "NWAY";
	private static final String CUBE_PROPERTY_VALUE_FOR_DISABLING_NO_NWAY = "NO";
	private static final String AGGREGATION_PROPERTY_NAME_FOR_NRACKS = "NRACKS";
	private static final String CUBE_PROPERTY_NAME_FOR_NO_NWAY = "NO_NWAY";
	/**
	 * Partner names of custom associations that link a dimension to its fact table and dimension
	 * table key columns. They are compared ignoring case.
	 */
	private static final String PARTNERNAME_FACT_KEY_DIMENSION = "FactKeyDimension";
	private static final String PARTNERNAME_DIM_KEY_DIMENSION = "DimKeyDimension";
	private static final String PUBLICTYPE_SHARED_DIMENSION = "SharedDimension";
	private static final String CUBE_PROPERTYSETROLE_OLAP_UDT = "OLAP UDT";
	private static final String LANGUAGES_PROPERTYSET_PROPERTYNAME_UDT = "UDT";
	private static final String LANGUAGES_PROPERTYSET_PROPERTYROLE_OLAP_UDT = "OLAP UDT";
	private static final String PROPERTY_NAME_DIMENSIONTABLE_OPTIONS = "DimensionTable_options";
	private static final String PROPERTY_NAME_AGGREGATIONTABLE_OPTIONS = "AggregationTable_options";
	private static final String PROPERTY_NAME_REACHTHRUTABLE_OPTIONS = "ReachthruTable_options";
	private static final String PROPERTY_NAME_LOADTABLE_OPTIONS = "LoadTable_options";

	/**
	 * The Enum OLAPDataType.
	 */
	public static enum OLAPDataType {
		
		/** The drill. */
		DRILL,
		
		/** The star. */
		STAR,
		
		/** The nway. */
		NWAY,
		
		/** The others. */
		OTHERS
	}
	
	/** Cube Processor has been closed. */
	private boolean _closed = false;
	
	/** The IQ Server of the cube. */
	private final Server _iqServer;
	
	/** The IQ Schema of the cube. */
	private final Schema _iqSchema;
	
	/** The IQ Cube. */
	private final Cube _iqCube;
	
	/** The omr cube. */
	private final com.ralnoro.metadata.remote.Cube _omrCube;
	
	// The following values are cached for performance.

	/** The IQ cube OLAP data type. */
	private transient OLAPDataType _olapDataType = null;

	/** The _transform role. */
	private transient String _transformRole = null;

	/** The no n way. */
	private transient Boolean _isNoNWay = null;

	/** The nracks. */
	private transient Integer _nRacks = null;

	/** The nracks updated. */
	private transient String _nRacksUpdated = null;

	/** The nracks created. */
	private transient String _nRacksCreated = null;

	/** The measures. */
	private transient List<Measure> _measures = null;

	/** The dimensions. */
	private transient List<Dimension> _dimensions = null;

	/** _use reach thru table. */
	private transient Boolean _useReachThruTable = null;

	/** The reach thru tables. */
	private transient List<DataTable> _reachThruTables = null;

	/** The load map details tables. */
	private transient List<DataTable> _loadMapDetailsTables = null;

	/** The aggregations. */
	private transient List<Aggregation> _aggregations = null;
	
	/** The Aggregation properties. */
	private transient List<Property> _nRacksProperties = null;
	
	/** The Cube property sets. */
	private transient List<PropertySet> _cubePropertySets = null;
	
	/** The Cube MLS languages. */
	private transient List<ExportCubeMlsLanguage> _cubeLanguages = null;

	/** The column source dictionary. */
	private transient Map<String, Object> _columnSourceDictionary = null;

	/** The output column references. */
	private transient Map<Object, List<ExportOutputColumnDef>> _outputColumnReferences = null;

	/** The fact key column references. */
	private transient Map<Dimension, ExportOutputColumnDef> _factKeyColumnReferences = null;

	/** The dim key column references. */
	private transient Map<Dimension, ExportOutputColumnDef> _dimKeyColumnReferences = null;

	/** The No NWay property. */
	private transient boolean _didGetNoNWayProperty = false;

	/** The No NWay property. */
	private transient Property _noNWayProperty = null;

	/** The NRacks property. */
	private transient boolean _didGetNRacksProperty = false;

	/** The NRacks property. */
	private transient Property _nRacksProperty = null;

	/** The Cube Load Map. */
	private transient boolean _didGetCubeLoadMap = false;

	/** The Cube Load Map. */
	private transient ClassifierMap _cubeLoadMap = null;
	
	/** The Dim Custom Associations. */
	private transient Map<Dimension, List<CustomAssociation>> _dimCustomAssocs = new LinkedHashMap<Dimension, List<CustomAssociation>>();

	/** The object properties. */
	private transient Map<Root, List<Property>> _objectProperties = new LinkedHashMap<Root, List<Property>>();

	/** The Hierarchy Levels. */
	private transient Map<Hierarchy, List<Level>> _hierLevels = new LinkedHashMap<Hierarchy, List<Level>>();

	/** table columns. */
	private transient Map<DataTable, List<Column>> _tableColumns = new LinkedHashMap<DataTable, List<Column>>();

	/** The Dim Hierarchies. */
	private transient Map<Dimension, List<Hierarchy>> _dimHierarchies = new LinkedHashMap<Dimension, List<Hierarchy>>();

	/** The Hierarchy Column Defs. */
	private transient Map<Hierarchy, List<ExportHierarchyColumnDef>> _hierColumnDefs = new LinkedHashMap<Hierarchy, List<ExportHierarchyColumnDef>>();
	
	/** The Dim Key Columns by language. */
	private transient Map<ExportCubeMlsLanguage, Map<Dimension, List<Column>>> _dimKeyColumnsByLanguage = new LinkedHashMap<ExportCubeMlsLanguage, Map<Dimension, List<Column>>>();

	/** The Fact Key Columns by language. */
	private transient Map<ExportCubeMlsLanguage, Map<Dimension, List<Column>>> _factKeyColumnsByLanguage = new LinkedHashMap<ExportCubeMlsLanguage, Map<Dimension, List<Column>>>();
	
	/** The cube reachthru tables by language. */
	private transient Map<ExportCubeMlsLanguage, DataTable> _reachThruTablesByLanguage = new LinkedHashMap<ExportCubeMlsLanguage, DataTable>();
	
	/** The cube detail tables by language. */
	private transient Map<ExportCubeMlsLanguage, DataTable> _detailTablesByLanguage = new LinkedHashMap<ExportCubeMlsLanguage, DataTable>();
	
	/** The cube load map details tables by language. */
	private transient Map<ExportCubeMlsLanguage, DataTable> _loadMapDetailTablesByLanguage = new LinkedHashMap<ExportCubeMlsLanguage, DataTable>();

	/**
	 * Instantiates a new export cube processor.
	 *
	 * @param iqServer the iQ server
	 * @param iqSchema the iq schema
	 * @param iqCube the iq cube
	 */
	public ExportCubeProcessor(@Nonnull Server iqServer, @Nonnull Schema iqSchema, @Nonnull Cube iqCube) {
		_iqServer = iqServer;
		_iqSchema = iqSchema;
		_iqCube = iqCube;
		// The cube must be an OMAWrapper. Any other Cube fails here with a ClassCastException.
		_omrCube = (com.ralnoro.metadata.remote.Cube) ((OMAWrapper) _iqCube).getOMAObject();
	}

	/**
	 * Instantiates a new export cube processor.
	 *
	 * @param iqAccessPath the iq access path
	 * @param iqCube the iq cube
	 */
	public ExportCubeProcessor(@Nonnull AccessPath iqAccessPath, @Nonnull Cube iqCube) {
		_iqServer = iqAccessPath.getServer();
		_iqSchema = iqAccessPath.getSchema();
		_iqCube = iqCube;
		_omrCube = (com.ralnoro.metadata.remote.Cube) ((OMAWrapper) _iqCube).getOMAObject();
	}
	
	/**
	 * Instantiates a new export cube processor for a DataSourceCube.
	 *
	 * @param dataSourceCube the Data Source Cube
	 */
	public ExportCubeProcessor(@Nonnull DataSourceCube dataSourceCube) {
		_iqServer = dataSourceCube.getAccessPath().getServer();
		_iqSchema = dataSourceCube.getAccessPath().getSchema();
		_iqCube = dataSourceCube.getCube();
		_omrCube = (com.ralnoro.metadata.remote.Cube) ((OMAWrapper) _iqCube).getOMAObject();
	}

	/**
	 * Clear.
	 */
	public void clear() {

		// The following values are cached for performance.
		_useReachThruTable = null;
		_olapDataType = null;
		_transformRole = null;
		_isNoNWay = null;
		_nRacks = null;
		_nRacksUpdated = null;
		_nRacksCreated = null;
		_measures = null;
		_dimensions = null;
		_reachThruTables = null;
		_loadMapDetailsTables = null;
		_aggregations = null;
		_nRacksProperties = null;
		_cubePropertySets = null;
		_cubeLanguages = null;

		// The maps are emptied before being dropped, in case callers still hold the instances
		// returned earlier.
		if (_columnSourceDictionary != null) {
			_columnSourceDictionary.clear();
			_columnSourceDictionary = null;
		}

		if (_outputColumnReferences != null) {
			_outputColumnReferences.clear();
			_outputColumnReferences = null;
		}

		if (_factKeyColumnReferences != null) {
			_factKeyColumnReferences.clear();
			_factKeyColumnReferences = null;
		}

		if (_dimKeyColumnReferences != null) {
			_dimKeyColumnReferences.clear();
			_dimKeyColumnReferences = null;
		}

		// The flags are reset with their values so the next call fetches again instead of
		// returning the cleared null.
		_didGetNoNWayProperty = false;
		_noNWayProperty = null;

		_didGetNRacksProperty = false;
		_nRacksProperty = null;
		
		_didGetCubeLoadMap = false;
		_cubeLoadMap = null;
		// These per-object caches are final-style maps that are emptied, not replaced.
		_dimCustomAssocs.clear();
		_objectProperties.clear();
		_hierLevels.clear();
		_tableColumns.clear();
		_dimHierarchies.clear();
		_hierColumnDefs.clear();
		
		_dimKeyColumnsByLanguage.clear();
		_factKeyColumnsByLanguage.clear();
		_reachThruTablesByLanguage.clear();
		_detailTablesByLanguage.clear();
		_loadMapDetailTablesByLanguage.clear();
	}

	/**
	 * Close.
	 */
	public void close() {
		// Closing is idempotent. After close, the methods that call checkClosed throw
		// MetadataException.
		if (_closed == false) {
			clear();
			_closed = true;
		}
	}

	/**
	 * Checks if is closed.
	 *
	 * @return true, if is closed
	 */
	public boolean isClosed() {
		return _closed;
	}

	/**
	 * Checks if is closed.
	 *
	 * @throws MetadataException the metadata exception
	 */
	private final void checkClosed() throws MetadataException {
		if (isClosed() == true) {
			throw new MetadataException(getMsgCubeProcessorIsClosed());
		}
	}

	/**
	 * Gets the omr cube.
	 *
	 * @return the omr cube
	 */
	public com.ralnoro.metadata.remote.Cube getOmrCube() {
		return _omrCube;
	}

	/**
	 * Gets the iQ server.
	 *
	 * @return the iQ server
	 */
	public Server getIqServer() {
		return _iqServer;
	}

	/**
	 * Gets the iQ schema.
	 *
	 * @return the iQ schema
	 */
	public Schema getIqSchema() {
		return _iqSchema;
	}

	/**
	 * Gets the iQ cube.
	 *
	 * @return the iQ cube
	 */
	public Cube getIqCube() {
		return _iqCube;
	}

	/**
	 * Gets the level source columns.
	 *
	 * @param level the Level
	 * @return the level source columns
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 */
	public List<Column> getLevelSourceColumns(final Level level) throws RemoteException, MdException {
		final List<FeatureMap> levelFeatureMaps = AssociationListUtil.filteredSnapshot(level.getTargetFeatureMaps(true), FeatureMap.class);
		List<Column> levelSourceColumns;
		// Levels with their own feature maps are resolved by role. Only levels with none fall
		// through to the STARDIM search over target transformations.
		if (levelFeatureMaps.size() > 0) {
			levelSourceColumns = getLevelSourceColumns(levelFeatureMaps);
		} else {
			levelSourceColumns = getLevelSourceColumnsStarDim(level);
		}
		return levelSourceColumns;
	}

	/**
	 * Returns the columns that are details for a Star Dimension
	 *
	 * @param level the Level
	 * @return the columns
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 */
	private List<Column> getLevelSourceColumnsStarDim(final Level level) throws RemoteException, MdException {
		List<Column> levelSourceColumns = null;
		// If there are no feature maps for this Level, then this is a STARDIM
		// Dimension
		// This requires some hacking because the metadata is extremely
		// ambiguous.

		// Load process for STARDIM OLAP REPORTING PACKAGE

		// Hierarchy --> targets 1 Role = "Parent Column Hierarchy"

		// Level (details) --> targets 1 Role = "TABLE"

		// Collection

		// Classifier Map --> targets 1 Role = "Leaf Level for cube" (ignore)
		// Role = "STARDIM Page Columns Role = "Table Column Leaf to Parent
		// Level" Role = "STARFACT to STARDIM"

		// Feature Map --> targets 1 Role = "STARDIM Page Columns" Role = ""

		// Role = "PRIMARY NWAY" (ignore)

		// Level --> targets 1 Role = "" Role = ""

		// Transformation --> source 0 Role = "STARDIM Page Columns Role = "Table
		// Column Leaf to Parent Level        (??????? crazy)
		// Role = "ONETOONE                               (??????? makes more
		// sense)

		// Feature Map --> targets 1 Role = "STARDIM Page Columns" Role = ""

		// Role = "PRIMARY NWAY"     (ignore)

		// Level(parent) --> targets 1 Role = "" Role = ""

		// Transformation --> source 0 Role = ""

		// Column --> source 0

		// We obtain the columns in this order:
		// 1.  Look for the Level. If this role is ONETOONE, then we should look
		// for column sources that also have the role ONETOONE.
		//     if we do not find that, then we finally will return column sources for the Levels.
		final List<FeatureMap> levelFeatureMaps = AssociationListUtil.filteredSnapshot(level.getTargetTransformations(true), FeatureMap.class);
		// Now iterate and see if any Levels have the role "ONETOONE"
		Collections.reverse(levelFeatureMaps);
		for (FeatureMap featureMap : levelFeatureMaps) {
			String transformRole = featureMap.getTransformRole().trim();
			if (transformRole.equalsIgnoreCase(LEVEL_FEATURE_MAP_ROLE_ONETOONE) == false) {
				continue;
			}
			levelSourceColumns = findColumnsInFeatureMapStarDim(featureMap);
			if (levelSourceColumns != null) {
				break;
			}
		}
		// Now iterate and see if any Levels have the EMPTY role.
		if (levelSourceColumns == null) {
			for (FeatureMap featureMap : levelFeatureMaps) {
				String transformRole = featureMap.getTransformRole().trim();
				if (transformRole.isEmpty() == false) {
					continue;
				}
				levelSourceColumns = findColumnsInFeatureMapStarDim(featureMap);
				if (levelSourceColumns != null) {
					break;
				}
			}
		}
		// if we reach this point and levelSourceColumns is not set, let's take the first
		if (levelSourceColumns == null && levelFeatureMaps.size() > 0) {
			FeatureMap featureMap = levelFeatureMaps.get(0);
			levelSourceColumns = findColumnsInFeatureMapStarDim(featureMap);
		}
		// This path never returns null. A level with nothing usable gives an empty list.
		if (levelSourceColumns == null) {
			levelSourceColumns = Collections.emptyList();
		}
		return levelSourceColumns;
	}

	/**
	 * Returns the source columns associated with the feature map.
	 *
	 * @param featureMap the feature map
	 * @return the columns found for a level which is a STARDIM role, otherwise
	 *         null.
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 */
	private List<Column> findColumnsInFeatureMapStarDim(final FeatureMap featureMap) throws RemoteException, MdException {
		List<Column> levelSourceColumns = null;
		// Iterate and see if any ClassifierMaps have the role
		// "STARDIM"
		List<ClassifierMap> classifierMaps = AssociationListUtil.filteredSnapshot(featureMap.getAssociatedClassifierMaps(true), ClassifierMap.class);
		for (ClassifierMap classifierMap : classifierMaps) {
			String classifierMapRole = classifierMap.getTransformRole().trim();
			if (classifierMapRole.equalsIgnoreCase(LEVEL_FEATURE_MAP_CLASSIFIER_ROLE_STARDIM) == false) {
				continue;
			}
			// The columns come from the feature map's transformation sources, not from the
			// classifier map. The classifier map only qualifies the feature map as STARDIM.
			List<Column> maybe = AssociationListUtil.filteredSnapshot(featureMap.getTransformationSources(true), Column.class);
			if (maybe.size() > 0) {
				levelSourceColumns = maybe;
				break;
			}
		}
		return levelSourceColumns;
	}

	/**
	 * Returns list of columns associated within a list of feature maps.
	 *
	 * @param levelFeatureMaps the feature maps
	 * @return the columns
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 */
	private List<Column> getLevelSourceColumns(List<FeatureMap> levelFeatureMaps) throws RemoteException, MdException {
		// Find the Feature Maps for the Level where the role is ONETOONE.
		// From there get the column associations.
		List<Column> levelSourceColumns = null;
		// A ONETOONE role wins over a blank role. Roles are trimmed and compared ignoring case. A
		// map with no column sources does not count, and the search goes on.
		for (FeatureMap featureMap : levelFeatureMaps) {
			String transformRole = featureMap.getTransformRole().trim();
			if (transformRole.equalsIgnoreCase(LEVEL_FEATURE_MAP_ROLE_ONETOONE) == false) {
				continue;
			}
			List<Column> maybe = AssociationListUtil.filteredSnapshot(featureMap.getFeatureSources(true), Column.class);
			if (maybe.size() > 0) {
				levelSourceColumns = maybe;
				break;
			}
		}

		// Now iterate and see if any signs of the EMPTY role.
		if (levelSourceColumns == null) {
			for (FeatureMap featureMap : levelFeatureMaps) {
				String transformRole = featureMap.getTransformRole().trim();
				if (transformRole.isEmpty() == false) {
					continue;
				}
				List<Column> maybe = AssociationListUtil.filteredSnapshot(featureMap.getFeatureSources(true), Column.class);
				if (maybe.size() > 0) {
					levelSourceColumns = maybe;
					break;
				}
			}
		}
		// This can return null when no ONETOONE or blank-role map has columns. Callers must check
		// for null as well as empty.
		return levelSourceColumns;
	}
	
	/**
	 * Gets the cubemls languages.
	 *
	 * @return the cubemls languages
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 * @throws MetadataException the metadata exception
	 */
	public List<ExportCubeMlsLanguage> getCubeLanguages() throws RemoteException, MdException, MetadataException {
		
		checkClosed();
		
		if (_cubeLanguages == null){
			
			List<ExportCubeMlsLanguage> languages = new ArrayList<ExportCubeMlsLanguage>();
				
			// The first language found is treated as the default (non-MLS) language.
			boolean first = true;
		    List<PropertySet> cubePropertySets = getCubePropertySets();
			for (PropertySet propertySet : cubePropertySets) {
				String propertySetRole = propertySet.getSetRole();
				if (!propertySetRole.equalsIgnoreCase(CUBE_PROPERTYSETROLE_OLAP_UDT)){
		        	continue;
		        }
				List<Property> udts = getSetProperties(propertySet);
		        for (Property udt : udts) {
					String udtName = udt.getPropertyName();
					String udtRole = udt.getPropertyRole();
					if (udtName.equalsIgnoreCase(LANGUAGES_PROPERTYSET_PROPERTYNAME_UDT) && udtRole.equalsIgnoreCase(LANGUAGES_PROPERTYSET_PROPERTYROLE_OLAP_UDT)){
						String defaultValue = udt.getDefaultValue();
						Locale javaLocale = IOMServerUtils.ConvertSASLocaleToJavaLocale(defaultValue);
						// Note that empty ("") suffix is used for default language.
						String fileSuffix = first? "" : defaultValue;
						ExportCubeMlsLanguage language = ExportCubeMlsLanguageFactory.newCubeMlsLanguage(defaultValue, javaLocale, fileSuffix, first);
						languages.add(language);
						first = false;
					}
		        }
				// Only the first property set with the OLAP UDT role is read. Any later sets with
				// that role are ignored.
				break;
			}
			// The list is cached even when empty, so a cube without UDT languages is not queried
			// again until clear().
			_cubeLanguages = languages;
		}
		return _cubeLanguages;
 	}
	
	/**
	 * Gets the property sets for this (OLAP) cube.
	 *
	 * @return the property sets
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 * @throws MetadataException the metadata exception
	 */
	public List<PropertySet> getCubePropertySets() throws RemoteException, MdException, MetadataException {
		
		checkClosed();

		if (_cubePropertySets == null) {
			com.ralnoro.metadata.remote.Cube omrCube = getOmrCube();
			_cubePropertySets = AssociationListUtil.filteredSnapshot(omrCube.getPropertySets(true), PropertySet.class);
		}
		return _cubePropertySets;

	}
	
	/**
	 * Gets the list of properties for a PropertySet.
	 *
	 * @param propertySet the property set
	 * @return the set properties
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 */
	public List<Property> getSetProperties(PropertySet propertySet) throws RemoteException, MdException {
		return AssociationListUtil.filteredSnapshot(propertySet.getSetProperties(true), Property.class);
	}

	/**
	 * Gets the No NWay property.  This property is mainly used to enable NO_NWAY 
	 *
	 * @return the No NWay property
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 * @throws MetadataException the metadata exception
	 */
	public Property getNoNWayProperty() throws RemoteException, MdException, MetadataException {
		checkClosed();
		// The flag records that the lookup was done. A null property is a valid cached result, and
		// the flag keeps it from being looked up again.
		if (_didGetNoNWayProperty) {
			return _noNWayProperty;
		}
		com.ralnoro.metadata.remote.Cube omrCube = getOmrCube();
		List<Property> cubeProperties = getProperties(omrCube);
		for (Property property : cubeProperties) {
			String propertyName = property.getPropertyName();
			boolean isProperty = propertyName.equalsIgnoreCase(CUBE_PROPERTY_NAME_FOR_NO_NWAY);
			if (isProperty) {
				_noNWayProperty = property;
				break;
			}
		}
		_didGetNoNWayProperty = true;
		return _noNWayProperty;
	}

	/**
	 * Gets the NRacks property.
	 *
	 * @return the NRacks property
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 * @throws MetadataException the metadata exception
	 */
	public Property getNRacksProperty() throws RemoteException, MdException, MetadataException {
		checkClosed();
		if (_didGetNRacksProperty) {
			return _nRacksProperty;
		}
		List<Property> nRacksProperties = getNRacksProperties();
		if (nRacksProperties.size() > 0) {
			// Only the first NRACKS property found across all aggregations is used. Aggregations
			// are searched in metadata order.
			_nRacksProperty = nRacksProperties.get(0);
		} else {
			_nRacksProperty = null;
		}
		_didGetNRacksProperty = true;
		return _nRacksProperty;
	}

	/**
	 * Gets the NRacks properties by searching through all the aggregations.  
	 *
	 * @return the NRacks properties
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 * @throws MetadataException the metadata exception
	 */
	public @Nonnull List<Property> getNRacksProperties() throws RemoteException, MdException, MetadataException {
		checkClosed();
		if (_nRacksProperties == null){
			List<Property> nRacksProperties = new ArrayList<Property>();
			List<Aggregation> aggregations = getAggregations();
			for (Aggregation aggr : aggregations) {
				List<Property> aggrProperties = getProperties(aggr);
				for (Property aggrProperty : aggrProperties) {
					String propertyName = aggrProperty.getPropertyName();
					boolean isProperty = propertyName.equalsIgnoreCase(AGGREGATION_PROPERTY_NAME_FOR_NRACKS);
					if (isProperty) {
						nRacksProperties.add(aggrProperty);
					}
				}
			}
			_nRacksProperties = nRacksProperties;
		}
		return _nRacksProperties;
	}

	/**
	 * Gets the properties of this object.  This may perform a second remote call, so cache if possible.
	 *
	 * @param object the object
	 * @return the properties
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 * @throws MetadataException the metadata exception
	 */
	public @Nonnull List<Property> getProperties(Root object) throws RemoteException, MdException, MetadataException {
		checkClosed();
		// The cache is keyed by object identity and equality, so each object's properties are
		// fetched remotely at most once until clear().
		List<Property> aggrProperties = _objectProperties.get(object);
		if (aggrProperties == null) {
			aggrProperties = AssociationListUtil.filteredSnapshot(object.getProperties(true), Property.class);
			_objectProperties.put(object, aggrProperties);
		}
		return aggrProperties;
	}

	/**
	 * Gets the aggregations.
	 *
	 * @return the aggregations
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 * @throws MetadataException the metadata exception
	 */
	public @Nonnull List<Aggregation> getAggregations() throws RemoteException, MdException, MetadataException {

		checkClosed();

		if (_aggregations == null) {
			com.ralnoro.metadata.remote.Cube omrCube = getOmrCube();
			_aggregations = AssociationListUtil.filteredSnapshot(omrCube.getAggregations(true), Aggregation.class);
		}
		return _aggregations;
	}

	/**
	 * Gets a boolean indication of whether or not this cube should be loaded in
	 * NoNWay mode.
	 *
	 * @return true, if checks if is no n way
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 * @throws MetadataException the metadata exception
	 */
	public boolean getIsNoNWay() throws RemoteException, MdException, MetadataException {
		checkClosed();
		if (_isNoNWay == null) {
			_isNoNWay = Boolean.FALSE;
			Property noNWayProperty = getNoNWayProperty();
			if (noNWayProperty != null) {
				String defaultValue = noNWayProperty.getDefaultValue();
				// NO_NWAY is on unless its value is "NO", ignoring case. A missing property leaves
				// it off. Example: "YES" or "Y" gives true, while "no" gives false.
				_isNoNWay = !defaultValue.equalsIgnoreCase(CUBE_PROPERTY_VALUE_FOR_DISABLING_NO_NWAY);
			}
		}
		return _isNoNWay;
	}

	/**
	 * Gets the number of racks from the NRacks property.
	 *
	 * @return the number of racks, 0 if not set.
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 * @throws MetadataException the metadata exception
	 */
	public int getNRacks() throws RemoteException, MdException, MetadataException {
		checkClosed();
		if (_nRacks == null) {
			_nRacks = 0;
			Property nRacksProperty = getNRacksProperty();
			if (nRacksProperty != null) {
				String aggDefaultValue = nRacksProperty.getDefaultValue();
				if (aggDefaultValue != null && aggDefaultValue.trim().length() > 0) {
					// A blank or missing value gives 0. A non-numeric value makes Integer.valueOf
					// throw NumberFormatException, and the cache stays 0 for later calls.
					_nRacks = Integer.valueOf(aggDefaultValue.trim());
				}
			}
		}
		return _nRacks;
	}

	/**
	 * Gets the Racks Updated property.
	 *
	 * @return the Racks Updated property
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 * @throws MetadataException the metadata exception
	 */
	public String getNRacksUpdated() throws RemoteException, MdException, MetadataException {
		checkClosed();
		if (_nRacksUpdated == null) {
			_nRacksUpdated = "";
			Property nRacksProperty = getNRacksProperty();
			if (nRacksProperty != null) {
				String value = nRacksProperty.getMetadataUpdated();
				if (value != null && value.trim().length() > 0) {
					_nRacksUpdated = value.trim();
				}
			}
		}
		return _nRacksUpdated;
	}

	/**
	 * Gets the Racks Created property.
	 *
	 * @return the Racks Created property
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 * @throws MetadataException the metadata exception
	 */
	public String getNRacksCreated() throws RemoteException, MdException, MetadataException {
		checkClosed();
		if (_nRacksCreated == null) {
			_nRacksCreated = "";
			Property nRacksProperty = getNRacksProperty();
			if (nRacksProperty != null) {
				String value = nRacksProperty.getMetadataCreated();
				if (value != null && value.trim().length() > 0) {
					_nRacksCreated = value.trim();
				}
			}
		}
		return _nRacksCreated;
	}

	/**
	 * Get the reach thru tables associated with this Cube.
	 *
	 * @return the reach thru tables
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 * @throws MetadataException the metadata exception
	 */
	public List<DataTable> getReachThruTables() throws RemoteException, MdException, MetadataException {
		checkClosed();
		if (_reachThruTables == null){
			com.ralnoro.metadata.remote.Cube omrCube = getOmrCube();
			_reachThruTables = AssociationListUtil.filteredSnapshot(omrCube.getReachThruTables(true), DataTable.class);
		}
		return _reachThruTables;
	}

	/**
	 * Gets the reach thru table using the Default English Language.
	 *
	 * @return the reach thru table
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 * @throws MetadataException the metadata exception
	 */
	public DataTable getReachThruTable() throws RemoteException, MdException, MetadataException {
		checkClosed();
		DataTable reachThruTable = null;
		// containsKey is used instead of a null check because a null table is cached for cubes
		// without one. This stops repeated remote lookups.
		if (_reachThruTablesByLanguage.containsKey(ExportCubeMlsLanguageFactory.DEFAULT_LANGUAGE_KEY)){
			reachThruTable = _reachThruTablesByLanguage.get(ExportCubeMlsLanguageFactory.DEFAULT_LANGUAGE_KEY);
		}
		else {
			List<DataTable> tables = getReachThruTables();
			if (tables.size() > 0 ) {
				reachThruTable = tables.get(0);
			} else {
				reachThruTable = null;
			}
			_reachThruTablesByLanguage.put(ExportCubeMlsLanguageFactory.DEFAULT_LANGUAGE_KEY, reachThruTable);
		}
		return reachThruTable;
	}

	/**
	 * Gets the detail table using the Default English Language.  The Detail table
	 * is the table that contains the measures in logical STARFACT and NWAY
	 * CUBEs.
	 *
	 * @return the detail table
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 * @throws MetadataException the metadata exception
	 */
	public DataTable getDetailTable() throws RemoteException, MdException, MetadataException {
		checkClosed();
		DataTable detailTable = null;
		if (_detailTablesByLanguage.containsKey(ExportCubeMlsLanguageFactory.DEFAULT_LANGUAGE_KEY)){
			detailTable = _detailTablesByLanguage.get(ExportCubeMlsLanguageFactory.DEFAULT_LANGUAGE_KEY);
		}
		else {
			detailTable = getLoadMapDetailsTable();
			_detailTablesByLanguage.put(ExportCubeMlsLanguageFactory.DEFAULT_LANGUAGE_KEY, detailTable);
		}
		return detailTable;
	}

	/**
	 * Determines the OLAP data type of the cube from its reach thru table and
	 * the role of its load map.
	 *
	 * @return the OLAP data type
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 * @throws MetadataException the metadata exception
	 */
	public OLAPDataType getOlapDataType() throws RemoteException, MdException, MetadataException {

		checkClosed();

		if (_olapDataType == null) {

			DataTable reachThruTable = getReachThruTable();
			// Having a reach-thru table takes precedence over the load map role. Such a cube is
			// DRILL whatever its transformation role.
			if (reachThruTable != null) {
				_olapDataType = OLAPDataType.DRILL;
			} else {
				String transformRole = getTransformRole();
				// The load map role is compared ignoring case: NWAY gives NWAY, STARFACT gives
				// STAR, and anything else gives OTHERS.
				if (TRANSFORMATION_ROLE_VALUE_FOR_NWAY.equalsIgnoreCase(transformRole)) {
					_olapDataType = OLAPDataType.NWAY;
				} else if (TRANSFORMATION_ROLE_VALUE_FOR_STARFACT.equalsIgnoreCase(transformRole)) {
					_olapDataType = OLAPDataType.STAR;
				} else {
					_olapDataType = OLAPDataType.OTHERS;
				}
			}
		}
		return _olapDataType;
	}
	
	/**
	 * Get the Cube Load Map.
	 *
	 * @return the cube load map
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 * @throws MetadataException the metadata exception
	 */
	public ClassifierMap getCubeLoadMap() throws RemoteException, MdException, MetadataException {
		checkClosed();
		if (_didGetCubeLoadMap) {
			return _cubeLoadMap;
		}
		com.ralnoro.metadata.remote.Cube omrCube = getOmrCube();
		List<ClassifierMap> loadMaps = AssociationListUtil.filteredSnapshot(omrCube.getTargetClassifierMaps(true), ClassifierMap.class);
		// Only the first target classifier map is treated as the cube load map.
		if (loadMaps != null && loadMaps.size() > 0) {
			_cubeLoadMap = loadMaps.get(0);
		} else {
			_cubeLoadMap = null;
		}
		_didGetCubeLoadMap = true;
		return _cubeLoadMap;
	}

	/**
	 * Gets the role on the TargetTransformation
	 *
	 * @return the role on the TargetTransformation
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 * @throws MetadataException the metadata exception
	 */
	public String getTransformRole() throws RemoteException, MdException, MetadataException {
		checkClosed();
		if (_transformRole == null) {
			// With no load map the role stays null and is looked up again on the next call.
			ClassifierMap loadMap = getCubeLoadMap();
			if (loadMap != null) {
				_transformRole = loadMap.getTransformRole();
			}
		}
		return _transformRole;
	}

	/**
	 * Gets the load map details tables.
	 *
	 * @return the load map details tables
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 * @throws MetadataException the metadata exception
	 */
	public List<DataTable> getLoadMapDetailsTables() throws RemoteException, MdException, MetadataException {

		checkClosed();

		if (_loadMapDetailsTables == null) {

			ClassifierMap loadMap = getCubeLoadMap();

			if (loadMap != null) {
				_loadMapDetailsTables = AssociationListUtil.filteredSnapshot(loadMap.getClassifierSources(true), DataTable.class);
			} else {
				// Without a load map the list is empty, never null, so callers can index-check it
				// safely.
				_loadMapDetailsTables = Collections.emptyList();
			}
		}
		return _loadMapDetailsTables;
	}

	/**
	 * Gets load map details table using the default English Language.
	 *
	 * @return the load map details table
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 * @throws MetadataException the metadata exception
	 */
	public DataTable getLoadMapDetailsTable() throws RemoteException, MdException, MetadataException {

		checkClosed();

		DataTable detailsTable = null;
		if (_loadMapDetailTablesByLanguage.containsKey(ExportCubeMlsLanguageFactory.DEFAULT_LANGUAGE_KEY)){
			detailsTable = _loadMapDetailTablesByLanguage.get(ExportCubeMlsLanguageFactory.DEFAULT_LANGUAGE_KEY);
		}
		else {
			List<DataTable> tables = getLoadMapDetailsTables();
			if (tables.size() > 0 ) {
				detailsTable = tables.get(0);
			} else {
				detailsTable = null;
			}
			_loadMapDetailTablesByLanguage.put(ExportCubeMlsLanguageFactory.DEFAULT_LANGUAGE_KEY, detailsTable);
		}
		return detailsTable;
	}

	/**
	 * Gets the mapping of Measures/Levels to output column references.
	 *
	 * @param language the language
	 * @return the output column references
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 * @throws MetadataException the metadata exception
	 */
	public Map<Object, List<ExportOutputColumnDef>> getOutputColumnReferences(final ExportCubeMlsLanguage language) throws RemoteException, MdException, MetadataException {

		checkClosed();

		// The mapping is built on the first call and reused afterwards. The language passed to
		// later calls does not rebuild it; only clear() does.
		if (_outputColumnReferences == null) {
			Map<Object, List<ExportOutputColumnDef>> outputColumns = new LinkedHashMap<Object, List<ExportOutputColumnDef>>();

			// Measures
			DataTable detailsTable = getDetailTable(language);
			List<Measure> measures = getMeasures();
			getMeasureColumnDefs(outputColumns, detailsTable, measures);

			// Level columns of every dimension except the measures dimension.
			List<Dimension> dimensions = getDimensions();
			for (Dimension dimension : dimensions) {
				String dimensionType = dimension.getDimensionType();
				// The measures dimension is skipped because its members were already added above
				// as measures. The type is compared exactly, not ignoring case.
				if (dimensionType.equals(DIMENSION_TYPE_OF_MEASURES)) {
					continue;
				}
				getDimensionColumnDefs(outputColumns, dimension);
			}
			_outputColumnReferences = outputColumns;
		}
		return _outputColumnReferences;
	}

	/**
	 * Gets the measures.
	 *
	 * @return the measures
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 * @throws MetadataException the metadata exception
	 */
	public List<Measure> getMeasures() throws RemoteException, MdException, MetadataException {

		checkClosed();

		if (_measures == null) {
			com.ralnoro.metadata.remote.Cube omrCube = getOmrCube();
			_measures = AssociationListUtil.filteredSnapshot(omrCube.getMeasures(true), Measure.class);
		}
		return _measures;
	}

	/**
	 * For each measure, find the measure source column.
	 *
	 * @param outputColumns    the output columns
	 * @param detailsTable     the details table
	 * @param measures the measures
	 * @throws RemoteException the remote exception
	 * @throws MdException     the md exception
	 * @throws MetadataException the metadata exception
	 */
	private void getMeasureColumnDefs(Map<Object, List<ExportOutputColumnDef>> outputColumns, DataTable detailsTable,
			List<Measure> measures) throws RemoteException, MdException, MetadataException {

		for (Measure measure : measures) {
			
			// Check to see if the measure is a calculated measure
			StringBuffer format = new StringBuffer();
			// The call is made for the format only. A calculated measure's FORMAT_STRING overrides
			// the measure's own SAS format below.
			getCalculatedMeasureColumns(measure, null /* StringBuffer expressionText */, null /*Map<String, Object> dictionary */, null /*Map<String, String> mapNamesToTemplateKeys */, null /* StringBuffer template */, format);
			
			// Use the source column of the measure for the column name, if there is one
			Column measureSourceColumn = getMeasureSourceColumn(measure);
			// A measure's own source column takes precedence. Otherwise the measure's column name
			// is used and is assumed to live in the details table.
			String sasColumnName = measureSourceColumn == null ? measure.getColumnName() : measureSourceColumn.getSASColumnName();
			
			// Use the table of the source column, otherwise the details table
			String tableName = measureSourceColumn == null ? detailsTable.getTableName() : measureSourceColumn.getTable().getTableName();

			// Retrieve the format of the measure. If it was the format of a calculated measure, then use that format
			String sasFormat = format.length() > 0 ? format.toString() : measure.getSASFormat();
			List<ExportOutputColumnDef> resources = new ArrayList<ExportOutputColumnDef>();
			// Each measure maps to a one-element list. A measure listed twice keeps only its last
			// def.
			outputColumns.put(measure, resources);
			ExportOutputColumnDef def = new ExportOutputColumnDef(tableName, sasColumnName, sasFormat, measureSourceColumn, "MEASURE");
			resources.add(def);
		}
	}

	/**
	 * Gets the dimensions.
	 *
	 * @return the dimensions
	 * @throws RemoteException the remote exception
	 * @throws MdException     the md exception
	 * @throws MetadataException the metadata exception
	 */
	public List<Dimension> getDimensions() throws RemoteException, MdException, MetadataException {

		checkClosed();

		if (_dimensions == null) {

			com.ralnoro.metadata.remote.Cube omrCube = getOmrCube();
			_dimensions = AssociationListUtil.filteredSnapshot(omrCube.getDimensions(true), Dimension.class);
		}
		return _dimensions;
	}

	/**
	 * Returns the Columns for this dimension.
	 *
	 * @param outputColumns the output columns
	 * @param dimension the dimension
	 * @return the List of Hierarchies
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 * @throws MetadataException the metadata exception
	 */
	private List<Hierarchy> getDimensionColumnDefs(Map<Object, List<ExportOutputColumnDef>> outputColumns, Dimension dimension)
			throws RemoteException, MdException, MetadataException {

		List<Hierarchy> hierarchies = getHierarchies(dimension);
		for (Hierarchy hierarchy : hierarchies) {

			List<ExportHierarchyColumnDef> levelMemberColumnDefs = getHierarchyColumnDefs(dimension, hierarchy);
			if (levelMemberColumnDefs != null && levelMemberColumnDefs.size() > 0) {
				for (ExportHierarchyColumnDef memberColumnDef : levelMemberColumnDefs) {
					// Keys are hierarchy column defs, so a def already present from another
					// hierarchy is not added twice.
					if (outputColumns.containsKey(memberColumnDef) == false) {
						Column col = memberColumnDef.getCol();
						ExportOutputColumnDef def = new ExportOutputColumnDef(col.getTable().getTableName(), col.getSASColumnName(), col.getSASFormat(), col, "LEVEL");
						outputColumns.put(memberColumnDef, Collections.singletonList(def));
					}
				}
			}
		}
		return hierarchies;
	}

	/**
	 * Returns the Hierarchies for this dimension.
	 *
	 * @param dimension the dimension
	 * @return the Hierarchies for this dimension
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 * @throws MetadataException the metadata exception
	 */
	public List<Hierarchy> getHierarchies(Dimension dimension) throws RemoteException, MdException, MetadataException {
		checkClosed();
		List<Hierarchy> hierarchies = _dimHierarchies.get(dimension);
		if (hierarchies == null) {
			hierarchies = AssociationListUtil.filteredSnapshot(dimension.getHierarchies(true), Hierarchy.class);
			_dimHierarchies.put(dimension, hierarchies);
		}
		return hierarchies;
	}

	/**
	 * Returns the HierarchyColumndefs definitions.
	 *
	 * @param dimension the dimension
	 * @param hierarchy the hierarchy
	 * @return the HierarchyColumndefs definitions
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 * @throws MetadataException the metadata exception
	 */
	public List<ExportHierarchyColumnDef> getHierarchyColumnDefs(Dimension dimension, Hierarchy hierarchy) throws RemoteException, MdException, MetadataException {

		com.ralnoro.metadata.remote.Cube cube = getOmrCube();
		checkClosed();

		List<ExportHierarchyColumnDef> hierColumnDefs = _hierColumnDefs.get(hierarchy);
		if (hierColumnDefs == null) {

			hierColumnDefs = new ArrayList<ExportHierarchyColumnDef>();
			List<Level> levels = getLevels(hierarchy);
			// levelOrd is 1-based and counts every level in the hierarchy. A level without source
			// columns is skipped but still uses up its ordinal, so ordinals can have gaps.
			// Example: levels A, B, C where B has no columns give defs with ordinals 1 and 3.
			for (int levelOrd = 1; levelOrd <= levels.size(); levelOrd++) {

				Level level = levels.get(levelOrd - 1);

				List<Column> levelSourceColumns = getLevelSourceColumns(level);

				if (levelSourceColumns != null && levelSourceColumns.size() > 0) {
					// Only the first source column of a level is used, even when the level maps to
					// several.
					Column column = levelSourceColumns.get(0);
					ExportHierarchyColumnDefImpl columnLevelDef = new ExportHierarchyColumnDefImpl(cube, dimension, hierarchy, level, column, levelOrd);
					hierColumnDefs.add(columnLevelDef);
				}
			}
			_hierColumnDefs.put(hierarchy, hierColumnDefs);
		}
		return hierColumnDefs;
	}

	/**
	 * Returns a List of Levels for this Hierarchy.
	 *
	 * @param hierarchy the hierarchy
	 * @return the levels
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 * @throws MetadataException the metadata exception
	 */
	public List<Level> getLevels(Hierarchy hierarchy) throws RemoteException, MdException, MetadataException {
		checkClosed();
		List<Level> levels = _hierLevels.get(hierarchy);
		if (levels == null) {
			levels = AssociationListUtil.filteredSnapshot(hierarchy.getLevels(true), Level.class);
			_hierLevels.put(hierarchy, levels);
		}
		return levels;
	}

	/**
	 * Returns a List of Columns for this DataTable.
	 *
	 * @param table the table
	 * @return the columns
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 * @throws MetadataException the metadata exception
	 */
	public List<Column> getColumns(DataTable table) throws RemoteException, MdException, MetadataException {
		checkClosed();
		List<Column> columns = _tableColumns.get(table);
		if (columns == null) {
			columns = AssociationListUtil.filteredSnapshot(table.getColumns(true), Column.class);
			_tableColumns.put(table, columns);
		}
		return columns;
	}
	
	/**
	 * Returns a List of Custom Associations for a Dimension, such as OlapKey,
	 * DimKey, FactKey, etc. The list is retrieved by issuing a remote call, so
	 * it should be cached.
	 *
	 * @param dimension the dimension
	 * @return the custom associations
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 * @throws MetadataException the metadata exception
	 */
	public List<CustomAssociation> getCustomAssociations(Dimension dimension) throws RemoteException, MdException, MetadataException {
		checkClosed();
		List<CustomAssociation> dimCustomAssociations = _dimCustomAssocs.get(dimension);
		if (dimCustomAssociations == null) {
			dimCustomAssociations = AssociationListUtil.filteredSnapshot(dimension.getCustomAssociations(true), CustomAssociation.class);
			_dimCustomAssocs.put(dimension, dimCustomAssociations);
		}
		return dimCustomAssociations;
	}
	
	/**
	 * Gets the library for the table.
	 *
	 * @param dataTable the data table
	 * @return the library
	 * @throws RemoteException the remote exception
	 * @throws MdException     the md exception
	 */
	public static SASLibrary getLibrary(DataTable dataTable) throws RemoteException, MdException {

		RelationalSchema tablePackage = dataTable.getTablePackage();
		SASLibrary library = null;
		// A DatabaseSchema resolves to the first SASLibrary that uses it. Any other package type,
		// or none, gives null.
		if (tablePackage instanceof SASLibrary) {
			library = (SASLibrary) tablePackage;
		} else if (tablePackage instanceof DatabaseSchema) {
			final DatabaseSchema dbSchema = (DatabaseSchema) tablePackage;
			final List<SASLibrary> usedByPackages = AssociationListUtil.filteredSnapshot(dbSchema.getUsedByPackages(true), SASLibrary.class);
			if (usedByPackages.isEmpty() == false) {
				library = usedByPackages.get(0);
			} else {
				library = null;
			}
		} else {
			library = null;
		}
		return library;
	}

	/**
	 * Gets the ServerContext for the SASLibrary or DatabaseSchema.
	 *
	 * @param schema the schema
	 * @return the ServerContext
	 * @throws RemoteException the remote exception
	 * @throws MdException     the md exception
	 */
	public static ServerContext getServerContext(RelationalSchema schema) throws RemoteException, MdException {
		final AssociationList associations = schema.getDeployedComponents(true);
		final List<ServerContext> serverContexts = AssociationListUtil.filteredSnapshot(associations, ServerContext.class);
		ServerContext serverContext;
		// When several server contexts are deployed, the first one is used.
		if (serverContexts.size() > 0) {
			serverContext = serverContexts.get(0);
		} else {
			serverContext = null;
		}
		return serverContext;
	}

	/**
	 * Gets a boolean indication of whether or not this cube should be loaded as
	 * an incremental update or the default Append mode.
	 *
	 * @return true, if checks if we should load an incremental update.
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 * @throws MetadataException the metadata exception
	 */
	public boolean getIsIncrementalUpdated() throws MetadataException, RemoteException, MdException {
		boolean incrementalUpdate = false;
		boolean noNWay = getIsNoNWay();
		// In NO_NWAY mode the load is never incremental. Otherwise more than one rack, or a rack
		// property updated after it was created, makes it incremental. Example: nRacks 3 gives
		// true; nRacks 1 with equal created and updated values gives false.
		if (noNWay == false) {
			int nRacks = getNRacks();
			if (nRacks > 1) {
				incrementalUpdate = true;
			} else if (getNRacksUpdated().equals(getNRacksCreated()) == false) {
				incrementalUpdate = true;
			}
		}
		return incrementalUpdate;
	}

	/**
	 * Ensures the logical servers of the server contexts of the OlapSchema's
	 * deployed data package are loaded.
	 *
	 * @param owningOlapSchema the owning OLAP schema
	 * @throws MetadataException the metadata exception
	 */
	public static void ensureAllLogicalServersLoaded(OlapSchema owningOlapSchema) throws MetadataException {
		try {

			final boolean toServerForSCs = true;
			final boolean toServerForLSs = true;

			// Schemas that are not OMA-backed are left alone without error.
			if (owningOlapSchema instanceof OMAOlapSchema) {
				final DeployedDataPackage ddPkg = (DeployedDataPackage) ((OMAOlapSchema) owningOlapSchema).getOMAObject();
				final List<ServerContext> serverContexts = AssociationListUtil.filteredSnapshot(ddPkg.getDeployedComponents(toServerForSCs), ServerContext.class);
				for (ServerContext sc : serverContexts) {
					// The snapshots are discarded. These calls run only so the server contexts and
					// their logical servers are fetched from the server.
					AssociationListUtil.filteredSnapshot(sc.getUsingComponents(toServerForLSs), LogicalServer.class);
				}
			}
		} catch (RemoteException e) {
			throw new MetadataException(e);
		} catch (MdException e) {
			throw new MetadataException(e);
		}
	}

	/**
	 * Gets the time stamp cube created.
	 *
	 * @return the time stamp cube created
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 * @throws MetadataException the metadata exception
	 */
	public String getTimeStampCubeCreated() throws RemoteException, MdException, MetadataException {
		com.ralnoro.metadata.remote.Cube omrCube = getOmrCube();
		return omrCube.getMetadataCreated();
	}

	/**
	 * Gets the time stamp cube updated.
	 *
	 * @return the time stamp cube updated
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 * @throws MetadataException the metadata exception
	 */
	public String getTimeStampCubeUpdated() throws RemoteException, MdException, MetadataException {
		com.ralnoro.metadata.remote.Cube omrCube = getOmrCube();
		return omrCube.getMetadataUpdated();
	}

	/**
	 * Gets the time stamp data loaded.
	 *
	 * @return the time stamp data loaded
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 * @throws MetadataException the metadata exception
	 */
	public String getTimeStampDataLoaded() throws RemoteException, MdException, MetadataException {
		return getNRacksCreated();
	}

	/**
	 * Gets the time stamp data updated.
	 *
	 * @return the time stamp data updated
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 * @throws MetadataException the metadata exception
	 */
	public String getTimeStampDataUpdated() throws RemoteException, MdException, MetadataException {
		return getNRacksUpdated();
	}
	
	/**
	 * Get the reach thru tables associated with this Cube for the Locale of the corresponding MLS.
	 *
	 * @param language the language
	 * @return the reach thru table
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 * @throws MetadataException the metadata exception
	 */
	public DataTable getReachThruTable(final ExportCubeMlsLanguage language) throws RemoteException, MdException, MetadataException {
		
		checkClosed();
		
		DataTable reachThruTable = null;
		if (language == null || language == ExportCubeMlsLanguageFactory.DEFAULT_LANGUAGE_KEY){
			reachThruTable = getReachThruTable();
		}
		else if (_reachThruTablesByLanguage.containsKey(language)){
			reachThruTable = _reachThruTablesByLanguage.get(language);
		}
		else {
			// Without a default reach-thru table there is nothing to translate, so null is cached
			// for this language.
			reachThruTable = getMlsTable(getReachThruTable(), language);
			_reachThruTablesByLanguage.put(language, reachThruTable);
		}
		
		return reachThruTable;
	}

	/**
	 * Get the detail table associated with this Cube for the Locale of the language parameter
	 *
	 * @param language the language
	 * @return the detail table
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 * @throws MetadataException the metadata exception
	 */
	public DataTable getDetailTable(final ExportCubeMlsLanguage language) throws RemoteException, MdException, MetadataException {
		
		checkClosed();
		
		DataTable detailTable = null;
		if (language == null || language == ExportCubeMlsLanguageFactory.DEFAULT_LANGUAGE_KEY) {
			detailTable = getDetailTable();
		}
		else if (_detailTablesByLanguage.containsKey(language)) {
			detailTable = _detailTablesByLanguage.get(language);
		}
		else {
			detailTable = getMlsTable(getDetailTable(), language);
			_detailTablesByLanguage.put(language, detailTable);
		}
		
		return detailTable;
	}

	/**
	 * Get the detail table associated with this Cube for the Locale of the language parameter
	 *
	 * @param language the language
	 * @return the detail table
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 * @throws MetadataException the metadata exception
	 */
	public DataTable getLoadMapDetailsTable(final ExportCubeMlsLanguage language) throws RemoteException, MdException, MetadataException {
		
		checkClosed();
		
		DataTable detailsTable = null;
		if (language == null || language == ExportCubeMlsLanguageFactory.DEFAULT_LANGUAGE_KEY) {
			detailsTable = getLoadMapDetailsTable();
		}
		else if (_loadMapDetailTablesByLanguage.containsKey(language)) {
			detailsTable = _loadMapDetailTablesByLanguage.get(language);
		}
		else {
			detailsTable = getMlsTable(getLoadMapDetailsTable(), language);
			_loadMapDetailTablesByLanguage.put(language, detailsTable);
		}
		
		return detailsTable;
	}
	
	/**
	 * Gets the dimension table key column references.
	 *
	 * @param language the language
	 * @return Map of Dimension to dimension table key column references.
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 * @throws MetadataException the metadata exception
	 */
	public Map<Dimension,ExportOutputColumnDef> getDimKeyColumnReferences(final ExportCubeMlsLanguage language) throws RemoteException, MdException, MetadataException {
		checkClosed();
		if (_dimKeyColumnReferences == null) {
			Map<Dimension, ExportOutputColumnDef> dimKeyColumns = new LinkedHashMap<Dimension, ExportOutputColumnDef>();
			List<Dimension> dimensions = getDimensions();
			for (Dimension dimension : dimensions) {
				String dimensionType = dimension.getDimensionType();
				if (dimensionType.equals(DIMENSION_TYPE_OF_MEASURES)) {
					continue;
				}
				List<CustomAssociation> dimCustomAssocs = getCustomAssociations(dimension);
				if (dimCustomAssocs.isEmpty() == false) {
					getDimKeyColumnDefs(dimKeyColumns, dimension, language);
				}
			}
			_dimKeyColumnReferences = dimKeyColumns;
		}
		return _dimKeyColumnReferences;
	}

	/**
	 * Gets the dim key columns for a dimension.
	 *
	 * @param dimKeyColumns the dim key columns
	 * @param dimension the dimension
	 * @param language the language
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 * @throws MetadataException the metadata exception
	 */
	private void getDimKeyColumnDefs(Map<Dimension, ExportOutputColumnDef> dimKeyColumns, Dimension dimension, ExportCubeMlsLanguage language) throws RemoteException, MdException, MetadataException {
		final List<Column> foundDimKeyColumns = getDimKeyColumns(dimension, language);
		// A dimension must resolve to exactly one dim key column. Zero columns and several columns
		// each raise their own MetadataException.
		if (foundDimKeyColumns.size() == 0) {
			com.ralnoro.metadata.remote.Cube omrCube = getOmrCube();
			throw new MetadataException(getMsgCouldNotFindDimTableKey(omrCube, dimension));
		}
		else if (foundDimKeyColumns.size() != 1) {
			com.ralnoro.metadata.remote.Cube omrCube = getOmrCube();
			throw new MetadataException(getMsgMoreThanOneColumnForDimTableKey(omrCube, dimension));
		} 
		for (Column dimKeyColumn : foundDimKeyColumns) {
			if (dimKeyColumn == null) {
				com.ralnoro.metadata.remote.Cube omrCube = getOmrCube();
				throw new MetadataException(getMsgCouldNotFindDimTableKeyColumn(omrCube, dimension));
			} 
			// The first def for a dimension is kept, and later ones are ignored.
			if (dimKeyColumns.containsKey(dimension) == false) {
				ExportOutputColumnDef def = new ExportOutputColumnDef(dimKeyColumn.getTable().getTableName(), dimKeyColumn.getSASColumnName(), dimKeyColumn.getSASFormat(), dimKeyColumn, "DIMKEY");
				dimKeyColumns.put(dimension, def);
			}
		}
	}
	
	/**
	 * Get the Dimension Columns that contain the dimension join key for a particular Language
	 *
	 * @param dimension the dimension
	 * @param language the language
	 * @return Columns in a dimension that match the key of the join.
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 * @throws MetadataException the metadata exception
	 */
	public List<Column> getDimKeyColumns(Dimension dimension, ExportCubeMlsLanguage language) throws RemoteException, MdException, MetadataException {
		checkClosed();
		List<Column> dimKeyColumns = null;
		// The default language is recognized by reference, so only the factory's
		// DEFAULT_LANGUAGE_KEY instance or null take this branch.
		if (language == null || language == ExportCubeMlsLanguageFactory.DEFAULT_LANGUAGE_KEY) {
			dimKeyColumns = getDimKeyColumns(dimension);
		}
		else {
			Map<Dimension, List<Column>> dimKeyColumnsByDimension = _dimKeyColumnsByLanguage.get(language);
			if (dimKeyColumnsByDimension != null) {
				dimKeyColumns = dimKeyColumnsByDimension.get(dimension);
			}
			// Per-language key columns are derived from the default-language columns by name, and
			// cached under the language and then the dimension.
			if (dimKeyColumns == null) {
				List<Column> defaultDimKeyColumns = getDimKeyColumns(dimension);
				dimKeyColumns = getMlsColumns(language, defaultDimKeyColumns);
				if (dimKeyColumnsByDimension == null) {
					dimKeyColumnsByDimension = new LinkedHashMap<Dimension, List<Column>>();
					_dimKeyColumnsByLanguage.put(language, dimKeyColumnsByDimension);
				}
				dimKeyColumnsByDimension.put(dimension, dimKeyColumns);
			}
		}
		return dimKeyColumns;
	}
	
	/**
	 * Get the Dimension Columns that contain the dimension join key using the Default English Language
	 *
	 * @param dimension the dimension
	 * @return Columns in a dimension that match the key of the join.
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 * @throws MetadataException the metadata exception
	 */
	public List<Column> getDimKeyColumns(Dimension dimension) throws RemoteException, MdException, MetadataException {
		checkClosed();
		Map<Dimension, List<Column>> defaultDimKeyColumnsByDimension = _dimKeyColumnsByLanguage.get(ExportCubeMlsLanguageFactory.DEFAULT_LANGUAGE_KEY);
		List<Column> dimKeyColumns = null;
		if (defaultDimKeyColumnsByDimension != null) {
			dimKeyColumns = defaultDimKeyColumnsByDimension.get(dimension);
		}
		if (dimKeyColumns == null) {
			List<CustomAssociation> dimCustomAssocs = getCustomAssociations(dimension);
			for (CustomAssociation dimCustomAssoc : dimCustomAssocs) {
				String partnerName = dimCustomAssoc.getPartnerName();
				// The first custom association whose partner name is DimKeyDimension, ignoring
				// case, supplies the key columns.
				boolean isDimKey = partnerName.equalsIgnoreCase(PARTNERNAME_DIM_KEY_DIMENSION);
				if (isDimKey) {
					dimKeyColumns = AssociationListUtil.filteredSnapshot(dimCustomAssoc.getAssociatedObjects(true), Column.class);
					break;
				}
			}
			if (dimKeyColumns == null) {
				dimKeyColumns = Collections.emptyList();
			}
			if (defaultDimKeyColumnsByDimension == null) {
				defaultDimKeyColumnsByDimension = new LinkedHashMap<Dimension, List<Column>>();
				_dimKeyColumnsByLanguage.put(ExportCubeMlsLanguageFactory.DEFAULT_LANGUAGE_KEY, defaultDimKeyColumnsByDimension);
			}
			defaultDimKeyColumnsByDimension.put(dimension, dimKeyColumns);
		}
		return dimKeyColumns;
	}

	/**
	 * Gets the fact Table-Dimension key column references.
	 *
	 * @param language the language
	 * @return Map of Dimension to fact Table-Dimension key column references.
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 * @throws MetadataException the metadata exception
	 */
	public Map<Dimension,ExportOutputColumnDef> getFactKeyColumnReferences(final ExportCubeMlsLanguage language) throws RemoteException, MdException, MetadataException {
		checkClosed();
		if (_factKeyColumnReferences == null) {
			Map<Dimension, ExportOutputColumnDef> factKeyColumns = new LinkedHashMap<Dimension, ExportOutputColumnDef>();
			DataTable detailsTable = getDetailTable(language);
			List<Dimension> dimensions = getDimensions();
			for (Dimension dimension : dimensions) {
				String dimensionType = dimension.getDimensionType();
				if (dimensionType.equals(DIMENSION_TYPE_OF_MEASURES)) {
					continue;
				}
				List<CustomAssociation> dimCustomAssocs = getCustomAssociations(dimension);
				if (dimCustomAssocs.isEmpty() == false) {
					getFactKeyColumnDefs(factKeyColumns, dimension, language, detailsTable);
				}
			}
			_factKeyColumnReferences = factKeyColumns;
		}
		return _factKeyColumnReferences;
	}

	/**
	 * Gets the fact key columns for a dimension.
	 *
	 * @param factKeyColumns the fact key columns
	 * @param dimension the dimension
	 * @param language the language
	 * @param detailsTable the details table
	 * @throws RemoteException      the remote exception
	 * @throws MdException          the md exception
	 * @throws MetadataException the metadata exception
	 */
	private void getFactKeyColumnDefs(Map<Dimension,ExportOutputColumnDef> factKeyColumns, Dimension dimension, ExportCubeMlsLanguage language, DataTable detailsTable) throws RemoteException, MdException, MetadataException {
		final List<Column> foundFactKeyColumns = getFactKeyColumns(dimension, detailsTable, language);
		// As with dim keys, exactly one fact key column is required per dimension.
		if (foundFactKeyColumns.size() == 0) {
			com.ralnoro.metadata.remote.Cube omrCube = getOmrCube();
			throw new MetadataException(getMsgCouldNotFindFactTableKey(omrCube, dimension));
		}
		if (foundFactKeyColumns.size() != 1) {
			com.ralnoro.metadata.remote.Cube omrCube = getOmrCube();
			throw new MetadataException(getMsgMoreThanOneColumnForFactTableKey(omrCube, dimension));
		}
		for (Column factKeyColumn : foundFactKeyColumns) {
			if (factKeyColumn == null) {
				com.ralnoro.metadata.remote.Cube omrCube = getOmrCube();
				throw new MetadataException(getMsgCouldNotFindFactTableKeyColumn(omrCube, dimension));
			}
			if (factKeyColumns.containsKey(dimension) == false) {
				ExportOutputColumnDef def = new ExportOutputColumnDef(factKeyColumn.getTable().getTableName(), factKeyColumn.getSASColumnName(), factKeyColumn.getSASFormat(),	factKeyColumn, "FACTKEY");
				factKeyColumns.put(dimension, def);
			}
		}
	}

	/**
	 * Get the Detail Table Columns that contain the dimension join key for a particular Language
	 *
	 * @param dimension the dimension
	 * @param detailsTable the details table
	 * @param language the language
	 * @return Columns in a dimension that match the key of the join.
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 * @throws MetadataException the metadata exception
	 */
	public List<Column> getFactKeyColumns(Dimension dimension, DataTable detailsTable, ExportCubeMlsLanguage language) throws RemoteException, MdException, MetadataException {
		
		checkClosed();
		
		List<Column> factKeyColumns = null;
		if (language == null || language == ExportCubeMlsLanguageFactory.DEFAULT_LANGUAGE_KEY) {
			factKeyColumns = getFactKeyColumns(dimension, detailsTable);
		}
		else {
			Map<Dimension, List<Column>> factKeyColumnsByDimension = _factKeyColumnsByLanguage.get(language);
			if (factKeyColumnsByDimension != null) {
				factKeyColumns = factKeyColumnsByDimension.get(dimension);
			}
			if (factKeyColumns == null) {
				List<Column> defaultFactKeyColumns = getFactKeyColumns(dimension, detailsTable);
				factKeyColumns = getMlsColumns(language, defaultFactKeyColumns);
				if (factKeyColumnsByDimension == null) {
					factKeyColumnsByDimension = new LinkedHashMap<Dimension, List<Column>>();
					_factKeyColumnsByLanguage.put(language, factKeyColumnsByDimension);
				}
				factKeyColumnsByDimension.put(dimension, factKeyColumns);
			}
		}
		return factKeyColumns;
	}

	/**
	 * Gets the fact key columns for a dimension using the default English Language
	 *
	 * @param dimension the dimension
	 * @param detailsTable the details table
	 * @return Columns in a dimension that match the key of the join.
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 * @throws MetadataException the metadata exception
	 */
	public List<Column> getFactKeyColumns(Dimension dimension, DataTable detailsTable) throws RemoteException, MdException, MetadataException {
		
		checkClosed();
		
		Map<Dimension, List<Column>> defaultFactKeyColumnsByDimension = _factKeyColumnsByLanguage.get(ExportCubeMlsLanguageFactory.DEFAULT_LANGUAGE_KEY);
		List<Column> factKeyColumns = null;
		if (defaultFactKeyColumnsByDimension != null) {
			factKeyColumns = defaultFactKeyColumnsByDimension.get(dimension);
		}
		if (factKeyColumns == null) {
			// Typically the FactKey is found with a CustomAssociation to the Dimension object.
			// However, with a SharedDimension (of type = "SharedDimension", then we must check
			// the corresponding ReferencedObject.
			String publicType = dimension.getPublicType();
			// A shared dimension keeps its fact key on its referenced objects, not on its own
			// custom associations. The first FactKeyDimension association found there is used.
			if (publicType.equalsIgnoreCase(PUBLICTYPE_SHARED_DIMENSION)) {
				final AssociationList refObjALs = dimension.getReferencedObjects(true);
				final List<CustomAssociation> refObjs = AssociationListUtil.filteredSnapshot(refObjALs, CustomAssociation.class);
				for (CustomAssociation refObj : refObjs) {
					String partnerName = refObj.getPartnerName();
					boolean isFactKey = partnerName.equalsIgnoreCase(PARTNERNAME_FACT_KEY_DIMENSION);
					if (isFactKey) {
						final List<Column> sharedDimKeys = AssociationListUtil.filteredSnapshot(refObj.getAssociatedObjects(true), Column.class);
						factKeyColumns = sharedDimKeys;
						break;
					}
				}
			} else {
				List<CustomAssociation> dimCustomAssocs = getCustomAssociations(dimension);
				for (CustomAssociation dimCustomAssoc : dimCustomAssocs) {
					String partnerName = dimCustomAssoc.getPartnerName();
					boolean isFactKey = partnerName.equalsIgnoreCase(PARTNERNAME_FACT_KEY_DIMENSION);
					// There is no break here, so when several FactKeyDimension associations exist,
					// the last one wins.
					if (isFactKey) {
						factKeyColumns = AssociationListUtil.filteredSnapshot(dimCustomAssoc.getAssociatedObjects(true), Column.class);
					}
				}
			}
			// An empty list is cached so a dimension without a fact key is not looked up again.
			// The caller then raises the "could not find" error.
			if (factKeyColumns == null) {
				factKeyColumns = Collections.emptyList();
			}
			if (defaultFactKeyColumnsByDimension == null) {
				defaultFactKeyColumnsByDimension = new LinkedHashMap<Dimension, List<Column>>();
				_factKeyColumnsByLanguage.put(ExportCubeMlsLanguageFactory.DEFAULT_LANGUAGE_KEY, defaultFactKeyColumnsByDimension);
			}
			defaultFactKeyColumnsByDimension.put(dimension, factKeyColumns);
		}
		return factKeyColumns;
	}
	
	/**
	 * Returns the MLS table from a default non-MLS table for the language's locale.
	 *
	 * @param dataTable the data table
	 * @param language the language
	 * @return the mls table, or null for a null data table
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 */
	private DataTable getMlsTable(DataTable dataTable, ExportCubeMlsLanguage language) throws RemoteException, MdException {

		if (dataTable == null) {
			return null;
		}
		DataTable foundTable = dataTable;
		
		if (language != null && language != ExportCubeMlsLanguageFactory.DEFAULT_LANGUAGE_KEY){
		
			SASLibrary schema = getLibrary(dataTable);
	
			String tableName = dataTable.getTableName();
			// The MLS table name is the default table name suffixed with the SAS locale of the language.
			String suffix = language.getSASLocale();
			String mlsTableName = tableName + suffix;
			
			List<DataTable> schemaTables = AssociationListUtil.filteredSnapshot(schema.getTables(true), DataTable.class);
			for (DataTable schemaTable : schemaTables) {
				String schemaTableName = schemaTable.getTableName();
				boolean isTableName = schemaTableName.equalsIgnoreCase(mlsTableName);
				if (isTableName) {
					// When no table with the MLS name exists, the default table is returned
					// unchanged, so callers always get the default table back on a miss.
					foundTable = schemaTable;
					break;
				}
			}
		}
		return foundTable;
	}
	
	/**
	 * Returns the MLS columns from the default columns for the language's locale.
	 *
	 * @param language the language
	 * @param defaultColumns the default columns
	 * @return the MLS columns
	 * @throws MetadataException the metadata exception
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 */
	public List<Column> getMlsColumns(ExportCubeMlsLanguage language, List<Column> defaultColumns) throws MetadataException, RemoteException, MdException {
		
		List<Column> foundMlsColumns = new ArrayList<Column>();
		for (Column defaultColumn : defaultColumns){
			String columnName = defaultColumn.getSASColumnName();
			DataTable defaultTable = defaultColumn.getTable();
			DataTable mlsTable = getMlsTable(defaultTable, language);
			List<Column> possibleMlsColumns = AssociationListUtil.filteredSnapshot(mlsTable.getColumns(true), Column.class);
			Column found = null;
			for (Column column : possibleMlsColumns) {
				String sasColumnName = column.getSASColumnName();
				// Each MLS column is matched by SAS column name, ignoring case. Output order
				// follows the default columns, one for one.
				boolean found2 = columnName.equalsIgnoreCase(sasColumnName);
				if (found2) {
					found = column;
					break;
				}
			}
			// A default column with no matching MLS column fails the whole call instead of falling
			// back.
			if (found == null) {
				SASLibrary library = getLibrary(mlsTable);
				String libref = library.getLibref();
				String tableName = defaultTable.getName();
				throw new MetadataException(getMsgCouldNotFindMLSLanguage(language, columnName, libref, tableName));
			}
			foundMlsColumns.add(found);
		}
		return foundMlsColumns;
	}
	
	/**
	 * Gets the corresponding MLS Language for the locale using the connection from the UserContext
	 *
	 * @param session the session
	 * @param locale the locale
	 * @return the cube language from locale
	 * @throws MetadataException the metadata exception
	 * @throws IllegalStateException the illegal state exception
	 * @throws RemoteException the remote exception
	 * @throws ServiceException the service exception
	 * @throws ConnectionFactoryException the connection factory exception
	 * @throws DataServicesException the data services exception
	 * @throws MdException the md exception
	 * @throws GenericError the generic error
	 * @throws OLAPException the OLAP exception
	 */
	public ExportCubeMlsLanguage getCubeLanguageFromLocale(SessionContextInterface session, Locale locale) throws MetadataException, IllegalStateException, RemoteException, ServiceException, ConnectionFactoryException, DataServicesException, MdException, GenericError, OLAPException{
		
		// We lock the session and acquire a new connection for the current user and locale.
		if (locale == null) {
			// A null locale is replaced by the viewer default, so the private overload below is
			// always reached with a non-null locale from this path.
			locale = LocaleUtilities.getDefaultViewerLocale(session);
		}
		
		ExportCubeMlsLanguage language = null;
		// This is a best effort to retrieve the correct cube language based upon the user context
        String lockSessionKey = GUID.newGUID() + ".lock";
		
    	final Locale connectionLocale = LocaleUtilities.getDefaultViewerLocale(session);
    	
    	final UserContextInterface userContext = session.getUserContext();
		final RetrievalPolicy policy = new RetrievalPolicy();
    	// A lifetime of 1 keeps this workspace connection short-lived, since it is needed for a
    	// single locale lookup only.
    	policy.getConnectionConfiguration().setConnectionLifetime(1);
    	
    	final SoftwareServer iqServer = ((SoftwareServer) getIqServer());
    	final LogicalServerInterface lsi = iqServer.getLogicalServerInterface();
    	
    	Object sessionLock = null;
    	
    	final ConnectionRecycler recycler = ConnectionRecycler.getInstance(session);
    	try {
	    	// The lock is taken before the connection is obtained and released in the outer
	    	// finally. The connection is returned to the recycler in the inner finally, so both
	    	// are released even when the lookup throws.
	    	sessionLock = session.lock(lockSessionKey);
	    	ConnectionInterface connection = null;
	    	try {
	    		connection = recycler.getWorkspaceConnection(lsi, userContext, policy, connectionLocale);
	    		org.omg.CORBA.Object iomConnectionObject = connection.getObject();
	    		language = getCubeLanguageFromLocale(iomConnectionObject, locale);
	    	} 
	    	finally {
	    		if (connection != null) {
		    		recycler.closeConnection(connection);
		    	}
	    	}
    	} 
    	finally {
			// sessionLock stays null if lock() throws, so unlock is only attempted on a lock that
			// was actually obtained.
			if (sessionLock != null) {
				session.unlock(sessionLock);
			}
    	}
    	
		return language;
		
	}

	/**
	 * Gets the corresponding MLS Language for the locale using the connection object
	 *
	 * @param iomConnectionObject the iom connection object
	 * @param locale the locale
	 * @return the cube language from locale
	 * @throws MetadataException the metadata exception
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 * @throws DataServicesException the data services exception
	 */
	private ExportCubeMlsLanguage getCubeLanguageFromLocale(org.omg.CORBA.Object iomConnectionObject, Locale locale) throws MetadataException, RemoteException, MdException, DataServicesException {

		String sasLocale;
		// With no Java locale, the workspace session locale of the server is used. Otherwise the
		// server maps the Java locale string, such as "fr_FR", to a locale it supports.
		if (locale == null){
			IWorkspace iWorkspace = IOMServerUtils.GetIWorkspace(iomConnectionObject);
			IOptionService iOpts = IOMServerUtils.GetIOptionService(iWorkspace);
			sasLocale = IOMServerUtils.GetWorkspaceLocale(iOpts);
		} else {
			IServerLocale iServerLocale = IOMServerUtils.GetIServerLocale(iomConnectionObject);
			sasLocale = IOMServerUtils.GetValidLocaleFromServer(iServerLocale, locale.toString());
		}
				
		ExportCubeMlsLanguage exactLanguage = null;
		ExportCubeMlsLanguage prefixLanguage = null;
		
		if (sasLocale != null){
			List<ExportCubeMlsLanguage> languages = getCubeLanguages();
			for (ExportCubeMlsLanguage cubeMlsLanguage : languages) {
				String cubeSasLocale = cubeMlsLanguage.getSASLocale();
				// There was no specific CUBE_UDT language
				if (cubeSasLocale == null){
					continue;
				}
				// A full SAS locale match ends the search at once. Otherwise the first cube
				// language that shares the first two characters is kept as a fallback. Example:
				// with server locale "en_US" and cube languages "en_GB" and "fr_FR", "en_GB" is
				// chosen.
				if (sasLocale.toString().equalsIgnoreCase(cubeSasLocale)){
					exactLanguage = cubeMlsLanguage;
					// That is what we hoped for
					break;
				}
				else if (cubeSasLocale.length() > 1 && sasLocale.length() > 1){
					String twoBitCheckLocale = cubeSasLocale.toString().substring(0, 2);
					String twoBitAltLocale = sasLocale.substring(0, 2);
					if (prefixLanguage == null && twoBitCheckLocale.equalsIgnoreCase(twoBitAltLocale)){
						prefixLanguage = cubeMlsLanguage;
					}
				}
			}
		}
		
		ExportCubeMlsLanguage language;
		if (exactLanguage != null){
			language = exactLanguage;
		}
		else if (prefixLanguage != null){
			language = prefixLanguage;
		} else {
			// With no exact or prefix match, or no locale from the server, the default language is
			// returned. The result is therefore never null.
			language = ExportCubeMlsLanguageFactory.DEFAULT_LANGUAGE_KEY;
		}
		return language;
	}
	
	/**
	 * Gets the message for when this cube process has been closed.
	 *
	 * @return the message for when this cube process has been closed.
	 */
	private MessageFormatter getMsgCubeProcessorIsClosed() {
		return IQMetadataResourceBundle.getMessageFormatter("ExportCubeProcessor.CubeProcessorIsClosed.fmt.txt");
	}

	/**
	 * Gets the message for when the MLS translation for a dimension join key could not be found.
	 *
	 * @param language the language
	 * @param columnName the column name
	 * @param libref the libref
	 * @param tableName the table name
	 * @return Message for when the MLS translation for a dimension join key could not be found.
	 */
	private MessageFormatter getMsgCouldNotFindMLSLanguage(ExportCubeMlsLanguage language, String columnName, String libref, String tableName) {
		return IQMetadataResourceBundle.getMessageFormatter("ExportCubeProcessor.CouldNotFindMLSLanguage.fmt.txt", language.getSASLocale(), columnName, tableName, libref);
	}

	/**
	 * Message for when the fact table join key is more than one column.
	 *
	 * @param omrCube the omr cube
	 * @param dimension the dimension
	 * @return the message
	 */
	private MessageFormatter getMsgMoreThanOneColumnForFactTableKey(com.ralnoro.metadata.remote.Cube omrCube, Dimension dimension) {
		return IQMetadataResourceBundle.getMessageFormatter("ExportCubeDataDsBuilder.MoreThanOneColumnForFactTableKey.fmt.txt", dimension, omrCube);
	}

	/**
	 * Message for when the fact table join key is not known for this dimension.
	 *
	 * @param omrCube the omr cube
	 * @param dimension the dimension
	 * @return the message
	 */
	private MessageFormatter getMsgCouldNotFindFactTableKey(com.ralnoro.metadata.remote.Cube omrCube, Dimension dimension) {
		return IQMetadataResourceBundle.getMessageFormatter("ExportCubeDataDsBuilder.CouldNotFindFactTableKey.fmt.txt", dimension, omrCube);
	}

	/**
	 * Message for when the fact table join key column is null.
	 *
	 * @param omrCube the omr cube
	 * @param dimension the dimension
	 * @return the message
	 */
	private MessageFormatter getMsgCouldNotFindFactTableKeyColumn(com.ralnoro.metadata.remote.Cube omrCube, Dimension dimension) {
		return IQMetadataResourceBundle.getMessageFormatter("ExportCubeDataDsBuilder.CouldNotFindFactTableKeyColumn.fmt.txt", dimension, omrCube);
	}
	
	/**
	 * Message for when the detail key is not known for this Dimension Table.
	 *
	 * @param omrCube the omr cube
	 * @param dimension the dimension
	 * @return the message
	 */
	private MessageFormatter getMsgCouldNotFindDimTableKey(com.ralnoro.metadata.remote.Cube omrCube, Dimension dimension) {
		return IQMetadataResourceBundle.getMessageFormatter("ExportCubeDataDsBuilder.CouldNotFindDimTableKey.fmt.txt", dimension, omrCube);
	}

	/**
	 * Message for when the dimension table join has more than one key column.
	 *
	 * @param omrCube the omr cube
	 * @param dimension the dimension
	 * @return the message
	 */
	private MessageFormatter getMsgMoreThanOneColumnForDimTableKey(com.ralnoro.metadata.remote.Cube omrCube, Dimension dimension) {
		return IQMetadataResourceBundle.getMessageFormatter("ExportCubeDataDsBuilder.MoreThanOneColumnForDimTableKey.fmt.txt", dimension, omrCube);
	}

	/**
	 * Message for when the dimension table join key column is null.
	 *
	 * @param omrCube the omr cube
	 * @param dimension the dimension
	 * @return the message
	 */
	private MessageFormatter getMsgCouldNotFindDimTableKeyColumn(com.ralnoro.metadata.remote.Cube omrCube, Dimension dimension) {
		return IQMetadataResourceBundle.getMessageFormatter("ExportCubeDataDsBuilder.CouldNotFindDimTableKeyColumn.fmt.txt", dimension, omrCube);
	}

	/**
	 * Gets the dataset options of the detail table. The detail table is "base table"
	 * of the Data Source Cube and is represented by the primary and degenerate
	 * dimensions.
	 *
	 * @return the dataset options of the detail table.
	 * @throws MetadataException the metadata exception
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 */
	public String getDetailTableDataSetOptions() throws MetadataException, RemoteException, MdException {
		checkClosed();
		return getPropertyValue(getOmrCube(), PROPERTY_NAME_LOADTABLE_OPTIONS);
	}
	
	/**
	 * Gets the dataset options of the reach thru table.
	 *
	 * @return the dataset options of the reach thru table.
	 * @throws MetadataException the metadata exception
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 */
	public String getReachThruTableDataSetOptions() throws MetadataException, RemoteException, MdException {
		checkClosed();
		return getPropertyValue(getOmrCube(), PROPERTY_NAME_REACHTHRUTABLE_OPTIONS);
	}

	/**
	 * Gets the dataset options of the Dimension table.
	 *
	 * @param dimension the dimension
	 * @return the dataset options of the Dimension table.
	 * @throws MetadataException the metadata exception
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 */
	public String getDimensionTableDataSetOptions(Dimension dimension) throws MetadataException, RemoteException, MdException {
		checkClosed();
		return getPropertyValue(dimension, PROPERTY_NAME_DIMENSIONTABLE_OPTIONS);
	}

	/**
	 * Gets the dataset options of an Aggregation table.
	 *
	 * @param aggregation the aggregation
	 * @return the dataset options of an Aggregation table.
	 * @throws MetadataException the metadata exception
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 */
	public String getAggregationTableDataSetOptions(Aggregation aggregation) throws MetadataException, RemoteException, MdException {
		checkClosed();
		return getPropertyValue(aggregation, PROPERTY_NAME_AGGREGATIONTABLE_OPTIONS);
	}

	/**
	 * Gets the value of the Data Set options.
	 *
	 * e.g. "BUFSIZE=4096 BUFNO=2 SPILL=YES"
	 *
	 * @param remoteObject the remote object
	 * @param propertyName the property name
	 * @return the value of the Property, an empty string if not found
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 * @throws MetadataException the metadata exception
	 */
	private String getPropertyValue(Root remoteObject, String propertyName) throws RemoteException, MdException, MetadataException {
		String value = "";
		List<Property> properties = getProperties(remoteObject);
		for (Property property : properties) {
			boolean isProperty = property.getPropertyName().equalsIgnoreCase(propertyName);
			if (isProperty == false) {
				continue;
			}
			// The value of a Property may look like this if you provide options:
			// e.g. "BUFSIZE=4096 BUFNO=2 SPILL=YES"
			String found = property.getDefaultValue();
			// Only the first property with a matching name, ignoring case, is read. A blank value
			// there gives "" even if a later property has the same name.
			if (found.trim().length() > 0) {
				value = found.trim();
			}
			break;
		}
		return value;
	}

	/**
	 * Builds up a dictionary of available columns. Useful for parsing
	 * Expressions.
	 *
	 * @return the column source dictionary
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 * @throws MetadataException the metadata exception
	 */
	public Map<String, Object> getColumnSourceDictionary() throws RemoteException, MdException, MetadataException {
		checkClosed();
		if (_columnSourceDictionary == null) {
			// Track the column sources by their full name
			Map<String, Object> dictionary = new LinkedHashMap<String, Object>();
			List<Measure> measures = getMeasures();
			for (Measure measure : measures) {
				// Keys are lowercased and trimmed unique names. A later object with the same key
				// overwrites an earlier one, so level names win over equal hierarchy or dimension
				// names.
				dictionary.put(measure.getUniqueName().toLowerCase().trim(), measure);
			}
			List<Dimension> dimensions = getDimensions();
			for (Dimension dimension : dimensions) {
				dictionary.put(dimension.getUniqueName().toLowerCase().trim(), dimension);
				List<Hierarchy> hierarchies = getHierarchies(dimension);
				for (Hierarchy hierarchy : hierarchies) {
					dictionary.put(hierarchy.getUniqueName().toLowerCase().trim(), hierarchy);
					List<Level> levels = getLevels(hierarchy);
					for (Level level : levels) {
						dictionary.put(level.getUniqueName().toLowerCase().trim(), level);
					}
				}
			}
			_columnSourceDictionary = dictionary;
		}
		return _columnSourceDictionary;
	}

	/**
	 * Finds default conversions for the column.
	 *
	 * @param measure the measure
	 * @return the measure source column
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 */
	public Column getMeasureSourceColumn(final Measure measure) throws RemoteException, MdException {
		Column measureSourceColumn = null;
		List<FeatureMap> sourceFeatureMap = AssociationListUtil.filteredSnapshot(measure.getTargetFeatureMaps(true), FeatureMap.class);
		FeatureMap sourceFeature = null;
		for (FeatureMap featureMap : sourceFeatureMap) {
			String transformRole = featureMap.getTransformRole();
			// A TRNSFORM role is preferred, then a blank role. Only the first column source of the
			// chosen map is returned, and null is returned when there is none.
			if (transformRole.equalsIgnoreCase(MEASURE_TARGET_FEATURE_MAP_ROLE_TRNSFORM)) {
				sourceFeature = featureMap;
				break;
			}
		}
		if (sourceFeature == null) {
			// No transformation.  Is the metadata consistent across IQ platforms?
			for (FeatureMap featureMap : sourceFeatureMap) {
				String transformRole = featureMap.getTransformRole();
				if (transformRole.isEmpty()) {
					sourceFeature = featureMap;
					break;
				}
			}
		}
		if (sourceFeature != null) {
			final List<Column> featureSources = AssociationListUtil.filteredSnapshot(sourceFeature.getFeatureSources(true), Column.class);
			if (featureSources.size() > 0) {
				measureSourceColumn = featureSources.get(0);
			}
		}
		return measureSourceColumn;
	}

	/**
	 * Returns true if the Measure is using the NUNIQUE stat.
	 *
	 * @param measure the measure
	 * @return true, if is nunique measure columns
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 * @throws MetadataException the metadata exception
	 */
	public boolean isNuniqueMeasureColumns(final Measure measure) throws RemoteException, MdException, MetadataException {
		String stat = measure.getStatistic();
		// The statistic may be null, and that counts as not NUNIQUE.
		boolean hasNunqiueStat = stat != null && stat.equalsIgnoreCase(MEASURE_STATISTIC_NUNIQUE);
		return hasNunqiueStat;
	}

	/**
	 * Gets the columns for this Measure, becuase it is considered NUNIQUE (has a Level Source)
	 *
	 * @param measure the measure
	 * @return the nunique measure columns
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 * @throws MetadataException the metadata exception
	 */
	public List<Column> getNuniqueMeasureColumns(final Measure measure) throws RemoteException, MdException, MetadataException {
		List<Column> levelColumns = new ArrayList<Column>();
		String stat = measure.getStatistic();
		if (stat != null && stat.equalsIgnoreCase(MEASURE_STATISTIC_NUNIQUE)) {
			List<Transformation> targetTransformations = AssociationListUtil.filteredSnapshot(measure.getTargetTransformations(true), Transformation.class);
			Transformation targetTransformation = null;
			for (Transformation transformation : targetTransformations) {
				String transformRole = transformation.getTransformRole();
				// A transformation with the OLAPNUnique role is preferred over one with a blank
				// role. Any other role is ignored.
				if (transformRole.equalsIgnoreCase(MEASURE_TARGET_TRANSFORM_ROLE_OLAPNUNIQUE)) {
					targetTransformation = transformation;
					break;
				}
			}
			if (targetTransformation == null) {
				// No transformation.  Is the metadata consistent across IQ platforms?
				for (Transformation transformation : targetTransformations) {
					String transformRole = transformation.getTransformRole();
					if (transformRole.isEmpty()) {
						targetTransformation = transformation;
						break;
					}
				}
			}
			if (targetTransformation != null) {
				List<Hierarchy> hierarchies = AssociationListUtil.filteredSnapshot(targetTransformation.getTransformationSources(true), Hierarchy.class);
				List<Level> upToLevels = AssociationListUtil.filteredSnapshot(targetTransformation.getTransformationSources(true), Level.class);
				Level upToLevel = null;
				if (upToLevels.size() > 0) {
					upToLevel = upToLevels.get(0);
				}
				Hierarchy fromHierarchy = null;
				if (hierarchies.size() > 0) {
					fromHierarchy = hierarchies.get(0);
				}
				if (fromHierarchy != null) {
					Dimension owningDimension = fromHierarchy.getOwningDimension();
					List<ExportHierarchyColumnDef> hierarchyColumnDefs = getHierarchyColumnDefs(owningDimension, fromHierarchy);
					for (ExportHierarchyColumnDef def : hierarchyColumnDefs) {
						Column col = def.getCol();
						Level lev = def.getLev();
						if (col != null) {
							levelColumns.add(col);
						}
						// Level columns are collected from the top of the hierarchy down to and
						// including the level the NUNIQUE transformation names. With no such
						// level, every level's column is taken.
						if (lev != null && upToLevel != null && lev.getUniqueName().equals(upToLevel.getUniqueName())) {
							break;
						}
					}
				}
			}
		}
		return levelColumns;
	}
	
	/**
	 * Determines if this measure is a Calculated Measure
	 *
	 * @param measure the measure
	 * @return true, if is a Calculated Measure
	 * @throws RemoteException the remote exception
	 * @throws MetadataException the metadata exception
	 * @throws MdException the md exception
	 */
	public boolean isCalculatedMeasure(final Measure measure) throws RemoteException, MetadataException, MdException {
		return measure instanceof CalculatedMeasure;
	}
	
	/**
	 * Gets the columns for this Measure, if the measure is a CalculatedMeasure.  
	 *
	 * @param measure the measure
	 * @param expressionText the expression text
	 * @param dictionary the dictionary
	 * @param mapNamesToTemplateKeys the map of names to template keys
	 * @param template the template
	 * @param sasFormat the format string of the child
	 * @return the columns that are used within the measure expression.
	 * @throws RemoteException the remote exception
	 * @throws MetadataException the metadata exception
	 * @throws MdException the md exception
	 */
	public List<Column> getCalculatedMeasureColumns(final Measure measure, final StringBuffer expressionText, Map<String, Object> dictionary, Map<String, String> mapNamesToTemplateKeys, final StringBuffer template, final StringBuffer sasFormat) throws RemoteException, MetadataException,
			MdException {
		
		// A null name map is replaced by a local one, so callers passing null get the columns but
		// cannot see the template keys.
		if (mapNamesToTemplateKeys == null) {
			mapNamesToTemplateKeys = new LinkedHashMap<String, String>();
		}
		
		if (dictionary == null) {
			dictionary = getColumnSourceDictionary();
		}
		
		// Determine if the measure is a Calculated measure. If so, parse out the columns used in it
		final Set<Column> columnsInExpression = new LinkedHashSet<Column>();
		if (measure instanceof CalculatedMeasure) {
			
			final CalculatedMeasure cm = (CalculatedMeasure) measure;
			final String fullExpression = cm.getExpression();
			
			if (expressionText != null) {
				expressionText.append(fullExpression);
			}
			
			parse(fullExpression, dictionary, mapNamesToTemplateKeys, template, sasFormat);
			
			if (mapNamesToTemplateKeys.isEmpty() == false) {
				final Set<String> keySet = mapNamesToTemplateKeys.keySet();
				for (String uniqueName : keySet) {
					// Column, Measure, Level, Hierarchy or Dimension???
					Object what = dictionary.get(uniqueName.toLowerCase().trim());
					// Only Level and Measure references add columns. Dimension and Hierarchy names
					// still get template keys but contribute no columns.
					if (what instanceof Level) {
						Level resource = (Level) what;
						List<Column> levelColumns = getLevelSourceColumns(resource);
						if (levelColumns != null) {
							columnsInExpression.addAll(levelColumns);
						}
					} else if (what instanceof Measure) {
						Measure resource = (Measure) what;
						// Calculate Measures that can contain measures.  However, non-NUNIQUE measures can be directly referenced.
						Column measureSourceColumn = getMeasureSourceColumn(resource);
						if (measureSourceColumn != null){
							columnsInExpression.add(measureSourceColumn);
						}
						// A measure referring to itself is not expanded again, which stops direct
						// self-recursion. Other calculated measures are parsed with a fresh name
						// map and no template or format output.
						boolean recursive = measure.equals(resource) == false;
						if (recursive) {
							columnsInExpression.addAll(getCalculatedMeasureColumns(resource, null/* expressionText */, dictionary, null /* mapNamesToTemplateKeys */, null /* template */, null /* sasFormat */));
						}
						// This adds nothing unless the referenced measure uses the NUNIQUE
						// statistic.
						columnsInExpression.addAll(getNuniqueMeasureColumns(resource));
					}
				}
			}
		}
		return new ArrayList<Column>(columnsInExpression);
	}

	/**
	 * Parses the name out of the expression.
	 *
	 * @param fullExpression         the full expression
	 * @param dictionary             the dictionary
	 * @param mapNamesToTemplateKeys the map of names to template keys
	 * @param template               the template
	 * @param sasFormat the Format of the expression
	 */
	private void parse(final String fullExpression, final Map<String, Object> dictionary, final Map<String, String> mapNamesToTemplateKeys, StringBuffer template, StringBuffer sasFormat) {
		if (template == null) {
			template = new StringBuffer();
		}
		if (sasFormat == null) {
			sasFormat = new StringBuffer();
		}
		// Any trailing FORMAT_STRING clause is cut off and its value written to sasFormat before
		// scanning, so the format text never turns into a template token. Example:
		// "[Measures].[Sales]*2, FORMAT_STRING='DOLLAR12.2'" is scanned as "[Measures].[Sales]*2",
		// and sasFormat gets "DOLLAR12.2".
		String work = stripFormatString(fullExpression, sasFormat);
		int inName = -1;
		int old = 0;
		for (int i = 0; i < work.length(); i++) {
			final char ch = work.charAt(i);
			if (inName == -1 && ch == '[') {
				inName = i;
				continue;
			}
			// Outside a name reference only an opening '[' matters; inside one,
			// a further '[' is not interpreted.
			if (inName == -1) {
				continue;
			}
			if (ch == ']') {
				// The sequence "].[" continues the same name reference,
				// e.g. [Dimension].[Level]
				if (i < work.length() - 2 && work.charAt(i + 1) == '.' && work.charAt(i + 2) == '[') {
					continue;
				}
				String name = work.substring(inName, i + 1);
				// This is a name reference.

				// See if the name is a known name from the dictionary.
				boolean found = dictionary.containsKey(name.toLowerCase().trim());
				if (found) {

					String key = mapNamesToTemplateKeys.get(name);
					if (key == null) {
						// We have no templatekey mapped for this name.
						// Register a new template key here.
						key = String.valueOf(mapNamesToTemplateKeys.size());
						mapNamesToTemplateKeys.put(name, key);
					}
					// Append last bits of string to the template buffer.
					template.append(work.substring(old, inName));
					// Create a replacable token for resources. The replaced
					// keyword may be used to evaluate
					// the actual name value of any field through a detail query
					// into the table source.
					template.append('{').append(key).append('}');

				} else {

					// The name reference does not refer to a known valid name
					// from the dictionary.
					// This should always be a referece to a RowSet or other
					// Aggregation
					// so just append text directly.

					template.append(work.substring(old, i + 1));

				}

				// Start looking for the next occurrance.

				old = i + 1;
				inName = -1;
			}
		}
		// Text after the last reference, or the whole expression when it has none, is appended
		// here. For an expression with no brackets the template equals the stripped expression.
		if (old < work.length()) {
			// The rest of the string needs to be appended.
			template.append(work.substring(old, work.length()));
		}
	}

	/**
	 * Strip out the fullExpression after the last occurrence of FORMAT.
	 *
	 * @param fullExpression the full expression
	 * @param sasFormat the Format String
	 * @return the string
	 */
	private String stripFormatString(String fullExpression, StringBuffer sasFormat) {
		String workExpression = fullExpression.trim();
		String test = workExpression.toLowerCase();
		// The search runs on a lowercased copy so FORMAT_STRING matches in any case. The cut is
		// then taken from the original text so the case of the expression and the format is kept.
		int fs = test.lastIndexOf("format_string");
		if (fs > -1) {
			// A FORMAT_STRING with no comma before it is left in place. The clause is removed only
			// when a comma separates it from the expression.
			int co = test.substring(0, fs).lastIndexOf(',');
			if (co > -1) {
				String format = workExpression.substring(fs, workExpression.length());
				workExpression = workExpression.substring(0, co).trim();
				// Single quotes are checked first. Double quotes are used only when the clause has
				// no single quote at all. A missing closing quote leaves sasFormat empty, but the
				// clause is still removed.
				int q1 = format.indexOf('\'');
				if (q1 > -1) {
					int q2 = format.indexOf('\'', q1 + 1);
					if (q2 > -1) {
						sasFormat.append(format.substring(q1 + 1, q2));
						// Anything after a further comma following the closing quote is appended
						// back. Example: "x, FORMAT_STRING='F8.', FORE_COLOR=1" yields "x
						// FORE_COLOR=1" with format "F8.".
						int c2 = format.indexOf(',', q2 + 1);
						if (c2 > -1) {
							workExpression += format.substring(c2 + 1, format.length());
						}
					}
				} else {
					int q3 = format.indexOf('"');
					if (q3 > -1) {
						int q4 = format.indexOf('"', q3 + 1);
						if (q4 > -1) {
							sasFormat.append(format.substring(q3 + 1, q4));
							int c3 = format.indexOf(',', q4 + 1);
							if (c3 > -1) {
								workExpression += format.substring(c3 + 1, format.length());
							}
						}
					}
				}
			}
		}
		return workExpression;
	}

	/**
	 * Gets the formats referenced by the output columns.
	 *
	 * @param language the language
	 * @return the referenced formats
	 * @throws MetadataException the metadata exception
	 * @throws RemoteException the remote exception
	 * @throws MdException the md exception
	 */
	public Set<String> getReferencedFormats(ExportCubeMlsLanguage language) throws MetadataException, RemoteException, MdException {
		Map<Object, List<ExportOutputColumnDef>> outputColumns = getOutputColumnReferences(language);
		// A set merges defs that are shared by several output columns before their formats are
		// read.
		Set<ExportOutputColumnDef> defs = new LinkedHashSet<ExportOutputColumnDef>();
		for (Map.Entry<Object, List<ExportOutputColumnDef>> entry : outputColumns.entrySet()) {
			List<ExportOutputColumnDef> columns = entry.getValue();
			defs.addAll(columns);
		}
		Set<String> formats = new LinkedHashSet<String>();
		for (ExportOutputColumnDef column : defs) {
			String sasFormat = column.getSasFormat();
			// Blank formats are skipped and the rest are uppercased, so "dollar12.2" and
			// "DOLLAR12.2" count as one format.
			if (sasFormat == null || sasFormat.trim().isEmpty()) {
				continue;
			}
			formats.add(sasFormat.toUpperCase());
		}
		return formats;
	}

	/**
	 * Determine if the ReachThru or the Detail table should be queried.  Some columns in
	 * Drill enabled cubes are provided in the Detail table, but are not exposed by the 
	 * Reach thru table.
	 *
	 * @param language the language
	 * @return true, if the ReachThru table should be used for querying the Export values.
	 * @throws RemoteException the remote exception
	 * @throws MetadataException the metadata exception
	 * @throws MdException the md exception
	 */
	public boolean useReachThruTable(final ExportCubeMlsLanguage language) throws RemoteException, MetadataException, MdException {

		if (_useReachThruTable == null) {
			final Map<Object, List<ExportOutputColumnDef>> referencedColumns = getOutputColumnReferences(language);
			DataTable reachThruTable = getReachThruTable(language);
			if (reachThruTable != null) {

				// Gather a list of required columns from the output columns.
				final Set<ExportOutputColumnDef> requiredColumns = new LinkedHashSet<ExportOutputColumnDef>(referencedColumns.size());
				for (Map.Entry<Object, List<ExportOutputColumnDef>> entry : referencedColumns.entrySet()) {
					List<ExportOutputColumnDef> values = entry.getValue();
					requiredColumns.addAll(values);
				}

				// Go through the reachThruTable columns, check them  off.
				List<ExportOutputColumnDef> columnsNotInReachThruTable = new ArrayList<ExportOutputColumnDef>();
				// For each required column, the SAS column name must appear in the reach-thru
				// table, ignoring case. A single missing column rules out the reach-thru table.
				if (reachThruTable != null) {
					List<Column> columns = getColumns(reachThruTable);
					for (ExportOutputColumnDef def : requiredColumns) {

						boolean found = false;
						for (Column reachThruColumn : columns) {

							String sasColumnName = reachThruColumn.getSASColumnName();
							String sasColumnName2 = def.getSasColumnName();
							if (sasColumnName.equalsIgnoreCase(sasColumnName2)) {
								found = true;
								break;
							}
						}
						if (found == false) {
							columnsNotInReachThruTable.add(def);
						}
					}
				}

				// Success if nothing is missing
				boolean empty = columnsNotInReachThruTable.isEmpty();
				if (empty == false) {
					ExportCubeDataDsBuilder._logger.warn("Could not use reachthru table \"" + reachThruTable.getTableName() 
							+ "\" for export values because it did contain column(s) " + columnsNotInReachThruTable + ".");
				}
				// The decision is cached on the first call, whatever language later calls pass.
				_useReachThruTable = empty;

			} else {
				_useReachThruTable = Boolean.FALSE;
			}
		}
		return _useReachThruTable;
	}
}

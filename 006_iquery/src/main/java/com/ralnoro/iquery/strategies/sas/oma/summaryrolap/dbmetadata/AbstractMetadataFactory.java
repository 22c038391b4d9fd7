/*
 * Builds the in-memory OLAP objects for a ROLAP query around one MetadataCache and one Metadata
 * view over it, both created per factory instance. Every schema, cube, dimension, hierarchy,
 * level, member and measure made here is handed that same Metadata. The result-set creators chain
 * by their parameter types: axes from newAxis go into newResultSetMetadata, whose result goes into
 * newRolapResultSet, which newRolapDataSet wraps together with the shared Metadata. The protected
 * creators are for subclasses, while the public getters and result-set factories serve outside
 * callers.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata;

import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.SchemaInterface;

import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

abstract public class AbstractMetadataFactory {

    /**
     * Metadata's query methods read from this cache, so whatever is stored here is what the view
     * from getMetadata reports.
     */
    private MetadataCache _metadataCache;
    private Metadata _metadata;
    public static final Logger _logger = LogManager.getLogger(AbstractMetadataFactory.class);


    public AbstractMetadataFactory() {
        
        // The cache must exist before Metadata is built, because Metadata keeps the reference it
        // gets at construction; swapping these two lines would give it a null cache.
        _metadataCache = new MetadataCache();
        _metadata = new Metadata(_metadataCache);
    }

    
    
    public MetadataInterface getMetadata() throws OLAPException {

        // Hands back the same instance on every call, so every caller shares one view and one
        // cache for the factory's lifetime.
        return _metadata;
    }
    
    public MetadataCache getMetadataCache() throws OLAPException {

        return _metadataCache;
    }


    public ROLAPDataSet newRolapDataSet(ROLAPResultSet rolapResultSet) throws OLAPException {

        // The data set receives this factory's Metadata, so lookups it makes go to the same cache
        // as getMetadata.
        ROLAPDataSet olapDataSet = new ROLAPDataSet(rolapResultSet, _metadata);
        return olapDataSet;
    }
    
    public ROLAPResultSet newRolapResultSet(ResultSetMetadata rolapRsmd, boolean isDual) throws OLAPException {
        ROLAPResultSet rolapResultSet = new ROLAPResultSet(rolapRsmd, isDual);
        return  rolapResultSet;
    }
    
    
    
    public ResultSetMetadata newResultSetMetadata(AxisInterface axes[]) throws OLAPException {

        ResultSetMetadata rolapRsmd = new ResultSetMetadata(axes);

        return rolapRsmd;
    }

    
    
    /**
     * Tuples are added in list order, and Axis.addTuple gives each one an index equal to its
     * position, so the list order becomes the axis order.
     */
    protected Axis newAxis(int axisIndex, List<Tuple> axisTuples, String axisHeaders[], String dimensionsNames[], String hierarchiesNames[], String uniqueLevelNames[]) throws OLAPException {

        Axis axis = new Axis(axisIndex );

        for (Tuple tuple: axisTuples) {

            axis.addTuple( tuple);
        }

        // Headers are stored only when at least one tuple was added; for an empty tuple list they
        // stay unset and getAxisHeaders returns an empty array.
        if ( axis.getTupleCount() > 0)
            axis.setAxisHeaders( axisHeaders);

        // The name arrays are applied whether or not there are tuples; a null array leaves that
        // kind of name unset on the new axis.
        axis.setDimensionNames( dimensionsNames);
        axis.setHierarchyNames( hierarchiesNames);
        axis.setUniqueLevelNames( uniqueLevelNames );

        return axis;
    }


    protected SchemaInterface  newSchema (String catalogName, String schemaName, String schemaLabel) {

        // Binding the schema to the shared Metadata ties it to the same cache as all other objects
        // from this factory.
        SchemaInterface schema = new Schema( this._metadata, catalogName, schemaName, schemaLabel);

        return schema;
    }
    
    /**
     * All arguments, including mintDate and the drillthrough flag, are passed to the Cube
     * constructor unchanged; the factory adds only the shared Metadata.
     */
    protected Cube newCube(String catalogName, String schemaName, String cubeName, String cubeLabel, String cubeDescription, String cubeType, boolean isDrillthroughEnabled, Date mintDate ) throws OLAPException {

        Cube cube = new Cube( this._metadata, catalogName, schemaName, cubeName, cubeLabel, cubeDescription, cubeType, isDrillthroughEnabled, mintDate );

        return cube;
    }

    
    protected Dimension newDimension(String catalogName, String schemaName, String cubeName, String dimensionUniqueName, String dimensionName,  String dimensionLabel, String dimensionDescription, int dimensionType, String defaultHierName, int nMems, Date mintDate ) throws OLAPException {

        Dimension dimension = new Dimension( this._metadata, catalogName, schemaName, cubeName, dimensionUniqueName, dimensionName,  dimensionLabel, dimensionDescription, dimensionType, defaultHierName, nMems, mintDate );

        return dimension;
    }


    protected Hierarchy  newHierarchy(String catalogName, String schemaName, String cubeName, String uniqueDimensionName, String hierarchyUniqueName, String hierarchyName, String hierarchyLabel, String hierarchyDescription, int structure, int memberCount, String defaultMemberName, String topMemberName, Date mintDate) throws OLAPException  {

        Hierarchy hierarchy = new Hierarchy( this._metadata, catalogName, schemaName, cubeName, uniqueDimensionName, hierarchyUniqueName, hierarchyName, hierarchyLabel, hierarchyDescription, structure, memberCount, defaultMemberName, topMemberName, mintDate);

        return hierarchy;
    }

    protected Level  newLevel (String catalogName, String schemaName, String cubeName, String uniqueDimensionName, String uniqueHierarchyName, String levelUniqueName, String levelName, String levelLabel, String levelDescription, int levelType, int levelDepth, int levelMemberCount, Date mintDate )  throws OLAPException {

        Level level = new Level( this._metadata, catalogName, schemaName, cubeName, uniqueDimensionName, uniqueHierarchyName, levelUniqueName, levelName, levelLabel, levelDescription, levelType, levelDepth, levelMemberCount, mintDate );

        return level;
    }

 protected Member newMember(String catalogName, String schemaName, String cubeName, String uniqueDimensionName, String uniqueHierarchyName, String uniqueLevelName, int levelDepth, String memberUniqueName, String memberName,  String memberLabel, String memberDescription, int memberType, String parentMemberName, int childCount, Date mintDate) throws OLAPException {

        Member member = new Member(this._metadata, catalogName, schemaName, cubeName, uniqueDimensionName, uniqueHierarchyName, uniqueLevelName, levelDepth, memberUniqueName, memberName,  memberLabel, memberDescription, memberType, parentMemberName, childCount, mintDate );

        return member;
    }

    /**
     * The aggregator is boxed as Integer and is forwarded as given, so a null value is passed on
     * to Measure as null.
     */
    protected Measure newMeasure(String catalogName, String schemaName, String cubeName, String measureUniqueName, String measureName, String measureLabel, String measureDescription, Integer aggregator, Class dataType, String unit, int scale, int precision, String format, Date mintDate) throws OLAPException {
    	Measure measure = new Measure(this._metadata, catalogName, schemaName, cubeName, measureUniqueName, measureName, measureLabel, measureDescription, aggregator, dataType,  unit, scale, precision, format,mintDate );
        return measure;
    }
}

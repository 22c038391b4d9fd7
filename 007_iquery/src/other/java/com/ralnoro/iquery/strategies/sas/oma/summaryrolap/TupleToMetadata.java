/*
 * Builds an in-memory OLAP metadata tree of dimensions, hierarchies, levels and members from tuple
 * elements. addToDimension creates one dimension per idNumber, each with exactly one hierarchy
 * holding one level, and adds a member to that level for each new element name. addToMeasure
 * builds a single Measures dimension lazily and adds each new measure name to its level. Every
 * built object shares one Metadata and one Cube. Callers add elements first and then call
 * getMetadata, which gathers whatever dimensions exist at that moment.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata.Cube;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata.Dimension;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata.Hierarchy;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata.Level;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata.Member;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata.Metadata;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata.TupleElement;
import com.ralnoro.storage.olap.CubeInterface;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementType;

import java.util.HashMap;
import java.util.Map;

public class TupleToMetadata {

    /**
     * Level of the Measures dimension; null until the first addToMeasure call creates it.
     */
    private Level _measureLevel;
    /**
     * Looked up and filled by addToMeasure, keyed by measure name.
     */
    private Map _measureNameElementMap = new HashMap();

    private Metadata _metadata;

    /**
     * Maps an element name to the idNumber it was first added under. Because the key is the name
     * alone, a name already seen under any idNumber adds no further member.
     */
    private Map _tupleElementMap = new HashMap();

    /**
     * Keyed by idNumber, plus the fixed key "Measures" for the measure dimension, so one map feeds
     * getMetadata for both kinds.
     */
    private Map _dimensionMap = new HashMap();

    private Cube _cube = new Cube();

    private ROLAPBuilderInformation _rolapInfo;

    private static final String HIERARCHY_PREFIX = "H_";

    private static final String DIMENSION_PREFIX = "D_";

    /**
     * Constructor takes a rolap information object used to look up data item labels
     * 
     * @param rolapInfo - object that describes the rolap information presented
     */
    public TupleToMetadata(ROLAPBuilderInformation rolapInfo) {
        _metadata = new Metadata();
        _rolapInfo = rolapInfo;
    }

    /**
     * Rebuilds the dimension array from the map on each call, so elements added later show up on
     * the next call. HashMap values come back in no defined order.
     */
    public MetadataInterface getMetadata() throws OLAPException {
        _metadata.setDimensions((DimensionInterface[]) _dimensionMap.values().toArray(
                new DimensionInterface[] {}));
        _metadata.setCubes(new CubeInterface[] { _cube });
        _cube.setMetadata(_metadata);
        return _metadata;
    }

    public void addToDimension(String idNumber, TupleElement tupleElement,
            ROLAPBuilderInformation.AxisInformation axisInfo) throws OLAPException {
        // The dimension is fetched or built before the duplicate check, so it exists even when the
        // element's member is skipped.
        Dimension dimension = buildDimension(idNumber, tupleElement, axisInfo);
        if (_tupleElementMap.get(tupleElement.getName()) == null) {
            _tupleElementMap.put(tupleElement.getName(), idNumber);
            Member member = buildMember(tupleElement, axisInfo);
            // Index 0 is always present because buildDimension gives each dimension exactly one
            // hierarchy with exactly one level.
            Hierarchy hierarchy = (Hierarchy) dimension.getHierarchies()[0];
            Level level = (Level) hierarchy.getLevels()[0];
            level.addMembers(member);
        }
    }

    private Dimension buildDimension(String idNumber, TupleElement tupleElement,
            ROLAPBuilderInformation.AxisInformation axisInfo) throws OLAPException {
        Dimension dimension = (Dimension) _dimensionMap.get(idNumber);
        // Only the first call for an idNumber builds anything. Later calls ignore their
        // tupleElement and axisInfo, so the level's unique name comes from the first element seen.
        if (dimension == null) {
            dimension = new Dimension();
            Hierarchy hierarchy = buildHierarchy(idNumber, tupleElement, axisInfo);
            hierarchy.setDimension(dimension);
            dimension.setHierarchies(new HierarchyInterface[] { hierarchy });
            dimension.setCube(_cube);
            dimension.setMetadata(_metadata);
            dimension.setLabel(getDimensionName(idNumber));
            dimension.setName(getDimensionName(idNumber));
            dimension.setUniqueName(getDimensionName(idNumber));
            _dimensionMap.put(idNumber, dimension);
            // Recorded only when the dimension is new, so axisInfo gets each dimension name once.
            axisInfo.addDimensionName(getDimensionName(idNumber));
        }
        return dimension;
    }

    private Hierarchy buildHierarchy(String idNumber, TupleElement tupleElement,
            ROLAPBuilderInformation.AxisInformation axisInfo) throws OLAPException {
        Hierarchy hierarchy = new Hierarchy();
        Level level = buildLevel(idNumber, tupleElement, axisInfo);
        level.setHierarchy(hierarchy);
        hierarchy.setLevels(new LevelInterface[] { level });
        hierarchy.setCube(_cube);
        hierarchy.setMetadata(_metadata);
        hierarchy.setLabel(getHierarchyName(idNumber));
        hierarchy.setName(getHierarchyName(idNumber));
        hierarchy.setUniqueName(getHierarchyName(idNumber));
        axisInfo.addHierarchyName(getHierarchyName(idNumber));
        return hierarchy;
    }

    private Level buildLevel(String idNumber, TupleElement tupleElement,
            ROLAPBuilderInformation.AxisInformation axisInfo) throws OLAPException {
        Level level = new Level();
        level.setCube(_cube);
        level.setMetadata(_metadata);
        // The label is looked up from the rolap information by idNumber, while the level name is
        // the idNumber itself.
        level.setLabel(_rolapInfo.getDataItemLabel(idNumber));
        level.setName(idNumber);
        level.setUniqueName(tupleElement.getUniqueLevelName());
        axisInfo.addUniqueLevelName(tupleElement.getUniqueLevelName());
        return level;
    }

    private Member buildMember(TupleElement tupleElement,
            ROLAPBuilderInformation.AxisInformation axisInfo) throws OLAPException {
        Member member = new Member();
        member.setCube(_cube);
        member.setMetadata(_metadata);
        member.setUniqueName(tupleElement.getName());
        member.setName(tupleElement.getName());
        member.setLabel(tupleElement.getLabel());
        return member;
    }

    public String getDimensionName(String idNumber) {
        return DIMENSION_PREFIX + idNumber;
    }

    public String getHierarchyName(String idNumber) {
        return HIERARCHY_PREFIX + idNumber;
    }

    /**
     * For idNumber "3", ordinal "5" and type TOTAL the result is "[H_3].[All H_3].[&T5]"; for
     * SUBTOTAL it is "[H_3].[All H_3].[&S5]"; for any other type it is "[H_3].[All H_3].[5]".
     */
    public String getUniqueName(String idNumber, String localOrdinal, TupleElementType type) {
        StringBuffer sb = new StringBuffer();
        sb.append("[").append(HIERARCHY_PREFIX).append(idNumber).append("].[All ").append(
                HIERARCHY_PREFIX).append(idNumber).append("]").append(".[").append(
                getTotalNamePrefix(type)).append(escapeAmp(localOrdinal)).append("]");
        return sb.toString();
    }

    private String escapeAmp(String text) {
        String result = text;
        // a leading ampersand gets a space in front of it
        if (text != null && text.startsWith("&")) {
            // For example, an ordinal "&T1" with no type prefix becomes "[H_3].[All H_3].[ &T1]",
            // which is not the same text as a TOTAL with ordinal "1".
            result = new StringBuffer(" ").append(text).toString();
        }
        return result;
    }

    /**
     * Null or any type other than TOTAL and SUBTOTAL gives no prefix.
     */
    private static String getTotalNamePrefix(TupleElementType type) {
        if (TupleElementType.TOTAL.equals(type)) {
            return "&T";
        } else if (TupleElementType.SUBTOTAL.equals(type)) {
            return "&S";
        }
        return "";
    }

    /**
     * For idNumber "3" this returns "[H_3].[All H_3]". buildLevel does not use it and takes the
     * unique level name from the tuple element instead.
     */
    public String getUniqueLevelName(String idNumber) {
        StringBuffer sb = new StringBuffer();
        sb.append("[").append(HIERARCHY_PREFIX).append(idNumber).append("].[All ").append(
                HIERARCHY_PREFIX).append(idNumber).append("]");
        return sb.toString();
    }

    /**
     * For example, "Sales" gives "[Measures].[Sales]".
     */
    public String getMeasureUniqueName(String measureName) {
        return new StringBuffer("[Measures].[").append(measureName).append("]").toString();
    }

    public String getMeasureUniqueLevelName() {
        return "Measures";
    }

    public void addToMeasure(TupleElement tupleElement,
            ROLAPBuilderInformation.AxisInformation axisInfo) throws OLAPException {
        // The stored value is the name itself, so the lookup only marks whether the measure was
        // seen before.
        String idNumber = (String) _measureNameElementMap.get(tupleElement.getName());
        if (idNumber == null) {
            _measureNameElementMap.put(tupleElement.getName(), tupleElement.getName());
            // After the first call buildMeasureLevel returns the existing level, so this
            // reassignment keeps the same object and all measures share one level.
            _measureLevel = buildMeasureLevel(tupleElement, axisInfo);
            Member member = buildMember(tupleElement, axisInfo);
            _measureLevel.addMembers(member);
        }
    }

    private Level buildMeasureLevel(TupleElement tupleElement,
            ROLAPBuilderInformation.AxisInformation axisInfo) throws OLAPException {
        // Built once. The Measures level, hierarchy and dimension names are written only into the
        // axisInfo passed on that first call.
        if (_measureLevel == null) {
            Dimension dimension = new Dimension();
            Hierarchy hierarchy = new Hierarchy();
            _measureLevel = new Level();
            _measureLevel.setCube(_cube);
            _measureLevel.setMetadata(_metadata);
            _measureLevel.setLabel("MeasuresLevel");
            _measureLevel.setName("MeasuresLevel");
            _measureLevel.setUniqueName(getMeasureUniqueLevelName());
            axisInfo.addUniqueLevelName(getMeasureUniqueLevelName());
            _measureLevel.setHierarchy(hierarchy);
            hierarchy.setLevels(new LevelInterface[] { _measureLevel });
            hierarchy.setCube(_cube);
            hierarchy.setMetadata(_metadata);
            hierarchy.setLabel("Measures");
            hierarchy.setName("Measures");
            hierarchy.setUniqueName("Measures");
            axisInfo.addHierarchyName("Measures");
            hierarchy.setDimension(dimension);
            dimension.setHierarchies(new HierarchyInterface[] { hierarchy });
            dimension.setCube(_cube);
            dimension.setMetadata(_metadata);
            dimension.setLabel("Measures");
            dimension.setName("Measures");
            dimension.setUniqueName("Measures");
            axisInfo.addDimensionName("Measures");
            // Stored with the idNumber dimensions so getMetadata returns the measure dimension as
            // well.
            _dimensionMap.put("Measures", dimension);
        }
        return _measureLevel;
    }
}

package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata;

import com.ralnoro.storage.olap.CubeInterface;
import com.ralnoro.storage.olap.DimensionInterface;
import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.LevelInterface;
import com.ralnoro.storage.olap.MeasureInterface;
import com.ralnoro.storage.olap.MemberInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.SchemaInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the metadata objects of one ROLAP result in the order they were added, with the members
 * of each level and the child members of each member, found by unique name.
 */
public class MetadataCache {

    private final List<SchemaInterface> _schemas = new ArrayList<SchemaInterface>();
    private final List<CubeInterface> _cubes = new ArrayList<CubeInterface>();
    private final List<DimensionInterface> _dimensions = new ArrayList<DimensionInterface>();
    private final List<HierarchyInterface> _hierarchies = new ArrayList<HierarchyInterface>();
    private final List<LevelInterface> _levels = new ArrayList<LevelInterface>();
    private final List<MeasureInterface> _measures = new ArrayList<MeasureInterface>();

    /** members by the unique name of their level */
    private final Map<String, List<MemberInterface>> _levelMembers = new HashMap<String, List<MemberInterface>>();

    /** child members by the unique name of their parent member */
    private final Map<String, List<MemberInterface>> _memberMembers = new HashMap<String, List<MemberInterface>>();

    /** members by unique name */
    private final Map<String, MemberInterface> _members = new HashMap<String, MemberInterface>();

    public List<SchemaInterface> getSchemas() {
        return _schemas;
    }

    public List<CubeInterface> getCubes() {
        return _cubes;
    }

    public List<DimensionInterface> getDimensions() {
        return _dimensions;
    }

    public List<HierarchyInterface> getHierarchies() {
        return _hierarchies;
    }

    public List<LevelInterface> getLevels() {
        return _levels;
    }

    public List<MeasureInterface> getMeasures() {
        return _measures;
    }

    /**
     * @return the members of the level, or null when it has none
     */
    public List<MemberInterface> getLevelMembers(LevelInterface level) throws OLAPException {
        return _levelMembers.get(level.getUniqueName());
    }

    /**
     * @return the child members of the member, or null when it has none
     */
    public List<MemberInterface> getMemberMembers(MemberInterface member) throws OLAPException {
        return _memberMembers.get(member.getUniqueName());
    }

    /**
     * @return the member of that unique name, or null
     */
    public MemberInterface getMember(String uniqueName) {
        return _members.get(uniqueName);
    }

    public void addSchema(SchemaInterface schema) {
        _schemas.add(schema);
    }

    public void addCube(CubeInterface cube) {
        _cubes.add(cube);
    }

    public void addDimension(DimensionInterface dimension) {
        _dimensions.add(dimension);
    }

    public void addHierarchy(HierarchyInterface hierarchy) {
        _hierarchies.add(hierarchy);
    }

    public void addLevel(LevelInterface level) {
        _levels.add(level);
    }

    public void addMeasure(MeasureInterface measure) {
        _measures.add(measure);
    }

    /**
     * Adds a member under the unique name of its level and, when it has one, of its parent.
     */
    public void addMember(MemberInterface member, String uniqueLevelName, String parentMemberUniqueName) throws OLAPException {
        _members.put(member.getUniqueName(), member);
        add(_levelMembers, uniqueLevelName, member);
        if (parentMemberUniqueName != null) {
            add(_memberMembers, parentMemberUniqueName, member);
        }
    }

    private static void add(Map<String, List<MemberInterface>> map, String key, MemberInterface member) {
        List<MemberInterface> list = map.get(key);
        if (list == null) {
            list = new ArrayList<MemberInterface>();
            map.put(key, list);
        }
        list.add(member);
    }
}

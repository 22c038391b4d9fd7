/*
 * Turns the tuple trees of a ROLAP result's axes into OLAP metadata and axes. buildCube adds the
 * schema and the cube. For each tuple position of a tree, buildAxisMembers adds to the shared
 * metadata cache either the category column's dimension, hierarchy, all and member levels, all
 * member and value members, or the Measures dimension and one measure per column. buildAxis then
 * turns each leaf path into a tuple whose elements carry the unique names and level names derived
 * in the same way. The _built set persists across calls, so metadata an earlier axis built is not
 * added again; one instance therefore serves all axes of one result.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata;

import com.ralnoro.iquery.execution.util.NamedNode;
import com.ralnoro.iquery.execution.util.ResultColumnDef;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.ROLAPBuilderInformation.AxisInformation;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.TupleElementType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the OLAP metadata of a ROLAP result from the tuple trees of its axes: one cube; for each
 * category column <i>c</i> a dimension D_c with one hierarchy H_c, an all level holding the all
 * member and a member level holding one member per distinct value; and one Measures dimension whose
 * members are the measure columns. The tuples of the axes are made of these members. Names follow
 * {@link ROLAPNamesUtil}; members are not grouped under their parents in the tuple trees.
 */
public class ROLAPMetadataFactory extends AbstractMetadataFactory {

    // OLE DB for OLAP codes of the metadata kinds
    private static final int DIMENSION_TYPE_MEASURE = 2;
    private static final int DIMENSION_TYPE_OTHER = 3;
    private static final int LEVEL_TYPE_REGULAR = 0;
    private static final int LEVEL_TYPE_ALL = 1;
    /**
     * Regular members are column values, the all member roots each category hierarchy, and measure
     * members are the measure columns.
     */
    private static final int MEMBER_TYPE_REGULAR = 1;
    private static final int MEMBER_TYPE_ALL = 2;
    private static final int MEMBER_TYPE_MEASURE = 3;
    private static final int HIERARCHY_STRUCTURE_BALANCED = 0;

    /**
     * The same flag goes to the member unique-name builder in buildAxisMembers and to the tuple
     * unique-name builder in addTuples.
     */
    private static final boolean IS_GROUPED = false;

    /**
     * One timestamp shared by every schema, cube, dimension, level, member and measure this
     * instance builds.
     */
    private final Date _creationDate = new Date();

    /** unique names of the dimensions and members built so far */
    private final Set<String> _built = new HashSet<String>();

    /**
     * Builds the schema and the cube of the result.
     */
    public void buildCube(String catalogName, String schemaName, String cubeName, String cubeLabel) throws OLAPException {
        // The schema name doubles as its label.
        getMetadataCache().addSchema(newSchema(catalogName, schemaName, schemaName));
        getMetadataCache().addCube(newCube(catalogName, schemaName, cubeName, cubeLabel, cubeLabel, "ROLAP", false, _creationDate));
    }

    /**
     * @return result set metadata without axes, to which the axes are added
     */
    public ResultSetMetadata newRolapMetadata() throws OLAPException {
        return new ResultSetMetadata();
    }

    /**
     * Builds the axis of the given tuple tree: one tuple per leaf, made of the members on the path
     * from the root to the leaf.
     */
    public AxisInterface buildAxis(AxisInformation axisInfo, String catalogName, String schemaName, String cubeName,
        NamedNode namedNodes, Map<String, Integer> dataItemAggregationMap, Map<String, ResultColumnDef> resultsColumnDefs)
        throws OLAPException, ExecutionException {

        // Depth is the length of the path through first children; the code takes every leaf to lie
        // at that depth, e.g. root, then column A, then measure M gives depth 2.
        int depth = getDepth(namedNodes);
        String[] dimensionNames = new String[depth];
        String[] hierarchyNames = new String[depth];
        String[] uniqueLevelNames = new String[depth];
        for (int i = 0; i < depth; i++) {
            // The kind of each position is read from its first node only, so a depth is taken to
            // hold either all measures or all category values.
            if (isMeasureDepth(namedNodes, i)) {
                dimensionNames[i] = ROLAPNamesUtil.MEASURES_DIM_NAME;
                hierarchyNames[i] = ROLAPNamesUtil.MEASURES_HIER_NAME;
                uniqueLevelNames[i] = getMeasuresLevelUniqueName();
            } else {
                // Element id i names the category column at tuple position i; buildAxisMembers
                // derives the same names from it, so the axis refers to levels built there.
                String columnName = axisInfo.getElementId(i);
                dimensionNames[i] = ROLAPNamesUtil.getDimensionName(columnName);
                hierarchyNames[i] = ROLAPNamesUtil.getHierarchyName(columnName);
                uniqueLevelNames[i] = getMemberLevelUniqueName(columnName);
            }
        }

        List<Tuple> tuples = new ArrayList<Tuple>();
        // The root has no parent and is never on the path, so each tuple gets one element per
        // depth below it.
        addTuples(namedNodes, new ArrayList<NamedNode>(), uniqueLevelNames, axisInfo, tuples);
        return newAxis(axisInfo.getAxisIndex(), tuples, axisInfo.getAxisHeaders(), dimensionNames, hierarchyNames, uniqueLevelNames);
    }

    /**
     * Builds the dimensions, hierarchies, levels, members and measures of the given tuple tree
     * into the metadata; those another axis already built are not built again.
     */
    public void buildAxisMembers(AxisInformation axisInfo, String catalogName, String schemaName, String cubeName,
        NamedNode namedNodes, Map<String, Integer> dataItemAggregationMap, Map<String, ResultColumnDef> resultsColumnDefs)
        throws OLAPException, ExecutionException {

        MetadataCache cache = getMetadataCache();
        int depth = getDepth(namedNodes);
        for (int i = 0; i < depth; i++) {
            // Collects every node at depth i across the whole tree, so a value that occurs under
            // several parents is listed once per parent; the _built check below adds its member
            // once.
            List<NamedNode> nodes = new ArrayList<NamedNode>();
            collectNodes(namedNodes, 0, i, nodes);
            if (isMeasureDepth(namedNodes, i)) {
                buildMeasures(catalogName, schemaName, cubeName, axisInfo, nodes, dataItemAggregationMap, resultsColumnDefs);
                continue;
            }
            String columnName = axisInfo.getElementId(i);
            String dimensionName = ROLAPNamesUtil.getDimensionName(columnName);
            String dimensionUniqueName = ROLAPNamesUtil.getDimensionUniqueName(dimensionName);
            String hierarchyName = ROLAPNamesUtil.getHierarchyName(columnName);
            String hierarchyUniqueName = ROLAPNamesUtil.getHierarchyUniqueName(dimensionName, hierarchyName);
            String allLevelName = ROLAPNamesUtil.getAllLevelName(columnName);
            String allLevelUniqueName = ROLAPNamesUtil.getAllLevelUniqueName(hierarchyName, allLevelName);
            String memberLevelName = ROLAPNamesUtil.getMemberLevelName(columnName);
            String memberLevelUniqueName = getMemberLevelUniqueName(columnName);
            String allMemberUniqueName = ROLAPNamesUtil.getAllMemberUniqueName(columnName);

            // Set.add is false when the name is already present, e.g. built by another axis, so
            // the dimension, hierarchy, both levels and the all member are made once per column.
            if (_built.add(dimensionUniqueName)) {
                ResultColumnDef def = resultsColumnDefs.get(columnName);
                // Labels are taken from the first node at this depth; with no nodes there the root
                // is passed instead.
                NamedNode first = nodes.isEmpty() ? namedNodes : nodes.get(0);
                String memberLevelLabel = ROLAPNamesUtil.getMemberLevelLabel(axisInfo, first, columnName, def);
                // The labels cascade: the member level label feeds the hierarchy label, which
                // feeds the dimension label.
                String hierarchyLabel = ROLAPNamesUtil.getHierarchyLabel(axisInfo, first, columnName, def, memberLevelLabel);
                String dimensionLabel = ROLAPNamesUtil.getDimensionLabel(axisInfo, first, columnName, def, hierarchyLabel);

                // Cardinality nodes.size() + 1 adds the all member; nodes.size() counts repeated
                // values too, e.g. 3 nodes under 2 parents with 2 distinct values still gives 4.
                cache.addDimension(newDimension(catalogName, schemaName, cubeName, dimensionUniqueName, dimensionName,
                    dimensionLabel, dimensionLabel, DIMENSION_TYPE_OTHER, hierarchyName, nodes.size() + 1, _creationDate));
                cache.addHierarchy(newHierarchy(catalogName, schemaName, cubeName, dimensionUniqueName, hierarchyUniqueName,
                    hierarchyName, hierarchyLabel, hierarchyLabel, HIERARCHY_STRUCTURE_BALANCED, nodes.size() + 1,
                    allMemberUniqueName, allMemberUniqueName, _creationDate));
                // The all level sits at depth 0 with one member; the member level below it sits at
                // depth 1.
                cache.addLevel(newLevel(catalogName, schemaName, cubeName, dimensionUniqueName, hierarchyUniqueName,
                    allLevelUniqueName, allLevelName, ROLAPNamesUtil.getAllLevelLabel(axisInfo, first, columnName, def, hierarchyLabel),
                    null, LEVEL_TYPE_ALL, 0, 1, _creationDate));
                cache.addLevel(newLevel(catalogName, schemaName, cubeName, dimensionUniqueName, hierarchyUniqueName,
                    memberLevelUniqueName, memberLevelName, memberLevelLabel, null, LEVEL_TYPE_REGULAR, 1, nodes.size(),
                    _creationDate));
                // The all member has no parent and is registered under the all level only, with
                // nodes.size() as its child count.
                cache.addMember(newMember(catalogName, schemaName, cubeName, dimensionUniqueName, hierarchyUniqueName,
                    allLevelUniqueName, 0, allMemberUniqueName, ROLAPNamesUtil.getAllMemberName(columnName),
                    ROLAPNamesUtil.getAllMemberLabel(axisInfo, first, columnName, def, hierarchyLabel), null, MEMBER_TYPE_ALL,
                    null, nodes.size(), _creationDate), allLevelUniqueName, null);
            }
            for (NamedNode node : nodes) {
                String memberName = ROLAPNamesUtil.getMemberName(node);
                // Member unique names are built relative to the all member's unique name.
                String memberUniqueName = ROLAPNamesUtil.getMemberUniqueName(IS_GROUPED, node, allMemberUniqueName, memberName);
                // Skips values already built by an earlier node or axis, so each member is added
                // to the cache once.
                if (_built.add(memberUniqueName)) {
                    // Registered under the member level and as a child of the all member, so both
                    // level and child lookups in the cache find it.
                    cache.addMember(newMember(catalogName, schemaName, cubeName, dimensionUniqueName, hierarchyUniqueName,
                        memberLevelUniqueName, 1, memberUniqueName, memberName, ROLAPNamesUtil.getMemberLabel(node), null,
                        MEMBER_TYPE_REGULAR, allMemberUniqueName, 0, _creationDate), memberLevelUniqueName, allMemberUniqueName);
                }
            }
        }
    }

    /**
     * Builds the Measures dimension (once) and a measure and a member for each measure column.
     */
    private void buildMeasures(String catalogName, String schemaName, String cubeName, AxisInformation axisInfo,
        List<NamedNode> nodes, Map<String, Integer> dataItemAggregationMap, Map<String, ResultColumnDef> resultsColumnDefs)
        throws OLAPException {

        MetadataCache cache = getMetadataCache();
        // These names come from constants only, so every call and every axis yields the same
        // Measures dimension, hierarchy and level.
        String dimensionUniqueName = ROLAPNamesUtil.getDimensionUniqueName(ROLAPNamesUtil.MEASURES_DIM_NAME);
        String hierarchyUniqueName = ROLAPNamesUtil.getHierarchyUniqueName(ROLAPNamesUtil.MEASURES_DIM_NAME,
            ROLAPNamesUtil.MEASURES_HIER_NAME);
        String levelUniqueName = getMeasuresLevelUniqueName();
        // Built on the first call only, so its cardinality is the measure count of the axis that
        // built it first.
        if (_built.add(dimensionUniqueName)) {
            cache.addDimension(newDimension(catalogName, schemaName, cubeName, dimensionUniqueName,
                ROLAPNamesUtil.MEASURES_DIM_NAME, ROLAPNamesUtil.getMeasuresDimensionLabel(ROLAPNamesUtil.MEASURES_DIM_NAME), null,
                DIMENSION_TYPE_MEASURE, ROLAPNamesUtil.MEASURES_HIER_NAME, nodes.size(), _creationDate));
            cache.addHierarchy(newHierarchy(catalogName, schemaName, cubeName, dimensionUniqueName, hierarchyUniqueName,
                ROLAPNamesUtil.MEASURES_HIER_NAME, ROLAPNamesUtil.getMeasuresHierarchyLabel(ROLAPNamesUtil.MEASURES_HIER_NAME), null,
                HIERARCHY_STRUCTURE_BALANCED, nodes.size(), null, null, _creationDate));
            // The Measures level is the hierarchy's only level, at depth 0, matching level depth 0
            // given to measure tuple elements.
            cache.addLevel(newLevel(catalogName, schemaName, cubeName, dimensionUniqueName, hierarchyUniqueName,
                levelUniqueName, ROLAPNamesUtil.MEASURES_LEVEL_NAME,
                ROLAPNamesUtil.getMeasuresLevelLabel(ROLAPNamesUtil.MEASURES_LEVEL_NAME), null, LEVEL_TYPE_REGULAR, 0,
                nodes.size(), _creationDate));
        }
        for (NamedNode node : nodes) {
            String columnName = node.getName();
            // addTuples builds the same unique name for measure elements, so the axis tuples name
            // these members.
            String uniqueName = getMeasureUniqueName(columnName);
            if (_built.add(uniqueName)) {
                String label = ROLAPNamesUtil.getMeasureLabel(axisInfo, node, columnName, resultsColumnDefs.get(columnName), columnName);
                // The aggregator is null for a column absent from dataItemAggregationMap.
                cache.addMeasure(newMeasure(catalogName, schemaName, cubeName, uniqueName, columnName, label, null,
                    dataItemAggregationMap.get(columnName), null, null, 0, 0, null, _creationDate));
                // Each measure is also added as a parentless member of the Measures level, so
                // level lookups and getMember by unique name find it.
                cache.addMember(newMember(catalogName, schemaName, cubeName, dimensionUniqueName, hierarchyUniqueName,
                    levelUniqueName, 0, uniqueName, columnName, label, null, MEMBER_TYPE_MEASURE, null, 0, _creationDate),
                    levelUniqueName, null);
            }
        }
    }

    /**
     * Depth-first walk; path holds the nodes from below the root to the current node, and each
     * leaf adds the tuple of its path.
     */
    private void addTuples(NamedNode node, List<NamedNode> path, String[] uniqueLevelNames, AxisInformation axisInfo,
        List<Tuple> tuples) throws OLAPException, ExecutionException {
        // path is one list shared by the whole walk; a node is pushed here and popped after its
        // subtree.
        if (node.getParent() != null) {
            path.add(node);
        }
        if (node.hasChildren()) {
            for (NamedNode child : node.getChildren()) {
                addTuples(child, path, uniqueLevelNames, axisInfo, tuples);
            }
        } else if (!path.isEmpty()) {
            // A leaf adds a tuple only when the path is non-empty, so a tree made of the root
            // alone yields no tuples.
            TupleElement[] elements = new TupleElement[path.size()];
            for (int i = 0; i < elements.length; i++) {
                NamedNode element = path.get(i);
                TupleElement tupleElement = new TupleElement();
                tupleElement.setLabel(ROLAPNamesUtil.getTupleLabel(element));
                if (TupleElementType.MEASURE.equals(element.getType())) {
                    tupleElement.setName(getMeasureUniqueName(element.getName()));
                } else {
                    // Position i of the path uses element id i, as buildAxis does for the level
                    // names, so the element name matches the member built for that column.
                    String allMemberUniqueName = ROLAPNamesUtil.getAllMemberUniqueName(axisInfo.getElementId(i));
                    tupleElement.setName(ROLAPNamesUtil.getTupleUniqueName(IS_GROUPED, element, allMemberUniqueName,
                        ROLAPNamesUtil.getTupleName(element)));
                }
                tupleElement.setUniqueLevelName(uniqueLevelNames[i]);
                // Measures live at depth 0 of their single level; category values sit at depth 1,
                // below the all level.
                tupleElement.setLevelDepth(TupleElementType.MEASURE.equals(element.getType()) ? 0 : 1);
                tupleElement.setType(element.getType());
                tupleElement.setSpan(1);
                // The element covers the leaves from this node's own leaf offset to that of its
                // last leaf.
                tupleElement.setMinimumCoordinate(element.getLeafOffset());
                tupleElement.setMaximumCoordinate(element.getLastLeaf().getLeafOffset());
                elements[i] = tupleElement;
            }
            tuples.add(new Tuple(elements));
        }
        // Popping keeps the path correct for the next sibling, since the list is not copied per
        // call.
        if (node.getParent() != null) {
            path.remove(path.size() - 1);
        }
    }

    /** the number of elements of the tree's tuples */
    private static int getDepth(NamedNode root) {
        // Counts steps down first children until a leaf, e.g. root, A, X gives 2.
        int depth = 0;
        for (NamedNode node = root; node.hasChildren(); node = node.getChildren().get(0)) {
            depth++;
        }
        return depth;
    }

    /** whether the elements at the given index of the tuples are measures */
    private static boolean isMeasureDepth(NamedNode root, int index) {
        // The loop runs index + 1 times because index 0 means the root's children.
        NamedNode node = root;
        for (int i = 0; i <= index; i++) {
            node = node.getChildren().get(0);
        }
        return TupleElementType.MEASURE.equals(node.getType());
    }

    /** adds the nodes at the given depth below node (depth 0: its children) */
    private static void collectNodes(NamedNode node, int depth, int wanted, List<NamedNode> nodes) {
        // At depth 0 the root's children are collected; deeper nodes are reached by recursion,
        // keeping left-to-right tree order.
        for (NamedNode child : node.getChildren()) {
            if (depth == wanted) {
                nodes.add(child);
            } else {
                collectNodes(child, depth + 1, wanted, nodes);
            }
        }
    }

    /**
     * Same level unique name buildAxis and buildAxisMembers use for a category column's member
     * level.
     */
    private static String getMemberLevelUniqueName(String columnName) {
        return ROLAPNamesUtil.getMemberLevelUniqueName(ROLAPNamesUtil.getHierarchyName(columnName),
            ROLAPNamesUtil.getMemberLevelName(columnName));
    }

    private static String getMeasuresLevelUniqueName() {
        return ROLAPNamesUtil.getMeasuresLevelUniqueName(ROLAPNamesUtil.MEASURES_HIER_NAME, ROLAPNamesUtil.MEASURES_LEVEL_NAME);
    }

    /**
     * Shared by buildMeasures and addTuples so a measure member and its tuple elements get the
     * same unique name.
     */
    private static String getMeasureUniqueName(String columnName) {
        return ROLAPNamesUtil.getMeasureUniqueName(ROLAPNamesUtil.formatUniqueName(ROLAPNamesUtil.MEASURES_DIM_NAME), columnName);
    }
}

/*
 * Collects drill paths for a data item from a multidimensional result. The item's unique hierarchy
 * name is matched as a prefix against the unique level names of tuple elements on every axis.
 * Drilled-down elements that match become DrillPath entries, at most one per member unique name,
 * in the order axes, tuples and elements are visited. The axis count is not asked for directly but
 * found by probing axis numbers upward from 0.
 */
package com.ralnoro.iquery.execution2;

import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.util.BusinessQueryOLAPUtil;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;
import com.ralnoro.storage.olap.TupleElementInterface;
import com.ralnoro.storage.olap.TupleInterface;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Metadata of a multidimensional result: the drill paths of a hierarchy item are the members of
 * that hierarchy that are drilled down on the axes of the result.
 */
public class IQOlapResultSetMetaData implements IQResultSetMetaData {

    /**
     * A null data set makes getDrillPaths return an empty list instead of failing.
     */
    private final OLAPDataSetInterface _dataSet;
    private final BusinessQuery _businessQuery;

    public IQOlapResultSetMetaData(OLAPDataSetInterface dataSet, BusinessQuery businessQuery) {
        _dataSet = dataSet;
        _businessQuery = businessQuery;
    }

    @Override
    public List<DrillPath> getDrillPaths(DataItem item) throws ExecutionException {
        List<DrillPath> paths = new ArrayList<DrillPath>();
        // With no hierarchy name for the item there is nothing to match, so the result is an empty
        // list.
        String hierarchy = BusinessQueryOLAPUtil.generateUniqueHierarchyName92(item);
        if (_dataSet == null || hierarchy == null) {
            return paths;
        }
        // Deduplicates by member unique name, and the first occurrence wins. For example, a member
        // drilled on both axis 0 and axis 1 yields one DrillPath, built from axis 0.
        Set<String> seen = new LinkedHashSet<String>();
        try {
            ResultSetMetadataInterface rsmd = _dataSet.getResultSetMetadata();
            // Requests the axes starting at 0, using the count that axisCount found by probing.
            for (AxisInterface axis : rsmd.getAxes(0, axisCount(rsmd))) {
                for (int t = 0; t < axis.getTupleCount(); t++) {
                    TupleInterface tuple = axis.getTuple(t);
                    for (int e = 0; e < tuple.getTupleDepth(); e++) {
                        TupleElementInterface element = tuple.getElement(e);
                        String level = element.getUniqueLevelName();
                        // A level belongs to the hierarchy when its unique name begins with the
                        // hierarchy's unique name. Elements without a level name are skipped
                        // before the set is touched.
                        if (element.isDrilledDown() && level != null && level.startsWith(hierarchy)
                                && seen.add(element.getName())) {
                            paths.add(new DrillPath(level, element.getLabel(), element.getName()));
                        }
                    }
                }
            }
        } catch (OLAPException e) {
            // Any OLAP failure discards the partial list and surfaces as an ExecutionException.
            throw new ExecutionException(e);
        }
        return paths;
    }

    /** The number of axes: axis numbers run from 0 without gaps. */
    private static int axisCount(ResultSetMetadataInterface rsmd) {
        // Probes getAxis(0), getAxis(1) and so on until the result is null or throws. For example,
        // if axes 0 and 1 exist and getAxis(2) returns null, the count is 2; a failure at axis 0
        // gives 0.
        int n = 0;
        while (true) {
            try {
                if (rsmd.getAxis(n) == null) {
                    return n;
                }
            } catch (OLAPException | RuntimeException e) {
                return n;
            }
            n++;
        }
    }
}

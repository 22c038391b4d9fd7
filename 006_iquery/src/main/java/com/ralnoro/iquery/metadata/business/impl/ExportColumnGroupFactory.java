/*
 * Turns a data selection's effective result items into column-group definitions for export and
 * builds ExportColumnGroup objects from them. Discovery produces two-element arrays {key, list of
 * DataItem}: one per role that has items, then one per usage class (category, aggregate, detail),
 * and for OLAP selections one per OLAP-structured item whose expression is an OlapItem.
 * makeUniqueExportName derives a name from such an array, and createObject wraps one in an
 * ExportColumnGroupImpl. Lookup by name through find() returns no groups.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.ExportColumnGroup;
import com.ralnoro.iquery.metadata.business.ExportDiscoveryType;
import com.ralnoro.iquery.metadata.business.ExportGeneralMetadata;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.StructureOfDataItem;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.physical.OlapItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExportColumnGroupFactory extends ExportObjectFactoryAbstract<Object, ExportColumnGroup> {

    /**
     * The single discovery kind this factory declares.
     */
    public enum DiscoverColumnGroups implements ExportDiscoveryType {
        AllColumnGroups
        // Impls should never base themselves on that enum constant's ordinal()
    }

    /**
     * Created once at class load; with the constructor private, getSingleton() is the only way to
     * get an instance, and the factory keeps no per-call state.
     */
    private static final ExportColumnGroupFactory SINGLETON_FACTORY = new ExportColumnGroupFactory();

    private ExportColumnGroupFactory() {
    }

    public static ExportColumnGroupFactory getSingleton() {
        return SINGLETON_FACTORY;
    }

    @Override
    public String makeUniqueExportName(Object objectToExport,
            ExportGeneralMetadata exportMetadata, Object... qualifiers)
            throws MetadataException {
        // A {key, items} array is named "Group." followed by the recursively built names of the
        // key and of each item, comma-separated; anything else becomes "Group." plus
        // String.valueOf(it), so null gives "Group.null". Example: key K and items X and Y whose
        // toString() values are "K", "X" and "Y" give "Group.Group.K,Group.X,Group.Y", since the
        // key itself passes through the non-array branch.
        String uniqueName = null;
        if ( (objectToExport != null) && (objectToExport instanceof Object[])) {
            Object[] def = (Object[])objectToExport;
            //first element is the underlying object
            //  and second element is the list of items grouped
            Object underlyingObject = def[0];
            // The array needs at least two elements, with a list in def[1]; the cast is unchecked,
            // and the loop below reads the elements only as Object.
            @SuppressWarnings("unchecked")
            final List<DataItem> items = (List<DataItem>)def[1];
            StringBuffer buffer = new StringBuffer("Group.").append(makeUniqueExportName(underlyingObject, exportMetadata, qualifiers));
            for (Object object : items) {
                buffer.append(",");
                buffer.append(makeUniqueExportName(object, exportMetadata, qualifiers));
            }
            uniqueName = buffer.toString();
        } else {
            uniqueName = "Group."+String.valueOf(objectToExport);
        }
        return uniqueName;
    }

    @Override
    public ExportColumnGroup createObject(String useUniqueExportName,
            Object objectToExport, ExportGeneralMetadata exportMetadata,
            Object... qualifiers) throws MetadataException {
        // Only a two-element array produces a group; any other input, including null, returns
        // null.
        ExportColumnGroup out = null;

        if ( (objectToExport instanceof Object[]) && (((Object[])objectToExport).length == 2)) {
            Object[] def = (Object[])objectToExport;
            //first element is the underlying object
            //  and second element is the list of items grouped
            Object underlyingObject = def[0];
            @SuppressWarnings("unchecked")
            final List<DataItem> items = (List<DataItem>)def[1];
            // The group's name is the key's toString(), so def[0] must be non-null here.
            String uniqueExportName = underlyingObject.toString();
            out = new ExportColumnGroupImpl(underlyingObject, uniqueExportName, this, exportMetadata, items);
        }

        return out;
    }

    @Override
    public List<ExportColumnGroup> find(List<String> list,
            ExportGeneralMetadata exportMetadata, Object... qualifiers)
            throws MetadataException {
        // Always a new, empty, modifiable list, whatever names are asked for.
        return new ArrayList<ExportColumnGroup>();
    }

    @Override
    public List<Object> discoverUnderlyingObjects(ExportDiscoveryType discoveryType,
            ExportGeneralMetadata exportMetadata, Object... qualifiers) throws MetadataException {
        // Groups are appended in a fixed order: role groups, then usage groups, then OLAP groups,
        // so one item can appear in several groups.
        DataSelection dataSelection = exportMetadata.getDataSelection();

        final List<Object> objectsToExport = new ArrayList<Object>();

        List<DataItem> allItems = dataSelection.getEffectiveResultItems();
        // The role map is returned as well, so the usage grouping below sorts the same items
        // without asking the selection for their roles again.
        Map<Role, List<DataItem>> itemsOnRoles = addRoleColumnGroupsDefs(objectsToExport, dataSelection, allItems);

        addUsageColumnGroupsDefs(objectsToExport, itemsOnRoles);
        // OLAP groups are added only when the selection's structure reports OLAP.
        if (dataSelection.getStructure().isOLAP()) {
            addOlapSpecificGroups(objectsToExport, allItems);
        } else if ( (itemsOnRoles.get(Role.ROW) != null) && (itemsOnRoles.get(Role.ROW).size() > 0) ) {
        }

        return objectsToExport;
    }

    /**
     * Gives each item whose structure is a hierarchy, dimension, level, named set or calculated
     * member a group of its own, keyed by its expression. Items with other structures, or whose
     * expression is not an OlapItem, get none. The singleton list is immutable.
     */
    private void addOlapSpecificGroups(final List<Object> objectsToExport, List<DataItem> allItems) {
        for (DataItem dataItem : allItems) {
            StructureOfDataItem structure = dataItem.getStructure();
            if ( structure.equals(StructureOfDataItem.STRUCTURE_HIERARCHY) ||
                    structure.equals(StructureOfDataItem.STRUCTURE_DIMENSION) ||
                    structure.equals(StructureOfDataItem.STRUCTURE_LEVEL) ||
                    structure.equals(StructureOfDataItem.STRUCTURE_NAMED_SET)||
                    structure.equals(StructureOfDataItem.STRUCTURE_CALCULATED_MEMBER)) {

                // Each OLAP specific expression defines the group here
                final ExpressionInterface expr = dataItem.getExpression();
                if (expr instanceof OlapItem) {
                    objectsToExport.add(new Object[] { expr, Collections.singletonList(dataItem)});
                }
            }
        }
    }

    /**
     * Every item of every role lands in exactly one bucket: category, aggregate, or detail for any
     * other non-null usage; a null usage throws NullPointerException. Example: a (category), b
     * (aggregate) and c (category) give {USAGE_CATEGORY, [a, c]} and {USAGE_AGGREGATE, [b]}, and
     * no detail group.
     */
    private void addUsageColumnGroupsDefs(final List<Object> objectsToExport, Map<Role, List<DataItem>> itemsOnRoles) {
        final List<DataItem> categories = new ArrayList<DataItem>();
        final List<DataItem> details = new ArrayList<DataItem>();
        final List<DataItem> measures = new ArrayList<DataItem>();
        for (Map.Entry<Role, List<DataItem>> itemsOnRolesEntry : itemsOnRoles.entrySet()) {
            final List<DataItem> itemsOnRole = itemsOnRolesEntry.getValue();
            for (DataItem dataItem : itemsOnRole) {
                DataItemActionType usage = dataItem.getUsage();
                if (usage.equals(DataItemActionType.USAGE_CATEGORY)) {
                    categories.add(dataItem);
                } else if (usage.equals(DataItemActionType.USAGE_AGGREGATE)) {
                    measures.add(dataItem);
                } else {
                    details.add(dataItem);
                }
            }
        }
        // Empty buckets emit nothing, and the output order is always category, aggregate, detail,
        // whatever the item order.
        if (!categories.isEmpty()) {
            objectsToExport.add(new Object[] { DataItemActionType.USAGE_CATEGORY, categories});
        }
        if (!measures.isEmpty()) {
            objectsToExport.add(new Object[] { DataItemActionType.USAGE_AGGREGATE, measures});
        }
        if (!details.isEmpty()) {
            objectsToExport.add(new Object[] { DataItemActionType.USAGE_DETAIL, details});
        }
    }

    private Map<Role, List<DataItem>> addRoleColumnGroupsDefs(final List<Object> objectsToExport, DataSelection dataSelection,
            List<DataItem> allItems) throws MetadataException {
        // COLUMN and ROW are seeded first in this insertion-ordered map, so they are always
        // present in the returned map and their groups come before any other role, which follows
        // in first-seen order.
        Map<Role, List<DataItem>> itemsOnRoles = new LinkedHashMap<Role, List<DataItem>>();
        itemsOnRoles.put(Role.COLUMN, new ArrayList<DataItem>());
        itemsOnRoles.put(Role.ROW, new ArrayList<DataItem>());
        // Example: a on ROW, b on COLUMN and c on ROW give COLUMN: [b] and ROW: [a, c], emitted as
        // {COLUMN, [b]} then {ROW, [a, c]} even though a was seen first.
        for (DataItem item : allItems) {
            Role role = dataSelection.getResultItemRole(item);
            List<DataItem> itemsOnRole = itemsOnRoles.get(role);
            if (itemsOnRole == null) {
                itemsOnRole = new ArrayList<DataItem>();
                itemsOnRoles.put(role, itemsOnRole);
            }
            itemsOnRole.add(item);
        }
        for (Map.Entry<Role, List<DataItem>> itemsOnRolesEntry : itemsOnRoles.entrySet()) {
            Role role = itemsOnRolesEntry.getKey();
            List<DataItem> itemsOnRole = itemsOnRolesEntry.getValue();
            // Seeded roles with no items stay in the map but produce no group; each emitted array
            // holds the same list object as the map, not a copy.
            if ( (itemsOnRole != null) && (itemsOnRole.size() > 0) ) {
                objectsToExport.add(new Object[] { role, itemsOnRole});
            }
        }
        return itemsOnRoles;
    }

}

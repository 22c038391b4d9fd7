package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.ExportColumn;
import com.ralnoro.iquery.metadata.business.ExportColumnGroup;
import com.ralnoro.iquery.metadata.business.ExportGeneralMetadata;
import com.ralnoro.iquery.metadata.business.ExportObjectFactoryInterface;
import com.ralnoro.iquery.metadata.physical.Hierarchy;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of export columns named by an underlying object: a role, a usage, an OLAP item such as a
 * hierarchy, or (for uploaded data) the hierarchy whose levels the columns carry, in level order.
 */
class ExportColumnGroupImpl extends ExportObjectAbstract<Object, ExportColumnGroup> implements ExportColumnGroup {

    private final ExportGroupType _groupType;

    /** The grouped items; their columns are made on first use. Null when the columns are given. */
    private final List<DataItem> _items;

    private List<ExportColumn> _columns;

    /**
     * A group of the columns of the given items. It is a hierarchy group when it is named by a
     * hierarchy.
     */
    ExportColumnGroupImpl(Object underlyingObject, String uniqueExportName,
            ExportObjectFactoryInterface<Object, ExportColumnGroup> factory, ExportGeneralMetadata exportMetadata,
            List<DataItem> items) throws MetadataException {
        super(underlyingObject, uniqueExportName, factory, exportMetadata);
        _groupType = underlyingObject instanceof Hierarchy ? ExportGroupType.HIERARCHY : null;
        _items = new ArrayList<DataItem>(items);
    }

    /**
     * A group of the given columns, of the given type.
     */
    ExportColumnGroupImpl(Object underlyingObject, String uniqueExportName,
            ExportObjectFactoryInterface<Object, ExportColumnGroup> factory, ExportGeneralMetadata exportMetadata,
            ExportGroupType groupType, List<ExportColumn> columns) throws MetadataException {
        super(underlyingObject, uniqueExportName, factory, exportMetadata);
        _groupType = groupType;
        _items = null;
        _columns = new ArrayList<ExportColumn>(columns);
    }

    /**
     * @return the columns of the group, in order
     */
    @Override
    public List<ExportColumn> getColumns() throws MetadataException {
        if (_columns == null) {
            List<ExportColumn> columns = new ArrayList<ExportColumn>(_items.size());
            ExportColumnFactory columnFactory = ExportColumnFactory.getSingleton();
            for (DataItem item : _items) {
                columns.add(columnFactory.createObject(null, item, getExportMetadata()));
            }
            _columns = columns;
        }
        return new ArrayList<ExportColumn>(_columns);
    }

    /**
     * @return HIERARCHY for a hierarchy group, else <code>null</code>
     */
    @Override
    public ExportGroupType getGroupType() {
        return _groupType;
    }
}

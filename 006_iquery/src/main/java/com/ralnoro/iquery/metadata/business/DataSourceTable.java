package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.impl.AbstractEnumerationObject;
import com.ralnoro.iquery.metadata.business.impl.AttributesProvider;
import com.ralnoro.iquery.metadata.physical.AccessPath;
import com.ralnoro.iquery.metadata.physical.Table;

import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A data source over a table.
 */
public interface DataSourceTable
    extends DataSource, Table
{
    /**
     * How the data of an in-memory table is aggregated.
     */
    public static final class IMLETableAggregation extends AbstractEnumerationObject
    {
        /** Every value, in the order of declaration; declared first because the constructors fill it. */
        private static final List<IMLETableAggregation> _allDefined = new CopyOnWriteArrayList<IMLETableAggregation>();

        public static final IMLETableAggregation USE_METADATA_SETTING = new IMLETableAggregation("IMLETableAggregation.USE_METADATA_SETTING.txt", "USE_METADATA_SETTING");
        public static final IMLETableAggregation AGGREGATE = new IMLETableAggregation("IMLETableAggregation.AGGREGATE.txt", "AGGREGATE");
        public static final IMLETableAggregation DETAIL = new IMLETableAggregation("IMLETableAggregation.DETAIL.txt", "DETAIL");

        private IMLETableAggregation(String visualKey, String persistentForm)
        {
            super(visualKey, persistentForm, persistentForm);
        }

        @Override
        public Enumeration<IMLETableAggregation> enumerateSiblings()
        {
            return new AEOEnumerator<IMLETableAggregation>(_allDefined);
        }

        @Override
        protected void registerInstance()
        {
            _allDefined.add(this);
        }

        /**
         * Consumes the named attribute from the provider.
         * @return the value, <code>defaultValue</code> if the attribute is absent
         */
        public static IMLETableAggregation consumeValue(AttributesProvider attrsProvider, String attrName, IMLETableAggregation defaultValue)
        {
            return consumeValue(attrsProvider, attrName, _allDefined, defaultValue);
        }
    }

    /**
     * What reading a model changed in a data source table.
     */
    interface ReadModification
    {
        DataSourceTable getDataSource();
    }

    AccessPath getAccessPath();

    IMLETableAggregation getAggregateIMLEData() throws MetadataException;

    ColumnManager getColumnMgr() throws MetadataException;

    List getColumns() throws MetadataException;

    boolean getColumnsAreManaged();

    String getDbmsName() throws MetadataException;

    List<QualifiedColumn> getQualifiedColumns() throws MetadataException;

    String getSasName() throws MetadataException;

    Table getTable();

    boolean isIMLETable() throws MetadataException;
}

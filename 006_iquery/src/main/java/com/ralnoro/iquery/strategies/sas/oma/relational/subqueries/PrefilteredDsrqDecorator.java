/*
 * Wraps one DataSourceRelationalQuery and presents it through the same interface, forwarding
 * nearly every call unchanged to the instance held in _dsrq. The decorator keeps no state of its
 * own besides that reference. Reads, setters, listener registration and property-change handling
 * all act on the wrapped query, so a change made through the decorator shows through the wrapped
 * object too. Identity methods (equals, hashCode, toString) also defer to the wrapped query. The
 * locale-specific label, description and localization methods near the end answer locally and
 * never reach the wrapped query.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.metadata.InvalidIDException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.ColumnManager;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceRelationalQuery;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.metadata.physical.AccessPath;
import com.ralnoro.iquery.metadata.physical.Column;
import com.ralnoro.iquery.metadata.physical.Key;
import com.ralnoro.iquery.metadata.physical.RelationalSchema;
import com.ralnoro.iquery.metadata.physical.Server;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;
import com.ralnoro.util.LocalizableString;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Can be handed anywhere a DataSourceRelationalQuery is expected. Every forwarding method
 * dereferences _dsrq, so a null wrapped query makes each of them throw a NullPointerException.
 */
public class PrefilteredDsrqDecorator implements DataSourceRelationalQuery
{
    /**
     * The DataSourceRelationalQuery object decorated by this pre-filtered DataSourceRelationalQuery.
     */
    DataSourceRelationalQuery _dsrq;

    /**
     * Constructs an instance of a pre-filtered DataSourceRelationalQuery decorator for the specified
     * {@code dsrq}.
     *
     * @param dsrq the instance of DataSourceRelationalQuery that this class will decorate.
     */
    public PrefilteredDsrqDecorator(DataSourceRelationalQuery dsrq)
    {
        // The reference is stored as given, not copied, so the caller and this decorator act on
        // one and the same query object; passing null fails only later, at the first forwarded
        // call.
        _dsrq = dsrq;
    }

	public void addListener(PropertyChangeListener listener) {
		// Listeners are registered on the wrapped query itself and are notified by whatever events
		// it fires; the decorator keeps no listener list of its own.
		_dsrq.addListener(listener);
	}

	public Object clone() throws CloneNotSupportedException {
		// super.clone() copies this object field by field, leaving the copy pointing at the same
		// wrapped query; the next line replaces that reference with the result of cloning the
		// wrapped query. A CloneNotSupportedException from either call propagates to the caller.
		PrefilteredDsrqDecorator clone = (PrefilteredDsrqDecorator) super.clone();
		clone._dsrq = (DataSourceRelationalQuery) _dsrq.clone();
		return clone;
	}

	public boolean equals(Object obj) {
        // Any other comparison is decided by the wrapped query's equals, with obj passed through
        // unchanged.
        if (this == obj)
            return true;
		return _dsrq.equals(obj);
    }

	public AccessPath getAbstractAccessPath() {
		return _dsrq.getAbstractAccessPath();
	}

	public AccessPath getAccessPath() {
		return _dsrq.getAccessPath();
	}

	public @Nonnull List<AccessPath> getAccessPaths() {
		return _dsrq.getAccessPaths();
	}

	public BusinessModel getBusinessModel() {
		return _dsrq.getBusinessModel();
	}

	public BusinessQuery getBusinessQuery() {
		return _dsrq.getBusinessQuery();
	}

	/**
	 * This and every other forwarding method that declares MetadataException or InvalidIDException
	 * lets the wrapped query's exception pass through; nothing is caught or translated here.
	 */
	public List<Column> getColumns() throws MetadataException {
		return _dsrq.getColumns();
	}

	public List<QualifiedColumn> getQualifiedColumns() throws MetadataException {
        return _dsrq.getQualifiedColumns();
	}

	public Date getCreated() {
		return _dsrq.getCreated();
	}

	public String getDataSetOptionsAsString() throws MetadataException {
		return _dsrq.getDataSetOptionsAsString();
	}

	public String getDbmsName() throws MetadataException {
		return _dsrq.getDbmsName();
	}

	public String getDescription() {
		return _dsrq.getDescription();
	}

	public EntityInterface getExtendedAttributes() {
		return _dsrq.getExtendedAttributes();
	}

	public String getID() throws InvalidIDException {
		return _dsrq.getID();
	}

	public String getIdentityString() {
		return _dsrq.getIdentityString();
	}

	public String getIntraModelID() {
		return _dsrq.getIntraModelID();
	}


	public List<Key> getKeys() throws MetadataException {
		return _dsrq.getKeys();
	}

	/**
	 * The type filter is passed through as is; the wrapped query decides which keys match it.
	 */
	public <T extends Key> List<T> getKeys(@Nonnull Class<T> type) throws MetadataException {
		return _dsrq.getKeys(type);
	}

	public String getLabel() {
		return _dsrq.getLabel();
	}

	public List<PropertyChangeListener> getListeners() {
		return _dsrq.getListeners();
	}

	public List<Reason> getReasonsNotPersistable() {
		return _dsrq.getReasonsNotPersistable();
	}

	public List<Reason> getReasonsUnusable() {
		return _dsrq.getReasonsUnusable();
	}

	public RelationalSchema getRelationalSchema() throws MetadataException {
		return _dsrq.getRelationalSchema();
	}

	/**
	 * Both the type and the flags value are passed through untouched; their meaning is defined by
	 * the wrapped query.
	 */
	public <T> List<T> getResources(@Nonnull Class<T> type, int flags) {
		return _dsrq.getResources(type, flags);
	}

	public String getSasName() throws MetadataException {
		return _dsrq.getSasName();
	}

	public Server getServer() {
		return _dsrq.getServer();
	}

	public StructureOfData getStructure() {
		return _dsrq.getStructure();
	}

	public Table getTable() {
		return _dsrq.getTable();
	}

	public Date getUpdated() {
		return _dsrq.getUpdated();
	}

	public int hashCode() {
		// A decorator hashes the same as the query it wraps, in line with equals, which also
		// delegates.
		return _dsrq.hashCode();
	}

	public boolean isCompatibleWith(DataSource ds) {
		return _dsrq.isCompatibleWith(ds);
	}

	public boolean isContainedInBusinessModel() {
		return _dsrq.isContainedInBusinessModel();
	}

	public boolean isHidden() {
		return _dsrq.isHidden();
	}

	public boolean isIDOK() {
		return _dsrq.isIDOK();
	}

	public boolean isOrphaned() {
		return _dsrq.isOrphaned();
	}

	public boolean isPersistable() {
		return _dsrq.isPersistable();
	}

	public boolean isReadOnly() {
		return _dsrq.isReadOnly();
	}

	public boolean isUnresolved() {
		return _dsrq.isUnresolved();
	}

	public boolean isUsableInQuery() {
		return _dsrq.isUsableInQuery();
	}

	public void propertyChange(PropertyChangeEvent evt) {
		// Property-change events delivered to the decorator are handled entirely by the wrapped
		// query.
		_dsrq.propertyChange(evt);
	}

	public void removeListener(PropertyChangeListener listener) {
		_dsrq.removeListener(listener);
	}

	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource,
			BusinessModel model) throws MetadataException {
		_dsrq.replaceResource(oldResource, newResource, model);
	}

	public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource,
			BusinessModel model, boolean recursive) throws MetadataException {
		// The recursive flag is passed through, so the wrapped query decides how far the
		// replacement reaches.
		_dsrq.replaceResource(oldResource, newResource, model, recursive);
	}

	/**
	 * Setters such as this one change the wrapped query directly, so the new value is seen by
	 * every holder of that query.
	 */
	public void setAccessPath(AccessPath path) throws MetadataException {
		_dsrq.setAccessPath(path);
	}

	public void setBusinessQuery(BusinessQuery businessQuery) throws MetadataException {
		_dsrq.setBusinessQuery(businessQuery);
	}

	public void setDescription(String description) throws MetadataException {
		_dsrq.setDescription(description);
	}

	public void setExtendedAttributes(EntityInterface attrEntity) throws MetadataException {
		_dsrq.setExtendedAttributes(attrEntity);
	}

	public void setIntraModelID(String ID) throws InvalidIDException {
		_dsrq.setIntraModelID(ID);
	}

	public void setIsHidden(boolean hidden) {
		_dsrq.setIsHidden(hidden);
	}

	public void setLabel(String label) throws MetadataException {
		_dsrq.setLabel(label);
	}

	public String toString() {
		return _dsrq.toString();
	}

	public ColumnManager getColumnMgr() throws MetadataException {
		return _dsrq.getColumnMgr();
	}

	public List<Column> getUsedPhysicalColumns() throws MetadataException {
		return _dsrq.getUsedPhysicalColumns();
	}

	public ColumnManager.ColumnManagerResults setColumnMgr(ColumnManager mgmt) throws MetadataException {
		return _dsrq.setColumnMgr(mgmt);
	}

	public List<Column> getUnusedPhysicalColumns() throws MetadataException {
		return _dsrq.getUnusedPhysicalColumns();
	}

	public boolean isIMLETable() throws MetadataException {
		return _dsrq.isIMLETable();
	}

	public void setAggregateIMLEData(DataSourceTable.IMLETableAggregation aggregate) throws MetadataException {
		_dsrq.setAggregateIMLEData(aggregate);
	}

	public DataSourceTable.IMLETableAggregation getAggregateIMLEData() throws MetadataException {
		return _dsrq.getAggregateIMLEData();
	}

	public boolean getColumnsAreManaged() {
		return _dsrq.getColumnsAreManaged();
	}

	public void setColumnsAreManaged(boolean managed) throws MetadataException {
		_dsrq.setColumnsAreManaged(managed);
	}

	/**
	 * The locale-specific setters here do not forward to the wrapped query, so the label or
	 * description it holds stays as it was.
	 */
	public void setDescription(String description, Locale locale) throws MetadataException {

	}

	public void setLabel(String label, Locale locale) throws MetadataException {

	}

	/**
	 * Unlike getLabel(), this locale variant does not consult the wrapped query and returns null
	 * for every locale.
	 */
	public String getLabel(Locale locale) {
		return null;
	}

	public String getDescription(Locale locale) {
		return null;
	}

	public String toString(Locale locale) {
		return null;
	}

	public String getLocalizationPrependKey() {
		return "";
	}

	public LocalizableString getDescriptions() {
		return null;
	}

	public LocalizableString getLabels() {
		return null;
	}

	public void setDescriptions(LocalizableString descriptions) throws MetadataException {

	}

	public void setLabels(LocalizableString labels) throws MetadataException {

	}

	public PropertyList getLocalizableProperties(Locale locale) throws MetadataException {
		return null;
	}

	public void setLocalizableProperties(Locale locale, PropertyMap map) throws MetadataException {

	}

	/**
	 * Returns null without consulting the wrapped query, like the other localization getters here.
	 */
	public String getLocalizationID() throws MetadataException {
		return null;
	}
}

package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessModelResource;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.StructureOfData;
import com.ralnoro.iquery.metadata.physical.AccessPath;
import com.ralnoro.iquery.metadata.physical.Server;
import com.ralnoro.storage.editableproperties.PropertyList;
import com.ralnoro.storage.editableproperties.PropertyMap;

import java.util.Locale;

/**
 * Base of the data sources of a business model (tables, cubes, queries): each reaches its data
 * through an access path (server and schema).
 */
public abstract class DataSourceImpl extends AbstractLocalizableBusinessModelObject implements DataSource {

    protected DataSourceImpl() {
    }

    protected DataSourceImpl(AbstractBusinessModel model) {
        super(model);
    }

    public PropertyList getLocalizableProperties(Locale locale) throws MetadataException {
        return newLocalizableProperties(locale, this);
    }

    public void setLocalizableProperties(Locale locale, PropertyMap map) throws MetadataException {
        setLocalizableProperties(locale, this, map);
    }

    /** The stored keys are read back under "DataSources", e.g. "DataSources.Cust.Label". */
    public String getLocalizationPrependKey() {
        return AbstractBusinessModel.LOCALIZATION_KEY_NESTED_DATA_SOURCES;
    }

    /** @return the server of the access path, or null if there is none. */
    public Server getServer() {
        AccessPath path = getAbstractAccessPath();
        return path == null ? null : path.getServer();
    }

    /**
     * A model's data sources must all be relational or all OLAP, and read through the same
     * server.
     *
     * @return true if this data source and other can be in the same model.
     */
    public boolean isCompatibleWith(DataSource other) {
        if (other == null || other == this) {
            return true;
        }
        StructureOfData mine = getStructure();
        StructureOfData theirs = other.getStructure();
        if (mine != null && theirs != null && mine.isRelational() != theirs.isRelational()) {
            return false;
        }
        Server myServer = getServer();
        Server otherServer = other.getServer();
        return myServer == null || otherServer == null || myServer == otherServer || myServer.equals(otherServer);
    }

    /** @return true if the model was re-initialized after this data source was made. */
    public boolean isOrphaned() {
        return getModel() == null || !isUnresolved() && !getModel().contains(this);
    }

    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model)
            throws MetadataException {
        replaceResource(oldResource, newResource, model, true);
    }

    /**
     * Replaces the direct references to oldResource; subclasses also replace within their access
     * path and physical resources.
     */
    public void replaceResource(BusinessModelResource oldResource, BusinessModelResource newResource, BusinessModel model,
                                boolean recursive) throws MetadataException {
        replaceDirectReferences(oldResource, newResource);
    }
}

package com.ralnoro.iquery.metadata.business;

import com.ralnoro.entities.EntityInterface;
import com.ralnoro.iquery.metadata.MetadataException;

/**
 * An object that carries extended attributes as an entity.
 */
public interface ExtendedAttributes
{
    EntityInterface getExtendedAttributes();

    void setExtendedAttributes(EntityInterface attrEntity) throws MetadataException;
}

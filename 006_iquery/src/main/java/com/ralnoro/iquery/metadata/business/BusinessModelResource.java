package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;
import java.util.List;
import org.w3c.dom.Element;

/**
 * A resource of a business model.
 */
public interface BusinessModelResource
{
    String getIdentityString();

    String getLabel();

    List getReasonsUnusable();

    boolean isUnresolved();
}

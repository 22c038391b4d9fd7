package com.ralnoro.iquery.metadata.business;

import java.util.List;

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

package com.ralnoro.iquery.metadata;

/**
 * An object that has a name and a description.
 */
public interface NamedObjectInterface
{
    String getLabel();
}

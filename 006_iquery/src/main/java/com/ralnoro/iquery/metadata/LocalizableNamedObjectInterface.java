package com.ralnoro.iquery.metadata;

/**
 * A named object whose name and description can be given per locale.
 */
public interface LocalizableNamedObjectInterface
    extends NamedObjectInterface
{
}

package com.ralnoro.iquery.metadata.business;

/**
 * A model.
 */
public interface Model
    extends Base
{
}

package com.ralnoro.iquery.metadata.business.impl;

/**
 * A model object that stands between business items and a physical resource (a data source
 * table, cube or qualified column); replacing the physical resource re-points it.
 */
public interface IntermediateSource {
}

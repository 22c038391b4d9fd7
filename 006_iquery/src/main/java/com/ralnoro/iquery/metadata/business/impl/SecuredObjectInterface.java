package com.ralnoro.iquery.metadata.business.impl;

/**
 * A model object whose data may be restricted by the data security broker (a data source
 * table's rows, a qualified column).
 */
public interface SecuredObjectInterface {
}

package com.ralnoro.analytics.mfg.warranty.coreapi.table.client;

/**
 * The table service for emerging issues tables, whose key column values are returned as IDs.
 */
public interface RemoteEITableInterface extends RemoteTableInterface {
}

package com.ralnoro.analytics.mfg.warranty.coreapi.table.client;

/**
 * An action a user can run on a table or on selected rows.
 */
public interface TableAction {
	TableActionScope getScope();
}

package com.ralnoro.analytics.mfg.warranty.coreapi.table.client;

import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.ei.client.EITableDescriptor;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

/**
 * Client side of one table: keeps its metadata, the applied filter and sort order, and reads
 * pages and row counts through the table service.
 */
public class TableProxy {
	/** Name of the table service bean used when none is given. */
	public static final String TABLE_SERVICE_BEAN = "TableServiceProvider";

	private final SessionInfo _sessionInfo;
	private final RemoteTableInterface _remote;
	private final int _serverType;
	private TableMetadata _tableMeta;
	private TableFilter _filter;
	private ColumnSortOrder _sortOrder;

	public TableProxy(SessionInfo sessionInfo, RemoteTableInterface remote, TableInfo tableInfo) {
		_sessionInfo = sessionInfo;
		_remote = remote;
		_tableMeta = tableInfo.getTableMetadata();
		_serverType = tableInfo.getServerType();
	}

	/**
	 * A proxy on the application's table service: the emerging issues table service
	 * (RemoteEITableInterface) for emerging issues tables, the bean TABLE_SERVICE_BEAN for others.
	 */
	public TableProxy(SessionInfo sessionInfo, TableInfo tableInfo) {
		this(sessionInfo, tableService(tableInfo), tableInfo);
	}

	private static RemoteTableInterface tableService(TableInfo tableInfo) {
		if (tableInfo.getTableMetadata().getTableDescriptor() instanceof EITableDescriptor) {
			return AppCon.getApplicationContext().getBean(RemoteEITableInterface.class);
		}
		return AppCon.getApplicationContext().getBean(TABLE_SERVICE_BEAN, RemoteTableInterface.class);
	}

	public TableMetadata getTableMetadata() {
		return _tableMeta;
	}

	/** The applied filter, or null. */
	public TableFilter getFilter() {
		return _filter;
	}

	public void applyFilter(TableFilter filter) throws WarrantyException {
		_tableMeta = _remote.applyFilter(_sessionInfo, _tableMeta, filter, _serverType);
		_filter = filter;
	}

	public void clearFilter() throws WarrantyException {
		_tableMeta = _remote.clearFilter(_sessionInfo, _tableMeta, _serverType);
		_filter = null;
	}

	public void applyColumnSortOrder(ColumnSortOrder sortOrder) {
		_sortOrder = sortOrder;
	}

	public void clearColumnSortOrder() {
		_sortOrder = null;
	}

	/** The page (numbered from 1) under the applied filter and sort order. */
	public Page getPage(int pageNumber) throws WarrantyException {
		return _remote.getPage(_sessionInfo, _tableMeta, _filter, _sortOrder, _serverType, pageNumber);
	}

	/** The number of rows under the applied filter. */
	public int getRowCount() throws WarrantyException {
		return _remote.getRowCount(_sessionInfo, _tableMeta, _filter, _serverType);
	}
}

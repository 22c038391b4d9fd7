package com.ralnoro.analytics.mfg.warranty.coreapi.table.client;

import java.io.Serializable;

/**
 * What to export and how: the table and the export type (file extension, for example "csv").
 */
public class ExportTableOptions implements Serializable {
	private static final long serialVersionUID = 16448L;

	private final TableMetadata _tableMeta;
	private final String _exportType;

	public ExportTableOptions(TableMetadata tableMeta, String exportType) {
		_tableMeta = tableMeta;
		_exportType = exportType;
	}

	public TableMetadata getTableMeta() {
		return _tableMeta;
	}

	public String getExportType() {
		return _exportType;
	}
}

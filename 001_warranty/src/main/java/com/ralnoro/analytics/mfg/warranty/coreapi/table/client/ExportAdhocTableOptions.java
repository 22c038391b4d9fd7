package com.ralnoro.analytics.mfg.warranty.coreapi.table.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Export of rows held by the client; the exporter first writes them into a table of the given
 * metadata.
 */
public class ExportAdhocTableOptions extends ExportTableOptions {
	private static final long serialVersionUID = 16448L;

	private final List<Row> _rows;

	public ExportAdhocTableOptions(TableMetadata tableMeta, String exportType, List<Row> rows) {
		super(tableMeta, exportType);
		_rows = rows == null ? new ArrayList<Row>() : rows;
	}

	public List<Row> getRows() {
		return _rows;
	}
}

package com.ralnoro.iquery.execution.relational.offline;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.h2.tools.SimpleResultSet;
import org.h2.tools.SimpleRowSource;

/**
 * A JDBC result set that reads the rows of an offline result from its page file, block by block,
 * as the cursor moves forward; beforeFirst starts again from the first row.
 */
public class ResultSetCache extends SimpleResultSet {

    public ResultSetCache(PageFile pageFile) {
        super(new PageFileRowSource(pageFile));
        // readers rewind it (beforeFirst reads the page file again from row 1); the page file is
        // released when the result set is closed
        setAutoClose(false);
        ResultSetMetaData md = pageFile.getMetaData();
        try {
            for (int c = 1; c <= md.getColumnCount(); c++) {
                addColumn(md.getColumnName(c), md.getColumnType(c), md.getColumnTypeName(c), md.getPrecision(c), md.getScale(c));
            }
        } catch (SQLException e) {
            // the page file's metadata is a copy held in memory
            throw new IllegalStateException(e);
        }
    }

    /** The rows of the page file, from row 1 on. */
    private static final class PageFileRowSource implements SimpleRowSource {

        private final PageFile _pageFile;
        private int _row = 0;

        PageFileRowSource(PageFile pageFile) {
            _pageFile = pageFile;
        }

        @Override
        public Object[] readRow() throws SQLException {
            try {
                if (!_pageFile.position(++_row)) {
                    return null;
                }
                int columns = _pageFile.getMetaData().getColumnCount();
                Object[] values = new Object[columns];
                for (int c = 1; c <= columns; c++) {
                    values[c - 1] = _pageFile.getObject(_row, c);
                }
                return values;
            } catch (SQLException e) {
                throw e;
            } catch (Exception e) {
                throw new SQLException(e.getMessage(), e);
            }
        }

        @Override
        public void close() {
            try {
                _pageFile.close();
            } catch (java.io.IOException e) {
                // the page file deletes its file when it can; nothing more to do here
            }
        }

        @Override
        public void reset() throws SQLException {
            _row = 0;
        }
    }
}

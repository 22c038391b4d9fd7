package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.business.ExportJoinColumnPair;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;

/**
 * Two columns that a join condition equates: one of the join's "from" table, one of its "to"
 * table.
 */
final class ExportJoinColumnPairImpl implements ExportJoinColumnPair {

    private final QualifiedColumn _fromColumn;
    private final QualifiedColumn _toColumn;

    ExportJoinColumnPairImpl(QualifiedColumn fromColumn, QualifiedColumn toColumn) {
        _fromColumn = fromColumn;
        _toColumn = toColumn;
    }

    @Override
    public QualifiedColumn getFromColumn() {
        return _fromColumn;
    }

    @Override
    public QualifiedColumn getToColumn() {
        return _toColumn;
    }

    @Override
    public String toString() {
        // i18N not needed; used in log messages.
        return _fromColumn + "=" + _toColumn; //$NON-NLS-1$
    }
}

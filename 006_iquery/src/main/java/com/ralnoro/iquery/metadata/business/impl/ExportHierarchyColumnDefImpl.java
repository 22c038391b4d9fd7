/*
 * Holds, for one level of a cube hierarchy, the column that feeds it and its position, and serves
 * as a key in maps and sets. Equality compares all six fields by identity. The hash mixes only the
 * level, the column and the position, which is enough because equal objects share those three.
 */
package com.ralnoro.iquery.metadata.business.impl;

import com.ralnoro.iquery.metadata.business.ExportHierarchyColumnDef;
import com.ralnoro.metadata.remote.Column;
import com.ralnoro.metadata.remote.Cube;
import com.ralnoro.metadata.remote.Dimension;
import com.ralnoro.metadata.remote.Hierarchy;
import com.ralnoro.metadata.remote.Level;

/**
 * The source column of one level of a cube hierarchy, with the level's 1-based position in the
 * hierarchy. Used as the key of the level's output columns, so two definitions of the same level
 * and column are equal.
 */
final class ExportHierarchyColumnDefImpl implements ExportHierarchyColumnDef {

    /**
     * Has no getter and takes part only in equals, so the same level and column under two
     * different cubes give unequal keys.
     */
    private final Cube _cube;
    private final Dimension _dimension;
    private final Hierarchy _hierarchy;
    private final Level _level;
    private final Column _column;
    private final int _position;

    ExportHierarchyColumnDefImpl(Cube cube, Dimension dimension, Hierarchy hierarchy, Level level, Column column, int position) {
        _cube = cube;
        _dimension = dimension;
        _hierarchy = hierarchy;
        _level = level;
        _column = column;
        _position = position;
    }

    @Override
    public Column getCol() {
        return _column;
    }

    @Override
    public Dimension getDim() {
        return _dimension;
    }

    @Override
    public Hierarchy getHier() {
        return _hierarchy;
    }

    @Override
    public Level getLev() {
        return _level;
    }

    @Override
    public int getPosition() {
        return _position;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ExportHierarchyColumnDefImpl)) {
            return false;
        }
        ExportHierarchyColumnDefImpl other = (ExportHierarchyColumnDefImpl) obj;
        return _cube == other._cube && _dimension == other._dimension && _hierarchy == other._hierarchy
                && _level == other._level && _column == other._column && _position == other._position;
    }

    @Override
    public int hashCode() {
        // For example, a level identity hash of 7, a column hash of 3 and position 2 give 7*31+3+2
        // = 222. Large values overflow and wrap, which only changes the hash value.
        return System.identityHashCode(_level) * 31 + System.identityHashCode(_column) + _position;
    }
}

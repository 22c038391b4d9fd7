package com.ralnoro.iquery.metadata.business;

import com.ralnoro.metadata.remote.Column;
import com.ralnoro.metadata.remote.Dimension;
import com.ralnoro.metadata.remote.Hierarchy;
import com.ralnoro.metadata.remote.Level;

/**
 * The definition of a column of an exported hierarchy.
 */
public interface ExportHierarchyColumnDef
{
    Column getCol();

    Dimension getDim();

    Hierarchy getHier();

    Level getLev();

    int getPosition();
}

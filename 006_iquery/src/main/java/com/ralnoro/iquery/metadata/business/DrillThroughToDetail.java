/*
 * A business rule that records, through its one setter, whether drilling through to detail data is
 * allowed.
 */
package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.MetadataException;

/**
 * A drill-through to detail data.
 */
public interface DrillThroughToDetail
    extends BusinessRule
{
    void setIsDrillThroughAllowed(boolean isDrillThroughAllowed) throws MetadataException;
}

package com.ralnoro.iquery.metadata.physical;

import com.ralnoro.services.information.metadata.SASLibraryInterface;
import java.util.Set;

/**
 * A lookup of localized values for a column.
 */
public interface MLSLookup
{

	Set<SASLibraryInterface> getNeededLibrefAssignments();
}

/* Stand-in for the vendor platform's search filter for stored processes (see README, "Stand-ins"). */
package com.ralnoro.services.storedprocess.metadata;

import com.ralnoro.services.information.Filter;

/** The stored processes: ClassifierMap objects with TransformRole StoredProcess. */
public class StoredProcessFilter extends Filter {
	public StoredProcessFilter() {
		super("TransformRole", 0, "StoredProcess");
		setType("ClassifierMap");
	}
}

/* Stand-in for the vendor platform's filter on one object id (see README, "Stand-ins"). */
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.information.Filter;

public class IdFilter extends Filter {
	public IdFilter(String id) {
		super("Id", 0, id);
	}
}

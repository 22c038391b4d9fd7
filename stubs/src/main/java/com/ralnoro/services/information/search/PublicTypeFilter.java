/* Stand-in for the vendor platform's filter on public types (see README, "Stand-ins"). */
package com.ralnoro.services.information.search;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.services.information.Filter;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/** Objects whose PublicType is one of the given types. */
public class PublicTypeFilter extends Filter {
	private final List<String> publicTypes;

	public PublicTypeFilter(List<String> publicTypes) {
		this.publicTypes = new ArrayList<String>(publicTypes);
	}

	@Override
	public boolean matches(CMetadata object) throws RemoteException {
		return publicTypes.contains(object.attribute("PublicType")) && super.matches(object);
	}
}

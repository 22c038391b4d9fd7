/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): CustomAssociationImpl. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.CustomAssociation;

public class CustomAssociationImpl extends RootImpl implements CustomAssociation {
}

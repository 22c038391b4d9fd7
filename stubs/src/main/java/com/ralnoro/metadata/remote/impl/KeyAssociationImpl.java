/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): KeyAssociationImpl. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.KeyAssociation;

public class KeyAssociationImpl extends RootImpl implements KeyAssociation {
}

/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): PersonImpl, an Identity. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.Identity;

public class PersonImpl extends RootImpl implements Identity {
}

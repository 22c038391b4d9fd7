/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): CalculatedMemberImpl. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.CalculatedMember;

public class CalculatedMemberImpl extends RootImpl implements CalculatedMember {
}

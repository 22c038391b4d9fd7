/* Stand-in for the vendor's storage client library: MemberLevelComparator, orders members from the top level down. Small working implementation, see README, "Stand-ins". */
package com.ralnoro.storage.olap;

import java.util.Comparator;

public class MemberLevelComparator implements Comparator<MemberInterface> {
	public static final MemberLevelComparator defaultInstance = new MemberLevelComparator();

	/** By the depth of the member's level; members of one level by unique name. */
	public int compare(MemberInterface a, MemberInterface b) {
		try {
			int da = a.getLevel() == null ? 0 : a.getLevel().getDepth();
			int db = b.getLevel() == null ? 0 : b.getLevel().getDepth();
			if (da != db) return da < db ? -1 : 1;
			return String.valueOf(a.getUniqueName()).compareTo(String.valueOf(b.getUniqueName()));
		} catch (OLAPException e) {
			throw new IllegalStateException(e);
		}
	}
}

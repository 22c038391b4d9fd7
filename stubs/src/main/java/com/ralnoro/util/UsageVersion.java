/* Stand-in for the vendor platform's metadata usage version (major.minor, stored as a double) (see README, "Stand-ins"). */
package com.ralnoro.util;

import java.io.Serializable;

/** A major.minor version of a stored object; encoded as major * 1000000 + minor * 10000. */
public final class UsageVersion implements Comparable<UsageVersion>, Serializable {
	private static final long serialVersionUID = 1L;
	private final int _major;
	private final int _minor;

	public UsageVersion(int major, int minor) {
		_major = major;
		_minor = minor;
	}

	public static UsageVersion decode(double encoded) {
		long v = Math.round(encoded);
		return new UsageVersion((int) (v / 1000000), (int) (v % 1000000 / 10000));
	}

	public double encode() {
		return _major * 1000000.0 + _minor * 10000.0;
	}

	public int getMajorVersion() {
		return _major;
	}

	public int getMinorVersion() {
		return _minor;
	}

	public int compareTo(UsageVersion o) {
		return _major != o._major ? Integer.compare(_major, o._major) : Integer.compare(_minor, o._minor);
	}

	public boolean equals(Object o) {
		return o instanceof UsageVersion && compareTo((UsageVersion) o) == 0;
	}

	public int hashCode() {
		return _major * 31 + _minor;
	}

	public String toString() {
		return _major + "." + _minor;
	}
}

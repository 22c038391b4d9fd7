/*
 * Holds, for one owner, the total disk space that owner's filter subsets take, in bytes. Both
 * values are set through setters after construction and default to null and 0.
 */
package com.ralnoro.analytics.mfg.warranty.coreapi.filter.client;

import com.ralnoro.analytics.mfg.warranty.coreapi.client.UserIdentity;

import java.io.Serializable;

/**
 * The disk space a user's filter subsets take, in bytes.
 */
public class UserDiskUsage implements Serializable {
	private static final long serialVersionUID = 16448L;

	private UserIdentity _owner;
	private long _totalDiskUsage;

	public UserIdentity getOwner() {
		return _owner;
	}

	public void setOwner(UserIdentity owner) {
		_owner = owner;
	}

	public long getTotalDiskUsage() {
		return _totalDiskUsage;
	}

	public void setTotalDiskUsage(long bytes) {
		_totalDiskUsage = bytes;
	}
}

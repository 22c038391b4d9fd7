/* Stand-in for the vendor platform's mutable user-info map carried by prompt values (see README, "Stand-ins"). */
package com.ralnoro.util;

/** Named string values that callers attach to an object. */
public interface MutableUserInfoInterface {
	String get(String key);

	void put(String key, String value);
}

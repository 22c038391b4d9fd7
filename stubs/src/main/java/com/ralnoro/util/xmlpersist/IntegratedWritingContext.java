/* Stand-in for the vendor platform's hook that lets a host model name its own objects in prompt XML (see README, "Stand-ins"). */
package com.ralnoro.util.xmlpersist;

/** Gives the reference text under which the host knows one of its objects, or null. */
public interface IntegratedWritingContext {
	String getReference(Object obj);
}

/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): EventImpl. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.Event;

public class EventImpl extends RootImpl implements Event {
}

/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): ServerComponentImpl. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.ServerComponent;

public class ServerComponentImpl extends RootImpl implements ServerComponent {
}

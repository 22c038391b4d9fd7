/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): LoginImpl. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.Login;

public class LoginImpl extends RootImpl implements Login {
}

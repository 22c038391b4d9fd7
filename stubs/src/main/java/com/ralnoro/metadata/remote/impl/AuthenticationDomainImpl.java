/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): AuthenticationDomainImpl. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.AuthenticationDomain;

public class AuthenticationDomainImpl extends RootImpl implements AuthenticationDomain {
}

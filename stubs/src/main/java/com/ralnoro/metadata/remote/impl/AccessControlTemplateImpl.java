/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): AccessControlTemplateImpl. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.AccessControlTemplate;

public class AccessControlTemplateImpl extends RootImpl implements AccessControlTemplate {
}

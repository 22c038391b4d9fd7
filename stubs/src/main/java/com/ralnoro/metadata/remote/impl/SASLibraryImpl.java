/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): SASLibraryImpl. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.SASLibrary;

public class SASLibraryImpl extends RootImpl implements SASLibrary {
}

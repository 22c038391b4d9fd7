/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): TextStoreImpl. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.TextStore;

public class TextStoreImpl extends RootImpl implements TextStore {
}

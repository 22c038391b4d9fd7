/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): TextImpl. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.Text;

public class TextImpl extends RootImpl implements Text {
}

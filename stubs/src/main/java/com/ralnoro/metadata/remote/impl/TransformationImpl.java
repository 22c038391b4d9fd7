/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): TransformationImpl. */
package com.ralnoro.metadata.remote.impl;

import com.ralnoro.metadata.remote.Transformation;

public class TransformationImpl extends RootImpl implements Transformation {
}

package com.ralnoro.analytics.mfg.warranty.metadata;

import java.io.Serializable;

/**
 * Associates a warranty smart object type with the name of the folder tree its objects are kept
 * in.
 */
public class SmartObjectTypeTreeAssoc implements Serializable {
	private static final long serialVersionUID = 16448L;

	private final String _objectType;
	private final String _treeName;

	public SmartObjectTypeTreeAssoc(String objectType, String treeName) {
		_objectType = objectType;
		_treeName = treeName;
	}

	public String getObjectType() {
		return _objectType;
	}

	public String getTreeName() {
		return _treeName;
	}
}

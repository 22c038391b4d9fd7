package com.ralnoro.analytics.mfg.warranty.metadata;

import java.util.HashMap;
import java.util.Map;

/**
 * The public smart object types of the warranty application: the folder tree of each type (set
 * at start-up) and the class implementing each type.
 */
public class WarrantyPublicTypeConst {

	/**
	 * Package of the implementation classes; the class of a type is this package plus the type
	 * name (for example WarrantyProject).
	 */
	public static final String IMPLEMENTATION_PACKAGE = "com.ralnoro.analytics.mfg.warranty.metadata.smartobj.";

	private static final Map<String, String> _typeToTree = new HashMap<String, String>();

	/**
	 * Replaces the type to folder tree mappings.
	 */
	public static void setObjectTypeToDirectoryMappings(SmartObjectTypeTreeAssoc[] mappings) {
		synchronized (_typeToTree) {
			_typeToTree.clear();
			for (int i = 0; i < mappings.length; i++) {
				_typeToTree.put(mappings[i].getObjectType(), mappings[i].getTreeName());
			}
		}
	}

	/**
	 * The folder tree name of the type.
	 * 
	 * @throws IllegalArgumentException when no tree is mapped to the type
	 */
	public static String getTreeNameForType(String objectType) {
		synchronized (_typeToTree) {
			String treeName = _typeToTree.get(objectType);
			if (treeName == null) {
				throw new IllegalArgumentException("No folder tree mapped to smart object type " + objectType);
			}
			return treeName;
		}
	}

	/**
	 * The class implementing the type.
	 * 
	 * @throws ClassNotFoundException when there is no such class
	 */
	public static Class getImplementationClassForType(String objectType) throws ClassNotFoundException {
		return Class.forName(IMPLEMENTATION_PACKAGE + objectType);
	}
}

/* Stand-in for the vendor's storage client library: Level, a level of an OLAP hierarchy built from its schema row. Small working implementation, see README, "Stand-ins". */
package com.ralnoro.storage.olap.sasmdx;

import com.ralnoro.storage.olap.HierarchyInterface;
import com.ralnoro.storage.olap.MetadataInterface;
import com.ralnoro.storage.olap.OLAPException;

public class Level extends Node {
	/**
	 * A level from its schema row: the metadata and hierarchy it belongs to (may be null), catalog,
	 * schema, cube, dimension and hierarchy names, its name, unique name (made from the hierarchy's
	 * when null), caption, member count, type (1: the All level), depth and description.
	 */
	public Level(MetadataInterface metadata, HierarchyInterface hierarchy, String catalog, String schema, String cube, String dimension,
			String hierarchyName, String name, String uniqueName, String caption, int memberCount, int type, int depth, String description)
			throws OLAPException {
		super(name, uniqueName != null ? uniqueName : "[" + dimension + "].[" + hierarchyName + "].[" + name + "]", null);
		_label = caption != null ? caption : name;
		_type = type;
		_depth = depth;
		_description = description == null ? "" : description;
		if (hierarchy instanceof Node) {
			_parent = (Node) hierarchy;
			_parent._children.add(this);
		}
	}
}

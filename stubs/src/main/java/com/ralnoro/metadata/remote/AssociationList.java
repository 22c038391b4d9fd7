/* Stand-in for the vendor platform's metadata server client (in-memory object store, see README, "Stand-ins"): AssociationList, the objects one object refers to under an association name. */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

/**
 * The objects of one association of a parent object. An object appears at most once. Adding or
 * removing keeps the partner association of the other object in step (a column added to a
 * table's Columns gets that table as its Table), and marks the list modified (state 1) until
 * the parent is written.
 */
public class AssociationList extends Vector {
	private static final long serialVersionUID = 1L;

	/** Partner associations: owner type, association name, partner name (both directions listed). */
	private static final Object[][] PARTNERS = {
		{ DataTable.class, "Columns", "Table" }, { Column.class, "Table", "Columns" },
		{ RelationalSchema.class, "Tables", "TablePackage" }, { DataTable.class, "TablePackage", "Tables" },
		{ Column.class, "Keys", "KeyedColumns" }, { Key.class, "KeyedColumns", "Keys" },
		{ Column.class, "Indexes", "Columns" }, { Index.class, "Columns", "Indexes" },
		{ PhysicalTable.class, "Indexes", "OwningPhysicalTable" }, { Index.class, "OwningPhysicalTable", "Indexes" },
		{ PhysicalTable.class, "UniqueKeys", "Table" }, { UniqueKey.class, "Table", "UniqueKeys" },
		{ PhysicalTable.class, "ForeignKeys", "Table" }, { ForeignKey.class, "Table", "ForeignKeys" },
		{ UniqueKey.class, "ForeignKeys", "PartnerUniqueKey" }, { ForeignKey.class, "PartnerUniqueKey", "ForeignKeys" },
		{ OLAPSchema.class, "Cubes", "AssociatedOLAPSchema" }, { Cube.class, "AssociatedOLAPSchema", "Cubes" },
		{ Cube.class, "Dimensions", "Cubes" }, { Dimension.class, "Cubes", "Dimensions" },
		{ Cube.class, "Measures", "Cubes" }, { Measure.class, "Cubes", "Measures" },
		{ Dimension.class, "Hierarchies", "OwningDimension" }, { Hierarchy.class, "OwningDimension", "Hierarchies" },
		{ Dimension.class, "Levels", "OwningDimension" }, { Level.class, "OwningDimension", "Levels" },
		{ Hierarchy.class, "Levels", "Hierarchies" }, { Level.class, "Hierarchies", "Levels" },
		{ Tree.class, "SubTrees", "ParentTree" }, { Tree.class, "ParentTree", "SubTrees" },
		{ Tree.class, "Members", "Trees" }, { Root.class, "Trees", "Members" },
		{ Text.class, "Objects", "Notes" }, { Root.class, "Notes", "Objects" },
		{ DeployedDataPackage.class, "DeployedComponents", "DataPackages" },
		{ DeployedComponent.class, "DataPackages", "DeployedComponents" },
		{ RelationalSchema.class, "UsingPackages", "UsedByPackages" }, { RelationalSchema.class, "UsedByPackages", "UsingPackages" },
		{ DeployedComponent.class, "UsingComponents", "UsedByComponents" }, { DeployedComponent.class, "UsedByComponents", "UsingComponents" },
		{ Root.class, "AccessControls", "Objects" }, { Root.class, "Objects", "AccessControls" },
		{ Root.class, "Properties", "AssociatedObject" }, { Property.class, "AssociatedObject", "Properties" },
		{ PropertySet.class, "SetProperties", "AssociatedPropertySet" }, { Property.class, "AssociatedPropertySet", "SetProperties" },
		{ Root.class, "PropertySets", "OwningObject" }, { PropertySet.class, "OwningObject", "PropertySets" },
		{ Root.class, "Extensions", "OwningObject" }, { Extension.class, "OwningObject", "Extensions" },
	};

	/** Associations that hold at most one object. */
	private static final List<String> SINGLE = List.of("Table", "TablePackage", "OwningPhysicalTable", "PartnerUniqueKey",
		"AssociatedOLAPSchema", "OwningDimension", "ParentTree", "AssociatedObject", "AssociatedPropertySet", "OwningObject",
		"DefaultHierarchy", "SourceCode", "LibraryConnection", "AssociatedMachine", "ForeignKeyColumn", "UniqueKeyColumn");

	private final String associationType;
	private final String associationName;
	private final boolean isPredAssoc;
	private final int properties;
	private final CMetadata parent;
	private int state;

	/**
	 * @param associationType the metadata type of the objects, or null
	 * @param associationName the name of the association, e.g. "Columns"
	 * @param isPredAssoc whether the association is one of the type's own (not inherited)
	 * @param properties flags of the association
	 * @param parent the object that holds the association, or null for a loose list
	 */
	public AssociationList(String associationType, String associationName, boolean isPredAssoc, int properties, CMetadata parent) {
		this.associationType = associationType;
		this.associationName = associationName;
		this.isPredAssoc = isPredAssoc;
		this.properties = properties;
		this.parent = parent;
	}

	public String getAssociationType() {
		return associationType;
	}

	public String getAssociationName() {
		return associationName;
	}

	public boolean getIsPredAssoc() {
		return isPredAssoc;
	}

	public int getProperties() {
		return properties;
	}

	public CMetadata getParent() {
		return parent;
	}

	/** 0 unchanged since the parent was read or written, 1 modified. */
	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	/** The first object, or null. */
	public synchronized Object first() {
		return isEmpty() ? null : get(0);
	}

	/** Replaces the contents with the given objects. */
	public synchronized void set(Collection<?> objects) {
		Object[] wanted = objects.toArray();
		for (Object o : toArray()) {
			if (!Arrays.asList(wanted).contains(o)) {
				remove(o);
			}
		}
		for (Object o : wanted) {
			add(o);
		}
	}

	@Override
	public synchronized boolean add(Object o) {
		return insert(size(), o);
	}

	@Override
	public synchronized void add(int index, Object o) {
		insert(index, o);
	}

	private boolean insert(int index, Object o) {
		if (o == null || contains(o)) {
			return false;
		}
		if (SINGLE.contains(associationName)) {
			for (Object old : toArray()) {
				remove(old);
			}
		}
		super.add(Math.min(index, size()), o);
		state = 1;
		CMetadata partner = partner(o);
		if (partner != null) {
			AssociationList other = partnerList(partner);
			if (other != null && !other.contains(parent)) {
				other.add(parent);
			}
		}
		return true;
	}

	@Override
	public synchronized boolean addAll(Collection c) {
		boolean changed = false;
		for (Object o : c.toArray()) {
			changed |= add(o);
		}
		return changed;
	}

	@Override
	public synchronized boolean remove(Object o) {
		int index = indexOf(o);
		if (index < 0) {
			return false;
		}
		remove(index);
		return true;
	}

	@Override
	public synchronized Object remove(int index) {
		Object o = super.remove(index);
		state = 1;
		CMetadata partner = partner(o);
		if (partner != null) {
			AssociationList other = partnerList(partner);
			if (other != null) {
				other.remove(parent);
			}
		}
		return o;
	}

	@Override
	public synchronized void clear() {
		while (!isEmpty()) {
			remove(size() - 1);
		}
	}

	private CMetadata partner(Object o) {
		return parent != null && o instanceof CMetadata ? (CMetadata) o : null;
	}

	private AssociationList partnerList(CMetadata partner) {
		for (Object[] p : PARTNERS) {
			if (p[1].equals(associationName) && ((Class<?>) p[0]).isInstance(parent)) {
				try {
					return partner.association((String) p[2]);
				} catch (RemoteException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return null;
	}
}

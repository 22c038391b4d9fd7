package com.ralnoro.iquery.metadata.resourceutil.physical;

import java.util.HashMap;
import java.util.Map;

/**
 * The repository side of the resource types that {@link ExternalResourceType} enumerates: for
 * each OMA usage modeling value, the metadata type of the repository objects of that kind, and
 * the names of the associations that lead from one kind of object to another (the steps of a
 * repository search such as "Tables/*[@Name='CLASS']").
 */
public final class OMAUsageModeling {

	/**
	 * Metadata type names, indexed by OMA usage modeling value. Value 0 stands for both the
	 * workspace and the OLAP server (their server context); value 2 for both relational and
	 * database schemas.
	 */
	private static final String[] _omaTypeNames = {
		"ServerContext", //$NON-NLS-1$ 0
		null, // 1
		"DatabaseSchema", //$NON-NLS-1$ 2
		"SASLibrary", //$NON-NLS-1$ 3
		"PhysicalTable", //$NON-NLS-1$ 4
		"Column", //$NON-NLS-1$ 5
		"OLAPSchema", //$NON-NLS-1$ 6
		"Cube", //$NON-NLS-1$ 7
		"Dimension", //$NON-NLS-1$ 8
		"Hierarchy", //$NON-NLS-1$ 9
		"Level", //$NON-NLS-1$ 10
		"Measure", //$NON-NLS-1$ 11
		"ClassifierMap", //$NON-NLS-1$ 12 (stored process)
		null, // 13
		"CalculatedMeasure", //$NON-NLS-1$ 14
		"NamedSet", //$NON-NLS-1$ 15
		"CalculatedMember", //$NON-NLS-1$ 16
	};

	/** Association names, keyed by "from,to" OMA usage modeling values. */
	private static final Map<String, String> _associations = new HashMap<String, String>();

	static {
		// server context <-> the packages deployed on it
		both(0, 3, "DataPackages", "DeployedComponents"); //$NON-NLS-1$ //$NON-NLS-2$
		both(0, 2, "DataPackages", "DeployedComponents"); //$NON-NLS-1$ //$NON-NLS-2$
		both(0, 6, "DataPackages", "DeployedComponents"); //$NON-NLS-1$ //$NON-NLS-2$
		both(0, 12, "ComputeTasks", "ComputeLocations"); //$NON-NLS-1$ //$NON-NLS-2$
		// a library uses database schemas (and other libraries)
		both(3, 2, "UsingPackages", "UsedByPackages"); //$NON-NLS-1$ //$NON-NLS-2$
		// Library to library has one name only: the direction of a search, from the used
		// library to the library that uses it.
		_associations.put(key(3, 3), "UsedByPackages"); //$NON-NLS-1$
		// tables of a package, columns of a table
		both(3, 4, "Tables", "TablePackage"); //$NON-NLS-1$ //$NON-NLS-2$
		both(2, 4, "Tables", "TablePackage"); //$NON-NLS-1$ //$NON-NLS-2$
		both(4, 5, "Columns", "Table"); //$NON-NLS-1$ //$NON-NLS-2$
		// OLAP structure
		both(6, 7, "Cubes", "AssociatedOLAPSchema"); //$NON-NLS-1$ //$NON-NLS-2$
		both(7, 8, "Dimensions", "Cubes"); //$NON-NLS-1$ //$NON-NLS-2$
		both(7, 11, "Measures", "Cubes"); //$NON-NLS-1$ //$NON-NLS-2$
		both(7, 14, "Measures", "Cubes"); //$NON-NLS-1$ //$NON-NLS-2$
		both(8, 9, "Hierarchies", "OwningDimension"); //$NON-NLS-1$ //$NON-NLS-2$
		both(8, 10, "Levels", "OwningDimension"); //$NON-NLS-1$ //$NON-NLS-2$
		both(9, 10, "Levels", "Hierarchies"); //$NON-NLS-1$ //$NON-NLS-2$
		both(9, 15, "NamedSets", "Hierarchies"); //$NON-NLS-1$ //$NON-NLS-2$
		both(9, 16, "CalculatedMembers", "Hierarchies"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private OMAUsageModeling() {
	}

	private static String key(int from, int to) {
		return from + "," + to; //$NON-NLS-1$
	}

	private static void both(int parent, int child, String toChild, String toParent) {
		_associations.put(key(parent, child), toChild);
		_associations.put(key(child, parent), toParent);
	}

	/**
	 * @param omaUsageModelingType an OMA usage modeling value
	 * @return the metadata type of the repository objects of that kind, or the empty string if
	 *         the value stands for none
	 */
	public static String getOMATypeName(int omaUsageModelingType) {
		String out = null;
		if (omaUsageModelingType >= 0 && omaUsageModelingType < _omaTypeNames.length) {
			out = _omaTypeNames[omaUsageModelingType];
		}
		return out == null ? "" : out; //$NON-NLS-1$
	}

	/**
	 * @param fromType the OMA usage modeling value of the objects the association starts from
	 * @param toType the OMA usage modeling value of the objects it leads to
	 * @return the name of the association, or null if the repository has none between them
	 */
	public static String getAssociationName(int fromType, int toType) {
		return _associations.get(key(fromType, toType));
	}
}

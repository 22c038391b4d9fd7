/*
 * Gathers from an Export's upload and selection metadata what later generation steps need. That
 * covers per-table libname statements, source and LASR table names and columns, and the join key
 * columns of each table. For an OLAP export built on a cube, it also covers the levels and
 * measures with their formats, labels and the upload-table column each one maps to. The public
 * methods fill caller-supplied collections in place; only getUploadJoinsUsedBetween returns a
 * value. The hierarchy and measure methods each open their own ExportCubeProcessor, attach it to
 * an ExportOlapImpl export while they run, then detach and close it in a finally block. Three
 * addToMap overloads keep the first value stored for a key and log a warning when a later one
 * differs; the others build nested maps on demand or resolve a cube column to an upload column.
 */
package com.ralnoro.iquery.util;

import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.metadata.business.DataSourceCube;
import com.ralnoro.iquery.metadata.business.DataSourceTable;
import com.ralnoro.iquery.metadata.business.Export;
import com.ralnoro.iquery.metadata.business.ExportDataSource;
import com.ralnoro.iquery.metadata.business.ExportHierarchyColumnDef;
import com.ralnoro.iquery.metadata.business.ExportJoin;
import com.ralnoro.iquery.metadata.business.ExportJoinColumnPair;
import com.ralnoro.iquery.metadata.business.ExportSelectionMetadata;
import com.ralnoro.iquery.metadata.business.ExportUploadMetadata;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.impl.ExportAbstract;
import com.ralnoro.iquery.metadata.business.impl.ExportCubeDataDsBuilder;
import com.ralnoro.iquery.metadata.business.impl.ExportCubeProcessor;
import com.ralnoro.iquery.metadata.business.impl.ExportOlapImpl;
import com.ralnoro.iquery.strategies.sas.oma.GenerationUtil;
import com.ralnoro.metadata.remote.CalculatedMeasure;
import com.ralnoro.metadata.remote.Column;
import com.ralnoro.metadata.remote.Dimension;
import com.ralnoro.metadata.remote.Hierarchy;
import com.ralnoro.metadata.remote.Level;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.Measure;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExportInfoUtilities {
	private static final Logger _logger = LogManager.getLogger(ExportInfoUtilities.class);

	/**
	 * Appends every upload data source to allTables and then loops over the whole list, so entries
	 * already in allTables before the call are processed too. For each one it records the libname
	 * statement, the fully qualified source name and a LASR name built from lasrLibrefName and the
	 * short table name.
	 */
	public static void getTableInfo(Export export, String lasrLibrefName,
			List<ExportDataSource> allTables,
			Map<ExportDataSource, List<QualifiedColumn>> tableColumns,
			Set<String> libnameStatements,
			Map<ExportDataSource, String> sourceTableNames,
			Map<ExportDataSource, String> lasrTableNames)
			throws MetadataException {
		ExportUploadMetadata uploadMetadata = export.getUploadMetadata();

		allTables.addAll(uploadMetadata.getUploadDataSourcesUsed());

		for (ExportDataSource exportDataSource : allTables) {
			// get the SAS Library Statement
			String libdef = exportDataSource.getSASLibnameStatement(true);
			// Keeps each libname statement once even when several tables live in the same library.
			if (!libnameStatements.contains(libdef))
				libnameStatements.add(libdef);
			// get the source table name
			String fqSourceTableName = exportDataSource
					.getSASTableNameFullyQualified();
			// put into source table name map
			sourceTableNames.put(exportDataSource, fqSourceTableName);
			// get the short source table name
			String tableName = exportDataSource.getSASTableNameShort();
			// calculate fully-qualified lasr table name
			String fqLasrTableName = GenerationUtil
					.generateFullyQualifiedIdentifier(lasrLibrefName, tableName);
			// put into lasr table name map
			lasrTableNames.put(exportDataSource, fqLasrTableName);

			// Only table-backed sources get a column list; any other source leaves tableColumns
			// without an entry for it.
			if (exportDataSource.getUnderlyingObject() instanceof DataSourceTable) {
				DataSourceTable dst = (DataSourceTable) exportDataSource
						.getUnderlyingObject();
				// get all qualified columns
				List<QualifiedColumn> qualifiedColumns = dst
						.getQualifiedColumns();
				// add columns to tableColumns
				tableColumns.put(exportDataSource, qualifiedColumns);
			}
		} // end for, each upload data source
	}

	/**
	 * Matches joins in either direction, so a join from A to B is returned both for (A, B) and for
	 * (B, A). Results keep the order of getUploadJoinsUsed, and the list is empty when no join
	 * links the two sources.
	 */
	public static List<ExportJoin> getUploadJoinsUsedBetween(Export export,
			ExportDataSource dataSource1, ExportDataSource dataSource2)
			throws MetadataException {
		ExportUploadMetadata uploadMetadata = export.getUploadMetadata();

		List<ExportJoin> joinsUsedBetween = new ArrayList<ExportJoin>();
		List<ExportJoin> uploadJoinsUsed = uploadMetadata.getUploadJoinsUsed();
		for (ExportJoin uploadJoin : uploadJoinsUsed) {
			ExportDataSource from = uploadJoin.getFromTable();
			ExportDataSource to = uploadJoin.getToTable();

			if ((from.equals(dataSource1) && to.equals(dataSource2))
					|| (to.equals(dataSource1) && from.equals(dataSource2))) {
				joinsUsedBetween.add(uploadJoin);
			}
		}

		return joinsUsedBetween;
	}

	/**
	 * Does nothing unless the export is OLAP and its first export data source is a cube. It first
	 * collects the hierarchy column definitions of every hierarchy in every dimension. Then it
	 * fills the level-format map, the dimension/hierarchy/position map, the ordered list of level
	 * names and the level-to-upload-column map.
	 */
	public static void getHierarchyInfo(Export export,
			List<String> allUniqueLevelNames,
			Map<String, String> mapUniqueLevelNamesToFormats,
			Map<String, QualifiedColumn> mapUniqueLevelNamesToColumns,
			Map<String, Map<String, Map<Integer, String>>> mapDimensionsToMemberLevels)
			throws MetadataException {

		List<ExportHierarchyColumnDef> allHierarchyColumnDefs = new ArrayList<ExportHierarchyColumnDef>();

		ExportSelectionMetadata exportMetadata = export.getExportMetadata();
		if (exportMetadata.getStructureOfData().isOLAP()) {
			List<ExportDataSource> exportDataSourcesUsed = exportMetadata
					.getExportDataSourcesUsed();
			// data source is the first for OLAP
			DataSource underlyingObject = exportDataSourcesUsed.get(0)
					.getUnderlyingObject();
			if (underlyingObject instanceof DataSourceCube) {
				DataSourceCube dataSourceCube = (DataSourceCube) underlyingObject;
				ExportCubeProcessor cubeProcessor = new ExportCubeProcessor(
						dataSourceCube);
				try {
					// The processor is attached only for the duration of this call; the finally
					// block detaches and closes it even when an exception escapes.
					if (export instanceof ExportOlapImpl)
						((ExportOlapImpl) export)
								.setCubeProcessor(cubeProcessor);

					List<Dimension> dimensions = cubeProcessor.getDimensions();
					// A null dimension list leaves every output untouched, the same as a cube with
					// no hierarchy column definitions.
					if (dimensions != null)
						for (Dimension dimension : dimensions) {
							List<Hierarchy> hierarchies = cubeProcessor
									.getHierarchies(dimension);
							for (Hierarchy hierarchy : hierarchies) {
								List<ExportHierarchyColumnDef> hierarchyColumnDefs = cubeProcessor
										.getHierarchyColumnDefs(dimension,
												hierarchy);
								if (hierarchyColumnDefs != null
										&& !hierarchyColumnDefs.isEmpty()) {
									allHierarchyColumnDefs
											.addAll(hierarchyColumnDefs);
								} // end if
							} // end for, each hierarchy
						} // end for, each dimension

					if (allHierarchyColumnDefs.size() > 0) {
						// Reach-thru is used only when the export does not ignore it and the
						// processor reports it applies. The flag then decides how isMatch pairs
						// cube columns with upload columns.
						boolean ignoreReachThruTable = ((ExportAbstract) export)
								.getIgnoreReachThruTable();
						boolean useReachThru = !ignoreReachThruTable
								&& cubeProcessor.useReachThruTable(null);
						ExportUploadMetadata uploadMetadata = export
								.getUploadMetadata();
						List<ExportDataSource> allTables = uploadMetadata
								.getUploadDataSourcesUsed();

						// loop on hierarchy column defs
						for (ExportHierarchyColumnDef exportHierarchyColumnDef : allHierarchyColumnDefs) {
							// This position becomes the key of the innermost map, so two
							// definitions in one hierarchy at the same position collide there.
							int levMembersPos = exportHierarchyColumnDef
									.getPosition();

							Level lev = exportHierarchyColumnDef.getLev();
							Column col = exportHierarchyColumnDef.getCol();

							// unique-name of level
							String levelUniqueName = getLevelUniqueName(lev);
							// sas format of column
							String colSasFormat = getSasFormat(col);
							// sas format of level
							String levSasFormat = getSasFormat(lev);

							// level's format
							String formatToUse = levSasFormat
									.equals(colSasFormat) ? colSasFormat
									: levSasFormat;
							// add level to format map
							addToMap(mapUniqueLevelNamesToFormats,
									levelUniqueName, formatToUse);

							// add to dimension's level support
							addToMap(mapDimensionsToMemberLevels,
									exportHierarchyColumnDef.getDim(),
									exportHierarchyColumnDef.getHier(),
									levMembersPos, levelUniqueName);

							// add level-name to unique-level names
							if (!allUniqueLevelNames.contains(levelUniqueName))
								allUniqueLevelNames.add(levelUniqueName);

							// now find the source table and column for the
							// level
							addToMap(mapUniqueLevelNamesToColumns,
									levelUniqueName, col, cubeProcessor,
									allTables, useReachThru);

						} // end for, each hierarchy column def
					}
				} catch (RemoteException e) {
					// Remote and metadata failures from the cube both surface to callers as
					// MetadataException.
					throw new MetadataException(e);
				} catch (MdException e) {
					throw new MetadataException(e);
				} finally {
					if (export instanceof ExportOlapImpl)
						((ExportOlapImpl) export).setCubeProcessor(null);
					cubeProcessor.close();
				} // end try-finally
			}
		}
	}

	/**
	 * A failed remote call gives "", so it cannot be told apart from a level that has no format.
	 */
	private static String getSasFormat(Level lev) {
		String levSasFormat;
		try {
			levSasFormat = lev.getSASFormat();
		} catch (RemoteException e) {
			levSasFormat = "";
		} // end try-catch
		return levSasFormat;
	}

	private static String getSasFormat(Column col) {
		String colSasFormat;
		try {
			colSasFormat = col.getSASFormat();
		} catch (RemoteException e) {
			colSasFormat = "";
		} // end try-catch
		return colSasFormat;
	}

	/**
	 * On a remote failure the level's toString() becomes the key. It may not match the unique name
	 * the same level yields elsewhere.
	 */
	private static String getLevelUniqueName(Level lev) {
		String levelUniqueName;
		try {
			levelUniqueName = lev.getUniqueName();
		} catch (RemoteException e) {
			levelUniqueName = lev.toString();
		} // end try-catch
		return levelUniqueName;
	}

	/**
	 * Applies the same OLAP and cube checks as getHierarchyInfo. It skips calculated measures and
	 * measures that have nunique columns. For each remaining measure it stores the name as label,
	 * plus the description, statistic and format, lists the unique name once, and maps it to its
	 * upload column.
	 */
	public static void getMeasureInfo(Export export,
			List<String> allUniqueMeasureNames,
			Map<String, QualifiedColumn> mapUniqueMeasureNamesToColumns,
			Map<String, String> mapUniqueMeasureNamesToLabels,
			Map<String, String> mapUniqueMeasureNamesToDescriptions,
			Map<String, String> mapUniqueMeasureNamesToFormats,
			Map<String, String> mapUniqueMeasureNamesToAggregations)
			throws MetadataException {

		ExportSelectionMetadata exportMetadata = export.getExportMetadata();
		if (exportMetadata.getStructureOfData().isOLAP()) {
			List<ExportDataSource> exportDataSourcesUsed = exportMetadata
					.getExportDataSourcesUsed();
			// data source is the first for OLAP
			DataSource underlyingObject = exportDataSourcesUsed.get(0)
					.getUnderlyingObject();
			if (underlyingObject instanceof DataSourceCube) {
				DataSourceCube dataSourceCube = (DataSourceCube) underlyingObject;
				ExportCubeProcessor cubeProcessor = new ExportCubeProcessor(
						dataSourceCube);
				try {
					if (export instanceof ExportOlapImpl)
						((ExportOlapImpl) export)
								.setCubeProcessor(cubeProcessor);
					// find out if this should use reach-thru
					boolean ignoreReachThruTable = ((ExportAbstract) export)
							.getIgnoreReachThruTable();
					// Computed before the measures are read, so useReachThruTable runs even when
					// no measure qualifies.
					boolean useReachThru = !ignoreReachThruTable
							&& cubeProcessor.useReachThruTable(null);

					List<Measure> measures = cubeProcessor.getMeasures();
					if (measures != null && measures.size() > 0) {
						ExportUploadMetadata uploadMetadata = export
								.getUploadMetadata();
						List<ExportDataSource> allTables = uploadMetadata
								.getUploadDataSourcesUsed();
						// loop on measures
						for (Measure measure : measures) {
							// skip calculated measures
							if (measure instanceof CalculatedMeasure)
								continue;
							// skip nunique measures
							List<Column> nuniqueColumns = cubeProcessor
									.getNuniqueMeasureColumns(measure);
							// A measure with any nunique column is left out of every output map.
							if (nuniqueColumns != null
									&& nuniqueColumns.size() > 0)
								continue;

							String columnDesc = measure.getDesc();
							String columnLabel = measure.getName();
							String uniqueMeasureName = measure.getUniqueName();
							String aggregation = measure.getStatistic();
							String formatToUse = measure.getSASFormat();

							// Blank formats such as "  " are normalised to "", so a null and a
							// whitespace format look the same downstream.
							if (formatToUse == null
									|| formatToUse.trim().isEmpty())
								formatToUse = "";

							addToMap(mapUniqueMeasureNamesToLabels,
									uniqueMeasureName, columnLabel);
							addToMap(mapUniqueMeasureNamesToDescriptions,
									uniqueMeasureName, columnDesc);
							addToMap(mapUniqueMeasureNamesToAggregations,
									uniqueMeasureName, aggregation);
							addToMap(mapUniqueMeasureNamesToFormats,
									uniqueMeasureName, formatToUse);

							// add measure-name to unique-measure names
							if (!allUniqueMeasureNames
									.contains(uniqueMeasureName))
								allUniqueMeasureNames.add(uniqueMeasureName);

							// now find the source table and column for the
							// measure
							Column sourceColumn = cubeProcessor
									.getMeasureSourceColumn(measure);
							addToMap(mapUniqueMeasureNamesToColumns,
									uniqueMeasureName, sourceColumn,
									cubeProcessor, allTables, useReachThru);

						} // end for, each measure
					}
				} catch (RemoteException e) {
					throw new MetadataException(e);
				} catch (MdException e) {
					throw new MetadataException(e);
				} finally {
					if (export instanceof ExportOlapImpl)
						((ExportOlapImpl) export).setCubeProcessor(null);
					cubeProcessor.close();
				} // end try-finally

			} // end if
		}
	}

	/**
	 * Does nothing for a null column. It scans the upload tables in order, and each table's
	 * qualified columns in order, storing the first column isMatch accepts. When nothing matches,
	 * no entry is made.
	 */
	private static void addToMap(
			Map<String, QualifiedColumn> mapOwningObjectsToColumns,
			String owningObjectName, Column column,
			ExportCubeProcessor cubeProcessor,
			List<ExportDataSource> allTables, boolean useReachThru)
			throws MetadataException, RemoteException, MdException {
		// look for column in all of the upload tables
		if (column != null) {
			QualifiedColumn foundColumn = null;
			for (ExportDataSource exportDataSource : allTables) {
				// Casts every upload source to DataSourceTable, so each upload source reaching
				// this loop must be table-backed.
				DataSourceTable dst = (DataSourceTable) exportDataSource
						.getUnderlyingObject();
				// get all qualified columns
				List<QualifiedColumn> qualifiedColumns = dst
						.getQualifiedColumns();
				for (QualifiedColumn qualifiedColumn : qualifiedColumns) {
					if (ExportCubeDataDsBuilder.isMatch(qualifiedColumn,
							column, useReachThru)) {
						// found
						foundColumn = qualifiedColumn;
						addToMap(mapOwningObjectsToColumns, owningObjectName,
								foundColumn);
						break;
					} // end if, match and break out
				} // end for, each qualifiedColumn
				// Stops at the first table with a match; without this a later table could match
				// too and cause a second store attempt.
				if (foundColumn != null)
					break;
			} // end for, each ExportDataSource
		}
	}

	/**
	 * For each column pair of each join, records the from-column under the from-table and the
	 * to-column under the to-table, each with the set of joins using it. Example: J1 A.id=B.aid
	 * and J2 A.id=C.aid give A→{id→{J1,J2}}, B→{aid→{J1}} and C→{aid→{J2}}.
	 */
	public static void getJoinInfo(Export export,
			Map<ExportDataSource, Map<QualifiedColumn, Set<ExportJoin>>> joinedTableColumns)
			throws MetadataException {
		ExportUploadMetadata uploadMetadata = export.getUploadMetadata();

		// collect, per table, the join key columns and the set of
		// ExportJoins that use each of them

		List<ExportJoin> joinsUsed = uploadMetadata.getUploadJoinsUsed();
		for (ExportJoin exportJoin : joinsUsed) {
			ExportDataSource fromTable = exportJoin.getFromTable();
			ExportDataSource toTable = exportJoin.getToTable();
			List<ExportJoinColumnPair> joinColumnPairs = exportJoin
					.getJoinColumnPairs();
			for (ExportJoinColumnPair pair : joinColumnPairs) {
				// handle fromColumn
				QualifiedColumn fromColumn = pair.getFromColumn();
				addToMap(joinedTableColumns, fromColumn, fromTable, exportJoin);
				// handle toColumn
				QualifiedColumn toColumn = pair.getToColumn();
				addToMap(joinedTableColumns, toColumn, toTable, exportJoin);
			} // end for, each pair
		} // end for, each ExportJoin
	}

	private static void addToMap(
			Map<String, QualifiedColumn> mapUniqueLevelNamesToColumns,
			String uniqueOwnerKey, QualifiedColumn column) {
		// First value wins: an equal column is ignored silently, while a different one leaves the
		// map unchanged and logs both identity strings.
		QualifiedColumn oldOwnedQualifedColumn = mapUniqueLevelNamesToColumns
				.get(uniqueOwnerKey);
		if (oldOwnedQualifedColumn == null)
			mapUniqueLevelNamesToColumns.put(uniqueOwnerKey, column);
		else if (!oldOwnedQualifedColumn.equals(column)) {
			// give warning !
			_logger.warn("***** " + uniqueOwnerKey
					+ " reused with different column (old=["
					+ oldOwnedQualifedColumn.getIdentityString() + "],new=["
					+ column.getIdentityString() + "]) *****");
		}
	}

	private static void addToMap(
			Map<String, String> mapUniqueLevelNamesToFormats,
			String levelUniqueName, String formatToUse) {
		// Serves level formats and every measure string map (labels, descriptions, aggregations,
		// formats); the first string stored per key stays.
		String levelsFormat = mapUniqueLevelNamesToFormats.get(levelUniqueName);
		if (levelsFormat == null)
			mapUniqueLevelNamesToFormats.put(levelUniqueName, formatToUse);
		else if (!levelsFormat.equals(formatToUse)) {
			// give warning !
			_logger.warn("***** level reused with different format (old="
					+ levelsFormat + ",new=" + formatToUse + ") *****");
		}
	}

	private static void addToMap(String levelUniqueName, int levMembersPos,
			Map<Integer, String> mapHierarchyColumnOrderToUniqueLevels) {
		// First level per position wins. Example: L1 then L2 at position 0 of one hierarchy keeps
		// L1 and logs a warning.
		String oldLevelUniqueName = mapHierarchyColumnOrderToUniqueLevels
				.get(levMembersPos);
		if (oldLevelUniqueName == null)
			mapHierarchyColumnOrderToUniqueLevels
					.put(levMembersPos, levelUniqueName);
		else if (!levelUniqueName.equals(oldLevelUniqueName)) {
			// give warning !
			_logger.warn("***** column position reused with different level (old="
					+ oldLevelUniqueName + ",new=" + levelUniqueName + ") *****");
		}
	}

	/**
	 * Builds the path dimension unique name → hierarchy unique name → column position → level
	 * unique name, creating the two outer maps when missing.
	 */
	private static void addToMap(
			Map<String, Map<String, Map<Integer, String>>> mapDimensionsToMemberLevels,
			Dimension dim, Hierarchy hier, int levMembersPos,
			String levelUniqueName) {
		// first obtain the hierarchies map for the specific dimension, or add
		// it
		Map<String, Map<Integer, String>> mapHierarchiesToLevelColumns = addToMap(
				mapDimensionsToMemberLevels, dim);
		// then obtain the column-position-to-level map for the specific
		// hierarchy, or add it
		Map<Integer, String> mapHierarchyColumnOrderToUniqueLevels = addToMap(
				mapHierarchiesToLevelColumns, hier);

		addToMap(levelUniqueName, levMembersPos,
				mapHierarchyColumnOrderToUniqueLevels);
	}

	private static Map<String, Map<Integer, String>> addToMap(
			Map<String, Map<String, Map<Integer, String>>> mapDimensionsToMemberLevels,
			Dimension dim) {
		String dimUniqueName = null;
		try {
			// On a remote failure the exception text becomes the key, so such dimensions are
			// grouped under that string.
			dimUniqueName = dim.getUniqueName();
		} catch (RemoteException e) {
			dimUniqueName = e.toString();
		}
		Map<String, Map<Integer, String>> mapHierarchiesToLevelColumns = mapDimensionsToMemberLevels
				.get(dimUniqueName);
		if (mapHierarchiesToLevelColumns == null) {
			// create
			mapHierarchiesToLevelColumns = new LinkedHashMap<String, Map<Integer, String>>();
			// and add to dimensionToHierarchies map
			mapDimensionsToMemberLevels.put(dimUniqueName,
					mapHierarchiesToLevelColumns);
		}
		return mapHierarchiesToLevelColumns;
	}

	private static Map<Integer, String> addToMap(
			Map<String, Map<Integer, String>> mapHierarchiesToLevelColumns,
			Hierarchy hier) {
		String hierUniqueName = null;
		try {
			// Falls back to the exception text as key, like the dimension lookup.
			hierUniqueName = hier.getUniqueName();
		} catch (RemoteException e) {
			hierUniqueName = e.toString();
		}
		Map<Integer, String> mapHierarchyColumnOrderToUniqueLevels = mapHierarchiesToLevelColumns
				.get(hierUniqueName);
		if (mapHierarchyColumnOrderToUniqueLevels == null) {
			// create
			mapHierarchyColumnOrderToUniqueLevels = new LinkedHashMap<Integer, String>();
			// and add to hierarchiesToLevels map
			mapHierarchiesToLevelColumns.put(hierUniqueName,
					mapHierarchyColumnOrderToUniqueLevels);
		}
		return mapHierarchyColumnOrderToUniqueLevels;
	}

	private static void addToMap(
			Map<ExportDataSource, Map<QualifiedColumn, Set<ExportJoin>>> keyColumns,
			QualifiedColumn keyColumn, ExportDataSource exportTable,
			ExportJoin exportJoin) {
		// get key columns for a specific table
		// ensure we create one if one is not found !
		Map<QualifiedColumn, Set<ExportJoin>> fromKeyColumns = keyColumns
				.get(exportTable);
		// Creates the per-table map on first use so later pairs for the same table share it.
		if (fromKeyColumns == null) {
			// create map for new ExportDataSource and add to keyColumns
			fromKeyColumns = new LinkedHashMap<QualifiedColumn, Set<ExportJoin>>();
			keyColumns.put(exportTable, fromKeyColumns);
		}
		// now get set of joins for a specific keyColumn or add if none is found
		Set<ExportJoin> fromJoins = fromKeyColumns.get(keyColumn);
		if (fromJoins == null) {
			// create LinkedHashSet for new key columns
			fromJoins = new LinkedHashSet<ExportJoin>();
			// and add to keyColumns map
			fromKeyColumns.put(keyColumn, fromJoins);
		}
		// and finally add our new exportJoin to the set of ExportJoins
		fromJoins.add(exportJoin);
	}

	/**
	 * Sorts by label, treating null sources and null labels as equal to each other and ahead of
	 * any labelled source. Labels compare with String.compareTo, which is case sensitive, so
	 * "Zeta" sorts before "alpha".
	 */
	private final static Comparator<ExportDataSource> _exportDataSourceSorter = new Comparator<ExportDataSource>() {

		@Override
		public int compare(ExportDataSource o1, ExportDataSource o2) {
			// must account for nulls !
			if ((o1 == null || o1.getLabel() == null)
					&& (o2 == null || o2.getLabel() == null))
				return 0;
			return (o1 == null || o1.getLabel() == null || o2 == null || o2
					.getLabel() == null) ? ((o1 == null || o1.getLabel() == null) ? -1
					: 1)
					: o1.getLabel().compareTo(o2.getLabel());
		}
	};

	/**
	 * Returns the same shared instance on every call; it holds no state.
	 */
	public static Comparator<ExportDataSource> getExportDataSourceSorter() {
		return _exportDataSourceSorter;
	}

}

/*
 * Turns a PROC SUMMARY output table into an in-memory OLAP data set with two axes.
 * buildOLAPDataSet first builds each axis: AxisTreeBuilder produces a tree of element names, and a
 * depth-first walk turns every root-to-leaf path into a tuple whose elements are registered with
 * TupleToMetadata. It then fills cells by querying the summary table, matching each row's axis
 * values to leaves in the stored trees, and turning the pair of leaf offsets into a cell ordinal.
 * Both axis trees in _axisElementTree must be built before fillCells runs.
 */
package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.instructions.ExecutionContext;
import com.ralnoro.iquery.execution.util.ArrayUtils;
import com.ralnoro.iquery.execution.util.NamedNode;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.ROLAPBuilderInformation.AxisInformation;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.builder.AxisTreeBuilder;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.builder.ROLAPUtil;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.builder.ResultSetUtil;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata.Axis;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata.ROLAPDataSet;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata.ROLAPResultSet;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata.ResultSetMetadata;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata.Tuple;
import com.ralnoro.iquery.strategies.sas.oma.summaryrolap.dbmetadata.TupleElement;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.storage.olap.AxisInterface;
import com.ralnoro.storage.olap.OLAPDataSetInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.OLAPUtil;
import com.ralnoro.storage.olap.ResultSetMetadataInterface;
import com.ralnoro.storage.olap.TupleElementType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Builds an in-memory OLAP data set from the output table of a
 * PROC SUMMARY step, using the axis layout described by a
 * ROLAPBuilderInformation.
 */
public class ProcSummaryROLAPBuilder implements ROLAPDataSetBuilderInterface
{
	public final static String MAX_TUPLE_COUNT_PROPERTY_NAME = "com.ralnoro.iquery.dataservices.ProcSummaryROLAPBuilder.MAX_TUPLE_COUNT";
	protected ROLAPBuilderInformation _rolapInfo;

	/**
	 * Post-incremented and passed to each tree build and to the cell query, so on a fresh builder
	 * those three calls receive 0, 1 and 2.
	 */
	private int _tempTableCount;
	/**
	 * Holds the name trees for axes 0 and 1, indexed by axis index. buildAxis fills it and
	 * fillCells reads it to find cell coordinates.
	 */
	private NamedNode[] _axisElementTree = new NamedNode[2];
	protected String _summaryTableName;
	protected ExecutionContext _executionContext;
	/**
	 * Collects measure and dimension metadata while tuples are built, and hands it to the
	 * ROLAPDataSet once both axes exist.
	 */
	protected TupleToMetadata _tupleToMetadata;

	public ProcSummaryROLAPBuilder(ExecutionContext executionContext, ROLAPBuilderInformation rolapInfo)
	{
		_executionContext = executionContext;
		_rolapInfo = rolapInfo;
		_tupleToMetadata = new TupleToMetadata(_rolapInfo);
	}

	/**
	 * Builds the axes from the summary table and populates the cells
	 * of the resulting ROLAPDataSet.
	 *  
	 * @param summaryTableName Name of the PROC SUMMARY output table
	 * @return A OLAP object
	 * @throws ExecutionException Our own general exception type.
	 */
	public OLAPDataSetInterface buildOLAPDataSet(String summaryTableName)
		throws ExecutionException
	{
		// Stored here because buildCellValueQuery reads it later, when fillCells runs.
		_summaryTableName = summaryTableName;

		try
		{
			ResultSetMetadata rsMeta = buildResultSetMetadata();
			ROLAPResultSet rs = new ROLAPResultSet(rsMeta,
				_rolapInfo.isDual());

			// The metadata is read after buildResultSetMetadata, so it already holds every element
			// registered while the tuples of both axes were built.
			ROLAPDataSet ds = new ROLAPDataSet(rs,
				_tupleToMetadata.getMetadata());
			fillCells(ds);
			rs.pageOut();
			if (Logger.isInfoEnabled(this))
			{
				Logger.info(
					"Built in-memory OLAPDataSet with "
						+ ds.getCellCount()
						+ " cells",
					this.getClass());
			}
			return ds;
		}
		catch (SQLException se)
		{
			throw new ExecutionException(
				se,
				IQDataServicesResourceBundle.getStringResource(
					"ProcSummaryROLAPBuilder.buildOLAPDataSet.buildingFailed.txt"));
		}
		catch (OLAPException oe)
		{
			throw new ExecutionException(
				oe,
				IQDataServicesResourceBundle.getStringResource(
					"ProcSummaryROLAPBuilder.buildOLAPDataSet.buildingFailed.txt"));
		}
		catch (IOException ioe)
		{
			throw new ExecutionException(
				ioe,
				IQDataServicesResourceBundle.getStringResource(
					"ProcSummaryROLAPBuilder.buildOLAPDataSet.buildingFailed.txt"));
		}
	}

	private ResultSetMetadata buildResultSetMetadata()
		throws ExecutionException, FileNotFoundException, OLAPException, SQLException
	{
		// Axis 0 is built before axis 1. The order matters because each buildAxis call takes the
		// next counter value and adds elements to TupleToMetadata.
		AxisInterface[] axes = new AxisInterface[2];

		AxisInformation axis0Info = _rolapInfo.getAxisInformation(0);
		axes[0] = buildAxis(axis0Info);
		AxisInformation axis1Info = _rolapInfo.getAxisInformation(1);
		axes[1] = buildAxis(axis1Info);

		return new ResultSetMetadata(axes);
	}

	private AxisInterface buildAxis(AxisInformation axisInfo)
		throws ExecutionException, OLAPException, SQLException, FileNotFoundException
	{
		final NamedNode tree =
			new AxisTreeBuilder(_executionContext).buildAxisTupleElementNames(
				axisInfo,
			_tempTableCount++);
		// Runs before any tuple is built, because tuple coordinates and later cell positions are
		// read through getLeafOffset on this tree's nodes.
		tree.updateLeafCount(0);
		_axisElementTree[axisInfo.getAxisIndex()] = tree;

		Axis axis = new Axis(axisInfo.getAxisIndex());
		buildAxisTuples(axisInfo, tree, axis);

		// Headers are set only when the tree yielded at least one tuple. Dimension, hierarchy and
		// level names are set either way.
		if (axis.getTupleCount() > 0)
		{
			axis.setAxisHeaders(axisInfo.getAxisHeaders());
		}

		axis.setDimensionNames(axisInfo.getDimensionsNames());
		axis.setHierarchyNames(axisInfo.getHierarchiesNames());
		axis.setUniqueLevelNames(axisInfo.getUniqueLevelNames());
		if (Logger.isDebugEnabled(this))
		{
			Logger.debug(
				"Built "
					+ axis.getTupleCount()
					+ " tuples for axis at index "
					+ axisInfo.getAxisIndex(),
				this.getClass());
		}
		return axis;
	}

	private void buildAxisTuples(
		AxisInformation axisInfo,
		NamedNode tree,
		final Axis axis)
		throws OLAPException, SQLException
	{
		// Holds the current path from the root, shared by every level of the recursion.
		final List list = new ArrayList();
		buildAxisTuplesInternal(axisInfo, tree, list, axis);
	}

	private void buildAxisTuplesInternal(
		final AxisInformation axisInfo,
		final NamedNode node,
		final List list,
		final Axis axis)
		throws OLAPException, SQLException
	{
		// The root is never put on the path, so tuple elements start at the level below it. A tree
		// that is only a root therefore gives an empty path and no tuple.
		if (node.getParent() != null)
		{
			list.add(node);
		}
		if (node.hasChildren())
		{
			for (final Iterator i = node.getChildren().iterator(); i.hasNext();)
			{
				final NamedNode child = (NamedNode) i.next();
				buildAxisTuplesInternal(axisInfo, child, list, axis);
				// Pops the entry the child pushed, so the list again holds the path to this node
				// before the next child is walked.
				list.remove(list.size() - 1);
			}
		}
		else
		{
			// Each leaf yields one tuple. For example, a root with child A whose children are x
			// and y gives the paths [A, x] and [A, y], added as two tuples in child order.
			buildAndAddTuple(axis, list, axisInfo);

		}
	}

	private void buildAndAddTuple(
		final Axis axis,
		final List list,
		AxisInformation axisInfo)
		throws OLAPException, SQLException
	{
		// Only happens when the root itself is the leaf.
		if (list.isEmpty())
		{
			return;
		}
		final Tuple tuple = new Tuple();

		int index = 0;
		TupleElement[] tupleElements = new TupleElement[list.size()];
		for (final Iterator i = list.iterator(); i.hasNext();)
		{
			final NamedNode node = (NamedNode) i.next();
			int leafOrdinal = node.getLeafOffset();
			final TupleElement elem = new TupleElement();
			elem.setLabel(node.getName());
			// Level depth is the position in the path, 0 for the element just below the root. The
			// same index decides whether this position holds the measure or a category.
			elem.setLevelDepth(index);
			TupleElementType type = node.getType();
			elem.setType(type);
			elem.setSpan(1);
			// The element's coordinate range runs from this node's leaf offset to the offset of
			// its last leaf, with a span of 1.
			elem.setMinimumCoordinate(leafOrdinal);

			elem.setMaximumCoordinate(node.getLastLeaf().getLeafOffset());

			tupleElements[index] = elem;
			int dimensionIndex = index;

			// Measure positions take names from the measure namespace. Other positions map through
			// getElementId to a category index, which keys the unique level name, the unique name
			// and the dimension the element is added to.
			if (axisInfo.isElementIndexMeasure(dimensionIndex))
			{
				elem.setUniqueLevelName(
					_tupleToMetadata.getMeasureUniqueLevelName());
				elem.setName(_tupleToMetadata.getMeasureUniqueName(node.getName()));
				this._tupleToMetadata.addToMeasure(elem, axisInfo);
			}
			else
			{

				int categoryIndex = axisInfo.getElementId(dimensionIndex);
				elem.setUniqueLevelName(
					_tupleToMetadata.getUniqueLevelName(categoryIndex));

				elem.setName(
					_tupleToMetadata.getUniqueName(
						categoryIndex,
						node.getName(),
						type));

				this._tupleToMetadata.addToDimension(
					categoryIndex,
					elem,
					axisInfo);
			}

			tuple.addElement(elem);
			index++;
		}
		axis.addTuple(tuple);
	}

	protected void fillCells(final ROLAPDataSet dataSet)
		throws SQLException, ExecutionException, OLAPException
	{
		// Every raw and formatted cell starts as MISSING_VALUE, so any axis combination with no
		// matching row stays missing.
		final long cellCount = dataSet.getCellCount();
		for (long i = 0; i < cellCount; i++)
		{
			dataSet.setCell(i, ResultSetUtil.MISSING_VALUE);
			dataSet.setFormattedCell(i, ResultSetUtil.MISSING_VALUE);
		}
		final ResultSetMetadataInterface meta = dataSet.getResultSetMetadata();

		// These are parallel arrays: entry i is the result-set column of measure i, and the ID at
		// i is the value passed when reading the axis that carries measures.
		int[] measureResultSetOrdinals = _rolapInfo.getMeasureIndices();

		String[] measureResultSetNameIDs = _rolapInfo.getMeasureIds();

		// Measures are taken to sit on axis 0 if it has any, otherwise on axis 1. The measure ID
		// is passed only when reading that axis, and null is passed for the other axis.
		final boolean measuresOnFirstAxis =
			_rolapInfo.getAxisInformation(0).getMeasureCount() > 0;

		final String cellValueQuery =
			buildCellValueQuery(
				_rolapInfo.getAxisInformation(0),
				_rolapInfo.getAxisInformation(1));

		final boolean dual = _rolapInfo.isDual();
		final ResultSet resultSet =
			ResultSetUtil.executeSQL(
				cellValueQuery,
				_executionContext,
				_tempTableCount++,
				dual);

		try
		{
			// Each row is read once per measure, so one row can fill one cell per measure. Reads
			// that match no leaf in either tree are skipped silently.
			while (resultSet.next())
			{
				for (int dual_index = 0;
					dual_index < measureResultSetOrdinals.length;
					dual_index++)
				{

					int ordinal = measureResultSetOrdinals[dual_index];
					String measureNameID = measureResultSetNameIDs[dual_index];

					String[] onAxis0 =
						ROLAPUtil.readAxisValues(
							this._rolapInfo,
							0,
							resultSet,
							measuresOnFirstAxis ? measureNameID : null);
					NamedNode node0 = _axisElementTree[0].getLeaf(onAxis0);

					if (node0 != null)
					{
						int queryX = node0.getLeafOffset();
						String[] onAxis1 =
							ROLAPUtil.readAxisValues(
								this._rolapInfo,
								1,
								resultSet,
								measuresOnFirstAxis ? null : measureNameID);
						NamedNode node1 = _axisElementTree[1].getLeaf(onAxis1);

						if (node1 != null)
						{
							final int queryY = node1.getLeafOffset();
							// Turns the pair of leaf offsets, axis 0 then axis 1, into a flat cell
							// index through the result set metadata.
							final int index =
								OLAPUtil.calculateCellOrdinal(
									meta,
							new int[] { queryX, queryY });
							// A SQL null becomes MISSING_VALUE, so it cannot be told apart from a
							// cell that had no row.
							Object valueObject = resultSet.getObject(ordinal);
							if (valueObject == null)
							{
								valueObject = ResultSetUtil.MISSING_VALUE;
							}
							dataSet.setCell(index, valueObject);
							// Formatted text is read only in dual mode. Otherwise the formatted
							// cell keeps the MISSING_VALUE set in the first loop.
							if (dual)
							{
								String formattedValue = resultSet.getString(ordinal);
								if (formattedValue == null)
								{
									formattedValue = ResultSetUtil.MISSING_VALUE;
								}
								dataSet.setFormattedCell(index, formattedValue);
							}
						}
					}
				}
			}
		}
		finally
		{
			// Closed even when reading a row or setting a cell throws.
			resultSet.close();
		}
	}

	private String buildCellValueQuery(final AxisInformation axis0
								 ,final AxisInformation axis1
	)
	{
		String query = "SELECT * FROM " + _summaryTableName;

		// With totals on either axis, every row is read, total rows included. Otherwise the filter
		// keeps only rows whose _TYPE_ equals the value ROLAPUtil computes from the category
		// indices of axis 0 followed by those of axis 1.
		if (axis1.hasTotals() || axis0.hasTotals())
		{
			//Do not add constraint _TYPE_ if totals are requested
		}
		else
		{
			final int[] categoryIds = ArrayUtils.concatenate(
				axis0.getCategoryIndices(),
				axis1.getCategoryIndices());
			query = query + 
			" WHERE _TYPE_ = " + 
			ROLAPUtil.calculateTypeValue(categoryIds, categoryIds.length);
		}

		return query;
	}
}

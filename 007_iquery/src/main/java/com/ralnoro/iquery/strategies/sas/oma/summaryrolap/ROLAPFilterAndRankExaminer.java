package com.ralnoro.iquery.strategies.sas.oma.summaryrolap;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.Role;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryDataBasedFilter;
import com.ralnoro.iquery.metadata.business.step.olap.BusinessQueryRankFilter;
import com.ralnoro.iquery.metadata.business.step.olap.DataItemRankFilter;
import com.ralnoro.iquery.metadata.expr.ExpressionInterface;
import com.ralnoro.iquery.metadata.expr.olap.DataBasedFilterExpression;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASFilterExaminer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Examines the data selection once, in the constructor. It sorts the filters into pre-aggregation
 * (WHERE) filters, post-aggregation subtotal filters and row/column filters, and it records at
 * most one rank and its single measure. The getters return these lists as they were filled at
 * construction.
 */
public class ROLAPFilterAndRankExaminer {

	private ArrayList _preAggregationCategoryFilters;
	private ArrayList _postAggregationSubtotalFilters;

	private ArrayList _postAggregationRowColumnFilters;

	private DataItem _measureInRank;
	private boolean _isSortDescending;

	private DataItem _subTotalRankCategory;
	private BusinessQueryRankFilter _rowColumnRank;


	private DataSelection _dataSelection = null;
	private DataItemRankFilter _subTotalRank;

	/**
	 * Creates an object that examines the query filters and ranks of the
	 * data selection
	 * 
	 * @param dataSelection
	 * @throws GenerationException
	 */
	public ROLAPFilterAndRankExaminer(final DataSelection dataSelection) throws GenerationException {
		super();
		if (null==dataSelection) {
			// A null selection fails here, before any list is built or examined.
			throw new NullPointerException(IQDataServicesResourceBundle.getStringResource("ROLAPFilterAndRankExaminer.examineFilters.DataSelectionNull.txt")); //$NON-NLS-1$
		} 
		this._dataSelection = dataSelection;
		this._preAggregationCategoryFilters = new ArrayList();
		this._postAggregationSubtotalFilters = new ArrayList();
		this._postAggregationRowColumnFilters = new ArrayList();
		this._rowColumnRank = null;
		this._subTotalRankCategory = null;
		this._subTotalRank = null;
		this._measureInRank = null;
		this._isSortDescending = false;
		// This runs last so that every list and rank field is initialized before it fills them. It
		// may throw GenerationException, in which case no examiner is returned.
		examineFiltersAndRanks();
	}

	/**
	 * Returns filters that are pre-aggregation filters - these are the
	 * filters that can be applied in a WHERE clause.
	 * 
	 * @return
	 */
	public List getPreAggregationFilters() {
		return _preAggregationCategoryFilters;
	}

	/**
	 * Returns the post aggregation subtotal filters
	 * 
	 * @return
	 */
	public List getPostAggregationSubtotalFilters() {
		return _postAggregationSubtotalFilters;
	}

	/**
	 * Returns the post aggregation row/column filters
	 * 
	 * @return
	 */
	public List getPostAggregationRowColumnFilters() {
		return _postAggregationRowColumnFilters;
	}

	/**
	 * Returns the category used by the subtotal based rank filter if any and
	 * null if there is no subtotal filter on the category
	 * 
	 * @param role
	 * @return
	 * @throws GenerationException
	 */
	public DataItem getSubtotalRankCategory(final Role role) throws GenerationException {
		DataItem queryItem = null;
		// With no role, or with no subtotal rank, the stored category (which may be null) is
		// returned as is. Otherwise it is returned only when its result role equals the given
		// role.
		if (null==role || null==_subTotalRankCategory) {
			queryItem = _subTotalRankCategory;
		}
		else {
			try {
				Role resultRole = _dataSelection.getResultItemRole(_subTotalRankCategory);
				if (resultRole.equals(role)) {
					queryItem = _subTotalRankCategory;
				}
			}
			catch (MetadataException e) {
				throw new GenerationException(IQDataServicesResourceBundle.getStringResource("ROLAPFilterAndRankExaminer.UnableToRetrieveRole.txt")); //$NON-NLS-1$
			}
		}
		return queryItem;
	}

	/**
	 * Returns the sub total rank if one exists and null otherwise
	 * 
	 * @return
	 */
	public DataItemRankFilter getSubtotalRankFilter() {
		return _subTotalRank;
	}

	/**
	 * Returns the BusinessQueryRankFilter if one was found. This rank is applied
	 * to the row or column of the query. Null otherwise
	 * 
	 * @return
	 */
	public BusinessQueryRankFilter getRowColumnRankFilter() {
		return _rowColumnRank;
	}

	/**
	 * Examine the data selection for rank and filter components.
	 * 
	 * @throws GenerationException
	 */
	private void examineFiltersAndRanks() throws GenerationException {
		// get query filters and build two lists one for category based filters and one set the filtering other categories
		final List queryFilters = _dataSelection.getEffectiveFilters();
		for (Iterator iter = queryFilters.iterator(); iter.hasNext();) {
			final FilterItem filterItem = (FilterItem) iter.next();
			final ExpressionInterface expr = filterItem.getExpression();
			// Data-based filter expressions go to the subtotal list without being passed to
			// SQLSASFilterExaminer. Any other filter must be classified as "WHERE" or the whole
			// examination throws, so each effective filter lands in exactly one list.
			if (expr instanceof DataBasedFilterExpression) {
				_postAggregationSubtotalFilters.add(filterItem);
			}
			else if (SQLSASFilterExaminer.examineFilterExpression(_dataSelection, expr).equals("WHERE")) { //$NON-NLS-1$
				_preAggregationCategoryFilters.add(filterItem);
			}
			else {
				throw new GenerationException(IQDataServicesResourceBundle.getMessageString("ROLAPFilterAndRankExaminer.examineFilters.UnsupportedRolapFilter.txt", new String[] {filterItem.getLabel()})); //$NON-NLS-1$
			}
		}

		// ROW and COLUMN steps are examined as one list, rows first.
		final List rowsAndColumns = _dataSelection.getSteps(Role.ROW);
		rowsAndColumns.addAll(_dataSelection.getSteps(Role.COLUMN));
		for (Iterator iter = rowsAndColumns.iterator(); iter.hasNext();) {
			final Object object = iter.next();
			
			// These are two separate checks, not else-if, so an object of both types would be
			// collected as a filter and also taken as the rank.
			if (object instanceof BusinessQueryDataBasedFilter) {
				// Collect all the filter items
				final BusinessQueryDataBasedFilter filterItem = (BusinessQueryDataBasedFilter) object;
				_postAggregationRowColumnFilters.add(filterItem);
			}
			
			if (object instanceof BusinessQueryRankFilter) {
				// Make sure we only have one rank
				if ( (null != _rowColumnRank) ||
				     (null != _subTotalRank) ) {
					throw new GenerationException(IQDataServicesResourceBundle.getStringResource("ROLAPFilterAndRankExaminer.examineFilters.OnlyOneRankSupported.txt")); //$NON-NLS-1$
				}
				_rowColumnRank = (BusinessQueryRankFilter) object;
              
				// get the measure of the rank filter             
              final List rankObjects = _rowColumnRank.getRankQualifiers();
              for (Iterator iter1 = rankObjects.iterator(); iter1.hasNext();) {
                  final ExpressionInterface expInterface = (ExpressionInterface) iter1.next();
                  if (expInterface instanceof DataItem) {
                      // Qualifiers that are not DataItems are skipped. Zero DataItems or more than
                      // one DataItem both throw RankShouldHave1Measure.
                      if (this._measureInRank!=null) {
                          throw new GenerationException(IQDataServicesResourceBundle.getStringResource("ROLAPFilterAndRankExaminer.examineFiltersAndRanks.RankShouldHave1Measure.txt"));//$NON-NLS-1$
                      }
                      this._measureInRank = (DataItem) expInterface;
    						// Only the exact string "Top" sets descending order; any other value
    						// leaves the sort ascending.
    						if (_rowColumnRank.getRankOrder().equals("Top")) { //$NON-NLS-1$
    							this._isSortDescending = true;
    						}
                  }
              }	
              
              if (this._measureInRank == null) {
                  throw new GenerationException(IQDataServicesResourceBundle.getStringResource("ROLAPFilterAndRankExaminer.examineFiltersAndRanks.RankShouldHave1Measure.txt"));//$NON-NLS-1$
              }
              
			}
		}


		//get the category items for the query and look for any filters
		final ROLAPBuilderInformation categoryDataItems = new ROLAPBuilderInformation(_dataSelection);
		final List categoryItems = categoryDataItems.getCategoryItems();
		for (final Iterator iter = categoryItems.iterator(); iter.hasNext();) {
			DataItem item = (DataItem) iter.next();
			List steps = item.getSteps();
			for (final Iterator iterator = steps.iterator(); iterator.hasNext();) {
				final Object object = iterator.next();
				if (object instanceof DataItemRankFilter) {
					// Only 1 rank filter is supported
					if ( (null != _subTotalRank) || 
						  (null != _rowColumnRank) ) {
						throw new GenerationException(IQDataServicesResourceBundle.getStringResource("ROLAPFilterAndRankExaminer.examineFilters.OnlyOneRankSupported.txt")); //$NON-NLS-1$
					}
					_subTotalRank = (DataItemRankFilter) object;
					_subTotalRankCategory = item;
					List rankObjects = _subTotalRank.getRankQualifiers();
					// Unlike the row/column rank, a subtotal rank must have exactly one qualifier,
					// and that qualifier must be a DataItem.
					if (rankObjects.size()!=1) {
						throw new GenerationException(IQDataServicesResourceBundle.getStringResource("ROLAPFilterAndRankExaminer.examineFiltersAndRanks.FilterShouldHave1Measure.txt"));//$NON-NLS-1$
					}
					if (!(rankObjects.get(0) instanceof DataItem)) {
						throw new GenerationException(IQDataServicesResourceBundle.getStringResource("ROLAPFilterAndRankExaminer.examineFiltersAndRanks.FilterShouldHave1Measure.txt"));//$NON-NLS-1$
					}
					_measureInRank = (DataItem) rankObjects.get(0);
					// rank order 0 is a top rank
					if (_subTotalRank.getRankOrder() == DataItemRankFilter.TOP) {
						_isSortDescending = true;
					}
				}
			}
		}
	}

	/**
	 * Convenience method to determine if there are any post-aggregated subtotal filters.
	 * 
	 * @return true is there are post-aggregated filters
	 */
	public boolean hasPostAggregatedSubtotalFilters() {
		return !this.getPostAggregationSubtotalFilters().isEmpty();
	}

	/**
	 * Convenience method to determine if there are any post-aggregated row/column filters.
	 * 
	 * @return true is there are post-aggregated filters
	 */
	public boolean hasPostAggregatedRowColumnFilters() {
		return !this.getPostAggregationRowColumnFilters().isEmpty();
	}

	/**
	 * Get the list of categories that have post aggregation filters.
	 * 
	 * @return
	 */
	public List getCategoriesFromSubtotalFilters() {
		// Categories are kept in first-seen order with duplicates removed by equals. The casts
		// rely on every subtotal filter holding a DataBasedFilterExpression, which
		// examineFiltersAndRanks ensures; the filtered target must be a DataItem.
		ArrayList categories = new ArrayList();
		for (Iterator iter = this._postAggregationSubtotalFilters.iterator(); iter.hasNext();) {
			final FilterItem filter = (FilterItem) iter.next();
			final DataBasedFilterExpression filterObject = (DataBasedFilterExpression) filter.getExpression();
			DataItem category = (DataItem) filterObject.getWhatToFilter();
			if (!categories.contains(category)) {
				categories.add(category);
			}
		}
		return categories;
	}

	/**
	 * Returns the measure involved in either the sub total rank or row/column rank. If neither rank exists
	 * then a null is returned.
	 */
	public DataItem getMeasureInRank() throws GenerationException {
		return getMeasureInRank(null);
	}

	/**
	 * Returns the measure involved in either the sub total rank or row/column rank
	 * that is part of the passed in role. If neither rank exists or no rank exists for the
	 * passed in role, then a null is returned.
	 */
	private DataItem getMeasureInRank(final Role role) throws GenerationException {
		DataItem queryItem = null;
		// Same rule as getSubtotalRankCategory: a null role returns the measure unfiltered, and
		// otherwise the measure is returned only when its result role matches.
		if (null==role || null==_measureInRank) {
			queryItem = _measureInRank;
		}
		else {
			try {
				Role resultRole = _dataSelection.getResultItemRole(_measureInRank);
				if (resultRole.equals(role)) {
					queryItem = _measureInRank;
				}
			} catch (MetadataException e) {
				throw new GenerationException(IQDataServicesResourceBundle.getStringResource("ROLAPFilterAndRankExaminer.UnableToRetrieveRole.txt")); //$NON-NLS-1$
			}
		}
		return queryItem;
	}

	/**
	 * Returns true if the rank is sorted in descending order and
	 * false otherwise
	 * 
	 * @return
	 */
	public boolean isSortDescending() {
		return _isSortDescending;
	}

	/**
	 * Returns true if the rank is based on a subtotal for the passed in role and
	 * false otherwise.
	 * 
	 * @return
	 */
	public boolean hasSubTotalRank(final Role role) throws GenerationException {
		// A null role makes this true whenever any subtotal rank exists.
		return (null != getSubtotalRankCategory(role));
	}

	/**
	 * Returns true if the rank is based on row or column for the passed in role and
	 * false otherwise.
	 * 
	 * Note: The passed in role refers to the role of the step itself, in order 
	 * to determine if that step is at the top or bottom of the row/column pair. 
	 * 
	 * @return
	 */
	public boolean hasRowColumnRank(final Role role) throws GenerationException {
		// The step's own role is mapped to the opposite side: a COLUMN step checks whether the
		// rank measure has the ROW role, and any other role checks COLUMN. The role must not be
		// null.
		Role oppositeRole = role.equals(Role.COLUMN)
			? Role.ROW
			: Role.COLUMN;
		return ( (null != _rowColumnRank) &&
				   (null != getMeasureInRank(oppositeRole)) );
	}

	/**
	 * Returns true if there is a rank associated with the passed in role and 
	 * false otherwise.
	 * 
	 * Note: The passed in role refers to the role of the step itself, in order 
	 * to determine if that step is at the top or bottom of a dimension. The 
	 * results include either a subtotal rank or row/column rank.
	 */
	public boolean hasRank(final Role role) throws GenerationException {
		// hasRowColumnRank is consulted only when there is no subtotal rank for the role.
		return ( hasSubTotalRank(role) ||
				   hasRowColumnRank(role) );
	}

}

package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.MetadataException;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSourceRelationalQuery;
import com.ralnoro.iquery.metadata.business.FilterItem;
import com.ralnoro.iquery.metadata.business.QualifiedColumn;
import com.ralnoro.iquery.metadata.business.SetOperationDataSelection;
import com.ralnoro.iquery.metadata.physical.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * This class produces a flattened list of Data Selections for a Business Query including based
 * query(ies) and itself.
 */
public class DataSelectionOrganizer {


    /**
     * Filled by loadClass on first use and reused afterwards.
     */
    static Class qualifiedColumnClass;


	/**
	 * method to return a collection of data selections for multiple data selection.
	 */
	public static Collection getDataSelections(BusinessQuery outerBQ) throws GenerationException {

		// Keeps the order of getDataSourceRelationalQueries: nested queries come before the
		// queries that use them.
		Collection dsSources = getDataSourceRelationalQueries(outerBQ);

		Collection dsSelections = new ArrayList();

		Iterator dsItr = dsSources.iterator();
		while(dsItr.hasNext()) {
			dsSelections.add(((DataSourceRelationalQuery)dsItr.next()).getBusinessQuery());
		}

		return dsSelections;
	}

	/**
	 * Depth first, a source's own sources are added before the source itself, so every query
	 * follows what it depends on. The LinkedHashSet keeps a source only at its first position, so
	 * a source reached from two branches is listed once, where first met.
	 */
	public static Collection getDataSourceRelationalQueries(BusinessQuery query) throws GenerationException {

		// Collection of the data sources related to this one.
		Collection dataSourcesSet = new LinkedHashSet();

		Collection dataSourceRelationalQueries = getQueryDataSources(query);

		Iterator genItr = dataSourceRelationalQueries.iterator();
		while (genItr.hasNext()) {
			DataSourceRelationalQuery dsrq = (DataSourceRelationalQuery)genItr.next();
			dataSourcesSet.addAll(getDataSourceRelationalQueries(dsrq.getBusinessQuery()));
			dataSourcesSet.add(dsrq);//me last so put add at end
		}

		return dataSourcesSet;
	}





		/**
		 * Produces a collection of data sources used in a business query.
		 * Doesn't say anything about where they are used - just that they are.
		 */
		public static Collection getQueryDataSources(BusinessQuery query)
			throws GenerationException
		{
			// Collection of the data sources related to this data selection.

			DataSelection derived = null;
			BusinessQuery dataSelection = query;

			Collection dataSources = new LinkedHashSet();

			// For a set operation the member selections are searched as well, and their sources
			// come first in the result.
			if (dataSelection instanceof SetOperationDataSelection) {
				Iterator dsItr =
					((SetOperationDataSelection)dataSelection).getDataSelections().iterator();
				while (dsItr.hasNext()) {
					derived = (DataSelection)dsItr.next();
					dataSources.addAll(getQueryDataSources(derived));
				}
			}

			// Columns are gathered from result items and effective filters; the LinkedHashSet
			// keeps each column once.
			List rItems = dataSelection.getResultItems();
			Collection qualColumns = new LinkedHashSet();
			int itemPos = 0;
			while (itemPos < rItems.size()) {
				qualColumns.addAll(
			    	((DataItem)rItems.get(itemPos)).getResources(
						qualifiedColumnClass == null ? (qualifiedColumnClass = loadClass("com.ralnoro.iquery.metadata.business.QualifiedColumn")) : qualifiedColumnClass,
							BusinessModel.SEARCH_THRU_ALL));
				itemPos++;
			}

			// FILTERS
			Iterator filterItems = null;
			FilterItem filterItem = null;

			List filters = dataSelection.getEffectiveFilters();

			// A null filter list or a null filter entry is skipped.
			if (filters != null) {
				filterItems = filters.iterator();
				while (filterItems.hasNext()) {
					filterItem = (FilterItem)filterItems.next();
					if (filterItem != null) {
						qualColumns.addAll(
							filterItem.getExpression().getResources(
								qualifiedColumnClass == null ? (qualifiedColumnClass = loadClass("com.ralnoro.iquery.metadata.business.QualifiedColumn")) : qualifiedColumnClass,
									BusinessModel.SEARCH_THRU_ALL));
					}
				}
			}

			// Iterate over all the qualified columns to find out which data sources they belong too.

			Iterator colItr = qualColumns.iterator();
			QualifiedColumn qc = null;
			Table owningTable = null;
			while (colItr.hasNext()) {
				qc = (QualifiedColumn)colItr.next();
				try {
					owningTable = qc.getOwningTable();
				} catch (MetadataException e) {
					// Metadata lookup failures are rethrown as GenerationException with the
					// original as cause.
					throw new GenerationException(e,
						IQDataServicesResourceBundle.getStringResource("DataSelectionOrganizer.getDataSourceRelationalQueries.owningTableError.txt"));
				}
				// Only columns owned by another query count; columns of physical tables add no
				// source.
				if (owningTable instanceof DataSourceRelationalQuery) {
					dataSources.add((DataSourceRelationalQuery)owningTable);
				}
			}
			return dataSources;
		}



	 // Class.forName without a checked exception
   static Class loadClass(String className) {
      // Turns a missing class into an unchecked NoClassDefFoundError so callers need no catch.
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException cnfe) {
         throw new NoClassDefFoundError(cnfe.getMessage());
      }
  }



}

package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSourceRelationalQuery;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DropTableStatement extends SQLComponentAbstract{


	/**
	 * MessageFormat fills {0} with the temp table name.
	 */
	protected String dropTemplate = "\nDROP TABLE {0};\n";

	private StringBuffer _stringBuff = new StringBuffer();


	/**
	 * here just create a string buffer containing the drop table proc
	 */
	public void prepareSQL() throws GenerationException {

		//create a list to hold the data sources of upper level data selections to exclude
		List withinQueryDataSources = new ArrayList();

		List dataSelections = new ArrayList();

		// The outer selection is appended last. Reversing puts it first, so the loop below walks
		// from the outermost selection inward.
		dataSelections.addAll(getDataSelectionProcessor().getMultipleDataSelections());
		dataSelections.add(getDataSelectionProcessor().getDataSelection());

		//reverse the order for run-time selecting of upper level temp tables
		Collections.reverse(dataSelections);

		Iterator dsItr = dataSelections.iterator();
		// Sources of every selection above the current one are still needed and are excluded from
		// drops. If the current selection is not in the list, the sources of all selections are
		// excluded.
		while(dsItr.hasNext()) {
			DataSelection ds = (DataSelection)dsItr.next();
			//break once we reach our current table so we exclude it from drops.

			if(ds.equals(_dataSelection)) {
				break;
			}
			else{
				withinQueryDataSources.addAll(DataSelectionOrganizer.getQueryDataSources(ds));
			}
		}


		//iterate over data sources (and thier underlying queries) to find the temp
		//tables need to be dropped
        Iterator dsrqItr = DataSelectionOrganizer.
			getDataSourceRelationalQueries(_dataSelection).iterator();

		// Each temp table of this selection's sources is dropped at most once, and only when no
		// selection above still uses it.
		while (dsrqItr.hasNext()){

			DataSourceRelationalQuery qr = (DataSourceRelationalQuery)dsrqItr.next();

			DataSelection dataSelection = (DataSelection)qr.getBusinessQuery();

			RelationalDataSelectionProcessor relationalDataSelectionProcessor =
				(RelationalDataSelectionProcessor)getDataSelectionProcessor();

			//see if we have already deleted the table
			boolean isDropped = relationalDataSelectionProcessor.isDropped(dataSelection);

			//see if the table is a temp table.
			boolean isTempTable = relationalDataSelectionProcessor.isTempTable(dataSelection);


			//drop table if not already dropped, if a temp table and if not used by an upper level data selection.
			if ((!isDropped) && (isTempTable) && (!withinQueryDataSources.contains(qr))) {

				//mark temp table as dropped

				Object[] tableName = {
					relationalDataSelectionProcessor.getTempTableName(dataSelection)
				};

				// Marked before the text is appended, so later drop statements using the same
				// processor skip this table.
				relationalDataSelectionProcessor.tableHasBeenDropped(dataSelection);
				_stringBuff.append(MessageFormat.format(dropTemplate, tableName));
			}
		}
	}

	public String writeSQL() {
		return _stringBuff.toString();
	}
}

package com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.rank;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.business.DataItemActionType;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.step.relational.DataItemRankFilter;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.RelationalItem;
import com.ralnoro.iquery.strategies.sas.oma.relational.saslanguage.RelationalSortingStep;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.SQLStatementFactory;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * class to generate implicit SQL for Rank Data Selection classes.
 * Herein we will encapsulate a PROC RANK and a followup PROC SORT for cases
 * where we have to filter off the next n records.
 */
public class ProcRankStatement extends SQLComponentAbstract {

	DataSelection _dataSelection = null;
	/**
	 * Filled only by prepareSQL. A second call appends the procedures again, so writeSQL would
	 * return them twice.
	 */
	StringBuffer _stringBuff = new StringBuffer();

	private String _baseTableName = null;
	private String _outputTableName = null;

	/**
	 * The query's sorting items, applied ahead of the rank order when this step sorts; null keeps
	 * the rank order alone.
	 */
	private List<RelationalItem> _sortingItems = null;

	/**
	 * Whether the output of this step is sorted into its final order here.
	 */
	private boolean _doSort = true;

	/**
	 * One sorting item per ranked column, filled by prepareSQL: top n sorts descending, bottom n
	 * ascending, which is the order of the ranks.
	 */
	private final List<RelationalItem> _rankSortingItems = new ArrayList<RelationalItem>();
	/**
	 * Appended to each ranked column name to form its rank variable. For example, column SALES
	 * becomes SALESR.
	 */
	private static final String RANKVARSUFFIX = "R";
	
	/**
	 * Arguments are {0} input table, {1} output table, {2} "descending" or empty, {3} ranked
	 * columns, {4} rank variables and {5} rank-by column. Rows with a missing rank-by value are
	 * left out before ranking. ties=low gives tied rows the lowest of their ranks: descending
	 * values 10, 9, 9, 8 rank 1, 2, 2, 4, so with n 2 three rows pass.
	 */
	protected static final String procRankTemplate =
		"\n"
			+ "PROC RANK data={0}(where=({5} is not null)) out={1} {2} ties=low;\n"
			+ "var {3};\n"
			+ "ranks {4};\n";
	
	/**
	 * MessageFormat treats a single quote as an escape, so any quote added to these templates must
	 * be doubled. {0} is both input and output, {1} is the where clause, and {2} holds the rank
	 * variables, which are sorted on and then dropped.
	 */
	protected static final String procSortWithTiesTemplate =
		"\n"
			+ "PROC SORT data={0} (where=({1})) out={0} (drop={2});\n"
			+ "by {2};\n"
			+ "run;\n";
			
	/**
	 * Sorting by rank puts rank 1 first in both directions. The DATA step with obs={3} then keeps
	 * only the n best-ranked rows, cutting ties beyond n.
	 */
	protected static final String procSortWithoutTiesTemplate =
		"\n"
			+ "PROC SORT data={0}(where=({1})) out={0}(drop={2});\n"
			+ "by {2};\n"
			+ "run;\n"
			+ "data {0}; "
			+ "set {0}(obs={3});"
			+ "run;";	

	public ProcRankStatement(
		DataSelection dataSelection,
		String tableName,
		String outputTableName) {

		this(dataSelection, tableName, outputTableName, null, true);
	}

	/**
	 * @param sortingItems the query's sorting items, used when this step sorts
	 * @param doSort whether this step puts its output into the final order; when false a later
	 *        step sorts, with the items of {@link #getRankSortingItems()}
	 */
	public ProcRankStatement(
		DataSelection dataSelection,
		String tableName,
		String outputTableName,
		List<RelationalItem> sortingItems,
		boolean doSort) {

		_dataSelection = dataSelection;
		_baseTableName = tableName;
		_outputTableName = outputTableName;
		_sortingItems = sortingItems;
		_doSort = doSort;
	}

	/**
	 * @return the sorting items that give the rank order of the ranked columns (after prepareSQL)
	 */
	public List<RelationalItem> getRankSortingItems() {
		return _rankSortingItems;
	}

	/**
	 * here just create a string buffer containing the rank procedures
	 */
	public void prepareSQL() throws GenerationException {
		
		//first determine attributes of the rank from the dataItems
		RankAttributesHolder attributesHolder = determineRankAttributes();

		//generate Proc Rank
		_stringBuff.append(generateProcRank(attributesHolder));
	
		_stringBuff.append(generateProcSort(attributesHolder));

		// the ranked columns, in the direction of their ranks
		DataItemActionType direction = attributesHolder.isTopN() ? DataItemActionType.SORT_DESCENDING
			: DataItemActionType.SORT_ASCENDING;
		for (Iterator iter = _dataSelection.getResultItems().iterator(); iter.hasNext();) {
			DataItem item = (DataItem) iter.next();
			if (isItemToRank(item)) {
				_rankSortingItems.add(new RelationalItem(item.getResultSetID(), direction, false, false, null,
					true, false, item.getUsage(), false));
			}
		}

		if (_doSort && _sortingItems != null && !_sortingItems.isEmpty()) {
			_stringBuff.append(generateOrderedCopy());
		}
	}

	/**
	 * Orders the ranked rows by the query's sorting items, then by rank. Fraction of total items
	 * are not computed yet while ranking, so they are left out.
	 */
	private String generateOrderedCopy() throws GenerationException {
		List<RelationalItem> order = new ArrayList<RelationalItem>(_sortingItems);
		order.addAll(_rankSortingItems);
		StringBuffer orderBy = new StringBuffer();
		if (RelationalSortingStep.writeSQLSortItems(orderBy, getDataSelectionProcessor(), order, false, true) == 0) {
			return "";
		}
		String sortedTableName = _outputTableName + "r1";
		List<SQLComponentAbstract> code = new ArrayList<SQLComponentAbstract>();
		SQLStatementFactory.addText(code, "\n");
		SQLStatementFactory.addStartProcSql(code, getDataSelectionProcessor(), true, null);
		SQLStatementFactory.addStartSqlStatement(code, getDataSelectionProcessor());
		SQLStatementFactory.addCreateTableAs(code, getDataSelectionProcessor(), sortedTableName);
		SQLStatementFactory.addText(code, "    select * from " + _outputTableName + "\n    order by" + orderBy);
		SQLStatementFactory.addEndSqlStatement(code, getDataSelectionProcessor());
		SQLStatementFactory.addDropTableByName(code, getDataSelectionProcessor(), _outputTableName);
		SQLStatementFactory.addEndProcSql(code, getDataSelectionProcessor());
		SQLStatementFactory.addProcDataSetsRename(code, sortedTableName, _outputTableName);
		return SQLComponentAbstract.writeCompositeList(code);
	}

	public String writeSQL() {
		return _stringBuff.toString();	
	}


	private String generateProcRank(RankAttributesHolder attributesHolder)
		throws GenerationException {

		//generate list of result FEVs for vars part.
		String varList = generateVarList();

		String isTopString = "descending";
		
		 // An empty string leaves PROC RANK at its default ascending order.
		 if(attributesHolder.isTopN() == false){
			isTopString = "";		 
		 }
		
		String varListSuffix = generateVarListSuffix(RANKVARSUFFIX);

		//get ranked by variable from holder.
		String rankedByVar = attributesHolder.getRankVar();
		
		return MessageFormat.format(procRankTemplate, 
			new Object[] {
				_baseTableName, 
				_outputTableName,
				isTopString,
				varList,
				varListSuffix,
				rankedByVar
			});	
	}

	private String generateProcSort(RankAttributesHolder attributesHolder)
	    throws GenerationException {
	
	    String procSortString = null; //total string.
	    
	    String varListSuffix = null; //varListSuffix(where clause)
	    
	    // Each ranked column contributes one condition. For example, columns A and B with n 5 give
	    // "AR<=5 BR<=5 ".
	    String rankVars = generateVarListSuffix(RANKVARSUFFIX +"<="+
	    									Integer.toString
	    										(	
	    											attributesHolder.getNValue()
	    										));
	    
		String dropClause = generateVarListSuffix(RANKVARSUFFIX);
			
	    String nValue = Integer.toString(attributesHolder.getNValue());
	    
	    // if we are including ties then we call PROC SORT
	    // as normal not worrying about reducing bottom ties
		if ( attributesHolder.isIncludeTies() == true ) {
			                                                                                             
			procSortString = java.text.MessageFormat.format(procSortWithTiesTemplate, 
				new Object[] {_outputTableName, rankVars, dropClause});    
		} 
		
	    // we don't want ties!
	    // then restrict to n records only
		else{
			procSortString = java.text.MessageFormat.format(procSortWithoutTiesTemplate,
				new Object[] {_outputTableName,rankVars, dropClause, nValue});
		}
	    
	    return procSortString;
	}
	/**
	 * Determine attributes for the rank being done.
	 * We want the rankOrder (ascending or descending), nValue and includeTies and rankOrderType.
	 * Simply run all the result items in the DS to find the first one which has an item rank
	 * element and use that.
	 */
	private RankAttributesHolder determineRankAttributes(){
			
		// If no result item has a rank filter, the defaults stay (top 5, ties included, no rank-by
		// column). generateProcRank calls generateVarList first, which throws in that case, so a
		// null rank-by column is never formatted.
		RankAttributesHolder holder = new RankAttributesHolder();
		
		List resultItems = _dataSelection.getResultItems();
		
		Iterator resultItemsItr = resultItems.iterator();
		
		//iterate through the result items until we find one with a rank in it.
		while(resultItemsItr.hasNext()){
		  DataItem dataItem = (DataItem) resultItemsItr.next();
		  
		  //look for a data filter rank step
		  List steps = dataItem.getSteps();
		  Iterator stepsItr = steps.iterator();
		  
		  boolean foundRank = false;
		  while(stepsItr.hasNext()){
		  	Object step = stepsItr.next();
		  	
		  	if(step instanceof DataItemRankFilter){
		  		DataItemRankFilter rank = (DataItemRankFilter)step;
		  		 
		  		holder.setRankVar(dataItem.getResultSetID());
		  		
		  		holder.setNValue(rank.getValue());
		  		
		  		//get include ties
		  		holder.setIncludeTies(rank.isIncludeTies());
		  		
					holder.setRankType(rank.getRankType());
															  			  		
					//get top n from rank order type
					int rankOrder = rank.getRankOrder();
				
					// Rank order 1 means bottom n; every other value means top n.
					if(rankOrder == 1){
						holder.setTopN(false);
					}else{
						holder.setTopN(true);
					}

		  		// Only the first rank filter of the first ranked item is used. Later ones are
		  		// ignored.
		  		foundRank = true;
		  		break;
		  	}
		  }
		  
		  if(foundRank){
		  	break;
		  }
		}
		
		
		//return holder containing rank attributes to caller.
		return holder;	
	}
	
	
	/**
		 * Method to return space delimited list of the result returned by this block formatted with withSuffix.
		 * This is used in both the var statement and the by statement...
		 */
	private String generateVarListSuffix(String suffix) throws GenerationException{
		
		String varListSuffix = null;
		
		boolean oneRank = false;
		List fevs = _dataSelection.getResultItems();
		StringBuffer buff = new StringBuffer();
	
		//Write the list of fevs into a space delimited list with suffix
		Iterator fevItr = fevs.iterator();
		while (fevItr.hasNext()) {
			DataItem fev = (DataItem) fevItr.next();
		
			String col = (fev.getResultSetID());
	
			if (isItemToRank(fev)) {
				// Every entry ends with a space, so the list has a trailing space.
				buff.append(col + suffix +" ");
				oneRank = true;
			}
		}
	
		// Throws when no result item carries a rank filter step, the same test
		// determineRankAttributes uses.
		if (oneRank != true) {
			throw new GenerationException(IQDataServicesResourceBundle.
				getStringResource("ProcRankStatement.generateVarListSuffix.Length.txt"));
		}
	
		varListSuffix = buff.toString();
		return varListSuffix;
	}
	
	/**
	 * Method to return space delimited list of the result returned by this block.
	 */
	private String generateVarList() throws GenerationException {
	
		return generateVarListSuffix("");
	}
	
	/**
	 * Use this to easily pick out a filter item that should be handled by
	 * proc rank.
	 */
	private boolean isItemToRank(DataItem FEV) {
		
		boolean isToRank = false;
		
		List steps = FEV.getSteps();
		  Iterator stepsItr = steps.iterator();
		 
		  while(stepsItr.hasNext()){
		  	if ( stepsItr.next() instanceof DataItemRankFilter) {
			  		isToRank = true;
			  		break;
		  	}
		  }
		return isToRank;
	}
	
	/**
	 * Data Class to hold Rank Attributes.
	 */
	private class RankAttributesHolder{
		/**
		 * These defaults apply only when no rank filter is found.
		 */
		boolean topN = true;
		int nValue = 5;   //default is top5.
		int rankType = 0;  
		boolean includeTies = true;
		String rankVar = null;
		
		public int getNValue() {
			return nValue;
		}

		public boolean isTopN() {
			return topN;
		}

		public void setNValue(int nValue) {
			this.nValue = nValue;
		}

		public void setTopN(boolean topn) {
			this.topN = topn;
		}
		
		public boolean isIncludeTies() {
			return includeTies;
		}
		
		public void setIncludeTies(boolean includeTies) {
			this.includeTies = includeTies;
		}

		public int getRankType() {
			return rankType;
		}

		public void setRankType(int rankType) {
			this.rankType = rankType;
		}
		
		public String getRankVar() {
			return rankVar;
		}

		public void setRankVar(String rankVar) {
			this.rankVar = rankVar;
		}
	
	}

}

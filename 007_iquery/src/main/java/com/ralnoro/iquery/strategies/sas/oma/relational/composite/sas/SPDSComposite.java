/*
 * Builds an SPDS query as a list of components around the relational clauses the superclass adds.
 * prepareSQL queues an execute component, a table statement for the data selection, the
 * superclass's components and then an end component. writeSQL passes the superclass's text through
 * generateSPDSConnect and places the result between "PROC SQL;" and "quit;".
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.SPDSCompositeAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.SPDSEnd;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.SPDSExecute;

public class SPDSComposite extends SPDSCompositeAbstract {
	
	public SPDSComposite(DataSelectionProcessorAbstract dspa) {
		super(dspa);
	}
	
	 /**
	  * Insertion order into _compositeList is fixed here: SPDSExecute first, the table statement
	  * second and SPDSEnd last, after anything super.prepareSQL adds.
	  */
	 public void prepareSQL() throws GenerationException {
		 
		//This is the start of the execution code.
		 _compositeList.add(new SPDSExecute());
		 
		 //add the table statement that is the root of a SPDS statement.
		 createTableStatement(_dataSelection);
		 
		 super.prepareSQL();
		 
		 _compositeList.add(new SPDSEnd());
		 
	 }
	 
	 public String writeSQL() {
			 
		// The whole superclass output is handed to generateSPDSConnect, so any wrapping around it
		// comes from that method, not from this one.
		StringBuffer query = new StringBuffer(super.writeSQL());
		StringBuffer buffer = new StringBuffer();
		buffer.append("PROC SQL;\n");
		buffer.append(generateSPDSConnect(query));
		buffer.append("quit;\n");
		
		return buffer.toString();
	 }
}

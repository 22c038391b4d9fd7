package com.ralnoro.iquery.strategies.sas.oma.relational.subqueries;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.SetOperationDataSelection;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas.SQLSASComposite;

import java.util.Iterator;
import java.util.List;

/**
 * This is the SAS version of the set operation
 * DataSelection composite. It collects each of the 
 * DataSelections for the set operation DataSelection
 * and produce its SQL code. The operator is generated
 * separately and is placed between the DataSelections
 * that make up this composite. 
 */
public class SetOperationDataSelectionSASComposite extends SQLSASComposite {
	
	/**
	 * Overrides superclass to generate each of the
	 * DataSelections with a set operator between them.
	 */
	public void prepareSQL() throws GenerationException {
		// One operator component is built and the same instance is added between every pair. Three
		// selections A, B, C give A, op, B, op, C.
		SQLComponentAbstract setOperatorComponent = _generateSetOperator();
		List dataSelections = ((SetOperationDataSelection) _dataSelection).getDataSelections();
		// super.prepareSQL reads _dataSelection, so it is swapped to each member in turn. The set
		// operation itself is kept so it can be restored below.
		DataSelection originalDS = _dataSelection; 
		Iterator iter = dataSelections.iterator();
		while (iter.hasNext()) {
			setDataSelection((DataSelection) iter.next());
			super.prepareSQL();
			// No operator follows the last member. One member gives no operator, and an empty list
			// adds nothing.
			if (iter.hasNext()) {
				_compositeList.add(setOperatorComponent);
			}
		}
		//restore original DS
		setDataSelection(originalDS);
	}
	
	
	/**
	 * Generate the code into a String that will return
	 * a query with the required set operator
	 */
	public String writeSQL() {
		StringBuffer code = new StringBuffer();
		
		SQLComponentAbstract component;
		// Components are joined in list order with no separator, so any spacing must come from
		// their own SQL.
		for (Iterator iterator = _compositeList.iterator(); iterator.hasNext();) {
			component = (SQLComponentAbstract) iterator.next();
			code.append(component.writeSQL());
		}
		
		return code.toString();
	}
	
}

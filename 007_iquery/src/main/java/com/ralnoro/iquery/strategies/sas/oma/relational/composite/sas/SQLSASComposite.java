/*
 * Top-level composite for a SAS SQL query. The constructor fills start and end quote maps keyed by
 * value kind. prepareSQL rejects a missing data selection, generates each clause component and
 * stores them in _compositeList in clause order.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLCompositeAbstract;

import java.util.HashMap;

public class SQLSASComposite extends SQLCompositeAbstract {
    
    /**
     * Each key pairs a start string in m_startQuoteMap with an end string in m_endQuoteMap, for
     * example DATE with "'" and "'d", NUMBER with "(" and ")", and NONE with two empty strings.
     */
    public SQLSASComposite() {
	m_startQuoteMap = new HashMap();
	m_startQuoteMap.put("NUMBER", "(");
	m_startQuoteMap.put("NONE", "");
	m_startQuoteMap.put("DATE", "'");
	m_startQuoteMap.put("TIME", "'");
	m_startQuoteMap.put("DATETIME", "'");

	m_endQuoteMap = new HashMap();
	m_endQuoteMap.put("NUMBER", ")");
	m_endQuoteMap.put("NONE", "");
	m_endQuoteMap.put("DATE", "'d");
	m_endQuoteMap.put("TIME", "'t");
	m_endQuoteMap.put("DATETIME", "'dt");
    }
    
    /**
     * The filters are examined after FROM is generated and before the other clauses; the list
     * order (SELECT, FROM, WHERE, GROUP BY, HAVING, ORDER BY) differs from the generation order,
     * in which ORDER BY is built before HAVING.
     */
    public void prepareSQL() throws GenerationException {
    	if (_dataSelection == null)
    	    throw new GenerationException(IQDataServicesResourceBundle.getStringResource("SQLSASComposite.prepareSQL.emptyDataSelection.txt")); //$NON-NLS-1$
		
		SQLComponentAbstract from = _generateFrom();
		_examineFilters();
		SQLComponentAbstract select = _generateSelect();
		SQLComponentAbstract where = _generateWhere();
		SQLComponentAbstract groupBy = _generateGroupBy();
    	SQLComponentAbstract orderBy = _generateOrderBy();
    	SQLComponentAbstract having = _generateHaving();
    	
		_compositeList.add(select);
		_compositeList.add(from);
		_compositeList.add(where);
		_compositeList.add(groupBy);
		_compositeList.add(having);
		_compositeList.add(orderBy);
		
    }

}

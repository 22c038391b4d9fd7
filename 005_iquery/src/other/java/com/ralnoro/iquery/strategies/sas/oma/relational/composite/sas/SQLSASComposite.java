package com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.Governing;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLComponentAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLCompositeAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.SQLStatementFactory;

import java.util.HashMap;
import java.util.List;

/**
 * Abstract class that represents a collection of
 * <code>SQLComponents</code>s that belong to a
 * common context.
 * The <code>SQLComponent</code>s are divided into specific
 * regions (from, select, etc.) but all such regions
 * must belong to the same SQLSelect statement. For instance,
 * a class that represents an insert statement will
 * have all <code>SQLComponent</code>s needed for insert.
 * A class representing "update of a summary" will
 * have update statement <code>SQLComponent</code>s and
 * also regions allocated to summary <code>SQLComponent</code>s.
 */
public abstract class SQLSASComposite extends SQLCompositeAbstract
{
    /**
     * Prefix and suffix per literal type. A NUMBER value 42 is written as "(42)". DATE, TIME and
     * DATETIME values become SAS quoted literals ending in d, t and dt.
     */
    public SQLSASComposite()
    {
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
     * Prepares the sql.
     */
    public void prepareSQL() throws GenerationException
    {
        if (_dataSelection == null) {
            throw new GenerationException(IQDataServicesResourceBundle.getStringResource("SQLSASComposite.prepareSQL.emptyDataSelection.txt"));
        }

        // This check must come before any component is generated, because generation and addLimit
        // read isTSSQL. Once disabled, TSSQL stays off on this processor.
        if (_dataSelectionProcessor.isTSSQL() && hasUnsupportedProcTSSQLOptions(_dataSelectionProcessor)) {
            _dataSelectionProcessor.disableTSSQL();           
        }
        
        // The from clause is generated first, and its side effects, such as turning TSSQL off, are
        // in place before the later components are built.
        SQLComponentAbstract sqlFrom = _generateFrom();

        // Safeguard. Irrespective of the DataSelection's purpose, _generateFilters(Where, Having, Filter) are needed. In particular, plug-ins may alter filters (e.g. memberValues), and code gen
        // may make those same filters governing.
        _examineFilters();
        SQLComponentAbstract sqlSelect = _generateSelect();

        SQLComponentAbstract sqlWhere = _generateWhere();
        SQLComponentAbstract sqlGroupBy = _generateGroupBy();
        SQLComponentAbstract sqlOrderBy = _generateOrderBy();
        SQLComponentAbstract sqlHaving = _generateHaving();

        // The add order sets the clause order in the output, which differs from the generation
        // order above.
        addComponent(sqlSelect);
        addComponent(sqlFrom);
        addComponent(sqlWhere);
        addComponent(sqlGroupBy);
        addComponent(sqlHaving);
        addComponent(sqlOrderBy);

        // The limit is appended after order by, using the TSSQL state as it is after all
        // components have been generated.
        SQLStatementFactory.addLimit(getCompositeList(), _dataSelectionProcessor, _dataSelection, getSQLFactory(), _dataSelectionProcessor.isTSSQL(), -1);
    }
    
    /**
     * Checks whether the effective governing rules contain options that TSSQL cannot handle.
     */
    private static boolean hasUnsupportedProcTSSQLOptions(DataSelectionProcessorAbstract dsp) {

        // Only the first effective Governing rule is consulted. An input observation value of -1
        // means unset, and any other value, including 0, disables TSSQL.
        List<Governing> governingOptions = dsp.getDataSelection().getEffectiveRules(Governing.class);
        if (!governingOptions.isEmpty()) {
            Governing governing = governingOptions.get(0);
            
            // when input observations are specified, tsSQL is no longer usable
            int inObs = governing.getInputObservations();
            if (inObs != -1) {
                return true;
            }
        }
        
        return false;
    }
}

/*
 * Builds the FROM clause for a data selection. prepareSQL gets the effective data sources from the
 * processor, has a fresh join generator compute the join path, and, when filter-set query
 * generation applies, temporarily switches to a generated data selection and a sub-query factory
 * before rendering. A path whose first entry is a data source is rendered by
 * _constructJoinSqlForOneDataSource, any other by genSQLFromClauseString. The finally block
 * disposes the generated selection and puts the original back, so the switch lasts only for this
 * call; writeSQL then prefixes the stored text with the FROM keyword.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.BusinessModelObject;
import com.ralnoro.iquery.metadata.business.DataSelection;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLFromAbstract;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.FilterSetQueryGeneration;
import com.ralnoro.iquery.strategies.sas.oma.relational.subqueries.RelationalSASFactory;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * SQL From string constructor.
 * 
 */
public class SQLSASFrom extends SQLFromAbstract {

	/**
	 * Text placed after FROM; empty until prepareSQL succeeds.
	 */
	private String _fromStr;
	private static final Logger _logger = LogManager.getLogger(SQLSASFrom.class);

	/**
	 * Default Constructor
	 * 
	 */
	public SQLSASFrom() {
		_fromStr = "";
	}

	/**
	 * A from string is prepared. 
	 */
	public void prepareSQL() throws GenerationException {
	    // The generator is created first because it must receive the data source list before
	    // generateJoinPath can run.
	    m_joinGenerator = generateJoinGeneration();
		DataSelection filterSetDS = null;
		DataSelection originalDS = _dataSelection;
		try {
			List<DataSource> effectiveDataSources;
			List<BusinessModelObject> joinResult;
			try {
				effectiveDataSources = _dataSelectionProcessor.getEffectiveDataSources(_dataSelection);
			    m_joinGenerator.setUniqueDataSourceList(effectiveDataSources);
			    
			    // get all the table path
				joinResult = m_joinGenerator.generateJoinPath();
				if (_logger.isDebugEnabled()) {
					_logger.debug("SQLSASFrom.prepareSQL(): joinResult=" + joinResult);
				}
				
				// do filter set query generation if necessary
				boolean doFilterSetQueryGeneration = FilterSetQueryGeneration.canHandle(_dataSelection, effectiveDataSources);
				
				if (_logger.isDebugEnabled()) {
					_logger.debug("SQLSASFrom.prepareSQL(): doFilterSetQueryGeneration(" + _dataSelection + ")=" + doFilterSetQueryGeneration);
				}
				if (doFilterSetQueryGeneration) {
					FilterSetQueryGeneration filteredGen = new FilterSetQueryGeneration();
					filteredGen.setDataSelection(_dataSelection);
					filteredGen.setEffectiveDataSources(effectiveDataSources);
					// The generated selection is fetched before fixupJoins, which is given the
					// join path and generator computed above.
					filterSetDS = filteredGen.getGeneratedDataSelection();
					filteredGen.fixupJoins(joinResult, m_joinGenerator);
					if (_logger.isDebugEnabled()) {
						_logger.debug("SQLSASFrom.prepareSQL(): generated query = " + filterSetDS);
					}
					// From here to the finally block, the data selection and SQL factory of this
					// object are the generated ones.
					setDataSelection(filterSetDS);						
					// The filtered tables are sub-selects (or temporary tables) of the relational
					// sub-query factory.
					setSQLFactory(new RelationalSASFactory());
				}
			} catch (GenerationException e) {
				// GenerationExceptions are logged and rethrown unchanged; any other exception is
				// logged and wrapped in a GenerationException with a from-clause message.
				_logger.error("The following exception was found while trying to generate SQL",e);
				throw e;
			} catch (Exception e) {
				_logger.error("The following exception was found while trying to generate SQL",e);
				throw new GenerationException(IQDataServicesResourceBundle.getMessageFormatter("SQLSASFrom.prepareSQL.FromException.txt"), e);
			}

			// The join path must be non-empty; get(0) on an empty list throws
			// IndexOutOfBoundsException.
			if (joinResult.get(0) instanceof DataSource) {
				_fromStr = _constructJoinSqlForOneDataSource(joinResult);
			} else {
				try {
					_fromStr = genSQLFromClauseString( joinResult);
				} catch (GenerationException e) {
					_logger.error("The following exception was found while trying to generate SQL",e);
					throw e;
				} catch (Exception e) {
					_logger.error("The following exception was found while trying to generate SQL",e);
					GenerationException ge = new GenerationException(IQDataServicesResourceBundle.getMessageFormatter("SQLSASFrom.prepareSQL.FromException.txt"), e);
					ge.initCause(e);
					throw ge;
				}
			}
		} finally {
			// Only a generated selection distinct from the original is disposed, and the original
			// is restored even when generation throws, so later clause builders see the caller's
			// selection.
			if ((filterSetDS != null) && (filterSetDS != originalDS)) {
				filterSetDS.dispose();
				setDataSelection(originalDS);
			}
		}

	}

	/**
	 * The from string is written.
	 * 
	 * @return The from string.
	 */
	public String writeSQL() {
		StringBuffer sql = new StringBuffer();
		sql.append("\nFROM\n\t");
		sql.append(_fromStr);
		return sql.toString();
	}

	/**
	 * Overridden toString method.
	 * 
	 * @see java.lang.Object#toString()
	 * @return The from string.
	 */
	public String toString() {
		String debugStr = writeSQL();
		return "".equals( debugStr) ? "/* No SQLSASFrom */" : debugStr; 
	}

}

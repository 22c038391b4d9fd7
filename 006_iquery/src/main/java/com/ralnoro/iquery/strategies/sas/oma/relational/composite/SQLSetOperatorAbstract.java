package com.ralnoro.iquery.strategies.sas.oma.relational.composite;

import com.ralnoro.iquery.metadata.business.SetOperationType;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Abstract base class for SQL Set Operator components.
 */
public abstract class SQLSetOperatorAbstract extends SQLComponentAbstract {
	
	/**
	 * Log4j 2 Logger
	 */
	private static final Logger _logger = LogManager.getLogger( SQLSetOperatorAbstract.class );
	
	/**
	 * Returns the SQL representation for the corresponding setOperationType.
	 * 
	 * @param setOperationType
	 *        the set operation type (i.e UNION, INTERSECT, etc.)
	 * 
	 * @return the SQL string
	 */
	protected String returnSQLSetOperationType(SetOperationType setOperationType) {
		String sqlSetOperationType = null;
		if (setOperationType == SetOperationType.UNION) {
			sqlSetOperationType = "UNION";
		} else if (setOperationType == SetOperationType.INTERSECT) {
			sqlSetOperationType = "INTERSECT";
		} else if (setOperationType == SetOperationType.UNION_ALL) {
			sqlSetOperationType = "UNION ALL";
		} else if (setOperationType == SetOperationType.EXCEPT) {
			sqlSetOperationType = "EXCEPT";
		} else {
			// Unrecognized types fall back to their string form and log a warning. A null type
			// matches no branch and throws NullPointerException here.
			sqlSetOperationType = setOperationType.toString();

			if ( _logger.isEnabled( Level.WARN ) ) 
				_logger.warn( "Unknown SetOperationType = " + sqlSetOperationType ); //$NON-NLS-1$
		}

		return sqlSetOperationType;
	}
}

/*
 * Builds the FROM clause. prepareSQL binds a new join generator to the data selection, asks it for
 * a join path, and turns that path into text: through _constructJoinSqlForOneDataSource when the
 * path starts with a DataSource, and through genSQLFromClauseString otherwise. Failures in either
 * step are logged and rethrown as GenerationException. writeSQL puts "FROM" before the stored
 * text.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataSource;
import com.ralnoro.iquery.strategies.sas.oma.relational.composite.SQLFromAbstract;
import com.ralnoro.iquery.util.Logger;

import java.util.List;

public class SQLSASFrom extends SQLFromAbstract {
	private String _fromStr = ""; //$NON-NLS-1$
	
	public void prepareSQL() throws GenerationException {

		m_joinGenerator = generateJoinGeneration();
		m_joinGenerator.setDataSelection(_dataSelection);
		List joinRelPath = null;
		
		try{

			// Any exception from path generation is logged and wrapped, so callers only see
			// GenerationException.
			joinRelPath = m_joinGenerator.generateJoinPath();

		} catch (Exception e) {
			Logger.error("The following exception was found while trying to generate SQL", this, e); //$NON-NLS-1$
			throw new GenerationException(e, IQDataServicesResourceBundle.getStringResource("SQLSASFrom.prepareSQL.JoinException.txt")); //$NON-NLS-1$
		}
		
		   
		// The first element of the path decides the branch; an empty path makes get(0) throw
		// IndexOutOfBoundsException, which is not wrapped.
		if(joinRelPath.get(0) instanceof DataSource){

			_fromStr = _constructJoinSqlForOneDataSource(joinRelPath);
		} else{
			try{
					
				_fromStr = genSQLFromClauseString(joinRelPath);
					
			} catch (Exception e) {
				Logger.error("The following exception was found while trying to generate SQL", this, e); //$NON-NLS-1$
				throw new GenerationException(e, IQDataServicesResourceBundle.getStringResource("SQLSASFrom.prepareSQL.FromException.txt")); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Called before prepareSQL, this writes the FROM keyword with empty text after it.
	 */
	public String writeSQL() {
		StringBuffer sb = new StringBuffer();
		sb.append("\nFROM\n\t"); //$NON-NLS-1$
		sb.append(_fromStr);
		
		return sb.toString();
	}

}

/*
 * Generates identifiers for SPDS SQL. A name matching, case-insensitively, any entry in the data
 * selection processor's reserved word list gets a leading backslash, and every other name is
 * returned as given. Aliases from the superclass go through the same escaping, and the table
 * argument plays no part.
 */
package com.ralnoro.iquery.strategies.sas.oma.relational.composite.sas;

import com.ralnoro.iquery.generation2.GenerationException;
import com.ralnoro.iquery.metadata.business.DataItem;
import com.ralnoro.iquery.metadata.physical.Table;
import com.ralnoro.iquery.strategies.sas.oma.relational.DataSelectionProcessorAbstract;

import java.util.Map;

public class SPDSExpression extends SQLSASExpression {


    public SPDSExpression(DataSelectionProcessorAbstract dsp) {
    	setDataSelectionProcessor(dsp);
    }

    /**
     * The table is ignored, so the result is the same as the one-argument overload.
     */
    public String generateIdentifier(String identifierName, Table table) throws GenerationException {
		return generateIdentifier(identifierName); 
    }
    
    /**
     * Example: if the reserved list holds "select", then "Select" becomes "\Select" while "amount"
     * is returned unchanged; a null name is returned as null.
     */
    public String generateIdentifier(String identifierName) throws GenerationException {
    	  String idName = identifierName;
 		  //look if this is a sql keyword that the DBMS does not allow
          if (needEscaping(identifierName) ) {
          	idName = new StringBuffer().append("\\").append(identifierName).toString();
          }
          
          return idName;
    }
    
    /**
     * The alias chosen by SQLSASExpression is escaped before it is returned, so a reserved alias
     * also gets the backslash.
     */
    public String getAliasMatching(DataItem dataItem, Map context) throws GenerationException{
    	 String alias = super.getAliasMatching(dataItem, context);
    	 return generateIdentifier(alias);

    }
    
   
    /**
     * A linear scan that stops at the first case-insensitive match; a null name is never escaped,
     * and the reserved word list is not fetched for it.
     */
    private boolean needEscaping(String dbName) throws GenerationException {
    	boolean escapeName = false;
    	
    	if(dbName != null){
    		String[] sqlReservedWords = getDataSelectionProcessor().getSQLReservedWords();
    		for (int i = 0; i < sqlReservedWords.length; i++) {
    			if (dbName.equalsIgnoreCase(sqlReservedWords[i])) {
    				
    				escapeName = true;
    				break;
    			}
    		}
    	}
    	
    	return escapeName;
    }
}

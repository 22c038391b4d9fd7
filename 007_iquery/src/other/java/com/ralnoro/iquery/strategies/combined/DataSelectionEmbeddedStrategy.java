/*
 * Serves a query that must implement DataSelectionWithEmbeddedInterface by switching its strategy
 * class name and passing it to a query connector. The connector can return a result set, the
 * physical query text or the result set structure. selectBusinessQueryToUse picks either the
 * embedded XML query under the fastest strategy or the parent itself under the freshest one. Each
 * public method saves the parent's strategy name first and puts it back in a finally block, so the
 * name is unchanged after the call returns or throws.
 */
package com.ralnoro.iquery.strategies.combined;

import com.ralnoro.iquery.dataretrieval.QueryConnector;
import com.ralnoro.iquery.dataretrieval.RetrievalPolicy;
import com.ralnoro.iquery.dataretrieval.SimpleQueryConnector;
import com.ralnoro.iquery.dataretrieval.StrategyInterface;
import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.intelligentquery.IntelligentQueryException;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.Reason;
import com.ralnoro.iquery.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class retrieves data for a query that embeds a pre-generated query.
 * Depending on the retrieval policy, either the embedded query for the fastest
 * strategy or the query itself with the freshest strategy is used.
 * @see com.ralnoro.iquery.strategies.combined.DataSelectionWithEmbeddedInterface for details on the work embedded by sub-classes
 */
public class DataSelectionEmbeddedStrategy implements StrategyInterface {

  public ResultSetInterface retrieveResultSet(BusinessQuery query, RetrievalPolicy policy) throws IntelligentQueryException {
    
    checkValid(query);
    
    SimpleQueryConnector qc = new SimpleQueryConnector();
    DataSelectionWithEmbeddedInterface parent = (DataSelectionWithEmbeddedInterface) query;
    // This name is saved so the finally block can restore it after selectBusinessQueryToUse
    // changes it.
    String strategyClassName = parent.retrieveStrategyClassName();
    
    try {
      BusinessQuery queryToUse = selectBusinessQueryToUse(policy, parent, null);
      
      // The value 0 is set on a new policy built from the caller's, not on the caller's own
      // object.
      RetrievalPolicy usePolicy = new RetrievalPolicy(policy);
      usePolicy.setPolicyValue(0);
      
      List l = new ArrayList();
      
      l.add(queryToUse);
      
      Map rsMap = qc.retrieveQueryResultMap(l, usePolicy);
      // The result is looked up by the parent's ID even when the embedded query was the one sent.
      return (ResultSetInterface) rsMap.get(parent.getID());
    } finally {
      parent.setStrategyClassName(strategyClassName);
    }
    
  }
  
  private BusinessQuery selectBusinessQueryToUse(RetrievalPolicy policy, DataSelectionWithEmbeddedInterface parent, BusinessQuery queryToUse) {
    if (policy.getPolicyValue() == 1) {
      String fastestStrategy = parent.getFastestStrategy();
      
      if (fastestStrategy != null) {
        parent.setStrategyClassName(fastestStrategy);
        queryToUse = parent.getXMLIntelligentQuery();
      }
    }
    
    // For example, value 1 with a null fastest strategy, or with a null embedded query, lands here
    // and uses the parent with its freshest strategy. Value 0 always does.
    if (policy.getPolicyValue() == 0 || queryToUse == null) {
      parent.setStrategyClassName(parent.getFreshestStrategy());
      queryToUse = parent;
    }
    return queryToUse;
  }
  
  private void checkValid(BusinessQuery query) throws IntelligentQueryException {
    if (!(query instanceof DataSelectionWithEmbeddedInterface)) {
      // The type check comes first so the casts in the callers cannot fail.
      throw new IntelligentQueryException(IQDataServicesResourceBundle.getStringResource("DataSelectionEmbeddedStrategy.checkValid.wrongquerytype.txt"));

    }
    if (!query.isValid()) {
      // Every reason is logged at error level before the single exception is thrown.
      List l = query.getReasonsNotValid();
      for (Iterator it = l.iterator(); ((Iterator) it).hasNext();) {
        Reason reason = (Reason) ((Iterator) it).next();
        Logger.error(reason.getReasonString(), this);
      }
      throw new IntelligentQueryException(IQDataServicesResourceBundle.getStringResource("DataSelectionEmbeddedStrategy.checkValid.invalidquery.txt"));
    }    
  }

  /**
   * No policy applies here: the physical query is always built from the parent under its freshest
   * strategy.
   */
  public String getPhysicalQuery(BusinessQuery query) throws IntelligentQueryException {
    checkValid(query);
    
    DataSelectionWithEmbeddedInterface parent = (DataSelectionWithEmbeddedInterface) query;
    String strategyClassName = parent.retrieveStrategyClassName();
    parent.setStrategyClassName(parent.getFreshestStrategy());
    DataSelectionWithEmbeddedInterface queryToUse = parent;
    
    try {
      QueryConnector qci = new QueryConnector();
      return qci.getPhysicalQuery(queryToUse);
    } finally {
      parent.setStrategyClassName(strategyClassName);
    }
    
  }

  /**
   * Unlike the other two methods, this one does not call checkValid, so the query's validity is
   * not checked before use.
   */
  public String getResultSetStructure(BusinessQuery query, RetrievalPolicy policy) throws IntelligentQueryException {
    BusinessQuery queryToUse = null;
    
    QueryConnector qci = new QueryConnector();
    DataSelectionWithEmbeddedInterface parent = (DataSelectionWithEmbeddedInterface) query;
    String strategyClassName = parent.retrieveStrategyClassName();
    
    try {
      BusinessQuery queryToUseTmp = selectBusinessQueryToUse(policy, parent, queryToUse);
      queryToUse = queryToUseTmp;
      
      return qci.getResultSetStructure(queryToUse);
    } finally {
      parent.setStrategyClassName(strategyClassName);
    }    
  }  
}

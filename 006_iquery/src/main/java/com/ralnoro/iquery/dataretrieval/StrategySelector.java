package com.ralnoro.iquery.dataretrieval;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.OverrideConnectionInterface;
import com.ralnoro.iquery.execution.OverrideLocaleInterface;
import com.ralnoro.iquery.execution.OverrideMLSLookupsInterface;
import com.ralnoro.iquery.execution.OverrideStpNamesInterface;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.metadata.business.DataSelection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Picks the strategy of a query: the business query names the class of its strategy
 * ({@link DataSelection#retrieveStrategyClassName()}); a new instance of that class is made and
 * given the settings the container holds (locale, stored process names, MLS lookups, connection
 * and workspace) when it takes them.
 */
public class StrategySelector {

    private static final Logger _logger = LogManager.getLogger(StrategySelector.class);

    public StrategyInterface getStrategy(QueryContainer queryContainer) throws DataRetrievalException {
        BusinessQuery businessQuery = queryContainer.getBusinessQuery();
        String className = strategyClassName(businessQuery);
        if (_logger.isDebugEnabled()) {
            _logger.debug("Strategy for query " + businessQuery.getID() + ": " + className);
        }
        StrategyInterface strategy;
        try {
            Object o = Class.forName(className).getDeclaredConstructor().newInstance();
            strategy = (StrategyInterface) o;
        } catch (java.lang.reflect.InvocationTargetException e) {
            if (e.getCause() instanceof DataRetrievalException) {
                throw (DataRetrievalException) e.getCause();
            }
            throw new DataRetrievalException(IQDataServicesResourceBundle.getMessageFormatter(
                "StrategySelector.getStrategy.txt", className), e.getCause());
        } catch (ReflectiveOperationException | ClassCastException | NullPointerException e) {
            throw new DataRetrievalException(IQDataServicesResourceBundle.getMessageFormatter(
                "StrategySelector.getStrategy.txt", className), e);
        }
        if (strategy instanceof OverrideLocaleInterface) {
            ((OverrideLocaleInterface) strategy).setComputationalLocale(queryContainer.getComputationalLocale());
        }
        if (strategy instanceof OverrideStpNamesInterface) {
            ((OverrideStpNamesInterface) strategy).setStpNames(queryContainer.getStpNames());
        }
        if (strategy instanceof OverrideMLSLookupsInterface) {
            ((OverrideMLSLookupsInterface) strategy).setMLSLookups(queryContainer.getMLSLookups());
        }
        if (strategy instanceof OverrideConnectionInterface) {
            OverrideConnectionInterface oc = (OverrideConnectionInterface) strategy;
            oc.setConnection(queryContainer.getConnection());
            oc.setWorkspace(queryContainer.getWorkspace());
        }
        return strategy;
    }

    /**
     * A data selection names its strategy class; any other business query (such as the embedded
     * XML query) names it through its public retrieveStrategyClassName method too.
     */
    private static String strategyClassName(BusinessQuery businessQuery) throws DataRetrievalException {
        if (businessQuery instanceof DataSelection) {
            return ((DataSelection) businessQuery).retrieveStrategyClassName();
        }
        try {
            return (String) businessQuery.getClass().getMethod("retrieveStrategyClassName").invoke(businessQuery);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new DataRetrievalException(IQDataServicesResourceBundle.getMessageFormatter(
                "StrategySelector.getStrategy.txt", businessQuery.getClass().getName()), e);
        }
    }
}

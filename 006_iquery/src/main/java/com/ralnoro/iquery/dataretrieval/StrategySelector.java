/*
 * Makes a new strategy on each call by loading the class the business query names and invoking its
 * no-argument constructor. It then copies the container's settings into that strategy, one
 * interface at a time. Failures to load, build or cast the class come out as a
 * DataRetrievalException naming the class.
 */
package com.ralnoro.iquery.dataretrieval;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.OverrideConnectionInterface;
import com.ralnoro.iquery.execution.OverrideLocaleInterface;
import com.ralnoro.iquery.execution.OverrideMLSLookupsInterface;
import com.ralnoro.iquery.execution.OverrideStpNamesInterface;
import com.ralnoro.iquery.metadata.business.BusinessQuery;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Picks the strategy of a query: the business query names the class of its strategy
 * ({@link BusinessQuery#retrieveStrategyClassName()}); a new instance of that class is made and
 * given the settings the container holds (locale, stored process names, MLS lookups, connection
 * and workspace) when it takes them.
 */
public class StrategySelector {

    private static final Logger _logger = LogManager.getLogger(StrategySelector.class);

    public StrategyInterface getStrategy(QueryContainer queryContainer) throws DataRetrievalException {
        BusinessQuery businessQuery = queryContainer.getBusinessQuery();
        // The named class must implement StrategyInterface and have an accessible no-argument
        // constructor; a null name ends in the NullPointerException branch below.
        String className = businessQuery.retrieveStrategyClassName();
        if (_logger.isDebugEnabled()) {
            _logger.debug("Strategy for query " + businessQuery.getID() + ": " + className);
        }
        StrategyInterface strategy;
        try {
            strategy = (StrategyInterface) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (java.lang.reflect.InvocationTargetException e) {
            // A DataRetrievalException thrown by the strategy's constructor passes on as it is.
            // Any other constructor failure is wrapped with that failure as the cause, not the
            // reflection wrapper.
            if (e.getCause() instanceof DataRetrievalException) {
                throw (DataRetrievalException) e.getCause();
            }
            throw new DataRetrievalException(IQDataServicesResourceBundle.getMessageFormatter(
                "StrategySelector.getStrategy.txt", className), e.getCause());
        } catch (ReflectiveOperationException | ClassCastException | NullPointerException e) {
            throw new DataRetrievalException(IQDataServicesResourceBundle.getMessageFormatter(
                "StrategySelector.getStrategy.txt", className), e);
        }
        // Each setting reaches the strategy only if it implements the matching interface, and is
        // passed as the container holds it, null included.
        if (strategy instanceof OverrideLocaleInterface) {
            ((OverrideLocaleInterface) strategy).setComputationalLocale(queryContainer.getComputationalLocale());
        }
        if (strategy instanceof OverrideStpNamesInterface) {
            ((OverrideStpNamesInterface) strategy).setStpNames(queryContainer.getStpNames());
        }
        if (strategy instanceof OverrideMLSLookupsInterface) {
            ((OverrideMLSLookupsInterface) strategy).setMLSLookups(queryContainer.getMLSLookups());
        }
        // Connection and workspace travel together under one interface.
        if (strategy instanceof OverrideConnectionInterface) {
            OverrideConnectionInterface oc = (OverrideConnectionInterface) strategy;
            oc.setConnection(queryContainer.getConnection());
            oc.setWorkspace(queryContainer.getWorkspace());
        }
        return strategy;
    }

}

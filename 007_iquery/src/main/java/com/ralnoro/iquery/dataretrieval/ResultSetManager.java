package com.ralnoro.iquery.dataretrieval;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.relational.offline.CachedTabularResultSet;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.iquery.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * This class is used as a repository for related {@link ResultSetInterface}s
 * that have been returned to a user session.
 * 
 * This class holds the result sets returned by a QueryConnector, grouped into
 * OLAP, basic tabular and offline tabular result sets.
 * 
 */

public class ResultSetManager {

    /**
     * These lists have no synchronization of their own.
     */
    List _olapResults = new ArrayList();

    List _basicTabularResults = new ArrayList();

    List _offlineTabularResults = new ArrayList();

    public ResultSetManager() {
    }

    /**
     * Closes and forgets the remembered result sets of the groups selected by
     * the options.
     * <p>
     * <b>Note</b> A ResultSet is the output of an intelligent query and can
     * retrieve data from a Data Source.
     * 
     * @param options -
     *            a bitmask of options (as defined by
     *            {@link QueryConnector.CloseOptions})
     * @throws ExecutionException -
     *             thrown if a result set cannot be closed
     * @see QueryConnector.CloseOptions
     */
    public void closeAll(int options) throws ExecutionException {
        // Each group is closed and then cleared independently. An exception in one group does not
        // skip the groups after it; the first one is rethrown at the end.
        ExecutionException failure = null;
        if ((options & QueryConnector.CloseOptions.OLAP_RESULTSETS) != 0) {
            failure = closeAllResults(_olapResults, failure);
            _olapResults.clear();

            if (Logger.isDebugEnabled(this))
                Logger.debug("Closed all OLAP result sets", getClass());
        }
        if ((options & QueryConnector.CloseOptions.TABULAR_BASIC_RESULTSETS) != 0) {
            failure = closeAllResults(_basicTabularResults, failure);
            _basicTabularResults.clear();

            if (Logger.isDebugEnabled(this))
                Logger.debug("Closed all basic tabular result sets", getClass());
        }
        if ((options & QueryConnector.CloseOptions.TABULAR_OFFLINE_RESULTSETS) != 0) {
            failure = closeAllResults(_offlineTabularResults, failure);
            _offlineTabularResults.clear();

            if (Logger.isDebugEnabled(this))
                Logger.debug("Closed all offline tabular result sets",
                        getClass());
        }
        if (failure != null)
            throw failure;
    }

    /**
     * Closes every result set of the collection and returns the earlier failure, or else the first
     * exception a close threw here, or null.
     */
    private ExecutionException closeAllResults(Collection collection,
            ExecutionException failure) {
        Iterator it = collection.iterator();

        while (it.hasNext()) {
            ResultSetInterface result = (ResultSetInterface) it.next();
            // A close that throws does not stop the loop. The remaining result sets are still
            // closed and closeAll rethrows the first exception at the end.
            try {
                result.close();
            } catch (ExecutionException ee) {
                if (failure == null)
                    failure = ee;
                continue;
            }

            if (Logger.isDebugEnabled(this))
                Logger.debug("Closed result set " + result, getClass());
        }
        return failure;
    }

    /**
     * Remembers the result so it can be closed later. Nothing is remembered
     * when the connection lifetime of the policy is acquire/release or the
     * query is not a BusinessModel.
     * <p>
     * <b>Note</b> A ResultSet is the output of an intelligent query and can
     * retrieve data from a Data Source.
     * 
     * @param query -
     *            the business query that was executed
     * @param result -
     *            query result in the form of a result set
     * @param policy -
     *            the policy used for execution
     * @throws DataRetrievalException -
     *             thrown if the type of the result set cannot be determined
     */
    public void remember(BusinessQuery query, ResultSetInterface result,
            RetrievalPolicy policy) throws DataRetrievalException {
        // This check runs before the null check, so under ACQUIRE_RELEASE a null query returns
        // without error.
        if (policy.getConnectionConfiguration().getConnectionLifetime() == ConnectionConfiguration.ACQUIRE_RELEASE)
            return; // Don't do anything.

        if (query == null)
            throw new IllegalArgumentException(
                    IQDataServicesResourceBundle
                            .getStringResource("ResultSetManager.remember.NullQuery.txt"));

        if (!(query instanceof BusinessModel))
            return; // input did not come off the Business Model

        BusinessModel model = (BusinessModel) query;

        model.getSession(); // session is currently ignored

        Collection collection = getCollectionFor(result);
        if (collection != null)
            collection.add(result);

        if (Logger.isDebugEnabled(this))
            Logger.debug("Remembered result set " + result, getClass());
    }

    /*
     * Obtains the appropriate collection for the result.
     */
    private Collection getCollectionFor(ResultSetInterface result)
            throws DataRetrievalException {
        int type;
        try {
            type = result.getType();
        } catch (ExecutionException ee) {
            throw new DataRetrievalException(ee, ee.getLocalizedMessage());
        }

        List collection = null;

        // 0 is the OLAP result type, 1 the tabular one
        if (type == 0)
            collection = _olapResults;
        else if (type == 1) {

            // A tabular result counts as offline only when it is a CachedTabularResultSet; every
            // other tabular result counts as basic.
            if (result instanceof CachedTabularResultSet)
                collection = _offlineTabularResults;
            else
                collection = _basicTabularResults;
        }

        // Null is returned for any other type, and such results are then not remembered.
        return collection;
    }

    /**
     * Returns all remembered result sets.
     * 
     * @return a java.util.Collection of all result sets previously returned.
     */
    public Collection allResultSets() {
        // Returns a new list, so changes to it do not affect the groups. Order is OLAP, then
        // basic, then offline.
        List all = new ArrayList();
        all.addAll(_olapResults);
        all.addAll(_basicTabularResults);
        all.addAll(_offlineTabularResults);
        return all;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("[");
        buf.append("\n olap: " + _olapResults.toString());
        buf.append("\n basic tabular: " + _basicTabularResults.toString());
        buf.append("\n offline tabular: " + _offlineTabularResults.toString());
        buf.append("]");

        return buf.toString();
    }

    /**
     * Closes the input ResultSet.
     * 
     * @param result
     *            the result set to close
     */
    public void closeResult(ResultSetInterface result)
            throws DataRetrievalException {
        try {
            result.close();
        } catch (ExecutionException ee) {
            throw new DataRetrievalException(ee, ee.getLocalizedMessage());
        } finally {
            // Removal runs even when close fails. If getType throws here, its exception replaces
            // the one from close.
            Collection collection = getCollectionFor(result);

            if (collection != null)
                collection.remove(result);
        }
    }
}

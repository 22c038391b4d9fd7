/*
 * Wraps the query execution of SimpleQueryConnector so that each returned result set is kept in
 * this connector's own ResultSetManager. A connector that processed a BusinessModel is also listed
 * in that model's session through SessionQueryConnectorsManager. Closing is driven by the
 * CloseOptions bit flags: the low four bits pick result set groups, bit 8 widens result set
 * closing to every connector registered in the session, and bits 12 to 15 go to the session's
 * ConnectionRecycler. A session-scoped close reaches a connector's result sets only after it has
 * processed a BusinessModel.
 */
package com.ralnoro.iquery.dataretrieval;

import com.ralnoro.iquery.dataservices.IQDataServicesResourceBundle;
import com.ralnoro.iquery.execution.ConnectionRecycler;
import com.ralnoro.iquery.execution2.ExecutionException;
import com.ralnoro.iquery.execution2.ResultSetInterface;
import com.ralnoro.iquery.metadata.business.BusinessModel;
import com.ralnoro.iquery.metadata.business.BusinessQuery;
import com.ralnoro.services.session.SessionContextInterface;

import java.rmi.RemoteException;

/**
 * This implementation of the QueryConnectorInterface remembers the result sets
 * it returns and registers itself with the user session so that its result
 * sets and connections can be closed.
 */
public class QueryConnector extends SimpleQueryConnector implements QueryConnectorInterface {

    private ResultSetManager _resultSetManager;

    public QueryConnector() {
        super();
        _resultSetManager = new ResultSetManager();
    }

    protected ResultSetInterface processIQI(BusinessQuery iqi, RetrievalPolicy retrievalPolicy)
            throws DataRetrievalException, ExecutionException {
        ResultSetInterface rsi = super.processIQI(iqi, retrievalPolicy);

        // Registration happens even when the policy's lifetime is acquire/release, in which case
        // remember below keeps nothing; the session list ignores a connector it already holds.
        if (iqi instanceof BusinessModel) {
            BusinessModel bm = (BusinessModel) iqi;
            SessionQueryConnectorsManager.registerQueryConnector(this, bm.getSession());
        }

        _resultSetManager.remember(iqi, rsi, retrievalPolicy);
        return rsi;
    }

    public void closeResources(SessionContextInterface session, int options)
            throws DataRetrievalException, ExecutionException {
        if ((options & CloseOptions.ALL_RESULTSET_OPTIONS) != 0) {
            if ((options & CloseOptions.SCOPE_SESSION) != 0) {
                // The session manager calls closeResources on every registered connector, this one
                // included, with only the result set bits. SCOPE_SESSION is dropped, so each call
                // ends in the own-manager branch below instead of recursing.
                SessionQueryConnectorsManager.closeAll(session, options & CloseOptions.ALL_RESULTSET_OPTIONS);
            } else if ((options & CloseOptions.ALL_RESULTSET_OPTIONS) != 0) {
                _resultSetManager.closeAll(options & CloseOptions.ALL_RESULTSET_OPTIONS);
            }
        }

        // Example: USER_LOGOFF_OPTIONS is 0xB00B. Its 0xB part closes the OLAP, basic and offline
        // tabular result sets of this connector only, since bit 8 is clear, and its 0xB000 part
        // goes to the recycler.
        if ((options & CloseOptions.ALL_CONNECTION_OPTIONS) != 0) {
            try {
                ConnectionRecycler.getInstance(session).closeResources(session,
                        options & CloseOptions.ALL_CONNECTION_OPTIONS);
            } catch (RemoteException re) {
                throw new DataRetrievalException(re, IQDataServicesResourceBundle
                        .getStringResource("QueryConnector.closeResources.RemoteException.txt"));
            }
        }
    }

    /**
     * The result set is removed from its group even when closing it fails.
     */
    public void closeResult(ResultSetInterface resultSet) throws DataRetrievalException {
        _resultSetManager.closeResult(resultSet);
    }

    public void close(SessionContextInterface session) throws DataRetrievalException {
        try {
            // 0x10F closes all result set groups across the session but sets no connection bits,
            // so connections are closed separately on the next line.
            closeResources(session, CloseOptions.SCOPE_SESSION | CloseOptions.ALL_RESULTSET_OPTIONS);
            ConnectionRecycler.getInstance(session).closeConnections(session);
        } catch (RemoteException re) {
            throw new DataRetrievalException(re, IQDataServicesResourceBundle
                    .getStringResource("QueryConnector.close.RemoteException.txt"));
        } catch (ExecutionException ee) {
            throw new DataRetrievalException(ee, IQDataServicesResourceBundle
                    .getStringResource("QueryConnector.close.RemoteException.txt"));
        }
    }

    /**
     * Bit flags used with closeResources(SessionContextInterface, int).
     */
    public static class CloseOptions {

        // Databases:
        public static final int TABULAR_CONNECTION = 1 << 12;
        public static final int OLAP_CONNECTION = 1 << 13;
        public static final int OLAP_SESSION = 1 << 15;

        // Bits 12 to 15
        public static final int ALL_CONNECTION_OPTIONS = 0xF000;
        // ResultSet Types
        public static final int TABULAR_BASIC_RESULTSETS = 1 << 0;
        public static final int TABULAR_OFFLINE_RESULTSETS = 1 << 1;
        public static final int OLAP_RESULTSETS = 1 << 3;

        // Bits 0 to 3
        public static final int ALL_RESULTSET_OPTIONS = 0xF;

        // Scope
        public static final int SCOPE_SESSION = 1 << 8;

        // Combined

        public static final int PAGE_RENDERING_COMPLETE_OPTIONS = TABULAR_CONNECTION | TABULAR_BASIC_RESULTSETS;

        public static final int CLOSE_RESULTSETS_OPTIONS = TABULAR_OFFLINE_RESULTSETS | OLAP_RESULTSETS
                | TABULAR_BASIC_RESULTSETS;
        public static final int REPORT_CLOSED_OPTIONS = PAGE_RENDERING_COMPLETE_OPTIONS | TABULAR_OFFLINE_RESULTSETS
                | OLAP_RESULTSETS;

        public static final int USER_LOGOFF_OPTIONS = REPORT_CLOSED_OPTIONS | OLAP_CONNECTION | OLAP_SESSION;

    }
}

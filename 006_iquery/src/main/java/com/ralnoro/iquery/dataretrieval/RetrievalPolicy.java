package com.ralnoro.iquery.dataretrieval;

/**
 * Parameters that govern how the result set of a query is retrieved: the policy value
 * (0 = always run the query and get the latest data, 1 = a result that is already there may be
 * reused), the connection configuration and the offline result set configuration.
 * <p>
 * The system properties {@link ConnectionConfiguration#ENABLE_ACQUIRE_RELEASE_PROPERTY_KEY} and
 * {@link OfflineResultSetConfiguration#ENABLE_OFFLINERESULTS_PROPERTY_KEY} (true/false) turn
 * acquire-and-release connections and offline result sets on for new policies.
 */
public class RetrievalPolicy {

    private int _policyValue = 0;

    private final ConnectionConfiguration _connectionConfiguration;

    private final OfflineResultSetConfiguration _offlineResultSetConfiguration;

    public RetrievalPolicy() {
        _connectionConfiguration = new ConnectionConfiguration();
        _offlineResultSetConfiguration = new OfflineResultSetConfiguration();
        if (Boolean.getBoolean(ConnectionConfiguration.ENABLE_ACQUIRE_RELEASE_PROPERTY_KEY)) {
            _connectionConfiguration.setConnectionLifetime(ConnectionConfiguration.ACQUIRE_RELEASE);
        }
        if (Boolean.getBoolean(OfflineResultSetConfiguration.ENABLE_OFFLINERESULTS_PROPERTY_KEY)) {
            _offlineResultSetConfiguration.setOfflineResultSetsEnabled(true);
        }
    }

    /** Copies the policy value and both configurations of the other policy. */
    public RetrievalPolicy(RetrievalPolicy other) {
        _policyValue = other.getPolicyValue();
        _connectionConfiguration = new ConnectionConfiguration(other.getConnectionConfiguration());
        _offlineResultSetConfiguration = new OfflineResultSetConfiguration(other.getOfflineResultSetConfiguration());
    }

    public int getPolicyValue() {
        return _policyValue;
    }

    public void setPolicyValue(int policyValue) {
        _policyValue = policyValue;
    }

    public ConnectionConfiguration getConnectionConfiguration() {
        return _connectionConfiguration;
    }

    public OfflineResultSetConfiguration getOfflineResultSetConfiguration() {
        return _offlineResultSetConfiguration;
    }
}

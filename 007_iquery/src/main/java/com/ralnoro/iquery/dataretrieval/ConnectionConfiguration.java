package com.ralnoro.iquery.dataretrieval;

/**
 * This class holds information used in calculating the Connection Lifecycle.
 * setConnectionLifetime throws an IllegalArgumentException when an unsupported
 * setting is passed.
 */
public class ConnectionConfiguration {

	/**
	 * Property key used for turning acquire and release on/off.
	 */
	public static final String ENABLE_ACQUIRE_RELEASE_PROPERTY_KEY = "com.ralnoro.iquery.dataretrieval.RetrievalPolicy.ENABLE_ACQUIRE_RELEASE";

	/**
	 * Connection are opened, used and released for every request.
	 */
	public static final int ACQUIRE_RELEASE = 0;

	/**
	 * Connections are reused until all QueryConnectors in the associated user
	 * session are closed
	 */
	public static final int QUERY_CONNECTOR = 2;

	/**
	 * Connections are reused until the user session is closed.
	 */
	public static final int USER_SESSION = 1;

	/**
	 * Defaults match the constructor docs: USER_SESSION, wait time 0, caching DEFAULT.
	 */
	private int _connectionLifetime = USER_SESSION;

	private long _maxConnectionWaitTime = 0L;

	private ResultSetCachingSetting _resultSetCaching = ResultSetCachingSetting.DEFAULT;

	/**
	 * Constructor which initializes this ConnectionConfiguration with the
	 * default values. The defaults are:
	 * <ul>
	 * <li>lifetime = USER_SESSION</li> <li>waitTime = 0</li>
	 * <li>resultSetCaching = DEFAULT</li>
	 * </ul>
	 */

	public ConnectionConfiguration() {

	}

	/**
	 * Copy constructor which initializes this ConnectionConfiguration with
	 * the same value as the passed in ConnectionConfiguration.
	 * 
	 * @param other
	 *            the ConnectionConfiguration to copy.
	 */

	public ConnectionConfiguration(ConnectionConfiguration other) {
		// Copying goes through the setters, so the source lifetime is checked again. The caching
		// setting is a shared constant, so the reference itself is copied.
		setConnectionLifetime(other.getConnectionLifetime());
		setMaxConnectionWaitTime(other.getMaxConnectionWaitTime());
		setResultSetCaching(other.getResultSetCaching());
	}

	/**
	 * Returns the algorithm configured for calculating the lifetime a database
	 * connection
	 * 
	 * @return the lifetime algorithm.
	 */

	public int getConnectionLifetime() {
		return _connectionLifetime;
	}

	/**
	 * Sets the algorithm to use for calculating the lifetime a database
	 * connection.
	 * 
	 * @param newLifetime
	 *            the connection lifetime algorithm.
	 */

	public void setConnectionLifetime(int newLifetime) {
		// Only ACQUIRE_RELEASE and USER_SESSION are accepted. Any other value, QUERY_CONNECTOR
		// included, throws and leaves the current lifetime unchanged.
		switch (newLifetime) {
		case ACQUIRE_RELEASE:
		case USER_SESSION:
			_connectionLifetime = newLifetime;
			break;
		default:
			throw new IllegalArgumentException(
					"Unsupported connection lifetime setting: " + newLifetime);
		}
	}

	/**
	 * Returns the maximum time to wait for getting a connection before timing
	 * out.
	 * 
	 * @return the maximum time to wait for a connection.
	 */

	public long getMaxConnectionWaitTime() {
		return _maxConnectionWaitTime;
	}

	/**
	 * Sets the maximum time to wait for getting a connection before timing out.
	 * 
	 * @param newTime
	 *            the maximum time to wait for a connection.
	 */

	public void setMaxConnectionWaitTime(long newTime) {
		// No range check is made; any long, negative included, is stored as given.
		_maxConnectionWaitTime = newTime;
	}

	/**
	 * Returns the ResultSet Caching setting.
	 * 
	 * @return the ResultSet Caching setting.
	 */

	public ResultSetCachingSetting getResultSetCaching() {
		return _resultSetCaching;
	}

	/**
	 * Sets the ResultSet Caching setting.
	 * 
	 * @param newSetting
	 *            the ResultSet Caching setting.
	 */

	public void setResultSetCaching(ResultSetCachingSetting newSetting) {
		_resultSetCaching = newSetting;
	}

	public boolean isCachingActive() {
		boolean rsCachingOff = getResultSetCaching().equals(
				ResultSetCachingSetting.OFF);

		// DEFAULT counts as active here; only OFF or a lifetime other than USER_SESSION turns
		// caching off. setResultSetCaching accepts null, and this method then throws
		// NullPointerException.
		return getConnectionLifetime() == USER_SESSION && rsCachingOff == false;
	}

	/**
	 * A class which defines a type-safe enumeration of settings for ResultSet
	 * Caching.
	 */

	public static class ResultSetCachingSetting {

		/**
		 * The constructor is private, so DEFAULT and OFF are the only instances. equals is not
		 * overridden, so settings compare by identity.
		 */
		private int _value;

		/**
		 * Use the Retrieval Policy's ResultSetCaching setting.
		 */

		public static final ResultSetCachingSetting DEFAULT = new ResultSetCachingSetting(
				-1);

		/**
		 * Data are not cached.
		 */

		public static final ResultSetCachingSetting OFF = new ResultSetCachingSetting(
				0);

		/*
		 * Internal Constructor
		 */

		private ResultSetCachingSetting(int value) {
			_value = value;
		}

	}

}

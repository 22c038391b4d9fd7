package com.ralnoro.iquery.strategies.sas.oma.olap.util;

import com.ralnoro.iom.SASMDX.ISession;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The ISessions open on one cube: for each, the cache keys of the queries run on it and
 * whether a pre-filter is applied to the cube in that session.
 */
public class CubeAssociatedISessionContainer {

	private final Map<ISession, List<String>> _keysBySession = new LinkedHashMap<ISession, List<String>>();
	private final Set<ISession> _filteredSessions = new HashSet<ISession>();

	/**
	 * Constructor.
	 * 
	 * @param isession the first ISession on the cube
	 * @param key the cache key of the query run on it
	 */
	public CubeAssociatedISessionContainer(ISession isession, String key) {
		setISessionActive(isession, key);
	}

	/**
	 * Marks the session active on the cube and records the key run on it.
	 */
	public synchronized void setISessionActive(ISession isession, String key) {
		List<String> keys = _keysBySession.get(isession);
		if (keys == null) {
			keys = new ArrayList<String>();
			_keysBySession.put(isession, keys);
		}
		if (key != null && !keys.contains(key)) {
			keys.add(key);
		}
	}

	/**
	 * @return the sessions open on the cube
	 */
	public synchronized List getActiveISessions() {
		return new ArrayList<ISession>(_keysBySession.keySet());
	}

	public synchronized void removeActiveISession(ISession isession) {
		_keysBySession.remove(isession);
		_filteredSessions.remove(isession);
	}

	/**
	 * @return the keys run on the session, or null if it is not active
	 */
	public synchronized List getKeyCache(ISession isession) {
		return _keysBySession.get(isession);
	}

	/**
	 * @return the key at the given position for the session, or null
	 */
	public synchronized String getSpecifiKeyCache(ISession isession, int index) {
		List<String> keys = _keysBySession.get(isession);
		return keys != null && index >= 0 && index < keys.size() ? keys.get(index) : null;
	}

	/**
	 * @return the first key run on the session, or null
	 */
	public String getFirstKeyCache(ISession isession) {
		return getSpecifiKeyCache(isession, 0);
	}

	public synchronized void removeKeyCache(ISession isession, String key) {
		List<String> keys = _keysBySession.get(isession);
		if (keys != null) {
			keys.remove(key);
		}
	}

	public synchronized void setISessionFilter(ISession isession) {
		_filteredSessions.add(isession);
	}

	public synchronized void setISessionUnFilter(ISession isession) {
		_filteredSessions.remove(isession);
	}

	/**
	 * @return true if a pre-filter is applied to the cube in the given session
	 */
	public synchronized boolean isCubeSessionFiltered(ISession isession) {
		return _filteredSessions.contains(isession);
	}

	/**
	 * @return true if a pre-filter is applied to the cube in any session
	 */
	public synchronized boolean isCubeFiltered() {
		return !_filteredSessions.isEmpty();
	}

	/**
	 * @return a description of the sessions and keys held for the cube, for debugging
	 */
	public synchronized String reportISessionCaches(String cubeName) {
		StringBuilder report = new StringBuilder("Cube ").append(cubeName).append(':');
		for (Map.Entry<ISession, List<String>> entry : _keysBySession.entrySet()) {
			report.append("\n ISession ").append(entry.getKey())
				.append(" Filtered: ").append(_filteredSessions.contains(entry.getKey()))
				.append(" Keys: ").append(entry.getValue());
		}
		return report.toString();
	}
}

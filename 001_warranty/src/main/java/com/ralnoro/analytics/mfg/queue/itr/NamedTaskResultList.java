package com.ralnoro.analytics.mfg.queue.itr;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The results that several tasks of one job stored under the same inter-task result name, in
 * the order they were stored, each with the name of the task that stored it.
 */
public class NamedTaskResultList implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<String> _taskNames = new ArrayList<String>();
	private final List<Object> _values = new ArrayList<Object>();

	/**
	 * Adds a result, or replaces the one the same task stored before.
	 */
	public synchronized void put(String taskName, Object value) {
		int idx = taskName == null ? -1 : _taskNames.indexOf(taskName);
		if (idx >= 0) {
			_values.set(idx, value);
		} else {
			_taskNames.add(taskName);
			_values.add(value);
		}
	}

	/**
	 * @return the results, in the order they were stored
	 */
	public synchronized List getValues() {
		return Collections.unmodifiableList(new ArrayList<Object>(_values));
	}

	public synchronized int size() {
		return _values.size();
	}
}

/* Stand-in for the vendor platform's user-info map of prompt objects (see README, "Stand-ins"). */
package com.ralnoro.prompts;

import com.ralnoro.util.MutableUserInfoInterface;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** Named string values that callers attach to a prompt definition or prompt values. */
public class UserInfo implements MutableUserInfoInterface, Serializable {
	private static final long serialVersionUID = 1L;
	private final LinkedHashMap<String, String> _map = new LinkedHashMap<String, String>();

	public String get(String key) {
		return _map.get(key);
	}

	public void put(String key, String value) {
		if (value == null)
			_map.remove(key);
		else
			_map.put(key, value);
	}

	/** True when the text is a key or a value of this map. */
	public boolean contains(String text) {
		return _map.containsKey(text) || _map.containsValue(text);
	}

	/** The entries, read only. */
	public Map<String, String> asMap() {
		return java.util.Collections.unmodifiableMap(_map);
	}
}

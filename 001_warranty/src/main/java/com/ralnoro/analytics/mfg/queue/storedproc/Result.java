package com.ralnoro.analytics.mfg.queue.storedproc;

import java.io.Serializable;

/**
 * One output a stored process returned: its name and its text.
 */
public class Result implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String _name;
	private final String _content;

	public Result(String name, String content) {
		_name = name;
		_content = content;
	}

	public String getName() {
		return _name;
	}

	public String getContent() {
		return _content;
	}
}

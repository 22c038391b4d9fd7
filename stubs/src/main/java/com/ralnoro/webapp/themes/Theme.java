/* Stand-in for the vendor platform's web application theme: a named set of style resources under the web application's themes folder (see README, "Stand-ins"). */
package com.ralnoro.webapp.themes;

import java.io.Serializable;

public class Theme implements com.ralnoro.framework.themes.client.Theme, Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String path;

	Theme(String name, String path) {
		this.name = name;
		this.path = path;
	}

	public String getName() {
		return name;
	}

	/** The web application path of the theme's resources, e.g. "/themes/default/". */
	public String getPath() {
		return path;
	}

	@Override
	public String toString() {
		return "Theme[" + name + "]";
	}
}

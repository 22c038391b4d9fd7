/* Stand-in for the vendor platform's themes factory: the themes are the folders under the web application's /themes/ (see README, "Stand-ins"). */
package com.ralnoro.webapp.themes;

import com.ralnoro.services.user.UserContextInterface;

import java.util.Set;

import javax.servlet.ServletContext;

/**
 * The themes a user can use: each folder /themes/&lt;name&gt;/ of the web application is a theme;
 * "default" always exists.
 */
public class ThemesFactory {
	public static final String DEFAULT_THEME = "default";

	private final ServletContext servletContext;

	private ThemesFactory(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	public static ThemesFactory getInstance(UserContextInterface userContext, ServletContext servletContext) throws ThemeException {
		if (userContext == null || servletContext == null) {
			throw new ThemeException("A themes factory needs a user and the servlet context");
		}
		return new ThemesFactory(servletContext);
	}

	/** The theme of the name. */
	public Theme getTheme(String name) throws ThemeInstanceException {
		String path = "/themes/" + name + "/";
		Set<String> folders = servletContext.getResourcePaths("/themes/");
		if (DEFAULT_THEME.equals(name) || folders != null && folders.contains(path)) {
			return new Theme(name, path);
		}
		throw new ThemeInstanceException("No theme " + name + " in " + servletContext.getContextPath() + "/themes/");
	}
}

/* Stand-in for the vendor platform's web framework once-per-request filter base class (see README, "Stand-ins"). */
package com.ralnoro.framework.webapp.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * A servlet filter that runs {@link #onDoFilter} at most once for a request, even when the
 * request passes the filter again on a forward or include.
 */
public abstract class OncePerRequestFilter implements Filter {
	private FilterConfig filterConfig;

	public void init(FilterConfig filterConfig) throws ServletException {
		this.filterConfig = filterConfig;
	}

	public FilterConfig getFilterConfig() {
		return filterConfig;
	}

	public final void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
		throws IOException, ServletException {
		String marker = getClass().getName() + ".FILTERED";
		if (request.getAttribute(marker) != null) {
			chain.doFilter(request, response);
			return;
		}
		request.setAttribute(marker, Boolean.TRUE);
		try {
			onDoFilter(request, response, chain);
		} finally {
			request.removeAttribute(marker);
		}
	}

	/** The filter's work; it passes the request on with chain.doFilter when it lets it through. */
	public abstract void onDoFilter(ServletRequest request, ServletResponse response, FilterChain chain)
		throws IOException, ServletException;

	public void destroy() {
	}
}

package com.ralnoro.analytics.mfg.warranty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.servlet.ServletContextEvent;

import org.apache.struts.action.ActionServlet;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

import com.ralnoro.analytics.mfg.warranty.core.WarrantyApplicationInitializer;
import com.ralnoro.analytics.mfg.warranty.core.util.spring.WarrantyContextLoaderListener;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.security.SecurityFilter;
import com.ralnoro.portal.signin.PortalSignInServlet;

/**
 * The warranty web application as the web tests run it: the application's context (web.xml's
 * listener and context-params) started until initializeInfrastructure() has run, lpage's
 * SecurityFilter and the Struts ActionServlet on the application's struts-config.xml; users sign in
 * through the portal's sign-in stand-in.
 */
public final class RunningWarrantyApplication {

	public final MockServletContext servletContext = new MockServletContext("file:001_warranty/src/main/webapp", new FileSystemResourceLoader());
	private final String[] properties;
	private final String[] before;
	private final WarrantyContextLoaderListener listener = new WarrantyContextLoaderListener();
	private final ActionServlet actionServlet = new ActionServlet();
	private final SecurityFilter securityFilter = new SecurityFilter();

	/** Starts the application with the system properties given as name/value pairs (restored by {@link #stop()}). */
	public RunningWarrantyApplication(String... properties) throws Exception {
		this.properties = properties;
		before = new String[properties.length / 2];
		for (int i = 0; i < before.length; i++) {
			before[i] = System.setProperty(properties[2 * i], properties[2 * i + 1]);
		}
		servletContext.addInitParameter("application-name", "Warranty");
		servletContext.addInitParameter("contextConfigLocation",
				"classpath:com/ralnoro/analytics/mfg/warranty/core/util/spring/warranty-context.xml");
		listener.contextInitialized(new ServletContextEvent(servletContext));
		for (int i = 0; i < 240 && !WarrantyApplicationInitializer.isMirrorInitialized(); i++) {
			Thread.sleep(500L);
		}
		assertTrue(WarrantyApplicationInitializer.isMirrorInitialized(), "initializeInfrastructure() did not finish");
		MockServletConfig config = new MockServletConfig(servletContext, "action");
		config.addInitParameter("config", "/WEB-INF/struts-config.xml");
		actionServlet.init(config);
		securityFilter.init(new MockFilterConfig(servletContext, "SecurityFilter"));
	}

	public void stop() {
		actionServlet.destroy();
		listener.contextDestroyed(new ServletContextEvent(servletContext));
		for (int i = 0; i < before.length; i++) {
			if (before[i] == null) {
				System.clearProperty(properties[2 * i]);
			} else {
				System.setProperty(properties[2 * i], before[i]);
			}
		}
	}

	/** Signs the user in through the portal's sign-in stand-in; returns the portal session id. */
	public String signIn(String user, String password) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(servletContext, "POST", "/warranty/portal/signin");
		request.setParameter("user", user);
		request.setParameter("password", password);
		MockHttpServletResponse response = new MockHttpServletResponse();
		new PortalSignInServlet().service(request, response);
		assertEquals(200, response.getStatus(), "sign-in of " + user);
		return response.getContentAsString();
	}

	/** A GET request of the application ("X.do", "page.dc") in the HTTP session (if any), with parameter name/value pairs. */
	public MockHttpServletRequest request(MockHttpSession session, String path, String... parameters) {
		MockHttpServletRequest request = new MockHttpServletRequest(servletContext, "GET", "/warranty/" + path);
		request.setContextPath("/warranty");
		request.setServletPath("/" + path);
		if (session != null) {
			request.setSession(session);
		}
		for (int i = 0; i < parameters.length; i += 2) {
			request.setParameter(parameters[i], parameters[i + 1]);
		}
		return request;
	}

	/** A tile request through SecurityFilter and the ActionServlet. */
	public MockHttpServletResponse tile(MockHttpServletRequest request) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		new MockFilterChain(actionServlet, securityFilter).doFilter(request, response);
		return response;
	}
}

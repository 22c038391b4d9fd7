package com.ralnoro.analytics.mfg.queue.dcwebapp.controller;

import com.ralnoro.analytics.mfg.queue.EnvironmentAdapterInterface;
import com.ralnoro.analytics.mfg.queue.dcwebapp.DCConst;
import com.ralnoro.analytics.mfg.queue.dcwebapp.command.util.InvokeSASLogonException;
import com.ralnoro.analytics.mfg.queue.dcwebapp.view.RB;
import com.ralnoro.analytics.mfg.queueapi.client.QueueManagerProxy;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;
import org.springframework.web.servlet.view.RedirectView;

/**
 * Base of the console's controllers (Spring MVC, URLs *.dc). A request is answered only for a
 * user the application allows to use the console (see
 * {@link EnvironmentAdapterInterface#isAllowedDCAccess(HttpServletRequest)}); others get
 * "403 Forbidden", and a request without a signed-on user goes to the logon page (or gets "401"
 * when none is configured). The subclass fills the model in
 * {@link #initializeModel(Map, HttpServletRequest)}; when it sets the attribute
 * {@link DCConst#MODELATTR_REDIRECT_OVERRIDE} the browser is sent to that page, else the view
 * named by {@link #setViewName(String)} renders the model.
 * <p>
 * Spring properties: viewName (bean name of the view), environmentAdapter, logonPage (optional).
 */
public abstract class BaseNavigationController extends AbstractController {

	private static Logger _logger = Logger.getLogger(BaseNavigationController.class.getName());

	private String _viewName;
	private EnvironmentAdapterInterface _environmentAdapter;
	private String _logonPage;

	/**
	 * @return the resource key of the page title
	 */
	protected abstract String getViewTitleKey();

	/**
	 * Fills the model of the page from the request (and carries out what the request asks).
	 */
	protected abstract void initializeModel(Map<String, Object> model, HttpServletRequest request) throws QueuingException;

	public void setViewName(String viewName) {
		_viewName = viewName;
	}

	public String getViewName() {
		return _viewName;
	}

	public void setEnvironmentAdapter(EnvironmentAdapterInterface environmentAdapter) {
		_environmentAdapter = environmentAdapter;
	}

	public EnvironmentAdapterInterface getEnvironmentAdapter() {
		return _environmentAdapter;
	}

	/**
	 * @param logonPage URL the browser is sent to when the request has no signed-on user
	 */
	public void setLogonPage(String logonPage) {
		_logonPage = logonPage;
	}

	/**
	 * @return the queue manager of the user of the request
	 */
	protected QueueManagerProxy getQM(HttpServletRequest request) throws QueuingException {
		return _environmentAdapter.getQM(request);
	}

	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			if (!_environmentAdapter.isAllowedDCAccess(request)) {
				_logger.warn("Console request " + request.getRequestURI() + " refused: user is not allowed to use the console");
				response.sendError(HttpServletResponse.SC_FORBIDDEN, RB.getStringResource("dc.accessDenied.txt", request.getLocale()));
				return null;
			}
		} catch (InvokeSASLogonException e) {
			if (_logonPage != null) {
				return new ModelAndView(redirect(_logonPage));
			}
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED, RB.getStringResource("dc.logonRequired.txt", request.getLocale()));
			return null;
		}

		Map<String, Object> model = new HashMap<String, Object>();
		model.put(DCConst.MODELATTR_VIEW_TITLE_KEY, getViewTitleKey());
		model.put(DCConst.MODELATTR_USER_LOCALE, request.getLocale());
		model.put(DCConst.MODELATTR_REQUEST_PARAMETERS, new HashMap<String, String[]>(request.getParameterMap()));
		model.put(DCConst.MODELATTR_DC_VERSION, _environmentAdapter.getDCVersionNumber(request));

		initializeModel(model, request);

		String redirectPage = (String)model.get(DCConst.MODELATTR_REDIRECT_OVERRIDE);
		if (redirectPage != null) {
			return new ModelAndView(redirect(redirectPage));
		}
		return new ModelAndView(_viewName, model);
	}

	private static RedirectView redirect(String page) {
		RedirectView view = new RedirectView(page);
		view.setExposeModelAttributes(false);
		return view;
	}
}

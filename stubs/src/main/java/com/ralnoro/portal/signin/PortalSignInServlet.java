/* Stand-in for the vendor portal's sign-in: signs a user in against the users file and hands the portal session id to the tiles (see README, "Stand-ins"). Not a vendor class name; web.xml maps it to /portal/signin. */
package com.ralnoro.portal.signin;

import com.ralnoro.analytics.mfg.queue.misc.AppCon;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.session.SessionService;
import com.ralnoro.services.user.UserService;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The portal's part before a tile is shown: parameters {@code user} and {@code password} sign the
 * user in (UserService, SessionService); the platform session is recorded with
 * AppCon.registerLoggedInUserSessionContext under its entity key, which the portal passes to the
 * tiles as {@code saspfs_sessionid}. With {@code target} (a tile, e.g. MessagesAction.do) the
 * browser is sent there with that parameter; else the answer is the session id as plain text.
 * A failed sign-in answers 401.
 */
public class PortalSignInServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		doPost(request, response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		SessionContextInterface session;
		try {
			session = new SessionService().newSessionContext(
				new UserService().newUser(request.getParameter("user"), request.getParameter("password"), null));
		} catch (ServiceException e) {
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Sign-in failed: " + e.getMessage());
			return;
		}
		String id = session.getEntityKey();
		AppCon.registerLoggedInUserSessionContext(id, session);
		String target = request.getParameter("target");
		if (target != null && !target.isEmpty() && !target.contains(":") && !target.startsWith("/")) {
			response.sendRedirect(request.getContextPath() + "/" + target + (target.indexOf('?') < 0 ? '?' : '&') + "saspfs_sessionid=" + id);
		} else {
			response.setContentType("text/plain");
			response.getWriter().print(id);
		}
	}
}

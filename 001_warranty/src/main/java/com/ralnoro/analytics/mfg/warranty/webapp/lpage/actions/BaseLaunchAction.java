/*
 * Builds a per-user JNLP launch file for a client application and parks it in the servlet context
 * for a later download. execute takes the UserManager from the session and hands it to
 * processRequest. processRequest checks that an application exists and that the subclass grants
 * the privilege, then calls getJNLPFile. getJNLPFile reads the template from a configured path and
 * fills its MessageFormat placeholders with one value per name, in the order getJNLPParmeterNames
 * gives. The result is stored under a subclass key, and any exception switches the forward to the
 * error view. Subclasses supply the privilege check, the key and the no-privilege forward.
 */
package com.ralnoro.analytics.mfg.warranty.webapp.lpage.actions;

import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.WarrantyAnalysisApplication;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.user.UserCredentialInterface;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.user.UserInfoInterface;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.user.UserManager;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.util.JNLPUtil;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.util.WebUtil;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public abstract class BaseLaunchAction extends
		BaseAction {

	/**
	 * Placeholders are matched by position, so {3} receives the locale arguments because
	 * "appArguments" is the fourth name, and {8} receives the user id property.
	 */
	protected String getJNLPFile(HttpServletRequest request) throws Exception {

		String rawJnlpFile = readJNLPFile();
		Object[] params = getJNLPParameterValues(request);
		// MessageFormat treats single quotes in the template as quoting, so a literal apostrophe
		// in the template must be written as two quotes.
		String jnlpFile = MessageFormat.format(rawJnlpFile, params);
		return jnlpFile;

	}

	private String readJNLPFile() {
		String jnlpFilename = Configuration.CONFIG_PARAM_LANDING_PAGE_JNLP_FILE_NAME.getValue();
		String contextPath = Configuration.CONFIG_PARAM_LANDING_PAGE_JNLP_FILE_PATH.getValue();
		// The resource path is the configured directory joined to the configured file name with a
		// slash and resolved against the servlet context.
		String jnlpFile = contextPath + "/" +  jnlpFilename;
		InputStream inputStream = this.getServlet().getServletContext().getResourceAsStream(jnlpFile);
		byte[]b = null;
		try {
			b = inputStream.readAllBytes();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The bytes are decoded with the platform default charset.
		return new String(b);
	}
	private Object[] getJNLPParameterValues(HttpServletRequest request) throws Exception {
			String[] paramNames = getJNLPParmeterNames();
			// The base methods add exactly one value for each name, which keeps value indices
			// aligned with placeholder indices.
			List paramValues = new ArrayList(paramNames.length);
			for(int i = 0; i < paramNames.length; i++){
				if(paramNames[i].equalsIgnoreCase("appSystemProperties")){
					addSystemProperties(paramValues, request);
				}
                else if (paramNames[i].equalsIgnoreCase("appArguments")){
					addArguments(paramValues, request);
				}
				else if (paramNames[i].equalsIgnoreCase(Configuration.CONFIG_PARAM_JNLP_OSGI_INSTANCE_AREA.getKey() )){
					paramValues.add(Configuration.CONFIG_PARAM_JNLP_OSGI_INSTANCE_AREA.getValue());
				}
				else if (paramNames[i].equalsIgnoreCase(Configuration.CONFIG_PARAM_JNLP_OSGI_CONFIGURATION_AREA.getKey() )){
					paramValues.add(Configuration.CONFIG_PARAM_JNLP_OSGI_CONFIGURATION_AREA.getValue() );
				}
				else {
					// Every name that matches none of the branches above, such as the title, heap
					// sizes and "wrtyanl.appserver.url", is looked up as a miscellaneous
					// configuration value.
					paramValues.add(Configuration.getMiscValue(paramNames[i]));
				}
			}
		return paramValues.toArray();
	}

	/**
	 * An override must still add exactly one entry to paramValues, or every later placeholder
	 * shifts by one.
	 */
	protected void addArguments(List paramValues, HttpServletRequest request) throws Exception{
		StringBuffer buffer = new StringBuffer();
		addLocale(buffer, request);
		paramValues.add(buffer.toString());
	}


	/**
	 * Appends the -nl argument with the locale supported by the RCP client.
	 * @param buffer
	 * @param request
	 * @throws Exception
	 */
	protected void addLocale(StringBuffer buffer, HttpServletRequest request) throws Exception{
//		get the user locale set in the request by the portlet.
		Locale portalLocale = (Locale)request.getAttribute("user.locale");

		// The portal locale is mapped through the UserManager to a locale the client accepts,
		// which can differ from the portal's own.
		Locale userLocale = getUserLocale(request, portalLocale);
		buffer.append(JNLPUtil.createArgTag("-nl"));
		buffer.append("\n");
		// Locale.toString gives forms such as "fr_FR", so the client receives -nl followed by
		// fr_FR as two argument tags on separate lines.
		buffer.append(JNLPUtil.createArgTag(userLocale.toString()));
		buffer.append("\n");
	}


	/**
	 * get the Locale supported by the RCP client
	 * @param request
	 * @param portalLocale
	 * @return Locale
	 * @throws Exception
	 */
	protected Locale getUserLocale(HttpServletRequest request, Locale portalLocale) throws Exception{
		Locale userLocale = null;
		UserManager userManager = (UserManager)request.getSession().getAttribute("com.ralnoro.analytics.mfg.warranty.webapp.warrantyAnalysisUserManager");
		userLocale = userManager.getSWACompatibleLocaleForRCPLaunch(request, portalLocale);
		return userLocale;
	}

	private String[] getJNLPParmeterNames(){

		// The order of this list fixes the placeholder numbers, from {0} for the title to {10} for
		// the OSGi configuration area.
		List paramNames = new ArrayList();
		paramNames.add(Configuration.CONFIG_PARAM_JNLP_TITLE.getKey());
		paramNames.add(Configuration.CONFIG_PARAM_JNLP_HOMEPAGE.getKey());
		paramNames.add(Configuration.CONFIG_PARAM_JNLP_DESCRIPTION.getKey());
		paramNames.add("appArguments");
		paramNames.add(Configuration.CONFIG_PARAM_JNLP_INITIAL_HEAP_SIZE.getKey());
		paramNames.add(Configuration.CONFIG_PARAM_JNLP_MAX_HEAP_SIZE.getKey());
		paramNames.add(Configuration.CONFIG_PARAM_JNLP_ECLIPSE_PRODUCT.getKey());
		paramNames.add("wrtyanl.appserver.url");
		paramNames.add("appSystemProperties");
		paramNames.add(Configuration.CONFIG_PARAM_JNLP_OSGI_INSTANCE_AREA.getKey());
		paramNames.add(Configuration.CONFIG_PARAM_JNLP_OSGI_CONFIGURATION_AREA.getKey());

		return (String[])paramNames.toArray(new String[paramNames.size()]);
	}

	/**
	 * @param paramValues
	 * @param request
	 * @throws WarrantyException
	 */
	protected void addSystemProperties(List paramValues, HttpServletRequest request) throws WarrantyException {
		// Like addArguments, this adds a single entry; here it holds only the wrtyanl.userid
		// property tag.
		StringBuffer buffer = new StringBuffer();
		addUserCredentials(buffer, request);
		paramValues.add(buffer.toString());
	}

	protected void addUserCredentials(StringBuffer buffer, HttpServletRequest request ){
		UserCredentialInterface userInfo = getUserCredentials(request);
		String userName = userInfo.getUserId();
		buffer.append(JNLPUtil.createPropertyTag("wrtyanl.userid", userName));
		buffer.append("\n");
	}

	protected UserCredentialInterface getUserCredentials(HttpServletRequest request){

		// The same session key as in execute; this assumes a UserManager and a current user are
		// already present.
		UserManager userManager = (UserManager)request.getSession().getAttribute("com.ralnoro.analytics.mfg.warranty.webapp.warrantyAnalysisUserManager");
		UserInfoInterface user = userManager.getUser();
		UserCredentialInterface userInfo = user.getUserCredential();
		return userInfo;
	}


	private static final String STANDARD_DISPLAY = "STANDARD_DISPLAY";
	private static final String STANDARD_ERROR = "STANDARD_ERROR";

	/**
	 * Struts call back, called when form is submitted.
	 */
	public ActionForward execute(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
	throws Exception {


		// If the session holds no UserManager, the first call on it throws inside the try in
		// processRequest, and the error forward is chosen.
		UserManager userManager = (UserManager)request.getSession().getAttribute("com.ralnoro.analytics.mfg.warranty.webapp.warrantyAnalysisUserManager");
		String forwardName = processRequest(request, userManager);
		return mapping.findForward(forwardName);
	}

	private String processRequest(HttpServletRequest request,
			UserManager userManager) {

		// The success forward is the default; it is replaced only on a missing privilege or on an
		// exception.
		String forwardName = getForwardNameOnSuccess();

		try {
			WarrantyAnalysisApplication warrantyAnalysisApplication = userManager.getWarrantyAnalysisAplication();
			if (warrantyAnalysisApplication == null) {
				// The localized server-down message reaches the error view through the
				// standardException attribute.
				throw new Exception(WebUtil.getStringResource("BaseLaunchAction.error.serverDown.txt", request));
			}

			if(hasPrivilege(warrantyAnalysisApplication)){
				String jnlpFile = getJNLPFile(request);

				String key = getLaunchAppKey();
				// setServletContext prefixes the key with the request's "swa_sessionid" attribute,
				// which keeps launch files of different sessions apart; the view gets the
				// unprefixed key as launchKey.
				setServletContext(request, key, jnlpFile);
				request.setAttribute("launchKey", key);
			}
			else{
				forwardName = getForwardNameOnNoPrivilege();
			}

		}
		catch (Exception e) {
			// Every failure, including a failure to read the template, ends here rather than
			// leaving execute.
			request.setAttribute("standardException", e);
			forwardName = getForwardNameOnError();
		}

		return forwardName;
	}

	protected String getForwardNameOnError() {
		return BaseLaunchAction.STANDARD_ERROR;
	}

	protected String getForwardNameOnSuccess() {
		return BaseLaunchAction.STANDARD_DISPLAY;
	}

	protected abstract String getForwardNameOnNoPrivilege();

	protected abstract String getLaunchAppKey();

	protected abstract boolean hasPrivilege(
			WarrantyAnalysisApplication warrantyAnalysisApplication);



}

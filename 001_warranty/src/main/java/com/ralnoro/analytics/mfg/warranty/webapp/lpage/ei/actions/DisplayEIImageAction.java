package com.ralnoro.analytics.mfg.warranty.webapp.lpage.ei.actions;

import com.ralnoro.analytics.mfg.warranty.webapp.lpage.actions.BaseStoredGraphicsAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Streams an emerging issues alert graph: the image that the graph action stored under the request parameter
 * "imageKey".
 */
public class DisplayEIImageAction extends BaseStoredGraphicsAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		return streamImage(mapping, request, response);
	}
}

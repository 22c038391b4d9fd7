/*
 * Checks that two image actions and two table actions return what was stored for them, with four
 * action classes run through three shared checks. Each test builds a request from one shared mock
 * servlet context. The request carries the swa session id "S1", a locale and one key parameter.
 * The action is called with a mapping that knows only STANDARD_ERROR. A stored image or table must
 * come back in the response with a null forward. An unknown key must give that error forward with
 * the cause left on the request.
 */
package com.ralnoro.analytics.mfg.warranty.webapp.lpage.actions;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;
import java.util.Properties;

import javax.swing.table.DefaultTableModel;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.ei.actions.DisplayEIGraphTableAction;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.ei.actions.DisplayEIImageAction;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.reports.actions.DisplayPublicReportsImageAction;
import com.ralnoro.analytics.mfg.warranty.webapp.lpage.reports.actions.DisplayPublicReportsTableAction;

/**
 * The actions the tiles' pages link to stream what the graph actions stored, on the two paths of
 * BaseStoredGraphicsAction: an image kept in the servlet context under the swa session id and its
 * key, a table kept in the session; an unknown key goes to STANDARD_ERROR.
 */
class StoredGraphicsActionsTest {

	/**
	 * A small byte array that is stored and then expected back byte for byte in the response body.
	 */
	private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
	/**
	 * JUnit 5 makes a new test instance for each test method by default, so each test starts with
	 * an empty context. The two actions in one loop share it.
	 */
	private final MockServletContext servletContext = new MockServletContext();

	@BeforeAll
	static void settings() {
		// Configuration may already be loaded by another test in the same JVM. Loading it again is
		// skipped then, and the expected "image/png" content type comes from whatever that load
		// holds.
		try {
			Configuration.getMiscValue("SILK.imageContentType");
		} catch (IllegalStateException notYetLoaded) {
			// Empty properties make getMiscValue stop throwing. Any setting the actions read then
			// falls back on their own defaults.
			Configuration.initializeConfigProperties(new Properties());
		}
	}

	private static ActionMapping mapping() {
		ActionMapping mapping = new ActionMapping();
		// STANDARD_ERROR is the only forward the mapping holds, so the error path is the only
		// named forward an action can find here.
		mapping.addForwardConfig(new ActionForward("STANDARD_ERROR", "/error.jsp", false));
		return mapping;
	}

	private MockHttpServletRequest request(String parameter, String key) {
		MockHttpServletRequest request = new MockHttpServletRequest(servletContext);
		request.setAttribute("swa_sessionid", "S1");
		request.setAttribute("user.locale", Locale.US);
		request.setParameter(parameter, key);
		return request;
	}

	private void streamsTheStoredImage(Action action) throws Exception {
		// The image is stored under the session id joined to the key, the same key that goes into
		// the imageKey parameter below.
		servletContext.setAttribute("S1" + "emergingIssuesGraphicsList0X12340", PNG);
		MockHttpServletRequest request = request("imageKey", "emergingIssuesGraphicsList0X12340");
		MockHttpServletResponse response = new MockHttpServletResponse();
		// A null forward means the action wrote the response itself instead of forwarding to a
		// page.
		assertNull(action.execute(mapping(), null, request, response));
		assertEquals("image/png", response.getContentType());
		assertArrayEquals(PNG, response.getContentAsByteArray());
	}

	/**
	 * "nothing" is never stored in the context or the session, so the lookup fails. The test then
	 * expects the IllegalArgumentException to be put on the request as standardException.
	 */
	private void refusesAnUnknownKey(Action action, String parameter, String key) throws Exception {
		MockHttpServletRequest request = request(parameter, key);
		ActionForward forward = action.execute(mapping(), null, request, new MockHttpServletResponse());
		assertEquals("STANDARD_ERROR", forward.getName());
		assertTrue(request.getAttribute("standardException") instanceof IllegalArgumentException);
	}

	private void streamsTheStoredTable(Action action) throws Exception {
		// The "A<1>" cell checks HTML escaping, and the numbers check that 2.5 and 10 are written
		// as the values' plain text.
		DefaultTableModel model = new DefaultTableModel(new Object[][] { { "A<1>", 2.5 }, { "B", 10 } }, new Object[] { "Part", "Rate" });
		MockHttpServletRequest request = request("tableKey", "graphTableData0All0");
		request.getSession().setAttribute("graphTableData0All0", model);
		MockHttpServletResponse response = new MockHttpServletResponse();
		assertNull(action.execute(mapping(), null, request, response));
		String html = response.getContentAsString();
		assertTrue(html.contains("<th>Part</th><th>Rate</th>"), html);
		assertTrue(html.contains("<td>A&lt;1&gt;</td><td>2.5</td>"), html);
		assertTrue(html.contains("<td>B</td><td>10</td>"), html);
		// The table is read from the session but not removed from it, so the same model object is
		// still there afterwards.
		assertSame(model, request.getSession().getAttribute("graphTableData0All0"));
	}

	@Test
	void imagesOfTheGraphActions() throws Exception {
		for (Action action : new Action[] { new DisplayEIImageAction(), new DisplayPublicReportsImageAction() }) {
			streamsTheStoredImage(action);
			// Runs after the stored-image check on the same context, where only the real key has
			// been stored.
			refusesAnUnknownKey(action, "imageKey", "nothing");
		}
	}

	@Test
	void tablesOfTheGraphActions() throws Exception {
		for (Action action : new Action[] { new DisplayEIGraphTableAction(), new DisplayPublicReportsTableAction() }) {
			streamsTheStoredTable(action);
			refusesAnUnknownKey(action, "tableKey", "nothing");
		}
	}
}

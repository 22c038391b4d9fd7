/*
 * Renders a page for entering driver program properties: an explanatory paragraph, a preformatted
 * sample of NAME = VALUE lines, and a form posting a nameValuePairs text area to
 * inputDriverProperties.dc; getPageContent only delegates to the writer method.
 */
package com.ralnoro.analytics.mfg.warranty.dcwebapp.view;

import com.ralnoro.analytics.mfg.queue.dcwebapp.DCConst;

import java.util.Map;

public class InputDriverProptiesView extends BaseWarrantyView
{
    protected void getPageContent(StringBuffer sb, Map<String, Object> model) throws Exception
    {
    	writeDriverProgramPropertyNameValuesDataEntryPage(sb, model);
    }

    protected void writeDriverProgramPropertyNameValuesDataEntryPage(StringBuffer sb, Map<String, Object> model)
    {
    	sb.append("<p>").append(RB.getStringResource("jobStat.inputDriverProperties.doc.txt")).append("</p>").append(DCConst.EL);
    	// The sample lines are fixed text, each ending in DCConst.EL inside pre, so the line
    	// breaks show as typed; they sit outside the form and are not submitted.
    	sb.append("<pre>").append(DCConst.EL);
    	sb.append("S_MODULE = ANLDRIVER").append(DCConst.EL);
    	sb.append("S_REPORTID = ANFXZFCT9K").append(DCConst.EL);
    	sb.append("S_IGNOREETL_REFRESH = 0").append(DCConst.EL);
    	sb.append("S_DELETEVIEWS = 1").append(DCConst.EL);
    	sb.append("</pre>").append(DCConst.EL);

    	sb.append("<form action=\"").append("inputDriverProperties.dc").append("\" method=\"post\">");
        sb.append("<table>");

        appendRequestParameterHiddenFields(sb, model);

        sb.append("<tr><td>");
        sb.append(RB.getStringResource("jobStat.inputDriverProperties.propertyNameValueEntryLabel.txt"));
        sb.append("</td><td><textarea name=\"").append("nameValuePairs").append("\" cols=\"80\" rows=\"15\"></textarea>");
        sb.append("</td></tr>");
        sb.append("<tr><td>");
        // The run and submit labels reuse the diagnostic trial page's resource keys, so both forms
        // show the same wording.
        sb.append(RB.getStringResource("jobStat.inputDiagnosticTrial.runTestLabel.txt"));
        sb.append("</td><td><input value=\"");
        sb.append(RB.getStringResource("jobStat.inputDiagnosticTrial.submitButtonLabel.txt"));
        sb.append("\" type=\"submit\"/>");
        sb.append("</td></tr>");
        
        sb.append("</table>");
        sb.append("</form>");
    }
}

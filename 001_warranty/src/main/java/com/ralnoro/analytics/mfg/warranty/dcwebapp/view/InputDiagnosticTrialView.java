/*
 * Renders a data entry form that posts back to inputDiagnosticTrial.dc with two text areas,
 * sascode and sqlquery, and a submit button; getPageContent only delegates to
 * writeDiagnosticTrialDataEntryPage.
 */
package com.ralnoro.analytics.mfg.warranty.dcwebapp.view;

import java.util.Map;

public class InputDiagnosticTrialView extends BaseWarrantyView
{
    protected void getPageContent(StringBuffer sb, Map<String, Object> model) throws Exception
    {
    	writeDiagnosticTrialDataEntryPage(sb, model);
    }

    protected void writeDiagnosticTrialDataEntryPage(StringBuffer sb, Map<String, Object> model)
    {
    	sb.append("<form action=\"").append("inputDiagnosticTrial.dc").append("\" method=\"post\">");
        sb.append("<table>");

        // Hidden fields must be written inside the form element to be submitted with it.
        appendRequestParameterHiddenFields(sb, model);

        sb.append("<tr><td>");
        sb.append(RB.getStringResource("jobStat.inputDiagnosticTrial.sasCodeFieldLabel.txt"));
        // The names sascode and sqlquery are the request parameter names the posted form carries;
        // both text areas start empty on every render.
        sb.append("</td><td><textarea name=\"").append("sascode").append("\" cols=\"80\" rows=\"15\"></textarea>");
        sb.append("</td></tr>");
        sb.append("<tr><td>");
        sb.append(RB.getStringResource("jobStat.inputDiagnosticTrial.sqlQueryFieldLabel.txt"));
        sb.append("</td><td><textarea name=\"").append("sqlquery").append("\" cols=\"80\" rows=\"15\"></textarea>");
        sb.append("</td></tr>");
        sb.append("<tr><td>");
        sb.append(RB.getStringResource("jobStat.inputDiagnosticTrial.runTestLabel.txt"));
        sb.append("</td><td><input value=\"");
        sb.append(RB.getStringResource("jobStat.inputDiagnosticTrial.submitButtonLabel.txt"));
        sb.append("\" type=\"submit\"/>");
        sb.append("</td></tr>");
        
        sb.append("</table>");
        sb.append("</form>");
    }
}

/*
 * Renders a four-column HTML table of EI autochild reports from the list stored under
 * MODELATTR_REPORT_DESCRIPTORS, one row per report with its analysis name, description, status and
 * a link keyed by report id. getPageContent takes the list out of the model and hands it to
 * generateLogFileView. generateLogFileView writes the header row, the report rows, a message row
 * when the list is empty, and the table end, passing text fields through escapeHtml first. Any
 * failure while building the table is rethrown as a QueuingException.
 */
package com.ralnoro.analytics.mfg.warranty.dcwebapp.view;

import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.dcwebapp.pojo.EIAutoChildReportInfo;

import java.util.List;
import java.util.Map;

/**
 * Lists the EI autochild reports with links to their logs.
 */

public class ListEIAutoChildLogsView extends BaseWarrantyView {

    /**
     * Model attribute name {@value #MODELATTR_REPORT_DESCRIPTORS} specifies the list of {@link EIAutoChildReportInfo} objects of information available for the Autochild reports.
     */
    public static final String MODELATTR_REPORT_DESCRIPTORS = "modattrReportDescriptors";

    /**
     * Holds the one model key this view needs; registerRequiredModelAttributeNames copies it into
     * the caller's list.
     */
    private static final String[] REQUIRED_MODEL_ATTRIBUTE_NAMES = {
        MODELATTR_REPORT_DESCRIPTORS,
    };

    /**
     * No-arg constructor.
     */
    public ListEIAutoChildLogsView() {
        super();
    }

    protected void registerRequiredModelAttributeNames(final List<String> requiredNames) {

        for (int i = 0; i < REQUIRED_MODEL_ATTRIBUTE_NAMES.length; i++) {
            requiredNames.add(REQUIRED_MODEL_ATTRIBUTE_NAMES[i]);
        }
    }

    protected void getPageContent(final StringBuffer sb, final Map<String, Object> model) throws Exception {
        // Unchecked cast: the model value is taken to be a List of EIAutoChildReportInfo, and a
        // null value reaches generateLogFileView, fails at size() and is then wrapped.
        @SuppressWarnings("unchecked")
        final List<EIAutoChildReportInfo> reportDescriptors = (List<EIAutoChildReportInfo>) model.get(MODELATTR_REPORT_DESCRIPTORS);

        generateLogFileView(sb, model, reportDescriptors);
    }

    /**
     * Generates the table of autochild reports with links to their logs.
     * @param sb
     *            StringBuffer that output is written to.
     * @param model Map<String, Object>
     * @param reportDescriptors List<EIAutoChildReportInfo>
     * @throws QueuingException
     */
    protected void generateLogFileView(final StringBuffer sb, final Map<String, Object> model, final List<EIAutoChildReportInfo> reportDescriptors)
        throws QueuingException {

        try {
            writeStartTable(sb);

            sb.append("<tr>");
            sb.append("<th>").append(RB.getStringResource("jobStat.eiAutoChildLogsView.colAnalysisName.txt")).append("</th>");
            sb.append("<th>").append(RB.getStringResource("jobStat.eiAutoChildLogsView.colReportDescription.txt")).append("</th>");
            sb.append("<th>").append(RB.getStringResource("jobStat.eiAutoChildLogsView.colExecutionStatus.txt")).append("</th>");
            sb.append("<th>").append(RB.getStringResource("jobStat.eiAutoChildLogsView.colViewLog.txt")).append("</th>");
            sb.append("</tr>");

            final int descrCnt = reportDescriptors.size();

            for (int reportIdx = 0; reportIdx < descrCnt; reportIdx++) {

                final EIAutoChildReportInfo reportDescr = reportDescriptors.get(reportIdx);

                sb.append("<tr><td>");
                // Escaped so that markup characters in report data show as text; a null field
                // makes escapeHtml return null, which StringBuffer appends as the four letters
                // null.
                sb.append(escapeHtml(reportDescr.getAnalysisName()));
                sb.append("</td><td>");
                sb.append(escapeHtml(reportDescr.getReportDescr()));
                sb.append("</td><td>");
                sb.append(escapeHtml(reportDescr.getStatus()));
                sb.append("</td><td>");

                // The report id is passed twice, once beside the page name listEIAutoChildLog.dc
                // and once as the value paired with paramReportId.
                writeLink(sb, model, reportDescr.getReportId(), "listEIAutoChildLog.dc", "paramReportId", reportDescr.getReportId());
                sb.append("</td></tr>");
            }

            // With no reports, one row spanning all four header columns shows the no-results
            // message instead of an empty table body.
            if (descrCnt == 0) {
                sb.append("<tr><td colspan=\"4\" align=\"center\">");
                sb.append(RB.getStringResource("jobStat.configTestResult.noResultsFound.txt"));
                sb.append("</td></tr>");
            }

            writeEndTable(sb);

        } catch (Exception e) {
            throw new QueuingException("Failed to generate log file size view", e);
        }
    }

    /**
     * Replaces the five HTML-special characters, so a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
     * Non-String values go through String.valueOf first. Null returns null.
     */
    private static String escapeHtml(final Object value) {
        if (value == null) {
            return null;
        }
        final String text = String.valueOf(value);
        final StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            switch (c) {
                // Each input character is read only once, so existing entities are escaped again:
                // the input &lt; becomes &amp;lt;.
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}

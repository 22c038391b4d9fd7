/*
 * Renders an HTML table of the reports stored under MODELATTR_REPORTS, with one row per
 * ReportInfo, after a note that depends on whether a report type is present. getPageContent reads
 * the two model attributes and passes them to getAutoUpdateReportTable. That method writes the
 * note, then a table with a header, the rows and, for an empty list, a placeholder row. A non-null
 * report type adds a tenth column to the header and to every row, holding an ancestry link, so the
 * header, rows and empty row must all follow the same flag. Name, analysis type and author go
 * through escapeHtml; the other cells are appended as returned.
 */
package com.ralnoro.analytics.mfg.warranty.dcwebapp.view;

import com.ralnoro.analytics.mfg.queueapi.client.QueueClientUtil;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.SQLUtil;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;
import com.ralnoro.analytics.mfg.warranty.coreapi.queue.client.ReportInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ReportAncestryView extends BaseWarrantyView {
    public final static String MODELATTR_REPORT_TYPE = "modattrReportType";                         /* (String) */
    public final static String MODELATTR_REPORTS     = "modattrReports";                            /* list of ReportInfo objects */
    /**
     * Only the report list is required; the report type may be absent, and leaving it out turns
     * off the link column.
     */
    private static final String[] REQUIRED_MODEL_ATTRIBUTE_NAMES = {
        MODELATTR_REPORTS
        };

    @Override
    protected void registerRequiredModelAttributeNames(List<String> requiredNames) {
        // Adds to the caller's list without clearing it.
        for (int i = 0; i < REQUIRED_MODEL_ATTRIBUTE_NAMES.length; i++) {
            requiredNames.add(REQUIRED_MODEL_ATTRIBUTE_NAMES[i]);
            }
        }

    protected void getPageContent(StringBuffer sb, Map<String,Object> model) throws Exception {
        String reportType = (String)model.get(MODELATTR_REPORT_TYPE);                               /* optional, enables the ancestry link column */
        List reports      = (List  )model.get(MODELATTR_REPORTS);                                   /* no need to check for List here, it is a required attribute */
        getAutoUpdateReportTable(sb, model, reports, reportType);
        }

    protected void getAutoUpdateReportTable(StringBuffer sb, Map<String,Object> model, List batchStats, String reportType) throws WarrantyException {
        // Any exception during rendering is wrapped in a WarrantyException that keeps the cause.
        // This includes the NullPointerException from a null report list when size() is called.
        try {
            // With a report type the page shows the link-page note; without one it shows the
            // ancestry-page note.
            if (reportType != null) {
                writeNote(sb, model, RB.getStringResource("jobStat.autoUpdateReportView.linkPageNote.txt"));
            } else {
                writeNote(sb, model, RB.getStringResource("jobStat.autoUpdateReportView.ancestryPageNote.txt"));
            }

            writeAnalysisChainTable(sb, model, reportType, batchStats);
            } catch (Exception e) {
                throw (new WarrantyException("Failed to render auto update report table", e));
            }
        }

    private void writeAnalysisChainTable(StringBuffer sb, Map<String,Object> model, String reportType, List batchStats) {
        writeStartTable(sb);
        writeAutoUpdateReportsHeader(sb, reportType);

        // The zero-based index drives both the displayed row number and the row shading.
        for (int jobStatIdx = 0; jobStatIdx < batchStats.size(); jobStatIdx++) {
            ReportInfo jobTypeStats = (ReportInfo)batchStats.get(jobStatIdx);
            writeReportInfoRow(sb, model, jobTypeStats, jobStatIdx, reportType);                                /* add a row with the report information */
            }
        // The placeholder spans 9 columns, or 10 when the link column is on, to match the header
        // width.
        if (batchStats.size() == 0) {
            writeEmptyTableRow(sb, (9 + (reportType != null? 1 : 0)));
            }
        writeEndTable(sb);
        }

    protected void writeAutoUpdateReportsHeader(StringBuffer sb, String reportType) {
        sb.append("<tr><th>"); sb.append(RB.getStringResource("jobStat.autoUpdateReport.colNum.txt")); 
        sb.append("</th><th>"); sb.append(RB.getStringResource("jobStat.autoUpdateReport.name.txt")); 
        sb.append("</th><th>"); sb.append(RB.getStringResource("jobStat.autoUpdateReport.analysisType.txt")); 
        sb.append("</th><th>"); sb.append(RB.getStringResource("jobStat.autoUpdateReport.author.txt")); 
        sb.append("</th><th>"); sb.append(RB.getStringResource("jobStat.autoUpdateReport.status.txt")); 
        sb.append("</th><th>"); sb.append(RB.getStringResource("jobStat.autoUpdateReport.counter.txt")); 
        sb.append("</th><th>"); sb.append(RB.getStringResource("jobStat.autoUpdateReport.analysisId.txt")); 
        sb.append("</th><th>"); sb.append(RB.getStringResource("jobStat.autoUpdateReport.dataSelectionId.txt")); 
        sb.append("</th><th>"); sb.append(RB.getStringResource("jobStat.autoUpdateReport.runDate.txt")); 
        if (reportType != null) {
            sb.append("</th><th>"); sb.append(RB.getStringResource("jobStat.autoUpdateReport.ancestry.txt")); 
            }
        sb.append("</th></tr>");
        }

    protected void writeReportInfoRow(StringBuffer sb, Map<String,Object> model, ReportInfo report, int reportIdx, String reportType) {
        Locale userLocale = getUserLocale(model);
        sb.append("<tr");
        // Odd indexes get the shaded background, so the second, fourth and later even displayed
        // rows are striped; index 1 shows as row 2.
        if ((reportIdx % 2) == 1) {
            sb.append(" bgcolor=\"#D7D9F4\"");
            }
        String analysisType = report.getAnalysisType();
        sb.append("><td>"); sb.append(reportIdx + 1);                        /* 1-based row number */
        sb.append("</td><td>"); sb.append(escapeHtml(report.getName()));
        sb.append("</td><td>"); sb.append(escapeHtml(analysisType));
        sb.append("</td><td>"); sb.append(escapeHtml(report.getAuthor()));
        // The stored status code is mapped to its display text by SQLUtil.
        sb.append("</td><td>"); sb.append(SQLUtil.getAnalysisStatusForCode(report.getStatus()));
        sb.append("</td><td align=\"right\">"); sb.append(report.getCounter());
        sb.append("</td><td>"); sb.append(report.getAnalysisId());
        sb.append("</td><td>"); sb.append(report.getDataSelectionId());
        // The run date is formatted for the locale taken from the model.
        sb.append("</td><td>"); sb.append(QueueClientUtil.getPrintValue(report.getRunDate(), userLocale));

        if (reportType != null) {
            sb.append("</td><td>");
            // The value argument is the analysis id followed by literal &reportType=… and
            // &analysisType=… pairs. Only the two appended values go through encodeParam, so the
            // single link call carries all three.
            writeLink(sb, model,  
                      RB.getStringResource("jobStat.autoUpdateReport.ancestry.txt"),
                      "autoUpdateReportAncestry.dc", 
                      "analysisId",
                      report.getAnalysisId() + "&" + "reportType" + "=" + encodeParam(reportType) + "&" +
                      "analysisType" + "=" + encodeParam(analysisType));
            }

        sb.append("</td></tr>");
        }

    private static String encodeParam(String value) {
        // A null value yields the four-letter text "null", not an empty string.
        if (value == null) {
            return String.valueOf(value);
            }
        try {
            // Form-encodes the value, so "a b&c" becomes "a+b%26c". UTF-8 is a charset every Java
            // platform must support, so the catch only turns a checked exception into an unchecked
            // one.
            return URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }

    /**
     * Escapes the five HTML-significant characters so that names and authors render as text in a
     * cell. Null prints as "null", and a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
     */
    private static String escapeHtml(Object value) {
        String s = String.valueOf(value);
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&':  out.append("&amp;");  break;
                case '<':  out.append("&lt;");   break;
                case '>':  out.append("&gt;");   break;
                case '"':  out.append("&quot;"); break;
                case '\'': out.append("&#39;");  break;
                default:   out.append(c);
                }
            }
        return out.toString();
        }
    }

package com.ralnoro.analytics.mfg.warranty.dcwebapp.view;

import com.ralnoro.analytics.mfg.warranty.dcwebapp.pojo.MetadataObjectDescriptor;

import java.util.List;
import java.util.Map;

/**
 * <tt>ObjectOwnershipAcrossUsersView</tt> shows counts of projects, data selections and analytic reports, overall and by owning user.
 */

public class ObjectOwnershipAcrossUsersView extends BaseWarrantyView {
    /**
     * Holds a list of three lists in fixed order: projects, data selections, analytic reports.
     */
    public static final String MODELATTR_OBJECTS = "modattrObjects";

    protected void getPageContent(final StringBuffer sb, final Map<String, Object> model) throws Exception {
        @SuppressWarnings("unchecked")
        final List<List<MetadataObjectDescriptor>> objs = (List<List<MetadataObjectDescriptor>>) model.get(MODELATTR_OBJECTS);
        // Fewer than three inner lists throws IndexOutOfBoundsException.
        final List<MetadataObjectDescriptor> projects = objs.get(0);
        final List<MetadataObjectDescriptor> dataSelections = objs.get(1);
        final List<MetadataObjectDescriptor> analyticReports = objs.get(2);

        writeObjectOwnershipPage(sb, projects, dataSelections, analyticReports);
    }

    /**
     * Writes the object ownership page.
     * @param sb StringBuffer
     * @param projects List of projects
     * @param dataSelections List of data selections
     * @param analyticReports List of analytic reports
     */
    protected void writeObjectOwnershipPage(final StringBuffer sb, final List<MetadataObjectDescriptor> projects,
        final List<MetadataObjectDescriptor> dataSelections, final List<MetadataObjectDescriptor> analyticReports) {

        writeTableTitle(sb, "jobStat.objectOwnershipAcrossUsers.overallCounts.txt");
        writeStartTable(sb);
        writeCountsHeader(sb, false);

        // writeCountsRow adds to cumTotals across rows. Index 0 is the object count and index 1
        // the shared count.
        final int[] cumTotals = new int[2]; // cnt, shared cnt
        // A null user name counts every object in the list.
        writeCountsRow(sb, getStringForParameterKey("jobStat.objectOwnershipAcrossUsers.projects.txt"), projects, null, cumTotals);
        writeCountsRow(sb, getStringForParameterKey("jobStat.objectOwnershipAcrossUsers.dataSelections.txt"), dataSelections, null, cumTotals);
        writeCountsRow(sb, getStringForParameterKey("jobStat.objectOwnershipAcrossUsers.analyticReports.txt"), analyticReports, null, cumTotals);
        writeCumTotalsRow(sb, cumTotals);
        writeEndTable(sb);

        sb.append("<br>");
        writeTableTitle(sb, "jobStat.objectOwnershipAcrossUsers.projectsByUser.txt");
        writeStartTable(sb);
        writeCountsHeader(sb, true);
        // Reset before each per-user table so its totals cover that table only. For example, 5
        // projects plus 4 data selections give 9 in the overall table, then 0 again here.
        cumTotals[1] = cumTotals[0] = 0;
        writeUserCountsRows(sb, projects, cumTotals);
        writeCumTotalsRow(sb, cumTotals);
        writeEndTable(sb);

        sb.append("<br>");
        writeTableTitle(sb, "jobStat.objectOwnershipAcrossUsers.dataSelectionsByUser.txt");
        writeStartTable(sb);
        writeCountsHeader(sb, true);
        cumTotals[1] = cumTotals[0] = 0;
        writeUserCountsRows(sb, dataSelections, cumTotals);
        writeCumTotalsRow(sb, cumTotals);
        writeEndTable(sb);

        sb.append("<br>");
        writeTableTitle(sb, "jobStat.objectOwnershipAcrossUsers.analyticReportsByUser.txt");
        writeStartTable(sb);
        writeCountsHeader(sb, true);
        cumTotals[1] = cumTotals[0] = 0;
        writeUserCountsRows(sb, analyticReports, cumTotals);
        writeCumTotalsRow(sb, cumTotals);
        writeEndTable(sb);
    }

    /**
     * Writes the row of cumulative totals
     * @param sb StringBuffer
     * @param cumTotals int[]
     */
    protected void writeCumTotalsRow(final StringBuffer sb, final int[] cumTotals) {
        sb.append("<tr><th align=\"left\">");
        sb.append(RB.getStringResource("jobStat.objectOwnershipAcrossUsers.cumTotal.txt"));
        sb.append("</th><th align=\"right\">").append(cumTotals[0]);
        sb.append("</th><th align=\"right\">").append(cumTotals[1]);
        sb.append("</th></tr>");
    }

    /**
     * Write the heading for the table displaying the count results.
     * @param sb StringBuffer
     * @param forUser boolean True if table is for user; false if table is summary
     */
    protected void writeCountsHeader(final StringBuffer sb, final boolean forUser) {
        if (forUser) {
            sb.append("<tr><th>").append(RB.getStringResource("jobStat.objectOwnershipAcrossUsers.userName.txt"));
        } else {
            sb.append("<tr><th>").append(RB.getStringResource("jobStat.objectOwnershipAcrossUsers.domainObjectType.txt"));
        }
        sb.append("</th><th>").append(RB.getStringResource("jobStat.objectOwnershipAcrossUsers.domainObjectCount.txt"));
        sb.append("</th><th>").append(RB.getStringResource("jobStat.objectOwnershipAcrossUsers.domainObjectSharedCount.txt")).append("</th></tr>");
    }

    /**
     * Writes the total domain objects count and shared domain objects count rows for domain objects of the same type.
     * @param sb StringBuffer
     * @param label String Object name label that identifies the group being counted. For example "Projects".
     * @param objs List<MetadataObjectDescriptor>
     * @param userName String User name to restrict counting to; null if counting all objects regardless of author
     * @param cumTotals int[]
     */
    protected void writeCountsRow(final StringBuffer sb, final String label, final List<MetadataObjectDescriptor> objs, final String userName,
        final int[] cumTotals) {
        int objectCount = 0;
        int sharedCount = 0;
        for (int i = 0; i < objs.size(); i++) {
            final MetadataObjectDescriptor descr = objs.get(i);

            // Authors match ignoring case. A null userName matches every object, and a null author
            // never matches a non-null userName.
            if ((userName == null) || (userName.equalsIgnoreCase(descr.getAuthor()))) {
                objectCount++;
                cumTotals[0]++;

                // Shared objects are counted only among matched ones, so the shared count never
                // exceeds the object count.
                if (descr.isShared()) {
                    cumTotals[1]++;
                    sharedCount++;
                }
            }
        }

        sb.append("<tr><td>");
        sb.append(label);
        sb.append("</td><td align=\"right\">");
        sb.append(objectCount);
        sb.append("</td><td align=\"right\">");
        sb.append(sharedCount);
        sb.append("</td></tr>");
    }

    /**
     * For each user, writes the total domain objects count and shared domain objects counts for that user's objects of the same type.
     * @param sb StringBuffer
     * @param objs List<MetadataObjectDescriptor>
     * @param cumTotals int[]
     */
    protected void writeUserCountsRows(final StringBuffer sb, final List<MetadataObjectDescriptor> objs, final int[] cumTotals) {
        // A row is written whenever the author differs, ignoring case, from the previous element.
        // Each row rescans the whole list, so objs must be grouped by author. For A, B, A, user A
        // gets two rows and is counted twice in cumTotals.
        String lastUserName = null;
        for (int i = 0; i < objs.size(); i++) {
            final MetadataObjectDescriptor descr = objs.get(i);
            final String testAuthor = descr.getAuthor();

            if ((testAuthor != null) && ((lastUserName == null) || (!lastUserName.equalsIgnoreCase(testAuthor)))) {
                // Author names are escaped for the label. An object with a null author gets no
                // row of its own.
                writeCountsRow(sb, escapeHtml(testAuthor), objs, testAuthor, cumTotals);
            }

            lastUserName = testAuthor;
        }

    }

    /**
     * Same five-character replacement as the other views, for String input only. Null returns
     * null.
     */
    private static String escapeHtml(final String text) {
        if (text == null) {
            return null;
        }
        final StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            switch (c) {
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

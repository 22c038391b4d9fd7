package com.ralnoro.analytics.mfg.warranty.dcwebapp.view;

import com.ralnoro.analytics.mfg.warranty.core.Configuration;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

/**
 * Specifies the view properties for the counts of data objects and full admin data objects found, and a link to remove full admin authorizations.
 */

public class RemoveUnnecessaryFullAdminPrivsView extends BaseWarrantyView {

    /**
     * Model attribute name {@value #MODELATTR_PRIV_COUNTS} specifies the data object counts; an int array with array[0] = data object
     * count and array[1] = count of data objects with full admin authorizations
     */
    public static final String MODELATTR_PRIV_COUNTS = "modattrOrphanedDataHeaders";

    private static final String[] REQUIRED_MODEL_ATTRIBUTE_NAMES = {
        MODELATTR_PRIV_COUNTS,
    };

    /**
     * No-arg constructor.
     */
    public RemoveUnnecessaryFullAdminPrivsView() {
        super();
    }

    protected void registerRequiredModelAttributeNames(final List<String> requiredNames) {

        for (int i = 0; i < REQUIRED_MODEL_ATTRIBUTE_NAMES.length; i++) {
            requiredNames.add(REQUIRED_MODEL_ATTRIBUTE_NAMES[i]);
        }
    }

    protected void getPageContent(final StringBuffer sb, final Map<String, Object> model) throws Exception {
        // Must be an int array of at least two entries: [0] data objects, [1] data objects with
        // full admin authorizations. Another type throws ClassCastException.
        final int[] counts = (int[]) model.get(MODELATTR_PRIV_COUNTS);

        String message = RB.getStringResource("jobStat.explainUnnecessaryPrivs.refreshMessage.fmt.txt");
        // Placeholder {0} receives the configured system admin group name.
        message = MessageFormat.format(message, new Object[] { Configuration.SYSTEM_ADMIN_GROUP_NAME.getValue() });

        writeNote(sb, model, message);
        sb.append("<ul>");
        sb.append("<li>");

        String countMessage = RB.getStringResource("jobStat.removeUnnecessaryFullAdminPrivs.objectCount.fmt.txt");
        // MessageFormat formats the Integer with locale grouping, so in an English locale 1234
        // prints as 1,234.
        countMessage = MessageFormat.format(countMessage, new Object[] { new Integer(counts[0]) });
        sb.append(countMessage);

        sb.append("</li>");
        sb.append("<li>");

        countMessage = RB.getStringResource("jobStat.removeUnnecessaryFullAdminPrivs.objectsWithFullAdminPrivsCount.fmt.txt");
        countMessage = MessageFormat.format(countMessage, new Object[] { new Integer(counts[1]) });
        sb.append(countMessage);
        sb.append("</li>");

        sb.append("</ul>");

        // FixUp=Y is the request parameter for the removal operation.
        writeLink(sb, model, RB.getStringResource("jobStat.removeUnnecessaryFullAdminPrivs.deletePrivsOperation.txt"), "removeUnnecessaryFullAdminPrivs.dc",
            "FixUp", "Y");

        sb.append("</p>");
    }
}

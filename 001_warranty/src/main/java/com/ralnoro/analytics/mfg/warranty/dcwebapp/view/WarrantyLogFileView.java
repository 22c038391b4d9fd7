/*
 * Resolves labels for the log file page. The child-log key is formatted with the report id from
 * the model, and every other key is delegated to the parent with a null model. A missing resource
 * yields null instead of an exception.
 */
package com.ralnoro.analytics.mfg.warranty.dcwebapp.view;

import com.ralnoro.analytics.mfg.queue.dcwebapp.view.LogFileView;

import java.text.MessageFormat;
import java.util.Map;
import java.util.MissingResourceException;

public class WarrantyLogFileView extends LogFileView {
    public static final String MODELATTR_REPORT_ID = "modelattrReportID";

    @Override
    protected String getStringForParameterKey(String key, Map<String,Object> model) {
        String label = null;
        try {
            // The key match ignores case. A null model falls through to the parent, and a missing
            // report id formats as "null".
            if (model != null && key.equalsIgnoreCase("jobStat.eiAutoChildLogView.childLog.fmt.txt")) {
                String reportId = (String)model.get(MODELATTR_REPORT_ID);
                label = MessageFormat.format(RB.getStringResource(key), reportId);
                } else {
                    label = super.getStringForParameterKey(key, null);
                    }
            } catch (MissingResourceException e) {
                label = null;
            }
        return (label);
        }
}

package com.ralnoro.analytics.mfg.warranty.dcwebapp.view;

import com.ralnoro.analytics.mfg.queue.dcwebapp.DCConst;
import com.ralnoro.analytics.mfg.queueapi.client.QueueClientUtil;
import com.ralnoro.analytics.mfg.queueapi.client.TestResultInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Content construction for the Configuration Test Results Page
 */
public class ConfigTestView extends BaseWarrantyView {
    public static final String MODELATTR_TEST_RESULT_ITEMS = "modattrTestResultItems";
    public static final String MODELATTR_DIAGNOSTIC_STATE = "modattrDiagnosticState";

    private static final String[] REQUIRED_MODEL_ATTRIBUTE_NAMES =
        {MODELATTR_DIAGNOSTIC_STATE};

    @Override
    protected void registerRequiredModelAttributeNames(List<String> requiredNames) {
        for (int i = 0; i < REQUIRED_MODEL_ATTRIBUTE_NAMES.length; i++) {
            requiredNames.add(REQUIRED_MODEL_ATTRIBUTE_NAMES[i]);
        }
    }

    protected void getPageContent(StringBuffer sb, Map<String,Object> model) throws Exception {

        List testResultItems = (List) model.get(MODELATTR_TEST_RESULT_ITEMS);
        // A missing or non-Integer diagnostic state throws here, before anything is written to the
        // buffer.
        int diagnosticState = ((Integer) model.get(MODELATTR_DIAGNOSTIC_STATE)).intValue();

        this.getConfigurationTestResults(sb, model, testResultItems, diagnosticState);
    }

    /**
     * <p>
     * Writes the results of the diagnostic checks. This does not run the diagnostics,
     * but shows the results of the last time the tests were performed. When the tests
     * are done, the finish time of the last result is shown in the user's locale;
     * otherwise a refresh message is shown.
     * 
     * @param sb StringBuffer
     * @param model Map<String, Object>
     * @param testResultItems List
     * @param diagnosticState int
     * @throws WarrantyException
     */
    private void getConfigurationTestResults(StringBuffer sb, Map<String,Object> model, List testResultItems, int diagnosticState) throws WarrantyException {

        try {
            int itemCount = 0;
            Date d = null;
            TestResultInfo tri = null;

            String message = null;

            // state 3: the diagnostics have finished
            if (diagnosticState == 3) {
                // Null is counted as zero items, so a finished run with no results still gets a
                // message.
                itemCount = (testResultItems == null) ? 0 : testResultItems.size();
                // This default text stays in place whenever there are no items, so the message
                // always has a value for its first argument.
                String completionDate = RB.getStringResource("jobStat.configTestResult.noResultsFound.txt");
    
                if (itemCount > 0) {
                    // The finish time comes from the last list element, so the list order decides
                    // which time is shown. With three items, index 2 is used.
                    tri = (TestResultInfo) testResultItems.get(itemCount - 1);
                    d = new Date(tri.getFinishedTime());
                
                    completionDate = QueueClientUtil.getPrintValue(d, getUserLocale(model));
                }
    
                message = MessageFormat.format(RB.getStringResource("jobStat.configTestResult.doneMessage.fmt.txt") ,
                                               completionDate,
                                               "" + (testResultItems == null ? 0 : testResultItems.size()));

                // In order to re-run the tests, the force refresh option must be used
                //
                StringBuffer sbForceRefreshLink = new StringBuffer();
                // The link calls configTest.dc with ForceRefresh=Y. Without it a finished page
                // offers no way to run the tests again.
                writeLink(sbForceRefreshLink, model, RB.getStringResource("jobStat.configTestResult.forceRefresh.txt"), "configTest.dc", "ForceRefresh", "Y");
                message = message +  "&nbsp;" + sbForceRefreshLink.toString();
            }
            else {
                message = MessageFormat.format(RB.getStringResource("jobStat.configTestResult.refreshMessage.fmt.txt") ,
                                               "5", 
                                               "" + (testResultItems == null ? 0 : testResultItems.size()));
            }
            
            this.writeNote(sb, model, message);

            writeStartTable(sb);
            writeDiagnosticTestResultInfoHeader(sb);

            if ((testResultItems == null) || (testResultItems.size() == 0)) {
                // The column span of 4 matches the four header cells written by
                // writeDiagnosticTestResultInfoHeader.
                writeEmptyTableRow(sb, 4, "jobStat.configTestResults.waitingForResults.txt");
            }
            else {
                for (int resultIdx = 0; resultIdx < testResultItems.size(); resultIdx++) {

                    tri = (TestResultInfo) testResultItems.get(resultIdx);
                    // The counter shown to the user starts at 1, not at the list index.
                    writeDiagnosticTestResultInfo(sb, tri, (resultIdx + 1));
                }

            }
            writeEndTable(sb);

        }
        catch(Exception e) {
            // Any failure, including a list element that is not a TestResultInfo, is wrapped here.
            // Output written before the failure remains in sb.
            throw new WarrantyException("Failed to render configuration test results",e);
        }

    }

    /**
     * <p>
     * Method to output the test results header row
     *
     * @param sb StringBuffer
     */
    protected void writeDiagnosticTestResultInfoHeader(StringBuffer sb) {
        // These four columns must stay in step with writeDiagnosticTestResultInfo and with the
        // column count passed to writeEmptyTableRow.
        sb.append("<tr><th>").append(RB.getStringResource("jobStat.configTestResults.serverCol1.txt")).append("</th>").append(DCConst.EL);
        sb.append("<th>").append(RB.getStringResource("jobStat.configTestResults.serverCol2.txt")).append("</th>").append(DCConst.EL);
        sb.append("<th>").append(RB.getStringResource("jobStat.configTestResults.serverCol3.txt")).append("</th>").append(DCConst.EL);
        sb.append("<th>").append(RB.getStringResource("jobStat.configTestResults.serverCol4.txt")).append("</th>");
        sb.append("</tr>").append(DCConst.EL);
    }

    /**
     * <p>
     * Method to output a single row of a test result to the UI
     *
     * @param sb StringBuffer
     * @param ri TestResultInfo
     * @param counter int
     */
    protected void writeDiagnosticTestResultInfo(StringBuffer sb, TestResultInfo ri, int counter) {

        // Only a true status is shown as passed; every other result shows the failed text.
        String statusText = (ri.getTestStatus() == true) ? RB.getStringResource("jobStat.configTestResults.passed.txt") :
                                                           RB.getStringResource("jobStat.configTestResults.failed.txt");

        sb.append("<tr><td>").append(counter).append("</td>").append(DCConst.EL);
        sb.append("<td>").append(ri.getTestName()).append("</td>").append(DCConst.EL);
        sb.append("<td>").append(ri.getTestResult()).append("</td>").append(DCConst.EL);
        sb.append("<td>").append(statusText).append("</td>");
        sb.append("</tr>").append(DCConst.EL);
    }




}

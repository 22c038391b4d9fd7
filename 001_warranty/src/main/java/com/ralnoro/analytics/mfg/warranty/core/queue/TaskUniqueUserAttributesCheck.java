/*
 * Runs the user-attribute test on the supplied connection and returns its TestResultInfo under the
 * result name "DiagnosticTestResult", which is the name SelfDiagnosticChecker asks its queue job
 * for.
 */
package com.ralnoro.analytics.mfg.warranty.core.queue;

import com.ralnoro.analytics.mfg.queueapi.client.TestResultInfo;
import com.ralnoro.analytics.mfg.warranty.core.persistence.cmd.BaseSqlTask;
import com.ralnoro.analytics.mfg.warranty.core.persistence.sql.security.UserAttributesReader;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.SessionInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.sql.Connection;

public class TaskUniqueUserAttributesCheck extends BaseSqlTask {
  public TaskUniqueUserAttributesCheck(SessionInfo si) {
    super(si);
  }

  public String getResultName() {
    return "DiagnosticTestResult";
  }

  protected Object doExecute(Connection dbx) throws WarrantyException {
    TestResultInfo testResult = null;
    // Any failure in building the reader or running the test is wrapped in a WarrantyException, so
    // no partial result is returned.
    try {
      UserAttributesReader userAttributesReader = new UserAttributesReader(getSQLUtil(), dbx);
      testResult = userAttributesReader.testUserAttributes();
    }
    catch (Exception e) {
      throw new WarrantyException("Failed to test user attributes", e);
    }
    
    return testResult;
  }
}

/*
 * Checks the default domain-object names loaded from the resource bundles against the shared name
 * validator, and fails the task when any of them is invalid.
 */
package com.ralnoro.analytics.mfg.warranty.core.queue;

import com.ralnoro.analytics.mfg.queue.jobmgmt.JobInterface;
import com.ralnoro.analytics.mfg.queue.task.TaskJava;
import com.ralnoro.analytics.mfg.queueapi.client.QueuingException;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.AppUtilShared;

public class TaskDefaultNamePropertyBundleChecker extends TaskJava {
  public TaskDefaultNamePropertyBundleChecker(JobInterface owningJob) {
    super(owningJob);
  }

  /**
   * Looked up when the task is constructed, after the owning job has been passed to the
   * superclass, so the bundle text at that moment is what execute checks.
   */
  private String[] _resourcesToCheck = { com.ralnoro.analytics.mfg.warranty.core.RB.getStringResource("default.productSelection.name.txt"),
      com.ralnoro.analytics.mfg.warranty.core.RB.getStringResource("default.eventSelection.name.txt"),
      com.ralnoro.analytics.mfg.warranty.core.RB.getStringResource("default.simpleDataSelection.name.txt"),
      com.ralnoro.analytics.mfg.warranty.core.RB.getStringResource("default.subsettingDataSelection.name.txt"),
      com.ralnoro.analytics.mfg.warranty.coreapi.project.client.RB.getStringResource("default.project.name.fmt.txt")};

  public void execute() throws QueuingException {
    StringBuffer badNames = new StringBuffer();
    for (int i = 0; i < _resourcesToCheck.length; i++) {
      String checkDefaultName = _resourcesToCheck[i];
      if (!AppUtilShared.isValidDomainObjectName(checkDefaultName)) {
        if (badNames.length() > 0)
          badNames.append(", ");
        badNames.append(checkDefaultName);
      }
    }

    // All invalid names are gathered before failing, joined by ", ", so bad names X and Y give a
    // message ending in "X, Y". The exception thrown is unchecked rather than a QueuingException.
    if (badNames.length() > 0)
      throw new IllegalArgumentException("Property bundle contains default domain object names with invalid characters: "
          + badNames.toString());

  }

}

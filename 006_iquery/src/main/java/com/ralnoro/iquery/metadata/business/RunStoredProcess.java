package com.ralnoro.iquery.metadata.business;

import com.ralnoro.iquery.metadata.physical.StoredProcess;

/**
 * A stored process run by a model.
 */
public interface RunStoredProcess
    extends BusinessRule
{
    StoredProcess getStoredProcess();

    void setStoredProcess(StoredProcess storedProcess);
}

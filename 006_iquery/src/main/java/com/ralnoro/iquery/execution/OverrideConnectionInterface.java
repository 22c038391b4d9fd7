package com.ralnoro.iquery.execution;

import com.ralnoro.iom.SAS.IWorkspace;
import com.ralnoro.services.connection.ConnectionInterface;

/**
 * Implemented by objects that can be given an existing server connection and workspace to use
 * instead of acquiring their own.
 */
public interface OverrideConnectionInterface {

    void setConnection(ConnectionInterface connection);

    ConnectionInterface getConnection();

    void setWorkspace(IWorkspace workspace);

    IWorkspace getWorkspace();
}

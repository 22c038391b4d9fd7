/* Stand-in for the vendor's compute (workspace) server: DBMSConnection, runs queries of the server's SQL on the H2 database. Not a vendor class; see README, "Stand-ins". */
package com.ralnoro.iom.server;

import com.ralnoro.iom.SAS.IDBMSConnection;
import com.ralnoro.iom.SAS.IDataSet;
import com.ralnoro.iom.SASIOMDefs.GenericError;

import org.omg.CORBA.IntHolder;
import org.omg.CORBA.StringHolder;

public class DBMSConnection extends ServerObject implements IDBMSConnection {
	private final Workspace _workspace;
	private boolean _connected = true;

	DBMSConnection(Workspace workspace) {
		_workspace = workspace;
	}

	public IDataSet ExecuteQuery(String query, boolean forwardOnly, IntHolder bookmarkLength, IntHolder warning, StringHolder warningMessage) throws GenericError {
		if (!_connected) throw new GenericError("The connection is closed.");
		bookmarkLength.value = 0;
		warning.value = 0;
		warningMessage.value = "";
		return new DataSet(_workspace, SqlDialect.toH2(query));
	}

	public void Disconnect() throws GenericError { _connected = false; }
}

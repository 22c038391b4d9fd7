package com.ralnoro.iquery.execution;

import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iquery.util.Logger;
import com.ralnoro.services.connection.ConnectionFactoryException;
import com.ralnoro.services.connection.ConnectionInterface;
import com.ralnoro.storage.olap.OLAPException;
import com.ralnoro.storage.olap.sasmdx.Metadata;

import org.omg.CORBA.StringHolder;

/**
 * In the relational world, a connection to a server gives all you need to interact with data on that server.
 * In the OLAP world, we have the added complexity of having to create a temporary ISession object after a
 * connection is obtained.  This class is a ConnectionResource which stores both the connection, and the 
 * ISession, and cleans them both up when the connection is closed.
 */
public class OLAPConnectionResource implements ConnectionInterface {

	private ISession _session;
	private ConnectionInterface _connection;
	
	public OLAPConnectionResource(ConnectionInterface ci, ISession session) {
		this._connection = ci;
		this._session = session;		
	}
	
	/**
	 * Delegating keeps the underlying server object visible, so IMDXServerHelper.narrow still
	 * detects this as OLAP.
	 */
	public org.omg.CORBA.Object getObject() {
		return this._connection.getObject();
	}

	public void generatePassword(String id, StringHolder pwd, StringHolder pwd64)
			throws ConnectionFactoryException {
		this._connection.generatePassword(id, pwd, pwd64);
	}

	public void close() {
		//clean up session and connection
		try {
			// The cache is cleared while the session is still open, because clearCache is given
			// the session.
			try {
				Metadata.clearCache(this._session, 2);
			} finally {
				this._session.Close();
			}
		} catch (GenericError ge) {
			Logger.error("Something went wrong while closing an OLAP ISession", this, ge);
		} catch (OLAPException oe) {
			Logger.error("Something went wrong while clearing metadata cache", this, oe);
		}
		this._connection.close();
	}

	public ConnectionInterface getConnection() {
		return this._connection;		
	}

	public ISession getSession() {
		return this._session;
	}
}

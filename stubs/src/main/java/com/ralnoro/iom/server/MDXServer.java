/* Stand-in for the vendor's OLAP server: MDXServer, the server object an OLAP connection hands out (IMDXServer with its admin, status and session control). Not a vendor class; see README, "Stand-ins". */
package com.ralnoro.iom.server;

import com.ralnoro.iom.SASIOMCommon.IServerLocale;
import com.ralnoro.iom.SASIOMCommon.IServerStatus;
import com.ralnoro.iom.SASIOMCommon.ISessionControl;
import com.ralnoro.iom.SASIOMDefs.GenericError;
import com.ralnoro.iom.SASIOMDefs.LongSeqHolder;
import com.ralnoro.iom.SASIOMDefs.StringSeqHolder;
import com.ralnoro.iom.SASIOMDefs.UUID;
import com.ralnoro.iom.SASIOMDefs.UUIDSeqHolder;
import com.ralnoro.iom.SASMDX.IMDXAdmin_1_1;
import com.ralnoro.iom.SASMDX.IMDXServer;
import com.ralnoro.iom.SASMDX.ISession;
import com.ralnoro.iom.SASMDX.NoSuchSession;
import com.ralnoro.iom.SASMDX.ResultSetTypeSeqHolder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An OLAP server of the stand-in. Create one per connection ({@code new MDXServer("name")}) and hand it
 * out as the connection's CORBA object. Its sessions record the MDX commands they are given; queries
 * are answered by the storage library (com.ralnoro.storage.olap.sasmdx) from the query text itself,
 * so no query is ever left running.
 */
public class MDXServer extends ServerObject implements IMDXServer, IMDXAdmin_1_1, IServerLocale, IServerStatus, ISessionControl {
	/** The MDX version the server reports first in its status information. */
	static final String VERSION = "9.4";
	private final String _name;
	private final Map<UUID, Session> _sessions = new ConcurrentHashMap<UUID, Session>();

	public MDXServer(String name) {
		_name = name;
	}

	public ISession CreateSession(String locale) throws GenericError {
		Session s = new Session(this, locale);
		_sessions.put(s.UniqueIdentifier(), s);
		return s;
	}

	void closed(Session s) {
		_sessions.remove(s.UniqueIdentifier());
	}

	private Session session(UUID id) throws NoSuchSession {
		Session s = id == null ? null : _sessions.get(id);
		if (s == null) throw new NoSuchSession("No session " + id);
		return s;
	}

	public void ListMDXQueries(UUID session, UUIDSeqHolder ids, StringSeqHolder statements, ResultSetTypeSeqHolder types, StringSeqHolder lastUpdateTimes,
			LongSeqHolder sizes, LongSeqHolder totalCells, LongSeqHolder readCells) throws GenericError, NoSuchSession {
		session(session).ListQueries_2(ids, statements, types, lastUpdateTimes, sizes, totalCells, readCells);
	}

	/** No query runs after its call returns, so there is nothing to cancel in a known session. */
	public void CancelMDXResultSet(UUID session, UUID resultSet) throws GenericError, NoSuchSession {
		session(session);
	}

	/** A locale is valid when Java knows its language; the answer is its canonical form. */
	public String ValidateLocale(String locale) throws GenericError {
		java.util.Locale l = java.util.Locale.forLanguageTag(locale == null ? "" : locale.replace('_', '-'));
		if (l.getLanguage().isEmpty()) throw new GenericError("Invalid locale: " + locale);
		return l.toString();
	}

	public void ServerStatusGetInfo(StringSeqHolder info) throws GenericError {
		info.value = new String[] { VERSION, "Name=" + _name, "Sessions=" + _sessions.size() };
	}

	/** Closes every session. */
	public void Kill(int options) throws GenericError {
		for (Session s : _sessions.values()) s.Close();
	}

	@Override
	public String toString() { return "MDXServer[" + _name + "]"; }
}
